/*
 * Mutable holder for one item: box, path, version, size, two dates, enckey and a FILE/FOLDER type;
 * it only stores values and does no checking.
 */
package com.lanlenex;

import java.util.Date;

public class UpdatesItem {
	
	// Types
    public static final int FILE = 0;
    /**
     * FILE (0) and FOLDER (1) are the values used for type; new items default to FILE.
     */
    public static final int FOLDER = 1;   

	private String box= null;
	private String path= null;
	private String version= null;
	private Date lastModified= null;
	private Date lastBackedup= null;
	/**
	 * Size starts at 0 and every object field starts null until set.
	 */
	private long size= 0;
	private String enckey= null;
	private int type = FILE;
	
	public void setBox(String box) {
		this.box = box;
	}
	
	public String getBox() {
		return box;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setEnckey(String enckey) {
		this.enckey = enckey;
	}
	
	public String getEnckey() {
		return enckey;
	}
	
	/**
	 * Any int is accepted; only FILE and FOLDER are defined here.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
	public Date getLastModified() {
		return lastModified;
	}
	
	public void setLastBackedup(Date lastBackedup) {
		this.lastBackedup = lastBackedup;
	}
	
	public Date getLastBackedup() {
		return lastBackedup;
	}
	
}
