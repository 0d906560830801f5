/*
 * Single callback handed an AOSTask; unlike its sibling listeners it does not extend AOSListener.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSTask;

public interface AOSAutoLoginListener {
	void autoLoginCompleted(AOSTask task);
}
