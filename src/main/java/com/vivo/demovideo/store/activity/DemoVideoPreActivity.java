/*
 * Plays a looping-free demo video full screen over the lock screen and leaves it on almost any
 * user input. onCreate either forwards to another package's activity and exits, or sets up the
 * window, the permission gate, system listeners and an ExoPlayer bound to a SurfaceView. Playback
 * starts when a MSG_INIT_DEMO_VIDEO message reaches handleActivityMessage through ActivityHandler;
 * surfaceCreated, permission acceptance or a VideoDownloadedEvent post that message. Touches,
 * keys, home or recents, screen-off, the alarm action and a ringing call end the activity through
 * finish(), which hands off once to an installed demo app, or through finishSilently(), which does
 * not. EventBus events report download progress, new videos and stop requests, and static
 * VideoUtil flags are shared with the rest of the program.
 */
package com.vivo.demovideo.store.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.model.ApkInstalledEvent;
import com.vivo.demovideo.store.model.VideoDownloadedEvent;
import com.vivo.demovideo.store.model.StopVideoEvent;
import com.vivo.demovideo.store.model.VideoZipProgressEvent;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.VcodeUtils;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.demovideo.store.widget.NotifyView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 此为视频预加载页面
 */
public class DemoVideoPreActivity extends FragmentActivity implements
        AudioManager.OnAudioFocusChangeListener, View.OnTouchListener {
    private static final String TAG = "DemoVideoPreActivity";
    /**
     * Message codes for the handler: 2 starts playback through playVideo, 3 closes the tip dialog
     * if it is still showing.
     */
    private static final int MSG_INIT_DEMO_VIDEO = 2;
    private static final int MSG_DISMISS_REPORT_TIP = 3;
    /**
     * Time in milliseconds a tip dialog stays up before MSG_DISMISS_REPORT_TIP closes it.
     */
    private static final int REPORT_TIP_SHOW_TIME = 15000;

    /**
     * Local path given to Uri.parse in playVideo; read from VideoUtil in onCreate and read again
     * when a new video package has been downloaded.
     */
    private String videoPath;

    private ActivityHandler handler;
    private TelephonyManager telephonyManager;
    private SurfaceView surfaceView;

    private NotifyView notifyView;

    private SimpleExoPlayer player;
    /**
     * Set by registerListeners and cleared by unregisterListeners, so the receiver and phone
     * listener are torn down at most once, and not at all when onCreate took the forwarding path.
     */
    private boolean receiversRegistered = false;
    private AudioManager audioManager;
    /**
     * Guards the demo app hand-off in finish() so repeated finish calls launch it at most once.
     */
    private boolean vivoDemoLaunched = false;
    private AlertDialog permissionDialog = null;
    /**
     * elapsedRealtime of the last volume-down press that did not open the report, used for the 500
     * ms double-press check.
     */
    private long lastVolumeDownTime = 0;
    /**
     * Set on the first finish() call; onTouch checks it so a gesture finishes and reports only
     * once.
     */
    private boolean finishing = false;
    /**
     * Touch-down time and position plus the last move Y, used by onTouch to tell a quick upward
     * swipe from any other touch.
     */
    private long downTime = 0;
    private float downX = 0;
    private float downY = 0;
    private float lastMoveY = 0;
    /**
     * Holds whichever tip dialog showReportTipDialogs created, so the delayed dismiss message and
     * onDestroy can close it.
     */
    private AlertDialog reportDialog;


    /**
     * Ends the activity on system events: the home key and screen-off and the alarm action go
     * through finish() with its possible hand-off, the recents key through finishSilently()
     * without it.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            StoreLogger.logDebug(TAG, "=====onReceive=====" + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:// 监听HOME键
                    // The reason extra tells home from recents; a missing or different reason
                    // leaves the activity running.
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        if (reason.equals("homekey")) {
                            StoreLogger.logDebug(TAG, " destroy, reason = " + reason);
                            finish();
                        } else if (reason.equals("recentapps")) {
                            StoreLogger.logDebug(TAG, " destroy, reason = " + reason);
                            finishSilently();
                        }
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:// 监听锁屏键
                    // Records the screen-off in the shared static flag before finishing, so code
                    // reading VideoUtil can tell why the demo ended.
                    VideoUtil.isScreenOff = true;
                    finish();
                    break;
                case "com.cn.google.AlertClock.ALARM_ALERT_begin":// 监听闹钟
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Only the ringing state ends the activity; idle and off-hook changes are just logged.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            StoreLogger.logDebug(TAG, "<onCallStateChanged>: State = " + state);
            if (state == TelephonyManager.CALL_STATE_RINGING) {//响铃状态
                finish();
            }
        }
    };

    /**
     * Filled by findDemoApp each time launchVivoDemo runs; both must be non-null before the launch
     * intent is built.
     */
    private String demoAppPackage = null;
    private String demoAppActivity = null;


    /**
     * Runs on the main looper through ActivityHandler. Messages are posted with a 1 ms delay, so
     * playVideo runs after the current callback has returned rather than inside it.
     */
    public void handleActivityMessage(Message msg) {
        StoreLogger.logDebug(TAG, "handleMessage=" + msg.what);
        switch (msg.what) {
            case MSG_INIT_DEMO_VIDEO: {
                playVideo();
                break;
            }
            case MSG_DISMISS_REPORT_TIP: {
                // The user may already have closed the dialog by hand, hence the isShowing check.
                if (reportDialog != null && reportDialog.isShowing()) {
                    reportDialog.dismiss();
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        StoreLogger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // With demo mode on and the separate demo video package installed, this activity only
        // starts that package's activity with no transition and exits without the hand-off. None
        // of the setup below runs on that path, which is why onResume, onStop and onDestroy test
        // the same condition and return early.
        if (DemoUtil.isDemoMode() && DemoVideoApplication.getInstance().demoVideoInstalled) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.vivo.demovideo",
                    "com.vivo.demovideo.activity.DemoVideoPreActivity");
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finishSilently();
            return;
        }
        // Registered only after the forwarding check and unregistered at the end of onDestroy
        // under the same condition.
        EventBus.getDefault().register(this);
        // Tablets play in landscape, every other device in portrait.
        if (DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lets the video turn the screen on and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Immersive full screen: status and navigation bars hidden, with the layout extending
        // under them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.activity_auto_video);
        findViewById(R.id.video_view_activity).setBackgroundColor(Color.TRANSPARENT);
        // Created before the permission branch because onPermissionGranted may show a tip dialog
        // that schedules MSG_DISMISS_REPORT_TIP on this handler.
        handler = new ActivityHandler(this, getMainLooper());
        // An earlier acceptance skips the dialog; otherwise playback waits for onPermissionAccept.
        if (SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
            onPermissionGranted();
        } else {
            showPermissionDialog();
        }

        videoPath = VideoUtil.getDemoVideoPath();
        surfaceView = findViewById(R.id.video_view);
        surfaceView.setOnTouchListener(this);
        notifyView = findViewById(R.id.notify_view);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        keepScreenOn();
        registerListeners();

        //设置播放器的内置配置内容
        player = new SimpleExoPlayer.Builder(this).build();
        // With playWhenReady set, playback begins as soon as playVideo prepares a source;
        // scale-to-fit keeps the whole frame visible.
        player.setPlayWhenReady(true);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        player.addListener(new Player.EventListener() {
                      @Override
                      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                          StoreLogger.logDebug(TAG, "onPlayerStateChanged playWhenReady = " + playWhenReady
                                  + ", state = " + playbackState);

                          // When the battery is low or the temperature is high, a StopVideoEvent is
                          // posted to this activity's own subscriber instead of broadcasting and
                          // resetting the monitor.
                          if (playbackState == Player.STATE_ENDED) {
                              if(ServiceUtil.isLowBattery() || ServiceUtil.isHighTemperature()){
                                EventBus.getDefault().post(new StopVideoEvent(false,
                                ServiceUtil.isLowBattery(), ServiceUtil.isHighTemperature()));
                            }else {
                                VideoUtil.sendDemoBroadcast(4);
                                ServiceUtil.resetVideoMonitor();
                            }
                          } else if (playbackState == Player.STATE_READY) {
                              // The cast applies to getDuration() before the division, so the
                              // duration is rounded down to whole seconds and 1.5 s is added: a
                              // 12,345 ms video gives 12 * 1000 + 1500 = 13,500 ms in
                              // VideoUtil.maxDurationMs.
                              VideoUtil.maxDurationMs = ((int) player.getDuration() / 1000) * 1000 + 1500;
                              StoreLogger.logDebug(TAG, "STATE_READY demoVideoLength = " + VideoUtil.maxDurationMs);
                          }

                      }
                  }
        );

        surfaceView.getHolder().setKeepScreenOn(true);
        // Drawing the surface above the window with a translucent pixel format, together with the
        // transparent root background set earlier, lets transparent parts of the video show what
        // lies beneath.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);//设置画布  背景透明

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                StoreLogger.logDebug(TAG, "surfaceDestroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                StoreLogger.logDebug(TAG, "surfaceCreated");
                // Playback is scheduled here only once permission was accepted; before that,
                // onPermissionAccept schedules it instead.
                if (SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
                    handler.sendEmptyMessageDelayed(MSG_INIT_DEMO_VIDEO, 1);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                StoreLogger.logDebug(TAG, "surfaceChanged width=" + width + "=height" + height);
            }
        });
        // Binds the player's output to the surface; frames appear once the surface exists and a
        // source has been prepared.
        player.setVideoSurfaceView(surfaceView);
        // Broadcast code 1 is sent only on the full setup path, never when onCreate forwarded and
        // returned.
        VideoUtil.sendDemoBroadcast(1);
    }

    /**
     * Shared by both permission paths: records a play-type statistic, starts stats collection,
     * shows the one-time tip dialog, starts the monitor service and marks the demo as running.
     * Setting VideoUtil.isDemoRunning here is what later allows finish() to hand off to the demo
     * app.
     */
    private void onPermissionGranted() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The intent's flags are compared as a decimal string with one fixed value: an
                // exact match reports play_type 0, any other flags report 1. Any exception here is
                // only logged.
                String flag = String.valueOf(intent.getFlags());
                if (flag.equalsIgnoreCase("276889600")) {
                    VcodeUtils.vcodeSingleWithParam("00001|098", "play_type", "0");
                } else {
                    VcodeUtils.vcodeSingleWithParam("00001|098", "play_type", "1");
                }
            } catch (Exception ex) {
                StoreLogger.logInfo(TAG, "Intent Flag Exception = " + ex.toString());
            }
        }
        StatsReporter.getInstance().collectAsync();
        showReportTipDialogs();
        ServiceUtil.startDemoMonitorService();
        VideoUtil.isDemoRunning = true;
        ServiceUtil.resetVideoMonitor();
    }

    /**
     * Touching outside does not close this dialog; back cancels and finishes, Exit finishes,
     * Accept continues the setup.
     */
    private void showPermissionDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_require_permission, null);
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.require_permission_title)
                .setView(view)
                .setOnCancelListener(dialogInterface -> onPermissionCancel(dialogInterface))
                .setPositiveButton(R.string.button_accept, (dialogInterface, i)
                        -> onPermissionAccept(dialogInterface, i))
                .setNegativeButton(R.string.button_exit, (dialogInterface, i)
                        -> onPermissionReject(dialogInterface, i))
                .create();
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    /**
     * Back on the permission dialog ends the activity through finish(), like Exit.
     */
    private void onPermissionCancel(DialogInterface dialogInterface) {
        this.finish();
    }

    private void onPermissionAccept(DialogInterface dialogInterface, int index) {
        this.permissionDialog.dismiss();
        // Stored first so that surfaceCreated and the VideoDownloadedEvent subscriber see the accepted
        // state from now on.
        SharedPrefsHelper.getInstance().putValue("sp_permission_is_accepted", true);
        // 一些初始化
        DemoVideoApplication.getInstance().init();
        // Runs the same steps as an already-accepted start, then schedules playback, since
        // surfaceCreated may already have run without scheduling it.
        onPermissionGranted();
        // 初始化播放
        handler.sendEmptyMessageDelayed(MSG_INIT_DEMO_VIDEO, 1);
    }

    private void onPermissionReject(DialogInterface dialogInterface, int index) {
        this.permissionDialog.dismiss();
        this.finish();
    }

    /**
     * toast
     */
    private Toast toast;

    /**
     * Reuses one Toast built on the application context, so a second message replaces the text of
     * the first instead of queuing another toast.
     */
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    @Override
    protected void onStart() {
        StoreLogger.logDebug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        StoreLogger.logDebug(TAG, "onResume");
        super.onResume();
        // Same forwarding condition as onCreate; on that path audioManager was never assigned, so
        // requesting focus must be skipped.
        if (DemoUtil.isDemoMode() && DemoVideoApplication.getInstance().demoVideoInstalled) {
            return;
        }
        // The result of the focus request is not used; playback goes on whether or not focus is
        // granted.
        requestAudioFocus();
        // If the app may not run in the background, VideoUtil resets its permission state.
        if (!VideoUtil.isBackgroundAllowed(getApplicationContext(), getPackageName())) {
            VideoUtil.resetPermissionState(getApplicationContext(), getPackageName());
        }

    }

    @Override
    protected void onPause() {
        StoreLogger.logDebug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        StoreLogger.logDebug(TAG, "onStop");
        super.onStop();
        if (DemoUtil.isDemoMode() && DemoVideoApplication.getInstance().demoVideoInstalled) {
            return;
        }
        // Focus is given up whenever the activity stops being visible and requested again in
        // onResume.
        abandonAudioFocus();
    }


    @Override
    public void finish() {
        StoreLogger.logDebug(TAG, "finish");
        finishing = true;
        if (!vivoDemoLaunched && VideoUtil.isDemoRunning) {
            launchVivoDemo();
            vivoDemoLaunched = true;
        }

        super.finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onDestroy() {
        StoreLogger.logDebug(TAG, "onDestroy");
        super.onDestroy();
        // A tip or permission dialog still showing goes with the activity.
        if (permissionDialog != null) permissionDialog.dismiss();
        if (reportDialog != null) reportDialog.dismiss();
        // On the forwarding path nothing below was created or registered, so teardown stops here.
        if (DemoUtil.isDemoMode() && DemoVideoApplication.getInstance().demoVideoInstalled) {
            return;
        }
        if (player != null) {
            player.release();
        }
        if (notifyView != null) {
            notifyView.release();
        }
        if (handler != null) {
            // Drops pending play and dismiss messages so none reaches the activity after it is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        StatsReporter.getInstance().setRouseLogo("1");
        // Failures while unregistering are only logged, so the EventBus unregister below still
        // runs.
        try {
            unregisterListeners();
            VideoUtil.isDemoRunning = false;
            ServiceUtil.updateEventTime();
        } catch (Exception e) {
            StoreLogger.logDebug(TAG, "onDestroy exception " + e.toString());
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 在线更新 播放文件下载进度回调
     * @param event 当前下载的进度
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoZipProgressEvent event) {
        // Delivered on the main thread, so the progress can go straight to the view.
        StoreLogger.logDebug(TAG, "onEvent VideoZipProgressEvent");
        if (notifyView != null) {
            notifyView.setNotifyText(event.progress);
        }
    }

    /**
     * apk安装完成事件
     * @param event 安装完成事件
     * */
    @Subscribe
    public void onEvent(ApkInstalledEvent event) {
        // Subscribed only for logging; with no thread mode it runs on the posting thread.
        StoreLogger.logDebug(TAG, "onEvent ApkInstalledEvent");
    }

    /**
     * 在线更新，视频压缩包下载完成
     * @param event 视频包下载完成事件
     * */
    @Subscribe
    public void onEvent(VideoDownloadedEvent event) {
        // No thread mode is given, so this runs on the posting thread; the handler moves playback
        // onto the main looper. Without accepted permission the download is ignored here and
        // playback waits for onPermissionAccept.
        StoreLogger.logDebug(TAG, "onEvent videoDownloadedEvent");
        if (SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
            videoPath = VideoUtil.getDemoVideoPath();
            VideoUtil.demoFiles = VideoUtil.loadDemoFiles();
            handler.sendEmptyMessageDelayed(MSG_INIT_DEMO_VIDEO, 1);
            ServiceUtil.resetVideoMonitor();
        }
    }

    /**
     * 停止播放视频事件
     * @param event 事件
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopVideoEvent event) {
        // A stop request always closes the activity, with or without the hand-off.
        StoreLogger.logDebug(TAG, "onEvent StopVideoEvent");
        // The low-battery tip takes precedence when both flags are set. The launchDemo flag alone
        // decides whether the demo app hand-off happens.
        if(event.isLowBattery()){
            showToast(getString(R.string.finish_video_tip_for_low_battery));
        }else if(event.isHighTemperature()){
            showToast(getString(R.string.finish_video_tip_for_high_temperature));
        }
        if(event.shouldLaunchDemo()){
            finish();
        }else{
            finishSilently();
        }
    }

    /**
     * Plays only when a path is known and loadDemoFiles returns more than two entries; a path with
     * exactly two files falls to the else branch, which starts the notify animation and asks for a
     * video package update. On the play path a prepare failure shows the animation, and the update
     * check and use-time accounting run in either case.
     */
    private void playVideo() {
        StoreLogger.logDebug(TAG, "mVideoPath =" + videoPath);
        if (videoPath != null && !videoPath.equals("") && VideoUtil.loadDemoFiles().size() > 2) {
            try {
                // Builds a progressive source over a default data source for the local path; with
                // playWhenReady set in onCreate, prepare starts playback.
                ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(
                        new DefaultDataSourceFactory(this, "Exoplayer-local"));
                Uri uri = Uri.parse(videoPath);
                player.prepare(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)));
            } catch (Exception e) {
                //播放出错显示动画
                showNotify();
                StoreLogger.logDebug(TAG, "play exception e:" + e.toString());
            }
            //检测是否有更新压缩文件
            ServiceUtil.autoCheckUpdate();
            DemoVideoApplication.getInstance().applyUseTime();
        } else {
            showNotify();
            ServiceUtil.checkVideoZipUpdate();
        }
    }

    /**
     * 显示提示动画
     **/
    private void showNotify() {
        StoreLogger.logDebug(TAG, "==showNotify==");
        if (notifyView != null) {
            notifyView.startNotifyAnimation();
        }
    }

    /**
     * 设置窗口保持屏幕常亮
     */
    private void keepScreenOn() {
        // ORs FLAG_KEEP_SCREEN_ON into the window's current attributes; the surface holder in
        // onCreate also asks to keep the screen on.
        Window window = getWindow();
        window.getAttributes().flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    /**
     * 请求音频焦点
     */
    private boolean requestAudioFocus() {
        // Requests lasting focus on the music stream with this activity as listener; returns true
        // only for AUDIOFOCUS_REQUEST_GRANTED.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            StoreLogger.logDebug(TAG, "getAudioFocus success!");
            return true;
        } else {
            StoreLogger.logDebug(TAG, "getAudioFocus failed,code:" + result);
            return false;
        }
    }

    private void abandonAudioFocus() {
        // The null check covers an activity whose onCreate never reached the setup that assigns
        // audioManager.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {//短暂性丢失焦点    如来电
            StoreLogger.logDebug(TAG, "short loss");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {  //获取焦点
            StoreLogger.logDebug(TAG, "gain");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {//失去焦点          如第三方音乐播放器播放，打开其他视频APP
            abandonAudioFocus();
            StoreLogger.logDebug(TAG, "loss");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        StoreLogger.logDebug(TAG, "dispatchKeyEvent = " + event.getKeyCode());
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (SystemClock.elapsedRealtime() - lastVolumeDownTime < 500) {
                openReportActivity();
            } else {
                lastVolumeDownTime = SystemClock.elapsedRealtime();
            }
            return true;
        } else {
            // Volume keys, Enter, F1 and F2, and volume-down releases, return false without
            // calling super. Any other key, on press or release, stops input monitoring and
            // finishes; a release after a press calls finish again, but vivoDemoLaunched blocks a
            // second launch.
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                    && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_F1
                    && keyCode != KeyEvent.KEYCODE_F2) {
                // 监听所有按键
                ServiceUtil.stopMonitorInput();
                finish();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.elapsedRealtime();
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A lastMoveY of 0 is treated as unset, so the first move seeds it; upward moves keep
            // updating it, so only a downward step over 10 px ends the activity.
            if (lastMoveY == 0) {
                lastMoveY = event.getY();
            }
            float moveY = event.getY();
            if ((moveY - lastMoveY) > 10) {
               if (!finishing) {
                   finish();
                   VcodeUtils.emptyReport("98|10001");
                   ServiceUtil.stopMonitorInput();
               }
            } else {
                lastMoveY = event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (!finishing) {
                float upX = event.getX();
                float upY = event.getY();
                StoreLogger.logDebug(TAG, "Math.abs(upX - downX) / Math.abs(upY - downY) = "
                        + Math.abs(upX - downX) / Math.abs(upY - downY));
                // An upward swipe needs more than 300 px of travel, horizontal drift under half
                // the vertical, and under 500 ms: down at (500, 1500) and up at (550, 1100) 300 ms
                // later gives 400 px and 50 / 400 = 0.125, so the report opens.
                if (downY - upY > 300 && (Math.abs(upX - downX) / Math.abs(upY - downY) < 0.5f)
                        && (SystemClock.elapsedRealtime() - downTime < 500)) {
                    openReportActivity();
                } else if (!finishing) {
                    finish();
                    VcodeUtils.emptyReport("98|10001");
                    ServiceUtil.stopMonitorInput();
                }
            }
        }
        return true;
    }


    /**
     * Starts the report screen and leaves through finishSilently, so no demo app is launched on
     * top of it.
     */
    private void openReportActivity() {
        Intent intent = new Intent(this, ReportActivity.class);
        startActivity(intent);
        finishSilently();
    }

    /**
     * Shows at most one tip per start, and each tip only while its preference flag is unset; the
     * flag is written before the dialog appears, so even an auto-dismissed tip is not shown again.
     * Demo mode gets the report tip and an update check, other modes the protect tip; both close
     * themselves after REPORT_TIP_SHOW_TIME.
     */
    private void showReportTipDialogs() {
        if (DemoUtil.isDemoMode()
                && !SharedPrefsHelper.getInstance().getBoolean("sp_demo_report_report_tip_shown", false)) {
            SharedPrefsHelper.getInstance().putValue("sp_demo_report_report_tip_shown", true);
            StoreLogger.logDebug(TAG, "showReportTipDialog");
            ServiceUtil.checkUpdate();
            reportDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_report_tip_title)
                    .setMessage(R.string.dialog_report_tip_content)
                    .setNegativeButton(R.string.dialog_report_tip_negative, (dialogInterface, i)
                            -> onReportTipNegative(dialogInterface, i))
                    .setPositiveButton(R.string.dialog_report_tip_positive, (dialogInterface, i)
                            -> onReportTipPositive(dialogInterface, i))
                    .setOnCancelListener(dialogInterface -> onReportTipCancel(dialogInterface))
                    .create();
            reportDialog.setCanceledOnTouchOutside(true);
            reportDialog.show();
            if (handler != null) {
                // Clears any earlier pending dismiss so only the latest 15 s timer applies.
                handler.removeMessages(MSG_DISMISS_REPORT_TIP);
                handler.sendEmptyMessageDelayed(MSG_DISMISS_REPORT_TIP, REPORT_TIP_SHOW_TIME);
            }
        } else if (!DemoUtil.isDemoMode()
                && !SharedPrefsHelper.getInstance().getBoolean("sp_demo_mode_report_tip_shown", false)) {
            SharedPrefsHelper.getInstance().putValue("sp_demo_mode_report_tip_shown", true);
            reportDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_protect_tip_title)
                    .setMessage(R.string.dialog_protect_tip_content)
                    .setPositiveButton(R.string.dialog_protect_tip_positive, (dialogInterface, i)
                            -> onProtectTipPositive(dialogInterface, i))
                    .create();
            // The protect tip has no cancel listener, so touching outside only closes it.
            reportDialog.setCanceledOnTouchOutside(true);
            reportDialog.show();
            if (handler != null) {
                handler.removeMessages(MSG_DISMISS_REPORT_TIP);
                handler.sendEmptyMessageDelayed(MSG_DISMISS_REPORT_TIP, REPORT_TIP_SHOW_TIME);
            }
        }
    }

    /**
     * Closing the report tip by declining or cancelling stops input monitoring; accepting does the
     * same and also opens the report screen.
     */
    private static void onReportTipNegative(DialogInterface dialogInterface, int i) {
        ServiceUtil.stopMonitorInput();
        dialogInterface.dismiss();
    }

    private void onReportTipPositive(DialogInterface dialogInterface, int i) {
        ServiceUtil.stopMonitorInput();
        dialogInterface.dismiss();
        this.openReportActivity();
    }

    private static void onReportTipCancel(DialogInterface dialogInterface) {
        ServiceUtil.stopMonitorInput();
    }

    private static void onProtectTipPositive(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
    
    /**
     * Bypasses the overridden finish(), so no demo app is launched and finishing stays unchanged;
     * the transition is suppressed as in finish().
     */
    private void finishSilently() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 注册监听者
     */
    private void registerListeners() {
        IntentFilter intentFilter = new IntentFilter();
        //监听感兴趣的系统广播
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.cn.google.AlertClock.ALARM_ALERT_begin");
        // The priority only affects the order of delivery for ordered broadcasts.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(screenReceiver, intentFilter);
        // 监听来电等
        telephonyManager =
                (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        // If the telephony service is unavailable, incoming calls do not end the activity.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        receiversRegistered = true;
    }

    /**
     * 解除监听
     */
    private void unregisterListeners() {
        // The references are nulled and the flag cleared, so a second call does nothing.
        if (receiversRegistered) {
            unregisterReceiver(screenReceiver);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
            phoneStateListener = null;
            screenReceiver = null;
            receiversRegistered = false;
        }
    }

    /**
     * Looks the demo app up again on every call and starts its activity in a new task, clearing
     * anything above an existing instance, with the extra fromDemoVideo set to true.
     */
    public void launchVivoDemo() {
        StoreLogger.logDebug(TAG, "startVivoDemo");
        if (!findDemoApp(this)) {
            StoreLogger.logDebug(TAG, "startVivoDemo, Demo app not found, return");
            return;
        }
        if (demoAppPackage != null && demoAppActivity != null) {
            StoreLogger.logDebug(TAG, "startVivoDemo , mDemoAppPackage: " + demoAppPackage
                    + ",mDemoAppActivity: " + demoAppActivity);
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(demoAppPackage, demoAppActivity);
            intent.setComponent(cn);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("fromDemoVideo", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Resets both fields, then takes the first installed package whose name contains the fixed
     * prefix; the returned order decides which one wins if several match. A name ending in x23
     * gets .activity.DemoAppMainActivity, any other gets .DemoAppActivity, e.g.
     * com.android.newfeaturedemo.abc gives com.android.newfeaturedemo.abc.DemoAppActivity.
     */
    private boolean findDemoApp(Context context) {
        demoAppPackage = null;
        demoAppActivity = null;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); ++i) {
                if (packageInfoList.get(i).packageName.contains("com.android.newfeaturedemo.")) {
                    demoAppPackage = packageInfoList.get(i).packageName;
                    if (demoAppPackage.endsWith("x23")) {
                        demoAppActivity = demoAppPackage + ".activity.DemoAppMainActivity";
                    } else {
                        demoAppActivity = demoAppPackage + ".DemoAppActivity";
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-static inner class, so it holds a reference to this activity; handleMessage forwards
     * every message to handleActivityMessage.
     */
    public class ActivityHandler extends StaticHandler<DemoVideoPreActivity> {
        public ActivityHandler(DemoVideoPreActivity targetObject, Looper looper) {
            super(targetObject, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleActivityMessage(msg);
        }
    }

}
