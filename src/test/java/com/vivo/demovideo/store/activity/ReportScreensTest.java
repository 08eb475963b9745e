/*
 * Drives the report screens under Robolectric against the local server whose state lives in
 * StandInServer: the report entry, the password check with its lockout, the FAQ list, and the
 * phone detail screen with its QR code and demo-mode switch. setUp empties the server's
 * registrations, request log and error codes before each test, and gives the phone an IMEI.
 * register seeds a registration under that IMEI, which the verify routing and the detail screen
 * then read back. Server answers arrive off the main thread, so the tests poll with waitFor.
 * later() moves both clocks forward so that repeated taps are not dropped.
 */
package com.vivo.demovideo.store.activity;

import static com.vivo.demovideo.store.StandInHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StandInHost;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.widget.CustomTextView;
import com.vivo.demovideo.store.widget.TextButtonView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
    /**
     * The IMEI given to the phone is also the key of every server registration, so the detail
     * screen and the verify routing only find the seeded record when the two match.
     */
    private static final String IMEI = "861234567890123";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInHost.start();
        StandInServer.reset();
        // The permission dialog was accepted at first start: the app's init readies the cipher.
        ((DemoVideoApplication) app).init();
        // Slot 0 gets the IMEI; the detail test expects exactly this value in the screen's IMEI
        // field.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, IMEI);
    }

    /** Lets the clock pass the screens' and HttpManager's 500 ms repeat guards. */
    private static void later() throws Exception {
        // Both clocks are moved: idleFor advances the looper clock that SystemClock reports, and
        // the sleep advances the wall clock, so a guard reading either one sees 600 ms pass, 100
        // ms past the 500 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(600);
    }

    /**
     * Only clientStatus varies between callers. The verify test seeds 1 and expects routing to
     * DetailActivity, while the detail test seeds 0 and waits for the switch to save 1. storeType
     * 2 must match the demo_shop_type_2 text that the detail test expects.
     */
    private static void register(int clientStatus) throws Exception {
        StandInServer.registrations.put(IMEI, new JSONObject().put("imei", IMEI).put("province", "广东省")
                .put("city", "深圳市").put("zone", "南山区").put("storeType", 2).put("store", "南山体验店")
                .put("username", "张三").put("phone", "13800138000").put("clientStatus", clientStatus)
                .put("status", 1).put("source", 1).put("registerTime", 1700000000000L));
    }

    @Test
    public void reportEntryStoresProtectionAndOpensVerify() {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(app.getString(R.string.demo_report_normal_title),
                ((TextView) report.findViewById(R.id.text_title)).getText().toString());
        BbkMoveBoolButton protect = report.findViewById(R.id.button_protect_switch);
        assertTrue(protect.isChecked());
        protect.performClick();
        assertFalse(SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", true));
        protect.performClick();
        assertTrue(SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", false));

        // The report button must hand over to VerifyActivity and close the entry screen in the
        // same step.
        report.findViewById(R.id.button_report).performClick();
        assertEquals(VerifyActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertTrue(report.isFinishing());
    }

    /** Wrong answers first to last on one screen; gives the screen's tip. */
    private TextView wrongAnswers(VerifyActivity verify, int first, int last) throws Exception {
        // The views are looked up on the screen passed in, so the helper works on a freshly built
        // VerifyActivity after the caller destroys the old one.
        EditText input = verify.findViewById(R.id.password_edit_text);
        TextButtonView button = verify.findViewById(R.id.button_verify);
        TextView tip = verify.findViewById(R.id.password_edit_tip);
        for (int i = first; i <= last; i++) {
            input.setText("wrong" + i);
            // After new text is set, the button must be clickable again, although the previous try
            // left it unclickable.
            assertTrue(button.getViewClickable());
            later();
            button.performClick();
            // The tip only becomes visible once the server's answer has been handled; the button
            // then stays unclickable until the text changes.
            waitFor(() -> tip.getVisibility() == View.VISIBLE);
            assertFalse(button.getViewClickable());
            // For tries 1 to 9 the tip holds the plain wrong-password text. The tenth try is left
            // showing so the caller can read the lock message from it.
            if (i < 10) {
                assertEquals(app.getString(R.string.demo_verify_password_wrong), tip.getText().toString());
                // Hiding the tip makes the next waitFor wait for the new answer rather than pass
                // at once on the old visibility.
                tip.setVisibility(View.GONE);
            }
        }
        return tip;
    }

    @Test
    public void verifyLocksAfterTenWrongAndRoutesByRegistration() throws Exception {
        ActivityController<VerifyActivity> first = Robolectric.buildActivity(VerifyActivity.class).setup();
        VerifyActivity verify = first.get();
        EditText input = verify.findViewById(R.id.password_edit_text);
        TextButtonView button = verify.findViewById(R.id.button_verify);
        // With empty or blank input the button stays unclickable, and a click on it sends nothing;
        // the request count of ten checked below proves no request went out.
        assertFalse(button.getViewClickable());
        input.setText("   ");
        assertFalse(button.getViewClickable());
        button.performClick();

        // The count goes on when the screen is opened again.
        wrongAnswers(verify, 1, 5);
        // Destroying the first screen and counting on from 6 on a new one shows the count of wrong
        // tries outlives the activity.
        first.destroy();
        verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        TextView tip = wrongAnswers(verify, 6, 10);
        input = verify.findViewById(R.id.password_edit_text);
        button = verify.findViewById(R.id.button_verify);
        // Locked: the countdown shows the minutes and seconds left, and typing does not unlock.
        assertTrue(SharedPrefsHelper.getInstance().getLong("sp_demo_report_last_verify_password_time", 0) > 0);
        // Both format placeholders are turned into regexes: the minutes may read 10 or may already
        // have ticked to 9, and the seconds are any digits.
        assertTrue(tip.getText().toString().matches(app.getString(R.string.demo_verify_password_wrong_many_time_with_minute)
                .replace("%1$s", "(9|10)").replace("%2$s", "\\d+")));
        // Even the right password typed during the lock must leave the button unclickable.
        input.setText(StandInServer.password);
        assertFalse(button.getViewClickable());
        // Ten checks reached the server: none for the blank input.
        assertEquals(10, StandInServer.requests.stream().filter(r -> r.optString("path").equals("/v3/verify/")).count());

        // A fresh screen after the lock ended: the right password, an unregistered phone.
        SharedPrefsHelper.getInstance().commitValue("sp_demo_report_last_verify_password_time", 0L);
        verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        // screen is an effectively final copy for the lambdas below, because verify is reassigned.
        Activity screen = verify;
        ((EditText) verify.findViewById(R.id.password_edit_text)).setText(StandInServer.password);
        later();
        verify.findViewById(R.id.button_verify).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity that follows still receives
        // it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SubmitActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());

        // Seeding a registration and tapping again on the same screen with the same text must
        // route to DetailActivity. The registration travels as JSON in the phoneDetailJson extra.
        register(1);
        later();
        verify.findViewById(R.id.button_verify).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(verify).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("南山体验店", new JSONObject(detail.getStringExtra("phoneDetailJson")).getString("store"));
    }

    @Test
    public void faqListsServerItemsWithMarkersStyled() throws Exception {
        // Once the server's two items load, the first row's question must carry a
        // ForegroundColorSpan over its first four characters. Its answer must contain no @@ and
        // exactly one RelativeSizeSpan.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.list_faq);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // getView with a null convertView inflates and binds a fresh row, so its text can be read
        // without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        CharSequence question = ((CustomTextView) row.findViewById(R.id.text_question)).getText();
        assertEquals("演示视频不播放怎么办？", question.toString());
        Spanned spanned = (Spanned) question;
        ForegroundColorSpan red = spanned.getSpans(0, question.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, spanned.getSpanStart(red));
        assertEquals(4, spanned.getSpanEnd(red));
        CharSequence answer = ((CustomTextView) row.findViewById(R.id.text_answer)).getText();
        assertFalse(answer.toString().contains("@@"));
        assertEquals(1, ((Spanned) answer).getSpans(0, answer.length(), RelativeSizeSpan.class).length);
    }

    @Test
    public void detailSwitchesDemoModeWithRebootAndShowsStoreQrCode() throws Exception {
        // The record starts with clientStatus 0, and demo mode starts off. The username set on
        // StatsReporter must come back inside the QR payload as vrs_username.
        register(0);
        StatsReporter.getInstance().setUsername("shop01");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        TextView info = detail.findViewById(R.id.report_info_content);
        waitFor(() -> info.getText().length() > 0);
        // The info field joins lines with newlines: province, city and zone run together on the
        // first line, then the shop type text for storeType 2, the store, the contact and the
        // phone.
        assertEquals("广东省深圳市南山区\n" + app.getString(R.string.demo_shop_type_2) + "\n南山体验店\n张三\n13800138000",
                info.getText().toString());
        assertEquals(IMEI, ((TextView) detail.findViewById(R.id.report_imei_content)).getText().toString());
        assertEquals("vivo", ((TextView) detail.findViewById(R.id.report_model_content)).getText().toString());

        // The QR code decodes, through RequestHelper.decode, back to the store info.
        detail.findViewById(R.id.button_qr_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()
                .findViewById(R.id.image_qr_code)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels feed zxing's RGBLuminanceSource, HybridBinarizer and
        // QRCodeReader. The decoded text is not JSON until RequestHelper.decode turns it back into
        // the store record.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        JSONObject store = new JSONObject(RequestHelper.decode(text));
        assertEquals("南山体验店", store.getString("store"));
        assertEquals(2, store.getInt("storeType"));
        assertEquals("shop01", store.getString("vrs_username"));
        dialog.dismiss();

        // The server answers an error: the switch goes back off with the failure toast.
        BbkMoveBoolButton demoSwitch = detail.findViewById(R.id.button_switch);
        // Error codes are keyed by request path, so only the save call answers 500.
        StandInServer.errorCodes.put("/v3/machine/save/", 500);
        later();
        demoSwitch.performClick();
        // The switch turns itself back off only after the failed reply, so the test polls instead
        // of checking at once.
        waitFor(() -> !demoSwitch.isChecked());
        assertEquals(app.getString(R.string.toast_open_demo_mode_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(DemoUtil.isDemoMode());

        // Switched on again with the server answering: saved, demo mode on, and a reboot.
        StandInServer.errorCodes.clear();
        later();
        demoSwitch.performClick();
        // The server's stored clientStatus turning 1 proves the save reached it. Idling the main
        // looper afterwards runs the reply's main-thread handling before demo mode and the toast
        // are checked.
        waitFor(() -> StandInServer.registrations.get(IMEI).getInt("clientStatus") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DemoUtil.isDemoMode());
        assertEquals(app.getString(R.string.toast_open_demo_mode_success), ShadowToast.getTextOfLatestToast());
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The reboot is posted with a delay: none has happened right after the reply, and exactly
        // one has happened within 5 s of looper time.
        assertEquals(0, shadowOf(power).getTimesRebooted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }
}
