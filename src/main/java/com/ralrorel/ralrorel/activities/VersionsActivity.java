/*
 * Lists a file's versions and hands the chosen one to FilePreviewActivity. The list shows the
 * versions collection held by the model's VersionsController, and the activity passes itself to
 * that controller, which drives it through StateListener. OnStateChanged calls FileProperties on
 * CREATED, shows the progress views on VERSIONS_STARTED and hides them on VERSIONS_FINISHED,
 * refreshing the list in both of those states. onResume and onBackPressed move the controller
 * between states, so reopening starts from CREATED and returning from the previewer lands in the
 * finished state.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.controller.VersionsAdapter;
import com.ralrorel.ralrorel.controller.VersionsController.VersionsStates;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.StateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * this activity shows "VERSIONS" activity which lists the versions for the selected file. Lets the user to choose a version to show the file via file previewer.
 */
public class VersionsActivity extends AppActivity implements StateListener {
	static final String TAG = "VersionsActivity";
	private AOSModel model = null;
	private ArrayList<VersionsAdapter.Version> versions;
	private VersionsAdapter listAdapter = null;
	private ListView list = null;
	private ProgressBar progress = null;
	private TextView message = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, String.format("onCreate %s", this.toString()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versions);

		model = AOSModel.getInstance();
		// Without a model instance the app is sent back through login, and no views, listeners or
		// adapter are set up.
		if (model == null) {
			AppHelper.reloginApp(this);
			return;
		}

		findViews();
		setListeners();
		versions = model.getVersionsController().getVersions();

		// The adapter wraps the controller's own versions list, so calling notifyDataSetChanged
		// after the controller changes that list refreshes the rows.
		listAdapter = new VersionsAdapter(this, R.layout.versionslistitem, versions);
		list.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		// Handed over last, after listAdapter exists, because OnStateChanged calls
		// notifyDataSetChanged on it.
		model.getVersionsController().setVersionsActivity(this);
	}

	private void setListeners() {
		list.setOnItemClickListener(new VersionsListOnItemClickListener());
	}

	private void findViews() {
		list = (ListView) findViewById(R.id.versionsListView); // Must exist in
																// layout xml
		progress = (ProgressBar) findViewById(R.id.progressBar);
		message = (TextView) findViewById(R.id.listMessageView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning from the previewer in VIEWER_STARTED is mapped to VERSIONS_FINISHED; any other
		// state except CLOSED is set again unchanged.
		VersionsStates state = model.getVersionsController().getState();
		if (state == VersionsStates.CLOSED)// if state has been set, sure the activity has just been closed. Reset the state to initial
			model.getVersionsController().setState(VersionsStates.CREATED);
		else if (state == VersionsStates.VIEWER_STARTED)
			model.getVersionsController().setState(VersionsStates.VERSIONS_FINISHED);
		else
			model.getVersionsController().setState(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Setting CLOSED before clear() lets the next onResume see CLOSED and reset the controller
		// to CREATED.
		model.getVersionsController().setState(VersionsStates.CLOSED);
		model.getVersionsController().clear();
	}

	@Override
	public void OnStateChanged() {
		VersionsStates currentState = model.getVersionsController().getState();
		if (currentState == VersionsStates.CREATED) {
			model.getVersionsController().FileProperties();
		} else if (currentState == VersionsStates.VERSIONS_STARTED) {
			listAdapter.notifyDataSetChanged();
			showProgress();

		} else if (currentState == VersionsStates.VERSIONS_FINISHED) {
			hideProgress();
			listAdapter.notifyDataSetChanged();

		} else if (currentState == VersionsStates.VIEWER_STARTED) {
		} else if (currentState == VersionsStates.CLOSED) {
		}
	}

	private void showProgress() {
		progress.setVisibility(View.VISIBLE);
		message.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progress.setVisibility(View.GONE);
		message.setVisibility(View.GONE);
	}

	private class VersionsListOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Version is the selected row's date; it is formatted once for the model and once
			// more, with the same pattern, for the file browser controller.
			Date versionDate = listAdapter.getItem(position).Version;
			// Get version date string
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// The Z is a literal character and the formatter has no time zone set, so the fields
			// are in the device's default time zone.
			model.setCurrentVersion(df.format(versionDate)); // Set current version to model
			model.setVersionsPreview(true); // Set version history preview
			FileBrowserController fbController = model.getVersionsController().getCurrentFileBrowserController();
			// Set current selected version date
			if (fbController != null)
				fbController.setCurrentVersion(df.format(versionDate));
			// The model's current controller is replaced even when fbController is null.
			model.setCurrentFileBrowserController(fbController); // Set current filebrowser controller for preview
			Intent intent = new Intent(VersionsActivity.this, FilePreviewActivity.class);
			startActivity(intent);
		}
	}
}
