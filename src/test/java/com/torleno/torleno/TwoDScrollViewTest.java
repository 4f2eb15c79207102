/*
 * Drives a TwoDScrollView inside MainActivity's layout under Robolectric, with synthetic touch
 * streams and direct calls. The tests check drag scrolling, fling, click counting, the packed
 * results of content scrolling, scrolling a child rectangle into view, measuring and the edge
 * fade. Touch and Drag share m_nDown, so Touch calls made after a Drag continue that gesture.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a scroll view, put into the app's main layout as WidgetWindow puts its own, over a 2000 x 30000 child. */
@RunWith(RobolectricTestRunner.class)
public class TwoDScrollViewTest
{
    MainActivity m_Activity;
    TwoDScrollView m_sv;
    View m_Child;
    /**
     * Down time of the current gesture: Drag sets it, and Touch stamps each event at this time
     * plus its offset t.
     */
    long m_nDown;

    @Before
    public void setUp()
    {
        m_Activity = NativeLog.start().get();
        m_sv = new TwoDScrollView(m_Activity);
        m_Child = new View(m_Activity);
        m_Child.setMinimumWidth(2000);
        m_Child.setMinimumHeight(30000);
        m_sv.addView(m_Child);
        m_Activity.m_Layout.addView(m_sv);
        // The tests that read getWidth and getHeight rely on the view having been laid out by this
        // point.
        NativeLog.idle(100);
    }

    void Touch(int action, int x, int y, long t)
    {
        // The event time is m_nDown + t milliseconds, and recycle hands the event back once it has
        // been dispatched.
        MotionEvent ev = MotionEvent.obtain(m_nDown, m_nDown + t, action, x, y, 0);
        m_sv.dispatchTouchEvent(ev);
        ev.recycle();
    }

    void Drag(int y0, int y1, int steps)
    {
        m_nDown = SystemClock.uptimeMillis();
        Touch(MotionEvent.ACTION_DOWN, 100, y0, 0);
        // Integer steps: Drag(400, 100, 3) moves to y = 300, 200 and 100 at 10, 20 and 30 ms,
        // since -300 * i / 3 is -100, -200 and -300.
        for (int i = 1; i <= steps; i++)
            Touch(MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / steps, 10L * i);
    }

    @Test
    public void dragScrollsThenFlingCarriesOnAndStops()
    {
        Drag(400, 100, 3);
        // The finger moved up 300 px, so the content scrolled 300 px down.
        assertEquals(300, m_sv.getScrollY());
        assertTrue(m_sv.IsButtonDown());
        assertEquals(1, m_sv.GetClickSerial());
        // The release comes right after 100 px moves every 10 ms, so a fling should start.
        Touch(MotionEvent.ACTION_UP, 100, 100, 30);
        assertFalse(m_sv.IsButtonDown());
        // Robolectric runs the animation frames to the fling's end, moving the clock on
        NativeLog.idle(100);
        assertFalse(m_sv.m_bFlinging);
        assertTrue(m_sv.getScrollY() > 1000);
        // The fling ends exactly at the final Y it computed, and it never moves X.
        assertEquals(m_sv.m_Fling.GetFinalY(), m_sv.getScrollY());
        assertEquals(0, m_sv.getScrollX());
    }

    @Test
    public void slowReleaseDoesNotFlingAndBlockedDragDoesNotScroll()
    {
        Drag(400, 360, 2);
        // A 1990 ms hold at the same point before release removes any speed, so the scroll stays
        // at the 40 px dragged (400 to 360).
        Touch(MotionEvent.ACTION_MOVE, 100, 360, 2000);
        Touch(MotionEvent.ACTION_UP, 100, 360, 2010);
        NativeLog.idle(1000);
        assertEquals(40, m_sv.getScrollY());

        m_sv.BlockDrag(true);
        Drag(400, 100, 3);
        Touch(MotionEvent.ACTION_UP, 100, 100, 30);
        assertEquals(40, m_sv.getScrollY());
        // While drag is blocked, neither the scroll nor the click serial from the first drag
        // changes.
        assertEquals(1, m_sv.GetClickSerial());
    }

    @Test
    public void scrollContentIsClampedAndPacked()
    {
        // Results pack X in the low 32 bits and Y in the high 32 bits, and this call does not
        // scroll. From 0, -5 can't move, so it gives 0, while 70 is allowed.
        long l = m_sv.GetScrollContentMax(-5, 70);
        assertEquals(0, (int)l);
        assertEquals(70, (int)(l >> 32));
        assertEquals(0, m_sv.getScrollY());
        // This call does scroll: X is clamped to child width minus view width, and Y to 0.
        l = m_sv.ScrollContent(5000, -10);
        assertEquals(2000 - m_sv.getWidth(), (int)l);
        assertEquals(0, (int)(l >> 32));
        assertEquals(2000 - m_sv.getWidth(), m_sv.getScrollX());
        // Going back 30 px from the right edge is fully allowed and returns -30, so the packed
        // values are clamped amounts moved, not positions.
        l = m_sv.ScrollContent(-30, 0);
        assertEquals(-30, (int)l);
    }

    @Test
    public void ensureVisibleScrollsTheLeastAtOnceOrAnimated()
    {
        int h = m_sv.getHeight();
        // The rectangle spans 1000 to 1050, so the least scroll that shows it puts 1050 at the
        // bottom edge, giving scrollY 1050 - h at once.
        m_sv.EnsureChildRectVisible(m_Child, 10, 1000, 20, 50, true);
        assertEquals(1050 - h, m_sv.getScrollY());
        assertEquals(0, m_sv.getScrollX());
        // Animated: nothing moves until the frames run. Then a rectangle above the view gets its
        // top, 200, at the top edge.
        m_sv.EnsureChildRectVisible(m_Child, 10, 200, 20, 50, false);
        assertEquals(1050 - h, m_sv.getScrollY());
        NativeLog.idle(1000);
        assertEquals(200, m_sv.getScrollY());
        m_sv.EnsureChildVisible(m_Child, true);
        assertEquals(0, m_sv.getScrollY());
    }

    @Test
    public void measureModeAndEdgeFade()
    {
        assertEquals(2000, m_Child.getMeasuredWidth());
        // Mode 1 gives the child the exact 300 width instead of its 2000 minimum, and AT_MOST 200
        // caps the height.
        m_sv.setMeasureMode(1);
        m_sv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        assertEquals(300, m_Child.getMeasuredWidth());
        assertEquals(300, m_sv.getMeasuredWidth());
        assertEquals(200, m_sv.getMeasuredHeight());
        // A length above 0 turns the vertical fade on with that length, and 0 turns it off.
        m_sv.SetVEdgeFade(12);
        assertTrue(m_sv.isVerticalFadingEdgeEnabled());
        assertEquals(12, m_sv.getVerticalFadingEdgeLength());
        m_sv.SetVEdgeFade(0);
        assertFalse(m_sv.isVerticalFadingEdgeEnabled());
    }
}
