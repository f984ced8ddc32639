/*
 * Stand-in for the AR SDK's StringVector (SWIG std::vector<std::string>): the list is kept in the
 * handle table.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeObject;

import java.util.ArrayList;

public class StringVector extends NativeObject
{
	public StringVector(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public StringVector()
	{
		super(new ArrayList<String>());
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> list()
	{
		return (ArrayList<String>) value();
	}

	public long size() { return list().size(); }
	public String get(int i) { return list().get(i); }
	public void add(String value) { list().add(value); }
	public void clear() { list().clear(); }
}
