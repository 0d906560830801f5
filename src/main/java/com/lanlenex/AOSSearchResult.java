package com.lanlenex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search reply: folders come first in subitems, followed by files, each in server order.
 */
public class AOSSearchResult extends AOSObject {
	public List<AOSFilesystemObject> subitems=new ArrayList<AOSFilesystemObject>();
	private String box=null;
	private String path=null;
	@Override
	public Exception parse(String _data) {
		try {
			JSONObject jsObj=new JSONObject(_data);
			// search will set path of current item
			setPath(jsObj.getString("path").replace("\\","/"));
			// The name is the last path segment after backslashes are changed to slashes, for
			// example "a\\b" gives "b".
			File f=new File(jsObj.getString("path").replace("\\","/"));
			setName(f.getName());
			setBox(jsObj.getString("box"));
			
			JSONArray folders=jsObj.getJSONArray("folders");
			
			for (int i=0;i<folders.length();i++) {
				AOSFolder folder=new AOSSearchFolder();
				// Parse errors of individual items are ignored; a half-filled item is still added.
				folder.parse(folders.getString(i));
				subitems.add(folder);
			}
			
			// "folders" and "files" are both required; if either is missing, JSONException is
			// returned and subitems keeps the items parsed so far.
			JSONArray files=jsObj.getJSONArray("files");
			
			for (int i=0;i<files.length();i++) {
				AOSRegularFile file=new AOSSearchFile();
				file.parse(files.getString(i));
				subitems.add(file);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
		return null;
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
}
