package com.telrinex.nativeviews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinex.nativeviews.example.ExampleActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: builds grids as an app does, with the example's adapter, and hosts them in an
 * activity's window at 300 x 200 px each.
 */
final class Grids {
    static List<String[]> rows(int count, int columns) {
        List<String[]> rows = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            String[] row = new String[columns];
            for (int c = 0; c < columns; c++) {
                row[c] = "row " + r + " col " + c;
            }
            rows.add(row);
        }
        return rows;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static AutoScrollableRecyclerView grid(Activity activity, SpreadSheetLayoutManager layout, List<String[]> rows) {
        AutoScrollableRecyclerView grid = new AutoScrollableRecyclerView(activity);
        ExampleActivity.setUpGrid(grid, layout,
                new ExampleActivity.CellAdapter(rows, rows.isEmpty() ? 3 : rows.get(0).length));
        return grid;
    }

    static void host(Activity activity, View... views) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        for (View view : views) {
            root.addView(view, 300, 200);
        }
        activity.setContentView(root);
        idle();
    }

    static AutoScrollableRecyclerView show(SpreadSheetLayoutManager layout, List<String[]> rows) {
        Activity activity = activity();
        AutoScrollableRecyclerView grid = grid(activity, layout, rows);
        host(activity, grid);
        return grid;
    }

    /** Runs posted layouts and lets item animations finish. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String textAt(RecyclerView grid, float x, float y) {
        View cell = grid.findChildViewUnder(x, y);
        return cell == null ? null : text(cell);
    }

    static String text(View cell) {
        return ((TextView) cell).getText().toString();
    }

    /** Width of a cell showing text, as the adapter's own view measures it. */
    static int naturalWidth(RecyclerView grid, String text) {
        View cell = grid.getAdapter().createViewHolder(grid, 0).itemView;
        ((TextView) cell).setText(text);
        cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return cell.getMeasuredWidth();
    }
}
