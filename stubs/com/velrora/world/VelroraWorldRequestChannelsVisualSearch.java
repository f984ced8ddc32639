/*
 * Stand-in for the AR SDK's VelroraWorldRequestChannelsVisualSearch (SWIG wrapper): a search over
 * all channels by a camera image or a code found in it; the answer is the found channel's POIs.
 */
package com.velrora.world;

public class VelroraWorldRequestChannelsVisualSearch extends VelroraWorldRequest
{
	public VelroraWorldRequestChannelsVisualSearch(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldRequestChannelsVisualSearch()
	{
		super(AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH);
	}

	public VelroraWorldRequestChannelsVisualSearch(String imageFile, String codeType, String codeValue)
	{
		this();
		data().imageFile = imageFile;
		data().codeType = codeType;
		data().codeValue = codeValue;
	}

	public VelroraWorldPOIVector getPOIs() { return getResult(); }
}
