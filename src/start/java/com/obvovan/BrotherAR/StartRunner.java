/*
 * Runs the app's start-up as one Robolectric test that asserts nothing. The splash screen's timer
 * is played forward on the main looper, and the activity it started is then built in its place.
 * The printed texts and the picture therefore come from the screen the user lands on, or from the
 * splash screen if it started nothing.
 */
package com.obvovan.BrotherAR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start, with Robolectric as the host: starts the server replacement, launches the launcher
 * activity as Android would, follows the activity it opens, prints the texts on screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner
{
	@Test
	public void start() throws Exception
	{
		StubServer.start();
		// This is the intent the package manager gives for a launcher tap, so the splash screen
		// receives the same action and categories as at a real start.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Runs the main-looper tasks due within SPLASH_TIME milliseconds, so the splash screen's
		// delayed hand-off fires without waiting in real time.
		ShadowLooper.idleMainLooper(SplashActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);

		// A started activity is only recorded, not run, so the next screen is built by hand from
		// the class named in its intent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
		{
			// asSubclass throws ClassCastException if the named class is not an Activity.
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());

		View root = activity.getWindow().getDecorView();
		// setup() has laid out the decor view, so its size sets the bitmap's size; a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "screen.png");
		// The target folder must already exist, because FileOutputStream does not create
		// directories.
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first. isShown also checks that every ancestor is visible, so text
	 * inside a hidden group is skipped; buttons are TextViews and print their labels.
	 */
	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
