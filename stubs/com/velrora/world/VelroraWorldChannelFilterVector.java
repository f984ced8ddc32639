/*
 * Stand-in for the AR SDK's VelroraWorldChannelFilterVector (SWIG vector): a channel's filters as
 * "name=value" strings, sent with the channel's POI requests.
 */
package com.velrora.world;

public class VelroraWorldChannelFilterVector extends StringVector
{
	public VelroraWorldChannelFilterVector(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldChannelFilterVector()
	{
		super();
	}
}
