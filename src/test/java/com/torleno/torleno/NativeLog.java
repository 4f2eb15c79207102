package com.torleno.torleno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the native core's stand-in logged (tag "native"), and the app as it starts. */
final class NativeLog
{
    private NativeLog() {}

    static int count(String prefix)
    {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native"))
            if (item.msg.startsWith(prefix))
                n++;
        return n;
    }

    static boolean has(String prefix)
    {
        return count(prefix) > 0;
    }

    static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ActivityController<MainActivity> start()
    {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return c;
    }

    /** The window that the core's StartGUI put into the root container. */
    static WidgetWindow window(MainActivity a)
    {
        return (WidgetWindow)((TwoDScrollView)a.m_Layout.getChildAt(0)).getChildAt(0);
    }
}
