/*
 * Draws a scan overlay made of a dimmed area around a framing rectangle, the frame outline with
 * bold corner marks, a caption under it, and a line that sweeps from the frame's top to its bottom
 * once per second, repeating. Nothing is drawn until setFraming supplies the rectangle. That call
 * builds the paths, mask rectangles and gradient from it and starts the animator. Each animator
 * update moves scanLineY and invalidates the view so onDraw repaints. stopScan cancels the
 * animator and leaves the line where it stopped.
 */
package com.vivo.demovideo.store.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.StoreLogger;

public class ScannerView extends View {

    private String titleText = getResources().getString(R.string.qr_code_scan_title);
    private final Paint framePaint = new Paint();
    private final Paint maskPaint;
    private final Paint textPaint;
    private Paint cornerPaint;
    private final Paint scanPaint;
    private Rect frame;
    private Rect leftMask;
    private Rect topMask;
    private Rect rightMask;
    private Rect bottomMask;
    private Path topLeftCorner;
    private Path bottomLeftCorner;
    private Path topRightCorner;
    private Path bottomRightCorner;
    private float scanLineY = 0.0f;
    private ValueAnimator animator;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.parseColor("#99FFFFFF"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setStrokeCap(Paint.Cap.ROUND);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.BLACK);
        // An alpha of 77 out of 255 makes the mask about 30% opaque black.
        maskPaint.setAlpha(77);
        maskPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(48);

        cornerPaint = new Paint();
        cornerPaint.setAntiAlias(true);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(8);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);

        scanPaint = new Paint();
        scanPaint.setAntiAlias(true);
        scanPaint.setStyle(Paint.Style.STROKE);
        scanPaint.setStrokeWidth(10);

    }

    public void setFraming(final Rect rect) {
        StoreLogger.logDebug("ScannerView", "setFraming  frame = " + rect);
        frame = rect;
        // The gradient spans the frame's width and is fully transparent at both edges, with the
        // partly transparent colour held from 20% to 80%, so the scan line fades out at its ends.
        // CLAMP repeats the edge colours beyond the frame.
        int color[] = {Color.parseColor("#00375FFF"), Color.parseColor("#55375FFF"), Color.parseColor("#55375FFF"), Color.parseColor("#00375FFF")};
        float colorPosition[] = {0.0f, 0.2f, 0.8f, 1.0f};
        LinearGradient shader = new LinearGradient(rect.left, 0, rect.right, 0, color, colorPosition, Shader.TileMode.CLAMP);
        scanPaint.setShader(shader);

        // Each corner mark is two strokes meeting at a corner, each 10% of that side's length. For
        // a frame (100,100,500,400), the top-left path runs from (100,130) up to (100,100) and
        // then right to (140,100).
        topLeftCorner = new Path();
        topLeftCorner.moveTo(rect.left, rect.top + 0.1f * (rect.bottom - rect.top));
        topLeftCorner.lineTo(rect.left, rect.top);
        topLeftCorner.lineTo(rect.left + 0.1f * (rect.right - rect.left), rect.top);

        bottomLeftCorner = new Path();
        bottomLeftCorner.moveTo(rect.left, rect.bottom - 0.1f * (rect.bottom - rect.top));
        bottomLeftCorner.lineTo(rect.left, rect.bottom);
        bottomLeftCorner.lineTo(rect.left + 0.1f * (rect.right - rect.left), rect.bottom);

        topRightCorner = new Path();
        topRightCorner.moveTo(rect.right - 0.1f * (rect.right - rect.left), rect.top);
        topRightCorner.lineTo(rect.right, rect.top);
        topRightCorner.lineTo(rect.right, rect.top + 0.1f * (rect.bottom - rect.top));

        bottomRightCorner = new Path();
        bottomRightCorner.moveTo(rect.right - 0.1f * (rect.right - rect.left), rect.bottom);
        bottomRightCorner.lineTo(rect.right, rect.bottom);
        bottomRightCorner.lineTo(rect.right, rect.bottom - 0.1f * (rect.bottom - rect.top));

        // The four masks tile the view around the frame: the left and right strips take the full
        // height, while the top and bottom strips cover only the frame's columns. They use
        // getWidth and getHeight as they are at this moment and are not recomputed on a later
        // resize.
        leftMask = new Rect(0, 0, rect.left, getHeight());
        topMask = new Rect(rect.left, 0, rect.right, rect.top);
        rightMask = new Rect(rect.right, 0, getWidth(), getHeight());
        bottomMask = new Rect(rect.left, rect.bottom, rect.right, getHeight());

        // Cancels any earlier sweep so that repeated calls don't leave two animators moving the
        // line and invalidating the view.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Maps the animated value from 0..1 linearly onto the frame's top..bottom. For
                // example, 0.5 on a frame spanning y 100 to 400 gives y 250.
                scanLineY = rect.top + value * (rect.bottom - rect.top);
                invalidate();
            }
        });
        animator.start();

    }

    public void stopScan() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before setFraming has run, the paths and masks don't exist yet, so drawing is skipped.
        if (frame == null) {
            return;
        }
        canvas.drawRect(leftMask, maskPaint);
        canvas.drawRect(topMask, maskPaint);
        canvas.drawRect(rightMask, maskPaint);
        canvas.drawRect(bottomMask, maskPaint);
        canvas.drawRect(frame, framePaint);
        // The caption starts 120 px left of the frame's horizontal centre, with its baseline 120
        // px below the frame's bottom edge. The offset is fixed and not measured from the text
        // width.
        canvas.drawText(titleText, frame.right / 2.0f + frame.left / 2.0f - 120, frame.bottom + 120, textPaint);

        canvas.drawPath(topLeftCorner, cornerPaint);
        canvas.drawPath(bottomLeftCorner, cornerPaint);
        canvas.drawPath(topRightCorner, cornerPaint);
        canvas.drawPath(bottomRightCorner, cornerPaint);

        canvas.drawLine(frame.left, scanLineY, frame.right, scanLineY, scanPaint);

    }

}
