/*
 * A persisted ringtone campaign record, saved by Sugar ORM through PersistedModel and serializable
 * with toJson. It holds identifiers, a file path, ring counters with their daily caps, a
 * scheduling window and notification content. Every accessor reads or overwrites a single field,
 * so no limit is applied here. Nothing stops dailyRingCount from going past maxDailyRingCount, and
 * nothing checks that startTime comes before endTime. Any such rule must be applied by the code
 * that reads and updates these values.
 */
package com.zalbemex.models;

public class Ringtone extends PersistedModel<Ringtone> {

	private String campaignID;
	private String ringtoneID;
	private String ringtoneName;
	/**
	 * The getter and setter for this field are getRingtonePath and setRingtonePath, so callers
	 * never see the capital letter.
	 */
	private String RingtonePath;
	/**
	 * The two ring counters are floats while their caps are ints. Comparing them widens the int to
	 * float, so with values like 3.0f and 3 a counter equals its cap.
	 */
	private float totalRingCount;
	private int maxDailyCount;
	/**
	 * maxDailyCount and maxDailyRingCount are separate ints with separate accessors, and neither
	 * is derived from the other.
	 */
	private int maxDailyRingCount;
	/**
	 * The weekday list is a single string. Any splitting or parsing of it happens outside this
	 * class.
	 */
	private String weekDays, notificationText, notificationImage;
	private float dailyRingCount;
	/**
	 * These three timestamps are longs that default to zero until set.
	 */
	private long lastPlayedTS, expiredOn, startDate;
	/**
	 * startTime and endTime are plain ints, kept apart from the long startDate. notificationFlag
	 * is an int rather than a boolean, so callers compare it with a number.
	 */
	private int startTime, endTime, notificationFlag;

	public String getCampaignID() {
		return campaignID;
	}

	public void setCampaignID(String campaignID) {
		this.campaignID = campaignID;
	}

	public String getRingtoneID() {
		return ringtoneID;
	}

	public void setRingtoneID(String ringtoneID) {
		this.ringtoneID = ringtoneID;
	}

	public String getRingtoneName() {
		return ringtoneName;
	}

	public void setRingtoneName(String ringtoneName) {
		this.ringtoneName = ringtoneName;
	}

	public String getRingtonePath() {
		return RingtonePath;
	}

	public void setRingtonePath(String ringtonePath) {
		RingtonePath = ringtonePath;
	}

	public float getTotalRingCount() {
		return totalRingCount;
	}

	public void setTotalRingCount(float totalRingCount) {
		this.totalRingCount = totalRingCount;
	}

	public int getMaxDailyCount() {
		return maxDailyCount;
	}

	public void setMaxDailyCount(int maxDailyCount) {
		this.maxDailyCount = maxDailyCount;
	}

	public int getMaxDailyRingCount() {
		return maxDailyRingCount;
	}

	public void setMaxDailyRingCount(int maxDailyRingCount) {
		this.maxDailyRingCount = maxDailyRingCount;
	}

	public float getDailyRingCount() {
		return dailyRingCount;
	}

	public void setDailyRingCount(float dailyRingCount) {
		this.dailyRingCount = dailyRingCount;
	}

	public long getLastPlayedTS() {
		return lastPlayedTS;
	}

	public void setLastPlayedTS(long lastPlayedTS) {
		this.lastPlayedTS = lastPlayedTS;
	}

	public long getExpiredOn() {
		return expiredOn;
	}

	public void setExpiredOn(long expiredOn) {
		this.expiredOn = expiredOn;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public String getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(String weekDays) {
		this.weekDays = weekDays;
	}

	public int getNotificationFlag() {
		return notificationFlag;
	}

	public void setNotificationFlag(int notificationFlag) {
		this.notificationFlag = notificationFlag;
	}

	public String getNotificationImage() {
		return notificationImage;
	}

	public void setNotificationImage(String notificationImage) {
		this.notificationImage = notificationImage;
	}

	public String getNotificationText() {
		return notificationText;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

}
