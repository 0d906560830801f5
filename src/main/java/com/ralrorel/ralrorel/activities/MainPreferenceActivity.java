/*
 * Settings screen for the app: it loads preference items from an XML resource, fills in their
 * summaries from the shared model and the app's stored values, and sends clicks on action items
 * (sign out, clear cache, upgrade, tutorial, share) to dialogs, the model or other activities.
 * onCreate wires everything once a model instance exists. onResume refreshes every summary and the
 * tab panels. Storage updates from the model and changes to shared preferences refresh the
 * matching summaries, and the photo sync checkbox starts or stops gallery sync. The auto-login
 * listener is held only between onResume and onPause, and the storage listener only between
 * onCreate and onDestroy.
 */
package com.ralrorel.ralrorel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSAutoLoginListener;
import com.ralrorel.ralrorel.listeners.AOSStorageListener;
import com.ralrorel.ralrorel.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.widgets.IntListPreference;
import com.lanlenex.AOSStorage;
import com.lanlenex.AOSTask;
import com.lanlenex.ApiHelper;
import com.lanlenex.FileUtilities;

public class MainPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AOSStorageListener, AOSAutoLoginListener, ITabActivityInformer {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must be unique.
	 */
	private static final int DIALOG_CONFIRMATION_SIGNOUT = 0;
	private static final int DIALOG_CONFIRMATION_CLEARCACHE = 1;

	private static final String TAG = "MainPreferenceActivity";	
	/**
	 * Cache size in MB used when nothing is stored yet; it is set as the cache list's default and
	 * passed as the fallback to getPersistedIntValue.
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;
	
	//Preferences elements
	private Preference tell_friendsPreference;
	private CheckBoxPreference photo_syncPreferences;
	private Preference pinned_files_sizePreference;
	private Preference clear_local_cachePreference;
	private Preference log_outPreference;
	private IntListPreference cacheSizePreference;
	private Preference emailPreference;
	private Preference online_storagePreference;
	private Preference expiration_datePreference;
	private Preference upgrade_accountPreference;
	private Preference app_verPreference;
	private Preference get_startedPreference;
	private OnMainPreferencesClickListener mainPreferencesClickListener;
	
	private AOSModel model = null;

	/**
	 * Static, so the storage list request in onCreate is made at most once per process, however
	 * many times this screen is recreated.
	 */
	private static boolean boxListWasCalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		model = AOSModel.getInstance();
		if ( model == null ) {
			// Without a model nothing below can work, so the app starts a relogin and every other
			// field stays null; onResume and onDestroy check model for this reason.
			AppHelper.reloginApp(this);
		} else {
			// Must exist before findPreferenceViews, which attaches this listener to the clickable
			// preferences; created later, they would be given null.
			mainPreferencesClickListener = new OnMainPreferencesClickListener();
	
			PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);
			addPreferencesFromResource(R.xml.main_preferences);
	
			findPreferenceViews();
			
			model.addStorageListener(this);
			
			// Storage figures are requested only when no free space value is cached yet; the
			// answer arrives in StorageUpdated through the storage listener added just above.
			if ( !model.getAppPreffs().contains("FreeSpace") && !boxListWasCalled) {
				boxListWasCalled = true;
				model.BoxList(false, false);
			}
			
			// Unregistering first keeps this activity registered only once, so a change is not
			// handled twice.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Goes to the home screen instead of finishing, so Back leaves this activity alive in its
		// task.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(startMain);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		if ( model != null ) {
			// Pairs with the registration in onResume, so auto-login results reach this screen
			// only while it is in the foreground.
			model.removeAutoLoginListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		// A screen created without a model has only started a relogin and is closing.
		if ( model == null ) {
			return;
		}
		// When the app is terminating, the user is sent to the home screen, but the rest of the
		// method still runs.
		if ( model.isAppTermination() ) {
			onBackPressed();
		}
		model.addAutoLoginListener(this);

		/*
		 * initialize all preference summaries.
		 */
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			// Descends only one level: children of a category are updated, but a category nested
			// inside a category is passed to updatePrefSummary whole and matches none of its
			// cases.
			if (getPreferenceScreen().getPreference(i) instanceof PreferenceCategory) {
				PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen().getPreference(i);
				for (int j = 0; j < prefCategory.getPreferenceCount(); ++j) {
					updatePrefSummary(prefCategory.getPreference(j));
				}
			} else {
				updatePrefSummary(getPreferenceScreen().getPreference(i));
			}
		}
		// The tab host shows this screen's title and action menu, so both panels are redrawn when
		// it returns to the front.
		model.getTabActivity().refreshTabTitlePanel();
		model.getTabActivity().refreshActionMenuPanel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with addStorageListener in onCreate. If the model was null there, model is still
		// null here and nothing was added.
		if ( model != null ) {
			model.removeStorageListener(this);
		}
		Log.w(TAG, String.format("onDestroy %s", this.toString()));
	}
	
	/**
	 * Finds each preference by the key used in the XML and stores it in a field; updatePrefSummary
	 * and the click listener compare against these fields by identity, so a key renamed in the XML
	 * must be renamed here too.
	 */
	private void findPreferenceViews() {
     /* Photo Sync */
        photo_syncPreferences = (CheckBoxPreference) findPreference("PhotoSync");

     /* Log Out */
        log_outPreference =  findPreference("log_out");
        log_outPreference.setOnPreferenceClickListener(mainPreferencesClickListener);

     /* Pinned Files Size */
	    pinned_files_sizePreference = findPreference("pinned_files_size");
	    
	    /* Cache Size */
        cacheSizePreference = (IntListPreference) findPreference("CacheSize");
        // The default is given as a String because the list preference holds its entry values as
        // strings.
        cacheSizePreference.setDefaultValue(String.valueOf(DEFAULT_CACHE_SIZE));
        
        initializeCacheSizePreferenceEntryList();
        
        /* Clear Local Cache */
        clear_local_cachePreference = findPreference("clear_local_cache");
        clear_local_cachePreference.setOnPreferenceClickListener(mainPreferencesClickListener);
        
     /* Email */
        emailPreference = findPreference("Login");

     /* Online Storage */
        online_storagePreference = findPreference("online_storage");

     /* Expiration Date */
        expiration_datePreference = findPreference("expiration_date");

     /* Upgrade Account */
        upgrade_accountPreference = findPreference("upgrade_account");
        upgrade_accountPreference.setOnPreferenceClickListener(mainPreferencesClickListener);

     /* App Version */
        app_verPreference = findPreference("app_ver");
               
     /* Get Started */
        get_startedPreference = findPreference("get_started");
        get_startedPreference.setOnPreferenceClickListener(mainPreferencesClickListener);

     /* Tell Your Friends */
        tell_friendsPreference = findPreference("tell_friends");
        tell_friendsPreference.setOnPreferenceClickListener(mainPreferencesClickListener);
    }
	
	/**
	 * Initialize the localized cache size list used in the preference activity
	 * to supply localization for strings such as "1mb" or "20mb"
	 */
	private void initializeCacheSizePreferenceEntryList() {

		// The XML supplies sizes in MB as numeric strings; each is parsed and turned into a
		// localized label. For example "20" becomes 20 × 1024 × 1024 = 20971520 bytes, which the
		// formatter shows in the locale's style. A value that is not an integer makes parseInt
		// throw.
		CharSequence[] valueList = cacheSizePreference.getEntryValues();
		CharSequence[] entryList = new CharSequence[valueList.length];
		for (int i = 0; i < valueList.length; i++) {
			long sizeInMB = Integer.parseInt((String)valueList[i]);
			entryList[i] = FileUtilities.formatFileSize(getApplicationContext(), sizeInMB * 1024L * 1024L, true);
		}
		cacheSizePreference.setEntries(entryList);
	}
	
	/**
	 * Return the version name of the application.
	 */
	private String getSoftwareVersion()
	{
		// Stays empty if the package lookup fails, so the version summary is then blank.
		String version = "";
		
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo;
			
			pinfo = pm.getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package name not found", e);
		}
		
		return version;
	}
	
	/**
	 * Update the summary field of a preference and refresh the model settings.
	 * 
	 * @param preference the preference object to update
	 */
	@SuppressWarnings("deprecation")
	private void updatePrefSummary(Preference preference) {
		// Handles only the preferences matched below; any other preference, including null, gets
		// no summary change but still triggers refreshSettings at the end.
		SharedPreferences appPreffs = model.getAppPreffs();
			
		/* Cache Size */
		if (preference == cacheSizePreference) {
			cacheSizePreference.getPersistedIntValue(DEFAULT_CACHE_SIZE);
			// The summary shows the label of the selected entry, as built in
			// initializeCacheSizePreferenceEntryList.
			cacheSizePreference.setSummary(cacheSizePreference.getEntry());
		} else if (preference == app_verPreference) {
			app_verPreference.setSummary(getSoftwareVersion());			
		} else if (preference == pinned_files_sizePreference) {
		    // Size of the pinned files folder, measured on each call.
		    long dirSize = FileUtilities.getDirSize(model.getPinnedPath());
		    pinned_files_sizePreference.setSummary(FileUtilities.formatFileSize(this, dirSize));
		} else if (preference == emailPreference) {
			emailPreference.setSummary(getStringValueFromPreference(emailPreference));
		} else if (preference == online_storagePreference) {
			// The used space is StorageSize minus FreeSpace. For example, with 10 GB of storage
			// and 4 GB free, the summary shows 6 GB used. If no free space value is stored, the
			// summary shows "not available" in angle brackets.
			if ( appPreffs.contains("FreeSpace") ) {
				long freeSpaceLong = appPreffs.getLong("FreeSpace", 0);
				String storageSizeString = "0";
				long storageSizeLong = 0;
				if ( appPreffs.contains("StorageSize") ) {
					storageSizeLong = appPreffs.getLong("StorageSize", 0);
					storageSizeString = FileUtilities.formatFileSize(this, storageSizeLong);
				}
				String freeSpaceString = FileUtilities.formatFileSize(this, freeSpaceLong);
				storageSizeLong -= freeSpaceLong;
				storageSizeString = FileUtilities.formatFileSize(this, storageSizeLong);
				online_storagePreference.setSummary(String.format(getString(R.string.space_used_only_format), storageSizeString)); 
			} else {
				online_storagePreference.setSummary(String.format("<%s>", getString(R.string.not_available)));
			}
		} else if (preference == expiration_datePreference) {
			if ( appPreffs.contains("ExpirationDate") ) {
				String expirationDate = appPreffs.getString("ExpirationDate", getString(R.string.not_available));	
				expiration_datePreference.setSummary(expirationDate);				
			} else {
				expiration_datePreference.setSummary(String.format("<%s>", getString(R.string.not_available)));
			}
		} 
		
		// Runs after every call, so the model's settings are refreshed once per preference during
		// onResume.
		model.refreshSettings();
	}
	
	@SuppressWarnings("unused")
	private long getLongValue(Preference preference, long defaultValue) {
		String key = preference.getKey();
		return preference.getSharedPreferences().getLong(key, defaultValue);
	}

	@SuppressWarnings("unused")
	private boolean preferenceHasValue(Preference pref){
		String key = pref.getKey();
		return pref.getSharedPreferences().contains(key);
	}
	
	private CharSequence getStringValueFromPreference(Preference preference){
		String key = preference.getKey();
		return preference.getSharedPreferences().getString(key,"");
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// findPreference returns null for keys that have no item on this screen; updatePrefSummary
		// then matches nothing and only refreshes the model settings.
		Preference preference = findPreference(key);
		updatePrefSummary(preference);
		
		// Set the photo Sync preferences
		boolean isPhotoSyncEnabled = model.isPhotoSyncEnabled();
		Log.w(TAG, "onSharedPreferenceChanged");
		Log.w(TAG, "isPhotoSyncEnabled = " + isPhotoSyncEnabled);
		if ( photo_syncPreferences.getKey().equals(key) ) {
			if (isPhotoSyncEnabled) {
				Log.w(TAG, "photo_syncPreferences.isChecked() == true");
				// Starts sync only if none is running, and shows the message only when the model
				// reports that the start succeeded.
				if ( !model.isSyncInProgress() ) {
					if ( model.startGallerySync() ) 
						AppHelper.showMessage(this, R.string.gallery_sync_started);
				}
			} else {
				Log.w(TAG, "photo_syncPreferences.isChecked() == false");
				// Stops sync only if one is running; the "stopped" message is shown only while
				// there is a connection.
				if ( model.isSyncInProgress() ) {
					model.stopGallerySync();
					if ( model.isConnection() )
						AppHelper.showMessage(this, R.string.gallery_sync_stopped);
				}
			}
			
			photo_syncPreferences.setChecked(isPhotoSyncEnabled);
		}
	}
	
	public void showTellFriends() {
		
		String text = getString(R.string.tell_friends_email_text);
		String subject = getString(R.string.tell_friends_email_subject);
		
		// Plain-text send intent shown through a chooser, so the user picks the app that shares
		// the text.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
        startActivity(Intent.createChooser(emailIntent, getString(R.string.tell_friends_about_syncme)));		
	}	
	
	public void showGetStarted() {
		// Opens the tutorial with the action that hides its sign-in button.
		Intent intent = new Intent(TutorialActivity.HIDE_SIGNIN_BUTTON_ACTION, null, this, TutorialActivity.class);
		startActivity(intent);		
	}	

	/**
	 * Shared by the five clickable preferences; it returns true for all of them, so the default
	 * click handling never runs.
	 */
	public class OnMainPreferencesClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {

			// The dialog ids are shown through the activity's managed dialogs, which call
			// onCreateDialog.
			if (preference == log_outPreference) {
				showDialog(DIALOG_CONFIRMATION_SIGNOUT);
			} else if (preference == clear_local_cachePreference) {
				showDialog(DIALOG_CONFIRMATION_CLEARCACHE);
			} 
			
			if (preference == get_startedPreference) {
				showGetStarted();
			} else if (preference == tell_friendsPreference) {
				showTellFriends();
			} else if (preference == upgrade_accountPreference ) {
				// When logged in and online, the model runs auto login and the result comes back
				// in autoLoginCompleted; otherwise the site is opened directly in a browser.
				if ( model.isLoggined() && model.isConnection() )
					model.AutoLogin();
				else {
					Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.host + ApiHelper.sufix));
					browserintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainPreferenceActivity.this.startActivity(browserintent);	
				}
			}
			
			return true;
		}
	}

	/**
	 * Called by the model when storage data arrives; the data is stored first, so the two
	 * summaries below read the new values.
	 */
	public void StorageUpdated(AOSTask task) {
		model.refreshStorageDataPreff( (AOSStorage) task.dataObject());
		updatePrefSummary(online_storagePreference);
		updatePrefSummary(expiration_datePreference);
	}

	public void BoxUpdated(AOSTask task) {}

	public void autoLoginCompleted(AOSTask task) {
		// A null task is ignored. On error, the plain site URL is opened as a fallback. On
		// success, the URL is opened only if the data object is titled "autoLoginURL".
		if ( task != null ) {
			if ( task.error()!=null ) {
				Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.host + ApiHelper.sufix));
				browserintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainPreferenceActivity.this.startActivity(browserintent);		    		
			} else {
				if ( task.dataObject()!=null && task.dataObject().getTitle().equals("autoLoginURL") ) {
					String autoLoginUrl = task.dataObject().getText();
					Log.e(TAG, "autoLoginCompleted - " + autoLoginUrl);
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(autoLoginUrl));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
				else {
					Log.e(TAG, "autoLoginCompleted - Wrong task data");
				}
			}
		}
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
        Log.i("FM", "onCreateDialog");
        
        Dialog dialog;
        
        switch (id) {
        	case DIALOG_CONFIRMATION_SIGNOUT:
        		dialog = createSignOutConfirmation();
        		break;
    	
        	case DIALOG_CONFIRMATION_CLEARCACHE:
        		dialog = createClearCacheConfirmation();
        		break;
    	
            default:
            	dialog = null;
            	
        }
    	
        return dialog;
    }
    
    /**
     * Create a yes/no dialog to confirm clearing the cache.
     * @return the confirmation dialog
     */
	private Dialog createClearCacheConfirmation() {

		// When this screen runs inside a parent activity, such as a tab host, the dialog is built
		// on the parent's context; otherwise it uses this activity.
		Context appContext = getParent();
		if ( appContext == null )
			appContext = this;
		
		final MainPreferenceActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		// Not cancelable, so the dialog closes only through Yes or No; Yes clears the cache and
		// shows a message using this activity.
		builder.setMessage(getString(R.string.confirmation_clear_cache))
    	       .setCancelable(false)
    	       .setPositiveButton(getString(R.string.confiramtion_yes), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                model.clearCache();
    	                AppHelper.showMessage(activity, R.string.cache_cleared);
    	           }    	           
    	       })
    	       .setNegativeButton(getString(R.string.confiramtion_no), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	       
		return builder.create();
	}
	
	/**
     * Create a yes/no dialog to confirm signing out.
     * @return the confirmation dialog
     */
    private Dialog createSignOutConfirmation() {
		Context appContext = getParent();
		if ( appContext == null )
			appContext = this;
		
		SharedPreferences appPreferences = model.getAppPreffs();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		// Yes signs out through the model; No just closes the dialog.
		builder.setMessage(getString(R.string.confirmation_sign_out))
    	       .setCancelable(false)
    	       .setPositiveButton(getString(R.string.confiramtion_yes), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                Log.i(TAG, "SIGN OUT from Settings");
    	                model.signOut(true);
    	           }    	           
    	       })
    	       .setNegativeButton(getString(R.string.confiramtion_no), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	       
		return builder.create();
	}

/**
 * Always false: this screen never reports itself as refreshing.
 */
public boolean IsRefreshing() { return false; }

@Override
public String getTabTitle() {
	return getString(R.string.settings);
}
}
