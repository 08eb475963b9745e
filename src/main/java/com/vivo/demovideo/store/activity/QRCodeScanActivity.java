/*
 * Runs a QR scanner on a dedicated camera thread and hands the decoded payload back to the caller
 * as the activity result. onResume starts a fresh HandlerThread and, once the preview surface
 * exists, posts the open task. That task draws the framing rectangle on the UI thread, schedules
 * repeating auto focus when the focus mode needs it, and starts the decode loop. Each decode
 * attempt reads one preview frame and reposts itself until a payload passes validation and
 * finishes the activity. onPause posts the close task, which releases the camera and quits that
 * thread's looper, ending every pending repeat.
 */
package com.vivo.demovideo.store.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.camera.CameraManager;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.widget.ScannerView;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeScanActivity extends BaseActivity implements SurfaceHolder.Callback{
    protected ScannerView scannerView;
    private SurfaceHolder surfaceHolder;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private Vibrator vibrator;
    private final CameraManager cameraManager = new CameraManager();

    /**
     * Runs on the camera thread. Any exception while opening is logged and finishes the activity,
     * so the caller gets the canceled result set in onCreate. The framing is drawn through
     * runOnUiThread because views may only be touched on the main thread.
     */
    private final Runnable openCameraTask = new Runnable() {
        @Override
        public void run() {
            try {
                Camera camera = cameraManager.open(surfaceHolder, true);
                Rect framing = cameraManager.getFramingRect();
                runOnUiThread(() -> drawFraming(framing));
                // Focus repeats are scheduled only for auto or macro focus; in any other mode no
                // explicit autoFocus call is made.
                if (requiresAutoFocus(camera.getParameters().getFocusMode())) {
                    cameraHandler.post(new AutoFocusTask(camera));
                }
                cameraHandler.post(decodeTask);
            } catch (Exception e) {
                StoreLogger.logWarn("problem opening camera", e.toString());
                finish();
            }
        }
        private void drawFraming(Rect rect) {
            scannerView.setFraming(rect);
        }
    };

    private final Runnable closeCameraTask = new Runnable() {
        @Override
        public void run() {
            cameraManager.close();
            // Quitting this thread's own looper drops its queued decode and focus repeats, so none
            // of them reach a released camera. The fields may already hold the thread of a later
            // resume, so they are not used here. The thread is not reused; onResume creates a new
            // one.
            Looper.myLooper().quit();
        }
    };

    /**
     * One run is one decode attempt: it asks the camera manager for a single preview frame, and
     * the callback decodes that frame on the same thread. The reader and the hints map are shared
     * by all attempts, so reader.reset in finally clears the reader's state between frames.
     */
    private final Runnable decodeTask = new Runnable() {
        private final QRCodeReader reader = new QRCodeReader();
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        @Override
        public void run() {
            cameraManager.requestPreviewFrame(this::onPreviewFrame);
        }
        private void onPreviewFrame(byte[] data, Camera camera) {
            decodeFrame(data);
        }
        private void decodeFrame(byte[] data) {
            LuminanceSource source = cameraManager.buildLuminanceSource(data);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, null);
                // decode throws when the frame holds no readable QR code, and the catch reposts
                // this task so the next frame is tried. Decoded text that fails isValidResult
                // shows the mismatch toast and is also reposted, so scanning goes on until a valid
                // code arrives or the looper quits.
                Result result = reader.decode(bitmap, hints);
                StoreLogger.logDebug("QRCodeScanActivity", "scanResult = " + result.getText());
                if (isValidResult(result.getText())) {
                    // Result handling moves to the UI thread because it vibrates, sets the result
                    // and finishes the activity.
                    runOnUiThread(() -> notifyResult(result));
                } else {
                    showToast(getString(R.string.toast_qr_code_scan_mismatch));
                    cameraHandler.post(decodeTask);
                }
            } catch (Exception e) {
                cameraHandler.post(decodeTask);
            } finally {
                reader.reset();
            }
        }
        private void notifyResult(Result result) {
            handleResult(result);
        }
    };

    // Re-triggers auto focus every 2.5 seconds once the previous focus finished
    private final class AutoFocusTask implements Runnable {

        private final Camera camera;

        public AutoFocusTask(Camera camera) {
            this.camera = camera;
        }

        /**
         * Each run starts one focus cycle, and its callback schedules the next one on the same
         * handler.
         */
        @Override
        public void run() {
            camera.autoFocus(this::onAutoFocus);
        }

        private void onAutoFocus(boolean success, Camera camera) {
            // The success flag is ignored, so a failed focus is retried on the same 2500 ms
            // schedule as a successful one.
            cameraHandler.postDelayed(this, 2500);
        }
    }
    /**
     * True only for FOCUS_MODE_AUTO or FOCUS_MODE_MACRO. A null mode or any other mode, such as
     * continuous picture, gives false.
     */
    private static boolean requiresAutoFocus(String focusMode) {
        if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) && !Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        StoreLogger.logDebug("QRCodeScanActivity", "===onCreate===");
        setContentView(R.layout.activity_qr_code_scan);
        // The close button reports RESULT_OK with an empty intent, unlike the canceled default set
        // below.
        findViewById(R.id.button_close).setOnClickListener(this::onCloseClick);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        scannerView = findViewById(R.id.scan_activity_mask);
        // 默认扫描失败result为0
        setResult(RESULT_CANCELED, new Intent());
    }

    private void onCloseClick(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StoreLogger.logDebug("QRCodeScanActivity", "===onResume===");

        // A new thread on every resume, because onPause quits the previous one. That one is
        // waited for, so its close has released the camera before it opens again.
        if (cameraThread != null) {
            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cameraThread = new HandlerThread("cameraThread", Thread.MAX_PRIORITY);
        cameraThread.start();
        // The handler is bound to this thread's looper, so the open, decode, focus and close tasks
        // all run one at a time, in the order they were posted, and never in parallel.
        cameraHandler = new Handler(cameraThread.getLooper());
        SurfaceView surfaceView = findViewById(R.id.scan_activity_preview);
        surfaceHolder = surfaceView.getHolder();
        // Registered here and removed in onPause, so the camera opens again only after the next
        // resume. A surface that outlived the pause gets no new surfaceCreated, so the camera is
        // opened for it here.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // surfaceCreated only posts the open task, so calling it directly here has the same effect
        // as the callback firing.
        if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            surfaceCreated(surfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Posting keeps the blocking camera open off the main thread.
        cameraHandler.post(openCameraTask);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    public void onBackPressed() {
        // Back also reports RESULT_OK with an empty intent, so a caller that gets OK without the
        // phoneDetailJson extra knows no code was scanned.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StoreLogger.logDebug("QRCodeScanActivity", "===onPause===");
        // The close is queued behind any camera work already posted, so it runs after an open that
        // is still pending. Removing the callback means a surface created while paused does not
        // open the camera.
        cameraHandler.post(closeCameraTask);
        surfaceHolder.removeCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StoreLogger.logDebug("QRCodeScanActivity", "===onStop===");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StoreLogger.logDebug("QRCodeScanActivity", "===onDestroy===");
        if (null != scannerView) {
            scannerView.stopScan();
        }
    }

    public void handleResult(Result rawResult) {
        StoreLogger.logDebug("QRCodeScanActivity", "===handleResult===");
        vibrate();
        Intent intent = new Intent();
        // The extra holds the text after RequestHelper.decode, the same transform that
        // isValidResult checked, not the raw scanned text.
        intent.putExtra("phoneDetailJson", RequestHelper.decode(rawResult.getText()));
        setResult(RESULT_OK, intent);
        finish();
    }

    public void vibrate() {
        // A short 50 ms pulse confirms the scan to the user.
        vibrator.vibrate(50);
    }

    /**
     * Accepts a payload only when, after decoding, "useage" is exactly "0", "1" or "2" and none of
     * province, city, zone, store, username and phone equals the empty string. For example, a
     * "useage" of "3" or an empty "store" gives false.
     */
    public boolean isValidResult(String content) {
        String result = RequestHelper.decode(content);
        StoreLogger.logDebug("QRCodeScanActivity", result);
        String province = JsonUtils.getStringFromJson(result, "province");
        String city = JsonUtils.getStringFromJson(result, "city");
        String zone = JsonUtils.getStringFromJson(result, "zone");
        String store = JsonUtils.getStringFromJson(result, "store");
        String username = JsonUtils.getStringFromJson(result, "username");
        String phone = JsonUtils.getStringFromJson(result, "phone");
        String useage = JsonUtils.getStringFromJson(result, "useage");
        if (("1".equals(useage) || "2".equals(useage) || "0".equals(useage))
                && !"".equals(province) && !"".equals(city) && !"".equals(zone)
                && !"".equals(store) && !"".equals(username) && !"".equals(phone)) {
            return true;
        }
        return false;
    }

}
