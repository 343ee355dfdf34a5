/*
 * Drives the dashboard page inside MainActivity: it shows the saved user's reward points and cash,
 * referral and voucher panels, a banner slider, an interstitial ad, feedback buttons and a
 * step-by-step tutorial overlay. Local data comes from the saved User and the Session in setScreen
 * and refreshView. Server results arrive as EventBus events; the User, String and error handlers
 * act only while MainActivity reports page 0. The inflated view and the loading spinner are
 * static, so the static helpers refreshView and cancelProgress act on whatever instance inflated
 * last. onCreateView must run before onStart and onResume, which use the view and slider it
 * builds, and fetchData runs only once the fragment is both started and visible.
 */
package com.zalbemex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.PromotionalBannerEvent;
import com.zalbemex.events.RingtoneListEvent;
import com.zalbemex.events.SyncDataException;
import com.zalbemex.models.PromoDialogModel;
import com.zalbemex.models.PromotionalBannerModel;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

/**
 * One onClick serves every dashboard button that setScreen wires to this fragment.
 */
public class UserDashboardFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared by all instances: the last view inflated by onCreateView, used by the static
     * refreshView and by every instance method, so it must be set before any of them runs.
     */
    static View userDashboardView;
    /**
     * Spinner shown while user info loads or points refresh; it is static so cancelProgress and
     * the event handlers can dismiss it, and only the most recently assigned dialog is reachable.
     */
    static ProgressDialog progress;
    /**
     * Set in onCreateView from the stored ringtones: full when no ringtone has rings left, partial
     * when every ringtone has hit its daily limit; both apply only after the tutorial and with the
     * area flag off.
     */
    boolean fullEmptyFlag, partialEmptyFlag;
    RecyclerView ringtoneRecyclerView;
    private SliderLayout sliderShow;
    private ConnectionDetector connectionDetector;
    private String androidId;
    private String tmDeviceId;
    private String appVersion = "";
    /**
     * Gates for fetchData: isStarted is set in onStart and isVisible by setUserVisibleHint, and
     * whichever of the two calls finds both true runs the tutorial.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;
    /**
     * The tutorial overlay on screen, set by fetchData; onClick clears it when a redeem or
     * recharge tap completes step 0 or 3, so fetchData must have assigned it by then.
     */
    RelativeLayout tutScreen;

    /**
     * Loaded at creation and reloaded after every close; shown only from the refresh dialog's Ok
     * button, and only if a load has finished.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Builds the dashboard from local data. It reads the device identifiers and app version sent
     * with later server requests, asks for promo banners, starts the first ad load, checks
     * ringtone limits and fills the invite and voucher panels. The points and the tutorial are
     * filled later, in setScreen and fetchData.
     */
    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        userDashboardView = inflater.inflate(R.layout.activity_user_dashboard, container, false);
        final Session session = Session.current();
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Concatenating with an empty string turns a null result into the text "null" rather than
        // a null field, so later requests always get a non-null value.
        androidId = "" + Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Same null handling; getDeviceId needs the phone-state permission, hence the lint
        // suppression on this method.
        tmDeviceId = "" + telephonyManager.getDeviceId();
        try {
            // If the lookup fails, appVersion keeps its initial empty string.
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Kept as a field because the refresh button in onClick checks connectivity with it again.
        connectionDetector = new ConnectionDetector(getContext());
        // Banners are requested only once the tutorial is done and a connection exists; the slides
        // themselves are built when a PromotionalBannerEvent arrives.
        if (session.isTutorialShown() && connectionDetector.isConnectingToInternet()) {
            UserAdapter.get().promotionalBanner(session.getCurrentUserId(), session.getCrashlyticsKey(), androidId, tmDeviceId, appVersion);
            List<Ringtone> ringtoneList = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
            List<String> campaignID = new ArrayList<>();
            for (Ringtone ringtone : ringtoneList) {
                campaignID.add(ringtone.getCampaignID());
            }
            session.getCurrentUserId();

        }

        sliderShow = (SliderLayout) userDashboardView.findViewById(R.id.slider);
        String lang = session.getUserLanguage();
        // Picks the background behind the slider by language: Hindi ("hi", in any case) gets its
        // own image, and every other language gets the English one.
        if (lang.equalsIgnoreCase("hi")) {
            sliderShow.setBackgroundResource(R.drawable.ic_promo_banner_hi);
        } else {
            sliderShow.setBackgroundResource(R.drawable.ic_promo_banner_en);
        }
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Closing an ad loads the next one at once, so a later refresh dialog can show an ad
        // without waiting.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Only ringtones with rings still left in total count here, the placeholder being bound to
        // "0"; a null result becomes an empty list so the size checks below work.
        List<Ringtone> ringtoneList = Ringtone.find(Ringtone.class, "total_ring_count>?", "0");
        if (ringtoneList == null)
            ringtoneList = new ArrayList<>(0);
        partialEmptyFlag = false;
        fullEmptyFlag = false;
        int numberOfDailyRingCounted = 0;
        // Counts ringtones that have used up today's allowance. Example: daily counts of 5 of 5, 2
        // of 10 and 10 of 10 give 2, fewer than the 3 ringtones, so no dialog appears; if the
        // second also reached 10, the count would be 3 and the partial case would apply.
        for (int i = 0; i < ringtoneList.size(); i++) {
            Ringtone ringtone = ringtoneList.get(i);
            if (ringtone.getDailyRingCount() >= ringtone.getMaxDailyRingCount()) {
                numberOfDailyRingCounted++;
            }
        }
        // The empty case is tested first and only sets its flag; the next test would also match an
        // empty list, since 0 >= 0, and would show the dialog instead.
        if (ringtoneList.isEmpty() && session.isTutorialShown() && !session.isAreaFlag()) {
            fullEmptyFlag = true;
        } else if (numberOfDailyRingCounted >= ringtoneList.size() && session.isTutorialShown() && !session.isAreaFlag()) {
            partialEmptyFlag = true;
            // Back presses and outside taps cannot cancel this dialog, so the user must press Ok.
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.ringtone_usage))
                    .setCancelable(false)
                    .setMessage(getString(R.string.partial_empty_message))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        setInviteLayout(session);
        // A non-empty voucher icon URL marks a pending reward: the panel shows the icon and text
        // and opens CouponListActivity with a fade on tap. An empty URL hides the panel.
        if (session.getVoucherIcon().length() > 0) {
            userDashboardView.findViewById(R.id.dashboard_reward_pending).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) userDashboardView.findViewById(R.id.dashboard_voucher_image);
            // The stored URL is percent-decoded before loading, and dontAnimate turns off Glide's
            // fade-in on the image.
            Glide.with(this).load(Uri.decode(session.getVoucherIcon())).dontAnimate().into(imageView);

            TextView textView = (TextView) userDashboardView.findViewById(R.id.dashboard_voucher_text);
            textView.setText(session.getVoucherText());
            userDashboardView.findViewById(R.id.dashboard_reward_pending).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), CouponListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
        } else {
            userDashboardView.findViewById(R.id.dashboard_reward_pending).setVisibility(View.GONE);
        }

        // Errors while setting up the list are only logged, so the view is still returned.
        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            ringtoneRecyclerView = (RecyclerView) userDashboardView.findViewById(R.id.ringtone_recycler_view);
            // With nested scrolling off, the list scrolls as part of the outer NestedScrollView
            // rather than on its own.
            ringtoneRecyclerView.setNestedScrollingEnabled(false);
            ringtoneRecyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {
            Log.e("com.zalbemex", "error", e);
        }
        return userDashboardView;
    }


    /**
     * Shows the invite panel only when both a referral value and a referral type are stored. The
     * circle shows the value in white at 1.2 times size on the first line and the unit on the
     * second, and the text line fills dashboard_invite_text. Example: value "50" with type "cash"
     * gives "₹50" over "Cash" and the argument "₹50 Cash"; any other type, such as "points", gives
     * "50" over "Points" with no rupee sign.
     */
    private void setInviteLayout(Session session) {
        if (session.getReferralValue().length() > 0 && session.getReferralType().length() > 0) {
            userDashboardView.findViewById(R.id.dashboard_invite).setVisibility(View.VISIBLE);
            TextView circle = (TextView) userDashboardView.findViewById(R.id.dashboard_invite_circle);
            TextView text = (TextView) userDashboardView.findViewById(R.id.dashboard_invite_text);
            if (session.getReferralType().equalsIgnoreCase("cash")) {
                Spannable bigSpan = new SpannableString("\u20B9" + session.getReferralValue() + "\n");
                bigSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_white)), 0, bigSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigSpan.setSpan(new RelativeSizeSpan(1.2f), 0, bigSpan.length(), 0);
                circle.setText(bigSpan);
                circle.append(new SpannableString("Cash"));
                text.setText(getString(R.string.dashboard_invite_text, "\u20B9" + session.getReferralValue() + " Cash"));
            } else {
                Spannable bigSpan = new SpannableString(session.getReferralValue() + "\n");
                bigSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_white)), 0, bigSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigSpan.setSpan(new RelativeSizeSpan(1.2f), 0, bigSpan.length(), 0);
                circle.setText(bigSpan);
                circle.append(new SpannableString("Points"));
                text.setText(getString(R.string.dashboard_invite_text, session.getReferralValue() + " Points"));
            }
        } else {
            userDashboardView.findViewById(R.id.dashboard_invite).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the tutorial if the page is already visible, then registers for events. Pairing this
     * with the unregister in onStop keeps a single registration, since EventBus throws when the
     * same subscriber registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (isVisible)
            fetchData();
        EventBus.getDefault().register(this);
    }

    /**
     * Stops the slider's automatic paging and stops receiving events while the fragment is
     * stopped.
     */
    @Override
    public void onStop() {
        sliderShow.stopAutoCycle();
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Every resume re-reads the user and session, so values changed elsewhere, such as the ring
     * and call durations, show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        setScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws points and cash from the saved User for callers that hold no fragment instance. It
     * uses the static view, so a dashboard must have been inflated first; with no saved user
     * nothing changes.
     */
    public static void refreshView(Context context) {
        Session session = Session.current();
        final User user = User.findById(User.class, session.getDbUserId());
        session = Session.current();
        if (user != null) {
            TextView textViewPonits = (TextView) userDashboardView.findViewById(R.id.text_reward_points);
            TextView textViewCash = (TextView) userDashboardView.findViewById(R.id.tv_zalbemex_cash);
            try {
                String rewardPoints = user.getRewardPoint();
                String zalbemexCash = user.getZalbemexCash();
                // Each figure is drawn only when present: the number at 1.8 times size, then its
                // unit label appended. Once both recharge and redeem are done, the separate
                // text_zalbemex_points label is hidden.
                if (rewardPoints != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_points).setVisibility(View.GONE);
                    }
                    Spannable textPoints = new SpannableString(rewardPoints);
                    textPoints.setSpan(new RelativeSizeSpan(1.8f), 0, textPoints.length(), 0);
                    textViewPonits.setText(textPoints);
                    textViewPonits.append(new SpannableString(" Points"));
                }
                if (zalbemexCash != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_cash).setVisibility(View.GONE);
                    }
                    Spannable textCash = new SpannableString(zalbemexCash);
                    textCash.setSpan(new RelativeSizeSpan(1.8f), 0, textCash.length(), 0);
                    textViewCash.setText(textCash);
                    textViewCash.append(new SpannableString(" Cash"));
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Takes a freshly fetched User. On page 0 it stores the user, redraws points and cash and
     * dismisses the spinner started by setScreen or by the refresh button; on any other page it
     * only logs, and nothing is saved.
     */
    @Subscribe
    public void onEvent(User user) {
        // getActivity must be a MainActivity; events that reach the fragment while another page is
        // shown are ignored.
        if (((MainActivity) getActivity()).getPage() == 0) {
            // Deleting all users before saving leaves this user as the only User row.
            User.deleteAll(User.class);
            user.save();
            Session session = Session.current();
            TextView textViewPonits = (TextView) userDashboardView.findViewById(R.id.text_reward_points);
            TextView textViewCash = (TextView) userDashboardView.findViewById(R.id.tv_zalbemex_cash);
            try {
                String rewardPoints = user.getRewardPoint();
                String zalbemexCash = user.getZalbemexCash();
                if (rewardPoints != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_points).setVisibility(View.GONE);
                    }
                    Spannable textPoints = new SpannableString(rewardPoints);
                    textPoints.setSpan(new RelativeSizeSpan(1.8f), 0, textPoints.length(), 0);
                    textViewPonits.setText(textPoints);
                    textViewPonits.append(new SpannableString(" Points"));
                }
                if (zalbemexCash != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_cash).setVisibility(View.GONE);
                    }
                    Spannable textCash = new SpannableString(zalbemexCash);
                    textCash.setSpan(new RelativeSizeSpan(1.8f), 0, textCash.length(), 0);
                    textViewCash.setText(textCash);
                    textViewCash.append(new SpannableString(" Cash"));
                }
            } catch (Exception ignored) {
            }
            if (progress != null) {
                progress.dismiss();
            }
        } else {
            Log.i("com.zalbemex", "not dashboard fragment");
        }
    }


    @Subscribe
    public void onEvent(RingtoneListEvent ringtoneList) {

    }

    /**
     * A network error on page 0 dismisses the spinner so the screen is not stuck and asks the user
     * to check connectivity; on other pages it is dropped without a log.
     */
    @Subscribe
    public void onEvent(RetrofitError error) {
        if (((MainActivity) getActivity()).getPage() == 0) {
            if (progress != null) {
                progress.dismiss();
            }
            Toast.makeText(getContext(), "Error in connection, check internet connectivity, restart the application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A sync failure on page 0 closes the spinner and shows the exception's message in a dialog
     * titled "Server Message".
     */
    @Subscribe
    public void onEvent(SyncDataException exception) {
        if (((MainActivity) getActivity()).getPage() == 0) {
            if (progress != null) {
                progress.dismiss();
            }
            Utilities.showMessage(getContext(), exception.getException().getMessage(), "Server Message");
        } else {
            Log.i("com.zalbemex", "not dashboard fragment");
        }
    }

    /**
     * Any String posted on the bus is treated as a refresh result message: the saved User is
     * reloaded and redrawn, the spinner is closed and the message is shown in a dialog. A missing
     * User makes the getters throw inside the try; the exception is swallowed and the figures stay
     * as they were.
     */
    @Subscribe
    public void onEvent(String message) {
        if (((MainActivity) getActivity()).getPage() == 0) {
            final User user = User.findById(User.class, Session.current().getDbUserId());
            Session session = Session.current();
            TextView textViewPonits = (TextView) userDashboardView.findViewById(R.id.text_reward_points);
            TextView textViewCash = (TextView) userDashboardView.findViewById(R.id.tv_zalbemex_cash);
            try {
                String rewardPoints = user.getRewardPoint();
                String zalbemexCash = user.getZalbemexCash();
                if (rewardPoints != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_points).setVisibility(View.GONE);
                    }
                    Spannable textPoints = new SpannableString(rewardPoints);
                    textPoints.setSpan(new RelativeSizeSpan(1.8f), 0, textPoints.length(), 0);
                    textViewPonits.setText(textPoints);
                    textViewPonits.append(new SpannableString(" Points"));
                }
                if (zalbemexCash != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_cash).setVisibility(View.GONE);
                    }
                    Spannable textCash = new SpannableString(zalbemexCash);
                    textCash.setSpan(new RelativeSizeSpan(1.8f), 0, textCash.length(), 0);
                    textViewCash.setText(textCash);
                    textViewCash.append(new SpannableString(" Cash"));
                }
            } catch (Exception ignored) {
            }
            if (progress != null) {
                progress.dismiss();
            }
            // No success dialog is shown while the tutorial is at step 31, the stage fetchData
            // shows its own overlay for. Ok shows the interstitial only if one has finished
            // loading.
            if (Session.current().getTutorialStep() != 31) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.refresh_successful))
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Turns each banner into a slide. On click, a className of "MainActivity" switches the page to
     * the number in classId. Any other className is resolved inside com.zalbemex and started with
     * classId as the "ClassId" extra. With no className, a number plus a message opens an SMS
     * draft, and a number alone opens the dialer. An unknown class name is only logged.
     */
    @Subscribe
    public void onEvent(PromotionalBannerEvent promotionalBannerEvent) {
        // Slides are added to those already in the slider and none are removed first, so each
        // banner event appends its whole set.
        List<PromotionalBannerModel> promotionalBannerModelList = promotionalBannerEvent.promotionalBannerModels;
        try {
            for (final PromotionalBannerModel promotionalBannerModel : promotionalBannerModelList) {
                DefaultSliderView defaultSliderView = new DefaultSliderView(getContext());
                // The click handler reads the slide's bundle at click time, so it sees the routing
                // values put into the bundle below even though they are set after the listener.
                defaultSliderView.image(Uri.decode(promotionalBannerModel.getUrl())).setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView slider) {
                        String activity = slider.getBundle().getString("className");
                        String classId = slider.getBundle().getString("classId");
                        String number = slider.getBundle().getString("number");
                        String message = slider.getBundle().getString("message");
                        try {
                            // isEmpty and length() > 0 test the same thing. className takes
                            // priority over number, so a banner that has both only navigates.
                            if (activity != null && !activity.isEmpty() && activity.length() > 0) {
                                if (activity.equalsIgnoreCase("MainActivity")) {
                                    if (classId != null && !classId.isEmpty() && classId.length() > 0) {
                                        // parseInt turns classId into a page index; for example
                                        // "4" selects page 4, the page the invite panel also
                                        // opens.
                                        int pageId = Integer.parseInt(classId);
                                        ((MainActivity) getActivity()).setPage(pageId);
                                    }
                                } else {
                                    // Class names are relative to com.zalbemex, so
                                    // "RedeemActivity" becomes com.zalbemex.RedeemActivity; a name
                                    // with no matching class throws ClassNotFoundException, which
                                    // is logged below.
                                    String className = "com.zalbemex." + activity;
                                    Intent intent = new Intent(UserDashboardFragment.this.getContext(), Class.forName(className));
                                    if (classId != null && !classId.isEmpty() && classId.length() > 0) {
                                        intent.putExtra("ClassId", classId);
                                    }
                                    startActivity(intent);
                                }
                            } else if (number != null && !number.isEmpty() && number.length() > 0) {
                                if (message != null && !message.isEmpty() && message.length() > 0) {
                                    sendSms(number, message);
                                } else {
                                    callNow(number);
                                }
                            }
                        } catch (ClassNotFoundException e) {
                            Log.i("com.zalbemex", "error promo banner user dashboard ");
                        }
                    }
                });
                // Each slide gets its own bundle carrying the banner's routing fields, any of
                // which may be null.
                defaultSliderView.bundle(new Bundle());
                defaultSliderView.getBundle().putString("className", promotionalBannerModel.getClassName());
                defaultSliderView.getBundle().putString("classId", promotionalBannerModel.getClassId());
                defaultSliderView.getBundle().putString("number", promotionalBannerModel.getNumber());
                defaultSliderView.getBundle().putString("message", promotionalBannerModel.getMessage());
                sliderShow.addSlider(defaultSliderView);
            }

            // When the elapsed-minutes value in Constants is above 15, a promo dialog is also
            // requested; it is shown when a PromoDialogModel event arrives.
            Session session = Session.current();
            if (Constants.TIME_ELAPSED_MINUTES_LAST_OPEN > 15) {
                UserAdapter.get().promoDialog(session.getCurrentUserId(), session.getCrashlyticsKey(), androidId, tmDeviceId, appVersion);
            }
        } catch (Exception e) {
            // A failure while building a slide stops the loop at that banner; slides added before
            // it stay in the slider.
            Log.i("com.zalbemex", "error slider ", e);
        }
        // If the invite panel is still hidden, it is rebuilt from the current session, so referral
        // values stored since onCreateView now show.
        if (userDashboardView.findViewById(R.id.dashboard_invite).getVisibility() == View.GONE) {
            setInviteLayout(Session.current());
        }
    }

    /**
     * Hands a non-null promo dialog to MainActivity to display; unlike the user and error
     * handlers, this one does not check the page.
     */
    @Subscribe
    public void onEvent(PromoDialogModel promoDialogModel) {
        if (promoDialogModel != null) {
            ((MainActivity) getActivity()).showPromoDialog(promoDialogModel);
        }
    }

    /**
     * Lets other classes close the spinner without an instance; it does nothing if no spinner was
     * ever shown.
     */
    public static void cancelProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Refreshes the screen on each resume. If the forced update version is above the installed
     * versionCode, the main layout is hidden (42 over 40, for example); if the package lookup
     * fails, versionCode stays 0 and any positive value hides it. A saved User gets its figures
     * and durations drawn; without one, device details are sent to request the user's info and a
     * spinner waits for the reply.
     */
    @SuppressLint("MissingPermission")
    private void setScreen() {
        Session session = Session.current();
        if (session.isTutorialShown()) {
            int versionCode = 0;
            try {
                versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (session.getForcedUpdate() > versionCode) {
                userDashboardView.findViewById(R.id.relative_user_dashboard).setVisibility(View.GONE);
            } else {
                userDashboardView.findViewById(R.id.relative_user_dashboard).setVisibility(View.VISIBLE);
            }
        }
        final User user = User.findById(User.class, session.getDbUserId());
        if (user != null) {
            TextView textViewPonits = (TextView) userDashboardView.findViewById(R.id.text_reward_points);
            TextView textViewCash = (TextView) userDashboardView.findViewById(R.id.tv_zalbemex_cash);
            try {
                String rewardPoints = user.getRewardPoint();
                String zalbemexCash = user.getZalbemexCash();
                if (rewardPoints != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_points).setVisibility(View.GONE);
                    }
                    Spannable textPoints = new SpannableString(rewardPoints);
                    textPoints.setSpan(new RelativeSizeSpan(1.8f), 0, textPoints.length(), 0);
                    textViewPonits.setText(textPoints);
                    textViewPonits.append(new SpannableString(" Points"));
                }
                if (zalbemexCash != null) {
                    if (session.isRechargeDone() && session.isRedeemDone()) {
                        userDashboardView.findViewById(R.id.text_zalbemex_cash).setVisibility(View.GONE);
                    }
                    Spannable textCash = new SpannableString(zalbemexCash);
                    textCash.setSpan(new RelativeSizeSpan(1.8f), 0, textCash.length(), 0);
                    textViewCash.setText(textCash);
                    textViewCash.append(new SpannableString(" Cash"));
                }
            } catch (Exception ignored) {
            }
            TextView textViewRingTime = (TextView) userDashboardView.findViewById(R.id.tv_circle_ringtime);
            TextView textViewRingTimeText = (TextView) userDashboardView.findViewById(R.id.tv_ring_time);
            TextView textViewCallTime = (TextView) userDashboardView.findViewById(R.id.tv_circle_calltime);
            TextView textViewCallTimeText = (TextView) userDashboardView.findViewById(R.id.tv_call_time);

            // The circles show bare seconds, so 30 becomes "30s"; the longer lines fill the string
            // resources with the same numbers.
            textViewRingTime.setText(session.getRingDurationOne() + "s");
            textViewCallTime.setText(session.getCallDuration() + "s");

            textViewRingTimeText.setText(getString(R.string.ringtime_text, session.getRingDurationOne()));
            textViewCallTimeText.setText(getString(R.string.callduration_text, session.getCallDuration()));
        } else {
            String tokenId = session.getGcmTokenId();
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Concatenating with an empty string turns a null address into "null", which is why
            // the check below compares against that text.
            String mac = "" + wifiManager.getConnectionInfo().getMacAddress();
            String networkOperatorName = "" + telephonyManager.getNetworkOperatorName();
            // newer Android versions hide the real MAC address from WifiManager
            if (mac.equals("null") || mac.isEmpty() || mac.equals("02:00:00:00:00:00")) {
                mac = getWifiMacAddress();
            }
            String androidVersion = Build.VERSION.RELEASE;
            String manufacturer = Build.MANUFACTURER;
            // The device is sent as manufacturer and model joined by a space.
            String model = Build.MODEL;
            UserAdapter.get().getUserInfo(Session.current().getCurrentUserId(), tokenId, "", Session.current().getCrashlyticsKey(), androidId,
                    tmDeviceId, mac, androidVersion, manufacturer + " " + model,
                    Session.current().getCurrentMobileNumber(), networkOperatorName, appVersion, session.getAdvertisingId(), session.getUserLanguage());
            // The spinner cannot be cancelled and keeps the screen on. It stays up until a User,
            // error or sync event on page 0, or cancelProgress, dismisses it. One left from an
            // earlier resume is dismissed first, as only the newest is kept here.
            if (progress != null) progress.dismiss();
            progress = new ProgressDialog(getContext());
            progress.setCancelable(false);
            progress.setMessage("Getting user info");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.show();
        }


        // Listeners are set again on each resume, and each new one replaces the old, so repeats do
        // no harm. The refresh button is made visible again here after onClick hid it during a
        // refresh.
        userDashboardView.findViewById(R.id.redeem_now_btn).setOnClickListener(this);
        userDashboardView.findViewById(R.id.recharge_now_btn).setOnClickListener(this);
        userDashboardView.findViewById(R.id.iv_refresh_button).setVisibility(View.VISIBLE);
        userDashboardView.findViewById(R.id.iv_refresh_button).setOnClickListener(this);
        userDashboardView.findViewById(R.id.btn_thumb_up).setOnClickListener(this);
        userDashboardView.findViewById(R.id.btn_thumb_down).setOnClickListener(this);
        userDashboardView.findViewById(R.id.dashboard_invite).setOnClickListener(this);
        if (fullEmptyFlag) {
        }
    }

    /**
     * Reads the hardware address of the wlan0 interface and formats it as colon-separated
     * uppercase hex. %02X prints a negative byte as its unsigned value, so bytes 0x1A and -1 give
     * "1A:FF" once the last colon is dropped. It returns an empty string when there is no wlan0,
     * when it has no address, or when the lookup throws.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Drops the trailing colon left by the loop; the check avoids deleting from an
                // empty builder when the address has zero bytes.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Handles the dashboard buttons; redeem and refresh taps are also sent as analytics events on
     * the application's default tracker.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Application application = (Application) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        switch (viewId) {
            case R.id.redeem_now_btn:
                Intent intent = new Intent(getContext(), RedeemActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                // A redeem tap during tutorial step 0 hides that step's overlay and moves the
                // tutorial to step 1; tutScreen was set by fetchData for this step.
                if (Session.current().getTutorialStep() == 0) {
                    tutScreen.clearAnimation();
                    tutScreen.setVisibility(View.GONE);
                    Session.current().setTutorialStep(1);
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("user_action")
                        .setAction("ui_click")
                        .setLabel("redeem_now")
                        .build());
                break;
            case R.id.recharge_now_btn:
                // Likewise, a recharge tap at step 3 moves to step 4; in every case the tap
                // switches MainActivity to page 1.
                if (Session.current().getTutorialStep() == 3) {
                    tutScreen.clearAnimation();
                    tutScreen.setVisibility(View.GONE);
                    Session.current().setTutorialStep(4);
                }
                ((MainActivity) getActivity()).setPage(1);
                break;
            case R.id.iv_refresh_button:
                // Offline taps only show a toast. Online, the button is hidden to block repeat
                // taps until setScreen shows it again, the token id is incremented and the sync
                // service is started; the spinner stays until a result event or cancelProgress
                // dismisses it.
                if (connectionDetector.isConnectingToInternet()) {
                    userDashboardView.findViewById(R.id.iv_refresh_button).setVisibility(View.INVISIBLE);
                    Log.i("com.zalbemex", "Refresh_Points_Sync_Data");
                    Session.current().setTokenId(Session.current().getTokenId() + 1);
                    Intent i = new Intent(getContext(), ServerSyncService.class);
                    i.putExtra("action", "sync_server");
                    getContext().startService(i);
                    progress = new ProgressDialog(getContext());
                    progress.setCancelable(false);
                    progress.setMessage("Refreshing points");
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progress.show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_internet_error), Toast.LENGTH_SHORT).show();
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("user_action")
                        .setAction("ui_click")
                        .setLabel("refresh_points")
                        .build());
                break;
            // Positive feedback is recorded at once. The panel is hidden a second later, so the
            // changed icon and the toast are seen first.
            case R.id.btn_thumb_up:
                v.setBackgroundResource(R.drawable.ic_thumb_up);
                Toast.makeText(getContext(), "Thank you for the feedback", Toast.LENGTH_SHORT).show();
                Session.current().setFeedbackTaken(true);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        userDashboardView.findViewById(R.id.relative_feedback).setVisibility(View.GONE);
                    }
                }, 1000);
                break;
            // Negative feedback opens the detail dialog and is marked as taken only when that
            // dialog is submitted; the panel is hidden after a second.
            case R.id.btn_thumb_down:
                v.setBackgroundResource(R.drawable.ic_thumb_down);
                Log.i("com.zalbemex", "get feedback");
                //open feedback dialog
                showFeedbackDialog();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        userDashboardView.findViewById(R.id.relative_feedback).setVisibility(View.GONE);
                    }
                }, 1000);
                break;
            // Tapping the invite panel opens page 4.
            case R.id.dashboard_invite:
                ((MainActivity) getActivity()).setPage(4);
                break;
        }
    }

    /**
     * Opens a full-screen dialog with six reasons that toggle on tap; back presses and outside
     * taps do not close it. Close logs the six states as concatenated booleans, such as
     * "truefalsefalse...", and dismisses; submit marks feedback as taken and dismisses.
     */
    public void showFeedbackDialog() {
        final Dialog feedbackDialog = new Dialog(getContext(), android.R.style.Theme_Holo_Light_NoActionBar);
        feedbackDialog.setContentView(R.layout.dialog_feedback);
        feedbackDialog.getWindow().setBackgroundDrawableResource(R.color.color_tutorial_background);
        feedbackDialog.setCancelable(false);
        final CheckedTextView ctvFeed1 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback1);
        final CheckedTextView ctvFeed2 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback2);
        final CheckedTextView ctvFeed3 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback3);
        final CheckedTextView ctvFeed4 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback4);
        final CheckedTextView ctvFeed5 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback5);
        final CheckedTextView ctvFeed6 = (CheckedTextView) feedbackDialog.findViewById(R.id.ctv_feedback6);
        final Button button = (Button) feedbackDialog.findViewById(R.id.b_feedback_action);
        final ImageButton imageButton = (ImageButton) feedbackDialog.findViewById(R.id.ib_close_feedback);

        ctvFeed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed1.toggle();
            }
        });
        ctvFeed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed2.toggle();
            }
        });
        ctvFeed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed3.toggle();
            }
        });
        ctvFeed4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed4.toggle();
            }
        });
        ctvFeed5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed5.toggle();
            }
        });
        ctvFeed6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctvFeed6.toggle();
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("com.zalbemex", "close feedback " + ctvFeed1.isChecked() + ctvFeed2.isChecked() + ctvFeed3.isChecked() + ctvFeed4.isChecked() + ctvFeed5.isChecked() + ctvFeed6.isChecked());
                feedbackDialog.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("com.zalbemex", "submit feedback");
                Session.current().setFeedbackTaken(true);
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.show();
    }

    /**
     * Starts loading one ad with a default request; isLoaded stays false until the load finishes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Called as the pager shows or hides the page, possibly before the view exists; fetchData runs
     * only if onStart has also happened, so by then the view is ready.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isStarted && isVisible)
            fetchData();
    }

    /**
     * Scrolls to the top and shows the overlay for the stored tutorial step, wiring its button to
     * advance. Steps go from -1 to 0 (the redeem hint, finished in onClick), 3 (the recharge hint,
     * moved to 4 in onClick), 6 to 7 to 80, and 31 back to 3. A value of 80 or more means the
     * tutorial is done, and any other value below 80 shows nothing.
     */
    private void fetchData() {
        NestedScrollView nestedScrollView = (NestedScrollView) userDashboardView.findViewById(R.id.scrollview_user_dashboard);
        nestedScrollView.smoothScrollTo(0, 0);
        final Session session = Session.current();
        if (session.getTutorialStep() < 80) {
            final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.move_up_down);
            final Animation animh = AnimationUtils.loadAnimation(getContext(), R.anim.move_left_right);
            switch (session.getTutorialStep()) {
                case -1:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step01);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(anim);
                    userDashboardView.findViewById(R.id.btn_tutorial01).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutScreen.clearAnimation();
                            tutScreen.setVisibility(View.GONE);
                            session.setTutorialStep(0);
                            // Step 0's overlay appears straight away; it is the same overlay case
                            // 0 shows when the page is reopened.
                            tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step1);
                            tutScreen.setVisibility(View.VISIBLE);
                            tutScreen.startAnimation(animh);
                        }
                    });
                    break;
                case 0:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step1);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(animh);
                    break;
                case 3:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step4);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(animh);
                    break;
                case 6:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step7);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(anim);
                    userDashboardView.findViewById(R.id.btn_tutorial7).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutScreen.clearAnimation();
                            tutScreen.setVisibility(View.GONE);
                            session.setTutorialStep(7);
                            // The step 8 overlay is held locally here, while tutScreen still
                            // points at step 7's overlay, which is already hidden.
                            final RelativeLayout tut8 = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step8);
                            tut8.setVisibility(View.VISIBLE);
                            tut8.startAnimation(anim);
                            userDashboardView.findViewById(R.id.btn_tutorial8).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tut8.clearAnimation();
                                    tut8.setVisibility(View.GONE);
                                    // Step 80 ends the tutorial, and fetchData shows no overlays
                                    // from then on.
                                    session.setTutorialStep(80);
                                }
                            });
                        }
                    });
                    break;
                case 7:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step8);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(anim);
                    userDashboardView.findViewById(R.id.btn_tutorial8).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutScreen.clearAnimation();
                            tutScreen.setVisibility(View.GONE);
                            session.setTutorialStep(80);
                        }
                    });
                    break;
                case 31:
                    tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step31);
                    tutScreen.setVisibility(View.VISIBLE);
                    tutScreen.startAnimation(anim);
                    userDashboardView.findViewById(R.id.btn_tutorial31).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutScreen.clearAnimation();
                            tutScreen.setVisibility(View.GONE);
                            // Step 31 goes back to step 3, and the recharge hint is shown at once,
                            // as case 3 would show it.
                            session.setTutorialStep(3);
                            tutScreen = (RelativeLayout) userDashboardView.findViewById(R.id.tutorial_step4);
                            tutScreen.setVisibility(View.VISIBLE);
                            tutScreen.startAnimation(animh);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Hides the keyboard for the view's window, but only when the input method manager reports an
     * active input.
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive())
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the messaging app with the number and a prefilled body; nothing is sent until the user
     * sends it. A failure to start the app, such as no app handling sms:, is logged instead of
     * crashing.
     */
    public void sendSms(String number, String message) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
            smsIntent.putExtra("sms_body", message);
            startActivity(smsIntent);
            Toast.makeText(getContext(), "send sms to " + number, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.i("com.zalbemex", "error sms - ", e);
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, so no call is placed and no call permission is needed;
     * fromParts escapes the number into a tel: URI.
     */
    public void callNow(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            startActivity(intent);
            Toast.makeText(getContext(), "call " + number, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.i("com.zalbemex", "error call - ", e);
        }
    }
}
