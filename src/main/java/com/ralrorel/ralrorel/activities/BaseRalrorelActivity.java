/*
 * Logs each lifecycle callback under one tag. On top of AppActivity's handling, it also registers
 * the activity with ActivityManager while the activity is resumed and clears it on pause.
 */
package com.ralrorel.ralrorel.activities;

import android.os.Bundle;
import android.util.Log;

public class BaseRalrorelActivity extends AppActivity {

    private static final String TAG = "BaseRalrorelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {

        Log.i(TAG, "onStart");
        super.onStart();
    }

   @Override
    protected void onResume() {

        Log.i(TAG, "onResume");

        // The activity is registered before super.onResume. That way, ActivityManager already
        // points at it when AppActivity passes it to the model and re-shows any stored dialog.
        final ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.setCurrentActivity(this);

       super.onResume();
    }

    @Override
    protected void onPause() {

       Log.i(TAG, "onPause");

        // super.onPause runs first and dismisses any stored dialog while this activity is still
        // the one registered. The model's current activity is not cleared here.
        super.onPause();
        final ActivityManager activityManager = ActivityManager.getInstance();
        // Afterwards getCurrentActivity returns null until another BaseRalrorelActivity resumes.
        activityManager.clearCurrentActivity();
    }

    @Override
    protected void onStop() {

        Log.i(TAG, "onStop");

        super.onStop();

    }

    /**
     * Returns whatever the superclass keeps across a configuration change; only logging is added.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {

        Log.i(TAG, "onRetainNonConfigurationInstance");

        return super.onRetainNonConfigurationInstance();
    }

   @Override
    public void onLowMemory() {

        Log.i(TAG, "onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onBackPressed(){

        Log.i(TAG, "onBackPressed");

        super.onBackPressed();
    }

    @Override
    public void onDetachedFromWindow(){

        Log.i(TAG, "onDetachedFromWindow");

        super.onDetachedFromWindow();
    }
}
