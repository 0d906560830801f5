/*
 * Base activity that registers itself with the shared model on resume and carries one pending
 * dialog between activities. The dialog field is static, so every AppActivity instance shares it.
 * onPause dismisses the dialog, and the next AppActivity to resume shows it again on itself if it
 * is an UploadQuestionDialog. isVisibleActivity is true only between onResume and onPause.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.UploadQuestionDialog;

public class AppActivity extends Activity {

    private AOSModel model = null;
    /**
     * Typed as Object so it can hold either an Android Dialog or an UploadQuestionDialog.
     */
    private static Object currentDialog = null;
    private boolean isVisibleActivity  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = AOSModel.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (model != null) {
            model.setCurrentActivity(this);
        }

        isVisibleActivity = true;

        // A plain Dialog is only dismissed on pause and is never shown again here.
        if (currentDialog != null) {
            try{
                if (currentDialog instanceof UploadQuestionDialog) {
                    ((UploadQuestionDialog) currentDialog).show(this);
                }
            }catch (Exception e){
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
     * Although called on an instance, this sets the static field, so it changes the dialog for
     * every AppActivity.
     */
    public void setCurrentDialog(Object currentDialog) {
        this.currentDialog = currentDialog;
    }

    public boolean isVisibleActivity(){
        return isVisibleActivity;
    }
}
