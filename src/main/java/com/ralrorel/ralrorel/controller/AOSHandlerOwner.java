/*
 * Reports whether an object's looper runs, and which Handler it offers.
 */
package com.ralrorel.ralrorel.controller;

import android.os.Handler;

public interface AOSHandlerOwner {
	public boolean isLoopInProgress();
	
	public Handler getHandler();

}
