/*
 * Wraps the app's server calls. Each request method packs its arguments into a JSON payload tagged
 * with one of the request names below, hands it to the shared rest interface, and returns at once.
 * The reply is handled later in a Retrofit Callback, which unwraps it with RestResponse and then
 * writes settings into the current Session, updates stored User or Block records or static totals
 * on model classes, and posts a result to the default EventBus. Callers learn outcomes only by
 * subscribing to the posted type: a model, a List, a bare String, an event class, an
 * exception-wrapper event or a RetrofitError. Several calls post nothing, so their effect shows
 * only through the Session or stored records.
 */
package com.zalbemex.adapters;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalbemex.Application;
import com.zalbemex.Session;
import com.zalbemex.events.AdDetailException;
import com.zalbemex.events.AppListEvent;
import com.zalbemex.events.FailureOtpVerifyEvent;
import com.zalbemex.events.ImageUploadEvent;
import com.zalbemex.events.InvalidOtpException;
import com.zalbemex.events.InvalidReferralException;
import com.zalbemex.events.NotificationListEvent;
import com.zalbemex.events.PromotionalBannerEvent;
import com.zalbemex.events.RechargeRequestException;
import com.zalbemex.events.RedeemRequestException;
import com.zalbemex.events.RingtoneListEvent;
import com.zalbemex.events.SuccessOtpVerifyEvent;
import com.zalbemex.events.TimeOutException;
import com.zalbemex.models.AppDetailModel;
import com.zalbemex.models.AppListModel;
import com.zalbemex.models.Block;
import com.zalbemex.models.CouponDetailModel;
import com.zalbemex.models.CouponListModel;
import com.zalbemex.models.LotteryListModel;
import com.zalbemex.models.LotteryTicketModel;
import com.zalbemex.models.NotificationListModel;
import com.zalbemex.models.PromoDialogModel;
import com.zalbemex.models.PromotionalBannerModel;
import com.zalbemex.models.Referral;
import com.zalbemex.models.RingtoneDetailModel;
import com.zalbemex.models.RingtoneListModel;
import com.zalbemex.models.TransactionListModel;
import com.zalbemex.models.User;
import com.zalbemex.models.payloadModel;
import com.zalbemex.rest.RestAdapter;
import com.zalbemex.rest.RestResponse;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Declares no instance fields of its own, so an instance can be dropped as soon as a request
 * method returns. Every reply is handled in an anonymous Callback created per call, and those
 * callbacks share nothing with each other except the Session, the stored records and the static
 * totals on the model classes.
 */
public class UserAdapter extends RestAdapter {

    /**
     * Request names passed to params as its first argument. They tag which server operation a
     * payload is for, so a method and its constant are changed together.
     */
    private static final String REQUEST_USER_REGISTER = "registerNewUser";
    private static final String REQUEST_REFERRAL_LIST = "referralList";
    private static final String REQUEST_USER_OTP_VERIFICATION = "userOtpVerification";
    private static final String REQUEST_SEND_OTP = "sendOtp";
    private static final String REQUEST_ADS_LIST = "adsList";
    private static final String REQUEST_AD_DETAIL = "adDetail";
    private static final String REQUEST_TRANSACTION_LIST = "transactionList";
    private static final String REQUEST_APPS_CAMPAIGN = "appsCampaign";
    private static final String REQUEST_APP_DETAIL = "appsCampaignDetail";
    private static final String REQUEST_COUPON_LIST = "couponlist";
    private static final String REQUEST_COUPON_DETAIL = "coupondetail";
    private static final String REQUEST_USER_COUPON_LIST = "usercouponlist";

    /**
     * The three ticket requests below read and write the LotteryListModel and LotteryTicketModel
     * types, including static totals on those classes.
     */
    private static final String REQUEST_TAMBOLA_TICKET_DETAIL = "tambolaTicketDetail";
    private static final String REQUEST_TAMBOLA_TICKET_REDEEM = "tambolaTicketRedeemed";
    private static final String REQUEST_USER_TAMBOLA_LIST = "userTambolaTicketList";

    /**
     * The request names from here down cover notification paging, device logging, recharge, coupon
     * redeeming and the small setting updates further down the class.
     */
    private static final String REQUEST_NOTIFICATION_PAGE = "userNotificationPage";
    private static final String REQUEST_LOG_UNREGISTERED_USER = "newUnregisteredUser";
    private static final String REQUEST_RECHARGE_PAYLOAD = "rechargerequest";
    private static final String REQUEST_RECHARGE_STATUS = "getRechargeRequestStatus";
    private static final String REQUEST_RECHARGE_PENDING_STATUS = "rechargePendingStatus";
    private static final String REQUEST_REDEEM_COUPON = "couponredeemed";
    private static final String REQUEST_USER_INFO = "userInfo";
    private static final String REQUEST_CHECK_IN_USER = "checkInUser";
    private static final String REQUEST_NOTIFICATION_COUNT = "userNotificationCount";
    private static final String REQUEST_SET_ALARM = "setAlarm";
    private static final String REQUEST_PREFERRED_LANGUAGE = "preferredLanguage";
    private static final String REQUEST_SET_GCM = "setGcmId";
    private static final String REQUEST_REFERRAL_INFO = "referralInfo";
    private static final String REQUEST_PROMOTIONAL_BANNER = "promotionalBanner";
    private static final String REQUEST_UPLOAD_IMAGE = "uploadImage";

    private static final String REQUEST_RBT_STATUS = "checkRbtStatus";
    private static final String REQUEST_RBT_ACTIVATION = "RbtActivation";
    private static final String REQUEST_RBT_CONFIRM = "checkRbtActivationStatus";

    private static final String REQUEST_PROMO_DIALOG = "promoDialog";
    private static final String REQUEST_POINTS_RATIO = "pointsRupeeRatio";

    /**
     * Builds a new instance on every call instead of sharing one, which is harmless because the
     * class keeps no per-call state.
     */
    public static UserAdapter get() {
        return new UserAdapter();
    }

    /**
     * Checks in a phone number with device identifiers and the RBT flags; the circle argument is
     * sent under the key rbtOperator. A success reply does not post an event: it stores the
     * server's uid and smsCode in the Session, so callers read them from there afterwards.
     */
    public void checkInUser(String phone, String isRbt, String circle, String crashlyticsKey,
                            String aId, String dId, String mId) {

        // The request name comes first, then alternating key and value arguments, so adding a
        // field means adding both a key string and its value in that order.
        JsonObject payload = params(
                REQUEST_CHECK_IN_USER,
                "phone", phone,
                "isRbt", isRbt,
                "rbtOperator", circle,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "mId", mId
            );

            // The call is asynchronous: checkInUser returns before either callback runs, so the
            // Session is not yet updated when control comes back to the caller.
            Application.getRestInterface().checkInUser(payload, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject responseObject, Response response) {
                    // A null reply body is dropped without any event, so a subscriber waiting on
                    // this call hears nothing in that case.
                    if (responseObject != null) {
                        Session session = Session.current();
                        RestResponse restResponse = new RestResponse(responseObject);

                        // Only status code 1009 produces an event on an error reply; any other
                        // error code, or a null code, is ignored and leaves the Session as it was.
                        if (restResponse.isError()) {
                            String errorCode = restResponse.getStatusCode();
                            if (errorCode!=null && "1009".equalsIgnoreCase(errorCode))
                            {
                                // The server's text sits under messages.m. Every '(' and ')' is
                                // stripped, so a message of "Try (again) later" becomes "Try again
                                // later".
                                JsonObject message = responseObject.getAsJsonObject("messages");
                                String text = message.get("m").getAsString().replaceAll("[()]","");
                                // Posted as a bare String. EventBus routes by runtime class, and
                                // registerUser and redeemCoupon also post Strings, so a String
                                // subscriber cannot tell which of these calls the text came from.
                                EventBus.getDefault().post(text);
                            }
                        } else {

                            // Both uid and smsCode are read before either is stored; if either key
                            // is missing, getAsString throws on the null element and neither
                            // Session value is written.
                            JsonObject body = restResponse.getBody();
                            String uid = body.get("uid").getAsString();
                            String smsCode = body.get("smsCode").getAsString();
                            session.setCurrentUserId(uid);
                            session.setSmsCode(smsCode);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport or conversion failure is posted as the RetrofitError itself, not
                    // wrapped in an event class.
                    EventBus.getDefault().post(error);
                }
            });

    }
    /**
     * Registers a user from the User fields plus device, location, referral and RBT details. The
     * outcome is posted in one of four forms: the parsed User on success, InvalidReferralException
     * for code 1008, the server's text as a String for 1009, or InvalidOtpException for any other
     * error code.
     */
    public void registerUser(User user, String gcmId, String referralCode, String smsCode,
                             String aId, String dId, String mId ,String osVersion, String modelNumber,
                             String email, String olderUser, String ringtone, String provider,String appVersion,
                             String lat, String lon, String googleId, String isRbt, String rbtOperator) {

        // Age is sent as text through String.valueOf; every other value is passed to params as
        // given.
        JsonObject payload = params(
                REQUEST_USER_REGISTER,
                "name", user.getName(),
                "phone", user.getMobile(),
                "age", String.valueOf(user.getAge()),
                "sex", user.getSex(),
                "gcmid", gcmId,
                "referralCode", referralCode,
                "smsCode", smsCode,
                "aId", aId,
                "dId", dId,
                "mId", mId,
                "osVersion", osVersion,
                "modelNumber", modelNumber,
                "emailId", email,
                "oldUserUpdate", olderUser,
                "userActualRingtone", ringtone,
                "networkOperatorName", provider,
                "appVersion", appVersion,
                "lat", lat,
                "lon", lon,
                "googleAdvertisingId", googleId,
                "isRbt", isRbt,
                "rbtOperator", rbtOperator
        );
        Application.getRestInterface().registerUser(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);

                    // Error codes are compared case-insensitively against the literal strings, and
                    // the first two checks guard against a null code before comparing.
                    if (restResponse.isError()) {
                        String errorCode = restResponse.getStatusCode();
                        if(errorCode!=null && "1008".equalsIgnoreCase(errorCode))
                        {
                            InvalidReferralException exception = new InvalidReferralException();
                            exception.setException(new Exception("Invalid referral"));
                            EventBus.getDefault().post(exception);
                        }
                        else if (errorCode!=null && "1009".equalsIgnoreCase(errorCode))
                        {
                            JsonObject message = responseObject.getAsJsonObject("messages");
                            String text = message.get("m").getAsString().replaceAll("[()]","");
                            EventBus.getDefault().post(text);
                        }
                        else {
                            InvalidOtpException exception = new InvalidOtpException();
                            exception.setException(new Exception("Otp mismatch"));
                            EventBus.getDefault().post(exception);
                        }
                    } else {

                        JsonObject body = restResponse.getBody();
                        // The whole success path depends on userInfo; each field below is read
                        // with get(...).getAs..., so a missing key throws inside the callback and
                        // the User is never posted.
                        JsonObject userInfo = body.getAsJsonObject("userInfo");

                        // The User is parsed before the Session is touched, but it is posted only
                        // after all Session writes below, so a subscriber handling it already sees
                        // the new Session values.
                        User responseUser = restResponse.getResponseObject(userInfo, User.class);

                        Session session = Session.current();
                        // Ring durations, call duration and point value are copied into the
                        // Session as integers; a value that is not numeric makes getAsInt throw
                        // and stops the remaining writes.
                        session.setTotalRechargeRequest(userInfo.get("totalRechargeRequests").getAsInt());

                        session.setRingDurationOne(userInfo.get("ringDurationOne").getAsInt());
                        session.setRingDurationTwo(userInfo.get("ringDurationTwo").getAsInt());
                        session.setCallDuration(userInfo.get("callDuration").getAsInt());
                        int pointValue = userInfo.get("pointValue").getAsInt();
                        session.setPointValue(pointValue);
                        int pointPolicy = userInfo.get("pointPolicyFlag").getAsInt();
                        // Any positive value turns the flag on and zero or a negative value turns
                        // it off; for example, 2 stores true and 0 stores false.
                        if(pointPolicy>0){
                            session.setPointPolicyFlag(true);
                        }
                        else{
                            session.setPointPolicyFlag(false);
                        }

                        // Same rule as the point policy flag: a positive integer enables global
                        // notifications, anything else disables them.
                        int globalNotificationFlag = userInfo.get("globalNotificationFlag").getAsInt();
                        if(globalNotificationFlag>0){
                            session.setGlobalNotificationFlag(true);
                        }
                        else{
                            session.setGlobalNotificationFlag(false);
                        }

                        // An empty primaryEmail leaves the Session's stored email untouched, so a
                        // blank value from the server never clears an address set earlier.
                        String emailAddress = userInfo.get("primaryEmail").getAsString();
                        if(!emailAddress.isEmpty()){
                            session.setPrimaryEmail(userInfo.get("primaryEmail").getAsString());
                        }

                        // The language is stored last among the Session writes, just before the
                        // User is posted.
                        session.setUserLanguage(userInfo.get("preferredLanguage").getAsString());

                        EventBus.getDefault().post(responseUser);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
            }
        });
    }


    /**
     * Refreshes the user and session from userInfo and posts the parsed User with the given uid
     * set. Network failures and error replies post a RetrofitError.
     */
    public void getUserInfo(final String uid, String gcm, String alarmValue, String crashlyticsKey,
                            String aId, String dId, String mId, String osVersion,
                            String modelNumber, String mob, String operator,String appVersion,String googleId,
                            final String imei)
    {

        // The alarmValue argument is sent under the key rewardPoint, and the phone under phone.
        JsonObject payload = params(
                REQUEST_USER_INFO,
                "uid", uid,
                "gcmid",gcm,
                "rewardPoint", alarmValue,
                "aId", aId,
                "dId", dId,
                "mId", mId,
                "osVersion", osVersion,
                "modelNumber", modelNumber,
                "crashlyticsKey", crashlyticsKey,
                "phone", mob,
                "networkOperatorName", operator,
                "appVersion", appVersion,
                "googleAdvertisingId", googleId
        );
        Application.getRestInterface().getUserInfo(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    // The success body is expected in the same userInfo shape that registerUser
                    // reads.
                    RestResponse restResponse = new RestResponse(responseObject);

                    // An error reply carries no userInfo, so it is posted as a failed request is.
                    // A success body is expected to always contain userInfo, and a missing field
                    // throws inside the callback with no event posted.
                    if (restResponse.isError()) {
                        // RetrofitError.unexpectedError wraps the status code in its message, so
                        // subscribers receive this reply on the same RetrofitError path that
                        // failure() uses.
                        EventBus.getDefault().post(RetrofitError.unexpectedError(response.getUrl(),
                                new Exception("user info error " + restResponse.getStatusCode())));
                        return;
                    }
                    JsonObject body = restResponse.getBody();
                    JsonObject userInfo = body.getAsJsonObject("userInfo");

                    User responseUser = restResponse.getResponseObject(userInfo, User.class);

                    // The posted User carries the uid the caller asked for, whatever the reply
                    // held, and its id is cleared before posting.
                    responseUser.setUid(uid);
                    responseUser.setId(null);

                    Session session = Session.current();
                    // Unlike registerUser, this path also stores tokenId and callIndex in the
                    // Session; all three reads here happen before the ring and call durations are
                    // stored.
                    session.setTotalRechargeRequest(userInfo.get("totalRechargeRequests").getAsInt());
                    session.setTokenId(userInfo.get("tokenId").getAsInt());
                    session.setCallIndex(userInfo.get("callIndex").getAsInt());


                    session.setRingDurationOne(userInfo.get("ringDurationOne").getAsInt());
                    session.setRingDurationTwo(userInfo.get("ringDurationTwo").getAsInt());
                    session.setCallDuration(userInfo.get("callDuration").getAsInt());

                    int pointValue = userInfo.get("pointValue").getAsInt();
                    session.setPointValue(pointValue);

                    int pointPolicy = userInfo.get("pointPolicyFlag").getAsInt();
                    // A positive pointPolicyFlag stores true; zero or below stores false.
                    if(pointPolicy>0){
                        session.setPointPolicyFlag(true);
                    }
                    else{
                        session.setPointPolicyFlag(false);
                    }

                    // A positive globalNotificationFlag stores true; zero or below stores false.
                    int globalNotificationFlag = userInfo.get("globalNotificationFlag").getAsInt();
                    if(globalNotificationFlag>0){
                        session.setGlobalNotificationFlag(true);
                    }
                    else{
                        session.setGlobalNotificationFlag(false);
                    }

                    // As in registerUser, an empty email string does not overwrite the stored
                    // primary email.
                    String emailAddress = userInfo.get("primaryEmail").getAsString();
                    if(!emailAddress.isEmpty()){
                        session.setPrimaryEmail(userInfo.get("primaryEmail").getAsString());
                    }

                    session.setUserLanguage(userInfo.get("preferredLanguage").getAsString());

                    // Posted only when every read above succeeded; a partly applied reply updates
                    // some Session fields and posts nothing.
                    EventBus.getDefault().post(responseUser);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
            }
        });
    }
    /**
     * Fetches one page of referrals. It sets the static referral totals on Referral and posts the
     * page as a List of Referral. The keys are read exactly as spelled here, refferalList and
     * refferalParameters, so respelling them changes which fields are read.
     */
    public void getReferralList(String uid,final String page) {

        final JsonObject payload = params(
                REQUEST_REFERRAL_LIST,
                "uid", uid,
                "page", page
        );
        Application.getRestInterface().getReferralList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                // A null body is only logged; no event is posted for this page.
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    // The reply is unwrapped without an isError check, so an error reply falls
                    // into the key lookups below and usually ends in the catch.
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    // Any exception while reading the reply is caught and logged, and no list is
                    // posted for that page.
                    try{
                        JsonElement jsonElement = body.get("refferalList");
                        JsonObject referralParameters = body.getAsJsonObject("refferalParameters");
                        // The totals are set before the list is checked, so they still update when
                        // refferalList is not an array; a missing refferalParameters object throws
                        // here, and the list is then not posted.
                        Referral.setTotalRefferals(referralParameters.get("totalRefferals").getAsString());
                        Referral.setTotalEarnedPoints(referralParameters.get("totalEarnedPoints").getAsString());


                        // A JSON null or an object under refferalList skips the post, while a
                        // missing key returns Java null and throws, which the catch logs.
                        if(jsonElement.isJsonArray()) {
                            JsonArray jsonArray = body.getAsJsonArray("refferalList");

                            // Each array element must be an object, since getAsJsonObject throws
                            // on anything else and aborts the whole page.
                            List<Referral> referralModel = new ArrayList<>(jsonArray.size());
                            for (int i = 0; i < jsonArray.size(); i++) {
                                referralModel.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(),
                                        Referral.class));
                            }
                            Log.i("com.zalbemex", "All cool>> " + referralModel.size());
                            // An empty array still posts an empty list, which lets a subscriber
                            // tell an empty page from no reply at all.
                            EventBus.getDefault().post(referralModel);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }

                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures reach subscribers as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });

    }

    /**
     * Requests a recharge described by the caller's payloadModel. On success it updates the stored
     * user's cash and reward points, writes the bonus, cashback and process values into that same
     * model object and posts it. Every error reply and every failure is posted as an
     * exception-wrapper event instead.
     */
    public void rechargeRequest(final payloadModel model, String crashlytics,String appVersion,
                                String aId, String dId)
    {
        // The model's values are sent as they are; citruspayId, rechargeToken and the two cash
        // amounts come straight from its getters.
        JsonObject payload = params(
                REQUEST_RECHARGE_PAYLOAD,
                "circle", model.getCircle(),
                "connectionType", model.getConnectionType(),
                "amount", model.getAmount(),
                "phone", model.getPhone(),
                "point", model.getPoint(),
                "sp", model.getSp(),
                "uid", model.getUid(),
                "zalbemexCash", model.getZalbemexCash(),
                "walletCash", model.getWalletCash(),
                "citruspayId", model.getCitrusPayId(),
                "rechargeToken", model.getRechargeToken(),
                "crashlyticsKey", crashlytics,
                "appVersion",appVersion,
                "aId",aId,
                "dId",dId
        );
        Application.getRestInterface().rechargeRequest(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);

                    // Error replies are mapped to RechargeRequestException with a fixed message
                    // per code, except 1014, which carries the server's own text.
                    if (restResponse.isError()) {
                        String errorCode = restResponse.getStatusCode();

                        // Codes 1008 and 1003 share one message; the null check here is needed
                        // only for the combined test, because the later equalsIgnoreCase calls
                        // return false on null.
                        if(errorCode!=null && ("1008".equalsIgnoreCase(errorCode) ||
                                "1003".equalsIgnoreCase(errorCode))) {

                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("Unsuccessful recharge request"));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1010".equalsIgnoreCase(errorCode))
                        {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("Insufficient reward points"));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1011".equalsIgnoreCase(errorCode))
                        {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("Device mismatch"));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1012".equalsIgnoreCase(errorCode))
                        {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("You have just taken a recharge from ZalbeMex, please wait for 10 minutes for your next recharge."));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1014".equalsIgnoreCase(errorCode))
                        {
                            // For 1014 the text under messages.m has its parentheses removed and
                            // becomes the exception message shown to subscribers.
                            JsonObject object = responseObject.getAsJsonObject("messages");
                            String text = object.get("m").getAsString().replaceAll("[()]","");
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception(text));
                            EventBus.getDefault().post(exception);
                        }
                        else {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("General error from server"));
                            EventBus.getDefault().post(exception);
                        }
                    } else {

                        JsonObject body = restResponse.getBody();
                        // The stored user is looked up by the id the Session holds, so this branch
                        // expects that user to exist before the recharge reply arrives.
                        User user = User.findById(User.class, Session.current().getDbUserId());
                        // The user is saved before the bonus fields are read; if a later key is
                        // missing, the new balances are already stored but the model is never
                        // posted.
                        user.setZalbemexCash(body.get("zalbemexCash").getAsString());
                        user.setRewardPoint(body.get("rewardPoint").getAsString());
                        user.save();

                        String rechargeProcess = body.get("rechargeProcess").getAsString();
                        int rechargePoints = body.get("rechargeBonus").getAsInt();
                        int rechargeCashback = body.get("cashBackPoints").getAsInt();
                        // The caller's model object is changed in place, so the caller's reference
                        // sees the bonus, cashback and process values even before the event
                        // arrives.
                        model.setRewardPoints(rechargePoints);
                        model.setCashBackPoints(rechargeCashback);
                        model.setRechargeProcess(rechargeProcess);
                        Log.i("com.zalbemex","Recharge process : "+rechargeProcess);

                        // The posted object is the very instance the caller passed in, not a copy.
                        EventBus.getDefault().post(model);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every kind of RetrofitError, whether network, HTTP or conversion, is reported
                // here as a TimeOutException with the message "timeout".
                TimeOutException exception = new TimeOutException();
                exception.setException(new Exception("timeout"));
                EventBus.getDefault().post(exception);
            }
        });
    }

    /**
     * Asks the server for the recharge status of the model's uid. It follows the same success path
     * as rechargeRequest only when rechargeStatus is exactly 1, and reports any other outcome as a
     * RechargeRequestException.
     */
    public void rechargeRequestStatus(final payloadModel model, String crashlytics)
    {
        JsonObject payload = params(
                REQUEST_RECHARGE_STATUS,
                "uid", model.getUid(),
                "crashlyticsKey", crashlytics
        );
        Application.getRestInterface().getRechargeRequestStatus(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);

                    if (restResponse.isError()) {
                        String errorCode = restResponse.getStatusCode();

                        // Only 1003 gets a specific message; every other error code, including
                        // null, gets the general one.
                        if(errorCode!=null && ("1003".equalsIgnoreCase(errorCode)))
                        {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("Unsuccessful recharge request"));
                            EventBus.getDefault().post(exception);
                        }
                        else {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("General error from server"));
                            EventBus.getDefault().post(exception);
                        }
                    } else {

                        JsonObject body = restResponse.getBody();
                        int rechargeStatus = body.get("rechargeStatus").getAsInt();
                        // Any value other than 1, for example 0 or 2, is treated as an
                        // unsuccessful status and no balances are updated.
                        if(rechargeStatus == 1)
                        {
                            // The balances are stored before the model fields are filled, with the
                            // same ordering effect as in rechargeRequest.
                            User user = User.findById(User.class, Session.current().getDbUserId());
                            user.setZalbemexCash(body.get("zalbemexCash").getAsString());
                            user.setRewardPoint(body.get("rewardPoint").getAsString());
                            user.save();

                            String rechargeProcess = body.get("rechargeProcess").getAsString();
                            int rechargePoints = body.get("rechargeBonus").getAsInt();
                            int rechargeCashback = body.get("cashBackPoints").getAsInt();
                            model.setRewardPoints(rechargePoints);
                            model.setCashBackPoints(rechargeCashback);
                            model.setRechargeProcess(rechargeProcess);
                            Log.i("com.zalbemex","Recharge process status : "+rechargeProcess);
                            // Posts the caller's own model instance, now carrying the bonus,
                            // cashback and process values.
                            EventBus.getDefault().post(model);
                        }
                        else {
                            RechargeRequestException exception = new RechargeRequestException();
                            exception.setException(new Exception("Recharge status unsuccessful"));
                            EventBus.getDefault().post(exception);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure message here is "failed" rather than "timeout", so a subscriber that
                // compares message text has to accept both.
                TimeOutException exception = new TimeOutException();
                exception.setException(new Exception("failed"));
                EventBus.getDefault().post(exception);
            }
        });
    }

    /**
     * Reports whether a recharge would go into a pending state. A non-null reply always posts a
     * RechargeRequestException: its message is "Pending" with pendingMessage attached when
     * isPending is positive, and "Automatic" otherwise.
     */
    public void rechargePendingStatus(String uid, String amount, String phone, String point, String zalbemexCash,
                                      String walletCash, String aId, String dId, String crashlyticsKey, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_RECHARGE_PENDING_STATUS,
                "uid", uid,
                "amount", amount,
                "phone", phone,
                "point", point,
                "zalbemexCash", zalbemexCash,
                "walletCash", walletCash,
                "aId", aId,
                "dId", dId,
                "crashlyticsKey", crashlyticsKey,
                "appVersion", appVersion
        );
        Application.getRestInterface().rechargePendingStatus(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);
                    // No error check is made; an error body without isPending throws in the
                    // callback and posts nothing.
                    JsonObject body = restResponse.getBody();
                    int status = body.get("isPending").getAsInt();
                    RechargeRequestException exception = new RechargeRequestException();
                    // A positive isPending, for example 1, selects the pending branch; 0 or below
                    // selects the automatic one.
                    if(status>0){
                        exception.setException(new Exception("Pending"));
                        // The server's pending text travels in the event's message field, separate
                        // from the fixed "Pending" exception message.
                        exception.message = body.get("pendingMessage").getAsString();
                    }
                    else{
                        exception.setException(new Exception("Automatic"));
                    }
                    EventBus.getDefault().post(exception);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the other recharge calls, a failure here is posted as the raw
                // RetrofitError.
                EventBus.getDefault().post(error);
            }
        });
    }

    /**
     * Reports an unregistered device and stores every blocked mobile number from the reply as a
     * Block record. It posts no event, and failures are ignored, so the only visible effect is the
     * stored Block table.
     */
    public void logUnregisteredUser(String aId, String dId, String mId, String crashlyticsKey,
                                    String osVersion, String modelNumber, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_LOG_UNREGISTERED_USER,
                "aId", aId,
                "dId", dId,
                "mId", mId,
                "crashlyticsKey", crashlyticsKey,
                "osVersion", osVersion,
                "modelNumber", modelNumber,
                "appVersion",appVersion
        );
        Application.getRestInterface().logUnregisteredUser(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    try {
                        // The whole reply handling sits in one try, so a bad element stops the
                        // loop while records saved before it stay stored.
                        RestResponse restResponse = new RestResponse(responseObject);
                        JsonObject body = restResponse.getBody();

                        JsonElement jsonElement = body.get("blockedNumbers");
                        // A non-array blockedNumbers value only logs; a missing key throws and is
                        // caught below.
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("blockedNumbers");

                            for (int i = 0; i < jsonArray.size(); i++) {

                                JsonObject object = jsonArray.get(i).getAsJsonObject();
                                // store each blocked number only once
                                List<Block> blocks = Block.find(Block.class, "mobile = ?", object.get("mobile").getAsString());
                                // The check runs against records saved earlier in this same loop,
                                // so a reply listing the same mobile twice stores it once, and a
                                // later reply repeating it adds nothing.
                                if (blocks.isEmpty()) {
                                    restResponse.getResponseObject(object, Block.class).save();
                                }
                            }
                            Log.i("com.zalbemex", "list>> " + jsonArray.size());
                        } else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    } catch (Exception e) {
                        // The throwable is logged with its stack trace; nothing is retried.
                        Log.i("com.zalbemex", "error log unregistered user", e);
                    }
                }
            }

            // Failures are ignored completely, leaving the stored Block records as they were.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
    /**
     * Verifies an SMS code for a phone number. An isVerified value of exactly 1 marks the Session
     * verified, records the mobile in the Session and on the stored user, and posts
     * SuccessOtpVerifyEvent; every other value, and every failure, marks it unverified or posts
     * FailureOtpVerifyEvent.
     */
    public void userOtpVerification(String uid, final String mobile, String smsCode,
                                    String crashlyticsKey) {

        JsonObject payload = params(
                REQUEST_USER_OTP_VERIFICATION,
                "uid", uid,
                "phone", mobile,
                "smsCode", smsCode,
                "crashlyticsKey", crashlyticsKey
        );

        Application.getRestInterface().userOtpVerification(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    // A missing isVerified key throws in the callback and posts neither event,
                    // leaving the caller waiting.
                    int status = body.get("isVerified").getAsInt();

                    // The test is exact: a value of 2 counts as unverified, the same as 0.
                    if (status==1) {

                        Session session = Session.current();
                        session.setVerifiedUser(true);
                        // Any exception from loading or saving the stored user is swallowed, so
                        // the Session is still updated and the success event is still posted
                        // without a stored user.
                        try {
                            User user = User.findById(User.class, session.getDbUserId());
                            user.setMobile(mobile);
                            user.save();
                        } catch (Exception error) {
                            Log.i("com.zalbemex", "skip if error");
                        }
                        // The Session's current mobile is set after the stored user step, whether
                        // or not that step succeeded.
                        session.setCurrentMobileNumber(mobile);

                        SuccessOtpVerifyEvent exception = new SuccessOtpVerifyEvent();
                        exception.setException(new Exception("Otp successful"));
                        EventBus.getDefault().post(exception);
                    } else {
                        // The Session is set unverified here, while the failure() path below posts
                        // the same event without touching the Session.
                        Session session = Session.current();
                        session.setVerifiedUser(false);
                        FailureOtpVerifyEvent exception = new FailureOtpVerifyEvent();
                        exception.setException(new Exception("Otp unsuccessful"));
                        EventBus.getDefault().post(exception);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network and server failures produce the same FailureOtpVerifyEvent as a wrong
                // code, so subscribers cannot tell the two apart by event type.
                FailureOtpVerifyEvent exception = new FailureOtpVerifyEvent();
                exception.setException(new Exception("Otp unsuccessful"));
                EventBus.getDefault().post(exception);
            }
        });
    }

    /**
     * Asks the server to send an OTP. Both callbacks are empty, so the caller gets no signal of
     * success or failure; a later userOtpVerification call is how the code's outcome is observed.
     */
    public void sendOtp(String uid, String phone, String crashlyticsKey) {

        JsonObject payload = params(
                REQUEST_SEND_OTP,
                "uid", uid,
                "phone", phone,
                "crashlyticsKey", crashlyticsKey
        );

        Application.getRestInterface().sendOtp(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Fetches the ads list for a campaign and posts the entries, parsed as RingtoneListModel,
     * wrapped in a RingtoneListEvent.
     */
    public void getAdsList(String uid, String currCampaign, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_ADS_LIST,
                "uid", uid,
                "currCampaign", currCampaign,
                "appVersion", appVersion
        );

        Application.getRestInterface().getAdsList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    // No error check is made; an error body lacking adsList makes the lookup
                    // throw, and the exception is only logged.
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("adsList");
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("adsList");

                            // Each element of adsList must be an object; a single non-object
                            // aborts the whole list.
                            List<RingtoneListModel> ringtoneListModel = new ArrayList<>(jsonArray.size());
                            for(int i = 0; i < jsonArray.size(); i++) {
                                ringtoneListModel.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(),RingtoneListModel.class));
                            }
                            Log.i("com.zalbemex", "All cool>> " + ringtoneListModel.size());

                            // The list is wrapped in an event class so subscribers match on
                            // RingtoneListEvent rather than on a bare list.
                            RingtoneListEvent event = new RingtoneListEvent();
                            event.ringtoneListModelList = ringtoneListModel;

                            EventBus.getDefault().post(event);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one ad's detail and posts it as a RingtoneDetailModel. Error replies become an
     * AdDetailException, with a separate message for code 1003 and one shared message for
     * everything else.
     */
    public void getAdDetail(String uid, String adId, String campaignId, String appVersion) {

        // This payload uses the key campaign_id, while most others use camel case; the key has to
        // stay as written.
        JsonObject payload = params(
                REQUEST_AD_DETAIL,
                "uid", uid,
                "adId", adId,
                "campaign_id", campaignId,
                "appVersion", appVersion
        );

        Application.getRestInterface().getAdDetail(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);

                    if (restResponse.isError()) {
                        String errorCode = restResponse.getStatusCode();

                        // A null status code fails this test and is reported with the general
                        // fetch error.
                        if(errorCode!=null && "1003".equalsIgnoreCase(errorCode))
                        {
                            AdDetailException exception = new AdDetailException();
                            exception.setException(new Exception("Ad detail not found"));
                            EventBus.getDefault().post(exception);
                        }
                        else {
                            AdDetailException exception = new AdDetailException();
                            exception.setException(new Exception("Error in fetching ad detail"));
                            EventBus.getDefault().post(exception);
                        }
                    } else {

                        JsonObject body = restResponse.getBody();

                        try {
                            // A non-object adsInfo value throws and is only logged, so subscribers
                            // receive neither a model nor an exception event.
                            JsonObject adsInfo = body.getAsJsonObject("adsInfo");
                            RingtoneDetailModel adDetailModel =
                                    restResponse.getResponseObject(adsInfo, RingtoneDetailModel.class);
                            EventBus.getDefault().post(adDetailModel);
                        } catch (Exception e) {
                            Log.i("com.zalbemex", e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one page of transactions and posts it as a List of TransactionListModel.
     */
    public void getTransactionList(String uid, String page, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_TRANSACTION_LIST,
                "uid", uid,
                "page", page,
                "appVersion", appVersion
        );

        Application.getRestInterface().getTransactionList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    // No error check is made here; a body without transactionList throws and is
                    // logged.
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("transactionList");
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("transactionList");

                            List<TransactionListModel> transactionListModel =
                                    new ArrayList<TransactionListModel>(jsonArray.size());

                            for(int i = 0; i < jsonArray.size(); i++) {
                                transactionListModel.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(),TransactionListModel.class));
                            }

                            Log.i("com.zalbemex", "All cool>> " + transactionListModel.size());

                            // EventBus matches subscribers on the runtime class, an ArrayList here
                            // just as for the other bare lists posted by this class, so the
                            // element type does not decide which subscriber receives it.
                            EventBus.getDefault().post(transactionListModel);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches app campaigns and posts one AppListEvent holding two lists: the campaign list and
     * the trending list. Unlike the other list calls, a parse error still posts an event, an empty
     * one, so a subscriber always hears back on a non-null reply.
     */
    public void getAppsCampaign(String uid, String page, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_APPS_CAMPAIGN,
                "uid", uid,
                "page", page,
                "appVersion", appVersion
        );

        Application.getRestInterface().getAppsCampaign(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try {
                        JsonElement jsonElement = body.get("appsCampaignList");
                        JsonElement trendingElement = body.get("trendingAppsList");
                        // The event is created before either list is parsed, so both lists travel
                        // in a single post.
                        AppListEvent appListEvent = new AppListEvent();
                        // A missing appsCampaignList key throws before trendingAppsList is read,
                        // so the catch posts the event without either list.
                        if (jsonElement.isJsonArray()) {

                            // The campaign list is filled before the trending list is read, so a
                            // problem with the trending list cannot affect how the campaign list
                            // is parsed.
                            JsonArray jsonArray = body.getAsJsonArray("appsCampaignList");

                            List<AppListModel> appListModels =
                                    new ArrayList<AppListModel>(jsonArray.size());

                            for (int i = 0; i < jsonArray.size(); i++) {
                                appListModels.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(), AppListModel.class));
                            }
                            appListEvent.appListModels = appListModels;
                            // isContainValue is set whenever a list key holds an array, even an
                            // empty one: a reply with appsCampaignList [] still marks the event as
                            // containing a value.
                            appListEvent.isContainValue = true;
                            Log.i("com.zalbemex", "all apps>> " + appListModels.size());
                        }
                        // If trendingAppsList is missing, this throws after the campaign list has
                        // already been parsed, and the catch then posts a fresh event that drops
                        // that list.
                        if(trendingElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("trendingAppsList");

                            List<AppListModel> trendingAppsList =
                                    new ArrayList<AppListModel>(jsonArray.size());

                            for (int i = 0; i < jsonArray.size(); i++) {
                                trendingAppsList.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(), AppListModel.class));
                            }
                            appListEvent.trendingListModels = trendingAppsList;
                            appListEvent.isContainValue = true;
                            Log.i("com.zalbemex", "non incent>> " + trendingAppsList.size());
                        }
                        // When neither key holds an array, the event is still posted with no lists
                        // and isContainValue left at its default.
                        EventBus.getDefault().post(appListEvent);

                    } catch (Exception e) {
                        Log.i("com.zalbemex", "apps campaign error " + e.getMessage());
                        // A new empty event is posted rather than the partly filled one, so a
                        // subscriber never sees half a reply.
                        EventBus.getDefault().post(new AppListEvent());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one app campaign's detail by id and posts it as an AppDetailModel; a reply without
     * an appsCampaign object is only logged.
     */
    public void getAppsCampaignDetail(String uid, String id, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_APP_DETAIL,
                "uid", uid,
                "id", id,
                "appVersion", appVersion
        );

        Application.getRestInterface().getAppsCampaignDetail(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonObject jsonObject = body.getAsJsonObject("appsCampaign");
                        AppDetailModel appDetailModel = restResponse.getResponseObject(jsonObject,AppDetailModel.class);

                        // The model is posted directly, so subscribers match on AppDetailModel.
                        EventBus.getDefault().post(appDetailModel);
                    }

                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one page of the general coupon list and posts it as a List of CouponListModel; a
     * non-array couponList value only logs.
     */
    public void getCouponList(String uid, String page, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_COUPON_LIST,
                "uid", uid,
                "page", page,
                "appVersion", appVersion
        );

        Application.getRestInterface().getCouponList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("couponList");
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("couponList");

                            List<CouponListModel> couponList =
                                    new ArrayList<CouponListModel>(jsonArray.size());

                            for(int i = 0; i < jsonArray.size(); i++) {
                                // Each array element must be an object; one bad element drops the
                                // whole page.
                                couponList.add(restResponse.getResponseObject(jsonArray.get(i).getAsJsonObject(),CouponListModel.class));
                            }

                            Log.i("com.zalbemex", "All cool>> " + couponList.size());
                            // getUserCouponList posts a list of the same element type, so a
                            // subscriber cannot tell from the event which of the two requests it
                            // answers.
                            EventBus.getDefault().post(couponList);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one coupon's detail under the key couponid and posts it as a CouponDetailModel;
     * parse errors are only logged.
     */
    public void getCouponDetail(String uid, String couponid, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_COUPON_DETAIL,
                "uid", uid,
                "couponid", couponid,
                "appVersion",appVersion
        );

        Application.getRestInterface().getCouponDetail(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{

                        // getAsJsonObject casts, so a couponInfo value that is not an object
                        // throws and is logged.
                        JsonObject jsonObject = body.getAsJsonObject("couponInfo");
                        CouponDetailModel detailModel = restResponse.getResponseObject(jsonObject,CouponDetailModel.class);

                        EventBus.getDefault().post(detailModel);
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one page of the user's own coupons. It stores the total count as a static value on
     * CouponListModel and posts the page as a List of CouponListModel.
     */
    public void getUserCouponList(String uid, String page, String appVersion)
    {
        JsonObject payload = params(
                REQUEST_USER_COUPON_LIST,
                "uid", uid,
                "page", page,
                "appVersion", appVersion
        );

        Application.getRestInterface().getUserCouponList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("couponList");
                        JsonObject couponListParameters = body.getAsJsonObject("couponListParameters");
                        // The total is set before the list is checked, so it updates even when
                        // couponList is not an array; a missing couponListParameters object throws
                        // here and the page is not posted.
                        CouponListModel.setTotalCoupons(couponListParameters.get("total").getAsString());
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("couponList");

                            List<CouponListModel> couponList =
                                    new ArrayList<CouponListModel>(jsonArray.size());

                            for (int i=0; i<jsonArray.size(); i++)
                            {
                                couponList.add(restResponse.getResponseObject(jsonArray.get(i).getAsJsonObject(),CouponListModel.class));
                            }

                            Log.i("com.zalbemex", "All cool>> " + couponList.size());
                            // This list has the same runtime class and element type as the one
                            // getCouponList posts.
                            EventBus.getDefault().post(couponList);
                        }
                        else {
                            Log.i("com.zalbemex", "No coupon list found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }
    /**
     * Redeems a coupon and posts the server's claimMessage as a bare String, with no error-code
     * check; any failure is posted as a TimeOutException.
     */
    public void redeemCoupon(String uid, String couponId, String email, String crashlyticsKey,
                             String appVersion, String aId, String dId) {
        JsonObject payload = params(
                REQUEST_REDEEM_COUPON,
                "uid", uid,
                "couponid", couponId,
                "email", email,
                "crashlyticsKey", crashlyticsKey,
                "appVersion",appVersion,
                "aId",aId,
                "dId",dId
        );
        Application.getRestInterface().redeemCoupon(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{

                        // A reply without claimMessage throws, is logged, and posts nothing.
                        String text = body.get("claimMessage").getAsString();
                        // The String subscriber also receives the texts posted by checkInUser and
                        // registerUser.
                        EventBus.getDefault().post(text);

                    }catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every failure is reported with the message "timeout".
                TimeOutException exception = new TimeOutException();
                exception.setException(new Exception("timeout"));
                EventBus.getDefault().post(exception);
            }
        });
    }

    /**
     * Fetches one page of tickets. It stores the total ticket count as a static int on
     * LotteryListModel and posts the page as a List of LotteryListModel.
     */
    public void tambolaTicketDetail(String uid, String crashlyticsKey, String aId, String dId,
                                    final String page, String appVersion) {

        JsonObject payload = params(
                REQUEST_TAMBOLA_TICKET_DETAIL,
                "uid", uid,
                "aId", aId,
                "dId", dId,
                "crashlyticsKey", crashlyticsKey,
                "appVersion", appVersion,
                "page",page
        );

        Application.getRestInterface().tambolaTicketDetail(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("tambolaTicketList");
                        JsonObject ticketParameters = body.getAsJsonObject("tambolaTicketParameters");
                        // The total is written before the array check, so a reply with a count but
                        // no ticket array still updates it.
                        LotteryListModel.setTotalLottery(ticketParameters.get("totalTambolaTicket").getAsInt());
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("tambolaTicketList");

                            List<LotteryListModel> lotteryList = new ArrayList<LotteryListModel>(jsonArray.size());

                            // Each entry is parsed independently; one non-object entry aborts the
                            // page and only logs.
                            for(int i = 0; i < jsonArray.size(); i++) {
                                lotteryList.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(),LotteryListModel.class));
                            }

                            Log.i("com.zalbemex", "All cool tambola list>> " + lotteryList.size());
                            EventBus.getDefault().post(lotteryList);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Redeems a ticket purchase. Error replies map to RedeemRequestException messages. On success
     * it stores the new cash and reward points on the stored user and posts one LotteryTicketModel
     * built from the transactionList reply.
     */
    public void tambolaTicketRedeemed(String uid, String tambolaId, String count, String point,
                                      String crashlyticsKey, String appVersion, String aId, String dId) {

        JsonObject payload = params(
                REQUEST_TAMBOLA_TICKET_REDEEM,
                "uid", uid,
                "tambola_id", tambolaId,
                "count", count,
                "point", point,
                "crashlyticsKey", crashlyticsKey,
                "appVersion", appVersion,
                "aId",aId,
                "dId",dId
        );

        Application.getRestInterface().tambolaTicketRedeemed(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject != null) {

                    RestResponse restResponse = new RestResponse(responseObject);

                    // Error codes are matched in order; a null code skips every comparison and
                    // reaches the general error branch.
                    if (restResponse.isError()) {
                        String errorCode = restResponse.getStatusCode();
                        if(errorCode!=null && ("1008".equalsIgnoreCase(errorCode) ||
                                "1003".equalsIgnoreCase(errorCode))) {

                            RedeemRequestException exception = new RedeemRequestException();
                            exception.setException(new Exception("Unsuccessful redeem request"));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1014".equalsIgnoreCase(errorCode))
                        {
                            // For 1014 the server text from messages.m, with parentheses removed,
                            // becomes the exception message.
                            JsonObject object = responseObject.getAsJsonObject("messages");
                            String text = object.get("m").getAsString().replaceAll("[()]","");
                            RedeemRequestException exception = new RedeemRequestException();
                            exception.setException(new Exception(text));
                            EventBus.getDefault().post(exception);
                        }
                        else if("1015".equalsIgnoreCase(errorCode))
                        {
                            JsonObject object = responseObject.getAsJsonObject("messages");
                            String text = object.get("m").getAsString().replaceAll("[()]","");
                            RedeemRequestException exception = new RedeemRequestException();
                            // Only 1015 sets status on the exception; the text is built the same
                            // way as for 1014, so status is what separates the two cases for a
                            // subscriber.
                            exception.status = errorCode;
                            exception.setException(new Exception(text));
                            EventBus.getDefault().post(exception);
                        }
                        else {
                            RedeemRequestException exception = new RedeemRequestException();
                            exception.setException(new Exception("General error from server"));
                            EventBus.getDefault().post(exception);
                        }
                    } else {

                        JsonObject body = restResponse.getBody();

                        // requestid is read before anything is saved, so a reply without it throws
                        // and leaves the stored user unchanged.
                        int requestId = body.get("requestid").getAsInt();
                        // The balances are saved before the ticket list is parsed, so a parse
                        // error below still leaves the new balances stored.
                        User user = User.findById(User.class, Session.current().getDbUserId());
                        user.setZalbemexCash(body.get("zalbemexCash").getAsString());
                        user.setRewardPoint(body.get("rewardPoint").getAsString());
                        user.save();

                        try{

                            JsonElement jsonElement = body.get("transactionList");
                            if(jsonElement.isJsonArray()) {

                                JsonArray jsonArray = body.getAsJsonArray("transactionList");
                                // If transactionList is an empty array, this blank model is what
                                // gets posted, with no ticket fields set.
                                LotteryTicketModel lotteryTicketModel = new LotteryTicketModel();
                                for (int i = 0; i <jsonArray.size() ; i++) {
                                    JsonObject object = jsonArray.get(i).getAsJsonObject();
                                    // Each pass replaces the model, so only the last entry is
                                    // posted: with three entries, the third entry's model and
                                    // ticket codes are what the subscriber receives.
                                    lotteryTicketModel = restResponse.getResponseObject(object,LotteryTicketModel.class);
                                    JsonElement ticketCodesElement = object.getAsJsonArray("tambolaTicketCodes");
                                    if(ticketCodesElement.isJsonArray()) {
                                        JsonArray ticketCodesArray = object.getAsJsonArray("tambolaTicketCodes");
                                        // ticketCodes and winnerStatuses are parallel: index j in both
                                        // describes the same ticket, so both must be filled in the
                                        // same loop and keep the same length.
                                        String ticketCodes[] = new String[ticketCodesArray.size()];
                                        String winnerStatuses[] = new String[ticketCodesArray.size()];
                                        // For an entry with two ticket objects, both arrays get
                                        // length two, and ticketCodes[1] pairs with
                                        // winnerStatuses[1].
                                        for (int j = 0; j <ticketCodesArray.size(); j++) {
                                            JsonObject ticket = ticketCodesArray.get(j).getAsJsonObject();
                                            ticketCodes[j] = ticket.get("ticketCode").getAsString();
                                            winnerStatuses[j] = ticket.get("winnerStatus").getAsString();
                                        }
                                        lotteryTicketModel.setTicketCode(ticketCodes);
                                        lotteryTicketModel.setWinnerStatus(winnerStatuses);
                                    }
                                }
                                Log.i("com.zalbemex", "All cool>> " + jsonArray.size());
                                EventBus.getDefault().post(lotteryTicketModel);
                            }
                            else {
                                Log.i("com.zalbemex", "No array found");
                            }
                        }
                        catch (Exception e)
                        {
                            Log.i("com.zalbemex",e.getMessage());
                        }

                        // The request id is logged after the try, so it is logged even when ticket
                        // parsing failed.
                        Log.i("com.zalbemex","Request id : "+requestId);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every failure is reported as a TimeOutException with the message "timeout".
                TimeOutException exception = new TimeOutException();
                exception.setException(new Exception("timeout"));
                EventBus.getDefault().post(exception);
            }
        });
    }

    /**
     * Fetches one page of the user's tickets. It stores the total as a static count on
     * LotteryTicketModel and posts every entry, each with its ticket codes and winner statuses, as
     * a List of LotteryTicketModel.
     */
    public void userTambolaTicketList(String uid, final String page, String crashlyticsKey,
                                      String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_USER_TAMBOLA_LIST,
                "uid", uid,
                "page", page,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion", appVersion
        );

        Application.getRestInterface().userTambolaTicketList(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {
                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("transactionList");

                        JsonObject transactionParameters = body.getAsJsonObject("transactionParameters");
                        // The total is read as an int and stored before the list is checked; a
                        // missing transactionParameters object throws and the page is not posted.
                        int totalTambolaTickets = transactionParameters.get("total").getAsInt();
                        LotteryTicketModel.setTotalTickets(totalTambolaTickets);
                        Log.i("com.zalbemex","total tickets are "+LotteryTicketModel.getTotalTickets());
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("transactionList");
                            List<LotteryTicketModel> userLotteryModel = new ArrayList<LotteryTicketModel>(jsonArray.size());

                            for (int i=0; i<jsonArray.size(); i++)
                            {
                                JsonObject object = jsonArray.get(i).getAsJsonObject();

                                // Unlike the redeem path, each entry gets its own model and all of
                                // them are added, so the posted list keeps the reply's order and
                                // length.
                                LotteryTicketModel model = restResponse.getResponseObject(object, LotteryTicketModel.class);
                                JsonElement ticketCodesElement = object.getAsJsonArray("tambolaTicketCodes");

                                if(ticketCodesElement.isJsonArray()) {
                                    JsonArray ticketCodesArray = object.getAsJsonArray("tambolaTicketCodes");
                                    String ticketCodes[] = new String[ticketCodesArray.size()];
                                    String winnerStatuses[] = new String[ticketCodesArray.size()];

                                    // The two arrays are filled index by index from the same
                                    // ticket object, so position j in each refers to the same
                                    // ticket.
                                    for (int j = 0; j <ticketCodesArray.size(); j++) {
                                        JsonObject ticket = ticketCodesArray.get(j).getAsJsonObject();
                                        ticketCodes[j] = ticket.get("ticketCode").getAsString();
                                        winnerStatuses[j] = ticket.get("winnerStatus").getAsString();
                                    }
                                    model.setTicketCode(ticketCodes);
                                    model.setWinnerStatus(winnerStatuses);
                                }
                                userLotteryModel.add(model);
                            }
                            Log.i("com.zalbemex", "All cool>> " + userLotteryModel.size());
                            // Posted as a bare list, matched by runtime class like the other lists
                            // from this class.
                            EventBus.getDefault().post(userLotteryModel);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Fetches one page of notifications. It stores the total as a static count on
     * NotificationListModel, keeps the page's notificationId in the Session, and posts the entries
     * wrapped in a NotificationListEvent.
     */
    public void userNotificationPage(String uid, final String page, String crashlyticsKey,
                                     String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_NOTIFICATION_PAGE,
                "uid", uid,
                "page", page,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion", appVersion
        );

        Application.getRestInterface().userNotificationPage(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("userNotificationPage");
                        JsonObject parameters = body.getAsJsonObject("userNotificationPageParameters");
                        // The total and the notificationId are stored before the array check, so
                        // both update even when the page itself is not an array.
                        NotificationListModel.setTotalNotifications(parameters.get("total").getAsInt());

                        // The notificationId is read from the page parameters, not from any single
                        // entry, and replaces the Session's value on every page fetched.
                        String notificationId = parameters.get("notificationId").getAsString();
                        Session session = Session.current();
                        session.setNotificationId(notificationId);

                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("userNotificationPage");

                            List<NotificationListModel> notificationList = new ArrayList<NotificationListModel>(jsonArray.size());

                            for (int i=0; i<jsonArray.size(); i++)
                            {
                                JsonObject object = jsonArray.get(i).getAsJsonObject();

                                NotificationListModel model = restResponse.getResponseObject(object, NotificationListModel.class);
                                notificationList.add(model);
                            }
                            Log.i("com.zalbemex", "All cool>> " + notificationList.size());
                            // Wrapping the list in an event class lets subscribers match on
                            // NotificationListEvent instead of a bare list.
                            NotificationListEvent event = new NotificationListEvent();
                            event.notificationListModel = notificationList;
                            EventBus.getDefault().post(event);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted as the raw RetrofitError.
                EventBus.getDefault().post(error);
                Log.i("com.zalbemex", "Data Sent to event bus");
            }
        });
    }

    /**
     * Refreshes app settings and the unread notification count. It posts no event: the point
     * ratio, minimum recharge amount, discount flag, live app version and count go into the
     * Session, and the cash value goes onto the stored user.
     */
    public void userNotificationCount(String uid, String notificationId, String crashlyticsKey,
                                      String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_NOTIFICATION_COUNT,
                "uid", uid,
                "notificationId", notificationId,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion", appVersion
        );

        Application.getRestInterface().userNotificationCount(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    // No error check is made; every key below is read directly, so a missing key
                    // throws midway and leaves the earlier Session writes in place.
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    Session session = Session.current();
                    int pointRatio = body.get("pointsRupeeRatio").getAsInt();
                    session.setAppPointRatio(pointRatio);

                    int minAmount = body.get("minimumRechargeAmount").getAsInt();
                    session.setMinimumRechargeAmount(minAmount);

                    int discountEnable = body.get("pointsDiscountEnable").getAsInt();
                    // A positive pointsDiscountEnable turns discounts on, and zero or below turns
                    // them off.
                    if(discountEnable>0){
                        session.setPointsDiscountEnable(true);
                    }
                    else{
                        session.setPointsDiscountEnable(false);
                    }

                    String liveAppVersion = body.get("liveAppVersion").getAsString();
                    session.setLiveAppVersion(liveAppVersion);

                    int notificationCount = body.get("count").getAsInt();
                    session.setNotificationCount(notificationCount);

                    // The main notification flag is only ever turned on here: a count of 3 sets
                    // it, while a count of 0 leaves whatever value was stored before.
                    if(session.getNotificationCount() > 0){
                        session.setNotificationMainOn(true);
                    }

                    // Only zalbemexCash is refreshed here; rewardPoint on the stored user is left
                    // unchanged.
                    User user = User.findById(User.class, Session.current().getDbUserId());
                    // The stored user must be found by the Session's id, or the save throws at the
                    // end of the callback.
                    user.setZalbemexCash(body.get("zalbemexCash").getAsString());
                    user.save();
                }

                }



            // Failures are ignored, so the Session keeps its previous settings.
            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Registers an alarm for a campaign under the key campaign_id. Nothing in the reply is read
     * beyond a null check, and failures are ignored, so the caller gets no confirmation.
     */
    public void setAlarm(String uid, String campaignId, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_SET_ALARM,
                "uid", uid,
                "campaign_id", campaignId,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().setAlarm(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                }
            }

            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Sends the user's language choice. The reply is not read, and the Session language is not
     * changed here; getUserInfo and registerUser are what write it.
     */
    public void preferredLanguage(String uid, String language, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_PREFERRED_LANGUAGE,
                "uid", uid,
                "language", language,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion

        );

        Application.getRestInterface().preferredLanguage(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                }
            }

            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Sends a new gcmid for the uid as fire-and-forget; neither callback changes any state.
     */
    public void setGcmId(String uid, String gcmId, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_SET_GCM,
                "uid", uid,
                "gcmid", gcmId,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().setGcmId(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                }
            }

            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Refreshes the share and refer texts in the Session. It posts no event, and each of the four
     * values is written only when it differs from the stored one.
     */
    public void referralInfo(String uid, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_REFERRAL_INFO,
                "uid", uid,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().referralInfo(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {

                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    Session session = Session.current();

                    String shareTitle = body.get("shareTitle").getAsString();
                    // The comparison ignores case, so a value that changes only in letter case,
                    // such as "Invite" versus "INVITE", is not written; when the stored value is
                    // null the comparison is false and the new value is stored.
                    if(!shareTitle.equalsIgnoreCase(session.getShareTitle())){
                        session.setShareTitle(body.get("shareTitle").getAsString());
                    }

                    // The image reference is compared and stored as plain text, like the titles
                    // and texts.
                    String imageUrl = body.get("shareImage").getAsString();
                    if(!imageUrl.equalsIgnoreCase(session.getShareImage())){
                        session.setShareImage(body.get("shareImage").getAsString());
                    }

                    String shareText = body.get("shareText").getAsString();
                    if(!shareText.equalsIgnoreCase(session.getShareText())){
                        session.setShareText(body.get("shareText").getAsString());
                    }

                    String referText = body.get("referText").getAsString();
                    if(!referText.equalsIgnoreCase(session.getReferText())){
                        session.setReferText(body.get("referText").getAsString());
                    }

                }
            }

            // Failures are ignored, and the stored share values stay as they were.
            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Refreshes referral and voucher values in the Session, then posts the promotional banners
     * wrapped in a PromotionalBannerEvent. A non-array banner value only logs.
     */
    public void promotionalBanner(String uid, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_PROMOTIONAL_BANNER,
                "uid", uid,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().promotionalBanner(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    JsonElement jsonElement = body.get("rbtOperators");

                    Session session = Session.current();
                    // These four reads sit outside the try, so a missing key throws out of the
                    // callback before any banner is parsed.
                    String referralType = body.get("referralType").getAsString();
                    String referralValue = body.get("referralValue").getAsString();
                    // The referral and voucher values are stored before the banner list is parsed,
                    // so a banner parse error keeps them.
                    session.setReferralType(referralType);
                    session.setReferralValue(referralValue);

                    String voucherImage = body.get("voucherIcon").getAsString();
                    String voucherText = body.get("voucherText").getAsString();

                    session.setVoucherIcon(voucherImage);
                    session.setVoucherText(voucherText);

                    try{
                        JsonElement bannerElement = body.get("promotionalBannerPage");
                        if(bannerElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("promotionalBannerPage");

                            List<PromotionalBannerModel> promotionalBannerModels = new ArrayList<PromotionalBannerModel>(jsonArray.size());

                            for(int i = 0; i < jsonArray.size(); i++) {
                                promotionalBannerModels.add(restResponse.getResponseObject(
                                        jsonArray.get(i).getAsJsonObject(),PromotionalBannerModel.class));
                            }

                            // Banners are posted only when promotionalBannerPage is an array; an
                            // empty array still posts an event with an empty list.
                            PromotionalBannerEvent bannerEvent = new PromotionalBannerEvent();
                            bannerEvent.promotionalBannerModels = promotionalBannerModels;
                            EventBus.getDefault().post(bannerEvent);
                        }
                        else {
                            Log.i("com.zalbemex", "No array found");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            // Failures are ignored, and no banner event is posted.
            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Uploads the data string for a campaign under the key campaign_id, then posts the reply's
     * fullDescription in an ImageUploadEvent. Failures are ignored, so a failed upload posts no
     * event.
     */
    public void uploadImage(String uid, String campaignId, String data, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_UPLOAD_IMAGE,
                "uid", uid,
                "campaign_id", campaignId,
                "data", data,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().uploadImage(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    // A reply without fullDescription throws before the event is posted, and this
                    // method has no catch around it.
                    ImageUploadEvent event = new ImageUploadEvent();
                    String fullDescription = body.get("fullDescription").getAsString();
                    event.longDescription = fullDescription;
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void failure(RetrofitError error){
            }
        });
    }

    /**
     * Fetches the promo dialog list and posts at most one PromoDialogModel. An empty or non-array
     * list posts nothing, and failures are ignored.
     */
    public void promoDialog(String uid, String crashlyticsKey, String aId, String dId, String appVersion) {

        JsonObject payload = params(
                REQUEST_PROMO_DIALOG,
                "uid", uid,
                "crashlyticsKey", crashlyticsKey,
                "aId", aId,
                "dId", dId,
                "appVersion",appVersion
        );

        Application.getRestInterface().promoDialog(payload, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseObject, Response response) {

                if (responseObject == null) {
                    Log.i("com.zalbemex", "null");
                } else {
                    RestResponse restResponse = new RestResponse(responseObject);
                    JsonObject body = restResponse.getBody();

                    try{
                        JsonElement jsonElement = body.get("promoDialog");
                        if(jsonElement.isJsonArray()) {

                            JsonArray jsonArray = body.getAsJsonArray("promoDialog");

                            // This initial model is never posted, because the post below runs only
                            // when the array holds at least one element.
                            PromoDialogModel model =  new PromoDialogModel();
                            if(jsonArray.size()>0){

                                // only the last dialog in the list is posted
                                for(int i=0; i<jsonArray.size(); i++) {

                                    model = restResponse.getResponseObject(
                                            jsonArray.get(i).getAsJsonObject(),PromoDialogModel.class);
                                }
                                // With three dialogs in the reply, the third one's model is
                                // posted; each element must be an object, or the loop throws and
                                // nothing is posted.
                                EventBus.getDefault().post(model);
                            }

                        }

                    }
                    catch (Exception e)
                    {
                        Log.i("com.zalbemex",e.getMessage());
                    }
                }
            }

            // Failures are ignored, so no dialog is shown from this call when the request fails.
            @Override
            public void failure(RetrofitError error){
            }
        });
    }
}
