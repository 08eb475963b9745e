/*
 * Keeps three server-hosted items up to date: a demo app package, a demo video package and a zip
 * of demo media. Server replies arrive in onSuccess and go to the shared executor. There a check
 * method refreshes the DownloadManager status of any earlier download, applies the server's
 * download-count limit and compares versions; on a mobile network without permission it schedules
 * a confirm dialog instead of downloading. Downloads are written as "...tmp" files; when one
 * completes, the broadcast receiver or a status refresh renames it and posts a handler message,
 * which hands install or unzip work back to the executor. Versions and download ids live in fields
 * and in shared preferences, so a restarted service can resume unfinished work.
 */
package com.vivo.demovideo.store.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.model.ApkInstalledEvent;
import com.vivo.demovideo.store.model.VideoDownloadedEvent;
import com.vivo.demovideo.store.model.VideoZipProgressEvent;
import com.vivo.demovideo.store.network.HttpManager;
import com.vivo.demovideo.store.util.ApkInstaller;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.SecureUnzipUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.VideoUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * A started service; onBind returns null, so it cannot be bound. Other code reaches it through the
 * static getInstance(). As an HttpManager.HttpCallback registered under FUNC_ID_VERSION, it
 * receives replies for every request it posts.
 */
public class DownloadService extends Service implements HttpManager.HttpCallback {
    private static final String TAG = "DownloadService";
    /**
     * Codes handled by dispatchMessage. Codes 1 to 3 move install or unzip work to the executor;
     * the rest run on the main looper because they touch the toast, the dialog or the handler
     * queue.
     */
    private static final int MSG_DEMO_APP_DOWNLOADED = 1;
    private static final int MSG_DEMO_VIDEO_DOWNLOADED = 2;
    private static final int MSG_VIDEO_ZIP_DOWNLOADED = 3;
    private static final int MSG_TOAST = 4;
    private static final int MSG_UPDATE_DIALOG = 5;
    private static final int REMOVE_DIALOG = 6;
    private static final int CLEAR_ALLOW_MOBILE = 7;
    private static final int UPDATE_PROGRESS = 8;
    /**
     * Handler delays in milliseconds: 300 to merge repeated dialog requests, 2000 between progress
     * polls, 15000 before the dialog closes itself, and 120000 (two minutes) for a one-time
     * mobile-network permission.
     */
    private static final int CHECK_UPDATE_DELAY = 300;
    private static final int UPDATE_PROGRESS_DELAY = 2000;
    private static final int REMOVE_DIALOG_DELAY = 15000;
    private static final int ALLOW_MOBILE_DELAY = 120000;
    /**
     * Both intervals are compared with VideoUtil.getDemoCurrentTime() in checkUpdateIfDue. The
     * force interval is a quarter of the daily one (21600000 × 4 = 86400000) and applies while the
     * demo app or demo media is missing.
     */
    private static final long FORCE_UPDATE_INTERVAL = 21600000;
    private static final long DAILY_UPDATE_INTERVAL = 86400000;
    /**
     * Every request is posted under this function id; replies are told apart by the request type
     * codes below.
     */
    private static final int FUNC_ID_VERSION = 7000;
    /**
     * Types 13 to 15 ask for update info and their replies are routed in onSuccess. Types 16 to 18
     * report a finished download to the server, and onSuccess ignores their replies.
     */
    private static final int TYPE_REQUEST_APP_UPDATE = 13;
    private static final int TYPE_REQUEST_VIDEO_UPDATE = 14;
    private static final int TYPE_REQUEST_VIDEO_ZIP_UPDATE = 15;
    private static final int TYPE_DEMO_APP_DOWNLOADED = 16;
    private static final int TYPE_DEMO_VIDEO_DOWNLOADED = 17;
    private static final int TYPE_VIDEO_ZIP_DOWNLOADED = 18;
    /**
     * Values of errorType passed to onError, each mapped there to its own toast text.
     */
    private static final int TYPE_ERROR_NETWORK = 1;
    private static final int TYPE_ERROR_INPUT = 2;
    private static final int TYPE_ERROR_SERVER_DATA = 3;
    private static final int TYPE_ERROR_TOO_FAST = 4;
    /**
     * Matched with startsWith, so any installed package whose name begins with this string counts
     * as the demo app.
     */
    private static final String DEMO_APP_PACKAGE = "com.android.newfeaturedemo";
    /**
     * Fixed version assumed for the demo video package; checkDemoVideoUpdate downloads only when
     * the server reports a larger number.
     */
    private static final int SYSTEM_APK_VERSION = 1003;
    private static final String TAG_DEMO_VIDEO = "DEMO_VIDEO";
    private static final String TAG_DEMO_VIDEO_STORE = "DEMO_VIDEO_STORE";
    /**
     * Download id keys get a version appended, for example the prefix plus "5" while the current
     * demo app version is 5. Writers and readers must use the same current version, or a saved id
     * is lost.
     */
    private static final String SP_DOWNLOAD_DEMO_APP_APK_DOWNLOAD_ID_PREFIX = "sp_download_demo_app_apk_download_id_";
    private static final String SP_DOWNLOAD_DEMO_VIDEO_APK_DOWNLOAD_ID_PREFIX = "sp_download_demo_video_apk_download_id_";
    private static final String SP_DOWNLOAD_VIDEO_ZIP_DOWNLOAD_ID_PREFIX = "sp_download_video_zip_download_id_";
    /**
     * The current zip version survives restarts. The new version is saved when a download is
     * enqueued, so a restarted service can rebuild the Version_N folder path.
     */
    private static final String SP_DOWNLOAD_CURRENT_VIDEO_ZIP_VERSION = "sp_download_current_video_zip_version";
    private static final String SP_DOWNLOAD_NEW_VIDEO_ZIP_VERSION = "sp_download_new_video_zip_version";
    /**
     * Written true only by the positive dialog button and never reset here, so once set it allows
     * mobile downloads permanently.
     */
    private static final String SP_DOWNLOAD_USE_MOBILE_NETWORK = "sp_download_use_mobile_network_update";
    private static final String SP_DOWNLOAD_NEW_DEMO_APP_VERSION = "sp_download_new_demo_app_version";
    private static final String SP_DOWNLOAD_NEW_DEMO_VIDEO_VERSION = "sp_download_new_demo_video_version";
    /**
     * Written by requestVideoZipCheck and read by checkUpdateIfDue to decide whether a check is
     * due.
     */
    private static final String SP_DOWNLOAD_LAST_CHECK_UPDATE_TIME = "sp_download_last_check_update_time";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance() returns null whenever the service
     * is not running.
     */
    private static DownloadService instance = null;
    protected HttpManager requestManager = null;
    private DownloadManager downloadManager = null;
    private DownloadHandler handler = null;
    private Toast toast;
    private AlertDialog updateDialog;
    /**
     * Each item has four fields. The current version is what is installed or unpacked. The new
     * version picks the Version_N download folder. The DownloadManager id is -1 when there is
     * none. The downloading flag stops a second download from being enqueued.
     */
    private int currentDemoAppVersion = 0;
    private int newDemoAppVersion = 0;
    private long apkDownloadId = -1;
    private boolean isDemoAppDownloading = false;
    private int currentDemoVideoVersion = 0;
    private int newDemoVideoVersion = 0;
    private long videoApkDownloadId = -1;
    private boolean isDemoVideoDownloading = false;
    private int currentVideoZipVersion = 0;
    private int newVideoZipVersion = 0;
    private long videoZipDownloadId = -1;
    private boolean isVideoZipDownloading = false;
    /**
     * Set by the neutral dialog button and reset by CLEAR_ALLOW_MOBILE two minutes later. While
     * true, the mobile-network gate in the three check methods is skipped.
     */
    private boolean mobileDownloadAllowedOnce = false;

    /**
     * Created in onCreate on the main looper. Every message is forwarded to the outer service's
     * dispatchMessage, so all message handling stays in one switch.
     */
    public class DownloadHandler extends StaticHandler<DownloadService> {
        DownloadHandler(DownloadService service, Looper looper) {
            super(service, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService.this.dispatchMessage(msg);
        }
    }

    /**
     * Runs on the main thread. Completion messages are moved to the executor because installing
     * and unzipping do package and file work. Toast, dialog and progress messages stay here
     * because they need the main looper.
     */
    private void dispatchMessage(final Message msg) {
        if (msg == null) {
            return;
        }
        StoreLogger.logDebug(TAG, "handleMessage what = " + msg.what);
        switch (msg.what) {
            case MSG_DEMO_APP_DOWNLOADED:
                // The three completion cases run the matching onXxxDownloaded method on the
                // application's shared executor.
                DemoVideoApplication.getInstance().getExecutor().execute(this::onDemoAppDownloaded);
                break;

            case MSG_DEMO_VIDEO_DOWNLOADED:
                DemoVideoApplication.getInstance().getExecutor().execute(this::onDemoVideoDownloaded);
                break;

            case MSG_VIDEO_ZIP_DOWNLOADED:
                DemoVideoApplication.getInstance().getExecutor().execute(this::onVideoZipDownloaded);
                break;

            case MSG_TOAST:
                // arg1 carries a string resource id, for example R.string.toast_demo_apk_update
                // set by checkDemoAppUpdate.
                showToast(getString(msg.arg1));
                break;

            case MSG_UPDATE_DIALOG:
                showUpdateDialog();
                break;

            case REMOVE_DIALOG:
                // The field is null only if no dialog has been built yet; otherwise the last
                // dialog built is dismissed.
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                break;

            case CLEAR_ALLOW_MOBILE:
                mobileDownloadAllowedOnce = false;
                break;

            case UPDATE_PROGRESS:
                // getVideoZipDownloadProgress schedules this message again, so one message starts
                // a loop that repeats every 2000 ms until UPDATE_PROGRESS is removed.
                getVideoZipDownloadProgress();
                break;

            default:
                break;
        }
    }

    /**
     * Installs DemoApp.apk from the Version_<new> folder. Only on INSTALL_SUCCEEDED does it clear
     * the saved id, re-read the installed version and post ApkInstalledEvent. On any other result
     * the id and the file stay in place, so a later status refresh or check can trigger the
     * install again.
     */
    private void onDemoAppDownloaded() {
        String apkPath = getExternalFilesDir(
                "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath() + File.separator + "DemoApp.apk";
        int installResult = ApkInstaller.installApk(this, apkPath);
        if (installResult == ApkInstaller.INSTALL_SUCCEEDED) {
            // The key uses currentDemoAppVersion before it is updated below, so it matches the key
            // written when the download was enqueued.
            SharedPrefsHelper.getInstance().putValue(
                    SP_DOWNLOAD_DEMO_APP_APK_DOWNLOAD_ID_PREFIX + currentDemoAppVersion, -1L);
            PackageManager packageManager = getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            // Scans every installed package; if several names start with the prefix, the last one
            // in the list sets the version.
            for (int i = 0; i < packageInfos.size(); i++) {
                String pckName = packageInfos.get(i).packageName;
                if (pckName.startsWith(DEMO_APP_PACKAGE)) {
                    currentDemoAppVersion = packageInfos.get(i).versionCode;
                }
            }
            apkDownloadId = -1L;
            EventBus.getDefault().post(new ApkInstalledEvent());
        }
    }

    /**
     * Unlike the demo app path, the saved id is cleared before installing and the install result
     * is ignored. A failed install is therefore not retried through the status refresh. The apk
     * stays on disk, though, and checkDemoVideoUpdate installs it again when it finds
     * DemoVideo.apk.
     */
    private void onDemoVideoDownloaded() {
        SharedPrefsHelper.getInstance().putValue(
                SP_DOWNLOAD_DEMO_VIDEO_APK_DOWNLOAD_ID_PREFIX + currentDemoVideoVersion, -1L);
        videoApkDownloadId = -1L;
        String apkPath = getExternalFilesDir(
                "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath() + File.separator + "DemoVideo.apk";
        ApkInstaller.installApk(this, apkPath);
    }

    /**
     * Replaces the demo media: old files in the shared .DemoFile folder are deleted, the new
     * archive is unpacked there, and the new zip version becomes the current one.
     */
    private void onVideoZipDownloaded() {
        String demoPath = "/storage/emulated/0/.DemoFile";
        // deleteDownloadFiles matches by substring, so "jpg" removes every file whose name
        // contains jpg anywhere, not only files with that extension.
        deleteDownloadFiles(demoPath, "Demo Video.mp4");
        deleteDownloadFiles(demoPath, "Demo Video Fold.mp4");
        deleteDownloadFiles(demoPath, "jpg");
        deleteDownloadFiles(demoPath, "png");
        String unzipPath = getExternalFilesDir(
                "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath() + "/DemoVideoZip.zip";
        SecureUnzipUtil.unzip(unzipPath, demoPath, true);

        // Cleared under the version that was current when the download was enqueued, so this must
        // run before currentVideoZipVersion is overwritten below.
        SharedPrefsHelper.getInstance().putValue(
                SP_DOWNLOAD_VIDEO_ZIP_DOWNLOAD_ID_PREFIX + currentVideoZipVersion, -1L);
        videoZipDownloadId = -1L;
        SharedPrefsHelper.getInstance().putValue(
                SP_DOWNLOAD_CURRENT_VIDEO_ZIP_VERSION, newVideoZipVersion);
        // Resetting the stored new version to 0 means loadCurrentVersions after a restart no
        // longer points at the finished download folder.
        SharedPrefsHelper.getInstance().putValue(
                SP_DOWNLOAD_NEW_VIDEO_ZIP_VERSION, 0);
        currentVideoZipVersion = newVideoZipVersion;
        newVideoZipVersion = 0;
        EventBus.getDefault().post(new VideoDownloadedEvent());
        // Stops the progress polling loop. This runs on an executor thread; Handler.removeMessages
        // may be called from any thread.
        handler.removeMessages(UPDATE_PROGRESS);
    }

    /**
     * The instance and the handler are set first because the version-loading task and later
     * callbacks use both. The callback is registered before any request can be posted. The
     * receiver is registered last, once the download manager exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        StoreLogger.logDebug(TAG, "==onCreate==");
        instance = this;
        handler = new DownloadHandler(this, getMainLooper());
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The HttpManager is shared from the application object; registering under FUNC_ID_VERSION
        // routes its replies to onSuccess and onError here.
        requestManager = DemoVideoApplication.getInstance().getHttpManager();
        requestManager.registerCallback(FUNC_ID_VERSION, this);
        startVersionCheck();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Notification clicks are also delivered, but onReceive acts only on
        // ACTION_DOWNLOAD_COMPLETE.
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * Returns null while the service is not created.
     */
    public static DownloadService getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StoreLogger.logDebug(TAG, "==onDestroy==");
        // Undoes onCreate. Removing all handler messages also ends the progress loop, a pending
        // dialog or auto-dismiss, and the timer that clears the one-time mobile permission.
        instance = null;
        requestManager.unregisterCallback(FUNC_ID_VERSION);
        unregisterReceiver(downloadReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        downloadManager = null;
    }

    // Strips the trailing "tmp" from a finished download, replacing any older file of that name.
    private void renameDownloadedFile(final String srcPath) {
        File downloadedFile = new File(srcPath);
        // Drops the last three characters, for example ".../Version_7/DemoApp.apktmp" becomes
        // ".../Version_7/DemoApp.apk", which is the name the install and unzip steps expect.
        File targetFile = new File(srcPath.substring(0, srcPath.length() - 3));
        // An older file with the target name is deleted first so the rename does not collide with
        // it.
        if (targetFile.exists()) {
            boolean result = targetFile.delete();
            StoreLogger.logDebug(TAG, "resultFile exist delete = " + result);
        }
        // When the tmp file is absent, no rename is attempted.
        if (downloadedFile.exists()) {
            boolean result = downloadedFile.renameTo(targetFile);
            StoreLogger.logDebug(TAG, "downloadSuccessRename rename = " + result);
        }
    }

    /**
     * Returns the zip download's percent done and also posts it as a VideoZipProgressEvent. It
     * returns 0 when no id is saved or DownloadManager has no row for it. Every call schedules the
     * next poll 2000 ms later.
     */
    public int getVideoZipDownloadProgress() {
        int progress = 0;
        Cursor c = null;
        if (videoZipDownloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(videoZipDownloadId);
            c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int sizeIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long size = c.getLong(sizeIndex);
                long downloaded = c.getLong(downloadedIndex);
                // Multiplying before dividing keeps precision in long arithmetic: 2,500,000 of
                // 10,000,000 bytes gives 25. DownloadManager reports a total size of -1 while it
                // is unknown, which makes the result negative, and the clamp below turns that into
                // 0.
                progress = (int) (downloaded * 100 / size);
            }
        }
        if (c != null) {
            c.close();
        }
        // Keeps the posted value within 0 to 100, for example turning -50000 from an unknown size
        // into 0.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        EventBus.getDefault().post(new VideoZipProgressEvent(progress));
        if (handler != null) {
            // Removing before sending keeps at most one poll queued, so extra calls do not speed
            // up polling.
            handler.removeMessages(UPDATE_PROGRESS);
            handler.sendEmptyMessageDelayed(UPDATE_PROGRESS, UPDATE_PROGRESS_DELAY);
        }
        StoreLogger.logDebug(TAG, "getVideoZipDownloadProgress percent = " + progress);
        return progress;
    }

    /**
     * Shows at most one update dialog at a time. It is built on a themed ContextThemeWrapper
     * because a service context has no activity theme. The window type is set before show()
     * because a dialog created from a service has no activity window.
     */
    private void showUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.FullScreenAppTheme))
                .setTitle(R.string.dialog_update_tip_title)
                .setMessage(R.string.dialog_update_tip_content)
                .setNegativeButton(R.string.dialog_update_negative, DownloadService::onNegativeClick)
                .setNeutralButton(R.string.dialog_update_one_time, this::onNeutralClick)
                .setPositiveButton(R.string.dialog_update_positive, this::onPositiveClick)
                .create();
        if (updateDialog.getWindow() != null) {
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        // The dialog ignores back presses and outside touches, so it closes only through a button
        // or the 15000 ms auto-dismiss.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setCancelable(false);
        // The button restyling is applied only when DeviceUtil.romVersionAtLeast13 is true.
        if (DeviceUtil.romVersionAtLeast13) {
            updateDialog.setOnShowListener(this::onDialogShow);
        }
        updateDialog.show();
        if (handler != null) {
            // Closes the dialog after 15000 ms if no button was pressed.
            handler.sendEmptyMessageDelayed(REMOVE_DIALOG, REMOVE_DIALOG_DELAY);
        }
    }

    /**
     * Only closes the dialog; no flag changes, so the next check on a mobile network asks again.
     */
    private static void onNegativeClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Grants a two-minute permission: it sets the flag, restarts the clearing timer, then requests
     * all three checks again so their replies see the flag.
     */
    private void onNeutralClick(final DialogInterface dialog, int which) {
        mobileDownloadAllowedOnce = true;
        if (handler != null) {
            handler.removeMessages(CLEAR_ALLOW_MOBILE);
            handler.sendEmptyMessageDelayed(CLEAR_ALLOW_MOBILE, ALLOW_MOBILE_DELAY);
        }
        requestUpdateCheck();
        dialog.dismiss();
    }

    /**
     * The preference is stored before requestUpdateCheck, so the checks triggered by these
     * requests read it as true.
     */
    private void onPositiveClick(final DialogInterface dialog, int which) {
        SharedPrefsHelper.getInstance().commitValue(SP_DOWNLOAD_USE_MOBILE_NETWORK, true);
        requestUpdateCheck();
        dialog.dismiss();
    }

    /**
     * Runs from OnShowListener because AlertDialog.getButton returns null until the dialog has
     * been shown.
     */
    private void onDialogShow(final DialogInterface parent) {
        AlertDialog dialog = (AlertDialog) parent;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(
                getResources().getDrawable(R.drawable.button_dialog_ok, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#579CF8"));
    }

    /**
     * Loading runs on the executor because it scans installed packages, reads preferences and
     * queries DownloadManager.
     */
    private void startVersionCheck() {
        StoreLogger.logDebug(TAG, "getCurrentVersion");
        DemoVideoApplication.getInstance().getExecutor().execute(this::loadCurrentVersions);
    }

    /**
     * Rebuilds state after the service starts. Versions come from the package list and
     * preferences, saved ids are read back, and each download's status is refreshed. This handles
     * downloads that finished while the service was down and removes failed ones. Any exception is
     * logged and the remaining steps are skipped.
     */
    private void loadCurrentVersions() {
        try {
            PackageManager packageManager = getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                String pckName = packageInfos.get(i).packageName;
                if (pckName.startsWith(DEMO_APP_PACKAGE)) {
                    currentDemoAppVersion = (int) packageInfos.get(i).getLongVersionCode();
                }
            }
            newDemoAppVersion = SharedPrefsHelper.getInstance().getInt(
                    SP_DOWNLOAD_NEW_DEMO_APP_VERSION, 0);
            // The demo video's current version is always the fixed constant, never read from the
            // package list.
            currentDemoVideoVersion = SYSTEM_APK_VERSION;
            newDemoVideoVersion = SharedPrefsHelper.getInstance().getInt(
                    SP_DOWNLOAD_NEW_DEMO_VIDEO_VERSION, currentDemoAppVersion);
            // Defaults to 1, but is forced to 0 when there is no demo video path or at most two
            // demo files. For example, two files give 0, so any server zip version of 1 or more
            // counts as newer.
            currentVideoZipVersion = SharedPrefsHelper.getInstance().getInt(
                    SP_DOWNLOAD_CURRENT_VIDEO_ZIP_VERSION, 1);
            if (VideoUtil.getDemoVideoPath().equals("") || VideoUtil.loadDemoFiles().size() <= 2) {
                currentVideoZipVersion = 0;
            }
            newVideoZipVersion = SharedPrefsHelper.getInstance().getInt(
                    SP_DOWNLOAD_NEW_VIDEO_ZIP_VERSION, 0);
            // Id keys use the current versions computed just above, so these reads must come after
            // them.
            apkDownloadId = SharedPrefsHelper.getInstance().getLong(
                    SP_DOWNLOAD_DEMO_APP_APK_DOWNLOAD_ID_PREFIX + currentDemoAppVersion, -1);
            videoApkDownloadId = SharedPrefsHelper.getInstance().getLong(
                    SP_DOWNLOAD_DEMO_VIDEO_APK_DOWNLOAD_ID_PREFIX + currentDemoVideoVersion, -1);
            videoZipDownloadId = SharedPrefsHelper.getInstance().getLong(
                    SP_DOWNLOAD_VIDEO_ZIP_DOWNLOAD_ID_PREFIX + currentVideoZipVersion, -1);
            StoreLogger.logDebug(TAG, "currentApkVersion = " + currentDemoAppVersion +
                    ", currentVideoVersion = " + currentVideoZipVersion +
                    ", newVideoVersion = " + newVideoZipVersion +
                    ", apkDownloadId = " + apkDownloadId +
                    ", videoDownloadId = " + videoZipDownloadId);
            // Each refresh may post a handler message; the handler already exists because onCreate
            // creates it before startVersionCheck.
            refreshApkDownloadStatus();
            refreshVideoDownloadStatus();
            refreshVideoZipDownloadStatus();
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "getCurrentVersion error = " + e.toString(), e);
        }
    }

    /**
     * Reconciles the saved demo app download with DownloadManager. With no id, any leftover
     * DemoApp.apktmp in the Version_<new> folder is deleted. Otherwise the status decides what
     * happens: failed or paused downloads are removed and their files deleted; pending or running
     * ones set the flag; successful ones are renamed, installed and reported to the server. If no
     * row is found, nothing changes.
     */
    private void refreshApkDownloadStatus() {
        Cursor c = null;
        String filePath = "";
        if (apkDownloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(apkDownloadId);
            c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        StoreLogger.logDebug(TAG, "demo app download status STATUS_PAUSED");
                        // a paused download is dropped like a failed one
                    case DownloadManager.STATUS_FAILED:
                        StoreLogger.logDebug(TAG, "demo app download status STATUS_FAILED");
                        // DownloadManager.remove cancels the download. The saved id is cleared and
                        // any tmp file is deleted, so the next check starts a fresh download.
                        downloadManager.remove(apkDownloadId);
                        isDemoAppDownloading = false;
                        SharedPrefsHelper.getInstance().putValue(
                                SP_DOWNLOAD_DEMO_APP_APK_DOWNLOAD_ID_PREFIX + currentDemoAppVersion, -1L);
                        filePath = getExternalFilesDir(
                                "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath();
                        deleteDownloadFiles(filePath, "DemoApp.apktmp");
                        break;

                    // A pending download counts as in progress, so checkDemoAppUpdate does not
                    // enqueue a second one.
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        isDemoAppDownloading = true;
                        StoreLogger.logDebug(TAG, "demo app download status STATUS_RUNNING");
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        StoreLogger.logDebug(TAG, "demo app download status STATUS_SUCCESSFUL");
                        filePath = getExternalFilesDir(
                                "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath();
                        filePath += "/DemoApp.apktmp";
                        renameDownloadedFile(filePath);
                        isDemoAppDownloading = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_DEMO_APP_DOWNLOADED);
                        }
                        // Reports the finished download to the server with the phone model as
                        // "product".
                        Map<String, String> params = new HashMap<>();
                        params.put("product", DeviceUtil.getPhoneModel());
                        requestManager.postData(FUNC_ID_VERSION, TYPE_DEMO_APP_DOWNLOADED, params);
                        break;

                    default:
                        break;
                }
            }
        } else {
            filePath = getExternalFilesDir(
                    "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath();
            deleteDownloadFiles(filePath, "DemoApp.apktmp");
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Same reconciliation as for the demo app, applied to the DemoVideo folder; the completion
     * report uses TAG_DEMO_VIDEO as "product".
     */
    private void refreshVideoDownloadStatus() {
        Cursor c = null;
        String filePath = "";
        if (videoApkDownloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(videoApkDownloadId);
            c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    // A paused download is dropped the same way as a failed one.
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_FAILED:
                        StoreLogger.logDebug(TAG, "demo video download status STATUS_PAUSED&&STATUS_FAILED");
                        isDemoVideoDownloading = false;
                        downloadManager.remove(videoApkDownloadId);
                        SharedPrefsHelper.getInstance().putValue(
                                SP_DOWNLOAD_DEMO_VIDEO_APK_DOWNLOAD_ID_PREFIX + currentDemoVideoVersion, -1L);
                        filePath = getExternalFilesDir(
                                "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath();
                        deleteDownloadFiles(filePath, "DemoVideo.apktmp");
                        break;

                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        StoreLogger.logDebug(TAG, "demo video download status STATUS_RUNNING");
                        isDemoVideoDownloading = true;
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        StoreLogger.logDebug(TAG, "demo video download status STATUS_SUCCESSFUL");
                        filePath = getExternalFilesDir(
                                "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath();
                        filePath += "/DemoVideo.apktmp";
                        renameDownloadedFile(filePath);
                        isDemoVideoDownloading = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_DEMO_VIDEO_DOWNLOADED);
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("product", TAG_DEMO_VIDEO);
                        requestManager.postData(FUNC_ID_VERSION, TYPE_DEMO_VIDEO_DOWNLOADED, params);
                        break;

                    default:
                        break;
                }
            }
        } else {
            filePath = getExternalFilesDir(
                    "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath();
            deleteDownloadFiles(filePath, "DemoVideo.apktmp");
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Same reconciliation for the media zip. In addition, a pending or running download restarts
     * the progress poll, so progress events resume after a restart.
     */
    private void refreshVideoZipDownloadStatus() {
        Cursor c = null;
        String filePath = "";
        if (videoZipDownloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(videoZipDownloadId);
            c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_FAILED:
                        StoreLogger.logDebug(TAG, "video zip download status STATUS_PAUSED&&STATUS_FAILED");
                        isVideoZipDownloading = false;
                        downloadManager.remove(videoZipDownloadId);
                        SharedPrefsHelper.getInstance().putValue(
                                SP_DOWNLOAD_VIDEO_ZIP_DOWNLOAD_ID_PREFIX + currentVideoZipVersion, -1L);
                        filePath = getExternalFilesDir(
                                "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath();
                        deleteDownloadFiles(filePath, "DemoVideoZip.ziptmp");
                        break;

                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        StoreLogger.logDebug(TAG, "video zip download status STATUS_RUNNING");
                        if (handler != null) {
                            handler.removeMessages(UPDATE_PROGRESS);
                            handler.sendEmptyMessageDelayed(UPDATE_PROGRESS, UPDATE_PROGRESS_DELAY);
                        }
                        isVideoZipDownloading = true;
                        break;

                    // The completion message triggers onVideoZipDownloaded, which unpacks the
                    // archive and stops the progress poll.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        StoreLogger.logDebug(TAG, "video zip download status STATUS_SUCCESSFUL");
                        filePath = getExternalFilesDir(
                                "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath();
                        filePath += "/DemoVideoZip.ziptmp";
                        renameDownloadedFile(filePath);
                        isVideoZipDownloading = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_VIDEO_ZIP_DOWNLOADED);
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("product", DeviceUtil.getPhoneModel());
                        // Zip requests and reports also send the product series along with the
                        // model.
                        params.put("series", DeviceUtil.getProductSeries());
                        requestManager.postData(FUNC_ID_VERSION, TYPE_VIDEO_ZIP_DOWNLOADED, params);
                        break;

                    default:
                        break;
                }
            }
        } else {
            filePath = getExternalFilesDir(
                    "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath();
            deleteDownloadFiles(filePath, "DemoVideoZip.ziptmp");
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Returns the versionCode of the first package whose name starts with the prefix, or 0 when
     * none does. A result of 0 makes any positive server version count as newer.
     */
    private int getInstalledDemoAppVersion() {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            String pckName = packageInfos.get(i).packageName;
            if (pckName.startsWith(DEMO_APP_PACKAGE)) {
                int versionCode = packageInfos.get(i).versionCode;
                StoreLogger.logWarn(TAG, "has DemoApp");
                return versionCode;
            }
        }
        StoreLogger.logWarn(TAG, "Don't has DemoApp");
        return 0;
    }

    /**
     * Entry point from onSuccess. The check runs on the executor because it queries
     * DownloadManager and the package list and touches files.
     */
    public void onDemoAppUpdate(JSONObject data) {
        DemoVideoApplication.getInstance().getExecutor().execute(() -> checkDemoAppUpdate(data));
    }

    /**
     * The steps run in order: stop if a download is already active; stop if the download limit is
     * reached; on a mobile network without permission, schedule the dialog; if the apk is already
     * downloaded, install it; otherwise enqueue a download. Missing JSON keys or a non-numeric
     * version throw, which is logged and ends the check.
     */
    private void checkDemoAppUpdate(JSONObject data) {
        try {
            refreshApkDownloadStatus();
            StoreLogger.logDebug(TAG, "demo app apk download status = " + isDemoAppDownloading);
            if (isDemoAppDownloading) {
                return;
            }
            // An allowDownloadTimes of -1 means no limit. Otherwise, for example, allow 3 and cur
            // 3 ends the check.
            if (data.getInt("allowDownloadTimes") != -1) {
                if (data.getInt("curDownloadTimes") >= data.getInt("allowDownloadTimes")) {
                    return;
                }
            }
            currentDemoAppVersion = getInstalledDemoAppVersion();
            newDemoAppVersion = Integer.parseInt(data.getString("version"));
            String downloadUrl = data.getString("url");
            StoreLogger.logDebug(TAG, "currentDemoAppApkVersion = " + currentDemoAppVersion + ", newDemoAppApkVersion = " + newDemoAppVersion);
            // The mobile gate applies only when an update exists. The dialog message is removed
            // and re-sent 300 ms later, so replies for several items arriving close together show
            // one dialog.
            if (newDemoAppVersion > currentDemoAppVersion && DeviceUtil.isOnMobileNetwork(DemoVideoApplication.getInstance())
                    && !mobileDownloadAllowedOnce
                    && !SharedPrefsHelper.getInstance().getBoolean(SP_DOWNLOAD_USE_MOBILE_NETWORK, false)) {
                if (handler != null) {
                    handler.removeMessages(MSG_UPDATE_DIALOG);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_DIALOG, CHECK_UPDATE_DELAY);
                }
                return;
            }
            // Reached on other networks, or when mobile use was allowed once or permanently.
            if (newDemoAppVersion > currentDemoAppVersion) {
                String filePath = getExternalFilesDir(
                        "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath();
                File apkFile = new File(filePath + "/DemoApp.apk");
                // An apk finished in an earlier run is installed directly instead of being
                // downloaded again.
                if (apkFile.exists()) {
                    handler.sendEmptyMessage(MSG_DEMO_APP_DOWNLOADED);
                    return;
                }
                // The new version is saved before enqueuing so a restarted service can rebuild the
                // Version_<new> path.
                SharedPrefsHelper.getInstance().commitValue(SP_DOWNLOAD_NEW_DEMO_APP_VERSION, newDemoAppVersion);
                // Deletes any stale tmp file so the destination name is free for the new download.
                deleteDownloadFiles(filePath, "DemoApp.apktmp");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setDestinationInExternalFilesDir(getApplicationContext(),
                        "DemoApp/Version_" + newDemoAppVersion, "DemoApp.apktmp");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setTitle(getString(R.string.download_demo_apk_title));
                apkDownloadId = downloadManager.enqueue(request);
                StoreLogger.logDebug(TAG, "demo app start download apkDownloadId = " + apkDownloadId);
                // Saved under the current-version key, the same one loadCurrentVersions and
                // refreshApkDownloadStatus read.
                SharedPrefsHelper.getInstance().putValue(
                        SP_DOWNLOAD_DEMO_APP_APK_DOWNLOAD_ID_PREFIX + currentDemoAppVersion, apkDownloadId);
                // Tells the user a demo app download has started.
                if (handler != null) {
                    Message message = new Message();
                    message.what = MSG_TOAST;
                    message.arg1 = R.string.toast_demo_apk_update;
                    handler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            StoreLogger.logErrorMessage(TAG, "checkDemoAppUpdate error = " + e.toString());
        }
    }

    /**
     * Entry point from onSuccess; like onDemoAppUpdate, it runs the check on the executor.
     */
    public void onDemoVideoUpdate(JSONObject data) {
        DemoVideoApplication.getInstance().getExecutor().execute(() -> checkDemoVideoUpdate(data));
    }

    /**
     * Same steps as checkDemoAppUpdate, but the current version is the fixed SYSTEM_APK_VERSION.
     * For example, a server version of "1004" is newer than 1003 and downloads, while "1003" does
     * not. No toast is shown when a download starts.
     */
    private void checkDemoVideoUpdate(JSONObject data) {
        try {
            refreshVideoDownloadStatus();
            StoreLogger.logDebug(TAG, "demo video download status=" + isDemoVideoDownloading);
            if (isDemoVideoDownloading) {
                return;
            }
            if (data.getInt("allowDownloadTimes") != -1) {
                if (data.getInt("curDownloadTimes") >= data.getInt("allowDownloadTimes")) {
                    return;
                }
            }
            currentDemoVideoVersion = SYSTEM_APK_VERSION;
            newDemoVideoVersion = Integer.parseInt(data.getString("version"));
            String downloadUrl = data.getString("url");
            StoreLogger.logDebug(TAG, "currentDemoVideoApkVersion = " + currentDemoVideoVersion
                    + ", newDemoVideoApkVersion = " + newDemoVideoVersion);
            if (newDemoVideoVersion > currentDemoVideoVersion && DeviceUtil.isOnMobileNetwork(DemoVideoApplication.getInstance())
                    && !mobileDownloadAllowedOnce
                    && !SharedPrefsHelper.getInstance().getBoolean(SP_DOWNLOAD_USE_MOBILE_NETWORK, false)) {
                if (handler != null) {
                    handler.removeMessages(MSG_UPDATE_DIALOG);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_DIALOG, CHECK_UPDATE_DELAY);
                }
                return;
            }
            if (newDemoVideoVersion > currentDemoVideoVersion) {
                String filePath = getExternalFilesDir(
                        "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath();
                File apkFile = new File(filePath + "/DemoVideo.apk");
                if (apkFile.exists()) {
                    handler.sendEmptyMessage(MSG_DEMO_VIDEO_DOWNLOADED);
                    return;
                }
                SharedPrefsHelper.getInstance().commitValue(SP_DOWNLOAD_NEW_DEMO_VIDEO_VERSION, newDemoVideoVersion);
                deleteDownloadFiles(filePath, "DemoVideo.apktmp");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setDestinationInExternalFilesDir(getApplicationContext(),
                        "DemoVideo/Version_" + newDemoVideoVersion, "DemoVideo.apktmp");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setTitle(getString(R.string.download_demo_zip_title));
                videoApkDownloadId = downloadManager.enqueue(request);
                StoreLogger.logDebug(TAG, "start download apkDownloadId = " + videoApkDownloadId);
                SharedPrefsHelper.getInstance().putValue(
                        SP_DOWNLOAD_DEMO_VIDEO_APK_DOWNLOAD_ID_PREFIX + currentDemoVideoVersion, videoApkDownloadId);
            }
        } catch (Exception e) {
            StoreLogger.logErrorMessage(TAG, "checkDemoVideoUpdate error = " + e.toString());
        }
    }

    public void onVideoZipUpdate(JSONObject data) {
        DemoVideoApplication.getInstance().getExecutor().execute(() -> checkVideoZipUpdate(data));
    }

    /**
     * Steps for the media zip: stop while a download is active; treat missing media as version 0;
     * stop on an empty url, with a toast only when no media exists; apply the download limit; then
     * run the mobile gate, reuse an existing zip, or enqueue a download with progress polling.
     */
    private void checkVideoZipUpdate(JSONObject data) {
        try {
            refreshVideoZipDownloadStatus();
            StoreLogger.logDebug(TAG, "video zip download status = " + isVideoZipDownloading);
            if (isVideoZipDownloading) {
                return;
            }
            // Recomputed on every check, so media deleted from the device triggers a new download
            // even when the saved version matches.
            if (VideoUtil.getDemoVideoPath().equals("") || VideoUtil.loadDemoFiles().size() <= 2) {
                currentVideoZipVersion = 0;
            }
            String videoZipUrl = JsonUtils.getString(data, "url");
            // An empty url means the server has nothing to offer. The toast appears only when the
            // device has no usable media at all.
            if ("".equals(videoZipUrl)) {
                if (handler != null && currentVideoZipVersion == 0) {
                    Message message = new Message();
                    message.what = MSG_TOAST;
                    message.arg1 = R.string.toast_server_no_video;
                    handler.sendMessage(message);
                }
                return;
            }
            if (data.getInt("allowDownloadTimes") != -1) {
                if (data.getInt("curDownloadTimes") >= data.getInt("allowDownloadTimes")) {
                    return;
                }
            }
            newVideoZipVersion = Integer.parseInt(data.getString("version"));
            String downloadUrl = data.getString("url");
            StoreLogger.logWarn(TAG, "videoPath = " + VideoUtil.getDemoVideoPath());
            StoreLogger.logWarn(TAG, "imageSize = " + VideoUtil.loadDemoFiles().size());
            StoreLogger.logDebug(TAG, "currentVideoZipVersion = " + currentVideoZipVersion
                    + ", newVideoZipVersion = " + newVideoZipVersion);
            // The same mobile gate as the other checks, written as two nested conditions.
            if (newVideoZipVersion > currentVideoZipVersion && DeviceUtil.isOnMobileNetwork(DemoVideoApplication.getInstance())) {
                if (!mobileDownloadAllowedOnce
                        && !SharedPrefsHelper.getInstance().getBoolean(SP_DOWNLOAD_USE_MOBILE_NETWORK, false)) {
                    if (handler != null) {
                        handler.removeMessages(MSG_UPDATE_DIALOG);
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_DIALOG, CHECK_UPDATE_DELAY);
                    }
                    return;
                }
            }
            if (newVideoZipVersion > currentVideoZipVersion) {
                String filePath = getExternalFilesDir(
                        "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath();
                File zipFile = new File(filePath + "/DemoVideoZip.zip");
                // A zip finished in an earlier run is unpacked directly instead of being
                // downloaded again.
                if (zipFile.exists()) {
                    handler.sendEmptyMessage(MSG_VIDEO_ZIP_DOWNLOADED);
                    return;
                }
                deleteDownloadFiles(filePath, "DemoVideoZip.ziptmp");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setDestinationInExternalFilesDir(getApplicationContext(),
                        "DemoVideoZip/Version_" + newVideoZipVersion, "DemoVideoZip.ziptmp");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setTitle(getString(R.string.download_demo_zip_title));
                // Polling starts right after enqueuing, so progress events begin within 2000 ms.
                videoZipDownloadId = downloadManager.enqueue(request);
                if (handler != null) {
                    handler.removeMessages(UPDATE_PROGRESS);
                    handler.sendEmptyMessageDelayed(UPDATE_PROGRESS, UPDATE_PROGRESS_DELAY);
                }
                StoreLogger.logDebug(TAG, "video zip start download videoDownloadId = " + videoZipDownloadId);
                // The id goes under the current-version key and the new version is saved, matching
                // what loadCurrentVersions reads after a restart.
                SharedPrefsHelper.getInstance().putValue(
                        SP_DOWNLOAD_VIDEO_ZIP_DOWNLOAD_ID_PREFIX + currentVideoZipVersion, videoZipDownloadId);
                SharedPrefsHelper.getInstance().putValue(
                        SP_DOWNLOAD_NEW_VIDEO_ZIP_VERSION, newVideoZipVersion);
                if (handler != null) {
                    Message message = new Message();
                    message.what = MSG_TOAST;
                    message.arg1 = R.string.toast_demo_video_update;
                    handler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            StoreLogger.logErrorMessage(TAG, "checkVideoZipUpdate error = " + e.toString());
        }
    }

    /**
     * Deletes files directly inside dirPath whose name contains endWith anywhere in it, not only
     * at the end. Subfolders are not searched, and a missing folder does nothing. Results of
     * delete are not checked.
     */
    private void deleteDownloadFiles(final String dirPath, final String endWith) {
        StoreLogger.logDebug(TAG, "deleteDownloadFile dir = " + dirPath);
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File tempFile : files) {
                    if (tempFile.getName().contains(endWith)) {
                        tempFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Public trigger for a periodic check; the package scan and preference reads run on the
     * executor.
     */
    public void autoCheckUpdate() {
        StoreLogger.logDebug(TAG, "==autoCheckUpdate==");
        DemoVideoApplication.getInstance().getExecutor().execute(this::checkUpdateIfDue);
    }

    /**
     * Exactly one branch runs because the two conditions are complementary. With both items
     * present, a check is due only after the daily interval; otherwise the shorter force interval
     * applies. For example, 30,000,000 after the last check exceeds 21,600,000 but not 86,400,000,
     * so a check runs only if something is missing. A saved time of 0 (never checked) makes the
     * check due.
     */
    private void checkUpdateIfDue() {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        boolean isDemoAppInstalled = false;
        for (int i = 0; i < packageInfos.size(); i++) {
            String pckName = packageInfos.get(i).packageName;
            if (pckName.startsWith(DEMO_APP_PACKAGE)) {
                isDemoAppInstalled = true;
            }
        }
        boolean isDemoVideoExist = !VideoUtil.getDemoVideoPath().equals("") && VideoUtil.loadDemoFiles().size() > 2;
        StoreLogger.logDebug(TAG, "==autoCheckUpdate== isDemoAppInstalled = " + isDemoAppInstalled
                + ", isDemoVideoExist = " + isDemoVideoExist);
        if (isDemoAppInstalled && isDemoVideoExist) {
            long lastCheckTime = SharedPrefsHelper.getInstance().getLong(
                    SP_DOWNLOAD_LAST_CHECK_UPDATE_TIME, 0);
            if (lastCheckTime < VideoUtil.getDemoCurrentTime() - DAILY_UPDATE_INTERVAL) {
                requestUpdateCheck();
            }
        }
        if (!isDemoAppInstalled || !isDemoVideoExist) {
            long lastCheckTime = SharedPrefsHelper.getInstance().getLong(
                    SP_DOWNLOAD_LAST_CHECK_UPDATE_TIME, 0);
            if (lastCheckTime < VideoUtil.getDemoCurrentTime() - FORCE_UPDATE_INTERVAL) {
                requestUpdateCheck();
            }
        }
    }

    /**
     * Posts up to three requests, skipping any item whose download is in progress. Replies arrive
     * later through onSuccess. The zip request goes through requestVideoZipCheck, which also
     * records the check time.
     */
    public void requestUpdateCheck() {
        StoreLogger.logDebug(TAG, "==checkUpdate==");
        if (!isDemoAppDownloading) {
            Map<String, String> params = new HashMap<>();
            params.put("product", DeviceUtil.getPhoneModel());
            requestManager.postData(FUNC_ID_VERSION, TYPE_REQUEST_APP_UPDATE, params);
        }
        if (!isDemoVideoDownloading) {
            Map<String, String> params = new HashMap<>();
            params.put("product", TAG_DEMO_VIDEO_STORE);
            requestManager.postData(FUNC_ID_VERSION, TYPE_REQUEST_VIDEO_UPDATE, params);
        }
        requestVideoZipCheck();
    }

    public void requestVideoZipCheck() {
        StoreLogger.logDebug(TAG, "==checkVideoZipUpdate==");
        // The timestamp is written even when the zip request is skipped. It is the only place it
        // is stored, so every requestUpdateCheck resets the timing of both intervals.
        SharedPrefsHelper.getInstance().putValue(
                SP_DOWNLOAD_LAST_CHECK_UPDATE_TIME, VideoUtil.getDemoCurrentTime());
        if (!isVideoZipDownloading) {
            Map<String, String> params = new HashMap<>();
            params.put("product", DeviceUtil.getPhoneModel());
            params.put("series", DeviceUtil.getProductSeries());
            requestManager.postData(FUNC_ID_VERSION, TYPE_REQUEST_VIDEO_ZIP_UPDATE, params);
        }
    }

    /**
     * Runs on the main thread for completion broadcasts. The broadcast's download id is compared
     * with all three saved ids. A match renames the tmp file, clears the item's downloading flag,
     * posts its completion message and reports to the server.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            StoreLogger.logWarn(TAG, "onReceive() action = " + action);
            String filePath = "";
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equalsIgnoreCase(action)) {
                long currentId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                StoreLogger.logWarn(TAG, "onReceive() ACTION_DOWNLOAD_COMPLETE currentId = " + currentId);
                if (handler != null) {
                    // Three separate ifs rather than else-if, so each saved id is compared on its
                    // own.
                    if (currentId == apkDownloadId) {
                        filePath = getExternalFilesDir(
                                "DemoApp/Version_" + newDemoAppVersion).getAbsolutePath();
                        filePath += "/DemoApp.apktmp";
                        renameDownloadedFile(filePath);
                        isDemoAppDownloading = false;
                        handler.sendEmptyMessage(MSG_DEMO_APP_DOWNLOADED);
                        Map<String, String> params = new HashMap<>();
                        params.put("product", DeviceUtil.getPhoneModel());
                        requestManager.postData(FUNC_ID_VERSION, TYPE_DEMO_APP_DOWNLOADED, params);
                    }
                    if (currentId == videoApkDownloadId) {
                        filePath = getExternalFilesDir(
                                "DemoVideo/Version_" + newDemoVideoVersion).getAbsolutePath();
                        filePath += "/DemoVideo.apktmp";
                        renameDownloadedFile(filePath);
                        isDemoVideoDownloading = false;
                        handler.sendEmptyMessage(MSG_DEMO_VIDEO_DOWNLOADED);
                        Map<String, String> params = new HashMap<>();
                        params.put("product", TAG_DEMO_VIDEO);
                        requestManager.postData(FUNC_ID_VERSION, TYPE_DEMO_VIDEO_DOWNLOADED, params);
                    }
                    if (currentId == videoZipDownloadId) {
                        filePath = getExternalFilesDir(
                                "DemoVideoZip/Version_" + newVideoZipVersion).getAbsolutePath();
                        filePath += "/DemoVideoZip.ziptmp";
                        renameDownloadedFile(filePath);
                        isVideoZipDownloading = false;
                        handler.sendEmptyMessage(MSG_VIDEO_ZIP_DOWNLOADED);
                        Map<String, String> params = new HashMap<>();
                        params.put("product", DeviceUtil.getPhoneModel());
                        params.put("series", DeviceUtil.getProductSeries());
                        requestManager.postData(FUNC_ID_VERSION, TYPE_VIDEO_ZIP_DOWNLOADED, params);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, so a new message replaces the text shown instead of stacking a second
     * toast.
     */
    public void showToast(final String str) {
        if (this.toast == null) {
            this.toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
        } else {
            this.toast.setText(str);
        }
        this.toast.show();
    }

    /**
     * Only logs the waiting notice; no state changes.
     */
    @Override
    public void onWait(final int postType) {
        StoreLogger.logDebug(TAG, "==onWaiting==  postType = " + postType);
    }

    /**
     * Errors are shown only for the zip request, and only when the device has no usable demo media
     * (no path, or at most two files). All other failures are just logged.
     */
    @Override
    public void onError(final int postType, final int errorType) {
        StoreLogger.logDebug(TAG, "==onError==" + "  postType = " + postType + ", errorType = " + errorType);
        if (postType == TYPE_REQUEST_VIDEO_ZIP_UPDATE
                && (VideoUtil.getDemoVideoPath().equals("") || VideoUtil.loadDemoFiles().size() <= 2)) {
            switch (errorType) {
                case TYPE_ERROR_NETWORK:
                    showToast(getString(R.string.toast_error_no_network));
                    break;
                case TYPE_ERROR_INPUT:
                    showToast(getString(R.string.toast_error_network_error));
                    break;
                case TYPE_ERROR_SERVER_DATA:
                    showToast(getString(R.string.toast_error_request_error));
                    break;
                case TYPE_ERROR_TOO_FAST:
                    showToast(getString(R.string.toast_error_request_duplicate));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes each reply's "data" object to the matching update handler. Replies to download
     * reports (types 16 to 18) fall to default and are ignored.
     */
    @Override
    public void onSuccess(final int postType, final JSONObject jsonObject) {
        StoreLogger.logDebug(TAG, "==onCallback==  postType = " + postType + ", jsonObject = " + jsonObject);
        switch (postType) {
            case TYPE_REQUEST_APP_UPDATE:
                onDemoAppUpdate(JsonUtils.getChildJSONObject(jsonObject, "data"));
                break;
            case TYPE_REQUEST_VIDEO_UPDATE:
                onDemoVideoUpdate(JsonUtils.getChildJSONObject(jsonObject, "data"));
                break;
            case TYPE_REQUEST_VIDEO_ZIP_UPDATE:
                onVideoZipUpdate(JsonUtils.getChildJSONObject(jsonObject, "data"));
                break;
            default:
                break;
        }
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

}
