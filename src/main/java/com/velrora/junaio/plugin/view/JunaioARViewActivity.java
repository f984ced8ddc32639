/*
 * Runs an augmented-reality camera screen. It creates a native SDK instance, starts the camera and
 * lays a GL surface over a fresh content view. Once that surface has a real size, it builds a POI
 * manager that places the POIs held by the shared data manager into the rendered scene. Code that
 * changes the POI set works under mLock and only marks mClearPOIManager or relies on the inherited
 * mInvalidateAll flag; onDrawFrame consumes those flags, reloads tracking data, adds POIs and
 * renders. The POI manager calls back through an inner delegate to play sound or video, open
 * websites or a detail dialog, switch channels and start visual searches, which clear the current
 * POIs and queue a request with the data manager. A single MediaPlayer, guarded by its own lock,
 * plays sound URLs, and a radar view mirrors the loaded POIs on the UI thread.
 */
package com.velrora.junaio.plugin.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.data.JunaioDataManager;
import com.velrora.junaio.plugin.util.JunaioUtils;
import com.velrora.unifeye.UnifeyeDebug;
import com.velrora.unifeye.UnifeyeGLSurfaceView;
import com.velrora.unifeye.UnifeyeSensorsManager;
import com.velrora.unifeye.ndk.ByteBuffer;
import com.velrora.unifeye.ndk.ERENDER_SYSTEM;
import com.velrora.unifeye.ndk.IUnifeyeMobile;
import com.velrora.unifeye.ndk.IUnifeyeMobileAndroid;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.Vector2d;
import com.velrora.unifeye.ndk.Vector2di;
import com.velrora.unifeye.ndk.Vector3d;
import com.velrora.world.AS_VelroraWorldRequestCommand;
import com.velrora.world.IVelroraWorldPOIManagerDelegate;
import com.velrora.world.VelroraWorldChannelFilterVector;
import com.velrora.world.VelroraWorldPOI;
import com.velrora.world.VelroraWorldPOIManager;
import com.velrora.world.VelroraWorldRequest;
import com.velrora.world.VelroraWorldRequestChannelsVisualSearch;
import com.velrora.world.VelroraWorldRequestPOIsEvent;
import com.velrora.world.VelroraWorldRequestPOIsVisualSearch;
import com.velrora.world.StringVector;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Junaio ARViewActivity - base class for live view screens
 * 
 */
public class JunaioARViewActivity extends JunaioViewActivity implements UnifeyeGLSurfaceView.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		View.OnTouchListener
{
	/**
	 * Native SDK instance. It is null when creation in onCreate failed; camera start, renderer
	 * setup and POI manager creation are then skipped.
	 */
	protected IUnifeyeMobileAndroid mUnifeyeMobile;
	protected UnifeyeGLSurfaceView mUnifeyeSurfaceView;
	/**
	 * Set on the first onSurfaceChanged that sees a real width. Later surface changes then reload
	 * textures and send a close notification to the POI manager instead of building everything
	 * again.
	 */
	protected boolean mRendererInitialized;
	/**
	 * Resolution returned by startCamera and used to size the surface. It stays null when there is
	 * no SDK instance.
	 */
	private Vector2di mCameraResolution;		// actual camera resolution opened
	private MediaPlayer mMediaPlayer;
	/**
	 * True from onPrepared until completion or a full stop. The lifecycle pause and resume and the
	 * resume path in playAudio act only while it is set.
	 */
	private boolean mMediaPlayerLoaded;
	/**
	 * Source last handed to the player. When a new request uses the same source, playAudio resumes
	 * or waits instead of resetting.
	 */
	private String mMediaPlayerDataSource;
	/**
	 * Guards mMediaPlayer and its two state fields against the player callbacks, the lifecycle
	 * methods and the delegate's sound calls.
	 */
	private Lock mLockMediaPlayer;
	/**
	 * This class never assigns it. Subclasses set it, and each radar path here checks it for null
	 * first.
	 */
	protected RadarView mRadar;
	/**
	 * Backgrounds copied for each billboard texture: the first for ordinary POIs, the second for
	 * ad POIs.
	 */
	private Bitmap mBackgroundPOI;
	private Bitmap mBackgroundPOIAd;
	private Paint mPaint;
	/**
	 * Set when a camera image is requested for visual search. It is cleared on onResume or when a
	 * visual-search request completes, so only one search is in flight at a time.
	 */
	protected boolean mVisualSearchRequestRunning;
	
	/**
	 * Created in onSurfaceChanged and deleted in onDestroy. Until the surface first has a size it
	 * is null, so the sensor, draw and tracking paths check it.
	 */
	protected VelroraWorldPOIManager mPOIManager;
	private final VelroraWorldPOIManagerCallback mPOIManagerCallback = new VelroraWorldPOIManagerCallback();
	
	/**
	 * Serializes changes to the data manager's POIs and the clear flag with the per-frame work in
	 * onDrawFrame.
	 */
	private Lock mLock;
	/**
	 * Deferred request to empty the POI manager. Any caller may set it under mLock; only
	 * onDrawFrame clears it and performs the removal.
	 */
	private boolean mClearPOIManager;
	/**
	 * URL of the last website opened. While it is non-empty, the next surface re-creation is
	 * treated as a return from that web view.
	 */
	private String mWebviewOpened = "";
	/**
	 * URL of the last external video launched. While it is non-empty, the next surface re-creation
	 * sends onMovieViewClose for it.
	 */
	private String mFullscreenVideoOpened = "";
	/**
	 * True from launching POIDetailDialog until it returns RESULT_CLOSED. createAllViews reads it
	 * after the screen restarts.
	 */
	private boolean mPOIDetailOpenedState = false;

    /**
     * Returns 0 when no channel is selected, otherwise the selected channel's ID.
     */
    public static int getCurrentChannelID()
    {
        return (mChannel==null ? 0 : mChannel.getChannelID());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JunaioPlugin.log("JunaioARViewActivity.onCreate()");
		
		// The locks and the player are created before the SDK exists, so every later callback
		// finds them in place. The player listeners all route back to this activity.
		mLock = new ReentrantLock();
		mClearPOIManager = false;
		
		mUnifeyeMobile = null;
		mRendererInitialized = false;
		mCameraResolution = null;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayerLoaded = false;
		mMediaPlayerDataSource = null;
		mLockMediaPlayer = new ReentrantLock();
		
		// set listeners for Media Player
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
        
        // Drawables are resolved by name at runtime within the application package.
        int backgroundRes = getResources().getIdentifier("poi_background", "drawable", getApplicationContext().getPackageName()); 
		mBackgroundPOI = BitmapFactory.decodeResource(getResources(), backgroundRes);
        backgroundRes = getResources().getIdentifier("poi_background_ad", "drawable", getApplicationContext().getPackageName()); 
		mBackgroundPOIAd = BitmapFactory.decodeResource(getResources(), backgroundRes);
		
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
		
		// An SDK creation failure is caught so the screen still opens, with mUnifeyeMobile left
		// null.
		try
		{
			UnifeyeDebug.log(Log.DEBUG, "Creating Mobile SDK instance...");
			mUnifeyeMobile = VelroraWorldPOIManager.createMobileSDK(this);
			// The SDK takes its sensor readings from the plugin's shared sensors manager.
			mUnifeyeMobile.registerSensorsComponent(JunaioPlugin.getSensorsManager(getApplicationContext()));
		}
		catch(Exception e)
		{
			UnifeyeDebug.log(Log.ERROR, "Failed to create Mobile SDK instance");
			mUnifeyeMobile = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		JunaioPlugin.log("JunaioARViewActivity.onStart called");
		JunaioPlugin.log("Was showing a POI detail? "+mPOIDetailOpenedState);
		

		// When the data manager holds no POIs, the next frame is asked to empty the POI manager so
		// geometry left inside it is removed.
		mLock.lock();
		if (JunaioPlugin.dataManager.getPOIs().isEmpty())
		{
			mClearPOIManager = true;
		}
		mLock.unlock();
		
		// Views are built on every start because onStop removes the whole content view.
		createAllViews();
	}
	
	private void createAllViews()
	{		
		mUnifeyeSurfaceView = null;
		
		// A fresh FrameLayout replaces the content; the surface is added on top of it below.
		setContentView(new FrameLayout(this));

		// Pass start parameters to Unifeye to get the camera resolution; without an SDK instance
		// there is no camera and the surface takes the default layout params
		if (mUnifeyeMobile != null)
			mCameraResolution = mUnifeyeMobile.startCamera(0, JunaioPlugin.Settings.cameraWidth, JunaioPlugin.Settings.cameraHeight);

		mUnifeyeSurfaceView = new UnifeyeGLSurfaceView(this);
		mUnifeyeSurfaceView.registerCallback(this);
		mUnifeyeSurfaceView.setKeepScreenOn(true);

		// Asks the surface for layout params that match the camera resolution.
		FrameLayout.LayoutParams params = mUnifeyeSurfaceView.getLayoutParams(mCameraResolution, true);
		
		Rect rect = new Rect();
		mUnifeyeSurfaceView.getWindowVisibleDisplayFrame(rect);
		UnifeyeDebug.log("getWindowVisibleDisplayFrame: "+rect.flattenToString());
		
		// Falls back to full-screen params when no camera-based params exist or when the visible
		// frame is taller than wide. For example, a 480x800 frame gets MATCH_PARENT on both axes.
		if (params==null || rect.width()<rect.height())
		{
			UnifeyeDebug.log("JunaioARViewActivity: setting default layout params for UnifeyeSurfaceView...");
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}		
		UnifeyeDebug.log("UnifeyeSurfaceView layout: "+params.width+", "+params.height);

		UnifeyeDebug.log("ARViewActivity.onStart: addContentView(mUnifeyeSurfaceView)");
		addContentView(mUnifeyeSurfaceView, params);
		mUnifeyeSurfaceView.setZOrderMediaOverlay(true);
		
		// When returning from the POI detail dialog, the surface is paused after a 1000 ms delay.
		// It is resumed manually in onActivityResult for RESULT_CLOSED.
		if (mPOIDetailOpenedState)
		{
			// The Handler is created during onStart, so the delayed pause runs on the main thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{
				
				@Override
				public void run()
				{
					mUnifeyeSurfaceView.onPause();
				}
			}, 1000);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		JunaioPlugin.log("JunaioARViewActivity.onPause()");
		
		// The orientation sensor runs only while the screen is resumed; onResume starts it again.
		JunaioPlugin.getSensorsManager(getApplicationContext()).stop(UnifeyeSensorsManager.SENSOR_ORIENTATION);
		try
		{
			if (mUnifeyeSurfaceView!=null)
				mUnifeyeSurfaceView.onPause();
			
			// Only a prepared player is paused. An IllegalStateException from a player in another
			// state is logged and the lifecycle continues.
			mLockMediaPlayer.lock();
			try
			{
				if (mMediaPlayerLoaded)
					mMediaPlayer.pause();
			}
			catch(IllegalStateException e)
			{
				JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.onPause: "+e.getMessage());
			}
			mLockMediaPlayer.unlock();
			
			// Asks for finalization and a collection after the surface and player have paused.
			System.runFinalization();
			System.gc();
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.onPause: "+e.getMessage());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		JunaioPlugin.log("JunaioARViewActivity.onResume()");
		
		// Cleared so a visual search that was still pending when the screen left does not block
		// new searches.
		mVisualSearchRequestRunning = false;
		JunaioPlugin.getSensorsManager(getApplicationContext()).start(UnifeyeSensorsManager.SENSOR_ORIENTATION);
		try
		{
			if (mUnifeyeSurfaceView!=null)
				mUnifeyeSurfaceView.onResume();
		
			mLockMediaPlayer.lock();
			try
			{
				// Playback restarts only if a track had finished preparing.
				if (mMediaPlayerLoaded)
					mMediaPlayer.start();
			}
			catch(IllegalStateException e)
			{
				JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.onResume: "+e.getMessage());
			}
			mLockMediaPlayer.unlock();
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.onResume(): "+e.getMessage());
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		JunaioPlugin.log("JunaioARViewActivity.onStop()");
		
		// Stop camera
		try
		{
			// The camera is stopped before the views are removed.
			if (mUnifeyeMobile != null)
				mUnifeyeMobile.stopCamera();
			
			// Remove UnifeyeSurfaceView from view
			ViewGroup v = (ViewGroup)findViewById(android.R.id.content);
			v.removeAllViews();
			mUnifeyeSurfaceView = null;			
		}
		catch(Exception e)
		{}
		
		// Runs after the content view has been emptied.
		JunaioUtils.unbindDrawables(findViewById(android.R.id.content));
		
		System.runFinalization();
		System.gc();
		
		// The memory check runs only in debuggable builds.
		if (JunaioPlugin.isDebuggable)
			JunaioUtils.checkMemory(getApplicationContext());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		JunaioPlugin.log("JunaioARViewActivity.onDestroy()");
		
		try
		{
			// Each native object is deleted explicitly and its field nulled afterwards.
			if (mUnifeyeMobile != null)
			{
				JunaioPlugin.log("Deleting Unifeye Mobile...");
				mUnifeyeMobile.delete();
				mUnifeyeMobile = null;
			}
			
			if (mPOIManager!=null)
			{
				JunaioPlugin.log("Deleting POI Manager");
				mPOIManager.delete();
				mPOIManager = null;
			}
			
			if (mBackgroundPOI!=null)
			{
				mBackgroundPOI.recycle();
				mBackgroundPOI = null;
			}
			
			if (mBackgroundPOIAd!=null)
			{
				mBackgroundPOIAd.recycle();
				mBackgroundPOIAd = null;
			}
			
			// The player is released and its state fields reset under the player lock.
			mLockMediaPlayer.lock();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayerLoaded = false;
			mMediaPlayerDataSource = null;
			mLockMediaPlayer.unlock();
		}catch (Exception e) {
			JunaioPlugin.log("Who cares, going to die anyway... "+e.getMessage());
		}
	}
	
	private void updateLayoutParams()
	{
		// Layout changes must happen on the UI thread, so the update is posted there. Any failure
		// is swallowed.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Update layout params to match the camera resolution
					FrameLayout.LayoutParams params = mUnifeyeSurfaceView.getLayoutParams(mCameraResolution, true);
					if (params!=null)
						mUnifeyeSurfaceView.setLayoutParams(params);
				}
				catch(Exception e)
				{}
			}				
		});
	}
	
	@Override
	public void onSurfaceCreated()
	{
		JunaioPlugin.log("JunaioARViewActivity.onSurfaceCreated");
		// Each new surface brings its own audio renderer, which is registered with the SDK.
		if (mUnifeyeMobile != null)
			mUnifeyeMobile.registerAudioCallback(mUnifeyeSurfaceView.getUnifeyeAudioRenderer());
	}
	
	@Override
	public void onSurfaceChanged()
	{
		JunaioPlugin.log("JunaioARViewActivity.onSurfaceChanged");

		// A width of 0 or less, for example MATCH_PARENT's -1 from the fallback in createAllViews,
		// means the surface still has full-screen params. Camera-based params are applied first,
		// and initialization waits for the onSurfaceChanged that follows.
		if (mUnifeyeSurfaceView.getLayoutParams().width<=0)
		{
			JunaioPlugin.log("JunaioARViewActivity.onSurfaceChanged updating layout params");
			updateLayoutParams();
		}
		else if (mUnifeyeMobile!=null)
		{
			// The first sized call initializes the renderer at the surface's pixel size, then
			// creates the POI manager with the same size, then loads tracking data.
			// loadTrackingData does nothing while mPOIManager is null, so this order is required.
			if (!mRendererInitialized)
			{
				JunaioPlugin.log("JunaioARViewActivity.onSurfaceChanged initializing renderer: "+mUnifeyeSurfaceView.getWidth()+" x "+mUnifeyeSurfaceView.getHeight());
				mRendererInitialized = true;
				mUnifeyeMobile.initializeRenderer(mUnifeyeSurfaceView.getWidth(), mUnifeyeSurfaceView.getHeight(), ERENDER_SYSTEM.ERENDER_SYSTEM_OPENGL_ES_2_0);

				mPOIManager = new VelroraWorldPOIManager(mUnifeyeMobile, mPOIManagerCallback, new Vector2d(mUnifeyeSurfaceView.getWidth(), mUnifeyeSurfaceView.getHeight()));
			    loadTrackingData();
			}
			else
			{
				// A later call means the surface was re-created. Textures are reloaded and exactly
				// one close notification is sent: for the web view if one was opened, else for the
				// fullscreen video, else for the detail view. The marker that was used is then
				// cleared.
				JunaioPlugin.log("JunaioARViewActivity.onSurfaceChanged reloading textures");
				mLock.lock();
				mUnifeyeMobile.reloadTextures();
				if (mWebviewOpened.length()>0)
				{
					mPOIManager.onWebViewClose(mWebviewOpened);
					mWebviewOpened = "";
				} 
				else if (mFullscreenVideoOpened.length()>0)
				{
					mPOIManager.onMovieViewClose(mFullscreenVideoOpened);
					mFullscreenVideoOpened = "";
				}
				else
				{
					mPOIManager.onDetailViewClose();
				}
				mLock.unlock();
			}

			// Now set GUI listeners to capture clicks
			mUnifeyeSurfaceView.setOnTouchListener(this); 
		}
	}
	
	@Override
	public void onSurfaceDestroyed() 
	{
		JunaioPlugin.log("JunaioARViewActivity.onSurfaceDestroyed");
		
		// Movie textures are paused while no surface exists.
		if (mUnifeyeMobile != null)
			mUnifeyeMobile.pauseAllMovieTextures();
	}
	
	@Override
	public void onDrawFrame()
	{
		// Records whether tracking data was already reloaded in this frame, so it is not loaded
		// twice.
		boolean trackingUpdated = false;
		// The whole frame runs under mLock, so a clear or channel switch is never seen half done.
		// loadTrackingData locks again, which ReentrantLock permits.
		mLock.lock();
		// The deferred clear runs here so POI manager removal happens inside the frame callback.
		if (mClearPOIManager && mPOIManager!=null)
		{
			JunaioPlugin.log("JunaioARViewActivity.onDrawFrame: Removing all POIs from POI Manager...");
			mClearPOIManager = false;
			mPOIManager.removeAllPOIs();
			System.gc();
		}
		
		// A full reload waits while the data manager is still updating POIs, so POIs are added
		// only from a complete list.
		if (mInvalidateAll && mPOIManager!=null && !JunaioPlugin.dataManager.isUpdatingPOIs())
		{
			JunaioPlugin.log("JunaioARViewActivity.onDrawFrame: Invalidate All");
			
			// Load tracking data
			if (JunaioPlugin.dataManager.isTrackingDataInvalid())
			{
				loadTrackingData();
				trackingUpdated = true;
			}

			// addPOIObjects removes POIs that were removed or not found from the data manager, so
			// only ignored or failed POIs cause the warning. For example, with 5 POIs where 1 is
			// not found and 4 succeed, the list shrinks to 4, count is 4 and nothing is logged.
			int count = addPOIObjects();
		    if (count!=JunaioPlugin.dataManager.getPOIs().size())
		    {
		    	JunaioPlugin.log(Log.WARN, "JunaioARViewActivity.onDrawFrame: Some POIs could not be loaded...");
		    }
		    invalidateRadar();
		    
		    // inform velrora world that the POIs have been added
		    mPOIManager.onAddingPOIsComplete();
		    
		    // inform child
		    if (count>0)
		    	onPOIsAdded();
		    
			mInvalidateAll = false;
			mInvalidated = true;
		}
		
		// Tracking data can become invalid without a full reload, so it is checked on every frame.
		if (!trackingUpdated && JunaioPlugin.dataManager.isTrackingDataInvalid())
		{
			loadTrackingData();
		}

		// Nothing is rendered until the renderer exists; the POI manager is told after each render
		// call.
		if (mRendererInitialized)
			mUnifeyeMobile.render();
		
		if (mPOIManager!=null)
			mPOIManager.onUnifeyeRendered();
		
		mLock.unlock();
	}
	
	/**
	 * Hook called from onDrawFrame, with mLock held, when at least one POI was added. It is empty
	 * here.
	 */
	protected void onPOIsAdded()
	{
	}
	
	@Override
	public void onScreenshot(Bitmap bitmap)
	{
	}

	/******************************
	 * Sensors callbacks
	 ******************************/
	
	@Override
	public void onLocationSensorChanged(LLACoordinate location)
	{
		super.onLocationSensorChanged(location);
		
		try
		{
			// The new location goes to the POI manager, and the radar is rebuilt because POI
			// positions relative to the device have changed.
			if (mPOIManager!=null)
			{
				mPOIManager.setCurrentLLA(location);
				
				// Invalidate radar to adjust POI positions
				invalidateRadar();
			}
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "onLocationSensorChanged: Error invalidating radar: "+e.getMessage());
		}
	}
	
	@Override
	public void onOrientationSensorChanged(Vector3d orientation)
	{
		super.onOrientationSensorChanged(orientation);
		
		try
		{
			if (mPOIManager!=null)
				mPOIManager.setCurrentOrientation(orientation);
			
			if (mRadar!=null)
			{
		        // The heading offset depends on the layout orientation: 0 gives -90, 2 gives +90,
		        // 3 gives 180 and 1 gives 0. For example, a heading of 30 in layout 0 reaches the
		        // radar as -60.
		        int layoutOrientation = getLayoutOrientation(orientation);
				
				float offset = 0;
		        switch(layoutOrientation)
		        {
		        case 0: offset = -90.0f; break;
		        case 2: offset = 90.0f; break;
		        case 3: offset = 180; break;
		        default: offset = 0;
		        }
		        
		        // on API levels 11 to 13 an extra offset of -90 degrees is applied
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
		        	offset -= 90; 
				
				mRadar.updateOrientation(orientation.getX()+offset);
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Maps roll (z) and pitch (y) to a code from 0 to 3. Roll in [-90,-45) gives 3. Roll in
	 * [-45,45] gives 0 when y is negative, otherwise 2. Any other roll gives 1. For example, roll
	 * 10 and y -5 give 0, or 1 after the shift below.
	 */
	public static int getLayoutOrientation(Vector3d orientation)
	{
		int result = 1;
        float roll = orientation.getZ();
        if (roll < -45 && roll >= -90)
        	result = 3;
        else if (roll >= -45 && roll <= 45)
        {
        	if (orientation.getY() < 0)
        		result = 0;
        	else
        		result = 2;
        }

        // on API levels 11 to 13 the layout orientation is shifted by one step
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
	    	switch(result)
	    	{
	    	case 0: result = 1; break;
	    	case 1: result = 2; break;
	    	case 2: result = 3; break;
	    	case 3: result = 0; break;
	    	}
        }
        
        return result;
	}
	
	/**
	 * With a channel selected, it asks for POIs within that channel (perimeter 100, group 1).
	 * Without one, it searches across channels. Both branches clear the POIs, mark the POI manager
	 * for clearing and rebuild the radar under mLock, then queue the request outside the lock. The
	 * location object is freed at the end.
	 */
	protected void sendVisualSearchRequest(ByteBuffer image, String codeType, String codeValue) throws Exception
	{
		LLACoordinate lla = JunaioPlugin.getSensorsManager(getApplicationContext()).getLocation();
		
		// perform visual search for POIs within the current channel
		if (mChannel!=null)
		{
	        VelroraWorldRequestPOIsVisualSearch visualSearchRequest = null;
	        // A code search happens only when both codeType and codeValue are non-null; otherwise
	        // an image search is built.
	        if (codeType!=null && codeValue!=null)
	        {
				JunaioPlugin.log("POIs visual search using "+codeType+", "+codeValue);
				visualSearchRequest = new VelroraWorldRequestPOIsVisualSearch(codeType, codeValue);
	        }
	        else
	        	visualSearchRequest = new VelroraWorldRequestPOIsVisualSearch();
			visualSearchRequest.setLocation(lla.getLatitude(), lla.getLongitude(), lla.getAltitude());
			visualSearchRequest.setPerimeter(100);
			visualSearchRequest.setChannel(mChannel.getChannelID());
			visualSearchRequest.addGroup(1);
			
			if (image!=null)
			{
				visualSearchRequest.setImage(image);
				JunaioPlugin.log("POIs visual search using image: "+image.getLength());
			}
			
			// Remove POIs currently loaded
			mLock.lock();
			JunaioPlugin.dataManager.clearPOIs();
			// A code search keeps the loaded tracking data; an image search also clears it.
			if (codeType==null || codeValue==null)
			{
				// Remove tracking data currently loaded
				JunaioPlugin.dataManager.clearTrackingData();
			}
			mClearPOIManager = true;
			invalidateRadar();
			mLock.unlock();
                        
	        JunaioPlugin.dataManager.addRequest(visualSearchRequest);
		}
		// perform channel visual search
		else if (mChannel==null)
		{
			VelroraWorldRequestChannelsVisualSearch visualSearchRequest = null;
	        if (codeType!=null && codeValue!=null)
	        {
				JunaioPlugin.log("Channels visual search using "+codeType+", "+codeValue);
				visualSearchRequest = new VelroraWorldRequestChannelsVisualSearch(null, codeType, codeValue);
	        }
	        else
	        	visualSearchRequest = new VelroraWorldRequestChannelsVisualSearch();
			visualSearchRequest.setLocation(lla.getLatitude(), lla.getLongitude(), lla.getAltitude());
			visualSearchRequest.addGroup(1);
			
			if (image!=null)
			{
				// In the channel branch, the camera image is also written to the cache directory
				// as camera.jpg before being attached.
				JunaioUtils.writeToFile(image.getBuffer(), image.getLength(), JunaioPlugin.mCacheDir, "camera.jpg");
				
				visualSearchRequest.setImage(image);
				JunaioPlugin.log("POIs visual search using image: "+image.getLength());
			}

			// clear POIs and tracking data currently loaded
			mLock.lock();
			JunaioPlugin.dataManager.clearPOIs();
			JunaioPlugin.dataManager.clearTrackingData();
			mClearPOIManager = true;
			invalidateRadar();
			mLock.unlock();
	                        
			JunaioPlugin.dataManager.addRequest(visualSearchRequest);
	        
	        // since we are searching over all channels, we are interested in the progress
	        showVisualSearchResults();
		}
		
        lla.delete();
	}
	
	/**
	 * Image-file variant of the channel POI search, reading the named file from the cache
	 * directory. A null filename does nothing. mChannel is dereferenced, so a channel must be
	 * selected. Tracking data is kept, unlike the image search in sendVisualSearchRequest.
	 */
	public void sendPOIVisualSearchRequest(String filename)
	{
		if (filename!=null)
		{
			VelroraWorldRequestPOIsVisualSearch visualSearchRequest = new VelroraWorldRequestPOIsVisualSearch();

			LLACoordinate lla = JunaioPlugin.getSensorsManager(getApplicationContext()).getLocation();
        
			visualSearchRequest.setLocation(lla.getLatitude(), lla.getLongitude(), lla.getAltitude());
			visualSearchRequest.setPerimeter(100);
			visualSearchRequest.setChannel(mChannel.getChannelID());
			visualSearchRequest.addGroup(1);
			visualSearchRequest.setImageFile(JunaioPlugin.mCacheDir+"/"+filename);
			JunaioPlugin.log("POIs visual search using "+JunaioPlugin.mCacheDir+"/"+filename);
			
			mLock.lock();
			JunaioPlugin.dataManager.clearPOIs();
			mClearPOIManager = true;
			invalidateRadar();
			mLock.unlock();
                        
			JunaioPlugin.dataManager.addRequest(visualSearchRequest);
			lla.delete();
		}		
	}
	
	@Override
	public void onRequestCompleted(VelroraWorldRequest request, int error)
	{
		// Completion of either visual-search command frees the way for the next camera-image
		// request before the base class handles the result.
		if (request.getCommand()==AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_VISUAL_SEARCH || request.getCommand()==AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH)
		{
			mVisualSearchRequestRunning = false;
		}
		super.onRequestCompleted(request, error);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the finger lift is handled. Returning true for every action consumes the whole
		// gesture, so ACTION_UP keeps arriving after ACTION_DOWN.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Find Unifeye Geometry at touched position and send it to POI Manager to handle
			UnifeyeDebug.log("JunaioARViewActivity touched at: "+event.toString());
			
			try
			{
				int x = (int)event.getX();
				int y = (int)event.getY();
				// Exceptions here are swallowed, including those raised while mPOIManager or the
				// SDK is not ready.
				IUnifeyeMobileGeometry geometry = mUnifeyeMobile.getGeometryFromScreenCoordinates(x, y, true);
				if (geometry!=null)
				{
					UnifeyeDebug.log("ARViewActivity geometry found: "+geometry);
					JunaioPlugin.log("LiveView.onTouch: found geometry");
					mPOIManager.onUnifeyeGeometryClicked(geometry);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return true;
	}
	
	/**
	 * Update GUI on sent events, child classes can override this
	 */
	@Override
	protected void updateGUI()
	{
	}
	
	@Override
	protected void showChannelFilter()
	{
		// Child classes can override this
	}
	
	@Override
	protected void showProgress(boolean show)
	{
	}
	
	/**
	 * Hook reached through the delegate's setRadarVisibility; it is empty here.
	 */
	protected void setRadarViewVisibility(boolean visible)
	{
		
	}
	
	/********************************
	 * POI Detail and Result activity
	 ********************************/
	private void onOpenPOIDetail()
	{
		// The dialog receives the current layout orientation under the package name plus
		// "ROTATEDLAYOUT_ORIENTATION". The native orientation reading is freed right after.
		final Intent intent = new Intent(this, POIDetailDialog.class);
		
		// pass the orientation for the requested activity
		Vector3d o = JunaioPlugin.getSensorsManager(getApplicationContext()).getOrientationReading();
		intent.putExtra(getPackageName()+"ROTATEDLAYOUT_ORIENTATION", getLayoutOrientation(o));
        o.delete();
		
		// The launch is posted to the UI thread because it is reached from the POI manager
		// delegate. The detail flag is set just before launching, so createAllViews sees it when
		// the screen comes back. Request code 1002 is matched in onActivityResult.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run() 
			{
				mPOIDetailOpenedState = true;
				startActivityForResult(intent, 1002);
			}
		};
		runOnUiThread(runnable);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		JunaioPlugin.log("LiveViewScreenActivity.onActivityResult: "+requestCode+", "+resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode==1002)
		{
			// RESULT_PLAY_SOUND carries a URL extra that is played as audio. RESULT_CLOSED clears
			// the detail flag and resumes rendering. Other results leave the flag set.
			switch(resultCode)
			{
			// The dialog hands back a URL under the package name plus ".URL", which goes through
			// playAudio's local-asset lookup.
			case POIDetailDialog.RESULT_PLAY_SOUND: 
				String url = data.getStringExtra(getPackageName() + ".URL");
				playAudio(url);
				break;
			case POIDetailDialog.RESULT_CLOSED: 
				// we need to resume manually
				mPOIDetailOpenedState = false;
				mUnifeyeSurfaceView.onResume();
			}
		}
	}

	/********************************
	 * Data Managing POI, tracking and configuration
	 ********************************/
	private void loadTrackingData()
	{
		// Chooses a tracking file. Tracking data held by the data manager comes first. With a
		// channel, an LLA channel gets the LLA compass file and a channel with neither glue nor
		// visual search gets the GPS compass file; any other channel gets none. With no channel,
		// the barcode file is used. With no file, tracking is reset; for example, a visual-search
		// channel with no data-manager tracking data is reset.
		if (mPOIManager!=null)
		{
			String filepath = null;

			// The lock is reentrant, so this also works when called from onDrawFrame, which
			// already holds it.
			mLock.lock();
			// First check if the data manager holds tracking data
			if (JunaioPlugin.dataManager.getTrackingData()!=null)
				filepath = JunaioPlugin.dataManager.getTrackingData();
			else if (mChannel!=null)
			{
				if (mChannel.getLla())
					filepath = JunaioPlugin.mFilePath.get("TrackingDataLLACompass.xml");
				else if (!mChannel.getGlue() && !mChannel.getVisualSearch())
					filepath = JunaioPlugin.mFilePath.get("TrackingDataGPSCompass.xml");
			}
			else
				filepath = JunaioPlugin.mFilePath.get("TrackingDataBarCode.xml");
			
			if (filepath!=null)
			{
				JunaioPlugin.log("Loading tracking data: "+filepath);
			    boolean result = mPOIManager.setTrackingData(filepath);
			    JunaioPlugin.log("Tracking data loaded: "+result);
				
			}
			else
			{
				JunaioPlugin.log(Log.WARN, "No tracking data is loaded!");
				mPOIManager.resetTracking();
			}
		    mLock.unlock();
		}
	}
	
	@Override
	protected void setChannel(int channelID, VelroraWorldChannelFilterVector filters)
	{
		// POIs and tracking data are cleared and the POI manager marked for clearing before the
		// base class switches channel. The next frame then starts from an empty scene.
		mLock.lock();
		if (JunaioPlugin.dataManager!=null)
		{
			JunaioPlugin.dataManager.clearPOIs();
			JunaioPlugin.dataManager.clearTrackingData();
		}
		mClearPOIManager = true;
		mLock.unlock();
		super.setChannel(channelID, filters);
	}

	/********************************
	 * Radar Helpers
	 ********************************/
	private void clearRadar()
	{
		// Radar changes are posted to the UI thread.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (mRadar!=null)
					mRadar.removeAllObjects();
			}
		};
		runOnUiThread(runnable);
	}
	
	
	
	/**
	 * Only POIs marked visible on the radar are added; others are logged and skipped.
	 */
	private void addToRadar(final VelroraWorldPOI poi)
	{
		if (poi!=null)
		{
			try
			{
				if (poi.isVisibleOnRadar())
				{
					JunaioPlugin.log("Adding POI to radar: "+poi);
					Runnable addPOIToRadar = new Runnable()
					{
						@Override
						public void run()
						{
							mRadar.addPOI(poi);
						}
					};
					runOnUiThread(addPOIToRadar);
				}
				else
					JunaioPlugin.log(Log.WARN, "POI is invisible on Radar: "+poi);
			}
			catch(Exception e)
			{
				JunaioPlugin.log(Log.ERROR, "Error adding POI to radar: "+e.getMessage());
			}
		}
	}
	
	private void invalidateRadar()
	{
		try
		{
			if (mRadar!=null)
			{
				// Each data-manager POI is looked up in the POI manager by pid, and a null result
				// is skipped by addToRadar. The clear is posted before the adds, so on the UI
				// thread the radar is emptied first.
				Iterator<VelroraWorldPOI> itr = JunaioPlugin.dataManager.getPOIs().iterator();
				clearRadar();
				while(itr.hasNext())
				{
					addToRadar(mPOIManager.getPOIForID(itr.next().getPid()));
				}
			}
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "Error invalidating radar: "+e.getMessage());
		}
	}
	
	/**
	 * Needs a POI manager. It sets the manager's distance limit, then rebuilds the radar for the
	 * new radius.
	 */
	protected void setRadarRadius(float radarRadius)
	{
		mPOIManager.setDistanceLimit(radarRadius);
		invalidateRadar();
	}

	/******************************
	 * Object adding to scene
	 ******************************/

	private int addPOIObjects()
	{
		// Returns the number of POIs the manager accepted. The current location is given to the
		// manager before any POI is added.
		int count = 0;
		
		LLACoordinate lla = JunaioPlugin.getSensorsManager(getApplicationContext()).getLocation();

		try
		{
			if (!JunaioPlugin.dataManager.getPOIs().isEmpty())
			{
				mPOIManager.setCurrentLLA(lla);
				Iterator<VelroraWorldPOI> itr = JunaioPlugin.dataManager.getPOIs().iterator();
				
				// Removals are collected and applied after the loop, because removing from the
				// list being iterated would break the iterator.
				ArrayList<String> toRemove = new ArrayList<String>();
				while (itr.hasNext())
				{
					try
					{
						VelroraWorldPOI poi = itr.next();
						JunaioPlugin.log("Adding POI: "+poi);
						
						// Use local copies of the assets if available
						StringVector assets = poi.getAssetURLs();
						// Each asset URL with a locally cached copy is mapped to that file so the
						// manager loads it from disk.
						for(int i=0; i<assets.size(); i++)
						{
							String url = assets.get(i);
							String local = JunaioPlugin.remoteAssetsManager.getAsset(url);
							if (local!=null)
								mPOIManager.setLocalFileForURL(url, local);
						}
						
						// Use local copy of the thumbnail if available
						String local = JunaioPlugin.remoteAssetsManager.getAsset(poi.getThumbnailURL());
						if (local!=null)
							mPOIManager.setLocalFileForURL(poi.getThumbnailURL(), local);
						
						// Success is counted. Ignored and load-failed POIs stay in the data
						// manager. Removed and not-found POIs are scheduled for removal.
						switch(mPOIManager.addPOI(poi))
						{
						case ASAddPOISuccess: count++; break;
						case ASAddPOIIgnored: JunaioPlugin.log(Log.WARN, "Ignoring POI: "+poi); break;
						case ASAddPOIRemoved: // fall through
						case ASAddPOINotFound: 
							JunaioPlugin.log(Log.WARN, "Removing POI: "+poi); 
							toRemove.add(poi.getPid());
							break;
						case ASAddPOILoadFailed: JunaioPlugin.log(Log.ERROR, "Error loading POI: "+poi); break;
						}
					}
					catch(ConcurrentModificationException cme)
					{
						JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.addPOIObjects: "+cme.getMessage());
						break;
					}
					catch(Exception e)
					{
						JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.addPOIObjects: "+e.getMessage());
					}
				}
				
				// remove POIs reported as removed or not found
				Iterator<String> r = toRemove.iterator();
				while(r.hasNext())
					JunaioPlugin.dataManager.removePOI(r.next());
			}
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "JunaioARViewActivity.addPOIObjects: "+e.getMessage());
		}
		
        lla.delete();
		return count;
	}
	
	/**
	 * Listener for MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// State is reset so a later request for the same URL prepares the track again.
		JunaioPlugin.log("Audio track completed");
		mLockMediaPlayer.lock();
		mMediaPlayerLoaded = false;
		mMediaPlayerDataSource = null;
		mMediaPlayer.reset();
		mLockMediaPlayer.unlock();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		JunaioPlugin.log("Audio track loaded, now playing...");
		
		// Playback starts as soon as asynchronous preparation finishes.
		mLockMediaPlayer.lock();
		mMediaPlayerLoaded = true;
		mMediaPlayer.start();
		mLockMediaPlayer.unlock();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		JunaioPlugin.log(Log.ERROR, "MediaPlayer.onError: "+what+", "+extra);
		// Returning false means the error is not handled, so MediaPlayer then calls onCompletion,
		// which resets the player state.
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		JunaioPlugin.log(Log.INFO, "MediaPlayer.onInfo: "+what+", "+extra);
		return false;
	}
	
	/**
	 * This method performs a visual search for a certain channel
	 */
	protected void performVisualSearch()
	{
		// Starts only when no search is pending and the selected channel supports visual search.
		// onNewCameraFrame in the delegate turns a delivered frame into the request.
		if (!mVisualSearchRequestRunning && mChannel!=null && mChannel.getVisualSearch())
		{
			JunaioPlugin.log("Performing visual search...");
			mVisualSearchRequestRunning = true;
			mUnifeyeMobile.requestCameraImage();
		}
	}
	
	/**
	 * This method performs a visual search for channels
	 */
	protected void performChannelVisualSearch()
	{
		// Cross-channel variant: it runs only when no channel is selected and no search is
		// pending.
		if (!mVisualSearchRequestRunning && mChannel==null)
		{
			JunaioPlugin.log("Performing channel visual search... ");
			mVisualSearchRequestRunning = true;
			mUnifeyeMobile.requestCameraImage();
		}
	}
	
	protected void takeScreenshot()
	{
		mUnifeyeSurfaceView.takeScreenshot();
	}
	
	protected void playAudio(String url)
	{
		// A locally cached copy is preferred; otherwise the URL itself is played. dataSource is
		// null only when url is null.
		String dataSource = JunaioPlugin.remoteAssetsManager.getAsset(url);
		if (dataSource==null)
			dataSource = url;
		
		if (dataSource!=null)
		{
			JunaioPlugin.log("Playing Audio: "+dataSource);
			
			mLockMediaPlayer.lock();
			try
			{
				// For the same source, playback resumes if the track is prepared, or waits for
				// onPrepared if it is still loading. A different source resets the player,
				// prepares asynchronously and is remembered.
				if (dataSource.equals(mMediaPlayerDataSource))
				{
					if (mMediaPlayerLoaded)
					{
						JunaioPlugin.log("Resuming MediaPlayer, already loaded with: "+dataSource);
						mMediaPlayer.start();
					}
					else // still loading, onPrepared() callback will be called
					{
						JunaioPlugin.log("MediaPlayer loading in progress: "+dataSource);
					}
				}
				else
				{
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(dataSource);
				    mMediaPlayer.prepareAsync();
				    mMediaPlayerDataSource = dataSource;
				}

			}catch (Exception e) 
			{
    			JunaioPlugin.log(Log.ERROR, "Failed to start audio: "+e.getMessage());
    		}
			mLockMediaPlayer.unlock();
		}
	}
	
	protected void stopAudio(boolean pause)
	{
		// Pausing keeps the source, so playAudio with the same URL resumes. Stopping clears both
		// the source and the loaded flag, so a later play prepares the track again.
		mLockMediaPlayer.lock();
		try
		{
			if (mMediaPlayerLoaded && mMediaPlayer!=null)
			{
				if (pause)
				{
					mMediaPlayer.pause();
				} 
				else
				{
					mMediaPlayer.stop();
					mMediaPlayerDataSource = null;
					mMediaPlayerLoaded = false;
					
				}
			}
		}catch (Exception e) {
			JunaioPlugin.log(Log.ERROR, "Failed to stop audio: "+e.getMessage());
		}
		mLockMediaPlayer.unlock();
	}
	
	/**
	 * Plays an audio on the current screen
	 * 
	 * @param resID
	 *            ID of the audio file to be played
	 */
 	private void playAudio(int resID) 
	{
		// Uses its own short-lived player, separate from mMediaPlayer and its lock, so an alert
		// does not disturb the current track.
		try 
		{
			// Load the audio
			MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), resID);
			// Released once it has played
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			mediaPlayer.start();

		} catch (Exception e) {
			JunaioPlugin.log(Log.ERROR, "Failed to start audio from resource: "+e.getMessage());
		}
	}
	
	protected void playVideo(final String url)
	{
		JunaioPlugin.log("Playing Video: "+url);
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					// Load the video in the default Media player
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size()>0)
					{
						JunaioPlugin.log("Launching default media player... ");
						startActivity(intent);
						
						mFullscreenVideoOpened = url;
					}
				} catch (Exception e) {
					JunaioPlugin.log(Log.ERROR, "Error starting browser, probably invalid URL: "+e.getMessage());
				}
			}
		};
		runOnUiThread(runnable);
	}
	
	protected void openURL(final String url)
	{
		// On failure a toast is shown. On success the URL is recorded so the next surface
		// re-creation sends onWebViewClose.
		if (!JunaioPlugin.openURL(getApplicationContext(), url, false, true))
		{
			showToast(JunaioPlugin.getResourceString(getApplicationContext(), "MSGE_INVALID_URL"));
			JunaioPlugin.log(Log.ERROR, "Error starting browser, probably invalid URL");
		}
		else
			mWebviewOpened = url;
	}
	
	protected void showVisualSearchResults()
	{
	}
	
	
	/**
	 * Adapts POI manager callbacks to this activity. Most of them log and forward to the matching
	 * activity method.
	 */
	private class VelroraWorldPOIManagerCallback extends IVelroraWorldPOIManagerDelegate
	{
		@Override public void playVideo(String videoURL)    						{ JunaioPlugin.log("VelroraWorldPOIManagerCallback.playVideo: "+videoURL); JunaioARViewActivity.this.playVideo(videoURL); }
		@Override public void playSound(String poiID, String soundURL, String localPathToFile)    { JunaioPlugin.log("VelroraWorldPOIManagerCallback.playSound: "+soundURL); JunaioARViewActivity.this.playAudio(soundURL); }
		@Override public void stopSound(String poiID, String soundURL, String localPathToFile, boolean pause)     { JunaioPlugin.log("VelroraWorldPOIManagerCallback.stopSound: "+soundURL+", "+pause); JunaioARViewActivity.this.stopAudio(pause); }
		@Override public void openWebsite(String url)    					{ JunaioPlugin.log("VelroraWorldPOIManagerCallback.openWebsite: "+url); JunaioARViewActivity.this.openURL(url); }
		/**
		 * The POI is stored as selected in the data manager before the detail dialog is opened.
		 */
		@Override public void openPOIDetail(VelroraWorldPOI poi)    		{ JunaioPlugin.log("VelroraWorldPOIManagerCallback.openPOIDetail: "+poi); JunaioPlugin.dataManager.selectPOI(poi); JunaioARViewActivity.this.onOpenPOIDetail(); }
		@Override public void switchChannel(int channelID, VelroraWorldChannelFilterVector filters) 	{ JunaioPlugin.log("VelroraWorldPOIManagerCallback.switchChannel: "+channelID); JunaioARViewActivity.this.setChannel(channelID, filters); }
		@Override public void onCodeFound(String codeType, String codeValue) 	{ JunaioPlugin.log("VelroraWorldPOIManagerCallback.onCodeFound: "+codeType+", "+codeValue); onCodeDetected(codeType, codeValue); }
		@Override
		public IUnifeyeMobileGeometry loadImageBillboard(VelroraWorldPOI poi, String localPath, IUnifeyeMobile unifeye) 
		{ 
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.loadImageBillboard: "+poi+": "+localPath);
			// The thumbnail may be null, in which case the billboard is drawn without it. A null
			// texture path yields no geometry.
			Bitmap thumbnail = JunaioPlugin.remoteAssetsManager.getImage(poi.getThumbnailURL());
			
			String texturepath = createBillboardTexture(poi, thumbnail);
	        return (texturepath!=null ? mUnifeyeMobile.loadImageBillboard(texturepath) : null);
		}        
		@Override
		public void playAlert() 
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.playAlert ");
			// The alert sound is looked up by name among the raw resources. An id of 0 means it is
			// absent, and nothing plays.
			int res = getResources().getIdentifier("success", "raw", getPackageName());
			if (res>0)
				playAudio(res);
		}
		
		@Override
		public void setLLAOverride(LLACoordinate lla)
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.setLLAOverride: "+lla);
			JunaioPlugin.getSensorsManager(getApplicationContext()).setManualLocation(lla);
		}
		
		@Override
		public void triggerPOISearch(boolean removeAllGeometries)
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.triggerPOISearch: "+removeAllGeometries);
			// POIs are cleared and the radar rebuilt only when asked, then a new POI search is
			// started.
			if (removeAllGeometries)
			{
				mLock.lock();
				JunaioPlugin.dataManager.clearPOIs();
				invalidateRadar();
				mLock.unlock();
			}
			searchPOIs();
		}
		
		@Override
		public void sendVelroraWorldRequest(VelroraWorldRequestChannelsVisualSearch request)
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.sendVelroraWorldRequestChannelsVisualSearch: ");
			
			// Clear POIs
			mLock.lock();
			JunaioPlugin.dataManager.clearPOIs();
			mLock.unlock();
			showVisualSearchResults();
			
			JunaioPlugin.dataManager.addRequest(request);
		}
		
		@Override
		public void sendVelroraWorldRequest(VelroraWorldRequestPOIsEvent request)
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.sendVelroraWorldRequestPOIsEvent: ");
			// The event request gets the current channel filter parameters before it is queued.
			setChannelFilterParameters(request);
			JunaioPlugin.dataManager.addRequest(request);
		}
		
		@Override
		public void onNewCameraFrame(ByteBuffer cameraFrame)
		{
			JunaioPlugin.log("VelroraWorldPOIManagerCallback.onNewCameraFrame: "+cameraFrame.getLength());
			
			try
			{
				// Each delivered frame becomes an image search with no code, which also clears
				// tracking data in the channel branch.
				sendVisualSearchRequest(cameraFrame, null, null);
			}
			catch(Exception e)
			{
				JunaioPlugin.log(Log.ERROR, "VelroraWorldPOIManagerCallback.onNewCameraFrame: "+e.getMessage());
			}
		}
		
		@Override
		public void setRadarVisibility(boolean visible)
		{
			setRadarViewVisibility(visible);
		}
	}

	/**
	 * The texture path is the POI id plus ".png" in the billboard cache directory. An existing
	 * file is reused as is, so a POI's billboard is drawn only once and later name or distance
	 * changes are not redrawn.
	 */
	private String createBillboardTexture(VelroraWorldPOI poi, Bitmap thumbnail)
	{
		try
		{
			String poiID = poi.getPid();
			String texturepath = JunaioDataManager.BILLBOARD_CACHE_DIR+"/"+poiID+".png";
			
			// Test if texture has already been created
			File file = new File(texturepath);
			if (!file.exists())
			{
				JunaioPlugin.log("Creating billboard texture for "+poi);
				
				// Create custom texture
				Bitmap billboard;
				// The background is copied as a mutable ARGB_8888 bitmap because Canvas can only
				// draw into a mutable bitmap.
				if (poi.isAdPOI())
					billboard = mBackgroundPOIAd.copy(Bitmap.Config.ARGB_8888,true);
				else
					billboard = mBackgroundPOI.copy(Bitmap.Config.ARGB_8888,true);

				// Draw thumbnail
				Canvas c = new Canvas(billboard);
				// The thumbnail is scaled into a 72x72 box whose top-left corner is at (6,20).
				Rect dst = new Rect(6, 20, 78, 92);
				if (thumbnail!=null)
					c.drawBitmap(thumbnail, null, dst, mPaint);
				
				// Draw POI title
				float x = 90, y = 40;
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(18);
				mPaint.setTypeface(Typeface.DEFAULT);
				if (poi.getName().length()>0)
				{
					String n = poi.getName().trim();
					int i = mPaint.breakText(n, true, 160, null);
					c.drawText(n.substring(0, i), x, y, mPaint);
					if (i<n.length())
					{
						n = n.substring(i);
						y += 20;
						i = mPaint.breakText(n, true, 160, null);
						if (i<n.length())
						{
							i = mPaint.breakText(n, true, 140, null);
							c.drawText(n.substring(0, i)+"...", x, y, mPaint);
						}
						else
						{
							c.drawText(n.substring(0, i), x, y, mPaint);
						}
					}
				}

				// Draw relative location string
				x = 105; y = 90;
				mPaint.setTextSize(16);
				mPaint.setTypeface(Typeface.DEFAULT);
				c.drawText(JunaioUtils.getRelativeLocationString(poi.getCurrentDistance(), 0, false), x, y, mPaint);
				
				// The texture is saved as a PNG at quality 100 and the bitmap recycled. A failed
				// save throws, so the catch below returns null.
				boolean result = JunaioUtils.writeToFile(billboard, Bitmap.CompressFormat.PNG, 100, JunaioDataManager.BILLBOARD_CACHE_DIR, poiID+".png", true);
				billboard.recycle();
				if (!result)
					throw new Exception("Failed to save texture file");
			}
			return texturepath;
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "Error creating billboard texture: "+e.getMessage());
			UnifeyeDebug.printStackTrace(Log.DEBUG, e);
		}
		return null;
	}
	
	/**
	 * Hook reached through the delegate's onCodeFound; it is empty here.
	 */
	protected void onCodeDetected(String codeType, String codeValue)
	{
	}
}
