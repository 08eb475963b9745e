/*
 * Pins every page in place with no added effect, so paging swaps pages without sliding.
 */
package com.vivo.demovideo.store.pager;

import android.view.View;

public class FixedPageTransformer extends BasePageTransformer {
    @Override
    protected void transformView(View view, float position) {
    }

    @Override
    public boolean isFixedPosition() {
        return true;
    }
}
