package com.velrora.junaio.plugin.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.world.StringVector;
import com.velrora.world.VelroraWorldPOI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The JunaioRemoteAssetsManager downloads the remote assets of the POIs (thumbnails, sounds, 
 * tracking data...) into a cache directory, and finds the local copies again by their URL.
 */
public class JunaioRemoteAssetsManager
{
	private static final int TIMEOUT = 30000;
	
	/** Directory of the downloaded assets */
	private String mCacheDir;
	
	/**
	 * Creates a new remote assets manager
	 * @param cacheDir Directory where the assets are downloaded
	 */
	public JunaioRemoteAssetsManager(String cacheDir)
	{
		mCacheDir = cacheDir;
		new File(mCacheDir).mkdirs();
	}
	
	/**
	 * Downloads the thumbnail and the assets of a POI
	 * @param task The task downloading, stops the download when cancelled
	 * @param poi
	 * @return False if a download failed or was cancelled
	 */
	public boolean downloadPOIDrawableData(AsyncTask<?, ?, ?> task, VelroraWorldPOI poi)
	{
		String thumbnail = poi.getThumbnailURL();
		if ( thumbnail != null && thumbnail.length() > 0 && !downloadAsset(task, thumbnail) )
			return false;
		
		StringVector assets = poi.getAssetURLs();
		boolean result = true;
		for ( int i = 0 ; i < assets.size() && result ; ++i )
		{
			result = downloadAsset(task, assets.get(i));
		}
		assets.delete();
		
		return result;
	}
	
	/**
	 * Downloads an asset into the cache, unless it is there already
	 * @param task The task downloading, stops the download when cancelled
	 * @param url
	 * @return False if the download failed or was cancelled
	 */
	public boolean downloadAsset(AsyncTask<?, ?, ?> task, String url)
	{
		if ( getAsset(url) != null )
			return true;
		
		File file = getFile(url);
		File temp = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				JunaioPlugin.log(Log.ERROR, "Asset download failed: " + url + ": " + connection.getResponseCode());
				return false;
			}
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int n;
			boolean cancelled = false;
			while ( (n = in.read(buffer)) > 0 )
			{
				if ( task != null && task.isCancelled() )
				{
					cancelled = true;
					break;
				}
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			
			if ( cancelled || !temp.renameTo(file) )
			{
				temp.delete();
				return false;
			}
			
			JunaioPlugin.log("Asset downloaded: " + url);
			return true;
		}
		catch(Exception e)
		{
			JunaioPlugin.log(Log.ERROR, "Asset download failed: " + url + ": " + e.getMessage());
			temp.delete();
			return false;
		}
		finally
		{
			if ( connection != null )
				connection.disconnect();
		}
	}
	
	/**
	 * @param url
	 * @return The local path of the downloaded asset, or null if it is not downloaded
	 */
	public String getAsset(String url)
	{
		if ( url == null || url.length() == 0 )
			return null;
		
		File file = getFile(url);
		return file.exists() ? file.getAbsolutePath() : null;
	}
	
	/**
	 * @param url
	 * @return The downloaded image, or null if it is not downloaded or not an image
	 */
	public Bitmap getImage(String url)
	{
		String path = getAsset(url);
		return ( path != null ) ? BitmapFactory.decodeFile(path) : null;
	}
	
	/**
	 * The local file of an asset: the MD5 of its URL, with the extension of the URL
	 */
	private File getFile(String url)
	{
		String name = url;
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for ( byte b : md5.digest(url.getBytes("UTF-8")) )
				hex.append(String.format("%02x", b));
			name = hex.toString();
		}
		catch(Exception e)
		{
			name = Integer.toHexString(url.hashCode());
		}
		
		String path = url.replaceAll("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		if ( dot > path.lastIndexOf('/') && path.length() - dot <= 5 )
			name += path.substring(dot);
		
		return new File(mCacheDir, name);
	}
}
