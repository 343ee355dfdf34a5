/*
 * Shows the user's lottery tickets in a list, either as one ticket passed in the launching Intent
 * or as pages fetched from the server on demand. In the paged case, onCreate asks for page 0, and
 * the scroll listener asks for the next page when the list comes to rest at its end and next_page
 * allows it. The EventBus handlers dismiss the spinner, append each reply and decide whether
 * another page may follow. page_no and next_page are shared by the listener, fetchTicketList and
 * both handlers: a scroll request clears next_page, and only a reply promising more pages, or a
 * failure, sets it again.
 */
package com.zalbemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalbemex.adapters.MyCouponListAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.LotteryTicketModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class MyCouponActivity extends ZalbeMexActivity {
    private ConnectionDetector connectionDetector;
    /**
     * The device ids and app version are refreshed on each fetch and sent with every page request.
     */
    private String tmDeviceId = "";
    private String androidId = "";
    private String appVersion;
    /**
     * Gate for the scroll listener; while false, reaching the end of the list loads nothing.
     */
    private boolean next_page;
    /**
     * Index of the last page asked for; it starts at 0 and drops back by one when a request cannot
     * be made or fails.
     */
    private int page_no = 0;

    /**
     * A new dialog is created for each request and dismissed by whichever reply or error handler
     * runs.
     */
    ProgressDialog progress;

    /**
     * Grows by every non-empty page and is the list the paged adapter shows.
     */
    private List<LotteryTicketModel> lotteryTicketModels = new ArrayList<>();

    private ListView listView;
    private MyCouponListAdapter myCouponListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);
        // Registered until onDestroy, so a reply that comes while the screen is stopped still
        // dismisses the spinner and fills the list.
        EventBus.getDefault().register(this);

        ActionBar supportActionBar = this.getSupportActionBar();

        connectionDetector = new ConnectionDetector(getApplicationContext());

        if(supportActionBar!=null){
            supportActionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            supportActionBar.setIcon(R.drawable.ic_refer_logo);
            supportActionBar.setLogo(R.drawable.ic_refer_logo);
            supportActionBar.setDisplayUseLogoEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView=(ListView)findViewById(R.id.mycoupon_listview);

        Bundle extras=getIntent().getExtras( );
        if(extras != null){
            List<LotteryTicketModel> arrayList=new ArrayList<>();
            // The "list" extra is read as one serialized LotteryTicketModel, so this path shows
            // exactly one row, and no scroll listener or fetch is set up.
            LotteryTicketModel lotteryTicketModel=(LotteryTicketModel)extras.getSerializable("list");
            arrayList.add(lotteryTicketModel);

            myCouponListAdapter=new MyCouponListAdapter(MyCouponActivity.this, arrayList);
            listView.setAdapter(myCouponListAdapter);

            ////Tutorial code here
            if(Session.current().getTutorialStep()==2){
                final Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_down);

                final RelativeLayout tut3 = (RelativeLayout) findViewById(R.id.tutorial_step3);
                tut3.setVisibility(View.VISIBLE);
                tut3.startAnimation(mAnimation);
                // Moving the step from 2 to 31 means the overlay appears only once; its button
                // stops the animation, hides the overlay and leaves the screen.
                Session.current().setTutorialStep(31);
                findViewById(R.id.btn_tutorial3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tut3.clearAnimation();
                        tut3.setVisibility(View.GONE);
                        MyCouponActivity.this.onBackPressed();
                    }
                });
            }
        }else{
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private int totalItem;
                private int currentFirstVisibleItem;
                private int currentVisibleItemCount;
                private int currentScrollState;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    this.currentScrollState = scrollState;
                    this.isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                    this.totalItem = totalItemCount;
                }

                private void isScrollCompleted() {

                    // The end is reached when the visible rows reach the last item and scrolling
                    // has stopped; for example, with 20 items, first visible 14 and 6 visible, 20
                    // - 14 = 6, so the next page is requested.
                    if( this.totalItem - currentFirstVisibleItem == currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
                        Log.i("com.zalbemex", "Reached at end!");

                        if(next_page){
                            page_no++;
                            Log.i("com.zalbemex", "load next page");
                            next_page = false;
                            fetchTicketList(page_no);
                        }
                    }
                }
            });
            fetchTicketList(page_no);
        }
    }

    public void fetchTicketList(int page){

        if (connectionDetector.isConnectingToInternet()) {
            // Not cancellable, so the user waits until a reply or error handler dismisses it.
            progress=new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setMessage("Loading tickets");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                appVersion = pInfo.versionName;

                //getting device imei
                final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The "" prefix turns a null id into the text "null" instead of passing null on.
                androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                tmDeviceId = "" + telephonyManager.getDeviceId();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Session session = Session.current();
            String userId = session.getCurrentUserId();
            // The page number is sent as a string.
            UserAdapter.get().userTambolaTicketList(userId, ""+page, session.getCrashlyticsKey(), androidId, tmDeviceId, appVersion);
        } else {
            // Without a connection, page_no steps back and next_page is re-armed, so the next
            // scroll to the end asks for the same page; a failed first load leaves page_no at -1,
            // and the next scroll makes it 0 again.
            page_no--;
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
            next_page = true;
        }
    }

    @Subscribe
    public void onEvent( List<LotteryTicketModel> ticketModels) {
        // An empty page appends nothing, but it still runs the paging check below.
        if (progress != null) progress.dismiss();
        Log.i("com.zalbemex", "data fetched to mycoupon list activity!>> " + ticketModels.size());
        if(ticketModels.size()>0){
            lotteryTicketModels.addAll(ticketModels);
            Log.i("com.zalbemex", "total models are >> " + lotteryTicketModels.size());

            // The adapter is created on the first non-empty page and then only told that the
            // shared list grew.
            if(myCouponListAdapter==null){
                myCouponListAdapter= new MyCouponListAdapter(MyCouponActivity.this, lotteryTicketModels);
                listView.setAdapter(myCouponListAdapter);
            }else{
                myCouponListAdapter.notifyDataSetChanged();
            }
        }

        // Pages hold 10 tickets each.
        if((page_no + 1) * 10 < LotteryTicketModel.getTotalTickets()){
            // For example, with 25 tickets in total, page_no 1 gives 20 < 25 and allows another
            // page, while page_no 2 gives 30 >= 25, so next_page stays false and paging stops.
            next_page = true;
        }else{
                Log.i("com.zalbemex", "Data Loading Done Here at redeem activity!");
        }

    }

    @Subscribe
    public void onEvent(final RetrofitError e) {
        // As in the offline case, the failed page is undone so a later scroll retries it.
        if (progress != null) progress.dismiss();
        page_no--;
        next_page=true;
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
