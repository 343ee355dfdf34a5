/*
 * Tests that an INSTALL_REFERRER broadcast, carrying a URL-encoded query whose utm_content is a
 * referral code, prefills the registration screen's referral field. After sign-up that code is
 * kept in the session, and the code "promo" leaves the session with the app disabled.
 * installedFrom sends the broadcast, runs the main looper so the receiver handles it, prepares the
 * device and then opens RegisterationActivity with the extras it reads. signUp fills in a name and
 * age, taps sign up and waits for a stored User. newPhone wipes the users and preferences so that
 * a referrer signed in on the same JVM looks like another phone.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalbemex.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** J30: the Play Store's INSTALL_REFERRER broadcast carries the referral code into registration. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A new process for each test, so the session and bus state from one test do not reach the
        // next.
        TestSupport.newProcess();
    }

    /** The store installs the app from a shared link whose utm_content is the code; then registration. */
    private RegisterationActivity installedFrom(String code) throws Exception {
        // The whole query is URL-encoded as one value, so the receiver has to decode it before it
        // can find utm_content.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                URLEncoder.encode("utm_source=share&utm_medium=app&utm_content=" + code, "UTF-8")));
        // sendBroadcast only queues the delivery. Idling the main looper runs the receiver before
        // the screen is built, and without it the field would open empty.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.prepareDevice();
        // Each run uses a fresh number from TestSupport.newMobile, so registrations do not collide
        // on the mobile.
        Intent intent = new Intent(app, RegisterationActivity.class)
                .putExtra(RegisterationActivity.INTENT_MOBILE, TestSupport.newMobile())
                .putExtra(RegisterationActivity.INTENT_OTP, "")
                .putExtra(RegisterationActivity.INTENT_OLD_USERUPDATE, "0")
                .putExtra(RegisterationActivity.INTENT_RBT, "0")
                .putExtra(RegisterationActivity.INTENT_RBT_OPERATOR, "");
        // setup() runs the activity through create, start and resume, so anything the screen
        // prefills while it starts is already shown.
        return Robolectric.buildActivity(RegisterationActivity.class, intent).setup().get();
    }

    private static void signUp(RegisterationActivity screen) {
        ((EditText) screen.findViewById(R.id.input_username)).setText("Meena");
        ((EditText) screen.findViewById(R.id.input_age)).setText("27");
        screen.findViewById(R.id.button_signup).performClick();
        // Registration finishes asynchronously. The wait ends once any User row exists, which is
        // why newPhone deletes every user first.
        TestSupport.await("the registered user", new Callable<Boolean>() {
            public Boolean call() {
                return User.count(User.class, null, null) > 0;
            }
        });
    }

    /** A new phone: the referrer's app data stays on the referrer's phone. */
    private void newPhone() {
        TestSupport.newProcess();
        User.deleteAll(User.class);
        // commit() writes synchronously, so the preferences are empty before the registration
        // screen reads them.
        app.getSharedPreferences("zalbemex", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void referrerCodeIsShownAndAcceptedAtRegistration() throws Exception {
        // The referrer signs in first so the code is a real one the server issued.
        String code = TestSupport.signIn().getShareableReferralCode();
        newPhone();

        RegisterationActivity screen = installedFrom(code);
        // When a code came from the store, the referral checkbox is hidden and the code field is
        // shown, already filled in.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cb_referral).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.input_referralcode).getVisibility());
        assertEquals(code, ((EditText) screen.findViewById(R.id.input_referralcode)).getText().toString());

        signUp(screen);
        assertEquals(code, Session.current().getReferralCode());
        assertFalse(Session.current().isAppDisable());
    }

    @Test
    public void promoReferrerDisablesTheApp() throws Exception {
        // This test calls neither signIn nor newPhone: the fresh process from setUp is enough for
        // the "promo" code alone to disable the app.
        signUp(installedFrom("promo"));
        assertTrue(Session.current().isAppDisable());
    }
}
