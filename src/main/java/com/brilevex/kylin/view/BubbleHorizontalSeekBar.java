/*
 * Draws a horizontal seek bar whose value is set by dragging: a white track, a red filled part, a
 * thumb and, while a finger is down, a bubble image with the number. All geometry is in units of
 * circleradius, a seventh of the height, shared by onDraw, drawCircle and onTouchEvent. A drag
 * maps x to a value, snaps it to a step derived from geshu and reports it to the listener on each
 * move and once on release.
 */
package com.brilevex.kylin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.kylin.R;

public class BubbleHorizontalSeekBar extends View {

    private String TAG = "SquareProgress";
    private int width, height;
    private Paint thumbPaint, linePaint;
    private Paint textPaint;

    private int redlinecolor = getContext().getResources().getColor(R.color.sp_colorOrange);
    private int whitelinecolor = Color.WHITE;
    /**
     * Height is still 0 here, so this starts at 0; onDraw recomputes it each pass and onTouchEvent
     * uses the value the last draw left.
     */
    private int circleradius = height / 7;
    //最大，最小进度值
    private int maxprogress = 100;
    private int progress = 10;
    private int minprogress = 0;
    private OnHorizontalSeekBarChangeListener onStateChangeListener;
    /**
     * Snap step for move and release, at least 1; set on each press to (max - min) / geshu, e.g.
     * range 100 with geshu 10 gives 10.
     */
    private int geshudaibiaokedu = 1;
    /**
     * True between a press and its release; onDraw shows the bubble and number only then.
     */
    private boolean drawText = false;
    private int geshu = 100;
    private Bitmap bubbleBitmap;

    public BubbleHorizontalSeekBar(Context context) {
        super(context);
        initView();
    }

    public BubbleHorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BubbleHorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    //初始化view，设置画笔
    private void initView() {
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(4);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(42f);

        bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bubble);
    }

    public BubbleHorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Clamps into [minprogress, maxprogress], e.g. 150 with max 100 becomes 100; the listener is
     * not called for this change.
     */
    public void setProgress(int prog) {
        progress = prog < minprogress ? minprogress : prog;
        progress = progress > maxprogress ? maxprogress : progress;
        invalidate();
    }

    /**
     * progress is not clamped again until the next setProgress or touch.
     */
    public void setMaxprogress(int maxprogress) {
        this.maxprogress = maxprogress;
        invalidate();
    }

    /**
     * Unlike setMaxprogress this does not redraw.
     */
    public void setMinprogress(int minprogress) {
        this.minprogress = minprogress;
    }

    public void setGeshu(int geshu) {
        this.geshu = geshu;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With r = height / 7 the track lies at y = 6r from x = 2r to width - 2r; width 700 and
        // height 140 give r = 20 and a track from 40 to 660.
        circleradius = height / 7;
        linePaint.setColor(whitelinecolor);
        canvas.drawLine(circleradius * 2, circleradius * 6, width - circleradius * 2, circleradius * 6, linePaint);
        linePaint.setColor(redlinecolor);

        // Value 50 of 0..100 on that 620-pixel track gives 310, so the red part ends at x = 350.
        float progresslen = (width - circleradius * 4) * ((progress - minprogress) * 1.0f / (maxprogress - minprogress));

        canvas.drawLine(circleradius * 2, circleradius * 6, circleradius * 2 + progresslen, circleradius * 6, linePaint);

        if (drawText) {
            progresslen = (width - circleradius * 4) * ((progress - minprogress) * 1.0f / (maxprogress - minprogress));
            float tp = progresslen + circleradius * 2;
            float by = circleradius * 2;

            // The bubble's left edge sits 2r - 5 left of the thumb centre; the number's baseline
            // is at y = 2r.
            canvas.drawBitmap(bubbleBitmap, tp - circleradius * 2 + 5, 0, null);

            // Moves the 42-pixel text left by an offset chosen from its digit count so it sits
            // roughly over the thumb: 42 for exactly 100, 24 for other values of 10 or more, 20
            // below 10.
            int tens = progress / 10;
            if (progress == 100) {
                canvas.drawText("" + progress, tp - 42, by, textPaint);
            } else {
                if (tens > 0) {
                    canvas.drawText("" + progress, tp - 24, by, textPaint);
                } else {
                    canvas.drawText("" + progress, tp - 20, by, textPaint);
                }
            }
        }
        drawCircle(canvas);

        super.onDraw(canvas);
    }

    /**
     * Paints a white disc of radius r at the value's position, then a red disc of radius r times
     * the fraction on top, so the thumb fills red from nothing at the minimum to full at the
     * maximum.
     */
    private void drawCircle(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(whitelinecolor);

        float whitecirclex = circleradius * 2 + (width - circleradius * 4) * ((progress - minprogress) * 1.0f / (maxprogress - minprogress));

        canvas.drawCircle(whitecirclex, circleradius * 6, circleradius, paint);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(redlinecolor);

        canvas.drawCircle(circleradius * 2 + (width - circleradius * 4) * ((progress - minprogress) * 1.0f / (maxprogress - minprogress)), circleradius * 6, circleradius * (((progress - minprogress) * 1.0f / (maxprogress - minprogress)) * 1.0f), paint);
    }

    /**
     * Same rule as measureWidth, applied to height and vertical padding.
     */
    private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.max(result, specSize);
            }
        }
        return result;
    }

    /**
     * EXACTLY uses the given size; AT_MOST takes the larger of the limit and padding plus minimum
     * width, so the bar fills the space offered; any other mode gives padding plus minimum width.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.max(result, specSize);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press above 5 units goes to default handling, so only a press in the band around the
        // track starts moving the value.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < circleradius * 5) {
            return super.onTouchEvent(event);
        }
        // Maps x by its fraction along the track, truncates toward zero, then clamps: on the
        // 40..660 track x = 350 gives 310 / 620 * 100 = 50, and x = 20 gives -3, clamped to 0.
        progress = minprogress + (int) (((event.getX() - circleradius * 2) * 1.0f / (width - circleradius * 4 * 1.0f)) * (maxprogress - minprogress));
        if (progress > maxprogress) {
            progress = maxprogress;
        }
        if (progress < minprogress) {
            progress = minprogress;
        }
        // Every action has already changed progress by now, but only move and release snap it,
        // redraw and notify; a press only sets the step and turns the bubble on.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //计算刻度间隔
                geshudaibiaokedu = Math.max(1, (maxprogress - minprogress) / geshu);
                drawText = true;
                if (event.getY() < circleradius * 2) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //计算前进度条跳转到的刻度
                progress = progress / geshudaibiaokedu * geshudaibiaokedu;
                if (onStateChangeListener != null) {
                    onStateChangeListener.OnMoveListener(this, progress);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                drawText = false;
                // Snapping truncates toward zero, e.g. 47 with step 10 becomes 40.
                progress = progress / geshudaibiaokedu * geshudaibiaokedu;
                invalidate();
                if (onStateChangeListener != null) {
                    onStateChangeListener.onStopTrackingTouch(this, progress);
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    //接口回调
    public interface OnHorizontalSeekBarChangeListener {
        void OnMoveListener(BubbleHorizontalSeekBar seekBar, float progressValue);

        //停止拖动事件
        void onStopTrackingTouch(BubbleHorizontalSeekBar seekBar, float progressValue);
    }

    public void setHorizontalSeekBarChangeListener(OnHorizontalSeekBarChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }
}
