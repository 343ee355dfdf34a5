package com.zalbemex;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import java.util.concurrent.Callable;
import android.content.Intent;

import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import java.util.ArrayList;
import java.util.List;

/** What the tambola, coupon, page and menu-screen job tests share: a fresh process, a signed-in user, opened screens. */
final class JobScreens {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private JobScreens() {
    }

    /**
     * A new user signed in on a new process: the JVM keeps the session and the event bus from test
     * to test, a device starts them empty. The registration screen is left off the bus, as it is
     * once it has opened the home screen.
     */
    static User signedIn() {
        TestSupport.newProcess();
        User user = TestSupport.signIn();
        resetStatic(EventBus.class, "defaultInstance");
        clearStarted();
        return user;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Ends the screens a test opened. */
    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        opened.clear();
    }

    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static int friend;

    /** A friend registers on their own phone with the given referral code. */
    static void joinWithCode(String code) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("phone", TestSupport.newMobile());
        payload.addProperty("name", "Friend");
        payload.addProperty("age", "30");
        payload.addProperty("referralCode", code);
        payload.addProperty("aId", "friend-a-" + friend);
        payload.addProperty("dId", "friend-d-" + friend++);
        JsonObject reply = call("registerNewUser", payload);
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
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Empties the record of started activities and services. */
    static void clearStarted() {
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    static Dialog awaitDialog(final String what, final String title) {
        TestSupport.await(what, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && title.equals(title(d));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        if (t == null)
            t = d.findViewById(android.R.id.title);
        return t == null ? null : t.getText().toString();
    }

    static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

}
