/*
 * Stand-in for the phone's vendor engineering-mode service (reached by reflection for demo mode):
 * device_demo_open and device_demo_close answer "ok" and set, through the platform's system
 * properties, what the phone shows after its reboot (ro.device.demo, and sys.demo.device telling
 * the switch succeeded); any other command answers nothing.
 */
package vendor.factory.hardware.vivoem.V1_0;

import android.os.SystemProperties;

public class IVivoEm {

    private static final IVivoEm SERVICE = new IVivoEm();

    public static IVivoEm getService() {
        return SERVICE;
    }

    public String command(String command) {
        if ("device_demo_open".equals(command)) {
            SystemProperties.set("ro.device.demo", "1");
        } else if ("device_demo_close".equals(command)) {
            SystemProperties.set("ro.device.demo", "0");
        } else {
            return null;
        }
        SystemProperties.set("sys.demo.device", "success");
        return "ok";
    }
}
