package com.vivo.demovideo.store;

import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.vivo.demovideo.store.network.HttpManager;
import com.vivo.demovideo.store.service.DownloadService;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.security.AesCodec;
import com.vivo.security.SecurityInit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DemoVideoApplicationTest {
    private DemoVideoApplication app;
    private StandInServer server;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = (DemoVideoApplication) RuntimeEnvironment.getApplication();
        server = StandInHost.start();
        StandInServer.reset();
        StandInServer.timeOffset = 5 * 3600_000L;
    }

    @After
    public void tearDown() {
        SharedPrefsHelper.getInstance().commitValue("sp_permission_is_accepted", false);
    }

    @Test
    public void startWithAcceptedPermissionInitsAndReachesServers() throws Exception {
        SharedPrefsHelper prefs = SharedPrefsHelper.getInstance();
        prefs.commitValue("sp_permission_is_accepted", true);
        for (String key : new String[]{"sp_demo_mode_system_time", "sp_demo_report_last_use_time_report"}) {
            prefs.commitValue(key, 0L);
        }
        long start = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent("com.example.a", start - 2 * 3600_000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("com.example.a", start - 2 * 3600_000L + 1_800_000L, UsageEvents.Event.ACTIVITY_PAUSED);
        // the process starting again, as Android starts it, now that the dialog was accepted
        app.onCreate();

        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(DownloadService.class.getName()));
        assertTrue(VideoUtil.isInWhiteList(app, app.getPackageName()));
        // the system time is stored second
        waitFor(() -> prefs.getLong("sp_demo_mode_system_time", 0) != 0);
        long offset = prefs.getLong("sp_demo_mode_network_time", 0) - prefs.getLong("sp_demo_mode_system_time", 0);
        assertTrue(Math.abs(offset - StandInServer.timeOffset) < 60_000);

        // a request through the pipeline travels encrypted and comes back decrypted
        HttpManager http = app.getHttpManager();
        http.registerCallback(8000, callback());
        http.postData(8000, 11, new HashMap<>());
        waitFor(() -> !results.isEmpty());
        assertEquals("success 11 0 2", results.get(0));
        JSONObject sent = find("/v2/faq/info/");
        assertTrue(sent.getString("body").startsWith(AesCodec.PARAM + "="));
        assertTrue(sent.getJSONObject("params").has("timestamp"));

        // the same request with the stand-in out of reach: connection refused gives error 3
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        StandInHost.pointAt(closed);
        try {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            http.postData(8000, 11, new HashMap<>());
            waitFor(() -> results.size() == 2);
        } finally {
            StandInHost.pointAt(server.port());
        }
        assertEquals("error 11 3", results.get(1));

        // the usage report: 30 minutes in the foreground within the last 24 hours
        app.applyUseTime();
        waitFor(() -> prefs.getLong("sp_demo_report_last_use_time_report", 0) != 0);
        JSONObject report = StandInServer.useReports.get(0);
        assertEquals("1800000", report.getString("useTime"));
        assertTrue(report.has("imei") && report.has("model"));
    }

    @Test
    public void pipelineRules() throws Exception {
        SecurityInit.initialize(app);
        HttpManager http = app.getHttpManager();
        http.registerCallback(8000, callback());
        // no URL for code 19; a repeat within 500 ms is dropped without any callback
        http.postData(8000, 19, new HashMap<>());
        http.postData(8000, 19, new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 19 3]", results.toString());
        // a server that takes the connection and never answers keeps the request pending:
        // every later one of the same code is refused with 4
        ServerSocket silent = new ServerSocket(0);
        try {
            StandInHost.pointAt(silent.getLocalPort());
            for (int i = 0; i < 3; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                http.postData(8000, 11, new HashMap<>());
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("[error 19 3, error 11 4, error 11 4]", results.toString());
            assertFalse(http.isNotPending(8000));
            // the read gives up after 15 s and ends the pending request in error 3 (the server is
            // reachable again for the check that follows)
            silent.setSoTimeout(20000);
            try (Socket connection = silent.accept()) {
                StandInHost.pointAt(server.port());
                waitFor(() -> results.size() == 4);
            }
            assertEquals("error 11 3", results.get(3));
            assertTrue(http.isNotPending(8000));
        } finally {
            silent.close();
            StandInHost.pointAt(server.port());
        }
        // no network: 1
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        http.postData(8000, 11, new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error 11 1", results.get(4));
    }

    private HttpManager.HttpCallback callback() {
        return new HttpManager.HttpCallback() {
            public void onError(int code, int err) {
                results.add("error " + code + " " + err);
            }

            public void onWait(int code) {
            }

            public void onSuccess(int code, JSONObject response) {
                results.add("success " + code + " " + response.optInt("code", -1) + " "
                        + response.optJSONArray("data").length());
            }
        };
    }

    private static JSONObject find(String path) throws Exception {
        synchronized (StandInServer.requests) {
            for (JSONObject r : StandInServer.requests) if (r.getString("path").equals(path)) return r;
        }
        throw new AssertionError("no request to " + path);
    }
}
