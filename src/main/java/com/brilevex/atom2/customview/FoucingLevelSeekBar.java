/*
 * Draws a pill-shaped slider from minProgress to maxProgress with 11 evenly spaced tick dots and a
 * circular thumb whose label, such as "F5.0", can be rotated by currentDegress. Progress changes
 * by tapping or dragging on the view, by stepping with setSelectedNect and setSelectedLast, or by
 * relative drags forwarded from another view through touchFromOut. Each change except
 * setCurrentProgress is reported to the SeekBarLisener, and every change redraws the view.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class FoucingLevelSeekBar extends View {
    private TextPaint mTextPaint;
    private Paint mPaint;
    private float maxProgress = 10;
    private float minProgress = 0;
    private float currentProgress = 0;
    private int currentDegress = 0;
    private SeekBarLisener seekBarLisener;

    public FoucingLevelSeekBar(Context context) {
        super(context);
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setCurrentDegress(int currentDegress) {
        this.currentDegress = currentDegress;
        postInvalidate();
    }

    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        postInvalidate();
    }

    /**
     * A maximum of 0 is replaced by 10, which keeps the range from collapsing when the minimum is
     * 0.
     */
    public void setMaxProgress(float maxProgress) {
        if (maxProgress==0){
            maxProgress=10;
        }
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    public void setMinProgress(float minProgress) {
        this.minProgress = minProgress;
        postInvalidate();
    }

    /**
     * Moves up by 1% of the range on a long press and 0.1% otherwise, for example by 0.1 or 0.01
     * when the range is 0 to 10. Only the upper bound is clamped here.
     */
    public void setSelectedNect(boolean longPress) {
        if (longPress) {
            currentProgress += (maxProgress - minProgress) / 100;
        } else {
            currentProgress += (maxProgress - minProgress) / 1000;
        }
        if (currentProgress>maxProgress){
            currentProgress =maxProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * Mirrors setSelectedNect, moving down by the same step and clamping only at minProgress.
     */
    public void setSelectedLast(boolean longPress) {
        if (longPress) {
            currentProgress -= (maxProgress - minProgress) / 100;
        } else {
            currentProgress -= (maxProgress - minProgress) / 1000;
        }
        if (currentProgress<minProgress){
            currentProgress =minProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * The flag stays set until the forwarded gesture's UP or CANCEL clears it. The caller must
     * forward the whole gesture; a direct touch before then would be treated as relative.
     */
    public void touchFromOut(MotionEvent event) {
        isTouchFromOut =true;
        onTouchEvent(event);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The thumb centre travels from height/2 to width − height/2. For example, with a width of
        // 500, a height of 50 and progress 5 in the range 0 to 10, it is 25 + 0.5 × 450 = 250.
        float progressTextPoint = getHeight() / 2 + (currentProgress - minProgress) / (maxProgress - minProgress) * (getWidth() - getHeight());
        // These values use integer math on the height. A height of 50 gives a stroke of 4 and a
        // tick radius of 3.
        float strokePadding= getHeight()*4/50;
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0,
                this.getWidth(), getHeight(), getHeight() / 2, getHeight() / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(0, 0,
                progressTextPoint+ getHeight() / 2, getHeight(), getHeight() / 2, getHeight() / 2, mPaint);

        float radius= getHeight()*3/50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // The tick spacing uses integer division. With a width of 500 and a height of 50 it is 45,
        // so the dots sit at 25, 70, … 475.
        for (int i=0;i<11;i++){
            canvas.drawCircle(getHeight()/2+ (getWidth()-getHeight())/10*i,getHeight()/2,radius,mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strokePadding);
        canvas.drawCircle(progressTextPoint,getHeight()/2,getHeight()/2-strokePadding,mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(progressTextPoint,getHeight()/2,getHeight()/2-strokePadding-strokePadding/2,mPaint);

        // The label has one decimal place and is laid out in a box as wide as the view's height.
        // It is then centred on the thumb and rotated about the thumb's centre.
        String progressText = "F" + new DecimalFormat("##0.0").format(currentProgress);
        StaticLayout textLayout = new StaticLayout(progressText, 0, progressText.length(), mTextPaint, getHeight(), Layout.Alignment.ALIGN_CENTER, 1F, 0.0F, true, null, 0);
        /**
         * 文字要显示在圆圈中间
         */
        float textPointX = (progressTextPoint - textLayout.getWidth() / 2);
        float textPointY = (getHeight() - textLayout.getHeight()) / 2;
        canvas.save();
        canvas.rotate(-currentDegress, progressTextPoint, getHeight() / 2);
        canvas.translate(textPointX, textPointY);
        textLayout.draw(canvas);
        canvas.restore();
    }

    private float outDownX;
    private float outProgress;
    private boolean isTouchFromOut =false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A direct touch maps the absolute x to progress. For example, x = 250 with a width of 500
        // and a height of 50 gives (250 − 25) / 450 × 10 = 5. This runs for every action,
        // including DOWN, but the listener only hears about it on MOVE and UP.
        if (!isTouchFromOut){
            currentProgress = minProgress + (event.getX() - getHeight() / 2) / (getWidth() - getHeight()) * (maxProgress - minProgress);
            if (currentProgress > maxProgress) {
                currentProgress = maxProgress;
            }
            if (currentProgress < minProgress) {
                currentProgress = minProgress;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A forwarded gesture records its start point and progress, so that later moves
                // work as relative offsets.
                if (isTouchFromOut){
                    outDownX = event.getX();
                    outProgress = currentProgress;
                }
                if (seekBarLisener != null) {
                    seekBarLisener.actionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchFromOut){
                    if (getHeight()==0){
                        return true;
                    }
                    // Each forwarded move adds the x offset scaled to the track. For example, 45
                    // px on a track of 450 with a range of 10 adds 1.0.
                    currentProgress = outProgress + (event.getX() - outDownX) / (getWidth() - getHeight()) * (maxProgress - minProgress);
                    if (currentProgress > maxProgress) {
                        currentProgress = maxProgress;
                    }
                    if (currentProgress < minProgress) {
                        currentProgress = minProgress;
                    }
                }
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A forwarded gesture has already reported its last move, so UP only clears the
                // flag and sends actionUp.
                if (!isTouchFromOut) {
                    if (seekBarLisener != null) {
                        seekBarLisener.onProgressChanged(currentProgress);
                    }
                    invalidate();
                }
                isTouchFromOut =false;
                if (seekBarLisener != null) {
                    seekBarLisener.actionUp();
                }
                break;
        }
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    public interface SeekBarLisener {
        void actionDown();

        void actionUp();

        void onProgressChanged(float progress);
    }
}
