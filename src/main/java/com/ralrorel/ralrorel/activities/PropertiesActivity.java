/*
 * Shows the properties of the item the shared model has selected: its name, where it sits, its
 * size for a file, and its modified and last-backup dates. For a folder it shows a shared row; for
 * any other item it shows a pin check box. Each resume registers the activity with the model,
 * finds the views and fills them. When connected, it asks for extended properties, which come back
 * through PropertiesUpdated, and link requests come back through LinksObtained. Any change to the
 * pin box is checked against the state read at resume and applied on back press or stop.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.AOSPinnedFolder;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSSearchFolder;
import com.lanlenex.AOSTask;
import com.lanlenex.ApiHelper;
import com.lanlenex.FileUtilities;

import java.io.File;

public class PropertiesActivity extends AppActivity implements AOSPropertiesListener, AOSFolderListener
{
	private static final String TAG = "PropertiesActivity";

	private AOSModel model = null;
	private ImageView itemImage = null;
	private TextView folderNameText = null;
	private TextView parentFolderNameText = null;
	private TextView countNameText = null;
	private TextView itemsCountText = null;
	private TextView modifiedText = null;
	private TextView lastBackedUpText = null;
	private Button copyLinkButton = null;
	private Button emailLinkButton = null;

	private CheckBox pinnedBox = null;
	private TextView pinnedText = null;
	private FrameLayout pinnedFrame = null;

	private TextView sharedText = null;
	private FrameLayout sharedFrame = null;

	/**
	 * The pin state read from the model at resume; onBackPressed and onStop compare the check box
	 * with it, so Pin or UnPin is called only when the user changed the box.
	 */
	private boolean isPinned = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w(TAG, String.format("onCreate %s", toString()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.properties);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Log.w(TAG, String.format("onConfigurationChanged %s", toString()));
		// Inflating the layout again replaces every view, so the new ones are found, wired and
		// filled as on resume; the check box keeps the user's choice, not yet applied.
		CheckBox shownBox = pinnedBox;
		setContentView(R.layout.properties);
		onResume();
		if (shownBox != null)
			pinnedBox.setChecked(shownBox.isChecked());
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			AppHelper.showMessage(this, "landscape");
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			AppHelper.showMessage(this, "portrait" );
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Log.w(TAG, String.format("onRetainNonConfigurationInstance %s", toString()));
		// Nothing is retained, so a recreated activity rebuilds everything from the model in
		// onResume.
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.w(TAG, String.format("onResume %s", toString()));

		try
		{
			// Listeners are added on every resume, but the folder listener is removed in onPause
			// and the properties listener only in onDestroy.
			model = AOSModel.getInstance();
			model.addPropertiesListener(this);
			model.addFolderListener(this);

			findViews();
			setListeners();

			// A folder gets the shared row with a placeholder until PropertiesUpdated fills it;
			// any other item gets the pin row instead.
			if (model.getSelectedItem() instanceof AOSFolder)
			{
				sharedFrame.setVisibility(View.VISIBLE);
				sharedText.setVisibility(TextView.VISIBLE);
				sharedText.setText(R.string.shared_undefined);

				pinnedBox.setVisibility(CheckBox.GONE);
				pinnedText.setVisibility(TextView.GONE);
				pinnedFrame.setVisibility(View.GONE);
			}
			else
			{
				sharedText.setVisibility(TextView.GONE);
				sharedFrame.setVisibility(View.GONE);

				pinnedFrame.setVisibility(View.VISIBLE);
				pinnedBox.setVisibility(CheckBox.VISIBLE);
				pinnedText.setVisibility(TextView.VISIBLE);

			}
			// Link buttons and the extended-properties request only make sense with a connection;
			// without one, the buttons are hidden and no request is sent.
			if (model.isConnection())
			{
				copyLinkButton.setVisibility(Button.VISIBLE);
				emailLinkButton.setVisibility(Button.VISIBLE);

				// get extended properties
				model.FileProperties();
			}
			else
			{
				copyLinkButton.setVisibility(Button.GONE);
				emailLinkButton.setVisibility(Button.GONE);
			}

			AOSFilesystemObject item = model.getSelectedItem();

			if (item instanceof AOSRegularFile)
			{
				AOSRegularFile file = (AOSRegularFile) item;
				setTitle(R.string.file_properties);
				itemImage.setImageResource(R.drawable.ng_unknown);
				folderNameText.setText(file.getName());

				String boxDisplayName = model.getCurrentBoxDisplayName();
				String path = model.getCurrentPath();
				// In the pinned browser the box and path come from the file itself rather than the
				// current box and path; search mode replaces only the path.
				if (model.isPinnedBrowser())
				{
					boxDisplayName = file.getBoxDisplayName();
					path = file.getPath();
				}
				if (model.isSearchMode())
				{
					path = file.getPath();
				}

				if (model.isSyncBox() || model.isMagicBrowser())
				{
					// The slash form is tested first because "/SYNC:/x" also starts with "/SYNC:";
					// reversed, it would yield "//x". Both branches cut at index 6:
					// "/SYNC:/docs/a" becomes "/docs/a", and "/SYNC:docs" becomes "/" + "docs" =
					// "/docs".
					if (path.indexOf("/SYNC:/") == 0)
						path = path.substring("/SYNC:/".length() - 1, path.length());
					else if (path.indexOf("/SYNC:") == 0)
						path = "/" + path.substring("/SYNC:/".length() - 1, path.length());
				}

				// Shown as "/" + box + path, for example box "Home" and path "/docs" give
				// "/Home/docs".
				parentFolderNameText.setText("/" + boxDisplayName + path);
				countNameText.setText(getString(R.string.size));
				itemsCountText.setText(FileUtilities.formatFileSize(this, file.getSize()));
				itemsCountText.setVisibility(TextView.VISIBLE);
				countNameText.setVisibility(TextView.VISIBLE);
			}
			else if (item instanceof AOSFolder)
			{
				setTitle(R.string.folder_properties);
				AOSFolder folder = (AOSFolder) item;
				folderNameText.setText(folder.getName());

				String boxDisplayName = model.getCurrentBoxDisplayName();
				String path = model.getCurrentPath();
				if (model.isPinnedBrowser())
				{
					// These casts require the selected folder to be an AOSPinnedFolder in the
					// pinned browser and an AOSSearchFolder in search mode; a failed cast jumps to
					// the outer catch and leaves the remaining views unfilled.
					boxDisplayName = ((AOSPinnedFolder) folder).getBoxDisplayName();
					path = ((AOSPinnedFolder) folder).getPath();
				}
				if (model.isSearchMode())
				{
					path = ((AOSSearchFolder) folder).getPath();
				}

				if (model.isSyncBox() || model.isMagicBrowser())
				{
					if (path.indexOf("/SYNC:/") == 0)
						path = path.substring("/SYNC:/".length() - 1, path.length());
					else if (path.indexOf("/SYNC:") == 0)
						path = "/" + path.substring("/SYNC:/".length() - 1, path.length());
				}

				String parentPath;
				// A selected folder that is not the current folder is listed inside it, so the
				// current path is already its parent. When it is the current folder, the parent is
				// derived: "/docs/work" gives "/docs" plus "/", giving "/docs/", while a parent of
				// "/" is kept without a second slash.
				if (model.getCurrentFolderItem() != model.getSelectedItem())
				{
					parentPath = path;
				}
				else
				{
					File pathFile;
					if (model.isPinnedBrowser())
					{
						pathFile = new File(path);
					}
					else
					{
						pathFile = new File(path).getParentFile();
					}
					parentPath = pathFile.getPath();
					if (!parentPath.equals("/"))
					{
						parentPath += "/";
					}
				}
				parentFolderNameText.setText("/" + boxDisplayName + parentPath);
				itemsCountText.setVisibility(TextView.GONE);
				countNameText.setVisibility(TextView.GONE);
			}

			// The baseline is read after the views are filled and is also used to set the box, so
			// an untouched box means no pin call later.
			isPinned = model.isPinned();
			pinnedBox.setChecked(isPinned);

			try
			{
				// Both timestamps are converted from Greenwich to local time, then formatted as
				// the locale's long date followed by its time format; the inner catch stops a bad
				// date from escaping onResume.
				modifiedText.setText(DateFormat.getLongDateFormat(this).format(ApiHelper.convertGreenwichToLocal(item.getModifiedDateTime())) + " " + DateFormat.getTimeFormat(this).format(ApiHelper.convertGreenwichToLocal(item.getModifiedDateTime())));
				lastBackedUpText.setText(DateFormat.getLongDateFormat(this).format(ApiHelper.convertGreenwichToLocal(item.getLastBackupDateTime())) + " " + DateFormat.getTimeFormat(this).format(ApiHelper.convertGreenwichToLocal(item.getLastBackupDateTime())));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
		catch (Exception ex)
		{
			// Any failure above leaves the remaining views as inflated rather than closing the
			// screen.
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		// onStop runs the same comparison after this; isPinned is brought up to date so the change
		// is applied once.
		if (isPinned && !pinnedBox.isChecked())
		{
			model.UnPin();
		}
		else if (!isPinned && pinnedBox.isChecked())
		{
			model.Pin();
		}
		isPinned = pinnedBox.isChecked();

		// In the pinned browser the list is refreshed before returning, so a pin change shows up
		// there; this requires the model's local browser to be a FileBrowserActivity.
		if (model.isPinnedBrowser())
		{
			((FileBrowserActivity) model.getLocalBrowser()).listRefresh(false, false);
		}

		super.onBackPressed();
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
	public void onPause()
	{
		super.onPause();
		Log.w(TAG, String.format("onPause %s", toString()));
		// Only folder events stop here; a properties result that arrives while paused still
		// reaches PropertiesUpdated.
		model.removeFolderListener(this);
	}

	@Override
	public void onStop()
	{
		// Applies a pin change when the screen stops without a back press; after a back press,
		// isPinned already matches the box, so nothing is applied twice.
		if (isPinned && !pinnedBox.isChecked())
		{
			model.UnPin();
		}
		else if (!isPinned && pinnedBox.isChecked())
		{
			model.Pin();
		}
		super.onStop();
		Log.w(TAG, String.format("onStop %s", toString()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		model.removePropertiesListener(this);
		model.removeFolderListener(this);
		Log.w(TAG, String.format("onDestroy %s", toString()));
	}

	@Override
	public void PropertiesUpdated(AOSTask task)
	{
		Log.i(TAG, "PropertiesUpdated");
		// Only a successful task with data changes the shared text; otherwise the placeholder set
		// in onResume stays.
		if (task != null && task.error() == null)
		{
			AOSRegularFile data = (AOSRegularFile) task.dataObject();
			if (data != null)
			{
				try
				{
					if (data.isShared())
					{
						sharedText.setText(R.string.shared_yes);
					}
					else
					{
						sharedText.setText(R.string.shared_no);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must run after every setContentView, because inflating replaces all views and the old
	 * references would point to detached ones.
	 */
	private void findViews()
	{
		itemImage = (ImageView) findViewById(R.id.itemImageView);
		folderNameText = (TextView) findViewById(R.id.folderNameTextView);
		parentFolderNameText = (TextView) findViewById(R.id.parentFolderNameTextView);
		countNameText = (TextView) findViewById(R.id.countNameTextView);
		itemsCountText = (TextView) findViewById(R.id.itemsCountTextView);
		modifiedText = (TextView) findViewById(R.id.modifiedDateTextView);
		lastBackedUpText = (TextView) findViewById(R.id.lastBackupDateTextView);
		copyLinkButton = (Button) findViewById(R.id.copyLinkButton);
		emailLinkButton = (Button) findViewById(R.id.emailLinkButton);

		pinnedBox = (CheckBox) findViewById(R.id.pinnedBox);
		pinnedText = (TextView) findViewById(R.id.pinnedTextView);
		pinnedFrame = (FrameLayout) findViewById(R.id.frameLayout1);
		sharedText = (TextView) findViewById(R.id.sharedTextView);
		sharedFrame = (FrameLayout) findViewById(R.id.frameLayout2);
	}

	/**
	 * Single selection mode is set before each link request. The key given to the returned task tells
	 * LinksObtained whether to copy the links or send them by email.
	 */
	private void setListeners()
	{
		copyLinkButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Log.i(TAG, "copylinks");
				model.setSelectionMode(AOSModel.SINGLE_SELECTION);
				AOSTask task = model.CopyLinks();
				if (task != null)
					task.setKey("copylinks");
			}
		});

		emailLinkButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Log.i(TAG, "emaillinks");
				model.setSelectionMode(AOSModel.SINGLE_SELECTION);
				AOSTask task = model.EmailLinks();
				if (task != null)
					task.setKey("emaillinks");
			}
		});
	}

	@Override
	public void FolderUpdated(AOSTask task)
	{
	}

	@Override
	public void LinksObtained(AOSTask task)
	{
		// An error is shown in a dialog. On success, the key set in setListeners picks the action:
		// "copylinks" goes to the clipboard, any other key is emailed, and a null key does
		// nothing.
		if (task != null)
		{
			if (task.error() != null)
			{
				ErrorDialog.ShowError(this, task.error());
			}
			else
			{
				Log.i(TAG, "copy links");
				Log.i("copy links", task.dataObject().getMessage()+"");
				task.dataObject().getMessage();
				if(task.getKey() != null)
				{
					if(task.getKey().equals("copylinks"))
						AppHelper.copyLinksToClipboard(this, task, false);
					else
					{
						Intent emailIntent = AppHelper.prepareEmailIntent(this, task, false);
						try
						{
							// Starting the mail intent fails when no app can handle it; that case
							// is reported as a message instead of crashing.
							startActivity(emailIntent);
						}
						catch (Exception ex)
						{
							AppHelper.showMessage(this, getString(R.string.no_mail_client));
						}
					}
				}
			}
		}
	}

	@Override
	public void FileDownloaded(AOSTask task)
	{
	}

	@Override
	public void ImageDownloaded(AOSTask task)
	{
	}

	@Override
	public void SearchUpdated(AOSTask task)
	{
	}
}
