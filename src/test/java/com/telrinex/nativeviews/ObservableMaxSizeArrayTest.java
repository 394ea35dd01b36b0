package com.telrinex.nativeviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The row height and column width store the grid rests on.
 */
public class ObservableMaxSizeArrayTest {
    private int mChanges;

    @Test
    public void valuesOnlyGrowAndNotifyWhenTheyDo() {
        ObservableMaxSizeArray array = new ObservableMaxSizeArray(2);
        array.addListener(() -> mChanges++);
        array.setAt(0, 40);
        array.setAt(0, 30);
        array.setAt(0, 40);
        assertEquals(40, array.getAt(0));
        assertEquals(1, mChanges);
    }

    @Test
    public void invalidFlagIsHiddenKeptBySetAtAndClearedByResetAt() {
        ObservableMaxSizeArray array = new ObservableMaxSizeArray(1);
        array.setAt(0, 40);
        array.invalidateAt(0);
        assertTrue(array.isInvalid(0));
        assertEquals(40, array.getAt(0));
        array.setAt(0, 50);
        assertTrue(array.isInvalid(0));
        assertEquals(50, array.getAt(0));
        array.resetAt(0);
        assertFalse(array.isInvalid(0));
        assertEquals(0, array.getAt(0));
    }

    @Test
    public void insertRemoveAndMoveShiftTheEntries() {
        ObservableMaxSizeArray array = new ObservableMaxSizeArray(3);
        for (int i = 0; i < 3; i++) {
            array.setAt(i, i + 1);
        }
        array.insert(1, 2);
        assertEquals("[1,0,0,2,3]", array.toString());
        array.insert(5);
        assertEquals("[1,0,0,2,3,0]", array.toString());
        array.remove(1, 2);
        assertEquals("[1,2,3,0]", array.toString());
        array.remove(3);
        assertEquals("[1,2,3]", array.toString());
        array.move(0, 2);
        assertEquals("[2,3,1]", array.toString());
        array.move(2, 0);
        assertEquals("[1,2,3]", array.toString());
    }
}
