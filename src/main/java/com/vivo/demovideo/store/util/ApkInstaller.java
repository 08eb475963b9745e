/*
 * Stages an APK file in a PackageInstaller session and commits it, reporting the outcome as an int
 * code. The path and file are checked first. The file is then copied in 64 KiB chunks into one
 * session entry and synced, and the session is committed with an IntentSender from a broadcast
 * PendingIntent. INSTALL_SUCCEEDED only means the commit was handed to the installer. The final
 * result arrives later through that broadcast.
 */
package com.vivo.demovideo.store.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {
    private static final String TAG = "ApkInstallUtil";
    /**
     * Success is 1 and the failures are negative: an invalid path or file, or any internal error.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_URI = -3;
    private static final int INSTALL_FAILED_INTERNAL_ERROR = -200;

    /**
     * Returns INSTALL_FAILED_INVALID_URI for a null or empty path or a missing, empty or
     * non-regular file. Any exception during staging or commit returns
     * INSTALL_FAILED_INTERNAL_ERROR.
     */
    public static int installApk(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return INSTALL_FAILED_INVALID_URI;
        }
        StoreLogger.logDebug(TAG, "filePath = " + filePath);
        File file = new File(filePath);
        // length() is 0 for a missing file, so the first test already rejects it.
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return INSTALL_FAILED_INVALID_URI;
        }
        PackageInstaller.SessionParams installParams =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            int sessionId;
            IntentSender intentSender;

            sessionId = installer.createSession(installParams);
            StoreLogger.logDebug(TAG, "sessionId is : " + sessionId);

            byte[] buffer = new byte[65536];
            InputStream in = null;
            OutputStream out;
            session = installer.openSession(sessionId);

            // The declared size is the file length; "PackageInstaller" is the entry name inside
            // the session. The file is opened once the session stream is there to take it.
            out = session.openWrite("PackageInstaller", 0, file.length());
            in = new FileInputStream(file);
            try {
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }

                // Flushes the written bytes to storage before the stream is closed and the session
                // committed.
                session.fsync(out);
            } catch (IOException e) {
                StoreLogger.logDebugWithThrowable(TAG, "doPackageStage ioException : " + e.getMessage(), e);
                session.abandon();
                // Returning here still runs both finally blocks, which close the streams and then
                // the session.
                return INSTALL_FAILED_INTERNAL_ERROR;
            } finally {
                in.close();
                out.close();
            }
            StoreLogger.logDebug(TAG, "doPackageStage start session commit");
            Intent intent = new Intent("com.vivo.packageinstaller.ACTION_INSTALL");
            // Mutable from API 31 on, so the installer can fill in the status extras.
            int pendingFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // Using sessionId as the request code gives each session its own PendingIntent.
            intentSender
                    = PendingIntent.getBroadcast(context, sessionId, intent, pendingFlags)
                    .getIntentSender();
            session.commit(intentSender);
            StoreLogger.logDebug(TAG, "doPackageStage start session commit finished");
            return INSTALL_SUCCEEDED;
        } catch (Exception e) {
            StoreLogger.logDebugWithThrowable(TAG, "doPackageStage Exception : " + e.getMessage(), e);
            if (session != null) {
                session.abandon();
            }
            return INSTALL_FAILED_INTERNAL_ERROR;
        } finally {
            // The session is closed on every path, and abandoned first on a failure; after commit
            // the installer owns the staged install.
            if (session != null) {
                session.close();
            }
        }
    }
}
