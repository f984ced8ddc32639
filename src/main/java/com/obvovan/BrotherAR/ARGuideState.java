package com.obvovan.BrotherAR;

/**
 * Whether the AR guide may still be shown over the current AR view
 */
public class ARGuideState
{
	private static boolean state = true;

	public static void setState(boolean newState)
	{
		state = newState;
	}

	public static boolean getState()
	{
		return state;
	}
}
