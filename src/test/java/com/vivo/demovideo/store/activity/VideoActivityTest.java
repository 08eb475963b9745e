/*
 * Runs VideoActivity with native graphics while DemoHost supplies the demo package and its
 * content. setUp sets VideoUtil.maxDurationMs, a shared static, to 30 s before any activity
 * exists, because the pager's page count is taken from that length. The first test checks the
 * pager, its scroller and page transform. It then follows the length being reset from the video,
 * the video hiding after its plays, the timed paging, and a swipe on the cover handing over to the
 * demo app. The second test checks that a quick volume-down pair opens the report screen. tearDown
 * destroys any activity still alive and clears DemoHost.
 */
package com.vivo.demovideo.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.pager.SpeedScroller;
import com.vivo.demovideo.store.util.VideoUtil;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics: the pages decode the pictures' files for real. The demo clock follows the
 * host's clock, so the replay timers fall at the same place each run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.vivo.demovideo.store.util.VideoUtil")
public class VideoActivityTest {
    private static final String DEMO_APP = "com.android.newfeaturedemo.demo";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        DemoHost.start(DEMO_APP);
        // Set before each test because the value is static and the first test changes it to 4500.
        VideoUtil.maxDurationMs = 30 * 1000;
        DemoHost.fill(3000);
    }

    @After
    public void tearDown() {
        // The activity may already be destroyed; the first test finishes it with a swipe.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        DemoHost.clear();
    }

    private VideoActivity start() {
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        return controller.get();
    }

    @Test
    public void videoPlaysThriceThenPicturesPageByAndTapHandsOver() throws Exception {
        // the permission manager has locked this app's background state: resuming resets it
        Uri locked = Uri.parse("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
        // A row with currentstate 1 for this package marks its background state as locked. After
        // the activity resumes, isBackgroundAllowed must report it allowed again.
        ContentValues row = new ContentValues();
        row.put("pkgname", app.getPackageName());
        row.put("currentstate", 1);
        app.getContentResolver().insert(locked, row);
        VideoActivity activity = start();
        assertTrue(VideoUtil.isBackgroundAllowed(app, app.getPackageName()));

        // three pictures padded to 12 entries for a 30 s length: 12 pages
        assertEquals(12, activity.viewPager.getAdapter().getCount());
        // ViewPager's private mScroller is read through reflection to confirm it was replaced by a
        // SpeedScroller.
        Field scroller = activity.viewPager.getClass().getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(activity.viewPager) instanceof SpeedScroller);
        // the pages stay stacked in place: half a page along, a page is held back by half its width
        View page = new View(activity);
        page.layout(0, 0, 400, 300);
        // The page is shifted back by position times width: at position 0.5 and width 400 the
        // translation is -200, which keeps the page in place.
        VideoUtil.pageTransformers[0].transformPage(page, 0.5f);
        assertEquals(-200f, page.getTranslationX(), 0.01f);

        DemoHost.createSurface(activity);
        // ready: a 3 s video gives a 4.5 s length; the slide show lies under the video
        DemoHost.runUntil(() -> VideoUtil.maxDurationMs != 30 * 1000, 10000);
        // The test expects the length to become 1.5 times the video's duration: 3000 ms of video
        // gives 4500.
        assertEquals(4500, VideoUtil.maxDurationMs);
        DemoHost.runUntil(() -> activity.findViewById(R.id.show_view).isShown(), 1000);
        assertEquals(0, activity.viewPager.getCurrentItem());

        // after the third play the video hides and the pages move on, one each 4500 / 10 + 100 ms
        DemoHost.runUntil(() -> activity.viewPager.getCurrentItem() == 1, 30000);
        long first = SystemClock.uptimeMillis();
        DemoHost.runUntil(() -> activity.viewPager.getCurrentItem() == 3, 2000);
        assertEquals(1100, SystemClock.uptimeMillis() - first, 50);
        assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
        assertEquals(3, activity.pageIndex);

        // An upward swipe on the cover, from y 500 to y 50, must finish the activity and start the
        // demo package's DemoAppActivity.
        DemoHost.touch(activity.findViewById(R.id.cover_view), 800, 500, 800, 50);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DEMO_APP + ".DemoAppActivity", next.getComponent().getClassName());
    }

    @Test
    public void volumeDownTwiceOpensReport() {
        VideoActivity activity = start();
        // Presses 600 ms apart do not count as a pair, while presses 400 ms apart do, so the
        // window lies between the two. Exactly one ReportActivity start must follow.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(activity.dispatchKeyEvent(down));
        SystemClock.sleep(600);
        assertTrue(activity.dispatchKeyEvent(down));
        assertFalse(activity.isFinishing());
        SystemClock.sleep(400);
        activity.dispatchKeyEvent(down);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
