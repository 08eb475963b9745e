/*
 * Reports single analytics events through EventTransferProxy.singleEvent. It builds a parameter
 * map from one or two key/value pairs and stamps the current time. The event id comes from the
 * caller, while the remaining arguments are fixed.
 */
package com.vivo.demovideo.store.util;

import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * vcode lib interface
 */
public class VcodeUtils {
    /**
     * Each call logs the full key and value at debug level before reporting.
     */
    public static void vcodeSingleWithParam(String eventId, String key, String val) {
        long curTime = System.currentTimeMillis();
        StoreLogger.logDebug("VcodeUtils", "vcodeSingleWithParam eventId = " + eventId + " key = " + key + " value = " + val);
        Map<String, String> params = new HashMap<>();
        params.put(key, val);
        EventTransferProxy.singleEvent("98", eventId, curTime, 1000L, params);
    }

    /**
     * If key1 equals key2, the HashMap keeps only val2.
     */
    public static void vcodeSingleWith2Param(String eventId, String key1, String val1, String key2, String val2) {
        long curTime = System.currentTimeMillis();
        StoreLogger.logDebug("VcodeUtils", "vcodeSingleWith2Param eventId = " + eventId + " key1 = " + key1 + " value1 = " + val1 + " key2 = " + key2 + " value2 = " + val2);
        Map<String, String> params = new HashMap<>();
        params.put(key1, val1);
        params.put(key2, val2);
        EventTransferProxy.singleEvent("98", eventId, curTime, 1000L, params);
    }

    public static void emptyReport(String eventId) {
    }
}
