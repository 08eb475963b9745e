/*
 * Static helpers and shared flags for a demo mode that shows images or a video from a hidden
 * folder on shared storage. loadDemoFiles picks images to suit the current screen state and pads
 * the list to fill a 30 second window, and getDemoVideoPath picks the matching video.
 * syncNetworkTime stores a network time together with the local clock reading, and
 * getDemoCurrentTime later combines the two; until a sync succeeds it returns the local clock. The
 * other helpers broadcast demo stage events, format and parse timestamps, ask the media scanner to
 * index a file, and read or change rows in a package whitelist provider and a per-package
 * lock-screen state provider.
 */
package com.vivo.demovideo.store.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.pager.FixedPageTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class VideoUtil {
    /**
     * Holds a single transformer, so index 0 is the only valid index.
     */
    public static ViewPager.PageTransformer[] pageTransformers = new ViewPager.PageTransformer[]{
            new FixedPageTransformer()
    };
    private static final String TAG = "VideoUtil";
    private static final Uri lockScreenUri = Uri.parse("content://com.vivo.permissionmanager.provider.permission" + File.separator + "control_locked_screen_action");
    /**
     * Declared before demoFiles so it already holds 30000 when loadDemoFiles runs during class
     * initialization; changing it later does not re-pad demoFiles.
     */
    public static int maxDurationMs = 30 * 1000;
    public static boolean isScreenOff = false;
    public static boolean isDemoRunning = false;
    public static boolean isVideoActivityAlive = false;
    public static boolean isPreVideoStarted = false;
    /**
     * Computed once when the class is first loaded, which calls
     * DemoVideoApplication.getInstance(), so the application instance must exist by then; the list
     * reflects the screen state at that moment only.
     */
    public static List<String> demoFiles = loadDemoFiles();

    /**
     * Types 1 to 4 map to pre-start, pre-repeat, start and repeat actions; any other value sends
     * nothing.
     */
    public static void sendDemoBroadcast(int type) {
        Intent intent;
        switch (type) {
            case 1:
                intent = new Intent("vivo.intent.action.DEMO_VIDEO_PRE_START");
                DemoVideoApplication.getInstance().sendBroadcast(intent);
                return;
            case 2:
                intent = new Intent("vivo.intent.action.DEMO_VIDEO_PRE_REPEAT");
                DemoVideoApplication.getInstance().sendBroadcast(intent);
                return;
            case 3:
                intent = new Intent("vivo.intent.action.DEMO_VIDEO_START");
                DemoVideoApplication.getInstance().sendBroadcast(intent);
                return;
            case 4:
                intent = new Intent("vivo.intent.action.DEMO_VIDEO_REPEAT");
                DemoVideoApplication.getInstance().sendBroadcast(intent);
                return;
            default:
                return;
        }
    }

    /**
     * Keeps .png and .jpg files, matched without regard to case, whose names contain "fold" only
     * when the main screen is displayed and lack it otherwise, then sorts them and repeats entries
     * to fill the time window.
     */
    public static List<String> loadDemoFiles() {
        List<String> list = new ArrayList<>();
        File dir = new File("/storage/emulated/0/.DemoFile");
        boolean isFoldableAndUnfold = DeviceUtil.isMainScreenDisplay(DemoVideoApplication.getInstance());
        File[] listFiles = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list.
        if (listFiles == null) {
            return list;
        }
        for (File file : listFiles) {
            if (file.isFile()) {
                try {
                    int lastIndexOf = file.getPath().lastIndexOf(".");
                    // The folder name itself contains a dot, so a file with no extension produces
                    // a long suffix such as ".DemoFile/name", which fails the extension test
                    // below.
                    if (lastIndexOf > 0) {
                        String extension = file.getPath().substring(lastIndexOf);
                        if (isFoldableAndUnfold) {
                            if (file.getName().contains("fold") && (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg"))) {
                                list.add(file.getPath());
                            }
                        } else if (!file.getName().contains("fold") && (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg"))) {
                            list.add(file.getPath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorting by full path makes the file names set the display order.
        Collections.sort(list);
        // Lists of two or fewer are returned unpadded, which also keeps the divisor below above
        // zero.
        if (list.size() <= 2) {
            return list;
        }
        int i;
        // repeat images so that each one is shown for at most 3 seconds
        if (maxDurationMs / (list.size() - 2) > 3000) {
            // With 30000 ms the target is 12 entries. For 5 images, 30000 / 3 = 10000 > 3000, so 7
            // entries are appended: images 0, 1, 2, 3, 4, 0, 1. For 11 images, 30000 / 9 = 3333
            // adds one entry; 12 or more images add none.
            int targetSize = (maxDurationMs / 3000) + 2;
            int count = list.size();
            // count is fixed before the loop, so i % count cycles only through the original
            // entries, never through appended copies.
            for (i = 0; i < targetSize - count; i++) {
                list.add(list.get(i % count));
            }
        }
        return list;
    }

    /**
     * Returns "" when the base video is missing, even on the main screen; on the main screen both
     * the base file and the fold file must exist, and the fold file is returned.
     */
    public static String getDemoVideoPath() {
        String path = "/storage/emulated/0/.DemoFile/Demo Video.mp4";
        if (!new File(path).exists()) {
            return "";
        }
        if (DeviceUtil.isMainScreenDisplay(DemoVideoApplication.getInstance())) {
            StoreLogger.logDebug(TAG, "isFoldableAndUnfold");
            path = "/storage/emulated/0/.DemoFile/Demo Video Fold.mp4";
            if (!new File(path).exists()) {
                return "";
            }
        }
        return path;
    }

    /**
     * Example: network time 1000000 stored at local time 400000, with the local clock now at
     * 400500, gives 1000500. If either stored value is 0 the raw local clock is used.
     */
    public static long getDemoCurrentTime() {
        try {
            long netTime = SharedPrefsHelper.getInstance().getLong("sp_demo_mode_network_time", 0L);
            long sysTime = SharedPrefsHelper.getInstance().getLong("sp_demo_mode_system_time", 0L);
            // shift the clock by the offset recorded at the last network sync
            if (netTime != 0 && sysTime != 0) {
                return netTime + System.currentTimeMillis() - sysTime;
            }
            return System.currentTimeMillis();
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "e=" + e.toString());
            return System.currentTimeMillis();
        }
    }

    /**
     * Blocking HTTP call; on Android it must run off the main thread. Stored values change only
     * after a 200 response whose body parses; any other outcome leaves the previous pair in place.
     */
    public static void syncNetworkTime() {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://time-service.example/v4/time/current").openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
            int responseCode = connection.getResponseCode();
            StoreLogger.logDebug(TAG, "post response = " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                // Decoded with the platform default charset.
                String result = new String(outputStream.toByteArray());
                StoreLogger.logDebug(TAG, "post result = " + result + " --ok");
                // Expects a body shaped like {"data":{"time":<long>}}; a missing key throws a
                // JSONException that the catch below logs.
                long time = new JSONObject(result).getJSONObject("data").getLong("time");
                SharedPrefsHelper.getInstance().putValue("sp_demo_mode_network_time", time);
                // The local time is read after the whole response is read, so the stored pair
                // matches the server time to the moment of receipt.
                SharedPrefsHelper.getInstance().putValue("sp_demo_mode_system_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
            StoreLogger.logDebug(TAG, "err: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * timestamp is epoch milliseconds as a decimal string; null, empty and the text "null" give
     * "". A non-numeric value throws NumberFormatException to the caller. Uses the default locale
     * and time zone.
     */
    public static String formatTimestamp(String timestamp, String pattern) {
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "";
        }
        if (pattern == null || pattern.isEmpty()) {
            pattern = "yyyy-MM-dd";
        }
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(timestamp)));
    }

    /**
     * Inverse of formatTimestamp: returns epoch milliseconds as a string, or "" when text or
     * pattern is null or the text does not match.
     */
    public static String parseTimestamp(String text, String pattern) {
        try {
            return String.valueOf(new SimpleDateFormat(pattern).parse(text).getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Logs on every call, even when context or file is null; a null argument sends nothing.
     */
    public static void scanMediaFile(Context context, File file) {
        StoreLogger.logErrorMessage(TAG, "==scanMediaFile==" + file);
        if (context != null && file != null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(fileToUri(file));
            try {
                // Failures while sending are printed and swallowed, so the caller gets no signal.
                context.sendBroadcast(intent);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private static Uri fileToUri(File file) {
        if (file == null) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Scans every row with app_type=0 for an exact package name match. Any exception, including
     * one from a null pkgname column, yields false.
     */
    public static boolean isInWhiteList(Context context, String packageName) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean inWhiteList = false;
        try {
            cursor = contentResolver.query(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), new String[]{"pkgname"}, "app_type=0", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0).equals(packageName)) {
                        inWhiteList = true;
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        StoreLogger.logDebug(TAG, "isCurrentAppInWhiteList pkgName = " + packageName + " " + inWhiteList);
        return inWhiteList;
    }

    /**
     * Returns whether the provider gave back a row URI; exceptions from insert reach the caller.
     */
    public static boolean addToWhiteList(Context context, String packageName) {
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("pkgname", packageName);
        contentValues.put("proname", packageName);
        contentValues.put("app_type", 0);
        boolean added = contentResolver.insert(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), contentValues) != null;
        StoreLogger.logDebug(TAG, "addPackageToWhiteList, pkgName = " + packageName + " " + added);
        return added;
    }

    /**
     * Deletes every row whose pkgname matches, whatever its app_type, and logs the number of
     * deleted rows.
     */
    public static void removeFromWhiteList(Context context, String packageName) {
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("pkgname", packageName);
        contentValues.put("proname", packageName);
        contentValues.put("app_type", 0);
        StoreLogger.logDebug(TAG, "removePackageFromWhiteList, pkgName = " + packageName + " " + contentResolver.delete(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), "pkgname=?", new String[]{packageName}));
    }

    /**
     * Defaults to true: only a matching row whose currentstate, index 4 of the projection, equals
     * 1 makes it false. No rows, a null cursor or a caught exception all give true.
     */
    public static boolean isBackgroundAllowed(Context context, String packageName) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        boolean allowed = true;
        try {
            cursor = contentResolver.query(lockScreenUri, new String[]{"_id", "pkgname", "pkguid", "setbyuser", "currentstate"}, "pkgname=?", new String[]{packageName}, null);
            if (cursor != null) {
                boolean moveToFirst = cursor.moveToFirst();
                StoreLogger.logDebug(TAG, "bg su moveToNext is " + moveToFirst + "; get count is " + cursor.getCount() + "; n is " + packageName);
                while (moveToFirst) {
                    if (cursor.getInt(4) == 1) {
                        allowed = false;
                    }
                    moveToFirst = cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        return allowed;
    }

    /**
     * The query serves only as a check that the provider answers; when it returns a cursor,
     * currentstate is set to 0 on all rows for the package.
     */
    public static void resetPermissionState(Context context, String packageName) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(lockScreenUri, new String[]{"_id", "pkgname", "pkguid", "setbyuser", "currentstate"}, "pkgname=?", new String[]{packageName}, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("currentstate", 0);
            if (cursor != null) {
                contentResolver.update(lockScreenUri, contentValues, "pkgname=?", new String[]{packageName});
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
    }
}
