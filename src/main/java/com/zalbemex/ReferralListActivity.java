/*
 * Shows the signed-in user's referrals as a list that loads ten at a time, with the total
 * referrals and earned points shown above it. fetchReferralList starts a request through
 * UserAdapter and shows a loading overlay. The reply comes back over EventBus to the onEvent
 * overloads, which either append the page or undo the page step on failure. The scroll listener
 * and these handlers share page_no and next_page, and the listener clears next_page before each
 * fetch so one stop at the bottom starts one request. The screen also completes a late SMS OTP
 * verification.
 */
package com.zalbemex;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.adapters.ReferralAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.events.SuccessOtpVerifyEvent;
import com.zalbemex.models.Referral;
import com.zalbemex.models.User;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class ReferralListActivity extends ZalbeMexActivity {
    private ReferralAdapter mAdapter;
    private ListView mListView;
    /**
     * Set by the handlers when a further page may be requested, and cleared by the scroll listener
     * before it fetches; it gates every paged request after the first.
     */
    private boolean next_page = false;
    /**
     * Zero-based index of the page last requested; a failed or offline request steps it back so
     * the next scroll to the bottom asks for the same page again.
     */
    private int page_no = 0;
    /**
     * Holds every referral received so far; the adapter is built on this same list, so appending
     * to it and notifying is how new pages appear.
     */
    private List<Referral> myReferData = new ArrayList<>();
    private ConnectionDetector connectionDetector;
    private TextView tv_earn, tv_refer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_list);
        // Registered until onDestroy, so a reply that comes while the screen is stopped still
        // hides the loading overlay and fills the list.
        EventBus.getDefault().register(this);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            mActionBar.setIcon(R.drawable.ic_refer_logo);
            mActionBar.setLogo(R.drawable.ic_refer_logo);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        tv_earn = (TextView) findViewById(R.id.tv_total_earned);
        tv_refer = (TextView) findViewById(R.id.tv_total_referrals);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        mListView = (ListView) findViewById(R.id.my_recycler_view);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            // The last item is in view when the items from the first visible one to the end all
            // fit on screen: with 10 items, first visible 6 and 4 visible, 10 - 6 equals 4. It
            // uses the positions onScroll stored last.
            private void isScrollCompleted() {
                /** Check if scroll has stopped at the bottom of the list
                 * and another page can be loaded. */
                if (((totalItem - currentFirstVisibleItem) == currentVisibleItemCount)
                        && (currentScrollState == SCROLL_STATE_IDLE) && next_page) {

                    page_no++;
                    Log.i("com.zalbemex", "load another page");
                    // Cleared before the fetch so later idle states at the bottom do not send a
                    // second request for the same page.
                    next_page = false;
                    fetchReferralList(page_no);
                }
            }
        });
        fetchReferralList(page_no);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation fades like back navigation, and is handled here alone.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The argument only picks the page sent to the server; when offline it is the field
     * this.page_no that is stepped back, so the listener's next increment retries the same page.
     */
    public void fetchReferralList(int page_no) {
        if (connectionDetector.isConnectingToInternet()) {
            findViewById(R.id.refferal_loading_layout).setVisibility(View.VISIBLE);
            String userId = Session.current().getCurrentUserId();
            // Nothing is returned here; the result arrives later on EventBus as a List<Referral>
            // or a RetrofitError.
            UserAdapter.get().getReferralList(userId, "" + page_no);
        } else {
            this.page_no--;
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
            next_page = true;
        }
    }

    @Subscribe
    public void onEvent(List<Referral> referralList) {
        String refercount = Referral.getTotalRefferals();
        String earncount = Referral.getTotalEarnedPoints();
        tv_refer.setText(refercount);
        tv_earn.setText(earncount);

        myReferData.addAll(referralList);

        // The adapter is made on the first page only; later pages just notify it, since it shares
        // myReferData.
        if (mAdapter == null) {
            mAdapter = new ReferralAdapter(ReferralListActivity.this, myReferData);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // pages hold 10 referrals each
        if ((page_no + 1) * 10 < Integer.parseInt(Referral.getTotalRefferals())) {
            // With a total of 25: page 0 gives 10 < 25 and page 1 gives 20 < 25, so more pages are
            // allowed; page 2 gives 30, not below 25, so loading stops.
            next_page = true;
        } else {
            Log.i("com.zalbemex", "Data Loading Done Here!");
        }

        findViewById(R.id.refferal_loading_layout).setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(RetrofitError error) {
        findViewById(R.id.refferal_loading_layout).setVisibility(View.GONE);
        page_no--;
        next_page = true;
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onEvent(SmsVerifyEvent event) {
        if (event.success && !Session.current().getVerifiedUser()) {
            Log.i("com.zalbemex", "Late otpVerification, RecyclerViewActiivty");
            User user = User.findById(User.class, Session.current().getDbUserId());
            if (user != null) {
                UserAdapter.get().userOtpVerification(Session.current().getCurrentUserId(), user.getMobile(), event.message, Session.current().getCrashlyticsKey());
            }
        }
    }

    @Subscribe
    public void onEvent(SuccessOtpVerifyEvent event) {
        Toast.makeText(getApplicationContext(), "Your number is verified with us now", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
