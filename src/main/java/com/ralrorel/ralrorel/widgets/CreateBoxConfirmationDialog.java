/*
 * Builds and shows a Yes/No AlertDialog with the storage_box_disappeared message and the app name
 * as title. Callers set the listeners fluently first. show() reads them only when it runs, so a
 * setter called afterwards does not reach the dialog already shown. The isActionPerformed flag is
 * only stored and returned here, as shared state for the caller's listeners.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.Log;

public class CreateBoxConfirmationDialog {
    private AlertDialog.Builder builder = null;
    private Dialog dialog = null;
    private DialogInterface.OnClickListener dialogYesClickListener = null;
    private DialogInterface.OnClickListener dialogNoClickListener = null;
    private DialogInterface.OnCancelListener dialogCancelListener = null;
    private DialogInterface.OnDismissListener dialogDismissListener = null;
    private Activity activity = null;
    /**
     * Never set by the dialog itself, so it stays false unless a caller passes true to
     * setActionPerformed.
     */
    private boolean isActionPerformed = false;

    public CreateBoxConfirmationDialog(Activity activity) {
        this.activity = activity;
    }

    public CreateBoxConfirmationDialog setYesOnClickListener(DialogInterface.OnClickListener clickListener) {
        this.dialogYesClickListener = clickListener;
        return this;
    }

    public CreateBoxConfirmationDialog setNoOnClickListener(DialogInterface.OnClickListener clickListener) {
        this.dialogNoClickListener = clickListener;
        return this;
    }

    public CreateBoxConfirmationDialog setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.dialogCancelListener = cancelListener;
        return this;
    }

    public CreateBoxConfirmationDialog setOnDismisListener(DialogInterface.OnDismissListener dismisListener) {
        this.dialogDismissListener = dismisListener;
        return this;
    }

    /**
     * Creates a new builder and dialog on every call and replaces the previous references, so
     * dismis() afterwards reaches only the most recent dialog.
     */
    public void show() {
        Log.w("CreateBoxConfirmationDialog", "show from " + activity); 
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.app_name));
        builder.setMessage(activity.getString(R.string.storage_box_disappeared));
        builder.setPositiveButton(activity.getString(R.string.yes), dialogYesClickListener)
               .setCancelable(true)
               .setNegativeButton(activity.getString(R.string.no), dialogNoClickListener);
        
        // The cancel listener goes on the builder and the dismiss listener on the created dialog.
        // Cancelling, for example with the back key, also dismisses, so both listeners fire in
        // that case.
        builder.setOnCancelListener(dialogCancelListener);
        
        dialog = builder.create();
        dialog.setOnDismissListener(dialogDismissListener);
        
        dialog.show();
    }

    /**
     * Needs show() to have run first, because dialog is null until then.
     */
    public void dismis() {
        dialog.dismiss();
    }

    public void setActionPerformed(boolean isActionPerformed) {
        this.isActionPerformed = isActionPerformed;
    }

    public boolean isActionPerformed() {
        return isActionPerformed;
    }
}
