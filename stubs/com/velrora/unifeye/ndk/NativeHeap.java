/*
 * Stand-in for the AR SDK's native heap (no native library here): the one handle table through
 * which every SWIG pointer (getCPtr / (long, boolean) constructors) resolves to its native object.
 */
package com.velrora.unifeye.ndk;

import java.util.HashMap;
import java.util.Map;

public final class NativeHeap
{
	private static final Map<Long, Object> objects = new HashMap<Long, Object>();
	private static long next = 1;

	public static synchronized long add(Object object)
	{
		long handle = next++;
		objects.put(handle, object);
		return handle;
	}

	public static synchronized Object get(long handle)
	{
		return objects.get(handle);
	}

	public static synchronized void remove(long handle)
	{
		objects.remove(handle);
	}
}
