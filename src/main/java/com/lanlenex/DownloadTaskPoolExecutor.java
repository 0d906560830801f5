/*
 * Adds no behaviour to ThreadPoolExecutor: the constructor passes each pool setting straight
 * through, so pool sizes, keep-alive and the queue are chosen by whoever constructs it.
 */
package com.lanlenex;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that runs DownloadTasks for DownloadManager.
 */
public class DownloadTaskPoolExecutor extends ThreadPoolExecutor {

	public DownloadTaskPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
