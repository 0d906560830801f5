package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.PickerActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSRegularFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import storageservice.StorageServer;

/** Uploads from the phone: the browser's upload action, the picker, the upload managers, the stand-in. */
public class UploadTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Box magic;
    private int pickerRequest;
    private ActivityController<TabViewActivity> tabs;

    @Before
    public void newAccount() {
        login = "up" + (++accounts) + "@example.test";
        magic = server().addAccount(login, "pw").addMagicBox();
    }

    /** Signs in and returns the magic folder's browser once its root is listed. */
    private FileBrowserActivity magicFolder() {
        LoginActivity screen = signInAs(login, "pw");
        tabs = Robolectric.buildActivity(TabViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getMagicBrowser();
        waitFor("magic folder", () -> AOSModel.getInstance().getMagicBrowserController().getState()
                == FileBrowserController.FileBrowserStates.FOLDERLIST_FINISHED);
        return browser;
    }

    /** A file on the phone's external storage, with its folders. */
    private static File phoneFile(String path, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Chooses "upload" in the browser's menu and starts the picker it asks for. */
    private PickerActivity openPicker(FileBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.add_item);
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), request.intent.getComponent().getClassName());
        pickerRequest = request.requestCode;
        PickerActivity picker = (PickerActivity) start(request.intent);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Hands the picker's result to the browser's tab group, as the system does when it finishes. */
    private void returnResult(FileBrowserActivity browser, PickerActivity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(browser.getParent()).callOnActivityResult(pickerRequest,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's row showing the name. */
    private static View pickerRow(PickerActivity picker, String name) {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in the picker");
    }

    private static int position(FileBrowserActivity browser, String name) {
        FileListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((AOSFilesystemObject) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static AOSFilesystemObject item(FileBrowserActivity browser, String name) {
        int i = position(browser, name);
        return i < 0 ? null : (AOSFilesystemObject) browser.getListAdapter().getItem(i);
    }

    /** The browser's row for the name, as its adapter draws it. */
    private static View row(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        return browser.getListAdapter().getView(position(browser, name), null, grid);
    }

    private static String description(View row) {
        return ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString();
    }

    /** Faded, with the in-progress mark: an upload not finished yet. */
    private static boolean looksPending(View row) {
        return ((ImageView) row.findViewById(R.id.fileImageView)).getImageAlpha() == 127
                && row.findViewById(R.id.inProgressImageView).getVisibility() == View.VISIBLE;
    }

    private static boolean looksDone(View row) {
        return ((ImageView) row.findViewById(R.id.fileImageView)).getImageAlpha() == 255
                && row.findViewById(R.id.inProgressImageView).getVisibility() != View.VISIBLE;
    }


    private static boolean isFile(AOSFilesystemObject item) {
        return item instanceof AOSRegularFile && !(item instanceof AOSVirtualFile);
    }

    @Test
    public void oneFileUploadsIntoTheFolderShowingProgressThenStandsAsAFile() throws IOException {
        phoneFile("notes.txt", "hello");
        FileBrowserActivity browser = magicFolder();
        int requests = server.requestCount("backup");
        PickerActivity picker = openPicker(browser);
        AOSFilesystemObject uploading;
        synchronized (server) {     // the stand-in holds every request until released
            pickerRow(picker, "notes.txt").findViewById(R.id.image_and_textview).performClick();
            returnResult(browser, picker);
            waitFor("the upload", () -> server.requestCount("backup") == requests + 1);
            uploading = item(browser, "notes.txt");
            assertTrue(uploading instanceof AOSVirtualFile);
            assertTrue(looksPending(row(browser, "notes.txt")));
            assertEquals(browser.getString(R.string.to_be_uploaded), description(row(browser, "notes.txt")));
        }
        waitFor("the file", () -> isFile(item(browser, "notes.txt")));
        assertEquals(100, ((AOSVirtualFile) uploading).getProgress());
        assertTrue(looksDone(row(browser, "notes.txt")));
        assertEquals(requests + 2, server.requestCount("backup"));   // backup, then PUT
        assertEquals("hello", new String(magic.read("SYNC:/notes.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void checkedFilesAllUploadOneAfterAnother() throws IOException {
        phoneFile("a.txt", "first");
        phoneFile("b.txt", "not picked");
        phoneFile("c.txt", "second");
        FileBrowserActivity browser = magicFolder();
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, "a.txt").findViewById(R.id.checkBox).performClick();
        pickerRow(picker, "c.txt").findViewById(R.id.checkBox).performClick();
        picker.findViewById(R.id.uploadButton).performClick();
        returnResult(browser, picker);
        // The first may already be done; the second waits its turn.
        assertTrue(item(browser, "c.txt") instanceof AOSVirtualFile);

        waitPassing("both files", () -> isFile(item(browser, "a.txt")) && isFile(item(browser, "c.txt")));
        assertEquals("first", new String(magic.read("SYNC:/a.txt"), StandardCharsets.UTF_8));
        assertEquals("second", new String(magic.read("SYNC:/c.txt"), StandardCharsets.UTF_8));
        assertTrue(magic.versions("SYNC:/a.txt").get(0).compareTo(magic.versions("SYNC:/c.txt").get(0)) < 0);
        assertFalse(magic.exists("SYNC:/b.txt"));
        assertEquals(-1, position(browser, "b.txt"));
    }

    /** Picks the one file by tapping it and answers the question that its name already stands. */
    private void pickExisting(FileBrowserActivity browser, String name, int answer) {
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, name).findViewById(R.id.image_and_textview).performClick();
        returnResult(browser, picker);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void existingNameIsOverwrittenRenamedOrLeft() throws IOException {
        magic.putFile("SYNC:/report.txt", "old".getBytes(StandardCharsets.UTF_8));
        phoneFile("report.txt", "new");
        FileBrowserActivity browser = magicFolder();
        assertTrue(isFile(item(browser, "report.txt")));

        pickExisting(browser, "report.txt", AlertDialog.BUTTON_POSITIVE);     // overwrite
        waitPassing("a new version", () -> magic.versions("SYNC:/report.txt").size() == 2
                && isFile(item(browser, "report.txt")));
        assertEquals("new", new String(magic.read("SYNC:/report.txt"), StandardCharsets.UTF_8));

        pickExisting(browser, "report.txt", AlertDialog.BUTTON_NEUTRAL);      // rename
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.inputEditText)).setText("report 2.txt");
        nameDialog.findViewById(R.id.okButton).performClick();
        waitPassing("the renamed file", () -> isFile(item(browser, "report 2.txt")));
        assertEquals("new", new String(magic.read("SYNC:/report 2.txt"), StandardCharsets.UTF_8));
        assertEquals(2, magic.versions("SYNC:/report.txt").size());

        int requests = server.requestCount("backup");
        pickExisting(browser, "report.txt", AlertDialog.BUTTON_NEGATIVE);     // cancel
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(requests, server.requestCount("backup"));
        assertEquals(2, magic.versions("SYNC:/report.txt").size());
        assertTrue(isFile(item(browser, "report.txt")));
    }

    /** Picks the folders with their check boxes. */
    private void pickFolder(FileBrowserActivity browser, String... names) {
        PickerActivity picker = openPicker(browser);
        for (String name : names) {
            pickerRow(picker, name).findViewById(R.id.checkBox).performClick();
        }
        picker.findViewById(R.id.uploadButton).performClick();
        returnResult(browser, picker);
    }

    /** Answers the name clash question with "rename" and gives the new name. */
    private static void renameTo(String name) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.inputEditText)).setText(name);
        nameDialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void existingFolderNameRenamedKeepsTheTreeUnderTheNewName() throws IOException {
        magic.putFile("SYNC:/Album/old.txt", "kept".getBytes(StandardCharsets.UTF_8));
        phoneFile("Album/a.txt", "a");
        phoneFile("Album/Sub/c.txt", "c");
        FileBrowserActivity browser = magicFolder();
        pickFolder(browser, "Album");
        renameTo("Album 2");

        waitPassing("the tree", () -> magic.exists("SYNC:/Album 2/a.txt") && magic.exists("SYNC:/Album 2/Sub/c.txt"));
        assertFalse(magic.exists("SYNC:/Album/Sub"));
        assertTrue(magic.exists("SYNC:/Album/old.txt"));
    }

    /** Holds the folder worker at the log line named in {@code at} until the test releases it. */
    @Implements(Log.class)
    public static class WorkerHold extends ShadowLog {
        static String at;
        static final CountDownLatch reached = new CountDownLatch(1);
        static final CountDownLatch released = new CountDownLatch(1);

        @Implementation
        protected static int i(String tag, String msg) {
            if (msg.equals(at)) {
                reached.countDown();
                try {
                    released.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return ShadowLog.i(tag, msg);
        }
    }

    @Test
    @Config(shadows = WorkerHold.class)
    public void twoFoldersPickedTogetherGoUpWholeThoughTheSecondIsQueuedLate() throws IOException {
        magic.mkdirs("SYNC:/Trip");
        File album = phoneFile("Album/a.txt", "a").getParentFile();
        phoneFile("Trip/b.txt", "b");
        phoneFile("Trip/Day/c.txt", "c");
        FileBrowserActivity browser = magicFolder();
        // The worker is held where it uploads Album's files: Trip, renamed meanwhile, is queued late.
        WorkerHold.at = "uploadFiles(" + album.getPath() + ")";
        pickFolder(browser, "Album", "Trip");
        waitFor("Album's upload", () -> WorkerHold.reached.getCount() == 0);
        renameTo("Trip 2");
        WorkerHold.released.countDown();

        waitPassing("both trees", () -> magic.exists("SYNC:/Album/a.txt")
                && magic.exists("SYNC:/Trip 2/b.txt") && magic.exists("SYNC:/Trip 2/Day/c.txt"));
    }

    @Test
    public void folderTreeAppearsOnTheServiceAndInTheListing() throws IOException {
        phoneFile("Album/a.txt", "a");
        phoneFile("Album/b.txt", "b");
        phoneFile("Album/Sub/c.txt", "c");
        new File(Environment.getExternalStorageDirectory(), "Album/Sub/Empty").mkdirs();
        FileBrowserActivity browser = magicFolder();
        pickFolder(browser, "Album");
        assertTrue(looksPending(row(browser, "Album")));

        waitPassing("the tree", () -> magic.exists("SYNC:/Album/a.txt") && magic.exists("SYNC:/Album/b.txt")
                && magic.exists("SYNC:/Album/Sub/c.txt") && magic.exists("SYNC:/Album/Sub/Empty")
                && position(browser, "Album") >= 0 && looksDone(row(browser, "Album")));
        assertEquals("c", new String(magic.read("SYNC:/Album/Sub/c.txt"), StandardCharsets.UTF_8));

        GridView grid = browser.findViewById(R.id.fileGridView);
        grid.performItemClick(null, position(browser, "Album"), 0);
        waitFor("the folder", () -> position(browser, "a.txt") >= 0 && position(browser, "b.txt") >= 0
                && position(browser, "Sub") >= 0);
    }

    /** Long-presses the browser's row and chooses the menu item, as a user does. */
    private static void longPressAndChoose(FileBrowserActivity browser, String name, int menuItem) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.nameTextView);
            if (name.equals(label.getText().toString())) {
                shown = grid.getChildAt(i);
            }
        }
        assertTrue(shown.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == menuItem) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such item in the menu of " + name);
    }

    @Test
    public void cancelledUploadLeavesTheListingAndTheNextOneGoesOn() throws IOException {
        phoneFile("big.txt", "cancelled");
        phoneFile("next.txt", "next");
        FileBrowserActivity browser = magicFolder();
        int requests = server.requestCount("backup");
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, "big.txt").findViewById(R.id.checkBox).performClick();
        pickerRow(picker, "next.txt").findViewById(R.id.checkBox).performClick();
        picker.findViewById(R.id.uploadButton).performClick();
        synchronized (server) {
            returnResult(browser, picker);
            waitFor("the upload", () -> server.requestCount("backup") == requests + 1);
            longPressAndChoose(browser, "big.txt", R.id.cancel_upload);
            assertEquals(-1, position(browser, "big.txt"));
        }
        waitPassing("the next file", () -> isFile(item(browser, "next.txt")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("idle", () -> true);
        assertEquals(1, magic.versions("SYNC:/next.txt").size());
        assertFalse(magic.exists("SYNC:/big.txt"));
        assertEquals(-1, position(browser, "big.txt"));
    }

    @Test
    public void failedUploadIsReportedAndTheNextOneGoesOn() throws IOException {
        server.account(login).setStorage(50, null);     // room for "next.txt" only
        phoneFile("huge.txt", "more than fifty bytes do not fit into this small account at all");
        phoneFile("next.txt", "next");
        FileBrowserActivity browser = magicFolder();
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, "huge.txt").findViewById(R.id.checkBox).performClick();
        pickerRow(picker, "next.txt").findViewById(R.id.checkBox).performClick();
        picker.findViewById(R.id.uploadButton).performClick();
        returnResult(browser, picker);

        waitPassing("the next file", () -> isFile(item(browser, "next.txt")));
        assertFalse(magic.exists("SYNC:/huge.txt"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(browser.getString(R.string.renew_subscription_to_upload_data), shadowOf(error).getMessage().toString());
        waitFor("the listing", () -> position(browser, "huge.txt") == -1);
    }

    @Test
    public void editedCopyMeetingANewerVersionIsLeftWhenTheUserSaysNo() throws IOException {
        phoneFile("notes.txt", "mine");
        phoneFile("next.txt", "next");
        FileBrowserActivity browser = magicFolder();
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, "notes.txt").findViewById(R.id.image_and_textview).performClick();
        returnResult(browser, picker);
        waitPassing("the upload", () -> isFile(item(browser, "notes.txt")));

        // The app keeps a copy of what it uploaded; another app edits it while another device
        // uploads a newer version.
        File copy = AOSModel.getInstance().getTmpFile(AOSModel.MagicBox, "/SYNC:/", "notes.txt");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("mine, edited".getBytes(StandardCharsets.UTF_8));
        }
        copy.setLastModified(System.currentTimeMillis() + 60000);
        magic.putFile("SYNC:/notes.txt", "theirs".getBytes(StandardCharsets.UTF_8));
        tabs.pause().resume();      // back in the app: the edited copy is to go up
        waitPassing("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.upload_question), shadowOf(question).getMessage().toString());

        picker = openPicker(browser);       // an upload queued behind it
        pickerRow(picker, "next.txt").findViewById(R.id.image_and_textview).performClick();
        returnResult(browser, picker);
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitPassing("the next file", () -> isFile(item(browser, "next.txt")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("idle", () -> true);
        assertEquals("theirs", new String(magic.read("SYNC:/notes.txt"), StandardCharsets.UTF_8));
        assertEquals(2, magic.versions("SYNC:/notes.txt").size());
        assertEquals(1, magic.versions("SYNC:/next.txt").size());
    }

    @Test
    public void editedCopyWhoseFolderWasRemovedElsewhereGoesUpAllTheSame() throws IOException {
        magic.putFile("SYNC:/Docs/readme.txt", "r".getBytes(StandardCharsets.UTF_8));
        phoneFile("notes.txt", "mine");
        FileBrowserActivity browser = magicFolder();
        ((GridView) browser.findViewById(R.id.fileGridView)).performItemClick(null, position(browser, "Docs"), 0);
        waitFor("the folder", () -> position(browser, "readme.txt") >= 0);
        PickerActivity picker = openPicker(browser);
        pickerRow(picker, "notes.txt").findViewById(R.id.image_and_textview).performClick();
        returnResult(browser, picker);
        waitPassing("the upload", () -> isFile(item(browser, "notes.txt")));

        File copy = AOSModel.getInstance().getTmpFile(AOSModel.MagicBox, "/SYNC:/Docs/", "notes.txt");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("mine, edited".getBytes(StandardCharsets.UTF_8));
        }
        copy.setLastModified(System.currentTimeMillis() + 60000);
        magic.delete("SYNC:/Docs");     // another device removes the folder
        tabs.pause().resume();
        waitPassing("the edited copy", () -> magic.exists("SYNC:/Docs/notes.txt"));
        assertEquals("mine, edited", new String(magic.read("SYNC:/Docs/notes.txt"), StandardCharsets.UTF_8));
    }
}
