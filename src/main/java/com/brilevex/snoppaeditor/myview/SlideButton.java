/*
 * A two-position toggle view built from resource bitmaps: a background, a left and a right icon,
 * and a square thumb whose x offset mSlideLeft moves between 0 (closed) and mMaxLeft (open). Once
 * the view has a size, setBitMapSize scales the background to it and the other images to squares
 * of its height, which fixes mMaxLeft; onDraw paints the layers at those offsets. The state
 * changes through clicks routed to setOpen, drags released in onTouchEvent, or direct setOpen
 * calls, each animating the thumb with the shared Scroller that computeScroll reads back. Bitmaps
 * are recycled on detach and decoded again on the next attach.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.brilevex.snoppaeditor.R;

public class SlideButton extends View {
    private Bitmap mSlideBitmap;
    private Bitmap mLeftBitmap;
    private Bitmap mRightBitmap;
    private Bitmap mBackground;
    private Bitmap mOpenSlideBitmap;
    private Bitmap mCloseSlideBitmap;

    /**
     * Resource ids are kept as fields so onAttachedToWindow can decode the same images again after
     * they were recycled.
     */
    private int mSlideImgId=R.mipmap.icon_video_selected;
    private int mOpenSlideImgId=R.mipmap.icon_video_selected;
    private int mCloseSlideImgId=R.mipmap.icon_cam_selected;
    private int mLeftImgId=R.mipmap.icon_video_unselected;
    private int mRightImgId=R.mipmap.icon_cam_unselected;
    private int mBackgroundId=R.mipmap.icon_vcframe;

    /**
     * Thumb's left edge in pixels, kept within 0..mMaxLeft; mMaxLeft is the background width minus
     * the thumb width, set in setBitMapSize.
     */
    private int mSlideLeft;
    private int mMaxLeft;

    /**
     * mMoveX is the net horizontal drag since the last ACTION_UP and is reset there; mStartX is
     * the x of the previous touch event, used for each move's delta.
     */
    private int mMoveX;
    private int mStartX;

    private boolean mIsOpen;

    public OnSlideButtonChangeListener listener;

    private Scroller mScroller;

    /**
     * When false, onTouchEvent consumes every event without moving the thumb or firing clicks.
     */
    private boolean canTouch=true;

    /**
     * Rotation currently baked into the thumb and icon bitmaps; setSlideButtonRotate rotates by
     * the difference from this value.
     */
    private int mDegree=0;


    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideButton(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decodes the bitmaps again if they were recycled by an earlier detach.
        if (mBackground != null && mBackground.isRecycled()) {
            // The freshly decoded bitmaps are unrotated, so mDegree is reset to 0 and the saved
            // angle is applied again by setSlideButtonRotate at the end.
            int degree = mDegree;
            mDegree = 0;
            mBackground = BitmapFactory.decodeResource(getResources(), mBackgroundId);
            mCloseSlideBitmap = BitmapFactory.decodeResource(getResources(), mCloseSlideImgId);
            mOpenSlideBitmap = BitmapFactory.decodeResource(getResources(), mOpenSlideImgId);
            mSlideBitmap = BitmapFactory.decodeResource(getResources(), mSlideImgId);
            mLeftBitmap = BitmapFactory.decodeResource(getResources(), mLeftImgId);
            mRightBitmap = BitmapFactory.decodeResource(getResources(), mRightImgId);
            setBackground(mIsOpen);
            // Rescales only if the view already has a size; otherwise onSizeChanged does it later.
            if (getWidth() > 0 && getHeight() > 0) {
                setBitMapSize((float) getWidth() / mBackground.getWidth(), (float) getHeight() / mBackground.getHeight());
            }
            setSlideButtonRotate(degree);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each bitmap is recycled at most once; after this, drawing relies on the re-decode in
        // onAttachedToWindow.
        try {
            if (mBackground != null && !mBackground.isRecycled()) {
                mBackground.recycle();
            }
            if (mSlideBitmap != null && !mSlideBitmap.isRecycled()) {
                mSlideBitmap.recycle();
            }
            if (mOpenSlideBitmap != null && !mOpenSlideBitmap.isRecycled()) {
                mOpenSlideBitmap.recycle();
            }
            if (mCloseSlideBitmap != null && !mCloseSlideBitmap.isRecycled()) {
                mCloseSlideBitmap.recycle();
            }
            if (mLeftBitmap != null && !mLeftBitmap.isRecycled()) {
                mLeftBitmap.recycle();
            }
            if (mRightBitmap != null && !mRightBitmap.isRecycled()) {
                mRightBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        // Background aspect ratio, used to derive the dimension that is not exact. Example: a
        // 200x100 background gives scale 2, so an exact width of 300 yields a height of 150.
        float scale=(float)mBackground.getWidth()/(float)mBackground.getHeight();
        if(widthMode==MeasureSpec.EXACTLY&&heightMode==MeasureSpec.EXACTLY){
            setMeasuredDimension(widthSize,heightSize);
        }else if(widthMode==MeasureSpec.EXACTLY){
            setMeasuredDimension(widthSize,(int)(widthSize/scale));
        }else if(heightMode==MeasureSpec.EXACTLY){
            setMeasuredDimension((int)(heightSize*scale),heightSize);
        }else{
            setMeasuredDimension(mBackground.getWidth(),mBackground.getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Factors map the current background to the new size; e.g. a 200x100 background in a
        // 400x150 view gives 2 and 1.5.
        setBitMapSize((float)w/mBackground.getWidth(),(float)h/mBackground.getHeight());
    }

    public void computeScroll() {
        // While the Scroller animation runs, copies its x into the thumb and requests another
        // frame, so drawing repeats until the animation ends.
        if (mScroller.computeScrollOffset()) {
            mSlideLeft = mScroller.getCurrX();
            invalidate();
        }
    }

    protected void onDraw(Canvas canvas) {
        // Order matters: background, then both icons at the two ends, then the thumb on top,
        // covering the icon at its position.
        canvas.drawBitmap(mBackground, 0, 0, null);
        canvas.drawBitmap(mLeftBitmap, 0, 0, null);
        canvas.drawBitmap(mRightBitmap, mMaxLeft, 0, null);
        canvas.drawBitmap(mSlideBitmap, mSlideLeft, 0, null);
    }

    public void setSlideButtonRotate(int degree){
        // Rotation is relative: turning by mDegree - degree takes the current bitmaps from the old
        // angle to the new one, e.g. going from 0 to 90 rotates by -90.
        if(mDegree==degree) return;
        Matrix m = new Matrix();
        m.postRotate(mDegree-degree);
        mSlideBitmap = Bitmap.createBitmap(mSlideBitmap, 0, 0, mSlideBitmap.getWidth(), mSlideBitmap.getHeight(), m,true);
        mLeftBitmap=Bitmap.createBitmap(mLeftBitmap, 0, 0, mLeftBitmap.getWidth(), mLeftBitmap.getHeight(), m,true);
        mRightBitmap=Bitmap.createBitmap(mRightBitmap, 0, 0, mRightBitmap.getWidth(), mRightBitmap.getHeight(), m,true);
        invalidate();
        mDegree=degree;
    }

    private void setBackground(boolean checked) {
        // Picks the thumb image for the state and rotates it by -mDegree, the same angle
        // setSlideButtonRotate gives the other bitmaps when starting from 0.
        mSlideBitmap = checked ? mCloseSlideBitmap : mOpenSlideBitmap;
        Matrix m = new Matrix();
        m.postRotate(- mDegree);
        mSlideBitmap = Bitmap.createBitmap(mSlideBitmap, 0, 0, mSlideBitmap.getWidth(), mSlideBitmap.getHeight(), m,true);
    }

    private long clickTime;

    public void setOpen(final boolean isOpen,final boolean isUserClick, final boolean isRock) {
        // Calls within 1000 ms of the last change are ignored unless isRock is true; clickTime is
        // shared with the drag path in onTouchEvent.
        if(System.currentTimeMillis()-clickTime<1000&&!isRock) return;
        clickTime=System.currentTimeMillis();
        mIsOpen = isOpen;
        // Runs later from the view's message queue and reads mIsOpen at that time; the 5 ms
        // duration makes the move nearly instant.
        post(new Runnable() {

            @Override
            public void run() {
                if (mIsOpen) {
                    mScroller.startScroll(mSlideLeft, 0, mMaxLeft -mSlideLeft, 0, 5);
                } else {
                    mScroller.startScroll(mSlideLeft, 0, -mSlideLeft, 0, 5);
                }
                setBackground(mIsOpen);
                invalidate();
                // The listener is told only when isUserClick is true, and it receives isRock as
                // passed in.
                if (listener != null&&isUserClick) {
                    listener.onButtonChange(mIsOpen , isRock);
                }
            }
        });
    }

    /*
    * 初始化
    */

    private void init(Context context) {
        // Images are decoded at native size here; onMeasure reads mBackground, so it must exist
        // before measuring, and setBitMapSize rescales everything later.
        mScroller = new Scroller(context);
        mBackground=BitmapFactory.decodeResource(getResources(),mBackgroundId);

        mCloseSlideBitmap = BitmapFactory.decodeResource(getResources(), mCloseSlideImgId);
        mOpenSlideBitmap = BitmapFactory.decodeResource(getResources(), mOpenSlideImgId);
        mSlideBitmap = BitmapFactory.decodeResource(getResources(), mSlideImgId);
        mLeftBitmap = BitmapFactory.decodeResource(getResources(), mLeftImgId);
        mRightBitmap = BitmapFactory.decodeResource(getResources(), mRightImgId);

        setBackground(mIsOpen);

        // A tap that onTouchEvent passes to super toggles the state through setOpen with
        // isUserClick true and isRock false.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setOpen(!mIsOpen,true,false);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        // Returning true consumes the whole stream, so the click listener never fires.
        if(!canTouch){
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handle = false;
                mStartX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                handle = false;
                int endX = (int) event.getX();
                // Delta from the previous event: moving from x 40 to 55 adds 15 to both mMoveX and
                // the thumb, which is then clamped to 0..mMaxLeft.
                int addDis = endX - mStartX;
                mMoveX += addDis;
                mSlideLeft += addDis;
                if (mSlideLeft > mMaxLeft) {
                    mSlideLeft = mMaxLeft;
                } else if (mSlideLeft < 0) {
                    mSlideLeft = 0;
                }
                invalidate();
                mStartX = endX;
                break;
            case MotionEvent.ACTION_UP:
                boolean isOpen = mIsOpen;
                // A net move of 2 px or less counts as a tap; handle stays false, so
                // super.onTouchEvent runs and may fire the click listener.
                if (Math.abs(mMoveX) > 2) {
                    handle = true;
                    // A net drag of more than half the travel, toward the other side, flips the
                    // state. Within 1000 ms of the last change the state stays the same and the
                    // thumb animates back.
                    if ((mIsOpen ? -mMoveX : mMoveX) > mMaxLeft / 2) {
                        if (System.currentTimeMillis() - clickTime > 1000) {
                            clickTime = System.currentTimeMillis();
                            mIsOpen = !mIsOpen;
                        }
                    }
                    // Example with mMaxLeft 100 and closed: a net drag of +60 exceeds 50, so the
                    // state opens and the thumb scrolls to 100 over 200 ms; +40 keeps it closed
                    // and it scrolls back to 0.
                    if (mIsOpen) {
                        mScroller.startScroll(mSlideLeft, 0, mMaxLeft -mSlideLeft, 0, 200);
                    } else {
                        mScroller.startScroll(mSlideLeft, 0, -mSlideLeft, 0, 200);
                    }
                    setBackground(mIsOpen);
                    invalidate();
                    // Compared with the state saved at ACTION_UP, so the listener hears only real
                    // changes, always with isRock false.
                    if (listener != null && isOpen != mIsOpen) {
                        listener.onButtonChange(mIsOpen, false);
                    }
                } else {
                    handle = false;
                }
                mMoveX = 0;
                break;
        }
        // Drags are consumed here; every other event goes to View.onTouchEvent, whose result is
        // returned.
        if (handle)
            return true;
        else
            if(!super.onTouchEvent(event)) {
                return false;
            }else{
                return true;
            }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every dispatched event and stops ancestors from intercepting, so a scrolling
        // parent cannot take over a horizontal drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes scale factors, not sizes. The background is scaled to the view; the other images
     * become squares of the background height, e.g. a 400x150 background gives a 150x150 thumb and
     * mMaxLeft 250.
     */
    private void setBitMapSize(float topWidth,float topHeight){
        Matrix m = new Matrix();
        m.postScale(topWidth,topHeight);
        mBackground=Bitmap.createBitmap(mBackground,0,0,mBackground.getWidth(),mBackground.getHeight(),m,false);

        mOpenSlideBitmap = ThumbnailUtils.extractThumbnail(mOpenSlideBitmap, mBackground.getHeight(), mBackground.getHeight());
        mCloseSlideBitmap = ThumbnailUtils.extractThumbnail(mCloseSlideBitmap, mBackground.getHeight(), mBackground.getHeight());
        mSlideBitmap = ThumbnailUtils.extractThumbnail(mSlideBitmap, mBackground.getHeight(), mBackground.getHeight());
        mLeftBitmap = ThumbnailUtils.extractThumbnail(mLeftBitmap, mBackground.getHeight(), mBackground.getHeight());
        mRightBitmap = ThumbnailUtils.extractThumbnail(mRightBitmap, mBackground.getHeight(), mBackground.getHeight());

        // Reselects the thumb from the resized open or closed image, then snaps it to the end for
        // the current state without animating.
        setBackground(mIsOpen);
        mMaxLeft = mBackground.getWidth() - mSlideBitmap.getWidth();
        if(mIsOpen){
            mSlideLeft=mMaxLeft;
        }else{
            mSlideLeft=0;
        }
    }

    /**
     * 供监听调用的接口
     */
    public interface OnSlideButtonChangeListener {
        /**
         * isOpen is the new state; isRock is false for drags and otherwise the value given to
         * setOpen.
         */
        void onButtonChange(boolean isOpen, boolean isRock);
    }

    public void setOnSlideButtonChangeListener(OnSlideButtonChangeListener lis) {
        this.listener = lis;
    }
}
