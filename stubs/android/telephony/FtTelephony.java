/*
 * Stand-in for the ROM's telephony helper: getImei(slot) is the IMEI of that SIM slot, read from
 * the platform's TelephonyManager.
 */
package android.telephony;

import android.content.Context;

public class FtTelephony {
    public static final int SIM_SLOT_1 = 0;

    private final TelephonyManager telephonyManager;

    FtTelephony(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getImei(int slot) {
        return telephonyManager.getImei(slot);
    }
}
