/*
 * Checks that the app warns when the SD card goes away. With the login screen up, the test marks
 * external storage as unmounted, sends the matching broadcast and waits for an alert that shows
 * the sdcard_not_found message.
 */
package com.ralrorel.ralrorel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SDCardChangeTest extends AppHost {
    @Test
    public void cardGoingAwayShowsTheAlert() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No alert may be showing before the broadcast, so the alert found below can only come
        // from the broadcast.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The storage state is changed first, so the environment already reports the card as gone
        // when the broadcast is handled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Robolectric registers the manifest's receivers by action only, so the card's file: Uri
        // that the phone adds is left off here.
        context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must be showing, not just created.
        assertTrue(alert.isShowing());
        assertEquals(login.getString(R.string.sdcard_not_found), shadowOf(alert).getMessage());
    }
}
