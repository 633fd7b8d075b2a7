package com.brilevex.common.widget.curve;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller around a CurveView: its scrolling can be switched off while a curve
 * point is being dragged, so the drag moves the point rather than the view.
 */
public class CurveHorizontalScrollView extends HorizontalScrollView {
    private boolean enableScroll = true;

    public CurveHorizontalScrollView(Context context) {
        super(context);
    }

    public CurveHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurveHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableScroll(boolean enableScroll) {
        this.enableScroll = enableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableScroll && super.onTouchEvent(ev);
    }
}
