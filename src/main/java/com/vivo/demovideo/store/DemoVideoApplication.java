package com.vivo.demovideo.store;

import android.app.Application;
import android.content.pm.PackageManager;

import com.vivo.demovideo.store.network.HttpManager;
import com.vivo.demovideo.store.network.LoggingThreadPool;
import com.vivo.demovideo.store.usage.TimeStatsHelper;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.security.SecurityInit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The application: holds the executor for background work and the one request pipeline, starts
 * the idle monitor, and once the permission dialog is accepted, what nothing else starts.
 */
public class DemoVideoApplication extends Application {
    private static final String TAG = "DemoVideoApplication";
    private static final String DEMO_VIDEO_PACKAGE = "com.vivo.demovideo";
    /**
     * Usage reports go under their own group, which no screen registers.
     */
    private static final int FUNC_ID_USE_TIME = 5000;
    private static final int TYPE_USE_TIME = 9;
    private static final String SP_LAST_USE_TIME_REPORT = "sp_demo_report_last_use_time_report";
    private static final long HOUR = 3600 * 1000L;

    private static DemoVideoApplication instance;
    private LoggingThreadPool executor;
    private HttpManager httpManager;
    /**
     * End of the span in the report being sent; it becomes the last report time once the server
     * accepts the report.
     */
    private volatile long useTimeReportEnd = 0;

    /**
     * True when the separate demo video app is installed; read once at start.
     */
    public boolean demoVideoInstalled = false;

    public static DemoVideoApplication getInstance() {
        return instance;
    }

    public LoggingThreadPool getExecutor() {
        return executor;
    }

    public HttpManager getHttpManager() {
        return httpManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        executor = new LoggingThreadPool(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        httpManager = new HttpManager(this);
        httpManager.registerCallback(FUNC_ID_USE_TIME, useTimeCallback);
        try {
            getPackageManager().getPackageInfo(DEMO_VIDEO_PACKAGE, 0);
            demoVideoInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            demoVideoInstalled = false;
        }
        ServiceUtil.startDemoMonitorService();
        if (SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
            init();
        }
    }

    /**
     * Runs once the permission dialog has been accepted, at this start or a later one.
     */
    public void init() {
        StoreLogger.logDebug(TAG, "init");
        try {
            SecurityInit.initialize(this);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "SecurityInit error = " + e.toString(), e);
        }
        ServiceUtil.startDownloadService();
        executor.execute(VideoUtil::syncNetworkTime);
        if (!VideoUtil.isInWhiteList(this, getPackageName())) {
            VideoUtil.addToWhiteList(this, getPackageName());
        }
    }

    /**
     * Reports the foreground time of all apps since the last accepted report, the first time over
     * the last 24 hours, summed over one-hour intervals.
     */
    public void applyUseTime() {
        executor.execute(() -> {
            long endTime = System.currentTimeMillis();
            long startTime = SharedPrefsHelper.getInstance().getLong(SP_LAST_USE_TIME_REPORT, endTime - 24 * HOUR);
            TimeStatsHelper timeStatsHelper = new TimeStatsHelper(this);
            timeStatsHelper.initAllAppsTimeStats(startTime, endTime, HOUR);
            Map<String, String> params = new HashMap<>();
            params.put("imei", DeviceUtil.getDeviceImei(this));
            params.put("model", DeviceUtil.getPhoneModel());
            params.put("useTime", String.valueOf(timeStatsHelper.getTotalUsageTime()));
            useTimeReportEnd = endTime;
            httpManager.postData(FUNC_ID_USE_TIME, TYPE_USE_TIME, params);
        });
    }

    private final HttpManager.HttpCallback useTimeCallback = new HttpManager.HttpCallback() {
        @Override
        public void onError(int code, int err_code) {
            StoreLogger.logDebug(TAG, "applyUseTime error = " + err_code);
        }

        @Override
        public void onWait(int code) {
        }

        @Override
        public void onSuccess(int code, JSONObject response) {
            if (response.optInt("code", -1) == 0)
                SharedPrefsHelper.getInstance().putValue(SP_LAST_USE_TIME_REPORT, useTimeReportEnd);
        }
    };
}
