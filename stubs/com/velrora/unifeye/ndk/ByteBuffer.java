/*
 * Stand-in for the AR SDK's ByteBuffer (SWIG wrapper): a block of bytes (a camera frame, an image to
 * search) kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class ByteBuffer
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public ByteBuffer(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	/** A new buffer holding a copy of the bytes */
	public ByteBuffer(byte[] data)
	{
		this(NativeHeap.add(data.clone()), true);
	}

	public static long getCPtr(ByteBuffer obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	public byte[] getBuffer()
	{
		return (byte[]) NativeHeap.get(swigCPtr);
	}

	public int getLength()
	{
		return getBuffer().length;
	}
}
