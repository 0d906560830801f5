/*
 * Mirrors pinned server files and folders into a local directory and tracks each one in a database
 * through StorageDBFeeder, keyed by the saved login, the box and the server path. Pin writes a
 * record for a file and copies an existing local or cached copy when one is found. For a folder it
 * starts a FolderPinner, which lists the folder on the server and pins each regular file in it.
 * PinnedFilesDownloader reloads the queue from the database and downloads one file at a time,
 * taking the next from its FileDownloaded callback. UpdateChecker sends every pinned item to the
 * server and applies the changes it reports. Background work posts its results through the handler
 * to the single task listener, and the passes share downloadQueue, currentDownload, downloader and
 * updater.
 */
package com.ralrorel.ralrorel.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.listeners.AOSUpdateListener;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSLinksHolder;
import com.lanlenex.AOSObject;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;
import com.lanlenex.AOSTaskListener;
import com.lanlenex.AOSUpdatesHolder;
import com.lanlenex.FileUtilities;
import com.lanlenex.StorageFileFeederTask;
import com.lanlenex.UpdatesItem;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the task listener for the folder listings it creates, and forwards each finished task to
 * whichever listener was set with setTaskListener.
 */
public class AOSPinnedManager implements AOSTaskListener
{
	public static final String TAG = "AOSPinnedManager";

	/**
	 * Built with no looper argument, so it posts to the looper of the thread that builds the
	 * manager. Background executors use it so that taskComplited runs on that thread, which must
	 * have a Looper.
	 */
	private final Handler handler = new Handler();
	private AOSModel model = null;
	private StorageDBFeeder dbFeeder = null;
	private SharedPreferences preferences = null;
	private AOSTaskListener taskListener = null;
	private File pinnedDir = null;
	/**
	 * Shared between Pin, the downloader thread (clear, refill, remove the head) and
	 * FolderListExecutor, which reads it. Vector locks each single call, and iteration elsewhere
	 * locks the same monitor explicitly.
	 */
	private final List<PinnedDownload> downloadQueue = new Vector<PinnedDownload>();
	/**
	 * The entry the active pass is downloading. It is read from the listing thread to mark that
	 * file as in progress, and FileDownloaded sets it to null when a failed entry is put back.
	 */
	private PinnedDownload currentDownload;
	private AOSFolder lastFolderList = null;

	private PinnedFilesDownloader downloader = new PinnedFilesDownloader();
	private UpdateChecker updater = new UpdateChecker();

	/**
	 * Each PinnedFilesDownloader takes the next value. It appears only in log lines, where it
	 * tells passes apart.
	 */
	private static int ID = 0;

	public AOSPinnedManager(Context _context, AOSModel _model) {
		model = _model;
		preferences = model.getAppPreffs();

		// Pinned copies go to external storage while it is mounted and to the app cache otherwise,
		// so the same relative local paths resolve under either root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			pinnedDir = new File(Environment.getExternalStorageDirectory(), "/Ralrorel/");
		}
		else {
			pinnedDir = new File(_context.getCacheDir(), "/Ralrorel/");
		}

		Log.i("Pinned dir", pinnedDir.getAbsolutePath());

		// The root has to exist before the feeder is built, and before any copy or download writes
		// under it.
		if (!pinnedDir.exists()) {
			pinnedDir.mkdirs();
		}
		dbFeeder = new StorageDBFeeder(_context, pinnedDir);
	}

	/**
	 * Pins into the root of the pinned directory. For a folder this means its files land under "/"
	 * + folder name + "/".
	 */
	public void Pin(AOSFilesystemObject _item, String _box, String _boxDisplayName, String _path, String _encKey)
	{
		Log.i(TAG, "PIN " + _box + _path + _item.getName());
		Pin(_item, _box, _boxDisplayName, _path, _encKey, "/");
	}

	/**
	 * A regular file gets one database row and one queue entry. A folder gets its own row and a
	 * FolderPinner, which later calls back here for each child file, with _localPath set to the
	 * folder's local directory. Any other kind of item writes nothing. In every case the method
	 * ends by asking for a download pass.
	 */
	public void Pin(AOSFilesystemObject _item, String _box, String _boxDisplayName, String _path, String _encKey, String _localPath)
	{
		if (_item instanceof AOSRegularFile) {
			AOSRegularFile file = (AOSRegularFile) _item;

			ContentValues values = new ContentValues();
			// Every database call in this class uses the saved "Login" value, or an empty string
			// when it is unset, so rows stay separate for each login.
			values.put("uid", preferences.getString("Login", ""));
			values.put("box", _box);
			values.put("box_display_name", _boxDisplayName);

			// The server path is made to end with a slash before the name is added. For example
			// "/docs" and "a.txt" become "/docs/a.txt", and "/docs/" gives the same result.
			String path = _path;
			if (!_path.endsWith("/"))
				path += "/";

			values.put("path", path + file.getName());

			values.put("localpath", _localPath);
			// Chooses a local name that no other pinned file in _localPath already uses, so two
			// server files with the same name don't overwrite each other on disk.
			String _localName = getValidFileName(_localPath, file.getName());
			values.put("localname", _localName);
			values.put("isfolder", 0);

			Log.w(TAG, "FILE PIN - " + path + file.getName() + " to " + getPinnedDir() + _localPath + _localName);
			// The model may already hold a local copy of this server path. A recorded path whose
			// file is gone is treated as no copy at all.
			String _localTmpName = model.getLocalPath(_box, path + file.getName());
			if (_localTmpName != null) {
				if (!new File(_localTmpName).exists()) {
					_localTmpName = null;
				}
			}

			// The cache lookup is keyed by box, server path, version, size and key, so only a
			// cached copy of this exact version is reused.
			String _localCacheName = model.getFileFromCache(_box, path + file.getName(), file.getVersion(), null, file.getSize(), _encKey);
			if (_localCacheName != null) {
				if (!new File(_localCacheName).exists()) {
					_localCacheName = null;
				}
			}

			// The file is recorded as absent, to be downloaded, unless a copy below succeeds.
			values.put("version", file.getVersion());
			values.put("curversion", "");
			values.put("size", file.getSize());
			values.put("status", "absent");

			// A known local copy takes priority: whenever one exists, the cache is not consulted,
			// even if the copy below fails. A successful copy records the model's server version
			// as both version and curversion, marks the row present and points the model at the
			// pinned copy. After an IOException the absent defaults stay in place, so the file is
			// downloaded instead.
			if (_localTmpName != null) {
				File tmpFile = new File(_localTmpName);
				if (tmpFile.exists()) {
					Log.i(TAG, "local copy of file exists");
					try {
						// The destination is built from the pinned root, the relative local path
						// and the local name. For example "/" and "a.txt" give the file a.txt
						// directly under the pinned directory.
						File destination = new File(pinnedDir, _localPath + _localName);
						destination.getParentFile().mkdirs();
						FileUtilities.copyFile(tmpFile, destination);
						String serverVersion = model.getServerVersion(_box, path + file.getName());
						Log.w(TAG, "FILE PIN -- loca copy detected " + serverVersion + " " + _localTmpName);
						values.put("curversion", serverVersion);
						values.put("size", destination.length());
						Log.w(TAG, "FILE PIN --- loca copy transfered and up to date");
						values.put("version", serverVersion);
						values.put("status", "present");
						model.setLocalPath(_box, path + file.getName(), destination.getAbsolutePath());
						model.setLocalVersion(_box, path + file.getName(), new Date(destination.lastModified()));
					}
					catch (IOException e) {
						Log.i(TAG, "file copy error");
						e.printStackTrace();
					}
				}
			}
			else {
				// A cached copy records the listed version rather than the server version, and it
				// leaves the model's local path unchanged.
				if (_localCacheName != null) {
					File tmpFile = new File(_localCacheName);
					if (tmpFile.exists()) {
						Log.i(TAG, "local copy of file exists in CACHE");
						try {
							File destination = new File(pinnedDir, _localPath + _localName);
							destination.getParentFile().mkdirs();
							FileUtilities.copyFile(tmpFile, destination);
							Log.w(TAG, "FILE PIN -- loca copy detected in CACHE " + file.getVersion() + " " + _localCacheName);
							values.put("curversion", file.getVersion());
							values.put("size", destination.length());
							Log.w(TAG, "FILE PIN --- loca copy transfered and up to date");
							values.put("version", file.getVersion());
							values.put("status", "present");
						}
						catch (IOException e) {
							Log.i(TAG, "file copy error");
							e.printStackTrace();
						}
					}
				}
				else {
					Log.w(TAG, "FILE PIN -- loca copy not found - file will be downloaded");
					values.put("version", file.getVersion());
					values.put("curversion", "");
					values.put("size", file.getSize());
					values.put("status", "absent");
				}
			}

			values.put("enkkey", _encKey);

			// Stored as 0 or 1.
			int is_shared = 0;
			if (file.isShared())
				is_shared++;

			values.put("is_shared", is_shared);

			// Dates are written with no time zone, in the same pattern that FileDownloaded later
			// uses to parse a version into the modified column.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			values.put("lastbackup", df.format(file.getLastBackupDateTime()));
			values.put("modified", df.format(file.getModifiedDateTime()));

			dbFeeder.insert(values);

			// The entry is queued whatever status was recorded. It holds the relative local path,
			// for example "/Photos/a (1).jpg", which the downloader appends to the pinned root.
			downloadQueue.add(new PinnedDownload(_box, path + file.getName(), file.getVersion(), _localPath + _localName, file.getSize(), _encKey));

		}
		else if (_item instanceof AOSFolder) {
			// The folder row only records where its files will go. Its children are pinned later,
			// by FolderPinner, as ordinary file rows.
			AOSFolder folder = (AOSFolder) _item;

			ContentValues values = new ContentValues();
			values.put("uid", preferences.getString("Login", ""));
			values.put("box", _box);
			values.put("box_display_name", _boxDisplayName);

			String path = _path;
			if (!_path.endsWith("/"))
				path += "/";

			values.put("path", path + folder.getName());

			values.put("localpath", _localPath);
			String localName = getValidFolderName(_localPath, folder.getName());
			values.put("localname", localName);
			values.put("isfolder", 1);
			values.put("version", folder.getVersion());
			// A folder stays absent until FolderPinner has pinned its files and sets it to
			// present.
			values.put("status", "absent");
			values.put("enkkey", _encKey);

			// Folders are always stored as not shared.
			int is_shared = 0;

			values.put("is_shared", is_shared);

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			values.put("lastbackup", df.format(folder.getLastBackupDateTime()));
			values.put("modified", df.format(folder.getModifiedDateTime()));

			dbFeeder.insert(values);

			// Repeats the slash normalisation from above, so that FolderPinner gets the folder's
			// full server path, for example "/docs/" plus "Work".
			String s = !_path.endsWith("/") ? (_path + "/") : _path;
			// Child files go under the folder's local directory. For example "/" + "Work" + "/"
			// gives "/Work/".
			FolderPinner folderPinner = new FolderPinner(_box, s + folder.getName(), _encKey, _localPath + localName + "/", localName);
			folderPinner.start();
		}
		// Passing false never aborts a running pass. A running pass only gets flagged to restart,
		// so the new row is picked up when that pass reloads from the database.
		DownloadPinnedFiles(false);
	}

	/**
	 * Splits the name at its last dot and inserts " (n)" before the extension until no pinned file
	 * in _localPath has that name. For example, with "report.pdf" taken, the result is "report
	 * (1).pdf", and then "report (2).pdf". "a.tar.gz" becomes "a.tar (1).gz".
	 */
	private String getValidFileName(String _localPath, String _name)
	{
		String fileName = _name;
		String name;
		String ext;

		int p  = fileName.lastIndexOf(".");
		if (p != -1) {
			name = fileName.substring(0, p);
			ext = fileName.substring(p + 1);
		}
		else {
			name = fileName;
			ext = "";
		}

		int i = 1;
		while (dbFeeder.containsFile(_localPath, fileName)) {
			fileName = String.format("%s (%d).%s", name, i++, ext);
		}

		return fileName;
	}

	/**
	 * Tries new names until no pinned folder in _localPath has the candidate name. Each try
	 * formats the previous candidate with the next counter: "Work" becomes "Work (1)", then "Work
	 * (1) (2)".
	 */
	private String getValidFolderName(String _localPath, String _name)
	{
		String folderName = _name;
		int i = 1;
		while (dbFeeder.containsFolder(_localPath, folderName)) {
			folderName = String.format("%s (%d)", folderName, i++);
		}

		return folderName;
	}

	/**
	 * Removes only the database row. The local file stays on disk until ClearUnpinned deletes
	 * whatever no longer has a row. In the pinned browser the row is found from the item's own
	 * box, path and local location. Elsewhere the current box and path are used.
	 */
	public void UnPin(AOSFilesystemObject _item)
	{
		String box = model.getCurrentBox();
		String path = model.getCurrentPath();
		String localPath = null;
		String localName = null;

		if (model.isPinnedBrowser()) {
			if (_item instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile) _item;
				box = file.getBox();
				path = file.getPath();
				localPath = file.getLocalPath();
				localName = file.getLocalName();
			}
			else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				box = folder.getBox();
				path = folder.getPath();
				localPath = folder.getLocalPath();
				localName = folder.getLocalName();
				// When the item is the folder being shown, its name and a slash are added, so the
				// trimmed path below is the folder's own path. For example "/a/" and "b" give
				// "/a/b/", which is deleted as "/a/b".
				if (model.getCurrentFolderItem() == _item)
					path += (_item.getName() + "/");
			}

			if (model.getCurrentFolderItem() != _item)
				dbFeeder.delete(preferences.getString("Login", ""), box, path + _item.getName(), localPath, localName);
			else
				dbFeeder.delete(preferences.getString("Login", ""), box, path.substring(0, path.length() - 1), localPath, localName);
		}
		else {
			if (model.getCurrentFolderItem() != _item)
				dbFeeder.delete(preferences.getString("Login", ""), box, path + _item.getName());
			else
				dbFeeder.delete(preferences.getString("Login", ""), box, path.substring(0, path.length() - 1));
		}
	}

	/**
	 * Before the row is deleted, the file is kept usable outside the pinned area. If the row has a
	 * current version and the model's local path exists, the file is copied to the model's
	 * temporary location and the model is repointed there. When free space is short, the model's
	 * record is dropped instead. The row is deleted on every path.
	 */
	public void UnPin(String box, String path, String name, String version)
	{
		Log.i(TAG, "UNPIN " + box + path + name);
		Log.w(TAG, "FILE UNPIN - version in list " + version + " " + box + path + name);

		String currentVersion = dbFeeder.getCurrentVersion(preferences.getString("Login", ""), box, path + name);
		if (currentVersion != null) {
			Log.w(TAG, "FILE UNPIN -- current version in DB " + currentVersion);

			String localFavPath = model.getLocalPath(box, path + name);
			if (localFavPath != null) {
				Log.w(TAG, "FILE UNPIN -- file in 2waySyncDB " + localFavPath);
				File localFavFile = new File(localFavPath);
				if (localFavFile.exists()) {
					Log.w(TAG, "FILE UNPIN --- file exists");
					if (FileUtilities.isEnoughFreeSpaceInExternalStorage(localFavFile)) {
						File tmpFile = model.getTmpFile(box, path, name);
						if (!tmpFile.getParentFile().exists()) {
							tmpFile.getParentFile().mkdirs();
						}
						try {
							Log.i(TAG, "copy from Fav to tmp");
							FileUtilities.copyFile(localFavFile, tmpFile);
							model.setLocalPath(box, path + name, tmpFile.getAbsolutePath());
							model.setLocalVersion(box, path + name, new Date(tmpFile.lastModified()));
							Log.w(TAG, "FILE UNPIN --- copy to " + tmpFile.getAbsolutePath());
						}
						catch (IOException e) {
							Log.e(TAG, "FILE UNPIN: " + e.getMessage());
							e.printStackTrace();
						}
					}
					else {
						Log.e(TAG, "FILE UNPIN --- not enough free space");
						model.deleteFileRecord(box, path + name);
					}
				}
				else {
					Log.e(TAG, "FILE UNPIN --- LocalFavPath = null");
				}
			}
		}
		else {
			Log.e(TAG, "FILE UNPIN -- current version in DB null");
		}

		dbFeeder.delete(preferences.getString("Login", ""), box, path + name);
	}

	/**
	 * Resolves box and path the same way as UnPin, then asks the database whether a row exists for
	 * that login, box and path.
	 */
	public boolean isPinned(AOSFilesystemObject _item)
	{
		boolean result = false;

		String box = model.getCurrentBox();
		String path = model.getCurrentPath();

		if (model.isPinnedBrowser()) {
			if (_item instanceof AOSRegularFile) {
				AOSRegularFile file = (AOSRegularFile) _item;
				box = file.getBox();
				path = file.getPath();
			}
			else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				box = folder.getBox();
				path = folder.getPath();
				if (model.getCurrentFolderItem() == _item)
					path += (_item.getName() + "/");
			}
		}

		if (model.getCurrentFolderItem() != _item)
			result = dbFeeder.contains(preferences.getString("Login", ""), box, path + _item.getName());
		else
			result = dbFeeder.contains(preferences.getString("Login", ""), box, path.substring(0, path.length() - 1));

		return result;
	}

	/**
	 * Here path is expected to end with a slash, because name is added to it directly.
	 */
	public boolean isPinned(String box, String path, String name)
	{
		return dbFeeder.contains(preferences.getString("Login", ""), box, path + name);
	}

	/**
	 * Holds where a pinned item lives on disk and whether the database marks it present. Both
	 * builders below overwrite the box and path that the field initialisers read from the model.
	 */
	private class FileLocationData {
		private String box = model.getCurrentBox();
		private String path = model.getCurrentPath();
		private String localPath = null;
		private String localName = null;

		private boolean resultIsPresent = false;
		private File resultFile = null;
	}

	/**
	 * In the pinned browser the item carries its own location. Elsewhere the current browser's
	 * path and the item name are looked up in the database. The item needs a row, because the
	 * status returned is compared directly.
	 */
	private FileLocationData getFileLocationData(FileBrowserController fbController, AOSFilesystemObject _item)
	{
		FileLocationData res = new FileLocationData();
		res.box = fbController.getCurrentBox();
		res.path = fbController.getCurrentPath();

		res.localPath = null;
		res.localName = null;

		if (fbController.isPinnedBrowser()) {
			if (_item instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile) _item;
				res.box = file.getBox();
				res.path = file.getPath() + file.getName();
				res.localPath = file.getLocalPath();
				res.localName = file.getLocalName();
			}
			else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				res.box = folder.getBox();
				res.path = folder.getPath() + folder.getName();
				res.localPath = folder.getLocalPath();
				res.localName = folder.getLocalName();
			}
		}
		else {
			res.path += _item.getName();
			res.localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), res.box, res.path);
			res.localName = dbFeeder.getLocalName(preferences.getString("Login", ""), res.box, res.path);
		}

		// Joined as strings. The absolute root, a local path that starts and ends with a slash,
		// and the local name give, for example, ".../Ralrorel/Work/a.txt".
		res.resultFile = new File(pinnedDir.getAbsolutePath() + res.localPath + res.localName);

		String statusName = dbFeeder.getStatus(preferences.getString("Login", ""), res.box, res.path);
		res.resultIsPresent = statusName.equals("present");

		Log.i(TAG, "      file status (getFileLocationData)" + statusName + " " + res.box + res.path + " "
				+ res.resultFile.getAbsolutePath() + " ");

		return res;
	}

	/**
	 * Uses an explicit box and a parent path that ends with a slash. The item name is appended for
	 * each lookup.
	 */
	private FileLocationData getFileLocationData(AOSFilesystemObject _item, String _box, String _path)
	{
		FileLocationData res = new FileLocationData();
		res.box = _box;
		res.path = _path;

		res.localPath = null;
		res.localName = null;

		res.localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), res.box, res.path + _item.getName());
		res.localName = dbFeeder.getLocalName(preferences.getString("Login", ""), res.box, res.path + _item.getName());

		res.resultFile = new File(pinnedDir.getAbsolutePath() + res.localPath + res.localName);

		res.resultIsPresent = dbFeeder.getStatus(preferences.getString("Login", ""), res.box, res.path + _item.getName())
				.equals("present");

		return res;
	}

	/**
	 * True only when the database says present and the file is also on disk. isExist checks the
	 * disk alone.
	 */
	public boolean isPressent(FileBrowserController fbController, AOSFilesystemObject _item)
	{
		FileLocationData info = getFileLocationData(fbController, _item);
		return info.resultIsPresent && info.resultFile.exists();
	}

	public boolean isExist(FileBrowserController fbController, AOSFilesystemObject _item)
	{
		FileLocationData info = getFileLocationData(fbController, _item);
		return info.resultFile.exists();
	}

	public boolean isPressent(AOSFilesystemObject _item, String _box, String _path)
	{
		FileLocationData info = getFileLocationData(_item, _box, _path);
		return info.resultIsPresent && info.resultFile.exists();
	}

	public boolean isExist(AOSFilesystemObject _item, String _box, String _path)
	{
		FileLocationData info = getFileLocationData(_item, _box, _path);
		return info.resultFile.exists();
	}

	/**
	 * These setters and getters all key the row by login, box and path + name, so path must end
	 * with a slash. setVersion and setVersionForUpdate call two different feeder methods.
	 */
	public void setVersion(String box, String path, String name, String version)
	{
		dbFeeder.setFileVersion(preferences.getString("Login", ""), box, path + name, version);
	}

	public void setVersionForUpdate(String box, String path, String name, String version)
	{
		dbFeeder.setVersion(preferences.getString("Login", ""), box, path + name, version);
	}

	public void setCurrentVersion(String box, String path, String name, String currentVersion)
	{
		dbFeeder.setCurrentVersion(preferences.getString("Login", ""), box, path + name, currentVersion);
	}

	public void setLastBackup(String box, String path, String name, Date lastBackup)
	{
		dbFeeder.setLastBackup(preferences.getString("Login", ""), box, path + name, lastBackup);
	}

	public void setModified(String box, String path, String name, Date modified)
	{
		dbFeeder.setModified(preferences.getString("Login", ""), box, path + name, modified);
	}

	public void setSize(String box, String path, String name, long size)
	{
		dbFeeder.setSize(preferences.getString("Login", ""), box, path + name, size);
	}

	public String getVersion(String box, String path, String name)
	{
		return dbFeeder.getVersion(preferences.getString("Login", ""), box, path + name);
	}

	public String getCurrentVersion(String box, String path, String name)
	{
		return dbFeeder.getCurrentVersion(preferences.getString("Login", ""), box, path + name);
	}

	/**
	 * Returns null when no row exists. Otherwise it returns the absolute path under the pinned
	 * root, for example ".../Ralrorel" + "/Work/" + "a.txt".
	 */
	public String getLocalPath(String box, String path, String name)
	{
		String result = null;
		String localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), box, path + name);

		if (localPath != null) {
			String localName = dbFeeder.getLocalName(preferences.getString("Login", ""), box, path + name);
			result = pinnedDir.getAbsolutePath() + localPath + localName;
		}

		return result;
	}

	/**
	 * Nothing happens without a connection, a login and a permitted network. When no pass is
	 * running, a new one starts. When a pass is running, interrupt=true aborts its transfer and
	 * replaces it. interrupt=false flags it, so that it calls back here when its queue runs out.
	 */
	public void DownloadPinnedFiles(boolean interrupt)
	{
		Log.i(TAG, "DownloadPinnedFiles()");
		Log.i(TAG, "pinned download - DownloadPinnedFiles interrupt " + interrupt + "isStarted " + downloader.IsInProgress());
		Log.w(TAG, downloader.ID + "isStarted " + downloader.IsInProgress());

		if(! model.isConnection()) {
			Log.w(TAG, "pinned download - " + downloader.ID + "no conection ");
			return;
		}

		if(! model.isLoggined()) {
			Log.w(TAG, "pinned download - " + downloader.ID + "not logined ");
			return;
		}

		if(! model.isConnectionEnabled()) {
			Log.w(TAG, "pinned download - " + downloader.ID + "Forbiden network - use WIF");
			return;
		}

		if(! downloader.IsInProgress()) {
			// A finished pass is replaced rather than reused, because a Java Thread can be started
			// only once.
			downloader = new PinnedFilesDownloader();
			Log.i(TAG, "pinned download - " + downloader.ID + " start");
			downloader.start();
		}
		else {
			if (interrupt) {
				downloader.Interrupt();
				// The replaced pass stops listening, so its aborted download leaves the new pass's
				// queue alone.
				model.removeFolderListener(downloader);
				Log.i(TAG, "pinned download - " + downloader.ID + " interrupt");
				downloader = new PinnedFilesDownloader();
				Log.i(TAG, "pinned download - " + downloader.ID + " start");
				downloader.start();
			}
			else {
				Log.i(TAG, "pinned download - " + downloader.ID + " set restart");
				downloader.setRestart(true);
			}
		}
	}

	/**
	 * Keeps the same downloader. It stays in progress until one of its callbacks ends the pass.
	 */
	public void stopDownloadingPinnedFiles()
	{
		if (downloader.IsInProgress())
			downloader.Interrupt();
	}

	/**
	 * Follows the same pattern as DownloadPinnedFiles for the update checker. A flagged restart is
	 * carried out by finish, which calls this method with interrupt=true.
	 */
	public void CheckUpdates(boolean interrupt)
	{
		Log.i(TAG, "CheckUpdates(" + interrupt + ")");
		if (! model.isConnectionEnabled()) {
			Log.w(TAG, "Forbiden network - use WIF");
			return;
		}

		if ((! model.isConnection()) || (! model.isLoggined()))
			return;

		if (!updater.IsInProgress()) {
			Log.i(TAG, "start");
			updater = new UpdateChecker();
			updater.start();
		}
		else {
			if (interrupt) {
				updater.Interrupt();
				Log.i(TAG, "start");
				updater = new UpdateChecker();
				updater.start();
			}
			else {
				Log.i(TAG, "set restart");
				updater.setRestart(true);
			}
		}
	}

	public void ClearUnpinned()
	{
		DeleteUnpinnedFiles(pinnedDir);
	}

	/**
	 * Looks only at the direct entries of dir, which means the pinned root when called from
	 * ClearUnpinned. Each entry is checked against the database by its relative parent: a parent
	 * equal to the root gives "/". A file without a row is deleted. A directory without a folder
	 * row is emptied and then deleted. Directories that do have a row are not entered.
	 */
	private void DeleteUnpinnedFiles(File dir)
	{
		File[] fileList = dir.listFiles();
		// listFiles returns null when dir is missing or can't be listed. The root is then
		// recreated, and there is nothing to delete.
		if (fileList == null) {
			Log.e(TAG, "fileList == null");
			if (!dir.exists()) {
				Log.w(TAG, dir.getAbsolutePath() + " not exists but created = " + dir.mkdirs());
			}

			return;
		}

		for (int i = 0; i < fileList.length; i++) {
			// An error on one entry is caught, so the rest are still checked.
			try {
				if (fileList[i].isFile()) {
					long size = fileList[i].length();
					if (! dbFeeder.containsFile(fileList[i].getParent().replace(pinnedDir.getAbsolutePath(), "") + "/", fileList[i].getName())) {
						if (fileList[i].delete())
							Log.i("file delete", fileList[i].getPath() + " " + size);
						else
							Log.e("cannot delete file", fileList[i].getPath() + " " + size);
					}
				}
				else {
					if (! dbFeeder.containsFolder(fileList[i].getParent().replace(pinnedDir.getAbsolutePath(), "") + "/", fileList[i].getName())) {
						FileUtilities.clearDir(fileList[i]);
						if (fileList[i].delete())
							Log.i("folder delete", fileList[i].getPath());
						else
							Log.e("cannot delete folder", fileList[i].getPath());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a worker thread. It reads a pinned folder from the database and reconciles it with
	 * the disk and the download queue, then posts completion to the handler.
	 */
	private class FolderListExecutor implements Runnable {
		private final LocalTask task;

		public FolderListExecutor(LocalTask _task) {
			task = _task;
		}

		public void run() {
			lastFolderList = (AOSFolder) dbFeeder.FolderList(preferences.getString("Login", ""), task.getPath());
			task.setDataObject(lastFolderList);

			// Pinned folders are listed too; only files have a download state.
			for (AOSFilesystemObject item : ((AOSFolder) task.dataObject()).subitems) {
				if (!(item instanceof AOSPinnedFile)) continue;
				AOSPinnedFile file = (AOSPinnedFile) item;
				// A row marked present whose file is gone is reset to absent, both in the database
				// (keyed by local path and name) and on the listed object, so the next pass
				// downloads it again.
				if ("present".equals(file.getStatus()) && !isExist(model.getPinnedBrowserController(), item)) {
					file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED);
					dbFeeder.setStatus(preferences.getString("Login", ""), file.getLocalPath(), file.getLocalName(), "absent");
					file.setStatus("absent");
				}
			}

			for (AOSFilesystemObject item : lastFolderList.subitems) {
				if (!(item instanceof AOSPinnedFile)) continue;
				AOSPinnedFile file = (AOSPinnedFile) item;
				// Entries are matched by relative local path, for example "/Work/a.txt". Finding
				// the in-progress file attaches its task and ends the whole scan.
				if (currentDownload != null && currentDownload.localPath.equals(file.getLocalPath() + file.getLocalName())) {
					file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS);
					try {
						file.setTask(currentDownload.task);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
				else {
					// Iterating a Vector is not atomic. Holding its monitor keeps the downloader's
					// add and remove calls from changing it in the middle of the loop.
					synchronized (downloadQueue) {
						for (PinnedDownload download : downloadQueue) {
							if (download.localPath.equals(file.getLocalPath() + file.getLocalName())) {
								if (download.state == AOSPinnedFile.DOWNLOAD_STATUS_ERROR)
									file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_ERROR);

								break;
							}
						}
					}
				}
			}

			// Completion goes through the handler, so the listener receives the filled task on the
			// handler's thread.
			handler.post(new Runnable() {
				public void run() {
					AOSFolder folder = (AOSFolder) task.dataObject();
					Log.i(TAG, "folder.subitems.size() = " + folder.subitems.size());
					taskComplited(task);
				}
			});
		}
	}

	/**
	 * Returns at once, with the data object still empty. The listener set through setTaskListener
	 * receives the task once FolderListExecutor has filled it.
	 */
	public AOSTask FolderList(String path) {
		Log.w(TAG, "Pinned folder list start");

		LocalTask task = new LocalTask();
		task.setPath(path);
		task.setKind("folderlist");
		task.setTaskListener(this);

		new Thread(new FolderListExecutor(task)).start();

		Log.w(TAG, "Pinned folder list finish");

		return task;
	}

	/**
	 * A synchronous database read on the caller's thread, with none of the status reconciliation
	 * that FolderListExecutor does.
	 */
	public AOSObject PinnedFolderList(String path)
	{
		return dbFeeder.FolderList(preferences.getString("Login", ""), path);
	}

	/**
	 * Does no transfer. It only posts the completion, so that a file already on disk reaches the
	 * listener the same way a finished download does.
	 */
	private class DownloadFileExecutor implements Runnable
	{
		private final AOSTask task;

		public DownloadFileExecutor(AOSTask _task) {
			task = _task;
		}

		public void run() {
			handler.post(new Runnable() {
				public void run() {
					taskComplited(task);
				}
			});
		}
	}

	/**
	 * Points the task at the existing pinned copy, using the root path followed by the relative
	 * local path and name.
	 */
	public AOSTask DownloadFileDirectly(AOSPinnedFile file)
	{
		String localPath = pinnedDir.getPath();
		localPath += file.getLocalPath() + file.getLocalName();

		StorageFileFeederTask task = new StorageFileFeederTask();
		task.setDestination(localPath);
		task.setKey(localPath);
		task.setKind("downloadfile");
		new Thread(new DownloadFileExecutor(task)).start();

		return task;
	}

	/**
	 * Opens one pinned file for the caller. A present row gives a task for the local copy that
	 * completes through the handler. Otherwise the model downloads the file with no sender, so
	 * PinnedFilesDownloader ignores the result and does not update the row from this download.
	 */
	public AOSTask DownloadFile(AOSFilesystemObject _item, String encKey)
	{
		String box;
		String path;
		String name;
		String version;
		String localPath;
		String localName;

		long size;

		if (_item instanceof AOSPinnedFile) {
			AOSPinnedFile file = (AOSPinnedFile) _item;
			box = file.getBox();
			path = file.getPath();
			name = file.getName();
			version = file.getVersion();
			localPath = file.getLocalPath();
			localName = file.getLocalName();

			size = file.getSize();
		}
		else {
			FileBrowserController fbController = model.getCurrentFileBrowserController();
			box = fbController.getCurrentBox();
			path = fbController.getCurrentPath();
			name = _item.getName();

			String s = _item.getVersion();
			// A version of one character or less is replaced with the version stored in the row.
			if (s.length() > 1) {
				version = _item.getVersion();
			}
			else {
				version = dbFeeder.getVersion(preferences.getString("Login", ""), box, path + name);
			}

			localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), box, path + name);
			localName = dbFeeder.getLocalName(preferences.getString("Login", ""), box, path + name);

			// A non-pinned item must be a regular file here, or the cast fails.
			AOSRegularFile file = (AOSRegularFile) _item;
			size = file.getSize();
		}

		String status = dbFeeder.getStatus(preferences.getString("Login", ""), box, path + name);

		// This local variable hides the field, so the active pass's currentDownload and the
		// in-progress mark in listings are left alone.
		PinnedDownload currentDownload = new PinnedDownload(box, path + name, version, localPath + localName, size, encKey);
		String localAbsolutePath = pinnedDir.getPath();
		// The relative path starts with a slash. When the root already ends with one, a character
		// is dropped so the two don't double.
		if (localAbsolutePath.endsWith("/")) {
			localAbsolutePath += currentDownload.localPath.substring(1);
		}
		else {
			localAbsolutePath += currentDownload.localPath;
		}

		AOSTask task;
		if (status.equals("present")) {
			StorageFileFeederTask sfft = new StorageFileFeederTask();
			sfft.setDestination(localAbsolutePath);
			sfft.setKey(localAbsolutePath);
			sfft.setKind("downloadfile");
			task = sfft;
			new Thread(new DownloadFileExecutor(task)).start();
		}
		else
		{
			task = model.DownloadFile(currentDownload.box, currentDownload.path, currentDownload.version, localAbsolutePath, currentDownload.size, currentDownload.encryptionKey, null);
			task.setKey(localAbsolutePath);
			task.setSender(null);
		}

		return task;
	}

	/**
	 * Asks the model for links to one or more pinned items, one request per item. It then counts
	 * LinksObtained callbacks for its own tasks, and once all have returned, it merges the results
	 * into one AOSLinksHolder on the local task.
	 */
	private class CopyLinksCollector extends Thread implements AOSFolderListener
	{
		private boolean isInterrupted = false;
		private AOSFilesystemObject selectedItem = null;
		private List<FileListAdapter.SelectedItem> fileList = null;
		private boolean isSingleSelection = true;
		/**
		 * Set after all requests have been sent, and counted down by LinksObtained. It is set to
		 * -1 once the result is posted.
		 */
		private int taskCount = 0;
		private final LocalTask localTask;
		private final List<AOSTask> taskList = new ArrayList<AOSTask>();

		public CopyLinksCollector(LocalTask _task, AOSFilesystemObject _selectedItem)
		{
			super();
			selectedItem = _selectedItem;
			localTask = _task;
			isSingleSelection = true;
		}

		public CopyLinksCollector(LocalTask _task, AOSFilesystemObject _selectedItem, List<FileListAdapter.SelectedItem> _fileList)
		{
			super();
			selectedItem = _selectedItem;
			// Keeps only the entries whose selected flag is set.
			fileList = getSelectedItemsList(_fileList);
			localTask = _task;

			// In single-selection mode only _selectedItem is used, and the list is ignored.
			if (model.getSelectionMode() == AOSModel.SINGLE_SELECTION)
				isSingleSelection = true;
			else
				isSingleSelection = false;
		}

		public CopyLinksCollector(LocalTask _task, List<FileListAdapter.SelectedItem> _fileList)
		{
			super();
			isSingleSelection = false;
			fileList = getSelectedItemsList(_fileList);
			localTask = _task;
		}

		private List<FileListAdapter.SelectedItem> getSelectedItemsList(List<FileListAdapter.SelectedItem> _fileList) {
			List<FileListAdapter.SelectedItem> result = new ArrayList<FileListAdapter.SelectedItem>();

			for (FileListAdapter.SelectedItem selectedItem : _fileList) {
				if (selectedItem.selected)
					result.add(selectedItem);
			}

			return result;
		}

		public void Interrupt()
		{
			isInterrupted = true;
		}

		public void run()
		{
			// Registered before any request is sent, so that no LinksObtained callback for these
			// tasks arrives unheard.
			model.addFolderListener(this);

			String box = null;
			String encKey = null;
			if (isSingleSelection) {
				// The box and key come from the pinned item itself. Items of other types are
				// requested with whatever values these variables hold.
				if (selectedItem instanceof AOSPinnedFile) {
					box = ((AOSPinnedFile) selectedItem).getBox();
					encKey = ((AOSPinnedFile) selectedItem).getEncryptionKey();
				}
				else if (selectedItem instanceof AOSPinnedFolder) {
					box = ((AOSPinnedFolder) selectedItem).getBox();
					encKey = ((AOSPinnedFolder) selectedItem).getEncryptionKey();
				}

				taskList.add(model.CopyLinks(box, encKey, getItemCopyLinksJSON(selectedItem)));
			}
			else {
				for (FileListAdapter.SelectedItem item : fileList) {
					if (item.item instanceof AOSPinnedFile) {
						box = ((AOSPinnedFile) item.item).getBox();
						encKey = ((AOSPinnedFile) item.item).getEncryptionKey();
					}
					else if (item.item instanceof AOSPinnedFolder) {
						box = ((AOSPinnedFolder) item.item).getBox();
						encKey = ((AOSPinnedFolder) item.item).getEncryptionKey();
					}

					taskList.add(model.CopyLinks(box, encKey, getItemCopyLinksJSON(item.item)));
				}
			}

			taskCount = taskList.size();
		}

		public void FolderUpdated(AOSTask task)
		{

		}

		public void LinksObtained(AOSTask task)
		{
			if ((task != null)) {
				if (taskList.contains(task)) {
					taskCount--;
					if (taskCount == 0) {
						Log.w(TAG, "Complex CopyLinks completed");

						AOSLinksHolder linksHolder = new AOSLinksHolder();
						for (AOSTask item : taskList) {
							if (item.error() == null)
								taskCount++;
						}
						ArrayList<AOSLinksHolder.Link> links = linksHolder.getLinks();
						for (AOSTask item : taskList) {
							if (item.error() == null) {
								// Only the first link of each successful task is taken. Failed
								// tasks add nothing.
								links.add(((AOSLinksHolder) item.dataObject()).getLinks().get(0));
							}
						}

						localTask.setDataObject(linksHolder);
						handler.post(new Runnable() {
							public void run() {
								// The collector stops listening on the handler thread, right
								// before the result is delivered.
								model.removeFolderListener(CopyLinksCollector.this);
								taskComplited(localTask);
							}
						});
						// After -1, later callbacks count down to -2 and below, never to 0 again,
						// so the result is posted only once.
						taskCount = -1;
					}

					if (task.error() != null) {

					}
				}
			}
		}

		public void FileDownloaded(AOSTask task)
		{

		}

		public void SearchUpdated(AOSTask task)
		{

		}

		public void ImageDownloaded(AOSTask task)
		{

		}
	}

	/**
	 * Returns the task at once. The collector thread fills it and reports it through
	 * taskComplited.
	 */
	public AOSTask CopyLinks(AOSFilesystemObject _selectedItem, List<FileListAdapter.SelectedItem> _fileList)
	{
		LocalTask task = new LocalTask();
		task.setKind("copylinks");
		new CopyLinksCollector(task, _selectedItem, _fileList).start();
		return task;
	}

	public AOSTask CopyLinks(AOSFilesystemObject _selectedItem)
	{
		LocalTask task = new LocalTask();
		task.setKind("copylinks");
		new CopyLinksCollector(task, _selectedItem).start();
		return task;
	}

	public AOSTask CopyLinks(List<FileListAdapter.SelectedItem> _fileList)
	{
		LocalTask task = new LocalTask();
		task.setKind("copylinks");
		new CopyLinksCollector(task, _fileList).start();
		return task;
	}

	/**
	 * Empties the whole pinned directory and then the database, for every login.
	 */
	public void clearPinnedFiles()
	{
		System.gc();
		FileUtilities.clearDir(pinnedDir);
		dbFeeder.clear();
	}

	/**
	 * Every database call here goes through dbFeeder, so the manager's other methods need a
	 * database that is still open.
	 */
	public void closeDB() {
		dbFeeder.close();
	}

	public void setTaskListener(AOSTaskListener _taskListener) {
		taskListener = _taskListener;
	}

	public AOSTaskListener getTaskListener() {
		return taskListener;
	}

	/**
	 * Called on the handler thread by the executors and the collector. Without a listener, results
	 * are dropped.
	 */
	public void taskComplited(AOSTask _task)
	{
		if (taskListener != null)
			taskListener.taskComplited(_task);
	}

	/**
	 * Builds {"FOLDER_LIST":[...],"FILE_LIST":[...]} with one entry. The path loses its leading
	 * slash, slashes become backslashes and the name is appended, then the whole path is
	 * URL-encoded. Plus signs become %20. For example "/Docs/" and "a b.txt" become
	 * "Docs%5Ca%20b.txt".
	 */
	private String getItemCopyLinksJSON(AOSFilesystemObject _item)
	{
		JSONObject json = new JSONObject();
		JSONArray folders = new JSONArray();
		JSONArray files = new JSONArray();
		String fullPath;
		if (_item instanceof AOSPinnedFile) {
			fullPath = ((AOSPinnedFile) _item).getPath();
			// Assumes the stored path starts with a slash.
			fullPath = fullPath.substring(1);
			fullPath = fullPath.replace("/", "\\");
			fullPath += _item.getName();
			fullPath = URLEncoder.encode(fullPath);
			fullPath = fullPath.replace("+", "%20");
			files.put(fullPath);

		}
		else if (_item instanceof AOSPinnedFolder) {
			fullPath = ((AOSPinnedFolder) _item).getPath();
			fullPath = fullPath.substring(1);
			fullPath = fullPath.replace("/", "\\");
			fullPath += _item.getName();
			fullPath = URLEncoder.encode(fullPath);
			fullPath = fullPath.replace("+", "%20");
			folders.put(fullPath);
		}

		try {
			json.put("FOLDER_LIST", folders);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("FILE_LIST", files);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "getItemJSON " + json.toString());

		return json.toString();
	}

	/**
	 * Builds {"folders":[...],"files":[...]} with box, path, version and encKey for each item.
	 * Paths lose their leading slash: "/Docs/" and "a.txt" give "Docs/a.txt". An empty version is
	 * sent as a fixed early timestamp.
	 */
	private String getCheckUpdatesJSON(List<AOSFilesystemObject> items)
	{
		JSONObject json = new JSONObject();
		JSONArray folders = new JSONArray();
		JSONArray files = new JSONArray();

		for (AOSFilesystemObject item : items) {
			if (item instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile) item;
				JSONObject object = new JSONObject();
				try {
					String path = file.getPath();
					object.put("box", file.getBox());
					object.put("path", path.substring(1) + file.getName());
					if (file.getVersion().equals("")) {
						object.put("version", "2000-01-01T00:00:01Z");
					}
					else {
						object.put("version", file.getVersion());
					}
					object.put("encKey", file.getEncryptionKey());
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				files.put(object);
			}
			else if (item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) item;
				JSONObject object = new JSONObject();
				try {
					object.put("box", folder.getBox());
					object.put("path", folder.getPath().substring(1) + folder.getName());
					if (folder.getVersion().equals("")) {
						object.put("version", "2000-01-01T00:00:01Z");
					}
					else {
						object.put("version", folder.getVersion());
					}
					object.put("encKey", folder.getEncryptionKey());
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				folders.put(object);
			}
		}

		try {
			json.put("folders", folders);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("files", files);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// org.json writes "/" as "\/". This turns the escaped slashes back into plain ones
		// throughout the request.
		String result = json.toString().replace("\\/", "/");
		Log.i("CHECK UPDATES request", result);

		return result;
	}

	/**
	 * One file waiting for or in transfer: its server location, the version to fetch, its relative
	 * local path, its size and its key. The state and task are set once the transfer starts.
	 */
	public static class PinnedDownload
	{
		private int state = AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED;
		private final String box;
		private final String path;
		private final String version;
		private final String localPath;
		private final String encryptionKey;
		private final long size;
		private AOSTask task;

		public PinnedDownload(String _box, String _path, String _version, String _localPath, long _size, String _encKey)
		{
			super();
			box = _box;
			path = _path;
			version = _version;
			localPath = _localPath;
			encryptionKey = _encKey;
			size = _size;
		}
	}

	/**
	 * One download pass. run() builds the queue on its own thread and starts the first transfer
	 * after a delay. Each later transfer starts from the FileDownloaded callback of the one
	 * before, so only one file transfers at a time.
	 */
	private class PinnedFilesDownloader extends Thread implements AOSFolderListener
	{
		public int ID = 0;
		private boolean isInterrupted = false;
		private boolean restart = false;
		private boolean isInProgress = false;
		private AOSTask task = null;

		public PinnedFilesDownloader() {
			super();
			ID = AOSPinnedManager.ID++;
			Log.w(TAG, "pinned download -- " + ID + " created ");
		}

		/**
		 * Aborts the current transfer and stops further queue steps. The abort's callback still
		 * reaches FileDownloaded, unless a new pass replaced this one (DownloadPinnedFiles).
		 */
		public void Interrupt()
		{
			if (task != null) {
				Log.w(TAG, "pinned download -- " + ID + " task abort ");
				task.abort();
			}
			Log.w(TAG, "pinned download -- " + ID + " interrupt ");
			isInterrupted = true;
		}

		public void setRestart(boolean _restart)
		{
			Log.w(TAG, "pinned download -- " + ID + " set restart " + _restart);
			restart = _restart;
		}

		public boolean IsInProgress()
		{
			return isInProgress;
		}

		public void run()
		{
			Log.i(TAG, "pinned download -- " + ID + " DOWNLOADER started ");

			isInProgress = true;
			// Each pass reloads the queue from the database, which replaces entries added by Pin
			// or put back after a failed attempt.
			downloadQueue.clear();

			AOSFolder folder = (AOSFolder) dbFeeder.PinnedList(preferences.getString("Login", ""));

			for (AOSFilesystemObject object : folder.subitems) {
				if (object instanceof AOSPinnedFile) {
					AOSPinnedFile file = (AOSPinnedFile) object;
					Log.i(TAG, "pinned download -- " + ID + " " + file.getName());
					downloadQueue.add(new PinnedDownload(file.getBox(), file.getPath() + file.getName(), file.getVersion(),
							file.getLocalPath() + file.getLocalName(), file.getSize(), file.getEncryptionKey()));
				}
			}
			Log.i(TAG, "pinned download -- " + ID + " Queue formed. size = " + downloadQueue.size());

			// Registered before the first transfer starts, so its FileDownloaded callback can't be
			// missed. It is removed again on every path that ends the pass.
			model.addFolderListener(this);
			if (downloadQueue.size() == 0) {
				isInProgress = false;
				model.removeFolderListener(this);
				Log.i(TAG, "pinned download -- " + ID + " Pinned downloading finished in run() - downloadQueue.size() == 0");
			}
			else {
				try {
					// Interrupt only sets a flag and does not wake this sleep. After the delay,
					// DownloadNextFile sees the flag and the pass ends.
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!DownloadNextFile()) {
					isInProgress = false;
					model.removeFolderListener(this);
					Log.i(TAG, "pinned download -- " + ID + " Pinned downloading finished in run() - DownloadNextFile() == false");
				}
			}
		}

		/**
		 * Returns false when the pass is interrupted, when there is no connection, login or
		 * permitted network, or when the queue is empty. Otherwise it starts a model download for
		 * the head entry with this pass as sender, marks the entry in progress and returns true.
		 */
		private boolean DownloadNextFile()
		{
			boolean result = false;
			Log.i(TAG, "pinned download -- " + ID + " Download next file");

			if (isInterrupted) {
				Log.i(TAG, ID + " " + "Download interrupted");
			}
			else if(!model.isConnection()) {
				Log.w(TAG, "pinned download -- " + ID + "no conection ");
			}
			else if(!model.isLoggined()) {
				Log.w(TAG, "pinned download -- " + ID + "not logined ");
			}
			else if(! model.isConnectionEnabled()) {
				Log.w(TAG, "pinned download -- " + ID + "Forbiden network - use WIF");
			}
			else if ((downloadQueue.size() > 0) && (! isInterrupted)) {
				currentDownload = null;
				currentDownload = downloadQueue.get(0);
				String localPath = pinnedDir.getPath();

				// Gives the absolute destination, for example ".../Ralrorel" + "/Work/a.txt".
				if (localPath.endsWith("/")) {
					localPath += currentDownload.localPath.substring(1);
				}
				else {
					localPath += currentDownload.localPath;
				}

				Log.i(TAG, "pinned download -- STARTED DOWNLOAD " + ID + " " + currentDownload.path);
				task = model.DownloadFile(currentDownload.box, currentDownload.path, currentDownload.version, localPath,
						currentDownload.size, currentDownload.encryptionKey, model.getPinnedBrowserController());
				task.setKey(localPath);
				task.setSender(this);
				currentDownload.task = task;
				currentDownload.state = AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS;

				// Put at the front of the queue, so the list shows the new in-progress file before
				// other pending messages run.
				model.getHandler().postAtFrontOfQueue(new Runnable()
				{
					public void run() {
						model.refreshPinnedList();
					}
				});

				// The entry leaves the queue only after its transfer has started. It survives in
				// currentDownload, and a failure appends it back to the tail.
				downloadQueue.remove(currentDownload);
				result = true;
			}
			else {
				Log.i(TAG, ID + " " + "no files");
			}

			return result;
		}

		public void FolderUpdated(AOSTask task)
		{

		}

		public void LinksObtained(AOSTask task)
		{

		}

		/**
		 * Only this pass's own downloads are handled; direct opens from DownloadFile pass null.
		 * On a forbidden network, a failed file goes back to the queue and the next one is tried.
		 * On any other error, the whole pass ends and a new pass is scheduled one second later.
		 */
		public void FileDownloaded(AOSTask task)
		{
			if (task != null) {
				if (task.getSender() == this) {
					if (task.error() != null) {
						currentDownload.state = AOSPinnedFile.DOWNLOAD_STATUS_ERROR;
						Log.w(TAG, "pinned download -- DOWNLOAD ERROR" + ID + " file download error " + task.error().getType());
						if (! model.isConnectionEnabled()) {
							Log.w(TAG, "pinned download -- " + ID + " Forbiden network - use WIF");
							// The network is still forbidden here, so DownloadNextFile stops at
							// its network check and the pass ends, unless the network has been
							// allowed in the meantime.
							downloadQueue.add(currentDownload);
							model.refreshPinnedList();
							currentDownload = null;

							if (!DownloadNextFile()) {
								isInProgress = false;
								model.removeFolderListener(this);
								Log.i(TAG, "pinned download -- " + ID + " Pinned downloading finished in FileDownloaded() in error - DownloadNextFile() == false");
								if (restart)
									DownloadPinnedFiles(false);
							}
						}
						else {
							// The retry one second later finds this pass no longer in progress, so
							// it starts a fresh pass that reloads the queue from the database.
							model.getHandler().postDelayed(new Runnable()
							{
								public void run() {
									DownloadPinnedFiles(false);
								}
							}, 1000);
							isInProgress = false;
							model.removeFolderListener(this);
							setRestart(true);
							downloadQueue.add(currentDownload);
							model.refreshPinnedList();
						}
					}
					else {
						Log.i(TAG, "pinned download -- " + ID + " file downloaded");
						StorageFileFeederTask downloadTask = (StorageFileFeederTask) task;
						File destFile = new File(task.getDestination());
						Log.i(TAG, ID + " " + destFile.getName());

						String pinPath = pinnedDir.getPath();
						// Gives the relative local directory of the downloaded file. For example
						// ".../Ralrorel/Work" becomes "/Work/". The status is set by local path
						// and name, while curversion and modified are keyed by box and server
						// path.
						String localPath = destFile.getParent().replaceFirst(pinPath, "") + "/";

						Log.w(TAG, "FILE UPDATE - update 2waySyncDB " + currentDownload.box + currentDownload.path);
						dbFeeder.setStatus(preferences.getString("Login", ""), localPath, destFile.getName(), "present");
						dbFeeder.setCurrentVersion(preferences.getString("Login", ""), currentDownload.box, currentDownload.path, currentDownload.version);
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						try {
							// The version string is parsed with the pattern used for stored dates,
							// and any text after the seconds is ignored. If parsing fails, the
							// error is logged and modified is left unchanged.
							dbFeeder.setModified(preferences.getString("Login", ""), currentDownload.box, currentDownload.path, df.parse(currentDownload.version));
						}
						catch (ParseException e) {
							e.printStackTrace();
						}

						// Tells the model where the fresh copy lives, along with its version, time
						// and length.
						model.onFileOpen(currentDownload.box, currentDownload.path, currentDownload.version, destFile.getAbsolutePath(), new Date(destFile.lastModified()), destFile.length());
						model.refreshPinnedList();

						if(!DownloadNextFile()) {
							isInProgress = false;
							model.removeFolderListener(this);
							Log.i(TAG, "pinned download -- " + ID + " Pinned downloading finished  in FileDownloaded() in error - DownloadNextFile() == false");
							if (restart)
								DownloadPinnedFiles(false);
						}
					}
				}
			}
		}

		public void SearchUpdated(AOSTask task)
		{

		}

		public void ImageDownloaded(AOSTask task)
		{

		}
	}

	/**
	 * One update check. run() sends every pinned item in one request. Updated applies the reply:
	 * changed files are written to the database and downloaded, and changed folders are listed
	 * again. FolderUpdated pins new files from those listings, and finish ends the pass once no
	 * listing is pending.
	 */
	private class UpdateChecker extends Thread implements AOSUpdateListener, AOSFolderListener
	{
		private boolean isInterrupted = false;
		private boolean restart = false;
		private boolean isInProgress = false;
		private AOSTask task = null;
		/**
		 * The number of folder listings sent and not yet answered. Each FolderUpdated callback
		 * that has a sender counts it down.
		 */
		private int numberOfUpdatedFolders = 0;

		public void Interrupt()
		{
			if (task != null)
				task.abort();
			isInterrupted = true;
		}

		public void setRestart(boolean _restart)
		{
			restart = _restart;
		}

		public boolean IsInProgress()
		{
			return isInProgress;
		}

		public void run()
		{
			Log.i(TAG, "Check updates started");
			isInProgress = true;
			AOSFolder folder = (AOSFolder) dbFeeder.AllPinnedList(preferences.getString("Login", ""));
			// With nothing pinned, the check ends here.
			if (folder.subitems.size() == 0) {
				Log.i(TAG, "Check updates canceled no items");
				restart = false;
				isInProgress = false;
				return;
			}

			String json = getCheckUpdatesJSON(folder.subitems);
			// Registered before the request is sent, so the reply's Updated callback is heard.
			model.addUpdateListener(this);

			task = model.CheckUpdates(json);
			task.setSender(this);
		}

		private void finish()
		{
			isInProgress = false;
			model.removeUpdateListener(this);
			model.removeFolderListener(this);
			if (restart)
				CheckUpdates(true);
		}

		public void Updated(AOSTask task)
		{
			if (task == null) {
				finish();
				return;
			}

			if (task.error() != null) {
				finish();
				return;
			}

			// Replies that have no sender are not treated as this check's own.
			if (task.getSender() == null) {
				finish();
				return;
			}

			AOSUpdatesHolder update = (AOSUpdatesHolder) task.dataObject();
			if (update != null) {
				Log.i("Update", "ITEMS");
				// An empty reply ends the pass, and the loop below does nothing.
				if (update.items.size() == 0)
					finish();

				for (UpdatesItem item : update.items) {
					Log.i("modified " , String.format("%s %s %s", item.getBox(), item.getPath(), item.getVersion()));
					// type 0 is a file, type 1 is a folder
					if (item.getType() == UpdatesItem.FILE) {
						// The server reports paths without a leading slash, matching the request.
						// The slash is added back to find the row.
						dbFeeder.setFileProperties(preferences.getString("Login", ""), item.getBox(), "/" + item.getPath(), item);
						model.refreshPinnedList();

						// If a pass is already running, this only flags it to restart, so several
						// changed files still lead to one more pass.
						DownloadPinnedFiles(false);
					}
					else if (item.getType() == UpdatesItem.FOLDER) {
						model.addFolderListener(this);
						// The reply carries no key, so the folder is listed with the key it was pinned with.
						AOSTask listTask = model.FolderList(item.getBox(), "/" + item.getPath(),
								dbFeeder.getEncryptionKey(preferences.getString("Login", ""), item.getBox(), "/" + item.getPath()), false);
						listTask.setSender(this);
						// A folder listing carries no version of its own: the one reported here is
						// stored once the folder is handled.
						listTask.setTag(item.getVersion());

						numberOfUpdatedFolders++;
					}

					if (numberOfUpdatedFolders == 0)
						finish();
				}
			}
			else {
				Log.i("Update", "no Update object");
				finish();
			}
		}

		/**
		 * Adds each server file that is missing from the database to the same local folder, "/" +
		 * local name + "/". Files gone from the server are not removed here. The reported version
		 * is stored once the folder has been handled.
		 */
		public void FolderUpdated(AOSTask task)
		{
			if (task != null) {
				if (task.getSender() != null) {
					numberOfUpdatedFolders--;
					if (task.error() == null) {
						try {
							AOSFolder serverFolder = (AOSFolder) task.dataObject();
							String localName = dbFeeder.getLocalName(preferences.getString("Login", ""), serverFolder.getBox(), "/" + serverFolder.getPath());
							String encKey = dbFeeder.getEncryptionKey(preferences.getString("Login", ""), serverFolder.getBox(), "/" + serverFolder.getPath());
							AOSFolder folder = (AOSFolder) dbFeeder.FolderList(preferences.getString("Login", ""), "/" + localName + "/");
							for (int i = 0; i < serverFolder.subitems.size(); i++) {
								AOSFilesystemObject item = serverFolder.subitems.get(i);
								if (item instanceof AOSRegularFile) {
									// The row key is built as the folder path, a slash and the
									// file name, the same form Pin writes.
									boolean contains = dbFeeder.contains(preferences.getString("Login", ""), serverFolder.getBox(), "/" + serverFolder.getPath() + "/" + item.getName());
									if (!contains) {
										Pin(item, serverFolder.getBox(), dbFeeder.getBoxDisplayName(preferences.getString("Login", ""), serverFolder.getBox(), "/" + serverFolder.getPath()),
												"/" + serverFolder.getPath() + "/", encKey, "/" + localName + "/");
									}
								}
							}

							dbFeeder.setVersion(preferences.getString("Login", ""), serverFolder.getBox(), "/" + serverFolder.getPath(), (String) task.getTag());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The pass ends when the last pending folder has been handled, whether its
					// listing came back or failed.
					if (numberOfUpdatedFolders == 0)
						finish();
				}
			}
		}

		public void LinksObtained(AOSTask task)
		{

		}

		public void FileDownloaded(AOSTask task)
		{

		}

		public void SearchUpdated(AOSTask task)
		{

		}

		public void ImageDownloaded(AOSTask task)
		{

		}
	}

	/**
	 * Lists one newly pinned server folder once, and pins each regular file in it into the
	 * folder's local directory. Subfolders are not pinned. It then marks the folder's row present,
	 * looking it up by local path "/" and its local name.
	 */
	private class FolderPinner extends Thread implements AOSFolderListener
	{
		private boolean isInterrupted = false;
		private String box = null;
		private String path = null;
		private String encKey = null;
		private String localPath = null;
		private String localName = null;

		public FolderPinner(String _box, String _path, String _encKey, String _localPath, String _localName)
		{
			box = _box;
			path = _path;
			encKey = _encKey;
			localPath = _localPath;
			localName = _localName;
		}

		public void Interrupt()
		{
			isInterrupted = true;
		}

		public void run()
		{
			model.addFolderListener(this);
			// The listener is added before the request, and the sender is set on the returned
			// task, so FolderUpdated can tell this listing from others.
			model.FolderList(box, path, encKey, false).setSender(this);
		}

		public void FolderUpdated(AOSTask task)
		{
			if (task != null) {
				if (task.getSender() == this) {
					// Stops listening as soon as its own listing arrives, so each FolderPinner
					// handles only one reply.
					model.removeFolderListener(this);
					if (task.error() == null) {
						try {
							AOSFolder folder = (AOSFolder) task.dataObject();
							for (int i = 0; i < folder.subitems.size(); i++) {
								AOSFilesystemObject item = folder.subitems.get(i);

								if (item instanceof AOSRegularFile) {
									// Each child goes through the file branch of Pin, which picks
									// a unique local name, copies any existing copy and asks for a
									// download pass.
									Pin(item, box, dbFeeder.getBoxDisplayName(preferences.getString("Login", ""), box, path), path, encKey, localPath);
								}
							}
							dbFeeder.setStatus(preferences.getString("Login", ""), "/", localName, "present");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public void LinksObtained(AOSTask task)
		{

		}

		public void FileDownloaded(AOSTask task)
		{

		}

		public void SearchUpdated(AOSTask task)
		{

		}

		public void ImageDownloaded(AOSTask task)
		{

		}
	}

	/**
	 * Used for log output in Pin. The absolute form is the same root the relative local paths are
	 * appended to.
	 */
	public String getPinnedDir()
	{
		return pinnedDir.getAbsolutePath();
	}
}
