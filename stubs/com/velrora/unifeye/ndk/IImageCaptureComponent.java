/*
 * Stand-in for the AR SDK's IImageCaptureComponent (SWIG wrapper): only its focus mode constants.
 */
package com.velrora.unifeye.ndk;

public class IImageCaptureComponent
{
	public final static int FOCUS_MODE_AUTO = 0;
	public final static int FOCUS_MODE_INFINITY = 1;
	public final static int FOCUS_MODE_MACRO = 2;
}
