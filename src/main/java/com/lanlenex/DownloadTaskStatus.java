package com.lanlenex;

// Enumerates status of DownloadTask.
public enum DownloadTaskStatus {
	/** Task created, but download doesn't start. */
	NEW,
	/** Task is put in queue */
	QUEUED,
   /** Task is in progress */
   IN_PROGRESS,
   /** Task completed successfully. */
   COMPLITED,
   /** Some error occured */
   FAILURE,
   /** This status means that DownloadTask
    * doesn't connected to downloading. */
   INVALID
}
