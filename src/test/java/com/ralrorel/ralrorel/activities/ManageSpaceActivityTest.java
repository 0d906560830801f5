/*
 * Tests the space-management screen. Clearing the cache must delete an ordinary file in the
 * model's cache folder but keep one ending in ".pers" and leave the pinned files alone. Clearing
 * the favourites must then delete the pinned file, and each button shows its own toast.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManageSpaceActivityTest extends AppHost {
    @Test
    public void clearsTheCacheAndTheFavourites() throws IOException {
        // The activity is fully set up before the files are written, so the buttons act on files
        // that exist at click time.
        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        AOSModel model = AOSModel.getInstance();
        File cached = write(new File(model.getCachePath(), "a.cache"));
        File kept = write(new File(model.getCachePath(), "b.pers"));
        File pinned = write(new File(model.getPinnedPath(), "docs/c.txt"));

        screen.findViewById(R.id.clearCache).performClick();
        assertFalse(cached.exists());
        // The ".pers" suffix marks an entry that clearing the cache must keep.
        assertTrue("persistent entries stay", kept.exists());
        assertTrue(pinned.exists());
        assertEquals(screen.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.clearFavorites).performClick();
        assertFalse(pinned.exists());
        assertEquals(screen.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Creates any missing parent folders, ignoring mkdirs' result, and writes 1000 zero bytes,
     * replacing a file already there.
     */
    static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        return file;
    }
}
