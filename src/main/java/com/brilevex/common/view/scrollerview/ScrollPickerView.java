package com.brilevex.common.view.scrollerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.brilevex.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器基类：数据按 item 排开，居中的一项为选中项。拖动、惯性滑动、点击都把某一项移到中间并通知监听器。
 * 子类只负责 drawItem 绘制每一项。atom2 与 snoppaeditor 的同名类继承本类并加上各自的监听接口。
 */
public abstract class ScrollPickerView<T> extends View {

    private static final int TICK_MS = 16;

    private List<T> mData = new ArrayList<>();
    private int mSelected = 0;
    private int mVisibleItemCount = 3;
    private int mCenterPosition = 1;
    private boolean mIsHorizontal = false;
    private boolean mIsCirculation = false;
    private boolean mIsInertiaScroll = true;
    private boolean mDisallowTouch = false;

    private int mItemWidth, mItemHeight, mItemSize;
    // 选中项偏离中间位置的距离，范围 [-itemSize/2, itemSize/2]
    private float mMoveLength = 0;

    private final Scroller mScroller;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private float mDownPoint, mLastPoint;
    private boolean mIsDragging = false;
    private boolean mCanTap = true;
    private boolean mIsMoving = false;
    private int mLastScrollerPoint;
    private boolean mSettling = false;

    private OnSelectedListener mListener;

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollPickerView);
            mVisibleItemCount = a.getInt(R.styleable.ScrollPickerView_spv_visible_item_count, mVisibleItemCount);
            mCenterPosition = a.getInt(R.styleable.ScrollPickerView_spv_center_item_position, mVisibleItemCount / 2);
            mIsCirculation = a.getBoolean(R.styleable.ScrollPickerView_spv_is_circulation, mIsCirculation);
            mIsHorizontal = a.getInt(R.styleable.ScrollPickerView_spv_orientation, 2) == 1;
            a.recycle();
        }
    }

    /**
     * @param data     全部数据
     * @param position 数据中的位置
     * @param relative 相对选中项的位置：0 为选中项，-1/1 为两侧相邻项
     * @param moveLength 选中项偏离中间的距离
     * @param top      该项在滚动方向上的起点（竖直为 top，水平为 left）
     */
    public abstract void drawItem(Canvas canvas, List<T> data, int position, int relative, float moveLength, float top);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeItemSize();
    }

    private void computeItemSize() {
        int count = Math.max(1, mVisibleItemCount);
        if (mIsHorizontal) {
            mItemWidth = getMeasuredWidth() / count;
            mItemHeight = getMeasuredHeight();
            mItemSize = mItemWidth;
        } else {
            mItemWidth = getMeasuredWidth();
            mItemHeight = getMeasuredHeight() / count;
            mItemSize = mItemHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.isEmpty() || mItemSize <= 0) {
            return;
        }
        int size = mData.size();
        // 中间项之前 mCenterPosition 项、之后 (visible - center - 1) 项，两端各多画一项供滑动时露出
        for (int relative = -mCenterPosition - 1; relative <= mVisibleItemCount - mCenterPosition; relative++) {
            int position = mSelected + relative;
            if (mIsCirculation) {
                position = ((position % size) + size) % size;
            } else if (position < 0 || position >= size) {
                continue;
            }
            float top = (mCenterPosition + relative) * mItemSize + mMoveLength;
            drawItem(canvas, mData, position, relative, mMoveLength, top);
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDisallowTouch || !isEnabled()) {
            return false;
        }
        handleTouch(event, true);
        return true;
    }

    /**
     * 处理触摸。别的控件转来的触摸（canTap 为 false）只用坐标差值拖动，不当作点击某一项
     */
    protected void handleTouch(MotionEvent event, boolean canTap) {
        if (mDisallowTouch) {
            return;
        }
        float point = mIsHorizontal ? event.getX() : event.getY();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                mDownPoint = point;
                mLastPoint = point;
                mIsDragging = false;
                mCanTap = canTap;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dispatchTouchState(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(point - mDownPoint) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    mIsMoving = true;
                    moveBy(point - mLastPoint);
                }
                mLastPoint = point;
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mIsHorizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                    if (mIsInertiaScroll && Math.abs(velocity) > mMinFlingVelocity) {
                        fling(velocity);
                    } else {
                        settle();
                    }
                } else if (mCanTap) {
                    tap(point);
                } else {
                    settle();
                }
                releaseTracker();
                dispatchTouchState(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseTracker();
                settle();
                dispatchTouchState(false);
                break;
        }
    }

    private void releaseTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // 点到哪一项就把哪一项滚到中间
    private void tap(float point) {
        if (mItemSize <= 0) {
            return;
        }
        int relative = (int) Math.floor((point - mMoveLength) / mItemSize) - mCenterPosition;
        if (relative == 0) {
            settle();
        } else {
            autoScrollItems(relative);
        }
    }

    // ---------------------------------------------------------------- moving

    private void moveBy(float delta) {
        if (mData == null || mData.isEmpty() || mItemSize <= 0) {
            return;
        }
        mMoveLength += delta;
        int size = mData.size();
        while (mMoveLength > mItemSize / 2f) {
            if (!mIsCirculation && mSelected <= 0) {
                mMoveLength = 0;
                mScroller.forceFinished(true);
                break;
            }
            mSelected = mIsCirculation ? (mSelected - 1 + size) % size : mSelected - 1;
            mMoveLength -= mItemSize;
            dispatchMoveSelected(mSelected, true);
        }
        while (mMoveLength < -mItemSize / 2f) {
            if (!mIsCirculation && mSelected >= size - 1) {
                mMoveLength = 0;
                mScroller.forceFinished(true);
                break;
            }
            mSelected = mIsCirculation ? (mSelected + 1) % size : mSelected + 1;
            mMoveLength += mItemSize;
            dispatchMoveSelected(mSelected, true);
        }
        dispatchMove(mSelected, mMoveLength);
        invalidate();
    }

    private void fling(float velocity) {
        mSettling = false;
        mLastScrollerPoint = 0;
        mScroller.fling(0, 0, 0, (int) velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        startTicking();
    }

    // 回到最近的一项
    private void settle() {
        scrollByAnimated(-mMoveLength, 150);
    }

    private void autoScrollItems(int relative) {
        mIsMoving = true;
        scrollByAnimated(-relative * mItemSize - mMoveLength, 100 + 50 * Math.abs(relative));
    }

    private void scrollByAnimated(float distance, int duration) {
        mSettling = true;
        mLastScrollerPoint = 0;
        mScroller.startScroll(0, 0, 0, Math.round(distance), duration);
        startTicking();
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int current = mScroller.getCurrY();
                moveBy(current - mLastScrollerPoint);
                mLastScrollerPoint = current;
            }
            if (!mScroller.isFinished()) {
                mHandler.postDelayed(this, TICK_MS);
            } else if (!mSettling) {
                settle();
            } else {
                mSettling = false;
                mMoveLength = 0;
                invalidate();
                onScrollEnd();
            }
        }
    };

    private void startTicking() {
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    private void stopScroll() {
        mHandler.removeCallbacks(mTick);
        mScroller.forceFinished(true);
        mSettling = false;
    }

    private void onScrollEnd() {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        if (mIsMoving) {
            mIsMoving = false;
            dispatchMoveSelected(mSelected, false);
            notifySelected();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    // ---------------------------------------------------------------- listeners (hooks for the package classes)

    private void notifySelected() {
        dispatchSelected(mSelected);
    }

    /**
     * 选中项确定（滚动停止或代码选中）时调用
     */
    protected void dispatchSelected(int position) {
        if (mListener != null) {
            mListener.onSelected(this, position);
        }
    }

    /**
     * 滚动中每换一项居中时 moving 为 true；滚动停下时 moving 为 false
     */
    protected void dispatchMoveSelected(int position, boolean moving) {
    }

    /**
     * 每次移动后调用
     */
    protected void dispatchMove(int position, float moveLength) {
    }

    /**
     * 手指按下（true）和抬起（false）
     */
    protected void dispatchTouchState(boolean down) {
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    // ---------------------------------------------------------------- data and selection

    @SuppressWarnings("unchecked")
    public void setData(List<? extends T> data) {
        mData = data == null ? new ArrayList<T>() : (List<T>) data;
        if (mSelected >= mData.size()) {
            mSelected = Math.max(0, mData.size() - 1);
        }
        invalidate();
    }

    public void setData(List<? extends T> data, int selected) {
        setData(data);
        setSelectedPositionNoInformLisenter(selected);
    }

    public List<T> getData() {
        return mData;
    }

    public T getSelectedItem() {
        if (mData == null || mSelected < 0 || mSelected >= mData.size()) {
            return null;
        }
        return mData.get(mSelected);
    }

    public int getSelectedPosition() {
        return mSelected;
    }

    public int getmSelected() {
        return mSelected;
    }

    /**
     * 选中某项并通知监听器，位置无效时返回 false
     */
    public boolean setSelectedPosition(int position) {
        if (!moveTo(position)) {
            return false;
        }
        notifySelected();
        return true;
    }

    /**
     * 选中某项，不通知监听器
     */
    public void setSelectedPositionNoInformLisenter(int position) {
        moveTo(position);
    }

    private boolean moveTo(int position) {
        if (mData == null || position < 0 || position >= mData.size()) {
            return false;
        }
        stopScroll();
        mIsMoving = false;
        mSelected = position;
        mMoveLength = 0;
        invalidate();
        return true;
    }

    /**
     * 选中下一项；smooth 为 true 时滚动过去，否则直接跳过去，两种都通知监听器
     */
    public void selectNext(boolean smooth) {
        step(1, smooth);
    }

    public void selectLast(boolean smooth) {
        step(-1, smooth);
    }

    private void step(int relative, boolean smooth) {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        int target = mSelected + relative;
        if (mIsCirculation) {
            target = (target + mData.size()) % mData.size();
        } else if (target < 0 || target >= mData.size()) {
            return;
        }
        if (smooth && mItemSize > 0) {
            stopScroll();
            autoScrollItems(relative);
        } else {
            mSelected = target;
            mMoveLength = 0;
            invalidate();
            dispatchMoveSelected(mSelected, false);
            notifySelected();
        }
    }

    // ---------------------------------------------------------------- settings

    public void setVisibleItemCount(int visibleItemCount) {
        mVisibleItemCount = Math.max(1, visibleItemCount);
        mCenterPosition = Math.max(0, Math.min(mCenterPosition, mVisibleItemCount - 1));
        computeItemSize();
        invalidate();
    }

    public int getVisibleItemCount() {
        return mVisibleItemCount;
    }

    public void setCenterPosition(int centerPosition) {
        mCenterPosition = Math.max(0, Math.min(centerPosition, mVisibleItemCount - 1));
        invalidate();
    }

    public int getCenterPosition() {
        return mCenterPosition;
    }

    public void setHorizontal(boolean horizontal) {
        mIsHorizontal = horizontal;
        computeItemSize();
        invalidate();
    }

    public void setVertical(boolean vertical) {
        setHorizontal(!vertical);
    }

    public boolean isHorizontal() {
        return mIsHorizontal;
    }

    public void setIsCirculation(boolean isCirculation) {
        mIsCirculation = isCirculation;
        invalidate();
    }

    public boolean isIsCirculation() {
        return mIsCirculation;
    }

    public void setInertiaScroll(boolean inertiaScroll) {
        mIsInertiaScroll = inertiaScroll;
    }

    public void setDisallowTouch(boolean disallowTouch) {
        mDisallowTouch = disallowTouch;
    }

    public boolean isDisallowTouch() {
        return mDisallowTouch;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public int getItemSize() {
        return mItemSize;
    }

    /**
     * 中间项在滚动方向上的起点
     */
    public int getCenterPoint() {
        return mCenterPosition * mItemSize;
    }

    public int getCenterY() {
        return mCenterPosition * mItemHeight;
    }

    public int getCenterX() {
        return mCenterPosition * mItemWidth;
    }

    public float getMoveLength() {
        return mMoveLength;
    }

    /**
     * 第一个可见项的起点（即选中项偏离中间的距离）
     */
    public float getFirstVisibleMatingTop() {
        return mMoveLength;
    }
}
