/*
 * Provides a text view that acts as a button: its background and content dim to half opacity while
 * pressed and whenever it is marked unclickable. The three shorter constructors chain into the
 * four-argument one, passing null attributes and zero style values.
 */
package com.vivo.demovideo.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextButtonView extends TextView {
    private boolean clickable = true;

    public TextButtonView(Context context, AttributeSet attrs, int defStyle, int style) {
        super(context, attrs, defStyle, style);
    }

    public TextButtonView(Context context) {
        this(context, null);
    }

    public TextButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextButtonView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * mutate() gives this view its own drawable state, so the alpha change doesn't reach other
     * views that share the same background resource. A background must be set. Only the flag and
     * the appearance change; touches still reach the base class.
     */
    public void setViewClickable(boolean clickable) {
        this.clickable = clickable;
        if (this.clickable) {
            getBackground().mutate().setAlpha(255);
            setAlpha(1.0f);
        } else {
            getBackground().mutate().setAlpha(127);
            setAlpha(0.5f);
        }

    }

    public boolean getViewClickable() {
        return this.clickable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the flag is off, the press dimming is skipped, so the view stays at the half
        // opacity set by setViewClickable.
        if (!clickable) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getBackground().mutate().setAlpha(127);
                setAlpha(0.5f);
                break;
            // Releasing or cancelling a touch restores full opacity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getBackground().mutate().setAlpha(255);
                setAlpha(1.0f);
                break;
        }

        return super.onTouchEvent(event);
    }
}
