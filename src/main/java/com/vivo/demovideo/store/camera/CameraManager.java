package com.vivo.demovideo.store.camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Back camera of the QR scan screen. It shows the preview on the scan surface, keeps the scan
 * frame (in surface coordinates, drawn by ScannerView, and the same area in preview coordinates)
 * and hands single preview frames, cut to that frame, to the decoder. All calls come from the
 * scan screen's camera thread.
 */
public class CameraManager {
    private Camera camera;
    private Camera.Size previewSize;
    private Rect framingRect;
    private Rect framingRectInPreview;

    /**
     * Opens the camera, starts the preview on the holder and works out the scan frame. With
     * continuousAutoFocus the camera focuses by itself where it can; otherwise, or where it can't,
     * auto focus is chosen and the caller repeats the focus.
     */
    public Camera open(SurfaceHolder holder, boolean continuousAutoFocus) throws IOException {
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back camera");
        }
        Rect surface = holder.getSurfaceFrame();
        if (surface == null || surface.isEmpty()) {
            // The scan surface fills the screen.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            surface = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Camera.Parameters parameters = camera.getParameters();
        // Sensors are landscape: a portrait surface sees the preview turned by 90 degrees.
        boolean portrait = surface.height() > surface.width();
        previewSize = findPreviewSize(parameters, portrait ? surface.height() : surface.width(),
                portrait ? surface.width() : surface.height());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (continuousAutoFocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        if (portrait) {
            camera.setDisplayOrientation(90);
        }

        // A centred square of 5/8 of the shorter side.
        int side = Math.min(surface.width(), surface.height()) * 5 / 8;
        int left = (surface.width() - side) / 2;
        int top = (surface.height() - side) / 2;
        framingRect = new Rect(left, top, left + side, top + side);
        // The same area in the preview, whose axes are swapped on a portrait surface.
        int pw = previewSize.width;
        int ph = previewSize.height;
        if (portrait) {
            framingRectInPreview = new Rect(framingRect.top * pw / surface.height(), framingRect.left * ph / surface.width(),
                    framingRect.bottom * pw / surface.height(), framingRect.right * ph / surface.width());
        } else {
            framingRectInPreview = new Rect(framingRect.left * pw / surface.width(), framingRect.top * ph / surface.height(),
                    framingRect.right * pw / surface.width(), framingRect.bottom * ph / surface.height());
        }

        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return camera;
    }

    /**
     * The supported preview size whose shape is closest to the surface's (long side over short
     * side), the larger one on a tie.
     */
    private static Camera.Size findPreviewSize(Camera.Parameters parameters, int longSide, int shortSide) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return best;
        }
        float ratio = (float) longSide / shortSide;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - ratio);
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * The callback gets the next preview frame, once.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * Luminance of a preview frame (NV21: luminance plane first) inside the scan frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
        return new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                framingRectInPreview.left, framingRectInPreview.top,
                framingRectInPreview.width(), framingRectInPreview.height(), false);
    }

    public void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
