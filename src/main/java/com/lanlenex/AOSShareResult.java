package com.lanlenex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to share or unshare that echoes the box, the path and the resulting shared state.
 */
public class AOSShareResult extends AOSObject {
	private String box=null;
	private String path=null;
	private boolean shared=false;
	
	@Override
	public Exception parse(String _data) {
		Log.i("AOSObject parse", _data);		
		try {
			JSONObject jsObj = new JSONObject(_data);
			setBox(jsObj.getString("box"));
			setPath(jsObj.getString("path"));
			// Any missing key fails the parse and sets the generic message.
			setShared(jsObj.getBoolean("shared"));
			
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			setMessage("Unknown data from server");
			return e;
		}
	}
	/** 
	 * @param box : box to set
	 */
	public void setBox(String box) {
		this.box = box;
	}
	/** 
	 * @return the box
	 */
	public String getBox() {
		return box;
	}
	/** 
	 * @param path : path to set (including folder name)
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the path (including folder name)
	 */
	public String getPath() {
		return path;
	}
	/** 
	 * @param shared : shared to set
	 */
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	/**
	 * @return the shared
	 */
	public boolean isShared() {
		return shared;
	}
}
