package com.lanlenex;

import android.os.Handler;

/**
 * Callback interface for task events, delivered through the returned handler.
 */
public interface DownloadTaskOwner {
	/** Called when status of task was changed*/
	public void OnStatusChanged(DownloadTask task);
	/** Called when progress of task was changed
	 * (by some amount of uploaded/downloaded bytes). */
	public void OnProgressChanged(DownloadTask task);
	/** Returns handler, which used to process
	 * OnStatusChanged and OnProgressChanged on correct thread*/
	public Handler getHandler();
}
