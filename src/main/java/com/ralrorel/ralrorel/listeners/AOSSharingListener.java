/*
 * Two AOSListener callbacks, Shared and UnShared, each handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSSharingListener extends AOSListener {
	void Shared(AOSTask task);
	void UnShared(AOSTask task);
}
