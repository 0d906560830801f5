/*
 * Drives one file-browser screen: it keeps the current box, path, encryption key and selection,
 * sends folder listing, search, upload, delete, pin, download, link and share requests to the
 * model, and turns the model's callbacks into list adapter edits and state changes. Each state
 * change is pushed to the attached activity through setState, which calls OnStateChanged. Folder
 * contents are cached in model.History under the key box plus path, so listRefresh can show a
 * cached list first and then ask the server. Listing and search tasks carry the key box plus path
 * plus encryption key, and callbacks act only on tasks whose key matches the current location
 * (isValidFolderListTask). Most methods dereference fileBrowserActivity, so setFileBrowserActivity
 * must run after init and before listings or callbacks arrive.
 */
package com.ralrorel.ralrorel.controller;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.controller.AOSModel.HistoryItem;
import com.ralrorel.ralrorel.controller.EmailSelectorListAdapter.Contact;
import com.ralrorel.ralrorel.controller.FileListAdapter.SelectedItem;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.ObtainLinksHelper;
import com.ralrorel.ralrorel.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.widgets.CreateBoxConfirmationDialog;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSProgressListener;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSSearchFile;
import com.lanlenex.AOSSearchFolder;
import com.lanlenex.AOSSearchResult;
import com.lanlenex.AOSTask;
import com.lanlenex.FileUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives auth, folder, new-folder and progress callbacks from the model; only the auth, folder
 * and new-folder listeners are registered in init, and every callback first checks the task before
 * touching the screen.
 */
public class FileBrowserController implements AOSAuthListener,
                                              AOSFolderListener,
                                              AOSPropertiesListener,
                                              AOSNewFolderListener,
                                              AOSProgressListener {
    /**
     * Compared against the service error description: SearchUpdated tests both strings, and
     * FolderUpdated tests only the missed-key one and detects a wrong key by code instead.
     */
    private static final String MISSED_ENCRYPTION_KEY = "Missed encryption key";
    private static final String WRONG_ENCRYPTION_KEY = "Wrong encryption key";
    /**
     * Service error codes tested in FolderUpdated: path-not-found shows an empty folder instead of
     * a failure, box-not-found may start creating the box in the magic browser, the wrong-key code
     * opens the encryption dialog, and the corrupted code sets FailedType.BOX_DATA_CORRUPTED.
     */
    private static final int PATH_NOT_FOUND_ERROR_CODE = 3;
    private static final int BOX_NOT_FOUND_ERROR_CODE = 5;
    private static final int WRONG_KEY_SERVICE_ERROR_CODE = 7;
    private static final int BOX_DATA_CORRUPTED_CODE = 19;
    /**
     * Tag put on a delete task when the selection holds the photo sync folder, so that Deleted
     * clears the photo sync database after the delete succeeds.
     */
    private static final String PHOTO_SYNC_DELETE_KEY = "PhotoSyncDelete";

    /**
     * Values for the refreshHistory argument of listRefresh. READ_FROM_HISTORY returns as soon as
     * any cached list or search result is restored; REFRESH_HISTORY shows the cached list and then
     * still asks the server in most cases.
     */
    public static final boolean READ_FROM_HISTORY = false;
    public static final boolean REFRESH_HISTORY = true;

    /**
     * Passed on as the force-renew flag of model.FolderList, and in listRefresh a forced renew
     * also stops a restored folder list from ending the refresh early.
     */
    public static final boolean RENEW = true;
    public static final boolean NOT_RENEW = false;

    /**
     * Controls whether listRefresh may call model.startGallerySync when it refreshes the photo
     * sync folder.
     */
    public static final boolean START_PHOTO_SYNC = true;
    public static final boolean NOT_START_PHOTO_SYNC = false;

    /**
     * Values kept in selectionMode by setSelectionMode; the delete, pin and link operations decide
     * between one and many items by isMultiselectionMode instead.
     */
    public static final int SINGLE_SELECTION = 0;
    public static final int MULTIPLE_SELECTION = 1;

    /**
     * Screen states set through setState; the activity reads them from getState after each
     * OnStateChanged call.
     */
    public enum FileBrowserStates {
        CREATED,
        FOLDERLIST_STARTED,
        FOLDERLIST_FINISHED,
        FOLDERLIST_REFRESHING,
        FOLDERLIST_FAILED,
        LOGIN_STARTED,
        LOGIN_FINISHED,
        LOGIN_FAILED,
        STORAGECONFIG_STARTED,
        STORAGECONFIG_FINISHED,
        STORAGECONFIG_FAILED,
        SEARCH_WAIT,
        SEARCH_STARTED,
        SEARCH_FINISHED,
        SEARCH_FAILED,
        NO_CONNECTION,
        NEXT_INTENT_STARTED
    };
    
    /**
     * What restoreCurrentFolderFromHistory managed to put on screen; listRefresh uses it to decide
     * whether a server request is still needed.
     */
    public enum RestoreResults {
        EMPTY,
        RESTORED_FILELIST,
        RESTORED_SEARCHRESULT,
        RESTORED_INVALID_FILELIST
    }
    
    /**
     * Not final: setMagicBrowser, setOnlineBrowser and setPinnedBrowser each replace it, so log
     * lines show which kind of browser wrote them.
     */
    private String TAG = "FileBrowserController";

    /**
     * Model shared by all controllers; it performs the requests and holds History, the pinned
     * store and the encryption keys.
     */
    private AOSModel model = null;
    private String currentBox = null;
    private String currentBoxDisplayName = null;
    /**
     * Folder path inside the box, kept with a leading and trailing slash (for example "/Docs/A/"),
     * except the root, which is just "/"; clear() sets it and getCurrentPath is dereferenced
     * without a null check, so clear() or setCurrentPath must run before listRefresh.
     */
    private String currentPath = null;
    /**
     * Title of the current folder; moveToPreviousFolder falls back to the box name, or to the
     * pinned title in the pinned browser, when the parent folder has no name.
     */
    private String currentFolder = null;
    /**
     * Key for an encrypted box; it is part of every listing and search task key, so changing it
     * makes callbacks for tasks started with the old key fail isValidFolderListTask.
     */
    private String encryptionKey = null;
    /**
     * Cleared together with encryptionKey by clear().
     */
    private final Map<String,String> encKeys = new LinkedHashMap<String,String>();

    /**
     * When set, DownloadFile fetches this version instead of the one passed in or the selected
     * item's own, and a pinned file is then fetched from the server instead of read from the
     * pinned store.
     */
    private String currentVersion = null;

    /**
     * Rows of the current folder or search result with their selection flags; saveHistory
     * snapshots it, restore refills it, and the delete, pin, link and merge code reads and edits
     * it.
     */
    private final List<SelectedItem> fileList = new ArrayList<SelectedItem>();

    private boolean forceRenew = false;
    /**
     * Defaults to true, and isRootFolder tests it before the pinned and online flags, so a pinned
     * or online controller must have it cleared for its own root rule to apply.
     */
    private boolean isMagicBrowser = true;
    private boolean isOnlineBrowser = false;
    private boolean isPinnedBrowser = false;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the controller; the retry and box-creation runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Written only through setState, apart from clear(), which resets it without notifying the
     * activity.
     */
    private FileBrowserStates state = FileBrowserStates.CREATED;
    /**
     * Null after init until setFileBrowserActivity; the list adapter is always reached through it.
     */
    private FileBrowserActivity fileBrowserActivity = null;
    private boolean isFilePicker = false;
    private boolean isMultiselectionMode = false;
    private boolean isListMode = true;
    private boolean isSearchMode = false;
    private boolean isEmailStarted = false;
    private boolean isEmailFormed = false;

    /**
     * Target of single-selection operations such as delete, download, share and pin;
     * NextFolderList also pushes it onto the folder stack.
     */
    private AOSFilesystemObject selectedItem;
    private String searchQuery = "";
    private boolean isSyncBox = false;
    /**
     * Stack of folder items entered with NextFolderList; PreviousFolderList removes the top one.
     */
    private final List<AOSFilesystemObject> currentFolders = new ArrayList<AOSFilesystemObject>();
    /**
     * Top of the folder stack, or null at the start; getSelectedItemsJSON leaves the name off the
     * path when the selected item is this open folder itself.
     */
    private AOSFilesystemObject currentFolderItem;

    /**
     * Dialog state kept on the controller so the activity can ask for it again through the
     * getters.
     */
    private boolean isNewFolderDialogVisible = false;
    private String newFolderName = null;

    private boolean isEncryptionDialogVisible = false;
    private String encryptionKeyInDialog = null;
    private int selectionMode = SINGLE_SELECTION;

    /**
     * Recipients for Share; getEmailsJSON writes one array entry per contact.
     */
    private ArrayList<Contact> emails = new ArrayList<Contact>();
    private ObtainLinksHelper obtainLinksHelper = null;

    /**
     * Reason for the last listing failure; FolderUpdated sets OTHER for any error and
     * BOX_DATA_CORRUPTED for the corrupted-data code, and isBoxDataCorrupted reads it.
     */
    private FailedType failedType;
    private boolean isMagicBoxLocked = false;
    private CreateBoxConfirmationDialog createBoxConfirmationDialog = null;

    /**
     * Number of hits in the last successful search result; isTooManyItemsFound compares it with
     * 100.
     */
    private int amountOfFoundedItems;

    /**
     * Registers the listeners through init before building the links helper, which receives this
     * controller so it can call back into it.
     */
    public FileBrowserController(AOSModel _model) {
        Log.i(TAG, "FileBrowserController");
        model = _model;
        init();
        obtainLinksHelper = new ObtainLinksHelper(model);
        obtainLinksHelper.setFileBrowserController(this);
    }

    /**
     * Registers this controller with the model for auth, folder and new-folder events and detaches
     * any activity, so an activity must be attached again with setFileBrowserActivity after each
     * call.
     */
    public void init() {
        model.addAuthListener(this);
        model.addFolderListener(this);
        model.addNewFolderListener(this);
        fileBrowserActivity = null;
    }

    /**
     * Same refresh, allowing the gallery sync to start.
     */
    public void listRefresh(boolean _forceRenew, boolean refreshHistory) {
        listRefresh(_forceRenew, refreshHistory, START_PHOTO_SYNC);
    }

    /**
     * Chooses between the cached list, a relogin and a server listing. Logged in with
     * READ_FROM_HISTORY: any restored result ends the refresh. Logged in with REFRESH_HISTORY: a
     * restored search ends it, and a restored folder list is shown and then reloaded from the
     * server with the state FOLDERLIST_REFRESHING. Logged out: the pinned browser restores and
     * lists from the pinned store, and other browsers log in with the stored credentials and wait
     * for authUpdate to refresh again.
     */
    public void listRefresh(boolean _forceRenew, boolean refreshHistory, boolean startPhotoSync) {
        Log.i(TAG, String.format("listRefresh(%s)", String.valueOf(_forceRenew)));
            
        // Exact match, so the gallery sync starts only when the photo sync folder itself is
        // refreshed, not one of its subfolders.
        if (model.isLoggined() && isMagicBrowser() && getCurrentPath().equals("/SYNC:/Photo Sync/")) {
            Log.i(TAG, "listRefresh() start sync");

            if (startPhotoSync && model.isPhotoSyncEnabled()) {
                model.startGallerySync();
            }
        }

        // Set when a cached list is already on screen, so the server request that follows reports
        // FOLDERLIST_REFRESHING instead of FOLDERLIST_STARTED and the activity keeps showing the
        // rows.
        boolean isFirstStepBlock = false;
        // Reading from history only: a non-empty restore is final and no request is sent.
        if (model.isLoggined() && !refreshHistory) {
            RestoreResults restoreResult = restoreCurrentFolderFromHistory();
            if(restoreResult != RestoreResults.EMPTY) {
                Log.i(TAG, "listRefresh() from history");
                if(restoreResult == RestoreResults.RESTORED_SEARCHRESULT) {
                    setState(FileBrowserStates.SEARCH_FINISHED);
                    return;
                }
                else {
                    setState(FileBrowserStates.FOLDERLIST_FINISHED);
                    return;
                }
            }
            else {
                Log.i(TAG, "listRefresh() empty history");
            }
        }
        else if (model.isLoggined() && refreshHistory) {
            RestoreResults restoreResult = restoreCurrentFolderFromHistory();
            if(restoreResult != RestoreResults.EMPTY) {
                Log.i(TAG, "listRefresh() from history " + restoreResult);
                if(restoreResult == RestoreResults.RESTORED_SEARCHRESULT) {
                    setState(FileBrowserStates.SEARCH_FINISHED);
                    return;
                } else if(restoreResult == RestoreResults.RESTORED_FILELIST) {
                    if (!_forceRenew) {
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                        return;
                    }
                }
                // Reached for any restored folder list that does not end the refresh here,
                // whatever _forceRenew is.
                isFirstStepBlock = true;
            }
            else {
                Log.i(TAG, "listRefresh() empty history");
            }
        }
        
        // The listing is not requested here: authUpdate calls listRefresh again once the login
        // succeeds.
        if (!model.isLoggined() && !isPinnedBrowser()) {
            Log.i(TAG, "listRefresh() relogin");
            final SharedPreferences preferences = model.getAppPreffs();
            if (!preferences.contains("Password")) {     // signed out: nothing to sign in with
                return;
            }
            // A missing login name is sent as an empty string; only the presence of the password
            // is checked.
            model.Login(preferences.getString("Login", ""),
                preferences.getString("Password", ""));
            // Set after the login request is sent, so the activity sees LOGIN_STARTED even though
            // the listing waits for authUpdate.
            setState(FileBrowserStates.LOGIN_STARTED);
        }
        else if (!model.isLoggined() && isPinnedBrowser()) {
            // The pinned browser works without a login; a cached list is shown first and then
            // reloaded from the pinned store unless it ends the refresh.
            RestoreResults restoreResult = restoreCurrentFolderFromHistory();
            if(restoreResult != RestoreResults.EMPTY) {
                Log.i(TAG, "listRefresh() from history " + restoreResult);
                if(restoreResult == RestoreResults.RESTORED_SEARCHRESULT) {
                    setState(FileBrowserStates.SEARCH_FINISHED);
                    return;
                } else if(restoreResult == RestoreResults.RESTORED_FILELIST) {
                    if (!_forceRenew) {
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                        return;
                    }
                }
            }
            else {
                Log.i(TAG, "listRefresh() empty history");
            }

            Log.w(TAG, "listRefresh() from pinned db");
            Log.w(TAG, "advanced FolderList from listRefresh()");
            // The callback comes to FolderUpdated; the state is left unchanged when the model
            // returns no task.
            final AOSTask task = model.FolderList(currentBox,
                                                  currentPath,
                                                  encryptionKey,
                                                  this, _forceRenew);
            if (task != null) {
                task.setSender(this);
                setState(FileBrowserStates.FOLDERLIST_REFRESHING);
            }
        }
        else {
            Log.w(TAG, "listRefresh() from server");

            Log.w(TAG, "advanced FolderList from listRefresh()");
            // Server listing; FolderUpdated receives the result and accepts it only if box, path
            // and key still match.
            final AOSTask task = model.FolderList(currentBox,
                                                  currentPath,
                                                  encryptionKey,
                                                  this, _forceRenew);
            if (task != null) {
                task.setSender(this);
                if (isFirstStepBlock) {
                    setState(FileBrowserStates.FOLDERLIST_REFRESHING);
                }
                else {
                    setState(FileBrowserStates.FOLDERLIST_STARTED);
                }
            }
        }
    }

    /**
     * Prefix match, so it is also true inside subfolders of the photo sync folder, unlike the
     * exact match in listRefresh.
     */
    public boolean isInPhotoSynchFolder() {
        return isMagicBrowser() && getCurrentPath().startsWith("/SYNC:/Photo Sync/");
    }

    /**
     * Root is "/SYNC:/" for the magic browser and for a sync box in the online browser, and "/"
     * for the pinned browser and other online boxes; with no browser flag set the result is false.
     */
    public boolean isRootFolder() {
        boolean folderCondition = false;

        if (isMagicBrowser()) {
            folderCondition = getCurrentPath().equals("/SYNC:/");
        } else if (isPinnedBrowser()) {
            folderCondition = getCurrentPath().equals("/");
        } else if (isOnlineBrowser()) {
            if (isSyncBox()) {
                folderCondition = getCurrentPath().equals("/SYNC:/");
            } else {
                folderCondition = getCurrentPath().equals("/");
            }
        }
        
        return folderCondition;
    }

    /**
     * Pushes selectedItem, not _folder, onto the folder stack, so callers set the selected item to
     * the folder being opened before calling it.
     */
    public void NextFolderList(AOSFilesystemObject _folder) {
        moveToNextFolder(_folder);
        currentFolderItem = selectedItem;
        currentFolders.add(currentFolderItem);
    }

    /**
     * Appends one level to currentPath. A plain folder "A" turns "/Docs/" into "/Docs/A/"; a
     * pinned folder appends its local name; a search hit has no relation to currentPath, so its
     * own path replaces it, for example a folder hit at "/x" named "y" gives "/x/y/".
     */
    public void moveToNextFolder(AOSFilesystemObject _folder) {
        Log.d(TAG, String.format("moveToNextFolder currentPath = %s", currentPath));
        
        if (_folder instanceof AOSPinnedFolder) {
            currentPath += ((AOSPinnedFolder) _folder).getLocalName() + "/";
        }
        else if (_folder instanceof AOSSearchFolder) {
            // A hit's path is its parent folder.
            currentPath = new File(_folder.getPath(), _folder.getName()).getPath() + "/";
        }
        else if(_folder instanceof AOSSearchFile) {
            // A file hit opens the folder that holds it: path "/x" becomes "/x/".
            currentPath= _folder.getPath() + "/";
        }
        else {
            // Assumes currentPath already ends with a slash, as every branch here and
            // moveToPreviousFolder leave it.
            currentPath += _folder.getName() + "/";
        }
        Log.d(TAG, String.format("moveToNextFolder nextPath = %s", currentPath));
    }

    /**
     * Goes up one level with java.io.File. "/Docs/A/" gives parent "/Docs", stored as "/Docs/"
     * with currentFolder "Docs"; "/A/" gives "/", kept without an extra slash, and an empty name,
     * so currentFolder falls back to the box name. For "/" itself the parent is null, so callers
     * check isRootFolder first.
     */
    public void moveToPreviousFolder() {

        Log.d(TAG, String.format("moveToPreviousFolder() currentPath = %s", currentPath));
        final File parent = new File(currentPath).getParentFile();

        currentPath = parent.getPath();
        Log.d(TAG, String.format("moveToPreviousFolder() parentPath = %s", currentPath));
        // Only the root lacks the trailing slash; all other paths get it back so moveToNextFolder
        // can append names.
        if (!currentPath.equals("/")) {
            currentPath += "/";
        }
        currentFolder = parent.getName();
        if(currentFolder.equals("")) {
            currentFolder = currentBox;
            if(isPinnedBrowser()) {
                // Needs an attached activity to read the localized title.
                currentFolder = fileBrowserActivity.getString(R.string.pinned);
            }
        }
        Log.d(TAG, String.format("moveToPreviousFolder() prevPath = %s", currentPath));
        Log.d(TAG, String.format("moveToPreviousFolder() currentFolder = %s", currentFolder));
    }

    /**
     * Removes the first stack entry equal to the current folder item and makes the new last entry
     * current, or null when the stack is empty.
     */
    public void PreviousFolderList() {
        moveToPreviousFolder();
        currentFolders.remove(currentFolderItem);
        final int size = currentFolders.size();
        if (size > 0) {
            currentFolderItem = currentFolders.get(size - 1);
        } else {
            currentFolderItem = null;
        }
    }
    
    /**
     * Finds the cached copy of an entry in the current location's history, matched by equals;
     * cancelFileUpload uses it to put back the row an upload placeholder replaced. Returns null
     * when there is no history, no list or no match.
     */
    private AOSFilesystemObject getItemFromHistory(AOSFilesystemObject object) {
        String key = getCurrentBox() + getCurrentPath();
        HistoryItem historyItem = model.History.get(key);
        if (historyItem != null) {
            ArrayList<SelectedItem> list = (ArrayList<SelectedItem>) historyItem.list;
            if (list != null) {
                Iterator<SelectedItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    SelectedItem item = iterator.next();
                    if (item.item.equals(object)) {
                        return item.item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills the list from model.History for the current box and path. A saved search result is
     * restored only if search mode is already on; it is then removed from the history item, so the
     * next restore brings back the folder list. A folder list is restored with the virtual rows,
     * sorted folders first, and thumbnails are restarted. Needs an attached activity.
     */
    public RestoreResults restoreCurrentFolderFromHistory() {
        String key = getCurrentBox() + getCurrentPath();
        HistoryItem historyItem = model.History.get(key);
        if (historyItem != null) {
            ArrayList<SelectedItem> list = (ArrayList<SelectedItem>) historyItem.list;
            ArrayList<SelectedItem> searchList = (ArrayList<SelectedItem>) historyItem.searchList;
            // Either list may be null; an entry holding only a search result while search mode is
            // off restores nothing and yields EMPTY.
            if (list != null || searchList != null) {
                if (historyItem.searchQuery != null && isSearchMode() &&
                    searchList != null) {
                    searchQuery = historyItem.searchQuery;
                    setSearchMode(true);
                    // Returns the browser to the path stored with the search, which may differ
                    // from the folder whose key held it (see saveSearchAsHistory).
                    setCurrentPath(historyItem.currentPath);
                    fileBrowserActivity.getListAdapter().clear();
                    fileList.addAll(searchList);
                    // One-shot: clearing these makes the search result restorable only once.
                    historyItem.searchList = null;
                    historyItem.searchQuery = null;
                    return RestoreResults.RESTORED_SEARCHRESULT;
                }
                
                if(list != null) {
                    fileBrowserActivity.getListAdapter().clear();
                    fileList.addAll(list);
                    
                    Log.w(TAG, "addVirtualItems() from restoreCurrentFromHistory()");
                    // Upload and create placeholders come from the model's current list, not from
                    // the snapshot, so they are added on top of the restored rows.
                    addVirtualItems();
    
                    fileBrowserActivity.getListAdapter().sort(FolderSortModes.FOLDERFIRST);
                    
                    // Stops thumbnail downloads of the previous list before refreshThumbs starts
                    // them for the rows now visible.
                    model.cancelImagesDownloading();
                    refreshThumbs();
                    
                    return RestoreResults.RESTORED_INVALID_FILELIST;
                }
            }
        }

        return RestoreResults.EMPTY;
    }

    /**
     * Stores a copy of fileList under box plus path, for example box "B" and path "/x/" give key
     * "B/x/". The new ArrayList holds the same row objects, so later additions and removals in
     * fileList do not change the snapshot. An existing entry keeps its search data and only gets
     * the new list and timestamp.
     */
    public void saveHistory() {
        String key = getCurrentBox() + getCurrentPath();

        final ArrayList<SelectedItem> items = new ArrayList<SelectedItem>(fileList);
        if (model.History.containsKey(key)) {
            model.History.get(key).list = items;
            model.History.get(key).timestamp = new Date();
        } else {
            HistoryItem historyItem = model.new HistoryItem();
            historyItem.list = items;
            historyItem.timestamp = new Date();
            model.History.put(key, historyItem);
        }
    }

    /**
     * Stored under the parent folder's key, so restoring that folder in search mode brings the
     * result back, along with the path the search was shown at.
     */
    public void saveSearchAsHistory(String searchQuery, String currentPath, String parentPath) {
        String key = getCurrentBox() + parentPath;

        final ArrayList<SelectedItem> items = new ArrayList<SelectedItem>(fileList);
        if (model.History.containsKey(key)) {
            model.History.get(key).searchList = items;
            model.History.get(key).searchQuery = searchQuery;
            model.History.get(key).currentPath = currentPath;
            model.History.get(key).timestamp = new Date();
        } else {
            HistoryItem historyItem = model.new HistoryItem();
            historyItem.searchList = items;
            historyItem.searchQuery = searchQuery;
            historyItem.currentPath = currentPath;
            historyItem.timestamp = new Date();
            model.History.put(key, historyItem);
        }
    }

    /**
     * Drops the cache for the current location; FolderUpdated calls it on a key error so the next
     * refresh cannot show rows read with a wrong key.
     */
    public void deleteFromHistory() {
        String key = getCurrentBox() + getCurrentPath();
        model.History.remove(key);
    }

    /**
     * The task key matches isValidFolderListTask's format, for example "B" + "/x/" + null gives
     * "B/x/null", so SearchUpdated accepts only results for the location and key the search
     * started at.
     */
    public void Search(String _query) {
        setState(FileBrowserStates.SEARCH_STARTED);
        AOSTask task = model.Search(currentBox,
                                    currentPath, _query);
        
        task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
        task.setSender(this);
    }

    /**
     * Uploads one local file into the current location under its own file name. The magic
     * browser's controller, whichever controller started the upload, is refreshed on the model's
     * handler when it is showing the photo sync folder.
     */
    public AOSFilesystemObject BackupFile(String _filepath) {

        File file = new File(_filepath);
        final AOSFilesystemObject fso = model.BackupFile(getCurrentBox(),
                                                         getCurrentPath(),
                                                         file.getName(),
                                                         _filepath,
                                                         getEncryptionKey(),
                                                         this);
        if (model.getMagicBrowserController().isInPhotoSynchFolder()) {
            model.getHandler().post(new Runnable() {
                public void run() {
                    model.getMagicBrowserController().listRefresh(NOT_RENEW,
                        REFRESH_HISTORY);
                }
            });
        }

        return fso;
    }

    /**
     * Same as the single-path upload, with the local folder and the target file name given
     * separately.
     */
    public AOSFilesystemObject BackupFile(String _folderPath,
                                String _fileName) {
        final AOSFilesystemObject fso = model.BackupFile(getCurrentBox(),
                                                         getCurrentPath(),
                                                         _fileName,
                                                         _folderPath,
                                                         getEncryptionKey(),
                                                         this);
        if (model.getMagicBrowserController().isInPhotoSynchFolder()) {
            model.getHandler().post(new Runnable() {
                public void run() {
                    model.getMagicBrowserController().listRefresh(NOT_RENEW,
                        REFRESH_HISTORY);
                }
            });
        }

        return fso;
    }

    /**
     * Uploads a local folder into the current location; isFolderExists is passed on to the model
     * unchanged.
     */
    public void BackupFolder(String _localPath, String _folderName,
        boolean isFolderExists) {
        model.BackupFolder(getCurrentBox(), getCurrentPath(), _folderName,
                _localPath, getEncryptionKey(), this, isFolderExists);
    }

    /**
     * Creation results come back through Created, where a virtual folder row is replaced by a real
     * one.
     */
    public AOSFilesystemObject NewFolder(String _folderName) {
        return model.NewFolder(getCurrentBox(),
                               getCurrentPath(),
                               _folderName,
                               getEncryptionKey(),
                               this);
    }

    /**
     * Deletes the selection in one task. Before the request it checks whether the photo sync
     * folder is selected, so the task can be tagged for Deleted to clear the photo sync database.
     * The task key is the current path, which Deleted compares to decide on a refresh. Nothing is
     * sent when the selection is empty.
     */
    public void Delete() {
        boolean isPhotoSyncItem = false;
        if (isMultiselectionMode()) {
            for (final SelectedItem selectedItem : fileList) {
                if (selectedItem.selected &&
                    selectedItem.item instanceof AOSFolder &&
                    isPhotoSyncFolder((AOSFolder)selectedItem.item)) {

                    isPhotoSyncItem = true;
                    break;
                }
            }
        } else {
            if (selectedItem instanceof AOSFolder &&
                isPhotoSyncFolder((AOSFolder)selectedItem)) {
                isPhotoSyncItem = true;
            }
        }

        final String paths = getSelectedItemsJSON();
        Log.i(TAG, String.format("Delete(%s, %s)",
                                currentBox, paths));
        if (paths != null) {
            final AOSTask task = model.Delete(currentBox,
                                              paths, encryptionKey);
            task.setSender(this);
            task.setKey(getCurrentPath());
            if (isPhotoSyncItem) {
                task.setTag(PHOTO_SYNC_DELETE_KEY);
            }
        }
    }

    /**
     * Builds {"FOLDER_LIST":[...],"FILE_LIST":[...]} for delete and link requests. The path drops
     * the leading slash and uses backslashes, then URL-encodes with spaces as %20: "/Docs/A/" plus
     * "My File" gives "Docs%5CA%5CMy%20File". Single selection in the pinned browser or in search
     * mode starts from the item's own path. Returns null when both arrays are empty.
     */
    private String getSelectedItemsJSON() {
        JSONObject object = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();
        String path = currentPath.substring(1).replace("/", "\\");
        final AOSFilesystemObject selectedItem;
        if (!isMultiselectionMode()) { // single selection
            if (isPinnedBrowser() || isSearchMode()) {
                selectedItem = getSelectedItem();
                // The item's path becomes the base, with a trailing backslash added when missing,
                // so "/x/y" becomes "x\y\".
                path = selectedItem.getPath().substring(1).replace("/", "\\");
                if (!path.endsWith("\\")) {
                    path += "\\";
                }
            }
            // When the selected item is the open folder itself, the base path already names it, so
            // the name is not appended again.
            if (currentFolderItem != getSelectedItem()) {
                path += getSelectedItem().getName();
            }
            // URLEncoder.encode turns spaces into "+", and the replace changes them to %20.
            path = URLEncoder.encode(path).replace("+", "%20");

            if (getSelectedItem() instanceof AOSFolder) {
                folders.put(path);
            } else {
                files.put(path);
            }
        } else {
            if (isMultiselectionMode()) { // multiple selection
                // Multi-selection always starts from currentPath, and only rows whose selected
                // flag is set are included.
                for (final SelectedItem item : fileList) {
                    if (item.selected) {
                        String filePath = path + item.item.getName();
                        filePath = URLEncoder.encode(filePath).replace("+", "%20");
                        if (item.item instanceof AOSFolder) {
                            folders.put(filePath);
                        } else {
                            files.put(filePath);
                        }
                    }
                }

            }
        }

        String itemsJSON;
        if (files.length() == 0 && folders.length() == 0) {
            itemsJSON = null;
        } else {
            try {
                object.put("FOLDER_LIST", folders);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                object.put("FILE_LIST", files);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getSelectedItemsJSON " + object.toString());
            itemsJSON = object.toString();
        }

        return itemsJSON;
    }

    /**
     * Checks the single selected item.
     */
    public boolean isPinned() {
        return isPinned(getSelectedItem());
    }
    
    /**
     * In the pinned browser the item carries its own box and path. Search files get a trailing
     * slash so the path matches the format used when pinning.
     */
    public boolean isPinned(AOSFilesystemObject object) {
        // model.isPinned matches on box, folder path and name; outside the pinned browser the box
        // and path come from the current location.
        String box = getCurrentBox();
        String path = getCurrentPath();
        if (isPinnedBrowser()) {
            final AOSFilesystemObject selectedItem = object;
            box = selectedItem.getBox();
            path = selectedItem.getPath();
        } else if (object instanceof AOSSearchFile) {
            final AOSRegularFile selectedItem = (AOSRegularFile) object;
            path = selectedItem.getPath() + "/";
        }
        
        return model.isPinned(box, path, object.getName());
    }

    /**
     * Multi-selection unpins each selected regular file, taking box and path from the item in the
     * pinned browser; folders are skipped. Single selection also takes the item's path with a
     * trailing slash in search mode, the same form isPinned uses.
     */
    public void UnPin() {
        if (isMultiselectionMode()) {
            for (final SelectedItem item : fileList) {
                if (item.selected && item.item instanceof AOSRegularFile) {
                    String box = getCurrentBox();
                    String path = getCurrentPath();
                    if (isPinnedBrowser()) {
                        final AOSRegularFile selectedItem = (AOSRegularFile) item.item;
                        box = selectedItem.getBox();
                        path = selectedItem.getPath();
                    }
    
                    model.UnPin(box, path, item.item.getName(),
                            item.item.getVersion());
                }
            }
        } else {
            String box = getCurrentBox();
            String path = getCurrentPath();
            if (isPinnedBrowser()) {
                final AOSFilesystemObject selectedItem = getSelectedItem();
                box = selectedItem.getBox();
                path = selectedItem.getPath();
            } else if (isSearchMode()) {
                final AOSRegularFile selectedItem = (AOSRegularFile) getSelectedItem();
                path = selectedItem.getPath() + "/";
            }
            
            model.UnPin(box, path, getSelectedItem().getName(),
                           getSelectedItem().getVersion());
        }
    }

    /**
     * Multi-selection toggles each selected regular file: pinned ones are unpinned, the rest are
     * pinned. The batch runs only if the list's first entry is already pinned or the selected
     * files together are smaller than the free external storage; otherwise the no-free-space
     * dialog is shown. Single selection pins without a size check.
     */
    public void Pin() {
        if (isMultiselectionMode()) {
            final List<SelectedItem> forUnpin = new ArrayList<SelectedItem>();

            // The size counts every selected regular file, including ones that will be unpinned,
            // so a mixed batch needs room for all of them.
            if (isPinned(fileList.get(0).item) || isMultiselectSizeAppropriate(getSelectedFilesSize(fileList))) {
                for (final SelectedItem item : fileList) {
                    if (item.selected && item.item instanceof AOSRegularFile) {
                        String box = getCurrentBox();
                        String path = getCurrentPath();
                        if (isPinnedBrowser()) {
                            box = item.item.getBox();
                            path = item.item.getPath();
                        } else if (isSearchMode()) {
                            path = item.item.getPath();
                        }

                        if (isPinned(item.item)) {
                            model.UnPin(box, path, item.item.getName(),
                                    item.item.getVersion());
                            forUnpin.add(item);
                        } else {
                            model.Pin(item.item, box, getCurrentBoxDisplayName(),
                                      path, getEncryptionKey());
                        }
                    }
                }
                // The pinned browser lists only pinned items, so rows just unpinned are taken out
                // of fileList and FOLDERLIST_FINISHED is set again to redraw.
                if (isPinnedBrowser()) {
                    for (final SelectedItem item : forUnpin) {
                        fileList.remove(item);
                    }
                    setState(FileBrowserStates.FOLDERLIST_FINISHED);
                    forUnpin.clear();
                }
                return;
            }

            getFileBrowserActivity().showNoFreeSpaceOnSdDialog(getFileBrowserActivity().getParent());

        } else {
            String box = getCurrentBox();
            String path = getCurrentPath();

            if (isSearchMode()) {
                path = getSelectedItem().getPath();
            }
            model.Pin(getSelectedItem(), box, getCurrentBoxDisplayName(),
                      path, getEncryptionKey());
        }
    }

    /**
     * Resolves the location of the file the same way as getFileFromCache: the pinned browser uses
     * the file's own box and path, search mode its own path, and otherwise the current location.
     * Returns the model's task, which may be null.
     */
    public AOSTask DownloadImage(AOSRegularFile regularFile, int _width,
            int _height, String _scale, boolean _enlarge) {
        String box = getCurrentBox();
        String path = getCurrentPath();
        if (isPinnedBrowser()) {
            box = regularFile.getBox();
            path = regularFile.getPath();
        } else if (isSearchMode()) {
            path = regularFile.getPath();
        }
        return model.DownloadImage(box, path,
                                                 regularFile.getName(),
                                                 regularFile.getVersion(),
                                                 _width, _height, _scale,
                                                 isPinnedBrowser(),
                                                 _enlarge);
    }

    /**
     * Returns the cached image path for the size and scale asked, or null; refreshThumbs starts a
     * download only when this is null.
     */
    private String getFileFromCache(AOSRegularFile regularFile, int _width,
                                int _height, String _scale, boolean _enlarge) {
        String box = getCurrentBox();
        String path = getCurrentPath();
        if (isPinnedBrowser()) {
            box = regularFile.getBox();
            path = regularFile.getPath();
        } else if (isSearchMode()) {
            path = regularFile.getPath();
        }
        return model.getFileFromCache(box, path,
            regularFile.getName(), regularFile.getVersion(),
            isPinnedBrowser(), _width, _height,
            _scale, _enlarge);
    }

     /**
      * Returns null without a task when model.isExist reports the file missing; fso must be an
      * AOSPinnedFile.
      */
     public AOSTask downloadPinnedFileDirectly(final AOSFilesystemObject fso) {
         final String fileName = fso.getName();
        AOSTask task = null;

        if (!model.isExist(this, fso)) {
            Log.e(TAG, String.format("downloadPinedFile  File does not exit - '%s'", fileName ));
        } else {
            task = model.DownloadPinnedFileDirectly((AOSPinnedFile) fso);
        }

        return task;
    }

    /**
     * A null version and size -1 make DownloadFile take both from the selected item.
     */
    public AOSTask DownloadFile() {
        return DownloadFile(null, -1);
    }

    /**
     * Picks the version by priority currentVersion, then fileVersion, then the selected item's
     * version. With no fileVersion, a pinned item present in the pinned store is served from it,
     * unless currentVersion asks for a specific server version. Otherwise it downloads from the
     * server into the model's temp file. The size is -1 when versions preview is on, else fileSize
     * when given, else the item's size: fileSize 2048 gives 2048, fileSize -1 gives the item's
     * size.
     */
    public AOSTask DownloadFile(String fileVersion, long fileSize) {
        String fileName = getSelectedItem().getName();
        String box;
        String path;
        
        String encKey;
        if (isPinnedBrowser()) {
            box = getSelectedItem().getBox();
            path = getSelectedItem().getPath();
            encKey = ((AOSPinnedFile) getSelectedItem()).getEncryptionKey();
        } else if (isSearchMode()) {
            box = getCurrentBox();
            path = getSelectedItem().getPath() + "/";
            encKey = getEncryptionKey();
        } else {
            box = getCurrentBox();
            path = getCurrentPath();
            encKey = getEncryptionKey();
        }
        
        // Joins path and name: "/x/" and "f.txt" give "/x/f.txt".
        File pathFile = new File(path, fileName);
        File tempFile = model.getTmpFile(box, path, fileName);

        AOSTask task;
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
        if (fileVersion == null &&
            (isPinnedBrowser() || isPinned()) &&
            model.isPressent(getSelectedItem(), box, path)) {
            AOSRegularFile fso = null;
            // Outside the pinned browser the selected item is a plain file, so the stored pinned
            // copy is looked up to download from; the selected item is used if none is found.
            if (!(selectedItem instanceof AOSPinnedFile)) {
                fso = model.getPinnedFile((AOSRegularFile) getSelectedItem(), box, path);
            }
            if (fso == null) {
                fso = (AOSRegularFile) getSelectedItem();
            }

            if (currentVersion == null) {
                task = model.DownloadPinnedFile(fso, getEncryptionKey());
            } else {
                long size = -1;
                if (!model.isVersionsPreview()) {
                    if (fileSize > -1) {
                        size = fileSize;
                        Log.i(TAG, "File size defined " + size);
                    } else {
                        size = fso.getSize();
                        Log.i(TAG, "File size from downoading file " + size);
                    }
                }
                // Plain concatenation, so path must end with a slash, which all three location
                // branches above provide except the pinned browser's item path.
                final String filePath = path + fso.getName();

                Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s)",
                        box, filePath, currentVersion, tempFile.toString(),
                        String.valueOf(size), encKey));
                task = model.DownloadFile(box, filePath, currentVersion,
                        tempFile.toString(), size, encKey, null);
            }

        } else {
            long size = -1;
            if (!model.isVersionsPreview()) {
                if (fileSize > -1) {
                    size = fileSize;
                    Log.i(TAG, "File size defined " + size);
                } else {
                    size = ((AOSRegularFile) selectedItem).getSize();
                    Log.i(TAG, "File size from list " + size);
                }
            }

            Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s)", 
                                     box, pathFile.toString(), version,
                                     tempFile.toString(), String.valueOf(size),
                                     encKey));
            task = model.DownloadFile(box,
                                      pathFile.toString(),
                                      version,
                                      tempFile.toString(),
                                      size,
                                      encKey, null);
        }

        return task;
    }

    /**
     * Requests shareable links; the setSender call is what lets LinksObtained pass the result to
     * the activity. Pinned items are sent as objects, and other browsers send the JSON from
     * getSelectedItemsJSON, returning null when nothing is selected.
     */
    public AOSTask CopyLinks() {
        AOSTask result;
        if (isPinnedBrowser()) {
            if (isMultiselectionMode()) {
                result = model.CopyLinks(fileList);
                result.setSender(this);
            } else {
                result = model.CopyLinks(selectedItem);
                result.setSender(this);
            }
        } else {
            final String paths = getSelectedItemsJSON();
            Log.i(TAG, String.format("CopyLinks(%s, %s, %s)",
                    currentBox, encryptionKey, paths));
            if (paths == null) {
                result = null;
            } else {
                result = model.CopyLinks(currentBox, encryptionKey, paths);
                result.setSender(this);
            }
        }
        return result;
    }

    /**
     * Sends the same model requests as CopyLinks; the result arrives through the same
     * LinksObtained callback.
     */
    public AOSTask EmailLinks() {
        AOSTask result;
        if (isPinnedBrowser()) {
            if (isMultiselectionMode()) {
                result = model.CopyLinks(fileList);
                result.setSender(this);
            } else {
                result = model.CopyLinks(selectedItem);
                result.setSender(this);
            }
        } else {
            final String paths = getSelectedItemsJSON();
            Log.i(TAG, String.format("EmailLinks(%s, %s, %s)",  currentBox, encryptionKey, paths));
            if (paths == null) {
                result = null;
            } else {
                result = model.CopyLinks(currentBox, encryptionKey, paths);
                result.setSender(this);
            }
        }
        return result;
    }
    
    /**
     * The selected item must be a folder, as it is cast to AOSFolder; recipients come from emails
     * through getEmailsJSON.
     */
    public AOSTask Share() {
        final AOSFolder item = (AOSFolder) getSelectedItem();
        String box;
        String path;
        
        if (isPinnedBrowser()) {
            box = item.getBox();
            path = item.getPath();
        }
        else {
            box = getCurrentBox();
            path = getCurrentPath();
        }
        return model.Share(box, path, item.getName(), getEmailsJSON());
    }
    
    /**
     * Produces {"emails":[...]} with one entry per contact in emails; an empty list gives an empty
     * array.
     */
    private String getEmailsJSON() {
        JSONObject object = new JSONObject();
        JSONArray emailsArray = new JSONArray();

        for (final Contact contact : emails) {
            emailsArray.put(contact.Email);
        }
        
        try { object.put("emails", emailsArray); } catch (JSONException e) { e.printStackTrace(); }
        Log.d(TAG, "getEmailsJSON " + object.toString());

        return object.toString();
    }
    
    /**
     * The selected item must be a folder; the pinned browser takes box and path from the folder
     * itself.
     */
    public AOSTask UnShare() {
        final AOSFolder item = (AOSFolder) getSelectedItem();
        String box;
        String path;
        
        if (isPinnedBrowser()) {
            box = item.getBox();
            path = item.getPath();
        }
        else {
            box = getCurrentBox();
            path = getCurrentPath();
        }
        
        return model.UnShare(box, path, item.getName());
    }

    /**
     * Called when an upload or folder creation ends. Tasks without a sender are ignored. An
     * interrupted task or service error 22 refreshes the list; other errors only redraw. On
     * success a virtual placeholder in the task tag is swapped for a real folder or file: on
     * screen when the task is for the current location and a folder list is shown, otherwise in
     * the cached history list of the item's own folder.
     */
    @Override
    public void Created(AOSTask task) {
        Log.i(TAG, "Created");
        if (task != null) {
            if (task.getSender() == null) {
                Log.i(TAG, "Created no sender");
            } else if (task.error() != null) {
                Log.i(TAG, "Create-upload error");
                // Service error code 22 is treated like an interrupted task: the list is rebuilt
                // from history and server.
                if (task.error().getType() == AOSErrorType.INTERRUPTED_TASK_ERROR
                    || (task.error().getType() == AOSErrorType.SERVICE_ERROR
                        && task.error().getServiceError().getCode() == 22)) {
                        listRefresh(NOT_RENEW, REFRESH_HISTORY);
                        return;
                }

                    if (isValidFolderListTask(task) && !isSearchMode()) {
                        fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                }
            } else {
                // The tag holds the virtual placeholder that stood in the list while the work ran.
                if (task.getTag() != null) { // upload updated - delete virtual
                                                    // object
                    Log.i(TAG, "Update virtual item");
                    AOSFilesystemObject item = (AOSFilesystemObject) task.getTag();
                    if (item instanceof AOSVirtualFolder) {
                        AOSVirtualFolder virtualFolder = (AOSVirtualFolder)item;
                        Log.i(TAG, item.getName());
                        // Built locally from the placeholder's name with the current time, so the
                        // row is real before the next server listing replaces it.
                        final AOSFolder aosFolder = new AOSFolder();
                        aosFolder.setModifiedDateTime(new Date());
                        aosFolder.setLastBackupDateTime(new Date());
                        aosFolder.setName(virtualFolder.getName());
                        aosFolder.setVersion("");
                        
                        // Updates the adapter only while the same folder is shown as a finished or
                        // refreshing list; in search or after navigating away the cache is patched
                        // instead.
                        if (isValidFolderListTask(task) && !isSearchMode() &&
                            (state == FileBrowserStates.FOLDERLIST_FINISHED ||
                             state == FileBrowserStates.FOLDERLIST_REFRESHING)) {
                        
                            boolean deleted = fileBrowserActivity.getListAdapter().deleteItem(virtualFolder);
                            Log.i(TAG, "Deleted = " + deleted);
                            fileBrowserActivity.getListAdapter().add(aosFolder);
                            fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                            fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                        }
                        else {
                            // The key comes from the item's own box and path, so a result arriving
                            // after the user moved elsewhere still lands in the cached list of the
                            // folder it belongs to.
                            String key = item.getBox() + item.getPath();
                            HistoryItem historyItem = model.History.get(key);
                            if (historyItem != null) {
                                ArrayList<SelectedItem> list = (ArrayList<SelectedItem>) historyItem.list;
                                if (list != null){
                                    boolean exists = false;
                                    Iterator<SelectedItem> iterator =
                                            list.iterator();
                                    while (iterator.hasNext()) {
                                        SelectedItem selectedItem =
                                                iterator.next();
                                        if (selectedItem.item.equals(aosFolder)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    // Added only when no equal entry is there, so a repeated
                                    // callback does not duplicate the folder.
                                    if (!exists) {
                                        list.add(new SelectedItem(aosFolder,
                                                false));
                                    }
                                }
                            }
                        }
                    } else if (item instanceof AOSVirtualFile) {
                        // Matches uploads that went into the photo sync folder of the magic box,
                        // for example MagicBox + "/SYNC:/Photo Sync/".
                        String serverPath = item.getBox() + item.getPath();
                        String serverPhotoSyncPath =
                            AOSModel.MagicBox + "/SYNC:/" + "Photo Sync" + "/";
                        if (serverPath.equals(serverPhotoSyncPath)) {
                            Log.w(TAG, "PhotoSync upload added to DB");
                            model.addUploadToDB(item.getName());
                        }
                        // upload finished refreshing pinned list
                        if (model.isPinned(item.getBox(), item.getPath(), item.getName())) {
                            model.refreshPinnedList();    
                        }
                        
                        AOSVirtualFile virtualFile = (AOSVirtualFile)item;
                        Log.i(TAG, item.getName());
                        final AOSRegularFile aosFile = new AOSRegularFile();
                        aosFile.setLastBackupDateTime(new Date());
                        aosFile.setModifiedDateTime(new Date());
                        aosFile.setName(virtualFile.getName());
                        aosFile.setVersion(virtualFile.getVersion());
                        // A null version is stored as an empty string.
                        if (aosFile.getVersion() == null) {
                            aosFile.setVersion("");
                        }
                        aosFile.setSize(virtualFile.getSize());

                        if (isValidFolderListTask(task) && !isSearchMode() &&
                            (state == FileBrowserStates.FOLDERLIST_FINISHED ||
                             state == FileBrowserStates.FOLDERLIST_REFRESHING)) {
                            boolean deleted = fileBrowserActivity.getListAdapter().deleteItem(virtualFile);
                            Log.i(TAG, "Deleted = " + deleted);
                            fileBrowserActivity.getListAdapter().add(aosFile);
                            fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                            fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                            refreshThumbs();

                        }
                        else {
                            String key = item.getBox() + item.getPath();
                            HistoryItem historyItem = model.History.get(key);
                            if (historyItem != null) {
                                ArrayList<SelectedItem> list = (ArrayList<SelectedItem>) historyItem.list;
                                if (list != null){
                                    SelectedItem itemToRemove = null;
                                    Iterator<SelectedItem> iterator =
                                        list.iterator();
                                    while (iterator.hasNext()) {
                                        SelectedItem selectedItem =
                                                iterator.next();
                                        if (selectedItem.item.equals(aosFile)) {
                                            itemToRemove = selectedItem;
                                            break;
                                        }
                                    }
                                    // Replaces an older equal entry with the new file; when there
                                    // is none, removing null changes nothing and the file is just
                                    // added.
                                    list.remove(itemToRemove);
                                    list.add(new SelectedItem(aosFile,
                                            false));
                                }
                            }
                        }
                    }
                }
                // Saves the changed list for the current location so a later restore shows the
                // finished item.
                if (isValidFolderListTask(task) && !isSearchMode()) {
                    saveHistory();
                    fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void PropertiesUpdated(AOSTask task) {
    }

    /**
     * Handles a folder listing result. Accepted when the task is for the current location, or when
     * it is a box-not-found error whose key ends with the current path plus "null", that is a
     * request sent without a key. Errors set the failure reason and state, may open the key
     * dialog, start creating the box or schedule a retry; path-not-found goes on as an empty
     * folder. Success fills or merges the list, saves history, adds virtual rows, sorts and sets
     * FOLDERLIST_FINISHED.
     */
    @Override
    public void FolderUpdated(AOSTask task) {
        Log.i(TAG, "FolderUpdated");

        if (task != null && !model.isSearchMode()) {
            // For path "/SYNC:/" the suffix is "/SYNC:/null", matching a task started with a null
            // key whatever box it used.
            final String keySuffix = String.format("%s%s",
                                                     getCurrentPath(),
                                                     "null");
            if (isValidFolderListTask(task) ||
                    (task.error() != null &&
                     task.error().getServiceError() != null &&
                     task.error().getServiceError().getCode() == BOX_NOT_FOUND_ERROR_CODE
                     && task.getKey() != null &&
                     task.getKey().endsWith(keySuffix))) {

                boolean showEmptyFolder = false;
                if (task.error() != null) {
                    setFailedType(FailedType.OTHER);
                    // A missing key is detected by description and a wrong key by code; both open
                    // the encryption dialog and drop the cached list so no stale rows are
                    // restored.
                    if (task.error().getType() == AOSErrorType.SERVICE_ERROR
                        && (task.error().getServiceError().getDescription().equals(MISSED_ENCRYPTION_KEY)
                            || task.error().getServiceError().getCode() == WRONG_KEY_SERVICE_ERROR_CODE)) {
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);

                        // The wrong-key code with a key set removes the saved key for this box
                        // from the model, so the dialog asks for a new one.
                        if (task.error().getServiceError().getCode() == WRONG_KEY_SERVICE_ERROR_CODE &&
                            getEncryptionKey() != null) {
                            model.getEncKeys().remove(currentBox);
                            AppHelper.showMessage(getFileBrowserActivity(), fileBrowserActivity.getString(R.string.encription_wrong_key));
                        }
                        try {
                            fileBrowserActivity.showEncryptionDialog();
                            deleteFromHistory();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (task.error().getServiceError() != null) {
                        // Offered only in the magic browser and only while no box creation is
                        // under way, so repeated errors do not open the dialog again.
                        if (task.error().getServiceError().getCode() == BOX_NOT_FOUND_ERROR_CODE
                                && isMagicBrowser() && !model.isMagicBoxCreating()) {
                            
                            // Clearing MagicBox and the current box before CreateSyncBox means the
                            // next requests carry no stale box name.
                            final Runnable confirmationRunnable = new Runnable() { 
                                @Override
                                public void run() {
                                    Log.e(TAG, "MAGIC BOX --- create");
                                    Log.w(TAG, "Create magic box");
                                    model.setMagicBoxCreating(true);
                                    
                                    if (AOSModel.MagicBox != null) {
                                        Log.i(TAG, String.format("Magic " +
                                                "box not found (set null) %s",
                                                AOSModel.MagicBox));
                                        AOSModel.MagicBox = null;
                                        setCurrentBox(null);
                                    }
                                    model.CreateSyncBox();
                                    setState(FileBrowserStates.FOLDERLIST_STARTED);
                                }
                            };
                            // The creating flag is set here too, so later listing errors skip both
                            // this prompt and the error dialog until a listing succeeds.
                            final Runnable cancelRunnable = new Runnable() { 
                                @Override
                                public void run() {
                                    Log.e(TAG, "MAGIC BOX --- do not create " +
                                        "- lock magic box");
                                    Log.w(TAG, "do not create magic box");
                                    model.setMagicBoxCreating(true);
                                }
                            };
                            
                            Log.e(TAG, "MAGIC BOX not found");
                            // Without a confirmation dialog, creation is posted to the handler
                            // instead of run directly from the callback.
                            if (model.isNeedBoxCreationDialog()) {
                                Log.e(TAG, "MAGIC BOX - show confirmation");
                                fileBrowserActivity
                                        .showCreateBoxConfirmation(
                                            confirmationRunnable, cancelRunnable);
                            } else {
                                Log.e(TAG, "MAGIC BOX - do not show confirmation");
                                handler.post(confirmationRunnable);
                            }
                        }

                        if (task.error().getServiceError().getCode() == BOX_DATA_CORRUPTED_CODE) {
                            setFailedType(FailedType.BOX_DATA_CORRUPTED);
                            Log.e(TAG, "BOX_DATA_CORRUPTED");
                        }

                        // The folder does not exist on the server, so it is shown as empty rather
                        // than failed.
                        if (task.error().getServiceError().getCode() == PATH_NOT_FOUND_ERROR_CODE) {
                            showEmptyFolder = true;
                            Log.e(TAG, "PATH_NOT_FOUND_ERROR_CODE");
                        }

                        if (!showEmptyFolder) {
                            setState(FileBrowserStates.FOLDERLIST_FAILED);
                        }
                    } else if (AOSModel.isNoConnectionError(task.error())) {
                        setState(FileBrowserStates.NO_CONNECTION);
                    } else {
                        setState(FileBrowserStates.FOLDERLIST_FAILED);
                        if (!model.isMagicBoxCreating()) {
                            ErrorDialog.ShowError(
                                    getFileBrowserActivity(), task.error());
                        }

                        // Retries five seconds later from the cache and the server.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                listRefresh(NOT_RENEW, REFRESH_HISTORY);
                                }
                            }
                        , 5000);
                    }
                    // Every error except path-not-found ends here.
                    if(!showEmptyFolder) {
                        return;
                    }
                }

                try {
                    if (isMagicBrowser()) {
                        // A listing has succeeded, so box creation is over and the prompt may
                        // appear again.
                        model.setMagicBoxCreating(false);
                    }

                    // Reads the controller's own search flag, while the check on entry used the
                    // model's.
                    if (!isSearchMode) {
                        AOSFolder folder;
    
                        if (showEmptyFolder) {
                            folder = new AOSFolder();
                        } else {
                            folder = (AOSFolder) task.dataObject();
                        }
                        
                        // The pinned browser always rebuilds from scratch, so the merge below is
                        // never used for it.
                        if (isPinnedBrowser()) {
                            fileBrowserActivity.getListAdapter().clear();
                        }

                        Log.i(TAG, "folder.subitems.size() = " +
                        folder.subitems.size());

                        // An empty adapter is filled directly, skipping null entries; any
                        // exception on one item sets FOLDERLIST_FAILED and the loop goes on.
                        if (fileBrowserActivity.getListAdapter().getCount() == 0) {
                            for (int i = 0; i < folder.subitems.size(); i++) {
                                try {
                                    AOSFilesystemObject item = folder.subitems.get(i);
                                    if (item != null) {
                                        fileBrowserActivity.getListAdapter().add(
                                                item);
                                    } else {
                                        Log.w(TAG, "item is null");
                                    }
                                } catch (Exception ex) {
                                    setState(FileBrowserStates.FOLDERLIST_FAILED);
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            // server content may have changed since the last check: merge and remove non-existing items
                            Log.i(TAG, "MERGE");
                            // New server items are added and existing ones get the server object
                            // in place; real files, not upload placeholders, lose the transparent
                            // look they had while pending.
                            for (int i = 0; i < folder.subitems.size(); i++) {
                                try {
                                    AOSFilesystemObject object = folder.subitems.get(i);
                                    if (object != null) {
                                        if (!fileBrowserActivity.getListAdapter().contains(
                                                object)) {
                                            fileBrowserActivity.getListAdapter().add(
                                                    object);
                                            Log.i(TAG, "add " + object.getName());
                                        } else {
                                            SelectedItem selectedItem =fileBrowserActivity.getListAdapter().getItem(object);
                                            selectedItem.item = object;
                                            if (object instanceof AOSRegularFile && 
                                                !(object instanceof AOSVirtualFile)) {
                                                selectedItem.transparent = false;
                                            }
                                            Log.i(TAG, "update " + object.getName());
                                        }
                                    } else {
                                        Log.w(TAG, "item is null");
                                    }
                                    
                                } catch (Exception ex) {
                                    setState(FileBrowserStates.FOLDERLIST_FAILED);
                                    ex.printStackTrace();
                                }
                            }
    
                            // Removes rows that the server list no longer holds, one per pass,
                            // restarting after each removal since indices shift; for example rows
                            // A, B, C with server items A and C take two passes to remove B and
                            // confirm the rest.
                            boolean deleted = false;
                            do {
                                deleted = false;
                                SelectedItem item;
                                for (int i = 0; i < fileList.size(); i++) {
                                    item = fileList.get(i);
    
                                    if (!listHasEqual(folder.subitems, item.item)) {
                                        Log.i(TAG, "remove " +
                                        item.item);
                                        fileList.remove(i);
                                        deleted = true;
                                        break;
                                    }
                                }
                            } while (deleted);
                        }
                        Log.i(TAG, "fileBrowserActivity.getListAdapter().getCount() = " + fileBrowserActivity.getListAdapter().getCount());
    
                        // Marks each pinned file as downloading until it is present locally; the
                        // adapter shows that per row.
                        if (isPinnedBrowser()) {
                            Log.i(TAG, "file status FolderUpdated()");
                            for (int i = 0; i < folder.subitems.size(); i++) {
                                // Pinned folders have nothing to download.
                                if (!(folder.subitems.get(i) instanceof AOSPinnedFile)) continue;
                                AOSPinnedFile item = (AOSPinnedFile)folder.subitems.get(i);
                                if (!model.isPressent(this,
                                        folder.subitems.get(i))) {
                                    fileBrowserActivity.getListAdapter().
                                        setDownloadingForItem(item, true);
                                    Log.i(TAG, "file status " +
                                            folder.subitems.get(i).getName() + 
                                            " downloading = true");
                                } else {
                                    fileBrowserActivity.getListAdapter().
                                        setDownloadingForItem(
                                        item, false);
                                    Log.i(TAG, "file status " + folder.subitems.get(i).getName() + " downloading = false");
                                }
                            }
                        }
                        
                        // The snapshot is taken before addVirtualItems, and
                        // restoreCurrentFolderFromHistory calls addVirtualItems again after a
                        // restore.
                        saveHistory();
    
                        Log.w(TAG, "addVirtualItems() from FolderUpdated");
                        addVirtualItems();
    
                        fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fileBrowserActivity.getListAdapter() != null) {
                        fileBrowserActivity.getListAdapter().getCount();
                    }
                    setState(FileBrowserStates.FOLDERLIST_FAILED);
                }

                // Runs after a successful list and after a caught failure alike.
                refreshThumbs();
                Log.i("FolderList", "folder updated");
            }
        }
    }
    
    private void setFailedType(FailedType _failedType) {
        this.failedType = _failedType;
    }
    
    public FailedType getFailedType() {
        return failedType;
    }

    /**
     * Linear search by equals; true on the first match, false for an empty list.
     */
    private static boolean listHasEqual(final List<AOSFilesystemObject> list,
                                       final AOSFilesystemObject item) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.get(i))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only when the task key equals current box plus path plus encryption key; a null key is
     * never valid. For box "B", path "/x/" and no key, only "B/x/null" matches, so results for a
     * folder the user has left are ignored.
     */
    public boolean isValidFolderListTask(AOSTask _task) {
        String taskKey = _task.getKey();
        boolean result;
        if (taskKey != null) {
            String folderKey = String.format("%s%s%s", 
                                           currentBox, currentPath, encryptionKey);
            
            result = taskKey.equals(folderKey);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Magic browser only: adds the model's upload and create placeholders for the current path as
     * transparent rows. A virtual file is always deleted and added again so its row is fresh; a
     * virtual folder is added only when absent. Returns true when the model had any placeholders,
     * false otherwise or outside the magic browser.
     */
    public boolean addVirtualItems() {
        Log.w(TAG, "addVirtualItems()");
        boolean result = true;
        if (isMagicBrowser()) {
            List<AOSFilesystemObject> virtuals = model.VirtualFileList(
            getCurrentPath());
            for (AOSFilesystemObject object : virtuals) {
                if (!(object instanceof AOSVirtualFolder) ||
                    !fileBrowserActivity.getListAdapter().contains(object)) {
                    fileBrowserActivity.getListAdapter().deleteItem(object);
                    fileBrowserActivity.getListAdapter().add(object);
                    fileBrowserActivity.getListAdapter().setTransparencyForItem(object.getName(), true);
                }
            }
            if (virtuals.size() > 0) {
                fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Loads thumbnails for up to 16 rows from the first visible one: first 10 with 20 rows covers
     * rows 10 to 19. Only real picture files, judged by name, are handled; a cached image is set
     * on the row at once, otherwise a download starts with the file name as task key and
     * ImageDownloaded calls this again. Exceptions are printed and swallowed.
     */
    private void refreshThumbs() {
        Log.i(TAG, "refreshThumbs()");
        try {
            final int thumbSize = model.getUIHelper().
            getMaximumPictureThumbSize();

            final int first = fileBrowserActivity.getListFirstVisiblePosition();
            // number of items starting from the first visible one to load thumbnails for
            final int last = 16;
            final int count = fileBrowserActivity.getListAdapter().getCount();
            Log.i(TAG, String.format(
                    "refreshThumbs() start from %s load %s items for list size %s", 
                    first, last, count));
            // Both bounds are needed: the window stops at 16 rows and at the end of the list.
            for (int i = first; i < first + last && i < count; i++) {
                if (!(fileBrowserActivity.getListAdapter().
                      getItem(i) instanceof AOSVirtualFile) &&
                    fileBrowserActivity.getListAdapter().
                    getItem(i) instanceof AOSRegularFile) {
                
                    File pathFile = new File(((AOSFilesystemObject)
                            fileBrowserActivity.getListAdapter().getItem(i)).
                            getName());
                    final boolean isPicture =
                            FileUtilities.isFilePicture(pathFile.getName());
                    if (isPicture) {
                        final String cachedFile = getFileFromCache(
                                (AOSRegularFile) fileBrowserActivity.
                                getListAdapter().getItem(i), 
                                thumbSize, thumbSize, "fill", false);
                        if (cachedFile != null) {
                            Log.i(TAG, "Cache file exists " + cachedFile);
                            File destinationPath = new File(cachedFile);
    
                            Log.i(TAG, "refreshThumbs()"+
                                    "end Image obtained" +
                                destinationPath.getName());
                            Log.i(TAG, "refreshThumbs()"+
                            		"end Image obtained" + 
                            	    destinationPath.length() + " B");
                            try {
                                getFileBrowserActivity().getListAdapter().setImageForItem(((AOSFilesystemObject) 
                                    fileBrowserActivity.getListAdapter().getItem(i)).getName(), destinationPath.getAbsolutePath());
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            AOSTask task = DownloadImage(
                                    (AOSRegularFile) fileBrowserActivity.
                                    getListAdapter().getItem(i), 
                                    thumbSize, thumbSize, "fill", false);
                            if (task != null) {
                                task.setKey(pathFile.getName());
                                Log.i(TAG, "refreshThumbs() Image download started " + pathFile.getName());
                            } else {
                                Log.i(TAG, "refreshThumbs() Image download failed " + pathFile.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards link results only for tasks with a sender, which CopyLinks and EmailLinks set, and
     * only while an activity is attached.
     */
    @Override
    public void LinksObtained(AOSTask _task) {
        if (_task != null && _task.getSender() != null && fileBrowserActivity != null) {
            fileBrowserActivity.LinksObtained(_task);
        }
    }

    @Override
    public void FileDownloaded(AOSTask task) {
    }

    @Override
    public void ImageDownloaded(AOSTask task) {
        // A thumbnail asked for by refreshThumbs is in the cache now: the rows read it from there.
        if (task != null && task.error() == null && fileBrowserActivity != null) {
            refreshThumbs();
            notifyDataSetChanged();
        }
    }

    /**
     * Handles a search result only for the current location and key while search mode is on. Key
     * errors, told apart by description, open the encryption dialog; a missing connection sets
     * NO_CONNECTION; other errors show a dialog and SEARCH_FAILED, or retry listRefresh after five
     * seconds while the box is being created. Success adds every hit, records the count, sorts and
     * sets SEARCH_FINISHED.
     */
    @Override
    public void SearchUpdated(AOSTask task) {
        if (task != null && isValidFolderListTask(task) && isSearchMode()) {
            if (task.error() != null) {
                if (task.error().getType() == AOSErrorType.SERVICE_ERROR &&
                    (task.error().getServiceError().getDescription().
                    equals(MISSED_ENCRYPTION_KEY)
                     ||
                     task.error().getServiceError().getDescription().
                     equals(WRONG_ENCRYPTION_KEY))) {
                    // The wrong-key message depends on the model's key here, not on the
                    // controller's.
                    if (task.error().getServiceError().getDescription().
                            equals(WRONG_ENCRYPTION_KEY) &&
                        model.getEncriptionKey() != null) {
                        AppHelper.showMessage(fileBrowserActivity, fileBrowserActivity.getString(R.string.encription_wrong_key));
                    }
                    try {
                        fileBrowserActivity.showDialog(FileBrowserActivity.ENCRYPTION_DIALOG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (AOSModel.isNoConnectionError(task.error())) {
                    setState(FileBrowserStates.NO_CONNECTION);
                } else {
                    if (!model.isMagicBoxCreating()) {
                        ErrorDialog.ShowError(fileBrowserActivity, task.error());
                        setState(FileBrowserStates.SEARCH_FAILED);
                    } else {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                listRefresh(NOT_RENEW, REFRESH_HISTORY);
                            }
                        }, 5000);
                    }
                }
            } else {
                try {
                    final AOSSearchResult folder;
                    folder = (AOSSearchResult) task.dataObject();
                    // Kept for isTooManyItemsFound; a result of 100 or more hits counts as too
                    // many.
                    amountOfFoundedItems = folder.subitems.size();
                    Log.d("amountOfFoundedItems", "" + amountOfFoundedItems);

                    for (int i = 0; i < folder.subitems.size(); i++) {
                        fileBrowserActivity.getListAdapter().add(
                                folder.subitems.get(i));
                    }

                    fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                    setState(FileBrowserStates.SEARCH_FINISHED);
                } catch (Exception e) {
                    e.printStackTrace();
                    setState(FileBrowserStates.SEARCH_FAILED);
                }

                Log.i(TAG, "search updated");
                refreshThumbs();
            }
        }
    }

    /**
     * Ends the login that listRefresh starts. A ping login is only logged. Failure sets
     * NO_CONNECTION or LOGIN_FAILED with an error dialog, or a retry in five seconds while the box
     * is being created.
     */
    @Override
    public void authUpdate(AOSTask task) {
        Log.w(TAG, "authUpdate");
        if (task != null) {
            if ("pingLogin".equals(task.getKey())) {
                Log.w(TAG, "authUpdate ping");
            } else {
                if (task.error() != null) {
                    if (AOSModel.isNoConnectionError(task.error())) {
                        setState(FileBrowserStates.NO_CONNECTION);
                    } else {
                        setState(FileBrowserStates.LOGIN_FAILED);
                        if (!model.isMagicBoxCreating()) {
                            ErrorDialog.ShowError(getFileBrowserActivity(), task.error());
                        } else {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    listRefresh(NOT_RENEW, REFRESH_HISTORY);
                                }
                            }, 5000);
                        }
                    }
                } else {
                    setState(FileBrowserStates.LOGIN_FINISHED);
                    // Marks the model logged in before listRefresh, otherwise the refresh would
                    // see a logged-out model and log in again.
                    model.setLoggined(true);
                    listRefresh(NOT_RENEW, REFRESH_HISTORY);
                }
            }
        }
    }

    /**
     * Every task other than a ping login ends in LOGIN_FAILED here, without an error dialog.
     */
    @Override
    public void authFailed(AOSTask task) {
        Log.w(TAG, "authFailed");
        if (task != null) {
            if ("pingLogin".equals(task.getKey())) {
                Log.w(TAG, "authUpdate ping");
            } else {
                if (task.error() != null) {
                    setState(FileBrowserStates.LOGIN_FAILED);
                } else if (task.error() != null) {
                    if (AOSModel.isNoConnectionError(task.error())
                        || !model.isConnection()) {
                        setState(FileBrowserStates.NO_CONNECTION);
                    } else {
                        setState(FileBrowserStates.LOGIN_FAILED);
                        if (!model.isMagicBoxCreating()) {
                            ErrorDialog.ShowError(getFileBrowserActivity(), task.error());
                        } else {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    listRefresh(NOT_RENEW, REFRESH_HISTORY);
                                }
                            }, 5000);
                        }
                    }
                } else {
                    setState(FileBrowserStates.LOGIN_FAILED);
                }
            }
        }
    }

    /**
     * Must be called again after init, which clears it; most callbacks use the activity without a
     * null check.
     */
    public void setFileBrowserActivity(FileBrowserActivity _fileBrowserActivity) {
        fileBrowserActivity = _fileBrowserActivity;
    }

    public FileBrowserActivity getFileBrowserActivity() {
        return fileBrowserActivity;
    }

    /**
     * Stores the state even without an activity, so one attached later can read it through
     * getState.
     */
    public void setState(FileBrowserStates _state) {
        Log.i(TAG, new StringBuilder(state.toString()).append(" to ").append(_state.toString()).toString());
        state = _state;
        if (getFileBrowserActivity() != null) {
            fileBrowserActivity.OnStateChanged();
        }
    }

    public FileBrowserStates getState() {
        return state;
    }

    public void setCurrentBox(String currentBox) {
        this.currentBox = currentBox;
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

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public List<SelectedItem> getFileList() {
        return fileList;
    }

    public void setForceRenew(boolean forceRenew) {
        this.forceRenew = forceRenew;
    }

    public boolean isForceRenew() {
        return forceRenew;
    }

    /**
     * Each browser setter renames the log tag whatever value is passed.
     */
    public void setMagicBrowser(boolean isMagicBrowser) {
        TAG = "FileBrowserControllerMB";
        this.isMagicBrowser = isMagicBrowser;
    }

    public boolean isMagicBrowser() {
        return isMagicBrowser;
    }

    public void setOnlineBrowser(boolean isOnlineBrowser) {
        TAG = "FileBrowserControllerOB";
        this.isOnlineBrowser = isOnlineBrowser;
    }

    public boolean isOnlineBrowser() {
        return isOnlineBrowser;
    }

    public void setPinnedBrowser(boolean isPinnedBrowser) {
        TAG = "FileBrowserControllerPB";
        this.isPinnedBrowser = isPinnedBrowser;
    }

    public boolean isPinnedBrowser() {
        return isPinnedBrowser;
    }

    /**
     * Mirrored to the adapter when an activity is attached; otherwise only the flag changes.
     */
    public void setMultiselectionMode(boolean isMultiselectionMode) {
        this.isMultiselectionMode = isMultiselectionMode;
        if (fileBrowserActivity != null) {
            fileBrowserActivity.getListAdapter().setMultiselectionMode(
                    isMultiselectionMode);
        }
    }

    public boolean isMultiselectionMode() {
        return isMultiselectionMode;
    }

    /**
     * Mirrored to the adapter as list or thumbnail mode.
     */
    public void setListMode(boolean isListMode) {
        this.isListMode = isListMode;
        if (fileBrowserActivity != null) {
            fileBrowserActivity.getListAdapter().setListMode(
                    isListMode ? FileListAdapter.LIST_MODE : FileListAdapter.THUMB_MODE);
        }
    }

    /**
     * Search mode always lists rows; otherwise the list flag applies, except in the photo sync
     * folder and its subfolders, which always show thumbnails.
     */
    public boolean isListMode() {
        return isListMode && (!isInPhotoSynchFolder() || isSearchMode())
               || isSearchMode();
    }

    public void setSelectedItem(AOSFilesystemObject selectedItem) {
        this.selectedItem = selectedItem;
    }

    public AOSFilesystemObject getSelectedItem() {
        return selectedItem;
    }

    /**
     * Turning search on also sets SEARCH_WAIT; turning it off leaves the state as it was.
     */
    public void setSearchMode(boolean _isSearchMode) {
        isSearchMode = _isSearchMode;
        if (isSearchMode) {
            setState(FileBrowserStates.SEARCH_WAIT);
        }
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }

    public void setSyncBox(boolean isSyncBox) {
        this.isSyncBox = isSyncBox;
    }

    public boolean isSyncBox() {
        return isSyncBox;
    }

    public void setFilePicker(boolean isFilePicker) {
        this.isFilePicker = isFilePicker;
    }

    public boolean isFilePicker() {
        return isFilePicker;
    }

    public void setSelectionMode(int _selectionMode) {
        selectionMode = _selectionMode;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setEmailStarted(boolean _isEmailStarted) {
        isEmailStarted = _isEmailStarted;
    }

    public boolean isEmailStarted() {
        return isEmailStarted;
    }

    public void setEmailFormed(boolean _isEmailFormed) {
        isEmailFormed = _isEmailFormed;
    }

    public boolean isEmailFormed() {
        return isEmailFormed;
    }

    public void setNewFolderDialogVisible(boolean isNewFolderDialogVisible) {
        this.isNewFolderDialogVisible = isNewFolderDialogVisible;
        Log.i(TAG, "set isNewFolderDialogVisible = " +
        isNewFolderDialogVisible);
    }

    public boolean isNewFolderDialogVisible() {
        Log.i(TAG, "get isNewFolderDialogVisible = " + isNewFolderDialogVisible);
        return isNewFolderDialogVisible;
    }

    public void setNewFolderName(String newFolderName) {
        this.newFolderName = newFolderName;
    }

    public String getNewFolderName() {
        return newFolderName;
    }

    public void setEncryptionDialogVisible(boolean isEncryptionDialogVisible) {
        this.isEncryptionDialogVisible = isEncryptionDialogVisible;
    }

    public boolean isEncryptionDialogVisible() {
        return isEncryptionDialogVisible;
    }

    public void setEncryptionKeyInDialog(String encryptionKeyInDialog) {
        this.encryptionKeyInDialog = encryptionKeyInDialog;
    }

    public String getEncryptionKeyInDialog() {
        return encryptionKeyInDialog;
    }

    public void setEmails(ArrayList<Contact> emails) {
        this.emails = emails;
    }

    public ArrayList<Contact> getEmails() {
        return emails;
    }

    /**
     * A failed delete shows a message and reloads the list when the task's key, the path it was
     * started at, is still the current path and a finished list is shown. A successful delete of
     * the photo sync folder clears the model's photo sync database; other successful deletes
     * change nothing here.
     */
    @Override
    public void Deleted(AOSTask task) {
        Log.i(TAG, "Deleted()");
        if (task == null) {
            Log.e(TAG, "Deleted() task is null");
        } else if (task.error() != null) {
            if (task.getKey() != null) {
                Log.i(TAG, "delete error " + task.getKey());
            } else {
                Log.i(TAG, "delete error from search");
            }
            AppHelper.showMessage(fileBrowserActivity, fileBrowserActivity.getString(R.string.delete_fail));
                if (getCurrentPath().equals(task.getKey()) &&
                        getState() == FileBrowserStates.FOLDERLIST_FINISHED) {
                    listRefresh(NOT_RENEW, REFRESH_HISTORY);
                }
        } else {
            Object tag = task.getTag();
            if (tag != null && tag instanceof String) {
                String tagString = (String) tag;
                if (PHOTO_SYNC_DELETE_KEY.equals(tagString)) {
                    model.clearPhotoSyncDB();
                }
            }
        }
    }

    /**
     * Resets state, path and keys; the state is written directly, so an attached activity is not
     * notified.
     */
    public void clear() {
        state = FileBrowserStates.CREATED;
        // The flag is set only once the controller's screen is made, so the model's own
        // controller decides the root.
        if (model.getMagicBrowserController() == this) {
            setCurrentPath("/SYNC:/");
        } else {
            setCurrentPath("/");
        }
        encKeys.clear();
        encryptionKey = null;
    }
    
    public boolean drawAsPhotoSyncFolder(AOSFolder item) {
        return model.isPhotoSyncEnabled() && isPhotoSyncFolder(item);
    }

    /**
     * True only at the magic browser's root for the folder named exactly "Photo Sync".
     */
    public boolean isPhotoSyncFolder(AOSFolder item) {
        return isMagicBrowser() && currentPath.equals("/SYNC:/") && 
            item.getName().equals("Photo Sync");
    }
    
    /**
     * Removes the first row equal to the given file, leaving the server and history untouched.
     */
    public void deleteOnlyFromList(AOSRegularFile fileObject) {
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).item.equals(fileObject)) {
                fileList.remove(i);
                break;
            }
        }
    }
    
    /**
     * True only for a listing failure marked as corrupted data, as FolderUpdated and lockMagicBox
     * set it.
     */
    public boolean isBoxDataCorrupted() {
        return getState().equals(FileBrowserStates.FOLDERLIST_FAILED) &&
               getFailedType().equals(FailedType.BOX_DATA_CORRUPTED);
    }
    
    public ObtainLinksHelper getObtainLinksHelper() {
        return obtainLinksHelper;
    }
    
    public boolean isSyncInProgress() { 
        return model.isSyncInProgress();
    }

    /**
     * Updates the placeholder of an upload in the current location. Progress is a percentage of
     * the file size: 512 of 2048 gives 25; a size of 0 shows 50. 100L keeps the multiplication in
     * long arithmetic. The list is redrawn for every progress event while an adapter exists.
     */
    @Override
    public void OnProgressChanged(AOSTask aosTask) {
        if (aosTask != null ) {
            Log.i(TAG, "Progress changed " + aosTask.progress() + " - " + 
                    aosTask.getKey());
            if (isValidFolderListTask(aosTask)) {
                // For tasks of the current location the tag must be an AOSVirtualFile, as it is
                // cast without a check.
                AOSVirtualFile virtualFile = (AOSVirtualFile)aosTask.getTag();
                virtualFile.setTask(aosTask);
                if (virtualFile.getSize() == 0) {
                    virtualFile.setProgress(50);
                } else {
                    virtualFile.setProgress(100L * aosTask.progress() / virtualFile.getSize());
                }
                if (getFileBrowserActivity() != null && 
                    getFileBrowserActivity().getListAdapter() != null) {
                    getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
                }
            }
            
            if (getFileBrowserActivity() != null && 
                getFileBrowserActivity().getListAdapter() != null) {
                getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Removes the placeholder from the list and puts back the cached entry it replaced, if history
     * has one, before asking the model to cancel.
     */
    public void cancelFileUpload(AOSVirtualFile file) {
        if (getFileBrowserActivity() != null && 
            getFileBrowserActivity().getListAdapter() != null) {
            getFileBrowserActivity().getListAdapter().deleteItem(file);
            // restore item
            AOSFilesystemObject item = getItemFromHistory(file);
            if (item != null) {
                getFileBrowserActivity().getListAdapter().add(item);
                getFileBrowserActivity().getListAdapter().sort(model.getFolderSortMode());
            }
            getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
        }
        model.cancelFileUpload(file);
    }
    
    /**
     * A running folder upload is cancelled; a virtual folder still being created is cancelled and
     * the list reloaded so the placeholder goes away; anything else is also passed to
     * cancelFolderUpload.
     */
    public void cancelFolderUpload(AOSFilesystemObject file) {
        if (model.isFolderUploading(getCurrentBox(), getCurrentPath(),
            file.getName())) {
            model.cancelFolderUpload(getCurrentBox(), getCurrentPath(), file);
        } else if (file instanceof AOSVirtualFolder) {
            model.cancelFolderCreate(getCurrentBox(), getCurrentPath(), file);
            listRefresh(NOT_RENEW, REFRESH_HISTORY);
        } else {
            model.cancelFolderUpload(getCurrentBox(), getCurrentPath(), file);
        }
    }
    
    /**
     * Redraws only when both the activity and its adapter exist.
     */
    public void notifyDataSetChanged() {
        if (fileBrowserActivity != null) {
            FileListAdapter adapter = fileBrowserActivity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 100 or more hits in the last search count as too many.
     */
    public boolean isTooManyItemsFound() {
        if (amountOfFoundedItems >= 100) {
            Log.d("amount of founded items", "" + amountOfFoundedItems);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Marks the magic box as unusable by reusing the corrupted-data failure, so isBoxDataCorrupted
     * reports it and the activity sees FOLDERLIST_FAILED.
     */
    public void lockMagicBox() {
        isMagicBoxLocked = true;
        setFailedType(FailedType.BOX_DATA_CORRUPTED);
        setState(FileBrowserStates.FOLDERLIST_FAILED);
    }
    
    public boolean isMagicBoxLocked() {
        return isMagicBoxLocked;
    }
    
    public void setCreateBoxConfirmationDialog(
            CreateBoxConfirmationDialog createBoxConfirmationDialog) {
        this.createBoxConfirmationDialog = createBoxConfirmationDialog;
    }
    
    public CreateBoxConfirmationDialog getCreateBoxConfirmationDialog() {
        return createBoxConfirmationDialog;
    }
    
    /**
     * Folders always fit; a file fits only when its size is below the free space of external
     * storage: size 5000 with 5000 free gives false.
     */
    public boolean isAppropriateSize (AOSFilesystemObject item) {        
        File pathFile = Environment.getExternalStorageDirectory();   
        long freeSdcardsize = FileUtilities.getAvailableDirSize(pathFile.getAbsolutePath());
        Log.d ("freeSdcard size is", "" + freeSdcardsize);

        if (item.isFolder()) {
            return true;
        } else
        if (!item.isFolder()) {
            AOSRegularFile itemfile = (AOSRegularFile) item;
            if (itemfile.getSize() >= freeSdcardsize) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sums the sizes of the selected regular files only; folders and unselected rows add nothing,
     * and an empty list gives 0.
     */
    public long getSelectedFilesSize(List<SelectedItem> fileList) {
        long fullSize = 0;
        for (SelectedItem item: fileList) {
            if (item.item instanceof AOSRegularFile && item.selected) {
            fullSize += (((AOSRegularFile)item.item).getSize());
            Log.i(TAG, "size item = " + ((AOSRegularFile)item.item).getSize());
            Log.i(TAG, "size item sum = " + fullSize);
            }
        }
        return fullSize;
    }
    
    /**
     * Strictly smaller than the free space of external storage, so a total equal to the free space
     * does not fit.
     */
    public boolean isMultiselectSizeAppropriate(long fullSize) {   
        Log.i(TAG, "full size item " + fullSize);
        boolean isEnough = false;       
        final File pathFile = Environment.getExternalStorageDirectory();   
        final long freeSdcardsize = FileUtilities.getAvailableDirSize(pathFile.getAbsolutePath());

        if (fullSize < freeSdcardsize) {
            isEnough = true;
        } else {
            isEnough = false;
        }
        return isEnough;
    }

    /**
     * Reason for a listing failure: corrupted box data or anything else.
     */
    public enum FailedType {
        BOX_DATA_CORRUPTED, OTHER
    }


}
