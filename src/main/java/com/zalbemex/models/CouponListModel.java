package com.zalbemex.models;

/**
 * One coupon of a couponList page: the coupon's details plus its list state. Gson fills it by field
 * name. The three int flags start at 0; the strings start null.
 */
public class CouponListModel extends CouponDetailModel {
	/**
	 * One count shared by every instance, the total the server reported for the user's coupons.
	 * Gson never writes it, because it is static. Nothing reads it yet.
	 */
	private static String totalCoupons;
	private int couponType;
	private int isClaimed;
	private int isExpired;
	private String couponHeader;
	private String email;
	private String url;

	public static void setTotalCoupons(String totalCoupons) {
		CouponListModel.totalCoupons = totalCoupons;
	}

	public int getCouponType() {
		return couponType;
	}

	public int getIsClaimed() {
		return isClaimed;
	}

	public void setIsClaimed(int isClaimed) {
		this.isClaimed = isClaimed;
	}

	public int getIsExpired() {
		return isExpired;
	}

	public String getCouponHeader() {
		return couponHeader;
	}

	public String getEmail() {
		return email;
	}

	public String getUrl() {
		return url;
	}

}
