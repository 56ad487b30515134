package com.dortalor.custom.scrollwheelwidget.adapters;

/**
 * Items of a wheel, shown as text.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);
}
