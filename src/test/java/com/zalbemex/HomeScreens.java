package com.zalbemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the home-screen, recharge and sync tests share: opening screens, reading dialogs, running the sync. */
final class HomeScreens {

    private static final List<ActivityController<?>> open = new ArrayList<>();

    private HomeScreens() {
    }

    /** A newly registered user who has been through the tutorial, as the app keeps them. */
    static User signedIn() {
        TestSupport.newProcess();
        User user = TestSupport.signIn();
        Session.current().setTutorialStep(80);
        clearStarted();
        return user;
    }

    static MainActivity openHome() {
        return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        TestSupport.await("the screen laid out", new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return controller.get();
    }

    /** Ends the screens a test opened, so they leave the event bus as a closed screen does. */
    static void closeAll() {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already ended by the app
            }
        }
        open.clear();
    }

    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    static Fragment page(MainActivity home, Class<? extends Fragment> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** All the text a dialog shows, title, message and buttons, one line each. */
    static String text(Dialog dialog) {
        StringBuilder b = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), b);
        return b.toString();
    }

    static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : text(d);
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** Runs the sync service on the intent the app started it with, as the system would. */
    static void runService(Intent intent) {
        ServerSyncService service = Robolectric.buildIntentService(ServerSyncService.class, intent).create().get();
        try {
            Method handle = ServerSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Intent nextService(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
        return intent;
    }

    /** Waits until the showing dialog says the given text. */
    static String awaitDialog(final String says) {
        TestSupport.await("a dialog saying " + says, new Callable<Boolean>() {
            public Boolean call() {
                return latestDialogText().contains(says);
            }
        });
        return latestDialogText();
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
