/*
 * Task for the storage service calls that StorageServiceFeeder builds; it runs as a DownloadTask
 * and is exposed through the AOSTask interface. Once the owner sees the transfer complete, it
 * calls parse(). parse() picks a result class from the task's kind string and fills it from the
 * response text, or records a service or parsing error. abortAndRestart() flags the task for a
 * restart before aborting its HTTP request.
 */
package com.lanlenex;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

public class StorageServiceFeederTask extends DownloadTask implements AOSTask{
	
	private static final String TAG = "StorageServiceFeederTask";
	
	/**
	 * Result of parse(); null until parse() has run for a kind it maps.
	 */
	private AOSObject data = null;
	private Object tag;
	private AOSListener sender = null;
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
	
	/**
	 * An "error" key in a JSON body wins over the kind and ends parsing. Text that is not JSON is
	 * only logged, and kind-specific parsing still runs.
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
		//login response handler
		if ((kind.equals("login"))|(kind.equals("logout"))) {
			data = new AOSObject();
		}
		//list response handler
		if(kind.equals("boxlist")) {
			data = new AOSStorage();
		}
		//folderlist response handler
		else if(kind.equals("folderlist")) {
			data = new AOSFolder();
		}
		else if(kind.equals("fileproperties")) {
			data = new AOSRegularFile();
		}
		//copylinks response handler
		else if(kind.equals("copylinks")) {
			data = new AOSLinksHolder();
		}
		//updates response handler
		else if(kind.equals("checkupdates")) {
			data = new AOSUpdatesHolder();
		}
		//newfolder response handler
		else if(kind.equals("newfolder")) {
			data = new AOSOperationResult();
		}
		//search handler
		else if(kind.equals("search")) {
			data = new AOSSearchResult();
		}
		//delete handler
		else if(kind.equals("delete")) {
			data = new AOSOperationResult();
		}
		//share handler
		else if(kind.equals("share")) {
			data = new AOSShareResult();
		}
		//unshare handler
		else if(kind.equals("unshare")) {
			data = new AOSShareResult();
		}
		//push handler
		else if(kind.equals("push")) {
			data = new AOSObject();
		}
		//autologin handler
		else if(kind.equals("autologin")) {
			data = new AOSObject();
		}
		
		
		
		try {
			// Failure comes back either as a returned exception or as a thrown one; both become a
			// parsing error on the task.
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
	public AOSError error() {
		return getError();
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
		this.boxName = boxname;
		
	}

	@Override
	public String getBoxName() {
		return boxName;
	}

	@Override
	public void abort() {
		if(this.getUri()!=null)
			Log.i(TAG, "Abort "+super.kind()+" "+ this.getUri().toString());
		HttpUriRequest req = this.getRequest();
		// With no request yet there is nothing to abort, and the task's flags are left untouched.
		if(req!=null){
			Log.i(TAG,"Abort ready");
			try{
				this.setAborted(true);
				req.abort();
				Log.i(TAG,"Abort started");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void abortAndRestart(){
		// The restart flag is set before abort() so it is already in place when the request is
		// stopped.
		this.setRestart(true);
		this.abort();
	}

	@Override
	public AOSTask getLinkedTask() {
		return this.linkedTask;
	}

	public void setLinkedTask(AOSTask linkedTask) {
		this.linkedTask = linkedTask;
	}
}
