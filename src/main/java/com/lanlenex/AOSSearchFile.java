/*
 * Parses one file entry of a search reply, a flat JSON object, into the inherited file fields and
 * stores its path with forward slashes and one leading slash.
 */
package com.lanlenex;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSSearchFile extends AOSRegularFile {

	public AOSSearchFile() {
		type=SEARCH_FILE;
	}
	@Override
	public Exception parse(String _data) {
		SimpleDateFormat df = ApiHelper.getDateFormater();
		try {
			JSONObject jsObj = new JSONObject(_data);
			
			try {
				// A bad lastModified skips lastBackup and size, but version, name and path are
				// still read.
				setModifiedDateTime(df.parse(jsObj.getString("lastModified")));
				setLastBackupDateTime(df.parse(jsObj.getString("lastBackup")));
				setSize(jsObj.getLong("size"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			setVersion(jsObj.getString("version"));
			setName(jsObj.getString("name"));
			// Example: "docs\a\" becomes "docs/a/", the trailing slash is dropped and "/docs/a" is
			// stored.
			String path=jsObj.getString("path").replace("\\","/");
			if (path.endsWith("/") && path.length()>1) path=path.substring(0,path.length()-1); 
			setPath("/"+path);
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
	}
}
