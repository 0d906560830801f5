package com.ralrorel.ralrorel.controller;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.activities.AppActivity;
import com.ralrorel.ralrorel.activities.AppTabActivity;
import com.ralrorel.ralrorel.helpers.Log;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.ralrorel.ralrorel.widgets.UploadQuestionDialog;
import com.lanlenex.AOSError;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSListener;
import com.lanlenex.AOSManager;
import com.lanlenex.AOSOperationResult;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;
import com.lanlenex.DestinationTypes;
import com.lanlenex.FileUtilities;
import com.lanlenex.StorageFileFeederTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AOSUploadManager {
    private static final String TAG = "AOSUloadManger";
    private AOSModel model = null;
    private AOSManager manager = null;
    private final List<AOSVirtualFolder> folderList = new ArrayList<AOSVirtualFolder>();
    private final List<AOSVirtualFile> fileList = new ArrayList<AOSVirtualFile>();
    private Uploader uploader = null;

    public AOSUploadManager(AOSModel _model, AOSManager _manager) {
        model = _model;
        manager = _manager;
    }

    /**
     * This overload adds the file without checking for a duplicate entry.
     */
    public AOSFilesystemObject BackupFile(String _box, String _path, String _name, String _source) {
        AOSVirtualFile fileItem = new AOSVirtualFile(_box, _path, _name, _source, null);
        fileItem.setProgressListener(model.getMagicBrowserController());
        Log.i(TAG, "added file" + _path + _name);
        synchronized (fileList) {
            fileList.add(fileItem);
        }
        StartUpload();
        return fileItem;
    }

    public AOSFilesystemObject BackupFile(String _box, String _path, String _name, String _source, AOSListener sender,
                                          boolean checkVersion, String version, AOSGalleryManager.SyncFile sFile) {
        // An entry with the same box, path and name counts as a duplicate; the call then returns
        // null and queues nothing.
        boolean alreadyInList = false;
        synchronized (fileList) {
            for (AOSVirtualFile file : fileList) {
                if (file.getBox().equals(_box) && file.getPath().equals(_path) && file.getName().equals(_name)) {
                    alreadyInList = true;
                    break;
                }
            }
        }
        if (alreadyInList) {
            Log.w(TAG, "already in upload list" + _path + _name);
            return null;
        } else {
            AOSVirtualFile fileItem = new AOSVirtualFile(_box, _path, _name, _source, sender);
            fileItem.setProgressListener(model.getMagicBrowserController());
            fileItem.setCheckVersion(checkVersion);
            fileItem.setVersion(version);
            fileItem.setSyncFile(sFile);
            Log.i(TAG, "added file" + _path + _name);
            synchronized (fileList) {
                fileList.add(fileItem);
            }
            StartUpload();
            return fileItem;
        }
    }

    public AOSFilesystemObject BackupFile(String _box, String _path, String _name, String _source, AOSListener sender) {
        return BackupFile(_box, _path, _name, _source, sender, false, null, null);
    }

    public AOSFilesystemObject NewFolder(String _box, String _path, String _name, String _encriptionKey) {
        AOSVirtualFolder folderItem = new AOSVirtualFolder(_box, _path, _name, _encriptionKey, null);
        Log.i(TAG, "added folder" + _path + _name);
        synchronized (folderList) {
            folderList.add(folderItem);
        }
        StartUpload();
        return folderItem;
    }

    public AOSFilesystemObject NewFolder(String _box, String _path, String _name, String _encriptionKey, AOSListener sender) {
        AOSVirtualFolder folderItem = new AOSVirtualFolder(_box, _path, _name, _encriptionKey, sender);
        Log.i(TAG, "added folder" + _path + _name);
        synchronized (folderList) {
            folderList.add(folderItem);
        }
        StartUpload();
        return folderItem;
    }

    /**
     * Matches on the local source path, not the remote name.
     */
    public boolean isFileUploading(String _localPath) {
        Log.w(TAG, "isFileUploading " + _localPath);
        synchronized (fileList) {
            for (AOSVirtualFile file : fileList) {
                if (file.getSource().equals(_localPath)) {
                    Log.i(TAG, "isFileUploading already in upload list" + _localPath);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the queued folders, then the files, whose path equals the model's current path
     * exactly.
     */
    public List<AOSFilesystemObject> VirtualFileList() {
        Log.w(TAG, "Virtual List for " + model.getCurrentPath());
        List<AOSFilesystemObject> result = new ArrayList<AOSFilesystemObject>();
        synchronized (folderList) {
            for (AOSVirtualFolder folder : folderList) {
                if (folder.getPath().equals(model.getCurrentPath())) {
                    result.add(folder);
                    Log.i(TAG, folder.getPath() + folder.getName());
                }
            }
        }
        synchronized (fileList) {
            for (AOSVirtualFile file : fileList) {
                if (file.getPath().equals(model.getCurrentPath())) {
                    result.add(file);
                    Log.i(TAG, file.getPath() + file.getName());
                }
            }
        }
        return result;
    }

    public List<AOSFilesystemObject> VirtualFileList(String currenPath) {
        Log.w(TAG, "Virtual List for " + currenPath);
        List<AOSFilesystemObject> result = new ArrayList<AOSFilesystemObject>();
        synchronized (folderList) {
            for (AOSVirtualFolder folder : folderList) {
                if (folder.getPath().equals(currenPath)) {
                    result.add(folder);
                    Log.i(TAG, folder.getPath() + folder.getName());
                }
            }
        }
        synchronized (fileList) {
            for (AOSVirtualFile file : fileList) {
                if (file.getPath().equals(currenPath)) {
                    result.add(file);
                    Log.i(TAG, file.getPath() + file.getName());
                }
            }
        }
        return result;
    }

    public AOSVirtualFile getVirtualFile(AOSPinnedFile pin) {
        Log.w(TAG, "getVirtualFile");
        synchronized (fileList) {
            for (AOSVirtualFile file : fileList) {
                if (pin.getBox().equals(file.getBox()) && pin.getPath().equals(file.getPath())
                        && pin.getName().equals(file.getName())) {
                    return file;
                }
            }
        }
        return null;
    }

    synchronized public void StartUpload() {
        Log.w(TAG, "StartUpload");
        // Only one Uploader runs at a time. While one is active, a new request just sets its
        // restart flag, and finish() then calls back here to start a fresh thread for items queued
        // in the meantime. A new one counts as active from before its start, so that its finish()
        // comes after.
        if (uploader == null) {
            Log.w(TAG, "StartUpload new run");
            uploader = new Uploader();
            uploader.isInProgress = true;
            uploader.start();
        } else if (uploader.IsInProgress() && !uploader.isInterrupted()) {
            Log.w(TAG, "StartUpload set restart");
            uploader.setRestart(true);
        } else {
            Log.w(TAG, "StartUpload new run");
            uploader = new Uploader();
            uploader.isInProgress = true;
            uploader.start();
        }
    }

    public void StopUpload() {
        Log.w(TAG, "StopUpload");
        if (uploader != null && uploader.IsInProgress())
            uploader.Interrupt();
    }

    /**
     * Only empties the queues. A task already running is neither aborted nor told about it.
     */
    public void clearQueue() {
        synchronized (folderList) {
            folderList.clear();
        }
        synchronized (fileList) {
            fileList.clear();
        }
    }

    public void StopFileUpload() {
        Log.i(TAG, "StopUpload");
        if (uploader != null && uploader.IsInProgress())
            uploader.InterruptFileUpload();
    }

    /**
     * A file at 100% can no longer be cancelled unless its status is 2; otherwise the server side
     * may already be saving it. Setting restart attempts to 100 marks the item as not to be
     * retried.
     */
    public boolean cancelFileUpload(AOSVirtualFile file) {
        boolean resultCancelled = true;
        if (file.getProgress() >= 100 && file.getStatus() != 2) {
            Log.w(TAG, " File saving cannot cancel " + file.getName());
            resultCancelled = false;
        } else {
            if (file.getTask() != null) {
                file.getTask().abort();
                file.setRestartAttempts(100);
                file.setCanceled(true);
                Log.w(TAG, "task ABORT " + file.getName());
            }
            uploader.cancelFileUpload(file);
        }
        return resultCancelled;
    }

    public void cancelFolderCreate(AOSVirtualFolder folder) {
        if (folder.getTask() != null) {
            folder.getTask().abort();
            folder.setRestartAttempts(100);
            folder.setCanceled(true);
            Log.w(TAG, "task ABORT " + folder.getName());
        }
        uploader.cancelFolderCreate(folder);
    }

    private class Uploader extends Thread implements AOSNewFolderListener, AOSFolderListener {
        private AOSVirtualFolder folder;
        private AOSVirtualFile file;
        private boolean isInterrupted = false;
        private boolean restart = false;
        private boolean isInProgress = false;

        public void Interrupt() {
            isInterrupted = true;
            // The abort threshold weighs what is left: (100 - progress) times size must exceed
            // 200000, so a file of size 5000 at 60% gives 40 * 5000 = 200000 and is left to
            // finish, while the same file at 50% (250000) is aborted. Small or nearly done uploads
            // are allowed to complete after the stop flag is set.
            if(file != null && file.getTask()!= null && (100-file.getProgress())*file.getSize()>200000){
                file.getTask().abort();
            }
        }

        public void InterruptFileUpload() {
            if (file != null && file.getTask() != null) {
                // Same remaining-work threshold as Interrupt(), but without setting the stop flag,
                // so the queue goes on with the next item once this task reports back.
                if ((100 - file.getProgress()) * file.getSize() > 200000) {
                    file.getTask().abort();
                }
            }
        }

        public void setRestart(boolean _restart) {
            restart = _restart;
        }

        public boolean IsInProgress() {
            return isInProgress;
        }

        @Override
        public boolean isInterrupted() {
            return isInterrupted;
        }

        /**
         * The thread only starts the first item. Later items are driven by the
         * Created/FolderUpdated callbacks and by runnables posted to the model's handler, not by
         * this thread.
         */
        @Override
        public void run() {
            isInProgress = true;
            Log.w(TAG, toString() + "run()");
            // The listeners must be registered before the first task is issued, or its completion
            // callback could be missed.
            model.addNewFolderListener(this);
            model.addFolderListener(this);
            Log.w(TAG, "UPLOAD NEX ITEM from run()" + toString());
            if (!uploadNextItem())
                finish();
        }

        private void finish() {
            // Under StartUpload's lock, so that a restart it asks for meanwhile is not lost.
            synchronized (AOSUploadManager.this) {
                isInProgress = false;
                if (restart) {
                    StartUpload();
                }
            }
        }

        /**
         * Returns false when nothing was started (stopped, queue empty, no connection or not
         * logged in); the caller must then call finish() so the uploader is marked idle. Folders
         * always go before files, so a file can rely on its folder having been created first.
         */
        private boolean uploadNextItem() {
            Log.w(TAG, toString() + ".uploadNextItem");
            folder = null;
            file = null;
            // Items stay at the head of their list until their task completes or is cancelled;
            // index 0 is always the current item.
            for (int i = 0; i < folderList.size(); i++) {
            }
            for (int i = 0; i < fileList.size(); i++) {
            }
            boolean result = true;
            if (isInterrupted) {
                Log.i(TAG, "Interrupted");
                result = false;
            } else if (folderList.size() > 0) {
                folder = folderList.get(0);
                Log.i(TAG, "creating " + folder.getPath() + folder.getName());
                AOSTask task = manager.NewFolder(folder.getBox(), folder.getPath() + folder.getName(), folder.getEncriptionKey());
                // The key joins box, path and encryption key, so tasks for the same box and path
                // with the same key share a key.
                task.setKey(String.format("%s%s%s", folder.getBox(), folder.getPath(), folder.getEncriptionKey()));
                task.setSender(this);
                task.setTag(folder);
                folder.setTask(task);
            } else if(fileList.size()>0) {
                if (!model.isConnectionEnabled()) {
                    Log.i(TAG, "forbiden connection for files uoload");
                    result = false;
                } else if (!model.isLoggined()) {
                    Log.i(TAG, "user not logined");
                    result = false;
                } else {
                    file = fileList.get(0);
                    // With version checking on, the upload is deferred. The folder listing comes
                    // back in FolderUpdated with this file as its tag, and the upload starts
                    // there.
                    if (file.isCheckVersion()) {
                        Log.w(TAG, "file.isCheckVersion()");
                        AOSTask task = model.FolderList(file.getBox(), file.getPath(), null, false);
                        task.setTag(file);
                        task.setSender(this);
                    } else
                        uploadFile(file);
                }
            }else{
                result = false;
            }
            return result;
        }

        private void uploadFile(AOSVirtualFile file) {
            Log.w(TAG, "uploading " + file.getBox() + file.getPath() + file.getName() + " " + file.getSource());
            // The uploaded name is path + name concatenated, so the path is expected to end with a
            // separator.
            AOSTask task = manager.BackupFile(file.getBox(), file.getPath() + file.getName(), file.getSource(), file.getProgressListener());
            if (task != null) {
                Log.i(TAG, "Task ran " + task.state());
                file.setUploadingStatus();
            } else {
                Log.w(TAG, "Task ran null");
                file.setErrorStatus();
                file.setTask(null);
                file.setRestartAttempts(file.getRestartAttempts() + 1);
                model.getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.w(TAG, "UPLOAD NEX ITEM from uploadFile()");
                        if (!uploadNextItem()) {
                            Log.i(TAG, "finish()");
                            finish();
                        }
                    }
                }, (long) (Math.random() * 30000.0 + 10000.0));
                return;
            }
            file.setTask(task);
            task.setKey(String.format("%s%s%s", file.getBox(), file.getPath(), model.getEncriptionKey()));
            task.setSender(this);
            task.setTag(file);
        }

        /**
         * Removing a file that is not the one now uploading reports it to its sender as
         * interrupted, since no task callback will ever arrive for it. The current file gets its
         * report from its own aborted task, whose callback also moves the queue on; without a
         * task (version check, retry wait) the queue moves on from here.
         */
        private void cancelFileUpload(AOSVirtualFile file) {
            synchronized (fileList) {
                fileList.remove(file);
            }
            Log.i(TAG, "removed file " + file.getPath() + file.getName());
            if (file != this.file) {
                Log.i(TAG, "Cancel Uploading File");
                notifyTaskInterruptToSender(file, file.getSender());
            } else if (file.getTask() == null) {
                uploadNextItemAsync();
            }
        }

        /**
         * Builds a placeholder "putfile" task carrying an interrupted-task error, so the sender
         * gets the same completion path as for a real failed upload.
         */
        public void notifyTaskInterruptToSender(AOSVirtualFile file, AOSListener taskSender) {
            StorageFileFeederTask taskError = new StorageFileFeederTask();
            taskError.setDestinationType(DestinationTypes.FILE);
            taskError.setDestination(file.getSource());
            taskError.setSender(taskSender);
            taskError.setTag(file);
            taskError.setKind("putfile");
            AOSError error = AOSError.aosInterruptedTaskError();
            taskError.setError(error);
            Log.i(TAG, "to the second sender redirect");
            model.getHandler().post(new TaskCompletedNotification(taskError));
        }

        private void cancelFolderCreate(AOSVirtualFolder folder) {
            synchronized (folderList) {
                folderList.remove(folder);
            }
            Log.i(TAG, "removed folder " + folder.getPath() + folder.getName());
        }

        @Override
        public void Created(AOSTask task) {
            // A task whose sender is already null has been handed on before and is ignored here.
            if (task == null || task.getSender() == null) {
                Log.w(TAG, "Created(): task is null or task.getSender() is null!!!");
                return;
            }
            Log.i(TAG, "Created(): File/folder uploaded  " + task.toString());
            if (task.error() == null) {
                // The sender is cleared before the task is passed on, so a second Created() for
                // the same task is dropped by the check above.
                task.setSender(null);
                if (folder != null) {
                    Log.i(TAG, "Created(): removed folder " + folder.getPath() + folder.getName());
                    synchronized (folderList) {
                        folderList.remove(folder);
                    }
                    taskCompletedRedirectAsync(folder, task);
                } else if (file != null) {
                    file.setTask(null);
                    synchronized (fileList) {
                        fileList.remove(file);
                    }
                    Log.i(TAG, "Created(): removed file " + file.getPath() + file.getName());
                    // With version checking, completion is reported after a fresh folder listing.
                    // That listing's tag is this upload task, which FolderUpdated tells apart from
                    // a pre-upload check.
                    if (file.isCheckVersion()) {
                        AOSTask t = model.FolderList(file.getBox(), file.getPath(), null, false);
                        t.setTag(task);
                        t.setSender(this);
                    } else {
                        taskCompletedRedirectAsync(file, task);
                    }
                    // A successful upload also copies the source into the model's temporary file
                    // for that path, and registers it with the version returned by the server, so
                    // it can be opened without downloading. A failed copy is only logged; the
                    // upload still counts as done.
                    File src = new File(file.getSource());
                    File dst = model.getTmpFile(file.getBox(), file.getPath(), file.getName());
                    try {
                        FileUtilities.copyFile(src, dst);
                        AOSOperationResult opRes = (AOSOperationResult) task.dataObject();
                        AOSRegularFile opFile = opRes.getFile();
                        String fileVersion = null;
                        if (opFile != null) {
                            fileVersion = opFile.getVersion();
                        }
                        model.onFileOpen(file.getBox(), file.getPath() + file.getName(), fileVersion,
                                dst.getAbsolutePath(), new Date(dst.lastModified()), dst.length());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.w(TAG, "Created(): upload-create error  " + task.toString());
                if (folder != null) {
                    Log.w(TAG, "Created(): folder create ERROR (restart)" + folder.getPath() + folder.getName());
                    // A no-connection error stops the queue without a restart and keeps the item
                    // in its list, so it is tried again on the next StartUpload.
                    if (AOSModel.isNoConnectionError(task.error())) {
                        Log.i(TAG, "Created(): NOCONNECTION finish()");
                        folder = null;
                        restart = false;
                        finish();
                        return;
                    }
                    folder.setRestartAttempts(folder.getRestartAttempts() + 1);
                    taskCompletedRedirectAsync(folder, task);
                    folder = null;
                } else if (file != null) {
                    if (AOSModel.isNoConnectionError(task.error())) {
                        Log.i(TAG, "Created(): NOCONNECTION finish()");
                        file = null;
                        restart = false;
                        finish();
                        return;
                    }
                    file.setErrorStatus();
                    file.setTask(null);
                    file.setCheckVersion(false);
                    // Service error 22 means the account is read-only. Retrying cannot succeed, so
                    // the file is dropped from the queue and the error is shown to the user.
                    if (task.error().getServiceError() != null && task.error().getServiceError().getCode() == 22) {
                        Log.i(TAG, "Created(): File is removed from the queue because account is read only");
                        synchronized (fileList) {
                            fileList.remove(file);
                        }
                        ErrorDialog.ShowError(model.getCurrentActivity(), task.error());
                    } else {
                        // Other errors leave the file at the head of the list with a higher retry
                        // count, so the next uploadNextItem tries it again.
                        file.setRestartAttempts(file.getRestartAttempts() + 1);
                        Log.w(TAG, "Created(): file upload ERROR (restart)" + file.getPath() + file.getName() + " "
                                + task.toString());
                    }
                    taskCompletedRedirectAsync(file, task);
                    file = null;
                }
            }
            // The next item starts after a delay on the handler rather than straight from the
            // callback.
            uploadNextItemAsync();
        }

        /**
         * Completion is passed to the item's own sender through the model, on the handler's
         * thread.
         */
        private void taskCompletedRedirectAsync(final AOSVirtualFile file, final AOSTask task) {
            Log.i(TAG, "taskCompletedRedirectAsync(): redirect to the second sender redirect");
            task.setSender(file.getSender());
            model.getHandler().post(new TaskCompletedNotification(task));

        }

        private void taskCompletedRedirectAsync(final AOSVirtualFolder folder, final AOSTask task) {
            Log.i(TAG, "taskCompletedRedirectAsync(): redirect to the second sender redirect");
            task.setSender(folder.getSender());
            model.getHandler().post(new TaskCompletedNotification(task));

        }

        @Override
        public void Deleted(AOSTask task) {
        }

        @Override
        public void FolderUpdated(AOSTask task) {
            Log.w(TAG, "FolderUpdated");
            if (task == null || task.getSender() == null) {
                return;
            }
            AOSTask folderTaskBackup = null;
            AOSVirtualFile file = null;
            boolean isCheckVersion = false;
            // The tag decides the meaning. An AOSTask tag is a post-upload listing whose inner
            // task carries the file. A file tag is a pre-upload version check.
            Object o = task.getTag();
            if (o instanceof AOSTask) {
                folderTaskBackup = (AOSTask) task.getTag();
                if (folderTaskBackup != null) {
                    file = (AOSVirtualFile) folderTaskBackup.getTag();
                } else {
                    return;
                }
            } else if (o instanceof AOSVirtualFile) {
                file = (AOSVirtualFile) o;
                isCheckVersion = true;
            }
            if (task.error() == null && file != null) {
                AOSFolder aosFolder = (AOSFolder) task.dataObject();
                Log.i(TAG, "folder.subitems.size() = " + aosFolder.subitems.size());
                String currVersion = null;
                // The file is matched against the folder's entries by equals(). Its stored version
                // is replaced with the server's, and the old one is kept for comparison.
                for (int ii = 0; ii < aosFolder.subitems.size(); ii++) {
                    if (file.equals(aosFolder.subitems.get(ii))) {
                        currVersion = file.getVersion();
                        file.setVersion(aosFolder.subitems.get(ii).getVersion());
                        Log.i(TAG, "file uploading get version = " + file.getVersion());
                        break;
                    }
                }
                if (isCheckVersion) {
                    // No match or no earlier version means there is nothing to conflict with, so
                    // the upload goes ahead. A different version asks the user first.
                    if (currVersion != null) {
                        if (currVersion.equals(file.getVersion())) {
                            uploadFile(file);
                        } else {
                            try {
                                showQuestionDialog(file);
                            } catch (Exception e) {
                                uploadFile(file);
                            }
                        }
                    } else
                        uploadFile(file);
                } else {
                    if (file.getSender() != null) {
                        Log.i(TAG, "to the second sender redirect");
                        folderTaskBackup.setSender(file.getSender());
                        model.getHandler().post(new TaskCompletedNotification(folderTaskBackup));
                    }
                }
            } else if (isCheckVersion) {
                // A check whose listing failed has nothing to compare, so the upload goes ahead as
                // for a file not listed; Created handles its failure as any other.
                uploadFile(file);
            }
        }

        @Override
        public void LinksObtained(AOSTask task) {
        }

        @Override
        public void FileDownloaded(AOSTask task) {
        }

        @Override
        public void ImageDownloaded(AOSTask task) {
        }

        @Override
        public void SearchUpdated(AOSTask task) {
        }

        /**
         * The file is handed to each listener through passParameters. "Yes" uploads anyway; "No"
         * or dismissing the dialog cancels the file and reports it as interrupted. Each path
         * clears the activity's current dialog.
         */
        private void showQuestionDialog(final AOSVirtualFile file) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                AOSVirtualFile file;

                DialogInterface.OnClickListener passParameters(AOSVirtualFile file) {
                    this.file = file;
                    return this;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            Log.i(TAG, "Positive button");
                            uploadFile(file);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            Log.i(TAG, "Negative button");
                            model.getMagicBrowserController().cancelFileUpload(file);
                            notifyTaskInterruptToSender(file, file.getSender());
                            break;
                    }
                    if (model.getCurrentActivity() instanceof AppActivity) {
                        ((AppActivity) model.getCurrentActivity()).setCurrentDialog(null);
                    } else if (model.getCurrentActivity() instanceof AppTabActivity) {
                        ((AppTabActivity) model.getCurrentActivity()).setCurrentDialog(null);
                    }
                }
            }.passParameters(file);

            DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                AOSVirtualFile file;

                DialogInterface.OnCancelListener passParameters(AOSVirtualFile file) {
                    this.file = file;
                    return this;
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "Cancel button");
                    model.getMagicBrowserController().cancelFileUpload(file);
                    notifyTaskInterruptToSender(file, file.getSender());
                    if (model.getCurrentActivity() instanceof AppActivity) {
                        ((AppActivity) model.getCurrentActivity()).setCurrentDialog(null);
                    } else if (model.getCurrentActivity() instanceof AppTabActivity) {
                        ((AppTabActivity) model.getCurrentActivity()).setCurrentDialog(null);
                    }
                }
            }.passParameters(file);

            Activity shower = model.getCurrentActivity();
            UploadQuestionDialog uploadQuestDialog = new UploadQuestionDialog(shower);
            uploadQuestDialog.setOnClickListener(dialogClickListener);
            uploadQuestDialog.setOnCancelListener(dialogCancelListener);

            uploadQuestDialog.show();

            if (shower instanceof AppActivity) {
                ((AppActivity) shower).setCurrentDialog((UploadQuestionDialog) uploadQuestDialog);
            } else if (shower instanceof AppTabActivity) {
                ((AppTabActivity) shower).setCurrentDialog((UploadQuestionDialog) uploadQuestDialog);
            }

        }

        /**
         * A fixed 2 second delay before the next item starts.
         */
        private void uploadNextItemAsync() {
            model.getHandler().postDelayed(new NextUploadItemTask(), 2000);
        }

        class NextUploadItemTask implements Runnable {
            @Override
            public void run() {
                if (!uploadNextItem()) {
                    Log.i(TAG, "finish()");
                    finish();
                }
            }
        }


    }

    class TaskCompletedNotification implements Runnable {
        private AOSTask task;

        public TaskCompletedNotification(AOSTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            model.taskComplited(task);
        }
    }

}
