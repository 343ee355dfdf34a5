/*
 * Entry screen that decides where the app starts. onCreate loads the stored User and collects the
 * package names of all non-system apps. If any name from a fixed list is present, it sets a
 * Session flag and shows a dialog whose only button closes the activity. Otherwise a user with no
 * usable uid sees the terms link and a Get Started button while the advertising id is fetched in
 * the background, and a known user proceeds at once. Both paths reach checkForPermissions, which
 * requests missing runtime permissions on API 23 and later and ends in permissionsGranted.
 */
package com.zalbemex;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalbemex.models.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Splash Screen
 *
 */
public class SplashScreen extends ZalbeMexActivity {

    // Splash screen timer
    private static final int SPLASH_DISPLAY_LENGTH = 200;

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult to recognise the
     * answer to this screen's own request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 12456;

    /**
     * Null, empty and "0" are all treated as no registered user, both in onCreate and in
     * permissionsGranted.
     */
    private String currentUserId = null;
    /**
     * A HashSet gives constant-time contains checks against the fixed package list below.
     */
    private HashSet<String> appsInstalled = new HashSet<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Facebook SDK before onResume calls AppEventsLogger.activateApp.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_splash_screen);

        User user = User.findById(User.class, Session.current().getDbUserId());

        if (user != null) {
            currentUserId = user.getUid();
        }

        List<PackageInfo> list = getPackageManager().getInstalledPackages(0);
        String packname = "";

        for (PackageInfo pi : list) {
            // A cleared FLAG_SYSTEM bit marks an app the user installed. System apps are never
            // added, so only user-installed packages can match the list.
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? true : false) {
                packname = (pi.packageName);
                appsInstalled.add(packname);
            }
        }
        // Reset to false on every launch before the check, so the flag clears once the listed apps
        // have been removed.
        Session.current().setCheatAppInstalled(false);
        // A single exact package-name match from this list is enough to stop startup on this
        // launch.
        if (appsInstalled.contains("com.felixheller.sharedprefseditor")
                || appsInstalled.contains("com.felixheller.sharedprefseditor.pro")
                || appsInstalled.contains("com.speedsoftware.sqleditor")
                || appsInstalled.contains("dk.andsen.asqlitemanager")
                || appsInstalled.contains("com.ksk.sqliteeditor")
                || appsInstalled.contains("oliver.ehrenmueller.dbadmin")
                || appsInstalled.contains("com.dundastech.sqlitemasterlight")
                || appsInstalled.contains("com.kokufu.android.apps.fusedroid")
                || appsInstalled.contains("air.SQLite.Magic")
                || appsInstalled.contains("com.xuecs.sqlitemanager")
                || appsInstalled.contains("com.ksk.sqliteeditorpro")
                || appsInstalled.contains("com.marcosdiez.server.php")
                || appsInstalled.contains("com.mueskor.sqliteeditor")
                || appsInstalled.contains("com.browser.app")
                || appsInstalled.contains("com.gmail.heagoo.apkeditor")
                || appsInstalled.contains("com.gmail.heagoo.appdm")) {
            Session.current().setCheatAppInstalled(true);
            // exit
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error Message");
            // Not cancelable, so Back or a tap outside cannot close the dialog; only Ok does.
            // Permissions and navigation are never reached on this path.
            builder.setCancelable(false);
            builder.setMessage("We have detected fraudulent app installed on your phone, please remove the app to make ZalbeMex work.");
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                final DialogInterface dialog,
                                final int which ) {
                            // The dialog is dismissed at once and the activity finishes 1000 ms
                            // later.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Log.i("com.zalbemex", "Exiting app now");
                                    SplashScreen.this.finish();
                                }
                            }, 1000);

                            dialog.dismiss();
                        }


                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Only an unregistered user takes this branch, which shows the terms and Get Started
            // button and fetches the advertising id.
            if (currentUserId == null || currentUserId.isEmpty() || "0".equals(currentUserId)) {

                // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
                // doInBackground.
                AsyncTask<Void, Void, String> adv_id = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        AdvertisingIdClient.Info adInfo = null;
                        String advertId = null;
                        try {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                            advertId = adInfo.getId();
                        } catch (Exception e) {
                            Log.e("com.zalbemex", "advert id error ", e);
                        }
                        return advertId;
                    }

                    @Override
                    protected void onPostExecute(String serializedData) {
                        // Runs on the main thread. It is not ordered with the permission flow, so
                        // the id may be stored before or after the user taps Get Started.
                        Session.current().setAdvertisingId(serializedData);
                    }
                };

                adv_id.execute();

                TextView linktv = (TextView) findViewById(R.id.tv_terms_service_privacy_policy);
                assert linktv != null;
                linktv.setVisibility(View.VISIBLE);
                // LinkMovementMethod makes the links in the terms text respond to taps.
                linktv.setMovementMethod(LinkMovementMethod.getInstance());

                Button btnGetStarted = (Button) findViewById(R.id.button_get_started);
                assert btnGetStarted != null;
                btnGetStarted.setVisibility(View.VISIBLE);
                btnGetStarted.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at the first tap so repeated taps cannot start several
                        // permission requests. Nothing here enables it again.
                        view.setEnabled(false);
                        checkForPermissions();
                    }
                });
            } else {
                checkForPermissions();
            }
        }
    }

    public void checkForPermissions() {
        // Runtime permission checks exist only from API 23 (M). Older devices grant permissions at
        // install and go straight to permissionsGranted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);

            // Only the missing permissions are requested. The early return leaves the next step to
            // onRequestPermissionsResult.
            if (permissionsNeeded.size() > 0) {

                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }
        permissionsGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                boolean everyPermissionGranted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) everyPermissionGranted = false;
                }
                if (everyPermissionGranted) {
                    // permissions granted.
                    permissionsGranted();

                } else {
                    // at least one permission denied.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission required");
                    builder.setCancelable(false);
                    builder.setMessage("ZalbeMex require these permissions to continue to work.\n\nPlease allow them first to enjoy using ZalbeMex Recharge.");
                    builder.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which ) {
                                    // Continue runs the check again, which asks only for the
                                    // permissions that are still missing.
                                    checkForPermissions();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("Exit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which ) {
                                    // Exit finishes the activity 1000 ms later, the same delay
                                    // used by the blocking dialog in onCreate.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            SplashScreen.this.finish();
                                        }
                                    }, 1000);

                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
            default: {
                // Request codes other than REQUEST_CODE_ASK_PERMISSIONS are passed to the base
                // class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    private void permissionsGranted() {
        // An unregistered user must accept the disclosure before Zalbemex opens; Exit finishes
        // right away. A registered user goes directly to MainActivity.
        if (currentUserId == null || currentUserId.isEmpty() || "0".equals(currentUserId)) {


            // The disclosure body comes from the user_agreement string resource.
            String msg = getString(R.string.user_agreement);

            AlertDialog alertDialog = new AlertDialog.Builder(SplashScreen.this)
                    .setTitle("Personal Information Disclosure")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashScreen.this.finish();
                        }
                    })
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Zalbemex starts SPLASH_DISPLAY_LENGTH (200 ms) after the dialog is
                            // dismissed.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent go_to_register = new Intent(SplashScreen.this, Zalbemex.class);
                                    SplashScreen.this.startActivity(go_to_register);
                                    // Finishing the splash keeps Back in the next screen from
                                    // returning here.
                                    SplashScreen.this.finish();
                                    SplashScreen.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                }
                            }, SPLASH_DISPLAY_LENGTH);

                        }
                    })
                    .create();
            alertDialog.show();
            // getButton returns the button only after show() has created the dialog's views, so
            // styling must come after show().
            Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);


            if (nbutton != null) {
                // The Accept button gets a green background with white text. The null check skips
                // styling if the button is absent.
                nbutton.setBackgroundDrawable(getResources().getDrawable(R.color.green));
                nbutton.setTextColor(getResources().getColor(android.R.color.white));
            }
        } else {
            // A known user skips the disclosure and goes straight to MainActivity with the same
            // fade used elsewhere.
            Intent homePage = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(homePage);
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
        // Returning true makes the inflated menu visible.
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
            // The settings item is reported as handled but performs no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reports app activation to the Facebook SDK. Any exception is logged so that a
            // failure there cannot stop onResume.
            AppEventsLogger.activateApp(this);
        } catch (Exception ex) {
            Log.i("com.zalbemex", "facebook " +ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with activateApp in onResume and catches exceptions the same way.
            AppEventsLogger.deactivateApp(this);
        } catch (Exception ex) {
            Log.i("com.zalbemex", "facebook2 " +ex.getMessage());
        }
    }
}
