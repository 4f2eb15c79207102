/*
 * Receives the broadcast from a notification swipe or close button and forwards it to the
 * registered service; when no service is registered, it ends the process.
 */
package com.torleno.torleno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainApplication ma = (MainApplication) context.getApplicationContext();
        if (ma.m_MainService != null)
            ma.m_MainService.DoNotificationDelete();
        else
            System.exit(0);
    }
}
