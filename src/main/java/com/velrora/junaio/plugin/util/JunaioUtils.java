package com.velrora.junaio.plugin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.velrora.junaio.plugin.JunaioPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Helper functions of the Junaio plug-in
 */
public class JunaioUtils
{
	/**
	 * Gets a unique ID of the device: its Android ID, or else an ID generated once and stored
	 * @param context
	 * @return The unique device ID
	 */
	public static String getUDID(Context context)
	{
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if ( udid == null || udid.length() == 0 )
		{
			SharedPreferences preferences = context.getSharedPreferences("junaio", Context.MODE_PRIVATE);
			udid = preferences.getString("udid", null);
			if ( udid == null )
			{
				udid = UUID.randomUUID().toString().replace("-", "");
				preferences.edit().putString("udid", udid).commit();
			}
		}
		
		return udid;
	}
	
	/**
	 * Removes the content of a directory, recursively
	 * @param directory
	 * @param level The depth of the directory: at level 0 the directory itself is kept, 
	 * deeper directories are removed
	 * @return True if everything was removed
	 */
	public static boolean removeDirectory(File directory, int level)
	{
		boolean result = true;
		
		File[] files = directory.listFiles();
		if ( files != null )
		{
			for ( File file : files )
			{
				if ( file.isDirectory() )
					result &= removeDirectory(file, level + 1);
				else
					result &= file.delete();
			}
		}
		
		if ( level > 0 )
			result &= directory.delete();
		
		return result;
	}
	
	/**
	 * Writes data to a file in an existing directory
	 * @param data
	 * @param length Number of bytes of data to write
	 * @param directory
	 * @param filename
	 * @return True on success
	 */
	public static boolean writeToFile(byte[] data, int length, String directory, String filename)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(new File(directory, filename));
			out.write(data, 0, length);
			out.close();
			return true;
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "JunaioUtils.writeToFile: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Writes a bitmap to a file
	 * @param bitmap
	 * @param format
	 * @param quality
	 * @param directory
	 * @param filename
	 * @param createDirectory Creates the directory if it does not exist
	 * @return True on success
	 */
	public static boolean writeToFile(Bitmap bitmap, CompressFormat format, int quality, String directory, String filename, boolean createDirectory)
	{
		try
		{
			File dir = new File(directory);
			if ( createDirectory )
				dir.mkdirs();
			
			FileOutputStream out = new FileOutputStream(new File(dir, filename));
			boolean result = bitmap.compress(format, quality, out);
			out.close();
			return result;
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "JunaioUtils.writeToFile: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Gets a readable distance, e.g. "350 m" or "1.2 km"
	 * @param distance Distance in metres
	 * @param decimals Decimals of the kilometres (at least one)
	 * @param away Appends " away"
	 * @return The distance string
	 */
	public static String getRelativeLocationString(float distance, int decimals, boolean away)
	{
		String result;
		
		if ( distance < 1000 )
			result = Math.round(distance) + " m";
		else
			result = String.format(Locale.US, "%." + Math.max(decimals, 1) + "f km", distance / 1000);
		
		if ( away )
			result += " away";
		
		return result;
	}
	
	/**
	 * Releases the drawables of a view hierarchy, so that they can be garbage collected
	 * @param view
	 */
	public static void unbindDrawables(View view)
	{
		if ( view == null )
			return;
		
		if ( view.getBackground() != null )
			view.getBackground().setCallback(null);
		
		if ( view instanceof ImageView )
			((ImageView) view).setImageDrawable(null);
		
		if ( view instanceof ViewGroup )
		{
			ViewGroup group = (ViewGroup) view;
			for ( int i = 0 ; i < group.getChildCount() ; ++i )
				unbindDrawables(group.getChildAt(i));
			
			if ( !(view instanceof AdapterView) )
				group.removeAllViews();
		}
	}
	
	/**
	 * Logs the memory state of the application
	 * @param context
	 */
	public static void checkMemory(Context context)
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		
		Runtime runtime = Runtime.getRuntime();
		JunaioPlugin.log("Memory: available " + (info.availMem / 1024) + " KB, low: " + info.lowMemory +
				", heap used " + ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + " KB of " + (runtime.maxMemory() / 1024) + " KB");
	}
}
