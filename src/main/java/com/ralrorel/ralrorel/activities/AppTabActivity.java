package com.ralrorel.ralrorel.activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;

import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.UploadQuestionDialog;

/**
 * Tab-host counterpart of AppActivity with the same model registration, visibility flag and
 * pause/resume dialog handling. Its static dialog field is separate from AppActivity's. A dialog
 * stored here is therefore re-shown only when an AppTabActivity resumes.
 */
public class AppTabActivity extends TabActivity {

    private AOSModel model = null;
    private static Object currentDialog = null;
    private boolean isVisibleActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = AOSModel.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisibleActivity = true;

        if (model != null) {
            model.setCurrentActivity(this);
        }

        // Only an UploadQuestionDialog is shown again; a plain Dialog stays dismissed after the
        // last pause.
        if (currentDialog != null) {
            try {
                if (currentDialog instanceof UploadQuestionDialog) {
                    ((UploadQuestionDialog) currentDialog).show(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isVisibleActivity = false;


        if (currentDialog != null) {
            try {
                if (currentDialog instanceof Dialog) {
                    ((Dialog) currentDialog).dismiss();
                } else if (currentDialog instanceof UploadQuestionDialog) {
                    ((UploadQuestionDialog) currentDialog).dismis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the static field shared by all AppTabActivity instances, not a per-instance value.
     */
    public void setCurrentDialog(Object currentDialog) {
        this.currentDialog = currentDialog;
    }

    public boolean isVisibleActivity() {
        return isVisibleActivity;
    }
}
