/*
 * Stand-in for the AR SDK's IUnifeyeMobileAndroid (SWIG wrapper over the native AR engine). A plain
 * engine, no GL, no tracking, no image recognition: it runs the first commit's UnifeyeCameraView
 * behind the surface, keeps the image billboards it is given, lays them out in a grid over the
 * renderer's screen (so a touch finds one and UnifeyeGLSurfaceView can draw them), and hands camera
 * frames to the POI managers built on it.
 */
package com.velrora.unifeye.ndk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.ViewGroup;

import com.velrora.unifeye.UnifeyeCameraView;
import com.velrora.unifeye.UnifeyeSensorsManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class IUnifeyeMobileAndroid extends IUnifeyeMobile
{
	/** A billboard placed on the screen */
	static final class Billboard
	{
		final String texture;
		Bitmap bitmap;
		final Rect rect = new Rect();
		final int slot;
		boolean visible = true;

		Billboard(String texture, Bitmap bitmap, int slot)
		{
			this.texture = texture;
			this.bitmap = bitmap;
			this.slot = slot;
		}

		public String toString()
		{
			return "billboard " + texture + " at " + rect.toShortString();
		}
	}

	/** The native engine: its camera, renderer size, billboards (in drawing order) and frame listeners */
	public static final class Native
	{
		static final int COLUMNS = 2, ROWS = 4;
		final Activity activity;
		UnifeyeCameraView camera;
		UnifeyeSensorsManager sensors;
		AudioManager audio;
		int width, height;
		final ArrayList<Long> geometries = new ArrayList<Long>();
		final ArrayList<Consumer<ByteBuffer>> frameListeners = new ArrayList<Consumer<ByteBuffer>>();
		boolean frameRequested;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		Native(Activity activity)
		{
			this.activity = activity;
		}

		/** Camera frames asked for with requestCameraImage go to the listener */
		public void addFrameListener(Consumer<ByteBuffer> listener)
		{
			frameListeners.add(listener);
		}

		public void removeFrameListener(Consumer<ByteBuffer> listener)
		{
			frameListeners.remove(listener);
		}

		/** Removes the geometry from the screen and frees it */
		public void unload(long geometry)
		{
			if (geometries.remove(Long.valueOf(geometry)))
				NativeHeap.remove(geometry);
		}

		public void setVisible(long geometry, boolean visible)
		{
			Billboard b = (Billboard) NativeHeap.get(geometry);
			if (b != null)
				b.visible = visible;
		}

		/** Draws the visible billboards where they were placed */
		public void draw(Canvas canvas)
		{
			for (long g : geometries)
			{
				Billboard b = (Billboard) NativeHeap.get(g);
				if (b.visible)
					canvas.drawBitmap(b.bitmap, null, b.rect, paint);
			}
		}

		/**
		 * Places the billboard in its slot of a grid of COLUMNS x ROWS cells over the renderer's
		 * screen (slots fill rows from the top left, and wrap when all are taken), centred in the
		 * cell and scaled down to fit it.
		 */
		void place(Billboard b)
		{
			int bw = b.bitmap.getWidth(), bh = b.bitmap.getHeight();
			int cellW = (width > 0) ? width / COLUMNS : bw, cellH = (height > 0) ? height / ROWS : bh;
			float scale = Math.min(1.0f, Math.min((float) cellW / bw, (float) cellH / bh));
			int w = Math.max(1, (int) (bw * scale)), h = Math.max(1, (int) (bh * scale));
			int slot = b.slot % (COLUMNS * ROWS);
			int x = (slot % COLUMNS) * cellW + (cellW - w) / 2;
			int y = (slot / COLUMNS) * cellH + (cellH - h) / 2;
			b.rect.set(x, y, x + w, y + h);
		}

		/** The lowest slot no billboard holds */
		int freeSlot()
		{
			ArrayList<Integer> used = new ArrayList<Integer>();
			for (long g : geometries)
				used.add(((Billboard) NativeHeap.get(g)).slot);
			int slot = 0;
			while (used.contains(slot))
				slot++;
			return slot;
		}

		/** Hands the camera's next frame to the frame listeners once one is there */
		void deliverFrame()
		{
			ImageStruct frame = (camera != null) ? camera.getNextFrame() : null;
			if (frame == null)
				return;
			frameRequested = false;
			ByteBuffer buffer = new ByteBuffer(frame.getBuffer());
			for (Consumer<ByteBuffer> listener : new ArrayList<Consumer<ByteBuffer>>(frameListeners))
				listener.accept(buffer);
		}
	}

	/** The engine made for each activity, which its surface view draws */
	private static final Map<Context, Native> engines = new HashMap<Context, Native>();

	public IUnifeyeMobileAndroid(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}

	/** Makes a new native engine for the activity and gives its handle */
	public static synchronized long create(Object activity)
	{
		Native engine = new Native((Activity) activity);
		engines.put(engine.activity, engine);
		return NativeHeap.add(engine);
	}

	/** The engine of an activity, or null */
	public static synchronized Native forContext(Context context)
	{
		return engines.get(context);
	}

	private Native engine()
	{
		return (Native) NativeHeap.get(getCPtr(this));
	}

	public void registerSensorsComponent(UnifeyeSensorsManager sensorsManager)
	{
		engine().sensors = sensorsManager;
	}

	/**
	 * Creates the camera view behind what the activity shows next and gives its preview size (the
	 * supported size closest to the one asked).
	 */
	public Vector2di startCamera(int index, int width, int height)
	{
		Native engine = engine();
		stopCamera();
		engine.camera = new UnifeyeCameraView(engine.activity, width, height, index);
		engine.activity.addContentView(engine.camera, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		engine.camera.enablePreviewCallback(true);
		return new Vector2di(engine.camera.getPreviewWidth(), engine.camera.getPreviewHeight());
	}

	public void stopCamera()
	{
		Native engine = engine();
		if (engine.camera != null)
		{
			engine.camera.release();
			if (engine.camera.getParent() != null)
				((ViewGroup) engine.camera.getParent()).removeView(engine.camera);
			engine.camera = null;
		}
	}

	public void initializeRenderer(int width, int height, ERENDER_SYSTEM renderSystem)
	{
		Native engine = engine();
		engine.width = width;
		engine.height = height;
	}

	/** A frame: a camera image asked for and not yet handed over goes out when the camera has one */
	public void render()
	{
		Native engine = engine();
		if (engine.frameRequested)
			engine.deliverFrame();
	}

	/** Reads the billboards' images again from their files, as after a lost GL context */
	public void reloadTextures()
	{
		for (long g : engine().geometries)
		{
			Billboard b = (Billboard) NativeHeap.get(g);
			Bitmap bitmap = decode(b.texture);
			if (bitmap != null)
				b.bitmap = bitmap;
		}
	}

	/** The stand-in plays no movie textures: nothing to pause */
	public void pauseAllMovieTextures()
	{
	}

	public void registerAudioCallback(AudioManager audioRenderer)
	{
		engine().audio = audioRenderer;
	}

	/** The image in the file, or null when it can't be read */
	private static Bitmap decode(String path)
	{
		if (path == null)
			return null;
		try (FileInputStream in = new FileInputStream(path))
		{
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return (bitmap != null && bitmap.getWidth() > 0) ? bitmap : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** A new billboard showing the image file, placed on the screen; null when it can't be read */
	public IUnifeyeMobileGeometry loadImageBillboard(String texturePath)
	{
		Native engine = engine();
		Bitmap bitmap = decode(texturePath);
		if (bitmap == null)
			return null;
		Billboard b = new Billboard(texturePath, bitmap, engine.freeSlot());
		engine.place(b);
		long handle = NativeHeap.add(b);
		engine.geometries.add(handle);
		return new IUnifeyeMobileGeometry(handle, false);
	}

	/** The topmost visible billboard under the point, else null */
	public IUnifeyeMobileGeometry getGeometryFromScreenCoordinates(int x, int y, boolean useBoundingBox)
	{
		ArrayList<Long> geometries = engine().geometries;
		for (int i = geometries.size() - 1; i >= 0; i--)
		{
			Billboard b = (Billboard) NativeHeap.get(geometries.get(i));
			if (b.visible && b.rect.contains(x, y))
				return new IUnifeyeMobileGeometry(geometries.get(i), false);
		}
		return null;
	}

	/** Asks for the camera's next frame, handed to the frame listeners as soon as there is one */
	public void requestCameraImage()
	{
		Native engine = engine();
		engine.frameRequested = true;
		engine.deliverFrame();
	}

	public synchronized void delete()
	{
		Native engine = engine();
		if (engine != null && swigCMemOwn)
		{
			stopCamera();
			for (long g : engine.geometries)
				NativeHeap.remove(g);
			engine.geometries.clear();
			synchronized (IUnifeyeMobileAndroid.class)
			{
				engines.remove(engine.activity);
			}
		}
		super.delete();
	}
}
