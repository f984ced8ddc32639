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

	public void setChannel(int channelID) { data().channelID = channelID; }
	public void setLocation(double latitude, double longitude, double altitude) { setLocationData(latitude, longitude, altitude); }
	public void setPerimeter(int metres) { data().perimeter = metres; }
	public void setFilters(VelroraWorldChannelFilterVector filters) { setFiltersData(filters); }

	public VelroraWorldPOIVector getResult() { return resultVector(); }
	public String getTrackingDataURL() { return data().trackingDataURL; }
}
