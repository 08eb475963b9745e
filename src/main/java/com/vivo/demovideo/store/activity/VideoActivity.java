/*
 * Runs an unattended full-screen demo loop: an ExoPlayer video on a SurfaceView alternates with a
 * ViewPager of picture pages, and every timed step is a message on one main-looper handler.
 * Surface creation sends message 2, which prepares the video. When playback ends, message 2 is
 * rescheduled for the next multiple of VideoUtil.maxDurationMs on the demo clock, and every fourth
 * message 2 since the last reset switches to the picture pages instead. Messages 3, 4 and 2 then
 * advance the pages, reset them and bring the video back. Keys, touches, the home key, screen-off,
 * the alarm action and a ringing call end the loop through finish(), which launches an installed
 * demo app once, while the report gesture, recent apps and low-battery or high-temperature stops
 * use finishSilently().
 */
package com.vivo.demovideo.store.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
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
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.model.ApkInstalledEvent;
import com.vivo.demovideo.store.model.VideoDownloadedEvent;
import com.vivo.demovideo.store.model.StopVideoEvent;
import com.vivo.demovideo.store.model.VideoZipProgressEvent;
import com.vivo.demovideo.store.pager.ImageFragment;
import com.vivo.demovideo.store.pager.SpeedScroller;
import com.vivo.demovideo.store.util.DemoUtil;
import com.vivo.demovideo.store.util.DeviceUtil;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.SharedPrefsHelper;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.demovideo.store.util.VcodeUtils;
import com.vivo.demovideo.store.util.VideoUtil;
import com.vivo.demovideo.store.util.StatsReporter;
import com.vivo.demovideo.store.widget.NotifyView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own audio-focus listener and as the touch listener for the container, video surface
 * and cover view, so all three share one set of gesture fields.
 */
public class VideoActivity extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener, View.OnTouchListener {

    private static final String TAG = "VideoActivity";
    /**
     * Bound to the main looper; messages 2 to 5 and the delayed resetPhone runnable all go through
     * it, so onDestroy can cancel every pending step with one call.
     */
    private VideoHandler handler;
    private ArrayList<ImageFragment> fragments;
    public ViewPager viewPager;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private SimpleExoPlayer player;
    private RelativeLayout videoContainer;
    private SurfaceView surfaceView;
    private NotifyView notifyView;
    private RelativeLayout showLayout;
    private String videoPath;
    /**
     * Lets unregisterListeners release the receiver and phone listener only after
     * registerListeners has run, and only once.
     */
    private boolean receiversRegistered = false;
    /**
     * Counts type-2 messages since the last switch to picture pages; values 0 to 2 play the video,
     * and the next message resets it to 0 and shows the pictures.
     */
    private int retryCount = 0;
    /**
     * Derived from the demo clock in onCreate, but it is incremented before each use, so the first
     * picture switch uses the transformer after the computed one.
     */
    private int transformerIndex = 0;
    public int pageIndex = 0;
    /**
     * Time of the previous volume-down press, used to detect a second press within 500 ms.
     */
    private long lastKeyTime = 0;
    private Toast toast;
    /**
     * Set by finish(); keeps onTouch from calling finish() again for later events of the same
     * gesture.
     */
    private boolean finishing = false;
    private long touchDownTime = 0;
    private float downX = 0;
    private float downY = 0;
    /**
     * Y of the previous ACTION_MOVE point; 0 means no move has been seen, so the first move only
     * records its position.
     */
    private float moveStartY = 0;
    /**
     * Keeps launchDemoApp to at most one call, even when finish() is reached from several sources.
     */
    private boolean demoLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StoreLogger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Registration comes before the StopVideoEvent posted later in onCreate, so this
        // activity's own subscriber receives that event as well.
        EventBus.getDefault().register(this);
        if (DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        VideoUtil.isVideoActivityAlive = true;
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_auto_video);
        handler = new VideoHandler(this, getMainLooper());

        // The transformer changes once every three video lengths of the demo clock. For example,
        // with maxDurationMs 10000, a clock of 65000 and four transformers, 65000 / 30000 is 2,
        // and 2 % 4 gives index 2.
        transformerIndex = (int) (VideoUtil.getDemoCurrentTime() / (VideoUtil.maxDurationMs * 3) % VideoUtil.pageTransformers.length);

        videoPath = VideoUtil.getDemoVideoPath();
        // The file list must be loaded here because the fragments and the scroller duration below
        // both read its size.
        VideoUtil.demoFiles = VideoUtil.loadDemoFiles();
        videoContainer = findViewById(R.id.video_view_activity);
        // The container, the video surface and the cover view all send touches to onTouch, so a
        // touch on any of them can close the loop or open the report.
        videoContainer.setOnTouchListener(this);
        surfaceView = findViewById(R.id.video_view);
        surfaceView.setOnTouchListener(this);
        notifyView = findViewById(R.id.notify_view);
        findViewById(R.id.cover_view).setOnTouchListener(this);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        keepScreenOn();
        registerListeners();

        player = new SimpleExoPlayer.Builder(this).build();
        // Set once, so each later prepare in playVideo starts playback as soon as the source is
        // ready.
        player.setPlayWhenReady(true);

        player.addListener(new Player.EventListener() {

            @Override
            public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
                StoreLogger.logDebug(TAG, "onPlayerStateChanged playWhenReady = " + playWhenReady + ", state = " + playbackState);
                // 4: playback ended
                if (playbackState == Player.STATE_ENDED) {

                    // The StopVideoEvent handler below shows a tip and closes the activity when its
                    // flags are set, so no replay is scheduled in that case.
                    if (ServiceUtil.isLowBattery() || ServiceUtil.isHighTemperature()) {
                        // The flags are read again to build the event; because that handler uses
                        // finishSilently, the demo app is not launched on this path.
                        EventBus.getDefault().post(new StopVideoEvent(false, ServiceUtil.isLowBattery(), ServiceUtil.isHighTemperature()));
                    } else {
                        VideoUtil.sendDemoBroadcast(4);
                        // Waits until the next multiple of maxDurationMs on the demo clock. For
                        // example, with maxDurationMs 30500 and a clock of 100000, 100000 % 30500
                        // is 8500, so the replay comes 22000 ms later.
                        handler.sendEmptyMessageDelayed(2, VideoUtil.maxDurationMs - VideoUtil.getDemoCurrentTime() % VideoUtil.maxDurationMs);
                        ServiceUtil.resetVideoMonitor();
                    }
                // 3: ready to play
                } else if (playbackState == Player.STATE_READY) {
                    // The cast applies to the duration before the division, so the length is cut
                    // to whole seconds and 1500 ms are added: a 29750 ms video gives 29000 + 1500
                    // = 30500. The replay delay and the picture timings read this value.
                    VideoUtil.maxDurationMs = ((int) player.getDuration() / 1000) * 1000 + 1500;
                    // Shows the overlay layout half a second after the video becomes ready.
                    handler.sendEmptyMessageDelayed(5, 500);
                    StoreLogger.logDebug(TAG, "STATE_READY demoVideoLength = " + VideoUtil.maxDurationMs);
                }
            }
        });

        surfaceView.getHolder().setKeepScreenOn(true);
        // The surface is drawn above the window in a translucent format, so the video sits over
        // the picture pager.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                StoreLogger.logDebug(TAG, "surfaceCreated");
                // Playback starts through message 2 only once the surface exists, because the
                // player renders into it.
                handler.sendEmptyMessageDelayed(2, 1);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                StoreLogger.logDebug(TAG, "surfaceChanged width=" + width + "=height" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                StoreLogger.logDebug(TAG, "surfaceDestroyed");
            }

        });

        player.setVideoSurfaceView(surfaceView);
        showLayout = findViewById(R.id.show_view);

        fragments = new ArrayList<ImageFragment>(VideoUtil.demoFiles.size());
        for (String demoFile : VideoUtil.demoFiles) {
            // Appends one fragment per demo file in list order; the adapter hands out these same
            // instances.
            fragments.add(fragments.size(), ImageFragment.newInstance(demoFile));
        }

        VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(pagerAdapter);
        // Starts with the first transformer; switchToPicturePages later picks one by
        // transformerIndex.
        viewPager.setPageTransformer(true, VideoUtil.pageTransformers[0]);

        Interpolator periodInterp = new LinearInterpolator();
        SpeedScroller scroller = new SpeedScroller(getApplicationContext(), periodInterp);
        // Each scroll takes one share of the video length: with maxDurationMs 30500 and 7 demo
        // files, 30500 / 5 - 100 = 6000 ms. The duration is fixed here, so a later update in
        // STATE_READY does not change it.
        scroller.setDuration(VideoUtil.maxDurationMs / (VideoUtil.demoFiles.size() - 2) - 100);
        scroller.attachToPager(viewPager);

        EventBus.getDefault().post(new StopVideoEvent(false));

        ServiceUtil.resetVideoMonitor();
        if (DemoUtil.isDemoMode()) {
            // Posted through the handler, so removeCallbacksAndMessages in onDestroy drops it if
            // the activity closes within 15 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ServiceUtil.resetPhone();
                }
            }, 15 * 1000);
        }
        VideoUtil.sendDemoBroadcast(3);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        StoreLogger.logDebug(TAG, "dispatchKeyEvent = " + event.getKeyCode());
        int keyCode = event.getKeyCode();
        // A volume-down press within 500 ms of the previous one opens the report screen; a single
        // press only records its time. Both cases consume the event.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (SystemClock.elapsedRealtime() - lastKeyTime < 500) {
                openReport();
            } else {
                lastKeyTime = SystemClock.elapsedRealtime();
            }
            return true;
        }
        // These keys, including the volume-down key-up, return false without calling super, so the
        // activity neither handles them nor closes on them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_F1
                || keyCode == KeyEvent.KEYCODE_F2) {
            return false;
        }
        // Every other key starts input monitoring and ends the loop through finish(), which also
        // launches the demo app.
        ServiceUtil.startMonitorInput();
        finish();
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = SystemClock.elapsedRealtime();
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (moveStartY == 0) {
                moveStartY = event.getY();
            }
            // A downward step of more than 10 px between consecutive move events closes the loop;
            // smaller or upward steps only move the reference point.
            if ((event.getY() - moveStartY) > 10) {
                if (!finishing) {
                    finish();
                    VcodeUtils.emptyReport("98|10001");
                    ServiceUtil.startMonitorInput();
                }
            } else {
                moveStartY = event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (!finishing) {
                float upX = event.getX();
                float upY = event.getY();
                StoreLogger.logDebug(TAG, "Math.abs(upX - downX) / Math.abs(upY - downY) = " + Math.abs(upX - downX) / Math.abs(upY - downY));
                // A quick upward swipe opens the report: it must travel more than 300 px up, with
                // horizontal travel under half the vertical, in under 500 ms. For example, down at
                // (500, 1200) and up at (540, 800) after 300 ms gives 400 px and a ratio of 40 /
                // 400 = 0.1, so the report opens. A plain tap fails the distance test and closes
                // the loop.
                if (((downY - upY) > 300) && (Math.abs(upX - downX) / Math.abs(upY - downY)) < 0.5f && (SystemClock.elapsedRealtime() - touchDownTime) < 500) {
                    openReport();
                } else {
                    if (!finishing) {
                        finish();
                        VcodeUtils.emptyReport("98|10001");
                        ServiceUtil.startMonitorInput();
                    }
                }
            }
        }
        // Consuming every event keeps the following move and up events coming to this listener.
        return true;
    }

    private void openReport() {
        Intent intent = new Intent(VideoActivity.this, ReportActivity.class);
        startActivity(intent);
        // Uses finishSilently, so leaving for the report screen does not launch the demo app.
        finishSilently();
    }

    private void showToast(String message) {
        // One Toast is reused, so a second message replaces the text of the first instead of
        // queuing another toast.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * Hands out the prebuilt fragment list by position, and its count follows the list size.
     */
    private class VideoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public VideoPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void onStart() {
        StoreLogger.logDebug(TAG, "onStart");
        super.onStart();

    }

    @Override
    protected void onResume() {
        StoreLogger.logDebug(TAG, "onResume");
        // Focus is requested on every resume and abandoned in onPause; the boolean result is not
        // used here.
        this.requestAudioFocus();

        super.onResume();
        if (!VideoUtil.isBackgroundAllowed(getApplicationContext(), this.getPackageName())) {
            VideoUtil.resetPermissionState(getApplicationContext(), this.getPackageName());
        }
    }

    @Override
    protected void onPause() {
        this.abandonAudioFocus();

        StoreLogger.logDebug(TAG, "onPause");
        super.onPause();

    }

    @Override
    protected void onStop() {
        StoreLogger.logDebug(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void finish() {
        StoreLogger.logDebug(TAG, "finish");
        // The demo app is launched only the first time, and the activity then closes with no
        // transition animation. Paths that must not start the demo app call finishSilently
        // instead.
        finishing = true;
        if (!demoLaunched) {
            launchDemoApp();
            demoLaunched = true;
        }
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        if (notifyView != null) {
            notifyView.release();
        }
        StoreLogger.logDebug(TAG, "onDestroy");
        StatsReporter.getInstance().setRouseLogo("1");
        super.onDestroy();
        try {
            // Removing all handler messages keeps pending play, page and reset steps from running
            // after the player has been released above.
            handler.removeCallbacksAndMessages(null);
            unregisterListeners();
            ServiceUtil.startMonitorInput();
        } catch (Exception e) {
            // A failure here is only logged, so the alive flag and the EventBus unregister below
            // still run.
            StoreLogger.logDebug(TAG, e.toString());
        }
        VideoUtil.isVideoActivityAlive = false;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoZipProgressEvent event) {
        StoreLogger.logDebug(TAG, "onEvent VideoZipProgressEvent");
        if (notifyView != null) notifyView.setNotifyText(event.progress);
    }

    @Subscribe
    public void onEvent(ApkInstalledEvent event) {
        StoreLogger.logDebug(TAG, "onEvent ApkInstalledEvent");
    }

    /**
     * Uses the default posting thread mode, so it runs on the poster's thread; playback is passed
     * to the main looper through message 2 instead of being called directly.
     */
    @Subscribe
    public void onEvent(VideoDownloadedEvent event) {
        StoreLogger.logDebug(TAG, "onEvent videoDownloadedEvent");
        // The path and file list are reloaded only when the stored permission flag is true;
        // otherwise the event is ignored.
        if (SharedPrefsHelper.getInstance().getBoolean("sp_permission_is_accepted", false)) {
            videoPath = VideoUtil.getDemoVideoPath();
            VideoUtil.demoFiles = VideoUtil.loadDemoFiles();
            handler.sendEmptyMessageDelayed(2, 1);
            ServiceUtil.resetVideoMonitor();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopVideoEvent event) {
        StoreLogger.logDebug(TAG, "onEvent StopVideoEvent");
        // Low battery is checked first, so an event with both flags shows only the battery tip.
        // Either case closes without launching the demo app, and with neither flag nothing
        // happens.
        if (event.isLowBattery()) {
            showToast(getString(R.string.finish_video_tip_for_low_battery));
            finishSilently();
        } else if (event.isHighTemperature()) {
            showToast(getString(R.string.finish_video_tip_for_high_temperature));
            finishSilently();
        }
    }

    private void playVideo() {
        // A null or empty path, or any exception while preparing, starts the notify view animation
        // instead; no retry message is scheduled from here.
        if (videoPath != null && !videoPath.equals("")) {
            try {
                // The source is built again on every call, so a path changed by
                // VideoDownloadedEvent is picked up on the next play.
                DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, "Exoplayer-local");
                player.prepare(new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.parse(videoPath))));
            } catch (Exception e) {
                showNotifyView();
                StoreLogger.logDebug(TAG, "e:" + e.toString());
            }
        } else {
            showNotifyView();
        }
    }

    private void showNotifyView() {
        StoreLogger.logDebug(TAG, "==showNotify==");

        if (notifyView != null) {
            notifyView.startNotifyAnimation();
        }
    }

    private void keepScreenOn() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    private boolean requestAudioFocus() {
        int requestAudioFocusCode = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestAudioFocusCode == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            StoreLogger.logDebug(TAG, "getAudioFocus success!");
            return true;
        } else {
            StoreLogger.logDebug(TAG, "getAudioFocus failed,code:" + requestAudioFocusCode);
            return false;
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss abandons focus; a transient loss and a gain are only logged, and
        // this method does not pause the player.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            StoreLogger.logDebug(TAG, "short loss");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            StoreLogger.logDebug(TAG, "gain");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            this.abandonAudioFocus();
            StoreLogger.logDebug(TAG, "loss");
        }
    }

    private void finishSilently() {
        // Calls the superclass finish directly, skipping this class's finish(), so neither
        // finishing nor demoLaunched is set and the demo app is not started.
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void registerListeners() {
        // screen off, system dialog and alarm events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.cn.google.AlertClock.ALARM_ALERT_begin");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(screenReceiver, intentFilter);

        // phone state change event
        telephonyManager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Call state changes reach phoneStateListener, which closes the loop when a call
            // rings.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        receiversRegistered = true;
    }

    private void unregisterListeners() {
        if (receiversRegistered) {
            // After release the fields are set to null and the guard is cleared, so a second call
            // does nothing.
            unregisterReceiver(screenReceiver);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
            phoneStateListener = null;
            screenReceiver = null;
            receiversRegistered = false;
        }
    }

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
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS: {
                    // The reason extra chooses the exit: the home key goes through finish() and
                    // launches the demo app, recent apps closes silently, and any other reason is
                    // ignored.
                    String reason = intent.getStringExtra("reason");
                    if (reason == null) {
                        return;
                    }
                    if (reason.equals("homekey")) {
                        StoreLogger.logDebug(TAG, " destroy, reason = " + reason);
                        finish();
                    } else if (reason.equals("recentapps")) {
                        StoreLogger.logDebug(TAG, " destroy, reason = " + reason);
                        finishSilently();
                    }
                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    // Records the screen-off state in the shared VideoUtil flag before closing.
                    VideoUtil.isScreenOff = true;
                    finish();
                    break;
                }
                case "com.cn.google.AlertClock.ALARM_ALERT_begin": {
                    finish();
                    break;
                }
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            StoreLogger.logDebug(TAG, "<onCallStateChanged>: State = " + state);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                finish();
            }
        }
    };

    /**
     * Forwards each message to handleVideoMessage on the looper it was given, which onCreate sets
     * to the main looper.
     */
    public class VideoHandler extends StaticHandler<VideoActivity> {

        public VideoHandler(VideoActivity context, Looper looper) {
            super(context, looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            handleVideoMessage(msg);
        }
    }

    public void handleVideoMessage(Message msg) {
        StoreLogger.logDebug(TAG, "handleMessage=" + msg.what);
        // 2: play the video, after three tries switch to the picture pages
        if (msg.what == 2) {
            // Because message 2 is also sent after each ended playback, the video plays three
            // times and the fourth message switches to the pictures. Removing message 3 stops page
            // advances while the video is showing.
            if (retryCount <= 2) {
                retryCount++;
                surfaceView.setVisibility(View.VISIBLE);
                playVideo();
                handler.removeMessages(3);
            } else {
                retryCount = 0;
                switchToPicturePages();
            }
        // 3: show the next picture page
        } else if (msg.what == 3) {
            if (viewPager != null) {
                pageIndex++;
                // After the last page the index wraps to 0 without moving the pager or
                // rescheduling, so page advances stop until message 4 or 2 arrives.
                if (pageIndex >= fragments.size()) {
                    pageIndex = 0;
                } else {
                    viewPager.setCurrentItem(pageIndex);
                    handler.sendEmptyMessageDelayed(3, VideoUtil.maxDurationMs / (VideoUtil.demoFiles.size() - 2) + 100);
                }
            }
        // 4: go back to the first picture page
        } else if (msg.what == 4) {
            pageIndex = 0;
            viewPager.setCurrentItem(pageIndex);
        // 5: show the overlay layout
        } else if (msg.what == 5) {
            showLayout.setVisibility(View.VISIBLE);
        }
    }

    public void launchDemoApp() {
        StoreLogger.logDebug(TAG, "startAcmeDemo");
        // findDemoApp fills demoPackage and demoActivity; if no package matches, nothing is
        // launched.
        if (!findDemoApp(this)) {
            StoreLogger.logDebug(TAG, "startAcmeDemo, Demoapp not found, return");
            return;
        }

        if (demoPackage == null || demoActivity == null) {
            return;
        }
        StoreLogger.logDebug(TAG, "startAcmeDemo , mDemoAppPackage: " + demoPackage + ",mDemoAppActivity: " + demoActivity);
        Intent intent = new Intent();
        intent.setClassName(demoPackage, demoActivity);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("fromDemoVideo", true);
        // CLEAR_TOP together with SINGLE_TOP reuses a running instance of that activity, and
        // NEW_TASK starts it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private String demoPackage = null;
    private String demoActivity = null;

    private boolean findDemoApp(Context context) {
        demoPackage = null;
        demoActivity = null;
        // Scans every installed package and takes the first whose name contains the prefix. The
        // fields are cleared first, so a failed search leaves them null.
        final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).packageName.contains("com.android.newfeaturedemo.")) {
                    demoPackage = packages.get(i).packageName;
                    // Packages whose name ends in x23 use a different main activity class name.
                    if (demoPackage.endsWith("x23")) {
                        demoActivity = demoPackage + ".activity.DemoAppMainActivity";
                    } else {
                        demoActivity = demoPackage + ".DemoAppActivity";
                    }
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private void switchToPicturePages() {
        // Hides the video and moves to the next transformer, wrapping around: with index 3 and
        // four transformers it becomes 0.
        surfaceView.setVisibility(View.GONE);
        if (handler != null) {
            transformerIndex++;
            transformerIndex %= VideoUtil.pageTransformers.length;
            viewPager.setPageTransformer(true, VideoUtil.pageTransformers[transformerIndex]);
            // Pages start advancing after 300 ms, the video comes back 2000 ms before one video
            // length has passed, and message 4 returns the pager to the first page 3000 ms after
            // that length.
            handler.sendEmptyMessageDelayed(3, 300);
            handler.sendEmptyMessageDelayed(2, VideoUtil.maxDurationMs - 2000);
            handler.sendEmptyMessageDelayed(4, VideoUtil.maxDurationMs + 3000);
        }
    }
}
