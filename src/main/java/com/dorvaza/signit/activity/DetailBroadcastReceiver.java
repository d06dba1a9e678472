package com.dorvaza.signit.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DetailBroadcastReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Dismisses the notification by id (0 if the extra is absent), collapses system dialogs,
        // then opens PushNotification with the message.
        int notificationId = intent.getIntExtra("notificationId", 0);
        String Message = intent.getStringExtra("Message");
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        manager.cancel(notificationId);
        Intent it = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        context.sendBroadcast(it);
        Intent notificationIntent = new Intent(context, PushNotification.class);
        notificationIntent.putExtra("Message", Message);
        // Intent.FLAG_ACTIVITY_NEW_TASK
        notificationIntent.addFlags(268435456);
        context.startActivity(notificationIntent);
    }
}
