/*
 * Answers device questions from a Context: which display is the default, whether the screen is
 * tablet-sized, the current connection type through NetworkUtilities, and whether the camera
 * feature is declared.
 */
package com.lanlenex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceHelper {
	private Context context;
	
	private static final int MINWIDTH = 1024;
	private static final int MINHEIGHT = 600;
	
	public DeviceHelper (Context _context) {
		context = _context;
	}
	
	public Display mainScreenResolution() {
		Display display = null;
		WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
		if (wm != null) {
			display = wm.getDefaultDisplay();
		}
		return display;
	}

	/**
	 * In rotations 90 and 270 the screen needs a width of at least 1024 and a height of at least
	 * 600. Otherwise the thresholds swap, so a portrait 600x1024 screen also counts as a tablet.
	 * Returns false when no WindowManager is available.
	 */
	public boolean isTablet() {
		boolean isTab = false;
		Display mainScreen = mainScreenResolution();
		if (mainScreen != null)
		{
			int rotation = mainScreen.getOrientation();
			if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
			{
				if ((mainScreen.getHeight() >= MINHEIGHT) && (mainScreen.getWidth() >= MINWIDTH))
					isTab = true;
			}
			else {
				if ((mainScreen.getHeight() >= MINWIDTH) && (mainScreen.getWidth() >= MINHEIGHT))
					isTab = true;
			}
		}
		return isTab;
	}
	
	/**
	 * Wi-Fi takes priority. When the device is online without Wi-Fi, is3gConnected chooses between
	 * TYPE_3G and CELL; otherwise the result stays NONE.
	 */
	public ConnectionType currentConnectionType () {
		ConnectionType result = ConnectionType.NONE;
		
		NetworkUtilities nu = new NetworkUtilities(context);
		if (nu != null) {
			if (nu.isWifiConnected()) {
				result = ConnectionType.WIFI;
			}
			else {
				if (nu.isOnline()) {
					result = nu.is3gConnected() ? ConnectionType.TYPE_3G : ConnectionType.CELL;
				} 
			}
		}
		
		return result;
	}

	
	public boolean hasCamera() {
		boolean result = false;
		
		PackageManager pManager = context.getPackageManager();
		if (pManager != null) {
			result = pManager.hasSystemFeature("android.hardware.camera");
		}
		
		return result;
	}
}
