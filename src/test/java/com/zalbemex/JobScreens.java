/*
 * Helpers shared by the job tests. signedIn gives a fresh process with a signed-in user and no
 * recorded starts. joinWithCode registers another user directly through the server API, as a
 * friend would on their own phone. call wraps a payload as body.payload, POSTs it as JSON to
 * Constants.API_URL plus the method name, and parses the whole reply. awaitDialog polls until the
 * latest dialog is showing with a given title, and title and message read the text views of a
 * dialog.
 */
package com.zalbemex;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import java.util.concurrent.Callable;

import com.zalbemex.models.User;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

/** What the tambola, coupon, page and menu-screen job tests share: a fresh process, a signed-in user, opened screens. */
final class JobScreens {

    private JobScreens() {
    }

    /**
     * A new user signed in on a new process: the JVM keeps the session and the event bus from test
     * to test, a device starts them empty.
     */
    static User signedIn() {
        TestSupport.newProcess();
        User user = TestSupport.signIn();
        TestSupport.clearStarted();
        return user;
    }

    /**
     * Counter used to suffix each friend's aId and dId so no two registrations share them. Being
     * static, it keeps counting across the tests of one JVM.
     */
    private static int friend;

    /** A friend registers on their own phone with the given referral code. */
    static void joinWithCode(String code) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("phone", TestSupport.newMobile());
        payload.addProperty("name", "Friend");
        payload.addProperty("age", "30");
        payload.addProperty("referralCode", code);
        payload.addProperty("aId", "friend-a-" + friend);
        // Post-increment: the first friend gets 0 in both ids, then the counter becomes 1.
        payload.addProperty("dId", "friend-d-" + friend++);
        JsonObject reply = call("registerNewUser", payload);
        // If the reply has no header object, getAsJsonObject returns null and this line throws
        // NullPointerException, so a malformed reply fails the test as well.
        assertEquals("success", reply.getAsJsonObject("header").get("status").getAsString());
    }

    static JsonObject call(String name, JsonObject payload) throws Exception {
        JsonObject body = new JsonObject();
        body.add("payload", payload);
        JsonObject request = new JsonObject();
        request.add("body", body);
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.API_URL + "/" + name).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Closing the output stream ends the request body before getInputStream sends the request
        // and reads the answer.
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws IOException on an error status, so a failed call
        // ends the test with an exception.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole stream as one token. An empty body
            // throws NoSuchElementException.
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    static Dialog awaitDialog(final String what, final String title) {
        TestSupport.await(what, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // title(d) can return null, and title.equals(null) is false, so a dialog without a
                // title view never satisfies the wait.
                return d != null && d.isShowing() && title.equals(title(d));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        // AppCompat alert dialogs keep the title in alertTitle. If that is absent it falls back to
        // the platform title id, and returns null when neither view exists.
        TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        if (t == null)
            t = d.findViewById(android.R.id.title);
        return t == null ? null : t.getText().toString();
    }

    static String message(Dialog d) {
        // Null when the dialog has no message view.
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

}
