/*
 * A single no-argument callback, fired when an observed state changes.
 */
package com.ralrorel.ralrorel.listeners;

public interface StateListener
{
	public void OnStateChanged();
}
