package com.lanlenex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every server reply. The plain form (login, logout, autologin, push) reads the optional
 * keys title, text, message and url; url names another server to use.
 */
public class AOSObject implements Comparable<AOSObject> {
	private String name = null;
	private String message = null;
	private String title = null;
	private String text = null;
	private String url = null;

	/**
	 * @return null on success, the exception otherwise
	 */
	public Exception parse(String _data) {
		Log.i("AOSObject parse", _data);
		try {
			JSONObject jsObj = new JSONObject(_data);
			// A missing key leaves the field null; each parse sets all four fields again, so a key
			// absent from this reply clears the value left by an earlier one.
			title = jsObj.optString("title", null);
			text = jsObj.optString("text", null);
			message = jsObj.optString("message", null);
			url = jsObj.optString("url", null);
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			// The JSONObject constructor is the only call here that throws, so on a parse error no
			// field is changed.
			return e;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Orders by name, ignoring case.
	 */
	@Override
	public int compareTo(AOSObject another) {
		// Both names must be set, because a null name on either side throws NullPointerException.
		// parse never sets the name.
		return getName().compareToIgnoreCase(another.getName());
	}
}
