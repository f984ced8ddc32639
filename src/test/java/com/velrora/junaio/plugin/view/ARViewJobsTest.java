/*
 * Exercises the AR view activity end to end against the stub server. It covers loading a channel's
 * POIs as billboards, opening the detail dialog by touching a billboard, playing a sound from the
 * dialog, feeding rotation and location into the view, and the toast shown when the server is
 * down. Loading and rendering go on outside the test thread, so waitFor alternates idling the main
 * looper with sleeping until a condition holds. touchDetailPOI finds a POI's billboard by probing
 * the engine's geometry at screen points, and openWithPOIs waits for the view's mInvalidated flag,
 * which these tests take as the sign that the POIs are drawn.
 */
package com.velrora.junaio.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
		// Clears the down flag after each test, so a later test that does not set it finds the
		// server answering.
		StubServer.setDown(false);
	}

	private void waitFor(BooleanSupplier condition)
	{
		// Runs up to 200 rounds of 50 ms looper time plus 50 ms real sleep, about ten seconds,
		// before the final assertion.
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
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the progress bar can be checked while
		// loading has not begun; the first held task is then run on its own thread.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		controller = Robolectric.buildActivity(BrotherARViewActivity.class).setup();
		activity = controller.get();
		assertEquals(View.VISIBLE, progress().getVisibility());
		new Thread(held.get(0)).start();
		waitFor(() -> activity.mInvalidated);
		assertEquals(View.GONE, progress().getVisibility());
		assertEquals(131085, JunaioARViewActivity.getCurrentChannelID());
		for (String pid : new String[] { "1001", "1002", "1003", "1004", "1005" })
		{
			assertNotNull(activity.mPOIManager.getPOIForID(pid));
			assertTrue(new File(JunaioDataManager.BILLBOARD_CACHE_DIR, pid + ".png").exists());
		}
		VelroraWorldPOI poi = JunaioPlugin.dataManager.getPOI("1001");
		// The distance only has to be within 1 m of 40.
		assertEquals(40, poi.getCurrentDistance(), 1);
		// The billboard: the thumbnail at the left, name and distance in white text at the right
		Bitmap billboard = BitmapFactory.decodeFile(JunaioDataManager.BILLBOARD_CACHE_DIR + "/1001.png");
		Bitmap thumbnail = JunaioPlugin.remoteAssetsManager.getImage(poi.getThumbnailURL());
		// The thumbnail sits at the billboard's left: the thumbnail pixel at one ninth of its
		// width and height must match billboard pixel (14, 28).
		assertEquals(thumbnail.getPixel(thumbnail.getWidth() / 9, thumbnail.getHeight() / 9), billboard.getPixel(14, 28));
		// White pixels are counted in two boxes, one for the name and one lower for the distance;
		// more than 20 and more than 10 white pixels are taken as drawn text.
		assertTrue(whitePixels(billboard, 90, 22, 250, 45) > 20);
		assertTrue(whitePixels(billboard, 105, 75, 160, 92) > 10);
	}

	private int whitePixels(Bitmap bitmap, int left, int top, int right, int bottom)
	{
		int count = 0;
		for (int y = top; y < bottom; ++y)
			for (int x = left; x < right; ++x)
				count += (bitmap.getPixel(x, y) == Color.WHITE) ? 1 : 0;
		return count;
	}

	/** Touches the billboard of the POI and gives the detail dialog's intent */
	private Intent touchDetailPOI(String pid)
	{
		View surface = activity.mUnifeyeSurfaceView;
		int[] point = null;
		// Scans a 10-pixel grid row by row and stops at the first point whose geometry maps to the
		// wanted POI id.
		for (int y = 0; y < surface.getHeight() && point == null; y += 10)
			for (int x = 0; x < surface.getWidth() && point == null; x += 10)
			{
				IUnifeyeMobileGeometry g = activity.mUnifeyeMobile.getGeometryFromScreenCoordinates(x, y, true);
				if (g != null && pid.equals(activity.mPOIManager.getVelroraWorldPOIForUnifeyeGeometry(g).getPid()))
					point = new int[] { x, y };
			}
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Other activities may have been started before the dialog, so the queue is drained until
		// the POIDetailDialog intent appears.
		while (intent != null && !intent.getComponent().getClassName().equals(POIDetailDialog.class.getName()))
			intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void detailDialogShowsPOIAndCloseReturnsToRunningARView()
	{
		openWithPOIs();
		Intent intent = touchDetailPOI("1001");
		// The AR view is paused while the dialog runs and is resumed once the result is handed
		// back.
		controller.pause();

		POIDetailDialog dialog = Robolectric.buildActivity(POIDetailDialog.class, intent).setup().get();
		assertEquals("Brother AR", ((TextView) dialog.findViewById(R.id.textPOIName)).getText().toString());
		assertEquals("40 m", ((TextView) dialog.findViewById(R.id.textPOILocation)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.textPOIDescription)).getText().toString().startsWith("Welcome"));
		dialog.findViewById(R.id.buttonClose).performClick();
		assertTrue(dialog.isFinishing());
		// Close finishes the dialog with result code 102, which is passed back to the AR view
		// below.
		assertEquals(102, shadowOf(dialog).getResultCode());

		shadowOf(activity).receiveResult(intent, 102, null);
		controller.resume();
		// Setting mInvalidateAll and waiting for it to clear shows that the resumed view is
		// processing again.
		activity.mInvalidateAll = true;
		waitFor(() -> !activity.mInvalidateAll);
	}

	@Test
	public void soundButtonOfDetailDialogPlaysTheSound()
	{
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener keeps the shadow of the player the view builds, and the 1000 ms
		// media info lets any data source be prepared.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		openWithPOIs();
		VelroraWorldPOI poi = JunaioPlugin.dataManager.getPOI("1002");
		JunaioPlugin.dataManager.selectPOI(poi);
		Intent intent = new Intent(activity, POIDetailDialog.class);
		activity.startActivityForResult(intent, 1002);
		POIDetailDialog dialog = Robolectric.buildActivity(POIDetailDialog.class, intent).setup().get();
		// For this sound POI the second action button is hidden, and the first returns result 101
		// with the sound URL stored under the package name plus ".URL".
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonAction1).getVisibility());
		dialog.findViewById(R.id.buttonAction0).performClick();
		assertEquals(101, shadowOf(dialog).getResultCode());
		Intent data = shadowOf(dialog).getResultIntent();
		assertEquals(poi.getSoundURL(), data.getStringExtra(activity.getPackageName() + ".URL"));

		shadowOf(activity).receiveResult(intent, 101, data);
		ShadowLooper.idleMainLooper();
		String local = JunaioPlugin.remoteAssetsManager.getAsset(poi.getSoundURL());
		// Once the result reaches the AR view, the player is given the locally cached copy of the
		// sound rather than the remote URL, and it is started.
		assertEquals(DataSource.toDataSource(local), player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	@Test
	public void sensorsReachPOIManagerDistancesAndDetailDialogRotation()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		openWithPOIs();
		String key = activity.getPackageName() + "ROTATEDLAYOUT_ORIENTATION";
		// Before any rotation event, the detail intent carries orientation 0 under this
		// package-based key.
		assertEquals(0, touchDetailPOI("1001").getIntExtra(key, -1));
		// Lying flat, screen up: pitch 0 and roll 0 give layout orientation 2
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0, 0, 0 }).build());
		assertEquals(2, touchDetailPOI("1001").getIntExtra(key, -1));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Moves the device by a latitude of 40 divided by this factor. POI 1001, about 40 m away
		// before, must then be within 1 m in both the data manager and the POI manager.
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
		// The expected text is looked up by resource name, so the test follows whatever message
		// the plugin shows.
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, progress().getVisibility());
	}
}
