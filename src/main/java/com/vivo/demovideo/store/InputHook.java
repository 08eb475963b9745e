package com.vivo.demovideo.store;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vivo.demovideo.store.service.DemoVideoMonitorService;

/**
 * Hands the phone's input events to DemoVideoMonitorService.onInputEvent while protection runs.
 * A one-pixel overlay window that watches outside touches receives every touch on the screen
 * (as ACTION_OUTSIDE when it lands elsewhere) without taking it from the app below. Being not
 * focusable, it gets no key events.
 */
public class InputHook implements DemoVideoMonitorService.ProtectionListener {
    private View overlay;

    @Override
    public void onProtectionStart() {
        DemoVideoMonitorService service = DemoVideoMonitorService.getInstance();
        if (service == null || overlay != null) {
            return;
        }
        overlay = new View(service) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return service.onInputEvent(event);
            }
        };
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        windowManager(service).addView(overlay, params);
    }

    @Override
    public void onProtectionStop() {
        if (overlay != null) {
            windowManager(overlay.getContext()).removeView(overlay);
            overlay = null;
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
