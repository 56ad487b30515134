package com.andexert.calendarlistview.library;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A vertical list of months. The setters only store data (callers run them off the main thread);
 * setController or reload, on the main thread, builds the months from it.
 */
public class DayPickerView extends RecyclerView {
    private int calculateDuration = 28;
    private int predictFlowDay = 5;
    private boolean predictFirstFertilityNeedShow = true;
    private JSONArray periodCycleJson;
    private int[] startDate;
    private long testAndReportLastDay;
    private JSONObject dateAndReport;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    /** Builds the month list for controller from the data set so far. */
    public void setController(DatePickerController controller) {
        int[] start = startDate;
        if (start == null) {
            Calendar now = Calendar.getInstance();
            start = new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1};
        }
        setAdapter(new SimpleMonthAdapter(getContext(), controller, start, new DayMarks(periodCycleJson,
                calculateDuration, predictFlowDay, predictFirstFertilityNeedShow, testAndReportLastDay, dateAndReport)));
    }

    /** Rebuilds the list from fresh data and shows the month at position. */
    public void reload(DatePickerController controller, int position) {
        setController(controller);
        scrollToPosition(position);
    }

    /** Average cycle length in days, the spacing of predicted periods. */
    public void setCalculateDuration(int calculateDuration) {
        this.calculateDuration = calculateDuration;
    }

    /** Length in days of each predicted period. */
    public void setPredictFlowDay(int predictFlowDay) {
        this.predictFlowDay = predictFlowDay;
    }

    /** Whether the first predicted fertile window after the last cycle is drawn. */
    public void setPredictFirstFertilityNeedShow(boolean show) {
        this.predictFirstFertilityNeedShow = show;
    }

    /** The periodCycle records; record 0 is the placeholder. */
    public void setPeriodCycleJson(JSONArray periodCycleJson) {
        this.periodCycleJson = periodCycleJson;
    }

    /** {year, month 1-12} of the first month in the list. */
    public void setStartDate(int[] startDate) {
        this.startDate = startDate;
    }

    /** Last day holding a report or a note; predictions start after it. */
    public void setTestAndReportLastDay(long testAndReportLastDay) {
        this.testAndReportLastDay = testAndReportLastDay;
    }

    /** Day-ms string to {report, bbt, more, period, intercourse}. */
    public void setDateAndReport(JSONObject dateAndReport) {
        this.dateAndReport = dateAndReport;
    }
}
