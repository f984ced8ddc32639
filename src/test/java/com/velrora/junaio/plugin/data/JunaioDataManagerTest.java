/*
 * Runs the plugin's shared data manager against a local stub server and records each callback it
 * makes, so a test can check what was started, completed or cancelled and with which error code.
 * Requests are queued with addRequest and run one at a time. Their callbacks arrive on the main
 * looper, which waitForRequests keeps idling until the expected number of requests has ended. The
 * tests cover a channel search, an unknown channel, queue order, cancelling a running or a waiting
 * request, filtering an event answer against the loaded POIs, and how the password is stored.
 */
package com.velrora.junaio.plugin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.world.ASWorldReturnCode;
import com.velrora.world.VelroraWorldPOI;
import com.velrora.world.VelroraWorldRequest;
import com.velrora.world.VelroraWorldRequestPOIsEvent;
import com.velrora.world.VelroraWorldRequestPOIsSearch;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JunaioDataManagerTest
{
	private Context context;
	private JunaioDataManager manager;
	private int started;
	private final List<VelroraWorldRequest> completed = new ArrayList<VelroraWorldRequest>();
	private final List<VelroraWorldRequest> cancelled = new ArrayList<VelroraWorldRequest>();
	private final List<Integer> errors = new ArrayList<Integer>();

	@Before
	public void setUp()
	{
		// The delay is reset before each test because cancelledRequestReportsCancelled raises it.
		StubServer.setDelay(0);
		StubServer.start();
		context = RuntimeEnvironment.getApplication();
		JunaioPlugin.initialize(context);
		manager = JunaioPlugin.dataManager;
		manager.registerCallback(callback);
	}

	/**
	 * Each event is appended in the order it arrives, so the lists can be compared with
	 * Arrays.asList to check ordering.
	 */
	private final JunaioDataManager.Callback callback = new JunaioDataManager.Callback()
	{
		public void onRequestStarted() { started++; }
		public void onRequestCancelled(VelroraWorldRequest request) { cancelled.add(request); }
		public void onRequestCompleted(VelroraWorldRequest request, int error) { completed.add(request); errors.add(error); }
	};

	private VelroraWorldRequest search(int channelID)
	{
		VelroraWorldRequestPOIsSearch request = new VelroraWorldRequestPOIsSearch();
		request.setChannel(channelID);
		request.setLocation(0, 0, 0);
		manager.addRequest(request);
		return request;
	}

	/** Runs the main looper until n requests have ended */
	private void waitForRequests(int n) throws InterruptedException
	{
		// Makes up to 1000 passes of an idle plus a 10 ms sleep, roughly ten seconds, before the
		// count assertion fails.
		for (int i = 0; i < 1000 && completed.size() + cancelled.size() < n; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(n, completed.size() + cancelled.size());
	}

	@Test
	public void channelSearchLoadsPOIsAndTrackingData() throws Exception
	{
		search(131085);
		waitForRequests(1);
		assertEquals(Arrays.asList(0), errors);
		assertEquals(5, manager.getPOIs().size());
		VelroraWorldPOI sound = manager.getPOI("1002");
		assertEquals("sound", sound.getClickAction());
		assertNotNull(JunaioPlugin.remoteAssetsManager.getAsset(sound.getSoundURL()));
		assertNotNull(JunaioPlugin.remoteAssetsManager.getImage(sound.getThumbnailURL()));
		assertTrue(manager.isPOIsInvalid());
		assertTrue(manager.isTrackingDataInvalid());
		assertTrue(new String(Files.readAllBytes(new File(manager.getTrackingData()).toPath())).contains("<TrackingData>"));
	}

	@Test
	public void unknownChannelIsNotFound() throws Exception
	{
		search(999);
		waitForRequests(1);
		assertEquals(Arrays.asList(ASWorldReturnCode.AS_WORLD_API_NOTFOUND.swigValue()), errors);
		assertTrue(manager.getPOIs().isEmpty());
		String message = manager.getLastNetworkErrorMessage(context);
		assertNotNull(message);
		assertEquals(JunaioPlugin.getResourceString(context, "MSGE_UNAUTHORIZED_ACCESS"), message);
	}

	@Test
	public void requestsRunOneAtATimeInOrder() throws Exception
	{
		VelroraWorldRequest first = search(131085), second = search(131086), third = search(999);
		// Only the first of three queued requests has started when addRequest returns; each of the
		// others starts when the one before it ends.
		assertEquals(1, started);
		waitForRequests(3);
		assertEquals(Arrays.asList(first, second, third), completed);
		// The unknown channel ends with 404, while the two known channels end with 0.
		assertEquals(Arrays.asList(0, 0, 404), errors);
		assertEquals(3, started);
	}

	@Test
	public void cancelledRequestReportsCancelled() throws Exception
	{
		// A 5000 ms server delay keeps the first request in flight long enough to cancel it; the
		// delay is dropped again below so the queued second request answers quickly.
		StubServer.setDelay(5000);
		VelroraWorldRequest slow = search(131085), next = search(131086);
		for (int i = 0; i < 500 && !manager.isUpdatingPOIs(); ++i)
			Thread.sleep(10);
		Thread.sleep(200);
		manager.cancelCurrentRequest();
		StubServer.setDelay(0);
		waitForRequests(2);
		assertEquals(Arrays.asList(slow), cancelled);
		assertEquals(Arrays.asList(next), completed);
		// POI 1001 comes from the cancelled channel and 2001 from the channel that ran, so only
		// the second answer was applied.
		assertNull(manager.getPOI("1001"));
		assertNotNull(manager.getPOI("2001"));
	}

	@Test
	public void requestCancelledBeforeItRunsLeavesTheOthersOneAtATime() throws Exception
	{
		// Tasks run one after another: holding this one keeps the requests' tasks waiting to run
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try { busy.await(); } catch (InterruptedException e) {}
		});

		try
		{
			// With no callback registered, this first cancellation is not recorded, so
			// waitForRequests(3) below counts only the three later requests.
			manager.registerCallback(null);
			search(131085);
			manager.cancelCurrentRequest();
			shadowOf(Looper.getMainLooper()).idle();

			manager.registerCallback(callback);
			search(131085);
			manager.cancelCurrentRequest();
			VelroraWorldRequest added = search(131086), queued = search(999);
			shadowOf(Looper.getMainLooper()).idle();
			// Two starts have been counted, the cancelled request and the one added after it,
			// while the third still waits behind the blocked executor.
			assertEquals(2, started);
			busy.countDown();
			waitForRequests(3);
			assertEquals(Arrays.asList(added, queued), completed);
			assertEquals(3, started);
		}
		finally
		{
			// Releasing the latch again in finally keeps the serial executor from staying blocked
			// for later tests when an assertion fails.
			busy.countDown();
		}
	}

	@Test
	public void eventAnswerIsFiltered() throws Exception
	{
		search(131085);
		waitForRequests(1);
		VelroraWorldPOI same = manager.getPOI("1001"), changed = manager.getPOI("1002");
		VelroraWorldRequestPOIsEvent event = new VelroraWorldRequestPOIsEvent();
		event.setChannel(131085);
		manager.addRequest(event);
		waitForRequests(2);
		assertEquals(Arrays.asList(0, 0), errors);
		// The unchanged POI keeps its object. The changed POI 1002 is flagged removed and a new
		// object with the new description takes its id, and 1004 is flagged removed. The list
		// grows from 5 to 6 with the removed entries still in it.
		assertSame(same, manager.getPOI("1001"));
		assertFalse(same.getRemoved());
		assertTrue(changed.getRemoved());
		assertEquals("Touch to hear the new jingle.", manager.getPOI("1002").getDescription());
		assertTrue(manager.getPOI("1004").getRemoved());
		assertEquals(6, manager.getPOIs().size());
	}

	@Test
	public void authenticationKeepsThePasswordAsMD5()
	{
		// With the last argument false, the plain password is stored as a digest; with true, the
		// given digest comes back unchanged.
		manager.setClientAuthentication("guest", "secret", false);
		assertTrue(manager.isGuestUser());
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", manager.getPassword());
		manager.setClientAuthentication("velrora", "5eb65d433a752f20d1da4eb86c784c8a", true);
		assertTrue(manager.isEditorUser());
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", manager.getPassword());
	}
}
