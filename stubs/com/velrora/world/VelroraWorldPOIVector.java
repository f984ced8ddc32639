/*
 * Stand-in for the AR SDK's VelroraWorldPOIVector (SWIG std::vector<VelroraWorldPOI>): the vector
 * holds its own copies of the POIs, as handles in the handle table.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeObject;

import java.util.ArrayList;

public class VelroraWorldPOIVector extends NativeObject
{
	public VelroraWorldPOIVector(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldPOIVector()
	{
		super(new ArrayList<VelroraWorldPOI>());
	}

	/** Deletes the vector and the POIs it holds */
	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			for (VelroraWorldPOI poi : list())
				poi.delete();
		super.delete();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<VelroraWorldPOI> list()
	{
		return (ArrayList<VelroraWorldPOI>) value();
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
