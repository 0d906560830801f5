/*
 * Runs the requests that fetch links for selected items, either to copy them to the clipboard or
 * to share them through a plain-text send chooser. Each request method gets an AOSTask from the
 * FileBrowserController, tags it with one of the key constants, attaches the callback sender and
 * opens a cancelable progress dialog. processLink later receives the finished task and picks the
 * handler by its key. The controller's email-started and email-formed flags gate new email
 * requests. The activity is set only through NotifyActivityChanged, so a Resume notification and
 * setFileBrowserController must both come before any request, because showing the dialog
 * dereferences the activity and the controller.
 */
package com.ralrorel.ralrorel.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.TabGroupActivity;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.widgets.ErrorDialog;
import com.lanlenex.AOSTask;

public class ObtainLinksHelper {
    private static final String TAG = "ObtainLinksHelper";
    /**
     * Dialog owned by this helper; it is rebuilt against the current activity on every show and
     * set to null on every hide.
     */
    private ProgressDialog prDlg = null;
    /**
     * The one task whose result is accepted; processLink compares by identity, so replacing or
     * nulling this makes any earlier task's result be ignored.
     */
    private AOSTask linkTask = null;
    /**
     * Stays true across a Pause so that Resume can reopen the progress dialog for a task that is
     * still running.
     */
    private boolean isActiveObtaining = false;
    private Activity activity;
    
    /**
     * Attached to each new task; processLink drops tasks that have no sender, so without it no
     * result is handled.
     */
    private AOSFolderListener callbackSender = null; 
    
    protected FileBrowserController controller = null;
    private AOSModel model;
    
    /**
     * Keys stored on the task at request time and matched in processLink to choose clipboard copy
     * or email, for a single or a multiple selection.
     */
    public static final String COPYLINKS_MULTISELECT = "copylinks_multiselect";
    public static final String COPYLINKS_SINGLESELECT = "copylinks_singleselect";
    public static final String EMAIL_SINGLESELECT = "email_singleselect";
    public static final String EMAIL_MULTISELECT = "email_multiselect";
    
    public ObtainLinksHelper(final AOSModel _model) {
        model = _model;
        activity = null;
    }
    
    public void setFileBrowserController(FileBrowserController _controller) {
        controller = _controller;
    }
    
    /**
     * Starts a single-selection email request only when no email flow is running or the previous
     * one has already produced its intent. Returns true only if a task was obtained.
     */
    public boolean emailLink() {
    	boolean res = false;
        // A new email request is taken when no email flow is running, or when the running one has
        // already formed its intent.
        if(!controller.isEmailStarted() || controller.isEmailFormed()) {
            linkTask = controller.EmailLinks();
            if(linkTask != null) {
            	initializeCallbackSender();
                showLinksProgress();
                res = true;
                linkTask.setKey(EMAIL_SINGLESELECT);
                // Marks the flow as started but not yet formed, which blocks further email
                // requests until processLink forms the intent or the flow is cancelled or fails.
                controller.setEmailStarted(true);
                controller.setEmailFormed(false);
            }
        }
        return res;
    }
    
    private void showLinksProgress() {
        isActiveObtaining = true;
        
        // When the activity is hosted inside a TabGroupActivity, the dialog is attached to that
        // parent instead of the child activity.
        Context dlgContext = activity;
        if(activity.getParent() instanceof TabGroupActivity) {
            TabGroupActivity parentActivity = (TabGroupActivity) activity.getParent();
            dlgContext = parentActivity;
        }
        
        prDlg = new ProgressDialog(dlgContext);
        prDlg.setMessage(activity.getString(R.string.loading));
        prDlg.setIndeterminate(true);
        prDlg.setCancelable(true);
        prDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling aborts the task and ends the email flow; clearing linkTask makes
                // processLink ignore the task if it still reports back.
                if(linkTask != null) {
                    linkTask.cancel();
                }
                controller.setEmailStarted(false);
                linkTask = null;
                isActiveObtaining = false;
                Log.i(TAG, "ProgressDialog CANCELED.");
            }
        });
        prDlg.show();
    }
    
    private void hideLinksProgress() {
        // A failure to dismiss is only logged, and prDlg is cleared either way.
        try {
            if(prDlg != null) {
                prDlg.dismiss();
            }
        } catch(Exception e) {
            Log.e(TAG, "progress dialog hiding failed");
        }
        prDlg = null;
    }
    
    /**
     * Returns true only for an email key whose intent was built while the controller still
     * reported the email flow as started. Tasks that are null, have no sender or are not the
     * current linkTask are rejected with false and change no state.
     */
    public boolean processLink(final AOSTask task) {
        boolean res = false;
        
        if(task == null) return res;
        if(task.getSender() == null) return res;
        
        if(linkTask != task) return res;
        
        // State is cleared before the activity check, so a result that arrives while paused is
        // consumed without any UI and will not reopen the dialog on Resume; the e-mail flow ends
        // with it, so a later request is taken.
        linkTask = null;
        isActiveObtaining = false;
        
        Log.i(TAG, "Link obtained.");
        
        // With no activity nothing can be shown, so the email flow is ended and the result is
        // dropped.
        if(activity  == null) {
            Log.e(TAG, "Activity is null!");
            controller.setEmailStarted(false);
            return res;
        }
        
        hideLinksProgress();
        
        // On a task error the error dialog is shown and the email flow is reset, so a new request
        // is accepted.
        if(task.error() != null) {
            ErrorDialog.ShowError(activity, task.error());
            controller.setEmailStarted(false);
            return res;
        } 
        
        Log.i("FolderList", "copy links");
        Log.i("copy links", task.dataObject().getMessage() + "");
        task.dataObject().getMessage();
        
        if(task.getKey() != null) {
            if(task.getKey().equals(COPYLINKS_MULTISELECT)) {
                AppHelper.copyLinksToClipboard(activity, task, true);
            } else if(task.getKey().equals(COPYLINKS_SINGLESELECT)) {
                AppHelper.copyLinksToClipboard(activity, task, false);
            } else if(task.getKey().equals(EMAIL_SINGLESELECT)) {
                Intent emailIntent = AppHelper.prepareEmailIntent(activity, task, false);
                // A null intent ends the email flow; if the controller no longer reports the flow
                // as started, the intent is still kept in the model, but no chooser opens and
                // false is returned.
                if(emailIntent != null) {
                    model.setEmailIntent(emailIntent);
                    if(controller.isEmailStarted()) {
                        res = true;
                        controller.setEmailFormed(true);
                        createEmailSendIntent(emailIntent);
                    } 
                } else {
                    controller.setEmailStarted(false);
                }
            } else if(task.getKey().equals(EMAIL_MULTISELECT)) {
                Intent emailIntent = AppHelper.prepareEmailIntent(activity, task, true);
                if(emailIntent != null) {
                    model.setEmailIntent(emailIntent);
                    if(controller.isEmailStarted()) {
                    	res = true;
                        createEmailSendIntent(emailIntent);
                        controller.setEmailFormed(true);
                    }
                } else {
                    controller.setEmailStarted(false);
                }
            }
        }
        return res;
    }
    
    /**
     * Copies the text and subject extras of the prepared intent into a plain-text ACTION_SEND and
     * opens a chooser titled with the send_one_link string. Any exception shows the no-mail-client
     * message and then calls onBackPressed on the activity.
     */
    private void createEmailSendIntent(final Intent emailIntent) {        
        try {    
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, emailIntent.getStringExtra(Intent.EXTRA_TEXT));
            intent.putExtra(Intent.EXTRA_SUBJECT, emailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_one_link)));
        } catch (Exception e) {        
            e.printStackTrace();
            AppHelper.showMessage(activity, activity.getString(R.string.no_mail_client));
            activity.onBackPressed();
        }
    }
    
    /**
     * Multiple-selection variant of emailLink with the same email-flow guard; it switches the
     * controller to multiselection mode first and returns no result to the caller.
     */
    public void emailLinks() {
        if(!controller.isEmailStarted() || controller.isEmailFormed()) {
            controller.setMultiselectionMode(true);
            linkTask = null;
            linkTask = controller.EmailLinks();
            if(linkTask != null) {
            	initializeCallbackSender();
                linkTask.setKey(EMAIL_MULTISELECT);
                showLinksProgress();
                controller.setEmailStarted(true);
                controller.setEmailFormed(false);
            }
        }
    }
    
    /**
     * Starts a multiple-selection copy; unlike the email requests it has no guard, so it always
     * replaces any current linkTask, and a result from the earlier task is then ignored.
     */
    public void copyLinks() {
    	controller.setMultiselectionMode(true);
        linkTask = null;
        linkTask = controller.CopyLinks();
        if(linkTask != null) {
        	initializeCallbackSender();
            showLinksProgress();
            linkTask.setKey(COPYLINKS_MULTISELECT);
        }
    }
    
    /**
     * Single-selection copy; it leaves the controller's selection mode as it is and otherwise
     * works like copyLinks.
     */
    public void copyLink() {
        linkTask = controller.CopyLinks();
        if(linkTask != null) {
        	initializeCallbackSender();
            showLinksProgress();
            linkTask.setKey(COPYLINKS_SINGLESELECT);
        }
    }

    /**
     * Attaches only when both are present; a null sender leaves the task without one, and
     * processLink then rejects it.
     */
    private void initializeCallbackSender() {
        if(callbackSender != null && linkTask != null) {
        	linkTask.setSender(callbackSender);
        }
    }
    
    public void setCallBackSender(AOSFolderListener callBackSender) {
    	this.callbackSender = callBackSender;
    }
    
    public AOSFolderListener getCallBackSender() {
        return callbackSender;
    }
        
    public static enum ActivityChangeState {
        Pause,
        Resume,
    }
        
    /**
     * Pause dismisses the dialog and drops the activity reference but keeps isActiveObtaining.
     * Resume stores the new activity and, when a task is still running, opens a fresh dialog on
     * it.
     */
    public void NotifyActivityChanged(final ActivityChangeState state, final Activity _activity) {
        switch(state) {
            case Pause:
                hideLinksProgress();
                activity = null;
                break;
            case Resume:
                activity = _activity;
                if(isActiveObtaining) {
                    showLinksProgress();
                }
        }
    }
}
