/*
 * Home screen whose two handlers each start one of the app's screens, the AR view or the settings,
 * on top of this activity.
 */
package com.obvovan.BrotherAR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen: opens the AR view and the settings
 */
public class BrotherARMainActivity extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brother_ar_main);
	}

	/**
	 * The View argument is unused; the home screen stays in the back stack, so Back from the AR
	 * view returns here.
	 */
	public void openARView(View view)
	{
		startActivity(new Intent(this, BrotherARViewActivity.class));
	}

	public void openSettings(View view)
	{
		startActivity(new Intent(this, BrotherARSettingActivity.class));
	}
}
