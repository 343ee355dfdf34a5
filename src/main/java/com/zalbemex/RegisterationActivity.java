/*
 * Collects sign-up details for the mobile number and code passed in by the launching intent,
 * validates them, and sends them to UserAdapter.registerUser. The request also carries device
 * identifiers, build details and any last known location. A Google API client, built only when
 * Play services report success, fills latitude and longitude in the background, and whatever those
 * fields hold at tap time is sent. Results are handled by EventBus subscribers that are registered
 * only between onStart and onStop. A User event finishes sign-up, while the referral, OTP, network
 * and String handlers dismiss the spinner, re-enable the button and clear the session's verified
 * flag. After success with English as the session language, the form is swapped for a language
 * picker whose buttons reset the locale and restart MainActivity.
 */
package com.zalbemex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.InvalidOtpException;
import com.zalbemex.events.InvalidReferralException;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.models.User;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

/**
 * Acts as the click listener for the sign-up button and both language buttons, and receives the
 * connection callbacks of the Google API client built in onCreate.
 */
public class RegisterationActivity extends ZalbeMexActivity implements View.OnClickListener ,
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created only after validation passes, so handlers that can run before any tap check it for
     * null first.
     */
    ProgressDialog progress;

    /**
     * Shows or hides the referral field; the field's text is read at sign-up whether or not the
     * box is checked.
     */
    private CheckBox cb_refer;
    private EditText et_refer_code;

    /**
     * Taken from INTENT_MOBILE and never read from a view here; sign-up rejects it when it is
     * null, empty or shorter than 10 characters.
     */
    String mobile= null;

    /**
     * Starts as INTENT_OTP and is replaced by the message of any successful SmsVerifyEvent;
     * exactly 6 characters marks the session verified at sign-up, and it is sent to registerUser
     * either way.
     */
    String otp = null;
    /**
     * Captured on each sign-up tap by concatenating with an empty string, so a null source becomes
     * the text "null" rather than a null reference.
     */
    private String androidId;
    private String tmDeviceId;
    private String wmMacId;
    /**
     * Version name of this package, read at sign-up; if the lookup fails it keeps its earlier
     * value, which is null on the first attempt.
     */
    private String appVersion;

    User user = null;
    NotificationCompat.Builder builder;
    private ConnectionDetector connectionDetector;

    /**
     * Keys of the extras read in onCreate; the last three are forwarded unchanged to registerUser.
     */
    public static final  String INTENT_MOBILE = "intent_mobile";
    public static final  String INTENT_OTP = "intent_otp";
    public static final  String INTENT_OLD_USERUPDATE = "old_user_update";
    public static final  String INTENT_RBT = "intent_rbt";
    public static final  String INTENT_RBT_OPERATOR = "intent_rbt_operator";

    /**
     * Stays null when Play services were unavailable in onCreate, which is why onDestroy checks it
     * before disconnecting.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * User received by the success handler and handed to loginUser.
     */
    private User userData;

    /**
     * Set in onConnected from the last known location; they stay null if the client never
     * connects, lacks permission or has no cached fix, and are sent as they are.
     */
    String latitude, longitude;
    String oldUserUpdate;
    String rbtUser;
    String rbtOperator;
    /**
     * Copies the intent extras into fields, wires the referral toggle and starts the location
     * client before setScreen attaches the remaining listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registeration);

        mobile = getIntent().getStringExtra(INTENT_MOBILE);
        otp = getIntent().getStringExtra(INTENT_OTP);
        oldUserUpdate = getIntent().getStringExtra(INTENT_OLD_USERUPDATE);
        rbtUser = getIntent().getStringExtra(INTENT_RBT);
        rbtOperator = getIntent().getStringExtra(INTENT_RBT_OPERATOR);
        cb_refer = (CheckBox) findViewById(R.id.cb_referral);

        et_refer_code = (EditText) findViewById(R.id.input_referralcode);

        cb_refer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the field's space in the layout, so the form
                // does not shift when the box is toggled.
                if(isChecked)
                    et_refer_code.setVisibility(View.VISIBLE);
                else
                    et_refer_code.setVisibility(View.INVISIBLE);


            }
        });



        // Starts enabled; it is disabled only while a request is in flight and re-enabled by each
        // failure handler.
        findViewById(R.id.button_signup).setEnabled(true);
        connectionDetector = new ConnectionDetector(getApplicationContext());

        // Without Play services no client is built, so no location is ever gathered and latitude
        // and longitude are sent as null.
        if (checkPlayServices()) {
            buildGoogleApiClient();

            Log.i("com.zalbemex","building google client");
        }


        setScreen();
    }
    /**
     * Paired with the unregister in onStop, so the subscriber is registered at most once at a time
     * and receives no events while stopped.
     */
    @Override
    protected void onStart() {

        super.onStart();
        EventBus.getDefault().register(this);
       }
    @Override
    protected void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The client may already be disconnected, because onConnected disconnects it once a fix is
     * read.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registeration, menu);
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

    private void setScreen(){
        // A referral code already held by the session replaces the checkbox with a prefilled,
        // visible field.
        String referralCode = Session.current().getReferralCode();
        if(referralCode != null && !referralCode.isEmpty()){
            cb_refer.setVisibility(View.INVISIBLE);
            et_refer_code.setVisibility(View.VISIBLE);

            et_refer_code.setText(referralCode);
        }

        // Each time the email field gains focus, it is filled with the first device account whose
        // name matches the email pattern, replacing any text there; with no matching account the
        // field is left alone.
        findViewById(R.id.input_email).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    try {

                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        AccountManager accountManager = AccountManager.get(RegisterationActivity.this);
                        Account[] accounts = accountManager.getAccounts();
                        ArrayList<String> emailArrayList = new ArrayList<>();
                        for(Account account : accounts){
                            if(emailPattern.matcher(account.name).matches())
                                emailArrayList.add(account.name);
                        }

                        if(emailArrayList.size() > 0)
                            ((EditText) findViewById(R.id.input_email)).setText(emailArrayList.get(0));


                    } catch (SecurityException e) {
                        // When reading accounts fails, the listener removes itself so later focus
                        // changes do not retry.
                        Log.i("com.zalbemex","SecurityException registration ", e);
                        view.setOnFocusChangeListener(null);

                    } catch (Exception e){
                        Log.i("com.zalbemex","Error registration ",e);
                        view.setOnFocusChangeListener(null);

                    }


                }
            }
        });

        findViewById(R.id.button_signup).setOnClickListener(this);

    }

    /**
     * Dismisses the spinner, posts a bonus notification when the reward point text is anything
     * other than "0", then logs the user in; the third loginUser argument is false for English,
     * where the form is swapped for the language picker, and true otherwise.
     */
    @Subscribe public void onEvent(User user){

        userData = user;

        progress.dismiss();

        if (!user.getRewardPoint().equals("0")){


            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.app_launcher);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_redeem_white_24dp).setLargeIcon(icon)
                    .setContentTitle("Registration Bonus")
                    .setContentText(user.getRewardPoint() + " Points received!")
                    .setStyle(new NotificationCompat.BigTextStyle(this.builder).bigText("Welcome to ZalbeMex!\nYou have received " + user.getRewardPoint() + " points for your successful registration..\nStay PayTuned!"))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notifIntent = new Intent(this, SplashScreen.class);
            // Tapping opens SplashScreen; request code 1 with FLAG_UPDATE_CURRENT reuses one
            // pending intent and refreshes it on each post.
            PendingIntent notifPendingIntent = PendingIntent.getActivity(this, 1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(notifPendingIntent);
            // The fixed id 0 makes a later bonus notification replace this one instead of adding a
            // second.
            notificationManager.notify(0, builder.build());


        }

        // Compared case-insensitively, so "EN" also takes this branch.
        if (Session.current().getUserLanguage().equalsIgnoreCase("en")) {
            super.loginUser(userData, true, false);

            findViewById(R.id.linear_registration).setVisibility(View.GONE);
            findViewById(R.id.relative_splash_language).setVisibility(View.VISIBLE);


            // Both picker buttons go to onClick, which handles them next to the sign-up button.
            findViewById(R.id.button_select_english).setOnClickListener(this);
            findViewById(R.id.button_select_hindi).setOnClickListener(this);
        } else
            super.loginUser(userData, true, true);
   }

    /**
     * Clears the stored referral code so a retry starts without it, while the text in the field is
     * left for the user to correct.
     */
    @Subscribe public void onEvent(InvalidReferralException ire){
        if(progress != null) progress.dismiss();
        findViewById(R.id.button_signup).setEnabled(true);
        Utilities.showMessage(this, "Invalid Referral code. Please try again.","Validation Error");
        Session.current().setReferralCode(null);
        Session.current().setVerifiedUser(false);
    }

    /**
     * Unlike the other failures, this one leaves the screen. The delay lets the long toast be read
     * before the Zalbemex activity replaces this one.
     */
    @Subscribe public void onEvent(InvalidOtpException ioe){
        if(progress != null) progress.dismiss();
        findViewById(R.id.button_signup).setEnabled(true);
        Toast.makeText(getApplicationContext(), "Your phone is registered with us with another mobile number. Please use the same number to login again.", Toast.LENGTH_LONG).show();
        Session.current().setVerifiedUser(false);

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(RegisterationActivity.this, Zalbemex.class); startActivity(intent);

                // Finishing after starting the next activity keeps this screen off the back stack.
                RegisterationActivity.this.finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }, 4000);



    }

    /**
     * Network failures show a short toast instead of a dialog, and the form stays open for another
     * attempt.
     */
    @Subscribe public void onEvent(RetrofitError retrofitError) {
        if(progress != null) progress.dismiss();
        findViewById(R.id.button_signup).setEnabled(true);
        Toast.makeText(getApplicationContext(), this.getString(R.string.no_internet_error), Toast.LENGTH_SHORT).show();
        Session.current().setVerifiedUser(false);
        }

    @Subscribe public void onEvent(SmsVerifyEvent smve){
        // Failed verifications are ignored, so the previous code is kept.
        if(smve.success) otp = smve.message;
    }

    /**
     * Any String posted on the default bus lands here and is shown as a non-cancelable device
     * error dialog; pressing Ok empties the referral field.
     */
    @Subscribe public void onEvent(String msg){
        if(progress != null) progress.dismiss();
        findViewById(R.id.button_signup).setEnabled(true);
        Session.current().setVerifiedUser(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Device Error");
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         et_refer_code.setText("");
         dialog.dismiss();
        }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * The pattern allows zero or more ASCII letters and digits, so "" and "AB12" pass while
     * "AB-12" or accented letters fail.
     */
    public boolean isAlphaNumeric(String s){
        String pattern= "^[a-zA-Z0-9]*$";
        return s.matches(pattern);
    }

    @Override
    @   SuppressLint("MissingPermission")
    public void onClick(final View view) {
        switch (view.getId()){
            case R.id.button_signup:

                String name = ((EditText) findViewById(R.id.input_username)).getText().toString().trim();
                String ageString = (((EditText) findViewById(R.id.input_age)).getText().toString());
                int age = 0;
                // An empty age field leaves age at 0, which the age check below rejects.
                if(ageString != null && !ageString.isEmpty())
                    age = Integer.parseInt(ageString);
                String email = ((EditText) findViewById(R.id.input_email)).getText().toString().trim();

                // Read even when the checkbox has hidden the field, so text left in it is still
                // validated and sent.
                String referralCode = ((EditText) findViewById(R.id.input_referralcode)).getText().toString().trim();
                int selectedGenderId = ((RadioGroup) findViewById(R.id.radio_gender)).getCheckedRadioButtonId();
                // Checks run in order and stop at the first failure: name, mobile, an age of at
                // least 13, then referral code and email, which are checked only when not empty.
                if(!(name.length() != 0 && !name.isEmpty())) {
                    Utilities.showMessage(this, "Please enter a valid user name","Validation Error");
                    break;
                }
                if(!(mobile != null && !mobile.isEmpty() && mobile.length() >= 10)){
                    Utilities.showMessage(this, "Please enter a valid Mobile Number","Validation Error");
                    break;
                }
                if(age < 13) {
                    Utilities.showMessage(this, "Please enter a valid age","Validation Error");
                    break;
                }

                if(!(referralCode.isEmpty()) && (!isAlphaNumeric(referralCode))){
                    {
                        Utilities.showMessage(this, "Please enter a valid referral code","Validation Error");
                        break;
                    }
                }

                if(!(email.isEmpty()) && (!isValidEmail(email))){
                    {
                        Utilities.showMessage(this, "Please enter a valid email id","Validation Error");
                        break;
                    }
                }


                // Not cancelable, so it stays up until an event handler or the offline branch
                // below dismisses it.
                progress = new ProgressDialog(view.getContext());
                progress.setCancelable(false);
                progress.setMessage("Signing up");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Keeps the screen on while the dialog is showing.
                progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progress.show();

                User user = new User();
                user.setMobile(mobile);
                user.setAge(age);
                user.setName(name);
                // The male button maps to "0"; any other id, including -1 when no button is
                // checked, maps to "1".
                user.setSex(String.valueOf(selectedGenderId == R.id.radio_gender_male ? 0 : 1));

                // Stored before sending; the invalid-referral handler clears it again.
                Session.current().setReferralCode(referralCode);




                final TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Concatenation turns a null result into the string "null", which the MAC check
                // below tests for.
                androidId = ""+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                tmDeviceId = ""+telephonyManager.getDeviceId();
                wmMacId = ""+wifiManager.getConnectionInfo().getMacAddress();
                String opname = "" + telephonyManager.getNetworkOperatorName();
                // Newer Android versions hide the MAC from WifiInfo, so read it from the interface
                if (wmMacId.equals("null") || wmMacId.isEmpty() || wmMacId.equals("02:00:00:00:00:00")) wmMacId = getWifiMacAddress();
                final String version = Build.VERSION.RELEASE;
                final String manufacturer = Build.MANUFACTURER;
                final String model = Build.MODEL;

                // A six-character code marks the session verified before the request is made; each
                // failure handler sets the flag back to false.
                if (otp.length() == 6) Session.current().setVerifiedUser(true);
                final String defaultRingtone = RingtoneManager.getUserActualRingtone(this);
                // Saved to the session only when non-empty, but passed to registerUser even when
                // null.
                if (defaultRingtone != null && !defaultRingtone.isEmpty()) Session.current().setDefaultRingtoneUri(defaultRingtone);

                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Offline, no request is made and no handler will run, so the spinner is dismissed
                // and the flag reset right here.
                if(connectionDetector.isConnectingToInternet()) {
                    UserAdapter.get().registerUser(user, Session.current().getGcmTokenId(),referralCode, otp, androidId, tmDeviceId, wmMacId, version, manufacturer+" "+model, "" + email, oldUserUpdate, defaultRingtone, opname, appVersion, latitude, longitude, Session.current().getAdvertisingId(), rbtUser, rbtOperator);

                    // Disabled to block a second submission while the request is pending.
                    view.setEnabled(false);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Not connected to internet, try again", Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                    view.setEnabled(true);
                    Session.current().setVerifiedUser(false);
                }

                break;
            // The two language cases differ only in the code stored: the default locale and the
            // base resources are switched, then MainActivity starts in a fresh task.
            case R.id.button_select_english:
                view.setEnabled(false);
                Session.current().setUserLanguage("en");
                String languageToLoad = Session.current().getUserLanguage();
                Log.i("com.zalbemex","setting user language " + languageToLoad);

                Locale localeen = new Locale(languageToLoad);
                Locale.setDefault(localeen);
                Configuration configen = new Configuration();
                configen.locale = localeen;
                getBaseContext().getResources().updateConfiguration(configen, getBaseContext().getResources().getDisplayMetrics());
                Intent refresh = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK discards the existing task, so back navigation cannot
                // return to screens built with the old locale.
                refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(refresh);
                finish();
                break;
            case R.id.button_select_hindi:
                view.setEnabled(false);

                Session.current().setUserLanguage("hi");
                String languagehi = Session.current().getUserLanguage();
                Log.i("com.zalbemex","setting user language " + languagehi);

                Locale locale = new Locale(languagehi);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Intent refreshhi = new Intent(this, MainActivity.class);
                refreshhi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                refreshhi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(refreshhi);
                finish();

                break;
        }


    }


    /**
     * Uses the platform email pattern; callers skip it for empty input, which would not match.
     */
    public static boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the hardware address of the interface named wlan0 and writes each byte as two
     * uppercase hex digits followed by a colon, e.g. bytes 0x1A, 0x2B give "1A:2B:" and then
     * "1A:2B" after the trailing colon is dropped. Returns an empty string when no such interface
     * exists, it reports no address, or enumeration throws.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));

                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }


    /**
     * Reads the last known location once, needing either the fine or the coarse permission; after
     * a fix is read the client is disconnected, so it is not read again.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("com.zalbemex","connection successful");
        // Once connected with google api, get the location
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // getLastLocation returns null when no fix is cached; the client then stays connected
            // and the fields stay null.
            if(location != null){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                Log.i("com.zalbemex",latitude+" "+longitude);

                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                    Log.i("com.zalbemex", "client disconnected");
                }
            }
        }


    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("com.zalbemex","connection suspended");
    }

    /**
     * Only logged, with no retry, so latitude and longitude remain unset.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("com.zalbemex","connection failed");

    }

    /**
     * connect is asynchronous, and onConnected or onConnectionFailed reports the outcome later, so
     * the location may still be null when the user signs up.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Any result other than SUCCESS, including states the user could resolve, returns false and
     * skips location gathering.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            return true;
        } else {

            return false;
        }
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


}
