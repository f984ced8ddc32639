/*
 * Stand-in for the AR SDK's IUnifeyeMobileGeometry (SWIG wrapper): a geometry the engine shows. The
 * stand-in's geometries are image billboards: the image and the rectangle of the screen it covers,
 * kept in the handle table by IUnifeyeMobileAndroid.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobileGeometry extends NativeObject
{
	public IUnifeyeMobileGeometry(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public String toString()
	{
		return "Geometry " + value();
	}
}
