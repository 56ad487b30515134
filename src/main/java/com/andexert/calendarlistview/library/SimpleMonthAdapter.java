/*
 * Maps list positions to months and gives each new SimpleMonthView the shared DayMarks, with this
 * adapter as its tap listener. onBindViewHolder only changes a recycled view's month, so marks and
 * listener stay fixed for the adapter's life, and new data needs a new adapter. Taps from every
 * month feed one SelectedDays, so a range can start in one month and end in another.
 */
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One SimpleMonthView per month, from the start month to December of the controller's last year.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.ViewHolder>
        implements SimpleMonthView.OnDayClickListener {

    private final Context context;
    private final DatePickerController controller;
    private final DayMarks marks;
    private final int startYear;
    private final int startMonth;
    private final int count;
    private final SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();

    SimpleMonthAdapter(Context context, DatePickerController controller, int[] startDate, DayMarks marks) {
        this.context = context;
        this.controller = controller;
        this.marks = marks;
        startYear = startDate[0];
        startMonth = startDate[1];
        // Counts months through December of getMaxYear inclusive: starting at 2024-11 with max
        // year 2025 gives 12 + 13 - 11 = 14. A max year before the start year is clamped to one
        // month.
        count = Math.max(1, (controller.getMaxYear() - startYear) * 12 + 13 - startMonth);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleMonthView view = new SimpleMonthView(context, marks, this);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Months since January of startYear, zero-based: start month 11 at position 3 gives 13,
        // which is year + 1, month 13 % 12 + 1 = 2.
        int months = startMonth - 1 + position;
        ((SimpleMonthView) holder.itemView).setMonth(startYear + months / 12, months % 12 + 1);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public void onDayClick(CalendarDay day) {
        controller.onDayOfMonthSelected(day.year, day.month, day.day);
        // The single day is always reported first. A tap with no start, or one after a finished
        // range, starts a new range; otherwise it closes the open one. The two ends are not put in
        // order, and the controller receives this same instance, which later taps change.
        if (selectedDays.getFirst() == null || selectedDays.getLast() != null) {
            selectedDays.setFirst(day);
            selectedDays.setLast(null);
        } else {
            selectedDays.setLast(day);
            controller.onDateRangeSelected(selectedDays);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(SimpleMonthView view) {
            super(view);
        }
    }

    /** A day; month is 1-12. */
    public static class CalendarDay {
        public final int year;
        public final int month;
        public final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public String toString() {
            return year + "-" + month + "-" + day;
        }
    }

    /** The two ends of a tapped range. */
    public static class SelectedDays<K> {
        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public K getLast() {
            return last;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
