/*
 * Sends log messages at five severity levels to Android's Log, passing each message and optional
 * throwable unchanged but adding a fixed prefix to the tag, so all output from these helpers can
 * be filtered together in logcat.
 */
package vivo.log;

import android.util.Log;

/**
 * Thin wrapper around {@link Log} that prefixes every tag.
 */
public class VivoLog {
    /**
     * Java string concatenation turns a null tag into "_V_null" instead of failing; for example,
     * the tag "Net" becomes "_V_Net".
     */
    private static String prefixTag(final String tag) {
        return "_V_" + tag;
    }

    /**
     * Like every level method here, this returns whatever the matching Log call returns, which is
     * the number of bytes written.
     */
    public static int verbose(final String tag, final String msg) {
        return Log.v(prefixTag(tag), msg);
    }

    public static int verbose(final String tag, final String msg, final Throwable throwable) {
        return Log.v(prefixTag(tag), msg, throwable);
    }

    public static int debug(final String tag, final String msg) {
        return Log.d(prefixTag(tag), msg);
    }

    public static int debug(final String tag, final String msg, final Throwable throwable) {
        return Log.d(prefixTag(tag), msg, throwable);
    }

    public static int info(final String tag, final String msg) {
        return Log.i(prefixTag(tag), msg);
    }

    public static int info(final String tag, final String msg, final Throwable throwable) {
        return Log.i(prefixTag(tag), msg, throwable);
    }

    public static int warn(final String tag, final String msg) {
        return Log.w(prefixTag(tag), msg);
    }

    public static int warn(final String tag, final String msg, final Throwable throwable) {
        return Log.w(prefixTag(tag), msg, throwable);
    }

    public static int error(final String tag, final String msg) {
        return Log.e(prefixTag(tag), msg);
    }

    public static int error(final String tag, final String msg, final Throwable throwable) {
        return Log.e(prefixTag(tag), msg, throwable);
    }

    /**
     * This calls Log directly with no tag prefix, because it only formats the throwable and writes
     * nothing to the log.
     */
    public static String stackTraceToString(final Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

}
