/*
 * Draws a horizontal pill-shaped zoom slider whose value runs from minProgress to maxProgress (1
 * to 10 by default). It shows eleven evenly spaced dots, a lighter fill up to the knob, and a
 * ringed knob labeled "X" with one decimal. The value changes in three ways: a direct touch jumps
 * to the touch X, a gesture started with touchFromOut moves by drag distance from its DOWN point,
 * and setSelectedNect or setSelectedLast step by one ninetieth of the range. The knob centre
 * travels from height/2 to width - height/2, so the circle stays inside the rounded ends.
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

public class ZoomLevelSeekBar extends View {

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
     * 从屏幕外获取时的X 坐标
     */
    private float outDownX;
    /**
     * Value at the DOWN of an external gesture; each MOVE adds the drag offset to this base rather
     * than to the current value.
     */
    private float outProgress;
    /**
     * 当前的旋转角度
     */
    private int currentDegress = 0;

    /**
     * Only the label is rotated, by the negative of this many degrees around the knob centre; the
     * bar itself is drawn unrotated.
     */
    public void setCurrentDegress(int degress) {
        currentDegress = degress;
        postInvalidate();
    }

    public interface SeekBarLisener {
        void onProgressChanged(float progress);

        void actionDown();

        void actionUp();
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

    public void setSelectedNect() {
        // One ninetieth of the range per call, so 1 to 10 moves 0.1 each time and 90 calls cross
        // the range; clamped, then reported.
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
        // Starts an external gesture: the knob then moves by drag distance from the DOWN point
        // instead of jumping to the touch X. The flag clears on ACTION_UP or ACTION_CANCEL.
        isTouchFromOut = true;
        onTouchEvent(motionEvent);
    }

    public ZoomLevelSeekBar(Context context) {
        super(context);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // Maps the value onto the knob's travel: width 500, height 50, value 5.5 in 1 to 10 gives
        // 25 + 0.5 * 450 = 250.
        float cicleX = getHeight() / 2 + (currentProgress - minProgress) / (maxProgress - minProgress) * (getWidth() - getHeight());
        float stroke = getHeight() * 4 / 50;
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),getHeight() / 2,getHeight() / 2,mPaint);
        mPaint.setColor(Color.WHITE);
        // The light fill ends at the knob's right edge, cicleX + height/2, so the knob sits inside
        // it.
        canvas.drawRoundRect(0,0,cicleX + getHeight() / 2,getHeight(),getHeight() / 2,getHeight() / 2,mPaint);
        float pointerRaduis = getHeight() * 3 / 50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        for (int i = 0; i < 11; i++) {
            // Spacing uses integer division: travel 450 gives 45 px steps, from x 25 to 475 across
            // 11 dots.
            float point_cx = getHeight() / 2 + (getWidth() - getHeight()) / 10 * i;
            canvas.drawCircle(point_cx,getHeight() / 2, pointerRaduis, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(stroke);
        // The ring's radius leaves one stroke inside the bar height; stroke is 4/50 of the height,
        // e.g. 4 px at height 50. The white disc below is half a stroke smaller again.
        canvas.drawCircle(cicleX,getHeight() / 2,getHeight() / 2 - stroke,mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cicleX,getHeight() / 2,getHeight() / 2 - stroke - stroke / 2f,mPaint);

        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        CharSequence text = "X" + decimalFormat.format(currentProgress);
        // The text is laid out centered in a box one bar-height wide, then shifted so that box
        // centres on the knob in both directions.
        StaticLayout layout = new StaticLayout(text,0,text.length(),mTextPaint,getHeight(), Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true,null,0);
        float textPaitX = cicleX - layout.getWidth() / 2;
        float textPaitY = (getHeight() - layout.getHeight())/ 2;
        // Save and restore keep the rotation and translation from affecting anything drawn later.
        canvas.save();
        canvas.rotate(-currentDegress,cicleX,getHeight() / 2);
        canvas.translate(textPaitX,textPaitY);
        layout.draw(canvas);
        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Direct touches remap the value on every event, DOWN included, using the inverse of the
        // onDraw mapping: x 250 on a 500 by 50 bar gives 1 + 225 / 450 * 9 = 5.5, then clamped to
        // the range.
        if (!isTouchFromOut) {
            float xVlue = event.getX();
            currentProgress = minProgress + ((xVlue - getHeight() /2) / (getWidth() - getHeight()) * (maxProgress-minProgress));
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
                    outDownX = event.getX();
                    outProgress = currentProgress;
                }
                if (seekBarLisener != null) {
                    seekBarLisener.actionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchFromOut) {
                    // Skips a move that arrives while the view has zero height, before it has been
                    // laid out.
                    if (getHeight()==0) {
                        break;
                    }
                    float x = event.getX();
                    // Drag as a fraction of knob travel: travel 450 and a 90 px drag give 0.2,
                    // which adds 1.8 on a 1 to 10 range.
                    float dx = (x - outDownX) / (getWidth() - getHeight());
                    currentProgress = outProgress + dx * (maxProgress - minProgress);
                    if (currentProgress > maxProgress) {
                        currentProgress = maxProgress;
                    }
                    if (currentProgress < minProgress) {
                        currentProgress = minProgress;
                    }
                }
                // onProgressChanged fires on MOVE, and on UP for direct touches; DOWN and UP are
                // also reported through actionDown and actionUp.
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

                if (seekBarLisener != null) {
                    seekBarLisener.actionUp();
                }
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
