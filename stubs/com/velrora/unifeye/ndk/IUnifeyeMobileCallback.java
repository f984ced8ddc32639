/*
 * Stand-in for the AR SDK's IUnifeyeMobileCallback (SWIG director): callbacks of the engine. The
 * engine's camera picture and movie events come here; subclasses override what they handle.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobileCallback extends NativeObject
{
	public IUnifeyeMobileCallback(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public void onCameraImageSaved(String filepath)
	{
	}

	public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName)
	{
	}
}
