/*
 * Hosts the app's four tabs (magic folder, pinned, storage, settings) in a tablet layout and
 * forwards toolbar actions, back presses and the menu key to the activity the model reports for
 * the current tab. onCreate sizes the path panel and tab navigator from the model's UI info,
 * decides from screen width whether the action panel fits, adds the tabs and installs a change
 * listener. On each tab change the listener switches the model's browsing mode, clears
 * multiselection in the browser being entered, and rebuilds the action buttons and title. Action
 * buttons mirror items of the current activity's Menu: item ids are stored as button tags and read
 * back on click to call clickMenuItem.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.SDcardAlertDialog;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.BitmapsCache;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.widgets.TabNavigator;

import java.security.InvalidParameterException;

public class TabViewActivity extends AppTabActivity {
	// Constants declarations
	public static final String MagicTabID = "magicfolder";
	public static final String PinnedTabID = "pinned";
	public static final String StorageTabID = "storage";
	public static final String SettingsTabID = "settings";
	public static final int MagicID       =  0;
	public static final int PinnedID      =  1;
	public static final int StorageID     =  2;
	public static final int SettingsID    =  3;

	private final String TAG = "TabActivity";

	/**
	 * Static, so the last selected tag outlives a single activity instance until resetLastTabId
	 * puts it back to the magic folder.
	 */
	private static String lastTabId = MagicTabID;

	/**
	 * Set in onCreate; later callbacks such as onResume and refreshActionMenuPanel use it without
	 * a null check.
	 */
	private AOSModel model = null;

	private TabHost.TabSpec magicTab_Spec;
	private TabHost.TabSpec pinnedTab_Spec;
	private TabHost.TabSpec storageFolder_Spec;
	private TabHost.TabSpec settings_Spec;

	private TabNavigator tabNavigator;
	private ViewGroup actionPanel;
	private View actionButtonRefresh;
	private View actionButtonSearch;
	private View actionButtonCreate;
	private View actionButtonUpload;
	private FrameLayout pathPanel;
	private LinearLayout pathPanelControlsContainer;
	private TextView tabTitleTextView;
	private ProgressBar smallProgressBar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		DeviceInfoHelper.reviewScreenProperties(this);
		setContentView(R.layout.tabview_tablet);
		findViews();

		model = AOSModel.getInstance();
		// With no model instance the app is sent back to login and none of the tab setup below
		// runs.
		if (model == null) {
			AppHelper.reloginApp(this);
		} else {
			// Проинициализуем модель, если она еще не инициализирована
			if (model == null) {
				model = AOSModel.getInstance(getApplicationContext());
			}

			TabletUIHelper.UIInfo curUiInfo = model.getUIHelper().getUIInfo();

			// Установим настройки в панели табов для выбранного размера экрана
			tabNavigator.initialize(getTabHost(), model.getUIHelper().getUiSizeMode(), model);
			initializeFolderPanel(curUiInfo);

			// Проверим нехватку ширины для панели табов и при необходимости добавим пробелы в таббар.
			int minimumTabbarWidth = curUiInfo.getMinDisplayWidthWithActionPanel();
			// The action panel is shown only when the screen is at least as wide as the minimum
			// tab bar width; for example, a minimum of 800 on a 1280 px screen gives true, while a
			// 720 px screen gives false.
			boolean showActionPanel = ((minimumTabbarWidth <= DeviceInfoHelper.getScreenWidth())? true: false);
			Log.i(TAG, "Minimal tab bar width is " + minimumTabbarWidth);
			Log.i(TAG, "showActionPanel = "+showActionPanel);
			// Stored on the model because refreshActionMenuPanel reads it back through
			// HaveActionPanel() rather than from a field here.
			model.setHaveActionPanel(showActionPanel);

			if (showActionPanel) {
				TabNavigator.setSizeForAllButtons(actionPanel,
									curUiInfo.getActionButtonSize(),
									curUiInfo.getActionButtonSize(),
									curUiInfo.getActionButtonMargin(),
									0, 0, 0);

				actionPanel.setVisibility(View.VISIBLE);
			} else {
				actionPanel.setVisibility(View.GONE);
			}

			// The navigator switches to its special layout exactly when the action panel is
			// hidden.
			boolean needSpecialLayout = !showActionPanel;
			tabNavigator.setSpecialLayout(needSpecialLayout,
											DeviceInfoHelper.getScreenWidth(),
											curUiInfo);

			getResources();
			TabHost tabHost = getTabHost();  // The activity TabHost

			model.setTabActivity(this);

			Intent intent;  // Reusable Intent for each tab

			// Tabs are added in the order magic, pinned, storage, settings, so index 0 in
			// setCurrentTab is the magic folder tab. Their tags must match the ids that
			// getCurrentRalrorelActivity and the change listener compare against.
			intent = new Intent().setClass(this, MagicGroupActivity.class);

			magicTab_Spec = tabHost.newTabSpec(MagicTabID).setIndicator(
					getString(R.string.magic_folder), null).setContent(intent);

			tabHost.addTab(magicTab_Spec);

			intent = new Intent().setClass(this, PinnedGroupActivity.class);

			pinnedTab_Spec = tabHost.newTabSpec(PinnedTabID).setIndicator(
					getString(R.string.pinned), null).setContent(intent);

			tabHost.addTab(pinnedTab_Spec);

			intent = new Intent().setClass(this, StorageGroupActivity.class);

			storageFolder_Spec = tabHost.newTabSpec(StorageTabID).setIndicator(
					getString(R.string.storage), null).setContent(intent);

			tabHost.addTab(storageFolder_Spec);

			intent = new Intent().setClass(this, MainPreferenceActivity.class);

			settings_Spec = tabHost.newTabSpec(SettingsTabID).setIndicator(
					getString(R.string.settings), null).setContent(intent);

			tabHost.addTab(settings_Spec);

			tabHost.setCurrentTab(0);

			// Registered after setCurrentTab(0), so that initial selection is not reported to this
			// listener.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					Log.i("TAB changed", String.format("lastTab = {%s}, newTab = {%s}", lastTabId, tabId));
					// Repeat notifications for the tag already recorded are ignored, so search
					// mode and the panels are reset only on a real change.
					if (!lastTabId.equals(tabId)) {
						model.setSearchMode(false);
						lastTabId = tabId;

						tabNavigator.setSelected(tabId);

						if (tabId.equals(StorageTabID)) {
							model.setOnlineBrowsing();
							Activity browser = model.getOnlineBrowser();
							// The online browser may be a BoxListActivity, which is not cast to
							// FileBrowserActivity; any other browser has its multiselection
							// cancelled.
							if (browser != null && !(browser instanceof BoxListActivity)) {
								((FileBrowserActivity) browser).cancelMultiselection();
							}
						} else if (tabId.equals(PinnedTabID)) {
							model.setLocalBrowsing();
							FileBrowserActivity browser = (FileBrowserActivity) model.getLocalBrowser();
							if (browser != null) {
								browser.cancelMultiselection();
								// Entering the pinned tab reloads its list and calls
								// showFavorites(false) each time, in addition to cancelling
								// multiselection.
								browser.listRefresh(false, true);
								browser.showFavorites(false);
							}
						} else if (tabId.equals(MagicTabID)) {
							model.setMagicBrowsing();
							FileBrowserActivity browser = (FileBrowserActivity) model.getMagicBrowser();
							if (browser != null) {
								browser.cancelMultiselection();
							}
						} else if (tabId.equals(SettingsTabID)) {

						}

						// Runs after the model's browsing mode is switched, so
						// getCurrentRalrorelActivity resolves the browser of the new tab.
						refreshActionMenuPanel();
						refreshTabTitlePanel();
					}
				}
			});

			// The initial build covers only the action buttons; the title panel is first filled on
			// a tab change.
			refreshActionMenuPanel();

			tabNavigator.setSelected(lastTabId);
		}
	}

	public static void resetLastTabId() {
		lastTabId = MagicTabID;
	}

	/**
	 * Set panel params to acording model.curUiInfo.
	 */
	private void initializeFolderPanel(TabletUIHelper.UIInfo curUiInfo) {
		// The casts require pathPanel and smallProgressBar to sit in a LinearLayout and
		// pathPanelControlsContainer in a FrameLayout in tabview_tablet.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pathPanel.getLayoutParams();
		lp.height = curUiInfo.getPathPanelHeight();
		pathPanel.setLayoutParams(lp);

		tabTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, curUiInfo.getTitleFontSize());

		// The progress bar is two thirds of the panel height, truncated: a height of 61 gives
		// 40.67, so 40 px.
		int progressBarSize = (int)(curUiInfo.getPathPanelHeight() / 1.5);
		lp = (LinearLayout.LayoutParams)smallProgressBar.getLayoutParams();
		lp.height = progressBarSize;
		lp.width = progressBarSize;
		smallProgressBar.setLayoutParams(lp);

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)pathPanelControlsContainer.getLayoutParams();
		// A negative left margin of the bar size plus 2 shifts the controls container left; with a
		// 40 px bar the margin is -42.
		flp.setMargins(-(progressBarSize+2), 0, 0, 0);
		pathPanelControlsContainer.setLayoutParams(flp);
	}

	protected void refreshTabTitlePanel() {
		Activity activity = getCurrentRalrorelActivity();
		// When the current activity does not implement ITabActivityInformer, the title and
		// progress bar keep their previous state.
		if (activity!= null && activity instanceof ITabActivityInformer) {
			ITabActivityInformer tabInformer = (ITabActivityInformer) activity;
			tabTitleTextView.setText(tabInformer.getTabTitle());

			// INVISIBLE rather than GONE keeps the bar's space reserved, so the title does not
			// shift when refreshing starts or stops.
			smallProgressBar.setVisibility(tabInformer.IsRefreshing()? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void findViews() {
		// One listener instance serves all four buttons; it tells them apart only by the tag set
		// in initializeButton.
		ActionOnClickListener actionbuttonListener =  new ActionOnClickListener();

		tabNavigator = (TabNavigator) findViewById(R.id.tab_navigator);
		actionPanel = (ViewGroup)findViewById(R.id.actionPanel);
		actionButtonRefresh = findViewById(R.id.actionButtonRefresh);
		actionButtonSearch  = findViewById(R.id.actionButtonSearch);
		actionButtonCreate = findViewById(R.id.actionButtonCreate);
		actionButtonUpload = findViewById(R.id.actionButtonUpload);

		pathPanel = (FrameLayout)findViewById(R.id.pathPanel);
		pathPanelControlsContainer = (LinearLayout)findViewById(R.id.pathPanelControlsContainer);
		smallProgressBar = (ProgressBar) findViewById(R.id.smallProgressBar);
		tabTitleTextView = (TextView) findViewById(R.id.tabTitleTextView);

		actionButtonRefresh.setOnClickListener(actionbuttonListener);
		actionButtonSearch.setOnClickListener(actionbuttonListener);
		actionButtonCreate.setOnClickListener(actionbuttonListener);
		actionButtonUpload.setOnClickListener(actionbuttonListener);
	}

	public void refreshActionMenuPanel() {
		// Does nothing when onCreate decided the panel does not fit; otherwise every button starts
		// hidden and is shown only if the current activity is an IMenuPresenter with a non-null
		// menu whose onPrepareMenu returns true.
		if (model.HaveActionPanel()) {
			final IMenuPresenter menuHelper;

			boolean showRefreshButton = false;
			boolean showCreateButton  = false;
			boolean showUploadButton  = false;
			boolean showSearchButton  = false;

			Activity activity = getCurrentRalrorelActivity();
			if (activity != null && activity instanceof IMenuPresenter) {
				menuHelper = (IMenuPresenter)activity;
				Menu tmpMenu = menuHelper.getMenu();
				if (tmpMenu != null) {
					boolean showMenu = menuHelper.onPrepareMenu();
					if (showMenu) {
						showRefreshButton = initializeButton(actionButtonRefresh, tmpMenu, R.id.refresh);
						boolean isSync = model.isSyncInProgress();
						Log.d("Item [refreshButton] in menu: ", Boolean.toString(showRefreshButton));
						// The refresh slot falls back when the refresh item is absent or hidden:
						// stop_sync while a sync is running, sync otherwise, and the button's tag
						// is overwritten with whichever item is found.
						if (!showRefreshButton) {
							if (isSync) {
								showRefreshButton = initializeButton(actionButtonRefresh, tmpMenu, R.id.stop_sync);
							} else {
								showRefreshButton = initializeButton(actionButtonRefresh, tmpMenu, R.id.sync);
							}
						}

						showSearchButton = initializeButton(actionButtonSearch, tmpMenu, R.id.search);
						// Создание папки
						showCreateButton = initializeButton(actionButtonCreate, tmpMenu, R.id.create_new_folder);
						// Выбор файла для загрузки
						showUploadButton = initializeButton(actionButtonUpload, tmpMenu, R.id.add_item);
					}
				}
			}

			actionButtonRefresh.setVisibility(showRefreshButton? View.VISIBLE : View.GONE);
			actionButtonSearch.setVisibility( showSearchButton? View.VISIBLE : View.GONE);
			actionButtonCreate.setVisibility( showCreateButton? View.VISIBLE : View.GONE);
			actionButtonUpload.setVisibility( showUploadButton? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns null for an unknown tag or when the model has no browser registered for the tab.
	 */
	private Activity getCurrentRalrorelActivity() {
		Activity resActivity = null;

		String tabId = getTabHost().getCurrentTabTag();
		if (tabId.equals(StorageTabID)) {
			resActivity = model.getOnlineBrowser();
		} else if (tabId.equals(PinnedTabID)) {
			resActivity = (FileBrowserActivity) model.getLocalBrowser();
		} else if (tabId.equals(MagicTabID)) {
			resActivity = (FileBrowserActivity) model.getMagicBrowser();
		} else if (tabId.equals(SettingsTabID)) {
			// The settings tab has no model browser, so the hosted tab content activity is
			// returned instead.
			resActivity = getCurrentActivity();
		}

		return resActivity;
	}

	/**
	 * The tag is set whenever the item exists, even if hidden, but the icon is loaded only for a
	 * visible ImageButton; the return value is the item's own visibility.
	 */
	private boolean initializeButton(View actionButton, Menu menu, int menuItemId) {
		final MenuItem mi = menu.findItem(menuItemId);
		boolean visible = false;

		if (mi != null) {
			actionButton.setTag(mi.getItemId());
			visible = mi.isVisible();
			if (visible && (actionButton instanceof ImageButton)) {
				((ImageButton)actionButton).setImageBitmap(getMenuIconBitmap(menuItemId));
			}
		}

		return visible;
	}

	private Bitmap getMenuIconBitmap(int menuItemId) {
		String resourceName = null;

		// Both create ids share one icon name; any id not listed leaves the name null and the
		// method throws InvalidParameterException.
		switch (menuItemId) {
			case R.id.refresh:
				resourceName = "refresh";
				break;
			case R.id.sync:
				resourceName = "sync";
				break;
			case R.id.stop_sync:
				resourceName = "stopsync";
				break;
			case R.id.search:
				resourceName = "search";
				break;
			case R.id.create:
				resourceName = "create";
				break;
			case R.id.create_new_folder:
				resourceName = "create";
				break;
			case R.id.add_item:
				resourceName = "upload";
				break;
			default:
				break;
		}

		if (resourceName == null) {
			throw new InvalidParameterException("getMenuIconResource - resource not defined for menuId");
		}

		model.getUIHelper().getUIInfo().getActionButtonIconSize();

		// The drawable name gets an action_ prefix, so add_item looks up action_upload, with
		// ng_unknown passed to the cache as the fallback drawable.
		resourceName = String.format("action_%s", resourceName);
		return BitmapsCache.getInstance().getBitmap(this, resourceName, R.drawable.ng_unknown);
	}

	private class ActionOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Activity curBrowser = getCurrentRalrorelActivity();
			if (curBrowser!= null && curBrowser instanceof IMenuPresenter) {
				// A button becomes visible only after initializeButton found its menu item and
				// tagged it, so the tag holds that item's Integer id.
				final int menuId = (Integer)v.getTag();
				final IMenuPresenter menuHelper = (IMenuPresenter)curBrowser;
				menuHelper.clickMenuItem(menuId);
			} else {
				Log.e(TAG, "ActionOnClickListener.onClick() IMenuHelper not found!!!");
			}
		}
	}

	@Override
	public void onStart() {
		Log.w(TAG, String.format("onStart %s", this.toString()));
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.w(TAG, String.format("onResume %s", this.toString()));

		// The shown flag is cleared before showing the dialog the model builds for an unmounted
		// card; two-way sync is then started on every resume either way.
		if (!model.isSDCardMounted()) {
			Log.e(TAG, "sdcard (TabView) SDCARD not found");
			SDcardAlertDialog.isShown = false;
			model.onSDCardUnmounted().show();
		}

		model.start2waySync();
	}

	@Override
	public void onBackPressed() {
		Log.w(TAG, "ON BACK PRESS " + System.currentTimeMillis());
		// super is not called, so back is always consumed here; with no current activity the press
		// has no effect.
		Activity activity = getCurrentRalrorelActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	@Override
	public void openOptionsMenu() {
		// The options menu shown is the current tab activity's own, not one built by this host.
		Activity activity = getCurrentRalrorelActivity();
		if (activity != null) {
			activity.openOptionsMenu();
		}
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent e) {
		// The menu key is handled on ACTION_DOWN and returns true so the default handling is
		// skipped; other keys go to the superclass.
		if (e.getAction() == KeyEvent.ACTION_DOWN)
			switch (code) {
				case KeyEvent.KEYCODE_MENU: {
					openOptionsMenu();
					return true;
				}
			}
		return super.onKeyDown(code, e);
	}

	@Override
	public void onPause() {
		Log.w(TAG, String.format("onPause %s", this.toString()));
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.w(TAG, String.format("onStop %s", this.toString()));
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results delivered here are only logged and not passed to super or to any tab activity.
		Log.i(TAG, "onActivityResult");
	}

}
