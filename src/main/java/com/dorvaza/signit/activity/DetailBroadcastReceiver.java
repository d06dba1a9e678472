/*
 * Handles a notification action. It cancels the notification named by the "notificationId" extra,
 * broadcasts a request to close system dialogs, and opens PushNotification carrying the "Message"
 * extra.
 */
package com.dorvaza.signit.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DetailBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra defaults to 0, so notification 0 is the one cancelled.
        int notificationId = intent.getIntExtra("notificationId", 0);
        String message = intent.getStringExtra("Message");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
        Intent notificationIntent = new Intent(context, PushNotification.class);
        notificationIntent.putExtra("Message", message);
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(notificationIntent);
    }
}
