/*
 * Connects a native library to Android services and gives native code the platform features it
 * needs. A main-looper handler runs a 50 ms heartbeat and re-posts high-priority and idle
 * runnables for as long as native code reports more work. Other methods manage wake, WiFi and
 * multicast locks, report gateways and interfaces, and wrap Storage Access Framework queries,
 * edits, directory cursors, permissions, observers and file opens. Most SAF methods report 1 for a
 * SecurityException and 2 for a missing or invalid document. onCreate must run first, because the
 * posting methods and content observers all use the handler it creates.
 */
package com.torleno.torleno;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ViewConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

// This class is a singleton instantiated for the entire process
// on a UI thread at process startup time

public class MainApplication extends Application
{

  /**
   * Used only by the debug logs in the launch, move, permission and open paths; other logs pass
   * literal tags.
   */
  private static final String TAG = "MainApp";

  /**
   * Created in onCreate on the main looper; posting, quitting and ObserveSAFContent all use it, so
   * they need onCreate to have run.
   */
  Handler m_Handler;
  /**
   * PlaySoundBuffer keeps one player here; each new sound stops and releases the previous player
   * before replacing it.
   */
  MediaPlayer m_MP;

  public Handler GetHandler()
  {
    return m_Handler;
  }

  /**
   * Queues at the back of the main queue, so idle work runs after pending UI messages; it re-posts
   * itself while native OnIdlePrioTime returns true.
   */
  public void NeedIdlePrioTime()
  {
    m_Handler.post(m_runIdle);
  }

  /**
   * Queues at the front, so native high-priority work runs before anything already waiting; it
   * repeats while OnHighPrioTime returns true.
   */
  public void NeedHighPrioTime()
  {
    m_Handler.postAtFrontOfQueue(m_runHigh);
  }

  /**
   * The heartbeat gives native code a high and an idle slice on each tick, and queues follow-up
   * runs for each slice that asks for more.
   */
  Runnable m_runTimer = new Runnable()
  {
    public void run()
    {
      if (OnHighPrioTime())
        NeedHighPrioTime();
      if (OnIdlePrioTime())
        NeedIdlePrioTime();
      // Re-posting here keeps the 50 ms cycle going; only removing m_runTimer from the handler
      // ends it.
      m_Handler.postDelayed(m_runTimer, 50);
    }
  };
  Runnable m_runIdle = new Runnable()
  {
    public void run()
    {
      if (OnIdlePrioTime())
        NeedIdlePrioTime();
    }
  };
  Runnable m_runHigh = new Runnable()
  {
    public void run()
    {
      if (OnHighPrioTime())
        NeedHighPrioTime();
    }
  };

  /**
   * Set by OnStartQuit; nothing in this class reads it.
   */
  public boolean m_bQuitStarted = false;
  public MainService m_MainService;
  /**
   * The WiFi, multicast and wake locks are created lazily by SetExecState, tagged with the tag of
   * the first call that needs them, and released in PreTerminate.
   */
  WifiManager.WifiLock m_WifiLock;
  WifiManager.MulticastLock m_MultiLock;
  PowerManager.WakeLock m_WakeLock;
  /**
   * These flags record whether each lock is currently held, so SetExecState acquires or releases
   * only on a change and never acquires twice.
   */
  boolean m_bHasWifiLocked = false;
  boolean m_bHasMultiLocked = false;
  boolean m_bHasLocked = false;
  boolean m_bHasScreenLocked = false;
  /**
   * Incremented by RegisterMainActivity; unregistering stops at zero, so an extra unregister
   * cannot drive it negative.
   */
  int m_nMainAcitivtyCount = 0;
  /**
   * Counts service registrations the same way; m_MainService keeps only the most recently
   * registered instance.
   */
  int m_nMainServiceCount = 0;

  /**
   * Stops the heartbeat and any queued priority runs so native time callbacks stop; OnFinalQuit
   * removes the same runnables without touching the flag.
   */
  public void OnStartQuit()
  {
    m_bQuitStarted = true;
    m_Handler.removeCallbacks(m_runTimer);
    m_Handler.removeCallbacks(m_runHigh);
    m_Handler.removeCallbacks(m_runIdle);
  }

  public void OnFinalQuit()
  {
    m_Handler.removeCallbacks(m_runTimer);
    m_Handler.removeCallbacks(m_runHigh);
    m_Handler.removeCallbacks(m_runIdle);
  }

  /**
   * Runs when the class loads, before onCreate, so the native methods are bound by the time
   * onCreate calls OnAppCreated.
   */
  static
  {
    System.loadLibrary("native-lib");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.i("ma", "app onCreate");
    // The callback returns false, so plain messages get default handling; only posted runnables do
    // work here.
    m_Handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
      public boolean handleMessage(Message msg)
      {
        return false;
      }
    });
    m_Handler.postDelayed(m_runTimer, 50);
    // Replaces the process-wide handler for uncaught exceptions, so a crash on any thread logs the
    // exception and passes a formatted trace to native code.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(final Thread thread, final Throwable ex)
      {
        Log.e("error", ex.toString());
        OnUnhandledJavaException(ParseException(ex));
      }
    });
    // Native startup runs last, once the handler exists and the first heartbeat is queued.
    OnAppCreated();
  }

  public native void OnAppCreated();

  public native boolean OnHighPrioTime();

  public native boolean OnIdlePrioTime();

  /**
   * Called from onTrimMemory for every trim level; the level is not passed to native code.
   */
  public native void TrimAppMemory();

  /**
   * Builds the exception line and its full printed stack, which includes any cause chain. It then
   * adds the direct cause line again, with its frames indented by four spaces, and separates the
   * parts with blank lines.
   */
  String ParseException(Throwable e)
  {
    String szTrace = e.toString() + "\n";
    Writer writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    szTrace += writer.toString();
    szTrace += "\n\n";
    Throwable c = e.getCause();
    if (null != c)
    {
      szTrace += c.toString() + "\n\n";
      StackTraceElement[] lst = c.getStackTrace();
      for (int i = 0; i < lst.length; i++)
      {
        szTrace += "    " + lst[i].toString() + "\n";
      }
    }
    szTrace += "\n\n";
    return szTrace;
  }

  public native void OnUnhandledJavaException(String szTrace);

  /**
   * Releases each lock only if it is held, clears the held flags, and tears down and drops the
   * registered service. It then blocks the calling thread for 80 ms; an interrupt ends the wait
   * early and is ignored.
   */
  public void PreTerminate()
  {
    Log.i("ma", "PreTerminate");
    if (null != m_WakeLock && m_WakeLock.isHeld())
      m_WakeLock.release();
    if (null != m_WifiLock && m_WifiLock.isHeld())
      m_WifiLock.release();
    if (null != m_MultiLock && m_MultiLock.isHeld())
      m_MultiLock.release();
    m_bHasLocked = false;
    m_bHasWifiLocked = false;
    m_bHasMultiLocked = false;
    if (null != m_MainService)
    {
      m_MainService.DoDestroy();
      // release the service reference
      m_MainService = null;
    }
    try
    {
      Thread.sleep(80);
    }
    catch (InterruptedException e)
    {
    }
  }

  @Override
  public void onTerminate()
  {
    Log.i("ma", "app onTerminate");
    super.onTerminate();
  }

  @Override
  public void onConfigurationChanged(Configuration config)
  {
    Log.i("ma", "app onConfigurationChanged");
    super.onConfigurationChanged(config);
  }

  @Override
  public void onTrimMemory(int level)
  {
    TrimAppMemory();
    super.onTrimMemory(level);
  }

  @Override
  public void onLowMemory()
  {
    // this is called while the OS is low on memory
    super.onLowMemory();
  }

  static int GetAndroidVersionInfo()
  {
    return Build.VERSION.SDK_INT;
  }

  /**
   * The wake lock is needed when any of the three flags is true, while the WiFi and multicast
   * locks follow bNeedInternet alone. Example: (false, true, false) acquires all three locks; a
   * later (false, false, false) releases all three, and (false, false, true) keeps only the wake
   * lock.
   */
  public void SetExecState(boolean bHighPrio, boolean bNeedInternet, boolean bNeedScreen, String szTag)
  {
    boolean bKeepRunning = bHighPrio;
    boolean bUnlimitedWiFi = bNeedInternet;
    boolean bKeepScreen = bNeedScreen;
    bKeepRunning |= bKeepScreen;
    bKeepRunning |= bUnlimitedWiFi;
    if (null == m_WifiLock && bUnlimitedWiFi)
    {
      int nType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
      m_WifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(nType, szTag);
    }
    if (null == m_MultiLock && bUnlimitedWiFi)
    {
      m_MultiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock(szTag);
    }
    if (null == m_WakeLock && bKeepRunning)
    {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      int nType = PowerManager.PARTIAL_WAKE_LOCK;
      m_WakeLock = pm.newWakeLock(nType, szTag);
    }
    // Only a change in need acquires or releases, so repeating the same flags does nothing and
    // each lock is held at most once.
    if (m_bHasLocked != bKeepRunning)
    {
      if (bKeepRunning)
      {
        m_bHasLocked = true;
        m_WakeLock.acquire();
      }
      else
      {
        m_WakeLock.release();
        m_bHasLocked = false;
      }
    }
    if (m_bHasWifiLocked != bUnlimitedWiFi)
    {
      if (bUnlimitedWiFi)
      {
        m_bHasWifiLocked = true;
        m_WifiLock.acquire();
      }
      else
      {
        m_WifiLock.release();
        m_bHasWifiLocked = false;
      }
    }
    if (m_bHasMultiLocked != bUnlimitedWiFi)
    {
      if (bUnlimitedWiFi)
      {
        m_bHasMultiLocked = true;
        m_MultiLock.acquire();
      }
      else
      {
        m_MultiLock.release();
        m_bHasMultiLocked = false;
      }
    }
    Log.d("mainapp", "SetExecState: sys=" + bHighPrio + " net=" + bNeedInternet + " scr=" + bNeedScreen);
  }


  /**
   * The activity and service counters only say whether at least one instance is registered;
   * CheckFor... returns true while the count is above zero.
   */
  public void UnregisterMainActivity()
  {
    if (m_nMainAcitivtyCount > 0)
      m_nMainAcitivtyCount--;
  }

  public void RegisterMainActivity()
  {
    m_nMainAcitivtyCount++;
  }

  public boolean CheckForMainActivity()
  {
    return m_nMainAcitivtyCount > 0;
  }

  /**
   * Clears the service reference even if another instance is still counted.
   */
  public void UnregisterMainService()
  {
    m_MainService = null;
    if (m_nMainServiceCount > 0)
      m_nMainServiceCount--;
  }

  public void RegisterMainService(MainService svc)
  {
    m_nMainServiceCount++;
    m_MainService = svc;
  }

  public boolean CheckForMainService()
  {
    return m_nMainServiceCount > 0;
  }


  /**
   * Collects, as text, the gateways of default routes on the active network. A missing service,
   * network or link properties gives an empty list. Routes without a gateway are skipped, and any
   * exception returns what was collected so far.
   */
  public ArrayList<String> GetDefaultGateways()
  {
    ArrayList<String> lst = new ArrayList<String>();
    try
    {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (null == cm)
        return lst;
      Network nw = cm.getActiveNetwork();
      if (null == nw)
        return lst;
      LinkProperties lp = cm.getLinkProperties(nw);
      if (null == lp)
        return lst;
      List<RouteInfo> routes = lp.getRoutes();
      Iterator<RouteInfo> iterator = routes.iterator();
      while (iterator.hasNext())
      {
        RouteInfo ri = iterator.next();
        if (!ri.isDefaultRoute())
          continue;
        InetAddress ia = ri.getGateway();
        if (null == ia)
          continue;
        String sz = ia.getHostAddress();
        lst.add(sz);
      }
    }
    catch(Exception ex)
    {
    }
    return lst;
  }
  
  /**
   * Returns a flat list: for each interface that is up, its name, then its addresses, then "" as a
   * terminator. Example: wlan0 with two addresses gives "wlan0", addr1, addr2, "". Interfaces that
   * are down add nothing, and an exception returns the partial list.
   */
  public ArrayList<String> EnumNetworkInterfaces()
  {
    ArrayList<String> lst = new ArrayList<String>();
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        NetworkInterface iface = interfaces.nextElement();
        if (!iface.isUp())
          continue;
        lst.add(iface.getName());
        Enumeration<InetAddress> aaddr = iface.getInetAddresses();
        while (aaddr.hasMoreElements())
        {
          InetAddress sz = aaddr.nextElement();
          lst.add(sz.getHostAddress());
        }
        lst.add("");  //end of addresses
      }
    }
    catch(Exception ex)
    {
    }
    return lst;
  }
    
  /**
   * Maps an address string to an OS interface index. It searches the active network first and then
   * all networks, which include the active one again. Matching is case-insensitive on the host
   * address text, so "FE80::1" matches "fe80::1". No match, an unknown interface name or any
   * exception gives 0.
   */
  public int InterfaceIPV6AddrToID(String sz)
  {
    try
    {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      Network nw = cm.getActiveNetwork();
      if (null == nw)
        return 0;
      LinkProperties prop = cm.getLinkProperties(nw);
      if (null == prop)
        return 0;
      List<LinkAddress> lla = prop.getLinkAddresses();
      for (LinkAddress la: lla)
      {
        InetAddress ia = la.getAddress();
        String szIp = ia.getHostAddress();  
        if (szIp.equalsIgnoreCase(sz))  
        {
          String szDev = prop.getInterfaceName();
          NetworkInterface ni = NetworkInterface.getByName(szDev);
          if(null != ni)
             return ni.getIndex();
          // The first matching address decides the result; returning 0 here means no other network
          // is tried.
          return 0;
        }
      }    
    // check other networks as well
      Network[] anw = cm.getAllNetworks();
      for (Network nnw: anw)
      {
        prop = cm.getLinkProperties(nnw);
        if (null == prop)
          continue;
        lla = prop.getLinkAddresses();
        for (LinkAddress la: lla)
        {
          InetAddress ia = la.getAddress();
          String szIp = ia.getHostAddress();  
          if (szIp.equalsIgnoreCase(sz))  
          {
            String szDev = prop.getInterfaceName();
            NetworkInterface ni = NetworkInterface.getByName(szDev);
            if(null != ni)
               return ni.getIndex();
            return 0;
          }
        }  
      }
    }
    catch(Exception ex)
    {
    }
    return 0;
  }
  
  // Storage Access Framework file functions
  public int SAFTestPath(String szURI)
  {
    Cursor cr = null;
    String szMime = null;
    try
    {
      cr = getContentResolver().query(Uri.parse(szURI),
        new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE},
        null, null, null);
      if (null != cr)
      {
        // Only the first row is read; the URI names a single document.
        if (cr.moveToNext())
        {
          szMime = cr.getString(0);
        }
      }
    }
    catch (SecurityException sx)
    {
      return 1;
    }
    catch (Exception ex)
    {
    }
    // Closing after the try means the cursor is also closed when a non-security exception ended
    // the read early.
    if (null != cr)
    {
      try
      {
        cr.close();
      }
      catch (RuntimeException e)
      {
        throw e; // Re-throw unexpected RuntimeException.
      }
      catch (Exception ex)
      {
      }
    }
    if (null == szMime)
      return 2;
    return 0;
  }
  
  /**
   * Runs the same lookup as SAFTestPath but returns the MIME String itself on success, or an
   * Integer 1 or 2 on failure, so callers must check the runtime type.
   */
  public Object SAFGetMime(String szURI)
  {
    Cursor cr = null;
    String szMime = null;
    try
    {
      cr = getContentResolver().query(Uri.parse(szURI),
        new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE},
        null, null, null);
      if (null != cr)
      {
        if (cr.moveToNext())
        {
          szMime = cr.getString(0);
        }
      }
    }
    catch (SecurityException sx)
    {
      return new Integer(1);
    }
    catch (Exception ex)
    {
    }
    if (null != cr)
    {
      try
      {
        cr.close();
      }
      catch (RuntimeException e)
      {
        throw e; // Re-throw unexpected RuntimeException.
      }
      catch (Exception ex)
      {
      }
    }
    if (null == szMime)
      return new Integer(2);
    return szMime;
  }

  /**
   * On success returns [mime String, size Long, modified Long, flags Long] in the projection's
   * order; otherwise Integer 1 for security or 2.
   */
  public Object SAFGetInfo(String szURI)
  {
    Cursor cr = null;
    ArrayList<Object> lst = null;
    try
    {
      cr = getContentResolver().query(Uri.parse(szURI),
        new String[]
        { DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_FLAGS },
        null, null, null);
      lst = new ArrayList<Object>();
      if (null != cr)
      {
        if (cr.moveToNext())
        {
          lst.add(cr.getString(0));
          lst.add(new Long(cr.getLong(1)));
          lst.add(new Long(cr.getLong(2)));
          lst.add(new Long(cr.getLong(3)));
        }
      }
    }
    catch (SecurityException sx)
    {
      return new Integer(1);
    }
    catch (Exception ex)
    {
    }
    if (null != cr)
    {
      try
      {
        cr.close();
      }
      catch (RuntimeException e)
      {
        throw e; // Re-throw unexpected RuntimeException.
      }
      catch (Exception ex)
      {
      }
    }
    // Checking the size catches the missing-row case and the case where an exception left lst null
    // or partly filled.
    if (null == lst || lst.size() < 4)
      return new Integer(2);
    return lst;
  }

  /**
   * Returns 0 on success and also for unexpected exceptions, 2 for a missing parent or bad
   * argument, and 1 when access is denied; SAFRemove, SAFRename and SAFMove use the same codes.
   */
  public int SAFCreateDirectory(String szUri, String szName)
  {
    int nResult = 0;
    try
    {
      DocumentsContract.createDocument(getContentResolver(), Uri.parse(szUri), DocumentsContract.Document.MIME_TYPE_DIR, szName);
    }
    catch (FileNotFoundException f)
    {
      nResult = 2;
    }
    catch (IllegalArgumentException f)
    {
      nResult = 2;
    }
    catch (SecurityException s)
    {
      nResult = 1;
    }
    catch (Exception ex)
    {
      nResult = 0;
    }
    return nResult;
  }

  /**
   * Returns 1 only when no activity can handle the URL; any other failure returns 0, the same as
   * success.
   */
  public int LaunchURL(String szURL)
  {
    int nResult = 0;
    try
    {
      final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
      // Started from the application context, so it needs a new task.
      i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    }
    catch (ActivityNotFoundException ex)
    {
      Log.d(TAG, "LaunchURL: ex "+ex);
      nResult = 1;
    }
    catch (Exception ex)
    {
    }
    return nResult;
  }

  public int SAFRemove(String szUri)
  {
    int nResult = 0;
    try
    {
      DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(szUri));
    }
    catch (FileNotFoundException f)
    {
      nResult = 2;
    }
    catch (IllegalArgumentException f)
    {
      nResult = 2;
    }
    catch (SecurityException s)
    {
      nResult = 1;
    }
    catch (Exception ex)
    {
      nResult = 0;
    }
    return nResult;
  }

  public int SAFRename(String szUri, String szNewName)
  {
    int nResult = 0;
    try
    {
      DocumentsContract.renameDocument(getContentResolver(), Uri.parse(szUri), szNewName);
    }
    catch (FileNotFoundException f)
    {
      nResult = 2;
    }
    catch (IllegalArgumentException f)
    {
      nResult = 2;
    }
    catch (SecurityException s)
    {
      nResult = 1;
    }
    catch (Exception ex)
    {
      nResult = 0;
    }
    return nResult;
  }

  /**
   * Moves the document from the szSrcLoc parent to the szDstLoc parent; every failure branch logs
   * the exception before setting its code.
   */
  public int SAFMove(String szUri, String szSrcLoc, String szDstLoc)
  {
    Log.d(TAG, "SAFMove: \nsrcfp: "+szUri+"\nsrcloc: "+szSrcLoc+"\ndstloc: "+szDstLoc);
    int nResult = 0;
    try
    {
      DocumentsContract.moveDocument(getContentResolver(), Uri.parse(szUri), Uri.parse(szSrcLoc), Uri.parse(szDstLoc));
    }
    catch (FileNotFoundException f)
    {
      Log.d(TAG, "SAFMove: FileNotFoundException exception: "+f);
      nResult = 2;
    }
    catch (IllegalArgumentException f)
    {
      Log.d(TAG, "SAFMove: IllegalArgumentException exception: "+f);
      nResult = 2;
    }
    catch (SecurityException s)
    {
      Log.d(TAG, "SAFMove: SecurityException exception: "+s);
      nResult = 1;
    }
    catch (Exception ex)
    {
      Log.d(TAG, "SAFMove: other exception: "+ex);
      nResult = 0;
    }
    return nResult;
  }

  
  // returns the cursor on success, otherwise an Integer error code
  public Object OpenSAFDirectory(String szExtURI, boolean bFull)
  {
    try
    {
      // The full projection puts id, MIME, size and modified time at indexes 0 to 3, which
      // GetSAFDirectoryFilesFull reads by position. A returned cursor belongs to the caller and
      // must go to CloseSAFDirectory.
      Cursor cr = getContentResolver().query(Uri.parse(szExtURI),
        bFull
          ? new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED}
          : new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
        null, null, null);
      if (null != cr)
        return cr;
    }
    catch (SecurityException sx)
    {
      return new Integer(1);
    }
    catch (Exception ex)
    {
    }
    // A null cursor or any non-security exception gives 2.
    return new Integer(2);
  }

  // stops when nLimit reached
  public ArrayList<String> GetSAFDirectoryFiles(Cursor cr, int nLimit, boolean bShowHidden)
  {
    // Takes the name after the last '/', or after the last ':' if there is no '/'. Hidden names,
    // "." and "..", and ids without a name are skipped. Example: "primary:Music/.." is skipped,
    // and "primary:Music/.nomedia" is kept only with bShowHidden. nLimit counts only added
    // entries, and the cursor keeps its position, so the next call continues the listing where
    // this one stopped.
    ArrayList<String> lstFiles = new ArrayList<String>();
    while ((nLimit > 0) && cr.moveToNext())
    {
      String szID = cr.getString(0);
      if (szID.isEmpty())
        continue;
      int nCut = szID.lastIndexOf('/');
      if (nCut < 0)
        nCut = szID.lastIndexOf(':');
      if (nCut < 0)
        continue;   // invalid content
      if( nCut + 1 >= szID.length())
        continue;   // invalid content
      if( szID.charAt(nCut + 1) == '.')
      {
        if (!bShowHidden)
          continue;                                                      // skip hidden and pending files
        if( nCut + 2 >= szID.length())
          continue;   // invalid content
        if( szID.charAt(nCut + 2) == '.')
        {
          if( nCut + 3 >= szID.length())
            continue;   // invalid content
        }
      }

      lstFiles.add(szID);
      nLimit--;
    }
    return lstFiles;
  }

  public ArrayList<Object> GetSAFDirectoryFilesFull(Cursor cr, int nLimit, boolean bShowHidden)
  {
    // Appends four entries per file (id, MIME, size, modified), so callers read the result in
    // strides of four. The cursor must come from OpenSAFDirectory with bFull set, or the column
    // reads past index 0 fail.
    ArrayList<Object> lstFiles = new ArrayList<Object>();
    while ((nLimit > 0) && cr.moveToNext())
    {
      String szID = cr.getString(0);
      if (szID.isEmpty())
        continue;
      int nCut = szID.lastIndexOf('/');
      if (nCut < 0)
        nCut = szID.lastIndexOf(':');
      if (nCut < 0)
        continue;   // invalid content
      if( nCut + 1 >= szID.length())
        continue;   // invalid content
      if( szID.charAt(nCut + 1) == '.')
      {
        if (!bShowHidden)
          continue;                                                      // skip hidden and pending files
        if( nCut + 2 >= szID.length())
          continue;   // invalid content
        if( szID.charAt(nCut + 2) == '.')
        {
          if( nCut + 3 >= szID.length())
            continue;   // invalid content
        }
      }
      lstFiles.add(szID);
      lstFiles.add(cr.getString(1));
      lstFiles.add(new Long(cr.getLong(2)));
      lstFiles.add(new Long(cr.getLong(3)));      
      nLimit--;
    }
    return lstFiles;
  }

  public void CloseSAFDirectory(Cursor cr)
  {
    try
    {
      // Close errors that are not runtime exceptions are ignored; runtime ones propagate.
      cr.close();
    }
    catch (RuntimeException e)
    {
      throw e; // Re-throw unexpected RuntimeException.
    }
    catch (Exception ex)
    {
    }
  }

  // retained persistent uri permission listeners
  public int SAFGetRetainedPermsLimit()
  {
    // The limit depends on SDK level: 512 from 30 up and 128 below.
    if( Build.VERSION.SDK_INT >= 30)
      return 512;
    if( Build.VERSION.SDK_INT == 29)
      return 128;
    return 128;
    
  }
  
  /**
   * Lists every persisted grant's URI; unlike its neighbours, it does not catch exceptions.
   */
  public ArrayList<String> SAFGetRetainedPerms()
  {
    ArrayList<String> lst = new ArrayList<String>();
    List<UriPermission> lup = getContentResolver().getPersistedUriPermissions();
    Iterator<UriPermission> it = lup.iterator();
    while(it.hasNext())
    {
      UriPermission u = it.next();
      lst.add(u.getUri().toString());
    }
    return lst;
  }
  public void SAFAddRetainedPerm(String szURI)
  {
    try
    {
      // Asks for both read and write persistence; a failure, such as a URI granted without
      // persistable rights, is only logged.
      getContentResolver().takePersistableUriPermission(Uri.parse(szURI),
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    catch (Exception ex)
    {
      Log.d(TAG, "SAFAddRetainedPerm exception"+ex.toString());
    }
  }
  public void SAFRemoveRetainedPerm(String szURI)
  {
    try
    {
      // Releasing is also best-effort; errors are ignored.
      getContentResolver().releasePersistableUriPermission(Uri.parse(szURI), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    catch (Exception ex)
    {
    }
  }
  
  // change notifications are delivered through the application handler
  public Object ObserveSAFContent(String szExtURI, long pCallback)
  {
    // Because the observer is built on GetHandler, the callbacks run on the main thread and
    // OnSAFContentChanged is always called there. pCallback is passed back to native code
    // unchanged, and the returned observer is the handle that UnobserveSAFContent needs.
    ContentObserver cto = new ContentObserver(GetHandler())
    {
      @Override
      public boolean deliverSelfNotifications()
      { return true; }
      @Override
      public void onChange(boolean bSelfChange)
      {
        // The overload without a URI reports the observed URI itself.
        OnSAFContentChanged(szExtURI, pCallback);
      }
      @Override
      public void onChange(boolean bSelfChange, Uri u)
      {
        OnSAFContentChanged(u.toString(), pCallback);
      }
      @Override
      public void onChange(boolean bSelfChange, Uri u, int flags)
      {
        OnSAFContentChanged(u.toString(), pCallback);
      }
      @Override
      public void onChange(boolean bSelfChange, Collection<Uri> cu, int flags)
      {
        // The collection overload reports each changed URI in a separate native call.
        Iterator<Uri> it = cu.iterator();
        while(it.hasNext())
        {
          OnSAFContentChanged(it.next().toString(), pCallback);
        }
      }
    };
    // Descendants are included, so changes anywhere under a tree URI are reported.
    getContentResolver().registerContentObserver(Uri.parse(szExtURI), true, cto);
    return cto;
  }

  public void UnobserveSAFContent(Object o)
  {
    ContentObserver cto = (ContentObserver)o;
    if(null != cto)
      getContentResolver().unregisterContentObserver(cto);
  }

  // returns the detached fd, or an error code in the low bits with bit 32 set
  public long OpenSAFContent(String szDataURI, String szParent, String szName, String szMIME, int ifMode, int ifFile)
  {
    // Returns a detached descriptor, which the caller then owns and must close. Errors are the
    // code plus 2^32, so a missing document gives 0x100000002, and the caller separates the two
    // cases by testing bit 32.
    Uri u = Uri.parse(szDataURI);
    // The existence check runs only when 0x40 or 0x80 is set; reading the MIME type serves as the
    // test.
    if(0 != (ifMode & 0xC0))  // create or exclusive flags set
    {
      String szMime = null; 
      Cursor cr = null;
      try
      {
        cr = getContentResolver().query(u, 
        new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE},
        null, null, null);
        if (null != cr)
        {
          if (cr.moveToNext())
          {
            szMime = cr.getString(0);
          }
        }
      }
      catch (SecurityException sx)
      {
        Log.d(TAG, "OpenSAFContent: gcr query sx: "+sx);
        return 1 + 0x100000000L;
      }
      catch (Exception ex)
      {
        Log.d(TAG, "OpenSAFContent: gcr query ex: "+ex);
      }
      if (null != cr)
      {
        try
        {
          cr.close();
        }
        catch (RuntimeException e)
        {
          throw e; // Re-throw unexpected RuntimeException.
        }
        catch (Exception ex)
        {
          ; // ignore
        }
      }
      // A missing document without 0x40 returns code 2. With 0x40, a generic binary document named
      // szName is created under szParent. The open below still uses szDataURI, not the URI that
      // creation returns, so szDataURI must name the document that creation produces.
      if (null == szMime || szMime.isEmpty())
      {
        // doesn't exist, create it
        if(0 == (ifMode & 0x40))
        {
          return 2 + 0x100000000L;   //say doesn't exist
        }
        try
        {
          // file doesn't exist, try to create it
          DocumentsContract.createDocument(getContentResolver(), Uri.parse(szParent), "application/octet-stream", szName);
        }
        catch (FileNotFoundException f)
        {            
          return 2 + 0x100000000L;
        }
        catch (IllegalArgumentException f)
        {            
          return 2 + 0x100000000L;
        }
        catch (SecurityException s)
        {
          // not accessible
          return 1 + 0x100000000L;
        }
        catch (Exception ex)
        {
        }
      }
      else
      {
        // exists
        if (szMime.equals(DocumentsContract.Document.MIME_TYPE_DIR))
        {
          // An existing directory returns 21; an existing file returns 17 when 0x80 is set and
          // otherwise is opened.
          return 21 + 0x100000000L;
        }
        // already exists, and exclusive creation was requested
        if(0 != (ifMode & 0x80))
        {
          return 17 + 0x100000000L;
        }
      }
    }
    // Maps mode bits to a descriptor mode: 0x2 gives read-write, otherwise 0x1 gives write-only,
    // otherwise read-only, and 0x1000 adds truncation to either write mode. Example: 0x1002 gives
    // "rwt", and 0x3 gives "rw" because 0x2 is checked first.
    String sMode = "";
    // "rw" (read-write) mode
    if( 0 != (ifMode & 0x2))
    {
      if( 0 != (ifMode & 0x1000/*OPEN_TRUNC*/))
        sMode = "rwt";
      else
        sMode = "rw";
    }
    // "w" (write-only) mode
    else if( 0 != (ifMode & 0x1))
    {
      if( 0 != (ifMode & 0x1000/*OPEN_TRUNC*/))
        sMode = "wt";
      else
        sMode = "w";
    }
    else
      sMode = "r";        // or ifMode is 0x0 for "r" (read-only) mode
    ParcelFileDescriptor pfd = null;
    try
    {
      // Any failure here returns 2, except a SecurityException, which returns 1.
      pfd = getContentResolver().openFileDescriptor(Uri.parse(szDataURI), sMode);
    }
    catch (FileNotFoundException f)
    {            
      return 2 + 0x100000000L;
    }
    catch (IllegalArgumentException f)
    {            
      return 2 + 0x100000000L;
    }
    catch (SecurityException s)
    {
      // not accessible
      return 1 + 0x100000000L;
    }
    catch (Exception ex)
    {
      Log.d(TAG, "OpenSAFContent: end ex: "+ex);
      return 2 + 0x100000000L;
    }
    // return the fd
    return pfd.detachFd();
  }

  public CharSequence GetDataDir()
  {
    return getFilesDir().getAbsolutePath();
  }

  public int GetDPI()
  {
    return getResources().getDisplayMetrics().densityDpi;
  }

  public int GetMinFlingPixelsPerSec()
  {
    return ViewConfiguration.get(this).getScaledMinimumFlingVelocity();
  }

  public int GetMaxFlingPixelsPerSec()
  {
    return ViewConfiguration.get(this).getScaledMaximumFlingVelocity();
  }

  public int GetDoubleClickMS()
  {
    return ViewConfiguration.getDoubleTapTimeout();
  }

  /**
   * A fixed 40 ms lower bound, not read from the platform.
   */
  public int GetDoubleClickMinMS()
  {
    return 40;
  }

  public int GetLongClickMS()
  {
    return ViewConfiguration.getLongPressTimeout();
  }

  public int GetTouchSlop()
  {
    return ViewConfiguration.get(this).getScaledTouchSlop();
  }

  /**
   * Reads the separator from the default locale's symbols at call time, e.g. "." in English
   * locales and "," in German ones.
   */
  public String GetLocaleDecimalChar()
  {
    DecimalFormat df = new DecimalFormat("#,###.##");
    df.setDecimalSeparatorAlwaysShown(true);
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    return Character.toString(dfs.getDecimalSeparator());
  }

  /**
   * Gives the grouping character from the same locale symbols, e.g. "," in English locales and "."
   * in German ones.
   */
  public String GetLocaleSeparatorChar()
  {
    DecimalFormat df = new DecimalFormat("#,###.##");
    df.setDecimalSeparatorAlwaysShown(true);
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    return Character.toString(dfs.getGroupingSeparator());
  }

  /**
   * Plays the bytes from memory through a MediaDataSource over pData, so no file is needed.
   * prepare runs synchronously on the calling thread, and a failure there leaves the unstarted
   * player in m_MP.
   */
  public void PlaySoundBuffer(byte[] pData)
  {
    if (null != m_MP)
    {
      m_MP.stop();
      m_MP.release();
      m_MP = null;
    }
    MediaDataSource mdpp = new MediaDataSource()
    {
      @Override
      public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
      {
        // Reads past the end report -1, which ends the stream; reads that cross the end are cut
        // short. Example: with 1000 bytes, position 900 and size 200, 100 bytes are copied and 100
        // is returned.
        if (position >= pData.length)
          return -1;
        if (size + position > pData.length)
          size = (int) (pData.length - position);
        System.arraycopy(pData, (int) position, buffer, offset, size);
        return size;
      }

      @Override
      public long getSize() throws IOException
      {
        return pData.length;
      }

      @Override
      public void close() throws IOException
      {
      }
    };
    m_MP = new MediaPlayer();
    m_MP.setDataSource(mdpp);
    try
    {
      m_MP.prepare();
      m_MP.start();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Called by the observers from ObserveSAFContent with the changed URI and the caller's pCallback
   * value.
   */
  public native void OnSAFContentChanged(String szURI, long pCallback);

}
