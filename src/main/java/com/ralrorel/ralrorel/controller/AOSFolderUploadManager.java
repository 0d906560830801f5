/*
 * Queues local directory trees for backup to a cloud box and runs the uploads on a dedicated
 * looper thread. BackupFolder adds a root UploadFolder to the shared queue, along with a
 * placeholder AOSFolder and an AOSVirtualFolder that the browser shows while the upload runs, then
 * starts or wakes the FolderUploader. The uploader prepares each queued folder by listing its
 * local directory and queuing subdirectories as children. It then hands each folder's files to
 * model.BackupFile, with itself as the listener. Created callbacks count down each folder's
 * pending files, and finishFolderUpload climbs from a finished child to its parent, so a root ends
 * only after its whole tree. UI work is posted to the model's handler, and queue work is
 * serialized on the uploader's own handler.
 */
package com.ralrorel.ralrorel.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSTask;
import com.lanlenex.StorageFileFeederTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Owns the shared queues and at most one live FolderUploader at a time, which it swaps out when
 * the old one has stopped.
 */
public class AOSFolderUploadManager {
	private final static String TAG = "AOSFolderUploadManager";
	
	/**
	 * Supplies connection state, the main-thread handler, the browser controller and the backup
	 * and new-folder operations.
	 */
	private AOSModel model = null;
	/**
	 * Null until the first startSynchronization; set back to null when a stopped uploader is found
	 * there.
	 */
	private FolderUploader uploader = null;
	/**
	 * Flat list of every queued UploadFolder, roots and descendants alike, in the order they were
	 * added. Code guards it by synchronizing on the list itself, and lookups by box, path and name
	 * scan it.
	 */
	private ArrayList<UploadFolder> folderQueue = new ArrayList<UploadFolder>();
	
    /**
     * One virtual entry per queued folder, listed by VirtualFolderList and removed by matching
     * path and name.
     */
    private final List<AOSVirtualFolder> folderList = Collections.synchronizedList(new ArrayList<AOSVirtualFolder>());
	/**
	 * One placeholder per queued folder. It is removed when the folder is created empty on the
	 * server, when its first file upload completes, or when it is cancelled.
	 */
	private final List<AOSFolder> realFolderList = Collections.synchronizedList(new ArrayList<AOSFolder>());
    
    public AOSFolderUploadManager(AOSModel _model) {
    	model = _model;
    }
    
    /**
     * One local directory and its destination. path is the remote path of the containing folder
     * and name is this folder's own name, so its contents go to path + name + "/".
     */
    public static class UploadFolder {
    	/**
    	 * Filled by FolderUpdated from the server listing; prepareUploadQueue skips local files
    	 * whose names appear here.
    	 */
    	ArrayList<String> serverFiles = new ArrayList<String>();
    	ArrayList<String> serverFolders = new ArrayList<String>();
    	/**
    	 * Names from the local listing; Created removes each file name as its upload completes.
    	 */
    	ArrayList<String> localFiles = new ArrayList<String>();
    	ArrayList<String> localFolders = new ArrayList<String>();
    	/**
    	 * Children that have not finished yet; finishFolderUpload waits until this is empty.
    	 */
    	private ArrayList<UploadFolder> folderQueue =  new ArrayList<UploadFolder>();
    	/**
    	 * Handles returned by BackupFile, kept so cancelFolderUpload can cancel each one.
    	 */
    	private ArrayList<AOSVirtualFile> uploadingFiles =  new ArrayList<AOSVirtualFile>();
    	
    	/**
    	 * True when the folder is already on the server. Created sets it on the first completed
    	 * file, and a cancel deletes the list item only while it is false.
    	 */
    	boolean isExists = false;
    	boolean isPrepared = false;
    	boolean isUploading = false;
    	UploadFolder parent = null;
    	
    	AOSFolder realFolder = null;
    	
    	/**
    	 * Uploads started by uploadFiles and not yet reported by Created; cancelFolderUpload sets
    	 * it to zero.
    	 */
    	int inProgress = 0;
        String box;
        String path;
        String name;
        String folderPath;
        String encryptionKey;
		FileBrowserController fileBrowserController;
        
        /**
         * parent is null for roots queued by BackupFolder and is the enclosing folder for
         * subdirectories queued during preparation.
         */
        public UploadFolder(String box, String path, String name, String folderPath, String encryptionKey, FileBrowserController fileBrowserController, UploadFolder parent) {
        	this.box = box;
        	this.path = path;
        	this.name = name;
        	this.folderPath = folderPath;
        	this.encryptionKey = encryptionKey;
        	this.fileBrowserController = fileBrowserController;
        	this.parent = parent;
        }
        
        /**
         * Derives the name lazily from the last segment of folderPath and caches it; for example
         * "/sdcard/DCIM/Camera" yields "Camera". A null folderPath makes new File throw, which is
         * caught, so the name stays null.
         */
        public String getName(){
        	if (name == null) {
            	// obtain real folder name from its path 
            	try {
					File folder = new File(folderPath);
					name = folder.getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	return name;
        }
    }

    /**
     * A stopped uploader, whose looper has quit, is discarded and replaced. A running one is given
     * uploadNextFolder on its own handler, so queue processing stays on the worker thread; one
     * still making its handler takes the folder in its first pass. A new one counts as running
     * from its start.
     */
    synchronized public void startSynchronization() {
    	Log.i(TAG, "startSynchronization()");
    	// Folders already queued by BackupFolder stay in the queue until a later call finds the
    	// connection enabled.
    	if (!model.isConnectionEnabled()) // network uploading forbiden
		{
			Log.w(TAG, "Forbiden network - use WIF");
			return;
		}
    	
		Log.i(TAG, "startSynchronization()");
    	if(uploader != null){
    		Log.i(TAG, "started");
    		if(uploader.IsInProgress() == false){
    			Log.i(TAG, "does not work");
    			uploader.Interrupt();
    			uploader = null;
    		}
    		else if (uploader.mHandler != null) {
    			Log.i(TAG, "it works - upload folders");
    			// Runs the round on the worker thread. The return value is ignored here, so an
    			// empty queue does not quit the loop on this path.
    			uploader.getHandler().post(new Runnable() {
            		
          		    public void run() {
	    			uploader.uploadNextFolder();
          		    }
          		});
    		}
    	}
    	if(uploader == null){
    		Log.i(TAG, "starting");
    		Log.i(TAG, Thread.currentThread().getId() + " threadID in startSync");
        	uploader = new FolderUploader();
        	uploader.isInProgress = true;
        	uploader.start();
    	}
    }
    
    /**
     * Stops the worker loop only; queued folders remain in folderQueue for the next
     * startSynchronization.
     */
    synchronized public void cancelSynchronization()
    {
    	Log.i(TAG, "cancelSynchronization()");
		if (uploader != null) {
			uploader.Interrupt();
		}
    }
    
    /**
     * Empties the shared queue and the virtual list; realFolderList and each folder's own child
     * queue are left as they are.
     */
    public void clearQueue()
    {
		synchronized (folderQueue) {
			folderQueue.clear();
			
		}
		folderList.clear();		
    }
    
	/**
	 * Queues a root folder with no parent, then starts or wakes the uploader. isExists says
	 * whether the folder is already on the server.
	 */
	public void BackupFolder(String box, String path, String name,
			String folderPath, String encryptionKey, FileBrowserController controller, boolean isExists) {
		Log.i(TAG, String.format("BackupFolder(%s, %s, %s, %s)", box, path, name, folderPath));
		
		addToQueue(box, path, name, folderPath, encryptionKey, controller, null, isExists);
		
		startSynchronization();
	}

    /* list the queued virtual folders located in the given path */
    public List<AOSFilesystemObject> VirtualFolderList(String currentPath) {
		Log.i(TAG, "Virtual List for " + currentPath);
		ArrayList<AOSFilesystemObject> list = new ArrayList<AOSFilesystemObject>();
		// Iterating a synchronizedList needs the list's own lock. Matching is exact string
		// equality, so a trailing slash must agree.
		synchronized (folderList) {
			for(AOSVirtualFolder virtualFolder : folderList){
				if(virtualFolder.getPath().equals(currentPath)){
					list.add(virtualFolder);
					Log.i(TAG, virtualFolder.getPath() + virtualFolder.getName());
				}
			}
		}
		
		return list;
    }
    
    /**
     * Same path filter as VirtualFolderList, applied to the placeholder folders.
     */
    public List<AOSFilesystemObject> RealFolderList(String currentPath) {
		Log.i(TAG, "Real List for " + currentPath);
		ArrayList<AOSFilesystemObject> list = new ArrayList<AOSFilesystemObject>();
		synchronized (realFolderList) {
			for(AOSFolder realFolder : realFolderList){
				if(realFolder.getPath().equals(currentPath)){
					list.add(realFolder);
					Log.i(TAG, realFolder.getPath() + realFolder.getName());
				}
			}
		}
		
		return list;
    }
    
    /**
     * Because the queue is flat, this also matches subfolders still being uploaded. The name is
     * compared through getName, so lazily derived names match too.
     */
    public boolean isFolderUploading(String box, String path, String name)
    {
    	synchronized (folderQueue) {
    		for(UploadFolder uploadFolder : folderQueue) {
    			if (uploadFolder.box.equals(box) && uploadFolder.path.equals(path) && name.equals(uploadFolder.getName()))
    				return true;
    		}
		}
    	
    	return false;
    }
	
    /**
     * Does nothing when no uploader exists; otherwise the cancel is forwarded to the worker
     * thread.
     */
    public void cancelFolderUpload(String box, String path, AOSFilesystemObject item)
    {
    	if (uploader != null) {
    		uploader.cancelFolderUpload(box, path, item);
    	}
    }
    
    /**
     * Registers a folder in three places: the shared queue, the parent's child queue, and both
     * placeholder lists. It then asks the browser to re-add virtual items. The caller's thread is
     * either the BackupFolder caller or the worker, via prepareFolder.
     */
    private void addToQueue(String box, String path, String name, String folderPath, String encryptionKey, FileBrowserController controller, UploadFolder parent, boolean isExists) {
       	Log.i(TAG, String.format("addToQueue(%s, %s, %s, %s)", box, path, name, folderPath));

		// add the folder to the queue
       	final UploadFolder uploadFolder = new UploadFolder(box, path, name, folderPath, encryptionKey, controller, parent);
       	uploadFolder.isExists = isExists;
		synchronized (folderQueue) {
			folderQueue.add(uploadFolder); 
		}
		if (parent != null){
			// prepareFolder calls this while holding the parent's lock, which keeps this append
			// from interleaving with cancelFolderUpload on the same parent.
			parent.folderQueue.add(uploadFolder);
		}
		
		// add a placeholder folder to the real folder list
		AOSFolder folder = new AOSFolder();
		folder.setBox(box);
		folder.setPath(path);
		folder.setName(uploadFolder.getName());
		folder.setModifiedDateTime(new Date());
		folder.setLastBackupDateTime(new Date());
		folder.setVersion("");
		
		Log.i(TAG, "added real folder" + path + uploadFolder.getName());
		realFolderList.add(folder);
		uploadFolder.realFolder = folder;
		folderList.add(new AOSVirtualFolder(box, path, uploadFolder.getName(), encryptionKey, null));
		// Runs on the main thread. The browser is refreshed only when its list is finished or
		// refreshing, and the state read beforehand is set again after addVirtualItems.
		model.getHandler().post(new Runnable() {
			public void run () {
		        //update UI
	        	FileBrowserController.FileBrowserStates state = model.getMagicBrowserController().getState();
	        	if ((state == FileBrowserController.FileBrowserStates.FOLDERLIST_FINISHED) || 
	        		(state == FileBrowserController.FileBrowserStates.FOLDERLIST_REFRESHING)) {
	        		Log.w(TAG, "addVirtualItems() from addToQueue() - run()");
	        		model.getMagicBrowserController().addVirtualItems();
	        		model.getMagicBrowserController().setState(state);
	        	}
			}
		});
    }
	
    /**
     * UploadFolder does not override equals, so this removes the exact instance.
     */
    private void removeFromQueue(UploadFolder folder) {
		synchronized (folderQueue) {
			folderQueue.remove(folder); 
		}
    }
    /**
     * Removes the first entry with the folder's name and path and returns it, or null when none
     * matches. Removing outside the loop avoids changing the list while iterating it.
     */
    private AOSVirtualFolder removeFromVirtualFolderList(UploadFolder folder) {
    	AOSVirtualFolder virtualFolderForDelete = null;
    	synchronized (folderList) {
			for(AOSVirtualFolder virtualFolder : folderList){
				if(virtualFolder != null){
					if(virtualFolder.getName().equals(folder.getName()) && virtualFolder.getPath().equals(folder.path)){
						virtualFolderForDelete = virtualFolder;
						break;
					}
				}
			}
    	}
		if(virtualFolderForDelete != null) folderList.remove(virtualFolderForDelete);
		return virtualFolderForDelete;
    }
    
    
    /**
     * Reports the uploader's flag, which is true from startSynchronization until its loop ends.
     */
    public boolean isInProgress() {
		Log.i(TAG, "isInProgress()");
    	boolean result = false;
    	if (uploader != null) {
    		result = uploader.IsInProgress();
    	}
    	return result;
    }

	/**
	 * A thread with its own Looper. While run is active it is registered as a new-folder and
	 * folder listener, so the model's callbacks reach it.
	 */
	private class FolderUploader extends Thread implements AOSHandlerOwner, AOSNewFolderListener, AOSFolderListener
	{
		private String TAG = "AOSFolderUploadManager.FolderUploader";
	    /**
	     * Volatile because run writes it on the worker thread while finish and
	     * startSynchronization read it from other threads.
	     */
	    private volatile Handler mHandler = null;
		private boolean isInterrupted = false;
		/**
		 * Set before start by startSynchronization and again in run, and cleared only after
		 * Looper.loop returns.
		 */
		private boolean isInProgress = false;
		public void Interrupt(){
			isInterrupted = true;
			try {
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public boolean IsInProgress(){
			return isInProgress;
		}
		public boolean isLoopInProgress(){
			return isInProgress;
		}
		
		private void finish(){
			// A stop right after start waits until run has made the handler, so the loop still ends.
			while (mHandler == null && isAlive())
				Thread.yield();
			// Quitting makes Looper.loop in run return, which clears isInProgress and unregisters
			// both listeners. Messages still pending are dropped.
			mHandler.getLooper().quit();
		}
		
		public void run()
		{
    		// The thread id tells successive uploaders apart in the log.
    		TAG = "AOSFolderUploadManager.FolderUploader_" + this.getId();
			Log.i(TAG, "run()");
			
			isInProgress = true;
    		isInterrupted = false;
    		model.addNewFolderListener(this);
    		model.addFolderListener(this);
    		
    		// A Handler created with no arguments binds to the current thread's Looper, so prepare
    		// must come first.
    		Looper.prepare();
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // process incoming messages here
                	Log.i(TAG, msg.toString());
                }
            };
  
    		// The start is posted to the main handler, which then posts startUpload with a 500 ms
    		// delay on mHandler. The first round therefore runs on the worker thread once its loop
    		// is running.
    		model.getHandler().post(
    					new Runnable() {
    						
    	        		    public void run() {
    	        		    	mHandler
    	        			    .postDelayed(
    	        				    new Runnable() {
    	        					    public void run() {
    	        						    startUpload();
    	        					    }

    	        				    },
    	        				    500);
    					    }
    					});
            
      		// Blocks here, handling posted work, until finish quits the looper.
      		Looper.loop();
      		
      		isInProgress = false;
      		model.removeNewFolderListener(this);
      		model.removeFolderListener(this);
      		
      		Log.i(TAG, "run after loop");
		} 
		
		/**
		 * Runs one round and ends the thread when the queue is empty. finishFolderUpload calls
		 * this after each root, so the worker exits once every root is done.
		 */
		public void startUpload() {
			Log.i(TAG, "startUpload");
			if (!uploadNextFolder()) {
				finish();
			}
		}
    	
		/**
		 * Two passes. The prepare pass repeats until no unprepared folder is left, because
		 * prepareFolder appends subfolders that the next round picks up. The flags are set under
		 * the queue lock, so each folder is prepared and uploaded only once. A folder queued after
		 * the prepare pass waits for the next call. Returns false only when the queue is empty.
		 */
		private boolean uploadNextFolder() {
			Log.i(TAG, "uploadNextFolder() folderQueue.size = " + folderQueue.size());
			boolean result = true;
			
			// Prepare folders
			UploadFolder folder = null;
			boolean find = !folderQueue.isEmpty();
			while (find) {
				folder = null;
					
				synchronized (folderQueue) {
					for (UploadFolder f : folderQueue) {
						if (!f.isPrepared) {
							folder = f;
							Log.i(TAG, "  folder prepare " + folder.name);
							// The flag is set inside the lock, but prepareFolder runs after the
							// lock is released. prepareFolder appends to folderQueue through
							// addToQueue, and doing that inside this loop would change the list
							// being iterated.
							folder.isPrepared = true;
							break;
						}
						else {
							Log.i(TAG, "  folder already prepared " + f.name);
						}
					}
				}
				
				if (folder != null) {
					prepareFolder(folder);
					find = true;
				}
				else{
					find = false;
				}
			}
			
			// Upload files from breadth in depth
			folder = null;
			find = !folderQueue.isEmpty();
			while (find) {
				folder = null;
				
				synchronized (folderQueue) {
					for (UploadFolder f : folderQueue) {
						// uploadFiles can finish a folder at once, and through finishFolderUpload
						// and startUpload this re-enters uploadNextFolder. The flags keep the
						// nested call from repeating folders.
						if (f.isPrepared && !f.isUploading) {
							folder = f;
							Log.i(TAG, "  folder upload " + folder.name);
							folder.isUploading = true;
							break;
						}
						else {
							Log.i(TAG, "  folder already uploading " + f.name);
						}
					}
				}
				
				if (folder != null) {
					uploadFiles(folder);
					find = true;
				}
				else{
					find = false;
				}
			}
			
			// A non-empty queue with nothing left to start still returns true, so the loop keeps
			// running until Created callbacks finish the folders.
			if (folderQueue.isEmpty()) {
				result = false;
			}
			
			return result;
		}
		
		/**
		 * Lists the local directory and queues each subdirectory as a child. For example, path
		 * "/", name "Photos" and folderPath "/sdcard/Photos" with a subdirectory "trip" queue a
		 * child with path "/Photos/", name "trip" and folderPath "/sdcard/Photos/trip".
		 */
		private void prepareFolder(UploadFolder folder) {
			Log.i(TAG, String.format("prepareUploadQueue(%s)", folder.folderPath));
			
			// Enumeration local folder
			Log.i(TAG, "Local folder files");
			try {
				synchronized(folder) {
					folder.localFiles.clear();
					folder.localFolders.clear();
					File currentPathFile = new File(folder.folderPath);
					// listFiles returns null when the path is not a readable directory; both lists
					// then stay empty, and uploadFiles creates it as an empty folder on the
					// server.
					File[] fList = currentPathFile.listFiles();
					if (fList != null) {
						for (File f : fList) {
							String itemName = f.getName();
							// find folders and files in current folder
							if (f.isDirectory()) {
								folder.localFolders.add(itemName);
								Log.i(TAG, "dir  - " + itemName);
							}
							else{
									folder.localFiles.add(itemName);
									Log.i(TAG, "file - " + itemName);
							}
						}
					}
					String pathNameFolder = folder.getName() + "/";
					for (String localFolder : folder.localFolders){
						addToQueue(folder.box, folder.path + pathNameFolder, localFolder, folder.folderPath + "/" + localFolder, folder.encryptionKey, folder.fileBrowserController, folder, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
	    /* upload the local files of the folder, or create the folder
	     * on the cloud when it has no local files or folders */
		private void uploadFiles(UploadFolder folder) {
			Log.i(TAG, String.format("uploadFiles(%s)", folder.folderPath));
			// upload local files
			boolean hasFiles = !folder.localFiles.isEmpty();
			if (hasFiles) {
				synchronized (folder) {
					for (String fileName : folder.localFiles) {
						// Destination is the folder's own remote path; this uploader receives the
						// Created callback for each upload.
						AOSVirtualFile upload = (AOSVirtualFile)model.BackupFile(folder.box, folder.path + folder.getName() + "/",
	        								fileName, folder.folderPath + "/" + fileName, folder.encryptionKey, this);
						// A null result means the file is already being uploaded, so it is not
						// counted in inProgress.
						if (upload != null) {
							upload.setParentFolder(folder);
							folder.uploadingFiles.add(upload);
							folder.inProgress++;
							Log.i(TAG, "uploading " + upload.getPath() + fileName);
						}
						else {
							Log.i(TAG, fileName + " file already in upload");
						}
					}
				}
				folder.localFiles.clear();
			}
			// There are no local files or folders
			else{
				String folderName = folder.getName();
				// A folder that has subfolders but no files does nothing here; it finishes when
				// its last child finishes.
				if (folder.localFiles.isEmpty() && folder.localFolders.isEmpty()) {
					// create the empty folder on the cloud and remove its placeholder
					Log.i(TAG, "create folder " + folderName);
					// Creates the empty folder on the server. With no children and nothing
					// pending, finishFolderUpload then removes it and moves on.
					model.NewFolder(folder.box, folder.path, folderName, folder.encryptionKey, folder.fileBrowserController);
					realFolderList.remove(folder.realFolder);
					finishFolderUpload(folder);

				}
			}
        	
        	// update UI
        	model.getHandler().post(new Runnable() {
				public void run() {
					((FileBrowserActivity)model.getMagicBrowser()).refreshVirtualItems();
				}
			});
        	
			if (model.getMagicBrowserController().isInPhotoSynchFolder()) {
            	model.getHandler().post(new Runnable() {
					public void run() {
						model.getMagicBrowserController().listRefresh(false, true);
					}
				});
            }
            
			// If every BackupFile call returned null, nothing is pending and the folder finishes
			// here; finishFolderUpload still waits for its children.
			if (folder.inProgress == 0) {
				finishFolderUpload(folder);
			}
		}

		private void getFolderContentBegin(UploadFolder folder) {
			// Goes straight to getFolderContentEnd, which lists the folder locally, skips names in
			// serverFiles and uploads the rest.
			getFolderContentEnd(folder); 
			
			if (folder == null) {
				Log.i(TAG, String.format("getFolderContentBegin(%s)", folder.folderPath));
				try {
					File currentPathFile = new File(folder.folderPath);
					Log.i(TAG, String.format("getFolderContentBegin(%s)", folder.path + currentPathFile.getName()));
	    			AOSTask task = model.FolderList(folder.box,folder.path + currentPathFile.getName(),folder.encryptionKey, false);
	    			task.setSender(this);
	    			task.setTag(folder);
				} catch (Exception e) {
					e.printStackTrace();
					getFolderContentEnd(folder);
				}
			}
		}
        /** Called when folder list contents is updated
         * 
         * @param task SDK transaction
         */        
    	public void FolderUpdated(AOSTask task) {
    		Log.i(TAG, Thread.currentThread().getId() + " threadID in FolderUpdated");
    		if (task != null) {
    			// Only tasks with a sender are handled. A task whose tag is not an UploadFolder
    			// starts a new round instead.
    			if (task.getSender() != null) {
    				UploadFolder folder = null;
    				
    				Object tag = task.getTag();
    				if (tag instanceof UploadFolder) {
    					folder = (UploadFolder)tag;
    					Log.i(TAG, String.format("FolderUpdated(%s)", folder.folderPath));
    				}
    				else{
    					Log.e(TAG, "wrong task tag");
    					startUpload();
    					return;
    				}
   						
   						folder.serverFiles.clear();
   						folder.serverFolders.clear();
   						Log.i(TAG, "Server folder files");
   						// On an error the server lists stay empty, so no local file is skipped.
   						if (task.error() == null) {
    						AOSFolder remoteFolder = (AOSFolder)task.dataObject();
    						for (AOSFilesystemObject fo : remoteFolder.subitems) {
    							String itemName = fo.getName();
    							// find folders and files in current folder
    							if (fo.isFolder()) {
    								folder.serverFolders.add(itemName);
    								Log.i(TAG, "dir  - " + itemName);
    							}
    							else{									
    								{
    									folder.serverFiles.add(itemName);
    									Log.i(TAG, "file - " + itemName);
    								}
    							}
    						}
   						}
    					
   						getFolderContentEnd(folder);
    			}			
    		}
    	}
		
		private void getFolderContentEnd(UploadFolder folder) {
			Log.i(TAG, String.format("getFolderContentEnd(%s)", folder.folderPath));
			
			// parse local folder and compare with content from the server 
			prepareUploadQueue(folder);
		}

		/**
		 * Like prepareFolder, but skips local files already on the server. For example, local
		 * a.jpg and b.jpg with server a.jpg leave localFiles as [b.jpg]. Child paths use the
		 * directory name from folderPath rather than getName.
		 */
		private boolean prepareUploadQueue(UploadFolder folder) {
			Log.i(TAG, String.format("prepareUploadQueue(%s)", folder.folderPath));
			
			boolean result = true;
			
			// Enumeration local folder
			Log.i(TAG, "Local folder files");
			try {
				synchronized(folder) {
					folder.localFiles.clear();
					folder.localFolders.clear();
					File currentPathFile = new File(folder.folderPath);
					File[] fList = currentPathFile.listFiles();
					if (fList != null) {
						for (File f : fList) {
							String itemName = f.getName();
							// find folders and files in current folder
							if (f.isDirectory()) {
								folder.localFolders.add(itemName);
								Log.i(TAG, "dir  - " + itemName);
							}
							else{
								if (!folder.serverFiles.contains(itemName)) {
									folder.localFiles.add(itemName);
									Log.i(TAG, "file - " + itemName);
								}
								else{
									Log.i(TAG, "file excluded - " + itemName);
								}
							}
						}
					}
					String pathNameFolder = currentPathFile.getName();
					// An empty directory is created on the server and its placeholder is dropped.
					// It returns false without calling uploadFiles.
					if(fList.length == 0){
	    				model.NewFolder(folder.box, folder.path, pathNameFolder, folder.encryptionKey, folder.fileBrowserController);
						realFolderList.remove(folder.realFolder);
	    				model.getHandler().post(new Runnable() {
	                		
	      		    			public void run() {
	      		    				((FileBrowserActivity)model.getMagicBrowser()).refreshVirtualItems();
	      		    			}
	    				});
	                    return false;
					}
					else{
						for (String localFolder : folder.localFolders){
							addToQueue(folder.box, folder.path + pathNameFolder + "/", localFolder, folder.folderPath + "/" + localFolder, folder.encryptionKey, folder.fileBrowserController, folder, false);
						}
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			uploadFiles(folder);
			return result;
		}
		
		/**
		 * Acts only when no child folder and no file of its own is pending. It then removes the
		 * folder, reports a "newfolder" completion for its virtual entry, and walks up to the
		 * parent. Finishing a root folder moves on to the next queued one.
		 */
		private void finishFolderUpload(final UploadFolder folder) {
			if (folder.folderQueue.isEmpty() && folder.inProgress <= 0) {
				Log.i(TAG, String.format("finishFolderUpload(%s)", folder.folderPath));
				
				removeFromQueue(folder);
				
				model.getHandler().post(new Runnable() {
					public void run () {
						model.getMagicBrowserController().notifyDataSetChanged();
					}
				});
				
				
				// The removed virtual entry is reported as a "newfolder" task, keyed by box, path
				// and encryption key, to the browser controller through model.taskComplited on the
				// main thread.
				AOSVirtualFolder vf = removeFromVirtualFolderList(folder);
				if(vf != null){

				    StorageFileFeederTask sfft = new StorageFileFeederTask();
				    sfft.setTag(vf);
				    
				    sfft.setKind("newfolder");
				    sfft.setKey(String.format("%s%s%s", folder.box, folder.path, folder.encryptionKey));
                    Log.i(TAG, "to the second sender redirect");
				    sfft.setSender(model.getMagicBrowserController());
				    
				    model.getHandler().post(
							new Runnable(){
								AOSTask task = null;
								public Runnable setTask(AOSTask ptask) {
						    		task = ptask;
						    		return this;
								}
						         public void run() {
						        	 model.taskComplited(task);
						         }
							}.setTask(sfft));
				    
				    
				}
				
				// back to parent
				if (folder.parent != null) {
					// The child is removed from the parent's queue before the parent is checked.
					// With children A and B, finishing A leaves B pending; finishing B empties the
					// queue, and the parent finishes once its own files are done.
					folder.parent.folderQueue.remove(folder);
					
					finishFolderUpload(folder.parent);
				}
				else{
					// For a root this starts the next round, which quits the loop if the queue is
					// now empty.
					startUpload();
				}
			}
		}
		
		/* cancel upload in UploadFolder queue or remove directly UploadFolder in the queue by name */
		public void cancelFolderUpload(String box, String path, AOSFilesystemObject item) {
        	// Posting to mHandler runs the cancel on the worker thread, in sequence with the
        	// upload work.
        	mHandler.post(new Runnable() {
        		String box;
        		String path;
        		AOSFilesystemObject item;
        		
				public Runnable passParameters(String box, String path, AOSFilesystemObject item) {
					this.box = box;
					this.path = path;
					this.item = item;
		    		
		    		return this;
				}
				public void run() {
					synchronized (folderQueue) {
						for(UploadFolder folder : folderQueue) {
							// Matches box, path and name; only the first match is cancelled.
							if (folder.box.equals(box) && folder.path.equals(path) && folder.getName().equals(item.getName())) {
								cancelFolderUpload(folder);
								break;
							}
						}
					}
				}
        	}.passParameters(box, path, item));
		}
		
		/**
		 * Cancels each file upload through the model, zeroes the pending count and recurses into
		 * every child. It then clears the child queue and removes the placeholder and the queue
		 * entry. The lock on item is held while each child is locked in turn.
		 */
		private void cancelFolderUpload(UploadFolder item) {
			synchronized (item) {
				boolean cancelled = true;
				for (AOSVirtualFile vf : item.uploadingFiles) {
					if (model.cancelFileUpload(vf) && cancelled) {
						cancelled = true;
					}
					else{
						cancelled = false;
					}
				}
				
				item.inProgress = 0;
				for (UploadFolder sub : item.folderQueue){
					cancelFolderUpload(sub);
				}
				
				item.folderQueue.clear();
				
				// remove real folder from UI
				realFolderList.remove(item.realFolder);
				
				// remove uploading folder
				removeFromQueue(item);
			}
			// The removed virtual entry is reported with the same "newfolder" task that
			// finishFolderUpload sends.
			AOSVirtualFolder vf = removeFromVirtualFolderList(item);
			if(vf != null){

			    StorageFileFeederTask sfft = new StorageFileFeederTask();
			    sfft.setTag(vf);
			    
			    sfft.setKind("newfolder");
			    sfft.setKey(String.format("%s%s%s", item.box, item.path, item.encryptionKey));
                Log.i(TAG, "to the second sender redirect");
			    sfft.setSender(model.getMagicBrowserController());
			    
			    model.getHandler().post(
						new Runnable(){
							AOSTask task = null;
							public Runnable setTask(AOSTask ptask) {
					    		task = ptask;
					    		return this;
							}
					         public void run() {
					        	 model.taskComplited(task);
					         }
						}.setTask(sfft));
			}
			
			
			// refresh virtual items in the UI
			
			model.getHandler().post(new Runnable() {
				UploadFolder folder;
				
				Runnable setUploadFolder(UploadFolder folder) {
					this.folder = folder;
					
					return this;
				}
				
				public void run () {
			        //update UI
		        	FileBrowserController.FileBrowserStates state = model.getMagicBrowserController().getState();
		        	if ((state == FileBrowserController.FileBrowserStates.FOLDERLIST_FINISHED) || 
		        		(state == FileBrowserController.FileBrowserStates.FOLDERLIST_REFRESHING)) {
		        		Log.w(TAG , "addVirtualItems() from cancelFolderUpload() - run()");
		        		model.getMagicBrowserController().addVirtualItems();
		        		model.getMagicBrowserController().setState(state);
		        		
		        		// The list item is deleted only if the folder was not on the server
		        		// before, as recorded by BackupFolder or by Created.
		        		if(!folder.isExists)
		        			model.getMagicBrowserController().getFileBrowserActivity().getListAdapter().deleteItem(folder.realFolder);
		        	}
				}
			}.setUploadFolder(item));
			
			// start uploads next folder
			if (item.parent == null) startUpload();
		}
		
		/**
		 * Called for each finished file upload. The tag is the AOSVirtualFile that uploadFiles
		 * linked to its folder.
		 */
		public void Created(AOSTask task)
    	{
    		Log.i(TAG, Thread.currentThread().getId() + " threadID in Created");
    		if (task != null) {
    			if (task.getSender() != null) {
	    			AOSVirtualFile file = (AOSVirtualFile)task.getTag();
	    			UploadFolder folder = file.getParentFolder();
	    			
	    			// Cancelled files are not counted down, because cancelFolderUpload has already
	    			// set the count to zero.
	    			if(!file.isCanceled()){
	    				folder.inProgress--;
	    			}
	
	    			if (task.error() != null) {
	    				Log.w(TAG, "error " + task.error().getType());
	    			}
	    			
                    Log.i(TAG, "to the second sender redirect");
	    			// The sender is switched to the browser controller and the task is reposted to
	    			// the main thread, so the browser also handles the completion.
	    			task.setSender(model.getMagicBrowserController());
	    			model.getHandler().post(new Runnable(){
						AOSTask task = null;
						public Runnable setTask(AOSTask ptask) {
				    		task = ptask;
				    		return this;
						}
				         public void run() {
				        	 model.taskComplited(task);
				         }
	    			}.setTask(task));
	    			
	    			synchronized (folder) {
	    				folder.localFiles.remove(file.getName());
	    				folder.uploadingFiles.remove(file);
	    			}
	    			
	    			// Add real folder to UI
					Log.w(TAG, "file uploaded " + file.getPath() + file.getName());
					// The first completed file marks the folder as existing and drops its
					// placeholder. The folder is also added to the cached history list for its box
					// and path, unless it is already there.
					if (!folder.isExists) {
						folder.isExists = true;
						realFolderList.remove(folder.realFolder);
						
						String modelCacheTag = folder.realFolder.getBox() + folder.realFolder.getPath();
						AOSModel.HistoryItem hi = model.History.get(modelCacheTag);
						if(hi != null){
							@SuppressWarnings("unchecked")
							ArrayList<FileListAdapter.SelectedItem> list = (ArrayList<FileListAdapter.SelectedItem>)hi.list;
							if(list != null){
								boolean hasFolder = false;
								
								for(FileListAdapter.SelectedItem si : list){
									if(si.item.equals(folder.realFolder)){
										hasFolder = true;
										break;
									}
								}
								
								if(!hasFolder){
									FileListAdapter.SelectedItem newItem = new FileListAdapter.SelectedItem(folder.realFolder, false);
									list.add(newItem);
								}
							}
						}
					}

					
					Log.w(TAG, "files in progress " + folder.inProgress);
    				// Finishing still requires an empty child queue, which finishFolderUpload
    				// checks.
    				if (folder.inProgress <= 0) {
    					finishFolderUpload(folder);
    				}
    			}
    		}
    	}
		
		/**
		 * These listener callbacks are not needed for uploads and do nothing.
		 */
		public void LinksObtained(AOSTask task){}
		public void Deleted(AOSTask task){}
		public void FileDownloaded(AOSTask task){}
		public void ImageDownloaded(AOSTask task){}
		public void SearchUpdated(AOSTask task){}
		

		/**
		 * Returns the worker's handler while its loop runs, and otherwise the model's handler.
		 * Work posted after the loop ends therefore goes to the main thread.
		 */
		public Handler getHandler() {
			Handler handler = null;
			if(isLoopInProgress()){
				handler = mHandler;
			}
			else
				handler = model.getHandler();
    		return handler;
    	}

	}
}
