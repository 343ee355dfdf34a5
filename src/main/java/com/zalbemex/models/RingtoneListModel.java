package com.zalbemex.models;

/**
 * One ad of the adsList; Gson fills it by field name. campaign_id keeps the server's underscore
 * spelling. Every value starts null.
 */
public class RingtoneListModel {
	private String adId;
	private String logo;
	private String title;
	private String ringtoneName;
	private String campaign_id;

	public String getAdId() {
		return adId;
	}

	public String getLogo() {
		return logo;
	}

	public String getTitle() {
		return title;
	}

	public String getRingtoneName() {
		return ringtoneName;
	}

	public String getCampaign_id() {
		return campaign_id;
	}

}
