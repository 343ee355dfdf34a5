package com.zalbemex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers shared by the job tests: waiting for the app's web-service answers, and signing in. */
public final class TestSupport {

    private static int nextMobile = (int) (System.nanoTime() % 1000000);

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; the web service answers on other threads. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A ten-digit mobile number not used before in this run. */
    public static String newMobile() {
        return "98" + String.format("%08d", nextMobile++ % 100000000);
    }

    /** The next moment after now on the given hour: where a started campaign's first alarm falls. */
    public static long nextStartHour(int hour) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis())
            next.add(Calendar.DATE, 1);
        return next.getTimeInMillis();
    }

    /** The device's part: the permissions the app asks for granted, and a default ringtone set. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Registers a new user with the web service through the registration screen, as the app does
     * after onboarding, and returns the stored user (signed in, English chosen).
     */
    public static User signIn() {
        prepareDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterationActivity.class)
                .putExtra(RegisterationActivity.INTENT_MOBILE, newMobile())
                .putExtra(RegisterationActivity.INTENT_OTP, "")
                .putExtra(RegisterationActivity.INTENT_OLD_USERUPDATE, "0")
                .putExtra(RegisterationActivity.INTENT_RBT, "0")
                .putExtra(RegisterationActivity.INTENT_RBT_OPERATOR, "");
        ActivityController<RegisterationActivity> screen = Robolectric.buildActivity(RegisterationActivity.class, intent).setup();
        RegisterationActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.input_username)).setText("Asha");
        ((EditText) activity.findViewById(R.id.input_age)).setText("24");
        activity.findViewById(R.id.button_signup).performClick();
        await("the registered user", new Callable<Boolean>() {
            public Boolean call() {
                return User.count(User.class, null, null) > 0;
            }
        });
        // English chosen: the screen opens the home screen (taken off the started list, which tests
        // read) and finishes, and so stops taking events.
        activity.findViewById(R.id.button_select_english).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen.pause().stop().destroy();
        return User.findById(User.class, Session.current().getDbUserId());
    }

    /** The text of the dialog showing last, title, message and buttons, one line each; "" if none. */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : dialogText(dialog);
    }

    public static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Taps a button of the latest dialog (the app's dialogs are support-library AlertDialogs). */
    public static void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen as the system does and lets it lay out. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Ends the screens a test opened, so they leave the event bus as a closed screen does. */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        opened.clear();
    }

    /** Empties the record of started activities and services. */
    public static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    /**
     * A new process for this test, as each start is on a device: Robolectric keeps the app's static
     * state from test to test, so the session and the event bus (with the screens of earlier tests
     * still subscribed) are dropped, and the session is opened on this test's application as
     * Application.onCreate opens it. The app's folder (a static too, so shared by the tests) is
     * emptied.
     */
    public static Session newProcess() {
        try {
            Field session = Session.class.getDeclaredField("_session");
            session.setAccessible(true);
            session.set(null, null);
            Session.get(RuntimeEnvironment.getApplication());
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            RechargePageFragment.rechargeAmount = RechargePageFragment.redeemCash = 0;
            RechargePageFragment.walletCash = RechargePageFragment.redeemPoints = 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        java.io.File[] files = FilesManager.getApplicationDirectory().listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        return Session.current();
    }

    /** The app's next screen started (an Intent of its own package), past the system's ones. */
    public static Intent nextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName()))
                return intent;
        return null;
    }

    /** Lets the main looper's clock run on, for the app's delayed steps. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
