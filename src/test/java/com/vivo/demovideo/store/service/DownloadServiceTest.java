/*
 * Runs the download service end to end inside Robolectric. setUp puts a connected Wi-Fi network in
 * place and calls the application's init. It then creates the DownloadService from the intent init
 * started and registers the test on the default EventBus to collect VideoDownloadedEvent posts.
 * Each test offers a package on StandInServer, asks for an update check and waits until the shadow
 * DownloadManager holds a request under the expected version folder. completeDownload then plays
 * the system's part: it fetches the bytes to the destination and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. Assertions read the extracted files, saved prefs, the server's success
 * reports, toasts and install broadcasts.
 */
package com.vivo.demovideo.store.service;

import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.activity.DemoHost;
import com.vivo.demovideo.store.StandInHost;
import com.vivo.demovideo.store.model.VideoDownloadedEvent;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.SecureUnzipUtil;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * Update checks and downloads. The servers are the stand-in server; DownloadManager and
 * PackageInstaller are Robolectric's, and the test plays the download's host part.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Events arrive on whatever thread posts them, so a copy-on-write list lets waitFor read it
     * while another thread adds to it.
     */
    private final List<Object> reloads = new CopyOnWriteArrayList<>();
    private Application app;
    private ConnectivityManager connectivity;
    private NetworkInfo wifi;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInHost.start();
        StandInServer.reset();
        DemoHost.clear();
        connectivity = app.getSystemService(ConnectivityManager.class);
        // The network is kept in a field so the offline case can make it active again after
        // clearing it.
        wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set both as the active network and as the TYPE_WIFI entry, so a lookup by
        // either route sees a connection.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // the user accepted the permission dialog: the application starts the download service
        ((DemoVideoApplication) app).init();
        Intent start;
        // init may start several services, so the loop skips started intents until the
        // DownloadService one. getNextStartedService gives null once none are left, so a missing
        // start fails here with a NullPointerException instead of looping forever.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(DownloadService.class.getName()));
        // The service is built from the intent the application sent; only create() runs here, so
        // onCreate is called but not onStartCommand.
        service = Robolectric.buildService(DownloadService.class, start).create();
        // The default bus is shared by every test in the JVM, so tearDown must unregister this
        // instance or later tests would keep feeding this list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Destroying the service and clearing DemoHost keep one test's downloads and files from
        // reaching the next test.
        service.destroy();
        DemoHost.clear();
    }

    @Subscribe
    public void onEvent(VideoDownloadedEvent model) {
        reloads.add(model);
    }

    @Test
    public void missingDemoVideoIsDownloadedAndUnzipped() throws Exception {
        // offer registers a version-3 video package for this phone model and returns the URL it
        // serves it at. In the zip, each entry's content is its own name.
        String url = StandInServer.offer("video", DeviceUtil.getPhoneModel(), 3, -1,
                zip("Demo Video.mp4", "1.jpg", "2.jpg", "3.jpg"));

        // the pre-video screen finds no demo video and asks for the zip (request 15)
        ServiceUtil.checkVideoZipUpdate();
        // Finds the request whose destination path contains the version folder; the returned id is
        // what completeDownload and the URI check below look up.
        long id = awaitDownload("DemoVideoZip/Version_3");
        // The enqueued request must point at exactly the URL the server handed out.
        assertEquals(url, shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).getUri().toString());

        completeDownload(id);
        // Both the reload event and the success report arrive asynchronously after the completion
        // broadcast, so one poll waits for both.
        waitFor(() -> !reloads.isEmpty() && StandInServer.successReports.size() == 1);
        for (String name : new String[]{"Demo Video.mp4", "1.jpg", "2.jpg", "3.jpg"}) {
            assertTrue(name, new File(DemoHost.DIR, name).exists());
        }
        // After extraction, the demo video path resolves into DemoHost.DIR.
        assertEquals(DemoHost.DIR + "/Demo Video.mp4", VideoUtil.getDemoVideoPath());
        // The saved zip version must equal the offered 3; the default of 0 would mean nothing was
        // recorded.
        assertEquals(3, SharedPrefsHelper.getInstance().getInt("sp_download_current_video_zip_version", 0));
        JSONObject report = StandInServer.successReports.get(0);
        assertEquals("/v3/video/success/", report.getString("path"));
        assertEquals(DeviceUtil.getPhoneModel(), report.getString("product"));
    }

    @Test
    public void escapingZipRefusedNewerDemoAppInstalledOfflineToast() throws Exception {
        // an entry that climbs out of the demo folder: nothing is extracted
        File bad = new File(app.getCacheDir(), "bad.zip");
        // The entry ../x would land in DemoHost.DIR's parent. The whole archive is refused, so
        // even the well-formed 1.jpg written before it must not remain.
        Files.write(bad.toPath(), zip("1.jpg", "../x"));
        assertFalse(SecureUnzipUtil.unzip(bad.getPath(), DemoHost.DIR.getPath(), true));
        assertFalse(new File(DemoHost.DIR, "1.jpg").exists());
        assertFalse(new File(DemoHost.DIR.getParentFile(), "x").exists());
        // an entry past the size limit is cut off mid-way, and no part of it stays
        Files.write(bad.toPath(), zip("1.jpg"));
        // bad.zip is rewritten with one plain entry that passes the path check, so the false
        // result and the missing 1.jpg here come from the limits passed in.
        assertFalse(SecureUnzipUtil.unzipWithLimits(bad.getPath(), DemoHost.DIR.getPath(), 4100, 10, true));
        assertFalse(new File(DemoHost.DIR, "1.jpg").exists());

        // offline, the check shows the no-network toast
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the check does not download; waitFor polls until the latest toast
        // shows the no-network text.
        ServiceUtil.checkVideoZipUpdate();
        waitFor(() -> app.getString(R.string.toast_error_no_network).equals(ShadowToast.getTextOfLatestToast()));

        // back online, a demo app newer than the installed one (none) is downloaded and installed
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The apk body is arbitrary bytes; the test follows only the install session, the status
        // broadcast and the report, never the file's content.
        StandInServer.offer("apk", DeviceUtil.getPhoneModel(), 5, -1, "demo app apk".getBytes());
        ServiceUtil.checkUpdate();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        completeDownload(awaitDownload("DemoApp/Version_5"));
        // A single poll covers three conditions: the shadow PackageInstaller has a session, the
        // commit's status broadcast was sent, and the server got a success report.
        waitFor(() -> !installer.getAllSessions().isEmpty() && installed() && !StandInServer.successReports.isEmpty());
        assertEquals("/v3/apk/success/", StandInServer.successReports.get(0).getString("path"));
    }

    /** The install session was committed: its status goes to the app's install receiver action. */
    private boolean installed() {
        // Scans every broadcast the application has sent so far and returns true on the first one
        // with the install receiver action, whatever its extras.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.vivo.packageinstaller.ACTION_INSTALL".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a download to be enqueued into the given folder; gives its id. */
    private long awaitDownload(String folder) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // A one-element array lets the lambda store the id; -1 means no match yet.
        long[] found = {-1};
        waitFor(() -> {
            // The loop treats ids as 0 to count-1 in the order they were enqueued. A later match
            // overwrites an earlier one, so the newest request for the folder wins.
            for (long id = 0; id < downloads.getRequestCount(); id++) {
                if (shadowOf(downloads.getRequest(id)).getDestination().getPath().contains(folder)) {
                    found[0] = id;
                }
            }
            return found[0] != -1;
        });
        return found[0];
    }

    /** The host's part: fetches the URL into the destination, marks it done, tells the app. */
    private void completeDownload(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
        // The file is written straight to the request's destination path, where the service
        // expects to find the finished download.
        File destination = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // REPLACE_EXISTING lets the copy overwrite a file left at the destination by an
            // earlier run.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Sizes and status are set before the broadcast, so a query for this id made on hearing it
        // already sees a finished, full-size download.
        request.setTotalSize(destination.length());
        request.setBytesSoFar(destination.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the id, so a receiver can match it to the request it enqueued.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Builds an in-memory zip with one entry per name, each holding the name's bytes; for example,
     * zip("1.jpg") gives one 5-byte entry named 1.jpg.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the central directory, so toByteArray runs only after the try
        // block or the archive would be cut short.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

}
