/*
 * Drives the call receiver with phone-state broadcasts for ringing, answered and idle while a
 * campaign ringtone is set. It checks the call service start, the two timed notifications while
 * the phone rings, and the call data handed to RewardManagerService. setUp gives each test a fresh
 * session, event bus and app folder, and sets the ring volume to 5, which the reward data must
 * report back.
 */
package com.zalbemex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalbemex.DeviceMediaStore;
import com.zalbemex.FilesManager;
import com.zalbemex.R;
import com.zalbemex.RingtoneManager;
import com.zalbemex.Session;
import com.zalbemex.TestSupport;
import com.zalbemex.models.Ringtone;
import com.zalbemex.services.CallStateService;
import com.zalbemex.services.RewardManagerService;
import com.zalbemex.services.ServerSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

/** J21: the phone's ringing, answered and idle states tracked into a call for the reward. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This runs first so that session, event-bus subscribers and files left by earlier tests
        // cannot change what this test sees.
        TestSupport.newProcess();
        DeviceMediaStore.install();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @Test
    public void answeredCallOnTheAdRingtoneIsRecordedAndHandedToTheRewards() throws Exception {
        TestSupport.signIn();
        Session session = Session.current();
        // as the campaign job leaves it: a downloaded campaign set as the phone's ringtone
        Ringtone campaign = new Ringtone();
        campaign.setCampaignID("12");
        campaign.setRingtonePath("http://files.example/ads/cola.mp3");
        // An hour window of 0 to 24 and all seven week days cover any moment at which the test
        // might run.
        campaign.setStartTime(0);
        campaign.setEndTime(24);
        campaign.setWeekDays("1234567");
        campaign.setTotalRingCount(10);
        campaign.setMaxDailyRingCount(5);
        campaign.save();
        FilesManager.ensureApplicationFolder();
        // The file name matches the last part of the ringtone path, so the campaign counts as
        // downloaded. Its few bytes are never played.
        FileOutputStream out = new FileOutputStream(new File(FilesManager.getApplicationDirectory(), "cola.mp3"));
        out.write(new byte[]{'I', 'D', '3'});
        out.close();
        // This sets campaign 12 as the ringtone, and the reward data must later report that id.
        RingtoneManager.setNextRingTone(app);
        // The app state is reported back in the call data as the string "3".
        session.setCurrentAppState(3);
        while (shadowOf(app).getNextStartedService() != null) ;

        // Ringing must first start CallStateService; earlier starts were drained just above.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(CallStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This advances only the looper's clock, to one second past the first ring duration. By
        // then notification 2 with the first icon should be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(session.getRingDurationOne() + 1));
        assertEquals(R.drawable.ic_one_notif48, shadowOf(notifications).getNotification(2).getSmallIcon().getResId());
        // Moving on by the difference reaches the second ring duration counted from the start.
        // Notification 2 is replaced by notification 3 with the second icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(session.getRingDurationTwo() - session.getRingDurationOne()));
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.drawable.ic_two_notif48, shadowOf(notifications).getNotification(3).getSmallIcon().getResId());

        Thread.sleep(300); // the call's durations run on the wall clock
        // Answering should remove the ringing notification.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(shadowOf(notifications).getNotification(3));
        // This real delay gives a call duration of at least 200 ms, just as the earlier 300 ms
        // sleep sets the lower bound of the ring duration.
        Thread.sleep(200);
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        Intent reward = null, queue = null, started;
        // The loop drains every started service and keeps the last reward and the last sync
        // intent, so their order and any other services started between them do not matter.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (RewardManagerService.class.getName().equals(started.getComponent().getClassName()))
                reward = started;
            else if (ServerSyncService.class.getName().equals(started.getComponent().getClassName()))
                queue = started;
        }
        assertNotNull(reward);
        assertEquals(RewardManagerService.ACTION_REWARD_USER, reward.getAction());
        HashMap<?, ?> call = (HashMap<?, ?>) reward.getSerializableExtra(RewardManagerService.BUNDLE_CALL_DATA);
        assertEquals("12", call.get("ringtone_id"));
        // This is the number sent with every broadcast by phone().
        assertEquals("9812300001", call.get("received_from"));
        assertEquals("received", call.get("call_type"));
        // The checks use a lower bound because real time can only add to the slept amounts.
        assertTrue((Long) call.get("ring_duration") >= 300);
        assertTrue((Long) call.get("call_duration") >= 200);
        // This echoes the ring-stream volume set in setUp.
        assertEquals(5, call.get("ring_volume"));
        assertEquals("3", call.get("currentState"));
        assertNotNull(queue);
        // After the call, the ringtone queue is expected to be handed to the sync service.
        assertEquals("update_ringtone_queue", queue.getStringExtra("action"));
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "9812300001"));
        // Idling runs the receiver's queued work on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
