/*
 * Runs as a queued background service that picks one of three jobs from the "action" extra:
 * fetching ringtone campaign info from the REST API, resetting daily ring counts when the day
 * changes, or rotating the active ringtone through RingtoneManager. A successful fetch merges the
 * received campaigns into the local Ringtone table by campaign id. It then queues their audio and
 * notification-image files with DownloadManager from an AsyncTask, requests a rotation by sending
 * this service a new intent, and sets daily repeating alarms for short-window campaigns. Progress
 * is shared through Session (app state, downloading flag, request count), and the outcome is
 * posted as a RingtoneLoaderEvent on EventBus.
 */
package com.zalbemex.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalbemex.Constants;
import com.zalbemex.DBAdapter;
import com.zalbemex.FilesManager;
import com.zalbemex.RingtoneManager;
import com.zalbemex.Session;
import com.zalbemex.adapters.RingtonesAdapter;
import com.zalbemex.events.RingtoneLoaderEvent;
import com.zalbemex.models.Ringtone;
import com.zalbemex.receivers.AlarmReceiver;
import com.zalbemex.rest.RestInterface;
import com.zalbemex.rest.RestResponse;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RingtoneService extends IntentService {
    /**
     * Extra key whose value selects the action; the three values below are matched
     * case-insensitively in onHandleIntent.
     */
    public static final String INTENT_ACTION = "action";
    public static final String ACTION_GET_INFO = "get_info";
    public static final String ACTION_DAY_CHANGED = "day_changed";
    public static final String ACTION_ROTATE_RINGTONE = "rotate_ringtone";

    public RingtoneService() {
        super("RingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null, which matches no branch because equalsIgnoreCase is called
        // on the constants, so such an intent is ignored.
        final String action = intent.getStringExtra(INTENT_ACTION);
        if (ACTION_GET_INFO.equalsIgnoreCase(action)) {
            // These extras are passed straight through to the info request; "forced" defaults to
            // false and the two strings may be null.
            final boolean forceDownload = intent.getBooleanExtra("forced", false);
            final String downloadRingtoneTrue = intent.getStringExtra("downloadRingtoneTrue");
            final String lastUpdatedTime = intent.getStringExtra("lastUpdatedTime");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    getRingtonesInfo(forceDownload, downloadRingtoneTrue, lastUpdatedTime);
                }
            });
            // run() executes the Runnable on the current thread, so the fetch runs inside
            // onHandleIntent rather than on the new Thread.
            t.run();
        } else if (ACTION_DAY_CHANGED.equalsIgnoreCase(action)) {
            onDayChanged();
        } else if (ACTION_ROTATE_RINGTONE.equalsIgnoreCase(action)) {
            // Any exception from the rotation is caught and only logged, so the service goes on to
            // the next queued intent.
            try {
                String cid = intent.getStringExtra("ringtone_id");
                // rotateRingtone below sends reward 0 and no "ringtone_id", so cid is null for
                // those requests.
                int rewardEarned = intent.getIntExtra("reward_earned", 0);
                RingtoneManager mgr = new RingtoneManager(getApplicationContext());
                mgr.rotateRingtone(cid, rewardEarned);
            } catch (Exception e) {
                Log.i("com.zalbemex", "Null error" + e.getMessage());
            }
        }
    }

    private void onDayChanged() {
        DBAdapter adapter = new DBAdapter();
        // Writes 0 into daily_ring_count in the Ringtone table, passing null for both selection
        // arguments.
        adapter.setColumnIntValue(getApplicationContext(), "daily_ring_count", 0, Ringtone.getTableName(Ringtone.class), null, null);
        adapter.closeDB();
        Session.current().setPartialNotificationFlag(true);
    }

    private RestInterface getRestInterface() {
        // A new Retrofit RestAdapter is built on every call, with logging off, against
        // Constants.API_URL.
        return new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint(Constants.API_URL).build().create(RestInterface.class);
    }

    private void getRingtonesInfo(final boolean forceDownload, final String downloadRingtoneTrue, final String lastUpdatedTime) {
        final Session session = Session.get(getApplicationContext());
        RestInterface restInterface = getRestInterface();
        // The last five arguments follow the callback: force flag, the session's Crashlytics key,
        // the download flag string and the last updated time.
        RingtonesAdapter.get().getRingTonesInfo(session.getCurrentUserId(), restInterface, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // A null body returns without posting any event, so listeners waiting on
                // RingtoneLoaderEvent get nothing here.
                if (jsonObject == null) {
                    Log.i("com.zalbemex", "zalbemex_ringtone_download null");
                    return;
                } else {
                    RingtoneLoaderEvent event = new RingtoneLoaderEvent();
                    RestResponse rsp = new RestResponse(jsonObject);
                    // An error response also returns without an event.
                    if (rsp.isError()) {
                        return;
                    }
                    JsonObject body = rsp.getBody();
                    // Any value above 0 marks a ringtone as assigned; 0 or negative leaves the
                    // event flag at its default.
                    int ringtoneAssignedFlag = body.get("ringtoneAssignedFlag").getAsInt();
                    if (ringtoneAssignedFlag > 0) {
                        event.ringtoneAssignedFlag = true;
                    }
                    JsonObject headers = rsp.getHeaders();
                    if (body.get("ringtoneList").isJsonArray()) {
                        JsonArray arr = body.getAsJsonArray("ringtoneList");
                        // saveRingtones returns null only for a missing or empty array; a
                        // non-empty result holds only campaigns inserted or updated.
                        List<Ringtone> list = saveRingtones(arr, rsp);
                        // With no campaigns the fetch still counts as a success, with size 0, and
                        // the session state, downloads and alarms are left untouched.
                        if (list == null) {
                            event.isSuccess = true;
                            event.ringtoneDbSize = 0;
                            EventBus.getDefault().post(event);
                            return;
                        }
                        //since we want to download ringtone, set this app state
                        session.setCurrentAppState(Constants.STATE_RINGTONE_DB_CREATED);
                        session.setNewUser(false);
                        Log.i("com.zalbemex", "Setting state 2 in flow");
                        // The downloading flag is raised before the task starts; downloadRingtones
                        // lowers it when nothing is enqueued.
                        session.setIsDownloadingRingtone(true);
                        session.setFullEmptyFlag(false);
                        // If every campaign was skipped because it matched several stored rows,
                        // the array is empty and downloadRingtones just clears the downloading
                        // flag.
                        new RingtoneDownloader().execute(list.toArray(new Ringtone[list.size()]));
                        // IntentService handles intents one at a time, so the rotation intent sent
                        // here is processed after this onHandleIntent returns.
                        rotateRingtone(null);
                        setAlarm();
                        //update last updated time
                        session.setLastUpdatedTime(headers.get("timestamp").getAsString());
                        event.isSuccess = true;
                        // This is the number of campaigns saved from this response, not the row
                        // count of the table.
                        event.ringtoneDbSize = list.size();
                        EventBus.getDefault().post(event);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("com.zalbemex", "zalbemex_ringtone_service" + error.getMessage());
                RingtoneLoaderEvent event = new RingtoneLoaderEvent();
                event.isSuccess = false;
                // A transport or HTTP failure posts isSuccess=false with the other event fields
                // left at their defaults.
                EventBus.getDefault().post(event);
            }
        }, forceDownload, Session.current().getCrashlyticsKey(), downloadRingtoneTrue, lastUpdatedTime);
    }


    public void setAlarm() {
        // Selects campaigns with rings left whose daily window is under 24 hours; start_time is
        // used as an hour of the day below, so start 10 and end 14 gives 4 and qualifies.
        List<Ringtone> records = Ringtone.find(Ringtone.class, "(end_time - start_time) < 24 and total_ring_count > ?", new String[]{"0"}, null, null, null);
        if (records.size() <= 0)
            return;
        Log.i("com.zalbemex", "found time based ringtone, set alarms " + records.size());
        for (Ringtone ringtone : records) {
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("campaign_id", ringtone.getCampaignID());
            // The campaign id doubles as the PendingIntent request code, so each campaign gets its
            // own alarm and FLAG_CANCEL_CURRENT replaces the earlier one for the same id; a
            // non-numeric id throws and stops the loop.
            int alarmId = Integer.parseInt(ringtone.getCampaignID());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            Calendar startDateSet = Calendar.getInstance();
            // The start date is stored in seconds; the long literal keeps the millisecond product
            // from overflowing int.
            startDateSet.setTimeInMillis(ringtone.getStartDate() * 1000L);
            startDateSet.set(Calendar.HOUR_OF_DAY, ringtone.getStartTime());
            startDateSet.set(Calendar.MINUTE, 0);
            long alarmStart;
            // Once the campaign has started, the first alarm falls at its next start hour after
            // now: today's if still ahead, else the next day's. For example, at 15:20 with start
            // time 10, it falls at 10:00 the next day.
            if (startDateSet.getTimeInMillis() <= calendar.getTimeInMillis())
                startDateSet.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            // A start date still in the future passes both checks unchanged, so the first alarm
            // fires at the start hour on the campaign's first day.
            if (startDateSet.getTimeInMillis() <= calendar.getTimeInMillis())
                startDateSet.add(Calendar.DATE, 1);
            alarmStart = startDateSet.getTimeInMillis();
            Log.i("com.zalbemex", "alarm >> " + alarmId + " :" + new SimpleDateFormat("dd/MM/yyyy").format(new Date(alarmStart)));
            // Inexact repeating lets the system batch delivery, so the alarm may arrive somewhat
            // after the start hour and then about once a day.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStart, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    private List<Ringtone> saveRingtones(JsonArray rtArray, RestResponse rsp) {
        if (rtArray == null || rtArray.size() < 1) {
            return null;
        }
        List<Ringtone> savedRingtones = new ArrayList<>(rtArray.size());
        // The table is counted once before the loop; if it starts empty, no lookups happen and two
        // entries with the same campaign id in one response are both inserted.
        long entries = Ringtone.count(Ringtone.class, null, null);
        for (int idx = 0; idx < rtArray.size(); idx++) {
            JsonObject jo = rtArray.get(idx).getAsJsonObject();
            Ringtone received = rsp.getResponseObject(jo, Ringtone.class);
            List<Ringtone> records = null;
            if (entries > 0)
                records = Ringtone.find(Ringtone.class, "campaign_id=?", received.getCampaignID());
            // Unknown campaigns are inserted as received.
            if (records == null || records.isEmpty()) {
                received.save();
                savedRingtones.add(received);
            } else if (records.size() <= 1) {
                // update the stored record of this campaign with the received values
                Ringtone ringtone = records.get(0);
                ringtone.setMaxDailyRingCount(received.getMaxDailyRingCount());
                ringtone.setTotalRingCount(received.getTotalRingCount());
                ringtone.setStartDate(received.getStartDate());
                ringtone.setStartTime(received.getStartTime());
                ringtone.setEndTime(received.getEndTime());
                ringtone.setWeekDays(received.getWeekDays());
                ringtone.setNotificationText(received.getNotificationText());
                ringtone.setNotificationImage(received.getNotificationImage());
                ringtone.setNotificationFlag(received.getNotificationFlag());
                // Resetting expiry and the daily count makes an updated campaign playable again
                // from zero today.
                ringtone.setExpiredOn(0);
                ringtone.setDailyRingCount(0);
                // File fields are replaced only when the ringtone id changes, so a campaign that
                // keeps the same ringtone keeps its stored path.
                if (!ringtone.getRingtoneID().equalsIgnoreCase(received.getRingtoneID())) {
                    ringtone.setRingtoneID(received.getRingtoneID());
                    ringtone.setRingtonePath(received.getRingtonePath());
                    ringtone.setRingtoneName(received.getRingtoneName());
                }
                ringtone.save();
                savedRingtones.add(ringtone);
            }
        }
        return savedRingtones;
    }

    private void downloadRingtones(Ringtone[] ringtones) {
        // An empty or null array ends the download phase at once by clearing the session flag.
        if (ringtones == null || ringtones.length < 1) {
            Session.current().setIsDownloadingRingtone(false);
            return;
        }
        // The folder must exist before DownloadManager is given destinations inside it.
        FilesManager.ensureApplicationFolder();
        int requestCount = 0;
        for (Ringtone ringtone : ringtones) {
            String ringtoneUrl = null;
            try {
                // Paths arrive URL-encoded; a decode failure leaves the URL null and the ringtone
                // is skipped.
                ringtoneUrl = URLDecoder.decode(ringtone.getRingtonePath(), "UTF-8");
            } catch (Exception e) {
                Log.e("com.zalbemex", "decode error at ringtone service" + e.getMessage());
            }

            if (ringtoneUrl == null || ringtoneUrl.isEmpty())
                continue;
            try {
                // The file name is the text after the last '/', e.g. "x/tones/bell.mp3" gives
                // "bell.mp3", and a URL with no '/' is used whole.
                String fileName = ringtoneUrl.substring(ringtoneUrl.lastIndexOf('/') + 1);
                // Files already present are not fetched again, so requestCount counts only newly
                // enqueued downloads.
                if (!isFileExists(fileName)) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(ringtoneUrl);
                    DownloadManager.Request request = new DownloadManager.Request(
                            downloadUri);
                    Uri destinationUri = Uri.parse("file://" + getRingToneFile(fileName));
                    request.setTitle(fileName);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setDestinationUri(destinationUri);
                    // Downloads run with no notification and are hidden from the Downloads app,
                    // over mobile or Wi-Fi.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setVisibleInDownloadsUi(false);
                    downloadManager.enqueue(request);
                    requestCount++;
                }
                // The notification image goes through the same existence check and the same folder
                // as the audio file, and is counted in requestCount.
                if (!ringtone.getNotificationImage().isEmpty()) {
                    String notificationImageUrl = URLDecoder.decode(ringtone.getNotificationImage(), "UTF-8");
                    fileName = notificationImageUrl.substring(notificationImageUrl.lastIndexOf('/') + 1);
                    if (!isFileExists(fileName)) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        Uri downloadUri = Uri.parse(notificationImageUrl);
                        DownloadManager.Request request = new DownloadManager.Request(
                                downloadUri);
                        Uri destinationUri = Uri.parse("file://" + getRingToneFile(fileName));
                        request.setTitle(fileName);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setDestinationUri(destinationUri);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                        request.setVisibleInDownloadsUi(false);
                        downloadManager.enqueue(request);
                        requestCount++;
                    }
                }
            } catch (Exception e) {
                //download not successful
                Log.i("com.zalbemex", "download unsuccessful " + e.getMessage());
            }
        }
        // With nothing enqueued, e.g. all files already on disk, the flow moves straight to the
        // files-downloaded state.
        if (requestCount == 0) {
            //even no file is there to download set flag as done state
            Log.i("com.zalbemex", "all files already exists");
            Session.current().setCurrentAppState(Constants.STATE_RINGTONE_FILES_DOWNLOADED);
            Session.current().setIsDownloadingRingtone(false);
            Log.i("com.zalbemex", "Setting state 3 in flow");
        } else {
            Session.current().setIsDownloadingRingtone(true);
            // The session keeps how many downloads were enqueued while the downloading flag stays
            // raised.
            Session.current().setDownloadRequestNumber(requestCount);
            Log.i("com.zalbemex", (requestCount) + " ringtone are downloading");
        }
    }

    /**
     * The map argument is not read; the intent always carries reward 0 and the rotate action.
     */
    private void rotateRingtone(Map<String, Object> data) {
        Intent intent = new Intent(getApplicationContext(), RingtoneService.class);
        intent.putExtra("reward_earned", 0);
        intent.putExtra(INTENT_ACTION, ACTION_ROTATE_RINGTONE);
        startService(intent);
    }

    /**
     * Runs downloadRingtones off the main thread via doInBackground and returns no result.
     */
    class RingtoneDownloader extends AsyncTask<Ringtone, Void, String> {
        @Override
        protected String doInBackground(Ringtone... ringtones) {
            downloadRingtones(ringtones);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private String getRingToneFile(String fileName) {
        // Absolute path in the application directory; the same path is probed by isFileExists, so
        // a file already downloaded there is skipped next time.
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName).getAbsolutePath();
    }

    private boolean isFileExists(String fileName) {
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName).exists();
    }


}
