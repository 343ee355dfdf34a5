// Stand-in for com.google.android.gms.analytics (Google Analytics), which no package registry
// serves. send(...) only logs the hit; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    public void send(Map<String, String> hit) {
        Log.d(TAG, "hit " + hit);
    }
}
