/*
 * Draws a spinner of eight circles on a ring, each shrinking and fading then growing back, with
 * circles offset one eighth of a cycle from each other. A one-second ValueAnimator repeats forever
 * over 0..1000; each update fills scales and alphas and calls postInvalidate, and onDraw places
 * and draws the circles from those arrays. The constructor starts the animation, and attaching or
 * becoming visible restarts it, while detaching or becoming GONE or INVISIBLE cancels it.
 */
package com.vivo.demovideo.store.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vivo.demovideo.store.util.StoreLogger;

public class LoadingView extends View {

    /**
     * One slot per circle, written by the update listener and read by onDraw.
     */
    float[] scales = new float[8];
    int[] alphas = new int[8];
    private Paint paint = new Paint();
    private ValueAnimator animator = null;

    /**
     * Used only until onMeasure overwrites them with the measured size.
     */
    private int width = 150;
    private int height = 150;

    public LoadingView(Context context) {
        this(context,null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context,attrs,defStyleAttr,0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        animator = ValueAnimator.ofInt(0, 1000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = ((Integer)animation.getAnimatedValue()).intValue();
                for(int i = 0; i< 8; i++) {
                    // Circle i lags by i*125 units; a negative phase wraps, e.g. progress 100 with
                    // i=2 gives -150, then 850.
                    int offSetProgress = progress - (i * 125);
                    if(offSetProgress < 0) {
                        offSetProgress += 1000;
                    }
                    // The first half shrinks scale from 1.0 to 0.4 and alpha from 255 to 77, and
                    // the second half reverses it, meeting at 500; e.g. phase 250 gives scale 0.7
                    // and alpha 166.
                    if(offSetProgress <= 500) {
                        scales[i] = 1.0f - (0.6f * (offSetProgress * 1.0f / 500));
                        alphas[i] = 255 - (int)(178 *(offSetProgress * 1.0f / 500));
                    } else {
                        offSetProgress -= 500;
                        scales[i] = 0.4f + ((0.6f) * (offSetProgress * 1.0f / 500));
                        alphas[i] = 77 + (int)(178 *(offSetProgress * 1.0f / 500));
                    }
                }
                postInvalidate();
            }
        });

        startLoading();
    }

    public void startLoading() {
        StoreLogger.logDebug("LoadingView","==startLoading==");
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void stopLoading() {
        StoreLogger.logDebug("LoadingView","==stopLoading==");
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    // The animation repeats forever, so it runs only while the view is in a window.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The orbit radius is half the width minus one circle radius so circles stay inside the
        // width; width 150 gives radius 15 and orbit 60.
        float circleRadius = width / 10.0f;

        for (int i = 0; i < 8; i++) {
            canvas.save();

            // The angle is i*PI/4, so the eight circles sit 45 degrees apart; translating before
            // scaling makes each circle shrink about its own center.
            OrbitPoint orbitPoint = computeOrbitPoint(width, height, width / 2.0f - circleRadius , 2.0 * (i * (Math.PI / 8)));
            //为每一个圈圈设定一个位置
            canvas.translate(orbitPoint.x, orbitPoint.y);

            //缩放画布
            canvas.scale(scales[i], scales[i]);
            //设置当前圈圈的透明度
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, circleRadius, paint);

            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for exact and at-most specs and 0 when unspecified.
        width = this.getDefaultSize(0, widthMeasureSpec);
        height = this.getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            stopLoading();
        } else {
            startLoading();
        }
    }

    OrbitPoint computeOrbitPoint (
            final int viewWidth,
            final int viewHeight,
            final float radius,
            final double radian) {
        // viewWidth / 2 is integer division, so an odd size puts the center half a pixel left or
        // up, e.g. 151 gives 75.
        float x = (float) (viewWidth / 2 + Math.cos(radian) * radius);
        float y = (float) (viewHeight / 2 + Math.sin(radian) * radius);
        return new OrbitPoint(x, y);
    }

    static final class OrbitPoint {
        float x, y;
        OrbitPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
