package com.zalbemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** What the home-screen, recharge and sync tests share: opening screens, reading dialogs, running the sync. */
final class HomeScreens {

    private HomeScreens() {
    }

    /** A newly registered user who has been through the tutorial, as the app keeps them. */
    static User signedIn() {
        TestSupport.newProcess();
        User user = TestSupport.signIn();
        Session.current().setTutorialStep(80);
        TestSupport.clearStarted();
        return user;
    }

    static MainActivity openHome() {
        return TestSupport.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static Fragment page(MainActivity home, Class<? extends Fragment> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        throw new AssertionError("no page " + type.getSimpleName());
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
                return TestSupport.latestDialogText().contains(says);
            }
        });
        return TestSupport.latestDialogText();
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
