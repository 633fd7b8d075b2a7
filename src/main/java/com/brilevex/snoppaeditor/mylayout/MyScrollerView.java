package com.brilevex.snoppaeditor.mylayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 模式页底部的可收起面板：第一个子 view 是箭头把手，其余是参数面板。
 * 收起时只露出把手；把手点击（setScroller）或在预览上上滑/下滑（onTouchEvent）展开或收起。
 */
public class MyScrollerView extends LinearLayout {

    private static final int SWIPE_MIN_DISTANCE = 50;

    private boolean isTop = false;
    private float downX, downY;
    private OnMyScrollerViewVisibleListener onMyScrollerViewVisibleListener;

    public interface OnMyScrollerViewVisibleListener {
        void ScrollerViewVisible(boolean isVisible);
    }

    public MyScrollerView(Context context) {
        this(context, null);
    }

    public MyScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnMyScrollerViewVisibleListener(OnMyScrollerViewVisibleListener listener) {
        onMyScrollerViewVisibleListener = listener;
    }

    /**
     * @return 面板是否展开
     */
    public boolean isTop() {
        return isTop;
    }

    /**
     * 展开和收起互换
     */
    public void setScroller() {
        setScrollerGone(isTop);
    }

    /**
     * @param gone true 收起，false 展开
     */
    public void setScrollerGone(boolean gone) {
        isTop = !gone;
        applyPosition();
        if (onMyScrollerViewVisibleListener != null) {
            onMyScrollerViewVisibleListener.ScrollerViewVisible(isTop);
        }
    }

    /**
     * 预览上的滑动：按界面朝向（连接云台时界面随手机转动 degress）判断上滑展开、下滑收起
     */
    public void onTouchEvent(MotionEvent event, int degress, boolean isConnect) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                double angle = Math.toRadians(isConnect ? -degress : 0);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // 界面“向上”在屏幕上的方向是 (sin, -cos)
                double up = dx * Math.sin(angle) - dy * Math.cos(angle);
                if (up > SWIPE_MIN_DISTANCE && !isTop) {
                    setScrollerGone(false);
                } else if (up < -SWIPE_MIN_DISTANCE && isTop) {
                    setScrollerGone(true);
                }
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPosition();
    }

    private void applyPosition() {
        View handle = getChildCount() > 0 ? getChildAt(0) : null;
        int handleHeight = handle == null ? 0 : handle.getHeight();
        setTranslationY(isTop ? 0 : Math.max(0, getHeight() - handleHeight));
    }
}
