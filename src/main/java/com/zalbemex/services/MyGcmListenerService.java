/*
 * Handles incoming push messages, where each message's "message" value picks a branch that starts
 * a background service, removes ringtone campaigns and reports them to the server, credits the
 * locally stored user's cash or points, or posts a status-bar notification. onMessageReceived
 * first advances the session's notification id, then hands the bundle to createNotification. Every
 * notification posted there uses that id, so a new item replaces an older one only once the id
 * wraps. Five branches skip a message whose gcmId equals the one last stored in the session. The
 * removal branch keeps its chosen campaigns in a field and finishes asynchronously in a Retrofit
 * callback built through getRestInterface.
 */
package com.zalbemex.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonObject;
import com.zalbemex.Constants;
import com.zalbemex.FilesManager;
import com.zalbemex.R;
import com.zalbemex.Session;
import com.zalbemex.SplashScreen;
import com.zalbemex.adapters.ServerSyncAdapter;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;
import com.zalbemex.rest.RestInterface;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Bundle key whose value selects the branch in createNotification; the other constants are the
     * values it is compared against, and APP_UNINSTALL_MESSAGE is matched as a whole sentence.
     */
    private static final String MESSAGE = "message";
    private static final String REFRESH_CAMPAIGNS = "RINGTONE_AVAILABLE";
    private static final String RINGTONE_CAMPAIGN_REMOVAL = "RINGTONE_REMOVAL";
    private static final String RECHARGE_SUCCESSFULL = "RECHARGE_SUCCESSFULL";
    private static final String GENERAL_IMAGE_NOTIFICATION = "GENERAL_IMAGE_NOTIFICATION";
    private static final String APP_INSTALL_POINT = "APP_INSTALL_POINT";
    private static final String APP_UNINSTALL_MESSAGE = "Keep using Zalbemex and earn free recharges";
    private static final String APP_STATE_FOUR = "APP_STATE_FOUR";
    private static final String ADD_REFERRAL_POINT = "ADD_REFERRAL_POINT";
    private static final String ADD_ZALBEMEX_CASH = "ADD_ZALBEMEX_CASH";
    private static final String POINTS_RETURNED = "POINTS_RETURNED";
    private static final String SERVER_SYNC_GCM = "SERVER_SYNC_GCM";
    /**
     * Campaign ids chosen by the latest RINGTONE_CAMPAIGN_REMOVAL message; reassigned on every
     * such message, so the success callback reads a local copy of the reference rather than this
     * field.
     */
    ArrayList campaignsToRemove;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // An empty bundle carries no branch to run, so it neither advances the notification id nor
        // posts anything.
        if (!data.isEmpty()) {
            Session session = Session.current();
            // Cycles the shared notification id: below the session maximum it goes up by one, at
            // or above it resets to 10. With a maximum of 20, id 12 becomes 13 and id 20 becomes
            // 10, so later notifications reuse ids from 10 upward and replace the items that held
            // them.
            if(session.getNotificationUniqueId() < session.getMaxNotificationCount()){
                session.setNotificationUniqueId(session.getNotificationUniqueId()+1);
            }
            else{
                session.setNotificationUniqueId(10);
            }
            // The message value may be null; createNotification then does nothing.
            String message = data.getString(MESSAGE);
            createNotification(message, data, session);
        }
    }

    /**
     * Asks RingtoneService for campaign info without downloading ringtone files, passing the
     * session's last update time along.
     */
    private void refreshCampaigns(Session session) {
        Intent intent = new Intent(getApplicationContext(), RingtoneService.class);
        intent.putExtra("action", "get_info");
        intent.putExtra("downloadRingtoneTrue", "0");
        intent.putExtra("lastUpdatedTime", session.getLastUpdatedTime());
        startService(intent);
        Log.i("com.zalbemex", "Sync ringtone on full_empty_gcm");
    }

    /**
     * The session token id is bumped on every accepted sync push, before the service is started.
     */
    private void serverSync(Session session){
        Log.i("com.zalbemex", "Refresh_Points_GCM");
        session.setTokenId(session.getTokenId() + 1);
        Intent intent = new Intent(getApplicationContext(), ServerSyncService.class);
        intent.putExtra("action", "sync_server");
        getApplicationContext().startService(intent);
    }

    /**
     * Dispatches on the message value; a null or empty title posts nothing. Cases either act
     * silently or post a notification under the id set in onMessageReceived.
     */
    private void createNotification(String title, Bundle data, Session session) {
        Bitmap largeIcon;
        if (title != null && !title.isEmpty()) {
            String gcmUniqueId;
            switch (title) {
                case REFRESH_CAMPAIGNS:
                    // Duplicate guard: a gcmId equal, ignoring case, to the stored one ends the
                    // case early, a new one is stored first, and a message with no gcmId always
                    // runs. The same pattern recurs in four other cases.
                    gcmUniqueId = data.getString("gcmId");
                    if (gcmUniqueId != null) {
                        if (!session.getGcmUniqueId().equalsIgnoreCase(gcmUniqueId)) {
                            session.setGcmUniqueId(gcmUniqueId);
                        } else {
                            break;
                        }
                    }
                    refreshCampaigns(session);
                    break;
                case SERVER_SYNC_GCM:
                    gcmUniqueId = data.getString("gcmId");
                    if (gcmUniqueId != null) {
                        if (!session.getGcmUniqueId().equalsIgnoreCase(gcmUniqueId)) {
                            session.setGcmUniqueId(gcmUniqueId);
                        } else {
                            break;
                        }
                    }
                    serverSync(session);
                    break;
                case RINGTONE_CAMPAIGN_REMOVAL:
                    gcmUniqueId = data.getString("gcmId");
                    if (gcmUniqueId != null) {
                        if (!session.getGcmUniqueId().equalsIgnoreCase(gcmUniqueId)) {
                            session.setGcmUniqueId(gcmUniqueId);
                        } else {
                            break;
                        }
                    }
                    // totalCount caps how many non-skipped campaigns may stay, and skipCampaign
                    // and removeCampaign are comma-separated id lists. A missing or non-numeric
                    // totalCount throws here, before anything is removed.
                    final int totalCount = Integer.parseInt(data.getString("totalCount"));
                    final String skipCampaign = data.getString("skipCampaign");
                    final String removeCampaign = data.getString("removeCampaign");
                    Log.i("com.zalbemex", "remove current ringtone and notify server " + totalCount + "," + skipCampaign + "," + removeCampaign);
                    // Only rows with a positive ring count are live; rows set to 0 by an earlier
                    // removal are left out here, and this same list is reused by the callback
                    // below.
                    final List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
                    ArrayList<String> campaignIdArray = new ArrayList<>();
                    ArrayList<Float> impressionsArray;
                    String aId;
                    String dId;
                    // one entry per campaign, however many ringtone rows it has
                    for (Ringtone ringtone : ringtones) {
                        if (!campaignIdArray.contains(ringtone.getCampaignID()))
                            campaignIdArray.add(ringtone.getCampaignID());
                    }
                    Log.i("com.zalbemex", "current campaigns >> " + campaignIdArray.toString());
                    // Skipped ids leave the working list, so they are neither removed nor counted
                    // against totalCount. Example: live [A, B, C, D] with skip "B" gives [A, C,
                    // D].
                    for (String skipCam : skipCampaign.split(",")) {
                        Log.i("com.zalbemex", "skipCampaign >> " + skipCam);
                        if (campaignIdArray.contains(skipCam)) {
                            campaignIdArray.remove(skipCam);
                        }
                    }
                    Log.i("com.zalbemex", "current campaigns >> " + campaignIdArray.toString());
                    campaignsToRemove = new ArrayList<>();
                    // Requested ids that are live move from the working list into
                    // campaignsToRemove; ids that are not live are ignored. Continuing the
                    // example, remove "C" gives [C] to remove and [A, D] left.
                    for (String removeCam : removeCampaign.split(",")) {
                        Log.i("com.zalbemex", "removeCampaign >> " + removeCam);
                        if (campaignIdArray.contains(removeCam)) {
                            campaignsToRemove.add(removeCam);
                            campaignIdArray.remove(removeCam);
                        }
                    }
                    // If more than totalCount remain, entries from the front of the list are
                    // removed too. With [A, D] left and totalCount 1, A is added, giving [C, A] to
                    // remove and [D] kept.
                    if (campaignIdArray.size() > totalCount) {
                        //have to delete more campaigns
                        campaignsToRemove = removeMoreCampaigns(campaignIdArray, campaignsToRemove, totalCount);
                        Log.i("com.zalbemex", "Final list of campaigns to be removed>>> " + campaignsToRemove.toString());
                    }
                    if (campaignsToRemove.size() > 0) {
                        // this message's list: a later message replaces the field before the answer
                        final ArrayList removedCampaigns = campaignsToRemove;
                        // One impression value per ringtone row of a removed campaign, in query
                        // order, so a campaign with two rows contributes two numbers.
                        impressionsArray = new ArrayList<>();
                        for (Ringtone ringtone : ringtones) {
                            if (campaignsToRemove.contains(ringtone.getCampaignID())) {
                                impressionsArray.add(Float.valueOf(ringtone.getTotalRingCount()));
                            }
                        }
                        // Prefixing an empty string turns a null ANDROID_ID into the text "null"
                        // rather than a null property.
                        aId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        dId = session.getTmDid();
                        JsonObject params = new JsonObject();
                        params.addProperty("uid", session.getCurrentUserId());
                        // Both lists are sent in their toString form, such as "[C, A]" and "[3.0,
                        // 5.0]".
                        params.addProperty("campaign_id", campaignsToRemove.toString());
                        params.addProperty("returnedImpressions", impressionsArray.toString());
                        params.addProperty("aId", aId);
                        params.addProperty("dId", dId);
                        params.addProperty("crashlyticsKey", session.getCrashlyticsKey());
                        params.addProperty("mode", "AUTO");

                        // The removal is reported first. Local rows and files change only on
                        // success, so after a failure the campaigns stay live and a later message
                        // can select them again.
                        ServerSyncAdapter.get().removeAd(getRestInterface(), new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                Log.i("com.zalbemex", "Remove ringtone here ");
                                for (Ringtone ringtone : ringtones) {
                                    if (removedCampaigns.contains(ringtone.getCampaignID())) {
                                        // Setting the count to 0 rather than deleting the row is
                                        // what drops it from the "total_ring_count > ?" queries.
                                        ringtone.setTotalRingCount(0.0f);
                                        ringtone.save();
                                        try {
                                            // Files are stored under their last URL path segment
                                            // in the app directory, so the decoded path is cut
                                            // after its final slash before deletion. Exceptions
                                            // are caught per row, so one bad path doesn't stop the
                                            // remaining rows.
                                            String ringPath = URLDecoder.decode(ringtone.getRingtonePath(), "UTF-8");
                                            ringPath = ringPath.substring(ringPath.lastIndexOf('/') + 1);
                                            boolean ringtoneDeleted = getRingToneFile(ringPath).delete();
                                            Log.i("com.zalbemex", "ringtone deleted " + ringtoneDeleted);
                                            if (!ringtone.getNotificationImage().isEmpty()) {
                                                String imgPath = URLDecoder.decode(ringtone.getNotificationImage(), "UTF-8");
                                                imgPath = imgPath.substring(imgPath.lastIndexOf('/') + 1);
                                                boolean imageDeleted = getRingToneFile(imgPath).delete();
                                                Log.i("com.zalbemex", "image deleted " + imageDeleted);
                                            }
                                        } catch (Exception e) {
                                            Log.i("com.zalbemex", "error ringtone delete gcm service activity");
                                        }
                                    }
                                }
                                // Re-queries after the updates only to log which campaigns are
                                // still live.
                                List<Ringtone> remainingRingtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
                                for (Ringtone ringtone : remainingRingtones) {
                                    Log.i("com.zalbemex", "remaining ringtone>> " + ringtone.getCampaignID());
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e("com.zalbemex", "Error remove ad gcm " + error.getMessage());
                            }
                        }, params);

                    } else {
                        Log.i("com.zalbemex", "No campaigns to remove");
                    }

                    break;
                case RECHARGE_SUCCESSFULL:
                    // The image is fetched synchronously on the service thread; an IOException
                    // ends the case without a notification.
                    String imageUrl = data.getString("url");
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                    Bitmap bitmapOfImage;
                    try {
                        InputStream imageStream = (InputStream) new URL(imageUrl).getContent();
                        bitmapOfImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                    } catch (IOException io) {
                        Log.i("com.zalbemex", "error in getting picture from url " + io.getMessage());
                        break;
                    }
                    // The launcher bitmap is the large icon, while the downloaded image fills the
                    // expanded picture view.
                    NotificationCompat.Builder rechargeBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                    .setLargeIcon(largeIcon)
                                    .setContentTitle("Recharge Successful")
                                    .setContentText("Thank you for using ZalbeMex!")
                                    .setStyle(new NotificationCompat.BigPictureStyle(builder)
                                            .bigPicture(bitmapOfImage)
                                            .setSummaryText("Thank you for using ZalbeMex!"))
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true);
                    // Tapping opens the app's store listing rather than the app itself.
                    Intent rechargeIntent = new Intent(Intent.ACTION_VIEW);
                    rechargeIntent.setData(Uri.parse("market://details?id=com.zalbemex"));
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Request code 1 with FLAG_UPDATE_CURRENT: an equal intent under the same code
                    // reuses one PendingIntent and updates its extras.
                    PendingIntent rechargePendingIntent = PendingIntent.getActivity(this, 1, rechargeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rechargeBuilder.setContentIntent(rechargePendingIntent);
                    nm.notify(session.getNotificationUniqueId(), rechargeBuilder.build());
                    Log.i("com.zalbemex", "Recharge Successful");
                    break;
                case ADD_REFERRAL_POINT:
                    gcmUniqueId = data.getString("gcmId");
                    if (gcmUniqueId != null) {
                        if (!session.getGcmUniqueId().equalsIgnoreCase(gcmUniqueId)) {
                            session.setGcmUniqueId(gcmUniqueId);
                        } else {
                            break;
                        }
                    }
                    // Crediting needs the local user row; without one the case does nothing, not
                    // even a notification.
                    User user = User.findById(User.class, session.getDbUserId());
                    if (user != null) {
                        try {
                            // Balances are stored as strings and parsed here. Any parse failure,
                            // or a missing points, cash or time value in the campaign branch,
                            // lands in the catch below and skips the rest of the case.
                            float userCash = Float.parseFloat(user.getZalbemexCash());
                            int userRewardPoint = Integer.parseInt(user.getRewardPoint());
                            // With the referral campaign on, the message carries cash and points.
                            // With it off, only a plain new-friend notification is posted and
                            // balances are untouched.
                            if (session.getReferralCampaignStatus()) {
                                String message = "Yay!";
                                String refPoints = data.getString("points").trim();
                                String refCash = data.getString("cash").trim();
                                Long referralTimeStamp = Long.valueOf(data.getString("time"));
                                // Only messages stamped after the session's last refresh time
                                // change the stored balances; older ones still post the
                                // notification. Example: cash "10" and points "50" on balances 5.0
                                // and 100 store "15.0" and "150" with the text "Yay! You have
                                // received ₹10 cash. You have received 50 points."
                                if (referralTimeStamp > session.getLastRefreshTime()) {
                                    if (refCash.length() > 0) {
                                        message += " You have received ₹" + refCash + " cash.";
                                        userCash = userCash + Float.parseFloat(refCash);
                                    }
                                    if (refPoints.length() > 0) {
                                        message += " You have received " + refPoints + " points.";
                                        userRewardPoint = userRewardPoint + Integer.parseInt(refPoints);

                                    }
                                    user.setZalbemexCash("" + userCash);
                                    user.setRewardPoint("" + userRewardPoint);
                                    user.save();
                                }
                                // Shown only when referral notifications are enabled in the
                                // session.
                                if (session.isNotificationReferral()) {
                                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(this)
                                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                                    .setLargeIcon(largeIcon)
                                                    .setContentTitle("ZalbeMex Referral Reward")
                                                    .setContentText(message)
                                                    .setStyle(new NotificationCompat.BigTextStyle(builder)
                                                            .bigText(message + "\n" + "Refer more friends to earn more rewards!"))
                                                    .setWhen(System.currentTimeMillis())
                                                    .setAutoCancel(true);
                                    NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    PendingIntent pending = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(pending);
                                    notManager.notify(session.getNotificationUniqueId(), mBuilder.build());
                                }
                            } else {
                                if (session.isNotificationReferral()) {
                                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(this)
                                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                                    .setLargeIcon(largeIcon)
                                                    .setContentTitle("ZalbeMex Referral")
                                                    .setContentText("Yay! Your one more friend on ZalbeMex")
                                                    .setWhen(System.currentTimeMillis())
                                                    .setAutoCancel(true);
                                    NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    PendingIntent pending = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(pending);
                                    notManager.notify(session.getNotificationUniqueId(), mBuilder.build());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("com.zalbemex", "Error in gcm service " + e.getMessage());
                        }
                    }
                    break;
                case ADD_ZALBEMEX_CASH:
                    gcmUniqueId = data.getString("gcmId");
                    if (gcmUniqueId != null) {
                        if (!session.getGcmUniqueId().equalsIgnoreCase(gcmUniqueId)) {
                            session.setGcmUniqueId(gcmUniqueId);
                        } else {
                            break;
                        }
                    }
                    user = User.findById(User.class, session.getDbUserId());
                    if (user != null) {
                        try {
                            // Same timestamp rule as the referral case, but here the notification
                            // is always posted and the user is saved even when the balance is
                            // unchanged.
                            float zalbemexCash = Float.parseFloat(user.getZalbemexCash());
                            float accountAddition = Float.parseFloat(data.getString("points"));
                            String cashAdditionMessage = data.getString("title");
                            Long cashTimeStamp = Long.valueOf(data.getString("time"));
                            if (cashTimeStamp > session.getLastRefreshTime()) {
                                Log.i("com.zalbemex", "updating cash");
                                zalbemexCash = zalbemexCash + accountAddition;
                            }
                            // Without a title the text is built from the parsed float, so 5
                            // appears as "₹5.0".
                            if (cashAdditionMessage == null || cashAdditionMessage.isEmpty()) {
                                cashAdditionMessage = "Yayy! You have received ₹" + accountAddition + " cash!";
                            }
                            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                            .setLargeIcon(largeIcon)
                                            .setContentTitle("ZalbeMex Cash Reward")
                                            .setContentText(cashAdditionMessage)
                                            .setStyle(new NotificationCompat.BigTextStyle(builder)
                                                    .bigText(cashAdditionMessage))
                                            .setWhen(System.currentTimeMillis())
                                            .setAutoCancel(true);
                            NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            PendingIntent pending = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(pending);
                            notManager.notify(session.getNotificationUniqueId(), mBuilder.build());
                            // The balance is saved after notify, so an exception while building or
                            // posting the notification skips the save.
                            user.setZalbemexCash(zalbemexCash + "");
                            user.save();
                        } catch (Exception e) {
                            Log.e("com.zalbemex", "Error in gcm service ", e);
                        }
                    }
                    break;
                case GENERAL_IMAGE_NOTIFICATION:
                    String imageUrl2 = data.getString("url");
                    String notificationText2 = data.getString("title");
                    // The class value is a name relative to the com.zalbemex package and defaults
                    // to SplashScreen. An unknown name throws in Class.forName, is caught below,
                    // and nothing is posted.
                    String className = data.getString("class") != null? "com.zalbemex." + data.getString("class") : "com.zalbemex.SplashScreen";
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                    try {
                        Intent intent = new Intent(this, Class.forName(className));
                        // classId is forwarded as the "ClassId" extra for the screen that opens.
                        if(data.getString("classId") != null){
                            intent.putExtra("ClassId", data.getString("classId"));
                        }
                        // A failed image download also ends in the catch without a notification.
                        InputStream imageStream2 = (InputStream) new URL(imageUrl2).getContent();
                        Bitmap bitmapOfImage2 = BitmapFactory.decodeStream(imageStream2);
                        imageStream2.close();
                        NotificationCompat.Builder mBuilder2 =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                        .setLargeIcon(largeIcon)
                                        .setContentTitle("ZalbeMex")
                                        .setContentText(notificationText2)
                                        .setStyle(new NotificationCompat.BigPictureStyle(builder)
                                                .bigPicture(bitmapOfImage2)
                                                .setSummaryText(notificationText2))
                                        .setWhen(System.currentTimeMillis())
                                        .setAutoCancel(true);
                        NotificationManager notManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // the notification's own request code, so a later one doesn't replace its item
                        PendingIntent pending2 = PendingIntent.getActivity(this, session.getNotificationUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder2.setContentIntent(pending2);
                        notManager2.notify(session.getNotificationUniqueId(), mBuilder2.build());
                        Log.i("com.zalbemex", "General image notification shown");
                    } catch (Exception e) {
                        Log.i("com.zalbemex", "error in general image notification " + e.getMessage());
                    }
                    break;
                // Matches a message whose value is that whole sentence; it is only logged.
                case APP_UNINSTALL_MESSAGE:
                    Log.i("com.zalbemex", "App uninstall check!");
                    break;
                case APP_STATE_FOUR:
                    // Clears every stored ringtone and sets the app state before asking
                    // RingtoneService for campaign info again. Existing users get the forced flag
                    // and new users don't. No gcmId guard applies here.
                    Ringtone.deleteAll(Ringtone.class);
                    session.setCurrentAppState(Constants.STATE_USER_WITH_USERID);
                    Intent intent = new Intent(getApplicationContext(), RingtoneService.class);
                    intent.putExtra("action", "get_info");
                    if(!session.isNewUser()) intent.putExtra("forced", true);
                    intent.putExtra("downloadRingtoneTrue", "0");
                    intent.putExtra("lastUpdatedTime", session.getLastUpdatedTime());
                    startService(intent);
                    Log.i("com.zalbemex", "App state four");
                    break;
                case APP_INSTALL_POINT:
                    // The points text goes straight into the title, so "5" gives "Congratulations!
                    // 5 Rs. earned".
                    String points = data.getString("points");
                    String appMessage = "Congratulations! " + points + " Rs. earned";
                    Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                    // No gcmId guard here. The cash credit depends only on the time stamp, and the
                    // notification posts even without a local user.
                    user = User.findById(User.class, session.getDbUserId());
                    if (user != null) {
                        Long pointTimeStamp = Long.valueOf(data.getString("time"));
                        if (pointTimeStamp > session.getLastRefreshTime()) {
                            Log.i("com.zalbemex", "updating install cash");
                            float zalbemexCash = Float.parseFloat(user.getZalbemexCash()) + Float.parseFloat(data.getString("points"));
                            user.setZalbemexCash("" + zalbemexCash);
                            user.save();
                        }
                    }
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                    .setLargeIcon(mBitmap)
                                    .setContentTitle(appMessage)
                                    .setContentText("Your action was confirmed by " + data.getString("app") + ". Open ZalbeMex to check your PT cash.")
                                    .setStyle(new NotificationCompat.BigTextStyle(builder)
                                            .bigText("Your action was confirmed by " + data.getString("app") + ". Open ZalbeMex to check your PT cash."))
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                    notificationManager.notify(session.getNotificationUniqueId(), mBuilder.build());
                    break;
                case POINTS_RETURNED:
                    // Only informs the user; no balance is changed, and the text asks for a manual
                    // refresh.
                    String points2 = data.getString("points");
                    String messageInfo = "We have returned your " + points2 + " points.";
                    Bitmap pBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                    NotificationCompat.Builder pbuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                    .setLargeIcon(pBitmap)
                                    .setContentTitle("ZalbeMex Points Returned")
                                    .setContentText(messageInfo)
                                    .setStyle(new NotificationCompat.BigTextStyle(builder)
                                            .bigText(messageInfo + "\nPlease refresh points from the app!"))
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true);
                    NotificationManager pnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent ppendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    pbuilder.setContentIntent(ppendingIntent);
                    pnotificationManager.notify(session.getNotificationUniqueId(), pbuilder.build());
                    break;
                default:
                    // Any other message value becomes the notification title, with the "big" value
                    // as its text.
                    Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                    String bigMessage = data.getString("big");
                    NotificationCompat.Builder genBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                    .setLargeIcon(sampleBitmap)
                                    .setContentTitle(title)
                                    .setContentText(bigMessage)
                                    .setStyle(new NotificationCompat.BigTextStyle(builder)
                                            .bigText(bigMessage))
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true);
                    NotificationManager gnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent gpendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    genBuilder.setContentIntent(gpendingIntent);
                    gnotificationManager.notify(session.getNotificationUniqueId(), genBuilder.build());
                    break;
            }
        }
    }

    NotificationCompat.Builder builder;

    /**
     * Moves the first entry of allCampaign to toBeRemoved and recurses until at most totalCount
     * entries remain. Both lists are changed in place and toBeRemoved is returned. The caller must
     * ensure allCampaign holds more than totalCount entries, because index 0 is read before any
     * check.
     */
    ArrayList removeMoreCampaigns(ArrayList allCampaign, ArrayList toBeRemoved, int totalCount) {
        toBeRemoved.add(allCampaign.get(0));
        allCampaign.remove(0);
        if (allCampaign.size() > totalCount)
            return removeMoreCampaigns(allCampaign, toBeRemoved, totalCount);
        else
            return toBeRemoved;
    }

    /**
     * Builds a fresh client and adapter on each call, pointed at Constants.API_URL, with 60-second
     * connect and read timeouts and request logging off.
     */
    private RestInterface getRestInterface() {
        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(60, TimeUnit.SECONDS);
        okClient.setConnectTimeout(60, TimeUnit.SECONDS);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Constants.API_URL)
                .setClient(new OkClient(okClient))
                .build();
        return restAdapter.create(RestInterface.class);
    }

    /**
     * Resolves a bare file name inside the application directory given by FilesManager.
     */
    private File getRingToneFile(String fileName) {
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName);
    }
}
