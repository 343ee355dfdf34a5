/*
 * Persists the app's per-install settings and state in one private SharedPreferences file, with a
 * typed getter and setter for each key. A lazily created shared instance is reached through
 * get(Context), which must run once in the process before current() returns anything but null.
 * Every setter opens its own editor and calls apply(), so the new value is seen at once by later
 * reads through any Session on the same file and is written to disk in the background. Two setter
 * calls are two separate commits, so nothing ties their values together. Every getter returns a
 * fixed default while its key has never been written.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
    /**
     * Name of the backing file. Changing it makes every install start from an empty store, because
     * the old file would no longer be read.
     */
    private final static String PREFERENCES_NAME                = "zalbemex";
    /**
     * The string values below, not the constant names, are what is stored on disk, and several
     * differ from their constant: DISABLE_APP is kept as "app_disable" and DB_USER_ID as
     * "local_user_id". Editing a value orphans data already saved under the old key, and the
     * matching getter then falls back to its default.
     */
    private final static String CURRENT_USER_ID                 = "current_user";
    /**
     * Each key is written with only one type in this class. SharedPreferences throws
     * ClassCastException when a key is read as a type other than the one stored, so a key must
     * never be reused with a different type.
     */
    private final static String CRASHLYTICS_KEY                 = "crashlytics_key";
    private final static String TOKEN_ID                        = "token_id";
    private final static String DB_USER_ID                      = "local_user_id";
    private final static String CURRENT_RINGTONE_ID             = "current_ringtone_id";
    private final static String DEFAULT_RINGTONE_URI            = "default_ringtone";
    private final static String DISABLE_APP                     = "app_disable";
    private final static String TM_DID                          = "tm_did";
    private final static String ON_GOING_DAY                    = "on_going_day";
    private final static String LAST_SERVER_SYNC                = "last_server_sync";
    private final static String TUTORIAL_SHOWN                  = "tutorial_shown";
    private final static String TUTORIAL_STEP                   = "tutorial_step";
    private final static String REWARD_MILESTONE                = "reward_milestone";
    private final static String IS_DOWNLOADING_RINGTONE         = "is_downloading_ringtone";
    private final static String REFERRAL_CODE                   = "referral_code";
    private final static String REFERRAL_CAMPAIGN_STATUS        = "referral_campaign_status";
    private final static String VERIFIED_USER                   = "verified_user";
    private final static String SMS_CODE                        = "sms_code";
    private final static String FORCED_UPDATE                   = "forced_update";
    private final static String CURRENT_APP_STATE               = "current_app_state";
    private final static String NEW_USER                        = "new_user";
    private final static String CURRENT_MOBILE_NUMBER           = "current_mobile_number";
    /**
     * Unlike the other keys this value is camelCase. Keep the spelling exactly, since saved totals
     * live under it.
     */
    private final static String TOTAL_RECHARGE_REQUEST         = "totalRechargeRequests";
    private final static String DOWNLOAD_REQUEST_NUMBER         = "download_request_number";
    private final static String NOTIFICATION_POINTS             = "notification_points";
    private final static String NOTIFICATION_RECHARGE           = "notification_recharge";
    private final static String NOTIFICATION_REFERRAL           = "notification_referral";
    private final static String SIM_SLOT2                       = "sim_slot2";
    private final static String LIVE_APP_VERSION                = "live_app_version";
    private final static String APP_VERSION_CODE                = "app_version_code";
    /**
     * Stored under "cheat_app", not under the constant's own name.
     */
    private final static String CHEAT_APP_INSTALLED             = "cheat_app";
    private final static String CALL_INDEX                      = "call_index";
    private final static String FULL_EMPTY_FLAG                 = "full_empty_flag";
    private final static String EMPTY_FLAG_TIME                 = "empty_flag_time";
    private final static String LAST_UPDATED_TIME               = "last_updated_time";
    private final static String STAR_CALL_VALUE                 = "star_call_value";
    private final static String STAR_CALL                       = "star_call";
    private final static String IS_UPDATED                      = "is_updated";
    private final static String APP_POINT_RATIO                 = "app_point_ratio";
    private final static String ADVERTISING_ID                  = "advertising_id";
    private final static String NOTIFICATION_COUNT              = "notification_count";
    private final static String NOTIFICATION_ID                 = "notification_id";
    private final static String RING_DURATION_ONE               = "ring_duration_one";
    private final static String RING_DURATION_TWO               = "ring_duration_two";
    private final static String CALL_DURATION                   = "call_duration";
    private final static String AREA_FLAG                       = "area_flag";
    private final static String RINGTONE_URI_INDEX              = "ringtone_uri_index";
    private final static String GLOBAL_NOTIFICATION_FLAG        = "global_notification_flag";
    private final static String POINT_POLICY_FLAG               = "point_policy_flag";
    private final static String POINT_VALUE                     = "point_value";
    private final static String PARTIAL_NOTIFICATION_FLAG       = "partial_notification_flag";
    /**
     * Stored under "notification_main", without the "_on" the constant's name suggests.
     */
    private final static String NOTIFICATION_MAIN_ON            = "notification_main";
    private final static String MIN_RECHARGE_AMOUNT             = "min_recharge_amount";
    private final static String PRIMARY_EMAIL                   = "primary_email";
    private final static String USER_LANGUAGE                   = "user_language";
    private final static String POINTS_DISCOUNT_ENABLE          = "points_discount_enable";
    private final static String LAST_REFRESH_TIME               = "last_refresh_time";
    private final static String GCM_UNIQUE_ID                   = "gcm_unique_id";
    private final static String GCM_TOKEN_ID                    = "gcm_token_id";
    private final static String NOTIFICATION_UNIQUE_ID          = "notification_unique_id";
    private final static String MAX_NOTIFICATION_COUNT          = "max_notification_count";
    private final static String SHARE_TITLE                     = "share_title";
    private final static String SHARE_IMAGE                     = "share_image";
    private final static String SHARE_TEXT                      = "share_text";
    private final static String REFER_TEXT                      = "refer_text";
    private final static String REFERRAL_TYPE                   = "referral_type";
    private final static String REFERRAL_VALUE                  = "referral_value";
    private final static String VOUCHER_ICON                    = "voucher_icon";
    private final static String VOUCHER_TEXT                    = "voucher_text";
    private final static String RECHARGE_DONE                   = "recharge_done";
    private final static String REDEEM_DONE                     = "redeem_done";
    private final static String MISSED_POINT_NOTIFICATION       = "missed_point_notification";
    private final static String PLAYSTORE_RATING                = "rate_us";
    private final static String FEEDBACK_TAKEN                  = "feedback_taken";
    private final static String DOWNLOAD_APP                    = "download_app";
    private final static String APP_OPEN_TIME                   = "app_open_time";

    /**
     * Shared instance, created by the first get call. It is null until then, and that null is what
     * current() returns.
     */
    private static Session _session;

    /**
     * Handle to the "zalbemex" file. Every accessor goes through it and none keeps a value in a
     * field, so each read reflects the latest apply.
     */
    private SharedPreferences _preferences;
    /**
     * Public, so a caller can build a second Session without touching the singleton. Either way,
     * every instance reads and writes the same private "zalbemex" file, so values set through one
     * are seen by the other.
     */
    public Session(Context context) {
        // MODE_PRIVATE opens the file, creating it if absent, for this app only. Only the returned
        // handle is kept; the context itself is not stored.
        _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance. Later calls return that instance and ignore their
     * argument.
     */
    public static Session get(Context context) {
        if (_session == null) {
            _session = new Session(context);
        }
        return _session;
    }

    /**
     * Returns null if get has not yet run in this process, so code that can run before that needs
     * a null check or should call get instead.
     */
    public static Session current() {
        return _session;
    }

    /**
     * A null userId removes the key, because SharedPreferences treats putString with null as a
     * remove. After that, getCurrentUserId returns null again.
     */
    public void setCurrentUserId(String userId) {
        _preferences.edit().putString(CURRENT_USER_ID, userId).apply();
    }

    /**
     * Returns null, not an empty string, when no user is stored. Most string getters here default
     * to "" instead.
     */
    public String getCurrentUserId() {
        return _preferences.getString(CURRENT_USER_ID, null);
    }

    /**
     * Package-private, so only classes in com.zalbemex can write this value, while any class can
     * read it through the public getter.
     */
    void setCrashlyticsKey(String crashlyticsKey) {
        _preferences.edit().putString(CRASHLYTICS_KEY, crashlyticsKey).apply();
    }

    /**
     * Empty string when unset. A stored null also reads back as "", because writing null removes
     * the key.
     */
    public String getCrashlyticsKey() {
        return _preferences.getString(CRASHLYTICS_KEY, "");
    }

    void setTmDid(String tmDid) {
        _preferences.edit().putString(TM_DID, tmDid).apply();
    }

    public String getTmDid() {
        return _preferences.getString(TM_DID, "");
    }

    /**
     * Returns a boxed Long built from the primitive getLong, so the result is never null; 0 means
     * nothing was stored.
     */
    public Long getDbUserId() {
        return _preferences.getLong(DB_USER_ID, 0);
    }

    /**
     * dbUserId is unboxed for putLong, so passing null throws NullPointerException before anything
     * is written.
     */
    void setDbUserId(Long dbUserId) {
        _preferences.edit().putLong(DB_USER_ID, dbUserId).apply();
    }

    /**
     * Null when no ringtone ID has been saved.
     */
    public String getCurrentRingtoneId() {
        return _preferences.getString(CURRENT_RINGTONE_ID, null);
    }

    void setCurrentRingtoneId(String ringtoneId) {
        _preferences.edit().putString(CURRENT_RINGTONE_ID, ringtoneId).apply();
    }

    /**
     * Returns 0 until setOnGoingDay runs. The setter stores the long as given, with no check or
     * conversion.
     */
    public long getOnGoingDay() {
        return _preferences.getLong(ON_GOING_DAY, 0);
    }

    public void setOnGoingDay(long ongoingDay) {
        _preferences.edit().putLong(ON_GOING_DAY, ongoingDay).apply();
    }

    public long getLastServerSync() {
        return _preferences.getLong(LAST_SERVER_SYNC, 0);
    }

    /**
     * The stored long is whatever the caller passes; no unit is imposed here. The getter returns 0
     * on a fresh install.
     */
    public void setLastServerSync(long lastServerSync) {
        _preferences.edit().putLong(LAST_SERVER_SYNC, lastServerSync).apply();
    }

    /**
     * False until setTutorialShown(true) is called. Both methods are package-private.
     */
    boolean isTutorialShown() {
        return _preferences.getBoolean(TUTORIAL_SHOWN, false);
    }

    void setTutorialShown(boolean isShown) {
        _preferences.edit().putBoolean(TUTORIAL_SHOWN, isShown).apply();
    }

    /**
     * Outside the package this flag is read-only, since setDisableApp is package-private. It is
     * false by default.
     */
    public boolean isAppDisable() {
        return _preferences.getBoolean(DISABLE_APP, false);
    }

    void setDisableApp(boolean value) {
        _preferences.edit().putBoolean(DISABLE_APP, value).apply();
    }

    void setDefaultRingtoneUri(String defaultRingtoneUri) {
        _preferences.edit().putString(DEFAULT_RINGTONE_URI, defaultRingtoneUri).apply();
    }

    /**
     * Null when unset, like getCurrentUserId and getCurrentRingtoneId.
     */
    String getDefaultRingtoneUri() {
        return _preferences.getString(DEFAULT_RINGTONE_URI, null);
    }

    /**
     * The getter is spelled MileStone and the setter Milestone. Both use the same key, so values
     * round-trip. The default is 0.
     */
    public int getRewardMileStone() {
        return _preferences.getInt(REWARD_MILESTONE, 0);
    }

    public void setRewardMilestone(int rewardMilestone) {
        _preferences.edit().putInt(REWARD_MILESTONE, rewardMilestone).apply();
    }

    /**
     * Empty string when no code is stored. setReferralCode(null) also brings it back to "".
     */
    String getReferralCode() {
        return _preferences.getString(REFERRAL_CODE, "");
    }

    /**
     * The setter is public but the getter is package-private, so outside code can store a code
     * without being able to read it back.
     */
    public void setReferralCode(String referralCode) {
        _preferences.edit().putString(REFERRAL_CODE, referralCode).apply();
    }

    public void setSmsCode(String smsCode) {
        _preferences.edit().putString(SMS_CODE, smsCode).apply();
    }

    /**
     * Empty string until setSmsCode runs.
     */
    String getSmsCode() {
        return _preferences.getString(SMS_CODE, "");
    }

    public void setVerifiedUser(boolean flag) {
        _preferences.edit().putBoolean(VERIFIED_USER, flag).apply();
    }

    public boolean getVerifiedUser() {
        return _preferences.getBoolean(VERIFIED_USER, false);
    }

    public void setReferralCampaignStatus(boolean flag) {
        _preferences.edit().putBoolean(REFERRAL_CAMPAIGN_STATUS, flag).apply();
    }

    /**
     * Defaults to true, so the status reads as on until setReferralCampaignStatus(false) is
     * written.
     */
    public boolean getReferralCampaignStatus() {
        return _preferences.getBoolean(REFERRAL_CAMPAIGN_STATUS, true);
    }

    /**
     * Stored as an int rather than a boolean. getForcedUpdate returns 0 until a value is written.
     */
    public void setForcedUpdate(int forceUpdate) {
        _preferences.edit().putInt(FORCED_UPDATE, forceUpdate).apply();
    }

    int getForcedUpdate() {
        return _preferences.getInt(FORCED_UPDATE, 0);
    }

    /**
     * The flag is kept on disk, so a value left true stays true after the process ends, until
     * something writes false.
     */
    public void setIsDownloadingRingtone(boolean value) {
        _preferences.edit().putBoolean(IS_DOWNLOADING_RINGTONE, value).apply();
    }

    public boolean getIsDownloadingRingtone() {
        return _preferences.getBoolean(IS_DOWNLOADING_RINGTONE, false);
    }

    public void setTotalRechargeRequest(int totalRecharge) {
        _preferences.edit().putInt(TOTAL_RECHARGE_REQUEST, totalRecharge).apply();
    }

    /**
     * Defaults to 1, not 0, so a fresh install reads as one request before any value has been
     * stored.
     */
    public int getTotalRechargeRequest() {
        return _preferences.getInt(TOTAL_RECHARGE_REQUEST, 1);
    }

    /**
     * Returns 0 until set. The int holds whatever code the caller passes.
     */
    public int getCurrentAppState() {
        return _preferences.getInt(CURRENT_APP_STATE, 0);
    }

    public void setCurrentAppState(int currentAppState) {
        _preferences.edit().putInt(CURRENT_APP_STATE, currentAppState).apply();
    }

    public int getDownloadRequestNumber() {
        return _preferences.getInt(DOWNLOAD_REQUEST_NUMBER, 0);
    }

    public void setDownloadRequestNumber(int downloadRequestNumber) {
        _preferences.edit().putInt(DOWNLOAD_REQUEST_NUMBER, downloadRequestNumber).apply();
    }

    public void setNewUser(boolean newUser) {
        _preferences.edit().putBoolean(NEW_USER, newUser).apply();
    }

    /**
     * False on a fresh install until setNewUser(true) runs.
     */
    public boolean isNewUser() {
        return _preferences.getBoolean(NEW_USER, false);
    }

    String getCurrentMobileNumber() {
        return _preferences.getString(CURRENT_MOBILE_NUMBER, "");
    }

    /**
     * A null number removes the key, and getCurrentMobileNumber then returns "".
     */
    public void setCurrentMobileNumber(String currentMobileNumber) {
        _preferences.edit().putString(CURRENT_MOBILE_NUMBER, currentMobileNumber).apply();
    }

    void setNotificationPoints(boolean notificationPoints) {
        _preferences.edit().putBoolean(NOTIFICATION_POINTS, notificationPoints).apply();
    }

    /**
     * The points, recharge and referral notification toggles all default to true. They read as
     * enabled until a package-private setter writes false.
     */
    public boolean isNotificationPoints() {
        return _preferences.getBoolean(NOTIFICATION_POINTS, true);
    }

    void setNotificationRecharge(boolean notificationRecharge) {
        _preferences.edit().putBoolean(NOTIFICATION_RECHARGE, notificationRecharge).apply();
    }

    public boolean isNotificationRecharge() {
        return _preferences.getBoolean(NOTIFICATION_RECHARGE, true);
    }

    void setNotificationReferral(boolean notificationReferral) {
        _preferences.edit().putBoolean(NOTIFICATION_REFERRAL, notificationReferral).apply();
    }

    public boolean isNotificationReferral() {
        return _preferences.getBoolean(NOTIFICATION_REFERRAL, true);
    }

    void setPlaystoreRating(boolean flag) {
        _preferences.edit().putBoolean(PLAYSTORE_RATING, flag).apply();
    }

    /**
     * Reads the "rate_us" key and returns false until it is set.
     */
    boolean isPlaystoreRating() {
        return _preferences.getBoolean(PLAYSTORE_RATING, false);
    }

    public void setLiveAppVersion(String version) {
        _preferences.edit().putString(LIVE_APP_VERSION, version).apply();
    }

    /**
     * Empty string when no version has been stored.
     */
    String getLiveAppVersion() {
        return _preferences.getString(LIVE_APP_VERSION, "");
    }

    /**
     * Defaults to 44 when no code has been stored, so a fresh install reads 44 rather than 0.
     */
    int getAppVersionCode() {
        return _preferences.getInt(APP_VERSION_CODE, 44);
    }

    void setAppVersionCode(int appVersionCode) {
        _preferences.edit().putInt(APP_VERSION_CODE, appVersionCode).apply();
    }

    /**
     * Returns 0 until setTokenId runs.
     */
    public int getTokenId() {
        return _preferences.getInt(TOKEN_ID, 0);
    }

    public void setTokenId(int tokenId) {
        _preferences.edit().putInt(TOKEN_ID, tokenId).apply();
    }

    void setCheatAppInstalled(boolean installed) {
        _preferences.edit().putBoolean(CHEAT_APP_INSTALLED, installed).apply();
    }

    /**
     * False until the package-private setter writes true.
     */
    public boolean isCheatAppInstalled() {
        return _preferences.getBoolean(CHEAT_APP_INSTALLED, false);
    }

    /**
     * Returns 0 on a fresh install.
     */
    public int getCallIndex() {
        return _preferences.getInt(CALL_INDEX, 0);
    }

    public void setCallIndex(int index) {
        _preferences.edit().putInt(CALL_INDEX, index).apply();
    }

    public void setFullEmptyFlag(boolean value) {
        _preferences.edit().putBoolean(FULL_EMPTY_FLAG, value).apply();
    }

    public boolean isFullEmptyFlag() {
        return _preferences.getBoolean(FULL_EMPTY_FLAG, false);
    }

    /**
     * Returns 0 until setEmptyFlagTime runs. This time and isFullEmptyFlag are separate keys
     * written by separate applies, so setting both takes two calls.
     */
    public long getEmptyFlagTime() {
        return _preferences.getLong(EMPTY_FLAG_TIME, 0);
    }

    public void setEmptyFlagTime(long emptyFlagTime) {
        _preferences.edit().putLong(EMPTY_FLAG_TIME, emptyFlagTime).apply();
    }

    /**
     * The time is kept as a String, unlike the long time values elsewhere in this class.
     */
    public void setLastUpdatedTime(String lastUpdatedTime) {
        _preferences.edit().putString(LAST_UPDATED_TIME, lastUpdatedTime).apply();
    }

    /**
     * Empty string when unset.
     */
    public String getLastUpdatedTime() {
        return _preferences.getString(LAST_UPDATED_TIME, "");
    }

    public void setSimSlot2(boolean value) {
        _preferences.edit().putBoolean(SIM_SLOT2, value).apply();
    }

    /**
     * False until setSimSlot2(true) is written.
     */
    public boolean isSimSlot2() {
        return _preferences.getBoolean(SIM_SLOT2, false);
    }

    /**
     * Defaults to 5 until setStarCallValue stores another number. The value is a separate key from
     * the isStarCall flag.
     */
    public int getStarCallValue() {
        return _preferences.getInt(STAR_CALL_VALUE, 5);
    }

    public void setStarCallValue(int starCallValue) {
        _preferences.edit().putInt(STAR_CALL_VALUE, starCallValue).apply();
    }

    public void setStarCall(boolean value) {
        _preferences.edit().putBoolean(STAR_CALL, value).apply();
    }

    public boolean isStarCall() {
        return _preferences.getBoolean(STAR_CALL, false);
    }

    void setIsUpdated(boolean value) {
        _preferences.edit().putBoolean(IS_UPDATED, value).apply();
    }

    /**
     * Defaults to true, so a fresh install reads as updated until setIsUpdated(false) is written.
     */
    public boolean isUpdated() {
        return _preferences.getBoolean(IS_UPDATED, true);
    }

    /**
     * Defaults to 16. The getter is package-private but the setter is public, so outside code can
     * write the ratio but not read it.
     */
    int getAppPointRatio() {
        return _preferences.getInt(APP_POINT_RATIO, 16);
    }

    public void setAppPointRatio(int appPointRatio) {
        _preferences.edit().putInt(APP_POINT_RATIO, appPointRatio).apply();
    }

    /**
     * Defaults are 10 for the call duration, 6 for ring duration one and 14 for ring duration two.
     * Each is stored and returned as given, and nothing here checks their order or range.
     */
    public int getCallDuration() {
        return _preferences.getInt(CALL_DURATION, 10);
    }

    public void setCallDuration(int callDuration) {
        _preferences.edit().putInt(CALL_DURATION, callDuration).apply();
    }

    public int getRingDurationOne() {
        return _preferences.getInt(RING_DURATION_ONE, 6);
    }

    public void setRingDurationOne(int ringDurationOne) {
        _preferences.edit().putInt(RING_DURATION_ONE, ringDurationOne).apply();
    }

    public int getRingDurationTwo() {
        return _preferences.getInt(RING_DURATION_TWO, 14);
    }

    public void setRingDurationTwo(int ringDurationTwo) {
        _preferences.edit().putInt(RING_DURATION_TWO, ringDurationTwo).apply();
    }

    /**
     * Defaults to 1.
     */
    public int getPointValue() {
        return _preferences.getInt(POINT_VALUE, 1);
    }

    public void setPointValue(int pointLevelValue) {
        _preferences.edit().putInt(POINT_VALUE, pointLevelValue).apply();
    }

    public void setPointPolicyFlag(boolean value) {
        _preferences.edit().putBoolean(POINT_POLICY_FLAG, value).apply();
    }

    public boolean isPointPolicyFlag() {
        return _preferences.getBoolean(POINT_POLICY_FLAG, false);
    }

    public void setGlobalNotificationFlag(boolean value) {
        _preferences.edit().putBoolean(GLOBAL_NOTIFICATION_FLAG, value).apply();
    }

    /**
     * The global, area and partial notification flags are separate keys, each false by default.
     * Setting one does not change or clear the others.
     */
    public boolean isGlobalNotificationFlag() {
        return _preferences.getBoolean(GLOBAL_NOTIFICATION_FLAG, false);
    }

    /**
     * The index is stored as a String and is empty when unset.
     */
    public String getRingtoneUriIndex() {
        return _preferences.getString(RINGTONE_URI_INDEX, "");
    }

    public void setRingtoneUriIndex(String ringtoneUriIndex) {
        _preferences.edit().putString(RINGTONE_URI_INDEX, ringtoneUriIndex).apply();
    }

    public void setAreaFlag(boolean value) {
        _preferences.edit().putBoolean(AREA_FLAG, value).apply();
    }

    public boolean isAreaFlag() {
        return _preferences.getBoolean(AREA_FLAG, false);
    }

    public void setPartialNotificationFlag(boolean value) {
        _preferences.edit().putBoolean(PARTIAL_NOTIFICATION_FLAG, value).apply();
    }

    public boolean isPartialNotificationFlag() {
        return _preferences.getBoolean(PARTIAL_NOTIFICATION_FLAG, false);
    }

    /**
     * Package-private pair. The getter returns an empty string until a value is set.
     */
    String getAdvertisingId() {
        return _preferences.getString(ADVERTISING_ID, "");
    }

    void setAdvertisingId(String advertisingId) {
        _preferences.edit().putString(ADVERTISING_ID, advertisingId).apply();
    }

    /**
     * Returns 0 until setNotificationCount stores a value. No bound against
     * getMaxNotificationCount is applied here.
     */
    public int getNotificationCount() {
        return _preferences.getInt(NOTIFICATION_COUNT, 0);
    }

    public void setNotificationCount(int notificationCount) {
        _preferences.edit().putInt(NOTIFICATION_COUNT, notificationCount).apply();
    }

    /**
     * Returns the string "0" when unset, so a caller parsing it as a number gets 0 rather than an
     * exception.
     */
    String getNotificationId() {
        return _preferences.getString(NOTIFICATION_ID, "0");
    }

    public void setNotificationId(String notificationId) {
        _preferences.edit().putString(NOTIFICATION_ID, notificationId).apply();
    }

    public void setNotificationMainOn(boolean value) {
        _preferences.edit().putBoolean(NOTIFICATION_MAIN_ON, value).apply();
    }

    /**
     * False by default, unlike the three notification toggles above, which default to true.
     */
    boolean isNotificationMainOn() {
        return _preferences.getBoolean(NOTIFICATION_MAIN_ON, false);
    }

    /**
     * Defaults to 20. The setter is public and the getter package-private.
     */
    int getMinimumRechargeAmount() {
        return _preferences.getInt(MIN_RECHARGE_AMOUNT, 20);
    }

    public void setMinimumRechargeAmount(int value) {
        _preferences.edit().putInt(MIN_RECHARGE_AMOUNT, value).apply();
    }

    public void setPrimaryEmail(String email) {
        _preferences.edit().putString(PRIMARY_EMAIL, email).apply();
    }

    String getPrimaryEmail() {
        return _preferences.getString(PRIMARY_EMAIL, "");
    }

    public void setUserLanguage(String language) {
        _preferences.edit().putString(USER_LANGUAGE, language).apply();
    }

    /**
     * Defaults to "en" when no language is stored.
     */
    String getUserLanguage() {
        return _preferences.getString(USER_LANGUAGE, "en");
    }

    public void setPointsDiscountEnable(boolean value) {
        _preferences.edit().putBoolean(POINTS_DISCOUNT_ENABLE, value).apply();
    }

    /**
     * Defaults to true.
     */
    boolean isPointsDiscountEnable() {
        return _preferences.getBoolean(POINTS_DISCOUNT_ENABLE, true);
    }

    public void setLastRefreshTime(long time) {
        _preferences.edit().putLong(LAST_REFRESH_TIME, time).apply();
    }

    /**
     * Returns 0 until setLastRefreshTime runs.
     */
    public long getLastRefreshTime() {
        return _preferences.getLong(LAST_REFRESH_TIME, 0);
    }

    public void setGcmUniqueId(String gcmUniqueId) {
        _preferences.edit().putString(GCM_UNIQUE_ID, gcmUniqueId).apply();
    }

    /**
     * Empty string until set. The token getter below is package-private and also defaults to "".
     */
    public String getGcmUniqueId() {
        return _preferences.getString(GCM_UNIQUE_ID, "");
    }

    /**
     * A null token removes the key, so getGcmTokenId returns "" again.
     */
    public void setGcmTokenId(String gcmTokenId) {
        _preferences.edit().putString(GCM_TOKEN_ID, gcmTokenId).apply();
    }

    String getGcmTokenId() {
        return _preferences.getString(GCM_TOKEN_ID, "");
    }

    public void setNotificationUniqueId(int notificationUniqueId) {
        _preferences.edit().putInt(NOTIFICATION_UNIQUE_ID, notificationUniqueId).apply();
    }

    /**
     * Defaults to 10, not 0. The setter stores any int, with no check against values already used.
     */
    public int getNotificationUniqueId() {
        return _preferences.getInt(NOTIFICATION_UNIQUE_ID, 10);
    }

    public void setMaxNotificationCount(int maxNotificationCount) {
        _preferences.edit().putInt(MAX_NOTIFICATION_COUNT, maxNotificationCount).apply();
    }

    /**
     * Defaults to 14.
     */
    public int getMaxNotificationCount() {
        return _preferences.getInt(MAX_NOTIFICATION_COUNT, 14);
    }

    /**
     * The share title, image and text are separate string keys, each defaulting to "". Updating
     * one leaves the other two as they were.
     */
    public void setShareTitle(String title) {
        _preferences.edit().putString(SHARE_TITLE, title).apply();
    }

    public String getShareTitle() {
        return _preferences.getString(SHARE_TITLE, "");
    }

    public void setShareImage(String image) {
        _preferences.edit().putString(SHARE_IMAGE, image).apply();
    }

    public String getShareImage() {
        return _preferences.getString(SHARE_IMAGE, "");
    }

    public void setShareText(String text) {
        _preferences.edit().putString(SHARE_TEXT, text).apply();
    }

    public String getShareText() {
        return _preferences.getString(SHARE_TEXT, "");
    }

    public void setReferText(String referText) {
        _preferences.edit().putString(REFER_TEXT, referText).apply();
    }

    /**
     * Empty string when unset.
     */
    public String getReferText() {
        return _preferences.getString(REFER_TEXT, "");
    }

    public void setReferralType(String referralType) {
        _preferences.edit().putString(REFERRAL_TYPE, referralType).apply();
    }

    /**
     * The referral type and value are separate string keys, both defaulting to "", with
     * package-private getters.
     */
    String getReferralType() {
        return _preferences.getString(REFERRAL_TYPE, "");
    }

    public void setReferralValue(String referralValue) {
        _preferences.edit().putString(REFERRAL_VALUE, referralValue).apply();
    }

    String getReferralValue() {
        return _preferences.getString(REFERRAL_VALUE, "");
    }

    public void setVoucherIcon(String voucherIcon) {
        _preferences.edit().putString(VOUCHER_ICON, voucherIcon).apply();
    }

    /**
     * The voucher icon and text default to "". Their getters are package-private and their setters
     * public.
     */
    String getVoucherIcon() {
        return _preferences.getString(VOUCHER_ICON, "");
    }

    public void setVoucherText(String voucherText) {
        _preferences.edit().putString(VOUCHER_TEXT, voucherText).apply();
    }

    String getVoucherText() {
        return _preferences.getString(VOUCHER_TEXT, "");
    }

    void setRechargeDone(boolean value) {
        _preferences.edit().putBoolean(RECHARGE_DONE, value).apply();
    }

    /**
     * False until setRechargeDone(true) is written. The redeem flag below works the same way under
     * its own key.
     */
    boolean isRechargeDone() {
        return _preferences.getBoolean(RECHARGE_DONE, false);
    }

    void setRedeemDone(boolean value) {
        _preferences.edit().putBoolean(REDEEM_DONE, value).apply();
    }

    boolean isRedeemDone() {
        return _preferences.getBoolean(REDEEM_DONE, false);
    }

    public void setMissedPointNotificationFlag(boolean value) {
        _preferences.edit().putBoolean(MISSED_POINT_NOTIFICATION, value).apply();
    }

    /**
     * Defaults to true. The setter's name ends in Flag but it writes the same key this method
     * reads.
     */
    public boolean isMissedPointNotification() {
        return _preferences.getBoolean(MISSED_POINT_NOTIFICATION, true);
    }

    void setFeedbackTaken(boolean value) {
        _preferences.edit().putBoolean(FEEDBACK_TAKEN, value).apply();
    }

    /**
     * False until setFeedbackTaken(true) is written.
     */
    public boolean isFeedbackTaken() {
        return _preferences.getBoolean(FEEDBACK_TAKEN, false);
    }

    /**
     * Defaults to 80 when no step has been stored, so a fresh install reads 80 rather than 0.
     */
    int getTutorialStep() {
        return _preferences.getInt(TUTORIAL_STEP, 80);
    }

    void setTutorialStep(int tutorialStep) {
        _preferences.edit().putInt(TUTORIAL_STEP, tutorialStep).apply();
    }

    void setDownloadApp(boolean value) {
        _preferences.edit().putBoolean(DOWNLOAD_APP, value).apply();
    }

    /**
     * False until setDownloadApp(true) is written.
     */
    boolean isDownloadApp() {
        return _preferences.getBoolean(DOWNLOAD_APP, false);
    }

    /**
     * The long is stored unchanged, with no unit conversion.
     */
    void setAppOpenTime(long value) {
        _preferences.edit().putLong(APP_OPEN_TIME, value).apply();
    }

    /**
     * Returns 0 until setAppOpenTime runs.
     */
    long getAppOpenTime() {
        return _preferences.getLong(APP_OPEN_TIME, 0);
    }
}
