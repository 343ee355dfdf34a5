/*
 * Shows one ad campaign's ringtone page. onCreate asks the server for the campaign detail, and the
 * page is filled only when that reply arrives as an EventBus event, which needs the registration
 * made in onStart. If a Ringtone row with the same campaign id is stored locally, the remove and
 * speaker buttons are enabled. Remove posts a MANUAL removal, then zeroes the row's ring count and
 * deletes its local files; speaker previews the stored audio through the shared mPlayer field,
 * which each exit path releases. The description WebView's scripts reach back into the activity
 * through the "Android" bridge to pick and upload a photo, share, text or dial, and the upload's
 * reply reloads the description.
 */
package com.zalbemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.zalbemex.adapters.ServerSyncAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.AdDetailException;
import com.zalbemex.events.ImageUploadEvent;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.RingtoneDetailModel;
import com.zalbemex.rest.RestInterface;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Silences the lint warning for the setJavaScriptEnabled call made when the description page is
 * set up.
 */
@SuppressLint("SetJavaScriptEnabled")
public class RingtoneDetailActivity extends ZalbeMexActivity implements View.OnClickListener {

    /**
     * Assigned only in the RingtoneDetailModel handler; the upload handler and onActivityResult
     * write into it afterwards.
     */
    private WebView descriptionWebView;
    private ActionBar actionBar;
    /**
     * Checked before each server call, so offline clicks show a toast or do nothing instead of
     * sending.
     */
    private ConnectionDetector connectionDetector;
    /**
     * Stays null unless a stored row matches the campaign; the remove and speaker buttons get this
     * activity as listener only in that case, so onClick reads it only after it is set.
     */
    private Ringtone adRingtone;
    /** The campaign this page shows, also when no ringtone of it is stored here. */
    private String campaignId;
    /**
     * Non-null only between creating a preview player and releasing it; completion, stop clicks,
     * back, up, errors and onDestroy all release it and set it back to null.
     */
    private MediaPlayer mPlayer;
    /**
     * These three identifiers are filled in onCreate only when online and travel with the alarm,
     * removal and upload requests.
     */
    private String androidId;
    private String tmDeviceId;
    private String appVersion;
    ShareDialog shareDialog;
    /**
     * Request code that onActivityResult matches to recognise the photo picker's reply.
     */
    final int SELECT_PHOTO = 1245;

    /**
     * Starts the detail request; nothing on screen beyond the action bar is filled here, because
     * the reply is handled in the event methods below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_detail);
        Intent intent = getIntent();
        // Both extras are passed through unchanged to getAdDetail; they are not read anywhere
        // else.
        String adID = intent.getStringExtra("AdId");
        String classID = intent.getStringExtra("ClassId");
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_refer_logo);
            actionBar.setLogo(R.drawable.ic_refer_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        shareDialog = new ShareDialog(this);
        connectionDetector = new ConnectionDetector(getApplicationContext());
        // Offline, no request is sent, so no detail event is expected and the page stays empty
        // apart from the toast.
        if (connectionDetector.isConnectingToInternet()) {
            // The loading overlay stays up until one of the event handlers hides it.
            findViewById(R.id.ad_detail_loading_layout).setVisibility(View.VISIBLE);
            try {
                // If the lookup fails, appVersion stays null and is sent as null with later
                // requests.
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TelephonyManager mTelephonyMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text "null" rather than a null
            // reference; the device id below is built the same way.
            androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            tmDeviceId = "" + mTelephonyMgr.getDeviceId();
            Session session = Session.current();
            String userID = session.getCurrentUserId();
            // No value comes back from this call; the activity consumes outcomes only through its
            // @Subscribe methods, which EventBus picks by the posted object's type.
            UserAdapter.get().getAdDetail(userID, adID, classID,appVersion);
        } else {
            Toast.makeText(getApplicationContext(), "Not connected to internet, check internet connectivity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the page from the fetched detail and stores the campaign id later used by the photo
     * upload.
     */
    @Subscribe
    public void onEvent(final RingtoneDetailModel ringtoneDetailModel) {
        Log.i("com.zalbemex", "data fetched to ringtone detail activity!");
        Tracker defaultTracker = ((Application) getApplication()).getDefaultTracker();
        actionBar.setTitle(ringtoneDetailModel.getTitle());
        campaignId = ringtoneDetailModel.getCampaign_id();
        defaultTracker.send(new HitBuilders.EventBuilder()
                .setCategory("user_action")
                .setAction("activity_screen")
                .setLabel("ringtone_detail_activity")
                .build());

        // The reminder row is shown only for a positive alarm flag; otherwise it keeps its layout
        // visibility and has no listener.
        if (ringtoneDetailModel.getAlarmEnabled() > 0) {
            findViewById(R.id.linear_reminder).setVisibility(View.VISIBLE);
            findViewById(R.id.button_reminder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Application) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("user_action")
                            .setAction("ui_click")
                            .setLabel("remind_me")
                            .build());
                    // The server is told about the alarm only when online, but the calendar editor
                    // below opens either way.
                    if (connectionDetector.isConnectingToInternet()) {
                        Session session = Session.current();
                        UserAdapter.get().setAlarm(session.getCurrentUserId(), ringtoneDetailModel.getCampaign_id(), session.getCrashlyticsKey(),androidId,tmDeviceId,appVersion);
                    }
                    Calendar calendar = Calendar.getInstance();
                    // The alarm date is in seconds, so it is multiplied as a long: 1700000000
                    // becomes 1700000000000 ms. The hour is then replaced by alarmTime and minutes
                    // zeroed, e.g. alarmTime 18 gives 18:00 that day in the device time zone;
                    // seconds and milliseconds are kept.
                    calendar.setTimeInMillis(ringtoneDetailModel.getAlarmDate() * 1000l);
                    calendar.set(Calendar.HOUR_OF_DAY, ringtoneDetailModel.getAlarmTime());
                    calendar.set(Calendar.MINUTE, 0);
                    // ACTION_EDIT on the events URI opens the calendar app's event editor
                    // prefilled with a one-hour slot; the user still has to save it.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setData(CalendarContract.Events.CONTENT_URI);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
                    intent.putExtra(CalendarContract.Events.TITLE, ringtoneDetailModel.getAlarmName());
                    startActivity(intent);
                }
            });
        }

        descriptionWebView = (WebView) findViewById(R.id.view_custom_preview);

        WebSettings settings = descriptionWebView.getSettings();
        settings.setDefaultFontSize(12);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        descriptionWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        descriptionWebView.setScrollbarFadingEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        // Exposes MyJavascriptInterface to page scripts as window.Android; only its
        // @JavascriptInterface methods are callable from there.
        descriptionWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");

        // The description is an HTML string rather than a URL, so it is loaded with a null base
        // URL.
        descriptionWebView.loadDataWithBaseURL(null, ringtoneDetailModel.getFullDescription(), "text/html", "utf-8", null);
        ImageView ivMessageLogo = (ImageView) findViewById(R.id.iv_ad_logo);
        // The media link is URL-decoded before being handed to Glide for the logo.
        Glide.with(this).load(Uri.decode(ringtoneDetailModel.getMediaLink())).dontAnimate().into(ivMessageLogo);
        try {
            // With no stored row for the campaign the list is empty, get(0) throws, and the catch
            // below leaves both buttons without listeners.
            List<Ringtone> previousRingtone = Ringtone.find(Ringtone.class, "campaign_id = ?", ringtoneDetailModel.getCampaign_id());
            if (previousRingtone.get(0) != null) {
                adRingtone = previousRingtone.get(0);
                Log.i("com.zalbemex", "ringtone found " + adRingtone.getTotalRingCount());
                findViewById(R.id.button_remove_it).setOnClickListener(this);
                // Alpha 1 marks a button as usable; for the speaker it also means idle, which
                // onClick relies on.
                findViewById(R.id.button_remove_it).setAlpha(1);
                findViewById(R.id.button_speaker_logo).setOnClickListener(this);
                findViewById(R.id.button_speaker_logo).setAlpha(1);
            }
        } catch (Exception e) {
            Log.i("com.zalbemex", "campaign not available");
        }

        // Hidden whether or not a stored ringtone was found.
        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
    }

    /**
     * Network failure of the request: only hides the overlay and shows a toast, leaving the page
     * unfilled.
     */
    @Subscribe
    public void onEvent(RetrofitError e) {
        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message of the wrapped exception in a dialog instead of a toast.
     */
    @Subscribe
    public void onEvent(AdDetailException e) {
        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
        Utilities.showMessage(this, e.getException().getMessage(), "Ad Detail Error");
    }

    /**
     * Replaces the description with the HTML returned after a photo upload; it writes into the
     * WebView that the detail handler set up.
     */
    @Subscribe
    public void onEvent(ImageUploadEvent event) {
        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
        descriptionWebView.loadDataWithBaseURL(null, event.longDescription, "text/html", "utf-8", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A preview still playing ends with the screen.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The up button stops any playing preview and restores the speaker's idle alpha before
     * navigating to the parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                Log.i("com.zalbemex", "stop on menu back");
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                findViewById(R.id.button_speaker_logo).setAlpha(1);
            }
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back stops a playing preview the same way before the default back handling and the fade
     * transition.
     */
    @Override
    public void onBackPressed() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.i("com.zalbemex", "stop on back pressed");
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            findViewById(R.id.button_speaker_logo).setAlpha(1);
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Dispatches by view id; for the speaker, its alpha doubles as play state, 1 meaning idle and
     * 0.5 playing, compared exactly against the values the code itself sets.
     */
    @Override
    public void onClick(final View clickedView) {
        if (clickedView.getId() == R.id.button_remove_it) {
            // A playing preview is stopped first, so the confirmation dialog never plays over the
            // audio.
            if (mPlayer != null && mPlayer.isPlaying()) {
                Log.i("com.zalbemex", "stop on remove");
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                findViewById(R.id.button_speaker_logo).setAlpha(1);
            }
            // Not cancelable, so the user must answer; the message embeds the stored ring count as
            // text.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.remove_ringtone))
                    .setCancelable(false)
                    .setMessage(getString(R.string.remove_ringtone_info,adRingtone.getTotalRingCount()+""))
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked when Yes is tapped, not when the dialog
                            // opens.
                            if (connectionDetector.isConnectingToInternet()) {
                                findViewById(R.id.ad_detail_loading_layout).setVisibility(View.VISIBLE);
                                // Single-element lists whose toString gives bracketed text:
                                // campaign "42" with 3.0 rings is sent as "[42]" and "[3.0]".
                                ArrayList<String> campaignIds = new ArrayList<String>();
                                campaignIds.add(adRingtone.getCampaignID());
                                ArrayList<Float> returnedImpressions = new ArrayList<Float>();
                                returnedImpressions.add(adRingtone.getTotalRingCount());
                                JsonObject jsonObject = new JsonObject();
                                Session session = Session.current();
                                jsonObject.addProperty("uid", session.getCurrentUserId());
                                jsonObject.addProperty("campaign_id", campaignIds.toString());
                                jsonObject.addProperty("returnedImpressions", returnedImpressions.toString());
                                jsonObject.addProperty("aId", androidId);
                                jsonObject.addProperty("dId", tmDeviceId);
                                jsonObject.addProperty("crashlyticsKey", session.getCrashlyticsKey());
                                jsonObject.addProperty("mode", "MANUAL");
                                // A fresh REST interface is built for this call; the callback runs
                                // once the server answers.
                                ServerSyncAdapter.get().removeAd(getRestInterface(), new Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        ((Application) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("user_action")
                                                .setAction("ui_click")
                                                .setLabel("remove_ringtone")
                                                .build());
                                        Log.i("com.zalbemex", "Remove ringtone here ");
                                        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
                                        // Zeroing the count takes the row out of the
                                        // "total_ring_count > 0" query below, which only logs the
                                        // rows that remain.
                                        adRingtone.setTotalRingCount(0);
                                        adRingtone.save();
                                        try {
                                            // The stored path is URL-decoded and cut to its last
                                            // segment, then looked up in the app directory:
                                            // "media/rings/tone%201.mp3" becomes "tone 1.mp3"; a
                                            // path without '/' is used whole because lastIndexOf
                                            // returns -1.
                                            String ringToneFileName = URLDecoder.decode(adRingtone.getRingtonePath(), "UTF-8");
                                            ringToneFileName = ringToneFileName.substring(ringToneFileName.lastIndexOf('/') + 1);
                                            Log.i("com.zalbemex", "ringtone deleted " + getRingToneFile(ringToneFileName).delete());
                                            // The notification image is deleted only when its path
                                            // is non-empty; a failure in either deletion is just
                                            // logged and finish still runs.
                                            if (!adRingtone.getNotificationImage().isEmpty()) {
                                                ringToneFileName = URLDecoder.decode(adRingtone.getNotificationImage(), "UTF-8");
                                                ringToneFileName = ringToneFileName.substring(ringToneFileName.lastIndexOf('/') + 1);
                                                Log.i("com.zalbemex", "image deleted " + getRingToneFile(ringToneFileName).delete());
                                            }
                                        } catch (Exception e){
                                            Log.i("com.zalbemex", "error ringtone delete ringtone detail activity");
                                        }
                                        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?","0");
                                        for (Ringtone ringtone : ringtones) {
                                            Log.i("com.zalbemex", "remaining ringtone>> " + ringtone.getCampaignID());
                                        }
                                        // Closes the page only after a successful removal.
                                        finish();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // On failure the page stays open and the ringtone row is
                                        // left unchanged.
                                        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.GONE);
                                        Log.e("com.zalbemex", "Error remove ad ringtone detail " + error.getMessage());
                                    }
                                }, jsonObject);
                            } else {
                                Toast.makeText(getApplicationContext(), "Not connected to internet, check internet connectivity", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).show();


        } else if (clickedView.getId() == R.id.button_speaker_logo && clickedView.getAlpha() == 1) {
            try {
                clickedView.setAlpha(0.5f);
                Log.i("com.zalbemex", "Play audio ad here");
                String ringToneFileName = URLDecoder.decode(adRingtone.getRingtonePath(), "UTF-8");
                ringToneFileName = ringToneFileName.substring(ringToneFileName.lastIndexOf('/') + 1);
                // Plays the local copy through a file URI built from the same file name rule as
                // deletion.
                Uri uri = Uri.parse("file://" + getRingToneFile(ringToneFileName).getAbsolutePath());
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(getApplicationContext(), uri);
                // prepare blocks until the local file is ready, so start can follow immediately.
                mPlayer.prepare();
                mPlayer.start();
                // When playback ends on its own, the player is released and the speaker returns to
                // idle alpha.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.i("com.zalbemex", "playback stopped");
                        mPlayer.release();
                        mPlayer = null;
                        findViewById(R.id.button_speaker_logo).setAlpha(1);
                    }
                });
            } catch (Exception e) {
                Log.i("com.zalbemex", "Playback error, ringtone detail " + e.getMessage());
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
                clickedView.setAlpha(1);
            }
        } else if (clickedView.getId() == R.id.button_speaker_logo && clickedView.getAlpha() == 0.5f) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                Log.i("com.zalbemex", "stop on click");
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                findViewById(R.id.button_speaker_logo).setAlpha(1);
            }
        }
    }

    /**
     * Joins the app directory and a bare file name, e.g. "tone 1.mp3" becomes "<directory>/tone
     * 1.mp3"; used for both playback and deletion.
     */
    private File getRingToneFile(String filename) {
        return new File(FilesManager.getApplicationDirectory() + "/" + filename);
    }

    /**
     * Builds a new client for each call, with 60-second connect and read timeouts and no request
     * logging, against Constants.API_URL.
     */
    private RestInterface getRestInterface() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Constants.API_URL)
                .setClient(new OkClient(okHttpClient))
                .build();
        return restAdapter.create(RestInterface.class);
    }

    /**
     * Methods the description page's JavaScript calls as Android.*; the WebView invokes them on
     * its own background thread, not the main thread.
     */
    public class MyJavascriptInterface {

        Context mContext;

        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String choosePhoto() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            return "test";
        }

        @JavascriptInterface
        public void shareFacebook(String type, String fbUrl, String fbTitle, String fbDescription, String hashtag, String quote, String imageUrl) {
            switch (type){
                case "url":
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(fbUrl))
                            .setContentTitle(fbTitle)
                            .setContentDescription(fbDescription)
                            .setShareHashtag(new ShareHashtag.Builder()
                                            .setHashtag(hashtag)
                                            .build()
                            )
                            .setQuote(quote)
                            .build();
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                    break;
                case "image" :
                    try {
                        // get() blocks until the image has loaded, which works here because bridge
                        // calls do not run on the main thread.
                        Bitmap image = Glide.with(getApplicationContext()).load(Uri.decode(imageUrl)).asBitmap().into(-1, -1).get();
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        SharePhotoContent content2 = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .setShareHashtag(new ShareHashtag.Builder()
                                                .setHashtag(hashtag)
                                                .build()
                                )
                                .build();
                        shareDialog.show(content2, ShareDialog.Mode.AUTOMATIC);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
            }

            Toast.makeText(mContext, "share on facebook", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void sendSms(String number, String body) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:"+number));
                i.putExtra("sms_body",body);
                startActivity(i);
                Toast.makeText(mContext, "send sms to " + number, Toast.LENGTH_SHORT).show();
            } catch (Exception e){
                Log.i("com.zalbemex", "error sms - ", e);
            }
        }

        @JavascriptInterface
        public void callNow(String number) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(callIntent);
                Toast.makeText(mContext, "call " + number, Toast.LENGTH_SHORT).show();
            } catch (Exception e){
            Log.i("com.zalbemex", "error call - ", e);
        }
        }
    }

    /**
     * Only the photo picker's request code is handled; a cancelled pick or any other code does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){
                    Uri selectedImage = data.getData();
                    try {
                        Session session = Session.current();
                        // The picked image is scaled, JPEG-compressed and Base64-encoded, then
                        // uploaded with the campaign id from the detail reply.
                        Bitmap bitmap = getBitmapFromUri(selectedImage);
                        String selectedImageString = getStringImage(bitmap);
                        // The overlay stays up until the upload's event handler hides it.
                        findViewById(R.id.ad_detail_loading_layout).setVisibility(View.VISIBLE);
                        UserAdapter.get().uploadImage(session.getCurrentUserId(), campaignId, selectedImageString, session.getCrashlyticsKey(),androidId,tmDeviceId,appVersion);
                    } catch (IOException e) {
                        Log.i("com.zalbemex", "Error retrieving image", e);
                    }
                    // escape the URI so it stays inside the JavaScript string literal
                    String escapedUri = selectedImage.toString().replace("\\", "\\\\").replace("'", "\\'");
                    // The page receives the picked URI even if reading the image failed above.
                    descriptionWebView.loadUrl("javascript:setFileUri('" + escapedUri + "')");
                }
        }
    }

    // Scales the picked image down to at most 320 px wide
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // The descriptor is closed on both the failure and success paths below.
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // A null bitmap means the content could not be decoded; the IOException reaches
        // onActivityResult's catch.
        if (bitmap == null) {
            parcelFileDescriptor.close();
            throw new IOException("not an image: " + uri);
        }
        // A 1280x960 image gives ratio 4.0 and becomes 320x240; widths of 320 or less keep ratio 1
        // and their size.
        float ratio = 1;
        if(bitmap.getWidth() > 320) {
            ratio = (float) (bitmap.getWidth() / 320.0);
            Log.i("com.zalbemex", "width x height " + bitmap.getWidth() + "x" + bitmap.getHeight() + " ratio : " + ratio);
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / ratio), Math.round(bitmap.getHeight() / ratio), true);
        Log.i("com.zalbemex", "new w x h " + newBitmap.getWidth() + "x" + newBitmap.getHeight());
        parcelFileDescriptor.close();
        return newBitmap;
    }


    /**
     * Compresses at JPEG quality 80, then Base64 DEFAULT, which wraps the text with line breaks
     * every 76 characters.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }
}
