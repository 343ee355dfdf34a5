/*
 * Robolectric tests of the home activity's four-page pager. They check the pages attached on open,
 * setPage and Back moving between pages, the "ClassId" extra choosing the first page, and each
 * menu item starting its screen. Each test first calls HomeScreens.signedIn, which starts a new
 * process, signs a user in, sets the tutorial step and clears the recorded started activities. The
 * @After method then closes the screens that were opened.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the home screen's pages, the page switches the code makes, Back, and the menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Closes every screen opened through TestSupport, so no activity from one test is still alive
     * in the next.
     */
    @After
    public void close() {
        TestSupport.closeAll();
    }

    @Test
    public void homeHoldsFourPagesThatCodeAndBackSwitch() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();

        assertEquals(0, home.getPage());
        // HomeScreens.page throws an AssertionError when no attached fragment is an instance of
        // the class, so all four must be attached as soon as the home opens.
        Class<?>[] pages = {UserDashboardFragment.class, RechargePageFragment.class, AppListFragment.class, ShareEarnFragment.class};
        for (Class<?> type : pages)
            HomeScreens.page(home, type.asSubclass(Fragment.class));

        home.setPage(2);
        assertEquals(2, home.getPage());
        // From any page but the first, Back goes to page 0 and keeps the activity open: 2 goes to
        // 0.
        home.onBackPressed();
        assertEquals(0, home.getPage());

        // The dashboard's invite card asks for page 4: the pager ends at the share page.
        home.setPage(4);
        // The pager's indices run from 0 to 3, so asking for 4 leaves it on 3, its last page.
        assertEquals(3, home.getPage());

        // Back from the recharge page clears the amount typed there.
        home.setPage(1);
        // The amount is assigned on the class itself, so it is state shared across screens. The
        // check after Back shows that Back resets it to 0.
        RechargePageFragment.rechargeAmount = 150;
        home.onBackPressed();
        assertEquals(0, home.getPage());
        assertEquals(0, RechargePageFragment.rechargeAmount);

        // On page 0 the pager no longer takes Back, so the activity finishes.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bannerOrNotificationClassIdOpensThatPage() {
        HomeScreens.signedIn();
        // The extra carries the page index as a string, so "3" opens on the share page instead of
        // page 0.
        MainActivity home = TestSupport.open(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ClassId", "3"));
        assertEquals(3, home.getPage());
    }

    @Test
    public void menuOpensEachScreen() {
        HomeScreens.signedIn();
        MainActivity home = HomeScreens.openHome();
        // This array and the one below it are paired by index: item i must start screens[i]. A new
        // menu entry goes into both arrays at the same position.
        int[] items = {R.id.menu_notification, R.id.menu_my_tickets, R.id.menu_ringtones, R.id.menu_referrals,
                R.id.menu_how_it_works, R.id.menu_help, R.id.menu_settings};
        Class<?>[] screens = {NotificationActivity.class, MyCouponActivity.class, RingtoneListFragment.class,
                ReferralListActivity.class, HowItWorksActivity.class, HelpActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            Intent started = HomeScreens.nextActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // asSubclass throws ClassCastException if a listed screen is not an Activity. The
            // assertion that follows checks that the screen survives being opened.
            android.app.Activity screen = TestSupport.open(screens[i].asSubclass(android.app.Activity.class), started);
            assertFalse(screens[i].getSimpleName() + " closed at once", screen.isFinishing());
            // Clears the recorded starts, so the next nextActivity call returns the intent from
            // the next click and not one left over from this pass.
            TestSupport.clearStarted();
        }
    }
}
