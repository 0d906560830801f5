/*
 * Declares two callbacks, authFailed and authUpdate, each handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSAuthListener extends AOSListener {
	void authFailed(AOSTask task);
	void authUpdate(AOSTask task);
}
