/*
 * Sets up what the two demo screens expect from a phone: StandInHost, an installed demo app
 * package, a clock already past zero, and a demo folder. fill stocks that folder with a generated
 * mp4 and three small pictures. Tests then drive the screen with createSurface, touch and
 * runUntil, which advance Robolectric's clock so the screen's timing rules take effect. clear
 * empties the folder afterwards.
 */
package com.vivo.demovideo.store.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StandInHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the two demo screens: the demo folder the code names, filled as a download
 * would (a short mp4, three pictures), an installed demo app, the video surface, the clock.
 */
public final class DemoHost {
    public static final File DIR = new File("/storage/emulated/0/.DemoFile");

    private DemoHost() {
    }

    /** Stand-ins, an installed demo app, a clock past the first volume-down time (0) as on a phone. */
    static void start(String demoApp) {
        StandInHost.start();
        PackageInfo info = new PackageInfo();
        info.packageName = demoApp;
        // A PackageInfo holding only the package name is enough for the package manager to list
        // the demo app as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        SystemClock.sleep(1000);
    }

    /** The window manager creates the screen's video surface. */
    static void createSurface(Activity screen) {
        SurfaceView surface = screen.findViewById(R.id.video_view);
        // Calls surfaceCreated on every callback the screen registered on the fake holder. This
        // must follow setup(), or no callbacks are registered yet.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Writes "Demo Video.mp4" of the given length (none for 0) and three pictures. */
    static void fill(int videoMs) throws IOException {
        // The folder is cleared first, so a video left by an earlier test does not survive a
        // fill(0).
        clear();
        DIR.mkdirs();
        if (videoMs > 0) {
            write(new File(DIR, "Demo Video.mp4"), mp4(videoMs));
        }
        for (String name : new String[]{"1.png", "2.png", "3.jpg"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // All three pictures hold the same 8x8 PNG bytes, including the one named 3.jpg.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            write(new File(DIR, name), png.toByteArray());
        }
    }

    public static void clear() {
        // listFiles gives null when the folder does not exist. Only files directly in the folder
        // are deleted, and the folder itself stays.
        File[] files = DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Lets the main looper's clock run in 10 ms steps (the player's thread runs beside it) until done. */
    static void runUntil(BooleanSupplier done, int maxMs) throws InterruptedException {
        // done is checked before each step, so maxMs 10000 gives at most 1000 steps of 10 ms. The
        // 1 ms real sleep gives the player's thread time to run between steps.
        for (int ms = 0; ms < maxMs && !done.getAsBoolean(); ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /** A touch on the view from (500, fromY) to (upX, upY) lasting ms. */
    static void touch(View view, float fromY, float upX, float upY, long ms) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up event is stamped ms later. SystemClock.sleep
        // also advances the clock by ms, so the screen sees the same duration either way. For
        // example, fromY 1200 to (560, 800) is a gesture 400 px up and 60 px aside.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        SystemClock.sleep(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** An mp4 of one 16x16 H.263 frame lasting ms: ftyp, mdat (at offset 20), moov. */
    private static byte[] mp4(int ms) throws IOException {
        // ftyp is 20 bytes (an 8-byte header, "isom", one int, "isom"), so mdat starts at 20 and
        // its 16 frame bytes start at 28, the offset stco gives. stts holds one sample lasting ms
        // units, and mdhd and mvhd use 1000 units per second, so the duration comes out as ms
        // milliseconds.
        byte[] frame = new byte[16];
        byte[] stbl = box("stbl",
                box("stsd", 0, 1, box("H263", 0, 1, new byte[16], 0x00100010, new byte[50])),
                box("stts", 0, 1, 1, ms), box("stsc", 0, 1, 1, 1, 1),
                box("stsz", 0, 0, 1, frame.length), box("stco", 0, 1, 28));
        byte[] trak = box("trak", box("tkhd", 7, 0, 0, 1, 0, ms, new byte[60], 0x00100000, 0x00100000),
                box("mdia", box("mdhd", 0, 0, 0, 1000, ms, 0), box("hdlr", 0, 0, "vide", new byte[13]),
                        box("minf", stbl)));
        return box("", box("ftyp", "isom", 0x200, "isom"), box("mdat", frame),
                box("moov", box("mvhd", 0, 0, 0, 1000, ms, 0x10000, 0x01000000, new byte[76], 2), trak));
    }

    /** A box of the parts (ints big-endian, strings as bytes); type "" gives the parts alone. */
    private static byte[] box(String type, Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else if (part instanceof String) {
                out.writeBytes((String) part);
            } else {
                // Any part that is neither a byte array nor a String must be an Integer, or this
                // cast throws.
                out.writeInt((Integer) part);
            }
        }
        if (type.isEmpty()) {
            return bytes.toByteArray();
        }
        ByteArrayOutputStream boxed = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(boxed);
        // The size counts the 8-byte header. For example, box("stco", 0, 1, 28) has 12 bytes of
        // parts and a size of 20.
        head.writeInt(8 + bytes.size());
        head.writeBytes(type);
        bytes.writeTo(boxed);
        return boxed.toByteArray();
    }
}
