/*
 * Drives the coupon list through its views under Robolectric. Each test reaches CouponListActivity
 * either through the dashboard's voucher card (openFromDashboard) or directly (showCoupons), then
 * clicks row views and checks dialogs, visibilities and started intents. Rows are found by
 * position through EMAIL, TYPED and EXPIRED, so the tests hold only while the served list keeps
 * that order. Both helpers wait until the activity has set the list's adapter and then have
 * Robolectric build the rows, because getChildAt returns nothing before that.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zalbemex.models.CouponListModel;
import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

/** J19 coupons: the list opened by the dashboard's voucher card, the automatic claim, claims by email, expired and claimed coupons. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobTest {

    // The stand-in's coupons, in its order: c1 (email claim), c2 (type 1, 100 points), c3 (expired).
    private static final int EMAIL = 0, TYPED = 1, EXPIRED = 2;

    /**
     * Runs after every test, pass or fail, so screens opened by one test are closed before the
     * next starts.
     */
    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void voucherCardOpensCouponsAndAnEmailClaimIsAnswered() {
        // openFromDashboard has already dismissed the automatic claim's dialog, so the dialogs
        // read below belong to this row's claim.
        CouponListActivity coupons = openFromDashboard();
        ListView list = coupons.findViewById(R.id.coupon_listview);
        View row = list.getChildAt(EMAIL);
        assertEquals("Claim your offer", ((Button) row.findViewById(R.id.button_coupon_claim)).getText().toString());
        // On an unclaimed email coupon the claim button only reveals the email form; the send
        // button and the email field live inside it.
        row.findViewById(R.id.button_coupon_claim).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.relative_claim_prize).getVisibility());
        ((EditText) row.findViewById(R.id.et_coupon_email)).setText("asha@example.com");
        // The claim goes to the server, so its answer dialog is waited for instead of being read
        // at once.
        row.findViewById(R.id.button_coupon_send).performClick();

        JobScreens.awaitDialog("the claim answer", "Claimed");
        assertEquals("Your code SAVE20 was mailed to asha@example.com", JobScreens.message(ShadowDialog.getLatestDialog()));
        // Once the answer has come, the row shows its claimed marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_coupon_claim).getVisibility());
    }

    @Test
    public void invalidEmailExpiredAndClaimedCouponsAnswerWithoutTheServer() {
        CouponListActivity coupons = openFromDashboard();
        ListView list = coupons.findViewById(R.id.coupon_listview);
        View row = list.getChildAt(EMAIL);
        row.findViewById(R.id.button_coupon_claim).performClick();
        ((EditText) row.findViewById(R.id.et_coupon_email)).setText("asha.example.com");
        // The address has no @, so the refusal dialog is already showing right after the click,
        // with no wait on the server, and the send button stays enabled for another try.
        row.findViewById(R.id.button_coupon_send).performClick();
        assertEquals("Enter email to receive coupon", JobScreens.message(ShadowDialog.getLatestDialog()));
        assertTrue(row.findViewById(R.id.button_coupon_send).isEnabled());

        View expired = list.getChildAt(EXPIRED);
        assertEquals("Coupon expired", ((Button) expired.findViewById(R.id.button_coupon_claim)).getText().toString());
        // An expired coupon's button still takes clicks; it answers with a dialog instead of a
        // claim.
        expired.findViewById(R.id.button_coupon_claim).performClick();
        assertEquals("This coupon has been expired", JobScreens.message(ShadowDialog.getLatestDialog()));

        // The typed coupon was claimed when it was first shown: its button opens the offer and closes the list.
        assertEquals(View.VISIBLE, list.getChildAt(TYPED).findViewById(R.id.tv_coupon_claim).getVisibility());
        // Cleared so that getNextStartedActivity below reads the intent this click starts, not one
        // from opening the screens.
        TestSupport.clearStarted();
        list.getChildAt(TYPED).findViewById(R.id.button_coupon_claim).performClick();
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("https://pizza.example/offers", offer.getDataString());
        // Opening the offer also finishes the coupon list.
        assertTrue(coupons.isFinishing());
    }

    @Test
    public void claimedRowRecycledForTheNextPagesCouponCanSendItsClaim() {
        CouponListActivity coupons = openFromDashboard();
        ListView list = coupons.findViewById(R.id.coupon_listview);
        View row = list.getChildAt(EMAIL);
        row.findViewById(R.id.button_coupon_claim).performClick();
        ((EditText) row.findViewById(R.id.et_coupon_email)).setText("asha@example.com");
        row.findViewById(R.id.button_coupon_send).performClick();
        JobScreens.awaitDialog("the claim answer", "Claimed");

        // a next page brings one more unclaimed coupon, shown in the claimed row's views
        EventBus.getDefault().post(Collections.singletonList(new Gson().fromJson(
                "{\"couponId\":\"c4\",\"title\":\"Gift\",\"fullDescription\":\"<p>Gift</p>\"}", CouponListModel.class)));
        // Asks for position 3 with the claimed row passed as the view to reuse, as a ListView does
        // when it recycles rows. The send button must come back enabled, so none of c1's claimed
        // state may linger in the reused views.
        View recycled = list.getAdapter().getView(3, row, list);
        recycled.findViewById(R.id.button_coupon_claim).performClick();
        assertTrue(recycled.findViewById(R.id.button_coupon_send).isEnabled());
    }

    @Test
    public void couponsClosedWithoutAClaimLeaveTheEventBus() throws Exception {
        // A primary email is set before the list opens, so the automatic claim carries it and the
        // answer names that address.
        User user = JobScreens.signedIn();
        JobScreens.joinWithCode(user.getShareableReferralCode());
        Session.current().setPrimaryEmail("asha@example.com");
        showCoupons();
        JobScreens.awaitDialog("the automatic claim's answer", "Claimed");
        assertEquals("Your code PIZZADRINK was mailed to asha@example.com", JobScreens.message(ShadowDialog.getLatestDialog()));
        TestSupport.closeAll();

        // the next visit has no coupon to claim by itself, and the user claims none
        ListView list = showCoupons();
        TestSupport.closeAll();
        assertFalse(EventBus.getDefault().isRegistered(list.getAdapter()));
    }

    /**
     * Opens the list without an intent, waits until the activity has set the list's adapter, then
     * builds the rows that getChildAt and row clicks need.
     */
    private static ListView showCoupons() {
        CouponListActivity coupons = TestSupport.open(CouponListActivity.class, null);
        final ListView list = coupons.findViewById(R.id.coupon_listview);
        TestSupport.await("the coupons", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        shadowOf(list).populateItems();
        return list;
    }

    /** The voucher card shows on the dashboard once the banners have brought it (the next open of the home screen). */
    private static CouponListActivity openFromDashboard() {
        // The home screen is opened twice: the first open only waits until the banners have put a
        // voucher icon into the session, and the card is checked on the second open.
        JobScreens.signedIn();
        Session.current().setTutorialStep(80);
        TestSupport.open(MainActivity.class, null);
        TestSupport.await("the voucher", new Callable<Boolean>() {
            public Boolean call() {
                return Session.current().getVoucherIcon().length() > 0;
            }
        });
        TestSupport.closeAll();
        MainActivity home = TestSupport.open(MainActivity.class, null);
        TestSupport.clearStarted();
        View card = home.findViewById(R.id.dashboard_reward_pending);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        // The card's click is checked through the intent it started; the list is then opened from
        // that same intent, under the test's control.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CouponListActivity.class.getName(), intent.getComponent().getClassName());
        TestSupport.closeAll();
        CouponListActivity coupons = TestSupport.open(CouponListActivity.class, intent);
        final ListView list = coupons.findViewById(R.id.coupon_listview);
        TestSupport.await("the coupons", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Three coupons, the positions that EMAIL, TYPED and EXPIRED index.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        // The coupon of a type above 0 is claimed as soon as it is shown, with the session's email
        // (none here); the server's answer comes up first.
        JobScreens.awaitDialog("the automatic claim's answer", "Claimed");
        // The session holds no email, so the answer asks for a valid address. The dialog is
        // dismissed so that the dialogs each test checks next are its own.
        assertEquals("Please give a valid email address", JobScreens.message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // The typed coupon counts as claimed even though the answer asked for an email.
        assertEquals(1, ((CouponListModel) list.getAdapter().getItem(TYPED)).getIsClaimed());
        // Unlike a click on a claimed coupon's button, the automatic claim leaves the list open.
        assertFalse(coupons.isFinishing());
        return coupons;
    }
}
