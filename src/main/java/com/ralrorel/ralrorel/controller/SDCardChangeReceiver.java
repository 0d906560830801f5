/*
 * Reacts to storage broadcasts by logging the action, any read-only extra and the external storage
 * state. When the action is MEDIA_UNMOUNTED, it shows the model's SD card dialog.
 */
package com.ralrorel.ralrorel.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

public class SDCardChangeReceiver extends BroadcastReceiver {
	
	static private final String TAG = "SDCardChangeReceiver";  

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AOSModel model = AOSModel.getInstance();
			Log.w(TAG, intent.getAction()); 


			if (intent.hasExtra("read-only")) {
				boolean readonly = intent.getExtras().getBoolean("read-only");
				Log.w(TAG, "read-only = " + readonly);
			}

			// SDCard has been changed
			Log.w(TAG, "SDCard changed");

			String state = Environment.getExternalStorageState();
			Log.i(TAG, "ExternalStorageState = " + state);
			if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED") && model != null){
				Log.i(TAG, "sdcard (SDCardChangeReceiver) UNMOUNTED");
				model.onSDCardUnmounted().show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
