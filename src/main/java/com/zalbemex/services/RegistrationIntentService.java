/*
 * Fetches a GCM registration token for the sender id in R.string.gcm_sender_id and then works on
 * the IntentService worker thread. It sends the token to the backend through UserAdapter only when
 * the session has a logged-in user id, stores it in the session, and subscribes it to each topic
 * in TOPICS. The steps run in order inside one try block, so any exception is logged and the
 * remaining steps are skipped. For example, if getToken throws, the session keeps whatever token
 * it held before.
 */
package com.zalbemex.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.zalbemex.ConnectionDetector;
import com.zalbemex.R;
import com.zalbemex.Session;
import com.zalbemex.adapters.UserAdapter;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Each name gets "/topics/" put in front of it in subscribeTopics, so "global" is subscribed
     * as "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Session session = Session.current();
        try {
            // initially registering with GCM
            // GCM registration token
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    "GCM", null);

            // Without a current user id no server call is made, but the token is still stored in
            // the session on the next line.
            if (session.getCurrentUserId() != null) {
                sendRegistrationToServer(token);
            }
            session.setGcmTokenId(token);
            // Subscribing comes after setGcmTokenId, so an IOException from GcmPubSub still leaves
            // the new token saved.
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d("com.zalbemex", "Failed to complete token refresh", e);
        }
    }

    /**
     * Gathers ANDROID_ID, the telephony device id and the app's version name, then posts them with
     * the token. The post happens only if ConnectionDetector reports a connection; when offline
     * nothing is sent and nothing here tries again.
     */
    private void sendRegistrationToServer(String token) {
        TelephonyManager tManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        String serialNumber = "";
        String deviceUuid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String imeiNumber = "";
        String version = "";
        // Concatenating onto "" turns a null ANDROID_ID into the text "null" instead of a null
        // reference.
        serialNumber = serialNumber + deviceUuid;
        try {
            // A null device id becomes "null" the same way, and a missing permission leaves the
            // empty string.
            imeiNumber = imeiNumber + tManager.getDeviceId();
        } catch (SecurityException e) {
            // no phone-state permission: the token goes without the device id
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, version stays "".
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        if (connectionDetector.isConnectingToInternet()) {
            // Update gcm Id
            UserAdapter.get().setGcmId(
                    Session.current().getCurrentUserId(),
                    token,
                    Session.current().getCrashlyticsKey(), serialNumber, imeiNumber, version);
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS
     * constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
