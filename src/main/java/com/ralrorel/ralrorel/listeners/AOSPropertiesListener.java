/*
 * One AOSListener callback, PropertiesUpdated, handed the AOSTask concerned.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSPropertiesListener extends AOSListener {
	void PropertiesUpdated(AOSTask task);
}
