package com.torleno.torleno;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Scrolls its one child in both directions, by drag and by fling. The fling speed comes from
 * VelocityTracker2 and the fling itself from FlingAnimator, both timed in uptime milliseconds.
 */
public class TwoDScrollView extends ViewGroup
{
    VelocityTracker2 m_Velocity = new VelocityTracker2();
    FlingAnimator m_Fling = new FlingAnimator();
    boolean m_bFlinging = false;
    Scroller m_Scroller;

    int m_nMeasureMode = 0;
    int m_nTouchSlop;
    int m_nMinFling;
    int m_nMaxFling;

    boolean m_bButtonDown = false;
    boolean m_bDragging = false;
    boolean m_bBlockDrag = false;
    float m_fLastX;
    float m_fLastY;
    float m_fDownX;
    float m_fDownY;
    int m_nClickSerial = 0;

    public TwoDScrollView(Context context)
    {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        m_nTouchSlop = vc.getScaledTouchSlop();
        m_nMinFling = vc.getScaledMinimumFlingVelocity();
        m_nMaxFling = vc.getScaledMaximumFlingVelocity();
        m_Scroller = new Scroller(context);
        setLayoutTransition(null);
    }

    /**
     * 0 measures the child without limits; 1 hands the child this view's own measure specs, so it
     * learns the available size and may still ask for more, which then scrolls.
     */
    public void setMeasureMode(int nMode)
    {
        m_nMeasureMode = nMode;
    }

    View GetChild()
    {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int w, int h)
    {
        View child = GetChild();
        if (child == null)
        {
            setMeasuredDimension(resolveSize(0, w), resolveSize(0, h));
            return;
        }
        if (m_nMeasureMode == 1)
            child.measure(w, h);
        else
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(resolveSize(child.getMeasuredWidth(), w), resolveSize(child.getMeasuredHeight(), h));
    }

    @Override
    protected void onLayout(boolean bChanged, int l, int t, int r, int b)
    {
        View child = GetChild();
        if (child == null)
            return;
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        // the content may have shrunk below the current scroll position
        scrollTo(getScrollX(), getScrollY());
    }

    int GetMaxScrollX()
    {
        View child = GetChild();
        return child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
    }

    int GetMaxScrollY()
    {
        View child = GetChild();
        return child == null ? 0 : Math.max(0, child.getHeight() - getHeight());
    }

    /**
     * Every scroll position is clamped to the content.
     */
    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(Math.max(0, Math.min(x, GetMaxScrollX())), Math.max(0, Math.min(y, GetMaxScrollY())));
    }

    /**
     * Both return the part of the step (sx, sy) that the content allows from the current position:
     * x in the low 32 bits and y in the high 32 bits, each a signed int, so (int)l is x and
     * (int)(l >> 32) is y. ScrollContent also scrolls by it.
     */
    long GetScrollContentMax(int sx, int sy)
    {
        int dx = Math.max(0, Math.min(getScrollX() + sx, GetMaxScrollX())) - getScrollX();
        int dy = Math.max(0, Math.min(getScrollY() + sy, GetMaxScrollY())) - getScrollY();
        return (((long)dy) << 32) | (((long)dx) & 0xffffffffL);
    }

    long ScrollContent(int sx, int sy)
    {
        long l = GetScrollContentMax(sx, sy);
        StopMotion();
        scrollBy((int)l, (int)(l >> 32));
        return l;
    }

    public void EnsureChildVisible(View vChild, boolean bImmediate)
    {
        EnsureChildRectVisible(vChild, 0, 0, vChild.getWidth(), vChild.getHeight(), bImmediate);
    }

    /**
     * Scrolls the least that brings the rect (in vChild's coordinates) into view; a rect larger
     * than the view shows its top left corner. Without bImmediate the scroll is animated.
     */
    public void EnsureChildRectVisible(View vChild, int x, int y, int w, int h, boolean bImmediate)
    {
        Rect rc = new Rect(x, y, x + w, y + h);
        offsetDescendantRectToMyCoords(vChild, rc);
        int nX = EnsureRange(getScrollX(), getWidth(), rc.left, rc.right);
        int nY = EnsureRange(getScrollY(), getHeight(), rc.top, rc.bottom);
        StopMotion();
        if (bImmediate)
            scrollTo(nX, nY);
        else
        {
            m_Scroller.startScroll(getScrollX(), getScrollY(), nX - getScrollX(), nY - getScrollY());
            postOnAnimation(m_runMotion);
        }
    }

    static int EnsureRange(int nPos, int nSize, int nStart, int nEnd)
    {
        if (nEnd - nStart > nSize || nStart < nPos)
            return nStart;
        if (nEnd > nPos + nSize)
            return nEnd - nSize;
        return nPos;
    }

    /**
     * Counts the gestures that turned into a drag, so a widget that saw the press can tell at
     * release that it was not a click.
     */
    int GetClickSerial()
    {
        return m_nClickSerial;
    }

    boolean IsButtonDown()
    {
        return m_bButtonDown;
    }

    /**
     * While blocked, no new drag starts, so the child keeps the moves (a slider, a selection).
     */
    void BlockDrag(boolean bBlock)
    {
        m_bBlockDrag = bBlock;
    }

    /**
     * h is the length of the top and bottom fade in pixels; 0 or less switches it off.
     */
    public void SetVEdgeFade(int h)
    {
        setVerticalFadingEdgeEnabled(h > 0);
        if (h > 0)
            setFadingEdgeLength(h);
        invalidate();
    }

    /**
     * The fade is drawn in the child's solid colour.
     */
    @Override
    public int getSolidColor()
    {
        View child = GetChild();
        return child == null ? 0 : child.getSolidColor();
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        View child = GetChild();
        return child == null ? getHeight() : Math.max(child.getHeight(), getHeight());
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        View child = GetChild();
        return child == null ? getWidth() : Math.max(child.getWidth(), getWidth());
    }

    void StopMotion()
    {
        m_bFlinging = false;
        m_Scroller.forceFinished(true);
        removeCallbacks(m_runMotion);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return TrackTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        TrackTouch(ev);
        return true;
    }

    /**
     * Shared by both touch paths: a press stops any motion and records where it landed; a move
     * past the touch slop starts a drag, unless drags are blocked or nothing can scroll; a release
     * while dragging flings at the tracked speed. Returns whether a drag is on.
     */
    boolean TrackTouch(MotionEvent ev)
    {
        m_Velocity.AddMovement(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                StopMotion();
                m_bButtonDown = true;
                m_bDragging = false;
                m_fDownX = m_fLastX = ev.getX();
                m_fDownY = m_fLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!m_bDragging && !m_bBlockDrag && (GetMaxScrollX() > 0 || GetMaxScrollY() > 0)
                    && Math.hypot(ev.getX() - m_fDownX, ev.getY() - m_fDownY) > m_nTouchSlop)
                {
                    m_bDragging = true;
                    m_nClickSerial++;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (m_bDragging)
                    scrollBy((int)(m_fLastX - ev.getX()), (int)(m_fLastY - ev.getY()));
                m_fLastX = ev.getX();
                m_fLastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // the speed over the samples of the last 100 ms
                if (m_bDragging)
                    Fling(m_Velocity.CalcVelocity(100));
                m_bButtonDown = false;
                m_bDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                m_bButtonDown = false;
                m_bDragging = false;
                break;
        }
        return m_bDragging;
    }

    /**
     * uqVelocity is what VelocityTracker2.CalcVelocity gives: the finger's speed in px/s, x in the
     * low 32 bits and y in the high 32 bits, each a signed int. The content moves against it.
     */
    void Fling(long uqVelocity)
    {
        int vx = Math.max(-m_nMaxFling, Math.min(m_nMaxFling, -(int)uqVelocity));
        int vy = Math.max(-m_nMaxFling, Math.min(m_nMaxFling, -(int)(uqVelocity >> 32)));
        if (Math.abs(vx) < m_nMinFling && Math.abs(vy) < m_nMinFling)
            return;
        m_Fling.Start(getScrollX(), getScrollY(), vx, vy, SystemClock.uptimeMillis());
        m_bFlinging = true;
        postOnAnimation(m_runMotion);
    }

    /**
     * One animation frame of a fling or of an animated EnsureChildRectVisible.
     */
    Runnable m_runMotion = new Runnable()
    {
        public void run()
        {
            boolean bMore;
            if (m_bFlinging)
            {
                bMore = m_bFlinging = m_Fling.Update(SystemClock.uptimeMillis());
                scrollTo(m_Fling.GetX(), m_Fling.GetY());
            }
            else
            {
                bMore = m_Scroller.computeScrollOffset();
                if (bMore)
                    scrollTo(m_Scroller.getCurrX(), m_Scroller.getCurrY());
            }
            if (bMore)
                postOnAnimation(m_runMotion);
        }
    };
}
