/*
 * Keeps one ongoing notification with id 103 for the app. The first successful post promotes the
 * service to the foreground, and later posts replace that notification in place. SetupStatusIcon
 * builds each notification and caches its title, text, icon, labels and service type so that
 * ResetToClosing and onTaskRemoved can rebuild it. The owner pointer m_uqCurIntentObjPtr, the
 * m_bForeground flag and the closing text together decide whether a removal shows a closing
 * notice, drops the foreground state or does nothing. Taps and swipes arrive through
 * NotificationClickActivity and NotificationDeleteReceiver and are forwarded with the stored
 * pointer to native callbacks. A service timeout runs native hooks, may broadcast a standalone
 * alert, and stops the service from a watchdog thread.
 */
package com.torleno.torleno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class MainService extends Service {

    /**
     * Incremented in onCreate and read only by log lines.
     */
    int m_nCreateCount = 0;


    /**
     * True once startForeground has succeeded. SetupStatusIcon reads it to choose between
     * startForeground and notify, and ResetToClosing, onTaskRemoved, FlushNotification and the
     * timeout watchdog clear it.
     */
    boolean m_bForeground = false;

    /**
     * Native handle passed back to OnNotificationClicked and OnNotificationDelete. Zero means
     * there is no current owner; DestroyStatusIcon sets it to zero, and zero gates the click,
     * delete, flush and closing paths.
     */
    long m_uqCurIntentObjPtr = 0;

    /**
     * Content and delete PendingIntents are created on the first SetupStatusIcon and reused until
     * FlushNotification drops them. Request codes 0 and 1 and their different targets keep the two
     * apart.
     */
    PendingIntent m_pPI = null;
    PendingIntent m_pDI = null;

    /**
     * State of the last ongoing notification, replayed by ResetToClosing and onTaskRemoved to
     * rebuild it.
     */
    int m_nLastServiceType = 0;

    String m_strLastTitle;
    String m_strLastText;
    String m_strLastAppShortName;
    String m_strLastAppDisplayName;
    String m_strLastCloseBtnLabel;
    /**
     * Text that replaces the notification text once the owner is gone. Null means no closing
     * notice, so DestroyStatusIcon leaves the notification unchanged.
     */
    String m_strClosingText = null;

    Bitmap m_bmLastIcon;

    /**
     * Set when the service starts without a main activity; onDestroy then exits the process
     * instead of running the normal teardown.
     */
    boolean m_bZombieMode = false;


    // Returns true if this service was/is running as a foreground service.
    boolean SetupStatusIcon(long uqIntentObjPtr, int nAlertLevel, Bitmap bmIcon, String strTitle, String strText,
                            String strAppShortName, String strAppDisplayName, String strBtnLabel, int nServiceType) {
        Log.d("ms", "tray SetupStatusIcon: " + uqIntentObjPtr + " " + nAlertLevel + " title=" + strTitle + " text=" + strText);

        // Only the ongoing notification's state is remembered; alerts don't replace it.
        if (nAlertLevel <= 0) {
            m_strLastTitle = strTitle;
            m_strLastText = strText;
            m_bmLastIcon = bmIcon;
            m_nLastServiceType = nServiceType;
        }

        // Unlike title and text, the labels, names and pointer are stored on every call, alerts
        // included.
        m_strLastCloseBtnLabel = strBtnLabel;
        m_strLastAppShortName = strAppShortName;
        m_strLastAppDisplayName = strAppDisplayName;
        m_uqCurIntentObjPtr = uqIntentObjPtr;
        if (m_pPI == null) {
            Intent i = new Intent(getApplicationContext(), NotificationClickActivity.class);
            m_pPI = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (m_pDI == null) {
            Intent di = new Intent(getApplicationContext(), NotificationDeleteReceiver.class);
            di.setAction("ACTION_SWIPE_DELETE");
            m_pDI = PendingIntent.getBroadcast(getApplicationContext(), 1, di, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification n = null;
        if (Build.VERSION.SDK_INT >= 26) // oreo+
        {
            // The channel id is the short name plus a suffix. For example, short name "app" with
            // alert level 2 gives "app_alerts" at default importance, and level 0 gives
            // "app_ongoing" at low importance. Creating a channel whose id already exists is
            // allowed, so this runs on every call.
            NotificationChannel notificationChannel = new NotificationChannel(strAppShortName + (nAlertLevel > 0 ? "_alerts" : "_ongoing"), strAppDisplayName,
                    nAlertLevel > 0 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);

            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(notificationChannel);

            Notification.Builder nb = new Notification.Builder(getApplicationContext(), strAppShortName + (nAlertLevel > 0 ? "_alerts" : "_ongoing"));
            nb.setSmallIcon(Icon.createWithBitmap(bmIcon));
            // An empty title or text is left unset instead of being shown blank. Both arguments
            // must be non-null, since isEmpty is called on them.
            if (!strTitle.isEmpty())
                nb.setContentTitle(strTitle);
            if (!strText.isEmpty())
                nb.setContentText(strText);
            nb.setContentIntent(m_pPI);
            nb.setDeleteIntent(m_pDI);
            // On API 34 and above no close action is added, and only a swipe fires m_pDI through
            // the delete intent.
            if (Build.VERSION.SDK_INT < 34) // close button that fires the delete intent
            {
                if (strBtnLabel != null && !strBtnLabel.isEmpty())
                    nb.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), strBtnLabel, m_pDI).build());
            }
            nb.setOngoing(true);

            // Android 12 (API level 31) allows apps to delay the display of foreground service notifications.
            if (Build.VERSION.SDK_INT >= 31)
                nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

            n = nb.build();
        } else {
            Notification.Builder nb = new Notification.Builder(getApplicationContext());
            nb.setSmallIcon(Icon.createWithBitmap(bmIcon));
            if (!strTitle.isEmpty())
                nb.setContentTitle(strTitle);
            if (!strText.isEmpty())
                nb.setContentText(strText);
            nb.setContentIntent(m_pPI);
            nb.setDeleteIntent(m_pDI);
            if (strBtnLabel != null && !strBtnLabel.isEmpty())
                nb.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), strBtnLabel, m_pDI).build());
            nb.setOngoing(true);

            nb.setPriority(nAlertLevel > 0 ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_LOW);

            n = nb.build();
        }
        // The first successful call promotes the service, passing the service type on API 29 and
        // above. If startForeground throws, the exception is logged, m_bForeground stays false,
        // and the next call tries again.
        if (m_bForeground == false) {
            try {
                if (Build.VERSION.SDK_INT >= 29)
                    startForeground(103, n, nServiceType);
                else
                    startForeground(103, n);
                m_bForeground = true;
            } catch (Exception ex) {
                Log.d("ms", "SetupStatusIcon: exception for startForeground " + ex);
            }
        } else {
            // Already in the foreground: posting again with the same id 103 replaces the shown
            // notification.
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.notify(103, n);
        }
        Log.d("ms", "SetupStatusIcon: done fg=" + m_bForeground);
        return m_bForeground;
    }

    public void DestroyStatusIcon()
    {
        Log.d("ms", "DestroyStatusIcon");

        // Clearing the pointer stops later click and delete forwarding. If a closing text exists
        // and the service is in the foreground, the notification is rebuilt to show it.
        m_uqCurIntentObjPtr = 0;
        if (m_bForeground == true && m_strClosingText != null)
            ResetToClosing();
    }

    void ResetToClosing()
    {
        m_bForeground = false; // lets SetupStatusIcon call startForeground again
        // The null label and the null button argument leave the rebuilt notification without a
        // close button. Pointer 0 and level 0 store the closing text as the new ongoing text.
        m_strLastCloseBtnLabel = null;
        SetupStatusIcon(0, 0, m_bmLastIcon, m_strLastTitle, m_strClosingText, m_strLastAppShortName, m_strLastAppDisplayName, null, m_nLastServiceType);
    }

    public void SetClosingNotificationText(String s)
    {
        m_strClosingText = s;
        // If the owner is already gone while the service is still in the foreground, the closing
        // text is applied at once; otherwise it waits for DestroyStatusIcon.
        if (m_uqCurIntentObjPtr == 0 && m_bForeground == true)
            ResetToClosing();
    }


    public void FlushNotification()
    {
        Log.d("ms", "FlushNotification");
        // Acts only when no owner remains and the service is in the foreground.
        if (m_uqCurIntentObjPtr != 0 || m_bForeground == false)
            return;

        m_bForeground = false;

        try {
            // Passing true also removes the notification; any exception is ignored.
            stopForeground(true);
        } catch (Exception ex) { }

        // Dropping the intents makes the next SetupStatusIcon create fresh ones, and the null
        // title makes onTaskRemoved skip its rebuild.
        m_pPI = null;
        m_pDI = null;
        m_strLastTitle = null;
        m_strLastText = null;
    }


    @Override
    public IBinder onBind(Intent i) {
        // Returning null means clients cannot bind; the service is used only by starting it.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { // on close from recents
        super.onTaskRemoved(rootIntent);
        Log.d("ms", "onTaskRemoved: A " +  m_bForeground + " " + m_uqCurIntentObjPtr);
        // Nothing is rebuilt once the application has begun quitting.
        if (((MainApplication) getApplication()).m_bQuitStarted)
            return;

        Log.d("ms", "onTaskRemoved: B");

        // A rebuild needs a foreground state, an owner and a cached title.
        if (m_bForeground == false || m_uqCurIntentObjPtr == 0 || m_strLastTitle == null) {
            return;
        }

        // Clearing the flag routes the repost through startForeground with the cached ongoing
        // state instead of through notify.
        m_bForeground = false;
        SetupStatusIcon(m_uqCurIntentObjPtr, 0, m_bmLastIcon, m_strLastTitle, m_strLastText, m_strLastAppShortName, m_strLastAppDisplayName, m_strLastCloseBtnLabel, m_nLastServiceType);
        return;
    }


    public boolean IsForegroundService()
    {
        return m_bForeground;
    }

    public void onCreate() {
        super.onCreate();
        Log.i("ms", "service onCreate=" + m_nCreateCount);
        ((MainApplication) getApplication()).RegisterMainService(this);

        m_nCreateCount++;

        // With no main activity, the service is marked as a zombie and DoDestroy is scheduled on
        // the main looper after 400 ms. OnMainServiceCreated is never called in that case.
        if (((MainApplication) getApplication()).CheckForMainActivity() == false)
        {
            Log.i("ms", "zombie service created");
            m_bZombieMode = true;
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() { public void run() {Log.i("ms", "running DoDestroy to clear zombie process"); DoDestroy(); } }, 400);
            return;
        }
        OnMainServiceCreated();
    }

    public void DoNotificationClick()
    {
        if (m_uqCurIntentObjPtr != 0)
            OnNotificationClicked(m_uqCurIntentObjPtr);
    }

    public void DoNotificationDelete()
    {
        if (m_uqCurIntentObjPtr != 0)
            OnNotificationDelete(m_uqCurIntentObjPtr);
    }

    public void onDestroy()
    {
        Log.i("ms", "service onDestroy=" + m_nCreateCount);

        // In zombie mode the process exits here, so the unregistration, super.onDestroy and
        // OnMainServiceDestroyed do not run.
        if (m_bZombieMode)
        {
            System.exit(0);
            return;
        }

        ((MainApplication) getApplication()).UnregisterMainService();

        super.onDestroy();
        OnMainServiceDestroyed();
    }

    public void DoDestroy()
    {
        // Clearing the pointer first lets FlushNotification pass its guard and drop the foreground
        // state before stopSelf.
        DestroyStatusIcon();
        FlushNotification();
        stopSelf();
    }

    /**
     * Both timeout overloads go to ProcessTimeout.
     */
    public void onTimeout(int nStartId)
    {
        ProcessTimeout();
    }
    public void onTimeout(int nStartId, int nFgsType)
    {
        ProcessTimeout();
    }

    void ProcessTimeout()
    {
        Log.d("ms", "ProcessTimeout");
        // Order of steps: hook A runs, then a thread that sleeps 3800 ms before stopping the
        // service is started, then hook B runs without waiting for that thread.
        OnMainServiceTimeoutA();
        new Thread(() ->
        {
            // watchdog: stop the service shortly after the timeout
            try { Thread.sleep(3800); } catch (InterruptedException ex) { }
            Log.i("ms", "Watchdog thread calling stopSelf()");
            m_bForeground = false;
            stopSelf();
        }).start();
        OnMainServiceTimeoutB();
        // With the final notify set, the stored title and message go out as a standalone alert.
        if (m_bFinalNotify)
            sendBroadcast(new Intent(this, PostTimeoutReceiver.class).putExtra("title", m_strTimeoutTitle).putExtra("msg", m_strTimeoutMsg));
    }

    public void SetTimeoutMessage(String strTitle, String strMsg)
    {
        m_strTimeoutTitle = strTitle;
        m_strTimeoutMsg = strMsg;
    }
    public void SetTimeoutFinalNotify(boolean b)
    {
        m_bFinalNotify = b;
    }
    /**
     * Defaults used if SetTimeoutMessage is never called: an empty title and an empty message.
     */
    String m_strTimeoutTitle = "";
    String m_strTimeoutMsg = "";
    boolean m_bFinalNotify = false;

    public int onStartCommand(Intent i, int nFlags, int nID)
    {
        Log.i("ms", "service onStartCommand " + i + " " + nFlags + " " + nID);
        super.onStartCommand(i, nFlags, nID);
        // START_NOT_STICKY: after the system kills the service, it is not recreated unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Native callbacks. The click and delete callbacks receive the stored owner pointer.
     */
    public native void OnMainServiceCreated();
    public native int OnMainServiceDestroyed();
    public native void OnMainServiceTimeoutB();
    public native void OnMainServiceTimeoutA();
    public native void OnNotificationClicked(long p);
    public native void OnNotificationDelete(long p);
}
