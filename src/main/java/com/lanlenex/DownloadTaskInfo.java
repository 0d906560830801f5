package com.lanlenex;

import java.net.URI;

/**
 * Read-only view of a task's progress and result.
 */
public interface DownloadTaskInfo {
	/**Returns number of bytes, downloaded by DownloadTask.*/
	public long getBytesDownloaded();

	/**Returns destination of result */
	public String getDestination();

	/**Returns status of DownloadTask.*/
	public DownloadTaskStatus getStatus();

	/**Returns URI of DownloadTask.*/
	public URI getUri();
	
	/** Reference for original owner of the task */
	public DownloadTaskOwner getOwner();
	
	/** JSon result */
	public String getData();
}
