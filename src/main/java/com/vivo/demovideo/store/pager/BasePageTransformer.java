/*
 * ViewPager page transformer that first resets each page's rotation, scale, pivot, translation and
 * alpha, then lets a subclass apply its own effect on that clean state. Two overridable flags let
 * subclasses hide off-screen pages and pin pages in place.
 */
package com.vivo.demovideo.store.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {
    private HashMap<View, ArrayList<Float>> valuesByView = new HashMap<>();

    @Override
    public void transformPage(View view, float position) {
        this.applyCommonTransform(view, position);
        this.transformView(view, position);
    }

    /**
     * The reset runs on every call, so a subclass only sets what it animates. Position is 0 for
     * the centred page and -1 or 1 one page width away.
     */
    protected void applyCommonTransform(View view, float position) {
        float width = view.getWidth();
        ViewPropertyHelper.setRotationX(view, 0.0F);
        ViewPropertyHelper.setRotationY(view, 0.0F);
        ViewPropertyHelper.setRotation(view, 0.0F);
        ViewPropertyHelper.setScaleX(view, 1.0F);
        ViewPropertyHelper.setScaleY(view, 1.0F);
        ViewPropertyHelper.setPivotX(view, 0.0F);
        ViewPropertyHelper.setPivotY(view, 0.0F);
        ViewPropertyHelper.setTranslationY(view, 0.0F);
        // Offsetting by -width * position holds a fixed page in place: a width of 400 at position
        // 0.5 gives -200. Other pages slide with the pager.
        ViewPropertyHelper.setTranslationX(view, this.isFixedPosition() ? -width * position : 0.0F);
        // With fading on, a page at position 0.5 stays fully opaque; alpha drops to 0 only at one
        // full page away or more.
        if (this.shouldFade()) {
            // pages outside the visible range are hidden
            ViewPropertyHelper.setAlpha(view, position <= -1.0F || position >= 1.0F ? 0.0F : 1.0F);
        } else {
            ViewPropertyHelper.setAlpha(view, 1.0F);
        }

    }

    protected boolean shouldFade() {
        return true;
    }

    protected abstract void transformView(View view, float position);

    protected boolean isFixedPosition() {
        return false;
    }
}
