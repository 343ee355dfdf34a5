/*
 * Declares the server's HTTP endpoints as a Retrofit interface, from which Retrofit generates the
 * client at runtime. Every POST method sends its JsonObject argument as the JSON request body and
 * returns nothing; Retrofit runs the call in the background and hands the decoded JsonObject
 * reply, or a RetrofitError, to the Callback. The single GET method works the other way, blocking
 * the caller and returning the raw Response. All paths are relative and are appended to the
 * endpoint URL the client is built with.
 */
package com.zalbemex.rest;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RestInterface {

	/**
	 * Only the path string reaches the server; the Java method name is never sent, so renaming a
	 * method changes no request, while editing a path retargets the call. Paths are case-sensitive
	 * and must match the server's spelling exactly.
	 */
	@Headers("Content-Type:application/json")
	@POST("/registerNewUser")
	void registerUser(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/sendOtp")
	void sendOtp(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/adsList")
	void getAdsList(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/setGcmId")
	void setGcmId(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/checkInUser")
	void checkInUser(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * Method name and path differ here: callers use syncCallData while the request goes to
	 * /sendCallReceiveData.
	 */
	@Headers("Content-Type:application/json")
	@POST("/sendCallReceiveData")
	void syncCallData(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userInfo")
	void getUserInfo(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * redeemCoupon posts to /couponRedeemed; search by path, not name, when matching server
	 * routes.
	 */
	@Headers("Content-Type:application/json")
	@POST("/couponRedeemed")
	void redeemCoupon(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/couponDetail")
	void getCouponDetail(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/promoDialog")
	void promoDialog(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/transactionList")
	void getTransactionList(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * This path is all lower-case, unlike /rechargePendingStatus and /getRechargeRequestStatus;
	 * keep each spelling as written.
	 */
	@Headers("Content-Type:application/json")
	@POST("/rechargerequest")
	void rechargeRequest(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/rechargePendingStatus")
	void rechargePendingStatus(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/referralList")
	void getReferralList(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/referralInfo")
	void referralInfo(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userOtpVerification")
	void userOtpVerification(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/setAlarm")
	void setAlarm(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * getRingtoneInfo posts to /ringtoneloader; the name does not mirror the path.
	 */
	@Headers("Content-Type:application/json")
	@POST("/ringtoneloader")
	void getRingtoneInfo(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/updatequeueflag")
	void updateQueueFlag(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * This method and syncLocationRewardUpdates map to lower-case /dailyupdate... paths that
	 * differ from their method names.
	 */
	@Headers("Content-Type:application/json")
	@POST("/dailyupdateloadingqueue")
	void uploadLoadingQueue(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/dailyupdatelocationrewards")
	void syncLocationRewardUpdates(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/getRechargeRequestStatus")
	void getRechargeRequestStatus(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/uploadImage")
	void uploadImage(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/preferredLanguage")
	void preferredLanguage(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/pointsRupeeRatio")
	void pointsRupeeRatio(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * Synchronous: with a non-Callback return type Retrofit runs the request on the calling
	 * thread, so on Android it must stay off the main thread. A Response return type skips the
	 * JSON converter and exposes the raw body stream. filename is URL-encoded into the {filename}
	 * segment, and network errors or non-2xx statuses throw RetrofitError instead of returning.
	 */
	@GET("/uploads/{filename}")
	Response getRingtoneFile(@Path("filename") String filename);

	@Headers("Content-Type:application/json")
	@POST("/tambolaTicketDetail")
	void tambolaTicketDetail(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/tambolaTicketRedeemed")
	void tambolaTicketRedeemed(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/removeAd")
	void removeAd(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/adDetail")
	void getAdDetail(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userCouponList")
	void getUserCouponList(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userTambolaTicketList")
	void userTambolaTicketList(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/couponList")
	void getCouponList(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/promotionalBanner")
	void promotionalBanner(@Body JsonObject params, Callback<JsonObject> callback);

	/**
	 * Posts to /newUnregisteredUser although the method is named logUnregisteredUser.
	 */
	@Headers("Content-Type:application/json")
	@POST("/newUnregisteredUser")
	void logUnregisteredUser(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userNotificationPage")
	void userNotificationPage(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/userNotificationCount")
	void userNotificationCount(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/appsCampaign")
	void getAppsCampaign(@Body JsonObject params, Callback<JsonObject> callback);

	@Headers("Content-Type:application/json")
	@POST("/appsCampaignDetail")
	void getAppsCampaignDetail(@Body JsonObject params, Callback<JsonObject> callback);

}
