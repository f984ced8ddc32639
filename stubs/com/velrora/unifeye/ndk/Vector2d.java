/*
 * Stand-in for the AR SDK's Vector2d (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector2d extends NativeObject
{
	public Vector2d(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public Vector2d(float x, float y)
	{
		super(new float[] { x, y });
	}

	private float[] values()
	{
		return (float[]) value();
	}

	public float getX() { return values()[0]; }
	public float getY() { return values()[1]; }

	public String toString()
	{
		return java.util.Arrays.toString(values());
	}
}
