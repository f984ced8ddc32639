/*
 * Stand-in for the AR SDK's VelroraWorldPOIVector (SWIG std::vector<VelroraWorldPOI>): the vector
 * holds its own copies of the POIs, as handles in the handle table.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeHeap;

import java.util.ArrayList;

public class VelroraWorldPOIVector
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public VelroraWorldPOIVector(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public VelroraWorldPOIVector()
	{
		this(NativeHeap.add(new ArrayList<VelroraWorldPOI>()), true);
	}

	public static long getCPtr(VelroraWorldPOIVector obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/** Deletes the vector and the POIs it holds */
	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
		{
			for (VelroraWorldPOI poi : list())
				poi.delete();
			NativeHeap.remove(swigCPtr);
		}
		swigCPtr = 0;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<VelroraWorldPOI> list()
	{
		return (ArrayList<VelroraWorldPOI>) NativeHeap.get(swigCPtr);
	}

	public long size() { return list().size(); }

	/** The POI at i, still owned by the vector */
	public VelroraWorldPOI get(int i)
	{
		return new VelroraWorldPOI(VelroraWorldPOI.getCPtr(list().get(i)), false);
	}

	/** Adds a copy of the POI */
	public void add(VelroraWorldPOI poi)
	{
		list().add(new VelroraWorldPOI(poi));
	}
}
