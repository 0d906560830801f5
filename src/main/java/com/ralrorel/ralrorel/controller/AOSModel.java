/*
 * Acts as the app-wide hub between Android screens and the storage client. A lazily created
 * singleton owns an AOSManager and several helper managers, and forwards user operations to them:
 * login, folder listing, downloads, uploads, pinning, sharing and deletion. Finished tasks from
 * the main and pinned managers come back through taskComplited, which updates the connection and
 * sign-in flags. It reacts to errors by retrying login, signing out or marking the connection
 * lost, then dispatches each task by its kind string to typed listener lists. Browsing state
 * (current box, path, folder, selection, encryption key) is shared by most methods, and task keys
 * built from box, path and key let late results be matched to the folder now shown.
 * getInstance(Context) must run before the no-argument getInstance, and the transitions in
 * setLoggined and setConnection start uploads, pinned downloads, sync and re-login as side
 * effects.
 */
package com.ralrorel.ralrorel.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TabHost;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.AppActivity;
import com.ralrorel.ralrorel.activities.AppTabActivity;
import com.ralrorel.ralrorel.activities.BoxListActivity;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.SplashActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.ContactPhotoCache;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.listeners.AOSAutoLoginListener;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.listeners.AOSSharingListener;
import com.ralrorel.ralrorel.listeners.AOSStorageListener;
import com.ralrorel.ralrorel.listeners.AOSUpdateListener;
import com.lanlenex.AOSBox;
import com.lanlenex.AOSError;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSListener;
import com.lanlenex.AOSManager;
import com.lanlenex.AOSObject;
import com.lanlenex.AOSProgressListener;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSSearchFile;
import com.lanlenex.AOSSearchFolder;
import com.lanlenex.AOSServiceError;
import com.lanlenex.AOSStorage;
import com.lanlenex.AOSTask;
import com.lanlenex.AOSTaskListener;
import com.lanlenex.ApiHelper;
import com.lanlenex.CacheManager;
import com.lanlenex.ConnectionType;
import com.lanlenex.DeviceHelper;
import com.lanlenex.DownloadTaskStatus;
import com.lanlenex.NetworkUtilities;
import com.lanlenex.StorageServiceFeederTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AOSTaskListener so the managers it creates can hand finished tasks to taskComplited.
 * Construction is private and goes through getInstance(Context), which keeps one shared object for
 * the whole process.
 */
public class AOSModel implements AOSTaskListener {

    /**
     * Roots used when a browser has no deeper path. Online and local browsing both start at "/",
     * and reset() and setOnlineBrowsingHome() return to these values.
     */
    public static final String OnlineRootPath = "/";
    public static final String LocalRootPath = "/";
    public static final String LocalSYNCRootPath = "/SYNC:/";

    /**
     * Root of the magic box. It is the starting currentPath of a new model and the path used for
     * both the synthesized and the real magic folder listings built in setUpMagicBox.
     */
    public static final String MagicRootPath = "/SYNC:/";
    public static final String MagicFolderName = "Magic Folder";
    /**
     * Name of the box the server flags as magic. It is static, so it outlives a model instance. It
     * is loaded from the MagicBox preference in the constructor, set from the box list in
     * setUpMagicBox and cleared at the end of signOut. While it is null, FolderList asks for the
     * box list instead of a folder.
     */
    public static String MagicBox = null;
    public static String MagicBoxDisplayName = null;

    public static final String GalleryFolderName = "Photo Sync";
    public static final String pingLoginKey = "pingLogin";

    /**
     * Selection modes read by getSelectedItemsJSON. Single mode encodes selectedItem; multiple
     * mode walks fileList for entries whose selected flag is set.
     */
    public static final int SINGLE_SELECTION = 0;
    public static final int MULTIPLE_SELECTION = 1;

    /**
     * Browsing modes stored in browsingMode; ONLINE_MODE also seeds fileListMode.
     * saveBrowsingState uses them to pick which per-mode path receives currentPath when the mode
     * changes.
     */
    private static final int ONLINE_MODE = 0;
    private static final int LOCAL_MODE = 1;
    private static final int MAGIC_MODE = 2;

    public static final long FILE_UPLOAD_THRESHOLD = 200000;

    public static final int PATH_NOT_FOUND_CODE = 3;

    /**
     * How the app should come back to the front; signOut sets LOGIN just before it starts the
     * login screen.
     */
    public static enum AppRestoreMode {NONE, TUTORIAL, LOGIN, BROWSER};

    private static final String TAG = "AOSModel";

    /**
     * Screen-flow states held in the state field and written to the AppState preference by
     * setState and clearInstance.
     */
    public static final int START          = 0;
    public static final int SPLASH         = 1;

    public static final int LOGIN_STARTED   = 2;
    public static final int LOGIN          = 3;
    public static final int LOGINING       = 4;

    public static final int BOX_STARTED     = 5;
    // - здесь 3 состояния показа списка боксов
    public static final int BOX            = 6;
    public static final int BOXING         = 7;
    public static final int BOXED          = 8;

    public static final int FILES_STARTED   = 9;
    // - здесь 3 состояния показа списка файлов
    public static final int FILES          = 10;
    public static final int FILES_GETTING  = 11;
    public static final int FILES_RECEIVED = 12;

    /**
     * BOX_NOTLOGGINED is 13 and BOX_LOGINING is 14, the reverse of their declaration order here
     * but the same order as in the AppStates enum.
     */
    public static final int BOX_LOGINING = 14;
    public static final int BOX_NOTLOGGINED = 13;

    /**
     * restoreFromHistory refuses to navigate back while state equals NO_CONNECTION.
     */
    public static final int NO_CONNECTION = 15;

    public static final int FINISH         = 777;

    /**
     * Login task that is still running. Login hands it back to callers instead of starting a
     * second one, and taskComplited clears it when a task of kind login arrives.
     */
    private static AOSTask currentLoginTask = null;
	/**
	 * Экземпляр модели для обеспечения единственности модели, т.е. модель должна
	 * быть единственным экземпляром класса.
	 */
	private static AOSModel instance = null;

    /**
     * Static copy of the construction context. Static helpers such as RestartApp, getContext and
     * the media-scan broadcasts read it, and clearInstance sets it to null.
     */
    private static Context context = null;

	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * constructed the model. The login watchdog, the network callbacks, the relogin and the pinned
	 * refresh in BackupFile all run there.
	 */
	private Handler handler = new Handler();

    private AOSManager manager = null;
    private AOSPinnedManager pinnedManager = null;
    private AOSUploadManager uploadManager = null;
    private AOSGalleryManager galleryManager = null;
    private AOS2waySyncManager twoWayManager = null;
    private AOSFolderUploadManager folderUploadManager = null;

    /**
     * The listener lists are Vectors, so single add, remove and contains calls are synchronized.
     * The call* dispatchers also hold a list's monitor while they iterate over it.
     */
    private List<AOSAuthListener> authListeners = new Vector<AOSAuthListener>();
    private List<AOSAutoLoginListener> autoLoginListeners = new Vector<AOSAutoLoginListener>();
    private List<AOSStorageListener> storageListeners = new Vector<AOSStorageListener>();
    private List<AOSFolderListener> folderListeners = new Vector<AOSFolderListener>();
    private List<AOSPropertiesListener> propertiesListeners = new Vector<AOSPropertiesListener>();
    private List<AOSUpdateListener> updateListeners = new Vector<AOSUpdateListener>();
    private List<AOSNewFolderListener> newFolderListeners = new Vector<AOSNewFolderListener>();
    private List<AOSSharingListener> sharingListeners = new Vector<AOSSharingListener>();

    /**
     * Current screen-flow state; setState mirrors each change into preferences.
     */
    private int state = START;
    private int browsingMode = ONLINE_MODE;

    private boolean isLoggined = false;
    private boolean isAppTermination = false;
    private boolean isMagicBoxCreating = false;
    private boolean isSearchMode = false;
    private boolean isSyncBox = false;
    private boolean isFirstRun = false;
    private boolean isStorageBrowserStarted = false;
    private boolean isOrientationChangesLocked;

    private boolean isConnection = true;
    /**
     * Set when the connection drops or a no-connection error arrives. The next Login first calls
     * manager.Logout and then clears it.
     */
    private boolean isLogoutBeforeLogin = false;

    private long storageSize = 0;
    private long storageFreeSpace = 0;
    /**
     * Stays false until setStorageFreeSpace runs. While it is false, getStorageFreeSpace reports
     * Long.MAX_VALUE, so free-space checks pass.
     */
    private boolean isStorageFreeSpaceDefined;

    /**
     * Field initializers run before the constructor body, so these copy MagicBox and
     * MagicBoxDisplayName as they stand before the constructor reads them from preferences. On the
     * first model in a process both start null.
     */
    private String currentBox = MagicBox;
    private String currentBoxDisplayName = MagicBoxDisplayName;
    private String currentOnlineBox;
    private String currentOnlineBoxDisplayName;

	/**
	 * Path of the folder being browsed, starting at the magic root. setCurrentPath also writes it
	 * to the AppPath preference, while the direct assignments inside the navigation methods do
	 * not.
	 */
	private String currentPath = MagicRootPath;
    /**
     * Last path of each browsing mode. saveBrowsingState stores currentPath into the slot of the
     * mode being left, and the setXBrowsing methods restore the slot of the mode being entered.
     */
    private String currentOnlinePath = OnlineRootPath;
    private String currentLocalPath = LocalRootPath;
    private String currentMagicPath = MagicRootPath;

    /**
     * Display name of the open folder. moveToPreviousFolder falls back to the box name, or to the
     * pinned label, when it reaches a root.
     */
    private String currentFolder = MagicFolderName;
	/**
	 * currentFolderItem is the open folder and selectedItem is the item the user picked.
	 * FileProperties, Pin and getSelectedItemsJSON compare them by reference to detect that the
	 * pick is the open folder itself, and then leave the item name off the path.
	 */
	private AOSFilesystemObject currentFolderItem;
	private AOSFilesystemObject selectedItem;
    private FolderSortModes folderSortMode = FolderSortModes.FOLDERFIRST;
	
	/**
	 * Key for the current box. FolderList either loads it from encKeys or stores it there under
	 * currentBox, and it forms the last part of folder-list and search task keys.
	 */
	private String encryptionKey = null;
    /**
     * Insertion-ordered cache from box name to key; signOut empties it.
     */
    private final Map<String, String> encKeys = new LinkedHashMap<String, String>();

	/**
	 * When set, it overrides every other version in DownloadFile and sends pinned items to a
	 * server download instead of the pinned manager.
	 */
	private String currentVersion = null;

    /**
     * Stack of folder items entered through NextFolderList. PreviousFolderList removes the current
     * item and makes the last remaining one current.
     */
    private final List<AOSFilesystemObject> currentFolders = new ArrayList<AOSFilesystemObject>();

	private int selectionMode = SINGLE_SELECTION;
	private int fileListMode = ONLINE_MODE;

	private List<AOSBox> boxesList = new ArrayList<AOSBox>();
    private List<AOSBox> previousBoxesList = new ArrayList<AOSBox>();
    /**
     * Current listing with a selection flag per item. Multi-selection operations read the flags,
     * and the history methods save copies of the list.
     */
    private List<FileListAdapter.SelectedItem> fileList = new ArrayList<FileListAdapter.SelectedItem>();
    /**
     * Saved listings keyed by the box name joined to the path, e.g. box "docs" and path "/a/" give
     * "docs/a/". restoreCurrentFolderFromHistory removes an entry after using it.
     */
    final Map<String, HistoryItem> History = new LinkedHashMap<String, HistoryItem>();

    private ArrayList<EmailSelectorListAdapter.Contact> emails = new ArrayList<EmailSelectorListAdapter.Contact>();

    private FileListAdapter listAdapter = null;
    private Intent emailIntent;
    private SharedPreferences preferences = null;
    private boolean useWiFiOnly;
    private boolean disableSyncInRoaming;
    /**
     * Keys of image requests already issued. DownloadImage returns null for a key already here,
     * and the list is only emptied by cancelImagesDownloading, which runs at the end of the two
     * FolderList variants that take no box argument or a controller.
     */
    private final List<String> downloadImageTasks = new ArrayList<String>();

    /**
     * Set by the first BoxList call, so pinned-file download and the update check start there only
     * once per model.
     */
    private boolean pinnedDownloading = false;
    private Activity onlineBrowser = null;
    private Activity localBrowser = null;
    private Activity magicBrowser = null;
    private Activity boxBrowser = null;

    /**
     * When non-null, isOnlineBrowser and isMagicBrowser decide from the selected tab instead of
     * comparing box names.
     */
    private TabHost tabHost = null;


	private boolean isSyncBoxCreating = false;
	private boolean isVersionsPreview = false;

    private LoginController loginController = null;
    private ShareWebAccessController shareWebAccessController = null;
    private VersionsController versionsController = null;
    private EmailSelectorController emailSelectorController = null;

    private FileBrowserController magicBrowserController = null;
    private FileBrowserController pinnedBrowserController = null;
    private FileBrowserController onlineBrowserController = null;
    private FileBrowserController currentFileBrowserController = null;

    /**
     * True until the first folder listing that finishes without error, which then starts photo
     * sync and two-way sync. signOut sets it false.
     */
    private boolean isFirstLogin = true;
    /**
     * Counts not-logged-in errors. When it reaches three, taskComplited marks the connection lost
     * and sets it back to zero.
     */
    private int loginAttemptsCount = 0;
    /**
     * Moved to the current time on forced refreshes, after each login task, and when a finished
     * task names a different box than the one before.
     */
    private Date forceRenewTimestamp = new Date();
    /**
     * Box name of the previous finished task, used for that comparison in taskComplited.
     */
    private String lastTaskBoxName = null;

    private AppRestoreMode restoreMode = AppRestoreMode.NONE;
    private DeviceHelper deviceHelper = null;
    /**
     * FolderList clears it before it requests the box list to look for the magic box.
     */
    private boolean needBoxCreationDialog = true;
    private List<File> mPickedFiles = new ArrayList<File>();
    private PicturesGalleryController picturesGalleryControllerInstance;
    private FilePreviewActivity filePreviewActivity;

	private boolean haveActionPanel;
	private TabViewActivity tabViewActivity;
    private TabletUIHelper uiHelper;

	/**
	 * Names for the int states. Ordinals match the int constants from START through BOX_LOGINING,
	 * but FINISH has ordinal 15 while the int FINISH is 777, and NO_CONNECTION has no entry.
	 */
	public static enum AppStates {START, SPLASH, LOGIN_STARTED, LOGIN, LOGINING, BOX_STARTED, BOX, BOXING,BOXED, FILES_STARTED, FILES, FILES_GETTING, FILES_RECEIVED, BOX_NOTLOGGINED, BOX_LOGINING, FINISH};

    /**
     * Dismiss handler for the SD-card dialog outside the splash screen. It posts hide(), which
     * brings up the home screen, and fetches the model again because the instance may have been
     * cleared by the time the Runnable runs.
     */
    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            Log.i(TAG, "sdcard Dismis hide");
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AOSModel model = AOSModel.getInstance();
                    if (model != null) {
                        model.hide();
                    }
                }
            });
        }
    };

    /**
     * Dismiss handler for the same dialog on the splash screen; it posts exit(), which ends the
     * process.
     */
    DialogInterface.OnDismissListener onDismissListenerSplash = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "sdcard Dismis exit");
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    exit();
                }
            });
        }
    };

    /**
     * Schedules a relaunch of the activity's own intent, with the launcher category added, through
     * AlarmManager one second from now in wall-clock RTC time, then ends the process. It reads the
     * static context, so the model must already have been created.
     */
    public static void RestartApp(Activity activity){
        Intent i = new Intent(activity.getIntent());
        i = i.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent intent = PendingIntent.getActivity(context, 0, i ,Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+ 1000, intent);
        exit();
    }

    /**
     * Ends the whole process with status 2; exit itself saves no state first.
     */
    public static void exit() {
        Log.e(TAG, "Close app");
        System.exit(2);
    }

    public ContactPhotoCache getContactPhotoCache() {
        return ContactPhotoCache.getInstance(context);
    }

    /**
     * Creates the singleton on the first call. Later calls ignore the context passed in and return
     * the same object until clearInstance drops it.
     */
    public static synchronized AOSModel getInstance(Context _context) {
		if (instance == null) {
			instance = new AOSModel(_context);
		}
        Log.i(TAG, String.format("getInstance(Context) %s", instance.toString()));
		return instance;
	}

	/**
	 * Returns null before the first getInstance(Context) or after clearInstance, which is why
	 * callers such as onDismissListener test the result.
	 */
	public static synchronized AOSModel getInstance() {
	    if (instance != null) {
	        Log.d(TAG, String.format("getInstance(Context) %s", instance.toString()));
        } else {
	        Log.e(TAG, String.format("null"));
        }
		return instance;
	}

    /**
     * Order matters here. Preferences are read before AOSManager is built, because getCacheSize
     * reads them, and MagicBox is loaded from preferences before the magic browser controller
     * receives it.
     */
    private AOSModel(Context _context) {
        Log.i(TAG, String.format("Create %s", this.toString()));
        context = _context;
		preferences = AOSModel.getDefaultAppPreffs(context);

        manager = new AOSManager(context, getCacheSize());
        // The main manager and the pinned manager both report finished tasks to taskComplited.
        manager.setTaskListener(this);

        pinnedManager = new AOSPinnedManager(_context, this);
        pinnedManager.setTaskListener(this);
        uploadManager = new AOSUploadManager(this, manager);
        galleryManager = new AOSGalleryManager(this);
        twoWayManager = new AOS2waySyncManager(this);
        folderUploadManager = new AOSFolderUploadManager(this);

        setLoginController(new LoginController(this));
        setShareWebAccessController( new ShareWebAccessController(this) );
        setVersionsController( new VersionsController(this) );
        setEmailSelectorController( new EmailSelectorController(this) );

        // MagicBox is only overwritten when its key exists, so a value left in the static field by
        // an earlier instance survives if preferences lack the key.
        if (preferences != null) {
            if (preferences.contains("MagicBox")) {
                MagicBox = preferences.getString("MagicBox", null);
            }
            if (preferences.contains("MagicBoxDisplayName")) {
                MagicBoxDisplayName = preferences.getString("MagicBoxDisplayName", null);
            }
            if (MagicBox != null) {
                Log.w(TAG, String.format("Magic box stored %s", MagicBox));
            }
        }

        // Three browser controllers are set up. The magic one starts at the magic root of
        // MagicBox; the pinned and online ones start at "/" with no box.
        setMagicBrowserController(new FileBrowserController(this));
        getMagicBrowserController().setCurrentFolder(MagicFolderName);
        getMagicBrowserController().setCurrentPath(MagicRootPath);
        getMagicBrowserController().setCurrentBox(MagicBox);
        getMagicBrowserController().setCurrentBoxDisplayName(MagicBoxDisplayName);

        setPinnedBrowserController(new FileBrowserController(this));
        getPinnedBrowserController().setCurrentFolder("");
        getPinnedBrowserController().setCurrentPath("/");
        getPinnedBrowserController().setCurrentBox(null);

        setOnlineBrowserController( new FileBrowserController(this));
        getOnlineBrowserController().setCurrentFolder("");
        getOnlineBrowserController().setCurrentPath("/");
        getOnlineBrowserController().setCurrentBox(null);

    }
	
    /**
     * Snapshot of a folder listing for back navigation. saveSearchAsHistory also fills in the
     * search query and the path the results were shown at.
     */
    public class HistoryItem {
		public List<FileListAdapter.SelectedItem> list = null;
        public List<FileListAdapter.SelectedItem> searchList = null;
        public String searchQuery = null;
        public String currentPath = null;
        public Date timestamp = null;
	}

	/**
	 * Forgets the issued image keys so the same images can be requested again, and asks the
	 * manager to cancel pending image downloads.
	 */
	public void cancelImagesDownloading() {
        downloadImageTasks.clear();
        manager.cancelImageDownload();
    }

    /**
     * Marks the app as not started, blanks the saved box and path, and stores the current state.
     * It then drops the singleton and the static context and calls clearManager and closeDB, so
     * the next getInstance(Context) builds a fresh model.
     */
    public void clearInstance() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("AppStarted", false);
        editor.putString("AppBox", "");
        editor.putString("AppPath", "");
        editor.putInt("AppState", getState());
        editor.commit();

    	instance = null;
        context = null;

        manager.clearManager();
        pinnedManager.closeDB();
    }
    
    /**
     * Empties all eight listener lists. signOut calls it near the end, so screens must register
     * again after the next sign-in.
     */
    public void clearListeners() {
        Log.d(TAG, "clearListeners()");
        try {
            authListeners.clear();
            autoLoginListeners.clear();
            storageListeners.clear();
            folderListeners.clear();
            propertiesListeners.clear();
            updateListeners.clear();
            newFolderListeners.clear();
            sharingListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls init on the login, magic, pinned, online, share and versions controllers, then forgets
     * the current activity.
     */
    public void initControlers() {
        loginController.init();
        magicBrowserController.init();
        pinnedBrowserController.init();
        onlineBrowserController.init();
        shareWebAccessController.init();
        versionsController.init();

        setCurrentActivity(null);
    }

	/**
	 * Returns the running login task if there is one, otherwise starts a new one with the given
	 * credentials. A logout left pending by a lost connection is issued first.
	 */
	public AOSTask Login(final String _login, final String _password) {
	    if (isLogoutBeforeLogin()) {
	        manager.Logout();
	        setLogoutBeforeLogin(false);
	    }
        Log.i(TAG, String.format("Login(%s, %s)", _login, "****"));

	    final AOSTask task;

	    if(currentLoginTask == null) {
            Log.w(TAG, "httpC Login task started.");
            task = manager.Login(_login, _password);
            currentLoginTask = task;
        } else {
            Log.w(TAG, "httpC Login task already started.");
            task = currentLoginTask;
        }

        // Aborts and restarts a hanging login task, at most twice
        handler.postDelayed(
                new Runnable() {
                    // Counts restarts. The first check runs 60 s after Login, restarts the task
                    // and reschedules itself; the second runs at 120 s, restarts again and raises
                    // the count to 2, so no further check is posted. A watchdog is posted on every
                    // Login call, including when the running task is reused.
                    private int attemptsCount = 0;

                    private AOSTask _task = null;
                    // Hands the task in and returns the Runnable itself, so it can be posted in
                    // the same expression.
                    public Runnable setTask(AOSTask _task) {
                        this._task = _task;
                        return this;
                    }

                    @Override
                    public void run() {
                        Log.w(TAG, "LOGIN ABORT check " + _task.state());
                        // A task in state INVALID is taken as finished; any other state counts as
                        // still hanging.
                        if (_task.state() != DownloadTaskStatus.INVALID) {
                            Log.w(TAG, "LOGIN ABORT and restart");
                            _task.abortAndRestart();
                            attemptsCount++;
                            if (attemptsCount < 2) {
                                handler.postDelayed(this, 60000);
                            }
                        } else {
                            Log.w(TAG, "LOGIN ABORT login finished");
                        }
                    }
                }.setTask(task), 60000);
        return task;
	}
	
	/**
	 * Starts an automatic login through the manager; taskComplited passes its result to
	 * callAutoLoginListeners.
	 */
	public AOSTask AutoLogin() {
        Log.i(TAG, "AutoLogin");
		return manager.autoLogin();
	}
	
	public void clearPinnedFiles() {
	    pinnedManager.clearPinnedFiles();
	}

	/**
	 * Only tells the manager to log out; unlike signOut, it leaves local state alone.
	 */
	public AOSTask Logout() {
	    Log.i(TAG, "Logout()");

        return manager.Logout();
	}

	/**
	 * Ends the signed-in session. A user sign-out also forgets the login name, the magic box and
	 * the pinned files, and restarts photo sync from scratch. Both kinds of sign-out remove the
	 * password, the storage figures and the photo-sync flag, stop tasks, uploads and syncs, clear
	 * caches and listeners, and start the login screen.
	 */
	public void signOut(boolean isUserSignOut) {
        Log.w(TAG, "signOUT");

        SharedPreferences.Editor editor = preferences.edit();
        if(isUserSignOut) {
            editor.remove("Login");
            editor.remove("MagicBox");
            editor.remove("MagicBoxDisplayName");
        }
        // Removing the password also stops the relogin that taskComplited posts, because that
        // Runnable returns when no Password preference exists.
        editor.remove("Password");
        editor.remove("FreeSpace");
        editor.remove("StorageSize");
        editor.remove("ExpirationDate");
        editor.remove("PhotoSync");
        editor.putBoolean("ShowTutorial", false);

        editor.commit();

        abortAllTasks();

        setLoggined(false);

        // Keeps the next folder listing from starting sync through the isFirstLogin path.
        isFirstLogin = false;

        fileList.clear();
        History.clear();

        getEncKeys().clear();

        previousBoxesList.clear();
        boxesList.clear();

        onlineBrowserController.clear();
        magicBrowserController.clear();
        pinnedBrowserController.clear();

        galleryManager.cancelSynchronization();
        if (isUserSignOut) {
            galleryManager.setFirstSynchronization(true);
        }
        twoWayManager.cancelSynchronization();
        folderUploadManager.cancelSynchronization();
        folderUploadManager.clearQueue();

        uploadManager.StopUpload();
        uploadManager.clearQueue();

        // Puts the server address back to the base values.
        ApiHelper.host = ApiHelper.baseHost;
        ApiHelper.sufix = ApiHelper.baseSufix;
        Logout();
        getLoginController().setState(LoginController.LoginStates.WAIT_INPUT);
        setEncriptionKey(null);
        if (isUserSignOut) {
            clearPinnedFiles();
        }
        clearListeners();

        System.gc();

        // getCurrentActivity must be non-null here, because the login screen is started from it.
        Intent intent = new Intent(getCurrentActivity(), LoginActivity.class);
        setRestoreMode(AOSModel.AppRestoreMode.LOGIN);
        getCurrentActivity().startActivity(intent);
        setState(FILES_STARTED);
        // reset() copies MagicBox into currentBox before the next line sets MagicBox to null, so
        // currentBox still holds the old magic box name afterwards.
        reset();
        MagicBox = null;
    }

    public AOSTask GetPush() {
        Log.i(TAG, "GetPush()");
        return manager.GetPush();
    }

    /**
     * Requests the box list flagged as a new device and keys the task SyncBoxCreating.
     * checkSyncBoxCreation clears the flag when the task finishes and calls this method again on
     * error; while the flag is set, further calls do nothing.
     */
    public void CreateSyncBox() {
        Log.w(TAG, "MAGIC BOX creation started");
        if (!isSyncBoxCreating) {
            AOSTask task = BoxList(true, false);
            isSyncBoxCreating = true;
            task.setKey("SyncBoxCreating");
        }
    }
    
    public AOSTask BoxList() {
        return BoxList(false, false);
    }

	/**
	 * The first call on this model also starts the pinned-file download and an update check.
	 */
	public AOSTask BoxList(boolean isNewDevice, boolean forceRenew) {
	    Log.i(TAG, "BoxList()");

        if (!pinnedDownloading) {
            pinnedDownloading = true;
            pinnedManager.DownloadPinnedFiles(false);
            pinnedManager.CheckUpdates(true);
        }

        return manager.BoxList(isNewDevice, forceRenew);
	}

	/**
	 * Lists the folder at currentBox and currentPath for whichever browser is active. When no key
	 * is set, the key for the box is looked up in encKeys; otherwise the set key is saved there.
	 * An empty box then becomes null and an empty path becomes "/".
	 */
	public AOSTask FolderList(boolean forceRenew) {
        Log.i(TAG, "simple FolderList " + currentBox + currentPath);

        if (encryptionKey == null) {
            encryptionKey = getEncKeys().get(currentBox);
        } else {
            getEncKeys().put(currentBox, encryptionKey);
        }

        Log.i(TAG, String.format("FolderList(%s, %s, %s)", currentBox, currentPath, "****"));
        
        if (currentBox != null && currentBox.equals("")) {
        	currentBox = null;
        }
        
        if (currentPath != null && currentPath.equals("")) {
        	currentPath = "/";
        }

        AOSTask task = null;

        // While MagicBox is unknown, the magic browser gets a box-list task keyed MagicFolderList
        // instead. setUpMagicBox finds the magic box in its result and then issues the real folder
        // listing.
        if (isMagicBrowser()) {
            if (MagicBox == null) {
                Log.w(TAG, "MAGIC BOX not found - look in BoxList");
                setNeedBoxCreationDialog(false);
                task = manager.BoxList(false, false);
                task.setKey("MagicFolderList");
            } else if (currentBox != null) {
                // The task key lets isValidFolderListTask drop results for a folder the user has
                // left. For example, box "docs", path "/a/" and no key give "docs/a/null".
                task = manager.FolderList(currentBox, currentPath, encryptionKey, forceRenew);
                task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
            }
        } else if (isPinnedBrowser()) {
            // Pinned listings come from the local pinned store, and each one also starts an update
            // check.
            task = pinnedManager.FolderList(currentPath);
            task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
            pinnedManager.CheckUpdates(true);
        } else {
            // Outside the magic and pinned browsers, no request is made without a current box, and
            // null is returned.
            if (currentBox != null) {
                task = manager.FolderList(currentBox, currentPath, encryptionKey, forceRenew);
                task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
            }
        }

        cancelImagesDownloading();
        return task;
	}

    /**
     * Same flow as FolderList(boolean), but box, path, key and browser type are passed in, so
     * currentBox and currentPath stay untouched. Forced refreshes also move the force-renew
     * timestamp.
     */
    public AOSTask FolderList(String box, String path, String encKey, FileBrowserController controller, boolean forceRenew) {
        Log.w(TAG, "advanced FolderList " + box + path);

        if (encKey == null) {
            encKey = getEncKeys().get(box);
        } else {
            getEncKeys().put(box, encKey);
        }

        AOSTask task = null;

        if (controller.isMagicBrowser()) {
            if (MagicBox == null) {
                Log.w(TAG, "MAGIC BOX not found - look in BoxList");
                setNeedBoxCreationDialog(false);
                task = manager.BoxList(false, false);
                task.setKey("MagicFolderList");
            } else if (box != null) {
                task = manager.FolderList(box, path, encKey, forceRenew);
                task.setKey(String.format("%s%s%s", box, path, encKey));
                if (forceRenew){
                    setForceRenewTimestamp(new Date());
                }
            }
        } else if (controller.isPinnedBrowser()) {
            task = pinnedManager.FolderList(path);
            task.setKey(String.format("%s%s%s", box, path, encKey));
            pinnedManager.CheckUpdates(true);
        } else {
            if (box != null) {
                task = manager.FolderList(box, path, encKey, forceRenew);
                task.setKey(String.format("%s%s%s", box, path, encKey));
                if (forceRenew){
                    setForceRenewTimestamp(new Date());
                }
            }
        }

        cancelImagesDownloading();
        return task;
    }

    /**
     * Plain listing: no key caching, no task key and no image cancellation; a forced refresh still
     * moves the timestamp.
     */
    public AOSTask FolderList(String box, String path, String encKey, boolean forceRenew) {
        Log.i(TAG, "direct FolderList " + box + path);

        if (forceRenew){
            setForceRenewTimestamp(new Date());
        }

        return manager.FolderList(box, path, encKey, forceRenew);
    }

	public List<AOSFilesystemObject> VirtualFileList() {
		return uploadManager.VirtualFileList();
	}

    /**
     * Merges pending file uploads with the virtual and real folders queued for upload under the
     * path. It appends to the list that uploadManager returns.
     */
    public List<AOSFilesystemObject> VirtualFileList(String currentPath) {
        Log.w(TAG, "VirtualFileList " + currentPath);
        List<AOSFilesystemObject> list = uploadManager.VirtualFileList(currentPath);
        list.addAll(folderUploadManager.VirtualFolderList(currentPath));
        list.addAll(folderUploadManager.RealFolderList(currentPath));
        return list;
    }

    public AOSVirtualFile getVirtualFile(AOSPinnedFile file) {
		return uploadManager.getVirtualFile(file);
	}

	/**
	 * Compares a task's key with the model's current box, path and key. For example, key
	 * "docs/a/null" is valid only while currentBox is "docs", currentPath is "/a/" and no key is
	 * set. A task without a key is never valid.
	 */
	public boolean isValidFolderListTask(AOSTask _task) {
		String key = _task.getKey();
		return key != null ? key.equals(String.format("%s%s%s", currentBox, currentPath, encryptionKey)) : false;
	}

	/**
	 * Wi‑Fi is always allowed. Cellular and 3G are refused when useWiFiOnly is set, or when
	 * roaming while disableSyncInRoaming is set. Any other connection type, and any exception
	 * raised while checking, yields true.
	 */
	public boolean isConnectionEnabled() {
	    boolean result = true;
        try {
            DeviceHelper DH = new DeviceHelper(context);
            ConnectionType type = DH.currentConnectionType();

            if(type == ConnectionType.WIFI) {
                result = true;
            } else if (type == ConnectionType.CELL || type == ConnectionType.TYPE_3G) {
                if (useWiFiOnly) {
                    result = false;
                } else {
                    NetworkUtilities NU = new NetworkUtilities(context);
                    if (NU.isRoaming() && disableSyncInRoaming) {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	    return result;
	}

    /**
     * False when no browser controller is current.
     */
    public boolean isPinnedBrowser() {
        return getCurrentFileBrowserController() != null? getCurrentFileBrowserController().isPinnedBrowser(): false;
    }

    /**
     * Without a tab host, the online browser is any current box other than MagicBox; a null
     * current box is not online.
     */
    public boolean isOnlineBrowser() {
        boolean isOnlineBrowser = false;

        if (tabHost != null) {
            if (tabHost.getCurrentTab() == TabViewActivity.StorageID) {
                isOnlineBrowser = true;
            }
        } else if (getCurrentBox() != null && !getCurrentBox().equals(MagicBox)) {
            isOnlineBrowser = true;
        }

        return isOnlineBrowser;
    }

    /**
     * Without a tab host, the magic browser is chosen when currentBox equals MagicBox, and also
     * when both are null.
     */
    public boolean isMagicBrowser() {
        boolean isMagicBrowser = false;

        if (tabHost != null) {
            if (tabHost.getCurrentTab() == TabViewActivity.MagicID) {
                isMagicBrowser = true;
            }
        } else if (getCurrentBox() == null ? MagicBox == null : getCurrentBox().equals(MagicBox)) {
            isMagicBrowser = true;
        }

        return isMagicBrowser;
    }

    /**
     * Moves currentPath to the parent and pops the current folder item, making the previous item
     * current, or null once the stack is empty. With enableRefresh false it returns null and
     * requests nothing.
     */
    public AOSTask PreviousFolderList(boolean enableRefresh) {
		moveToPreviousFolder();

        // remove drops the first element equal to currentFolderItem.
        currentFolders.remove(currentFolderItem);
        int size = currentFolders.size();
        if (size > 0) {
            currentFolderItem = currentFolders.get(size-1);
        } else {
            currentFolderItem = null;
        }
        return enableRefresh? FolderList(false) : null;
	}

	/**
	 * Appends the folder to currentPath and pushes selectedItem, not _folder, as the new current
	 * item, then lists the folder. The two agree when the caller has selected the folder it opens.
	 */
	public AOSTask NextFolderList(AOSFilesystemObject _folder) {
		moveToNextFolder(_folder);
        currentFolderItem = selectedItem;
        currentFolders.add(currentFolderItem);
		return FolderList(false);
	}

	/**
	 * Builds the selected item's server path. Pinned items use their own box and path, search
	 * results use the current box with their own path, and everything else uses the current box
	 * and path.
	 */
	public AOSTask FileProperties() {
        String box;
        StringBuilder path;

        if (isPinnedBrowser()) {
        	box = selectedItem.getBox();
            path = new StringBuilder(selectedItem.getPath());
        } else if(isSearchMode()) {
            box = currentBox;
            path = new StringBuilder(selectedItem.getPath());
        } else {
        	box = currentBox;
            path = new StringBuilder(currentPath);
        }

        // When the selection is the open folder, the path already names it. Otherwise the item
        // name is appended, with a slash added first in search mode. For example, search path
        // "/a/b" with name "x" gives "/a/b/x", and browsing "/a/" gives "/a/x".
        if (currentFolderItem != selectedItem) {
        	if(isSearchMode()) {
                path.append("/");
            }
        	path.append(selectedItem.getName());
        }

        Log.i(TAG, String.format("FileProperties(%s, %s, %s)", box, path.toString(), "****"));

        return manager.FileProperties(box, path.toString(), encryptionKey);
	}

    public AOSTask FileProperties(String box, String path, String encKey) {
        Log.i(TAG, String.format("FileProperties(%s, %s, %s)", box, path, "****"));

        return manager.FileProperties(box, path, encKey);
    }

	/**
	 * Variants that take an explicit box and item list go to the manager; those taking items go to
	 * the pinned manager.
	 */
	public AOSTask CopyLinks(String box, String encKey, String itemList) {
		Log.i(TAG, String.format("CopyLinks(%s, %s, %s)", box, "****", itemList));
		return manager.CopyLinks(box, encKey, itemList);
	}	

	public AOSTask CopyLinks(AOSFilesystemObject _selectedItem) {
        return pinnedManager.CopyLinks(_selectedItem);
	}

	public AOSTask CopyLinks(List<FileListAdapter.SelectedItem> _fileList) {
        return pinnedManager.CopyLinks(_fileList);
	}

	/**
	 * Requests links for the selection. The pinned manager handles pinned items; otherwise
	 * getSelectedItemsJSON encodes the selection, and null is returned when nothing is selected.
	 */
	public AOSTask CopyLinks() {
        AOSTask task;

        if (isPinnedBrowser()) {
            task = pinnedManager.CopyLinks(selectedItem, fileList);
        } else {
            String items = getSelectedItemsJSON();
            Log.i(TAG, String.format("CopyLinks(%s, %s, %s)", currentBox, "****", items));
            task = items == null ? null : manager.CopyLinks(currentBox, encryptionKey, items);
        }

        return task;
    }

    /**
     * Issues the same requests as CopyLinks(); only the log text differs.
     */
    public AOSTask EmailLinks() {
        AOSTask task;

        if (isPinnedBrowser()) {
            task = pinnedManager.CopyLinks(selectedItem, fileList);
        } else {
            String items = getSelectedItemsJSON();
            Log.i(TAG, String.format("EmailLinks(%s, %s, %s)", currentBox, "****", items));
            task = items == null ? null : manager.CopyLinks(currentBox, encryptionKey, items);
        }

        return task;
    }

    public AOSTask EmailLinks(String box, String encKey, String items) {
        return manager.CopyLinks(box, encKey, items);
    }

    public AOSTask DownloadFile() {
        return DownloadFile(null);
    }

	/**
	 * Downloads the selected file into the cache root under its own name. Outside the pinned
	 * browser the version comes from currentVersion, then fileVersion, then the item's own
	 * version. Size is -1 during a versions preview; otherwise the item is read as an
	 * AOSRegularFile.
	 */
	public AOSTask DownloadFile(String fileVersion) {
	    AOSTask task;

		final String fileName = getSelectedItem().getName();

        File storagePath;
        if (isSearchMode() ) {
            storagePath = new File(getSelectedItem().getPath(), fileName);
        } else {
            storagePath = new File(currentPath, fileName);
        }

		File destinationPath = new File(manager.getCachePath(), fileName);

        Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s)", currentBox, storagePath.toString(), selectedItem.getVersion(), destinationPath.toString(), "****"));

        // Pinned items without a currentVersion go through the pinned manager and ignore
        // fileVersion. With one, they are fetched from the server at their stored box and path
        // using their own key.
        if (isPinnedBrowser()) {
            if (currentVersion == null) {
                task = pinnedManager.DownloadFile(selectedItem, encryptionKey);
            } else {
                long size = -1;
                if (!isVersionsPreview) {
                    size = ((AOSRegularFile)selectedItem).getSize();
                }
                task = manager.DownloadFile(selectedItem.getBox(), selectedItem.getPath() + selectedItem.getName(),
                        currentVersion, destinationPath.toString(), size, ((AOSPinnedFile)selectedItem).getEncryptionKey(), null);
            }
        } else {
            String version;
            if (currentVersion == null) {
                if (fileVersion != null) {
                    version = fileVersion;
                } else {
                    version = selectedItem.getVersion();
                }
            } else {
                version = currentVersion;
            }
            long size = -1;
            if (!isVersionsPreview) {
                size = ((AOSRegularFile)selectedItem).getSize();
            }
            task = manager.DownloadFile(currentBox, storagePath.toString(), version, destinationPath.toString(), size, encryptionKey, null);
        }

        return task;
    }

    public AOSTask DownloadPinnedFileDirectly(AOSPinnedFile fileObject) {
        return pinnedManager.DownloadFileDirectly(fileObject);
    }

    public AOSTask DownloadPinnedFile(AOSFilesystemObject item, String encKey) {
        return pinnedManager.DownloadFile(item, encKey);
    }

    /**
     * Tags the task with a TaskHolder, so whoever handles the finished task can tell which box,
     * path and version it fetched.
     */
    public AOSTask DownloadFile(String box, String path, String version, String destination, long size, String encryptionKey, AOSProgressListener progressListener) {
        Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s)", box, path, version, destination, size, "****"));

        TaskHolder tag = new TaskHolder();
        tag.box = box;
        tag.path = path;
        tag.version = version;

        AOSTask task = manager.DownloadFile(box, path, version, destination, size, encryptionKey, progressListener);

        task.setTag(tag);

        return task;
    }

    public String getFileFromCache(String box, String path, String version, String destination, long size, String encryptionKey) {
        return manager.getFileFromCache(box, path, version, destination, size, encryptionKey);
    }

    /**
     * Plain record of a download request, attached as the task's tag.
     */
    public static class TaskHolder {
        public String box;
        public String path;
        public String version;
    }

	/**
	 * Uploads a local file into the current box and folder under its own file name.
	 */
	public AOSFilesystemObject BackupFile(String source) {
		Log.i(TAG, String.format("BackupFile(%s, %s, %s)", currentBox, currentPath, source));
		File file = new File(source);
		return uploadManager.BackupFile(currentBox, currentPath, file.getName(), source);
	}

	/**
	 * Queues the upload through the upload manager and returns null when that gives back no item.
	 * If the target is pinned and the current controller is the pinned browser, that browser's
	 * list is refreshed on the handler thread.
	 */
	public AOSFilesystemObject BackupFile(String box, String path, String serverName, String source, String encKey, AOSListener sender, boolean checkVersion, String currentVersion, AOSGalleryManager.SyncFile file) {
		Log.i(TAG, String.format("BackupFile(%s, %s, %s)", box, path + serverName, source));
		AOSFilesystemObject item = uploadManager.BackupFile(box, path, serverName, source, sender, checkVersion,  currentVersion, file);
		if (item == null) {
            return null;
        } else {
            if (isPinned(box, path, serverName)) {
                final FileBrowserController fbController = getCurrentFileBrowserController();
                if (fbController != null && fbController.isPinnedBrowser()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentFileBrowserController().listRefresh(false, true);
                        }
                    });
                }
            }
            return item;
        }
    }

	public AOSFilesystemObject BackupFile(String box, String path, String serverName, String source, String encKey, AOSListener sender) {
        return BackupFile(box, path, serverName, source, encKey, sender, false, null, null);

	}

    public AOSFilesystemObject BackupFile(String box, String path, String serverName, String source, String encKey, AOSListener sender, AOSGalleryManager.SyncFile file) {
        return BackupFile(box, path, serverName, source, encKey, sender, false, null, file);

    }

    public void BackupFolder(String currentBox, String currentPath, String dirName, String folderPath, String encryptionKey, FileBrowserController fileBrowserController, boolean isFolderExists) {
        folderUploadManager.BackupFolder(currentBox, currentPath, dirName, folderPath, encryptionKey, fileBrowserController, isFolderExists);
    }

    /**
     * Uses false for enlarge.
     */
    public AOSTask DownloadImage(AOSRegularFile _file, int _width, int _height, String _scale) {
        return DownloadImage(_file, _width, _height, _scale, false);
    }

	/**
	 * Requests a thumbnail unless the identical request is already recorded. Box and path come
	 * from the file in the pinned browser, from the current box plus the file's own path in search
	 * mode, and otherwise from the current box and path.
	 */
	public AOSTask DownloadImage(AOSRegularFile _file, int _width, int _height, String _scale, boolean enlarge) {
        String box;
        String path;

        boolean isPinnedBrowser = isPinnedBrowser();

        if (isPinnedBrowser) {
            box = _file.getBox();
            path = _file.getPath();
        } else if (isSearchMode()) {
            box = getCurrentBox();
            path = _file.getPath();
        } else {
            box = getCurrentBox();
            path = getCurrentPath();
        }
		File storagePath = new File(path, _file.getName());

        // The key also records size, scale and enlarge, e.g. "DownloadImage(docs, /a/p.jpg, 64,
        // 64, fit, false)".
        String key = String.format("DownloadImage(%s, %s, %s, %s, %s, %s)", box, storagePath.toString(), _width, _height, _scale, enlarge);
        Log.i(TAG, key);

        AOSTask task;
        if (downloadImageTasks.contains(key)) {
            task = null;
        } else {
            downloadImageTasks.add(key);
            task = manager.DownloadImage(box, storagePath.toString(), _width, _height, _scale, _file.getVersion(), isPinnedBrowser, enlarge);
        }

        return task;
	}

	/**
	 * Same deduplication, but the caller supplies box, path, name, version and persistence
	 * directly.
	 */
	public AOSTask DownloadImage(String box, String path, String name, String version,int _width, int _height, String _scale, boolean persist, boolean enlarge) {
		File storagePath = new File(path, name);

        String key = String.format("DownloadImage(%s, %s, %s, %s, %s, %s)", box, storagePath.toString(), _width, _height, _scale, enlarge);
        Log.i(TAG, key);

        AOSTask task;
        if (downloadImageTasks.contains(key)) {
            Log.i(TAG, "DownloadImage task in queue " + key);
            task = null;
        } else {
            downloadImageTasks.add(key);
            task = manager.DownloadImage(box, storagePath.toString(), _width, _height, _scale, version, persist, enlarge);
        }
        return task;
	}

	/**
	 * Looks up a cached thumbnail. Box and path come from the file in the pinned browser and from
	 * the current box and path otherwise.
	 */
	public String getFileFromCache(AOSRegularFile _file, int _width, int _height, String _scale, boolean enlarge) {
        String box;
        String path;

        boolean isPinnedBrowser = isPinnedBrowser();

        if (isPinnedBrowser) {
            box = _file.getBox();
            path = _file.getPath();
        } else {
            box = getCurrentBox();
            path = getCurrentPath();
        }

		File storagePath = new File(path, _file.getName());
		return manager.getFileFromCache(box, storagePath.toString(), _width, _height, _scale, _file.getVersion(), isPinnedBrowser, enlarge);
	}

    /**
     * Joins path and name and passes the absolute form of the result.
     */
    public String getFileFromCache(String _box, String _path, String _name, String _version, boolean _isPinnedBrowser, int _width, int _height, String _scale, boolean enlarge) {
        File storagePath = new File(_path, _name);
        return manager.getFileFromCache(_box, storagePath.getAbsolutePath(), _width, _height, _scale, _version, _isPinnedBrowser, enlarge);
    }

	/**
	 * Sends the given JSON to the manager's update check; the result reaches callUpdateListeners.
	 */
	public AOSTask CheckUpdates(String _json) {
		return manager.CheckUpdates(_json);
	}

	/**
	 * Creates a folder under the current box and path with the current key through the upload
	 * manager.
	 */
	public AOSFilesystemObject NewFolder(String name) {
        Log.w(TAG, String.format("NewFolder(%s, %s, %s)", currentBox, currentPath + name, "****"));

		return uploadManager.NewFolder(currentBox, currentPath, name, encryptionKey);
	}
	
	public AOSFilesystemObject NewFolder(String box, String path, String name, String encKey, AOSListener sender) {
        Log.w(TAG, String.format("NewFolder(%s, %s, %s)", box, path + name, "****"));

		return uploadManager.NewFolder(box, path, name, encKey, sender);
	}

	/**
	 * Deletes the selection and returns null when nothing is selected. The current folder's
	 * history entry is dropped first, so going back cannot restore a listing that still shows the
	 * deleted items.
	 */
	public AOSTask Delete() {
		String items = getSelectedItemsJSON();
	    Log.i(TAG, String.format("Delete(%s, %s)", currentBox, items));
		if (items == null) {
	        return null;
	    } else {
            deleteFromHistory();
	        return manager.Delete(currentBox, items, encryptionKey);
	    }
	}

    public AOSTask Delete(String box, String items, String encKey) {
        return manager.Delete(box, items, encKey);
    }

	/**
	 * Gives the search task the same key as a folder listing, so isValidFolderListTask accepts its
	 * result while the user stays in this folder.
	 */
	public AOSTask Search(String pattern) {
		AOSTask task = manager.Search(currentBox, currentPath, pattern);
		task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
		return task;
	}

    public AOSTask Search(String box, String path, String pattern) {
        return manager.Search(box, path, pattern);
    }

	/**
	 * The selection must be an AOSFolder. The full folder path is path plus name, so path needs
	 * its trailing slash; the emails chosen in the selector are sent as JSON.
	 */
	public AOSTask Share() {		
		AOSFolder folder = (AOSFolder) getSelectedItem();
        String box;
        String path;
        boolean isPinnedBrowser = isPinnedBrowser();
        if (isPinnedBrowser) {
            box = folder.getBox();
            path = folder.getPath();
        } else {
            box = getCurrentBox();
            path = getCurrentPath();
        }
		return manager.Share(box, path + folder.getName(), getEmailsJSON());
	}

	public AOSTask Share(String box, String path, String name, String items) {
		return manager.Share(box, path + name, items);
	}

	/**
	 * Same box and path choice as Share, without the email list.
	 */
	public AOSTask UnShare() {
		AOSFolder folder = (AOSFolder) getSelectedItem();
        String box;
        String path;
		boolean isPinnedBrowser = isPinnedBrowser();
        if (isPinnedBrowser) {
            box = folder.getBox();
            path = folder.getPath();
        } else {
            box = getCurrentBox();
            path = getCurrentPath();
        }
		
		return manager.UnShare(box, path + folder.getName());
	}

	public AOSTask UnShare(String box, String path, String name) {
        return manager.UnShare(box, path + name);
	}

	
	/**
	 * In multi-selection, each selected regular file is toggled between pinned and unpinned using
	 * the current context, and folders are skipped. Otherwise the selection is pinned with the
	 * current box, path and key, or with the values stored on a pinned item.
	 */
	public void Pin() {
        String box;
        String boxDisplayName;
        String path;
        String encKey;

        if (listAdapter.isMultiselectionMode()) {
            for (FileListAdapter.SelectedItem item : fileList) {
                if (item.selected && item.item instanceof AOSRegularFile) {
                    if (isPinned(item.item)) {
                        pinnedManager.UnPin(item.item);
                    } else {
                        pinnedManager.Pin(item.item, getCurrentBox(), getCurrentBoxDisplayName(), getCurrentPath(), getEncriptionKey());
                    }
                }
            }
            return;
        }

        box = getCurrentBox();
        boxDisplayName = getCurrentBoxDisplayName();
        path = getCurrentPath();
        encKey = getEncriptionKey();

        if (isPinnedBrowser()) {
            if (selectedItem instanceof AOSPinnedFile) {
                AOSPinnedFile file = (AOSPinnedFile) selectedItem;
                box = file.getBox();
                boxDisplayName = file.getBoxDisplayName();
                path = file.getPath();
                encKey = file.getEncryptionKey();
            } else if (selectedItem instanceof AOSPinnedFolder) {
                AOSPinnedFolder folder = (AOSPinnedFolder) selectedItem;
                box = folder.getBox();
                boxDisplayName = folder.getBoxDisplayName();
                path = folder.getPath();
                // For the open folder the name is added here, and the parent step below removes it
                // again. For example, path "/x/" and name "b" give "/x/b/", which the parent step
                // turns back into "/x/".
                if (getCurrentFolderItem() == getSelectedItem()) {
                    path += getSelectedItem().getName() + "/";
                }
                encKey = folder.getEncryptionKey();
            }
        }

        // Pinning the open folder uses its parent as the path: "/a/b/" becomes "/a" and then
        // "/a/".
        if (getCurrentFolderItem() == getSelectedItem()) {
            File dir = new File(path);
            path = dir.getParent();
            if (!path.endsWith("/")) {
                path = path.concat("/");
            }
        }

        pinnedManager.Pin(selectedItem, box, boxDisplayName, path, encKey);
	}

	public void Pin(AOSFilesystemObject _item, String _box, String _boxDisplayName, String _path, String _encKey) {
		pinnedManager.Pin(_item, _box, _boxDisplayName, _path, _encKey);
	}

	public void UnPin() {
		pinnedManager.UnPin(selectedItem);
	}

    public void UnPin(String box, String path, String name, String version) {
        pinnedManager.UnPin(box, path, name, version);
    }

	/**
	 * Starts photo sync and refreshes the tab activity's action panel; the tab activity must be
	 * set.
	 */
	public boolean startGallerySync() {
        boolean res = galleryManager.startSynchronization();

        getTabActivity().refreshActionMenuPanel();

	    return res;
	}
	
	public void stopGallerySync() {
	    galleryManager.cancelSynchronization();

        getTabActivity().refreshActionMenuPanel();

	}

    public void start2waySync() {
        twoWayManager.startSynchronization();
    }

    public void stop2waySync() {
        twoWayManager.cancelSynchronization();
    }

	/**
	 * Lets the two-way sync record a file the user opened, with its server and local versions.
	 */
	public void onFileOpen(String _box, String _path, String _serverVersion, String _localPath, Date _localVersion, long _size) {
	    twoWayManager.onFileOpen(_box, _path, _serverVersion, _localPath, _localVersion, _size);
	}

	/**
	 * The isPinned overloads check the selection, a given item, or a box, path and name in the
	 * pinned manager.
	 */
	public boolean isPinned() {
		return pinnedManager.isPinned(selectedItem);
	}

	public boolean isPinned(AOSFilesystemObject _item) {
	    return pinnedManager.isPinned(_item);
    }

    public boolean isPinned(String box, String path, String name) {
        return pinnedManager.isPinned(box, path, name);
    }

    public boolean isPressent(FileBrowserController fbController, AOSFilesystemObject _item) {
        return pinnedManager.isPressent(fbController, _item);
    }

    public boolean isExist(FileBrowserController fbController, AOSFilesystemObject _item) {
        return pinnedManager.isExist(fbController, _item);
    }

    public boolean isPressent(AOSFilesystemObject _item, String _box, String _path) {
        return pinnedManager.isPressent(_item, _box, _path);
    }

    public boolean isExist(AOSFilesystemObject _item, String _box, String _path) {
        return pinnedManager.isExist(_item, _box, _path);
    }

	/**
	 * Setters and getters for pinned-file records, addressed by box, path and name and kept by the
	 * pinned manager.
	 */
	public void setVersion(String box, String path, String name, String version) {
	    pinnedManager.setVersion(box, path, name, version);
	}

    public void setCurrentVersion(String box, String path, String name, String currentVersion) {
        pinnedManager.setCurrentVersion(box, path, name, currentVersion);
    }

    public void setPinnedFileLastBackup(String box, String path, String name, Date lastBackup) {
        pinnedManager.setLastBackup(box, path, name, lastBackup);
    }

    public void setPinnedFileModified(String box, String path, String name, Date modified) {
        pinnedManager.setModified(box, path, name, modified);
    }

    public void setPinnedFileSize(String box, String path, String name, long size) {
        pinnedManager.setSize(box, path, name, size);
    }

    public void setVersionForUpdate(String box, String path, String name, String version) {
        pinnedManager.setVersionForUpdate(box, path, name, version);
    }

    public String getVersion(String box, String path, String name) {
        return pinnedManager.getVersion(box, path, name);
	}

	/**
	 * Builds the child path. Pinned folders add their local name, search results take their own
	 * path, and other folders add their name; each case ends with a slash, so "/a/" and "b" give
	 * "/a/b/". String.valueOf turns a null path into "null".
	 */
	public void moveToNextFolder(AOSFilesystemObject _folder) {
        Log.d(TAG, String.format("moveToNextFolder currentPath = %s", currentPath));
		if (_folder instanceof AOSPinnedFolder) {
			currentPath = new StringBuilder(String.valueOf(currentPath))
				.append(((AOSPinnedFolder)_folder).getLocalName()).append("/").toString();
		} else if (_folder instanceof AOSSearchFolder) {
            currentPath = new StringBuilder(String.valueOf(_folder.getPath())).append("/").toString();
		} else if (_folder instanceof AOSSearchFile) {
            currentPath = new StringBuilder(String.valueOf(_folder.getPath())).append("/").toString();
		} else {
			currentPath = new StringBuilder(String.valueOf(currentPath))
				.append(_folder.getName()).append("/").toString();
		}
        Log.d(TAG, String.format("moveToNextFolder nextPath = %s", currentPath));
	}

	/**
	 * Goes to the parent folder. "/a/b/" becomes "/a/" with folder "a", and "/a/" becomes "/" with
	 * an empty name, so the folder name falls back to the current box name or the pinned label.
	 */
	public void moveToPreviousFolder() {
        Log.d(TAG, String.format("moveToPreviousFolder() currentPath = %s", currentPath));
        File file = new File(currentPath);
        file = file.getParentFile();

        currentPath = file.getPath();
        Log.d(TAG, String.format("moveToPreviousFolder() parentPath = %s", currentPath));
        // The root keeps its single slash; other paths get back the trailing slash that File
        // strips.
        if (!currentPath.equals("/")) {
        	currentPath = new StringBuilder(currentPath).append("/").toString();
        }

        currentFolder = file.getName();
        if (currentFolder.equals("")) {
            currentFolder = currentBox;
            if (isPinnedBrowser()) {
                currentFolder = context.getString(R.string.pinned);
            }
        }
        Log.d(TAG, String.format("moveToPreviousFolder() prevPath = %s", currentPath));
		Log.d(TAG, String.format("moveToPreviousFolder() currentFolder = %s", currentFolder));
	}

    /**
     * Reloads the network, sorting and cache settings from preferences and pushes them into the
     * manager. CacheSize is stored in megabytes, so 512 becomes 536870912 bytes. When the new
     * rules forbid the current connection, transfers are paused.
     */
    public void refreshSettings() {
        Log.w(TAG, "Refresh settings");
        setUseWiFiOnly(preferences.getBoolean("UseWiFiOnly", false));
        Log.w(TAG, "UseWiFiOnly = " + useWiFiOnly);

        setDisableSyncInRoaming(preferences.getBoolean("DisableSyncInRoaming", false));
        Log.w(TAG, "DisableSyncInRoaming = " + preferences.getBoolean("DisableSyncInRoaming", false));

        if (preferences.getBoolean("ListFoldersFirst", false)) {
            setFolderSortMode(FolderSortModes.FOLDERFIRST);
        } else {
            setFolderSortMode(FolderSortModes.ALPHABETICALLY);
        }
        Log.w(TAG, "ListFoldersFirst = " + preferences.getBoolean("ListFoldersFirst", false));

        if (preferences.contains("CacheSize")) {
            long cacheSize = preferences.getInt("CacheSize", 1024);
            cacheSize = cacheSize*1024*1024;
            setCacheSize(cacheSize);
            Log.w(TAG, "CacheSize = " + preferences.getInt("CacheSize", 1024));
        }

        if (!isConnectionEnabled()) {
            pauseFileTransfers();
        }
    }

    /**
     * Closes an open file preview and shows a message, then stops pinned downloads, photo sync and
     * file uploads.
     */
    private void pauseFileTransfers() {
        if(filePreviewActivity != null){
            filePreviewActivity.onBackPressed();
            AppHelper.showMessage(filePreviewActivity, R.string.connect_to_wifi);
        }

        pinnedManager.stopDownloadingPinnedFiles();
        galleryManager.cancelSynchronization();
        uploadManager.StopFileUpload();
    }

    public void clearCache() {
	    manager.clearCache();
	}
	
	public void clearUnpinned() {
        pinnedManager.ClearUnpinned();
    }

    /**
     * Runs on the handler. It aborts all tasks and marks the user logged out, then sets the
     * connection false and back to true, refreshes the browsers and restarts transfers.
     */
    public void onNetworkConnected() {
        Log.i(TAG, "httpC onNetworkConnected");

        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.abortAllTasks();
                setLoggined(false);

                // The false-then-true toggle makes setConnection see a rising edge while logged
                // out, which starts a login with the saved credentials whatever the flag was
                // before.
                setConnection(false);

                setConnection(true);
                if (isConnection()) {
                    magicBrowserController.listRefresh(false, true);
                    pinnedBrowserController.listRefresh(false, true);

                    // The storage browser reloads its folder if it was opened; otherwise an online
                    // box-list screen reloads its boxes.
                    if (isStorageBrowserStarted()) {
                        onlineBrowserController.listRefresh(false, true);
                    } else {
                        Activity browser = getOnlineBrowser();
                        if ((browser instanceof BoxListActivity)) {
                            ((BoxListActivity)browser).boxRefresh();
                        }
                    }
                    setConnection(true);
                }

                // Uploads and pinned downloads restart after the refresh requests have been
                // issued.
                uploadManager.StartUpload();
                pinnedManager.DownloadPinnedFiles(false);
            }
        });
    }

	/**
	 * Runs on the handler. It aborts tasks, shuts down connections and marks the user logged out
	 * and offline, which puts the browsers into their no-connection state.
	 */
	public void onNetworkDisconnected() {
        Log.i(TAG, "httpC onNetworkDisconnected");

        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.abortAllTasks();
                manager.shootdownConnections();
                setLoggined(false);
                setConnection(false);
            }
        });
    }

    /**
     * Central completion callback, synchronized so that tasks finish one at a time. It first
     * updates the login and connection flags from the task, then dispatches the task by kind to
     * listeners; exceptions raised during dispatch are caught and printed.
     */
    @Override
	public synchronized void taskComplited(AOSTask _task) {
        if(_task == null) {
            Log.e(TAG, String.format("taskComplited null"));
            return;
        }

        Log.i(TAG, String.format("taskComplited %s", _task.kind()));

        // A login counts as successful only when its data message equals "Login success". The
        // rising edge of setLoggined then starts uploads, sync and the push loop.
        if("login".equals(_task.kind())) {
            Log.w(TAG, "httpC Login task finished.");
            currentLoginTask = null;
            AOSObject data = _task.dataObject();
            if (data != null && data.getMessage().equals("Login success")) {
                setLoggined(true);
            }
        }

        if (_task.error() != null) {
            // Connection and parsing errors mark the connection lost and require a logout before
            // the next login. File downloads and update checks are excluded here and handled by
            // the later branches.
            if (isNoConnectionError(_task.error())
                    && !"downloadfile".equals(_task.kind())
                    && !"checkupdates".equals(_task.kind())) {
                Log.e(TAG, "No connection");
                Log.w(TAG, "Logined false in taskComplited");

                setConnection(false);
                setLoggined(false);
                setLogoutBeforeLogin(true);
            } else if (isNotLoginnedError(_task.error())) {
                loginAttemptsCount++;
                Log.e(TAG, "User not logined");
                setLoggined(false);
                if (loginAttemptsCount >= 3) {
                    Log.e(TAG, "No connection");
                    setConnection(false);
                    loginAttemptsCount = 0;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "RELOGIN " + loginAttemptsCount);
                        SharedPreferences preferences = getAppPreffs();
                        if (!preferences.contains("Password")) {     // signed out: nothing to sign in with
                            return;
                        }
                        Login(
                                preferences.getString("Login", ""),
                                preferences.getString("Password", "") );
                    }
                });
            } else if (isLoginFailedError(_task.error())) {
                // A rejected login signs out without forgetting the user, unless there is no
                // current activity or it is the login screen.
                if (getCurrentActivity() != null && !(getCurrentActivity() instanceof LoginActivity)) {
                    signOut(false);
                }
            } else if ("folderlist".equals(_task.kind()) && isPinnedBrowser() && !isConnection()) {
                setConnection(false);
            } else {
                setConnection(true);
            }
        } else {
            // Successful tasks mark the connection up, except in the pinned browser while offline,
            // where listings come from the pinned store.
            if (isPinnedBrowser() && !isConnection()) {
                setConnection(false);
            } else {
                setConnection(true);
            }
        }
        // A task naming a different box than the previous task moves the force-renew timestamp.
        if (_task.getBoxName() != null && !_task.getBoxName().equals(lastTaskBoxName)){
            setForceRenewTimestamp(new Date());
        }
        lastTaskBoxName = _task.getBoxName();

        try {
            // Dispatch by task kind; kinds without a branch here reach no listener.
            if(("login").equals(_task.kind())) {
                Log.w(TAG, "Login task already started.");
                currentLoginTask = null;
                setForceRenewTimestamp(new Date());
                callLoginListeners(_task);
            } else if(("autologin").equals(_task.kind())) {
                callAutoLoginListeners(_task);
            } else if("boxlist".equals(_task.kind())) {

                // checkSyncBoxCreation must run first. It rekeys a finished sync-box task to
                // MagicFolderList, which setUpMagicBox then treats as a magic-box lookup.
                checkSyncBoxCreation(_task);
                setUpMagicBox(_task);

                callStorageListeners(_task);

            } else if("folderlist".equals(_task.kind())) {
                // The first error-free folder listing after the model was built starts photo and
                // two-way sync once.
                callFolderUpdateListeners(_task);

                if (_task.error() == null && isFirstLogin) {
                    galleryManager.startSynchronization();
                    start2waySync();
                    isFirstLogin = false;
                }

            } else if("fileproperties".equals(_task.kind())) {
                callPropertiesListeners(_task);
            } else if("copylinks".equals(_task.kind())) {
                callLinkObtainedListeners(_task);
            } else if("downloadfile".equals(_task.kind())) {
                callFileDownloadedListeners(_task);
            } else if("downloadimage".equals(_task.kind())) {
                callImageDownloadedListeners(_task);
            } else if("checkupdates".equals(_task.kind())) {
                callUpdateListeners(_task);
            } else if("newfolder".equals(_task.kind())) {
                callNewFolderListeners(_task);
            } else if("delete".equals(_task.kind())) {
                callDeleteListeners(_task);
            } else if("putfile".equals(_task.kind()) ||
                    ("backupfile".equals(_task.kind()) && _task.error() != null)) {
                callNewFolderListeners(_task);
            } else if("search".equals(_task.kind())) {
                callSearchUpdateListeners(_task);
            } else if("share".equals(_task.kind())) {
                callSharedListeners(_task);
            } else if("unshare".equals(_task.kind())) {
                callUnSharedListeners(_task);
            } else if("push".equals(_task.kind())) {
                // Logs the push result: the error type and message, or the request URI and the
                // returned message.
                Log.i("PUSH", "PUSH");
                Log.i("PUSH", "PUSH");
                Log.i("PUSH", "PUSH");
                if (_task.error() != null) {
                    Log.i("PUSH", _task.error().getType().name());
                    Log.i("PUSH", _task.error().getMessage());
                } else {
                    Log.i("PUSH", ((StorageServiceFeederTask)_task).getUri().toString());
                    if (_task.dataObject() != null) {
                        Log.i("PUSH", _task.dataObject().getMessage());
                    }
                }
                Log.i("PUSH", "PUSH");
                Log.i("PUSH", "PUSH");
                Log.i("PUSH", "PUSH");

                // Nothing aborts the push task: signed out, the loop ends here, and the next
                // sign-in starts it again.
                if (isLoggined()) {
                    manager.GetPush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Only tasks keyed SyncBoxCreating are handled. The flag is cleared, and a failed creation is
     * retried straight away through CreateSyncBox.
     */
    private void checkSyncBoxCreation(AOSTask _task) {
        if (_task != null) {
            if (_task.getKey() != null && _task.getKey().equals("SyncBoxCreating")) {
                Log.w(TAG, "MAGIC BOX creation finished");
                isSyncBoxCreating = false;
                _task.setKey("MagicFolderList");
                if (_task.error() != null) {
                    Log.w(TAG, "MAGIC BOX creation retry");
                    CreateSyncBox();
                }
            }
        }
    }

    /**
     * Loads the default preferences lazily and returns null if that throws.
     */
    public SharedPreferences getAppPreffs() {
        if(preferences == null) {
        	try {
        		preferences = getDefaultAppPreffs(context);
        	} catch (Exception e) {
                Log.e(TAG, "getAppPreffs() - getting default preferences crashed");
        		e.printStackTrace();
        		return null;
        	}
        }
        return preferences;
    }

    /**
     * Created on first use with the stored context.
     */
    public DeviceHelper getDeviceHelper() {
        if(deviceHelper == null) {
            deviceHelper = new DeviceHelper(context);
        }
        return deviceHelper;
    }

    public static SharedPreferences getDefaultAppPreffs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores free space, size and the expiry date in the device's long date format; a null storage
     * changes nothing.
     */
    public void refreshStorageDataPreff(AOSStorage storage){
        if(storage != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("FreeSpace", storage.FreeSpace);
            editor.putLong("StorageSize", storage.Size);
            editor.putString("ExpirationDate", DateFormat.getLongDateFormat(context).format(storage.getValidTillDate()));
            editor.commit();
        }

    }

    /**
     * Handles box-list tasks keyed MagicFolderList. On error it turns the result into a folderlist
     * task for the magic browser controller and feeds it back into taskComplited. Connection and
     * login errors are kept as they are; any other error is replaced by a code 5 "Box not found"
     * service error.
     */
    private void setUpMagicBox(AOSTask _task) {
        if (_task!= null) {
            if ("MagicFolderList".equals(_task.getKey())) {
                Log.w(TAG, "MAGIC BOX search in box list");
                if (_task.error() != null) {
                    if ("MagicFolderList".equals(_task.getKey())) {
                        if(!isNoConnectionError(_task.error()) && !isNotLoginnedError(_task.error())) {
                            StorageServiceFeederTask ssft = new StorageServiceFeederTask();
                            AOSServiceError serviceError = new AOSServiceError();
                            serviceError.setCode(5);
                            serviceError.setMessage("Box not found");
                            serviceError.setDescription("Box not found");
                            serviceError.setInteractive(true);
                            serviceError.setName("Box not found");
                            AOSError error = AOSError.aosServiceError(serviceError);
                            ssft.setError(error);
                            // The key is built like a folder-list key with a null encryption key:
                            // MagicBox "m1" gives "m1/SYNC:/null", and an unknown MagicBox gives
                            // "null/SYNC:/null".
                            ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
                            ssft.setKind("folderlist");
                            ssft.setSender(getMagicBrowserController());
                            taskComplited(ssft);
                        } else {
                            StorageServiceFeederTask ssft = new StorageServiceFeederTask();
                            ssft.setError(_task.error());
                            ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
                            ssft.setKind("folderlist");
                            ssft.setSender(getMagicBrowserController());
                            taskComplited(ssft);
                        }
                    }
                } else {
                    // On success, the storage figures are saved and the first box flagged magic
                    // becomes MagicBox and is persisted. The magic controller is pointed at it and
                    // photo sync starts; the model's current box follows when the magic browser is
                    // active.
                    AOSStorage storage = (AOSStorage)_task.dataObject();
                    if (storage != null) {
                        refreshStorageDataPreff(storage);
                        AOSBox magicBox = null;
                        for (AOSBox box : storage.Boxes) {
                            if (box.isMagicBox()) {
                                magicBox = box;
                                break;
                            }
                        }
                        if (magicBox != null) {
                            MagicBox = magicBox.getName();
                            MagicBoxDisplayName = magicBox.getDisplayName();
                            if (MagicBox != null) {
                                Log.w(TAG, String.format("Magic box found %s", MagicBox));
                                Log.w(TAG, "MAGIC BOX found");
                                if (preferences != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("MagicBox", MagicBox);
                                    editor.putString("MagicBoxDisplayName", MagicBoxDisplayName);
                                    editor.commit();
                                }
                            } else {
                                Log.w(TAG, "Magic box NULL");
                            }

                            getMagicBrowserController().setCurrentBox(MagicBox);
                            getMagicBrowserController().setCurrentBoxDisplayName(MagicBoxDisplayName);

                            galleryManager.startSynchronization();
                            if (isMagicBrowser()) {
                                currentBox = MagicBox;
                                currentBoxDisplayName = MagicBoxDisplayName;
                            }
                        }
                    }

                    // With the magic box known, the real listing of its root is requested with the
                    // magic controller as sender. Without it, a synthesized "Box not found"
                    // folderlist task goes to the magic controller.
                    if (MagicBox != null) {
                        if ("MagicFolderList".equals(_task.getKey())) {
                            _task = manager.FolderList(MagicBox, MagicRootPath, null, false);
                            _task.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
                            _task.setSender(getMagicBrowserController());
                        }
                    } else {
                        if ("MagicFolderList".equals(_task.getKey())) {
                            StorageServiceFeederTask ssft = new StorageServiceFeederTask();
                            AOSServiceError serviceError = new AOSServiceError();
                            serviceError.setCode(5);
                            serviceError.setMessage("Box not found");
                            serviceError.setDescription("Box not found");
                            serviceError.setInteractive(true);
                            serviceError.setName("Box not found");
                            AOSError error = AOSError.aosServiceError(serviceError);
                            ssft.setError(error);
                            ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
                            ssft.setKind("folderlist");
                            ssft.setSender(getMagicBrowserController());
                            taskComplited(ssft);
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Добавление слушателя авторизации.
	 * @param _listener
	 */
	public void addAuthListener(AOSAuthListener _listener) {
		Log.d(TAG, String.format("addAuthListener adding  size = %d", authListeners.size()));
        addListener(authListeners, _listener);
	}

	/**
	 * Удаление слушателя авторизации.
	 * @param _listener
	 */
	public void removeAuthListener(AOSAuthListener _listener) {
		Log.d(TAG, String.format("removeAuthListener removing  size = %d", authListeners.size()));
        removeListener(authListeners, _listener);
	}

    /**
     * Registers through addListener, which ignores duplicates.
     */
    public void addAutoLoginListener(AOSAutoLoginListener _listener) {
        Log.d(TAG, String.format("addAutoLoginListener adding  size = %d", autoLoginListeners.size()));
        addListener(autoLoginListeners, _listener);
    }

    public void removeAutoLoginListener(AOSAutoLoginListener _listener) {
        Log.d(TAG, String.format("removeAotoLoginListener removing  size = %d", autoLoginListeners.size()));
        removeListener(autoLoginListeners, _listener);
    }

	/**
	 * Добавление слушателя обновлений списка боксов.
	 * @param _listener
	 */
	public void addStorageListener(AOSStorageListener _listener) {
		Log.d(TAG, String.format("addStorageListener adding  size = %d", storageListeners.size()));
        addListener(storageListeners, _listener);
	}

	/**
	 * Удаление слушателя обновлений списка боксов.
	 * @param _listener
	 */
	public void removeStorageListener(AOSStorageListener _listener) {
		Log.d(TAG, String.format("removeStorageListener removing  size = %d", storageListeners.size()));
        removeListener(storageListeners, _listener);
	}

	/**
	 * Добавление слушателя обновлений списка файлов.
	 * @param _listener
	 */
	public void addFolderListener(AOSFolderListener _listener) {
		Log.d(TAG, String.format("addFolderListener adding  size = %d", folderListeners.size()));
        addListener(folderListeners, _listener);
	}

	/**
	 * Удаление слушателя обновлений списка файлов.
	 * @param _listener
	 */
	public void removeFolderListener(AOSFolderListener _listener) {
		Log.d(TAG, String.format("removeFolderListener removing  size = %d", folderListeners.size()));
        removeListener(folderListeners, _listener);
	}

	/**
	 * Добавление слушателя свойств файла.
	 * @param _listener
	 */
	public void addPropertiesListener(AOSPropertiesListener _listener) {
		Log.d(TAG, String.format("addPropertiesListener adding  size = %d", propertiesListeners.size()));
        addListener(propertiesListeners, _listener);
	}

	/**
	 * Удаление слушателя свойств файла.
	 * @param _listener
	 */
	public void removePropertiesListener(AOSPropertiesListener _listener) {
		Log.d(TAG, String.format("removePropertiesListeners removing  size = %d", propertiesListeners.size()));
        removeListener(propertiesListeners, _listener);
	}

	/**
	 * Добавление слушателя проверки обновлений.
	 * @param _listener
	 */
	public void addUpdateListener(AOSUpdateListener _listener) {
		Log.d(TAG, String.format("addUpdateListener adding  size = %d", updateListeners.size()));
        addListener(updateListeners, _listener);
	}

	/**
	 * Удаление слушателя проверки обновлений.
	 * @param _listener
	 */
	public void removeUpdateListener(AOSUpdateListener _listener) {
		Log.d(TAG, String.format("removeUpdateListeners removing  size = %d", updateListeners.size()));
        removeListener(updateListeners, _listener);
	}

	/**
	 * Добавление слушателя нового создания папки.
	 * @param _listener
	 */
	public void addNewFolderListener(AOSNewFolderListener _listener) {
		Log.d(TAG, String.format("addNewFolderListener adding  size = %d", newFolderListeners.size()));
        addListener(newFolderListeners, _listener);
	}

	/**
	 * Удаление слушателя нового списка создания папки.
	 * @param _listener
	 */
	public void removeNewFolderListener(AOSNewFolderListener _listener) {
		Log.d(TAG, String.format("removeNewFolderListeners removing  size = %d", newFolderListeners.size()));
        removeListener(newFolderListeners, _listener);
	}

	/**
	 * Добавление слушателя sharing.
	 * @param _listener
	 */
	public void addSharingListener(AOSSharingListener _listener) {
		Log.d(TAG, String.format("addSharingListener adding  size = %d", sharingListeners.size()));
        addListener(sharingListeners, _listener);
	}

	/**
	 * Удаление слушателя нового sharing.
	 * @param _listener
	 */
	public void removeSharingListener(AOSSharingListener _listener) {
		Log.d(TAG, String.format("removeSharingListeners removing  size = %d", sharingListeners.size()));
        removeListener(sharingListeners, _listener);
	}
	
	// -------------------- Properties --------------------
	
	public void setCurrentBox(String _boxname) {
		// Also saved to the AppBox preference with commit, so the box survives a restart; direct
		// assignments elsewhere in this class skip this step.
		currentBox = _boxname;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("AppBox", currentBox);
        editor.commit();
	}
	
	public String getCurrentBox() {
		return currentBox;
	}

    public void setCurrentBoxDisplayName(String currentBoxDisplayName) {
        this.currentBoxDisplayName = currentBoxDisplayName;
    }

    public String getCurrentBoxDisplayName() {
        return currentBoxDisplayName;
    }

    public void setCurrentOnlineBoxDisplayName(String currentOnlineBoxDisplayName) {
        this.currentOnlineBoxDisplayName = currentOnlineBoxDisplayName;
    }

    public String getCurrentOnlineBoxDisplayName() {
        return currentOnlineBoxDisplayName;
    }

    /**
     * Also saved to the AppPath preference with commit.
     */
    public void setCurrentPath(String _path) {
		currentPath = _path;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("AppPath", currentPath);
        editor.commit();
	}

    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    public void setSelectedItem(AOSFilesystemObject _selectedItem) {
		selectedItem = _selectedItem;
	}

	public AOSFilesystemObject getSelectedItem() {
		return selectedItem;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * Mirrors the flag into the manager; isConnectionEnabled reads the local copy.
	 */
	public void setUseWiFiOnly(boolean _flag) {
		useWiFiOnly = _flag;
		manager.setUseWiFiOnly(_flag);
	}

    public void setDisableSyncInRoaming(boolean _flag) {
        disableSyncInRoaming = _flag;
        manager.setDisableSyncInRoaming(_flag);
    }

    public void setFolderSortMode(FolderSortModes folderSortMode) {
        this.folderSortMode = folderSortMode;
    }

    public FolderSortModes getFolderSortMode() {
        return folderSortMode;
    }

    /**
     * Each change is committed to the AppState preference.
     */
    public void setState(int state) {
		this.state = state;
        Log.w("set App state", String.valueOf(state));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("AppState", state);
        editor.commit();
	}

	public int getState() {
        Log.w("get App state", String.valueOf(state));
        return state;
	}

    public void setBoxesList(List<AOSBox> boxesList) {
		this.boxesList = boxesList;
	}

	public List<AOSBox> getBoxesList() {
		return boxesList;
	}

    public void setPreviousBoxesList(List<AOSBox> previousBoxesList) {
        this.previousBoxesList = previousBoxesList;
    }

	public List<AOSBox> getPreviousBoxesList() {
		return previousBoxesList;
	}
	
	/**
	 * Replaces the list object itself; the history methods work on whichever list is set at the
	 * time.
	 */
	public void setFileList(List<FileListAdapter.SelectedItem> fileList) {
		this.fileList = fileList;
	}

	public List<FileListAdapter.SelectedItem> getFileList() {
		return fileList;
	}

    public void setEmails(ArrayList<EmailSelectorListAdapter.Contact> emails) {
        this.emails = emails;
    }

    public ArrayList<EmailSelectorListAdapter.Contact> getEmails() {
        return emails;
    }
	
	public void setFileListMode(int fileListMode) {
		this.fileListMode = fileListMode;
	}

	public int getFileListMode() {
		return fileListMode;
	}

	public void setCurrentFolderItem(AOSFilesystemObject currentFolderItem) {
		this.currentFolderItem = currentFolderItem;
	}

	public AOSFilesystemObject getCurrentFolderItem() {
		return currentFolderItem;
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public void setCacheSize(long _size) {
		manager.setCacheSize(_size);
	}

	/**
	 * Changing it changes folder-list task keys, so tasks issued under the old key fail
	 * isValidFolderListTask.
	 */
	public void setEncriptionKey(String encriptionKey) {
		this.encryptionKey = encriptionKey;
	}

	public String getEncriptionKey() {
		return encryptionKey;
	}

	public void setCurrentVersion(String _currentVersion) {
		currentVersion = _currentVersion;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public String getCachePath() {
		return manager.getCachePath();
	}

    public String getPinnedPath() {
        return pinnedManager.getPinnedDir();
    }

    /**
     * Cache limit in bytes, from the CacheSize preference in megabytes with 1024 as the default,
     * i.e. 1073741824 bytes; the multiplication is done in long.
     */
    private long getCacheSize() {
        long cacheSize = 1024;

        if (preferences.contains("CacheSize")) {
            cacheSize = preferences.getInt("CacheSize", (int) cacheSize);
        }

        cacheSize = cacheSize*1024*1024;

        Log.d(TAG, "getCacheSize() " + cacheSize);

        return cacheSize;
    }

    /**
     * Encodes the selection as {"FOLDER_LIST":[...],"FILE_LIST":[...]}, with paths relative to the
     * root, backslash-separated and URL-encoded. Returns null when nothing is selected.
     */
    private String getSelectedItemsJSON() {

        JSONObject json = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();

		// For example, currentPath "/a/b/" becomes "a\b\". currentPath must have a first character
		// to drop.
		String path = currentPath.substring(1).replace("/", "\\");

        if (selectionMode == SINGLE_SELECTION) {
        	String fullPath = path;

        	// Pinned and search items carry their own path, which is converted the same way and
        	// ended with a backslash.
        	if (isPinnedBrowser() || isSearchMode()) {
        		fullPath = selectedItem.getPath().substring(1).replace("/", "\\");
        		if (!fullPath.endsWith("\\")) {
        			fullPath += "\\";
        		}
        	}

        	if (currentFolderItem != selectedItem) {
        		fullPath += selectedItem.getName();
        	}
            // For example, "a\x y.txt" encodes to "a%5Cx+y.txt" and then to "a%5Cx%20y.txt". A
            // literal plus in a name was already encoded as %2B, so only spaces become %20.
            fullPath = URLEncoder.encode(fullPath).replace("+", "%20");
        	if (selectedItem instanceof AOSFolder) {
        		folders.put(fullPath);
        	} else {
        		files.put(fullPath);
        	}
        } else if (selectionMode == MULTIPLE_SELECTION) {
            // Multi-selection prefixes each item with the current folder path, not with the item's
            // own path.
            for (FileListAdapter.SelectedItem item : fileList) {
                if (item.selected) {
                	String fullPath = path + item.item.getName();
                    fullPath = URLEncoder.encode(fullPath).replace("+", "%20");
                    if (item.item instanceof AOSFolder) {
                        folders.put(fullPath);
                    } else {
                        files.put(fullPath);
                    }
                }
            }
        }
        
        if (files.length() == 0 && folders.length() == 0) {
            return null;
        }

        try {
            json.put("FOLDER_LIST", folders);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("FILE_LIST", files);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getSelectedItemsJSON " + json.toString());
        return json.toString();
	}

    /**
     * Encodes the chosen contacts as {"emails":[...]} for Share.
     */
    private String getEmailsJSON() {

        JSONObject json = new JSONObject();
        JSONArray mails = new JSONArray();

        for (EmailSelectorListAdapter.Contact mail : emails) {
            mails.put(mail.Email);
        }

        try {
            json.put("emails", mails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getEmailsJSON " + json.toString());
        return json.toString();
    }

    /**
     * Sends autologin results to each registered autologin listener.
     */
    private void callAutoLoginListeners(AOSTask _task) {
        Log.d(TAG, "call listeneres - autoLoginListeners.size = " + autoLoginListeners.size());
        synchronized (storageListeners) {
            for (AOSAutoLoginListener listener : autoLoginListeners) {
                if (listener != null) {
                    listener.autoLoginCompleted(_task);
                }
            }
        }
    }

    /**
     * With no sender, each auth listener is told: authUpdate for the message "Login success",
     * authFailed for any other message or missing data. With a sender, only that sender is told,
     * and only if it is registered; it is called on its own Handler when it is an AOSHandlerOwner,
     * and directly on this thread otherwise.
     */
    private void callLoginListeners(AOSTask _task) {
        Log.d(TAG, "authListeners.size = " + authListeners.size());
        if (_task.getSender() == null) {
            synchronized (authListeners) {
                for (AOSAuthListener listener : authListeners) {
                    AOSObject data = _task.dataObject();
                    if (data != null) {
                        if (data.getMessage().equals("Login success")) {
                            Log.d(TAG, "authListener" + listener.toString());
                            listener.authUpdate(_task);
                        } else {
                            listener.authFailed(_task);
                        }
                    } else {
                        listener.authFailed(_task);
                    }
                }
            }
        } else {
            if (authListeners.contains(_task.getSender())) {
                if (_task.getSender() instanceof AOSHandlerOwner) {
                    ((AOSHandlerOwner)_task.getSender()).getHandler().post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    AOSObject data = task.dataObject();
                                    if (data != null) {
                                        if (data.getMessage().equals("Login success")) {
                                            Log.d(TAG, "authListener" + task.getSender().toString());
                                            ((AOSAuthListener) task.getSender()).authUpdate(task);
                                        } else {
                                            ((AOSAuthListener) task.getSender()).authFailed(task);
                                        }
                                    } else {
                                        ((AOSAuthListener) task.getSender()).authFailed(task);
                                    }
                                }

                                // The task is handed in through setTask, which returns the
                                // Runnable so it can be posted in one expression.
                                AOSTask task = null;
                                public Runnable setTask(AOSTask ptask) {
                                    this.task = ptask;
                                    return this;
                                }
                            }.setTask(_task)
                    );
                } else {
                    AOSObject data = _task.dataObject();
                    if (data != null) {
                        if (data.getMessage().equals("Login success")) {
                            Log.d(TAG, "authListener" + ((AOSAuthListener) _task.getSender()).toString());
                            ((AOSAuthListener) _task.getSender()).authUpdate(_task);
                        } else {
                            ((AOSAuthListener) _task.getSender()).authFailed(_task);
                        }
                    } else {
                        ((AOSAuthListener) _task.getSender()).authFailed(_task);
                    }
                }
            }
        }
    }

    /**
     * Sends box-list results to each registered storage listener.
     */
    private void callStorageListeners(AOSTask _task) {
        Log.d(TAG, "storageListeners.size = " + storageListeners.size());
        synchronized (storageListeners) {
            for (AOSStorageListener listener : storageListeners) {
                if (listener != null) {
                    listener.StorageUpdated(_task);
                }
            }
        }
    }

    /**
     * Folder results go to all folder listeners when the task has no sender. Otherwise they go
     * only to the registered sender, posted to its Handler when it owns one.
     */
    private void callFolderUpdateListeners(AOSTask _task) {
        Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
        if (_task.getSender() == null) {
            synchronized (folderListeners) {
                for (AOSFolderListener listener : folderListeners) {
                    if (listener != null) {
                        listener.FolderUpdated(_task);
                    }
                }
            }
        } else {
            if (folderListeners.contains(_task.getSender())) {
                if (_task.getSender() instanceof AOSHandlerOwner) {
                    ((AOSHandlerOwner)_task.getSender()).getHandler().post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    ((AOSFolderListener) task.getSender()).FolderUpdated(task);
                                }

                                AOSTask task = null;
                                public Runnable setTask(AOSTask ptask) {
                                    this.task = ptask;
                                    return this;
                                }
                            }.setTask(_task)
                    );
                } else {
                    ((AOSFolderListener) _task.getSender()).FolderUpdated(_task);
                }
            }
        }

    }

    /**
     * Property results go to all listeners, or to the registered sender, which is called directly
     * on this thread.
     */
    private void callPropertiesListeners(AOSTask _task) {
        Log.d(TAG, "AOSPropertiesListener size = " + propertiesListeners.size());
        if (_task.getSender() == null) {
            synchronized (propertiesListeners) {
                for (AOSPropertiesListener listener : propertiesListeners) {
                    if (listener != null) {
                        listener.PropertiesUpdated(_task);
                    }
                }
            }
        } else {
            if (propertiesListeners.contains(_task.getSender())) {
                ((AOSPropertiesListener)_task.getSender()).PropertiesUpdated(_task);
            }
        }
    }

    /**
     * Link results use the folder listener list, and a sender is called directly.
     */
    private void callLinkObtainedListeners(AOSTask _task) {
        Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
        if (_task.getSender() == null) {
            synchronized (folderListeners) {
                for (AOSFolderListener listener : folderListeners) {
                    if (listener != null) {
                        listener.LinksObtained(_task);
                    }
                }
            }
        } else {
            if (folderListeners.contains(_task.getSender())) {
                ((AOSFolderListener)_task.getSender()).LinksObtained(_task);
            }
        }
    }

    /**
     * Download results go to all folder listeners, or to the registered sender, posted to its
     * Handler when it owns one.
     */
    private void callFileDownloadedListeners(AOSTask _task) {
        Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
        if (_task.getSender() == null) {
            Log.i(TAG, "broadcast");
            synchronized (folderListeners) {
                for (AOSFolderListener listener : folderListeners) {
                    if (listener != null) {
                        listener.FileDownloaded(_task);
                    }
                }
            }
        } else {
            if (folderListeners.contains(_task.getSender())) {
                if (_task.getSender() instanceof AOSHandlerOwner) {
                    Log.i(TAG, "to sender handleowner");
                    ((AOSHandlerOwner)_task.getSender()).getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((AOSFolderListener) task.getSender()).FileDownloaded(task);
                                }

                                AOSTask task = null;

                                public Runnable setTask(AOSTask ptask) {
                                    this.task = ptask;
                                    return this;
                                }
                            }.setTask(_task)
                    );
                } else {
                    Log.i(TAG, "to sender");
                    ((AOSFolderListener) _task.getSender()).FileDownloaded(_task);
                }
            }
        }
    }

    /**
     * Image results ignore the sender and go to each folder listener.
     */
    private void callImageDownloadedListeners(AOSTask _task) {
        Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
        synchronized (folderListeners) {
            for (AOSFolderListener listener : folderListeners) {
                if (listener != null) {
                    listener.ImageDownloaded(_task);
                }
            }
        }
    }

    /**
     * Update-check results go to all listeners, or directly to the registered sender.
     */
    private void callUpdateListeners(AOSTask _task) {
        Log.d(TAG, "AOSUpdateListener size = " + updateListeners.size());
        if (_task.getSender() == null) {
            synchronized (updateListeners) {
                for (AOSUpdateListener listener : updateListeners) {
                    if (listener != null) {
                        listener.Updated(_task);
                    }
                }
            }
        } else {
            if (updateListeners.contains(_task.getSender())) {
                ((AOSUpdateListener)_task.getSender()).Updated(_task);
            }
        }
    }

    /**
     * Also receives putfile results and failed backupfile results. It follows the same sender rule
     * as folder results, with posting to the sender's Handler.
     */
    private void callNewFolderListeners(AOSTask _task) {
        Log.d(TAG, "AOSNewFolderListener size = " + newFolderListeners.size());
        if (_task.getSender() == null) {
            synchronized (newFolderListeners) {
                for (AOSNewFolderListener listener : newFolderListeners) {
                    if (listener != null) {
                        listener.Created(_task);
                    }
                }
            }
        } else {
            if (newFolderListeners.contains(_task.getSender())) {
                if (_task.getSender() instanceof AOSHandlerOwner) {
                    ((AOSHandlerOwner)_task.getSender()).getHandler().post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    ((AOSNewFolderListener) task.getSender()).Created(task);
                                }

                                AOSTask task = null;
                                public Runnable setTask(AOSTask ptask) {
                                    this.task = ptask;
                                    return this;
                                }
                            }.setTask(_task)
                    );
                } else {
                    ((AOSNewFolderListener) _task.getSender()).Created(_task);
                }
            }
        }
    }

    /**
     * Deletion results reuse the new-folder listener list and the same posting rule.
     */
    private void callDeleteListeners(AOSTask _task) {
        Log.d(TAG, "AOSNewFolderListener size = " + newFolderListeners.size());
        if (_task.getSender() == null) {
            synchronized (newFolderListeners) {
                for (AOSNewFolderListener listener : newFolderListeners) {
                    if (listener != null) {
                        listener.Deleted(_task);
                    }
                }
            }
        } else {
            if (newFolderListeners.contains(_task.getSender())) {
                if (_task.getSender() instanceof AOSHandlerOwner) {
                    ((AOSHandlerOwner)_task.getSender()).getHandler().post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    ((AOSNewFolderListener) task.getSender()).Deleted(task);
                                }

                                AOSTask task = null;
                                public Runnable setTask(AOSTask ptask) {
                                    this.task = ptask;
                                    return this;
                                }
                            }.setTask(_task)
                    );
                } else {
                    ((AOSNewFolderListener) _task.getSender()).Deleted(_task);
                }
            }
        }
    }

    /**
     * Search results go to all folder listeners, or directly to the registered sender.
     */
    private void callSearchUpdateListeners(AOSTask _task) {
        Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
        if (_task.getSender() == null) {
            synchronized (folderListeners) {
                for (AOSFolderListener listener : folderListeners) {
                    if (listener != null) {
                        listener.SearchUpdated(_task);
                    }
                }
            }
        } else {
            if (folderListeners.contains(_task.getSender())) {
                ((AOSFolderListener) _task.getSender()).SearchUpdated(_task);
            }
        }
    }

    /**
     * Share and unshare results use the sharing list and call a registered sender directly.
     */
    private void callSharedListeners(AOSTask _task) {
        Log.d(TAG, "AOSSharingListener size = " + sharingListeners.size());
        if (_task.getSender() == null) {
            synchronized (sharingListeners) {
                for (AOSSharingListener listener : sharingListeners) {
                    if (listener != null) {
                        listener.Shared(_task);
                    }
                }
            }
        } else {
            if (sharingListeners.contains(_task.getSender())) {
                ((AOSSharingListener) _task.getSender()).Shared(_task);
            }
        }
    }

    private void callUnSharedListeners(AOSTask _task) {
        Log.d(TAG, "AOSSharingListener size = " + sharingListeners.size());
        if (_task.getSender() == null) {
            synchronized (sharingListeners) {
                for (AOSSharingListener listener : sharingListeners) {
                    if (listener != null) {
                        listener.UnShared(_task);
                    }
                }
            }
        } else {
            if (sharingListeners.contains(_task.getSender())) {
                ((AOSSharingListener) _task.getSender()).UnShared(_task);
            }
        }
    }

    /**
     * A class-wide lock serializes all adds and removes, and duplicates are ignored. A null
     * listener makes the synchronized statement throw, and the catch absorbs it, so null is never
     * added. Each call logs the whole list.
     */
    private static synchronized <T> void addListener(List<T> list, T _listener) {
        try {
            if (!list.contains(_listener)) {
                synchronized (_listener) {
                    list.add(_listener);
                }
            }
            Log.d(TAG, "added " + list.size());
            for (T listener : list) {
                if (listener != null) {
                    Log.d(TAG, listener.toString());
                } else {
                    Log.d(TAG, "null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing a listener that is not registered leaves the list unchanged; a null one throws in
     * the synchronized statement and the exception is caught.
     */
    private static synchronized <T> void removeListener(List<T> list, T _listener) {
        try {
            synchronized (_listener) {
                list.remove(_listener);
            }
            Log.d(TAG, "removed " + list.size());
            for (T listener : list) {
                if (listener != null) {
                    Log.d(TAG, listener.toString());
                } else {
                    Log.w(TAG, "null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void setListAdapter(FileListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    public FileListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Switching in saves the path of the mode being left, then restores the saved online box, name
     * and path. The folder name is the box display name at "/" and the last path segment
     * otherwise. A call while already in online mode changes nothing.
     */
    public void setOnlineBrowsing() {
		if (browsingMode != ONLINE_MODE) {
			saveBrowsingState();
			browsingMode = ONLINE_MODE;
			currentBox = currentOnlineBox;
            currentBoxDisplayName = currentOnlineBoxDisplayName;
            currentPath = currentOnlinePath;
            if (currentPath.equals("/")) {
                currentFolder = currentBoxDisplayName;
            } else {
                currentFolder = (new File(currentPath)).getName();
            }
		}
	}

	/**
	 * Resets the saved online path to "/" before switching, and leaves multi-selection when the
	 * online slot holds a file browser; a box-list screen is left as it is.
	 */
	public void setOnlineBrowsingHome() {
        currentOnlinePath = "/";
		setOnlineBrowsing();
		Activity browser = getOnlineBrowser();
        if (browser != null && !(browser instanceof BoxListActivity)) {
            ((FileBrowserActivity) browser).cancelMultiselection();
        }
	}

    /**
     * Local mode has no box, so only the path is restored.
     */
    public void setLocalBrowsing() {
        if (browsingMode != LOCAL_MODE) {
            saveBrowsingState();
            browsingMode = LOCAL_MODE;
            currentBox = null;
            currentBoxDisplayName = null;
            currentPath = currentLocalPath;
        }
    }

    /**
     * Restores the magic box and its saved path; at "/SYNC:/" the folder name becomes "SYNC:".
     */
    public void setMagicBrowsing() {
        if (browsingMode != MAGIC_MODE) {
            saveBrowsingState();
            browsingMode = MAGIC_MODE;
            currentBox = MagicBox;
            currentBoxDisplayName = MagicBoxDisplayName;
            currentPath = currentMagicPath;
            currentFolder = (new File(currentPath)).getName();
        }
    }

    /**
     * Resets the saved magic path to the magic root, switches modes and cancels multi-selection.
     * The magic slot must hold a FileBrowserActivity or null for the cast to succeed.
     */
    public void setMagicBrowsingHome() {
    	currentMagicPath = MagicRootPath;
        setMagicBrowsing();
        FileBrowserActivity browser = (FileBrowserActivity)getMagicBrowser();
        if(browser != null) {
            browser.cancelMultiselection();
        }
    }

    /**
     * Stores currentPath in the slot of the current mode. Only online mode also keeps the box and
     * its name, because local mode has none and magic mode is restored from MagicBox.
     */
    private void saveBrowsingState() {
        if (browsingMode == ONLINE_MODE) {
            currentOnlineBox = currentBox;
            currentOnlineBoxDisplayName = currentBoxDisplayName;
            currentOnlinePath = currentPath;
        } else if (browsingMode == MAGIC_MODE) {
            currentMagicPath = currentPath;
        } else if (browsingMode == LOCAL_MODE) {
            currentLocalPath = currentPath;
        }
    }

    public void setOnlineBrowser(Activity onlineBrowser) {
        this.onlineBrowser = onlineBrowser;
    }

    public Activity getOnlineBrowser() {
        return onlineBrowser;
    }

    public void setLocalBrowser(Activity localBrowser) {
        this.localBrowser = localBrowser;
    }

    public Activity getLocalBrowser() {
        return localBrowser;
    }

    public void setBoxBrowser(Activity boxBrowser) {
        this.boxBrowser = boxBrowser;
    }

    public Activity getBoxBrowser() {
        return boxBrowser;
    }

    public void setMagicBrowser(Activity magicBrowser) {
        this.magicBrowser = magicBrowser;
    }

    public Activity getMagicBrowser() {
        return magicBrowser;
    }

    /**
     * Reads the tab host from the tab activity, so setTabActivity must have run.
     */
    public TabHost getTabHost() {
        return tabViewActivity.getTabHost();
    }

    /**
     * Only the change from false to true starts uploads, pinned downloads with interrupt set,
     * update checks, two-way sync, folder-upload sync and the push loop. Any other call just
     * stores the flag.
     */
    public void setLoggined(boolean isLoggined) {
        Log.w(TAG, "httpC this.isLoggined = " + this.isLoggined + " -> " + isLoggined + " isConnection = " + isConnection);
        if(this.isLoggined != isLoggined && isLoggined) {
            this.isLoggined = isLoggined;
            uploadManager.StartUpload();
            pinnedManager.DownloadPinnedFiles(true);
            pinnedManager.CheckUpdates(true);
            start2waySync();
            folderUploadManager.startSynchronization();
            GetPush();
        }
        this.isLoggined = isLoggined;
    }

    public boolean isLoggined() {
        return isLoggined;
    }

    /**
     * A rising edge while logged out logs in with the saved credentials (empty strings when none
     * are stored), sets the magic and online controllers to LOGIN_STARTED and refreshes a box-list
     * screen. A falling edge requires a logout before the next login and shows the no-connection
     * state. A rising edge while logged in only stores the flag.
     */
    public void setConnection(boolean isConnection) {
        Log.w(TAG, "httpC this.isConnection = " + this.isConnection + " -> " + isConnection + " isLoggined = " + isLoggined);
        if(isConnection && !isLoggined && !this.isConnection) {
            Log.w(TAG, "httpC - connected");
            this.isConnection = isConnection;
            Login(
                    preferences.getString("Login", ""),
                    preferences.getString("Password", ""));

            magicBrowserController.setState(FileBrowserController.FileBrowserStates.LOGIN_STARTED);
            onlineBrowserController.setState(FileBrowserController.FileBrowserStates.LOGIN_STARTED);
            if (boxBrowser != null && (boxBrowser instanceof BoxListActivity)) {
                ((BoxListActivity)boxBrowser).boxRefresh();
            }
        } else if(!isConnection && this.isConnection) {
            Log.w(TAG, "httpC - DISconnected");

            setLogoutBeforeLogin(true);
            this.isConnection = isConnection;
            magicBrowserController.setState(FileBrowserController.FileBrowserStates.NO_CONNECTION);
            onlineBrowserController.setState(FileBrowserController.FileBrowserStates.NO_CONNECTION);
            BoxListActivity.setState(BoxListActivity.BoxStates.NO_CONNECTION);
            if (boxBrowser != null && (boxBrowser instanceof BoxListActivity)) {
                ((BoxListActivity)boxBrowser).showNoConnection();
            }
        }
        this.isConnection = isConnection;
    }

    public boolean isConnection() {
        return isConnection;
    }

    public void setAppTermination(boolean isAppTermination) {
        this.isAppTermination = isAppTermination;
    }

    public boolean isAppTermination() {
        return isAppTermination;
    }

    public void setSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }

    public void setFirstRun(boolean isFirstRun) {
        this.isFirstRun = isFirstRun;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    public void setStorageBrowserStarted(boolean isStorageBrowserStarted) {
        this.isStorageBrowserStarted = isStorageBrowserStarted;
    }

    public boolean isStorageBrowserStarted() {
        return isStorageBrowserStarted;
    }

    public void setMagicBoxCreating(boolean isMagicBoxCreating) {
        this.isMagicBoxCreating = isMagicBoxCreating;
    }

    public boolean isMagicBoxCreating() {
        return isMagicBoxCreating;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    public long getStorageSize() {
        return storageSize;
    }

    /**
     * Also marks the free space as known.
     */
    public void setStorageFreeSpace(long storageFreeSpace) {
        isStorageFreeSpaceDefined = true;
        this.storageFreeSpace = storageFreeSpace;
    }

    public long getStorageFreeSpace() {
        return isStorageFreeSpaceDefined? storageFreeSpace : Long.MAX_VALUE;
    }

    public void setEmailIntent(Intent emailIntent) {
        this.emailIntent = emailIntent;
    }

    public Intent getEmailIntent() {
        return emailIntent;
    }

    /**
     * In the pinned browser, each pinned file is shown as downloading while it is not present
     * locally. The adapter is then redrawn, and a file browser in the local slot reloads.
     * Exceptions, including the one caused by a missing current controller, are caught, and the
     * local reload still runs.
     */
    public void refreshPinnedList() {
        try {
            FileBrowserController fbController = getCurrentFileBrowserController();
            if (fbController.isPinnedBrowser() && listAdapter != null) {
                Log.i(TAG, "file status refreshPinnedList()");
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    AOSFilesystemObject file = (AOSFilesystemObject) listAdapter.getItem(i);
                    // Pinned folders have nothing to download.
                    if (!(file instanceof AOSPinnedFile)) continue;
                    boolean downloading = !isPressent(fbController, file);
                    listAdapter.setDownloadingForItem((AOSPinnedFile) file, downloading);
                    Log.i(TAG, "file status " + file.getName() + " downloading = " + downloading);
                }
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Activity browser = getLocalBrowser();
        if (browser instanceof FileBrowserActivity) {
            ((FileBrowserActivity)browser).listRefresh(false, true);
        }
    }

    /**
     * Copies the listing under the box name joined to the path, e.g. "docs/a/", replacing any
     * earlier entry for that key.
     */
    public void saveHistory() {
        String key = getCurrentBox() + getCurrentPath();
        ArrayList<FileListAdapter.SelectedItem> value = new ArrayList<FileListAdapter.SelectedItem>(fileList);
        HistoryItem historyItem = new HistoryItem();
        historyItem.list = value;
        History.put(key, historyItem);
    }

    /**
     * Stores the search results under the parent folder's key, together with the query and the
     * result path, so going back to that folder brings the search back.
     */
    public void saveSearchAsHistory(String searchQuery, String currentPath, String parentPath) {
        String key = getCurrentBox() + parentPath;
        ArrayList<FileListAdapter.SelectedItem> value = new ArrayList<FileListAdapter.SelectedItem>(fileList);
        HistoryItem historyItem = new HistoryItem();
        historyItem.list = value;
        historyItem.searchQuery = searchQuery;
        historyItem.currentPath = currentPath;
        History.put(key, historyItem);
    }

    /**
     * Refuses while the state is NO_CONNECTION. Otherwise it moves to the parent folder without
     * refreshing and restores that folder's saved listing; if none exists, it requests the listing
     * and still returns false.
     */
    public boolean restoreFromHistory() {
    	boolean result = false;
        if(getState() == NO_CONNECTION) {
            result = false;
        } else {
            PreviousFolderList(false);
            result = restoreCurrentFolderFromHistory();
            if (!result) {
                FolderList(false);
                result = false;
            }
        }
        return result;
    }

    /**
     * An entry is used once and then removed. A saved search reopens search mode in the magic or
     * online browser activity and restores the result path, persisting it through setCurrentPath.
     */
    public boolean restoreCurrentFolderFromHistory() {
        String key = getCurrentBox() + getCurrentPath();
        HistoryItem historyItem = History.get(key);
        if (historyItem != null) {
            ArrayList<FileListAdapter.SelectedItem> value = (ArrayList<FileListAdapter.SelectedItem>)historyItem.list;
            if (value != null) {
                fileList.clear();
                fileList.addAll(value);

                if (historyItem.searchQuery != null) {
                    FileBrowserActivity browser = null;
                    if (isMagicBrowser()) {
                        browser = (FileBrowserActivity) getMagicBrowser();
                    } else if (isOnlineBrowser()) {
                        browser = (FileBrowserActivity) getOnlineBrowser();
                    }
                    browser.restoreSearchMode(historyItem.searchQuery);
                    setCurrentPath(historyItem.currentPath);
                }
                History.remove(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the saved listing of the current folder.
     */
    public void deleteFromHistory() {
        String key = getCurrentBox() + getCurrentPath();
        History.remove(key);
    }

    public void setSyncBox(boolean isSyncBox) {
        this.isSyncBox = isSyncBox;
    }

    public boolean isSyncBox() {
        return isSyncBox;
    }

    /**
     * Returns to the magic box root, with each per-mode path at its root and no key. The storage
     * browser counts as not started, and the tab activity forgets its last tab.
     */
    public void reset() {
        currentBox = MagicBox;
        currentBoxDisplayName = MagicBoxDisplayName;
        currentPath = MagicRootPath;
        currentOnlinePath = OnlineRootPath;
        currentLocalPath = LocalRootPath;
        currentMagicPath = MagicRootPath;
        encryptionKey = null;
        isStorageBrowserStarted = false;
        TabViewActivity.resetLastTabId();
    }

    public boolean isClearEnabled() {
        return manager.isClearEnabled();
    }

    public void setClearEnabled(boolean isClearEnabled) {
        manager.setClearEnabled(isClearEnabled);
    }

    private void setLoginController(LoginController loginController) {
        this.loginController = loginController;
    }

    public LoginController getLoginController() {
        return loginController;
    }

    public void setShareWebAccessController(ShareWebAccessController shareWebAccessController) {
        this.shareWebAccessController = shareWebAccessController;
    }

    public ShareWebAccessController getShareWebAccessController() {
        return shareWebAccessController;
    }

    public void setVersionsController(VersionsController versionsController ) {
        this.versionsController = versionsController;
    }

    public VersionsController getVersionsController() {
        return versionsController;
    }

    public void setEmailSelectorController(EmailSelectorController emailSelectorController) {
        this.emailSelectorController = emailSelectorController;
    }

    public EmailSelectorController getEmailSelectorController() {
        return emailSelectorController;
    }

    public void setMagicBrowserController(FileBrowserController magicBrowserController) {
        this.magicBrowserController = magicBrowserController;
    }

    public FileBrowserController getMagicBrowserController() {
        return magicBrowserController;
    }

    public void setPinnedBrowserController(FileBrowserController pinnedBrowserController) {
        this.pinnedBrowserController = pinnedBrowserController;
    }

    public FileBrowserController getPinnedBrowserController() {
        return pinnedBrowserController;
    }

    public void setOnlineBrowserController(FileBrowserController onlineBrowserController) {
        this.onlineBrowserController = onlineBrowserController;
    }

    public FileBrowserController getOnlineBrowserController() {
        return onlineBrowserController;
    }

    /**
     * Static context of the live model, null after clearInstance; the media-scan helpers broadcast
     * through it.
     */
    public static Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Created lazily while holding the model's monitor.
     */
    public synchronized PicturesGalleryController getPicturesGalleryController() {
        if (picturesGalleryControllerInstance == null){
            picturesGalleryControllerInstance = new PicturesGalleryController();
        }
        return picturesGalleryControllerInstance;
    }

    /**
     * Connection errors and parsing errors both count as having no connection.
     */
    public static boolean isNoConnectionError(AOSError error) {
        boolean result = false;
        if (error != null) {
            AOSErrorType type = error.getType();
            if (type == AOSErrorType.PARSING_ERROR ||
                type == AOSErrorType.CONNECTION_ERROR) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only for a service error with code 2; an exception while reading the error gives false.
     */
    public static boolean isNotLoginnedError(AOSError error) {
        boolean result = false;
        if (error != null) {
            try {
                AOSErrorType type = error.getType();
                if (type == AOSErrorType.SERVICE_ERROR) {
                    if (error.getServiceError().getCode() == 2) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * True for a service error whose code equals SERVICE_ERROR_LOGIN_ERROR.
     */
    public static boolean isLoginFailedError(AOSError error) {
        boolean result = false;
        if (error != null) {
            try {
                AOSErrorType type = error.getType();
                if (type == AOSErrorType.SERVICE_ERROR) {
                    if (error.getServiceError().getCode() == AOSServiceError.SERVICE_ERROR_LOGIN_ERROR) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Logs the message of each error it is given, whatever its type.
     */
    public static boolean isNoSpaceLeftError(AOSError error) {
    	boolean result = false;
		if (error != null) {
			Log.e(AOSModel.TAG, String.valueOf(error.getMessage()));
			AOSErrorType type = error.getType();
			if (type == AOSErrorType.NO_FREE_SPACE_ERROR) {
				result = true;
			}
		}
		return result;
    }

    public void setVersionsPreview(boolean isVersionsPreview) {
        this.isVersionsPreview = isVersionsPreview;
    }

    public boolean isVersionsPreview() {
        return isVersionsPreview;
    }

    /**
     * Read by isPinnedBrowser, BackupFile and refreshPinnedList; null makes isPinnedBrowser return
     * false.
     */
    public FileBrowserController getCurrentFileBrowserController() {
        return currentFileBrowserController;
    }

    public void setCurrentFileBrowserController(FileBrowserController _currentFileBrowserController) {
        currentFileBrowserController = _currentFileBrowserController;
    }

    public boolean isSyncInProgress() {
        return galleryManager.isInProgress();
    }

    /**
     * Scans the pinned root listing for a file with the same box, path, name and size, and returns
     * null when none matches.
     */
    public AOSPinnedFile getPinnedFile(AOSRegularFile item, String box, String path) {
        AOSPinnedFile pinnedFile = null;
        AOSFolder folder = (AOSFolder) pinnedManager.PinnedFolderList("/");
        for (AOSFilesystemObject obj : folder.subitems) {
            if (obj instanceof AOSPinnedFile) {
                AOSPinnedFile file = ((AOSPinnedFile)obj);
                if (file.getBox().equals(box)) {
                    if (file.getPath().equals(path)) {
                        if (file.getName().equals(item.getName())) {
                            if (file.getSize() == item.getSize()) {
                                pinnedFile = file;
                                break;
                            }
                        }
                    }
                }

            }
        }
        return pinnedFile;
    }

    public boolean isInternalStorage() {
        return manager.isInternalStorage();
    }

    public void setForceRenewTimestamp(Date forceRenewTimestamp) {
        Log.w(TAG, "New force renew timestamp - " + forceRenewTimestamp.toLocaleString());
        this.forceRenewTimestamp = forceRenewTimestamp;
    }

    public Date getForceRenewTimestamp() {
        return forceRenewTimestamp;
    }

    public void addUploadToDB(String name) {
        galleryManager.addUploadToDB(name);
    }

    /**
     * Builds the SD-card dialog. On the splash screen, dismissing it ends the process; elsewhere
     * it sends the user to the home screen. A current activity must be set.
     */
    public SDcardAlertDialog onSDCardUnmounted() {
        Log.e(TAG, "sdcard (onSDCardUnmounted) SDCARD not found");
        SDcardAlertDialog sDcardAlertDialog = new SDcardAlertDialog(getCurrentActivity());
        sDcardAlertDialog.setCancelOnClickListener();
        sDcardAlertDialog.setOnCancelListener();
        if (getCurrentActivity() instanceof SplashActivity) {
            Log.e(TAG, "sdcard SplashActivity");
            sDcardAlertDialog.setOnDismisListener(onDismissListenerSplash);
        } else {
            Log.e(TAG, "sdcard not SplashActivity " + getCurrentActivity().toString());
            sDcardAlertDialog.setOnDismisListener(onDismissListener);
        }

        return sDcardAlertDialog;
    }

    /**
     * Starts the home screen. FLAG_ACTIVITY_NEW_TASK is required because the stored context need
     * not be an Activity.
     */
    protected void hide() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        try {
            Log.w(TAG, "curent activity " + this.currentActivity + " changed by " + currentActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.currentActivity = currentActivity;
    }

    public Map<String, String> getEncKeys() {
        return encKeys;
    }

    /**
     * Activity currently shown, as reported through setCurrentActivity. signOut and
     * onSDCardUnmounted start screens or dialogs from it.
     */
    private Activity currentActivity = null;

    public void DownloadPinnedFiles(boolean interrupt) {
        pinnedManager.DownloadPinnedFiles(interrupt);
    }

    /**
     * Mounted means the MEDIA_MOUNTED state, in which external storage can be read and written.
     */
    public boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void setHaveActionPanel(boolean _haveActionPanel) {
		this.haveActionPanel = _haveActionPanel;
	}
	
	public boolean HaveActionPanel() {
		return haveActionPanel;
	}
	
	public TabViewActivity getTabActivity() {
		return tabViewActivity;
	}
	
	public void setTabActivity(TabViewActivity activity) {
		tabViewActivity = activity;
	}

    /**
     * Per-file records kept by the two-way sync manager, addressed by box and path.
     */
    public String getLocalPath(String _box, String _path) {
        return twoWayManager.getLocalPath(_box, _path);
    }

    public void setLocalPath(String _box, String _path, String _localPath) {
        twoWayManager.setLocalPath(_box, _path, _localPath);
    }

    public void setLocalVersion(String _box, String _path, Date _localVersion) {
        twoWayManager.setLocalVersion(_box, _path,  _localVersion);
    }

    public String getServerVersion(String _box, String _path) {
        return twoWayManager.getServerVersion(_box, _path);
    }

    public void deleteFileRecord(String _box, String _path) {
        twoWayManager.deleteRecord(_box, _path);
    }

    public TabletUIHelper getUIHelper() {
        if (uiHelper == null) {
            uiHelper = new TabletUIHelper(context);
        }
        return uiHelper;
    }

    public boolean isMagicBox(String box) {
        return MagicBox != null? MagicBox.equals(box) : false;
    }

    /**
     * Temporary location in the cache, sharded by a digest of box, path and name. The first two
     * digest characters name the outer folder and the whole digest names the inner one, so digest
     * "ab12…" gives cache/ab/ab12…/name. Folders are created as needed.
     */
    public File getTmpFile(String box, String path, String name) {
        String subfolder2 = CacheManager.getDigest(box + path + name);
        String subfolder1 = subfolder2.substring(0, 2);
        File destinationDir = new File(getCachePath() + "/" + subfolder1 + "/" + subfolder2);
        destinationDir.mkdirs();
        return new File(destinationDir, name);
    }

    public List<File> getPickedFiles() {
        return mPickedFiles;
    }

    public boolean cancelFileUpload(AOSVirtualFile file) {
        return uploadManager.cancelFileUpload(file);
    }

    /**
     * The item must be an AOSVirtualFolder for the cast to succeed.
     */
    public void cancelFolderCreate(String box, String path, AOSFilesystemObject item) {
        uploadManager.cancelFolderCreate((AOSVirtualFolder)item);
    }

    public void cancelFolderUpload(String currentBox, String currentPath, AOSFilesystemObject item) {
        folderUploadManager.cancelFolderUpload(currentBox, currentPath, item);
    }

    public boolean isFolderUploading(String box, String path, String name) {
        boolean result = folderUploadManager.isFolderUploading(box, path, name);
        Log.i(TAG, "isFolderUploading " + box + path + name + " == " + result);
        return result;
    }

    public void setLogoutBeforeLogin(boolean isLogoutBeforeLogin) {
        this.isLogoutBeforeLogin = isLogoutBeforeLogin;
    }

    public boolean isLogoutBeforeLogin() {
        return isLogoutBeforeLogin;
    }

    public AppRestoreMode getRestoreMode() {
        return restoreMode;
    }

    public void setRestoreMode(AppRestoreMode restoreMode) {
        this.restoreMode = restoreMode;
    }

    /**
     * Shows a message only when the current activity is an AppActivity or AppTabActivity that
     * reports itself visible.
     */
    public void showToastIfAppActive (String message) {
        if (getCurrentActivity() instanceof  AppActivity) {
            AppActivity activity = (AppActivity)getCurrentActivity();
            if(activity.isVisibleActivity()){
                AppHelper.showMessage(activity, message);
            }
        }
        if (getCurrentActivity() instanceof  AppTabActivity) {
            AppTabActivity activity = (AppTabActivity)getCurrentActivity();
            if(activity.isVisibleActivity()){
                AppHelper.showMessage(activity, message);
            }
        }
    }

    /**
     * Media-scan entry point that takes a path string.
     */
    private void runMediaScaner(String path) {

        Log.i(TAG, "runMediaScaner " + path);

        File item = new File(path);
        runMediaScaner(item);
    }

    /**
     * A missing item is only logged; folders and files use different broadcasts.
     */
    private void runMediaScaner(File item) {

        Log.i(TAG, "runMediaScaner " + item.getAbsolutePath());

        if (item.exists() ) {
            Log.i(TAG, item.getAbsolutePath() + " exists");

            if (item.isDirectory()) {
                runMediaScanerForFolder(item);
            } else {
                runMediaScanerForFile(item);
            }
        } else {
            Log.i(TAG, item.getAbsolutePath() + " does not exists");
        }
    }

    private void runMediaScanerForFolder(File folder) {
        Log.i(TAG, "runMediaScanerForFolder " + folder.getAbsolutePath());

        AOSModel.getContext().sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + folder.getAbsolutePath())));

    }

    /**
     * Asks the media scanner to add a single file through ACTION_MEDIA_SCANNER_SCAN_FILE.
     */
    private void runMediaScanerForFile(File file) {

        Log.i(TAG, "runMediaScanerForFile " + file.getAbsolutePath());

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        AOSModel.getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Adds a MediaStore image row for the file path, always tagged image/png, and logs the
     * returned row or null.
     */
    public void addImageToDB(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        Uri row = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (row != null) {
            Log.w(TAG, "Image inserted into Gallery " + file.getAbsolutePath() + " row = " + row.toString());
        } else {
            Log.w(TAG, "Image inserted into Gallery " + file.getAbsolutePath() + " row = null");
        }
    }

    /**
     * Tries up to three spellings of the path: the path as given, the absolute path, and the
     * absolute path prefixed with /mnt. It stops after the first delete that removes rows.
     */
    public void removeImageFromDB(File file) {
        ContentResolver cr = context.getContentResolver();
        String name = file.getPath();
        int n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[] {name});
        Log.w(TAG, "Image removed from Gallery " + name + " n = " + n);
        if (n == 0) {
            name = file.getAbsolutePath();
            n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[] {name});
            Log.w(TAG, "Image removed from Gallery " + name + " n = " + n);
        }
        if (n == 0) {
            name = "/mnt" + file.getAbsolutePath();
            n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[] {name});
            Log.w(TAG, "Image removed from Gallery " + name + " n = " + n);
        }
    }

    public void disableRotation(Activity activity) {
    }

    public void enableRotation(Activity activity) {
    }

    public void setFilePreviewActivity(FilePreviewActivity filePreviewActivity) {
        this.filePreviewActivity = filePreviewActivity;
    }

    public void startUpload() {
        uploadManager.StartUpload();
    }

    public void abortAllTasks() {
        manager.abortAllTasks();
    }

    /**
     * False when preferences cannot be loaded.
     */
    public boolean isPhotoSyncEnabled() {
        SharedPreferences preferences = getAppPreffs();
        return preferences != null? preferences.getBoolean("PhotoSync", false) : false;
    }

    public String getPinnedFileLocalPath(String box, String path, String name) {
        return pinnedManager.getLocalPath(box, path, name);
    }

    public String getPinnedFileCurrentVersion(String box, String path, String name) {
        return pinnedManager.getCurrentVersion(box, path, name);
    }

    public void updatePinnedFiles(){
        pinnedManager.CheckUpdates(false);
    }

    public boolean isFileUploading(String localPath) {
        return uploadManager.isFileUploading(localPath);
    }

    public void setNeedBoxCreationDialog(boolean needBoxCreationDialog) {
        this.needBoxCreationDialog = needBoxCreationDialog;
    }

    public boolean isNeedBoxCreationDialog() {
        return needBoxCreationDialog;
    }

    public void lockMagicBox() {
        getMagicBrowserController().lockMagicBox();
    }

    /**
     * Marks photo sync as starting over and clears the gallery database.
     */
    public void clearPhotoSyncDB() {
        Log.w(TAG, "Clear PhotoSync DB");
        galleryManager.setFirstSynchronization(true);
        galleryManager.ClearGalleryDBFeeder();
    }
}
