/*
 * Wraps an alert that asks one upload question, with overwrite and cancel buttons. The builder is
 * made in the constructor and the setters add to it, so listeners must be set before show.
 * show(Activity) rebuilds the builder for another activity and applies the stored listeners again.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.Log;

public class UploadQuestionDialog {

	private AlertDialog.Builder builder;
	private Dialog dialog;
	private DialogInterface.OnClickListener dialogClickListener;
	private DialogInterface.OnCancelListener dialogCancelListener;
	
	private Activity activity;
	
	public UploadQuestionDialog(Activity activity) {
		
		builder = null;
		dialog = null;
		dialogClickListener = null;
		dialogCancelListener = null;
		
		this.activity = null;
		
		create(activity);
	}
	
	private void create(Activity activity) {
		
		this.activity = activity;
		
		builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.upload_question));
	}
	
	public UploadQuestionDialog setOnClickListener(DialogInterface.OnClickListener l) {
		
		dialogClickListener = l;
		
		// Both buttons share one listener, which tells them apart by the which argument it
		// receives. Until this is called, the dialog has no buttons.
		builder.setPositiveButton(activity.getString(R.string.upload_overwrite), dialogClickListener)
	       .setCancelable(true)
	       .setNegativeButton(activity.getString(R.string.upload_cancel), dialogClickListener);
		
		return this;
	}
	
	public UploadQuestionDialog setOnCancelListener(DialogInterface.OnCancelListener l) {
		
		dialogCancelListener = l;
		builder.setOnCancelListener(dialogCancelListener);
		return this;
	}
	
	public void show() {
		Log.w("UploadQuestionDialog", "show from " + activity);
		dialog = builder.create();
		dialog.show();
	}

	public void show(Activity activity) {
		
		create(activity);
		
		setOnClickListener(dialogClickListener);
		setOnCancelListener(dialogCancelListener);
		
		show();
	}
	
	/**
	 * Requires an earlier show, and closes the last dialog created.
	 */
	public void dismis() {
		
		dialog.dismiss();
	}
}
