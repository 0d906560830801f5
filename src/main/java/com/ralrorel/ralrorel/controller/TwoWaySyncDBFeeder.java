/*
 * Keeps a per-login SQLite table of sync records, each keyed by login, box and server path,
 * holding server version, local file details, an optional uploaded copy and an upload state. Every
 * public method calls open() first, so callers need not open the database, but init() must run
 * before any query or update because they all filter on the login string it loads. Every write
 * pushes delete_time one day ahead, and delete1DayRecords() later removes rows whose delete_time
 * has passed, so rows untouched for a day expire. Dates are stored as second-precision text
 * through one shared formatter and parsed back by the getters.
 */
package com.ralrorel.ralrorel.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrorel.ralrorel.helpers.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Gives access to the uploads table; rows of other logins stay in the file but are never seen
 * while a different login is loaded.
 */
public class TwoWaySyncDBFeeder {
	public final static String TAG = "TwoWaySyncDBFeeder";
	
	private static final String DATABASE_NAME = "twowaysync.db";
	private static final String TABLE_NAME = "uploads";
	/**
	 * Raising this makes the helper run onUpgrade on a database stored with a lower version, which
	 * drops the table and every row in it.
	 */
	private static final int DATABASE_VERSION = 12;
	
	public final static String ID = "id";
	public final static String UID = "uid";
	public final static String BOX = "box";
	public final static String PATH = "path";
	public final static String SERVER_VERSION = "server_version";
	public final static String STATE = "state";
	public final static String LOCAL_PATH = "local_path";
	public final static String LOCAL_VERSION = "local_version";
	public final static String LOCAL_SIZE = "local_size";
	public final static String LOCAL_MD5 = "local_md5";
	public final static String DELETE_TIME = "delete_time";
	public final static String UPLOAD_PATH = "upload_path";
	public final static String UPLOAD_VERSION = "upload_version";
	public final static String UPLOAD_SIZE = "upload_size";
	public final static String UPLOAD_MD5 = "upload_md5";
	
	/**
	 * Upload states stored in the state column; insert() writes opened and the public setState
	 * wrappers write the other three, with no order enforced here.
	 */
	public final static String STATE_OPENED = "opened";
	public final static String STATE_IN_QUEUE = "in_queue";
	public final static String STATE_UPLOADING = "uploading";
	public final static String STATE_UPLOADED = "uploaded";
	
	private final TwoWaySyncDatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	/**
	 * Keeps only whole seconds and no zone, so a Date written and read back loses its milliseconds
	 * and is read in the device's default time zone.
	 */
	private final SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Login loaded by init(); it stays null until then, and every method that escapes it with
	 * replace throws NullPointerException while it is null.
	 */
	private String _uid = null;
	
	/**
	 * The unique (uid,box,path) constraint makes a second insert for the same login, box and path
	 * fail, which insert() relies on to fall back to an update; the upload columns are the only
	 * nullable ones and stay null until setUploadFile().
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ " (" + "id integer primary key autoincrement" + ", "
			+ "uid text not null" + ", " + "box text not null" + ", "
			+ "path text not null" + ", " + "server_version text not null"
			+ ", " + "state text not null" + ", " + "local_path text not null"
			+ ", " + "local_version text not null" + ", "
			+ "local_size text not null" + ", " + "local_md5 text not null"
			+ ", " + "upload_path text" + ", " + "upload_version text" + ", "
			+ "upload_size text" + ", " + "upload_md5 text" + ", "
			+ "delete_time text not null" + ", " + "unique (uid,box,path)"
			+ ");";	
	
	public TwoWaySyncDBFeeder (Context _context) {
		this.context = _context;
		DBHelper = new TwoWaySyncDatabaseHelper(context);
	}
	
	/**
	 * Reuses the held database while it is open and otherwise asks the helper for a writable one,
	 * which runs onCreate or onUpgrade when needed; returns this so calls can be chained.
	 */
	public TwoWaySyncDBFeeder open() throws SQLException {
		if ((db == null) || (!db.isOpen())) {
			db = DBHelper.getWritableDatabase();
		}
		return this;
	}
	
	/**
	 * Closes the helper's database; the next method call reopens it through open() because
	 * db.isOpen() is then false.
	 */
	public void close() {
		DBHelper.close();
	}
	
	/**
	 * Returns the new row id, or -1 when the row could not be inserted; in that case only
	 * server_version and delete_time of the existing row are refreshed and its local fields, state
	 * and MD5 keep their old values.
	 */
	public long insert(String _box, String _path, String _serverVersion, String _localPath, Date _localVersion, long size) {
		Log.i(TAG, String.format("insert() _box = %s, _path = %s, _serverVersion = %s, _localPath = %s, _localVersion = %s", _box, _path, _serverVersion, _localPath, _localVersion.toString()));
		open();
		ContentValues values = new ContentValues();
		values.put(UID, _uid);
		values.put(BOX, _box);
		values.put(PATH, _path);
		values.put(SERVER_VERSION, _serverVersion);
		values.put(STATE, STATE_OPENED);
		values.put(LOCAL_PATH, _localPath);
		// _localVersion is also dereferenced by the log call above, so a null Date throws before
		// anything is written.
		values.put(LOCAL_VERSION, dateFormater.format(_localVersion));
		// The size is stored as text, so 2048 becomes "2048" and callers read it back as a String.
		values.put(LOCAL_SIZE, String.valueOf(size));
		try {
			values.put(LOCAL_MD5, AppHelper.getMD5Checksum(_localPath));
		} catch (Exception e) {
			// A checksum failure stores an empty string rather than leaving the not-null column
			// unset, which would make the insert fail.
			values.put(LOCAL_MD5, "");
			e.printStackTrace();
		}
		// Sets the expiry to the same time tomorrow; a row written at noon survives a sweep at
		// 11:00 the next day and is removed by a sweep at 13:00.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		Log.i(TAG, "inserting " + values.toString());
		long result = -1;
		try {
			// SQLiteDatabase.insert reports a constraint failure by returning -1, so result stays
			// -1 both for that and for a thrown exception.
			result = db.insert(TABLE_NAME, null, values);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "inserted " + values.toString());
		if (result == -1){
			Log.i(TAG, "record exists - update record");
			setServerVersion(_box, _path, _serverVersion);
		}
		return result;
	}
	
	/**
	 * Overwrites the local-file columns and server version of an existing row without touching
	 * state, uid or the upload columns; if no row matches, n is 0 and nothing is inserted.
	 */
	public void update (String _box, String _path, String _serverVersion, String _localPath, Date _localVersion, long size) {
		Log.i(TAG, String.format("update() _box = %s, _path = %s, _serverVersion = %s, _localPath = %s, _localVersion = %s", _box, _path, _serverVersion, _localPath, _localVersion.toString()));
		open();
		ContentValues values = new ContentValues();
		values.put(SERVER_VERSION, _serverVersion);
		values.put(LOCAL_PATH, _localPath);
		values.put(LOCAL_VERSION, dateFormater.format(_localVersion));
		values.put(LOCAL_SIZE, String.valueOf(size));
		try {
			values.put(LOCAL_MD5, AppHelper.getMD5Checksum(_localPath));	
		} catch (Exception e) {
			values.put(LOCAL_MD5, "");
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		// Values are inlined into the where clause with each single quote doubled, so a path like
		// it's is matched as 'it''s'.
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "update() updated n = " + n);
	}
	
	/**
	 * True when the current login has a row for this box and path; only the first result is needed
	 * since the unique key allows at most one.
	 */
	public boolean contains(String _box, String _path) {
		Log.i(TAG, String.format("contains() _box = %s, _path = %s", _box, _path));
		open();
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		boolean result = cursor.moveToFirst();
		cursor.close();
		Log.i(TAG, "contains() result = " + result);
		return result;
	}
	
	/**
	 * Removes the row for this login, box and path; n is 0 when none exists.
	 */
	public void delete(String _box, String _path) {
		Log.i(TAG, String.format("delete() _box = %s, _path = %s", _box, _path));
		open();
		final int n = db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s'", PATH, _path.replace("'", "''"), UID, _uid.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		Log.i(TAG, "deleted n = " + n);
	}
	
	/**
	 * Rows are read for the current login only, so expired rows of other logins are left until
	 * that login is loaded.
	 */
	public int delete1DayRecords() {
		Log.i(TAG, "delete1DayRecords()");
		open();
		// Matching rows are only collected while the cursor is read, and the deletes run after the
		// cursor is closed so the table is not changed under an open cursor.
		ArrayList<RecordForDelete> forDelete = new ArrayList<RecordForDelete>();
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''")), null);
		int deleted = 0;
		Date currentDate = new Date();
		if (cursor.moveToFirst()) {
			do {
				// A row whose delete_time fails to parse is skipped through the catch, and the
				// loop goes on with the next row.
				try {
					String date = cursor.getString(cursor.getColumnIndex(DELETE_TIME));
					if (date != null) {
						Date deleteTime = null;
						deleteTime = dateFormater.parse(date);
						// Strictly before now, so a row whose expiry equals the current second is
						// kept until a later sweep.
						if (deleteTime.before(currentDate)){
							RecordForDelete record = new RecordForDelete();
							record.box = cursor.getString(cursor.getColumnIndex(BOX));
							record.path = cursor.getString(cursor.getColumnIndex(PATH));
							forDelete.add(record);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		Log.i(TAG, "for delete = " + forDelete.size());
		cursor.close();
		for (RecordForDelete record : forDelete) {
			delete(record.box, record.path);
		}
		return deleted;
	}
	
	/**
	 * Each state setter also pushes delete_time a day ahead, so changing state keeps the row from
	 * expiring.
	 */
	public void setStateInQueue(String _box, String _path) {
		setState(_box, _path, STATE_IN_QUEUE);
	}
	
	public void setStateUploading(String _box, String _path) {
		setState(_box, _path, STATE_UPLOADING);
	}
	
	public void setStateUploaded(String _box, String _path) {
		setState(_box, _path, STATE_UPLOADED);
	}
	
	/**
	 * Returns null both when no row exists and when the row's state is null.
	 */
	public String getState(String _box, String _path) {
		Log.i(TAG, String.format("getState() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(STATE));
		cursor.close();
		if (result != null)
			Log.i(TAG, "state is " + result);
		else
			Log.i(TAG, "not found");
		return result;
	}
	
	/**
	 * Returns null when no row exists or when the stored text does not parse with the shared
	 * formatter.
	 */
	public Date getLocalVersion(String _box, String _path) {
		Log.i(TAG, String.format("getLocalVersion() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		Date resultDate =null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(LOCAL_VERSION));
		cursor.close();
		if (result != null)
		{
			Log.i(TAG, "local version is " + result);
			try {
				if (result != null)
				{
					resultDate = dateFormater.parse(result);
					Log.i(TAG, "local version date is " + resultDate.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			Log.i(TAG, "not found");
		return resultDate;
	}
	
	/**
	 * Moves the local version and refreshes delete_time; like the other setters it updates nothing
	 * when no row matches.
	 */
	public void setLocalVersion(String _box, String _path, Date _localVersion) {
		Log.i(TAG, String.format("setLocalVersion() _box = %s, _path = %s, _localVersion = %s", _box, _path, _localVersion.toString()));
		open();
		ContentValues values = new ContentValues();
		values.put(LOCAL_VERSION, dateFormater.format(_localVersion));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setState() updated n = " + n);
	}
	
	/**
	 * Takes the size already as text, unlike insert() and update(), which convert a long.
	 */
	public void setLocalSize(String _box, String _path, String _localSize) {
		Log.i(TAG, String.format("setLocalSize() _box = %s, _path = %s, _localSize = %s", _box, _path, _localSize));
		open();
		ContentValues values = new ContentValues();
		values.put(LOCAL_SIZE, _localSize);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setState() updated n = " + n);
	}
	
	/**
	 * Stores the given checksum as is; the not-null column accepts an empty string but a null
	 * value makes the update fail.
	 */
	public void setLocalMD5(String _box, String _path, String _localMD5) {
		Log.i(TAG, String.format("setLocalMD5() _box = %s, _path = %s, _localMD5 = %s", _box, _path, _localMD5));
		open();
		ContentValues values = new ContentValues();
		values.put(LOCAL_MD5, _localMD5);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setState() updated n = " + n);
	}
	
	/**
	 * A null box returns null without querying; a null path with a non-null box still reaches
	 * replace and throws.
	 */
	public String getLocalPath(String _box, String _path) {
		Log.i(TAG, String.format("getLocalPath() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		if (_box != null)
		{
			final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
			if (cursor.moveToFirst())
				result = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
			cursor.close();
		}
		if (result != null)
			Log.i(TAG, "local path is " + result);
		else
			Log.i(TAG, "not found");
		return result;
	}
	
	public void setLocalPath(String _box, String _path, String _localPath) {
		Log.i(TAG, String.format("setLocalPath() _box = %s, _path = %s, _localPath = %s", _box, _path, _localPath));
		open();
		ContentValues values = new ContentValues();
		values.put(LOCAL_PATH, _localPath);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setState() updated n = " + n);
	}
	
	/**
	 * Fills the four nullable upload columns that insert() leaves empty; _uploadVersion must not
	 * be null because both the log call and the formatter dereference it.
	 */
	public void setUploadFile(String _box, String _path, String _uploadPath, Date _uploadVersion, String _uploadSize, String _uploadMD5) {
		Log.i(TAG, String.format("setUploadFile() _box = %s, _path = %s, _uploadPath = %s, _uploadVersion = %s", _box, _path, _uploadPath, _uploadVersion.toString()));
		open();
		ContentValues values = new ContentValues();
		values.put(UPLOAD_PATH, _uploadPath);
		values.put(UPLOAD_VERSION, dateFormater.format(_uploadVersion));
		values.put(UPLOAD_SIZE, _uploadSize);
		values.put(UPLOAD_MD5, _uploadMD5);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setUploadFile() updated n = " + n);
	}
	
	/**
	 * Returns null until setUploadFile() has stored an upload version for the row, and also when
	 * that text does not parse.
	 */
	public Date getUploadVersion (String _box, String _path) {
		Log.i(TAG, String.format("getUploadVersion() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		Date resultDate = null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(UPLOAD_VERSION));
		cursor.close();
		if (result != null)
		{
			Log.i(TAG, "upload version is " + result);
			try {
				if (result != null)
				{
					resultDate = dateFormater.parse(result);
					Log.i(TAG, "local upload date is " + resultDate.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			Log.i(TAG, "not found");
		return resultDate;
	}
	
	/**
	 * Size comes back as stored text, or null when there is no row or no upload recorded yet.
	 */
	public String getUploadSize (String _box, String _path) {
		Log.i(TAG, String.format("getUploadSize() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(UPLOAD_SIZE));
		cursor.close();
		if (result != null)
			Log.i(TAG, "upload size is " + result);
		else
			Log.i(TAG, "not found");
		return result;
	}
	
	/**
	 * Null when there is no row or setUploadFile() has not run for it.
	 */
	public String getUploadMD5 (String _box, String _path) {
		Log.i(TAG, String.format("getUploadMD5() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(UPLOAD_MD5));
		cursor.close();
		if (result != null)
			Log.i(TAG, "upload MD5 is " + result);
		else
			Log.i(TAG, "not found");
		return result;
	}
	
	/**
	 * Also reached from insert() when the row already exists, so an existing record keeps its
	 * other columns and only takes the new server version and a fresh expiry.
	 */
	public void setServerVersion(String _box, String _path, String _serverVersion) {
		Log.i(TAG, String.format("setServerVersion() _box = %s, _path = %s, _version = %s", _box, _path, _serverVersion));
		open();
		ContentValues values = new ContentValues();
		values.put(SERVER_VERSION, _serverVersion);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setServerVersion() updated n = " + n);
	}
	
	/**
	 * Returns the server version text exactly as stored, or null when no row exists.
	 */
	public String getServerVersion(String _box, String _path) {
		Log.i(TAG, String.format("getServerVersion() _box = %s, _path = %s", _box, _path));
		open();
		String result = null;
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''"), BOX, _box.replace("'", "''")), null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(SERVER_VERSION));
		cursor.close();
		if (result != null)
			Log.i(TAG, "server version is " + result);
		else
			Log.i(TAG, "not found");
		return result;
	}
	
	/**
	 * Builds one TwoWayRecord per row of the current login, in the order the query returns them;
	 * an empty table gives an empty list, never null.
	 */
	public ArrayList<TwoWayRecord> getRecords() {
		Log.i(TAG, "getRecords()");
		open();
		ArrayList<TwoWayRecord> result = new ArrayList<TwoWayRecord>();
		final Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", TABLE_NAME, UID, _uid.replace("'", "''")), null);
		if (cursor.moveToFirst()) {
			do {
				result.add(getRecordFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		Log.i(TAG, "getRecords() returned records count = " + result.size());
		cursor.close();
		return result;
	}
	
	/**
	 * Reads columns by name so it works with the select * queries whatever the column order; a
	 * date that fails to parse leaves its field null and the other fields are still filled.
	 */
	private TwoWayRecord getRecordFromCursor(Cursor cursor) {
		TwoWayRecord record = new TwoWayRecord();
		record.box = cursor.getString(cursor.getColumnIndex(BOX));
		record.path = cursor.getString(cursor.getColumnIndex(PATH));
		record.serverVersion = cursor.getString(cursor.getColumnIndex(SERVER_VERSION));
		record.state= cursor.getString(cursor.getColumnIndex(STATE));
		record.localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
		try {
			final String localVersion = cursor.getString(cursor.getColumnIndex(LOCAL_VERSION));
			if (localVersion != null)
				record.localVersion = dateFormater.parse(localVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		record.localSize = cursor.getString(cursor.getColumnIndex(LOCAL_SIZE));
		record.localMD5 = cursor.getString(cursor.getColumnIndex(LOCAL_MD5));
		record.uploadPath = cursor.getString(cursor.getColumnIndex(UPLOAD_PATH));
		try {
			final String uploadVersion = cursor.getString(cursor.getColumnIndex(UPLOAD_VERSION));
			if (uploadVersion != null)
				record.uploadVersion = dateFormater.parse(uploadVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		record.uploadSize = cursor.getString(cursor.getColumnIndex(UPLOAD_SIZE));
		record.uploadMD5 = cursor.getString(cursor.getColumnIndex(UPLOAD_MD5));
		try {
			final String deleteTime = cursor.getString(cursor.getColumnIndex(DELETE_TIME));
			if (deleteTime != null)
				record.deleteTime = dateFormater.parse(deleteTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	/**
	 * Shared by the three public state setters; like every other setter it refreshes delete_time
	 * with the new value.
	 */
	private void setState(String _box, String _path, String _state) {
		Log.i(TAG, String.format("setState() _box = %s, _path = %s, _state = %s", _box, _path, _state));
		open();
		ContentValues values = new ContentValues();
		values.put(STATE, _state);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		values.put(DELETE_TIME, dateFormater.format(cal.getTime()));
		int n = db.update(TABLE_NAME, values, String.format("%s = '%s' and %s = '%s' and %s = '%s'", BOX, _box.replace("'", "''"), UID, _uid.replace("'", "''"), PATH, _path.replace("'", "''")), null);
		Log.i(TAG, "setState() updated n = " + n);
	}
	
	/**
	 * Creates the table on first open and recreates it empty whenever the stored version is lower
	 * than DATABASE_VERSION.
	 */
	private static class TwoWaySyncDatabaseHelper extends SQLiteOpenHelper {
		public final static String TAG = "TwoWaySyncDatabaseHelper";
		
		TwoWaySyncDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// oldVersion goes through %s and newVersion through %d; both print as plain integers.
			Log.w(TAG, String.format("Upgrading database from version %s to %d, which will destroy all old data", oldVersion, newVersion));
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
		
	}
	
	/**
	 * Plain holder filled by getRecordFromCursor; fields are package-private, and the upload
	 * fields stay null for rows without an upload.
	 */
	public class TwoWayRecord {
		String box;
		String path;
		String serverVersion;
		String state;
		String localPath;
		Date localVersion;
		String localSize;
		String localMD5;
		String uploadPath;
		Date uploadVersion;
		String uploadSize;
		String uploadMD5;
		Date deleteTime;
	}
	
	/**
	 * Holds just the key parts that delete() needs, so rows can be removed after the cursor is
	 * closed.
	 */
	private class RecordForDelete {
		String box;
		String path;
	}
	
	/**
	 * Loads the login from default shared preferences, falling back to an empty string when it is
	 * unset; after this the login is no longer null, so the queries can run, and calling again
	 * picks up a changed login.
	 */
	public void init() {
		_uid = PreferenceManager.getDefaultSharedPreferences(context).getString("Login", "");
    	Log.i(TAG, "init() uid = " + _uid);
	}
}
