package com.zalbemex.models;

/**
 * Holds seven public String fields, all null until assigned, with no persistence and no logic.
 */
public class PromoDialogModel {
	public String classId;
	public String description;
	public String className;
	public String buttonText;
	public String title;
	public String image;
	public String url;
}
