package com.andexert.calendarlistview.library;

/**
 * The screen hosting a DayPickerView.
 */
public interface DatePickerController {

    /** Last year shown; the list runs to its December. */
    int getMaxYear();

    /** A day was tapped; month is 1-12. */
    void onDayOfMonthSelected(int year, int month, int day);

    /** A second tap closed a range started by the tap before it. */
    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
