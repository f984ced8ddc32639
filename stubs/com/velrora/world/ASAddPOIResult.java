/*
 * Stand-in for the AR SDK's ASAddPOIResult (SWIG enum): what VelroraWorldPOIManager.addPOI did with a
 * POI.
 */
package com.velrora.world;

public enum ASAddPOIResult
{
	ASAddPOISuccess(0),
	ASAddPOIIgnored(1),
	ASAddPOIRemoved(2),
	ASAddPOINotFound(3),
	ASAddPOILoadFailed(4);

	private final int swigValue;

	ASAddPOIResult(int swigValue)
	{
		this.swigValue = swigValue;
	}

	public final int swigValue()
	{
		return swigValue;
	}

	public static ASAddPOIResult swigToEnum(int swigValue)
	{
		for (ASAddPOIResult result : values())
			if (result.swigValue == swigValue)
				return result;
		throw new IllegalArgumentException("No enum " + ASAddPOIResult.class + " with value " + swigValue);
	}
}
