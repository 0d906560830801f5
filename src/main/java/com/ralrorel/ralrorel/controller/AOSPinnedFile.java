package com.ralrorel.ralrorel.controller;

import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;

/**
 * Pinned file
 */
public class AOSPinnedFile extends AOSRegularFile {
    /**
     * Download state codes, kept in downloadStatus. They are mutable statics, so any code can
     * reassign them and the comparisons against them shift too.
     */
    public static int DOWNLOAD_STATUS_TO_BE_DOWNLOADED = 0;
    public static int DOWNLOAD_STATUS_IN_PROGRESS = 1;
    public static int DOWNLOAD_STATUS_ERROR = 2;
    public static int DOWNLOAD_STATUS_FINISHED = 3;

    private String encryptionKey = null;
    private String localPath = null;
    private String localName = null;
    private String status = null;
    private AOSTask task = null;
    /**
     * A new pinned file always starts as DOWNLOAD_STATUS_TO_BE_DOWNLOADED until setDownloadStatus
     * is called.
     */
    private int downloadStatus = DOWNLOAD_STATUS_TO_BE_DOWNLOADED;

    public AOSPinnedFile(){
        // Numeric kind tag inherited from the base class; this constructor always sets 14 for
        // pinned files.
        type = PINNED_FILE;
    }

    /**
     * Save encryption key for future usage
     */
    public void setEncryptionKey(String encryptionKey){
        this.encryptionKey = encryptionKey;
    }

    /**
     * Encryption key which was used for this file saving
     */
    public String getEncryptionKey(){
        return encryptionKey;
    }

    /**
     * Specify local path for the file.
     */
    public void setLocalPath(String localPath){
        this.localPath = localPath;
    }

    /**
     * Returns local path for the file.
     */
    public String getLocalPath(){
        return localPath;
    }

    /**
     * Specify local name for the file.
     */
    public void setLocalName(String localName){
        this.localName = localName;
    }

    /**
     * Returns local name for the file.
     */
    public String getLocalName(){
        return localName;
    }

    /**
     * Save file status
     */
    public void setStatus(String status){
        this.status = status;
    }

    /**
     * Return file status
     * @return value, which was earlier pass to setStatus
     */
    public String getStatus(){
        return status;
    }

    /**
     * Returns one of the DOWNLOAD_STATUS_* codes; the setter does not check the range, so any int
     * can come back.
     */
    public int getDownloadStatus(){
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus){
        this.downloadStatus = downloadStatus;
    }

    public void setTask(AOSTask task){
        this.task = task;
    }

    /**
     * May be null until setTask is called.
     */
    public AOSTask getTask(){
        return task;
    }
}
