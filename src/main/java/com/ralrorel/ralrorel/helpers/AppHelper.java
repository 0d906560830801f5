/*
 * Static helpers used across the app. They hold key names and the camera folder paths, map task
 * errors to messages, show toasts, check email addresses, and share links by clipboard or email.
 * They also return to the login screen and remove duplicate camera photos found by MD5. Both
 * sharing helpers read a links holder from a finished task and show the same message when it is
 * empty. deleteCloneFile hashes through getMD5Checksum, which builds on createChecksum.
 */
package com.ralrorel.ralrorel.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.lanlenex.AOSError;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSLinksHolder;
import com.lanlenex.AOSTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AppHelper {

	public static final int SPLASH_DISPLAY_LENGHT = 500;
	public static final int MESSAGE_DURATION = 1000;

	public static final String LOGIN = "Login";
	public static final String PASSWORD = "Password";
	public static final String RESTART = "Restart";
	public static final String VERSION = "version";
	public static final String APP_STARTED = "AppStarted";

	public static final String LISTFOLDERS_FIRST = "ListFoldersFirst";
	public static final String STORAGE_SIZE = "StorageSize";
	public static final String FREE_SPACE = "FreeSpace";
	public static final String CACHE_SIZE = "CacheSize";
	public static final String MAGIC_BOX = "MagicBox";
	public static final String MAGIC_BOX_DISPLAY_NAME = "MagicBoxDisplayName";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String APP_STATE = "AppState";
	public static final String APP_BOX = "AppBox";
	public static final String APP_PATH = "AppPath";
	
	public static final String PHOTO_SYNC = "PhotoSync";
	public static final String DISABLESYNC_INROAMING = "DisableSyncInRoaming";

	public static final String FIRST_RUN  = "FirstRun";
	public static final String SHOW_TUTORIAL  = "ShowTutorial";
	public static final String FIRST_SHOW_TUTORIAL  = "FirstShowTutorial";
	
	public static final String PHOTO_SYNC_RUN = "PhotoSyncRun";
	public static final String USE_WIFIONLY = "UseWiFiOnly";
	/**
	 * Pattern for dates and times with a literal T between date and time and no zone part.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String SIGNIN_AUTOMATIC = "SineInAutomaticaly";

	/** The magic cam roll directory **/
	private static final File MNT_SDCARD_DCIM = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/** The camera subfolder **/
	private static final File MNT_SDCARD_DCIM_CAMERA = new File(
			MNT_SDCARD_DCIM,
			"Camera");

	protected AppHelper() {
		// Exists only to defeat instantiation.
	}

	/**
	 * The Camera folder inside the shared DCIM directory, resolved once when the class loads.
	 */
	public static String getCameraDir() {
		return MNT_SDCARD_DCIM_CAMERA.getAbsolutePath();
	}

	public static String getDCIMDir() {
		return MNT_SDCARD_DCIM.getAbsolutePath();
	}

	public static String generateMessageFromError(final Context _context,
			final AOSError _error) {
		String msg;
		// Each error type maps to a localized string; server and service errors add a space and
		// the HTTP or service code, e.g. an HTTP error of 500 adds " 500".
		switch (_error.getType()) {
		case CONNECTION_ERROR:
			msg = _context.getString(R.string.connection_problem);
			break;
		case SERVER_ERROR:
			msg = _context.getString(R.string.server_error) + " "
					+ _error.getHttpError();
			break;
		case SERVICE_ERROR:
			msg = _context.getString(R.string.service_error) + " "
					+ _error.getServiceError().getCode();
			break;
		case SYSTEM_ERROR:
			msg = _context.getString(R.string.system_error);
			break;
		case FORBIDDEN_CONNECTION_ERROR:
			msg = _context.getString(R.string.forbidden_error);
			break;
		case INTERRUPTED_TASK_ERROR:
			msg = _context.getString(R.string.operation_caceled);
			break;
		// Any type not listed gets the generic unknown-error text.
		default:
			msg = _context.getString(R.string.unknown_error);
			break;

		}
		return msg;
	}

	/**
	 * Every overload ends in the three-argument form, which logs the context and message, then
	 * shows a toast with MESSAGE_DURATION unless a duration is given.
	 */
	public static void showMessage(final Context _context, final int stringResource) {
		AppHelper.showMessage(_context, 
				_context.getString(stringResource), 
				AppHelper.MESSAGE_DURATION);
	}
	
	public static void showMessage(final Context _context, final String _message) {
		AppHelper.showMessage(_context, _message, AppHelper.MESSAGE_DURATION);
	}
	
	public static void showMessage(final Context _context, final String _message, final int duration) {
		Log.i("SHOW TOAST ", _context.toString() + " " + _message);
		Toast.makeText(_context, _message, duration).show();
	}

	public static String showInputDialog(final Context _context,
			final String _title, final String _message) {

		return null;
	}

	/** The regex pattern for the email address 
	 * 
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/** Checks if the string contains valid email address
	 * @param email the string to check
	 * @return true if the string is valid email address, false otherwise 
	 */
	public static boolean isValidEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	
	/**
	 * Function copies links of the current selected item.
	 */
	@SuppressWarnings("deprecation")
	public static void copyLinksToClipboard(android.app.Activity context, AOSTask task, boolean isMultiselect) {
		// The older text-only ClipboardManager, hence the deprecation suppression.
		ClipboardManager ClipMan = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// The task must hold a links holder; the link count picks the toast: none, one or several.
		AOSLinksHolder linksHolder = (AOSLinksHolder)task.dataObject();
		ArrayList<AOSLinksHolder.Link> links = linksHolder.getLinks();
		
		if (links.size() == 0){
			AppHelper.showMessage(context, R.string.canNotObtainLinks);
		} else {
			if (links.size() == 1)
				AppHelper.showMessage(context, R.string.link_copied);
			else 
				AppHelper.showMessage(context, R.string.links_copied);
			
			StringBuilder sb = new StringBuilder();
			// Multiselect copies a labelled block per link, separated by a blank line; otherwise
			// only the first link's URI is copied.
			if (isMultiselect){
				for (int i = 0; i < links.size(); i++){
				sb.append(String.format(context.getString(R.string.this_is_the_link_to), links.get(i).path));
				sb.append("\n");
				sb.append(links.get(i).uri);
				sb.append("\n");
				sb.append("\n");
				}
			} else {
				sb.append(links.get(0).uri);
			}
			
			// Replaces whatever text the clipboard held.
			ClipMan.setText(sb.toString());
		}
	}
	
	
	/**
	 * Function prepares a new intent for sending email.
	 */
	public static Intent prepareEmailIntent(Activity context, AOSTask task, boolean isMultiselect) {
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		AOSLinksHolder linksHolder = (AOSLinksHolder)task.dataObject();
		ArrayList<AOSLinksHolder.Link> links = linksHolder.getLinks();

		int n = links.size();
		// An empty list shows a toast and returns null, so callers must check before starting the
		// intent.
		if (n == 0) {
			AppHelper.showMessage(context, R.string.canNotObtainLinks);
			return null;
		} else {
			
			StringBuilder sb = new StringBuilder();
			
			sb.append(context.getString(R.string.hi)); 
			sb.append("\n");
			// The body is a greeting, then for each link a path line, a URI line and a blank line;
			// two links give the greeting plus two such blocks.
			for (int i = 0; i < n; i++){
				sb.append(String.format(context.getString(R.string.this_is_the_link_to), links.get(i).path));
				sb.append("\n");
				sb.append(String.format("%s", links.get(i).uri));
				sb.append("\n");
				sb.append("\n");
			}
						
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

			// The subject is generic for multiselect, otherwise it names the first link's path.
			if (isMultiselect) {
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.links_to_my_files));
			} else
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.link_to), links.get(0).path));

			return emailIntent;
		}
	}
	
	
	/**
	 * Restarts the application
	 */

	public static void reloginApp(Activity activity) {
    	Log.w("RELOGIN", "RELOGIN");
    	Log.w("RELOGIN", "RELOGIN");
    	Log.w("RELOGIN", "RELOGIN");
        
        Intent i = new Intent(activity, LoginActivity.class);  
        // CLEAR_TOP removes activities above an existing login activity; finishing the caller also
        // removes the current screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);  
        activity.finish();
        
        return;
    }
	
	/** Calculates the checksum for given file
	 * @param filename file to calculate the checksum for
	 * @return binary representation OF md5 cheksum
	 * @throws Exception
	 */
	public static byte[] createChecksum(String filename) throws Exception {
	    InputStream fis =  new FileInputStream(filename);
	    
	    byte[] buffer = new byte[1024];
	    // Hashes the file in 1024-byte chunks; read returns -1 at the end, and a zero count just
	    // loops again.
	    MessageDigest complete = MessageDigest.getInstance("MD5");
	    int numRead;
	    do {
	    	numRead = fis.read(buffer);
	    	if (numRead > 0) {
	    		complete.update(buffer, 0, numRead);
	    	}
	    } while (numRead != -1);
	    
	    fis.close();
	    return complete.digest();
	}

	/** Returns MD5 checksum of given file
	 * @param filename the file to calculate the checksum for
	 * @return string representation of MD5 checksum
	 * @throws Exception
	 */
	public static String getMD5Checksum(String filename) throws Exception {
	    byte[] b = createChecksum(filename);
	    String result = "";
	    
	    for (int i=0; i < b.length; i++) {
	        // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
	        // 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, 511 is "1ff", then "ff". A
	        // 16-byte MD5 yields 32 characters.
	        result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}
	
	/** Delete clone attempt in DCIM
	 * @param path the path to the file
	 * @return the deleted clone of the file, 
	 * 		   or null if no clone was found
	 */
	public static File deleteCloneFile(String path) {
		
		// Get current file
		File currentFile = new File(path);
		
		// Init result
		File result = null;
		
		// Init md5 checksum
		String md5 = null;
		
		// Get camera folder
		File source = new File(AppHelper.getCameraDir());
		
		// If source exists
		if (source != null && currentFile != null) {
			// Get all the files in this directory
			File[] files = source.listFiles();
			
			// Check if directory exists
			if (files != null) {
				// Loop media files
				for (File f : files) {
					// Check if f is file
					if (f.isFile() && f.length() == currentFile.length() && !f.getName().equals(currentFile.getName())) {
						// Get the checksum 
						if (md5 == null) {
							// Candidates need the same length and a different name; the source
							// hash is computed once, at the first candidate, and a failure leaves
							// md5 null so nothing can match.
							try {
								md5 = AppHelper.getMD5Checksum(currentFile.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// Init m
						String m = null;
						
						// Get md5 checksum
						try {
							// If hashing a candidate fails, m stays null and the comparison below
							// rejects it.
							m = AppHelper.getMD5Checksum(f.getAbsolutePath());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Only the first camera file whose hash equals the source's is deleted and
						// returned; the break stops the search, so further copies remain.
						if (md5 != null && md5.equals(m)) {
							Log.w("DELETE", "Delete clone " + f.getAbsolutePath());
							f.delete();
							result = f;
							break;
						}
					}
				}
			}
		}
		
		// Null when the camera folder can't be listed, holds no same-size file with another name,
		// or no hash matches.
		return result;
	}
}
