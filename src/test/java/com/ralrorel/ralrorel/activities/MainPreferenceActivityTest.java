/*
 * Exercises the settings tab under Robolectric against the local storage server. Each test signs
 * in a new account, switches the tab navigator to settings and taps preference rows through the
 * list adapter as a user would, confirming dialogs where asked. The checks cover summaries built
 * from account data and local files, sign-out, the cache, the upgrade address online and offline,
 * the tutorial, the share text and the older settings screen. The helpers are package-static so
 * other tests can call them.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FolderSortModes;
import com.lanlenex.ApiHelper;
import com.lanlenex.FileUtilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

public class MainPreferenceActivityTest extends AppHost {

    /** Each test signs in with a new account. */
    @Before
    public void newProcessAndAccount() {
        SignIn.newAccount();
    }

    /** The main screen after sign-in, switched to its settings tab with the navigator. */
    static MainPreferenceActivity settingsTab(LoginActivity signedIn) {
        TabViewActivity tabs = (TabViewActivity) next(signedIn);
        ViewGroup nav = tabs.findViewById(R.id.tab_navigator);
        // The settings tab is found by its tag rather than by its child index.
        nav.findViewWithTag(TabViewActivity.SettingsTabID).performClick();
        // The settings screen lives inside the tab host, looked up by the same tab id.
        return (MainPreferenceActivity) tabs.getLocalActivityManager().getActivity(TabViewActivity.SettingsTabID);
    }

    /** Taps the preference's row in the settings list. */
    static void click(MainPreferenceActivity settings, String key) {
        // The condition is already true; the call is there for what waitFor does around its check,
        // not to wait on a state.
        waitFor("settings list", () -> true);
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison: the row must hold this very Preference object.
            if (adapter.getItem(i) == preference) {
                // Passes the row's view, position and id, as a real tap on the list would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key + " is not in the list");
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("confirmation", () -> true);
    }

    static Intent nextStarted(MainPreferenceActivity settings) {
        // Peek leaves the intent queued; the get then consumes it.
        waitFor("an activity to start", () -> shadowOf(settings).peekNextStartedActivity() != null);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void summariesShowAccountStorageExpiryPinnedCacheAndVersion() throws IOException {
        // 10L << 30 is 10 GiB of storage, with an expiry in 2031.
        server.account(SignIn.LOGIN).setStorage(10L << 30, "2031-03-15T12:00:00");
        // 3 << 20 is a 3 MiB file, 3145728 bytes, which the storage summary must report as used.
        server.account(SignIn.LOGIN).addBox("b1", "Documents", "filesystem").putFile("/a.bin", new byte[3 << 20]);
        LoginActivity login = SignIn.signIn();
        ManageSpaceActivityTest.write(new File(AOSModel.getInstance().getPinnedPath(), "docs/p.txt"));

        MainPreferenceActivity settings = settingsTab(login);
        String used = settings.getString(R.string.space_used_only_format, FileUtilities.formatFileSize(settings, 3 << 20));
        waitFor("storage summary", () -> used.equals(String.valueOf(settings.findPreference("online_storage").getSummary())));
        assertEquals(SignIn.LOGIN, settings.findPreference("Login").getSummary());
        assertTrue(settings.findPreference("expiration_date").getSummary().toString().contains("2031"));
        // After the one pinned file is written, the pinned size must read 1000 bytes.
        assertEquals(FileUtilities.formatFileSize(settings, 1000), settings.findPreference("pinned_files_size").getSummary());
        // The cache summary shows 1024L << 20 bytes, formatted with the extra true flag.
        assertEquals(FileUtilities.formatFileSize(settings, 1024L << 20, true), settings.findPreference("CacheSize").getSummary());
        assertEquals("1.0", settings.findPreference("app_ver").getSummary());
    }

    @Test
    public void signOutEndsTheSessionForgetsTheAccountAndOpensLogin() {
        MainPreferenceActivity settings = settingsTab(SignIn.signIn());
        SharedPreferences preferences = AOSModel.getInstance().getAppPreffs();
        assertTrue(server.account(SignIn.LOGIN).loggedIn());
        // Counts taken before sign-out, so the checks below compare differences.
        int logouts = server.requestCount("logout");
        int logins = server.requestCount("login");

        click(settings, "log_out");
        confirm();
        waitFor("the session to end", () -> !server.account(SignIn.LOGIN).loggedIn());
        // Sign-out must remove each of these five stored keys.
        for (String key : new String[] {"Login", "Password", "FreeSpace", "StorageSize", "ExpirationDate"}) {
            assertFalse(key, preferences.contains(key));
        }
        Intent login = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        start(login);
        // A few seconds on the login screen: a repeated sign-out would log out, sign in and ask
        // for the login screen again.
        long until = System.currentTimeMillis() + 5000;
        waitPassing("5 s on the login screen", () -> System.currentTimeMillis() > until);
        // Exactly one logout and no new login during those seconds.
        assertEquals(logouts + 1, server.requestCount("logout"));
        assertEquals(logins, server.requestCount("login"));
        // The settings screen starts nothing further.
        assertNull(shadowOf(settings).peekNextStartedActivity());
    }

    @Test
    public void clearsTheCacheAfterConfirmationAndSetsTheCacheLimit() throws IOException {
        MainPreferenceActivity settings = settingsTab(SignIn.signIn());
        AOSModel model = AOSModel.getInstance();
        File cached = ManageSpaceActivityTest.write(new File(model.getCachePath(), "a.cache"));

        click(settings, "clear_local_cache");
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(cached.exists());
        confirm();
        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        click(settings, "CacheSize");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 of the size list is the 100 MB choice, per the checks below.
        sizes.getListView().performItemClick(null, 1, 0);
        // The list closes its dialog through a post to the dialog's window that Robolectric leaves
        // unrun; the phone would dismiss it now.
        sizes.dismiss();
        waitFor("new size", () -> true);
        // Stored as whole megabytes: 100, which is 100L << 20 = 104857600 bytes.
        assertEquals(100, model.getAppPreffs().getInt("CacheSize", 0));
        assertEquals(FileUtilities.formatFileSize(settings, 100L << 20, true), settings.findPreference("CacheSize").getSummary());
        // Reaches through private fields by name; renaming any of them breaks this test.
        Object cache = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(model, "manager"), "fileFeeder"), "CM");
        // The live cache object must take the new size too, not only the stored preference.
        assertEquals(100L << 20, (long) ReflectionHelpers.callInstanceMethod(cache, "getSize"));
    }

    @Test
    public void upgradeOpensTheAutologinAddressOrOfflineTheServiceAddress() {
        MainPreferenceActivity settings = settingsTab(SignIn.signIn());
        click(settings, "upgrade_account");
        Intent browser = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Online, the address is the server's host plus "/account?token=".
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.host() + "/account?token="));

        setNetwork(false);
        click(settings, "upgrade_account");
        // Offline, it falls back to ApiHelper.host followed by ApiHelper.sufix.
        assertEquals(ApiHelper.host + ApiHelper.sufix, nextStarted(settings).getDataString());
    }

    @Test
    public void getStartedShowsTheTutorialWithoutSignInAndTellFriendsSharesTheText() {
        MainPreferenceActivity settings = settingsTab(SignIn.signIn());
        click(settings, "get_started");
        TutorialActivity tutorial = (TutorialActivity) start(nextStarted(settings));
        // Opened from settings, the tutorial does not show its login button.
        assertNotEquals(View.VISIBLE, tutorial.findViewById(R.id.loginButton).getVisibility());

        click(settings, "tell_friends");
        Intent chooser = nextStarted(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.tell_friends_email_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsEntryOpensTheOlderSettingsScreenWhoseChangeTakesEffect() {
        MainPreferenceActivity settings = settingsTab(SignIn.signIn());
        click(settings, "settings");
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, nextStarted(settings)).setup();
        screen.get().findViewById(R.id.listFoldersCheckBox).performClick();
        // The pause is where the older screen applies the checkbox change, expected to be
        // folder-first sorting.
        screen.pause();
        assertEquals(FolderSortModes.FOLDERFIRST, AOSModel.getInstance().getFolderSortMode());
    }
}
