package com.dortalor.custom.scrollwheelwidget.wheelwidget;

/**
 * Told each time the current item of a wheel changes, by code or by the user.
 */
public interface OnWheelChangedListener {

    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
