/*
 * Carries two lists of app models, plus a flag that starts as false.
 */
package com.zalbemex.events;

import com.zalbemex.models.AppListModel;

import java.util.List;

public class AppListEvent {
	public boolean isContainValue= false;

	public List<AppListModel> appListModels;

	public List<AppListModel> trendingListModels;
	
}
