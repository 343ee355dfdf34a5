package com.zalbemex.models;

/**
 * One dashboard banner of the promotionalBannerPage: a promo's url (the banner image), className
 * and classId, plus a number and a message for a dial or SMS banner. Gson fills it by field name;
 * every value starts null.
 */
public class PromotionalBannerModel extends PromoDialogModel {
	private String number;
	private String message;

	public String getUrl() {
		return url;
	}

	public String getClassName() {
		return className;
	}

	public String getClassId() {
		return classId;
	}

	public String getNumber() {
		return number;
	}

	public String getMessage() {
		return message;
	}

}
