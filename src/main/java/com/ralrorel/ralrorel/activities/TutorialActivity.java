/*
 * Shows a swipeable tutorial of four fixed pages in a SlowGallery and keeps it in step with a row
 * of dot buttons. Each page has a title, a body text and a decoded bitmap. onCreate builds the
 * page list and sizes the DotNavigator to it. It then wires syncing both ways: a gallery selection
 * checks the matching dot, and checking a dot slides the gallery, with a flag stopping the two
 * from driving each other. The adapter reads the activity's pages list, inflater and background
 * drawable, and onDestroy recycles the page bitmaps before dropping its references. The login
 * button opens LoginActivity and closes this screen; it is hidden when the launching intent
 * carries the hide action.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.widgets.DotNavigator;
import com.ralrorel.ralrorel.widgets.SlowGallery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppActivity {
	private static final String TAG = "TutorialActivity";
	/** define HIDE_SIGNIN_BUTTON_ACTION as action for intnet that callback
	 * processed in onCrete method and set matching control visibility */
	public static String HIDE_SIGNIN_BUTTON_ACTION = "hide_signin_button_action";

	private Drawable tutorial_backgroundDrawable;
	private ArrayList<TutorialPageDesc> pages = null;
	private DotNavigator dotNavigator;
	private SlowGallery tutorialGallery;
	private Button loginButton;
	/**
	 * True only while the gallery's selection callback is pushing its position into the dot
	 * navigator; NavigatorOnCheckedChangeListener skips sliding the gallery while it is set, so a
	 * change that starts in the gallery does not bounce back into it.
	 */
	private boolean isGalleryChangeIndexProcessing;
	private LayoutInflater inflater;

	private TutorialAdapter tutorialAdapter;
	private NavigatorOnCheckedChangeListener navigatorOnCheckedChangeListener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);


		final boolean hideSignInButtonAction = HIDE_SIGNIN_BUTTON_ACTION
				.equals(getIntent().getAction());
		inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		// pages is null on a new instance, so the list is built here, before the navigator count
		// and the adapter below read it.
		if (pages == null)
			pages = initializeTutorialDescriptions();

		setContentView(R.layout.tutorial);

		dotNavigator = (DotNavigator) findViewById(R.id.tutorial_navigator);
		dotNavigator.setItemResId(R.drawable.dot_navigator_radiobutton);
		dotNavigator.setItemCount(pages.size());
		navigatorOnCheckedChangeListener = new NavigatorOnCheckedChangeListener(
				this);
		dotNavigator
				.setOnCheckedChangeListener(navigatorOnCheckedChangeListener);

		loginButton = (Button) findViewById(R.id.loginButton);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
		// screen does not shift when launched with HIDE_SIGNIN_BUTTON_ACTION.
		loginButton.setVisibility(hideSignInButtonAction ? View.INVISIBLE: View.VISIBLE);

		tutorialAdapter = new TutorialAdapter(TutorialActivity.this, pages);

		tutorialGallery = (SlowGallery) findViewById(R.id.tutorialGallery);
		tutorialGallery.setFlingVelocityXMultiplier(0);
		tutorialGallery.setAdapter(tutorialAdapter);
		tutorialGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				isGalleryChangeIndexProcessing = true;
				// The finally block resets the flag even if setCheckedItemIndex throws; otherwise
				// dot taps would stop moving the gallery for good.
				try {
					dotNavigator.setCheckedItemIndex(position);
				} finally {
					isGalleryChangeIndexProcessing = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialActivity.this,
						LoginActivity.class);
				startActivity(intent);
				// Finishing here takes the tutorial off the back stack, so pressing back in
				// LoginActivity does not return to it.
				finish();
			}
		});

		initializeBackground();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Decodes the pattern once; getView hands this same drawable to every page view instead of
	 * decoding it per page.
	 */
	private void initializeBackground() {
		final Bitmap resBmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.background_pattern);
		tutorial_backgroundDrawable = new BitmapDrawable(this.getResources(),
				resBmp);
	}

	@Override
	protected void onDestroy() {
		// The adapter is cleared before pages.clear() because its clear() walks pages to recycle
		// each bitmap; emptying pages first would leave the bitmaps unrecycled.
		if (tutorialAdapter != null)
			tutorialAdapter.clear();
		if (navigatorOnCheckedChangeListener != null) {
			navigatorOnCheckedChangeListener.clear();
			navigatorOnCheckedChangeListener = null;
		}
		tutorialGallery = null;
		loginButton = null;
		tutorialAdapter = null;
		dotNavigator = null;
		pages.clear();
		pages = null;
		tutorial_backgroundDrawable = null;
		inflater = null;
		super.onDestroy();
	}

	/**
	 * Builds the four pages in display order; each constructor decodes its image at once, so all
	 * four bitmaps stay in memory from onCreate until onDestroy.
	 */
	private ArrayList<TutorialPageDesc> initializeTutorialDescriptions() {
		Log.i(TAG, "page initialization started...");
		final ArrayList<TutorialPageDesc> res = new ArrayList<TutorialPageDesc>();
		Log.i(TAG, "page devices");
		res.add(new TutorialPageDesc(R.string.tutorial_page1_title,
				R.string.tutorial_page1_text, R.drawable.devices));
		Log.i(TAG, "page access");
		res.add(new TutorialPageDesc(R.string.tutorial_page2_title,
				R.string.tutorial_page2_text, R.drawable.access));
		Log.i(TAG, "page share");
		res.add(new TutorialPageDesc(R.string.tutorial_page3_title,
				R.string.tutorial_page3_text, R.drawable.share));
		Log.i(TAG, "page photosync");
		res.add(new TutorialPageDesc(R.string.tutorial_page4_title,
				R.string.tutorial_page4_text, R.drawable.photosync));
		Log.i(TAG, "... page initialization finished.");
		return res;
	}

	/**
	 * One tutorial page: string resource ids for title and text, resolved by the TextViews when
	 * bound, plus an image bitmap that is already decoded.
	 */
	private class TutorialPageDesc {
		int titleResourceId;
		int textResourceId;
		Bitmap imageBitmap;

		private TutorialPageDesc(int titleResourceId, int textResourceId,
				int imageResourceId) {
			Log.i(TAG, String.format("TutorialPageDesc(%d, %d, %d)",
					titleResourceId, textResourceId, imageResourceId));
			double k = 1;
			boolean isPortrait = DeviceInfoHelper
					.getScreenOrientation(getWindowManager()) == Configuration.ORIENTATION_PORTRAIT ? true
					: false;
			if (isPortrait) {
				k = 1;
				Log.i(TAG, "is Portrait k = " + k);
			} else {
				k = 0.75;
				Log.i(TAG, "is Lanscape k = " + k);
			}

			this.titleResourceId = titleResourceId;
			this.textResourceId = textResourceId;
			imageBitmap = BitmapFactory.decodeResource(
					TutorialActivity.this.getResources(), imageResourceId);

			Log.i(TAG, "imageBitmap height = " + imageBitmap.getHeight()
					+ " width = " + imageBitmap.getWidth());
		}
	}

	private class TutorialAdapter extends ArrayAdapter<TutorialPageDesc> {
		private boolean isClearing = false;
		private final Context context;

		public TutorialAdapter(Context context,
				List<TutorialPageDesc> objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public void clear() {
			//cleanup extra bitmaps from memory
			for (TutorialPageDesc pd : pages) {
				if (pd.imageBitmap != null)
					pd.imageBitmap.recycle();
			}
			super.clear();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView position = " + position);
			// Reuses the row the gallery passes back and inflates tutorial_item only when
			// convertView is null.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.tutorial_item, null);

			convertView.setBackgroundDrawable(tutorial_backgroundDrawable);

			TextView title = (TextView) convertView
					.findViewById(R.id.tutorial_title);
			// Page data is read from pages by position, not through getItem.
			if (title != null)
				title.setText(pages.get(position).titleResourceId);

			TextView text = (TextView) convertView
					.findViewById(R.id.tutorial_text);
			if (text != null)
				text.setText(pages.get(position).textResourceId);

			ImageView image = (ImageView) convertView
					.findViewById(R.id.tutorial_image);
			if (image != null)
				image.setImageBitmap(pages.get(position).imageBitmap);

			// Orientation is read again on every bind, so rows bound after a rotation get the
			// matching layout.
			DeviceInfoHelper.reviewScreenProperties(getContext());
			boolean isPortrait = DeviceInfoHelper
					.getScreenOrientation(getWindowManager()) == Configuration.ORIENTATION_PORTRAIT ? true
					: false;
			if (isPortrait) {
				Log.i(TAG, "Portrete");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				title.setLayoutParams(params);
				text.setLayoutParams(params);
			} else {
				Log.i(TAG, "Lanscape");
				// In landscape the title, text and image each get a centred fixed width of half
				// the screen minus 10; a screen width of 800 gives 400 - 10 = 390.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						DeviceInfoHelper.getScreenWidth() / 2 - 10,
						LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				title.setLayoutParams(params);

				text.setLayoutParams(params);
				image.setLayoutParams(params);
			}

			return convertView;
		}
	}

	static class NavigatorOnCheckedChangeListener implements
			RadioGroup.OnCheckedChangeListener {
		/**
		 * Held weakly so the listener attached to the navigator does not keep a destroyed activity
		 * reachable; get() returns null once cleared or collected.
		 */
		WeakReference<TutorialActivity> activityWR = null;

		public NavigatorOnCheckedChangeListener(TutorialActivity tutorialActivity) {
			activityWR = new WeakReference<TutorialActivity>(tutorialActivity);
		}

		public void clear() {
			activityWR.clear();
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			final RadioButton rb = (RadioButton) group
					.findViewById(checkedId);
			// The dot's position among the group's children is used as the gallery index, so the
			// third dot gives index 2.
			final int index = group.indexOfChild(rb);
			TutorialActivity tutorialActivity = activityWR.get();
			// Skipped while the gallery itself is updating the dots, and once the activity is
			// gone.
			if (tutorialActivity != null
					&& !tutorialActivity.isGalleryChangeIndexProcessing)
				tutorialActivity.tutorialGallery.slideToItem(index);
		}
	}
}
