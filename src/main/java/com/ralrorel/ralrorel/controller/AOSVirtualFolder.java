/*
 * Describes a folder entry of the virtual-folder type that carries its box, path, name, encryption
 * key and listener, plus a restart count, task and cancel flag that callers update.
 */
package com.ralrorel.ralrorel.controller;

import com.lanlenex.AOSFolder;
import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

import java.util.Date;

public class AOSVirtualFolder extends AOSFolder{
    private String encriptionKey = null;
    private AOSListener sender = null;
    private int restartAttempts = 0;
    private AOSTask task = null;
    private boolean isCanceled = false;

    public AOSVirtualFolder(String _box, String _path, String _name, String _encryptionKey, AOSListener _sender){
        setBox(_box);
        setPath(_path);
        setName(_name);
        setEncriptionKey(_encryptionKey);
        setSender(_sender);

        // No disk entry is read here: the modified time and version come from the current time,
        // and the last backup time comes from a second Date that can differ by a few milliseconds.
        Date date = new Date();
        setLastBackupDateTime(new Date());
        setModifiedDateTime(date);
        setVersion(date.toString());

        type = VIRTUAL_FOLDER;
    }

    public void setEncriptionKey(String encriptionKey) {
        this.encriptionKey = encriptionKey;
    }

    public String getEncriptionKey() {
        return encriptionKey;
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

    public void setTask(AOSTask task){
        this.task = task;
    }

    public AOSTask getTask(){
        return task;
    }

    public void setCanceled(boolean canceled){
        isCanceled = canceled;
    }

    public boolean isCanceled(){
        return isCanceled ;
    }
}
