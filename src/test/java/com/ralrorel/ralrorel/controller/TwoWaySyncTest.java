package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.PreviewTest;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.lanlenex.AOSFilesystemObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import storageservice.StorageServer;

/** Two-way sync: a file opened from the magic folder and changed on the phone goes back up, against the stand-in. */
public class TwoWaySyncTest extends AppHost {
    /**
     * Each test takes a fresh login from this counter, so no test sees another's magic box.
     */
    private static int accounts = 0;
    private String login;
    private StorageServer.Box magic;
    private ActivityController<TabViewActivity> main;
    private FileBrowserActivity browser;

    @Before
    public void newAccount() throws Exception {
        login = "tw" + (++accounts) + "@example.test";
        magic = server().addAccount(login, "pw").addMagicBox();
        // Queries to the MediaStore authority go to PreviewTest's provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PreviewTest.MediaStoreProvider());
        // An ACTION_VIEW activity for image/jpeg in the default category, so opening a picture
        // finds an app to hand it to.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Signs in through the login screen; the magic folder's browser once it lists count items. */
    private void signIn(int count) {
        LoginActivity screen = signInAs(login, "pw");
        // Built from the login screen's started intent and kept as a controller, so it can be
        // paused and resumed later.
        main = Robolectric.buildActivity(TabViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        browser = (FileBrowserActivity) AOSModel.getInstance().getMagicBrowser();
        waitFor("listing", () -> browser.getListAdapter().getCount() == count);
    }

    /**
     * Taps the picture in the magic folder and chooses "open" in the gallery it shows; returns the
     * copy the viewer was handed.
     */
    private File open(String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            if (((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, 0);
            }
        }
        Activity gallery = next(browser);
        shadowOf(gallery).clickMenuItem(R.id.open);
        Activity preview = next(gallery);
        waitFor("viewer", () -> preview.isFinishing());
        // The viewer is handed the local copy through its intent's data; its path is what the
        // tests change.
        return new File(shadowOf(preview).getNextStartedActivity().getData().getPath());
    }

    /** The version the magic folder's browser shows for the file; null while its upload is shown. */
    private String listedVersion(String name) {
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            AOSFilesystemObject item = (AOSFilesystemObject) browser.getListAdapter().getItem(i);
            // AOSVirtualFile rows are skipped, so a row shown for an upload under way never counts
            // as the listed version.
            if (item.getName().equals(name) && !(item instanceof AOSVirtualFile)) {
                return item.getVersion();
            }
        }
        return null;
    }

    /** Waits until the new version of the file is uploaded and the two-way sync has handed it to the browser. */
    private void waitForNewVersion(String path, String name) {
        waitPassing("the new version", () -> magic.versions(path).size() == 2);
        // The browser must show the version at index 0 of the server's list.
        waitPassing("the browser to show it", () -> magic.versions(path).get(0).equals(listedVersion(name)));
    }

    /** The user comes back to the app from the viewer. */
    private void backToTheApp() {
        // Changes to opened files are expected to be picked up on this return.
        main.pause().resume();
    }

    /** Writes the file as an editor on the phone saves it, a little later than it was opened. */
    private static void save(File file, byte[] data) throws IOException {
        long opened = file.lastModified();
        Files.write(file.toPath(), data);
        // Both files get the later time, so only unchanged content can keep same.jpg from going
        // up.
        file.setLastModified(opened + 5000);
    }

    @Test
    public void aChangedFileIsUploadedAsANewVersionAndAnUnchangedOneIsNot() throws IOException {
        magic.putFile("SYNC:/changed.jpg", jpeg(Color.RED));
        magic.putFile("SYNC:/same.jpg", jpeg(Color.GREEN));
        signIn(2);
        File changed = open("changed.jpg");
        File same = open("same.jpg");
        byte[] edited = jpeg(Color.BLUE);
        save(changed, edited);
        save(same, jpeg(Color.GREEN));   // saved without a change

        backToTheApp();
        waitForNewVersion("SYNC:/changed.jpg", "changed.jpg");
        assertArrayEquals(edited, magic.read("SYNC:/changed.jpg"));
        assertEquals(1, magic.versions("SYNC:/same.jpg").size());
        assertArrayEquals(edited, Files.readAllBytes(changed.toPath()));   // the user's file stays
        assertFalse(new File(changed.getPath() + "_1").exists());          // the copy uploaded is gone
    }

    @Test
    public void withTooLittleRoomForACopyTheFileItselfIsUploadedAndKept() throws IOException {
        magic.putFile("SYNC:/photo.jpg", jpeg(Color.RED));
        signIn(1);
        File photo = open("photo.jpg");
        byte[] edited = jpeg(Color.BLUE);
        save(photo, edited);
        // 100000 blocks with none free or available, so no copy of the file fits.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);   // the card is full

        backToTheApp();
        waitForNewVersion("SYNC:/photo.jpg", "photo.jpg");
        assertArrayEquals(edited, magic.read("SYNC:/photo.jpg"));
        // With no room for a copy, the upload comes from the user's own file, which must stay as
        // saved.
        assertArrayEquals(edited, Files.readAllBytes(photo.toPath()));
    }
}
