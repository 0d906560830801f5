/*
 * Shows pinned files on the shared file browser screen, driven by the model's pinned browser
 * controller. onCreate registers itself as the model's local browser, binds the controller's file
 * list to a list and grid adapter, marks the controller as pinned browser only, and reads optional
 * file picker and title extras.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class PinnedBrowserActivity extends FileBrowserActivity {
    private AOSModel model;

    public PinnedBrowserActivity() {
        TAG = "FileBrowserActivityPBA";
        model = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate " + toString());
        super.onCreate(savedInstanceState);

        model = AOSModel.getInstance();

        // Without a model the user is sent to log in again and no controller or adapter is bound.
        if (model == null) {
            AppHelper.reloginApp(this);

        } else {
            if (model == null) {
                model = AOSModel.getInstance(getApplicationContext());
            }

            model.setLocalBrowser(this);

            setController(model.getPinnedBrowserController());
            controller.setFileBrowserActivity(this);
            fileList = controller.getFileList();
            setListAdapter(new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller));
            grid.setAdapter(getListAdapter());

            // Exactly one mode flag is true, marking the controller as the pinned browser.
            controller.setMagicBrowser(false);
            controller.setOnlineBrowser(false);
            controller.setPinnedBrowser(true);
            controller.setSyncBox(false);

            Intent intent = getIntent();

            if (intent != null) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    controller.setFilePicker(bundle.getBoolean("file picker"));

                    String title = bundle.getString(Intent.EXTRA_TITLE);
                    if (title != null)
                        setTitle(title);
                }
            }

            // As a file picker the screen switches the model to local browsing and hides search
            // and favorites.
            if (controller.isFilePicker()) {
                model.setLocalBrowsing();
                hideSearch();
                showFavorites(false);
            }
        }
    }
}
