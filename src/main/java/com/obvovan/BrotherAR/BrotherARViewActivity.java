/*
 * Runs the AR camera view on top of the plugin's base activity. On create it loads a per-install
 * ID from private storage, or fetches and stores one from a server when none was read and a
 * network is up, then selects a channel. On start it inflates the landscape overlay, binds the
 * home and take-photo buttons, and opens the guide screen when a stored flag file holds "1" and
 * ARGuideState allows it. A capture arrives in onScreenshot, is written as PNG to the cache and
 * handed to the photo activity together with the ID and channel. startTime is set in onCreate and
 * endTime in onStop and onDestroy, and onDestroy reports their difference before killing the
 * process.
 */
package com.obvovan.BrotherAR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.junaio.plugin.view.JunaioARViewActivity;
import com.velrora.junaio.plugin.view.RotatedLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * @brief JunaioARViewActivity implementation
 * 
 */
public class BrotherARViewActivity extends JunaioARViewActivity
{
	/**
	 * The native plugin libraries are loaded once, when the class is initialised, which happens
	 * before any instance reaches the base onCreate.
	 */
	static
	{
		JunaioPlugin.loadNativeLibs();
	}
	
	public static final int aboutBtnID = 2;
	public static final int exitBtnID = 3;
	public static final int takePhotoBtnID = 1;

	private RotatedLayout mGUIView;
	private Button imageButton;
	private View progressView;
	/**
	 * Per-install ID that is read from or saved to the private file, sent in the exit report and
	 * passed to the photo activity; it stays "" when neither the file nor the server supplies one.
	 */
	private String android_id = "";
    /**
     * Wall-clock milliseconds; appUseDuration divides the difference by 1000 to get whole seconds.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Contents of the guide flag file, compared with "1" ignoring case to decide whether the guide
     * opens.
     */
    private String ar_guide_enable = "";
	
	/**
	 * Calculates the app use duration and reports it
	 */
	public void appUseDuration()
	{
		// Integer division truncates, so a start of 1000 and an end of 13999 give 12 seconds.
		Long use_duration = (this.endTime - this.startTime)/1000L;

		// Prepare a request object
		HttpClient httpClient = new DefaultHttpClient();
		// The ID and duration are concatenated into the query string as they are, and l is sent
		// with no value.
		String url = "http://junaio30.ar-service.example/trackandroid.php?act=app_exit&uid="+android_id;
        url += "&d="+use_duration.toString()+"&l=";
        HttpGet httpGet = new HttpGet(url);
        try {
        	// The response is never read; failures are only logged, so onDestroy carries on either
        	// way.
        	httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs whether or not the request threw, releasing this one-shot client's connections.
		httpClient.getConnectionManager().shutdown();
 	}
    /**
     * Returns the first line of the response body, or "" when the body is empty or the request
     * throws.
     */
    private String receiveUniqueID()
	{
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpGet httpGet = new HttpGet("http://junaio30.ar-service.example/getuniqid.php");
        String text = "";
        HttpResponse response;
        try {
        	
            response = httpClient.execute(httpGet, localContext);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            text = reader.readLine();
            if (text == null)
            	text = "";

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return text;
	}	
	/**
	 * Called when activity is created. Called only once when activity is
	 * launched first time.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String FILENAME = "brother_ar_apps_id";
		// Set only after a read of the saved ID file finishes, so a missing or unreadable file
		// leads to the server fetch below.
		Boolean hadUniqueID = false;
		// Re-arms the guide on each creation; onStart opens the guide only while this state is
		// true.
		ARGuideState.setState(true);
        this.startTime = System.currentTimeMillis();
		try {
			FileInputStream inputFileStrm;
			inputFileStrm = openFileInput(FILENAME);

			InputStream in = new BufferedInputStream(inputFileStrm);
			if (in != null) {
		             
				// At most the first 128 bytes of the stored ID are used.
				byte[] tmpBuffer = new byte[128];
				int byteRead = 0;

				try (in) {
					byteRead = in.read(tmpBuffer, 0, 128);
					in.close();
					hadUniqueID = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					// Runs even after a failed read; an empty file reads as -1, and either gives "".
					android_id = new String(tmpBuffer,0,Math.max(byteRead, 0));
				}
			}				
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// The server is asked only when no file was read and a network is active. Whatever
		// receiveUniqueID returns, even "", is written, so later launches read the file and never
		// fetch again.
		if ( !hadUniqueID && isNetworkAvailable() )
		{
            android_id = receiveUniqueID();
	        FileOutputStream fos = null;
			try {
				fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally{
				if (fos != null) {
					try {
						// getBytes and the new String(bytes) on the read path both use the
						// platform default charset, so the ID round-trips.
						fos.write(android_id.getBytes());
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		setChannel(131085);
	}
	
	public void onStart()
	{
		super.onStart();
    	
		SplashActivity.log("JunaioARViewTestActivity.onCreate()");

		// load the XML GUI View as a layout
		mGUIView = (RotatedLayout) getLayoutInflater().inflate(R.layout.arview, null);
		mGUIView.setOrientation(0); // This view is for landscape
		// addContentView layers the overlay over the base activity's content, filling the window,
		// instead of replacing that content.
		addContentView(mGUIView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		    FrameLayout.LayoutParams.FILL_PARENT));

		// get the progress view
		progressView = mGUIView.findViewById(R.id.progressBar);
	    
		addListenerOnButton();

		// The file check runs first because && evaluates left to right, so a missing flag file is
		// created with "1" even when the state is false.
		if(checkArGuideEnableFile() && ARGuideState.getState()) {
			Intent intent = new Intent();
			intent.setClass(BrotherARViewActivity.this, BrotherARGuideActivity.class);
			startActivity(intent);
		}

	    
	}

	protected void onResume()
	{
		super.onResume();
		SplashActivity.log("JunaioARViewTestActivity.onResume()");
	}
	
	protected void onStop()
	{
        // Marks when the activity left the foreground; onDestroy overwrites it before reporting.
        this.endTime = System.currentTimeMillis();
		super.onStop();
	}

	
	protected void onDestroy()
	{
		super.onDestroy();
		
        // Taken after super.onDestroy, so the reported duration ends at destruction rather than at
        // the last stop.
        this.endTime = System.currentTimeMillis();
        appUseDuration();

		// appUseDuration returns only after its request completes or fails, so killing the process
		// here does not cut the report off.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
		
	
	@Override
	protected void updateGUI()
	{
		try
		{
			// Any NullPointerException from mChannel, its getters or mRadar is swallowed below,
			// which leaves the radar visibility unchanged.
			SplashActivity.log("JunaioARViewTestActivity.updateGUI " + mChannel.getChannelID() );
			// We need to hide the radar for Glue channel and visual search results
			if (mChannel.getGlue() || mChannel.getVisualSearch())
				mRadar.setVisibility(View.GONE);
			else
				mRadar.setVisibility(View.VISIBLE);
		}
		catch (NullPointerException e)
		{
			/* Noop */
		}
	}
	
	/**
	 * Loads the flag file into ar_guide_enable and returns whether it equals "1". A missing file,
	 * or a read that throws after opening, makes it write "1" and return true; an existing empty
	 * file gives "" and false.
	 */
	private Boolean checkArGuideEnableFile()
	{
		Boolean hadArGuideEnableFile = false;
		final String FILENAME = getString(R.string.ar_guide_enable_file);

		FileInputStream inputFileStrm;
		try {
			inputFileStrm = openFileInput(FILENAME);
			InputStream in = new BufferedInputStream(inputFileStrm);
			if (in != null) {

				byte[] tmpBuffer = new byte[128];
				int byteRead = 0;

				try (in) {
					byteRead = in.read(tmpBuffer, 0, 128);
					in.close();
					hadArGuideEnableFile = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					// An empty file reads as -1 and gives "".
					ar_guide_enable = new String(tmpBuffer, 0, Math.max(byteRead, 0));
				}
			}				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if ( !hadArGuideEnableFile ) {
			FileOutputStream fos = null;
			ar_guide_enable = "1";

			try {
				fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally{
				if (fos != null) {
					try {
						fos.write(ar_guide_enable.getBytes());
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return ar_guide_enable.equalsIgnoreCase("1");
	}
		
	/**
	 * Check if the network is available
	 * 
	 * @return true if there is an active network
	 */
	private boolean isNetworkAvailable()
	{
		// getActiveNetworkInfo returns null when no default network is active; any non-null result
		// counts as available here, even one that is not yet connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		if ( activeNetworkInfo == null )
		{
			return false;
		}
		
		return true;
	}

	@Override
	public void onScreenshot(Bitmap bitmap)
	{
	    // Each capture overwrites the same cache file, so only the latest screenshot is kept.
	    String fileName = "temp_pic.png";
	  	File file = new File(getCacheDir(), fileName);
	  	try (OutputStream outStream = new FileOutputStream(file)) {
	  		int width = bitmap.getWidth();
	  		int height = bitmap.getHeight();
	  		// A bitmap wider than it is tall is rotated 90 degrees clockwise before saving, so
	  		// 1280x720 is stored as 720x1280.
	  		if (width > height) {
	  			Matrix mtx = new Matrix();
	  			mtx.postRotate(90);
	  			Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
	  			rotatedBMP.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	  		} else {
		  		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	  		}
	  		outStream.flush();
	  		outStream.close();

			Intent intent = new Intent();
			intent.setClass(BrotherARViewActivity.this, BrotherARPhotoFBActivity.class);
			intent.putExtra("BitmapLocation", file.getAbsolutePath());
			intent.putExtra("AppID", android_id);
			// ChannelID stays -888 unless a network is active, in which case the current channel's
			// ID is sent.
			int ChannelID = -888;
			if (isNetworkAvailable())
				ChannelID = mChannel.getChannelID();
			intent.putExtra("ChannelID", ChannelID);
			startActivity(intent);

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			showToast("Cannot Capture file.");
		}
		catch (IOException e)
		{
				e.printStackTrace();
				showToast("Cannot Save file.");
		}		
 	}
	

	
	@Override
	protected synchronized void showProgress(final boolean show)
	{
		// Posting to the UI thread lets a caller on any thread toggle the progress bar, because
		// views may only be changed on that thread.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (show)
				{
					progressView.setVisibility(View.VISIBLE);
				}
				else
				{
					progressView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * This must run after onStart adds the overlay, since both buttons are looked up by ID in the
	 * activity's views; imageButton ends up holding the take-photo button.
	 */
	public void addListenerOnButton() {
		 
		imageButton = (Button) findViewById(R.id.imageButtonHome);
 
		imageButton.setOnClickListener(new HomeButtonHandler());

		imageButton = (Button) findViewById(R.id.imageButtonTakePhoto);
		
		imageButton.setOnClickListener(new SavePhotoButtonHandler());
	}
	
	private class HomeButtonHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			handleButtonHomeClick();
		}

	}
	
	private class SavePhotoButtonHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			handleButtonSavePhotoClick();
		}

	}

	private void handleButtonHomeClick() {
		Intent intent = new Intent();
		intent.setClass(BrotherARViewActivity.this, BrotherARMainActivity.class);
		startActivity(intent);
	}
	
	private void handleButtonSavePhotoClick() {
		takeScreenshot();
	}
}
