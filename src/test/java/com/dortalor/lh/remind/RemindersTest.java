/*
 * Tests the reminders end to end under Robolectric. This covers PeriodAlarms scheduling, the
 * settings fragment opened from the reminder screen, the path from alarm to job to
 * ReminderIntentService with its notification and stored inbox entry, and the inbox list. Each
 * test starts with cleared preferences, an account address and a stored last cycle: period 5 days
 * ago, fertile window on days +5 to +11, next period at +23, 28 days. Alarms are read from
 * ShadowAlarmManager as a map from PendingIntent request code to trigger time. In these tests code
 * 0 fires two days before the period, 1 on the period day, 2 to 8 on the test days, and 99 at the
 * period start.
 */
package com.dortalor.lh.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.calendar.CalendarActivity;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Reminder settings, alarms, the receiver and service, and the inbox. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * TEN is 10 hours in ms, the time of day the expected reminders use when no time is set.
     */
    private static final long DAY = 86400000L, TEN = 10 * 3600000L;
    private Context app;
    /**
     * The shadowed system service; alarms() and alarmType() read its scheduled alarms.
     */
    private AlarmManager alarmManager;
    private long today;

    @Before public void seed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.clearAll(app); // AppPrefs keeps the first test's preferences in a static field
        JsonStorage.initStorage(app);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        today = AppHelper.startOfDay(System.currentTimeMillis());
        AppPrefs.setMyInfoEmail(app, "a@b.c");
        // Next period in 23 days, fertile window from day +5 to +11.
        cycle(today - 5 * DAY, today + 5 * DAY, today + 11 * DAY, today + 23 * DAY, 28);
    }

    @Test public void alarmTimesFollowTheLastCycleAndTheSwitches() throws Exception {
        // Without an address, resetAlarms schedules nothing.
        AppPrefs.setMyInfoEmail(app, "");
        PeriodAlarms.resetAlarms(app);
        assertEquals(0, alarms().size());

        AppPrefs.setMyInfoEmail(app, "a@b.c");
        PeriodAlarms.resetAlarms(app);
        Map<Integer, Long> expected = new TreeMap<>();
        // 23 - 2 = 21 for the two-day reminder, and both reminders fire at 10:00. Test days +5 to
        // +11 take codes 2 to 8, and the reload alarm 99 has no time of day.
        expected.put(0, today + 21 * DAY + TEN);
        expected.put(1, today + 23 * DAY + TEN);
        for (int i = 0; i < 7; i++) {
            expected.put(2 + i, today + (5 + i) * DAY + TEN);
        }
        expected.put(99, today + 23 * DAY);
        assertEquals(expected, alarms());
        assertEquals(9, alarmType(2)); // first test day ... last test day
        assertEquals(3, alarmType(8));

        // Past the predicted period: no 2-day alarm, the actual-day alarm moves to the next time
        // of day (midnight: tomorrow), test days move on by a cycle, reload a cycle after it.
        cycle(today - 40 * DAY, today - 28 * DAY, today - 22 * DAY, today - 10 * DAY, 30);
        AppPrefs.setReminderSettingDurActualTime(app, 0);
        PeriodAlarms.resetAlarms(app);
        expected.clear();
        expected.put(1, today + DAY);
        for (int i = 0; i < 7; i++) {
            expected.put(2 + i, today + (2 + i) * DAY + TEN);
        }
        expected.put(99, today + 20 * DAY);
        assertEquals(expected, alarms());

        // A one-day window (a cycle set from a peak test) has its test days a cycle later.
        cycle(today - 5 * DAY, today + 5 * DAY, today + 5 * DAY, today + 23 * DAY, 28);
        PeriodAlarms.resetAlarms(app);
        // The one-day window on +5 gives its first test alarm at 5 + 28 = +33.
        assertEquals(today + 33 * DAY + TEN, (long) alarms().get(2));

        // With these three switches off nothing is scheduled, not even the reload alarm 99.
        AppPrefs.setReminderSettingDurTwoDayOpen(app, false);
        AppPrefs.setReminderSettingDurActualOpen(app, false);
        AppPrefs.setReminderSettingAnalOpen(app, false);
        PeriodAlarms.resetAlarms(app);
        assertEquals(0, alarms().size());
    }

    @Test public void settingsFromTheEmptyInboxSwitchesAndTimesRescheduleOnLeaving() throws Exception {
        Activity a = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        // With an empty inbox, the menu button opens the settings fragment.
        tap(a.findViewById(R.id.reminder_tools_lay_btn_menu));
        assertNotNull(a.getFragmentManager().findFragmentByTag("reminder_fragment_setting"));
        // Turning analysis off stores false at once and hides the analysis area.
        tap(a.findViewById(R.id.reminder_setting_switch_analysis));
        assertFalse(AppPrefs.getReminderSettingAnalOpen(app, true));
        assertFalse(a.findViewById(R.id.reminder_lay_analysis_area).isShown());
        tap(a.findViewById(R.id.reminder_setting_lay_btn_two_day_per));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.custom_reminder_setting_time_picker)).setHour(8);
        ((TimePicker) picker.findViewById(R.id.custom_reminder_setting_time_picker)).setMinute(30);
        tap(picker.findViewById(R.id.custom_reminder_setting_timepicker_ok));
        assertFalse(picker.isShowing());
        // 8:30 is kept as 30,600,000 ms after midnight.
        assertEquals(8 * 3600000L + 1800000L, AppPrefs.getReminderSettingDurPerTime(app, 0));

        // Leaving the settings reschedules. The two-day alarm takes 8:30, the period-day alarm
        // keeps 10:00, and with analysis off the test-day codes 2 to 8 are gone.
        tap(a.findViewById(R.id.reminder_setting_layout_btn_back));
        Map<Integer, Long> set = alarms();
        assertEquals(today + 21 * DAY + 8 * 3600000L + 1800000L, (long) set.get(0));
        assertEquals(today + 23 * DAY + TEN, (long) set.get(1));
        assertEquals("[0, 1, 99]", set.keySet().toString());
    }

    @Test public void alarmReachesReceiverThenServiceNotifiesStoresAndReschedules() throws Exception {
        PeriodAlarms.resetAlarms(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only code 0, the two-day reminder, is fired. Firing it must leave pending job 10111 for
        // ReminderIntentService.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 0) {
                shadowOf(alarmManager).fireAlarm(alarm);
            }
        }
        idle();
        assertEquals(ReminderIntentService.class.getName(), jobs.getPendingJob(10111).getService().getClassName());
        // The fired alarm is no longer among the scheduled ones.
        assertFalse(alarms().containsKey(0));

        // JobScheduler does not run jobs here: the service does the work the job would hand it.
        ReminderIntentService service = Robolectric.buildService(ReminderIntentService.class).create().get();
        service.onHandleWork(new Intent(app, ReminderIntentService.class).putExtra("type", 0));
        idle();
        // Notification 0, on channel "LH-01", opens MainActivity with fromNotify set.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("LH-01", n.getChannelId());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotify", false));
        // Index 1 is the first entry after the store's leading one; hint true means unread.
        JSONObject entry = JsonStorage.loadRecords("reminderShow").getJSONObject(1);
        assertEquals(0, entry.getInt("type"));
        assertTrue(entry.getBoolean("hint"));
        // The service sets the two-day alarm again at the same time.
        assertEquals(today + 21 * DAY + TEN, (long) alarms().get(0));

        // Clears every job and alarm, so only the boot broadcast can bring the job back.
        jobs.cancelAll();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(jobs.getPendingJob(10111));
        // Type 99 reschedules all ten alarms (0, 1, 2 to 8 and 99) but adds no inbox entry, so the
        // store still has 2.
        service.onHandleWork(new Intent(app, ReminderIntentService.class).putExtra("type", 99));
        idle();
        assertEquals(10, alarms().size());
        assertEquals(2, JsonStorage.loadRecords("reminderShow").length());
    }

    @Test public void inboxNewestFirstReadOpensByTypeSelectDeleteAllRead() throws Exception {
        ReminderIntentService service = Robolectric.buildService(ReminderIntentService.class).create().get();
        // Makes one service call per type, 5 ms apart, so each entry gets its own time and the
        // newest-first order is fixed.
        for (int type : new int[]{0, 1, 9}) {
            service.onHandleWork(new Intent().putExtra("type", type));
            Thread.sleep(5);
        }
        idle();
        Activity a = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        ListView list = a.findViewById(R.id.reminder_main_listview);
        // The list is newest first, and the entry made from type 9 carries type 2 in its row map.
        assertEquals("[2, 1, 0]", types(list));
        for (int i = 0; i < 3; i++) {
            assertTrue(unread(list, i));
        }
        // The period reminder's date, which the calendar must receive as reminderTime.
        long periodDay = (long) ((Map<?, ?>) list.getAdapter().getItem(1)).get("date");
        // Opening a period reminder starts CalendarActivity on that day and finishes the inbox.
        tapRow(list, 1);
        Intent calendar = shadowOf(a).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(periodDay, calendar.getLongExtra("reminderTime", 0));
        assertTrue(a.isFinishing());

        // A new screen rereads the stored entries, so row 1 now shows as read.
        a = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        list = a.findViewById(R.id.reminder_main_listview);
        assertFalse(unread(list, 1));
        // The oldest entry, type 0, is marked read on tap and opens the analysis dialog, which is
        // closed with no.
        tapRow(list, 0);
        assertFalse(unread(list, 0));
        Dialog analysis = ShadowDialog.getLatestDialog();
        assertTrue(analysis.isShowing() && analysis.findViewById(R.id.custom_analysis_over_dialog_text_yes).isShown());
        tap(analysis.findViewById(R.id.custom_analysis_over_dialog_text_no));

        assertTrue(unread(list, 2));
        // Outside selection, the menu button opens a popup. Its all-read item clears hint on every
        // stored entry after the leading one.
        tap(a.findViewById(R.id.reminder_tools_lay_btn_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.reminder_popup_menu_all_read));
        idle();
        JSONArray stored = JsonStorage.loadRecords("reminderShow");
        for (int i = 1; i < stored.length(); i++) {
            assertFalse(stored.getJSONObject(i).getBoolean("hint"));
        }

        // The long press starts selection, and the tap picks row 2; in selection, the menu button
        // asks to delete instead.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        idle();
        tapRow(list, 2);
        tap(a.findViewById(R.id.reminder_tools_lay_btn_menu));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_delete_dialog_text_yes));
        assertEquals("[2, 1]", types(list));
        // The store keeps its leading entry plus the two entries left.
        assertEquals(3, JsonStorage.loadRecords("reminderShow").length());

        // Without an address, the inbox shows a sign-up dialog that cannot be cancelled.
        AppPrefs.setMyInfoEmail(app, "");
        Robolectric.buildActivity(ReminderActivity.class).setup();
        Dialog signUp = ShadowDialog.getLatestDialog();
        assertTrue(signUp.isShowing() && signUp.findViewById(R.id.custom_sign_up_lay_btn_sign_up).isShown());
        assertFalse(shadowOf(signUp).isCancelable());
    }

    private void cycle(long perStart, long ferStart, long ferEnd, long perEnd, int duration) throws Exception {
        // Keeps the store's first entry and replaces everything else with one cycle whose flow
        // lasts 5 days.
        JSONArray cycles = new JSONArray().put(JsonStorage.loadRecords("periodCycle").get(0));
        cycles.put(new JSONObject().put("perStartDay", perStart).put("ferStartDay", ferStart).put("ferEndDay", ferEnd)
                .put("perEndDay", perEnd).put("flowDay", 5).put("Duration", duration));
        JsonStorage.savePeriodCycles(cycles);
    }

    /** Scheduled alarms: request code to time. */
    private Map<Integer, Long> alarms() {
        Map<Integer, Long> map = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Request codes are the keys, so a second alarm with the same code would replace the
            // first in the map.
            map.put(shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs());
        }
        return map;
    }

    /**
     * Returns the "type" extra of the alarm's intent, or -1 when no alarm has that code.
     */
    private int alarmType(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", -1);
            }
        }
        return -1;
    }

    private static String types(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the "type" value of each row's item map, in list order.
            s.append(i == 0 ? "[" : ", ").append(((Map<?, ?>) list.getAdapter().getItem(i)).get("type"));
        }
        return s.append("]").toString();
    }

    private static boolean unread(ListView list, int row) {
        // An unread entry shows the red dot.
        return list.getChildAt(row).findViewById(R.id.custom_reminder_list_item_img_view_red_hint).isShown();
    }

    private static void tapRow(ListView list, int row) throws InterruptedException {
        // Waits the same 510 ms as tap, but with no visibility check, since rows are reached
        // through the list.
        Thread.sleep(510);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** A user's tap: only on a view on screen, and past the screens' 500 ms double-tap guard. */
    private static void tap(View v) throws InterruptedException {
        assertTrue(v.isShown());
        Thread.sleep(510);
        v.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
