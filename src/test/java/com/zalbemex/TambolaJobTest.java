/*
 * Drives RedeemActivity and MyCouponActivity under Robolectric against the web service the tests
 * call, using real clicks, spinner picks and direct calls to the list's scroll listener. Tests
 * sign in through JobScreens, open screens with TestSupport.open, wait for background answers with
 * TestSupport.await, and read results from views, dialogs, toasts, started intents and the Sugar
 * database. Paging is driven by posting pages on EventBus's default bus and by setting the static
 * totals on LotteryListModel and LotteryTicketModel, which decide whether reaching the end asks
 * for more. closeAll runs after every test.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.models.LotteryListModel;
import com.zalbemex.models.LotteryTicketModel;
import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** J9 buying Tambola tickets with points (RedeemActivity) and J10 my tickets (MyCouponActivity). */
@RunWith(RobolectricTestRunner.class)
public class TambolaJobTest {

    // The stand-in's open contests, in its order: 7 (50 points, started), 8 (20 points, started), 9 (not started).
    private static final int BUMPER = 0, REGULAR = 1, NOT_STARTED = 2;

    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void buyingTicketsWithPointsShowsThemInMyTickets() {
        User user = JobScreens.signedIn();
        // Marking the user verified skips the verification screen that an unverified buyer gets,
        // as the refusal test shows.
        Session.current().setVerifiedUser(true);
        RedeemActivity redeem = openRedeem();

        buy(redeem, REGULAR, 2);
        AlertDialog done = awaitAlert("the purchase dialog");
        assertEquals("CONGRATULATIONS!!", JobScreens.title(done));
        // The user row is read back by id from the database: 50 points minus 2 × 20 leaves 10.
        assertEquals("10", User.findById(User.class, user.getId()).getRewardPoint());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the dialog starts MyCouponActivity. Idling the main looper lets that start
        // happen before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(redeem).getNextStartedActivity();
        assertEquals(MyCouponActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(redeem.isFinishing());
        // The purchase comes back in the list extra: one code for each ticket bought.
        LotteryTicketModel bought = (LotteryTicketModel) next.getSerializableExtra("list");
        assertEquals(2, bought.getTicketCode().length);

        MyCouponActivity tickets = TestSupport.open(MyCouponActivity.class, next);
        ListView list = tickets.findViewById(R.id.mycoupon_listview);
        // populateItems lays out the rows under Robolectric, so getChildAt returns views.
        shadowOf(list).populateItems();
        LinearLayout codes = list.getChildAt(0).findViewById(R.id.linear_mycoupon_layout);
        assertEquals(2, codes.getChildCount());
        // Each code row holds the code's text first and the contest's price second.
        assertEquals(bought.getTicketCode()[0], ((TextView) ((ViewGroup) codes.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("20 POINTS", ((TextView) ((ViewGroup) codes.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void myTicketsFromTheHomeMenuListsTheUsersPurchases() {
        JobScreens.signedIn();
        Session.current().setVerifiedUser(true);
        RedeemActivity redeem = openRedeem();
        // A one-ticket bumper purchase gives the server something to list, and the dialog wait
        // makes sure it has finished.
        buy(redeem, BUMPER, 1);
        awaitAlert("the purchase dialog");

        MainActivity main = TestSupport.open(MainActivity.class, null);
        // The menu item starts MyCouponActivity with no extra, so this screen fetches the tickets
        // itself.
        shadowOf(main).clickMenuItem(R.id.menu_my_tickets);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCouponActivity.class.getName(), open.getComponent().getClassName());
        MyCouponActivity tickets = TestSupport.open(MyCouponActivity.class, open);
        final ListView list = tickets.findViewById(R.id.mycoupon_listview);
        // The adapter stays null until the fetched page arrives.
        TestSupport.await("the ticket list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        LotteryTicketModel ticket = (LotteryTicketModel) list.getAdapter().getItem(0);
        assertEquals("₹500", ticket.getPrize());
        assertEquals(1, ticket.getTicketCode().length);
        // A contest not yet drawn reports status 0 for the ticket.
        assertEquals("0", ticket.getWinnerStatus()[0]);
    }

    @Test
    public void buyingIsRefusedLocallyWithTooFewPointsAndAsksAnUnverifiedUserToVerify() throws Exception {
        User user = JobScreens.signedIn();
        RedeemActivity redeem = openRedeem();

        buy(redeem, BUMPER, 2);
        // Two bumper tickets cost 100 against the new user's 50 points, so the purchase is refused
        // with a toast.
        assertEquals("You do not have enough points, currently you have 50 points", ShadowToast.getTextOfLatestToast());

        buy(redeem, REGULAR, 1);
        // An affordable buy by an unverified user swaps the dashboard for the login screen, with
        // the user's mobile number already filled in.
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.redeem_login_screen).getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.redeem_dashboard).getVisibility());
        assertEquals(user.getMobile(), ((EditText) redeem.findViewById(R.id.redeem_input_mobile)).getText().toString());
        redeem.findViewById(R.id.redeem_button_verify_mobile).performClick();
        // The code is learned by asking the server again for this number.
        String code = otpFor(user.getMobile());
        ((CheckBox) redeem.findViewById(R.id.redeem_cb_otp_confirmation)).setChecked(true);
        ((EditText) redeem.findViewById(R.id.redeem_et_otp_number)).setText(code);
        ((ViewGroup) redeem.findViewById(R.id.redeem_layout_otp_linear)).getChildAt(1).performClick();

        // A success dialog follows submission, then the session turns verified and the dashboard
        // returns.
        JobScreens.awaitDialog("the verification answer", "OTP Successful");
        assertTrue(Session.current().getVerifiedUser());
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.redeem_dashboard).getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.redeem_login_screen).getVisibility());
    }

    @Test
    public void buyingMoreThanTheMostTicketsShowsTheServersMessage() throws Exception {
        User user = JobScreens.signedIn();
        Session.current().setVerifiedUser(true);
        // Two friends join with the user's code: 50 + 2 x 50 points on the server.
        JobScreens.joinWithCode(user.getShareableReferralCode());
        JobScreens.joinWithCode(user.getShareableReferralCode());
        RedeemActivity redeem = openRedeem();
        buy(redeem, REGULAR, 2);
        awaitAlert("the purchase dialog").dismiss();
        // 150 points minus two 20-point tickets leaves 110.
        assertEquals("110", User.findById(User.class, user.getId()).getRewardPoint());

        // Four more tickets on top of the two bought makes six, past the limit of five, so the
        // server refuses.
        LotteryListAdapterRow row = buy(redeem, REGULAR, 4);
        Dialog refused = JobScreens.awaitDialog("the refusal", "Redeem Error");
        assertEquals("You can buy at most 5 tickets for this draw, you have 2", JobScreens.message(refused));
        // The row then shows the max message and hides Buy.
        assertEquals("You have already bought max tickets", ((TextView) row.view.findViewById(R.id.tv_lottery_message)).getText().toString());
        assertEquals(View.GONE, row.view.findViewById(R.id.button_lottery_redeem).getVisibility());
    }

    @Test
    public void aContestNotStartedOffersNoBuyAndHowItWorksOpensHowToPlay() {
        JobScreens.signedIn();
        RedeemActivity redeem = openRedeem();
        ListView list = redeem.findViewById(R.id.my_lottery_view);
        shadowOf(list).populateItems();
        // The third contest has no Buy button and shows the server's opening message instead.
        View row = list.getChildAt(NOT_STARTED);
        assertEquals(View.GONE, row.findViewById(R.id.button_lottery_redeem).getVisibility());
        assertEquals("Ticket sale opens next week", ((TextView) row.findViewById(R.id.tv_lottery_message)).getText().toString());

        redeem.findViewById(R.id.redeem_how_it_works).performClick();
        // How it works starts HowToPlayActivity.
        assertEquals(HowToPlayActivity.class.getName(), shadowOf(redeem).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNextPageIsAskedForOnlyAtTheEndWhileTheTotalPromisesMore() {
        JobScreens.signedIn();
        RedeemActivity redeem = openRedeem();
        ListView list = redeem.findViewById(R.id.my_lottery_view);
        // The listener is called directly, so each scroll is an onScroll with chosen numbers
        // followed by an idle state.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();

        // The stand-in's three contests are the whole list: the end asks for nothing more.
        scrollToEnd(list, scroll);
        assertEquals(View.GONE, redeem.findViewById(R.id.lottery_loading_layout).getVisibility());

        // A full first page of a longer list: stopping short of the end asks for nothing,
        // stopping at the end asks for page 1 and blocks touches until it arrives.
        LotteryListModel.setTotalLottery(25);
        // Posting seven copies of the three rows, 0, 1, 2, 0, 1, 2, 0, makes ten rows, fewer than
        // the total of 25.
        List<LotteryListModel> page = new ArrayList<>();
        for (int i = 0; i < 7; i++)
            page.add((LotteryListModel) list.getAdapter().getItem(i % 3));
        EventBus.getDefault().post(page);
        // With the first visible row at 0 and 5 rows visible out of 10, the scroll stops short of
        // the end, and no loading is shown.
        scroll.onScroll(list, 0, 5, list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.GONE, redeem.findViewById(R.id.lottery_loading_layout).getVisibility());
        scrollToEnd(list, scroll);
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.lottery_loading_layout).getVisibility());
        // While the next page loads, the window does not take touches.
        assertTrue((redeem.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        scrollToEnd(list, scroll);
        // The wait ends once an answer replaces the total of 25.
        TestSupport.await("page 1", new Callable<Boolean>() {
            public Boolean call() {
                return LotteryListModel.getTotalLottery() != 25;
            }
        });
    }

    @Test
    public void myTicketsShowLiveWonAndLostTicketsAndWinnersByDrawDate() {
        JobScreens.signedIn();
        LotteryTicketModel drawn = new LotteryTicketModel();
        drawn.setTambolaTicketDate("2030-01-05");
        drawn.setPrize("₹500");
        drawn.setPoints("50");
        drawn.setImage("");
        drawn.setWinnerAnnounced(1);
        // The three codes carry statuses 0, 1 and 2, which the loop below pairs with the live,
        // winning and lost backgrounds in that order.
        drawn.setTicketCode(new String[]{"AAAAAA", "BBBBBB", "CCCCCC"});
        drawn.setWinnerStatus(new String[]{"0", "1", "2"});
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MyCouponActivity.class)
                .putExtra("list", drawn);
        MyCouponActivity tickets = TestSupport.open(MyCouponActivity.class, intent);
        ListView list = tickets.findViewById(R.id.mycoupon_listview);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        LinearLayout codes = row.findViewById(R.id.linear_mycoupon_layout);
        int[] backgrounds = {R.drawable.ic_live_ticket, R.drawable.ic_winning_ticket, R.drawable.ic_lost_ticket};
        for (int i = 0; i < 3; i++) {
            View code = ((ViewGroup) codes.getChildAt(i)).getChildAt(0);
            // getCreatedFromResId tells which drawable resource the code's background was made
            // from.
            assertEquals(backgrounds[i], shadowOf(code.getBackground()).getCreatedFromResId());
        }

        row.findViewById(R.id.mycoupon_lottery_button).performClick();
        Intent winners = shadowOf(tickets).getNextStartedActivity();
        assertEquals(WinnersTambolaActivity.class.getName(), winners.getComponent().getClassName());
        // With a winner announced, the row's button opens WinnersTambolaActivity and passes the
        // draw date as ClassId.
        assertEquals("2030-01-05", winners.getStringExtra("ClassId"));

        drawn.setWinnerAnnounced(0);
        // The same object, now with no winner announced, is put into the intent again; its row
        // then hides the winners button.
        MyCouponActivity live = TestSupport.open(MyCouponActivity.class, intent.putExtra("list", drawn));
        ListView liveList = live.findViewById(R.id.mycoupon_listview);
        shadowOf(liveList).populateItems();
        assertEquals(View.GONE, liveList.getChildAt(0).findViewById(R.id.mycoupon_lottery_button).getVisibility());
    }

    @Test
    public void aTotalOfTwentyContestsOffersTheSecondPage() {
        JobScreens.signedIn();
        RedeemActivity redeem = openRedeem();
        ListView list = redeem.findViewById(R.id.my_lottery_view);
        // A total of exactly 20 with ten rows shown still leads to a request for the next page.
        LotteryListModel.setTotalLottery(20);
        EventBus.getDefault().post(morePage(list));
        scrollToEnd(list, shadowOf(list).getOnScrollListener());
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.lottery_loading_layout).getVisibility());
        awaitTotal(20);
    }

    @Test
    public void theNextContestsPageIsAskedForAgainOnceBackOnline() {
        JobScreens.signedIn();
        RedeemActivity redeem = openRedeem();
        ListView list = redeem.findViewById(R.id.my_lottery_view);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        LotteryListModel.setTotalLottery(25);
        EventBus.getDefault().post(morePage(list));
        // With no active network, reaching the end shows the connection toast; once the network is
        // back, a second scroll starts the load.
        offline(true);
        scrollToEnd(list, scroll);
        assertEquals("Error in connection, check internet connectivity", ShadowToast.getTextOfLatestToast());
        offline(false);
        scrollToEnd(list, scroll);
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.lottery_loading_layout).getVisibility());
        awaitTotal(25);
    }

    @Test
    public void myTicketsOfferTheSecondPageOfATotalOfTwenty() {
        JobScreens.signedIn();
        ListView list = openMyTickets();
        LotteryTicketModel.setTotalTickets(20);
        EventBus.getDefault().post(ticketPage());
        scrollToEnd(list, shadowOf(list).getOnScrollListener());
        // Ten tickets against a total of 20: reaching the end opens the Loading tickets dialog.
        assertTrue(TestSupport.latestDialogText().contains("Loading tickets"));
        awaitTickets();
    }

    @Test
    public void myTicketsAskForTheNextPageAgainOnceBackOnline() {
        JobScreens.signedIn();
        ListView list = openMyTickets();
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        LotteryTicketModel.setTotalTickets(25);
        EventBus.getDefault().post(ticketPage());
        offline(true);
        scrollToEnd(list, scroll);
        assertEquals("Error in connection, check internet connectivity", ShadowToast.getTextOfLatestToast());
        offline(false);
        scrollToEnd(list, scroll);
        assertTrue(TestSupport.latestDialogText().contains("Loading tickets"));
        awaitTickets();
    }

    @Test
    public void myTicketsLeftWhileLoadingShowTheListOnReturn() {
        JobScreens.signedIn();
        // The total is set to -1 so awaitTickets can tell when the first page has arrived. The
        // screen is paused and stopped before that happens, then resumed afterwards, and the
        // latest dialog text is then empty.
        LotteryTicketModel.setTotalTickets(-1);
        ActivityController<MyCouponActivity> screen = Robolectric.buildActivity(MyCouponActivity.class).create().start().resume();
        screen.pause().stop();
        awaitTickets();
        screen.restart().resume();
        assertEquals("", TestSupport.latestDialogText());
        screen.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    private static class LotteryListAdapterRow {
        /**
         * The row buy() clicked, kept so a test can read that row after the server answers.
         */
        View view;
    }

    private static RedeemActivity openRedeem() {
        final RedeemActivity redeem = TestSupport.open(RedeemActivity.class, null);
        final ListView list = redeem.findViewById(R.id.my_lottery_view);
        TestSupport.await("the contests", new Callable<Boolean>() {
            public Boolean call() {
                // Both the adapter and the loading strip must be in place before the tests use
                // them. The three contests match the position constants.
                return list.getAdapter() != null && redeem.findViewById(R.id.lottery_loading_layout) != null;
            }
        });
        assertEquals(3, list.getAdapter().getCount());
        return redeem;
    }

    /** Picks the count in a contest's row and taps Buy; when the redeem starts, lets its 3 s pass. */
    private static LotteryListAdapterRow buy(RedeemActivity redeem, int position, int count) {
        ListView list = redeem.findViewById(R.id.my_lottery_view);
        // Rows exist as views only after populateItems.
        shadowOf(list).populateItems();
        LotteryListAdapterRow row = new LotteryListAdapterRow();
        row.view = list.getChildAt(position);
        ((Spinner) row.view.findViewById(R.id.spinner_quantity)).setSelection(count - 1);
        row.view.findViewById(R.id.button_lottery_redeem).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return row;
    }

    /** Seven more rows after the stand-in's three: a full first page of a longer list. */
    private static List<LotteryListModel> morePage(ListView list) {
        List<LotteryListModel> page = new ArrayList<>();
        for (int i = 0; i < 7; i++)
            page.add((LotteryListModel) list.getAdapter().getItem(i % 3));
        return page;
    }

    private static void awaitTotal(final int asSet) {
        TestSupport.await("the next page", new Callable<Boolean>() {
            public Boolean call() {
                // The test set asSet itself, so a different value means a page answer has replaced
                // it.
                return LotteryListModel.getTotalLottery() != asSet;
            }
        });
    }

    /** My tickets from the home menu, once the user's (empty) first page has come. */
    private static ListView openMyTickets() {
        // Resetting to -1 first means the wait for 0 can be met only by this screen's answer, not
        // by a total left by an earlier test.
        LotteryTicketModel.setTotalTickets(-1);
        MyCouponActivity tickets = TestSupport.open(MyCouponActivity.class, null);
        awaitTickets();
        return tickets.findViewById(R.id.mycoupon_listview);
    }

    /** Waits for the server's ticket page (the stand-in's total for a new user is 0). */
    private static void awaitTickets() {
        TestSupport.await("the tickets", new Callable<Boolean>() {
            public Boolean call() {
                return LotteryTicketModel.getTotalTickets() == 0;
            }
        });
    }

    /** A full page of ten tickets, as the server sends it. */
    private static List<LotteryTicketModel> ticketPage() {
        List<LotteryTicketModel> page = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            LotteryTicketModel t = new LotteryTicketModel();
            t.setTambolaTicketDate("2030-01-05");
            t.setPrize("₹500");
            t.setPoints("50");
            t.setImage("");
            // Codes AAAAA0 through AAAAA9, each with status 0, live.
            t.setTicketCode(new String[]{"AAAAA" + i});
            t.setWinnerStatus(new String[]{"0"});
            page.add(t);
        }
        return page;
    }

    private static void offline(boolean off) {
        ConnectivityManager network = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off)
            online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(off ? null : online);
    }

    private static NetworkInfo online;

    private static void scrollToEnd(ListView list, AbsListView.OnScrollListener scroll) {
        int count = list.getAdapter().getCount();
        // Reports up to five visible rows ending at the list's last row: for 10 rows, the first
        // visible is 5 with 5 visible; for 3 rows, the first is 0 with 3 visible.
        scroll.onScroll(list, Math.max(0, count - 5), Math.min(5, count), count);
        // The idle state is reported after the position, as it is at the end of a real scroll.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static AlertDialog awaitAlert(final String what) {
        TestSupport.await(what, new Callable<Boolean>() {
            public Boolean call() {
                // Only a showing support-library AlertDialog counts; any other kind of dialog
                // keeps the wait going.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The code the stand-in texts to the number: asked for again, as the resend button does. */
    private static String otpFor(String phone) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("phone", phone);
        // Calls sendOtp with the phone number and reads body.smsCode from the JSON answer.
        return JobScreens.call("sendOtp", payload).getAsJsonObject("body").get("smsCode").getAsString();
    }

}
