/*
 * Stand-in for the AR SDK's IVelroraWorldPOIManagerDelegate (SWIG director): what the POI manager
 * asks of the app. The director object is registered in the handle table; every call does nothing
 * (or gives null) unless the app overrides it.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.ByteBuffer;
import com.velrora.unifeye.ndk.IUnifeyeMobile;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.NativeHeap;
import com.velrora.unifeye.ndk.NativeObject;

public abstract class IVelroraWorldPOIManagerDelegate extends NativeObject
{
	public IVelroraWorldPOIManagerDelegate()
	{
		super(0, true);
		swigCPtr = NativeHeap.add(this);
	}

	public void playVideo(String videoURL) {}
	public void playSound(String poiID, String soundURL, String localPathToFile) {}
	public void stopSound(String poiID, String soundURL, String localPathToFile, boolean pause) {}
	public void openWebsite(String url) {}
	public void openPOIDetail(VelroraWorldPOI poi) {}
	public void switchChannel(int channelID, VelroraWorldChannelFilterVector filters) {}
	public void onCodeFound(String codeType, String codeValue) {}
	public IUnifeyeMobileGeometry loadImageBillboard(VelroraWorldPOI poi, String localPath, IUnifeyeMobile unifeye) { return null; }
	public void playAlert() {}
	public void setLLAOverride(LLACoordinate lla) {}
	public void triggerPOISearch(boolean removeAllGeometries) {}
	public void sendVelroraWorldRequest(VelroraWorldRequestChannelsVisualSearch request) {}
	public void sendVelroraWorldRequest(VelroraWorldRequestPOIsEvent request) {}
	public void onNewCameraFrame(ByteBuffer cameraFrame) {}
	public void setRadarVisibility(boolean visible) {}
}
