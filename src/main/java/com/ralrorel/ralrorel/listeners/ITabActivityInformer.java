/*
 * Lets a caller ask an implementer for its tab title and refreshing state.
 */
package com.ralrorel.ralrorel.listeners;

public interface ITabActivityInformer {
	String getTabTitle();
	
	boolean IsRefreshing();
}
