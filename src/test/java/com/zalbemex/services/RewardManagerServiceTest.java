/*
 * Tests that run RewardManagerService's reward action on a call map built by call() and read the
 * outcome back from the newest ReceivedCall row. They cover the point tiers, star call and point
 * policy, each rule that makes a call worth zero, the daily caps worked out from earlier rows, the
 * disabled-app path that stores a DisableReceivedCall instead, and calls missing a field. reward()
 * calls onHandleIntent on the test thread, so the user's points, saved rows, notifications and
 * started services can be checked as soon as it returns. Notifications are read by fixed ids: 0
 * for the per-call note and 2 for milestones.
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

import com.google.gson.Gson;
import com.zalbemex.RingtoneDetailActivity;
import com.zalbemex.Session;
import com.zalbemex.TestSupport;
import com.zalbemex.Utilities;
import com.zalbemex.models.Block;
import com.zalbemex.models.DisableReceivedCall;
import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/** J22: the points for an answered call while the ad ringtone played, and the rules that deny them. */
@RunWith(RobolectricTestRunner.class)
public class RewardManagerServiceTest {

    private Application app;
    private Session session;
    /**
     * Its shadow holds the service's notifications by id; title() and text() read them.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = TestSupport.newProcess();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void answeredAdCallEarnsPointsIsKeptForSyncAndRotatesTheRingtone() {
        User user = TestSupport.signIn();
        user.setRewardPoint("246");
        user.save();
        Ringtone campaign = new Ringtone();
        campaign.setCampaignID("34");
        campaign.setNotificationText("Tea time! You earned points");
        campaign.setNotificationImage("");
        campaign.setNotificationFlag(1);
        campaign.save();
        session.setRingtoneUriIndex("41"); // the phone still rings with the ad
        while (shadowOf(app).getNextStartedService() != null) ;

        // Each one second above the session's thresholds so both the ring and call checks pass;
        // call() turns seconds into milliseconds.
        long ring = session.getRingDurationTwo() + 1, answered = session.getCallDuration() + 1;
        // 246 + 2 = 248 points saved on the user.
        assertEquals(2, reward(call("9812300002", ring, answered)));
        assertEquals("248", User.findById(User.class, user.getId()).getRewardPoint());
        ReceivedCall kept = lastCall();
        assertEquals("9812300002", kept.getReceivedFrom());
        assertEquals("34", kept.getRingtoneId());
        // Durations are stored in milliseconds, as call() passed them.
        assertEquals(ring * 1000, kept.getRingDuration());
        assertEquals(answered * 1000, kept.getCallDuration());
        // The call is stored as not yet synced.
        assertEquals(0, kept.isSynced());
        Notification note = shadowOf(notifications).getNotification(0);
        assertEquals("Got 2 point for the last call", note.extras.getString(Notification.EXTRA_TEXT));
        // The note's tap opens the campaign's detail screen, with the campaign id under ClassId.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(RingtoneDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("34", tap.getStringExtra("ClassId"));
        // Drains the services started before the call were drained above, so the next one is the
        // rotation the reward triggered.
        Intent rotate = shadowOf(app).getNextStartedService();
        assertEquals("rotate_ringtone", rotate.getStringExtra("action"));
        assertEquals("34", rotate.getStringExtra("ringtone_id"));
        assertEquals(2, rotate.getIntExtra("reward_earned", -1));
        // milestones: only the highest newly crossed one is announced (100, not 50), then 250
        assertEquals("ZalbeMex Reward Milestone", title(2));
        assertTrue(text(2).contains(" 100 points"));
        reward(call("9812300003", ring, answered));
        assertTrue(text(2).contains(" 250 points"));
        // The session remembers the last milestone announced.
        assertEquals(250, session.getRewardMileStone());
    }

    @Test
    public void pointsFollowTheRingTiersTheStarCallAndThePolicy() {
        session.setRingtoneUriIndex("41");
        // 7 s of ringing earns 1 point and 15 s earns 2.
        assertEquals(1, reward(call("9812300011", 7, 12)));
        assertEquals(2, reward(call("9812300012", 15, 12)));
        // A star call adds one: 3 for a 15 s ring, after which the star flag is cleared and a new
        // star value between 2 and 5 is drawn.
        session.setStarCall(true);
        assertEquals(3, reward(call("9812300013", 15, 12)));
        assertFalse(session.isStarCall());
        assertTrue(session.getStarCallValue() >= 2 && session.getStarCallValue() <= 5);
        // With the point policy on, the fixed value 4 is given even for a 7 s ring that would earn
        // 1.
        session.setPointPolicyFlag(true);
        session.setPointValue(4);
        assertEquals(4, reward(call("9812300014", 7, 12)));
    }

    @Test
    public void eachRuleThatMakesTheCallWorthNothing() {
        session.setRingtoneUriIndex("41");
        // Calls on the second SIM slot earn nothing.
        session.setSimSlot2(true);
        assertEquals(0, reward(call("9812300021", 15, 20)));
        session.setSimSlot2(false);

        // A Block row for the 91-prefixed number matches the caller given with a leading +, so the
        // call earns 0 and a missed point note is posted.
        new Gson().fromJson("{\"mobile\":\"919812300022\"}", Block.class).save();
        assertEquals(0, reward(call("+919812300022", 15, 20)));
        assertEquals("ZalbeMex Missed Point", title(0));

        HashMap<String, Object> silent = call("9812300023", 15, 20);
        // A silent ring earns nothing.
        silent.put("ring_volume", 0);
        assertEquals(0, reward(silent));

        session.setCurrentAppState(3);
        // In app state 3 the full-empty flag stops rewards.
        session.setFullEmptyFlag(true);
        assertEquals(0, reward(call("9812300024", 15, 20)));
        session.setFullEmptyFlag(false);

        HashMap<String, Object> noAd = call("9812300025", 15, 20);
        // Without a ringtone id the call was not on an ad ringtone and earns nothing.
        noAd.remove("ringtone_id");
        assertEquals(0, reward(noAd));
        session.setRingtoneUriIndex(""); // the user changed the phone's ringtone
        assertEquals(0, reward(call("9812300026", 15, 20)));
        session.setRingtoneUriIndex("41");

        // A 3 s ring is answered too soon and a 5 s call is too short; each earns 0 with its own
        // notice.
        assertEquals(0, reward(call("9812300027", 3, 20)));
        assertEquals("Pick your calls a bit late to earn points", text(0));
        assertEquals(0, reward(call("9812300028", 15, 5)));
        assertEquals("Be on calls a bit more to earn points", text(0));

        // Each of the eight zero-point calls above was still saved as a ReceivedCall row.
        long kept = ReceivedCall.count(ReceivedCall.class, null, null);
        assertEquals(8, kept);
        reward(call("9812300029", 95, 20)); // rang over 90 s: ignored
        assertEquals(kept, ReceivedCall.count(ReceivedCall.class, null, null));
    }

    @Test
    public void dailyCapsStopPointsOver50TodayAndOver10FromOneCaller() {
        session.setRingtoneUriIndex("41");
        // 11 points from one caller today puts that caller over 10, so a new call from that number
        // earns 0.
        earlier("9812300031", 11, Utilities.getTodayTimestamp() + 1000);
        // The 100 points are dated before today and count toward neither cap.
        earlier("9812300032", 100, Utilities.getTodayTimestamp() - 1000); // yesterday
        assertEquals(0, reward(call("9812300031", 15, 20)));
        assertEquals(2, reward(call("9812300032", 15, 20)));
        // Today's rows total 11 + 2 + 37 = 50, not over the cap, so the next call earns 2 (52) and
        // the one after earns 0.
        earlier("9812300033", 37, Utilities.getTodayTimestamp() + 2000); // today: 50
        assertEquals(2, reward(call("9812300034", 15, 20)));
        assertEquals(0, reward(call("9812300035", 15, 20)));
    }

    @Test
    public void appDisabledByThePromoCodeEarnsNoPointsAndKeepsTheCallApart() {
        // Set before signIn so the signed-in app ends up disabled.
        session.setReferralCode("promo");
        User user = TestSupport.signIn();
        assertTrue(session.isAppDisable());
        String points = User.findById(User.class, user.getId()).getRewardPoint();
        HashMap<String, Object> call = call("9812300041", 15, 20);
        call.remove("ringtone_id");
        // The result is ignored, since reward() returns -1 while the app is disabled.
        reward(call);
        assertEquals(points, User.findById(User.class, user.getId()).getRewardPoint());
        // No ReceivedCall row: the call goes to DisableReceivedCall only, with the caller's
        // number.
        assertEquals(0, ReceivedCall.count(ReceivedCall.class, null, null));
        List<DisableReceivedCall> kept = DisableReceivedCall.listAll(DisableReceivedCall.class);
        assertEquals(1, kept.size());
        assertEquals("9812300041", kept.get(0).getReceivedFrom());
    }

    @Test
    public void callWithoutARingDurationOrVolumeIsSavedWithNoPoints() {
        session.setRingtoneUriIndex("41");
        HashMap<String, Object> noRingDuration = call("9812300051", 15, 20);
        // A call missing its ring duration or ring volume still gets a row, with 0 points.
        noRingDuration.remove("ring_duration");
        assertEquals(0, reward(noRingDuration));
        assertEquals("9812300051", lastCall().getReceivedFrom());

        HashMap<String, Object> noVolume = call("9812300052", 15, 20);
        noVolume.remove("ring_volume");
        assertEquals(0, reward(noVolume));
        assertEquals("9812300052", lastCall().getReceivedFrom());
    }

    /** A call as CallReceiver hands it on: rang and answered for the given seconds on the ad ringtone. */
    private static HashMap<String, Object> call(String from, long ringSeconds, long callSeconds) {
        // The map mirrors the fields the service reads; ringtone_id 34 matches the campaign set up
        // in the first test, and durations are in milliseconds.
        HashMap<String, Object> call = new HashMap<String, Object>();
        call.put("ringtone_id", "34");
        call.put("timestamp", System.currentTimeMillis());
        call.put("received_from", from);
        call.put("ring_volume", 5);
        call.put("currentState", "3");
        call.put("callIndex", "1");
        call.put("ring_duration", ringSeconds * 1000);
        call.put("call_duration", callSeconds * 1000);
        call.put("call_type", "received");
        return call;
    }

    private int reward(HashMap<String, Object> call) {
        Intent intent = new Intent(app, RewardManagerService.class)
                .setAction(RewardManagerService.ACTION_REWARD_USER)
                .putExtra(RewardManagerService.BUNDLE_CALL_DATA, call);
        // Calls onHandleIntent directly on the test thread instead of through the service's
        // worker, so all the reward work is done when it returns.
        Robolectric.buildIntentService(RewardManagerService.class, intent).create().get().onHandleIntent(intent);
        // While disabled no ReceivedCall row exists and lastCall() would throw on the empty list,
        // so -1 is returned instead.
        return Session.current().isAppDisable() ? -1 : lastCall().getRewardEarned();
    }

    private static ReceivedCall lastCall() {
        // The newest row by id, limited to one.
        return ReceivedCall.find(ReceivedCall.class, null, null, null, "id DESC", "1").get(0);
    }

    /**
     * Seeds a past call with the given points and time, which the daily caps add up.
     */
    private static void earlier(String from, int points, long timeStamp) {
        ReceivedCall call = new ReceivedCall();
        call.setReceivedFrom(from);
        call.setRewardEarned(points);
        call.setTimeStamp(timeStamp);
        call.save();
    }

    private String title(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private String text(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }
}
