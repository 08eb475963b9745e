/*
 * Stand-in for the ROM's telephony adapter: hands out the FtTelephony stand-in for a context.
 */
package android.telephony;

import android.content.Context;

public class FtTelephonyAdapter {
    public static FtTelephony getFtTelephony(Context context) {
        return new FtTelephony(context);
    }
}
