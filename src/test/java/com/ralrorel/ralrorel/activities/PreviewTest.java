/*
 * Drives the file browser as a user would, by tapping and long-pressing grid items, and checks
 * what reaches an installed viewer app, what the versions screen lists and opens, and what the
 * properties screen shows. Each test first puts files into a fresh account's magic box or a
 * filesystem box on the StorageServer. It then signs in through the login screen and waits for the
 * browser to list an exact number of items. The helpers chain in a fixed order: listing waits for
 * the grid, tap or itemMenu locates the item by name, next gives the screen that was started, and
 * viewed waits for that screen to finish before reading the intent it sent.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.VersionsAdapter;
import com.lanlenex.AOSBox;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.FileUtilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storageservice.StorageServer;

/** Opening a file from the browser, its versions and its properties, against the stand-in. */
public class PreviewTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Account account;
    private StorageServer.Box magic;

    /**
     * Runs before each test. It gives the test a new account with password "pw" and a magic box,
     * which the tests fill before they sign in.
     */
    @Before
    public void newAccount() {
        login = "pv" + (++accounts) + "@example.test";
        account = server().addAccount(login, "pw");
        magic = account.addMagicBox();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Signs in through the login screen and returns the main screen. */
    private TabViewActivity signIn() {
        return SignIn.mainScreen(login, "pw");
    }

    /** The magic folder's browser once it lists count items. */
    private FileBrowserActivity magicBrowser(int count) {
        signIn();
        // The model keeps the magic browser once signed in; the cast and the wait assume it is a
        // FileBrowserActivity that will settle at exactly count items.
        return listing((FileBrowserActivity) AOSModel.getInstance().getMagicBrowser(), count);
    }

    /** The storage tab's browser of the box, opened from the box list, once it lists count items. */
    private FileBrowserActivity storageBrowser(String displayName, int count) {
        TabViewActivity tabs = signIn();
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(2).performClick();
        ListView boxes = ((Activity) AOSModel.getInstance().getOnlineBrowser()).findViewById(R.id.boxListView);
        // The box list fills asynchronously, so items are only matched once at least one is shown.
        waitFor("box list", () -> boxes.getCount() > 0);
        for (int i = 0; i < boxes.getCount(); i++) {
            if (displayName.equals(((AOSBox) boxes.getItemAtPosition(i)).getDisplayName())) {
                // Every box whose display name matches is clicked; the click replaces the model's
                // online browser with that box's file browser, which the return line reads.
                boxes.performItemClick(boxes.getChildAt(i), i, boxes.getItemIdAtPosition(i));
            }
        }
        return listing((FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser(), count);
    }

    private static FileBrowserActivity listing(FileBrowserActivity browser, int count) {
        // The count must match exactly: a listing that settles at any other size never satisfies
        // the wait.
        waitFor("listing", () -> browser.getListAdapter().getCount() == count);
        return browser;
    }

    private static int position(FileBrowserActivity browser, String name) {
        // Linear scan by name; with duplicate names the first position wins, and a missing name
        // fails the test with that name in the message.
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            if (((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the item as a user does. */
    private static void tap(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        int i = position(browser, name);
        // The grid's children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position; for example, position 5 with position 3 at
        // the top is child 2.
        grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
    }

    /** Long-presses the item and picks the entry of its menu, as a user does. */
    private static void itemMenu(FileBrowserActivity browser, String name, int title) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the list out
        // The long press opens the item menu as an AlertDialog, which the next line reads as the
        // latest one shown.
        grid.getChildAt(position(browser, name) - grid.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched against the localized title string, so the resource id given
            // must be the exact text of a menu entry.
            if (browser.getString(title).equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(browser.getString(title) + " not in the item menu");
    }

    /** An installed viewer app for the type. */
    private static void installViewer(String type) throws Exception {
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        // ACTION_VIEW plus CATEGORY_DEFAULT plus the MIME type is what an implicit view intent for
        // that type needs to resolve, since startActivity adds the default category to implicit
        // intents.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Waits until the preview has handed the file to a viewer and returns the intent it sent. */
    private static Intent viewed(Activity preview) {
        // The preview finishing is taken as the sign that the file has been handed on, so the
        // started intent is read only after it.
        waitFor("viewer", () -> preview.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start.
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** Opens the file from the browser and returns what the viewer was handed. */
    private static Intent open(FileBrowserActivity browser, String name) {
        tap(browser, name);
        return viewed(next(browser));
    }

    private static byte[] content(Intent view) throws Exception {
        // The data URI's path is read as a local file, so this works only when the viewer is
        // handed a file-path URI.
        return Files.readAllBytes(new File(view.getData().getPath()).toPath());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void openFileHandsNewestVersionToViewer() throws Exception {
        magic.putFile("SYNC:/notes.txt", bytes("one"));
        FileBrowserActivity browser = magicBrowser(1);
        // Stored after the browser has listed the first content, so the assertion below shows that
        // opening fetches the current version and not the one listed.
        magic.putFile("SYNC:/notes.txt", bytes("two"));   // changed after the listing
        installViewer("text/plain");

        Intent view = open(browser, "notes.txt");
        assertEquals("text/plain", view.getType());
        assertArrayEquals(bytes("two"), content(view));
    }

    @Test
    public void openedCopyIsReusedWhileCurrent() throws Exception {
        magic.putFile("SYNC:/notes.txt", bytes("one"));
        FileBrowserActivity browser = magicBrowser(1);
        installViewer("text/plain");
        open(browser, "notes.txt");
        // Baseline of download requests taken after the first open. A second open of unchanged
        // content must add none, and a changed file must add exactly one.
        int downloads = server.requestCount("recv");

        assertArrayEquals(bytes("one"), content(open(browser, "notes.txt")));
        assertEquals(downloads, server.requestCount("recv"));

        magic.putFile("SYNC:/notes.txt", bytes("two"));
        assertArrayEquals(bytes("two"), content(open(browser, "notes.txt")));
        assertEquals(downloads + 1, server.requestCount("recv"));
    }

    @Test
    public void noViewerSaysSo() {
        // No viewer is installed for this extension, so the preview can only report that no
        // application was found.
        magic.putFile("SYNC:/data.xyz", bytes("?"));
        FileBrowserActivity browser = magicBrowser(1);
        tap(browser, "data.xyz");
        Activity preview = next(browser);
        waitFor("preview closed", () -> preview.isFinishing());
        assertEquals(preview.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSaysWhy() throws Exception {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", bytes("aaa"));
        box.putFile("b.txt", bytes("bbb"));
        // Two files, so the browser must list 2 items before it is used.
        FileBrowserActivity browser = storageBrowser("Documents", 2);
        installViewer("text/plain");

        tap(browser, "a.txt");
        // Zero free and available blocks are registered after the tap but before the preview
        // screen is taken, so the space check the preview makes sees a full card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);   // the card filled up
        Activity preview = next(browser);
        waitFor("preview closed", () -> preview.isFinishing());
        assertEquals(preview.getString(R.string.no_free_space_sd_title), ShadowToast.getTextOfLatestToast());

        mountStorage();
        tap(browser, "b.txt");
        // The file disappears between the tap and the preview's download, so the download fails on
        // the service side and the preview must report a connection problem.
        box.delete("b.txt");   // removed on the service meanwhile
        Activity second = next(browser);
        // The toast comes from the failed download, which finishes later than the screen opens;
        // hence the wait on its text before checking that the screen closes.
        waitFor("message", () -> second.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(second.isFinishing());
    }

    @Test
    public void versionsListedNewestFirstAndOpenOne() throws Exception {
        // Three uploads to the same path give three versions, oldest "one" and newest "three".
        for (String v : new String[] {"one", "two", "three"}) {
            magic.putFile("SYNC:/notes.txt", bytes(v));
        }
        FileBrowserActivity browser = magicBrowser(1);
        installViewer("text/plain");

        itemMenu(browser, "notes.txt", R.string.versions);
        VersionsActivity versions = (VersionsActivity) next(browser);
        ListView list = versions.findViewById(R.id.versionsListView);
        // Both counts are needed: the adapter may hold 3 items before the list has laid out 3
        // child views, and getChildAt(2) below needs the view.
        waitFor("versions", () -> list.getCount() == 3 && list.getChildCount() == 3);
        // Versions are compared as text to the second, in the same form magic.versions returns.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(format.format(((VersionsAdapter.Version) list.getItemAtPosition(i)).Version));
        }
        // The list must equal the server's versions in the same order, which by this test's name
        // is newest first.
        assertEquals(magic.versions("SYNC:/notes.txt"), shown);

        // Position 2 is the third and oldest entry, so the viewer must receive "one".
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertArrayEquals(bytes("one"), content(viewed(next(versions))));
        // a plain open afterwards is the newest again
        assertArrayEquals(bytes("three"), content(open(browser, "notes.txt")));
    }

    /**
     * The phone's media store as the app's Android versions kept it: it takes a picture's file path
     * (_data), which Robolectric's own media provider refuses.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each insert's values are kept in call order so a test can read what the app registered.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned id is the count after adding, so the first insert yields the URI with
            // /1 appended and the second /2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureIsCopiedToPicturesFolder() throws Exception {
        MediaStoreProvider gallery = new MediaStoreProvider();
        // Registering under MediaStore.AUTHORITY makes media-store inserts by the app reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        magic.putFile("SYNC:/photo.jpg", bytes("jpeg bytes"));
        FileBrowserActivity browser = magicBrowser(1);
        installViewer("image/jpeg");

        itemMenu(browser, "photo.jpg", R.string.versions);
        VersionsActivity versions = (VersionsActivity) next(browser);
        ListView list = versions.findViewById(R.id.versionsListView);
        waitFor("versions", () -> list.getCount() == 1);
        // The picture has one version, at position 0, and it is opened from the versions screen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent view = viewed(next(versions));

        // Opening a JPEG this way is expected to place the copy in the external Pictures directory
        // under its own name, and the viewer must be handed that copy.
        File copy = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), "photo.jpg");
        assertEquals(copy.getPath(), view.getData().getPath());
        assertEquals("image/jpeg", view.getType());
        assertArrayEquals(bytes("jpeg bytes"), content(view));
        // The app must register the copy with the media store by its absolute path in the DATA
        // column, which the provider above accepts.
        assertEquals(copy.getAbsolutePath(), gallery.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void propertiesOfFileAndFolder() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        // Uploading docs/report.txt also creates the docs folder, so the box root lists just 1
        // item; adding docs/sub gives docs 2 items.
        box.putFile("docs/report.txt", bytes("12345"));
        box.mkdirs("docs/sub");
        FileBrowserActivity browser = storageBrowser("Documents", 1);
        tap(browser, "docs");
        listing(browser, 2);

        itemMenu(browser, "report.txt", R.string.properties);
        Activity file = next(browser);
        assertEquals("report.txt", text(file, R.id.folderNameTextView));
        assertEquals("/Documents/docs/", text(file, R.id.parentFolderNameTextView));
        // A file's size, 5 bytes formatted by FileUtilities, is shown in the same text view that a
        // folder uses for its item count.
        assertEquals(FileUtilities.formatFileSize(file, 5), text(file, R.id.itemsCountTextView));
        assertTrue(text(file, R.id.modifiedDateTextView).length() > 0);
        assertTrue(text(file, R.id.lastBackupDateTextView).length() > 0);
        // Files show the pinned box, unchecked for a file never pinned, and hide frameLayout2.
        assertEquals(View.VISIBLE, file.findViewById(R.id.pinnedBox).getVisibility());
        assertFalse(((CheckBox) file.findViewById(R.id.pinnedBox)).isChecked());
        assertEquals(View.GONE, file.findViewById(R.id.frameLayout2).getVisibility());

        itemMenu(browser, "sub", R.string.properties);
        Activity folder = next(browser);
        assertEquals("sub", text(folder, R.id.folderNameTextView));
        assertEquals("/Documents/docs/", text(folder, R.id.parentFolderNameTextView));
        // Folders hide the count view and frameLayout1 instead.
        assertEquals(View.GONE, folder.findViewById(R.id.itemsCountTextView).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.frameLayout1).getVisibility());
        // The shared state is filled in after the screen opens, so the test waits for the text
        // rather than reading it at once.
        waitFor("shared state", () -> folder.getString(R.string.shared_no).equals(text(folder, R.id.sharedTextView)));
    }
}
