/*
 * Two AOSListener callbacks, Created and Deleted, each handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSNewFolderListener extends AOSListener {
	void Created(AOSTask task);
	void Deleted(AOSTask task);
}
