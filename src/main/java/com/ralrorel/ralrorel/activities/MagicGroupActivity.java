/*
 * Tab group whose root child is MagicBrowserActivity, started under a fixed id. While that root is
 * the only child on the stack, back, the options menu, activity results and search go to the
 * model's magic browser. With more than one child, TabGroupActivity's own handling is used.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class MagicGroupActivity extends TabGroupActivity
{

	private AOSModel model;
	private static final String FilesActivityId = "FilesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		model = AOSModel.getInstance();
		if (model == null)
		{
			// Without a model the app relogs in and no child activity is started.
			AppHelper.reloginApp(MagicGroupActivity.this);
		}
		else
		{
			startChildActivity(FilesActivityId, new Intent(this, MagicBrowserActivity.class));
		}
	}

	@Override
	public void onBackPressed()
	{
		// An empty stack does nothing on back.
		if (activities.size() == 1)
		{
			model.getMagicBrowser().onBackPressed();
		}
		else if (activities.size() > 1)
		{
			super.onBackPressed();
		}
	}

	@Override
	public void openOptionsMenu()
	{
		try
		{
			if (activities.size() == 1)
			{
				model.getMagicBrowser().openOptionsMenu();
			}
			else if (activities.size() > 1)
			{
				super.openOptionsMenu();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("MagicGroupActivity", "onActivityResult; activities.size() == " + activities.size());

		// Results that arrive while more than one child is open are not passed on here.
		if (activities.size() == 1)
		{
			Log.i("MagicGroupActivity", "onActivityResult child call ; activities.size() == " + activities.size());
			((FileBrowserActivity) model.getMagicBrowser()).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search goes to the root browser only while it is the sole child.
		return (activities.size() == 1) ? model.getMagicBrowser().onSearchRequested() : super.onSearchRequested();
	}
}
