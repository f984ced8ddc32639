/*
 * Stand-in for what the AR SDK's SWIG wrappers share: the pointer to the native object (here a
 * handle in NativeHeap) and whether the wrapper owns it, so that delete() frees it.
 */
package com.velrora.unifeye.ndk;

public class NativeObject
{
	protected long swigCPtr;
	protected boolean swigCMemOwn;

	public NativeObject(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	/** A new native object holding the value, owned by this wrapper */
	protected NativeObject(Object value)
	{
		this(NativeHeap.add(value), true);
	}

	public static long getCPtr(NativeObject obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
		{
			swigCMemOwn = false;
			NativeHeap.remove(swigCPtr);
		}
		swigCPtr = 0;
	}

	/** The native object */
	protected Object value()
	{
		return NativeHeap.get(swigCPtr);
	}
}
