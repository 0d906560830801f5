/*
 * Callback interface told when a task completes, receiving the task itself.
 */
package com.lanlenex;

/**
 * \addtogroup listeners Callbacks
 * @{
 */
public interface AOSTaskListener extends AOSListener {
	void taskComplited(AOSTask _task);
}
/**
 * @}
 */
