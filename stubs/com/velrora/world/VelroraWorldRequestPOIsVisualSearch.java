/*
 * Stand-in for the AR SDK's VelroraWorldRequestPOIsVisualSearch (SWIG wrapper): a search for a
 * channel's POIs by a camera image or a code found in it.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.ByteBuffer;

import java.util.Arrays;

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

	public void setChannel(int channelID) { data().channelID = channelID; }
	public void setLocation(double latitude, double longitude, double altitude) { setLocationData(latitude, longitude, altitude); }
	public void setPerimeter(int metres) { data().perimeter = metres; }
	public void addGroup(int group) { data().groups.add(group); }
	public void setImage(ByteBuffer image) { data().image = Arrays.copyOf(image.getBuffer(), image.getLength()); }
	public void setImageFile(String path) { data().imageFile = path; }

	public VelroraWorldPOIVector getResult() { return resultVector(); }
	public String getTrackingDataURL() { return data().trackingDataURL; }
}
