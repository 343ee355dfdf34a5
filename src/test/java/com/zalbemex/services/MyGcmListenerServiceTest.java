/*
 * Robolectric tests that deliver push messages to MyGcmListenerService as intents with string
 * extras and check what each one leaves behind: services started, Session fields changed, Ringtone
 * rows and files dropped, user credits raised and notifications posted. Each test sets up state
 * through TestSupport and Ringtone rows, then calls push, which blocks until the service stops
 * itself, so later assertions read settled state. latest() reads the notification under the
 * session's current unique id, so each notification check has to follow the push that posted it.
 * setUp also installs a JVM-wide content handler so image URLs in messages yield a readable
 * stream.
 */
package com.zalbemex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalbemex.Constants;
import com.zalbemex.FilesManager;
import com.zalbemex.RingtoneListFragment;
import com.zalbemex.Session;
import com.zalbemex.TestSupport;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.util.concurrent.Callable;

/** J28: each push message the app handles, delivered through the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private Application app;
    private Session session;
    /**
     * The shadow of this manager records every posted notification by id; latest() and the count
     * check at the end of the notification test read it.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before every test; this Session is the one the tests write to set up the
        // service's inputs and read to check its outputs.
        session = TestSupport.newProcess();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs in every setUp, but the JVM accepts a content handler factory only once, so every
        // call after the first lands in the catch below.
        contentAsStream();
    }

    /**
     * The host's part: Android's URLConnection.getContent() hands back the response stream, where
     * the JVM makes an AWT image source of an image.
     */
    private static void contentAsStream() {
        try {
            // URLConnection.setContentHandlerFactory throws an Error when a factory is already
            // defined, which is why the catch takes Error rather than an exception.
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                public ContentHandler createContentHandler(String mimeType) {
                    return new ContentHandler() {
                        // Returns the raw response stream for every MIME type, so code that calls
                        // getContent() on the banner image URL gets bytes it can decode instead of
                        // the JVM's image producer object.
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set once for the JVM
        }
    }

    @Test
    public void campaignAndSyncMessagesStartTheirJobsOncePerGcmId() {
        // The first message with a given gcmId is acted on: RINGTONE_AVAILABLE starts
        // RingtoneService with the get_info action.
        push("message", "RINGTONE_AVAILABLE", "gcmId", "g1");
        Intent getInfo = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.class.getName(), getInfo.getComponent().getClassName());
        assertEquals("get_info", getInfo.getStringExtra("action"));
        // Same gcmId again: no service is started, so a repeated delivery of one message is
        // ignored.
        push("message", "RINGTONE_AVAILABLE", "gcmId", "g1");
        assertNull(shadowOf(app).getNextStartedService());

        // Captured before the sync message so the check below proves SERVER_SYNC_GCM raises the
        // token by exactly one.
        int token = session.getTokenId();
        push("message", "SERVER_SYNC_GCM", "gcmId", "g2");
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ServerSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("sync_server", sync.getStringExtra("action"));
        assertEquals(token + 1, session.getTokenId());

        // One campaign row and app state 3 before APP_STATE_FOUR, which carries no gcmId;
        // afterwards the rows are gone, the state is back to 1 and get_info is started again.
        campaign("12", 5);
        session.setCurrentAppState(3);
        push("message", "APP_STATE_FOUR");
        assertEquals(0, Ringtone.count(Ringtone.class, null, null));
        assertEquals(1, session.getCurrentAppState());
        getInfo = shadowOf(app).getNextStartedService();
        assertEquals("get_info", getInfo.getStringExtra("action"));
        // The read defaults to false, so true here can only come from the extra the service set.
        assertTrue(getInfo.getBooleanExtra("forced", false));
    }

    @Test
    public void ringtoneRemovalReturnsTheCampaignsToTheServerAndDropsThem() throws Exception {
        // Signed in first, since the removal result goes back to the server with the user's
        // session.
        TestSupport.signIn();
        campaign("12", 5);
        final Ringtone removed = campaign("34", 7);
        campaign("56", 3);
        // 12 is kept, 34 is named, and 56 goes too so that no more than 1 is left
        push("message", "RINGTONE_REMOVAL", "gcmId", "g3", "totalCount", "1", "skipCampaign", "12", "removeCampaign", "34");
        // The zeroed count may land after push returns, so the test polls rather than checking
        // once; the row is still found by id, so removal shows as a total ring count of 0 plus the
        // deleted file.
        TestSupport.await("the removal confirmed", new Callable<Boolean>() {
            public Boolean call() {
                return Ringtone.findById(Ringtone.class, removed.getId()).getTotalRingCount() == 0;
            }
        });
        // The float overload with delta 0 demands exact counts: the skipped campaign keeps 5 and
        // campaign 56 keeps its 3.
        assertEquals(5, find("12").getTotalRingCount(), 0);
        assertEquals(3, find("56").getTotalRingCount(), 0);
        // campaign() wrote c<id>.mp3 for each row; the named campaign's file is deleted while the
        // skipped one's stays.
        assertFalse(new File(FilesManager.getApplicationDirectory(), "c34.mp3").exists());
        assertTrue(new File(FilesManager.getApplicationDirectory(), "c12.mp3").exists());
    }

    @Test
    public void aSkippedCampaignWithTwoRingtoneRowsIsKeptWhole() throws Exception {
        TestSupport.signIn();
        // Two rows share campaign id 12 with 5 and 2 rings, to show that skipping a campaign
        // covers every row that carries its id.
        campaign("12", 5);
        campaign("12", 2);
        final Ringtone other = campaign("56", 3);
        // A totalCount of 0 and an empty removeCampaign: the only row expected to lose its rings
        // is campaign 56.
        push("message", "RINGTONE_REMOVAL", "gcmId", "g6", "totalCount", "0", "skipCampaign", "12", "removeCampaign", "");
        TestSupport.await("the removal confirmed", new Callable<Boolean>() {
            public Boolean call() {
                return Ringtone.findById(Ringtone.class, other.getId()).getTotalRingCount() == 0;
            }
        });
        // Every row of the skipped campaign still has rings left, not just the first one found.
        for (Ringtone kept : Ringtone.find(Ringtone.class, "campaign_id = ?", "12"))
            assertTrue(kept.getTotalRingCount() > 0);
    }

    @Test
    public void creditsCountOnlyWhenNewerThanTheLastRefresh() {
        User user = TestSupport.signIn();
        user.setRewardPoint("100");
        user.setZalbemexCash("10.0");
        user.save();
        // In seconds, as the message's time field is compared against it.
        long refreshed = System.currentTimeMillis() / 1000;
        session.setLastRefreshTime(refreshed);
        session.setReferralCampaignStatus(true);

        // The message time is 60 s after the last refresh, so it counts: 100 + 50 = 150 points and
        // 10.0 + 5 = 15.0 cash.
        push("message", "ADD_REFERRAL_POINT", "gcmId", "g4", "points", "50", "cash", "5", "time", "" + (refreshed + 60));
        user = User.findById(User.class, user.getId());
        assertEquals("150", user.getRewardPoint());
        assertEquals(15.0, Float.parseFloat(user.getZalbemexCash()), 0.001);
        assertEquals("ZalbeMex Referral Reward", latest().extras.getString(Notification.EXTRA_TITLE));

        // For ADD_ZALBEMEX_CASH the points field is added to cash, 15.0 + 2.5 = 17.5; the empty
        // title falls back to the default one checked below.
        push("message", "ADD_ZALBEMEX_CASH", "gcmId", "g5", "points", "2.5", "title", "", "time", "" + (refreshed + 60));
        assertEquals(17.5, Float.parseFloat(User.findById(User.class, user.getId()).getZalbemexCash()), 0.001);
        assertEquals("ZalbeMex Cash Reward", latest().extras.getString(Notification.EXTRA_TITLE));

        // already counted in the last refresh: told, not credited again
        push("message", "APP_INSTALL_POINT", "points", "3", "app", "Tea House", "time", "" + (refreshed - 60));
        // The time was 60 s before the last refresh, so cash stays at 17.5 while a notification
        // naming the 3 Rs. is still posted.
        assertEquals(17.5, Float.parseFloat(User.findById(User.class, user.getId()).getZalbemexCash()), 0.001);
        assertEquals("Congratulations! 3 Rs. earned", latest().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationMessagesAreShownWithTheirTaps() {
        // An image URL on the API host; the handler from setUp makes its content come back as a
        // stream.
        String image = Constants.API_URL + "/uploads/tea_banner.png";
        push("message", "RECHARGE_SUCCESSFULL", "url", image);
        assertEquals("Recharge Successful", latest().extras.getString(Notification.EXTRA_TITLE));
        // The recharge notification's tap opens the app's store listing.
        assertEquals("market://details?id=com.zalbemex", shadowOf(latest().contentIntent).getSavedIntent().getDataString());

        // The class and classId fields pick the tap's target: a RingtoneListFragment intent with
        // classId 34 under the extra key ClassId.
        push("message", "GENERAL_IMAGE_NOTIFICATION", "url", image, "title", "New ads to hear", "class", "RingtoneListFragment", "classId", "34");
        assertEquals("New ads to hear", latest().extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(latest().contentIntent).getSavedIntent();
        assertEquals(RingtoneListFragment.class.getName(), tap.getComponent().getClassName());
        assertEquals("34", tap.getStringExtra("ClassId"));

        // POINTS_RETURNED puts the points value into a fixed sentence.
        push("message", "POINTS_RETURNED", "points", "20");
        assertEquals("We have returned your 20 points.", latest().extras.getString(Notification.EXTRA_TEXT));

        // An unknown message value becomes the title and the big field the text.
        push("message", "Happy Diwali", "big", "Double points all week");
        assertEquals("Happy Diwali", latest().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points all week", latest().extras.getString(Notification.EXTRA_TEXT));

        // After four pushes that each posted a notification under a distinct id, a plain message
        // with no big field posts nothing, so the count stays at 4.
        int shown = shadowOf(notifications).size();
        push("message", "Keep using Zalbemex and earn free recharges");
        assertEquals(shown, shadowOf(notifications).size());
        assertEquals(shown, 4);
    }

    /** Delivers a push message as GCM does and waits until the listener is done with it. */
    private void push(String... keysAndValues) {
        // The RECEIVE action and the from extra make the intent look like a GCM delivery to the
        // listener.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                .putExtra("from", "1234");
        // Arguments are key, value pairs; an odd count makes the last keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // create() then startCommand(flags 0, startId 1) runs the service's lifecycle the way the
        // system would for one delivery.
        final ServiceController<MyGcmListenerService> service = Robolectric.buildService(MyGcmListenerService.class, intent)
                .create().startCommand(0, 1);
        // The service's work finishes after startCommand returns, so the test waits until it calls
        // stopSelf, which marks the message handled.
        TestSupport.await("the message handled", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
    }

    private Notification latest() {
        // Relies on the session's unique id still matching the id the service gave its last
        // notification.
        return shadowOf(notifications).getNotification(session.getNotificationUniqueId());
    }

    /**
     * Saves one campaign row and an empty c<id>.mp3 whose name matches the last segment of its
     * ringtone URL, so removal tests can check the file.
     */
    private static Ringtone campaign(String id, float rings) throws RuntimeException {
        Ringtone r = new Ringtone();
        r.setCampaignID(id);
        r.setRingtonePath("http://files.example/ads/c" + id + ".mp3");
        r.setNotificationImage("");
        r.setTotalRingCount(rings);
        r.save();
        try {
            // The folder must exist before FileOutputStream opens a file in it, or the open fails
            // with FileNotFoundException.
            FilesManager.ensureApplicationFolder();
            new FileOutputStream(new File(FilesManager.getApplicationDirectory(), "c" + id + ".mp3")).close();
        } catch (java.io.IOException e) {
            // Wrapped so the helper can be called where IOException is not declared.
            throw new RuntimeException(e);
        }
        return r;
    }

    private static Ringtone find(String id) {
        // The first row with that campaign id; throws IndexOutOfBoundsException when none is left.
        return Ringtone.find(Ringtone.class, "campaign_id = ?", id).get(0);
    }
}
