/*
 * Runs the home screen and the cycle calendar under Robolectric against an LhServer started for
 * each test, whose base URL reaches the app through the lh.api.base system property. Each test
 * starts from cleared preferences, mostly fills in the first-run set-period screen, and then
 * drives the app only through clicks, wheel drags and taps on the date picker and the calendar
 * grid. It reads back screen text, toasts, dialogs, started intents and the stored periodCycle and
 * dataNote records. Calendar marks are read by drawing a month view into a Canvas that records
 * circles and text. Clicks sleep in real time first, because the screens drop repeat clicks by
 * wall clock.
 */
package com.dortalor.lh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dortalor.lh.calendar.CalendarActivity;
import com.dortalor.stub.LhServer;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The home screen and the cycle calendar, driven through their own screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeCalendarTest {
    /**
     * Milliseconds in one day; used to turn stored times into whole-day offsets from today.
     */
    private static final long DAY = 86400000L;
    /**
     * Created in phone and stopped in stop, so each test talks to its own server.
     */
    private LhServer server;
    private Application app;
    /**
     * Kept so tests can pause, stop, restart and resume home, as when another screen covers it and
     * then returns.
     */
    private ActivityController<MainActivity> homeCtl;
    private MainActivity home;

    @Before public void phone() throws Exception {
        server = new LhServer(0);
        // Set before any screen starts, so the app reads this URL when it builds requests.
        System.setProperty("lh.api.base", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        AppPrefs.clearAll(app); // AppPrefs keeps the preferences of the first test in a static
        // Called after the preferences are cleared, so whatever it sets is not wiped again.
        Phone.setUp(false);
    }

    @After public void stop() {
        server.stop();
    }

    private MainActivity startHome() {
        homeCtl = Phone.home(new Intent(app, MainActivity.class));
        return home = homeCtl.get();
    }

    /** First run: home with the set-period screen filled in (last period daysAgo, wheels moved by steps). */
    private void homeWithPeriod(int daysAgo, int flowSteps, int cycleSteps) {
        // Called before startHome, so its effect is already in place when home runs onCreate.
        Phone.grant();
        startHome();
        home.findViewById(R.id.calendar_set_period_lay_last_period).performClick();
        idle();
        // The date dialog is taken as the latest dialog, so idle above must first let the click
        // show it.
        Dialog d = ShadowDialog.getLatestDialog();
        pickDay(d.getWindow().getDecorView(), day(-daysAgo));
        d.findViewById(R.id.custom_report_setting_date_ok).performClick();
        // Steps are relative to the wheel's starting value; the tests' own numbers show flow
        // starting at 5 and cycle length at 28, so (-1, 2) gives a 4-day period in a 30-day cycle.
        wheel(home, R.id.calendar_set_period_lay_flow, flowSteps);
        wheel(home, R.id.calendar_set_period_lay_duration, cycleSteps);
        // Next saves the period and leaves home showing the circles; idle lets the posted updates
        // run.
        home.findViewById(R.id.calendar_set_period_layout_btn_next).performClick();
        idle();
    }

    private static void idle() {
        // Runs the main looper's queued tasks and those falling due within 100 ms of looper time,
        // such as dialogs showing and wheel animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Local midnight offset days from today. */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        // The day is shifted before the time fields are cleared, so the result is local midnight
        // of the target day, the form the stored day times take.
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Taps the day in the date picker's month view, as TalkBack would. */
    private static void pickDay(View v, Calendar day) {
        // The day of the month is used as the virtual view id in the month view's accessibility
        // provider.
        int d = day.get(Calendar.DAY_OF_MONTH);
        if (v.getAccessibilityNodeProvider() != null) {
            AccessibilityNodeInfo n = v.getAccessibilityNodeProvider().createAccessibilityNodeInfo(d);
            // The content description must equal the full formatted date, so a cell with the same
            // day number that belongs to another month is not clicked.
            if (n != null && android.text.format.DateFormat.format("dd MMMM yyyy", day).toString().contentEquals(n.getContentDescription())) {
                v.getAccessibilityNodeProvider().performAction(d, AccessibilityNodeInfo.ACTION_CLICK, null);
            }
        }
        // Recurses into every descendant, so any view with a provider in the dialog is tried.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            pickDay(((ViewGroup) v).getChildAt(i), day);
        }
    }

    /** Opens a wheel dialog from row, drags the wheel by steps items and confirms. */
    private static void wheel(Activity a, int row, int steps) {
        a.findViewById(row).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The wheel dialog is assumed to be the latest one opened by the row click.
        drag(d.findViewById(R.id.custom_about_mycycle_wheel_tools), steps);
        d.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok).performClick();
    }

    private static void drag(View wheel, int steps) {
        // Each item is taken as a third of the wheel's height, the three visible items of
        // AbstractWheel; for a 300 px wheel and steps 2 the finger moves 200 px upwards. Positive
        // steps drag upwards and, per the test's own notes, move to larger values.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, to = y - steps * wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Down, one move and up at the end point, so the wheel sees a single drag covering the
        // full distance and a release where the move stopped.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A click after the screens' 500 ms (day taps: 1 s) repeat guard, which runs on wall-clock time. */
    private static void click(View v) throws InterruptedException {
        // 1100 ms clears the longest guard of 1 s with a margin; the looper is idled only after
        // the click.
        Thread.sleep(1100);
        v.performClick();
        idle();
    }

    private CalendarActivity openCalendar() throws Exception {
        // Drains the intents home has already started, so the next one read is the calendar's.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        click(home.findViewById(R.id.main_page_layout_calendar_btn));
        // Home is paused and stopped as if the calendar covered it; tests later bring it back with
        // restart and resume.
        homeCtl.pause().stop();
        // The calendar is built from the intent home actually started, so any extras home added
        // reach it.
        CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        loaded(cal);
        return cal;
    }

    /** Waits (10 s at most) until the calendar's worker has filled the picker. */
    private static void loaded(CalendarActivity cal) throws InterruptedException {
        // Gives the activity's first posted work time to run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View loading = cal.findViewById(R.id.calendar_lay_loading_data_area);
        // Up to 200 rounds of a 50 ms real sleep, i.e. 10 s, because the worker runs off the main
        // looper; each round idles the looper so the worker's posted results are applied.
        for (int i = 0; i < 200 && loading.getVisibility() != View.INVISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test if the loading area is still showing after the wait.
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    /** The list position of the day's month: months count from the month of the earliest data. */
    private static int position(Calendar day) {
        int[] start = AppHelper.getCurrentYearMonth();
        // Calendar.MONTH is 0-based and gets +1, so start[1] is taken as 1-based. E.g. data
        // starting in November of year Y and a day in February of Y+1 give 12 + 1 + 1 - 11 = 3.
        return (day.get(Calendar.YEAR) - start[0]) * 12 + day.get(Calendar.MONTH) + 1 - start[1];
    }

    private static View month(CalendarActivity cal, Calendar day) {
        RecyclerView rv = cal.findViewById(R.id.pickerView);
        int pos = position(day);
        // The month's view exists only once scrolled into layout; without the scroll and idle,
        // findViewByPosition returns null.
        rv.scrollToPosition(pos);
        idle();
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    /** Touches the day's cell in its month grid (title 48 dp, weekday row 28 dp, rows of 48 dp). */
    private static void tapDay(CalendarActivity cal, int offset) throws InterruptedException {
        // Both start as the same local midnight; first is then moved to the 1st of that month.
        Calendar day = day(offset), first = day(offset);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before the 1st are its weekday counted from the locale's first day of the
        // week, with +7 and %7 keeping 0 to 6. E.g. a 1st on Wednesday in a week starting Sunday
        // gives (4 - 1 + 7) % 7 = 3, so day 10 is cell 12: row 1, column 5.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        View m = month(cal, day);
        // x is the centre of the cell's column. y is 48 + 28 = 76 dp of headers plus half a 48 dp
        // row, i.e. 100 dp, plus 48 dp for each row above, converted to pixels by the display
        // density.
        float x = m.getWidth() / 7f * (cell % 7 + 0.5f), y = (100 + 48 * (cell / 7)) * m.getResources().getDisplayMetrics().density;
        Thread.sleep(1100);
        long t = SystemClock.uptimeMillis();
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down so the view sees a tap. The 1 s idle that follows lets
        // the click and any fragment change run.
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** How the calendar draws the day: "period", "fertile", "predicted period", "predicted fertile" or "". */
    private static String mark(CalendarActivity cal, int offset) {
        // Scrolls the month into layout first, because only a laid-out view can be drawn here.
        View m = month(cal, day(offset));
        String dayText = String.valueOf(day(offset).get(Calendar.DAY_OF_MONTH));
        // mark[0] holds the large circle drawn since the last text; mark[1] holds the result and
        // stays null until the day's number is drawn.
        String[] mark = {"", null};
        m.draw(new Canvas(Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float cx, float cy, float r, Paint p) {
                // Circles of radius 10 px or less are ignored.
                if (r > 10) {
                    // Stroke style is read as predicted and fill as actual; the period colour
                    // means period, and any other colour means fertile.
                    mark[0] = (p.getStyle() == Paint.Style.STROKE ? "predicted " : "")
                            + (p.getColor() == Color.rgb(240, 98, 146) ? "period" : "fertile");
                }
            }

            @Override public void drawText(String text, float x, float y, Paint p) {
                // Only the first drawing of the day's number counts, so a later identical number
                // in the same view cannot overwrite it.
                if (text.equals(dayText) && mark[1] == null) mark[1] = mark[0];
                // Reset after every text, so a circle belongs only to the text drawn right after
                // it.
                mark[0] = "";
            }
        });
        // Null when the day's number was never drawn.
        return mark[1];
    }

    private static JSONObject cycle(int index) throws Exception {
        JSONArray cycles = JsonStorage.loadRecords("periodCycle");
        // A negative index counts from the end, so -1 is the last record; index 0 is the
        // placeholder record.
        return cycles.getJSONObject(index < 0 ? cycles.length() + index : index);
    }

    @Test public void firstRunAsksForThePeriodThenTheCirclesShowWhatFollows() throws Exception {
        homeWithPeriod(3, -1, 2);
        // A completed setup leaves no reset-period fragment behind.
        assertNull(home.getFragmentManager().findFragmentByTag("calendar_fragment_reset_period"));
        // Period 4 days from 3 days ago in a 30-day cycle: day 4 now, fertile window in 30 - 18 - 3 days.
        assertEquals("Period", text(home, R.id.main_page_text_circle_up_one));
        assertEquals("4", text(home, R.id.main_page_text_circle_middle_one));
        assertEquals("Fertile window in", text(home, R.id.main_page_text_circle_up_two));
        assertEquals("9", text(home, R.id.main_page_text_circle_middle_two));
        // The suggestion ends with the date on which the 9-day countdown runs out.
        assertTrue(text(home, R.id.main_page_text_suggest_text).endsWith(
                AppHelper.formatDate(app, new java.util.Date(System.currentTimeMillis() + 9 * DAY))));
    }

    @Test public void homeButtonsOpenTheirScreensAndBackTwiceLeaves() throws Exception {
        homeWithPeriod(3, 0, 0);
        // Drains intents started during setup, so each check below reads the intent of its own
        // click.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        int[] buttons = {R.id.main_page_layout_about_btn, R.id.main_page_layout_calendar_btn,
                R.id.main_page_layout_report_btn, R.id.main_page_layout_reminder_btn};
        String[] screens = {"setting.SettingActivity", "calendar.CalendarActivity", "record.MainRecordActivity", "remind.ReminderActivity"};
        // Each button is clicked after the repeat guard and must start exactly the listed screen.
        for (int i = 0; i < buttons.length; i++) {
            click(home.findViewById(buttons[i]));
            assertEquals("com.dortalor.lh." + screens[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The analysis button shows a confirmation dialog first; its yes button starts the finger
        // screen.
        click(home.findViewById(R.id.btn_start_kernel));
        Dialog analysis = ShadowDialog.getLatestDialog();
        assertTrue(analysis.isShowing());
        click(analysis.findViewById(R.id.custom_analysis_over_dialog_text_yes));
        assertEquals("com.dortalor.lh.analysis.FingerActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A first back only shows the leave hint and keeps home open; a second back finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.leave_back_hint), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // The board upload from home runs while the device is not yet known as supported, whatever the reminders.
    @Test public void homeUploadsTheBoardUntilTheDeviceIsKnown() throws Exception {
        // These preferences are written before home starts, so its first resume sees them.
        AppPrefs.setReminderSettingDurTwoDayOpen(app, true);
        AppPrefs.setDeviceSupportBoardJson(app, "{\"x\":\"1\",\"y\":\"2\"}");
        AppPrefs.setBoardUpdateInfo(app, "{\"device_name\":\"robo\",\"board_x\":\"1\",\"board_y\":\"2\"}");
        AppPrefs.setDeviceDensityDpi(app, AppHelper.getDensityDpi(app));
        homeWithPeriod(3, 0, 0);
        // A second resume runs home's resume work again with the period already set.
        homeCtl.pause().resume();
        // Polls up to 10 s, because the upload reply comes back off the main looper.
        for (int i = 0; i < 200 && !AppPrefs.getDeviceSupport(app, false); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(AppPrefs.getDeviceSupport(app, false));
    }

    @Test public void calendarMarksTheCycleAndOpensPastDaysOnly() throws Exception {
        // A 5-day period starting 10 days ago in a 28-day cycle, so the next period is at day 18.
        homeWithPeriod(10, 0, 0);
        CalendarActivity cal = openCalendar();
        // Period from 10 days ago for 5 days, fertile 18 to 12 days before the next one 28 days on.
        assertEquals("period", mark(cal, -10));
        // Day -5 is the day after the flow (-10 to -6) and carries no circle.
        assertEquals("", mark(cal, -5));
        // The fertile window starts at day 18 - 18 = 0.
        assertEquals("fertile", mark(cal, 0));
        assertEquals("predicted period", mark(cal, 18));
        // The second predicted period starts at 46, so its fertile window starts at 46 - 18 = 28.
        assertEquals("predicted fertile", mark(cal, 28));
        // Future days show a toast and open no editor.
        tapDay(cal, 1);
        assertEquals(cal.getString(R.string.cannot_select_future_day), ShadowToast.getTextOfLatestToast());
        assertNull(cal.getFragmentManager().findFragmentByTag("calendar_fragment_click_day"));
        // A past day opens the day editor, titled with that day's date.
        tapDay(cal, -1);
        assertNotNull(cal.getFragmentManager().findFragmentByTag("calendar_fragment_click_day"));
        assertEquals(AppHelper.formatDate(cal, day(-1).getTime()), text(cal, R.id.calendar_click_day_text_title_day));
        cal.findViewById(R.id.calendar_click_day_layout_btn_back).performClick();
        loaded(cal);

        RecyclerView rv = cal.findViewById(R.id.pickerView);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        int today = position(day(0));
        // Moves 4 months past today's month so the today button has something to undo.
        rv.smoothScrollToPosition(today + 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(today, lm.findFirstVisibleItemPosition());
        click(cal.findViewById(R.id.calendar_tools_lay_btn_today));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The today button brings today's month back as the first visible item.
        assertEquals(today, lm.findFirstVisibleItemPosition());
    }

    // the day's fields, and a period marked late in the cycle starts a new one.
    @Test public void dayEditorStoresTheDayAndANewPeriodMovesThePrediction() throws Exception {
        // Day -2 is day 19 of a 28-day cycle started at -20, well past the flow.
        homeWithPeriod(20, 0, 0);
        // Fahrenheit is chosen here; later the same stored value is read back in Celsius.
        AppPrefs.setTempUnitC(app, false);
        CalendarActivity cal = openCalendar();
        tapDay(cal, -2);
        cal.findViewById(R.id.calendar_setting_lay_btn_per_yes).performClick();
        cal.onBackPressed(); // no level yet: the hint holds the screen
        assertNotNull(cal.getFragmentManager().findFragmentByTag("calendar_fragment_click_day"));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_hint_flow_dialog_text_confirm).performClick();
        // The bbt area is clicked last, so the temperature dialog is the latest one for the lookup
        // below.
        for (int id : new int[]{R.id.calendar_setting_lay_btn_per_bk_three, R.id.calendar_setting_lay_btn_inter_yes,
                R.id.calendar_setting_img_btn_mood_happy_area, R.id.calendar_setting_text_note_hint_text,
                R.id.calendar_setting_lay_btn_open_bbt_area}) {
            cal.findViewById(id).performClick();
        }
        idle();
        ((EditText) cal.findViewById(R.id.calendar_setting_text_note_edit_text)).setText("cramps");
        Dialog bbt = ShadowDialog.getLatestDialog();
        drag(bbt.findViewById(R.id.custom_setting_bbt_wheel_one), 2);   // 96 -> 98
        drag(bbt.findViewById(R.id.custom_setting_bbt_wheel_two), -2);  // .8 -> .6
        bbt.findViewById(R.id.custom_setting_bbt_dialog_set).performClick();
        assertEquals("98.60 °F", text(cal, R.id.calendar_setting_text_bbt));
        cal.findViewById(R.id.calendar_click_day_layout_btn_back).performClick();
        loaded(cal);

        JSONArray notes = JsonStorage.loadRecords("dataNote");
        JSONObject note = notes.getJSONObject(notes.length() - 1);
        assertEquals(day(-2).getTimeInMillis(), note.getLong("date"));
        // The temperature is stored in Celsius: (98.6 - 32) × 5 / 9 = 37.00.
        assertEquals("3 true cramps [1] 37.00", note.getInt("period") + " " + note.getBoolean("intercourse") + " "
                + note.getString("note") + " " + note.getString("mood") + " " + note.getString("bbt"));
        // Marking a day this late in the last cycle started a new cycle on that day.
        assertEquals(day(-2).getTimeInMillis(), cycle(-1).getLong("perStartDay"));
        assertEquals("period", mark(cal, -2));
        // -2 + 28 = 26: the prediction moved with the new start.
        assertEquals("predicted period", mark(cal, 26));

        AppPrefs.setTempUnitC(app, true);
        // The same stored note now shows in Celsius after the unit switch.
        tapDay(cal, -2);
        assertEquals("37.00°C", text(cal, R.id.calendar_setting_text_bbt));
        cal.findViewById(R.id.calendar_click_day_layout_btn_back).performClick();
        // Cancel closes the calendar; home is then restarted to show the new countdown.
        click(cal.findViewById(R.id.calendar_main_layout_btn_cancel));
        assertTrue(cal.isFinishing());
        homeCtl.restart().resume();
        idle();
        assertEquals("Next period in", text(home, R.id.main_page_text_circle_up_one));
        // Home's countdown agrees with the moved prediction: 26 days.
        assertEquals("26", text(home, R.id.main_page_text_circle_middle_one));
    }

    /** Marks (level 2) or clears the day's period in the day editor and waits for the calendar's reload. */
    private static void period(CalendarActivity cal, int offset, boolean on) throws Exception {
        tapDay(cal, offset);
        // Yes alone asks for a level, so level two is picked at once to avoid the hint dialog.
        if (on) {
            cal.findViewById(R.id.calendar_setting_lay_btn_per_yes).performClick();
            cal.findViewById(R.id.calendar_setting_lay_btn_per_bk_two).performClick();
        } else {
            // Clearing needs no level.
            cal.findViewById(R.id.calendar_setting_lay_btn_per_no).performClick();
        }
        cal.findViewById(R.id.calendar_click_day_layout_btn_back).performClick();
        // Leaving the editor saves the day, and the calendar reloads before the next check.
        loaded(cal);
    }

    private static String cycles() throws Exception {
        StringBuilder s = new StringBuilder();
        // Index 0 is the placeholder, so the loop starts at 1.
        JSONArray cycles = JsonStorage.loadRecords("periodCycle");
        for (int i = 1; i < cycles.length(); i++) {
            JSONObject c = cycles.getJSONObject(i);
            // Rounding the offset keeps a daylight-saving hour from shifting a day; e.g. a start
            // 20 days ago with flow 5 and duration 28 prints -20/5/28.
            s.append(Math.round((c.getLong("perStartDay") - day(0).getTimeInMillis()) / (double) DAY))
                    .append('/').append(c.getInt("flowDay")).append('/').append(c.getInt("Duration")).append(' ');
        }
        return s.toString().trim();
    }

    // what onPause makes of a period marked or cleared on each kind of day (start/flow/duration).
    @Test public void dayEditorExtendsTrimsMovesAddsInsertsAndDeletesCycles() throws Exception {
        homeWithPeriod(20, 0, 0);
        CalendarActivity cal = openCalendar();
        assertEquals("-20/5/28", cycles());
        period(cal, -14, true);   // just after the flow: it runs on to that day
        // -14 is day 7 from -20, past the 5-day flow but within 7 days, so the flow stretches to
        // 7.
        assertEquals("-20/7/28", cycles());
        period(cal, -16, false);  // inside the flow: it ends the day before
        // -16 is day 5 of the 7-day flow; clearing it leaves the 4 days before.
        assertEquals("-20/4/28", cycles());
        period(cal, -22, true);   // shortly before: the period starts there
        // -22 lies 2 days before the start, under 7, so the start moves there and the flow becomes
        // min(2 + 4, 7) = 6.
        assertEquals("-22/6/28", cycles());
        period(cal, -1, true);    // late in the last cycle: a new one starts
        // -1 is day 22 of the only cycle, past 7 days, so a cycle starts there and the first
        // cycle's duration becomes the 21-day gap.
        assertEquals("-22/6/21 -1/1/25", cycles());
        period(cal, -12, true);   // well inside an earlier cycle: one is inserted
        // -12 is day 11 of the first cycle; the inserted cycle runs up to the next start, so the
        // durations become 10 and 11.
        assertEquals("-22/6/10 -12/1/11 -1/1/28", cycles());
        period(cal, -1, false);   // the only flow day of the last cycle: it goes
        // With flow 1, clearing its only day deletes the last cycle, and the cycle from -12 then
        // shows duration 28.
        assertEquals("-22/6/10 -12/1/28", cycles());
        period(cal, -30, true);   // well before all cycles: one is added in front
        // -30 is 8 days before -22, not under 7, so a cycle of those 8 days is added in front.
        assertEquals("-30/1/8 -22/6/10 -12/1/28", cycles());
    }

    // clearing the only cycle brings back the set-period screen, and back leaves the calendar open.
    @Test public void clearingTheOnlyCycleAsksForThePeriodAgain() throws Exception {
        // The flow wheel moved 4 down from 5 gives a 1-day period, so day -5 is the only flow day
        // of the only cycle.
        homeWithPeriod(5, -4, 0);
        CalendarActivity cal = openCalendar();
        // Clearing that day removes the last cycle, and the calendar asks for a period again.
        period(cal, -5, false);
        assertNotNull(cal.getFragmentManager().findFragmentByTag("calendar_fragment_reset_period"));
        cal.findViewById(R.id.calendar_set_period_lay_last_period).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        pickDay(d.getWindow().getDecorView(), day(-3));
        d.findViewById(R.id.custom_report_setting_date_ok).performClick();
        // Back saves the new period and keeps the calendar open instead of leaving it.
        cal.onBackPressed();
        loaded(cal);
        assertFalse(cal.isFinishing());
        assertNull(cal.getFragmentManager().findFragmentByTag("calendar_fragment_reset_period"));
        // The re-entered period keeps a 1-day flow in a 28-day cycle.
        assertEquals("-3/1/28", cycles());
        assertEquals("period", mark(cal, -3));
    }

    @Test public void cycleSettingsInTheCalendarChangeThePrediction() throws Exception {
        homeWithPeriod(10, 0, 0);
        CalendarActivity cal = openCalendar();
        click(cal.findViewById(R.id.calendar_tools_lay_btn_setting));
        // The wheels are moved in this order; the steps against min and max show both starting
        // from the new length of 25.
        wheel(cal, R.id.calendar_setting_to_period_lay_btn_duration, -3);       // 28 -> 25
        wheel(cal, R.id.calendar_setting_to_period_btn_set_flow, 2);            // 5 -> 7
        wheel(cal, R.id.calendar_setting_to_period_lay_btn_duration_max, 4);    // 25 -> 29
        wheel(cal, R.id.calendar_setting_to_period_lay_btn_duration_min, -1);   // 25 -> 24
        assertEquals("29 days", text(cal, R.id.calendar_setting_to_period_txt_duration_max));
        cal.onBackPressed();
        loaded(cal);
        // The stored cycle takes duration 25 but keeps its 5-day flow.
        assertEquals("-10/5/25", cycles());
        // The fertile window starts 18 days before the next period: -10 + 25 - 18 = -3.
        assertEquals(day(-10 + 25 - 18).getTimeInMillis(), cycle(-1).getLong("ferStartDay"));
        assertEquals("fertile", mark(cal, -3));
        // The next period starts at 15; day 21 is its 7th day, so the prediction uses the new
        // 7-day flow.
        assertEquals("predicted period", mark(cal, 15 + 6));
        // 15 + 25 - 18 = 22, the fertile start before the period after the next.
        assertEquals("predicted fertile", mark(cal, 15 + 7));
        assertEquals(29, AppPrefs.getMyCycleCycleDurationMax(app, 0));
        assertEquals(24, AppPrefs.getMyCycleCycleDurationMin(app, 0));
    }

    @Test public void aNewTimeZoneTurnsTheRemindersOffAndResetsTheAlarms() throws Exception {
        AppPrefs.setMyInfoEmail(app, "ann@example.com");
        TimeZone zone = TimeZone.getDefault();
        try {
            homeWithPeriod(3, 0, 0);
            PeriodAlarms.resetAlarms(app); // as the reminder settings screen does on leaving
            ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            assertFalse(alarms.getScheduledAlarms().isEmpty());
            // Any zone other than the current one counts as new, so the test works in either
            // default zone.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo"));
            homeCtl.pause().resume();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.custom_timezone_btn_confirm).performClick();
            assertFalse(dialog.isShowing());
            // Each reminder flag is read with default true, so a missing value would also fail the
            // check.
            assertFalse(AppPrefs.getReminderSettingDurTwoDayOpen(app, true) || AppPrefs.getReminderSettingDurActualOpen(app, true)
                    || AppPrefs.getReminderSettingAnalOpen(app, true));
            // Confirming the dialog also cancels every alarm scheduled above.
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        } finally {
            // Restores the zone even when an assertion fails, so later tests see the original
            // default.
            TimeZone.setDefault(zone);
        }
    }

    private void writeSettings(int mode) {
        // Sets the app's write-settings app-op, which home checks before asking for that setting.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The system settings screens home opened since the last look. */
    private String settingsOpened() {
        StringBuilder s = new StringBuilder();
        // Reads started intents until none are left, so each call sees only what was opened since
        // the last one.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            // Only system settings actions are kept; other started screens are ignored.
            if (i.getAction() != null && i.getAction().startsWith("android.settings")) s.append(i.getAction());
        }
        return s.toString();
    }

    @Test public void firstStartAsksForEachPermissionInTurnAndARefusalCloses() throws Exception {
        writeSettings(AppOpsManager.MODE_DEFAULT); // not granted on a fresh install
        startHome();
        // Write storage is the first permission asked for on a fresh start.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal shows a dialog, and its no button closes home.
        home.onRequestPermissionsResult(1, new String[]{Phone.PERMISSIONS[0]}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog refused = ShadowDialog.getLatestDialog();
        refused.findViewById(R.id.custom_permission_dialog_text_no).performClick();
        assertTrue(home.isFinishing());

        startHome();
        // Each grant leads home to ask for the next permission, in Phone.PERMISSIONS order, with
        // request codes counting from 1.
        for (int i = 0; i < Phone.PERMISSIONS.length; i++) {
            assertEquals(Phone.PERMISSIONS[i], shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Phone.PERMISSIONS[i]);
            home.onRequestPermissionsResult(i + 1, new String[]{Phone.PERMISSIONS[i]}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Once all runtime permissions are granted, home opens the overlay permission setting.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settingsOpened());
        ShadowSettings.setCanDrawOverlays(true);
        // After returning with overlays allowed, home goes on to the write-settings screen.
        homeCtl.pause().stop().restart().resume();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsOpened());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        homeCtl.pause().stop().restart().resume();
        // With every permission in place, home opens no settings screen and stays open.
        assertEquals("", settingsOpened());
        assertFalse(home.isFinishing());
    }
}
