/*
 * Opens the picture gallery from a file browser and checks what it draws, how it answers gestures
 * and what its options menu does, against a StorageServer account each test fills first. Every
 * picture is a solid 64 x 48 JPEG of one colour, so shown can tell from one drawn row of pixels
 * which picture is on screen and how wide it is drawn. Gestures are MotionEvents built by touch
 * and sent straight to the activity while the test moves the paused clock itself with later.
 * Because the gallery's animation keeps the main looper busy, frames and settle run it a bounded
 * number of tasks per 16 ms step instead of AppHost.waitFor. A test signs in, opens a browser,
 * opens a picture with openPicture, then settles on a colour before acting.
 */
package com.ralrorel.ralrorel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanlenex.AOSFilesystemObject;
import com.ralrorel.ralrorel.AppHost;
import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.SlowGallery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import storageservice.StorageServer;

/**
 * The picture gallery opened from the file browser, against the stand-in. The screen is drawn for
 * real (native graphics), so the tests read the picture off the screen: a 64 x 48 block of one
 * colour in the middle of a black 960 x 600 screen.
 */
@Config(qualifiers = "w960dp-h600dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppHost {
    /**
     * Static so it keeps counting across the per-test instances JUnit creates; the "gal" prefix
     * keeps these logins apart from FileBrowserTest's "fb" ones.
     */
    private static int accounts = 0;
    private String login;
    private StorageServer.Account account;

    @Before
    public void newAccount() {
        login = "gal" + (++accounts) + "@example.test";
        account = server().addAccount(login, "pw");
    }

    private TabViewActivity signIn() {
        return SignIn.mainScreen(login, "pw");
    }

    /** Waits for the listing, taps the named file and returns the gallery it opens. */
    private static PicturesGalleryActivity openPicture(FileBrowserActivity browser, int count, String name) {
        // count is the whole listing, non-pictures included: three items when notes.txt sits
        // beside two pictures.
        waitFor("listing", () -> browser.getListAdapter().getCount() == count);
        for (int i = 0; i < count; i++) {
            if (name.equals(((AOSFilesystemObject) browser.getListAdapter().getItem(i)).getName())) {
                ((GridView) browser.findViewById(R.id.fileGridView)).performItemClick(null, i, 0);
                // Cast fails the test if the tap started something other than the gallery.
                return (PicturesGalleryActivity) next(browser);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour; JPEG still shifts the decoded values slightly, which
        // shown allows for.
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Lets 16 ms of the phone's time pass per frame and runs what falls due. The gallery's
     * scrolling animation posts itself again at once, so the looper is never idle while it runs:
     * AppHost.waitFor would spin on it, this lets the clock move on.
     */
    private static void frames(int count) {
        // The cast needs Robolectric's paused looper mode, where tasks run only when the test runs
        // them.
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < count; frame++) {
            // 16 ms per frame is about sixty frames a second of phone time; animations timed by
            // that clock move on only through these steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks per frame: a self-reposting animation would keep the looper busy
            // forever, so the cap ends each frame.
            for (int task = 0; task < 50 && !main.isIdle(); task++) {
                main.runOneTask();
            }
        }
    }

    /** Runs frames until the condition holds; fails after 20 s. */
    private static void settle(String what, BooleanSupplier condition) {
        // Timed on the computer's clock, since the phone's clock moves only as frames advance it;
        // the limit is 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Five frames are 80 ms of phone time per round, and the 20 ms sleep lets work on
            // other threads, such as downloads, go on in real time.
            frames(5);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The centre row of the screen as drawn: {first, last, colour} of its picture pixels. */
    private static int[] shown(PicturesGalleryActivity gallery) {
        // Drawing the decor view into a bitmap gives real pixels only because the class runs with
        // native graphics.
        View screen = gallery.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int first = -1, last = -1, colour = Color.BLACK;
        for (int x = 0; x < shot.getWidth(); x++) {
            // Only the middle row is read; the picture is centred, so this row crosses it.
            int rgb = shot.getPixel(x, shot.getHeight() / 2);
            // A channel sum above 200 separates picture pixels from the black background: pure red
            // sums 255 and black 0.
            if (Color.red(rgb) + Color.green(rgb) + Color.blue(rgb) > 200) {
                first = first < 0 ? x : first;
                last = x;
                // JPEG blurs colours: the channels that stand out
                colour = Color.rgb(Color.red(rgb) > 128 ? 255 : 0, Color.green(rgb) > 128 ? 255 : 0, Color.blue(rgb) > 128 ? 255 : 0);
            }
        }
        // With no picture pixel found, first and last stay -1 and the colour stays black.
        return new int[] {first, last, colour};
    }

    private static int shownColour(PicturesGalleryActivity gallery) {
        return shown(gallery)[2];
    }

    private static int shownWidth(PicturesGalleryActivity gallery) {
        int[] row = shown(gallery);
        // Inclusive width: first 448 and last 511 give 64; no picture pixels give 0.
        return row[0] < 0 ? 0 : row[1] - row[0] + 1;
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // Two floats per pointer, so {x, y} makes one finger and {x0, y0, x1, y1} two.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids run 0, 1 in the same order as the pointer indexes, which pinch relies on when it
            // names pointer index 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time passed in is shared by every event of one gesture, while the event time is
        // the phone's current time; the remaining arguments are zero meta state and buttons,
        // precision 1 and 1, and zero device, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void later(long ms) {
        // Moves only the phone's clock; nothing queued runs until frames or a dispatch does so.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /**
     * One finger from the first point to the second in five moves, 20 ms apart, on the screen;
     * returns the time it touched down, for the lift.
     */
    private static long drag(PicturesGalleryActivity gallery, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 5; i++) {
            later(20);
            // Each move covers a fifth of the way: from 768 to 192 on a 960-wide screen that is
            // 115.2 px per step.
            gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
        }
        return down;
    }

    private static void lift(PicturesGalleryActivity gallery, long down, float x, float y) {
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
    }

    private static void doubleTap(PicturesGalleryActivity gallery, float x, float y) {
        for (int tap = 0; tap < 2; tap++) {
            long down = SystemClock.uptimeMillis();
            gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
            // 50 ms down and 100 ms between taps keeps both taps close enough together for the
            // second to count as a double tap.
            later(50);
            gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
            later(100);
        }
    }

    /** Two fingers either side of the point, spread from span0 to span1 apart in five moves. */
    private static void pinch(PicturesGalleryActivity gallery, float x, float y, float span0, float span1) {
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x - span0 / 2, y));
        later(20);
        // Pointer index 1 is shifted into the action's index bits so the event says the second
        // finger went down.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        gallery.dispatchTouchEvent(touch(down, second, x - span0 / 2, y, x + span0 / 2, y));
        float span = span0;
        for (int i = 1; i <= 5; i++) {
            later(20);
            // The span grows linearly: from 100 to 200 it is 120, 140, 160, 180 and 200 across the
            // five moves.
            span = span0 + (span1 - span0) * i / 5;
            gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y));
        }
        later(20);
        // The second finger lifts first with ACTION_POINTER_UP, then the remaining finger ends the
        // gesture with ACTION_UP.
        int lift = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        gallery.dispatchTouchEvent(touch(down, lift, x - span / 2, y, x + span / 2, y));
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x - span / 2, y));
    }

    /** The options menu as the menu key builds it, prepared for the picture shown. */
    private static Menu menu(PicturesGalleryActivity gallery) {
        // The PopupMenu is never shown; it only supplies an empty Menu tied to the gallery's
        // context for the activity to fill.
        Menu menu = new PopupMenu(gallery, gallery.getWindow().getDecorView()).getMenu();
        // Create then prepare, in that order, so item visibility reflects the picture shown, such
        // as pin against unpin.
        gallery.onCreateOptionsMenu(menu);
        gallery.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void pick(PicturesGalleryActivity gallery, int id) {
        Menu menu = menu(gallery);
        assertTrue("menu item offered", menu.findItem(id).isVisible());
        assertTrue(gallery.onOptionsItemSelected(menu.findItem(id)));
    }

    @Test
    public void openedPictureIsShownAndASwipeShowsTheNext() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        // Text is listed by the browser but left out of the gallery: three items in the listing,
        // two pictures.
        box.putFile("notes.txt", "n".getBytes());
        box.putFile("p1.jpg", jpeg(0xff0000));
        box.putFile("p2.jpg", jpeg(0x00ff00));
        // Requests counted before opening, so the later check shows that the gallery itself
        // fetched a preview.
        int previews = server().requestCount("img");
        PicturesGalleryActivity gallery = openPicture(SignIn.openBox(signIn(), "Documents"), 3, "p1.jpg");
        SlowGallery pictures = gallery.findViewById(R.id.picturesGallery);
        assertEquals("the folder's pictures", 2, pictures.getCount());
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);
        assertTrue("preview fetched", server().requestCount("img") > previews);

        View screen = gallery.getWindow().getDecorView();
        // A drag from 80% to 20% of the width, right to left, moves the gallery on to the next
        // picture.
        long down = drag(gallery, screen.getWidth() * 0.8f, screen.getHeight() / 2, screen.getWidth() * 0.2f, screen.getHeight() / 2);
        lift(gallery, down, screen.getWidth() * 0.2f, screen.getHeight() / 2);
        settle("p2 shown", () -> shownColour(gallery) == Color.GREEN);
        assertEquals(1, pictures.getSelectedItemPosition());
    }

    @Test
    public void doubleTapAndPinchZoomAndAOneFingerDragMovesTheZoomedPicture() throws IOException {
        StorageServer.Box magic = account.addMagicBox();
        magic.putFile("SYNC:/p1.jpg", jpeg(0xff0000));
        magic.putFile("SYNC:/p2.jpg", jpeg(0x00ff00));
        signIn();
        PicturesGalleryActivity gallery = openPicture((FileBrowserActivity) AOSModel.getInstance().getMagicBrowser(), 2, "p1.jpg");
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);
        View screen = gallery.getWindow().getDecorView();
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        // Drawn at its own size at first: 64 px wide.
        assertEquals(64, shownWidth(gallery));

        doubleTap(gallery, x, y);
        frames(1);
        // 64 px times 2.5 gives 160.
        assertEquals("2.5 times", 160, shownWidth(gallery));

        later(500);     // no double tap with the next touch
        frames(1);
        // Left edge of the zoomed picture before the drag, the reference for the 100 px move.
        int left = shown(gallery)[0];
        long down = drag(gallery, x, y, x - 100, y);
        // Checked before lifting: while zoomed, a one-finger drag pans the picture with the finger
        // and does not scroll the gallery.
        assertEquals("moved with the finger, the gallery still", left - 100, shown(gallery)[0]);
        lift(gallery, down, x - 100, y);
        // Sixty frames are about 960 ms of phone time, long enough for any fling after the lift to
        // end.
        frames(60);
        assertEquals(left - 100, shown(gallery)[0]);
        assertEquals("the gallery stays", 0, ((SlowGallery) gallery.findViewById(R.id.picturesGallery)).getSelectedItemPosition());
        assertEquals(Color.RED, shownColour(gallery));

        doubleTap(gallery, x, y);
        frames(1);
        assertEquals("back to its size", 64, shownWidth(gallery));

        later(500);
        // Doubling the finger span from 100 to 200 doubles the drawn width from 64 to 128.
        pinch(gallery, x, y, 100, 200);
        frames(60);
        assertEquals("twice the span, twice the size", 128, shownWidth(gallery));
        assertEquals(Color.RED, shownColour(gallery));
    }

    @Test
    public void deleteAfterConfirmationRemovesThePictureFromServiceAndGallery() throws IOException {
        StorageServer.Box magic = account.addMagicBox();
        magic.putFile("SYNC:/p1.jpg", jpeg(0xff0000));
        magic.putFile("SYNC:/p2.jpg", jpeg(0x00ff00));
        signIn();
        FileBrowserActivity browser = (FileBrowserActivity) AOSModel.getInstance().getMagicBrowser();
        PicturesGalleryActivity gallery = openPicture(browser, 2, "p1.jpg");
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);

        pick(gallery, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.confirmation_delete), shadowOf(confirm).getMessage().toString());
        // Cancelling leaves both pictures in the gallery.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames(1);
        assertEquals(2, ((SlowGallery) gallery.findViewById(R.id.picturesGallery)).getCount());

        pick(gallery, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle keeps running frames while the deletion reaches the service.
        settle("deleted", () -> !magic.exists("SYNC:/p1.jpg"));
        assertEquals(1, ((SlowGallery) gallery.findViewById(R.id.picturesGallery)).getCount());
        settle("p2 shown", () -> shownColour(gallery) == Color.GREEN);
        assertTrue(magic.exists("SYNC:/p2.jpg"));
        // The browser's own listing loses the picture too, not just the gallery.
        assertEquals(1, browser.getListAdapter().getCount());

        pick(gallery, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(1);
        // Deleting the only picture left finishes the gallery.
        assertTrue("the last one closes the gallery", gallery.isFinishing());
        settle("deleted", () -> !magic.exists("SYNC:/p2.jpg"));
    }

    @Test
    public void menuPinsUnpinsAndReachesVersionsAndPreview() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        // The same name put twice gives the file two versions; the red one, put last, is current
        // and is what the gallery shows.
        box.putFile("p1.jpg", jpeg(0x0000ff));
        box.putFile("p1.jpg", jpeg(0xff0000));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        PicturesGalleryActivity gallery = openPicture(browser, 1, "p1.jpg");
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);
        Menu menu = menu(gallery);
        assertFalse("delete is for the magic folder only", menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.unpin).isVisible());

        pick(gallery, R.id.pin);
        assertEquals(gallery.getString(R.string.file_added_to_favorites, "p1.jpg"), ShadowToast.getTextOfLatestToast());
        // isPinned takes the box id, the folder path "/" and the file name.
        assertTrue(AOSModel.getInstance().isPinned("b1", "/", "p1.jpg"));
        assertFalse(menu(gallery).findItem(R.id.pin).isVisible());
        pick(gallery, R.id.unpin);
        assertEquals(gallery.getString(R.string.file_removed_to_favorites, "p1.jpg"), ShadowToast.getTextOfLatestToast());
        assertFalse(AOSModel.getInstance().isPinned("b1", "/", "p1.jpg"));

        pick(gallery, R.id.versions);
        // The versions screen lists both puts of p1.jpg.
        VersionsActivity versions = (VersionsActivity) next(gallery);
        ListView list = versions.findViewById(R.id.versionsListView);
        waitFor("both versions listed", () -> list.getCount() == 2);

        pick(gallery, R.id.open);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("p1.jpg", AOSModel.getInstance().getSelectedItem().getName());
    }

    @Test
    public void offlineFavouritesShowThePhonesCopiesAndUnpinningDropsThePicture() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("p1.jpg", jpeg(0xff0000));
        box.putFile("p2.jpg", jpeg(0x00ff00));
        TabViewActivity tabs = signIn();
        FileBrowserActivity online = SignIn.openBox(tabs, "Documents");
        waitFor("listing", () -> online.getListAdapter().getCount() == 2);
        // Long-presses each of the two grid cells and picks the Pin item by its shown text.
        for (int i = 0; i < 2; i++) {
            ((GridView) online.findViewById(R.id.fileGridView)).getChildAt(i).performLongClick();
            ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
            for (int item = 0; item < items.getCount(); item++) {
                if (online.getString(R.string.pin).equals(items.getItemAtPosition(item).toString())) {
                    items.performItemClick(null, item, 0);
                }
            }
        }
        File kept = new File(Environment.getExternalStorageDirectory(), "Ralrorel");
        // Pinning keeps a copy under "Ralrorel" on external storage; the wait lasts until both
        // copies have content.
        waitFor("pinned copies", () -> new File(kept, "p1.jpg").length() > 0 && new File(kept, "p2.jpg").length() > 0);

        setNetwork(false);
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.PinnedID).performClick();
        // The pinned tab's local browser lists the phone's copies, which open without the network.
        PicturesGalleryActivity gallery = openPicture((FileBrowserActivity) AOSModel.getInstance().getLocalBrowser(), 2, "p1.jpg");
        settle("p1 shown", () -> shownColour(gallery) == Color.RED);
        // Without the network the versions item returns false, shows the connection toast and
        // starts no activity.
        assertFalse("versions need the service", gallery.onOptionsItemSelected(menu(gallery).findItem(R.id.versions)));
        assertEquals(gallery.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        pick(gallery, R.id.unpin);
        assertFalse(AOSModel.getInstance().isPinned("b1", "/", "p1.jpg"));
        // Unpinning in the gallery of pinned pictures also takes the picture out of the gallery.
        assertEquals(1, ((SlowGallery) gallery.findViewById(R.id.picturesGallery)).getCount());
        settle("p2 shown", () -> shownColour(gallery) == Color.GREEN);
        pick(gallery, R.id.unpin);
        assertTrue("the last one closes the gallery", gallery.isFinishing());
    }

    @Test
    public void aFavouritePictureThatCannotBeDecodedShowsTheBrokenMark() {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        // a camera's picture turned by its EXIF orientation (6), whose picture data is lost
        box.putFile("p1.jpg", HexFormat.of().parseHex("ffd8ffe1002245786966000049492a00080000000100120103000100000006000000000000ffd9"));
        TabViewActivity tabs = signIn();
        FileBrowserActivity online = SignIn.openBox(tabs, "Documents");
        waitFor("listing", () -> online.getListAdapter().getCount() == 1);
        ((GridView) online.findViewById(R.id.fileGridView)).getChildAt(0).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int item = 0; item < items.getCount(); item++) {
            if (online.getString(R.string.pin).equals(items.getItemAtPosition(item).toString())) {
                items.performItemClick(null, item, 0);
            }
        }
        // Waits for the copy on the phone, which the offline gallery below opens.
        waitFor("pinned copy", () -> new File(Environment.getExternalStorageDirectory(), "Ralrorel/p1.jpg").length() > 0);

        setNetwork(false);
        ((ViewGroup) tabs.findViewById(R.id.tab_navigator)).getChildAt(TabViewActivity.PinnedID).performClick();
        PicturesGalleryActivity gallery = openPicture((FileBrowserActivity) AOSModel.getInstance().getLocalBrowser(), 1, "p1.jpg");
        SlowGallery pictures = gallery.findViewById(R.id.picturesGallery);
        // The item view shows the broken mark once the picture fails to decode.
        settle("broken mark", () -> pictures.getSelectedView() != null
                && pictures.getSelectedView().findViewById(R.id.pictureGalleryImageIsBroken).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPreviewThatCannotBeFetchedShowsTheErrorPanel() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("p1.jpg", jpeg(0xff0000));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitFor("listing", () -> browser.getListAdapter().getCount() == 1);
        // Cut off after the listing has loaded, so only the gallery's preview fetch fails.
        server().setReachable(false);
        PicturesGalleryActivity gallery = openPicture(browser, 1, "p1.jpg");
        SlowGallery pictures = gallery.findViewById(R.id.picturesGallery);
        settle("error panel", () -> pictures.getSelectedView() != null
                && pictures.getSelectedView().findViewById(R.id.pictureGalleryItemErrorPanel).getVisibility() == View.VISIBLE);
        View item = pictures.getSelectedView();
        assertEquals(gallery.getString(R.string.no_connection), ((TextView) item.findViewById(R.id.image_loading_error)).getText().toString());
        // On failure the progress holder is hidden and the error panel shows the no-connection
        // text, and red is never drawn.
        assertEquals(View.GONE, item.findViewById(R.id.pictureGalleryItemProgressBarHolder).getVisibility());
        assertNotEquals("no picture", Color.RED, shownColour(gallery));
    }

    @Test
    public void turningThePhoneKeepsThePicture() throws IOException {
        StorageServer.Box box = account.addBox("b1", "Documents", "filesystem");
        box.putFile("p1.jpg", jpeg(0xff0000));
        box.putFile("p2.jpg", jpeg(0x00ff00));
        FileBrowserActivity browser = SignIn.openBox(signIn(), "Documents");
        waitFor("listing", () -> browser.getListAdapter().getCount() == 2);
        ((GridView) browser.findViewById(R.id.fileGridView)).performItemClick(null, 1, 0);   // p2
        // started as AppHost.next does, keeping the controller to turn the phone
        ActivityController<PicturesGalleryActivity> phone = Robolectric.buildActivity(PicturesGalleryActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        settle("p2 shown", () -> shownColour(phone.get()) == Color.GREEN);

        // "+port" switches the qualifiers to portrait; configurationChange then recreates the
        // activity, so phone.get() is read again after it rather than kept.
        RuntimeEnvironment.setQualifiers("+port");
        phone.configurationChange();
        settle("p2 shown upright", () -> shownColour(phone.get()) == Color.GREEN);
        // The recreated gallery still holds both pictures, and its screen is now taller than wide.
        assertEquals(2, ((SlowGallery) phone.get().findViewById(R.id.picturesGallery)).getCount());
        View screen = phone.get().getWindow().getDecorView();
        assertTrue(screen.getHeight() > screen.getWidth());
    }
}
