/*
 * Builds a folder from JSON in one of two shapes. A listing with a "folder" key turns its nested
 * folders and files into children in subitems. Any other object is read as a single entry with a
 * name, dates and version. Each child parses its own JSON string, so a nested folder without a
 * "folder" key takes the single-entry branch.
 */
package com.lanlenex;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of folder entity in AOS.
 * @see AOS
 */
public class AOSFolder extends AOSFilesystemObject {
    /**
     * Folders are appended before files, each in array order. parse never clears this list, so a
     * second parse adds to it.
     */
    public ArrayList<AOSFilesystemObject> subitems = new ArrayList<AOSFilesystemObject>();
    public String fullPath = null;
    
    private String box = null;
    
    private String boxDisplayName = null;
    
    private String path = null;

    public AOSFolder() {
    	type = FOLDER;
    }
    
    @Override
    public Exception parse(String data) {
    	try {
			JSONObject json = new JSONObject(data);
			
			if(json.has("folder")) {
				// folder listing with its subfolders and files
				
				JSONObject folder = json.getJSONObject("folder");
				// fullPath keeps the server's separators, while path and the name use forward
				// slashes. For example, a\b\c gives path a/b/c and name c.
				fullPath = folder.getString("path");
				path = folder.getString("path").replace("\\", "/");
				File f = new File(folder.getString("path").replace("\\", "/"));
				setName(f.getName());
				// box is required. If it is missing, the name and paths are already set when the
				// JSONException is returned.
				setBox(json.getString("box"));
				
				
				JSONArray jsonFolders = folder.getJSONArray("folders");
				for (int i = 0; i < jsonFolders.length(); i++) {
		            AOSFolder oneFolder = new AOSFolder();
		            oneFolder.parse(jsonFolders.getString(i));
		            subitems.add(oneFolder);
		        }
				
				JSONArray jsonFiles = folder.getJSONArray("files");
				for (int i = 0; i < jsonFiles.length(); i++) {
		            AOSRegularFile oneFile = new AOSRegularFile();
		            oneFile.parse(jsonFiles.getString(i));
		            subitems.add(oneFile);
		        }
				
			} else {
				// single folder entry

				setName(json.getString("name"));

				final SimpleDateFormat df = ApiHelper.getDateFormater();
				try {
					// Unlike AOSBox, a date that does not fit the format ends parse with the
					// ParseException, and the later fields stay unset.
					setModifiedDateTime(df.parse(json.getString("lastModified")));
					setLastBackupDateTime(df.parse(json.getString("lastBackup")));
					setVersion(json.getString("lastBackup"));
				} catch (ParseException e) {
					e.printStackTrace();
					return e;
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
        return null;
    }
    
	@Override
	public void setBox(final String box) {
		this.box = box;
	}
	
	@Override
	public String getBox() {
		return box;
	}
	
	/**
	 * Sets and returns a human-readable version of the name of the box where 
	 * the folder is located. 
	 */
	public void setBoxDisplayName(final String boxDisplayName) {
		this.boxDisplayName = boxDisplayName;
	}
	
	public String getBoxDisplayName() {
		return boxDisplayName;
	}
	
	@Override
	public void setPath(final String path) {
		this.path = path;
	}
	
	@Override
	public String getPath() {
		return path;
	}
}
