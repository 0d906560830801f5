/*
 * Tests the ng main screen under Robolectric against the StorageServer that AppHost provides. Each
 * test creates an account with a magic box through signIn, puts files or folders into it, starts
 * MainActivity and then reads the magic tab's grid through names until it shows the expected
 * entries. Action-bar items are fired through choose, and dialogs, toasts and the picker's result
 * are driven through Robolectric shadows, so that refresh, create, upload and search each run from
 * the tap to the server. signIn must come before the activity is built, because the screen uses
 * the session that AOSModel already holds.
 */
package com.ralrorel.ralrorel.activities.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.PickerActivity;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.InputDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storageservice.StorageServer;

public class MainActivityTest extends AppHost {
    /** Signs in to an account with a magic box; the ng screen uses the session of the SDK's shared client. */
    private static StorageServer.Box signIn(String login) {
        // The password must match the one passed to Login below. The returned box lets a test put
        // files on the server directly or read back what the app wrote.
        StorageServer.Box magic = server.addAccount(login, "pw").addMagicBox();
        AOSModel model = AOSModel.getInstance(context());
        model.Login(login, "pw");
        // Login does not finish the sign-in by the time it returns, so the test waits on
        // isLoggined before it builds any activity that needs the session.
        waitFor("sign-in", model::isLoggined);
        return magic;
    }

    /** The names that the shown tab's grid draws. */
    private static List<String> names(MainActivity main) {
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        List<String> names = new ArrayList<>();
        // Only the grid's laid-out child views are read, not its adapter, so an entry that has not
        // been laid out is missing from the result.
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each cell must contain a view with the id ng_view_file_name. If a cell lacks it,
            // getText throws a NullPointerException.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.ng_view_file_name)).getText().toString());
        }
        return names;
    }

    /** Starts the screen and waits for its first listing of the magic folder. */
    private static MainActivity shownFolder() {
        // setup() takes the activity through create, start and resume, so the fragment starts its
        // first listing here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment logs each result it gets; the folder listing is the last of them.
        waitFor("the folder listing", () -> ShadowLog.getLogsForTag("YAHOOO").stream()
                .anyMatch(l -> l.msg.endsWith(" folderlist")));
        // The listing log is used instead of the grid, because an empty folder never changes the
        // grid's child count.
        return main;
    }

    /** Chooses the action bar's item, as a tap on it does. */
    private static void choose(MainActivity main, int item) {
        // The assertion fails at once if the menu has no item with that id or does not handle it,
        // instead of leaving a later wait to time out.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void showsFourTabsAndTheMagicFolderFiles() {
        StorageServer.Box magic = signIn("ng@x.test");
        magic.putFile("/SYNC:/notes.txt", "n".getBytes(StandardCharsets.UTF_8));
        magic.mkdirs("/SYNC:/Photos");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All four tabs are expected in the action bar as soon as setup returns.
        assertEquals(4, main.getActionBar().getTabCount());
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        // Two children stand for the two entries added above: the folder Photos and the file
        // notes.txt.
        waitFor("the files", () -> grid.getChildCount() == 2);
        // The order is checked as well: the folder Photos must come before the file notes.txt.
        assertEquals(Arrays.asList("Photos", "notes.txt"), names(main));
        // Once the grid has entries, its empty view must be hidden.
        assertEquals(View.GONE, grid.getEmptyView().getVisibility());
    }

    @Test
    public void emptyMagicFolderShowsTheEmptyView() {
        signIn("empty@x.test");

        MainActivity main = shownFolder();
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        // assertSame checks that the grid's empty view is this particular image view, not just
        // some other view.
        assertSame(main.findViewById(R.id.ng_fragment_magic_empty_image), grid.getEmptyView());
        assertEquals(View.VISIBLE, grid.getEmptyView().getVisibility());
    }

    /** Made anew (as on a rotation) with another tab chosen, the screen shows one tab's fragment at a time. */
    @Test
    public void recreatedScreenShowsOneFragmentAtATime() {
        signIn("rotate@x.test");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Tab 1 is chosen before recreate, so the rebuilt screen starts with that tab restored
        // instead of the first one.
        controller.get().getActionBar().selectTab(controller.get().getActionBar().getTabAt(1));
        MainActivity main = controller.recreate().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // One child under content means the fragments kept from before the rebuild were not added
        // a second time beside the new one.
        assertEquals(1, content.getChildCount());
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        // This forces the tab switch's fragment transaction to run now, so the count below
        // reflects it.
        main.getFragmentManager().executePendingTransactions();
        assertEquals(1, content.getChildCount());
        // Tab 1's fragment carries the tag "pinned".
        assertEquals("pinned", main.getFragmentManager().findFragmentById(android.R.id.content).getTag());
    }

    @Test
    public void refreshShowsAFileAddedOnTheService() {
        StorageServer.Box magic = signIn("refresh@x.test");
        MainActivity main = shownFolder();
        // The file is added after the first listing, so only the refresh action can bring it into
        // the grid.
        magic.putFile("/SYNC:/later.txt", "l".getBytes(StandardCharsets.UTF_8));

        choose(main, R.id.action_refresh);
        waitFor("the new file", () -> names(main).equals(Arrays.asList("later.txt")));
    }

    @Test
    public void createMakesTheFolderAndRefusesAnEmptyName() {
        StorageServer.Box magic = signIn("create@x.test");
        MainActivity main = shownFolder();

        choose(main, R.id.action_create);
        // The cast throws a ClassCastException if the create action opened some other kind of
        // dialog.
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        // The key field is still empty at this point, so OK must show the empty-name toast and
        // create nothing.
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(main.getString(R.string.renamefolder_empty_foldername_dialog_message), ShadowToast.getTextOfLatestToast());
        dialog.getKeyEdit().setText("Plans");
        dialog.findViewById(R.id.okButton).performClick();
        // The wait checks both sides: the folder on the server and the single entry in the grid.
        waitFor("the folder", () -> magic.exists("SYNC:/Plans") && names(main).equals(Arrays.asList("Plans")));
    }

    @Test
    public void uploadPutsThePickedFileIntoTheFolder() throws IOException {
        StorageServer.Box magic = signIn("upload@x.test");
        // The file is written to Robolectric's external storage directory, where the picker lists
        // files.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "up.txt"))) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        MainActivity main = shownFolder();

        choose(main, R.id.action_upload);
        // This captures the picker intent that the upload action started, so that its result can
        // be handed back below.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PickerActivity picker = (PickerActivity) start(request.intent);
        ListView rows = picker.getListView();
        // Only the rows that are laid out are searched. If no row shows up.txt, nothing is clicked
        // and the wait for the upload times out.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("up.txt".equals(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.image_and_textview).performClick();
            }
        }
        // This delivers the picker's result code and intent to the main screen, as Android does
        // when the picker finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor("the upload", () -> names(main).equals(Arrays.asList("up.txt")));
        // The bytes on the server are compared too, not only the name shown in the grid.
        assertEquals("hello", new String(magic.read("SYNC:/up.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void searchShowsTheMatchingFile() {
        StorageServer.Box magic = signIn("search@x.test");
        // report.txt is inside the Docs folder, so the search must look below the top level.
        // notes.txt does not match the query.
        magic.putFile("/SYNC:/Docs/report.txt", "r".getBytes(StandardCharsets.UTF_8));
        magic.putFile("/SYNC:/notes.txt", "n".getBytes(StandardCharsets.UTF_8));

        // The activity is started with an ACTION_SEARCH intent that carries the query, as the
        // search box would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report")).setup().get();
        waitFor("the search result", () -> names(main).equals(Arrays.asList("report.txt")));
    }
}
