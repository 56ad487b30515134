/*
 * Opens each tutorial (home, calendar, measurement) from the screen that starts it and checks when
 * it appears again. Started intents are read with nextIntent, open builds the expected activity
 * from the intent and checks its class, and swipe pages the tutorial with a touch drag.
 * homeWithCycles completes the home's first-use period setting before the home goes on to its
 * tutorial.
 */
package com.dortalor.lh.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.analysis.ProcessActivity;
import com.dortalor.lh.calendar.CalendarActivity;
import com.dortalor.lh.setting.SettingActivity;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Each tutorial opened by the screen that opens it, paged through as a user swipes. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void homeTutorialOpensOnFirstUseOnlyAndSettingsTurnsItOnAgain() {
        ActivityController<MainActivity> home = homeWithCycles();
        // The home starts its tutorial on first use and stores the main tutorial flag as false.
        Activity tutorial = open(home.get(), MainPageTutorialActivity.class);
        assertFalse(AppPrefs.getTutorialMainAgain(app, true));
        swipe(tutorial, R.id.main_tutorial_viewpager);
        // After one swipe the second page shows the analyze button with the analysis-now text.
        TextView analyze = tutorial.findViewById(R.id.tutorial_main_page_analyze_btn);
        assertEquals(app.getString(R.string.main_analysis_now), analyze.getText().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_main_page_test_text).getVisibility());
        tutorial.findViewById(R.id.main_tutorial_lay_btn_cancel).performClick();
        assertTrue(tutorial.isFinishing());

        home.pause().resume();
        idle();
        // With the flag false, resuming the home starts no screen.
        assertNull(nextScreen(home.get()));

        home.get().findViewById(R.id.main_page_layout_about_btn).performClick();
        Activity settings = open(home.get(), SettingActivity.class);
        // The tutorial checkbox in Settings sets the flag again, so the next resume of the home
        // opens the tutorial.
        settings.findViewById(R.id.setting_main_layout_tutorial_checkbox).performClick();
        home.pause().resume();
        idle();
        assertEquals(MainPageTutorialActivity.class.getName(), nextScreen(home.get()));
    }

    @Test public void calendarTutorialOpensOnFirstOpeningOnly() {
        Activity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        Activity tutorial = open(calendar, CalendarTutorialActivity.class);
        View hints = tutorial.findViewById(R.id.calendar_tutorial_lay_ic_hint_area);
        // The hint area is transparent on the first page and fully opaque after one swipe, while
        // the win area stays transparent.
        assertEquals(0f, hints.getAlpha(), 0f);
        swipe(tutorial, R.id.calendar_tutorial_viewpager);
        assertEquals(1f, hints.getAlpha(), 0f);
        assertEquals(0f, tutorial.findViewById(R.id.calendar_tutorial_lay_win_area).getAlpha(), 0f);

        // A second calendar screen starts no tutorial.
        calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
        assertNull(nextScreen(calendar));
    }

    @Test public void measurementTutorialPlacesTheBoardAndNextOpensTheMeasurement() throws Exception {
        // The board's x of 40 dp lands at 40 × density pixels, e.g. 80 px at density 2, within
        // half a pixel.
        AppPrefs.setDeviceSupportBoardJson(app, "{\"x\":40,\"y\":0}");
        AppPrefs.setDeviceDensityDpi(app, AppHelper.getDensityDpi(app));
        MainActivity home = homeWithCycles().get();
        // The home's own tutorial intent is consumed first, so open below sees the measurement
        // tutorial.
        nextIntent(home); // its own tutorial, opened on the way
        home.findViewById(R.id.btn_start_kernel).performClick();
        Thread.sleep(600);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_analysis_over_dialog_text_yes).performClick();
        Activity tutorial = open(home, ProcessTutorialActivity.class);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(40 * density, tutorial.findViewById(R.id.process_tutorial_img_hint_board_area).getX(), 0.5f);
        View next = tutorial.findViewById(R.id.process_tutorial_lay_btn_bottom_area);
        swipe(tutorial, R.id.process_tutorial_viewpager);
        // The bottom next area is hidden on the second page and shown after the second swipe.
        assertEquals(View.INVISIBLE, next.getVisibility());
        swipe(tutorial, R.id.process_tutorial_viewpager);
        assertEquals(View.VISIBLE, next.getVisibility());
        tutorial.findViewById(R.id.process_tutorial_btn_next).performClick();
        // Next opens the measurement screen, finishes the tutorial and stores its flag as false.
        assertEquals(ProcessActivity.class.getName(), nextScreen(tutorial));
        assertTrue(tutorial.isFinishing());
        assertFalse(AppPrefs.getTutorialProcessAgain(app, true));
    }

    /** The home screen after its first-use period setting (last period today), shown again. */
    private static ActivityController<MainActivity> homeWithCycles() {
        Phone.setUp(false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        home.get().findViewById(R.id.calendar_set_period_lay_last_period).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_date_ok).performClick();
        home.get().findViewById(R.id.calendar_set_period_layout_btn_next).performClick();
        idle();
        return home.pause().resume();
    }

    /** Checks that the screen started the given activity and brings it up as Android would. */
    private static Activity open(Activity from, Class<? extends Activity> expected) {
        idle();
        Intent intent = nextIntent(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return shown;
    }

    /** The next activity of this app that the screen started (the permission request is the host's). */
    private static Intent nextIntent(Activity activity) {
        Intent next;
        // Started intents with no component are skipped; null is returned once none is left.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) { }
        return next;
    }

    private static String nextScreen(Activity activity) {
        Intent next = nextIntent(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A finger swipe to the next page, then the frames that let the pager settle. */
    private static void swipe(Activity activity, int pagerId) {
        View pager = activity.findViewById(pagerId);
        long t = SystemClock.uptimeMillis();
        // For a pager 1000 px wide the finger starts at x 800 and moves by 120 px every 20 ms to x
        // 200, lifted at 110 ms.
        float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.8f, dx = -pager.getWidth() * 0.6f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        View root = activity.getWindow().getDecorView();
        // Drawing the window after each second of looper time lets the pager move its page while
        // drawn, until the swipe has settled.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            root.draw(frame);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
