/*
 * Animates three dots in a row: three small grey dots are drawn on every pass, and one larger
 * white dot covers them in turn, moving every 300 ms. A Handler drives this by posting message 1
 * to itself, and each delivery advances paintcount and redraws. setUpdateUI starts the loop and
 * stopUpdateUI ends it. mUpdating remembers the request, so onAttachedToWindow can resume a loop
 * that onDetachedFromWindow cleared. onMeasure stores the sizes that onDraw uses to place the
 * dots.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Jumpoint extends View {

    private String TAG = "SquareProgress";

    /**
     * Grey is used for the base dots and white for the highlight.
     */
    private int graypointcolor = Color.GRAY;
    private int whitepointcolor = Color.WHITE;


    //控件的宽高
    private int width;
    /**
     * Set in onMeasure and read by onDraw in place of getWidth and getHeight.
     */
    private int height;
    private Paint thumbPaint;
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * view. Each message 1 reschedules itself after 300 ms, so the loop ends only when
     * removeMessages(1) is called.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                paintcount++;
                // Counts 1, 2, 3, 1, and so on. The value 0, which draws no highlight, occurs only
                // before the first tick.
                if (paintcount>3){
                    paintcount= 1;
                }
                invalidate();
                mHandler.sendEmptyMessageDelayed(1, 300);
            }
        }
    };

    /**
     * Selects the highlighted dot: 1 is left, 2 is middle, 3 is right.
     */
    private int paintcount=0;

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
     * Removing pending messages first keeps repeated calls from starting a second chain, which
     * would make the highlight advance twice as often.
     */
    public void setUpdateUI(){
        mUpdating = true;
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }

    /**
     * The highlight stays on whichever dot it had reached.
     */
    public void stopUpdateUI(){
        mUpdating = false;
        mHandler.removeMessages(1);
    }

    /**
     * Records whether the loop was requested. It survives detaching, so a reattached view resumes.
     */
    private boolean mUpdating;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the same removal as setUpdateUI, so reattaching never doubles the chain.
        if (mUpdating) {
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops ticks while detached without clearing mUpdating.
        mHandler.removeMessages(1);
        super.onDetachedFromWindow();
    }


    private void initView() {

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super is called first, then its result is replaced by measureWidth and measureHeight.
        // The values are also kept in the fields for onDraw.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);


        setMeasuredDimension(width, height);

    }


    @Override
    protected void onDraw(Canvas canvas) {


        thumbPaint.setColor(graypointcolor);
        // The dots sit on the vertical centre with radius height/3. With width 120 and height 30
        // the centres are at x 17, 60 and 103, with radius 10.
        canvas.drawCircle(height / 2 + 2, height / 2, height / 3, thumbPaint);
        canvas.drawCircle(width / 2, height / 2, height / 3, thumbPaint);
        canvas.drawCircle(width - height / 2 - 2, height / 2, height / 3, thumbPaint);

        thumbPaint.setColor(whitepointcolor);
        // The highlight has radius height/2 - 2, which is 13 for height 30, so it fully covers the
        // grey dot at the same centre.
        switch (paintcount){
            case 0:
                break;
            case 1:
                canvas.drawCircle(height / 2+2, height / 2, height / 2-2, thumbPaint);
                break;
            case 2:
                canvas.drawCircle(width / 2, height / 2, height / 2-2, thumbPaint);
                break;
            case 3:
                canvas.drawCircle(width - height / 2-2, height / 2, height / 2-2, thumbPaint);
                break;
        }

        super.onDraw(canvas);


    }


    /**
     * EXACTLY uses the given size. AT_MOST takes the larger of the offered size and the minimum
     * plus padding, so it fills all the space offered; for example, AT_MOST 300 with minimum 0 and
     * padding 20 gives 300. UNSPECIFIED falls through to default and uses just the minimum plus
     * padding.
     */
    private int measureWidth(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        int horizontalpadding = getPaddingLeft() + getPaddingRight();
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = getSuggestedMinimumWidth() + horizontalpadding;
                result = Math.max(result, specSize);
                break;
            case MeasureSpec.UNSPECIFIED:

            default:
                result = getSuggestedMinimumWidth() + horizontalpadding;
                break;

        }

        return result;


    }

    /**
     * Follows the same rules as measureWidth, using top and bottom padding. Under UNSPECIFIED with
     * a suggested minimum of 0, it returns only the padding, which can be 0.
     */
    private int measureHeight(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        int verticalPadding = getPaddingBottom() + getPaddingTop();
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = getSuggestedMinimumHeight() + verticalPadding;
                result = Math.max(result, specSize);
                break;
            case MeasureSpec.UNSPECIFIED:

            default:
                result = getSuggestedMinimumHeight() + verticalPadding;
                break;

        }

        return result;

    }


}
