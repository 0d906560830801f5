/*
 * Tracks files opened on the device in a TwoWaySyncDBFeeder table keyed by box and server path,
 * and uploads those that have changed locally. An Uploader thread runs its own Looper and performs
 * checks on it. Each check walks every record, decides from the modification date, size and MD5
 * whether the file changed, and starts an upload through AOSModel.BackupFile with the Uploader as
 * listener. Each upload started raises a counter that the Created callback lowers; a check that
 * finds the counter at zero quits the looper and ends the thread. Each record moves from queued to
 * uploading to uploaded.
 */
package com.ralrorel.ralrorel.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSOperationResult;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;
import com.lanlenex.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class AOS2waySyncManager {
	private static final String TAG = "AOS2waySyncManager";
    /**
     * Used both by the Uploader thread and by the public record methods further down, each of
     * which calls init first.
     */
    private final TwoWaySyncDBFeeder dbFeeder;
    private AOSModel model = null;
    /**
     * Null until the first start; replaced once an uploader is found no longer in progress.
     */
    private Uploader uploader = null;

    public AOS2waySyncManager(AOSModel _model) {
        super();
        this.model = _model;
        dbFeeder = new TwoWaySyncDBFeeder(AOSModel.getContext());
    }

    public void startSynchronization() {
        Log.i(TAG, "startSynchronization()");
        // Network permission, connection and login are checked in that order. A failed check only
        // logs, and no uploader is started or poked.
        if (!model.isConnectionEnabled()) {
            Log.w(TAG, "Forbiden network - use WIF");
        } else if (!model.isConnection()) {
            Log.w(TAG, "no connection");
        } else if (!model.isLoggined()) {
            Log.w(TAG, "not logined");
        } else {
            Log.i(TAG, "startSynchronization()");

            // An uploader no longer in progress has left its loop and cannot run again, so it is
            // dropped and replaced. A running one only gets another check, scheduled 500 ms later
            // on its own looper; one still making its handler has its first check to come.
            if (uploader != null)
            {
                Log.i(TAG, "started");
                if(!uploader.IsInProgress())
                {
                    Log.i(TAG, "does not work");
                    uploader.Interrupt();
                    uploader = null;
                }else if (uploader.mHandler != null)
                {
                    uploader.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploader.checkFilesForModification();
                        }
                    }, 500);
                }
            }


            // Covers both the very first start and the replacement of a stopped uploader.
            if (uploader == null) {
                Log.i(TAG, "starting");
                Log.i(TAG, Thread.currentThread().getId()+" threadID in startSync");
                uploader = new Uploader();
                uploader.start();
            }
        }
    }

    public void cancelSynchronization() {
        Log.i(TAG, "cancelSynchronization()");
        // Quits the uploader's loop. The stopped uploader is replaced on the next
        // startSynchronization.
        if (uploader != null)
            uploader.Interrupt();
    }

    public boolean isInProgress() {
        Log.i(TAG, "isInProgress()");
        // False when no uploader has been started.
        return uploader != null ? uploader.IsInProgress() : false;
    }

    /**
     * A thread with its own Looper. getHandler gives the model this thread's handler while the
     * loop runs, and upload completions arrive in Created.
     */
    private class Uploader extends Thread implements AOSHandlerOwner, AOSNewFolderListener {
        private String TAG = "AOS2waySyncManager.Uploader";
        /**
         * Set on the uploader's own thread and read from other threads by finish and
         * startSynchronization, hence volatile.
         */
        private volatile Handler mHandler = null;
        private boolean isInterrupted = false, isInProgress = false;
        /**
         * Uploads started by backupFile and not yet reported in Created. A check quits the loop
         * only when this is zero.
         */
        private int inProgress = 0;

        public Uploader() {
            super();
        }

        public void Interrupt() {
            this.isInterrupted = true;
            // Quits the looper through finish, which ends run.
            finish();
        }

        public boolean IsInProgress() {
            return isInProgress;
        }

        @Override
        public boolean isLoopInProgress() {
            return isInProgress;
        }

        /**
         * mHandler is set only inside run: a call right after start waits for it, so the loop
         * still ends.
         */
        private void finish() {
            while (mHandler == null && isAlive())
                Thread.yield();
        	Thread t = mHandler.getLooper().getThread();
        	// The looper is quit only while its thread is still alive.
        	if (t != null && t.isAlive())
            mHandler.getLooper().quit();
        }

        @Override
        public void run() {
            TAG = "AOS2waySyncManager.Uploader_" + this.getId();
            Log.i(TAG, "run()");
            isInProgress = true;
            isInterrupted = false;

            dbFeeder.init();

            // start listen callbacks
            model.addNewFolderListener(this);

            // Must come before new Handler(), which binds to the looper of the thread that creates
            // it.
            Looper.prepare();

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(Uploader.this.TAG, msg.toString());
                }
            };

            // The first check reaches mHandler through the model's handler, so like every later
            // check it runs on this thread's looper, 500 ms later.
            model.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // first check
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkFilesForModification();
                        }
                    }, 500);
                }
            });

            // Blocks until finish quits the looper. The lines after it then clear isInProgress,
            // unregister the listener and call dbFeeder.delete1DayRecords.
            Looper.loop();

            isInProgress = false;

            // stop listen callbacks
            model.removeNewFolderListener(this);

            dbFeeder.delete1DayRecords();

            // after loop
            Log.i(TAG, "run after loop");
        }

        /**
         * Decides per record whether to upload. Example: the record holds 10:00 and size "2048",
         * and the file is modified at 10:05 with 2048 bytes and the same MD5. The date changed but
         * the content did not, so no upload is made and the record's localVersion becomes 10:05.
         * With a different size the file is uploaded at once, carrying its new length and a fresh
         * MD5.
         */
        private void checkFilesForModification() {
            Log.i(TAG, "checkFilesForModification()");

            ArrayList<TwoWaySyncDBFeeder.TwoWayRecord> records = dbFeeder.getRecords();
            for (TwoWaySyncDBFeeder.TwoWayRecord record : records) {
                File file = new File(record.localPath);
                if (file.exists()) {
                	
                	// A file no newer than the recorded local version is neither checked further
                	// nor uploaded.
                	boolean modification = record.localVersion.before(new Date(file.lastModified()));
                	boolean dateChanged = modification;
                	String MD5 ="";
                	
                	if (modification)
                	{
                		// Sizes are compared as strings, the record's against the decimal length
                		// of the file.
                		if (!record.localSize.equals(String.valueOf(file.length()))) {
	                		modification = true;
	                		record.uploadSize = String.valueOf(file.length());
                		}
                		else
                		{
                			modification = false;
                    		record.uploadSize = String.valueOf(file.length());
                		}

                		if (!modification)
                    	{
                            // same size: compare content checksums
                            try {
								MD5 = AppHelper.getMD5Checksum(record.localPath);
							} catch (Exception e) {
								MD5 = "";
								e.printStackTrace();
							}

                			// A checksum that could not be computed counts as a change, so the
                			// file is uploaded.
                			if (MD5.equals(""))
                			{
                				modification = true;
                			}
                			else if (!MD5.equals(record.localMD5))
                			{
                				modification = true;
                			}
                			else
                			{
                				modification = false;
                			}
                			// uploadSize and uploadMD5 ride on the record into backupFile, which
                			// stores them for Created to copy to the local values after a
                			// successful upload.
                			record.uploadMD5 = MD5;
                    	}
                		else
                    	{
                    		try {
    							MD5 = AppHelper.getMD5Checksum(record.localPath);
    						} catch (Exception e) {
    							MD5 = "";
    							e.printStackTrace();
    						}
                    		record.uploadMD5 = MD5;
                    	}
                	}

                    Log.i(TAG, String.format("%s exist = %s modified = %s localVersion = %s fileVersion = %s localSize = %s fileSize = %s localMD5 = %s fileMD5 = %s", record.path, String.valueOf(file.exists()), String.valueOf(modification),
                            record.localVersion.toGMTString(), new Date(file.lastModified()).toGMTString(), record.localSize, String.valueOf(file.length()), record.localMD5, MD5));

                    if (modification) {
                        Log.i(TAG, "upload file");
                        // When backupFile refuses, the counter stays unchanged and the record is
                        // looked at again on a later pass.
                        if (backupFile(record)) {
                            inProgress++;
                        } else {
                            Log.w(TAG, "upload error (may be file is uploading)");
                        }
                    } else {
                    	if (dateChanged)
                    	{
                    		Log.i(TAG, "date changed but not file");
                    		// Storing the new time makes the next pass skip this file without
                    		// computing its checksum again.
                    		dbFeeder.setLocalVersion(record.box, record.path, new Date(file.lastModified()));
                    	}
                    }
                } else {
                    Log.w(TAG, record.path + " exists = " + file.exists());
                    // A record whose local file is gone is removed.
                    dbFeeder.delete(record.box, record.path);
                }
            }

            Log.i(TAG, "IN_PROGRESS = " + inProgress);
            // A pass that starts no upload, the first one included, ends the loop. An uploader
            // with nothing to send therefore stops after its 500 ms first check.
            if (inProgress == 0) {
                Log.w(TAG, "Finish");
                finish();
            }
        }

        /**
         * Marks the record queued and, when there is room, uploads a copy named with "_1" in the
         * same folder, e.g. /sdcard/docs/a.txt becomes /sdcard/docs/a.txt_1. Returns true only
         * when BackupFile accepted the upload.
         */
        private boolean backupFile(TwoWaySyncDBFeeder.TwoWayRecord record) {
            dbFeeder.setStateInQueue(record.box, record.path);


            File fileOld = new File(record.localPath);

            //get TEMP file name
            File fileTmpFile = new File(fileOld.getParent(), fileOld.getName() + "_1");

            // An upload of this file still under way, from the copy or from the file, is left
            // alone; the pass after it finds the newer change.
            if (model.isFileUploading(fileTmpFile.getAbsolutePath()) || model.isFileUploading(fileOld.getAbsolutePath()))
                return false;

            File fileForUpload = null;
            //check SD Card free space
            if (FileUtilities.isEnoughFreeSpaceInExternalStorage(fileOld)) {
                // A failed copy is removed and the file itself is uploaded, as when there is no room.
                try {
                    FileUtilities.copyFile(fileOld, fileTmpFile);
                    fileForUpload = fileTmpFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    fileTmpFile.delete();
                    fileForUpload = fileOld;
                }
            } else
                fileForUpload = fileOld;


            // Stores the path actually sent and the file's current time, size and MD5. Created
            // copies them to the record's local values once the upload succeeds.
            dbFeeder.setUploadFile(record.box, record.path, fileForUpload.getAbsolutePath(), new Date(fileOld.lastModified()), record.uploadSize, record.uploadMD5);
            dbFeeder.setStateUploading(record.box, record.path);
            File dstFile = new File(record.path);


            // The server path is split into folder and name, e.g. "/SYNC:/docs/a.txt" gives
            // "/SYNC:/docs/" and "a.txt". The record's server version is passed along, and a null
            // result is read as an upload already under way.
            AOSFilesystemObject filesystemObject = model.BackupFile(record.box, dstFile.getParent() + "/", dstFile.getName(), fileForUpload.getAbsolutePath(), null, this, true, record.serverVersion, null);

            if (filesystemObject != null) {
                Log.w(TAG, "FILE UPLOAD 2WS - start fie upload " + record.box + record.path + "  " + fileForUpload.getAbsolutePath());
                model.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((FileBrowserActivity) model.getMagicBrowser()).refreshVirtualItems();
                    }
                });

                if (model.getMagicBrowserController().isInPhotoSynchFolder()) {
                    model.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            model.getMagicBrowserController().listRefresh(false, true);
                        }
                    });
                }
                return true;
            } else {
                Log.i(TAG, dstFile.getName() + " file already in upload");
                return false;
            }
        }

        @Override
        public Handler getHandler() {
            // The uploader's own handler while its loop runs, the model's handler once it has
            // stopped.
            return isLoopInProgress() ? mHandler : model.getHandler();
        }

        @Override
        public void Created(AOSTask task) {
            Log.i(TAG, Thread.currentThread().getId()+" threadID in Created");
            // Only tasks with a sender are counted; each one lowers the count of uploads in
            // flight.
            if (task != null && task.getSender() != null) {
                inProgress--;
                if (task.error() != null) {
                    Log.i(TAG, "error "+task.error().getType());
                    // An interrupted upload is passed on to the magic browser controller through
                    // model.taskComplited on the model's handler. Its record is then deleted, so
                    // the file is no longer tracked.
                    if (task.error().getType() == AOSErrorType.INTERRUPTED_TASK_ERROR) {
                        Log.i(TAG, "to the second sender redirect");
                        task.setSender(model.getMagicBrowserController());
                        model.getHandler().post(new Runnable() {
                            // The task is handed in through setTask so the posted Runnable keeps
                            // this exact task.
                            AOSTask task = null;

                            public Runnable setTask(AOSTask ptask) {
                                task = ptask;
                                return this;
                            }

                            @Override
                            public void run() {
                                model.taskComplited(task);
                            }
                        }.setTask(task));
                        AOSVirtualFile virtualFile = (AOSVirtualFile) task.getTag();
                        String box = virtualFile.getBox();
                        String path2File = virtualFile.getPath() + virtualFile.getName();

                        dbFeeder.delete(box, path2File);
                    }

                    // After any error the next pass comes 10 to 20 seconds later: Math.random() is
                    // in [0, 1), so for example 0.3 gives 0.3 × 10000 + 10000 = 13000 ms.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkFilesForModification();
                        }
                    }, (long) ((Math.random() * 10000) + 10000));

                } else {
                    try {
                        // Other kinds only lower the counter.
                        if (task.kind().equals("putfile")) {
                            AOSVirtualFile virtualFile = (AOSVirtualFile) task.getTag();
                            String box = virtualFile.getBox();
                            String path2File = virtualFile.getPath() + virtualFile.getName();
                            Log.i(TAG,"file uploaded " + path2File+ " version server = "+virtualFile.getVersion());

                            //queued -> uploading -> uploaded -> finish
                            //copy local change data to server change data
                            Date d = dbFeeder.getUploadVersion(box, path2File);
                            String s = dbFeeder.getUploadSize(box, path2File);
                            String m = dbFeeder.getUploadMD5(box, path2File);

                            // The time, size and MD5 taken when the upload began become the local
                            // values. An edit made during the upload leaves the file newer than
                            // localVersion, so the next pass picks it up.
                            dbFeeder.setLocalVersion(box, path2File, d);
                            dbFeeder.setLocalSize(box, path2File, s);
                            dbFeeder.setLocalMD5(box, path2File, m);

                            dbFeeder.setStateUploaded(box, path2File);
                            Log.i(TAG, "file uploaded " + path2File+" version DB = "+dbFeeder.getServerVersion(box, path2File));
                            // The stored server version is replaced by the version of the file
                            // just uploaded.
                            dbFeeder.setServerVersion(box, path2File, virtualFile.getVersion());

                            // Deletes the temporary copy the upload was made from; the file
                            // itself, uploaded when there was no room for a copy, stays.
                            File file = new File(task.getDestination());
                            // Only the copy's name differs from the server name, e.g. "a.txt_1"
                            // against "a.txt".
                            if (!file.getName().equals(virtualFile.getName()))
                                file.delete();

                            // For a pinned file the model's versions and pinned details are
                            // updated from the upload's result.
                            if (model.isPinned(box, virtualFile.getPath(), virtualFile.getName())) {
                                Log.i(TAG, "Pined file downloaded. Set version");
                                model.setVersion(box, virtualFile.getPath(), virtualFile.getName(), virtualFile.getVersion());
                                model.setCurrentVersion(box, virtualFile.getPath(), virtualFile.getName(), virtualFile.getVersion());
                                AOSOperationResult result = (AOSOperationResult) task.dataObject();
                                AOSRegularFile f = result.getFile();
                                if (f != null) {
                                    model.setPinnedFileLastBackup(box, virtualFile.getPath(), virtualFile.getName(), f.getLastBackupDateTime());
                                    model.setPinnedFileModified(box, virtualFile.getPath(), virtualFile.getName(), f.getModifiedDateTime());
                                    model.setPinnedFileSize(box, virtualFile.getPath(), virtualFile.getName(), virtualFile.getSize());
                                }
                            }

                            Log.w(TAG, "FILE UPLOAD 2WS - finished file upload " + box + path2File);

                            Log.i(TAG, "to the second sender redirect");
                            // A successful upload is also passed on to the magic browser
                            // controller.
                            task.setSender(model.getMagicBrowserController());
                            model.getHandler().post(new Runnable() {
                                AOSTask task = null;

                                public Runnable setTask(AOSTask ptask) {
                                    task = ptask;
                                    return this;
                                }

                                @Override
                                public void run() {
                                    model.taskComplited(task);
                                }
                            }.setTask(task));

                            // The next pass follows at once rather than after a delay.
                            checkFilesForModification();
                        }
                    } catch (Exception e) {
                        // Even after a failure here a new pass runs, so the counter is checked and
                        // the loop can end.
                        e.printStackTrace();
                        checkFilesForModification();
                    }
                }
            }
        }

        @Override
        public void Deleted(AOSTask task) {
        }
    }

    public void onFileOpen(String _box, String _path, String _serverVersion, String _localPath, Date _localVersion, long _size) {
        Log.i(TAG, String.format("onFileOpen() _box = %s, _path = %s, _serverVersion = %s, _localPath = %s, _localVersion = %s, _size = %s", _box, _path, _serverVersion, _localPath, _localVersion.toString(), String.valueOf(_size)));
        dbFeeder.init();

        Log.w(TAG, "FILE OPEN 2WS - " + String.format(" _box = %s, _path = %s, _serverVersion = %s, _localPath = %s, _localVersion = %s, _size = %s",_box, _path, _serverVersion, _localPath, _localVersion.toString(), String.valueOf(_size)));

        // Inserts a record for a newly opened file and updates the existing one otherwise, so each
        // box and path pair keeps a single record.
        if (!dbFeeder.contains(_box, _path)) {
            dbFeeder.insert(_box, _path, _serverVersion, _localPath, _localVersion, _size);
            Log.w(TAG, "FILE OPEN 2WS -- file not in DB - inser into");
        } else {
            Log.i(TAG, "record exists - update record");
            dbFeeder.update(_box, _path, _serverVersion, _localPath, _localVersion, _size);
            Log.w(TAG, "FILE OPEN 2WS -- file in DB - update serverVersion = " + _serverVersion);
        }
    }

    public String getLocalPath(String _box, String _path) {
        dbFeeder.init();
        return dbFeeder.getLocalPath(_box, _path);
    }

    public void deleteRecord(String _box, String _path){
        Log.w(TAG, "FILE OPEN 2WS --- delete record "+_box+_path);
        dbFeeder.init();
        dbFeeder.delete(_box, _path);
    }

    public void setLocalPath(String _box, String _path, String _localPath){
        Log.w(TAG, "FILE OPEN 2WS --- change localPath "+_box+_path+"  to "+_localPath);
        dbFeeder.init();
        dbFeeder.setLocalPath(_box, _path, _localPath);
    }

    public String getServerVersion(String _box, String _path)
    {
        dbFeeder.init();
        return dbFeeder.getServerVersion(_box, _path);
    }

    public void setLocalVersion(String _box, String _path, Date _localVersion){
        Log.w(TAG, "FILE OPEN 2WS --- change localVersion "+_box+_path+"  to "+_localVersion);
        dbFeeder.init();
        dbFeeder.setLocalVersion(_box, _path, _localVersion);
    }
}
