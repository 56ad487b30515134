/*
 * Runs the records screen, MainRecordActivity, and its chart fragment under Robolectric over
 * seeded JsonStorage files. The screen is fixed at 360 by 640 dp, so chart widths and scroll
 * positions do not vary. Each test starts from four stored test results (40 days ago, yesterday,
 * and today at 9 and 20 hours), two temperature notes for yesterday and today, and one cycle. tap
 * and idle act as a user would: they wait out the double-tap guard and then run the main looper,
 * and tap is shared with other tests in the package. One test covers the list, its date range,
 * opening, deleting and sharing; the other covers the chart's account check and its day layout.
 */
package com.dortalor.lh.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortalor.custom.chart.DensityUtil;
import com.dortalor.lh.R;
import com.dortalor.lh.analysis.ResultActivity;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Records and charts (home report button), run on their own screens and stored files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecordsTest {
    private static final long DAY = 86400000L, HOUR = 3600000L;
    private Context app;
    private long today;

    @Before public void seed() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.clearAll(app); // AppPrefs keeps the first test's preferences in a static field
        JsonStorage.initStorage(app);
        today = AppHelper.startOfDay(System.currentTimeMillis());
        // Each pair is a time and a result. The result goes into both level arguments, giving
        // results 2, 1, 2 and 3.
        long[][] tests = {{today - 40 * DAY + 9 * HOUR, 2}, {today - DAY + 9 * HOUR, 1}, {today + 9 * HOUR, 2}, {today + 20 * HOUR, 3}};
        for (long[] t : tests) {
            JsonStorage.addTestResult(t[0], 1, (int) t[1], (int) t[1], "0", "0", "0", "0", "0", "0", "0", "0", app);
        }
        // Temperatures in Celsius, stored at the start of yesterday and the start of today.
        JsonStorage.addDateNote(0, false, "", today - DAY, "[]", "36.50", app);
        JsonStorage.addDateNote(0, false, "", today, "[]", "36.80", app);
        // A cycle whose fertile window holds today: the suggestion row says "test from today".
        JsonStorage.addPeriodCycle(0, today - 12 * DAY, today - 2 * DAY, today + 4 * DAY, today + 16 * DAY, 5, 28, app);
    }

    @Test public void recordsListRangeOpenSelectDeleteShare() throws Exception {
        // Stores an address, so the screen acts for a signed-in user.
        AppPrefs.setMyInfoEmail(app, "a@b.c");
        Activity a = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
        ListView tests = a.findViewById(R.id.report_list_view);
        // Runs the posted work so the list rows exist before they are read.
        idle();
        assertEquals(a.getString(R.string.main_suggest) + "\n" + AppHelper.formatDate(app, new Date()),
                text(tests.getChildAt(0), R.id.report_list_item_upper_suggest));
        // The suggestion row plus four tests, newest first. Row 1 is today's 20-hour result 3,
        // shown as peak, and row 2 is today's 9-hour result 2, shown as high.
        assertEquals(5, tests.getAdapter().getCount());
        assertEquals(a.getString(R.string.common_peak), text(tests.getChildAt(1), R.id.report_list_item_first_result_text));
        assertEquals(a.getString(R.string.common_high), text(tests.getChildAt(2), R.id.report_list_item_result_text));

        // The last-week range drops the test from 40 days ago, leaving 4 rows; cancel brings back
        // all 5.
        tap(a.findViewById(R.id.report_tools_lay_btn_setting));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_btn_last_week));
        assertEquals(4, tests.getAdapter().getCount());
        tap(a.findViewById(R.id.report_main_layout_btn_cancel));
        assertEquals(5, tests.getAdapter().getCount());

        // Opening a row passes the stored record as JSON with oldPage set, here for the 20-hour
        // test.
        tests.performItemClick(tests.getChildAt(1), 1, 1);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("oldPage", false));
        JSONObject shown = new JSONObject(result.getStringExtra("jsonObj"));
        assertEquals(String.valueOf(today + 20 * HOUR), shown.getString("utctime"));
        assertEquals("3", shown.getString("result"));

        // A long press starts selection. After the taps, rows 1 and 4, the newest and the oldest
        // tests, are the ones deleted.
        tests.getOnItemLongClickListener().onItemLongClick(tests, tests.getChildAt(1), 1, 1);
        idle();
        tests.performItemClick(tests.getChildAt(1), 1, 1);
        tests.performItemClick(tests.getChildAt(4), 4, 4);
        tap(a.findViewById(R.id.report_tools_lay_btn_delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_delete_dialog_text_yes));
        // Two tests remain, and the store keeps one entry besides them, so its length is 3.
        assertEquals(3, JsonStorage.loadRecords("report").length());
        // Deleted records are kept as createTime in seconds, with the oldest listed first, and the
        // report update flag is set.
        assertEquals("[{\"createTime\":\"" + (today - 40 * DAY + 9 * HOUR) / 1000 + "\"},{\"createTime\":\""
                + (today + 20 * HOUR) / 1000 + "\"}]", AppPrefs.getReportDeleteItem(app, ""));
        assertTrue(AppPrefs.getReportUpdateStatus(app, false));
        assertEquals(3, tests.getAdapter().getCount());

        // Temperatures, newest first, in the chosen unit; a checked row is shared as text.
        AppPrefs.setTempUnitC(app, false);
        tap(a.findViewById(R.id.report_tab_bbt_area));
        ListView bbt = a.findViewById(R.id.report_bbt_list_view);
        assertEquals("98.24" + a.getString(R.string.common_temp_f), text(bbt.getChildAt(1), R.id.report_list_item_bbt_text));
        assertEquals("97.70" + a.getString(R.string.common_temp_f), text(bbt.getChildAt(2), R.id.report_list_item_bbt_text));
        bbt.getOnItemLongClickListener().onItemLongClick(bbt, bbt.getChildAt(2), 2, 2);
        idle();
        bbt.performItemClick(bbt.getChildAt(2), 2, 2);
        // Sharing starts a chooser whose inner ACTION_SEND text begins with the checked row:
        // yesterday's date and time (the note's midnight), then the value and unit.
        tap(a.findViewById(R.id.report_tools_lay_btn_share));
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(AppHelper.formatDate(app, new Date(today - DAY))
                + AppHelper.formatTime(app, new Date(today - DAY)) + " 97.70" + a.getString(R.string.common_temp_f) + "\n"));
    }

    @Test public void chartOffersSignUpWithoutAccountThenShowsDaysScrolledToToday() throws Exception {
        Activity a = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
        // Without an address, the chart button only shows the sign-up dialog, and no chart
        // fragment is added.
        tap(a.findViewById(R.id.report_tools_lay_btn_chart));
        Dialog signUp = ShadowDialog.getLatestDialog();
        assertTrue(signUp.isShowing() && signUp.findViewById(R.id.custom_sign_up_lay_btn_sign_up).isShown());
        assertNull(a.getFragmentManager().findFragmentByTag("report_fragment_chart"));
        tap(signUp.findViewById(R.id.custom_sign_up_lay_btn_cancel));
        assertFalse(signUp.isShowing());

        AppPrefs.setMyInfoEmail(app, "a@b.c");
        tap(a.findViewById(R.id.report_tools_lay_btn_chart));
        ReportChartFragment chart = (ReportChartFragment) a.getFragmentManager().findFragmentByTag("report_fragment_chart");
        View bars = chart.getView().findViewById(R.id.newbar_view);
        // Polls up to 100 times, 100 ms apart, for the bar view, running the looper between tries.
        for (int i = 0; i < 100 && !bars.isShown(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(bars.isShown());
        // 4 days before the first record to 4 after the last: 49 days, today is day 45.
        assertEquals(49, chart.dayLabels.size());
        // Today, at index 44, holds 3, with results 2 and 3 stored for it. Yesterday holds 1, and
        // the day before holds 0.
        assertEquals(3, (int) chart.dayCounts.get(44));
        assertEquals(1, (int) chart.dayCounts.get(43));
        assertEquals(0, (int) chart.dayCounts.get(42));
        // Temperatures stay in Celsius, since this test does not change the unit.
        assertEquals("36.50", chart.bbtStrings.get(43));
        assertEquals("36.80", chart.bbtStrings.get(44));
        // The higher temperature sits at a larger offset, and both offsets are above 0.
        assertTrue(chart.chartOffsets.get(44) > chart.chartOffsets.get(43) && chart.chartOffsets.get(43) > 0);
        HorizontalScrollView scroll = chart.getView().findViewById(R.id.horizontalScrollView);
        // Centre of day 45: 45 gaps of 22 dp and 44 columns of 65 dp lie before it, plus half a
        // column. It must fall inside the visible scroll range.
        int todayCentre = DensityUtil.dip2px(a, 22) * 45 + DensityUtil.dip2px(a, 65) * 44 + DensityUtil.dip2px(a, 65) / 2;
        assertTrue(todayCentre > scroll.getScrollX() && todayCentre < scroll.getScrollX() + scroll.getWidth());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A user's tap: only on a view on screen, and past the screens' 500 ms double-tap guard. */
    static void tap(View v) throws InterruptedException {
        // Fails the test rather than clicking a view the user could not reach.
        assertTrue(v.isShown());
        // 510 ms is just past the 500 ms guard, so consecutive taps are not dropped.
        Thread.sleep(510);
        v.performClick();
        idle();
    }

    static void idle() {
        // Advances the main looper's clock by 500 ms and runs whatever falls due, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
