package com.telrinex.nativeviews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An added AnimatedItemDecoration's drawables invalidate the view; a removed one's don't.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedDecorRecyclerViewTest {
    @Test
    public void decorationDrawablesInvalidateTheViewUntilRemoved() {
        Activity activity = Grids.activity();
        AnimatedDecorRecyclerView view = new AnimatedDecorRecyclerView(activity);
        activity.setContentView(view);
        ColorDrawable drawable = new ColorDrawable(Color.RED);
        AnimatedItemDecoration decoration = new AnimatedItemDecoration(drawable);

        shadowOf(Looper.getMainLooper()).idle();
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        view.addItemDecoration(decoration);
        view.draw(canvas);
        drawable.invalidateSelf();
        assertTrue(view.isDirty());
        assertTrue(view.verifyDrawable(drawable));

        view.removeItemDecoration(decoration);
        view.draw(canvas);
        drawable.invalidateSelf();
        assertFalse(view.isDirty());
        assertFalse(view.verifyDrawable(drawable));
    }
}
