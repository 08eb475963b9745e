/*
 * Stand-in for the ROM's feature query: a ROM feature such as "vivo.software.nightmode" counts as
 * supported when the package manager lists it as a system feature.
 */
package android.util;

import android.app.ActivityThread;

public class FtFeature {
    public static boolean isFeatureSupport(String feature) {
        return ActivityThread.currentApplication().getPackageManager().hasSystemFeature(feature);
    }
}
