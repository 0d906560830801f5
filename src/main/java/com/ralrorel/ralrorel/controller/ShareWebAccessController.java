/*
 * Connects a web-access sharing screen to the model. It registers itself as the model's sharing
 * and properties listener and starts share, unshare and properties requests. Those requests target
 * the model's own item when fileBrowserController is null, and the item selected in that browser
 * otherwise. The callbacks show result messages and set the stop-sharing button and progress bar
 * on the activity. Share tags its task with a message naming the recipients, and Shared shows that
 * tag on success. propertiesTask keeps FileProperties to one pending request until Share, UnShare
 * or clear resets it, and the activity must be set before setState or Share with recipients runs.
 */
package com.ralrorel.ralrorel.controller;

import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.ShareWebAccessActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.listeners.AOSSharingListener;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSShareResult;
import com.lanlenex.AOSTask;

import java.util.List;

public class ShareWebAccessController implements AOSSharingListener, AOSPropertiesListener{

    private static final String TAG = "ShareWebAccessController";
    private AOSModel model = null;
    private ShareWebAccessActivity shareWebAccessActivity = null;
    /**
     * Pending properties request; while non-null, FileProperties issues nothing new.
     */
    private AOSTask propertiesTask = null;
    //flag which determines whether the stop sharing button is visible
    public boolean isStopSharingButtonVisible = false;
    //flag which determines whether the progress bar is visible
    public boolean isProgressBarVisible = true;
    /**
     * Starts as WAIT_INPUT and changes only through setState, which also notifies the activity.
     */
    private ShareWebAccessStates state = ShareWebAccessStates.WAIT_INPUT;
    //file browser the shared item is taken from; null when the model's item is shared
    private FileBrowserController fileBrowserController = null;

    /**
     * Constructor which initializes the model
     * @param _model -
     */
    public ShareWebAccessController(AOSModel _model){
        model = _model;
        init();
    }

    //method which registers this controller as a listener of the model and resets the activity
    public void init(){
        model.addSharingListener(this);
        model.addPropertiesListener(this);
        // After init the activity is null, so setShareWebAccessActivity must run before setState
        // or Share with recipients, both of which dereference it.
        shareWebAccessActivity = null;
    }

    /**
     * This method sets Activity
     * @param shareWebAccessActivity -
     */
    public void setShareWebAccessActivity(ShareWebAccessActivity shareWebAccessActivity){
        this.shareWebAccessActivity = shareWebAccessActivity;
    }

    /**
     * This method gets Activity
     * @return an activity
     */
    public ShareWebAccessActivity getShareWebAccessActivity() {
        return shareWebAccessActivity;
    }

    /**
     * This method sets state
     * @param _state -
     */
    public void setState(ShareWebAccessStates _state){
        state = _state;
        // Throws NullPointerException if no activity has been set.
        getShareWebAccessActivity().OnStateChanged();
    }

    /**
     * This method gets state
     * @return a state
     */
    public ShareWebAccessStates getState(){
        return state;
    }

    /**
     * This method starts the sharing
     */
    public void Share() {
        AOSTask task = null;
        // The same null test picks the source again below, so the task and the recipient list
        // always come from the same controller.
        if (fileBrowserController == null){
            task = model.Share();
        }else{
            task = fileBrowserController.Share();
        }
        StringBuilder mails = null;
        List<EmailSelectorListAdapter.Contact> emails = null;
        if (fileBrowserController == null){
            emails = model.getEmails();
        }else{
            emails = fileBrowserController.getEmails();
        }
        // The text starts with a space, joins addresses with ", " and ends with "." so it can
        // follow the shared-folder string: two contacts a@x and b@y give " a@x, b@y.".
        mails = new StringBuilder(" ");
        for (int i = 0; i < emails.size(); i++){
            mails.append(emails.get(i).Email);
            if (i < emails.size() - 1){
                mails.append(", ");
            }else {
                mails.append(".");
            }
        }
        // With no recipients the task gets no tag from here, and Shared shows a success message
        // only when the tag is a String.
        if (emails.size() > 0) {
            task.setTag(shareWebAccessActivity.getString(R.string.folder_is_shared) + mails.toString());
        }
        task.setSender(this);
        // Dropping the cached request lets the next FileProperties fetch the sharing state anew
        // instead of being skipped.
        propertiesTask = null;
    }

    /**
     * This method cancels the sharing
     */
    public void UnShare() {
        if (fileBrowserController == null) {
            model.UnShare();
        }else{
            fileBrowserController.UnShare();
        }
        propertiesTask = null;
        // Later calls then act on the model's own item until a browser controller is set again.
        fileBrowserController = null;
    }

    /**
     * This method requests properties of the shared item
     */
    public void FileProperties() {
        Log.i(TAG, "FileProperties propertiesTask = " + propertiesTask);
        // Repeated calls while a request is cached do nothing, so the properties are fetched at
        // most once per cycle.
        if (propertiesTask == null) {
            if (fileBrowserController == null) {
                propertiesTask = model.FileProperties();
            } else {
                String box = "";
                StringBuilder path = null;
                AOSFilesystemObject selectedItem = fileBrowserController.getSelectedItem();
                // A pinned browser uses the item's own box and path. Search mode uses the current
                // box with the item's path. Otherwise the current box and current path are used.
                if (fileBrowserController.isPinnedBrowser()) {
                    box = selectedItem.getBox();
                    path = new StringBuilder(selectedItem.getPath());
                } else if (fileBrowserController.isSearchMode()) {
                    box = fileBrowserController.getCurrentBox();
                    path = new StringBuilder(selectedItem.getPath());
                } else {
                    box = fileBrowserController.getCurrentBox();
                    path = new StringBuilder(fileBrowserController.getCurrentPath());
                }
                // Only search mode inserts a separator before the name: path "/docs" and name
                // "a.txt" give "/docs/a.txt".
                if (fileBrowserController.isSearchMode()) {
                    path.append("/");
                }
                path.append(selectedItem.getName());
                propertiesTask = model.FileProperties(box,
                        path.toString(),
                        fileBrowserController.getEncryptionKey());
            }
            // PropertiesUpdated ignores tasks with no sender, so without this the result would not
            // update the screen.
            propertiesTask.setSender(this);
        }
    }

    /**
     * This method informs of ending the sharing
     * @param task -
     */
    @Override
    public void Shared(AOSTask task) {
        // An error or a result that is not shared shows the failure message. A shared result shows
        // the task's String tag. A null result shows nothing. Any exception thrown inside the try,
        // such as a failed cast of dataObject, is printed and swallowed.
        if (task != null) {
            if (task.error() != null) {
                AppHelper.showMessage(shareWebAccessActivity, shareWebAccessActivity.getString(R.string.failed_to_share));
            } else {
                try {
                    AOSShareResult result = (AOSShareResult) task.dataObject();
                    if (result != null) {
                        if (result.isShared()){
                            if(task.getTag() != null && task.getTag() instanceof String) {
                                AppHelper.showMessage(shareWebAccessActivity, (String) task.getTag());
                            }
                        } else {
                            AppHelper.showMessage(shareWebAccessActivity, shareWebAccessActivity.getString(R.string.failed_to_share));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method informs of cancelation of sharing
     * @param task -
     */
    @Override
    public void UnShared(AOSTask task) {
        // Mirrors Shared: success means the result reports not shared. An error or a still-shared
        // result shows the cancel-failure message, and a null result shows nothing.
        if (task != null) {
            if (task.error() != null) {
                AppHelper.showMessage(shareWebAccessActivity, shareWebAccessActivity.getString(R.string.failed_to_cancel_sharing));
            } else {
                try {
                    AOSShareResult result = (AOSShareResult) task.dataObject();
                    if (result != null) {
                        if (!result.isShared()){
                            AppHelper.showMessage(shareWebAccessActivity, shareWebAccessActivity.getString(R.string.folder_sharing_canceled));
                        } else {
                            AppHelper.showMessage(shareWebAccessActivity, shareWebAccessActivity.getString(R.string.failed_to_cancel_sharing));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles only tasks that carry a sender. An error shows a message built from it and hides the
     * progress bar. Success shows or hides the stop-sharing button according to isShared, records
     * that in isStopSharingButtonVisible and hides the progress bar.
     */
    @Override
    public void PropertiesUpdated(AOSTask task) {
        Log.i(TAG, "PropertiesUpdated");
        if (task != null){
            if (task.getSender()!=null){
                if (task.error() != null){
                    // The stop-sharing button stays hidden; the loading dialog goes.
                    try {
                        AppHelper.showMessage(getShareWebAccessActivity(),
                                AppHelper.generateMessageFromError(getShareWebAccessActivity(), task.error()));
                        isProgressBarVisible = false;
                        getShareWebAccessActivity().changeProgressBarVisibility();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AOSRegularFile data = (AOSRegularFile) task.dataObject();
                    if (data != null) {
                        try {
                            if (data.isShared()) {
                                getShareWebAccessActivity().showStopSharing();
                                isStopSharingButtonVisible = true;
                            } else {
                                getShareWebAccessActivity().hideStopSharing();
                                isStopSharingButtonVisible = false;
                            }
                            // isProgressBarVisible starts true and is only ever set false here or
                            // in the error branch, so the keyboard is shown only when the first
                            // result succeeds.
                            if (isProgressBarVisible){
                                getShareWebAccessActivity().showVirtualKeyboard();
                            }
                            isProgressBarVisible = false;
                            getShareWebAccessActivity().changeProgressBarVisibility();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * This method sets a fileBrowserController
     * @param fileBrowserController -
     */
    public void setFileBrowserController(FileBrowserController fileBrowserController){
        // A non-null value sends Share, UnShare and FileProperties to the browser's selected item
        // instead of the model's.
        this.fileBrowserController = fileBrowserController;
    }

    /**
     * This method gets a fileBrowserController
     * @return the file browser controller, or null if none is set
     */
    public FileBrowserController getFileBrowserController() {
        return fileBrowserController;
    }

    //clears fileBrowserController and propertiesTask
    public void clear(){
        // Same reset as the end of UnShare, but without any unshare request.
        propertiesTask = null;
        fileBrowserController = null;
    }

    /**
     * The current value is read by the activity after setState calls OnStateChanged.
     */
    public enum ShareWebAccessStates{
        WAIT_INPUT,
        SHARING_STARTED,
        SHARING_FINISHED,
        NEXT_INTENT_STARTED
    }

}
