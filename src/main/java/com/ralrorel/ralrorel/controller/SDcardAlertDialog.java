/*
 * Shows an alert that the SD card is missing, titled with the app name and with one close button,
 * and disables rotation on the given activity as soon as it is constructed. The optional click,
 * cancel and dismiss listeners are read only in show, so they must be set before it is called.
 */
package com.ralrorel.ralrorel.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;

/**
 * Wrap of native AlertDialog
 *
 */
public class SDcardAlertDialog {

	private AlertDialog.Builder builder = null;	
	private Dialog dialog = null;
	private Activity activity = null;
	private DialogInterface.OnClickListener dialogCancelClickListener = null;
	private DialogInterface.OnCancelListener dialogCancelListener = null;
	private DialogInterface.OnDismissListener dialogDismissListener = null;
	private static final int ID_ALERTDIALOG = 1;
	/**
	 * Shared by all instances: once any dialog is shown, further show calls do nothing until
	 * dismis runs. Closing the dialog with its button or by cancelling it does not clear this
	 * flag.
	 */
	public static boolean isShown = false;
	
	protected SDcardAlertDialog(Activity activity) {
		this.activity = activity;
		AOSModel model = AOSModel.getInstance();
		model.disableRotation(activity);	 
	}
	
	public void setCancelOnClickListener() {
        dialogCancelClickListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	    };
	}
    
    public void setOnCancelListener() {
        dialogCancelListener = new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                dialog.dismiss();
	            }
	    };
	}
    
    public SDcardAlertDialog setOnDismisListener(DialogInterface.OnDismissListener dismisListener) {
    	dialogDismissListener = dismisListener;
    	return this;
    }
	
	public void show() {
		if(!isShown) {			
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.app_name));
			builder.setMessage(activity.getString(R.string.sdcard_not_found));
			builder.setNegativeButton(activity.getString(R.string.close), dialogCancelClickListener);
			builder.setOnCancelListener(dialogCancelListener);
			dialog = builder.create();
			dialog.setOnDismissListener(dialogDismissListener);
			dialog.show();
			isShown = true;
		}
	}
	
	/**
	 * Requires an earlier show, because dialog is null until then.
	 */
	public void dismis() {
		dialog.dismiss();
		isShown = false;
	}


}
