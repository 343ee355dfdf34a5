/*
 * Tests the screens the home menu opens: referral history with its totals and paging, the
 * notification inbox with its clicks and paging, help topics and their questions, the how-it-works
 * texts, and the settings switches that gate referral notifications. Data comes from the server
 * after JobScreens.joinWithCode registers friends under the user's code. offline swaps the shadow
 * ConnectivityManager's active network, and scrollToEnd calls the list's own scroll listener so
 * the screen asks for its next page. Lists fill asynchronously, so awaitRows polls until the
 * adapter count is exactly right.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalbemex.models.NotificationListModel;
import com.zalbemex.models.Referral;
import com.zalbemex.models.User;
import com.zalbemex.services.MyGcmListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** The home menu's screens: J13 referrals, J15 inbox, J16 help, J17 how it works, J18 settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensJobTest {

    @After
    public void closeScreens() {
        // Closes each screen the test opened, so none is left for the next test.
        TestSupport.closeAll();
    }

    /** Opens a screen from the home screen's menu, as the user does. */
    private static <T extends android.app.Activity> T fromMenu(int item, Class<T> type) {
        // Opens the home, clears recorded starts, clicks the item and checks which component it
        // started. The screen is then opened with that same intent, so any extras reach it as they
        // do in the app.
        MainActivity home = TestSupport.open(MainActivity.class, null);
        TestSupport.clearStarted();
        shadowOf(home).clickMenuItem(item);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestSupport.open(type, intent);
    }

    @Test
    public void referralHistoryShowsTotalsAndFriends() throws Exception {
        User user = JobScreens.signedIn();
        JobScreens.joinWithCode(user.getShareableReferralCode());
        // Two friends join with the user's code. Each has its own phone number and device ids, so
        // both count.
        JobScreens.joinWithCode(user.getShareableReferralCode());
        ReferralListActivity screen = fromMenu(R.id.menu_referrals, ReferralListActivity.class);
        final ListView list = screen.findViewById(R.id.my_recycler_view);
        TestSupport.await("the referrals", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals("2", ((TextView) screen.findViewById(R.id.tv_total_referrals)).getText().toString());
        // Two referrals at "50" registration points each give the total of "100".
        assertEquals("100", ((TextView) screen.findViewById(R.id.tv_total_earned)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        Referral first = (Referral) list.getAdapter().getItem(0);
        assertEquals("Friend", first.getName());
        assertEquals("50", first.getRegistrationReward());
        assertEquals(View.GONE, screen.findViewById(R.id.refferal_loading_layout).getVisibility());
    }

    @Test
    public void inboxOpensAWebPageOrTheNamedScreen() {
        JobScreens.signedIn();
        // The flag is set before opening, so the check after loading shows that opening the inbox
        // clears it.
        Session.current().setNotificationMainOn(true);
        NotificationActivity screen = fromMenu(R.id.menu_notification, NotificationActivity.class);
        final ListView list = screen.findViewById(R.id.mynotifcation_listview);
        TestSupport.await("the notifications", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertFalse(Session.current().isNotificationMainOn());
        assertEquals(2, list.getAdapter().getCount());
        // The first row has type "app" and opens RedeemActivity. The second opens the web view on
        // the howtoplay page under Constants.WEBVIEW_URL.
        assertEquals("app", ((NotificationListModel) list.getAdapter().getItem(0)).getType());
        // Creates the row views, so performItemClick has rows to click.
        shadowOf(list).populateItems();

        shadowOf(list).performItemClick(0);
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RedeemActivity.class.getName(), app.getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationWebview.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.WEBVIEW_URL + "howtoplay", web.getStringExtra("url"));
    }

    @Test
    public void referralHistoryAsksForTheNextPageAgainOnceBackOnline() throws Exception {
        User user = JobScreens.signedIn();
        // Eleven friends: the first page shows 10 rows, so the 11th arrives only through a second
        // page request.
        for (int i = 0; i < 11; i++)
            JobScreens.joinWithCode(user.getShareableReferralCode());
        ReferralListActivity screen = TestSupport.open(ReferralListActivity.class, null);
        ListView list = awaitRows(screen.findViewById(R.id.my_recycler_view), 10);
        offline(true);
        scrollToEnd(list);
        // While offline, reaching the end shows only this toast. The test then goes back online
        // and scrolls again, and the retry loads row 11.
        assertEquals("Error in connection, check internet connectivity", ShadowToast.getTextOfLatestToast());
        offline(false);
        scrollToEnd(list);
        // The loader shows as soon as the retry starts, before the 11th row arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refferal_loading_layout).getVisibility());
        awaitRows(list, 11);
    }

    @Test
    public void inboxOfTwentyLoadsItsSecondPageAtTheEnd() throws Exception {
        User user = JobScreens.signedIn();
        // Each friend who joins leaves the user a notification: 18 and the server's 2.
        for (int i = 0; i < 18; i++)
            JobScreens.joinWithCode(user.getShareableReferralCode());
        ListView list = awaitRows(TestSupport.open(NotificationActivity.class, null).findViewById(R.id.mynotifcation_listview), 10);
        scrollToEnd(list);
        // The loading dialog is already showing when the scroll returns, and the rows arrive
        // afterwards.
        assertTrue(TestSupport.latestDialogText().contains("Loading notifications"));
        awaitRows(list, 20);
    }

    @Test
    public void inboxAsksForTheNextPageAgainOnceBackOnline() throws Exception {
        User user = JobScreens.signedIn();
        // With 23 friends plus the server's 2 there are 25 notifications. Pages hold 10, so the
        // first load shows 10 and the single retried page brings the count to 20, not 25.
        for (int i = 0; i < 23; i++)
            JobScreens.joinWithCode(user.getShareableReferralCode());
        ListView list = awaitRows(TestSupport.open(NotificationActivity.class, null).findViewById(R.id.mynotifcation_listview), 10);
        offline(true);
        scrollToEnd(list);
        assertEquals("Error in connection, check internet connectivity", ShadowToast.getTextOfLatestToast());
        offline(false);
        scrollToEnd(list);
        assertTrue(TestSupport.latestDialogText().contains("Loading notifications"));
        awaitRows(list, 20);
    }

    @Test
    public void inboxLeftWhileLoadingShowsTheListOnReturn() {
        JobScreens.signedIn();
        // The total is shared across tests. Setting it to -1 means the wait below passes only when
        // this test's own load writes 2.
        NotificationListModel.setTotalNotifications(-1);
        // Built by hand rather than through TestSupport.open, so the test can pause and stop the
        // screen while its load is still running.
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).create().start().resume();
        screen.pause().stop();
        TestSupport.await("the notifications", new Callable<Boolean>() {
            public Boolean call() {
                return NotificationListModel.getTotalNotifications() == 2;
            }
        });
        // On return the list must be shown from the finished load, with no loading dialog left
        // (empty dialog text).
        screen.restart().resume();
        assertEquals("", TestSupport.latestDialogText());
        assertEquals(2, ((ListView) screen.get().findViewById(R.id.mynotifcation_listview)).getAdapter().getCount());
        // The test built this controller itself, so it also takes it to destroy.
        screen.pause().stop().destroy();
    }

    @Test
    public void helpTopicOpensItsQuestionsAndCustomerCareOpensContactUs() {
        JobScreens.signedIn();
        HelpActivity help = fromMenu(R.id.menu_help, HelpActivity.class);
        help.findViewById(R.id.button_help_tambola).performClick();
        Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), topic.getComponent().getClassName());
        HelpDetailActivity detail = TestSupport.open(HelpDetailActivity.class, topic);
        ExpandableListView questions = detail.findViewById(R.id.lvExp);
        // The tambola topic has 10 questions, and the first answer is the string resource for the
        // contest.
        assertEquals(10, questions.getExpandableListAdapter().getGroupCount());
        assertEquals(detail.getString(R.string.answer_tambola_contest), questions.getExpandableListAdapter().getChild(0, 0));

        help.findViewById(R.id.button_help_customer_care).performClick();
        assertEquals(ContactUsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyHelpTopicShowsEachOfItsQuestionsWithItsOwnAnswer() {
        int[] buttons = {R.id.button_what_is_zalbemex, R.id.button_login_and_registration, R.id.button_help_points,
                R.id.button_help_zalbemex_cash, R.id.button_help_recharge, R.id.button_help_referral,
                R.id.button_help_ringtones, R.id.button_help_tambola};
        // Question counts are paired with the buttons by index. Button i sends its index as
        // "ClassId", so button 0 sends "0".
        int[] questions = {1, 6, 5, 6, 4, 5, 5, 10};
        HelpActivity help = TestSupport.open(HelpActivity.class, null);
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(String.valueOf(i), topic.getStringExtra("ClassId"));
            ExpandableListAdapter adapter = ((ExpandableListView) TestSupport.open(HelpDetailActivity.class, topic)
                    .findViewById(R.id.lvExp)).getExpandableListAdapter();
            assertEquals("topic " + i, questions[i], adapter.getGroupCount());
            // Each question has exactly one answer, and putting the answers in a set shows no two
            // questions in a topic share one: the set's size must equal the question count.
            Set<Object> answers = new HashSet<>();
            for (int q = 0; q < adapter.getGroupCount(); q++) {
                assertEquals("topic " + i + " question " + q, 1, adapter.getChildrenCount(q));
                answers.add(adapter.getChild(q, 0));
            }
            assertEquals("topic " + i + " answers", questions[i], answers.size());
        }
    }

    @Test
    public void howItWorksShowsTheUsersDurationsAndKnowMoreOpensHowToPlay() {
        JobScreens.signedIn();
        HowItWorksActivity screen = fromMenu(R.id.menu_how_it_works, HowItWorksActivity.class);
        // The greeting uses the signed-in user's name. The point and duration lines come from the
        // session's values.
        assertEquals("Hello Asha!", text(screen, R.id.hiw_paytuner));
        assertEquals("Earn 1 point(s) when your ringtone plays for 10 seconds", text(screen, R.id.hiw_point1));
        assertEquals("Earn 2 points when your ringtone plays for more than 20 seconds", text(screen, R.id.hiw_point2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hiw_table_three).getVisibility());
        assertEquals("Earn reward points for every call that lasts 15 seconds", text(screen, R.id.hiw_call_duration));

        // Calls the click handler directly instead of clicking a view. It opens HowToPlayActivity
        // and finishes this screen.
        screen.onKnowMore(null);
        assertEquals(HowToPlayActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withThePointPolicyOnHowItWorksShowsOneRowWithThePointValue() {
        JobScreens.signedIn();
        // With the point policy on, only the first row shows, with the session's point value in
        // place of the fixed one, and tables two and three are hidden.
        Session.current().setPointPolicyFlag(true);
        HowItWorksActivity screen = TestSupport.open(HowItWorksActivity.class, null);
        assertEquals("Earn " + Session.current().getPointValue() + " point(s) when your ringtone plays for 10 seconds",
                text(screen, R.id.hiw_point1));
        assertEquals(View.GONE, screen.findViewById(R.id.hiw_table_two).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.hiw_table_three).getVisibility());
    }

    @Test
    public void settingsSwitchesAreStoredForTheJobsThatReadThem() {
        User user = JobScreens.signedIn();
        SettingsActivity screen = fromMenu(R.id.menu_settings, SettingsActivity.class);
        assertEquals("Asha", text(screen, R.id.tv_settings_name));
        assertEquals(user.getMobile(), text(screen, R.id.tv_settings_mobile));
        Session session = Session.current();
        // The point switch starts checked for a new user.
        assertTrue(((Switch) screen.findViewById(R.id.switch_point)).isChecked());

        ((Switch) screen.findViewById(R.id.switch_point)).setChecked(false);
        ((Switch) screen.findViewById(R.id.switch_recharge)).setChecked(false);
        ((Switch) screen.findViewById(R.id.switch_referral)).setChecked(false);
        // Each switch writes straight through to the session, where the message service reads it.
        assertFalse(session.isNotificationPoints());
        assertFalse(session.isNotificationRecharge());
        assertFalse(session.isNotificationReferral());
        // Counts the notifications posted so far. A referral message with the referral switch off
        // must not add one, and with it back on it must add exactly one.
        int shown = shownNotifications();
        referralMessage();
        assertEquals(shown, shownNotifications());

        ((Switch) screen.findViewById(R.id.switch_referral)).setChecked(true);
        assertTrue(session.isNotificationReferral());
        referralMessage();
        assertEquals(shown + 1, shownNotifications());
    }

    /** A referral reward message arrives from the server. */
    private static void referralMessage() {
        Bundle data = new Bundle();
        // A referral reward message: 50 points, empty cash and the current time.
        data.putString("message", "ADD_REFERRAL_POINT");
        data.putString("points", "50");
        data.putString("cash", "");
        data.putString("time", String.valueOf(System.currentTimeMillis()));
        // Creates the service and calls onMessageReceived directly, as the messaging library would
        // on delivery.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
    }

    private static int shownNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps every notification posted through the manager, so the size counts them
        // all.
        return shadowOf(manager).getAllNotifications().size();
    }

    /** Waits until the list shows the given number of rows. */
    private static ListView awaitRows(final ListView list, final int rows) {
        TestSupport.await(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // Requires an exact count, so a wait for 10 does not pass once the list already
                // has 11.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    /** The user stops scrolling with the last row on screen. */
    private static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        // Reports the last five rows as visible: with 10 rows the first visible is 5 and rows 5 to
        // 9 are on screen. The idle state change that follows is what triggers the list's
        // load-more check.
        scroll.onScroll(list, count - 5, 5, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The network info saved on going offline and restored on coming back. offline(true) has to
     * run first, otherwise the restore sets null.
     */
    private static NetworkInfo online;

    private static void offline(boolean off) {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off)
            online = network.getActiveNetworkInfo();
        // A null active network is what the screens treat as being offline.
        shadowOf(network).setActiveNetworkInfo(off ? null : online);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
