/*
 * Runs the recharge form for prepaid or postpaid mobile numbers and DTH accounts. The user picks a
 * connection type in a radio group, an operator from a grid in a sliding drawer, a circle from a
 * list drawer (mobile only) and an amount. An amount watcher and the points checkbox split the
 * amount into app cash (redeemCash), reward points (redeemPoints) and a remainder to pay by card
 * (walletCash), all held in static fields. Most wiring happens in setUserVisibleHint each time the
 * page is shown. On the pay button, a fully covered recharge goes straight to UserAdapter;
 * otherwise an email popup calls rechargePendingStatus. Results arrive through EventBus handlers,
 * registered only between onStart and onStop.
 */
package com.zalbemex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.adapters.GridViewAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.RechargeRequestException;
import com.zalbemex.events.TimeOutException;
import com.zalbemex.models.User;
import com.zalbemex.models.payloadModel;
import com.zalbemex.services.ServerSyncService;

import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

/**
 * Recharge page to recharge mobile phone, postpaid bill and dth
 */
public class RechargePageFragment extends Fragment implements View.OnClickListener {

    /**
     * Static so that the static onBackPressedRecharge can close them; both drawers are looked up
     * again each time the page becomes visible, so they point at the current view tree.
     */
    static SlidingDrawer operatorDrawer;
    static SlidingDrawer circleDrawer;
    /**
     * Copied from the session in setUserVisibleHint; used both for validation and for the initial
     * "pay" label on the check button.
     */
    static int MINIMUM_RECHARGE_AMOUNT;
    private EditText et_phonenum;
    private EditText et_operator;
    private EditText et_amount;
    private EditText et_circle;
    private ImageView iv_operator;
    private GridView operator;
    private ListView circleListview;
    /**
     * Request code for WalletActivity; onActivityResult acts only on results carrying this same
     * code.
     */
    static int REQUEST_CODE = 10000;
    /**
     * Length caps applied as InputFilters to the number field when the connection type switches:
     * 10 for mobile, 12 for DTH, the longest DTH rule checked in onClick.
     */
    static int MAX_MOBILE_LENGTH = 10;
    static int MAX_DTH_LENGTH = 12;
    RadioGroup rg_connection;
    RadioButton rb_connection;
    View rechargeView;
    ProgressDialog progress;
    InputMethodManager imm;
    private GridViewAdapter operatorAdapter;
    private ConnectionDetector connectionDetector;
    String userOperator;
    /**
     * Set true only once a direct request has actually been handed to UserAdapter; while true the
     * amount watcher ignores edits. The result and error handlers set it back to false.
     */
    private boolean rechargeClicked = false;
    private User user;
    /**
     * Whole-rupee split of the current recharge, shared statically: when walletCash is above zero,
     * rechargeAmount = walletCash + redeemCash + redeemPoints / APP_POINT_RATIO; otherwise
     * walletCash is 0 and redeemCash takes the rest. Example with ratio 10: amount 120, cash 30,
     * 100 points gives walletCash 80, redeemCash 30.
     */
    public static int rechargeAmount = 0;
    public static int redeemCash = 0;
    public static int walletCash = 0;
    public static int redeemPoints = 0;
    private CheckBox cb_use_points;
    private TextView tv_use_points;
    private TextView tv_used_cash;
    private TextView tv_available_cashvalue;
    /**
     * Tracks the checkbox state separately from cb_use_points.isChecked(); both are cleared
     * together whenever the form is reset.
     */
    private boolean isChecked = false;
    /**
     * Points per rupee: a point count divided by this value gives the rupee discount, so 50 points
     * at ratio 10 is 5 rupees.
     */
    static int APP_POINT_RATIO;
    /**
     * Per-operator minimum amounts enforced only in the DTH branch of onClick, on top of
     * MINIMUM_RECHARGE_AMOUNT.
     */
    static int MIN_AMOUNT_AIRTEL = 100;
    static int MIN_AMOUNT_VIDEOCON = 50;
    /**
     * Kept in a field so that the timeout handler can ask for the status of the last request sent.
     */
    payloadModel payload;
    NotificationCompat.Builder builder;
    /**
     * Filled from the package info in setUserVisibleHint; stays empty if that lookup fails, and is
     * sent with each request.
     */
    String appVersion = "";
    private NotificationManager notificationManager;

    /**
     * Grid position doubles as the index sp into both this array and serviceProvider, so the two
     * 15-entry arrays must stay in the same order.
     */
    private int[] imgs_mobile = {R.drawable.prepaid_airtel, R.drawable.prepaid_vodafone, R.drawable.prepaid_idea,
            R.drawable.prepaid_bsnl, R.drawable.prepaid_aircel, R.drawable.prepaid_docomo,
            R.drawable.prepaid_telenor, R.drawable.prepaid_jio, R.drawable.prepaid_mtnl, R.drawable.prepaid_reliance_gsm,
            R.drawable.prepaid_reliance_cdma, R.drawable.prepaid_tata_indicom, R.drawable.prepaid_mts, R.drawable.prepaid_t24,
            R.drawable.prepaid_tata_walky};

    /**
     * Parallel to dthOperator (6 entries each); the DTH grid's position selects both the logo and
     * the operator code.
     */
    private int[] imgs_dth = {R.drawable.dth_airtel, R.drawable.dth_dishtv, R.drawable.dth_reliance,
            R.drawable.dth_sun_direct, R.drawable.dth_tata_sky, R.drawable.dth_videocon};

    private String[] serviceProvider = {"airtel", "vodafone", "idea", "bsnl", "aircel", "docomo",
            "uninor", "jio", "mtnl", "reliance", "reliancecdma", "indicom", "mts", "t24", "tatawalky"};

    private String[] dthOperator = {"dth_airtel", "dth_dishtv", "dth_bigtv", "dth_sun", "dth_tatasky", "dth_videocon"};

    /**
     * Entry 0 is a placeholder; its index stays 0 until a real circle is picked, and a mobile
     * recharge is refused while it is 0. The chosen index, not its text, goes into the payload.
     */
    private String[] operator_circle = {"Select Circle", "Andhra Pradesh", "Assam",
            "Bihar & Jharkhand", "Chennai", "Delhi & NCR", "Gujarat", "Haryana", "Himachal Pradesh", "Jammu & Kashmir",
            "Karnataka", "Kerala", "Kolkata", "Maharashtra & Goa (except Mumbai)", "MP & Chattisgarh", "Mumbai", "North East",
            "Orissa", "Punjab", "Rajasthan", "Tamilnadu", "UP(EAST)", "UP(WEST) & Uttarakhand", "West Bengal", "Others"};

    /**
     * -1 means no operator chosen; set by the grid click handlers and reset to -1 after success or
     * a type switch.
     */
    private int sp = -1;
    /**
     * Built by citrusWalletRecharge: the slash-joined recharge details, then their Base64 form,
     * then that form URL-encoded.
     */
    private String value, passvalue, passvaluecode;
    private String selected_circle;
    private int selected_circle_index = 0;

    /**
     * Created by popupEmailInit each time the pay button needs an email step; the popup button
     * cases in onClick read from this view.
     */
    View popupEmailView;
    PopupWindow popupEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates and keeps the root; every view lookup and listener is done in
        // setUserVisibleHint through rechargeView.
        rechargeView = inflater.inflate(R.layout.activity_recharge_page, container, false);
        return rechargeView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Handles the result of a successful recharge request: resets the form, posts a cashback
     * notice if any, updates stored rewards and shows a dialog that depends on how the recharge
     * was processed.
     */
    @Subscribe
    public void onEvent(final payloadModel event) {
        // Page 1 of MainActivity is this form; events that arrive while another page is shown are
        // only logged.
        if (((MainActivity) getActivity()).getPage() == 1) {
            if (progress != null) {
                progress.dismiss();
            }
            // Final because the rating dialog's button listeners below update the same session.
            final Session session = Session.current();
            et_phonenum.setText("");
            et_phonenum.setHint(getString(R.string.mobile_number));
            et_operator.setText("");
            et_operator.setHint(getString(R.string.operator));
            et_amount.setText("");
            et_amount.setHint(getString(R.string.amount));
            et_circle.setText("");
            et_circle.setHint(getString(R.string.circle));
            iv_operator.setVisibility(View.GONE);
            // clearCheck reports id -1 to the radio listener, which returns early, so the
            // mobile/DTH reset branches do not run a second time here.
            rg_connection.clearCheck();
            if (cb_use_points.isChecked()) {
                cb_use_points.setChecked(false);
                isChecked = false;
            }

            // Static amounts are zeroed as well as the fields, since other code reads them
            // directly.
            rechargeAmount = 0;
            walletCash = 0;
            redeemPoints = 0;
            redeemCash = 0;

            ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.pay_rs) + MINIMUM_RECHARGE_AMOUNT);
            // Cleared so the amount watcher responds again and a new recharge can be started.
            rechargeClicked = false;
            sp = -1;
            selected_circle_index = 0;

            // A notification is posted only when the server reports a positive cashback; the same
            // count fills both the short and the expanded text.
            if (event.getCashBackPoints()>0){
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_launcher);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getContext())
                                .setSmallIcon(R.drawable.ic_redeem_white_24dp)
                                .setLargeIcon(largeIcon)
                                .setContentTitle("CashBack Earned")
                                .setContentText(getString(R.string.cashback_points,event.getCashBackPoints()))
                                .setStyle(new NotificationCompat.BigTextStyle(this.builder)
                                        .bigText(getString(R.string.cashback_points_msg,event.getCashBackPoints())))
                                .setWhen(System.currentTimeMillis())
                                .setVibrate(new long[]{1000, 1000})
                                .setAutoCancel(true);

                // Get an instance of the NotificationManager service
                notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(getContext(),SplashScreen.class);
                // Tapping the notification opens SplashScreen; FLAG_UPDATE_CURRENT with request
                // code 1 reuses one pending intent and refreshes its extras.
                PendingIntent pIntent = PendingIntent.getActivity(getContext(),1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
                // Fixed id 1, so a later cashback notification replaces an earlier one instead of
                // adding another.
                notificationManager.notify(1, builder.build());
            }

            // The user row is read again so the labels below show the balances stored after this
            // recharge.
            user = User.findById(User.class, session.getDbUserId());
            if (user != null) {
                try {
                    // A missing reward value counts as 0. If the points are now below the saved
                    // milestone it is lowered to them, e.g. milestone 500 and 300 points left
                    // gives milestone 300.
                    int userRewardPoints = Integer.parseInt(user.getRewardPoint()==null?"0":user.getRewardPoint());
                    if(userRewardPoints < session.getRewardMileStone()){
                        session.setRewardMilestone(userRewardPoints);
                    }
                    session.setRechargeDone(true);
                    UserDashboardFragment.refreshView(getContext());

                    tv_available_cashvalue.setText(user.getZalbemexCash());
                    Spannable zalbemexAmount = new SpannableString(
                            "\u20B9" + (int) Float.parseFloat(user.getZalbemexCash()) + " ");
                    zalbemexAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                            0, zalbemexAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    zalbemexAmount.setSpan(new RelativeSizeSpan(1.4f), 0, zalbemexAmount.length(), 0);
                    tv_used_cash.setText(zalbemexAmount);
                    SpannableString cash = new SpannableString(getString(R.string.used_zalbemex_cash));
                    tv_used_cash.append(cash);
                } catch (Exception e) {
                    Log.e("com.zalbemex", "Error in reward point deduction");
                }
            }

            // MANUAL and PENDING each get a plain one-button dialog; any other process value is
            // treated as an automatic recharge.
            if (event.getRechargeProcess().equalsIgnoreCase("MANUAL")) {
                Log.i("com.zalbemex", "Manual recharge");
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getString(R.string.congratulations)).setCancelable(false)
                        .setMessage(getString(R.string.manual_recharge_message))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else if (event.getRechargeProcess().equalsIgnoreCase("PENDING")) {
                Log.i("com.zalbemex", "Pending recharge");
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.congratulations)).setCancelable(false)
                        .setMessage(getString(R.string.pending_recharge_message))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else {
                Log.i("com.zalbemex", "Automatic recharge");
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String msg = getString(R.string.recharge_successful);

                // The rate prompt keeps appearing after each automatic success until the user
                // picks rate now or no thanks; remind later leaves the flag unset.
                if (!session.isPlaystoreRating()) {
                    if (event.getConnectionType().equalsIgnoreCase("prepaid")) {
                        // Argument order differs by type: prepaid passes amount then phone,
                        // postpaid and DTH pass phone then amount, matching each string's
                        // placeholders. An unknown type keeps the generic success text.
                        msg = getString(R.string.automatic_prepaid_message, event.getAmount(), event.getPhone());
                    } else if (event.getConnectionType().equalsIgnoreCase("postpaid")) {
                        msg = getString(R.string.automatic_postpaid_message, event.getPhone(), event.getAmount());
                    }else if(event.getConnectionType().equalsIgnoreCase("DTH"))
                    {
                        msg =getString(R.string.automatic_dth_message,event.getPhone(),event.getAmount());
                    }

                    builder.setTitle(getString(R.string.recharge_successful))
                                .setCancelable(false)
                                .setMessage(msg)
                                .setPositiveButton(getString(R.string.rate_now),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // Opens the app's store listing through the market
                                                // scheme; the rating flag is set after starting it.
                                                intent.setData(Uri.parse("market://details?id=com.zalbemex"));
                                                startActivity(intent);
                                        session.setPlaystoreRating(true);
                                    }
                                })
                        .setNegativeButton(getString(R.string.no_thanks),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        session.setPlaystoreRating(true);
                                    }
                                })
                        .setNeutralButton(getString(R.string.remind_later),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();

                } else {
                    if (event.getConnectionType().equalsIgnoreCase("prepaid")) {
                        msg = getString(R.string.automatic_prepaid_message2, event.getAmount(), event.getPhone());
                    } else if (event.getConnectionType().equalsIgnoreCase("postpaid")) {
                        msg = getString(R.string.automatic_postpaid_message2, event.getPhone(), event.getAmount());
                    }else if(event.getConnectionType().equalsIgnoreCase("DTH")){
                        msg = getString(R.string.automatic_dth_message2, event.getPhone(), event.getAmount());
                    }
                    builder.setTitle(getString(R.string.congratulations)).setCancelable(false)
                            .setMessage(msg)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        } else {
            Log.i("com.zalbemex", "not recharge fragment");
        }
    }

    /**
     * Handles a rejected recharge request: either goes on to card payment or reports the reason
     * and lets the user try again.
     */
    @Subscribe
    public void onEvent(final RechargeRequestException event) {
        if (progress != null) {
            progress.dismiss();
        }

        // A message of "Automatic" sends the user straight to the card payment screen with the
        // current amounts.
        if (event.getException().getMessage().equalsIgnoreCase("Automatic")) {
            citrusWalletRecharge();
        } else {
            // A server message asks the user to choose: yes moves on to card payment, no clears
            // rechargeClicked. On the yes and Automatic paths rechargeClicked is left as it was.
            if (event.message != null && !event.message.isEmpty() && event.message.length() != 0) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.recharge_information))
                        .setMessage(event.message).setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                citrusWalletRecharge();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        rechargeClicked = false;
                        dialog.dismiss();
                    }
                }).show();
            } else {
                // With no server message the exception text itself is shown, and the form is
                // unlocked for another attempt.
                Utilities.showMessage(getContext(), event.getException().getMessage(), getString(R.string.recharge_error));
                rechargeClicked = false;
            }
        }
    }

    /**
     * Starts WalletActivity to pay the card part of the recharge, passing the current static
     * amounts and session token; its result arrives in onActivityResult.
     */
    public void citrusWalletRecharge() {
        Session mSession = Session.current();

        // Slash-joined in a fixed order: user id, email, rechargeAmount, walletCash, redeemPoints,
        // redeemCash, token, number. With amounts 120, 80, 0, 40 the middle reads "120/80/0/40".
        value = mSession.getCurrentUserId() + "/" + mSession.getPrimaryEmail() + "/" + rechargeAmount
                + "/" + walletCash + "/" + redeemPoints + "/" + redeemCash + "/" + mSession.getTokenId()
                + "/" + et_phonenum.getText().toString();

        try {
            // NO_WRAP keeps the Base64 text on one line before URL encoding; an encoding failure
            // shows an error but the wallet screen is still opened below.
            passvalue = Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
            passvaluecode = URLEncoder.encode(passvalue, "UTF-8");
        } catch (Exception e) {
            Utilities.showMessage(getContext(), getString(R.string.payment_error_message), getString(R.string.payment_error));
        }
        // Amounts travel as strings in the intent extras, taken from the static fields at this
        // moment.
        startActivityForResult(new Intent(getContext(), WalletActivity.class).putExtra("email", mSession.getPrimaryEmail())
                .putExtra("rechargeamount", "" + rechargeAmount).putExtra("walletcash", "" + walletCash).putExtra("redeempoints", "" + redeemPoints)
                .putExtra("redeemcash", "" + redeemCash).putExtra("rechargetoken", "" + mSession.getTokenId()), REQUEST_CODE);
        getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Network failure during a request: closes the spinner, shows a connection error and unlocks
     * the form for retry, but only when this page is showing.
     */
    @Subscribe
    public void onEvent(RetrofitError retrofitError) {
        if (((MainActivity) getActivity()).getPage() == 1) {
            if (progress != null) {
                progress.dismiss();
            }
            Toast.makeText(getContext(),
                    getString(R.string.error_in_connection), Toast.LENGTH_SHORT)
                    .show();
            rechargeClicked = false;
        } else {
            Log.i("com.zalbemex", "not recharge fragment");
        }
    }

    /**
     * A timeout does not end the recharge: when the message is "timeout" the status of the stored
     * payload is queried and the spinner stays up for the next event.
     */
    @Subscribe
    public void onEvent(TimeOutException timeOutexception) {
        if (((MainActivity) getActivity()).getPage() == 1) {
            if (timeOutexception.getException().getMessage().equalsIgnoreCase("timeout")) {
                Log.i("com.zalbemex", "calling rechargeRequestStatus");
                // Uses the payload kept from the last direct request, so this expects a request to
                // have been built in onClick first.
                UserAdapter.get().rechargeRequestStatus(payload,Session.current().getCrashlyticsKey());

            } else {
                if (progress != null) {
                    progress.dismiss();
                }
                Toast.makeText(getContext(),
                        getString(R.string.error_in_connection), Toast.LENGTH_SHORT)
                        .show();
                rechargeClicked = false;
            }
        } else {
            Log.i("com.zalbemex", "not recharge fragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shows the message and status returned by WalletActivity, but only for a successful
        // result that carries data.
        if (requestCode == REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK && data != null)
            Utilities.showMessage(getContext(), data.getStringExtra("message"), data.getStringExtra("status"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers the @Subscribe handlers only between this register call and the
        // unregister in onStop, so results arriving while stopped are not seen here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    // Hide keyboard
    private void hideKeyboard() {
        // Uses the phone field's window token, which hides the keyboard for any field in the same
        // window; skipped before setUserVisibleHint has set imm.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(et_phonenum.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(final View v) {

        int id = v.getId();
        final Session session = Session.current();
        user = User.findById(User.class, session.getDbUserId());

        switch (id) {

            case R.id.cb_use_points:
                if (!isChecked) {
                    // The 50-rupee threshold is fixed here, separate from MINIMUM_RECHARGE_AMOUNT;
                    // below it the box is unticked with a message.
                    if (rechargeAmount >= 50) {
                        // Starts at 5 rupees of points, raised to 10 rupees when the amount is at
                        // least 100 and the user has enough points. With ratio 10 and 70 points on
                        // 150, 70 < 100 so 50 points (5 rupees) are used.
                        redeemPoints = APP_POINT_RATIO * 5;
                        isChecked = true;

                        if (rechargeAmount >= 100 && (Integer.parseInt(user.getRewardPoint()) >= APP_POINT_RATIO * 10)) {
                            redeemPoints = APP_POINT_RATIO * 10;
                        } else if (Integer.parseInt(user.getRewardPoint()) < APP_POINT_RATIO * 5) {
                            redeemPoints = 0;
                            Utilities.showMessage(getContext(), getString(R.string.not_enough_points), getString(R.string.reward_points));
                            cb_use_points.setChecked(false);
                            isChecked = false;
                        }

                        // Cash is truncated to whole rupees before subtracting. Example ratio 10:
                        // amount 60, cash 20, 50 points gives 60 − 20 − 5 = 35 left for the card.
                        walletCash = rechargeAmount - (int) Float.parseFloat(user.getZalbemexCash()) - (redeemPoints / APP_POINT_RATIO);
                        if (walletCash <= 0) {
                            walletCash = 0;
                            // When cash and points cover everything the points are taken first and
                            // cash fills the rest: amount 60, cash 100, 50 points gives walletCash
                            // 0 and redeemCash 55.
                            redeemCash = rechargeAmount - (redeemPoints / APP_POINT_RATIO);
                            ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.confirm));
                        } else {
                            redeemCash = (int) Float.parseFloat(user.getZalbemexCash());
                            String confirmRs = getString(R.string.confirm_pay) + walletCash;
                            String card = getString(R.string.confirm_pay_card);
                            SpannableString confirmPay = new SpannableString(confirmRs + card);
                            // The card suffix is drawn at 60% size after the amount part of the
                            // button label.
                            confirmPay.setSpan(new RelativeSizeSpan(.60f), confirmRs.length(),
                                    (confirmRs.length() + card.length()), 0);
                            ((Button) rechargeView.findViewById(R.id.check)).setText(confirmPay);
                        }

                        // The used-cash label is rebuilt as a larger, colored rupee amount
                        // followed by the plain caption.
                        Spannable zalbemexAmount = new SpannableString(
                                "\u20B9" + redeemCash + " ");
                        zalbemexAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                                0, zalbemexAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        zalbemexAmount.setSpan(new RelativeSizeSpan(1.4f), 0, zalbemexAmount.length(), 0);
                        tv_used_cash.setText(zalbemexAmount);

                        SpannableString cash = new SpannableString(getString(R.string.used_zalbemex_cash));
                        tv_used_cash.append(cash);
                    } else {
                        Utilities.showMessage(getContext(), getString(R.string.redeem_point_fifty), getString(R.string.validation_error));
                        cb_use_points.setChecked(false);
                    }
                } else {
                    // Unticking drops the points discount and recomputes the split from cash
                    // alone, e.g. amount 60 and cash 20 gives walletCash 40.
                    isChecked = false;
                    redeemPoints = 0;

                    walletCash = rechargeAmount - (int) Float.parseFloat(user.getZalbemexCash());
                    if (walletCash <= 0) {
                        walletCash = 0;
                        redeemCash = rechargeAmount;
                        ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.confirm));
                    } else {
                        redeemCash = (int) Float.parseFloat(user.getZalbemexCash());
                        String confirmRs = getString(R.string.confirm_pay) + walletCash;
                        String card = getString(R.string.confirm_pay_card);
                        SpannableString confirmPay = new SpannableString(confirmRs + card);
                        confirmPay.setSpan(new RelativeSizeSpan(.60f), confirmRs.length(),
                                (confirmRs.length() + card.length()), 0);
                        ((Button) rechargeView.findViewById(R.id.check)).setText(confirmPay);
                    }

                    Spannable zalbemexAmount = new SpannableString(
                            "\u20B9" + redeemCash + " ");
                    zalbemexAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                            0, zalbemexAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    zalbemexAmount.setSpan(new RelativeSizeSpan(1.4f), 0, zalbemexAmount.length(), 0);
                    tv_used_cash.setText(zalbemexAmount);

                    SpannableString cash = new SpannableString(getString(R.string.used_zalbemex_cash));
                    tv_used_cash.append(cash);
                }
                break;

            case R.id.check:
                // With no type chosen the id is -1, findViewById returns null and the message
                // asking for a connection type is shown.
                int selectedId = rg_connection.getCheckedRadioButtonId();
                rb_connection = (RadioButton) rechargeView
                        .findViewById(selectedId);

                if (rb_connection != null) {

                    String mobileNum = et_phonenum.getText().toString();
                    String amt = et_amount.getText().toString();

                    if (rb_connection.getText().toString().equalsIgnoreCase("DTH")) {

                        if (mobileNum == null || mobileNum.isEmpty()) {
                            Utilities.showMessage(getContext(), getString(R.string.valid_dth_number), getString(R.string.validation_error));
                            return;

                        } else if (sp < 0) {

                            Utilities.showMessage(getContext(), getString(R.string.select_operator), getString(R.string.validation_error));
                            return;

                        } else if (amt == null || amt.isEmpty() || rechargeAmount < MINIMUM_RECHARGE_AMOUNT) {

                            Utilities.showMessage(getContext(), getString(R.string.valid_amount) + MINIMUM_RECHARGE_AMOUNT, getString(R.string.validation_error));
                            return;
                        } else {
                            // sp indexes the DTH code array here because the grid was switched to
                            // DTH logos with the DTH type.
                            userOperator = dthOperator[sp];

                            // Each DTH operator code has its own exact number length (10, 11 or 12
                            // digits), and two codes also have a higher minimum amount; codes
                            // without a rule pass through.
                            if (userOperator.equalsIgnoreCase("dth_airtel")) {

                                if (mobileNum.length() != 10) {
                                    Utilities.showMessage(getContext(), getString(R.string.valid_number_airtel), getString(R.string.validation_error));
                                    return;
                                } else if(rechargeAmount < MIN_AMOUNT_AIRTEL){
                                    Utilities.showMessage(getContext(), getString(R.string.valid_amount_dth,"Airtel DTH")+ MIN_AMOUNT_AIRTEL, getString(R.string.validation_error));
                                    return;
                                }

                            }else if(userOperator.equalsIgnoreCase("dth_videocon")){
                                if(rechargeAmount < MIN_AMOUNT_VIDEOCON){
                                    Utilities.showMessage(getContext(), getString(R.string.valid_amount_dth,"VideoconD2h")+ MIN_AMOUNT_VIDEOCON, getString(R.string.validation_error));
                                    return;
                                }
                            } else if(userOperator.equalsIgnoreCase("dth_dishtv")){
                                if(mobileNum.length() != 11) {
                                    Utilities.showMessage(getContext(), getString(R.string.valid_number_dishtv), getString(R.string.validation_error));
                                    return;
                                }
                            } else if(userOperator.equalsIgnoreCase("dth_bigtv")){
                                if(mobileNum.length() != 12){
                                    Utilities.showMessage(getContext(), getString(R.string.valid_number_bigtv), getString(R.string.validation_error));
                                    return;
                                }
                            }else if(userOperator.equalsIgnoreCase("dth_sun")){
                                if(mobileNum.length() != 11){
                                    Utilities.showMessage(getContext(), getString(R.string.valid_number_suntv), getString(R.string.validation_error));
                                    return;
                                }
                            }else if(userOperator.equalsIgnoreCase("dth_tatasky")){
                                if(mobileNum.length() != 10){
                                    Utilities.showMessage(getContext(), getString(R.string.valid_number_tatasky), getString(R.string.validation_error));
                                    return;
                                }
                            }

                        }
                    } else {

                        // The pattern needs 10 digits starting with 6, 7, 8 or 9, so "9876543210"
                        // passes and "5876543210" is refused.
                        if (mobileNum.isEmpty() || mobileNum.length() != 10
                                || !mobileNum.matches("[6789]{1}[0-9]{9}")) {

                            Utilities.showMessage(getContext(), getString(R.string.valid_mobile_number), getString(R.string.validation_error));

                            return;
                        } else if (sp < 0) {

                            Utilities.showMessage(getContext(), getString(R.string.select_service_provider), getString(R.string.validation_error));
                            return;

                        } else if (amt.isEmpty() || rechargeAmount < MINIMUM_RECHARGE_AMOUNT) {

                            Utilities.showMessage(getContext(), getString(R.string.valid_amount) + MINIMUM_RECHARGE_AMOUNT, getString(R.string.validation_error));
                            return;

                        } else if (selected_circle_index == 0) {
                            Utilities.showMessage(getContext(), getString(R.string.select_circle), getString(R.string.validation_error));
                            return;

                        }
                        userOperator = serviceProvider[sp];
                    }
                    // Nothing happens when no stored user is found for the session.
                    if (user != null) {

                        // Only a recharge fully covered by cash and points, with no request
                        // already in flight, is sent directly; any card remainder, or a repeat tap
                        // after sending, leads to the email popup.
                        if (walletCash <= 0 && (!rechargeClicked)) {

                            // Unverified users are sent to verification instead, and no request is
                            // built.
                            if (!Session.current().getVerifiedUser()) {
                                // Move to verify activity
                                Intent verifyIntent = new Intent(getContext(),
                                        VerifyUserActivity.class);
                                getContext().startActivity(verifyIntent);
                                getActivity().overridePendingTransition((R.anim.abc_fade_in), (R.anim.abc_fade_out));
                            } else if (Integer.parseInt(user.getRewardPoint()) >= redeemPoints) {
                                Log.i("com.zalbemex", "Refresh_Points_recharge_Data1");
                                // Each direct attempt increments the session token, and the new
                                // value is sent as rechargeToken.
                                session.setTokenId(session.getTokenId() + 1);

                                Intent intent = new Intent(getContext(),
                                        ServerSyncService.class);
                                intent.putExtra("action", "sync_server");
                                getContext().startService(intent);

                                final TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

                                // The "" + prefix turns a null result into the text "null" rather
                                // than a null reference.
                                final String androidId = "" + android.provider.Settings.Secure.getString(
                                        getContext().getContentResolver(),
                                        android.provider.Settings.Secure.ANDROID_ID);

                                final String tmDevice = "" + telephonyManager.getDeviceId();

                                // All payload values are strings; circle carries the list index
                                // and the card payment id is left empty since no card part is
                                // involved.
                                payload = new payloadModel();
                                payload.setUid(user.getUid());
                                payload.setSp(userOperator);
                                payload.setPhone(et_phonenum.getText().toString());
                                payload.setAmount(rechargeAmount + "");
                                payload.setPoint(redeemPoints + "");
                                payload.setConnectionType(rb_connection.getText() + "");
                                payload.setCircle(selected_circle_index + "");
                                payload.setZalbemexCash(redeemCash + "");
                                payload.setWalletCash(walletCash + "");
                                payload.setCitrusPayId("");
                                payload.setRechargeToken(session.getTokenId() + "");

                                // The non-cancelable spinner stays until a result or error event
                                // dismisses it; the flag keeps the screen on meanwhile.
                                progress = new ProgressDialog(v.getContext());
                                progress.setCancelable(false);
                                progress.setMessage(getString(R.string.recharge_progress));
                                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                progress.show();

                                // After a 3-second delay connectivity is checked. rechargeClicked
                                // becomes true only once the request is issued; offline, the
                                // spinner closes and the form stays unlocked.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (connectionDetector.isConnectingToInternet()) {
                                            UserAdapter.get().rechargeRequest(payload, Session.current().getCrashlyticsKey(),appVersion,androidId,tmDevice);
                                            rechargeClicked = true;
                                        } else {
                                            if (progress != null) {
                                                progress.dismiss();
                                            }

                                            Toast.makeText(getContext(), getString(R.string.no_internet_error), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }, 3000);
                            } else {
                                Toast.makeText(getContext(), "You do not have enough ZalbeMex Points.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            popupEmailInit();
                        }
                    }
                } else {
                    Utilities.showMessage(getContext(), getString(R.string.select_prepaid_postpaid_dth), getString(R.string.validation_error));
                }
                break;
            // Yes in the email popup: if the email field is showing, its text must be a valid
            // address and is saved as the primary email before the pending recharge is reported.
            case R.id.inside_popup_email_yes:
                // Check if new email id is to be accepted
                if (popupEmailView.findViewById(R.id.et_emailpopup_id)
                        .getVisibility() == View.VISIBLE) {

                    EditText et_email = (EditText) popupEmailView
                            .findViewById(R.id.et_emailpopup_id);

                    if (!et_email.getText().toString().isEmpty()
                            && isValidEmail(et_email.getText())) {

                        session.setPrimaryEmail(et_email.getText().toString());

                    } else {
                        // An invalid email leaves the popup open and sends nothing, since break
                        // skips the spinner and the request.
                        Utilities.showMessage(getContext(), getString(R.string.enter_valid_id), getString(R.string.invalid_email));
                        break;
                    }
                }

                progress = new ProgressDialog(getContext());
                progress.setCancelable(false);
                progress.setMessage(getString(R.string.recharge_progress));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progress.show();
                try {

                    final TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

                    final String androidId = "" + android.provider.Settings.Secure.getString(
                            getContext().getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);

                    final String tmDevice = "" + telephonyManager.getDeviceId();

                    // Reports a recharge that still needs card payment, with the current split and
                    // device details; the popup is dismissed whether or not this call throws.
                    UserAdapter.get().rechargePendingStatus(session.getCurrentUserId(),
                            rechargeAmount + "",
                            et_phonenum.getText().toString(),
                            redeemPoints+"",
                            redeemCash+"",
                            walletCash+"",
                            androidId,
                            tmDevice,
                            session.getCrashlyticsKey(),
                            appVersion);

                } catch (Exception e) {
                    Utilities.showMessage(getContext(), getString(R.string.payment_error_message), getString(R.string.payment_error));
                }

                popupEmail.dismiss();
                break;

            case R.id.inside_popup_email_no:
                // No in the popup means the user wants another address: the shown email slides
                // right by its own width and the edit field appears, which the Yes case then
                // reads.
                v.setVisibility(View.GONE);
                popupEmailView.findViewById(R.id.tv_emailpopup_id).animate()
                        .translationX(popupEmailView.findViewById(R.id.tv_emailpopup_id).getWidth());
                popupEmailView.findViewById(R.id.line_emailpopup_id)
                        .setVisibility(View.GONE);
                popupEmailView.findViewById(R.id.et_emailpopup_id).setVisibility(
                        View.VISIBLE);

                ((TextView) popupEmailView.findViewById(R.id.tv_emailpopup_info))
                        .setText(getString(R.string.enter_email_text));

                break;
            // Cancel only closes the popup; the form and amounts stay as they are.
            case R.id.inside_popup_email_cancel:
                popupEmail.dismiss();
                break;
        }

    }

    // Check if email is valid
    public final static boolean isValidEmail(CharSequence target) {
        // Null or empty input is false; otherwise the whole text must match the platform's email
        // pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Builds a new full-screen popup on each call; without a saved email it opens straight in
     * entry mode, with No hidden since there is nothing to replace.
     */
    public void popupEmailInit() {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        popupEmailView = inflater.inflate(R.layout.popup_email_screen, null);
        popupEmail = new PopupWindow(popupEmailView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, false);

        // Set listeners
        popupEmailView.findViewById(R.id.inside_popup_email_yes).setOnClickListener(this);
        popupEmailView.findViewById(R.id.inside_popup_email_cancel).setOnClickListener(this);

        Session mSession = Session.current();

        if (mSession.getPrimaryEmail().isEmpty()) {

            popupEmailView.findViewById(R.id.inside_popup_email_no).setVisibility(View.GONE);
            popupEmailView.findViewById(R.id.tv_emailpopup_id).setVisibility(View.GONE);
            popupEmailView.findViewById(R.id.line_emailpopup_id).setVisibility(View.GONE);
            popupEmailView.findViewById(R.id.et_emailpopup_id).setVisibility(View.VISIBLE);
            ((TextView) popupEmailView.findViewById(R.id.tv_emailpopup_info)).setText(getString(R.string.enter_email_text));

        } else {
            ((TextView) popupEmailView.findViewById(R.id.tv_emailpopup_id)).setText(mSession.getPrimaryEmail());
            // No is wired only when a saved email is shown, as it switches the popup to entering a
            // different one.
            popupEmailView.findViewById(R.id.inside_popup_email_no).setOnClickListener(this);
        }

        // Show popup window delayed
        final Handler handler = new Handler();
        // Shown after 400 ms, centered over the activity content; focus is enabled after showing
        // and update() applies it so the email field can take input.
        handler.postDelayed(new Runnable() {
            public void run() {
                popupEmail.showAtLocation((View) getActivity().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                popupEmail.setAnimationStyle(R.anim.abc_popup_enter);
                popupEmail.setFocusable(true);
                popupEmail.update();
            }
        }, 400);
    }

    // Hide drawer menu when in recharge page
    public static void onBackPressedRecharge() {

        // Closes at most one drawer per call, the operator drawer first. Uses the static drawers,
        // so the page must have been shown at least once.
        if (operatorDrawer.isOpened())
            operatorDrawer.animateClose();
        else if (circleDrawer.isOpened()) {
            circleDrawer.animateClose();
        }

        return;
    }


    public static void onBackReset() {
        // Only the amount is cleared; the other static amounts keep their values until the form is
        // next reset.
        rechargeAmount = 0;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // Created on each visit; the delayed send in onClick checks the network through it.
            connectionDetector = new ConnectionDetector(getContext());

            Session mSession = Session.current();

            // Tutorial Step 5
            if (mSession.getTutorialStep() == 4) {
                final Animation anim_up_down = AnimationUtils.loadAnimation(getContext(), R.anim.move_up_down);
                final RelativeLayout tut5 = (RelativeLayout) rechargeView.findViewById(R.id.tutorial_step5);
                final RelativeLayout tut51 = (RelativeLayout) rechargeView.findViewById(R.id.tutorial_step51);

                tut5.setVisibility(View.VISIBLE);
                tut5.startAnimation(anim_up_down);
                rechargeView.findViewById(R.id.btn_tutorial5).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tut5.clearAnimation();
                        tut5.setVisibility(View.GONE);
                        Session.current().setTutorialStep(5);
                        tut51.setVisibility(View.VISIBLE);
                        tut51.startAnimation(anim_up_down);
                        rechargeView.findViewById(R.id.btn_tutorial51).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tut51.clearAnimation();
                                tut51.setVisibility(View.GONE);
                                Session.current().setTutorialStep(6);
                                ((MainActivity) getActivity()).setPage(0);
                            }
                        });
                    }
                });

            }

            // Resumes at the second overlay if the tutorial was left at step 5; the step-4 block
            // above does not reach here in the same call because its step change happens later, on
            // a click.
            if (mSession.getTutorialStep() == 5) {
                final Animation anim_up_down = AnimationUtils.loadAnimation(getContext(), R.anim.move_up_down);
                final RelativeLayout tut51 = (RelativeLayout) rechargeView.findViewById(R.id.tutorial_step51);

                tut51.setVisibility(View.VISIBLE);
                tut51.startAnimation(anim_up_down);
                rechargeView.findViewById(R.id.btn_tutorial51).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tut51.clearAnimation();
                        tut51.setVisibility(View.GONE);
                        Session.current().setTutorialStep(6);
                        ((MainActivity) getActivity()).setPage(0);
                    }
                });
            }

            rg_connection = (RadioGroup) rechargeView.findViewById(R.id.radio_mobile_connection);
            et_phonenum = (EditText) rechargeView.findViewById(R.id.phone_number);
            et_operator = (EditText) rechargeView.findViewById(R.id.operator);
            et_amount = (EditText) rechargeView.findViewById(R.id.amount);
            et_circle = (EditText) rechargeView.findViewById(R.id.circle);

            iv_operator = (ImageView) rechargeView.findViewById(R.id.iv_operator);

            cb_use_points = (CheckBox) rechargeView.findViewById(R.id.cb_use_points);

            operatorDrawer = (SlidingDrawer) rechargeView.findViewById(R.id.operatorDrawer);
            circleDrawer = (SlidingDrawer) rechargeView.findViewById(R.id.circleDrawer);
            operator = (GridView) rechargeView.findViewById(R.id.gridView);
            circleListview = (ListView) rechargeView.findViewById(R.id.circle_listview);
            // Re-read on each visit so session changes to the minimum amount or point ratio take
            // effect.
            MINIMUM_RECHARGE_AMOUNT = mSession.getMinimumRechargeAmount();
            APP_POINT_RATIO = mSession.getAppPointRatio();

            user = User.findById(User.class, mSession.getDbUserId());

            // Missing balances are saved as "0" so the parseInt and parseFloat calls below and in
            // the handlers get a number.
            if (user.getRewardPoint() == null) {
                user.setRewardPoint("0");
                user.save();
            }
            if (user.getZalbemexCash() == null) {
                user.setZalbemexCash("0");
                user.save();
            }

            tv_available_cashvalue = (TextView) rechargeView.findViewById(R.id.tv_available_cashvalue);
            tv_available_cashvalue.setText(user.getZalbemexCash());
            tv_used_cash = (TextView) rechargeView.findViewById(R.id.tv_used_cash);
            Spannable zalbemexAmount = new SpannableString("\u20B9" + (int) Float.parseFloat(user.getZalbemexCash()) + " ");
            zalbemexAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                    0, zalbemexAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            zalbemexAmount.setSpan(new RelativeSizeSpan(1.4f), 0, zalbemexAmount.length(), 0);
            tv_used_cash.setText(zalbemexAmount);
            SpannableString cash = new SpannableString(getString(R.string.used_zalbemex_cash));
            tv_used_cash.append(cash);

            ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.pay_rs) + MINIMUM_RECHARGE_AMOUNT);

            //make recharge ui visibility based on session value
            if (mSession.isPointsDiscountEnable()) {
                rechargeView.findViewById(R.id.relative_recharge_points).setVisibility(View.VISIBLE);
            }

            tv_use_points = (TextView) rechargeView.findViewById(R.id.tv_use_points);

            // The default offer is 5 rupees of points, i.e. APP_POINT_RATIO × 5 points.
            SpannableString pointAmount = new SpannableString(getString(R.string.use_zalbemex_points, APP_POINT_RATIO * 5));
            tv_use_points.setText(pointAmount);

            Spannable ca = new SpannableString(" " + getString(R.string.use_zalbemex_cash, 5));
            ca.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)), 0,
                    ca.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_use_points.append(ca);
            imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            // Returning to the page unlocks the form even if an earlier request is still pending.
            rechargeClicked = false;

            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Reset form when switching between DTH and mobile connection
            rg_connection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The clearCheck after a recharge reports -1. The type shown so far is kept
                    // in rb_connection, so the next choice is still compared with it.
                    if (checkedId == -1)
                        return;
                    // The previous type is read before rb_connection is replaced. Only a switch to
                    // DTH or away from DTH resets the form; switching between prepaid and postpaid
                    // keeps what was entered.
                    String previousConnectionType = "";
                    if (rb_connection != null)
                        previousConnectionType = "" + rb_connection.getText().toString();
                    else {
                        previousConnectionType = "";
                    }

                    rb_connection = (RadioButton) rechargeView
                            .findViewById(checkedId);

                    if (rb_connection != null) {

                        if (rb_connection.getText().toString().equalsIgnoreCase("DTH")) {

                            et_phonenum.setText("");
                            et_phonenum.setHint(getString(R.string.dth_number));
                            // Clearing the amount text here also fires the amount watcher, which
                            // sets rechargeAmount to 0 before the explicit reset below.
                            et_phonenum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DTH_LENGTH)});
                            et_operator.setText("");
                            et_operator.setHint(getString(R.string.operator));
                            et_amount.setText("");
                            et_amount.setHint(getString(R.string.amount));
                            et_circle.setText("");
                            et_circle.setHint(getString(R.string.circle));
                            et_circle.setVisibility(View.GONE);
                            iv_operator.setVisibility(View.GONE);
                            if (cb_use_points.isChecked()) {
                                cb_use_points.setChecked(false);
                                isChecked = false;
                            }
                            rechargeAmount = 0;
                            walletCash = 0;
                            redeemPoints = 0;
                            redeemCash = 0;
                            ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.pay_rs) + MINIMUM_RECHARGE_AMOUNT);
                            rechargeClicked = false;
                            sp = -1;
                            selected_circle_index = 0;

                            // A new DTH grid whose clicks store the position in sp and show that
                            // logo; sp then indexes the DTH arrays.
                            operatorAdapter = new GridViewAdapter(
                                    getContext(), imgs_dth) {
                                @Override
                                public View getView(int position,
                                                    View convertView, ViewGroup parent) {
                                    return super.getView(position, convertView, parent);
                                }

                                @Override
                                protected void onItemClick(View v, int position) {

                                    sp = position;
                                    iv_operator.setVisibility(View.VISIBLE);
                                    iv_operator
                                            .setImageResource(imgs_dth[position]);
                                    et_operator.setHint("");
                                    operatorDrawer.animateClose();

                                }
                            };
                            operator.setAdapter(operatorAdapter);
                            // Asks the grid to refresh for its new adapter.
                            operator.deferNotifyDataSetChanged();

                            if (operatorDrawer.isOpened())
                                operatorDrawer.animateClose();
                            if (circleDrawer.isOpened())
                                circleDrawer.animateClose();

                        } else if (previousConnectionType
                                .equalsIgnoreCase("DTH")) {
                            // Coming back from DTH restores the 10-digit limit and the circle
                            // field, and puts the mobile logos back in the grid.
                            et_phonenum.setText("");
                            et_phonenum.setHint(getString(R.string.mobile_number));
                            et_phonenum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_MOBILE_LENGTH)});
                            et_operator.setText("");
                            et_operator.setHint(getString(R.string.operator));
                            et_amount.setText("");
                            et_amount.setHint(getString(R.string.amount));
                            et_circle.setText("");
                            et_circle.setHint(getString(R.string.circle));
                            et_circle.setVisibility(View.VISIBLE);
                            iv_operator.setVisibility(View.GONE);
                            if (cb_use_points.isChecked()) {
                                cb_use_points.setChecked(false);
                                isChecked = false;
                            }
                            rechargeAmount = 0;
                            walletCash = 0;
                            redeemPoints = 0;
                            redeemCash = 0;

                            ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.pay_rs) + MINIMUM_RECHARGE_AMOUNT);
                            rechargeClicked = false;
                            sp = -1;
                            selected_circle_index = 0;

                            operatorAdapter = new GridViewAdapter(
                                    getContext(), imgs_mobile) {
                                @Override
                                public View getView(int position,
                                                    View convertView, ViewGroup parent) {
                                    return super.getView(position, convertView, parent);
                                }

                                @Override
                                protected void onItemClick(View v, int position) {

                                    sp = position;
                                    iv_operator.setVisibility(View.VISIBLE);
                                    iv_operator
                                            .setImageResource(imgs_mobile[position]);
                                    et_operator.setHint("");
                                    operatorDrawer.animateClose();
                                }
                            };
                            operator.setAdapter(operatorAdapter);
                            operator.deferNotifyDataSetChanged();

                            if (operatorDrawer.isOpened())
                                operatorDrawer.animateClose();
                            if (circleDrawer.isOpened())
                                circleDrawer.animateClose();

                        }
                    } else {
                        Log.i("com.zalbemex", "no radio selected");
                    }

                }
            });

            //Set circle listadapter
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.recharge_spinner_style, operator_circle);
            circleListview.setAdapter(adapter);
            circleListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    selected_circle = parent.getItemAtPosition(position).toString();
                    selected_circle_index = position;
                    et_circle.setText(selected_circle);
                    circleDrawer.animateClose();
                }
            });

            // Tapping the background hides the keyboard and closes whichever drawer is open.
            rechargeView.findViewById(R.id.parent_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if (operatorDrawer.isOpened())
                        operatorDrawer.animateClose();
                    if (circleDrawer.isOpened())
                        circleDrawer.animateClose();

                }
            });

            et_phonenum.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        hideKeyboard();
                    }
                }
            });

            et_amount.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard();
                    }
                }
            });

            et_amount.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Edits made while a request is in flight are ignored, so the amounts being
                    // sent do not change.
                    if (!rechargeClicked) {

                        rechargeAmount = 0;
                        if (!s.toString().isEmpty())
                            rechargeAmount = Integer.parseInt(s.toString());

                        // Any amount change unticks the points box and drops the points, so the
                        // user must tick it again after editing.
                        if (((CheckBox) rechargeView.findViewById(R.id.cb_use_points)).isChecked()) {
                            ((CheckBox) rechargeView.findViewById(R.id.cb_use_points)).setChecked(false);
                            isChecked = false;
                            redeemPoints = 0;
                        }
                        if (!isChecked) {
                            // The offer label shows 5 or 10 rupees of points. With ratio 10,
                            // amount 150 and 120 points it offers 100 points (10 rupees); with 80
                            // points it offers 50.
                            int points_redeem = APP_POINT_RATIO * 5;

                            if (rechargeAmount >= MINIMUM_RECHARGE_AMOUNT) {

                                if (rechargeAmount >= 100 && (Integer.parseInt(user.getRewardPoint()) >= APP_POINT_RATIO * 10))
                                    points_redeem = APP_POINT_RATIO * 10;
                            }

                            SpannableString redeemPoints = new SpannableString(getString(R.string.use_zalbemex_points, points_redeem));
                            tv_use_points.setText(redeemPoints);

                            Spannable pointAmount = new SpannableString(" " + getString(R.string.use_zalbemex_cash, points_redeem / APP_POINT_RATIO));
                            pointAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                                    0, pointAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv_use_points.append(pointAmount);
                            // The split and button are updated only for amounts at or above the
                            // minimum; smaller amounts leave them as they were.
                            if (rechargeAmount >= MINIMUM_RECHARGE_AMOUNT) {
                                // Example: cash "45.75" and amount 100 gives 100 − 45 = 55 left
                                // for the card and 45 used from cash; amount 30 gives −15, so
                                // walletCash 0 and redeemCash 30.
                                walletCash = rechargeAmount - (int) Float.parseFloat(user.getZalbemexCash());

                                if (walletCash <= 0) {
                                    walletCash = 0;
                                    redeemCash = rechargeAmount;
                                    ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.confirm));
                                } else {
                                    redeemCash = (int) Float.parseFloat(user.getZalbemexCash());
                                    String confirmRs = getString(R.string.confirm_pay) + walletCash;
                                    String card = getString(R.string.confirm_pay_card);
                                    SpannableString confirmPay = new SpannableString(confirmRs + card);
                                    confirmPay.setSpan(new RelativeSizeSpan(.60f), confirmRs.length(),
                                            (confirmRs.length() + card.length()), 0);
                                    ((Button) rechargeView.findViewById(R.id.check)).setText(confirmPay);
                                }
                                Spannable zalbemexAmount = new SpannableString(
                                        "\u20B9" + redeemCash + " ");
                                zalbemexAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                                        0, zalbemexAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                zalbemexAmount.setSpan(new RelativeSizeSpan(1.4f), 0, zalbemexAmount.length(), 0);
                                tv_used_cash.setText(zalbemexAmount);

                                SpannableString cash = new SpannableString(getString(R.string.used_zalbemex_cash));
                                tv_used_cash.append(cash);
                            }
                        } else {
                            if (isChecked) {
                                cb_use_points.setChecked(true);
                            }
                        }
                    } else if (rechargeClicked) {
                        Log.i("com.zalbemex", "variable reset");
                    }
                }
            });

            et_phonenum.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (operatorDrawer.isOpened())
                        operatorDrawer.animateClose();
                    if (circleDrawer.isOpened())
                        circleDrawer.animateClose();
                    // Returning false lets the field handle the touch normally, so focus and
                    // cursor still work.
                    return false;
                }
            });

            et_operator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // While the keyboard is taking text, a tap only hides it; the operator drawer
                    // opens on the next tap, and the circle drawer is closed.
                    if (imm.isAcceptingText()) {
                        hideKeyboard();
                    } else {

                        operatorDrawer.animateOpen();
                        if (circleDrawer.isOpened())
                            circleDrawer.animateClose();

                    }
                    return false;
                }
            });

            et_amount.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (operatorDrawer.isOpened())
                        operatorDrawer.animateClose();
                    if (circleDrawer.isOpened())
                        circleDrawer.animateClose();
                    return false;
                }
            });

            et_circle.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Same two-tap behavior for the circle field, opening the circle drawer and
                    // closing the operator drawer.
                    if (imm.isAcceptingText()) {
                        hideKeyboard();
                    } else {
                        circleDrawer.animateOpen();
                        if (operatorDrawer.isOpened())
                            operatorDrawer.animateClose();
                    }
                    return false;
                }
            });

            // The fragment is the listener for both, and onClick dispatches on their ids.
            cb_use_points.setOnClickListener(this);
            rechargeView.findViewById(R.id.check).setOnClickListener(this);

            // When the page is shown again with points ticked and an amount of at least 50, the
            // split is recomputed with points, dropping them to 0 if the stored balance no longer
            // covers them.
            if (rechargeAmount >= 50 && isChecked) {
                if (Integer.parseInt(user.getRewardPoint()) < redeemPoints)
                    redeemPoints = 0;

                walletCash = rechargeAmount - (int) Float.parseFloat(user.getZalbemexCash()) - (redeemPoints / APP_POINT_RATIO);
                if (walletCash <= 0) {
                    walletCash = 0;
                    redeemCash = rechargeAmount - (redeemPoints / APP_POINT_RATIO);
                    ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.confirm));
                } else {
                    redeemCash = (int) Float.parseFloat(user.getZalbemexCash());
                    String confirmRs = getString(R.string.confirm_pay) + walletCash;
                    String card = getString(R.string.confirm_pay_card);
                    SpannableString confirmPay = new SpannableString(confirmRs + card);
                    confirmPay.setSpan(new RelativeSizeSpan(.60f), confirmRs.length(),
                            (confirmRs.length() + card.length()), 0);
                    ((Button) rechargeView.findViewById(R.id.check)).setText(confirmPay);
                }

                Spannable usedAmount = new SpannableString(
                        "\u20B9" + redeemCash + " ");
                usedAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                        0, usedAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                usedAmount.setSpan(new RelativeSizeSpan(1.4f), 0, usedAmount.length(), 0);
                tv_used_cash.setText(usedAmount);

                SpannableString usedCash = new SpannableString(getString(R.string.used_zalbemex_cash));
                tv_used_cash.append(usedCash);
                // The label shows the points actually applied rather than the default offer.
                SpannableString redeemedPoints = new SpannableString(getString(R.string.use_zalbemex_points, redeemPoints));
                tv_use_points.setText(redeemedPoints);

                Spannable pointCash = new SpannableString(" " + getString(R.string.use_zalbemex_cash, redeemPoints / APP_POINT_RATIO));
                pointCash.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                        0, pointCash.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_use_points.append(pointCash);
            } else if (rechargeAmount > 0) {
                int points_redeem = APP_POINT_RATIO * 5;

                if (rechargeAmount >= MINIMUM_RECHARGE_AMOUNT) {

                    if (rechargeAmount >= 100 && (Integer.parseInt(user.getRewardPoint()) >= APP_POINT_RATIO * 10))
                        points_redeem = APP_POINT_RATIO * 10;
                }

                SpannableString redeemPoints = new SpannableString(getString(R.string.use_zalbemex_points, points_redeem));
                tv_use_points.setText(redeemPoints);

                Spannable pointCash = new SpannableString(" " + getString(R.string.use_zalbemex_cash, points_redeem / APP_POINT_RATIO));
                pointCash.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                        0, pointCash.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_use_points.append(pointCash);
                if (rechargeAmount >= MINIMUM_RECHARGE_AMOUNT) {
                    walletCash = rechargeAmount - (int) Float.parseFloat(user.getZalbemexCash());

                    if (walletCash <= 0) {
                        walletCash = 0;
                        redeemCash = rechargeAmount;
                        ((Button) rechargeView.findViewById(R.id.check)).setText(getString(R.string.confirm));
                    } else {
                        redeemCash = (int) Float.parseFloat(user.getZalbemexCash());
                        String confirmRs = getString(R.string.confirm_pay) + walletCash;
                        String card = getString(R.string.confirm_pay_card);
                        SpannableString confirmPay = new SpannableString(confirmRs + card);
                        confirmPay.setSpan(new RelativeSizeSpan(.60f), confirmRs.length(),
                                (confirmRs.length() + card.length()), 0);
                        ((Button) rechargeView.findViewById(R.id.check)).setText(confirmPay);
                    }
                    Spannable usedAmount = new SpannableString(
                            "\u20B9" + redeemCash + " ");
                    usedAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primaryColorDark)),
                            0, usedAmount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    usedAmount.setSpan(new RelativeSizeSpan(1.4f), 0, usedAmount.length(), 0);
                    tv_used_cash.setText(usedAmount);

                    SpannableString usedCash = new SpannableString(getString(R.string.used_zalbemex_cash));
                    tv_used_cash.append(usedCash);
                }
            }

            // A chosen operator survives revisits, so its logo is restored from the array that
            // matches the current radio choice.
            if (sp != -1) {
                int selectedIdInner = rg_connection.getCheckedRadioButtonId();
                rb_connection = (RadioButton) rechargeView
                        .findViewById(selectedIdInner);
                if (rb_connection != null) {
                    Log.i("com.zalbemex", "resetting operator " + rb_connection.getText().toString());

                    if (rb_connection.getText().toString().equalsIgnoreCase("DTH")) {
                        iv_operator.setVisibility(View.VISIBLE);
                        iv_operator.setImageResource(imgs_dth[sp]);
                    } else {
                        iv_operator.setVisibility(View.VISIBLE);
                        iv_operator.setImageResource(imgs_mobile[sp]);
                    }
                    et_operator.setHint("");
                }

            }

            //Default adapter
            operatorAdapter = new GridViewAdapter(getContext(), imgs_mobile) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                @Override
                protected void onItemClick(View v, int position) {

                    sp = position;
                    iv_operator.setVisibility(View.VISIBLE);
                    iv_operator
                            .setImageResource(imgs_mobile[position]);
                    et_operator.setHint("");
                    operatorDrawer.animateClose();
                }
            };

            operator.setAdapter(operatorAdapter);
            operator.deferNotifyDataSetChanged();

            int selectedIdInner = rg_connection.getCheckedRadioButtonId();
            rb_connection = (RadioButton) rechargeView
                    .findViewById(selectedIdInner);
            if (rb_connection != null) {
                Log.i("com.zalbemex", "setting operator " + rb_connection.getText().toString());
                if (rb_connection.getText().toString().equalsIgnoreCase("DTH")) {

                    operatorAdapter = new GridViewAdapter(getContext(), imgs_dth) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return super.getView(position, convertView, parent);
                        }

                        @Override
                        protected void onItemClick(View v, int position) {

                            sp = position;
                            iv_operator.setVisibility(View.VISIBLE);
                            iv_operator
                                    .setImageResource(imgs_dth[position]);
                            et_operator.setHint("");
                            operatorDrawer.animateClose();
                        }
                    };

                    operator.setAdapter(operatorAdapter);
                    operator.deferNotifyDataSetChanged();

                }
            }
        }
    }
}
