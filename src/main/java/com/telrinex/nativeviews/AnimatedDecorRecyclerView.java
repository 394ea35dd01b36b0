/*
 * Keeps the RecyclerView decorations that are AnimatedItemDecoration instances in a side list.
 * Adding one registers this view through setCallback, removing it clears that callback, and
 * verifyDrawable checks the list after the superclass check.
 */
package com.telrinex.nativeviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class AnimatedDecorRecyclerView extends RecyclerView {
    /**
     * Filled only through addItemDecoration and emptied only through removeItemDecoration; each
     * add call appends one entry and each remove drops one.
     */
    private List<AnimatedItemDecoration> mAnimatedItemDecorations;

    public AnimatedDecorRecyclerView(Context context) {
        super(context);
        mAnimatedItemDecorations = new ArrayList<>();
    }

    public AnimatedDecorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimatedItemDecorations = new ArrayList<>();
    }

    public AnimatedDecorRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAnimatedItemDecorations = new ArrayList<>();
    }

    /**
     * RecyclerView's one-argument addItemDecoration forwards here with index -1, so both forms
     * register the callback.
     */
    @Override
    public void addItemDecoration(ItemDecoration decor, int index) {
        super.addItemDecoration(decor, index);
        if (decor instanceof AnimatedItemDecoration) {
            final AnimatedItemDecoration animatedItemDecoration = (AnimatedItemDecoration) decor;
            mAnimatedItemDecorations.add(animatedItemDecoration);
            animatedItemDecoration.setCallback(this);
        }
    }

    @Override
    public void removeItemDecoration(ItemDecoration decor) {
        super.removeItemDecoration(decor);
        if (decor instanceof AnimatedItemDecoration) {
            final AnimatedItemDecoration animatedItemDecoration = (AnimatedItemDecoration) decor;
            mAnimatedItemDecorations.remove(animatedItemDecoration);
            animatedItemDecoration.setCallback(null);
        }
    }

    /**
     * Android asks this before invalidating or scheduling a drawable, so returning true for a
     * decoration's drawable lets it redraw on this view; with an empty list the superclass answer
     * stands.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        if (super.verifyDrawable(who)) {
            return true;
        }

        for (AnimatedItemDecoration drawableItemDecoration : mAnimatedItemDecorations) {
            if (drawableItemDecoration.verifyDrawable(who)) {
                return true;
            }
        }

        return false;
    }
}
