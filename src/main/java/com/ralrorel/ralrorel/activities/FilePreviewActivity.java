/*
 * Opens a file chosen in the file browser by handing it to an external viewer. It first settles
 * the file's version: from the version preview, from the list item, or from a fresh folder listing
 * whose result reaches the static FilePreviewSender. It then uses a matching local copy from the
 * sync records or the pinned records, and otherwise starts a server download whose progress a
 * one-second runnable shows. Every path ends in FileDownloaded, which builds an ACTION_VIEW intent
 * and starts the viewer. The tasks, file and version are kept in static fields, so a newly created
 * instance finds work already in flight and reconnects to it in onResume instead of starting
 * again.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.AOSPinnedFile;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.widgets.DialogCreater;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;
import com.lanlenex.DownloadTaskStatus;
import com.lanlenex.FileUtilities;
import com.lanlenex.StorageFileFeederTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class FilePreviewActivity extends AppActivity implements AOSFolderListener
{
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int FILE_TRACK_CHANGES_DIALOG = 0;
	
	/**
	 * Static, so it outlives any one instance. A non-null downTask means a download or local open
	 * is under way, and a non-null listTask means a version lookup is outstanding. onBackPressed
	 * clears both, and so does a successful viewer launch.
	 */
	private static AOSTask downTask = null;
	private static AOSTask listTask = null;
	/**
	 * Progress text kept across instances and put back into the view in onCreate.
	 */
	private static String messageText = null;
	private static AOSRegularFile file = null;	
	private static String fileVersionOnServer = null;
	/**
	 * -1 marks an unknown size. It is set from the list item in openFile or from the folder
	 * listing in FilePreviewSender.
	 */
	private static long fileSizeOnServer = -1;
	
	private final String TAG = "FilePreviewActivity";
	private ProgressBar progress;
	private TextView messageTextView;
	private AOSModel model = null;
	/**
	 * Gates the progress runnable. It starts true, so nothing is polled until a download task is
	 * attached.
	 */
	private boolean isInterrupted = true;
	/**
	 * Counts consecutive polling failures in the runnable. At 10, polling stops and the counter
	 * goes back to 0.
	 */
	private static int errorCounter = 0;
	private final Handler handler = new Handler();
	/**
	 * Created once with the class, and its constructor registers it with the model. onCreate
	 * points it at the newest instance, so listing results reach the activity that is currently
	 * shown.
	 */
	private static FilePreviewSender sender = new FilePreviewSender();
	private static boolean isTrackChangesDialogVisible = false;
	/**
	 * TaskHolder of the last finished task, read later by onFileOpen.
	 */
	private static AOSModel.TaskHolder tag = null;
	private static File destFile = null;
	/**
	 * Kept static so the dialog buttons can still launch the viewer after the activity has been
	 * recreated.
	 */
	private static Intent viewDoc = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		// Done before anything else so that a folder result arriving for the sender is routed to
		// this instance.
		sender.activity = this;
				
		Log.i(TAG, "onCreate");		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filepreview);
		findViews();
        // Restores the loading or percentage text an earlier instance was showing.
        if (messageText != null)
            messageTextView.setText(messageText);
        
        Log.w(TAG, "FILE PREVIEW - created");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		Log.w(TAG, String.format("onResume %s", this.toString()));
		
		model = AOSModel.getInstance();
		model.addFolderListener(this);
	    model.addFolderListener(sender);
		model.setFilePreviewActivity(this);
		FileBrowserController fbController = model.getCurrentFileBrowserController();
			
		if (fbController != null)
		{
		    // The cast assumes the selected item is a regular file. When there is no controller,
		    // file keeps whatever static value it already had.
		    file = (AOSRegularFile)fbController.getSelectedItem();
	        setTitle(fbController.getSelectedItem().getName());
		}
		
		
		Log.w(TAG, "FILE PREVIEW - refreshed");
		
		
		// True when either static task is set. If only the version lookup is outstanding, its
		// result will arrive at the sender, so nothing is restarted here. Progress polling resumes
		// only when downTask exists.
		if (isOpeningStarted()) //file already sended to download
		{
			Log.w(TAG, "FILE PREVIEW -- opening already STARTED !!!!!!!");
			if (isFileDownloadingStarted()) //already in download process
			{
			    Log.w(TAG, "FILE PREVIEW -- downloading already started - connect progress");
			    // Re-attaches the running task to this instance so its callback reaches the live
			    // activity, then polling restarts after one second.
			    downTask.setSender(this);    
                isInterrupted = false;            
                handler.postDelayed(runnable, 1000);
			}
		}
		else //file require sending to download
		{
			Log.w(TAG, "FILE PREVIEW ------------------------------------- ");
			Log.w(TAG, "FILE PREVIEW - START FILE OPENING " + file.getName());
			
			openFile(fbController);
		}	
		
		// Clearing is disabled while a preview is open; onPause turns it back on.
		model.setClearEnabled(false);
		// The flag is static, so the confirmation dialog reappears on a recreated instance.
		if (isTrackChangesDialogVisible)
		{
			showDialog(FILE_TRACK_CHANGES_DIALOG);
		}
	}
	
	private boolean isOpeningStarted()
	{
		return isVersionGettingStarted() || isFileDownloadingStarted();
	}
	
	private boolean isVersionGettingStarted()
	{
		return (listTask != null);
	}
	
	private boolean isFileDownloadingStarted()
	{
		return (downTask != null);
	}
	
	private void openFile(FileBrowserController fbController)
	{
		Log.i(TAG, "openFile()");
		Log.w(TAG, "FILE PREVIEW -- CHECK VERSION");
		
		// The version comes from the model's current version in version preview, where
		// fileSizeOnServer keeps its earlier value. Otherwise the list item supplies both version
		// and size. A server lookup is made only when connected, logged in and not on the pinned
		// tab.
		fileVersionOnServer = null;
		if (model.isVersionsPreview()) //get file version from current version string
		{
			fileVersionOnServer = model.getCurrentVersion();
			Log.w(TAG, "FILE PREVIEW --- version preview " + fileVersionOnServer);
		}
		else
		{
			fileVersionOnServer = file.getVersion();
			fileSizeOnServer = file.getSize();
			Log.w(TAG, "FILE PREVIEW --- params from list " + fileVersionOnServer + " " + fileSizeOnServer);
			if (model.isConnection() && model.isLoggined() && !fbController.isPinnedBrowser())
			{
			    Log.w(TAG, "FILE PREVIEW ---- get version from server ");
			    getFileVersion(fbController);	
			}
		}
			
		Log.w(TAG, "FILE PREVIEW -- OPEN FILE from the nearest place");
		// getFileVersion has set listTask, so opening is left to FilePreviewSender.FolderUpdated
		// once the listing arrives.
		if (isVersionGettingStarted())
		{
			Log.w(TAG, "FILE PREVIEW --- wait file version from server");
		}
		else
		{
			openFileVersion(fbController);
			
			Log.w(TAG, "FILE PREVIEW - OPEN FINISHED in openFile()");
		}
	}
	
	
	/**
	 * Tries sources in order and returns after the first that opens or downloads. The order is:
	 * the sync record when its version matches and the file exists; the pinned record with a
	 * matching version; on the pinned tab outside version preview, any pinned copy; otherwise a
	 * server download when online. If all of these fail, it shows a message on the pinned tab and
	 * closes.
	 */
	private void openFileVersion(FileBrowserController fbController)
	{	
		Log.i(TAG, "openFileVersion()");
		Log.w(TAG, "FILE PREVIEW ---- OPEN FILE version " + fileVersionOnServer + " " + fileSizeOnServer);
		
		String box;
		String path;
		
		// The pinned tab uses the item's own box and path, search mode the item's path plus "/",
		// and otherwise the current folder. The path must end with a separator because the name is
		// appended directly, e.g. "/docs/" + "a.pdf" gives "/docs/a.pdf".
		if (fbController.isPinnedBrowser())
		{
	         box = fbController.getSelectedItem().getBox();
	         path = fbController.getSelectedItem().getPath();
		}
		else
		{
		     box = fbController.getCurrentBox();
		     if (fbController.isSearchMode())     	
		         path = fbController.getSelectedItem().getPath() + "/";
		     else     	     	
		    	 path = fbController.getCurrentPath();
		}
		
		String filePath = path + file.getName();
		Log.w(TAG, "FILE PREVIEW ----- open file " + filePath);
		
		
		Log.w(TAG, "FILE PREVIEW ----- check 2waySyncDB");
		String localPath =  model.getLocalPath(box, filePath);
					
		if (localPath != null)
		{		
			File localFile = new File(localPath);
			String serverVersion = model.getServerVersion(box, filePath);

			boolean isExist = localFile.exists();
			Log.w(TAG, "FILE PREVIEW ------ file in 2waySyncDB " + serverVersion + " " + localFile + " isExists = " + isExist + " " + fileVersionOnServer );
			// fileVersionOnServer is dereferenced here, so it must be non-null by this point.
			if (fileVersionOnServer.equals(serverVersion) && isExist)
			{
				Log.w(TAG, "FILE PREVIEW ------- local file exists and has normal version - open local file" );					
				openLocalFile(box, path, localPath, fileVersionOnServer);	
				return;
			}	
			else
			{
				// Both branches drop the record, so a stale or missing copy is never found again
				// on a later open.
				if (isExist)
				{
					Log.w(TAG, "FILE PREVIEW ------- local file exists and has old version - delete record from 2waySyncDB" );
					model.deleteFileRecord(box, filePath);
				}
				else
				{
					Log.w(TAG, "FILE PREVIEW ------- local file does not exist - delete record from 2waySyncDB" );
					model.deleteFileRecord(box, filePath);			
				}
			}
		}
		else
		{
			Log.w(TAG, "FILE PREVIEW ------ file not in 2waySyncDB" );
		}
		
		Log.w(TAG, "FILE PREVIEW ----- check favoritesDB" );
		// Pinned lookups take folder path and name separately, while the sync lookups above use
		// the joined file path.
		String pinnedLocalPath = model.getPinnedFileLocalPath(box, path, file.getName());
		if (pinnedLocalPath != null)
		{
			String pinnedFileCurrentVersion = model.getPinnedFileCurrentVersion(box, path, file.getName());	
			Log.w(TAG, "FILE PREVIEW ------ file in favoritesDB currVer = " + pinnedFileCurrentVersion + " " + pinnedLocalPath);
			File localFile = new File(pinnedLocalPath);
			if (fileVersionOnServer.equals(pinnedFileCurrentVersion) && localFile.exists())				
			{
				Log.w(TAG, "FILE PREVIEW ------- pinned file exists and has normal version - open local pinned file" );		
				openLocalFile(box, path, pinnedLocalPath, fileVersionOnServer);
				return;
			}
			else
			{
				Log.w(TAG, "FILE PREVIEW ------- pinned file cannot be used for opening" );
			}
		}
		else
		{
			Log.w(TAG, "FILE PREVIEW ------ file not in favoritesDB" );
		}
			
		Log.w(TAG, "FILE PREVIEW ----- check Favorites tab for open local file" );
		if (fbController.isPinnedBrowser())
		{
			Log.w(TAG, "FILE PREVIEW ------ we on Favorites tab" );
			
			if (!model.isVersionsPreview())
			{
				Log.w(TAG, "FILE PREVIEW ------ this is not preview from version list - open any local version" );
				
				if (pinnedLocalPath != null)
				{
					String pinnedFileCurrentVersion = model.getPinnedFileCurrentVersion(box, path, file.getName());	
					Log.w(TAG, "FILE PREVIEW ------- file in favoritesDB currVer = " + pinnedFileCurrentVersion + " " + pinnedLocalPath);
					
					// A version string of zero or one character is treated as invalid and not
					// opened.
					if (pinnedFileCurrentVersion.length() > 1)
					{
						Log.w(TAG, "FILE PREVIEW -------- current version is valid" );
						
						File localFile = new File(pinnedLocalPath);
						if (localFile.exists())
						{
							Log.w(TAG, "FILE PREVIEW --------- local file exists - open" );
							openLocalFile(box, path, pinnedLocalPath, pinnedFileCurrentVersion);
							
							// The local copy is opened first, and only then is a pinned-file
							// refresh requested if the device is online.
							if (model.isConnection() && model.isLoggined())
							{
								Log.w(TAG, "FILE PREVIEW ---------- update pinned files" );
								model.updatePinnedFiles();
							}
							return;
						}
						else
						{
							Log.w(TAG, "FILE PREVIEW --------- local file not exists" );
						}
					}
					else
					{
						Log.w(TAG, "FILE PREVIEW -------- current version is not valid" );
					}
				}
				else
				{
					Log.e(TAG, "FILE PREVIEW ------- localPath not found" );
				}
			}
			else
			{
				Log.w(TAG, "FILE PREVIEW ------ this is not preview from version list - download correct version from server" );
			}
			
		}
		
		Log.w(TAG, "FILE PREVIEW ----- check not Favorites tab for download file last version" );
		
		// True when not on the pinned tab, or on the pinned tab during version preview.
		if (!fbController.isPinnedBrowser() || (fbController.isPinnedBrowser() && model.isVersionsPreview()))
		{
			Log.w(TAG, "FILE PREVIEW ------- we not on Favorites tab" );
	
			if (model.isConnection() && model.isLoggined())
			{						
					Log.w(TAG, "FILE PREVIEW ------- connection avaiable - download file " + fileVersionOnServer);
					downloadServerFile(fbController, box, path, file.getName());           
	                           
                    // The file is also pinned, so the pinned copies are refreshed alongside this
                    // download.
                    if (pinnedLocalPath != null)
                    {
                    	Log.w(TAG, "FILE PREVIEW -------- file pinned - update pinned files" );
                    	model.updatePinnedFiles();
                    }
                    return;
			}
			else
			{
				Log.w(TAG, "FILE PREVIEW ------- connection not avaiable - show message later" );
			}
		}
			
		Log.w(TAG, "FILE PREVIEW ----- check Favorites tab for message about file not exists" );
		if (fbController.isPinnedBrowser())
		{
			AppHelper.showMessage(this, getString(R.string.file_downloading));
		}		
		
        // Reached when no source was usable. Static state is cleared so the next preview starts
        // afresh. onBackPressed cancels tasks and resets the message before finish.
        messageText = null;            
        file = null;
        fileVersionOnServer = null;
        
        onBackPressed();
        finish();
	}
	
	/**
	 * Starts a controller download for the chosen version and size and tags it with box, path and
	 * version for FileDownloaded and onFileOpen. It then attaches this activity as sender and
	 * starts polling. The retry in FileDownloaded passes "" as fileName because tag.path already
	 * holds the full path.
	 */
	private void downloadServerFile(FileBrowserController fbController, String box, String path, String fileName)
	{
	   downTask = fbController.DownloadFile(fileVersionOnServer, fileSizeOnServer);
       AOSModel.TaskHolder tag = new AOSModel.TaskHolder();
       tag.box = box;
       tag.path = path + fileName;
       tag.version = fileVersionOnServer;
       downTask.setTag(tag);
       downTask.setSender(this);
       
       isInterrupted = false;            
       // The task key falls back to the file name when the controller did not set one.
       if (downTask.getKey() == null)
		  downTask.setKey(file.getName());	           
       handler.postDelayed(runnable, 1000);	
	}
	
	private void startFileDownload(FileBrowserController fbController)
	{
		Log.i(TAG, "open file " + file.getName());
		Log.i(TAG, "no version conflict check");
		
		String box;
		String path;	
							
    	if (fbController.isPinnedBrowser())
        {
             box = fbController.getSelectedItem().getBox();
             path = fbController.getSelectedItem().getPath();
        }
        else
        {
             box = fbController.getCurrentBox();
             if (fbController.isSearchMode())     	
                 path = fbController.getSelectedItem().getPath() + "/";
             else     	     	
            	 path = fbController.getCurrentPath();
        }
    	
    	String version;
    	if (model.isVersionsPreview())
    	{
    		version = model.getCurrentVersion();
    	}
    	else
    	{
    		version = fileVersionOnServer;
    	}
        
    	String filePath = path + file.getName();
        String localPath =  model.getLocalPath(box, filePath);
        if (localPath != null)
        {
        	File pfile = new File(localPath);
        	String serverVersion = model.getServerVersion(box, filePath);

        	if (version.equals(serverVersion) && pfile.exists())
        	{
        		Log.i(TAG, "versions OK " + file.getName() + " " + serverVersion);
            	openLocalFile(box, path, localPath);
            	return;
        	}
        	else
        	{
        		Log.w(TAG, "version conflict " + file.getName() + " localVersion = " + serverVersion + " serverVersion = " +  version);
            	model.deleteFileRecord(box, filePath);
        	}
        }
        
        downloadFileFromServer(fbController);
	}
	
	private void openLocalFile(String box, String path, String localPath)
	{	
		openLocalFile(box, path, localPath, null);
	}
	
	/**
	 * Wraps an existing local file in a StorageFileFeederTask whose destination is localPath and
	 * whose downloaded bytes equal the file size. FileDownloaded can then treat it exactly like a
	 * finished download. A null version falls back to the preview version or fileVersionOnServer.
	 */
	private void openLocalFile(String box, String path, String localPath, String version)
	{		
		final StorageFileFeederTask sfft = new StorageFileFeederTask();			
		sfft.setBytesDownloaded(file.getSize());
		sfft.setDestination(localPath);
		
		String tagversion = version;
		if (tagversion == null)
		{
			if (model.isVersionsPreview())
	    	{
	    		tagversion = model.getCurrentVersion();
	    	}
	    	else
	    	{
	    		tagversion = fileVersionOnServer;
	    	}
        }
    	    	
		AOSModel.TaskHolder tag = new AOSModel.TaskHolder();
		tag.box = box;
		tag.path = path + file.getName();
		tag.version = tagversion;
		sfft.setTag(tag);
		
		// While set, isFileDownloadingStarted reports true, until the viewer launches or
		// onBackPressed clears it.
		downTask = sfft;
		
		FileDownloaded(downTask);	
	}
	
	private void downloadFileFromServer(FileBrowserController fbController)
	{	
		Log.i(TAG, "download file from server " + file.getName());
		
		String version;
		if (model.isVersionsPreview()) version = model.getCurrentVersion();
		else version = fileVersionOnServer;
				
		if (downTask == null)
    	{							
			String pinnedVersion = null;
			if (fbController != null && fbController.isPinnedBrowser() &&
	            (fbController.getCurrentVersion() == null))
			{
				pinnedVersion = model.getVersion(file.getBox(), file.getPath(), file.getName());  
				if (version.equals(pinnedVersion))
				{
					downTask = fbController.downloadPinnedFileDirectly(fbController.getSelectedItem());
					
					if (downTask != null)
					{
						if (downTask.getKey() == null)
							downTask.setKey(model.getSelectedItem().getName());
					    AOSModel.TaskHolder tag = new AOSModel.TaskHolder();
					    tag.box = file.getBox();
					    tag.path = file.getPath() + file.getName();
					    tag.version = version;
				        downTask.setTag(tag);				 
					}
				}
				else
				{
					model.setVersionForUpdate(file.getBox(), file.getPath(), file.getName(), version);
				}	            
			}
			
			if (downTask == null)
	    	{
				if (model.isConnectionEnabled())
		    	{ 
					if (fbController == null)
					{
						downTask = model.DownloadFile(version);
						if (downTask.getKey() == null)
							downTask.setKey(model.getSelectedItem().getName());
					}
					else
					{
						downTask = fbController.DownloadFile(version, -1); //without size param
				        AOSModel.TaskHolder tag = new AOSModel.TaskHolder();
				        tag.box = fbController.getCurrentBox();
				        tag.path = fbController.getCurrentPath() + fbController.getSelectedItem().getName();
						if (fbController != null && fbController.isPinnedBrowser() &&
				            fbController.getCurrentVersion() == null)
						{
							tag.version = pinnedVersion;
						}
						else
						{
							tag.version = version;
						}
				        downTask.setTag(tag);
				        if (downTask.getKey() == null)
							downTask.setKey(file.getName());
					}		
		    	}
				else
				{
					AppHelper.showMessage(this, getString(R.string.no_connection));
					finish();			
				}
	    	}
    	} 
	}
	
	/**
	 * Requests a listing of the file's folder so FilePreviewSender can read the file's current
	 * version and size. The null check prevents a second concurrent request. Pinned items supply
	 * their own encryption key, while other items use the controller's key.
	 */
	private void getFileVersion(FileBrowserController fbController)
	{				
		Log.i(TAG, "get file version for file " + file.getName());
		
		if (listTask == null)
		{
	        String box;
	        String path;
	        String encKey;
	        
	        if (fbController.isPinnedBrowser())
	        {
	            box = fbController.getSelectedItem().getBox();
	            path = fbController.getSelectedItem().getPath();
	            encKey = ((AOSPinnedFile) fbController.getSelectedItem()).getEncryptionKey();
	        }
	        else
	        {
	            box = fbController.getCurrentBox();
	            if (fbController.isSearchMode())          
	            	path = fbController.getSelectedItem().getPath() + "/";
	            else          
	            	path = fbController.getCurrentPath();
	            encKey = fbController.getEncryptionKey();
	        }		
	        		
	        listTask = model.FolderList(box, path, encKey, false);   
	        listTask.setSender(sender);		
		}		
	}

    @Override
    public void onPause()
    {
        super.onPause();     
        Log.w(TAG, String.format("onPause %s", this.toString()));
        
        // Only this activity is removed as a listener. The sender stays registered, so a listing
        // that arrives while paused still reaches sender.activity.
        model.removeFolderListener(this);        
        model.setClearEnabled(true);
        // Stops the progress loop at its next tick.
        isInterrupted = true;
        model.setFilePreviewActivity(null);
    }

    @Override
    public void onStart()
    {
        super.onStart();        
        Log.w(TAG, String.format("onStart %s", this.toString()));  
    }
    
    @Override
    public void onRestart()
    {
        super.onRestart();        
        Log.w(TAG, String.format("onRestart %s", this.toString()));       
    }
    
    @Override
    public void onStop()
    {
        super.onStop();       
        Log.w(TAG, String.format("onStop %s", this.toString()));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();        
        Log.w(TAG, String.format("onDestroy %s", this.toString()));
    }
    
    /**
     * Cancels and aborts both outstanding tasks and clears them, so the next onResume starts a new
     * open. The message resets to the loading text for the next instance. Many exit paths call
     * this before finish.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();  
		isInterrupted = true;
		if (downTask != null)
		{
			downTask.cancel();
			downTask.abort();
		}
		if (listTask != null)
		{
			listTask.cancel();
			listTask.abort();
		}
		downTask = null;
		listTask = null;
		messageText = getString(R.string.loading);
		model.setFilePreviewActivity(null);
    }	
        

	@Override
	public void FolderUpdated(AOSTask task)
	{		
	}
	
	 /**
	  * Polls once a second while not interrupted. Percent is progress*100/size, e.g. 512000 of
	  * 2048000 bytes gives 25 and shows the short loading text with "25%". Zero shows the plain
	  * loading text. An INVALID task status is handed to FileDownloaded as finished, and an
	  * interrupted tick shows the done text and stops.
	  */
	 private final Runnable runnable = new Runnable()
	 {		    
	      public void run()
	      {
				if (!isInterrupted)
				{			
						  try
				          {
							  int progress = 0;
							  if (downTask != null && file != null)
							  {
								  progress = (int)((((StorageFileFeederTask)downTask).progress()*100)/file.getSize());
							  }
							  else
							  {
								  // With no task or no file there is nothing to measure, so the
								  // next tick shows the done text and stops.
								  isInterrupted = true;
							  }
				        	  
				              if (progress > 0)
				                  messageText = String.format("%s %s", getString(R.string.loading_short), progress + "%");
				              else
				                  messageText = getString(R.string.loading);
				              messageTextView.setText(messageText);	
				              errorCounter = 0;
				          }
				          catch(Exception e)
				          {
				        	 // Any failure here, including the cast to StorageFileFeederTask, only
				        	 // counts toward the limit of 10 and the loop keeps going.
				        	 e.printStackTrace();
				        	 errorCounter++;
				          } 
				          
				          if (downTask != null && DownloadTaskStatus.INVALID.equals(((StorageFileFeederTask)downTask).getStatus()))
				          {	  
				        	  FileDownloaded(downTask);
				        	  isInterrupted = true;
				          }
				          
				          // Any successful tick resets the counter, so only 10 failures in a row
				          // end the polling.
				          if (errorCounter < 10)
				        	  handler.postDelayed(this, 1000);
				          else
				        	  errorCounter = 0;
				}
				else
				{
					messageTextView.setText(R.string.done);			
				}				
	      }
	 };

	@Override
	public void LinksObtained(AOSTask task)
	{		
	}
	
	 private void findViews()
	 {
	        progress = (android.widget.ProgressBar)findViewById(R.id.progressBar);	        
	        messageTextView = (android.widget.TextView)findViewById(R.id.listMessageView);
	 }

	/**
	 * Shared end point for both local opens and server downloads. On error it branches three ways:
	 * no connection closes; no free space shows a message and goes back; anything else shows a
	 * message, then retries for a magic box or goes back. On success it builds the view intent
	 * and, if an app can handle it, launches it unless the confirmation dialog is showing.
	 */
	@Override
	public void FileDownloaded(AOSTask task)
	{
		// Stops progress polling before any result handling.
		isInterrupted = true;
		
		if (task == null)
		{
			Log.e(TAG, String.format("FileDownloaded null"));
			onBackPressed();
		}
		else
		{
			Log.i(TAG, String.format("FileDownloaded key = %s", task.getKey())); 
						
			if (task.error() != null)
			{
				Log.e(TAG, String.format("Downloading Error y = %s", AppHelper.generateMessageFromError(this, task.error())));
				
				if (AOSModel.isNoConnectionError(task.error()))
				{					
			        onBackPressed();
			        finish();						
				}
				else if (AOSModel.isNoSpaceLeftError(task.error()))
	            {
				    Log.w(TAG, "No space left error");
					
                    AppHelper.showMessage(this, getString(R.string.no_free_space_sd_title));
					
					onBackPressed();	
				}
				else      
		        {
				    AppHelper.showMessage(this, getString(R.string.connection_problem));
		
				    tag = (AOSModel.TaskHolder)task.getTag();
					// For a magic box the download is restarted with the same tag values instead
					// of leaving the screen.
					if (tag != null && model.isMagicBox(tag.box))
					{
						FileBrowserController fbController = model.getCurrentFileBrowserController();
						downloadServerFile(fbController, tag.box, tag.path, "");
						Log.d(TAG, "Notified = " + tag.box + " " + tag.path);
					}			
					else
					{
						onBackPressed();
					}
		        }					
			}
			else
			{			
				StorageFileFeederTask sfft = (StorageFileFeederTask) task;
			
				// The done text is shown only when the task reports some progress.
				if (sfft.progress() != 0)
				{
				    messageTextView.setText(R.string.done);			    
				}
				destFile = new File(task.getDestination());
				// Pictures are copied into the public Pictures directory. destFile switches to the
				// copy only if the copy succeeds; otherwise the original path is opened.
				if (FileListAdapter.isPicture(destFile.getName())) 
				{
	                File destDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
	            
	                if (!destDir.exists())  
	                    destDir.mkdirs();         
	              
	                File publicDest = new File(destDir, destFile.getName());
	                try
	                {
                        FileUtilities.copyFile(destFile, publicDest);
                        destFile = publicDest;
                    }
	                catch (IOException e)
	                {
                        e.printStackTrace();
                    }	                
				}
				
				viewDoc = new Intent(Intent.ACTION_VIEW);
				viewDoc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MimeTypeMap.getSingleton();
				String type = getMIMEbyFilename(destFile.getAbsolutePath()); 
				// The MIME type comes from the extension of the final path, which may be the
				// public copy.
				viewDoc.setDataAndType(Uri.fromFile(new File(destFile.getAbsolutePath())), type);
				Log.i("FILE DOWNLOADED ", destFile.getAbsolutePath() + "  " + getMIMEbyFilename(destFile.getAbsolutePath()));
				
				PackageManager pm = getPackageManager();
	            // MATCH_DEFAULT_ONLY counts only activities that accept a default-category view
	            // intent; an empty list means no viewer is installed.
	            List<ResolveInfo> apps = pm.queryIntentActivities(viewDoc, PackageManager.MATCH_DEFAULT_ONLY);
	            if (apps.size() > 0)
	            {
	            	tag = (AOSModel.TaskHolder)task.getTag();					
					// The opening is recorded only for a magic box task with a non-empty version.
					if (tag != null && model.isMagicBox(tag.box) &&
							tag.version != null && !tag.version.equals(""))
					{
			            onFileOpen();
					}
					// While the confirmation dialog is showing, launching and clean-up are left to
					// its buttons.
					if (!isTrackChangesDialogVisible)
	            	{
	            		if (FileListAdapter.isPicture(destFile.getName())) {
	            			model.addImageToDB(destFile);
	                    }	                    
	            		startActivity(viewDoc);
	            		downTask = null;
	            		listTask = null;            		
	            		finish();					
	            	}					
	            }
	            else
	            {
                    AppHelper.showMessage(this, getString(R.string.application_not_found));
	            	onBackPressed();	
	            }
				
				// Clears the static file state once the viewer path is done, unless the dialog
				// still needs it.
				if (!isTrackChangesDialogVisible)
				{
					messageText = null;            
		            file = null;
		            fileVersionOnServer = null;
					
					onBackPressed();
		            finish();
				}
			}
		}
	}

	/**
	 * Takes the text after the last dot, lowercases it and looks it up in MimeTypeMap, falling
	 * back to "application/octet-stream". For example, "/sdcard/Report.PDF" gives "pdf" and then
	 * "application/pdf". With no dot, lastIndexOf returns -1, so the whole string is looked up as
	 * the extension.
	 */
	public static String getMIMEbyFilename(String _name)
	{
		int dotIndex = _name.lastIndexOf(".");
		String extension = _name.substring(dotIndex + 1, _name.length());
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String type = mtm.getMimeTypeFromExtension(extension.toLowerCase());
		if (type == null)
			type = "application/octet-stream";
		return type;
	}
	
	@Override
	public void ImageDownloaded(AOSTask task)
	{		
	}


	@Override
	public void SearchUpdated(AOSTask task)
	{
	}
	
	/**
	 * Both buttons launch the stored viewer intent, clear the static state, finish and clear the
	 * dialog flag. The first button also records the opening through onFileOpen.
	 */
	private Dialog createFileTrackChangesConfirmation()
	{
		return DialogCreater.createUploadFileDialog(this, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
    		    onFileOpen();
        		startActivity(viewDoc);
                
        		downTask = null;
        		listTask = null;
        		messageText = null;            
	            file = null;
	            fileVersionOnServer = null;
	            
	            finish();
	            isTrackChangesDialogVisible = false;
            }
        },
        new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
        		startActivity(viewDoc);
                
        		downTask = null;
        		listTask = null;
        		messageText = null;            
	            file = null;
	            fileVersionOnServer = null;
	            
	            finish();
	            isTrackChangesDialogVisible = false;
            }
        });
	}
	
	/**
	 * Only FILE_TRACK_CHANGES_DIALOG is built; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Log.i("FM", "onCreateDialog");
		Dialog dialog;
		switch (id)
		{
			case FILE_TRACK_CHANGES_DIALOG:
				dialog = createFileTrackChangesConfirmation();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	/**
	 * Reports box, path and version from the static tag, plus the local file's path, modification
	 * time and length. It requires both tag and destFile to have been set by FileDownloaded.
	 */
	private void onFileOpen()
	{		
	    model.onFileOpen(tag.box, tag.path, tag.version, destFile.getAbsolutePath(), new Date(destFile.lastModified()), destFile.length());
	}
		
	/**
	 * Static listener that outlives activity instances and receives the folder listing requested
	 * by getFileVersion. On success it takes version and size from the entry equal to the file,
	 * then opens through the current activity. If no entry matches, the values set in openFile
	 * remain. On error it shows an error dialog and closes the activity.
	 */
	private static class FilePreviewSender implements AOSFolderListener
	{
		private static final String TAG = "FilePreviewSender";
		
		public FilePreviewActivity activity = null;

		public FilePreviewSender()
		{
			AOSModel.getInstance().addFolderListener(this);
		}
		
		@Override
		public void FolderUpdated(AOSTask task)
		{
			Log.i(TAG, "FolderUpdated");
				
			// Tasks without a sender are ignored, as are null tasks.
			if (task != null && task.getSender() != null)
			{
				if (task.error() == null)
				{
	                AOSFolder folder = (AOSFolder)task.dataObject();

	                Log.i(TAG, "folder.subitems.size() = " + folder.subitems.size());
	                for (int i = 0; i < folder.subitems.size(); i++)
	                {
	                	if (file.equals(folder.subitems.get(i)))
	                    {                 		
	                		fileVersionOnServer = folder.subitems.get(i).getVersion();
	                		fileSizeOnServer = ((AOSRegularFile)folder.subitems.get(i)).getSize();
	                		Log.w(TAG, "FILE PREVIEW ----- file version from server " + fileVersionOnServer + " " + fileSizeOnServer );
            	            break;
	                    }
	                }
                                                    	    
                    // Uses the model's current controller, because the one passed to openFile is
                    // not kept.
                    activity.openFileVersion(activity.model.getCurrentFileBrowserController());
            	    Log.w(TAG, "FILE PREVIEW - OPEN FINISHED in FolderUpdated()");
				}
				else
				{
					Log.e(TAG, String.format("Downloading Error y = %s", AppHelper.generateMessageFromError(activity, task.error())));
					
		    		ErrorDialog.ShowError(activity, task.error());     
		    		
		    		activity.onBackPressed();
		    		activity.finish();
				}	
			}
		}

		@Override
		public void LinksObtained(AOSTask task) {}
		
		@Override
		public void FileDownloaded(AOSTask task) {}

		@Override
		public void ImageDownloaded(AOSTask task) {}
		
		@Override
		public void SearchUpdated(AOSTask task) {}
	}
}
