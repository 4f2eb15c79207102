/*
 * Exercises MainService as the app starts it: setUp launches MainActivity and runs the service
 * intent the activity started through create and startCommand, so each test begins with the
 * service in the foreground under notification 103. Tests then call the service's notification and
 * lifecycle methods directly and check the shadow notification manager, the foreground state,
 * fields such as m_uqCurIntentObjPtr, and the lines logged under the native and ms tags.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 14 and 15: the ongoing notification and the service timeout, with MainService as the app creates it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    MainActivity m_Activity;
    MainService m_Svc;
    ShadowNotificationManager m_nm;

    @Before
    public void setUp()
    {
        m_Activity = NativeLog.start().get();
        Intent i = shadowOf(m_Activity).getNextStartedService();
        m_Svc = Robolectric.buildService(MainService.class, i).create().startCommand(0, 1).get();
        m_nm = shadowOf((NotificationManager)m_Activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    String Text(int id)
    {
        Notification n = m_nm.getNotification(id);
        // Returns null when nothing is posted under the id, so a missing notification can be told
        // apart from empty text.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + "";
    }

    boolean Setup(int nAlert, String strText)
    {
        // Every argument except the alert flag and the text is fixed, so calls differ only in
        // those two.
        return m_Svc.SetupStatusIcon(7, nAlert, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "T", strText, "app", "App", "Close", 1);
    }

    @Test
    public void nativeSetsUpTheOngoingNotificationInTheForeground()
    {
        assertTrue(NativeLog.has("OnMainServiceCreated"));
        assertTrue(m_Svc.IsForegroundService());
        assertEquals(103, shadowOf(m_Svc).getLastForegroundNotificationId());
        Notification n = shadowOf(m_Svc).getLastForegroundNotification();
        assertEquals("Torleno", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The service registered on MainApplication must belong to the same application as the
        // activity.
        assertEquals(m_Activity.getApplication(), ((MainApplication)m_Activity.getApplication()).m_MainService.getApplication());
    }

    @Test
    public void laterCallsNotify103AndAlertsUseTheirOwnChannel()
    {
        Setup(0, "second");
        assertEquals("second", Text(103));
        // The channels checked are named app_ongoing and app_alerts, matching the "app" passed to
        // Setup; ongoing updates are expected at low importance and alerts at default.
        assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager)m_Activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("app_ongoing").getImportance());
        Setup(1, "alert");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ((NotificationManager)m_Activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("app_alerts").getImportance());
        assertEquals("app_alerts", m_nm.getNotification(103).getChannelId());
        // an alert does not replace the remembered ongoing state
        assertEquals("second", m_Svc.m_strLastText);
    }

    @Test
    public void closingTextReplacesTheNotificationOnceTheOwnerLeaves()
    {
        // m_uqCurIntentObjPtr is 1 while an owner holds the icon; DestroyStatusIcon clears it, and
        // the closing text then replaces the foreground notification instead of removing it.
        m_Svc.SetClosingNotificationText("Closing");
        assertEquals(1, m_Svc.m_uqCurIntentObjPtr);
        m_Svc.DestroyStatusIcon();
        assertEquals(0, m_Svc.m_uqCurIntentObjPtr);
        assertTrue(m_Svc.IsForegroundService());
        assertEquals("Closing", shadowOf(m_Svc).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(m_Svc.m_strLastCloseBtnLabel);
    }

    @Test
    public void flushOnlyWithoutAnOwner()
    {
        // While an owner exists, the flush leaves the foreground notification in place; only after
        // DestroyStatusIcon does it stop foreground and drop the remembered title.
        m_Svc.FlushNotification();
        assertTrue(m_Svc.IsForegroundService());
        m_Svc.DestroyStatusIcon();
        m_Svc.FlushNotification();
        assertFalse(m_Svc.IsForegroundService());
        assertTrue(shadowOf(m_Svc).isForegroundStopped());
        assertNull(m_Svc.m_strLastTitle);
    }

    @Test
    public void taskRemovedRepostsUnlessQuitting()
    {
        // Logs are cleared first so that the count covers only the repost made by onTaskRemoved.
        ShadowLog.clear();
        m_Svc.onTaskRemoved(null);
        assertTrue(m_Svc.IsForegroundService());
        assertEquals(1, ShadowLog.getLogsForTag("ms").stream().filter(l -> l.msg.equals("SetupStatusIcon: done fg=true")).count());
        ((MainApplication)m_Activity.getApplication()).m_bQuitStarted = true;
        // With m_bQuitStarted set just above, the service must not call SetupStatusIcon at all.
        ShadowLog.clear();
        m_Svc.onTaskRemoved(null);
        assertTrue(ShadowLog.getLogsForTag("ms").stream().noneMatch(l -> l.msg.startsWith("SetupStatusIcon")));
    }

    @Test
    public void clickAndDeleteReachNativeOnlyWithAnOwner()
    {
        Robolectric.buildActivity(NotificationClickActivity.class).create();
        // The 1 passed to native matches m_uqCurIntentObjPtr while the status icon has an owner.
        assertTrue(NativeLog.has("OnNotificationClicked 1"));
        new NotificationDeleteReceiver().onReceive(m_Activity, new Intent("ACTION_SWIPE_DELETE"));
        assertTrue(NativeLog.has("OnNotificationDelete 1"));
        m_Svc.DestroyStatusIcon();
        ShadowLog.clear();
        // Without an owner, neither the click nor the delete reaches native; the click activity
        // falls back to starting MainActivity and finishes.
        NotificationClickActivity click = Robolectric.buildActivity(NotificationClickActivity.class).create().get();
        new NotificationDeleteReceiver().onReceive(m_Activity, new Intent("ACTION_SWIPE_DELETE"));
        assertFalse(NativeLog.has("OnNotificationClicked") || NativeLog.has("OnNotificationDelete"));
        assertEquals(MainActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());
        assertTrue(click.isFinishing());
    }

    @Test
    public void destroyStopsTheServiceAndTellsNative()
    {
        m_Svc.DoDestroy();
        assertTrue(shadowOf(m_Svc).isStoppedBySelf());
        assertFalse(m_Svc.IsForegroundService());
        // Robolectric only records stopSelf, so onDestroy is invoked directly to check that native
        // is told and the application forgets the service.
        m_Svc.onDestroy();
        assertTrue(NativeLog.has("OnMainServiceDestroyed"));
        assertNull(((MainApplication)m_Activity.getApplication()).m_MainService);
        assertFalse(((MainApplication)m_Activity.getApplication()).CheckForMainService());
    }

    @Test
    public void withoutAMainActivityTheServiceIsAZombieThatStopsItself()
    {
        ((MainApplication)m_Activity.getApplication()).UnregisterMainActivity();
        ShadowLog.clear();
        // With MainActivity unregistered, a service created without an intent runs in zombie mode,
        // skips the native callback and stops itself within 400 ms of looper time.
        MainService zombie = Robolectric.buildService(MainService.class).create().get();
        assertTrue(zombie.m_bZombieMode);
        assertFalse(NativeLog.has("OnMainServiceCreated"));
        NativeLog.idle(400);
        assertTrue(shadowOf(zombie).isStoppedBySelf());
    }

    @Test
    public void timeoutTellsNativeAndTheWatchdogStopsTheService() throws Exception
    {
        m_Svc.onTimeout(1, 1);
        assertTrue(NativeLog.has("OnMainServiceTimeoutA") && NativeLog.has("OnMainServiceTimeoutB"));
        assertFalse(shadowOf(m_Svc).isStoppedBySelf());
        // The watchdog is expected to stop the service off the main looper, so this polls in real
        // time for up to about ten seconds (100 × 100 ms).
        for (int i = 0; i < 100 && !shadowOf(m_Svc).isStoppedBySelf(); i++)
            Thread.sleep(100);
        assertTrue(shadowOf(m_Svc).isStoppedBySelf());
        assertFalse(m_Svc.IsForegroundService());
        assertNull(m_nm.getNotification(1001));
    }

    @Test
    public void finalNotifyPostsTheStoredAlert()
    {
        m_Svc.SetTimeoutMessage("Stopped", "The app ran too long");
        m_Svc.SetTimeoutFinalNotify(true);
        // The one-argument onTimeout with final notify set posts the stored title and text under
        // 1001 on the torleno_alerts channel once the looper runs.
        m_Svc.onTimeout(1);
        NativeLog.idle(10);
        Notification n = m_nm.getNotification(1001);
        assertNotNull(n);
        assertEquals("torleno_alerts", n.getChannelId());
        assertEquals("Stopped", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The app ran too long", Text(1001));
    }
}
