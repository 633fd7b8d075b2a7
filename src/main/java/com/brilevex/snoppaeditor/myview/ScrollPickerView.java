package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * M2 的滚动选择器基类：滚动逻辑在 common 的 ScrollPickerView，这里加上 M2 界面用的监听接口和中间指示线。
 */
public abstract class ScrollPickerView<T> extends com.brilevex.common.view.scrollerview.ScrollPickerView<T> {

    private OnSelectedListener mOnSelectedListener;
    private OnMoveSelectedListener mOnMoveSelectedListener;
    private OnMoveScaleListener mOnMoveScaleListener;
    private OnTouchListener mOnTouchListener;
    private boolean mDrawLine = false;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLinePaint.setColor(Color.parseColor("#F6544D"));
        mLinePaint.setStrokeWidth(4);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mOnSelectedListener = listener;
    }

    public void setOnMoveSelectedListener(OnMoveSelectedListener listener) {
        mOnMoveSelectedListener = listener;
    }

    public void setOnMoveScaleListener(OnMoveScaleListener listener) {
        mOnMoveScaleListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    /**
     * 在中间项下方画一条指示线
     */
    public void setDrawLine(boolean drawLine) {
        mDrawLine = drawLine;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawLine && getItemSize() > 0) {
            if (isHorizontal()) {
                float x = getCenterX() + getItemWidth() / 2f;
                canvas.drawLine(x, getHeight() - getItemHeight() / 5f, x, getHeight(), mLinePaint);
            } else {
                float y = getCenterY() + getItemHeight() / 2f;
                canvas.drawLine(getWidth() - getItemWidth() / 5f, y, getWidth(), y, mLinePaint);
            }
        }
    }

    @Override
    protected void dispatchSelected(int position) {
        super.dispatchSelected(position);
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onSelected(this, position);
        }
    }

    @Override
    protected void dispatchMoveSelected(int position, boolean moving) {
        if (mOnMoveSelectedListener != null) {
            mOnMoveSelectedListener.onMoveSelected(this, position, moving);
        }
    }

    @Override
    protected void dispatchMove(int position, float moveLength) {
        if (mOnMoveScaleListener != null) {
            mOnMoveScaleListener.scaleValue(position, moveLength, getItemSize());
        }
    }

    @Override
    protected void dispatchTouchState(boolean down) {
        if (mOnTouchListener != null) {
            if (down) {
                mOnTouchListener.touchDown();
            } else {
                mOnTouchListener.touchUp();
            }
        }
    }

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    /**
     * 滚动中每换一项居中时 isMoving 为 true，滚动停下时为 false
     */
    public interface OnMoveSelectedListener {
        void onMoveSelected(ScrollPickerView scrollPickerView, int position, boolean isMoving);
    }

    /**
     * 拖动时选中项偏离中间的距离 scale（像素），viewMax 为一项的尺寸
     */
    public interface OnMoveScaleListener {
        void scaleValue(int position, float scale, int viewMax);
    }

    public interface OnTouchListener {
        void touchDown();

        void touchUp();
    }
}
