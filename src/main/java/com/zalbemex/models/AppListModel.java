package com.zalbemex.models;

/**
 * One app campaign of the appsCampaignList or trendingAppsList; Gson fills it by field name. Not a
 * Sugar record: its id is the server's String id. Every value starts null.
 */
public class AppListModel {
	private String id;
	private String logo;
	private String name;
	private String shortDescription;
	/**
	 * Text, not a number, so setText shows it rather than looking it up as a resource id.
	 */
	private String points;
	private String url;

	public String getId() {
		return id;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getPoints() {
		return points;
	}

	public String getUrl() {
		return url;
	}

}
