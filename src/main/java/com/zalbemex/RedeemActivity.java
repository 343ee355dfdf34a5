/*
 * Lists lotteries page by page, spends the user's points on tickets and verifies a mobile number
 * by OTP. Each request goes out through UserAdapter or ServerSyncService, and its result comes
 * back as an EventBus event handled by one of the onEvent overloads. Shared fields connect each
 * request to its reply. page_no and next_page gate paging across fetchLotteryList, the scroll
 * listener and the list and error handlers. listviewHolder and burnPoints carry the row being
 * redeemed into the ticket handler. progress is the spinner the replies dismiss, and verifyClicked
 * with userMobile decides which number is verified and which screen follows.
 */
package com.zalbemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalbemex.adapters.LotteryListAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.FailureOtpVerifyEvent;
import com.zalbemex.events.RedeemRequestException;
import com.zalbemex.events.SmsVerifyEvent;
import com.zalbemex.events.SuccessOtpVerifyEvent;
import com.zalbemex.events.TimeOutException;
import com.zalbemex.models.LotteryListModel;
import com.zalbemex.models.LotteryTicketModel;
import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

/**
 * Redeem screen: a paged lottery list, ticket redemption and mobile OTP verification, all driven
 * by EventBus results delivered between onCreate and onDestroy.
 */
public class RedeemActivity extends ZalbeMexActivity implements View.OnClickListener {

    /**
     * Tutorial overlay for step 2. It stays null until a list page arrives while the tutorial step
     * is 1, which is why redeemPoints checks it before hiding it.
     */
    RelativeLayout tut2;

    /**
     * Starts false, so no scroll can load a page before the first reply. It is set true by the
     * list handler when more lotteries remain, and by both failure paths so the same page can be
     * asked for again.
     */
    private boolean next_page = false;
    private List<LotteryListModel> lotteryListModels = new ArrayList<>();
    private LotteryListAdapter lotteryListAdapter;
    private ListView lotteryList;
    /**
     * Zero-based index of the last page requested. The scroll listener raises it by one before
     * each request, and a request that cannot go out or fails lowers it by one. For example, a
     * failed page 1 returns it to 0, so the next bottom scroll asks for page 1 again.
     */
    private int page_no = 0;
    /**
     * Spinner for the latest redeem or OTP check. Each new request replaces it, and each result
     * handler dismisses whichever one is current.
     */
    ProgressDialog progress;
    /**
     * Row holder passed to the latest redeemPoints call. The ticket and redeem-error handlers read
     * its dropdown, title, buttons and message view, so they depend on redeemPoints having run
     * first.
     */
    LotteryListAdapter.ViewHolder listviewHolder;
    private ConnectionDetector connectionDetector;
    private CheckBox cb_otp;
    private EditText et_otp_code;
    /**
     * Filled in onCreate and sent with every list request. The leading "" turns a null from the
     * platform into the text "null" instead of a null reference.
     */
    private String tmDeviceId = "";
    private String androidId = "";

    /**
     * versionName, read in onCreate and again in redeemPoints and sent with list and redeem
     * requests. It stays empty if the package lookup throws.
     */
    String appVersion = "";
    /**
     * Price of the row being redeemed. The delayed redeem request sends it as text.
     */
    private int burnPoints = 0;

    /**
     * Number shown on the login screen or typed by the user. OTP sending uses it, and so does
     * verification when verifyClicked is set.
     */
    private String userMobile;
    /**
     * Timer pair armed by verifyUser for 40 seconds. A resend or an incoming SmsVerifyEvent
     * cancels it before it can show the error message.
     */
    private Handler messageHandler;
    private Runnable messageRunnable;
    /**
     * Set only when the verify button is pressed with an acceptable number. It makes
     * SmsVerifyEvent use the typed number instead of the stored one, and lets the OTP result
     * handlers switch back to the dashboard. Only the failure handler resets it.
     */
    private boolean verifyClicked;
    /**
     * One interstitial reused for the whole screen. It is reloaded after every close, so a loaded
     * ad can be waiting when a redeem finishes.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Created in onCreateOptionsMenu and updated by the ticket handler after a redeem.
     */
    TextView tv_points_actionbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout that the base onCreate set before this line.
        setContentView(R.layout.activity_redeem);
        // Registered until onDestroy, so a reply that comes while the screen is stopped still
        // clears the loading overlay or the spinner.
        EventBus.getDefault().register(this);


        // The app logo doubles as the Up indicator. Pressing it is handled in
        // onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            ab.setIcon(R.drawable.ic_refer_logo);
            ab.setLogo(R.drawable.ic_refer_logo);
            ab.setDisplayUseLogoEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

        }

        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Starting a new load whenever an ad closes keeps an ad loading or ready for the next
        // successful redeem.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();

            }
        });


        // First load starts at creation, so an ad may be ready by the time a redeem completes.
        requestNewInterstitial();


        // End Ad Code

        try {
            // Version and device ids are read once here for the list requests. Only a missing
            // package is caught.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
            androidId = "" + android.provider.Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            tmDeviceId = "" + telephonyManager.getDeviceId();


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Checked before every list, redeem and verify request. It must exist before the first
        // fetch at the end of onCreate.
        connectionDetector = new ConnectionDetector(getApplicationContext());
        lotteryList = (ListView) findViewById(R.id.my_lottery_view);
        lotteryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Keeps the latest values from onScroll so the bottom can be tested when
            // onScrollStateChanged reports that scrolling stopped.
            private int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState, totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItem) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItem;
            }

            private void isScrollCompleted() {
                // The bottom is reached when the rows from the first visible one to the end all
                // fit on screen. For example, with 10 rows, first visible 6 and 4 visible, 10 - 6
                // = 4. The load starts only once scrolling is idle.
                if ((totalItem - currentFirstVisibleItem) == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE) {
                    if (next_page) {
                        // 1. load the next page here
                        page_no += 1;
                        Log.i("com.zalbemex", "load another page");
                        // Cleared before the request, so further scrolls start no second load
                        // until the response sets it again, or the offline branch sets it back.
                        next_page = false;
                        fetchLotteryList(page_no);

                    }
                }
            }

        });

        // fetch the first page of the lottery list
        fetchLotteryList(page_no);
    }

    /**
     * Hides the dashboard and slides in the login screen prefilled with the number. It routes the
     * verify, resend and change-number buttons to onClick and lets the checkbox toggle the OTP
     * entry row.
     */
    public void verifyMobileNumberScreen(String userMobile) {

        this.userMobile = userMobile;

        Log.i("com.zalbemex", "Verify now");
        findViewById(R.id.redeem_dashboard).setVisibility(View.GONE);
        findViewById(R.id.redeem_login_screen).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInLeft).duration(300).playOn(findViewById(R.id.redeem_login_screen));

        EditText mobileNumberField = (EditText) findViewById(R.id.redeem_input_mobile);
        mobileNumberField.setText(this.userMobile);
        findViewById(R.id.redeem_button_verify_mobile).setOnClickListener(this);
        findViewById(R.id.redeem_resend_message).setOnClickListener(this);
        findViewById(R.id.redeem_change_number).setOnClickListener(this);


        // If a view is missing, the exception is logged and the OTP row gets no toggle, rather
        // than the screen ending.
        try {
            cb_otp = (CheckBox) findViewById(R.id.redeem_cb_otp_confirmation);
            et_otp_code = (EditText) findViewById(R.id.redeem_et_otp_number);
            cb_otp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        findViewById(R.id.redeem_layout_otp_linear).setVisibility(View.VISIBLE);
                    } else
                        findViewById(R.id.redeem_layout_otp_linear).setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            Log.i("com.zalbemex", "error in checkbox " + e.getMessage());
        }
    }

    /**
     * Stores the row and price for the result handlers, starts a server sync and shows a spinner
     * that cannot be cancelled. After 3 seconds it sends the redeem request if the device is
     * online. The reply arrives as a LotteryTicketModel, RedeemRequestException or
     * TimeOutException event.
     */
    public void redeemPoints(LotteryListAdapter.ViewHolder h, int price, String lottery_id, String lottery_count) {

        if (tut2 != null) {
            tut2.clearAnimation();
            tut2.setVisibility(View.GONE);
        }

        listviewHolder = h;
        burnPoints = price;

        Log.i("com.zalbemex", "Lottery_Points_Sync_Data1");
        final Session session = Session.current();
        session.setTokenId(1 + session.getTokenId());
        Intent intent = new Intent(RedeemActivity.this, ServerSyncService.class);
        intent.putExtra("action", "sync_server");
        startService(intent);


        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // These locals shadow the fields of the same names. They are final so the delayed Runnable
        // can capture them.
        final String androidId = "" + android.provider.Settings.Secure.getString(this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        final String tmDeviceId = "" + telephonyManager.getDeviceId();
        final String lottery_id_final = lottery_id;
        final String lottery_count_final = lottery_count;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        progress = new ProgressDialog(this);
        // Back cannot dismiss the spinner. Only a result handler or the offline branch below
        // closes it.
        progress.setCancelable(false);
        progress.setMessage("Redeem in progress");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.show();


        // Connectivity is checked when the delayed task runs, 3000 ms later, not when the user
        // taps.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (connectionDetector.isConnectingToInternet()) {
                    UserAdapter.get().tambolaTicketRedeemed(session.getCurrentUserId(), lottery_id_final, lottery_count_final, "" + burnPoints, session.getCrashlyticsKey(), appVersion, androidId, tmDeviceId);

                } else {
                    // No event follows this branch. The toast is the only outcome, and
                    // listviewHolder keeps pointing at this row.
                    if (progress != null)
                        progress.dismiss();
                    Toast.makeText(RedeemActivity.this.getApplicationContext(), "Not connected to internet, try again", Toast.LENGTH_SHORT).show();


                }
            }
        }, 3000);
    }


    /**
     * When online, it blocks touches on the whole window and shows the loading overlay until the
     * list handler or the RetrofitError handler clears both. When offline, it steps page_no back
     * and reopens paging. For example, an offline first load in onCreate leaves page_no at -1, and
     * the next bottom scroll raises it to 0 and retries the first page.
     */
    public void fetchLotteryList(int pageNo) {
        if (connectionDetector.isConnectingToInternet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            findViewById(R.id.lottery_loading_layout).setVisibility(View.VISIBLE);
            Session session = Session.current();
            String currentUserId = session.getCurrentUserId();
            UserAdapter.get().tambolaTicketDetail(currentUserId, session.getCrashlyticsKey(), androidId, tmDeviceId, "" + pageNo, appVersion);
        } else {
            page_no -= 1;
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
            next_page = true;
        }
    }

    public void onHowItWorks(View v) {
        // Opens the how-to-play screen with the same fade used by the other transitions here.
        Intent intent = new Intent(this, HowToPlayActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

    }

    /**
     * With the default thread mode, EventBus runs each handler here on the thread that posted the
     * event. These handlers touch views, so results must be posted on the main thread.
     */
    @Subscribe
    public void onEvent(List<LotteryListModel> newlottery) {
        Log.i("com.zalbemex", "received event lottery list model ");
        // Pages accumulate in one list. An empty page adds nothing but still runs the paging check
        // and clears the overlay.
        lotteryListModels.addAll(newlottery);

        if (lotteryListAdapter == null) {
            lotteryListAdapter = new LotteryListAdapter(this, lotteryListModels);
            lotteryList.setAdapter(lotteryListAdapter);
        } else
            lotteryListAdapter.notifyDataSetChanged();

        // Another page is offered only while the pages loaded so far, 10 lotteries each, hold
        // fewer than the total. For example, with a total of 20 on page 0, 10 < 20, so next_page
        // is set; on page 1, 20 < 20 fails.
        if ((page_no + 1) * 10 < LotteryListModel.getTotalLottery())
            next_page = true;
        else
            Log.i("com.zalbemex", "Data Loading Done Here at redeem activity!");

        // While the tutorial is at step 1, each page shows the step 2 overlay with its up-and-down
        // animation. redeemPoints hides it again.
        if (Session.current().getTutorialStep() == 1) {


            Animation move_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_down);
            tut2 = (RelativeLayout) findViewById(R.id.tutorial_step2);
            tut2.setVisibility(View.VISIBLE);
            tut2.startAnimation(move_up);

        }

        // Undoes the touch block and overlay that fetchLotteryList set before the request.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.lottery_loading_layout).setVisibility(View.GONE);
    }

    /**
     * Finishes a successful redeem. It dismisses the spinner, refreshes the points label from the
     * stored user and shows a confirmation that cannot be cancelled. Its Ok button opens
     * MyCouponActivity with the ticket model and closes this screen.
     */
    @Subscribe
    public void onEvent(final LotteryTicketModel newlottery) {
        Log.i("com.zalbemex", "received event lottery ticket model ");

        if (progress != null)
            progress.dismiss();


        Session session = Session.current();
        // Ticket count is the text of the row's selected dropdown item, and parseInt throws if it
        // is not a number. For example, "3" yields a message saying 3 tickets were bought and ₹3
        // cash was earned.
        int ticket_count = Integer.parseInt(listviewHolder.dropdown.getSelectedItem().toString());


        // Refresh reward points after the redeem
        User user = User.findById(User.class, session.getDbUserId());
        if (user != null) {
            try {
                // A null reward point counts as "0". The milestone is only ever lowered here. With
                // 120 points and a milestone of 200 it becomes 120, and with 250 points it is
                // unchanged. A parse failure skips setRedeemDone and the label update.
                String point = (user.getRewardPoint() != null) ? user.getRewardPoint() : "0";
                int rew_value = (Integer.parseInt(point));

                if (rew_value < session.getRewardMileStone())
                    session.setRewardMilestone(rew_value);  //Re adject Reward Mile Stone

                session.setRedeemDone(true);
                tv_points_actionbar.setText(user.getRewardPoint() + " Points");
            } catch (Exception e) {
                Log.e("com.zalbemex", "Error in reward point deduction");
            }
        }


        // Not cancellable, so the only way on from here is the Ok button.
        new AlertDialog.Builder(RedeemActivity.this)
                .setTitle("CONGRATULATIONS!!")
                .setCancelable(false)
                .setMessage("-You have bought " + ticket_count + " tickets for " + listviewHolder.title.getText().toString() + " Tambola.\n\n-You got ₹" + ticket_count + " Cash for this transaction.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EventBus.getDefault().unregister(this);

                        // During the tutorial, step 1 advances to 2 and no ad is shown. Otherwise
                        // an ad appears only if one has finished loading.
                        if (Session.current().getTutorialStep() == 1) {
                            Session.current().setTutorialStep(2);
                        } else {
                            // Show Ad here
                            if (mInterstitialAd.isLoaded())
                                mInterstitialAd.show();


                        }


                        Intent i = new Intent(RedeemActivity.this, MyCouponActivity.class);
                        Bundle bundle = new Bundle();
                        // putSerializable carries the whole ticket model to the coupon screen.
                        // finish then removes this screen from the back stack.
                        bundle.putSerializable("list", newlottery);
                        i.putExtras(bundle);
                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        startActivity(i);
                        finish();

                    }
                }).show();


    }


    @Subscribe
    public void onEvent(RedeemRequestException e) {
        // Status "1015" replaces the row's buy and sold views with a green message. Every redeem
        // error then dismisses the spinner and shows the exception's message.
        if (e.status.contentEquals("1015")) {
            listviewHolder.buyTicket.setVisibility(View.GONE);
            listviewHolder.sold.setVisibility(View.GONE);
            listviewHolder.message.setVisibility(View.VISIBLE);
            listviewHolder.message.setBackgroundResource(R.drawable.rounded_corner_green);
            listviewHolder.message.setTextColor(Color.WHITE);
            listviewHolder.message.setText("You have already bought max tickets");

        }
        if (progress != null)
            progress.dismiss();

        Utilities.showMessage(this, e.getException().getMessage(), "Redeem Error");
    }

    @Subscribe
    public void onEvent(TimeOutException e) {
        // Dismisses the redeem or OTP spinner and shows a connection toast. page_no and the
        // loading overlay are left as they are.
        if (progress != null)
            progress.dismiss();

        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no handler runs against the views of a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_redeem_page, menu);
        // The points label is created every time, but the menu item holding it, id 10 at order
        // 200, is added only when a stored user exists. Its text falls back to "0 Points" when the
        // reward point is null.
        tv_points_actionbar = new TextView(this);
        User user = User.findById(User.class, Session.current().getDbUserId());

        if (user != null) {
            String rewardPoint = (user.getRewardPoint() != null) ? user.getRewardPoint() : "0";
            String tv_text = rewardPoint + " Points";
            tv_points_actionbar.setText(tv_text);
            tv_points_actionbar.setTextColor(getResources().getColor(R.color.black));
            tv_points_actionbar.setPadding(5, 0, 30, 0);
            tv_points_actionbar.setTypeface(null, Typeface.BOLD);
            tv_points_actionbar.setTextSize(22.0f);
            menu.add(0, 10, 200, "menu_text_points").setActionView(tv_points_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up goes to the parent activity with the fade transition. Any other item is passed to
            // the base class.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(RedeemActivity.this);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade after the default back handling finishes this screen.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.redeem_button_verify_mobile:
                EditText mobileNumberField = (EditText) findViewById(R.id.redeem_input_mobile);
                String mobileNumber = mobileNumberField.getText().toString();
                // Any text of 10 or more characters is accepted. For example, "98765" is rejected,
                // and "9876543210" is sent if the device is online.
                if (mobileNumber == null || mobileNumber.isEmpty() || (mobileNumber.length() < 10)) {
                    Utilities.showMessage(this, "Please enter a valid mobile number.", null);
                } else {
                    this.userMobile = mobileNumber;
                    if (connectionDetector.isConnectingToInternet()) {
                        verifyClicked = true;
                        verifyUser(this.userMobile, false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not connected to internet, try again", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.redeem_resend_message:
                // A resend cancels the pending timeout, re-arms it in verifyUser and sends to the
                // stored number. It skips the slide animations because the progress view is
                // already showing.
                if (messageHandler != null) {
                    messageHandler.removeCallbacks(messageRunnable);
                }
                verifyUser(this.userMobile, true);
                break;

            case R.id.redeem_change_number:
                // Shows the progress view while sliding the login screen in and the progress view
                // out to the right.
                View progressView = findViewById(R.id.redeem_verifying_number_progress);
                progressView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(300).playOn(findViewById(R.id.redeem_login_screen));
                YoYo.with(Techniques.SlideOutRight).duration(300).playOn(progressView);
                break;
        }
    }


    /**
     * Shows the loading layout and hides the error. It arms a 40-second timer that swaps the two
     * if no SmsVerifyEvent cancels it first. An OTP is sent only when a stored user exists, though
     * the sent-message text and progress view appear either way. The slide animations run on the
     * first send only.
     */
    private void verifyUser(String mobileNumber, boolean resendMessage) {

        findViewById(R.id.redeem_verifying_number_loading_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.redeem_verifying_number_error_message).setVisibility(View.GONE);

        messageHandler = new Handler();
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.redeem_verifying_number_loading_layout);
                // The null check lets the timer fire after the layout is gone without throwing.
                if (view != null) {
                    view.setVisibility(View.GONE);
                    findViewById(R.id.redeem_verifying_number_error_message).setVisibility(View.VISIBLE);
                }
            }
        };
        messageHandler.postDelayed(messageRunnable, 40000);

        User user = User.findById(User.class, Session.current().getDbUserId());
        if (user != null) {
            Session session = Session.current();

            UserAdapter.get().sendOtp(session.getCurrentUserId(), mobileNumber, Session.current().getCrashlyticsKey());
        }

        View progressView = findViewById(R.id.redeem_verifying_number_progress);
        ((TextView) progressView.findViewById(R.id.redeem_text_message_sent)).setText(getString(R.string.home_slide_4_verification_message_sent, mobileNumber));
        progressView.setVisibility(View.VISIBLE);
        if (!resendMessage) {
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(findViewById(R.id.redeem_login_screen));
            YoYo.with(Techniques.SlideInRight).duration(300).playOn(progressView);
        }

    }


    /**
     * Requires at least 6 characters. It then shows a spinner and posts the code as an
     * SmsVerifyEvent, which this activity's own SmsVerifyEvent handler sends to the server. A
     * SuccessOtpVerifyEvent or FailureOtpVerifyEvent later dismisses the spinner.
     */
    public void redeemOtp(View v) {
        String otp = et_otp_code.getText().toString();
        if (otp == null || otp.isEmpty() || (otp.length() < 6)) {
            Utilities.showMessage(this, "Please enter a valid OTP number.", null);

        } else {
            progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setMessage("Verifying your number");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();

            SmsVerifyEvent event = new SmsVerifyEvent();
            event.success = true;
            event.message = otp;
            EventBus.getDefault().post(event);
            // Hiding the key board here
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }


    /**
     * Treated as a failed page fetch. It undoes the touch block and overlay, steps page_no back
     * and reopens paging. For example, a failed page 2 leaves page_no at 1, and the next bottom
     * scroll asks for page 2 again.
     */
    @Subscribe
    public void onEvent(RetrofitError error) {
        // Do some error processing
        // Clear the flags that are set earlier
        // and show the screen to the user.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.lottery_loading_layout).setVisibility(View.GONE);
        // page no also need to be set back
        page_no -= 1;
        next_page = true;
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onEvent(SmsVerifyEvent event) {
        Session session = Session.current();
        // Already verified users send nothing. Otherwise the typed number is used after a verify
        // click, and the stored user's mobile is used in every other case. The timeout is
        // cancelled in all cases.
        if (!session.getVerifiedUser()) {
            User user = User.findById(User.class, session.getDbUserId());
            if (user != null) {
                if (verifyClicked) {
                    Log.i("com.zalbemex", "CP1.3");
                    UserAdapter.get().userOtpVerification(session.getCurrentUserId(), this.userMobile, event.message, Session.current().getCrashlyticsKey());
                } else {
                    Log.i("com.zalbemex", "CP1.4");
                    UserAdapter.get().userOtpVerification(session.getCurrentUserId(), user.getMobile(), event.message, Session.current().getCrashlyticsKey());
                }

            }
        }
        if (messageHandler != null && messageRunnable != null)
            messageHandler.removeCallbacks(messageRunnable);
    }


    @Subscribe
    public void onEvent(SuccessOtpVerifyEvent event) {

        // Success returns to the dashboard only on the verify-button path, and verifyClicked stays
        // set.
        if (progress != null)
            progress.dismiss();

        Utilities.showMessage(this, "Your number is verified with us now", "OTP Successful");
        if (verifyClicked) {
            findViewById(R.id.redeem_login_screen).setVisibility(View.GONE);
            findViewById(R.id.redeem_verifying_number_progress).setVisibility(View.GONE);
            findViewById(R.id.redeem_dashboard).setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(FailureOtpVerifyEvent event) {

        // Failure also returns to the dashboard on the verify-button path. It then resets
        // verifyClicked, so a later code is checked against the stored mobile.
        if (progress != null)
            progress.dismiss();

        Utilities.showMessage(this, "We could not verify your number, try again", "OTP Unsuccessful");
        if (verifyClicked) {
            findViewById(R.id.redeem_login_screen).setVisibility(View.GONE);
            findViewById(R.id.redeem_verifying_number_progress).setVisibility(View.GONE);
            findViewById(R.id.redeem_dashboard).setVisibility(View.VISIBLE);
            verifyClicked = false;
        }
    }

    /**
     * Request a new advertisement from Google.
     */
    private void requestNewInterstitial() {
        // Builds a default request. loadAd works asynchronously, and isLoaded in the dialog
        // handler reports whether it has finished.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


}
