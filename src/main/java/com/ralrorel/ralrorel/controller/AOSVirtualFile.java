/*
 * Describes a local file queued for upload as a regular file entry of the virtual-file type,
 * taking its timestamps and size from the file on disk when it is built. The rest of the class is
 * per-upload state that callers update: the listener to report to, a restart count, progress
 * capped at 100, the running task, a cancel flag, a three-value upload status, and links to a
 * gallery sync record or a folder upload batch.
 */
package com.ralrorel.ralrorel.controller;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSProgressListener;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;

import java.io.File;
import java.util.Date;

public class AOSVirtualFile extends AOSRegularFile {
    public static final int TO_BE_UPLOADED = 0;
    public static final int UPLOADING = 1;
    public static final int ERROR = 2;

    private String source = null;
    private AOSListener sender = null;
    private int restartAttempts = 0;
    private boolean isCheckVersion = false;
    private AOSProgressListener progressListener = null;
    private long progress = 0;
    private AOSTask task = null;
    private boolean isCanceled = false;
    private AOSGalleryManager.SyncFile syncFile = null;
    /**
     * Starts as TO_BE_UPLOADED; the shown setters only move it to UPLOADING or ERROR, never back.
     */
    private int status = TO_BE_UPLOADED;
    private AOSFolderUploadManager.UploadFolder parentFolder = null;

    public AOSVirtualFile(String _box, String _path, String _name, String _source, AOSListener _sender){

        setBox(_box);
        setPath(_path);
        setName(_name);
        // The source must be stored before the File below is built from the field; a null source
        // makes new File throw NullPointerException.
        setSource(_source);
        setSender(_sender);

        // If the file is missing, lastModified and length both return 0, so the dates become the
        // 1970 epoch and the size 0.
        File file = new File(source);
        Date date = new Date(file.lastModified());
        // Curver and version both get the same date string from the file's modification time,
        // while the last backup time is the moment of construction.
        setCurver(date.toString());
        setCreated(date);
        setLastBackupDateTime(new Date());
        setModifiedDateTime(date);
        setVersion(date.toString());
        setSize(file.length());

        type = VIRTUAL_FILE;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSender(AOSListener sender) {
        this.sender = sender;
    }

    public AOSListener getSender() {
        return sender;
    }

    public int getRestartAttempts(){
        return restartAttempts;
    }

    public void setRestartAttempts(int restartAttempts){
        this.restartAttempts = restartAttempts;
    }

    public boolean isCheckVersion() {
        return isCheckVersion;
    }

    public void setCheckVersion(boolean checkVersion) {
        isCheckVersion = checkVersion;
    }

    public void setProgressListener(AOSProgressListener progressListener){
        this.progressListener = progressListener;
    }

    public AOSProgressListener getProgressListener(){
        return progressListener;
    }

    /**
     * Only the upper bound is clamped: 150 becomes 100, but a negative value is kept as given.
     */
    public void setProgress(long progress){
        this.progress = progress;
        if(this.progress > 100) this.progress = 100;
    }

    public long getProgress(){
        return progress;
    }

    public AOSTask getTask() {
        return task;
    }

    public void setTask(AOSTask task) {
        this.task = task;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public void setUploadingStatus() {
        this.status = UPLOADING;
    }

    public void setErrorStatus() {
        this.status = ERROR;
    }

    public int getStatus() {
        return status;
    }

    public void setSyncFile(AOSGalleryManager.SyncFile syncFile){
        this.syncFile = syncFile;
    }

    public AOSGalleryManager.SyncFile getSyncFile(){
        return syncFile;
    }

    public void setParentFolder(AOSFolderUploadManager.UploadFolder parentFolder){
        this.parentFolder = parentFolder;
    }

    public AOSFolderUploadManager.UploadFolder getParentFolder() {
        return parentFolder;
    }
}
