/*
 * A process-wide singleton that routes download tasks onto three thread pools by task class and
 * kind(). Service tasks and "putfile" file tasks go to the service pool, "downloadfile" and
 * "backupfile" go to the important-file pool, and any other file kind goes to the small file pool.
 * Each pool gets its own bounded queue of 100. getInstance(Context) creates the instance on its
 * first call and keeps that first context. clearDownloadManager shuts down every pool and drops
 * the instance, so the next getInstance(Context) builds fresh pools.
 */
package com.lanlenex;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DownloadManager  {
	private static DownloadManager instance = null;
	
	private int poolSize = 2;
	private int maxPoolSize = 5;
	private long keepAliveTime = 10;
	private int queueSize = 100;
	private DownloadTaskPoolExecutor serviceThreadPool = null;
	private DownloadTaskPoolExecutor fileThreadPool = null;
	private DownloadTaskPoolExecutor importantFileThreadPool = null;
	private final ArrayBlockingQueue<Runnable> serviceQueue =
            new ArrayBlockingQueue<Runnable>(queueSize);
	private final ArrayBlockingQueue<Runnable> fileQueue =
            new ArrayBlockingQueue<Runnable>(queueSize);
	private final ArrayBlockingQueue<Runnable> importantFileQueue =
            new ArrayBlockingQueue<Runnable>(queueSize);
	
	private boolean useWiFiOnly = false;
	private boolean disableSyncInRoaming = false;
	
	private Context context = null;
	
	private DownloadManager(Context _context) {
		super();
		context = _context;
		Log.i("DM "+Thread.currentThread().getId(), "creatinon");
		serviceThreadPool = new DownloadTaskPoolExecutor(poolSize, maxPoolSize, keepAliveTime,
				TimeUnit.SECONDS, serviceQueue);
		// File pool: one core thread, at most two.
		fileThreadPool = new DownloadTaskPoolExecutor(1, 2, keepAliveTime,
				TimeUnit.SECONDS, fileQueue);
		importantFileThreadPool = new DownloadTaskPoolExecutor(poolSize, maxPoolSize, keepAliveTime,
				TimeUnit.SECONDS, importantFileQueue);
	}
	
	/**
	 * Once the instance exists, later calls ignore their context argument.
	 */
	public static  DownloadManager getInstance (Context _context) {
		if (instance  == null) {
			instance = new DownloadManager(_context);
		}
		return instance;
	}
	
	/**
	 * Returns null before the first getInstance(Context) or after clearDownloadManager.
	 */
	public static  DownloadManager getInstance () {
		return instance;
	}
	
	public static DownloadTask newTask() {
		return new DownloadTask();
	}
	
	/**
	 * Tasks that are neither StorageServiceFeederTask nor StorageFileFeederTask are never
	 * executed; only the pool counts are logged for them.
	 */
	public void startTask(DownloadTask task) throws Exception {
		Log.i("DM "+Thread.currentThread().getId(), "run");
		if(task instanceof StorageServiceFeederTask)
		{
			Log.w("startTask serviceThreadPool", task.getUri().toString());
			serviceThreadPool.execute(task);
		}
		else if(task instanceof StorageFileFeederTask)
		{
			if(task.kind().equals("downloadfile"))
			{
				Log.w("startTask importantFileThreadPool", task.getUri().toString());
				importantFileThreadPool.execute(task);
			}
			else if(task.kind().equals("backupfile"))
			{
				Log.w("startTask importantFileThreadPool", task.getUri().toString());
				importantFileThreadPool.execute(task);
			}
			else if(task.kind().equals("putfile"))
			{
				Log.w("startTask importantFileThreadPool", task.getUri().toString());

				serviceThreadPool.execute(task);
			}
			else {
				Log.w("startTask fileThreadPool", task.getUri().toString());
				fileThreadPool.execute(task);
				}
		}
		Log.d("serviceThreadPool", serviceThreadPool.getActiveCount()+"");
		Log.d("fileThreadPool",fileThreadPool.getActiveCount()+"");
		Log.d("importantFileThreadPool",
				importantFileThreadPool.getActiveCount()+"");
	}
	
	/**
	 * Tasks still queued are removed from the pool that startTask put them on.
	 */
	public void releaseTask(DownloadTask task) {
		if(task instanceof StorageServiceFeederTask)
			serviceThreadPool.remove(task);
		else if(task instanceof StorageFileFeederTask)
		{
			if(task.kind().equals("downloadfile") || task.kind().equals("backupfile"))
				importantFileThreadPool.remove(task);
			else if(task.kind().equals("putfile"))
				serviceThreadPool.remove(task);
			else 
				fileThreadPool.remove(task);
		}				
	}
	
	public void setUseWiFiOnly(boolean useWiFiOnly) {
		this.useWiFiOnly = useWiFiOnly;
	}

	public boolean isUseWiFiOnly() {
		return useWiFiOnly;
	}

	public void setDisableSyncInRoaming(boolean disableSyncInRoaming) {
		this.disableSyncInRoaming = disableSyncInRoaming;
	}

	public boolean isDisableSyncInRoaming() {
		return disableSyncInRoaming;
	}

	public Context getApplicationContext() {
		return context;
	}
	
	/**
	 * Only tasks still waiting in fileQueue are cancelled and removed, and tasks on the other two
	 * pools are untouched. Removing entries during this loop works because ArrayBlockingQueue
	 * iterators are weakly consistent.
	 */
	public void cancelImageDownload() {
		for (Runnable task : fileQueue) {
			((DownloadTask)task).cancel();
			fileThreadPool.remove(task);
		}
	
	}
	
	/**
	 * Afterwards getInstance() returns null until getInstance(Context) is called again.
	 */
	public void clearDownloadManager() {
		serviceThreadPool.shutdown();
		fileThreadPool.shutdown();
		importantFileThreadPool.shutdown();
		
		instance = null;
	}
	
}
