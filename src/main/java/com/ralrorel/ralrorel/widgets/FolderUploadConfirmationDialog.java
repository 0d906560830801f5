/*
 * Builds and shows a three-button alert that asks what to do when an uploaded folder already
 * exists: overwrite (positive), rename (neutral) or cancel (negative). Callers register listeners
 * through the chainable setters and the folder name through setDirName, then call show. show reads
 * all of that state at that moment to build a new AlertDialog, so setter calls made afterwards do
 * not affect a dialog already on screen. dismis closes the dialog created by the latest show.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.Log;

public class FolderUploadConfirmationDialog 
{
    private AlertDialog.Builder builder;
    /**
     * Assigned only in show, so it stays null until the first show call and dismis must not be
     * called before it.
     */
    private Dialog dialog;
    private DialogInterface.OnClickListener dialogOverwriteClickListener;
    private DialogInterface.OnClickListener dialogRenameClickListener;
    private DialogInterface.OnClickListener dialogCancelClickListener;
    private DialogInterface.OnCancelListener dialogCancelListener;
    private DialogInterface.OnDismissListener dialogDismissListener;
    private Activity activity            = null;
    private String dirName               = "";
    
    /**
     * All listeners start null; a button with a null listener is still shown, and AlertDialog
     * closes itself on any button click.
     */
    public FolderUploadConfirmationDialog(Activity _activity)
    {
        builder                          = null;;
        dialog                           = null;
        dialogOverwriteClickListener     = null;
        dialogRenameClickListener        = null;
        dialogCancelClickListener        = null;
        dialogCancelListener             = null;
        dialogDismissListener            = null;
        activity                         = _activity;
        dirName                          = "";
    }
    
    public FolderUploadConfirmationDialog setOverwriteOnClickListener(DialogInterface.OnClickListener _listener)
    {
        dialogOverwriteClickListener = _listener;
        return this;
    }
    
    public FolderUploadConfirmationDialog setRenameOnClickListener(DialogInterface.OnClickListener _listener)
    {
        dialogRenameClickListener = _listener;
        return this;
    }
    
    public FolderUploadConfirmationDialog setCancelOnClickListener(DialogInterface.OnClickListener _listener)
    {
        dialogCancelClickListener = _listener;
        return this;
    }
    
    public FolderUploadConfirmationDialog setOnCancelListener(DialogInterface.OnCancelListener _listener)
    {
        dialogCancelListener = _listener;
        return this;
    }
    
    public FolderUploadConfirmationDialog setOnDismisListener(DialogInterface.OnDismissListener _listener)
    {
        dialogDismissListener = _listener;
        return this;
    }
    
    /**
     * Each call creates a new builder and dialog and replaces the previous reference, so dismis
     * only reaches the most recent one.
     */
    public void show()
    {
        Log.w("FolderUploadConfirmationDialog", "show from " + activity);
        builder = new AlertDialog.Builder(this.activity);

        builder.setTitle(this.activity.getString(R.string.upload_folder_exists));
        // dirName is substituted into the format string from resources, so setDirName must come
        // before show to appear in the message.
        builder.setMessage(String.format(this.activity.getString(R.string.upload_folder_confirmation), dirName));
        builder
            .setPositiveButton(this.activity.getString(R.string.upload_overwrite), dialogOverwriteClickListener)
            .setCancelable(true)
            .setNeutralButton(this.activity.getString(R.string.upload_rename), dialogRenameClickListener)
            .setNegativeButton(this.activity.getString(R.string.upload_cancel), dialogCancelClickListener);
        
        // Because the dialog is cancelable, the back key cancels it, which runs this listener
        // rather than any button listener.
        builder.setOnCancelListener(dialogCancelListener);
        
        dialog = builder.create();
        // Set on the created dialog, this listener runs on every close, whether by a button, by
        // cancelling or by dismis.
        dialog.setOnDismissListener(dialogDismissListener);
        dialog.show();
    }
    
    public void dismis()
    {
        dialog.dismiss();
    }
    
    public void setDirName(String dir)
    {
        this.dirName = dir;
    }
    
    public String getDirName()
    {
        return this.dirName;
    }
}
