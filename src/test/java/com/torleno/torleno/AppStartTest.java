/*
 * Starts the app under Robolectric through NativeLog and checks, by the native calls it records,
 * the idle turns, quitting, termination, the main screen's lifecycle, the back key, window insets,
 * the main layout and the window flags. Each test builds its own activity with NativeLog.start and
 * then asks NativeLog.has or NativeLog.count whether a given native entry appeared. Some tests
 * drive the activity through an ActivityController, so focus, pause, stop, destroy and
 * configuration changes arrive in the order the controller calls them.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 and 2: the app's start, its native turns, and the main screen's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void idleTurnIsRequeuedWhileNativeHasWork()
    {
        MainActivity a = NativeLog.start().get();
        assertTrue(NativeLog.has("OnAppCreated"));
        WidgetWindow w = NativeLog.window(a);
        ShadowLog.clear();
        WidgetBase label = ((WidgetLabel)w.getChildAt(0)).GetWidgetBase();
        WidgetBase button = ((WidgetButton)w.getChildAt(1)).GetWidgetBase();
        // Both clicks, on the window's first two children, leave work for the idle turn. The
        // single 50 ms tick below must therefore run the turn twice, once per widget, to give the
        // count of two.
        label.OnClicked(label.GetIWidget());
        button.OnClicked(button.GetIWidget());
        // one 50 ms tick: the idle turn takes one widget, says true, and is queued again at once
        NativeLog.idle(50);
        assertEquals(2, NativeLog.count("OnIdlePrioTime invalidate"));
    }

    @Test
    public void quitStopsTheTurnsAndTrimReachesNative()
    {
        MainActivity a = NativeLog.start().get();
        MainApplication app = (MainApplication)a.getApplication();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(NativeLog.has("TrimAppMemory"));
        app.OnStartQuit();
        assertTrue(app.m_bQuitStarted);
        WidgetBase b = NativeLog.window(a).GetWidgetBase();
        // After OnStartQuit, a click that would leave idle work gives no OnIdlePrioTime at all
        // over 500 ms. That is ten times the single tick the previous test needed.
        b.OnClicked(b.GetIWidget());
        NativeLog.idle(500);
        assertFalse(NativeLog.has("OnIdlePrioTime"));
    }

    @Test
    public void preTerminateReleasesLocksAndDestroysTheService()
    {
        MainApplication app = (MainApplication)RuntimeEnvironment.getApplication();
        MainService svc = Robolectric.buildService(MainService.class).create().get();
        // The second flag alone takes both the wake and the Wi-Fi lock, so PreTerminate has two
        // locks to release. The service is built first so there is a running service whose stop
        // shows up as isStoppedBySelf.
        app.SetExecState(false, true, false, "t");
        assertTrue(app.m_WakeLock.isHeld() && app.m_WifiLock.isHeld());
        app.PreTerminate();
        assertFalse(app.m_WakeLock.isHeld() || app.m_WifiLock.isHeld());
        assertNull(app.m_MainService);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void mainScreenStartsGuiAndServiceThenStopsGui()
    {
        ActivityController<MainActivity> c = NativeLog.start();
        MainActivity a = c.get();
        // The action bar must be either absent or hidden.
        assertFalse(a.getActionBar() != null && a.getActionBar().isShowing());
        assertEquals(MainService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(NativeLog.has("OnMainActivityCreated") && NativeLog.has("StartGUI"));
        // Fifteen is the number of children the native start is expected to place in the window.
        assertEquals(15, NativeLog.window(a).getChildCount());
        assertTrue(((MainApplication)a.getApplication()).CheckForMainActivity());

        // Gaining focus is what reports activation as OnActivated 1. Pausing and then stopping
        // report the process levels -1 and then -2.
        c.windowFocusChanged(true);
        assertTrue(a.IsActive() && NativeLog.has("OnActivated 1"));
        c.pause().stop();
        assertTrue(NativeLog.has("OnProcessLevelChange -1") && NativeLog.has("OnProcessLevelChange -2"));
        // Destroying must stop and release the GUI, empty the main layout and leave the
        // application seeing no main activity.
        c.destroy();
        assertTrue(NativeLog.has("StopGUI") && NativeLog.has("ReleaseGUI"));
        assertEquals(0, a.m_Layout.getChildCount());
        assertFalse(((MainApplication)a.getApplication()).CheckForMainActivity());
    }

    @Test
    public void backKeyReachesNativeOnlyOnRelease()
    {
        MainActivity a = NativeLog.start().get();
        // The down press is consumed but not forwarded. Only the release and onBackPressed each
        // reach native, for a count of two.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(NativeLog.has("ProcessBackButton"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        a.onBackPressed();
        assertEquals(2, NativeLog.count("ProcessBackButton"));
    }

    @Test
    public void insetsAreKeptAndOnlyAChangeIsReported()
    {
        MainActivity a = NativeLog.start().get();
        WindowInsets in = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        // Applying the same insets twice must report only once. m_anInsets keeps the values in the
        // order left, top, right, bottom, as given to Insets.of.
        a.m_Layout.dispatchApplyWindowInsets(in);
        a.m_Layout.dispatchApplyWindowInsets(in);
        assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(a.m_anInsets));
        assertEquals(1, NativeLog.count("OnInsetsChanged 1 2 3 4"));
        assertEquals(1, NativeLog.count("OnInsetsChanged"));
    }

    @Test
    public void mainLayoutShowsOnlyItsTopChild()
    {
        MainActivity a = NativeLog.start().get();
        View top = new View(a);
        top.setMinimumWidth(40);
        top.setMinimumHeight(30);
        // The added view becomes the top child, so the window below it is hidden. Under
        // unspecified specs the layout then measures to the top child's minimum size, 40 by 30.
        a.m_Layout.addView(top);
        a.m_Layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(View.GONE, a.m_Layout.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(40, a.m_Layout.getMeasuredWidth());
        assertEquals(30, a.m_Layout.getMeasuredHeight());
    }

    @Test
    public void windowStateFollowsNativeRequestsAndConfigChanges()
    {
        ActivityController<MainActivity> c = NativeLog.start();
        MainActivity a = c.get();
        // The third flag of SetExecState sets FLAG_KEEP_SCREEN_ON on the window when true and
        // clears it when false.
        a.SetExecState(false, false, true, "t");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.SetExecState(false, false, false, "t");
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Mode 2 is expected to map to SOFT_INPUT_ADJUST_PAN, and UpdateSBIcons(true) to set the
        // bit with value 8 in the system bar appearance.
        a.SetSoftKBDisplaceMode(2);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                     a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        a.UpdateSBIcons(true);
        assertEquals(8, a.getWindow().getInsetsController().getSystemBarsAppearance() & 8);
        Configuration cfg = new Configuration(a.getResources().getConfiguration());
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A change to landscape must reach native as OnDisplayConfigChanged.
        c.configurationChange(cfg);
        assertTrue(NativeLog.has("OnDisplayConfigChanged"));
    }
}
