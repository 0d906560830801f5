/*
 * Tests Photo Sync, which keeps the phone's camera pictures and the magic box's "Photo Sync"
 * folder in step in both directions. Each test gets a fresh account from newAccount, puts files on
 * one or both sides, signs in and opens the settings tab with signInToSettings, and switches the
 * PhotoSync preference with tapPhotoSync. It then waits on the server's contents, the local
 * PhotoSync download folder and the model's sync flag. Several tests hold the server's lock, which
 * keeps its requests waiting, so that they can act at a known point between the app's folder check
 * and its listing or uploads.
 */
package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.MainPreferenceActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import storageservice.StorageServer;

/** Photo Sync: the phone's camera folder and the magic folder's "Photo Sync", against the stand-in. */
public class PhotoSyncTest extends AppHost {
    /**
     * The counter is static, so it keeps counting across the tests run in one JVM and each test
     * signs in with a login of its own.
     */
    private static int accounts = 0;
    private String login;
    private StorageServer.Box magic;
    private MainPreferenceActivity settings;

    @Before
    public void newAccount() {
        login = "ps" + (++accounts) + "@example.test";
        magic = server().addAccount(login, "pw").addMagicBox();
        // Clearing the folder also removes camera pictures and PhotoSync downloads left by an
        // earlier test.
        deleteAll(new File(AppHelper.getDCIMDir()));   // the app keeps its first test's folder for the JVM
    }

    /** Signs in through the login screen and opens the settings tab of the main screen. */
    private void signInToSettings() {
        LoginActivity screen = signInAs(login, "pw");
        TabViewActivity tabs = (TabViewActivity) next(screen);
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).findViewWithTag(TabViewActivity.SettingsTabID).performClick();
        // The settings screen runs as an activity embedded in the tab host, so it is fetched from
        // the host's LocalActivityManager.
        settings = (MainPreferenceActivity) tabs.getLocalActivityManager().getActivity(TabViewActivity.SettingsTabID);
        // Photo Sync is switched on only after the first listing of the magic folder has finished,
        // so each test starts from the same state.
        waitFor("the magic folder", () -> AOSModel.getInstance().getMagicBrowserController().getState()
                == FileBrowserController.FileBrowserStates.FOLDERLIST_FINISHED);
    }

    /** Taps the Photo Sync row of the settings, which turns it on or off. */
    private void tapPhotoSync() {
        // The settings list's adapter is not set straight away, so the test waits for it before
        // looking for the row.
        waitFor("the settings list", () -> settings.getListView().getAdapter() != null);
        Preference preference = settings.findPreference("PhotoSync");
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is found by comparing identity with the Preference object, because the row
            // position depends on what else the settings list holds.
            if (adapter.getItem(i) == preference) {
                // The click goes through the list's item-click path with a real row view, as a tap
                // does, so the preference switches itself.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no Photo Sync in the settings");
    }


    /** Lets ten seconds of the app's delays pass. */
    private static void letTimePass() {
        // In each of the 40 rounds, waitFor is called with a condition that is already met, and
        // then the main looper's clock moves on by 250 ms: 40 × 250 ms gives the ten seconds.
        for (int i = 0; i < 40; i++) {
            waitFor("time", () -> true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * Waits, without running the app, until an answer of the stand-in is queued for the main thread
     * (the SDK hands answers on through it).
     */
    private static void waitForAnswerToArrive() {
        // The deadline is 20 seconds of wall-clock time. After that the assertion below fails the
        // test.
        long end = System.currentTimeMillis() + 20000;
        // The main looper is idle while nothing is queued for it. The loop ends as soon as
        // something is queued.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out waiting for an answer", System.currentTimeMillis() < end);
            try {
                // The loop sleeps in real time instead of idling the looper, so the queued answer
                // stays unhandled.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean syncing() {
        return AOSModel.getInstance().isSyncInProgress();
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. Failed deletes are ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    private static File camera(String name) {
        return new File(AppHelper.getCameraDir(), name);
    }

    private static File downloaded(String name) {
        // Downloaded pictures go to a PhotoSync folder under DCIM, not to the camera folder.
        return new File(AppHelper.getDCIMDir() + "/PhotoSync", name);
    }

    private static File write(File file, byte[] data) throws IOException {
        // The parent folders are created first, so the camera folder need not exist beforehand.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void turnedOnItUploadsCameraPicturesIntoANewPhotoSyncFolder() throws IOException {
        byte[] picture = jpeg(Color.RED);
        write(camera("a.jpg"), picture);
        signInToSettings();
        tapPhotoSync();
        waitPassing("the upload", () -> magic.exists("SYNC:/Photo Sync/a.jpg"));
        // The server's copy must match the local picture byte for byte.
        assertArrayEquals(picture, magic.read("SYNC:/Photo Sync/a.jpg"));
        waitPassing("the end of the sync", () -> !syncing());
    }

    @Test
    public void aPictureOnlyOnTheServiceIsDownloadedToPhotoSync() throws IOException {
        byte[] picture = jpeg(Color.BLUE);
        magic.putFile("SYNC:/Photo Sync/b.jpg", picture);
        signInToSettings();
        tapPhotoSync();
        waitPassing("the download", () -> downloaded("b.jpg").exists() && !syncing());
        assertArrayEquals(picture, Files.readAllBytes(downloaded("b.jpg").toPath()));
        // A single version proves that the downloaded picture was not uploaded again as a new
        // version.
        assertEquals(1, magic.versions("SYNC:/Photo Sync/b.jpg").size());   // not uploaded back
    }

    @Test
    public void aPictureDeletedOnOneSideIsDeletedOnTheOther() throws IOException {
        write(camera("a.jpg"), jpeg(Color.RED));
        magic.putFile("SYNC:/Photo Sync/b.jpg", jpeg(Color.BLUE));
        signInToSettings();
        tapPhotoSync();
        waitPassing("the first sync", () -> magic.exists("SYNC:/Photo Sync/a.jpg") && downloaded("b.jpg").exists() && !syncing());

        assertTrue(camera("a.jpg").delete());
        assertTrue(magic.delete("SYNC:/Photo Sync/b.jpg"));
        assertTrue(AOSModel.getInstance().startGallerySync());   // as the Photo Sync folder's sync item does
        // One sync run must apply both deletions: a.jpg is removed from the server and b.jpg from
        // the local download folder.
        waitPassing("the second sync", () -> !magic.exists("SYNC:/Photo Sync/a.jpg") && !downloaded("b.jpg").exists() && !syncing());
    }

    @Test
    public void turnedOffItStopsTheRunningSyncAndStartsNoOther() throws IOException {
        // The folder exists beforehand, so the first request the sync sends is a "list" check and
        // not a create.
        magic.mkdirs("SYNC:/Photo Sync");
        write(camera("a.jpg"), jpeg(Color.RED));
        signInToSettings();
        // These counts are baselines, so the test can check how many further requests were sent
        // after this point.
        int lists = server.requestCount("list");
        int backups = server.requestCount("backup");
        synchronized (server) {     // the stand-in holds every request until released
            tapPhotoSync();
            // The check request is counted even while it is held, so the second tap turns Photo
            // Sync off while that request is still unanswered.
            waitPassing("the folder check", () -> server.requestCount("list") == lists + 1);
            tapPhotoSync();
            waitFor("the sync to stop", () -> !syncing());
        }
        // Once Photo Sync is off, startGallerySync refuses to start and returns false.
        assertFalse(AOSModel.getInstance().startGallerySync());
        assertFalse(syncing());
        letTimePass();
        // No new backup request during ten seconds of app time shows that no upload started and no
        // retry happened later.
        assertEquals(backups, server.requestCount("backup"));
        assertFalse(magic.exists("SYNC:/Photo Sync/a.jpg"));
    }

    @Test
    public void aPictureRefusedForWantOfRoomGoesUpOnTheRetryOnceThereIsRoom() throws IOException {
        // The storage given here is too small for the picture, which is what makes the server
        // refuse the upload below.
        server.account(login).setStorage(50, null);
        write(camera("a.jpg"), jpeg(Color.RED));
        signInToSettings();
        tapPhotoSync();
        // The refusal reaches the user as an alert whose message is
        // renew_subscription_to_upload_data.
        waitPassing("the refusal", () -> context().getString(R.string.renew_subscription_to_upload_data)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        server.account(login).setStorage(1000000, null);     // the user makes room
        // Photo Sync is not tapped again, so the upload must come from the app's own retry.
        waitPassing("the upload", () -> magic.exists("SYNC:/Photo Sync/a.jpg") && !syncing());
    }

    /** The Photo Sync folder removed elsewhere between the app's check and its listing. */
    @Test
    public void aPhotoSyncFolderGoneAfterTheCheckIsMadeAgainByTheUpload() throws IOException {
        magic.mkdirs("SYNC:/Photo Sync");
        write(camera("a.jpg"), jpeg(Color.RED));
        signInToSettings();
        int lists = server.requestCount("list");
        // The create count stays as it was, which shows the missing folder is not remade by a
        // separate create request.
        int creates = server.requestCount("create");
        synchronized (server) {
            tapPhotoSync();
            waitPassing("the folder check", () -> server.requestCount("list") == lists + 1);
        }
        waitForAnswerToArrive();   // answered "there"; the app has not handled it yet
        // The folder is deleted after the server has answered that it exists but before the app
        // handles that answer.
        magic.delete("SYNC:/Photo Sync");
        waitPassing("the upload", () -> magic.exists("SYNC:/Photo Sync/a.jpg") && !syncing());
        assertEquals("one check, one listing", lists + 2, server.requestCount("list"));
        assertEquals(creates, server.requestCount("create"));
    }

    /** The user uploads a camera picture into Photo Sync himself while a sync runs, then turns Photo Sync off. */
    @Test
    public void aPictureTheUserIsUploadingIsLeftToHisUploadAndTurningOffStillWorks() throws IOException {
        magic.mkdirs("SYNC:/Photo Sync");
        File a = write(camera("a.jpg"), jpeg(Color.RED));
        write(camera("b.jpg"), jpeg(Color.GREEN));
        // notes.txt lies in the app's external files folder, not the camera folder, so the sync
        // itself never uploads it.
        File notes = write(new File(context().getExternalFilesDir(null), "notes.txt"), "n".getBytes());
        signInToSettings();
        AOSModel model = AOSModel.getInstance();
        int lists = server.requestCount("list");
        synchronized (server) {
            tapPhotoSync();
            waitPassing("the folder check", () -> server.requestCount("list") == lists + 1);
            // as the browser uploads the picked files; the second waits in the queue for the first
            model.BackupFile(AOSModel.MagicBox, "/SYNC:/Photo Sync/", "notes.txt", notes.getPath(), null, model.getMagicBrowserController());
            // The user uploads a.jpg into Photo Sync while the running sync would upload the same
            // picture.
            model.BackupFile(AOSModel.MagicBox, "/SYNC:/Photo Sync/", "a.jpg", a.getPath(), null, model.getMagicBrowserController());
        }
        // isFileUploading takes the local path, so this wait holds once the sync's own upload of
        // b.jpg is under way.
        waitFor("the sync's upload of b.jpg", () -> model.isFileUploading(camera("b.jpg").getPath()));
        waitPassing("both uploads", () -> magic.exists("SYNC:/Photo Sync/a.jpg") && magic.exists("SYNC:/Photo Sync/b.jpg"));

        tapPhotoSync();
        waitFor("the sync to stop", () -> !syncing());
        // One version and no renamed copy show that the sync left a.jpg to the user's upload.
        assertEquals(1, magic.versions("SYNC:/Photo Sync/a.jpg").size());
        assertFalse(magic.exists("SYNC:/Photo Sync/a(1).jpg"));
    }
}
