/*
 * Thin logging facade over VivoLog that prefixes every message with a fixed header, one method per
 * level. logInfo writes at verbose level rather than info, and logErrorMessage behaves exactly
 * like logError.
 */
package com.vivo.demovideo.store.util;

import vivo.log.VivoLog;

/**
 * Log Tool
 */
public class StoreLogger {
    /**
     * Concatenated directly before the message with no separator.
     */
    private static final String SERVICE_HEADER = "===StoreDemoVideoHelper==";

    public static void logDebug(String tag, String msg) {
        VivoLog.debug(tag, SERVICE_HEADER + msg);
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable e) {
        VivoLog.debug(tag, SERVICE_HEADER + msg, e);
    }

    public static void logError(String tag, String msg) {
        VivoLog.error(tag, SERVICE_HEADER + msg);
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable e) {
        VivoLog.error(tag, SERVICE_HEADER + msg, e);
    }

    public static void logWarn(String tag, String msg) {
        VivoLog.warn(tag, SERVICE_HEADER + msg);
    }

    public static void logInfo(String tag, String msg) {
        VivoLog.verbose(tag, SERVICE_HEADER + msg);
    }

    public static String stackTraceToString(Throwable t) {
        return VivoLog.stackTraceToString(t);
    }

    public static void logErrorMessage(String tag, String msg) {
        VivoLog.error(tag, SERVICE_HEADER + msg);
    }
}
