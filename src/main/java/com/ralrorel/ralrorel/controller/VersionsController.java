/*
 * Fetches a file's version dates and keeps them as a list sorted newest first, tracking progress
 * through the VersionsStates enum. FileProperties clears the list and starts a properties task. It
 * targets either the model's current location or the item selected in an attached browser
 * controller, and keys the task by box, path and encryption key. The controller registers itself
 * as a properties listener when it is built, and PropertiesUpdated receives the finished task.
 * That callback validates the task, moves to VERSIONS_FINISHED, and then either shows an error
 * dialog or fills the list. Every setState call notifies the versions activity, so an activity
 * must be set before any state change.
 */
package com.ralrorel.ralrorel.controller;

import android.content.DialogInterface;
import android.util.Log;

import com.ralrorel.ralrorel.activities.VersionsActivity;
import com.ralrorel.ralrorel.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VersionsController implements AOSPropertiesListener {
	private final static String TAG = "VersionsController";

	private AOSModel model = null;
	
	public enum VersionsStates {
		CREATED,
		VERSIONS_STARTED,
    	VERSIONS_FINISHED,
    	VIEWER_STARTED,
		CLOSED
	}
	
	/**
	 * Shared with the activity through getVersions; FileProperties clears it in place, while
	 * setVersions swaps the whole reference.
	 */
	private ArrayList<VersionsAdapter.Version> versions = new ArrayList<VersionsAdapter.Version>(); 
	
	private VersionsActivity versionsActivity = null;
	
	private FileBrowserController currentFileBrowserController = null;
	
	public VersionsController(AOSModel _model) {
		model = _model;
		// Registers this controller with the model so PropertiesUpdated is called, and drops any
		// earlier activity.
		init();
	}
	
	/**
	 * Starts at CREATED; only setState changes it.
	 */
	private VersionsStates state = VersionsStates.CREATED;


	public void init() {
		model.addPropertiesListener(this);
		versionsActivity = null;
	}

	public void setVersionsActivity(VersionsActivity versionsActivity) {
		this.versionsActivity = versionsActivity;
	}
	
	public VersionsActivity getVersionsActivity() {
		return versionsActivity;
	}

	public void setState(VersionsStates _state) {
		state = _state;
		// Calls the activity on each change, so setVersionsActivity must have been given a
		// non-null activity first.
		getVersionsActivity().OnStateChanged();
	}
	
	public VersionsStates getState() {
		return state;
	}
	
	public void setVersions(ArrayList<VersionsAdapter.Version> versions) {
		this.versions = versions;
	}

	/**
	 * @return the versions
	 */
	public ArrayList<VersionsAdapter.Version> getVersions() {
		return versions;
	}

	public void FileProperties() {
		// Emptied before the request so rows of a previously shown file are gone while the new
		// task runs.
		versions.clear();
		AOSTask task;
		// With no browser controller attached, the model's own box, path and key are used.
		if (currentFileBrowserController== null)
		{
			task = model.FileProperties();
			// The key joins box, path and encryption key with no separator.
			task.setKey(String.format("%s%s%s", model.getCurrentBox(), model.getCurrentPath(), model.getEncriptionKey()));
		}
		else
		{
			// Path to file
			StringBuilder filePath = null;
			// Box of file
			String box = null;
			
			
			// Get selected file
			AOSFilesystemObject selectedItem = currentFileBrowserController.getSelectedItem();
			
			
			// A pinned item carries its own box and full path; its encryption key is copied into
			// the browser controller so the request below passes it on.
			if (currentFileBrowserController.isPinnedBrowser()) {
				box = selectedItem.getBox();
				filePath = new StringBuilder(selectedItem.getPath());
				currentFileBrowserController.setEncryptionKey(((AOSPinnedFile)selectedItem).getEncryptionKey());
			} else if (currentFileBrowserController.isSearchMode()) {
				box = currentFileBrowserController.getCurrentBox();
				filePath = new StringBuilder(selectedItem.getPath());
			} else {
				box = currentFileBrowserController.getCurrentBox();
				filePath = new StringBuilder(currentFileBrowserController.getCurrentPath());
			}
			
			// Only search mode adds a separator; e.g. item path "/a" and name "f.txt" give
			// "/a/f.txt", while the other branches append the name directly.
			if (currentFileBrowserController.isSearchMode()) {
				filePath.append("/");
			}
			
			filePath.append(selectedItem.getName());
			
			task = model.FileProperties(box,filePath.toString(),currentFileBrowserController.getEncryptionKey());
			// This key uses the browser's current box and path, not the file's own path built
			// above.
			task.setKey(String.format("%s%s%s", currentFileBrowserController.getCurrentBox(), currentFileBrowserController.getCurrentPath(), currentFileBrowserController.getEncryptionKey()));
		}
		task.setSender(this);	
		setState(VersionsStates.VERSIONS_STARTED);
	}

	@Override
	public void PropertiesUpdated(AOSTask task) {
		Log.i(TAG, "PropertiesUpdated");
		// Tasks the matching validator rejects are dropped, leaving state and list unchanged.
		if (task==null) return;
		
		if (currentFileBrowserController==null) {
			if (!model.isValidFolderListTask(task))
				return;
		} else {
			if (!currentFileBrowserController.isValidFolderListTask(task))
				return;
		}

		// Set before the error check, so the activity leaves the started state even when the task
		// failed.
		setState(VersionsStates.VERSIONS_FINISHED);
		
		// error handling
		if (task.error() != null) {
			// The dialog's button runs the activity's back handling.
			ErrorDialog.ShowError(
					getVersionsActivity(),
					task.error(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getVersionsActivity().onBackPressed();
						}
					});
			return;
		}
		
		// The result is read as a regular file; a null result ends here with an empty list.
		AOSRegularFile file = (AOSRegularFile)task.dataObject();
		if (file==null)
			return;

		try {
			getVersionsActivity();
			for (Date v: file.getVersions()) {
				// Each version date becomes a row with an empty size string.
				versions.add(new VersionsAdapter.Version(v, ""));
			}
		
			// Newest versions first
			Collections.sort(versions, new Comparator<VersionsAdapter.Version>() {
					@Override
					public int compare(VersionsAdapter.Version lhs, VersionsAdapter.Version rhs) {
						// Negating the natural date order puts later dates first, e.g. a Tuesday
						// version sorts above a Monday one.
						return - lhs.Version.compareTo(rhs.Version);
					}
			});
			// Set again now that the list is filled, so the screen is told of the new rows.
			setState(VersionsStates.VERSIONS_FINISHED);
		} catch (Exception e ) {
			// Rows added before an exception stay in the list; the second state change is then
			// skipped.
			e.printStackTrace();
			return;
		}

	}
	
	public void setCurrentFileBrowserController(FileBrowserController currentFileBrowserController) {
		this.currentFileBrowserController = currentFileBrowserController;
	}
	
	public FileBrowserController getCurrentFileBrowserController() {
		return currentFileBrowserController;
	}

	public void clear() {
		// Only unlinks the browser controller, so the next request uses the model's location; the
		// list and the listener registration stay.
		currentFileBrowserController = null;
	}
}
