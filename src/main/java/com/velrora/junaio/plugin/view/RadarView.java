package com.velrora.junaio.plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrora.junaio.plugin.JunaioPlugin;
import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.world.VelroraWorldPOI;

import java.util.ArrayList;

/**
 * The radar shows the POIs as dots around the user, turned by the heading.
 * The edge of the radar is the distance of the farthest POI.
 */
public class RadarView extends View
{
	/** POI positions: latitude and longitude */
	private ArrayList<double[]> mPOIs;
	
	/** Heading in degrees */
	private float mHeading;
	
	private Paint mPaint;
	
	public RadarView(Context context)
	{
		this(context, null);
	}
	
	public RadarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPOIs = new ArrayList<double[]>();
		mHeading = 0;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}
	
	public void addPOI(VelroraWorldPOI poi)
	{
		LLACoordinate location = poi.getLocation();
		mPOIs.add(new double[] { location.getLatitude(), location.getLongitude() });
		location.delete();
		invalidate();
	}
	
	public void removeAllObjects()
	{
		mPOIs.clear();
		invalidate();
	}
	
	/**
	 * @param heading The heading in degrees
	 */
	public void updateOrientation(float heading)
	{
		mHeading = heading;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - 2;
		if ( radius <= 0 )
			return;
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x80000000);
		canvas.drawCircle(cx, cy, radius, mPaint);
		
		LLACoordinate user = JunaioPlugin.getSensorsManager(getContext()).getLocation();
		double cosLat = Math.cos(Math.toRadians(user.getLatitude()));
		
		// Offsets in metres (east, north) of the POIs
		float[][] offsets = new float[mPOIs.size()][];
		double farthest = 0;
		for ( int i = 0 ; i < offsets.length ; ++i )
		{
			double[] poi = mPOIs.get(i);
			double east = Math.toRadians(poi[1] - user.getLongitude()) * 6371000.0 * cosLat;
			double north = Math.toRadians(poi[0] - user.getLatitude()) * 6371000.0;
			offsets[i] = new float[] { (float) east, (float) north };
			farthest = Math.max(farthest, Math.hypot(east, north));
		}
		user.delete();
		
		// Dots turned by the heading: straight ahead is up
		double angle = Math.toRadians(-mHeading);
		double scale = ( farthest > 0 ) ? radius / farthest : 0;
		mPaint.setColor(Color.WHITE);
		for ( float[] offset : offsets )
		{
			double x = (offset[0] * Math.cos(angle) - offset[1] * Math.sin(angle)) * scale;
			double y = (offset[0] * Math.sin(angle) + offset[1] * Math.cos(angle)) * scale;
			canvas.drawCircle(cx + (float) x, cy - (float) y, 3, mPaint);
		}
	}
}
