/*
 * Stand-in for the AR SDK's ImageStruct (SWIG wrapper): a camera image (its pixels, size and colour
 * format). The pixels are the caller's array, not a copy, as the native struct points at them.
 */
package com.velrora.unifeye.ndk;

public class ImageStruct
{
	private final byte[] buffer;
	private final int width;
	private final int height;
	private final ECOLOR_FORMAT colorFormat;
	private final boolean originIsUpperLeft;

	public ImageStruct(byte[] buffer, int width, int height, ECOLOR_FORMAT colorFormat, boolean originIsUpperLeft)
	{
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.colorFormat = colorFormat;
		this.originIsUpperLeft = originIsUpperLeft;
	}

	public byte[] getBuffer() { return buffer; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public ECOLOR_FORMAT getColorFormat() { return colorFormat; }
	public boolean getOriginIsUpperLeft() { return originIsUpperLeft; }
}
