/*
 * Shows this device's store registration and lets staff switch demo mode on or off, rebooting the
 * device after each change. Detail comes either from the "phoneDetailJson" extra, when its imei
 * matches this device, or from a type-10 post on RequestHelper key 3000. showDetail parses it into
 * the store fields and currentStatus. Moving the switch sets targetStatus and sends a type-7 post.
 * On success, targetStatus becomes currentStatus and openDemoMode or closeDemoMode runs. Those
 * methods either reboot at once or queue DetailHandler messages 3, 4 and 5, which re-check the
 * result and lead to rebootDevice.
 */
package com.vivo.demovideo.store.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.demovideo.store.util.StatsReporter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class DetailActivity extends BaseActivity implements BbkMoveBoolButton.OnCheckedChangeListener {

    /**
     * Delay in milliseconds before rebootNow runs: 5 * 1000 = 5000. The toast shown just before
     * rebootDevice stays up for five seconds before the reboot.
     */
    private static final int DEMO_MODE_RESTART_DELAY = 5 * 1000;

    /**
     * Text views filled by showDetail: registration date, store summary, IMEI and model.
     */
    private TextView reportTimeView;
    private TextView reportInfoView;
    private TextView reportImeiView;
    private TextView reportModelView;

    /**
     * The switch reflects currentStatus. Its cover view and tip text are shown or hidden by
     * showDetail according to the server's status and source fields.
     */
    private BbkMoveBoolButton demoSwitch;
    private ImageView switchCover;
    private TextView switchContentView;

    // 门店信息
    private String province = "";
    private String city = "";
    private String zone = "";
    private String store = "";
    private String username = "";
    private String phone = "";

    // 将要改成的DemoStatus状态 和 当前DemoStatus状态
    private int targetStatus = -1;
    /**
     * Holds 0 or 1 once showDetail has read clientStatus. It stays -1 before any detail is shown,
     * so onCheckedChanged ignores every switch move until then.
     */
    private int currentStatus = -1;

    // 存储上次查询的DetailJson
    private String detailJson = "";

    // Handler处理延迟消息和重启
    private DetailHandler handler = null;

    /**
     * Runs on the main looper and hands every message to handleDetailMessage. Message codes 3, 4
     * and 5 are queued by openDemoMode, closeDemoMode and handleDetailMessage itself.
     */
    public class DetailHandler extends StaticHandler<DetailActivity> {
        public DetailHandler(DetailActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DetailActivity.this.handleDetailMessage(msg);
        }
    }

    /**
     * Message 3 ends a successful close with a toast and a reboot. Message 4 re-checks an open
     * that was started through showDeviceOn. Message 5 re-checks a close that was started through
     * showDeviceOff. A passing check on message 5 resets the phone and queues message 3.
     */
    public void handleDetailMessage(Message msg) {
        StoreLogger.logDebug("DetailActivity", "handleMessage=" + msg.what);
        if (msg.what == 3) {
            // 关闭完成后重启
            showToast(getString(R.string.toast_close_demo_mode_success));
            rebootDevice();
        } else if (msg.what == 4) {
            // 判断设置是否成功：如果成功进行重启；如果失败：进行提示
            if (DemoUtil.isDemoDeviceReady()) {
                showToast(getString(R.string.toast_open_demo_mode_success));
                rebootDevice();
            } else {
                hideLoading();
                showToast(getString(R.string.toast_open_demo_mode_failed));
            }
        } else if (msg.what == 5) {
            // 判断关闭是否成功：如果成功延迟重启；如果失败：进行提示
            if (DemoUtil.isDemoDeviceReady()) {
                ServiceUtil.resetPhoneNormal();
                if (handler == null) {handler = new DetailHandler(this, getMainLooper());}
                // 3 * 1000 = 3000 ms before message 3 arrives and triggers the reboot. This is the
                // same delay closeDemoMode uses on its direct paths.
                handler.sendEmptyMessageDelayed(3, 3 * 1000);
            } else {
                hideLoading();
                showToast(getString(R.string.toast_close_demo_mode_failed));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoreLogger.logDebug("DetailActivity", "===onCreate===");
        setContentView(R.layout.activity_detail);

        // 设置Button点击事件
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_faq).setOnClickListener(this);
        findViewById(R.id.button_change).setOnClickListener(this);

        // 获取控件
        reportTimeView = findViewById(R.id.report_time_content);
        reportInfoView = findViewById(R.id.report_info_content);
        reportImeiView = findViewById(R.id.report_imei_content);
        reportModelView = findViewById(R.id.report_model_content);

        // 设置点击事件
        findViewById(R.id.button_qr_code).setOnClickListener(this);

        // 获取demoswitch并设置监听事件
        demoSwitch = findViewById(R.id.button_switch);
        demoSwitch.setOnBBKCheckedChangeListener(this);

        // 两个蒙层控件
        switchCover = findViewById(R.id.button_switch_cover);
        switchContentView = findViewById(R.id.text_switch_content);

        // Created before any request is posted, so the null checks further down only matter if the
        // handler is somehow missing.
        handler = new DetailHandler(this, getMainLooper());

        // 注册网络请求回调
        RequestHelper.register(3000, this);

        // 传入详情的IMEI与当前IMEI相同时直接显示，否则重新查询
        boolean isReport = true;
        if (getIntent().getStringExtra("phoneDetailJson") != null) {
            // 首先判断IMEI是否相同
            String phoneDetailJson = getIntent().getStringExtra("phoneDetailJson");
            // If the extra has no imei field, equals returns false and the detail is queried again
            // instead.
            if (DeviceUtil.getDeviceImei(getApplicationContext()).equals(JsonUtils.getStringFromJson(phoneDetailJson, "imei"))) {
                isReport = false;
                showDetail(phoneDetailJson);
            }
        }

        // Runs when the extra is absent or belongs to another device. The reply arrives in
        // onSuccess as post type 10.
        if (isReport) {
            RequestHelper.post(3000, 10, buildReportParams(10));
        }
    }

    /**
     * Only a move away from currentStatus posts anything. For example, with currentStatus 0 only
     * isChecked true posts, so setting the switch back to the current value does not send a new
     * request. The targetStatus checks also stop a second post while one for the same target is
     * pending.
     */
    @Override
    public void onCheckedChanged(BbkMoveBoolButton buttonView, boolean isChecked) {
        StoreLogger.logDebug("DetailActivity", "===onCheckedChanged=== currentDemoSwitch checked = " + isChecked);
        if (buttonView.getId() == R.id.button_switch) {
            StoreLogger.logDebug("DetailActivity", "===onCheckedChanged=== currentDemoSwitch = " + currentStatus);
            // 当前关闭DemoMode状态：手动打开
            if (currentStatus == 0 && isChecked) {
                // A secure lock that fails verifyLockPassword blocks opening. The switch is
                // unchecked again and the user is sent toward the fingerprint and face settings.
                if (DemoUtil.isLockSecure(getApplicationContext()) && !DemoUtil.verifyLockPassword(getApplicationContext())) {
                    buttonView.setChecked(false);
                    // 密码锁定：关闭开关并弹出密码提示框
                    showPasswordDialog();
                } else if (targetStatus != 1) {
                    // Recorded before the post, so buildReportParams sends it as clientStatus and
                    // onError or onSuccess know which direction failed.
                    targetStatus = 1;
                    RequestHelper.post(3000, 7, buildReportParams(7));
                }
            }
            // 当前开启DemoMode状态：手动关闭
            if (currentStatus == 1 && !isChecked && targetStatus != 0) {
                // The close path has no lock check; it only needs a pending target that is not
                // already 0.
                targetStatus = 0;
                RequestHelper.post(3000, 7, buildReportParams(7));
            }
        }
    }

    @Override
    public void onClick(View v) {
        StoreLogger.logDebug("DetailActivity", "===onClick===" + v);
        if (v == null) return;
        switch (v.getId()) {
            case R.id.button_close: finish(); break;
            case R.id.button_faq:
                // keepAliveOnPause is set before every screen opened from here, and
                // onActivityResult clears it when request 3000 returns.
                keepAliveOnPause = true;
                startActivityForResult(new Intent(this, FAQActivity.class), 3000);
                break;
            case R.id.button_change:
                // Empty until showDetail has run, so ChangeActivity is never opened without a
                // detail to edit.
                if (!TextUtils.isEmpty(detailJson)) {
                    keepAliveOnPause = true;
                    Intent intent = new Intent(this, ChangeActivity.class);
                    intent.putExtra("phoneDetailJson", detailJson);
                    startActivityForResult(intent, 3000);
                }
                break;
            case R.id.button_qr_code: showQrCode(); break;
            default: break;
        }
    }

    /**
     * Request code 3000 covers FAQ, ChangeActivity and fingerprint settings. Only RESULT_OK
     * triggers a fresh type-10 query, for example after the store details were changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3000) {
            keepAliveOnPause = false;
            if (resultCode == RESULT_OK) RequestHelper.post(3000, 10, buildReportParams(10));
        }
    }

    /**
     * Type 10 sends only imei and model. Type 7 also sends the store fields filled by showDetail
     * and the pending targetStatus as clientStatus. Any other type returns an empty map.
     */
    private Map<String, String> buildReportParams(int postType) {
        Map<String, String> params = new HashMap<>();
        // 10：查询详情参数（IMEI、型号）；7：设置DemoMode状态参数
        if (postType == 10) {
            params.put("imei", DeviceUtil.getDeviceImei(getApplicationContext()));
            params.put("model", DeviceUtil.getPhoneModel());
        } else if (postType == 7) {
            params.put("imei", DeviceUtil.getDeviceImei(getApplicationContext()));
            params.put("model", DeviceUtil.getPhoneModel());
            params.put("version", DeviceUtil.getRomVersion());
            params.put("province", province);
            params.put("city", city);
            params.put("zone", zone);
            // storeType is parsed again from detailJson and turned into a string, so storeType 2
            // is sent as "2".
            params.put("storeType", JsonUtils.getIntFromJson(detailJson, "storeType") + "");
            params.put("store", store);
            params.put("username", username);
            params.put("phone", phone);
            // For example, targetStatus 1 becomes "1", asking the server to record demo mode as
            // on.
            params.put("clientStatus", targetStatus + "");
            params.put("longitude", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_longitude", ""));
            params.put("latitude", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_latitude", ""));
            params.put("location", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_info", ""));
            params.put("useage", "1");
        }
        return params;
    }

    @Override
    public void onWait(int postType) {
        super.onWait(postType);
        StoreLogger.logDebug("DetailActivity", "===onWaiting===");
        showLoading();
    }

    @Override
    public void onError(int postType, int errorType) {
        super.onError(postType, errorType);
        StoreLogger.logDebug("DetailActivity", "===onError===" + errorType);
        // The loading view is hidden only when RequestHelper.isFinished(3000) reports true.
        if (RequestHelper.isFinished(3000)) hideLoading();

        // 设置DemoMode状态请求失败：恢复开关并提示
        if (postType == 7) {
            if (targetStatus == 1) {
                // 打开失败
                demoSwitch.setChecked(false);
                showToast(getString(R.string.toast_open_demo_mode_failed));
            } else {
                // 关闭失败
                demoSwitch.setChecked(true);
                showToast(getString(R.string.toast_close_demo_mode_failed));
            }
            // The switch is back at the current status, so it can be switched again.
            targetStatus = currentStatus;
        }
    }

    /**
     * A non-zero or missing code (default -1) counts as failure. A failed type 7 reverts the
     * switch the same way onError does. On success, type 10 displays and saves the detail, and
     * type 7 applies the new status on the device.
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        super.onSuccess(postType, jsonObject);
        StoreLogger.logDebug("DetailActivity", "===onCallback=== postType = " + postType + ", jsonObject = " + jsonObject.toString());
        if (RequestHelper.isFinished(3000)) hideLoading();

        // 返回码错误时 则进行Toast提示
        if (JsonUtils.getIntOrDefault(jsonObject, "code", -1) != 0) {
            // This generic error toast shows for every post type; type 7 then adds a more specific
            // open or close failure toast.
            showToast(getString(R.string.toast_error_request_error));
            // 设置DemoMode状态请求失败：恢复开关并提示
            if (postType == 7) {
                if (targetStatus == 1) {
                    // 打开失败
                    demoSwitch.setChecked(false);
                    showToast(getString(R.string.toast_open_demo_mode_failed));
                } else {
                    // 关闭失败
                    demoSwitch.setChecked(true);
                    showToast(getString(R.string.toast_close_demo_mode_failed));
                }
                targetStatus = currentStatus;
            }
            return;
        }

        // 编码正常：进行Json的解析
        if (postType == 10) {
            // 解析详情Json
            showDetail(JsonUtils.getJSONObjectString(jsonObject, "data"));
            // 保存查询成功的时间和详情
            SharedPrefsHelper.getInstance().putValue("sp_demo_report_last_phone_info_time", VideoUtil.getDemoCurrentTime());
            // detailJson was just replaced by showDetail, so the saved, encoded copy is the new
            // detail together with the time it was fetched.
            SharedPrefsHelper.getInstance().putValue("sp_demo_report_last_phone_info", RequestHelper.encode(detailJson));
        } else if (postType == 7) {
            // The server accepted the change, so the target becomes current before the device
            // itself is switched.
            currentStatus = targetStatus;
            // 根据当前状态进行设置
            if (currentStatus == 1) {
                openDemoMode();
            } else {
                closeDemoMode();
            }
        }
    }

    /**
     * The 5000 ms wait runs on the handler. onDestroy clears all its callbacks, so closing this
     * screen within that window cancels the reboot.
     */
    private void rebootDevice() {
        StoreLogger.logDebug("DetailActivity", "rebootDevice");
        if (handler != null) handler.postDelayed(this::rebootNow, DEMO_MODE_RESTART_DELAY);
    }

    /**
     * PowerManager.reboot needs the system REBOOT permission. Without it an exception is thrown,
     * and the catch clears the loading view and reports the failure.
     */
    private void rebootNow() {
        try {
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot("demoModeSwitch");
        } catch (Exception e) {
            StoreLogger.logDebug("DetailActivity", e.toString());
            hideLoading();
            showToast(getString(R.string.toast_reboot_failed));
        }
    }

    /**
     * Fills the store fields used by buildReportParams and showQrCode, then syncs the switch with
     * clientStatus. It may start demo mode automatically, chooses between the cover and the tip
     * text, and opens the FAQ the first time demo mode is on.
     */
    private void showDetail(String detailJson) {
        this.detailJson = detailJson;

        // 店长上报信息项显示
        reportTimeView.setText(VideoUtil.formatTimestamp(JsonUtils.getStringFromJson(detailJson, "registerTime"), "yyyy年MM月dd日"));
        province = JsonUtils.getStringFromJson(detailJson, "province");
        city = JsonUtils.getStringFromJson(detailJson, "city");
        zone = JsonUtils.getStringFromJson(detailJson, "zone");
        store = JsonUtils.getStringFromJson(detailJson, "store");
        username = JsonUtils.getStringFromJson(detailJson, "username");
        phone = JsonUtils.getStringFromJson(detailJson, "phone");
        int storeType = JsonUtils.getIntFromJson(detailJson, "storeType");
        // For example, province "A", city "B" and zone "C" give "ABC\n". Then the label for
        // storeType 1 or 2 (nothing for other values) and the store, username and phone follow on
        // separate lines.
        String reportInfo = province + city + zone + "\n";
        if (storeType == 1) reportInfo += "综合门店"; else if (storeType == 2) reportInfo += "体验专卖店";
        reportInfo += "\n" + store + "\n" + username + "\n" + phone;
        reportInfoView.setText(reportInfo);
        reportImeiView.setText(DeviceUtil.getDeviceImei(getApplicationContext()));
        reportModelView.setText(DeviceUtil.getPhoneModel());

        // 0-关闭/1-开启
        currentStatus = JsonUtils.getIntFromJson(detailJson, "clientStatus");
        // clientStatus values other than 1 show as off. currentStatus then holds that value, so
        // later switch moves only post when it is 0 or 1.
        demoSwitch.setChecked(currentStatus == 1);

        // 未处于体验模式而服务器状态为开启时 打开体验模式
        if (DemoUtil.isDemoMode()) {
            ServiceUtil.checkUpdate();
        } else if (JsonUtils.getIntOrDefaultFromJson(detailJson, "status", 1) == 1 && currentStatus == 1 && JsonUtils.getIntOrDefaultFromJson(detailJson, "source", 0) != 0) {
            // Runs only outside demo mode, with status (default 1) equal to 1, currentStatus 1 and
            // a non-zero source (default 0). This brings the device in line with a server that
            // already says on.
            openDemoMode();
        }

        // 门店状态为开启且source为0（或体验模式下demoVideoInstalled为false）时 显示蒙层
        // 否则隐藏蒙层 并根据当前状态显示提示
        if (JsonUtils.getIntOrDefaultFromJson(detailJson, "status", 1) == 1 &&
                (JsonUtils.getIntOrDefaultFromJson(detailJson, "source", 0) == 0 ||
                        (DemoUtil.isDemoMode() && !DemoVideoApplication.getInstance().demoVideoInstalled))) {
            // Covers the switch when status is 1 and either source is 0 or demo mode is on without
            // the demo video installed. The tip text is then left as the layout sets it.
            switchCover.setVisibility(View.VISIBLE);
            switchContentView.setVisibility(View.VISIBLE);
        } else {
            switchCover.setVisibility(View.GONE);
            if (currentStatus == 0) {
                switchContentView.setText(R.string.demo_detail_switch_demo_mode_open_tip);
            } else {
                switchContentView.setText(R.string.demo_detail_switch_demo_mode_close_tip);
            }
        }

        // 体验模式状态 首次进入时显示常见问题界面
        if (currentStatus == 1 &&
                DemoUtil.isDemoMode() && !SharedPrefsHelper.getInstance().getBoolean("sp_demo_report_first_time_to_faq", false)) {
            // The flag is written before the FAQ opens, so it opens automatically only once per
            // stored preference.
            SharedPrefsHelper.getInstance().putValue("sp_demo_report_first_time_to_faq", true);
            keepAliveOnPause = true;
            startActivityForResult(new Intent(this, FAQActivity.class), 3000);
        }
    }

    /**
     * Tablets reboot whether or not setDemoModePad succeeded. Phones reboot at once when
     * setDemoMode returns true. Otherwise, if showDeviceOn returns true, the result is checked
     * 2000 ms later through message 4.
     */
    private void openDemoMode() {
        showLoading();
        // 平板：设置后直接重启
        if (DeviceUtil.isTablet()) {
            DemoUtil.setDemoModePad();
            showToast(getString(R.string.toast_open_demo_mode_success));
            rebootDevice();
        } else if (DemoUtil.setDemoMode()) {
            // 设置成功：重启
            showToast(getString(R.string.toast_open_demo_mode_success));
            rebootDevice();
        } else if (DemoUtil.showDeviceOn()) {
            // 延迟确认设置结果
            if (handler == null) handler = new DetailHandler(this, getMainLooper());
            handler.sendEmptyMessageDelayed(4, 2 * 1000);
        } else {
            hideLoading();
            showToast(getString(R.string.toast_open_demo_mode_failed));
        }
    }

    /**
     * Mirrors openDemoMode. Tablets and a successful setNormalMode wait 3000 ms for message 3. A
     * true showDeviceOff defers the check 2000 ms to message 5. Anything else fails at once.
     */
    private void closeDemoMode() {
        showLoading();
        if (DeviceUtil.isTablet()) {
            // 平板：设置后延迟重启
            DemoUtil.setNormalModePad();
            ServiceUtil.resetPhoneNormal();
            if (handler == null) {
                handler = new DetailHandler(this, getMainLooper());
            }
            handler.sendEmptyMessageDelayed(3, 3 * 1000);
        } else if (DemoUtil.setNormalMode()) {
            // 设置成功：延迟重启
            if (handler == null) handler = new DetailHandler(this, getMainLooper());
            handler.sendEmptyMessageDelayed(3, 3 * 1000);
        } else {
            if (DemoUtil.showDeviceOff()) {
                // 延迟确认关闭结果
                if (handler == null) handler = new DetailHandler(this, getMainLooper());
                handler.sendEmptyMessageDelayed(5, 2 * 1000);
            } else {
                hideLoading();
                showToast(getString(R.string.toast_close_demo_mode_failed));
            }
        }
    }

    /**
     * Tapping outside the dialog does not dismiss it, so the user has to pick one of the two
     * buttons.
     */
    private void showPasswordDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_password_tip_title)
                .setMessage(R.string.dialog_password_tip_content)
                .setNegativeButton(R.string.dialog_password_tip_negative, (dialogInterface, i) -> cancelPasswordDialog(dialogInterface, i))
                .setPositiveButton(R.string.dialog_password_tip_positive, (dialogInterface, i) -> confirmPasswordDialog(dialogInterface, i))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void cancelPasswordDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Settings is opened before the dismiss call. Its return comes back through onActivityResult
     * as request 3000.
     */
    private void confirmPasswordDialog(DialogInterface dialog, int which) {
        openFingerprintSettings();
        dialog.dismiss();
    }

    private void openFingerprintSettings() {
        keepAliveOnPause = true;
        // 打开系统的指纹与面部设置界面
        Intent intent = new Intent();
        // Explicit component in the system Settings package. If no such activity exists,
        // startActivityForResult throws.
        intent.setClassName("com.android.settings", "com.android.settings.Settings$FingerpintAndFaceSettingsActivity");
        startActivityForResult(intent, 3000);
    }

    /**
     * Builds a JSON object of the store fields read from detailJson, encodes it with
     * RequestHelper.encode and shows it as a QR code in a dialog. Any exception, including a
     * JSONException from put, is only logged, and no dialog appears.
     */
    private void showQrCode() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("province", JsonUtils.getStringFromJson(detailJson, "province"));
            jsonObject.put("city", JsonUtils.getStringFromJson(detailJson, "city"));
            jsonObject.put("zone", JsonUtils.getStringFromJson(detailJson, "zone"));
            jsonObject.put("storeType", JsonUtils.getIntFromJson(detailJson, "storeType"));
            jsonObject.put("store", JsonUtils.getStringFromJson(detailJson, "store"));
            jsonObject.put("username", JsonUtils.getStringFromJson(detailJson, "username"));
            jsonObject.put("phone", JsonUtils.getStringFromJson(detailJson, "phone"));
            jsonObject.put("useage", JsonUtils.getStringFromJson(detailJson, "useage"));
            // 体验专卖店附带VRS账号信息
            if (JsonUtils.getIntFromJson(detailJson, "storeType") == 2) {
                // Added only for storeType 2. These values come from StatsReporter, not from the
                // server detail.
                jsonObject.put("vrs_username", StatsReporter.getInstance().getUsername());
                jsonObject.put("vrs_password", StatsReporter.getInstance().getPassword());
                jsonObject.put("vrs_shop_id", StatsReporter.getInstance().getShopId());
                jsonObject.put("vrs_shop_name", StatsReporter.getInstance().getShopName());
                jsonObject.put("vrs_shop_info", StatsReporter.getInstance().getShopInfo());
            }
            // The layout is inflated without a parent because the dialog's setView attaches it.
            View layout = LayoutInflater.from(this).inflate(R.layout.dialog_qr_code_show, null);
            ((ImageView) layout.findViewById(R.id.image_qr_code)).setImageBitmap(createQrBitmap(RequestHelper.encode(jsonObject.toString())));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_qr_code_title)
                    .setView(layout)
                    .setPositiveButton(R.string.dialog_qr_code_positive, (dialog, which) -> dismissQrDialog(dialog, which))
                    .create()
                    .show();
        } catch (Exception e) {
            StoreLogger.logDebug("DetailActivity", "error = " + e.toString());
        }
    }

    private static void dismissQrDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Encodes str as a 300 x 300 QR matrix and copies it into an ARGB_8888 bitmap row by row. For
     * example, with width 300, module (x=5, y=2) lands at index 2 * 300 + 5 = 605.
     */
    public Bitmap createQrBitmap(String str) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Level L adds the least error-correction data. UTF-8 lets non-ASCII store names be
        // encoded.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = new MultiFormatWriter()
                    .encode(str, BarcodeFormat.QR_CODE, 300, 300, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black. Unset ones use 0x00ffffff, which has zero
                    // alpha, so the background is transparent rather than white.
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = Color.BLACK;
                    else
                        pixels[y * width + x] = 0x00ffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only after a WriterException; the caller then passes null to setImageBitmap.
        return null;
    }

    /**
     * Unregistering key 3000 and clearing every pending handler message and runnable keeps delayed
     * re-checks and reboots from running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestHelper.unregister(3000);
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

}
