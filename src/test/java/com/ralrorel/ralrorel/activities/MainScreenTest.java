/*
 * Robolectric tests of the main screen at a wide landscape size. Each test first gets a new
 * account on the test storage server with a magic box, then signs in and drives the tab navigator,
 * the storage tab's box lists and the action buttons. The helpers locate views through the
 * navigator's tags and through AOSModel, which hands back whichever activity currently browses the
 * storage tab. The tests then check both the views and the model's current box and path, including
 * what happens when the network is switched off and back on.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlenex.AOSBox;
import com.lanlenex.AOSTask;
import com.lanlenex.DownloadTask;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.listeners.AOSStorageListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import storageservice.StorageServer;

/** The main screen on a tablet: tab buttons, title, action panel, and the storage tab's box list. */
@Config(qualifiers = "w960dp-h600dp-land")
public class MainScreenTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Account account;

    @Before
    public void newAccount() {
        login = "main" + (++accounts) + "@example.test";
        account = server().addAccount(login, "pw");
        // Added before signIn, so the magic box is already present when the main screen first
        // loads.
        account.addMagicBox();
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    private TabViewActivity signIn() {
        return SignIn.mainScreen(login, "pw");
    }

    /**
     * Searches only inside the navigator, so a view elsewhere with the same tag is never matched;
     * an unknown tag yields null and the caller's performClick then fails.
     */
    private static View tabButton(TabViewActivity tabs, String tag) {
        return tabs.findViewById(R.id.tab_navigator).findViewWithTag(tag);
    }

    /** Chooses the storage tab with the navigator and waits for the box list. */
    private static BoxListActivity storageTab(TabViewActivity tabs) {
        tabButton(tabs, TabViewActivity.StorageTabID).performClick();
        // The browser is taken from AOSModel rather than from the tab host; the cast fails if the
        // storage tab is showing something other than the box list.
        BoxListActivity boxes = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        // Needs at least one row, so tests that expect an empty list open the tab by hand instead.
        waitFor("box list", () -> list.getCount() > 0);
        return boxes;
    }

    /**
     * Matches on the display name, not the box name, and throws if nothing matches. It clicks
     * getChildAt(i), which is only the row for position i while the list is scrolled to the top.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((AOSBox) list.getItemAtPosition(i)).getDisplayName())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no box " + name);
    }

    /** Presses Back on the main screen and waits until the storage tab shows the box list again. */
    private static void backToList(TabViewActivity tabs, BoxListActivity boxes) {
        // The box list's parent hosts the storage tab's child activities, so it tells which one is
        // currently showing.
        StorageGroupActivity group = (StorageGroupActivity) boxes.getParent();
        tabs.onBackPressed();
        // Done is when the group shows the very same BoxListActivity instance again; the assertion
        // then checks that the model points back to it too.
        waitFor("box list again", () -> group.getCurrentChildActivity() == boxes);
        assertSame(boxes, AOSModel.getInstance().getOnlineBrowser());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Visible button names are joined with commas in the fixed order refresh, search, create,
     * upload; the result is "" if none are visible.
     */
    private static String shownActionButtons(TabViewActivity tabs) {
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.actionButtonRefresh, R.id.actionButtonSearch, R.id.actionButtonCreate, R.id.actionButtonUpload};
        String[] names = {"refresh", "search", "create", "upload"};
        for (int i = 0; i < ids.length; i++) {
            if (tabs.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                // The comma goes only before the second and later names, so if only refresh and
                // upload are visible the result is "refresh,upload".
                shown.append(shown.length() == 0 ? "" : ",").append(names[i]);
            }
        }
        return shown.toString();
    }

    @Test
    public void signInShowsFourTabsTitleAndActionButtons() {
        TabViewActivity tabs = signIn();
        ViewGroup navigator = tabs.findViewById(R.id.tab_navigator);
        assertEquals(4, navigator.getChildCount());
        // Exactly the child at MagicID is selected and the other three are not.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == TabViewActivity.MagicID, navigator.getChildAt(i).isSelected());
        }
        assertEquals(TabViewActivity.MagicTabID, tabs.getTabHost().getCurrentTabTag());
        assertEquals("Magic Folder", text(tabs, R.id.tabTitleTextView));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.actionPanel).getVisibility());
        assertEquals("refresh,search,create,upload", shownActionButtons(tabs));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void narrowScreenHasNoActionPanel() {
        TabViewActivity tabs = signIn();
        assertEquals(View.GONE, tabs.findViewById(R.id.actionPanel).getVisibility());
        assertEquals(4, ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildCount());
    }

    @Test
    public void navigatorSwitchesTabAndBrowsingMode() {
        account.addBox("b1", "Documents", "filesystem");
        TabViewActivity tabs = signIn();
        BoxListActivity boxes = storageTab(tabs);
        AOSModel model = AOSModel.getInstance();
        assertEquals(TabViewActivity.StorageTabID, tabs.getTabHost().getCurrentTabTag());
        assertTrue(tabButton(tabs, TabViewActivity.StorageTabID).isSelected());
        assertFalse(tabButton(tabs, TabViewActivity.MagicTabID).isSelected());
        tap(boxes.findViewById(R.id.boxListView), "Documents");
        // The model records the box name "b1", not its display name "Documents".
        assertEquals("b1", model.getCurrentBox());

        tabButton(tabs, TabViewActivity.MagicTabID).performClick();
        assertEquals(TabViewActivity.MagicTabID, tabs.getTabHost().getCurrentTabTag());
        // Switching to the Magic tab moves the model to the magic box at its root path.
        assertEquals(AOSModel.MagicBox, model.getCurrentBox());
        assertEquals(AOSModel.MagicRootPath, model.getCurrentPath());

        tabButton(tabs, TabViewActivity.PinnedTabID).performClick();
        assertEquals(TabViewActivity.PinnedTabID, tabs.getTabHost().getCurrentTabTag());
        // The favourites tab has no current box.
        assertNull(model.getCurrentBox());
        assertEquals("Favorites", text(tabs, R.id.tabTitleTextView));

        tabButton(tabs, TabViewActivity.StorageTabID).performClick();
        // Returning to the storage tab brings back the box chosen earlier.
        assertEquals("b1", model.getCurrentBox());
        assertTrue(tabButton(tabs, TabViewActivity.StorageTabID).isSelected());
        assertFalse(tabButton(tabs, TabViewActivity.PinnedTabID).isSelected());
    }

    @Test
    public void storageTabListsBoxesAndRefreshAsksAgainWithForceRenew() {
        // The single 500-byte file is what makes the usage read "500 B used" below.
        account.addBox("b1", "Documents", "filesystem").putFile("a.txt", new byte[500]);
        account.addBox("b2", "Old phone", "backup");
        TabViewActivity tabs = signIn();
        BoxListActivity boxes = storageTab(tabs);
        ListView list = boxes.findViewById(R.id.boxListView);
        assertEquals(2, list.getCount());
        assertEquals("Documents", text(list.getChildAt(0), R.id.nameTextView));
        // The filesystem box shows a fixed description, while the backup box below shows how long
        // ago it was updated.
        assertEquals("Files on this device", text(list.getChildAt(0), R.id.descriptionTextView));
        assertEquals("Old phone", text(list.getChildAt(1), R.id.nameTextView));
        String age = text(list.getChildAt(1), R.id.descriptionTextView);
        // Accepts for example "Updated just now", "Updated 1 second ago" and "Updated 12 seconds
        // ago"; on failure the actual text is the message.
        assertTrue(age, age.matches("Updated (just now|\\d+ seconds? ago)"));
        assertEquals("500 B used", text(boxes, R.id.sizeTextView));
        // 500 B of 5 GB rounds down to 0 %, shown as 1 % so the use stays visible.
        assertEquals(1, ((ProgressBar) boxes.findViewById(R.id.sizeProgressBar)).getProgress());
        assertEquals(View.VISIBLE, boxes.findViewById(R.id.sizeBarPanel).getVisibility());
        assertEquals("Storage", text(tabs, R.id.tabTitleTextView));
        // On the storage tab, refresh is the only action button shown.
        assertEquals("refresh", shownActionButtons(tabs));

        List<String> queries = new ArrayList<String>();
        // Records the query string of every storage update task, so the refresh request can be
        // inspected; box updates are ignored.
        AOSModel.getInstance().addStorageListener(new AOSStorageListener() {
            public void BoxUpdated(AOSTask task) {
            }

            public void StorageUpdated(AOSTask task) {
                queries.add(((DownloadTask) task).getUri().getQuery());
            }
        });
        // The box is added after the first listing, so it can only appear if refresh asks the
        // server again; the list then reaches 3 and one query must carry forceRenew=true.
        account.addBox("b3", "Photos", "backup");
        tabs.findViewById(R.id.actionButtonRefresh).performClick();
        waitFor("new box", () -> list.getCount() == 3);
        assertTrue(queries.toString(), queries.contains("forceRenew=true"));
    }

    @Test
    public void tappingBoxOpensItOnlineLocalEntryLocallyAndBackReturnsToList() {
        account.addBox("b1", "Documents", "filesystem");
        account.addBox("s1", "Laptop", "sync");
        TabViewActivity tabs = signIn();
        BoxListActivity boxes = storageTab(tabs);
        StorageGroupActivity group = (StorageGroupActivity) boxes.getParent();
        // The same controller is used for every box opened below, so its box and path show which
        // box was tapped last.
        FileBrowserController controller = AOSModel.getInstance().getOnlineBrowserController();

        tap(boxes.findViewById(R.id.boxListView), "Documents");
        assertEquals(OnlineBrowserActivity.class, group.getCurrentChildActivity().getClass());
        assertEquals("b1", controller.getCurrentBox());
        // A filesystem box opens at its root "/".
        assertEquals("/", controller.getCurrentPath());
        backToList(tabs, boxes);

        // A sync box opens at its sync root.
        tap(boxes.findViewById(R.id.boxListView), "Laptop");
        assertEquals("s1", controller.getCurrentBox());
        assertEquals("/SYNC:/", controller.getCurrentPath());
        assertTrue(controller.isSyncBox());
        backToList(tabs, boxes);

        // The local list is a separate view from the box list; its Favorites entry opens a plain
        // FileBrowserActivity instead of an OnlineBrowserActivity.
        tap(boxes.findViewById(R.id.localListView), "Favorites");
        assertEquals(FileBrowserActivity.class, group.getCurrentChildActivity().getClass());
        backToList(tabs, boxes);
    }

    @Test
    public void withoutConnectionBoxListOffersFavourites() {
        TabViewActivity tabs = signIn();
        // The connection is cut after sign-in but before the storage tab first loads, so
        // storageTab, which waits for rows, cannot be used here.
        setNetwork(false);
        tabButton(tabs, TabViewActivity.StorageTabID).performClick();
        BoxListActivity boxes = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        waitFor("no-connection panel", () -> boxes.findViewById(R.id.noConnectionLayout).getVisibility() == View.VISIBLE);
        // Offline, the box list stays empty.
        assertEquals(0, ((ListView) boxes.findViewById(R.id.boxListView)).getCount());

        // The panel's button switches to the favourites tab and selects its navigator button.
        boxes.findViewById(R.id.goToFavoritesButton).performClick();
        assertEquals(TabViewActivity.PinnedTabID, tabs.getTabHost().getCurrentTabTag());
        assertTrue(tabButton(tabs, TabViewActivity.PinnedTabID).isSelected());
    }

    @Test
    public void refreshWithoutConnectionShowsPanelAndListReturnsWithConnection() {
        account.addBox("b1", "Documents", "filesystem");
        TabViewActivity tabs = signIn();
        BoxListActivity boxes = storageTab(tabs);
        ListView list = boxes.findViewById(R.id.boxListView);
        View panel = boxes.findViewById(R.id.noConnectionLayout);

        setNetwork(false);
        // Refresh while offline empties the list that was already loaded and hides the size bar.
        tabs.findViewById(R.id.actionButtonRefresh).performClick();
        waitFor("no-connection panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
        assertEquals(View.GONE, boxes.findViewById(R.id.sizeBarPanel).getVisibility());

        // Nothing is tapped after the connection returns; the list of one box must reload by
        // itself and the no-connection panel must disappear.
        setNetwork(true);
        waitFor("box list again", () -> list.getCount() == 1);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
