/*
 * Runs a password gate screen: a typed password is posted through RequestHelper under the key 1000
 * with request type 1, and onSuccess handles each reply by its scene number. A right answer resets
 * the wrong-answer count and chains a type 10 request for registration info, whose reply opens
 * DetailActivity with cached data or SubmitActivity. Ten wrong answers lock the screen for ten
 * minutes, and WeakHandler posts message 1 every second into updateCountdown to show the time
 * left. The locked flag is shared by the text watcher, onSuccess and updateCountdown, and it keeps
 * the verify button off while set.
 */
package com.vivo.demovideo.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.demovideo.store.widget.TextButtonView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyActivity extends BaseActivity {

    private TextView passwordTip;
    private EditText passwordInput;
    private TextButtonView verifyButton;
    /**
     * Both formats are read in onCreate; the minute format takes minutes and seconds, and the
     * second format takes seconds only.
     */
    private String lockedMinuteFormat;
    private String lockedSecondFormat;
    /**
     * Epoch milliseconds when the lock began; the stored default of 0 lies far more than ten
     * minutes in the past, so it means no lock.
     */
    private long lockStartTime;
    /**
     * The lock time and the wrong-answer count are both persisted, so the count goes on from where
     * it was when the activity is created again.
     */
    private int wrongPasswordCount = 0;
    private boolean locked = false;
    private WeakHandler handler = null;
    /**
     * Time of the last accepted click, used to drop repeated taps.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreLogger.logDebug("VerifyActivity", "===onCreate===");
        setContentView(R.layout.activity_verify);
        handler = new WeakHandler(this, this.getMainLooper());
        findViewById(R.id.button_close).setOnClickListener(this);
        lockedMinuteFormat = getString(R.string.demo_verify_password_wrong_many_time_with_minute);
        lockedSecondFormat = getString(R.string.demo_verify_password_wrong_many_time);

        passwordInput = findViewById(R.id.password_edit_text);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit: the button is enabled only for non-blank trimmed input while
                // not locked, so after a wrong answer disables it, the user must edit the text to
                // enable it again.
                verifyButton.setViewClickable(passwordInput != null && passwordInput.getText() != null
                        && !passwordInput.getText().toString().trim().equals("") && !locked);
            }
        });
        passwordTip = findViewById(R.id.password_edit_tip);

        verifyButton = findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(this);
        // Starts disabled because the field is empty.
        verifyButton.setViewClickable(false);

        // Replies for key 1000 come back to onWait, onError and onSuccess here until onDestroy
        // unregisters it.
        RequestHelper.register(1000, this);

        // Verification stays locked for 10 minutes after too many wrong passwords
        lockStartTime = SharedPrefsHelper.getInstance().getLong("sp_demo_report_last_verify_password_time", 0);
        wrongPasswordCount = SharedPrefsHelper.getInstance().getInt("sp_demo_report_wrong_password_count", 0);
        // Example: a lock written 3 minutes ago gives 180000 < 600000, so the screen starts locked
        // and message 1 begins the countdown at once; a stored 0 leaves it unlocked.
        if (System.currentTimeMillis() - lockStartTime < 10 * 60 * 1000) {
            locked = true;
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onClick(View v) {
        StoreLogger.logDebug("VerifyActivity", "===onClick===" + v);
        if (v == null) {
            return;
        }
        // A click within 500 ms of the last accepted one is dropped, and only accepted clicks move
        // the timestamp.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        hideKeyboard(this);
        switch (v.getId()) {
            case R.id.button_verify:
                // Nothing is sent unless the button is in its clickable state, so a locked screen
                // or empty input posts no request.
                if (verifyButton.getViewClickable()) {
                    passwordTip.setVisibility(View.GONE);
                    RequestHelper.post(1000, 1, buildParams(1));
                }
                break;
            case R.id.button_close:
                finish();
                break;
            default:
                break;
        }
    }

    // Request type 1 checks the password, type 10 fetches the phone's registration info
    private Map<String, String> buildParams(int type) {
        Map<String, String> params = new HashMap<>();
        switch (type) {
            case 1:
                params.put("password", passwordInput.getText().toString().trim());
                break;
            case 10:
                params.put("imei", DeviceUtil.getDeviceImei(getApplicationContext()));
                params.put("model", DeviceUtil.getPhoneModel());
                break;
            default:
                break;
        }
        return params;
    }

    @Override
    public void onWait(int scene) {
        super.onWait(scene);
        StoreLogger.logDebug("VerifyActivity", "===onWaiting===");
        showLoading();
    }

    @Override
    public void onError(int scene, int code) {
        super.onError(scene, code);
        StoreLogger.logDebug("VerifyActivity", "===onError===" + code);
        // The spinner is hidden only once RequestHelper reports key 1000 finished.
        if (RequestHelper.isFinished(1000)) {
            hideLoading();
        }
    }

    @Override
    public void onSuccess(int scene, JSONObject jsonObject) {
        super.onSuccess(scene, jsonObject);
        StoreLogger.logDebug("VerifyActivity", "===onCallback=== postType = " + scene + ", jsonObject = " + jsonObject.toString());
        if (RequestHelper.isFinished(1000)) {
            hideLoading();
        }
        // A missing code reads as -1 and takes the same failure path as any non-zero code.
        int requestCode = JsonUtils.getIntOrDefault(jsonObject, "code", -1);
        if (requestCode != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }
        switch (scene) {
            case 1:
                // A missing or non-boolean data value falls back to false and counts as a wrong
                // password.
                boolean verifyResult = JsonUtils.getBooleanOrDefault(jsonObject, "data", false);
                if (verifyResult) {
                    wrongPasswordCount = 0;
                    SharedPrefsHelper.getInstance().putValue("sp_demo_report_wrong_password_count", wrongPasswordCount);
                    // The reply to this second request comes back as scene 10.
                    RequestHelper.post(1000, 10, buildParams(10));
                } else {
                    wrongPasswordCount++;
                    SharedPrefsHelper.getInstance().putValue("sp_demo_report_wrong_password_count", wrongPasswordCount);
                    // The counter is kept after the lock is written and is reset only by a right
                    // answer, so once the lock expires, each further wrong answer locks again at
                    // once.
                    if (wrongPasswordCount >= 10) {
                        // The persisted time lets onCreate restore the lock if the screen is
                        // recreated.
                        SharedPrefsHelper.getInstance().putValue("sp_demo_report_last_verify_password_time", System.currentTimeMillis());
                        lockStartTime = System.currentTimeMillis();
                        locked = true;
                        verifyButton.setViewClickable(false);
                        handler.sendEmptyMessage(1);
                    } else {
                        passwordTip.setText(R.string.demo_verify_password_wrong);
                        passwordTip.setVisibility(View.VISIBLE);
                        // Below ten wrong answers, the tip is shown and the button stays off until
                        // the input changes.
                        verifyButton.setViewClickable(false);
                    }
                }
                break;
            case 10:
                JSONObject jsonData = JsonUtils.getChildJSONObject(jsonObject, "data");
                StoreLogger.logDebug("VerifyActivity", "ClientStatus = " + JsonUtils.getLongOrDefault(jsonData, "registerTime", -1L));
                // Null data or any missing required field sends the user to SubmitActivity
                // instead.
                if (jsonData != null && isProfileComplete(jsonData)) {
                    SharedPrefsHelper.getInstance().putValue("sp_demo_report_last_phone_info_time", VideoUtil.getDemoCurrentTime());
                    // The info is stored encoded, with its time taken from VideoUtil.
                    SharedPrefsHelper.getInstance().putValue("sp_demo_report_last_phone_info", RequestHelper.encode(jsonData.toString()));
                    Intent intent = new Intent(this,
                            DetailActivity.class);
                    // DetailActivity receives the raw, unencoded JSON string.
                    intent.putExtra("phoneDetailJson", jsonData.toString());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this,
                            SubmitActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when all six text fields are non-empty and storeType is non-zero.
     */
    private boolean isProfileComplete(JSONObject jsonObject) {
        return !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "province"))
                && !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "city"))
                && !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "zone"))
                && !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "store"))
                && !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "username"))
                && !TextUtils.isEmpty(JsonUtils.getString(jsonObject, "phone"))
                && JsonUtils.getInt(jsonObject, "storeType") != 0;
    }

    /**
     * Called for each handler message; message 1 recomputes the time left from lockStartTime
     * instead of counting ticks, so a delayed message still shows the right value.
     */
    public void updateCountdown(Message msg) {
        StoreLogger.logDebug("VerifyActivity", "handleMessage=" + msg.what);
        switch (msg.what) {
            case 1:
                long current = System.currentTimeMillis();
                if (current - lockStartTime < 10 * 60 * 1000) {
                    locked = true;
                    // Example: 125000 ms left is over a minute, so the minute format gets 125000 /
                    // 1000 / 60 = 2 and 125000 / 1000 % 60 = 5; with 45000 ms left, the second
                    // format gets 45.
                    if (lockStartTime + 10 * 60 * 1000 - current > 60 * 1000) {
                        passwordTip.setText(String.format(lockedMinuteFormat, (lockStartTime + 10 * 60 * 1000 - current) / 1000L / 60 + "", (lockStartTime + 10 * 60 * 1000 - current) / 1000L % 60 + ""));
                    } else {
                        passwordTip.setText(String.format(lockedSecondFormat, (lockStartTime + 10 * 60 * 1000 - current) / 1000L % 60 + ""));
                    }
                    passwordTip.setVisibility(View.VISIBLE);
                    if (handler != null) {
                        // Reschedules itself every second for as long as the lock lasts.
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else {
                    // On expiry, the tip is hidden and reset to the wrong-password text, so the
                    // next wrong answer shows the right message.
                    passwordTip.setVisibility(View.GONE);
                    passwordTip.setText(R.string.demo_verify_password_wrong);
                    locked = false;
                    // Setting the text fires afterTextChanged, which enables the button again now
                    // that locked is false, provided the input is not blank.
                    passwordInput.setText(passwordInput.getText().toString().trim());
                    // Puts the cursor at the end, since setText moves it.
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestHelper.unregister(1000);
        if (handler != null) {
            // Drops any pending countdown message so updateCountdown does not run after the views
            // are gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Forwards every message to this activity's updateCountdown on the looper passed in, which
     * onCreate sets to the main looper.
     */
    public class WeakHandler extends StaticHandler<VerifyActivity> {
        public WeakHandler(VerifyActivity reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            updateCountdown(msg);
        }
    }
}
