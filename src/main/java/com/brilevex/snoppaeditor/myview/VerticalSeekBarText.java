/*
 * Draws a vertical slider: a track line, a round thumb and a text label beside the thumb. Progress
 * runs from 0 at the bottom to maxProgress at the top. onMeasure stores the sizes that onDraw
 * uses, and onSizeChanged stores the touch height y. Each touch turns its Y coordinate into a
 * clamped progress, reports it to the listener (start on down, move on move, stop on up) and
 * redraws only on move. The label shows progress rounded to one decimal, or "auto" for zero when
 * zoom mode is off.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.snoppaeditor.R;

import java.math.BigDecimal;

public class VerticalSeekBarText extends View {

    /**
     * When true, the track and thumb sit at the right edge and the label starts near the left
     * edge; otherwise the track is at the left with the label to its right.
     */
    private boolean textShowLeft;
    private OnVerticalSeekBarChangeListener onStateChangeListener;
    private float progress;
    private float maxProgress = 100;
    //传入的宽高
    private int width;
    private float height;
    private Paint paint;

    private int leftpading, leftpadingtext;
    // 滑块圆的半径
    private int radius;
    // 滑块圆的颜色
    private int thumbcolor;
    // 触摸换算用的有效高度
    private float y;

    private String showText="0.0";
    /**
     * When true, a rounded progress of zero is shown as a number instead of "auto".
     */
    private boolean isZoom;
    private float seekbarheight;

    public VerticalSeekBarText(Context context) {
        super(context);
        init();
    }


    public VerticalSeekBarText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBarText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setTextShowLeft(boolean textShowLeft) {
        this.textShowLeft = textShowLeft;
        postInvalidate();
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * Converts the paddings and thumb radius from dp to pixels once, so every drawing step uses
     * the same pixel sizes.
     */
    private void init() {
        paint = new Paint();
        leftpading = dip2px(15);
        leftpadingtext = dip2px(6);
        radius = dip2px(10);

        thumbcolor = getResources().getColor(R.color.white);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // seekbarheight leaves one radius free at the top and at the bottom, so the thumb circle
        // stays inside the view at both ends of the range.
        width = getMeasuredWidth() - 1;
        height = getMeasuredHeight() - 1;
        seekbarheight=height-radius*2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.white_50));
        paint.setStrokeWidth(dip2px(2));
        if (textShowLeft) {
            canvas.drawLine(width - leftpading - radius, radius, width - leftpading - radius, height - radius, paint);

        } else {
            canvas.drawLine(leftpading + radius, radius, leftpading + radius, height - radius, paint);

        }
        // Progress is clamped here as well, because setProgress stores values without checking
        // them.
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        // A near-zero maximum becomes 100, so the division in thumbY never divides by zero.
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
        paint.setTextSize(36);
        // Rounds half up to one decimal: 12.34 becomes 12.3 and 0.04 becomes 0.0, so any value
        // below 0.05 counts as zero in the check below.
        float showprogresstext=(new BigDecimal(progress).setScale(1,  BigDecimal.ROUND_HALF_UP)).floatValue();

        if (isZoom){
            showText=showprogresstext+"";
        }else {
            if (showprogresstext!=0){
                showText=showprogresstext+"";
            }else {
                showText="auto";
            }
        }

        // Maps progress onto the track. With radius 30 and seekbarheight 539, progress 0 gives 569
        // (bottom), 100 of 100 gives 30 (top) and 50 gives 299.5.
        float thumbY = radius + seekbarheight - progress / maxProgress * seekbarheight;
        if (textShowLeft) {
            // The text baseline sits half a radius below the thumb centre, which roughly centres
            // the label on the thumb.
            canvas.drawText(showText, radius, thumbY + radius/2, paint);
            canvas.drawCircle(width - (leftpading + radius), thumbY, radius, paint);


        } else {
            canvas.drawText(showText,leftpading + radius*2 + leftpadingtext, thumbY + radius/2, paint);
            canvas.drawCircle(leftpading + radius, thumbY, radius, paint);

        }

        super.onDraw(canvas);
    }

    /**
     * dip转换Px
     */
    private int dip2px(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 15 dp at density 2.75 is 41.25, and plus 0.5 it
        // truncates to 41.
        return (int) (dip * density + 0.5f);
    }

    public void setZoom(boolean zoom) {
        isZoom = zoom;
        postInvalidate();
    }

    /**
     * Sets zoom mode and progress together, so the label rule and the value change in the same
     * redraw.
     */
    public void setProgress(float progress, boolean iszoom) {
        this.isZoom=iszoom;
        this.progress = progress;
        postInvalidate();
    }


    public float getProgress() {
        return progress;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        y = h - width / 2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Y of 0 gives maxProgress and Y equal to y gives 0. For example, with max 100, y 500 and
        // Y 125, progress is 75. Values outside that range are clamped just below.
        progress = maxProgress - event.getY() / y * maxProgress;
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        if (progress < 0) {
            progress = 0;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null != onStateChangeListener) {
                    onStateChangeListener.onStartTrackingTouch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != onStateChangeListener) {
                    onStateChangeListener.OnMoveListener(progress);

                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (null != onStateChangeListener) {
                    onStateChangeListener.onStopTrackingTouch(progress);
                }
                break;

            default:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view, so
        // move and up events arrive after down.
        return true;
    }

    public void setVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Progress values passed to these callbacks are already clamped to 0..maxProgress.
     */
    public interface OnVerticalSeekBarChangeListener {
        public void OnMoveListener(float progress);

        public void onStartTrackingTouch();

        public void onStopTrackingTouch(float progress);
    }


}
