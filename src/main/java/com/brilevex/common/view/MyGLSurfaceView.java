package com.brilevex.common.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * A GLSurfaceView that follows a sideways swipe for SlideSwitchFilter: offset is how far the next
 * filter is pulled in, derection 1 when it comes from the left, -1 from the right. On release the
 * scroller runs the offset to the edge (switch) or back to 0, and the view is locked until the
 * renderer has finished the switch.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    private final Scroller mScroller;
    private int mDerection;
    private int mOffset;
    private boolean mLocked;
    private boolean mNeedSwitch;
    private float mDownX;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLocked) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                mDerection = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
                mOffset = (int) Math.abs(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDerection != 0) {
                    mNeedSwitch = mOffset > getWidth() / 3;
                    int end = mNeedSwitch ? getWidth() : 0;
                    mScroller.startScroll(mOffset, 0, end - mOffset, 0, 300);
                    mLocked = true;
                }
                break;
            default:
                break;
        }
        requestRender();
        return true;
    }

    public Scroller getScroller() {
        return mScroller;
    }

    public int getDerection() {
        return mDerection;
    }

    public void setDerection(int derection) {
        mDerection = derection;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public boolean isNeedSwitch() {
        return mNeedSwitch;
    }

    public void setNeedSwitch(boolean needSwitch) {
        mNeedSwitch = needSwitch;
    }
}
