/*
 * Shows a controller's file list in a grid and keeps the shared model pointed at whichever browser
 * is on screen. onResume hands the model this screen's controller and adapter, and selectItem
 * copies the controller's box, path, key and selection into the model before the screens that read
 * them are started. The controller reports back through OnStateChanged, which hides every status
 * panel and then turns at most one back on, depending on the state and on whether the list is
 * empty. Taps, back presses, menus and dialogs become controller calls such as listRefresh,
 * Search, Pin and Delete. Uploads are taken one at a time from pendingUploads, and the queue
 * pauses at each name clash until a dialog is answered.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.AOSVirtualFile;
import com.ralrorel.ralrorel.controller.AOSVirtualFolder;
import com.ralrorel.ralrorel.controller.EmailSelectorListAdapter;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.controller.FileBrowserController.FileBrowserStates;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.controller.FileListAdapter.SelectedItem;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.ObtainLinksHelper;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.widgets.CreateBoxConfirmationDialog;
import com.ralrorel.ralrorel.widgets.DialogCreater;
import com.ralrorel.ralrorel.widgets.FolderUploadConfirmationDialog;
import com.ralrorel.ralrorel.widgets.InputDialog;
import com.ralrorel.ralrorel.widgets.UploadConfirmationDialog;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSSearchFolder;
import com.lanlenex.AOSTask;
import com.lanlenex.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file list screen of the magic folder, favourites and online browsers (subclasses) and of the
 * storage tab's "local" entry (this class itself, which browses the favourites with a controller of
 * its own). The browsing logic lives in the FileBrowserController; this screen shows its list and
 * states and turns taps, menus and dialogs into controller calls.
 */
public class FileBrowserActivity extends BaseRalrorelActivity implements IMenuPresenter, ITabActivityInformer
{
	/**
	 * Ids for the managed showDialog / onCreateDialog pair; onPrepareDialog also checks
	 * ENCRYPTION_DIALOG to mark the key prompt as visible on the controller.
	 */
	public static final int ENCRYPTION_DIALOG = 1;
	public static final int NEW_FOLDER_DIALOG = 2;
	/**
	 * Request code matched in onActivityResult; the same code is used whether the picker was
	 * started from here or from the parent group activity.
	 */
	private static final int UPLOAD_REQUEST = 100;

	/**
	 * Protected and not final, so subclasses can assign their own tag.
	 */
	protected String TAG = "FileBrowserActivity";
	/**
	 * Stays null until setController runs; public entry points check it because onCreate can
	 * return before any controller is set.
	 */
	protected FileBrowserController controller = null;
	/**
	 * Taken from controller.getFileList() and also handed to the adapter; grid positions from taps
	 * and context menus are looked up in it, so it must stay in the adapter's order.
	 */
	protected List<SelectedItem> fileList = null;
	protected GridView grid = null;

	/**
	 * The shared singleton; when getInstance() returns null in onCreate, it stays null and
	 * onResume and OnStateChanged return early.
	 */
	private AOSModel model = null;
	private FileListAdapter listAdapter = null;
	/**
	 * Remembered so that an adapter set later through setListAdapter starts with the same flag.
	 */
	private boolean showFavorites = true;
	// True for the storage tab's "local" entry, which owns its controller.
	private boolean isLocalEntry = false;

	private View searchBar;
	private EditText searchText;
	private TextView searchResultMessage;
	private View progressPanel;
	private ProgressBar progressBar;
	private TextView listMessageView;
	private View emptySyncLayout;
	private View emptyFavoriteLayout;
	private View boxDataCorruptedPanel;

	/**
	 * Cached options menu, filled by onCreateOptionsMenu; getMenu builds it on demand when it has
	 * not been created yet.
	 */
	private Menu mMenu = null;
	/**
	 * Raised only inside getMenu, so onCreateOptionsMenu returns false and the menu is built
	 * without being displayed.
	 */
	private boolean deprecateMenuShowing = false;
	/**
	 * Item the open context menu belongs to; onContextItemSelected acts on it, and
	 * onCreateContextMenu resets it to null before deciding whether a menu is shown.
	 */
	private AOSFilesystemObject contextItem = null;
	/**
	 * Picked files and folders still waiting to be uploaded; uploadNext always takes the first
	 * one, so they upload in the order the model returned them.
	 */
	private final List<File> pendingUploads = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);
		findViews();

		// The model can be null here; then no controller or adapter is ever set, and the later
		// lifecycle methods do nothing.
		model = AOSModel.getInstance();
		if (model == null)
		{
			// Only the exact local-entry class triggers the relogin; subclasses simply return with
			// the model still null.
			if (getClass() == FileBrowserActivity.class)
			{
				AppHelper.reloginApp(this);
			}
			return;
		}

		// Subclasses set up their own controller; only the exact class builds the local browser.
		if (getClass() == FileBrowserActivity.class)
		{
			setUpLocalBrowser();
		}
	}

	/**
	 * The "local" entry of the storage tab lists the favourites with a pinned-mode controller of
	 * its own, so its folder navigation does not move the favourites tab. It stands in for the
	 * storage tab's browser, which StorageGroupActivity asks for back and menu handling.
	 */
	private void setUpLocalBrowser()
	{
		isLocalEntry = true;
		// A new controller rather than the model's current one, so its path and folder state
		// belong to this screen alone.
		FileBrowserController localController = new FileBrowserController(model);
		localController.setCurrentBox(null);
		localController.setCurrentPath("/");
		localController.setCurrentFolder(getString(R.string.pinned));
		// setController also makes it the model's current controller; the adapter is built
		// afterwards because it needs the controller's list and the controller itself.
		setController(localController);
		controller.setFileBrowserActivity(this);
		fileList = controller.getFileList();
		setListAdapter(new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller));
		grid.setAdapter(getListAdapter());
		// These four flags select favourites-only behaviour; the root title, search permission,
		// the size check on open and delete visibility all branch on isPinnedBrowser below.
		controller.setMagicBrowser(false);
		controller.setOnlineBrowser(false);
		controller.setPinnedBrowser(true);
		controller.setSyncBox(false);
		// onResume sets this again each time the local entry comes back to the front.
		model.setOnlineBrowser(this);
	}

	private void findViews()
	{
		grid = (GridView) findViewById(R.id.fileGridView);
		searchBar = findViewById(R.id.searchBar);
		searchText = (EditText) findViewById(R.id.searchText);
		searchResultMessage = (TextView) findViewById(R.id.search_result_messege);
		progressPanel = findViewById(R.id.progressAndlistMessageViewLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listMessageView = (TextView) findViewById(R.id.listMessageView);
		emptySyncLayout = findViewById(R.id.emptySuncLayout);
		emptyFavoriteLayout = findViewById(R.id.emptyFavoriteLayout);
		boxDataCorruptedPanel = findViewById(R.id.boxDataCorruptedPanel);

		// The support text is HTML; LinkMovementMethod makes its links respond to taps.
		TextView contactSupport = (TextView) findViewById(R.id.contactSupport);
		contactSupport.setText(Html.fromHtml(getString(R.string.html_contact_support)));
		contactSupport.setMovementMethod(LinkMovementMethod.getInstance());

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onItemTap(position);
			}
		});
		// Long presses on grid items now open onCreateContextMenu.
		registerForContextMenu(grid);

		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSearch();
			}
		});
		findViewById(R.id.cancelSearchButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelSearch();
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Accepts the keyboard's search action or a hardware Enter; && binds tighter than
				// ||, and the null check is needed because soft-keyboard actions arrive without a
				// KeyEvent.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					startSearch();
					return true;
				}
				// Returning false leaves other editor actions to the EditText's default handling.
				return false;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Covers an early return in onCreate and a subclass that has not yet set a controller or
		// adapter.
		if (model == null || controller == null || listAdapter == null)
			return;

		Log.w(TAG, "onResume " + toString());
		// The model holds a single current controller and adapter, so each resume points it back
		// at this screen's pair.
		controller.setFileBrowserActivity(this);
		model.setCurrentFileBrowserController(controller);
		model.setListAdapter(listAdapter);
		// The model's search flag holds back every controller's folder listing; it is raised only
		// while a screen that reads it (properties) is open.
		model.setSearchMode(false);
		// Clears the model's search flag on every resume, so a flag raised for the properties
		// screen does not outlive it.
		if (isLocalEntry)
		{
			model.setOnlineBrowser(this);
		}
		// Favourite markers are turned off in the pinned browser; other browsers keep whatever
		// showFavorites last held.
		if (controller.isPinnedBrowser())
		{
			showFavorites(false);
		}

		// The links helper reports to the controller and is told this activity is in front,
		// matching the Pause notice sent in onPause.
		ObtainLinksHelper linksHelper = controller.getObtainLinksHelper();
		linksHelper.setCallBackSender(controller);
		linksHelper.NotifyActivityChanged(ObtainLinksHelper.ActivityChangeState.Resume, this);

		// A search still active in the controller gets its bar, text and highlight back when the
		// screen returns.
		if (controller.isSearchMode())
		{
			restoreSearchMode(controller.getSearchQuery());
		}
		// A controller still in CREATED has never listed anything: the root gets its display title
		// and a first listing starts without a forced server renew. Any other state is just
		// redrawn.
		if (controller.getState() == FileBrowserStates.CREATED)
		{
			if (controller.isRootFolder())
			{
				controller.setCurrentFolder(getRootTitle());
			}
			listAdapter.clear();
			controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.REFRESH_HISTORY);
		}
		else
		{
			OnStateChanged();
		}
	}

	@Override
	protected void onPause()
	{
		// Null when onCreate returned early or a subclass never set a controller.
		if (controller != null)
		{
			controller.getObtainLinksHelper().NotifyActivityChanged(ObtainLinksHelper.ActivityChangeState.Pause, this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The local entry's own controller stops listening once its screen is gone.
		if (isLocalEntry && model != null && controller != null)
		{
			// Only the local entry removes its listeners here; controllers set by subclasses stay
			// registered with the model.
			model.removeAuthListener(controller);
			model.removeFolderListener(controller);
			model.removeNewFolderListener(controller);
		}
	}

	public void setController(FileBrowserController _controller)
	{
		// Also makes the controller the model's current one when a model exists; the link back to
		// this activity is set separately by the caller.
		controller = _controller;
		if (model != null)
		{
			model.setCurrentFileBrowserController(controller);
		}
	}

	public void setListAdapter(FileListAdapter adapter)
	{
		// Applies the remembered favourites flag before the adapter is used, then shares the
		// adapter with the model.
		listAdapter = adapter;
		listAdapter.setShowFavorites(showFavorites);
		if (model != null)
		{
			model.setListAdapter(adapter);
		}
	}

	public FileListAdapter getListAdapter()
	{
		return listAdapter;
	}

	public int getListFirstVisiblePosition()
	{
		// Returns 0 when the grid does not exist yet.
		return grid != null ? grid.getFirstVisiblePosition() : 0;
	}

	public void hideSearch()
	{
		searchBar.setVisibility(View.GONE);
		searchResultMessage.setVisibility(View.GONE);
	}

	public void showFavorites(boolean show)
	{
		// Stores the flag even without an adapter, so that setListAdapter can apply it later.
		showFavorites = show;
		if (listAdapter != null)
		{
			listAdapter.setShowFavorites(show);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called by the controller on every state change.
	 */
	public void OnStateChanged()
	{
		if (controller == null || listAdapter == null)
			return;

		FileBrowserStates state = controller.getState();
		// The messages below only replace an empty list; when items are already shown, for example
		// during a refresh of a listed folder, the list stays visible with no loading panel.
		boolean empty = listAdapter.getCount() == 0;

		// Every panel is hidden first, so each state starts from a clean view and at most one of
		// them is turned back on.
		progressPanel.setVisibility(View.GONE);
		emptySyncLayout.setVisibility(View.GONE);
		emptyFavoriteLayout.setVisibility(View.GONE);
		boxDataCorruptedPanel.setVisibility(View.GONE);
		searchResultMessage.setVisibility(View.GONE);

		switch (state)
		{
			// Work in progress shows the spinner with the loading text, but only over an empty
			// list.
			case FOLDERLIST_STARTED:
			case FOLDERLIST_REFRESHING:
			case LOGIN_STARTED:
			case STORAGECONFIG_STARTED:
			case SEARCH_STARTED:
				if (empty)
					showListMessage(R.string.loading, true);
				break;
			case FOLDERLIST_FINISHED:
				if (empty)
					showEmptyPanel();
				break;
			// The corrupted-box panel is shown even when items are listed; the not-loaded message
			// only appears for an empty list.
			case FOLDERLIST_FAILED:
				if (controller.isBoxDataCorrupted())
					boxDataCorruptedPanel.setVisibility(View.VISIBLE);
				else if (empty)
					showListMessage(R.string.not_loaded, false);
				break;
			// An empty result says nothing was found; a non-empty one still gets a notice when the
			// controller reports that too many items matched.
			case SEARCH_FINISHED:
			case SEARCH_FAILED:
				if (empty)
					showSearchResultMessage(R.string.no_items_found);
				else if (controller.isTooManyItemsFound())
					showSearchResultMessage(R.string.search_result_message);
				break;
			case NO_CONNECTION:
				if (empty)
					showListMessage(R.string.no_connection, false);
				break;
			case LOGIN_FAILED:
				if (empty)
					showListMessage(R.string.connection_problem, false);
				break;
			default:
				break;
		}

		// Grid columns follow the adapter's mode; the tab's title and action panels are refreshed
		// last because both depend on the new state.
		applyListMode();
		listAdapter.notifyDataSetChanged();
		refreshTabPanels();
	}

	private void showListMessage(int stringId, boolean withProgress)
	{
		// withProgress adds the spinner next to the text; false is used for end states such as
		// errors and empty folders.
		progressPanel.setVisibility(View.VISIBLE);
		progressBar.setVisibility(withProgress ? View.VISIBLE : View.GONE);
		listMessageView.setText(stringId);
	}

	private void showSearchResultMessage(int stringId)
	{
		searchResultMessage.setText(stringId);
		searchResultMessage.setVisibility(View.VISIBLE);
	}

	private void showEmptyPanel()
	{
		// An empty FOLDERLIST_FINISHED during a search shows nothing here.
		if (controller.isSearchMode())
			return;
		// The roots of the magic folder and of favourites have their own empty layouts; any other
		// empty folder shows the plain empty-folder message.
		if (controller.isMagicBrowser() && controller.isRootFolder())
			emptySyncLayout.setVisibility(View.VISIBLE);
		else if (controller.isPinnedBrowser() && controller.isRootFolder())
			emptyFavoriteLayout.setVisibility(View.VISIBLE);
		else
			showListMessage(R.string.empty_folder, false);
	}

	/**
	 * One column for the list; as many columns as fit for thumbnails (the Photo Sync folder).
	 */
	private void applyListMode()
	{
		if (listAdapter.getListMode() == FileListAdapter.THUMB_MODE)
		{
			// The gutter is refreshed before it is read; it becomes the left and right padding
			// around AUTO_FIT columns of the thumbnail width.
			TabletUIHelper helper = model.getUIHelper();
			helper.getUIInfo().refreshThumbGutter(this);
			int gutter = helper.getUIInfo().getGridGutter();
			grid.setNumColumns(GridView.AUTO_FIT);
			grid.setColumnWidth(helper.getGridColumnWidth(TabletUIHelper.GridMode.THUMB));
			grid.setPadding(gutter, 0, gutter, 0);
		}
		else
		{
			// List mode uses a single column with no padding.
			grid.setNumColumns(1);
			grid.setPadding(0, 0, 0, 0);
		}
	}

	private void refreshTabPanels()
	{
		// When the model has no tab activity, nothing is refreshed.
		TabViewActivity tabActivity = model.getTabActivity();
		if (tabActivity != null)
		{
			tabActivity.refreshActionMenuPanel();
			tabActivity.refreshTabTitlePanel();
		}
	}

	/**
	 * Refreshes the listing the way the controller's listRefresh does (renew on the server,
	 * refresh or only read the history). Search results are left as they are.
	 */
	public void listRefresh(boolean forceRenew, boolean refreshHistory)
	{
		if (controller == null || listAdapter == null)
			return;
		// In search mode the view is only redrawn, so the results are not replaced by the folder
		// listing.
		if (controller.isSearchMode())
		{
			listAdapter.notifyDataSetChanged();
			return;
		}
		controller.listRefresh(forceRenew, refreshHistory);
	}

	/**
	 * Shows uploads in progress (virtual items) of the current folder.
	 */
	public void refreshVirtualItems()
	{
		if (controller == null || listAdapter == null)
			return;
		// In search mode no virtual items are added, but the view is still redrawn for the current
		// state.
		if (!controller.isSearchMode())
		{
			controller.addVirtualItems();
		}
		OnStateChanged();
	}

	/**
	 * Shows the search bar with a query restored for the current folder.
	 */
	public void restoreSearchMode(String query)
	{
		if (controller != null)
		{
			// Also stores the query on the controller, so a refresh from the menu searches the
			// same text again.
			controller.setSearchQuery(query);
		}
		searchBar.setVisibility(View.VISIBLE);
		searchText.setText(query);
		if (listAdapter != null)
		{
			listAdapter.setSearchText(query);
		}
	}

	public void cancelMultiselection()
	{
		if (controller == null || listAdapter == null)
			return;
		// Clears every mark before returning to single selection, so no stale marks reach the next
		// multiselection or a bulk Delete.
		for (SelectedItem item : controller.getFileList())
		{
			item.selected = false;
		}
		controller.setSelectionMode(FileBrowserController.SINGLE_SELECTION);
		controller.setMultiselectionMode(false);
		listAdapter.notifyDataSetChanged();
		refreshTabPanels();
	}

	private void startMultiselection()
	{
		// Multiselection starts with nothing marked; taps in onItemTap then toggle the marks.
		for (SelectedItem item : controller.getFileList())
		{
			item.selected = false;
		}
		controller.setSelectionMode(FileBrowserController.MULTIPLE_SELECTION);
		controller.setMultiselectionMode(true);
		listAdapter.notifyDataSetChanged();
		refreshTabPanels();
	}

	// -------------------- Navigation --------------------

	private void onItemTap(int position)
	{
		// Ignores taps that come before a controller exists and positions past the end of the
		// list, for example after items were removed.
		if (controller == null || position < 0 || position >= fileList.size())
			return;

		SelectedItem selected = fileList.get(position);
		// In multiselection a tap only flips the mark; nothing is opened.
		if (controller.isMultiselectionMode())
		{
			selected.selected = !selected.selected;
			listAdapter.notifyDataSetChanged();
			return;
		}

		AOSFilesystemObject item = selected.item;
		// Uploads and folder creations still running cannot be opened.
		if (item instanceof AOSVirtualFile || item instanceof AOSVirtualFolder)
			return;

		// selectItem runs first, because the preview and gallery screens read the selection from
		// the model.
		selectItem(item);
		if (item.isFolder())
		{
			openFolder(item);
		}
		else
		{
			openFile(item);
		}
	}

	private void openFolder(AOSFilesystemObject folder)
	{
		// The old folder's items are cleared before the new folder loads.
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		if (folder instanceof AOSSearchFolder)
		{
			// A found folder opens as a folder of its own: the search is left.
			leaveSearchMode();
		}
		// The controller steps into the folder, takes its name as the title and lists it without
		// forcing a server renew.
		controller.NextFolderList(folder);
		controller.setCurrentFolder(folder.getName());
		controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.REFRESH_HISTORY);
	}

	private void openFile(AOSFilesystemObject file)
	{
		// Outside favourites, a file for which isAppropriateSize returns false shows the
		// no-free-space dialog on the parent activity and is not opened.
		if (!controller.isPinnedBrowser() && !controller.isAppropriateSize(file))
		{
			showNoFreeSpaceOnSdDialog(getParent());
			return;
		}

		// Resets version state on the controller and on the model, so an earlier versions preview
		// does not carry into this one.
		controller.setCurrentVersion(null);
		model.setCurrentVersion(null);
		model.setVersionsPreview(false);

		// Pictures open in the gallery only when the gallery controller accepts the list; if
		// setUpFileList returns false, the general preview is used.
		if (FileUtilities.isFilePicture(file.getName())
			&& model.getPicturesGalleryController().setUpFileList(fileList, file))
		{
			startActivity(new Intent(this, PicturesGalleryActivity.class));
		}
		else
		{
			startActivity(new Intent(this, FilePreviewActivity.class));
		}
	}

	private boolean isAtRoot()
	{
		String path = controller.getCurrentPath();
		// Counts a null path, "/" or the controller's own root flag as root; the local entry
		// starts with path "/", so it starts at root.
		return path == null || "/".equals(path) || controller.isRootFolder();
	}

	private void goToParentFolder()
	{
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		controller.PreviousFolderList();
		// Back at root, the title becomes the browser's root title instead of a folder name.
		if (controller.isRootFolder())
		{
			controller.setCurrentFolder(getRootTitle());
		}
		controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.REFRESH_HISTORY);
	}

	private String getRootTitle()
	{
		if (controller.isMagicBrowser())
			return getString(R.string.magic_folder);
		if (controller.isPinnedBrowser())
			return getString(R.string.pinned);
		// Online boxes show their display name, or the box id when no display name is set.
		String name = controller.getCurrentBoxDisplayName();
		return name != null ? name : controller.getCurrentBox();
	}

	@Override
	public void onBackPressed()
	{
		if (controller == null)
		{
			super.onBackPressed();
			return;
		}
		// Each back press undoes one step, in order: search, multiselection, folder depth, then
		// leaving the screen. A search bar that is open but was never submitted is closed as well.
		if (controller.isSearchMode() || searchBar.getVisibility() == View.VISIBLE)
		{
			cancelSearch();
		}
		else if (controller.isMultiselectionMode())
		{
			cancelMultiselection();
		}
		else if (!isAtRoot())
		{
			goToParentFolder();
		}
		else if (isLocalEntry)
		{
			finish();
		}
		else if (controller.isOnlineBrowser())
		{
			// Back to the box list: the storage tab shows it again on its next resume.
			model.setStorageBrowserStarted(false);
			listAdapter.clear();
			finish();
		}
		else
		{
			// At the root of the magic folder or of favourites, back goes to the home screen, and
			// this activity is not finished.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	// -------------------- Search --------------------

	private boolean isSearchAllowed()
	{
		// No search in favourites, in the file picker or while items are being multiselected.
		return !controller.isPinnedBrowser() && !controller.isFilePicker() && !controller.isMultiselectionMode();
	}

	@Override
	public boolean onSearchRequested()
	{
		// Only opens the bar; the search itself runs when text is submitted through startSearch.
		if (controller != null && isSearchAllowed())
		{
			searchBar.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			refreshTabPanels();
			return true;
		}
		return false;
	}

	private void startSearch()
	{
		// Queries that are empty or made only of spaces are ignored.
		String query = searchText.getText().toString().trim();
		if (query.length() == 0 || controller == null)
			return;

		// Any multiselection is dropped first, so the results start unmarked.
		cancelMultiselection();
		controller.setSearchQuery(query);
		controller.setSearchMode(true);
		listAdapter.setSearchText(query);
		// The folder listing is cleared before the request, so results are not mixed with it.
		listAdapter.clear();
		controller.Search(query);
	}

	private void leaveSearchMode()
	{
		// Resets the controller's flag and query, the adapter's highlight and the text box;
		// nothing is reloaded here, so each caller decides what to list next.
		controller.setSearchMode(false);
		controller.setSearchQuery("");
		listAdapter.setSearchText(null);
		searchText.setText("");
		hideSearch();
	}

	/**
	 * Leaves the search results for the folder's listing, read from the history.
	 */
	private void cancelSearch()
	{
		// Read before leaveSearchMode clears it: only a real search needs the folder listing back,
		// while a bar that was merely open is just redrawn.
		boolean wasSearching = controller.isSearchMode();
		leaveSearchMode();
		if (wasSearching)
		{
			listAdapter.clear();
			listAdapter.notifyDataSetChanged();
			controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.READ_FROM_HISTORY);
		}
		else
		{
			OnStateChanged();
		}
	}

	// -------------------- Options menu --------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.filelistmenu, menu);
		mMenu = menu;
		// While getMenu builds the menu, returning false keeps it from being shown.
		return !deprecateMenuShowing;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (controller == null || listAdapter == null)
			return false;

		boolean multi = controller.isMultiselectionMode();
		boolean search = controller.isSearchMode();
		boolean picker = controller.isFilePicker();
		boolean pinned = controller.isPinnedBrowser();
		// Inside the Photo Sync folder with sync enabled, refresh is replaced by start or stop
		// sync, depending on whether a sync is running.
		boolean photoSync = controller.isInPhotoSynchFolder() && model.isPhotoSyncEnabled();
		// Creating folders and adding files are offered only in a plain listing: not in
		// favourites, search results, multiselection or the picker.
		boolean editable = !pinned && !search && !multi && !picker;

		setItemVisible(menu, R.id.refresh, !multi && !photoSync);
		setItemVisible(menu, R.id.sync, !multi && photoSync && !model.isSyncInProgress());
		setItemVisible(menu, R.id.stop_sync, !multi && photoSync && model.isSyncInProgress());
		setItemVisible(menu, R.id.search, isSearchAllowed() && !search);
		setItemVisible(menu, R.id.create_new_folder, editable);
		setItemVisible(menu, R.id.add_item, editable);
		setItemVisible(menu, R.id.list_mode, !multi && !search && !controller.isInPhotoSynchFolder());
		// Multiselection is offered only when the list has at least one item.
		setItemVisible(menu, R.id.multiselect, !multi && !search && !picker && listAdapter.getCount() > 0);
		setItemVisible(menu, R.id.copy_links, multi);
		setItemVisible(menu, R.id.email_links, multi);
		setItemVisible(menu, R.id.pin, multi);
		setItemVisible(menu, R.id.delete, multi && !pinned);
		setItemVisible(menu, R.id.cancel, multi);

		MenuItem listMode = menu.findItem(R.id.list_mode);
		if (listMode != null)
		{
			// The title names the mode the item switches to: in list mode it offers thumbnails,
			// otherwise the list.
			listMode.setTitle(listAdapter.getListMode() == FileListAdapter.LIST_MODE ? R.string.thumb_mode : R.string.list_mode);
		}
		return true;
	}

	private static void setItemVisible(Menu menu, int id, boolean visible)
	{
		// Ids missing from the given menu are ignored.
		MenuItem item = menu.findItem(id);
		if (item != null)
		{
			item.setVisible(visible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (controller == null)
			return super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.refresh:
				// In search mode, refresh runs the stored query again; otherwise it forces a
				// server renew (RENEW), unlike the NOT_RENEW listings used elsewhere.
				if (controller.isSearchMode())
				{
					listAdapter.clear();
					controller.Search(controller.getSearchQuery());
				}
				else
				{
					controller.listRefresh(FileBrowserController.RENEW, FileBrowserController.REFRESH_HISTORY);
				}
				return true;
			case R.id.sync:
				model.startGallerySync();
				AppHelper.showMessage(this, R.string.gallery_sync_started);
				refreshTabPanels();
				return true;
			case R.id.stop_sync:
				model.stopGallerySync();
				AppHelper.showMessage(this, R.string.gallery_sync_stopped);
				refreshTabPanels();
				return true;
			case R.id.search:
				onSearchRequested();
				return true;
			case R.id.create_new_folder:
				showDialog(NEW_FOLDER_DIALOG);
				return true;
			case R.id.add_item:
				startUpload();
				return true;
			case R.id.list_mode:
				// Passes true when thumbnails are showing and false when the list is, so each
				// click flips the mode; OnStateChanged then applies the new columns.
				controller.setListMode(listAdapter.getListMode() != FileListAdapter.LIST_MODE);
				OnStateChanged();
				return true;
			case R.id.multiselect:
				startMultiselection();
				return true;
			case R.id.copy_links:
				// Link actions need a connection; when offline, checkConnection shows the message
				// and the action is skipped.
				if (checkConnection())
				{
					controller.getObtainLinksHelper().copyLinks();
				}
				return true;
			case R.id.email_links:
				if (checkConnection())
				{
					controller.getObtainLinksHelper().emailLinks();
				}
				return true;
			case R.id.pin:
				// Toggles the selected files: pinned ones are unpinned, others pinned.
				controller.Pin();
				// The selection is dropped after pinning, so no marks stay on the toggled items.
				cancelMultiselection();
				return true;
			case R.id.delete:
				confirmDeletion();
				return true;
			case R.id.cancel:
				cancelMultiselection();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean checkConnection()
	{
		// Returns false after showing the connection-problem message, so callers can simply skip
		// their action.
		if (!model.isConnection())
		{
			AppHelper.showMessage(this, R.string.connection_problem);
			return false;
		}
		return true;
	}

	@Override
	public Menu getMenu()
	{
		// Builds the options menu without letting it show, so the action panel can read it.
		if (mMenu == null)
		{
			// openOptionsMenu runs onCreateOptionsMenu, which stores mMenu and returns false;
			// finally resets the flag even when opening throws.
			deprecateMenuShowing = true;
			try
			{
				openOptionsMenu();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				deprecateMenuShowing = false;
			}
			// If no menu was built, on API 11 and later a PopupMenu supplies an empty Menu to
			// inflate into, and onCreateOptionsMenu stores it in mMenu.
			if (mMenu == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				Menu menu = new PopupMenu(this, grid).getMenu();
				onCreateOptionsMenu(menu);
			}
		}
		return mMenu;
	}

	@Override
	public boolean clickMenuItem(int menuId)
	{
		// Runs a menu item by id through the same handler as the options menu; an id not found in
		// the menu returns false.
		Menu menu = getMenu();
		MenuItem mi = menu != null ? menu.findItem(menuId) : null;
		if (mi != null)
		{
			return onOptionsItemSelected(mi);
		}
		Log.w(TAG, "clickMenuItem - Menu item not found!!");
		return false;
	}

	@Override
	public boolean onPrepareMenu()
	{
		Menu menu = getMenu();
		// False when no menu could be built or when onPrepareOptionsMenu finds no controller or
		// adapter.
		return menu != null && onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean IsRefreshing()
	{
		if (controller == null)
			return false;
		// The same busy states that show the loading message in OnStateChanged.
		FileBrowserStates state = controller.getState();
		return state == FileBrowserStates.FOLDERLIST_STARTED
			|| state == FileBrowserStates.FOLDERLIST_REFRESHING
			|| state == FileBrowserStates.LOGIN_STARTED
			|| state == FileBrowserStates.STORAGECONFIG_STARTED
			|| state == FileBrowserStates.SEARCH_STARTED;
	}

	@Override
	public String getTabTitle()
	{
		if (controller == null)
			return "";
		// At root this is the root title; deeper down it is the controller's folder name, or the
		// last part of the path when that name is empty, so "/docs/work" gives "work".
		if (isAtRoot())
			return getRootTitle();
		String folder = controller.getCurrentFolder();
		if (folder == null || folder.length() == 0)
			folder = new File(controller.getCurrentPath()).getName();
		return folder;
	}

	// -------------------- Item menu --------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reset first, so a menu that is never inflated (multiselection, picker, bad position)
		// leaves nothing for onContextItemSelected.
		contextItem = null;
		if (controller == null || controller.isMultiselectionMode() || controller.isFilePicker()
			|| !(menuInfo instanceof AdapterView.AdapterContextMenuInfo))
			return;

		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (position < 0 || position >= fileList.size())
			return;
		AOSFilesystemObject item = fileList.get(position).item;
		// An upload still running (a virtual item, or a folder being uploaded) can only be cancelled.
		if (item instanceof AOSVirtualFile || item instanceof AOSVirtualFolder
			|| item.isFolder() && model.isFolderUploading(controller.getCurrentBox(), controller.getCurrentPath(), item.getName()))
		{
			// No selectItem here, because cancelling needs only the item.
			contextItem = item;
			getMenuInflater().inflate(R.menu.uploadcancelmenu, menu);
			menu.setHeaderTitle(item.getName());
			return;
		}

		contextItem = item;
		// Other items become the selection now, because Delete and the single-item actions read
		// the controller's selected item.
		selectItem(item);
		getMenuInflater().inflate(R.menu.contextmenu, menu);
		menu.setHeaderTitle(item.getName());

		boolean isFile = item instanceof AOSRegularFile;
		boolean pinned = controller.isPinned(item);
		setItemVisible(menu, R.id.versions, isFile);
		// Sharing is offered only for AOSFolder items, outside favourites and outside search
		// results.
		setItemVisible(menu, R.id.share_folder, item instanceof AOSFolder && !controller.isPinnedBrowser() && !controller.isSearchMode());
		// Exactly one of pin and unpin is shown, depending on whether the item is already pinned.
		setItemVisible(menu, R.id.pin, !pinned);
		setItemVisible(menu, R.id.unpin, pinned);
		setItemVisible(menu, R.id.delete, !controller.isPinnedBrowser());
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// contextItem is null when no menu was set up for this press, so the choice goes to the
		// superclass.
		if (controller == null || contextItem == null)
			return super.onContextItemSelected(menuItem);

		AOSFilesystemObject item = contextItem;
		if (menuItem.getItemId() == R.id.cancel_upload)
		{
			// Virtual files are cancelled through cancelFileUpload; anything else from the cancel
			// menu is cancelled as a folder upload.
			if (item instanceof AOSVirtualFile)
				controller.cancelFileUpload((AOSVirtualFile) item);
			else
				controller.cancelFolderUpload(item);
			return true;
		}
		// Selected again, so the controller and the model point at this item when the action runs.
		selectItem(item);
		switch (menuItem.getItemId())
		{
			case R.id.properties:
				// The properties screen reads the browser state from the model.
				model.setSearchMode(controller.isSearchMode());
				startActivity(new Intent(this, PropertiesActivity.class));
				return true;
			case R.id.versions:
				if (checkConnection())
				{
					model.setVersionsPreview(false);
					// The versions screen gets this browser's controller and opens with the
					// preview flag off.
					model.getVersionsController().setCurrentFileBrowserController(controller);
					startActivity(new Intent(this, VersionsActivity.class));
				}
				return true;
			case R.id.copy_links:
				if (checkConnection())
				{
					controller.getObtainLinksHelper().copyLink();
				}
				return true;
			case R.id.email_links:
				if (checkConnection())
				{
					controller.getObtainLinksHelper().emailLink();
				}
				return true;
			case R.id.share_folder:
				if (checkConnection())
				{
					// Each share starts with an empty list of e-mail contacts.
					controller.setEmails(new ArrayList<EmailSelectorListAdapter.Contact>());
					model.getShareWebAccessController().setFileBrowserController(controller);
					startActivity(new Intent(this, ShareWebAccessActivity.class));
				}
				return true;
			case R.id.pin:
				controller.Pin();
				AppHelper.showMessage(this, String.format(getString(R.string.file_added_to_favorites), item.getName()));
				listAdapter.notifyDataSetChanged();
				return true;
			case R.id.unpin:
				controller.UnPin();
				AppHelper.showMessage(this, String.format(getString(R.string.file_removed_to_favorites), item.getName()));
				// In favourites an unpinned file has to leave the list, so the folder is listed
				// again.
				if (controller.isPinnedBrowser())
				{
					controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.REFRESH_HISTORY);
				}
				listAdapter.notifyDataSetChanged();
				return true;
			case R.id.delete:
				confirmDeletion();
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Makes the item the selection of the controller and of the model, whose browser state the
	 * properties, versions, preview and sharing screens read.
	 */
	private void selectItem(AOSFilesystemObject item)
	{
		controller.setSelectedItem(item);
		model.setSelectedItem(item);
		model.setCurrentFileBrowserController(controller);
		model.setListAdapter(listAdapter);
		model.setCurrentBox(controller.getCurrentBox());
		model.setCurrentBoxDisplayName(controller.getCurrentBoxDisplayName());
		model.setCurrentPath(controller.getCurrentPath());
		model.setCurrentFolder(controller.getCurrentFolder());
		// Also passes on the encryption key and the selection mode, so a screen started next uses
		// the same key.
		model.setEncriptionKey(controller.getEncryptionKey());
		model.setSyncBox(controller.isSyncBox());
		model.setSelectionMode(controller.getSelectionMode());
	}

	private void confirmDeletion()
	{
		if (!checkConnection())
			return;
		// Yes dismisses and deletes, no only cancels; the last argument tells the dialog whether
		// the Photo Sync folder is involved.
		DialogCreater.createDeletionDialog(this, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				deleteSelection();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		}, controller.isInPhotoSynchFolder()).show();
	}

	/**
	 * Asks the server to delete the selection, then drops it from the listing at once (the
	 * controller reloads the folder only when the deletion fails).
	 */
	private void deleteSelection()
	{
		controller.Delete();
		if (controller.isMultiselectionMode())
		{
			// Marked items are collected first and removed afterwards, because removing them while
			// iterating the list would throw ConcurrentModificationException.
			List<SelectedItem> deleted = new ArrayList<SelectedItem>();
			for (SelectedItem item : fileList)
			{
				if (item.selected)
					deleted.add(item);
			}
			fileList.removeAll(deleted);
			cancelMultiselection();
		}
		else
		{
			AOSFilesystemObject item = controller.getSelectedItem();
			// A deleted file that is pinned is unpinned as well, so favourites do not keep an
			// entry for it.
			if (item instanceof AOSRegularFile && controller.isPinned(item))
			{
				controller.UnPin();
			}
			listAdapter.deleteItem(item);
		}
		// Only a folder listing is saved back to history; search results are not.
		if (!controller.isSearchMode())
		{
			controller.saveHistory();
		}
		OnStateChanged();
	}

	/**
	 * Called by the controller when links for copying or e-mailing arrive.
	 */
	public void LinksObtained(AOSTask task)
	{
		if (controller == null)
			return;
		controller.getObtainLinksHelper().processLink(task);
		// A bulk link action ends the multiselection once its links are handled.
		if (controller.isMultiselectionMode())
		{
			cancelMultiselection();
		}
	}

	// -------------------- Dialogs --------------------

	private Activity getDialogContext()
	{
		// Dialogs attach to the parent activity when there is one, otherwise to this screen.
		return getParent() != null ? getParent() : this;
	}

	public void showEncryptionDialog()
	{
		// The controller's flag stops a second key prompt while one is open, and an activity that
		// is finishing gets none.
		if (controller != null && !controller.isEncryptionDialogVisible() && !isFinishing())
		{
			showDialog(ENCRYPTION_DIALOG);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case ENCRYPTION_DIALOG:
				return createEncryptionDialog();
			case NEW_FOLDER_DIALOG:
				return createNewFolderDialog();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Managed dialogs are reused, so the input field is emptied each time one is shown again.
		if (dialog instanceof InputDialog)
		{
			((InputDialog) dialog).getKeyEdit().setText("");
		}
		// Set here and cleared in the dialog's dismiss listener, so the flag covers exactly the
		// time the prompt is on screen.
		if (id == ENCRYPTION_DIALOG && controller != null)
		{
			controller.setEncryptionDialogVisible(true);
		}
	}

	private Dialog createEncryptionDialog()
	{
		final InputDialog dialog = new InputDialog(getDialogContext(), getString(R.string.encription_dialog_title),
				getString(R.string.encription_dialog_message), true);
		dialog.setOkListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String key = dialog.getResult();
				// An empty key keeps the dialog open and shows a message.
				if (key.length() == 0)
				{
					AppHelper.showMessage(FileBrowserActivity.this, R.string.encryption_not_specified);
					return;
				}
				dialog.dismiss();
				applyEncryptionKey(key);
			}
		});
		dialog.setCancelListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				// Without the key an online box cannot be listed: back to the box list.
				if (controller.isOnlineBrowser() && !isLocalEntry && isAtRoot())
				{
					model.setStorageBrowserStarted(false);
					listAdapter.clear();
					finish();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				controller.setEncryptionDialogVisible(false);
			}
		});
		return dialog;
	}

	/**
	 * The key is kept for the box (the model's key map) and the folder, or the search, is asked
	 * for again with it.
	 */
	private void applyEncryptionKey(String key)
	{
		controller.setEncryptionKey(key);
		model.setEncriptionKey(key);
		if (controller.getCurrentBox() != null)
		{
			model.getEncKeys().put(controller.getCurrentBox(), key);
		}
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		if (controller.isSearchMode())
		{
			controller.Search(controller.getSearchQuery());
		}
		else
		{
			// The folder's history entry is deleted before it is listed again with the key.
			controller.deleteFromHistory();
			controller.listRefresh(FileBrowserController.NOT_RENEW, FileBrowserController.REFRESH_HISTORY);
		}
	}

	private Dialog createNewFolderDialog()
	{
		final InputDialog dialog = new InputDialog(getDialogContext(), getString(R.string.newfolder_dialog_title),
				getString(R.string.newfolder_dialog_message), false);
		dialog.setOkListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An invalid name leaves the dialog open with a message; a valid one starts
				// NewFolder and shows the pending folder as a virtual item.
				String name = dialog.getResult().trim();
				if (!isValidName(name, true))
					return;
				dialog.dismiss();
				controller.NewFolder(name);
				refreshVirtualItems();
			}
		});
		dialog.setCancelListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		return dialog;
	}

	/**
	 * Refuses an empty name, a name with a path separator and a name already in the listing,
	 * with a message.
	 */
	private boolean isValidName(String name, boolean isFolder)
	{
		if (name.length() == 0)
		{
			AppHelper.showMessage(this, isFolder ? R.string.renamefolder_empty_foldername_dialog_message
					: R.string.renamefile_empty_filename_dialog_message);
			return false;
		}
		// Both separators are refused, so "a/b" and "a\\b" are both rejected.
		if (name.contains("/") || name.contains("\\"))
		{
			AppHelper.showMessage(this, R.string.incorrect_name);
			return false;
		}
		if (isInList(name, isFolder))
		{
			AppHelper.showMessage(this, isFolder ? R.string.folder_exists : R.string.file_exists);
			return false;
		}
		return true;
	}

	private boolean isInList(String name, boolean isFolder)
	{
		for (SelectedItem item : fileList)
		{
			// Matches exact, case-sensitive names of the same kind only: a folder "Docs" does not
			// block a file named "Docs".
			if (item.item.getName().equals(name) && item.item.isFolder() == isFolder)
				return true;
		}
		return false;
	}

	public void showCreateBoxConfirmation(final Runnable confirmationRunnable, final Runnable cancelRunnable)
	{
		// A dialog already shown and not yet answered blocks a second one; once yes, no, back or
		// dismiss sets actionPerformed, a new one may appear.
		CreateBoxConfirmationDialog shown = controller.getCreateBoxConfirmationDialog();
		if (shown != null && !shown.isActionPerformed())
			return;

		final CreateBoxConfirmationDialog dialog = new CreateBoxConfirmationDialog(getDialogContext());
		dialog.setYesOnClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				dialog.setActionPerformed(true);
				confirmationRunnable.run();
			}
		});
		dialog.setNoOnClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				dialog.setActionPerformed(true);
				cancelRunnable.run();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				// Back counts as no and runs cancelRunnable.
				dialog.setActionPerformed(true);
				cancelRunnable.run();
			}
		});
		dialog.setOnDismisListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				dialog.setActionPerformed(true);
			}
		});
		// Stored on the controller, so the check at the top sees this dialog on the next call.
		controller.setCreateBoxConfirmationDialog(dialog);
		dialog.show();
	}

	public void showNoFreeSpaceOnSdDialog(Activity activity)
	{
		// openFile passes getParent(), which can be null; the context then falls back to
		// getDialogContext.
		Activity context = activity != null ? activity : getDialogContext();
		new AlertDialog.Builder(context)
			.setTitle(R.string.no_free_space_sd_title)
			.setMessage(R.string.no_free_space_sd)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	// -------------------- Upload --------------------

	/**
	 * Starts the picker through the tab group where the group hands the result back to this
	 * browser (magic folder, favourites); otherwise from this activity itself.
	 */
	private void startUpload()
	{
		Intent intent = new Intent(this, PickerActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_file_to_upload));
		// The picker starts at the external storage root.
		intent.putExtra(PickerActivity.INITIAL_PATH, Environment.getExternalStorageDirectory().getPath());

		Activity parent = getParent();
		if (parent instanceof MagicGroupActivity || parent instanceof PinnedGroupActivity)
		{
			parent.startActivityForResult(intent, UPLOAD_REQUEST);
		}
		else
		{
			startActivityForResult(intent, UPLOAD_REQUEST);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
		if (requestCode == UPLOAD_REQUEST && resultCode == RESULT_OK && controller != null && model != null)
		{
			// Picked files are read from the model, not from the Intent; the queue is replaced, so
			// anything left from an earlier batch is dropped.
			pendingUploads.clear();
			pendingUploads.addAll(model.getPickedFiles());
			uploadNext();
		}
	}

	/**
	 * Uploads the picked files and folders in turn; one whose name is already in the listing
	 * waits for the overwrite / rename / cancel answer.
	 */
	private void uploadNext()
	{
		while (!pendingUploads.isEmpty())
		{
			// Example: with a.txt, b.txt and c.txt picked and b.txt already listed, a.txt uploads
			// and the loop stops at b.txt for the dialog; each answer calls uploadNext again,
			// which goes on with c.txt.
			File file = pendingUploads.remove(0);
			boolean isFolder = file.isDirectory();
			if (isInList(file.getName(), isFolder))
			{
				askUploadConfirmation(file, isFolder);
				return;
			}
			upload(file, file.getName(), false);
		}
		// Reached once the queue is empty, so the virtual items show every upload just started.
		refreshVirtualItems();
	}

	private void upload(File file, String name, boolean exists)
	{
		// Only BackupFolder receives the overwrite flag; BackupFile gets the path and the name
		// alone.
		if (file.isDirectory())
		{
			controller.BackupFolder(file.getPath(), name, exists);
		}
		else
		{
			controller.BackupFile(file.getPath(), name);
		}
	}

	private void askUploadConfirmation(final File file, final boolean isFolder)
	{
		// Overwrite keeps the name with exists set to true, rename asks for a new name, and cancel
		// or back skip the file; every path continues the queue, rename through its name dialog.
		DialogInterface.OnClickListener overwrite = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				upload(file, file.getName(), true);
				uploadNext();
			}
		};
		DialogInterface.OnClickListener rename = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				askUploadName(file, isFolder);
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				uploadNext();
			}
		};
		DialogInterface.OnCancelListener back = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				uploadNext();
			}
		};

		if (isFolder)
		{
			FolderUploadConfirmationDialog dialog = new FolderUploadConfirmationDialog(getDialogContext());
			dialog.setDirName(file.getName());
			dialog.setOverwriteOnClickListener(overwrite).setRenameOnClickListener(rename)
				.setCancelOnClickListener(cancel).setOnCancelListener(back);
			dialog.show();
		}
		else
		{
			UploadConfirmationDialog dialog = new UploadConfirmationDialog(getDialogContext());
			dialog.setFileName(file.getName());
			dialog.setOverwriteOnClickListener(overwrite).setRenameOnClickListener(rename)
				.setCancelOnClickListener(cancel).setOnCancelListener(back);
			dialog.show();
		}
	}

	private void askUploadName(final File file, final boolean isFolder)
	{
		final InputDialog dialog = new InputDialog(getDialogContext(),
				getString(isFolder ? R.string.upload_rename_folder : R.string.upload_rename_file),
				getString(R.string.upload_enter_name), false);
		// Starts with the original name; the new name is checked like a new folder name, so it
		// must not match an item of the same kind already in the list.
		dialog.getKeyEdit().setText(file.getName());
		dialog.setOkListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = dialog.getResult().trim();
				if (!isValidName(name, isFolder))
					return;
				dialog.dismiss();
				upload(file, name, false);
				uploadNext();
			}
		});
		dialog.setCancelListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				// Cancelling the rename skips this file and continues with the rest of the queue.
				uploadNext();
			}
		});
		dialog.show();
	}
}
