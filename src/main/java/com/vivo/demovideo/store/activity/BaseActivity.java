package com.vivo.demovideo.store.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.model.BaseEvent;
import com.vivo.demovideo.store.network.HttpManager;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.widget.LoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Common base of the report screens: clicks and request results come here, a loading indicator
 * covers the screen while a request runs, and a screen that goes to the background finishes
 * itself unless keepAliveOnPause is set (done before starting a child screen that returns here).
 */
public class BaseActivity extends Activity implements View.OnClickListener, HttpManager.HttpCallback {
    private static final String TAG = "BaseActivity";

    protected boolean keepAliveOnPause = false;

    private View loadingLayer = null;
    private Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty @Subscribe below makes registering valid for every screen; subclasses add
        // their own @Subscribe methods.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!keepAliveOnPause) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BaseEvent model) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onWait(int code) {
        StoreLogger.logDebug(TAG, "onWait code = " + code);
    }

    /**
     * err_code as HttpManager gives it: 1 no network, 2 network failure, 3 request failure, 4 a
     * duplicate request.
     */
    @Override
    public void onError(int code, int err_code) {
        StoreLogger.logDebug(TAG, "onError code = " + code + ", err_code = " + err_code);
        switch (err_code) {
            case 1:
                showToast(getString(R.string.toast_error_no_network));
                break;
            case 2:
                showToast(getString(R.string.toast_error_network_error));
                break;
            case 3:
                showToast(getString(R.string.toast_error_request_error));
                break;
            case 4:
                showToast(getString(R.string.toast_error_request_duplicate));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        StoreLogger.logDebug(TAG, "onSuccess code = " + code);
    }

    /**
     * Covers the whole screen with a dimmed layer holding a LoadingView; the layer takes the
     * touches so nothing under it can be tapped meanwhile.
     */
    public void showLoading() {
        if (loadingLayer == null) {
            FrameLayout layer = new FrameLayout(this);
            layer.setBackgroundResource(R.drawable.bg_loading);
            layer.setClickable(true);
            int size = (int) (50 * getResources().getDisplayMetrics().density);
            layer.addView(new LoadingView(this), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            ((ViewGroup) getWindow().getDecorView()).addView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingLayer = layer;
        }
        loadingLayer.setVisibility(View.VISIBLE);
        loadingLayer.bringToFront();
    }

    public void hideLoading() {
        if (loadingLayer != null) {
            loadingLayer.setVisibility(View.GONE);
        }
    }

    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
