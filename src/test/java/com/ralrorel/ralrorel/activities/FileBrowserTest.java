/*
 * Drives the file browser screens through their own views against a StorageServer whose account,
 * boxes and files each test fills before signing in, then checks what the browser lists, shows and
 * sends to the service. Each test gets a fresh login from newAccount, signs in through SignIn, and
 * reaches a browser either as the magic browser that AOSModel holds or by opening a named box. It
 * then acts only through the helpers here: tap by name, back through the parent, search,
 * options-menu items and the long-press menu. A listing is compared as one comma-joined string of
 * names in adapter order, so one assertion checks both content and sort order. Every result that
 * depends on the service is awaited with waitFor, because loading finishes after the click
 * returns.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenex.AOSFilesystemObject;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.InputDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import storageservice.StorageServer;

/** The file browser screen of the magic folder and the storage tab, against the stand-in. */
@Config(qualifiers = "w960dp-h600dp-land")
public class FileBrowserTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Account account;

    /**
     * Runs before each test, so every test owns an empty account with password "pw" that signIn
     * uses; tests add boxes and files to it before signing in.
     */
    @Before
    public void newAccount() {
        login = "fb" + (++accounts) + "@example.test";
        account = server().addAccount(login, "pw");
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    private TabViewActivity signIn() {
        return SignIn.mainScreen(login, "pw");
    }

    /**
     * Looked up again on every call rather than kept, so waitFor lambdas that call it see whatever
     * browser AOSModel holds at that moment.
     */
    private static FileBrowserActivity magicBrowser() {
        return (FileBrowserActivity) AOSModel.getInstance().getMagicBrowser();
    }

    /**
     * Walks the adapter from position 0 and puts a comma before every name but the first, so "b",
     * "a.txt", "c.jpg" give "b,a.txt,c.jpg" and an empty adapter gives "".
     */
    private static String names(FileBrowserActivity browser) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            b.append(i == 0 ? "" : ",").append(((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName());
        }
        return b.toString();
    }

    /**
     * Exact string match, so a listing with the right names in the wrong order keeps the wait
     * going until it times out.
     */
    private static void waitForNames(FileBrowserActivity browser, String names) {
        waitFor("listing " + names, () -> names.equals(names(browser)));
    }

    /**
     * Positions in the joined string match adapter positions because names walks the adapter in
     * order; on an empty listing split gives [""], so any real name fails the assertion.
     */
    private static int position(FileBrowserActivity browser, String name) {
        int at = Arrays.asList(names(browser).split(",")).indexOf(name);
        assertTrue(name + " listed", at >= 0);
        return at;
    }

    private static void tap(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        // The null view and id 0 are enough here: the grid hands the adapter position to its
        // item-click listener, which is what the browser acts on.
        grid.performItemClick(null, position(browser, name), 0);
    }

    /** The back key: the tab's group hands it to the browser. */
    private static void back(FileBrowserActivity browser) {
        browser.getParent().onBackPressed();
    }

    /** Types the query into the search bar, opened from the menu when it is hidden, and searches. */
    private static void search(FileBrowserActivity browser, String query) {
        // Opening the bar only when it is hidden lets search run again after cancel has set the
        // bar to GONE, while a search straight after a failed one reuses the open bar.
        if (browser.findViewById(R.id.searchBar).getVisibility() != View.VISIBLE) {
            menu(browser, R.id.search);
        }
        ((EditText) browser.findViewById(R.id.searchText)).setText(query);
        browser.findViewById(R.id.searchButton).performClick();
    }

    /** Picks an item of the options menu as the action panel and menu key do, if it is offered. */
    private static void menu(FileBrowserActivity browser, int id) {
        // Preparing first makes item visibility follow the browser's current state, for example
        // the delete item after multiselect has been turned on.
        assertTrue(browser.onPrepareMenu());
        assertTrue("menu item offered", browser.getMenu().findItem(id).isVisible());
        assertTrue(browser.clickMenuItem(id));
    }

    /**
     * A black 64 x 48 picture is enough: the browser only needs a decodable JPEG to build a
     * thumbnail for it.
     */
    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void magicFolderListsSyncRoot() {
        // Files of the magic box are addressed under "SYNC:/"; the expected "Zeta,alpha.txt" shows
        // folders listed before files even where the name would sort later.
        StorageServer.Box magic = account.addMagicBox();
        magic.putFile("SYNC:/alpha.txt", text("hi"));
        magic.mkdirs("SYNC:/Zeta");
        TabViewActivity tabs = signIn();
        waitForNames(magicBrowser(), "Zeta,alpha.txt");
        assertEquals(tabs.getString(R.string.magic_folder), ((TextView) tabs.findViewById(R.id.tabTitleTextView)).getText().toString());
    }

    @Test
    public void missingMagicBoxIsCreatedAfterConfirmation() {
        // an earlier run found the magic box; it has since gone from the service
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("MagicBox", StorageServer.MAGIC_BOX_NAME).commit();
        TabViewActivity tabs = signIn();
        // the login screen's progress dialog may still be the latest one for a while
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && tabs.getString(R.string.storage_box_disappeared)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button has the app create the box; the empty layout appears once the new,
        // empty box is listed.
        waitFor("empty magic folder", () -> magicBrowser().findViewById(R.id.emptySuncLayout).getVisibility() == View.VISIBLE);
        // Put straight into the service after creation, so the app only shows it after the refresh
        // below.
        account.box(StorageServer.MAGIC_BOX_NAME).putFile("SYNC:/new.txt", text("x"));
        menu(magicBrowser(), R.id.refresh);
        waitForNames(magicBrowser(), "new.txt");
    }

    /** A box list that fails (here the Wi-Fi reaches nothing for a while) creates no magic box the user declined. */
    @Test
    public void declinedMagicBoxIsNotCreatedWhenABoxListFails() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("MagicBox", StorageServer.MAGIC_BOX_NAME).commit();
        account.addBox("b1", "Documents", "filesystem");
        TabViewActivity tabs = signIn();
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && tabs.getString(R.string.storage_box_disappeared)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Declining is what this test is about; the check at the end shows the refused box stays
        // absent even after a failed listing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.StorageID).performClick();
        BoxListActivity boxList = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        ListView boxes = boxList.findViewById(R.id.boxListView);
        // One box, "Documents": the declined magic box is not among them.
        waitFor("box list", () -> boxes.getCount() == 1);
        server().setReachable(false);
        boxList.clickMenuItem(R.id.refresh);
        // With the service unreachable, the refresh fails and AOSModel no longer reports a login;
        // that flag is the sign the failure has been handled.
        waitFor("the failed box list", () -> !AOSModel.getInstance().isLoggined());
        server().setReachable(true);
        // Two seconds of real time with the service reachable again, giving anything queued after
        // the failure time to run before the box is checked.
        long end = System.currentTimeMillis() + 2000;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        assertNull(account.box(StorageServer.MAGIC_BOX_NAME));
    }

    @Test
    public void onlineBrowserOpensFolderGoesBackAndShowsThumbnails() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", text("a"));
        box.putFile("c.jpg", jpeg());
        box.putFile("b/inner.txt", text("i"));
        TabViewActivity tabs = signIn();
        FileBrowserActivity browser = SignIn.openBox(tabs, "Documents");
        waitForNames(browser, "b,a.txt,c.jpg");
        // Position 2 is c.jpg in "b,a.txt,c.jpg"; a.txt at position 1 is text and gets no
        // thumbnail.
        waitFor("thumbnail", () -> browser.getListAdapter().hasThumb(2));
        assertFalse(browser.getListAdapter().hasThumb(1));

        tap(browser, "b");
        waitForNames(browser, "inner.txt");
        assertEquals("b", browser.getTabTitle());
        back(browser);
        waitForNames(browser, "b,a.txt,c.jpg");
        assertEquals("Documents", browser.getTabTitle());
        // At the box root the back key no longer goes up a folder: it finishes the browser and
        // clears AOSModel's started flag.
        back(browser);
        assertTrue(browser.isFinishing());
        assertFalse(AOSModel.getInstance().isStorageBrowserStarted());
    }

    @Test
    public void listIsAlphabeticalWhenFoldersFirstIsOff() throws Exception {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", text("a"));
        box.putFile("c.txt", text("c"));
        box.mkdirs("b");
        // versionCode and versionName are concatenated as the stored "version", so the launch
        // finds its own version already recorded.
        PackageInfo app = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        // left by an earlier run that signed in and turned the setting off
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("FirstRun", false)
                .putString("version", "" + app.versionCode + app.versionName).putBoolean("FirstShowTutorial", false)
                .putString("Login", login).putString("Password", "pw").putBoolean("ListFoldersFirst", false).commit();
        // Launched as the home screen would launch it, so the app goes from SplashActivity through
        // the login screen with the saved credentials.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        waitFor("login screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // next, from AppHost, starts the activity the given one asked for and returns it.
        Activity loginScreen = next(splash);
        waitFor("main screen", () -> shadowOf(loginScreen).peekNextStartedActivity() != null);
        FileBrowserActivity browser = SignIn.openBox((TabViewActivity) next(loginScreen), "Documents");
        // With ListFoldersFirst false the folder b sorts among the files by name: a.txt, b, c.txt.
        waitForNames(browser, "a.txt,b,c.txt");
    }

    @Test
    public void searchListsMatchesBelowTheFolderAndCancelReturns() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("report.txt", text("r"));
        box.putFile("docs/notes.txt", text("n"));
        box.putFile("docs/old report.txt", text("o"));
        box.putFile("docs/reports/x.txt", text("x"));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitForNames(browser, "docs,report.txt");
        tap(browser, "docs");
        waitForNames(browser, "reports,notes.txt,old report.txt");

        // Searching inside docs: "old report.txt" and the folder "reports" match, x.txt inside
        // reports does not, and report.txt at the box root lies above the folder searched.
        search(browser, "report");
        waitForNames(browser, "reports,old report.txt");
        // Cancel brings back the folder's own listing and hides the bar, so the next search call
        // opens it again through the menu.
        browser.findViewById(R.id.cancelSearchButton).performClick();
        waitForNames(browser, "reports,notes.txt,old report.txt");
        assertEquals(View.GONE, browser.findViewById(R.id.searchBar).getVisibility());

        search(browser, "zzz");
        waitFor("no hits", () -> browser.findViewById(R.id.search_result_messege).getVisibility() == View.VISIBLE);
        assertEquals(browser.getString(R.string.no_items_found), ((TextView) browser.findViewById(R.id.search_result_messege)).getText().toString());
        // No hits leaves the adapter empty, with the message shown instead.
        assertEquals("", names(browser));

        // a found folder opens as itself, not as the folder it was found in
        search(browser, "report");
        waitForNames(browser, "reports,old report.txt");
        tap(browser, "reports");
        waitForNames(browser, "x.txt");
        // Back from a folder opened out of the results returns to docs' plain listing, not to the
        // search results.
        back(browser);
        waitForNames(browser, "reports,notes.txt,old report.txt");
    }

    @Test
    public void newFolderIsCreatedAndEmptyNameRefused() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", text("a"));
        TabViewActivity tabs = signIn();
        FileBrowserActivity browser = SignIn.openBox(tabs, "Documents");
        waitForNames(browser, "a.txt");

        // The create button belongs to the tab screen's action panel, not to the browser.
        tabs.findViewById(R.id.actionButtonCreate).performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        // An empty name is refused with a toast and the dialog stays open for a second try.
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(browser.getString(R.string.renamefolder_empty_foldername_dialog_message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.getKeyEdit().setText("Plans");
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        // Checked on the service first, then in the listing, since the folder is created there
        // before the browser reloads.
        waitFor("created", () -> box.exists("Plans"));
        waitForNames(browser, "Plans,a.txt");
    }

    @Test
    public void deleteOneAndSeveralAfterConfirmation() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", text("a"));
        box.putFile("b.txt", text("b"));
        box.putFile("c.txt", text("c"));
        box.mkdirs("d");
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitForNames(browser, "d,a.txt,b.txt,c.txt");

        // Single delete goes through the long-press menu; confirm checks that the dialog is the
        // delete confirmation before accepting.
        contextMenu(browser, "a.txt", R.string.delete);
        confirm();
        waitForNames(browser, "d,b.txt,c.txt");
        waitFor("a.txt deleted", () -> !box.exists("a.txt"));

        // In multiselect mode taps select items instead of opening them, so tapping the folder d
        // does not enter it.
        menu(browser, R.id.multiselect);
        tap(browser, "d");
        tap(browser, "c.txt");
        menu(browser, R.id.delete);
        confirm();
        waitForNames(browser, "b.txt");
        waitFor("d and c.txt deleted", () -> !box.exists("d") && !box.exists("c.txt"));
        assertTrue(box.exists("b.txt"));
    }

    /** Long-presses the row and picks the item of its menu. */
    private static void contextMenu(FileBrowserActivity browser, String name, int title) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        // Uses the adapter position as a child index, which holds while the grid shows its items
        // from position 0, as with the four items here.
        assertTrue(grid.getChildAt(position(browser, name)).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu items are matched by their shown text against the string resource, so the test
            // does not depend on their order.
            if (browser.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + browser.getString(title));
    }

    private static void confirm() {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test if the latest dialog is anything but the delete confirmation.
        assertEquals(context().getString(R.string.confirmation_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void encryptedBoxTakesTheKeyAndRefusesAWrongOne() {
        // setKey makes the box encrypted with key "k1", so opening it asks for the key first.
        StorageServer.Box box = account.addBox("s1", "Secret", "filesystem").setKey("k1");
        box.putFile("plan.txt", text("p"));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Secret");
        waitFor("key dialog", () -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.getKeyEdit().setText("wrong");
        dialog.findViewById(R.id.okButton).performClick();
        // A wrong key shows the toast and asks again, and nothing is listed meanwhile.
        waitFor("message", () -> browser.getString(R.string.encription_wrong_key).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("key dialog again", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", names(browser));

        InputDialog again = (InputDialog) ShadowDialog.getLatestDialog();
        again.getKeyEdit().setText("k1");
        again.findViewById(R.id.okButton).performClick();
        waitForNames(browser, "plan.txt");
    }

    @Test
    public void eachPreviewThatFailsAndClosesShowsItsError() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("d/a.txt", text("a"));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitForNames(browser, "d");
        tap(browser, "d");
        waitForNames(browser, "a.txt");
        box.delete("d");    // gone from the service: the preview cannot look the file up
        // A set of dialog objects: two entries after two runs show each failed preview raised its
        // own error dialog rather than the first one being found again.
        Set<AlertDialog> errors = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            tap(browser, "a.txt");
            // start, from AppHost, launches the preview from the intent the browser sent.
            Activity preview = start(shadowOf(browser).getNextStartedActivity());
            waitFor("preview closed", preview::isFinishing);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(preview.getString(R.string.error), shadowOf(error).getTitle().toString());
            errors.add(error);
        }
        assertEquals(2, errors.size());
    }

    @Test
    public void tappingFileOpensPreviewOfIt() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("a.txt", text("a"));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitForNames(browser, "a.txt");
        tap(browser, "a.txt");
        // The preview is told what to show through AOSModel, not the intent: the selected item,
        // the box id "b1" rather than its title "Documents", and the versions flag off.
        Intent preview = shadowOf(browser).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("a.txt", AOSModel.getInstance().getSelectedItem().getName());
        assertEquals("b1", AOSModel.getInstance().getCurrentBox());
        assertFalse(AOSModel.getInstance().isVersionsPreview());
    }
}
