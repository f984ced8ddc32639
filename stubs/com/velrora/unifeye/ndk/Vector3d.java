/*
 * Stand-in for the AR SDK's Vector3d (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector3d extends NativeObject
{
	public Vector3d(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public Vector3d(float x, float y, float z)
	{
		super(new float[] { x, y, z });
	}

	private float[] values()
	{
		return (float[]) value();
	}

	public float getX() { return values()[0]; }
	public float getY() { return values()[1]; }
	public float getZ() { return values()[2]; }

	public String toString()
	{
		return java.util.Arrays.toString(values());
	}
}
