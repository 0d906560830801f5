/*
 * Shows the user's storage boxes, fetched through the shared AOSModel, above a local list whose
 * only entry is "pinned". Tapping an entry opens a file browser as a child of the parent
 * TabGroupActivity. One static BoxStates value, shared by every instance, steers the flow:
 * onResume picks between the no-connection panel, a reload and the list already shown, and
 * boxRefresh either asks the model for the box list or logs in with the stored credentials.
 * authUpdate, authFailed and StorageUpdated react to model tasks and move that state on. The menu
 * helpers let outside callers trigger the refresh item without the menu being shown.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.BoxListAdapter;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.controller.TimeController;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.listeners.AOSStorageListener;
import com.ralrorel.ralrorel.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSBox;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSStorage;
import com.lanlenex.AOSTask;
import com.lanlenex.FileUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gets login and storage task callbacks from the model. It also gives the tab container the menu
 * access, title and refresh flag it asks for.
 */
public class BoxListActivity extends AppActivity implements AOSAuthListener, AOSStorageListener, IMenuPresenter, ITabActivityInformer {
    private static final String TAG = "BoxListActivity";
    /**
     * Static, so the value outlives any one instance and is seen by each new one. It starts as
     * STARTED only once per process, and setState is the logged way to change it.
     */
    private static BoxStates state = BoxStates.STARTED;
    /**
     * True only for the single boxRefresh call made by the refresh menu item; boxRefresh passes it
     * to model.BoxList.
     */
    private boolean forceRenew;
    /**
     * Returned by IsRefreshing and written only through setBackgroundProgressVisibility.
     */
    private boolean isBackgroundProgress;
    private ListView list;
    private BoxListAdapter listAdapter;
    private ListView localList;
    private BoxListAdapter localListAdapter;
    private Menu mMenu;
    private TextView messageText;
    private LinearLayout noConnectionLayout;
    private ProgressBar progress;
    private ProgressBar sizeBar;
    private View sizeBarPanel;
    private TextView sizeText;
    private TimeController timeController;
    /**
     * Stays null when onCreate finds no model and starts a relogin, so the lifecycle methods check
     * it before use.
     */
    private AOSModel model = null;
    private Button goToFavoritesButton = null;
    private View noStoragePanel = null;
    /**
     * The model's list, handed to listAdapter in onCreate. onResume and the 403 branch of
     * StorageUpdated clear this list directly.
     */
    private List<AOSBox> boxesList = null;
    private List<AOSBox> localItemsList = null;
    /**
     * True between onStart and onPause. A resume that comes through onStart with the list finished
     * reloads it, while a plain pause and resume does not.
     */
    private boolean isRefresh = false;
    /**
     * True only while getMenu builds the menu, so that onCreateOptionsMenu returns false and the
     * menu is not displayed.
     */
    private boolean deprecateMenuShowing = false;

    /**
     * Views must be found before setViewsVisibility runs, because hiding the size bar uses
     * sizeBarPanel. If there is no model, it returns right after starting a relogin, so no adapter
     * or listener is set up on that instance.
     */
    public void onCreate(Bundle _savedInstanceState) {
        Log.w("TAG", "onCreate " + toString());
        super.onCreate(_savedInstanceState);
        this.timeController = new TimeController();
        setContentView(R.layout.boxlist);
        findViews();
        setViewsVisibility(View.GONE);
        this.model = AOSModel.getInstance();
        if (this.model == null) {
            AppHelper.reloginApp(this);
            return;
        }
        if (this.model == null) {
            this.model = AOSModel.getInstance(getApplicationContext());
        }
        this.model.setBoxBrowser(this);
        this.boxesList = this.model.getBoxesList();
        this.localItemsList = createLocalItems();
        this.model.addAuthListener(this);
        this.model.addStorageListener(this);
        // Both lists use the same item layout. The box list is fed from the model, and the local
        // list holds the single pinned entry from createLocalItems.
        this.listAdapter = new BoxListAdapter(this, R.layout.boxlistitem, this.boxesList);
        this.localListAdapter = new BoxListAdapter(this, R.layout.boxlistitem, this.localItemsList);
        this.list.setAdapter(this.listAdapter);
        this.list.setDividerHeight(0);
        this.list.setOnItemClickListener(new BoxListOnItemClickListener());
        this.localList.setAdapter(this.localListAdapter);
        this.localList.setOnItemClickListener(new LocalListOnItemClickListener());
        this.goToFavoritesButton.setOnClickListener(new GoToFavoritesButtonOnClickListener());
    }

    public void onResume() {
        super.onResume();
        // A screen created without a model has only started a relogin and is closing.
        if (this.model == null) {
            return;
        }
        this.model.setOnlineBrowser(this);
        Log.w(TAG, String.format("onResume %s", new Object[]{toString()}));
        // Resets the timer that onBackPressed consults through isButtonAvailable.
        this.timeController.setLastUpdatedTime();
        // Every indicator is hidden first, so the branches below switch on only what the current
        // state calls for.
        hideNoConnection();
        hideNoStoragePanel();
        this.progress.setVisibility(View.GONE);
        setBackgroundProgressVisibility(false);
        this.messageText.setVisibility(View.GONE);
        setViewsVisibility(View.GONE);
        // Sends the user home through onBackPressed, but the rest of the method still runs.
        if (this.model.isAppTermination()) {
            onBackPressed();
        }
        // A login that succeeded while this screen was away lets it start over from STARTED.
        if (state == BoxStates.ACTION_NOT_LOGGINED && this.model.isLoggined()) {
            state = BoxStates.STARTED;
        }
        // A fresh start drops any boxes left in the model's list before the reload below.
        if (state == BoxStates.STARTED) {
            this.boxesList.clear();
            setViewsVisibility(View.GONE);
            hideSizeBar();
        }
        if (state == BoxStates.NO_CONNECTION) {
            hideSizeBar();
            showNoConnection();
        } else if (!this.model.isLoggined()) {
            Log.i(TAG, "App not logined");
            setState(BoxStates.ACTION_NOT_LOGGINED);
        }
        // Any state other than ACTION_NOT_LOGGINED, ACTION_FINISHED, ACTION_STARTED or
        // NO_CONNECTION becomes CREATED. For example, STARTED or ACTION_LOGGINING turns into
        // CREATED and then triggers boxRefresh below.
        if (state == BoxStates.ACTION_NOT_LOGGINED) {
            hideSizeBar();
            showNoConnection();
        } else if (!(state == BoxStates.ACTION_FINISHED || state == BoxStates.ACTION_STARTED || state == BoxStates.NO_CONNECTION)) {
            setState(BoxStates.CREATED);
        }
        // The encryption key is cleared on every resume; a box's key is set again on the
        // controller when that box is tapped.
        this.model.setEncriptionKey(null);
        // Trace for NO_CONNECTION. If the user is not logged in, boxRefresh starts a login and
        // sets ACTION_LOGGINING. If already logged in, boxRefresh requests nothing, the state
        // stays NO_CONNECTION, the panel is shown and the state drops to ACTION_NOT_LOGGINED, so
        // the next refresh logs in again.
        if (state == BoxStates.CREATED || state == BoxStates.NO_CONNECTION) {
            setViewsVisibility(View.GONE);
            hideSizeBar();
            boxRefresh();
            if (state == BoxStates.NO_CONNECTION) {
                showNoConnection();
                state = BoxStates.ACTION_NOT_LOGGINED;
            }
        } else if (state != BoxStates.ACTION_NOT_LOGGINED) {
            setViewsVisibility(View.VISIBLE);
            refreshSizeBar();
            showSizeBar();
            hideNoConnection();
        }
        // A request is in flight. With an empty list the full-screen progress and message show;
        // otherwise the list stays and only the tab's background indicator is set.
        if (state == BoxStates.ACTION_STARTED) {
            if (this.listAdapter.getCount() == 0) {
                setViewsVisibility(View.GONE);
                this.progress.setVisibility(View.VISIBLE);
                this.messageText.setVisibility(View.VISIBLE);
                hideSizeBar();
            } else {
                setBackgroundProgressVisibility(true);
                showSizeBar();
            }
        }
        // A box browser opened earlier is reopened as the "online" child instead of showing the
        // list again.
        if (this.model.isStorageBrowserStarted()) {
            this.model.setState(AOSModel.FILES_STARTED);
            ((TabGroupActivity) getParent()).startChildActivity("online", new Intent(this, OnlineBrowserActivity.class));
        } else {
            // Reload only when the screen came back through onStart; isRefresh is false after a
            // pause without a stop.
            if (state == BoxStates.ACTION_FINISHED) {
                if (this.isRefresh) {
                    boxRefresh();
                }
            }
            // A finished load with no boxes shows the no-storage panel. After a reload the state
            // is ACTION_STARTED, so this check does not fire then.
            if (state == BoxStates.ACTION_FINISHED && !haveSomeStorage()) {
                showNoStoragePanel();
            }
        }
        this.model.getTabActivity().refreshActionMenuPanel();
    }

    /**
     * When logged in and not marked ACTION_NOT_LOGGINED, it requests the box list, but only from
     * CREATED or ACTION_FINISHED; ACTION_STARTED leaves the pending request alone. Otherwise it
     * starts a login. Afterwards an empty list gets the full-screen loading message, and a
     * non-empty one keeps the size bar with the background indicator.
     */
    public void boxRefresh() {
        Log.i(TAG, "OnRefreshListener().onRefresh() ");
        hideNoConnection();
        hideNoStoragePanel();
        if (state != BoxStates.ACTION_NOT_LOGGINED && this.model.isLoggined()) {
            if (state == BoxStates.CREATED || state == BoxStates.ACTION_FINISHED) {
                this.listAdapter.clear();
                // Refills the adapter with the boxes kept from the last successful load, so the
                // list is not blank while the new request runs.
                List<AOSBox> previousBoxesList = this.model.getPreviousBoxesList();
                if (previousBoxesList != null) {
                    for (AOSBox box : previousBoxesList) {
                        this.listAdapter.add(box);
                    }
                }
                this.listAdapter.notifyDataSetChanged();
                this.model.BoxList(false, this.forceRenew);
                setViewsVisibility(View.GONE);
                setState(BoxStates.ACTION_STARTED);
            }
        } else {
            this.listAdapter.clear();
            this.listAdapter.notifyDataSetChanged();
            SharedPreferences Prefs = this.model.getAppPreffs();
            // Missing stored credentials are sent as empty strings. ACTION_LOGGINING then marks
            // the pending login, so onResume turns it into CREATED.
            this.model.Login(Prefs.getString("Login", ""), Prefs.getString("Password", ""));
            setState(BoxStates.ACTION_LOGGINING);
            setViewsVisibility(View.GONE);
        }
        if (this.listAdapter.getCount() == 0) {
            this.progress.setVisibility(View.VISIBLE);
            setBackgroundProgressVisibility(false);
            this.messageText.setVisibility(View.VISIBLE);
            this.messageText.setText(R.string.loading);
            return;
        }
        showSizeBar();
        hideNoStoragePanel();
        setBackgroundProgressVisibility(true);
    }

    /**
     * Cleared so that a resume without onStart keeps the finished list instead of reloading.
     */
    public void onPause() {
        Log.w(TAG, String.format("onPause %s", new Object[]{toString()}));
        this.isRefresh = false;
        super.onPause();
    }

    public void onStart() {
        super.onStart();
        this.isRefresh = true;
        Log.w(TAG, String.format("onStart %s", new Object[]{toString()}));
    }

    public void onRestart() {
        super.onRestart();
        Log.w(TAG, String.format("onRestart %s", new Object[]{toString()}));
    }

    public void onStop() {
        super.onStop();
        Log.w(TAG, String.format("onStop %s", new Object[]{toString()}));
    }

    /**
     * The null check covers an instance whose onCreate returned early and never registered as a
     * listener.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.model != null) {
            this.model.removeAuthListener(this);
            this.model.removeStorageListener(this);
        }
        Log.w(TAG, String.format("onDestroy %s", new Object[]{toString()}));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.w("R", "onConfigurationChanged " + toString());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does not finish the activity: it launches the home screen and leaves this one in place.
     * Presses the timer rejects are ignored. Outside NO_CONNECTION the state goes back to CREATED,
     * so the next resume reloads the boxes.
     */
    public void onBackPressed() {
        Log.w(TAG, "ON BACK PRESS " + System.currentTimeMillis());
        if (!this.timeController.isButtonAvailable()) {
            Log.w(TAG, "ON BACK PRESS forbiden");
            return;
        }
        if (state != BoxStates.NO_CONNECTION) {
            setState(BoxStates.CREATED);
        }
        Intent startMain = new Intent("android.intent.action.MAIN");
        startMain.addCategory("android.intent.category.HOME");
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Only toggles the size bar panel: VISIBLE shows it, and any other value hides it.
     */
    private void setViewsVisibility(int _visibility) {
        if (_visibility == View.VISIBLE) {
            showSizeBar();
        } else {
            hideSizeBar();
        }
    }

    /**
     * Puts the screen into the same empty loading look that boxRefresh uses for an empty list.
     */
    public void showLoginingState() {
        hideNoConnection();
        hideNoStoragePanel();
        this.listAdapter.clear();
        this.listAdapter.notifyDataSetChanged();
        setViewsVisibility(View.GONE);
        this.progress.setVisibility(View.VISIBLE);
        setBackgroundProgressVisibility(false);
        this.messageText.setVisibility(View.VISIBLE);
        this.messageText.setText(R.string.loading);
    }

    /**
     * Stores the flag that IsRefreshing returns, then asks the tab activity to redraw its title
     * panel.
     */
    private void setBackgroundProgressVisibility(boolean visible) {
        this.isBackgroundProgress = visible;
        this.model.getTabActivity().refreshTabTitlePanel();
    }

    /**
     * Keeps the menu for getMenu and clickMenuItem, and returns false while getMenu is building it
     * so that it is not shown.
     */
    public boolean onCreateOptionsMenu(Menu _menu) {
        getMenuInflater().inflate(R.menu.boxlistmenu, _menu);
        this.mMenu = _menu;
        return !this.deprecateMenuShowing;
    }

    public boolean onOptionsItemSelected(MenuItem _item) {
        switch (_item.getItemId()) {
            case R.id.refresh:
                setViewsVisibility(View.VISIBLE);
                hideSizeBar();
                hideNoConnection();
                // forceRenew is on for exactly this boxRefresh call and is reset right after.
                this.forceRenew = true;
                boxRefresh();
                this.forceRenew = false;
                break;
        }
        return super.onOptionsItemSelected(_item);
    }

    /**
     * "pingLogin" tasks only clear the indicators. Parsing, connection and forbidden-connection
     * errors lead to NO_CONNECTION, and other errors show a dialog. On success the model is marked
     * logged in, and unless the list is already finished the state goes to CREATED so that
     * boxRefresh requests the boxes.
     */
    public void authUpdate(AOSTask _task) {
        this.progress.setVisibility(View.GONE);
        setBackgroundProgressVisibility(false);
        this.messageText.setVisibility(View.GONE);
        Log.w(TAG, "authUpdate");
        if ("pingLogin".equals(_task.getKey())) {
            Log.w(TAG, "authUpdate ping");
        } else if (_task.error() != null) {
            setState(BoxStates.ACTION_NOT_LOGGINED);
            if (_task.error().getType() == AOSErrorType.PARSING_ERROR || _task.error().getType() == AOSErrorType.CONNECTION_ERROR || _task.error().getType() == AOSErrorType.FORBIDDEN_CONNECTION_ERROR) {
                showNoConnection();
                // Assigned directly after setState, so the log shows only ACTION_NOT_LOGGINED
                // while the real state is NO_CONNECTION.
                state = BoxStates.NO_CONNECTION;
            } else {
                hideNoConnection();
                ErrorDialog.ShowError(this, _task.error());
            }
        } else {
            if (this.model.isFirstRun()) {
                this.model.setFirstRun(false);
            }
            this.model.setLoggined(true);
            if (state != BoxStates.ACTION_FINISHED) {
                setState(BoxStates.CREATED);
                hideSizeBar();
                hideNoConnection();
                boxRefresh();
            }
        }
    }

    /**
     * "pingLogin" tasks return before any indicator changes. A task with an error ends in
     * NO_CONNECTION with the panel shown, and a task without one ends in ACTION_NOT_LOGGINED.
     */
    public void authFailed(AOSTask _task) {
        Log.w(TAG, "authFailed");
        if ("pingLogin".equals(_task.getKey())) {
            Log.w(TAG, "authUpdate ping");
            return;
        }
        this.progress.setVisibility(View.GONE);
        setBackgroundProgressVisibility(false);
        this.messageText.setVisibility(View.GONE);
        if (_task.error() != null) {
            setState(BoxStates.ACTION_NOT_LOGGINED);
            if (AOSModel.isNoConnectionError(_task.error())) {
                showNoConnection();
                state = BoxStates.NO_CONNECTION;
                return;
            }
            showNoConnection();
            state = BoxStates.NO_CONNECTION;
            return;
        }
        setState(BoxStates.ACTION_NOT_LOGGINED);
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated boxlist layout.
     */
    private void findViews() {
        this.list = (ListView) findViewById(R.id.boxListView);
        this.localList = (ListView) findViewById(R.id.localListView);
        this.sizeText = (TextView) findViewById(R.id.sizeTextView);
        this.sizeBar = (ProgressBar) findViewById(R.id.sizeProgressBar);
        this.progress = (ProgressBar) findViewById(R.id.progressBar);
        this.messageText = (TextView) findViewById(R.id.listMessageView);
        this.noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionLayout);
        this.goToFavoritesButton = (Button) findViewById(R.id.goToFavoritesButton);
        this.noStoragePanel = findViewById(R.id.noStoragePanel);
        this.sizeBarPanel = findViewById(R.id.sizeBarPanel);
    }

    /**
     * A null task only clears the indicators. A service error with code 403 empties the list as
     * not logged in, a no-connection error also marks the model logged out, a not-logged-in error
     * retries through boxRefresh, and any other error shows a dialog.
     */
    public void StorageUpdated(AOSTask _task) {
        this.progress.setVisibility(View.GONE);
        setBackgroundProgressVisibility(false);
        this.messageText.setVisibility(View.GONE);
        Log.w("R", "StorageUpdated " + toString());
        if (_task != null) {
            if (_task.error() != null) {
                if (_task.error().getType() == AOSErrorType.SERVICE_ERROR && _task.error().getServiceError().getCode() == 403) {
                    setState(BoxStates.ACTION_NOT_LOGGINED);
                    this.boxesList.clear();
                    this.listAdapter.notifyDataSetChanged();
                    this.progress.setVisibility(View.GONE);
                    setBackgroundProgressVisibility(false);
                } else if (AOSModel.isNoConnectionError(_task.error())) {
                    state = BoxStates.NO_CONNECTION;
                    Log.w(TAG, "Logined false in Storage updated");
                    this.model.setLoggined(false);
                    showNoConnection();
                } else if (AOSModel.isNotLoginnedError(_task.error())) {
                    hideNoConnection();
                    boxRefresh();
                } else {
                    hideNoConnection();
                    ErrorDialog.ShowError(this, _task.error());
                }
            } else {
                // Success stores free space and size, rebuilds both the adapter and the model's
                // previous-boxes list, and ends in ACTION_FINISHED. Any exception while reading
                // the result shows the oops dialog and sets CREATED, so the next resume retries.
                try {
                    AOSStorage storage = (AOSStorage) _task.dataObject();
                    this.model.setStorageFreeSpace(storage.FreeSpace);
                    this.model.setStorageSize(storage.Size);
                    refreshSizeBar();
                    showSizeBar();
                    // The model's cached list is cleared and refilled with the same filtered boxes
                    // that boxRefresh uses to prefill the list next time.
                    List<AOSBox> previousBoxesList = this.model.getPreviousBoxesList();
                    if (previousBoxesList != null) {
                        previousBoxesList.clear();
                    }
                    this.listAdapter.clear();
                    for (int i = 0; i < storage.Boxes.size(); i++) {
                        // A box is skipped if it reports itself as a magic box, or if its name
                        // equals AOSModel.MagicBox even though isMagicBox is false.
                        if (!storage.Boxes.get(i).isMagicBox() && !usedAsMagicBox(storage.Boxes.get(i))) {
                            this.listAdapter.add(storage.Boxes.get(i));
                            if (previousBoxesList != null) {
                                previousBoxesList.add(storage.Boxes.get(i));
                            }
                        }
                    }
                    setViewsVisibility(View.VISIBLE);
                    if (this.listAdapter.getCount() == 0) {
                        showNoStoragePanel();
                    }
                    this.listAdapter.notifyDataSetChanged();
                    Log.i(TAG, "storage updated");
                    setState(BoxStates.ACTION_FINISHED);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorDialog.ShowOopsError(this);
                    Log.i(TAG, "Server error");
                    setState(BoxStates.CREATED);
                }
            }
        }
    }

    /**
     * Compares by box name, and returns false whenever no magic box name is set.
     */
    private boolean usedAsMagicBox(AOSBox aosBox) {
        if (AOSModel.MagicBox != null) {
            return AOSModel.MagicBox.equals(aosBox.getName());
        }
        return false;
    }

    /**
     * Empties the list and hides the progress, message and size bar, so the panel is the only
     * thing shown; exceptions are only printed.
     */
    private void showNoStoragePanel() {
        try {
            this.listAdapter.clear();
            this.listAdapter.notifyDataSetChanged();
            setViewsVisibility(View.GONE);
            this.progress.setVisibility(View.GONE);
            this.messageText.setVisibility(View.GONE);
            hideSizeBar();
            this.noStoragePanel.setVisibility(View.VISIBLE);
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    private void hideNoStoragePanel() {
        this.noStoragePanel.setVisibility(View.GONE);
    }

    /**
     * Empties the list and hides every other indicator behind the no-connection layout; exceptions
     * are only printed.
     */
    public void showNoConnection() {
        try {
            this.listAdapter.clear();
            this.listAdapter.notifyDataSetChanged();
            this.noConnectionLayout.setVisibility(View.VISIBLE);
            hideNoStoragePanel();
            setViewsVisibility(View.GONE);
            this.progress.setVisibility(View.GONE);
            this.messageText.setVisibility(View.GONE);
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    public void hideNoConnection() {
        try {
            // Tolerates a layout that has not been looked up.
            if (this.noConnectionLayout != null) {
                this.noConnectionLayout.setVisibility(View.GONE);
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    /**
     * A missing adapter counts as having storage, so the no-storage panel is not shown before
     * onCreate wires the adapters.
     */
    private boolean haveSomeStorage() {
        return this.listAdapter == null || this.listAdapter.getCount() > 0;
    }

    public void showSizeBar() {
        this.sizeBarPanel.setVisibility(View.VISIBLE);
    }

    public void hideSizeBar() {
        this.sizeBarPanel.setVisibility(View.GONE);
    }

    /**
     * used = size − free, and the bar shows it as a whole percentage. Example: size 1000 and free
     * 998 give used 2, and 100*2/1000 = 0, which is raised to 1 so that any storage with a
     * positive size shows at least 1. A size of 0 or less sets 0 and avoids dividing by zero.
     */
    private void refreshSizeBar() {
        long freeSpace = this.model.getStorageFreeSpace();
        long storageSize = this.model.getStorageSize();
        long usedSpace = storageSize - freeSpace;
        FileUtilities.formatFileSize(this, storageSize);
        this.sizeText.setText(String.format(getString(R.string.space_used_only_format), new Object[]{FileUtilities.formatFileSize(this, usedSpace)}));
        if (this.model.getStorageSize() > 0) {
            this.sizeBar.setProgress((int) ((100 * usedSpace) / this.model.getStorageSize()));
            if (this.sizeBar.getProgress() == 0) {
                this.sizeBar.setProgress(1);
            }
        } else {
            this.sizeBar.setProgress(0);
        }
    }

    public void BoxUpdated(AOSTask _task) {
    }

    /**
     * Holds the single pinned entry; the local list's click listener acts only on position 0,
     * which is this entry.
     */
    private List<AOSBox> createLocalItems() {
        List<AOSBox> items = new ArrayList<>(2);
        AOSBox pinnedBox = new AOSBox();
        pinnedBox.setDisplayName(getString(R.string.pinned));
        pinnedBox.setKind("pinned");
        pinnedBox.setLastUpdate(new Date());
        items.add(pinnedBox);
        return items;
    }

    /**
     * Logs each transition made through here; direct assignments to state elsewhere skip the log.
     */
    public static void setState(BoxStates _state) {
        Log.i(TAG, String.format("State changed from %s to %s.", new Object[]{state.toString(), _state.toString()}));
        state = _state;
    }

    public enum BoxStates {
        STARTED,
        CREATED,
        ACTION_NOT_LOGGINED,
        ACTION_LOGGINING,
        ACTION_STARTED,
        ACTION_FINISHED,
        NO_CONNECTION
    }

    /**
     * Switches the model's tab host to tab index 1.
     */
    private class GoToFavoritesButtonOnClickListener implements View.OnClickListener {
        private GoToFavoritesButtonOnClickListener() {
        }

        public void onClick(View v) {
            BoxListActivity.this.model.getTabHost().setCurrentTab(1);
        }
    }

    class LocalListOnItemClickListener implements AdapterView.OnItemClickListener {
        LocalListOnItemClickListener() {
        }

        /**
         * Position 0 is the pinned entry. It opens FileBrowserActivity as the "local" child with
         * no current box and path "/".
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position == 0) {
                BoxListActivity.this.model.setCurrentBox(null);
                BoxListActivity.this.model.setCurrentPath("/");
                ((TabGroupActivity) BoxListActivity.this.getParent()).startChildActivity("local", new Intent(BoxListActivity.this, FileBrowserActivity.class));
                BoxListActivity.this.model.setState(AOSModel.FILES_STARTED);
            }
        }
    }

    class BoxListOnItemClickListener implements AdapterView.OnItemClickListener {
        BoxListOnItemClickListener() {
        }

        /**
         * Copies the box name and display name to the model and, if there is one, to the online
         * browser controller. The controller also gets the key stored under the box name in the
         * model's key map. Boxes of kind "sync" start at "/SYNC:/" and all others at "/". The
         * "online" child is then started and the storage browser is marked started, which onResume
         * uses to reopen it. Any exception marks it not started again.
         */
        public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
            try {
                AOSBox box = (AOSBox) BoxListActivity.this.listAdapter.getItem(_position);
                BoxListActivity.this.model.setCurrentBox(box.getName());
                BoxListActivity.this.model.setCurrentBoxDisplayName(box.getDisplayName());
                FileBrowserController controller = BoxListActivity.this.model.getOnlineBrowserController();
                if (controller != null) {
                    controller.setCurrentBox(box.getName());
                    controller.setCurrentBoxDisplayName(box.getDisplayName());
                    controller.setCurrentFolder(box.getDisplayName());
                    String enckey = BoxListActivity.this.model.getEncKeys().get(box.getName());
                    controller.setEncryptionKey(enckey);
                }
                if ("sync".equals(box.getKind())) {
                    BoxListActivity.this.model.setCurrentPath("/SYNC:/");
                    BoxListActivity.this.model.setSyncBox(true);
                    if (controller != null) {
                        controller.setCurrentPath("/SYNC:/");
                        controller.setSyncBox(true);
                    }
                } else {
                    BoxListActivity.this.model.setCurrentPath("/");
                    BoxListActivity.this.model.setSyncBox(false);
                    if (controller != null) {
                        controller.setCurrentPath("/");
                        controller.setSyncBox(false);
                    }
                }
                BoxListActivity.this.model.setState(AOSModel.FILES_STARTED);
                if (controller != null) {
                    controller.setState(FileBrowserController.FileBrowserStates.CREATED);
                }
                ((TabGroupActivity) BoxListActivity.this.getParent()).startChildActivity("online", new Intent(BoxListActivity.this, OnlineBrowserActivity.class));
                BoxListActivity.this.model.setStorageBrowserStarted(true);
            } catch (Exception e) {
                BoxListActivity.this.model.setStorageBrowserStarted(false);
                e.printStackTrace();
            }
        }
    }

    public Menu getMenu() {
        // Builds the options menu without letting it show, so it can be used before the user opens it.
        if (this.mMenu == null) {
            this.deprecateMenuShowing = true;
            // finally clears the flag even if openOptionsMenu throws, so later menus are shown
            // normally.
            try {
                openOptionsMenu();
            } finally {
                this.deprecateMenuShowing = false;
            }
        }
        return this.mMenu;
    }

    /**
     * Runs the same handler as a user tap, so "refresh" goes through boxRefresh. An unknown id
     * logs a warning and returns false.
     */
    public boolean clickMenuItem(int menuId) {
        MenuItem mi = getMenu().findItem(menuId);
        if (mi != null) {
            return onOptionsItemSelected(mi);
        }
        Log.w(TAG, "clickMenuItem - Menu item not found!!");
        return false;
    }

    /**
     * Builds the menu first if needed, then runs the normal prepare step on it.
     */
    public boolean onPrepareMenu() {
        return onPrepareOptionsMenu(getMenu());
    }

    /**
     * True while a load runs behind a non-empty list, as set through
     * setBackgroundProgressVisibility.
     */
    public boolean IsRefreshing() {
        return this.isBackgroundProgress;
    }

    public String getTabTitle() {
        return getString(R.string.storage);
    }
}
