/*
 * Presents the consecutive integers from min to max as wheel items, with item index i shown as min
 * + i.
 */
package com.dortalor.custom.scrollwheelwidget.adapters;

import android.content.Context;

/**
 * The numbers min..max (both included); item 0 is min.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // A max below min gives zero items rather than a negative count, e.g. 3..1 gives max(0,
        // -1) = 0.
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    public CharSequence getItemText(int index) {
        return String.valueOf(minValue + index);
    }
}
