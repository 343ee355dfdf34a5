package com.zalbemex.models;

/**
 * One app campaign in full (appsCampaign): the list item's values plus two HTML texts. Gson fills
 * it by field name; both texts start null.
 */
public class AppDetailModel extends AppListModel {
	private String longDescription;
	private String instruction;

	public String getLongDescription() {
		return longDescription;
	}

	public String getInstruction() {
		return instruction;
	}

}
