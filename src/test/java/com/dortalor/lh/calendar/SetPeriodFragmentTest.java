/*
 * Drives the home screen's first-use set-period screen under Robolectric and checks the cycle
 * record it stores. The test opens the cycle-length dialog and turns its wheel with a synthetic
 * drag instead of setting an item. It then confirms the duration, accepts the date dialog's
 * default, and presses next. After that it reads the stored periodCycle records back. The drag
 * helper is the only path that moves the wheel, so the wheel's touch handling is exercised too.
 */
package com.dortalor.lh.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;
import com.dortalor.util.JsonStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** First use of the home screen: its set-period screen, with the cycle-length wheel, fills the cycles. */
@RunWith(RobolectricTestRunner.class)
public class SetPeriodFragmentTest {

    /**
     * Expects the drag to land on "30 days", and the same 30 to end up both in the stored record's
     * Duration and in its end day.
     */
    @Test public void wheelSetsCycleLengthAndLeavingFillsTheCycles() throws Exception {
        Phone.setUp(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending work so the screen is fully laid out before its views are
        // clicked and measured.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.calendar_set_period_lay_duration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View wheel = dialog.findViewById(R.id.custom_about_mycycle_wheel_tools);
        // A negative dy moves the finger upward, here by two thirds of the wheel's own height, so
        // the distance scales with however tall the wheel is laid out.
        drag(wheel, -2 * wheel.getHeight() / 3);
        dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok).performClick();
        assertEquals("30 days", ((TextView) home.findViewById(R.id.calendar_set_period_text_duration)).getText().toString());

        home.findViewById(R.id.calendar_set_period_lay_last_period).performClick();
        // The date dialog is confirmed untouched, so its default date is the one stored; the
        // assertion below expects today's start of day.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_date_ok).performClick();
        home.findViewById(R.id.calendar_set_period_layout_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray cycles = JsonStorage.loadRecords("periodCycle");
        // Index 1 is read, the record this flow adds; registerByEmail's check of the same store
        // finds two records in all.
        JSONObject cycle = cycles.getJSONObject(1);
        long today = AppHelper.startOfDay(System.currentTimeMillis());
        assertEquals(today, cycle.getLong("perStartDay"));
        assertEquals(30, cycle.getInt("Duration"));
        // The L suffix makes the product a long: 30 × 86,400,000 = 2,592,000,000 ms, which is past
        // Integer.MAX_VALUE (2,147,483,647).
        assertEquals(today + 30 * 86400000L, cycle.getLong("perEndDay"));
    }

    /** A finger drag by dy pixels, slow enough to stop where it is let go. */
    private static void drag(View view, int dy) {
        // One down time, t, is shared by every event of the gesture, as a single touch sequence
        // needs; only the event times advance.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 50 ms apart, each a tenth further along; for dy = -300 they reach y - 30, y -
        // 60, … y - 300 at t + 500.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // A last move at the same spot 500 ms later leaves the finger still before release, so the
        // measured speed at release is near zero and the wheel does not fling on.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
