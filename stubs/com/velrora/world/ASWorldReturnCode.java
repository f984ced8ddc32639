/*
 * Stand-in for the AR SDK's ASWorldReturnCode (SWIG enum): what a world client request ended with.
 * HTTP errors keep their status number; every transport failure is AS_WORLD_API_CURLERROR plus
 * the curl error number, so it is at or above AS_WORLD_API_CURLERROR, the highest value.
 */
package com.velrora.world;

public enum ASWorldReturnCode
{
	AS_WORLD_API_SUCCESS(0),
	AS_WORLD_API_XMLPARSINGERROR(1),
	AS_WORLD_API_TIMEOUT(2),
	AS_WORLD_API_REQUESTCANCELED(3),
	AS_WORLD_API_UNAUTHORIZED(401),
	AS_WORLD_API_FORBIDDEN(403),
	AS_WORLD_API_NOTFOUND(404),
	AS_WORLD_API_INTERNALSERVERERROR(500),
	AS_WORLD_API_CURLERROR(1000);

	private final int swigValue;

	ASWorldReturnCode(int swigValue)
	{
		this.swigValue = swigValue;
	}

	public final int swigValue()
	{
		return swigValue;
	}

	public static ASWorldReturnCode swigToEnum(int swigValue)
	{
		for (ASWorldReturnCode code : values())
			if (code.swigValue == swigValue)
				return code;
		throw new IllegalArgumentException("No enum " + ASWorldReturnCode.class + " with value " + swigValue);
	}
}
