/*
 * Holds a resizable int array whose slots only grow through setAt, with bit 16 of each slot used
 * as an invalid flag that getAt hides and isInvalid reads. Registered listeners are told when
 * setAt raises a value and when insert or remove rebuild the array; resetAt, invalidateAt and move
 * change slots without telling them. Insert and remove shift later slots, so indexes held by
 * callers move with them.
 */
package com.telrinex.nativeviews;

import java.util.ArrayList;
import java.util.Iterator;

class ObservableMaxSizeArray implements Iterable<Integer> {

    private final static String LogTag = "ObservableMaxSizeArray";
    /**
     * Bit 16 (65536) is the invalid flag, so a stored value with that bit set reads back from
     * getAt without it.
     */
    private final static int INVALID_MASK = 1 << 16;

    private ArrayList<ListChangedListener> listeners = new ArrayList<>();
    private int[] array;

    public ObservableMaxSizeArray(int length) {
        array = new int[length];
    }

    public int getLength() {
        return array.length;
    }

    public int getAt(int index) {
        return array[index] & ~INVALID_MASK;
    }

    public final void setAt(int index, int value) {
        // Compares against the value with the flag stripped: if slot holds 5 and is flagged,
        // setAt(i, 7) stores 7 and keeps the flag, while setAt(i, 3) changes nothing and notifies
        // no one.
        if (value > (array[index] & ~INVALID_MASK)) {
            // The invalid mask bit should never be turned on by the setter.
            array[index] = value | (array[index] & INVALID_MASK);
            for (ListChangedListener l : listeners) {
                l.listChanged();
            }
        }
    }

    public void resetAt(int index) {
        // Clears the value and the invalid flag together, so the next setAt with any value above
        // zero takes effect.
        array[index] = 0;
    }

    public void invalidateAt(int index) {
        array[index] = array[index] | INVALID_MASK;
    }

    public boolean isInvalid(int index) {
        return (array[index] & INVALID_MASK) == INVALID_MASK;
    }

    public void insert(int position) {
        insert(position, 1);
    }

    public void insert(int startPosition, int length) {
        // New slots are zero and unflagged; insert(1, 2) on [a,b,c] gives [a,0,0,b,c].
        int[] newArray = new int[array.length + length];
        System.arraycopy(array, 0, newArray, 0, startPosition);
        // Skipped when appending at the end, where there is no tail to shift.
        if (startPosition < array.length)
            System.arraycopy(array, startPosition, newArray, startPosition + length, array.length - startPosition);

        // Listeners run before the new array is stored, so during listChanged they still see the
        // old contents and length.
        for (ListChangedListener l : listeners)
            l.listChanged();

        array = newArray;
    }

    public void remove(int position) {
        remove(position, 1);
    }

    public void remove(int startPosition, int length) {
        // remove(1, 2) on [a,b,c,d] copies [a] then the tail [d], giving [a,d].
        int[] newArray = new int[array.length - length];
        System.arraycopy(array, 0, newArray, 0, startPosition);
        if (startPosition < newArray.length)
            System.arraycopy(array, startPosition + length, newArray, startPosition, array.length - startPosition - length);

        for (ListChangedListener l : listeners)
            l.listChanged();

        array = newArray;
    }

    public void move(int fromPosition, int toPosition) {
        move(fromPosition, toPosition, 1);
    }

    /**
     * @param length The number of elements to be moved
     */
    public void move(int fromStart, int toStart, int length) {
        if (fromStart == toStart)
            return;

        // Trace move(1, 3, 2) on [a,b,c,d,e]: slice is [b,c], the shift copies d,e left to give
        // [a,d,e,d,e], then the slice lands at 3 giving [a,d,e,b,c].
        int[] slice = new int[length];
        System.arraycopy(array, fromStart, slice, 0, length);

        // Shift the slice between start & new start left/right by the copied number of elements.
        System.arraycopy(array,
                         fromStart > toStart ? toStart : fromStart + length,
                         array,
                         fromStart > toStart ? toStart + length : fromStart,
                         Math.abs(fromStart - toStart));

        // Insert the moved elements at the new location.
        System.arraycopy(slice, 0, array, toStart, length);
    }

    public boolean addListener(ListChangedListener l) {
        // A listener already present is not added twice and the call returns false.
        if (!listeners.contains(l))
            return listeners.add(l);

        return false;
    }

    public boolean removeListener(ListChangedListener l) {
        return listeners.remove(l);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int currentIndex = 0;

            @Override
            public boolean hasNext() {
                // Reads the field on each call, so after insert or remove the iterator walks the
                // new array.
                return currentIndex < array.length;
            }

            @Override
            public Integer next() {
                // Yields raw stored ints including the invalid bit, unlike getAt.
                return array[currentIndex++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                builder.append(",");

            // Prints raw stored ints, so flagged slots show with bit 16 added.
            builder.append(array[i]);
        }
        builder.append("]");
        return builder.toString();
    }

    interface ListChangedListener {
        void listChanged();
    }
}
