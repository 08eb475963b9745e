/*
 * Static helpers for device identity, device type, system properties, Settings.System values,
 * network type and camera privacy, many of them reached through reflection on platform or device
 * classes. Each reflection failure is caught and logged and becomes a fallback value: an empty
 * string, "phone", the caller's default, false or true, depending on the method.
 * romVersionAtLeast13 is computed once when the class loads.
 */
package com.vivo.demovideo.store.util;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.SensorPrivacyManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.FtBuild;
import android.provider.Settings;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    private static final String DEVICE_TYPE_TABLET = "tablet";
    private static final String DEVICE_TYPE_FOLDABLE = "foldable";

    /**
     * Set once in the static block below and not recomputed.
     */
    public static boolean romVersionAtLeast13;

    static {
        romVersionAtLeast13 = checkRomVersionAtLeast13();
    }

    /**
     * Tries the slot-1 IMEI first. If that is empty, non-tablets go straight to the storage chip
     * id, while tablets try the serial property and then the chip id. The result can still be
     * empty if every source fails.
     */
    public static String getDeviceImei(Context context) {
        String ftImei = FtTelephonyAdapter.getFtTelephony(context)
                .getImei(FtTelephony.SIM_SLOT_1);

        if (ftImei == null || ftImei.equals("")) {
            if (!isTablet()) {
                return getStorageChipId();
            } else {
                ftImei = getVivoSerialNo();
                if (ftImei == null || ftImei.equals("")) {
                    return getStorageChipId();
                }
            }
        }
        return ftImei;
    }

    /**
     * Tries getEmmcId, then getUFSId only when the first id is exactly empty. A null from
     * getEmmcId is returned as is.
     */
    public static String getStorageChipId() {
        String id = "";
        try {
            Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
            id = (String) clazz.getMethod("getEmmcId").invoke(clazz.newInstance());
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "getEmmcId error = " + e.toString(), e);
        }
        if ("".equals(id)) {
            try {
                Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
                id = (String) clazz.getMethod("getUFSId").invoke(clazz.newInstance());
            } catch (Exception e) {
                StoreLogger.logErrorWithThrowable(TAG, "getUFSId error = " + e.toString(), e);
            }
        }
        return id;
    }

    public static String getVivoSerialNo() {
        return getSystemProperty("ro.vendor.vivo.serialno", "");
    }

    public static boolean isTablet() {
        String deviceType = getDeviceType();
        if (DEVICE_TYPE_TABLET.equals(deviceType)) {
            return true;
        }
        return false;
    }

    public static boolean isFoldable() {
        String deviceType = getDeviceType();
        if (DEVICE_TYPE_FOLDABLE.equals(deviceType)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for non-foldables. It reads the hidden uniqueId of the default display, and
     * only "local:secondary" counts as the outer screen. Any reflection error returns true.
     */
    public static boolean isMainScreenDisplay(Context context) {
        if (!isFoldable()) {
            return false;
        }
        try {
            // mDisplayInfo.uniqueId 为 local:secondary 时是外屏
            Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            Field mDisplayInfoField = Display.class.getDeclaredField("mDisplayInfo");
            mDisplayInfoField.setAccessible(true);
            Object displayInfo = mDisplayInfoField.get(display);
            Field uniqueIdField = Class.forName("android.view.DisplayInfo").getDeclaredField("uniqueId");
            uniqueIdField.setAccessible(true);
            String uniqueID = (String) uniqueIdField.get(displayInfo);
            StoreLogger.logDebug(TAG, "uniqueID = " + uniqueID);
            return !"local:secondary".equals(uniqueID);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "error e = " + e.toString(), e);
            return true;
        }
    }

    public static String getDeviceType() {
        String deviceType = "phone";
        try {
            Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
            // getDeviceType is invoked with the class as receiver, which works for a static
            // method. A null result is returned and then matches neither tablet nor foldable.
            deviceType = (String) clazz.getMethod("getDeviceType").invoke(clazz);
            StoreLogger.logDebug(TAG, "getCurrentDeviceType type = " + deviceType);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "getCurrentDeviceType error = " + e.toString(), e);
        }
        return deviceType;
    }

    public static String getPhoneModel() {
        return getSystemProperty("ro.product.model.bbk", "vivo");
    }

    public static String getRomVersion() {
        return getSystemProperty("ro.vivo.product.version", "");
    }

    public static String getProductSeries() {
        return getSystemProperty("ro.vivo.product.series", "VIVO");
    }

    /**
     * Calls the hidden SystemProperties.get(key, default). Any failure leaves defaultValue.
     */
    public static String getSystemProperty(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            value = (String) get.invoke(clazz, property, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A null context, a null resolver or a thrown exception all yield def.
     */
    public static int getSettingsSystemInt(Context context, String name, int def) {
        if (context == null) {
            return def;
        }
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            return def;
        }
        try {
            return Settings.System.getInt(cr, name, def);
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "getSettingsSystemInt error = " + e.toString());
        }
        return def;
    }

    public static void setSettingsSystemInt(Context context, String name, int value) {
        if (context == null) {
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            return;
        }
        try {
            Settings.System.putInt(cr, name, value);
        } catch (Exception e) {
            StoreLogger.logError(TAG, "setSettingsSystemString error = " + e.toString());
        }
    }

    /**
     * Returns def when the setting is absent (null), when the context or resolver is null, or on
     * an exception.
     */
    public static String getSettingsSystemString(Context context, String name, String def) {
        if (context == null) {
            return def;
        }
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            return def;
        }
        String value = "";
        try {
            value = Settings.System.getString(cr, name);
        } catch (Exception e) {
            StoreLogger.logError(TAG, "getSettingsSystemString error = " + e.toString());
            return def;
        }
        return value == null ? def : value;
    }

    public static void setSettingsSystemString(Context context, String name, String value) {
        if (context == null) {
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            return;
        }
        try {
            Settings.System.putString(cr, name, value);
        } catch (Exception e) {
            StoreLogger.logError(TAG, "setSettingsSystemString error = " + e.toString());
        }
    }


    /**
     * Needs an active network. A connected Wi-Fi network returns false before mobile is checked,
     * and a connected mobile network returns true. Everything else, including errors, returns
     * false.
     */
    public static boolean isOnMobileNetwork(Context context) {
        try {
            final ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo == null) {
                return false;
            }
            // 当前是wifi网络
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                StoreLogger.logWarn(TAG, "is wifi network");
                return false;
            }
            // 当前是移动网络
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                StoreLogger.logWarn(TAG, "is mobile network");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * From API 30 it starts with the value from FtBuild, and a present ro.vivo.rom.version
     * property overrides it. A value like "x_12.5" parses its second part, 12.5, while one without
     * "_" is parsed whole. A parse failure keeps the earlier value, or 0.
     */
    private static boolean checkRomVersionAtLeast13() {
        float romVersionF = 0.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            romVersionF = FtBuild.getRomVersion();
        }
        try {
            String romVersion = DemoUtil.getSystemProperty("ro.vivo.rom.version", "unknown");
            if (!romVersion.equals("unknown")) {
                String[] versions = romVersion.split("_");
                if (versions.length >= 2) {
                    romVersionF = Float.parseFloat(versions[1]);
                } else {
                    romVersionF = Float.parseFloat(romVersion);
                }
            }
        } catch (Exception e) {
            StoreLogger.logError(TAG, "error = " + e.toString());
        }
        return romVersionF >= 13.0;
    }

    /**
     * Returns false below API 31 and on any reflection error. Otherwise it returns the result of
     * the reflected call for this app's package.
     */
    public static boolean isSensorPrivacyStealthEnabled(Context context){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                StoreLogger.logDebug(TAG, "isStealthModeSensorPrivacyEnabled return");
                return false;
            }
            Class<?> vivoPermissionManager
                    = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
            Method isStealthModeSensorPrivacyEnabled = vivoPermissionManager.getMethod(
                    "isStealthModeSensorPrivacyEnabled", int.class, String.class);
            Object vivoPermissionManagerObject = vivoPermissionManager.newInstance();

            boolean result = (boolean) isStealthModeSensorPrivacyEnabled.invoke(
                    vivoPermissionManagerObject, 2, context.getPackageName());
            StoreLogger.logDebug(TAG, "isStealthModeSensorPrivacyEnabled result = " + result);
            return result;
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "isStealthModeSensorPrivacyEnabled error = "
                    + e.toString(), e);
        }
        return false;
    }

    /**
     * Returns true below API 31 or when the hidden dialog call fails. Returns false once
     * showSensorUseDialog has been invoked for the camera sensor.
     */
    public static boolean showSensorUseDialogIfNeeded(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }
            SensorPrivacyManager sensorPrivacyManager = context.getSystemService(SensorPrivacyManager.class);
            StoreLogger.logDebug(TAG, "showSensorUseDialog sensorPrivacyManager = " + sensorPrivacyManager);
            Method showSensorUseDialog = sensorPrivacyManager.getClass().getDeclaredMethod("showSensorUseDialog", Integer.TYPE);
            StoreLogger.logDebug(TAG, "showSensorUseDialog method = " + showSensorUseDialog);
            showSensorUseDialog.setAccessible(true);
            showSensorUseDialog.invoke(sensorPrivacyManager, SensorPrivacyManager.Sensors.CAMERA);
            return false;
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable(TAG, "showSensorUseDialog err = "
                    + e.toString(), e);
            return true;
        }
    }

}
