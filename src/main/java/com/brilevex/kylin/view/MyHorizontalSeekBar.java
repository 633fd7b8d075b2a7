package com.brilevex.kylin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilevex.kylin.R;

/**
 * Horizontal slider between minprogress and maxprogress, snapping to (max - min) / geshu steps.
 * Shows its value above the thumb while drawText is on; reports moves and the final value.
 */
public class MyHorizontalSeekBar extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxprogress = 100;
    private int minprogress = 0;
    private int progress = 0;
    private int geshu = 100;
    private boolean drawText = true;
    private OnHorizontalSeekBarChangeListener onStateChangeListener;

    public MyHorizontalSeekBar(Context context) {
        this(context, null);
    }

    public MyHorizontalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStrokeWidth(4);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32f);
    }

    public void setProgress(int prog) {
        progress = Math.max(minprogress, Math.min(maxprogress, prog));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMaxprogress(int maxprogress) {
        this.maxprogress = maxprogress;
        invalidate();
    }

    public void setMinprogress(int minprogress) {
        this.minprogress = minprogress;
        invalidate();
    }

    public void setGeshu(int geshu) {
        this.geshu = geshu;
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
        invalidate();
    }

    private float fraction() {
        return maxprogress == minprogress ? 0 : (progress - minprogress) * 1f / (maxprogress - minprogress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = getHeight() / 4f, y = getHeight() * 3 / 4f;
        float x = pad + (getWidth() - 2 * pad) * fraction();
        linePaint.setColor(Color.WHITE);
        canvas.drawLine(pad, y, getWidth() - pad, y, linePaint);
        linePaint.setColor(getResources().getColor(R.color.sp_colorOrange));
        canvas.drawLine(pad, y, x, y, linePaint);
        canvas.drawCircle(x, y, pad / 2, linePaint);
        if (drawText) canvas.drawText(String.valueOf(progress), x - pad / 2, y - pad, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pad = getHeight() / 4f;
        float width = getWidth() - 2 * pad;
        int value = minprogress + Math.round((event.getX() - pad) / (width <= 0 ? 1 : width) * (maxprogress - minprogress));
        int step = Math.max(1, (maxprogress - minprogress) / Math.max(1, geshu));
        value = minprogress + Math.round((value - minprogress) * 1f / step) * step;
        progress = Math.max(minprogress, Math.min(maxprogress, value));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (onStateChangeListener != null) onStateChangeListener.OnMoveListener(progress);
                break;
            case MotionEvent.ACTION_UP:
                if (onStateChangeListener != null) onStateChangeListener.onStopTrackingTouch(progress);
                break;
        }
        invalidate();
        return true;
    }

    public interface OnHorizontalSeekBarChangeListener {
        void OnMoveListener(float progress);

        void onStopTrackingTouch(float progress);
    }

    public void setHorizontalSeekBarChangeListener(OnHorizontalSeekBarChangeListener listener) {
        this.onStateChangeListener = listener;
    }
}
