/*
 * Tests DemoVideoPreActivity on DemoHost. It checks that the consent dialog stores its answer, and
 * how a tap, two volume-down presses or a fast upward swipe decide the next screen. It also checks
 * that, with no video in the demo folder, a notice shows progress. Each test sets the accepted
 * preference before the screen is built. Through assertStarted, it expects the screen to finish
 * after starting exactly one activity.
 */
package com.vivo.demovideo.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.model.VideoZipProgressEvent;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DemoVideoPreActivityTest {
    private static final String ACCEPTED = "sp_permission_is_accepted";
    private static final String DEMO_APP = "com.android.newfeaturedemo.x23";
    private ActivityController<DemoVideoPreActivity> controller;

    @Before
    public void setUp() {
        DemoHost.start(DEMO_APP);
        // VideoUtil's static fields are reset before each test. The first test waits for
        // maxDurationMs to move off 30000 to know the video is ready.
        VideoUtil.maxDurationMs = 30 * 1000;
        VideoUtil.isDemoRunning = false;
    }

    @After
    public void tearDown() {
        // Skips a screen that a test has already destroyed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        DemoHost.clear();
    }

    private DemoVideoPreActivity start(boolean accepted) {
        // The preference is committed before the build, so the value is in place when the screen
        // is created.
        SharedPrefsHelper.getInstance().commitValue(ACCEPTED, accepted);
        controller = Robolectric.buildActivity(DemoVideoPreActivity.class).setup();
        return controller.get();
    }

    private static void assertStarted(DemoVideoPreActivity activity, String className) {
        assertTrue(activity.isFinishing());
        assertEquals(className, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returning null shows that no other activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void acceptPlaysVideoAndTapHandsOverToDemoApp() throws Exception {
        DemoHost.fill(2000);
        DemoVideoPreActivity activity = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.require_permission_title), shadowOf(dialog).getTitle());
        // The positive button stores the consent, and the idle lets the click's posted work
        // finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SharedPrefsHelper.getInstance().getBoolean(ACCEPTED, false));
        // ready: the length of the 2 s video, to whole seconds, plus 1.5 s
        DemoHost.runUntil(() -> VideoUtil.maxDurationMs != 30 * 1000, 10000);
        assertEquals(3500, VideoUtil.maxDurationMs);

        // A 50 ms tap with no movement, from (500, 800) to (500, 800), starts the installed demo
        // app's main activity.
        DemoHost.touch(activity.findViewById(R.id.video_view), 800, 500, 800, 50);
        assertStarted(activity, DEMO_APP + ".activity.DemoAppMainActivity");
    }

    @Test
    public void exitFinishesWithoutAccepting() {
        DemoVideoPreActivity activity = start(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(SharedPrefsHelper.getInstance().getBoolean(ACCEPTED, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void volumeDownTwiceOrFastSwipeUpOpensReport() {
        DemoVideoPreActivity activity = start(true);
        // The same KeyEvent is sent twice. The first press is consumed without finishing the
        // screen, and a second press 400 ms of clock later opens the report.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(activity.dispatchKeyEvent(down));
        assertFalse(activity.isFinishing());
        SystemClock.sleep(400);
        activity.dispatchKeyEvent(down);
        assertStarted(activity, ReportActivity.class.getName());
        // Each screen is destroyed before start() builds the next one, because start() replaces
        // controller and tearDown sees only the last.
        controller.destroy();

        // 400 px up, 60 px aside: in 100 ms the report; in 600 ms the demo ends
        activity = start(true);
        DemoHost.touch(activity.findViewById(R.id.video_view), 1200, 560, 800, 100);
        assertStarted(activity, ReportActivity.class.getName());
        controller.destroy();
        activity = start(true);
        DemoHost.touch(activity.findViewById(R.id.video_view), 1200, 560, 800, 600);
        assertStarted(activity, DEMO_APP + ".activity.DemoAppMainActivity");
    }

    @Test
    public void withoutVideoNotifyRunsAndShowsProgress() throws Exception {
        // 0 writes only the pictures, so the screen has no video to play.
        DemoHost.fill(0);
        DemoVideoPreActivity activity = start(true);
        DemoHost.createSurface(activity);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        View notify = activity.findViewById(R.id.notify_view);
        assertEquals(View.VISIBLE, notify.getVisibility());
        // The text is read right after posting, so this check relies on the screen handling the
        // event before post returns. The percentage must end the text on its own line.
        EventBus.getDefault().post(new VideoZipProgressEvent(42));
        String text = ((TextView) notify.findViewById(R.id.text_notify)).getText().toString();
        assertTrue(text, text.endsWith("\n42%"));
    }
}
