/*
 * Target of the notification's content intent. It brings MainActivity forward, passes the click to
 * the registered service if there is one, and finishes at once.
 */
package com.torleno.torleno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("nca", "tray NotificationClickActivity onCreate");

        Intent i = new Intent(this, MainActivity.class); // no extras here
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // bring an existing main activity to the front
        startActivity(i);

        MainApplication ma = (MainApplication)getApplication();
        // When no service is registered, only the activity is raised.
        if (ma.m_MainService != null)
            ma.m_MainService.DoNotificationClick();
        finish();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("nca", "NotificationClickActivity onDestroy: ");
    }
}
