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
}
