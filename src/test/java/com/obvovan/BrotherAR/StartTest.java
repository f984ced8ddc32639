/*
 * Drives the app through Robolectric from the launcher. The launch intent must open the splash
 * activity, which starts the home screen only after its delay, and the home screen's first two
 * buttons open the AR view and the settings. The second test checks that the settings toggle is
 * saved in a private file named by a string resource, which readGuideFile reads back, so a
 * reopened settings screen shows the saved state.
 */
package com.obvovan.BrotherAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherShowsSplashThenHomeScreenWhichOpensARViewAndSettings()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obvovan.BrotherAR");
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Nothing may start before the main looper has been advanced by SplashActivity.SPLASH_TIME
		// milliseconds, so this pins the delay rather than an immediate start.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(SplashActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(BrotherARMainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity main = Robolectric.buildActivity(BrotherARMainActivity.class, home).setup().get();
		// The content frame's first child is taken as the button container, and the buttons are
		// addressed by index: 0 opens the AR view and 1 opens the settings.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		assertEquals(BrotherARViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		buttons.getChildAt(1).performClick();
		assertEquals(BrotherARSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsToggleIsWrittenToTheGuideFileAndShownOnReopen() throws Exception
	{
		ActivityController<BrotherARSettingActivity> first = Robolectric.buildActivity(BrotherARSettingActivity.class).setup();
		ToggleButton toggle = (ToggleButton) first.get().findViewById(R.id.ccbtn_setting_arg_enable);
		// The toggle starts unchecked, and one click writes "1" to the file.
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertEquals("1", readGuideFile());
		// The first activity is taken through to destroy before the second is built, so the
		// checked state the second one shows can only come from the file.
		first.pause().stop().destroy();

		BrotherARSettingActivity second = Robolectric.buildActivity(BrotherARSettingActivity.class).setup().get();
		toggle = (ToggleButton) second.findViewById(R.id.ccbtn_setting_arg_enable);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("0", readGuideFile());
	}

	static String readGuideFile() throws Exception
	{
		// Reads the whole file in the platform default charset; the toggle writes a single
		// character, "1" or "0".
		FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(RuntimeEnvironment.getApplication().getString(R.string.ar_guide_enable_file));
		String text = new String(in.readAllBytes());
		in.close();
		return text;
	}
}
