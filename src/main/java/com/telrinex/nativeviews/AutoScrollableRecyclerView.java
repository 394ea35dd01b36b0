/*
 * Adds edge auto-scrolling to the decoration-aware RecyclerView while a drag driven by the caller
 * is active. Callers call startDrag, then dragTo with each new point, then stopDragging; the
 * stored point is compared against per-edge offset zones, and the AutoScroller is started or
 * stopped for each axis. Each scroll tick scrolls by the step, checks the zones again and notifies
 * the optional listener, so scrolling ends once content runs out or the point leaves the zone.
 * Separately, vertical movement past half the touch slop stops the parent from intercepting
 * touches.
 */
package com.telrinex.nativeviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AutoScrollableRecyclerView extends AnimatedDecorRecyclerView {
    private AutoScroller mAutoScroller;
    private AutoScrollListener mAutoScrollListener;
    /**
     * Widths of the zones along each edge, in pixels; all are zero until set, so by default
     * auto-scroll starts only when the drag point lies outside the view.
     */
    private Rect mAutoScrollOffsets = new Rect();
    private float mDragX;
    private float mDragY;
    private DragState mDragState = DragState.DRAG_ENDED;

    private float mStartY;
    private int mTouchSlop;

    public AutoScrollableRecyclerView(Context context) {
        super(context);
        init();
    }

    public AutoScrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScrollableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mAutoScroller = new AutoScroller(getContext(), new AutoScroller.AutoScrollListener() {
            public void onAutoScrollPositionBy(int dx, int dy) {
                // The AutoScroller drives these ticks, and dragTo skips the zone check while
                // scrolling, so checking again after each step is what stops an axis once
                // canScroll fails or the point has left its zone.
                if (isDragging()) {
                    AutoScrollableRecyclerView.this.scrollBy(dx, dy);
                    AutoScrollableRecyclerView.this.updateAutoScrollState();
                    if (mAutoScrollListener != null) {
                        mAutoScrollListener.onAutoScrolled();
                    }
                    return;
                }
                // stop scrolling once the drag has ended
                AutoScrollableRecyclerView.this.mAutoScroller.stopAutoScroll(Gravity.FILL);
            }
        });
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        this.mTouchSlop = vc.getScaledTouchSlop();
    }

    public void setAutoScrollOffsets(int offset) {
        this.mAutoScrollOffsets.set(offset, offset, offset, offset);
    }

    public void setAutoScrollOffsets(Rect rect) {
        this.mAutoScrollOffsets.set(rect);
    }

    public void setAutoScrollOffsets(int left, int top, int right, int bottom) {
        this.mAutoScrollOffsets.set(left, top, right, bottom);
    }

    public Rect getAutoScrollOffsets() {
        return this.mAutoScrollOffsets;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // With a scaled touch slop of 16 px, a vertical move of more than 8 px from the
                // down point asks the parent to stop intercepting and leaves the gesture to this
                // list.
                if (Math.abs(e.getY() - mStartY) > 0.5 * mTouchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    public boolean isDragging() {
        return this.mDragState != DragState.DRAG_ENDED;
    }

    public boolean startDrag(float dragX, float dragY) {
        this.mDragState = DragState.DRAG_STARTED;
        this.mDragX = dragX;
        this.mDragY = dragY;
        // Undoes any disallow request made in onInterceptTouchEvent, so the parent may intercept
        // again during the drag.
        getParent().requestDisallowInterceptTouchEvent(false);
        updateAutoScrollState();
        return true;
    }

    public void dragTo(float dragX, float dragY) {
        if (isDragging()) {
            this.mDragState = DragState.DRAGGING;
            this.mDragX = dragX;
            this.mDragY = dragY;
            // While scrolling, each tick checks the stored point again, so only a stationary
            // scroller needs an immediate check here.
            if (!this.mAutoScroller.isAutoScrolling()) {
                updateAutoScrollState();
            }
        }
    }

    // Scrolls towards an edge while the drag point lies within that edge's offset zone
    private void updateAutoScrollState() {
        // Example: a width of 1000 and a right offset of 50 put the right zone past x 950; a point
        // at 960 starts scrolling right if content remains, otherwise the horizontal axis is
        // stopped.
        if (this.mDragX < this.mAutoScrollOffsets.left && canScrollHorizontally(-1)) {
            this.mAutoScroller.startAutoScroll(Gravity.LEFT);
        } else if (this.mDragX > getWidth() - this.mAutoScrollOffsets.right && canScrollHorizontally(1)) {
            this.mAutoScroller.startAutoScroll(Gravity.RIGHT);
        } else {
            this.mAutoScroller.stopAutoScroll(Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        if (this.mDragY < this.mAutoScrollOffsets.top && canScrollVertically(-1)) {
            this.mAutoScroller.startAutoScroll(Gravity.TOP);
        } else if (this.mDragY > getHeight() - this.mAutoScrollOffsets.bottom && canScrollVertically(1)) {
            this.mAutoScroller.startAutoScroll(Gravity.BOTTOM);
        } else {
            this.mAutoScroller.stopAutoScroll(Gravity.VERTICAL_GRAVITY_MASK);
        }
    }

    public void setAutoScrollListener(AutoScrollListener autoScrollListener) {
        this.mAutoScrollListener = autoScrollListener;
    }

    public void stopDragging() {
        if (isDragging()) {
            this.mDragState = DragState.DRAG_ENDED;
            // FILL covers both gravity masks, so both axis steps are cleared and the next queued
            // tick posts nothing further.
            this.mAutoScroller.stopAutoScroll(Gravity.FILL);
        }
    }

    private enum DragState {
        DRAG_STARTED,
        DRAGGING,
        DRAG_ENDED
    }

    public interface AutoScrollListener {
        void onAutoScrolled();
    }
}
