/*
 * Loads bitmaps from app resources or image files, downsampling them while decoding so the longest
 * side lands near a size limit, then optionally scaling or rotating them. The resource and file
 * loaders both go through getScale, which reads only the image bounds, and then through
 * decodeBitmapStream, which decodes with the chosen sample size. The screen sizes come from
 * DeviceInfoHelper, whose static values are filled only by its reviewScreenProperties, so that
 * call should come before createMaximumProportionateBitmap. createMaximumProportionateBitmap and
 * LoadImageFromFile recycle the bitmap they started from once a distinct replacement has been
 * made.
 */
package com.ralrorel.ralrorel.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

	private static final String TAG = "BitmapHelper";

	/**
	 * Master switch for EXIF correction; LoadImageFromFile also needs its rotate argument to be
	 * true before any rotation happens.
	 */
	private static final boolean ROTATE_ACCORDING_TO_EXIF = true;

	/**
	 * Decodes a resource downsampled toward the cached screen's longer side, then scales it so its
	 * longer side equals the display's shorter side times scaleFactor. Example: display 720x1280,
	 * decoded 1000x800, scaleFactor 1.0 gives k = 720/1000 = 0.72 and a 720x576 result.
	 */
	public static Bitmap createMaximumProportionateBitmap(Context appContext,
			int resourceId, double scaleFactor) {
		Log.i(TAG, "createMaximumProportionateBitmap scaleFactor = "
				+ scaleFactor);
		Log.i(TAG, "screen height = " + DeviceInfoHelper.getScreenHeight()
				+ " width = " + DeviceInfoHelper.getScreenWidth());
		Bitmap resBmp = null;
		Bitmap bmp = null;
		// Uses DeviceInfoHelper's cached sizes; before reviewScreenProperties runs they are 0, so
		// maxSize is 0 and getScale leaves the sample size at 1.
		int maxSize = Math.max(DeviceInfoHelper.getScreenHeight(),
				DeviceInfoHelper.getScreenWidth());

		Log.i(TAG, "maxSize = " + maxSize);

		bmp = decodeResource(appContext, resourceId, maxSize);
		Log.i(TAG, "bmp height = " + bmp.getHeight() + " width = "
				+ bmp.getWidth());
		try {
			WindowManager wm = (WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Reassigned from the live display only for the log line; the scaling below reads the
			// display directly.
			maxSize = Math.max(display.getHeight(), display.getWidth());

			Log.i(TAG, "maxSize = " + maxSize);

			// Fitting the longer bitmap side to the shorter screen side keeps the image inside the
			// screen in either orientation.
			float k = Math.min(display.getWidth(), display
					.getHeight())
					/ (float) Math.max(bmp.getWidth(), bmp.getHeight());
			k = (float) (k * scaleFactor);
			Log.i(TAG, "result scale factor k = " + k);
			resBmp = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * k), (int) (bmp.getHeight() * k),
					true);
		} finally {
			try {
				// createScaledBitmap may return the source itself when the size is unchanged
				if (bmp != null && bmp != resBmp)
					bmp.recycle();
			} catch (Exception e) {
				// recycling failures are ignored
			}
		}
		return resBmp;
	}

	/**
	 * Refreshes the cached screen size first, then stretches the resource to that size times
	 * scaleFactor without keeping its aspect ratio; a 1080x1920 screen with 0.5 asks for 540x960.
	 */
	public static Bitmap scaledBitmap(Context appContext, int resourceId,
			double scaleFactor) {
		DeviceInfoHelper.reviewScreenProperties(appContext);
		return scaledBitmap(appContext, resourceId, (int) (DeviceInfoHelper
				.getScreenWidth() * scaleFactor), (int) (DeviceInfoHelper
				.getScreenHeight() * scaleFactor));
	}

	/**
	 * Decodes the resource at full size and stretches it to exactly width by height; if scaling
	 * throws, the unscaled bitmap is returned, and a failed decode yields null.
	 */
	public static Bitmap scaledBitmap(Context appContext, int resourceId,
			int width, int height) {
		Log.i(TAG, "scaledBitmap()");
		Bitmap bmp = null;
		bmp = createSimpleBitmapFromResource(appContext, resourceId);
		if (bmp != null) {
			try {
				bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			} catch (Exception e) {
				Log.w(TAG,
						"cannot create scaled bitmap - return not scaled");
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "bmp == null");
		}
		return bmp;
	}

	/**
	 * Decodes the resource with default options and no downsampling; decode exceptions are logged
	 * and give null.
	 */
	public static Bitmap createSimpleBitmapFromResource(Context appContext,
			int resourceId) {
		Bitmap bmp = null;
		Log.i(TAG, "createSimpleBitmapFromResource()");
		if (appContext == null) {
			Log.i(TAG, "appContext == null");
		}
		Resources res = appContext.getResources();
		if (res != null) {
			try {
				bmp = BitmapFactory.decodeResource(res, resourceId);
				Log.i(TAG, "createSimpleBitmapFromResource() " + bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bmp == null) {
				Log.i(TAG, "cannot decode resource bmp == null");
			}
		} else {
			Log.i(TAG, "resources == null");
		}
		return bmp;
	}

	/**
	 * Decodes the file downsampled toward maxSize and, when rotate is set, redraws it through a
	 * matrix built from the EXIF orientation tag. Returns null if the file cannot be read or
	 * decoded.
	 */
	public static Bitmap LoadImageFromFile(String filePath, int maxSize,
			boolean rotate) {
		Log.i(TAG, String.format("LoadImageFromFile(%s, %d)", filePath,
				maxSize));
		Bitmap sourceBitmap = decodeFile(new File(filePath), maxSize);
		if (sourceBitmap != null) {
			Log.i(TAG, String.format("sizes height = %d width = %d",
					sourceBitmap.getHeight(), sourceBitmap.getWidth()));
		} else {
			Log.w(TAG, "sourceBitmap == null");
		}
		if (ROTATE_ACCORDING_TO_EXIF == true && rotate == true && sourceBitmap != null) {
			Matrix matrix = new Matrix();
			float rotation = rotationForImage(filePath);
			int orientation = orientationForImage(filePath);
			Log.w(TAG, "orientation = " +
	                orientation
	                + " rotation = " + rotation);
			// Images tagged NORMAL, untagged, or with an unreadable tag skip the extra full-size
			// copy.
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
				// preScale post-multiplies the matrix, so the mirroring set below is applied to
				// the pixels before this rotation.
				matrix.preRotate(rotation);
				if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
					matrix.preScale(-1, 1);
				}
				if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
					matrix.preScale(-1, 1);
				}
				if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
					matrix.preScale(1, -1);
				}
				if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
					matrix.preScale(1, -1);
				}
				// createBitmap with a matrix makes a new bitmap with the rotated bounds, so the
				// source is recycled only after the new one exists.
				Bitmap resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, true);
				if (resizedBitmap != null) {
					Log.i(TAG, String.format("sizes height = %d width = %d",
							resizedBitmap.getHeight(), resizedBitmap.getWidth()));
					sourceBitmap.recycle();
					sourceBitmap = resizedBitmap;
				} else {
					Log.w(TAG, "resizedBitmap == null");
				}
			}
		}

		return sourceBitmap;
	}

	/**
	 * Reads the EXIF orientation tag and turns it into degrees through exifOrientationToDegrees;
	 * an unreadable file gives 0.
	 */
	public static float rotationForImage(String path) {
		float rotation = 0.0f;
		try {
			ExifInterface exif = new ExifInterface(path);
			int exifRotation = (int) exifOrientationToDegrees(exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL));
			rotation = exifRotation;
		} catch (IOException e) {
			Log.e(TAG, "Error checking exif", e);
		}
		return rotation;
	}
	
	/**
	 * Returns the raw EXIF orientation code, forcing values outside NORMAL..ROTATE_270 and read
	 * failures to NORMAL, so callers see only the eight defined codes.
	 */
	public static int orientationForImage(String path) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			ExifInterface exif = new ExifInterface(path);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			orientation = exifOrientation;
			if (orientation < ExifInterface.ORIENTATION_NORMAL || orientation > ExifInterface.ORIENTATION_ROTATE_270) {
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error checking exif", e);
		}
		return orientation;
	}

	/**
	 * Maps each orientation code to the rotation it needs; each mirrored code shares a rotation
	 * with a plain one (TRANSPOSE 90, FLIP_VERTICAL 180, TRANSVERSE 270), and FLIP_HORIZONTAL,
	 * like NORMAL, gets 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
				|| exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180
				|| exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
				|| exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE) {
			return 270;
		}
		return 0;
	}

	/**
	 * Reads the bounds and decodes from the same resource stream, rewinding between the two passes
	 * with reset; any exception is logged and gives null.
	 */
	private static Bitmap decodeResource(Context appContext, int resourceId,
			int maxSize) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			try {
				TypedValue value = new TypedValue();
				is = appContext.getResources().openRawResource(resourceId, value);
				int scale = getScale(is, maxSize);
				is.reset();
				bm = decodeBitmapStream(is, scale);
			} finally {
				if (is != null)
					is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "decodeResource  - error");
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Opens the file twice because the bounds pass consumes the first stream, which is closed
	 * before the second opens. An IOException gives null.
	 */
	private static Bitmap decodeFile(File f, int maxSize) {
		Bitmap result = null;
		try {
			int scale = 1;
			FileInputStream file = new FileInputStream(f);
			try {
				scale = getScale(file, maxSize);
			} finally {
				file.close();
			}

			file = new FileInputStream(f);
			try {
				result = decodeBitmapStream(file, scale);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "decodeFile  - IOException error");
		}
		return result;
	}

	/**
	 * Returns a power-of-two sample size from a bounds-only decode, rounding log2 of the size
	 * ratio to the nearest integer. Example: longest side 4000 with maxSize 1280 gives
	 * log(0.32)/log(0.5), about 1.64, which rounds to 2, so scale is 4 and the decoded side is
	 * 1000. A longest side of 1500 gives about 0.23, which rounds to 0, so scale is 1.
	 */
	private static int getScale(InputStream imgStream, int maxSize) {
		int scale = 1;
		try {
			BitmapFactory.Options imgOptions = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled; no pixels are allocated.
			imgOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(imgStream, null, imgOptions);
			if (maxSize > 0
					&& (imgOptions.outHeight > maxSize || imgOptions.outWidth > maxSize)) {
				// Find the correct scale value. It should be the power of
				// 2.
				// Round the bounds to the nearest power of two.
				int logScale = (int) Math.round(Math.log(maxSize
						/ ((double) Math.max(imgOptions.outHeight,
								imgOptions.outWidth)))
						/ Math.log(0.5));
				scale = (int) Math.pow(2, logScale);
			}
		} catch (Exception e) {
			e.printStackTrace();
			scale = 1;
		}
		return scale;
	}

	/**
	 * inSampleSize keeps one pixel in every scale along each axis, so scale 4 gives a quarter of
	 * the width and the height; decode errors give null.
	 */
	private static Bitmap decodeBitmapStream(InputStream imgStream, int scale) {
		Bitmap bitmapResult = null;
		try {
			BitmapFactory.Options imgOptions = new BitmapFactory.Options();
			imgOptions.inSampleSize = scale;
			bitmapResult = BitmapFactory.decodeStream(imgStream, null,
					imgOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapResult;
	}

}
