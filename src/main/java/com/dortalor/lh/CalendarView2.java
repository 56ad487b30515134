package com.dortalor.lh;

/**
 * Day counters CalendarDayPresenter shows for a cycle; every argument is a day count.
 */
public interface CalendarView2 {

    /** Inside the current period, day N. */
    void showPeriodDay(int day);

    /** N days to the next period. */
    void updatePeriodNumber(int day);

    /** Inside the next (predicted) period, day N. */
    void showPeriodDayAgain(int day);

    /** N days to the period after the next. */
    void updatePeriodNumberAgain(int day);

    /** Inside the fertile window, day N. */
    void showFertileDay(int day);

    /** N days to the fertile window. */
    void updateFertileNumber(int day);

    /** N days to the next fertile window. */
    void updateFertileNumberAgain(int day);

    /** Inside the next fertile window, day N. */
    void showFertileDayAgain(int day);

    /** N days to the fertile window after the next. */
    void updateOvulationNumber(int day);
}
