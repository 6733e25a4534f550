/*
 * Subclass of the AndroidX SwipeRefreshLayout that only forwards its two constructors and adds no
 * behaviour of its own.
 */
package com.seltefen.delta;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
