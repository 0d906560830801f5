/*
 * File browser configured as the model's magic browser. onCreate registers with the AOSModel
 * singleton and takes its magic browser controller. It binds the controller's file list to one
 * FileListAdapter shared by the list and the grid, and sets the browser-mode flags. Intent extras
 * can switch it to file-picker mode and set the title.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class MagicBrowserActivity extends FileBrowserActivity
{

	private AOSModel model = null;

	public MagicBrowserActivity()
	{
		// A separate tag keeps this subclass's log lines apart from the base browser's.
		TAG = "FileBrowserActivityMBA";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		Log.w(TAG, "onCreate " + this.toString());
		
		super.onCreate(savedInstanceState);
		model = AOSModel.getInstance();
		if (model == null)
		{
			// Without a model the app relogs in and none of the browser setup below runs.
			AppHelper.reloginApp(MagicBrowserActivity.this);
		}
		else
		{
			if (model == null)
			{
				model = AOSModel.getInstance(getApplicationContext());
			}

			model.setMagicBrowser(this);

			setController(model.getMagicBrowserController());

			controller.setFileBrowserActivity(this);

			fileList = controller.getFileList();

			setListAdapter(new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller));
			grid.setAdapter(getListAdapter());

			controller.setMagicBrowser(true);
			controller.setOnlineBrowser(false);
			controller.setPinnedBrowser(false);
			controller.setSyncBox(true);
			
			Intent intent = getIntent();
			if (intent != null)
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					// getBoolean returns false when the "file picker" extra is absent.
					controller.setFilePicker(bundle.getBoolean("file picker"));
					String title = bundle.getString(Intent.EXTRA_TITLE);
					if (title != null)
						setTitle(title);
				}
			}

			// Picker mode switches to local browsing and hides both search and favorites.
			if (controller.isFilePicker())
			{				
				model.setLocalBrowsing();
				hideSearch();
				
				//don't show favorites if select file for upload
				showFavorites(false);
			}
			
		}
	}

}
