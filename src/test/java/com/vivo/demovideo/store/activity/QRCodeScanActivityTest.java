/*
 * Follows a store QR code from SubmitActivity's scan button to the filled form. QRCodeScanActivity
 * is built from the intent SubmitActivity started, its preview surface is created, and preview
 * feeds it frames made by frame, each answering the camera thread's one pending request. A blank
 * frame and a code with other content leave the screen open. The encoded store JSON comes back as
 * the result, and SubmitActivity fills its fields from it.
 */
package com.vivo.demovideo.store.activity;

import static com.vivo.demovideo.store.activity.SubmitActivityTest.click;
import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vivo.demovideo.store.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {

    /** A 640x480 NV21 preview frame (the camera's preview size), white, with the code in its middle. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a 640x480 brightness plane followed by half as many colour bytes: 640 * 480 * 3
        // / 2 = 460800. The white fill makes a blank frame when text is null.
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (code.get(x, y)) {
                        // Only the brightness plane is written. The 240 px code starts at x 200
                        // and y 120, which centers it: (640 - 240) / 2 = 200 and (480 - 240) / 2 =
                        // 120.
                        data[(120 + y) * 640 + 200 + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    /** The camera's part: one preview frame for the one the camera thread asked for. */
    private static void preview(QRCodeScanActivity scan, byte[] frame) {
        Handler cameraHandler = ReflectionHelpers.getField(scan, "cameraHandler");
        // Idling the camera handler's looper lets the camera thread run its pending work, which
        // sets the preview callback read next.
        shadowOf(cameraHandler.getLooper()).idle();
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraManager"), "camera");
        Camera.PreviewCallback request = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        assertNotNull("no frame asked for", request);
        // The callback is cleared before the frame is delivered, so each request yields one frame.
        // A later preview call fails unless the screen asks again.
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        request.onPreviewFrame(frame, camera);
    }

    @Test
    public void scannedStoreInfoFillsSubmitForm() throws Exception {
        SubmitActivityTest.host();
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        click(submit.findViewById(R.id.button_qr_code_submit));
        ShadowActivity.IntentForResult started;
        // Skips other activities started for a result until the scan screen's turns up. If none
        // was started, the loop throws a NullPointerException.
        do {
            started = shadowOf(submit).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(QRCodeScanActivity.class.getName()));

        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, started.intent).setup().get();
        // the host makes the preview surface
        SurfaceView surface = scan.findViewById(R.id.scan_activity_preview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        preview(scan, frame(null));
        // A blank frame decodes to nothing, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
        preview(scan, frame("https://www.maker.example/"));
        assertEquals(scan.getString(R.string.toast_qr_code_scan_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        String info = new JSONObject().put("province", "广东省").put("city", "深圳市").put("zone", "南山区")
                .put("storeType", 1).put("store", "南山综合店").put("username", "张三")
                .put("phone", "13800138000").put("useage", "1").toString();
        // The JSON passed through RequestHelper.encode is accepted by the scanner. The result
        // extra carries the JSON exactly as it was before encoding.
        preview(scan, frame(RequestHelper.encode(info)));
        assertTrue(scan.isFinishing());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(info, result.getStringExtra("phoneDetailJson"));

        // Hands the scan result back to SubmitActivity under the original request intent. Its
        // fields fill on a later main-looper pass, which is why waitFor is needed.
        shadowOf(submit).receiveResult(started.intent, Activity.RESULT_OK, result);
        EditText address = submit.findViewById(R.id.edit_address);
        waitFor(() -> address.getText().length() > 0);
        assertEquals("广东省深圳市南山区", address.getText().toString());
        // storeType 1 shows as the demo_shop_type_1 string.
        assertEquals(submit.getString(R.string.demo_shop_type_1),
                ((EditText) submit.findViewById(R.id.edit_shop_type)).getText().toString());
        assertEquals("南山综合店", ((EditText) submit.findViewById(R.id.edit_shop_name)).getText().toString());
        assertEquals("13800138000", ((EditText) submit.findViewById(R.id.edit_phone)).getText().toString());
    }
}
