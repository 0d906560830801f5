/*
 * Parses one folder entry of a search reply into name, dates and a normalized path, taking the
 * version from the lastBackup string. Here a date that won't parse ends the whole parse and its
 * ParseException is returned.
 */
package com.lanlenex;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSSearchFolder extends AOSFolder {
	public AOSSearchFolder() {
		type=SEARCH_FOLDER;
	}
	@Override
	public Exception parse(String _data) {
		try {
			JSONObject jsObj = new JSONObject(_data);
			setName(jsObj.getString("name"));
			SimpleDateFormat df = ApiHelper.getDateFormater();
			setModifiedDateTime(df.parse(jsObj.getString("lastModified")));
			setLastBackupDateTime(df.parse(jsObj.getString("lastBackup")));
			setVersion(jsObj.getString("lastBackup"));
			// Example: "a\b\" becomes "a/b/", is trimmed to "a/b" and stored as "/a/b".
			String path=jsObj.getString("path").replace("\\","/");
			if (path.endsWith("/") && path.length()>1) path=path.substring(0,path.length()-1);
			setPath("/"+path);
			return null;
		} catch (ParseException e) {
			e.printStackTrace();
			return e;
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
	}
}
