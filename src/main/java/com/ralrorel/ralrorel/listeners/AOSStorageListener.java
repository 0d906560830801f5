/*
 * Two AOSListener callbacks, BoxUpdated and StorageUpdated, each handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSStorageListener extends AOSListener {
	void BoxUpdated(AOSTask task);
	void StorageUpdated(AOSTask task);
}
