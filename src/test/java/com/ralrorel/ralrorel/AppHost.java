package com.ralrorel.ralrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.lanlenex.AOSManager;
import com.ralrorel.ralrorel.activities.BoxListActivity;
import com.ralrorel.ralrorel.activities.LoginActivity;
import com.ralrorel.ralrorel.activities.MainPreferenceActivity;
import com.ralrorel.ralrorel.activities.TabViewActivity;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.widgets.ErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import storageservice.StorageServer;

/**
 * The host's part for tests: a phone with mounted storage, the storage service's stand-in on this
 * machine, and the waits, exits and activity starts that Android itself would do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowTabContentHost.class})
public abstract class AppHost {
    // Static, so one server serves every test class in this JVM.
    protected static StorageServer server;

    /** Starts the stand-in once per JVM and points the SDK's settings at it. */
    public static StorageServer server() {
        // Only the first call starts the server. Later calls return the same one.
        if (server == null) {
            try {
                server = StorageServer.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The properties are set only after the start succeeded, so they always name a running
            // server.
            System.setProperty("lanlenex.host", server.host());
            System.setProperty("lanlenex.push", server.pushUrl());
        }
        return server;
    }

    @Before
    public void setUpPhone() {
        // The server must exist before setNetwork, which sets its reachability.
        server();
        mountStorage();
        setNetwork(true);
        // Each test plays a newly started app: the app's statics would outlive a test in this JVM.
        AOSModel.MagicBox = null;
        TabViewActivity.resetLastTabId();
        BoxListActivity.setState(BoxListActivity.BoxStates.STARTED);
        ReflectionHelpers.setStaticField(MainPreferenceActivity.class, "boxListWasCalled", false);
        // A login that the last test left unfinished would otherwise stand for this test's login.
        ReflectionHelpers.setStaticField(AOSModel.class, "currentLoginTask", null);
        // The error dialogs of the last test's screens, which no one closed, would stand for this test's.
        ReflectionHelpers.setStaticField(ErrorDialog.class, "shownDialogs", new ArrayList<Object>());
    }

    @After
    public void tearDownApp() {
        AOSModel model = AOSModel.getInstance();
        if (model != null) {
            model.clearInstance();
            // A request still under way ends in the next test, on its main looper: left to this model,
            // a sign-in that it began again there would stand for the next test's own.
            ReflectionHelpers.<AOSManager>getField(model, "manager").setTaskListener(null);
        }
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On both paths storage checks see 90000 of 100000 blocks free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 90000, 90000);
    }

    /**
     * A phone on Wi-Fi, or one without any network (the service then out of reach); connectivity
     * change is broadcast.
     */
    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sets the name that getTypeName() reports for this network.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Disconnected means no active network at all. The Wi-Fi entry stays registered in its
        // disconnected state.
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The server itself also stops answering, so requests fail, not only the app's
        // connectivity checks.
        server().setReachable(connected);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Idling the main looper delivers the broadcast to the app's receivers before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone on a connected mobile network, at home or roaming; connectivity change is broadcast. */
    public static void setMobileNetwork(boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        // isRoaming() reports this flag.
        ReflectionHelpers.setField(mobile, "mIsRoaming", roaming);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        server().setReachable(true);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after the time runs out. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 60 seconds of real time.
        long end = System.currentTimeMillis() + 60000;
        // An already true condition returns after just the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass also passes finished tab children to their parents, which Robolectric does
            // not do by itself.
            ShadowLocalActivityManager.handFinishedChildrenToParents();
            try {
                // The sleep gives background threads, such as network replies, time to move
                // between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs the work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as waitFor does while letting the app's own delays pass on the main looper. */
    public static void waitPassing(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each check moves the looper clock 250 ms forward so the app's delayed posts run.
            // Real time still bounds the whole wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** A small real picture of one colour, as a camera would save it. */
    public static byte[] jpeg(Color color) throws IOException {
        // A 16x12 picture with no alpha channel, which the JPEG writer accepts.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static class ExitCalled extends SecurityException {
        ExitCalled() {
            super("System.exit");
        }
    }

    /** Runs the action and reports whether it called System.exit, which the host stops. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        // Every permission is granted except exit, so only System.exit is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit, so the JVM keeps running and the exception
                // unwinds to the catch below.
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitCalled e) {
            return true;
        } finally {
            // The manager is removed even when the action throws something else, so later code
            // runs without it.
            System.setSecurityManager(null);
        }
    }

    /** Starts what AlarmManager holds, as the phone does when the alarm goes off. */
    public static Activity fireAlarm() {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // With no alarm scheduled there is nothing to start, and this line fails.
        PendingIntent pending = shadowOf(alarms).getNextScheduledAlarm().operation;
        return start(shadowOf(pending).getSavedIntent());
    }

    /** Starts the activity that the intent names, to resumed. */
    public static Activity start(Intent intent) {
        try {
            // The class is loaded by the name in the intent's component, so an intent without a
            // component fails here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Types the login and password into a new login screen and presses the sign-in button. */
    public static LoginActivity signInAs(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // peek leaves the intent in place, so next(login) can still take it.
        waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Starts the next activity that the given one asked for. */
    public static Activity next(Activity from) {
        // This takes the intent, so a second call sees the one started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return start(intent);
    }
}
