package com.ralrorel.ralrorel.activities;

import android.view.ViewGroup;
import android.widget.ListView;

import com.lanlenex.AOSBox;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;

import storageservice.StorageServer;

/** Test helper: an account on the stand-in, sign-in to it through the login screen, and a box opened. */
final class SignIn {
    static final String LOGIN = "ann@example.test";
    static final String PASSWORD = "secret";

    private SignIn() {
    }

    /** A new account under LOGIN; it replaces an earlier test's one, whose sessions then no longer count. */
    static StorageServer.Account newAccount() {
        return AppHost.server().addAccount(LOGIN, PASSWORD);
    }

    /** Signs in to LOGIN's account and returns the login screen, which has asked for the main screen. */
    static LoginActivity signIn() {
        // The account is created only when missing, so several sign-ins in one test share one
        // account.
        if (AppHost.server().account(LOGIN) == null) {
            newAccount();
        }
        return AppHost.signInAs(LOGIN, PASSWORD);
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    static TabViewActivity mainScreen(String email, String password) {
        // The main screen is the activity the login screen started after signing in.
        return (TabViewActivity) AppHost.next(AppHost.signInAs(email, password));
    }

    /** Chooses the storage tab and taps the box in its list; returns the online browser. */
    static FileBrowserActivity openBox(TabViewActivity tabs, String displayName) {
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.StorageID).performClick();
        BoxListActivity boxes = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        // The list fills after the tab opens, so the box is awaited before its position is used.
        AppHost.waitFor("boxes", () -> position(list, displayName) >= 0);
        int at = position(list, displayName);
        // getView builds a fresh item view, so the click does not need the list to have laid out
        // its children.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
        return (FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser();
    }

    static int position(ListView list, String displayName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AOSBox && displayName.equals(((AOSBox) item).getDisplayName())) {
                return i;
            }
        }
        // -1 means not listed yet, which the wait above keeps polling on.
        return -1;
    }
}
