/*
 * Relays a share request: on the first resume it copies the text and subject from the model's
 * stored email intent into a plain-text ACTION_SEND and opens a chooser. On the next resume, after
 * the chooser returns, it closes itself. Progress is kept in a static state, so the value outlives
 * any one instance and other code can read or reset it.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class EmailProxyActivity extends AppActivity {
    private AOSModel model = null;
    private static final String TAG = "EmailProxyActivity";

    public static enum ProxyStates {
        STARTED, ACTION_STARTED, ACTION_FINISHED
    };

    /**
     * Static, so it persists across instances; it must be back at STARTED for a later launch to
     * open the chooser again.
     */
    private static ProxyStates state = ProxyStates.STARTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate " + toString());
        super.onCreate(savedInstanceState);
        model = AOSModel.getInstance();
        if (model == null) {
            AppHelper.reloginApp(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getState() == ProxyStates.STARTED) {
            try {
                // Any failure in this block, such as a null intent or nothing able to handle the
                // chooser, goes to the catch below, which shows a message and closes the screen.
                Intent parentIntent = model.getEmailIntent();
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, parentIntent.getStringExtra(Intent.EXTRA_TEXT));
                i.putExtra(Intent.EXTRA_SUBJECT, parentIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                startActivity(Intent.createChooser(i, getString(R.string.send_one_link)));
                setState(ProxyStates.ACTION_STARTED);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppHelper.showMessage(this, getString(R.string.no_mail_client));
                super.onBackPressed();
            }
        } else if (getState() == ProxyStates.ACTION_STARTED) {
            // A second resume means the user came back from the chooser, and resetting first lets
            // the next launch start over.
            setState(ProxyStates.STARTED);
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, String.format("onPause %s", toString()));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, String.format("onStop %s", toString()));
    }

    @Override
    public void onBackPressed() {
        // Only resets the state; super is not called, so this screen is closed by the direct
        // super.onBackPressed calls in onResume.
        setState(ProxyStates.STARTED);
    }

    public static void setState(ProxyStates state) {
        EmailProxyActivity.state = state;
    }

    public static ProxyStates getState() {
        return EmailProxyActivity.state;
    }
}
