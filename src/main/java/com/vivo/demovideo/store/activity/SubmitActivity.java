/*
 * Collects where the device is placed (province, city and zone, store type, store name, contact
 * and an 11-digit phone) and posts it. Address choices come from cascading requests: picking a
 * province posts the city request, and picking a city posts the zone request. Every response
 * returns to onSuccess, which either feeds the LocationChoseView or acts on the result, according
 * to the request type. A QR scan result can fill the whole form at once and is followed by a
 * location completeness check. For store type 2 the store name comes from a StatsReporter login,
 * whose Result event lists shops to pick from, and a confirmed submit opens DetailActivity on
 * success.
 */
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
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.DialogUtils;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.widget.LocationChoseView;
import com.vivo.demovideo.store.widget.TextButtonView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for reporting where this device is placed. Every request goes through RequestHelper under
 * id 2000, and the request type tells responses apart. Submit stays disabled until canSubmit
 * holds.
 */
public class SubmitActivity extends BaseActivity implements TextWatcher {
    private static final String TAG = "SubmitActivity";
    /**
     * Request types are passed to RequestHelper.post and handed back to onWait, onError and
     * onSuccess, which tell responses apart by them; buildPostParams picks the fields for each
     * type.
     */
    private static final int REQUEST_TYPE_PROVINCE = 2;
    private static final int REQUEST_TYPE_CITY = 3;
    private static final int REQUEST_TYPE_ZONE = 4;
    private static final int REQUEST_TYPE_IS_COMPLETE = 5;
    private static final int REQUEST_TYPE_SUBMIT = 6;
    /**
     * Sent as the useage value of the submit request only.
     */
    private static final String USE_TYPE_RUI_DEMO = "1";
    /**
     * These keys name both the posted parameters and the fields read from the scanned JSON in
     * onActivityResult.
     */
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_PROVINCE = "province";
    private static final String PARAM_CITY = "city";
    private static final String PARAM_ZONE = "zone";
    private static final String PARAM_STORE_TYPE = "storeType";
    private static final String PARAM_STORE = "store";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PHONE = "phone";

    /**
     * Kept as a field so that onEvent can close it after a successful login, and so its negative
     * button and cancel listener can close it too.
     */
    private AlertDialog mShopLoginDialog = null;

    private EditText mAddressEdit = null;
    private EditText mShopTypeEdit = null;
    private EditText mShopNameEdit = null;
    private EditText mContactEdit = null;
    private EditText mPhoneEdit = null;
    private TextView mTipText = null;
    private TextButtonView mSubmitButton = null;
    /**
     * Selected location parts. They stay empty until chosen or scanned, and are reset to empty
     * when the completeness check fails; the address field shows their plain concatenation.
     */
    private String mProvince = "";
    private String mCity = "";
    private String mZone = "";
    /**
     * 0 means no type is chosen, which blocks canSubmit. With 1 the store name is typed, and with
     * 2 it is picked after login. A scan may set any int; -1 triggers a low-version toast.
     */
    private int mShopType = 0;
    private AlertDialog mAddressDialog = null;
    private LocationChoseView mLocationView = null;
    /**
     * Time of the last accepted click, used for the 500 ms debounce in onClick.
     */
    private long mLastClickTime = 0;
    private AlertDialog mShopTypeDialog = null;
    private AlertDialog mShopSelectDialog = null;
    /**
     * Set while a login request is out so that onLoginPositive ignores repeat taps; the type-1
     * Result event clears it.
     */
    private boolean mLoginRunning = false;
    private MainHandler mHandler;

    /**
     * Runs on the main looper. The only message sent is what 0, posted 500 ms after each onResume,
     * and onHandlerMessage clears keepAliveOnPause when it arrives.
     */
    public class MainHandler extends StaticHandler<SubmitActivity> {
        public MainHandler(SubmitActivity owner, Looper mainLooper) {
            super(owner, mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandlerMessage(msg);
        }
    }

    /**
     * Any message clears the flag; the message contents are not read.
     */
    private void onHandlerMessage(Message msg) {
        keepAliveOnPause = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreLogger.logDebug(TAG, "===onCreate===");
        setContentView(R.layout.activity_submit);
        // Created before any code below calls removeMessages on it.
        mHandler = new MainHandler(this, getMainLooper());
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_faq).setOnClickListener(this);

        TextView textImei = findViewById(R.id.text_imei);
        textImei.setText(DeviceUtil.getDeviceImei(getApplicationContext()));

        mAddressEdit = findViewById(R.id.edit_address);
        // Address, store type and store name take no keyboard focus, so a click opens the matching
        // dialog instead. Store name becomes editable only when type 1 is chosen.
        mAddressEdit.setFocusable(false);
        mAddressEdit.setFocusableInTouchMode(false);
        mAddressEdit.setOnClickListener(this);
        // The activity itself is the watcher, so each edit re-runs canSubmit through
        // afterTextChanged.
        mAddressEdit.addTextChangedListener(this);

        mShopTypeEdit = findViewById(R.id.edit_shop_type);
        mShopTypeEdit.setFocusable(false);
        mShopTypeEdit.setFocusableInTouchMode(false);
        mShopTypeEdit.setOnClickListener(this);
        mShopTypeEdit.addTextChangedListener(this);

        mShopNameEdit = findViewById(R.id.edit_shop_name);
        mShopNameEdit.setFocusable(false);
        mShopNameEdit.setFocusableInTouchMode(false);
        mShopNameEdit.setOnClickListener(this);
        mShopNameEdit.addTextChangedListener(this);

        mContactEdit = findViewById(R.id.edit_contact);
        mContactEdit.addTextChangedListener(this);

        mPhoneEdit = findViewById(R.id.edit_phone);
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep digits only
                if (!mPhoneEdit.getText().toString().trim().matches("[0-9]*")) {
                    // Rewriting the text re-enters this watcher, but the new text is all digits,
                    // so the match passes and the loop stops. For example, " 138-0013 8000" trims
                    // and filters to "13800138000". The cursor is then put at the end.
                    mPhoneEdit.setText(mPhoneEdit.getText().toString().trim().replaceAll("[^0-9]", ""));
                    mPhoneEdit.setSelection(mPhoneEdit.getText().length());
                }
            }
        });
        // Registered after the digit filter; canSubmit then applies the 11-character rule to the
        // phone text.
        mPhoneEdit.addTextChangedListener(this);

        mTipText = findViewById(R.id.edit_tip);
        mSubmitButton = findViewById(R.id.button_submit);
        mSubmitButton.setOnClickListener(this);

        View qrCodeSubmit = findViewById(R.id.button_qr_code_submit);
        qrCodeSubmit.setOnClickListener(this);

        // Registers this activity for responses under id 2000; onDestroy unregisters the same id.
        RequestHelper.register(2000, this);
        mSubmitButton.setViewClickable(false); // no enable submit until all items filled
        // Builds the location dialog and mLocationView once, which lets onClick check whether
        // provinces still need loading.
        initAddressDialog();

        // The FAQ screen opens on the first launch only. The flag is stored before starting the
        // FAQ screen, so it never opens automatically again.
        if (!SharedPrefsHelper.getInstance().getBoolean("sp_demo_report_first_time_to_faq", false)) {
            SharedPrefsHelper.getInstance().putValue("sp_demo_report_first_time_to_faq", true);

            // Before leaving for another activity, any pending message 0 is cancelled and
            // keepAliveOnPause is set, so the flag stays true while the child screen is open.
            // onActivityResult with request code 2000 clears it again, and the same pattern
            // precedes every startActivityForResult here.
            if (mHandler != null) {
                mHandler.removeMessages(0);
            }
            keepAliveOnPause = true;
            startActivityForResult(new Intent(this, FAQActivity.class), 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StoreLogger.logDebug(TAG, "===onResume==");
        if (mHandler != null) {
            // Clears keepAliveOnPause half a second after resuming, unless another screen is
            // started first and removes the message.
            mHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public void onClick(View v) {
        StoreLogger.logDebug(TAG, "===onClick===" + v);
        if (v == null) {
            return;
        }

        // Debounce: a click within 500 ms of the last accepted one is dropped. For example, taps
        // at 1000 ms and 1300 ms accept only the first, and a third tap at 1600 ms is accepted
        // since it is 600 ms after 1000.
        if (System.currentTimeMillis() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = System.currentTimeMillis();
        hideKeyboard(this);
        switch (v.getId()) {
            case R.id.button_faq:
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                }
                keepAliveOnPause = true;
                startActivityForResult(new Intent(this, FAQActivity.class), 2000);
                break;
            case R.id.button_close:
                finish();
                break;
            case R.id.button_submit:
                // The disabled button still delivers clicks here, so the click is ignored until
                // canSubmit has enabled it.
                if (mSubmitButton.getViewClickable()) {
                    mTipText.setText("");
                    // When DemoUtil.isLockSecure is true and verifyLockPassword fails, the
                    // password tip dialog shows instead of the confirmation. Without a secure
                    // lock, the confirmation shows directly.
                    if (DemoUtil.isLockSecure(getApplicationContext())) {
                        if (!DemoUtil.verifyLockPassword(getApplicationContext())) {
                            showPasswordTipDialog();
                            return;
                        }
                    }
                    showEnsureDialog();
                }
                break;
            case R.id.edit_address:
                // request all provinces at first time shown
                if (mLocationView == null || mLocationView.isProvincesEmpty()) {
                    RequestHelper.post(2000, REQUEST_TYPE_PROVINCE, buildPostParams(REQUEST_TYPE_PROVINCE));
                }
                // The dialog shows at once, whether or not the province request has answered; the
                // list arrives later through onSuccess.
                if (mAddressDialog != null) {
                    mAddressDialog.show();
                }
                break;
            case R.id.edit_shop_type:
                showShopTypeDialog();
                break;
            case R.id.edit_shop_name:
                // Type 0 only shows a toast. Type 1 never reaches here because its click listener
                // is removed. Type 2 opens the cached shop list when logged in and the cached shop
                // info parses, and otherwise opens the login dialog. Any other type does nothing.
                if (mShopType == 0) {
                    showToast(getString(R.string.toast_please_select_shop_type));
                } else if (mShopType == 2) {
                    if (StatsReporter.getInstance().isLoggedIn()
                            && JsonUtils.parseJSONArray(StatsReporter.getInstance().getShopInfo()) != null) {
                        showShopSelectDialog(JsonUtils.parseJSONArray(StatsReporter.getInstance().getShopInfo()));
                    } else {
                        showShopLoginDialog();
                    }
                }
                break;
            case R.id.button_qr_code_submit:
                // When DeviceUtil reports the sensor privacy mode on, its dialog is shown instead
                // of the scanner, with the same keep-alive setup as starting the scan.
                if (DeviceUtil.isSensorPrivacyStealthEnabled(this)) {
                    if (mHandler != null) {
                        mHandler.removeMessages(0);
                    }
                    keepAliveOnPause = true;
                    DeviceUtil.showSensorUseDialogIfNeeded(this);
                } else {
                    if (mHandler != null) {
                        mHandler.removeMessages(0);
                    }
                    keepAliveOnPause = true;
                    startActivityForResult(new Intent(this, QRCodeScanActivity.class), 2000);
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        StoreLogger.logDebug(TAG, "===onStop==");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StoreLogger.logDebug(TAG, "===onActivityResult===");

        // Every child screen (FAQ, scanner, settings) uses request code 2000, so all their results
        // land here and each clears keepAliveOnPause. Only RESULT_OK with a phoneDetailJson extra
        // fills the form.
        if (requestCode == 2000) {
            keepAliveOnPause = false;
            if (resultCode == RESULT_OK && data.getStringExtra("phoneDetailJson") != null) {
                String phoneDetail = data.getStringExtra("phoneDetailJson");
                mProvince = JsonUtils.getStringFromJson(phoneDetail, PARAM_PROVINCE);
                mCity = JsonUtils.getStringFromJson(phoneDetail, PARAM_CITY);
                mZone = JsonUtils.getStringFromJson(phoneDetail, PARAM_ZONE);
                int storeType = JsonUtils.getIntFromJson(phoneDetail, PARAM_STORE_TYPE);
                // Changing the type drops the old store name; the name from the scan may then
                // replace it below.
                if (mShopType != storeType) {
                    mShopNameEdit.setText("");
                }
                mShopType = storeType;
                // For -1 the toast is shown, but contact and phone are still filled and the
                // completeness check is still posted.
                if (mShopType == -1) {
                    showToast(getString(R.string.toast_qr_code_low_version));
                }

                if (mShopType == 2) {
                    mShopTypeEdit.setText(getString(R.string.demo_shop_type_2));
                    mShopNameEdit.setFocusable(false);
                    mShopNameEdit.setFocusableInTouchMode(false);
                    mShopNameEdit.setOnClickListener(this);
                    // The store name and the StatsReporter login state are restored only when all
                    // five vrs_ fields are non-empty. Otherwise the name is not set from the scan
                    // and must be picked after a login.
                    if (!TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetail, "vrs_username"))
                            && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetail, "vrs_password"))
                            && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_name"))
                            && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_id"))
                            && !TextUtils.isEmpty(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_info"))) {
                        mShopNameEdit.setText(JsonUtils.getStringFromJson(phoneDetail, PARAM_STORE));
                        StatsReporter.getInstance().setLoginFlag("Y");
                        StatsReporter.getInstance().setUsername(JsonUtils.getStringFromJson(phoneDetail, "vrs_username"));
                        StatsReporter.getInstance().setPassword(JsonUtils.getStringFromJson(phoneDetail, "vrs_password"));
                        StatsReporter.getInstance().setShopId(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_id"));
                        StatsReporter.getInstance().setShopInfo(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_info"));
                        StatsReporter.getInstance().setShopName(JsonUtils.getStringFromJson(phoneDetail, "vrs_shop_name"));
                    }
                } else if (mShopType == 1) {
                    mShopTypeEdit.setText(getString(R.string.demo_shop_type_1));
                    mShopNameEdit.setFocusable(true);
                    mShopNameEdit.setFocusableInTouchMode(true);
                    mShopNameEdit.setOnClickListener(null);
                    mShopNameEdit.setText(JsonUtils.getStringFromJson(phoneDetail, PARAM_STORE));
                }
                // Contact and phone are set for every type; the phone text still passes through
                // the digit filter.
                mContactEdit.setText(JsonUtils.getStringFromJson(phoneDetail, PARAM_USERNAME));
                mPhoneEdit.setText(JsonUtils.getStringFromJson(phoneDetail, PARAM_PHONE));
                // The scanned location is not written to the address field here. The completeness
                // check's response in onSuccess either writes it or clears the three parts.
                RequestHelper.post(2000, REQUEST_TYPE_IS_COMPLETE, buildPostParams(REQUEST_TYPE_IS_COMPLETE));
            }
        }
    }

    /**
     * Wires the cascade: each level's selection stores the value and posts the request for the
     * next level, and onSuccess passes that response back into mLocationView.
     */
    private void initAddressDialog() {
        StoreLogger.logDebug(TAG, "===initAddressDialog===");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_title);
        mLocationView = new LocationChoseView(this);
        mLocationView.setOnLocationSelectListener(new LocationChoseView.OnLocationSelectListener() {

            @Override
            public void onProvinceSelected(String province) {
                SubmitActivity.this.mProvince = province;
                // City and zone are still the old ones, so the field stays empty until a zone is
                // picked.
                mAddressEdit.setText("");
                // The city request carries the newly stored province.
                RequestHelper.post(2000, REQUEST_TYPE_CITY, buildPostParams(REQUEST_TYPE_CITY));
            }

            @Override
            public void onCitySelected(String city) {
                // Only the city changes here; mZone keeps its previous value until a zone is
                // picked.
                SubmitActivity.this.mCity = city;
                RequestHelper.post(2000, REQUEST_TYPE_ZONE, buildPostParams(REQUEST_TYPE_ZONE));
            }

            @Override
            public void onZoneSelected(String zone) {
                SubmitActivity.this.mZone = zone;
                // The text is the plain concatenation, so province "P", city "C" and zone "Z" give
                // "PCZ". This text change also re-runs canSubmit.
                mAddressEdit.setText(mProvince + mCity + mZone);
                mAddressDialog.dismiss();
            }
        });
        builder.setView(mLocationView);
        mAddressDialog = builder.create();
        mAddressDialog.setCanceledOnTouchOutside(true);
    }

    private void showShopTypeDialog() {
        StoreLogger.logDebug(TAG, "===showShopTypeDialog===");

        // A fresh dialog is inflated on each call and stored in mShopTypeDialog so the option
        // handlers can dismiss it. The check icon marks the current type, and type 0 shows none.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_shop_type, null);
        view.findViewById(R.id.shop_type_1).setOnClickListener(
                v -> onShopTypeComprehensive(v)
        );
        view.findViewById(R.id.shop_type_2).setOnClickListener(
                v -> onShopTypeExperience(v)
        );
        if (mShopType == 1) {
            view.findViewById(R.id.icon_select_1).setVisibility(View.VISIBLE);
        } else if (mShopType == 2) {
            view.findViewById(R.id.icon_select_2).setVisibility(View.VISIBLE);
        }
        mShopTypeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_shop_type_title)
                .setView(view)
                .create();
        mShopTypeDialog.setCanceledOnTouchOutside(true);
        mShopTypeDialog.setCancelable(true);
        mShopTypeDialog.show();
    }

    /**
     * The store name is cleared only when the type actually changes. The field then becomes
     * keyboard-editable, with the click handler removed so it no longer opens the shop picker.
     */
    private void onShopTypeComprehensive(View v) {
        if (mShopType != 1) {
            mShopNameEdit.setText("");
        }
        mShopType = 1;
        mShopTypeEdit.setText(getString(R.string.demo_shop_type_1));
        mShopNameEdit.setFocusable(true);
        mShopNameEdit.setFocusableInTouchMode(true);
        mShopNameEdit.setOnClickListener(null);
        mShopTypeDialog.dismiss();
    }

    /**
     * Makes the store name a picker again. When StatsReporter already holds a login and a shop
     * name, that name is filled in straight away.
     */
    private void onShopTypeExperience(View v) {
        if (mShopType != 2) {
            mShopNameEdit.setText("");
        }
        mShopType = 2;
        mShopTypeEdit.setText(getString(R.string.demo_shop_type_2));
        mShopNameEdit.setFocusable(false);
        mShopNameEdit.setFocusableInTouchMode(false);
        mShopNameEdit.setOnClickListener(this);
        mShopTypeDialog.dismiss();

        if (StatsReporter.getInstance().isLoggedIn() && !TextUtils.isEmpty(StatsReporter.getInstance().getShopName())) {
            mShopNameEdit.setText(StatsReporter.getInstance().getShopName());
        }
    }

    /**
     * Handles the {@link StatsReporter.Result}.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StatsReporter.Result event) {
        StoreLogger.logDebug(TAG, "==onVrsPostResultEvent==");
        // Only type-1 events are handled, and they end the running login. Code 2, an empty body,
        // or a body without errorMsg all count as network errors. The errorMsg text is then
        // compared with fixed server messages to pick the toast. On the success message,
        // objectResult must be a non-empty array before the login dialog closes and the shop list
        // opens.
        if (event != null && event.type == 1) {
            mLoginRunning = false;
            if (event.code == 2 || TextUtils.isEmpty(event.body)) {
                showToast(getString(R.string.toast_network_error));
                return;
            }

            String errorMessage = JsonUtils.getStringFromJson(event.body, "errorMsg");
            StoreLogger.logDebug(TAG, "login errorMsg = " + errorMessage);
            if (TextUtils.isEmpty(errorMessage)) {
                showToast(getString(R.string.toast_network_error));
                return;
            }

            // Each branch matches one fixed server message; any message not matched falls through
            // to the user-error toast.
            if (errorMessage.equalsIgnoreCase("程序异常")) {
                showToast(getString(R.string.toast_server_error));
            } else if (errorMessage.equalsIgnoreCase("成功")) {
                JSONArray shopInfo = JsonUtils.getJSONArrayFromJson(
                        event.body, "objectResult");

                if (shopInfo == null || shopInfo.length() == 0) {
                    showToast(getString(R.string.toast_no_shop_error));
                    return;
                }
                DialogUtils.close(mShopLoginDialog);
                showShopSelectDialog(shopInfo);
            } else if (errorMessage.contains("系统检测到你的系统时间与北京时间相差大于10分钟")) {
                showToast(getString(R.string.toast_system_time_error));
            } else {
                showToast(getString(R.string.toast_user_error));
            }
        }
    }

    private void showShopLoginDialog() {
        StoreLogger.logDebug(TAG, "===showShopLoginDialog===");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_shop_login, null);
        // The positive button only starts the login; the result comes later through onEvent.
        mShopLoginDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_shop_login)
                .setView(view)
                .setNegativeButton(R.string.dialog_shop_login_negative, (dialog, which) -> onLoginNegative(dialog, which))
                .setPositiveButton(R.string.dialog_shop_login_positive, (dialog, which) -> onLoginPositive(view, dialog, which))
                .create();
        // Touching outside does not close it. Back cancels it through the cancel listener, which
        // closes it via DialogUtils.close.
        mShopLoginDialog.setCanceledOnTouchOutside(false);
        mShopLoginDialog.setOnCancelListener(dialog -> onLoginCancelled(dialog));
        mShopLoginDialog.show();
        // Applied after show, as the dialog's buttons exist only once it is shown. The negative
        // button, cancel and a successful login each close the dialog explicitly via
        // DialogUtils.close.
        DialogUtils.keepOpen(mShopLoginDialog);
    }

    private void onLoginNegative(DialogInterface dialog, int which) {
        DialogUtils.close(mShopLoginDialog);
        hideKeyboard(this);
    }

    /**
     * Username and password are read trimmed from the dialog's own view. mLoginRunning stays true
     * until onEvent receives the type-1 Result.
     */
    private void onLoginPositive(View view, DialogInterface dialog, int which) {
        if (mLoginRunning) {
            // already login running
            return;
        }
        mLoginRunning = true;
        StatsReporter.getInstance().loginAsync(
                ((EditText) view.findViewById(R.id.edit_username)).getText().toString().trim(),
                ((EditText) view.findViewById(R.id.edit_password)).getText().toString().trim());
        hideKeyboard(this);
    }

    private void onLoginCancelled(DialogInterface dialog) {
        DialogUtils.close(mShopLoginDialog);
    }

    /**
     * Caches the list in StatsReporter so later store-name clicks can reopen it without a login.
     * Each shop is listed as name and address, with a check icon on the one whose dealerId matches
     * the stored shop id. A null array does nothing, and more than one shop shows the selection
     * tip.
     */
    private void showShopSelectDialog(JSONArray shopInfo) {
        StoreLogger.logDebug(TAG, "===showShopSelectDialog=== shopInfo = " + shopInfo);
        if (shopInfo == null) {
            return;
        }

        StatsReporter.getInstance().setShopInfo(shopInfo.toString());

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_shop_select, null);
        if (shopInfo.length() > 1) {
            view.findViewById(R.id.select_tip).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.text_logout).setOnClickListener(
                v -> onLogout(v)
        );
        LinearLayout layoutShopSelect = view.findViewById(R.id.layout_shop_select);
        for (int i = 0; i < shopInfo.length(); i++) {
            JSONObject jsonObject = JsonUtils.getJSONObjectAt(shopInfo, i);
            String shopName = JsonUtils.getString(jsonObject, "dealerName");
            String address = JsonUtils.getString(jsonObject, "address");
            String shopId = JsonUtils.getString(jsonObject, "dealerId");
            View itemView = LayoutInflater.from(this).inflate(R.layout.dialog_item_shop_info, null);
            ((TextView) itemView.findViewById(R.id.text_shop_info)).setText(shopName + "（" + address + "）");
            // Each item's listener captures its own name and id, as they are final per loop pass.
            itemView.setOnClickListener(
                    v -> onShopItemSelected(shopName, shopId, v)
            );
            if (StatsReporter.getInstance().getShopId().equals(shopId)) {
                itemView.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
            }
            layoutShopSelect.addView(itemView);
        }

        mShopSelectDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_shop_select)
                .setView(view)
                .create();
        // Neither outside touches nor back close this dialog; it ends only through a shop item or
        // logout.
        mShopSelectDialog.setCanceledOnTouchOutside(false);
        mShopSelectDialog.setCancelable(false);
        mShopSelectDialog.show();
    }

    /**
     * Clears the shown name and resets StatsReporter before closing the list.
     */
    private void onLogout(View v) {
        mShopNameEdit.setText("");
        StatsReporter.getInstance().reset();
        mShopSelectDialog.dismiss();
    }

    /**
     * Stores the picked shop in StatsReporter, so the next list marks it and a later type-2
     * selection refills the name.
     */
    private void onShopItemSelected(String shopName, String shopId, View v) {
        StoreLogger.logDebug(TAG, "===shopSelectItemClick=== shopName = " + shopName + ", shopId = " + shopId);
        mShopNameEdit.setText(shopName);
        StatsReporter.getInstance().setShopName(shopName);
        StatsReporter.getInstance().setShopId(shopId);
        mShopSelectDialog.dismiss();
    }

    private void showPasswordTipDialog() {
        // The negative button only closes the tip. The positive one opens the fingerprint settings
        // and then closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_password_tip_title)
                .setMessage(R.string.dialog_password_tip_content)
                .setNegativeButton(R.string.dialog_password_tip_negative, (dialogInterface, which) -> dismissPasswordTip(dialogInterface, which))
                .setPositiveButton(R.string.dialog_password_tip_positive, (dialogInterface, which) -> onPasswordTipPositive(dialogInterface, which))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void dismissPasswordTip(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onPasswordTipPositive(DialogInterface dialog, int which) {
        openFingerprintSettings();
        dialog.dismiss();
    }

    /**
     * Starts the settings activity by explicit component name under request code 2000. Its return
     * therefore goes through onActivityResult, which clears keepAliveOnPause.
     */
    private void openFingerprintSettings() {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
        keepAliveOnPause = true;

        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.Settings$FingerpintAndFaceSettingsActivity");
        startActivityForResult(intent, 2000);
    }

    private void showEnsureDialog() {
        StoreLogger.logDebug(TAG, "===showEnsureDialog===");
        // Builds the confirmation text one item per line: location, then a fixed store-type label
        // for types 1 and 2 only, then store name, contact and phone. For other types the label
        // line is left out.
        String message = mProvince + mCity + mZone + "\n";
        if (mShopType == 1) {
            message += "综合门店\n";
        } else if (mShopType == 2) {
            message += "体验专卖店\n";
        }
        message += mShopNameEdit.getText().toString().trim() + "\n" +
                mContactEdit.getText().toString().trim() + "\n" +
                mPhoneEdit.getText().toString().trim();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_submit_ensure, null);
        TextView messageText = view.findViewById(R.id.message_text);
        messageText.setText(message);
        builder.setTitle(R.string.dialog_ensure_submit_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ensure_submit_positive, (dialog, which) -> onSubmitConfirmed(dialog, which))
                .setNegativeButton(R.string.dialog_ensure_submit_negative, (dialog, which) -> onSubmitCancelled(dialog, which))
                .show();
    }

    /**
     * Only posts the request. The AlertDialog dismisses itself after the button handler, and
     * success continues in onSuccess.
     */
    private void onSubmitConfirmed(DialogInterface dialog, int which) {
        RequestHelper.post(2000, REQUEST_TYPE_SUBMIT, buildPostParams(REQUEST_TYPE_SUBMIT));
    }

    private static void onSubmitCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Each deeper location request carries all levels above it: provinces send nothing, cities
     * send province, zones send province and city, and the completeness check sends all three.
     * Submit sends every form field plus device data, with location values read from
     * SharedPrefsHelper that default to empty strings when none are stored.
     */
    private Map<String, String> buildPostParams(int requestType) {
        StoreLogger.logDebug(TAG, "===getPostParam===");
        Map<String, String> param = new HashMap<>();
        switch (requestType) {
            case REQUEST_TYPE_PROVINCE:
                break;
            case REQUEST_TYPE_CITY:
                param.put(PARAM_PROVINCE, mProvince);
                break;
            case REQUEST_TYPE_ZONE:
                param.put(PARAM_PROVINCE, mProvince);
                param.put(PARAM_CITY, mCity);
                break;
            case REQUEST_TYPE_IS_COMPLETE:
                param.put(PARAM_PROVINCE, mProvince);
                param.put(PARAM_CITY, mCity);
                param.put(PARAM_ZONE, mZone);
                break;
            case REQUEST_TYPE_SUBMIT:
                param.put(PARAM_IMEI, DeviceUtil.getDeviceImei(getApplicationContext()));
                param.put(PARAM_MODEL, DeviceUtil.getPhoneModel());
                param.put(PARAM_VERSION, DeviceUtil.getRomVersion());
                param.put(PARAM_PROVINCE, mProvince);
                param.put(PARAM_CITY, mCity);
                param.put(PARAM_ZONE, mZone);
                // The type is sent as a decimal string, so 2 becomes "2".
                param.put(PARAM_STORE_TYPE, mShopType + "");
                param.put(PARAM_STORE, mShopNameEdit.getText().toString().trim());
                param.put(PARAM_USERNAME, mContactEdit.getText().toString().trim());
                param.put(PARAM_PHONE, mPhoneEdit.getText().toString().trim());
                param.put("clientStatus", "1");
                param.put("longitude", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_longitude", ""));
                param.put("latitude", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_latitude", ""));
                param.put("location", SharedPrefsHelper.getInstance().getString("sp_demo_report_location_info", ""));
                param.put("useage", USE_TYPE_RUI_DEMO);
                break;
        }
        return param;
    }

    @Override
    public void onWait(int requestType) {
        super.onWait(requestType);
        StoreLogger.logDebug(TAG, "===onWaiting===");
        // The loading indicator goes inside the location view while the address dialog is showing,
        // and otherwise the activity-wide one is used. onError and onSuccess make the same choice
        // when hiding it.
        if (mAddressDialog != null && mAddressDialog.isShowing()) {
            mLocationView.showLoading();
        } else {
            showLoading();
        }
    }

    @Override
    public void onError(int requestType, int errorType) {
        super.onError(requestType, errorType);
        StoreLogger.logDebug(TAG, "===onError===" + errorType);
        // The indicator is hidden only once no request of id 2000 is pending, and it is the one
        // that onWait showed.
        if (RequestHelper.isFinished(2000)) {
            if (mAddressDialog != null && mAddressDialog.isShowing()) {
                mLocationView.hideLoading();
            } else {
                hideLoading();
            }
        }
    }

    @Override
    public void onSuccess(int requestType, JSONObject data) {
        super.onSuccess(requestType, data);
        StoreLogger.logDebug(TAG, "===onCallback=== postType = " + requestType + ", jsonObject = " + data.toString());
        // Hides the same indicator as onError before the response is read, so it is hidden even
        // when the response carries an error code.
        if (RequestHelper.isFinished(2000)) {
            if (mAddressDialog != null && mAddressDialog.isShowing()) {
                mLocationView.hideLoading();
            } else {
                hideLoading();
            }
        }

        // A missing code defaults to -1, so only an explicit code of 0 counts as success. Anything
        // else only shows a toast and leaves the form unchanged.
        if (JsonUtils.getIntOrDefault(data, "code", -1) == 0) {
            switch (requestType) {
                case REQUEST_TYPE_PROVINCE:
                    mLocationView.setProvinceList(JsonUtils.getJSONArray(data, "data"));
                    break;
                case REQUEST_TYPE_CITY:
                    mLocationView.setCityList(JsonUtils.getJSONArray(data, "data"));
                    break;
                case REQUEST_TYPE_ZONE:
                    mLocationView.setZoneList(JsonUtils.getJSONArray(data, "data"));
                    break;
                case REQUEST_TYPE_IS_COMPLETE:
                    // True confirms the location and writes it to the address field. False or a
                    // missing flag clears all three parts and the field, which also disables
                    // submit.
                    if (JsonUtils.getBooleanOrDefault(data, "data", false)) {
                        mAddressEdit.setText(mProvince + mCity + mZone);
                    } else {
                        mProvince = "";
                        mCity = "";
                        mZone = "";
                        mAddressEdit.setText("");
                        showToast(getString(R.string.toast_submit_location_not_exists));
                    }
                    break;
                case REQUEST_TYPE_SUBMIT:
                    // After a successful submit, the monitor service starts, the report-tip flag
                    // is stored and DetailActivity opens; finish is not called, so this activity
                    // stays in the back stack.
                    ServiceUtil.startDemoMonitorService();
                    SharedPrefsHelper.getInstance().putValue("sp_demo_report_report_tip_shown", true);
                    Intent intent = new Intent(SubmitActivity.this, DetailActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } else {
            showToast(getString(R.string.toast_error_request_error));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StoreLogger.logDebug(TAG, "===onDestroy===");
        // Drops any pending message 0 and unregisters the id that onCreate registered.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        RequestHelper.unregister(2000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for address, store type, store name, contact and phone changes, so the button state
        // follows every field, including type changes made through the store-type text.
        mSubmitButton.setViewClickable(canSubmit());
    }

    /**
     * True only when the address, store name and contact are non-blank after trimming, a store
     * type is set and the trimmed phone is exactly 11 characters. For example, "1380013800" with
     * 10 digits keeps submit disabled, and adding one more digit enables it if everything else is
     * filled.
     */
    private boolean canSubmit() {
        return mAddressEdit != null && mAddressEdit.getText() != null && !mAddressEdit.getText().toString().trim().equals("") &&
                (mShopNameEdit != null && mShopNameEdit.getText() != null && mShopType != 0 &&
                        !mShopNameEdit.getText().toString().trim().equals("")) &&
                (mContactEdit != null && mContactEdit.getText() != null && !mContactEdit.getText().toString().trim().equals(""))
                && (mPhoneEdit != null && mPhoneEdit.getText() != null && !mPhoneEdit.getText().toString().trim().equals("")
                && mPhoneEdit.getText().toString().trim().length() == 11);
    }


}
