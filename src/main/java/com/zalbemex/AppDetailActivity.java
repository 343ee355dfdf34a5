/*
 * Shows one app campaign's details and lets the user open its download link. onCreate checks
 * connectivity, reads the installed versionName, shows a loading layout and asks UserAdapter for
 * the campaign named by the "ClassId" extra. Two @Subscribe methods handle the answer: one fills
 * the screen from an AppDetailModel and one reports a RetrofitError. Both get events only between
 * onStart and onStop, while the activity is registered on the default EventBus. Up and back
 * navigation both end with a fade.
 */
package com.zalbemex;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.AppDetailModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class AppDetailActivity extends ZalbeMexActivity {

    /**
     * Built in onCreate from the application context and used only there, to decide whether to
     * send the request.
     */
    private ConnectionDetector connectionDetector;
    /**
     * The installed versionName sent with the request. It stays null if the package lookup fails,
     * and the request is still sent.
     */
    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        // Null if the starting intent has no such extra; AppListFragment sets it from the clicked
        // row's id.
        String classId = getIntent().getStringExtra("ClassId");
        Log.i(Constants.TAG, "welcome app detail");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            actionBar.setIcon(R.drawable.ic_refer_logo);
            actionBar.setLogo(R.drawable.ic_refer_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // creating connection detector class instance
        connectionDetector = new ConnectionDetector(getApplicationContext());

        // When offline, no request is made and only a toast is shown; the loading layout is not
        // made visible.
        if (connectionDetector.isConnectingToInternet()){
            findViewById(R.id.app_detail_loading_layout).setVisibility(View.VISIBLE);
            try{
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            Session session = Session.current();
            String userId = session.getCurrentUserId();

            UserAdapter.get().getAppsCampaignDetail(userId, classId, appVersion);

        }else {
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();

        }
    }

    @Subscribe
    public void onEvent(AppDetailModel appDetailModel){
        Log.i(Constants.TAG, "data fetched to app detail activity!");

        // Counted as a screen view each time detail data arrives, not when the activity is
        // created.
        Tracker t = ((Application) getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("user_action")
                .setAction("activity_screen")
                .setLabel("app_detail_activity")
                .build());

        final ImageView logoImageView = (ImageView)findViewById(R.id.iv_app_logo);
        // The logo URL is percent-decoded before Glide loads it, so "%20" becomes a space.
        Glide.with(this)
                .load(Uri.decode(appDetailModel.getLogo()))
                .into(logoImageView);


        TextView titleTextView = (TextView)findViewById(R.id.tv_app_title);
        titleTextView.setText(appDetailModel.getName());

        TextView shortDescriptionTextView = (TextView)findViewById(R.id.tv_app_short_description);
        shortDescriptionTextView.setText(appDetailModel.getShortDescription());


        WebView longDescriptionWebView = (WebView)findViewById(R.id.tv_app_description);
        WebSettings webSettingsLong = longDescriptionWebView.getSettings();
        webSettingsLong.setDefaultFontSize(12);
        webSettingsLong.setJavaScriptEnabled(true);
        webSettingsLong.setDefaultTextEncodingName("utf-8");
        // Loaded as plain HTML in UTF-8, so "%" and "#" in it are kept as they are.
        longDescriptionWebView.loadDataWithBaseURL(null, appDetailModel.getLongDescription(), "text/html", "utf-8", null);

        WebView instructionWebView = (WebView)findViewById(R.id.tv_app_instruction);
        WebSettings webSettingsInstruction = instructionWebView.getSettings();
        webSettingsInstruction.setDefaultFontSize(12);
        webSettingsInstruction.setJavaScriptEnabled(true);
        webSettingsInstruction.setDefaultTextEncodingName("utf-8");
        instructionWebView.loadDataWithBaseURL(null, appDetailModel.getInstruction(), "text/html", "utf-8", null);


        Button button = (Button)findViewById(R.id.button_app_download);
        // The button's label is the campaign's points text, not a fixed caption.
        button.setText(appDetailModel.getPoints());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((Application) getApplication()).getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("user_action")
                        .setAction("ui_click")
                        .setLabel("download_app_click")
                        .build());

                // With an empty URL the activity stays open and a toast points the user to the
                // instructions. Otherwise the URL goes to whatever app handles ACTION_VIEW, and
                // this activity finishes.
                String uri = appDetailModel.getUrl();
                if(!uri.isEmpty()){

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Toast.makeText(AppDetailActivity.this, "Please follow above instructions!", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Hidden last, after every view has been filled from the model.
        findViewById(R.id.app_detail_loading_layout).setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(RetrofitError error){
        // No retry is offered, because the request is only sent from onCreate; the user must
        // reopen the screen to ask again.
        findViewById(R.id.app_detail_loading_layout).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means events posted while the activity is
        // stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            // Up goes to the parent activity declared for this one, using the same fade as back.
            NavUtils.navigateUpFromSameTask(AppDetailActivity.this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            return true;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Comes after super.onBackPressed so that the fade applies to the finish it triggers.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

    }
}
