/*
 * Checks that a GCM token reaches the web service's /setGcmId by reading Retrofit's full log. Each
 * test starts from a new process state, signs in, turns the app's RestAdapter logging to FULL and
 * runs RegistrationIntentService. setGcmIdAnswer then scans the "Retrofit" log for a request
 * carrying the token, the HTTP answer line after it and the JSON body that follows. The token
 * compared is the one InstanceID gives for the app's sender id.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gms.iid.InstanceID;
import com.zalbemex.models.User;
import com.zalbemex.services.MyInstanceIDListenerService;
import com.zalbemex.services.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RestAdapter;

/** J29: a refreshed GCM token reaches the web service's /setGcmId through RegistrationIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /** The answer the web service logged to the app's client for a /setGcmId carrying the token. */
    private static String setGcmIdAnswer(String token) {
        // Reads the log in order as three steps: first a request body naming setGcmId with this
        // token, then a later <--- HTTP line for /setGcmId, then the first line after it that
        // starts with {, which is returned. Null means the three have not all been logged yet.
        boolean sent = false, answered = false;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Retrofit");
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.contains("\"R\":\"setGcmId\"") && item.msg.contains("\"gcmid\":\"" + token + "\""))
                sent = true;
            else if (sent && item.msg.startsWith("<--- HTTP") && item.msg.contains("/setGcmId"))
                answered = true;
            else if (answered && item.msg.startsWith("{"))
                return item.msg;
        }
        return null;
    }

    @Test
    public void refreshedTokenReachesTheServiceForTheSignedInUser() throws Exception {
        final User user = TestSupport.signIn();
        // FULL logging puts request and response bodies into the log that setGcmIdAnswer reads.
        Application.getRestAdapter().setLogLevel(RestAdapter.LogLevel.FULL);

        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setClass(app, MyInstanceIDListenerService.class);
        // The refresh intent goes to the listener service; the loop below skips any other started
        // service until it finds the one for RegistrationIntentService.
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run started services, so the intent found above is run here as an
        // IntentService.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        // The token InstanceID gives under the app's sender id, which the /setGcmId request must
        // carry.
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
        TestSupport.await("the answer to /setGcmId", new Callable<Boolean>() {
            public Boolean call() {
                return setGcmIdAnswer(token) != null;
            }
        });
        assertTrue(setGcmIdAnswer(token), setGcmIdAnswer(token).contains("\"status\":\"success\""));
        // Besides the success answer, the session must also keep the token that was sent.
        assertEquals(token, Session.current().getGcmTokenId());
    }

    @Test
    public void tokenIsKeptAndSentWhereTheDeviceIdMayNotBeRead() throws Exception {
        TestSupport.signIn();
        Application.getRestAdapter().setLogLevel(RestAdapter.LogLevel.FULL);
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // With the phone-state permission off the device id cannot be read, yet the token must
        // still be kept and sent.
        phone.setReadPhoneStatePermission(false);
        try {
            Intent register = new Intent(app, RegistrationIntentService.class);
            Robolectric.buildIntentService(RegistrationIntentService.class, register).create().startCommand(0, 1);
            TestSupport.await("the token kept and sent", new Callable<Boolean>() {
                public Boolean call() {
                    return token.equals(Session.current().getGcmTokenId()) && setGcmIdAnswer(token) != null;
                }
            });
        } finally {
            // Turned back on in finally, so the permission is restored whether or not the wait
            // succeeds.
            phone.setReadPhoneStatePermission(true);
        }
        assertTrue(setGcmIdAnswer(token), setGcmIdAnswer(token).contains("\"status\":\"success\""));
    }
}
