/*
 * Checks the cycle prediction rules of CycleCalculator and the home countdowns of
 * CalendarDayPresenter against the app's JsonStorage files. Before each test the preferences are
 * cleared, the default files restored and today fixed to the start of the day. The calculator gets
 * a proxy CycleListener that writes each callback into the "periodCycle" store, so every result is
 * read back through load and last rather than from the calculator. CalendarDayPresenter gets a
 * proxy view that records each call as its method name and first argument.
 */
package com.dortalor.lh.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortalor.lh.CalendarView2;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prediction rules behind the home circles and the calendar, on the app's own storage. */
@RunWith(RobolectricTestRunner.class)
public class PredictionRulesTest {
    private static final long DAY = 86400000L;
    private Context ctx;
    private long today;
    /**
     * Built in storage() for each test. Its listener writes through to JsonStorage, so its results
     * depend on the files restored just before.
     */
    private CycleCalculator calc;

    @Before public void storage() {
        ctx = RuntimeEnvironment.getApplication();
        AppPrefs.clearAll(ctx);
        JsonStorage.initStorage(ctx);
        JsonStorage.restoreDefaultFiles(ctx);
        today = AppHelper.startOfDay(System.currentTimeMillis());
        // Stores what the calculator hands on, as the home and set-period screens do.
        calc = new CycleCalculator(new TextProvider(ctx), (CycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CycleListener.class}, (proxy, m, a) -> {
                    // addCycle goes to addCycleAndTrimPrevious, and any other callback is taken as
                    // updatePeriodCycle with a seventh int argument. The arguments must therefore
                    // arrive in the listener's parameter order, or the casts fail.
                    if (m.getName().equals("addCycle")) {
                        JsonStorage.addCycleAndTrimPrevious((long) a[0], (long) a[1], (long) a[2], (long) a[3], (int) a[4], (int) a[5], ctx, false);
                    } else {
                        JsonStorage.updatePeriodCycle((long) a[0], (long) a[1], (long) a[2], (long) a[3], (int) a[4], (int) a[5], ctx, (int) a[6], false);
                    }
                    return null;
                }));
    }

    private static JSONArray load(String store) throws Exception {
        return JsonStorage.loadRecords(store);
    }

    /**
     * Sets the last period start to daysAgo days before today, with a 5-day flow and a 28-day
     * cycle, using the current reports and notes.
     */
    private void fill(int daysAgo) throws Exception {
        calc.fillPeriodCycles(today, today - daysAgo * DAY, 5, 28, load("report"), load("dataNote"));
    }

    /**
     * Returns the newest stored cycle; org.json throws if the store holds no entry.
     */
    private static JSONObject last() throws Exception {
        JSONArray cycles = load("periodCycle");
        return cycles.getJSONObject(cycles.length() - 1);
    }

    @Test public void cyclesAreProjectedToTodayWithAFertileWindow18To12DaysBeforeTheNextPeriod() throws Exception {
        fill(2);
        assertEquals(3, last().getInt("flowDay")); // a 5-day flow started 2 days ago counts the days so far
        // Restored so the second fill starts without the cycle from fill(2).
        JsonStorage.restoreDefaultFiles(ctx);
        fill(90); // cycles from 90, 62 and 34 days ago: the next would end after today
        JSONArray cycles = load("periodCycle");
        // Index 0 is the store's leading entry, so the loop checks only the three cycles after it.
        assertEquals(4, cycles.length());
        for (int i = 1; i < cycles.length(); i++) {
            JSONObject c = cycles.getJSONObject(i);
            // i = 1, 2 and 3 give starts 90, 62 and 34 days ago. The last of these ends at today -
            // 6, with a window from today - 24 to today - 18.
            assertEquals(today + (28 * i - 118) * DAY, c.getLong("perStartDay"));
            assertEquals(c.getLong("perStartDay") + 28 * DAY, c.getLong("perEndDay"));
            assertEquals(c.getLong("perEndDay") - 18 * DAY, c.getLong("ferStartDay"));
            assertEquals(c.getLong("perEndDay") - 12 * DAY, c.getLong("ferEndDay"));
        }
        // A start added between the last two cycles leaves the last one whole.
        JsonStorage.addCycleAndTrimPrevious(today - 50 * DAY, 0, 0, today - 22 * DAY, 5, 28, ctx, false);
        // The last cycle still ends 6 days ago: the added start moved no later cycle.
        assertEquals(today - 6 * DAY, last().getLong("perEndDay"));
    }

    @Test public void averageDurationTakesTheCyclesBetweenFirstAndLastFrom21To90DaysAndThePreferredLength() throws Exception {
        // From [{},28,30,100,20,40], the cycles between first and last are 28, 30, 100 and 20.
        // Only 28 and 30 fall in 21 to 90, and with the preferred 29 the mean is (28 + 30 + 29) /
        // 3 = 29.
        JSONArray cycles = new JSONArray("[{},{\"Duration\":28},{\"Duration\":30},{\"Duration\":100},{\"Duration\":20},{\"Duration\":40}]");
        assertEquals(29, calc.averageDuration(cycles, 29));
        // No cycle lies between first and last, so only the preferred length, 31, is left.
        assertEquals(31, calc.averageDuration(new JSONArray("[{},{\"Duration\":25}]"), 31));
    }

    @Test public void theLastCycleFollowsFlowNotesThenAPeakReport() throws Exception {
        // The last cycle starts 10 days ago; with 28 days its window would run from start + 10 to
        // start + 16.
        fill(10);
        long start = last().getLong("perStartDay");
        // Two leading light-flow days move the window two days later.
        JsonStorage.addDateNote(1, false, "", start, "[]", "0", ctx);
        JsonStorage.addDateNote(1, false, "", start + DAY, "[]", "0", ctx);
        JsonStorage.addDateNote(2, false, "", start + 2 * DAY, "[]", "0", ctx);
        // Recalculated after flow-level notes 1, 1 and 2 on the first three days.
        calc.recalculateLastCycle(load("periodCycle"), load("report"), load("dataNote"), 28);
        assertEquals(start + 12 * DAY, last().getLong("ferStartDay"));
        assertEquals(start + 18 * DAY, last().getLong("ferEndDay"));
        // No peak report exists yet, so the predicted window still stands.
        assertTrue(calc.noPeakReportSince(load("periodCycle"), load("report")));

        // A peak on day 13: the next period 15 days after it, a one-day window 18 days before that.
        JsonStorage.addTestResult(start + 12 * DAY + 36000000L, 1, 3, 3, "", "", "", "", "", "", "", "", ctx);
        calc.recalculateLastCycle(load("periodCycle"), load("report"), load("dataNote"), 28);
        // 12 + 15 = 27 days, and 27 - 18 = 9 gives the one-day window on start + 9.
        assertEquals(27, last().getInt("Duration"));
        assertEquals(start + 27 * DAY, last().getLong("perEndDay"));
        assertEquals(start + 9 * DAY, last().getLong("ferStartDay"));
        assertEquals(start + 9 * DAY, last().getLong("ferEndDay"));

        // An earlier peak (day 4) would give 18 days: the cycle is held at 21.
        JsonStorage.addTestResult(start + 3 * DAY + 36000000L, 1, 3, 3, "", "", "", "", "", "", "", "", ctx);
        calc.recalculateLastCycle(load("periodCycle"), load("report"), load("dataNote"), 28);
        // 3 + 15 = 18 is below 21, so Duration becomes 21 and the window starts at 21 - 18 = 3.
        assertEquals(21, last().getInt("Duration"));
        assertEquals(start + 3 * DAY, last().getLong("ferStartDay"));

        // A peak after the predicted next period hides the first predicted window.
        JsonStorage.addTestResult(start + 22 * DAY, 1, 3, 3, "", "", "", "", "", "", "", "", ctx);
        assertFalse(calc.noPeakReportSince(load("periodCycle"), load("report")));
    }

    @Test public void homeCirclesCountFromTheLastCycle() throws Exception {
        List<String> shown = new ArrayList<>();
        CalendarDayPresenter presenter = new CalendarDayPresenter(new TextProvider(ctx), (CalendarView2) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CalendarView2.class}, (proxy, m, a) -> shown.add(m.getName() + " " + a[0])));
        // t is 40 days ago, so days 29 and 40 fall in the next cycle, which starts at t + 28;
        // there the view gets the "Again" calls.
        long t = today - 40 * DAY;
        JSONObject cycle = new JSONObject().put("perStartDay", t).put("flowDay", 5).put("perEndDay", t + 28 * DAY)
                .put("ferStartDay", t + 10 * DAY).put("ferEndDay", t + 16 * DAY);
        // Day 2 is the third flow day, 8 days before the window. Day 6 is 22 days from the period
        // and 4 from the window. Day 12 is 16 from the period and the third window day. Day 29 is
        // the second day of the next period. Day 40 is 16 days from the period after that and the
        // third day of the next window, t + 38 to t + 44.
        for (int day : new int[]{2, 6, 12, 29, 40}) {
            presenter.updatePeriodDayState(cycle, t + day * DAY, 28);
            // On day 29 the last argument is false, and the fertile call becomes
            // updateOvulationNumber.
            presenter.updateFertileDayState(cycle, t + day * DAY, 28, day != 29);
        }
        assertEquals("[showPeriodDay 3, updateFertileNumber 8, updatePeriodNumber 22, updateFertileNumber 4, "
                + "updatePeriodNumber 16, showFertileDay 3, showPeriodDayAgain 2, updateOvulationNumber 37, "
                + "updatePeriodNumberAgain 16, showFertileDayAgain 3]", shown.toString());
        shown.clear();
        // A window found from a peak report (one day) gets no countdown of its own.
        cycle.put("ferStartDay", t + 9 * DAY).put("ferEndDay", t + 9 * DAY);
        // The countdown goes to the same one-day window a cycle later, t + 37, which is 32 days
        // from day 5.
        presenter.updateFertileDayState(cycle, t + 5 * DAY, 28, true);
        assertEquals("[updateFertileNumberAgain 32]", shown.toString());
    }
}
