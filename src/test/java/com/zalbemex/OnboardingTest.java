/*
 * Drives the onboarding activity under Robolectric. Each test builds the activity on its
 * number-check page and types a mobile number. It waits until the check-in leaves an SMS code in
 * Session, then submits an OTP and checks the views, the dialog, the next started screen and the
 * stored user. The helpers build on each other: onboarding comes first, checkIn wraps verify and
 * adds the wait, and submitOtp types whatever code the test hands it. returningUser sets up an
 * account that the server knows but the device has lost, and time-driven steps are moved on with
 * TestSupport.idleFor.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbemex.models.User;
import com.zalbemex.services.RingtoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** J2: the onboarding screen Zalbemex, its mobile check-in and OTP, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The Robolectric application gives access to the started-service queue, the shared
     * preferences, string resources and the connectivity service that some tests switch off.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test begins from the same TestSupport.newProcess() call that returningUser uses to
        // simulate a restart of the app.
        TestSupport.newProcess();
    }

    /** Zalbemex as SplashScreen starts it, swiped to its last page, the number check. */
    private static Zalbemex onboarding() {
        TestSupport.prepareDevice();
        Zalbemex screen = Robolectric.buildActivity(Zalbemex.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.home_page_carousel)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void verify(Zalbemex screen, String mobile) {
        ((EditText) screen.findViewById(R.id.input_mobile)).setText(mobile);
        // The click only starts the check-in and the answer comes later, so callers that need the
        // SMS code use checkIn instead.
        screen.findViewById(R.id.button_verify_mobile).performClick();
    }

    private static void checkIn(Zalbemex screen, String mobile) {
        verify(screen, mobile);
        // The wait ends once Session holds a non-empty SMS code, which shows the server answered
        // the check-in. That code is what the passing tests later type as the OTP.
        TestSupport.await("the check-in", new Callable<Boolean>() {
            public Boolean call() {
                return !Session.current().getSmsCode().isEmpty();
            }
        });
    }

    /**
     * The confirmation box is ticked before the code is typed. The OTP is not checked here, so
     * wrong or short values exercise the screen's own validation.
     */
    private static void submitOtp(Zalbemex screen, String otp) {
        ((CheckBox) screen.findViewById(R.id.cb_otp_confirmation)).setChecked(true);
        ((EditText) screen.findViewById(R.id.et_otp_number)).setText(otp);
        screen.findViewById(R.id.submit_otp).performClick();
    }

    /** A user registered earlier, on a phone whose app data is gone (a new install); returns the mobile. */
    private String returningUser() {
        User user = TestSupport.signIn();
        // This drains every service intent the sign-in started. The getNextStartedService check
        // later in a test then sees only services started during onboarding.
        while (shadowOf(app).getNextStartedService() != null)
            ;
        // A new process is started, then all local users and the app's preferences are wiped.
        // After this only the server still knows the mobile that is returned.
        TestSupport.newProcess();
        User.deleteAll(User.class);
        app.getSharedPreferences("zalbemex", Context.MODE_PRIVATE).edit().clear().commit();
        return user.getMobile();
    }

    private static void awaitVisible(final Zalbemex screen, final int id) {
        // The failure message names the view by its resource entry name, so a timeout says which
        // view never appeared.
        TestSupport.await("view " + screen.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }



    @Test
    public void returningUserConfirmsWithOtpAndIsSignedIn() {
        String mobile = returningUser();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        // The sent-message text must contain the typed number, which shows the check-in answer
        // reached the screen.
        assertTrue(((TextView) screen.findViewById(R.id.text_message_sent)).getText().toString().contains(mobile));

        submitOtp(screen, Session.current().getSmsCode());
        awaitVisible(screen, R.id.number_verified);
        // Two seconds of looper time let the delayed step after the verified tick run and open the
        // identity dialog.
        TestSupport.idleFor(2000);
        assertTrue(TestSupport.latestDialogText().contains("Are you Asha?"));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Confirming identity restores the account on the device. MainActivity opens, the stored
        // user's uid becomes the current user id, the user is marked verified, and a forced
        // get_info request goes to RingtoneService.
        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
        User stored = User.findById(User.class, Session.current().getDbUserId());
        assertEquals(mobile, stored.getMobile());
        assertEquals(stored.getUid(), Session.current().getCurrentUserId());
        assertTrue(Session.current().getVerifiedUser());
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.class.getName(), fetch.getComponent().getClassName());
        assertEquals("get_info", fetch.getStringExtra("action"));
        assertTrue(fetch.getBooleanExtra("forced", false));
    }

    @Test
    public void returningUserWhoIsSomeoneElseRegistersTheNumberAgain() {
        String mobile = returningUser();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        String otp = Session.current().getSmsCode();
        submitOtp(screen, otp);
        awaitVisible(screen, R.id.number_verified);
        TestSupport.idleFor(2000);
        // Answering no sends the number and the same OTP on to registration with the
        // old-user-update flag "1". A brand-new number gets "0" instead.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        Intent registration = TestSupport.nextScreen();
        assertEquals(RegisterationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(mobile, registration.getStringExtra(RegisterationActivity.INTENT_MOBILE));
        assertEquals(otp, registration.getStringExtra(RegisterationActivity.INTENT_OTP));
        assertEquals("1", registration.getStringExtra(RegisterationActivity.INTENT_OLD_USERUPDATE));
    }

    @Test
    public void wrongOtpOfReturningUserIsRefused() {
        String mobile = returningUser();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        // The wrong code is whichever of two six-digit values differs from the real one, so it is
        // always wrong yet still passes the length check.
        String wrong = "000000".equals(Session.current().getSmsCode()) ? "111111" : "000000";
        submitOtp(screen, wrong);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.otp_mismatch), ShadowToast.getTextOfLatestToast());
        // Waiting 3 seconds after the refusal shows that no delayed step later turns on the
        // verified view or opens a next screen.
        TestSupport.idleFor(3000);
        assertEquals(View.GONE, screen.findViewById(R.id.number_verified).getVisibility());
        assertNull(TestSupport.nextScreen());
    }

    @Test
    public void matchingOtpWhileOfflineClosesTheProgressDialog() {
        String mobile = returningUser();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        // The network is cut only after the check-in, so the failure happens at OTP submit and
        // screen.progress must not be left showing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submitOtp(screen, Session.current().getSmsCode());

        assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progress.isShowing());
    }

    @Test
    public void slideAnimationsStopOnceTheNumberIsVerified() {
        Zalbemex screen = onboarding();
        checkIn(screen, TestSupport.newMobile());
        // For a new number "123456" is accepted here, the same code used in
        // unknownNumberGoesOnToRegistration.
        submitOtp(screen, "123456");
        TestSupport.idleFor(50000); // past the countdown
        // Duration.ZERO as the next scheduled time means the main looper has no task left, so
        // every slide animation and timer has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void unknownNumberGoesOnToRegistration() {
        String mobile = TestSupport.newMobile();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        // A current user id of "0" after the check-in marks the number as unknown to the server.
        assertEquals("0", Session.current().getCurrentUserId());

        submitOtp(screen, "123456");
        awaitVisible(screen, R.id.number_verified);
        TestSupport.idleFor(1000);
        Intent registration = TestSupport.nextScreen();
        assertEquals(RegisterationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(mobile, registration.getStringExtra(RegisterationActivity.INTENT_MOBILE));
        assertEquals("123456", registration.getStringExtra(RegisterationActivity.INTENT_OTP));
        // The flag is "0" here, against "1" when a returning user says the account is not theirs.
        assertEquals("0", registration.getStringExtra(RegisterationActivity.INTENT_OLD_USERUPDATE));
    }

    @Test
    public void shortNumberAndShortOtpAreRefused() {
        Zalbemex screen = onboarding();
        // Five digits are too short: the screen shows the error dialog and the verifying progress
        // never appears.
        verify(screen, "98765");
        assertTrue(TestSupport.latestDialogText().contains("Please enter a valid mobile number."));
        assertEquals(View.GONE, screen.findViewById(R.id.verifying_number_progress).getVisibility());

        checkIn(screen, TestSupport.newMobile());
        // The second half uses a real check-in, so only the five-digit OTP is at fault.
        submitOtp(screen, "12345");
        assertTrue(TestSupport.latestDialogText().contains("Please enter a valid OTP number."));
        TestSupport.idleFor(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.number_verified).getVisibility());
    }

    @Test
    public void offlineVerifyTellsSoAndChecksNothingIn() {
        Zalbemex screen = onboarding();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the verify click ends with a toast and no check-in starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        verify(screen, TestSupport.newMobile());

        assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.verifying_number_progress).getVisibility());
    }

    @Test
    public void noOtpInTimeAsksOnceAgainThenGoesToRegistration() {
        String mobile = TestSupport.newMobile();
        Zalbemex screen = onboarding();
        checkIn(screen, mobile);
        // With no OTP typed, 45 seconds let the first countdown expire and offer a resend while
        // staying on the screen.
        TestSupport.idleFor(45000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.verify_number_first_attempt).getVisibility());
        assertNull(TestSupport.nextScreen());

        screen.findViewById(R.id.resend_message).performClick();
        // After the resent message's countdown also runs out, the not-verified view shows. Four
        // seconds later registration opens with an empty OTP.
        TestSupport.idleFor(45000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.number_not_verified).getVisibility());
        TestSupport.idleFor(4000);
        Intent registration = TestSupport.nextScreen();
        assertEquals(RegisterationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(mobile, registration.getStringExtra(RegisterationActivity.INTENT_MOBILE));
        assertEquals("", registration.getStringExtra(RegisterationActivity.INTENT_OTP));
    }
}
