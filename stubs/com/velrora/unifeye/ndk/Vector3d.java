/*
 * Stand-in for the AR SDK's Vector3d (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector3d
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public Vector3d(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public Vector3d(float x, float y, float z)
	{
		this(NativeHeap.add(new float[] { x, y, z }), true);
	}

	public static long getCPtr(Vector3d obj)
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
	public float getZ() { return value()[2]; }
	public void setZ(float v) { value()[2] = v; }

	public String toString()
	{
		return java.util.Arrays.toString(value());
	}
}
