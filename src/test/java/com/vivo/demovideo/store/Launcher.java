/*
 * Boots the app's Application in Robolectric with its requested permissions granted, a battery
 * broadcast sent and StandInHost running, then builds and starts each service the app asked for.
 * It then advances the main looper one second at a time for up to 600 seconds. Every activity
 * started in that time is built, and writePng saves a picture of it. The run ends at the first
 * DemoVideoPreActivity and fails if none opens, and main wraps this single test so it can run as a
 * program.
 */
package com.vivo.demovideo.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: the application as Android creates it, the services it
 * asks for, the stand-in providers and server; then lets the idle monitor's clock run until it opens
 * the pre-video screen, and writes a PNG of each screen opened under target/screens/.
 * Not a test: run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.vivo.demovideo.store.util.VideoUtil") // the demo clock is the host's
public class Launcher {

    /**
     * Runs the one test through JUnit and prints each failure's stack trace. It exits with 0 only
     * when the run passed, so a script can use the exit status.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // A system app on a provisioned phone: the permissions it asks for are granted.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Grants every permission the package's manifest requests, as read back from the package
        // manager.
        host.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The battery holds 80 % at 30 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // Runs after the permissions and battery state are set and before any service starts, so
        // the services find the server and providers already in place.
        StandInHost.start();
        System.out.println("application: " + app.getClass().getName());

        // Drains the queue of services the application asked to start while it was created. Each
        // one is built from its own intent, created, and given one start command with flags 0 and
        // start id 1.
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            System.out.println("service started: " + type.getName());
        }

        // 600 one-second steps give up to ten minutes of looper time. Each step runs everything
        // the main looper has due in that second, then checks whether an activity was started.
        for (int second = 0; second < 600; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent intent = host.getNextStartedActivity();
            if (intent == null) {
                continue;
            }
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the screen through create, start, resume and visible. The extra idle
            // lets work it posted finish before the picture is taken.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            File png = writePng(screen);
            System.out.println("after " + (second + 1) + " s opened " + type.getSimpleName() + ": " + png);
            if (type.getSimpleName().equals("DemoVideoPreActivity")) {
                return;
            }
        }
        throw new AssertionError("the idle monitor opened no pre-video screen");
    }

    /** Draws the screen, and the dialog shown over it, into target/screens/NAME.png. */
    private static File writePng(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The decor view's size comes from the layout that setup() already ran. A zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centers the dialog's window over the screen. For example, a 1080 px wide screen and
            // an 880 px wide dialog move the canvas (1080 - 880) / 2 = 100 px right before the
            // dialog is drawn.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The file is named after the activity class alone, so a later screen of the same class
        // overwrites the earlier picture.
        File file = new File("target/screens", screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
