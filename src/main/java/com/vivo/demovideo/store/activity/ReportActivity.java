/*
 * Shows a report screen whose title depends on demo mode, with a switch that stores the demo video
 * protection flag in shared preferences. The report button opens VerifyActivity and finishes this
 * screen, and the close button only finishes it.
 */
package com.vivo.demovideo.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;

public class ReportActivity extends BaseActivity {
    private BbkMoveBoolButton protectSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        if (DemoUtil.isDemoMode()) {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.demo_report_demo_title);
        } else {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.demo_report_normal_title);
        }
        protectSwitch = findViewById(R.id.button_protect_switch);
        protectSwitch.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(BbkMoveBoolButton buttonView, boolean isChecked) {
                // Each toggle is written at once under the same key that is read below to restore
                // the switch.
                SharedPrefsHelper.getInstance().putValue("sp_demo_mode_demo_video_protection", isChecked);
            }
        });
        // When nothing has been stored under the key yet, the default true makes the switch start
        // on.
        protectSwitch.setChecked(SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_demo_video_protection", true));
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, VerifyActivity.class);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so leaving
                // VerifyActivity does not return to it.
                finish();
            }
        });
    }

}
