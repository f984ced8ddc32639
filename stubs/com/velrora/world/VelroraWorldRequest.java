/*
 * Stand-in for the AR SDK's VelroraWorldRequest (SWIG wrapper): a request to the content server,
 * its parameters and, once VelroraWorldClientCURL performed it, the answer (POIs, tracking data
 * URL, channel), kept in the handle table. delete() frees the answer's POIs.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.NativeHeap;

import java.util.ArrayList;

public class VelroraWorldRequest
{
	/** The native request */
	public static class Data
	{
		public AS_VelroraWorldRequestCommand command;
		public int timeout;
		public int channelID;
		public double latitude, longitude, altitude;
		public int perimeter;
		public ArrayList<String> filters = new ArrayList<String>();
		public ArrayList<Integer> groups = new ArrayList<Integer>();
		public String codeType, codeValue, imageFile;
		public byte[] image;
		/** The answer */
		public VelroraWorldPOIVector result = new VelroraWorldPOIVector();
		public String trackingDataURL = "";
		public VelroraWorldChannel.Data channel;
	}

	private long swigCPtr;
	protected boolean swigCMemOwn;

	public VelroraWorldRequest(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	protected VelroraWorldRequest(AS_VelroraWorldRequestCommand command)
	{
		this(NativeHeap.add(new Data()), true);
		data().command = command;
	}

	public static long getCPtr(VelroraWorldRequest obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
		{
			data().result.delete();
			NativeHeap.remove(swigCPtr);
		}
		swigCPtr = 0;
	}

	public Data data()
	{
		return (Data) NativeHeap.get(swigCPtr);
	}

	public AS_VelroraWorldRequestCommand getCommand() { return data().command; }
	public int getTimeout() { return data().timeout; }
	public void setTimeout(int milliseconds) { data().timeout = milliseconds; }

	/** The channel as the server described it (a new object the caller deletes), or null before an answer */
	public VelroraWorldChannel getChannel()
	{
		VelroraWorldChannel.Data channel = data().channel;
		return channel == null ? null : new VelroraWorldChannel(channel.copy());
	}

	protected void setLocationData(double latitude, double longitude, double altitude)
	{
		Data d = data();
		d.latitude = latitude; d.longitude = longitude; d.altitude = altitude;
	}

	protected void setFiltersData(StringVector filters)
	{
		data().filters.clear();
		for (int i = 0; filters != null && i < filters.size(); ++i)
			data().filters.add(filters.get(i));
	}

	/** The answer's POIs, owned by the request */
	protected VelroraWorldPOIVector resultVector()
	{
		return new VelroraWorldPOIVector(VelroraWorldPOIVector.getCPtr(data().result), false);
	}
}
