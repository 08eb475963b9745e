package com.vivo.demovideo.store.util;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.reflect.Field;

/**
 * Keeps a shown dialog open when its buttons are pressed. A dialog button dismisses the dialog
 * after its listener ran; dismiss does nothing while the dialog counts as not showing, so keepOpen
 * clears that state and close sets it again before dismissing.
 */
public class DialogUtils {

    public static void keepOpen(AlertDialog dialog) {
        setShowing(dialog, false);
    }

    public static void close(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        setShowing(dialog, true);
        dialog.dismiss();
    }

    private static void setShowing(AlertDialog dialog, boolean showing) {
        try {
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("DialogUtils", "setShowing error = " + e.toString(), e);
        }
    }
}
