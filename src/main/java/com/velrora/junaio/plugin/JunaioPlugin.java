package com.velrora.junaio.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.velrora.junaio.plugin.data.JunaioDataManager;
import com.velrora.junaio.plugin.data.JunaioRemoteAssetsManager;
import com.velrora.unifeye.UnifeyeSensorsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The JunaioPlugin holds the plug-in's shared state: the data manager, the remote assets
 * manager, the sensors manager, the cache locations and the settings.
 * initialize() sets it up once for the application, before any Junaio view uses it.
 */
public class JunaioPlugin
{
	private static final String TAG = "JunaioPlugin";
	
	/** Native libraries of the Unifeye SDK */
	private static final String[] NATIVE_LIBS = { "UnifeyeMobile", "VelroraWorld" };
	
	/** Tracking data files shipped as assets */
	private static final String[] TRACKING_DATA_FILES = { "TrackingDataLLACompass.xml", "TrackingDataGPSCompass.xml", "TrackingDataBarCode.xml" };
	
	/** Data manager for the communication with the junaio server */
	public static JunaioDataManager dataManager;
	
	/** Manager of the downloaded POI assets */
	public static JunaioRemoteAssetsManager remoteAssetsManager;
	
	/** Cache directory of the plug-in */
	public static String mCacheDir;
	
	/** Maps the tracking data file names to their local paths */
	public static HashMap<String, String> mFilePath;
	
	/** File holding the cookies of the junaio server */
	public static String mCookiesFile;
	
	/** True if the application is debuggable */
	public static boolean isDebuggable;
	
	/** Application the plug-in is set up for */
	private static Context mContext;
	
	private static UnifeyeSensorsManager mSensorsManager;
	
	public static class Settings
	{
		/** Requested camera resolution */
		public static int cameraWidth = 320;
		public static int cameraHeight = 240;
		
		/** Appends the error code to the network error messages */
		public static boolean enableErrorLog = false;
	}
	
	/**
	 * Loads the native libraries of the SDK. A missing library is logged, since the SDK may come without one.
	 */
	public static void loadNativeLibs()
	{
		for ( String lib : NATIVE_LIBS )
		{
			try
			{
				System.loadLibrary(lib);
				log("Native library loaded: " + lib);
			}
			catch(Throwable e)
			{
				log(Log.WARN, "Native library not loaded: " + lib + ": " + e.getMessage());
			}
		}
	}
	
	/**
	 * Sets up the plug-in for the application of the given context. Does nothing when it is already set up.
	 * @param context
	 */
	public static synchronized void initialize(Context context)
	{
		Context appContext = context.getApplicationContext();
		if ( appContext == mContext )
			return;
		
		mContext = appContext;
		isDebuggable = ( appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
		
		File cacheDir = new File(appContext.getCacheDir(), "junaio");
		cacheDir.mkdirs();
		mCacheDir = cacheDir.getAbsolutePath();
		mCookiesFile = mCacheDir + "/cookies.txt";
		
		// Copy the tracking data files to the cache, since the SDK reads them from files
		mFilePath = new HashMap<String, String>();
		for ( String name : TRACKING_DATA_FILES )
		{
			File file = new File(cacheDir, name);
			if ( copyAsset(appContext, name, file) )
				mFilePath.put(name, file.getAbsolutePath());
		}
		
		if ( mSensorsManager != null )
		{
			mSensorsManager.stop(UnifeyeSensorsManager.SENSOR_LOCATION | UnifeyeSensorsManager.SENSOR_ORIENTATION);
			mSensorsManager = null;
		}
		
		remoteAssetsManager = new JunaioRemoteAssetsManager(mCacheDir + "/assets");
		dataManager = new JunaioDataManager(appContext);
	}
	
	private static boolean copyAsset(Context context, String name, File file)
	{
		try
		{
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ( (n = in.read(buffer)) > 0 )
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return true;
		}
		catch(Exception e)
		{
			log(Log.ERROR, "Unable to copy asset " + name + ": " + e.getMessage());
			return false;
		}
	}
	
	public static void log(String message)
	{
		log(Log.DEBUG, message);
	}
	
	public static void log(int level, String message)
	{
		Log.println(level, TAG, String.valueOf(message));
	}
	
	/**
	 * @param context
	 * @return The sensors manager, created on first use
	 */
	public static synchronized UnifeyeSensorsManager getSensorsManager(Context context)
	{
		if ( mSensorsManager == null )
			mSensorsManager = new UnifeyeSensorsManager(context.getApplicationContext());
		
		return mSensorsManager;
	}
	
	/**
	 * Gets a string resource by its name
	 * @param context
	 * @param name
	 * @return The string, or null if there is no such string
	 */
	public static String getResourceString(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if ( id == 0 )
		{
			log(Log.WARN, "String resource not found: " + name);
			return null;
		}
		
		return context.getString(id);
	}
	
	/**
	 * Opens a URL in the browser
	 * @param context
	 * @param url
	 * @param noHistory The browser is not kept in the activity stack
	 * @param newTask The browser starts in a new task (needed for a non-activity context)
	 * @return False if the URL is invalid or no application can open it
	 */
	public static boolean openURL(Context context, String url, boolean noHistory, boolean newTask)
	{
		if ( url == null || !URLUtil.isValidUrl(url) )
			return false;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if ( noHistory )
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		if ( newTask )
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if ( intent.resolveActivity(context.getPackageManager()) == null )
			return false;
		
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch(Exception e)
		{
			log(Log.ERROR, "JunaioPlugin.openURL: " + e.getMessage());
			return false;
		}
	}
}
