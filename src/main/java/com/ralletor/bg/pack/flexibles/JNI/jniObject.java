/*
 * Base holder for a native pointer, plus a flag saying whether this Java object owns it. On
 * finalization an owned pointer is deleted through nativeDeleteObject. release drops ownership,
 * and setPointer replaces both pointer and flag without deleting the pointer held before.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class jniObject
{
	private long iPointer;
	private boolean iPointerOwned;

	public jniObject()
	{
		iPointer = 0;
		iPointerOwned = true;
	}
	
	public jniObject(long aiPointer)
	{
		iPointer = aiPointer;
		iPointerOwned = false;
	}

	public void release()
	{
		iPointerOwned = false;
	}
	
	public void setPointer(long aiPointer, boolean anOwned)
	{
		iPointer = aiPointer;
		iPointerOwned = anOwned;
	}
	
	public long getPointer()
	{
		return iPointer;
	}

	public native void invalidate();
	
	public void validate(jniObject aObject)
	{
	    validatePointer(aObject.getPointer());
	}

	/**
	 * Asks native code about the other object's pointer, not this one's.
	 */
	public boolean isDirty(jniObject aObject)
	{
	    return isPointerDirty(aObject.getPointer());
	}
	
	public void finalize() throws Throwable
	{
	    if (iPointerOwned)
	    {
	        deleteObject(iPointer);
	    }
	    super.finalize();
	}

	native void validatePointer(long pointer);
	native boolean isPointerDirty(long pointer);
	
	protected static void deleteObject(long pointer)
	{
	    nativeDeleteObject(pointer);
	}
	
	private static native void nativeDeleteObject(long pointer);
}
