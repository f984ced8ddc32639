/*
 * Stand-in for the AR SDK's native side of VelroraWorldPOIManager (SWIG's AS_velroraWorldClientJNI).
 * The native POI manager is a State in the handle table: its POIs (own copies) by id, their
 * billboards, local files for URLs, the user's position and orientation, the distance limit and the
 * tracking data. A touched billboard's POI is acted on by its click action.
 */
package com.velrora.world;

import com.velrora.unifeye.ndk.ByteBuffer;
import com.velrora.unifeye.ndk.IUnifeyeMobile;
import com.velrora.unifeye.ndk.IUnifeyeMobileAndroid;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.NativeHeap;
import com.velrora.unifeye.ndk.Vector2d;
import com.velrora.unifeye.ndk.Vector3d;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AS_velroraWorldClientJNI
{
	private static final Pattern SENSOR_TYPE = Pattern.compile("<Sensor\\s[^>]*type=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

	/** The native POI manager */
	private static final class State
	{
		IUnifeyeMobile unifeye;
		IUnifeyeMobileAndroid.Native engine;
		IVelroraWorldPOIManagerDelegate delegate;
		float screenWidth, screenHeight;
		VelroraWorldPOIManager self;
		final LinkedHashMap<String, VelroraWorldPOI> pois = new LinkedHashMap<String, VelroraWorldPOI>();
		final HashMap<String, Long> geometries = new HashMap<String, Long>();
		final HashMap<String, String> localFiles = new HashMap<String, String>();
		LLACoordinate lla;
		float[] orientation = new float[3];
		float compass, additionalCompass;
		float distanceLimit;
		ASTrackingMode trackingMode = ASTrackingMode.ASTrackingModeNone;
		String playingSound;
		Consumer<ByteBuffer> frameListener;
	}

	private static State state(long cPtr)
	{
		return (State) NativeHeap.get(cPtr);
	}

	public static long VelroraWorldPOIManager_SWIGUpcast(long cPtr)
	{
		// The native POI manager is its own IUnifeyeMobileCallback
		return cPtr;
	}

	public static synchronized long new_VelroraWorldPOIManager(long unifeyePtr, IUnifeyeMobile unifeye, long delegatePtr, IVelroraWorldPOIManagerDelegate delegate, long screenSizePtr, Vector2d screenSize)
	{
		final State m = new State();
		m.unifeye = unifeye;
		m.engine = (IUnifeyeMobileAndroid.Native) NativeHeap.get(unifeyePtr);
		m.delegate = (IVelroraWorldPOIManagerDelegate) NativeHeap.get(delegatePtr);
		m.screenWidth = screenSize.getX();
		m.screenHeight = screenSize.getY();
		m.frameListener = new Consumer<ByteBuffer>()
		{
			public void accept(ByteBuffer frame)
			{
				m.delegate.onNewCameraFrame(frame);
			}
		};
		m.engine.addFrameListener(m.frameListener);
		return NativeHeap.add(m);
	}

	public static synchronized void delete_VelroraWorldPOIManager(long cPtr)
	{
		State m = state(cPtr);
		if (m == null)
			return;
		removeAll(m);
		m.engine.removeFrameListener(m.frameListener);
		if (m.lla != null)
			m.lla.delete();
		NativeHeap.remove(cPtr);
	}

	public static void VelroraWorldPOIManager_director_connect(VelroraWorldPOIManager self, long cPtr, boolean memOwn, boolean weakGlobal)
	{
		state(cPtr).self = self;
	}

	public static void VelroraWorldPOIManager_change_ownership(VelroraWorldPOIManager self, long cPtr, boolean takeOrRelease)
	{
		// Who frees the native object is recorded in the wrapper's swigCMemOwn
	}

	public static long VelroraWorldPOIManager_createMobileSDK(Object activity)
	{
		return IUnifeyeMobileAndroid.create(activity);
	}

	/**
	 * Keeps a copy of the POI and loads its billboard through the delegate. A POI marked removed is
	 * dropped; one identical to a loaded POI is left as it is; a changed one is loaded anew.
	 */
	public static synchronized int VelroraWorldPOIManager_addPOI(long cPtr, VelroraWorldPOIManager self, long poiPtr, VelroraWorldPOI poi)
	{
		State m = state(cPtr);
		if (poiPtr == 0)
			return ASAddPOIResult.ASAddPOINotFound.swigValue();
		String pid = poi.getPid();
		if (poi.getRemoved())
		{
			unload(m, pid);
			return ASAddPOIResult.ASAddPOIRemoved.swigValue();
		}
		VelroraWorldPOI loaded = m.pois.get(pid);
		if (loaded != null && m.geometries.containsKey(pid) && loaded.hasSameContentAs(poi))
			return ASAddPOIResult.ASAddPOIIgnored.swigValue();
		unload(m, pid);
		VelroraWorldPOI copy = new VelroraWorldPOI(poi);
		if (m.lla != null)
			copy.setCurrentPosition(m.lla);
		if (!loadGeometry(m, copy))
		{
			copy.delete();
			return ASAddPOIResult.ASAddPOILoadFailed.swigValue();
		}
		m.pois.put(pid, copy);
		applyDistanceLimit(m, pid);
		return ASAddPOIResult.ASAddPOISuccess.swigValue();
	}

	/** Asks the delegate for the POI's billboard, with the local copy of its thumbnail */
	private static boolean loadGeometry(State m, VelroraWorldPOI poi)
	{
		IUnifeyeMobileGeometry geometry = m.delegate.loadImageBillboard(poi, m.localFiles.get(poi.getThumbnailURL()), m.unifeye);
		long handle = IUnifeyeMobileGeometry.getCPtr(geometry);
		if (handle == 0)
			return false;
		m.geometries.put(poi.getPid(), handle);
		return true;
	}

	private static boolean unload(State m, String pid)
	{
		Long geometry = m.geometries.remove(pid);
		if (geometry != null)
			m.engine.unload(geometry);
		if (pid.equals(m.playingSound))
			m.playingSound = null;
		VelroraWorldPOI poi = m.pois.remove(pid);
		if (poi == null)
			return false;
		poi.delete();
		return true;
	}

	private static void removeAll(State m)
	{
		for (String pid : new ArrayList<String>(m.pois.keySet()))
			unload(m, pid);
	}

	/** A POI farther than the distance limit (when one is set) is hidden */
	private static void applyDistanceLimit(State m, String pid)
	{
		Long geometry = m.geometries.get(pid);
		if (geometry != null)
			m.engine.setVisible(geometry, m.distanceLimit <= 0 || m.pois.get(pid).getCurrentDistance() <= m.distanceLimit);
	}

	public static synchronized boolean VelroraWorldPOIManager_removePOI(long cPtr, VelroraWorldPOIManager self, long poiPtr, VelroraWorldPOI poi)
	{
		return poiPtr != 0 && unload(state(cPtr), poi.getPid());
	}

	public static synchronized void VelroraWorldPOIManager_removeAllPOIs(long cPtr, VelroraWorldPOIManager self)
	{
		removeAll(state(cPtr));
	}

	public static synchronized long VelroraWorldPOIManager_getPOIForID(long cPtr, VelroraWorldPOIManager self, String poid)
	{
		return VelroraWorldPOI.getCPtr(state(cPtr).pois.get(poid));
	}

	private static String pidForGeometry(State m, long geometry)
	{
		for (Map.Entry<String, Long> e : m.geometries.entrySet())
			if (e.getValue() == geometry)
				return e.getKey();
		return null;
	}

	public static synchronized long VelroraWorldPOIManager_getVelroraWorldPOIForUnifeyeGeometry(long cPtr, VelroraWorldPOIManager self, long geometryPtr, IUnifeyeMobileGeometry geometry)
	{
		State m = state(cPtr);
		String pid = pidForGeometry(m, geometryPtr);
		return (pid == null) ? 0 : VelroraWorldPOI.getCPtr(m.pois.get(pid));
	}

	/**
	 * Acts on the touched billboard's POI by its click action: the detail view, the sound (a second
	 * touch while it plays stops it), the video, the website or the channel it switches to.
	 */
	public static synchronized void VelroraWorldPOIManager_onUnifeyeGeometryClicked(long cPtr, VelroraWorldPOIManager self, long geometryPtr, IUnifeyeMobileGeometry geometry)
	{
		State m = state(cPtr);
		String pid = pidForGeometry(m, geometryPtr);
		if (pid == null)
			return;
		VelroraWorldPOI poi = m.pois.get(pid);
		String action = poi.getClickAction();
		if ("sound".equals(action))
		{
			String url = poi.getSoundURL();
			if (pid.equals(m.playingSound))
			{
				m.playingSound = null;
				m.delegate.stopSound(pid, url, m.localFiles.get(url), false);
			}
			else
			{
				m.playingSound = pid;
				m.delegate.playSound(pid, url, m.localFiles.get(url));
			}
		}
		else if ("video".equals(action))
			m.delegate.playVideo(poi.getVideoURL());
		else if ("website".equals(action))
			m.delegate.openWebsite(poi.getWebsiteURL());
		else if ("channel".equals(action))
			m.delegate.switchChannel(poi.getSwitchChannelID(), new VelroraWorldChannelFilterVector());
		else
			m.delegate.openPOIDetail(new VelroraWorldPOI(VelroraWorldPOI.getCPtr(poi), false));
	}

	public static void VelroraWorldPOIManager_onUnifeyeRendered(long cPtr, VelroraWorldPOIManager self)
	{
		// Nothing moves between frames without tracking
	}

	public static void VelroraWorldPOIManager_onAddingPOIsComplete(long cPtr, VelroraWorldPOIManager self)
	{
		// Each POI's billboard is loaded as it is added
	}

	public static void VelroraWorldPOIManager_onDetailViewClose(long cPtr, VelroraWorldPOIManager self)
	{
		// The stand-in keeps no state for opened views
	}

	public static void VelroraWorldPOIManager_onWebViewClose(long cPtr, VelroraWorldPOIManager self, String url)
	{
	}

	public static void VelroraWorldPOIManager_onMovieViewClose(long cPtr, VelroraWorldPOIManager self, String movieURL)
	{
	}

	/** Loads the POI's billboard again */
	public static synchronized boolean VelroraWorldPOIManager_loadPOIIntoUnifeye(long cPtr, VelroraWorldPOIManager self, String poid)
	{
		State m = state(cPtr);
		VelroraWorldPOI poi = m.pois.get(poid);
		if (poi == null)
			return false;
		Long geometry = m.geometries.remove(poid);
		if (geometry != null)
			m.engine.unload(geometry);
		if (!loadGeometry(m, poi))
			return false;
		applyDistanceLimit(m, poid);
		return true;
	}

	public static synchronized void VelroraWorldPOIManager_setLocalFileForURL(long cPtr, VelroraWorldPOIManager self, String url, String localFile)
	{
		state(cPtr).localFiles.put(url, localFile);
	}

	/** The user's position: every POI's distance follows it */
	public static synchronized void VelroraWorldPOIManager_setCurrentLLA(long cPtr, VelroraWorldPOIManager self, long llaPtr, LLACoordinate newPosition)
	{
		State m = state(cPtr);
		if (llaPtr == 0)
			return;
		if (m.lla != null)
			m.lla.delete();
		m.lla = new LLACoordinate(newPosition.getLatitude(), newPosition.getLongitude(), newPosition.getAltitude(), newPosition.getAccuracy());
		for (VelroraWorldPOI poi : m.pois.values())
		{
			poi.setCurrentPosition(m.lla);
			applyDistanceLimit(m, poi.getPid());
		}
	}

	public static synchronized void VelroraWorldPOIManager_setCurrentCompassValue(long cPtr, VelroraWorldPOIManager self, float angle, float additionalAngle)
	{
		State m = state(cPtr);
		m.compass = angle;
		m.additionalCompass = additionalAngle;
	}

	public static synchronized void VelroraWorldPOIManager_setCurrentOrientation(long cPtr, VelroraWorldPOIManager self, long orientationPtr, Vector3d newOrientation)
	{
		if (orientationPtr != 0)
			state(cPtr).orientation = new float[] { newOrientation.getX(), newOrientation.getY(), newOrientation.getZ() };
	}

	public static synchronized void VelroraWorldPOIManager_setDistanceLimit(long cPtr, VelroraWorldPOIManager self, float distanceLimit)
	{
		State m = state(cPtr);
		m.distanceLimit = distanceLimit;
		for (String pid : m.pois.keySet())
			applyDistanceLimit(m, pid);
	}

	public static synchronized float VelroraWorldPOIManager_getMaximumPoiDistance(long cPtr, VelroraWorldPOIManager self)
	{
		float max = 0;
		for (VelroraWorldPOI poi : state(cPtr).pois.values())
			max = Math.max(max, poi.getCurrentDistance());
		return max;
	}

	public static void VelroraWorldPOIManager_stopAllMovieTextures(long cPtr, VelroraWorldPOIManager self)
	{
		// The stand-in plays no movie textures
	}

	/** Reads the tracking data file; false (and no tracking) when it can't be read or names no sensor */
	public static synchronized boolean VelroraWorldPOIManager_setTrackingData(long cPtr, VelroraWorldPOIManager self, String pathToTrackingConfiguration)
	{
		State m = state(cPtr);
		m.trackingMode = ASTrackingMode.ASTrackingModeNone;
		String text;
		try
		{
			text = new String(Files.readAllBytes(new File(pathToTrackingConfiguration).toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			return false;
		}
		Matcher sensor = SENSOR_TYPE.matcher(text);
		if (!sensor.find())
			return false;
		// By its sensor type: "LLACompass", "GPSCompassSensorSource", "BarCode", ...
		String type = sensor.group(1);
		if (type.contains("LLA"))
			m.trackingMode = ASTrackingMode.ASTrackingModeLLACompass;
		else if (type.contains("GPS"))
			m.trackingMode = ASTrackingMode.ASTrackingModeGPSCompass;
		else if (type.contains("Code"))
			m.trackingMode = ASTrackingMode.ASTrackingModeBarCode;
		else
			m.trackingMode = ASTrackingMode.ASTrackingModeOptical;
		return true;
	}

	public static synchronized void VelroraWorldPOIManager_resetTracking(long cPtr, VelroraWorldPOIManager self)
	{
		state(cPtr).trackingMode = ASTrackingMode.ASTrackingModeNone;
	}

	public static synchronized int VelroraWorldPOIManager_getTrackingMode(long cPtr, VelroraWorldPOIManager self)
	{
		return state(cPtr).trackingMode.swigValue();
	}

	/** Hands the delegate a channels visual search for the image (or the code found), from where the user is */
	public static void VelroraWorldPOIManager_sendChannelsVisualSearchRequest(long cPtr, VelroraWorldPOIManager self, long imagePtr, ByteBuffer image, String codeType, String codeValue)
	{
		State m = state(cPtr);
		VelroraWorldRequestChannelsVisualSearch request = (codeType != null && codeValue != null) ? new VelroraWorldRequestChannelsVisualSearch(null, codeType, codeValue) : new VelroraWorldRequestChannelsVisualSearch();
		if (m.lla != null)
			request.setLocation(m.lla.getLatitude(), m.lla.getLongitude(), m.lla.getAltitude());
		if (imagePtr != 0)
			request.setImage(image);
		m.delegate.sendVelroraWorldRequest(request);
	}

	/** Loads every POI's billboard again */
	public static synchronized void VelroraWorldPOIManager_updateBillboardTextures(long cPtr, VelroraWorldPOIManager self)
	{
		for (String pid : new ArrayList<String>(state(cPtr).pois.keySet()))
			VelroraWorldPOIManager_loadPOIIntoUnifeye(cPtr, self, pid);
	}

	/** A code read from the camera goes to the delegate */
	public static void VelroraWorldPOIManager_processCode(long cPtr, VelroraWorldPOIManager self, String codeType, String codeValue)
	{
		state(cPtr).delegate.onCodeFound(codeType, codeValue);
	}

	public static void VelroraWorldPOIManager_onMovieEnd(long cPtr, VelroraWorldPOIManager self, long geometryPtr, IUnifeyeMobileGeometry geometry, String movieName)
	{
		// The stand-in plays no movie textures
	}

	public static void VelroraWorldPOIManager_onMovieEndSwigExplicitVelroraWorldPOIManager(long cPtr, VelroraWorldPOIManager self, long geometryPtr, IUnifeyeMobileGeometry geometry, String movieName)
	{
		VelroraWorldPOIManager_onMovieEnd(cPtr, self, geometryPtr, geometry, movieName);
	}
}
