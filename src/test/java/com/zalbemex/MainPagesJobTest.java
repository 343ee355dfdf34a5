/*
 * Tests of home page 2 (partner apps and AppDetailActivity) and page 3 (share and earn), using
 * data fetched from the server. Each test starts with JobScreens.signedIn and opens MainActivity
 * on the page it needs. Lists and texts fill asynchronously, so the tests wait through
 * TestSupport.await before reading them. Recorded starts are cleared before a click, so
 * getNextStartedActivity returns the intent that click caused.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbemex.models.AppListModel;
import com.zalbemex.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J11 partner apps (page 2 and AppDetailActivity) and J12 share and earn (page 3). */
@RunWith(RobolectricTestRunner.class)
public class MainPagesJobTest {

    @After
    public void closeScreens() {
        // Closes every screen the test opened, so none is left for the next test.
        TestSupport.closeAll();
    }

    @Test
    public void partnerAppsListOpensTheDetailWhoseButtonOpensTheStore() {
        JobScreens.signedIn();
        MainActivity home = TestSupport.open(MainActivity.class, null);
        home.setPage(2);
        final ListView list = home.findViewById(R.id.myapps_listview);
        // The adapter is set only once the partner apps have loaded, so waiting for it to be
        // non-null keeps the count checks off an empty list.
        TestSupport.await("the partner apps", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_more_points_info).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_install_view).getVisibility());
        // One app is expected in the trending row, besides the two in the list.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.install_recycler_view)).getAdapter().getItemCount());

        TestSupport.clearStarted();
        // populateItems makes the shadow ListView create its row views, so performItemClick has a
        // row to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row's click passes the app as "ClassId" "5" and also sets the session's download
        // flag.
        assertEquals("5", detail.getStringExtra("ClassId"));
        assertTrue(Session.current().isDownloadApp());

        AppDetailActivity screen = TestSupport.open(AppDetailActivity.class, detail);
        // awaitDetail returns only once the title matches and the loading layout is gone. The
        // button's "20" is the text the detail shows for that app.
        Button install = awaitDetail(screen, "Shopper");
        assertEquals("20", install.getText().toString());
        install.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.example/store/apps/details?id=com.example.shopper", store.getDataString());
        // After handing off to the store with ACTION_VIEW, the detail screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyInstallUrlOnlyTellsTheUserAndTrendingRowFolds() {
        JobScreens.signedIn();
        // A banner or notification opens the detail of the trending app, which has no url.
        AppDetailActivity screen = TestSupport.open(AppDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("ClassId", "7"));
        Button install = awaitDetail(screen, "Puzzle Fun");
        // Cleared before the click, so the null check below shows the click started nothing.
        TestSupport.clearStarted();
        install.performClick();
        // With an empty install url the click only shows this toast: no store intent, and the
        // screen stays open.
        assertEquals("Please follow above instructions!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        MainActivity home = TestSupport.open(MainActivity.class, null);
        home.setPage(2);
        final RecyclerView trending = home.findViewById(R.id.install_recycler_view);
        TestSupport.await("the trending row", new Callable<Boolean>() {
            public Boolean call() {
                return trending.getAdapter() != null;
            }
        });
        View toggle = home.findViewById(R.id.expand_install_app);
        // Each click on the toggle flips the row: the first click here shows it and the second
        // hides it again.
        toggle.performClick();
        assertEquals(View.VISIBLE, trending.getVisibility());
        toggle.performClick();
        assertEquals(View.GONE, trending.getVisibility());
    }

    @Test
    public void shareAndEarnShowsTheCodeAndSharesTheServersText() {
        User user = JobScreens.signedIn();
        MainActivity home = TestSupport.open(MainActivity.class, null);
        home.setPage(3);
        TestSupport.await("the referral info", new Callable<Boolean>() {
            public Boolean call() {
                // The refer text is stored in the session when the referral info arrives, and this
                // wait uses that as the sign that loading is done.
                return Session.current().getReferText() != null && !Session.current().getReferText().isEmpty();
            }
        });
        // The code view shows the share link ending in the user's own shareable code.
        assertEquals("sharelink.example/" + user.getShareableReferralCode(),
                ((TextView) home.findViewById(R.id.tv_coupon)).getText().toString());
        // The server's texts show on the next visit of the page.
        home.setPage(0);
        home.setPage(3);
        assertEquals("Invite friends", ((TextView) home.findViewById(R.id.tv_share_title)).getText().toString());
        assertEquals("Earn 50 points for every friend who joins with your code",
                ((TextView) home.findViewById(R.id.tv_share_text)).getText().toString());

        TestSupport.clearStarted();
        // The more button starts a chooser, and its EXTRA_INTENT holds the ACTION_SEND whose text
        // names the code and the link to it.
        home.findViewById(R.id.iv_more).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String code = user.getShareableReferralCode();
        assertEquals("Use my code " + code + " when you sign up - https://www.sharelink.example/" + code,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingToAnAppNotInstalledSaysSoAndAnInstalledOneGetsTheText() {
        User user = JobScreens.signedIn();
        MainActivity home = TestSupport.open(MainActivity.class, null);
        home.setPage(3);
        TestSupport.clearStarted();
        home.findViewById(R.id.iv_whatsapp).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.iv_facebook).performClick();
        assertEquals("Facebook not Installed", ShadowToast.getTextOfLatestToast());
        // An app that is not installed gets only a toast, and no chooser is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registering a package with the shadow package manager makes the app see it as installed,
        // so the click now starts a chooser whose send intent is limited to that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        home.findViewById(R.id.iv_twitter).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        // This button's text is a fixed invite plus the link, unlike the server text the more
        // button sends.
        assertEquals("Check out ZalbeMex on Playstore - https://www.sharelink.example/" + user.getShareableReferralCode(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Button awaitDetail(final AppDetailActivity screen, final String title) {
        TestSupport.await("the app detail", new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(((TextView) screen.findViewById(R.id.tv_app_title)).getText().toString());
            }
        });
        // By the time the title has appeared, the loading layout must already be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.app_detail_loading_layout).getVisibility());
        return screen.findViewById(R.id.button_app_download);
    }
}
