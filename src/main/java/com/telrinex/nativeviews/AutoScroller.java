/*
 * Runs a repeating scroll loop on a Handler, passing the current step for each axis to the
 * listener every 16 ms until both steps are zero. startAutoScroll sets an axis from a gravity, and
 * stopAutoScroll clears axes by gravity mask; the loop flag drops when both are cleared, and the
 * next queued tick then does nothing.
 */
package com.telrinex.nativeviews;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

class AutoScroller {
    public static final int AutoScrollTime = 16;
    public static final int ScrollStepDp = 6;
    private int mCurrentStepX;
    private int mCurrentStepY;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    private Handler mHandler = new Handler();
    private AutoScrollListener mListener;
    private boolean mIsAutoScrolling;
    private boolean mInTick;
    private int mScrollStepPx;

    public AutoScroller(Context context, AutoScrollListener listener) {
        this.mListener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0 the step is 12 px per tick; the cast drops any fractional pixel.
        this.mScrollStepPx = (int) (ScrollStepDp * density);
    }

    public boolean isAutoScrolling() {
        return mIsAutoScrolling;
    }

    public void stopAutoScroll(int direction) {
        if ((direction & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
            this.mCurrentStepX = 0;
        }
        if ((direction & Gravity.VERTICAL_GRAVITY_MASK) != 0) {
            this.mCurrentStepY = 0;
        }
        if (mCurrentStepX == 0 && mCurrentStepY == 0) {
            mIsAutoScrolling = false;
        }
    }

    public void startAutoScroll(int direction) {
        // Gravity values other than these four leave both steps unchanged.
        switch (direction) {
            case Gravity.LEFT:
                this.mCurrentStepX = -this.mScrollStepPx;
                break;
            case Gravity.RIGHT:
                this.mCurrentStepX = this.mScrollStepPx;
                break;
            case Gravity.TOP:
                mCurrentStepY = -mScrollStepPx;
                break;
            case Gravity.BOTTOM:
                mCurrentStepY = mScrollStepPx;
                break;
        }

        if (!mIsAutoScrolling) {
            startAutoScroll();
        }
    }

    private void startAutoScroll() {
        if (mCurrentStepX == 0 && mCurrentStepY == 0) {
            return;
        }
        mIsAutoScrolling = true;
        // Started from within a tick, as when one axis stops and the other starts, the tick posts
        // the next one itself.
        if (mInTick) {
            return;
        }
        // A tick still queued from a stopped loop would run beside the new one.
        mHandler.removeCallbacksAndMessages(null);
        autoScroll();
    }

    private void autoScroll() {
        if (mIsAutoScrolling) {
            // Marks the listener call, so a startAutoScroll made inside it skips posting and this
            // tick stays the only source of the next one.
            mInTick = true;
            mListener.onAutoScrollPositionBy(mCurrentStepX, mCurrentStepY);
            mInTick = false;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    autoScroll();
                }
            }, AutoScrollTime);
        }
    }

    interface AutoScrollListener {
        void onAutoScrollPositionBy(int dx, int dy);
    }
}
