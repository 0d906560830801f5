/*
 * Process-wide cache of resource bitmaps held through soft references, so the garbage collector
 * may drop them under memory pressure and the next request decodes them again. One map keys plain
 * decodes by resource id. The other keys screen-fitted decodes from
 * BitmapHelper.createMaximumProportionateBitmap by orientation and id.
 */
package com.ralrorel.ralrorel.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapsCache {

    private static BitmapsCache instance = new BitmapsCache();

    public static BitmapsCache getInstance() {
        return instance;
    }

    private Map<Integer, SoftReference<Bitmap>> bitmaps;

    private Map<String, SoftReference<Bitmap>> bitmapsOriented;

    private BitmapsCache() {
        super();
        bitmaps = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
        bitmapsOriented = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * Builds keys like "PORT42" or "LAND42", so each orientation keeps its own entry for the same
     * resource.
     */
    private String createOrientedHash(int resId, boolean isPortrateMode) {
        return new StringBuilder().append(isPortrateMode ? "PORT" : "LAND").append(resId).toString();
    }

    public Bitmap getOrientedBitmap(Context appContext, int resId) {
        // Uses the orientation cached by DeviceInfoHelper.reviewScreenProperties; before that call
        // it reads false, so landscape.
        return getOrientedBitmap(appContext, resId, DeviceInfoHelper.IsPortrateMode());
    }

    public Bitmap createBitmap(Context appContext, int resId) {
        return BitmapHelper.createMaximumProportionateBitmap(appContext, resId, 1.0);
    }

    public Bitmap getOrientedBitmap(Context appContext, int resId, boolean isPortrateMode) {
        Bitmap res = null;
        String key = createOrientedHash(resId, isPortrateMode);
        SoftReference<Bitmap> ref = bitmapsOriented.get(key);
        if (ref != null) {
            res = ref.get();
        }
        // A missing key and a cleared reference both lead to a fresh decode; a null decode is not
        // cached, so it is tried again on the next request.
        if (res == null) {
            res = createBitmap(appContext, resId);
            if (res != null) {
                bitmapsOriented.put(key, new SoftReference<Bitmap>(res));
            }
        }
        return res;
    }

    public Bitmap getBitmap(Context appContext, String resourceName, int defaultResourceId) {
        int resId = ResourceHelper.getInstance().getResourceIdByName(resourceName);
        // Any non-negative id from ResourceHelper counts as found; otherwise the default resource
        // id is used.
        if (resId >= 0) {
            return getBitmap(appContext, resId);
        }
        return getBitmap(appContext, defaultResourceId);
    }

    public Bitmap getBitmap(Context appContext, int resId) {
        Bitmap res = null;
        SoftReference<Bitmap> ref = bitmaps.get(resId);
        if (ref != null) {
            res = ref.get();
        }
        if (res == null) {
            res = BitmapHelper.createSimpleBitmapFromResource(appContext, resId);
            if (res != null) {
                bitmaps.put(resId, new SoftReference<Bitmap>(res));
            }
        }
        return res;
    }

    /**
     * Drops only the references; the bitmaps themselves are not recycled and stay valid for anyone
     * still holding them.
     */
    public void clearCache() {
        bitmaps.clear();
        bitmapsOriented.clear();
    }

}
