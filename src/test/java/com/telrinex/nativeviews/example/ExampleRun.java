/*
 * Boots the example activity under Robolectric with native rendering, drains the main looper, then
 * logs each grid's visible cells and renders the whole window into a PNG. Both steps read only
 * layout the looper drain has already settled, so they must follow it.
 */
package com.telrinex.nativeviews.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launcher of the example, not a test (plain `mvn test` skips it): hosts ExampleActivity on a
 * phone-sized screen, prints the visible cells of both grids and writes target/example.png.
 * Run it with `mvn -B -q test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs tasks still queued on the main looper, so work posted during setup finishes before
        // any size or cell position is read.
        shadowOf(Looper.getMainLooper()).idle();

        printCells("header", activity.getHeader());
        printCells("body", activity.getBody());

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the window's laid-out size; createBitmap throws when either side is
        // zero, so this relies on layout having run.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }

    private static void printCells(String name, RecyclerView grid) {
        System.out.println(name + " (" + grid.getWidth() + "x" + grid.getHeight() + "):");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Keeps a cell whose bounds overlap the grid in both axes, so one spanning left -50 to
            // right 10 still prints, while one ending exactly at 0 is skipped.
            if (cell.getRight() > 0 && cell.getLeft() < grid.getWidth()
                    && cell.getBottom() > 0 && cell.getTop() < grid.getHeight()) {
                // Every child is cast to TextView, and the bounds printed are relative to the
                // grid.
                System.out.println("  " + ((TextView) cell).getText() + " [" + cell.getLeft() + ","
                        + cell.getTop() + " - " + cell.getRight() + "," + cell.getBottom() + "]");
            }
        }
    }
}
