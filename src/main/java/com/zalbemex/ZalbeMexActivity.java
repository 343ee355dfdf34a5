package com.zalbemex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbemex.models.User;
import com.zalbemex.services.RingtoneService;

/**
 * Base activity that locks portrait, installs an uncaught-exception handler that logs before the
 * default one gets the exception, and performs the shared login bookkeeping in loginUser.
 */
public class ZalbeMexActivity extends AppCompatActivity {

    // The default handler in place before these activities set theirs; it ends the process.
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_tunes);

        // Applied on every create, so each subclass that calls super.onCreate is held in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Overriding default exception handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    public
                    void uncaughtException(Thread thread, Throwable throwable) {
                        Log.i("com.zalbemex", "Error at ZalbeMex Activity>> ", throwable);
                        if (defaultHandler != null)
                            defaultHandler.uncaughtException(thread, throwable);

                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pay_tunes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Stores the user as the only local User row, resets the session for the new login, starts the
     * ringtone info fetch and can replace the task with MainActivity.
     */
    protected void loginUser(User user, boolean newUser, boolean startMainActivity) {
        Tracker tracker = ((Application) getApplication()).getDefaultTracker();
        // Existing User rows are removed first, so only one stored user remains after the save.
        User.deleteAll(User.class);
        user.save();

        // The database id is read only after save(), so it refers to the row just written.
        Session session = Session.current();
        session.setCurrentUserId(user.getUid());
        session.setDbUserId(user.getId());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("login")
                .setAction(newUser ? "registration" : "login")
                .setLabel("success")
                .build());

        if (newUser) {
            session.setNewUser(true);
            // New users start with tutorial step -1. Returning users keep whatever tutorial step
            // the session already holds.
            session.setTutorialStep(-1);
        } else
            session.setNewUser(false);

        session.setLastServerSync(System.currentTimeMillis());
        session.setOnGoingDay(Utilities.getTodayTimestamp());
        session.setEmptyFlagTime(Utilities.getTodayTimestamp());
        session.setCurrentAppState(Constants.STATE_USER_WITH_USERID);

        Log.i("com.zalbemex", "Setting state 1 in flow");

        // A referral code of "promo", compared ignoring case, disables the app for this session.
        if (session.getReferralCode().equalsIgnoreCase("promo"))
            session.setDisableApp(true);

        Intent i = new Intent(getApplicationContext(), RingtoneService.class);
        i.putExtra("action", "get_info");
        // Only returning users get the "forced" extra; for new users the service sees it as
        // absent.
        if (!newUser)
            i.putExtra("forced", true);
        i.putExtra("downloadRingtoneTrue", "0");
        i.putExtra("lastUpdatedTime", session.getLastUpdatedTime());
        startService(i);


        if (startMainActivity) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from MainActivity
            // cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


}
