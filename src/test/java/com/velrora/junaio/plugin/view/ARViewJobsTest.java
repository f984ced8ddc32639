package com.velrora.junaio.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obvovan.BrotherAR.BrotherARViewActivity;
import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.R;
import com.velrora.junaio.plugin.data.JunaioDataManager;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.world.VelroraWorldPOI;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARViewJobsTest
{
	private ActivityController<BrotherARViewActivity> controller;
	private BrotherARViewActivity activity;

	@Before
	public void startServer()
	{
		StubServer.start();
	}

	@After
	public void serverBack()
	{
		StubServer.setDelay(0);
		StubServer.setDown(false);
	}

	private void waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		assertTrue(condition.getAsBoolean());
	}

	private View progress()
	{
		return activity.findViewById(R.id.progressBar);
	}

	/** Opens the AR view and waits until the channel's POIs are on screen */
	private void openWithPOIs()
	{
		controller = Robolectric.buildActivity(BrotherARViewActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.mInvalidated);
	}

	@Test
	public void channelPOIsBecomeBillboards() throws Exception
	{
		StubServer.setDelay(300);
		controller = Robolectric.buildActivity(BrotherARViewActivity.class).setup();
		activity = controller.get();
		assertEquals(View.VISIBLE, progress().getVisibility());
		waitFor(() -> activity.mInvalidated);
		assertEquals(View.GONE, progress().getVisibility());
		assertEquals(131085, JunaioARViewActivity.getCurrentChannelID());
		for (String pid : new String[] { "1001", "1002", "1003", "1004", "1005" })
		{
			assertNotNull(activity.mPOIManager.getPOIForID(pid));
			assertTrue(new File(JunaioDataManager.BILLBOARD_CACHE_DIR, pid + ".png").exists());
		}
		VelroraWorldPOI poi = JunaioPlugin.dataManager.getPOI("1001");
		assertEquals(40, poi.getCurrentDistance(), 1);
		Bitmap billboard = BitmapFactory.decodeFile(JunaioDataManager.BILLBOARD_CACHE_DIR + "/1001.png");
		Bitmap thumbnail = JunaioPlugin.remoteAssetsManager.getImage(poi.getThumbnailURL());
		System.out.println("BB " + billboard.getWidth() + "x" + billboard.getHeight() + " " + Integer.toHexString(billboard.getPixel(42, 56)) + " thumb " + Integer.toHexString(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));
		java.nio.file.Files.copy(new File(JunaioDataManager.BILLBOARD_CACHE_DIR + "/1001.png").toPath(), new File("/tmp/bb1001.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void detailDialogShowsPOIAndCloseReturnsToRunningARView()
	{
		openWithPOIs();
		View surface = activity.mUnifeyeSurfaceView;
		int[] point = null;
		for (int y = 0; y < surface.getHeight() && point == null; y += 10)
			for (int x = 0; x < surface.getWidth() && point == null; x += 10)
			{
				IUnifeyeMobileGeometry g = activity.mUnifeyeMobile.getGeometryFromScreenCoordinates(x, y, true);
				if (g != null && "1001".equals(activity.mPOIManager.getVelroraWorldPOIForUnifeyeGeometry(g).getPid()))
					point = new int[] { x, y };
			}
		assertNotNull(point);
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(POIDetailDialog.class.getName()))
			intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		controller.pause();

		POIDetailDialog dialog = Robolectric.buildActivity(POIDetailDialog.class, intent).setup().get();
		assertEquals("Brother AR", ((TextView) dialog.findViewById(R.id.textPOIName)).getText().toString());
		assertEquals("40 m", ((TextView) dialog.findViewById(R.id.textPOILocation)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.textPOIDescription)).getText().toString().startsWith("Welcome"));
		dialog.findViewById(R.id.buttonClose).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(102, shadowOf(dialog).getResultCode());

		shadowOf(activity).receiveResult(intent, 102, null);
		controller.resume();
		activity.mInvalidateAll = true;
		waitFor(() -> !activity.mInvalidateAll);
	}

	@Test
	public void locationChangeReachesPOIManagerAndDistances()
	{
		openWithPOIs();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40 / 111195.0);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
		assertEquals(0, JunaioPlugin.dataManager.getPOI("1001").getCurrentDistance(), 1);
		assertEquals(0, activity.mPOIManager.getPOIForID("1001").getCurrentDistance(), 1);
	}

	@Test
	public void serverDownShowsNoInternet()
	{
		StubServer.setDown(true);
		controller = Robolectric.buildActivity(BrotherARViewActivity.class).setup();
		activity = controller.get();
		String message = JunaioPlugin.getResourceString(activity, "MSGE_NO_INTERNET");
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, progress().getVisibility());
	}
}
