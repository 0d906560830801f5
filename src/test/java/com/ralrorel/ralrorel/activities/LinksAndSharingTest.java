/*
 * Drives the file browser end to end under Robolectric against the local storage server. Each test
 * seeds a new account's box with files or folders, signs in and opens the box. It then copies or
 * e-mails links through item menus, the options menu, the properties screen or the gallery, or
 * shares a folder by e-mail. Every link that reaches the clipboard or a send intent is fetched
 * over HTTP and its body compared with what was seeded, so a pass shows the links resolve. Most
 * steps poll with waitFor because the app's requests finish asynchronously. The sharing tests also
 * install an in-memory contacts provider and read the server's shared state after the share screen
 * closes.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanlenex.AOSBox;
import com.lanlenex.AOSFilesystemObject;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.EmailSelectorListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import storageservice.StorageServer;

/** Links to copy or e-mail, and folders shared by e-mail, from the storage tab's browser against the stand-in. */
@Config(qualifiers = "w960dp-h600dp-land")
public class LinksAndSharingTest extends AppHost {
    /**
     * Static, so it keeps counting across the fresh instances JUnit makes for each test; each test
     * gets a login the server has not seen. It is never reset.
     */
    private static int accounts = 0;
    private String login;
    private StorageServer.Box box;

    @Before
    public void newAccount() {
        login = "ls" + (++accounts) + "@example.test";
        // Every account gets one box with id "b1" and display name "Documents"; browser() finds it
        // by that display name.
        box = server().addAccount(login, "pw").addBox("b1", "Documents", "filesystem");
    }

    /** Signs in, opens the box from the storage tab and waits for its listing. */
    private FileBrowserActivity browser(String names) {
        LoginActivity screen = signInAs(login, "pw");
        TabViewActivity tabs = (TabViewActivity) next(screen);
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.StorageID).performClick();
        // The storage tab click makes the model's online browser the box list; the cast relies on
        // that.
        ListView boxes = ((BoxListActivity) AOSModel.getInstance().getOnlineBrowser()).findViewById(R.id.boxListView);
        waitFor("boxes", () -> boxes.getCount() > 0);
        // No early exit: every box whose display name is "Documents" gets clicked.
        for (int i = 0; i < boxes.getCount(); i++) {
            if ("Documents".equals(((AOSBox) boxes.getItemAtPosition(i)).getDisplayName())) {
                boxes.performItemClick(boxes.getAdapter().getView(i, null, boxes), i, 0);
            }
        }
        // After the box click, the model's online browser is the box's file browser.
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser();
        // The listing must match exactly, order included; for example "d,a.txt,b.txt" shows folder
        // d ahead of the files.
        waitFor("listing " + names, () -> names.equals(names(browser)));
        return browser;
    }

    /**
     * Item names in adapter order, joined by commas; an empty listing yields "".
     */
    private static String names(FileBrowserActivity browser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            names.add(((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName());
        }
        return String.join(",", names);
    }

    private static int position(FileBrowserActivity browser, String name) {
        // Works from the joined names, so a name must not contain a comma or the index would
        // shift.
        int at = Arrays.asList(names(browser).split(",")).indexOf(name);
        assertTrue(name + " listed", at >= 0);
        return at;
    }

    /** Long-presses the item and picks the entry of its menu. */
    private static void itemMenu(FileBrowserActivity browser, String name, int title) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        // Takes the grid child at the adapter position, which holds only while all items are laid
        // out from position 0. performLongClick is true only when the long press was handled.
        assertTrue(grid.getChildAt(position(browser, name)).performLongClick());
        // The long press shows its menu as an AlertDialog list, taken here as the latest dialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Entries are matched by their localized title text, not by an id.
            if (browser.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + browser.getString(title));
    }

    /** Picks an item of the options menu as the action panel does. */
    private static void menu(FileBrowserActivity browser, int id) {
        // onPrepareMenu must succeed and the item must be visible, so an action the panel hides
        // fails the test instead of being run anyway.
        assertTrue(browser.onPrepareMenu());
        assertTrue("menu item offered", browser.getMenu().findItem(id).isVisible());
        assertTrue(browser.clickMenuItem(id));
    }

    /** Multiselection with the named items ticked. */
    private static void select(FileBrowserActivity browser, String... names) {
        // Enters multiselection first; called with no names it leaves nothing ticked.
        menu(browser, R.id.multiselect);
        GridView grid = browser.findViewById(R.id.fileGridView);
        for (String name : names) {
            // In multiselection an item click toggles that item's tick; no view is needed.
            grid.performItemClick(null, position(browser, name), 0);
        }
    }

    private static void waitForToast(int message) {
        // Only the latest toast is compared, polling until its text equals the message.
        waitFor(context().getString(message), () -> context().getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String clipboard() {
        CharSequence text = ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // Null when the clipboard holds no text.
        return text == null ? null : text.toString();
    }

    private static List<String> links(String text) {
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("http://\\S+").matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links;
    }

    /** What the link gives, fetched from the stand-in. */
    private static byte[] fetch(String link) throws IOException {
        // Reads the whole body; a refused or failed request surfaces as IOException and fails the
        // test.
        try (InputStream in = new URL(link).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The links in the text, each fetched from the stand-in. */
    private static List<String> linkedContents(String text) throws IOException {
        List<String> contents = new ArrayList<>();
        for (String link : links(text)) {
            // Decoded as UTF-8, the charset text() encodes with, so "alpha" round-trips.
            contents.add(new String(fetch(link), StandardCharsets.UTF_8));
        }
        return contents;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The send intent inside the chooser that the activity started last. */
    private static Intent sent(Activity from) {
        // getNextStartedActivity consumes the intent, so the next call sees the one after it, or
        // null.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void copyLinkOfOneFileAndOfSeveralSelectedItems() throws IOException {
        box.putFile("a.txt", text("alpha"));
        box.putFile("b.txt", text("beta"));
        box.mkdirs("d");
        FileBrowserActivity browser = browser("d,a.txt,b.txt");

        itemMenu(browser, "a.txt", R.string.copy_one_link);
        waitForToast(R.string.link_copied);
        // The one copied link must resolve to a.txt's bytes.
        assertEquals(List.of("alpha"), linkedContents(clipboard()));

        select(browser, "a.txt", "b.txt");
        menu(browser, R.id.copy_links);
        waitForToast(R.string.links_copied);
        // The text for several links labels each one with this_is_the_link_to formatted with the
        // file's name.
        assertTrue(clipboard().contains(browser.getString(R.string.this_is_the_link_to, "a.txt")));
        assertTrue(clipboard().contains(browser.getString(R.string.this_is_the_link_to, "b.txt")));
        // The two links must appear in the order a.txt, then b.txt.
        assertEquals(List.of("alpha", "beta"), linkedContents(clipboard()));
        assertFalse("selection ends", AOSModel.getInstance().getCurrentFileBrowserController().isMultiselectionMode());
    }

    @Test
    public void propertiesButtonsCopyAndEmailTheLink() throws IOException {
        box.putFile("a.txt", text("alpha"));
        FileBrowserActivity browser = browser("a.txt");
        itemMenu(browser, "a.txt", R.string.properties);
        PropertiesActivity properties = (PropertiesActivity) next(browser);

        properties.findViewById(R.id.copyLinkButton).performClick();
        waitForToast(R.string.link_copied);
        assertEquals(List.of("alpha"), linkedContents(clipboard()));

        properties.findViewById(R.id.emailLinkButton).performClick();
        // The properties screen starts ACTION_SEND directly, with no chooser, so sent() does not
        // fit here.
        waitFor("e-mail", () -> shadowOf(properties).peekNextStartedActivity() != null);
        Intent send = shadowOf(properties).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(List.of("alpha"), linkedContents(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void emailLinksOpensChooserWithTheLinks() throws IOException {
        box.putFile("a.txt", text("alpha"));
        box.putFile("b.txt", text("beta"));
        FileBrowserActivity browser = browser("a.txt,b.txt");

        itemMenu(browser, "a.txt", R.string.send_one_link);
        waitFor("chooser", () -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent send = sent(browser);
        // The subject of a single link is link_to formatted with the file name.
        assertEquals(browser.getString(R.string.link_to, "a.txt"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of("alpha"), linkedContents(send.getStringExtra(Intent.EXTRA_TEXT)));

        // the proxy screen relays the same e-mail through a chooser, then closes on return
        ActivityController<EmailProxyActivity> proxy = Robolectric.buildActivity(EmailProxyActivity.class).setup();
        // The proxy is built with no intent, yet its chooser must carry the same text as the
        // browser's last e-mail, so that text reaches it by some other route than the launch
        // intent.
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), sent(proxy.get()).getStringExtra(Intent.EXTRA_TEXT));
        // A pause and resume stand for returning from the mail app; on that resume the proxy
        // finishes.
        proxy.pause().resume();
        assertTrue(proxy.get().isFinishing());

        select(browser, "a.txt", "b.txt");
        menu(browser, R.id.email_links);
        waitFor("chooser", () -> shadowOf(browser).peekNextStartedActivity() != null);
        send = sent(browser);
        // Several links get the fixed links_to_my_files subject rather than a file name.
        assertEquals(browser.getString(R.string.links_to_my_files), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of("alpha", "beta"), linkedContents(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void emailAfterNoLinksOrNoSelectionStillWorks() throws IOException {
        box.putFile("a.txt", text("alpha"));
        FileBrowserActivity browser = browser("a.txt");

        box.delete("a.txt");    // gone from the service: the reply holds no link
        // The listing was not refreshed, so a.txt is still offered.
        itemMenu(browser, "a.txt", R.string.send_one_link);
        // Only a toast follows; no chooser is started.
        waitForToast(R.string.canNotObtainLinks);
        assertNull(shadowOf(browser).getNextStartedActivity());

        select(browser);        // nothing ticked: no request
        menu(browser, R.id.email_links);
        // Cancel must still be offered, so e-mailing an empty selection left multiselection on.
        menu(browser, R.id.cancel);

        // New content under the same name: the fresh link must resolve to "again", so the failed
        // request did not block later ones.
        box.putFile("a.txt", text("again"));
        itemMenu(browser, "a.txt", R.string.send_one_link);
        waitFor("chooser", () -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals(List.of("again"), linkedContents(sent(browser).getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void emailLinksThatCameWhileAwayLeaveTheNextEmailFree() throws IOException {
        box.putFile("a.txt", text("alpha"));
        FileBrowserActivity browser = browser("a.txt");
        select(browser, "a.txt");
        menu(browser, R.id.email_links);
        // Used only to call the lifecycle callbacks directly.
        Instrumentation phone = new Instrumentation();
        phone.callActivityOnPause(browser);     // the user leaves the app before the links come
        // The end of multiselection marks the links' arrival while the browser was paused.
        waitFor("links", () -> !AOSModel.getInstance().getCurrentFileBrowserController().isMultiselectionMode());
        phone.callActivityOnResume(browser);

        itemMenu(browser, "a.txt", R.string.send_one_link);
        waitFor("chooser", () -> shadowOf(browser).peekNextStartedActivity() != null);
        // Exactly one link, a.txt's, must be sent, so nothing from the paused request is mixed in.
        assertEquals(List.of("alpha"), linkedContents(sent(browser).getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void galleryShareMenuCopiesAndEmailsTheLink() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 JPEG written with ImageIO gives the gallery a decodable picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        box.putFile("p.jpg", jpeg.toByteArray());
        FileBrowserActivity browser = browser("p.jpg");
        ((GridView) browser.findViewById(R.id.fileGridView)).performItemClick(null, 0, 0);
        // Clicking the picture in the grid opens the gallery.
        PicturesGalleryActivity gallery = (PicturesGalleryActivity) next(browser);
        // the options menu as the menu key builds it
        Menu menu = new PopupMenu(gallery, gallery.getWindow().getDecorView()).getMenu();
        // Create, then prepare: the order the platform uses before showing the menu.
        gallery.onCreateOptionsMenu(menu);
        gallery.onPrepareOptionsMenu(menu);

        assertTrue(gallery.onOptionsItemSelected(menu.findItem(R.id.copy_link)));
        waitForToast(R.string.link_copied);
        // The clipboard holds just the link, and it must give back the JPEG bytes unchanged.
        assertArrayEquals(jpeg.toByteArray(), fetch(clipboard()));

        assertTrue(gallery.onOptionsItemSelected(menu.findItem(R.id.email_link)));
        waitFor("chooser", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        // The e-mail must hold exactly the link that was copied.
        assertEquals(List.of(clipboard()), links(sent(gallery).getStringExtra(Intent.EXTRA_TEXT)));
    }

    // -------------------- sharing --------------------

    /** The phone's contacts: a table of data rows, as the contacts provider keeps them. */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate and held only in memory, so contacts last only as long as the
         * provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns carry the contacts Data names the app queries, such as display_name, data1
            // (Email.DATA) and mimetype. All rows share one table whatever the URI.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data4 TEXT, data1 TEXT, photo_id INTEGER, data15 BLOB, mimetype TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored; projection and selection go straight to SQLite, so an unknown
            // column name raises an SQLite error.
            return db.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("data", null, values);
            // Notifies Contacts.CONTENT_URI rather than the inserted URI, so observers of the
            // contacts list reload.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            // The new row id is appended, for example .../data/1 for the first insert.
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public String getType(Uri uri) {
            // Neither getType nor delete nor update is needed by these tests: no type, and no rows
            // changed.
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

    /**
     * Each contact is one e-mail data row; row ids follow insertion order.
     */
    private static void addContact(String name, String email) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(Email.DATA, email);
        row.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** Opens the folder's share screen from its item menu; returns it once the folder's state has loaded. */
    private static ActivityController<ShareWebAccessActivity> shareScreen(FileBrowserActivity browser, String folder) {
        itemMenu(browser, folder, R.string.share_folder);
        ActivityController<ShareWebAccessActivity> screen =
                Robolectric.buildActivity(ShareWebAccessActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        // The screen's loading dialog stays up while the folder's sharing state loads; the wait
        // ends when it hides.
        waitFor("folder state", () -> !screen.get().dialog.isShowing());
        return screen;
    }

    private static void type(ShareWebAccessActivity share, String email) {
        EditText field = share.findViewById(R.id.addEmailText);
        field.setText(email);
        // The IME done action is what adds the typed address.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String listed(ShareWebAccessActivity share) {
        ListView list = share.findViewById(R.id.emailListView);
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            emails.add(((EmailSelectorListAdapter.Contact) list.getItemAtPosition(i)).Email);
        }
        return String.join(",", emails);
    }

    @Test
    public void shareFolderWithTypedAndPickedAddresses() {
        // Registered under the contacts authority before any row is inserted, so addContact
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        addContact("Bob", "bob@example.test");
        addContact("Cid", "cid@example.test");
        box.mkdirs("Team");
        box.mkdirs("Other");
        // Other is listed ahead of Team.
        FileBrowserActivity browser = browser("Other,Team");
        ActivityController<ShareWebAccessActivity> screen = shareScreen(browser, "Team");
        ShareWebAccessActivity share = screen.get();
        assertEquals(share.getString(R.string.share_web_access_to, "Team"), ((TextView) share.findViewById(R.id.captionText)).getText().toString());
        // A folder not yet shared offers no stop-sharing button.
        assertEquals(View.GONE, share.findViewById(R.id.stopSharingButton).getVisibility());

        type(share, "not an address");
        // An invalid address only toasts and is not added.
        assertEquals(share.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        type(share, "bob@example.test");
        // Typing the same address twice toasts and keeps one copy.
        type(share, "bob@example.test");
        assertEquals(share.getString(R.string.email_already_in_list), ShadowToast.getTextOfLatestToast());
        assertEquals("bob@example.test", listed(share));

        // picked from the contacts: Bob is in the list already
        share.findViewById(R.id.showEmailsButton).performClick();
        // The share screen is paused as the picker comes forward; the resume at the end hands it
        // the picked addresses.
        screen.pause();
        EmailSelectorActivity picker = (EmailSelectorActivity) next(share);
        ListView contacts = picker.findViewById(R.id.contactsListView);
        waitFor("contacts", () -> contacts.getCount() == 2);
        // The picker shows Bob at position 0 and Cid at position 1.
        assertEquals("Cid", ((EmailSelectorListAdapter.Contact) contacts.getItemAtPosition(1)).Name);
        contacts.performItemClick(null, 0, 0);
        // Both are ticked, though Bob is listed already.
        contacts.performItemClick(null, 1, 0);
        picker.findViewById(R.id.selectButton).performClick();
        assertTrue(picker.isFinishing());
        screen.resume();
        // The picked addresses merge into the list without duplicating Bob.
        assertEquals("bob@example.test,cid@example.test", listed(share));

        share.findViewById(R.id.shareButton).performClick();
        // Share closes the screen at once; the request finishes after the screen is destroyed,
        // hence the waits on the server.
        assertTrue(share.isFinishing());
        screen.pause().stop().destroy();
        waitFor("shared", () -> box.isShared("Team"));
        assertEquals(List.of("bob@example.test", "cid@example.test"), box.sharedWith("Team"));
        // The message joins the addresses with ", " and ends with a period.
        waitFor("message", () -> (share.getString(R.string.folder_is_shared) + " bob@example.test, cid@example.test.").equals(ShadowToast.getTextOfLatestToast()));

        // the next folder's screen starts with no addresses, and only its own are sent
        ActivityController<ShareWebAccessActivity> other = shareScreen(browser, "Other");
        // A screen for another folder starts with an empty list, shown as "".
        assertEquals("", listed(other.get()));
        type(other.get(), "dan@example.test");
        other.get().findViewById(R.id.shareButton).performClick();
        other.pause().stop().destroy();
        waitFor("shared", () -> box.isShared("Other"));
        assertEquals(List.of("dan@example.test"), box.sharedWith("Other"));
        // Team's recipients are untouched by sharing Other.
        assertEquals(List.of("bob@example.test", "cid@example.test"), box.sharedWith("Team"));
    }

    /** The folder has gone from the service since the listing: the screen stops loading and says so. */
    @Test
    public void shareScreenOfAFolderGoneFromTheService() {
        box.mkdirs("Team");
        FileBrowserActivity browser = browser("Team");
        // Deleted after the listing, so the item menu still offers the folder.
        box.delete("Team");
        ShareWebAccessActivity share = shareScreen(browser, "Team").get();
        // Loading stops with the service_error toast followed by " 3".
        assertEquals(share.getString(R.string.service_error) + " 3", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, share.findViewById(R.id.stopSharingButton).getVisibility());
    }

    @Test
    public void stopSharingAfterConfirmation() {
        box.mkdirs("Team");
        FileBrowserActivity browser = browser("Team");
        ActivityController<ShareWebAccessActivity> screen = shareScreen(browser, "Team");
        type(screen.get(), "bob@example.test");
        screen.get().findViewById(R.id.shareButton).performClick();
        // Destroyed before the wait, so the share request outlives the screen.
        screen.pause().stop().destroy();
        waitFor("shared", () -> box.isShared("Team"));

        ShareWebAccessActivity again = shareScreen(browser, "Team").get();
        // Once the folder is shared, the new screen offers stop sharing.
        assertEquals(View.VISIBLE, again.findViewById(R.id.stopSharingButton).getVisibility());
        again.findViewById(R.id.stopSharingButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.confirmation_stop_sharing), shadowOf(confirm).getMessage().toString());
        // The negative button dismisses the confirmation.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the dismissal queued before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        assertTrue(box.isShared("Team"));

        again.findViewById(R.id.stopSharingButton).performClick();
        // The positive button confirms: the screen closes, the server unshares and a toast reports
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("screen closed", again::isFinishing);
        waitFor("unshared", () -> !box.isShared("Team"));
        waitForToast(R.string.folder_sharing_canceled);
    }
}
