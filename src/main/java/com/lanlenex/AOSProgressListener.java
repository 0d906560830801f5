/*
 * Callback interface through which a task reports changes in its progress.
 */
package com.lanlenex;

/**
 * \addtogroup listeners Callbacks
 * @{
 */
public interface AOSProgressListener extends AOSListener {
	void OnProgressChanged(AOSTask _task);
}
/**
 * @}
 */
