/*
 * Holds screen facts in static fields that reviewScreenProperties fills from a context, so width,
 * height and the portrait flag read 0, 0 and false until it has run. The other public methods
 * compute from their arguments on each call: orientation from the display's sides, dip to pixel
 * conversion, and a tablet test based on the screen diagonal. The status bar height is stored only
 * through its setter and starts at -1.
 */
package com.ralrorel.ralrorel.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.security.InvalidParameterException;

public class DeviceInfoHelper {
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	private static int screenWidth;
	private static int screenHeight;
	private static boolean _isPortrateMode;
	/**
	 * A value of -1 means no height has been set yet.
	 */
	private static int statusbarHeight = -1;

    /**
     * Scales the medium status bar height by density and rounds up; density 1.5 gives 37.5, so the
     * result is 38.
     */
    private static int getStatusbarHeight(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int)Math.ceil(MEDIUM_DPI_STATUS_BAR_HEIGHT * density);
    }
    
	private static String TAG = "DeviceInfoHelper";

	/**
	 * Must run before the getters are relied on, and again after a rotation, since the values are
	 * snapshots of the display at call time. A null context throws InvalidParameterException.
	 */
	public static void reviewScreenProperties(Context context)
			throws InvalidParameterException {

		if (context == null) {
			throw new InvalidParameterException("Context cannot be NULL!");
		}

	
		// Get screen sizes
		Display screen = ((WindowManager) context
				.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		DeviceInfoHelper.screenWidth = screen.getWidth();
		DeviceInfoHelper.screenHeight = screen.getHeight();
		// Taken from the resource configuration, not from comparing the width and height read
		// above.
		_isPortrateMode = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		Log.v(TAG, "Screen width: " + DeviceInfoHelper.screenWidth);
		Log.v(TAG, "Screen height: " + DeviceInfoHelper.screenHeight);
		Log.v(TAG, "is Portrate mode: " + _isPortrateMode + " "
				+ screen.getOrientation());
	}

	public static boolean IsPortrateMode() {
		return _isPortrateMode;
	}

	public static int getScreenWidth() {
		return DeviceInfoHelper.screenWidth;
	}

	public static int getScreenHeight() {
		return DeviceInfoHelper.screenHeight;
	}

	/**
	 * Reads the display on each call instead of using the cached fields.
	 */
	public static int getScreenOrientation(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		int orientation;
		// a square display counts as landscape
		if (display.getWidth() < display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}
	
	/**
	 * Converts using the context's density and truncates; 10.5 dip at density 1.5 is 15.75,
	 * returned as 15.
	 */
	public static int dip2Pixel(Context context, float dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, context.getResources().getDisplayMetrics());
	}

	/**
	 * Estimates the diagonal in inches and compares it with the threshold, inclusive; 2560x1600 at
	 * 320 dpi gives 8 and 5, a diagonal of about 9.43, which passes a 7.0 threshold. Any Throwable
	 * while reading the metrics gives false, and the size-class checks only log.
	 */
	public static boolean isTablet(Context context, double minimumScreenSizeForTablet) {
		try {
			Log.i(TAG, "minimum screen sixe for tablet " + minimumScreenSizeForTablet);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			Log.i(TAG, "dm.densityDpi: " + dm.densityDpi);


            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    Log.i(TAG,"screenSizeType = xlarge!");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    Log.i(TAG,"screenSizeType = large!");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    Log.i(TAG,"screenSizeType = normal!");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    Log.i(TAG,"screenSizeType = small!");
            } else {
                    Log.i(TAG,"screenSizeType = undefined...");
            }


            // Physical inches from the measured xdpi and ydpi; this diagonal is only logged.
            float screenWidth = dm.widthPixels/dm.xdpi;
			Log.i(TAG, "screenWidth: " + screenWidth + " = " + dm.widthPixels + "/" + dm.xdpi);
			float screenHeight = dm.heightPixels/dm.ydpi;
			Log.i(TAG, "screenHeight: " + screenHeight +  " = " + dm.heightPixels + "/" + dm.ydpi);

			double screenSize = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			
			Log.i(TAG, "screenSize = " + screenSize);

			// These overwrite the physical sizes above with the sizes at the density bucket's dpi;
			// e.g. 1280/320 and 800/320 give 4 and 2.5, a diagonal of about 4.72.
			screenWidth = (float) dm.widthPixels/dm.densityDpi;
			Log.i(TAG, "screenWidth: " + screenWidth + " = " + dm.widthPixels + "/" + dm.densityDpi);
			screenHeight = (float) dm.heightPixels/dm.densityDpi;
			Log.i(TAG, "screenHeight: " + screenHeight +  " = " + dm.heightPixels + "/" + dm.densityDpi);

			screenSize = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			
			Log.i(TAG, "screenSize = " + screenSize);

			boolean res = screenSize >= minimumScreenSizeForTablet;
			if(res){
				Log.w(TAG, "IS TABLET");
			} else {
				Log.w(TAG, "IS NOT TABLET");
			}

			return res;
		} catch (Throwable t) {
			Log.e(TAG, "Failed to compute screen size", t);
			return false;
		}
	}

    public static int getStatusbarHeight() {
        return statusbarHeight;
    }

    /**
     * Stores a height measured elsewhere without any range check.
     */
    public static void setStatusbarHeight(int newStatusbarheight) {
        statusbarHeight = newStatusbarheight;
    }
}
