/*
 * Stand-in for the AR SDK's ASTrackingMode (SWIG enum): the kind of tracking the loaded tracking data
 * sets up, by its sensor type (the stand-in tracks nothing).
 */
package com.velrora.world;

public enum ASTrackingMode
{
	ASTrackingModeNone(0),
	ASTrackingModeGPSCompass(1),
	ASTrackingModeLLACompass(2),
	ASTrackingModeBarCode(3),
	ASTrackingModeOptical(4);

	private final int swigValue;

	ASTrackingMode(int swigValue)
	{
		this.swigValue = swigValue;
	}

	public final int swigValue()
	{
		return swigValue;
	}

	public static ASTrackingMode swigToEnum(int swigValue)
	{
		for (ASTrackingMode mode : values())
			if (mode.swigValue == swigValue)
				return mode;
		throw new IllegalArgumentException("No enum " + ASTrackingMode.class + " with value " + swigValue);
	}
}
