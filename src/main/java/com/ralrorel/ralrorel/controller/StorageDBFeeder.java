/*
 * Keeps a local SQLite record of pinned items for each uid: remote files and folders of a box that
 * are mirrored under a local pinned folder. Each row holds the remote path, the local path and
 * name below pinnedFolder, a status string, versions, a key, a size and date text. The row
 * builders turn rows into AOSPinnedFile or AOSPinnedFolder objects. Next to the table sits an
 * in-memory cache of one local folder's items. Every insert, delete and setter rebuilds that cache
 * through refreshPinnedList after writing, and most getters check it before querying. Each public
 * method calls open() itself, so callers need nothing beyond construction, and close() releases
 * the helper's database.
 */
package com.ralrorel.ralrorel.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSObject;
import com.lanlenex.UpdatesItem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StorageDBFeeder {

	public static final String TAG = "StorageDBFeeder";

    /**
     * Values stored in the STATUS column. getFileFromCursor maps PRESENT to a finished download
     * and ABSENT to one still to be downloaded, and gives OUTDATED no download status.
     */
    public static class PinnedStatus {
		public static final String ABSENT = "absent";
		public static final String PRESENT = "present";
		public static final String OUTDATED = "outdated";
	}

	/**
	 * Column names, used by the schema, by the ContentValues that callers pass to insert, and by
	 * every query below.
	 */
	public static final String ID = "id";
	public static final String PARENT_ID = "parentid";
	public static final String UID = "uid";
	public static final String BOX = "box";
	public static final String BOX_DISPLAY_NAME = "box_display_name";
	public static final String PATH = "path";
	public static final String LOCAL_PATH = "localpath";
	public static final String LOCAL_NAME = "localname";
	public static final String IS_FOLDER = "isfolder";
	public static final String VERSION = "version";
	public static final String STATUS = "status";
	public static final String ENKKEY = "enkkey";
	public static final String CURRENT_VERSION = "curversion";
	public static final String CREATED = "created";
	public static final String SIZE = "size";
	public static final String IS_SHARED = "is_shared";
	public static final String LASTBACKUP_DATETIME = "lastbackup";
	public static final String MODIFIED_DATETIME = "modified";

	private static final String DATABASE_NAME = "pinned.db";
	private static final String TABLE_NAME = "items";
	/**
	 * Any change to DATABASE_CREATE needs this number raised so that existing installs get the new
	 * schema. onUpgrade then drops the table, so every pinned row is lost.
	 */
	private static final int DATABASE_VERSION = 22; 
	/**
	 * Because of the unique constraint, a second insert with the same uid, box, path and localpath
	 * fails, and insert then returns -1. Dates are text in the yyyy-MM-dd'T'HH:mm:ss form that the
	 * setters write. IS_FOLDER is 1 for folders.
	 */
	private static final String DATABASE_CREATE =
		"create table " + TABLE_NAME + " (" +
		ID + " integer primary key autoincrement, " +
		PARENT_ID + " integer, " +
		UID + " text not null, " +
		BOX + " text not null, " +
		BOX_DISPLAY_NAME + " text not null, " +
		PATH + " text not null, " +
		LOCAL_PATH + " text not null, " +
		LOCAL_NAME + " text not null, " +
		IS_FOLDER + " integer, " +
		VERSION + " text, " +
		STATUS + " text not null, " +
		ENKKEY + " text, " +
		CURRENT_VERSION + " text, " +
		SIZE + " integer, " +
		IS_SHARED + " integer, " +
		LASTBACKUP_DATETIME + " text, " +
		MODIFIED_DATETIME + " text, " +
		"unique (" + UID + "," + BOX + "," + PATH +"," + LOCAL_PATH + "));" ;

	private final Context context;
	private final DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private File pinnedFolder = null;
	// Cache of the items of the most recently refreshed local folder
	private List<AOSFilesystemObject> pinnedList = new ArrayList<AOSFilesystemObject>();
	/**
	 * Key of the cache: the local folder and uid from the last refreshPinnedList call. clear()
	 * empties the list but keeps the key, and an empty list always counts as a miss, so the key is
	 * never consulted while the list is empty.
	 */
	private String pinnedListPath = null;
	private String pinnedListUid = null;

	/**
	 * The database is not opened here; the first method that calls open() does that. Each row's
	 * local path and local name are appended to _pinnedFolder whenever files on disk are checked
	 * or deleted.
	 */
	public StorageDBFeeder(Context _context, File _pinnedFolder) {
		context = _context;
		DBHelper = new DatabaseHelper(context); 
		pinnedFolder = _pinnedFolder;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public static final String TAG = "DatabaseHelper";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, String.format("Upgrading database from version %s to %d, "
					+ "which will destroy all old data",
					oldVersion, newVersion));
			// Drops the table instead of migrating it, so no rows from the old version survive;
			// onCreate then rebuilds an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public StorageDBFeeder open() throws SQLException {
		// Reopens only when there is no handle or it has been closed, for example after close().
		// Repeated calls reuse the same handle, which is why every method below can call this
		// first.
		if(db == null || !db.isOpen())
			db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the helper's database; the next method that calls open() reopens it.
		DBHelper.close();
	}

	public long insert(ContentValues _values) {
		this.open();
		long result = -1;

		// SQLiteDatabase.insert returns -1 on a failure such as a unique-constraint clash. The
		// catch covers other exceptions and leaves result at -1.
		try{
			result = db.insert(TABLE_NAME, null, _values);
		}catch(Exception e) {
			e.printStackTrace();
		}
		// The copy is logged without the encryption key, while _values itself keeps it.
		ContentValues loggedValues = new ContentValues(_values);
		loggedValues.remove(ENKKEY);
		Log.i(TAG, loggedValues.toString());
		Log.i(TAG, "  file status (insert)"+_values.getAsString(STATUS)+" "+_values.getAsString(PATH));

		// Rebuilds the cache for the inserted row's local folder, so a following FolderList for
		// that folder is served from memory.
		refreshPinnedList(_values.getAsString(UID), _values.getAsString(LOCAL_PATH));

		return result;
	}

    /**
     * When the cache is non-empty and holds local folder _path of _uid it is returned as is.
     * Otherwise the table is queried.
     */
    public AOSObject FolderList(String _uid, String _path) {
        this.open();
		AOSFolder folder = null;

		Log.i(TAG, String.format("FolderList(uid = %s, path = %s)", _uid, _path));
		// Size and key are read under the same lock that refreshPinnedList holds while it clears
		// and rekeys the list.
		synchronized (pinnedList) {
			// A hit needs a non-empty cache for the same local folder and uid, so an empty folder
			// always reaches the table. The returned subitems are a new list, so changes made by
			// the caller don't touch the cache.
			if (pinnedList.size() > 0 && _path.equals(pinnedListPath) && _uid.equals(pinnedListUid)) {
				folder = new AOSFolder();
				folder.setName(this.context.getString(R.string.pinned));
				folder.subitems = new ArrayList<AOSFilesystemObject>(pinnedList);
				return folder;
			}
		}

		Log.i(TAG, String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''")));

		// Single quotes are doubled to keep them inside the SQL literal; for example "/it's/"
		// becomes '/it''s/'. Rows match on local path, so the result is the direct content of one
		// local folder.
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''")), null);

		folder = new AOSFolder();
		folder.setName(this.context.getString(R.string.pinned));
		int count = 0;

		Log.i(TAG, "cursor.size ="+cursor.getCount());

		// Unlike refreshPinnedList, this branch does not store the rows in the cache.
		if(cursor.moveToFirst()) {
			Log.i(TAG, "moveToFirst == true");
			do {
				AOSFilesystemObject item = getItemFromCursor(cursor);
				if(item != null) {
					boolean added = folder.subitems.add(item);
					Log.i(TAG, "item "+item.getName()+" added = "+added);
				}
				else{
					Log.i(TAG, "item is null");
				}
				count++;
			}while(cursor.moveToNext());
		} else {
			Log.i(TAG, "moveToFirst == false");
		}

		cursor.close();
		return folder;
	}

    /**
     * Returns the uid's files that still need downloading: every file whose status is not PRESENT,
     * plus PRESENT files whose local copy is missing under pinnedFolder. Folders are never
     * included.
     */
    public AOSObject PinnedList(String _uid) {
		this.open();
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''")), null);

		AOSFolder folder = new AOSFolder();
		folder.setName(this.context.getString(R.string.pinned));

		if(cursor.moveToFirst()) {
			do {
				// Folder rows have nothing to download.
				if (cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 1)
					continue;
				if(!cursor.getString(cursor.getColumnIndex(STATUS)).equals(PinnedStatus.PRESENT))
					folder.subitems.add(getFileFromCursor(cursor));
				else{
					String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
					String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
					// The local path is appended as it stands, so it carries "/" at both ends; for
					// example "/docs/" plus "a.txt" goes under the pinned folder root.
					File item = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
					if(!item.exists()) folder.subitems.add(getFileFromCursor(cursor));
				}
			}while(cursor.moveToNext());
		}

		cursor.close();
		return folder;
	}

	/**
	 * Returns every row of the uid, both files and folders, from all local folders, read from the
	 * table without the cache.
	 */
	public AOSObject AllPinnedList(String _uid) {
		this.open();
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''")), null);

		AOSFolder folder = new AOSFolder();
		folder.setName(this.context.getString(R.string.pinned));

		if(cursor.moveToFirst()) {
			do {
				folder.subitems.add(getItemFromCursor(cursor));
			}while(cursor.moveToNext());
		}

		cursor.close();
		return folder;
	}

	/**
	 * Clears and rekeys the cache before filling it, so afterwards it mirrors exactly the rows of
	 * local folder _path for _uid. Mutators pass either the row's local folder or "/", so the
	 * cache follows the folder written last, not the folder listed last.
	 */
	private void refreshPinnedList(String _uid, String _path) {
		this.open();
		Log.i(TAG, String.format("refreshPinnedList(uid = %s, path = %s)", _uid, _path));
		Log.i(TAG, String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''")));
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''")), null);

		// The key is set even when the query returns no rows; the empty list then makes every
		// lookup fall through to the table.
		synchronized (pinnedList) {
			pinnedList.clear();
			pinnedListPath = _path;
			pinnedListUid = _uid;
		}
		Log.i(TAG, "cursor.size ="+cursor.getCount());

		if(cursor.moveToFirst()) {
			Log.i(TAG, "moveToFirst == true");
			synchronized (pinnedList) {
				do {
					AOSFilesystemObject item = getItemFromCursor(cursor);
					if(item != null) {
						boolean added = pinnedList.add(item);
						Log.i(TAG, "item "+item.getName()+" added = "+added);
					}
					else{
						Log.i(TAG, "item is null");
					}
				}while(cursor.moveToNext());
			}
		} else {
			Log.i(TAG, "moveToFirst == false");
		}

		cursor.close();
	}

	/**
	 * Rows whose IS_FOLDER is not 1 become files. Rows with 1 fail the file test and pass the
	 * folder test, which accepts any non-zero value.
	 */
	private AOSFilesystemObject getItemFromCursor(Cursor cursor) {
		AOSFilesystemObject object = getFileFromCursor(cursor);
		if (object == null)
			object = getFolderFromCursor(cursor);
		return object;
	}

	/**
	 * Returns null for folder rows; getItemFromCursor uses that null to try the folder builder.
	 */
	private AOSPinnedFile getFileFromCursor(Cursor cursor) {
		AOSPinnedFile file = null;
		if(cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) != 1) {
			file = new AOSPinnedFile();
			file.setBox(cursor.getString(cursor.getColumnIndex(BOX)));
			file.setBoxDisplayName(cursor.getString(cursor.getColumnIndex(BOX_DISPLAY_NAME)));
			// Splits the remote path into parent and name. "/docs/a.txt" gives path "/docs/" and
			// name "a.txt", while "/a.txt" gives parent "/", which is turned into "" and then "/".
			// findItemInPinnedList joins the two back together to match a full path.
			File path = new File(cursor.getString(cursor.getColumnIndex(PATH)));
			String parent = path.getParent();
			parent = parent.equals("/") ? "" : parent;
			file.setPath(parent + "/");
			file.setLocalPath(cursor.getString(cursor.getColumnIndex(LOCAL_PATH)));
			file.setLocalName(cursor.getString(cursor.getColumnIndex(LOCAL_NAME)));
			file.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
			file.setCurver(cursor.getString(cursor.getColumnIndex(CURRENT_VERSION)));
			file.setEncryptionKey(cursor.getString(cursor.getColumnIndex(ENKKEY)));
			file.setName(path.getName());
			file.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
			// OUTDATED, and any other status, leaves the download status at whatever AOSPinnedFile
			// starts with.
			if(PinnedStatus.PRESENT.equals(file.getStatus()))
				file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_FINISHED);
			else if (PinnedStatus.ABSENT.equals(file.getStatus()))
				file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED);

			// This is the same pattern the setters write, and both sides use the default time
			// zone, so the stored text carries no zone. On a ParseException the date stays unset
			// and the remaining fields are still read.
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			try {
				file.setLastBackupDateTime(date_format.parse(
						cursor.getString(cursor.getColumnIndex(LASTBACKUP_DATETIME))));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				file.setModifiedDateTime(date_format.parse(
						cursor.getString(cursor.getColumnIndex(MODIFIED_DATETIME))));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			file.setSize(cursor.getLong(cursor.getColumnIndex(SIZE)));

			boolean is_shared = false;
			// Any non-zero IS_SHARED value marks the file as shared.
			if(cursor.getInt(cursor.getColumnIndex(IS_SHARED)) != 0)
				is_shared = true;
			file.setShared(is_shared);
		}
		return file;
	}

	/**
	 * Builds the folder counterpart with the same path split and date parsing, but without current
	 * version, size, shared flag or download status.
	 */
	private AOSPinnedFolder getFolderFromCursor(Cursor cursor) {
		AOSPinnedFolder folder = null;
		if(cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) != 0) {
			folder = new AOSPinnedFolder();
			folder.setBox(cursor.getString(cursor.getColumnIndex(BOX)));
			folder.setBoxDisplayName(cursor.getString(cursor.getColumnIndex(BOX_DISPLAY_NAME)));
			File path = new File(cursor.getString(cursor.getColumnIndex(PATH)));
			String parent = path.getParent();
			parent = parent.equals("/") ? "" : parent;
			folder.setPath(parent + "/");
			folder.setLocalPath(cursor.getString(cursor.getColumnIndex(LOCAL_PATH)));
			folder.setLocalName(cursor.getString(cursor.getColumnIndex(LOCAL_NAME)));
			folder.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
			folder.setEncryptionKey(cursor.getString(cursor.getColumnIndex(ENKKEY)));
			folder.setName(path.getName());
			folder.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));

			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			try {
				folder.setLastBackupDateTime(date_format.parse(
						cursor.getString(cursor.getColumnIndex(LASTBACKUP_DATETIME))));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				folder.setModifiedDateTime(date_format.parse(
						cursor.getString(cursor.getColumnIndex(MODIFIED_DATETIME))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return folder;
	}

	/**
	 * A hit in the non-empty cache is returned without querying the table; a miss falls through
	 * to the table, like the getters below.
	 */
	public boolean contains(String _uid, String _box, String _path) {
		boolean contains = false;
		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if (item != null)
					return true;
			}
		}

		// The table lookup is by remote path, uid and box. Any matching row counts, whatever its
		// local location.
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			contains = true;
		cursor.close();
		return contains;
	}

	/**
	 * A miss in a non-empty cache falls through to the table. The getters below follow the same
	 * pattern.
	 */
	public String getLocalPath(String _uid, String _box, String _path) {
		String path = null;
		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if (item != null) {
					path = item.getLocalPath();
					return path;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		// When several rows share one remote path with different local paths, the first row
		// returned wins.
		if(cursor.moveToFirst())
			path = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
		cursor.close();
		return path;
	}

	/**
	 * Matches files on box plus the rebuilt path + name, so _path must be the full remote path,
	 * for example "/docs/a.txt". A null _box never matches; folders are looked up in the table.
	 */
	private synchronized AOSPinnedFile findItemInPinnedList(String _box, String _path) {
		if(pinnedList.size() > 0) {
				Iterator<AOSFilesystemObject> it = pinnedList.iterator();
				while (it.hasNext()) {
					AOSFilesystemObject item = it.next();
					// Only files are compared, so folder entries in the cache never match.
					if (item instanceof AOSPinnedFile && _box != null && _box.equals(item.getBox())) {
						if (_path.equals(item.getPath() + item.getName())) {
							return (AOSPinnedFile) item;
						}
					}
				}
		}
		return null;
	}

	/**
	 * Same cache-then-table lookup as getLocalPath, returning the local file name, or null when
	 * neither holds the item.
	 */
	public String getLocalName(String _uid, String _box, String _path) {
		String localName = null;
		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if (item != null) {
					localName = item.getLocalName();
					return localName;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
		cursor.close();
		return localName;
	}

	/**
	 * Cache-then-table lookup of VERSION; returns null when nothing matches.
	 */
	public String getVersion(String _uid, String _box, String _path) {
		String version = null;
		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if(item != null) {
					version = item.getVersion();
					return version;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			version = cursor.getString(cursor.getColumnIndex(VERSION));
		cursor.close();
		return version;
	}

	/**
	 * Cache-then-table lookup of CURRENT_VERSION, which setCurrentVersion writes separately from
	 * VERSION.
	 */
	public String getCurrentVersion(String _uid, String _box, String _path) {
		String curVersion = null;
		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if(item != null) {
					curVersion = item.getCurver();
					return curVersion;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			curVersion = cursor.getString(cursor.getColumnIndex(CURRENT_VERSION));
		cursor.close();
		return curVersion;
	}

	/**
	 * Reads the table only, with bound arguments instead of quoted literals. It selects just the
	 * one column, hence index 0.
	 */
	public String getBoxDisplayName(String _uid, String _box, String _path) {
		String boxDisplayName = null;
		this.open();
		Cursor cursor = db.rawQuery(String.format("select %s from %s where %s = ? and %s = ? and %s = ?", BOX_DISPLAY_NAME, TABLE_NAME, PATH, UID, BOX), new String[] {_path, _uid, _box});
		if(cursor.moveToFirst())
			boxDisplayName = cursor.getString(0);
		cursor.close();
		return boxDisplayName;
	}

	/**
	 * Cache-then-table lookup of the stored encryption key; returns null when no row matches.
	 */
	public String getEncryptionKey(String _uid, String _box, String _path) {
		String enkKey = null;

		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if(item != null) {
					enkKey = item.getEncryptionKey();
					return enkKey;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			enkKey = cursor.getString(cursor.getColumnIndex(ENKKEY));
		cursor.close();
		return enkKey;
	}

	/**
	 * Looks up by local location instead of remote path, limited to file rows (isfolder 0); uid
	 * and box play no part.
	 */
	public boolean containsFile(String _localPath, String _localName) {
		this.open();
		boolean contains = false;
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _localPath.replace("'", "''"), LOCAL_NAME, _localName.replace("'", "''"), IS_FOLDER, 0), null);
		if(cursor.moveToFirst())
			contains = true;
		cursor.close();
		return contains;
	}

	/**
	 * Same as containsFile, but for folder rows (isfolder 1).
	 */
	public boolean containsFolder(String _localPath, String _localName) {
		this.open();
		boolean contains = false;
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _localPath.replace("'", "''"), LOCAL_NAME, _localName.replace("'", "''"), IS_FOLDER, 1), null);
		if(cursor.moveToFirst())
			contains = true;
		cursor.close();
		return contains;
	}

	/**
	 * Checks only the first matching row, and returns false when no row matches.
	 */
	public boolean isFolder(String _uid, String _box, String _path) {
		this.open();
		boolean isFolder = false;
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst())
			if(cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 1)
				isFolder = true;
		cursor.close();
		return isFolder;
	}

	/**
	 * For a folder, the rows directly in its local folder (local path + local name + "/") are
	 * removed first; deeper levels are not handled.
	 */
	public void delete(String _uid, String _box, String _path) {
		if(isFolder(_uid, _box, _path)) {
			String localPath = getLocalPath(_uid, _box, _path);
			// The folder's own local path plus its local name plus "/" is the local path its
			// direct children are stored under. For example, local path "/" and name "docs" give
			// "/docs/".
			String folderPath = localPath + getLocalName(_uid, _box, _path) + "/";
			deleteSubItems(_uid, _box, folderPath);
		}
		this.open();
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		// Each matching row's file is removed from disk, and then the rows themselves are removed.
		// A failed File.delete only skips the log line; the row is still removed.
		if(cursor.moveToFirst()) {
			do {
				String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
				String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
				File item = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
				if(item.exists())
					if(item.delete())
						Log.i(TAG, "DELETED");
				Log.i(TAG, "exist is "+item.exists()+" "+item.getAbsolutePath());
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s'", PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);

		// The cache is rebuilt for the uid's root "/", not for the deleted item's folder.
		refreshPinnedList(_uid, "/");
	}

	/**
	 * Like the three-argument delete, but the caller supplies the local location. Only the row
	 * with that local path and name is removed, and the cache is rebuilt for _localPath.
	 */
	public void delete(String _uid, String _box, String _path, String _localPath, String _localName) {
		if(isFolder(_uid, _box, _path)) {
			getLocalPath(_uid, _box, _path);
			String folderPath = _localPath + _localName + "/";
			deleteSubItems(_uid, _box, folderPath);
		}
		this.open();
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		// When several rows share the remote path, the disk file is kept and only the row is
		// removed.
		if(cursor.moveToFirst() && cursor.getCount() == 1) {
				File item = new File(pinnedFolder.getAbsolutePath() + _localPath + _localName);
				if(item.exists())
					if(item.delete())
						Log.i(TAG, "DELETED");
				Log.i(TAG, "exist is "+item.exists()+" "+item.getAbsolutePath());
		}
		cursor.close();

		// The row delete also matches local path and name, so rows with the same remote path in
		// other local folders remain.
		db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''"), LOCAL_PATH, _localPath.replace("'", "''"), LOCAL_NAME, _localName.replace("'", "''")), null);

		refreshPinnedList(_uid, _localPath);
	}

	/**
	 * Removes every row for every uid. The cache list is emptied but keeps its key, and an empty
	 * list is never used as a hit.
	 */
	public void clear() {
		this.open();
		synchronized (pinnedList) {
			pinnedList.clear();
		}
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Removes the files and rows whose local path equals _localPath exactly, which means only the
	 * direct children of a folder. Rows in deeper subfolders have longer local paths and are left
	 * untouched.
	 */
	private void deleteSubItems(String _uid, String _box, String _localPath) {
		this.open();
		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, LOCAL_PATH, _localPath.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if(cursor.moveToFirst()) {
			do {
				String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
				String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
				File item = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
				if(item.exists())
					if(item.delete())
						Log.i(TAG, "DELETED");
				Log.i(TAG, "exist is "+item.exists()+" "+item.getAbsolutePath());
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s'", LOCAL_PATH, _localPath.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
	}

	/**
	 * The only setter keyed on local location instead of remote path; it rebuilds the cache for
	 * that local folder.
	 */
	public void setStatus(String _uid, String _localPath, String _localName, String _status) {
		this.open();
		ContentValues cv = new ContentValues();
		cv.put(STATUS, _status);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", LOCAL_PATH, _localPath.replace("'", "''"), UID, _uid.replace("'", "''"), LOCAL_NAME, _localName.replace("'", "''")), null);
		Log.i(TAG, "  file status (setStatus)"+cv.getAsString(STATUS)+" "+_localName);

		refreshPinnedList(_uid, _localPath);
	}

	/**
	 * Besides the version, this marks the row ABSENT, so PinnedList offers it for download again.
	 * setFileVersion, by contrast, leaves the status as it is.
	 */
	public void setVersion(String _uid, String _box, String _path, String _version) {
		this.open();
		ContentValues cv = new ContentValues();
		cv.put(VERSION, _version);
		cv.put(STATUS, PinnedStatus.ABSENT);
		// Every row for the remote path in this box is updated, whatever its local location.
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "  file status (setVersion - abs)"+cv.getAsString(STATUS)+" "+_path);

		refreshPinnedList(_uid, "/");
	}

	public void setCurrentVersion(String _uid, String _box, String _path, String _curr_version) {
		this.open();
		ContentValues cv = new ContentValues();
		cv.put(CURRENT_VERSION, _curr_version);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);

		// All setters keyed on remote path rebuild the cache for "/", not for the row's local
		// folder.
		refreshPinnedList(_uid, "/");
	}

	/**
	 * Stored as text in the pattern the row builders parse, using the default time zone.
	 */
	public void setLastBackup(String _uid, String _box, String _path, Date _lastBackupDateTime) {
		this.open();
		ContentValues cv = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String lastBackupDateTime = dateFormat.format(_lastBackupDateTime);
		cv.put(LASTBACKUP_DATETIME, lastBackupDateTime);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);

		refreshPinnedList(_uid, "/");
	}

	public void setModified(String _uid, String _box, String _path, Date _modifiedDateTime) {
		this.open();
		ContentValues cv = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String modifiedDateTime = dateFormat.format(_modifiedDateTime);
		cv.put(MODIFIED_DATETIME, modifiedDateTime);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);

		refreshPinnedList(_uid, "/");
	}

	public void setSize(String _uid, String _box, String _path, long _size) {
		this.open();
		ContentValues cv = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		cv.put(SIZE, _size);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);

		refreshPinnedList(_uid, "/");
	}

	/**
	 * Writes the version only and leaves the status untouched, unlike setVersion.
	 */
	public void setFileVersion(String _uid, String _box, String _path, String _version) {
		this.open();
		ContentValues cv = new ContentValues();
		cv.put(VERSION, _version);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);

		refreshPinnedList(_uid, "/");
	}

	/**
	 * Writes version, size and both dates from _item in one update, and marks the row ABSENT so
	 * the file is fetched again.
	 */
	public void setFileProperties(String _uid, String _box, String _path, UpdatesItem _item) {
		this.open();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		ContentValues cv = new ContentValues();
		cv.put(VERSION, _item.getVersion());
		cv.put(SIZE, _item.getSize());
		cv.put(LASTBACKUP_DATETIME, dateFormat.format(_item.getLastBackedup()));
		cv.put(MODIFIED_DATETIME, dateFormat.format(_item.getLastModified()));
		cv.put(STATUS, PinnedStatus.ABSENT);
		db.update(TABLE_NAME, cv, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "  file status (setFileProperties - abs)"+cv.getAsString(STATUS)+" "+_path);

		refreshPinnedList(_uid, "/");
	}
	
	/**
	 * ABSENT is returned when neither the cache nor the table has the item, so an unknown path
	 * reads as not downloaded.
	 */
	public String getStatus(String _uid, String _box, String _path) {
		String status = PinnedStatus.ABSENT;

		this.open();

		synchronized (pinnedList) {
			if (pinnedList.size() > 0) {
				AOSPinnedFile item = findItemInPinnedList(_box, _path);
				if(item != null) {
					status = item.getStatus();
					Log.i(TAG, "    file status (getStatus - cache) "+status+" "+_box+_path);
					return status;
				}
			}
		}

		Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);

		if(cursor.moveToFirst()) {
			status = cursor.getString(cursor.getColumnIndex(STATUS));

			Log.i(TAG, "    file status (getStatus - cursor) "+status+" "+_box+_path);
		}else
			Log.i(TAG, "    file status (getStatus - default) "+status+" "+_box+_path);
		cursor.close();

		return status;
	}
}
