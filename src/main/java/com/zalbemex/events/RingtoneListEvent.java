/*
 * Carries one public list of ringtone models, which is null until assigned.
 */
package com.zalbemex.events;

import com.zalbemex.models.RingtoneListModel;

import java.util.List;

public class RingtoneListEvent {

	public List<RingtoneListModel> ringtoneListModelList;
}
