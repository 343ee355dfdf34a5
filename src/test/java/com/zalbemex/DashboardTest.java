/*
 * Exercises the dashboard page of the home screen under Robolectric: balances, the banner slider,
 * the invite card, the promo dialog, the redeem and recharge buttons, feedback, forced update,
 * refresh and the user-info request. Most tests sign in, open MainActivity and look up views under
 * the UserDashboardFragment page's root that dashboard returns. Banners and the promo come from
 * the server after the screen is up, so tests wait for them through awaitBanners or awaitDialog
 * before asserting. The last test swaps the app's static Retrofit adapter by reflection for one
 * whose client refuses every request, then listens on the EventBus for the resulting error.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.User;
import com.zalbemex.services.ServerSyncService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/** J5: the dashboard page of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Runs after every test, so pages and dialogs opened by one test do not stay into the next.
     */
    @After
    public void close() {
        TestSupport.closeAll();
    }

    /**
     * Every dashboard view the tests check is looked up under this fragment's root view.
     */
    private static View dashboard(MainActivity home) {
        return HomeScreens.page(home, UserDashboardFragment.class).getView();
    }

    /**
     * The slider fills only after the banner request answers, and until then getCurrentSlider may
     * throw; a throw counts as not ready yet instead of failing the wait.
     */
    private static void awaitBanners(final View dashboard) {
        TestSupport.await("the banners", new Callable<Boolean>() {
            public Boolean call() {
                try {
                    return ((SliderLayout) dashboard.findViewById(R.id.slider)).getCurrentSlider() != null;
                } catch (RuntimeException none) {
                    return false;
                }
            }
        });
    }

    /** Taps the banner at the position and tells what it names. */
    private static String tapBanner(View dashboard, int position) {
        SliderLayout slider = (SliderLayout) dashboard.findViewById(R.id.slider);
        // Moves without animation so that getCurrentSlider returns the banner at that position at
        // once. The banner's bundle carries the className it opens, which the caller compares with
        // what the tap brought up.
        slider.setCurrentPosition(position, false);
        BaseSliderView banner = slider.getCurrentSlider();
        banner.getView().performClick();
        return banner.getBundle().getString("className");
    }

    @Test
    public void dashboardShowsBalancesBannersInviteAndPromo() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();
        View dashboard = dashboard(home);

        // The signed-in user's balances appear with their unit labels, 50 of each here.
        assertEquals("50 Points", ((TextView) dashboard.findViewById(R.id.text_reward_points)).getText().toString());
        assertEquals("50 Cash", ((TextView) dashboard.findViewById(R.id.tv_zalbemex_cash)).getText().toString());

        awaitBanners(dashboard);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_invite).getVisibility());
        assertTrue(((TextView) dashboard.findViewById(R.id.dashboard_invite_text)).getText().toString().contains("50 Points"));

        // First open: more than 15 minutes since the last, so the server's promo dialog shows.
        HomeScreens.awaitDialog("Buy Tambola tickets");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the activity start made by the click is recorded before
        // nextActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RedeemActivity.class.getName(), HomeScreens.nextActivity().getComponent().getClassName());

        // The server's two banners: one names a page of this screen, one another screen.
        String opened = "";
        // The order of the two banners is not relied on: a banner naming MainActivity is checked
        // by the page it switches to, any other by the com.zalbemex activity it starts, and the
        // collected names must show that both kinds were seen.
        for (int i = 0; i < 2; i++) {
            // Reset to page 0 before each tap, so a switch to page 1 can only have come from that
            // tap.
            home.setPage(0);
            String names = tapBanner(dashboard, i);
            if (names.equals("MainActivity")) {
                assertEquals(1, home.getPage());
            } else {
                assertEquals("com.zalbemex." + names, HomeScreens.nextActivity().getComponent().getClassName());
            }
            opened += names + " ";
        }
        assertTrue(opened, opened.contains("MainActivity") && opened.contains("RedeemActivity"));
    }

    @Test
    public void promoDialogOnlyAfterFifteenMinutesAway() {
        HomeScreens.signedIn();
        // The last open is set 10 minutes back, inside the 15-minute window, so no promo should
        // show.
        Session.current().setAppOpenTime(System.currentTimeMillis() - 10 * 60000L);
        MainActivity home = HomeScreens.openHome();
        awaitBanners(dashboard(home));
        // With no promo there is nothing to wait for, so the looper runs briefly and a one-second
        // wait gives any promo request time to answer before the dialog text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.await("no promo request in flight", new Callable<Boolean>() {
            // Set when the callable is built, so the condition turns true one second after the
            // wait begins.
            long end = System.currentTimeMillis() + 1000;

            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertFalse(TestSupport.latestDialogText().contains("Buy Tambola tickets"));
        TestSupport.closeAll();

        // 16 minutes back is past the window, so the next open must bring the promo.
        Session.current().setAppOpenTime(System.currentTimeMillis() - 16 * 60000L);
        HomeScreens.openHome();
        HomeScreens.awaitDialog("Buy Tambola tickets");
    }

    @Test
    public void redeemAndRechargeButtonsAndInviteCard() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();
        View dashboard = dashboard(home);

        dashboard.findViewById(R.id.redeem_now_btn).performClick();
        assertEquals(RedeemActivity.class.getName(), HomeScreens.nextActivity().getComponent().getClassName());
        // Recharge switches the home screen to page 1 instead of starting an activity.
        dashboard.findViewById(R.id.recharge_now_btn).performClick();
        assertEquals(1, home.getPage());

        home.setPage(0);
        // Waits for the banners before using the invite card, as the first test does before the
        // card is checked as visible; its click moves to page 3.
        awaitBanners(dashboard);
        dashboard.findViewById(R.id.dashboard_invite).performClick();
        assertEquals(3, home.getPage());
    }

    @Test
    public void thumbsUpOrSubmittedFeedbackIsTaken() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();
        View dashboard = dashboard(home);

        dashboard.findViewById(R.id.btn_thumb_down).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        // Closing the feedback dialog with its close button does not count as feedback taken.
        feedback.findViewById(R.id.ib_close_feedback).performClick();
        assertFalse(Session.current().isFeedbackTaken());

        dashboard.findViewById(R.id.btn_thumb_down).performClick();
        // Submitting from the dialog does count.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_feedback_action).performClick();
        assertTrue(Session.current().isFeedbackTaken());

        // Cleared so the thumbs-up path is checked on its own.
        Session.current().setFeedbackTaken(false);
        dashboard.findViewById(R.id.btn_thumb_up).performClick();
        assertTrue(Session.current().isFeedbackTaken());
        // The feedback panel hides only after a delay, so the looper is advanced a second before
        // its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, dashboard.findViewById(R.id.relative_feedback).getVisibility());
    }

    @Test
    public void userInfoAskedAgainOnReturnLeavesNoSpinnerBehind() {
        HomeScreens.signedIn();
        // Built through an ActivityController so the test can drive pause, stop, restart and
        // resume itself.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Waiting for the live app version means the first open's settings have come back before
        // the stored user is deleted.
        TestSupport.await("the home screen's settings", new Callable<Boolean>() {
            public Boolean call() {
                return Session.current().getLiveAppVersion().length() > 0;
            }
        });
        // No stored user: the dashboard asks the server for it behind a spinner, on each return.
        User.deleteAll(User.class);
        // Two returns without a stored user make two user-info requests, each behind its own
        // spinner.
        home.pause().stop().restart().resume();
        home.pause().stop().restart().resume();
        TestSupport.await("the user info", new Callable<Boolean>() {
            public Boolean call() {
                return User.count(User.class, null, null) > 0;
            }
        });
        // There must be exactly two spinners, one for each return, and none of them may still be
        // showing once the user is stored.
        int spinners = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (TestSupport.dialogText(shown).contains("Getting user info")) {
                spinners++;
                assertFalse(shown.isShowing());
            }
        assertEquals(2, spinners);
        home.pause().stop().destroy();
    }

    @Test
    public void forcedUpdateHidesTheDashboardBody() {
        HomeScreens.signedIn();
        // With the forced-update value at Integer.MAX_VALUE, the dashboard body must be gone as
        // soon as the home screen opens.
        Session.current().setForcedUpdate(Integer.MAX_VALUE);
        MainActivity home = HomeScreens.openHome();
        assertEquals(View.GONE, dashboard(home).findViewById(R.id.relative_user_dashboard).getVisibility());
    }

    @Test
    public void refreshSyncsWithTheServerAndAgainWithinFifteenMinutesGetsItsMessage() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();
        View dashboard = dashboard(home);
        // Read before the click, because a refresh must raise the session's token id by exactly
        // one.
        int token = Session.current().getTokenId();

        dashboard.findViewById(R.id.iv_refresh_button).performClick();
        // The refresh button goes invisible as soon as it is clicked.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.iv_refresh_button).getVisibility());
        assertEquals(token + 1, Session.current().getTokenId());
        // The sync service is started by an intent that Robolectric does not run, so the test runs
        // it before the answer dialog can come.
        HomeScreens.runService(HomeScreens.nextService(ServerSyncService.class));
        String done = HomeScreens.awaitDialog(home.getString(R.string.refresh_successful));
        assertTrue(done, done.contains(home.getString(R.string.point_normal_text)));

        // A second refresh soon after gets the server's message to wait 15 minutes, under the
        // title Server Message.
        dashboard.findViewById(R.id.iv_refresh_button).performClick();
        HomeScreens.runService(HomeScreens.nextService(ServerSyncService.class));
        HomeScreens.awaitDialog("wait for 15 minutes");
        assertEquals("Server Message", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void userInfoRefusedByTheServerReachesTheScreensAsAnError() throws Exception {
        TestSupport.newProcess();
        // the web service refuses every request, as it does a user it does not know
        Field rest = Application.class.getDeclaredField("restAdapter");
        rest.setAccessible(true);
        rest.set(null, new RestAdapter.Builder().setEndpoint(Constants.API_URL).setClient(new Client() {
            public Response execute(Request request) {
                // HTTP 200 with a failed header: the refusal is carried in the JSON body, not in
                // the status code, and must still reach subscribers as a RetrofitError.
                return new Response(request.getUrl(), 200, "OK", Collections.<Header>emptyList(), new TypedString(
                        "{\"header\":{\"status\":\"failed\"},\"messages\":{\"s\":\"1003\",\"m\":\"Unknown user\"},\"body\":{}}"));
            }
        }).build());
        final Errors errors = new Errors();
        // Registered before the call, so the error posted in answer cannot be missed.
        EventBus.getDefault().register(errors);
        UserAdapter.get().getUserInfo("7", "", "", "", "a", "d", "m", "9", "model", "9876543210", "op", "1.0", "g", "en");
        TestSupport.await("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return errors.count > 0;
            }
        });
    }

    public static class Errors {
        int count;

        @Subscribe
        public void onEvent(RetrofitError error) {
            count++;
        }
    }
}
