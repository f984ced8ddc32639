// Stand-in for AsyncFacebookRunner of Facebook's old Android SDK: runs a Facebook call in a
// background thread and reports to a RequestListener from that thread.
package com.facebook.android;

import android.content.Context;

import java.io.IOException;

public class AsyncFacebookRunner
{
	private Facebook fb;

	public interface RequestListener
	{
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb)
	{
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					listener.onComplete(fb.logout(context), null);
				}
				catch (IOException e)
				{
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
