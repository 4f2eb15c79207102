/*
 * Wraps a native fling-animation object. The constructor creates it and keeps its handle. Each
 * method forwards that handle to a native call, and finalize() hands it back for deletion. Start()
 * passes the start position, velocity and time. Update() passes a later time and returns a native
 * boolean. The getters read the current and final values from the same native object.
 */
package com.torleno.torleno;

public class FlingAnimator {

    /**
     * Handle passed to every native call; nothing but the constructor assigns it.
     */
    long m_uqObj=0;

    //============================================================================
    // construction, destruction
    //============================================================================

    public FlingAnimator() {
        m_uqObj = NewFlingAnimator();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the wrapper is garbage-collected; the handle is not cleared afterwards.
        DeleteFlingAnimator(m_uqObj);
        super.finalize();
    }

    //============================================================================
    // public access
    //============================================================================

    public void Start(int nStartX, int nStartY, int nVelX, int nVelY, long uqStartTime) {
        StartNative(m_uqObj,nStartX,nStartY,nVelX,nVelY,uqStartTime);
    }

    public int GetX() {
        return GetXNative(m_uqObj);
    }

    public int GetY() {
        return GetYNative(m_uqObj);
    }

    public boolean Update(long uqTime) {
        return UpdateNative(m_uqObj,uqTime);
    }

    public int GetFinalX() {
        return GetFinalXNative(m_uqObj);
    }

    public int GetFinalY() {
        return GetFinalYNative(m_uqObj);
    }

    public long GetFinalTime() {
        return GetFinalTimeNative(m_uqObj);
    }

    //============================================================================
    // native bindings
    //============================================================================

    static native long NewFlingAnimator();
    static native void DeleteFlingAnimator(long uqObj);

    native void StartNative(long uqObj, int nStartX, int nStartY, int nVelX, int nVelY, long uqStartTime);
    native int GetXNative(long uqObj);
    native int GetYNative(long uqObj);
    native boolean UpdateNative(long uqObj, long uqTime);
    native int GetFinalXNative(long uqObj);
    native int GetFinalYNative(long uqObj);
    native long GetFinalTimeNative(long uqObj);
}
