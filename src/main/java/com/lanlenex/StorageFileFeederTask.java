/*
 * Wraps one download-manager transfer for file storage as an AOSTask. Status, progress and error
 * come straight from the DownloadTask base. The class adds caller-owned metadata: tag, sender, box
 * name, linked task, a destination string and a persistence flag. After the transfer, parse()
 * turns the response text into a result object, or records a service or parsing error on the task.
 */
package com.lanlenex;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

public class StorageFileFeederTask extends DownloadTask implements AOSTask{
	
	private static final String TAG = "StorageFileFeederTask";
	
	/**
	 * Result of parse(); stays null until parse() runs for a kind it maps.
	 */
	private AOSObject data = null;
	private Object tag;
	/**
	 * Only stored and returned here; abort() includes it in its warning log line.
	 */
	private String realDestination = null;
	private AOSListener sender = null;
	private boolean persistent = false;
	private String boxName = null;
	private AOSTask linkedTask=null;
	
	@Override
	public DownloadTaskStatus state() {
		return getStatus();
	}

	@Override
	public long progress() {
		return getBytesDownloaded();
	}

	@Override
	public void cancel() {
		super.cancel();
		
	}
	
	/**
	 * 
	 * @return parsed object
	 */
	@Override
	public AOSObject dataObject(){
		return data;
	}
	
	@Override
	public AOSError error() {
		return getError();
	}
	
	public void setRealDestination(String realDestination) {
		this.realDestination = realDestination;
	}
	
	public String getRealDestination() {
		return realDestination;
	}
	
	@Override
	public void setSender(AOSListener _sender) {
		sender = _sender;
	}
	
	@Override
	public AOSListener getSender() {
		return sender;
	}
	
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	
	public boolean isPersistent() {
		return persistent;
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
		this.boxName = boxname;
	}

	@Override
	public String getBoxName() {
		return boxName;
	}
	
	/**
	 * A JSON body with an "error" key becomes a service error and ends parsing. A body that is not
	 * JSON only logs the exception and falls through to kind-specific parsing.
	 */
	public void parse(){
		
		Log.i("parse", getData());
		Log.i("kind", kind);

		
		try{
		JSONObject json = new JSONObject(getData());
		if(json.has("error")){
			AOSServiceError error = new AOSServiceError();
			error.parse(getData());
			setError(AOSError.aosServiceError(error));
			return;
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		//putfile response handler
		if (kind.equals("putfile")) {
			data = new AOSOperationResult();
		}
		
		try {
			// data.parse reports failure either by returning an exception or by throwing one; both
			// end as a parsing error on the task.
			Exception ex = data.parse(getData());
			if(ex!=null){
				setError(AOSError.aosParsingError(ex));
			}
		} catch (Exception e) {
			e.printStackTrace();
			setError(AOSError.aosParsingError(e));
		}
	}

	@Override
	public void abort() {
		// Without a live HTTP request there is nothing to stop, so only this log line can run.
		if(this.getUri()!=null)
			Log.i(TAG,"Abort "+super.kind()+" "+ this.getUri().toString());
		HttpUriRequest req = this.getRequest();
		if(req!=null){
			try{
			    Log.w(TAG, "REQUEST ABORT " + this.getRealDestination());
				this.setAborted(true);
				req.abort();
				Log.e(TAG,"Abort started");
			}catch(Exception e){
				Log.e(TAG,"Abort failed");
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void abortAndRestart() {
		
	}

	@Override
	public AOSTask getLinkedTask() {
		return this.linkedTask;
	}

	public void setLinkedTask(AOSTask linkedTask) {
		this.linkedTask = linkedTask;
	}
	
}
