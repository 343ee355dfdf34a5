/*
 * Lists the user's notifications a page at a time and opens the target of a tapped notification.
 * onCreate wires a click listener and a scroll listener and asks for page 0. Replies and errors
 * arrive on EventBus, where the handlers dismiss the spinner, append to notificationListModels and
 * re-arm paging. page_no and next_page are shared by the scroll listener, fetchNotificationList
 * and both handlers: a scroll request clears next_page, and only a reply promising more pages, or
 * a failure, sets it again. The same notificationListModels list backs both the adapter and the
 * click lookups by position.
 */
package com.zalbemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalbemex.adapters.NotificationListAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.NotificationListEvent;
import com.zalbemex.models.NotificationListModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class NotificationActivity extends ZalbeMexActivity {

    private ConnectionDetector connectionDetector;
    /**
     * Device ids and app version are refreshed on each fetch and sent with every page request.
     */
    private String tmDeviceId = "";
    private String androidId = "";
    private String appVersion;
    /**
     * Gate for the scroll listener; while false, reaching the end of the list loads nothing.
     */
    private boolean next_page;
    /**
     * Index of the last page asked for; it drops back by one when a request cannot be made or
     * fails.
     */
    private int page_no = 0;

    /**
     * A new dialog is created for each request and dismissed by whichever handler runs.
     */
    ProgressDialog progress;

    /**
     * Grows by each non-empty page; click positions index straight into it, which matches the rows
     * because the adapter is built over this same list.
     */
    private List<NotificationListModel> notificationListModels = new ArrayList<>();

    private ListView listView;
    private NotificationListAdapter notificationListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Registered until onDestroy, so a reply that comes while the screen is stopped still
        // dismisses the spinner and fills the list.
        EventBus.getDefault().register(this);

        ActionBar supportActionBar = this.getSupportActionBar();

        connectionDetector = new ConnectionDetector(getApplicationContext());

        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            supportActionBar.setIcon(R.drawable.ic_refer_logo);
            supportActionBar.setLogo(R.drawable.ic_refer_logo);
            supportActionBar.setDisplayUseLogoEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.mynotifcation_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type is matched case-insensitively as "web", "app" or "fragment"; any other
                // type does nothing.
                Log.i("com.zalbemex", "clicked here > " + notificationListModels.get(position).getId());
                if (notificationListModels.get(position).getType().equalsIgnoreCase("web")) {
                    //open the url given in model
                    Intent webIntent = new Intent(NotificationActivity.this, NotificationWebview.class);
                    // The stored URL is percent-decoded before it goes to NotificationWebview in
                    // the "url" extra.
                    webIntent.putExtra("url", Uri.decode(notificationListModels.get(position).getUrl()));
                    startActivity(webIntent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                } else if (notificationListModels.get(position).getType().equalsIgnoreCase("app")) {
                    //open the activity mentioned in classname
                    if (notificationListModels.get(position).getClassName() != null && !notificationListModels.get(position).getClassName().isEmpty()) {
                        try {
                            String packageName = "com.zalbemex.";
                            // The class name is taken relative to the com.zalbemex package, e.g.
                            // "HowItWorksActivity" becomes "com.zalbemex.HowItWorksActivity".
                            String classFullName = packageName + notificationListModels.get(position).getClassName();
                            // If no such class exists, the ClassNotFoundException is logged and
                            // nothing opens.
                            Intent appIntent = new Intent(NotificationActivity.this, Class.forName(classFullName));
                            if (notificationListModels.get(position).getClassId() != null && !notificationListModels.get(position).getClassId().isEmpty()) {
                                // The ClassId extra is added only when the notification has a
                                // non-empty class id.
                                appIntent.putExtra("ClassId", notificationListModels.get(position).getClassId());
                            }
                            startActivity(appIntent);
                            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        } catch (ClassNotFoundException e) {
                            Log.i("com.zalbemex", "error app action notification page");
                            e.printStackTrace();
                        }
                    }
                } else if (notificationListModels.get(position).getType().equalsIgnoreCase("fragment")) {
                    //only logs which fragment the classname refers to
                    if (notificationListModels.get(position).getClassName() != null && !notificationListModels.get(position).getClassName().isEmpty()) {
                        // The known fragment names map to 1, 2 or 3, and any other name stays 0;
                        // the value is only logged, so tapping such a notification opens nothing.
                        int condition = 0;
                        if (notificationListModels.get(position).getClassName().equalsIgnoreCase("RechargePageFragment")) {
                            condition = 1;
                        } else if (notificationListModels.get(position).getClassName().equalsIgnoreCase("AppListFragment")) {
                            condition = 2;
                        } else if (notificationListModels.get(position).getClassName().equalsIgnoreCase("ShareEarnFragment")) {
                            condition = 3;
                        }
                        Log.i("com.zalbemex", "fragment " + condition);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int totalItem;
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only a change in scroll state triggers the end check, so a fling that stops at
                // the bottom loads the next page once it settles.
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            private void isScrollCompleted() {

                // At the end when the visible rows reach the last item and scrolling has stopped;
                // for example, 30 items with first visible 24 and 6 visible gives 30 - 24 = 6.
                if (this.totalItem - currentFirstVisibleItem == currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
                    Log.i("com.zalbemex", "Reached at end!");

                    if (next_page) {
                        page_no++;
                        Log.i("com.zalbemex", "load next page");
                        // next_page is cleared before the fetch so further scroll events cannot
                        // ask for the same page twice while it loads.
                        next_page = false;
                        fetchNotificationList(page_no);
                    }
                }
            }
        });
        fetchNotificationList(page_no);
    }

    public void fetchNotificationList(int page) {

        if (connectionDetector.isConnectingToInternet()) {
            // Not cancellable, so the list is blocked until a reply or error handler dismisses it.
            progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setMessage("Loading notifications");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                appVersion = pInfo.versionName;

                //getting device imei
                final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The "" prefix turns a null id into the text "null".
                androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                tmDeviceId = "" + telephonyManager.getDeviceId();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Session session = Session.current();
            String userId = session.getCurrentUserId();
            // The page number is sent as a string.
            UserAdapter.get().userNotificationPage(userId, "" + page, session.getCrashlyticsKey(), androidId, tmDeviceId, appVersion);
        } else {
            // Offline: page_no steps back and next_page is re-armed, so the next scroll to the end
            // asks for the same page again.
            page_no--;
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
            next_page = true;
        }
    }

    @Subscribe
    public void onEvent(final NotificationListEvent event) {
        // The count logged here is taken before this page is appended.
        if (progress != null) progress.dismiss();
        Log.i("com.zalbemex", "data fetched to notification list activity!>> " + notificationListModels.size());

        //update for notification
        Session.current().setNotificationMainOn(false);

        // An empty page adds nothing but still reaches the paging check.
        if (event.notificationListModel.size() > 0) {
            notificationListModels.addAll(event.notificationListModel);
            Log.i("com.zalbemex", "total models are >> " + event.notificationListModel.size());

            // The adapter is built on the first non-empty page; later pages only signal that the
            // shared list grew.
            if (notificationListAdapter == null) {
                notificationListAdapter = new NotificationListAdapter(NotificationActivity.this, notificationListModels);
                listView.setAdapter(notificationListAdapter);
            } else {
                notificationListAdapter.notifyDataSetChanged();
            }
        }

        // Pages hold 10 notifications each.
        if ((page_no + 1) * 10 < NotificationListModel.getTotalNotifications()) {
            // For example, with 25 notifications in total, page_no 1 gives 20 < 25 and allows
            // another page, while page_no 2 gives 30 >= 25, so next_page stays false.
            next_page = true;
        } else {
            Log.i("com.zalbemex", "Data Loading Done Here at notification list activity!");
        }

    }

    @Subscribe
    public void onEvent(final RetrofitError e) {
        // Undoes the failed page and re-arms paging, so a later scroll retries the same page.
        if (progress != null) progress.dismiss();
        page_no--;
        next_page = true;
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Goes to the parent activity in the same task and fades rather than sliding.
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
}
