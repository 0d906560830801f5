/*
 * Runs AOSManager requests against a StorageServer held by the AppHost base, and checks both the
 * parsed reply objects and the numeric service error codes. Each test seeds an account with boxes
 * and files on the server, logs in, sends requests and waits until the task listener has reported
 * each one. The download and backup tests send traffic through a Relay that counts bytes and can
 * cut a reply short, which shows that transfers resume and do not start over. ApiHelper.host is
 * static and used by every request, so each test that changes it puts it back in finally.
 */
package com.lanlenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralrorel.ralrorel.AppHost;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import storageservice.StorageServer;

/** The SDK's requests and reply parsers, through AOSManager as AOSModel drives it, against the stand-in. */
public class AOSManagerTest extends AppHost {
    private AOSManager manager;
    /**
     * JUnit makes a new test instance for each method, so this list starts empty in every test and
     * collects each task the manager reports as done.
     */
    private final List<AOSTask> completed = new ArrayList<>();

    @Before
    public void setUpManager() {
        // The second argument is 10 MiB, that is 10485760 bytes.
        manager = new AOSManager(context(), 10L * 1024 * 1024);
        // The listener is set before any request is made, so no completion can be missed.
        manager.setTaskListener(completed::add);
    }

    /**
     * Blocks through waitFor until the listener has received this task, then returns the same task
     * so that calls chain, as in finish(finish(...).getLinkedTask()).
     */
    private AOSTask finish(AOSTask task) {
        waitFor(task.kind(), () -> completed.contains(task));
        return task;
    }

    /**
     * Fails the test unless the task ended with a SERVICE_ERROR, then returns that error so
     * callers can compare its code.
     */
    private static AOSServiceError serviceError(AOSTask task) {
        assertNotNull(task.kind() + " should fail", task.error());
        assertEquals(AOSErrorType.SERVICE_ERROR, task.error().getType());
        return task.error().getServiceError();
    }

    /**
     * Every account in these tests is seeded with the password "pw".
     */
    private void login(String login) {
        AOSTask task = finish(manager.Login(login, "pw"));
        assertNull(task.error());
        assertEquals("Login success", task.dataObject().getMessage());
    }

    /**
     * The fixed seed makes the content repeatable: the same size and seed give the same bytes, so
     * exact contents can be compared with assertArrayEquals.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Keeps the list order, so the assertions check the order of a listing as well as its names.
     */
    private static List<String> names(List<? extends AOSObject> items) {
        List<String> names = new ArrayList<>();
        for (AOSObject o : items) {
            names.add(o.getName());
        }
        return names;
    }

    /**
     * Service codes checked here: 2 when logged out, 1 for a wrong password, 5 for an unknown box,
     * 3 for a missing path, 6 for a missing key and 7 for a wrong key.
     */
    @Test
    public void boxListAndFolderListingsWithTheirServiceErrors() throws Exception {
        StorageServer.Account account = server.addAccount("lists@x.test", "pw");
        account.setStorage(1000000, "2031-02-03T04:05:06");
        StorageServer.Box docs = account.addBox("docs", "Documents", "filesystem");
        docs.putFile("work/a.txt", bytes(1234, 1));
        docs.mkdirs("work/sub");
        account.addBox("secret", "Secret", "filesystem").setKey("k 1");

        // Logging out first makes the listing fail with code 2 before any session exists.
        finish(manager.Logout());
        assertEquals(2, serviceError(finish(manager.FolderList("docs", "/work", null, false))).getCode());
        AOSServiceError wrongLogin = serviceError(finish(manager.Login("lists@x.test", "wrong")));
        assertEquals(1, wrongLogin.getCode());
        // The wrong-password error is flagged as interactive.
        assertTrue(wrongLogin.isInteractive());
        login("lists@x.test");

        AOSStorage storage = (AOSStorage) finish(manager.BoxList(true, false)).dataObject();
        assertEquals(1000000, storage.Size);
        // Free space is the 1000000 size minus the 1234 bytes of a.txt, and the empty folder
        // work/sub adds nothing.
        assertEquals(1000000 - 1234, storage.FreeSpace);
        assertNotNull(storage.getValidTillDate());
        // The magic box comes last, after the two boxes the test added.
        assertEquals(List.of("docs", "secret", StorageServer.MAGIC_BOX_NAME), names(storage.Boxes));
        assertEquals("Documents", storage.Boxes.get(0).getDisplayName());
        assertEquals("filesystem", storage.Boxes.get(0).getKind());
        assertFalse(storage.Boxes.get(0).isMagicBox());
        assertTrue(storage.Boxes.get(2).isMagicBox());
        assertEquals("sync", storage.Boxes.get(2).getKind());
        assertNotNull(storage.Boxes.get(2).getLastUpdate());

        AOSFolder work = (AOSFolder) finish(manager.FolderList("docs", "/work", null, false)).dataObject();
        assertEquals("docs", work.getBox());
        assertEquals("work", work.getName());
        // The folder "sub" is listed before the file "a.txt".
        assertEquals(List.of("sub", "a.txt"), names(work.subitems));
        assertTrue(work.subitems.get(0).isFolder());
        AOSRegularFile a = (AOSRegularFile) work.subitems.get(1);
        assertEquals(1234, a.getSize());
        // The version the listing reports equals index 0 of the server's version list for that
        // file.
        assertEquals(docs.versions("work/a.txt").get(0), a.getVersion());

        assertEquals(5, serviceError(finish(manager.FolderList("nobox", "/work", null, false))).getCode());
        assertEquals(3, serviceError(finish(manager.FolderList("docs", "/nothing", null, true))).getCode());
        AOSServiceError noKey = serviceError(finish(manager.FolderList("secret", "/", null, false)));
        assertEquals(6, noKey.getCode());
        assertEquals("Missed encryption key", noKey.getDescription());
        assertEquals(7, serviceError(finish(manager.FolderList("secret", "/", "k 2", false))).getCode());
        // Only the key the box was given, "k 1", opens it.
        assertNull(finish(manager.FolderList("secret", "/", "k 1", false)).error());
    }

    @Test
    public void propertiesSearchCreateLinksUpdatesAndDelete() throws Exception {
        StorageServer.Box box = server.addAccount("items@x.test", "pw").addBox("files", "Files", "filesystem");
        box.putFile("docs/a.txt", "one".getBytes());
        // The second put gives a.txt a second version, and getVersions returns both versions in
        // the server's order.
        box.putFile("docs/a.txt", "two!".getBytes());
        box.putFile("docs/b.txt", "b".getBytes());
        box.putFile("docs/sub/report 2024.pdf", bytes(50, 2));
        box.mkdirs("docs/Reports");
        login("items@x.test");
        SimpleDateFormat df = ApiHelper.getDateFormater();

        AOSRegularFile a = (AOSRegularFile) finish(manager.FileProperties("files", "/docs/a.txt", null)).dataObject();
        List<String> versions = box.versions("docs/a.txt");
        assertEquals("a.txt", a.getName());
        assertEquals("files", a.getBox());
        // The reply gives the parent folder with backslash separators and a trailing backslash,
        // even though the request used slashes.
        assertEquals("docs\\", a.getPath());
        assertFalse(a.isShared());
        assertEquals(versions.get(0), a.getVersion());
        assertEquals(List.of(df.parse(versions.get(0)), df.parse(versions.get(1))), a.getVersions());

        // The match ignores case: "REPORT" finds the folder Reports and the file report 2024.pdf
        // in a subfolder. The result's own path has no leading slash, while each found item's path
        // does.
        AOSSearchResult found = (AOSSearchResult) finish(manager.Search("files", "/docs", "REPORT")).dataObject();
        assertEquals("files", found.getBox());
        assertEquals("docs", found.getPath());
        assertEquals(List.of("Reports", "report 2024.pdf"), names(found.subitems));
        assertTrue(found.subitems.get(0) instanceof AOSSearchFolder);
        assertEquals("/docs", found.subitems.get(0).getPath());
        assertEquals("/docs/sub", found.subitems.get(1).getPath());
        assertEquals(50, ((AOSRegularFile) found.subitems.get(1)).getSize());

        AOSOperationResult created = (AOSOperationResult) finish(manager.NewFolder("files", "/docs/New Folder", null)).dataObject();
        assertEquals("Create successfully", created.getText());
        assertEquals("New Folder", created.getFile().getName());
        assertEquals("docs\\", created.getFile().getPath());
        assertTrue(box.exists("docs/New Folder"));
        // Creating the same folder a second time fails with code 8.
        assertEquals(8, serviceError(finish(manager.NewFolder("files", "/docs/New Folder", null))).getCode());

        // The item list uses percent-encoded backslash paths, which come back decoded in the
        // links. The same list is used again for Delete.
        String items = "{\"FOLDER_LIST\":[\"docs%5CNew%20Folder\"],\"FILE_LIST\":[\"docs%5Ca.txt\"]}";
        AOSLinksHolder links = (AOSLinksHolder) finish(manager.CopyLinks("files", null, items)).dataObject();
        assertEquals(2, links.getLinks().size());
        assertEquals("docs\\New Folder", links.getLinks().get(0).path);
        assertEquals("docs\\a.txt", links.getLinks().get(1).path);
        // Each link's uri starts with the server host followed by "/s/".
        assertTrue(links.getLinks().get(1).uri.startsWith(server.host() + "/s/"));

        // The since value is far in the past, so a.txt and docs/sub are reported. b.txt is queried
        // at its current version and is left out, which gives 2 items.
        String since = "2000-01-01T00:00:01Z";
        String query = "{\"folders\":[{\"box\":\"files\",\"path\":\"docs/sub\",\"version\":\"" + since + "\",\"encKey\":\"\"}],"
                + "\"files\":[{\"box\":\"files\",\"path\":\"docs/a.txt\",\"version\":\"" + since + "\",\"encKey\":\"\"},"
                + "{\"box\":\"files\",\"path\":\"docs/b.txt\",\"version\":\"" + box.versions("docs/b.txt").get(0) + "\",\"encKey\":\"\"}]}";
        AOSUpdatesHolder updates = (AOSUpdatesHolder) finish(manager.CheckUpdates(query)).dataObject();
        assertEquals(2, updates.items.size());
        UpdatesItem file = updates.items.get(0);
        assertEquals(UpdatesItem.FILE, file.getType());
        assertEquals("docs/a.txt", file.getPath());
        assertEquals(versions.get(0), file.getVersion());
        assertEquals(df.parse(versions.get(0)), file.getLastBackedup());
        // The size is 4, the length of "two!", the latest content.
        assertEquals(4, file.getSize());
        assertEquals(UpdatesItem.FOLDER, updates.items.get(1).getType());
        assertEquals("docs/sub", updates.items.get(1).getPath());

        AOSOperationResult deleted = (AOSOperationResult) finish(manager.Delete("files", items, null)).dataObject();
        assertEquals("Delete successfully", deleted.getText());
        assertFalse(box.exists("docs/New Folder"));
        assertFalse(box.exists("docs/a.txt"));
        // Once the file is deleted, its properties fail with code 3.
        assertEquals(3, serviceError(finish(manager.FileProperties("files", "/docs/a.txt", null))).getCode());
    }

    @Test
    public void downloadResumesWithRangeAfterADroppedConnection() throws Exception {
        StorageServer.Box box = server.addAccount("recv@x.test", "pw").addBox("files", "Files", "filesystem");
        byte[] content = bytes(300000, 3);
        box.putFile("big/movie.bin", content);
        File destination = new File(Environment.getExternalStorageDirectory(), "Download/movie.bin");
        String host = ApiHelper.host;
        try (Relay relay = new Relay(server.host())) {
            ApiHelper.host = relay.host();
            login("recv@x.test");
            AOSFolder big = (AOSFolder) finish(manager.FolderList("files", "/big", null, false)).dataObject();
            AOSRegularFile movie = (AOSRegularFile) big.subitems.get(0);

            // The relay cuts the reply after 100000 of the 300000 bytes, and the broken download
            // must leave no file at the destination.
            relay.dropReplyAfter(100000);
            AOSTask broken = finish(manager.DownloadFile("files", "/big/movie.bin", movie.getVersion(), destination.getPath(),
                    movie.getSize(), null, null));
            assertNotNull(broken.error());
            assertFalse(destination.exists());

            // Only bytes received from here on are counted: the resumed transfer must take less
            // than the full 300000, so only the missing range is fetched again.
            long before = relay.received.get();
            AOSTask resumed = finish(manager.DownloadFile("files", "/big/movie.bin", movie.getVersion(), destination.getPath(),
                    movie.getSize(), null, null));
            assertNull(resumed.error());
            assertTrue("only the missing part is sent again", relay.received.get() - before < content.length);
            assertEquals(destination.getPath(), resumed.getDestination());
            assertArrayEquals(content, Files.readAllBytes(destination.toPath()));

            File none = new File(Environment.getExternalStorageDirectory(), "Download/none.bin");
            // A missing file fails with code 3 and creates nothing.
            AOSTask missing = finish(manager.DownloadFile("files", "/big/none.bin", movie.getVersion(), none.getPath(), 10, null, null));
            assertEquals(3, serviceError(missing).getCode());
            assertFalse(none.exists());
        } finally {
            // Puts the shared host back even when an assertion fails.
            ApiHelper.host = host;
        }
    }

    @Test
    public void backupSendsTheFileInTwoStepsAndFinishesAnUnfinishedUpload() throws Exception {
        StorageServer.Account account = server.addAccount("backup@x.test", "pw");
        StorageServer.Box box = account.addBox("files", "Files", "filesystem");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        File second = new File(Environment.getExternalStorageDirectory(), "DCIM/second.jpg");
        photo.getParentFile().mkdirs();
        byte[] photoBytes = bytes(150000, 4);
        byte[] secondBytes = bytes(150000, 5);
        Files.write(photo.toPath(), photoBytes);
        Files.write(second.toPath(), secondBytes);
        String host = ApiHelper.host;
        try (Relay relay = new Relay(server.host())) {
            ApiHelper.host = relay.host();
            login("backup@x.test");

            // The first step's task carries a linked task that performs the PUT, and the test
            // waits on both.
            AOSTask step1 = finish(manager.BackupFile("files", "/Camera/photo.jpg", photo.getPath(), null));
            assertNull(step1.error());
            AOSTask put = finish(step1.getLinkedTask());
            assertNull(put.error());
            AOSOperationResult result = (AOSOperationResult) put.dataObject();
            assertEquals("Backup successfully", result.getText());
            assertEquals("photo.jpg", result.getFile().getName());
            assertEquals(box.versions("Camera/photo.jpg").get(0), result.getFile().getVersion());
            assertArrayEquals(photoBytes, box.read("Camera/photo.jpg"));

            AOSTask noBox = finish(manager.BackupFile("nobox", "/Camera/photo.jpg", photo.getPath(), null));
            assertEquals(5, serviceError(noBox).getCode());
            // When the first step fails, no linked task is created.
            assertNull(noBox.getLinkedTask());

            // The service takes all bytes of the PUT, then refuses it for lack of room: the next
            // backup of that file only completes the upload the service already holds.
            account.setStorage(200000, null);
            // photo.jpg already uses 150000 bytes, and second.jpg needs 150000 more, which makes
            // 300000 against a 200000 limit, so the PUT is refused with code 22.
            AOSTask refused = finish(finish(manager.BackupFile("files", "/Camera/second.jpg", second.getPath(), null)).getLinkedTask());
            assertEquals(22, serviceError(refused).getCode());
            assertFalse(box.exists("Camera/second.jpg"));
            account.setStorage(1000000, null);
            // Only bytes sent from here on are counted: they must be fewer than the 150000 bytes
            // of the file, so the held upload is only completed.
            long before = relay.sent.get();
            AOSTask resumed = finish(finish(manager.BackupFile("files", "/Camera/second.jpg", second.getPath(), null)).getLinkedTask());
            assertNull(resumed.error());
            assertTrue("the file is not sent again", relay.sent.get() - before < secondBytes.length);
            assertArrayEquals(secondBytes, box.read("Camera/second.jpg"));
        } finally {
            // Puts the shared host back even when an assertion fails.
            ApiHelper.host = host;
        }
    }
}
