/*
 * Checks that the settings screen stores its four check boxes, shows them again when reopened, and
 * that the signed-in model applies them. The wifiOnly and roaming boxes decide whether the model
 * allows connections, and the listFolders box sets the folder sort mode. Settings are read back by
 * the model after the screen pauses, so each test pauses the screen before asserting. The roaming
 * test also counts "list" requests on the server to prove that a blocked BoxList task never
 * reaches it.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FolderSortModes;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSTask;
import com.lanlenex.DownloadTaskStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends AppHost {
    /**
     * The four check boxes the screen persists; the first test clicks them all and expects all
     * four checked on reopening.
     */
    static final int[] BOXES = {R.id.sineInCheckBox, R.id.listFoldersCheckBox, R.id.wifiOnlyCheckBox, R.id.inRoamingCheckBox};

    @Test
    public void savesAndShowsItsFourBoxesAndTheModelFollows() {
        SignIn.signIn();
        AOSModel model = AOSModel.getInstance();
        // setup drives the screen through create, start and resume, so clicks behave as on a shown
        // screen.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        for (int id : BOXES) {
            screen.get().findViewById(id).performClick();
        }
        // Closing the first screen stores the clicks; a new screen built afterwards must read them
        // back.
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        for (int id : BOXES) {
            assertTrue(((CheckBox) screen.get().findViewById(id)).isChecked());
        }
        // The sineIn box is stored under the preference key "SineInAutomaticaly".
        assertTrue(model.getAppPreffs().getBoolean("SineInAutomaticaly", false));
        setMobileNetwork(false);
        // With wifiOnly checked and the network set by setMobileNetwork(false), the model must
        // refuse connections.
        assertFalse("Wi-Fi only", model.isConnectionEnabled());

        screen.get().findViewById(R.id.listFoldersCheckBox).performClick();
        screen.get().findViewById(R.id.wifiOnlyCheckBox).performClick();
        // The model's sort mode and connection state are asserted only after pause, where the
        // screen's changes are expected to reach it.
        screen.pause();
        assertEquals(FolderSortModes.ALPHABETICALLY, model.getFolderSortMode());
        assertTrue(model.isConnectionEnabled());
    }

    @Test
    public void roamingBlocksRequestsOnlyWhenTheSettingSaysSo() {
        setMobileNetwork(true);
        SignIn.signIn();
        AOSModel model = AOSModel.getInstance();
        // Baseline of list requests; BoxList with connections allowed must add exactly one.
        int lists = server.requestCount("list");
        assertTrue(model.isConnectionEnabled());
        assertNull(finished(model.BoxList(false, false)).error());
        assertEquals(lists + 1, server.requestCount("list"));

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen.get().findViewById(R.id.inRoamingCheckBox).performClick();
        screen.pause();
        assertFalse(model.isConnectionEnabled());
        // With the roaming box checked the task ends with FORBIDDEN_CONNECTION_ERROR, and the
        // unchanged count shows no request was sent.
        assertEquals(AOSErrorType.FORBIDDEN_CONNECTION_ERROR, finished(model.BoxList(false, false)).error().getType());
        assertEquals(lists + 1, server.requestCount("list"));
    }

    static AOSTask finished(AOSTask task) {
        // A task is treated as done once its state is DownloadTaskStatus.INVALID; the error is
        // read only then.
        waitFor(task.kind(), () -> task.state() == DownloadTaskStatus.INVALID);
        return task;
    }
}
