/*
 * Runs storage-service file downloads, image downloads and file backups through the shared
 * DownloadManager, using a CacheManager directory as the landing place for fetched files. Each
 * public entry point builds a StorageFileFeederTask with a URI from ApiHelper, looks the request
 * up in the cache under a name derived from its URL and version, and either completes the task
 * from the cache or starts it on the manager. Results come back through OnStatusChanged and
 * OnProgressChanged: finished downloads are committed to the cache and copied to the caller's
 * path, and a backup's GET reply spawns a follow-up PUT. The static xTemp map carries server
 * temp-file paths from one backup attempt to a later attempt for the same path, across all
 * instances.
 */
package com.lanlenex;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageFileFeeder implements DownloadTaskOwner {
	public static final String TAG = "StorageFileFeeder";
	
	
	/**
	 * Shared manager from getInstance; every task this class starts goes through its startTask.
	 */
	private DownloadManager DM = null;
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * this feeder; DownloadFile uses it to report a cache hit after returning.
	 */
	private Handler handler = null;
	// Temporary server-side file paths of unfinished backups, keyed by PUT uri
	private static Map<String, String> xTemp = new LinkedHashMap<String, String>();
	/**
	 * May stay null; when set, it is told once for each task that ends in COMPLITED or FAILURE.
	 */
	private AOSTaskListener taskListener = null;
	
	private CacheManager CM = null;
	
	/**
	 * True when the cache lives under the app's cache directory; OnStatusChanged uses it to pick
	 * the copy routine.
	 */
	private boolean isInternalStorage = false;
	private Context context = null;
	
	public StorageFileFeeder(Context _context, long _cacheSize) {
		DM = DownloadManager.getInstance();
		
		context = _context;
		
		handler = new Handler();
		
		Log.i(TAG,"CACHE DIR DETECTION");
		String storageStatus = Environment.getExternalStorageState();
		Log.i(TAG,"ExternalStorageState = " + storageStatus);
		
		File tmpDir;
		// Only MEDIA_MOUNTED selects external storage; any other state, including read-only, falls
		// back to the app cache directory.
		if (storageStatus.equals(Environment.MEDIA_MOUNTED)) { 
			Log.i(TAG,"SD mounted");
			tmpDir = new File(Environment.getExternalStorageDirectory(), "/.tmp/");
			isInternalStorage = false;
		} else {
			Log.i(TAG,"SD not mounted");
			tmpDir = new File(_context.getCacheDir(), "/.tmp/");
			isInternalStorage = true;
		}
		
		Log.i("TMP dir", tmpDir.getAbsolutePath());
		if(tmpDir.exists() == false)
			tmpDir.mkdirs();


		CM = new CacheManager(tmpDir.getAbsolutePath(), _cacheSize);
		// Runs before any task of this instance can use the directory, so nothing started later is
		// removed by this call.
		CM.deleteIncompleted();
	}	
	
	/**
	 * A malformed string is only logged and the task gets a null URI. Every task starts with a
	 * FILE destination; callers switch it to MEMORY where the reply body is needed.
	 */
	private StorageFileFeederTask createTask(String _uri, HTTPMethods _method, String _destination, String _kind) {
		StorageFileFeederTask task = new StorageFileFeederTask();
		URI uri = null;
		try {
			uri = new URI(_uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}		
		task.setUri(uri);
		task.setOwner(this);
		task.setHttpMethod(_method);
		task.setDestinationType(DestinationTypes.FILE);
		task.setDestination(_destination);
		task.setKind(_kind);
		
		return task;
	}
	
	/**
	 * Builds "<download command><escaped /box+path>?encKey=<key>&version=<version>". A null key
	 * becomes empty, and URLEncoder's '+' for spaces is turned into "%20", so key "a b" is sent as
	 * "a%20b". The version is inserted unescaped.
	 */
	private StorageFileFeederTask createDownloadTask(String box, String path, String version, String destination, String encKey) {		
		String encKeyValue = encKey == null ? "" : encKey; 
		String command = String.format("%s%s?%s=%s&%s=%s",
				ApiHelper.getDownloadCommand(),
				ApiHelper.escape(String.format("/%s%s", box, path)),
				"encKey", URLEncoder.encode(encKeyValue).replace("+", "%20"),
				"version", version);	
		return createTask(command, HTTPMethods.GET, destination, "downloadfile");
	}
	
	/**
	 * The destination here is the local source file; the GET reply is kept in memory as JSON, and
	 * OnStatusChanged later passes the destination to createPutTask as the file to upload.
	 */
	private StorageFileFeederTask createBackupTask(String _box, String _path, String _source) {
		String command = String.format("%s%s",
				ApiHelper.getBackupCommand(),
				ApiHelper.escape(String.format("/%s%s", _box, _path)));		
		StorageFileFeederTask backupTask = createTask(command, HTTPMethods.GET, _source, "backupfile");
		backupTask.setDestinationType(DestinationTypes.MEMORY);
		
		Log.w(TAG, "Backup RESUMING " + backupTask.getUri().toString() + "?prop=true");
		// The key is the backup URI plus "?prop=true", which is exactly the PUT URI string
		// OnStatusChanged stores in xTemp, so an earlier attempt's server temp path is sent back
		// in X-TempFileFullPath.
		if (xTemp.containsKey(backupTask.getUri().toString() + "?prop=true"))
		{
			backupTask.addHeder("X-TempFileFullPath", xTemp.get(backupTask.getUri().toString() + "?prop=true"));
			Log.w(TAG, "Backup RESUMING " + xTemp.get(backupTask.getUri().toString() + "?prop=true"));
		}
		
		return backupTask;
	}
	
	/**
	 * Sets Content-Range from the local size and the byte count the server already has. Example:
	 * size 1000, startPosition 400 gives "bytes 400-999/1000" with 400 bytes counted as done; size
	 * 1000, startPosition 1000 gives "bytes 0-999/1000" with 1000 done. An empty or missing file
	 * (length 0) gives "bytes 0-0/0".
	 */
	private StorageFileFeederTask createPutTask(URI _uri, String _source, String _tmpPath, long startPosition) {
		StorageFileFeederTask putTask = createTask(_uri.toString() + "?prop=true", HTTPMethods.PUT, _source, "putfile");
		putTask.addHeder("X-TempFileFullPath", _tmpPath);
		long size = 0;
		try {
			File file = new File(_source);
			if(file != null)
				size = file.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The zero test comes first, so size 0 with startPosition 0 never reaches the equal-size
		// branch.
		if(size == 0) {
			Log.w(TAG, "File size is ZERO");
			putTask.addHeder("Content-Range", "bytes 0-0/0");
		}
		else if(size == startPosition) {
			Log.i(TAG, "File already on server. File size is " + size);
			putTask.addHeder("Content-Range", String.format("bytes %d-%d/%d", 0, size-1, size));
			putTask.setBytesDownloaded(startPosition);
		}
		else if (size > 0) {
			Log.i(TAG, "File size is " + size);
			putTask.addHeder("Content-Range", String.format("bytes %d-%d/%d", startPosition, size-1, size));
			putTask.setBytesDownloaded(startPosition);
		} else {
			Log.w(TAG, "File size is les than ZERO " + size);
			putTask.addHeder("Content-Range", "bytes 0-0/0");
		}
		putTask.setContentType("binary/octet-stream");
		putTask.setDestinationType(DestinationTypes.MEMORY);
		return putTask;	
	}
	
	/**
	 * Example: 120x80, scale "fit", enlarge false gives
	 * "?w=120&h=80&scale=fit&enlarge=0&rotate=true" after the escaped path. The persistent flag
	 * stays on the task and decides how OnStatusChanged commits the cached image.
	 */
	private StorageFileFeederTask createDownloadImageTask(String _box, String _path, int _width, int _height,
															String _scale, String _destination, boolean _persistent, boolean _enlarge) {
		
		String command = String.format("%s%s?%s=%s&%s=%s&%s=%s&%s=%s&rotate=true",
				ApiHelper.getDownloadImageCommand(),
				ApiHelper.escape(String.format("/%s%s", _box, _path)),
				"w", (new Integer(_width)).toString(),
				"h",(new Integer(_height)).toString(), "scale", _scale, "enlarge", (_enlarge ? "1":"0"));		
		StorageFileFeederTask downloadImageTask = createTask(command, HTTPMethods.GET, _destination, "downloadimage");	
		downloadImageTask.setPersistent(_persistent);
		
		return downloadImageTask;
	}
	
	/**
	 * The cache name comes from the full request URL and version with persistence off, so the same
	 * path with a different key or version is cached separately.
	 */
	public AOSTask DownloadFile(String box, String path, String version, String destination, long size, String encKey, AOSProgressListener progressListener) {	
		String cname = null;
		CacheEntryStatus es = null;
		File entry = new File(path);
		StorageFileFeederTask downloadTask = createDownloadTask(box, path, version, destination, encKey);
		downloadTask.setRealDestination(destination);
		downloadTask.setProgressListener(progressListener);
		
		try {
			cname = CM.nameForEntry(downloadTask.getUri().toURL(), version, "root", false);
			es = CM.GetCacheEntryStatus(cname);
			Log.i("MD5", cname + " " + es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// On a cache hit the task points at the cache file, is marked fully downloaded and
		// COMPLITED, and its progress is posted through the handler so the listener hears after
		// this method returns. This branch does not copy to the destination.
		if (es == CacheEntryStatus.PRESENT) {
			String cacheFileName = CM.CommitCacheEntry(cname, false, true);
			File cacheFile = new File(CM.getDirectory(), cacheFileName);
			downloadTask.setDestination(cacheFile.getAbsolutePath());
			downloadTask.setFileSize(size);
			downloadTask.setBytesDownloaded(size);
			getHandler().post(new Runnable() {
				public DownloadTask task = null;
				public Runnable setTask(DownloadTask _task) {
					task = _task;
					return this;
				}
				@Override
				public void run() {
					OnProgressChanged(task);
				}
			}.setTask(downloadTask));
			
			downloadTask.setStatus(DownloadTaskStatus.COMPLITED);
		}
		
		// On a miss the download is written straight to the cache file named cname;
		// OnStatusChanged then commits it and copies it to the real destination.
		if (es != CacheEntryStatus.PRESENT){
			try {
				File cacheFile = new File(CM.getDirectory(), cname);
				downloadTask.setDestination(cacheFile.getAbsolutePath());
				downloadTask.setFileSize(size);
				DM.startTask(downloadTask);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return downloadTask;
	}
	
	/**
	 * Derives the cache name exactly as DownloadFile does, so it finds the same entries. Returns
	 * the absolute cache path, or null when the entry is not PRESENT. Its commit passes false
	 * where DownloadFile passes true as the last argument.
	 */
	public String getFileFromCache(String box, String path, String version, String destination, long size, String encKey) {
		String cname = null;
		CacheEntryStatus es = null;
		String pathToFile = null;
		StorageFileFeederTask downloadTask = createDownloadTask(box, path, version, destination, encKey);
		downloadTask.setRealDestination(destination);
		
		try{
			cname = CM.nameForEntry(downloadTask.getUri().toURL(), version, "root", false);
			es = CM.GetCacheEntryStatus(cname);
			Log.i("MD5", cname + " " + es.toString());
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}
		if (es == CacheEntryStatus.PRESENT) {
			String cacheFileName = CM.CommitCacheEntry(cname, false, false);
			File cacheFile = new File(CM.getDirectory(), cacheFileName);
			pathToFile = cacheFile.getAbsolutePath(); 
		}
		return pathToFile;
	}
	
	/**
	 * The task is started only when the source file exists; otherwise it gets a system error and
	 * is returned unstarted. A failure to start is only logged, and the task is returned either
	 * way.
	 */
	public AOSTask BackupFile(String _box, String _path, String _source, AOSProgressListener progressListener) {	
		Log.i(TAG,"BackupFile " + _box + _path + " " + _source);
		StorageFileFeederTask backupTask = createBackupTask(_box, _path, _source);
		backupTask.setProgressListener(progressListener);
		if(new File(_source).exists()) {
			Log.i(TAG,"source exist " + _source);
			try {
				DM.startTask(backupTask);
				Log.i(TAG,"task ran " + _source);
			} catch (Exception e) {
				Log.w(TAG,"task exception " + _source);
				e.printStackTrace();
			}
		} else {
			Log.w(TAG,"source not exist " + _source);
			backupTask.setError(AOSError.aosSystemError(new Exception("File is not exist")));
		}
		return backupTask;
	}
	
	/**
	 * Images are looked up under both persistence flags, so a copy cached with the other flag can
	 * be reused instead of downloaded again.
	 */
	public AOSTask DownloadImage(String _box, String _path, int _width, int _height, String _scale,
									String _version, boolean _persistent, boolean enlarge) {
		File file = new File(_path);
		
		String cname = null;
		CacheEntryStatus es = null;
		String inverted_cname = null;
		CacheEntryStatus inverted_es = null;
		
		// The "/sdcard/" destination is replaced by a cache path in the hit, reuse and ABSENT
		// branches.
		StorageFileFeederTask downloadImageTask = createDownloadImageTask(_box, _path, _width, _height, _scale, "/sdcard/" + file.getName(), _persistent, enlarge);	
		try {
			cname = CM.nameForEntry(downloadImageTask.getUri().toURL(), _version, "root", _persistent);
			inverted_cname = CM.nameForEntry(downloadImageTask.getUri().toURL(), _version, "root", !_persistent);
			es = CM.GetCacheEntryStatus(cname);
			inverted_es = CM.GetCacheEntryStatus(inverted_cname);
			Log.i("MD5", cname + " " + es.toString());
			Log.i("MD5 inverted", inverted_cname + " " + inverted_es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (es == CacheEntryStatus.PRESENT) {
			String cacheFileName = CM.CommitCacheEntry(cname, _persistent, true);
			downloadImageTask.setDestination(new File(CM.getDirectory(), cacheFileName).getAbsolutePath());
			downloadImageTask.setStatus(DownloadTaskStatus.COMPLITED);
		} else if (inverted_es == CacheEntryStatus.PRESENT) {
			// Reuse the image cached with the opposite persistence flag
			String cacheFileName = CM.CommitCacheEntry(cname, _persistent, true);
			File cacheFile = new File(CM.getDirectory(), cacheFileName);
			String inverted_cacheFileName = CM.CommitCacheEntry(inverted_cname, !_persistent, true);
			File inverted_cacheFile = new File(CM.getDirectory(), inverted_cacheFileName);
			try {
				FileUtilities.copyFile(inverted_cacheFile, cacheFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			downloadImageTask.setDestination(cacheFile.getAbsolutePath());
			downloadImageTask.setStatus(DownloadTaskStatus.COMPLITED);
		}
		else if (es == CacheEntryStatus.ABSENT) {
			try {
				downloadImageTask.setDestination(new File(CM.getDirectory(), cname).getAbsolutePath());
				DM.startTask(downloadImageTask);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return downloadImageTask;
	}
	
	/**
	 * Checks only the entry matching _persistent; the opposite-flag status is looked up just for
	 * logging, and null is returned unless that entry is PRESENT.
	 */
	public String getFileFromCache(String _box, String _path, int _width, int _height, String _scale, String _version, boolean _persistent, boolean _enlarge) {
		String path = null;
		File file = new File(_path);
		String cname = null;
		CacheEntryStatus es = null;
		
		StorageFileFeederTask task = createDownloadImageTask(_box, _path, _width, _height, _scale, "/sdcard/" + file.getName(), _persistent, _enlarge);	
		try {
			URL url = task.getUri().toURL();
			
			cname = CM.nameForEntry(url, _version, "root", _persistent);
			String inverted_cname = CM.nameForEntry(url, _version, "root", !_persistent);
			es = CM.GetCacheEntryStatus(cname);
			CacheEntryStatus inverted_es = CM.GetCacheEntryStatus(inverted_cname);
			Log.i("MD5", cname + " " + es.toString());
			Log.i("MD5 inverted", inverted_cname + " " + inverted_es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		if (es == CacheEntryStatus.PRESENT) {
			String cacheFileName = CM.CommitCacheEntry(cname, _persistent, false);
			path = (new File(CM.getDirectory(),cacheFileName)).getAbsolutePath();
		}
		
		return path;
	}	

	/**
	 * Ignores every status but COMPLITED and FAILURE. Completed tasks are handled by kind; after
	 * that, completed and failed tasks alike are set to INVALID and passed to the listener.
	 */
	@Override
	public void OnStatusChanged(DownloadTask task) {
		Log.i("StatusChanged", task.getUri().getPath()+ " " + task.getStatus().toString());
		DownloadTaskStatus status = task.getStatus();

		if (status == DownloadTaskStatus.COMPLITED || status == DownloadTaskStatus.FAILURE) {
			if(status == DownloadTaskStatus.COMPLITED) {
				StorageFileFeederTask sfft = (StorageFileFeederTask)task;
				if(sfft.kind().equals("downloadfile") || sfft.kind().equals("downloadimage")) {
					// Commits under the file-name part of the download destination, which is the
					// cache name, with the task's persistence flag; the committed name may differ,
					// so the destination is reset to it.
					String cacheFileName = CM.CommitCacheEntry(
							new File(task.getDestination()).getName(),
							sfft.isPersistent(), 
							true);
					File cacheFile = new File(CM.getDirectory(), cacheFileName);
					task.setDestination(cacheFile.getAbsolutePath());
					if(sfft.kind().equals("downloadfile")) {
						// The download went into the cache. It is copied to the caller's path
						// unless the two are the same. Afterwards the task reports the caller's
						// path, with an error if the copy failed.
						if(!sfft.getDestination().equals(sfft.getRealDestination())) {
							// Missing parent directories are created first; the mkdirs result is
							// only logged.
							File destFile = new File(sfft.getRealDestination());
							if (!destFile.getParentFile().exists())
								Log.w(TAG, "Create destination dirs " + destFile.getParentFile().getAbsolutePath() + " result =" + destFile.getParentFile().mkdirs());
							 try {
								Log.i(TAG, "File downloade. File copy.");
								Log.i(TAG, cacheFile.getAbsolutePath());
								Log.i(TAG, "to");
								Log.i(TAG, destFile.getAbsolutePath());
								
								// Internal storage uses the context-based copy; on external
								// storage free space is checked first, and a shortage sets a
								// NO_FREE_SPACE_ERROR instead of copying.
								if(this.isInternalStorage == true) {
									FileUtilities.copyFileInInternalStorage(this.context, cacheFile, destFile);
								} else if (FileUtilities.isEnoughFreeSpaceInExternalStorage(cacheFile) == true) {
									FileUtilities.copyFile(cacheFile, destFile);
								} else {
									AOSError error = AOSError.aosSystemError(new IOException("No space left on device"));
									error.setType(AOSErrorType.NO_FREE_SPACE_ERROR);
									task.setError(error);
								}
								
							} catch (IOException e) {
								e.printStackTrace();
								task.setError(AOSError.aosSystemError(e));
							}
						}
						// The caller's path is reported even when the copy failed; the task's
						// error tells the two apart.
						task.setDestination(sfft.getRealDestination());
					}
				} else if(sfft.kind().equals("backupfile")) {
					
					try {
						// The backup reply must hold either "error", which becomes a service
						// error, or "tempFileFullPath", which leads to a PUT; anything else is a
						// parsing error.
						JSONObject data = new JSONObject(sfft.getData());
						if(data.isNull("error") == false) {
							Log.i(TAG, "An error appeared");
							AOSServiceError serviceError = new AOSServiceError();
							serviceError.parse(sfft.getData());					
							task.setError(AOSError.aosServiceError(serviceError));						
							
						} else if(data.isNull("tempFileFullPath") == false) {
							String old_tmpPath = sfft.getHeder("X-TempFileFullPath");
							String tmpPath = data.getString("tempFileFullPath");
							long startPosition = data.getLong("tempFileSize");
							// The PUT inherits key, sender, tag and progress listener from the
							// backup task and is linked to it through setLinkedTask.
							StorageFileFeederTask putTask = createPutTask(sfft.getUri(), sfft.getDestination(), tmpPath, startPosition);
							putTask.setKey(sfft.getKey());
							putTask.setSender(sfft.getSender());
							putTask.setTag(sfft.getTag());
							putTask.setProgressListener(sfft.getProgressListener());
							sfft.setLinkedTask(putTask);
							
							Log.i(TAG, "Compare tmp path");
							if (old_tmpPath != null)
								Log.i(TAG, old_tmpPath);
							if (tmpPath!= null)
								Log.i(TAG, tmpPath);
							// A temp path that differs from the one sent, with zero bytes stored,
							// is read as an already finished backup: the PUT is completed with
							// fixed data, never started, and its xTemp entry dropped. Example:
							// sent "/t/a", reply "/t/b" with tempFileSize 0. Otherwise the new
							// path is recorded under the PUT URI and the upload starts.
							if((old_tmpPath != null && !tmpPath.equals(old_tmpPath)) && startPosition == 0) { 
								Log.i(TAG, "file already backed up - return PUT to UI");
								putTask.setData("{\"title\":\"Backup result\",\"text\":\"Backup successfully\"}");
								putTask.setStatus(DownloadTaskStatus.COMPLITED);
								Log.i(TAG, "Backup succesfull - remove from dictionary");
								Log.i(TAG, "key = "+putTask.getUri().toString());
								String val = xTemp.remove(putTask.getUri().toString());
								if(val != null)
									Log.i(TAG, "val = "+val);
								
							} else {
								Log.i(TAG, "file back up - run PUT");
								xTemp.put(putTask.getUri().toString(), tmpPath);
								Log.i(TAG, "key = "+putTask.getUri().toString());
								Log.i(TAG, "val = "+tmpPath);
								DM.startTask(putTask);
							}
						} else {
							Log.e(TAG, "Unexpected data appeared in results of backup command!");
							task.setError(AOSError.aosParsingError(new Exception("Unexpected data appeared in results of backup command!")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						task.setError(AOSError.aosParsingError(e));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(sfft.kind().equals("putfile")) {
					Log.i(TAG, "FILE PUT " + sfft.getUri().toString());
					Log.i(TAG, sfft.getData());
					String val;
					sfft.parse();
					if(sfft.error() == null) {
						Log.i(TAG, "Backup succesfull - remove from dictionary");
						Log.i(TAG, "key = "+sfft.getUri().toString());
						val = xTemp.remove(sfft.getUri().toString());
						if(val != null) Log.i(TAG, "val = "+val);
					} else {
						Log.i(TAG, "Backup error - stay in dictionary");
					}
				}
			}
			// INVALID is set before the listener runs, so the listener sees INVALID and the final
			// destination.
			task.setStatus(DownloadTaskStatus.INVALID);
			Log.i("Status finish", task.getUri().getPath() + " " + task.getStatus().toString());
			if(this.taskListener != null)
				this.taskListener.taskComplited((StorageFileFeederTask)task);
		}
	}
	
	@Override
	public void OnProgressChanged(DownloadTask task) {
		Log.i("ProgressChanged", task.getUri().getPath()+ " " + task.getBytesDownloaded());
		
		if(task.kind.equals("putfile") || task.kind.equals("downloadfile")) {
			AOSProgressListener listener = task.getProgressListener();
			if(listener != null) {
				
				listener.OnProgressChanged((AOSTask)task);
			}
		}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
	
	public void setTaskListener(AOSTaskListener taskListener) {
		this.taskListener = taskListener;
	}
	
	public AOSTaskListener getTaskListener() {
		return taskListener;
	}

	/**
	 * Passed straight to the cache manager; entries are kept or evicted as CacheManager decides.
	 */
	public void setCacheSize(long _size) {
		CM.setSize(_size);
	}
		
	public void clearCache() {
		CM.clearCache();
	}
	
	public String getCachePath() {
		return CM.getDirectory();
	}
	
	/**
	 * Delegates to the shared manager, so it applies to image downloads started by any user of
	 * that manager.
	 */
	public void cancelImageDownload() {
		DM.cancelImageDownload();
	}
	public boolean isClearEnabled() {
		return CM.isClearEnabled();
	}
	public void setClearEnabled(boolean isClearEnabled) {
		CM.setClearEnabled(isClearEnabled);
	}
	
	public boolean isInternalStorage(){
		return isInternalStorage;
	}
}
