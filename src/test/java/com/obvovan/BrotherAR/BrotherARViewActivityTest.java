/*
 * Robolectric tests of BrotherARViewActivity's side work: the app ID fetch, the first-run guide,
 * the home and photo buttons, and the exit hit. The app ID is kept in the private file
 * brother_ar_apps_id, and the guide switch is kept in the file named by ar_guide_enable_file.
 * Tests seed or read these files to set up each case. Started activities are only recorded, so
 * tests pull the next started intents and skip the guide where it can come first.
 */
package com.obvovan.BrotherAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrotherARViewActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer()
	{
		StubServer.start();
		// Makes the shared stub server answer normally, whatever an earlier test set.
		StubServer.setDown(false);
	}

	private ActivityController<BrotherARViewActivity> open()
	{
		ActivityController<BrotherARViewActivity> controller = Robolectric.buildActivity(BrotherARViewActivity.class).setup();
		// setup() runs create, start and resume; idling afterwards runs the tasks those steps
		// posted to the main looper.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private String startedAfter(BrotherARViewActivity activity, Class<?> skipped)
	{
		// Each getNextStartedActivity call removes one recorded intent. Intents for the skipped
		// class are dropped, and the first other class name is returned, or null when none are
		// left.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && intent.getComponent().getClassName().equals(skipped.getName()))
			intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private String read(String name) throws Exception
	{
		// openFileInput reads from the app's private files and throws FileNotFoundException if the
		// file is missing.
		FileInputStream in = app.openFileInput(name);
		String text = new String(in.readAllBytes());
		in.close();
		return text;
	}

	@Test
	public void appIDIsFetchedOnceAndStored() throws Exception
	{
		open();
		String id = read("brother_ar_apps_id");
		assertFalse(id.isEmpty());
		// The second open must reuse the stored ID rather than fetch a new one, which would change
		// the file.
		open();
		assertEquals(id, read("brother_ar_apps_id"));
	}

	@Test
	public void withoutNetworkNoAppIDIsFetched()
	{
		// With no active network, no ID file is created at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		assertFalse(new File(app.getFilesDir(), "brother_ar_apps_id").exists());
	}

	@Test
	public void emptyStoredFilesStillOpenTheARView() throws Exception
	{
		// Empty files for both: the screen must still open and must leave the empty ID as it is.
		new FileOutputStream(new File(app.getFilesDir(), "brother_ar_apps_id")).close();
		new FileOutputStream(new File(app.getFilesDir(), app.getString(R.string.ar_guide_enable_file))).close();
		BrotherARViewActivity activity = open().get();
		assertFalse(activity.isFinishing());
		assertEquals("", read("brother_ar_apps_id"));
	}

	@Test
	public void filesThatCannotBeWrittenStillOpenTheARView()
	{
		// Directories in place of both files make writing them fail, yet the activity must not
		// finish.
		new File(app.getFilesDir(), "brother_ar_apps_id").mkdirs();
		new File(app.getFilesDir(), app.getString(R.string.ar_guide_enable_file)).mkdirs();
		assertFalse(open().get().isFinishing());
	}

	/** An AR view whose SDK instance could not be created */
	public static class WithoutSDKActivity extends BrotherARViewActivity
	{
		/**
		 * Deletes the SDK instance after the normal create and clears the field, so later
		 * lifecycle steps and buttons run with it null.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mUnifeyeMobile.delete();
			mUnifeyeMobile = null;
		}
	}

	@Test
	public void arViewWithoutSDKStillGoesHome()
	{
		BrotherARViewActivity activity = Robolectric.buildActivity(WithoutSDKActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.imageButtonHome).performClick();
		// The guide can be started first on a first open, so it is skipped when looking for the
		// home screen.
		assertEquals(BrotherARMainActivity.class.getName(), startedAfter(activity, BrotherARGuideActivity.class));
	}

	@Test
	public void guideOpensOnFirstARViewAndNotAfterClose() throws Exception
	{
		ActivityController<BrotherARViewActivity> controller = open();
		// The first open writes 1 to the guide file, and the guide is the first activity started.
		assertEquals("1", read(app.getString(R.string.ar_guide_enable_file)));
		Intent guide = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BrotherARGuideActivity.class.getName(), guide.getComponent().getClassName());

		BrotherARGuideActivity guideActivity = Robolectric.buildActivity(BrotherARGuideActivity.class, guide).setup().get();
		guideActivity.findViewById(R.id.idButtonClose).performClick();
		assertTrue(guideActivity.isFinishing());
		// Bringing the activity back to resume after the guide closes must not start the guide
		// again.
		controller.pause().stop().restart().start().resume();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void guideSwitchedOffInSettingsDoesNotOpen() throws Exception
	{
		// A 0 in the guide file keeps the guide from opening.
		FileOutputStream out = app.openFileOutput(app.getString(R.string.ar_guide_enable_file), Context.MODE_PRIVATE);
		out.write("0".getBytes());
		out.close();
		assertNull(shadowOf(open().get()).getNextStartedActivity());
	}

	@Test
	public void homeButtonOpensHomeScreen()
	{
		BrotherARViewActivity activity = open().get();
		activity.findViewById(R.id.imageButtonHome).performClick();
		assertEquals(BrotherARMainActivity.class.getName(), startedAfter(activity, BrotherARGuideActivity.class));
	}

	@Test
	public void takePhotoSavesPortraitPictureAndOpensPhotoScreen() throws Exception
	{
		BrotherARViewActivity activity = open().get();
		activity.findViewById(R.id.imageButtonTakePhoto).performClick();
		ShadowLooper.idleMainLooper();
		Intent photo = shadowOf(activity).getNextStartedActivity();
		// Other starts such as the guide can come first, so intents are drained until the photo
		// screen's intent is found.
		while (photo != null && !photo.getComponent().getClassName().equals(BrotherARPhotoFBActivity.class.getName()))
			photo = shadowOf(activity).getNextStartedActivity();
		assertNotNull(photo);
		File file = new File(activity.getCacheDir(), "temp_pic.png");
		assertEquals(file.getAbsolutePath(), photo.getStringExtra("BitmapLocation"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decoding only the bounds reads the saved picture's size without loading it; a height
		// greater than the width means portrait.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), size);
		assertTrue(size.outHeight > size.outWidth);
		assertEquals(read("brother_ar_apps_id"), photo.getStringExtra("AppID"));
		assertEquals(131085, photo.getIntExtra("ChannelID", 0));

		// Taken offline, the photo is sent with channel -888 instead of 131085.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.imageButtonTakePhoto).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-888, shadowOf(activity).getNextStartedActivity().getIntExtra("ChannelID", 0));
	}

	@Test
	public void leavingTheARViewReportsTheUseDuration() throws Exception
	{
		ActivityController<BrotherARViewActivity> controller = open();
		String id = read("brother_ar_apps_id");
		// Pausing, stopping and destroying must add exactly one hit: an app_exit carrying the
		// stored ID and a d value made only of digits.
		int before = StubServer.hits().size();
		controller.pause().stop().destroy();
		Map<String, String> hit = StubServer.hits().get(StubServer.hits().size() - 1);
		assertEquals(before + 1, StubServer.hits().size());
		assertEquals("app_exit", hit.get("act"));
		assertEquals(id, hit.get("uid"));
		assertTrue(hit.get("d").matches("\\d+"));
	}
}
