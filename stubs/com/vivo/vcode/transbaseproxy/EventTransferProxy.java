/*
 * Stand-in for the analytics SDK's event proxy: it sends nothing anywhere, it writes each event
 * to the Android log (tag "EventTransferProxy") so a run can see what the app reports.
 */
package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.Map;

public class EventTransferProxy {
    private static final String TAG = "EventTransferProxy";

    public static void singleEvent(String moduleId, String eventId, long startTime, long duration,
            Map<String, String> params) {
        Log.i(TAG, "singleEvent module = " + moduleId + ", event = " + eventId + ", start = " + startTime
                + ", duration = " + duration + ", params = " + params);
    }
}
