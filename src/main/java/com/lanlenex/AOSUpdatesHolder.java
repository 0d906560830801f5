/*
 * Turns a JSON update listing with "files" and "folders" arrays into UpdatesItem entries. Each
 * entry is tagged FILE or FOLDER and appended to the public items list. parse returns the
 * JSONException instead of throwing it, and returns null on success. Entries added before a
 * failure stay in the list. getUpdateItemFromJSON reads dates with ApiHelper's formatter, which
 * uses the device's local time zone.
 */
package com.lanlenex;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSUpdatesHolder extends AOSObject {
	
	/**
	 * Entries build up across parse calls, because nothing here clears the list.
	 */
	public List<UpdatesItem> items = new ArrayList<UpdatesItem>();

	public AOSUpdatesHolder() {
		super();
	}
	
	@Override
	public Exception parse(String string) {
		JSONException error = null;
		Log.i("CHECK UPDATES response", string);

		try {
			JSONObject updates = new JSONObject(string);

			// getJSONArray throws when the key is missing, so a response without "files" stops
			// parsing before any folders are read.
			JSONArray filesArray = updates.getJSONArray("files");
			for (int i = 0; i < filesArray.length(); i++) {
				UpdatesItem item = getUpdateItemFromJSON(filesArray
						.getJSONObject(i));
				if (item != null) {
					item.setType(UpdatesItem.FILE);
					items.add(item);
				}
			}

			JSONArray foldersArray = updates.getJSONArray("folders");
			for (int i = 0; i < foldersArray.length(); i++) {
				UpdatesItem item = getUpdateItemFromJSON(foldersArray
						.getJSONObject(i));
				if (item != null) {
					item.setType(UpdatesItem.FOLDER);
					items.add(item);
				}
			}
		} catch (JSONException e) {
			error = e;
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * The item is created before the first lookup. If a JSONException or ParseException occurs,
	 * the item is still returned, holding only the fields set before the failure.
	 */
	private UpdatesItem getUpdateItemFromJSON(JSONObject Json) {

		UpdatesItem item = null;

		SimpleDateFormat df = ApiHelper.getDateFormater();

		try {
			item = new UpdatesItem();
			item.setBox(Json.getString("box"));
			item.setPath(Json.getString("path"));
			item.setVersion(Json.getString("version"));
			// The last-backed-up date is parsed from the same "version" string, so that string
			// must match yyyy-MM-dd'T'HH:mm:ss or a ParseException ends the field filling here.
			item.setLastBackedup(df.parse(Json.getString("version")));
			item.setLastModified(df.parse(Json.getString("lastModified")));
			item.setSize(Json.getLong("size"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
}
