/*
 * Hosts the pinned browser as the starting child of a tab group under a fixed id. While only that
 * one child is open, back, options menu and activity results go to the model's local browser,
 * which PinnedBrowserActivity registers; deeper stacks use the group's default handling.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class PinnedGroupActivity extends TabGroupActivity
{
	private static final String PinnedActivityId = "PinnedActivity";
    private AOSModel model;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        model = AOSModel.getInstance();

        // With no model the app returns to login and no child is started.
        if (model == null) {
            AppHelper.reloginApp(this);

        } else {
            startChildActivity(PinnedActivityId, new Intent(this, PinnedBrowserActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        if (activities.size() == 1)
            model.getLocalBrowser().onBackPressed();
        else if (activities.size() > 1)
            super.onBackPressed();
    }

    @Override
    public void openOptionsMenu() {
        try {
            if (activities.size() == 1)
                model.getLocalBrowser().openOptionsMenu();
            else if (activities.size() > 1)
                super.openOptionsMenu();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only when exactly one child is open; otherwise they are not
        // handled.
        if (activities.size() == 1)
            ((FileBrowserActivity)model.getLocalBrowser()).onActivityResult(requestCode, resultCode, data);
    }
}
