package com.velrora.junaio.plugin.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.unifeye.UnifeyeSensorsManager;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.Vector3d;
import com.velrora.world.ASWorldReturnCode;
import com.velrora.world.AS_VelroraWorldRequestCommand;
import com.velrora.world.VelroraWorldChannel;
import com.velrora.world.VelroraWorldChannelFilterVector;
import com.velrora.world.VelroraWorldPOI;
import com.velrora.world.VelroraWorldRequest;
import com.velrora.world.VelroraWorldRequestPOIsSearch;
import com.velrora.junaio.plugin.data.JunaioDataManager;

/**
 * Junaio ViewActivity - base class for the screens showing a channel.
 * It holds the current channel, searches its POIs through the data manager
 * and receives the data manager's and the sensors' callbacks.
 */
public class JunaioViewActivity extends Activity implements JunaioDataManager.Callback, UnifeyeSensorsManager.Callback
{
	/** Perimeter of the POI searches, in metres */
	private static final int SEARCH_PERIMETER = 5000;
	
	/** The current channel */
	protected static VelroraWorldChannel mChannel;
	
	/** Filters of the current channel, or null */
	private static VelroraWorldChannelFilterVector mFilters;
	
	/** Set when the POIs have changed and all must be loaded again */
	protected boolean mInvalidateAll;
	/** Set when the POIs have been loaded */
	protected boolean mInvalidated;
	
	/** A request of the data manager is running */
	private boolean mRequestRunning;
	/** The activity is resumed, its views can show the progress */
	private boolean mResumed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JunaioPlugin.log("JunaioViewActivity.onCreate()");
		
		JunaioPlugin.initialize(this);
		
		mInvalidateAll = false;
		mInvalidated = false;
		mRequestRunning = false;
		mResumed = false;
		
		JunaioPlugin.getSensorsManager(getApplicationContext()).registerCallback(this);
		JunaioPlugin.dataManager.registerCallback(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mResumed = true;
		showProgress(mRequestRunning);
		JunaioPlugin.getSensorsManager(getApplicationContext()).start(UnifeyeSensorsManager.SENSOR_LOCATION);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		mResumed = false;
		JunaioPlugin.getSensorsManager(getApplicationContext()).stop(UnifeyeSensorsManager.SENSOR_LOCATION);
	}
	
	/**
	 * Sets the current channel and searches its POIs
	 * @param channelID
	 */
	protected void setChannel(int channelID)
	{
		setChannel(channelID, null);
	}
	
	/**
	 * Sets the current channel and searches its POIs
	 * @param channelID
	 * @param filters Filters of the channel, or null
	 */
	protected void setChannel(int channelID, VelroraWorldChannelFilterVector filters)
	{
		JunaioPlugin.log("JunaioViewActivity.setChannel: " + channelID);
		
		if ( mChannel != null )
			mChannel.delete();
		mChannel = new VelroraWorldChannel(channelID);
		
		// Keep a copy of the filters, the caller owns the given ones
		if ( mFilters != null )
		{
			mFilters.delete();
			mFilters = null;
		}
		if ( filters != null )
		{
			mFilters = new VelroraWorldChannelFilterVector();
			for ( int i = 0 ; i < filters.size() ; ++i )
				mFilters.add(filters.get(i));
		}
		
		searchPOIs();
	}
	
	/**
	 * Searches the POIs of the current channel around the current location
	 */
	protected void searchPOIs()
	{
		if ( mChannel == null )
			return;
		
		VelroraWorldRequestPOIsSearch request = new VelroraWorldRequestPOIsSearch();
		setChannelFilterParameters(request);
		JunaioPlugin.dataManager.addRequest(request);
	}
	
	/**
	 * Sets the current channel, location and filters on a POI search or event request
	 * @param request
	 */
	protected void setChannelFilterParameters(VelroraWorldRequest request)
	{
		if ( mChannel == null )
			return;
		
		LLACoordinate lla = JunaioPlugin.getSensorsManager(getApplicationContext()).getLocation();
		
		request.setChannel(mChannel.getChannelID());
		request.setLocation(lla.getLatitude(), lla.getLongitude(), lla.getAltitude());
		request.setPerimeter(SEARCH_PERIMETER);
		if ( mFilters != null )
			request.setFilters(mFilters);
		lla.delete();
	}
	
	/******************************
	 * Sensors callbacks
	 ******************************/
	
	@Override
	public void onLocationSensorChanged(LLACoordinate location)
	{
		// Update the distances of the loaded POIs
		synchronized(JunaioPlugin.dataManager)
		{
			for ( VelroraWorldPOI poi : JunaioPlugin.dataManager.getPOIs() )
				poi.setCurrentPosition(location);
		}
	}
	
	@Override
	public void onOrientationSensorChanged(Vector3d orientation)
	{
	}
	
	/******************************
	 * Data manager callbacks
	 ******************************/
	
	@Override
	public void onRequestStarted()
	{
		mRequestRunning = true;
		if ( mResumed )
			showProgress(true);
	}
	
	@Override
	public void onRequestCancelled(VelroraWorldRequest request)
	{
		mRequestRunning = false;
		if ( mResumed )
			showProgress(false);
		
		// A task cancelled before it ran gives no request
		if ( request != null )
			request.delete();
	}
	
	@Override
	public void onRequestCompleted(VelroraWorldRequest request, int error)
	{
		JunaioPlugin.log("JunaioViewActivity.onRequestCompleted: " + request.getCommand() + ", " + error);
		
		mRequestRunning = false;
		if ( mResumed )
			showProgress(false);
		
		// The POIs have changed, they must be loaded again
		if ( JunaioPlugin.dataManager.isPOIsInvalid() )
			mInvalidateAll = true;
		
		if ( error != ASWorldReturnCode.AS_WORLD_API_SUCCESS.swigValue() )
		{
			String message = JunaioPlugin.dataManager.getLastNetworkErrorMessage(this);
			if ( message != null )
				showToast(message);
		}
		
		if ( request.getCommand() == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_SEARCH )
		{
			// The channel as described by the server
			VelroraWorldChannel channel = ((VelroraWorldRequestPOIsSearch) request).getChannel();
			if ( channel != null )
			{
				if ( mChannel != null )
					mChannel.delete();
				mChannel = channel;
			}
			
			updateGUI();
		}
		
		request.delete();
	}
	
	/**
	 * Update GUI after a channel answer, child classes can override this
	 */
	protected void updateGUI()
	{
	}
	
	/**
	 * Shows the filters of the channel, child classes can override this
	 */
	protected void showChannelFilter()
	{
	}
	
	/**
	 * Shows or hides the progress while a request runs, child classes can override this
	 * @param show
	 */
	protected void showProgress(boolean show)
	{
	}
	
	/**
	 * Shows a message
	 * @param message
	 */
	protected void showToast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(JunaioViewActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
