/*
 * Static entry points that forward requests to two services, DownloadService and
 * DemoVideoMonitorService, through their static getInstance accessors. The forwarding calls act
 * only when an instance exists; otherwise they log and do nothing, and the two status queries
 * return false. The start methods do the reverse: they call startService on the application
 * context only when no instance is registered. The two reset methods hand DemoUtil work to the
 * application's executor so it runs off the caller's thread, and any exception it throws is logged
 * rather than propagated.
 */
package com.vivo.demovideo.store.util;

import android.content.Intent;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.service.DemoVideoMonitorService;
import com.vivo.demovideo.store.service.DownloadService;

/**
 * manager services
 */
public class ServiceUtil {

    /**
     * Requests an update check from DownloadService; when the service is not running it only logs,
     * so callers cannot assume a check has started.
     */
    public static void checkUpdate() {
        if (DownloadService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "checkUpdate");
            DownloadService.getInstance().requestUpdateCheck();
        } else {
            StoreLogger.logDebug("ServiceUtil", "checkUpdate service = null");
        }
    }

    /**
     * 检查应用更新
     */
    public static void autoCheckUpdate() {
        if (DownloadService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "autoCheckUpdate");
            DownloadService.getInstance().autoCheckUpdate();
        } else {
            StoreLogger.logDebug("ServiceUtil", "autoCheckUpdate service = null");
        }
    }

    /**
     * 检查视频更新
     */
    public static void checkVideoZipUpdate() {
        // Forwards to requestVideoZipCheck when DownloadService is running; otherwise it only
        // logs.
        if (DownloadService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "checkVideoZipUpdate");
            DownloadService.getInstance().requestVideoZipCheck();
        } else {
            StoreLogger.logDebug("ServiceUtil", "checkVideoZipUpdate service = null");
        }
    }

    /**
     * 启动下载服务
     */
    public static void startDownloadService() {
        if (DownloadService.getInstance() == null) {
            StoreLogger.logDebug("ServiceUtil", "startDownloadService");
            // Uses the application context, so starting does not depend on any activity; when an
            // instance already exists the call only logs.
            DemoVideoApplication.getInstance().startService(new Intent(DemoVideoApplication.getInstance(), DownloadService.class));
        } else {
            StoreLogger.logDebug("ServiceUtil", "startDownloadService already start");
        }
    }

    /**
     * 重置视频监控
     */
    public static void resetVideoMonitor() {
        // Forwards to scheduleDemoReset when DemoVideoMonitorService is running; otherwise it only
        // logs.
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "resetVideoMonitor");
            DemoVideoMonitorService.getInstance().scheduleDemoReset();
        } else {
            StoreLogger.logDebug("ServiceUtil", "resetVideoMonitor service = null");
        }
    }

    /**
     * 更新时间
     */
    public static void updateEventTime() {
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "updateEventTime");
            DemoVideoMonitorService.getInstance().updateLastActivityTime();
        } else {
            StoreLogger.logDebug("ServiceUtil", "updateEventTime service = null");
        }
    }

    /**
     * 重置
     */
    public static void resetPhone() {
        StoreLogger.logDebug("ServiceUtil", "resetPhone");
        // Runs on the application executor, so this returns before the reset finishes and callers
        // receive neither a result nor a failure signal.
        DemoVideoApplication.getInstance().getExecutor().execute(ServiceUtil::resetPhoneInBackground);
    }

    private static void resetPhoneInBackground() {
        try {
            // Exceptions are caught here because one thrown inside the executor task would not
            // reach the caller, and it would be lost unlogged.
            DemoUtil.resetDemoData(DemoVideoApplication.getInstance());
        } catch (Exception e) {
            StoreLogger.logError("ServiceUtil", "resetPhone error" + StoreLogger.stackTraceToString(e));
        }
    }

    public static void resetPhoneNormal() {
        StoreLogger.logDebug("ServiceUtil", "resetPhoneNormal");
        // Same asynchronous pattern as resetPhone, but it runs DemoUtil.resetForNormal instead.
        DemoVideoApplication.getInstance().getExecutor().execute(ServiceUtil::resetPhoneNormalInBackground);
    }

    private static void resetPhoneNormalInBackground() {
        try {
            DemoUtil.resetForNormal(DemoVideoApplication.getInstance());
        } catch (Exception e) {
            StoreLogger.logError("ServiceUtil", "resetPhoneNormal error" + StoreLogger.stackTraceToString(e));
        }
    }

    /**
     * 开启输入监听
     */
    public static void startMonitorInput() {
        // Input monitoring is switched on and off only through a running monitor service; without
        // one, both calls are dropped after logging.
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "startMonitorInput");
            DemoVideoMonitorService.getInstance().startMonitorInput();
        } else {
            StoreLogger.logDebug("ServiceUtil", "startMonitorInput service = null");
        }
    }

    /**
     * 停止输入监听
     */
    public static void stopMonitorInput() {
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "stopMonitorInput");
            DemoVideoMonitorService.getInstance().stopMonitorInput();
        } else {
            StoreLogger.logDebug("ServiceUtil", "stopMonitorInput service = null");
        }
    }


    /**
     * 启动监听器
     */
    public static void startDemoMonitorService() {
        if (DemoVideoMonitorService.getInstance() == null) {
            StoreLogger.logDebug("ServiceUtil", "startDemoMonitorService");
            // The null test is the only guard against a second start request while an instance
            // exists.
            DemoVideoApplication.getInstance().startService(new Intent(DemoVideoApplication.getInstance(), DemoVideoMonitorService.class));
        } else {
            StoreLogger.logDebug("ServiceUtil", "startDemoMonitorService already start");
        }
    }

    /**
     * 是否低电量
     */
    public static boolean isLowBattery() {
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "isLowBattery");
            return DemoVideoMonitorService.getInstance().shouldProtectForBattery();
        }
        StoreLogger.logDebug("ServiceUtil", "isLowBattery service = null");
        // Without a running monitor service, both status checks report false, meaning neither low
        // battery nor overheated.
        return false;
    }

    /**
     * 是否高温
     */
    public static boolean isHighTemperature() {
        if (DemoVideoMonitorService.getInstance() != null) {
            StoreLogger.logDebug("ServiceUtil", "isHighTemperature");
            return DemoVideoMonitorService.getInstance().isOverheated();
        }
        StoreLogger.logDebug("ServiceUtil", "isHighTemperature service = null");
        return false;
    }

}
