package com.zalbemex.models;

/**
 * One ad in full (adsInfo); Gson fills it by field name. alarmDate is in epoch seconds and
 * alarmTime an hour of the day; alarmEnabled is an int flag. The numbers start at 0, the strings
 * null.
 */
public class RingtoneDetailModel {
	private String title;
	private int alarmEnabled;
	private String campaign_id;
	private long alarmDate;
	private int alarmTime;
	private String alarmName;
	private String fullDescription;
	private String mediaLink;

	public String getTitle() {
		return title;
	}

	public int getAlarmEnabled() {
		return alarmEnabled;
	}

	public String getCampaign_id() {
		return campaign_id;
	}

	public long getAlarmDate() {
		return alarmDate;
	}

	public int getAlarmTime() {
		return alarmTime;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public String getFullDescription() {
		return fullDescription;
	}

	public String getMediaLink() {
		return mediaLink;
	}

}
