/*
 * Builds endpoint URLs for the mobile storage API by joining a mutable host and suffix with an
 * operation name. It also holds the request parameter names, content types and date patterns used
 * with those requests. setServerUrl replaces both host and suffix, so every get...Command call
 * made afterwards points at the new server. Until then, calls use baseHost plus baseSufix. The
 * class also escapes file paths for URLs, shifts UTC dates into local time and creates
 * SimpleDateFormat instances.
 */
package com.lanlenex;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ApiHelper {

	/**
	 * The host comes from the lanlenex.host system property, falling back to the built-in URL when
	 * that property is unset.
	 */
	public static final String baseHost = System.getProperty("lanlenex.host", "https://mobileapi.storage.example");
	public static final String baseSufix = "/mobile/v1/";

	/**
	 * Mutable statics read by every command builder; setServerUrl overwrites both.
	 */
	public static String host = baseHost;
	public static String sufix = baseSufix;


	public static class BoxKinds {
		public static final String SYNC = "sync";
		public static final String PINNED = "pinned";
		public static final String UPDATE = "update";
		public static final String BACKUP = "backup";
		public static final String FILESYSTEM = "filesystem";
	}

	public static final String loginOperation = "login";
	public static final String autoLoginOperation = "autologin";
	public static final String logoutOperation = "logout";
	public static final String listOperation = "list";
	public static final String filePropertiesOperation = "prop";
	public static final String downloadOperation = "recv";
	public static final String downloadImageOperation = "img";
	public static final String copyOperation = "link";
	public static final String searchOperation = "search";
	public static final String newFolderOperation = "create";
	public static final String updateOperation = "updates";
	public static final String backupOperation = "backup";

	public static final String deleteOperation = "delete";
	public static final String shareOperation = "share";
	public static final String unShareOperation = "unshare";

	public static final String SHORTDATEFORMAT = "yyyy-MM-dd";
	public static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIMEDATEFORMAT = "yyyy-MM-dd'T'hh:mm";

	public static final String formUTF8ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
	public static final String jsonContentType = "application/json; charset=UTF-8";
	public static final String jsonResponceContentType = "application/json;charset=utf8";
	
	public static final String autoLoginAnswerTitle = "autoLoginURL";

	public static final String loginParam = "login";
	public static final String passwordParam = "password";
	public static final String searchParam = "q";
	public static final String encKeyParam = "encKey";
	public static final String forceRenewParam = "forceRenew";
	public static final String isNewDeviceParam = "isNewDevice";
	public static final String widthParam = "w";
	public static final String heightParam = "h";
	public static final String versionParam = "version";
	public static final String scaleParam = "scale";
	public static final String enlargeParam = "enlarge";

	
	public static String getCommandPrefix () {
		return host + sufix;
	}
	
	public static String getLoginCommand () {
		return getCommandPrefix () + loginOperation;
	}
	
	public static String getAutoLoginCommand () {
		return getCommandPrefix () + autoLoginOperation;
	}
	
	public static String getLogoutCommand () {
		return getCommandPrefix () + logoutOperation;
	}
	
	public static String getListCommand () {
		return getCommandPrefix () + listOperation;
	}

	public static String getDownloadCommand () {
		return getCommandPrefix () + downloadOperation;
	}
	
	public static String getDownloadImageCommand () {
		return getCommandPrefix () + downloadImageOperation;
	}
	
	public static String getFilePropertiesCommand () {
		return getCommandPrefix () + filePropertiesOperation;
	}

	public static String getCopyCommand () {
		return getCommandPrefix () + copyOperation;
	}
	
	public static String getUpdateCommand () {
		return getCommandPrefix () + updateOperation;
	}
	
	public static String getBackupCommand () {
		return getCommandPrefix () + backupOperation;
	}
	
	public static String getNewFolderCommand () {
		return getCommandPrefix () + newFolderOperation;
	}
	
	public static String getSearchCommand () {
		return getCommandPrefix () + searchOperation;
	}
	
	public static String getShareCommand () {
		return getCommandPrefix () + shareOperation;
	}
	
	public static String getUnShareCommand () {
		return getCommandPrefix () + unShareOperation;
	}
	
	public static String getDeleteCommand () {
		return getCommandPrefix () + deleteOperation;
	}

	/**
	 * Backslashes become slashes, the path is split on "/" with empty segments dropped, each
	 * segment is URL-encoded, and the segments are rejoined with a leading slash. For example, "a
	 * b\c/" gives the tokens "a b" and "c", which produce "/a%20b/c". URLEncoder turns spaces into
	 * "+", and the replace changes those to %20; a literal "+" is already encoded as %2B, so it is
	 * unaffected. An empty path returns "".
	 */
	public static String escape(String path) {
			 StringTokenizer st = new StringTokenizer(path.replace("\\","/"),"/");

			 StringBuilder sb = new StringBuilder();

			 while(st.hasMoreTokens()){
				 sb.append("/");
				 sb.append(URLEncoder.encode(st.nextToken()).replace("+","%20"));
			 }
			 
			 return sb.toString();
	}
	
	/**
	 * Moves the instant forward by the default zone's raw offset, plus its DST savings when the
	 * unshifted date falls in daylight time. Both amounts are converted to hours by integer
	 * division. For example, in a UTC+2 zone with one hour of summer DST, 10:00 becomes 13:00.
	 */
	public static Date convertGreenwichToLocal(Date utcDate) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(utcDate);
			
			TimeZone tz = TimeZone.getDefault();
			
			int utc_bias = tz.getRawOffset() / 3600000;
			
			if (tz.useDaylightTime()) {
				if (tz.inDaylightTime(cal.getTime())) {
					utc_bias += tz.getDSTSavings() / 3600000;
				}
			}
			
			cal.add(Calendar.HOUR, utc_bias);
			
			return cal.getTime();
		}
	
	public static void setServerUrl (String url) {
		host = url;
		if (host.endsWith("/"))
			sufix = "";
		else
			sufix = "/";
	}
	
	/**
	 * A new instance is created on each call, so callers never share one mutable formatter. This
	 * differs from getDateFormater only in pinning the zone to UTC; getDateFormater uses the
	 * device's default zone.
	 */
	public static SimpleDateFormat getUTCDateFormater() {
		SimpleDateFormat df = new SimpleDateFormat(DATEFORMAT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}
	
	public static SimpleDateFormat getDateFormater() {
		return new SimpleDateFormat(DATEFORMAT);
	}
}
