/*
 * Stand-in for the AR SDK's Vector2di (SWIG wrapper): its components kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class Vector2di extends NativeObject
{
	public Vector2di(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public Vector2di(int x, int y)
	{
		super(new int[] { x, y });
	}

	private int[] values()
	{
		return (int[]) value();
	}

	public int getX() { return values()[0]; }
	public int getY() { return values()[1]; }

	public String toString()
	{
		return java.util.Arrays.toString(values());
	}
}
