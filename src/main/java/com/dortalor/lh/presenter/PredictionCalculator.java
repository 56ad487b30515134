package com.dortalor.lh.presenter;

import com.dortalor.lh.CycleListener;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Calendar;

/**
 * How far the calendar has to reach: the last day holding a report or a note, and its year.
 */
public class PredictionCalculator {
    /** Neither argument is needed for the calculations; kept for the callers' shape. */
    public PredictionCalculator(final TextProvider resources, CycleListener cycleListener) {
    }

    /**
     * Latest start of day over report createTime and note date, skipping placeholder 0; 0 if none.
     */
    public long calculateLastDay(JSONArray reports, JSONArray notes) throws JSONException {
        long last = 0;
        for (int i = 1; i < reports.length(); i++) {
            last = Math.max(last, AppHelper.startOfDay(reports.getJSONObject(i).getLong("createTime")));
        }
        for (int i = 1; i < notes.length(); i++) {
            last = Math.max(last, notes.getJSONObject(i).getLong("date"));
        }
        return last;
    }

    /** The calendar year of time, never before the current year. */
    public int calculateMaxYear(long time) {
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(time);
        return Math.max(thisYear, calendar.get(Calendar.YEAR));
    }
}
