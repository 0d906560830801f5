/*
 * Lets the user browse the file system from a starting directory and pick one file, or several
 * checked files. The picked File objects go into the shared AOSModel picked-files list, and the
 * activity then finishes with RESULT_OK and an empty result Intent. onCreate reads the intent
 * extras and builds the list. onResume and every directory change call refreshFilesList, which
 * lists, filters and sorts the current directory into mFiles and rebuilds a FileCheckedSelector
 * holding one unchecked flag per entry. Row checkboxes, the context menu and the upload button all
 * read and write that selector, and refreshFooterVisibility keeps the upload button in step with
 * it.
 */
package com.ralrorel.ralrorel.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileListAdapter;
import com.ralrorel.ralrorel.helpers.BitmapsCache;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.widgets.FrameLayoutCheckable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class PickerActivity extends ListActivity {
	protected static final String TAG = "PickerActivity";

	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	/**
	 * Key of a String ArrayList extra whose entries are matched with a case-sensitive endsWith, so
	 * ".pdf" keeps "a.pdf" but drops "a.PDF".
	 */
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	/**
	 * Key of a string extra naming the starting directory; a path that does not exist falls back
	 * to the root "/".
	 */
	public static final String INITIAL_PATH = "initialPath";

    private static final String DEFAULT_INITIAL_DIRECTORY = "/";
	protected File mDirectory;
	/**
	 * Backing list shared by the adapter and the current FileCheckedSelector; refreshFilesList
	 * clears and refills this same object, so both see the new contents.
	 */
	protected ArrayList<File> mFiles;
	protected PickerListAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	protected String[] acceptedFileExtensions;
	private ListView listView;
	private Button uploadButton;
	private Button cancelButton;
	private View activityFooter;
	/**
	 * Recreated on every refresh; its flag list is indexed by the same positions as mFiles and the
	 * adapter rows.
	 */
	private FileCheckedSelector fileCheckedSelector;
	/**
	 * Name shown on the row whose context menu was opened last; the upload menu item looks the
	 * file up again by this name.
	 */
	private String currentFile;
	
	private AOSModel model = null;
	/**
	 * Back navigation stops here: pressing back while in this directory closes the picker instead
	 * of going up.
	 */
	private String initialDirectoryPath;
	
	private LinearLayout pathTextLayout;
	private TextView pathTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picker_activity);
		
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View emptyView = findViewById(R.id.empty_folder);
		getListView().setEmptyView(emptyView);

        // Expects the launching intent to carry extras; only the title value inside them is
        // optional.
        String title = getIntent().getExtras().getString(Intent.EXTRA_TITLE);
        if(title!=null){
        	setTitle(title);
        }
   
        listView = getListView();
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(null);
        
        pathTextView = (TextView) findViewById(R.id.dir_path);
        pathTextLayout = (LinearLayout) findViewById(R.id.dir_panel);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        activityFooter = findViewById(R.id.footerPanel);
		activityFooter.setVisibility(View.VISIBLE);

    	model = AOSModel.getInstance();
    	// Clears any earlier selection, so a caller reading the model after this activity does not
    	// see files from a previous pick.
    	model.getPickedFiles().clear();
       	TabletUIHelper.UIInfo curUiInfo = model.getUIHelper().getUIInfo();
       	setTitleSize(curUiInfo);
		
		mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		mFiles = new ArrayList<File>();
		mAdapter = new PickerListAdapter(this, mFiles);
		setListAdapter(mAdapter);
		acceptedFileExtensions = new String[0];
		
		if (getIntent().hasExtra(INITIAL_PATH)) {

			mDirectory = new File(getIntent().getStringExtra(INITIAL_PATH));
			// test that the file exists
			if (!mDirectory.exists()) {
				mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
			}
		}
		// Recorded after the existence fallback, so it is either an existing path from the intent
		// or "/".
		initialDirectoryPath = mDirectory.getPath();

		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
			mShowHiddenFiles = getIntent().getBooleanExtra(
					EXTRA_SHOW_HIDDEN_FILES, false);
		}

		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {

			ArrayList<String> collection = getIntent().getStringArrayListExtra(
					EXTRA_ACCEPTED_FILE_EXTENSIONS);
			acceptedFileExtensions = collection
					.toArray(new String[collection.size()]);
		}
		

	}

	@Override
	protected void onResume() {
		// Refreshing here creates fileCheckedSelector before the adapter's getView first reads it,
		// and rescans the directory each time the activity returns to the foreground.
		refreshFilesList();
		super.onResume();
	}

	private boolean isMultiselect() {
		// Read from the ListView on each call, so every handler that tests it follows the list's
		// current choice mode.
		return listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	}

	protected void refreshFilesList() {
		// clear previous data
		mFiles.clear();

		// Set the extension file filter
		ExtensionFilenameFilter filter = new ExtensionFilenameFilter(
				acceptedFileExtensions);

		// Shows only the last path component of the current directory, not the full path.
		pathTextView.setText(mDirectory.getName());
		
		// Get the files in the directory
		File[] files = mDirectory.listFiles(filter);
		// listFiles gives null when the path is not a listable directory; the list then stays
		// empty and the empty-folder view appears.
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (f.isHidden() && !mShowHiddenFiles) {
					// Don't add the file
					continue;
				}

				// Add the file the ArrayAdapter
				mFiles.add(f);
			}

			Collections.sort(mFiles, new FileComparator());
		}
		// A fresh selector starts with every flag false, so entering or leaving a directory
		// discards all checks.
		fileCheckedSelector = new FileCheckedSelector(mFiles);
		
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Walks up one directory per press until the initial directory is reached, then closes; in
	 * multi-select mode back only redraws the list.
	 */
	@Override
	public void onBackPressed() {
		if (isMultiselect()) {
			mAdapter.notifyDataSetChanged();
		} else {
			if (mDirectory.getPath().equals(initialDirectoryPath)) {
				super.onBackPressed();
			} else {

				if (mDirectory.getParentFile() != null) {
					mDirectory = mDirectory.getParentFile();
					refreshFilesList();
				} else {
					uploadButton.setClickable(false);
					super.onBackPressed();
				}
			}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// In multi-select mode a click lets the list toggle its own check state and then updates
		// the upload button.
		if (isMultiselect()) {
			super.onListItemClick(l, v, position, id);
			refreshFooterVisibility();

		} else {

			// In single-choice mode a file is picked at once and the activity finishes, while a
			// directory becomes the new current directory and is listed.
			File newFile = (File) l.getItemAtPosition(position);

			if (newFile.isFile()) {

				// finish
				model.getPickedFiles().clear();
				model.getPickedFiles().add(newFile);
				Intent extra = new Intent();
				setResult(RESULT_OK, extra);
				finish();
			} else {
				mDirectory = newFile;
				refreshFilesList();

			}

			super.onListItemClick(l, v, position, id);
		}
	}

	/**
	 * Greys the upload button and shows the transparent icon when no flag is set; otherwise makes
	 * it black and clickable.
	 */
	private void refreshFooterVisibility() {
		
		boolean hasChecked = false;
		for (int i = 0; i < fileCheckedSelector.areChecked.size(); i++) {
			if (fileCheckedSelector.areChecked.get(i).booleanValue()) {
				hasChecked = true;
				break;
			}
		}
		if (!hasChecked) {
			uploadButton.setTextColor(getResources().getColor(
					R.color.button_unclickable));
			uploadButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.add_item_transparent, 0, 0, 0);
			
		} else {
			uploadButton.setTextColor(getResources().getColor(
					android.R.color.black));
			uploadButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.add_item, 0, 0, 0);
		}
		Log.w(TAG, "hasChecked = " + Boolean.toString(hasChecked));
		
		uploadButton.setClickable(hasChecked);

		// The listener is installed only once something is checked; while nothing is checked,
		// setClickable(false) above keeps an earlier listener from firing.
		if (hasChecked) {

			uploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Collects every checked entry in list order into the shared model before
					// finishing.
					model.getPickedFiles().clear();
					for (int i = 0; i < fileCheckedSelector.files.size(); i++) {
						if (fileCheckedSelector.areChecked.get(i)
								.booleanValue()) {
							model.getPickedFiles().add(
									fileCheckedSelector.files.get(i));
						}
					}
					setResult(RESULT_OK, new Intent());
					Log.i(TAG,"PickedFiles " + model.getPickedFiles().size() );
					finish();
				}
			});
			
		}
	}
	
	
	/**
	 * Opened by a long press on a row's icon-and-text area; the row's label text, the file name,
	 * becomes currentFile.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		TextView t = (TextView) v.findViewById(R.id.text);
		currentFile = t.getText().toString();

		menu.setHeaderTitle(currentFile);
		Log.d("CheckedItems", currentFile);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.upload_select_picker, menu);
		
		MenuItem selectallMenuItem = menu.findItem(R.id.select_all);
		MenuItem deselectallMenuItem = menu.findItem(R.id.deselect_all);
		
		// Offers "deselect all" when at least one flag is set and "select all" when none is.
		if(fileCheckedSelector.isSomethingChecked()) {
			selectallMenuItem.setVisible(false);
			deselectallMenuItem.setVisible(true);
		} else {
			selectallMenuItem.setVisible(true);
			deselectallMenuItem.setVisible(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 switch (item.getItemId()) {
	        case R.id.upload_files:
               model.getPickedFiles().clear();
               // Marks the long-pressed file as checked so it is uploaded even if its box was
               // clear; -1 means no entry has that name, and nothing is marked.
               int currentPosition = fileCheckedSelector.checkFilename(currentFile);
               if(currentPosition != -1) {
            	   fileCheckedSelector.areChecked.set(currentPosition, true);
               }
               
        	   for (int i = 0; i < fileCheckedSelector.files.size(); i++) {
	                if (fileCheckedSelector.areChecked.get(i).booleanValue()) {
						model.getPickedFiles().add(fileCheckedSelector.files.get(i));
					}
	            }
	            
	            setResult(RESULT_OK, new Intent());
	            Log.i(TAG,"PickedFiles " + model.getPickedFiles().size() );
	            finish();
	        	break;
	        case R.id.select_all:
	        	// Sets the list's check state for every position, not just visible rows, then sets
	        	// every flag in the selector.
	        	for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, true);
                    mAdapter.notifyDataSetChanged();
                }
	        	fileCheckedSelector.selectAll();
	        	refreshFooterVisibility();
	        	break;
	        case R.id.deselect_all:
	        	// getChildCount covers only the rows currently attached to the list; rows drawn
	        	// later come out unchecked because getView reads the cleared flags.
	        	for (int i = 0; i < listView.getChildCount(); i++) {
	        		LinearLayout rowContent = (LinearLayout)listView.getChildAt(i).findViewById(R.id.pickeritem_layout);
					CheckBox cb = (CheckBox) rowContent.findViewById(R.id.checkBox);
					cb.setChecked(false);
				}
	        	fileCheckedSelector.deSelectAll();
	        	refreshFooterVisibility();
	        	break;
	    }
	    return true;
	}

	/**
	 * Draws each entry with a checkbox, a type icon and a single-line name, and wires row clicks
	 * and checkbox clicks into the activity.
	 */
	private class PickerListAdapter extends ArrayAdapter<File> {

		private List<File> mObjects;

		public PickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.picker_item, android.R.id.text1, objects);
			mObjects = objects;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when one is given, so every listener and check state below is
			// set again for the current position.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.picker_item, parent, false);
			}
			File object = mObjects.get(position);
			if (row instanceof FrameLayoutCheckable) {
				((FrameLayoutCheckable) row).setCheckBoxVisible(true);
			}
			
			ImageView imageView = (ImageView) row.findViewById(R.id.image);
			TextView textView = (TextView) row.findViewById(R.id.text);
			
			LinearLayout imagetextLayout = (LinearLayout) row.findViewById(R.id.image_and_textview);
			
			CheckBox cb = (CheckBox) row.findViewById(R.id.checkBox);
			// The checkbox reflects the selector flag, not the ListView's check state.
			boolean b = fileCheckedSelector.areChecked.get(position);
			cb.setChecked(b);
			
			// setParams stores this row's view and position in the listener, so a click on the
			// icon-and-text area is routed to onListItemClick as if the whole row were clicked.
			imagetextLayout.setOnClickListener(new View.OnClickListener() {
			    private int position;
			    private View row;
			    View.OnClickListener setParams(View row, int position){
			    	this.row = row;
			       this.position = position;
			       return this;
			    }
			    @Override
			    public void onClick(View v) {
			       onListItemClick(listView, row, position, row.getId());
			    }
			}.setParams(row, position));
			            
			cb.setOnClickListener(new View.OnClickListener() {
			    private int position;
			    private View row;
			    View.OnClickListener setParams(View row, int position){
			    	this.row = row;
			       this.position = position;
			       return this;
			    }
			    @Override
			    public void onClick(View v) {
			    	// Toggles the flag for this position, updates the upload button, then logs all
			    	// checked entries.
			    	fileCheckedSelector.changeCheckedState(position);
			    	refreshFooterVisibility();
			    	fileCheckedSelector.showCheckedFiles();
			    }
			}.setParams(row, position));
			
			registerForContextMenu(imagetextLayout);
			
			textView.setSingleLine(true);
			textView.setText(object.getName());
			
			// Picks an icon key from the lowercased name, and the first matching test wins;
			// "Report.DOCX" gives "word", which loads "ng_word", and unmatched names use
			// "ng_unknown" with the ng_unknown drawable as fallback.
			if (object.isFile()) {
				// Show the file icon
				String ext = "unknown";
				String name = object.getName().toLowerCase();
				if (name.endsWith(".doc") || name.endsWith(".docx")) {
					ext = "word";
				} else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
					ext = "exel";
				} else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
					ext = "ppt";
				} else if (name.endsWith(".pdf")) {
					ext = "pdf";
				} else if (hasExtension(name,
						FileListAdapter.audio_extensions)) {
					ext = "audio";
				} else if (hasExtension(name,
						FileListAdapter.video_extensions)) {
					ext = "video";
				} else if (hasExtension(name, FileListAdapter.web_extensions)) {
					ext = "html";
				} else if (hasExtension(name,
						FileListAdapter.image_extensions)) {
					ext = "image";
				} else if (name.endsWith(".txt")) {
					ext = "text";
				} else if (name.endsWith(".rtf")) {
					ext = "rtf";
				} else if (name.endsWith(".pages")) {
					ext = "iwork";
				}

				imageView.setImageBitmap(BitmapsCache.getInstance().getBitmap(
						getContext(), "ng_" + ext, R.drawable.ng_unknown));

			} else {
				// FolderView
				imageView.setImageResource(R.drawable.ng_folder);
			}

			return row;
		}
	}

	/**
	 * Class to filter files which are not of the extension type passed in to
	 * the constructor
	 * 
	 */
	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;

		/**
		 * @param extensions
		 *            The List of file extensions to filter on
		 */
		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		/**
		 * Keeps every directory so the user can still navigate, and with a null or empty extension
		 * list keeps every file as well.
		 */
		public boolean accept(File dir, String filename) {
			if (new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if (mExtensions != null && mExtensions.length > 0) {
				for (int i = 0; i < mExtensions.length; i++) {
					if (filename.endsWith(mExtensions[i])) {
						// The filename ends with the extension
						return true;
					}
				}

				// The filename did not match any of the extensions
				return false;
			}

			// No extensions has been set. Accept all file extensions.
			return true;
		}
	}

	/**
	 * Orders directories before files, then by name ignoring case, so the directory "b" comes
	 * before the file "A.txt", and "a.txt" before "B.txt".
	 */
	private class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			if (f1 == f2) {
				return 0;
			}
			if (f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if (f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort by name, ignoring case
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
	
	/**
	 * Applies the path panel height and title font size, both in pixels, from the UI helper; the
	 * panel's parent must give RelativeLayout parameters.
	 */
	private void setTitleSize(TabletUIHelper.UIInfo curUiInfo) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pathTextLayout
				.getLayoutParams();
		lp.height = curUiInfo.getPathPanelHeight();
		pathTextLayout.setLayoutParams(lp);
		pathTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				curUiInfo.getTitleFontSize());
	}
	
	/**
	 * Case-insensitive suffix test with the extension quoted literally, so "mp3" matches
	 * "song.MP3" and a "." in an extension matches only a dot.
	 */
	private static boolean hasExtension(String name, String[] extensions) {
		if (extensions != null) {
			for (String ext : extensions) {
				if (Pattern
						.compile("^.*" + Pattern.quote(ext) + "$",
								Pattern.CASE_INSENSITIVE).matcher(name).find()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Parallel lists: the flag at index i belongs to the file at index i, and both hold one entry
	 * per listed file after construction.
	 */
	private class FileCheckedSelector {
		public ArrayList<File> files = new ArrayList<File>();
		public ArrayList<Boolean> areChecked;

		public FileCheckedSelector(ArrayList<File> files) {
			
			// Keeps a reference to the caller's list instead of a copy, so files is the same
			// object as mFiles.
			this.files = files;
			areChecked = new ArrayList<Boolean>();
				
			for (int i = 0; i < this.files.size(); i++) {
				areChecked.add(false);
			}
		}
		
		public void changeCheckedState(int position) {
			// Flips one flag; the position must be within the list that was built at the last
			// refresh.
			areChecked.set(position, !areChecked.get(position));
		}
		
		public boolean isSomethingChecked() {
			boolean result = false;
			
			for (int i = 0; i < areChecked.size(); i++) {
				if (areChecked.get(i)) {
					result = true;
					break;
				}
			}
			return result;
		}
		
		public void showCheckedFiles() {
			for (int i = 0; i < areChecked.size(); i++) {
				if (areChecked.get(i)) {
					Log.d("CheckedItems", i + ": " + files.get(i) + ": "
							+ areChecked.get(i));
				}
			}
		}
		
		/**
		 * The file must be present in files, since its index is used directly as the flag
		 * position.
		 */
		public void checkFile(File f) {
			areChecked.set(files.indexOf(f), true);
		}
		
		public void selectAll() {
			for (int i = 0; i < areChecked.size(); i++)  areChecked.set(i, true);
		}
		
		/**
		 * Returns the index of the first file whose plain name equals s, or -1 when none does;
		 * names are compared case-sensitively.
		 */
		public int checkFilename(String s) {
			int result = -1;
			for (int i = 0; i < files.size(); i++) {
				if(files.get(i).getName().equals(s)) {
					result = i;
					break;
				}
			}
			return result;
		}
		
		public void deSelectAll() {
			for (int i = 0; i < areChecked.size(); i++)  areChecked.set(i, false);
		}
	}
}
