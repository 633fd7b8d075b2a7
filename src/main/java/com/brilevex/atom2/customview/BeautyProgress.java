/*
 * Draws a horizontal pill-shaped slider and maps touches on it to an integer progress between
 * minProgress and maxProgress. onDraw paints a faint full-width track, a brighter filled part up
 * to the thumb, a small marker at the default value and a round thumb whose diameter is the view
 * height. onTouchEvent converts the touch x back to progress with the inverse of the drawing
 * formula, clamps it and reports it through SeekBarLisener.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BeautyProgress extends View{
    private int maxProgress = 100;
    private int currentProgress = 0;
    private int minProgress = 0;
    private int defaultProgress = 0;

    private static final String TAG = "BeautyProgress";
    private Paint paint;

    public BeautyProgress(Context context) {
        super(context);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Values are stored without clamping. postInvalidate queues the redraw, so this can be called
     * off the UI thread.
     */
    public void initBeautySeekBar(int minProgress, int maxProgress, int progress,int defprogress){
        this.minProgress = minProgress;
        this.maxProgress = maxProgress;
        this.currentProgress = progress;
        this.defaultProgress = defprogress;

        postInvalidate();
    }

    private void init(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.parseColor("#24ffffff"));
        // Integer math sets the track height: with height 44 it runs from y 8 to 36 with corner
        // radius 14, making the ends semicircles.
        canvas.drawRoundRect(0,getHeight()*4/22,getWidth(),getHeight()*18/22,getHeight()*14/22/2.0f,getHeight()*14/22/2.0f,paint);

        // Only the view's own size is converted to float, so this runs in int arithmetic. The
        // thumb center moves from H/2 to W - H/2, keeping the thumb inside the view. With W 544, H
        // 44, range 0 to 100 and progress 50: 50 * 500 / 100 + 22 = 272.
        float progressWidth = (currentProgress - minProgress) * (getWidth() - getHeight()) / (maxProgress - minProgress) + getHeight()/2;
        paint.setColor(Color.parseColor("#66ffffff"));
        canvas.drawRoundRect(0,getHeight()*4/22,progressWidth,getHeight()*18/22,getHeight()*14/22/2.0f,getHeight()*14/22/2.0f,paint);


        paint.setColor(Color.parseColor("#ffffff"));
        // The marker, a circle of radius H/8, is hidden when the default sits at either end of the
        // range.
        if(defaultProgress!=maxProgress&&defaultProgress!=minProgress){
            float defaultProgressWidth = (defaultProgress - minProgress) * (getWidth() - getHeight()) / (maxProgress - minProgress) + getHeight()/2;
            canvas.drawCircle(defaultProgressWidth,getHeight()/2,getHeight()/8,paint);
        }

        canvas.drawCircle(progressWidth,getHeight()/2,getHeight()/2,paint);

    }

    private SeekBarLisener seekBarLisener;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inverse of the drawing formula in float math, truncated to int: x 272 with the sizes
        // above gives (272 - 22) * 100 / 500 = 50.
        currentProgress = (int)(minProgress+(event.getX()-getHeight()/2)*(maxProgress - minProgress)/(getWidth() - getHeight()));

        if(currentProgress>maxProgress){
            currentProgress = maxProgress;
        }
        if(currentProgress<minProgress){
            currentProgress = minProgress;
        }

        // DOWN and MOVE notify the new progress and redraw. UP does both and then reports
        // the release.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(seekBarLisener!=null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if(seekBarLisener!=null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                if(seekBarLisener!=null){
                    seekBarLisener.onProgressChanged(currentProgress);
                    seekBarLisener.onActionUp();
                }
                postInvalidate();
                break;
        }
        // Consuming every event keeps MOVE and UP coming after DOWN. Other actions, such as
        // cancel, change currentProgress without notifying or redrawing.
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    /**
     * onProgressChanged fires on every down, move and up with the clamped value, and onActionUp
     * fires once after the last value when the finger lifts.
     */
    public interface SeekBarLisener{
        void onProgressChanged(int progress);
        void onActionUp();
    }
}
