/*
 * Stand-in for the AR SDK's LLACoordinate (SWIG wrapper): latitude, longitude, altitude and accuracy
 * kept in the handle table.
 */
package com.velrora.unifeye.ndk;

public class LLACoordinate extends NativeObject
{
	public LLACoordinate(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	public LLACoordinate(double latitude, double longitude, double altitude, double accuracy)
	{
		super(new double[] { latitude, longitude, altitude, accuracy });
	}

	private double[] values()
	{
		return (double[]) value();
	}

	public double getLatitude() { return values()[0]; }
	public double getLongitude() { return values()[1]; }
	public double getAltitude() { return values()[2]; }
	public double getAccuracy() { return values()[3]; }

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
