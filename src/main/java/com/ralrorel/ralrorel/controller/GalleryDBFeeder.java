/*
 * Keeps a SQLite record of files synced between the device and a server, one row per user id,
 * server path and local path, tagged as uploaded or downloaded. The user id must be set with
 * set_uid or loaded by init before any lookup, because every query and delete filters on it. Each
 * insert method first runs both lookup queries and writes a row only when neither path is known
 * for the current user. Every query, insert and delete calls open first, which reuses the writable
 * handle while it stays open.
 */
package com.ralrorel.ralrorel.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

public class GalleryDBFeeder {

	public static final String TAG = "GalleryDBFeeder";

	public static final String ACTION_UPLOADED = "uploaded";
	public static final String ACTION_DOWNLOADED = "downloaded";

	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String SERVER_PATH = "server_name";
	public static final String LOCAL_PATH = "local_path";
	public static final String ACTION = "action";
	

	private static final String DATABASE_NAME = "synced.db";
	private static final String TABLE_NAME = "gallery";
	/**
	 * Raising this value makes onUpgrade run on the next open, which drops the table and every
	 * stored row.
	 */
	private static final int DATABASE_VERSION = 4;

	private static class GalleryDatabaseHelper extends SQLiteOpenHelper {
		public static final String TAG = "GalleryDatabaseHelper";

		GalleryDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, String.format(
					"Upgrading database from version %s to %d, "
							+ "which will destroy all old data", oldVersion,
					newVersion));

			// No data is migrated: the table is dropped and rebuilt from DATABASE_CREATE.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * The unique constraint covers the uid, server path and local path together, so only an exact
	 * repeat of all three is rejected by SQLite itself.
	 */
	private static final String DATABASE_CREATE = 
			"create table "+TABLE_NAME+" (" +
			ID +" integer primary key autoincrement, " +
			UID + " text not null, " +
			SERVER_PATH + " text not null, " +
			LOCAL_PATH + " text not null, " +
			ACTION + " text not null, " +
			"unique ("+ UID + "," + SERVER_PATH + "," + LOCAL_PATH + ")"
			+
			");";

	private final Context context;
	private final GalleryDatabaseHelper DBHelper;
	private SQLiteDatabase db;
	/**
	 * Current user id; it stays null until set_uid or init runs, and each query, insert and
	 * path-based delete uses it.
	 */
	private String _uid = null;

	public GalleryDBFeeder(Context _context) {
		this.context = _context;
		DBHelper = new GalleryDatabaseHelper(context);
	}

	/**
	 * Opens a writable database only when there is no handle or the last one was closed, and
	 * returns this so calls can be chained.
	 */
	public GalleryDBFeeder open() throws SQLException {
		if (db == null || !db.isOpen())
			db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's database; the next query method reopens it through open.
	 */
	public void close() {
		DBHelper.close();
	}

	/**
	 * Returns the new row id, -1 if the insert fails, or -2 when either path is already recorded
	 * for the current uid. Example: a known server path paired with a new local path still gives
	 * -2, because both lookups must return null to insert.
	 */
	public long insertUploaded(String _serverPath, String _localPath) {
		long id = -1;
		if ((containsServerPath(_serverPath) == null)
				&& (containsLocalPath(_localPath)==null)) {
			open();
			ContentValues values = new ContentValues();
			values.put(UID, _uid);
			values.put(SERVER_PATH, _serverPath);
			values.put(LOCAL_PATH, _localPath);
			values.put(ACTION, GalleryDBFeeder.ACTION_UPLOADED);

			try {
				// SQLiteDatabase.insert reports a constraint failure by returning -1 instead of
				// throwing; the catch covers other exceptions and leaves id at -1.
				id = db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "inserted " + values.toString());
			Log.i(TAG, "inserted " + id + " id");

		} else {
			Log.w(TAG, "record exists");
			id = -2;
		}
		return id;
	}
	
	/**
	 * Same checks and return codes as insertUploaded, but the row is marked as downloaded.
	 */
	public long insertDownloaded(String _serverPath, String _localPath) {
		long id = -1;
		if ((containsServerPath(_serverPath) == null)
				&& (containsLocalPath(_localPath)==null)) {
			open();
			ContentValues values = new ContentValues();
			values.put(UID, _uid);
			values.put(SERVER_PATH, _serverPath);
			values.put(LOCAL_PATH, _localPath);
			values.put(ACTION, GalleryDBFeeder.ACTION_DOWNLOADED);

			try {
				id = db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "inserted " + values.toString());
			Log.i(TAG, "inserted " + id + " id");

		} else {
			Log.w(TAG, "record exists");
			id = -2;
		}
		return id;
	}

	/**
	 * Returns the local path of the first row with the current uid and this server path, or null.
	 * Single quotes are doubled so each value stays inside its SQL string literal.
	 */
	public String containsServerPath(String _serverPath) {
		Log.i(GalleryDBFeeder.TAG, "containsServerPath " + _uid + " "
				+ _serverPath);
		open();
		String localPath = null;
		Cursor c = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME,
									UID, _uid.replace("'", "''"), SERVER_PATH, _serverPath.replace("'", "''")), null);
		if (c.moveToFirst()) {
			localPath = c.getString(c.getColumnIndex(LOCAL_PATH));
			
		}
		c.close();
		if (localPath!=null)
		{
			Log.i(GalleryDBFeeder.TAG, "localPath is " + localPath);
			return localPath;
	
		} else
			Log.i(GalleryDBFeeder.TAG, "not found");
		return null;
	}
	
	/**
	 * Same query as containsServerPath, but returns the stored action, uploaded or downloaded, or
	 * null when no row matches.
	 */
	public String getActionServerPath(String _serverPath) {
		Log.i(GalleryDBFeeder.TAG, "containsServerPath " + _uid + " "
				+ _serverPath);
		open();
		String action = null;
		Cursor c = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME,
									UID, _uid.replace("'", "''"), SERVER_PATH, _serverPath.replace("'", "''")), null);
		if (c.moveToFirst()) {
			action = c.getString(c.getColumnIndex(ACTION));
			
		}
		c.close();
		if (action!=null)
		{
			Log.i(GalleryDBFeeder.TAG, "action is " + action);
			return action;
	
		}
		Log.i(GalleryDBFeeder.TAG, "not found");
		return null;
	}

	/**
	 * Reverse of containsServerPath: returns the server path stored for this local path of the
	 * current uid, or null.
	 */
	public String containsLocalPath(String _localPath) {
		Log.i(GalleryDBFeeder.TAG, "containsLocalPath " + _uid + " "
				+ _localPath);
		open();
		String serverPath = null;
		Cursor c = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME,
									UID, _uid.replace("'", "''"), LOCAL_PATH, _localPath.replace("'", "''")), null);
		if (c.moveToFirst()) {
			serverPath = c.getString(c.getColumnIndex(SERVER_PATH));
			
		}
		c.close();
		if (serverPath!=null)
		{
			Log.i(GalleryDBFeeder.TAG, "serverPath is " + serverPath);
			return serverPath;
	
		}
		Log.i(GalleryDBFeeder.TAG, "not found");
		return null;
	}
	
	/**
	 * Returns the action of the first row matching this local path for the current uid, or null.
	 */
	public String getActionFromLocalPath(String _localPath) {
		Log.i(GalleryDBFeeder.TAG, "containsLocalPath " + _uid + " "
				+ _localPath);
		open();
		String action = null;
		Cursor c = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", TABLE_NAME,
									UID, _uid.replace("'", "''"), LOCAL_PATH, _localPath.replace("'", "''")), null);
		if (c.moveToFirst()) {
			action = c.getString(c.getColumnIndex(ACTION));
			
		}
		c.close();
		if (action!=null)
		{
			Log.i(GalleryDBFeeder.TAG, "action is " + action);
			return action;
	
		}
		Log.i(GalleryDBFeeder.TAG, "not found");
		return null;
	}


	/**
	 * Deletes rows of the current uid where either path matches, so one call can remove two
	 * different rows: one matched by server path and another matched by local path.
	 */
	public void delete(String _serverPath, String _localPath) {
		open();
		Log.i(GalleryDBFeeder.TAG, "delete " + _uid + " " + _serverPath + " "
				+ _localPath);
		int count = db.delete(TABLE_NAME, String.format("%s = '%s' and (%s = '%s' or %s = '%s')", UID, _uid.replace("'", "''"),
										SERVER_PATH, _serverPath.replace("'", "''"), LOCAL_PATH, _localPath.replace("'", "''")),
									null);
		Log.i(GalleryDBFeeder.TAG, "delete " + count + " rows");
	}
	
	/**
	 * Deletes every row for every user; the uid is not used.
	 */
	public void clear() {
		open();
		int count = db.delete(TABLE_NAME, null, null);
		Log.i(GalleryDBFeeder.TAG, "cleared " + count + "rows");
	}

	public void set_uid(String _uid) {
		this._uid = _uid;
	}
	
	public String get_uid() {
		return this._uid;
	}

	/**
	 * Reads the uid from the "Login" preference, which LoginController writes after a successful
	 * login; if the key is missing the uid becomes the empty string, not null.
	 */
	public void init() {
		SharedPreferences preffs = PreferenceManager
				.getDefaultSharedPreferences(context);
		_uid = preffs.getString("Login", "");
		Log.i(TAG, "init() uid = " + _uid);
	}

}
