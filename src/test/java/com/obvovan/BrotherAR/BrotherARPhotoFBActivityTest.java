/*
 * Robolectric tests of BrotherARPhotoFBActivity, the screen that shows a taken photo and offers
 * save, share and logout through its options menu. Before each test, setUp writes a 40 by 60 PNG
 * where the AR view leaves its photo and starts the stub server, which serves the channel caption
 * and records tracking hits. It also points the stubbed sign-in at a fresh temporary folder, where
 * each post appears as a .jpg with a .txt caption. Uploads and hits finish on other threads, so
 * tests poll with waitFor and idle the main looper between checks.
 */
package com.obvovan.BrotherAR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrotherARPhotoFBActivityTest
{
	/**
	 * This is the account line the screen shows once a session exists, built from the stub user
	 * set in setUp.
	 */
	private static final String NAME = "Your current facebook account is Ann Lee";
	/** stubs/server-data/channels/131085/caption.json */
	private static final String CAPTION = "My photo with Brother AR\nhttp://link.example/app";
	private Application app;
	private File photo, posts;
	/** This test's app ID, which its tracking hits carry */
	private final String appID = "app-" + System.nanoTime();

	@Before
	public void setUp() throws Exception
	{
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Each test gets its own empty folder, so counting the .jpg files in it counts only that
		// test's posts.
		posts = Files.createTempDirectory("fb").toFile();
		System.setProperty("facebook.stub.dir", posts.getPath());
		System.setProperty("facebook.stub.user", "Ann Lee");
		// The file name is the one the AR view writes. The 40 by 60 size lets the assertions
		// recognise this picture by its width and height.
		photo = new File(app.getCacheDir(), "temp_pic.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@After
	public void tearDown()
	{
		// Only the failing sign-in switch is cleared, and the delay is reset, so neither carries
		// into the next test.
		System.clearProperty("facebook.stub.signin");
		StubServer.setDelay(0);
	}

	private Activity open()
	{
		// Passes the extras the AR view sends: the photo path, the app ID that tracking hits must
		// carry, and channel 131085, whose caption the stub serves.
		Intent intent = new Intent(app, BrotherARPhotoFBActivity.class).putExtra("BitmapLocation", photo.getPath())
				.putExtra("AppID", appID).putExtra("ChannelID", 131085);
		return Robolectric.buildActivity(BrotherARPhotoFBActivity.class, intent).setup().get();
	}

	/** The options menu as the menu key builds it */
	private MenuItem item(Activity activity, int id)
	{
		// A fresh menu is built on each call, so a null result means the prepare step left that
		// item out for the current state, for example when logged out or offline.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id);
	}

	private void click(Activity activity, int id)
	{
		// Runs what the selection posted to the main looper, so dialogs and toasts exist when this
		// returns; work on other threads is not waited for.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(activity, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String name(Activity activity)
	{
		return ((TextView) activity.findViewById(R.id.textFbUserName)).getText().toString();
	}

	private static String dialog()
	{
		// Returns null before any alert has appeared; otherwise it returns the newest alert's
		// message, even if that alert came from an earlier action.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits for the tracking server to receive the act from this test's app */
	private void waitForAct(String act) throws InterruptedException
	{
		// The hit list is copied before streaming, because the server thread may add to it during
		// the check; matching on uid ignores hits from other tests.
		waitFor(() -> new ArrayList<Map<String, String>>(StubServer.hits()).stream()
				.anyMatch(hit -> appID.equals(hit.get("uid")) && act.equals(hit.get("act"))));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls at most 500 times with 10 ms sleeps, about five seconds plus idling, and then
		// asserts once more, so a timeout fails. Idling on each turn lets results posted back from
		// workers run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void storeSession()
	{
		// Stores a dummy token that expires a minute from now, so a new screen finds a signed-in
		// user without going through sign-in.
		Facebook stored = new Facebook("app");
		stored.setAccessToken("token-1");
		stored.setAccessExpires(System.currentTimeMillis() + 60000);
		SessionStore.save(stored, app);
	}

	@Test
	public void showsPhotoAndStoredAccount()
	{
		Activity activity = open();
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photoView)).getDrawable()).getBitmap();
		// A height of 60 shows the test's own photo was loaded. With no session, the name is empty
		// and logout is hidden.
		assertEquals(60, shown.getHeight());
		assertEquals("", name(activity));
		assertNull(item(activity, BrotherARPhotoFBActivity.btnFBLogoutID));

		storeSession();
		// A screen opened after the session is stored picks the session up during setup.
		assertEquals(NAME, name(open()));
	}

	@Test
	public void savesPhotoOnce() throws Exception
	{
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		Activity activity = open();
		click(activity, BrotherARPhotoFBActivity.btnSavePhotoID);

		// Exactly one file is expected in DCIM/BrotherAR. Its name is eight digits and six digits
		// between brothers_ar_ and .jpg, and its width of 40 shows it is the test photo.
		File[] saved = new File(dcim, "BrotherAR").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("brothers_ar_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(saved[0].getName() + " is saved", dialog());
		waitForAct("snapshot");

		// A second save on the same screen only shows a toast and writes no second file.
		click(activity, BrotherARPhotoFBActivity.btnSavePhotoID);
		assertEquals(app.getString(R.string.photo_had_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(dcim, "BrotherAR").listFiles().length);
	}

	@Test
	public void sharesPhotoOnceAfterSignIn() throws Exception
	{
		Activity activity = open();
		// Sharing without a stored session signs in first; the upload runs off the main thread, so
		// the test polls for the success dialog.
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);
		waitFor(() -> app.getString(R.string.fb_msg_uploaded).equals(dialog()));

		assertEquals(NAME, name(activity));
		// The stub writes each post as a .jpg and a .txt with the same base name; the .txt holds
		// the caption, which must match exactly.
		File[] pictures = posts.listFiles((dir, file) -> file.endsWith(".jpg"));
		assertEquals(1, pictures.length);
		assertEquals(40, BitmapFactory.decodeFile(pictures[0].getPath()).getWidth());
		String caption = new String(Files.readAllBytes(new File(posts, pictures[0].getName().replace(".jpg", ".txt")).toPath()), "UTF-8");
		assertEquals(CAPTION, caption);
		waitForAct("fbpost");

		// A second share is refused with a toast, and the session from the first sign-in is kept,
		// so a new screen shows the account.
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);
		assertEquals(app.getString(R.string.photo_had_uploaded), ShadowToast.getTextOfLatestToast());
		assertEquals(NAME, name(open()));
	}

	@Test
	public void slowServerDoesNotHoldTheScreen() throws Exception
	{
		// Every server reply is delayed two seconds. Both menu actions must still return within
		// 1.5 s, so neither can wait on the server on the main thread. The later waits show that
		// the delayed requests still complete.
		StubServer.setDelay(2000);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		Activity activity = open();
		long start = System.currentTimeMillis();
		click(activity, BrotherARPhotoFBActivity.btnSavePhotoID);
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);
		assertTrue(System.currentTimeMillis() - start < 1500);

		waitForAct("snapshot");
		waitFor(() -> app.getString(R.string.fb_msg_uploaded).equals(dialog()));
		waitForAct("fbpost");
	}

	@Test
	public void failedSignInShowsError() throws Exception
	{
		// Makes the stubbed sign-in fail.
		System.setProperty("facebook.stub.signin", "fail");
		Activity activity = open();
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);

		waitFor(() -> app.getString(R.string.fb_msg_login_error).equals(ShadowToast.getTextOfLatestToast()));
		// After a failed sign-in there is no post and no account name.
		assertEquals(0, posts.list().length);
		assertEquals("", name(activity));

		// Sharing again on the same screen signs in and posts once: the failed sign-in's listener is gone
		System.clearProperty("facebook.stub.signin");
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);
		waitFor(() -> app.getString(R.string.fb_msg_uploaded).equals(dialog()));
		// The extra sleep and idle give any leftover listener time to post a second upload, which
		// the count of one would catch.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, posts.listFiles((dir, file) -> file.endsWith(".jpg")).length);
		assertEquals(NAME, name(activity));
	}

	@Test
	public void logsOut() throws Exception
	{
		storeSession();
		Activity activity = open();
		click(activity, BrotherARPhotoFBActivity.btnFBLogoutID);

		assertEquals(app.getString(R.string.fb_msg_logout), ShadowToast.getTextOfLatestToast());
		assertEquals("", name(activity));
		assertNull(item(activity, BrotherARPhotoFBActivity.btnFBLogoutID));
		// Polled, so the stored session may be cleared after the menu action has returned.
		waitFor(() -> !SessionStore.restore(new Facebook("app"), app));
		assertEquals("", name(open()));
	}

	@Test
	public void withoutNetworkOffersSaveAloneUntilTheNetworkIsBack() throws Exception
	{
		// The current active network is kept for restoring later, and then every network is
		// removed so the screen opens offline.
		ShadowConnectivityManager networks = shadowOf(app.getSystemService(ConnectivityManager.class));
		NetworkInfo active = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		networks.setActiveNetworkInfo(null);
		Activity activity = open();

		// Opening offline shows the no-network toast and a menu with Save but no Share.
		assertEquals(app.getString(R.string.no_network_available), ShadowToast.getTextOfLatestToast());
		assertNotNull(item(activity, BrotherARPhotoFBActivity.btnSavePhotoID));
		assertNull(item(activity, BrotherARPhotoFBActivity.btnSharePhotoID));

		// The click rebuilds the menu, so Share must reappear once the network is back, without
		// reopening the screen, and the upload must succeed.
		networks.setActiveNetworkInfo(active);
		click(activity, BrotherARPhotoFBActivity.btnSharePhotoID);
		waitFor(() -> app.getString(R.string.fb_msg_uploaded).equals(dialog()));
	}
}
