/*
 * Wraps a logging library with per-level switches and a shared prefix added to every tag. Verbose,
 * debug and info output are on only when the system property persist.sys.log.ctrl reads "yes", and
 * warn and error are always on. The property is read once when the class loads, through reflection
 * on the SystemProperties class.
 */
package com.vivo.security.utils;

import android.text.TextUtils;

import vivo.log.VivoLog;

public class SLog {
    static final String PRE_TAG_DEFAULT = "LIB-Security-";
    static String PRE_TAG = PRE_TAG_DEFAULT;
    static boolean isILoggable = getSystemProperties("persist.sys.log.ctrl", "no").equals("yes");
    static boolean isDLoggable = getSystemProperties("persist.sys.log.ctrl", "no").equals("yes");
    static boolean isVLoggable = getSystemProperties("persist.sys.log.ctrl", "no").equals("yes");
    static boolean isWLoggable = true;
    static boolean isELoggable = true;

    /**
     * Replaces the prefix and re-reads only the debug switch, from a property whose name is the
     * new prefix itself. A null or empty prefix changes nothing.
     */
    static void setPreTag(String preTag) {
        if (!TextUtils.isEmpty(preTag)) {
            PRE_TAG = preTag;
            isDLoggable = getSystemProperties(PRE_TAG, "no").equals("yes");
        }
    }

    public static String getSystemProperties(String key, String defaultValue) {
        String value;
        try {
            // Reflection is used because android.os.SystemProperties is not public API. Any
            // failure, such as the class or method being absent, falls back to defaultValue.
            value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            value = defaultValue;
        }
        // A property that is unset or empty comes back as defaultValue.
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    public static void v(String tag, String msg) {
        if (isVLoggable) {
            VivoLog.verbose(PRE_TAG + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isVLoggable) {
            VivoLog.verbose(PRE_TAG + tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (isDLoggable) {
            VivoLog.debug(PRE_TAG + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDLoggable) {
            VivoLog.debug(PRE_TAG + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (isILoggable) {
            VivoLog.info(PRE_TAG + tag, msg);
        }
    }

    /**
     * Unlike i(), this method skips the isILoggable check and always logs.
     */
    public static void info(String tag, String msg) {
        VivoLog.info(PRE_TAG + tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isILoggable) {
            VivoLog.info(PRE_TAG + tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (isWLoggable) {
            VivoLog.warn(PRE_TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isWLoggable) {
            VivoLog.warn(PRE_TAG + tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isELoggable) {
            VivoLog.error(PRE_TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isELoggable) {
            VivoLog.error(PRE_TAG + tag, msg, tr);
        }
    }
}
