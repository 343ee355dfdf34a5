/*
 * Tests the recharge page of the home screen end to end, including card payment of the rest and
 * verification of the number. openRecharge signs a user in, waits for the server's settings,
 * optionally rewrites the stored points and cash, and shows page 1. The form helpers then fill the
 * page field by field, and pay clicks the check button. Assertions read RechargePageFragment's
 * static walletCash, redeemCash and redeemPoints, the ServerSyncService intent a payment starts,
 * and the result dialogs after the main looper is moved on. The card and verification tests open
 * WalletActivity and VerifyUserActivity from the intents the page starts, and close runs
 * TestSupport.closeAll after every test.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.events.TimeOutException;
import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** J6 recharge, J7 card payment of the rest, J8 verifying the number a recharge asks for. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /**
     * These are indices used by the helpers: child positions in the connection radio group, and
     * positions in the operator grid and the circle list.
     */
    private static final int PREPAID = 0, DTH = 2;
    private static final int AIRTEL = 0, DELHI = 5;

    /**
     * Both are set by openRecharge and read by every form helper, so openRecharge must run before
     * any of them.
     */
    private MainActivity home;
    private View form;

    @After
    public void close() {
        TestSupport.closeAll();
    }

    /** The recharge page of the home screen, once the server's recharge settings have come. */
    private User openRecharge(boolean verified) {
        return openRecharge(verified, null, null);
    }

    /** As above, for a user whose stored points and cash are as given (null: as the server sent them). */
    private User openRecharge(boolean verified, String points, String cash) {
        User user = HomeScreens.signedIn();
        Session.current().setVerifiedUser(verified);
        home = HomeScreens.openHome();
        TestSupport.await("the recharge settings", new Callable<Boolean>() {
            public Boolean call() {
                // A non-empty live app version is taken as the sign that the server's settings
                // have arrived.
                return Session.current().getLiveAppVersion().length() > 0;
            }
        });
        // A null value keeps what the server sent; either way the user is saved, so page 1 shows
        // the stored values.
        if (points != null)
            user.setRewardPoint(points);
        if (cash != null)
            user.setZalbemexCash(cash);
        user.save();
        // Moving to page 1 only after the save is what lets the page pick up the changed balances.
        home.setPage(1);
        form = HomeScreens.page(home, RechargePageFragment.class).getView();
        return user;
    }

    private void connection(int which) {
        ((RadioGroup) form.findViewById(R.id.radio_mobile_connection)).getChildAt(which).performClick();
    }

    private void type(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private void operator(int position) {
        GridView grid = (GridView) form.findViewById(R.id.gridView);
        // The cell for the position is built straight from the adapter and clicked, instead of
        // clicking a laid-out child of the grid.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    private void circle(int position) {
        ListView list = (ListView) form.findViewById(R.id.circle_listview);
        // The position is passed as both position and id, so the list's item-click listener fires
        // as it would for a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Fills a prepaid form: radio, number, operator 0, circle 5 and amount. Tests call it again on
     * the same form for a second recharge.
     */
    private void prepaid(String phone, String amount) {
        connection(PREPAID);
        type(R.id.phone_number, phone);
        operator(AIRTEL);
        circle(DELHI);
        type(R.id.amount, amount);
    }

    private String pay() {
        form.findViewById(R.id.check).performClick();
        // Returns the latest dialog's text, which is the validation message when a check fails;
        // callers expecting no dialog ignore it.
        return TestSupport.latestDialogText();
    }

    private static String button(View form) {
        return ((Button) form.findViewById(R.id.check)).getText().toString();
    }

    private static void later(Duration time) {
        // Moves the main looper's clock forward, running delayed UI work without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void await(String what, final long millis) {
        TestSupport.await(what, new Callable<Boolean>() {
            // The end time is fixed when the callable is created, so the wait lasts real
            // wall-clock millis and gives background calls time to reach the server.
            long end = System.currentTimeMillis() + millis;

            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** The stand-in web service answering a call made straight to it (what a second phone would see). */
    private static JsonObject service(String call, JsonObject payload) throws Exception {
        // The request is wrapped as body.payload, and the answer's body object is returned.
        JsonObject body = new JsonObject();
        body.add("payload", payload);
        JsonObject request = new JsonObject();
        request.add("body", body);
        // The base from the zalbemex.service system property must end with a slash, because the
        // call path is appended directly.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("zalbemex.service") + "webservice/index/" + call).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("body");
    }

    @Test
    public void rechargePaidByCashIsSentAndShowsSuccessAndTheNewBalance() {
        User user = openRecharge(true);
        String phone = TestSupport.newMobile();
        int token = Session.current().getTokenId();

        prepaid(phone, "50");
        assertEquals(home.getString(R.string.confirm), button(form));
        pay();
        // Each payment sent bumps the session token by exactly one and starts ServerSyncService
        // with action sync_server.
        assertEquals(token + 1, Session.current().getTokenId());
        assertEquals("sync_server", HomeScreens.nextService(ServerSyncService.class).getStringExtra("action"));

        // Three seconds of looper time let the server's answer turn into the success dialog.
        later(Duration.ofSeconds(3));
        String done = HomeScreens.awaitDialog(home.getString(R.string.recharge_successful));
        assertTrue(done, done.contains(home.getString(R.string.automatic_prepaid_message, "50", phone)));

        User paid = User.findById(User.class, user.getId());
        // After this cash-paid recharge the stored cash is "0" and points are "50". The cash label
        // follows the stored value, and the phone field is cleared for the next recharge.
        assertEquals("0", paid.getZalbemexCash());
        assertEquals("50", paid.getRewardPoint());
        assertEquals("0", ((TextView) form.findViewById(R.id.tv_available_cashvalue)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
        assertTrue(Session.current().isRechargeDone());
    }

    @Test
    public void theSplitTakesCashThenPointsAndLeavesTheRestForTheCard() {
        User user = openRecharge(true, "200", "40.7");
        CheckBox usePoints = (CheckBox) form.findViewById(R.id.cb_use_points);

        prepaid(TestSupport.newMobile(), "150");
        // Amount 150 with cash 40.7: the cash is used in whole rupees, so redeemCash is 40 and
        // walletCash is 150 - 40 = 110, the sum the button asks the card for.
        assertEquals(110, RechargePageFragment.walletCash);
        assertEquals(40, RechargePageFragment.redeemCash);
        assertEquals(home.getString(R.string.confirm_pay) + 110 + home.getString(R.string.confirm_pay_card), button(form));

        // Rs 100 or more with enough points: 10 rupees of points (ratio 16).
        usePoints.performClick();
        // With points, 110 - 10 leaves 100 for the card, while the cash share stays 40.
        assertEquals(160, RechargePageFragment.redeemPoints);
        assertEquals(100, RechargePageFragment.walletCash);
        assertEquals(40, RechargePageFragment.redeemCash);

        // A new amount drops the points; below Rs 100 they are worth 5 rupees.
        type(R.id.amount, "60");
        // Changing the amount unticks the box. At 60, cash 40 leaves 20 for the card; 80 points
        // cover 5 rupees, leaving 15.
        assertFalse(usePoints.isChecked());
        assertEquals(0, RechargePageFragment.redeemPoints);
        usePoints.performClick();
        assertEquals(80, RechargePageFragment.redeemPoints);
        assertEquals(15, RechargePageFragment.walletCash);

        // Unticking gives the points back.
        usePoints.performClick();
        assertEquals(0, RechargePageFragment.redeemPoints);
        // Unticking restores the 20 owed before points.
        assertEquals(20, RechargePageFragment.walletCash);

        // Cash enough for all of it: nothing left for the card.
        user.setZalbemexCash("200");
        user.save();
        // The page reads the stored user each time it is shown.
        home.setPage(0);
        home.setPage(1);
        type(R.id.amount, "150");
        usePoints.performClick();
        // Amount 150 with cash 200 and 10 rupees of points: redeemCash takes 140, the card gets 0,
        // and the button drops back to plain confirm.
        assertEquals(0, RechargePageFragment.walletCash);
        assertEquals(140, RechargePageFragment.redeemCash);
        assertEquals(home.getString(R.string.confirm), button(form));
    }

    @Test
    public void pointsNeedRupeesFiftyAndEnoughPoints() {
        openRecharge(true);
        CheckBox usePoints = (CheckBox) form.findViewById(R.id.cb_use_points);
        prepaid(TestSupport.newMobile(), "40");
        usePoints.performClick();
        // Rs 40 is under the 50 minimum, so the tick is refused with a dialog and the box unticks
        // itself.
        assertTrue(TestSupport.latestDialogText().contains(home.getString(R.string.redeem_point_fifty)));
        assertFalse(usePoints.isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        // 50 points: fewer than the 80 that Rs 5 takes.
        type(R.id.amount, "60");
        usePoints.performClick();
        assertTrue(TestSupport.latestDialogText().contains(home.getString(R.string.not_enough_points)));
        assertFalse(usePoints.isChecked());
        assertEquals(0, RechargePageFragment.redeemPoints);
        // At 60, the user's stored cash leaves 10 for the card, and the refused points change
        // nothing.
        assertEquals(10, RechargePageFragment.walletCash);
    }

    @Test
    public void eachCheckStopsThePaymentWithItsMessage() {
        openRecharge(true);
        String phone = TestSupport.newMobile();

        // Each missing or bad field is hit in order, and every pay() must raise the message for
        // the first unmet rule.
        assertTrue(pay().contains(home.getString(R.string.select_prepaid_postpaid_dth)));
        connection(PREPAID);
        // The number keeps its length but starts with 5, which is refused as a mobile.
        type(R.id.phone_number, "5" + phone.substring(1));
        assertTrue(pay().contains(home.getString(R.string.valid_mobile_number)));
        type(R.id.phone_number, phone);
        assertTrue(pay().contains(home.getString(R.string.select_service_provider)));
        operator(AIRTEL);
        type(R.id.amount, "10");
        // Rs 10 is below the minimum, and the message ends with the minimum of 20.
        assertTrue(pay().contains(home.getString(R.string.valid_amount) + 20));
        type(R.id.amount, "30");
        assertTrue(pay().contains(home.getString(R.string.select_circle)));

        connection(DTH);
        assertTrue(pay().contains(home.getString(R.string.valid_dth_number)));
        type(R.id.phone_number, "3012345678");
        assertTrue(pay().contains(home.getString(R.string.select_operator)));
        // Each row is an operator position, a subscriber id, an amount and the expected message.
        // Rows run in order on the same form, so each must fail on its own rule.
        String[][] rules = {
                {"0", "301234567", "150", home.getString(R.string.valid_number_airtel)},
                {"0", "3012345678", "60", home.getString(R.string.valid_amount_dth, "Airtel DTH") + 100},
                {"1", "0123456789", "150", home.getString(R.string.valid_number_dishtv)},
                {"2", "12345678901", "150", home.getString(R.string.valid_number_bigtv)},
                {"3", "1234567890", "150", home.getString(R.string.valid_number_suntv)},
                {"4", "12345678901", "150", home.getString(R.string.valid_number_tatasky)},
                {"5", "123456", "30", home.getString(R.string.valid_amount_dth, "VideoconD2h") + 50}};
        for (String[] rule : rules) {
            operator(Integer.parseInt(rule[0]));
            type(R.id.phone_number, rule[1]);
            type(R.id.amount, rule[2]);
            String said = pay();
            assertTrue(said, said.contains(rule[3]));
        }
        // Started intents are cleared, so the ServerSyncService check below finds the one this
        // payment starts.
        TestSupport.clearStarted();
        // A DTH id that passes its operator's rules goes on to payment.
        operator(4);
        type(R.id.phone_number, "1234567890");
        type(R.id.amount, "30");
        pay();
        HomeScreens.nextService(ServerSyncService.class);
    }

    @Test
    public void afterADthRechargePrepaidShowsTheMobileOperatorsAndTheCircle() {
        openRecharge(true);
        connection(DTH);
        operator(4);
        type(R.id.phone_number, "1234567890");
        type(R.id.amount, "30");
        pay();
        later(Duration.ofSeconds(3));
        HomeScreens.awaitDialog(home.getString(R.string.recharge_successful));
        ShadowDialog.getLatestDialog().dismiss();

        connection(PREPAID);
        // Returning to prepaid after a DTH recharge must bring back the circle row and the
        // 15-entry mobile operator grid.
        assertEquals(View.VISIBLE, form.findViewById(R.id.circle).getVisibility());
        assertEquals(15, ((GridView) form.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void refusalsShowTheServersReason() {
        User user = openRecharge(true);
        prepaid(TestSupport.newMobile(), "20");
        pay();
        later(Duration.ofSeconds(3));
        HomeScreens.awaitDialog(home.getString(R.string.recharge_successful));

        // A second recharge within 10 minutes.
        prepaid(TestSupport.newMobile(), "20");
        pay();
        later(Duration.ofSeconds(3));
        // The refusal dialog includes the server's own reason text.
        String refused = HomeScreens.awaitDialog(home.getString(R.string.recharge_error));
        assertTrue(refused, refused.contains("please wait for 10 minutes"));
    }

    @Test
    public void cashTheServerDoesNotHoldIsRefused() {
        // The stored cash is raised to 100 on the device only, so paying 80 is refused with the
        // balance the server holds.
        openRecharge(true, null, "100");
        prepaid(TestSupport.newMobile(), "80");
        pay();
        later(Duration.ofSeconds(3));
        String refused = HomeScreens.awaitDialog(home.getString(R.string.recharge_error));
        assertTrue(refused, refused.contains("You have only Rs 50 ZalbeMex cash"));
    }

    @Test
    public void aLostAnswerIsSettledByTheRechargeStatus() {
        openRecharge(true);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();

        // The phone goes offline as the request would go out: nothing reaches the server.
        prepaid(TestSupport.newMobile(), "20");
        pay();
        shadowOf(network).setActiveNetworkInfo(null);
        later(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        // The connection comes back before the timeout is posted, so only this first request went
        // unsent.
        shadowOf(network).setActiveNetworkInfo(online);
        // The adapter's word for an answer that never came.
        TimeOutException lost = new TimeOutException();
        lost.setException(new Exception("timeout"));
        // With nothing sent, the page answers the timeout with an unsuccessful-recharge dialog.
        EventBus.getDefault().post(lost);
        String refused = HomeScreens.awaitDialog(home.getString(R.string.recharge_error));
        assertTrue(refused, refused.contains("Unsuccessful recharge request"));
        ShadowDialog.getLatestDialog().dismiss();

        // Sent and done at the server, but the answer is lost: the status says it succeeded.
        String phone = TestSupport.newMobile();
        prepaid(phone, "20");
        pay();
        later(Duration.ofSeconds(3));
        HomeScreens.awaitDialog(home.getString(R.string.recharge_successful));
        ShadowDialog.getLatestDialog().dismiss();
        // The page is shown again before the second timeout, and the result dialog that follows
        // names the phone and reports success.
        home.setPage(1);
        EventBus.getDefault().post(lost);
        String settled = HomeScreens.awaitDialog(phone);
        assertTrue(settled, settled.contains(home.getString(R.string.recharge_successful)));
    }

    @Test
    public void theRestIsPaidOnThePaymentPageWhoseAnswerComesBack() {
        openRecharge(true);
        prepaid(TestSupport.newMobile(), "150");
        pay();
        // 400 ms of looper time are enough for the email popup that the card path opens.
        later(Duration.ofMillis(400));
        View popup = ((RechargePageFragment) HomeScreens.page(home, RechargePageFragment.class)).popupEmailView;
        assertTrue(popup.isShown());
        ((EditText) popup.findViewById(R.id.et_emailpopup_id)).setText("asha@example");
        popup.findViewById(R.id.inside_popup_email_yes).performClick();
        // An address without a full domain is refused before anything is sent.
        assertTrue(TestSupport.latestDialogText().contains(home.getString(R.string.enter_valid_id)));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) popup.findViewById(R.id.et_emailpopup_id)).setText("asha@example.com");
        popup.findViewById(R.id.inside_popup_email_yes).performClick();

        // /rechargePendingStatus answers Automatic: the payment page opens for the rest.
        TestSupport.await("the payment page", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent payment = HomeScreens.nextActivity();
        assertEquals(WalletActivity.class.getName(), payment.getComponent().getClassName());
        // The 150 recharge reaches the payment page split as 100 for the card and 50 from cash.
        assertEquals("asha@example.com", payment.getStringExtra("email"));
        assertEquals("150", payment.getStringExtra("rechargeamount"));
        assertEquals("100", payment.getStringExtra("walletcash"));
        assertEquals("50", payment.getStringExtra("redeemcash"));

        WalletActivity wallet = TestSupport.open(WalletActivity.class, payment);
        WebView page = (WebView) wallet.findViewById(R.id.webview_wallet);
        String url = shadowOf(page).getLastLoadedUrl();
        // The wallet page must load an https URL under the payment path.
        assertTrue(url, url.startsWith("https://www.wallet.example/app/payment/pay/"));
        // The page loads (the device's part) and answers through the app's JavaScript bridge: unpaid.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        WalletActivity.WebAppInterface bridge = (WalletActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        bridge.paymentInfo("failure", "Payment was not completed", "100", "");
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());

        // Handing that result to the home activity shows both the status and the message in a
        // dialog.
        shadowOf(home).receiveResult(payment, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        String shown = TestSupport.latestDialogText();
        assertTrue(shown, shown.contains("failure") && shown.contains("Payment was not completed"));
    }

    @Test
    public void paymentPageAnswersOnlyFromItsOwnSite() {
        openRecharge(true);
        Intent payment = new Intent(home, WalletActivity.class).putExtra("email", "asha@example.com")
                .putExtra("rechargeamount", "150").putExtra("walletcash", "100");
        WalletActivity wallet = TestSupport.open(WalletActivity.class, payment);
        WebView page = (WebView) wallet.findViewById(R.id.webview_wallet);
        // A plain http address counts as another site, so the bridge ignores even a success and
        // the activity stays open with no result.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.wallet.example/app/payment/pay/x");
        ((WalletActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).paymentInfo("success", "Paid", "100", "T1");
        assertFalse(wallet.isFinishing());
        assertNull(shadowOf(wallet).getResultIntent());
    }

    @Test
    public void unverifiedUsersRechargeVerifiesTheNumberFirst() throws Exception {
        User user = openRecharge(false);
        prepaid(TestSupport.newMobile(), "20");
        pay();
        // An unverified user's payment opens VerifyUserActivity, and no service is started.
        Intent verify = HomeScreens.nextActivity();
        assertEquals(VerifyUserActivity.class.getName(), verify.getComponent().getClassName());
        assertNull("nothing is sent", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        VerifyUserActivity screen = TestSupport.open(VerifyUserActivity.class, verify);
        // The verify screen comes prefilled with the signed-in user's mobile.
        assertEquals(user.getMobile(), ((EditText) screen.findViewById(R.id.verify_input_mobile)).getText().toString());
        screen.findViewById(R.id.verify_button_mobile).performClick();
        // After 1.5 real seconds for the app's request, the code is fetched from the service for
        // the same phone.
        await("the app's /sendOtp", 1500);
        JsonObject otp = new JsonObject();
        otp.addProperty("phone", user.getMobile());
        String code = service("sendOtp", otp).get("smsCode").getAsString();

        ((CheckBox) screen.findViewById(R.id.verify_cb_otp_confirmation)).performClick();
        ((EditText) screen.findViewById(R.id.verify_et_otp_number)).setText(code);
        verifyButton(screen).performClick();
        TestSupport.await("verified", new Callable<Boolean>() {
            public Boolean call() {
                return Session.current().getVerifiedUser();
            }
        });
        // Once Session marks the user verified, the screen toasts and finishes, so a repeat pay()
        // goes straight to ServerSyncService.
        assertEquals("Your number is verified with us now", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Back on the recharge page the same payment now goes on.
        pay();
        HomeScreens.nextService(ServerSyncService.class);
    }

    @Test
    public void aWrongOtpIsRefused() {
        openRecharge(false);
        VerifyUserActivity screen = TestSupport.open(VerifyUserActivity.class, new Intent(home, VerifyUserActivity.class));
        screen.findViewById(R.id.verify_button_mobile).performClick();
        ((CheckBox) screen.findViewById(R.id.verify_cb_otp_confirmation)).performClick();
        ((EditText) screen.findViewById(R.id.verify_et_otp_number)).setText("12345");
        // Five digits are refused locally before any request is made.
        verifyButton(screen).performClick();
        assertTrue(TestSupport.latestDialogText().contains("Please enter a valid OTP number."));

        ((EditText) screen.findViewById(R.id.verify_et_otp_number)).setText("000000");
        // A six-digit wrong code reaches the server, and its refusal leaves the user unverified.
        verifyButton(screen).performClick();
        TestSupport.await("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "We could not verify your number, please try again".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(Session.current().getVerifiedUser());
    }

    /**
     * The verify button is found as the first Button child of the OTP layout; if there is none, an
     * AssertionError is thrown.
     */
    private static View verifyButton(Activity screen) {
        ViewGroup otp = (ViewGroup) screen.findViewById(R.id.verify_layout_otp_linear);
        for (int i = 0; i < otp.getChildCount(); i++)
            if (otp.getChildAt(i) instanceof Button)
                return otp.getChildAt(i);
        throw new AssertionError("no verify button");
    }
}
