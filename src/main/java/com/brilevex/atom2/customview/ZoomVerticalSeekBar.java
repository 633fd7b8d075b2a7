/*
 * Draws a vertical version of the zoom slider with the maximum at the top. The knob centre travels
 * from height - width/2 at the minimum up to width/2 at the maximum, and the lighter fill runs
 * from the knob down to the bottom. The label is never rotated, and the listener gets only
 * progress changes. Direct touches jump to the touch Y; a gesture started with touchFromOut moves
 * by vertical drag distance, measured against the full height rather than the knob travel.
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

public class ZoomVerticalSeekBar extends View {

    private static final String TAG = "ZoomSeekBar";
    private float maxProgress = 10f;
    private float minProgress=1f;
    private float currentProgress = 1f;
    /**
     * Optional; every call site checks it for null.
     */
    private SeekBarLisener seekBarLisener;
    private Paint mPaint;
    private TextPaint mTextPaint;
    /**
     * 从屏幕外获取的事件
     */
    private boolean isTouchFromOut = false;
    /**
     * 从屏幕外获取时的Y 坐标
     */
    private float outDownY;
    /**
     * Value at the DOWN of an external gesture; each MOVE adds the scaled upward drag to it.
     */
    private float outProgress;

    public interface SeekBarLisener {
        void onProgressChanged(float progress);
    }

    /**
     * None of these setters clamps the value or notifies the listener; they only schedule a
     * redraw.
     */
    public void setCurrentProgress( float progress) {
        currentProgress = progress;
        postInvalidate();
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    public void setMinProgress(float  minProgress) {
        this.minProgress = minProgress;
        postInvalidate();
    }

    /**
     * One ninetieth of the range per call, clamped, then reported to the listener.
     */
    public void setSelectedNect() {
        currentProgress += (maxProgress - minProgress) / 90f;
        if (currentProgress > maxProgress) {
            currentProgress = maxProgress;
        }
        if (seekBarLisener!=null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    public void setSelectedLast() {
        currentProgress -= (maxProgress - minProgress) / 90f;
        if (currentProgress < minProgress) {
            currentProgress = minProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * 开始事件 由屏幕外获取
     *
     * @param motionEvent
     */
    public void touchFromOut(MotionEvent motionEvent) {
        // Starts an external gesture that moves the knob by vertical drag distance; the flag
        // clears on ACTION_UP or ACTION_CANCEL.
        isTouchFromOut = true;
        onTouchEvent(motionEvent);
    }

    public ZoomVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke is 4/50 of the width, e.g. 4 px on a 50 px wide bar.
        float stroke = getWidth() * 4 / 50;
        // Higher values sit higher up: width 50, height 500, value 5.5 in 1 to 10 gives 25 + 450 -
        // 225 = 250.
        float cicleY = getWidth() / 2 + getHeight() - getWidth() - (currentProgress-minProgress)/(maxProgress-minProgress)*(getHeight()-getWidth());

        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),getWidth() / 2,getWidth() / 2,mPaint);
        mPaint.setColor(Color.WHITE);
        // The light fill starts at the knob's top edge and reaches the bottom end.
        canvas.drawRoundRect(0, cicleY - getWidth() / 2,getWidth(),getHeight(),getWidth() / 2,getWidth() / 2,mPaint);
        float pointerRaduis = getWidth() * 3 / 50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        for (int i = 0; i < 11; i++) {
            // Eleven dots at integer-divided spacing from top to bottom: travel 450 gives 45 px
            // steps.
            float point_cy = getWidth() / 2 +(getHeight() - getWidth()) / 10 * i;
            canvas.drawCircle(getWidth() / 2,point_cy, pointerRaduis, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(stroke);
        canvas.drawCircle(getWidth()/2,cicleY,getWidth()/2-stroke,mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth()/2,cicleY,getWidth()/2-stroke-stroke/2f,mPaint);

        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        CharSequence text = "X" + decimalFormat.format(currentProgress);
        // The text box is one bar-width wide and is centred on the knob both across and along the
        // bar.
        StaticLayout layout = new StaticLayout(text,0,text.length(),mTextPaint,getWidth(), Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true,null,0);
        float textPaitX = (getWidth() - layout.getWidth()) / 2f;
        float textPaitY = cicleY - layout.getHeight()/2;

        canvas.save();
        canvas.translate(textPaitX,textPaitY);
        layout.draw(canvas);
        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isTouchFromOut) {
            float yVlue = event.getY();
            // Inverse of the onDraw mapping measured from the top: y 250 on a 50 by 500 bar gives
            // 10 - 225 / 450 * 9 = 5.5, then clamped.
            currentProgress = maxProgress - ((yVlue - getWidth() /2) / (getHeight() - getWidth()) * (maxProgress-minProgress));
            if (currentProgress > maxProgress) {
                currentProgress = maxProgress;
            }
            if (currentProgress < minProgress) {
                currentProgress = minProgress;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchFromOut) {
                    // Base point and value for the relative drag that the following MOVE events
                    // compute from.
                    outDownY = event.getY();
                    outProgress = currentProgress;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchFromOut) {
                    // Skips the move while the height is zero, which is the divisor just below.
                    if (getHeight()==0) {
                        break;
                    }
                    float y = event.getY();
                    // Dragging up increases the value, scaled by the full height: height 500 and
                    // 100 px up give 0.2, which adds 1.8 on a 1 to 10 range.
                    float dy = (outDownY - y) / (getHeight());
                    currentProgress = outProgress + dy * (maxProgress - minProgress);
                    if (currentProgress > maxProgress) {
                        currentProgress = maxProgress;
                    }
                    if (currentProgress < minProgress) {
                        currentProgress = minProgress;
                    }
                }
                // Fires on every MOVE, and on UP for direct touches; there are no down or up callbacks.
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isTouchFromOut) {
                    if (seekBarLisener != null) {
                        seekBarLisener.onProgressChanged(currentProgress);
                    }
                    invalidate();
                }
                // Reset so the next touch that is not routed through touchFromOut maps directly
                // again.
                isTouchFromOut = false;
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this view for the whole gesture.
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }
}
