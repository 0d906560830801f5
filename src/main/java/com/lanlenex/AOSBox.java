/*
 * Fills a box entity from a JSON string. parse logs the raw text and reads the update time, name,
 * display name, kind and an optional magic flag into the setters below. It returns a failure as
 * its Exception result instead of throwing it, so callers test for null.
 */
package com.lanlenex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of box entity in AOS
 * @see AOS
 */
public class AOSBox extends AOSObject {
	
	private static final String TAG_PARSE  = "AOSBox parse";
	
    private Date lastUpdate = null;
    private String kind = null;
    private String displayName = null;
    private boolean isMagicBox = false;
    
    public static final String DateFormatForJSON = "yyyy-MM-dd'T'HH:mm:ss";
    
    // JSON fields
    private static final String JSON_MAGIC_BOX = "MagicBox";
    private static final String jsonName = "name";
    private static final String jsonDisplayName = "displayName";
    private static final String jsonLastUpdate = "lastUpdate";
    private static final String jsonKind = "kind";
    
    
    @Override
    public Exception parse(String data) {
        android.util.Log.i(TAG_PARSE, data);
        // Dates are read with the DateFormatForJSON pattern in the device's default time zone.
        final SimpleDateFormat df = new SimpleDateFormat(DateFormatForJSON);

		try {
			JSONObject json = new JSONObject(data);

			try {
				// A lastUpdate text that does not fit the pattern is only printed, and lastUpdate
				// keeps its old value. A missing lastUpdate key throws JSONException, which this
				// catch does not handle, so parse ends before any name is set.
				setLastUpdate(df.parse(json.getString(jsonLastUpdate)));
		    } catch (ParseException e) {
		    	e.printStackTrace();
		    }
			// name, displayName and kind are required and are set in this order. If kind is
			// missing, name and displayName are already set when the exception is returned.
			setName(json.getString(jsonName));
			setDisplayName(json.getString(jsonDisplayName));
			setKind(json.getString(jsonKind));
			
			// MagicBox is optional; without it the flag keeps its current value, which is false
			// for a new box.
			if (json.has(JSON_MAGIC_BOX)) {
				setMagicBox(json.getBoolean(JSON_MAGIC_BOX));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}       
        return null;
    }

    /**
     * The date and time when the box has been updated the last time. 
     */
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }
    
    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
    
    /**
     * Human-readable name of an entity
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public void setMagicBox(boolean isMagicBox) {
    	this.isMagicBox = isMagicBox;
    }
    
    public boolean isMagicBox() {
    	return isMagicBox;
    }
}
