/*
 * Turns the details of one received call into reward points and keeps the user's total, the call
 * log and the notifications in step. onHandleIntent reads a call map from the intent and scores it
 * with rewardUser. It adds the score to the user's stored total unless the app is disabled, writes
 * the score back into the map, and saves a call row. It then asks RingtoneService to rotate the
 * ringtone and checks for a point milestone. The daily caps in rewardUser are sums of
 * reward_earned over saved ReceivedCall rows, so what saveReceivedCall writes feeds later scoring.
 * Per-call notifications all use id 0 and replace one another, while milestone notifications use
 * id 2.
 */
package com.zalbemex.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbemex.Application;
import com.zalbemex.Constants;
import com.zalbemex.DBAdapter;
import com.zalbemex.FilesManager;
import com.zalbemex.R;
import com.zalbemex.RingtoneDetailActivity;
import com.zalbemex.Session;
import com.zalbemex.SplashScreen;
import com.zalbemex.Utilities;
import com.zalbemex.models.Block;
import com.zalbemex.models.DisableReceivedCall;
import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RewardManagerService extends IntentService {

    /**
     * onHandleIntent ignores intents whose action is not this one.
     */
    public static final String ACTION_REWARD_USER = "com.zalbemex.action.rewarduser";
    /**
     * The extra must be a Serializable HashMap whose values have fixed boxed types. ring_duration,
     * call_duration and timestamp are Long milliseconds or epoch values, and ring_volume is an
     * Integer. received_from, ringtone_id, call_type, currentState and callIndex are Strings. A
     * value of another type throws ClassCastException where it is cast.
     */
    public static final String BUNDLE_CALL_DATA = "callData";
    NotificationCompat.Builder builder;
    /**
     * Each notification method reassigns this before using it.
     */
    private NotificationManager notificationManager;

    public RewardManagerService() {
        super("RewardManagerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REWARD_USER.equals(action)) {
                // The cast is unchecked, so a map of a different shape fails only later, at the
                // per-key casts.
                final HashMap<String, Object> callData = (HashMap<String, Object>) intent.getSerializableExtra(BUNDLE_CALL_DATA);
                if (callData != null) {

                    Long ringDuration = (Long) callData.get("ring_duration");
                    // ring_duration is in milliseconds, so 90000 is 90 seconds. A call without
                    // one goes on: rewardUser gives it 0 and it is still saved.
                    if (ringDuration != null && ringDuration > 90000) {
                        //Rings longer than 90 seconds are not rewarded
                        return;
                    }

                    // rewardUser can post missed-point or reward notifications itself before the
                    // total is updated here.
                    int rewardEarned = rewardUser(callData);

                    User user = null;
                    Session session = Session.get(getApplicationContext());

                    // The user row comes from the session's local database id; with no row, the
                    // points are still computed and logged in the call row but no total is saved.
                    user = User.findById(User.class, session.getDbUserId());
                    int userPoint = 0;
                    // rewardPoint is kept as a string. A null or unparsable value leaves userPoint
                    // at 0, so a stored "abc" plus 2 earned is saved back as "2".
                    try {
                        if (user != null) {
                            String rewardPoint = user.getRewardPoint();

                            if (rewardPoint != null)
                                userPoint = Integer.parseInt(rewardPoint);
                        }
                    } catch (Exception ex) {
                    }

                    // While the app is disabled, the reward is still computed and recorded in the
                    // call row, but the saved total is written back unchanged.
                    if (!session.isAppDisable()) {
                        // Update user with incremented points if not disable flag
                        userPoint = userPoint + rewardEarned;
                    }

                    if (user != null) {
                        user.setRewardPoint(Integer.toString(userPoint));
                        user.save();
                    }

                    // The map is changed in place; saveReceivedCall and rotateRingtone both read
                    // "reward_earned" from it, so this put must come first.
                    callData.put("reward_earned", rewardEarned);
                    saveReceivedCall(callData);

                    new DBAdapter().closeDB();

                    rotateRingtone(callData);

                    // The milestone check uses the updated total, for example 48 plus 3 gives 51,
                    // which crosses 50.
                    rewardNotification(userPoint);
                }

            }
        }

    }

    /**
     * Chooses the table from the disable flag at save time. Disabled-mode rows go to
     * DisableReceivedCall and leave out currentState and callIndex. The daily caps sum only the
     * ReceivedCall table, so rewards recorded while disabled do not count toward them. Null boxed
     * values are skipped so the model's defaults stay, while String fields are set even when null.
     */
    private void saveReceivedCall(Map<String, Object> callData) {
        Session session = Session.get(getApplicationContext());
        if (session.isAppDisable()) {

            DisableReceivedCall receivedCall = new DisableReceivedCall();
            Long ringDuration = (Long) callData.get("ring_duration");
            Long callDuration = (Long) callData.get("call_duration");
            Long timeStamp = (Long) callData.get("timestamp");
            Integer ringVolume = (Integer) callData.get("ring_volume");
            Integer reward = (Integer) callData.get("reward_earned");
            receivedCall.setReceivedFrom((String) callData.get("received_from"));
            if (ringDuration != null) {
                receivedCall.setRingDuration(ringDuration);
            }
            if (callDuration != null) {
                receivedCall.setCallDuration(callDuration);
            }
            receivedCall.setRingtoneId((String) callData.get("ringtone_id"));
            if (timeStamp != null) {
                receivedCall.setTimeStamp(timeStamp);
            }
            if (ringVolume != null) {
                receivedCall.setVolume(ringVolume);
            }
            receivedCall.setCallType((String) callData.get("call_type"));
            if (reward != null) {
                receivedCall.setRewardEarned(reward);
            }
            // Mute is read from the ringer mode when the row is saved, not from when the phone
            // rang.
            receivedCall.setIsMute(isMute());
            receivedCall.save();

        } else {
            ReceivedCall receivedCall = new ReceivedCall();
            Long ringDuration = (Long) callData.get("ring_duration");
            Long callDuration = (Long) callData.get("call_duration");
            Long timeStamp = (Long) callData.get("timestamp");
            Integer ringVolume = (Integer) callData.get("ring_volume");
            Integer reward = (Integer) callData.get("reward_earned");
            receivedCall.setReceivedFrom((String) callData.get("received_from"));
            if (ringDuration != null) {
                receivedCall.setRingDuration(ringDuration);
            }
            if (callDuration != null) {
                receivedCall.setCallDuration(callDuration);

            }
            receivedCall.setRingtoneId((String) callData.get("ringtone_id"));
            if (timeStamp != null) {
                receivedCall.setTimeStamp(timeStamp);

            }
            if (ringVolume != null) {
                receivedCall.setVolume(ringVolume);
            }
            receivedCall.setCallType((String) callData.get("call_type"));
            if (reward != null) {
                receivedCall.setRewardEarned(reward);
            }
            receivedCall.setIsMute(isMute());
            receivedCall.setCurrentState((String) callData.get("currentState"));
            receivedCall.setCallIndex((String) callData.get("callIndex"));
            receivedCall.save();
        }
    }

    /**
     * Returns true only for RINGER_MODE_SILENT; vibrate, normal and any other mode give false.
     */
    private boolean isMute() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                return false;
            case AudioManager.RINGER_MODE_NORMAL:
                return false;
        }
        return false;
    }

    /**
     * Returns 0 unless both durations are present. The base score is the session's fixed point
     * value when the policy flag is set. Otherwise it is tiered by ring seconds against two
     * session thresholds, with a star call raising the top tier from 2 to 3. A chain of checks can
     * then zero it. For example, with thresholds of 10 and 20 seconds, a 25000 ms ring on a
     * non-star call starts at 2. It ends at 0 if the call lasted fewer seconds than
     * getCallDuration.
     */
    private int rewardUser(HashMap<String, Object> callData) {
        int points = 0;

        Integer ringVolume = (Integer) callData.get("ring_volume");
        Session session = Session.get(getApplicationContext());
        //Check here how long ring was played and how long call lasted
        Long ringDuration = (Long) callData.get("ring_duration");
        Long callDuration = (Long) callData.get("call_duration");

        if (ringDuration != null && callDuration != null) {

            // The conversion truncates, so 19999 ms becomes 19 seconds and falls short of a
            // 20-second threshold.
            ringDuration = TimeUnit.MILLISECONDS.toSeconds(ringDuration);
            Long callSeconds = TimeUnit.MILLISECONDS.toSeconds(callDuration);
            if (session.isPointPolicyFlag()) {
                points = session.getPointValue();
                Log.i("com.zalbemex", "Policy point one");
            } else {
                if (ringDuration >= session.getRingDurationTwo() && session.isStarCall()) {
                    points = 3;
                } else if (ringDuration >= session.getRingDurationTwo()) {
                    points = 2;
                } else if (ringDuration >= session.getRingDurationOne()) {
                    points = 1;
                } else {
                    points = 0;
                }
            }

            if (session.isStarCall() && !session.isPointPolicyFlag()) {
                // Math.random() is in [0,1), so times 4 and truncated it gives 0 to 3, and the
                // stored star value is 2 to 5. The star flag is cleared here, before the checks
                // below, so it is spent even when this call ends with 0 points.
                double randomValue = Math.random();
                randomValue = randomValue * 4;
                int integerRandom = (int) randomValue;
                session.setStarCallValue(integerRandom + 2);
                session.setStarCall(false);
            }
            //On sim2 don't give point
            if (session.isSimSlot2()) {
                Log.i("com.zalbemex", "Call received on sim 2");
                points = 0;
            } else {
                String callerPhoneNo = (String) callData.get("received_from");

                //Check for inner blocklist
                if (callerPhoneNo != null
                        && !Block.find(Block.class, "mobile = ?", callerPhoneNo.replaceAll("[+]", "")).isEmpty()) {
                    //No point, Block user phone no
                    if (session.isMissedPointNotification()) {
                        String bigText = "It was a promotional call. You will not get points for promotional calls";
                        String notificationTitle = "ZalbeMex Missed Point";
                        String notificationShortText = "It was a promotional call.";
                        showNotification(notificationTitle, notificationShortText, bigText);
                    }
                    points = 0;
                } else if (ringVolume == null || ringVolume < 1) {
                    points = 0;
                } else {
                    //No point if these app state conditions are true
                    if (session.getCurrentAppState() == Constants.STATE_RINGTONE_FILES_DOWNLOADED && !session.isAreaFlag() && session.isFullEmptyFlag() && !session.isAppDisable()) {
                        points = 0;
                    } else {
                        String ringToneId = (String) callData.get("ringtone_id");

                        //Check if ringtone has been changed
                        if (!session.isAppDisable()) {
                            // These early returns skip the daily caps and all notifications below.
                            // While the app is disabled, both ringtone checks are bypassed.
                            if (ringToneId == null) {
                                return 0;
                            }

                            if (session.getRingtoneUriIndex().isEmpty()) {
                                Log.i("com.zalbemex", "Ringtone has been changed, 0 reward Reward Manager >> ");
                                return 0;
                            }
                        }

                        // Both caps use strict greater-than: with exactly 50 earned today, one
                        // more call can still score. The caller cap works the same way with 10.
                        if (rewardEarnedToday() > 50) {
                            points = 0;
                        } else if (rewardEarnedTodayByNumber((String) callData.get("received_from")) > 10) {
                            points = 0;
                        } else if (ringDuration < session.getRingDurationOne()) {
                            points = 0;
                            // check for null pointer exception
                            if (callDuration != null && callDuration > 0) {
                                if (session.isNotificationPoints()) {
                                    // With a threshold of 10 seconds and a 7-second ring, the text
                                    // reads "missed a point by 3 seconds".
                                    long variance = session.getRingDurationOne() - ringDuration;
                                    String bigText = "Pick your calls a bit late to earn points, You missed a point by " + String.valueOf(variance) + " seconds!";
                                    String notificationTitle = "ZalbeMex Missed Point";
                                    String notificationShortText = "Pick your calls a bit late to earn points";
                                    if (session.isMissedPointNotification()) {
                                        showNotification(notificationTitle, notificationShortText, bigText);
                                    }
                                }
                            }
                        } else if (callSeconds < session.getCallDuration()) {
                            points = 0;
                            // check for null pointer exception
                            if (callDuration != null && callDuration > 0) {
                                if (session.isNotificationPoints()) {
                                    long variance = (session.getCallDuration()) - TimeUnit.MILLISECONDS.toSeconds(callDuration);
                                    String bigText = "Be on calls a bit more to earn points, " +
                                            "You have missed a point by " + String.valueOf(variance) + " seconds!";
                                    String notificationTitle = "ZalbeMex Missed Point";
                                    String notificationShortText = "Be on calls a bit more to earn points";
                                    if (session.isMissedPointNotification()) {
                                        showNotification(notificationTitle, notificationShortText, bigText);
                                    }
                                }
                            }
                        } else {

                            // Notify the user about the points earned for this call
                            if (!session.isAppDisable()) {
                                if (session.isNotificationPoints()) {

                                    String shortText = "Got " + points + " point for the last call";
                                    String title = "ZalbeMex Reward";
                                    // "Star Call" is used only without the policy flag and only
                                    // for exactly 3 points; any other score keeps "ZalbeMex
                                    // Reward".
                                    if (!session.isPointPolicyFlag()) {
                                        if (points >= 3) {
                                            if (points == 3) {
                                                title = "Star Call";
                                            }
                                        }
                                    }
                                    // The ringtone id is used as a campaign id for the Ringtone
                                    // lookup in showRingtoneNotification.
                                    showRingtoneNotification(title, shortText, ringToneId);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Log.i("com.zalbemex", "ringDuration or callDuration is null");
        }

        return points;
    }

    /**
     * Posts under id 0, replacing any earlier per-call notification, and tapping it opens
     * SplashScreen.
     */
    private void showNotification(String notificationTitle, String notificationShortText, String bigText) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_white_24dp)
                .setLargeIcon(icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationShortText)
                .setStyle(new NotificationCompat.BigTextStyle(builder)
                        .bigText(bigText))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, SplashScreen.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Starts with a plain notification that opens SplashScreen. If a Ringtone row has this
     * campaign_id, it is rebuilt with a big picture when a local image decodes, or with big text
     * when only text exists. The rebuilt versions vibrate. With no matching row, the plain one is
     * posted.
     */
    private void showRingtoneNotification(String notificationTitle, String notificationShortText, String campaignId) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);

        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigPictureStyle bigPictureStyle;
        NotificationCompat.Builder mBuilder;
        NotificationCompat.BigTextStyle bigTextStyle;

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                .setLargeIcon(icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationShortText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, SplashScreen.class);

        String bigText = "";
        String notificationImage = "";
        int notificationFlag = 0;
        Bitmap bitmap = null;

        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "campaign_id = ?", campaignId);
        if (ringtones.size() > 0) {
            bigText = ringtones.get(0).getNotificationText();
            try {
                // The stored image URL is URL-decoded, and only its last path segment is used to
                // find a local file. For example, ".../img/banner.png" becomes "banner.png" in the
                // FilesManager application directory.
                notificationImage = URLDecoder.decode(ringtones.get(0).getNotificationImage(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.i("com.zalbemex", "decode error, reward manager " + ex.getMessage());
                notificationImage = "";
            }

            if (!notificationImage.isEmpty()) {
                int lastIndex = notificationImage.lastIndexOf("/");
                String fileName = notificationImage.substring(lastIndex + 1);
                notificationImage = getRingToneFile(fileName);
                try {
                    // BitmapFactory.decodeFile returns null for a missing or unreadable file,
                    // which sends the code to the text-style branch below.
                    bitmap = BitmapFactory.decodeFile(notificationImage);
                } catch (Exception ex) {
                    Log.i("com.zalbemex", "error in getting picture from file path " + ex.getMessage());
                    bitmap = null;
                }
            }
            if (notificationImage.isEmpty() || bitmap == null) {
                // With no image and empty text, the plain builder from above is kept, without
                // vibration.
                if (!bigText.isEmpty()) {
                    bigTextStyle = new NotificationCompat.BigTextStyle(builder).bigText(bigText);
                    mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                            .setLargeIcon(icon)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationShortText)
                            .setStyle(bigTextStyle)
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{1000, 1000})
                            .setAutoCancel(true);
                }
            } else {
                bigPictureStyle = new NotificationCompat.BigPictureStyle(builder).bigPicture(bitmap).setSummaryText(notificationShortText);
                mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_redeem_white_24dp)
                        .setLargeIcon(icon)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationShortText)
                        .setStyle(bigPictureStyle)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(new long[]{1000, 1000})
                        .setAutoCancel(true);
            }
            notificationFlag = ringtones.get(0).getNotificationFlag();

            // The detail activity is opened when the global flag is set or this ringtone's flag is
            // 1. The analytics event labelled notification_click is sent when the notification is
            // built, not when it is tapped.
            if (Session.current().isGlobalNotificationFlag() || notificationFlag == 1) {
                resultIntent = new Intent(this, RingtoneDetailActivity.class);
                resultIntent.putExtra("ClassId", campaignId);
                // Obtain the shared Tracker instance.
                Application application = (Application) getApplication();
                Tracker tracker = application.getDefaultTracker();
                // Build and send an Event.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("user_action")
                        .setAction("notification_click")
                        .setLabel("ad_detail")
                        .build());
            }
        }

        // Request code 1 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent has its
        // extras replaced, so the ClassId always reflects the latest campaign.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Resolves a bare file name inside FilesManager's application directory.
     */
    private String getRingToneFile(String fileName) {
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName).getAbsolutePath();
    }

    private boolean isFileExists(String fileName) {
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName).exists();
    }

    /**
     * Sums reward_earned over ReceivedCall rows since today's start timestamp for this caller. Any
     * exception is counted as 0 earned.
     */
    private int rewardEarnedTodayByNumber(String phoneNo) {
        int total = 0;
        try {
            DBAdapter dbManager = new DBAdapter();
            total = dbManager.sumQuery(getApplicationContext(), "reward_earned", ReceivedCall.getTableName(ReceivedCall.class), "where time_stamp>=? and received_from=?", new String[]{String.valueOf(Utilities.getTodayTimestamp()), phoneNo});
        } catch (Exception ex) {
            Log.i("com.zalbemex", "Null pointer exception at sumQuery1 " + ex.getMessage());
            total = 0;
        }
        return total;
    }

    /**
     * Same sum as above across all callers. A failing query returns 0, so the cap check in
     * rewardUser then passes.
     */
    private int rewardEarnedToday() {
        int total = 0;
        try {
            DBAdapter dbManager = new DBAdapter();
            total = dbManager.sumQuery(getApplicationContext(), "reward_earned", ReceivedCall.getTableName(ReceivedCall.class), "where time_stamp>=?", new String[]{String.valueOf(Utilities.getTodayTimestamp())});
            Log.i("com.zalbemex", "reward earned today> " + String.valueOf(total));
        } catch (Exception ex) {
            Log.i("com.zalbemex", "Null pointer exception at sumQuery2 " + ex.getMessage());
            total = 0;
        }
        return total;
    }

    /**
     * Hands the ringtone id and the reward, which onHandleIntent has already put into the map, to
     * RingtoneService with the action "rotate_ringtone".
     */
    private void rotateRingtone(Map<String, Object> callData) {
        Intent intent = new Intent(getApplicationContext(), RingtoneService.class);
        intent.putExtra("ringtone_id", (String) callData.get("ringtone_id"));
        intent.putExtra("reward_earned", (Integer) callData.get("reward_earned"));
        intent.putExtra("action", "rotate_ringtone");
        startService(intent);
    }

    /**
     * Notifies only the highest step in 50/250/100/500/1000 that the total has reached above the
     * stored milestone, and stores that step. For example, a milestone of 50 with a total of 600
     * jumps to 500 and skips 100 and 250. Once the milestone reaches 1000 nothing more is posted.
     * A total with no new step returns without a notification.
     */
    private void rewardNotification(int currentPoint) {
        Context context = getApplicationContext();
        Session session = Session.get(context);
        int milestone = session.getRewardMileStone();
        String bigText = "";

        if (milestone < 1000) { //parse value only when current milestone is less then 1000

            if (currentPoint >= 1000 && milestone < 1000) {
                bigText = "Congratulations! You've reached 1000 points on ZalbeMex";
                session.setRewardMilestone(1000);
            } else if (currentPoint >= 500 && milestone < 500) {
                bigText = "Congratulations! You've reached 500 points on ZalbeMex";
                session.setRewardMilestone(500);
            } else if (currentPoint >= 250 && milestone < 250) {
                bigText = "Congratulations! You've reached 250 points on ZalbeMex";
                session.setRewardMilestone(250);
            } else if (currentPoint >= 100 && milestone < 100) {
                bigText = "Congratulations! You've reached 100 points on ZalbeMex";
                session.setRewardMilestone(100);
            } else if (currentPoint >= 50 && milestone < 50) {
                bigText = "Congratulations! You've reached 50 points on ZalbeMex";
                session.setRewardMilestone(50);
            } else {
                return;
            }

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                    .setLargeIcon(icon)
                    .setContentTitle("ZalbeMex Reward Milestone")
                    .setContentText(bigText)
                    .setStyle(new NotificationCompat.BigTextStyle(builder)
                            .bigText(bigText))
                    .setWhen(System.currentTimeMillis())
                    .setVibrate(new long[]{700, 700})
                    .setAutoCancel(true);

            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent resultIntent = new Intent(context, SplashScreen.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            // Id 2 keeps milestone notifications separate from per-call ones at id 0.
            notificationManager.notify(2, mBuilder.build());
        }
    }
}
