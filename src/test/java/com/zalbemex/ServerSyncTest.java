/*
 * Runs ServerSyncService's "sync_server" and "update_ringtone_queue" actions through
 * HomeScreens.runService and checks how they change stored rows, Session and notifications. Tests
 * sign a user in, seed ReceivedCall and Ringtone rows, and start the service. Sync results land
 * asynchronously, so those tests wait with TestSupport.await, while queue-update results are
 * asserted as soon as runService returns. After each test TestSupport.closeAll runs.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalbemex.models.Block;
import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;
import com.zalbemex.services.RingtoneService;
import com.zalbemex.services.ServerSyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** J27: the server sync service, its sync_server and update_ringtone_queue actions. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    @After
    public void close() {
        TestSupport.closeAll();
    }

    /**
     * The "action" extra selects which of the service's jobs runs.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), ServerSyncService.class).putExtra("action", action);
    }

    /**
     * A new call starts unsynced, so its synced flag reads 0 until a sync succeeds. Each one is
     * credited to campaign "501" with the given points.
     */
    private static ReceivedCall unsyncedCall(int points) {
        ReceivedCall call = new ReceivedCall();
        call.setReceivedFrom("9811111111");
        call.setCallIndex("1");
        call.setRingtoneId("501");
        call.setTimeStamp(System.currentTimeMillis());
        call.setRewardEarned(points);
        call.save();
        return call;
    }

    /**
     * Start date 0 and all seven weekdays leave only the counts and the start and end hours to
     * decide eligibility.
     */
    private static Ringtone ringtone(String campaign, float total, float today, int max, int start, int end) {
        Ringtone ringtone = new Ringtone();
        ringtone.setCampaignID(campaign);
        ringtone.setTotalRingCount(total);
        ringtone.setDailyRingCount(today);
        ringtone.setMaxDailyRingCount(max);
        ringtone.setStartTime(start);
        ringtone.setEndTime(end);
        ringtone.setWeekDays("1234567");
        ringtone.setStartDate(0);
        ringtone.save();
        return ringtone;
    }

    @Test
    public void syncSendsUnsyncedCallsAndTakesTheServersBalancesAndDailyUpdates() {
        final User user = HomeScreens.signedIn();
        Session.current().setCurrentAppState(2);
        final ReceivedCall call = unsyncedCall(5);
        // A campaign the server no longer runs: the loading-queue answer has it removed.
        final Ringtone ended = ringtone("99", 5, 0, 5, 0, 24);

        HomeScreens.runService(action("sync_server"));

        // Both conditions are awaited together, because the synced flag and the reward balance of
        // "55" may land at different moments.
        TestSupport.await("the call synced and the balance updated", new Callable<Boolean>() {
            public Boolean call() {
                return ReceivedCall.findById(ReceivedCall.class, call.getId()).isSynced() == 1
                        && "55".equals(User.findById(User.class, user.getId()).getRewardPoint());
            }
        });
        assertEquals("50", User.findById(User.class, user.getId()).getZalbemexCash());
        // A second wait covers the later answers: two Block rows, a notification cap of 50, and
        // the ended campaign's total set to 0.
        TestSupport.await("the location rewards and the removed campaign", new Callable<Boolean>() {
            public Boolean call() {
                return Block.count(Block.class, null, null) == 2 && Session.current().getMaxNotificationCount() == 50
                        && Ringtone.findById(Ringtone.class, ended.getId()).getTotalRingCount() == 0;
            }
        });
        // The server has campaigns for this user: the ringtone service is asked for them.
        Intent load = HomeScreens.nextService(RingtoneService.class);
        assertEquals("get_info", load.getStringExtra("action"));
    }

    @Test
    public void dailyReportNamesACampaignWithTwoRingtoneRowsOnce() {
        HomeScreens.signedIn();
        Session.current().setCurrentAppState(2);
        // Two rows share campaign 12, and the daily report must name it once.
        ringtone("12", 5, 0, 5, 0, 24);
        ringtone("12", 3, 0, 5, 0, 24);

        HomeScreens.runService(action("sync_server"));
        // The start of RingtoneService marks that the loading-queue answer has been handled, so
        // the logs below are complete.
        TestSupport.await("the loading-queue answer", new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return started != null && RingtoneService.class.getName().equals(started.getComponent().getClassName());
            }
        });
        // the server knows every campaign it was told of, so it asks for no removal
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.zalbemex"))
            assertFalse(item.msg, item.msg.startsWith("remove current ringtone"));
    }

    @Test
    public void cheatAppFlagStopsTheSync() {
        HomeScreens.signedIn();
        // With the cheat flag set, the call stays unsynced and the last sync time is unchanged.
        Session.current().setCheatAppInstalled(true);
        long lastSync = Session.current().getLastServerSync();
        ReceivedCall call = unsyncedCall(5);

        HomeScreens.runService(action("sync_server"));
        // Used as a one-second pause: end is fixed when the anonymous Callable is created.
        TestSupport.await("a while", new Callable<Boolean>() {
            long end = System.currentTimeMillis() + 1000;

            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertEquals(0, ReceivedCall.findById(ReceivedCall.class, call.getId()).isSynced());
        assertEquals(lastSync, Session.current().getLastServerSync());
    }

    @Test
    public void queueUpdateRemindsOnceWhenTodaysRingsAreSpentAndMarksAnEmptyQueue() {
        HomeScreens.signedIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Session.current().setPartialNotificationFlag(true);
        // Five of five daily rings are used while 10 remain in total. That is the "today's rings
        // spent" case.
        Ringtone allDay = ringtone("12", 10, 5, 5, 0, 24);

        HomeScreens.runService(action("update_ringtone_queue"));
        // A reminder with id 0 is posted and the partial flag is cleared. The queue is not marked
        // fully empty while total rings remain.
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals("RingCash Reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(Session.current().isPartialNotificationFlag());
        assertFalse(Session.current().isFullEmptyFlag());

        notifications.cancelAll();
        // With the partial flag now false, a second run posts nothing.
        HomeScreens.runService(action("update_ringtone_queue"));
        assertEquals(0, shadowOf(notifications).size());

        // With no total rings left, the queue is marked fully empty.
        allDay.setTotalRingCount(0);
        allDay.save();
        HomeScreens.runService(action("update_ringtone_queue"));
        assertTrue(Session.current().isFullEmptyFlag());
    }
}
