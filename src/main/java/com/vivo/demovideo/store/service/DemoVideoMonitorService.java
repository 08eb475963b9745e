/*
 * Watches for device inactivity and, once the device has sat idle long enough, brings up a
 * pre-video screen and then a demo video, or the demo app when the battery is low or hot. A
 * receiver tracks screen, power and battery broadcasts, and input events arrive through
 * onInputEvent; both reset a shared last-activity timestamp and update static flags on VideoUtil.
 * A main-thread monitor Runnable polls once a second against that timestamp and decides what to
 * launch. A separate HandlerThread handles the tip dialog's auto-dismiss, delayed monitoring
 * restarts and delayed screen wake-ups. Monitoring runs only while monitorHandler is non-null;
 * startMonitorInput and stopMonitorInput switch it on and off.
 */
package com.vivo.demovideo.store.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.demovideo.store.InputHook;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.activity.DemoVideoPreActivity;
import com.vivo.demovideo.store.activity.VideoActivity;
import com.vivo.demovideo.store.model.BaseEvent;
import com.vivo.demovideo.store.model.PreVideoStartedEvent;
import com.vivo.demovideo.store.model.StopVideoEvent;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.VcodeUtils;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.lift.LiftDetector;
import com.vivo.lift.LiftListener;
import com.vivo.lift.TimeRange;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DemoVideoMonitorService extends Service {
    private static final String TAG = "DemoVideoMonitorService";
    /**
     * Cached for the process lifetime: once provisioning is seen as complete, isDeviceProvisioned
     * stops querying Settings.
     */
    private static boolean deviceProvisioned = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service is
     * alive.
     */
    private static DemoVideoMonitorService instance = null;
    /**
     * Runs on handlerThread; message 1 dismisses the tip dialog, message 2 resets the demo, and
     * the delayed screen wake-ups are posted here too.
     */
    private Handler workHandler = null;
    private final HandlerThread handlerThread = new HandlerThread("DemoHandlerThread");
    /**
     * Null means monitoring is stopped; startMonitorInput and stopMonitorInput use this as their
     * on/off flag.
     */
    private Handler monitorHandler = null;
    /**
     * A level of 1 with charging true triggers no battery protection until the first battery
     * broadcast supplies real values.
     */
    private int batteryLevel = 1;
    private boolean isCharging = true;
    /**
     * Tenths of a degree Celsius, as in BatteryManager.EXTRA_TEMPERATURE, so 385 means 38.5
     * degrees.
     */
    private int temperature = 0;
    private ProtectionListener inputHook;
    private TelephonyManager telephonyManager;
    private LiftDetector liftDetector;
    private AlertDialog tipDialog;
    private Toast toast = null;

    /**
     * Reports each detected lift's start and end through VcodeUtils; added in onCreate and removed
     * in onDestroy.
     */
    private final LiftListener listener = new LiftListener() {
        @Override
        public void onLiftDetected(TimeRange range) {
            VcodeUtils.vcodeSingleWith2Param("98|10002",
                    "start_time", String.valueOf(range.start), "end_time", String.valueOf(range.end));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        StoreLogger.logDebug(TAG, "==========onCreate============");
        EventBus.getDefault().register(this);
        // Seeded from the same flag that the power connected and disconnected broadcasts set.
        isCharging = VideoUtil.isDemoRunning;

        instance = this;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        registerScreenReceiver();
        inputHook = new InputHook();
        // Started here and stopped in onDestroy, so the protection hook spans the service's
        // lifetime.
        inputHook.onProtectionStart();

        liftDetector = new LiftDetector(this);
        liftDetector.addListener(listener);
        // The first monitor tick is posted one second ahead on the main looper and cannot run
        // before onCreate returns, so workHandler exists when the tick uses it.
        startMonitorInput();

        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                StoreLogger.logDebug(TAG, "msg = " + msg.what);
                // Message 2 comes from scheduleDemoReset and restarts monitoring after posting
                // StopVideoEvent(false). Message 1 closes the tip dialog.
                if (msg.what == 2) {
                    EventBus.getDefault().post(new StopVideoEvent(false));
                    startMonitorInput();
                } else if (msg.what == 1 && tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
        };

        // The tip's auto-dismiss posts to workHandler, so the dialog is shown only after that
        // handler has been created.
        if (DemoUtil.isDemoMode()) {
            showTipDialog();
        }
    }

    public static DemoVideoMonitorService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StoreLogger.logDebug(TAG, "==========onStartCommand============");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        StoreLogger.logDebug(TAG, "==========onBind============");
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StoreLogger.logDebug(TAG, "==========onDestroy============");
        // A failure in any step skips the remaining cleanup steps, but the EventBus unregister and
        // the clearing of instance below still run.
        try {
            if (workHandler != null) {
                workHandler.removeCallbacksAndMessages(null);
            }
            if (handlerThread.isAlive()) {
                // quitSafely lets messages that are already due finish before the looper stops.
                handlerThread.quitSafely();
            }
            unregisterReceiver(screenReceiver);
            liftDetector.removeListener(listener);
            stopMonitorInput();
            inputHook.onProtectionStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        instance = null;
    }

    /**
     * Shows at most one tip dialog at a time; a new one is built only when none is showing.
     */
    private void showTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        tipDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.FullScreenAppTheme))
                .setTitle(R.string.dialog_demo_tip_title)
                .setMessage(R.string.dialog_demo_tip_content)
                .setPositiveButton(R.string.dialog_demo_tip_positive, (dialog, which) -> dialog.dismiss())
                .create();
        if (tipDialog.getWindow() != null) {
            // A service has no activity window, so the dialog is given a system window type to
            // appear.
            tipDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.setCancelable(false);
        tipDialog.show();
        // Auto-dismiss the tip after 15 seconds
        if (workHandler != null) {
            workHandler.removeMessages(1);
            workHandler.sendEmptyMessageDelayed(1, 15000);
        }
    }

    public interface ProtectionListener {
        void onProtectionStart();

        void onProtectionStop();
    }

    /**
     * True only when protection is enabled (the default), the device is unplugged and the level is
     * 10% or less: for example, 10% unplugged is true, 11% is false.
     */
    public boolean shouldProtectForBattery() {
        return SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", true) && !isCharging && batteryLevel <= 10;
    }

    public boolean isOverheated() {
        // The threshold is strict: 381 (38.1 degrees) is overheated, 380 (38.0) is not.
        return SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", true) && temperature * 0.1 > 38.0;
    }


    /**
     * Stores the latest battery state; if protection applies, it posts a StopVideoEvent flagging
     * low battery and/or overheating and returns without restarting monitoring. Otherwise it
     * restarts monitoring if it is stopped and no pre-video or video screen is up.
     */
    public void onBatteryChanged(int level, boolean charging, int temp) {
        batteryLevel = level;
        isCharging = charging;
        temperature = temp;
        StoreLogger.logDebug(TAG, "Battery status = " + isCharging + ", level = " + batteryLevel + ", temperature = " + temperature);
        if ((!isCharging && batteryLevel <= 10) || (temperature * 0.1 > 38.0)){
            if (SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", true)){
                EventBus.getDefault().post(new StopVideoEvent(false,
                        !isCharging && batteryLevel <= 10,
                        temperature * 0.1 > 38.0));
                return;
            }
        }

        // Monitoring is not restarted while either demo screen is showing, so the idle loop does
        // not relaunch screens over them.
        if (monitorHandler == null && !VideoUtil.isPreVideoStarted && !VideoUtil.isVideoActivityAlive) {
            startMonitorInput();
        }
    }

    private boolean isInCall() {
        // A missing TelephonyManager is treated as being in a call, which keeps the monitor from
        // launching anything.
        return telephonyManager == null || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Subscribe
    public void onEvent(BaseEvent model) {
    }


    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StoreLogger.logError(TAG, action);
            if (action == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_USER_PRESENT:
                    // User-present and screen-off reset the idle clock; screen-on only clears the
                    // screen-off flag.
                    updateLastActivityTime();
                    VideoUtil.isScreenOff = false;
                    break;
                case Intent.ACTION_SCREEN_ON:
                    VideoUtil.isScreenOff = false;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    updateLastActivityTime();
                    VideoUtil.isScreenOff = true;
                    break;
                case Intent.ACTION_BATTERY_CHANGED: {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    // Converts to a percentage: level 45 on scale 50 gives 90.
                    int percent = level * 100 / scale;
                    // A full battery still counts as charging, so a plugged-in full device is not
                    // treated as low.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                    onBatteryChanged(percent, isCharging, temp);
                    break;
                }
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    updateLastActivityTime();
                    StoreLogger.logDebug(TAG, " reason = " + intent.getStringExtra("reason"));
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    StoreLogger.logDebug(TAG, "ACTION_POWER_CONNECTED");
                    VideoUtil.isDemoRunning = true;
                    // This sets the service field; the local isCharging above is scoped to the
                    // battery case block.
                    isCharging = true;
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    StoreLogger.logDebug(TAG, "ACTION_POWER_DISCONNECTED");
                    VideoUtil.isDemoRunning = false;
                    isCharging = false;
                    break;
                default:
                    break;
            }
        }
    };

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state straight away and onBatteryChanged runs once at startup.
        registerReceiver(screenReceiver, filter);
    }

    private boolean isDeviceProvisioned() {
        if (getContentResolver() == null) {
            return false;
        }
        if (!deviceProvisioned) {
            // The default of -1 makes a missing setting count as not provisioned.
            deviceProvisioned = Settings.Global.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, -1) == 1;
            return deviceProvisioned;
        }
        return true;
    }

    private void launchVideoActivity() {
        StoreLogger.logDebug(TAG, "startVideo");
        // The pre-video flag is cleared and monitoring stopped before launch, so the idle loop
        // does not compete with the video screen.
        VideoUtil.isPreVideoStarted = false;
        stopMonitorInput();
        Intent intent = new Intent();
        intent.setClass(this, VideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void launchPreVideoActivity() {
        StoreLogger.logDebug(TAG, "startPreVideo");
        Intent intent = new Intent();
        intent.setClass(this, DemoVideoPreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // The flag is set after the launch; the monitor's next tick sees it and goes on to time
        // the video instead of relaunching the pre-video.
        VideoUtil.isPreVideoStarted = true;
        EventBus.getDefault().post(new PreVideoStartedEvent());
    }

    public void updateLastActivityTime() {
        // Uses the same clock that monitorTask compares against, so both sides of the idle
        // difference share a time base.
        lastActivityTime = VideoUtil.getDemoCurrentTime();
    }

    private long getLastActivityTime() {
        return lastActivityTime;
    }

    private long lastActivityTime;

    Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            // The absolute value keeps a backwards clock jump from producing a negative idle time.
            int diff = (int) Math.abs(VideoUtil.getDemoCurrentTime() - getLastActivityTime());
            long interval;
            // isScreenOff is set on screen off, so a dark screen needs only 3 seconds idle
            // instead of 30.
            if (VideoUtil.isScreenOff) {
                interval = 3000;
            } else {
                interval = 30000;
            }
            StoreLogger.logDebug(TAG, "diff = " + diff + ", interval = " + interval + ", isPreVideoStarted = " + VideoUtil.isPreVideoStarted);
            try {
                // For example, with the screen on and 31 s since the last activity, diff 31000
                // exceeds 30000 and the launch logic runs.
                if (diff > interval) {
                    // Protection launches the demo app and stops polling; onBatteryChanged or
                    // message 2 can start polling again.
                    if (shouldProtectForBattery() || isOverheated()) {
                        StoreLogger.logDebug(TAG, "Battery status = " + isCharging + ", level = " + batteryLevel + ", temperature = " + temperature);
                        startDemoApp();
                        stopMonitorInput();
                    } else if (!isInCall() && isDeviceProvisioned()) {
                        // On the first idle tick the pre-video is launched, and the same tick goes
                        // on to check the video timing below.
                        if (!VideoUtil.isPreVideoStarted) {
                            launchPreVideoActivity();
                            StoreLogger.logDebug(TAG, "mHandler startPreVideo");
                            workHandler.postDelayed(this::finishPreVideoStart, 5000);
                        } else if (!SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
                            updateLastActivityTime();
                            monitorHandler.postDelayed(this, 1000);
                            StoreLogger.logDebug(TAG, "post delay sp not accepted");
                            return;
                        }
                        // Milliseconds until the next multiple of three video lengths on the demo
                        // clock: with maxDurationMs 10000 the cycle is 30000, and at time 58500
                        // the remainder 28500 gives a delay of 1500, which is within 2000, so the
                        // video launches.
                        long videoDelay = VideoUtil.maxDurationMs * 3L - (VideoUtil.getDemoCurrentTime() % (VideoUtil.maxDurationMs * 3L));
                        StoreLogger.logDebug(TAG, "video delay = " + videoDelay);
                        if (videoDelay <= 2000) {
                            launchVideoActivity();
                            stopMonitorInput();
                            StoreLogger.logDebug(TAG, "mHandler startVideo");
                            workHandler.postDelayed(this::finishVideoStart, 5000);
                        } else {
                            // Too early in the cycle, so it checks again in a second until the
                            // boundary is within two seconds.
                            monitorHandler.postDelayed(this, 1000);
                        }
                    } else {
                        // During a call or before setup completes, the idle clock is reset, so a
                        // full idle interval must pass again afterwards.
                        updateLastActivityTime();
                        monitorHandler.postDelayed(this, 1000);
                        StoreLogger.logDebug(TAG, "post delay calling or boot guide");
                    }
                } else {
                    monitorHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                StoreLogger.logErrorWithThrowable(TAG, "post delay error = " + e.toString(), e);
                // On any error the idle clock is reset and polling continues, so one failure does
                // not end the loop.
                updateLastActivityTime();
                monitorHandler.postDelayed(this, 1000);
            }
        }

        // Runs five seconds after the pre-video launch and wakes the screen if it is still off.
        private void finishPreVideoStart() {
            if (VideoUtil.isScreenOff) {
                DemoUtil.lightScreen();
                VideoUtil.isScreenOff = false;
            }
        }

        // Runs five seconds after the video launch and wakes the screen if it is still off.
        private void finishVideoStart() {
            if (VideoUtil.isScreenOff) {
                DemoUtil.lightScreen();
                VideoUtil.isScreenOff = false;
            }
        }
    };

    /**
     * Calling this again while running does nothing; starting resets the idle clock so the full
     * threshold must pass before any launch.
     */
    public void startMonitorInput() {
        StoreLogger.logDebug(TAG, "startMonitorInput");
        if (monitorHandler == null) {
            updateLastActivityTime();
            // The no-argument Handler binds to the calling thread's looper, so callers must be on
            // a looper thread; onCreate and workHandler both are.
            monitorHandler = new Handler();
            monitorHandler.postDelayed(monitorTask, 1000L);
        } else {
            StoreLogger.logDebug(TAG, "have start monitor input,no need start again!");
        }
    }

    public void stopMonitorInput() {
        StoreLogger.logDebug(TAG, "stopMonitorInput");
        if (monitorHandler != null) {
            // Removes only monitorTask; wake-up runnables already posted on workHandler still run.
            monitorHandler.removeCallbacks(monitorTask);
            monitorHandler = null;
        }
    }

    private long lastBluetoothKeyTime = SystemClock.elapsedRealtime();

    public boolean onInputEvent(InputEvent event) {
        if (event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) event;
            StoreLogger.logDebug(TAG, "onInputEvent = " + keyEvent.getKeyCode());
            // A key counts only if more than 1.5 s have passed since the last recorded one; ENTER,
            // F1 and F2 then update the timestamp, which is otherwise only logged.
            if (lastBluetoothKeyTime < SystemClock.elapsedRealtime() - 1500) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_F1
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_F2) {
                    lastBluetoothKeyTime = SystemClock.elapsedRealtime();
                    StoreLogger.logDebug(TAG, "isFromBluetooth = True");
                }
            }
        }
        // Any input event resets the idle clock, and returning false leaves the event unconsumed.
        updateLastActivityTime();
        return false;
    }

    private String demoAppPackage = null;
    private String demoAppActivity = null;

    /**
     * Looks up the demo app on every call and launches its activity with an extra marking the
     * launch as coming from here; a failed start is logged, not thrown.
     */
    public void startDemoApp() {
        StoreLogger.logDebug(TAG, "startVivoDemoApp");
        if (!findDemoApp(this)) {
            StoreLogger.logDebug(TAG, "startVivoDemoApp, Demo app not found, return");
            return;
        }
        if (demoAppPackage != null && demoAppActivity != null) {
            try {
                StoreLogger.logDebug(TAG, "startVivoDemoApp , mDemoAppPackage: " + demoAppPackage + ",mDemoAppActivity: " + demoAppActivity);
                Intent intent = new Intent();
                intent.setClassName(demoAppPackage, demoAppActivity);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("fromDemoVideo", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                StoreLogger.logError(TAG, "startDemoApp error = " + e.toString());
            }
        }
    }

    /**
     * Picks the first installed package whose name contains the demo prefix and derives the
     * activity class name from it; both fields are cleared first, so a failed search leaves them
     * null.
     */
    private boolean findDemoApp(Context context) {
        demoAppPackage = null;
        demoAppActivity = null;
        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);
        if (packageInfo != null) {
            for (int i = 0; i < packageInfo.size(); i++) {
                if (packageInfo.get(i).packageName.contains("com.android.newfeaturedemo.")) {
                    demoAppPackage = packageInfo.get(i).packageName;
                    demoAppActivity = demoAppPackage + ".DemoAppActivity";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces any pending message 2 so repeated calls push the reset back; with maxDurationMs
     * 20000 the reset fires after 50000 ms.
     */
    public void scheduleDemoReset() {
        if (workHandler != null) {
            workHandler.removeMessages(2);
            workHandler.sendEmptyMessageDelayed(2, (int) (VideoUtil.maxDurationMs * 2.5f));
        }
    }
}
