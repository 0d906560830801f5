/*
 * Builds and starts HTTP requests for a storage web service and turns their completion into
 * listener callbacks. Each public operation creates a StorageServiceFeederTask through createTask,
 * which sets the URI, the method, an in-memory destination, a kind string and this object as
 * owner. startTask then hands the task to the shared DownloadManager. The manager reports back
 * through OnStatusChanged and OnProgressChanged. On completion the task parses its own response by
 * kind and is passed to the single AOSTaskListener. The exception is a login reply that names
 * another server: it switches the server URL and reruns the same task. Most endpoint URLs come
 * from ApiHelper, so its server URL is state shared across these requests.
 */
package com.lanlenex;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class StorageServiceFeeder implements DownloadTaskOwner {
	
	public static final String TAG = "StorageServiceFeeder";
	
	/**
	 * Shared singleton manager that runs every task started through startTask.
	 */
	private DownloadManager DM = null;
	/**
	 * Created in the constructor, so on Android it binds to the looper of the thread that built
	 * this feeder; handed to the download manager through getHandler().
	 */
	private Handler handler = null;
	/**
	 * Single receiver of finished tasks; when null, results are only logged.
	 */
	private AOSTaskListener taskListener = null;
 	
	public StorageServiceFeeder(){
		DM = DownloadManager.getInstance();
		handler = new Handler();
	}
	
	/**
	 * Each public operation only builds its task and starts it. The returned task is still
	 * running, and its result arrives later through the listener, not through the return value.
	 */
	public AOSTask Login(String _login, String _password){
		StorageServiceFeederTask t = createLoginTask(_login, _password);
		return startTask(t);
    }
    
	public AOSTask autoLogin() {
		StorageServiceFeederTask t = createAutoLoginTask();
		return startTask(t);
	}
	
	public AOSTask Logout(){
		StorageServiceFeederTask t = createLogoutTask();
		return startTask(t);
    }
     
	public AOSTask BoxList(boolean isNewDevice, boolean forceRenew){
		StorageServiceFeederTask t = createBoxListTask(isNewDevice, forceRenew);
		return startTask(t);
    }
	
	public AOSTask FolderList(String box, String path, String encKey, boolean recent){
		StorageServiceFeederTask t = createFolderList(box, path, encKey, recent);
		return startTask(t);
    }
	
	public AOSTask FileProperties(String box, String path, String encKey) {
		StorageServiceFeederTask t = createFileProperties(box, path, encKey);
		return startTask(t);
	}

	public AOSTask CopyLinks(String dstBox, String dstEncKey, String itemList){
		StorageServiceFeederTask t = createCopyLinksTask(dstBox, dstEncKey, itemList);
		return startTask(t);
    }
     
	public AOSTask CheckUpdates(String itemList){
		StorageServiceFeederTask t = createCheckUpdatesTask(itemList);
		return startTask(t);
    }
	
	public AOSTask NewFolder(String dst, String path, String encKey){
		StorageServiceFeederTask t = createNewFolderTask(dst, path, encKey);
		return startTask(t);
	}
	
	public AOSTask Search(String box, String path, String pattern){
		StorageServiceFeederTask t = createSearchTask(box,path,pattern);
		return startTask(t);
	}

	public AOSTask Share(String box, String path, String emails){
		StorageServiceFeederTask t = createShareTask(box,path,emails);
		return startTask(t);
	}
	
	public AOSTask UnShare(String box, String path){
		StorageServiceFeederTask t = createUnShareTask(box,path);
		return startTask(t);
	}
	
	public AOSTask Delete(String box, String itemList, String encKey){
		StorageServiceFeederTask t = createDeleteTask(box,itemList,encKey);
		return startTask(t);
	}
	
	/**
	 * Only final states are handled: COMPLITED and FAILURE. Every other status is only logged.
	 */
	@Override
	public void OnStatusChanged(DownloadTask task) {
		if (task == null) {
			Log.w(TAG, "task is null");
			return;
		}
		DownloadTaskStatus status = task.getStatus();
		Log.i(TAG,String.format("Status changed to %s for %s", status.toString(), task.getUri().toString()));
		if (status == DownloadTaskStatus.COMPLITED || status == DownloadTaskStatus.FAILURE){
			// Marked INVALID before handling; a login redirect below resets it to NEW so the
			// manager can run it again.
			task.setStatus(DownloadTaskStatus.INVALID);
			if (status == DownloadTaskStatus.COMPLITED) {
				// Only successful transfers are parsed; a FAILURE reaches the listener without
				// parse() being called.
				StorageServiceFeederTask ssft = (StorageServiceFeederTask)task;
				ssft.parse();		
			    if (ssft.kind().equals("login") && ssft.dataObject() != null&&ssft.dataObject().getUrl()!=null) {
					// login answered with another server: switch to it over https and retry
					ApiHelper.setServerUrl(ssft.dataObject().getUrl().replace("http:", "https:"));
					URI u = null;
					try {
						u = new URI(ApiHelper.getLoginCommand());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					ssft.setUri(u);
					ssft.setStatus(DownloadTaskStatus.NEW);
					startTask(ssft);
					Log.i(TAG, "LOGIN REDIRECT");
					return;
				}
			}
			Log.i(TAG,String.format("Status finisshed with %s for %s", status.toString(), task.getUri().toString()));
			// The cast holds because every task this owner starts is created by createTask.
			if (taskListener != null) {
				taskListener.taskComplited((StorageServiceFeederTask) task);
			}else{
				Log.w(TAG, "no listeners");
			}
		}
	}


	/**
	 * Progress is only logged; the listener hears nothing about partial downloads.
	 */
	@Override
	public void OnProgressChanged(DownloadTask task) {
		if (task == null) {
			Log.w(TAG, "task is null");
			return;
		}
		Log.i(TAG,String.format("progress changed to %s for %s", (""+task.getBytesDownloaded()), 
												 task.getUri().toString()));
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

	public void clearDownloadManager() {
		DM.clearDownloadManager();
	}
	
	/**
	 * A malformed address is only logged, which leaves the task's URI null; the task is still
	 * configured and returned.
	 */
	private StorageServiceFeederTask createTask(String _uri, HTTPMethods _method, String _kind){
		StorageServiceFeederTask task = new StorageServiceFeederTask();
		URI uri = null;
		try {
			uri = new URI(_uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		task.setUri(uri);
		task.setOwner(this);
		task.setHttpMethod(_method);
		task.setDestinationType(DestinationTypes.MEMORY);
		task.setKind(_kind);
		return task;
	}

	/**
	 * Sends the credentials as a form body, login=...&password=..., each value URL-encoded with
	 * the platform default charset. If building the body throws, the task carries no body.
	 */
	private StorageServiceFeederTask createLoginTask(String login, String password){
		StorageServiceFeederTask t = createTask(ApiHelper.getLoginCommand(), HTTPMethods.POST, "login");
		t.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		StringEntity params = null;
		try {
			params = new StringEntity(String.format("%s=%s&%s=%s", 
											"login", URLEncoder.encode(login), 
											"password", URLEncoder.encode(password)));
			
			t.setPostParameters(params);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}
	
	private StorageServiceFeederTask createLogoutTask(){
		return createTask(ApiHelper.getLogoutCommand(), HTTPMethods.POST, "logout");
	}

	/**
	 * Example: isNewDevice true and forceRenew true give "?isNewDevice=true&forceRenew=true"; only
	 * forceRenew gives "?forceRenew=true"; neither adds a query.
	 */
	private StorageServiceFeederTask createBoxListTask(boolean isNewDevice, boolean forceRenew){
		String url = ApiHelper.getListCommand();
		if (isNewDevice) {
			url += "?"+"isNewDevice"+"="+isNewDevice;
			if (forceRenew) {
				url+="&"+"forceRenew"+"="+forceRenew;
			}
		}else{
			if (forceRenew) {
				url += "?"+"forceRenew"+"="+forceRenew;
			}
		}
		return createTask(url, HTTPMethods.GET, "boxlist");
	}
	
	/**
	 * Box and path are joined as "/" + box + path before escaping: box "b" and path "/docs" give
	 * "/b/docs".
	 */
	private StorageServiceFeederTask createFolderList(String box, String path, String encKey, boolean recent){
		String uri = null;
		// A null key is sent as an empty value, "encKey=".
		if (encKey == null) {
			encKey = "";
		}
		if (recent) {
			// URLEncoder writes spaces as "+", so they are replaced with "%20": a key "a b" is
			// sent as "a%20b". recent only adds forceRenew=true ahead of the key.
			uri = String.format("%s%s?%s=true&%s=%s", ApiHelper.getListCommand(), ApiHelper.escape(String.format("/%s%s",box,path)), "forceRenew", "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		}else{
			uri = String.format("%s%s?%s=%s", ApiHelper.getListCommand(), ApiHelper.escape(String.format("/%s%s",box,path)), "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		}
		return createTask(uri,HTTPMethods.GET, "folderlist");
	}

	private StorageServiceFeederTask createFileProperties(String box, String path, String encKey) {
		if (encKey == null) {
			encKey = "";
		}
		String uri = String.format("%s%s?%s=%s", ApiHelper.getFilePropertiesCommand(), ApiHelper.escape(String.format("/%s%s",box,path)), "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		return createTask(uri,HTTPMethods.GET, "fileproperties");
	}

	private StorageServiceFeederTask createAutoLoginTask() {
		String uri = ApiHelper.getAutoLoginCommand();
		StorageServiceFeederTask t = createTask(uri,HTTPMethods.GET, "autologin");
		// Auto-login also carries the system locale as Accept-Language; see
		// addAcceptLanguageHeaderToTask.
		addAcceptLanguageHeaderToTask(t);
		return t;
	}
	
	/**
	 * Only the destination box goes into the URL; the items travel as the JSON body in UTF-8
	 * bytes, so itemList must not be null.
	 */
	private StorageServiceFeederTask createCopyLinksTask(String box, String encKey, String itemList){
		if (encKey== null) {
			encKey = "";
		}
		String uri = String.format("%s%s?%s=%s", ApiHelper.getCopyCommand(), ApiHelper.escape(String.format("/%s",box)), "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		StorageServiceFeederTask t = createTask(uri,HTTPMethods.POST, "copylinks");
		t.setContentType("application/json; charset=UTF-8");
		try {
			t.setPostParameters(new ByteArrayEntity(itemList.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return t;
	}
	
	private StorageServiceFeederTask createCheckUpdatesTask(String itemsList){
		String uri = ApiHelper.getUpdateCommand();
		StorageServiceFeederTask t = createTask(uri,HTTPMethods.POST, "checkupdates");
		t.setContentType("application/json; charset=UTF-8");
		try {
			// The text is turned into UTF-8 bytes through a StringEntity and EntityUtils, then
			// wrapped again as a byte entity.
			t.setPostParameters(new ByteArrayEntity(EntityUtils.toByteArray(new StringEntity(itemsList, "UTF-8"))));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	private StorageServiceFeederTask createNewFolderTask(String box, String path, String encKey){
		if (encKey == null) {
			encKey = "";
		}
		// Unlike the list calls, this one also sends prop=true ahead of the key.
		String uri = String.format("%s%s?prop=true&%s=%s", ApiHelper.getNewFolderCommand(), ApiHelper.escape(String.format("/%s%s",box,path)), "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		return createTask(uri,HTTPMethods.POST, "newfolder");
	}
	
	private StorageServiceFeederTask createSearchTask(String box, String path, String pattern){
		// The pattern is encoded like the keys, with spaces as %20; a null pattern makes
		// URLEncoder throw.
		String uri = String.format("%s%s?%s=%s", ApiHelper.getSearchCommand(), ApiHelper.escape(String.format("/%s%s",box,path)), "q", URLEncoder.encode(pattern).replace("+", "%20"));
		return createTask(uri,HTTPMethods.GET, "search");
	}
	
	private StorageServiceFeederTask createShareTask(String box, String path,String emails){
		// The email list is the request body, not a query parameter; only box and path form the
		// URL.
		String uri = String.format("%s%s", ApiHelper.getShareCommand(),ApiHelper.escape(String.format("/%s%s",box,path)));
		StorageServiceFeederTask t = createTask(uri,HTTPMethods.POST, "share");
		t.setContentType("application/json; charset=UTF-8");
		try {
			addAcceptLanguageHeaderToTask(t);
			t.setPostParameters(new StringEntity(emails));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return t;
	}

	private void addAcceptLanguageHeaderToTask(StorageServiceFeederTask t) {
		// Reads the system-wide configuration, not an app context. Example: language "en" and
		// country "US" give "en-US"; a locale without a country gives "en"; an empty language adds
		// no header.
		Locale currentLocale = Resources.getSystem().getConfiguration().locale;
		String language = currentLocale.getLanguage();
		if (language.length() > 0) {
			String country = currentLocale.getCountry();
			if (country.length() > 0) {
				String fullLanguageCode = String.format("%s-%s", language, country);
				t.addHeder("Accept-Language", fullLanguageCode);
			}else {
				t.addHeder("Accept-Language", language);
			}
		}
	}
	
	private StorageServiceFeederTask createUnShareTask(String box, String path){
		// Unshare is a plain GET on the share path with no body.
		String uri = String.format("%s%s", ApiHelper.getUnShareCommand(),ApiHelper.escape(String.format("/%s%s",box,path)));
		return createTask(uri,HTTPMethods.GET, "unshare");
	}
	
	private StorageServiceFeederTask createDeleteTask(String box, String itemList, String encKey){
		if (encKey== null) {
			encKey = "";
		}
		// As with copy, only the box is in the URL and the items to delete go as a UTF-8 JSON
		// body.
		String uri = String.format("%s%s?%s=%s", ApiHelper.getDeleteCommand(), ApiHelper.escape(String.format("/%s",box)), "encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		StorageServiceFeederTask deleteTask = createTask(uri,HTTPMethods.POST, "delete");
		deleteTask.setContentType("application/json; charset=UTF-8");
		try {
			deleteTask.setPostParameters(new ByteArrayEntity(itemList.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deleteTask;
	}
	
	private StorageServiceFeederTask createPushTask(){
			// The address comes from the lanlenex.push system property, falling back to a built-in
			// default; unlike the other tasks it does not go through ApiHelper.
			String uri = System.getProperty("lanlenex.push", "http://203.0.113.42/webr/mobile/notifications/1");
			StorageServiceFeederTask t = createTask(uri,HTTPMethods.GET, "push");
			t.setContentType("application/json;charset=utf-8");
		return t;
	}
	
	private AOSTask startTask(StorageServiceFeederTask task){
		// Any exception from the manager is only logged, and the task is returned anyway, so the
		// return value does not show whether the start worked.
		try {
			DM.startTask(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}
	
	public AOSTask GetPush(){
		StorageServiceFeederTask t =createPushTask();
		return startTask(t);
	}
	
}
