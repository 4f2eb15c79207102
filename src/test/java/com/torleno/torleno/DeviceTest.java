/*
 * Calls MainApplication the way the native core does for locks, network facts, device and locale
 * values, sound playback and crash reports. Each answer is checked against Android's own values or
 * Robolectric's shadows. Locks are driven by the three flags of SetExecState. The network tests
 * first shape the active network's LinkProperties through the Links helper and only then ask the
 * application.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.view.ViewConfiguration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 16 to 20: locks, network info, device values, sound and the crash report, as the native core calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    /**
     * Robolectric gives each test a fresh application, so lock state does not carry from one test
     * to the next.
     */
    MainApplication m_App = (MainApplication)RuntimeEnvironment.getApplication();

    @Test
    public void locksAreTakenOnceAndReleasedOnlyOnAChange()
    {
        // The first flag alone takes only the wake lock. Repeating the same call must not stack a
        // second hold that a single release would leave behind.
        m_App.SetExecState(true, false, false, "t");
        m_App.SetExecState(true, false, false, "t");
        assertTrue(m_App.m_WakeLock.isHeld());
        // The second flag takes all three locks: wake, Wi-Fi and multicast.
        m_App.SetExecState(false, true, false, "t");
        assertTrue(m_App.m_WakeLock.isHeld() && m_App.m_WifiLock.isHeld() && m_App.m_MultiLock.isHeld());
        // one release balances the two calls that kept the CPU running
        m_App.SetExecState(false, false, false, "t");
        assertFalse(m_App.m_WakeLock.isHeld() || m_App.m_WifiLock.isHeld() || m_App.m_MultiLock.isHeld());
        // The third flag takes the wake lock without the Wi-Fi lock.
        m_App.SetExecState(false, false, true, "t");
        assertTrue(m_App.m_WakeLock.isHeld());
        assertFalse(m_App.m_WifiLock.isHeld());
    }

    @Test
    public void preTerminateReleasesTheMulticastLockAndALaterReleaseDoesNotThrow()
    {
        m_App.SetExecState(false, true, false, "t");
        // PreTerminate drops the multicast lock while the second flag is still on. The all-false
        // call after it must not throw on the lock that is already released, and the second flag
        // must then take both locks again.
        m_App.PreTerminate();
        assertFalse(m_App.m_MultiLock.isHeld());
        m_App.SetExecState(false, false, false, "t");
        m_App.SetExecState(false, true, false, "t");
        assertTrue(m_App.m_WifiLock.isHeld() && m_App.m_MultiLock.isHeld());
    }

    /**
     * Gives the active network one interface name, one address with a 64-bit prefix and the given
     * routes. It returns the manager so a test can add more networks.
     */
    ConnectivityManager Links(String iface, String addr, RouteInfo... routes) throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager)m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(addr), 64));
        for (RouteInfo r : routes)
            lp.addRoute(r);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        return cm;
    }

    @Test
    public void gatewaysComeFromDefaultRoutesOnly() throws Exception
    {
        Links("eth0", "2001:db8::5",
              new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "eth0", RouteInfo.RTN_UNICAST),
              new RouteInfo(new IpPrefix("198.51.100.0/24"), InetAddress.getByName("192.0.2.9"), "eth0", RouteInfo.RTN_UNICAST),
              new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("2001:db8::1"), "eth0", RouteInfo.RTN_UNICAST));
        assertEquals(Arrays.asList("192.0.2.1", InetAddress.getByName("2001:db8::1").getHostAddress()), m_App.GetDefaultGateways());
    }

    @Test
    public void interfacesThatAreUpEachEndWithAnEmptyEntry() throws Exception
    {
        // The list is flat: an interface name, then its addresses, then an empty string that
        // closes that interface.
        ArrayList<String> lst = m_App.EnumNetworkInterfaces();
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        int i = lst.indexOf(lo.getName());
        assertTrue(i >= 0);
        // end is the first empty entry at or after the loopback name. The sublist between the two
        // therefore holds only loopback's addresses.
        int end = lst.subList(i, lst.size()).indexOf("") + i;
        assertTrue(lst.subList(i + 1, end).contains(InetAddress.getLoopbackAddress().getHostAddress()));
        assertEquals("", lst.get(lst.size() - 1));
    }

    @Test
    public void ipv6AddressGivesItsInterfaceIndex() throws Exception
    {
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        String addr = InetAddress.getByName("fe80::1").getHostAddress();
        // The upper-cased form still finds the loopback index, so the lookup ignores case. An
        // address on no network gives 0.
        ConnectivityManager cm = Links(lo.getName(), "fe80::1");
        assertEquals(lo.getIndex(), m_App.InterfaceIPV6AddrToID(addr.toUpperCase()));
        assertEquals(0, m_App.InterfaceIPV6AddrToID(InetAddress.getByName("fe80::2").getHostAddress()));

        // another network's address is found too
        Network other = ShadowNetwork.newInstance(7);
        // Network 7 is added as a connected Wi-Fi network with its own LinkProperties. Because
        // fe80::2 now resolves, networks besides the active one are searched.
        shadowOf(cm).addNetwork(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(lo.getName());
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::2"), 64));
        shadowOf(cm).setLinkProperties(other, lp);
        assertEquals(lo.getIndex(), m_App.InterfaceIPV6AddrToID(InetAddress.getByName("fe80::2").getHostAddress()));
    }

    @Test
    public void deviceAndLocaleValuesComeFromTheSystem()
    {
        // The data directory is the files directory.
        assertEquals(m_App.getFilesDir().getAbsolutePath(), m_App.GetDataDir().toString());
        // 160 is the default density. Switching the qualifiers to xhdpi must give 320 on the next
        // call, so the value is not kept from the first call.
        assertEquals(160, m_App.GetDPI());
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(320, m_App.GetDPI());
        assertEquals(ViewConfiguration.get(m_App).getScaledTouchSlop(), m_App.GetTouchSlop());
        assertTrue(m_App.GetMinFlingPixelsPerSec() > 0 && m_App.GetMaxFlingPixelsPerSec() > m_App.GetMinFlingPixelsPerSec());
        // The double-click and long-press times come from ViewConfiguration's static timeouts.
        assertEquals(ViewConfiguration.getDoubleTapTimeout(), m_App.GetDoubleClickMS());
        assertEquals(ViewConfiguration.getLongPressTimeout(), m_App.GetLongClickMS());
        assertEquals(Build.VERSION.SDK_INT, MainApplication.GetAndroidVersionInfo());
        // The default locale is process-wide, so the finally restores it for later tests. With
        // GERMANY the characters swap: comma for the decimal and dot for grouping.
        Locale def = Locale.getDefault();
        try
        {
            assertEquals(".", m_App.GetLocaleDecimalChar());
            Locale.setDefault(Locale.GERMANY);
            assertEquals(",", m_App.GetLocaleDecimalChar());
            assertEquals(".", m_App.GetLocaleSeparatorChar());
        }
        finally
        {
            Locale.setDefault(def);
        }
    }

    @Test
    public void eachSoundStopsAndReleasesThePreviousPlayer()
    {
        // The provider gives every data source empty media info, so the shadow player can prepare
        // the in-memory buffer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        m_App.PlaySoundBuffer(new byte[100]);
        MediaPlayer first = m_App.m_MP;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        // A second sound must end and release the first player, leaving only the new one started.
        m_App.PlaySoundBuffer(new byte[10]);
        assertNotSame(first, m_App.m_MP);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(m_App.m_MP).getState());
    }

    @Test
    public void uncaughtExceptionReachesNativeWithItsTrace()
    {
        Throwable ex = new RuntimeException("outer", new IllegalStateException("inner"));
        // The default handler is expected to pass native the exception's text, followed by its
        // trace, which starts with that same text.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
        assertTrue(NativeLog.has("OnUnhandledJavaException java.lang.RuntimeException: outer\njava.lang.RuntimeException: outer"));
        // ParseException includes the cause's Caused by line and sets each exception's text
        // between blank lines, with frames indented by four spaces. The result ends with three
        // newlines.
        String trace = m_App.ParseException(ex);
        assertTrue(trace.contains("Caused by: java.lang.IllegalStateException: inner"));
        assertTrue(trace.contains("\n\njava.lang.IllegalStateException: inner\n\n    com.torleno.torleno.DeviceTest."));
        assertTrue(trace.endsWith("\n\n\n"));
    }
}
