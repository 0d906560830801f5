/*
 * Runs the app's start path: the splash screen and its first-start relaunch, the tutorial pages
 * and dots, the login screen's validation, its server sign-in and stored credentials, and
 * automatic sign-in on a later start. Several tests seed the default shared preferences or the
 * StorageServer's accounts before building a screen, because the splash and login screens choose
 * their next step from them. Started screens are observed through Robolectric shadows:
 * peekNextStartedActivity to wait without consuming, getNextStartedActivity to consume and check.
 * It also checks the tablet login layout, screens opened with no model, and storage that is not
 * mounted.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.DotNavigator;
import com.ralrorel.ralrorel.widgets.SlowGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The start path: splash, tutorial, sign-in. */
public class StartTest extends AppHost {
    /**
     * Built like the home screen's launch intent, with ACTION_MAIN and CATEGORY_LAUNCHER, aimed at
     * SplashActivity.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), SplashActivity.class.getName());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static LoginActivity loginScreen() {
        return (LoginActivity) start(new Intent(context(), LoginActivity.class));
    }

    /** Types into the login screen and presses "Sign in", as a user does. */
    private static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.loginEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static void waitForStart(Activity from, Class<?> type) {
        // Peeking leaves the started intent in the queue, so the next line can still consume and
        // check it.
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartRestartsThenShowsTutorial() {
        // On a first start the splash screen's setup must end in an exit, reported by exits;
        // fireAlarm then gives the screen the relaunch opened, and that one goes on to the
        // tutorial.
        assertTrue(exits(() -> Robolectric.buildActivity(SplashActivity.class, launcher()).setup()));
        Activity relaunched = fireAlarm();
        waitForStart(relaunched, TutorialActivity.class);
    }

    @Test
    public void tutorialDotsFollowPagesAndSignInOpensLogin() {
        Activity tutorial = start(new Intent(context(), TutorialActivity.class));
        SlowGallery gallery = tutorial.findViewById(R.id.tutorialGallery);
        DotNavigator dots = tutorial.findViewById(R.id.tutorial_navigator);
        // Four tutorial pages, each with one navigator dot.
        assertEquals(4, gallery.getCount());
        assertEquals(4, dots.getChildCount());

        gallery.onFling(null, null, -2000, 0);     // a swipe to the left
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));     // the slide's animation ends
        // Selected position 1 is the second page; its dot, child 1, must then be checked.
        waitFor("page 2", () -> gallery.getSelectedItemPosition() == 1);
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
        // Clicking the fourth dot, index 3, must move the gallery to its last page.
        dots.getChildAt(3).performClick();
        waitFor("page 4", () -> gallery.getSelectedItemPosition() == 3);

        tutorial.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // The tutorial starts the login screen and finishes itself, so Back does not return to it.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void signInSetsSessionStartsMainScreenAndStoresLogin() {
        server.addAccount("ann@example.com", "secret");
        LoginActivity login = loginScreen();
        signIn(login, "ann@example.com", "secret");
        waitForStart(login, TabViewActivity.class);
        assertTrue(server.account("ann@example.com").loggedIn());
        // Successful sign-in stores both the email and the password in default shared preferences
        // under "Login" and "Password".
        assertEquals("ann@example.com", prefs().getString("Login", null));
        assertEquals("secret", prefs().getString("Password", null));
    }

    @Test
    public void wrongPasswordOrBadInputStaysOnLogin() {
        server.addAccount("bob@example.com", "secret");
        LoginActivity login = loginScreen();
        signIn(login, "bob@example.com", "wrong");
        waitFor("message", () -> login.getString(R.string.wrong_email_or_password).equals(ShadowToast.getTextOfLatestToast()));
        // After a refused sign-in the button is enabled again, no screen is started and the login
        // screen stays open.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // The request count is taken before the two invalid inputs, which must be refused on the
        // device with their own toasts and send no login request.
        int requests = server.requestCount("login");
        signIn(login, "bob@example.com", "");
        assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        signIn(login, "bob", "secret");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        waitFor("idle", () -> true);
        assertEquals(requests, server.requestCount("login"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void expiredSubscriptionIsRefusedWithItsMessage() {
        // The account gets storage of 1L << 30 (1,073,741,824) and an expiry already in the past,
        // so sign-in must be refused with the subscription message and leave no session.
        server.addAccount("dan@example.com", "secret").setStorage(1L << 30, "2020-01-01T00:00:00");
        LoginActivity login = loginScreen();
        signIn(login, "dan@example.com", "secret");
        waitFor("message", () -> login.getString(R.string.subscription_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.account("dan@example.com").loggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void laterStartSignsInWithStoredCredentials() throws Exception {
        server.addAccount("cid@example.com", "secret");
        // The stored version value is versionCode and versionName joined with no separator, as the
        // seeded preferences must match this install for the splash screen to treat it as a later
        // run.
        PackageInfo app = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        // left by an earlier run that signed in
        prefs().edit().putBoolean("FirstRun", false).putString("version", "" + app.versionCode + app.versionName)
                .putBoolean("FirstShowTutorial", false)
                .putString("Login", "cid@example.com").putString("Password", "secret").commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        waitFor("login screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash screen goes to the login screen, which must sign in by itself with the stored
        // credentials and open the main screen without any typing.
        Activity login = next(splash);
        assertTrue(login instanceof LoginActivity);
        waitForStart(login, TabViewActivity.class);
        assertTrue(server.account("cid@example.com").loggedIn());
    }

    @Test
    @Config(qualifiers = "w640dp-h400dp-land-xhdpi")
    public void aTabletScreenGetsTheTabletLoginFrame() {
        // 1280 x 800 pixels at 320 dpi: 4 x 2.5, a diagonal of 4.7 against the tablet threshold of 4.5
        LoginActivity login = loginScreen();
        View frame = login.findViewById(R.id.loginLayout);
        waitFor("laid out", () -> frame.getWidth() > 0);
        // The login frame must take the tablet layout's fixed width of 500 pixels.
        assertEquals("the tablet frame's width", 500, frame.getWidth());
    }

    @Test
    public void createAccountOpensBrowser() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.createAccountButton).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The create-account button opens the create_account_url string resource in a browser
        // through ACTION_VIEW.
        assertEquals(login.getString(R.string.create_account_url), browser.getDataString());
    }

    @Test
    public void storageNotMountedShowsAlertAndGoesNoFurther() {
        // With external storage removed, the splash screen must stop at its alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        waitFor("idle", () -> true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(splash.getString(R.string.sdcard_not_found), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // No scheduled alarm means the splash screen also did not set up the relaunch that a first
        // start uses.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void screensOpenedWithoutAModelAskForLoginAndClose() {
        // No sign-in has happened in this test, so there is no model instance.
        assertNull(AOSModel.getInstance());
        for (Class<? extends Activity> type : Arrays.asList(BoxListActivity.class, EmailSelectorActivity.class,
                MainPreferenceActivity.class, SettingsActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            // Each screen finishes during setup and asks for the login screen instead.
            assertTrue(type.getSimpleName(), screen.get().isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            // Each screen is taken through the rest of its lifecycle before the next type is
            // built.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void olderLoginScreenDestroyedLeavesTheNewerOnesBackground() {
        ActivityController<LoginActivity> older = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity newer = loginScreen();
        // The older screen is destroyed after the newer one exists; destroying it must not recycle
        // the background bitmap the newer screen still shows.
        older.pause().stop().destroy();
        BitmapDrawable background = (BitmapDrawable) newer.findViewById(R.id.stretchedPanel).getBackground();
        assertFalse(background.getBitmap().isRecycled());
    }
}
