/*
 * A vertical slider view that draws a rounded track, eleven tick dots and a circular knob labelled
 * "F" plus the value to one decimal. The value lives in currentProgress and is kept within
 * minProgress..maxProgress. onDraw maps it linearly, placing minProgress near the bottom and
 * maxProgress near the top. It changes through setCurrentProgress, the one-percent steps
 * setSelectedNect and setSelectedLast, direct touches mapped from the finger's y, or relative
 * drags fed in from another view through touchFromOut. The steps and touch moves report the new
 * value to the registered SeekBarLisener, while setCurrentProgress only redraws.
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

public class FoucingVerticalSeekBar extends View {

    private Paint mPaint;
    private TextPaint mTextPaint;

    /**
     * The range defaults to 0..10. onDraw divides by maxProgress - minProgress, so the two must
     * differ.
     */
    private float maxProgress = 10;
    private float minProgress = 0;
    private float currentProgress = 0;
    private boolean isTouchFromOut = false;
    /**
     * The value and finger y captured at ACTION_DOWN of an outside gesture; each later move is
     * measured from this pair.
     */
    private float outProgress;
    private float outDownY;


    public FoucingVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Clamps to the range, checking max first and then min, so if min exceeds max the result is
     * minProgress. Unlike the step methods and touch handling, it does not call the listener.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;

        if (this.currentProgress > maxProgress) {
            this.currentProgress = maxProgress;
        }

        if (this.currentProgress < minProgress) {
            this.currentProgress = minProgress;
        }

        postInvalidate();
    }

    /**
     * Only zero is replaced, by 10. The current value is not re-clamped against the new limit.
     */
    public void setMaxProgress(float maxProgress) {

        if (maxProgress == 0) {
            maxProgress = 10;
        }

        this.maxProgress = maxProgress;
        postInvalidate();
    }

    public void setMinProgress(float minProgress) {
        this.minProgress = minProgress;
        postInvalidate();
    }

    /**
     * Each call adds one hundredth of the range: 0..10 gives +0.1, so 5.0 becomes 5.1. Only the
     * upper limit is checked here, and the listener is called even when the value was already at
     * maxProgress.
     */
    public void setSelectedNect() {

        currentProgress = currentProgress + (maxProgress - minProgress) / 100;

        if (this.currentProgress > maxProgress) {
            this.currentProgress = maxProgress;
        }

        if (seekBarLisener!=null){
            seekBarLisener.onProgressChanged(currentProgress);
        }

        postInvalidate();

    }

    /**
     * Subtracts one hundredth of the range, clamps only at minProgress, then notifies and redraws.
     */
    public void setSelectedLast() {

        currentProgress = currentProgress - (maxProgress - minProgress) / 100;

        if (this.currentProgress < minProgress) {
            this.currentProgress = minProgress;
        }

        if (seekBarLisener!=null){
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * Lets a gesture on another view drive this bar. The flag switches onTouchEvent to relative
     * dragging and is cleared only on ACTION_UP or ACTION_CANCEL.
     */
    public void touchFromOut(MotionEvent e) {

        // The flag must be set before dispatching so onTouchEvent skips its absolute y mapping.
        // Only differences between the event's y values are used, scaled by this view's height.
        isTouchFromOut = true;
        onTouchEvent(e);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        // Text is drawn at 40 px, fake bold, in the same red as the knob ring.
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);

    }

    /**
     * The top and bottom half-widths of the view are caps, so the usable track runs from y =
     * width/2 (maxProgress) to y = height - width/2 (minProgress), a span of height - width.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // trackEnd-TrackStart = getHeight()-getWidth()

        float trackStart = getWidth() / 2 + getHeight() - getWidth();

        // With width 50, height 550 and range 0..10, trackStart is 525, and a value of 5 puts the
        // knob centre at 525 - 0.5 * 500 = 275.
        float currentTrillY = trackStart - (currentProgress - minProgress) / (maxProgress - minProgress) * (getHeight() - getWidth());


        //滑轨
        float strk = getWidth() * 4 / 50;


        // One Paint is reused for every shape, so its color and style are reset before each group.
        // The grey capsule over the whole view is the empty track.
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        // A white capsule from half a width above the knob centre down to the bottom marks the
        // filled part, from minProgress up to the value.
        canvas.drawRoundRect(0, currentTrillY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);


        // Like strk above, this is computed in integer arithmetic before becoming a float, so it
        // truncates: width 50 gives strk 4 and dot radius 3.
        float kedu = getWidth() * 3 / 50;
        //刻度
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // Eleven dots spaced by (height - width) / 10, also integer-divided. Width 50 and height
        // 550 give centres at 25, 75, ... 525, matching the track ends.
        for (int i = 0; i < 11; i++) {
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10 * i, kedu, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strk);

        // A red ring of radius width/2 - strk with stroke strk, then a slightly smaller white
        // disc. For width 50 the radii are 21 and 19.
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk - strk / 2, mPaint);

        // One decimal with at least one integer digit, so 5 shows as "F5.0".
        DecimalFormat df = new DecimalFormat("##0.0");
        CharSequence progressText = "F" + df.format(currentProgress);

        // The layout width equals the view width, so dx is zero and ALIGN_CENTER does the
        // horizontal centring. dy centres the text block vertically on the knob.
        StaticLayout staticLayout = new StaticLayout(progressText, 0,
                progressText.length(), mTextPaint, getWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = staticLayout.getWidth();
        float dx = (getWidth() - textWidth) / 2;
        float dy = currentTrillY -  staticLayout.getHeight() / 2;

        // save and restore keep the translation from leaking into later draws on the same canvas.
        canvas.save();
        canvas.translate(dx, dy);

        staticLayout.draw(canvas);

        canvas.restore();


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isTouchFromOut) {
            // Absolute mode: the finger's y becomes the value. With width 50, height 550 and range
            // 0..10, y 275 gives 10 - 0.5 * 10 = 5. This runs for every action, but the listener
            // is only called on ACTION_MOVE and ACTION_UP.
            currentProgress = (maxProgress - (((event.getY() - getWidth() / 2) / (getHeight() - getWidth())) * (maxProgress - minProgress)));

            if (this.currentProgress > maxProgress) {
                this.currentProgress = maxProgress;
            }

            if (this.currentProgress < minProgress) {
                this.currentProgress = minProgress;
            }

        }


        // Every action returns true, so this view keeps receiving the rest of a gesture once
        // ACTION_DOWN is accepted.
        switch (event.getAction()) {


            // In absolute mode a press only redraws the moved knob without notifying. In relative
            // mode it records the starting value and y.
            case MotionEvent.ACTION_DOWN:
                if (isTouchFromOut) {
                    outDownY = event.getY();
                    outProgress = currentProgress;
                } else {
                    invalidate();
                }

                break;


            case MotionEvent.ACTION_MOVE:

                if (isTouchFromOut) {
                    // A zero height would make the division below give an infinite or NaN value.
                    if (getHeight() == 0) {
                        return true;
                    }
                    // Moving up raises the value, and a drag of the whole view height covers the
                    // whole range. With height 550, range 0..10, a start of 3 at y 400 and the
                    // finger now at y 290, the result is 3 + 110 / 550 * 10 = 5.
                    currentProgress = (outProgress + (outDownY - event.getY()) / getHeight() * (maxProgress - minProgress));
                    if (this.currentProgress > maxProgress) {
                        this.currentProgress = maxProgress;
                    }

                    if (this.currentProgress < minProgress) {
                        this.currentProgress = minProgress;
                    }

                }

                // Reached in both modes, so every move reports the current value.
                if (seekBarLisener!=null){
                    seekBarLisener.onProgressChanged(currentProgress);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // In relative mode, release only ends the outside gesture; the last move has
                // already reported and redrawn.
                if (!isTouchFromOut) {
                    if (seekBarLisener != null) {
                        seekBarLisener.onProgressChanged(currentProgress);
                    }
                    invalidate();
                }
                isTouchFromOut = false;

                break;
            // Cancel reports nothing and does not redraw, even though in absolute mode the value
            // was already changed from this event's y above.
            case MotionEvent.ACTION_CANCEL:
                isTouchFromOut = false;

                break;


        }

        return true;

    }

    /**
     * A single callback that receives the clamped value after a change.
     */
    public interface SeekBarLisener {
        public void onProgressChanged( float progress);
    }

    /**
     * Null until set; every call site checks for null before notifying.
     */
    private SeekBarLisener seekBarLisener;

    /**
     * Passing null stops notifications.
     */
    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }
}
