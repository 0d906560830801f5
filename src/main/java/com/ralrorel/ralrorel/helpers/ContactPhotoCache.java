/*
 * Caches contact photos decoded from the contacts provider by photo data row id, holding them
 * through soft references and falling back to a default icon. getPhoto checks the cache, drops
 * cleared entries, loads misses through loadContactPhoto, and returns the default whenever no
 * photo comes back.
 */
package com.ralrorel.ralrorel.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.ralrorel.ralrorel.R;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoCache {

    private ConcurrentHashMap<Long, SoftReference<Bitmap>> bitmapCache = null;
    private Context context;

    private static ContactPhotoCache instance;

    /**
     * Lazily creates the single instance; the context from the first call is kept for every later
     * query, and contexts passed later are ignored.
     */
    public static synchronized ContactPhotoCache getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPhotoCache(context);
        }
        return instance;
    }

    private ContactPhotoCache(Context context) {
        this.context = context;
        bitmapCache = new ConcurrentHashMap<Long, SoftReference<Bitmap>>();
        // Decoded once here, so every fallback returns the same bitmap object.
        defaultContactPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
    }

    public Bitmap getPhoto(long photoId) {
        Bitmap res = null;
        // Ids of zero or below skip both the cache and the query and get the default photo.
        if (photoId > 0) {
            SoftReference<Bitmap> bmpRef = bitmapCache.get(photoId);
            if (bmpRef != null) {
                res = bmpRef.get();
                if (res == null) {
                    // Removing the cleared entry keeps the map from holding empty references when
                    // the load below also fails.
                    bitmapCache.remove(photoId);
                }
            }
            if (res == null) {
                res = loadPhoto(context, photoId);
                if (res != null) {
                    bitmapCache.put(photoId, new SoftReference<Bitmap>(res));
                }
            }

        }

        if (res == null) {
            res = defaultContactPhoto;
        }
        return res;
    }
    
    /**
     * Catches OutOfMemoryError from decoding a large photo and returns null instead.
     */
    private Bitmap loadPhoto(Context context, long photoId) {
        Bitmap photo = null;
        try{
            photo = loadContactPhoto(context, photoId, null); 
        } catch (OutOfMemoryError e) {
            // out of memory: the caller falls back to the default photo
        }
        return photo;
    }

    private Bitmap defaultContactPhoto;

    /**
     * Queries the Data row whose id is photoId for its PHOTO blob and decodes it with the given
     * options. A missing row or a null blob gives null, and the cursor is closed in the finally
     * block.
     */
    public static Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        Cursor photoCursor = null;
        Bitmap photoBm = null;
        try {
            photoCursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                    new String[] {
                        ContactsContract.CommonDataKinds.Photo.PHOTO
                    }, null, null, null);
            if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                byte[] photoData = photoCursor.getBlob(0);
                photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            }
            return photoBm;
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }
    }

}
