package com.zalbemex.adapters;

import com.google.gson.JsonObject;
import com.zalbemex.rest.RestAdapter;
import com.zalbemex.rest.RestInterface;

import retrofit.Callback;

public class RingtonesAdapter extends RestAdapter {
    public static final String RINGTONES_DOWNLOADER_REQUEST = "ringtoneloader";

    /**
     * The request name comes first, followed by alternating key and value strings. forcedDownload
     * becomes downloadMode "forced" or "normal".
     */
    public void getRingTonesInfo(String uid, RestInterface service, Callback<JsonObject> callback, boolean forcedDownload, String crashlyticsKey, String downloadRingtone, String lastUpdatedTime) {

        service.getRingtoneInfo(params(RINGTONES_DOWNLOADER_REQUEST, "uid", uid, "crashlyticsKey", crashlyticsKey, "downloadRingtoneTrue",
                downloadRingtone, "lastUpdatedTime", lastUpdatedTime, "downloadMode", forcedDownload ? "forced" : "normal"), callback);
    }

    /**
     * Returns a new instance on each call.
     */
    public static RingtonesAdapter get() {
        return new RingtonesAdapter();
    }
}
