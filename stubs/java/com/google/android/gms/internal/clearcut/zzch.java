// Stand-in for com.google.android.gms.internal.clearcut.zzch (play-services-clearcut 17.0.0):
// a repeated int field (IntArrayList).
package com.google.android.gms.internal.clearcut;

import java.util.AbstractList;
import java.util.Arrays;

public final class zzch extends AbstractList<Integer> implements zzcn<Integer> {
    private int[] values = new int[10];
    public int size;

    // Inserts value at index.
    public void zzo(int index, int value) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
        }
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 3 / 2 + 1);
        }
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
        modCount++;
    }

    @Override
    public Integer get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index:" + index + ", Size:" + size);
        }
        return values[index];
    }

    @Override
    public int size() {
        return size;
    }
}
