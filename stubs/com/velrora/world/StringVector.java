/*
 * Stand-in for the AR SDK's StringVector (SWIG std::vector<std::string>): the list is kept in the
 * handle table.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeHeap;

import java.util.ArrayList;

public class StringVector
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public StringVector(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public StringVector()
	{
		this(NativeHeap.add(new ArrayList<String>()), true);
	}

	public static long getCPtr(StringVector obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> list()
	{
		return (ArrayList<String>) NativeHeap.get(swigCPtr);
	}

	public long size() { return list().size(); }
	public String get(int i) { return list().get(i); }
	public void add(String value) { list().add(value); }
	public void clear() { list().clear(); }
}
