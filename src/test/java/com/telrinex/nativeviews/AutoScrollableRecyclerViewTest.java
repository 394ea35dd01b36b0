package com.telrinex.nativeviews;

import static com.telrinex.nativeviews.Grids.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A drag in an edge zone scrolls the grid 6dp (6 px at mdpi) every 16 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoScrollableRecyclerViewTest {
    private int mTicks;
    private boolean mDisallowed;

    private static void ticks(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * count));
    }

    @Test
    public void dragInTheBottomZoneScrollsUntilItLeavesOrTheContentEnds() {
        Activity activity = Grids.activity();
        AutoScrollableRecyclerView grid = Grids.grid(activity, new SpreadSheetLayoutManager(), rows(50, 6));
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                mDisallowed = disallow;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        parent.addView(grid);
        Grids.host(activity, parent);
        grid.setAutoScrollOffsets(50);
        grid.setAutoScrollListener(new AutoScrollableRecyclerView.AutoScrollListener() {
            public void onAutoScrolled() {
                mTicks++;
            }
        });

        grid.startDrag(100, 160);
        ticks(5);
        assertEquals(36, grid.computeVerticalScrollOffset());
        assertEquals(6, mTicks);
        grid.dragTo(100, 100);
        ticks(5);
        assertEquals(42, grid.computeVerticalScrollOffset());

        // Restarted within one tick, one loop runs on.
        grid.dragTo(100, 190);
        grid.stopDragging();
        grid.startDrag(100, 190);
        int offset = grid.computeVerticalScrollOffset();
        ticks(5);
        assertEquals(offset + 30, grid.computeVerticalScrollOffset());

        // From the bottom zone to the side zone and back, one loop runs on.
        grid.dragTo(290, 100);
        ticks(3);
        grid.dragTo(100, 190);
        ticks(2);
        offset = grid.computeVerticalScrollOffset();
        int offsetX = grid.computeHorizontalScrollOffset();
        ticks(5);
        assertEquals(offset + 30, grid.computeVerticalScrollOffset());
        assertEquals(offsetX, grid.computeHorizontalScrollOffset());

        grid.scrollBy(0, 1790 - grid.computeVerticalScrollOffset());
        ticks(10);
        assertEquals(1800, grid.computeVerticalScrollOffset());
        int ticksAtEnd = mTicks;
        ticks(5);
        assertEquals(ticksAtEnd, mTicks);
        grid.stopDragging();

        // A vertical move past half the touch slop claims the gesture from the parent.
        float halfSlop = ViewConfiguration.get(activity).getScaledTouchSlop() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        grid.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100 + halfSlop - 1, 0));
        assertFalse(mDisallowed);
        grid.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100 + halfSlop + 1, 0));
        assertTrue(mDisallowed);
    }
}
