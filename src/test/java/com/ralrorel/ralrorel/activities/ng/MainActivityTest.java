package com.ralrorel.ralrorel.activities.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storageservice.StorageServer;

public class MainActivityTest extends AppHost {
    /** Signs in to an account with a magic box; the ng screen uses the session of the SDK's shared client. */
    private static StorageServer.Box signIn(String login) {
        StorageServer.Box magic = server.addAccount(login, "pw").addMagicBox();
        AOSModel model = AOSModel.getInstance(context());
        model.Login(login, "pw");
        waitFor("sign-in", model::isLoggined);
        return magic;
    }

    @Test
    public void showsFourTabsAndTheMagicFolderFiles() {
        StorageServer.Box magic = signIn("ng@x.test");
        magic.putFile("/SYNC:/notes.txt", "n".getBytes(StandardCharsets.UTF_8));
        magic.mkdirs("/SYNC:/Photos");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, main.getActionBar().getTabCount());
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        waitFor("the files", () -> grid.getChildCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.ng_view_file_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Photos", "notes.txt"), names);
        assertEquals(View.GONE, grid.getEmptyView().getVisibility());
    }

    @Test
    public void emptyMagicFolderShowsTheEmptyView() {
        signIn("empty@x.test");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        // The fragment logs each result it gets; the folder listing is the last of them.
        waitFor("the folder listing", () -> ShadowLog.getLogsForTag("YAHOOO").stream()
                .anyMatch(l -> l.msg.endsWith(" folderlist")));
        assertSame(main.findViewById(R.id.ng_fragment_magic_empty_image), grid.getEmptyView());
        assertEquals(View.VISIBLE, grid.getEmptyView().getVisibility());
    }
}
