/*
 * Stand-in for the ROM's build info: getRomVersion() is the ROM version number read from the
 * system property ro.vivo.rom.version ("rom_13.5" or "13.5" gives 13.5), 0 when unset or unreadable.
 */
package android.os;

public class FtBuild {
    public static float getRomVersion() {
        String value = SystemProperties.get("ro.vivo.rom.version", "");
        try {
            return Float.parseFloat(value.substring(value.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
