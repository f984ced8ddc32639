/*
 * Stand-in for the AR SDK's VelroraWorldRequest (SWIG wrapper): a request to the content server,
 * its parameters and, once VelroraWorldClientCURL performed it, the answer (POIs, tracking data
 * URL, channel), kept in the handle table. delete() frees the answer's POIs.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.ByteBuffer;
import com.velrora.unifeye.ndk.NativeObject;

import java.util.ArrayList;
import java.util.Arrays;

public class VelroraWorldRequest extends NativeObject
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

	public VelroraWorldRequest(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	protected VelroraWorldRequest(AS_VelroraWorldRequestCommand command)
	{
		super(new Data());
		data().command = command;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			data().result.delete();
		super.delete();
	}

	public Data data()
	{
		return (Data) value();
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

	public void setChannel(int channelID) { data().channelID = channelID; }
	public void setPerimeter(int metres) { data().perimeter = metres; }
	public void addGroup(int group) { data().groups.add(group); }
	public void setImage(ByteBuffer image) { data().image = Arrays.copyOf(image.getBuffer(), image.getLength()); }
	public void setImageFile(String path) { data().imageFile = path; }

	public void setLocation(double latitude, double longitude, double altitude)
	{
		Data d = data();
		d.latitude = latitude; d.longitude = longitude; d.altitude = altitude;
	}

	public void setFilters(StringVector filters)
	{
		data().filters.clear();
		for (int i = 0; filters != null && i < filters.size(); ++i)
			data().filters.add(filters.get(i));
	}

	/** The answer's POIs, owned by the request */
	public VelroraWorldPOIVector getResult()
	{
		return new VelroraWorldPOIVector(VelroraWorldPOIVector.getCPtr(data().result), false);
	}

	public String getTrackingDataURL() { return data().trackingDataURL; }
}
