/*
 * Serves wheel items from an array, each shown as String.valueOf of its element; a null array
 * counts as zero items.
 */
package com.dortalor.custom.scrollwheelwidget.adapters;

import android.content.Context;

/**
 * The items of an array, shown by toString().
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // A null element shows as the text "null"; an index outside the array throws.
        return String.valueOf(items[index]);
    }
}
