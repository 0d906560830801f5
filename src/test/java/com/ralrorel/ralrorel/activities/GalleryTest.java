package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lanlenex.AOSBox;
import com.lanlenex.AOSFilesystemObject;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.SlowGallery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import storageservice.StorageServer;

/** The picture gallery opened from the file browser, against the stand-in. */
@Config(qualifiers = "w960dp-h600dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppHost {
    private static int accounts = 0;
    private String login;
    private StorageServer.Account account;

    @Before
    public void newAccount() {
        login = "gal" + (++accounts) + "@example.test";
        account = server().addAccount(login, "pw");
        AOSModel.MagicBox = null;   // static: left by an earlier test of this JVM
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private TabViewActivity signIn() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginEditText)).setText(login);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("pw");
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("sign-in", () -> shadowOf(screen).peekNextStartedActivity() != null);
        return (TabViewActivity) next(screen);
    }

    /** Chooses the storage tab and taps the box in its list; returns the online browser. */
    private static FileBrowserActivity openBox(TabViewActivity tabs, String displayName) {
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.StorageID).performClick();
        BoxListActivity boxes = (BoxListActivity) AOSModel.getInstance().getOnlineBrowser();
        ListView list = boxes.findViewById(R.id.boxListView);
        waitFor("boxes", () -> boxAt(list, displayName) >= 0);
        int at = boxAt(list, displayName);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
        return (FileBrowserActivity) AOSModel.getInstance().getOnlineBrowser();
    }

    private static int boxAt(ListView list, String displayName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AOSBox && displayName.equals(((AOSBox) item).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the listing, taps the named file and returns the gallery it opens. */
    private static PicturesGalleryActivity openPicture(FileBrowserActivity browser, int count, String name) {
        waitFor("listing", () -> browser.getListAdapter().getCount() == count);
        for (int i = 0; i < count; i++) {
            if (name.equals(((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName())) {
                ((GridView) browser.findViewById(R.id.fileGridView)).performItemClick(null, i, 0);
                return (PicturesGalleryActivity) next(browser);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the main looper, with its clock going on, until the condition holds. */
    private static void settle(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The colour at the middle of the picture the gallery shows, as drawn on the screen. */
    private static int shownColour(PicturesGalleryActivity gallery) {
        View screen = gallery.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int rgb = shot.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
        System.out.println("DBG " + System.currentTimeMillis() + " " + screen.getWidth() + "x" + screen.getHeight() + " " + Integer.toHexString(rgb));
        try (java.io.FileOutputStream f = new java.io.FileOutputStream("/tmp/i11shot.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); } catch (IOException e) { }
        // JPEG blurs colours: name the channel that stands out
        return Color.rgb(Color.red(rgb) > 128 ? 255 : 0, Color.green(rgb) > 128 ? 255 : 0, Color.blue(rgb) > 128 ? 255 : 0);
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger from the first point to the second in steps, 10 ms apart, dispatched to the screen. */
    private static void swipe(PicturesGalleryActivity gallery, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
        }
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x1, y1));
    }

    @Test
    public void openedPictureIsShownAndASwipeShowsTheNext() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("notes.txt", "n".getBytes());
        box.putFile("p1.jpg", jpeg(0xff0000));
        box.putFile("p2.jpg", jpeg(0x00ff00));
        PicturesGalleryActivity gallery = openPicture(openBox(signIn(), "Documents"), 3, "p1.jpg");
        SlowGallery pictures = gallery.findViewById(R.id.picturesGallery);
        assertEquals(2, pictures.getCount());
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);
        assertTrue(server().requestCount("img") > 0);

        View screen = gallery.getWindow().getDecorView();
        swipe(gallery, screen.getWidth() * 0.8f, screen.getHeight() / 2, screen.getWidth() * 0.1f, screen.getHeight() / 2);
        settle("p2 shown", () -> shownColour(gallery) == Color.GREEN);
        assertEquals(1, pictures.getSelectedItemPosition());
    }
}
