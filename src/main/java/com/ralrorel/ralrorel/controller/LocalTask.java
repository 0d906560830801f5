/*
 * Implements AOSTask as a plain holder for values set by the caller: key, kind, path, tag, box
 * name, sender, task listener and a data object. Its status methods report nothing: error, state,
 * linked task and destination return null, progress returns 0, and cancel, abort and
 * abortAndRestart do nothing.
 */
package com.ralrorel.ralrorel.controller;

import com.lanlenex.AOSError;
import com.lanlenex.AOSListener;
import com.lanlenex.AOSObject;
import com.lanlenex.AOSTask;
import com.lanlenex.AOSTaskListener;
import com.lanlenex.DownloadTaskStatus;

public class LocalTask implements AOSTask {
	private AOSObject data = null;
	private Object tag;

	private String kind = null;
	private String key = null;
	private String path = null;
	private AOSListener sender = null;
	private String boxName = null;
	private AOSTaskListener taskListener = null;
	
	@Override
	public AOSError error() {
		return null;
	}

	@Override
	public DownloadTaskStatus state() {
		return null;
	}

	@Override
	public long progress() {
		return 0;
	}

	@Override
	public AOSTask getLinkedTask() {
		return null;
	}

	@Override
	public void cancel() {

	}

	@Override
	public void abort() {

	}

	@Override
	public void abortAndRestart() {

	}

	@Override
	public AOSObject dataObject() {
		return data;
	}
	
	/**
	 * Sets the object that dataObject returns; data stays null until this is called.
	 */
	public void setDataObject(AOSObject _data)
	{
		data = _data;
	}

	@Override
	public String getDestination() {
		return null;
	}

	@Override
	public String kind() {
		return kind;
	}

	public void setKind(String _kind) {
		kind = _kind;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String _key) {
		key = _key;
	}

	public void setTaskListener(AOSTaskListener _taskListener) {
		taskListener = _taskListener;

	}

	public AOSTaskListener getTaskListener() {
		return taskListener;
	}

	/**
	 * Path and listener are extra fields not marked as AOSTask overrides; they are read back only
	 * through their getters.
	 */
	public void setPath(String _path) {
		path = _path;

	}

	public String getPath() {
		return path;
	}

	@Override
	public void setSender(AOSListener _sender) {
		sender = _sender;
	}

	@Override
	public AOSListener getSender() {
		return sender;
	}

	@Override
	public Object getTag() {
		return tag;
	}

	@Override
	public void setTag(Object _tag) {
		tag = _tag;

	}

	@Override
	public void setBoxName(String boxname) {
		boxName = boxname;

	}

	@Override
	public String getBoxName() {
		return boxName;
	}

}
