package com.zalbemex.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalbemex.rest.RestAdapter;
import com.zalbemex.rest.RestInterface;

import retrofit.Callback;

public class ServerSyncAdapter extends RestAdapter {
    private static final String UPDATE_QUEUE_FLAG = "updatequeueflag";
    private static final String UPDATE_LOADING_QUEUE = "dailyupdateloadingqueue";
    private static final String REQUEST_REMOVE_AD = "removeAd";
    private static final String LOCATION_REWARD_UPDATE = "dailyupdatelocationrewards";
    private static final String CALL_DATA_UPDATE = "sendCallReceiveData";

    public void syncLocationRewardUpdates(RestInterface service, Callback<JsonObject> callback, JsonObject jsonParams) {
        service.syncLocationRewardUpdates(params(LOCATION_REWARD_UPDATE, jsonParams), callback);
    }

    /**
     * Builds the request by hand instead of through params(). It sends a "common" block plus a
     * "body" whose "payload" carries the call data.
     */
    public void syncCallData(RestInterface service, Callback<JsonObject> callback, JsonArray numbers, String userUid, String crashlyticsKey, int rechargePoint, String adId, String defaultId, int tokenId, String lastApkVersion) {
        JsonObject common = commonParams();
        JsonObject body = bodyParams(CALL_DATA_UPDATE, new JsonObject());
        // getAsJsonObject throws unless bodyParams puts a JSON object under "payload".
        JsonObject payload = body.get("payload").getAsJsonObject();
        payload.addProperty("uid", userUid);
        // The short keys aId and dId are the wire names for the ad id and default id.
        payload.addProperty("aId", adId);
        payload.addProperty("dId", defaultId);
        payload.addProperty("crashlyticsKey", crashlyticsKey);
        payload.addProperty("rPoint", rechargePoint);
        payload.addProperty("tokenId", tokenId);
        payload.addProperty("appVersion", lastApkVersion);
        payload.add("numbers", numbers);

        JsonObject jsonParams = new JsonObject();
        jsonParams.add("common", common);
        jsonParams.add("body", body);
        service.syncCallData(jsonParams, callback);
    }

    public void updateQueueFlag(RestInterface service, Callback<JsonObject> callback, JsonObject data) {
        service.updateQueueFlag(params(UPDATE_QUEUE_FLAG, data), callback);
    }

    public void updateLoadingQueue(RestInterface service, Callback<JsonObject> callback, JsonObject data) {
        service.uploadLoadingQueue(params(UPDATE_LOADING_QUEUE, data), callback);
    }

    public void removeAd(RestInterface service, Callback<JsonObject> callback, JsonObject data) {
        service.removeAd(params(REQUEST_REMOVE_AD, data), callback);
    }

    /**
     * Returns a new instance on each call; the adapter keeps no fields besides constants.
     */
    public static ServerSyncAdapter get() {
        return new ServerSyncAdapter();
    }
}
