/*
 * Provides entry points that start the security SDK by passing a Configuration to the
 * MobileAgentManager singleton. The context-based calls first record the app's native library
 * directory and set a package-specific log tag, then build a default configuration from the
 * application context. The Configuration-based calls skip that setup. initializeByThread runs the
 * same context path on a separate thread and waits at most one second for it.
 */
package com.vivo.security;

import android.content.Context;

import com.vivo.security.utils.SLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SecurityInit {

    public static String nativeLibraryDir = "";

    public static boolean initialize(Context context) throws JVQException {
        return initialize(context, true);
    }

    /**
     * Synchronized on the class, so concurrent callers initialize one at a time. The elapsed
     * milliseconds are logged through SLog.info, which ignores the info switch.
     */
    public static synchronized boolean initialize(Context context, boolean isActiveCall) throws JVQException {
        boolean initialized;
        long startTime = System.currentTimeMillis();
        initialized = initialize_main(context, isActiveCall);
        SLog.info(MobileAgentManager.TAG, "sdk_version=securitysdk-v1.4.8-62312b67d,initialize use_time=" + (System.currentTimeMillis() - startTime) + " ms");
        return initialized;
    }

    public static boolean initializeByThread(final Context context, final boolean isActiveCall) {
        if (context == null) {
            return false;
        }
        FutureTask<Boolean> futureTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws JVQException {
                return SecurityInit.initialize_main(context, isActiveCall);
            }
        });
        Thread thread = new Thread(futureTask);
        thread.setName("SecurityInit");
        thread.start();
        try {
            // A timeout, an exception thrown inside initialize_main, or an interrupt all land in
            // the catch and return false. On a timeout, the worker thread keeps running.
            return futureTask.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SLog.e(MobileAgentManager.TAG, "initializeByThread", e);
            return false;
        }
    }

    public static boolean initialize_main(Context context, boolean isActiveCall) throws JVQException {
        if (context == null) {
            return false;
        }
        // nativeLibraryDir and TAG are static, so each call overwrites them for every later user.
        Context applicationContext = context.getApplicationContext();
        nativeLibraryDir = applicationContext.getApplicationInfo().nativeLibraryDir;
        MobileAgentManager.TAG = "MobileAgentManager-" + applicationContext.getPackageName();
        return MobileAgentManager.getInstance().init(new Configuration.Builder(applicationContext).build(), isActiveCall);
    }

    public static boolean initialize(Configuration configuration) throws JVQException {
        return MobileAgentManager.getInstance().init(configuration, true);
    }

    public static boolean initialize(Configuration configuration, boolean isActiveCall) throws JVQException {
        return MobileAgentManager.getInstance().init(configuration, isActiveCall);
    }

    public static void freeResource() {
        MobileAgentManager.getInstance().freeResource();
    }
}
