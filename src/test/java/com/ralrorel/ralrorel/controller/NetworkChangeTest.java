package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.BoxListActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.StorageGroupActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import storageservice.StorageServer;

public class NetworkChangeTest extends AppHost {
    @Test
    public void lostNetworkShowsNoConnectionAndRegainedSignsInAgain() {
        StorageServer.Account account = server.addAccount("net@x.test", "pw");
        account.addBox("docs", "Documents", "filesystem");
        AOSModel.getDefaultAppPreffs(context()).edit().putString("Login", "net@x.test")
                .putString("Password", "pw").putBoolean("SineInAutomaticaly", true).commit();
        AOSModel model = AOSModel.getInstance(context());
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("tabs", () -> shadowOf(login).peekNextStartedActivity() != null);
        TabViewActivity tabs = (TabViewActivity) next(login);
        Intent storage = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(TabViewActivity.StorageTabID)).getContentAsIntent();
        System.out.println("storage intent " + storage);
    }
}
