/*
 * Runs a four-slide onboarding carousel whose last slide verifies the user's mobile number, with
 * looping coin and recharge animations in the background. On creation it gathers device
 * identifiers and reports the unregistered device through UserAdapter. Tapping verify stores the
 * number, calls checkInUser, and arms a 45-second timeout runnable and an on-screen countdown.
 * Results arrive as EventBus events (User, SmsVerifyEvent, String error, RetrofitError), which
 * reach this activity only between onStart and onStop. Success either asks a known user to confirm
 * their identity or opens RegisterationActivity, and the fields mobile, isFirstAttempt,
 * isRbtNumber and rbtOperator link these paths.
 */
package com.zalbemex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.models.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class Zalbemex  extends ZalbeMexActivity implements View.OnClickListener
{
  /**
   * Hosts the four pages built by HomeCarouselAdapter; index 3 is the verification slide.
   */
  private ViewPager slidesPager;
  /**
   * Drives the visible 45-second countdown. It is replaced on every verifyNumber call and
   * cancelled and nulled by the String error event.
   */
  private CountDownTimer cTimer;      
  /**
   * One Handler and one Runnable per coin slot, indexed by position in coins. Each animation cycle
   * overwrites its slot.
   */
  private Handler[] coinAnimationHandlers;
  private Runnable[] coinAnimationRunnables;
  /**
   * Same per-slot storage as the coin arrays, sized from imageRecharges for the recharge loops.
   */
  private Handler[] rechargeHandlers;
  private Runnable[] rechargeRunnables;
  /**
   * Holds the 45-second timeout posted by verifyNumber. It is removed on resend, after any
   * SmsVerifyEvent, and on a String error event.
   */
  private Handler messageHandler;
  private Runnable messageRunnable;
  private LayoutInflater inflater;
  /**
   * Checked when each animation cycle ends to decide whether to schedule the next one. Clearing it
   * lets every loop die after its current cycle.
   */
  private boolean isCoinAnimationRunning;
  private boolean isRechargeAnimationRunning;
  
  private ConnectionDetector connectionDetector;
  /**
   * Number accepted by the verify button; stays null until then. The SmsVerifyEvent handler
   * requires it to be non-empty before either success path runs.
   */
  private String mobile;
  /**
   * View ids of the seven falling coins; its length sizes the coin handler arrays.
   */
  int[] coins;
  /**
   * Parallel to rechargesOthers: index i of each array names one image/text pair, six pairs in
   * all.
   */
  private int[] imageRecharges;
  private int[] rechargesOthers;
  /**
   * True until a timeout finds no user id, or an error event arrives. After that, the next timeout
   * with no user id sends the user to registration instead.
   */
  private boolean isFirstAttempt;
  /**
   * Spinner shown while a manually entered OTP is checked; the event handlers dismiss it.
   */
  ProgressDialog progress;
  /**
   * Bound when slide 3 is instantiated, so it is null until the pager has created that page.
   */
  private EditText et_otp_code;
  /**
   * Sent to the server and to registration as "intent_rbt_operator". Within the shown code only
   * change_number resets it.
   */
  private String rbtOperator = "";
	/**
	 * Sent as "1" or "0" in check-in and registration extras.
	 */
	private boolean isRbtNumber;

  @Override
  @SuppressLint("MissingPermission")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zalbemex);
    inflater = this.getLayoutInflater();
    connectionDetector = new ConnectionDetector(this);
    isFirstAttempt = true;
    
    // getConnectionInfo is used below only for its MAC address.
    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    
    TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    // Concatenating with "" turns a null result into the text "null", which is why the MAC check
    // below compares against "null".
    String android_id = ""+Secure.getString(Zalbemex.this.getContentResolver(), Secure.ANDROID_ID); 
    String tm_did = "" + telephonyManager.getDeviceId();
    String macAdress = "" + wifiInfo.getMacAddress();
    // Falls back to reading wlan0 directly when the reported MAC is null, empty or the placeholder
    // 02:00:00:00:00:00. The fallback returns "" if it also fails.
    if(macAdress.equals("null") || macAdress.isEmpty() || macAdress.equals("02:00:00:00:00:00")) {
	    macAdress = getWifiMacAddress();
	}
    
    Session session = Session.current();
    // The MAC becomes the crashlytics key, which logUnregisteredUser, checkInUser and getUserInfo
    // later read back from Session.
    session.setCrashlyticsKey(""+macAdress);
    session.setTmDid(tm_did);

    String osVersion = Build.VERSION.RELEASE;
    String deviceMake = Build.MANUFACTURER;
    String deviceModel = Build.MODEL;
    // Stays "" if the package lookup throws.
    String appVersion = "";
    try
    {
		appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}
    catch (PackageManager.NameNotFoundException e1)
    {
		e1.printStackTrace();
	}

    // The unregistered-device log is sent once, only when online; there is no retry.
    if(connectionDetector.isConnectingToInternet()){
        UserAdapter.get().logUnregisteredUser(android_id, tm_did, macAdress, Session.current().getCrashlyticsKey(), osVersion, deviceMake  + " " +deviceModel,appVersion);
        }
        else{
          Log.i("com.zalbemex", "Not connected to internet");
        }
    // Constructed only for its side effects; the instance is not kept.
    new GcmRegistration(this);

    // Runs after setContentView so that every findViewById in setScreen can resolve.
    setScreen();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Registering here and unregistering in onStop ties event delivery to the visible lifetime of
    // the activity.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_zalbemex, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings)
    {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void setScreen()
  {
    slidesPager = (ViewPager) this.findViewById(R.id.home_page_carousel);
    slidesPager.setAdapter(new HomeCarouselAdapter());
    // The id arrays must be filled before the start calls, because those calls size their handler
    // arrays from them.
    coins = new int[] { R.id.coin_1, R.id.coin_2, R.id.coin_3, R.id.coin_4, R.id.coin_5, R.id.coin_6,
        R.id.coin_7 };
    imageRecharges = new int[] { R.id.image_recharge_1, R.id.image_recharge2, R.id.image_recharge_3,
        R.id.image_recharge_4, R.id.image_recharge_5, R.id.image_recharge_6 };
    rechargesOthers = new int[] { R.id.other_recharge_1, R.id.other_recharge_2, R.id.other_recharge_3,
        R.id.other_recharge_4, R.id.other_recharge_5, R.id.other_recharge_6 };
    // Both loops start at once, but each slot's first cycle waits its own random delay.
    startCoinsAnimation();
    startRechargeAnimation();

    final CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
    circleIndicator.setViewPager(slidesPager);

    slidesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {

      @Override
      public void onPageSelected(int position)
      {
    	  Log.i("com.zalbemex", "page :"+position + " is here" );
        // The indicator is hidden on the last (verification) slide
        if(position == 3)
        {
            circleIndicator.setVisibility(View.GONE);
        }
        else
        {
            circleIndicator.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }
    });
  }

  /**
   * Schedules one SlideOutDown cycle on the coin with this view id, lasting 3000–9999 ms
   * (nextInt(7000) gives 0–6999). When the cycle ends and the running flag is still set, it calls
   * itself again with a new Handler, so each slot loops until the flag is cleared.
   */
  private Handler animateCoin(final int id, final int counter)
  {
    final Handler handler = new Handler();
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        final View coin = findViewById(id);
        // If the view is not in the layout yet, it retries after another delay instead of dropping
        // the slot.
        if (coin != null)
        {
          YoYo.with(Techniques.SlideOutDown).duration(((new Random()).nextInt(7000) + 3000))
              .withListener(new Animator.AnimatorListener()
              {

                @Override
                public void onAnimationStart(Animator animator)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {

                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                  if (isCoinAnimationRunning)
                  {
                    animateCoin(id, counter);
                  }
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {
                }
              }).playOn(coin);

        }
        else if (isCoinAnimationRunning)
        {
          animateCoin(id, counter);
        }
      }
    };
    // nextInt(500) gives 0–499, so the first delay falls between 500 and 999 ms.
    handler.postDelayed(runnable, new Random().nextInt(500) + 500);
    // Overwrites the previous cycle's entries, so each array holds only the latest pending
    // runnable per slot.
    coinAnimationHandlers[counter] = handler;
    coinAnimationRunnables[counter] = runnable;
    return handler;
  }

  private void startCoinsAnimation()
  {
    // The guard stops a second start from doubling the loops. The arrays are allocated before the
    // loop because animateCoin writes into them.
    if (!isCoinAnimationRunning)
    {
      coinAnimationHandlers = new Handler[coins.length];
      coinAnimationRunnables = new Runnable[coins.length];
      for (int i = 0; i < coins.length; i++)
      {
        animateCoin(coins[i], i);
      }
      // Set after scheduling. This still works because the earliest runnable fires at least 500 ms
      // later, when the flag is already true.
      isCoinAnimationRunning = true;
    }
  }
  

  /**
   * A null delay means a random 3000–4999 ms wait; a given delay is used as is. Each cycle flips
   * the image in for 3 s, then zooms it out and shows the text. Meanwhile the text flips in after
   * a 2.5 s delay, ending near 5.5 s. At that point the image returns and the text zooms out. Only
   * that second listener reschedules the next cycle.
   */
  private void animateRecharges(final int counter, final Integer delay)
  {
    final Handler rechargeHandler = new Handler();
    Runnable rechargeRunnable = new Runnable()
    {

      @Override
      public void run()
      {
        final View rechargeAnimation = findViewById(imageRecharges[counter]);
        final View rechargeText = findViewById(rechargesOthers[counter]);
        // Only the image view is null-checked; when it exists, the text view with the same index
        // is used directly.
        if (rechargeAnimation != null)
        {
          // The text is hidden first so that it appears only when the image animation ends.
          rechargeText.setVisibility(View.INVISIBLE);
          YoYo.with(Techniques.FlipInX).duration(3000).withListener(new Animator.AnimatorListener()
          {

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
              YoYo.with(Techniques.ZoomOut).duration(1000).playOn(rechargeAnimation);
              rechargeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
            }

          }).playOn(rechargeAnimation);

          YoYo.with(Techniques.FlipInX).duration(3000).withListener(new Animator.AnimatorListener()
          {
            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
              rechargeAnimation.setVisibility(View.VISIBLE);
              YoYo.with(Techniques.FlipInX).duration(3000).playOn(rechargeAnimation);
              YoYo.with(Techniques.ZoomOut).duration(1000).playOn(rechargeText);
              // Rescheduling sits in the later text animation, so a new cycle never overlaps the
              // current pair's animations.
              if (isRechargeAnimationRunning)
              {
                animateRecharges(counter, null);
              }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
            }

          }).delay(2500).playOn(rechargeText);

        }
        else if (isRechargeAnimationRunning)
        {
          animateRecharges(counter, null);
        }
      }
    };
    // Example: nextInt(2000) returning 500 gives a 3500 ms wait.
    rechargeHandler.postDelayed(rechargeRunnable,
        (delay == null) ? (((new Random()).nextInt(2000) + 3000)) : delay);
    rechargeHandlers[counter] = rechargeHandler;
    rechargeRunnables[counter] = rechargeRunnable;
  }

  private void startRechargeAnimation()
  {
    if (!isRechargeAnimationRunning)
    {
      rechargeHandlers = new Handler[imageRecharges.length];
      rechargeRunnables = new Runnable[imageRecharges.length];
      // The loop bound comes from rechargesOthers while the arrays are sized from imageRecharges;
      // both hold six ids.
      for (int i = 0; i < rechargesOthers.length; i++)
      {
        // Hide all Recharge texts at very first
        View rechargeText = findViewById(rechargesOthers[i]);
        if (rechargeText != null)
        {
          rechargeText.setVisibility(View.INVISIBLE);
        }
        // The first cycle starts within 200–499 ms; later cycles pass null and wait 3–5 s.
        animateRecharges(i, ((new Random()).nextInt(300) + 200));
      }
      isRechargeAnimationRunning = true;
    }
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    // The input is read on every click, whichever button was pressed.
    String mobile = ((EditText) findViewById(R.id.input_mobile)).getText().toString();
    View verifyingNumberProgress;
    switch (id)
    {
      case R.id.button_verify_mobile:
      // Block swiping away from the verification slide
      slidesPager.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              return true;
          }
      });
    	  
        // Any text of 10 or more characters passes; digits are not checked here.
        if ((mobile.isEmpty()) || (mobile.length() < 10))
        {
          Utilities.showMessage(this, "Please enter a valid mobile number.", null);
        }
        else
        {
          this.mobile = mobile;
          Session.current().setCurrentMobileNumber(mobile);
          // Checks connectivity up to five times, one second apart, on the UI thread. verifyNumber
          // runs only once the device is online. The no-internet toast appears after the fifth
          // failed check (i == 4).
          for(int i = 0; i < 5; i++)
          {
            if (connectionDetector.isConnectingToInternet())
            {
              verifyNumber(mobile, false);
              break;
            }
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
              Log.i("com.zalbemex", "error at verify mobile "+e.getMessage() );
            }
            if(i==4)
            {
              Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_internet_error),
                  Toast.LENGTH_SHORT).show();
            }
          }

        }
        break;
      // Cancels the pending timeout first. verifyNumber then posts a fresh 45-second one and, with
      // isResend true, skips the slide transition. The number comes from the input field, not the
      // stored field.
      case R.id.resend_message:
        if(messageHandler != null)
        {
          messageHandler.removeCallbacks(messageRunnable);
        }
        verifyNumber(mobile, true);
        break;
        
      case R.id.change_number:
    	  // Clears the rbt state so the next check-in sends "0" and an empty operator.
    	  this.isRbtNumber=false;
    	  this.rbtOperator = "";
    	  
    	  verifyingNumberProgress = this.findViewById(R.id.verifying_number_progress);
    	  this.findViewById(R.id.progressbar_hs).setVisibility(View.VISIBLE);
    	  verifyingNumberProgress.setVisibility(View.VISIBLE);
    	  this.findViewById(R.id.login_screen).setVisibility(View.VISIBLE);
    	  YoYo.with(Techniques.SlideInLeft).duration(300).playOn(this.findViewById(R.id.login_screen));
          YoYo.with(Techniques.SlideOutRight).duration(300).playOn(verifyingNumberProgress);
        break;
        
        
      // The OTP must be at least 6 characters.
      case R.id.submit_otp:
          String otp = this.et_otp_code.getText().toString();
          if (otp.isEmpty() || (otp.length() < 6))
          {
            Utilities.showMessage(this, "Please enter a valid OTP number.", null);
          }
          else
          {
        	  // The spinner is shown before posting so the event handler can dismiss it.
        	  progress = new ProgressDialog(view.getContext());
          	    progress.setCancelable(false);
          	  progress.setMessage("Verifying your number");
          	  progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          	progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          	  progress.show();
              // Posting this event sends a manually typed code through the same handler as any
              // other SmsVerifyEvent. EventBus's default posting mode runs that handler before
              // post returns.
              SmsVerifyEvent smsVerifyEvent = new SmsVerifyEvent();
              smsVerifyEvent.success = true;
              smsVerifyEvent.message = otp;
              EventBus.getDefault().post(smsVerifyEvent);
            if(view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
          }
          break;
    }

  }

  /**
   * Shows the progress panel, sends check-in, and starts a 45-second timeout and countdown. A
   * User, SmsVerifyEvent or String error event normally cancels the timeout before it fires.
   */
  private void verifyNumber(final String mobile, boolean isResend)
  {
    findViewById(R.id.verifying_number_loading_layout).setVisibility(View.VISIBLE);
    findViewById(R.id.verifying_number_error_message).setVisibility(View.GONE);
    messageHandler = new Handler();
    messageRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        String currentUserId = Session.current().getCurrentUserId();
        // A user id counts as absent when it is null, empty or "0".
        if (currentUserId == null || currentUserId.isEmpty() || "0".equals(currentUserId))
        {
          // On a later attempt with no user found, the code shows the not-verified panel, stops
          // the animations and, after 4 s, opens registration with an empty OTP.
          if (mobile != null && !mobile.isEmpty() && !isFirstAttempt)
          {
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(findViewById(R.id.verifying_number_progress));
            View numberNotVerified = findViewById(R.id.number_not_verified);
            numberNotVerified.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(numberNotVerified);
            isRechargeAnimationRunning = false;
            isCoinAnimationRunning = false;

            new Handler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                Intent registerationActivity = new Intent(Zalbemex.this, RegisterationActivity.class);
                registerationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                registerationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                registerationActivity.putExtra("intent_mobile", mobile);
                registerationActivity.putExtra("intent_otp", "");
                registerationActivity.putExtra("old_user_update", "0");
                registerationActivity.putExtra("intent_rbt", ""+(isRbtNumber?1:0));
            	registerationActivity.putExtra("intent_rbt_operator", rbtOperator);
                startActivity(registerationActivity);
                finish();
                overridePendingTransition(R.anim.abc_fade_in,
                    R.anim.abc_fade_out);
              }
            }, 4000);
          }
          else
          {
            // Show Enter Phone number MSG.
            findViewById(R.id.verifying_number_loading_layout).setVisibility(View.GONE);
            findViewById(R.id.verify_number_first_attempt).setVisibility(View.VISIBLE);
            // Flipping this flag makes the next timeout take the registration path above.
            isFirstAttempt = false;
          }
        }
        else
        {
          // A user id exists but no SMS event cancelled the timeout, so the error message is
          // shown.
          findViewById(R.id.verifying_number_loading_layout).setVisibility(View.GONE);
          findViewById(R.id.verifying_number_error_message).setVisibility(View.VISIBLE);
        }
      }
    };
    // Posted before checkInUser, so any response event finds a runnable to remove.
    messageHandler.postDelayed(messageRunnable, 45000);
    checkInUser(mobile);
    final View verifyingNumberProgress = findViewById(R.id.verifying_number_progress);
    verifyingNumberProgress.setVisibility(View.VISIBLE);
    findViewById(R.id.verifying_number_loading_layout).setVisibility(View.VISIBLE);
    findViewById(R.id.progressbar_hs).setVisibility(View.VISIBLE);
    ((TextView) verifyingNumberProgress.findViewById(R.id.text_message_sent)).setText(this.getString(
        R.string.home_slide_4_verification_message_sent, mobile));
    findViewById(R.id.verify_number_first_attempt).setVisibility(View.GONE);
    // Cancels the old timer so two timers cannot write to the same countdown text.
    if(cTimer!=null)
    {
      cTimer.cancel();
    }
    // Ticks every 1000 ms over 45000 ms and shows whole seconds; for example, 44999 ms remaining
    // is displayed as "44 seconds".
    cTimer = new CountDownTimer(45000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        	((TextView) verifyingNumberProgress.findViewById(R.id.mTextField))
            .setText((millisUntilFinished/1000) + " seconds");
        }
        @Override
        public void onFinish() {
        	((TextView) verifyingNumberProgress.findViewById(R.id.mTextField))
        .setText("...");
        }
     };
     cTimer.start();
    // Slides from the login screen to the progress panel only on the first send; a resend stays on
    // the panel.
    if (!isResend)
    {
      YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(findViewById(R.id.login_screen));
      YoYo.with(Techniques.SlideInRight).duration(300).playOn(verifyingNumberProgress);
    }    
  }



  @SuppressLint("MissingPermission")
  private void checkInUser(final String mobile)
  {
	  
	  // Keeps the screen on while verification is pending. The shown code does not clear this
	  // flag.
	  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    
	    String android_id = ""+Secure.getString(this.getContentResolver(), Secure.ANDROID_ID); 
	    String tm_did = "" + telephonyManager.getDeviceId();
	    String wifiMac = "" + wifiMgr.getConnectionInfo().getMacAddress();
	    if(wifiMac.equals("null") || wifiMac.isEmpty() || wifiMac.equals("02:00:00:00:00:00")) {
	    	wifiMac = getWifiMacAddress();
	    }
	    
	// The rbt flag is sent as "1" or "0". The server's answer is not returned here; it arrives
	// later as one of the onEvent calls.
	UserAdapter.get().checkInUser(mobile, ""+(isRbtNumber?1:0), rbtOperator, Session.current().getCrashlyticsKey(),
    		android_id, tm_did, wifiMac);
  }
  
  

  
  /**
   * Finds the interface named wlan0 (case-insensitive) and formats its hardware address as
   * uppercase hex pairs joined by colons. It returns "" when the interface is missing, has no
   * address, or any exception occurs.
   */
  public static String getWifiMacAddress() {        
      try {            
    	  
          List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());            
          for (NetworkInterface nif : interfaces) {                
        	  if (nif.getName().equalsIgnoreCase("wlan0")) {                    
        		  byte[] macBytes = nif.getHardwareAddress();    
        		  if(macBytes == null)
        			  return "" ;
        		  StringBuilder res1 = new StringBuilder();                    
        		  for (byte b : macBytes) {                                   
        			  // For a Byte argument, %02X prints the unsigned value, so a byte of -1
        			  // becomes "FF". The bytes {0x0A, -1} therefore build "0A:FF:" before the
        			  // trim below.
        			  res1.append(String.format("%02X:",b));                
        		   }                         
        		  // Drops the trailing colon. A zero-length address skips this step and returns
        		  // "".
        		  if (res1.length() > 0) {                      
              		   res1.deleteCharAt(res1.length() - 1);                
              	  }                
        		  return res1.toString();            
        		  }        
          }    
      } catch (Exception ex) {  }  
      return "";

  } 

  /**
   * A known user exists for this number. The code shows the verified panel, stops the animation
   * loops and, after 2 s, opens a non-cancelable dialog asking whether the user is that person.
   */
  @Subscribe
  public void onEvent(final User user)
  {
	  final String userName = user.getName();
	  user.getUid();
	  YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(findViewById(R.id.verifying_number_progress));
      View numberVerified = findViewById(R.id.number_verified);
      numberVerified.setVisibility(View.VISIBLE);
      YoYo.with(Techniques.SlideInLeft).duration(300).playOn(numberVerified);
      isRechargeAnimationRunning = false;
      isCoinAnimationRunning = false;

      new Handler().postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
        	new AlertDialog.Builder(Zalbemex.this)
            .setTitle(Zalbemex.this.getString(R.string.confirmation))
            .setCancelable(false)
            .setMessage(Zalbemex.this.getString(R.string.are_you_user, userName))
            .setPositiveButton(Zalbemex.this.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
                        	// With an empty or null name, Yes only closes the dialog.
                        	if(userName != null && !userName.isEmpty()){
                        	    // The user's ringtone is stored before loginUser runs.
                        	    Session.current().setDefaultRingtoneUri(user.getUserActualRingtone());
                            	loginUser(user,false,true);
                        	}
                        }
                     })
             .setNegativeButton(Zalbemex.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
                        // Answering No opens registration as an update of an old user ("1"),
                        // carrying the SMS code held in Session.
                        Intent registerationActivity = new Intent(Zalbemex.this, RegisterationActivity.class);
                        registerationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        registerationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        registerationActivity.putExtra("intent_mobile", mobile);
                        registerationActivity.putExtra("intent_otp", Session.current().getSmsCode());
                        registerationActivity.putExtra("old_user_update", "1");
                        registerationActivity.putExtra("intent_rbt", ""+(isRbtNumber?1:0));
                    	registerationActivity.putExtra("intent_rbt_operator", rbtOperator);
                        startActivity(registerationActivity);
                        finish();
                        overridePendingTransition(R.anim.abc_fade_in,
                            R.anim.abc_fade_out);
                        }
                     }).show();       
        }
      }, 2000);       
  }

  /**
   * With a known user id, the typed or received code must equal the stored SMS code before user
   * info is fetched. Without a user id, any successful event sends the user to registration with
   * the event's message as the OTP. Both paths end by cancelling the 45-second timeout.
   */
  @Subscribe
  public void onEvent(final SmsVerifyEvent smsVerifyEvent)
  {
    Session session = Session.current();
    String currentUserId = session.getCurrentUserId();
    String smsCode = session.getSmsCode();
    
    if (currentUserId != null && !currentUserId.isEmpty() && !"0".equals(currentUserId))
    {
      // Example: a stored code of "123456" matches only the exact text "123456"; anything else
      // triggers the otp_mismatch toast.
      if (smsVerifyEvent.success && mobile != null && !mobile.isEmpty() && smsVerifyEvent.message.equals(smsCode))
      {
        String gcmId = session.getGcmTokenId();
    
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
            Context.TELEPHONY_SERVICE);
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String android_id = "" + Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
        String tm_did = "" + telephonyManager.getDeviceId();
        String wifiMac = "" + wifiMgr.getConnectionInfo().getMacAddress();
        // The network operator name is sent as the SIM operator.
        String simOperator = "" + telephonyManager.getNetworkOperatorName();
        if(wifiMac.equals("null") || wifiMac.isEmpty() || wifiMac.equals("02:00:00:00:00:00")) {
    	    wifiMac = getWifiMacAddress();
    	}
        
        
        String osVersion = Build.VERSION.RELEASE;
        String deviceMake = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String appVersion = "";
        try
        {
    		appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	}
        catch (PackageManager.NameNotFoundException e1)
        {
    		e1.printStackTrace();
    	}
        // Uses the same five-try, one-second retry on the UI thread as the verify button. After
        // the fifth failure it hides the progress views before the toast.
        for(int i = 0; i < 5; i++)
        {
          if (connectionDetector.isConnectingToInternet())
          {
        	  
              UserAdapter.get().getUserInfo(currentUserId,
        	            gcmId, "", Session.current().getCrashlyticsKey(), android_id, tm_did, wifiMac,
        	            osVersion, deviceMake  + " " +deviceModel, mobile, simOperator,appVersion, session.getAdvertisingId(), session.getUserLanguage());

            break;
          }
          
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
        	  Log.i("com.zalbemex", "error at user info call" + e.getMessage());
          }
          if(i==4)
          {
            View view = this.findViewById(R.id.progressbar_hs);
            if(view != null)
            {
              view.setVisibility(View.GONE);
            }
            if(progress != null)
            {
              progress.dismiss();
            }
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_internet_error),
                Toast.LENGTH_SHORT).show();
          }
        }
        // Runs once the codes have matched, after the retry loop ends.
        Session.current().setVerifiedUser(true);
      }
      else
      {
        if(progress != null)
        {
          progress.dismiss();
        }
        Toast.makeText(this.getApplicationContext(), this.getString(R.string.otp_mismatch),
            Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      // The code itself is not compared here, because no user id exists yet to have a stored code
      // to check against.
      if (smsVerifyEvent.success && mobile != null && !mobile.isEmpty())
      {

        YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(findViewById(R.id.verifying_number_progress));
        View numberVerified = findViewById(R.id.number_verified);
        numberVerified.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInLeft).duration(300).playOn(numberVerified);
        isRechargeAnimationRunning = false;
        isCoinAnimationRunning = false;

        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            Intent registerationActivity = new Intent(Zalbemex.this, RegisterationActivity.class);
            registerationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            registerationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            registerationActivity.putExtra("intent_mobile", mobile);
            registerationActivity.putExtra("intent_otp", smsVerifyEvent.message);
            registerationActivity.putExtra("old_user_update", "0");
            registerationActivity.putExtra("intent_rbt", ""+(isRbtNumber?1:0));
        	registerationActivity.putExtra("intent_rbt_operator", rbtOperator);
            startActivity(registerationActivity);
            finish();
            overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
          }
        }, 1000);
      }
    }
    // Prevents the 45-second timeout from firing after the SMS step has been handled.
    if(messageHandler != null && messageRunnable != null)
    {
      messageHandler.removeCallbacks(messageRunnable);
    }
  }

  /**
   * EventBus delivers every posted String here, and it is shown as an error. The code resets
   * verification to the first-attempt panel: it cancels the timeout and countdown, and hides the
   * resend button. INVISIBLE keeps its layout space.
   */
  @Subscribe
  public void onEvent(String error)
  {
	  if(progress != null)
      {
        progress.dismiss();
      }
	  View view = this.findViewById(R.id.progressbar_hs);
      if(view != null)
      {
        view.setVisibility(View.GONE);
      }
    Utilities.showMessage(this, error, "Device Error");
    if(messageHandler != null)
    {
      messageHandler.removeCallbacks(messageRunnable);
    }    
    if(cTimer!=null)
 	{
    	cTimer.cancel();
    	cTimer=null;
 	}
    
    
    findViewById(R.id.verifying_number_loading_layout).setVisibility(View.GONE);
    findViewById(R.id.verify_number_first_attempt).setVisibility(View.VISIBLE);
    Button resendMessage =  (Button) findViewById(R.id.resend_message);
    resendMessage.setVisibility(View.INVISIBLE);
    // Because the flag is now false, the next timeout with no user id leads to registration.
    isFirstAttempt = false; 
  }
  
  /**
   * On a network failure, only the spinner and progress bar are cleared. The timeout and countdown
   * keep running, so the 45-second runnable still decides what happens next.
   */
  @Subscribe
  public void onEvent(RetrofitError error)
  {
	  if(progress != null)
		  progress.dismiss();
		Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_internet_error),
                Toast.LENGTH_SHORT).show();
		View view = this.findViewById(R.id.progressbar_hs);
		if(view != null)
		{
		 view.setVisibility(View.GONE);
		}
  }
  
  /**
   * Supplies four fixed pages, each inflated without a parent. The view itself is returned as the
   * page key, so isViewFromObject compares by identity. A destroyed page that is created again
   * re-runs its setup: the frame animation restarts, the listeners are rebound, and et_otp_code is
   * replaced.
   */
  private class HomeCarouselAdapter extends PagerAdapter
  {

    @Override
    public int getCount()
    {
      return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      View view = null;
      switch (position)
      {
        case 0:
          view = inflater.inflate(R.layout.home_slide_1, null);
          ImageView mobileAnimation = (ImageView) view.findViewById(R.id.mobile_animation);
          mobileAnimation.setBackgroundResource(R.drawable.mobile_animation);
          // The frame animation is set as the background, so it is read back from there to be
          // started.
          AnimationDrawable frameAnimation = (AnimationDrawable) mobileAnimation.getBackground();
          frameAnimation.start();
          break;
        case 1:
          view = inflater.inflate(R.layout.home_slide2, null);
          break;
        case 2:
          view = inflater.inflate(R.layout.home_slide_3, null);
          break;
        case 3:
          view = inflater.inflate(R.layout.home_slide_4, null);
          // Only slide 3 wires its buttons to the activity's onClick.
          view.findViewById(R.id.button_verify_mobile).setOnClickListener(Zalbemex.this);
          view.findViewById(R.id.resend_message).setOnClickListener(Zalbemex.this);
          view.findViewById(R.id.change_number).setOnClickListener(Zalbemex.this);
          view.findViewById(R.id.submit_otp).setOnClickListener(Zalbemex.this);
          
          try {
        	  final CheckBox box = (CheckBox) view.findViewById(R.id.cb_otp_confirmation);
        	  et_otp_code = (EditText) view.findViewById(R.id.et_otp_number);
              box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            				   @Override
            				   public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		                       // Show the manual OTP entry only while the box is checked
		                       if (isChecked) {
		                           // This findViewById searches the activity's hierarchy, which
		                           // includes the slide once the pager has added it.
		                           findViewById(R.id.layout_otp_linear).setVisibility(View.VISIBLE);
		                       } else {
		                           findViewById(R.id.layout_otp_linear).setVisibility(View.INVISIBLE);
		                       }
		                   }
		               });
          }catch (Exception e) {
			Log.i("com.zalbemex", "error in checkbox " +e.getMessage());
		}
          
          break;
      }
      // A position outside 0–3 would leave view null; getCount keeps positions within that range.
      container.addView(view,0);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // Removes the same view instance that instantiateItem returned as the key.
      container.removeView((View) object);
    }
  }
}
