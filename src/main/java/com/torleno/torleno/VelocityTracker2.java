/*
 * Wraps a native velocity tracker held through the handle m_uqObj. The constructor allocates it,
 * finalize frees it, and every other method passes the handle through. AddMovement feeds touch
 * samples and starts a new gesture on ACTION_DOWN; CalcVelocity returns whatever the native side
 * computes.
 */
package com.torleno.torleno;

import android.view.MotionEvent;

public class VelocityTracker2 // not named VelocityTracker to avoid clashing with android.view.VelocityTracker
{
    /**
     * Handle to the native tracker; it is valid from construction until finalize.
     */
    long m_uqObj = 0;
    public VelocityTracker2()
    {
        m_uqObj = NewVelocityTracker();
    }
    protected void finalize() throws Throwable
    {
        DeleteVelocityTracker(m_uqObj);
        super.finalize();
    }

    public void Reset()
    {
        ResetNative(m_uqObj);
    }
    public void AddMovement(MotionEvent ev)
    {
        // Only DOWN and MOVE are recorded; UP, CANCEL and other actions are ignored.
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                Reset();
                // A new gesture clears earlier samples and sets the start position before its
                // first point is added.
                ResetPos((int)ev.getX(), (int)ev.getY());
                AddMovementNative(m_uqObj, ev.getEventTime(), (int)ev.getX(), (int)ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched historical samples go in oldest first, ahead of the current sample, so
                // the native side gets every point in time order. Coordinates are truncated to
                // int.
                for (int i = 0; i < ev.getHistorySize(); i++)
                    AddMovementNative(m_uqObj, ev.getHistoricalEventTime(i), (int)ev.getHistoricalX(i), (int)ev.getHistoricalY(i));
                AddMovementNative(m_uqObj, ev.getEventTime(), (int)ev.getX(), (int)ev.getY());
                break;

        }
    }
    public void ResetPos(int x, int y)
    {
        ResetPosNative(m_uqObj, x, y);
    }
    public long CalcVelocity(long qnsSpeedUpThreshold)
    {
        return CalcVelocityNative(m_uqObj, qnsSpeedUpThreshold);
    }

    static native long NewVelocityTracker();
    static native void DeleteVelocityTracker(long uq);
    native void ResetNative(long uqObj);
    native void ResetPosNative(long uqObj, int x, int y);
    native void AddMovementNative(long uqObj, long qnsEventTime, int x, int y);
    native long CalcVelocityNative(long uqObj, long qnsSpeedUpThreshold);
}
