package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ATOM2 的滚动选择器基类：滚动逻辑在 common 的 ScrollPickerView，这里加上 ATOM2 界面用的监听接口。
 */
public abstract class ScrollPickerView<T> extends com.brilevex.common.view.scrollerview.ScrollPickerView<T> {

    private OnSelectedListener mOnSelectedListener;
    private OnPickerViewListener mOnPickerViewListener;

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mOnSelectedListener = listener;
    }

    public void setOnPickerViewListener(OnPickerViewListener listener) {
        mOnPickerViewListener = listener;
    }

    @Override
    protected void dispatchSelected(int position) {
        super.dispatchSelected(position);
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onSelected(this, position);
        }
        if (mOnPickerViewListener != null) {
            mOnPickerViewListener.onSelected(this, position);
        }
    }

    @Override
    protected void dispatchMoveSelected(int position, boolean moving) {
        if (moving && mOnPickerViewListener != null) {
            mOnPickerViewListener.onMoveSelected(this, position);
        }
    }

    @Override
    protected void dispatchTouchState(boolean down) {
        if (mOnPickerViewListener != null) {
            if (down) {
                mOnPickerViewListener.onTouchDown();
            } else {
                mOnPickerViewListener.onTouchUp();
            }
        }
    }

    /**
     * 设置中间项位置和可见项数
     */
    public void setVisibleAndCenter(int centerPosition, int visibleItemCount) {
        setVisibleItemCount(visibleItemCount);
        setCenterPosition(centerPosition);
    }

    /**
     * 其他控件收到的触摸转给选择器拖动
     */
    public void touchFromOut(MotionEvent event) {
        handleTouch(event, false);
    }

    public void setSelectedNect() {
        selectNext(true);
    }

    public void setSelectedLast() {
        selectLast(true);
    }

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    public interface OnPickerViewListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);

        void onMoveSelected(ScrollPickerView scrollPickerView, int position);

        void onTouchDown();

        void onTouchUp();
    }
}
