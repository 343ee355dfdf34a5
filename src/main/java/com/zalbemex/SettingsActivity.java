/*
 * Shows the signed-in user's name, mobile number and app version, and lets the user turn three
 * kinds of notification on or off. onCreate loads the User whose database id Session.current()
 * holds and fills the text views. It then sets each Switch from the matching Session flag before
 * attaching that Switch's listener, so the initial state does not fire a listener. Each toggle
 * writes its new value back to the Session, and the points toggle also sends an analytics event
 * through the Application's default Tracker. Up and Back both leave with the same fade transition.
 */
package com.zalbemex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbemex.models.User;

public class SettingsActivity extends ZalbeMexActivity {
    private TextView tv_name_settings, tv_mobile_settings, tv_version_copyright;
    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // getSupportActionBar returns null when the theme has no action bar, so all styling is
        // skipped in that case rather than failing.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            actionBar.setIcon(R.drawable.ic_refer_logo);
            actionBar.setLogo(R.drawable.ic_refer_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            // The app logo replaces the default back arrow, so tapping the logo sends
            // android.R.id.home to onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        try {
            // Flag 0 asks for basic package info only, which is enough to read versionName from
            // the manifest.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_name_settings = (TextView) findViewById(R.id.tv_settings_name);
        tv_mobile_settings = (TextView) findViewById(R.id.tv_settings_mobile);
        tv_version_copyright = (TextView) findViewById(R.id.tv_version_copyright);

        // Declared final so the three anonymous listeners below can capture it; every toggle reads
        // and writes this one Session object.
        final Session session = Session.current();
        // findById returns null when no row matches the stored id. In that case all three text
        // views keep their layout text, including the version line.
        User user = User.findById(User.class, session.getDbUserId());

        if (user != null) {
            tv_name_settings.setText(user.getName());
            tv_mobile_settings.setText(user.getMobile());
            tv_version_copyright.setText("\u00a9 ZalbeMex " + appVersion);
        }


        // ****************************** Points ************************************//
        Switch switch_point = (Switch) findViewById(R.id.switch_point);
        // The switch is set before its listener is attached, so restoring the saved state does not
        // write to the Session or send a tracking event.
        switch_point.setChecked(session.isNotificationPoints());
        switch_point.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    session.setNotificationPoints(true);

                    // The cast assumes the app's manifest uses this package's Application
                    // subclass, which supplies the shared Tracker.
                    Application application = (Application) getApplication();
                    Tracker pointTracker = application.getDefaultTracker();

                    // Category user_action and action click are shared by both branches; only the
                    // label tells on from off in the analytics data.
                    pointTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("user_action")
                            .setAction("click")
                            .setLabel("point_notification_on")
                            .build());
                } else {
                    session.setNotificationPoints(false);

                    Application application = (Application) getApplication();
                    Tracker pointTracker = application.getDefaultTracker();

                    pointTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("user_action")
                            .setAction("click")
                            .setLabel("point_notification_off")
                            .build());
                }
            }
        });


        // ***************************** Recharge ***********************************//
        Switch switch_recharge = (Switch) findViewById(R.id.switch_recharge);
        // The recharge and referral switches follow the same pattern as points but only log the
        // change and send no Tracker event.
        switch_recharge.setChecked(session.isNotificationRecharge());
        switch_recharge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i("com.zalbemex", "recharge_on");
                    session.setNotificationRecharge(true);
                } else {
                    Log.i("com.zalbemex", "recharge_off");
                    session.setNotificationRecharge(false);
                }
            }
        });

        // ***************************** Referral ***********************************//
        Switch switch_referral = (Switch) findViewById(R.id.switch_referral);
        switch_referral.setChecked(session.isNotificationReferral());
        switch_referral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    session.setNotificationReferral(true);
                    Log.i("com.zalbemex", "referral_on");
                } else {
                    session.setNotificationReferral(false);
                    Log.i("com.zalbemex", "referral_off");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared in the manifest and clears this screen from
                // the task. The fade then replaces the default transition.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        // The result from super is returned even after handling home, so the framework still sees
        // the base class's answer for that item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity. The transition override after it replaces the
        // default exit animation with the same fade used for Up.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
