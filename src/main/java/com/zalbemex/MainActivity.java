/*
 * Sets up the home screen and moves the user between its four pages and the other screens.
 * onCreate records the time since the previous open for the dashboard, asks the server to refresh
 * account values, then builds the ViewPager. If the launching intent carries a numeric "ClassId",
 * the activity switches to that page once layout has run. setPage is the one way the page changes,
 * used by the intent, the promo dialog and the back key. Back steps down toward the dashboard: an
 * open recharge drawer closes first, any other page returns to page 0, and only page 0 leaves the
 * activity.
 */
package com.zalbemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.PromoDialogModel;

/**
 * Home screen. Hosts the dashboard, recharge, apps and share pages in a ViewPager, and opens the
 * screens that have no other launcher from its options menu.
 */
public class MainActivity extends ZalbeMexActivity {

    /**
     * Set in onCreate; getPage, setPage and onBackPressed all read it, so none of them can run
     * before onCreate.
     */
    private ViewPager viewPager;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            actionBar.setIcon(R.drawable.ic_refer_logo);
            actionBar.setLogo(R.drawable.ic_refer_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Session session = Session.current();
        // Minutes since the previous open; the dashboard asks for the promo dialog when it is above
        // 15. Set before the pages are created, so before the banners arrive.
        long now = System.currentTimeMillis();
        // Integer division drops partial minutes: a previous open 90 seconds ago gives 90000 /
        // 60000 = 1. The new time is stored right after, so the next open measures from this one.
        Constants.TIME_ELAPSED_MINUTES_LAST_OPEN = (now - session.getAppOpenTime()) / DateUtils.MINUTE_IN_MILLIS;
        session.setAppOpenTime(now);
        // The dashboard treats step 80 and above as the end of the tutorial.
        if (session.getTutorialStep() >= 80) {
            session.setTutorialShown(true);
        }

        // Refreshes the point ratio, minimum recharge, unread flag and cash; no event comes back.
        if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            String appVersion = "";
            String tmDeviceId = "";
            // Read outside the try, so it is set even when the version lookup fails; the "" +
            // prefix turns a null id into "null".
            String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // A NameNotFoundException here leaves both appVersion and tmDeviceId empty,
                // because the device id is read after the version.
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                tmDeviceId = "" + telephonyManager.getDeviceId();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            UserAdapter.get().userNotificationCount(session.getCurrentUserId(), session.getNotificationId(),
                    session.getCrashlyticsKey(), androidId, tmDeviceId, appVersion);
        }

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // All four pages stay created, so each page's view exists when setUserVisibleHint runs.
        viewPager.setOffscreenPageLimit(3);
        // Position 0, and any position outside 1 to 3, gives the dashboard; getCount limits
        // positions to 0 through 3.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new RechargePageFragment();
                    case 2:
                        return new AppListFragment();
                    case 3:
                        return new ShareEarnFragment();
                    default:
                        return new UserDashboardFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        // A numeric ClassId (banner or notification) picks the page, once the pages exist.
        try {
            // Without the extra, getStringExtra returns null and parseInt throws
            // NumberFormatException, as it does for text such as "abc". Either way the screen
            // stays on page 0.
            final int page = Integer.parseInt(getIntent().getStringExtra("ClassId"));
            // Posted so it runs after the pager's first layout, when the pages exist. For example,
            // a "ClassId" of "2" opens the apps page.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    setPage(page);
                }
            });
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Index of the page now shown, from 0 to 3.
     */
    public int getPage() {
        return viewPager.getCurrentItem();
    }

    public void setPage(int page) {
        // ViewPager clamps the index to the existing pages.
        viewPager.setCurrentItem(page);
    }

    /**
     * Shows the server's promo dialog. Its button acts like a banner tap: "MainActivity" switches
     * to the page in classId, another class name opens that screen with classId as "ClassId", and
     * otherwise a url is opened.
     */
    public void showPromoDialog(final PromoDialogModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(model.title)
                .setMessage(model.description);
        // A null or empty image leaves the dialog with only its title and text.
        if (model.image != null && model.image.length() > 0) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            Glide.with(this).load(Uri.decode(model.image)).dontAnimate().into(imageView);
            builder.setView(imageView);
        }
        // A missing or empty button label falls back to "Ok".
        builder.setPositiveButton(model.buttonText != null && model.buttonText.length() > 0 ? model.buttonText : "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure in the button's action is logged and the dialog just closes.
                        // Examples are a non-numeric classId or a class name with no matching
                        // class in com.zalbemex.
                        try {
                            if (model.className != null && model.className.length() > 0) {
                                if (model.className.equalsIgnoreCase("MainActivity")) {
                                    if (model.classId != null && model.classId.length() > 0) {
                                        setPage(Integer.parseInt(model.classId));
                                    }
                                } else {
                                    // The class is looked up by name at run time, so the server's
                                    // value must match a class name in com.zalbemex, case
                                    // included.
                                    Intent intent = new Intent(MainActivity.this, Class.forName("com.zalbemex." + model.className));
                                    if (model.classId != null && model.classId.length() > 0) {
                                        intent.putExtra("ClassId", model.classId);
                                    }
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                }
                            } else if (model.url != null && model.url.length() > 0) {
                                // With neither a class name nor a url, the button only closes the
                                // dialog.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(model.url))));
                            }
                        } catch (Exception e) {
                            Log.i("com.zalbemex", "error promo dialog ", e);
                        }
                    }
                });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // screen stays null for items not listed here, and those go to the superclass.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.menu_notification:
                screen = NotificationActivity.class;
                break;
            case R.id.menu_my_tickets:
                screen = MyCouponActivity.class;
                break;
            case R.id.menu_ringtones:
                screen = RingtoneListFragment.class;
                break;
            case R.id.menu_referrals:
                screen = ReferralListActivity.class;
                break;
            case R.id.menu_how_it_works:
                screen = HowItWorksActivity.class;
                break;
            case R.id.menu_help:
                screen = HelpActivity.class;
                break;
            case R.id.menu_settings:
                screen = SettingsActivity.class;
                break;
        }
        if (screen != null) {
            // Each listed item opens a new screen with a fade and counts as handled.
            startActivity(new Intent(this, screen));
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        int page = viewPager.getCurrentItem();
        // The drawers are static fields of RechargePageFragment, and they are read only while page
        // 1 is shown.
        if (page == 1 && (RechargePageFragment.operatorDrawer.isOpened() || RechargePageFragment.circleDrawer.isOpened())) {
            // Closes the open operator or circle drawer first.
            RechargePageFragment.onBackPressedRecharge();
        } else if (page != 0) {
            if (page == 1) {
                // Leaving the recharge page calls its reset first; the other pages switch straight
                // to the dashboard.
                RechargePageFragment.onBackReset();
            }
            // For example, on the share page (3) one back shows the dashboard and a second one
            // leaves the activity.
            setPage(0);
        } else {
            super.onBackPressed();
        }
    }
}
