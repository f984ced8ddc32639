/*
 * Stand-in for the AR SDK's VelroraWorldRequestPOIsEvent (SWIG wrapper): an event in a channel (asked by the POI manager), answered with the channel's changed POIs.
 */
package com.velrora.world;

public class VelroraWorldRequestPOIsEvent extends VelroraWorldRequest
{
	public VelroraWorldRequestPOIsEvent(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldRequestPOIsEvent()
	{
		super(AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_EVENT);
	}

	public void setChannel(int channelID) { data().channelID = channelID; }
	public void setLocation(double latitude, double longitude, double altitude) { setLocationData(latitude, longitude, altitude); }
	public void setPerimeter(int metres) { data().perimeter = metres; }
	public void setFilters(VelroraWorldChannelFilterVector filters) { setFiltersData(filters); }

	public VelroraWorldPOIVector getResult() { return resultVector(); }
	public String getTrackingDataURL() { return data().trackingDataURL; }
}
