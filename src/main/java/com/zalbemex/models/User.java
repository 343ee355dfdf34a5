package com.zalbemex.models;

/**
 * The signed-in user, the only row of its table, stored through SugarRecord by way of
 * PersistedModel. Gson fills it from the web service's userInfo object, whose keys are these field
 * names. No field may be named id: SugarRecord already holds the row id under that name.
 */
public class User extends PersistedModel<User> {

	private String uid;
	private String name;
	private String mobile;
	private int age;
	/**
	 * "0" for male, "1" for anything else.
	 */
	private String sex;
	/**
	 * Both balances are numbers held as text: rewardPoint an integer, zalbemexCash a decimal. Both
	 * stay null until the server or a setter fills them.
	 */
	private String rewardPoint;
	private String zalbemexCash;
	private String userActualRingtone;
	private String shareableReferralCode;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getRewardPoint() {
		return rewardPoint;
	}

	public void setRewardPoint(String rewardPoint) {
		this.rewardPoint = rewardPoint;
	}

	public String getZalbemexCash() {
		return zalbemexCash;
	}

	public void setZalbemexCash(String zalbemexCash) {
		this.zalbemexCash = zalbemexCash;
	}

	public String getUserActualRingtone() {
		return userActualRingtone;
	}

	public String getShareableReferralCode() {
		return shareableReferralCode;
	}

}
