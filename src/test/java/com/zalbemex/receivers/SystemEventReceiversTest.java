/*
 * Tests three system events: a boot broadcast, a campaign's own alarm firing, and a connectivity
 * change. Campaign hours are set relative to the current hour, so the expected alarms hold at any
 * time of day. Each test starts from a fresh session, and alarms are read through the
 * ShadowAlarmManager taken in setUp.
 */
package com.zalbemex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.zalbemex.DeviceMediaStore;
import com.zalbemex.FilesManager;
import com.zalbemex.Session;
import com.zalbemex.TestSupport;
import com.zalbemex.models.Ringtone;
import com.zalbemex.services.CallStateService;
import com.zalbemex.services.ServerSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** J24 campaign alarms, J25 after a reboot, J26 on a network change. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiversTest {

    private Application app;
    private Session session;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = TestSupport.newProcess();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void afterARebootTheCallServiceStartsAndCampaignAlarmsAreSetAgain() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Campaign 34 starts at the coming hour. The modulo wraps 23 to 0, giving a window of 0 to
        // 1.
        campaign("34", (hour + 1) % 24, (hour + 1) % 24 + 1);
        campaign("56", hour, hour + 1);
        // The loop below treats any alarm not for 34 as campaign 56's, so this all-day campaign is
        // expected to get no alarm of its own.
        campaign("12", 0, 24);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The call service must be the first service started after boot.
        assertEquals(CallStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The test expects one alarm each for campaigns 34 and 56.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // both have started: 34's next start hour is the coming one, 56's (this hour) is tomorrow's
            boolean comingHour = "34".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("campaign_id"));
            // nextStartHour returns today's hour if it is still ahead, else tomorrow's. At 14:30,
            // for example, 34's alarm falls today at 15:00, and 56's falls tomorrow at 14:00
            // because 14:00 has passed.
            assertEquals(TestSupport.nextStartHour(comingHour ? (hour + 1) % 24 : hour), alarm.triggerAtTime);
        }
    }

    @Test
    public void campaignAlarmSetsTheNextRingtoneOrCancelsItselfWhenSpent() throws Exception {
        // The media store is needed to turn the RINGTONE setting's URI back into a file path.
        DeviceMediaStore media = DeviceMediaStore.install();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Ringtone window = campaign("56", hour, hour + 1);
        // This schedules alarms directly, without a boot broadcast; the single campaign gives the
        // only alarm.
        new BootReceiver().setAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing inside the campaign's hour should make 56 the current ringtone and point the
        // system ringtone at the c56.mp3 written by campaign().
        assertEquals("56", session.getCurrentRingtoneId());
        String path = media.pathOf(Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)));
        assertEquals("c56.mp3", new File(path).getName());

        // With a total ring count of zero, the campaign is spent, so the next firing should cancel
        // its own alarm and leave none.
        window.setTotalRingCount(0);
        window.save();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void networkChangeStartsTheCallServiceAndTheDailySync() {
        TestSupport.signIn();
        while (shadowOf(app).getNextStartedService() != null) ;
        int token = session.getTokenId();
        // A last sync a full day ago makes a daily sync due.
        session.setLastServerSync(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ServerSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("sync_server", sync.getStringExtra("action"));
        // The test expects the token id to grow by exactly one when the sync starts.
        assertEquals(token + 1, session.getTokenId());

        // synced today: the next change (a new receiver, as Android makes one a broadcast) only starts the service
        session.setLastServerSync(System.currentTimeMillis());
        // onReceive is called directly, so no looper idle is needed before the checks.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(CallStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Having synced today, the receiver starts no sync service, only the call service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Each campaign allows 10 rings in total and 3 a day. The file c<id>.mp3 matches the last part
     * of the campaign's path.
     */
    private static Ringtone campaign(String id, int startTime, int endTime) throws Exception {
        Ringtone r = new Ringtone();
        r.setCampaignID(id);
        r.setRingtonePath("http://files.example/ads/c" + id + ".mp3");
        r.setStartTime(startTime);
        r.setEndTime(endTime);
        r.setWeekDays("1234567");
        r.setTotalRingCount(10);
        r.setMaxDailyRingCount(3);
        r.save();
        FilesManager.ensureApplicationFolder();
        FileOutputStream out = new FileOutputStream(new File(FilesManager.getApplicationDirectory(), "c" + id + ".mp3"));
        out.write(new byte[]{'I', 'D', '3'});
        out.close();
        return r;
    }
}
