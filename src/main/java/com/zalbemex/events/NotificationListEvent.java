/*
 * Carries one public list of notification models, which is null until assigned.
 */
package com.zalbemex.events;

import com.zalbemex.models.NotificationListModel;

import java.util.List;

public class NotificationListEvent {
	public List<NotificationListModel> notificationListModel;
}
