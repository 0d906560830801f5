/*
 * Looks up drawable resource ids by field name through reflection on R.drawable. Each id found is
 * cached in a concurrent map held by an eagerly created singleton, so repeated lookups skip
 * reflection.
 */
package com.ralrorel.ralrorel.helpers;

import com.ralrorel.ralrorel.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceHelper {
	
    private static final String TAG = "ResourceHelper";
    private static ResourceHelper instance = new ResourceHelper();
    private Map<String, Integer> resourceIdCache = new ConcurrentHashMap<String, Integer>();
	
	public static ResourceHelper getInstance() {
		return instance;
	}
	
    /**
     * Returns -1 when the name matches no public field or reading it fails; failures are not
     * cached, so each later call for that name reflects again.
     */
    public int getResourceIdByName(final String resourceName) {
        Log.i(TAG, "Try to obtain resource by name - " + resourceName);
        Integer drawableId = resourceIdCache.get(resourceName);
        if(drawableId != null) {
            return drawableId;
        }
        
        drawableId = -1;
        try {
            Class<R.drawable> res = R.drawable.class;
            Field field = res.getField(resourceName);
            drawableId = field.getInt(null);
            Log.i(TAG, "resource obtaned - " + resourceName);
            resourceIdCache.put(resourceName, drawableId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failure to get drawable id.");
        }
        
        return drawableId;
    }
}
