package com.ralrorel.ralrorel.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SizeHelper {

	/**
	 * The input is in dp and the result is in pixels, truncated; for
	 * example, 10 at density 1.5 gives 15.
	 */
	public static int dp(int dip, Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}
	
	private SizeHelper() {}
}
