package com.velrora.unifeye;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.velrora.unifeye.ndk.LLACoordinate;
import com.velrora.unifeye.ndk.Vector3d;

/**
 * The UnifeyeSensorsManager gives the device location (from the LocationManager) and 
 * orientation (from the SensorManager) to the SDK and to a registered callback.
 * Orientation readings are azimuth, pitch and roll in degrees, in the coordinate system 
 * of a landscape screen.
 */
public class UnifeyeSensorsManager implements LocationListener, SensorEventListener
{
	public static final int SENSOR_LOCATION = 1;
	public static final int SENSOR_ORIENTATION = 2;
	
	/** Minimum time (ms) and distance (m) between location updates */
	private static final long LOCATION_MIN_TIME = 1000;
	private static final float LOCATION_MIN_DISTANCE = 1;
	
	/** Callback interface for sensor changes */
	public interface Callback
	{
		void onLocationSensorChanged(LLACoordinate location);
		void onOrientationSensorChanged(Vector3d orientation);
	}
	private Callback mCallback;
	
	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	
	/** Sensors currently started */
	private int mStarted;
	
	/** Last location given by the location providers */
	private Location mLocation;
	/** Location which overrides the sensor location, or null */
	private double[] mManualLocation;
	
	/** Last orientation: azimuth, pitch and roll in degrees. The device is upright until a reading comes. */
	private float[] mOrientation;
	private float[] mGravity, mGeomagnetic, mRotationVector;
	
	/**
	 * Creates a new sensors manager
	 * @param context The application context
	 */
	public UnifeyeSensorsManager(Context context)
	{
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mCallback = null;
		mStarted = 0;
		mLocation = null;
		mManualLocation = null;
		mOrientation = new float[] { 0, -90, 0 };
	}
	
	/**
	 * Register a callback to be notified of location and orientation changes
	 * @param callback
	 */
	public void registerCallback(Callback callback)
	{
		mCallback = callback;
	}
	
	/**
	 * Starts the given sensors
	 * @param sensors SENSOR_LOCATION and/or SENSOR_ORIENTATION
	 */
	public void start(int sensors)
	{
		if ( (sensors & SENSOR_LOCATION) != 0 && (mStarted & SENSOR_LOCATION) == 0 && mLocationManager != null )
		{
			mStarted |= SENSOR_LOCATION;
			for ( String provider : mLocationManager.getProviders(true) )
			{
				if ( LocationManager.PASSIVE_PROVIDER.equals(provider) )
					continue;
				
				try
				{
					mLocationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this, Looper.getMainLooper());
					
					// Start with the newest known location
					Location last = mLocationManager.getLastKnownLocation(provider);
					synchronized(this)
					{
						if ( last != null && (mLocation == null || last.getTime() > mLocation.getTime()) )
							mLocation = last;
					}
				}
				catch(Exception e)
				{
					UnifeyeDebug.log(Log.WARN, "UnifeyeSensorsManager: location provider " + provider + ": " + e.getMessage());
				}
			}
		}
		
		if ( (sensors & SENSOR_ORIENTATION) != 0 && (mStarted & SENSOR_ORIENTATION) == 0 && mSensorManager != null )
		{
			mStarted |= SENSOR_ORIENTATION;
			Sensor rotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if ( rotation != null )
			{
				mSensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
			}
			else
			{
				Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if ( accelerometer != null && magnetometer != null )
				{
					mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
					mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
				}
				else
				{
					UnifeyeDebug.log(Log.WARN, "UnifeyeSensorsManager: no orientation sensor");
				}
			}
		}
	}
	
	/**
	 * Stops the given sensors
	 * @param sensors SENSOR_LOCATION and/or SENSOR_ORIENTATION
	 */
	public void stop(int sensors)
	{
		if ( (sensors & SENSOR_LOCATION) != 0 && (mStarted & SENSOR_LOCATION) != 0 )
		{
			mStarted &= ~SENSOR_LOCATION;
			mLocationManager.removeUpdates(this);
		}
		
		if ( (sensors & SENSOR_ORIENTATION) != 0 && (mStarted & SENSOR_ORIENTATION) != 0 )
		{
			mStarted &= ~SENSOR_ORIENTATION;
			mSensorManager.unregisterListener(this);
			mGravity = null;
			mGeomagnetic = null;
			mRotationVector = null;
		}
	}
	
	/**
	 * @return A new coordinate (to be deleted by the caller) of the current location:
	 * the manual location if one is set, else the last sensor location (0, 0 without a fix)
	 */
	synchronized public LLACoordinate getLocation()
	{
		if ( mManualLocation != null )
		{
			return new LLACoordinate(mManualLocation[0], mManualLocation[1], mManualLocation[2], mManualLocation[3]);
		}
		
		if ( mLocation != null )
		{
			return new LLACoordinate(mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAltitude(), mLocation.getAccuracy());
		}
		
		return new LLACoordinate(0, 0, 0, 0);
	}
	
	/**
	 * @return A new vector (to be deleted by the caller) of azimuth, pitch and roll in degrees
	 */
	synchronized public Vector3d getOrientationReading()
	{
		return new Vector3d(mOrientation[0], mOrientation[1], mOrientation[2]);
	}
	
	/**
	 * Overrides the sensor location with the given one
	 * @param location The location to use, or null to use the sensor location again
	 */
	public void setManualLocation(LLACoordinate location)
	{
		synchronized(this)
		{
			if ( location == null )
				mManualLocation = null;
			else
				mManualLocation = new double[] { location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy() };
		}
		
		notifyLocation();
	}
	
	private void notifyLocation()
	{
		if ( mCallback != null )
		{
			LLACoordinate location = getLocation();
			mCallback.onLocationSensorChanged(location);
			location.delete();
		}
	}
	
	/******************************
	 * LocationListener
	 ******************************/
	
	@Override
	public void onLocationChanged(Location location)
	{
		boolean manual;
		synchronized(this)
		{
			mLocation = location;
			manual = ( mManualLocation != null );
		}
		
		// A manual location is not changed by the sensors
		if ( !manual )
			notifyLocation();
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}
	
	/******************************
	 * SensorEventListener
	 ******************************/
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		switch ( event.sensor.getType() )
		{
			case Sensor.TYPE_ROTATION_VECTOR: mRotationVector = event.values.clone(); break;
			case Sensor.TYPE_ACCELEROMETER: mGravity = event.values.clone(); break;
			case Sensor.TYPE_MAGNETIC_FIELD: mGeomagnetic = event.values.clone(); break;
			default: return;
		}
		
		float[] rotation = new float[9];
		if ( mRotationVector != null )
		{
			SensorManager.getRotationMatrixFromVector(rotation, mRotationVector);
		}
		else if ( mGravity == null || mGeomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic) )
		{
			return;
		}
		
		// The screen is landscape: remap the device axes to the screen axes
		float[] remapped = new float[9];
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
		
		float[] values = new float[3];
		SensorManager.getOrientation(remapped, values);
		synchronized(this)
		{
			for ( int i = 0 ; i < 3 ; ++i )
				mOrientation[i] = (float) Math.toDegrees(values[i]);
		}
		
		if ( mCallback != null )
		{
			Vector3d orientation = getOrientationReading();
			mCallback.onOrientationSensorChanged(orientation);
			orientation.delete();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
