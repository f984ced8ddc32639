/*
 * Stand-in for the AR SDK's Vector2di (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector2di
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public Vector2di(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public Vector2di(int x, int y)
	{
		this(NativeHeap.add(new int[] { x, y }), true);
	}

	public static long getCPtr(Vector2di obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	private int[] value()
	{
		return (int[]) NativeHeap.get(swigCPtr);
	}

	public int getX() { return value()[0]; }
	public void setX(int v) { value()[0] = v; }
	public int getY() { return value()[1]; }
	public void setY(int v) { value()[1] = v; }

	public String toString()
	{
		return java.util.Arrays.toString(value());
	}
}
