/*
 * Static factories for confirmation dialogs: deletion, deletion with a PhotoSync-specific message,
 * and upload. Each dialog is returned created but not shown, so the caller must still call show().
 * All three use setCancelable(false), so the back key does not close them and the user has to
 * press Yes or No.
 */
package com.ralrorel.ralrorel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.TabGroupActivity;
import com.ralrorel.ralrorel.helpers.Log;

public class DialogCreater
{
	public static Dialog createDeletionDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        Log.w("DialogCreator", "create delettion from " + activity);
		Activity dlgContext = activity;
	    // When this activity is a child of a TabGroupActivity, the builder gets the parent as its
	    // context. The strings are still read from the child activity.
	    if(activity.getParent() instanceof TabGroupActivity) {
	          dlgContext = activity.getParent();
	    }
			
        AlertDialog.Builder builder = new AlertDialog.Builder(dlgContext);
        builder.setMessage(activity.getString(R.string.confirmation_delete))
               .setCancelable(false)
               .setPositiveButton(activity.getString(R.string.confiramtion_yes), okListener)
               .setNegativeButton(activity.getString(R.string.confiramtion_no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        return builder.create();
	}
	/**
	 * Same layout as the two-argument form, but the caller supplies the No handler, and the flag
	 * picks the PhotoSync-specific or the ordinary deletion message.
	 */
	public static Dialog createDeletionDialog(Activity activity, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean isInPhotoSyncFolder) {
        Log.w("DialogCreator", "create deletion PF from " + activity);
		Activity dlgContext = activity;
	    if(activity.getParent() instanceof TabGroupActivity) {
	          dlgContext = activity.getParent();
	    }
			
        String confirmationString;
        if (isInPhotoSyncFolder) {
           confirmationString= activity.getString(R.string.confirmation_delete_from_PhotoSync);
        }
        else {
        	confirmationString= activity.getString(R.string.confirmation_delete);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(dlgContext);
        builder.setMessage(confirmationString)
               .setCancelable(false)
               .setPositiveButton(activity.getString(R.string.confiramtion_yes), okListener)
               .setNegativeButton(activity.getString(R.string.confiramtion_no), cancelListener);
        return builder.create();
	}

	/**
	 * Upload confirmation, with the same tab-group context rule and the same non-cancelable Yes/No
	 * layout as the deletion dialogs.
	 */
	public static Dialog createUploadFileDialog(Activity activity, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        Log.w("DialogCreator", "create upload " + activity);
		Activity dlgContext = activity;
	    if(activity.getParent() instanceof TabGroupActivity) {
	          dlgContext = activity.getParent();
	    }

        AlertDialog.Builder builder = new AlertDialog.Builder(dlgContext);
        builder.setMessage(activity.getString(R.string.confirmation_upload))
               .setCancelable(false)
               .setPositiveButton(activity.getString(R.string.confiramtion_yes), okListener)
               .setNegativeButton(activity.getString(R.string.confiramtion_no), cancelListener);
        return builder.create();
	}
}
