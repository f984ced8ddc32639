package com.velrora.junaio.plugin.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.util.JunaioUtils;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.world.ASWorldReturnCode;
import com.velrora.world.AS_VelroraWorldRequestCommand;
import com.velrora.world.VelroraWorldClientCURL;
import com.velrora.world.VelroraWorldPOI;
import com.velrora.world.VelroraWorldPOIVector;
import com.velrora.world.VelroraWorldRequest;
import com.velrora.world.VelroraWorldRequestChannelsVisualSearch;
import com.velrora.world.VelroraWorldRequestPOIsEvent;
import com.velrora.world.VelroraWorldRequestPOIsSearch;
import com.velrora.world.VelroraWorldRequestPOIsVisualSearch;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.impl.cookie.DateUtils;

/**
 * The JunaioDataManager is a wrapper around the velrora World client.
 * It is responsible for all communication with the junaio server, 
 * and also handles the client authentication, caching and assets downloading.
 * All HTTP requests are executed in async tasks.
 */
public class JunaioDataManager
{
	private Context mContext;
	
	/** Location of all cached billboards */
	public static String BILLBOARD_CACHE_DIR;
	
	/** The velrora client for communication with the junaio server */
	private VelroraWorldClientCURL mClient;
	
	private String mUsername, mPassword;
	
	/** The request currently being executed */
	private VelroraWorldClientTask mCurrentTask;
	
	/** List of requests to be executed */
	private ArrayList<VelroraWorldRequest> mRequests;

	/** List of currently loaded POIs */
	private ArrayList<VelroraWorldPOI> mPOIs;
	/** Index of the loaded POIs - maps POI ID to VelroraWorldPOI */
	private HashMap<String, VelroraWorldPOI> mPOIsIndex;
	
	/** Specifies that the POI list has changed, and the geometries must be updated */
	private boolean mPOIsInvalid;

	/** Last error which occurred during network calls */
	private int mLastNetworkError;
	
	/** Tracking data for the current requested POI search or request */
	private String mTrackingData;
	/** Specifies that a new tracking data was downloaded, and it needs to be set in the tracking system */
	private boolean mTrackingDataInvalid;
	
	/** Selected POI */
	private VelroraWorldPOI mSelectedPOI;
	
	/** Flag indicating that the POIs are being updated */
	private boolean isUpdatingPOIs;
	
	/** Callback interface for Junaio requests. Requests can be either cancelled or completed */
	public interface Callback
	{
		void onRequestStarted();
		void onRequestCancelled(VelroraWorldRequest request);
		void onRequestCompleted(VelroraWorldRequest request, int error);
	}
	private Callback mCallback;

	/**
	 * Creates a new Junaio data manager
	 * @param context The activity context
	 */
	public JunaioDataManager(Context context)
	{
		mContext = context;
		mClient = new VelroraWorldClientCURL();
		
		String UDID = JunaioUtils.getUDID(context);
		JunaioPlugin.log("JunaioDataManager: setting UDID: " + UDID);
		mClient.setUDID(UDID);
		initialize();
		mClient.setUserAgent(makeUserAgentString(context));
		
		// Set the cookies path, if any
		if ( JunaioPlugin.mCookiesFile != null )
		{
			mClient.setCookiesFile(JunaioPlugin.mCookiesFile);
		}
		
		// No authentication by default
		mUsername = "";
		mPassword = "";
		
		mCurrentTask = null;
		mRequests = new ArrayList<VelroraWorldRequest>();
		
		mCallback = null;

		mPOIs = new ArrayList<VelroraWorldPOI>();
		mPOIsIndex = new HashMap<String, VelroraWorldPOI>();
		mPOIsInvalid = false;
		
		mTrackingData = null;
		mTrackingDataInvalid = false;
		isUpdatingPOIs = false;
		
		mSelectedPOI = null;
	}
	
	public void initialize()
	{
		// Set the current device language from its locale
		Locale currentLocale = Locale.getDefault();
		JunaioPlugin.log("Accept-Language: " + currentLocale);
		mClient.setLanguage(currentLocale.toString());
		
		// Set the current date
		Date currentDate = new Date(System.currentTimeMillis());
		String formattedDate = DateUtils.formatDate(currentDate);
		mClient.setDate(formattedDate);
		
		// Set the billboards cache directory
		BILLBOARD_CACHE_DIR = JunaioPlugin.mCacheDir + "/billboards";
	}
	
	private String makeUserAgentString(Context context)
	{
		String userAgent = "com.velrora.junaio/2.6.0 ";
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			userAgent = context.getPackageName() + "/" + info.versionName + " ";
		}
		catch(Exception e) 
		{
			// Do nothing
		}

		userAgent += Build.MANUFACTURER + " " + Build.MODEL;
		userAgent += "/Android/" + Build.VERSION.RELEASE;
				
		JunaioPlugin.log("User-Agent: " + userAgent);
		
		return userAgent;
	}
	
	/**
	 * Register a callback to be notified when asynchronous requests are completed
	 * @param callback
	 */
	public void registerCallback(Callback callback)
	{
		mCallback = callback;
		
		if ( mCurrentTask == null )
			executeNextRequest();
	}

	/**
	 * Sets the username and password for the current Junaio session.
	 * @param username
	 * @param password
	 * @param md5 True if the password is already given in MD5 format
	 */
	public void setClientAuthentication(String username, String password, boolean md5)
	{
		mUsername = username;
		
		// Always calculate the MD5 hash of the username
		String usernameMD5 = mClient.md5HexDigest(mUsername);
		
		if ( md5 )
		{
			mPassword = password;
		}
		else
		{
			// Calculate the MD5 hash of the password
			mPassword = mClient.md5HexDigest(password);
		}
		
		// Set the user authentication
		mClient.setAuthentication(usernameMD5, mPassword);
	}

	/**
	 * 
	 * @return The current username
	 */
	public String getUsername()
	{
		return mUsername;
	}
	
	/**
	 * 
	 * @return The current password in MD5 format
	 */
	public String getPassword()
	{
		return mPassword;
	}
	
	/**
	 * Checks if the user is currently logged in as guest
	 * @return True if the user is logged in as guest
	 */
	public boolean isGuestUser()
	{
		return isLoggedin("guest");
	}

	/**
	 * Checks if the user is currently logged in as an editor user
	 * @return True if the user is logged in as editor
	 */
	public boolean isEditorUser()
	{
		return isLoggedin("velrora");
	}
	
	/**
	 * Checks if the user is currently logged in as specific user
	 * @return True if the user is logged in as the given user name
	 */
	public boolean isLoggedin(String username)
	{
		try
		{
			return ( mUsername.compareTo(username) == 0 );
		}
		catch ( Exception e ) 
		{
		}
			
		return false;
	}
		
	/**
	 * @return The currently loaded POIs 
	 */
	synchronized public ArrayList<VelroraWorldPOI> getPOIs()
	{
		return mPOIs;
	}
	
	/**
	 * Gets the POI with the given ID.
	 * @param poiID
	 * @return
	 */
	synchronized public VelroraWorldPOI getPOI(String poiID)
	{
		return mPOIsIndex.get(poiID);
	}
	
	/**
	 * Gets the selected POI
	 * @return
	 */
	public VelroraWorldPOI getSelectedPOI()
	{
		return mSelectedPOI;
	}
	
	/**
	 * Select a POI
	 * @param poi
	 */
	public void selectPOI(VelroraWorldPOI poi)
	{
		if ( mSelectedPOI != null )
			mSelectedPOI.delete();
		
		mSelectedPOI = new VelroraWorldPOI(poi);
	}
	
	/**
	 * Remove a POI from the loaded POI list
	 * @param poiID
	 */
	synchronized public void removePOI(String poiID)
	{
		VelroraWorldPOI poi = mPOIsIndex.get(poiID);
		
		if ( poi != null)
		{
			mPOIs.remove(poi);
			mPOIsIndex.remove(poiID);
		}
	}
	
	/** 
	 * 
	 * @return True if the POIs list has changed
	 */
	synchronized public boolean isPOIsInvalid()
	{
		if ( mPOIsInvalid )
		{
			mPOIsInvalid = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes all loaded POIs.
	 */
	synchronized public void clearPOIs()
	{
		try
		{
			mPOIs.clear();
			mPOIsIndex.clear();
			mPOIsInvalid = true;
			
			// Delete all temporary billboard assets
			JunaioUtils.removeDirectory( new File( BILLBOARD_CACHE_DIR ), 0 );
		}
		catch( Exception e )
		{
			JunaioPlugin.log( Log.ERROR, "JunaioDataManager.clearPOIs: " + e.getMessage() );
		}
	}
	
	/**
	 * @return The tracking data for the current loaded POIs
	 */
	synchronized public String getTrackingData()
	{
		return mTrackingData;
	}
	
	/**
	 * Removes the tracking data. Used when the tracking system must be re-initialized
	 */
	synchronized public void clearTrackingData() 
	{
		mTrackingData = null;
		mTrackingDataInvalid = true; 
	}
	
	/**
	 * @return True if the tracking data has changed
	 */
	synchronized public boolean isTrackingDataInvalid()
	{
		if ( mTrackingDataInvalid )
		{
			mTrackingDataInvalid = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return True if the POIs are currently being updated
	 */
	synchronized public boolean isUpdatingPOIs()
	{
		return isUpdatingPOIs;
	}
	
	/**
	 * Enqueues a new request to be executed by the data manager.
	 * Requests are executed in FIFO order.
	 * If no request is currently running, the new request will execute immediately,
	 * otherwise the request will wait in the queue.
	 * @param request The request to execute
	 */	
	public void addRequest(VelroraWorldRequest request)
	{
		// Requests should have a 60 second timeout by default
		int timeout = request.getTimeout();
		if ( timeout == 0 )
		{
			request.setTimeout(60000);
		}
		
		if ( mCurrentTask == null || mCurrentTask.getStatus() == VelroraWorldClientTask.Status.FINISHED )
		{
			JunaioPlugin.log("JunaioDataManager.addRequest: executing request...");
			mCurrentTask = new VelroraWorldClientTask();
			mCurrentTask.mRequest = request;
			mCurrentTask.execute(request);
		}
		else
		{
			boolean result = mRequests.add(request);
			JunaioPlugin.log("JunaioDataManager.addRequest: request queued: " + result + ", total requests: " + mRequests.size());
		}
	}
	
	/**
	 * Cancels the given request or removes it from the queue
	 * @param request
	 */
	public void cancelRequest(VelroraWorldRequest request)
	{
		boolean removed = mRequests.remove(request);
		
		if ( removed == false && mCurrentTask != null && mCurrentTask.mRequest == request )
		{
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
	}
	
	/**
	 * Cancels the current running request
	 */
	public void cancelCurrentRequest()
	{
		if ( mCurrentTask != null )
		{
			JunaioPlugin.log("JunaioDataManager.cancelCurrentRequest...");
			mCurrentTask.cancel();
			mCurrentTask = null;					
		}
	}

	/**
	 * Cancels all the pending requests
	 */
	public void cancelAllRequests()
	{
		mRequests.clear();
		
		if ( mCurrentTask != null )
		{
			mCurrentTask.cancel();
			mCurrentTask = null;			
		}
	}
	
	/**
	 * Executes the next request in the queue
	 */
	private void executeNextRequest()
	{
		if ( mRequests.size() > 0 )
		{
			JunaioPlugin.log("JunaioDataManager: executing next request...");
			mCurrentTask = new VelroraWorldClientTask();
			mCurrentTask.mRequest = mRequests.get(0);
			mCurrentTask.execute(mRequests.remove(0));
			JunaioPlugin.log("JunaioDataManager: remaining requests: " + mRequests.size());
		}
	}

	/**
	 * Gets a localized network error message for the last network error.
	 * @param context
	 * @return The localized error message
	 */
	public String getLastNetworkErrorMessage(Context context)
	{
		String errorMessage = null;
		
		if ( mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_FORBIDDEN.swigValue() ||
			 mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_NOTFOUND.swigValue() ||
			 mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_UNAUTHORIZED.swigValue() )
		{
			errorMessage = JunaioPlugin.getResourceString(context, "MSGE_UNAUTHORIZED_ACCESS");
		}
		else if ( mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_INTERNALSERVERERROR.swigValue() )
		{
			errorMessage = JunaioPlugin.getResourceString(context, "MSGE_INTERNAL_SERVER");
		}
		else if ( mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_XMLPARSINGERROR.swigValue() )
		{
			// No message is given for XML parsing errors
		}
		else if ( mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_TIMEOUT.swigValue() )
		{
			errorMessage = JunaioPlugin.getResourceString(context, "MSGE_TIMEOUT");			
		}
		else if ( mLastNetworkError >= ASWorldReturnCode.AS_WORLD_API_CURLERROR.swigValue() )
		{
			errorMessage = JunaioPlugin.getResourceString(context, "MSGE_NO_INTERNET");			
		}
		else
		{
			errorMessage = JunaioPlugin.getResourceString(context, "MSGE_NETWORK");
		}
		
		if ( JunaioPlugin.Settings.enableErrorLog )
		{
			errorMessage += " (" + mLastNetworkError +")";
		}
		
		return errorMessage;
	}
	
	/**
	 * The VelroraWorldClientTask is an async task that allows the velrora world client
	 * to communicate with the velrora server without blocking the UI. 
	 */
	private class VelroraWorldClientTask extends AsyncTask<VelroraWorldRequest, Integer, VelroraWorldRequest>
	{
		/** The request this task runs */
		private VelroraWorldRequest mRequest;

		public VelroraWorldClientTask()
		{
		}
		
		@Override
		protected void onPreExecute()
		{
			if ( mCallback != null )
			{
				mCallback.onRequestStarted();
			}
		}
		
		@Override
		protected VelroraWorldRequest doInBackground(VelroraWorldRequest... args)
		{
			// If this request may contain new POIs, set the updating status flag
			synchronized(JunaioDataManager.this)
			{
				AS_VelroraWorldRequestCommand requestType = args[0].getCommand();
				if ( requestType == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_SEARCH ||
					 requestType == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_VISUAL_SEARCH ||
					 requestType == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_EVENT )
				{
					isUpdatingPOIs = true;
				}
				else
				{
					isUpdatingPOIs = false;
				}
			}
			
			JunaioPlugin.log("Performing request: " + args[0].getCommand());
			mLastNetworkError = mClient.performRequest(args[0]);
			JunaioPlugin.log("Request performed: " + mLastNetworkError);
				
			// Process POIs only if the request completed with a valid response
			if ( (args[0].getCommand() == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_SEARCH ||
				  args[0].getCommand() == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_VISUAL_SEARCH ||
				  args[0].getCommand() == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_EVENT ||
				  args[0].getCommand() == AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH) &&
				  mLastNetworkError != ASWorldReturnCode.AS_WORLD_API_REQUESTCANCELED.swigValue() &&
				  !isCancelled() )
			{
				if ( mLastNetworkError == ASWorldReturnCode.AS_WORLD_API_SUCCESS.swigValue() )
				{
					try
					{
						processPOIs(args[0]);
					}
					catch(Exception e) 
					{
						JunaioPlugin.log(Log.ERROR, "Error processing POIs: " + e.getMessage());
						mLastNetworkError = 999;
						clearPOIs();
					}
				}
			}
			
			return args[0];
		}
	  
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Do nothing, may be used to update a progress bar
		}

		@Override
		protected void onPostExecute(VelroraWorldRequest request) 
		{
			JunaioPlugin.log("VelroraWorldClientTask.onPostExecute...");
			
			// Clear the updating status flag
			synchronized(JunaioDataManager.this)
			{
				isUpdatingPOIs = false;
			}
			
			if ( mCallback != null )
			{
				mCallback.onRequestCompleted(request, mLastNetworkError);
			}
			else
			{
				request.delete();
			}
			
			mCurrentTask = null;
			
			// Execute the next request, if any
			executeNextRequest();
		}
		
		@Override
		protected void onCancelled(VelroraWorldRequest request)
		{
			// Clear the updating status flag
			synchronized(JunaioDataManager.this)
			{
				isUpdatingPOIs = false;
			}

			JunaioPlugin.log("VelroraWorldClientTask.onCancelled...");
			
			if ( mCallback != null )
			{
				mCallback.onRequestCancelled(request);
			}
			else if ( request != null )
			{
				// A task cancelled before it ran gives no request
				request.delete();
			}
			
			// A request added since the cancel already runs in its own task
			if ( mCurrentTask == null || mCurrentTask == this )
			{
				mCurrentTask = null;

				// Execute the next request, if any
				executeNextRequest();
			}
		}
		
		public void cancel()
		{
			cancel(true);
			
			// Cancel any network operation in progress
			mClient.cancelRequest();
		}
		
		private void processPOIs(VelroraWorldRequest request)
		{
			VelroraWorldPOIVector poiVector = null;
			String trackingDataURL = null;
			
			JunaioPlugin.log("Request type: " + request.getClass());
			
			switch(request.getCommand())
			{	
				case AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH:
					poiVector = ((VelroraWorldRequestChannelsVisualSearch)request).getPOIs();
					break;
					
				case AS_VelroraWorldRequestType_POI_SEARCH:
					poiVector = ((VelroraWorldRequestPOIsSearch)request).getResult();
					trackingDataURL = ((VelroraWorldRequestPOIsSearch)request).getTrackingDataURL();
					break;
					
				case AS_VelroraWorldRequestType_POI_VISUAL_SEARCH:
					poiVector = ((VelroraWorldRequestPOIsVisualSearch)request).getResult();
					trackingDataURL = ((VelroraWorldRequestPOIsVisualSearch)request).getTrackingDataURL();
					break;
					
				case AS_VelroraWorldRequestType_POI_EVENT:
					poiVector = ((VelroraWorldRequestPOIsEvent)request).getResult();
					trackingDataURL = ((VelroraWorldRequestPOIsEvent)request).getTrackingDataURL();
					break;
			}
			
			// Process and download all the assets of the current POIs
			if ( poiVector != null )
			{
				// Ignore reloaded POIs; the index is read under the lock that guards its changes
				VelroraWorldPOIVector filteredPOIVector;
				synchronized(JunaioDataManager.this)
				{
					filteredPOIVector = filterPOIs(poiVector);
				}
				
				if ( filteredPOIVector.size() > 0 )
				{
					LLACoordinate lla = JunaioPlugin.getSensorsManager(mContext).getLocation();
					
					for ( int i = 0 ; i < filteredPOIVector.size() ; ++i )
					{
						// If the POI is downloaded successfully, add it to POI list
						// If a drawable can't be downloaded, don't include the POI
						if ( JunaioPlugin.remoteAssetsManager.downloadPOIDrawableData(this, filteredPOIVector.get(i)) )
						{
							// Take a copy of the POI structures since they will be deleted
							VelroraWorldPOI POI =  new VelroraWorldPOI(filteredPOIVector.get(i));
							
							// Set the current location in case we already have one
							POI.setCurrentPosition(lla);
							
							// Add the POI to the POI list
							synchronized(JunaioDataManager.this)
							{
								// Add the POI both to the list and index
								mPOIs.add(POI);
								mPOIsIndex.put(POI.getPid(), POI);
							}
						}
						else
						{
							JunaioPlugin.log(Log.WARN, "Ignoring POI: " + filteredPOIVector.get(i));
						}
					}
					
					// Delete the temporary location
					lla.delete();
					
					synchronized(JunaioDataManager.this)
					{
						// Invalidate the POIs list 
						mPOIsInvalid = true;
					}
				}
				
				// Delete the POI vector and its content
				filteredPOIVector.delete();
								
				// Free up memory after processing the POIs
				System.gc();
			}
			
			// If the request returned a tracking data URL, download the tracking data and store it
			if ( trackingDataURL != null && trackingDataURL.length() > 0 )
			{
				if ( JunaioPlugin.remoteAssetsManager.downloadAsset(this, trackingDataURL) )
				{
					synchronized(JunaioDataManager.this)
					{
						// Store the new tracking data and invalidate the tracking system
						mTrackingData = JunaioPlugin.remoteAssetsManager.getAsset(trackingDataURL);
						mTrackingDataInvalid = true;
					}
				}
				else
				{
					JunaioPlugin.log(Log.ERROR, "Unable to download tracking data: " + trackingDataURL);
				}
			}
			else
			{
				JunaioPlugin.log("The request did not return new tracking data");
			}
		}

		private VelroraWorldPOIVector filterPOIs(VelroraWorldPOIVector poiVector)
		{
			VelroraWorldPOIVector filteredVector = new VelroraWorldPOIVector();
			
			for ( int i = 0 ; i < poiVector.size() ; ++i )
			{
				VelroraWorldPOI newPOI = poiVector.get(i);
				VelroraWorldPOI existingPOI = mPOIsIndex.get(newPOI.getPid());
				boolean isIgnoredPOI = false;
				
				if ( existingPOI != null )
				{
					JunaioPlugin.log("POI with id: '" + newPOI + "' is already loaded");
					
					// If we have an "REMOVED" flag, delete the existing POI to cause reloading
					// Otherwise compare the downloaded POI against the existing one
					if ( newPOI.getRemoved() )
					{
						JunaioPlugin.log("Forced removed: " + newPOI.getRemoved());
						// Mark it for removal from the loaded POI list
						existingPOI.setRemoved(true);
						mPOIsInvalid = true;
						
						// We don't need the downloaded POI, since it is marked for removal
						isIgnoredPOI = true;
					}
					else if ( !existingPOI.hasSameContentAs(newPOI) )
					{
						JunaioPlugin.log("Existing POI data is different from downloaded POI ");
						
						// Mark it for removal from POI list
						existingPOI.setRemoved(true);
						mPOIsInvalid = true;
					}
					else
					{
						// No need to change anything for identical POIs
						JunaioPlugin.log("Existing POI is exactly same as downloaded POI");
						isIgnoredPOI = true;
					}
				}
				else if ( newPOI.getRemoved() )
				{
					JunaioPlugin.log(Log.WARN, "Forced removed but POI currently is not loaded: " + newPOI);
					
					// Do nothing for POIs which are marked for removal but not loaded currently
					isIgnoredPOI = true;
				}
				
				if ( !isIgnoredPOI )
					filteredVector.add(newPOI);
			}
			
			JunaioPlugin.log("Total POIs downloaded: " + poiVector.size());
			JunaioPlugin.log("Filtered POIs: " + filteredVector.size());
			
			return filteredVector;
		}
	}
}
