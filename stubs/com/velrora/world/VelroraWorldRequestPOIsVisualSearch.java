/*
 * Stand-in for the AR SDK's VelroraWorldRequestPOIsVisualSearch (SWIG wrapper): a search for a
 * channel's POIs by a camera image or a code found in it.
 */
package com.velrora.world;

public class VelroraWorldRequestPOIsVisualSearch extends VelroraWorldRequest
{
	public VelroraWorldRequestPOIsVisualSearch(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldRequestPOIsVisualSearch()
	{
		super(AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_VISUAL_SEARCH);
	}

	public VelroraWorldRequestPOIsVisualSearch(String codeType, String codeValue)
	{
		this();
		data().codeType = codeType;
		data().codeValue = codeValue;
	}
}
