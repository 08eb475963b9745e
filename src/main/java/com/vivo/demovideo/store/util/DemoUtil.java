/*
 * Prepares a retail demonstration device and restores it from demo data. resetDemoData creates the
 * demo folders and lifts a lock screen whose PIN is the fixed demo value. It then turns off
 * eye-protect and dark modes, restores the default wallpaper, theme and launcher, and moves user
 * media into a timestamped backup folder. Last, it reseeds SMS, contacts, call log and assistant
 * cards from bundled JSON assets, and SMS, contact or call-log data is wiped only after the
 * backup* methods report that copying it into a SQLite backup database succeeded.
 * Platform-internal APIs are reached by reflection, and the remaining helpers read and write
 * system properties and send commands to a vendor service and a daemon shell to switch modes and
 * set charge limits.
 */
package com.vivo.demovideo.store.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.FtFeature;

import com.android.internal.telephony.SmsApplication;
import com.vivo.common.utils.VivoWallpaperManager;
import com.vivo.demovideo.store.mms.SmsPduBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import vivo.app.nightmode.NightModeController;

/**
 * Static-only utility with no instance state; state shared between runs lives in SharedPreferences
 * keys and in the backup database file under the backup folder.
 */
public class DemoUtil {

    private static final String TAG = "DemoUtil";
    /**
     * Compared as a string with the "theme_id" system setting to decide whether the theme must be
     * reset, and written back as that setting and in the theme-changed broadcast.
     */
    private static final String DEFAULT_THEME_ID = "2";
    /**
     * The same theme id as an int, stored reflectively into the private themeId field of the
     * configuration object passed to updateThemeConfiguration.
     */
    private static final int THEME_ID = 2;
    /**
     * Deleted as a whole tree whenever the current theme id is not the default one.
     */
    private static final String THEME_DATA_DIR = "/data/bbkcore/theme/";
    /**
     * Passed to both setColorModeForIcon and setColorModeForSystem to reset icon and system color
     * modes.
     */
    private static final int COLOR_MODE_RESET_LABEL = 0;
    /**
     * Only appears in the log line after the icon settings are written; no setting receives this
     * value.
     */
    private static final int DEFAULT_STYLE = 1;
    /**
     * Written to the icon radius style setting during the theme reset.
     */
    private static final int DEFAULT_STYLE_RADIUS = 1;
    /**
     * Written to the icon style setting in both the Global and System tables.
     */
    private static final int COMBINED_ICON_STYLE = 2;
    /**
     * Holds the demo-clock time of the last assistant card broadcast; checkSaveCard sends again
     * only when more than seven days separate it from now.
     */
    private static final String SP_KEY_LAST_SAVE_AI_CARD_TIME = "sp_demo_mode_last_save_ai_card_time";
    /**
     * Holds how many call-log rows the last seeding inserted; checkSaveCallLog reseeds whenever
     * the provider's row count no longer equals it.
     */
    private static final String SP_KEY_LAST_CALL_LOG_COUNT = "sp_demo_mode_last_call_log_count";
    /**
     * Committed as true each time a pad mode switch is requested.
     */
    private static final String SP_KEY_JUST_CHANGE_DEMO_MODE_PAD = "sp_demo_mode_just_change_demo_mode_pad";
    /**
     * Charge level sent to changeChargeLevel when charge protection is enabled on devices with the
     * newer charge support.
     */
    private static final int MAX_VALUE = 60;
    /**
     * Charge level sent to changeChargeLevel when charge protection is disabled on devices with
     * the newer charge support.
     */
    private static final int MIN_VALUE = 0;

    /**
     * Full demo reset entry point; the three folders are created first so that the media moves and
     * the backup database that later steps write into have their directories in place.
     */
    public static void resetDemoData(Context context) {
        StoreLogger.logDebug(TAG, "reset");
        File file = new File("/storage/emulated/0/DemoVideo");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File("/storage/emulated/0/.DemoFile");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File("/storage/emulated/0/.DemoBackupFile/Backup/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The lock is cleared only when the fixed demo PIN verifies against it, so a lock set with
        // any other credential is left in place.
        if (DemoUtil.isLockSecure(context)) {
            StoreLogger.logDebug(TAG, "resetLock isLock");
            boolean checkPassword = DemoUtil.verifyLockPassword(context);
            StoreLogger.logDebug(TAG, "resetLock isLock checkPassword = " + checkPassword);
            if (checkPassword) {
                boolean clearLock = DemoUtil.clearLockScreen(context);
                StoreLogger.logDebug(TAG, "clearLock = " + clearLock);
            }
        }
        // The steps below run in sequence on the calling thread; most catch and log their own
        // failures, so one failing step normally does not stop the next.
        DemoUtil.clearPrivatePassword(context);
        DemoUtil.closeEyeProtectAndNightMode(context);
        DemoUtil.clearWallpaperAndTheme(context);
        DemoUtil.resetPreferHome(context);
        DemoUtil.clearMediaData(context);
        // Each checkSave step compares what the provider holds with the asset or saved count and
        // backs up and replaces data only on a mismatch, so repeated resets leave intact demo data
        // untouched.
        DemoUtil.checkSaveMessage(context);
        DemoUtil.checkSaveContact(context);
        DemoUtil.checkSaveCallLog(context);
        DemoUtil.checkSaveCard(context);
    }

    /**
     * Unlike checkSaveMessage, message deletion here depends only on the plain SMS backup: the
     * result of backupMessageExtend is not used and the extended message provider is not cleared.
     */
    public static void resetForNormal(Context context) {
        // Everything is copied into the backup database before anything is deleted, and each kind
        // is deleted only if its backup succeeded.
        CallMessageDatabaseHelper callMessageDatabaseHelper = new CallMessageDatabaseHelper(context, "/storage/emulated/0/.DemoBackupFile/Backup/back_up.db");
        SQLiteDatabase db = callMessageDatabaseHelper.getWritableDatabase();
        boolean messageSuccess = DemoUtil.backupMessages(context, db);
        DemoUtil.backupMessageExtend(context, db);
        boolean contactSuccess = DemoUtil.backupContacts(context, db);
        boolean callLogSuccess = DemoUtil.backupCallLog(context, db);
        // The helper is closed before any deletion, so the backup file is complete and released
        // before source data goes away.
        callMessageDatabaseHelper.close();

        // Contacts are removed by clearing the whole contacts provider package data through pm
        // clear, which drops everything that provider stores, not just contact rows.
        if (contactSuccess) DemoUtil.clearPackageData("com.android.providers.contacts");
        if (messageSuccess) {
            // Writing to the SMS provider is limited to the default SMS app, so this app takes
            // that role around the delete and then hands it back to the fixed messaging package.
            SmsApplication.setDefaultApplication(context.getPackageName(), context);
            // The selection "1" is always true, so every row matches; the same idiom is used for
            // the other bulk deletes in this class.
            context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "1", null);
            SmsApplication.setDefaultApplication("com.android.mms", context);
        }
        // The whole call log is emptied only when every row was copied without the backup
        // throwing.
        if (callLogSuccess) context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "1", null);

        StoreLogger.logDebug(TAG, "resetForNormal finish");
    }

    /**
     * Disables the night display (eye protection) and the system dark mode.
     */
    private static void closeEyeProtectAndNightMode(Context context) {
        StoreLogger.logDebug(TAG, "closeEyeProtectAndNightMode");
        //关闭护理模式
        try {
            Class<?> aClass = Class.forName("android.hardware.display.ColorDisplayManager");
            Object systemService = context.getSystemService(aClass);
            aClass.getMethod("setNightDisplayActivated", boolean.class).invoke(systemService, false);
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "closeEyeProtectAndNightMode err = " + e.toString());
            e.printStackTrace();
        }

        //关闭夜间模式(黑暗模式)，android9.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (FtFeature.isFeatureSupport("vivo.software.nightmode")) {
                NightModeController.getInstance().switchNightMode(context, false);
                UiModeManager systemService = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                systemService.setNightMode(UiModeManager.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Removes app-lock entries from the settings secret provider and the settings app's
     * device-protected shared preferences; any failure, including an absent provider, is logged
     * and the method returns normally.
     */
    private static void clearPrivatePassword(Context context) {
        try {
            StoreLogger.logDebug(TAG, "clearPrivatePassword");
            Uri uri = Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list");
            // The "1" selection matches every row of the app-lock list.
            context.getContentResolver().delete(uri, "1", new String[]{});
            uri = Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list");
            context.getContentResolver().delete(uri, "1", new String[]{});
            // deleteRecursively removes the whole directory tree, not only the files inside it.
            deleteRecursively(new File("/data/user_de/0/com.android.settings/shared_prefs"));
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "clearPrivatePassword err = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Makes the fixed launcher the preferred home app and then shows the home screen.
     */
    private static void resetPreferHome(Context context) {
        //设置默认主页
        StoreLogger.logDebug(TAG, "resetPreferHome");
        try {
            final ComponentName homeComponent = new ComponentName("com.bbk.launcher2", "com.bbk.launcher2.Launcher");
            final PackageManager pm = context.getPackageManager();
            Intent selector = new Intent(Intent.ACTION_MAIN);
            selector.addCategory(Intent.CATEGORY_DEFAULT);
            selector.addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY resolves to the current default home; if no activity resolves,
            // resolveActivity returns null and this dereference throws, which the outer catch
            // swallows with no preference changed.
            String defaultLauncherName = pm.resolveActivity(selector, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            StoreLogger.logDebug(TAG, "resetPreferHome defaultLauncherName = " + defaultLauncherName);
            // Returning early when the fixed launcher is already the default avoids clearing other
            // preferences and restarting home for nothing.
            if (defaultLauncherName.equals("com.bbk.launcher2")) {
                return;
            }
            // Every home-capable activity is collected; each package's preferred-activity entries
            // are cleared so no earlier choice overrides the new one, and its component joins the
            // set that addPreferredActivity is given.
            List<ResolveInfo> infos = pm.queryIntentActivities(selector, PackageManager.GET_RESOLVED_FILTER);
            int size = infos.size();
            final ComponentName[] components = new ComponentName[size];
            StoreLogger.logDebug(TAG, "size: " + size);
            for (int i = 0; i < size; i++) {
                ResolveInfo info = infos.get(i);
                ActivityInfo activityInfo = info.activityInfo;
                pm.clearPackagePreferredActivities(activityInfo.packageName);
                components[i] = new ComponentName(activityInfo.packageName, activityInfo.name);
                StoreLogger.logDebug(TAG, "Home Launcher : " + activityInfo.packageName);
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_HOME);
            // The filter mirrors the MAIN/HOME/DEFAULT query above, and the fixed launcher is
            // registered as preferred among all collected components.
            pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, components, homeComponent);
            StoreLogger.logDebug(TAG, "set default home : " + homeComponent);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; otherwise the constructor throws into the catch after the preference
            // has already been set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After a 100 ms delay, the new default is announced by broadcast and the home
                    // activity is started.
                    Intent intent = new Intent("vivo.intent.action.update_defaultapp");
                    intent.putExtra("type", 1);
                    intent.putExtra("packageName", homeComponent.getPackageName());
                    intent.putExtra("activityName", homeComponent.getClassName());
                    // Only receivers that hold the named permission get this broadcast.
                    context.sendBroadcast(intent, "com.vivo.permissionmanager.activity.defaultapp.set");
                    // jump to the home screen
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an
                    // Activity.
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(home);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves user videos, audio and images out of shared storage into a backup subfolder named by
     * the demo clock's current time, leaving demo content and hidden top-level entries where they
     * are.
     */
    private static void clearMediaData(Context context) {
        StoreLogger.logDebug(TAG, " clearMediaData begin ");
        // Computed once so that all three media passes put their files under the same timestamp
        // folder.
        String moveTime = VideoUtil.getDemoCurrentTime() + "";
        Cursor videoCursor = null;
        Cursor audioCursor = null;
        Cursor imageCursor = null;
        try {
            videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (videoCursor != null) {
                while (videoCursor.moveToNext()) {
                    String path = videoCursor.getString(0);
                    StoreLogger.logDebug(TAG, " clearMediaData video path = " + path);
                    // Paths whose first component starts with a dot are skipped; this includes the
                    // backup folder itself, so files moved on an earlier run are not moved again.
                    if (null == path || path.startsWith("/storage/emulated/0/DemoVideo") || path.startsWith("/storage/emulated/0/.")) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        // replaceFirst keeps the relative part: DCIM/a.jpg under the storage root
                        // becomes Backup/<moveTime>/DCIM/a.jpg inside the backup folder,
                        // preserving the directory layout.
                        String movePath = path.replaceFirst("/storage/emulated/0/", "/storage/emulated/0/.DemoBackupFile/Backup/" + moveTime + "/");
                        File moveFile = new File(movePath);
                        if (!moveFile.getParentFile().exists()) {
                            moveFile.getParentFile().mkdirs();
                        }
                        // An existing file at the target is never overwritten; the renameTo result
                        // is not checked, so a failed or skipped move leaves the source where it
                        // was.
                        if (!moveFile.exists()) {
                            file.renameTo(moveFile);
                        }
                        // Both the old and the new path are sent to the media scanner so its index
                        // can update for each location.
                        scanMediaFile(context, file);
                        scanMediaFile(context, moveFile);
                    }
                }
            }
            audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            if (audioCursor != null) {
                while (audioCursor.moveToNext()) {
                    String path = audioCursor.getString(0);
                    StoreLogger.logDebug(TAG, " clearMediaData audio path = " + path);
                    // Audio additionally skips a top-level music folder identified by its
                    // localized name.
                    if (null == path || path.startsWith("/storage/emulated/0/DemoVideo") || path.startsWith("/storage/emulated/0/.") || path.startsWith("/storage/emulated/0/音乐/")) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        // Same mapping as for videos, into the same timestamp folder.
                        String movePath = path.replaceFirst("/storage/emulated/0/", "/storage/emulated/0/.DemoBackupFile/Backup/" + moveTime + "/");
                        File moveFile = new File(movePath);
                        if (!moveFile.getParentFile().exists()) {
                            moveFile.getParentFile().mkdirs();
                        }
                        if (!moveFile.exists()) {
                            file.renameTo(moveFile);
                        }
                        scanMediaFile(context, file);
                        scanMediaFile(context, moveFile);
                    }
                }
            }
            imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (imageCursor != null) {
                while (imageCursor.moveToNext()) {
                    String path = imageCursor.getString(0);
                    StoreLogger.logDebug(TAG, " clearMediaData image path = " + path);
                    if (null == path || path.startsWith("/storage/emulated/0/DemoVideo") || path.startsWith("/storage/emulated/0/.")) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        // Same mapping as for videos and audio.
                        String movePath = path.replaceFirst("/storage/emulated/0/", "/storage/emulated/0/.DemoBackupFile/Backup/" + moveTime + "/");
                        File moveFile = new File(movePath);
                        if (!moveFile.getParentFile().exists()) {
                            moveFile.getParentFile().mkdirs();
                        }
                        if (!moveFile.exists()) {
                            file.renameTo(moveFile);
                        }
                        scanMediaFile(context, file);
                        scanMediaFile(context, moveFile);
                    }
                }
            }
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "clearMediaData error = " + e.toString(), e);
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
            if (audioCursor != null) {
                audioCursor.close();
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    /**
     * Asks the media scanner to rescan one file by broadcasting its file URI; a null context or
     * file does nothing and any send failure is swallowed.
     */
    private static void scanMediaFile(Context context, File file) {
        StoreLogger.logDebug(TAG, "==scanMediaFile==" + file);
        if (context == null || file == null) {
            return;
        } else {
            Uri path = Uri.fromFile(file);
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(path);
            try {
                context.sendBroadcast(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Reset wallpaper and theme
     */
    private static void clearWallpaperAndTheme(Context context) {
        StoreLogger.logDebug(TAG, "clearWallpaperAndTheme");

        // Without a context there is nothing to reset, so the method returns before any system
        // call.
        if (context == null) {
            return;
        }
        try {
            WallpaperManager wpm = WallpaperManager.getInstance(context);
            // The system wallpaper is cleared first and the lock-screen image is then set from the
            // bundled default.
            wpm.clear();
            resetLockScreen(context);
            ContentResolver cr = context.getContentResolver();
            // Theme work runs only when the stored theme id differs from the default, so a device
            // already on the default theme skips the data deletion, configuration update,
            // broadcasts and launcher stop.
            if (!DEFAULT_THEME_ID.equals(Settings.System.getString(cr, "theme_id"))) {
                deleteRecursively(new File(THEME_DATA_DIR));
                StoreLogger.logDebug(TAG, "delete theme data");
                boolean success = false;
                try {
                    // A fresh ExtraConfiguration gets its private themeId field set, then
                    // updateThemeConfiguration is called with the Class as receiver, which
                    // reflection ignores for a static method; success stays false if any step
                    // throws.
                    Class<?> aClass = Class.forName("android.content.res.ExtraConfiguration");
                    Object extraConfiguration = aClass.newInstance();
                    Method method = aClass.getMethod("updateThemeConfiguration", extraConfiguration.getClass());
                    Field field = aClass.getDeclaredField("themeId");
                    field.setAccessible(true);
                    field.set(extraConfiguration, THEME_ID);
                    success = (boolean) method.invoke(aClass, extraConfiguration);
                } catch (Exception e) {
                    StoreLogger.logErrorWithThrowable(TAG, "updateThemeConfiguration error = " + e.toString(), e);
                }
                StoreLogger.logInfo(TAG, "Update configuration success ? " + success + ", id = " + THEME_ID);

                // On newer ROMs, icon and system color modes are reset and the icon style, radius
                // and deform size settings are restored.
                if (DeviceUtil.romVersionAtLeast13) {
                    try {
                        Class<?> clazz = Class.forName("com.vivo.framework.themeicon.ThemeIconManager");
                        Method getInstance = clazz.getMethod("getInstance");
                        getInstance.setAccessible(true);
                        Object themeIconManager = getInstance.invoke(null);
                        // Both color modes receive the same reset value; either result is only
                        // logged.
                        boolean resetForIconSuccess = (boolean) clazz.getMethod("setColorModeForIcon", int.class).invoke(themeIconManager, COLOR_MODE_RESET_LABEL);
                        boolean resetForSystemSuccess = (boolean) clazz.getMethod("setColorModeForSystem", int.class).invoke(themeIconManager, COLOR_MODE_RESET_LABEL);
                        StoreLogger.logDebug(TAG, "setColorModeForIcon resetForIconSuccess = " + resetForIconSuccess + ", resetForSystemSuccess = " + resetForSystemSuccess);
                    } catch (Exception e) {
                        StoreLogger.logErrorWithThrowable(TAG, "setColorModeForIcon error = " + e.toString(), e);
                    }
                    // The icon style is written to both the Global and System tables, each with
                    // the same value.
                    Settings.Global.putInt(cr, "theme_icons_style_explore", COMBINED_ICON_STYLE);
                    Settings.System.putInt(cr, "theme_icons_style_explore", COMBINED_ICON_STYLE);
                    Settings.System.putInt(cr, "explore_theme_icons_radius_style", DEFAULT_STYLE_RADIUS);
                    Settings.System.putInt(cr, "deform_icons_size_explore", 0);
                    StoreLogger.logWarn(TAG, "saveThemeIconConfig" + " getDefaultIconStyle: " + DEFAULT_STYLE + " getDefaultIconRadius: " + DEFAULT_STYLE_RADIUS + ", combinedIconStyle: " + COMBINED_ICON_STYLE);
                }
                // The theme settings are written before the broadcasts go out, so receivers that
                // read theme_id see the default value.
                Intent intent = new Intent("intent.action.theme.changed");
                intent.putExtra("pkg", "com.bbk.theme");
                intent.putExtra("themeId", DEFAULT_THEME_ID);
                intent.putExtra("diyApply", false);
                Settings.System.putString(context.getContentResolver(), "theme_style", "general");
                Settings.System.putString(context.getContentResolver(), "theme_id", DEFAULT_THEME_ID);
                context.sendBroadcast(intent);
                // The same intent is sent a second time, now addressed explicitly to a settings
                // receiver component.
                intent.setComponent(new ComponentName("com.android.settings", "com.vivo.settings.ClearAppIconCacheReceiver"));
                context.sendBroadcast(intent);
                StoreLogger.logInfo(TAG, "send broadcast: intent.action.theme.changed");
                // The launcher process is stopped after the theme broadcasts have been sent.
                forceStopPackage(context, "com.bbk.launcher2");
            }
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "clearWallpaperAndTheme error = " + e.toString(), e);
        }
    }

    /**
     * Calls the hidden ActivityManager.forceStopPackage reflectively on the system service
     * instance; any failure is logged and ignored.
     */
    private static void forceStopPackage(Context context, String pkgName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Class<?> aClass = Class.forName("android.app.ActivityManager");
            Method forceStopMethod = aClass.getMethod("forceStopPackage", String.class);
            forceStopMethod.invoke(manager, pkgName);
        } catch (Exception e) {
            e.printStackTrace();
            StoreLogger.logDebug(TAG, "forceStopPackage error = " + e.toString());
        }
    }

    /**
     * Runs the pm clear shell command for a package and logs its output.
     */
    private static void clearPackageData(String packageName) {
        String[] args = new String[]{"pm", "clear", packageName};
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        try {
            process = processBuilder.start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            // readLine blocks until the process closes stdout, so stderr is read only after stdout
            // has ended; each stream's lines are joined without separators.
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process is destroyed after both streams are read; its exit status is not
            // examined and callers get no result.
            if (process != null) {
                process.destroy();
            }
        }
        StoreLogger.logDebug(TAG, "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg);
    }

    /**
     * Starts the input tool to inject key event 26, KeyEvent.KEYCODE_POWER; the process is not
     * waited on, so it may still be running when this returns.
     */
    public static void lightScreen() {
        StoreLogger.logDebug(TAG, "lightScreen");
        ProcessBuilder processBuilder = new ProcessBuilder(new String[]{"input", "keyevent", "26"});
        try {
            processBuilder.start();
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "lightScreen error = " + StoreLogger.stackTraceToString(e));
        }
    }

    /**
     * Depth-first delete: children go before their directory because File.delete fails on a
     * non-empty directory; a null or missing path does nothing and failed deletes are ignored.
     */
    private static void deleteRecursively(File f) {
        if (f != null && f.exists()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                // listFiles returns null on an I/O error, in which case only the directory itself
                // is deleted, which fails if it still has contents.
                File[] files = f.listFiles();
                if (files != null && files.length != 0) {
                    for (File child : files) {
                        deleteRecursively(child);
                    }
                    f.delete();
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * Sets the lock-screen image from a default_lockscreen drawable, looked up first in this app's
     * resources and then in the framework's.
     */
    private static void resetLockScreen(Context context) {
        InputStream inputStream = null;
        try {
            VivoWallpaperManager vivoWallpaperManager = VivoWallpaperManager.getInstance(context);
            int lockScreenResId = context.getResources().getIdentifier("drawable/default_lockscreen", null, context.getPackageName());
            if (lockScreenResId <= 0) {
                StoreLogger.logInfo(TAG, "Can not find drawable/default_lockscreen");
                lockScreenResId = context.getResources().getIdentifier("android:drawable/default_lockscreen", null, null);
            }
            // If both lookups give 0 the method still continues; openRawResource(0) throws, and
            // the catch logs it.
            if (lockScreenResId <= 0) {
                StoreLogger.logInfo(TAG, "Can not find android:drawable/default_lockscreen");
            }
            inputStream = context.getResources().openRawResource(lockScreenResId);
            vivoWallpaperManager.setStream(inputStream);
            StoreLogger.logInfo(TAG, "resetLockScreen success");
        } catch (Exception e) {
            e.printStackTrace();
            StoreLogger.logInfo(TAG, "resetLockScreen error = " + e.toString());
        } finally {
            // The stream is closed in finally whether or not setStream succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks the fixed demo PIN against the current user's lock credential through
     * LockPatternUtils, using the signature each platform level exposes; any reflection failure
     * returns false.
     */
    public static boolean verifyLockPassword(Context context) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockPatternUtils = clazz.getConstructor(Context.class).newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                final Method verifyPasswordMethod = clazz.getMethod("verifyPassword", String.class, long.class, int.class);
                // On API 28 the PIN is passed as a String, and the code counts a non-null byte
                // array result as a match.
                byte[] resultByte = (byte[]) verifyPasswordMethod.invoke(lockPatternUtils, "0000", 0, userId);
                StoreLogger.logDebug(TAG, "verifyPasswordMethod result = " + resultByte);
                return resultByte != null;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockPatternUtils = clazz.getConstructor(Context.class).newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                final Method verifyPasswordMethod = clazz.getMethod("verifyPassword", byte[].class, long.class, int.class);
                StoreLogger.logDebug(TAG, "verifyPasswordMethod = " + verifyPasswordMethod);
                // On API 29 the PIN is passed as bytes, with the same non-null test.
                byte[] resultByte = (byte[]) verifyPasswordMethod.invoke(lockPatternUtils, "0000".getBytes(), 0, userId);
                StoreLogger.logDebug(TAG, "verifyPasswordMethod result = " + resultByte);
                return resultByte != null;
            } else {
                // Every other level takes this path, including levels where these classes may not
                // exist; a missing class throws and false is returned.
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockPatternUtils = clazz.getConstructor(Context.class).newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);

                final Class lockscreenCredential = Class.forName("com.android.internal.widget.LockscreenCredential");
                // The PIN is wrapped in a LockscreenCredential through its static factory before
                // checkCredential is called.
                Object credential = lockscreenCredential.getMethod("createPinOrNone", CharSequence.class).invoke(null, "0000");
                Class<?> checkCredentialProgressCallback = Class.forName("com.android.internal.widget.LockPatternUtils$CheckCredentialProgressCallback");
                final Method checkCredentialMethod = clazz.getMethod("checkCredential", lockscreenCredential, int.class, checkCredentialProgressCallback);
                StoreLogger.logError(TAG, "checkCredentialMethod" + checkCredentialMethod);
                // No progress callback is passed; the boolean from checkCredential is returned as
                // is.
                boolean result = (boolean) checkCredentialMethod.invoke(lockPatternUtils, credential, userId, null);

                return result;
            }
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "verifyPasswordMethod error = " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports whether the current user has a secure lock; a reflection failure counts as not
     * secure, and resetDemoData then skips the lock steps.
     */
    public static boolean isLockSecure(Context context) {
        try {
            Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
            Object lockPatternUtils = clazz.getConstructor(Context.class).newInstance(context);
            Method isSecureMethod = clazz.getMethod("isSecure", int.class);
            int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
            return (boolean) isSecureMethod.invoke(lockPatternUtils, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the lock credential, given the demo PIN as the current one, disables the keyguard
     * for the current user, and asks the fingerprint and face unlock packages to disable
     * themselves. Returns true once all of that ran without throwing; what the underlying calls
     * returned is not checked.
     */
    private static boolean clearLockScreen(Context context) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object instance = clazz.getConstructor(Context.class).newInstance(context);
                final Method clearLockMethod = clazz.getMethod("clearLock", String.class, int.class);
                Method setLockScreenDisabledMethod = clazz.getMethod("setLockScreenDisabled", boolean.class, int.class);
                StoreLogger.logDebug(TAG, "9.0 Register clearLockMethod = " + clearLockMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);

                if (clearLockMethod != null) {
                    // On API 28 the saved PIN is passed as a String to clearLock.
                    clearLockMethod.invoke(instance, "0000", userId);
                    StoreLogger.logDebug(TAG, "clearLockMethod android 9.0");
                }
                //屏蔽锁屏密码
                if (setLockScreenDisabledMethod != null) {
                    setLockScreenDisabledMethod.invoke(instance, true, userId);
                    StoreLogger.logDebug(TAG, "setLockScreenDisabledMethod android 9.0");
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object instance = clazz.getConstructor(Context.class).newInstance(context);
                final Method clearLockMethod = clazz.getMethod("clearLock", byte[].class, int.class);
                Method setLockScreenDisabledMethod = clazz.getMethod("setLockScreenDisabled", boolean.class, int.class);
                StoreLogger.logDebug(TAG, "10.0 Register clearLockMethod = " + clearLockMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);

                if (clearLockMethod != null) {
                    // On API 29 clearLock takes the saved PIN as bytes.
                    clearLockMethod.invoke(instance, "0000".getBytes(), userId);
                    StoreLogger.logDebug(TAG, "clearLockMethod android 10.0");
                }
                //屏蔽锁屏密码
                if (setLockScreenDisabledMethod != null) {
                    setLockScreenDisabledMethod.invoke(instance, true, userId);
                    StoreLogger.logDebug(TAG, "setLockScreenDisabledMethod android 10.0");
                }
            } else {
                Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object instance = clazz.getConstructor(Context.class).newInstance(context);
                final Class lockscreenCredential = Class.forName("com.android.internal.widget.LockscreenCredential");
                final Method createPinOrNoneMethod = lockscreenCredential.getMethod("createPinOrNone", CharSequence.class);
                // On other levels, setLockCredential receives the new credential first and the
                // saved one second; the new one is created from an empty string and the saved one
                // from the demo PIN.
                Object savedCredential = createPinOrNoneMethod.invoke(null, "0000");
                Object newCredential = createPinOrNoneMethod.invoke(null, "");
                final Method setLockCredentialMethod = clazz.getMethod("setLockCredential", lockscreenCredential, lockscreenCredential, int.class);
                Method setLockScreenDisabledMethod = clazz.getMethod("setLockScreenDisabled", boolean.class, int.class);
                StoreLogger.logDebug(TAG, "11.0 Register setLockCredentialMethod = " + setLockCredentialMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);

                if (setLockCredentialMethod != null) {
                    setLockCredentialMethod.invoke(instance, newCredential, savedCredential, userId);
                    StoreLogger.logDebug(TAG, "clearLockMethod android 11.0");
                }
                //屏蔽锁屏密码
                if (setLockScreenDisabledMethod != null) {
                    setLockScreenDisabledMethod.invoke(instance, true, userId);
                    StoreLogger.logDebug(TAG, "setLockScreenDisabledMethod android 11.0");
                }
            }

            // setPackage limits each send to one package, so the same intent is sent once per
            // target package.
            Intent intent = new Intent("com.vivo.secure.keyguard.enable.or.disable");
            intent.putExtra("enable", false);
            intent.setPackage("com.vivo.fingerprint");
            context.sendBroadcast(intent);
            intent.setPackage("com.vivo.faceunlock");
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reseeds the SMS inbox from the demo_message asset when the inbox row count differs from the
     * number of asset entries; a matching count means nothing is changed.
     */
    public static void checkSaveMessage(Context context) {
        StoreLogger.logDebug(TAG, "checkSaveMessage");
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            JSONObject jsonObject = new JSONObject(readAssetFile(context, "demo_message.json"));
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            boolean needClearData = false;
            try {
                // If this query throws or yields null, the getCount call throws, the catch logs
                // it, and needClearData stays false, so no reseed happens.
                cursor = contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null);
                StoreLogger.logDebug(TAG, "message count = " + cursor.getCount());
                if (cursor.getCount() != jsonArray.length()) {
                    needClearData = true;
                }
            } catch (Exception e) {
                StoreLogger.logErrorWithThrowable(TAG, "checkSaveMessage error = " + e.toString(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (needClearData) {
                StoreLogger.logDebug(TAG, "start clear message");
                CallMessageDatabaseHelper callMessageDatabaseHelper = new CallMessageDatabaseHelper(context, "/storage/emulated/0/.DemoBackupFile/Backup/back_up.db");
                SQLiteDatabase db = callMessageDatabaseHelper.getWritableDatabase();
                boolean messageSuccess = DemoUtil.backupMessages(context, db);
                // The extended backup is tried only when the plain backup succeeded; both must
                // succeed before anything is deleted.
                boolean smartMessageSuccess = messageSuccess && DemoUtil.backupMessageExtend(context, db);
                callMessageDatabaseHelper.close();
                if (messageSuccess && smartMessageSuccess) {
                    // The default SMS role is taken for the deletes and inserts and handed back to
                    // the fixed messaging package afterwards.
                    SmsApplication.setDefaultApplication(context.getPackageName(), context);
                    contentResolver.delete(Telephony.Sms.CONTENT_URI, "1", null);
                    // The extended message provider is emptied along with the SMS table, so both
                    // start from the demo set.
                    contentResolver.delete(Uri.parse("content://com.vivo.mms.extendsmsprovider/all"), "1", null);
                    // Each asset entry becomes one read inbox message stamped with the insertion
                    // time, with any time placeholder in its body replaced.
                    ContentValues[] contentValues = new ContentValues[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("address", jsonArray.getJSONObject(i).getString("address"));
                        values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
                        values.put("body", replaceTimePlaceholders(jsonArray.getJSONObject(i).getString("body")));
                        values.put("date", System.currentTimeMillis());
                        values.put("read", 1);
                        contentValues[i] = values;
                    }
                    contentResolver.bulkInsert(Telephony.Sms.CONTENT_URI, contentValues);
                    SmsApplication.setDefaultApplication("com.android.mms", context);
                }
            }
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "checkSaveMessage error = " + e.toString(), e);
        }
        StoreLogger.logDebug(TAG, "checkSaveMessage finish");
    }

    /**
     * Replaces one time placeholder with a date one week from now. Only the first kind found,
     * checked in the order movie, train, meeting, is handled; a body with none falls to the
     * default branch, where replace finds nothing and the body is returned unchanged.
     */
    private static String replaceTimePlaceholders(String body) {
        String replaceText;
        final int MEETING = 2;
        final int TRAIN = 1;
        final int MOVIE = 0;
        int timeType = -1;
        if (body.contains("##movieTime##")) {
            timeType = MOVIE;
        } else if (body.contains("##trainTime##")) {
            timeType = TRAIN;
        } else if (body.contains("##meetingTime##")) {
            timeType = MEETING;
        }
        switch (timeType) {
            case TRAIN:
                // 7 * 24 * 3600 * 1000 is 604,800,000 ms, one week; the int product stays below
                // Integer.MAX_VALUE (2,147,483,647) before it is added to the long time and passed
                // as a string.
                String trainTime = VideoUtil.formatTimestamp((System.currentTimeMillis() + 7 * 24 * 3600 * 1000) + "", "MM月dd日");
                replaceText = body.replace("##trainTime##", trainTime);
                break;
            case MEETING:
                // The meeting placeholder becomes a range on the same day from 15:00 to 17:00,
                // joined by a Chinese word meaning "to".
                String startMeetingTime = VideoUtil.formatTimestamp((System.currentTimeMillis() + 7 * 24 * 3600 * 1000) + "", "yyyy-MM-dd") + " 15:00";
                String endMeetingTime = VideoUtil.formatTimestamp((System.currentTimeMillis() + 7 * 24 * 3600 * 1000) + "", "yyyy-MM-dd") + " 17:00";
                replaceText = body.replace("##meetingTime##", startMeetingTime + "至" + endMeetingTime);
                break;
            default:
                // The movie placeholder becomes the date with a fixed 21:20 showing time appended.
                String movieTime = VideoUtil.formatTimestamp((System.currentTimeMillis() + 7 * 24 * 3600 * 1000) + "", "yyyy年MM月dd日");
                replaceText = body.replace("##movieTime##", movieTime + " 21:20");
        }
        return replaceText;
    }

    /**
     * At most once per seven days of the demo clock, replays the meeting and train demo messages
     * as SMS_RECEIVED broadcasts addressed only to the assistant package.
     */
    private static void checkSaveCard(Context context) {
        StoreLogger.logDebug(TAG, "checkSaveCard");
        //写入sharedPrefs
        //每隔7天更新一次
        try {

            // With no saved time the default is eight days before now, so the first run always
            // passes the seven-day check: abs(-691,200,000) exceeds 604,800,000.
            long lastSaveTime = SharedPrefsHelper.getInstance().getLong(SP_KEY_LAST_SAVE_AI_CARD_TIME, VideoUtil.getDemoCurrentTime() - 8 * 24 * 3600 * 1000);
            // The absolute value also makes a saved time more than seven days in the future
            // trigger a resend, for example after the demo clock moves back.
            long diffValue = lastSaveTime - VideoUtil.getDemoCurrentTime();
            if (Math.abs(diffValue) > 7 * 24 * 3600 * 1000) {
                // The time is saved before sending, so a failure later in the loop does not cause
                // a retry until seven more days pass.
                SharedPrefsHelper.getInstance().putValue(SP_KEY_LAST_SAVE_AI_CARD_TIME, VideoUtil.getDemoCurrentTime());
                JSONObject jsonObject = new JSONObject(readAssetFile(context, "demo_message.json"));
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String body = jsonArray.getJSONObject(i).getString("body");
                    // Only meeting and train messages are broadcast; movie messages and messages
                    // without placeholders are skipped.
                    if (body.contains("##meetingTime##") || body.contains("##trainTime##")) {
                        body = replaceTimePlaceholders(body);
                        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
                        intent.setPackage("com.vivo.assistant");
                        String address = jsonArray.getJSONObject(i).getString("address");
                        Object[] pdus = new Object[1];
                        // Each broadcast carries one PDU built from the address and body, with the
                        // "pdus" and "format" extras laid out like a platform SMS_RECEIVED intent.
                        pdus[0] = SmsPduBuilder.buildPdu(address, body, false);
                        intent.putExtra("pdus", pdus);
                        intent.putExtra("format", "3gpp");
                        context.sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reseeds contacts from the demo_contact asset when the aggregated contact count differs from
     * the asset's entry count; existing contacts are backed up first and the whole contacts
     * provider data is cleared before inserting.
     */
    private static void checkSaveContact(Context context) {
        StoreLogger.logDebug(TAG, "checkSaveContact");
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            JSONObject jsonObject = new JSONObject(readAssetFile(context, "demo_contact.json"));
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            boolean needClearData = false;
            try {
                // As in checkSaveMessage, a failed or null query leaves needClearData false and
                // nothing is changed.
                cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null);
                StoreLogger.logDebug(TAG, "checkSaveContact count = " + cursor.getCount());
                if (cursor.getCount() != jsonArray.length()) {
                    needClearData = true;
                }
            } catch (Exception e) {
                StoreLogger.logDebug(TAG, "error = " + e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (needClearData) {
                StoreLogger.logDebug(TAG, "start clear contact");
                CallMessageDatabaseHelper callMessageDatabaseHelper = new CallMessageDatabaseHelper(context, "/storage/emulated/0/.DemoBackupFile/Backup/back_up.db");
                SQLiteDatabase db = callMessageDatabaseHelper.getWritableDatabase();
                boolean contactSuccess = DemoUtil.backupContacts(context, db);
                callMessageDatabaseHelper.close();
                if (contactSuccess) {
                    DemoUtil.clearPackageData("com.android.providers.contacts");

                    // This count is only logged; the cursor is closed by the outer finally.
                    cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null);
                    StoreLogger.logDebug(TAG, "checkSaveContact count = " + cursor.getCount());
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int rawContactInsertIndex = ops.size();//取出当前的操作次数作为后面关联查询时的引用值
                        // Data rows refer to their raw contact by its index in ops, so
                        // RAW_CONTACT_ID is resolved within the same batch. Example: a first
                        // contact with two phones fills indexes 0 to 4, and the second contact's
                        // raw insert lands at index 5.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .withYieldAllowed(true)
                                .build());
                        //插入名字，所属mimetype为StructuredName.CONTENT_ITEM_TYPE
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(StructuredName.GIVEN_NAME, jsonArray.getJSONObject(i).getString("name"))
                                .withYieldAllowed(true)
                                .build());
                        // Every demo contact also gets a fixed note marking it as demo data rather
                        // than real information.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, "☆☆演示数据，非真实信息☆☆")
                                .withYieldAllowed(true)
                                .build());
                        JSONArray phoneArray = jsonArray.getJSONObject(i).getJSONArray("phone");
                        // Each phone entry adds one phone data row, so the number of operations
                        // per contact is three plus its phone count.
                        for (int j = 0; j < phoneArray.length(); j++) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                    .withValue(Phone.NUMBER, phoneArray.getJSONObject(j).getString("number"))
                                    .withValue(Phone.TYPE, "2")
                                    .withYieldAllowed(true)
                                    .build());
                        }
                    }
                    // All inserts are applied in one batch; withYieldAllowed lets the provider
                    // yield between operations during this long batch.
                    contentResolver.applyBatch("com.android.contacts", ops);
                }
            }
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "error = " + e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        StoreLogger.logDebug(TAG, "checkSaveContact finish");
    }

    /**
     * Reseeds the call log when its row count differs from the count saved after the last seeding;
     * with nothing saved the default is -1, so the first run always reseeds.
     */
    public static void checkSaveCallLog(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Call entries are generated from the contact asset, so calls name the demo contacts.
            JSONObject jsonObject = new JSONObject(readAssetFile(context, "demo_contact.json"));
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null);
            StoreLogger.logDebug(TAG, "checkSaveCallLog count = " + cursor.getCount());
            //判断通话记录是否有变化，有变化就清空数据，原来的通话记录备份起来；
            if (cursor.getCount() != SharedPrefsHelper.getInstance().getInt(SP_KEY_LAST_CALL_LOG_COUNT, -1)) {
                CallMessageDatabaseHelper callMessageDatabaseHelper = new CallMessageDatabaseHelper(context, "/storage/emulated/0/.DemoBackupFile/Backup/back_up.db");
                SQLiteDatabase db = callMessageDatabaseHelper.getWritableDatabase();
                boolean callLogSuccess = DemoUtil.backupCallLog(context, db);
                callMessageDatabaseHelper.close();
                if (callLogSuccess) {
                    contentResolver.delete(CallLog.Calls.CONTENT_URI, "1", null);
                    // The array is sized at twice the contact count, which caps how many calls are
                    // generated.
                    ContentValues[] contentValues = new ContentValues[jsonArray.length() * 2];
                    int index = 0;
                    // Each contact in order gets 1 to 4 incoming calls until the cap is reached.
                    // With 3 contacts the cap is 6: draws of 4 and 3 give the first contact 4
                    // calls, the second 2, and the third none.
                    for (int i = 0; i < jsonArray.length() && index < jsonArray.length() * 2; i++) {
                        int length = new Random().nextInt(4) + 1;
                        for (int j = 0; j < length && index < jsonArray.length() * 2; j++, index++) {
                            ContentValues values = new ContentValues();
                            values.put("name", jsonArray.getJSONObject(i).getString("name"));
                            // Each call uses the contact's first phone number; every asset entry
                            // needs at least one, or getJSONObject(0) throws and the whole insert
                            // is abandoned.
                            values.put("number", jsonArray.getJSONObject(i).getJSONArray("phone").getJSONObject(0).getString("number"));
                            int timeInterval = 1716000;
                            // Calls are spaced 1,716,000 ms (28.6 minutes) apart going back from
                            // now, so index 5 lies 8,580,000 ms before the first call.
                            values.put("date", System.currentTimeMillis() - (index * timeInterval));
                            // nextInt(120) yields 0 to 119, so durations run from 9 to 128
                            // seconds.
                            values.put("duration", (long) (9 + new Random().nextInt(120)));
                            values.put("type", CallLog.Calls.INCOMING_TYPE);
                            values.put("new", 0);
                            contentValues[index] = values;
                        }
                    }
                    // Draws that stop short leave empty slots at the end; only the filled ones are
                    // inserted. The stored count is the number of calls inserted, which the next run
                    // compares with the provider's row count to see whether the log was changed.
                    contentValues = Arrays.copyOf(contentValues, index);
                    SharedPrefsHelper.getInstance().putValue(SP_KEY_LAST_CALL_LOG_COUNT, contentValues.length);
                    contentResolver.bulkInsert(CallLog.Calls.CONTENT_URI, contentValues);
                }
            }
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "error = " + e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        StoreLogger.logDebug(TAG, "checkSaveCallLog finish");
    }

    /**
     * Copies each call-log row's type, cached name, number, date and duration into the call_Log
     * table of the caller's database; the caller owns and closes the database.
     */
    @SuppressLint("Range")
    public static boolean backupCallLog(Context context, SQLiteDatabase db) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null);
        boolean resultStatus = false;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    ContentValues values = new ContentValues();
                    values.put("type", type);
                    values.put("name", name);
                    values.put("number", number);
                    values.put("date", date);
                    values.put("duration", duration);
                    // SQLiteDatabase.insert reports errors by returning -1 instead of throwing, so
                    // a row that fails to insert is dropped without changing the result.
                    db.insert("call_Log", null, values);
                }
                // True means the query returned a cursor and every row was read; an empty log
                // still counts as success, and a null cursor returns false, so callers skip
                // deleting.
                cursor.close();
                resultStatus = true;
                StoreLogger.logDebug(TAG, "backup call log to db success");
            } else {
                StoreLogger.logDebug(TAG, "backup call log to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            StoreLogger.logDebug(TAG, "backup call log to db fail, exception occurred");
            e.printStackTrace();
        }
        return resultStatus;
    }

    /**
     * Takes the default SMS role for the read, copies address, person, body, date and type of
     * every SMS row in every box into the message table, and hands the role to the fixed messaging
     * package afterwards whatever the outcome.
     */
    @SuppressLint("Range")
    public static boolean backupMessages(Context context, SQLiteDatabase db) {
        SmsApplication.setDefaultApplication(context.getPackageName(), context);
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null);
        boolean resultStatus = false;
        try {
            if (cursor != null) {
                StoreLogger.logDebug(TAG, cursor.getCount() + "cursor count");
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int person = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("person", person);
                    values.put("body", body);
                    values.put("date", date);
                    values.put("type", type);
                    db.insert("message", null, values);
                }
                // As in backupCallLog, success means a cursor was returned and fully read;
                // individual insert failures do not affect it.
                cursor.close();
                resultStatus = true;
                StoreLogger.logDebug(TAG, "backup message to db success");
            } else {
                StoreLogger.logDebug(TAG, "backup message to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            StoreLogger.logDebug(TAG, "backup message to db fail, exception occurred");
            e.printStackTrace();
        }
        SmsApplication.setDefaultApplication("com.android.mms", context);
        return resultStatus;
    }

    /**
     * Same as backupMessages but reads the extended message provider into message_extend; rows are
     * read by the standard SMS column names, so that provider's cursor must carry those columns.
     */
    @SuppressLint("Range")
    public static boolean backupMessageExtend(Context context, SQLiteDatabase db) {
        SmsApplication.setDefaultApplication(context.getPackageName(), context);
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.vivo.mms.extendsmsprovider/all"), null, null, null, null);
        boolean resultStatus = false;
        try {
            if (cursor != null) {
                StoreLogger.logDebug(TAG, cursor.getCount() + "cursor count");
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int person = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("person", person);
                    values.put("body", body);
                    values.put("date", date);
                    values.put("type", type);
                    db.insert("message_extend", null, values);
                }
                cursor.close();
                resultStatus = true;
                StoreLogger.logDebug(TAG, "backup message extend to db success");
            } else {
                StoreLogger.logDebug(TAG, "backup message extend to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            StoreLogger.logDebug(TAG, "backup message extend to db fail, exception occurred");
            e.printStackTrace();
        }
        SmsApplication.setDefaultApplication("com.android.mms", context);
        return resultStatus;
    }

    /**
     * Stores one row per aggregated contact with its display name and its phone numbers joined,
     * each followed by a ###---### separator.
     */
    @SuppressLint("Range")
    public static boolean backupContacts(Context context, SQLiteDatabase db) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        boolean resultStatus = false;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String phoneNumListStr = "";
                    // Numbers are looked up only when the contact reports a phone number;
                    // otherwise num_list stays empty.
                    if (hasPhone > 0) {
                        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        while (phones.moveToNext()) {
                            String phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Example: numbers A and B give "A###---###B###---###", so splitting
                            // on the separator yields the numbers plus a trailing empty piece.
                            phoneNumListStr = phoneNumListStr + phoneNum + "###---###";
                        }
                        phones.close();
                    }
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("num_list", phoneNumListStr);
                    db.insert("contact", null, values);
                }
                cursor.close();
                resultStatus = true;
                StoreLogger.logDebug(TAG, "backup contact to db success");
            } else {
                StoreLogger.logDebug(TAG, "backup contact to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            StoreLogger.logDebug(TAG, "backup contact to db fail, exception occurred");
            e.printStackTrace();
        }
        return resultStatus;
    }

    /**
     * Reads an asset as text, joining lines without line breaks; a missing asset returns an empty
     * string, which the callers' JSON parsing rejects, ending that step in their catch blocks.
     */
    private static String readAssetFile(Context context, String assetFileName) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            // The reader closes the asset stream on every path.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(assetFileName)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Demo mode is on only when the property reads exactly "1"; an unset property defaults to "0".
     */
    public static boolean isDemoMode() {
        //判断是否为demo模式
        String demoStr = getSystemProperty("ro.device.demo", "0");
        StoreLogger.logDebug(TAG, "isDemoMode = " + demoStr);
        return "1".equals(demoStr);
    }

    /**
     * Reflective call to the hidden static SystemProperties.get; any failure returns the given
     * default.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reflective call to the hidden static SystemProperties.set; returns true when the call did
     * not throw, and false when it did, such as for a missing class or a refused write.
     */
    public static boolean setSystemProperty(String key, String value) {
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(c, key, value);
            StoreLogger.logDebug(TAG, "setSystemProperties " + key + " = " + value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the show-device property to "true"; returns whether the set call went through.
     */
    public static boolean showDeviceOn() {
        return setSystemProperty("persist.sys.vivo.show.device", "true");
    }

    /**
     * Sets the show-device property to "false"; returns whether the set call went through.
     */
    public static boolean showDeviceOff() {
        return setSystemProperty("persist.sys.vivo.show.device", "false");
    }

    /**
     * Ready only when the property reads exactly "success"; unset defaults to "fail".
     */
    public static boolean isDemoDeviceReady() {
        String ready = getSystemProperty("sys.demo.device", "fail");
        return "success".equals(ready);
    }

    /**
     * True only when the vendor service replies exactly "ok"; the empty string returned on failure
     * counts as false.
     */
    public static boolean setDemoMode() {
        StoreLogger.logDebug(TAG, "setDemoMode");
        String rsp = sendVendorCommand("device_demo_open");
        return "ok".equals(rsp);
    }

    /**
     * Same as setDemoMode with the close command.
     */
    public static boolean setNormalMode() {
        StoreLogger.logDebug(TAG, "setNormalMode");
        String rsp = sendVendorCommand("device_demo_close");
        return "ok".equals(rsp);
    }

    /**
     * Setting ctl.restart asks init to restart the named service; the property write result is not
     * checked, and the flag is recorded either way.
     */
    public static void setDemoModePad() {
        StoreLogger.logDebug(TAG, "setDemoModePad");
        DemoUtil.setSystemProperty("ctl.restart", "pcbaconfig_demo");
        SharedPrefsHelper.getInstance().commitValue(SP_KEY_JUST_CHANGE_DEMO_MODE_PAD, true);
    }

    /**
     * Same as setDemoModePad with the normal-mode service name.
     */
    public static void setNormalModePad() {
        StoreLogger.logDebug(TAG, "setNormalModePad");
        setSystemProperty("ctl.restart", "pcbaconfig_no_demo");
        SharedPrefsHelper.getInstance().commitValue(SP_KEY_JUST_CHANGE_DEMO_MODE_PAD, true);
    }

    /**
     * Gets the vendor HAL service through its static getService and calls command(String) on the
     * returned object; the reply is returned, or an empty string when the service is null or
     * anything throws.
     */
    private static String sendVendorCommand(String command) {
        String str = "";
        try {
            Class<?> aClass = Class.forName("vendor.factory.hardware.vivoem.V1_0.IVivoEm");
            final Method getServiceMethod = aClass.getDeclaredMethod("getService");
            Object iVivoEm = getServiceMethod.invoke(null);
            if (iVivoEm == null) {
                StoreLogger.logDebug(TAG, "getService IVivoEm fail");
                return str;
            }
            // getDeclaredMethod looks at the runtime class of the service object, so command must
            // be declared on that concrete class.
            final Method getCommandMethod = iVivoEm.getClass().getDeclaredMethod("command", String.class);
            str = (String) getCommandMethod.invoke(iVivoEm, command);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "writeMethod Exception", e);
        }
        StoreLogger.logError(TAG, "rsp:" + str);
        return str;
    }

    /**
     * Newer charge support is on only when the property reads exactly "1".
     */
    public static boolean isNewChargeMode() {
        String chargeStr = getSystemProperty("persist.vivo.limit_charge_support", "0");
        boolean res = "1".equals(chargeStr);
        StoreLogger.logDebug(TAG, "isNewChargeMode = " + chargeStr);
        return res;
    }

    /**
     * Factory mode is on only when the property reads exactly "yes".
     */
    public static boolean isFactoryMode() {
        String modeStr = getSystemProperty("persist.sys.factory.mode", "no");
        boolean res = "yes".equals(modeStr);
        StoreLogger.logDebug(TAG, "isFactoryMode = " + modeStr);
        return res;
    }

    /**
     * With newer charge support, protection is set as a level through changeChargeLevel (60 to
     * enable, 0 to disable); otherwise the no_charge_protect property is set with the opposite
     * sense, "0" to enable protection and "1" to disable it.
     */
    public static void setChargeProtect(boolean openProtect) {
        if (openProtect) {
            if (isNewChargeMode()) {
                DemoUtil.changeChargeLevel(MAX_VALUE);
            } else {
                setSystemProperty("sys.demo.no_charge_protect", "0");
            }
        } else {
            if (isNewChargeMode()) {
                DemoUtil.changeChargeLevel(MIN_VALUE);
            } else {
                setSystemProperty("sys.demo.no_charge_protect", "1");
            }
        }
    }

    /**
     * Appends the level and a redirect into the keep_soc node to a fixed leading string; for level
     * 60 the command ends with "2 60" > /sys/class/cms_class/keep_soc, and the daemon's reply is
     * only logged.
     */
    public static void changeChargeLevel(int level) {
        String cmd = "PbB2GLj70O1xhropvltMo5MAfSXmt0PE6hgqd5CDoiQ/5+1TlIA6lWgl1nAWgsJjGNQD55iSmn3gjHor/kSeTxBvr3/i2ZRBQu0US6AFvIjzh9zih6YlxehpUoIYi9lrjxG0Vwo8Jl62hwYLSqLfAsyt/vHqBjcfx/WOQSqOnRE4NfP/nKLlxsVuFjsAlp+l3BXIrpOCI+6Y4FZWWEl+XXbjnrAKvMcmcK5sBDfK+SYe9SWQpQbpE6418lbp+PFVhy177RCCJOtmHRlzVVisgso8WZDYhmxcKQ80I+JTLd0VQbJvY5qCWH88SjAXpEb3vc/vOE64Vnfu9nalHbo7iQ==?\"2 ";
        cmd += level;
        cmd += "\" > /sys/class/cms_class/keep_soc";
        String rsp = runDaemonShell(cmd);
        StoreLogger.logDebug(TAG, "changeChargeLevel result = " + rsp);
    }

    /**
     * Looks up the daemon binder by name through the hidden ServiceManager, wraps it with the
     * proxy's static asInterface, and runs the command through runShellWithResult, returning its
     * output; any failure leaves the empty string.
     */
    public static String runDaemonShell(String cmd) {
        final String SERVICE = "vivo_daemon.service";
        String value = "";
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            Object oBinder = getService.invoke(serviceManager, SERVICE);

            Class<?> proxy = Class.forName("com.vivo.services.daemon.VivoDmServiceProxy");
            Method asInterface = proxy.getMethod("asInterface", IBinder.class);
            Object oDaemonProxy = asInterface.invoke(proxy, oBinder);

            Method runShell = proxy.getMethod("runShellWithResult", String.class);
            value = (String) runShell.invoke(oDaemonProxy, cmd);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "Get vivo_daemon.service failed", e);
        }
        return value;
    }
}
