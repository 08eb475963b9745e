package com.vivo.demovideo.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StandInHost;
import com.vivo.demovideo.store.model.ValueModel;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DemoVideoPreActivityTest {
    private static final String ACCEPTED = "sp_permission_is_accepted";
    private static final String DEMO_APP = "com.android.newfeaturedemo.x23";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DemoVideoPreActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandInHost.start();
        VideoUtil.maxDurationMs = 30 * 1000;
        VideoUtil.isDemoRunning = false;
        PackageInfo demoApp = new PackageInfo();
        demoApp.packageName = DEMO_APP;
        shadowOf(app.getPackageManager()).installPackage(demoApp);
        // the clock is past the first volume-down time (0), as on a phone
        SystemClock.sleep(1000);
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        DemoFolder.clear();
    }

    private DemoVideoPreActivity start(boolean accepted) {
        SharedPrefsHelper.getInstance().commitValue(ACCEPTED, accepted);
        controller = Robolectric.buildActivity(DemoVideoPreActivity.class).setup();
        return controller.get();
    }

    private static MotionEvent touch(int action, long time, float y) {
        return MotionEvent.obtain(time, time, action, 500, y, 0);
    }

    @Test
    public void acceptPlaysVideoAndTapHandsOverToDemoApp() throws Exception {
        DemoFolder.fill(2000);
        DemoVideoPreActivity activity = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.require_permission_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SharedPrefsHelper.getInstance().getBoolean(ACCEPTED, false));
        // ready: the length of the 2 s video, to whole seconds, plus 1.5 s
        DemoFolder.runUntil(() -> VideoUtil.maxDurationMs != 30 * 1000, 3000);
        assertEquals(3500, VideoUtil.maxDurationMs);

        SurfaceView surface = activity.findViewById(R.id.video_view);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now, 800));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, now, 800));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DEMO_APP + ".activity.DemoAppMainActivity", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromDemoVideo", false));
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
    public void volumeDownTwiceOrFastSwipeUpOpensReport() throws Exception {
        DemoFolder.fill(2000);
        DemoVideoPreActivity activity = start(true);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(activity.dispatchKeyEvent(down));
        assertFalse(activity.isFinishing());
        SystemClock.sleep(400);
        activity.dispatchKeyEvent(down);
        assertReportOnly(activity);
        controller.destroy();

        // 400 px up, 60 px aside, in 100 ms: report; the same in 600 ms: the demo ends
        for (long ms : new long[]{100, 600}) {
            activity = start(true);
            View surface = activity.findViewById(R.id.video_view);
            long now = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now, 1200));
            SystemClock.sleep(ms);
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, 560, 800, 0));
            if (ms == 100) {
                assertReportOnly(activity);
            } else {
                assertTrue(activity.isFinishing());
                assertEquals(DEMO_APP, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            }
            controller.destroy();
        }
    }

    private static void assertReportOnly(DemoVideoPreActivity activity) {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutVideoNotifyRunsAndShowsProgress() throws Exception {
        DemoFolder.fill(0);
        DemoVideoPreActivity activity = start(true);
        SurfaceView surface = activity.findViewById(R.id.video_view);
        SurfaceHolder holder = surface.getHolder();
        // the host creates the surface
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        View notify = activity.findViewById(R.id.notify_view);
        assertEquals(View.VISIBLE, notify.getVisibility());
        EventBus.getDefault().post(new ValueModel(42));
        String text = ((TextView) notify.findViewById(R.id.text_notify)).getText().toString();
        assertTrue(text, text.endsWith("\n42%"));
    }
}
