/*
 * Stand-in for the AR SDK's ByteBuffer (SWIG wrapper): a block of bytes (a camera frame, an image to
 * search) kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class ByteBuffer extends NativeObject
{
	public ByteBuffer(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	/** A new buffer holding a copy of the bytes */
	public ByteBuffer(byte[] data)
	{
		super(data.clone());
	}

	public byte[] getBuffer()
	{
		return (byte[]) value();
	}

	public int getLength()
	{
		return getBuffer().length;
	}
}
