/*
 * A RelativeLayout that returns true for every touch reaching its onTouchEvent and each time tells
 * its parent not to intercept, so the rest of the gesture keeps coming to this view.
 */
package com.brilevex.snoppam1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}


}
