/*
 * Stand-in for the AR SDK's IUnifeyeMobile (SWIG wrapper): the engine's handle, resolved through the
 * handle table. IUnifeyeMobileAndroid does the work.
 */
package com.velrora.unifeye.ndk;

public class IUnifeyeMobile extends NativeObject
{
	public IUnifeyeMobile(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}
}
