/*
 * Drives the registration screen under Robolectric and checks what a sign-up leaves behind. Each
 * test resets state through TestSupport, builds RegisterationActivity from an intent carrying a
 * mobile and an OTP, fills the form with fill, and presses sign-up. It then waits with
 * TestSupport.await for the outcome in the User table, Session, dialogs, toasts, started services
 * or the next screen. Sign-ups that must succeed first call issuedOtp, which checks the number in
 * through UserAdapter and reads the issued code back from Session, so it has to run before the
 * screen is built. Every refusal test ends by asserting that no User row was stored.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.User;
import com.zalbemex.services.RingtoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J3: registering a new account on RegisterationActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The Robolectric application, read through its shadow for started services, notifications and
     * system settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts from the process and device setup that
     * TestSupport provides rather than from what an earlier test left behind.
     */
    @Before
    public void setUp() {
        TestSupport.newProcess();
        TestSupport.prepareDevice();
    }

    /** RegisterationActivity as Zalbemex starts it for a number the service does not know. */
    private static RegisterationActivity registration(String mobile, String otp) {
        // The extras describe a first-time number: old-user update and RBT are "0" and the RBT
        // operator is empty. Only the mobile and the OTP vary between tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterationActivity.class)
                .putExtra(RegisterationActivity.INTENT_MOBILE, mobile)
                .putExtra(RegisterationActivity.INTENT_OTP, otp)
                .putExtra(RegisterationActivity.INTENT_OLD_USERUPDATE, "0")
                .putExtra(RegisterationActivity.INTENT_RBT, "0")
                .putExtra(RegisterationActivity.INTENT_RBT_OPERATOR, "");
        // setup() takes the activity through create, start and resume, so its views exist before
        // fill looks them up.
        return Robolectric.buildActivity(RegisterationActivity.class, intent).setup().get();
    }

    /**
     * Every call overwrites all five inputs, which lets one screen be reused for a series of
     * refused attempts. The referral checkbox is ticked exactly when a code is given, so passing
     * "" means signing up without a referral.
     */
    private static void fill(RegisterationActivity screen, String name, String age, String referral, String email) {
        ((EditText) screen.findViewById(R.id.input_username)).setText(name);
        ((EditText) screen.findViewById(R.id.input_age)).setText(age);
        ((CheckBox) screen.findViewById(R.id.cb_referral)).setChecked(!referral.isEmpty());
        ((EditText) screen.findViewById(R.id.input_referralcode)).setText(referral);
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
    }

    /**
     * The expected message also serves as the assertion's failure text, so a failing check names
     * the refusal that never appeared.
     */
    private static void signUpRefused(RegisterationActivity screen, String message) {
        screen.findViewById(R.id.button_signup).performClick();
        assertTrue(message, TestSupport.latestDialogText().contains(message));
    }

    private static void awaitSignedIn() {
        TestSupport.await("the registered user", new Callable<Boolean>() {
            public Boolean call() {
                // Tests start with no User rows, so any stored row means registration has
                // completed.
                return User.count(User.class, null, null) > 0;
            }
        });
    }


    /** Checks the number in, as onboarding does, and returns the OTP the service issued. */
    private static String issuedOtp(String mobile) {
        // The empty strings and "0" check in a plain number with no extra details. The code is
        // then polled out of Session until it is non-empty, so the registration receives a code
        // the service really issued.
        UserAdapter.get().checkInUser(mobile, "0", "", "", "", "", "");
        TestSupport.await("the OTP", new Callable<Boolean>() {
            public Boolean call() {
                return !Session.current().getSmsCode().isEmpty();
            }
        });
        return Session.current().getSmsCode();
    }

    @Test
    public void newUserSignsUpChoosesEnglishAndReachesMain() {
        String mobile = TestSupport.newMobile();
        RegisterationActivity screen = registration(mobile, issuedOtp(mobile));
        fill(screen, "Ravi Kumar", "31", "", "ravi@example.com");
        screen.findViewById(R.id.button_signup).performClick();
        // The button is disabled as soon as the request is sent, before awaitSignedIn sees the
        // stored user.
        assertFalse(screen.findViewById(R.id.button_signup).isEnabled());
        awaitSignedIn();

        // The user is looked up by the id Session holds, so this also proves that Session points
        // at the new row.
        User stored = User.findById(User.class, Session.current().getDbUserId());
        assertEquals(mobile, stored.getMobile());
        assertEquals("Ravi Kumar", stored.getName());
        assertEquals(stored.getUid(), Session.current().getCurrentUserId());
        assertTrue(Session.current().getVerifiedUser());
        // The first service started after sign-up must be RingtoneService with action "get_info"
        // and no "forced" extra.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.class.getName(), fetch.getComponent().getClassName());
        assertEquals("get_info", fetch.getStringExtra("action"));
        assertFalse(fetch.hasExtra("forced"));
        // Notification id 0 is expected to carry the registration bonus.
        Notification bonus = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Registration Bonus", shadowOf(bonus).getContentTitle().toString());

        // After registration the same activity hides the form and shows the language choice.
        // Choosing English then starts MainActivity, stores "en" and finishes this screen.
        assertEquals(View.GONE, screen.findViewById(R.id.linear_registration).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_splash_language).getVisibility());
        screen.findViewById(R.id.button_select_english).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
        assertEquals("en", Session.current().getUserLanguage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void phoneWhoseRingtoneIsNoneSignsUp() {
        String mobile = TestSupport.newMobile();
        // A null RINGTONE setting stands for a phone whose ringtone is set to none. Sign-up must
        // still reach a stored user.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
        RegisterationActivity screen = registration(mobile, issuedOtp(mobile));
        fill(screen, "Asha Rao", "27", "", "");
        screen.findViewById(R.id.button_signup).performClick();
        awaitSignedIn();
        assertEquals(mobile, User.findById(User.class, Session.current().getDbUserId()).getMobile());
    }

    @Test
    public void eachFieldCheckTellsItsMessageAndSendsNothing() {
        // An empty OTP is enough here, because every attempt should be stopped by the screen's own
        // checks before anything is sent.
        RegisterationActivity screen = registration(TestSupport.newMobile(), "");
        // A name of only spaces is refused, so the name is judged after trimming or as blank.
        fill(screen, "  ", "31", "", "");
        signUpRefused(screen, "Please enter a valid user name");
        // Ages 12 and empty are refused, while 13 gets past the age check to the referral check.
        // The lowest accepted age therefore lies between 12 and 13.
        fill(screen, "Ravi", "12", "", "");
        signUpRefused(screen, "Please enter a valid age");
        fill(screen, "Ravi", "", "", "");
        signUpRefused(screen, "Please enter a valid age");
        fill(screen, "Ravi", "13", "AB-12", "");
        signUpRefused(screen, "Please enter a valid referral code");
        fill(screen, "Ravi", "13", "", "ravi@");
        signUpRefused(screen, "Please enter a valid email id");
        // Local refusals leave the button enabled, unlike a sent request.
        assertTrue(screen.findViewById(R.id.button_signup).isEnabled());

        // A five-digit number is refused with the mobile message even though the other fields are
        // valid.
        RegisterationActivity shortNumber = registration("98765", "");
        fill(shortNumber, "Ravi", "31", "", "");
        signUpRefused(shortNumber, "Please enter a valid Mobile Number");

        // Gives any background work two seconds to run, so a request that had slipped through
        // would have stored a user.
        TestSupport.idleFor(2000);
        assertEquals(0, User.count(User.class, null, null));
    }

    @Test
    public void unknownReferralCodeIsRefusedAndCleared() {
        RegisterationActivity screen = registration(TestSupport.newMobile(), "");
        // "NOSUCH99" passes the screen's format check and is refused only by the service. The
        // refusal therefore arrives asynchronously as a dialog, which is why the test waits for
        // it.
        fill(screen, "Ravi", "31", "NOSUCH99", "");
        screen.findViewById(R.id.button_signup).performClick();
        TestSupport.await("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                String dialog = TestSupport.latestDialogText();
                return dialog != null && dialog.contains("Invalid Referral code. Please try again.");
            }
        });
        // After that refusal the stored referral code is cleared and the button is enabled again
        // for a retry.
        assertEquals("", Session.current().getReferralCode());
        assertTrue(screen.findViewById(R.id.button_signup).isEnabled());
        assertEquals(0, User.count(User.class, null, null));
    }

    @Test
    public void otpTheServiceDidNotIssueSendsBackToOnboarding() {
        // "999999" was never issued for this number, so the service refuses it.
        RegisterationActivity screen = registration(TestSupport.newMobile(), "999999");
        fill(screen, "Ravi", "31", "", "");
        screen.findViewById(R.id.button_signup).performClick();
        TestSupport.await("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith("Your phone is registered with us with another mobile number");
            }
        });
        assertFalse(Session.current().getVerifiedUser());
        // No screen is started when the toast appears; the return to the Zalbemex activity comes
        // only after the four-second idle below.
        assertNull(TestSupport.nextScreen());
        TestSupport.idleFor(4000);
        assertEquals(Zalbemex.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
        assertEquals(0, User.count(User.class, null, null));
    }
}
