/*
 * Runs DemoVideoMonitorService under Robolectric's paused looper and checks when it starts the
 * pre-video screen, the video, or the demo app, and when it posts a StopVideoEvent. setUp clears
 * VideoUtil's static flags and posts a sticky battery state of 80 %, discharging, at 25.0 °C. It
 * also registers the test on EventBus, so stops collects every StopVideoEvent. start() builds the
 * service from the intent the application already queued. idle advances the main looper clock, and
 * started() consumes the next started activity, so each assertion sees only starts since the
 * previous call.
 */
package com.vivo.demovideo.store.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vivo.demovideo.store.InputHook;
import com.vivo.demovideo.store.activity.DemoVideoPreActivity;
import com.vivo.demovideo.store.activity.VideoActivity;
import com.vivo.demovideo.store.model.StopVideoEvent;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The demo clock (VideoUtil) reads System.currentTimeMillis, which follows Robolectric's clock only
 * in instrumented classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vivo.demovideo.store.util.VideoUtil")
public class DemoVideoMonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<StopVideoEvent> stops = new ArrayList<>();
    private ServiceController<DemoVideoMonitorService> service;

    @Before
    public void setUp() {
        VideoUtil.isPreVideoStarted = false;
        VideoUtil.isScreenOff = false;
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // The host's battery state, handed to the receiver when the service registers it.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 250));
        // The @Subscribe method only receives events while the test is registered. tearDown
        // unregisters it so the bus does not keep instances from earlier tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        EventBus.getDefault().unregister(this);
        // The first test sets this flag to true, so it is reset here so that later tests start
        // from false.
        SharedPrefsHelper.getInstance().commitValue("sp_permission_is_accepted", false);
    }

    @Subscribe
    public void onStopVideo(StopVideoEvent event) {
        stops.add(event);
    }

    /** Creates the service the application asked for at its start. */
    private void start() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DemoVideoMonitorService.class.getName(), intent.getComponent().getClassName());
        // Only onCreate runs. The idle(0) that follows runs whatever the creation posted to the
        // main looper.
        service = Robolectric.buildService(DemoVideoMonitorService.class, intent).create();
        idle(0);
    }

    private static Intent battery(int level, int status, int temperature) {
        // The scale is 100, so the level reads as a percent. Temperature is in tenths of a degree:
        // 250 is 25.0 °C, 380 is 38.0 °C and 385 is 38.5 °C.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void idleStartsPreVideoThenVideoOnTheBeatAndInputHoldsItBack() {
        start();
        idle(20000);
        // The InputHook window is found among the views added to the window manager by class name
        // prefix, which also matches nested classes of InputHook.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View hook = windows.stream().filter(v -> v.getClass().getName().startsWith(InputHook.class.getName())).findFirst().get();
        long now = SystemClock.uptimeMillis();
        // An ACTION_OUTSIDE touch at 20 s counts as input and restarts the idle wait. Nothing
        // starts within 30 s of the touch, and the pre-video screen starts within the second after
        // that.
        hook.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(30000);
        assertNull(started());
        idle(1000);
        assertEquals(DemoVideoPreActivity.class.getName(), started());

        // Once the permission is accepted, the video starts in the last 2 s before each beat.
        SharedPrefsHelper.getInstance().commitValue("sp_permission_is_accepted", true);
        // The beat is three video lengths on the demo clock. floorMod gives the time left until 2
        // s before the next beat: with a beat of 90000 and a demo time of 10000, that is 78000, so
        // idling 77000 stops 1 s short of the window. The following 3 s cross into it.
        long beat = VideoUtil.maxDurationMs * 3L;
        idle(Math.floorMod(beat - 2000 - VideoUtil.getDemoCurrentTime(), beat) - 1000);
        assertNull(started());
        idle(3000);
        assertEquals(VideoActivity.class.getName(), started());
    }

    @Test
    public void callHoldsItBackAndScreenOffNeedsOnlyThreeSeconds() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        start();
        // While the call is off-hook, 40 s pass without any start.
        idle(40000);
        assertNull(started());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call ended and the screen off, the wait shrinks: nothing starts within 3 s, and
        // the pre-video screen starts by 4 s.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(3000);
        assertNull(started());
        idle(1000);
        assertEquals(DemoVideoPreActivity.class.getName(), started());
    }

    @Test
    public void lowBatteryOrHeatPostsStopAndStartsDemoAppInstead() {
        // The demo shop package must be installed for the service to start its DemoAppActivity.
        PackageInfo demo = new PackageInfo();
        demo.packageName = "com.android.newfeaturedemo.shop";
        shadowOf(app.getPackageManager()).installPackage(demo);
        start();
        // 5 % on battery must post exactly one stop, marked low battery, not high temperature and
        // not launching the demo. The demo app still starts 31 s later, and no further start
        // follows in the next 120 s.
        app.sendBroadcast(battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING, 250));
        idle(0);
        assertEquals(1, stops.size());
        assertFalse(stops.get(0).shouldLaunchDemo());
        assertTrue(stops.get(0).isLowBattery());
        assertFalse(stops.get(0).isHighTemperature());
        idle(31000);
        assertEquals(demo.packageName + ".DemoAppActivity", started());
        idle(120000);
        assertNull(started());

        // 38.0 °C is not over the limit; 38.5 °C is, even while charging.
        app.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING, 380));
        idle(0);
        assertEquals(1, stops.size());
        app.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING, 385));
        idle(0);
        assertEquals(2, stops.size());
        assertFalse(stops.get(1).isLowBattery());
        assertTrue(stops.get(1).isHighTemperature());
        idle(31000);
        assertEquals(demo.packageName + ".DemoAppActivity", started());
    }

    @Test
    public void liftIsReportedOnceWithItsTimes() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the service is created, so that the service has a
        // sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // Flat, lifted from 400 ms on, steady in the hand from 600 ms on.
        float[][] readings = {{0, 0, 9.8f}, {0, 0, 9.7f}, {0, 4, 8.9f}, {0, 7, 6.8f},
                {0, 7.2f, 6.6f}, {0, 7.1f, 6.7f}, {0, 7.2f, 6.6f}, {0, 7.1f, 6.6f}};
        // The readings are 200 ms apart, with timestamps in nanoseconds. They must yield exactly
        // one logged report whose end_time minus start_time is 200, the span from 400 ms, when the
        // phone is lifted, to 600 ms, when it is steady in the hand.
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(i * 200_000_000L).setValues(readings[i]).build());
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EventTransferProxy");
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.contains("event = 98|10002"));
        assertEquals(200, number(event, "end_time") - number(event, "start_time"));
    }

    private static long number(String text, String key) {
        // The first key=digits pair in the message is taken, and a missing key fails the test with
        // the whole message shown.
        Matcher m = Pattern.compile(key + "=(\\d+)").matcher(text);
        assertTrue(text, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void demoModeTipClosesItselfAfter15Seconds() {
        // With this property set to 1, the service must show a tip dialog at creation. The dialog
        // is still showing at 14.9 s and closed at 15 s.
        ShadowSystemProperties.override("ro.device.demo", "1");
        start();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        idleAll(14900);
        assertTrue(tip.isShowing());
        idleAll(100);
        assertFalse(tip.isShowing());
    }

    /** The tip is closed from the service's work thread, which hands the dismiss to the main one. */
    private static void idleAll(long ms) {
        idle(ms);
        // Each other looper, including the service's work thread, runs its pending tasks. The main
        // looper then runs again so that the dismiss handed over to it takes effect.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idle(0);
    }
}
