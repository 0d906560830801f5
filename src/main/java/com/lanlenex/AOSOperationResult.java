/*
 * Turns a server JSON reply into a title, a message text and, when a "properties" object is
 * present, a file record filled from whichever keys its nested "file" object carries. parse
 * signals failure by returning the JSONException instead of throwing it, and the getters read the
 * fields it filled.
 */
package com.lanlenex;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSOperationResult extends AOSObject {
	private String title=null;
	private String text=null;
	private AOSRegularFile file=null;
	
	@Override
	public Exception parse(String _data) {
		Log.i("AOSObject parse", _data);		
		try {
			JSONObject jsObj = new JSONObject(_data);
			// Title and text are required: a missing key throws JSONException and the whole parse
			// fails.
			setTitle(jsObj.getString("title"));
			setText(jsObj.getString("text"));
			if (jsObj.has("properties")) {
				// The file record is created as soon as "properties" exists, so getFile returns a
				// non-null record with every field unset when "properties" holds no "file" object.
				file=new AOSRegularFile();
				JSONObject properties_obj=jsObj.getJSONObject("properties");
				// optJSONObject gives null rather than throwing when "file" is absent or not an
				// object.
				JSONObject file_obj=properties_obj.optJSONObject("file");
				if (file_obj!=null) {
					SimpleDateFormat df=ApiHelper.getDateFormater();
					if (file_obj.has("box")) {
						file.setBox(file_obj.getString("box"));
					}
					if (file_obj.has("path")) {
						file.setPath(file_obj.getString("path"));
					}
					if (file_obj.has("name")) {
						file.setName(file_obj.getString("name"));
					}
					if (file_obj.has("shared")) {
						file.setShared(file_obj.getBoolean("shared"));
					}
					if (file_obj.has("version")) {
						file.setVersion(file_obj.getString("version"));
					}
					if (file_obj.has("created")) {
						// A date that fails to parse is only printed; the field keeps its prior
						// value and the next key is still read.
						try {
							file.setCreated(df.parse(file_obj.getString("created")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (file_obj.has("lastbackup")) {
						try {
							file.setLastBackupDateTime(df.parse(file_obj.getString("lastbackup")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (file_obj.has("modified")) {
						try {
							file.setModifiedDateTime(df.parse(file_obj.getString("modified")));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			// A null return means success; callers test the returned Exception.
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			// Stores a fixed message on the object before handing back the exception.
			setMessage("Unknown data from server");
			return e;
		}
	}
	/** 
	 * @param text : text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/** 
	 * @param title : title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param file 
	 */
	public void setFile(AOSRegularFile file) {
		this.file = file;
	}
	/**
	 * @return AOSRegularFile property from response
	 */
	public AOSRegularFile getFile() {
		return file;
	}

}
