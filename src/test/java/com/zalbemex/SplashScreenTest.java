/*
 * Drives SplashScreen under Robolectric as a launcher start and checks where each start path
 * leads: a new user's permission request, disclosure dialog and onboarding; an exit from the
 * disclosure; a denial that asks again for only the missing permission; a registered user's direct
 * start; and a blocking dialog while a certain package is installed. Each test starts the screen
 * with launch(), moves it on with clicks, simulated system permission answers and TestSupport's
 * dialog and clock helpers, and then reads the started activity through nextScreen(). setUp calls
 * TestSupport.newProcess before every test.
 */
package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/** J1: the app's start, SplashScreen, launched as the launcher launches it. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The five permissions, in the order the first Get Started click must request them;
     * assertArrayEquals also compares order, so reordering them here or in the app fails the first
     * test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS};

    /**
     * Robolectric's application for the running test, used as the intent's context and as the
     * source of the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Unlike StateMachineTest, this class does not keep the Session that newProcess returns;
        // the tests reach it through Session.current().
        TestSupport.newProcess();
    }

    private SplashScreen launch() {
        // Builds the intent a launcher sends: ACTION_MAIN with CATEGORY_LAUNCHER, aimed explicitly
        // at SplashScreen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreen.class);
        // setup() runs create, start and resume, so whatever SplashScreen does in those callbacks,
        // such as a dialog or a started intent, has already happened by the time this returns.
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    /** The app's next screen started, past the system's permission dialogs. */
    private String nextScreen() {
        // A null intent means no screen was started; mapping it to a null class name lets tests
        // use assertNull.
        Intent intent = TestSupport.nextScreen();
        return intent == null ? null : intent.getComponent().getClassName();
    }


    /** The system's permission dialog: grants what the test names granted, then reports. */
    private static void answerPermissions(SplashScreen splash, String... granted) {
        // Takes only the latest request SplashScreen made, so each call answers the newest prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Grants only the named permissions; those not named stay ungranted, which is how a denial
        // is simulated. With no names, nothing new is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Each result is read back from the activity in request order. For example, granting four
        // of the five gives four grants and GET_ACCOUNTS denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = splash.checkSelfPermission(request.requestedPermissions[i]);
        // Delivers the answer as the system would, under the original request code, so
        // SplashScreen can match it to its own request.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void newUserGrantsPermissionsAcceptsDisclosureAndReachesOnboarding() {
        SplashScreen splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_terms_service_privacy_policy).getVisibility());
        splash.findViewById(R.id.button_get_started).performClick();
        // Once clicked, the button stays disabled while the request is open.
        assertFalse(splash.findViewById(R.id.button_get_started).isEnabled());

        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        answerPermissions(splash, PERMISSIONS);
        // Once all five permissions are granted, the next step is the disclosure dialog.
        assertTrue(TestSupport.latestDialogText().contains("Personal Information Disclosure"));

        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Main-looper time is allowed to pass before the started screen is read.
        TestSupport.idleFor(200);
        assertEquals(Zalbemex.class.getName(), nextScreen());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitOnDisclosureClosesWithoutOnboarding() {
        // Unlike in the first test, after prepareDevice the click leads straight to the disclosure
        // dialog, with no permission answer in between.
        TestSupport.prepareDevice();
        SplashScreen splash = launch();
        splash.findViewById(R.id.button_get_started).performClick();
        assertTrue(TestSupport.latestDialogText().contains("Personal Information Disclosure"));

        TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Exit finishes the activity at once, and even after a further second, no next screen has
        // been started.
        assertTrue(splash.isFinishing());
        TestSupport.idleFor(1000);
        assertNull(nextScreen());
    }

    @Test
    public void deniedPermissionAsksForWhatIsMissingUntilExit() {
        SplashScreen splash = launch();
        splash.findViewById(R.id.button_get_started).performClick();
        // Grants four of the five permissions and leaves GET_ACCOUNTS denied, which brings up the
        // Permission required dialog.
        answerPermissions(splash, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(TestSupport.latestDialogText().contains("Permission required"));

        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button asks again for only the missing permission, so the new request holds
        // GET_ACCOUNTS alone.
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Answering again with no grant keeps it denied, and the same dialog returns.
        answerPermissions(splash);
        assertTrue(TestSupport.latestDialogText().contains("Permission required"));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Negative does not finish the activity at once: isFinishing is false right after the
        // click and true only after a second of idle time.
        assertFalse(splash.isFinishing());
        TestSupport.idleFor(1000);
        assertTrue(splash.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void registeredUserGoesStraightToMainActivity() {
        // With a signed-in user, no click or dialog is needed before MainActivity starts.
        TestSupport.signIn();
        SplashScreen splash = launch();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void listedEditorAppBlocksEveryStartWhileInstalled() {
        TestSupport.signIn();
        // Puts a package under this name into Robolectric's package manager, with an
        // applicationInfo that carries the same package name.
        PackageInfo editor = new PackageInfo();
        editor.packageName = "com.gmail.heagoo.apkeditor";
        editor.applicationInfo = new ApplicationInfo();
        editor.applicationInfo.packageName = editor.packageName;
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).installPackage(editor);

        SplashScreen splash = launch();
        assertTrue(TestSupport.latestDialogText().contains("fraudulent app"));
        // The blocking dialog cannot be cancelled, the session records the package as present, and
        // no next screen is started.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertTrue(Session.current().isCheatAppInstalled());
        assertNull(nextScreen());
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleFor(1000);
        assertTrue(splash.isFinishing());

        // A second launch while the package is still installed is blocked the same way.
        launch();
        assertTrue(Session.current().isCheatAppInstalled());
        assertNull(nextScreen());

        // After the package is removed, the next launch clears the session flag and goes on to
        // MainActivity, so the check is made again on every start.
        shadowOf(packageManager).deletePackage(editor.packageName);
        launch();
        assertFalse(Session.current().isCheatAppInstalled());
        assertEquals(MainActivity.class.getName(), nextScreen());
    }
}
