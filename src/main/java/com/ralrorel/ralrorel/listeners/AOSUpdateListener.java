/*
 * One AOSListener callback, Updated, handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSUpdateListener extends AOSListener {
	void Updated(AOSTask task);
}
