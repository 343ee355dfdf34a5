package com.zalbemex.models;

/**
 * One notification of a userNotificationPage; Gson fills it by field name. type is "web", "app" or
 * "fragment"; socialShare "1" shows the share buttons. Every value starts null.
 */
public class NotificationListModel {
	/**
	 * One count shared by every instance, the number of notifications the server reported. Gson
	 * never writes it, because it is static.
	 */
	private static int totalNotifications = 0;
	private String id;
	private String type;
	private String url;
	private String className;
	private String classId;
	private String icon;
	private String title;
	private String date;
	private String notificationText;
	private String notificationImage;
	private String socialShare;

	public static int getTotalNotifications() {
		return totalNotifications;
	}

	public static void setTotalNotifications(int totalNotifications) {
		NotificationListModel.totalNotifications = totalNotifications;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getClassName() {
		return className;
	}

	public String getClassId() {
		return classId;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getNotificationText() {
		return notificationText;
	}

	public String getNotificationImage() {
		return notificationImage;
	}

	public String getSocialShare() {
		return socialShare;
	}

}
