/*
 * Shows an alert asking whether to overwrite, rename or cancel the upload of a file that already
 * exists, with the file name in the message. The setters only store listeners and return this for
 * chaining. show builds a new dialog from the listeners and file name set at that moment, so they
 * must be set first; later changes affect only the next show.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.Log;

public class UploadConfirmationDialog {

	private AlertDialog.Builder builder;
	private Dialog dialog;
	private DialogInterface.OnClickListener dialogOverwriteClickListener;
	private DialogInterface.OnClickListener dialogRenameClickListener;
	private DialogInterface.OnClickListener dialogCancelClickListener;
	private DialogInterface.OnCancelListener dialogCancelListener;
	private DialogInterface.OnDismissListener dialogDismissListener;
	
	private Activity activity;
	
	/**
	 * Starts empty, so the message format has a value even if setFileName is never called.
	 */
	private String fileName;
	
	public UploadConfirmationDialog(Activity activity) {
		
		builder = null;
		dialog = null;
		dialogOverwriteClickListener = null;
		dialogRenameClickListener = null;
		dialogCancelClickListener = null;
		dialogCancelListener = null;
		dialogDismissListener = null;
		
		this.activity = null;
		this.fileName = "";
		
		this.activity = activity;
	}
	
	public UploadConfirmationDialog setOverwriteOnClickListener(DialogInterface.OnClickListener l) {
		
		dialogOverwriteClickListener = l;
		return this;
	}
	
	public UploadConfirmationDialog setRenameOnClickListener(DialogInterface.OnClickListener l) {
		
		dialogRenameClickListener = l;
		return this;
	}
	
	public UploadConfirmationDialog setCancelOnClickListener(DialogInterface.OnClickListener l) {
		
		dialogCancelClickListener = l;
		return this;
	}
	
	public UploadConfirmationDialog setOnCancelListener(DialogInterface.OnCancelListener l) {
		
		dialogCancelListener = l;
		return this;
	}
	
	public UploadConfirmationDialog setOnDismisListener(DialogInterface.OnDismissListener l) {
		
		dialogDismissListener = l;
		return this;
	}
	
	public void show() {
		Log.w("UploadConfirmationDialog", "show from " + activity);
		builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.upload_file_exists));
		builder.setMessage(String.format(activity.getString(R.string.upload_confirmation), fileName))
		.setPositiveButton(activity.getString(R.string.upload_overwrite), dialogOverwriteClickListener)
	       .setCancelable(true)
	       .setNeutralButton(activity.getString(R.string.upload_rename), dialogRenameClickListener)
		   .setNegativeButton(activity.getString(R.string.upload_cancel), dialogCancelClickListener);
		
		// The cancel listener is set on the builder and fires on back because the dialog is
		// cancelable. The dismiss listener is set on the created dialog and runs however it
		// closes, including after a button click.
		builder.setOnCancelListener(dialogCancelListener);
		dialog = builder.create();
		dialog.setOnDismissListener(dialogDismissListener);
		dialog.show();
	}
	
	/**
	 * Works only after show, since dialog is null until then. It closes the most recently shown
	 * dialog.
	 */
	public void dismis() {
		
		dialog.dismiss();
	}
	
	public void setFileName(String fileName) {
		
		this.fileName = fileName;
	}
	
	public String getFileName() {
		
		return fileName;
	}
}
