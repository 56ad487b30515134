/*
 * Lets a screen intercept a back press and report through its boolean result whether it consumed
 * it.
 */
package com.dortalor.lh.calendar;

public interface BackHandler {
    public boolean handleBack();
}
