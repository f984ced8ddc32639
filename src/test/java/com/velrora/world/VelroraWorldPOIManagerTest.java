/*
 * Tests the POI manager both inside the AR view and on its own. openARView waits until five
 * billboards are found by probing the engine's geometry across the surface, and stores one point
 * on each by POI id. touch then taps a stored point, so the tests can check what the click did:
 * play or stop a sound, start a video viewer, open a website or switch channel. engine builds a
 * POI manager on a plain activity, whose delegate loads billboards through the engine and keeps
 * each camera frame handed to it in frames; the addPOI and camera tests use it.
 */
package com.velrora.world;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.obvovan.BrotherAR.BrotherARViewActivity;
import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.view.JunaioARViewActivity;
import com.velrora.unifeye.UnifeyeCameraView;
import com.velrora.unifeye.ndk.*;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VelroraWorldPOIManagerTest
{
	private BrotherARViewActivity ar;
	private View surface;
	/** Where each POI's billboard is on the surface, by POI id */
	private final Map<String, int[]> billboards = new HashMap<String, int[]>();
	private final List<byte[]> frames = new ArrayList<byte[]>();

	@Before
	public void setUp()
	{
		StubServer.start();
		StubServer.setDown(false);
	}

	/** Opens the AR view and waits until channel 131085's five billboards are on the surface */
	private void openARView() throws Exception
	{
		ar = Robolectric.buildActivity(BrotherARViewActivity.class).setup().get();
		// Makes up to 300 passes. Each pass advances the main looper by 30 ms, re-reads the view's
		// private fields, which may still be null early on, and rescans the surface every 4
		// pixels.
		for (int i = 0; i < 300 && billboards.size() < 5; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			surface = ReflectionHelpers.getField(ar, "mUnifeyeSurfaceView");
			manager = ReflectionHelpers.getField(ar, "mPOIManager");
			IUnifeyeMobileAndroid unifeye = ReflectionHelpers.getField(ar, "mUnifeyeMobile");
			// The map is cleared on each pass, so the stored points come from the latest rendering
			// only; a POI keeps the last point found for it.
			billboards.clear();
			for (int x = 0; manager != null && x < surface.getWidth(); x += 4)
				for (int y = 0; y < surface.getHeight(); y += 4)
				{
					IUnifeyeMobileGeometry g = unifeye.getGeometryFromScreenCoordinates(x, y, true);
					if (g != null)
						billboards.put(manager.getVelroraWorldPOIForUnifeyeGeometry(g).getPid(), new int[] { x, y });
				}
		}
		assertEquals(5, billboards.size());
		// Clears activities started while loading, so later checks see only what the touch
		// started.
		shadowOf(ar).clearNextStartedActivities();
	}

	private void touch(int[] at)
	{
		// A down and an up at the same point make a tap, and idling afterwards runs whatever the
		// click posts.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Something on the device views the URL */
	private void viewer(String url, String type)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), type);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "Viewer";
		// Registers a handler for this VIEW intent, so that resolving it through this package
		// manager finds an activity.
		shadowOf(ar.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void touchingASoundPOIPlaysItAndAgainStopsIt() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		openARView();
		MediaPlayer player = ReflectionHelpers.getField(ar, "mMediaPlayer");
		// The first tap starts the cached copy of the sound, and a second tap stops it.
		touch(billboards.get("1002"));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		String sound = JunaioPlugin.remoteAssetsManager.getAsset(manager.getPOIForID("1002").getSoundURL());
		assertEquals(DataSource.toDataSource(sound), shadowOf(player).getDataSource());
		touch(billboards.get("1002"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void touchingAVideoPOIStartsTheVideoViewer() throws Exception
	{
		openARView();
		String url = manager.getPOIForID("1003").getVideoURL();
		viewer(url, "video/*");
		touch(billboards.get("1003"));
		Intent intent = shadowOf(ar).getNextStartedActivity();
		assertEquals(url, intent.getDataString());
		assertEquals("video/*", intent.getType());
	}

	@Test
	public void touchingAWebsitePOIOpensTheWebsite() throws Exception
	{
		openARView();
		String url = manager.getPOIForID("1004").getWebsiteURL();
		viewer(url, null);
		touch(billboards.get("1004"));
		// The website is opened through the application rather than the activity, so the intent is
		// read from the application's shadow.
		Intent intent = shadowOf(ar.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void touchingAChannelPOISwitchesChannel() throws Exception
	{
		openARView();
		touch(billboards.get("1005"));
		assertEquals(131086, JunaioARViewActivity.getCurrentChannelID());
	}

	@Test
	public void touchingEmptyScreenDoesNothing() throws Exception
	{
		openARView();
		// The bottom-right corner is taken to hold no billboard: no activity starts and the
		// channel stays at 131085.
		touch(new int[] { surface.getWidth() - 1, surface.getHeight() - 1 });
		assertNull(shadowOf(ar).getNextStartedActivityForResult());
		assertNull(shadowOf(ar.getApplication()).getNextStartedActivity());
		assertEquals(131085, JunaioARViewActivity.getCurrentChannelID());
	}

	/** A POI manager on a plain activity, its delegate loading the billboards through the engine */
	private IUnifeyeMobileAndroid engine(Activity activity)
	{
		final IUnifeyeMobileAndroid unifeye = VelroraWorldPOIManager.createMobileSDK(activity);
		// The renderer is set to 640 by 480, the same size given to the manager below.
		unifeye.initializeRenderer(640, 480, ERENDER_SYSTEM.ERENDER_SYSTEM_OPENGL_ES_2_0);
		manager = new VelroraWorldPOIManager(unifeye, new IVelroraWorldPOIManagerDelegate()
		{
			public IUnifeyeMobileGeometry loadImageBillboard(VelroraWorldPOI poi, String localPath, IUnifeyeMobile u)
			{
				return unifeye.loadImageBillboard(localPath);
			}

			public void onNewCameraFrame(ByteBuffer frame)
			{
				// Keeps the raw bytes of each delivered frame, in order.
				frames.add(frame.getBuffer());
			}
		}, new Vector2d(640, 480));
		return unifeye;
	}

	/**
	 * Shared by openARView, which reads the AR view's own manager, and by engine, which builds a
	 * new one.
	 */
	private VelroraWorldPOIManager manager;

	@Test
	public void addPOILoadsTheBillboardOrSaysItFailed() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IUnifeyeMobileAndroid unifeye = engine(activity);
		File png = new File(activity.getCacheDir(), "thumb.png");
		FileOutputStream out = new FileOutputStream(png);
		// A blank 256 by 100 PNG is enough to load as a billboard.
		Bitmap.createBitmap(256, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		VelroraWorldPOI.Data loaded = new VelroraWorldPOI.Data(), failing = new VelroraWorldPOI.Data();
		loaded.pid = "1";
		loaded.thumbnailURL = "http://x/thumb.png";
		failing.pid = "2";
		failing.thumbnailURL = "http://x/missing.png";
		manager.setLocalFileForURL(loaded.thumbnailURL, png.getPath());
		// The second URL maps to a file that is never written, so its load fails.
		manager.setLocalFileForURL(failing.thumbnailURL, new File(activity.getCacheDir(), "missing.png").getPath());

		assertEquals(ASAddPOIResult.ASAddPOISuccess, manager.addPOI(new VelroraWorldPOI(loaded)));
		// Screen point (100, 50) hits the loaded billboard and maps back to POI 1.
		assertEquals("1", manager.getVelroraWorldPOIForUnifeyeGeometry(unifeye.getGeometryFromScreenCoordinates(100, 50, true)).getPid());
		assertEquals(ASAddPOIResult.ASAddPOILoadFailed, manager.addPOI(new VelroraWorldPOI(failing)));
		// A POI whose billboard fails to load is not kept.
		assertNull(manager.getPOIForID("2"));
	}

	@Test
	public void cameraGivesTheClosestPreviewSizeAndItsFramesInOrder() throws Exception
	{
		// Registering camera 0 gives the engine a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IUnifeyeMobileAndroid unifeye = engine(activity);
		// A request for 700 by 500 yields 640 by 480, the closest preview size offered.
		Vector2di size = unifeye.startCamera(0, 700, 500);
		assertEquals(640, size.getX());
		assertEquals(480, size.getY());

		ViewGroup content = activity.findViewById(android.R.id.content);
		UnifeyeCameraView camera = (UnifeyeCameraView) content.getChildAt(content.getChildCount() - 1);
		// The surface callbacks are called by hand to bring the camera view's preview up.
		camera.surfaceCreated(camera.getHolder());
		camera.surfaceChanged(camera.getHolder(), 0, 640, 480);
		unifeye.requestCameraImage();
		// No preview frame has arrived yet, so this request hands nothing to the delegate.
		assertTrue(frames.isEmpty());

		ShadowCamera shadow = shadowOf(camera.getCamera());
		for (byte i = 0; i < 2; i++)
		{
			// Marks the first byte of each callback buffer, 1 and then 2, so the order of the
			// delivered frames can be checked.
			shadow.getAddedCallbackBuffers().get(i)[0] = (byte) (i + 1);
			shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(i));
		}
		unifeye.render();
		unifeye.requestCameraImage();
		unifeye.requestCameraImage();
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0)[0]);
		assertEquals(2, frames.get(1)[0]);
		// A 640 by 480 frame holds 640 × 480 × 3 / 2 = 460800 bytes.
		assertEquals(640 * 480 * 3 / 2, frames.get(0).length);

		// The app leaves and comes back: the surface tells the camera view, which opens the camera again
		FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
		// Iterates over a copy of the callback list, so the loop is not affected if a callback
		// changes the holder's list.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceDestroyed(holder);
		assertNull(camera.getCamera());
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		// The reopened camera is a new object, so its shadow is fetched again.
		shadow = shadowOf(camera.getCamera());
		shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(0));
		unifeye.requestCameraImage();
		assertEquals(3, frames.size());

		// Frames asked for once the camera is released: reading one does not wait forever
		camera.stopCamera();
		camera.enablePreviewCallback(true);
		FutureTask<ImageStruct> next = new FutureTask<ImageStruct>(camera::getNextFrame);
		new Thread(next).start();
		// Waits at most 2 s; if getNextFrame blocks, the timeout fails the test.
		next.get(2, TimeUnit.SECONDS);
		unifeye.stopCamera();
		assertNull(camera.getCamera());
	}
}
