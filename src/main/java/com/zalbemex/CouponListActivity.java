/*
 * Pages through the coupon list and lets the user claim one. Each fetch goes out through
 * UserAdapter and its answer comes back on the EventBus, so the request methods return at once and
 * the two onEvent handlers do the rest: a list of coupons is appended and shown, and an error
 * undoes the page step. page_no and next_page are shared by the scroll listener, fetchCouponList
 * and both handlers. next_page is cleared before each scroll-driven request and set again only by
 * a full page or a failure, so those requests go out one at a time. Events are received only
 * between onStart and onStop.
 */
package com.zalbemex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalbemex.adapters.CouponListAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.CouponListModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

/**
 * Lists the coupons the user can claim, 10 a page, fetched from the server as the list is
 * scrolled to its end.
 */
public class CouponListActivity extends ZalbeMexActivity {
    private ConnectionDetector connectionDetector;
    /**
     * The three ids start empty, so a failed lookup in onCreate still sends strings with the claim
     * request.
     */
    private String tmDeviceId = "";
    private String androidId = "";
    private String appVersion = "";
    /**
     * Allows the next page to be requested; set only when the last page came back full.
     */
    private boolean next_page;
    /**
     * Index of the last page requested, starting at 0 for the first page.
     */
    private int page_no = 0;

    ProgressDialog progress;

    /**
     * All coupons received so far, in arrival order. The adapter is built over this same list, so
     * appending and then notifying is enough to show a new page.
     */
    private List<CouponListModel> couponListModels = new ArrayList<>();

    private ListView listView;
    private CouponListAdapter couponListAdapter;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);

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

        // A NameNotFoundException from the version lookup skips both id reads and leaves all three
        // values empty. The "" + prefix turns a null id into the text "null" rather than a null
        // value.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            tmDeviceId = "" + telephonyManager.getDeviceId();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.coupon_listview);
        // The listener records the scroll position in onScroll and acts on it only once scrolling
        // stops.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int totalItem;
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last row is visible when the total minus the first visible index equals the
                // visible count: 20 rows, first visible 16 and 4 visible gives 20 - 16 = 4.
                // Clearing next_page keeps further idle events from requesting the same page again
                // before its answer comes.
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount && scrollState == SCROLL_STATE_IDLE && next_page) {
                    page_no++;
                    fetchCouponList(page_no);
                    next_page = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }
        });
        // Page 0 is requested at once; later pages come only through the scroll listener.
        fetchCouponList(page_no);
    }

    public void fetchCouponList(int page) {
        // Offline, the page step is undone and paging reopened, so the same page is asked for
        // again on the next idle scroll at the end. From the first load, page_no goes from 0 to
        // -1, and the next scroll brings it back to 0.
        if (connectionDetector.isConnectingToInternet()) {
            // A new dialog is made for each request and it can't be cancelled, so the list can't
            // be used until a handler dismisses it.
            progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setMessage("Loading coupons");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();
            UserAdapter.get().getCouponList(Session.current().getCurrentUserId(), "" + page, appVersion);
        } else {
            page_no--;
            next_page = true;
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the claim of a coupon that is claimed without the email form (type above 0), with the
     * session's email. The adapter shows the server's answer.
     */
    public void initiateCodemojo(String couponId) {
        if (connectionDetector.isConnectingToInternet()) {
            Session session = Session.current();
            UserAdapter.get().redeemCoupon(session.getCurrentUserId(), couponId, session.getPrimaryEmail(),
                    session.getCrashlyticsKey(), appVersion, androidId, tmDeviceId);
        } else {
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every List posted on the bus arrives here, so only lists of coupons are taken.
     */
    @Subscribe
    public void onEvent(List<?> list) {
        // An empty list passes this check, adds nothing and sets next_page to false, so paging
        // stops.
        if (!list.isEmpty() && !(list.get(0) instanceof CouponListModel)) {
            return;
        }
        if (progress != null) progress.dismiss();
        Log.i("com.zalbemex", "coupons fetched >> " + list.size());
        for (Object coupon : list) {
            couponListModels.add((CouponListModel) coupon);
        }
        // The adapter is created with the first answer and reused for every later page.
        if (couponListAdapter == null) {
            couponListAdapter = new CouponListAdapter(CouponListActivity.this, couponListModels);
            listView.setAdapter(couponListAdapter);
        } else {
            couponListAdapter.notifyDataSetChanged();
        }
        // Only a full page of 10 lets the next one be asked for. An answer of 7 coupons ends
        // paging, while 10 leaves it open even when the server has none left; the next answer is
        // then empty and ends it.
        next_page = list.size() == 10;
    }

    @Subscribe
    public void onEvent(final RetrofitError e) {
        if (progress != null) progress.dismiss();
        // Any RetrofitError posted while the activity is started lands here. Like the offline
        // case, it steps page_no back and reopens paging, so the failed page is asked for again.
        page_no--;
        next_page = true;
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered for events from onStart to onStop; an answer posted outside that span does
        // not reach this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent screen set for this activity, with a fade.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
