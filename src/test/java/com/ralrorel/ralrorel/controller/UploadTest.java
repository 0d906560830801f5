package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.PickerActivity;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSRegularFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import storageservice.StorageServer;

/** Uploads from the phone: the browser's upload action, the picker, the upload managers, the stand-in. */
public class UploadTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Box magic;
    private int pickerRequest;

    @Before
    public void newAccount() {
        login = "up" + (++accounts) + "@example.test";
        AOSModel.MagicBox = null;   // static: left by an earlier test of this JVM
        magic = server().addAccount(login, "pw").addMagicBox();
    }

    /** Signs in and returns the magic folder's browser once its root is listed. */
    private FileBrowserActivity magicFolder() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginEditText)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("pw");
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("sign-in", () -> shadowOf(screen).peekNextStartedActivity() != null);
        next(screen);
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

    private static boolean looksPending(View row) {
        return ((ImageView) row.findViewById(R.id.fileImageView)).getImageAlpha() == 127
                && row.findViewById(R.id.inProgressImageView).getVisibility() == View.VISIBLE;
    }

    /** Waits while letting the app's delays pass (the upload queue pauses 2 s between items). */
    private static void waitPassing(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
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
        synchronized (server) {     // the stand-in holds every request until released
            pickerRow(picker, "notes.txt").findViewById(R.id.image_and_textview).performClick();
            returnResult(browser, picker);
            waitFor("the PUT", () -> server.requestCount("backup") == requests + 2);
            waitFor("progress", () -> browser.getString(R.string.file_saving).equals(description(row(browser, "notes.txt"))));
            assertTrue(item(browser, "notes.txt") instanceof AOSVirtualFile);
            assertTrue(looksPending(row(browser, "notes.txt")));
        }
        waitFor("the file", () -> isFile(item(browser, "notes.txt")));
        assertFalse(looksPending(row(browser, "notes.txt")));
        assertEquals("hello", new String(magic.read("SYNC:/notes.txt"), StandardCharsets.UTF_8));
    }
}
