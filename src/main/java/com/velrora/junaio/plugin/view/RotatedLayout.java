package com.velrora.junaio.plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A layout which turns its content by steps of 90 degrees clockwise.
 * The orientation has the scale of JunaioARViewActivity.getLayoutOrientation: 0 to 3.
 */
public class RotatedLayout extends FrameLayout
{
	private int mOrientation;
	
	/** Maps the content to the layout, and back */
	private Matrix mMatrix, mInverse;
	
	public RotatedLayout(Context context)
	{
		super(context);
		init();
	}
	
	public RotatedLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		mOrientation = 0;
		mMatrix = new Matrix();
		mInverse = new Matrix();
	}
	
	/**
	 * Turns the content
	 * @param orientation 0 to 3, the content is turned by orientation * 90 degrees
	 */
	public void setOrientation(int orientation)
	{
		mOrientation = ((orientation % 4) + 4) % 4;
		requestLayout();
		invalidate();
	}
	
	private boolean isSideways()
	{
		return ( mOrientation % 2 ) == 1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if ( isSideways() )
		{
			// The content is measured with width and height swapped
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int width = right - left;
		int height = bottom - top;
		
		if ( isSideways() )
			super.onLayout(changed, 0, 0, height, width);
		else
			super.onLayout(changed, 0, 0, width, height);
		
		// Turn around the origin, then move the content back into the layout
		mMatrix.setRotate(mOrientation * 90);
		switch ( mOrientation )
		{
			case 1: mMatrix.postTranslate(width, 0); break;
			case 2: mMatrix.postTranslate(width, height); break;
			case 3: mMatrix.postTranslate(0, height); break;
		}
		mMatrix.invert(mInverse);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		canvas.save();
		canvas.concat(mMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if ( mOrientation == 0 )
			return super.dispatchTouchEvent(event);
		
		// Touches are given to the content in its own coordinates
		MotionEvent transformed = MotionEvent.obtain(event);
		transformed.transform(mInverse);
		boolean result = super.dispatchTouchEvent(transformed);
		transformed.recycle();
		return result;
	}
	
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty)
	{
		// The dirty area of a child is in the content's coordinates: redraw everything
		if ( mOrientation != 0 )
			dirty.set(0, 0, getWidth(), getHeight());
		
		return super.invalidateChildInParent(location, dirty);
	}
}
