/*
 * Stand-in for the AR SDK's AS_VelroraWorldRequestCommand (SWIG enum): the kind of a world
 * client request.
 */
package com.velrora.world;

public enum AS_VelroraWorldRequestCommand
{
	AS_VelroraWorldRequestType_POI_SEARCH(0),
	AS_VelroraWorldRequestType_POI_VISUAL_SEARCH(1),
	AS_VelroraWorldRequestType_POI_EVENT(2),
	AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH(3);

	private final int swigValue;

	AS_VelroraWorldRequestCommand(int swigValue)
	{
		this.swigValue = swigValue;
	}

	public final int swigValue()
	{
		return swigValue;
	}

	public static AS_VelroraWorldRequestCommand swigToEnum(int swigValue)
	{
		for (AS_VelroraWorldRequestCommand command : values())
			if (command.swigValue == swigValue)
				return command;
		throw new IllegalArgumentException("No enum " + AS_VelroraWorldRequestCommand.class + " with value " + swigValue);
	}
}
