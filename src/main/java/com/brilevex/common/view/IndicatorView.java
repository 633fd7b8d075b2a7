/*
 * Draws a page indicator entirely in onDraw. It shows totalPoint evenly spaced dots: the dot at
 * index currentPoint is a wider red pill, and the rest are grey circles. The setters change either
 * count and schedule a redraw.
 */
package com.brilevex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
    private int totalPoint = 5;
    private int currentPoint;
    private Paint mPaith;

    public IndicatorView(Context context) {
        super(context);
        init();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    public void setTotalPoint(int point) {
        totalPoint = point;
        // Uses postInvalidate rather than invalidate, so both setters may be called from a thread
        // other than the UI thread.
        postInvalidate();
    }

    public void setCurrentPoint(int point) {
        currentPoint = point;
        postInvalidate();
    }

    private void init() {
        mPaith = new Paint();
        mPaith.setStyle(Paint.Style.FILL);
        mPaith.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both operands are int, so the width is floor-divided before becoming a float. A width of
        // 200 with 5 points gives size 10, so each dot gets a 40-pixel slot. totalPoint must be
        // positive, or this throws ArithmeticException.
        float size = getWidth() / (totalPoint * 2 * 2);
        for (int i = 0; i < totalPoint; i++) {
            if (i == currentPoint) {
                mPaith.setColor(Color.parseColor("#E63418"));
                // This is the slot centre: for i = 2 and size 10 it is 100, so the pill spans 80
                // to 120 and is 2*size tall. A currentPoint outside 0 to totalPoint-1 leaves every
                // dot grey.
                float center = i * 4 * size + size * 2;
                canvas.drawRoundRect(center - size * 2, getHeight() / 2 - size, center + size * 2, getHeight() / 2 + size, size, size, mPaith);
            } else {
                mPaith.setColor(Color.parseColor("#cc999999"));
                canvas.drawCircle(i * 4 * size + size * 2, getHeight() / 2, size, mPaith);
            }
        }
    }
}
