/*
 * Starts MainActivity under Robolectric with window focus and a WidgetWindow that NativeLog fills.
 * It checks that the Java widgets report to the native side through calls found in NativeLog's
 * record and obey the calls the core would make. Tests reach m_Window's children by index, so they
 * depend on the order in which NativeLog.window creates them. Pixel renders the whole decor view
 * to sample drawn colours. Popups are found through Robolectric's latest PopupWindow and unwrapped
 * down to their WidgetWindow.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3, 4, 5, 10 and 21: windows, popups, widgets, the menu view, the clipboard and JniBridge, as the native core drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    MainActivity m_Activity;
    WidgetWindow m_Window;

    @Before
    public void setUp()
    {
        m_Activity = NativeLog.start().windowFocusChanged(true).get();
        m_Window = NativeLog.window(m_Activity);
    }

    int Pixel(int x, int y)
    {
        View root = m_Activity.getWindow().getDecorView();
        // Each call draws the entire decor view into a fresh ARGB bitmap. The alpha byte is masked
        // off, so results compare with 6-digit RGB literals.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp.getPixel(x, y) & 0xffffff;
    }

    @Test
    public void windowIsSizedLaidOutAndPaintedByNativeBeforeItsChildren()
    {
        // Native measured the window and placed it at 0,0 with the size later read back as 320 x
        // 470.
        assertTrue(NativeLog.has("DoMeasureProc 1 320 470") && NativeLog.has("DoAllocProc 1 0 0 320 470"));
        // (1, 28) falls on the window's own background, the same colour getSolidColor returns
        // below with full alpha.
        assertEquals(0xECEFF1, Pixel(1, 28));
        // each kind fills its place, two to a 56 px row, with its colour (the box paints nothing)
        int[] clr = { 0xFFF59D, 0x90CAF9, 0xA5D6A7, 0xB39DDB, 0xFFCC80, 0x80CBC4, 0xF48FB1, 0xBDBDBD };
        for (int i = 0; i < clr.length; i++)
            assertEquals(clr[i], Pixel(i % 2 * 160 + 150, i / 2 * 56 + 50));
        assertEquals(0xE6EE9C, Pixel(150, 6 * 56 + 50));
        assertEquals(0x9FA8DA, Pixel(150, 7 * 56 + 50));
        assertEquals(0xFFECEFF1, m_Window.getSolidColor());

        assertEquals(320, m_Window.GetWindowW());
        assertEquals(470, m_Window.GetWindowH());
        // The inner size is the 320 x 470 window, while the outer width is the whole decor view's.
        // The insets are the activity's own array, not a copy.
        assertEquals(m_Activity.getWindow().getDecorView().getWidth(), m_Window.GetOuterWindowW());
        assertSame(m_Activity.m_anInsets, m_Window.GetInsets());
        long lMetrics = m_Window.GetMetrics();
        m_Window.SetFont("sans-serif", 28, true);
        // Metrics come packed in a long. With the larger bold font, both the whole value and its
        // low 32 bits must grow.
        assertTrue(m_Window.GetMetrics() > lMetrics && (int)m_Window.GetMetrics() > (int)lMetrics);
        // Asking for the metrics of the font just set gives the same packed value.
        assertEquals(m_Window.GetMetrics(), m_Window.GetMetricsForFont("sans-serif", 28, true));
    }

    @Test
    public void buttonClickOpensAPopupThroughJniBridgeAndATouchOutsideClosesIt()
    {
        // Child 1's click goes through JniBridge, and the popup it opens is the latest one
        // Robolectric records.
        m_Window.getChildAt(1).performClick();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        NativeLog.idle(100);
        // The popup's content view wraps a group whose first child is the popup's WidgetWindow.
        WidgetWindow popup = (WidgetWindow)((ViewGroup)((ViewGroup)pw.getContentView()).getChildAt(0)).getChildAt(0);
        assertTrue(popup.IsPopup());
        assertEquals(1, popup.getChildCount());
        assertTrue(popup.getChildAt(0) instanceof WidgetMenuItemButton);
        assertEquals(160, popup.getWidth());
        // Unlike the main window, which shares the activity's insets, a popup reports all-zero
        // insets.
        assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(popup.GetInsets()));
        popup.setTouchModal(false);
        assertFalse(pw.isTouchModal());

        // The widget handle is read first because closing sets it to 0.
        long h = popup.GetWidgetBase().GetIWidget(), t = SystemClock.uptimeMillis();
        View decor = pw.getContentView().getRootView();
        // A down at (-5, -5) is outside the popup. It makes native close the old handle and
        // dismisses the PopupWindow.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -5, -5, 0));
        assertTrue(NativeLog.has("OnClose " + h));
        assertFalse(pw.isShowing());
        assertEquals(0, popup.GetWidgetBase().GetIWidget());
    }

    @Test
    public void eventsOutsideANestedPopupGoToTheEnclosingOneOrCloseIt()
    {
        m_Window.getChildAt(1).performClick();
        PopupWindow pwA = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WidgetWindow a = (WidgetWindow)((ViewGroup)((ViewGroup)pwA.getContentView()).getChildAt(0)).getChildAt(0);
        // b is a second popup with id 77 whose parent is a, so both share a's outermost popup
        // parent.
        WidgetWindow b = new WidgetWindow(a.GetContainer(), 77, a);
        b.Popup(0, 0, 0, 0, true);
        NativeLog.idle(100);
        assertSame(a.GetOutermostPopupParent(), b.GetOutermostPopupParent());
        int[] la = new int[2], lb = new int[2];
        a.getLocationOnScreen(la);
        b.m_Layout.getLocationOnScreen(lb);
        // Translates point (150, 10) of a into b's layout coordinates: a's screen position plus
        // the offset, minus b's screen position.
        int x = la[0] + 150 - lb[0], y = la[1] + 10 - lb[1];
        long t = SystemClock.uptimeMillis();

        MotionEvent wheel = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, x, y, 0);
        wheel.setSource(InputDevice.SOURCE_MOUSE);
        b.m_Layout.dispatchGenericMotionEvent(wheel);
        // A wheel event over a's area goes to a's widget even though b received it.
        assertTrue(NativeLog.has("OnScrollEvent " + a.GetWidgetBase().GetIWidget()));
        // A down inside a is taken (true) and forwarded as a motion event, and nothing closes.
        assertTrue(b.ProcessInterceptedMotionEvent(b.m_Layout, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0), false));
        assertTrue(NativeLog.has("OnMotionEvent"));
        assertFalse(NativeLog.has("OnClose"));
        // A down at (5, 5) of b's layout is not taken, so the method returns false.
        assertFalse(b.ProcessInterceptedMotionEvent(b.m_Layout, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0), false));
        // 1000 px to the right is outside both popups, so b, id 77, is closed.
        b.ProcessInterceptedMotionEvent(b.m_Layout, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 1000, y, 0), false);
        assertTrue(NativeLog.has("OnClose 77"));
    }

    /**
     * Builds a move with nPointers pointers, id i at (10 + i, 5), plus nHistory batched samples at
     * the same coordinates. The total sample count is nHistory + 1.
     */
    static MotionEvent Touch(int nPointers, int nHistory)
    {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[nPointers];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[nPointers];
        for (int i = 0; i < nPointers; i++)
        {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = 10 + i;
            pc[i].y = 5;
        }
        // Here 1, 1 are the x and y precision, and the source is the touchscreen.
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, nPointers, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        for (int h = 0; h < nHistory; h++)
            ev.addBatch(h + 1, pc, 0);
        return ev;
    }

    @Test
    public void widgetsForwardFocusKeysTouchesAndScrollsToNative()
    {
        WidgetScope scope = (WidgetScope)m_Window.getChildAt(3);
        WidgetSlider slider = (WidgetSlider)m_Window.getChildAt(4);
        assertTrue(scope.requestFocus());
        // The log gives the scope id 5 and, after the move, the slider id 6.
        assertTrue(NativeLog.has("OnFocusIn 5"));
        slider.requestFocus();
        assertTrue(NativeLog.has("OnFocusOut 5") && NativeLog.has("OnFocusIn 6"));
        // Shift with KEYCODE_A (29) makes the character "A" that native receives.
        slider.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 2, KeyEvent.META_SHIFT_ON));
        assertTrue(NativeLog.has("OnKeyEvent 6 1 29 \"A\" 1 0 0 1"));
        // A key event carrying the characters "ab" is not handled.
        assertFalse(slider.GetWidgetBase().HandleKeyEvent(new KeyEvent(0, "ab", 0, 0)));

        // pointers are capped at 5, samples at 100, and history is sent only with detailed moves
        scope.dispatchTouchEvent(Touch(6, 150));
        // Six pointers become 5. Without detailed moves, the 150 history samples are dropped,
        // leaving 1.
        assertTrue(NativeLog.has("OnMotionEvent 5 action=2 pointers=5 samples=1 x=10 y=5"));
        scope.GetWidgetBase().SetWantDetailedMouseMoves(true);
        scope.dispatchTouchEvent(Touch(6, 150));
        // With detailed moves, the 151 samples are cut to 100.
        assertTrue(NativeLog.has("OnMotionEvent 5 action=2 pointers=5 samples=100 x=10 y=5"));
        scope.dispatchTouchEvent(Touch(2, 3));
        // Three history samples plus the current one make 4, and 2 pointers are under the cap.
        assertTrue(NativeLog.has("OnMotionEvent 5 action=2 pointers=2 samples=4 x=10 y=5"));

        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
        pc[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1.5f);
        scope.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        // The 1.5 vertical scroll reaches native as 1500.
        assertTrue(NativeLog.has("OnScrollEvent 5 0 1500"));
    }

    @Test
    public void containersHoldChildrenAndWidgetsCanBeStyledInvalidatedAndDestroyed()
    {
        WidgetBox box = (WidgetBox)m_Window.getChildAt(11);
        // Creating a widget on a container's GetContainer adds it as that container's child.
        WidgetLabel inner = new WidgetLabel(box.GetContainer(), 50);
        assertSame(box, inner.getParent());
        WidgetNotebook nb = (WidgetNotebook)m_Window.getChildAt(13);
        new WidgetLabel(nb.GetContainer(), 51);
        assertEquals(1, nb.getChildCount());
        assertSame(m_Activity, nb.GetContainer().GetMainActivity());

        WidgetLabel label = (WidgetLabel)m_Window.getChildAt(0);
        WidgetBase b = label.GetWidgetBase();
        // Locations pack x high and y low. Taking away the window's position, packed the same way,
        // leaves the label 4 px right and 1 px down in the window.
        assertEquals((4L << 32) | 1, b.GetOnScreenLocation() - ((long)m_Window.GetWindowX() << 32) - m_Window.GetWindowY());
        // 152 wide (high half) by 54 high (low half) fits the 160 px columns and 56 px rows.
        assertEquals((152L << 32) | 54, b.GetOnScreenSize());
        label.SetFont("serif", 20, true);
        // The size is in sp, so the paint holds 20 times scaledDensity pixels.
        assertEquals(20 * label.getResources().getDisplayMetrics().scaledDensity, b.GetPaintWithFont().getTextSize(), 0.01);
        assertTrue(b.GetPaintWithFont().getTypeface().isBold());
        b.SetToolTip("tip");
        assertEquals("tip", label.getTooltipText());

        // The flag is cleared first, so the invalidation seen next comes only from invalidating
        // the window, which reaches its children.
        shadowOf(label).clearWasInvalidated();
        m_Window.GetWidgetBase().Invalidate();
        assertTrue(shadowOf(label).wasInvalidated());

        label.Destroy();
        // Destroying the label takes it out of the window, dropping from 15 children to 14, and
        // zeroes its handle.
        assertEquals(14, m_Window.getChildCount());
        assertEquals(0, b.GetIWidget());
        m_Window.Destroy();
        // Destroying the window removes it from the activity's layout.
        assertEquals(0, m_Activity.m_Layout.getChildCount());
    }

    @Test
    public void menuViewIsShownSizedLaidOutAndDestroyedAsTheCoreWould()
    {
        WidgetMenuView mv = new WidgetMenuView(m_Window.GetContainer(), 90);
        new WidgetMenuItemButton(mv.GetContainer(), 91);
        assertEquals(1, mv.getChildCount());
        // Showing the menu view's popup makes native measure and allocate id 90. The view then
        // sits inside a TwoDScrollView.
        mv.m_Popup.showAtLocation(m_Window, 0, 10, 10);
        NativeLog.idle(100);
        assertTrue(NativeLog.has("DoMeasureProc 90") && NativeLog.has("DoAllocProc 90"));
        assertTrue(mv.getWidth() > 0 && mv.getParent() instanceof TwoDScrollView);
        long l = mv.GetMetrics();
        assertTrue((int)l > 0 && (l >> 32) > 0);
        PopupWindow pw = mv.m_Popup;
        // Destroy dismisses the popup and detaches the view from its parent.
        mv.Destroy();
        assertFalse(pw.isShowing());
        assertEquals(null, mv.getParent());
    }

    @Test
    public void clipboardCarriesPlainText()
    {
        // An empty clipboard reads as "", not null.
        assertEquals("", WidgetBase.TextFromClipboard(m_Activity));
        WidgetBase.TextToClipboard(m_Activity, "copied");
        assertEquals("copied", WidgetBase.TextFromClipboard(m_Activity));
    }

    @Test
    public void proxiedCallReachesNativeWithTheHashOfItsName()
    {
        // The proxy turns every Runnable call into a JniBridge call that carries 5.
        Runnable r = (Runnable)Proxy.newProxyInstance(Runnable.class.getClassLoader(), new Class<?>[] { Runnable.class }, new JniBridge(5));
        r.run();
        // For "run" this gives 5381 * 33 + 114 = 177687, then 5863788, then 193505114, with no int
        // overflow.
        int nHash = ((5381 * 33 + 'r') * 33 + 'u') * 33 + 'n';
        assertTrue(NativeLog.has("invokeNative 5 " + nHash));
    }
}
