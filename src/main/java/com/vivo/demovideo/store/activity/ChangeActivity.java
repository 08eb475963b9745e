package com.vivo.demovideo.store.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.DialogUtils;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.widget.LocationChoseView;
import com.vivo.demovideo.store.widget.TextButtonView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 门店信息Activity
 *
 */

public class ChangeActivity extends BaseActivity implements TextWatcher {
    private String province = "";
    private String city = "";
    private String zone = "";
    private String detailJson = "";
    private int storeType = 0;
    private AlertDialog addressDialog = null;
    private LocationChoseView locationView = null;

    private EditText addressEdit;
    private EditText shopNameEdit;
    private EditText contactEdit;
    private EditText phoneEdit;
    private EditText shopTypeEdit;
    private TextButtonView submitButton;
    private TextView tipText;
    private AlertDialog shopTypeDialog;
    private AlertDialog shopLoginDialog;
    private AlertDialog shopSelectDialog;

    private ChangeHandler handler;
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreLogger.logDebug("ChangeActivity", "===onCreate===");
        setContentView(R.layout.activity_change);
        handler = new ChangeHandler(this, getMainLooper());

        // finish() does not stop onCreate, so the views below are still set up before the activity
        // closes.
        if (getIntent().getStringExtra("phoneDetailJson") != null) {
            detailJson = getIntent().getStringExtra("phoneDetailJson");
        } else {
            finish();
        }

        TextView titleText = findViewById(R.id.text_title);
        titleText.setText(R.string.demo_change_tip);
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_faq).setOnClickListener(this);
        submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);
        TextView imeiText = findViewById(R.id.text_imei);
        imeiText.setText(DeviceUtil.getDeviceImei(getApplicationContext()));
        addressEdit = findViewById(R.id.edit_address);
        shopNameEdit = findViewById(R.id.edit_shop_name);
        shopNameEdit.setOnClickListener(this);
        contactEdit = findViewById(R.id.edit_contact);
        phoneEdit = findViewById(R.id.edit_phone);
        shopTypeEdit = findViewById(R.id.edit_shop_type);
        shopTypeEdit.setFocusable(false);
        shopTypeEdit.setFocusableInTouchMode(false);
        shopTypeEdit.setOnClickListener(this);
        shopTypeEdit.addTextChangedListener(this);

        province = JsonUtils.getStringFromJson(detailJson, "province");
        city = JsonUtils.getStringFromJson(detailJson, "city");
        zone = JsonUtils.getStringFromJson(detailJson, "zone");
        storeType = JsonUtils.getIntFromJson(detailJson, "storeType");
        // Type 1 makes the shop name typeable. Every other value makes it read-only and opens the
        // shop picker on tap.
        if (storeType == 1) {
            shopTypeEdit.setText(getString(R.string.demo_shop_type_1));
            shopNameEdit.setFocusable(true);
            shopNameEdit.setFocusableInTouchMode(true);
            shopNameEdit.setOnClickListener(null);
        } else {
            shopTypeEdit.setText(getString(R.string.demo_shop_type_2));
            shopNameEdit.setFocusable(false);
            shopNameEdit.setFocusableInTouchMode(false);
            shopNameEdit.setOnClickListener(this);
        }
        addressEdit.setText(province + city + zone);
        shopNameEdit.setText(JsonUtils.getStringFromJson(detailJson, "store"));
        contactEdit.setText(JsonUtils.getStringFromJson(detailJson,"username"));
        phoneEdit.setText(JsonUtils.getStringFromJson(detailJson, "phone"));
        addressEdit.setFocusable(false);
        addressEdit.setFocusableInTouchMode(false);
        addressEdit.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText here fires this watcher again, but the second pass sees only
                // digits and stops, so it does not loop. For example, "138-0013 8000" becomes
                // "13800138000". setText moves the cursor to the start, so it is put back at the
                // end.
                if (!phoneEdit.getText().toString().trim().matches("[0-9]*")) {
                    //去除非数字字符
                    phoneEdit.setText(phoneEdit.getText().toString().trim().replaceAll("[^0-9]",""));
                    //移动光标
                    phoneEdit.setSelection(phoneEdit.getText().length());
                }
            }
        });
        tipText = findViewById(R.id.edit_tip);
        findViewById(R.id.button_qr_code_submit).setOnClickListener(this);

        RequestHelper.register(6000, this);
        // Submit starts disabled. shopTypeEdit's watcher already ran during the setText above,
        // while the address was still empty, so it gave false too.
        submitButton.setViewClickable(false);
        initAddressDialog();
        // The default result is cancel. Only a successful request 12 replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
        // These watchers are attached after the fields were filled from detailJson. The prefilled
        // values therefore never enable submit by themselves; the first edit to any watched field
        // re-checks them.
        phoneEdit.addTextChangedListener(this);
        addressEdit.addTextChangedListener(this);
        shopNameEdit.addTextChangedListener(this);
        contactEdit.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StoreLogger.logDebug("ChangeActivity", "===onResume===");
        if (handler != null) {
            // After 500 ms, message 0 clears keepAliveOnPause, whatever the message carries. The
            // FAQ and QR paths remove it first so that the flag they set survives while the child
            // screen is open.
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public void onClick(View v) {
        StoreLogger.logDebug("ChangeActivity", "===onClick===" + v);
        if (v == null) {
            return;
        }
        // Clicks within 500 ms of the last accepted click are dropped, including close.
        // lastClickTime only moves when a click gets through.
        if ((System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        hideKeyboard(this);
        switch (v.getId()) {
            case R.id.button_close:
                finish();
                break;
            case R.id.button_faq:
                if (handler != null) {
                    handler.removeMessages(0);
                }
                keepAliveOnPause = true;
                startActivityForResult(new Intent(this, FAQActivity.class), 6000);
                break;
            case R.id.button_submit:
                // The button still receives clicks while disabled, so the validity flag is checked
                // here before posting request 12.
                if (submitButton.getViewClickable()) {
                    tipText.setText("");
                    RequestHelper.post(6000, 12, buildPostParam(12));
                }
                break;
            case R.id.button_qr_code_submit:
                // With sensor privacy stealth on, the sensor dialog is shown instead of the
                // scanner. keepAliveOnPause is set because that dialog may pause this screen.
                if (DeviceUtil.isSensorPrivacyStealthEnabled(this)) {
                    if (handler != null) {
                        handler.removeMessages(0);
                    }
                    keepAliveOnPause = true;
                    DeviceUtil.showSensorUseDialogIfNeeded(this);
                    return;
                }
                if (handler != null) {
                    handler.removeMessages(0);
                }
                keepAliveOnPause = true;
                startActivityForResult(new Intent(this, QRCodeScanActivity.class), 6000);
                break;
            case R.id.edit_address:
                // Provinces are fetched only if they have not been loaded yet. The dialog opens
                // either way and fills in when the response arrives.
                if (locationView == null || locationView.isProvincesEmpty()) {
                    RequestHelper.post(6000, 2, buildPostParam(2));
                }
                if (addressDialog != null) {
                    addressDialog.show();
                }
                break;
            case R.id.edit_shop_type:
                showShopTypeDialog();
                break;
            case R.id.edit_shop_name:
                // Type 0 has no shop list to pick from. Type 2 reuses the cached shop list when
                // logged in and the list parses; otherwise it asks for a login first. Type 1
                // removes this click listener and is typed directly.
                if (storeType == 0) {
                    showToast(getString(R.string.toast_please_select_shop_type));
                } else if (storeType == 2) {
                    if (StatsReporter.getInstance().isLoggedIn()
                            && JsonUtils.parseJSONArray(StatsReporter.getInstance().getShopInfo()) != null) {
                        showShopSelectDialog(JsonUtils.parseJSONArray(StatsReporter.getInstance().getShopInfo()));
                    } else {
                        showShopLoginDialog();
                    }
                }
                break;
        }
    }

    private void showShopTypeDialog() {
        StoreLogger.logDebug("ChangeActivity", "===showShopTypeDialog===");
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_shop_type, null);
        v.findViewById(R.id.shop_type_1).setOnClickListener((View view) -> {
            onShopType1Click(view);
        });

        v.findViewById(R.id.shop_type_2).setOnClickListener(view -> {
            onShopType2Click(view);
        });
        if (storeType == 1) {
            v.findViewById(R.id.icon_select_1).setVisibility(View.VISIBLE);
        } else if (storeType == 2) {
            v.findViewById(R.id.icon_select_2).setVisibility(View.VISIBLE);
        }
        shopTypeDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_shop_type_title)
                .setView(v).create();
        shopTypeDialog.setCanceledOnTouchOutside(true);
        shopTypeDialog.setCancelable(true);
        shopTypeDialog.show();
    }

    private void onShopType1Click(View v) {
        // Choosing the type that is already set keeps the shop name; switching types clears it.
        if (storeType != 1) {
            shopNameEdit.setText("");
        }
        storeType = 1;
        shopTypeEdit.setText(getString(R.string.demo_shop_type_1));
        shopNameEdit.setFocusable(true);
        shopNameEdit.setFocusableInTouchMode(true);
        shopNameEdit.setOnClickListener(null);
        shopTypeDialog.dismiss();
    }

    private void onShopType2Click(View v) {
        if (storeType != 2) {
            shopNameEdit.setText("");
        }
        storeType = 2;
        shopTypeEdit.setText(getString(R.string.demo_shop_type_2));
        shopNameEdit.setFocusable(false);
        shopNameEdit.setFocusableInTouchMode(false);
        shopNameEdit.setOnClickListener(this);
        shopTypeDialog.dismiss();
    }

    private void showShopLoginDialog() {
        StoreLogger.logDebug("ChangeActivity", "===showShopLoginDialog===");
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_shop_login, null);
        shopLoginDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_shop_login)
                .setView(v)
                .setNegativeButton(R.string.dialog_shop_login_negative, (dialog, which) -> {
                    onLoginCancel(dialog, which);
                })
                .setPositiveButton(R.string.dialog_shop_login_positive, (dialog, which) -> {
                    doShopLogin(v, dialog, which);
                }).create();
        shopLoginDialog.setCanceledOnTouchOutside(false);
        shopLoginDialog.setOnCancelListener(dialog -> {
            onLoginDialogDismiss(dialog);
        });
        shopLoginDialog.show();
        // The login result arrives later through onEvent, which closes this dialog only on a
        // non-empty shop list.
        DialogUtils.keepOpen(shopLoginDialog);
    }

    private void onLoginCancel(DialogInterface dialog, int which) {
        DialogUtils.close(shopLoginDialog);
    }

    /**
     * Credentials are trimmed before use. The outcome comes back as a StatsReporter.Result, not
     * through a return value.
     */
    private static void doShopLogin(View v, DialogInterface dialog, int which) {
        EditText usernameEdit = v.findViewById(R.id.edit_username);
        EditText pwdEdit = v.findViewById(R.id.edit_password);
        String username = usernameEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        StatsReporter.getInstance().loginAsync(username, pwd);
    }

    private void onLoginDialogDismiss(DialogInterface dialog) {
        DialogUtils.close(shopLoginDialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StatsReporter.Result event) {
        StoreLogger.logDebug("ChangeActivity", "==onVrsPostResultEvent==");
        if (event == null) {
            return;
        }
        // Only requestType 1 is handled here. resultCode 2 or an empty body is treated as a
        // network error.
        if (event.type == 1) {
            if (event.code == 2 || TextUtils.isEmpty(event.body)) {
                showToast(getString(R.string.toast_network_error));
                return;
            }
            String errorMsg = JsonUtils.getStringFromJson(event.body, "errorMsg");
            StoreLogger.logDebug("ChangeActivity", "login errorMsg = " + errorMsg);
            if (TextUtils.isEmpty(errorMsg)) {
                showToast(getString(R.string.toast_network_error));
            } else if (errorMsg.equalsIgnoreCase("程序异常")) {
                showToast(getString(R.string.toast_server_error));
            } else if (errorMsg.equalsIgnoreCase("成功")) {
                JSONArray shopInfo = JsonUtils.getJSONArrayFromJson(event.body, "objectResult");
                // A successful login with no shops is reported as having no shop, and the login
                // dialog stays open.
                if (shopInfo == null || shopInfo.length() == 0) {
                    showToast(getString(R.string.toast_no_shop_error));
                    return;
                }
                DialogUtils.close(shopLoginDialog);
                showShopSelectDialog(shopInfo);
            } else if (errorMsg.contains("系统检测到你的系统时间与北京时间相差大于10分钟")) {
                showToast(getString(R.string.toast_system_time_error));
            } else {
                showToast(getString(R.string.toast_user_error));
            }
        }
    }

    private void showShopSelectDialog(JSONArray shopInfo) {
        StoreLogger.logDebug("ChangeActivity", "===showShopSelectDialog=== shopInfo = " + shopInfo);
        if (shopInfo == null) {
            return;
        }
        // Caching the list lets later taps skip the login while still logged in.
        StatsReporter.getInstance().setShopInfo(shopInfo.toString());
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_shop_select, null);
        if (shopInfo.length() > 1) {
            v.findViewById(R.id.select_tip).setVisibility(View.VISIBLE);
        }
        v.findViewById(R.id.text_logout).setOnClickListener((View view) -> {
            onLogoutClick(view);
        });
        LinearLayout selectLayout = v.findViewById(R.id.layout_shop_select);
        for (int i = 0; i < shopInfo.length(); i++) {
            JSONObject object = JsonUtils.getJSONObjectAt(shopInfo, i);
            String dealerName = JsonUtils.getString(object, "dealerName");
            String dealerAddress = JsonUtils.getString(object, "address");
            String dealerId = JsonUtils.getString(object, "dealerId");
            View itemView = LayoutInflater.from(this).inflate(R.layout.dialog_item_shop_info, null);
            TextView shopText = itemView.findViewById(R.id.text_shop_info);
            // The label uses full-width brackets, so name A at address B shows as "A（B）".
            shopText.setText(dealerName + "（" + dealerAddress + "）");
            itemView.setOnClickListener(view -> {
                onShopSelected(dealerName, dealerId, view);
            });
            // This marks the shop stored earlier, so a reopened picker shows the current choice.
            if (StatsReporter.getInstance().getShopId().equals(dealerId)) {
                itemView.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
            }
            selectLayout.addView(itemView);
        }

        shopSelectDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_shop_select)
                .setView(v).create();
        shopSelectDialog.setCanceledOnTouchOutside(false);
        // The picker can be left only by choosing a shop or logging out.
        shopSelectDialog.setCancelable(false);
        shopSelectDialog.show();
    }

    private void onLogoutClick(View v) {
        // Logging out also empties the shop name, which disables submit through the watcher.
        shopNameEdit.setText("");
        StatsReporter.getInstance().reset();
        shopSelectDialog.dismiss();
    }

    private void onShopSelected(String dealerName, String dealerId, View v) {
        StoreLogger.logDebug("ChangeActivity",
                "===shopSelectItemClick=== shopName = " + dealerName + ", shopId = " + dealerId);
        shopNameEdit.setText(dealerName);
        StatsReporter.getInstance().setShopName(dealerName);
        StatsReporter.getInstance().setShopId(dealerId);
        shopSelectDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        StoreLogger.logDebug("ChangeActivity", "===onStop==");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StoreLogger.logDebug("ChangeActivity", "===onActivityResult===");
        switch (requestCode) {
            case 6000:
                // The flag is reset on any return from FAQ or QR scan, including cancel.
                keepAliveOnPause = false;
                if (resultCode == RESULT_OK) {
                    // province, city and zone are overwritten here, but addressEdit only shows
                    // them after request 5 confirms that the location exists.
                    if (data.getStringExtra("phoneDetailJson") != null) {
                        String phoneDetailJson = data.getStringExtra("phoneDetailJson");
                        province = JsonUtils.getStringFromJson(phoneDetailJson, "province");
                        city = JsonUtils.getStringFromJson(phoneDetailJson, "city");
                        zone = JsonUtils.getStringFromJson(phoneDetailJson, "zone");
                        int type = JsonUtils.getIntFromJson(phoneDetailJson, "storeType");
                        // Changing the shop type drops the old shop name, since a name of one type
                        // is not reused for the other.
                        if (storeType != type) {
                            shopNameEdit.setText("");
                        }
                        storeType = type;
                        // -1 only shows a toast. Any type other than 1 or 2 leaves the shop type
                        // text and focus settings as they were.
                        if (storeType == -1) {
                            showToast(getString(R.string.toast_qr_code_low_version));
                        }
                        if (storeType == 1) {
                            shopTypeEdit.setText(getString(R.string.demo_shop_type_1));
                            shopNameEdit.setFocusable(true);
                            shopNameEdit.setFocusableInTouchMode(true);
                            shopNameEdit.setOnClickListener(null);
                            shopNameEdit.setText(JsonUtils.getStringFromJson(phoneDetailJson, "store"));
                        } else if (storeType == 2) {
                            shopTypeEdit.setText(getString(R.string.demo_shop_type_2));
                            shopNameEdit.setFocusable(false);
                            shopNameEdit.setFocusableInTouchMode(false);
                            shopNameEdit.setOnClickListener(this);
                            // The shop login is restored only when all five vrs fields are
                            // non-empty. Otherwise the shop name is left as it is (cleared above
                            // if the type changed).
                            if (!TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_username"))
                                    && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_password"))
                                    && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_name"))
                                    && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_id"))
                                    && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_info"))) {
                                shopNameEdit.setText(JsonUtils.getStringFromJson(phoneDetailJson, "store"));
                                StatsReporter.getInstance().setLoginFlag("Y");
                                StatsReporter.getInstance().setUsername(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_username"));
                                StatsReporter.getInstance().setPassword(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_password"));
                                StatsReporter.getInstance().setShopId(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_id"));
                                StatsReporter.getInstance().setShopInfo(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_info"));
                                StatsReporter.getInstance().setShopName(JsonUtils.getStringFromJson(phoneDetailJson, "vrs_shop_name"));
                            }
                        }
                        contactEdit.setText(JsonUtils.getStringFromJson(phoneDetailJson,"username"));
                        phoneEdit.setText(JsonUtils.getStringFromJson(phoneDetailJson, "phone"));
                        // Request 5 checks that the scanned province, city and zone exist.
                        // onSuccess then either shows the address or clears all three.
                        RequestHelper.post(6000, 5, buildPostParam(5));
                    }
                }
                break;
        }
    }

    private void initAddressDialog() {
        StoreLogger.logDebug("ChangeActivity", "===initAddressDialog===");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_title);
        locationView = new LocationChoseView(this);
        locationView.setOnLocationSelectListener(new LocationChoseView.OnLocationSelectListener() {
            @Override
            public void onProvinceSelected(String province) {
                // Picking a province does not reset city or zone, so the field is emptied until a
                // zone is picked; submit stays off rather than sending a mixed address.
                ChangeActivity.this.province = province;
                addressEdit.setText("");
                RequestHelper.post(6000, 3, buildPostParam(3));
            }

            @Override
            public void onCitySelected(String city) {
                ChangeActivity.this.city = city;
                RequestHelper.post(6000, 4, buildPostParam(4));
            }

            @Override
            public void onZoneSelected(String zone) {
                ChangeActivity.this.zone = zone;
                // Parts are joined with no separator, so "A", "B" and "C" give "ABC".
                addressEdit.setText(province + city + zone);
                addressDialog.dismiss();
            }
        });
        builder.setView(locationView);
        addressDialog = builder.create();
        addressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * postType is also the request id that onSuccess switches on. 2 needs no parameters, 3 adds
     * province, 4 adds city, 5 adds zone, and 12 is the full submit. Any other value gives an
     * empty map.
     */
    private Map<String, String> buildPostParam(int postType) {
        StoreLogger.logDebug("ChangeActivity", "===getPostParam===");
        Map<String, String> paramMap = new HashMap<>();
        switch (postType) {
            case 2:
                // 获取省份列表无需参数
                break;
            case 3:
                paramMap.put("province", province);
                break;
            case 4:
                paramMap.put("province", province);
                paramMap.put("city", city);
                break;
            case 5:
                paramMap.put("province", province);
                paramMap.put("city", city);
                paramMap.put("zone", zone);
                break;
            case 12:
                paramMap.put("imei", DeviceUtil.getDeviceImei(getApplicationContext()));
                paramMap.put("model", DeviceUtil.getPhoneModel());
                paramMap.put("version", DeviceUtil.getRomVersion());
                paramMap.put("province", province);
                paramMap.put("city", city);
                paramMap.put("zone", zone);
                // Sent as a decimal string, so 2 becomes "2".
                paramMap.put("storeType", storeType + "");
                paramMap.put("store", shopNameEdit.getText().toString().trim());
                paramMap.put("username", contactEdit.getText().toString().trim());
                paramMap.put("phone", phoneEdit.getText().toString().trim());
                // clientStatus and useage always come from the launch detailJson, even after a QR
                // scan.
                paramMap.put("clientStatus", JsonUtils.getIntFromJson(detailJson, "clientStatus") + "");
                String longitude =
                        SharedPrefsHelper.getInstance().getString("sp_demo_report_location_longitude", "");
                String latitude =
                        SharedPrefsHelper.getInstance().getString("sp_demo_report_location_latitude", "");
                String location =
                        SharedPrefsHelper.getInstance().getString("sp_demo_report_location_info", "");
                paramMap.put("longitude", longitude);
                paramMap.put("latitude", latitude);
                paramMap.put("location", location);
                paramMap.put("useage", JsonUtils.getIntFromJson(detailJson, "useage") + "");
                break;
        }
        return paramMap;
    }

    @Override
    public void onWait(int requestID) {
        super.onWait(requestID);
        StoreLogger.logDebug("ChangeActivity", "===onWaiting===");
        // The spinner goes inside the location picker when the address dialog is open, and on the
        // screen otherwise.
        if (addressDialog != null && addressDialog.isShowing()) {
            locationView.showLoading();
        } else {
            showLoading();
        }
    }

    @Override
    public void onError(int requestID, int errorType) {
        super.onError(requestID, errorType);
        StoreLogger.logDebug("ChangeActivity", "===onError===" + errorType);
        // Loading hides only once RequestHelper reports group 6000 finished, so overlapping
        // requests keep it visible. It hides the same indicator that onWait showed.
        if (RequestHelper.isFinished(6000)) {
            if (addressDialog != null && addressDialog.isShowing()) {
                locationView.hideLoading();
            } else {
                hideLoading();
            }
        }
    }

    @Override
    public void onSuccess(int requestID, JSONObject resp) {
        super.onSuccess(requestID, resp);
        StoreLogger.logDebug("ChangeActivity", "===onCallback=== postType = " + requestID + ", jsonObject = " + resp.toString());
        if (RequestHelper.isFinished(6000)) {
            if (addressDialog != null && addressDialog.isShowing()) {
                locationView.hideLoading();
            } else {
                hideLoading();
            }
        }
        // A missing code defaults to -1 and counts as a failure. Loading was already hidden above,
        // so only the toast is shown.
        if (JsonUtils.getIntOrDefault(resp, "code", -1) != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }
        switch (requestID) {
            case 2:
                locationView.setProvinceList(JsonUtils.getJSONArray(resp, "data"));
                break;
            case 3:
                locationView.setCityList(JsonUtils.getJSONArray(resp, "data"));
                break;
            case 4:
                locationView.setZoneList(JsonUtils.getJSONArray(resp, "data"));
                break;
            case 5:
                // If data is missing it reads as false, and the scanned address is then cleared.
                boolean exists = JsonUtils.getBooleanOrDefault(resp, "data", false);
                if (exists) {
                    addressEdit.setText(province + city + zone);
                } else {
                    province = "";
                    city = "";
                    zone = "";
                    addressEdit.setText("");
                    showToast(getString(R.string.toast_submit_location_not_exists));
                }
                break;
            case 12:
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StoreLogger.logDebug("ChangeActivity", "===onDestroy===");
        if (handler != null) {
            // Dropping the pending 500 ms message stops it from running after destroy. The request
            // group is unregistered to match the register call in onCreate.
            handler.removeCallbacksAndMessages(null);
        }
        RequestHelper.unregister(6000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One shared watcher covers address, shop type, shop name, contact and phone.
        submitButton.setViewClickable(isSubmitEnabled());
    }

    /**
     * Submit needs a non-empty address, a non-zero storeType with a shop name, a contact, and a
     * phone of exactly 11 characters after trimming. For example, "13800138000" passes and a
     * 10-digit number fails.
     */
    private boolean isSubmitEnabled() {
        if (addressEdit == null || addressEdit.getText() == null || addressEdit.getText().toString().trim().equals("")) {
            return false;
        }
        if (shopNameEdit == null || shopNameEdit.getText() == null || storeType == 0 || shopNameEdit.getText().toString().trim().equals("")) {
            return false;
        }
        if (contactEdit == null || contactEdit.getText() == null || contactEdit.getText().toString().trim().equals("")) {
            return false;
        }
        if (phoneEdit == null || phoneEdit.getText() == null || phoneEdit.getText().toString().trim().equals("") || phoneEdit.getText().toString().trim().length() != 11) {
            return false;
        }
        return true;
    }

    public class ChangeHandler extends StaticHandler<ChangeActivity> {
        public ChangeHandler(ChangeActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandlerMessage(msg);
        }
    }

    private void onHandlerMessage(Message msg) {
        // Every message, whatever its what value, only clears keepAliveOnPause.
        keepAliveOnPause = false;
    }
}
