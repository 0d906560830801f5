/*
 * Turns an AOSError into an AlertDialog and stops identical errors from stacking up. ShowError
 * classifies the error and derives a title and a message. It then looks in shownDialogs for a live
 * dialog with the same type and message. If one exists, only the caller's click listener is
 * attached to it. Otherwise a new dialog is created, tracked and shown. Button presses are routed
 * through callClickListeners to every listener collected for that dialog. Dismissal drops the
 * tracking entry.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.lanlenex.AOSError;
import com.lanlenex.AOSErrorType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorDialog {
	private static final String TAG = "ErrorDialog";
	/**
	 * Static and unsynchronized, so it must only be touched on the UI thread. Entries are removed
	 * on dismiss, or at the next lookup once the dialog's activity has finished or its window is
	 * gone, since such a dialog is never dismissed.
	 */
	private static List<ShownDialogInfo> shownDialogs = new ArrayList<ErrorDialog.ShownDialogInfo>();
	
	/**
	 * OOPS_DIALOG shows fixed HTML support text; ERROR_DESCRIPTION shows the title and message
	 * derived from the error.
	 */
	public enum DialogType {
		OOPS_DIALOG,
		ERROR_DESCRIPTION
	}

	/**
	 * One tracked dialog, with its de-duplication key (type plus message) and the listeners to run
	 * when its button is pressed.
	 */
	public static class ShownDialogInfo {
		private Dialog dialogObject;
		private DialogType dialogType;
		private String errorMessage;
		
		/**
		 * Grows by one for each caller, first or suppressed duplicate, that passes a listener; it
		 * is never trimmed, because the whole entry goes on dismiss.
		 */
		private List<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		
		public ShownDialogInfo(Dialog dialogObject, DialogType dialogType, String errorMessage) {
			this.dialogObject = dialogObject;
			this.dialogType = dialogType;
			this.errorMessage = errorMessage;
		}
		
		/**
		 * Type is compared by identity and message by text; the dialog object plays no part in the
		 * match.
		 */
		public boolean isSimilarDialog(DialogType dialogType, String errorMessage) {
			return this.dialogType == dialogType && this.errorMessage.equals(errorMessage);
		}
		
		public DialogType getDialogType() {
			return dialogType;
		}
		public String getErrorMessage() {
			return errorMessage;
		}

		public List<DialogInterface.OnClickListener> getListeners() {
			return listeners;
		}

		public Dialog getDialogObject() {
			return dialogObject;
		}
	}
	
	public static void ShowOopsError(Activity activity) {
		ShowError(activity, AOSError.aosServerError(-1));
	}
	
	public static void ShowError(Activity activity, AOSError error) {
		ShowError(activity, error, null);
	}

	/**
	 * The message is computed before the lookup because it is half of the de-duplication key. The
	 * owner is set before tracking because findSimilarShownDialog calls getOwnerActivity() on
	 * every entry. A listener passed with a suppressed duplicate runs later, when the visible
	 * dialog's button is pressed.
	 */
	public static void ShowError(Activity activity, AOSError error, DialogInterface.OnClickListener clickListener) {
		Log.v(TAG, "ShowError activity " + activity);
		
		logError(error);
		
		// For OOPS_DIALOG the message serves only as a key, because the oops dialog shows its own
		// text. So service errors with codes 1 and 3 both become oops dialogs, but their messages
		// differ, and they produce two separate dialogs.
		DialogType dialogType = getDialogType(error);
		String errorMessage = getErrorDescription(activity, error);
		String errorTitle = getErrorTitle(activity, error);
		
		ShownDialogInfo dialogInfo = findSimilarShownDialog(dialogType, errorMessage);
		if (dialogInfo != null) {
			// reuse the same dialog, just add a click listener
			if (clickListener != null)
				dialogInfo.getListeners().add(clickListener);
			Log.w(TAG, "ShowError(), Suppress appearance of the similar error");
			return;
		}
		
		Dialog dialog = createDialog(activity, dialogType, errorMessage, errorTitle);
		// Inside a tab group the parent becomes the owner, matching the context the dialog is
		// built on, and the staleness check then watches that parent.
		dialog.setOwnerActivity(activity.getParent() != null ? activity.getParent() : activity);
		dialogInfo = addShownDialogInfo(dialog, dialogType, errorMessage);
		
		if (clickListener != null)
			dialogInfo.getListeners().add(clickListener);
		// Removing the entry on dismiss lets a later identical error open a new dialog instead of
		// being suppressed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface d) {
				removeShownDialogInfo(d);
			}
		});
		dialog.show();
	}

	/**
	 * Only writes verbose logs; unlike the title and message helpers, it tolerates a null error.
	 */
	private static void logError(AOSError error) {
		if (error != null) {
			Log.v(TAG, "type " + error.getType());
			if (error.getServiceError() != null)
				Log.v(TAG, "code " + error.getServiceError().getCode());
			else {
				Log.v(TAG, "http code " + error.getHttpError());
				Log.v(TAG, "http code " + error.getMessage());
				if (error.getException() != null) {
					Log.v(TAG, "exception " + error.getException().getMessage());
				}
			}
		} else {
			Log.v(TAG, "Empty storage, error = null, oops");
		}
	}

	private static Dialog createDialog(Activity activity, DialogType dialogType, String errorMessage, String errorTitle) {
		Dialog dialog;
		switch (dialogType) {
			case OOPS_DIALOG:
				dialog = createOopsDialog(activity);
				break;
			case ERROR_DESCRIPTION:
				dialog = createErrorDescriptionDialog(activity, errorMessage, errorTitle);
				break;
			default:
				dialog = createOopsDialog(activity);
				break;
		}
		return dialog;
	}

	/**
	 * Stays OOPS_DIALOG when the error or its service error is null. Example: SERVICE_ERROR with
	 * code 5 or 11 stays OOPS_DIALOG, while code 22 or 9 becomes ERROR_DESCRIPTION. Any other type
	 * that carries a service error, such as CONNECTION_ERROR, also becomes ERROR_DESCRIPTION.
	 */
	private static DialogType getDialogType(AOSError error) {
		DialogType dialogToShow = DialogType.OOPS_DIALOG;
		if (error != null && error.getServiceError() != null) {
			AOSErrorType type = error.getType();
			int code = error.getServiceError().getCode();
	
			// server errors and the listed service codes get the generic "oops" dialog
			if (type.equals(AOSErrorType.SERVER_ERROR)
				|| (type.equals(AOSErrorType.SERVICE_ERROR) && (code == 12 
					|| code == 11 || (code >= 1 && code <= 7)))
				) { 
				dialogToShow = DialogType.OOPS_DIALOG;
			} else {
				dialogToShow = DialogType.ERROR_DESCRIPTION;
			}			
		}
		return dialogToShow;
	}

	/**
	 * Uses a TextView rather than a plain message so the HTML resource can render tappable links
	 * through LinkMovementMethod.
	 */
	private static Dialog createOopsDialog(Activity activity) {
		Log.v(TAG, "createOopsDialog() called!");
		
		Context parentContext = activity.getParent();
		if (parentContext == null)
			parentContext = activity;
		
		TextView messageTextView = new TextView(parentContext);
		if (messageTextView != null) {
			String htmlRef = activity.getString(R.string.html_oops_and_contact_support);
			messageTextView.setPadding(10, 10, 10, 10);
			messageTextView.setTextColor(Color.WHITE);
			messageTextView.setText(Html.fromHtml(htmlRef));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			messageTextView.setTextSize(18);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
		builder.setTitle(R.string.error);
		// The back key cancels and dismisses without a button press, so the collected click
		// listeners are not called and only the tracking entry is removed.
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(messageTextView);

		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callClickListeners(dialog, which);
			}
		};
		
		// The OK handler looks the dialog up in shownDialogs, so it runs every listener collected
		// by the time of the press.
		builder.setPositiveButton(android.R.string.ok, clickListener);
		return builder.create();
	}

	private static Dialog createErrorDescriptionDialog(Activity activity, String errorMessage, String errorTitle) {
		Log.v(TAG, "createErrorDescriptionDialog() called");
		
		// Inside a tab group the parent hosts the dialog, as for the oops dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent() != null ? activity.getParent() : activity);

		builder.setTitle(errorTitle);
		builder.setMessage(errorMessage);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callClickListeners(dialog, which);
			}
		};
		
		// Uses the app's own ok string on the negative slot and dispatches through
		// callClickListeners, like the oops dialog.
		builder.setNegativeButton(activity.getString(R.string.ok), clickListener);

		return builder.create();
	}
	
	/**
	 * Used only by ERROR_DESCRIPTION dialogs; any type other than CONNECTION_ERROR and
	 * SERVICE_ERROR falls back to unknown_error and writes an error log.
	 */
	private static String getErrorTitle(Activity activity, AOSError error) {
		String message;
		
		switch (error.getType()) {
			case CONNECTION_ERROR:
				message = activity.getString(R.string.connection_error);
				break;
			case SERVICE_ERROR:
				message = activity.getString(R.string.service_error);
				break;
			default:
				Log.e(TAG, "Error unknown:" + error.getType());
				message = activity.getString(R.string.unknown_error);
				break;
		}
		
		Log.v(TAG, "getErrorTitle() returns: " + message);
		return message;
	}

	/**
	 * Reads getServiceError() for SERVICE_ERROR without a null check, so such an error must carry
	 * a service error.
	 */
	private static String getErrorDescription(Activity activity, AOSError error) {
		String message;
		
		switch (error.getType()) {
			case CONNECTION_ERROR:
				message = activity.getString(R.string.connection_problem);
				break;
			case SERVICE_ERROR:
				int code = error.getServiceError().getCode();
				if (code == 1) {
					message = activity.getString(R.string.wrong_email_or_password);
				} else if (code == 2){
					message = activity.getString(R.string.you_are_not_signed_in);
				} else if (code == 3){
					message = activity.getString(R.string.the_path_is_not_found);
				} else if (code == 4){
					message = activity.getString(R.string.the_version_is_not_found);
				} else if (code == 5){
					message = activity.getString(R.string.the_box_is_not_found);
				} else if (code == 6){
					message = activity.getString(R.string.encryption_not_specified);
				} else if (code == 7){
					message = activity.getString(R.string.encryption_is_incorrect);
				} else if (code == 11){
					message = activity.getString(R.string.cannot_find_shared_data);
				} else if (code == 12){
					message = activity.getString(R.string.cannot_create_sync_box);
				} else if (code == 22){
					message = activity.getString(R.string.renew_subscription_to_upload_data);
				} else if (code == 23){
					message = activity.getString(R.string.subscription_expired);
				} else {
					// Unlisted codes get the service_error text followed by a space and the
					// number, for example code 42 gives that text plus 42.
					message = activity.getString(R.string.service_error) + " " + code;
				}
				break;
			default:
				message = activity.getString(R.string.html_oops_and_contact_support);
				break;
		}
		Log.v(TAG, "getErrorDescription() returns: " + message);
		return message;
	}

	/**
	 * Prunes stale entries while scanning, using the iterator's remove, and returns the first live
	 * entry with the same type and message, or null.
	 */
	private static ShownDialogInfo findSimilarShownDialog(DialogType dialogType, String errorMessage) {
		Log.v(TAG, String.format("findSimilarShownDialog(): called: %s, %s", dialogType, errorMessage));
		for (Iterator<ShownDialogInfo> it = shownDialogs.iterator(); it.hasNext();) {
			ShownDialogInfo info = it.next();
			Dialog dialog = info.getDialogObject();
			// Stale means the owner activity is finishing, or the decor view has no parent, that
			// is, the window is no longer attached.
			if (dialog.getOwnerActivity().isFinishing() || dialog.getWindow().getDecorView().getParent() == null) {
				it.remove();
			} else if (info.isSimilarDialog(dialogType, errorMessage)) {
				return info;
			}
		}
		return null;
	}
	
	private static ShownDialogInfo addShownDialogInfo(Dialog dialogObject, DialogType dialogType, String errorMessage) {
		Log.v(TAG, String.format("addShownDialogInfo(): called: %s, %s", dialogType, errorMessage));
		ShownDialogInfo info = new ShownDialogInfo(dialogObject, dialogType, errorMessage);
		shownDialogs.add(info);
		return info;
	}
	
	/**
	 * Matches the dialog by identity and runs its listeners in registration order, the creator's
	 * first. The list is iterated directly, so a listener must not add another listener to the
	 * same dialog while it runs.
	 */
	private static void callClickListeners(DialogInterface dialog, int which) {
		Log.v(TAG, "callClickListeners(): called");
		for (ShownDialogInfo info: shownDialogs) {
			if (info.getDialogObject() != dialog) continue;
			Log.v(TAG, "callClickListeners(): found dialog");
			for (DialogInterface.OnClickListener listener: info.getListeners()) {
				Log.v(TAG, String.format("callClickListeners(): calling click listeners: %s, %s", 
						info.getDialogType(), info.getErrorMessage()));
				listener.onClick(dialog, which);
			}
			break;
		}
	}


	/**
	 * Matches by identity; a dialog that is not tracked, for example one already pruned as stale,
	 * is ignored.
	 */
	private static void removeShownDialogInfo(DialogInterface dialogObject) {
		Log.v(TAG, "removeShownDialogInfo(): called");
		ShownDialogInfo foundInfo = null;
		for (ShownDialogInfo info: shownDialogs) {
			if (info.getDialogObject() == dialogObject) {
				foundInfo = info;
				break;
			}
		}
		if (foundInfo != null) {
			shownDialogs.remove(foundInfo);
			Log.v(TAG, String.format("removeShownDialogInfo(): dialog info removed: %s, %s", 
					foundInfo.getDialogType(), 
					foundInfo.getErrorMessage()));
			
		}
	}

}
