/*
 * Stand-in for the AR SDK's VelroraWorldChannel (SWIG wrapper): a channel as the content server
 * describes it (name, glue, visual search and LLA flags), kept in the handle table.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeObject;

public class VelroraWorldChannel extends NativeObject
{
	/** The native channel */
	public static class Data
	{
		public int channelID;
		public String name = "";
		public boolean glue, visualSearch, lla;

		Data copy()
		{
			Data d = new Data();
			d.channelID = channelID; d.name = name;
			d.glue = glue; d.visualSearch = visualSearch; d.lla = lla;
			return d;
		}
	}

	public VelroraWorldChannel(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldChannel(Data data)
	{
		super(data);
	}

	/** A channel known only by its ID, until the server describes it */
	public VelroraWorldChannel(int channelID)
	{
		this(new Data());
		data().channelID = channelID;
	}

	public Data data()
	{
		return (Data) value();
	}

	public int getChannelID() { return data().channelID; }
	public String getName() { return data().name; }
	public boolean getGlue() { return data().glue; }
	public boolean getVisualSearch() { return data().visualSearch; }
	public boolean getLla() { return data().lla; }

	public String toString()
	{
		return "Channel " + getChannelID() + " '" + getName() + "'";
	}
}
