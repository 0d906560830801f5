/*
 * Lets a presenter prepare, expose and handle an Android Menu, items addressed by id.
 */
package com.ralrorel.ralrorel.listeners;

import android.view.Menu;

public interface IMenuPresenter {
	boolean onPrepareMenu();
	Menu getMenu();
	boolean clickMenuItem(int id);
}
