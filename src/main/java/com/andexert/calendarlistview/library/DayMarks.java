package com.andexert.calendarlistview.library;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works out the marks of a day (local-midnight ms) from the data DayPickerView was handed.
 * Recorded cycles are periodCycle records 1..n; after the last one's perEndDay, periods are
 * predicted every averageDuration days, each predictFlowDay long, with the fertile window
 * 18 to 12 days before the following period.
 */
class DayMarks {
    static final int PERIOD = 1, PREDICTED_PERIOD = 2, FERTILE = 4, PREDICTED_FERTILE = 8,
            REPORT = 16, NOTE = 32, INTERCOURSE = 64;
    private static final long DAY = 86400000L;

    /** Per cycle: perStartDay, flowDay, ferStartDay, ferEndDay. */
    private final long[][] cycles;
    private final long predictFrom;
    private final int averageDuration;
    private final int predictFlowDay;
    private final boolean firstFertileShown;
    private final long lastDataDay;
    private final JSONObject dayData;

    DayMarks(JSONArray periodCycles, int averageDuration, int predictFlowDay, boolean firstFertileShown,
             long lastDataDay, JSONObject dayData) {
        int n = periodCycles == null ? 0 : Math.max(0, periodCycles.length() - 1);
        cycles = new long[n][];
        long end = 0;
        for (int i = 0; i < n; i++) {
            JSONObject c = periodCycles.optJSONObject(i + 1);
            if (c == null) c = new JSONObject();
            cycles[i] = new long[]{c.optLong("perStartDay"), c.optLong("flowDay"),
                    c.optLong("ferStartDay"), c.optLong("ferEndDay")};
            end = c.optLong("perEndDay");
        }
        predictFrom = end;
        this.averageDuration = averageDuration > 0 ? averageDuration : 28;
        this.predictFlowDay = predictFlowDay;
        this.firstFertileShown = firstFertileShown;
        this.lastDataDay = lastDataDay;
        this.dayData = dayData == null ? new JSONObject() : dayData;
    }

    /** Whole days from a to b, rounded so a daylight-saving hour does not count. */
    private static long days(long a, long b) {
        return Math.round((b - a) / (double) DAY);
    }

    int get(long day) {
        int marks = 0;
        for (long[] c : cycles) {
            long pos = days(c[0], day);
            if (pos >= 0 && pos < c[1]) marks |= PERIOD;
            if (days(c[2], day) >= 0 && days(day, c[3]) >= 0) marks |= FERTILE;
        }
        // Predictions only after the last recorded cycle and after the last day holding data.
        long off = days(predictFrom, day);
        if (predictFrom > 0 && off >= 0 && day > lastDataDay) {
            long inCycle = off % averageDuration;
            if (inCycle < predictFlowDay) marks |= PREDICTED_PERIOD;
            if (inCycle >= averageDuration - 18 && inCycle <= averageDuration - 12
                    && (off >= averageDuration || firstFertileShown)) marks |= PREDICTED_FERTILE;
        }
        JSONObject data = dayData.optJSONObject(String.valueOf(day));
        if (data != null) {
            if (data.optInt("period") > 0) marks |= PERIOD;
            if (data.optBoolean("report")) marks |= REPORT;
            if (data.optBoolean("bbt") || data.optBoolean("more")) marks |= NOTE;
            if (data.optBoolean("intercourse")) marks |= INTERCOURSE;
        }
        return marks;
    }
}
