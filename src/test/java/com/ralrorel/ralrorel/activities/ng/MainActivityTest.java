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

import java.nio.charset.StandardCharsets;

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
        waitFor("the files", () -> grid.getAdapter().getCount() == 2);
        System.out.println("child count " + grid.getChildCount());
        assertEquals(View.GONE, grid.getEmptyView().getVisibility());
    }

    @Test
    public void emptyMagicFolderShowsTheEmptyView() {
        signIn("empty@x.test");
        int lists = server.requestCount("list");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.ng_fragment_magic_grid);
        waitFor("the folder listing", () -> server.requestCount("list") == lists + 2);
        assertSame(main.findViewById(R.id.ng_fragment_magic_empty_image), grid.getEmptyView());
        assertEquals(View.VISIBLE, grid.getEmptyView().getVisibility());
    }
}
