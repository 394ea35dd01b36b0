package com.telrinex.nativeviews;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

/**
 * ItemDecoration whose drawables may animate. AnimatedDecorRecyclerView hands itself in as their
 * callback, so their invalidations reach it. Subclasses draw the drawables.
 */
public class AnimatedItemDecoration extends RecyclerView.ItemDecoration {
    protected final Drawable[] mDrawables;

    public AnimatedItemDecoration(Drawable... drawables) {
        this.mDrawables = drawables;
    }

    /**
     * null unhooks every drawable.
     */
    public void setCallback(Drawable.Callback callback) {
        for (Drawable drawable : mDrawables) {
            drawable.setCallback(callback);
        }
    }

    public boolean verifyDrawable(Drawable who) {
        for (Drawable drawable : mDrawables) {
            if (drawable == who) {
                return true;
            }
        }
        return false;
    }
}
