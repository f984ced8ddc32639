/*
 * Stand-in for the AR SDK's IUnifeyeMobile (SWIG wrapper): the engine's handle, resolved through the
 * handle table. IUnifeyeMobileAndroid does the work.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobile
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public IUnifeyeMobile(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public static long getCPtr(IUnifeyeMobile obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}
}
