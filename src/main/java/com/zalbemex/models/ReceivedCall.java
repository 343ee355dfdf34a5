/*
 * A persisted record of one call, stored by Sugar ORM through PersistedModel and convertible to a
 * JSON tree with the inherited toJson. Every field is reached through a plain getter and setter,
 * but the fields have no access modifier, so code in the same package can also write them
 * directly. Two string fields that DisableReceivedCall does not have are kept here: one defaults
 * to empty and the other to null.
 */
package com.zalbemex.models;

public class ReceivedCall extends PersistedModel<ReceivedCall> {

	String ringtoneId;

	String receivedFrom;

	/**
	 * Starts as an empty string rather than null, so reading it before any set is still safe to
	 * compare.
	 */
	String callIndex = "";

	/**
	 * Durations and the timestamp are longs that stay zero until set. No unit is enforced here.
	 */
	long callDuration, ringDuration, timeStamp;

	String campaignId;

	String callType;

	boolean isMute;

	/**
	 * The status fields are ints. isSynced() returns this int rather than a boolean, so callers
	 * test it against a number.
	 */
	int volume, rewardEarned, isSynced = 0, isDisabled = 0;

	/**
	 * Null until setCurrentState is called. No set of allowed values is checked.
	 */
	String currentState;

	public String getCallIndex() {
		return callIndex;
	}

	public void setCallIndex(String callIndex) {
		this.callIndex = callIndex;
	}

	public String getCurrentState() {
		return currentState;
	}

	public void setCurrentState(String currentState) {
		this.currentState = currentState;
	}

	public String getReceivedFrom() {
		return receivedFrom;
	}

	public void setReceivedFrom(String receivedFrom) {
		this.receivedFrom = receivedFrom;
	}

	public long getRingDuration() {
		return ringDuration;
	}

	public void setRingDuration(long ringDuration) {
		this.ringDuration = ringDuration;
	}

	public long getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(long callDuration) {
		this.callDuration = callDuration;
	}

	public String getRingtoneId() {
		return ringtoneId;
	}

	public void setRingtoneId(String ringtoneId) {
		this.ringtoneId = ringtoneId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setIsMute(boolean isMute) {
		this.isMute = isMute;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public int getRewardEarned() {
		return rewardEarned;
	}

	public void setRewardEarned(int rewardEarned) {
		this.rewardEarned = rewardEarned;
	}

	public int isSynced() {
		return isSynced;
	}

	public void setSynced(int isSynced) {
		this.isSynced = isSynced;
	}

	public int getIsDisabled() {
		return isDisabled;
	}

	public void setIsDisabled(int isDisabled) {
		this.isDisabled = isDisabled;
	}

}
