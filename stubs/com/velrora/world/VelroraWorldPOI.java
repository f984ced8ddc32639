/*
 * Stand-in for the AR SDK's VelroraWorldPOI (SWIG wrapper): the POI's content is a Data object kept
 * in the handle table. What a touch on the POI does is given by its click action: "detail",
 * "sound", "video", "website" or "channel".
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.NativeHeap;
import com.velrora.unifeye.ndk.NativeObject;

import java.util.ArrayList;
import java.util.Arrays;

public class VelroraWorldPOI extends NativeObject
{
	/** The native POI */
	public static class Data
	{
		public String pid = "", name = "", description = "", thumbnailURL = "";
		public double latitude, longitude, altitude;
		public ArrayList<String> assetURLs = new ArrayList<String>();
		/** The handle of assetURLs once getAssetURLs gave it out */
		long assetURLsPtr;
		public String clickAction = "detail";
		public String soundURL = "", videoURL = "", websiteURL = "";
		public int switchChannelID;
		public boolean removed, visibleOnRadar = true, adPOI;
		public float currentDistance;

		Data copy()
		{
			Data d = new Data();
			d.pid = pid; d.name = name; d.description = description; d.thumbnailURL = thumbnailURL;
			d.latitude = latitude; d.longitude = longitude; d.altitude = altitude;
			d.assetURLs = new ArrayList<String>(assetURLs);
			d.clickAction = clickAction;
			d.soundURL = soundURL; d.videoURL = videoURL; d.websiteURL = websiteURL;
			d.switchChannelID = switchChannelID;
			d.removed = removed; d.visibleOnRadar = visibleOnRadar; d.adPOI = adPOI;
			d.currentDistance = currentDistance;
			return d;
		}

		/** Everything the server sends, the removed flag and the distance left aside */
		Object[] content()
		{
			return new Object[] { pid, name, description, thumbnailURL, latitude, longitude, altitude, assetURLs,
					clickAction, soundURL, videoURL, websiteURL, switchChannelID, visibleOnRadar, adPOI };
		}
	}

	public VelroraWorldPOI(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public VelroraWorldPOI(Data data)
	{
		super(data);
	}

	/** Copy constructor: a new native POI with the same content */
	public VelroraWorldPOI(VelroraWorldPOI other)
	{
		this(other.data().copy());
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn && data().assetURLsPtr != 0)
			NativeHeap.remove(data().assetURLsPtr);
		super.delete();
	}

	public Data data()
	{
		return (Data) value();
	}

	public String getPid() { return data().pid; }
	public String getName() { return data().name; }
	public String getDescription() { return data().description; }
	public String getThumbnailURL() { return data().thumbnailURL; }
	public String getClickAction() { return data().clickAction; }
	public String getSoundURL() { return data().soundURL; }
	public String getVideoURL() { return data().videoURL; }
	public String getWebsiteURL() { return data().websiteURL; }
	public int getSwitchChannelID() { return data().switchChannelID; }
	public boolean getRemoved() { return data().removed; }
	public void setRemoved(boolean removed) { data().removed = removed; }
	public boolean isVisibleOnRadar() { return data().visibleOnRadar; }
	public boolean isAdPOI() { return data().adPOI; }
	public float getCurrentDistance() { return data().currentDistance; }

	public LLACoordinate getLocation()
	{
		return new LLACoordinate(data().latitude, data().longitude, data().altitude, 0);
	}

	/** The POI's asset URLs, a vector the POI owns */
	public StringVector getAssetURLs()
	{
		Data d = data();
		if (d.assetURLsPtr == 0)
			d.assetURLsPtr = NativeHeap.add(d.assetURLs);
		return new StringVector(d.assetURLsPtr, false);
	}

	/** Sets the user's position, which gives the POI's current distance in metres */
	public void setCurrentPosition(LLACoordinate position)
	{
		LLACoordinate location = getLocation();
		data().currentDistance = (float) location.distanceTo(position);
		location.delete();
	}

	public boolean hasSameContentAs(VelroraWorldPOI other)
	{
		return Arrays.equals(data().content(), other.data().content());
	}

	public String toString()
	{
		return "POI " + getPid() + " '" + getName() + "'";
	}
}
