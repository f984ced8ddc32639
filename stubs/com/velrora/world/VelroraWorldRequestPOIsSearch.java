/*
 * Stand-in for the AR SDK's VelroraWorldRequestPOIsSearch (SWIG wrapper): a search for a channel's POIs around a location.
 */
package com.velrora.world;

public class VelroraWorldRequestPOIsSearch extends VelroraWorldRequest
{
	public VelroraWorldRequestPOIsSearch(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldRequestPOIsSearch()
	{
		super(AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_SEARCH);
	}
}
