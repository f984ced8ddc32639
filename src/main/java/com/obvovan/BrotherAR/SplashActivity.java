/*
 * Launcher screen that fills the display with the splash image, then after SPLASH_TIME
 * milliseconds opens the home screen and closes itself.
 */
package com.obvovan.BrotherAR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

/**
 * The launcher: shows the splash, then opens the home screen
 */
public class SplashActivity extends Activity
{
	/** How long the splash stays on screen */
	public static final int SPLASH_TIME = 2000;

	public static void log(String message)
	{
		Log.d("BrotherAR", message);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ImageView splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setImageResource(R.drawable.splash_brother_ar);
		setContentView(splash);

		// The Handler is created on the main thread in onCreate, so the delayed Runnable runs
		// there; finish() afterwards drops the splash from the back stack, so Back from home does
		// not show it again.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				startActivity(new Intent(SplashActivity.this, BrotherARMainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
