/*
 * Holds one coupon's details as ten String fields, each read and written through a matching getter
 * and setter. Nothing is checked or converted on the way in or out. Dates and points stay as text,
 * so any parsing, date comparison or arithmetic is left to the code that reads them. Every field
 * is null until its setter is called.
 */
package com.zalbemex.models;

public class CouponDetailModel {
	private String companyLogo;
	private String companyName;
	private String couponId;
	/**
	 * The getter and setter for this field are named getCreationDate and setCreationDate, so
	 * callers never see the capital letter.
	 */
	private String CreationDate;
	private String expiryDate;
	private String fullDescription;
	/**
	 * Points are stored as a String. Code that needs a number must parse the value and deal with
	 * null or non-numeric text itself.
	 */
	private String points;
	private String shortDescription;
	private String termandCondition;
	private String title;
	public String getCompanyLogo() {
		return companyLogo;
	}
	public void setCompanyLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public String getCreationDate() {
		return CreationDate;
	}
	public void setCreationDate(String creationDate) {
		CreationDate = creationDate;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public String getFullDescription() {
		return fullDescription;
	}
	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public String getTermandCondition() {
		return termandCondition;
	}
	public void setTermandCondition(String termandCondition) {
		this.termandCondition = termandCondition;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}	

}
