/*
 * Base class for files and folders. Subclasses store the path and box, while this class keeps an
 * int type code, the modified and backup dates and a version string. The type code drives
 * isFolder, and FolderFirstComparator sorts mixed lists so that folders come ahead of other
 * entries.
 */
package com.lanlenex;

import java.util.Comparator;
import java.util.Date;

/**
 * A representation of filesystem entity in AOS
 * 
 * @see AOS
 */
public abstract class AOSFilesystemObject extends AOSObject {

	public static final int FILE_SYSTEM_OBJECT = 0;
	public static final int FILE = FILE_SYSTEM_OBJECT + 12;
	public static final int FOLDER = FILE_SYSTEM_OBJECT + 21;
	public static final int PINNED_FILE = FILE_SYSTEM_OBJECT + 14;
	public static final int PINNED_FOLDER = FILE_SYSTEM_OBJECT + 23;
	public static final int VIRTUAL_FILE = FILE_SYSTEM_OBJECT + 16;
	public static final int VIRTUAL_FOLDER = FILE_SYSTEM_OBJECT + 25;
	
	public static final int SEARCH_FILE = FILE_SYSTEM_OBJECT + 18;
	public static final int SEARCH_FOLDER = FILE_SYSTEM_OBJECT + 27;
	
	protected int type = FILE_SYSTEM_OBJECT;
	
	private Date ModifiedDateTime = null;
	private Date LastBackupDateTime = null;
	private String version = null;
	
	public void setModifiedDateTime(Date modifiedDateTime) {
		ModifiedDateTime = modifiedDateTime;
	}
	
	public abstract void setPath(String path);
	
	public abstract String getPath();	
	
	public abstract void setBox(String box);
	
	public abstract String getBox();
	
	/**
	 * Every folder constant (21, 23, 25, 27) is at least FOLDER and every file constant (12, 14,
	 * 16, 18) is below it. So PINNED_FILE gives false, SEARCH_FOLDER gives true, and the base
	 * value 0 gives false.
	 */
	public boolean isFolder() {
		return type >= FOLDER;
	}
	
	public Date getModifiedDateTime() {
		return ModifiedDateTime;
	}
	
	public void setLastBackupDateTime(Date lastBackupDateTime) {
		LastBackupDateTime = lastBackupDateTime;
	}
	
	public Date getLastBackupDateTime() {
		return LastBackupDateTime;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * True when the names match and both objects are AOSRegularFile or both are AOSFolder, so a
	 * file and a folder with the same name differ. This overload is chosen only when the
	 * argument's static type is AOSFilesystemObject.
	 */
	public boolean equals(AOSFilesystemObject o) {
		return getName().equals(o.getName())
				&& (((this instanceof AOSRegularFile) && (o instanceof AOSRegularFile)) || ((this instanceof AOSFolder) && (o instanceof AOSFolder)));
	}
	
	public int getType() {
		return type;
	}
	
	public static class FolderFirstComparator implements Comparator<AOSFilesystemObject> {

		@Override
		public int compare(AOSFilesystemObject object1, AOSFilesystemObject object2) {
			
			// Objects of the same class use compareTo. Otherwise a folder on the left gives -1 and
			// a folder on the right gives 1. Two non-folders of different classes fall back to
			// compareTo.
			if(object1.getClass().equals(object2.getClass()))
				return object1.compareTo(object2);
			else {
				if(object1 instanceof AOSFolder)
					return -1;
				else {
					if(object2 instanceof AOSFolder)
						return 1;
					else
						return object1.compareTo(object2);
				} 
			}
			
		}
		
	}
}
