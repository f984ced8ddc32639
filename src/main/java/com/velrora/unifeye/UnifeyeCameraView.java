package com.velrora.unifeye;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velrora.unifeye.ndk.ECOLOR_FORMAT;
import com.velrora.unifeye.ndk.IImageCaptureComponent;
import com.velrora.unifeye.ndk.IUnifeyeMobileCallback;
import com.velrora.unifeye.ndk.ImageStruct;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UnifeyeCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.AutoFocusCallback, Camera.ErrorCallback
{
	private IUnifeyeMobileCallback mUnifeyeCallback;
	/**
	 * Preview size, stereo flag and scale are static, so every instance shares them. The newest
	 * constructor overwrites the values all views and the ring buffer read.
	 */
	private static int mPreviewWidth;
	private static int mPreviewHeight;
	private int mCameraIndex;

	/**
	 * Camera preview callback manager
	 */
	private PreviewCallbackManager mPreviewCallbackManager;

	private String mPictureFilePath;
	private static boolean mStereo;
	private static float mScale;
	
	private final boolean mEmulate;
	
	/**
	 * Camera object
	 * 
	 * The camera MUST be set to null if released!
	 */
	public Camera mCamera;

	/**
	 * Does a picture capture after the camera has focused the frame
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{   
		public void onAutoFocus( boolean success, Camera camera )
		{   
			// The picture is taken whether or not focusing succeeded. Its data goes to
			// onPictureTaken.
			mCamera.takePicture( null, null, UnifeyeCameraView.this );              
		}
	};

	private Timer mAutoFocusTimer = null;

	/**
	 * Timer task that periodically triggers the camera autofocus
	 */
	private final class AutoFocusTask extends TimerTask
	{

		@Override
		public void run()
		{
			// Errors are swallowed, including a null camera after release, so the timer thread
			// never dies on them.
			try
			{
				getCamera().autoFocus(UnifeyeCameraView.this);
			}
			catch (Exception e)
			{
			}
		}

	}

	private String mFocusMode = Parameters.FOCUS_MODE_INFINITY;

	/**
	 * Additional flag for storing the status of the preview callback
	 */
	private boolean mPreviewCallbackEnabled;

	public UnifeyeCameraView(Context context, int width, int height)
	{
		this(context, width, height, false, 0);
	}

	public UnifeyeCameraView(Context context, int width, int height, boolean stereo)
	{
		this(context, width, height, stereo, 0);
	}

	public UnifeyeCameraView(Context context, int width, int height, int cameraIndex)
	{
		this(context, width, height, false, cameraIndex);
	}

	public UnifeyeCameraView(Context context, int width, int height, boolean stereo, int cameraIndex)
	{
		super(context);

		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView constructor " + width + " x " + height + ", " + stereo + ", " + cameraIndex);

		// Emulator detection; on the emulator the preview format is left unchanged.
		mEmulate = (Build.MODEL.compareToIgnoreCase("google_sdk") == 0);
		mStereo = stereo;
		mScale = 1.0f;

		// Camera.open(int) and getNumberOfCameras exist only from API 9, so older releases use the
		// default camera.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			mCameraIndex = 0;
		}
		else
		{
			// Make sure we only set the correct camera index
			cameraIndex = (cameraIndex < 0) ? 0 : cameraIndex;
			// Clamps the index into 0 .. count-1. With two cameras, 5 becomes 1 and -3 becomes 0.
			mCameraIndex = (cameraIndex < Camera.getNumberOfCameras()) ? cameraIndex : (Camera.getNumberOfCameras() - 1);
		}

		try
		{
			if (Build.MODEL.compareTo("GT-P1000") == 0)
			{
				mPreviewWidth = 800;
				mPreviewHeight = 600;
				mScale = 0.5f;
			}
			else if (Build.MODEL.startsWith("mfld"))
			{
				mPreviewWidth = 640;
				mPreviewHeight = 480;
			}
			else
			{
				// Use the supported preview size closest to the requested one
				openCamera();
				Camera.Size res = getClosestSupportedPreviewSize(width, height);
				mPreviewWidth = res.width;
				mPreviewHeight = res.height;
			}
		}
		catch (Exception e)
		{
			mPreviewWidth = width;
			mPreviewHeight = height;
		}
		// The camera was opened only to query sizes. It is released here and reopened in
		// surfaceCreated.
		if (mCamera != null)
		{
			mCamera.release();
			mCamera = null;
		}

		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView preview resolution " + mPreviewWidth + " x " + mPreviewHeight);

		getHolder().addCallback(this);
		// Push buffers are the surface type camera preview needs on older Android releases.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView constructor done");
	}

	public void openCamera()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			mCamera = Camera.open();
		}
		else
		{
			mCamera = Camera.open(mCameraIndex);
		}

		if (mCamera != null)
		{
			mCamera.setErrorCallback(UnifeyeCameraView.this);
		}
		else
		{
			UnifeyeDebug.log(Log.ERROR, "Error opening camera");
		}
	}

	/**
	 * Gets the preview size supported by the camera (if possible)
	 * 
	 * @return  returns the device supported size closest to the requested one
	 */
	private Camera.Size getClosestSupportedPreviewSize(int w, int h)
			throws NullPointerException
	{
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> supportedSize = parameters.getSupportedPreviewSizes();
		// Returned unchanged when the supported list is empty. A null list throws, and the
		// constructor then falls back to the requested size.
		Camera.Size resolution = mCamera.new Size(w, h);
		double minDiff = Double.MAX_VALUE;
		Iterator<Camera.Size> itr = supportedSize.iterator();
		while (itr.hasNext())
		{
			Camera.Size size = itr.next();
			UnifeyeDebug.log(Log.INFO, "Supported preview resolution: " + size.width + " x " + size.height);
			
			// Euclidean distance to the request. For a 700x500 request, 640x480 scores about 63.2
			// and 800x600 about 141.4, so 640x480 wins. Ties keep the first listed size because
			// the comparison is strict.
			double diff = Math.sqrt((size.width-w)*(size.width-w) + (size.height-h)*(size.height-h)); 
			if (diff < minDiff)
			{
				minDiff = diff;
				resolution = size;
			}
		}
		return resolution;
	}

	/**
	 * Gets the picture size supported by the camera (if possible)
	 * 
	 * @return  returns the device supported size closest to the requested one
	 */
	private Camera.Size getClosestSupportedPictureSize(int w, int h)
			throws NullPointerException
	{
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> supportedSize = parameters.getSupportedPictureSizes();
		Camera.Size resolution = mCamera.new Size(w, h);
		double minDiff = Double.MAX_VALUE;
		Iterator<Camera.Size> itr = supportedSize.iterator();
		while (itr.hasNext())
		{
			Camera.Size size = itr.next();
			UnifeyeDebug.log(Log.INFO, "Supported picture resolution: " + size.width + " x " + size.height);
			
			double diff = Math.sqrt((size.width-w)*(size.width-w) + (size.height-h)*(size.height-h)); 
			if (diff < minDiff)
			{
				minDiff = diff;
				resolution = size;
			}
		}
		return resolution;
	}
	
	public int getPreviewWidth()
	{
		// Reported size includes the scale. 800x600 at 0.5 reports 400x300.
		return (int) (mPreviewWidth * mScale);
	}

	public int getPreviewHeight()
	{
		return (int) (mPreviewHeight * mScale);
	}

	/**
	 * Synchronized so the timer thread reads mCamera under the same lock as the methods that
	 * release it.
	 */
	public synchronized Camera getCamera()
	{
		return mCamera;
	}

	public int getCameraIndex()
	{
		return mCameraIndex;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceCreated");
		try
		{
			openCamera();

			if(null == mCamera)
			{
				throw new Exception("Camera object is null");
			}
		}
		catch(Exception e)
		{
			UnifeyeDebug.log(Log.ERROR, "Failed to open camera: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceChanged: " + format + "," + w + "," + h);
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceChanged: SurfaceHolder: " + holder);

		synchronized (this)
		{
			try
			{
				Parameters parameters = mCamera.getParameters();
				UnifeyeDebug.log(Log.INFO, parameters.flatten());

				// Set preview format to YCbCr420_SP (NV21), with device specific exceptions
				if (!mEmulate)
				{
					// NV21 is the default, and the models below override it. On the emulator the
					// device default format is kept.
					parameters.setPreviewFormat(ImageFormat.NV21);

					if (Build.MODEL.compareTo("ste_u8500") == 0)
					{
						// ste_u8500 uses RGB_565 preview
						parameters.setPreviewFormat(ImageFormat.RGB_565);
					}
					else if (Build.MODEL.compareTo("iglass") == 0)
					{
						// i-glasses camera preview is treated as grayscale
						parameters.setPreviewFormat(ImageFormat.NV16);
					}
				}
				
				// Side-by-side stereo doubles the width, for example 640x480 becomes 1280x480. The
				// buffer size computed later follows the new width.
				if (mStereo && Build.MODEL.compareTo("LG-P920") == 0)
				{
					UnifeyeDebug.log(Log.WARN, "Enabling stereo vision on LG Optimus 3D");
					parameters.set("camera-index", 2);
					parameters.set("s3d-supported", "true");
					mPreviewWidth = mPreviewWidth*2;
					parameters.setPictureSize(mPreviewWidth, mPreviewHeight);
				}

				UnifeyeDebug.log("Setting camera preview resolution: " + mPreviewWidth + " x " + mPreviewHeight);
				parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
				
				// Set "auto" scene mode
				List<String> supportedSceneModes = parameters.getSupportedSceneModes();
				if ( supportedSceneModes != null )
				{
					if ( supportedSceneModes.contains( Camera.Parameters.SCENE_MODE_AUTO ))
					{
						parameters.setSceneMode( Camera.Parameters.SCENE_MODE_AUTO );
					}
				}
				
				// Flash off
				List <String> supportedFlashModes = parameters.getSupportedFlashModes();
				if ( supportedFlashModes != null )
				{
					if ( supportedFlashModes.contains( Camera.Parameters.FLASH_MODE_OFF ))
					{
						parameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
					}
				}
				
				// Finally commit parameters
				mCamera.setParameters(parameters);

				// Apply the current focus mode
				updateFocusMode();

				// Logging current camera parameters
				UnifeyeDebug.log(Log.INFO, mCamera.getParameters().flatten());
				
				UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceChanged: setPreviewDisplay, holder is " + holder);
				mCamera.setPreviewDisplay(holder);
				UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceChanged: startPreview");
				mCamera.startPreview();
				createPreviewCallbackManager();

				mPreviewCallbackManager.setPreviewCallback(mPreviewCallbackEnabled);
			}
			catch (Exception exception)
			{
				UnifeyeDebug.log(Log.ERROR, "UnifeyeCameraView.surfaceChanged: " + exception.getMessage());
				UnifeyeDebug.printStackTrace(Log.ERROR, exception);

				// Any failure leaves the camera released and null, matching the rule on mCamera.
				if (mCamera != null)
					mCamera.release();

				mCamera = null;
			}
		}
	}

	/**
	 * Switch to the last focus mode set.
	 */
	private synchronized void updateFocusMode()
	{
		// Focus mode is left untouched on this device
		if (Build.MODEL.compareTo("Blaze_Tablet") == 0)
			return;
		
		if (mCamera == null)
		{
			return;
		}
		Parameters parameters = mCamera.getParameters();
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if (supportedFocusModes == null || supportedFocusModes.isEmpty())
		{
			// Focus mode setting not supported
		}
		else
		{
			// The timer is stopped before the mode change. It only restarts if the resulting mode
			// is auto, so switching to infinity or macro leaves it off.
			enableCameraAutoFocus(false); // stop auto focus
			if (supportedFocusModes
					.contains(mFocusMode))
			{
				parameters.setFocusMode(mFocusMode);
				mCamera.setParameters(parameters);
			}
			enableCameraAutoFocus(true); // start auto focus
		}
	}

	/**
	 * Changes the camera focus mode
	 * 
	 * @param mode
	 *            supports IImageCaptureComponent.FOCUS_MODE_AUTO,
	 *            IImageCaptureComponent.FOCUS_MODE_MACRO and
	 *            IImageCaptureComponent.FOCUS_MODE_INFINITY, otherwise leaves
	 *            the focus mode unchanged
	 **/
	public synchronized void setFocusMode(int mode)
	{
		String newFocusMode = null;

		if (mode == IImageCaptureComponent.FOCUS_MODE_AUTO)
			newFocusMode = Parameters.FOCUS_MODE_AUTO;
		else if (mode == IImageCaptureComponent.FOCUS_MODE_INFINITY)
			newFocusMode = Parameters.FOCUS_MODE_INFINITY;
		else if (mode == IImageCaptureComponent.FOCUS_MODE_MACRO)
			newFocusMode = Parameters.FOCUS_MODE_MACRO;

		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.setFocusMode: Current Focus Mode: " + mFocusMode + ", Requested Focus Mode: " + newFocusMode);

		// Unknown codes map to null and change nothing. Requesting the current mode is a no-op.
		if ((newFocusMode != null) && mFocusMode.compareTo(newFocusMode) != 0)
		{
			mFocusMode = newFocusMode;
			updateFocusMode();
		}
	}

	/**
	 * Stops the preview and releases the camera
	 */
	public synchronized void stopCamera()
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.stopCamera");
		
		if (mCamera != null)
		{
			// Order is stop the preview, clear the callback, release the camera, then null it.
			mCamera.stopPreview();
			
			// Remove preview callback, without setting the buffer
			mCamera.setPreviewCallback(null);
			
			mCamera.release();
			mCamera = null;
		}
	}
	
	/*
	 * getter/setter methods for camera parameters
	 */
	public synchronized Camera.Parameters getParameters()
	{
		Camera.Parameters p = null;
		
		try
		{
			p = mCamera.getParameters();
		}
		catch (Exception e)
		{
			return null;
		}
		
		return p;
	}
	
	public synchronized void setParameters(Camera.Parameters params) throws Exception
	{
		mCamera.stopPreview();
		
		mCamera.setParameters(params);
		
		mCamera.startPreview();
		if (mPreviewCallbackManager != null)
		{
			mPreviewCallbackManager.setPreviewCallback(mPreviewCallbackEnabled);
		}
	}

	/**
	 * Surface destroyed callback for Android's SurfaceView, releases the camera. The view keeps
	 * listening to its surface, so the camera is opened again, with the frames as they were, when
	 * the surface comes back.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.surfaceDestroyed");
		boolean previewCallbackEnabled = mPreviewCallbackEnabled;
		release();
		getHolder().addCallback(this);
		mPreviewCallbackEnabled = previewCallbackEnabled;
	}

	/**
	 * Releases the camera and the callbacks
	 */
	public synchronized void release()
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.release");
		
		try
		{
			// Autofocus and frame delivery are stopped before the camera is released.
			enableCameraAutoFocus(false);
			
			getHolder().removeCallback(this);
			
			enablePreviewCallback(false);
			
			mPreviewCallbackManager = null;
	
			// stop the camera after disabling the callbacks and autofocus
			stopCamera();
		}
		catch (Exception e)
		{
			UnifeyeDebug.log(Log.ERROR, "Error release" +  e.getMessage());
			UnifeyeDebug.printStackTrace(Log.ERROR, e);
		}
	}

	/**
	 * Creates the camera preview callback manager
	 */
	public void createPreviewCallbackManager()
	{
		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.createPreviewCallbackManager");

		int buffersCount = 3;
		Parameters parameters = mCamera.getParameters();
		// Bytes per frame from the format's bit depth. NV21 is 12 bits per pixel, so 640x480 needs
		// 460800 bytes. The listed models use fixed sizes instead.
		int bufSize = (mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())) / 8;
		if (Build.MODEL.compareTo("ste_u8500") == 0)
		{
			bufSize = 273664;
		}
		else if (Build.MODEL.compareTo("Blaze generic") == 0)
		{
			bufSize = 153600;
		}

		UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.createPreviewCallbackManager: preview buffer size: " + bufSize);
		mPreviewCallbackManager = new PreviewCallbackManager(buffersCount, bufSize);
		if (mPreviewCallbackManager == null)
			UnifeyeDebug.log(Log.ERROR, "Unable to allocate memory for the camera preview");
		else
			mPreviewCallbackManager.setPreviewCallback(mPreviewCallbackEnabled);
	}

	/**
	 * Sets the status of the camera preview callback
	 * 
	 * @param enable
	 *            true for getting the preview data, false otherwise
	 */
	public void enablePreviewCallback(boolean enable)
	{
		mPreviewCallbackEnabled = enable;
		if (mPreviewCallbackManager != null)
			mPreviewCallbackManager.setPreviewCallback(mPreviewCallbackEnabled);
		else
		{
			UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.enablePreviewCallback: " + enable + ", preview manager not yet available");
		}
	}

	/**
	 * Returns the oldest camera frame
	 * 
	 * @return The oldest camera frame, non-blocking and null if there isn't
	 */
	public ImageStruct getNextFrame()
	{
		return (mPreviewCallbackManager != null) ? mPreviewCallbackManager.getNextFrame() : null;
	}

	/**
	 * Camera preview callback manager
	 * 
	 * Contains a lock-guarded ring buffer of the available camera frames
	 */
	private class PreviewCallbackManager implements Camera.PreviewCallback
	{
		private byte[][] mBuffer;
		private int mReadIndex;
		private int mAvailableFrames;
		private final int mBuffersCount;
		private final int mBufferSize;
		private ImageStruct[] mImageStruct;
		private final Lock mLock;

		/**
		 * Camera preview
		 * 
		 * @param buffers
		 *            Number of data buffers
		 * @param buffersSize
		 *            Size of each buffer (height*width*format).
		 */
		public PreviewCallbackManager(int buffers, int buffersSize)
		{
			mBuffer = null;
			mBuffersCount = buffers;
			mBufferSize = buffersSize;
			mLock = new ReentrantLock();
		}

		/**
		 * Initialize a new ring buffer (with no data)
		 */
		private void resetRingBuffer()
		{

			// Buffers and their ImageStruct wrappers are allocated once and reused on every reset.
			// Each ImageStruct wraps the array the camera writes into.
			if (mBuffer == null)
			{
				// Construct each buffer
				mBuffer = new byte[mBuffersCount][mBufferSize];
				mImageStruct = new ImageStruct[mBuffersCount];

				// Get proper color format (USING PREVIEW FORMAT).
				ECOLOR_FORMAT colf = ECOLOR_FORMAT.ECF_YUV420SP;
				
				int previewFormat = mCamera.getParameters().getPreviewFormat();
				
				switch (previewFormat) {
				case ImageFormat.NV21:
					colf = ECOLOR_FORMAT.ECF_YUV420SP;
					break;
				case ImageFormat.RGB_565:
					colf = ECOLOR_FORMAT.ECF_R5G6B5;
					break;
				case ImageFormat.NV16:
					colf = ECOLOR_FORMAT.ECF_GRAY;
					break;
				}

				for (int i = 0; i < mBuffersCount; i++)
				{
					mImageStruct[i] = new ImageStruct(mBuffer[i], mPreviewWidth, mPreviewHeight, colf, true);
				}
			}

			mLock.lock();
			try
			{
				// The callback is detached before the buffers are requeued and the counters reset,
				// so no frame is counted against stale indices. mReadIndex -1 means the reader
				// holds no buffer.
				mCamera.setPreviewCallbackWithBuffer(null);
				for (int i = 0; i < mBuffersCount; i++)
				{
					addCallbackBuffer(mBuffer[i]);
				}
				mReadIndex = -1;
				mAvailableFrames = 0;
			}
			finally
			{
				// A released camera throws above; the frame reader must not wait on the lock
				mLock.unlock();
			}
		}

		public void addCallbackBuffer(byte[] buffer)
		{
			try
			{
				mCamera.addCallbackBuffer(buffer);
			}
			catch (Exception e)
			{
				UnifeyeDebug.log(Log.ERROR, "addCallbackBuffer : " + e.getMessage());
			}
		}

		/**
		 * Set the status of the callback (null will disable the callback, once
		 * enabled a ring buffer will be used for holding previous frames)
		 * 
		 * @param enable
		 *            true for getting the preview data, false otherwise
		 */
		public void setPreviewCallback(boolean enable)
		{

			try
			{
				UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.setPreviewCallback: " + enable);

				if (enable)
				{
					resetRingBuffer();
					mCamera.setPreviewCallbackWithBuffer(this);
				}
				else
				{
					mCamera.setPreviewCallbackWithBuffer(null);
				}
			}
			catch (Exception e)
			{
				UnifeyeDebug.log(Log.ERROR, "setPreviewCallbackWithBuffer: " + e.getMessage());
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			mLock.lock();
			// Only counts the frame. The data is already in the buffer at the next ring position.
			mAvailableFrames++;
			mLock.unlock();
		}

		/**
		 * Return the oldest camera frame, non-blocking and null if there isn't
		 * 
		 * @return The oldest camera frame, non-blocking and null if there isn't
		 */
		public ImageStruct getNextFrame()
		{
			ImageStruct frame = null;
			mLock.lock();
			if (mAvailableFrames > 0)
			{
				// When first buffer is read, we can give back previous buffer to receive next frame
				if (mReadIndex >= 0)
					addCallbackBuffer(mBuffer[mReadIndex]);
				
				// Wraps with the ring size. With 3 buffers, -1 becomes 0 and 2 becomes 0.
				mReadIndex++;
				mReadIndex = mReadIndex % mBuffersCount;

				// Pass image
				mAvailableFrames--;
				
				// Half-scale copy for scale 0.5. For luma it takes every second byte of every
				// second row. For chroma it takes every second VU pair of every second row. With
				// 800x600 the output is 400x300, and 180000 of the 240000 allocated bytes are
				// used. A new array is made per frame.
				if (mScale == 0.5f)
				{
					int width = (int) (mPreviewWidth * mScale);
					int height = (int) (mPreviewHeight * mScale);

					byte[] scaled = new byte[width * height * 2];
					int inCursor = 0;
					int outCursor = 0;
					for (int y = 0; y < height; y++)
					{
						for (int x = 0; x < width; x++)
						{
							scaled[outCursor + x] = mBuffer[mReadIndex][inCursor + 2 * x];
						}
						// Moves two input rows per output row. After the luma loop, inCursor
						// equals mPreviewWidth * mPreviewHeight, which is the start of the chroma
						// plane.
						inCursor = inCursor + (2 * (mPreviewWidth));
						outCursor = outCursor + width;
					}

					for (int y = 0; y < (height * 0.5); y++)
					{
						for (int x = 0; x < width; x = x + 2)
						{
							scaled[outCursor + x] = mBuffer[mReadIndex][inCursor + 2 * x];
							scaled[outCursor + x + 1] = mBuffer[mReadIndex][inCursor + 2 * x + 1];
						}
						inCursor = inCursor + (2 * (mPreviewWidth));
						outCursor = outCursor + width;
					}
					frame = new ImageStruct(scaled, width, height, ECOLOR_FORMAT.ECF_YUV420SP, true);
				}
				else
				{
					frame = mImageStruct[mReadIndex];
				}

			}
			mLock.unlock();
			return frame;
		}
	}

	private void enableCameraAutoFocus(boolean enable)
	{
		UnifeyeDebug.log(Log.DEBUG, "Enable autofocus: " + enable);
		try
		{
			if (enable)
			{
				if (mCamera != null)
				{
					UnifeyeDebug.log(Log.DEBUG, "Camera focus mode: " + mCamera.getParameters().getFocusMode());
					// The periodic autofocus timer runs only in auto focus mode. It fires first
					// after 5 s and then every 5 s.
					if (mCamera.getParameters().getFocusMode().compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0)
					{
						// We only enable autofocus timer if there isn't one
						if (mAutoFocusTimer == null)
						{
							UnifeyeDebug.log(Log.DEBUG, "Setting autofocus timer");
							mAutoFocusTimer = new Timer();
							mAutoFocusTimer.scheduleAtFixedRate(new AutoFocusTask(), 5000L, 5000L);
						}
					}
				}
			}
			else
			{
				if (mAutoFocusTimer != null)
				{
					UnifeyeDebug.log(Log.DEBUG, "Cancelling autofocus timer");
					mAutoFocusTimer.cancel();
					mAutoFocusTimer = null;
				}
			}
		}
		catch (Exception ex)
		{
			UnifeyeDebug.log(Log.DEBUG, "UnifeyeCameraView.enableAutoFocus " + ex.getMessage());
			UnifeyeDebug.printStackTrace(Log.DEBUG, ex);
		}
	}

	/**
	 * Public camera picture request method that saves picture to the given
	 * file if camera is valid, otherwise it returns the empty filepath
	 * to the callback
	 */
	public void setPictureCallback(final IUnifeyeMobileCallback unifeyeCallback, final String filepath, int width, int height)
	{
		// Use the supported picture resolution closest to what the user requested
		if (mCamera != null && unifeyeCallback != null)
		{
			try
			{
				mUnifeyeCallback = unifeyeCallback;
				
				// Disable preview callback when taking a picture
				if (mPreviewCallbackEnabled)
					mCamera.setPreviewCallback(null);
				
				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size resolution = getClosestSupportedPictureSize(width, height);
				parameters.setPictureSize(resolution.width, resolution.height);
				UnifeyeDebug.log("Setting picture resolution: " + resolution.width + " x " + resolution.height);
				
				// Set JPEG picture format
				parameters.setPictureFormat(ImageFormat.JPEG);
				
				mCamera.setParameters(parameters);

				UnifeyeDebug.log("UnifeyeCameraView focus mode: " + parameters.getFocusMode());
				
				mPictureFilePath = filepath;
				
				// Photo autofocus mode:
				if (parameters.getFocusMode().compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0)
				{
					UnifeyeDebug.log("UnifeyeCameraView: taking picture with autofocus");
					
					// Stop the autofocus timer while focusing for the picture
					enableCameraAutoFocus(false);
					// Take a picture when the autofocus is done
					mCamera.autoFocus(autoFocusCallback); 
				}
				// Photo no autofocus:
				else
				{
					UnifeyeDebug.log("UnifeyeCameraView: taking picture without autofocus");
					
					mCamera.takePicture(null, null, this);
				}
			}
			// Couldn't change the picture size, so picture didn't take
			catch (Exception ex)
			{
				UnifeyeDebug.log(Log.ERROR, "Camera picture size cannot be changed: " + ex.getMessage());
				
				// Callback result to listener
				if (mUnifeyeCallback != null)
				{
					// Empty file path in order to notify picture saving had failed
					mUnifeyeCallback.onCameraImageSaved("");
				}
			}
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
	}

	/**
	 * Saves the taken picture asynchronously to the requested file
	 */
	@Override
	public void onPictureTaken(final byte[] data, final Camera camera)
	{
		UnifeyeDebug.log("UnifeyeCameraView.onPictureTaken: " + data.length);
		
		try
		{
			// Preview stops after a picture is taken, so it is restarted. setPreviewCallback then
			// resets the ring buffer.
			camera.startPreview();
			mPreviewCallbackManager.setPreviewCallback(mPreviewCallbackEnabled);
			enableCameraAutoFocus(true);

			// Saves the camera image in a background thread
			Thread picture = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// Get directory filepath for saving the file
						int pos = mPictureFilePath.lastIndexOf(File.separatorChar);
						String dirPath = mPictureFilePath.substring(0, pos);
						File file = new File(dirPath);
						file.mkdirs();

						// Save picture to file
						file = new File(mPictureFilePath);
						file.createNewFile();
						FileOutputStream stream = new FileOutputStream(file);
						try
						{
							stream.write(data);
						}
						finally
						{
							stream.close();
						}

						// Callback result to listener
						if (mUnifeyeCallback != null)
						{
							mUnifeyeCallback.onCameraImageSaved(mPictureFilePath);
						}
					}
					catch (Exception e)
					{
						UnifeyeDebug.log(Log.ERROR, "Error saving captured picture: " + e.getMessage());
						UnifeyeDebug.printStackTrace(Log.ERROR, e);
						
						// Callback result to listener
						if (mUnifeyeCallback != null)
						{
							// We report back an empty picture name if operation failed
							mUnifeyeCallback.onCameraImageSaved("");
						}
					}
				}
			};
			picture.start();
		}
		catch (Exception e)
		{
			UnifeyeDebug.log("UnifeyeCameraView.onPictureTaken: " + e.getMessage());
		}
	}
	
	public void onPause()
	{
		// Release held camera
		if (mCamera != null)
			mCamera.release();
		
		// Doesn't make sense to keep a non released camera
		mCamera = null;
	}
	
	public void onResume()
	{
	}

	/**
	 * Logs errors reported by the camera service
	 */
	@Override
	public void onError(int error, Camera camera)
	{
		UnifeyeDebug.log(Log.ERROR, "Camera.ErrorCallback error " + error);
	}
}
