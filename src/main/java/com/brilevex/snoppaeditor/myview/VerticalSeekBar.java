/*
 * Draws a vertical track with a round thumb and turns vertical touches into a progress value from
 * 0 at the bottom to maxProgress at the top. onMeasure and onSizeChanged derive the thumb
 * diameter, track length and touch scale, and onDraw places the thumb from progress. onTouchEvent
 * recomputes progress from the touch position and reports it to the optional listener.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class VerticalSeekBar extends View {

    private OnVerticalSeekBarChangeListener onStateChangeListener;
    private int width;
    private float height;
    /**
     * Touch scale denominator, set in onSizeChanged to the view height minus half the measured
     * width.
     */
    private float y;
    private float progress;
    private int thumbcolor;
    private float seekbarheight;
    private Paint paint;
    private float maxProgress = 100;// 进度条最大值

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // 自定义view时，设置滑块的颜色
    public void setThumbColor(int thumbcolor) {
        this.thumbcolor = thumbcolor;
    }

    private void init() {
        paint = new Paint();
        thumbcolor = getResources().getColor(R.color.white);
    }

    // 测量View时，根据view的尺寸设置滑块的直径，线条轨道的高度
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // width doubles as the thumb diameter, so the track begins and ends half a width inside
        // the view.
        width = getMeasuredWidth() - 1;
        height = (float) getMeasuredHeight() - 1;
        // Example: a 41x201 view gives width 40, height 200 and a 160 px track from y=20 to y=180.
        seekbarheight = height - (float) width;
    }

    // 画滑块且线
    protected void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.white_50));
        paint.setStrokeWidth(4);
        canvas.drawLine(width / 2, width / 2, width / 2, width / 2 + seekbarheight, paint);
        drawCircle(canvas);
        super.onDraw(canvas);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    // 画滑块
    private void drawCircle(Canvas canvas) {
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        // A near-zero max is reset to 100 so the division below never divides by zero.
        if (maxProgress >= -0.00001 && maxProgress <= 0.00001) {
            maxProgress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(thumbcolor);
        paint.setStrokeWidth(2);
        // Progress 0 puts the centre at the track bottom (180 in the example) and full progress at
        // the top (20); the radius is half the width minus 2.
        canvas.drawCircle(width / 2, width / 2 + seekbarheight - ((progress / maxProgress) * seekbarheight), width / 2 - 2, paint);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Relies on width already set by onMeasure; with h 201 and width 40 this gives 181.
        y = h - width / 2;
    }

    // 监听事件
    public boolean onTouchEvent(MotionEvent event) {
        // A touch at the top gives maxProgress; with y=181 and max 100, a touch at 90.5 gives 50,
        // and touches beyond the ends are clamped below.
        progress = (maxProgress - (event.getY() / y) * maxProgress);
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        if (progress < 0) {
            progress = 0;
        }
        // Only MOVE redraws; returning true keeps the later events of the gesture coming here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onStateChangeListener != null)
                    onStateChangeListener.onStartTrackingTouch();
                break;
            case MotionEvent.ACTION_UP:
                if (onStateChangeListener != null)
                    onStateChangeListener.onStopTrackingTouch(progress);
                break;
            case MotionEvent.ACTION_MOVE:
                if (onStateChangeListener != null) {
                    onStateChangeListener.OnMoveListener(progress);
                }
                invalidate();
                break;
        }
        return true;
    }

    public void setVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public interface OnVerticalSeekBarChangeListener {
        void onStopTrackingTouch(float progress);

        void onStartTrackingTouch();

        void OnMoveListener(float progress);
    }
}
