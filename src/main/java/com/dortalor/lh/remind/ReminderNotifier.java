/*
 * Shows one high-priority notification with a custom layout holding the given title, the given
 * text and the current time. Tapping it opens MainActivity with a "fromNotify" extra.
 * ReminderIntentService calls this for every reminder type that notifies.
 */
package com.dortalor.lh.remind;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dortalor.util.AppHelper;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;

import java.util.Date;

public class ReminderNotifier {
    public static void showNotification(Context context, String title, String contain, int type) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        // Set notification text
        contentView.setTextViewText(R.id.notification_text_title, title);
        contentView.setTextViewText(R.id.notification_text_contain, contain);
        contentView.setTextViewText(R.id.notification_text_date, AppHelper.formatTime(context, new Date(System.currentTimeMillis())));
        //Make a intent to lanch the main page of LH
        Intent activityIntent = new Intent(context, MainActivity.class);

        Bundle notifyBundle = new Bundle();
        notifyBundle.putBoolean("fromNotify", true);
        activityIntent.putExtras(notifyBundle);
        activityIntent.setAction("android.intent.action.MAIN");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
        // intent to it, instead of stacking a new copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.addCategory("android.intent.category.LAUNCHER");
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(activityIntent);
        // The request code is the current time cut to an int, so calls at different milliseconds
        // get separate PendingIntents instead of overwriting one another's extras.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            // Channels exist only from Android O onward. The channel is created on each call, and
            // the builder below targets the same "LH-01" id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("LH-01", "Acme-LH",
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, "LH-01");
            notifyBuilder.setSmallIcon(R.drawable.notificatino_status_icon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setContent(contentView);
            // A fixed id of 0 means each new notification replaces the one still shown from an
            // earlier call.
            int id = 0;
            manager.notify(id, notifyBuilder.build());
        }
    }
}
