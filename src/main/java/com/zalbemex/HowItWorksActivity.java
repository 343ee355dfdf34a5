/*
 * Builds an explainer screen from values in the current Session, and while the screen is visible
 * it finishes a phone-number check that arrives late. onCreate fills the point, call-duration and
 * greeting texts once. The two EventBus handlers only fire between onStart and onStop, when the
 * screen is registered. onKnowMore opens HowToPlayActivity and closes this screen, and the back,
 * up and onKnowMore exits all fade instead of sliding.
 */
package com.zalbemex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.events.SuccessOtpVerifyEvent;
import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HowItWorksActivity extends ZalbeMexActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);

        // The action bar gets a transparent background and uses the same logo as icon, logo and up
        // indicator, so tapping the logo reaches the android.R.id.home case in
        // onOptionsItemSelected.
        ActionBar supportActionBar = this.getSupportActionBar();
        if(supportActionBar!=null){
            supportActionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            supportActionBar.setIcon(R.drawable.ic_refer_logo);
            supportActionBar.setLogo(R.drawable.ic_refer_logo);
            supportActionBar.setDisplayUseLogoEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Session session = Session.current();

        String temp_str = null;
        // With the point policy on, one line shows the session's point value for ring duration
        // one. Otherwise the first line is fixed at 1 point, and tables two and three, which start
        // hidden, are shown with ring duration two.
        if (session.isPointPolicyFlag()) {
            temp_str = this.getString(R.string.welcome_screen_ringtone_between1, session.getPointValue(), session.getRingDurationOne());
        } else {
            temp_str = this.getString(R.string.welcome_screen_ringtone_between1, 1, session.getRingDurationOne());
            findViewById(R.id.hiw_table_two).setVisibility(View.VISIBLE);
            findViewById(R.id.hiw_table_three).setVisibility(View.VISIBLE);
            String point2_str = this.getString(R.string.welcome_screen_ringtone_between2, session.getRingDurationTwo());
            TextView hiw_point2 = (TextView) findViewById(R.id.hiw_point2);
            hiw_point2.setText(point2_str);

            String point_star_str = this.getString(R.string.welcome_screen_ringtone_between3, session.getRingDurationTwo());
            TextView hiw_point_star = (TextView) findViewById(R.id.hiw_point_star);
            hiw_point_star.setText(point_star_str);
        }
        TextView hiw_point1 = (TextView) findViewById(R.id.hiw_point1);
        hiw_point1.setText(temp_str);

        temp_str = this.getString(R.string.welcome_reward_points, session.getCallDuration());
        TextView hiw_call_duration = (TextView) findViewById(R.id.hiw_call_duration);
        hiw_call_duration.setText(temp_str);

        TextView hiw_paytuner = (TextView) findViewById(R.id.hiw_paytuner);
        // Falls back to the greeting "PayTuner" when no User row matches the stored database id,
        // so the text is never left empty.
        User user = User.findById(User.class, session.getDbUserId());
        if (user != null) {
            temp_str = this.getString(R.string.greeting_user, user.getName());
            hiw_paytuner.setText(temp_str);
        } else {
            temp_str = this.getString(R.string.greeting_user, "PayTuner");
            hiw_paytuner.setText(temp_str);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so events posted while the screen is stopped are
        // not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(final SmsVerifyEvent event) {
        // Acts only on a successful SMS event while the session is still unverified, so a user who
        // is already verified is not sent for verification again.
        if (event.success && !Session.current().getVerifiedUser()) {
            Log.i("com.zalbemex", "Late otpVerification, howItWorksActivity");
            Session session = Session.current();
            User user = User.findById(User.class, session.getDbUserId());
            if (user != null) {
                // The SMS text from the event goes to the server with the user's id and mobile
                // number; if the local User row is missing, nothing is sent.
                UserAdapter.get().userOtpVerification(session.getCurrentUserId(),
                        user.getMobile(),
                        event.message,
                        Session.current().getCrashlyticsKey());
            }
        }
    }

    @Subscribe
    public void onEvent(final SuccessOtpVerifyEvent event) {
        // The application context is used so the toast does not depend on this screen staying
        // alive.
        Toast.makeText(getApplicationContext(), "Your number is verified with us now", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Goes to the parent activity in the same task rather than just finishing.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Takes a View so it can serve as a click handler; finish() removes this screen, so back from
     * HowToPlayActivity does not return here.
     */
    public void onKnowMore(View v) {
        Intent i = new Intent(HowItWorksActivity.this, HowToPlayActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }
}
