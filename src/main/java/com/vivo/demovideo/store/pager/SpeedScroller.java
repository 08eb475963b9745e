/*
 * Scroller that gives every scroll a fixed duration, 2000 ms unless setDuration changes it, and
 * can install itself into a ViewPager so page changes use that speed.
 */
package com.vivo.demovideo.store.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SpeedScroller extends Scroller {
    private int duration;

    public SpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.duration = 2000;
    }

    /**
     * Applies to scrolls started afterwards; a scroll already running keeps its duration.
     */
    public void setDuration(int time) {
        this.duration = time;
    }

    /**
     * The requested duration is ignored, so the pager's computed duration is replaced by the fixed
     * one.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    // replaces the pager's internal scroller through reflection
    public void attachToPager(ViewPager pager) {
        // If the field cannot be found or set, the exception is printed and the pager keeps its
        // own scroller.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
