/*
 * Stand-in for the ROM's night mode (dark mode) controller: switchNightMode turns night mode on
 * or off through the platform's UiModeManager.
 */
package vivo.app.nightmode;

import android.app.UiModeManager;
import android.content.Context;

public class NightModeController {
    private static final NightModeController INSTANCE = new NightModeController();

    public static NightModeController getInstance() {
        return INSTANCE;
    }

    public void switchNightMode(Context context, boolean on) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        uiModeManager.setNightMode(on ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
    }
}
