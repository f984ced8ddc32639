package com.velrora.unifeye;

import android.util.Log;

/**
 * Logging helper of the Unifeye SDK's Java side.
 * Levels are the ones of android.util.Log (3 = DEBUG ... 6 = ERROR).
 */
public class UnifeyeDebug
{
	private static final String TAG = "Unifeye";
	
	/**
	 * Logs a debug message
	 * @param message
	 */
	public static void log(String message)
	{
		log(Log.DEBUG, message);
	}
	
	/**
	 * Logs a message with the given level
	 * @param level One of the android.util.Log levels
	 * @param message
	 */
	public static void log(int level, String message)
	{
		Log.println(level, TAG, String.valueOf(message));
	}
	
	/**
	 * Logs the stack trace of an exception with the given level
	 * @param level One of the android.util.Log levels
	 * @param e
	 */
	public static void printStackTrace(int level, Exception e)
	{
		log(level, Log.getStackTraceString(e));
	}
}
