/*
 * Stand-in for the AR SDK's UnifeyeGLSurfaceView (the engine's GL surface). A plain View, no GL: it
 * drives its Callback from the main looper (created when attached, changed when laid out at a new
 * size or with new layout params, a frame every 30 ms while resumed, destroyed when detached), and
 * draws the billboards of its activity's engine where the engine placed them, on screen and in
 * screenshots.
 */
package com.velrora.unifeye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrora.unifeye.ndk.IUnifeyeMobileAndroid;
import com.velrora.unifeye.ndk.Vector2di;

public class UnifeyeGLSurfaceView extends View
{
	public interface Callback
	{
		void onSurfaceCreated();
		void onSurfaceChanged();
		void onSurfaceDestroyed();
		void onDrawFrame();
		void onScreenshot(Bitmap bitmap);
	}

	private static final long FRAME_INTERVAL = 30;

	private Callback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mCreated;
	private boolean mChanged;
	private boolean mResumed = true;
	private boolean mZOrderMediaOverlay;
	/** Size and layout params the last onSurfaceChanged was given for */
	private String mNotifiedLayout = "";

	private final Runnable mCreate = new Runnable()
	{
		public void run()
		{
			mCreated = true;
			if (mCallback != null)
				mCallback.onSurfaceCreated();
		}
	};

	private final Runnable mChange = new Runnable()
	{
		public void run()
		{
			if (!mCreated || mNotifiedLayout.equals(layoutKey()))
				return;
			mNotifiedLayout = layoutKey();
			mChanged = true;
			if (mCallback != null)
				mCallback.onSurfaceChanged();
			startFrames();
		}
	};

	private final Runnable mFrame = new Runnable()
	{
		public void run()
		{
			if (mCallback == null || !mCreated || !mChanged || !mResumed)
				return;
			mCallback.onDrawFrame();
			invalidate();
			mHandler.postDelayed(this, FRAME_INTERVAL);
		}
	};

	public UnifeyeGLSurfaceView(Context context)
	{
		super(context);
		setWillNotDraw(false);
	}

	public void registerCallback(Callback callback)
	{
		mCallback = callback;
	}

	public void setZOrderMediaOverlay(boolean isMediaOverlay)
	{
		mZOrderMediaOverlay = isMediaOverlay;
	}

	public AudioManager getUnifeyeAudioRenderer()
	{
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Layout params giving the surface the camera's aspect: with keepAspect, the largest such size
	 * that fits in the window (the parent once laid out), centred; else the whole window. Null
	 * without a camera resolution.
	 */
	public FrameLayout.LayoutParams getLayoutParams(Vector2di cameraResolution, boolean keepAspect)
	{
		if (cameraResolution == null || cameraResolution.getX() <= 0 || cameraResolution.getY() <= 0)
			return null;
		int width, height;
		View parent = (getParent() instanceof View) ? (View) getParent() : null;
		if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0)
		{
			width = parent.getWidth();
			height = parent.getHeight();
		}
		else
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		if (keepAspect)
		{
			float scale = Math.min((float) width / cameraResolution.getX(), (float) height / cameraResolution.getY());
			width = Math.max(1, (int) (cameraResolution.getX() * scale));
			height = Math.max(1, (int) (cameraResolution.getY() * scale));
		}
		return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
	}

	/** Hands a picture of the surface, the billboards where the engine placed them, to onScreenshot */
	public void takeScreenshot()
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// No camera image behind the billboards in the stand-in
		canvas.drawColor(Color.DKGRAY);
		draw(canvas);
		if (mCallback != null)
			mCallback.onScreenshot(bitmap);
	}

	public void onPause()
	{
		mResumed = false;
		mHandler.removeCallbacks(mFrame);
	}

	public void onResume()
	{
		mResumed = true;
		startFrames();
	}

	private void startFrames()
	{
		mHandler.removeCallbacks(mFrame);
		mHandler.post(mFrame);
	}

	private String layoutKey()
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		return getWidth() + "x" + getHeight() + (params == null ? "" : "/" + params.width + "x" + params.height);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mHandler.post(mCreate);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (getWidth() > 0 && getHeight() > 0 && !mNotifiedLayout.equals(layoutKey()))
			mHandler.post(mChange);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mCreate);
		mHandler.removeCallbacks(mChange);
		mHandler.removeCallbacks(mFrame);
		mNotifiedLayout = "";
		mChanged = false;
		if (mCreated)
		{
			mCreated = false;
			if (mCallback != null)
				mCallback.onSurfaceDestroyed();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		IUnifeyeMobileAndroid.Native engine = IUnifeyeMobileAndroid.forContext(getContext());
		if (engine != null)
			engine.draw(canvas);
	}
}
