package com.ralrorel.ralrorel.controller;

import com.lanlenex.AOSFolder;

/**
 * Pinned Folder
 */
public class AOSPinnedFolder extends AOSFolder {
    /**
     * Unlike the pinned file, a pinned folder carries no download status or task.
     */
    private String encryptionKey = null;
    private String localPath = null;
    private String localName = null;
    private String status = null;

    public AOSPinnedFolder(){
        // Numeric kind tag inherited from the base class; this constructor always sets 23 for
        // pinned folders.
        type = PINNED_FOLDER;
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
}
