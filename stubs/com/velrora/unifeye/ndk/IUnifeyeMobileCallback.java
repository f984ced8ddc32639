/*
 * Stand-in for the AR SDK's IUnifeyeMobileCallback (SWIG director): callbacks of the engine. The
 * engine's camera picture and movie events come here; subclasses override what they handle.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobileCallback
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public IUnifeyeMobileCallback(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public static long getCPtr(IUnifeyeMobileCallback obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0)
		{
			if (swigCMemOwn)
			{
				swigCMemOwn = false;
				NativeHeap.remove(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void onCameraImageSaved(String filepath)
	{
	}

	public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName)
	{
	}
}
