/*
 * Holds the properties of a stored file and fills them from one of two JSON layouts: a wrapper
 * with a "file" object plus a "versions" array of dates, or a flat object with lastModified,
 * lastBackup and size. parse returns the JSONException on failure and null otherwise, while a date
 * that won't parse only stops the rest of its inner try block.
 */
package com.lanlenex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSRegularFile extends AOSFilesystemObject {
	private long size=0;
	private boolean shared=false;
	private Date created=null;
	private String path=null;
	private String curver=null;
	private String box=null;
	private String boxDisplayName=null;
	private ArrayList<Date> versions = new ArrayList<Date>();

	/**
	 * Sets the inherited type field to FILE.
	 */
	public AOSRegularFile() {
		type=FILE;
	}
	@Override
	public Exception parse(String _data) {
		SimpleDateFormat df = ApiHelper.getDateFormater();
		try {
			JSONObject jsObj = new JSONObject(_data);
			// The presence of a "file" key picks the layout.
			if (jsObj.has("file")) {
				
				JSONObject fileobj=jsObj.getJSONObject("file");
				// getBoolean and getString throw on a missing key, so each key read here is
				// required in this layout.
				setShared(fileobj.getBoolean("shared"));
				setPath(fileobj.getString("path"));
				setBox(fileobj.getString("box"));
				setVersion(fileobj.getString("version"));
				setName(fileobj.getString("name"));
				// Dates are parsed in order: if "created" fails, lastbackup, modified and the
				// versions list are skipped, though the strings above are already set.
				try {
					setCreated(df.parse(fileobj.getString("created")));
					setLastBackupDateTime(df.parse(fileobj.getString("lastbackup")));
					setModifiedDateTime(df.parse(fileobj.getString("modified")));

					// "versions" is read from the outer object, not from "file", and each date is
					// appended to the existing list, so a second parse adds duplicates.
					JSONArray versions = jsObj.getJSONArray("versions");
					for (int i=0;i<versions.length();i++) {
						this.versions.add(df.parse(versions.getString(i)));
					}
				} catch (ParseException e) {
					e.printStackTrace();				
				}
			}
			else {
				setVersion(jsObj.getString("version"));
				setName(jsObj.getString("name"));
				try {
					// A bad lastModified also skips lastBackup and size, leaving size at 0; this
					// layout never sets path or box.
					setModifiedDateTime(df.parse(jsObj.getString("lastModified")));
					setLastBackupDateTime(df.parse(jsObj.getString("lastBackup")));
					setSize(jsObj.getLong("size"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
	}
	/** 
	 * @param size : size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	/** 
	 * @return size
	 */
	public long getSize() {
		return size;
	}
	/** 
	 * @param shared : shared to set
	 */
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	/** 
	 * @return shared 
	 */
	public boolean isShared() {
		return shared;
	}
	/** 
	 * @param created : created to set
	 */
	public void setCreated(Date created) {
		this.created = created;
	}
	/**
	 * @return created
	 */
	public Date getCreated() {
		return created;
	}
	/**
	 * @param path 
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/** 
	 * @return path (including object name)
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param curver
	 */
	public void setCurver(String curver) {
		this.curver = curver;
	}
	/**
	 * @return curver
	 */
	public String getCurver() {
		return curver;
	}
	/** 
	 * @param box
	 */
	public void setBox(String box) {
		this.box = box;
	}
	/**
	 * @return box
	 */
	public String getBox() {
		return box;
	}
	public void setBoxDisplayName(String _boxDisplayName) {
		this.boxDisplayName = _boxDisplayName;
	}
	/**
	 * @return BoxDisplayName
	 */
	public String getBoxDisplayName() {
		return boxDisplayName;
	}
	
	public void setVersions(ArrayList<Date> _versions) {
		// Keeps the given list reference itself.
		this.versions=_versions;
	}
	public ArrayList<Date> getVersions() {
		return versions;
	}
}
