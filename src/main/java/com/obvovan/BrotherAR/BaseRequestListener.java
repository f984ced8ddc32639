package com.obvovan.BrotherAR;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;

import java.io.IOException;

/**
 * A RequestListener whose error callbacks only log; subclasses write onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
{
	public void onIOException(IOException e, final Object state)
	{
		Log.e("BrotherAR", "Facebook request failed: " + e.getMessage());
	}
}
