/*
 * Checks how the app behaves when the network goes away and comes back, using an account with a
 * magic box and one filesystem box. The test signs in through the login screen and opens the
 * storage tab. It then switches connectivity with setNetwork and, after each change, checks the
 * box list, the no-connection layout, the magic browser's state and message, and the model's login
 * flag.
 */
package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlenex.AOSBox;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.BoxListActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.controller.FileBrowserController.FileBrowserStates;

import org.junit.Test;

import storageservice.StorageServer;

public class NetworkChangeTest extends AppHost {
    @Test
    public void lostNetworkShowsNoConnectionAndRegainedSignsInAgain() {
        StorageServer.Account account = server.addAccount("net@x.test", "pw");
        account.addMagicBox();
        account.addBox("docs", "Documents", "filesystem");
        LoginActivity login = signInAs("net@x.test", "pw");
        TabViewActivity tabs = (TabViewActivity) next(login);
        tabs.findViewById(R.id.tab_navigator).findViewWithTag(TabViewActivity.StorageTabID).performClick();
        AOSModel model = AOSModel.getInstance();
        BoxListActivity boxes = (BoxListActivity) model.getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        View noConnection = boxes.findViewById(R.id.noConnectionLayout);
        // Only the filesystem box is counted in this list, as the Documents check further down
        // shows, although the account has two boxes.
        waitFor("box list", () -> list.getCount() == 1);

        // The broadcast itself switches the screens, before any request could fail.
        setNetwork(false);
        // These checks do not wait, so the no-connection state must already be in place when
        // setNetwork returns.
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        assertEquals(0, list.getCount());
        assertEquals(FileBrowserStates.NO_CONNECTION, model.getMagicBrowserController().getState());
        TextView magicMessage = model.getMagicBrowser().findViewById(R.id.listMessageView);
        assertEquals(tabs.getString(R.string.no_connection), magicMessage.getText().toString());
        assertFalse(model.isLoggined());

        // The login count is taken before reconnecting, so the wait below can prove that a new
        // login request was sent rather than an old session reused.
        int logins = server.requestCount("login");
        setNetwork(true);
        // The no-connection layout must be hidden as soon as the network returns, before any
        // sign-in completes.
        assertEquals(View.GONE, noConnection.getVisibility());
        waitFor("signed in again", () -> model.isLoggined() && server.requestCount("login") > logins);
        waitFor("box list again", () -> list.getCount() == 1 && noConnection.getVisibility() == View.GONE);
        assertEquals("Documents", ((AOSBox) list.getItemAtPosition(0)).getDisplayName());
        // The magic browser must finish a fresh folder listing, not just leave its no-connection
        // state.
        waitFor("magic folder listed", () -> model.getMagicBrowserController().getState() == FileBrowserStates.FOLDERLIST_FINISHED);
        assertEquals(View.GONE, model.getMagicBrowser().findViewById(R.id.progressAndlistMessageViewLayout).getVisibility());
    }
}
