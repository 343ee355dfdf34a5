// Stand-in for com.google.android.gms.gcm (Google Cloud Messaging), which no package registry
// serves. subscribe(...) always succeeds and only logs the topic.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {

    private static final String TAG = "GcmPubSub";

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        Log.d(TAG, "subscribed to " + topic);
    }
}
