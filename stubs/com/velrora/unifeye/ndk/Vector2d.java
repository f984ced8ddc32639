/*
 * Stand-in for the AR SDK's Vector2d (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector2d
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public Vector2d(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public Vector2d(float x, float y)
	{
		this(NativeHeap.add(new float[] { x, y }), true);
	}

	public static long getCPtr(Vector2d obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	private float[] value()
	{
		return (float[]) NativeHeap.get(swigCPtr);
	}

	public float getX() { return value()[0]; }
	public void setX(float v) { value()[0] = v; }
	public float getY() { return value()[1]; }
	public void setY(float v) { value()[1] = v; }

	public String toString()
	{
		return java.util.Arrays.toString(value());
	}
}
