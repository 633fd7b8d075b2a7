/*
 * Shows three dots in a row that turn white one by one from the left and then all reset to gray. A
 * java.util.Timer ticks on its own thread and posts each tick to the activity's UI thread, which
 * advances paintcount and redraws; onDraw reads paintcount to pick how many dots are white.
 * setUpdateUI starts the ticking and remembers the activity, setStopUpdate ends it and forgets the
 * activity, and attach and detach resume or halt it in between.
 */
package com.brilevex.kylin.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class Jumpoint extends View {

    private String TAG = "SquareProgress";
    private int width, height;
    private Paint thumbPaint;
    private Timer timer;
    private int graypointcolor = Color.GRAY;
    private int whitepointcolor = Color.WHITE;
    /**
     * Number of white dots, cycling 0, 1, 2, 3, 0; only changed on the UI thread, the same thread
     * that draws.
     */
    private int paintcount = 0;

    public Jumpoint(Context context) {
        super(context);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    //初始化view，设置画笔
    private void initView() {
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);
        // A Timer starts its own thread as soon as it is made; setUpdateUI cancels this one and
        // schedules on a fresh Timer, since a cancelled Timer cannot take new tasks.
        timer = new Timer();

    }


    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Any running timer is cancelled and a new one ticks every 300 ms after a 100 ms delay. Each
     * tick posts to the activity's UI thread, where paintcount and invalidate run. The timer
     * thread keeps going until setStopUpdate is called or the view is detached; a later attach
     * starts it again.
     */
    public void setUpdateUI(Activity context) {
        updateActivity = context;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            public void run() {
                if (context != null) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            paintcount++;
                            if (paintcount > 3) {
                                paintcount = 0;
                            }
                            invalidate();
                        }
                    });
                }
            }
        }, 100, 300);
    }

    public void setStopUpdate() {
        // Clearing the activity first keeps a later attach from restarting the timer.
        updateActivity = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Activity the ticks are posted to; non-null means updates are wanted, which
     * onAttachedToWindow checks to resume them.
     */
    private Activity updateActivity;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (updateActivity != null) {
            setUpdateUI(updateActivity);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

    @Override
    protected void onDraw(Canvas canvas) {
        //初始，灰点
        thumbPaint.setColor(graypointcolor);
        // Dots have radius height / 2 - 2 and sit on y = height / 2 + 2 at the left end, the
        // middle and the right end: width 120 and height 20 give radius 8 and centres x = 12, 60,
        // 108 at y = 12.
        canvas.drawCircle(height / 2 + 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        canvas.drawCircle(width / 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        canvas.drawCircle(width - height / 2 - 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        // White dots are painted over the gray ones from the left, one per count: 1 whitens the
        // left dot, 3 all three, and 0 leaves all gray.
        thumbPaint.setColor(whitepointcolor);
        if (paintcount == 0) {
        } else if (paintcount == 1) {
            canvas.drawCircle(height / 2 + 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        } else if (paintcount == 2) {
            canvas.drawCircle(height / 2 + 2, height / 2 + 2, height / 2 - 2, thumbPaint);
            canvas.drawCircle(width / 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        } else if (paintcount == 3) {
            canvas.drawCircle(height / 2 + 2, height / 2 + 2, height / 2 - 2, thumbPaint);
            canvas.drawCircle(width / 2, height / 2 + 2, height / 2 - 2, thumbPaint);
            canvas.drawCircle(width - height / 2 - 2, height / 2 + 2, height / 2 - 2, thumbPaint);
        }
        super.onDraw(canvas);
    }

    /**
     * EXACTLY uses the given size; AT_MOST takes the larger of the limit and padding plus minimum
     * width, so the view fills what it is offered; any other mode gives padding plus minimum
     * width.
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

}
