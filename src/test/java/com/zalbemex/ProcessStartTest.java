/*
 * Checks in one Robolectric test what the application has already set up when the test begins. It
 * covers a usable database file, a Session, the app folder, the startup log lines, and a web
 * service that answers a check-in made through UserAdapter.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.Callable;

/** J20: what Application sets up when the process starts (Robolectric starts it for each test). */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

    /**
     * Returns true only when a single log entry under the tag contains every given part; parts
     * spread over different entries do not count. With no parts, any entry under the tag matches,
     * and an empty tag log gives false.
     */
    private static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts)
                all &= item.msg.contains(part);
            if (all)
                return true;
        }
        return false;
    }

    @Test
    public void processStartSetsUpDatabaseServiceSessionFolderAndReporting() {
        User user = new User();
        user.setName("Asha");
        // Saving and counting a user shows the tables exist, and the file at
        // Application.getDBName() shows the database is on disk.
        user.save();
        assertEquals(1, User.count(User.class, null, null));
        assertTrue(new File(Application.getDBName()).exists());

        assertNotNull(Session.current());
        assertTrue(FilesManager.getApplicationDirectory().isDirectory());
        // The first check looks for the crash-reporting class name in that tag's log; the second
        // needs both category=app and action=open in one analytics entry.
        assertTrue(logged("Fabric", "com.crashlytics.android.Crashlytics"));
        assertTrue(logged("Analytics", "category=app", "action=open"));

        // Clearing the code first means a non-empty code can only come from this check-in's
        // answer.
        Session.current().setSmsCode("");
        UserAdapter.get().checkInUser(TestSupport.newMobile(), "0", "", "", "", "", "");
        TestSupport.await("the web service's answer", new Callable<Boolean>() {
            public Boolean call() {
                return !Session.current().getSmsCode().isEmpty();
            }
        });
    }
}
