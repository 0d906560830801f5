/*
 * Lets the user edit four boolean preferences kept in the model's SharedPreferences. Each resume
 * finds the check boxes and loads stored values into them. Each pause writes all four back and
 * asks the model to refresh its settings. A missing model triggers a re-login, and both load and
 * save are then skipped. Back sends the user to the home screen instead of closing this screen.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class SettingsActivity extends AppActivity
{
	private static final String TAG = "SettingsActivity";

	/**
	 * Taken from the model on every resume, so it is never read before the model exists.
	 */
	SharedPreferences preferences = null;
	CheckBox sineInCheckBox = null;
	CheckBox listFoldersCheckBox = null;
	CheckBox wifiOnlyCheckBox = null;
	CheckBox disableRoamingCheckBox = null;

	AOSModel model = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitle(getString(R.string.settings));

		model = AOSModel.getInstance();
		// When no model exists, a re-login is started and the screen closes; onResume and onPause
		// then have nothing to load or save.
		if (model == null)
			AppHelper.reloginApp(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.w(TAG, String.format("onResume %s", toString()));
		if (model == null)
			return;

		preferences = model.getAppPreffs();

		findViews();
		loadSettings();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.w(TAG, String.format("onPause %s", toString()));
		if (model != null)
			saveSettings();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.w(TAG, String.format("onStart %s", toString()));
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", toString()));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.w(TAG, String.format("onStop %s", toString()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.w(TAG, String.format("onDestroy %s", toString()));
	}

	@Override 
	public void onBackPressed() {
	    // Back opens the home screen without finishing this activity, which stays in its task;
	    // onPause still runs and saves the settings.
	    Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(startMain);
	}
	
	private void findViews()
	{
		sineInCheckBox = (CheckBox) findViewById(R.id.sineInCheckBox);
		listFoldersCheckBox = (CheckBox) findViewById(R.id.listFoldersCheckBox);
		wifiOnlyCheckBox = (CheckBox) findViewById(R.id.wifiOnlyCheckBox);
		disableRoamingCheckBox = (CheckBox) findViewById(R.id.inRoamingCheckBox);
	}

	private void loadSettings()
	{
		// Only keys that are already stored overwrite a check box; a missing key leaves the state
		// the layout gave it.
		if (preferences.contains("SineInAutomaticaly"))
		{
			sineInCheckBox.setChecked(preferences.getBoolean("SineInAutomaticaly", false));
		}
		if (preferences.contains("ListFoldersFirst"))
		{
			listFoldersCheckBox.setChecked(preferences.getBoolean("ListFoldersFirst", false));
		}
		if (preferences.contains("UseWiFiOnly"))
		{
			wifiOnlyCheckBox.setChecked(preferences.getBoolean("UseWiFiOnly", false));
		}
		if (preferences.contains("DisableSyncInRoaming"))
		{
			disableRoamingCheckBox.setChecked(preferences.getBoolean("DisableSyncInRoaming", false));
		}
	}
	
	private void saveSettings()
	{
		SharedPreferences.Editor editor = preferences.edit();
		// All four values are written on every pause, even when none changed.
		editor.putBoolean("SineInAutomaticaly", sineInCheckBox.isChecked());
		editor.putBoolean("ListFoldersFirst", listFoldersCheckBox.isChecked());
		editor.putBoolean("UseWiFiOnly", wifiOnlyCheckBox.isChecked());
		editor.putBoolean("DisableSyncInRoaming", disableRoamingCheckBox.isChecked());
		// commit writes synchronously, so the values are stored before the model is asked to
		// refresh.
		editor.commit();
		
		AOSModel.getInstance().refreshSettings();
	}
}
