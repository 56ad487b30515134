package com.dortalor.lh.presenter;

import com.dortalor.lh.calendar.PeriodRecorder;
import com.dortalor.lh.text.TextProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places one calendar day within the stored periodCycle records (index 0 is the placeholder)
 * and tells the PeriodRecorder which cycle edit a period toggle on that day means.
 */
public class CalendarPresenter {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /** Longest flow; also how close a new period may start to a recorded one and still join it. */
    private static final int MAX_FLOW = 7;
    /** Level given to a new note on a flow day. Level 1 is left to the user (it shifts the window). */
    private static final int DEFAULT_LEVEL = 2;

    private static final int ONLY = 0, FIRST = 1, MIDDLE = 2, LAST = 3;

    private PeriodRecorder view;

    public CalendarPresenter(final TextProvider resources, PeriodRecorder periodRecorder) {
        this.view = periodRecorder;
    }

    /** Whole days from a to b, rounded so a daylight-saving hour does not cost a day. */
    private static long days(long a, long b) {
        return Math.round((b - a) / (double) DAY_MILLIS);
    }

    /** Last record starting on or before day; 1 when the day is before them all, 0 without records. */
    public int findCycleIndex(JSONArray cycles, long day) throws JSONException {
        int index = cycles.length() > 1 ? 1 : 0;
        for (int i = 2; i < cycles.length(); i++) {
            if (cycles.getJSONObject(i).getLong("perStartDay") <= day) index = i;
        }
        return index;
    }

    /** 1-based position of day counted from the cycle's perStartDay. */
    public long getPeriodDay(JSONObject cycle, long day) throws JSONException {
        return days(cycle.getLong("perStartDay"), day) + 1;
    }

    public long getFlowCount(JSONObject cycle, long day) throws JSONException {
        return getPeriodDay(cycle, day);
    }

    private boolean inFlow(JSONObject cycle, long day) throws JSONException {
        long pos = getPeriodDay(cycle, day);
        return pos >= 1 && pos <= cycle.getInt("flowDay");
    }

    /**
     * The stored level, except that a flow day never shows 0: a new note, or one saved before the
     * cycle covered the day, gets DEFAULT_LEVEL. Otherwise a new note has no period.
     */
    public int resolvePeriod(JSONObject cycle, boolean noteWasNew, long day, int storedPeriod) throws JSONException {
        if (inFlow(cycle, day) && (noteWasNew || storedPeriod == 0)) return DEFAULT_LEVEL;
        return noteWasNew ? 0 : storedPeriod;
    }

    /**
     * True when day (not later than now) falls in a predicted period after the cycle's perEndDay,
     * the predicted periods repeating every predictedLen days, flowDay days each.
     */
    public boolean isInPredictedPeriod(JSONObject cycle, long day, long now, int predictedLen) throws JSONException {
        long after = days(cycle.getLong("perEndDay"), day);
        if (day > now || after < 0 || predictedLen <= 0 || cycle.getLong("perStartDay") == 0) return false;
        return after % predictedLen < cycle.getInt("flowDay");
    }

    private static int slot(int k, int last) {
        if (k == 1) return k == last ? ONLY : FIRST;
        return k == last ? LAST : MIDDLE;
    }

    /**
     * Fires exactly one PeriodRecorder callback (none without real cycles). The third argument
     * of each is the cycle's flowDay, which ClickDayFragment compares with 1 to delete the cycle.
     * flowCount is the day's position in the cycle findCycleIndex picked; it is worked out again here.
     */
    public void checkDayState(JSONArray cycles, long day, long flowCount) throws JSONException {
        int last = cycles.length() - 1;
        if (last < 1) return;
        int k = findCycleIndex(cycles, day);
        JSONObject cycle = cycles.getJSONObject(k);
        int flow = cycle.getInt("flowDay");
        long pos = getPeriodDay(cycle, day);
        if (pos >= 1) {
            if (pos <= flow) {
                // A flow day: un-marking it shortens, moves or deletes the period.
                switch (slot(k, last)) {
                    case ONLY: view.recordMedication(k, pos, flow); break;
                    case FIRST: view.recordPeriodStart(k, flow); break;
                    case MIDDLE: view.recordPeriodEnd(k, pos, flow); break;
                    default: view.recordExercise(k, pos, flow);
                }
                return;
            }
            if (pos <= MAX_FLOW) {
                // Just after the flow: marking it stretches the flow up to this day.
                switch (slot(k, last)) {
                    case FIRST: view.recordDischarge(k, pos, flow); break;
                    case MIDDLE: view.recordMood(k, pos, flow); break;
                    default: view.recordBleeding(k, pos, flow);
                }
                return;
            }
            if (k == last) {
                // Later in the last cycle: marking starts a new cycle here.
                view.recordNote(k, flow);
                return;
            }
            k++;
        }
        // The day lies before cycle k, the first one or the one after the day's cycle.
        JSONObject next = cycles.getJSONObject(k);
        int nextFlow = next.getInt("flowDay");
        long gap = days(day, next.getLong("perStartDay"));
        if (gap < MAX_FLOW) {
            // Shortly before: marking moves that period's start to this day.
            long newFlow = Math.min(gap + nextFlow, MAX_FLOW);
            switch (slot(k, last)) {
                case ONLY: view.recordCramps(k, newFlow, nextFlow); break;
                case FIRST: view.recordSleep(k, newFlow, nextFlow); break;
                case MIDDLE: view.recordPain(k, newFlow, nextFlow); break;
                default: view.recordSpotting(k, newFlow, nextFlow);
            }
        } else if (k == 1) {
            // Before all cycles: marking adds a cycle from this day up to the first one.
            view.recordSymptomFlow(1, (int) gap, nextFlow);
        } else {
            // Well inside a cycle: marking inserts a cycle from this day up to cycle k.
            view.recordPeriodFlow(k, (int) gap, nextFlow);
        }
    }
}
