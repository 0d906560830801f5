package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenex.AOSBox;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import storageservice.StorageServer;

/** Favourites: pinning files and folders, keeping them on the phone, updating and unpinning them. */
public class PinnedTest extends AppHost {
    private StorageServer.Box box;
    private TabViewActivity tabs;

    /** A fresh account with box "Documents", signed in on the main screen. */
    private void signIn(String... files) {
        box = server().addAccount(SignIn.LOGIN, SignIn.PASSWORD).addBox("b1", "Documents", "filesystem");
        for (String path : files) {
            box.putFile(path, ("v1 " + path).getBytes(StandardCharsets.UTF_8));
        }
        tabs = (TabViewActivity) next(SignIn.signIn());
    }

    private void tab(int index) {
        ViewGroup nav = tabs.findViewById(R.id.tab_navigator);
        nav.getChildAt(index).performClick();
    }

    /** The storage tab's browser on the root of "Documents". */
    private FileBrowserActivity openBox() {
        tab(2);
        ListView list = AOSModel.getInstance().getOnlineBrowser().findViewById(R.id.boxListView);
        waitFor("boxes", () -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if ("b1".equals(((AOSBox) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, 0);
            }
        }
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser();
        GridView grid = browser.findViewById(R.id.fileGridView);
        waitFor("listing", () -> grid.getCount() > 0);
        return browser;
    }

    /** The favourites tab's browser, listed. */
    private FileBrowserActivity favourites() {
        tab(1);
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getLocalBrowser();
        waitFor("favourites listed", () -> !browser.IsRefreshing());
        return browser;
    }

    private static View row(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static boolean starred(FileBrowserActivity browser, String name) {
        return row(browser, name).findViewById(R.id.favoriteImageView).getVisibility() == View.VISIBLE;
    }

    private static void tap(FileBrowserActivity browser, String name) {
        GridView grid = browser.findViewById(R.id.fileGridView);
        View row = row(browser, name);
        grid.performItemClick(row, grid.getPositionForView(row), 0);
    }

    /** Long-presses the item and chooses the item-menu entry with the given title. */
    private static void itemMenu(FileBrowserActivity browser, String name, int title) {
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

        // A viewer for text files, so that the preview hands the file on.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        int downloads = server().requestCount("recv");
        tap(favourites, "a.txt");
        start(shadowOf(favourites).getNextStartedActivity());
        Intent view = shadowOf(favourites).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(kept("a.txt").getAbsolutePath(), view.getData().getPath());
        assertEquals(downloads, server().requestCount("recv"));
    }
}
