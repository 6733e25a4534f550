/*
 * A Gallery whose horizontal fling speed is capped at 1000 times a factor derived from screen
 * density. Every other behaviour is the stock Gallery's.
 */
package com.seltefen.delta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {

	 public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// Density of 4 or more maps to a factor of 7, 3 or more to 5, 2 or more to 2.5, and
	    	// anything lower is used as is. For example, density 3.0 clamps velocityX to ±5000 and
	    	// density 1.5 clamps it to ±1500. velocityY passes through unchanged.
	    	float density = MyApplication.getDisplayMetrics2().density;

			if (density >= 4.0F) {
				density = 7.0f;
			}
			else if (density >= 3.0F) {
				density = 5.0f;
			}
			else if (density >= 2.0F) {
				density = 2.5f;
			}
            if (velocityX > 1000 * density) {
            	velocityX = 1000 * density;
            }
            else if (velocityX < -1000 * density) {
            	velocityX = -1000 * density;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
    }
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyGallery(Context context) {
		super(context);
	}
	
}
