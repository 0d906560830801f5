/*
 * Handles connectivity broadcasts. It reads the no-connectivity extra from the intent, logs the
 * active and mobile network types, and reports the result to the shared AOSModel. A change of
 * network type is sent as a disconnect followed by a connect, using the type name kept from the
 * previous broadcast. Any exception inside the handler is caught and ignored.
 */
package com.ralrorel.ralrorel.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
private static final String TAG = "NetworkChangeReceiver";
	/**
	 * Static, so both values persist across calls and receiver instances within the process.
	 */
	private static boolean no_connectivity_old = false;	
	private static String previousNetworkType = "";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			
			AOSModel model = AOSModel.getInstance();
			
			ConnectivityManager connectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean no_connectivity = false;
			// The extra is read only when present; without it no_connectivity stays false and the
			// broadcast is handled as connected.
			if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
			{
				Bundle b = intent.getExtras();
				if(b!=null && b.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
					no_connectivity = b.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
			}

			StringBuilder sb = new StringBuilder();
			sb.append("Active Network Type : ");
			if(activeNetInfo!=null)
				sb.append(activeNetInfo.getTypeName());
			else
				sb.append("NULL");
			sb.append("\nMobile Network Type : ");
			if(mobNetInfo!=null)
				sb.append(mobNetInfo.getTypeName());
			else
				sb.append("NULL");
			sb.append("\nno_connectivity : ");
			sb.append(no_connectivity);
			
			// The state line is logged only when connectivity differs from the previous broadcast.
			if (no_connectivity != no_connectivity_old)
			{
				sb.append("\nstate : ");
				if(no_connectivity)
				{
					sb.append("Disconnected");
				}
				else
				{
					sb.append("Connected");
				}
			}
			no_connectivity_old = no_connectivity;
			Log.w(TAG, sb.toString());

			
			if (no_connectivity)
			{
				model.onNetworkDisconnected();
			}
			else
			{
				// Example: previous type "WIFI", now "MOBILE", so the model gets
				// onNetworkDisconnected then onNetworkConnected. The stored type starts as "", so
				// the first connected broadcast also sends a disconnect first.
				if(!previousNetworkType.equals(activeNetInfo.getTypeName()))
					model.onNetworkDisconnected();
				
				model.onNetworkConnected();
			}

			// The type is remembered only when there is an active network.
			if (activeNetInfo != null)
				previousNetworkType = activeNetInfo.getTypeName();
							
		} catch (Exception e) {
		}
	}
}
