/*
 * Keeps a process-wide weak reference to the activity in front, so other code can reach it without
 * keeping it alive after it is destroyed.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityManager {
    private static WeakReference<Activity> currentActivityRef = null;
    private static ActivityManager instance = new ActivityManager();

    public static ActivityManager getInstance(){
        return instance;
    }

    public Activity getCurrentActivity(){
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    public void setCurrentActivity(Activity activity){
        // Empties the old reference before replacing it, so any holder of that old WeakReference
        // also sees null.
        clearCurrentActivity();
        currentActivityRef = new WeakReference<Activity>(activity);
    }

    public void clearCurrentActivity(){
        if(currentActivityRef != null){
            currentActivityRef.clear();
        }
    }

}
