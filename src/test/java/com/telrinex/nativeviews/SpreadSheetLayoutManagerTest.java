package com.telrinex.nativeviews;

import static com.telrinex.nativeviews.Grids.host;
import static com.telrinex.nativeviews.Grids.idle;
import static com.telrinex.nativeviews.Grids.naturalWidth;
import static com.telrinex.nativeviews.Grids.rows;
import static com.telrinex.nativeviews.Grids.show;
import static com.telrinex.nativeviews.Grids.text;
import static com.telrinex.nativeviews.Grids.textAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Grids of 6 columns in a 300 x 200 px view, 40 px rows at mdpi.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadSheetLayoutManagerTest {

    /** Left edge and width of each visible column, read off the first visible row's cells. */
    private static int[][] columns(RecyclerView grid) {
        List<int[]> result = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount() && grid.getChildAt(i).getTop() == grid.getChildAt(0).getTop(); i++) {
            result.add(new int[]{grid.getChildAt(i).getLeft(), grid.getChildAt(i).getWidth()});
        }
        return result.toArray(new int[0][]);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void cellsRowMajorInColumnsAsWideAsTheirWidestCellAnd40dpRows() {
        List<String[]> data = rows(50, 6);
        data.get(40)[2] = "a much longer cell than the others";
        RecyclerView grid = show(new SpreadSheetLayoutManager(), data);

        int[][] columns = columns(grid);
        assertTrue(columns.length < 6);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            int row = i / columns.length, column = i % columns.length;
            assertEquals("row " + row + " col " + column, text(cell));
            assertEquals(row * 60, cell.getTop());
            assertEquals(60, cell.getHeight());
            assertEquals(columns[column][0], cell.getLeft());
        }
        for (int column = 0; column < columns.length; column++) {
            int widest = 0;
            for (String[] row : data) {
                widest = Math.max(widest, naturalWidth(grid, row[column]));
            }
            assertEquals(widest, columns[column][1]);
        }
        assertEquals(naturalWidth(grid, data.get(40)[2]), columns[2][1]);
    }

    @Test
    public void stretchSquashMaxWidthAndVariableRowHeights() {
        SpreadSheetLayoutManager stretched = new SpreadSheetLayoutManager();
        stretched.setStretchColumn(1);
        RecyclerView grid = show(stretched, rows(5, 3));
        int[][] columns = columns(grid);
        assertEquals(naturalWidth(grid, "row 4 col 0"), columns[0][1]);
        assertEquals(300, columns[2][0] + columns[2][1]);

        List<String[]> data = rows(5, 3);
        data.get(3)[1] = "a cell far too long to fit in the row at all";
        SpreadSheetLayoutManager squashed = new SpreadSheetLayoutManager();
        squashed.setStretchColumn(1);
        squashed.setSquashStretchedColumn(true);
        columns = columns(show(squashed, data));
        assertEquals(naturalWidth(grid, "row 4 col 0"), columns[0][1]);
        assertEquals(300 - columns[0][1] - columns[2][1], columns[1][1]);

        SpreadSheetLayoutManager capped = new SpreadSheetLayoutManager();
        SparseIntArray maxWidths = new SparseIntArray();
        maxWidths.put(0, 20);
        capped.setColumnMaxWidths(maxWidths);
        assertEquals(20, columns(show(capped, rows(5, 3)))[0][1]);

        data = rows(80, 3);
        data.get(30)[1] = "two\nlines";
        data.get(31)[0] = "not\nmeasured";
        SpreadSheetLayoutManager variable = new SpreadSheetLayoutManager();
        variable.setRowHeightFixed(false);
        variable.setColumnsToMeasure(new int[]{1});
        grid = show(variable, data);
        int lineHeight = grid.getChildAt(0).getHeight();
        int rangeBefore = grid.computeVerticalScrollRange();
        assertTrue(lineHeight < 40);
        for (int i = 0; i < 30; i++) {
            grid.scrollBy(0, lineHeight);
            idle();
        }
        assertTrue(grid.computeVerticalScrollRange() < rangeBefore);
        View twoLines = grid.findChildViewUnder(1, 1);
        assertEquals("row 30 col 0", text(twoLines));
        assertTrue(twoLines.getHeight() > 1.5 * lineHeight);
        assertEquals(lineHeight, grid.findChildViewUnder(1, twoLines.getBottom() + 1).getHeight());
        // A jump down past the viewport, then steps clamped at the end, leave the rows edge to edge.
        for (int step = 300; grid.canScrollVertically(1); step = 150) {
            grid.scrollBy(0, step);
            idle();
            assertRowsEdgeToEdge(grid);
        }
    }

    private static void assertRowsEdgeToEdge(RecyclerView grid) {
        int y = grid.findChildViewUnder(1, 0).getTop();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getLeft() == 0) {
                assertEquals(y, grid.getChildAt(i).getTop());
                y = grid.getChildAt(i).getBottom();
            }
        }
        assertTrue(y >= 200);
    }

    @Test
    public void scrollsBothWaysClampedAtTheEnds() {
        RecyclerView grid = show(new SpreadSheetLayoutManager(), rows(50, 6));
        int width = grid.computeHorizontalScrollRange();
        assertTrue(width > 300);
        assertEquals(2000, grid.computeVerticalScrollRange());
        assertEquals(200, grid.computeVerticalScrollExtent());
        assertEquals(300, grid.computeHorizontalScrollExtent());
        assertFalse(grid.canScrollVertically(-1));
        assertFalse(grid.canScrollHorizontally(-1));

        grid.scrollBy(10000, 10000);
        idle();
        assertEquals(1800, grid.computeVerticalScrollOffset());
        assertEquals(width - 300, grid.computeHorizontalScrollOffset());
        assertFalse(grid.canScrollVertically(1));
        assertFalse(grid.canScrollHorizontally(1));
        assertEquals("row 49 col 5", textAt(grid, 299, 199));

        grid.scrollBy(-130, -130);
        idle();
        assertEquals(1670, grid.computeVerticalScrollOffset());
        assertTrue(textAt(grid, 1, 1).startsWith("row 41 "));

        grid.scrollBy(-10000, -10000);
        idle();
        assertEquals(0, grid.computeVerticalScrollOffset());
        assertEquals(0, grid.computeHorizontalScrollOffset());
        assertEquals("row 0 col 0", textAt(grid, 1, 1));
    }

    @Test
    public void scrollToPositionDeferredHalfRowMarginsSmoothAndOutOfRange() {
        Activity activity = Grids.activity();
        RecyclerView grid = Grids.grid(activity, new SpreadSheetLayoutManager(), rows(50, 6));
        grid.scrollToPosition(30 * 6 + 2);
        host(activity, grid);
        // Row 30 ends half a row above the bottom, its column's left edge aligned.
        View cell = grid.findChildViewUnder(1, 179);
        assertEquals("row 30 col 2", text(cell));
        assertEquals(140, cell.getTop());
        assertEquals(0, cell.getLeft());

        grid.scrollToPosition(20 * 6);
        idle();
        assertEquals(780, grid.computeVerticalScrollOffset());
        assertEquals("row 20 col 0", textAt(grid, 1, 21));

        grid.scrollToPosition(0);
        idle();
        assertEquals(0, grid.computeVerticalScrollOffset());
        assertEquals("row 0 col 0", textAt(grid, 1, 0));
        grid.scrollBy(0, -10);
        assertEquals(0, grid.computeVerticalScrollOffset());

        grid.scrollToPosition(50 * 6);
        grid.smoothScrollToPosition(50 * 6);
        idle();
        assertEquals(0, grid.computeVerticalScrollOffset());

        grid.smoothScrollToPosition(45 * 6);
        idle();
        View target = grid.getLayoutManager().findViewByPosition(45 * 6);
        assertEquals("row 45 col 0", text(target));
        assertTrue(target.getTop() >= 0 && target.getBottom() <= 200);
    }

    @Test
    public void pairedGridsShareColumnWidthsAndHorizontalScroll() {
        Activity activity = Grids.activity();
        List<String[]> titles = new ArrayList<>();
        titles.add(new String[]{"#", "a rather long title", "c", "d", "e", "f"});
        List<String[]> data = rows(50, 6);
        data.get(40)[3] = "a long body cell";
        SpreadSheetLayoutManager headerLayout = new SpreadSheetLayoutManager();
        SpreadSheetLayoutManager bodyLayout = new SpreadSheetLayoutManager();
        RecyclerView header = Grids.grid(activity, headerLayout, titles);
        RecyclerView body = Grids.grid(activity, bodyLayout, data);
        bodyLayout.pair(headerLayout);
        host(activity, header, body);

        int[][] headerColumns = columns(header);
        int[][] bodyColumns = columns(body);
        assertEquals(naturalWidth(body, titles.get(0)[1]), bodyColumns[1][1]);
        assertEquals(naturalWidth(body, data.get(40)[3]), headerColumns[3][1]);
        for (int column = 0; column < bodyColumns.length; column++) {
            assertEquals(bodyColumns[column][1], headerColumns[column][1]);
        }

        body.scrollBy(50, 0);
        idle();
        assertEquals(50, header.computeHorizontalScrollOffset());
        assertEquals(-50, header.getChildAt(0).getLeft());
        header.scrollBy(-20, 0);
        idle();
        assertEquals(30, body.computeHorizontalScrollOffset());
        assertEquals(-30, body.getChildAt(0).getLeft());
    }

    private static void assertShows(RecyclerView grid, List<String[]> data) {
        int firstRow = grid.computeVerticalScrollOffset() / 40;
        for (int y = 1; y < 200; y += 40) {
            assertEquals(data.get(firstRow + y / 40)[0], textAt(grid, 1, y));
        }
    }

    @Test
    public void adapterChangesWithAndWithoutAnimations() {
        List<String[]> data = rows(50, 6);
        RecyclerView grid = show(new SpreadSheetLayoutManager(), data);
        data.add(2, new String[]{"new 0", "new 1", "new 2", "new 3", "new 4", "new 5"});
        grid.getAdapter().notifyItemRangeInserted(12, 6);
        idle();
        assertShows(grid, data);
        data.remove(1);
        grid.getAdapter().notifyItemRangeRemoved(6, 6);
        idle();
        assertShows(grid, data);
        // Two removals in view before one layout: the second is numbered after the first.
        data.remove(1);
        data.remove(2);
        grid.getAdapter().notifyItemRangeRemoved(6, 6);
        grid.getAdapter().notifyItemRangeRemoved(12, 6);
        idle();
        assertShows(grid, data);
        data.get(0)[0] = "changed";
        grid.getAdapter().notifyDataSetChanged();
        idle();
        assertShows(grid, data);

        // A row removed above the viewport leaves the visible cells in place.
        grid.scrollBy(0, 400);
        idle();
        String top = textAt(grid, 1, 1);
        data.remove(1);
        grid.getAdapter().notifyItemRangeRemoved(6, 6);
        idle();
        assertEquals(top, textAt(grid, 1, 1));
        assertShows(grid, data);

        grid.setItemAnimator(null);
        data.remove(12);
        grid.getAdapter().notifyItemRangeRemoved(72, 6);
        idle();
        assertShows(grid, data);
        top = textAt(grid, 1, 1);
        data.remove(1);
        grid.getAdapter().notifyItemRangeRemoved(6, 6);
        idle();
        assertEquals(top, textAt(grid, 1, 1));

        data.add(3, new String[6]);
        grid.getAdapter().notifyItemRangeInserted(18, 2);
        assertThrows(UnsupportedOperationException.class, Grids::idle);
    }

    @Test
    public void rowsInsertedIntoAGridLaidOutEmptyShowUpAndRemovalsOverRowsThrow() {
        List<String[]> data = new ArrayList<>();
        RecyclerView grid = show(new SpreadSheetLayoutManager(), data);
        data.addAll(rows(3, 3));
        grid.getAdapter().notifyItemRangeInserted(0, 9);
        idle();
        assertEquals("row 0 col 0", textAt(grid, 1, 1));
        assertEquals("row 2 col 2", textAt(grid, 200, 81));

        data.subList(0, 2).clear();
        grid.getAdapter().notifyItemRangeRemoved(0, 6);
        assertThrows(UnsupportedOperationException.class, Grids::idle);
    }

    @Test
    public void batchedRemovalsAboveAndInViewDropTheirOwnRowHeights() {
        List<String[]> data = rows(50, 3);
        data.get(11)[0] = "two\nlines";
        SpreadSheetLayoutManager variable = new SpreadSheetLayoutManager();
        variable.setRowHeightFixed(false);
        RecyclerView grid = show(variable, data);
        int lineHeight = grid.getChildAt(0).getHeight();
        for (int i = 0; i < 8; i++) {
            grid.scrollBy(0, lineHeight);
            idle();
        }
        data.remove(11);
        data.remove(1);
        grid.getAdapter().notifyItemRangeRemoved(33, 3);
        grid.getAdapter().notifyItemRangeRemoved(3, 3);
        idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(text(grid.getChildAt(i)), lineHeight, grid.getChildAt(i).getHeight());
        }
        assertEquals("row 8 col 0", textAt(grid, 1, 1));
    }

    @Test
    public void findRowAtYRowRectsAndFindViewByPosition() {
        RecyclerView grid = show(new SpreadSheetLayoutManager(), rows(50, 6));
        SpreadSheetLayoutManager layout = (SpreadSheetLayoutManager) grid.getLayoutManager();
        grid.scrollBy(0, 10);
        idle();
        assertEquals(1, layout.findRowAtY(50, false));
        assertEquals(2, layout.findRowAtY(50, true));
        assertEquals(1, layout.findRowAtY(49, true));
        assertEquals(5, layout.findRowAtY(199, false));

        SparseArray<Rect> rects = layout.getRowVisibleRects();
        int[][] columns = columns(grid);
        int[] lastColumn = columns[columns.length - 1];
        int right = lastColumn[0] + lastColumn[1];
        assertEquals(new Rect(0, 70, right, 110), rects.get(2));
        assertEquals(6, rects.size());

        grid.scrollToPosition(30 * 6 + 1);
        idle();
        grid.scrollToPosition(3 * 6);
        idle();
        assertEquals(6 * columns(grid).length, grid.getChildCount());
        for (int row = 2; row < 8; row++) {
            View cell = layout.findViewByPosition(row * 6 + 1);
            assertEquals("row " + row + " col 1", text(cell));
            assertSame(cell, grid.findChildViewUnder(cell.getLeft() + 1, cell.getTop() + 1));
        }
    }
}
