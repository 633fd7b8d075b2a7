package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging is off until setSlide(true). The touch overrides pass events
 * to ViewPager's own handling only while sliding is enabled.
 */
public class ViewPagerSlide extends ViewPager {
    private boolean isSlide = false;
    public ViewPagerSlide(Context context) {
        super(context);
    }

    public ViewPagerSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        isSlide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //禁止滑动时不拦截触摸事件
        return isSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //允许滑动时交由ViewPager处理触摸事件
        return isSlide && super.onTouchEvent(ev);
    }
}
