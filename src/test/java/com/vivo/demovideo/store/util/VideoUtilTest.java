/*
 * Checks how VideoUtil reads and writes two provider tables, the speed-up white list and the
 * locked-screen permission state. The test inserts rows straight into those content URIs and calls
 * VideoUtil with the app's own package name.
 */
package com.vivo.demovideo.store.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilTest {
    private DemoVideoApplication app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = (DemoVideoApplication) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        StandInHost.start();
    }

    /**
     * Writes one row keyed by pkgname with a single int column set to the given value.
     */
    private void insert(String uri, String pkg, String column, int value) {
        ContentValues values = new ContentValues();
        values.put("pkgname", pkg);
        values.put(column, value);
        resolver.insert(Uri.parse(uri), values);
    }

    @Test
    public void whiteListCountsOnlyAppTypeZero() {
        String pkg = app.getPackageName();
        // A row with app_type 1 exists, yet the package must not count as listed; addToWhiteList
        // must then make it listed.
        insert("content://com.vivo.upslide.speedup.provider/speedupwhitelist", pkg, "app_type", 1);
        assertFalse(VideoUtil.isInWhiteList(app, pkg));
        assertTrue(VideoUtil.addToWhiteList(app, pkg));
        assertTrue(VideoUtil.isInWhiteList(app, pkg));
        // After removal, the package must read as not listed again.
        VideoUtil.removeFromWhiteList(app, pkg);
        assertFalse(VideoUtil.isInWhiteList(app, pkg));
    }

    @Test
    public void lockedBackgroundStateIsReset() {
        String pkg = app.getPackageName();
        // no row: allowed; the permission manager's row with state 1: not allowed until reset
        assertTrue(VideoUtil.isBackgroundAllowed(app, pkg));
        // A row with currentstate 1 makes isBackgroundAllowed false until resetPermissionState
        // runs.
        insert("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action",
                pkg, "currentstate", 1);
        assertFalse(VideoUtil.isBackgroundAllowed(app, pkg));
        VideoUtil.resetPermissionState(app, pkg);
        assertTrue(VideoUtil.isBackgroundAllowed(app, pkg));
    }
}
