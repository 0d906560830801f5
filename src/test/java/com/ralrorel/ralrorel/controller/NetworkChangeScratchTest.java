package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanlenex.AOSBox;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.BoxListActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.controller.FileBrowserController.FileBrowserStates;

import org.junit.Test;
import org.robolectric.Robolectric;

import storageservice.StorageServer;

public class NetworkChangeScratchTest extends AppHost {
    static void quiet(boolean c) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                c ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, c,
                c ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(c ? wifi : null);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        server().setReachable(c);
    }
    @Test
    public void lostNetworkShowsNoConnectionAndRegainedSignsInAgain() {
        StorageServer.Account account = server.addAccount("net@x.test", "pw");
        account.addMagicBox();
        account.addBox("docs", "Documents", "filesystem");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText("net@x.test");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("pw");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        TabViewActivity tabs = (TabViewActivity) next(login);
        tabs.findViewById(R.id.tab_navigator).findViewWithTag(TabViewActivity.StorageTabID).performClick();
        AOSModel model = AOSModel.getInstance();
        BoxListActivity boxes = (BoxListActivity) model.getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        View noConnection = boxes.findViewById(R.id.noConnectionLayout);
        waitFor("box list", () -> list.getCount() == 1);

        quiet(false);
        System.out.println("=== LOST " + (noConnection.getVisibility() == View.VISIBLE));
        waitFor("no connection", () -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
        assertEquals(FileBrowserStates.NO_CONNECTION, model.getMagicBrowserController().getState());
        assertFalse(model.isLoggined());

        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("=== REGAIN");
        int logins = server.requestCount("login");
        quiet(true);
        waitFor("signed in again", () -> model.isLoggined() && server.requestCount("login") > logins);
        waitFor("box list again", () -> list.getCount() == 1 && noConnection.getVisibility() == View.GONE);
        assertEquals("Documents", ((AOSBox) list.getItemAtPosition(0)).getDisplayName());
        waitFor("magic folder listed", () -> model.getMagicBrowserController().getState() == FileBrowserStates.FOLDERLIST_FINISHED);
    }
}
