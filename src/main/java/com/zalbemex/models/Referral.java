package com.zalbemex.models;

/**
 * Per-referral values are strings held per object. The two totals are static and shared by every
 * Referral.
 */
public class Referral {
	/**
	 * Both totals start as the word "zero", not a digit. A numeric parse before either is set
	 * throws NumberFormatException.
	 */
	private static String totalEarnedPoints = "zero";
	private static String totalRefferals = "zero";
	private String date;
	private String name;
	private String registrationReward;

	public static String getTotalEarnedPoints() {
		return totalEarnedPoints;
	}

	public static void setTotalEarnedPoints(String totalEarnedPoints) {
		Referral.totalEarnedPoints = totalEarnedPoints;
	}

	public static String getTotalRefferals() {
		return totalRefferals;
	}

	public static void setTotalRefferals(String totalRefferals) {
		Referral.totalRefferals = totalRefferals;
	}

	public String getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the registrationReward
	 */
	public String getRegistrationReward() {
		return registrationReward;
	}

	/**
	 * @param registrationReward
	 *            the registrationReward to set
	 */
	public void setRegistrationReward(String registrationReward) {
		this.registrationReward = registrationReward;
	}
}
