/*
 * Posts a standalone alert built from the "title" and "msg" extras that MainService broadcasts
 * after a timeout. The alert uses the fixed "torleno_alerts" channel, and tapping it opens
 * MainActivity.
 */
package com.torleno.torleno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PostTimeoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strTitle = intent.getStringExtra("title");
        String strMsg = intent.getStringExtra("msg");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The target here is MainActivity, not the click trampoline, so this PendingIntent is
        // distinct from the service's content intent even though it also uses request code 0.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Create notification channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("torleno_alerts", "Torleno Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        // Create notification
        Notification.Builder nb = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb = new Notification.Builder(context, "torleno_alerts");
        }else{
            nb = new Notification.Builder(context);
        }

        // A missing extra gives a null title or text, which the builder accepts. Auto-cancel
        // removes the alert when it is tapped, and id 1001 keeps it separate from the ongoing
        // notification 103.
        nb.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(strTitle)
                .setContentText(strMsg)
                .setContentIntent(pi).setAutoCancel(true);

        // Display notification
        nm.notify(1001, nb.build());
    }
}
