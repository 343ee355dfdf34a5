package com.zalbemex.models;

/**
 * A plain data holder that Sugar ORM does not persist. It gathers the values of one request into
 * package-private fields, each read and written through a getter and setter with no checks or
 * conversion. Money amounts and points are kept as strings, except for the two point counters,
 * which are ints and start at zero.
 */
public class payloadModel {
	/**
	 * These seven string fields stay null until set. Numeric text such as amount or point must be
	 * parsed by whoever reads it.
	 */
	String uid, amount, circle, connectionType, point, sp, phone;

	/**
	 * These are ints, not strings, so they default to zero rather than null.
	 */
	int cashBackPoints, rewardPoints;

	/**
	 * These five strings are, like the others, null until their setters run.
	 */
	String zalbemexCash, walletCash, rechargeToken, rechargeProcess, citrusPayId;

	public int getCashBackPoints() {
		return cashBackPoints;
	}

	public void setCashBackPoints(int cashBackPoints) {
		this.cashBackPoints = cashBackPoints;
	}

	public String getCitrusPayId() {
		return citrusPayId;
	}

	public void setCitrusPayId(String citrusPayId) {
		this.citrusPayId = citrusPayId;
	}

	public String getRechargeToken() {
		return rechargeToken;
	}

	public void setRechargeToken(String rechargeToken) {
		this.rechargeToken = rechargeToken;
	}

	public String getWalletCash() {
		return walletCash;
	}

	public void setWalletCash(String walletCash) {
		this.walletCash = walletCash;
	}

	public String getZalbemexCash() {
		return zalbemexCash;
	}

	public void setZalbemexCash(String zalbemexCash) {
		this.zalbemexCash = zalbemexCash;
	}

	public String getRechargeProcess() {
		return rechargeProcess;
	}

	public void setRechargeProcess(String rechargeProcess) {
		this.rechargeProcess = rechargeProcess;
	}

	public int getRewardPoints() {
		return rewardPoints;
	}

	public void setRewardPoints(int rewardPoints) {
		this.rewardPoints = rewardPoints;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSp() {
		return sp;
	}

	public void setSp(String sp) {
		this.sp = sp;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getCircle() {
		return circle;
	}

	public void setCircle(String circle) {
		this.circle = circle;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
}
