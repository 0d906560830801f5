/*
 * Decides at launch where the app goes next. onCreate either shows the storage dialog, forwards
 * straight to the activity matching the model's restore mode, or, when that mode is NONE, runs
 * proceedState. proceedState logs device and date info, seeds default preferences and detects a
 * first run or a changed version, which restarts the app. On a regular run it posts a
 * NextActivityStarter, which picks tutorial or login, records the restore mode, starts that
 * activity and finishes the splash. A static SplashStates value, shared by every instance, stops
 * the sequence from starting twice before the previous run has finished.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.SDcardAlertDialog;
import com.lanlenex.DeviceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity
	extends AppActivity
{
	private static final String				TAG		= "SplashActivity";

	/**
	 * Static, so it outlives one splash instance; proceedState acts only from CREATED or
	 * ACTION_FINISHED, so while ACTION_STARTED a second onCreate does nothing.
	 */
	private static         SplashStates		state	= SplashStates.CREATED;

	/**
	 * Static so the static helpers and NextActivityStarter can reach it; it is set in onCreate, so
	 * none of them may run before onCreate.
	 */
	private static AOSModel model = null;
	
	/**
	 * Set by saveDefaultSettings when the FirstRun key or the stored version is missing or
	 * differs; proceedState reads it right after and restarts the app instead of moving on.
	 */
	private boolean first_run = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		model = AOSModel.getInstance(getApplicationContext());
		// When the model reports internal storage nothing proceeds; the model gets this activity
		// as current before the dialog is built, and the static isShown flag is reset first.
		if (model.isInternalStorage())
		{
			Log.e(TAG, "sdacrd (splash) SDCARD not found");
			model.setCurrentActivity(this);
			setContentView(R.layout.splash);
			SDcardAlertDialog.isShown = false;
			model.onSDCardUnmounted().show();
		}
		else
		{
			Intent next = null;
			Log.v(TAG, "redirect on " + model.getRestoreMode());
			// Only NONE runs the splash sequence; TUTORIAL, LOGIN and BROWSER jump straight to
			// their activity without finishing this one, and any other mode leaves next null so
			// nothing starts.
			if (model.getRestoreMode() == AOSModel.AppRestoreMode.NONE)
			{
				// proceedState runs before setContentView; on a regular run it only posts the
				// starter, which runs after onCreate returns, so the layout is already set by
				// then.
				proceedState();
				setContentView(R.layout.splash);
				Log.w(TAG, String.format("onCreate %s", this.toString()));
				Log.v(TAG, "App in use");
				model.refreshSettings();
			}
			else if (model.getRestoreMode() == AOSModel.AppRestoreMode.TUTORIAL)
			{
				next = new Intent(this, TutorialActivity.class);
			}
			else if (model.getRestoreMode() == AOSModel.AppRestoreMode.LOGIN)
			{
				next = new Intent(this, LoginActivity.class);
			}
			else if (model.getRestoreMode() == AOSModel.AppRestoreMode.BROWSER)
			{
				next = new Intent(this, TabViewActivity.class);
			}
			
			if (next != null)
			{
				startActivity(next);
			}
			
			Log.i(TAG, "R.string.app_name = " + getString(R.string.app_name));
			Log.i(TAG, "R.string.magic_folder = " + getString(R.string.magic_folder));
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.w(TAG, String.format("onStart %s", this.toString()));
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", this.toString()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Points the model's current activity at this instance each time it comes to the front.
		model.setCurrentActivity(this);
		Log.w(TAG, String.format("onResume %s", this.toString()));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.w(TAG, String.format("onPause %s", this.toString()));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.w(TAG, String.format("onStop %s", this.toString()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.w(TAG, String.format("onDestroy %s", this.toString()));
	}
	
	@Override
	public void onBackPressed()
	{
		Log.w(TAG, "onBackPressed()");
		this.finish();
		model.setState(AOSModel.START);
	}

	private boolean proceedState()
	{
		boolean result = false;
		// ACTION_FINISHED resets to CREATED and recurses once so the sequence runs again; the
		// outer call still returns false even if the inner one started the action, and
		// ACTION_STARTED falls through doing nothing.
		if (state == SplashStates.CREATED)
		{
			logDeviceInfo();
			logDateFormats(getApplicationContext());
			// Any exception is only printed, and first_run keeps whatever value it had reached, so
			// the flow still continues.
			try						{saveDefaultSettings();} 
			catch(Exception e)		{e.printStackTrace();}
			
			if (!first_run)
			{
				// A Handler built with no arguments uses the calling thread's looper, here the
				// main thread, so the starter runs after onCreate returns instead of inline.
				Handler splashHandler = new Handler();
				splashHandler.post(new NextActivityStarter(this));

				// Set right after posting so a second onCreate before the starter runs cannot post
				// it again.
				setState(SplashStates.ACTION_STARTED);
				result = true;
			}	
			else
			{
				// first run or changed version: restart the application
				Log.w(TAG, "FirstRun");
				Log.w(TAG, "FirstRun");
				Log.w(TAG, "FirstRun");
				Log.w(TAG, "FirstRun");
				AOSModel.RestartApp(this);
			}
		}
		else if (state == SplashStates.ACTION_FINISHED)
		{
			setState(SplashStates.CREATED);
			proceedState();
		}
		return result;
	}
    
    private void saveDefaultSettings()
    {
    	Log.w(TAG, "saveDefaultSettings");
    	SharedPreferences preferences;
		// model is null only if onCreate has not set it; the fallback reads the default
		// preferences from the application context.
		if (model != null)
			preferences = model.getAppPreffs();
		else 
			preferences = AOSModel.getDefaultAppPreffs(getApplicationContext());
    	SharedPreferences.Editor editor = preferences.edit();
    	
		// FirstRun is written once and never cleared here, so this check sets first_run only on a
		// fresh preference store.
		if (!preferences.contains("FirstRun")) 
		{
        	editor.putBoolean("FirstRun", true);
			first_run = true;
			Log.w(TAG, "FIRS RUN DETECTED");
			Log.w(TAG, "FIRS RUN DETECTED");
			Log.w(TAG, "FIRS RUN DETECTED");
			Log.w(TAG, "FIRS RUN DETECTED");
        	editor.commit();
        }
		else
		{
    		Log.w(TAG, "REGULAR RUN DETECTED");
    		Log.w(TAG, "REGULAR RUN DETECTED");
    		Log.w(TAG, "REGULAR RUN DETECTED");
		}

        // If the package lookup fails the code stays 0 and the name null, so the stored string
        // becomes "0null"; for versionCode 12 and versionName "1.3" it is "121.3".
        int currentVersion = 0;
        String fullVersionName = null;
        try 
        {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			fullVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        if (!preferences.contains("version")) 
		{	
        	editor.putString("version", new StringBuilder().append(currentVersion).append(fullVersionName).toString());
			first_run = true;
        	Log.w(TAG, "MISING VERSION");
			Log.w(TAG, "MISING VERSION");
			Log.w(TAG, "MISING VERSION");
			Log.w(TAG, "New version " + currentVersion + fullVersionName);
			editor.commit();
        }
        else
        {
        	String savedVerStr = preferences.getString("version", "");
    		// Built the same way as the stored value, code and name joined with no separator, so
    		// any change of either counts as a new version and forces a restart.
    		if (!savedVerStr.equals(Integer.toString(currentVersion) + fullVersionName))
    		{
    			first_run = true;
    			Log.w(TAG, "INCORRECT VERSION");
    			Log.w(TAG, "INCORRECT VERSION");
    			Log.w(TAG, "INCORRECT VERSION");
    			Log.w(TAG, "Saved version " + savedVerStr);
    			Log.w(TAG, "Current version " + currentVersion + fullVersionName); 
    			editor.putString("version", new StringBuilder().append(currentVersion).append(fullVersionName).toString());
    			editor.commit();
    		}
    		else
    		{
    			Log.w(TAG, "VERSION OK");
    			Log.w(TAG, "VERSION OK");
    			Log.w(TAG, "VERSION OK");
    			Log.w(TAG, "Current version " + savedVerStr);        		        			
    		}
        }
        
		// Defaults are added only for absent keys, so values the user changed are kept; they share
		// the editor with any earlier puts and are all written by the commit below.
		if (!preferences.contains("ShowTutorial")) 		{editor.putBoolean("ShowTutorial", 				true);}
		if (!preferences.contains("SineInAutomaticaly")) 	{editor.putBoolean("SineInAutomaticaly",			true);}
		if (!preferences.contains("ListFoldersFirst"))	{editor.putBoolean("ListFoldersFirst", 			true);}
		if (!preferences.contains("UseWiFiOnly")) 		{editor.putBoolean("UseWiFiOnly", 				false);}
		if (!preferences.contains("PhotoSync")) 			{editor.putBoolean("PhotoSync", 					false);}
		if (!preferences.contains("PhotoSyncRun")) 		{editor.putBoolean("PhotoSyncRun", 				true);}
		if (!preferences.contains("DisableSyncInRoaming"))
										 				{editor.putBoolean("DisableSyncInRoaming", 		false);}
		if (!preferences.contains("CacheSize")) 			{editor.putInt("CacheSize", 						MainPreferenceActivity.DEFAULT_CACHE_SIZE);}
		
		editor.commit();
        		
		try
		{
			Log.i(TAG, "FIRST RUN " + preferences.getBoolean("FirstRun", true));
			Log.i(TAG, "SHOW_TUTORIAL " + preferences.getBoolean("ShowTutorial", true));
			Log.i(TAG, "SIGNIN_AUTOMATIC " + preferences.getBoolean("SineInAutomaticaly", true));
			Log.i(TAG, "LISTFOLDERS_FIRST " + preferences.getBoolean("ListFoldersFirst", true));
			Log.i(TAG, "USE_WIFIONLY " + preferences.getBoolean("UseWiFiOnly", true));
			Log.i(TAG, "DISABLESYNC_INROAMING " + preferences.getBoolean("DisableSyncInRoaming", true));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	private static void logDeviceInfo()
	{
		// Relies on model already being set by onCreate; the device helper and its display are
		// each null-checked before use.
		DeviceHelper DH = model.getDeviceHelper();
		Log.w(TAG, "device is " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
		if (DH != null)
		{
			Log.i(TAG, "isTablet = " + DH.isTablet());
			Log.i(TAG, "hasCamera = " + DH.hasCamera());
			Log.i(TAG, "ConnectionType = " + DH.currentConnectionType());		
			Display mainDisplay = DH.mainScreenResolution();
			if (mainDisplay != null)
			{
				Log.i(TAG, "orientation = " + mainDisplay.getOrientation());
				Log.i(TAG, "resolution = " + mainDisplay.getWidth() + "x" + mainDisplay.getHeight());
			}
		}
	}
	
	private static void logDateFormats(Context _context)
	{
		// Formats the current time through each locale format of the given context and each JVM
		// default format, only for logging.
		Log.w("date ",DateFormat.getDateFormat(_context).format(new Date()));
		Log.w("date long ",DateFormat.getLongDateFormat(_context).format(new Date()));
		Log.w("date medium ",DateFormat.getMediumDateFormat(_context).format(new Date()));
		Log.w("date time ",DateFormat.getTimeFormat(_context).format(new Date()));
		
		Log.w("simple date ",SimpleDateFormat.getDateInstance().format(new Date()));
		Log.w("simple date time ",SimpleDateFormat.getDateTimeInstance().format(new Date()));
		Log.w("simple time ",SimpleDateFormat.getTimeInstance().format(new Date()));
		Log.w("simple ",SimpleDateFormat.getInstance().format(new Date()));
	}

	/**
	 * Static, so a change here is seen by every splash instance and by the starter.
	 */
	private static void setState(SplashStates _state)
	{
		Log.i(TAG, String.format("State changed from %s to %s.", state.toString(), _state.toString()));
		state = _state;
		
	}
	
	/******************************************************************************
	*
		Starts the next activity after the splash screen
	*
	******************************************************************************/
	static class NextActivityStarter
		implements Runnable
	{
		/**
		 * Cleared at the end of a successful run so the runnable no longer holds the finished
		 * activity.
		 */
		SplashActivity splashActivity = null;
	
		public NextActivityStarter(SplashActivity activity)
		{
			splashActivity = activity;
		}

		
		@Override
		public void run()
		{
			Log.w(TAG, "run()");
			// Storage is checked again because it may have been removed between posting and
			// running; the state goes back to CREATED so a later splash runs the sequence again.
			if (model.isInternalStorage())
			{
				Log.e(TAG, "sdacrd (splash) SDCARD not found");
				model.onSDCardUnmounted().show();
				SplashActivity.setState(SplashStates.CREATED);
			}
			else
			{
				Intent next = null;
				SharedPreferences preferences = model.getAppPreffs();
			
				// FirstShowTutorial defaults to true, so the first launch always goes to the
				// tutorial and the flag is then stored false; it is separate from the ShowTutorial
				// setting.
				if (preferences.getBoolean("FirstShowTutorial", true))
				{	
					next = new Intent(AOSModel.getContext(), TutorialActivity.class);
					SharedPreferences.Editor e = preferences.edit();
					e.putBoolean("FirstShowTutorial", false);
					e.commit();
					Log.w(TAG, "FIRST_SHOW_TUTORIAL");
				}
				
				// With ShowTutorial stored true and a saved Login, next stays null and the mode
				// becomes TUTORIAL, but the block below then picks the login screen and overwrites
				// the mode with LOGIN.
				if (	next == null &&
						preferences.contains("ShowTutorial") && 
						preferences.getBoolean("ShowTutorial", true)
					)
				{
					if (preferences.getString("Login", "").equals(""))
					{
						next = new Intent(AOSModel.getContext(), TutorialActivity.class);
					}
					model.setRestoreMode(AOSModel.AppRestoreMode.TUTORIAL);
				}
				
				if (next == null)
				{
					next = new Intent(AOSModel.getContext(), LoginActivity.class);
					model.setRestoreMode(AOSModel.AppRestoreMode.LOGIN);
				}
				
				// State becomes ACTION_FINISHED only after start and finish, so the next splash
				// instance reruns the whole sequence.
				splashActivity.startActivity(next);
				splashActivity.finish();
				SplashActivity.setState(SplashStates.ACTION_FINISHED);
				
				model.clearUnpinned();
				splashActivity = null;
			}
		}
		
		/**
		 * Runnable that hands control to AOSModel.exit when run.
		 */
		static class AppCloser
			implements Runnable
		{
			@Override
			public void run()
			{
				AOSModel.exit();	
			}
		}		
	}
	
	/**
	 * Steps of the splash sequence kept in the static state: CREATED until the starter is posted,
	 * ACTION_STARTED until it has launched the next screen, then ACTION_FINISHED.
	 */
	public enum SplashStates
	{
		CREATED,
		ACTION_STARTED,
		ACTION_FINISHED,		
	}
}
