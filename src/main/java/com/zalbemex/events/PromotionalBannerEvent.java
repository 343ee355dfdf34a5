/*
 * Carries one public list of promotional banner models, which is null until assigned.
 */
package com.zalbemex.events;

import com.zalbemex.models.PromotionalBannerModel;

import java.util.List;

public class PromotionalBannerEvent {
	
	public List<PromotionalBannerModel> promotionalBannerModels;

}
