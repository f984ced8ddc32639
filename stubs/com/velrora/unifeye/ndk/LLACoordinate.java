/*
 * Stand-in for the AR SDK's LLACoordinate (SWIG wrapper): latitude, longitude, altitude and accuracy
 * kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class LLACoordinate
{
	private long swigCPtr;
	protected boolean swigCMemOwn;

	public LLACoordinate(long cPtr, boolean cMemoryOwn)
	{
		swigCPtr = cPtr;
		swigCMemOwn = cMemoryOwn;
	}

	public LLACoordinate(double latitude, double longitude, double altitude, double accuracy)
	{
		this(NativeHeap.add(new double[] { latitude, longitude, altitude, accuracy }), true);
	}

	public LLACoordinate()
	{
		this(0, 0, 0, 0);
	}

	public static long getCPtr(LLACoordinate obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete()
	{
		if (swigCPtr != 0 && swigCMemOwn)
			NativeHeap.remove(swigCPtr);
		swigCPtr = 0;
	}

	private double[] value()
	{
		return (double[]) NativeHeap.get(swigCPtr);
	}

	public double getLatitude() { return value()[0]; }
	public double getLongitude() { return value()[1]; }
	public double getAltitude() { return value()[2]; }
	public double getAccuracy() { return value()[3]; }
	public void setLatitude(double v) { value()[0] = v; }
	public void setLongitude(double v) { value()[1] = v; }
	public void setAltitude(double v) { value()[2] = v; }
	public void setAccuracy(double v) { value()[3] = v; }

	/** Great-circle distance in metres (haversine), as the SDK gives POI distances. */
	public double distanceTo(LLACoordinate other)
	{
		double r = 6371000.0;
		double dLat = Math.toRadians(other.getLatitude() - getLatitude());
		double dLon = Math.toRadians(other.getLongitude() - getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(getLatitude()))
				* Math.cos(Math.toRadians(other.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public String toString()
	{
		return getLatitude() + "," + getLongitude() + "," + getAltitude();
	}
}
