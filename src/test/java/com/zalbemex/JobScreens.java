package com.zalbemex;

import android.app.Activity;
import android.content.Intent;

import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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
        resetStatic(Session.class, "_session");
        Session.get(RuntimeEnvironment.getApplication());
        resetStatic(EventBus.class, "defaultInstance");
        User user = TestSupport.signIn();
        resetStatic(EventBus.class, "defaultInstance");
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
}
