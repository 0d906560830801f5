/*
 * String constants naming each kind of operation, one per operation, in a form that can be
 * compared with what a task's kind() returns.
 */
package com.lanlenex;

public class AOSTaskKinds {
	/**
	 * Each value is a distinct lowercase word, so kinds compare with equals.
	 */
	public static final String BACKUPFILE="backupfile";
	public static final String PUTFILE="putfile";
	public static final String COPYLINKS="copylinks";
	public static final String NEWFOLDER="newfolder";
	public static final String PUSH="push";
	public static final String SHARE="share";
	public static final String UNSHARE="unshare";
	public static final String SEARCH="search";
	public static final String DELETE="delete";
	public static final String DOWNLOADFILE="downloadfile";
	public static final String DOWNLOADIMAGE="downloadimage";
	public static final String CHECKUPDATES="checkupdates";
	public static final String FILEPROPERTIES="fileproperties";
	public static final String FOLDERLIST="folderlist";
	public static final String BOXLIST="boxlist";
	public static final String LOGIN="login";
	public static final String AUTOLOGIN="autologin";
	public static final String LOGOUT="logout";
}
