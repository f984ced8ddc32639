/*
 * Stand-in for the AR SDK's IUnifeyeMobileGeometry (SWIG wrapper): a geometry the engine shows. The
 * stand-in's geometries are image billboards: the image and the rectangle of the screen it covers,
 * kept in the handle table by IUnifeyeMobileAndroid.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobileGeometry
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public IUnifeyeMobileGeometry(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public static long getCPtr(IUnifeyeMobileGeometry obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	public String toString()
	{
		return "Geometry " + NativeHeap.get(swigCPtr);
	}
}
