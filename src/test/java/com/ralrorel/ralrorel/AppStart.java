package com.ralrorel.ralrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.SplashActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.activities.TutorialActivity;
import com.ralrorel.ralrorel.controller.AOSModel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import storageservice.StorageServer;

/**
 * The start command: runs the app as a phone does, with the storage service's stand-in on this
 * machine. With -Dlogin=... -Dpassword=... it creates that account on the stand-in and signs in
 * on the login screen as a user would. Each screen the app shows is written to target/screens/.
 *
 *   mvn -q test -Dtest=AppStart -Dlogin=me@example.com -Dpassword=secret
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {
    /**
     * The build.dir property moves the output folder, which is target/screens by default.
     */
    private final File screens = new File(System.getProperty("build.dir", "target"), "screens");
    private int shot = 0;

    @Test
    public void run() throws Exception {
        // An empty login creates no account, and the walk stops at the login screen.
        String login = System.getProperty("login", "");
        String password = System.getProperty("password", "");
        if (!login.isEmpty()) {
            createAccount(server(), login, password);
        }
        screens.mkdirs();
        // Old pictures are removed so this run's numbering from 01 is not mixed with the last
        // run's.
        for (File old : screens.listFiles((dir, name) -> name.endsWith(".png"))) {
            old.delete();
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), SplashActivity.class.getName());
        // A one-element array lets the lambda hand the activity out.
        Activity[] started = new Activity[1];
        // On a first run the splash screen exits the process. The intent its alarm holds is then
        // started instead, as the phone would do on restart.
        if (exits(() -> started[0] = start(launcher))) {
            System.out.println("AppStart: first run, the app restarts itself");
            started[0] = fireAlarm();
        }
        Activity screen = started[0];
        while (screen != null) {
            Activity current = screen;
            // The condition is already true, so this only idles the looper and passes finished
            // children on before the screen is drawn.
            waitFor(current.getClass().getSimpleName(), () -> true);
            if (current instanceof TabViewActivity) {
                save(current);     // the magic folder tab, which the main screen opens on
                current.findViewById(R.id.tab_navigator).findViewWithTag(TabViewActivity.StorageTabID).performClick();
                // The list is the one in the browser the model holds. The wait lasts until the
                // server's boxes appear in it.
                waitFor("box list", () -> ((ListView) AOSModel.getInstance().getOnlineBrowser()
                        .findViewById(R.id.boxListView)).getCount() > 0);
                save(current);
                break;
            }
            if (current instanceof LoginActivity) {
                if (login.isEmpty()) {
                    save(current);
                    break;
                }
                ((EditText) current.findViewById(R.id.loginEditText)).setText(login);
                ((EditText) current.findViewById(R.id.passwordEditText)).setText(password);
            }
            save(current);
            // The tutorial and the login screen both use the loginButton id.
            if (current instanceof TutorialActivity || current instanceof LoginActivity) {
                current.findViewById(R.id.loginButton).performClick();     // "Sign in"
            }
            // followNext returns null when no screen comes, which ends the loop.
            screen = followNext(current);
        }
        System.out.println("AppStart: screens in " + screens.getAbsolutePath());
    }

    /** The account with a magic box and a sample box with a few files. */
    private static void createAccount(StorageServer server, String login, String password) {
        StorageServer.Account account = server.addAccount(login, password);
        account.addMagicBox().putFile(StorageServer.SYNC_ROOT + "/Welcome.txt", text("Welcome"));
        StorageServer.Box box = account.addBox("documents", "Documents", "filesystem");
        box.putFile("Notes/todo.txt", text("buy milk\n"));
        box.putFile("Notes/ideas.txt", text("a garden\n"));
        box.putFile("readme.txt", text("Sample box\n"));
        box.mkdirs("Photos");
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Waits for the activity that the given one starts next, and starts it; null if none comes. */
    private static Activity followNext(Activity from) {
        try {
            waitFor("next screen after " + from.getClass().getSimpleName(),
                    () -> shadowOf(from).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            System.out.println("AppStart: " + e.getMessage());
            return null;
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println("AppStart: " + from.getClass().getSimpleName() + " starts " + intent.getComponent().getShortClassName());
        return start(intent);
    }

    /** Writes the screen as a PNG (the main screen's tab content is part of it). */
    private void save(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size. It is laid out at 480x800 so the bitmap has
        // pixels.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            layout(root, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The two-digit counter keeps files in the order shown, for example
        // "03-LoginActivity.png".
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        try (OutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: " + name);
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
