package com.lanlenex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error reply of the form {"error":{"code","description","interactive"}}, with the codes listed
 * below.
 */
public class AOSServiceError extends AOSObject {
	public static final int SERVICE_ERROR_LOGIN_ERROR=1;
	public static final int SERVICE_ERROR_ACCOUNT_IS_READONLY=22;
	public static final int SERVICE_ERROR_SUBSCRIPTION_HAS_EXPIRED=23;
	public static final int SERVICE_ERROR_WRONG_USER_ACCOUNT=26;
	
	private int code=0;
	private String description=null;
	/**
	 * interactive defaults to true, so an error that is never parsed counts as one to show at
	 * once.
	 */
	private boolean interactive=true;
	/** 
	 * @param code : error code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}
	/**
	 * @return the error code
	 */
	public int getCode() {
		return code;
	}
	/** 
	 * @param description : description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/** 
	 * @param interactive : interactive to set
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}
	/** 
	 *  
	 * @return interactive : false if the message should not be shown promptly
	 */
	public boolean isInteractive() {
		return interactive;
	}
	@Override
	public Exception parse(String _data) {
		Log.i("AOSError parse", _data);		
		try {
			JSONObject jsObj = new JSONObject(_data);
			JSONObject errObj=jsObj.getJSONObject("error");
			
			// All three keys are required; a parse that fails part way keeps the fields already
			// read.
			code=errObj.getInt("code");
			description=errObj.getString("description");
			interactive=errObj.getBoolean("interactive");
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
	}	
}
