/*
 * A ViewPager that ignores all touch input, so pages change only when code sets the current item.
 * It keeps up to six pages on each side of the current one alive. Both constructors install a
 * FixedDurationScroller, which runs every scroll for 200 ms on a decelerating curve whatever
 * duration is requested.
 */
package com.seltefen.delta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class MainViewPager extends ViewPager
{
	public class FixedDurationScroller extends Scroller
	{
		public FixedDurationScroller(Context context)
		{
			super(context);
		}
		public FixedDurationScroller(Context context, Interpolator interpolator)
		{
			super(context, interpolator);
		}
		/**
		 * Replaces the duration passed to either startScroll overload, so a request of 600 still
		 * animates for 200 milliseconds.
		 */
		private int duration = 200;
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration)
		{
			super.startScroll(startX, startY, dx, dy, this.duration);
		}
		@Override
		public void startScroll(int startX, int startY, int dx, int dy)
		{
			super.startScroll(startX, startY, dx, dy, this.duration);
		}
		
	}
	public MainViewPager(Context context)
	{
		super(context);
		setOffscreenPageLimit(6);
		setScroller(context);
	}
	// Swaps the pager's internal scroller through reflection so page changes use a fixed duration
	private void setScroller(Context context)
	{
		try
		{
			// If the field is absent or cannot be set, the exception is swallowed and the pager
			// keeps its default scroller timing.
			Field scroller = ViewPager.class.getDeclaredField("j");
			scroller.setAccessible(true);
			scroller.set(this, new FixedDurationScroller(context, new DecelerateInterpolator()));
		}
		catch(NoSuchFieldException exception)
		{				}
		catch(IllegalArgumentException exception)
		{				}
		catch(IllegalAccessException exception)
		{				}
	}
	public MainViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOffscreenPageLimit(6);
		setScroller(context);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false from both touch methods means swipes never move pages and touches are
		// never intercepted from child views.
		return false;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return false;
	}
}
