/*
 * Draws a thick arc spanning currentDegree degrees, shaded by a sweep gradient, with a gray radial
 * line at each end. isHozon picks where the arc is centred: true puts it at the top of the circle,
 * false at the right. onMeasure fixes a square size and the arc bounds that onDraw reads, and both
 * setters trigger a redraw.
 */
package com.brilevex.kylin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private int[] doughnutColors = new int[]{Color
            .parseColor("#563734"), Color.parseColor("#d3351c"), Color.parseColor("#563734")};
    //画笔
    private Paint paint;
    private static final int strokeWidth = 60;
    private int currentDegree = 180;
    private RectF oval;
    private boolean isHozon = true; // true fornt  ,false   back
    private int width;
    private int height;
    private int circleWidth;

    public void setCurrentDegree(int currentDegree) {
        this.currentDegree = currentDegree;
        invalidate();
    }

    public void setHozon(boolean hozon) {
        isHozon = hozon;
        invalidate();
    }

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#d3351c"));
        oval = new RectF();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the raw spec sizes whatever their mode and keeps the smaller, so the view is
        // square: 400 by 300 gives 300 by 300.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        if (width >= height) {
            circleWidth = height;
        } else {
            circleWidth = width;
        }
        setMeasuredDimension(circleWidth, circleWidth);
        // The 30-pixel inset is half the 60-pixel stroke, so the stroke's outer edge touches the
        // view's edge.
        oval.left = 30;
        oval.top = 30;
        oval.right = circleWidth - 30;
        oval.bottom = circleWidth - 30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With null positions the three colours spread evenly clockwise from 3 o'clock, so the
        // dark colour sits at 0° and 360° and the red at 180°.
        paint.setShader(new SweepGradient(circleWidth / 2, circleWidth / 2, doughnutColors, null));
        if (isHozon) {
            // A negative sweep runs counter-clockwise, upward on screen, so starting at -(180 - d)
            // / 2 centres the arc on -90°: d = 90 spans -45° to -135°. Integer division drops half
            // degrees when d is odd.
            canvas.drawArc(oval, -(180 - currentDegree) / 2, -currentDegree, false, paint);
        } else {
            // Runs from d / 2 back to -d / 2, centring the arc on 0°.
            canvas.drawArc(oval, currentDegree / 2, -currentDegree, false, paint);
        }
        Paint paint1 = new Paint();
        paint1.setColor(Color.parseColor("#999999"));
        paint1.setStrokeWidth(3);
        paint1.setAntiAlias(true);
        int startX;
        int startY;
        int endX;
        int endY;
        int startXIn;
        int startYIn;
        int endXIn;
        int endYIn;
        if (isHozon) {
            // Each line runs along a radius from the view's edge, circleWidth / 2 out, in to
            // radius circleWidth / 4, using 3.14 for pi; this one sits at the arc's far end, -135°
            // for d = 90.
            startX = (int) (circleWidth / 2 + (circleWidth / 2) * Math.cos(-(currentDegree + (180 - currentDegree) / 2) * 3.14 / 180));
            startY = (int) (circleWidth / 2 + (circleWidth / 2) * Math.sin(-(currentDegree + (180 - currentDegree) / 2) * 3.14 / 180));
            startXIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.cos(-(currentDegree + (180 - currentDegree) / 2) * 3.14 / 180));
            startYIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.sin(-(currentDegree + (180 - currentDegree) / 2) * 3.14 / 180));
            canvas.drawLine(startX, startY, startXIn, startYIn, paint1);

            // At the arc's start angle, -45° for d = 90.
            endX = (int) (circleWidth / 2 + (circleWidth / 2) * Math.cos(-(180 - currentDegree) / 2 * 3.14 / 180));
            endY = (int) (circleWidth / 2 + (circleWidth / 2) * Math.sin(-(180 - currentDegree) / 2 * 3.14 / 180));
            endXIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.cos(-(180 - currentDegree) / 2 * 3.14 / 180));
            endYIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.sin(-(180 - currentDegree) / 2 * 3.14 / 180));
            canvas.drawLine(endX, endY, endXIn, endYIn, paint1);
        } else {
            // Lines at the two arc ends, -d / 2 and d / 2.
            startX = (int) (circleWidth / 2 + (circleWidth / 2) * Math.cos(-currentDegree / 2 * 3.14 / 180));
            startY = (int) (circleWidth / 2 + (circleWidth / 2) * Math.sin(-currentDegree / 2 * 3.14 / 180));
            startXIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.cos(-currentDegree / 2 * 3.14 / 180));
            startYIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.sin(-currentDegree / 2 * 3.14 / 180));
            canvas.drawLine(startX, startY, startXIn, startYIn, paint1);

            endX = (int) (circleWidth / 2 + (circleWidth / 2) * Math.cos(currentDegree / 2 * 3.14 / 180));
            endY = (int) (circleWidth / 2 + (circleWidth / 2) * Math.sin(currentDegree / 2 * 3.14 / 180));
            endXIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.cos(currentDegree / 2 * 3.14 / 180));
            endYIn = (int) (circleWidth / 2 + (circleWidth / 4) * Math.sin(currentDegree / 2 * 3.14 / 180));
            canvas.drawLine(endX, endY, endXIn, endYIn, paint1);
        }
    }
}
