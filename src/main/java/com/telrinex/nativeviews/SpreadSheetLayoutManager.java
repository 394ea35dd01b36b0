/*
 * Lays out a flat adapter list as a scrollable grid in which position = row * columnCount +
 * column, sized by measured column widths and row heights. On the first real layout with no
 * children, preMeasureColumns asks the GridAdapterHelper which cells to measure, fills the column
 * width array (shared with a paired manager when it has one) and listens to it so that width
 * changes re-sum the columns and post a relayout. Each layout counts the visible rows and columns
 * from mScrollX/mScrollY, scraps the children and rebuilds them through fillGrid and fillRow,
 * while the scroll methods offset children and refill only when an edge opens up. The item add,
 * remove and update callbacks keep the row height cache, the scroll offset and the lostIndices map
 * in step, and that map translates positions during the pre-layout pass of predictive animations.
 */
package com.telrinex.nativeviews;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SpreadSheetLayoutManager extends RecyclerView.LayoutManager implements ObservableMaxSizeArray.ListChangedListener {

    /**
     * Tag for every Log call in this class.
     */
    private final String LogTag = "SpreadSheetLayoutMgr";

    /**
     * Refreshed from gridHelper at each layout and scroll request; every position/row/column
     * conversion divides by it, so it must be non-zero before any of them runs.
     */
    private int columnCount;
    /**
     * Inclusive width of the column window, lastVisibleColumn - firstVisibleColumn + 1;
     * scrollHorizontallyBy and findViewByPosition use it to index children as a row-major block.
     */
    private int visibleColumnCount;
    /**
     * Inclusive height of the row window, lastVisibleRow - firstVisibleRow + 1; scrollVerticallyBy
     * compares it with the adapter row count to refuse scrolling when every row fits.
     */
    private int visibleRowCount;
    /**
     * Pixel offset of the viewport's left edge into the content; a cell's screen x is paddingLeft
     * - mScrollX + getColumnX(column).
     */
    private int mScrollX;
    /**
     * Pixel offset of the viewport's top edge into the content; until the next real layout it
     * still counts the height of rows removed above the viewport.
     */
    private int mScrollY;
    /**
     * First and last visible columns, both inclusive, recomputed by countVisibleColumns.
     */
    private int firstVisibleColumn;
    private int lastVisibleColumn;
    /**
     * First and last visible rows, both inclusive, recomputed by countVisibleRows.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    /**
     * Deferred scroll target; -1 means none, and onLayoutChildren consumes and resets it once the
     * view has a height.
     */
    private int positionToScrollTo = -1;
    /**
     * Whether the latest onLayoutChildren pass was a pre-layout; the item change callbacks read it
     * to tell whether positions and row heights already reflect a removal.
     */
    private boolean _didPreLayout;

    /**
     * Column that takes up any width left over when all columns together are narrower than the
     * padded viewport; -1 means none.
     */
    private int stretchColumn = -1;
    /**
     * When true, the stretch column is skipped while measuring widths, and afterwards it is
     * measured exactly at its stretched width.
     */
    private boolean squashStretchedColumn;
    /**
     * Columns measured to find a row's height when rows are not fixed; null or empty means all
     * columns.
     */
    private int[] columnsToMeasure;
    /**
     * When true every row is defaultRowHeight tall, and rowHeights only tracks the number of rows.
     */
    private boolean rowHeightFixed = true;
    /**
     * Stays -1 until onAttachedToWindow fills in 40dp; it is the fixed row height and also the
     * placeholder for rows whose stored height is 0, meaning not yet measured.
     */
    private int defaultRowHeight = -1;
    /**
     * Height of removed rows above the viewport since the last real layout; taken off mScrollY and
     * reset there.
     */
    private int pixelsRemovedBefore;
    /**
     * Set while this manager scrolls horizontally, so the paired manager does not echo the scroll
     * back to it.
     */
    private boolean _scrollingHorizontally;
    /**
     * Measured width per column, possibly the same array object as the paired manager's; this
     * manager is registered as its listener.
     */
    private ObservableMaxSizeArray columnWidths;
    /**
     * Measure spec per column: AT_MOST the configured maximum, UNSPECIFIED, or EXACTLY for a
     * squashed stretch column.
     */
    private int[] columnWidthSpecs;
    /**
     * Sum of all stored column widths, recomputed in listChanged; it does not include the stretch
     * column's extra width.
     */
    private int columnWidthSum;
    /**
     * Height per row, where 0 marks a row not yet measured; its length must equal the adapter item
     * count / columnCount after each real layout.
     */
    private ObservableMaxSizeArray rowHeights;
    /**
     * Row measure spec: EXACTLY defaultRowHeight for fixed rows, otherwise UNSPECIFIED so cells
     * report their own height.
     */
    private int rowHeightSpec;
    /**
     * Supplies the column count and steers which cells are measured in preMeasureColumns; it must
     * be set before the first layout.
     */
    private GridAdapterHelper gridHelper;

    // record of row views to check if they are ready for inertial scroll
    private final SparseArray<View[]> rowLayoutCache = new SparseArray<>();
    // for negative scrolling
    private SparseIntArray appearingRowsBefore = new SparseIntArray();

    /**
     * Maximum widths in pixels keyed by column; a column without an entry is measured
     * unconstrained.
     */
    private SparseIntArray columnMaxWidths;

    /**
     * Partner manager whose column widths and horizontal scroll stay in step with this one; pair()
     * keeps the link symmetric.
     */
    private SpreadSheetLayoutManager pairedLayoutManager;
    /**
     * Host view, set only between attach and detach; listChanged and the paired scroll both
     * dereference it.
     */
    private RecyclerView recyclerView;

    /**
     * Removed position ranges recorded after a real layout, keyed by start position with the count
     * as value, sorted by key; it is null when no removal is pending, and a real layout clears it.
     */
    private SparseIntArray lostIndices;
    /**
     * Last row fillGrid fills; it goes past lastVisibleRow in a pre-layout so that rows sliding up
     * to replace removed ones already have views.
     */
    private int lastAppearingRow;

    public int getStretchColumn() {
        return stretchColumn;
    }

    public void setStretchColumn(int stretchColumn) {
        this.stretchColumn = stretchColumn;
    }

    public boolean getSquashStretchedColumn() {
        return squashStretchedColumn;
    }

    public void setSquashStretchedColumn(boolean squashStretchedColumn) {
        this.squashStretchedColumn = squashStretchedColumn;
    }

    public int[] getColumnsToMeasure() {
        return columnsToMeasure;
    }

    public void setColumnsToMeasure(int[] columnsToMeasure) {
        this.columnsToMeasure = columnsToMeasure;
    }

    public boolean isRowHeightFixed() {
        return rowHeightFixed;
    }

    public void setRowHeightFixed(boolean rowHeightFixed) {
        this.rowHeightFixed = rowHeightFixed;
    }

    public int getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public void setDefaultRowHeight(int defaultRowHeight) {
        this.defaultRowHeight = defaultRowHeight;
    }

    /**
     * Created lazily, so callers never get null.
     */
    public SparseIntArray getColumnMaxWidths() {
        if (columnMaxWidths == null) {
            columnMaxWidths = new SparseIntArray();
        }
        return columnMaxWidths;
    }

    public void setColumnMaxWidths(SparseIntArray columnMaxWidths) {
        this.columnMaxWidths = columnMaxWidths;
    }

    public SpreadSheetLayoutManager() {
        super();
        setAutoMeasureEnabled(true); // required for wrap_content row height (row views have wrap_content, but RV does have a fixed size)
    }

    /**
     * Unlinks the current partner on both sides before linking the new one both ways; passing null
     * or this only unpairs. For example, if A is paired with B and A.pair(C) runs, B loses its
     * partner and A and C point to each other.
     */
    public void pair(SpreadSheetLayoutManager slm) {
        if (pairedLayoutManager != null) {
            pairedLayoutManager.pairedLayoutManager = null;
        }
        if (slm == this || slm == null) {
            pairedLayoutManager = null;
        } else {
            pairedLayoutManager = slm;
            slm.pairedLayoutManager = this;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // Must be stored before the density lookup below, which reads resources through it.
        recyclerView = view;

        if (defaultRowHeight == -1) {
            // we havent got this from user
            // default to 40dp
            int rowHeightDp = 40;
            // Converts 40dp to pixels, rounding to nearest with + 0.5; at a density of 2.625 this
            // gives 105.
            defaultRowHeight = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    rowHeightDp,
                    recyclerView.getContext().getResources().getDisplayMetrics()
            ) + 0.5);
        }
        super.onAttachedToWindow(view);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Cleared so no stale host is kept; listChanged and paired scrolling need it again after
        // reattach.
        recyclerView = null;
        super.onDetachedFromWindow(view, recycler);
    }

    /**
     * Runs once as a pre-layout when predictive animations are on, then as the real layout; both
     * passes go through count rows, count columns, scrap, fill, and the real pass then places
     * disappearing views.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        columnCount = gridHelper.getColumnCount();
        _didPreLayout = state.isPreLayout();

        // An empty adapter leaves nothing to measure, and the position mapping would have no rows.
        if (state.getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        // After a real layout the adapter positions already reflect every removal, so the recorded
        // ranges no longer apply.
        if (!state.isPreLayout()) {
            lostIndices = null;
        }

        // Widths and heights are only measured when there are no children yet; a pre-layout at
        // that point has nothing to animate, so it stops here.
        if (getChildCount() == 0) {
            if (state.isPreLayout())
                return;

            preMeasureColumns(recycler, state);
        }

        // A scroll requested before the first measure is applied now that sizes are known, before
        // the visible window is counted from the new offsets.
        if (positionToScrollTo >= 0) {
            scrollToPosition(positionToScrollTo);
            positionToScrollTo = -1;
        }

        int fixHeight = 0;

        if (!state.isPreLayout()) {
            // revalidate row heights; the content above shrinks by the removed rows
            mScrollY -= pixelsRemovedBefore;
            pixelsRemovedBefore = 0;
            for (int i = rowHeights.getLength() - 1; i >= 0; i--) {
                if (rowHeights.isInvalid(i)) {
                   rowHeights.remove(i);
                }
            }
            assertRowHeightsLength();
        } else {
            // In a pre-layout the views of removed items are still attached; fixHeight sums the
            // heights of their distinct rows, for example 80 for two 40-pixel rows, so
            // countVisibleRows lays out that much more content to slide into view.
            HashSet<Integer> rowsToAdjust = new HashSet<>();

            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                LayoutParams lp = (LayoutParams)getChildAt(childIndex).getLayoutParams();

                if (lp.isItemRemoved()) {
                    rowsToAdjust.add(lp.row);
                }
            }

            for (Integer rowToAdjust : rowsToAdjust) {
                fixHeight += getRowHeight(rowToAdjust);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (lostIndices != null) {
            for (int s = 0; s < lostIndices.size(); s++) {
                sb.append(lostIndices.keyAt(s)).append('x').append(lostIndices.valueAt(s)).append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        // todo - could merge these methods, in particular calculateItemDecorationsForChild() should only be called once for each child.
        countVisibleRows(recycler, fixHeight);
        countVisibleColumns(true);
        // Every child goes to scrap here, so fillGrid finds no attached children to reuse in this
        // path and gets each view from the recycler.
        detachAndScrapAttachedViews(recycler);
        fillGrid(recycler, state);

        // now look at which views recycler didn't reuse; they disappear only where an animation
        // removes them, otherwise RecyclerView recycles the scrap
        if (!state.isPreLayout() && state.willRunPredictiveAnimations() && recycler.getScrapList().size() != 0) {
            List<RecyclerView.ViewHolder> scrap = recycler.getScrapList();
            HashSet<View> disappearingViews = new HashSet<>(scrap.size());

            for (RecyclerView.ViewHolder holder : scrap) {
                final View child = holder.itemView;
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Removed items and views that were never given a row and column are skipped; the
                // rest are the views still shown that now lie outside the refilled window.
                if (lp.isItemRemoved() || lp.row < 0 || lp.column < 0) continue;
                disappearingViews.add(child);
            }

            for (View disappearingView : disappearingViews) {
                layoutDisappearingView(recycler, disappearingView);
            }
        }
    }

    /**
     * Places every cell from firstVisibleRow to lastAppearingRow, starting at the screen position
     * of the first visible cell. For example, paddingLeft 8, mScrollX 150 and a first visible
     * column at x 100 give startX -42, so the cell is partly cut off on the left. Children still
     * attached, as during scrolling, are detached by adapter position so fillRow can reattach
     * matching ones without a new bind.
     */
    private void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int startX = getPaddingLeft() - mScrollX + getColumnX(firstVisibleColumn);
        int startY = getPaddingTop() - mScrollY + getRowY(firstVisibleRow);
        int y, rowHeight;

        // The row edge cache is rebuilt from the cells placed in this fill.
        rowLayoutCache.clear();

        SparseArray<View> detachedViews = new SparseArray<>(getChildCount());
        if (getChildCount() != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                LayoutParams params = (LayoutParams) view.getLayoutParams();
                detachedViews.put(getAdapterPositionFromRowColumn(params.row, params.column), view);
            }
            for (int i = 0; i < detachedViews.size(); i++) {
                detachView(detachedViews.valueAt(i));
            }
        }

        y = startY;
        for (int r = firstVisibleRow; r <= lastAppearingRow; r++) {
            rowHeight = getRowHeight(r);
            fillRow(recycler, state, detachedViews, r, rowHeight, startX, y);
            y += rowHeight;
        }

        // These rows come from countVisibleRows in upward order, so each one is placed directly
        // above the one before it, starting just above the first visible row.
        if (state.isPreLayout() && appearingRowsBefore.size() > 0) {
            // rows appearing before the first visible one are stacked upwards
            for (int i = 0; i < appearingRowsBefore.size(); i++) {
                int r = appearingRowsBefore.valueAt(i);
                rowHeight = getRowHeightPremeasuring(r, recycler);
                startY -= rowHeight;
                fillRow(recycler, state, null, r, rowHeight, startX, startY);
            }
        }

        // Views that no cell reused lie outside the new window and go back to the recycler.
        for (int i = 0; i < detachedViews.size(); i++) {
            recycler.recycleView(detachedViews.valueAt(i));
        }
    }

    /**
     * Shifts a position down by the count of each recorded removal that starts before it, and
     * throws for a position inside a removed range. With lostIndices {4:2}: 4 stays 4, 5 throws, 7
     * becomes 5. The loop stops at the first range whose key is not below the position, which
     * depends on the keys being sorted.
     */
    private int convertPreLayoutPositionToPreUpdate(int position) {
        if (lostIndices != null) {
            int result = position;

            for (int i = 0; i < lostIndices.size(); i++) {
                int k = lostIndices.keyAt(i);
                int v = lostIndices.valueAt(i);

                if (position <= k)
                    break;

                if (position < k + v) {
                    StringBuilder sb = new StringBuilder();
                    if (lostIndices != null) {
                        if (lostIndices.size() > 0) {
                            sb.append(lostIndices.keyAt(0)).append('x').append(lostIndices.valueAt(0));
                        }
                        for (int s = 1; s < lostIndices.size(); s++) {
                            sb.append(',').append(lostIndices.keyAt(s)).append('x').append(lostIndices.valueAt(s));
                        }
                    }

                    throw new IllegalArgumentException("Trying to request a deleted index: " + position + ", array: [" + sb.toString() + "], result " + result);
                }

                result -= v;
            }

            return result;
        }

        return position;
    }

    /**
     * Shifts a position up by the count of each range whose key is at or below the running result,
     * which moves further each time a range is added. With lostIndices {4:2}: 3 stays 3, 4 becomes
     * 6.
     */
    private int convertUpdatedPositionBack(int position) {
        int result = position;
        if (lostIndices != null) {
            int i = 0;
            while (i < lostIndices.size() && lostIndices.keyAt(i) <= result) {
                result += lostIndices.valueAt(i);
                i++;
            }
        }

        return result;
    }

    /**
     * Fills one row from firstVisibleColumn to lastVisibleColumn, moving x right by each column
     * width. A detached view already measured at the current column width is reattached as is,
     * since the scroll offset has moved it already; any other cell is bound or reattached, then
     * measured and laid out at x, y.
     */
    private void fillRow(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> detachedViews, int row, int rowHeight, int startX, int y) {
        int x = startX;
        int columnWidth;
        int itemAdapterPosition;

        View view;
        LayoutParams lp;

        for (int column = firstVisibleColumn; column <= lastVisibleColumn; column++) {
            itemAdapterPosition = getAdapterPositionFromRowColumn(row, column);
            columnWidth = getColumnWidth(column);

            view = null;
            if (detachedViews != null) {
                view = detachedViews.get(itemAdapterPosition);
            }

            // Only the width is compared; a reused view keeps its height and position unchanged.
            if (view != null && view.getMeasuredWidth() == columnWidth) { // todo - compare whole measured Dim?
                attachView(view);
                detachedViews.remove(itemAdapterPosition);
            } else {
                // The recycler is asked with the removal-adjusted position, which throws if the
                // cell belongs to a range removed earlier.
                int position = convertPreLayoutPositionToPreUpdate(itemAdapterPosition);
                boolean wasDetached = false;
                if (view == null) {
                    // if we're here then we could be doing a pre layout and there is a newly appearing item
                    view = recycler.getViewForPosition(position);
                } else {
                    // a detached view of another width is reattached and measured again
                    detachedViews.remove(itemAdapterPosition);
                    wasDetached = true;
                }

                lp = (LayoutParams)view.getLayoutParams();

                if (wasDetached) {
                    attachView(view);
                } else {
                    addView(view);
                }

                // In a pre-layout the row and column from the last real layout are left in place;
                // onLayoutChildren reads them to find the rows of removed items.
                if (!state.isPreLayout()) {
                    lp.row = row;
                    lp.column = column;
                }

                // In a pre-layout, removed or changed items are neither measured nor moved, so
                // they keep their old bounds as the animation start.
                if (!state.isPreLayout() || (!lp.isItemRemoved() && !lp.isItemChanged())) {
                    // it isn't a disappearing item in a PreLayout pass
                    // todo should be able to call calculateItemDecorationsForChild() once per child
                    calculateItemDecorationsForChild(view, dummyRect);

                    // Exact specs force every cell to fill its column width and row height;
                    // measuring is skipped when the view already has that size and no layout is
                    // pending.
                    if (view.isLayoutRequested() || view.getMeasuredWidth() != columnWidth || view.getMeasuredHeight() != rowHeight) {
                        view.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
                    }

                    layoutDecorated(view, x, y, x + columnWidth, y + rowHeight);
                }
            }

            // Only the two end cells of a row are recorded, and only in a real layout, since they
            // alone are needed for the row's span.
            if (!state.isPreLayout() && (column == firstVisibleColumn || column == lastVisibleColumn)) {
                addChildToLayoutCache(view);
            }

            x += columnWidth;

        }
    }

    /**
     * Keeps the leftmost and rightmost recorded views of each row by column index. For example,
     * adding row 3's column 2 cell gives {c2, c2}, and then its column 5 cell gives {c2, c5}.
     */
    private void addChildToLayoutCache(View child) {
        int row = ((LayoutParams) child.getLayoutParams()).row;
        int column = ((LayoutParams) child.getLayoutParams()).column;
        View[] rowViews = rowLayoutCache.get(row);
        if (rowViews != null) {
            if (rowViews[0] == null || ((LayoutParams) rowViews[0].getLayoutParams()).column > column)
                rowViews[0] = child;
            if (rowViews[1] == null || ((LayoutParams) rowViews[1].getLayoutParams()).column < column)
                rowViews[1] = child;
        } else {
            rowLayoutCache.put(row, new View[]{child, child});
        }
    }

    /**
     * Lays out a view that is leaving the window at the cell its item occupies after the update,
     * so the animator moves it from its old bounds to there. The pre-layout position is mapped
     * through the recycler first, and the row, column and edge cache are updated to that cell.
     */
    private void layoutDisappearingView(RecyclerView.Recycler recycler, View disappearingChild) {
        LayoutParams lp = (LayoutParams)disappearingChild.getLayoutParams();
        int itemAdapterIndex = recycler.convertPreLayoutPositionToPostLayout(lp.getViewAdapterPosition());

        addDisappearingView(disappearingChild);

        int row = getRowFromAdapterPosition(itemAdapterIndex);
        int column = getColumnFromAdapterPosition(itemAdapterIndex);

        int startY = getPaddingTop() - mScrollY + getRowY(row);
        int startX = getPaddingLeft() - mScrollX + getColumnX(column);
        int rowHeight = getRowHeight(row);

        lp.row = row;
        lp.column = column;
        addChildToLayoutCache(disappearingChild);

        layoutDecorated(disappearingChild, startX, startY, startX + getColumnWidth(column), startY + rowHeight);
    }

    /**
     * Returns each cached row's span on screen, from the left of its first recorded view to the
     * right of its last, shifted by the first view's translation rounded to the nearest pixel. For
     * example, left 10, right 310 and translationX 4.6 give 15 to 315. Rows whose end views are no
     * longer attached to a View parent are dropped from the cache.
     */
    public SparseArray<Rect> getRowVisibleRects() {
        SparseArray<Rect> result = new SparseArray<>();
        ArrayList<Integer> toRemove = new ArrayList<>();

        for (int i = 0; i < rowLayoutCache.size(); i++) {
            int row = rowLayoutCache.keyAt(i);
            View[] views = rowLayoutCache.get(row);
            if (views[0].getParent() instanceof View && views[1].getParent() instanceof View) {
                int translationX = (int)(views[0].getTranslationX() + 0.5);
                int translationY = (int)(views[0].getTranslationY() + 0.5);
                result.put(row, new Rect(views[0].getLeft() + translationX, views[0].getTop() + translationY,
                        views[1].getRight() + translationX, views[1].getBottom() + translationY));
            } else {
                toRemove.add(row);
            }
        }

        for (int row : toRemove)
            rowLayoutCache.remove(row);

        return result;
    }

    // todo ztest for performance

    public int findRowAtY(float y, boolean middleOfTheRow) {
        int row = firstVisibleRow;
        int rowHeight;
        int rowY = getRowY(firstVisibleRow);
        int searchY = ((int)(y + 0.5f)) - getPaddingTop() + mScrollY;

        while (row <= lastVisibleRow) {
            rowHeight = getRowHeight(row);
            if (searchY < rowY + (rowHeight >> (middleOfTheRow ? 1 : 0))) {
                return row;
            } else {
                rowY += rowHeight;
            }
            row ++;
        }

        return lastVisibleRow + 1;
    }

    /**
     * Shared target for calculateItemDecorationsForChild; the rect it receives is never read,
     * since the call is made for its side effect of computing the child's decoration insets.
     */
    private static Rect dummyRect = new Rect();

    /**
     * Builds the size caches from scratch. rowCount uses integer division, so a trailing partial
     * row is not counted; for example, 10 items in 4 columns give 2 rows. Each column except a
     * squashed stretch column gets its measure spec, and then the cells gridHelper steers are
     * measured only for width. Resetting the helper to -1 ends that mode before normal binding
     * resumes, and the closing listChanged call sums the widths once.
     */
    private void preMeasureColumns(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        int rowCount = getRowFromAdapterPosition(itemCount);
        rowHeights = new ObservableMaxSizeArray(rowCount);

        rowHeightSpec = View.MeasureSpec.makeMeasureSpec((rowHeightFixed) ? defaultRowHeight : 0,
                (rowHeightFixed) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);

        if (columnWidths != null)
            columnWidths.removeListener(this);

        // An existing paired width array is shared rather than rebuilt, so both grids keep the
        // same column widths.
        if (pairedLayoutManager != null && pairedLayoutManager.columnWidths != null) {
            columnWidths = pairedLayoutManager.columnWidths;
        } else {
            columnWidths = new ObservableMaxSizeArray(columnCount);
        }
        columnWidthSpecs = new int[columnCount];

        for (int column = 0; column < columnCount; column ++) {
            boolean hasMax = getColumnMaxWidths().indexOfKey(column) >= 0;
            boolean shouldSquash = squashStretchedColumn && column == stretchColumn;

            if (shouldSquash)
                continue;

            columnWidthSpecs[column] = hasMax
                    ? View.MeasureSpec.makeMeasureSpec(getColumnMaxWidths().get(column),
                            View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            for (gridHelper.setPreMeasureModeForColumn(column); gridHelper.hasNextCellForPreMeasuring(); ) {
                obtainAndMeasureCell(recycler, 0 /*ignored in this mode*/, column, false);
            }
        }
        gridHelper.setPreMeasureModeForColumn(-1);

        // The listener is registered after measuring, so the measuring itself does not post a
        // relayout for each cell.
        columnWidths.addListener(this);
        listChanged();

        // The squashed column is then fixed at its final stretched width, which comes from the
        // widths just summed.
        if (squashStretchedColumn && stretchColumn != -1) {
                columnWidthSpecs[stretchColumn] = View.MeasureSpec.makeMeasureSpec(getColumnWidth(stretchColumn), View.MeasureSpec.EXACTLY);

        }
    }

    /**
     * Recomputes the width sum on every width change and posts requestLayout, so the new layout
     * runs after the current measure or layout pass instead of inside it. It dereferences
     * recyclerView, so it needs the manager attached.
     */
    @Override
    public void listChanged() {
        columnWidthSum = 0;
        for (Integer i : columnWidths) {
            columnWidthSum += i;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Fixed rows just take the default height. Other rows are measured through the listed columns,
     * or through every column when none are listed, with each cell's decorated height passed to
     * rowHeights.setAt.
     */
    private void preMeasureRow(RecyclerView.Recycler recycler, int row) {
        if (rowHeightFixed) {
            rowHeights.setAt(row, defaultRowHeight);
        } else {
            int column;

            if (columnsToMeasure != null && columnsToMeasure.length > 0) {
                int len = columnsToMeasure.length;

                for (int c = 0; c < len; c++) {
                    column = columnsToMeasure[c];
                    obtainAndMeasureCell(recycler, row, column, true);
                }
            } else {
                for (column = 0; column < columnCount; column ++) {
                    obtainAndMeasureCell(recycler, row, column, true);
                }
            }
        }
    }

    /**
     * Binds the cell, adds it so that it inherits host attributes, measures it, and stores its
     * decorated sizes before removing and recycling it, so no measuring view stays attached. The
     * height is stored only when storeHeight is set, and the width is skipped for a squashed
     * stretch column.
     */
    private void obtainAndMeasureCell(RecyclerView.Recycler recycler, int row, int column, boolean storeHeight) {
        int adapterPosition = getAdapterPositionFromRowColumn(row, column);
        View view = recycler.getViewForPosition(convertPreLayoutPositionToPreUpdate(adapterPosition));

        // needs to be added before it is measured to inherit RV local attributes like RTL
        addView(view);

        measureCellChild(view, column);
        if (storeHeight)
            rowHeights.setAt(row, getDecoratedMeasuredHeight(view));

        if (column != stretchColumn || !squashStretchedColumn)
            columnWidths.setAt(column, getDecoratedMeasuredWidth(view));

        removeAndRecycleView(view, recycler);
    }

    /**
     * Decoration insets are computed before measuring, so the decorated measured sizes read
     * afterwards include them.
     */
    private void measureCellChild(View view, int column) {
        // ? todo is the decor getsetCache thread-safe?
        calculateItemDecorationsForChild(view, dummyRect);
        view.measure(columnWidthSpecs[column], rowHeightSpec);
    }

    /**
     * Total content height. Unmeasured rows count as the default: heights [50, 0, 30] with a
     * default of 40 sum to 120. It is 0 before the first measure.
     */
    private int getRowHeightSum() {
        if (rowHeights == null)
            return 0;

        if (rowHeightFixed)
            return rowHeights.getLength() * defaultRowHeight;

        int result = 0;
        for (Integer i: rowHeights) {
            result += i == 0 ? defaultRowHeight : i;
        }
        return result;
    }

    /**
     * Can return 0 for a row not yet measured; use getRowHeightOrDefault where a positive size is
     * needed.
     */
    private int getRowHeight(int row) {
        if (rowHeightFixed)
            return defaultRowHeight;

        return rowHeights.getAt(row);
    }

    private int getRowHeightOrDefault(int row) {
        int rowHeight = getRowHeight(row);
        if (rowHeight == 0)
            rowHeight = defaultRowHeight;
        return rowHeight;
    }

    /**
     * Measures the row on demand the first time its stored height is 0; with fixed rows, 0 is
     * never returned here.
     */
    private int getRowHeightPremeasuring(int row, RecyclerView.Recycler recycler) {
        int result = getRowHeight(row);
        if (result == 0) {
            preMeasureRow(recycler, row);
            result = getRowHeight(row);
        }
        return result;
    }

    /**
     * Top of a row in content pixels. Fixed rows use a multiplication, while variable rows sum
     * every row above, counting unmeasured ones at the default height.
     */
    private int getRowY(int row) {
        if (rowHeightFixed) {
            return row * defaultRowHeight;
        }

        // expensive, generalising anyway
        int y = 0;
        for (int i = 0; i < row; i++) {
            y += getRowHeightOrDefault(i);
        }
        return y;
    }

    /**
     * At least the padded viewport width, because the stretch column fills any gap; a sum of 300
     * in a 360-pixel viewport gives 360.
     */
    private int getColumnWidthSum() {
        int widthMinusPadding = getWidthMinusPadding();
        return Math.max(columnWidthSum, widthMinusPadding);
    }

    /**
     * The stretch column takes the whole shortfall. For example, widths [100, 80, 120] sum to 300,
     * and in a 360-pixel viewport stretch column 1 becomes 140.
     */
    private int getColumnWidth(int column) {
        if (column == stretchColumn && columnWidthSum < getWidthMinusPadding()) {
            return columnWidths.getAt(column) + getWidthMinusPadding() - columnWidthSum;
        }

        return columnWidths.getAt(column);
    }

    /**
     * Sums the widths of the columns to the left, including any stretch width, so the cost grows
     * with the column index.
     */
    private int getColumnX(int column) {
        int x = 0;
        for (int i = 0; i < column; i++) {
            x += getColumnWidth(i);
        }
        return x;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Views bound by the old adapter are dropped, so the next layout binds from the new one.
        removeAllViews();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        // row add only
        Rect r = calculateAffectedRowsAssertWholeRow(positionStart, itemCount);
        // Null while nothing was measured yet, as after a layout of no items; the next layout
        // measures from scratch.
        if (rowHeights != null)
            rowHeights.insert(r.top, r.bottom - r.top + 1);

        // adjust scroll position once for the first added row that appears before current viewport
        for (int row = r.top; row <= r.bottom; row++) {
            // Rows come in ascending order, so once one is inside or below the viewport, none of
            // the rest can lie above it.
            if (row >= firstVisibleRow)
                continue;

            // With a 40-pixel row and the first child's top at -15, mScrollY grows by 25.
            if (getChildCount() > 0)
                mScrollY += getRowHeightOrDefault(row) + getChildAt(0).getTop();
            break;
        }

        super.onItemsAdded(recyclerView, positionStart, itemCount);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        // Removing every view makes the next layout bind each cell again; the cached row heights
        // are kept.
        removeAllViews();
        super.onItemsChanged(recyclerView);
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        // Moves are passed on unchanged; the row height cache is not reordered.
        super.onItemsMoved(recyclerView, from, to, itemCount);
    }

    /**
     * Accepts a removal within a single row. How each row height is updated depends on where the
     * row lies and on whether a pre-layout has already run, and removals reaching into the
     * viewport after a real layout are recorded in lostIndices for the coming pre-layout.
     */
    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {

        // After a pre-layout the incoming position is in updated numbering, so it is mapped back
        // through the recorded ranges before rows are computed.
        if (_didPreLayout) {
            positionStart = convertUpdatedPositionBack(positionStart);
        }

        Rect r = calculateAffectedRowsColumns(positionStart, itemCount);
        if (r.top != r.bottom)
            throw new UnsupportedOperationException("OnItemsRemoved spans several rows! " + r.toString());

        // After a pre-layout the row goes at once. Otherwise a row above the viewport is only
        // invalidated and its height is held in pixelsRemovedBefore until the next real layout,
        // while a visible row with an animator is kept so the pre-layout can still lay it out.
        for (int row = r.top; row <= r.bottom; row++) {
            if (_didPreLayout) {
                rowHeights.remove(row);
            } else {
                if (row < firstVisibleRow) {
                    //don't touch rows that have already gone out of bounds, they will possibly be treated as a disappearing
                    pixelsRemovedBefore += getRowHeightOrDefault(row);
                    rowHeights.invalidateAt(row);
                } else if (row > lastVisibleRow || recyclerView.getItemAnimator() == null) {
                    // Without an item animator no pre-layout follows, so a row in view goes now.
                    rowHeights.remove(row);
                }
            }
        }

        // Ranges are only recorded after a real layout and when the removal reaches the viewport
        // or above it, since only those affect the positions the pre-layout requests.
        if (!_didPreLayout && r.top <= lastVisibleRow) {
            if (lostIndices == null)
                lostIndices = new SparseIntArray();

            // Keeps the ranges sorted and disjoint: a removal after a range is shifted by that
            // range's count, one ending before a range is inserted in front of it, and one
            // overlapping or touching a range absorbs its count, and that range is removed and the
            // same index examined again. For example, {10:5} plus a removal of 3 at 12 gives
            // {10:5, 17:3}, while a removal of 4 at 6 gives {6:9}.
            merge: {
                int i;
                for (i = 0; i < lostIndices.size(); i++) {
                    int k = lostIndices.keyAt(i);
                    if (positionStart > k) { // positionStart against positionStart, not positionStart+itemCount
                        // item removal falls after an existing one without overlapping
                        positionStart += lostIndices.valueAt(i);
                        continue;
                    }

                    if (positionStart + itemCount < k) { // item removal falls before an existing one without overlapping
                        lostIndices.put(positionStart, itemCount);
                        break merge;
                    }

                    // we have an overlap
                    itemCount += lostIndices.valueAt(i);
                    lostIndices.removeAt(i);
                    i--;
                }

                // Reached only when the loop ran to the end without inserting, so the range
                // belongs after every existing one.
                if (i == lostIndices.size()) {// we got to last position without merging, so now need to put the item removal in place
                    lostIndices.put(positionStart, itemCount);
                }
            }
        }

        super.onItemsRemoved(recyclerView, positionStart, itemCount);
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        // single row update only
        // todo - maybe assert this? or drop the event/trigger onChange

        Rect r = calculateAffectedRowsColumns(positionStart, itemCount);
        for (int row = r.top; row <= r.bottom; row++) {
            if (row < firstVisibleRow || row > lastVisibleRow || _didPreLayout) {
                rowHeights.resetAt(row);
            } else {
                // Can't do anything about this. Not only we can't measure because we're in onLayout,
                // also the layout manager has no say where a view is removed.
            }
        }

        super.onItemsUpdated(recyclerView, positionStart, itemCount);
    }

    /**
     * Only whole rows are accepted: the first affected item must be in column 0 and the last in
     * the final column. With 4 columns, adding 8 items at position 8 covers rows 2 to 3 and
     * passes, while adding them at 9 throws.
     */
    private Rect calculateAffectedRowsAssertWholeRow(int positionStart, int itemCount) {
        Rect result = calculateAffectedRowsColumns(positionStart, itemCount);

        // check that updated items begin in first column and end in last column of the affected rows
        if (result.left != 0 || result.right != columnCount - 1)
            throw new UnsupportedOperationException("SpreadSheetLayoutManager expects items to be added and removed in whole rows.");

        return result;
    }

    /**
     * Packs columns into left and right and rows into top and bottom. With 4 columns, start 5 and
     * count 6 end at position 10, giving left 1, top 1, right 2, bottom 2.
     */
    private Rect calculateAffectedRowsColumns(int positionStart, int itemCount) {
        int start = positionStart;
        int end = positionStart + itemCount - 1;

        return new Rect(getColumnFromAdapterPosition(start), getRowFromAdapterPosition(start),
                getColumnFromAdapterPosition(end), getRowFromAdapterPosition(end));
    }

    /**
     * Row heights must match the adapter row count after the invalid rows are dropped, or later
     * lookups would index past either side.
     */
    private void assertRowHeightsLength() {
        if (rowHeights.getLength() != getRowFromAdapterPosition(getItemCount()))
                throw new IndexOutOfBoundsException("Row heights cache size (" + rowHeights.getLength() + ") mismatches adapter row count ("
                        + getRowFromAdapterPosition(getItemCount()) + ").");
    }

    /**
     * Finds the first column whose right edge passes the left scroll edge and extends until the
     * edge passes minX + getWidth() or the last column is reached. If the content ends short of
     * the padded right edge while scrolled, mScrollX is pulled back and the count repeats. For
     * example, widths summing to 500 with a 360-pixel viewport and mScrollX 200 end 60 short, so
     * mScrollX becomes 140.
     */
    private void countVisibleColumns(boolean syncPaired) {
        do { // allows for repeating calculations after adjusting where needed
            int minX = mScrollX - getPaddingLeft();
            int maxX = minX + getWidth();
            int x = 0;
            int column = -1;

            do {
                column ++;
                x += getColumnWidth(column);
            } while (x < minX);
            firstVisibleColumn = column;
            while (column < columnWidths.getLength() - 1 && x < maxX) {
                column ++;
                x += getColumnWidth(column);
            }
            lastVisibleColumn = Math.min(column, columnCount - 1);

            // poor man's max()
            minX = mScrollX + getWidthMinusPadding(); // now using this for our virtual right edge
            if (x >= minX || mScrollX <= 0) // got all or on the left edge
                break;

            mScrollX = Math.max(mScrollX - minX + x, 0);

        } while (true); // break used

        // The partner only takes on a larger offset here, so a grid pulled back by its own clamp
        // does not drag its partner back with it.
        if (syncPaired && pairedLayoutManager != null && pairedLayoutManager.mScrollX < mScrollX) {
            pairedLayoutManager.mScrollX = mScrollX;
            pairedLayoutManager.requestLayout();
        }

        visibleColumnCount = lastVisibleColumn - firstVisibleColumn + 1;
    }

    /**
     * Used on the upward scroll path, where newly measured rows may shift mScrollY.
     */
    private void countVisibleRows(RecyclerView.Recycler recycler) {
        countVisibleRows(recycler, 0, true);
    }

    /**
     * Used by layout and the downward scroll path, where mScrollY is not shifted for newly
     * measured rows.
     */
    private void countVisibleRows(RecyclerView.Recycler recycler, int fixHeight) {
        countVisibleRows(recycler, fixHeight, false);
    }

    /**
     * adjustScrollPos is true only on the upward scroll path. It shifts mScrollY by the difference
     * between a newly measured row and the default height, so rows already in view do not jump.
     */
    private void countVisibleRows(RecyclerView.Recycler recycler, int fixHeight, boolean adjustScrollPos) {
        // all rows are measured during a pre layout if needed
        // fixHeight is returned by us to adjust for rows removing themselves (fixHeight is the total rowheight of
        // removing rows, which is added back to getRowHeight(i) for removing rows and thus counteracts their removal)

        int maxRow = rowHeights.getLength() - 1, maxY, minY, row, y, rowHeight;
        // Repeats when the first visible row turns out shorter than estimated or when the bottom
        // clamp moves mScrollY.
        do { // allows for repeating calculations after adjusting where needed
            minY = mScrollY - getPaddingTop();
            maxY = minY + getHeight();
            // Fixed rows need only a division, clamped to the last row.
            if (rowHeightFixed) {
                firstVisibleRow = Math.min(minY / defaultRowHeight, maxRow);
                lastVisibleRow = Math.min(maxY / defaultRowHeight, maxRow);
                y = (lastVisibleRow + 1) * defaultRowHeight;
            } else {
                y = 0;
                row = -1;
                do {
                    row ++;
                    y += getRowHeightOrDefault(row);
                } while (y < minY && row < maxRow);
                rowHeight = getRowHeight(row);
                // The first visible row was counted at the default height; measuring it corrects y
                // by the difference, and on the upward path mScrollY shifts the same amount so the
                // rows already in view stay put.
                if (rowHeight == 0) {
                    // this case will occur for rows the recycler views haven't been bound for yet.
                    // fix it here, adjust the scroll if needed (without an infinite loop)
                    int fix = 0 - defaultRowHeight + getRowHeightPremeasuring(row, recycler);
                    y += fix;
                    if (adjustScrollPos) {
                        mScrollY += fix;
                        minY += fix;
                        maxY += fix;
                    }

                    // After measuring, the row may end above the viewport top, so the search
                    // starts again from row 0 with the corrected height.
                    if (y < minY) {
                        Log.d(LogTag, "    Recounting! Missed firstVisibleRow. R " + row + " RBY " + y + " MVY " + minY + " def " + defaultRowHeight);
                        continue; // this may skip the row we really intended to jump over, but people probably won't notice
                    }
                }
                firstVisibleRow = row;

                // Every further row is measured so it has a real height; the scroll adjustment
                // stops at the first row that already had a height, and stays off for the rest of
                // this pass.
                while (row < maxRow && y < maxY) {
                    row ++;
                    // try to avoid having to adjust, don't adjust if we have data for any new rows
                    adjustScrollPos = adjustScrollPos && getRowHeight(row) == 0;
                    y += getRowHeightPremeasuring(row, recycler);
                    if (adjustScrollPos) {
                        int fix = 0 - defaultRowHeight + getRowHeight(row);
                        mScrollY += fix;
                        maxY += fix;
                    }
                }
                lastVisibleRow = row;
            }

            // poor man's max() - see above
            minY = mScrollY + getHeightMinusPadding(); // now using this for our virtual bottom edge
            // The content bottom y must reach mScrollY + padded height. mScrollY is not pulled
            // back below pixelsRemovedBefore, because that much of it is height of removed rows
            // still to be subtracted. For example, y 1000, padded height 600 and mScrollY 500 give
            // a new mScrollY of 400.
            if (y >= minY || mScrollY <= pixelsRemovedBefore)
                break;

            visibleRowCount = lastVisibleRow - firstVisibleRow + 1;
            mScrollY = Math.max(mScrollY - minY + y, pixelsRemovedBefore); // adjust

        } while (true); // break used

        // During a pre-layout that removes rows, the same height of content must be laid out
        // beyond the viewport so that it can slide in. Rows below are used first and then rows
        // above. With fixHeight 80, 10 pixels of the last row below the bottom and two more
        // 40-pixel rows, lastAppearingRow ends two rows past lastVisibleRow.
        if (fixHeight > 0 && (lastVisibleRow < maxRow || firstVisibleRow > 0)) {
            int rows = lastVisibleRow;
            // rowHeight starts as the overshoot of y past maxY, then holds the height of each further row
            rowHeight = y - maxY;
            while (true) {
                fixHeight -= rowHeight;
                if (rows >= maxRow || fixHeight <= 0)
                    break;
                rows ++;
                rowHeight = getRowHeightPremeasuring(rows, recycler);
            }

            lastAppearingRow = rows;
            rows = firstVisibleRow;
            // Any remaining height is taken from rows above the first visible one, nearest first,
            // skipping rows already marked as removed; the key is the insertion count, so fillGrid
            // reads them in upward order.
            while (rows > 0 && fixHeight > 0) {
                rows --;
                if (rowHeights.isInvalid(rows)) {
                    // row is being removed already
                    continue;
                }

                appearingRowsBefore.append(appearingRowsBefore.size(), rows);
                fixHeight -= getRowHeightOrDefault(rows);
            }
        } else {
            appearingRowsBefore.clear();
            // With nothing to make up, the fill stops at the last visible row.
            lastAppearingRow = lastVisibleRow;
        }

        visibleRowCount = lastVisibleRow - firstVisibleRow + 1;
    }

    /**
     * A row above the viewport ends up half a row below the top, or at the top when it lies within
     * half a row of the content's top, and a row below ends up half a row above the bottom.
     * Example: rowY 400, height 40, scroll 500 gives 380. Horizontally, the column's left edge is
     * always aligned.
     */
    @Override
    public void scrollToPosition(int position) {
        if (position >= getItemCount()) {
            Log.e(LogTag, "scrollToPosition  " + position + ": item count is " + getItemCount() + "!");
            return;
        }
        // The column count is refreshed here because this can run before any layout.
        columnCount = gridHelper.getColumnCount();
        if (columnCount == 0) {
            Log.e(LogTag, "scrollToPosition " + position + ": columnCount is zero!");
            return;
        }
        if (getHeight() == 0) {
            // we can't process a scroll request at this point, because we don't know any
            // measurings yet. Make a note of what to do upon landing in onLayoutChildren().
            Log.e(LogTag, "scrollToPosition: deferring scroll to " + position);
            positionToScrollTo = position;
            return;
        }

        // The row and column come from the position, and the row's height falls back to the
        // default when it is unmeasured.
        int row = getRowFromAdapterPosition(position);
        int rowY = getRowY(row);
        int rowHeight = getRowHeightOrDefault(row);
        int halfRowHeight = rowHeight / 2;
        int rowBottom = rowY + rowHeight;

        if (rowY < mScrollY) {
            mScrollY = Math.max(rowY - halfRowHeight, 0);
        } else if (rowBottom > mScrollY + getHeight()) {
            // For a row below the viewport with rowY 900, height 40, scroll 500 and view height
            // 400, the bottom at 940 gives mScrollY 560.
            mScrollY = rowBottom + halfRowHeight - getHeight();
        }

        int column = getColumnFromAdapterPosition(position);
        mScrollX = getColumnX(column);
        requestLayout();

        // The partner takes the same horizontal offset so both grids show the same columns.
        if (pairedLayoutManager != null) {
            pairedLayoutManager.mScrollX = mScrollX;
            pairedLayoutManager.requestLayout();
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position >= state.getItemCount()) {
            Log.e(LogTag, "smoothScrollToPosition " + position + ": item count is " + state.getItemCount() + "!");
            return;
        }
        columnCount = gridHelper.getColumnCount();
        if (columnCount == 0) {
            Log.e(LogTag, "smoothScrollToPosition " + position + ": columnCount is zero!");
            return;
        }

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                int fakeX = getColumnX(getColumnFromAdapterPosition(targetPosition)) - mScrollX;
                int fakeY = getRowY(getRowFromAdapterPosition(targetPosition)) - mScrollY;
                return new PointF(fakeX, fakeY);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public boolean canScrollHorizontally() {
        // Horizontal scrolling is possible only when the measured columns are wider than the
        // padded viewport.
        return columnWidthSum > getWidthMinusPadding();
    }

    /**
     * Drops the width arrays of this manager and its partner so they are rebuilt for the new
     * helper's columns; preMeasureColumns rebuilds them when a layout starts with no children.
     */
    public void setGridHelper(GridAdapterHelper gridHelper) {
        this.gridHelper = gridHelper;
        columnWidths = null;
        if (pairedLayoutManager != null)
            pairedLayoutManager.columnWidths = null;
    }

    public GridAdapterHelper getGridHelper() {
        return gridHelper;
    }

    /**
     * Row-major mapping: with 4 columns, position 10 is row 2, column 2.
     */
    private int getColumnFromAdapterPosition(int index) {
        return index % columnCount;
    }

    private int getRowFromAdapterPosition(int index) {
        return index / columnCount;
    }

    private int getAdapterPositionFromRowColumn(int row, int column) {
        return row * columnCount + column;
    }

    /**
     * Child 0 and child visibleColumnCount - 1 are the first and last cells of the first filled
     * row, because fillRow adds cells row by row, left to right. The delta is clamped to the
     * content edges, all children are shifted, and a refill runs only when a gap opens or a whole
     * column leaves view. The partner is then scrolled by the same amount.
     */
    @Override
    public int scrollHorizontallyBy(int delta, RecyclerView.Recycler recycler,
                                    RecyclerView.State state) {

        if (getChildCount() == 0) {
            return 0;
        }
        final View firstView = getChildAt(0);
        final View lastView = getChildAt(visibleColumnCount - 1);
        final int viewSpan = getDecoratedRight(lastView) - getDecoratedLeft(firstView);

        // When every column already fits inside the padded width, the scroll is refused.
        if (viewSpan <= getWidthMinusPadding() && visibleColumnCount == columnCount) {
            // deny scroll
            return 0;
        }
        // Set before the partner is scrolled, so the partner's reciprocal scrollBy reaches this
        // manager while the flag is set and does not scroll back.
        _scrollingHorizontally = true;

        final int scrolled;
        // For example, columns summing to 500 with a 360-pixel viewport and mScrollX 100 allow
        // only 40 of a delta of 80.
        if (delta > 0) {
            scrolled = Math.min(
                    delta, getColumnWidthSum() - mScrollX - getWidthMinusPadding());
        } else {
            scrolled = Math.max(delta, -mScrollX);
        }

        mScrollX += scrolled;
        offsetChildrenHorizontal(-scrolled);

        // we are always adding new null views, so if we have all columns on screen it won't happen anyway
        boolean hasFirstColumn = firstVisibleColumn == 0;
        boolean hasLastColumn = lastVisibleColumn == columnCount - 1;

        if (delta > 0) {
            if (   (getDecoratedRight(lastView) < getWidth() && !hasLastColumn)
                    || getDecoratedRight(firstView) < 0) {
                countVisibleColumns(false);
                fillGrid(recycler, state);
            }
        } else {
            if (   (getDecoratedLeft(firstView) > 0 && !hasFirstColumn)
                    || getDecoratedLeft(lastView) > getWidth()) {
                countVisibleColumns(false);
                fillGrid(recycler, state);
            }
        }

        if (pairedLayoutManager != null && !pairedLayoutManager._scrollingHorizontally) {
            pairedLayoutManager.recyclerView.scrollBy(scrolled, 0);
        }

        _scrollingHorizontally = false;
        return scrolled;
    }

    @Override
    public boolean canScrollVertically() {
        return getRowHeightSum() > getHeightMinusPadding();
    }

    /**
     * The last child is the last cell of the last filled row. The delta is clamped to the content
     * height, children are shifted, and a refill runs only when a gap opens at the leading edge or
     * the first or last row leaves view.
     */
    @Override
    public int scrollVerticallyBy(int delta, RecyclerView.Recycler recycler,
                                  RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        final View firstView = getChildAt(0);
        final View lastView = getChildAt(getChildCount() - 1);
        int maxRow = getRowFromAdapterPosition(state.getItemCount() - 1);
        final int viewSpan = getDecoratedBottom(lastView) - getDecoratedTop(firstView);

        // When every row already fits inside the padded height, the scroll is refused.
        if (viewSpan <= getHeightMinusPadding() && visibleRowCount == maxRow + 1) {
            return 0;
        }

        final int scrolled;
        // For example, rows summing to 2000 with a padded height of 600 and mScrollY 1350 allow
        // only 50 of a delta of 100.
        if (delta > 0) {
            scrolled = Math.min(
                    delta, getRowHeightSum() - mScrollY - getHeightMinusPadding());
        } else {
            scrolled = Math.max(delta, -mScrollY);
        }

        mScrollY += scrolled;
        offsetChildrenVertical(-scrolled);

        boolean hasFirstRow = firstVisibleRow == 0;
        boolean hasLastRow = lastVisibleRow >= maxRow;

        // Rows newly measured below the rows in view shift nothing in view, so only an upward
        // scroll adjusts.
        if (delta > 0) {
            if (   (getDecoratedBottom(lastView) < getHeight() && !hasLastRow)
                    || getDecoratedBottom(firstView) < 0) {
                // Kept so the views can be moved by the same amount if countVisibleRows clamps
                // mScrollY.
                int scrollY = mScrollY;
                countVisibleRows(recycler, 0);
                // Rows measured short of the default pull the bottom clamp back; the views that
                // fillGrid reuses follow it.
                offsetChildrenVertical(scrollY - mScrollY);
                fillGrid(recycler, state);
            }
        } else {
            if (   (getDecoratedTop(firstView) > 0 && !hasFirstRow)
                    || getDecoratedTop(lastView) > getHeight()) {
                // This overload may move mScrollY as rows above are measured, keeping the rows
                // already shown in place.
                countVisibleRows(recycler);
                fillGrid(recycler, state);
            }
        }

        return scrolled;
    }

    /**
     * Treats the children as a row-major block visibleColumnCount wide that starts at the first
     * visible row and column. With 3 visible columns, child 4 maps to the next row, one column to
     * the right.
     */
    @Override
    public View findViewByPosition(int position) {
        // todo: maybe cache them to avoid repetitive calculations? premature optimization?
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / visibleColumnCount;
            int column = i % visibleColumnCount;
            if (getAdapterPositionFromRowColumn(firstVisibleRow + row, firstVisibleColumn + column) == position) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        // The visible width without padding, as the scrollbar thumb size.
        return getWidthMinusPadding();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mScrollX; // used for position of pip
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        // At least the padded viewport width, because the stretch column fills any gap.
        return getColumnWidthSum();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeightMinusPadding(); // used for size of pip (extent includes the pip padding)
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mScrollY; // used for position of pip
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getRowHeightSum(); // the real full range, not pip range (that is computed as Range - Extent)
    }

    /**
     * Fixed rows get the fixed height directly; otherwise the height wraps the content, and width
     * always wraps, since fillRow measures cells exactly anyway.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                rowHeightFixed ? defaultRowHeight : RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Margin params are converted with their own constructor so the margins are carried over.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            return new LayoutParams(lp);
        }
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Only this class's params carry a row and column, so any other type is rejected and goes
        // through generateLayoutParams.
        return lp instanceof LayoutParams;
    }

    /**
     * Padded viewport width, the reference for stretching, clamping and scroll extents.
     */
    private int getWidthMinusPadding() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    /**
     * Padded viewport height, the reference for the bottom clamp and vertical scroll extent.
     */
    private int getHeightMinusPadding() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Enables the pre-layout pass that onLayoutChildren and the removal bookkeeping are
        // written to handle.
        return true;
    }

    /**
     * Layout params that record which cell a view was last placed in; -1 means not yet placed, and
     * onLayoutChildren skips such scrap when looking for disappearing views.
     */
    public class LayoutParams extends RecyclerView.LayoutParams {

        public int row = -1;
        public int column = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Adapter-side hooks: getColumnCount sets the grid width, and setPreMeasureModeForColumn with
     * a column index, then with -1, brackets the width measuring that runs while
     * hasNextCellForPreMeasuring returns true.
     */
    public interface GridAdapterHelper {
        void setPreMeasureModeForColumn(int column);
        boolean hasNextCellForPreMeasuring();
        int getColumnCount();
    }

}
