package com.ralrorel.ralrorel.helpers;

/**
 * The app's logging front over android.util.Log; a null tag is logged under the app's name.
 */
public class Log {
	private static final String DEFAULT_TAG = "Ralrorel";

	private static String tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" rather than passing null on to
		// android.util.Log.
		android.util.Log.v(tag(tag), String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag(tag), String.valueOf(msg));
	}
}
