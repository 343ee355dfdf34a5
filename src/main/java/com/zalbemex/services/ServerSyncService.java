/*
 * Syncs this app's local data with its REST server as an IntentService, which takes one intent at
 * a time on a worker thread. A "sync_server" intent starts a Google Play services location lookup.
 * Unless Session reports a cheat app, it then uploads unsynced received calls, posts location,
 * reward and blocked-number data, and, past a set app state, reports per-campaign ring totals and
 * applies the server's campaign-removal orders. An "update_ringtone_queue" intent works out
 * whether the local ringtone queue is fully or partly empty, may show a reminder, and reports that
 * status. Call-sync results reach the UI over EventBus as a String message or a SyncDataException.
 */
package com.zalbemex.services;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalbemex.Constants;
import com.zalbemex.R;
import com.zalbemex.Session;
import com.zalbemex.SplashScreen;
import com.zalbemex.adapters.ServerSyncAdapter;
import com.zalbemex.events.SyncDataException;
import com.zalbemex.models.Block;
import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;
import com.zalbemex.rest.RestInterface;
import com.zalbemex.rest.RestResponse;
import com.squareup.okhttp.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * The service is its own GoogleApiClient listener, so buildGoogleApiClient registers this instance
 * for both connection callbacks and onConnected fills the location fields.
 */
public class ServerSyncService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Matched case-insensitively against the "action" extra in onHandleIntent.
     */
    public static final String ACTION_SYNC_SERVER = "sync_server";
    public static final String INTENT_ACTION = "action";
    /**
     * Intents with this action only run the queue-status check, never the upload requests.
     */
    public static final String ACTION_UPDATE_QUEUE_FLAG = "update_ringtone_queue";
    /**
     * Shared pattern for call timestamps in getCallDataObject; it formats in the device's default
     * time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String LOG_TAG = "com.zalbemex";
    /**
     * Built again on every sync intent, and only when Play services answer SUCCESS.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Both flags are reset at the start of each ringtoneQueueUpdates run, because fields outlive a
     * single intent.
     */
    boolean partialEmptyFlag = false;
    boolean fullEmptyFlag = false;
    /**
     * Written by locationUpdates and callDataUpdates before each request; it stays at its earlier
     * value if the package lookup fails.
     */
    String appVersion = "";
    NotificationCompat.Builder builder;
    /**
     * Raw list of campaign ID strings, replaced at each update_loading_queue answer that orders
     * removal.
     */
    ArrayList campaignsToRemove;
    private NotificationManager notificationManager;
    /**
     * Text form of the last known fix, null until onConnected stores one; locationUpdates sends
     * whatever these hold when it runs.
     */
    String latitude;
    String longitude;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public ServerSyncService() {
        super("ServerSyncService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A missing extra yields null, and equalsIgnoreCase(null) returns false, so such an intent
        // does nothing.
        String action = workIntent.getStringExtra(INTENT_ACTION);

        if (ACTION_SYNC_SERVER.equalsIgnoreCase(action)) {
            Log.i(LOG_TAG, "Syncing server");

            // The location client is only started when Play services are available; otherwise
            // latitude and longitude keep any earlier values.
            if (checkPlayServices()) {
                buildGoogleApiClient();
                Log.i(LOG_TAG, "building google client");
            }

            // The cheat-app check blocks all three uploads but not the location lookup started
            // above.
            if (!Session.current().isCheatAppInstalled()) {
                syncServer();
            } else {
                Log.i(LOG_TAG, "fraud app installed");
            }
        } else if (ACTION_UPDATE_QUEUE_FLAG.equalsIgnoreCase(action)) {
            // listAll counts every row, including rows with no ring count left;
            // ringtoneQueueUpdates filters those itself.
            List<Ringtone> ringtonesList = Ringtone.listAll(Ringtone.class);
            if (ringtonesList.size() > 0) {
                ringtoneQueueUpdates();
            }
        }

    }

    /**
     * Each call builds a new HTTP client and adapter, with 60-second connect and read timeouts
     * applied separately.
     */
    private RestInterface getRestInterface() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Constants.API_URL)
                .setClient(new OkClient(okHttpClient)).build();

        return restAdapter.create(RestInterface.class);
    }

    /**
     * The three requests go out in this order, each building its payload and handing a callback to
     * ServerSyncAdapter; ring totals are only sent once the app state is past
     * STATE_USER_WITH_USERID.
     */
    private void syncServer() {
        callDataUpdates();
        locationUpdates();
        if (Session.current().getCurrentAppState() > Constants.STATE_USER_WITH_USERID) {
            dailyRingtoneUpdates();
        }
    }

    private void locationUpdates() {
        RestInterface restInterface = getRestInterface();
        final Session session = Session.get(getApplicationContext());
        String uid = session.getCurrentUserId();

        // Reward falls back to 0 when there is no user, the point string is null, or it is not an
        // integer: "40" gives 40, "12a" gives 0.
        int reward = 0;
        User user = User.findById(User.class, session.getDbUserId());
        if (user != null) {
            try {
                String rewardPoint = user.getRewardPoint();
                if (rewardPoint != null) {
                    reward = Integer.parseInt(rewardPoint);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Only the number of stored blocks is sent, as text, not the numbers themselves.
        List<Block> blockList = Block.listAll(Block.class);
        Log.i(LOG_TAG, "block list size is : " + blockList.size() + "");

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Gson stores a null latitude or longitude as JSON null, so the keys are present even
        // without a fix.
        JsonObject object = new JsonObject();
        object.addProperty("uid", uid);
        object.addProperty("rPoint", reward);
        object.addProperty("lat", latitude);
        object.addProperty("lon", longitude);
        object.addProperty("crashlyticsKey", session.getCrashlyticsKey());
        object.addProperty("totalBlockedNumbers", "" + blockList.size());
        object.addProperty("appVersion", appVersion);

        ServerSyncAdapter.get().syncLocationRewardUpdates(restInterface, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // A null answer leaves every session setting and block row as it was.
                if (jsonObject == null) {
                    Log.i(LOG_TAG, "ringcash_location_update null");
                    return;
                }
                Log.i(LOG_TAG, "ringcash_location_update");
                // A missing or non-numeric field throws inside this try; the catch logs it, and
                // settings already written before that field stay written.
                try {
                    RestResponse restResponse = new RestResponse(jsonObject);
                    if (!restResponse.isError()) {
                        JsonObject body = restResponse.getBody();

                        // Read before the durations, but only inspected after all settings have
                        // been stored.
                        JsonElement list = body.get("blockedNumbers");
                        int duration = body.get("ringDurationOne").getAsInt();
                        session.setRingDurationOne(duration);
                        duration = body.get("ringDurationTwo").getAsInt();
                        session.setRingDurationTwo(duration);
                        duration = body.get("callDuration").getAsInt();
                        session.setCallDuration(duration);
                        duration = body.get("pointValue").getAsInt();
                        session.setPointValue(duration);

                        // Any positive value turns the policy flag on; zero or negative turns it
                        // off.
                        if (body.get("pointPolicyFlag").getAsInt() > 0) {
                            session.setPointPolicyFlag(true);
                        } else {
                            session.setPointPolicyFlag(false);
                        }

                        // The stored count is only written when the server's value differs.
                        if (body.get("maxNotificationCount").getAsInt() != session.getMaxNotificationCount()) {
                            session.setMaxNotificationCount(body.get("maxNotificationCount").getAsInt());
                        }
                        if (list.isJsonArray()) {
                            JsonArray array = body.getAsJsonArray("blockedNumbers");
                            // Each entry must carry "mobile"; numbers already stored are skipped,
                            // so no entry is duplicated or overwritten. Example: server sends m1
                            // and m2 with m1 already stored, so only m2 is saved.
                            for (int i = 0; i < array.size(); i++) {
                                JsonObject blockedNumber = array.get(i).getAsJsonObject();
                                List<Block> blocks = Block.find(Block.class, "mobile = ?", blockedNumber.get("mobile").getAsString());
                                if (blocks.isEmpty()) {
                                    Block block = restResponse.getResponseObject(blockedNumber, Block.class);
                                    block.save();
                                }
                            }
                            Log.i(LOG_TAG, "list>> " + array.size());
                        } else
                            Log.i(LOG_TAG, "No array found");

                    }
                } catch (Exception e) {
                    Log.i(LOG_TAG, e.getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(LOG_TAG, "ringcash_location_update " + error.getMessage());
            }
        }, object);
    }

    private void callDataUpdates() {

        // Only rows with is_synced=0, oldest first; this exact list is what the success callback
        // later marks as synced.
        List<ReceivedCall> receivedCalls = ReceivedCall.find(ReceivedCall.class, "is_synced=0", null, null, "time_stamp ASC", null);
        final JsonArray jsonArray = new JsonArray();
        Session session = Session.get(getApplicationContext());
        String uid = session.getCurrentUserId();
        int reward = 0;
        User user = User.findById(User.class, session.getDbUserId());
        if (user != null) {
            try {
                String rewardPoint = user.getRewardPoint();
                if (rewardPoint != null) {
                    reward = Integer.parseInt(rewardPoint);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        for (ReceivedCall call : receivedCalls) {
            // preparing array of received call object
            JsonObject callData = getCallDataObject(call, uid);
            jsonArray.add(callData);
        }

        // Device identifiers travel as separate arguments alongside the call array.
        String aid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Concatenating with "" turns a null ID into the text "null", so a string is always
        // passed.
        aid = "" + aid;
        String did = session.getTmDid();
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RestInterface restInterface = getRestInterface();
        // Argument order after the callback: call array, user ID, crash key, reward, Android ID,
        // device ID, token, app version.
        ServerSyncAdapter.get().syncCallData(restInterface, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {

                // The last sync time is set on every success callback, before the error status is
                // checked, so an error answer also counts as a sync.
                Session session1 = Session.get(getApplicationContext());
                session1.setLastServerSync(System.currentTimeMillis());

                User user1 = User.findById(User.class, session1.getDbUserId());
                String message = "";
                RestResponse restResponse = new RestResponse(result);
                // On any error status the calls stay unsynced, so the next sync sends them again;
                // the status picks one of three messages, posted as a SyncDataException.
                if (restResponse.isError()) {
                    String statusCode = restResponse.getStatusCode();

                    // Status 1008 maps to a retry message, 1013 to a wait message, and anything
                    // else, including a null status, to a general error.
                    if (statusCode != null && "1008".equalsIgnoreCase(statusCode)) {
                        SyncDataException exception = new SyncDataException();
                        exception.setException(new Exception("Sync server error occurred. Please try again."));

                        EventBus.getDefault().post(exception);
                    } else if("1013".equalsIgnoreCase(statusCode)) {
                        SyncDataException exception = new SyncDataException();
                        exception.setException(new Exception("Your points and RingCash cash were recently refreshed, Please wait for 15 minutes."));
                        EventBus.getDefault().post(exception);
                    } else {
                        SyncDataException exception = new SyncDataException();
                        exception.setException(new Exception("General error from server"));
                        EventBus.getDefault().post(exception);
                    }
                } else {

                    // Only the calls that were sent are marked, so calls recorded after the query
                    // stay unsynced for the next run.
                    for (ReceivedCall call : receivedCalls) {
                        call.setSynced(1);
                        call.save();
                    }
                    // Without a stored user, the calls are still marked synced but no points, cash
                    // or flags are applied.
                    if (user1 != null) {

                        restResponse = new RestResponse(result);
                        JsonObject body = restResponse.getBody();
                        JsonObject headers = restResponse.getHeaders();

                        String rewardPoint1 = user1.getRewardPoint();
                        int reward1 = 0;

                        if (rewardPoint1 != null) {
                            reward1 = Integer.parseInt(rewardPoint1);

                        }

                        // The message compares old and new points: stored "120" with
                        // updatedRewardPoints 120 picks point_normal_text, while 135 picks
                        // point_update_text.
                        int updatedPoint = body.get("updatedRewardPoints").getAsInt();

                        if (reward1 == updatedPoint) {
                            message = getString(R.string.point_normal_text);
                        } else {
                            message = getString(R.string.point_update_text);
                        }
                        // Cash and points are stored as text exactly as the server sends them.
                        user1.setZalbemexCash(body.get("zalbemexCash").getAsString());
                        user1.setRewardPoint(body.get("updatedRewardPoints").getAsString());
                        user1.save();

                        // The server's header timestamp uses the same pattern as DATE_FORMAT;
                        // getTime()/1000 stores it as seconds, and a parse failure only logs,
                        // keeping the old value.
                        String serverTime = headers.get("timestamp").getAsString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            session1.setLastRefreshTime(dateFormat.parse(serverTime).getTime() / 1000);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error time> ", e);
                        }

                        // Any positive referralStatus turns the referral campaign on; zero or
                        // negative turns it off.
                        if (body.get("referralStatus").getAsInt() > 0) {
                            session1.setReferralCampaignStatus(true);
                        } else {
                            session1.setReferralCampaignStatus(false);
                        }
                        session1.setForcedUpdate(body.get("forcedUpdate").getAsInt());
                        // Verification is only ever switched on here, never back off.
                        if (!session1.getVerifiedUser() && body.get("isVerified").getAsInt() == 1) {
                            session1.setVerifiedUser(true);
                        }
                        if (body.get("missedPointNotification").getAsInt() > 0) {
                            session1.setMissedPointNotificationFlag(true);
                        } else {
                            session1.setMissedPointNotificationFlag(false);
                        }
                    } else {
                        message = "User not found, try again";
                    }

                    // Subscribers get a String on this path and a SyncDataException on every
                    // failure path.
                    EventBus.getDefault().post(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError, whether network or HTTP, is reported to the UI as a
                // timeout; calls stay unsynced.
                Log.e(LOG_TAG, "ringcash_call_data " + error.getMessage());
                SyncDataException exception = new SyncDataException();
                exception.setException(new Exception("Server timeout error."));
                EventBus.getDefault().post(exception);
            }
        }, jsonArray, uid, session.getCrashlyticsKey(), reward, aid, did, session.getTokenId(), appVersion);

    }

    /**
     * Builds one call's upload entry; numbers go as strings, the time via DATE_FORMAT, and mute as
     * "1" or "0".
     */
    private JsonObject getCallDataObject(ReceivedCall call, String uid) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("uid", uid);
        jsonObject.addProperty("rphone", call.getReceivedFrom());
        jsonObject.addProperty("ringDuration", String.valueOf(call.getRingDuration()));
        jsonObject.addProperty("callDuration", String.valueOf(call.getCallDuration()));
        jsonObject.addProperty("ringtoneid", String.valueOf(call.getRingtoneId()));
        jsonObject.addProperty("times", DATE_FORMAT.format(call.getTimeStamp()));
        jsonObject.addProperty("vlevel", String.valueOf(call.getVolume()));
        jsonObject.addProperty("type", String.valueOf(call.getCallType()));
        jsonObject.addProperty("rewardsEarned", String.valueOf(call.getRewardEarned()));
        jsonObject.addProperty("ism", call.isMute() ? "1" : "0");
        jsonObject.addProperty("currentState", String.valueOf(call.getCurrentState()));
        jsonObject.addProperty("callIndex", String.valueOf(call.getCallIndex()));
        return jsonObject;

    }

    private void dailyRingtoneUpdates() {
        // Only ringtones with ring count left take part in the totals.
        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count>?", "0");
        if (ringtones == null) {
            ringtones = new ArrayList<>(0);
        }
        // Sums ring counts per campaign: rows (A,3), (A,2), (B,4) give A=5.0 and B=4.0, leaving
        // two of the three array slots used.
        Map<String, Float> map = new HashMap<>();
        final Session session = Session.get(getApplicationContext());
        String[] campaigns = new String[ringtones.size()];
        Float[] ringCounts = new Float[ringtones.size()];
        for (int i = 0; i < ringtones.size(); i++) {
            Ringtone ringtone = ringtones.get(i);
            Float totalRingCount = map.get(ringtone.getCampaignID());
            if (totalRingCount == null) {
                totalRingCount = 0f;
            }
            totalRingCount += ringtone.getTotalRingCount();
            map.put(ringtone.getCampaignID(), totalRingCount);
        }
        int i = 0;
        // Keys and values come from the same entrySet pass, so position i in currCampaign pairs
        // with position i in totalCurrRing. The order itself is HashMap order and may change
        // between runs. The arrays have a slot per row, so only the first i, one per campaign,
        // are sent.
        for (Map.Entry<String, Float> entry : map.entrySet()) {
            campaigns[i] = entry.getKey();
            ringCounts[i] = entry.getValue();
            i++;
        }

        // This local shadows the appVersion field, so the field keeps its value here.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Floats join through toString, so the example above sends totalCurrRing as "5.0,4.0" or
        // "4.0,5.0", in step with the campaign order.
        String campaignIds = TextUtils.join(",", Arrays.copyOf(campaigns, i));
        String totalCurrRing = TextUtils.join(",", Arrays.copyOf(ringCounts, i));

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("totalCurrRing", totalCurrRing);
        jsonObject.addProperty("currCampaign", campaignIds);
        // Both preference flags are sent as "yes" or "no".
        jsonObject.addProperty("disableStatus", session.isAppDisable() ? "yes" : "no");
        jsonObject.addProperty("pointNotificationStatus", session.isNotificationPoints() ? "yes" : "no");
        jsonObject.addProperty("uid", session.getCurrentUserId());
        jsonObject.addProperty("crashlyticsKey", session.getCrashlyticsKey());
        jsonObject.addProperty("appVersion", appVersion);

        RestInterface restInterface = getRestInterface();
        ServerSyncAdapter.get().updateLoadingQueue(restInterface, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {

                // A null answer applies no removal and leaves all flags unchanged.
                if (result == null) {
                    return;
                }

                RestResponse restResponse = new RestResponse(result);
                JsonObject body = restResponse.getBody();

                if (!restResponse.isError()) {

                    // Removal runs only when ringtoneRemoval is positive; the flags further down
                    // are applied on every non-error answer.
                    if (body.get("ringtoneRemoval").getAsInt() > 0) {
                        int totalCount = body.get("totalCount").getAsInt();
                        // Both are comma-separated campaign ID lists.
                        String skipCampaign = body.get("skipCampaign").getAsString();
                        String removeCampaign = body.get("removeCampaign").getAsString();
                        Log.i(LOG_TAG, "remove current ringtone and notify server on loading queue " + totalCount + "," + skipCampaign + "," + removeCampaign);

                        // Queried again when the answer arrives, so the rows reflect the store
                        // now, not when the request was sent.
                        final List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
                        // Holds one entry per campaign, however many ringtone rows it has, so
                        // remove(Object) takes a campaign out whole and the trim counts campaigns.
                        ArrayList<String> currentCampaigns = new ArrayList<String>();
                        for (Ringtone ringtone : ringtones) {
                            if (!currentCampaigns.contains(ringtone.getCampaignID()))
                                currentCampaigns.add(ringtone.getCampaignID());
                        }
                        Log.i(LOG_TAG, "current campaigns >> " + currentCampaigns.toString());
                        // Skipped campaigns leave the candidate list, so neither the named
                        // removals nor the trim below can touch them.
                        for (String currCamp : skipCampaign.split(",")) {
                            Log.i(LOG_TAG, "skipCampaign >> " + currCamp);
                            if (currentCampaigns.contains(currCamp)) {
                                currentCampaigns.remove(currCamp);
                            }
                        }
                        Log.i(LOG_TAG, "current campaigns >> " + currentCampaigns.toString());
                        campaignsToRemove = new ArrayList<String>();
                        // Named IDs that are not held locally are ignored.
                        for (String removeCamp : removeCampaign.split(",")) {
                            Log.i(LOG_TAG, "removeCampaign >> " + removeCamp);
                            if (currentCampaigns.contains(removeCamp)) {
                                campaignsToRemove.add(removeCamp);
                                currentCampaigns.remove(removeCamp);
                            }
                        }
                        // Worked case: candidates [A, B, C, D], skip "B", remove "C,X" leaves [A,
                        // D] with C queued; totalCount 1 then moves A, so the removal list is [C,
                        // A].
                        if (currentCampaigns.size() > totalCount) {
                            campaignsToRemove = removeMoreCampaigns(currentCampaigns, campaignsToRemove, totalCount);
                            Log.i(LOG_TAG, "Final list of campaigns to be removed>>> " + campaignsToRemove.toString());
                        }
                        if(campaignsToRemove.size() > 0) {
                            // this answer's list: a later sync replaces the field before removeAd answers
                            final ArrayList removedCampaigns = campaignsToRemove;
                            // One value per row, so a campaign with two rows contributes two
                            // entries.
                            ArrayList<Float> returnedImpressions = new ArrayList<Float>();
                            for(Ringtone ring : ringtones) {
                                if(campaignsToRemove.contains(ring.getCampaignID())) {
                                    returnedImpressions.add(ring.getTotalRingCount());
                                }
                            }
                            String aId = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            aId = "" + aId;
                            String dId = session.getTmDid();
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("uid", Session.current().getCurrentUserId());
                            // ArrayList.toString sends the bracketed, comma-space form, such as
                            // "[C, A]".
                            jsonObject.addProperty("campaign_id", campaignsToRemove.toString());
                            jsonObject.addProperty("returnedImpressions", returnedImpressions.toString());
                            jsonObject.addProperty("aId", aId);
                            jsonObject.addProperty("dId", dId);
                            jsonObject.addProperty("crashlyticsKey", Session.current().getCrashlyticsKey());
                            jsonObject.addProperty("mode", "AUTO");

                            RestInterface restInterface = getRestInterface();
                            // Local rows change only after the server accepts the removal.
                            ServerSyncAdapter.get().removeAd(restInterface, new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject result, Response response) {
                                    Log.i(LOG_TAG, "Remove ringtone here ");
                                    // Removal sets the count to zero instead of deleting, which
                                    // drops the rows from every "total_ring_count > 0" query.
                                    for(Ringtone ring : ringtones) {
                                        if(removedCampaigns.contains(ring.getCampaignID())) {
                                            ring.setTotalRingCount(0f);
                                            ring.save();
                                        }
                                    }
                                    List<Ringtone> remainingRingtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
                                    for (Ringtone ringtone : remainingRingtones) {
                                        Log.i(LOG_TAG, "remaining ringtone>> " + ringtone.getCampaignID());
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On failure the rows keep their counts, so those campaigns
                                    // stay in the queue until a later answer orders removal again.
                                    Log.e(LOG_TAG, "Error remove ad gcm " + error.getMessage());
                                }
                            }, jsonObject);
                        } else Log.i(LOG_TAG, "No campaigns to remove");
                    }
                    // Any positive value turns the flag on; zero or negative turns it off.
                    if (body.get("globalNotificationFlag").getAsInt() > 0) {
                        Session.current().setGlobalNotificationFlag(true);
                    } else {
                        Session.current().setGlobalNotificationFlag(false);
                    }

                    if (body.get("areaFlag").getAsInt() > 0) {
                        Session.current().setAreaFlag(true);
                    } else
                        Session.current().setAreaFlag(false);
                    // A positive ringtoneAssigned starts RingtoneService with the "get_info"
                    // action and the session's last update time.
                    if (body.get("ringtoneAssigned").getAsInt() > 0) {
                        Intent intent = new Intent(getApplicationContext(), RingtoneService.class);
                        intent.putExtra("action", "get_info");
                        intent.putExtra("downloadRingtoneTrue", "0");
                        intent.putExtra("lastUpdatedTime", Session.current().getLastUpdatedTime());
                        startService(intent);

                        Log.i(LOG_TAG, "Sync ringtone on loading_queue");
                    }
                }


            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(LOG_TAG, "update_loading_queue " + error.getMessage());

            }
        }, jsonObject);
    }


    private void ringtoneQueueUpdates() {

        // Rows with ring count left; this may be empty even though onHandleIntent saw stored
        // ringtones.
        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count>?", "0");
        if (ringtones == null) {
            ringtones = new ArrayList<>(0);
        }
        final Session session = Session.get(getApplicationContext());
        Map<String, Float> map = new HashMap<>();
        String[] campaigns = new String[ringtones.size()];
        Float[] ringCounts = new Float[ringtones.size()];
        // Reset here, because the fields keep the previous run's values.
        partialEmptyFlag = false;
        fullEmptyFlag = false;

        for (int i = 0; i < ringtones.size(); i++) {
            Ringtone ringtone = ringtones.get(i);
            Float totalRingCount = map.get(ringtone.getCampaignID());
            if (totalRingCount == null) {
                totalRingCount = 0f;
            }
            totalRingCount += ringtone.getTotalRingCount();
            map.put(ringtone.getCampaignID(), totalRingCount);
        }

            /*=========================== code for showing flag status of queue  ======================*/
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and is matched by LIKE as a digit inside
        // week_days; hour runs from 0 to 23.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Seconds, compared against start_date so rows dated later are left out.
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // Rows playable all day (a 24-hour window) that are live today, least recently played
        // first.
        List<Ringtone> timeEligibleRingtones = Ringtone.find(Ringtone.class, "(end_time - start_time) = 24 and total_ring_count > ? and start_date <= ? and week_days LIKE ?", new String[]{"0", "" + currentTime, "%" + day + "%"}, null, "last_played_ts", null);
        int dailyEmpty = 0;
        for (Ringtone ringtone : timeEligibleRingtones) {
            // A row counts as used up for the day once its daily count reaches its maximum.
            if (ringtone.getDailyRingCount() >= ringtone.getMaxDailyRingCount()) {
                dailyEmpty++;
            }
        }

        // The stored flag is cleared first, so it ends true only when no ringtone has ring count
        // left.
        session.setFullEmptyFlag(false);
        if (ringtones.isEmpty()) {
            fullEmptyFlag = true;
            session.setFullEmptyFlag(true);
        } else if (dailyEmpty >= timeEligibleRingtones.size()) {
            // Window rows open right now, with start_time <= hour < end_time; at hour 14 a 9–18
            // window counts, while 16–20 and 8–12 do not.
            List<Ringtone> openWindowRingtones = Ringtone.find(Ringtone.class, "(end_time - start_time) < 24 and total_ring_count > ? and start_time <= ? and end_time > ? and start_date <= ? and week_days LIKE ?", new String[]{"0", "" + hour, "" + hour, "" + currentTime, "%" + day + "%"}, null, "last_played_ts", null);
            if (openWindowRingtones.size() == 0) {
                partialEmptyFlag = true;
            }
            // Window rows ending after the current hour, open now or still to open today; at hour
            // 14 a 16–20 window counts and an 8–12 one does not.
            List<Ringtone> remainingWindowRingtones = Ringtone.find(Ringtone.class, "(end_time - start_time) < 24 and total_ring_count > ? and end_time > ? and start_date <= ? and week_days LIKE ?", new String[]{"0", "" + hour, "" + currentTime, "%" + day + "%"}, null, "last_played_ts", null);

            Log.i(LOG_TAG, "partial empty flag, found time eligible ringtone " + remainingWindowRingtones.size());
            // The reminder only appears when nothing is left for today and the session flag is
            // set; clearing it afterwards stops later runs repeating it while it stays false.
            if (remainingWindowRingtones.size() == 0 && session.isPartialNotificationFlag()) {
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_white_24dp)
                                .setLargeIcon(largeIcon)
                                .setContentTitle("RingCash Reminder")
                                .setContentText("We have played all the ringtone ads available for today, we will play new ads tomorrow.")
                                .setStyle(new NotificationCompat.BigTextStyle(builder)
                                        .bigText("We have played all the ringtone ads available for today, we will play new ads tomorrow."))
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true);

                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(this, SplashScreen.class);

                // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on
                // each showing.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                1,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                // Notification ID 0 replaces any earlier notification this app posted with that
                // ID.
                notificationManager.notify(0, mBuilder.build());
                session.setPartialNotificationFlag(false);

            }
        }
        // The status is reported only when the queue is fully or partly empty.
        if (partialEmptyFlag || fullEmptyFlag) {
            int i = 0;
            for (Map.Entry<String, Float> entry : map.entrySet()) {
                campaigns[i] = entry.getKey();
                ringCounts[i] = entry.getValue();
                i++;
            }

            // one slot per row, filled one per campaign: the first i are sent
            String campaignIds = TextUtils.join(",", Arrays.copyOf(campaigns, i));
            String totalCurrRing = TextUtils.join(",", Arrays.copyOf(ringCounts, i));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("totalCurrRing", totalCurrRing);
            jsonObject.addProperty("currCampaign", campaignIds);
            // qStatus 0 means fully empty and 1 means partly empty; full takes precedence.
            jsonObject.addProperty("qStatus", fullEmptyFlag ? 0 : 1);
            jsonObject.addProperty("uid", session.getCurrentUserId());
            jsonObject.addProperty("crashlyticsKey", session.getCrashlyticsKey());

            RestInterface restInterface = getRestInterface();
            ServerSyncAdapter.get().updateQueueFlag(restInterface, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject result, Response response) {
                    // Reads the fullEmptyFlag field when the answer arrives, not the value at
                    // request time.
                    Log.i(LOG_TAG, "update_queue_flag qStatus " + fullEmptyFlag);

                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(LOG_TAG, "update_queue_flag " + error.getMessage());

                }
            }, jsonObject);

        }

    }

    /**
     * Moves campaigns from the front of campaigns into campaignsToRemove until no more than
     * totalCount are left, and changes both lists in place. The caller only enters while
     * campaigns.size() > totalCount, so get(0) always has an element. Example: campaigns [A, B, C,
     * D] and totalCount 1 move A, B and C, and return them appended to campaignsToRemove.
     */
    ArrayList removeMoreCampaigns(ArrayList<String> campaigns, ArrayList<String> campaignsToRemove, int totalCount) {
        campaignsToRemove.add(campaigns.get(0));
        campaigns.remove(0);
        // Each recursive step moves one campaign, so the depth equals the number of campaigns
        // moved.
        if (campaigns.size() > totalCount) {
            campaignsToRemove = removeMoreCampaigns(campaigns, campaignsToRemove, totalCount);
        }
        return campaignsToRemove;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOG_TAG, "connection successful");
        // Without coarse location permission no fix is read, and the fields keep their earlier
        // values.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known location can be null, for example when the device has no recent fix;
            // the fields are then left unchanged.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                latitude = String.valueOf(lastLocation.getLatitude());
                longitude = String.valueOf(lastLocation.getLongitude());
                Log.i(LOG_TAG, latitude + " " + longitude);
            }
        }
        // The client serves this one read, so it is disconnected whether or not a location came.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.i(LOG_TAG, "disconnected successfully");
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs; the location fields stay as they were.
        Log.i(LOG_TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs; locationUpdates then sends whatever latitude and longitude already held.
        Log.i(LOG_TAG, "connection failed");
    }

    /**
     * connect() returns at once; the outcome arrives later through onConnected or
     * onConnectionFailed on this instance.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false without prompting the user.
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

}
