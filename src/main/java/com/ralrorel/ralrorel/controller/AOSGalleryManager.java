/*
 * Keeps media files in the device's DCIM subfolders and a "Photo Sync" folder on remote storage in
 * step, with each pass running on its own looper thread. startSynchronization starts a
 * Synchronizer, which chains the steps: check or create the remote folder, list it, scan DCIM,
 * compare both sides against the local/remote path pairs kept by GalleryDBFeeder, delete on both
 * sides, upload, then download files one by one. Remote steps issue an AOSTask and pause; the
 * listener callbacks (FolderUpdated, Created, Deleted, FileDownloaded) resume the chain, and most
 * failures restart it from the folder check. storageList and deviceList carry the listings between
 * steps, and quitting the looper ends the pass.
 */
package com.ralrorel.ralrorel.controller;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.Log;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSOperationResult;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns at most one Synchronizer at a time, together with the two listings and the path-pair store
 * it works on.
 */
public class AOSGalleryManager {
	private static final String TAG = "AOSGalleryManager";
	
	/**
	 * Created with no arguments, so it is bound to the looper of the thread that constructs the
	 * manager; runnables posted to it run on that thread, not on the sync thread.
	 */
	private final Handler ui_handler = new Handler();

	private Synchronizer synchronizer = null;
	private AOSModel model = null;
	/**
	 * Remote listing: one entry per remote subfolder, then a last entry named "root" that holds
	 * the media files lying directly in Photo Sync.
	 */
	private final ArrayList<SyncFolder> storageList = new ArrayList<SyncFolder>();
	/**
	 * Device listing: one entry per visible DCIM subfolder, with destinationFolder set to its
	 * absolute path and only media files in files.
	 */
	private final ArrayList<SyncFolder> deviceList = new ArrayList<SyncFolder>();
	/**
	 * Stores pairs of remote path and local path, each recorded as uploaded or downloaded; the
	 * comparison step uses these pairs to tell new files from deleted ones.
	 */
	private final GalleryDBFeeder dbFeeder;
	/**
	 * Decides the last argument of the first /SYNC:/ listing, which is false only while this is
	 * true; the check clears it right after issuing that listing.
	 */
	private boolean isFirstSynchronization = true;
	
	/**
	 * synced means no more work is due for the item; every later step skips synced items, and
	 * deletes, uploads and downloads set it once handled.
	 */
	abstract class SyncItem {
		String name = null;
		boolean synced = false;
	}

	class SyncFolder extends SyncItem {
		String destinationFolder = null;
		ArrayList<SyncFile> files = new ArrayList<SyncFile>();
		public SyncFolder(String _name) {
			name = _name;
		}
	}

	class SyncFile extends SyncItem {
		/**
		 * Filled from the remote listing; local files keep null.
		 */
		String version = null;
		boolean delete = false;
		/**
		 * Checked before a pair is inserted after an upload or download.
		 */
		boolean addedToDB = false;
		/**
		 * Set once BackupFile has been called for the file, so repeated uploadNextFile calls do
		 * not queue it a second time; a failed upload clears it again.
		 */
		boolean uploading = false;
		/**
		 * Set when the original name is already taken on the other side; uploads and downloads
		 * then use it as the target name, and fileListContains counts it as taken.
		 */
		String new_name = null;
		/**
		 * -1 until a real size is given; setUpDB compares sizes before names.
		 */
		long size = -1;
		public SyncFile(String _name, String _version, long _size) {
			name = _name;
			version = _version;
			size = _size;
		}
	}

	/**
	 * Only builds the store here; its init runs at the start of each pass.
	 */
	public AOSGalleryManager(AOSModel _model) {
		super();
		model = _model;
		dbFeeder = new GalleryDBFeeder(AOSModel.getContext());
	}

	/**
	 * Returns true only if a new thread was started and model.isConnection() holds; a disabled
	 * PhotoSync preference, a disallowed connection or missing preferences start nothing.
	 */
	public boolean startSynchronization() {
		boolean res = false;
		SharedPreferences pref = model.getAppPreffs();
		if (pref != null) {
			if (pref.getBoolean("PhotoSync", false)) {
				if (model.isConnectionEnabled()) {
					Log.w(TAG, "startSynchronization()");
					// A synchronizer that has stopped is discarded so a new thread can start. One
					// still running, or just started, is left alone, and the method then returns
					// false.
					if (synchronizer != null) {
						Log.i(TAG, "started");
						if (!synchronizer.IsInProgress()) { // if not working
							Log.i(TAG, "does not work");
							synchronizer.Interrupt();
							synchronizer = null;
						}
					}
					if (synchronizer == null) {
						Log.w(TAG, "starting");
						Log.i(TAG, Thread.currentThread().getId() +" threadID in startSync");
						synchronizer = new Synchronizer();
						// Set before start(), so a second call arriving before run() begins sees
						// the thread as busy and does not start another one.
						synchronizer.isInProgress = true;
						synchronizer.start();
						if (model.isConnection())
							res = true;
					}
				} else
					Log.w(TAG, "Forbiden network - use WIF");
			} else
				Log.w(TAG, "PhotSync disabled");
		} else
			Log.e(TAG, "preferences == null   - stat synchronization canceled.");
		return res;
	}

	/**
	 * Stops the current pass (aborting its download, cancelling its uploads, quitting its looper)
	 * and then refreshes the browser list, which happens even if no synchronizer exists.
	 */
	public void cancelSynchronization() {
		Log.w(TAG, "cancelSynchronization()");
		if (synchronizer != null)
			synchronizer.Interrupt();
		model.getMagicBrowserController().listRefresh(false,true,false);
	}

	/**
	 * False when no synchronizer has been created yet.
	 */
	public boolean isInProgress() {
		return (synchronizer != null) ? synchronizer.IsInProgress() : false;
	}

	/**
	 * Setting it back to true makes the next folder check pass false again as the last listing
	 * argument.
	 */
	public void setFirstSynchronization(boolean _isFirstSynchronization) {
		isFirstSynchronization = _isFirstSynchronization;
	}

	public boolean isFirstSynchronization() {
		return isFirstSynchronization;
	}

	/**
	 * Runs one pass per thread: run sets up a looper, and each step either calls the next one
	 * directly or issues a task whose callback on this object calls it.
	 */
	private class Synchronizer extends Thread implements AOSHandlerOwner, AOSFolderListener, AOSNewFolderListener {
		private static final String PHOTOSYNC_DIR_NAME = "PhotoSync";
		private static final String CAMERA_DIR_NAME = "Camera";
		private static final String GALLERY_ROOT_NAME = "root";
		private static final String IS_GALLERY_FOLDER_EXISTS_BEGIN = "isGalleryFolderExistsBegin";
		private static final String GET_STORAGE_FILE_LIST_BEGIN = "getStorageFileListBegin";
		private static final String GET_NEXT_STORAGE_SUBFOLDER_FILE_LIST = "getNextStorageSubfolderFileList";
		private static final String CREATE_SUCCESSFULLY = "Create successfully";

		/**
		 * Created inside run after Looper.prepare, so it stays null until the thread has started;
		 * finish checks for this.
		 */
		private Handler mHandler = null;
		/**
		 * Set by Interrupt and checked when listing starts, when comparing, and before each upload
		 * or download, so the chain stops at the next step boundary.
		 */
		private boolean isInterrupted = false;
		private boolean isInProgress = false;
		/**
		 * Index of the next remote subfolder to list; the subfolder callback fills entry
		 * currentSubfolder - 1, the one just requested.
		 */
		private int currentSubfolder = 0;
		SyncFolder root = null;
		SyncFolder camera = null;
		/**
		 * The remote file whose download or deletion request is pending, read by FileDownloaded
		 * once the reply arrives.
		 */
		SyncFile currentDownload = null;
		/**
		 * Kept so Interrupt can abort a download in flight; FileDownloaded clears it.
		 */
		AOSTask currentDownloadTask = null;
		/**
		 * Uploads started in this pass, kept so Interrupt can cancel them; Created removes each
		 * upload that succeeds.
		 */
		ArrayList<AOSVirtualFile> fileUploads = new ArrayList<AOSVirtualFile>();

		public Synchronizer() {}

		/**
		 * Order matters: requests in flight are stopped first, then the flag blocks any step still
		 * to run, and quitting the looper drops pending messages and lets run finish.
		 */
		public void Interrupt() {
			if (currentDownloadTask != null)
				currentDownloadTask.abort();
			for (AOSVirtualFile vf : fileUploads)
				model.cancelFileUpload(vf);
			fileUploads.clear();
			isInterrupted = true;
			finish();
		}

		public boolean IsInProgress() {
			return isInProgress;
		}

		/**
		 * Same flag as IsInProgress; getHandler uses it to choose which handler to return.
		 */
		@Override
		public boolean isLoopInProgress() {
			return isInProgress;
		}

		@Override
		public void run() {
			isInProgress = true;
			refreshMagicBrowserListAdapter();
			dbFeeder.init();
			model.addFolderListener(this);
			model.addNewFolderListener(this);
			// Must come before new Handler() on this thread, because a Handler built without a
			// looper on its thread throws at construction.
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.i(TAG, Thread.currentThread().getId() +" threadID in handleMsg");
					Log.i(TAG, msg.toString());
				}
			};
			
			Log.w(TAG, Thread.currentThread().getId() +" threadID in run");
			// start the first check on this thread's looper after a delay
			ui_handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Posted to this thread's own handler: once its looper has quit, the start is
					// dropped.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							isGalleryFolderExistsBegin();
							
						}
					}, 2000);
				}
			});
			
			// Returns only after finish quits the looper; the lines after it mark the pass as
			// ended and refresh the UI a second time.
			Looper.loop();
			isInProgress = false;
			refreshMagicBrowserListAdapter();
			Log.w(TAG, Thread.currentThread().getId() +" threadID in run after loop");
		}

		/**
		 * Posts to ui_handler; any exception from the browser, activity or adapter chain is
		 * printed and dropped, so a missing screen does not stop the pass.
		 */
		protected void refreshMagicBrowserListAdapter() {
			Log.w(TAG, "refreshMagicBrowserListAdapter()");
			ui_handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						model.getMagicBrowserController().getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
						model.getTabActivity().refreshActionMenuPanel();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Every path that ends a pass comes here; quitting discards pending messages, including a
		 * delayed upload retry.
		 */
		private void finish() {
			if ((mHandler != null) && (mHandler.getLooper() != null)) {
				mHandler.getLooper().quit();
			}
		}

		/**
		 * Entry point of each pass and restart point after errors; it ends the pass when the
		 * connection is not allowed or the user is not logged in.
		 */
		private void isGalleryFolderExistsBegin() {
			Log.w(TAG, "isGalleryFolderExistsBegin()");
			if (!model.isConnectionEnabled()) {
				Log.w(TAG, "Forbiden network - use WIF");
				finish();
				return;
			}
			if (model.isLoggined()) {
				Log.w(TAG, "isGalleryFolderExistsBegin() logined");
				// The key lets FolderUpdated route the reply to the existence check.
				AOSTask task = model.FolderList(AOSModel.MagicBox, "/SYNC:/", null,(isFirstSynchronization) ? false : true);
				// Cleared at once, so every later check, including restarts after errors, passes
				// true.
				isFirstSynchronization = false;
				task.setSender(this);
				task.setKey(IS_GALLERY_FOLDER_EXISTS_BEGIN);
			} else {
				finish();
			}
		}

		private void isGalleryFolderExistsEnd(boolean isExists) {
			if (isExists) {
				getStorageFileListBegin();
			} else {
				createGalleryFolderBegin();
			}
		}

		/**
		 * NewFolder reports to this object, and Created with kind "newfolder" continues through
		 * createGalleryFolderEnd; the posted refresh casts the magic browser to
		 * FileBrowserActivity.
		 */
		private void createGalleryFolderBegin() {
			Log.w(TAG, "createGalleryFolderBegin()");
			model.NewFolder(AOSModel.MagicBox, "/SYNC:/", "Photo Sync", null, this);
			
			model.getHandler().post(new Runnable() {
				@Override
				public void run() {
						  ( (FileBrowserActivity)model.getMagicBrowser()).refreshVirtualItems();
				}
			});
		}

		private void createGalleryFolderEnd() {
			getStorageFileListBegin();
		}

		/**
		 * Resets the subfolder index and the remote listing before each listing, so entries from
		 * an earlier attempt cannot remain.
		 */
		private void getStorageFileListBegin() {
			Log.w(TAG, "getStorageFileListBegin()");
			currentSubfolder = 0;
			storageList.clear();
			if (isInterrupted) {
				Log.w(TAG, "Interrupted");
				finish();
				return;
			}
			AOSTask task = model.FolderList(AOSModel.MagicBox, "/SYNC:/Photo Sync/", null, false);
			task.setSender(this);
			task.setKey(GET_STORAGE_FILE_LIST_BEGIN);
		}

		/**
		 * Example: with two entries and the index at 0, the first call requests entry 0 and moves
		 * to 1, the second requests entry 1 and moves to 2, and a third returns false, which the
		 * callback takes as the end of the listing.
		 */
		private boolean getNextStorageSubfolderFileList() {
			int numberOf = storageList.size();
			boolean res = false;
			if (currentSubfolder < numberOf) {
				AOSTask task = model.FolderList(AOSModel.MagicBox, "/SYNC:/Photo Sync/" + storageList.get(currentSubfolder).name + "/", null, false);
				task.setSender(this);
				task.setKey(GET_NEXT_STORAGE_SUBFOLDER_FILE_LIST);
				currentSubfolder++;
				res = true;
			}
			return res;
		}

		/**
		 * After logging, the device scan runs at once on this thread, with no task in between.
		 */
		private void getStorageFileListEnd() {
			Log.w(TAG, "STORAGE LIST");
			for (SyncFolder folder : storageList) {
				Log.i(TAG, folder.name);
				for (SyncFile file : folder.files) {
					Log.i(TAG, "  " + file.name);
				}
			}
			getDCIMFileList();
		}

		/**
		 * True only when external storage reports MEDIA_MOUNTED and the camera directory exists or
		 * mkdirs creates it; a false result ends the pass.
		 */
		private boolean sdCardMounted() {
			String extStorage = Environment.getExternalStorageState();
			Log.i(TAG, "ExternalStorageState = " + extStorage);
			boolean res = false;
			if (extStorage.equals(Environment.MEDIA_MOUNTED)) {
				File camera = new File(AppHelper.getCameraDir());
				if (!camera.exists())
					res = camera.mkdirs();
				else
					res = true;
			}

			return res;
		}

		/**
		 * Looks only at direct, non-hidden subdirectories of DCIM and at plain files inside them,
		 * with no deeper recursion; files are kept only when isMedia accepts the name.
		 */
		private void getDCIMFileList() {
			Log.w(TAG, "getDCIMFileList()");
			if (!sdCardMounted()) {
				finish();
				return;
			}
			deviceList.clear();
			File DCIMdir = new File(AppHelper.getDCIMDir());
			// If DCIM is missing, deviceList stays empty and the comparison still runs, so only
			// remote files are handled.
			if (DCIMdir.exists()) {
				File[] files = DCIMdir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory() && (!files[i].isHidden())) {
							File dir = files[i];
							SyncFolder folder = new SyncFolder(dir.getName());
							folder.destinationFolder = dir.getAbsolutePath();
							if (dir.exists()) {
								File[] dirFiles = dir.listFiles();
								Log.i(TAG, folder.name + " list");
								if (dirFiles != null) {
									if (dirFiles.length == 0)
										Log.i(TAG, "empty dir");
									for (int j = 0; j < dirFiles.length; j++) {
										if (dirFiles[j].isFile()) {
											Log.i(TAG, dirFiles[j].getName());
											if (isMedia(dirFiles[j].getName()))
												folder.files.add(new SyncFile(dirFiles[j].getName(), null, dirFiles[j].length()));
										}
									}
								} else
									Log.e(TAG, "Cannot get list");
							} else
								Log.e(TAG, folder.name + " dir does not exist");
							// Added even when empty or unreadable, so the folder still takes part
							// in the comparison.
							deviceList.add(folder);
						}
					}
				}
			}
			checkChangesWithDBAdvanced();
		}

		@SuppressWarnings("unused")
		private void getDeviceFileList() {
			if (!sdCardMounted()) {
				finish();
				return;
			}
			deviceList.clear();
			File cameradir = new File(AppHelper.getCameraDir());
			SyncFolder folder = new SyncFolder(CAMERA_DIR_NAME);
			folder.destinationFolder = cameradir.getAbsolutePath();
			if (cameradir.exists()) {
				File[] files = cameradir.listFiles();
				Log.i(TAG, "CAMERA FILES");
				if (files != null) {
					if (files.length == 0)
						Log.w(TAG, "Empty dir");
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							Log.i(TAG, files[i].getName());
							folder.files.add(new SyncFile(files[i].getName(), null, files[i].length()));
						}
					}
				} else
					Log.e(TAG, "Cannot get list");
			} else
				Log.e(TAG, "CAMERA dir does not exist");
			deviceList.add(folder);
			checkChangesWithDB();
		}

		@SuppressWarnings("unused")
		private void getDeviceFileListFromGallery() {
			Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentResolver resolver = AOSModel.getContext().getContentResolver();
			Cursor cursor = resolver.query(imagesUri, null, "", null, "");
			Log.w(TAG, "DEVICE LIST");
			if (cursor.moveToNext()) {
				int displayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				do {
					String dir = cursor.getString(displayNameColumn);
					String path = cursor.getString(dataColumn);
					Log.i(TAG, "Gallery:\\ " + dir + " " + path);
                    
				} while (cursor.moveToNext());
			}
		}

		@SuppressWarnings("unused")
		private void checkChanges() {
			Log.i(TAG, "checkChanges()");
			for (SyncFolder folder : storageList) {
				if (folder.name.equals(GALLERY_ROOT_NAME)) {
					root = folder;
					break;
				}
			}
			for (SyncFolder folder : deviceList) {
				if (folder.name.equals(CAMERA_DIR_NAME)) {
					camera = folder;
					break;
				}
			}
			SyncFile camera_file = null;
			SyncFile root_file = null;
			do {
				camera_file = null;
				root_file = null;
				label: if (true) {
					for (SyncFile rootfile : root.files) {
						for (SyncFile cameraFile : camera.files) {
							if (rootfile.name.equals(cameraFile.name)) {
								root_file = rootfile;
								camera_file = cameraFile;
								break label;
							}
						}
					}
				}
				if (camera_file != null) {
					camera.files.remove(camera_file);
				}
				if (root_file != null) {
					root.files.remove(root_file);
				}
			} while ((camera_file != null) || (root_file != null));
			uploadFilesToStorageBegin();
		}

		private void checkChangesWithDB() {
			Log.w(TAG, "checkChangesWithDB()");
			for (SyncFolder folder : storageList) {
				if (folder.name.equals(GALLERY_ROOT_NAME)) {
					root = folder;
					break;
				}
			}
			for (SyncFolder folder : deviceList) {
				if (folder.name.equals(CAMERA_DIR_NAME)) {
					camera = folder;
					break;
				}
			}
			
			Log.w(TAG, "WORK WITH SERVER FILES");
			Log.w(TAG, "WORK WITH SERVER FILES");
			Log.w(TAG, "WORK WITH SERVER FILES");
			for (SyncFile server_file : root.files) {
				String server_path = AOSModel.MagicBox + "/SYNC:/Photo Sync/" + server_file.name;
				String server_name = server_file.name;
				String local_path = dbFeeder.containsServerPath(server_path);
				Log.i(TAG, server_path);
				if (local_path != null) {
					Log.i(TAG, "file is in DB");
					boolean notOnDevice = true;
					String local_name = null;
					try {
						File local_file = new File(local_path);
						local_name = local_file.getName();
						Log.i(TAG, local_name);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (local_name != null) {
						if (fileListContains(camera.files, local_name)) {
							notOnDevice = false;
						}
					}
					if (notOnDevice) {
						Log.i(TAG, "file is not on Device");
						if ("downloaded".equals(dbFeeder.getActionServerPath(server_path))) {
							Log.i(TAG, "file was downloaded");
							Log.i(TAG, "action delete on Server");
							server_file.delete = true;
						} else {
							Log.i(TAG, "file was uploaded");
							Log.i(TAG, "action delete on Server");
							server_file.delete = true;
						}
					} else {
						Log.i(TAG, "file is on Device");
						Log.i(TAG, "action ignore");
						server_file.synced = true;
					}
				} else {
					Log.i(TAG, "file is not in DB");
					boolean isOnDeviceUnderAnotherName = fileListContains(camera.files, server_name);
					if (isOnDeviceUnderAnotherName) {
						Log.i(TAG, "but file with the same name is on Device");
						long counter = 0;
						String extension;
						String file_name;
						do {
							counter++;
							extension = "";
							file_name = server_name;
							int index = server_name.lastIndexOf(".");
							if (index != -1) {
								file_name = server_name.substring(0, index);
								extension = server_name.substring(index);
							}
							server_file.new_name = file_name + "(" + counter + ")" + extension;
						} while (fileListContains(camera.files, server_file.new_name));
						Log.i(TAG, "action download with name " + server_file.new_name);
					} else {
						Log.i(TAG, "file is not on Device");
						Log.i(TAG, "action download");
					}
				}
			}

			Log.w(TAG, "WORK WITH LOCAL FILES");
			Log.w(TAG, "WORK WITH LOCAL FILES");
			Log.w(TAG, "WORK WITH LOCAL FILES");
			
			for (SyncFile local_file : camera.files) {
				String local_path = camera.destinationFolder + "/" + local_file.name;
				String local_name = local_file.name;
				String server_path = dbFeeder.containsLocalPath(local_path);
				Log.i(TAG, local_path);
				if (server_path != null) {
					Log.i(TAG, "file is in DB");
					boolean notOnServer = true;
					String server_name = null;
					try {
						File server_file = new File(server_path);
						server_name = server_file.getName();
						Log.i(TAG, server_name);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (server_name != null) {
						if (fileListContains(root.files, server_name)) {
							notOnServer = false;
						}
					}
					if (notOnServer) {
						Log.i(TAG, "file is not on Server");
						if ("downloaded".equals(dbFeeder.getActionFromLocalPath(local_path))) {
							Log.i(TAG, "file was downloaded");
							Log.i(TAG, "action delete on Device");
							local_file.delete = true;
						} else {
							Log.i(TAG, "file was uploaded");
							Log.i(TAG, "action delete on Device");
							local_file.delete = true;
						}
					} else {
						Log.i(TAG, "file is on Server");
						Log.i(TAG, "action ignore");
						local_file.synced = true;
					}
				} else {
					Log.i(TAG, "file is not in DB");
					boolean isOnServerUnderAnotherName = fileListContains(root.files, local_name);
					if (isOnServerUnderAnotherName) {
						Log.i(TAG, "but file with the same name is on Server");
						String extension;
						String file_name;
						long counter = 0;
						do {
							counter++;
							extension = "";
							file_name = local_name;
							int index = local_name.lastIndexOf(".");
							if (index != -1) {
								file_name = local_name.substring(0, index);
								extension = local_name.substring(index);
							}
							local_file.new_name = file_name + "(" + counter + ")" + extension;
						} while (fileListContains(root.files, local_file.new_name));
						
						Log.i(TAG, "action upload with name " + local_file.new_name);
					} else {
						Log.i(TAG, "file is not on Server");
						Log.i(TAG, "action upload");
					}
				}
			}
			deleteLocalFiles();
		}
		
		/**
		 * Reads the "PhotoSyncRun" flag, default false; when true, setUpDB rebuilds the pairs
		 * before comparing.
		 */
		private boolean isFirstRun() {
			SharedPreferences pref;
			if (model != null)
				pref = model.getAppPreffs();
			else
				pref = AOSModel.getDefaultAppPreffs(AOSModel.getContext());
			return pref.getBoolean("PhotoSyncRun", false);
		}
		
		/**
		 * Rebuilds pairs by matching each remote file with the first local file of equal size and
		 * name in any device folder; a match in the PhotoSync folder is stored as downloaded and
		 * any other as uploaded.
		 */
		private void setUpDB() {
			SharedPreferences pref;
			if (model != null)
				pref = model.getAppPreffs();
			else
				pref = AOSModel.getDefaultAppPreffs(AOSModel.getContext());
			SharedPreferences.Editor edit = pref.edit();
			// Cleared and committed before the rebuild, so the rebuild runs once even if it stops
			// partway.
			edit.putBoolean("PhotoSyncRun", false);
			edit.commit();
			for (SyncFolder folder : storageList) {
				if (folder.name.equals(GALLERY_ROOT_NAME)) {
					root = folder;
					break;
				}
			}
			Log.w(TAG, "DB RECOVERY");
			
			for (SyncFile server_file : root.files) {
				boolean found = false;
				Log.i(TAG, "server file " + root.destinationFolder + server_file.name + " " + server_file.size);
				
				for (SyncFolder device_folder: deviceList) {
					for (SyncFile local_file : device_folder.files) {
						// Example: remote IMG.jpg of 1024 bytes and Camera/IMG.jpg of 1024 bytes
						// make one uploaded pair; a local IMG.jpg of a different size does not
						// match.
						if (server_file.size == local_file.size) {
							if (server_file.name.equals(local_file.name)) {
								found = true;
								long id;
								if (PHOTOSYNC_DIR_NAME.equals(device_folder.name))
								{
									id = dbFeeder.insertDownloaded(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + server_file.name, device_folder.destinationFolder + "/" + local_file.name);
								}
								else
								{
									id = dbFeeder.insertUploaded(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + server_file.name, device_folder.destinationFolder + "/" + local_file.name);
								}
								Log.i(TAG, "local pair id = " + id + "  " + device_folder.destinationFolder + local_file.name + " " + local_file.size );
								// Ends the search in this folder; the found check below also stops
								// the search over folders, so at most one pair is stored per
								// remote file.
								break;
							}
						}
					}
					if (found) {
						break;
					}
				}
				// An unmatched remote file gets no pair and is later treated as a new download.
				if (!found) {
					Log.i(TAG, "local pair not found");
				}
			}
		}

		/**
		 * Main decision step: it marks each file synced, for deletion, or leaves it unsynced,
		 * meaning download for remote files and upload for local ones; the delete, upload and
		 * download steps then act only on those marks.
		 */
		private void checkChangesWithDBAdvanced() {
			Log.w(TAG, "checkChangesWithDBAdvanced()");
			if (isInterrupted) {
				Log.w(TAG, "Interrupted");
				finish();
				return;
			}
			boolean isFirstRun = isFirstRun();
			// Runs before any lookup, so pairs rebuilt here are already used by the comparison
			// below.
			if (isFirstRun){
				setUpDB();
			}
			// The listing callback appends the "root" entry, which holds the remote files compared
			// here.
			for (SyncFolder folder : storageList) {
				if (folder.name.equals(GALLERY_ROOT_NAME)) {
					root = folder;
					break;
				}
			}
			Log.w(TAG, "WORK WITH SERVER FILES");
			Log.w(TAG, "WORK WITH SERVER FILES");
			Log.w(TAG, "WORK WITH SERVER FILES");
			for (SyncFile server_file : root.files) {
				String server_path = AOSModel.MagicBox + "/SYNC:/Photo Sync/" + server_file.name;
				String server_name = server_file.name;
				String local_path = dbFeeder.containsServerPath(server_path);
				Log.i(TAG, server_path);
				if (local_path != null) {
					Log.i(TAG, "file is in DB");
					boolean notOnDevice = true;
					String local_name = null;
					File local_file = new File(local_path);
					try {
						File file = new File(local_path);
						local_name = file.getName();
						Log.i(TAG, local_name);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Whether the paired local path exists on disk decides presence, not whether
					// it was in the scanned folders.
					if (local_file.exists()) {
						notOnDevice = false;
					}
					if (notOnDevice) {
						// Every branch below marks the remote file for deletion; the branches
						// differ only in what they log.
						String dest = AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + local_file.getName();
						if (local_path.equals(dest)) {
							Log.i(TAG, "file was downloaded");
							Log.i(TAG, "action delete on Server");
							server_file.delete = true;

						} else {
							Log.i(TAG, "file is not on Device");
							if ("downloaded".equals(dbFeeder.getActionServerPath(server_path))) {
								Log.i(TAG, "file was downloaded");
								Log.i(TAG, "action delete on Server");
								server_file.delete = true;
							} else {
								Log.i(TAG, "file was uploaded");
								Log.i(TAG, "action delete on Server");
								server_file.delete = true;
							}
						}
					} else {
						Log.i(TAG, "file is on Device");
						Log.i(TAG, "action ignore");
						server_file.synced = true;
					}
				} else {
					// Left unsynced and not marked for deletion, which downloadNextFile then takes
					// as a download.
					Log.i(TAG, "file is not in DB");
					Log.i(TAG,"file is not on Device");
					Log.i(TAG, "action download");
				}
			}

			Log.w(TAG, "WORK WITH LOCAL FILES");
			Log.w(TAG, "WORK WITH LOCAL FILES");
			Log.w(TAG, "WORK WITH LOCAL FILES");
			// Collects the files chosen for upload in this pass, across all folders, so that equal
			// names from two folders get distinct remote names. Example: Camera/a.jpg and
			// Other/a.jpg, with no a.jpg remote: the first is added as a.jpg, the second finds
			// a.jpg taken in this list and gets new_name a(1).jpg.
			SyncFolder uploads = new SyncFolder("For upload");
			for (SyncFolder device_folder: deviceList) {
				Log.i(TAG, "List of " + device_folder.name);
				// The camera field is reused as the current device folder; the delete and upload
				// steps reassign it the same way.
				camera = device_folder;
				Log.i(TAG, "WORK with " + camera.destinationFolder);
				for (SyncFile local_file : camera.files) {
					String local_path = camera.destinationFolder + "/" + local_file.name;
					String local_name = local_file.name;
					String server_path = dbFeeder.containsLocalPath(local_path);
					Log.i(TAG, local_path);
					if (server_path != null) {
						Log.i(TAG, "file is in DB");
						boolean notOnServer = true;
						String server_name = null;
						try {
							// The paired path includes the account prefix; only its last part is
							// compared, for example ".../SYNC:/Photo Sync/IMG.jpg" gives
							// "IMG.jpg".
							File file = new File(server_path);
							server_name = file.getName();
							Log.i(TAG, server_name);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (server_name != null) {
							if (fileListContains(root.files, server_name)) {
								notOnServer = false;
							}
						}
						// The paired remote file is gone, so the local copy is marked for deletion
						// on the device.
						if (notOnServer) {
							Log.i(TAG, "file was uploaded");
							Log.i(TAG, "action delete on Device");
							local_file.delete = true;
						} else {
							Log.i(TAG, "file is on Server");
							Log.i(TAG, "action ignore");
							local_file.synced = true;
						}
					} else {
						Log.i(TAG, "file is not in DB");
						// Unpaired files in PhotoSync are never uploaded, because that folder is
						// where downloads are written.
						if (PHOTOSYNC_DIR_NAME.equals(device_folder.name)) {
							Log.i(TAG, "file in PhotoSync");
							Log.i(TAG, "action ignore");
							local_file.synced = true;
						} else {
							boolean isOnServer = fileListContains(root.files, local_name);
							boolean onUpload = fileListContains(uploads.files, local_name);
							if (isOnServer || onUpload) {
								// If the model is already uploading this exact local path, the
								// file is marked synced so no second upload starts.
								if (model.isFileUploading(local_path)) {
									Log.i(TAG, "file is uploading on server");
									Log.i(TAG, "action ignore");
									local_file.synced = true;
								} else {
									Log.i(TAG,	"but file with the same name is on Server or will be uploaded to server");
									long counter = 0;
									String file_name;
									String extension;
									// Counter starts at 1 and goes before the last dot. Example:
									// IMG.jpg with IMG.jpg and IMG(1).jpg taken becomes
									// IMG(2).jpg; a name with no dot such as notes becomes
									// notes(1).
									do {
										counter++;
										extension = "";
										file_name = local_name;
										int index = local_name.lastIndexOf(".");
										if (index != -1) {
											file_name = local_name.substring(0, index);
											extension = local_name.substring(index);
										}
										local_file.new_name = file_name + "(" + counter + ")" + extension;
									} while (fileListContains(root.files, local_file.new_name) || fileListContains(uploads.files, local_file.new_name));
									Log.i(TAG, "action upload with name " + local_file.new_name);
									uploads.files.add(local_file);
								}
							} else {
								Log.i(TAG, "file is not on Server");
								Log.i(TAG, "action upload");
								uploads.files.add(local_file);
							}
						}
					}
				}
			}
			deleteLocalFiles();
		}

		/**
		 * Exact, case-sensitive match on either the original name or a planned new_name, so a name
		 * reserved by a rename counts as taken; an empty list gives false.
		 */
		private boolean fileListContains(ArrayList<SyncFile> root_files, String name) {
			Log.i(TAG, "fileListContains " + name);
			for (SyncFile file : root_files) {
				if (file.name.equals(name)) {
					Log.i(TAG, "fileListContains TRUE");
					return true;
				} else {
					if (file.new_name != null) {
						if (file.new_name.equals(name)) {
							Log.i(TAG, "fileListContains new_name TRUE");
							return true;
						}
					}
				}
			}
			Log.i(TAG, "fileListContains FALSE");
			return false;
		}
		
		@SuppressWarnings("unused")
		private boolean fileListsContains(ArrayList<SyncFolder> list, String name) {
			Log.i(TAG, "fileListsContains " + name);
			for (SyncFolder root_files : list) {
				if (fileListContains(root_files.files, name))
					return true;
			}
			Log.i(TAG, "fileListsContains FALSE");
			return false;
		}

		/**
		 * Deletes device files marked for deletion and still unsynced in every scanned folder; the
		 * file is marked synced and its pair removed even if the delete fails, so no later step
		 * retries it.
		 */
		private void deleteLocalFiles() {
			Log.w(TAG, "deleteLocalFiles()");
			int deleted = 0;
			for (SyncFolder folder : deviceList) {
				Log.i(TAG, "List of " + folder.name);
				camera = folder;
				for (SyncFile file : camera.files) {
					if ((!file.synced) && (file.delete)) {
						File file_for_delete = new File(camera.destinationFolder + "/" + file.name);
						if (file_for_delete.delete()){
							// Only a successful delete updates the model's image database.
							model.removeImageFromDB(file_for_delete);
							deleted++;
							Log.i(TAG, "deleted " + camera.destinationFolder + "/" + file.name);
						} else
							Log.i(TAG, "cannot delete " + camera.destinationFolder + "/" + file.name);
						file.synced = true;
					
						// The pair is looked up by the local path only.
						dbFeeder.delete("", camera.destinationFolder + "/" + file.name);
					}
				}
			}
			deleteServerFilesBegin();
		}

		/**
		 * Builds one Delete request for all remote files marked for deletion, or skips the request
		 * and continues straight away when none are marked.
		 */
		private void deleteServerFilesBegin() {
			Log.w(TAG, "deleteServerFiles()");
			JSONObject result = new JSONObject();
			JSONArray FOLDER_LIST = new JSONArray();
			JSONArray FILE_LIST = new JSONArray();
			for (int j = 0; j < root.files.size(); j++) {
				SyncFile file = root.files.get(j);
				if ((!file.synced) && (file.delete)) {
					try {
						// Example: "/SYNC:/Photo Sync/a b.jpg" loses its leading slash, becomes
						// "SYNC:\Photo Sync\a b.jpg", URL-encodes to
						// "SYNC%3A%5CPhoto+Sync%5Ca+b.jpg", and "+" is then turned into "%20".
						String temp = ("/SYNC:/Photo Sync/" + file.name).substring(1);
						temp = temp.replace("/", "\\");
						String encoded = URLEncoder.encode(temp);
						encoded = encoded.replace("+", "%20");
						FILE_LIST.put(encoded);
					
					} finally {
					}
					// Marked synced when queued; deleteServerFilesEnd finds the deleted files by
					// synced together with delete.
					file.synced = true;
				}
			}
			if (FILE_LIST.length() > 0)
			{
				try {
					result.put("FOLDER_LIST", FOLDER_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					result.put("FILE_LIST", FILE_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "delete " + result.toString());
				// The reply comes back through Deleted, which calls deleteServerFilesEnd.
				AOSTask task = model.Delete(AOSModel.MagicBox, result.toString(), "");
				task.setSender(this);
			}
			else
				deleteServerFilesEnd(true);
		}

		/**
		 * On success it removes each deleted file's pair and its entry in the cached Photo Sync
		 * listing, refreshes the browser if anything was deleted, then moves on to uploads; on
		 * failure it restarts the pass.
		 */
		private void deleteServerFilesEnd(boolean isFileExists) {
			if (isFileExists) {
				int deleted = 0;
				AOSModel.HistoryItem historyItem = model.History.get(AOSModel.MagicBox + "/SYNC:/Photo Sync/");
				for (int j = 0; j < root.files.size(); j++) {
					SyncFile file = root.files.get(j);
					if ((file.synced) && (file.delete)) {
						deleted++;
						dbFeeder.delete(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + file.name, "");
						if (historyItem != null)
						{
							if (historyItem.list != null)
							{
								for (int i = 0; i < historyItem.list.size(); i++)
								{
									FileListAdapter.SelectedItem item = historyItem.list.get(i);
									// Only the first regular file with that name is removed, and
									// the break stops the loop right after the removal, so the
									// shifted indexes are never read.
									if (item.item instanceof AOSRegularFile  && item.item.getName().equals(file.name))
									{
										historyItem.list.remove(item);
										break;
									}
								}
							}
						}
					}
				}
				if (deleted > 0)
				{
					model.getHandler().post(new Runnable() {
						@Override
						public void run() {
							model.getMagicBrowserController().listRefresh(false,false);
						}
					});
				}
				uploadFilesToStorageBegin();
			} else {
				isGalleryFolderExistsBegin();
			}
		}

		/**
		 * When nothing needs uploading, the chain goes straight on to downloads.
		 */
		private void uploadFilesToStorageBegin() {
			Log.w(TAG, "uploadFilesToStorageBegin()");
			if (!uploadNextFile())
				uploadFilesToStorageEnd();
		}

		private void uploadFilesToStorageEnd() {
			Log.i(TAG, "uploadFilesToStorageEnd()");
			downloadFilesFromStorageBegin();
		}

		/**
		 * Starts uploads for every unsynced file in all device folders except PhotoSync that is
		 * not already uploading; it returns true while any such file remains, and each Created
		 * reply calls it again until it returns false.
		 */
		private boolean uploadNextFile() {
			Log.w(TAG, "uploadNextFile()");
			if (isInterrupted) {
				Log.w(TAG, "Interrupted");
				finish();
				return false;
			}
			boolean res = false;
			for (SyncFolder folder : deviceList) {
				if (!folder.name.equals(PHOTOSYNC_DIR_NAME)) {
					camera = folder;
					for (SyncFile file : camera.files) {
						if (!file.synced) {
							if (file.delete) {
								File file_for_delete = new File(camera.destinationFolder + "/" + file.name);
								if (file_for_delete.delete())
									Log.i(TAG, "deleted " + camera.destinationFolder + "/" + file.name);
								else
									Log.i(TAG, "cannot delete " + camera.destinationFolder + "/" + file.name);
								file.synced = true;
								dbFeeder.delete("", camera.destinationFolder + "/" + file.name);
								if (!uploadNextFile())
									uploadFilesToStorageEnd();
								continue;
							}
							// True means at least one upload is pending or in flight, so the step
							// waits for Created replies instead of moving on to downloads.
							res = true;
							String toName;
							if (file.new_name != null)
								toName = file.new_name;
							else
								toName = file.name;
							Log.i(TAG, "upload " + camera.destinationFolder + "/" + file.name + " as " + toName);
							if (!file.uploading) {
								// The SyncFile passed in comes back in Created through the task's
								// tag, where it is marked synced or no longer uploading.
								AOSFilesystemObject fo = model.BackupFile(AOSModel.MagicBox, "/SYNC:/Photo Sync/", toName, camera.destinationFolder + "/" + file.name, null, this, file);
								file.uploading = true;
								// A null from BackupFile means the upload is already queued
								// elsewhere; the search moves on to the next unsynced file.
								if (fo == null) {
									Log.i(TAG, file.name + " file already in upload");
									res = uploadNextFile();
									return res;
								}
								fileUploads.add((AOSVirtualFile) fo);
							} else
								Log.i(TAG, file.name + " file already in uploading");
						}
					}
				}
			}
			// UI refreshes are posted to the model's handler only when uploads are pending, and
			// the list is reloaded only while the browser shows the Photo Sync folder.
			if (res) {
				model.getHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.w(TAG, "refreshVirtualItems from AOSGalleryManager");
						if (model.getMagicBrowserController().isInPhotoSynchFolder())
							( (FileBrowserActivity)model.getMagicBrowser()).refreshVirtualItems();
					}
				});
				if (model.getMagicBrowserController().isInPhotoSynchFolder()) {
					model.getHandler().post(new Runnable() {
						@Override
						public void run() {
								  model.getMagicBrowserController().listRefresh(false,true);
						}
					});
				}
				
			}
			return res;
		}

		/**
		 * Starts the download loop; with nothing left to fetch the pass ends here.
		 */
		private void downloadFilesFromStorageBegin() {
			Log.w(TAG, "downloadFilesFromStorageBegin()");
			if (!downloadNextFile()) {
				downloadFilesFromStorageEnd();
			}
		}

		/**
		 * Handles only the first unsynced remote file per call and returns true, leaving the rest
		 * to the reply callback; false means every remote file is synced. A file marked for
		 * deletion gets a one-file Delete request, and any other file is downloaded into
		 * DCIM/PhotoSync under its target name.
		 */
		private boolean downloadNextFile() {
			Log.w(TAG, "downloadNextFile()");
			if (isInterrupted) {
				Log.w(TAG, "Interrupted");
				finish();
				return false;
			}
			for (SyncFile file : root.files) {
				if (!file.synced) {
					if (file.delete) {
						currentDownload = file;
						JSONObject result = new JSONObject();
						JSONArray FOLDER_LIST = new JSONArray();
						JSONArray FILE_LIST = new JSONArray();
						try {
								String temp = ("/SYNC:/Photo Sync/" + file.name).substring(1);
								temp = temp.replace("/", "\\");
								String encoded = URLEncoder.encode(temp);
								encoded = encoded.replace("+", "%20");
								FILE_LIST.put(encoded);
							
						} finally {
						}

						try {
							result.put("FOLDER_LIST", FOLDER_LIST);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							result.put("FILE_LIST", FILE_LIST);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i(TAG, "delete " + result.toString());
						AOSTask task = model.Delete(AOSModel.MagicBox, result.toString(), "");
						task.setSender(this);						
					} else {
						String toName;
						if (file.new_name != null)
							toName = file.new_name;
						else
							toName = file.name;
						File destDir = new File(AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME);
						// Canonical paths catch target names that lead outside PhotoSync; for
						// example "../a.jpg" resolves to DCIM/a.jpg, so the file is skipped and
						// marked synced so the loop moves on.
						if (!isInsideFolder(destDir, new File(AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + toName))) {
							Log.w(TAG, "skip download of " + file.name + " - destination outside " + PHOTOSYNC_DIR_NAME);
							file.synced = true;
							continue;
						}
						Log.i(TAG, "download " + AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + file.name	+ " as " + toName);
						currentDownload = file;
						// Passes the remote version and size from the listing; the task is kept so
						// Interrupt can abort it.
						AOSTask task = model.DownloadFile(AOSModel.MagicBox, "/SYNC:/Photo Sync/" + file.name, file.version, AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + toName, file.size, null, null);
						task.setSender(this);
						currentDownloadTask = task;
					}
					// Exactly one request is in flight now, and its callback continues the loop.
					return true;
				}
			}
			return false;
		}

		/**
		 * Downloads are the last step, so quitting the looper here ends the pass.
		 */
		private void downloadFilesFromStorageEnd() {
			Log.i(TAG, "downloadFilesFromStorageEnd()");
			finish();
		}

		/**
		 * The added separator makes the target a real child: "PhotoSync2/x" does not pass for
		 * "PhotoSync", and the folder itself does not count; an IOException counts as outside.
		 */
		private boolean isInsideFolder(File base, File target) {
			try {
				String basePath = base.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				return targetPath.startsWith(basePath + File.separator);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public Handler getHandler() {
			return this.isLoopInProgress() ? mHandler : AOSGalleryManager.this.model.getHandler();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void FolderUpdated(AOSTask task) {
			Log.i(TAG, Thread.currentThread().getId() +" threadID in FolderUpdated");
			if ((task == null) || (task.getSender() == null)) {
				return;
			}
			Log.w(TAG, "FolderUpdated");
			if (task.error() != null) {
				if (task.error().getType() == AOSErrorType.SERVICE_ERROR)
				{
					if (task.error().getServiceError() != null)
					{
						if (task.error().getServiceError().getCode() == AOSModel.PATH_NOT_FOUND_CODE)
						{
							Log.i(TAG, "Path not found. But we try backup.");
						}
						else
						{
							isGalleryFolderExistsBegin();
							return;
						}
					}
					else 
					{
						isGalleryFolderExistsBegin();
						return;
					}
				}
				else
				{
					isGalleryFolderExistsBegin();
					return;
				}
			}
			Log.i(TAG, Thread.currentThread().getId() +" threadID in FolderUpdated");
			// Looks through the /SYNC:/ items for a folder named exactly "Photo Sync"; a missing
			// path leads to creating it, and null data or an exception restarts the check.
			if (IS_GALLERY_FOLDER_EXISTS_BEGIN.equals(task.getKey())) {
				try {
					if (task.error() == null) {
						AOSFolder obj = (AOSFolder) task.dataObject();
						if (obj != null) {
							ArrayList<AOSFilesystemObject> data;
							if ((data = obj.subitems) != null) {
								Log.i(AOSModel.MagicBox, "/SYNC:/");
								Log.i("/SYNC:/", data.size() + "items");
								boolean isExists = false;
								for (AOSFilesystemObject fo : data) {
									if (fo != null) {
										Log.i(fo.getName(), " item");
										if (fo instanceof AOSFolder) {
											if ("Photo Sync".equals(fo.getName())) {
												Log.w("FOUND", "FOUND");
												isExists = true;
											}
										}
									} else {
										Log.i("null", " item");
									}
								}
								isGalleryFolderExistsEnd(isExists);
								return;
							}
						}
					} else {
						isGalleryFolderExistsEnd(false);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isGalleryFolderExistsBegin();
			} else if (GET_STORAGE_FILE_LIST_BEGIN.equals(task.getKey())) {
				try {
					AOSFolder obj = null;
					if (task.error() == null) {
						obj = (AOSFolder) task.dataObject();
					} else
						obj = new AOSFolder();
					if (obj != null) {
						ArrayList<AOSFilesystemObject> data;
						if ((data = obj.subitems) != null) {
							SyncFolder folder = new SyncFolder(GALLERY_ROOT_NAME);
							for (AOSFilesystemObject fo : data) {
								if (fo instanceof AOSFolder) {
									storageList.add(new SyncFolder(fo.getName()));
									Log.i(TAG, "folder " + fo.getName());
								} else if (fo instanceof AOSRegularFile) {
									AOSRegularFile file = (AOSRegularFile) fo;
									if (isMedia(file.getName())) {
										folder.files.add(new SyncFile(file.getName(), file.getVersion(), file.getSize()));
										Log.i(TAG, "in folder " + GALLERY_ROOT_NAME + "file " + fo.getName());
									}
								}
							}
							storageList.add(folder);
							getStorageFileListEnd();
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isGalleryFolderExistsBegin();
			} else if (GET_NEXT_STORAGE_SUBFOLDER_FILE_LIST.equals(task.getKey())) {
				try {
					AOSFolder obj = null;
					if (task.error() == null) {
						obj = (AOSFolder) task.dataObject();
					} else
						obj = new AOSFolder();
					if (obj != null) {
						ArrayList<AOSFilesystemObject> data;
						if ((data = obj.subitems) != null) {
							SyncFolder folder = storageList.get(currentSubfolder - 1);
							for (AOSFilesystemObject fo : data) {
								if (fo instanceof AOSRegularFile) {
									AOSRegularFile file = (AOSRegularFile) fo;
									if (isMedia(file.getName())) {
										folder.files.add(new SyncFile(file.getName(), file.getVersion(), file.getSize()));
										Log.i(TAG, "in subfolder " + folder.name + "file " + fo.getName());
									}
								}
							}
							if (!getNextStorageSubfolderFileList()) {
								getStorageFileListEnd();
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isGalleryFolderExistsBegin();
			}
		}

		@Override
		public void LinksObtained(AOSTask task) {
			
		}

		@Override
		public void FileDownloaded(AOSTask task) {
			Log.i(TAG, Thread.currentThread().getId() +" threadID in FileDownloaded");
			if ((task == null) || (task.getSender() == null)) {
				return;
			}
			Log.w(TAG, "FileDownloaded");
			currentDownloadTask = null;
			if (task.error() != null) {
				isGalleryFolderExistsBegin();
			} else {
				try {
					Log.i(TAG, "file downloaded " + currentDownload.name);
					currentDownload.synced = true;
					String file_name;
					if (currentDownload.new_name != null) {
						file_name = currentDownload.new_name;
					} else {
						file_name = currentDownload.name;
					}
					if (!currentDownload.addedToDB) {
						File dest_file = new File(AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + file_name);
						if (dest_file.exists()) {
							Log.i(TAG, "file downloaded to DB");
							dbFeeder.insertDownloaded(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + currentDownload.name, AppHelper.getDCIMDir() + "/" + PHOTOSYNC_DIR_NAME + "/" + file_name);
							model.addImageToDB(dest_file);
						} else {
							Log.w(TAG,"file downloaded but does not exist and does not added to DB");
						}
					}
					if (!downloadNextFile())
						downloadFilesFromStorageEnd();
				} catch (Exception e) {
					e.printStackTrace();
					isGalleryFolderExistsBegin();
				}
			}
		}

		@Override
		public void ImageDownloaded(AOSTask task) {
			
		}

		@Override
		public void SearchUpdated(AOSTask task) {
			
		}

		@Override
		public void Created(AOSTask task) {
			Log.i(TAG, Thread.currentThread().getId() +" threadID in Created");
			if ((task == null) || (task.getSender() == null)) {
				return;
			}
			Log.w(TAG, "Created");
			if (task.error() != null) {
				Log.i(TAG, "error " + task.error().getType().toString());

				// The failed file is no longer uploading, so the retry below offers it again.
				if (task.kind().equals("putfile")
						&& (task.getTag() != null)) {
					if (task.getTag() instanceof AOSVirtualFile) {
						AOSVirtualFile vf = (AOSVirtualFile) task.getTag();
						vf.getSyncFile().uploading = false;
					}
				}
				if (model.isConnection()) {
					if (!isInterrupted) {
						// retry the upload after a random delay of 10-20 seconds
						mHandler.postDelayed(new Runnable() {
							public void run() {
								if (!uploadNextFile())
									uploadFilesToStorageEnd();
							}
						}, (long) ((Math.random() * 10000) + 10000));
					}
				} else {
					cancelSynchronization();
				}
			} else {
				try {
					if (task.kind().equals("putfile")
							&& (task.getTag() != null)
							&& (task.getTag() instanceof AOSVirtualFile)) {
						AOSVirtualFile vf = (AOSVirtualFile) task.getTag();
						SyncFile file = vf.getSyncFile();
						Log.i(TAG, "file uploaded " + file.name + " as " + task.getDestination());
						file.synced = true;
						file.uploading = false;
						fileUploads.remove(vf);
						String file_name;
						if (file.new_name != null) {
							file_name = file.new_name;
						} else {
							file_name = file.name;
						}
						if (!file.addedToDB) {
							// The remote path uses the name uploaded as; the local half comes from
							// task.getDestination().
							dbFeeder.insertUploaded(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + file_name, task.getDestination());
						}
						Log.i(TAG, "to the second sender redirect");
						// The finished task is handed to the browser controller and passed to
						// model.taskComplited on the model's handler, with setTask capturing it in
						// the runnable.
						task.setSender(model.getMagicBrowserController());
						model.getHandler().post(new Runnable() {
							AOSTask task = null;
							public  Runnable setTask(AOSTask task) {
								this.task = task;
								return this;
							}
							 
							 
							@Override
							public void run() {
								model.taskComplited(task);
								
							}
						}.setTask(task));
					
						// Skipped after an interrupt, so a late success does not start further
						// uploads.
						if (!isInterrupted)
							if (!uploadNextFile())
								uploadFilesToStorageEnd();
					}
					else if (task.kind().equals("newfolder"))
					{
						AOSOperationResult result = (AOSOperationResult)task.dataObject();
						if (result != null)
						{
							// Only this exact result text counts as created; any other text
							// restarts the existence check.
							if (CREATE_SUCCESSFULLY.equals(result.getText()))
							{
								Log.i(TAG, "Gallery folder created");
								Log.i(TAG, "to the second sender redirect");
								task.setSender(model.getMagicBrowserController());
								model.getHandler().post(new Runnable() {
									AOSTask task = null;
									public  Runnable setTask(AOSTask task) {
										this.task = task;
										return this;
									}
									 
									 
									@Override
									public void run() {
										model.taskComplited(task);
										
									}
								}.setTask(task));
								createGalleryFolderEnd();
							}
							else
							{
								isGalleryFolderExistsBegin();
							}
						}
						else
						{
							isGalleryFolderExistsBegin();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					isGalleryFolderExistsBegin();
				}
			}
		}

		@Override
		public void Deleted(AOSTask task) {
			Log.i(TAG, Thread.currentThread().getId() +" threadID in Deleted");
			if ((task == null) || (task.getSender() == null)) {
				return;
			}
			Log.w(TAG, "Deleted");
			if (task.error() != null) {
				Log.i(TAG, "error");
				deleteServerFilesEnd(false);
			} else {
				try {
					deleteServerFilesEnd(true);
				} catch (Exception e) {
					e.printStackTrace();
					isGalleryFolderExistsBegin();
				}
			}
			
		}
	}
	
	/**
	 * Records an uploaded pair for a file of the same name in the camera directory and under Photo
	 * Sync; the store is initialised first when get_uid is null, since init otherwise runs only at
	 * the start of a pass.
	 */
	public void addUploadToDB(String file) {
		if (dbFeeder.get_uid() == null) {
			dbFeeder.init();
		}
		dbFeeder.insertUploaded(AOSModel.MagicBox + "/SYNC:/Photo Sync/" + file, AppHelper.getCameraDir()+"/"+file);
	}
	
	/**
	 * Case-insensitive suffix match of the name against each image, video and audio extension from
	 * FileListAdapter; Pattern.quote makes each entry match literally, and any null list makes the
	 * result false.
	 */
	public boolean isMedia(String fileName) {
		boolean res = false;
		if ((FileListAdapter.audio_extensions != null)
				&& (FileListAdapter.image_extensions != null)
				&& (FileListAdapter.video_extensions != null)) {
			for (String temp : FileListAdapter.image_extensions) {
				if (Pattern
						.compile("^.*" + Pattern.quote(temp) + "$",
								Pattern.CASE_INSENSITIVE).matcher(fileName).find()) {
					Log.i(TAG, "file " + fileName + " is an image!");
					return true;
				}
			}
			for (String temp : FileListAdapter.video_extensions) {
				if (Pattern
						.compile("^.*" + Pattern.quote(temp) + "$",
								Pattern.CASE_INSENSITIVE).matcher(fileName).find()) {
					Log.i(TAG, "file " + fileName + " is a video!");
					return true;
				}
			}
			for (String temp : FileListAdapter.audio_extensions) {
				if (Pattern
						.compile("^.*" + Pattern.quote(temp) + "$",
								Pattern.CASE_INSENSITIVE).matcher(fileName).find()) {
					Log.i(TAG, "file " + fileName + " is an audio!");
					return true;
				}
			}
			Log.w(TAG, "files type is not media type");
		} else
			Log.i(TAG, "some_extensions == null");
		return res;
	}

	/**
	 * Empties the stored pairs, so the next pass finds no pair for any file unless setUpDB
	 * rebuilds them.
	 */
	public void ClearGalleryDBFeeder() {
		Log.w(TAG, "Clear PhotoSync DB");
		dbFeeder.clear();
	}
}
