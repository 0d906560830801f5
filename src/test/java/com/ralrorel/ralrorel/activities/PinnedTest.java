/*
 * Robolectric tests of favourites. signIn creates box "b1" whose files hold "v1 " plus their path,
 * signs in, and stores the box and the main screen in fields that every helper after it relies on.
 * Files are pinned and unpinned through the long-press item menu, and the tests check three
 * things: the copies kept under "Ralrorel/" on external storage, the star shown on online rows,
 * and the favourites tab listing. Later tests change files on the server through the box field and
 * check that favourites checks, refreshes and opening a file bring the kept copies up to date.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenex.AOSBox;
import com.lanlenex.AOSFilesystemObject;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.InputDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import storageservice.StorageServer;

/** Favourites: pinning files and folders, keeping them on the phone, updating and unpinning them. */
public class PinnedTest extends AppHost {
    /**
     * Kept so that tests can change the server's files or key after sign-in.
     */
    private StorageServer.Box box;
    private TabViewActivity tabs;

    /** A fresh account with box "Documents", signed in on the main screen. */
    private void signIn(String... files) {
        // Each file's content is "v1 " plus its path, so "/a.txt" holds "v1 /a.txt", which the
        // waits below compare against.
        box = server().addAccount(SignIn.LOGIN, SignIn.PASSWORD).addBox("b1", "Documents", "filesystem");
        for (String path : files) {
            box.putFile(path, ("v1 " + path).getBytes(StandardCharsets.UTF_8));
        }
        // The cast assumes that the activity following sign-in is the main screen.
        tabs = (TabViewActivity) next(SignIn.signIn());
    }

    /**
     * The tests use index 2 for the storage tab and index 1 for the favourites tab.
     */
    private void tab(int index) {
        ViewGroup nav = tabs.findViewById(R.id.tab_navigator);
        nav.getChildAt(index).performClick();
    }

    /** The storage tab's browser on the root of "Documents". */
    private FileBrowserActivity openBox() {
        return openBox(null);
    }

    /** The same, the box's key typed into the key dialog when one is given. */
    private FileBrowserActivity openBox(String key) {
        tab(2);
        ListView list = AOSModel.getInstance().getOnlineBrowser().findViewById(R.id.boxListView);
        waitFor("boxes", () -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches the box name "b1", not its display name; the view passed is null, and the
            // loop keeps going after a match.
            if ("b1".equals(((AOSBox) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, 0);
            }
        }
        // The key dialog is expected only when a key is given; the key is typed into it and OK is
        // pressed.
        if (key != null) {
            waitFor("key dialog", () -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
            ((InputDialog) ShadowDialog.getLatestDialog()).getKeyEdit().setText(key);
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        }
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser();
        GridView grid = browser.findViewById(R.id.fileGridView);
        // Waits for at least one entry, so the box must not be empty.
        waitFor("listing", () -> grid.getCount() > 0);
        return browser;
    }

    /** The favourites tab's browser, listed. */
    private FileBrowserActivity favourites() {
        tab(1);
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getLocalBrowser();
        // Done once the favourites browser is no longer refreshing.
        waitFor("favourites listed", () -> !browser.IsRefreshing());
        return browser;
    }

    private static View row(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        // Only rows that are laid out are searched; null means no row shows the name, which lets
        // waits test for an entry's absence.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static boolean starred(FileBrowserActivity browser, String name) {
        // Throws a NullPointerException if no row shows the name.
        return row(browser, name).findViewById(R.id.favoriteImageView).getVisibility() == View.VISIBLE;
    }

    private static void tap(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        View row = row(browser, name);
        grid.performItemClick(row, grid.getPositionForView(row), 0);
    }

    /** Long-presses the item and chooses the item-menu entry with the given title. */
    private static void itemMenu(FileBrowserActivity browser, String name, int title) {
        // The long press opens a list dialog; its entries are matched against the text of the
        // given string resource, and the method throws if none matches.
        row(browser, name).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = browser.getString(title);
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no item menu entry " + wanted + " for " + name);
    }

    private static File kept(String path) {
        // kept("") is the "Ralrorel" folder itself, whose contents are listed in one of the tests.
        return new File(Environment.getExternalStorageDirectory(), "Ralrorel/" + path);
    }

    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void pinnedFileIsKeptStarredListedAndOpenedFromThePhone() throws Exception {
        signIn("/a.txt", "/b.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "a.txt", R.string.pin);
        waitFor("the pinned copy", () -> "v1 /a.txt".equals(text(kept("a.txt"))));
        assertTrue(starred(online, "a.txt"));
        assertFalse(starred(online, "b.txt"));

        FileBrowserActivity favourites = favourites();
        waitFor("a.txt listed", () -> row(favourites, "a.txt") != null);
        assertNull(row(favourites, "b.txt"));

        // A viewer for any file, so that the preview hands the file on.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The count of "recv" requests before the tap; an equal count afterwards means the file
        // was opened from the phone without a download.
        int downloads = server().requestCount("recv");
        tap(favourites, "a.txt");
        // The first started activity is the preview, which is started here; the intent it starts
        // next is the VIEW intent.
        start(shadowOf(favourites).getNextStartedActivity());
        Intent view = shadowOf(favourites).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file handed on is the pinned copy on the phone.
        assertEquals(kept("a.txt").getAbsolutePath(), view.getData().getPath());
        assertEquals(downloads, server().requestCount("recv"));
    }

    @Test
    public void pinnedFolderKeepsItsFilesAndIsListedWithThem() {
        signIn("/docs/a.txt", "/docs/b.txt", "/c.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "c.txt", R.string.pin);
        itemMenu(online, "docs", R.string.pin);
        // The folder's files are kept under "docs/", and c.txt sits at the top level.
        waitFor("the files kept", () -> "v1 /docs/a.txt".equals(text(kept("docs/a.txt")))
                && "v1 /docs/b.txt".equals(text(kept("docs/b.txt"))) && kept("c.txt").exists());
        assertTrue(starred(online, "docs"));
        assertTrue(starred(online, "c.txt"));

        FileBrowserActivity favourites = favourites();
        GridView grid = favourites.findViewById(R.id.fileGridView);
        waitFor("docs and c.txt listed", () -> grid.getCount() == 2 && row(favourites, "c.txt") != null);
        // The folder comes before the file in the favourites list.
        assertEquals("docs", ((AOSFilesystemObject) grid.getItemAtPosition(0)).getName()); // folders first
        tap(favourites, "docs");
        waitFor("its files listed", () -> row(favourites, "a.txt") != null && row(favourites, "b.txt") != null);
        // Inside the pinned folder, exactly its two files are listed.
        assertEquals(2, grid.getCount());
    }

    /** A file already opened on the phone is copied at once into its pinned folder's place. */
    @Test
    public void pinnedFolderTakesTheOpenedCopyIntoItsPlace() {
        signIn("/docs/a.txt");
        FileBrowserActivity online = openBox();
        tap(online, "docs");
        waitFor("docs listed", () -> row(online, "a.txt") != null);
        // Opening a.txt first leaves a copy on the phone before its folder is pinned.
        tap(online, "a.txt");
        Activity preview = next(online);
        waitFor("a.txt opened", preview::isFinishing);
        // Back through the parent leaves "docs" for the root listing.
        online.getParent().onBackPressed();
        waitFor("root listed", () -> row(online, "docs") != null);
        itemMenu(online, "docs", R.string.pin);
        // Waits for a copy in either place, so the assertions below decide where it landed instead
        // of the wait timing out.
        waitFor("a copy kept", () -> kept("docs/a.txt").exists() || kept("a.txt").exists());
        assertEquals("v1 /docs/a.txt", text(kept("docs/a.txt")));
        assertFalse(kept("a.txt").exists());
    }

    /** The properties screen's check box pins the file, once, when the screen is left. */
    @Test
    public void propertiesCheckBoxPinsTheFileOnce() {
        signIn("/a.txt", "/b.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "a.txt", R.string.properties);
        ActivityController<PropertiesActivity> properties =
                Robolectric.buildActivity(PropertiesActivity.class, shadowOf(online).getNextStartedActivity()).setup();
        CheckBox pinned = properties.get().findViewById(R.id.pinnedBox);
        assertFalse(pinned.isChecked());
        pinned.performClick();
        // The pin is expected when the screen is left, so the check box is clicked, Back is
        // pressed and the activity is run down to destroy.
        properties.get().onBackPressed();
        properties.pause().stop().destroy();
        waitFor("the pinned copy", () -> kept("a.txt").exists());
        itemMenu(online, "b.txt", R.string.pin);
        waitFor("the next pinned copy", () -> kept("b.txt").exists());
        // The kept folder holds exactly these two names, so a.txt was copied only once.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(Arrays.asList(kept("").list())));
    }

    @Test
    public void newerVersionOnTheServiceReplacesThePinnedCopy() {
        signIn("/a.txt");
        itemMenu(openBox(), "a.txt", R.string.pin);
        waitFor("the pinned copy", () -> "v1 /a.txt".equals(text(kept("a.txt"))));
        // Only the server's file changes; opening the favourites tab must fetch "v2" into the kept
        // copy.
        box.putFile("/a.txt", "v2".getBytes(StandardCharsets.UTF_8));
        favourites();
        waitFor("the newer copy", () -> "v2".equals(text(kept("a.txt"))));
    }

    /** A check made while nothing was pinned leaves later checks free: opening the file fetches its newer copy. */
    @Test
    public void checkWithNothingPinnedLetsTheNextCheckRun() {
        signIn("/a.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "a.txt", R.string.pin);
        waitFor("the pinned copy", () -> "v1 /a.txt".equals(text(kept("a.txt"))));
        box.putFile("/a.txt", "v2".getBytes(StandardCharsets.UTF_8));
        // Opening the file from the online browser must also bring the kept copy up to "v2".
        tap(online, "a.txt");
        next(online);
        waitFor("the newer copy", () -> "v2".equals(text(kept("a.txt"))));
    }

    /** The check after a folder changed still runs: its new files are pinned, later versions fetched. */
    @Test
    public void pinnedFolderFollowsTheServiceAgainAndAgain() {
        signIn("/docs/a.txt");
        itemMenu(openBox(), "docs", R.string.pin);
        waitFor("the folder's file kept", () -> "v1 /docs/a.txt".equals(text(kept("docs/a.txt"))));
        // A file added to the pinned folder on the server must be kept once the favourites tab is
        // opened.
        box.putFile("/docs/b.txt", "new".getBytes(StandardCharsets.UTF_8));
        FileBrowserActivity favourites = favourites();
        waitFor("the new file kept", () -> "new".equals(text(kept("docs/b.txt"))));
        box.putFile("/docs/a.txt", "v2".getBytes(StandardCharsets.UTF_8));
        // The refresh menu item runs another check, which must fetch the newer a.txt.
        favourites.clickMenuItem(R.id.refresh);
        waitFor("the newer copy", () -> "v2".equals(text(kept("docs/a.txt"))));
    }

    /** In an encrypted box too, a pinned folder's new file on the service is kept. */
    @Test
    public void pinnedFolderOfAnEncryptedBoxTakesItsNewFiles() {
        signIn("/docs/a.txt");
        // The key is set after the files are added, so openBox must type "k1" into the key dialog.
        box.setKey("k1");
        itemMenu(openBox("k1"), "docs", R.string.pin);
        waitFor("the folder's file kept", () -> "v1 /docs/a.txt".equals(text(kept("docs/a.txt"))));
        box.putFile("/docs/b.txt", "new".getBytes(StandardCharsets.UTF_8));
        favourites();
        waitFor("the new file kept", () -> "new".equals(text(kept("docs/b.txt"))));
    }

    @Test
    public void unpinnedFileLeavesThePhoneAndTheFavourites() {
        signIn("/a.txt");
        itemMenu(openBox(), "a.txt", R.string.pin);
        waitFor("the pinned copy", () -> kept("a.txt").exists());
        FileBrowserActivity favourites = favourites();
        waitFor("a.txt listed", () -> row(favourites, "a.txt") != null);
        itemMenu(favourites, "a.txt", R.string.unpin);
        waitFor("a.txt no longer listed", () -> row(favourites, "a.txt") == null);
        // Unpinning deletes the kept copy as well, and with nothing left the empty-favourites
        // layout is shown.
        assertFalse(kept("a.txt").exists());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.emptyFavoriteLayout).getVisibility());
    }

    /** Signed out by the service (its password changed elsewhere), the account's favourites are not the next account's. */
    @Test
    public void nextAccountSeesNoneOfTheLastAccountsFavourites() {
        signIn("/a.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "a.txt", R.string.pin);
        waitFor("the pinned copy", () -> kept("a.txt").exists());
        // The same login is added again with another password; toggling the network then leads to
        // sign-out, seen when the stored "Password" preference is gone.
        server().addAccount(SignIn.LOGIN, "changed");
        setNetwork(false);
        setNetwork(true);
        waitFor("signed out", () -> !AOSModel.getInstance().getAppPreffs().contains("Password"));
        server().addAccount("next@example.test", "pw");
        // A second account signs in on the same device, and its favourites must be empty.
        tabs = (TabViewActivity) next(signInAs("next@example.test", "pw"));
        FileBrowserActivity favourites = favourites();
        waitFor("empty favourites", () -> favourites.findViewById(R.id.emptyFavoriteLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, ((GridView) favourites.findViewById(R.id.fileGridView)).getCount());
    }

    /** Unpinning a folder pinned under another name, as one of its name was pinned first, takes its own files only. */
    @Test
    public void unpinnedFolderLeavesTheSameNamedPinnedFolder() {
        signIn("/a/docs/x.txt", "/b/docs/y.txt");
        FileBrowserActivity online = openBox();
        tap(online, "a");
        waitFor("a listed", () -> row(online, "docs") != null);
        itemMenu(online, "docs", R.string.pin);
        online.getParent().onBackPressed();
        waitFor("root listed", () -> row(online, "b") != null);
        tap(online, "b");
        waitFor("b listed", () -> row(online, "docs") != null);
        itemMenu(online, "docs", R.string.pin);
        // Both folders are named "docs"; the second one pinned is kept as "docs (1)".
        waitFor("the files kept", () -> kept("docs/x.txt").exists() && kept("docs (1)/y.txt").exists());
        // The unpin is chosen from b's listing, so only "docs (1)" may go, while a's copy stays.
        itemMenu(online, "docs", R.string.unpin);
        waitFor("its file gone", () -> !kept("docs (1)/y.txt").exists());
        assertTrue(kept("docs/x.txt").exists());
    }

    /** With a pinned folder listed first, the multi-selection toggle unpins the chosen files, the item menu the folder. */
    @Test
    public void favouritesWithAFolderUnpinByToggleAndItemMenu() {
        signIn("/docs/a.txt", "/c.txt", "/d.txt");
        FileBrowserActivity online = openBox();
        itemMenu(online, "docs", R.string.pin);
        itemMenu(online, "c.txt", R.string.pin);
        itemMenu(online, "d.txt", R.string.pin);
        waitFor("copies kept", () -> kept("docs/a.txt").exists() && kept("c.txt").exists() && kept("d.txt").exists());
        FileBrowserActivity favourites = favourites();
        waitFor("all listed", () -> row(favourites, "docs") != null && row(favourites, "c.txt") != null && row(favourites, "d.txt") != null);

        // Turns on multi-selection and selects c.txt; onPrepareMenu is called before the pin
        // item's visibility is read.
        favourites.clickMenuItem(R.id.multiselect);
        tap(favourites, "c.txt");
        favourites.onPrepareMenu();
        assertTrue(favourites.getMenu().findItem(R.id.pin).isVisible());
        // In favourites, this item unpins the selected file only, so d.txt stays.
        favourites.clickMenuItem(R.id.pin);
        waitFor("c.txt no longer listed", () -> row(favourites, "c.txt") == null);
        assertFalse(kept("c.txt").exists());
        assertTrue(kept("d.txt").exists());

        itemMenu(favourites, "docs", R.string.unpin);
        waitFor("docs no longer listed", () -> row(favourites, "docs") == null);
        // Unpinning the folder from the item menu removes its whole kept folder.
        assertFalse(kept("docs").exists());
        assertNotNull(row(favourites, "d.txt"));
    }
}
