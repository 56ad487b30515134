/*
 * Turns broadcasts into work for ReminderIntentService. An "LH.ALARM" broadcast passes on its
 * "type" extra, defaulting to 0. BOOT_COMPLETED becomes type 99, which the service handles by only
 * rescheduling alarms. Any other action returns without enqueuing.
 */
package com.dortalor.lh.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// The receiver of all reminder intent
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent getIntent) {
        String action;
        Bundle bundle;
        Intent startService;
        Log.d("TESTLH", "Get");
        action = getIntent.getAction();
        startService = new Intent(context, ReminderIntentService.class);
        bundle = new Bundle();
        assert action != null;
        if (action.equals("LH.ALARM")) {
            bundle.putInt("type", getIntent.getIntExtra("type", 0));
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            bundle.putInt("type", 99);
        } else {
            return;
        }

        startService.putExtras(bundle);
        ReminderIntentService.enqueueReminder(context, startService);
    }
}
