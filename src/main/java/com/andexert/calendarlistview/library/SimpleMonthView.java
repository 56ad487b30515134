/*
 * Renders a month and asks DayMarks for each day's flags at local midnight. setMonth fills the
 * state that onMeasure, onDraw and onTouchEvent read, so it must run before the view is measured
 * or drawn; the adapter calls it on every bind. Drawing and tap mapping share titleHeight,
 * headerHeight, rowHeight and offset, so a change to the grid geometry has to be made in both
 * places.
 */
package com.andexert.calendarlistview.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month: its title, a weekday row and a grid of day cells with their marks.
 */
@SuppressLint("ViewConstructor")
public class SimpleMonthView extends View {

    interface OnDayClickListener {
        void onDayClick(SimpleMonthAdapter.CalendarDay day);
    }

    private static final int TEXT = Color.rgb(66, 66, 66);
    private static final int MUTED = Color.rgb(158, 158, 158);
    private static final int PERIOD = Color.rgb(240, 98, 146);
    private static final int FERTILE = Color.rgb(79, 195, 247);
    private static final int REPORT = Color.rgb(126, 87, 194);
    private static final int INTERCOURSE = Color.rgb(229, 57, 53);

    private final DayMarks marks;
    private final OnDayClickListener listener;
    private final float density;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int titleHeight, headerHeight, rowHeight;

    /**
     * offset is the count of blank cells before day 1 in the first row. today is 0 when the month
     * shown is not the current one, which matches no day.
     */
    private int year, month, daysInMonth, offset, rows, today;
    private String title;
    private long firstDay;

    SimpleMonthView(Context context, DayMarks marks, OnDayClickListener listener) {
        super(context);
        this.marks = marks;
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        titleHeight = dp(48);
        headerHeight = dp(28);
        rowHeight = dp(48);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setStrokeWidth(dp(1.5f));
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    /** Shows year/month (1-12). */
    void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so firstDay is local midnight of the first.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        firstDay = calendar.getTimeInMillis();
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Column of day 1 counted from the locale's first weekday: a month starting on Wednesday
        // (4) gives 3 when Sunday (1) comes first, and 2 when Monday (2) does.
        offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        // Ceiling of the cell count over 7: offset 3 with 31 days gives 40 / 7 = 5 rows, and
        // offset 6 with 31 days gives 6.
        rows = (offset + daysInMonth + 6) / 7;
        title = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(calendar.getTime());
        Calendar now = Calendar.getInstance();
        today = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month - 1 ? now.get(Calendar.DAY_OF_MONTH) : 0;
        // The height depends on rows, so a new month needs a layout pass as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), titleHeight + headerHeight + rows * rowHeight);
    }

    /** Midnight of day d; built by Calendar so daylight-saving days stay whole. */
    private long dayMillis(int d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(firstDay);
        // Setting the day on a copy of firstDay keeps local midnight, the form DayMarks.get takes.
        calendar.set(Calendar.DAY_OF_MONTH, d);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(17));
        textPaint.setColor(TEXT);
        canvas.drawText(title, getWidth() / 2f, titleHeight * 0.65f, textPaint);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dp(12));
        textPaint.setColor(MUTED);
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed 1 (Sunday) to 7. The loop starts at the first weekday
            // and wraps, so with Monday (2) first, i = 6 gives index 1, Sunday.
            canvas.drawText(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1], cellWidth * (i + 0.5f), titleHeight + headerHeight * 0.6f, textPaint);
        }

        float radius = Math.min(cellWidth, rowHeight) * 0.36f;
        textPaint.setTextSize(dp(15));
        for (int d = 1; d <= daysInMonth; d++) {
            int cell = offset + d - 1;
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = titleHeight + headerHeight + rowHeight * (cell / 7) + rowHeight * 0.42f;
            int flags = marks.get(dayMillis(d));
            int textColor = TEXT;
            // Recorded marks win over predictions, and period wins over fertile. They draw a
            // filled circle with white text; predictions draw an outline with text in the same
            // color.
            if ((flags & (DayMarks.PERIOD | DayMarks.FERTILE)) != 0) {
                markPaint.setStyle(Paint.Style.FILL);
                markPaint.setColor((flags & DayMarks.PERIOD) != 0 ? PERIOD : FERTILE);
                canvas.drawCircle(cx, cy, radius, markPaint);
                textColor = Color.WHITE;
            } else if ((flags & (DayMarks.PREDICTED_PERIOD | DayMarks.PREDICTED_FERTILE)) != 0) {
                markPaint.setStyle(Paint.Style.STROKE);
                textColor = (flags & DayMarks.PREDICTED_PERIOD) != 0 ? PERIOD : FERTILE;
                markPaint.setColor(textColor);
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            textPaint.setColor(textColor);
            textPaint.setTypeface(d == today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setUnderlineText(d == today);
            // Subtracting half of ascent plus descent centers the digits on cy. The underline is
            // reset straight after, because textPaint is shared by every cell.
            canvas.drawText(String.valueOf(d), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            textPaint.setUnderlineText(false);
            drawDots(canvas, flags, cx, cy + radius + dp(4));
        }
    }

    /** Small dots under a day: report, intercourse, note. */
    private void drawDots(Canvas canvas, int flags, float cx, float y) {
        int[] kinds = {DayMarks.REPORT, DayMarks.INTERCOURSE, DayMarks.NOTE};
        int[] colors = {REPORT, INTERCOURSE, MUTED};
        int count = 0;
        for (int kind : kinds) if ((flags & kind) != 0) count++;
        // Centers the dots on cx: with three, the first sits one step to the left; a single dot
        // sits on cx; with none, nothing is drawn.
        float step = dp(6), x = cx - step * (count - 1) / 2;
        markPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < kinds.length; i++) {
            if ((flags & kinds[i]) == 0) continue;
            markPaint.setColor(colors[i]);
            canvas.drawCircle(x, y, dp(2), markPaint);
            x += step;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int row = (int) ((event.getY() - titleHeight - headerHeight) / rowHeight);
            // Reverses the draw layout. With offset 3, a tap in row 0, column 3 gives day 1; blank
            // cells map below 1 or above daysInMonth.
            int d = row * 7 + (int) (event.getX() * 7 / getWidth()) - offset + 1;
            // The y test is needed because taps just above the grid truncate to row 0 rather than
            // to a negative row.
            if (event.getY() >= titleHeight + headerHeight && d >= 1 && d <= daysInMonth && listener != null) {
                listener.onDayClick(new SimpleMonthAdapter.CalendarDay(year, month, d));
            }
        }
        // Returning true for every event keeps this view receiving the gesture through ACTION_UP.
        return true;
    }
}
