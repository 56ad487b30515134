package com.dortalor.lh;

/**
 * Receives the cycles CycleCalculator works out. Times are ms, flowDay and duration days.
 */
public interface CycleListener {

    /** Rewrites the stored cycle at index. */
    void updateCycle(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay,
                     int flowDay, int duration, int index, boolean updateAlarm);

    /** Appends a cycle; highAdjust asks for the add-cycle hint. */
    void addCycle(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay,
                  int flowDay, int duration, boolean updateAlarm, boolean highAdjust);
}
