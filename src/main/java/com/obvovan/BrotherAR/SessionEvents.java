package com.obvovan.BrotherAR;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook login succeeds or fails and when a logout
 * begins and finishes. Listeners are called in the order they were added.
 */
public class SessionEvents
{
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	/** Listener for login results */
	public static interface AuthListener
	{
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	/** Listener for logout progress */
	public static interface LogoutListener
	{
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener)
	{
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener)
	{
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener)
	{
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess()
	{
		// A copy, since a listener may add or remove listeners while being called
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners))
		{
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners))
		{
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin()
	{
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners))
		{
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish()
	{
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners))
		{
			listener.onLogoutFinish();
		}
	}
}
