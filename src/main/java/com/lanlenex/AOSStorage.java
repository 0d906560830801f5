/*
 * Reads account storage details and the box list from one JSON reply: size and free space from
 * info.storage, then one AOSBox per entry of "boxes". A validTill date that won't parse is only
 * printed and leaves ValidTillDate null.
 */
package com.lanlenex;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSStorage extends AOSObject {
	public long Size=0;
	public long FreeSpace=0;
	
	private Date ValidTillDate=null;
	public List<AOSBox> Boxes=null;

	@Override
	public Exception parse(String _data) {
		Log.i("AOSStorage parse", _data);
		SimpleDateFormat df = ApiHelper.getDateFormater();
		try {
			JSONObject jsObj = new JSONObject(_data);
			JSONObject info = jsObj.getJSONObject("info");
			JSONObject storage = info.getJSONObject("storage");
			Size = storage.getLong("size");
			FreeSpace = storage.getLong("freeSpace");
			try {
				ValidTillDate = df.parse(storage.getString("validTill"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			JSONArray Box_array = jsObj.getJSONArray("boxes");
			Boxes=new ArrayList<AOSBox>(Box_array.length());
			for (int i = 0; i < Box_array.length(); i++) {
				AOSBox Box = new AOSBox();
				// The box's parse result is ignored, so a box that fails to parse is still added.
				Box.parse(Box_array.getString(i));
				Boxes.add(Box);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
	}
	public Date getValidTillDate() {
		// The stored date is passed through ApiHelper.convertGreenwichToLocal on each read, not at
		// parse time.
		return ApiHelper.convertGreenwichToLocal(ValidTillDate);
	}
}
