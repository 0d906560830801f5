/*
 * Online file browser screen built on FileBrowserActivity. Once a model exists, it registers
 * itself with the model, takes the model's online browser controller, attaches a list adapter to
 * the controller's file list, and sets the controller's modes. The "file picker" extra in the
 * intent switches to local browsing with search and favorites hidden. Without a model it only
 * starts a relogin.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class OnlineBrowserActivity extends FileBrowserActivity {
	private AOSModel model = null;;
	
	public OnlineBrowserActivity() {
		super();
		
		// Overrides the tag inherited from the base class so log lines show which subclass wrote
		// them.
		TAG = "FileBrowserActivityOBA";
	}
	
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		Log.w(TAG, "onCreate " + this.toString());

        super.onCreate(_savedInstanceState);
		
		model = AOSModel.getInstance();
		if ( model == null ) {
			AppHelper.reloginApp(this);
		} else {
			if ( model == null ) {
				model = AOSModel.getInstance( getApplicationContext() );
			}
			model.setOnlineBrowser(this);
			// The controller comes from the model and is shared, so it is given this activity and
			// set for online browsing on each creation.
			setController(model.getOnlineBrowserController());
			controller.setFileBrowserActivity(this);
			
			fileList = controller.getFileList();
			
	        setListAdapter( new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller) );
	        grid.setAdapter(getListAdapter());
	        
	        controller.setMagicBrowser(false);
	        controller.setOnlineBrowser(true);
	        controller.setPinnedBrowser(false);
	        
	        Intent intent = this.getIntent();

	        if ( intent!=null ) {
	        	Bundle b = intent.getExtras();
				if ( b!=null ) {
					// getBoolean gives false when the extra is missing, so file picker mode is off
					// unless it is requested.
					controller.setFilePicker(b.getBoolean("file picker"));
		    		String title = b.getString(Intent.EXTRA_TITLE);
		    		if ( title != null )
		    			setTitle(title);					
				}
	        } 
	        
	        if ( controller.isFilePicker() ) {
	        	model.setLocalBrowsing();	        			
	        	hideSearch();
	        	showFavorites(false);
	        }
		}
	}
}
