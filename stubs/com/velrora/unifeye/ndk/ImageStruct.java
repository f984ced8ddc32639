/*
 * Stand-in for the AR SDK's ImageStruct (SWIG wrapper): a camera image. The stand-in engine uses
 * only its pixels, which are the caller's array, not a copy, as the native struct points at them.
 */
package com.velrora.unifeye.ndk;

public class ImageStruct
{
	private final byte[] buffer;

	public ImageStruct(byte[] buffer, int width, int height, ECOLOR_FORMAT colorFormat, boolean originIsUpperLeft)
	{
		this.buffer = buffer;
	}

	public byte[] getBuffer() { return buffer; }
}
