/*
 * Draws a row of three gray dots and animates a larger white dot that hops from left to middle to
 * right. A Handler on the creating thread's looper drives the animation: each message with what 1
 * advances paintcount through 1, 2, 3, invalidates, and reposts itself 300 ms later, so onDraw
 * picks the highlighted dot from that counter. setUpdateUI and stopUpdateUI set mUpdating and
 * start or cancel the message chain. onDetachedFromWindow cancels the chain, and
 * onAttachedToWindow restarts it while mUpdating is still set.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Jumpoint extends View {

    private Paint thumbPaint;
    private String TAG = "SquareProgress";
    private int width;
    private int height;
    private int graypointcolor = Color.GRAY;
    private int whitepointcolor = Color.WHITE;
    public Jumpoint(Context context) {
        super(context);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Removing pending messages before sending a new one keeps a single self-reposting chain;
     * without it, repeated calls would run several chains at once and make the dot hop faster.
     */
    public void setUpdateUI(){
        mUpdating = true;
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Clearing mUpdating also stops a later reattach from restarting the animation.
     */
    public void stopUpdateUI(){
        mUpdating = false;
        mHandler.removeMessages(1);
    }

    private boolean mUpdating;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mUpdating) {
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                paintcount++;
                if (paintcount>3){
                    paintcount=1;
                }
                invalidate();
                mHandler.sendEmptyMessageDelayed(1,300);
            }
        }
    };

    private void initView(){

        thumbPaint=new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width=measureWidth(widthMeasureSpec);
        height=measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Starts at 0, so no white dot is drawn until the first message arrives; after that the
     * handler cycles it 1, 2, 3, 1 and so on.
     */
    private int paintcount= 0;
    @Override
    protected void onDraw(Canvas canvas) {
        // Dots sit at x = height/2+2, width/2 and width-height/2-2 on the vertical center.
        // Example: width 120 and height 30 give gray dots of radius 10 at x 17, 60 and 103, and
        // the white dot drawn over one of them has radius 13, so it covers that gray dot.
        thumbPaint.setColor(graypointcolor);
        canvas.drawCircle(height/2+2,height/2,height/3,thumbPaint);
        canvas.drawCircle(width/2,height/2,height/3,thumbPaint);
        canvas.drawCircle(width-height/2-2,height/2,height/3,thumbPaint);

        thumbPaint.setColor(whitepointcolor);

        if (paintcount==1){
            canvas.drawCircle(height/2+2,height/2,height/2-2,thumbPaint);
        }
        if (paintcount==2){
            canvas.drawCircle(width/2,height/2,height/2-2,thumbPaint);
        }
        if (paintcount==3){
            canvas.drawCircle(width-height/2-2,height/2,height/2-2,thumbPaint);
        }
        super.onDraw(canvas);
    }



    /**
     * EXACTLY returns the given size; otherwise the result is the suggested minimum plus
     * horizontal padding, raised to the spec size under AT_MOST. Example: AT_MOST 200 with minimum
     * 0 and padding 10 gives max(10, 200) = 200, while UNSPECIFIED gives 10.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingLeft() + getPaddingRight();

        //wrap_content
        if (specMode != MeasureSpec.EXACTLY) {
            result = getSuggestedMinimumWidth();
            result += padding;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.max(result, specSize);
            }
        } else {
            result = specSize;
        }

        return result;
    }

    /**
     * Same rule as measureWidth, using the suggested minimum height and top plus bottom padding.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingTop() + getPaddingBottom();

        //wrap_content
        if (specMode != MeasureSpec.EXACTLY) {
            result = getSuggestedMinimumHeight();
            result += padding;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.max(result, specSize);
            }
        } else {
            result = specSize;
        }

        return result;
    }

}
