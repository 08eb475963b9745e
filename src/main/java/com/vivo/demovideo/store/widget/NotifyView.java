/*
 * Shows a floating notice that bounces around inside this view's bounds. A ValueAnimator repeating
 * forever in ten-second cycles is used as a frame ticker: each update calls moveNotify, which
 * steps the inner layout by random per-axis speeds and turns it around at the margins. Starting
 * the animation makes the view visible, cancelling hides it, and each repeat calls
 * ServiceUtil.resetVideoMonitor. onMeasure supplies the bounds, and after release the animator is
 * gone, so startNotifyAnimation does nothing.
 */
package com.vivo.demovideo.store.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.ServiceUtil;
import com.vivo.demovideo.store.util.StoreLogger;

import java.util.Random;

public class NotifyView extends RelativeLayout {

    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Per-frame steps in pixels, 2 or 3 across and 2 to 6 down, so the two axes rarely bounce in
     * step.
     */
    private int stepX = 2 + new Random().nextInt(2);
    private int stepY = 2 + new Random().nextInt(5);

    private boolean movingRight = true;
    private boolean movingDown = true;

    private int containerWidth = 0;
    private int containerHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int margin = 0;

    private Context context;
    private ValueAnimator animator;
    private RelativeLayout notifyLayout;
    private TextView textView;

    public NotifyView(Context context) {
        this(context,null);
    }

    public NotifyView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public NotifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context,attrs,defStyleAttr,0);
    }

    public NotifyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_notify,this);
        notifyLayout = findViewById(R.id.notify_layout);
        notifyLayout.setOnClickListener((v) -> NotifyView.onNotifyClick(v));
        textView = findViewById(R.id.text_notify);

        // Hidden until the animation start callback shows it.
        setVisibility(GONE);
        // The animated value is never read; every frame moves by a fixed step, so speed follows
        // the frame rate.
        animator = ValueAnimator.ofFloat(0,1);
        animator.setDuration(10000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                NotifyView.this.moveNotify();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                StoreLogger.logDebug("NotifyView","onAnimationStart");
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                StoreLogger.logDebug("NotifyView","onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                StoreLogger.logDebug("NotifyView","onAnimationCancel");
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                StoreLogger.logDebug("NotifyView","onAnimationRepeat");
                // Runs once per ten-second cycle for as long as the animation runs.
                ServiceUtil.resetVideoMonitor();
            }
        });

        // 20dp gap kept from the sides and bottom; the top keeps twice that.
        margin = dpToPx(this.context,20);
    }

    private static void onNotifyClick(View v) {

        ServiceUtil.checkVideoZipUpdate();
    }

    public void setContainerSize(int width, int height) {
        this.containerHeight = height;
        this.containerWidth = width;
    }

    private void moveNotify() {
        if(notifyLayout != null) {

            // The layout size is 0 before layout, so it is read again on each frame until both
            // sides are nonzero.
            if (viewHeight == 0 || viewWidth == 0) {
                viewHeight = notifyLayout.getHeight();
                viewWidth = notifyLayout.getWidth();
                StoreLogger.logDebug("NotifyView","viewSize width = " + viewWidth + ", height = " + viewHeight);
            }

            if(movingRight) {
                offsetX += stepX;
            } else {
                offsetX -= stepX;
            }
            // The lower bound is checked first, so if the container is smaller than the view plus
            // both margins the upper clamp wins; e.g. width 1080, view 300, margin 60 keep x in
            // [60, 720].
            if(offsetX < margin) {
                offsetX = margin;
                movingRight = true;
            }
            if(offsetX > containerWidth - viewWidth - margin) {
                offsetX = containerWidth - viewWidth - margin;
                movingRight = false;
            }

            if(movingDown) {
                offsetY += stepY;
            } else {
                offsetY -= stepY;
            }
            // The vertical range is [2*margin, containerHeight - viewHeight - margin].
            if(offsetY < margin * 2) {
                offsetY = margin * 2;
                movingDown = true;
            }
            if(offsetY > containerHeight - viewHeight - margin) {
                offsetY = containerHeight - viewHeight - margin;
                movingDown = false;
            }

            notifyLayout.setX(offsetX);
            notifyLayout.setY(offsetY);
        }
    }

    public void setNotifyText(int progress) {
        if (textView != null) {
            textView.setText(context.getString(R.string.text_downloading_demo_video) + "\n"+ progress + "%");
        }
    }

    public void startNotifyAnimation() {
        StoreLogger.logDebug("NotifyView","startNotifyAnimation");
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Cancelling triggers the cancel callback, which hides the view before the animator is
     * dropped.
     */
    public void release() {
        StoreLogger.logDebug("NotifyView","release");
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest, e.g. 20dp at density 2.625 gives 53.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The whole measured size of this view is used as the bounce area.
        int containerWidth = getDefaultSize(0,widthMeasureSpec);
        int containerHeight = getDefaultSize(0,heightMeasureSpec);
        setContainerSize(containerWidth,containerHeight);

    }
}
