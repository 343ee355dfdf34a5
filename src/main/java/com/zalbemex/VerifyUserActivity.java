/*
 * Verifies the user's mobile number by one-time code. Pressing Verify sends a code through
 * UserAdapter, slides in a progress frame and starts a 40-second timer that swaps the loading view
 * for an error message. A code typed by the user is posted as an SmsVerifyEvent, and this
 * activity's own subscriber passes it to UserAdapter for verification. The success and failure
 * events that come back dismiss the progress dialog and may close the screen. Bus events reach
 * this activity only between onStart and onStop.
 */
package com.zalbemex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.FailureOtpVerifyEvent;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.events.SuccessOtpVerifyEvent;
import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class VerifyUserActivity extends ZalbeMexActivity implements View.OnClickListener {

    private ConnectionDetector connectionDetector;
    /**
     * Prefilled from the stored user and replaced by the typed number on each valid Verify press.
     * It is used for resends and, once Verify was pressed, for verification.
     */
    private String userMobile;
    private CheckBox cb_otp;
    private EditText et_otp_code;
    /**
     * Created only in verifyOtp, so each event handler checks it for null before dismissing it.
     */
    ProgressDialog progress;

    /**
     * The timeout handler and runnable are replaced on every send. They are cancelled on resend,
     * on any SmsVerifyEvent and in onDestroy.
     */
    private Handler messageHandler;
    private Runnable messageRunnable;
    /**
     * Set once Verify is pressed while online. It decides which mobile number verification uses
     * and whether a success or failure event closes the activity.
     */
    private boolean verifyClicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_user);
        connectionDetector = new ConnectionDetector(getApplicationContext());
        findViewById(R.id.verify_button_mobile).setOnClickListener(this);
        findViewById(R.id.redeem_resend_message).setOnClickListener(this);
        findViewById(R.id.redeem_change_number).setOnClickListener(this);

        User user = User.findById(User.class, Session.current().getDbUserId());
        if (user != null){
            userMobile = user.getMobile();
            ((EditText)findViewById(R.id.verify_input_mobile)).setText(userMobile);
        }


        // If the checkbox or code field cannot be set up, the error is only logged and the code
        // section is never toggled.
        try {
            cb_otp = (CheckBox) findViewById(R.id.verify_cb_otp_confirmation);
            et_otp_code = (EditText) findViewById(R.id.verify_et_otp_number);
            cb_otp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked){
                        findViewById(R.id.verify_layout_otp_linear).setVisibility(View.VISIBLE);
                    }else {
                        // INVISIBLE hides the code section but keeps its layout space, unlike
                        // GONE.
                        findViewById(R.id.verify_layout_otp_linear).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }catch (Exception ex){
            Log.i("com.zalbemex", "error in checkbox " + ex.getMessage());
        }
    }

    @Override
    public void onClick(View view){

        switch (view.getId()){
            case R.id.verify_button_mobile: {
                String mobile = ((EditText)findViewById(R.id.verify_input_mobile)).getText().toString();
                // Only the length is checked, so "98765" is rejected while any ten characters
                // pass.
                if (mobile == null || mobile.isEmpty() || mobile.length() < 10){
                    Utilities.showMessage(this,"Please enter a valid mobile number.",null);
                }else {
                    userMobile = mobile;
                    // When offline, only a toast is shown and verifyClicked keeps its earlier
                    // value.
                    if(connectionDetector.isConnectingToInternet()){
                        verifyClicked = true;
                        verifyUser(userMobile,false);
                    }else {
                        Toast.makeText(getApplicationContext(),"Error in connection, check internet connectivity",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case R.id.redeem_resend_message: {
                // The pending timeout is cancelled before verifyUser arms a new one. A resend
                // reuses the stored userMobile and skips the slide animation.
                if (messageHandler != null){
                    messageHandler.removeCallbacks(messageRunnable);
                }
                verifyUser(userMobile,true);
                break;
            }
            case R.id.redeem_change_number: {
                // The progress frame is made visible first so that the slide-out animation can
                // play on it while the login screen slides back in.
                View loadView = findViewById(R.id.verify_number_progress);
                loadView.setVisibility(View.VISIBLE);
                //show home frame
                YoYo.with(Techniques.SlideInLeft)
                        .duration(300)
                        .playOn(findViewById(R.id.verify_login_screen));
                //hide progress frame
                YoYo.with(Techniques.SlideOutRight)
                        .duration(300)
                        .playOn(loadView);
                break;
            }
        }

    }



    private void verifyUser(String mobile, boolean resend){
        // Resets the screen for a new attempt: loading shown, any earlier timeout error hidden.
        findViewById(R.id.verify_number_loading_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.verify_number_error_message).setVisibility(View.GONE);

        messageHandler = new Handler();
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.verify_number_loading_layout);
                if (view != null){
                    view.setVisibility(View.GONE);
                    findViewById(R.id.verify_number_error_message).setVisibility(View.VISIBLE);
                }
            }
        };
        // Unless cancelled first, after 40000 ms (40 s) the runnable hides the loading view and
        // shows the error message.
        messageHandler.postDelayed(messageRunnable,40000L);

        User user = User.findById(User.class, Session.current().getDbUserId());
        // The code is only requested when a stored user exists, but the progress screen below
        // appears either way.
        if (user != null){
            UserAdapter.get().sendOtp(Session.current().getCurrentUserId(),mobile, Session.current().getCrashlyticsKey());
        }
        final View loadView = findViewById(R.id.verify_number_progress);
        TextView tv = (TextView) loadView.findViewById(R.id.verify_text_message_sent);
        tv.setText(getString(R.string.home_slide_4_verification_message_sent,mobile));
        loadView.setVisibility(View.VISIBLE);


        // The frames slide only on the first send, because on a resend the progress frame is
        // already in place.
        if (!resend){
            //hide main frame
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .playOn(findViewById(R.id.verify_login_screen));
            //show progress frame
            YoYo.with(Techniques.SlideInRight)
                    .duration(300)
                    .playOn(loadView);
        }

    }

    public void verifyOtp(View view){
        String otpCode = et_otp_code.getText().toString();
        // Codes shorter than six characters, including empty ones, only show a message and post
        // nothing.
        if (otpCode.isEmpty() || otpCode.length() < 6){
            Utilities.showMessage(this, "Please enter a valid OTP number.", null);
        }else {
            progress = new ProgressDialog(view.getContext());
            progress.setCancelable(false);
            progress.setMessage("Verifying your number");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Keeps the screen on while the non-cancelable dialog waits for a verification result
            // event.
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();
            SmsVerifyEvent event = new SmsVerifyEvent();
            event.success = true;
            event.message = otpCode;
            // Delivered to every registered subscriber, including this activity's
            // onEvent(SmsVerifyEvent), which starts the server check.
            EventBus.getDefault().post(event);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Subscribe
    public void onEvent(RetrofitError error){
        if (progress != null){
            progress.dismiss();
        }
        Toast.makeText(getApplicationContext(),"Error in connection, check internet connectivity",Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onEvent(SmsVerifyEvent verifyEvent){
        final Session session = Session.current();
        // An already verified session skips the server call, but the timeout below is still
        // cancelled.
        if (!session.getVerifiedUser()){
            User user = User.findById(User.class, session.getDbUserId());
            if (user != null){
                // After a Verify press the typed number is used. Otherwise the number stored on
                // the user record is used.
                if (verifyClicked){
                    Log.i("com.zalbemex", "CP1.3");
                    UserAdapter.get().userOtpVerification(session.getCurrentUserId(),userMobile,verifyEvent.message, Session.current().getCrashlyticsKey());
                }else {
                    Log.i("com.zalbemex", "CP1.4");
                    UserAdapter.get().userOtpVerification(session.getCurrentUserId(),user.getMobile(),verifyEvent.message, Session.current().getCrashlyticsKey());
                }
            }
        }
        if (messageHandler != null && messageRunnable != null){
            messageHandler.removeCallbacks(messageRunnable);
        }

    }

    @Subscribe
    public void onEvent(SuccessOtpVerifyEvent event){
        Toast.makeText(getApplicationContext(),"Your number is verified with us now",Toast.LENGTH_LONG).show();
        if (progress != null){
            progress.dismiss();
        }
        // Without a Verify press the toast appears and the screen stays open.
        if (verifyClicked){
            findViewById(R.id.verify_login_screen).setVisibility(View.GONE);
            findViewById(R.id.verify_number_progress).setVisibility(View.GONE);
            finish();
        }
    }

    @Subscribe
    public void onEvent(FailureOtpVerifyEvent event){
        Toast.makeText(getApplicationContext(),"We could not verify your number, please try again",Toast.LENGTH_LONG).show();
        if (progress != null){
            progress.dismiss();
        }
        if (verifyClicked){
            findViewById(R.id.verify_login_screen).setVisibility(View.GONE);
            findViewById(R.id.verify_number_progress).setVisibility(View.GONE);
            finish();
            // Failure clears verifyClicked after closing, while success leaves it set.
            verifyClicked = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the visible
        // lifetime.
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
        // Stops the 40-second runnable from touching views after the activity is destroyed.
        if (messageHandler != null) {
            messageHandler.removeCallbacks(messageRunnable);
        }
    }


}
