package com.lanlenex;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Front door of the SDK: every request goes through a feeder, and the returned task is tracked in
 * tasks until its completion callback arrives here, then forwarded to taskListener.
 */
public class AOSManager implements AOSTaskListener {
	public static final String TAG="AOSManager";
	private StorageServiceFeeder serviceFeeder=null;
	private StorageFileFeeder fileFeeder=null;
	private AOSTaskListener taskListener=null;
	/**
	 * Holds the tasks still running; each access below is guarded by synchronized(this).
	 */
	private Vector<AOSTask> tasks=new Vector<AOSTask>();
	
	public AOSManager(Context _context, long _cacheSize) {
		/**
		 * \defgroup online Online methods
		 * @{
		 * @}
		 * \defgroup saf Storage Access Framework
		 * @{
		 * @}
		 * \defgroup fs File System Framework
		 * @{
		 * @}
		 */
		DownloadManager.getInstance(_context);
		// Both feeders report completion back to this manager, so the manager has to be registered
		// as their listener before any task is started.
		serviceFeeder=new StorageServiceFeeder();
		serviceFeeder.setTaskListener(this);
		fileFeeder=new StorageFileFeeder(_context, _cacheSize);
		fileFeeder.setTaskListener(this);
	};
		
	/** \ingroup online
	 * Used to authorize the user.
	 * \param[in] _login E-mail address or Ralrorel ID of the user.
	 * \param[in] _password Password to access the account.
	 * \return Task to track the status, bind listeners or abort/cancel/restart. If there is an error, it will be bound to the Task object
	 */
	public AOSTask Login(String _login, String _password) {
		AOSTask _task=serviceFeeder.Login(_login, _password);
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * This function does not require authorization and can be used for background synchronization.
	 */
	public AOSTask autoLogin() {
		AOSTask _task=serviceFeeder.autoLogin();
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * Logs the user out.
	 */
	public AOSTask Logout() {
		AOSTask _task=serviceFeeder.Logout();
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * Returns information about the storage and names of the boxes.
	 */
	public AOSTask BoxList(boolean isNewDevice, boolean forceRenew) {
		AOSTask _task=serviceFeeder.BoxList(isNewDevice,forceRenew);
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * Returns list of folders and files located at the path
	 */
	public AOSTask FolderList(String _box, String _path, String _encKey,boolean forceRenew) {
		AOSTask _task=serviceFeeder.FolderList(_box, _path, _encKey,forceRenew);
		// The box name is set on the task after the feeder creates it, so listeners can tell which
		// box a result belongs to.
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * Returns fresh object's properties
	 */
	public AOSTask FileProperties(String _box, String _path, String _encKey) {
		AOSTask _task=serviceFeeder.FileProperties(_box, _path, _encKey);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
	}
	/** \ingroup online
	 * Copies a set of items from one folder to the another in the same box.
	 */
	public AOSTask CopyLinks(String _box, String _encKey, String ItemList) {
		AOSTask _task=serviceFeeder.CopyLinks(_box, _encKey, ItemList);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
	}	
	/** \ingroup saf
	 * Downloads the specified version of the requested file into the destination path. Progress events will be generated.
	 * \param[in] _box The file's box
	 * \param[in] _path The path to the AOSRegularFile object
	 * \param[in] _curver If empty, the current file version will be used.
	 * \param[in] _destination The destination path to put the downloaded file.
	 * \param[in] _size Size of the file
	 * \param[in] _encKey Crypto key in base 64 for encrypted files
	 * \param[in] _progressListener Callback to track the download progress.
	 */
	public AOSTask DownloadFile(String _box, String _path, String _curver, String _destination, long _size,String _encKey, AOSProgressListener _progressListener) {
		Log.i(TAG,String.format("DownloadFile(%s, %s, %s, %s)", _box,  _path,  _curver,  _destination));
		AOSTask _task=fileFeeder.DownloadFile(_box, _path, _curver, _destination, _size,_encKey, _progressListener);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
	}
	/**
	 * Returns straight from the feeder's cache without creating or tracking a task.
	 */
	public String getFileFromCache(String _box, String _path, String _curver, String _destination, long _size, String _encKey) {
		return fileFeeder.getFileFromCache(_box,_path,_curver,_destination,_size,_encKey);
	}
	/** \ingroup saf
	 * Backs up the given file
	 * \param[in] _box The file's box
	 * \param[in] _path The path to the AOSRegularFile object.
	 * \param[in] _source Source file path
	 * \param[in] _progressListener Callback to track the download progress.
	 */
	public AOSTask BackupFile(String _box, String _path, String _source, AOSProgressListener _progressListener) {
		Log.i(TAG,"BackupFile "+_box+_path+" "+_source);
		AOSTask _task=fileFeeder.BackupFile(_box, _path, _source, _progressListener);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
	}
	public AOSTask DownloadImage(String _box, String _path, int _width, int _height, String _scale, String _curver,boolean _persistent, boolean _enlarge) {
		AOSTask _task=fileFeeder.DownloadImage(_box,_path,_width,_height,_scale,_curver,_persistent,_enlarge);
		_task.setBoxName(_box );
		addTask(_task);
		return _task;
	}
	public String getFileFromCache(String _box, String _path, int _width, int _height, String _scale, String _curver,boolean _persistent, boolean _enlarge) {
		return	fileFeeder.getFileFromCache(_box, _path, _width, _height, _scale, _curver, _persistent, _enlarge);
	}
	/**
	 * Requests updates for the given json
	 */
	public AOSTask CheckUpdates(String _json) {
		AOSTask _task=serviceFeeder.CheckUpdates(_json);
		addTask(_task);
		return _task;
	}
    public AOSTask NewFolder(String _box, String _path, String _encKey) {
    	Log.w(TAG,String.format("NewFolder(%s, %s)", _box,  _path));
		AOSTask _task=serviceFeeder.NewFolder(_box, _path, _encKey);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
    }
    public AOSTask Search(String _box, String _path,String whatToSearch) {
		AOSTask _task=serviceFeeder.Search(_box, _path, whatToSearch);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
    }
    public AOSTask Share(String _box, String _path,String _toWhomEmails) {
		AOSTask _task=serviceFeeder.Share(_box, _path, _toWhomEmails);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
    }    
    public AOSTask UnShare(String _box, String _path) {
		AOSTask _task=serviceFeeder.UnShare(_box, _path);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
    }    
    public AOSTask Delete(String _box, String ItemList,String _encKey) {
		AOSTask _task=serviceFeeder.Delete(_box, ItemList, _encKey);
		_task.setBoxName(_box);
		addTask(_task);
		return _task;
    }
    
    //AOSTaskListener
	@Override
	public void taskComplited(AOSTask task) {
		// Called when a tracked task finishes; a linked task is registered before the finished one
		// is removed, so the follow-up is tracked at the moment it takes over.
		Log.i(TAG,String.format("task completed kind is %s",task.kind()));
		if (task.getLinkedTask()!=null) {
			Log.i(TAG,"linked task detected "+task.getLinkedTask().kind());
			addTask(task.getLinkedTask());
		}
		removeTask(task);	
		enumerateTasks();
		// With no listener set the result is only logged and then dropped.
		if (taskListener!=null) {
			taskListener.taskComplited(task);
		}
		else {
			Log.i(TAG,"no task listener");
		}
		/*
		 * TASK LOG
		 */
		
		DownloadTask aTask=((DownloadTask)task);
		String sufixuri=aTask.getUri().toString();
		// Keeps only the part of the URI after the last ApiHelper.sufix; if that marker is
		// missing, lastIndexOf gives -1 and the substring starts at sufix.length() - 1.
		int indexsufixuri=sufixuri.lastIndexOf(ApiHelper.sufix);
		sufixuri=sufixuri.substring(indexsufixuri+ApiHelper.sufix.length(), sufixuri.length());
		long ctime=System.currentTimeMillis();
		// A zero start time would make the logged phase durations span the whole epoch, so the
		// current time is used instead and those phases log as zero.
		if (aTask.timeStartTask==0) {//start time was never recorded
			aTask.timeStartTask=ctime;
			aTask.timeServerResponse=ctime;
		}
		// Logs the total time, then the queued, server and post-response phases, e.g. created at
		// 1000, started at 1200, response at 1700, now 1900 gives "900 ... 200 500 200".
		Log.d("TASKLOG",ctime-aTask.timeStartCreationTask+" "+aTask.getHttpMethod()+"/"+aTask.kind()+" "+(aTask.timeStartTask-aTask.timeStartCreationTask)+" "+(aTask.timeServerResponse-aTask.timeStartTask)+" "+(ctime-aTask.timeServerResponse)+"  -   "+sufixuri+"      |    |     |    |"+aTask.timeStartCreationTask+"|"+aTask.timeStartTask+"|"+aTask.timeServerResponse+"|"+ctime);
	}
	
	/**
	 * Only aborts the tasks; whether they are removed from tasks depends on their completion
	 * callbacks.
	 */
	public void abortAllTasks() {
		Log.i(TAG,"abortAllTasks()");
		synchronized(this) {
			for (AOSTask task : tasks) {
				Log.i(TAG,"httpC ABORT  "+(task.kind()+" "+task.state()));
				task.abort();
			}
		}
	}
	
	private void enumerateTasks() {
		Log.i(TAG,"enumerateTasks()");
		synchronized(this) {
			for (AOSTask task : tasks) {
				Log.i(TAG,(task.kind()+" "+task.state()));
			}
		}
	}
	
	/**
	 * The creation timestamp is set on a task that is already in the list, so TASKLOG measures
	 * from registration; the cast again requires a DownloadTask.
	 */
	private boolean addTask(AOSTask _task) {
		synchronized(this) {
			boolean addResult=tasks.add(_task);
			((DownloadTask)_task).timeStartCreationTask=System.currentTimeMillis();
			return addResult;
		}
	}
	
	private boolean removeTask(AOSTask _task) {
		synchronized(this) {
			return tasks.remove(_task);
		}
	}
	
	/** 
	 * @param taskListener : taskListener to set
	 */
	public void setTaskListener(AOSTaskListener taskListener) {
		this.taskListener = taskListener;
	}
	/**
	 * @return the taskListener
	 */
	public AOSTaskListener getTaskListener() {
		return taskListener;
	}	

	public void setUseWiFiOnly(boolean _flag) {
		DownloadManager.getInstance().setUseWiFiOnly(_flag);
	}
	
	public void setDisableSyncInRoaming(boolean _flag) {
		DownloadManager.getInstance().setDisableSyncInRoaming(_flag);
	}
	
	public void setCacheSize(long _size) {
		fileFeeder.setCacheSize(_size);		
	}
	
	public void clearCache() {
		fileFeeder.clearCache();		
	}	
	
	public String getCachePath() {
		return fileFeeder.getCachePath();				
	}
	
	public void clearManager() {
		serviceFeeder.clearDownloadManager();		
	}

	public void cancelImageDownload() {
		fileFeeder.cancelImageDownload();
	}
	public boolean  isClearEnabled() {
		return fileFeeder.isClearEnabled();
	}
	public void setClearEnabled(boolean isClearEnabled) {
		 fileFeeder.setClearEnabled(isClearEnabled);
	}
	/**
	 * Unlike the other requests, this task is not added to tasks, so abortAllTasks does not reach
	 * it and no creation timestamp is set.
	 */
	public AOSTask GetPush() {
		return serviceFeeder.GetPush();
	}
	public boolean  isInternalStorage() {
		return  fileFeeder.isInternalStorage();
	}

	/**
	 * Shuts down the pool of the shared client, then calls getHttpClientInstance(true) so that
	 * later requests get a fresh client; the local assignment itself is unused.
	 */
	public void shootdownConnections()
	{
	DefaultHttpClient _HttpClient = DownloadTask.getHttpClientInstance(false);
	if ( _HttpClient  !=null)
	  { ClientConnectionManager _HttpConnectionManager = _HttpClient.getConnectionManager();
         if (_HttpConnectionManager != null)
        {
	    _HttpConnectionManager.closeExpiredConnections();
        _HttpConnectionManager.shutdown();
        }
	  }
	_HttpClient=DownloadTask.getHttpClientInstance(true);
	}

}
