/*
 * Wraps a native mesh-animation object, given as a pointer that this class does not own, so
 * finalization never deletes it. The setters, the current-volume read and the two delete
 * operations hold Appearance.sAnimationLock. The GL display callback and View.drawOpenGL hold the
 * same lock, so these changes never run in the middle of a draw. The plain native getters are
 * called without it.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class MeshAnimator extends jniObject
{
    /**
     * Passes false as ownership, so the native side keeps responsibility for freeing this object.
     */
    public MeshAnimator(long pointer)
    {
        setPointer(pointer, false);
    }
    public native boolean hasTargetAirVolume();
    public native boolean hasTargetFluidVolume();
    public native double getTargetAirVolume();
    public native double getTargetFluidVolume();
    public native double getFluidDensity();
    public native double getBendModulus();
    public native boolean areRigidConstraintsEnabled();
    public native int getNrOfFoldLines();
    public native int getNrOfGrips();

    public void setTargetAirVolume(double pressure)
    {
        synchronized (Appearance.sAnimationLock) {
            nativeSetTargetAirVolume(pressure);
        }
    }

    public void setTargetFluidVolume(double volume)
    {
    synchronized (Appearance.sAnimationLock) {
        nativeSetTargetFluidVolume(volume);
        }
    }

    public void setBendModulus(double bendModulus)
    {
    synchronized (Appearance.sAnimationLock) {
        nativeSetBendModulus(bendModulus);
        }
    }

    public void setFluidDensity(double fluidDensity)
    {
    synchronized (Appearance.sAnimationLock) {
            nativeSetFluidDensity(fluidDensity);
        }
    }

    public void setRigidConstraintsEnabled(boolean enabled)
    {
        synchronized (Appearance.sAnimationLock) {
            nativeSetRigidConstraintsEnabled(enabled);
        }
    }

    /**
     * Read under the lock, unlike the other getters, so the volume is never taken while a frame is
     * being drawn.
     */
    public double getCurrentVolume()
    {
        synchronized (Appearance.sAnimationLock)
        {
            return nativeGetCurrentVolume();
        }
    }

    public void deleteAllGrips()
    {
        synchronized (Appearance.sAnimationLock) {
            nativeDeleteAllGrips();
        }
    }

    public void deleteAllFoldLines()
    {
        synchronized (Appearance.sAnimationLock) {
            nativeDeleteAllFoldLines();
        }
    }

    private native double nativeGetCurrentVolume();
    private native void nativeSetTargetAirVolume(double pressure);
    private native void nativeSetTargetFluidVolume(double volume);
    private native void nativeSetBendModulus(double bendModulus);
    private native void nativeSetFluidDensity(double fluidDensity);
    private native void nativeSetRigidConstraintsEnabled(boolean enabled);
    private native void nativeDeleteAllGrips();
    private native void nativeDeleteAllFoldLines();
}
