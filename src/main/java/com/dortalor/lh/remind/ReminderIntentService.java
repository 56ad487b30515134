/*
 * Turns a reminder type number from an intent into a notification and, for most types, a stored
 * reminder entry, then reschedules the period alarms. ReminderReceiver enqueues the work through
 * enqueueReminder. onHandleWork reads the "type" extra and switches on it to build two JSON arrays
 * of string resource ids and literal pieces. It shows the notification through ReminderNotifier
 * and saves the arrays as text through JsonStorage. After every type, unknown ones included, it
 * posts a message to mainHandler, which calls PeriodAlarms.resetAlarms on the main thread.
 */
package com.dortalor.lh.remind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.JobIntentService;

import com.dortalor.lh.R;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import org.json.JSONArray;

public class ReminderIntentService extends JobIntentService {
    // Reschedules the alarms on the main thread
    Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // The message's what and obj are never read, so any message posted to this handler
            // triggers a full alarm reset with the application context.
            PeriodAlarms.resetAlarms(getApplicationContext());
        }
    };

    // 10111 is the job ID of this service
    static void enqueueReminder(Context context, Intent workIntent) {
        // JobIntentService queues each enqueued intent and hands them to onHandleWork one at a
        // time on a background thread, so several alarms arriving together are processed one after
        // another.
        enqueueWork(context, ReminderIntentService.class, 10111, workIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Each array put below stores an R.string id as a plain number, not the resolved text. Only
     * the notification receives text resolved through getString.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        int type;
        JSONArray listContainJarry;
        JSONArray listTitleJarry;
        Bundle bundle;
        long temp;
        // Storage is initialised first so that it comes before every addReminderShow call in the
        // switch.
        JsonStorage.initStorage(getApplicationContext());
        bundle = intent.getExtras();
        if(bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without "type" take the
            // case 0 path. No extras at all give 99, which has no case and only reaches the alarm
            // reset.
            type = bundle.getInt("type");
        }
        else
            type = 99;
        listContainJarry = new JSONArray();
        listTitleJarry = new JSONArray();
        // Type 2 and any other unlisted value, such as the 99 sent after boot, fall to default:
        // nothing is shown or stored.
        switch(type) {
            case 0:
                listContainJarry.put(R.string.reminder_noti_default_contain_per);
                listTitleJarry.put(R.string.reminder_noti_test_next_period);
                // This is two days ahead: 86,400,000 ms per day times 2 adds 172,800,000 ms to
                // now. The title array becomes [next-period resource id, " : ", that timestamp].
                temp = System.currentTimeMillis() + 86400000L * 2;
                listTitleJarry.put(" : ");
                listTitleJarry.put(temp);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_default_contain_per), type);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 0);
                break ;
            case 1:
                listContainJarry.put(R.string.reminder_actual_period);
                listTitleJarry.put(R.string.reminder_actual_per_text);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_actual_per_text), type);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, type);
                break ;
            // Test reminders, each with its own ordinal text and day number
            case 3:
                // Cases 3 to 9 share one shape. The contain array holds [ordinal resource id, " ",
                // all-day resource id, day count], where the count is 10 minus the case value, so
                // case 3 stores 7 and case 9 stores 1. All of them notify and store with type 2
                // and the same title resource.
                listContainJarry.put(R.string.common_last);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(7);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 4:
                listContainJarry.put(R.string.common_ordinal_six);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(6);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 5:
                listContainJarry.put(R.string.common_ordinal_five);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(5);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 6:
                listContainJarry.put(R.string.common_ordinal_four);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(4);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 7:
                listContainJarry.put(R.string.common_ordinal_three);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(3);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 8:
                listContainJarry.put(R.string.common_ordinal_two);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(2);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            case 9:
                listContainJarry.put(R.string.common_ordinal_one);
                listContainJarry.put(" ");
                listContainJarry.put(R.string.reminder_noti_test_all_day);
                listContainJarry.put(1);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 2);
                listTitleJarry.put(R.string.reminder_noti_test_three);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 2);
                break ;
            // Notification only, nothing is stored
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // All six values use notification type 3, and the two arrays built above stay
                // empty and are dropped.
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.reminder_noti_test_three), 3);
                break ;
            case 50:
                // The contain array here is just the number 50, and the same 50 is the type passed
                // to both the notifier and storage.
                listContainJarry.put(50);
                listTitleJarry.put(R.string.second_test_reminder_notification);
                ReminderNotifier.showNotification(getApplicationContext(), getString(R.string.guild_page_one_title), getString(R.string.second_test_reminder_notification), 50);
                JsonStorage.addReminderShow(listContainJarry.toString(), listTitleJarry.toString(), System.currentTimeMillis(), true, 50);
                break ;
            default:
                break ;
        }
        // This runs after every branch, default included, so a boot-time type 99 only reschedules
        // alarms. sendToTarget queues the message on the main looper that mainHandler was built
        // with.
        mainHandler.obtainMessage(0, Integer.valueOf(0)).sendToTarget();
    }
}
