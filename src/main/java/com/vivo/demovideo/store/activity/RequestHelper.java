package com.vivo.demovideo.store.activity;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.network.HttpManager;

import java.util.Map;

/**
 * The screens' way to the application's one HttpManager: a screen registers its request group,
 * posts requests under it and unregisters it when it goes away.
 */
public class RequestHelper {

    private static HttpManager manager() {
        return DemoVideoApplication.getInstance().getHttpManager();
    }

    public static void register(int group, HttpManager.HttpCallback callback) {
        manager().registerCallback(group, callback);
    }

    public static void unregister(int group) {
        manager().unregisterCallback(group);
    }

    public static void post(int group, int code, Map<String, String> params) {
        manager().postData(group, code, params);
    }

    /**
     * True when no request of the group is pending any more.
     */
    public static boolean isFinished(int group) {
        return manager().isNotPending(group);
    }

    public static String encode(String value) {
        return manager().encryptString(value);
    }

    public static String decode(String value) {
        return manager().decryptString(value);
    }
}
