/*
 * Tests of RingtoneService: after sign-in, the started job loads three campaigns, queues their
 * files with DownloadManager and schedules a daily alarm for a campaign with an hour window. The
 * test then plays the device's part, copying each queued URL to its destination and broadcasting
 * completion, which moves the app state from 2 to 3; the next started job sets one campaign file
 * as the phone ringtone through DeviceMediaStore. Other tests cover a failed download and the
 * day_changed reset. Services are driven by calling onHandleIntent directly, so each step's
 * effects can be checked right after it.
 */
package com.zalbemex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zalbemex.DeviceMediaStore;
import com.zalbemex.FilesManager;
import com.zalbemex.Session;
import com.zalbemex.TestSupport;
import com.zalbemex.models.Ringtone;
import com.zalbemex.receivers.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** J23: the ringtone campaigns loaded, downloaded, set as the phone's ringtone and reset daily. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {

    private Application app;
    private DeviceMediaStore media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        // The returned store maps a ringtone Uri back to the file behind it, used to check which
        // file became the ringtone.
        media = DeviceMediaStore.install();
    }

    @Test
    public void signedInUserGetsCampaignsDownloadedAndOneSetAsRingtone() throws Exception {
        TestSupport.signIn();
        final Session session = Session.current();
        // signIn starts RingtoneService; handle runs that intent at once.
        handle(nextStarted(RingtoneService.class));
        final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The files are queued after handle returns, so the test polls until the session holds a
        // positive request number.
        TestSupport.await("the campaign files queued", new Callable<Boolean>() {
            public Boolean call() {
                return session.getDownloadRequestNumber() > 0;
            }
        });
        // State 2 with the downloading flag set marks campaigns loaded but files not yet fetched.
        assertEquals(3, Ringtone.count(Ringtone.class, null, null));
        assertEquals(2, session.getCurrentAppState());
        assertTrue(session.getIsDownloadingRingtone());
        // the hour-window campaign gets its daily alarm
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm only: the campaign with an hour window gets a daily repeat aimed at
        // AlarmReceiver with its campaign id.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals("34", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("campaign_id"));
        // the campaign has started: its first alarm falls at its next start hour, 9:00
        assertEquals(TestSupport.nextStartHour(9), alarms.get(0).triggerAtTime);

        // the device's part: DownloadManager fetches each file and broadcasts its completion
        int queued = session.getDownloadRequestNumber();
        // The session's request number equals the count of queued requests.
        assertEquals(shadowOf(downloads).getRequestCount(), queued);
        // Ids from 0 to that number inclusive; ids with no request are skipped.
        for (long id = 0; id <= queued; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            if (request == null)
                continue;
            // Copies what the request's URL serves to its destination path, as the download would.
            copy(new URL(shadowOf(request).getUri().toString()), new File(shadowOf(request).getDestination().getPath()));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Idling the main looper runs the completion receiver before the next request is
            // handled.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Only after every completion is state 3 reached and the downloading flag cleared.
        assertEquals(3, session.getCurrentAppState());
        assertFalse(session.getIsDownloadingRingtone());

        // The job started after the downloads sets the ringtone.
        handle(nextStarted(RingtoneService.class));
        String campaignId = session.getCurrentRingtoneId();
        assertNotNull(campaignId);
        Ringtone playing = Ringtone.find(Ringtone.class, "campaign_id = ?", campaignId).get(0);
        // The phone's ringtone setting holds a media Uri.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        String path = media.pathOf(ringtone);
        assertNotNull(path);
        // The ringtone's file name matches the last segment of the playing campaign's decoded URL,
        // and the file has content.
        assertTrue(Uri.decode(playing.getRingtonePath()).endsWith("/" + new File(path).getName()));
        assertTrue(new File(path).length() > 0);
        // The session keeps the ringtone Uri's last segment as its index.
        assertEquals(ringtone.getLastPathSegment(), session.getRingtoneUriIndex());
    }

    @Test
    public void aFailedDownloadLeavesTheCampaignsShortOfState3() {
        Session session = Session.current();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request queued by hand with the session in the mid-download state the service
        // expects.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://files.example/ads/c12.mp3")));
        session.setCurrentAppState(2);
        session.setIsDownloadingRingtone(true);
        session.setDownloadRequestNumber(1);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A failed download leaves state at 2 but still clears the downloading flag.
        assertEquals(2, session.getCurrentAppState());
        assertFalse(session.getIsDownloadingRingtone());
    }

    @Test
    public void dayChangedResetsTheDailyCounts() {
        for (String id : new String[]{"12", "34"}) {
            Ringtone r = new Ringtone();
            r.setCampaignID(id);
            r.setDailyRingCount(4);
            r.setTotalRingCount(9);
            r.save();
        }
        // day_changed zeroes each campaign's daily ring count, leaves the total at 9 and sets the
        // partial notification flag.
        Intent dayChanged = new Intent(app, RingtoneService.class).putExtra("action", "day_changed");
        handle(dayChanged);
        for (Ringtone r : Ringtone.listAll(Ringtone.class)) {
            assertEquals(0, r.getDailyRingCount(), 0);
            assertEquals(9, r.getTotalRingCount(), 0);
        }
        assertTrue(Session.current().isPartialNotificationFlag());
    }

    /**
     * Consumes started intents until one targets the given service; intents for other services are
     * dropped on the way.
     */
    private Intent nextStarted(Class<?> service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (service.getName().equals(started.getComponent().getClassName()))
                return started;
        // Thrown when the queue runs out without a match.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private static void handle(Intent intent) {
        // Runs onHandleIntent on the test thread, so the job is done when it returns.
        Robolectric.buildIntentService(RingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void copy(URL from, File to) throws Exception {
        InputStream in = from.openStream();
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192 bytes is
        // written as read.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        out.close();
        in.close();
    }
}
