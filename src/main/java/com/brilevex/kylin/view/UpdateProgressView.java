/*
 * Draws a circular update-progress indicator made of a small icon, a translucent ring and an
 * orange arc whose sweep follows a progress value from 0 to 100. initData decodes the icon and
 * scales it to 30 dp once, at construction. onDraw then paints the icon, the ring and the arc in
 * that order, so the arc sits on top of the ring. setProgress clamps the value and calls
 * postInvalidate, so the next draw shows the new value even when it is called off the UI thread.
 * One shared mPaint is reconfigured by each draw step before use.
 */
package com.brilevex.kylin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.kylin.R;

public class UpdateProgressView extends View {
    private Bitmap batteryOutSide;
    private Paint mPaint;
    private int mProgress = 0;//进度0-100

    public UpdateProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initData();
    }

    public UpdateProgressView(Context context) {
        this(context, null);

        initData();
    }

    public UpdateProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        initData();
    }

    private void initData() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        batteryOutSide = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_update);

        int width = batteryOutSide.getWidth();
        int height = batteryOutSide.getHeight();
        int newWidth = dip2px(30);
        int newHeight = dip2px(30);

        float scaleW = ((float) newWidth) / width;
        float scaleH = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        // The matrix scales each axis separately, so the icon always ends up 30 dp square whatever
        // the source's aspect ratio; for example, a 60x90 source at density 2 gets scales 1.0 and
        // about 0.667 and becomes 60x60 px.
        batteryOutSide = Bitmap.createBitmap(batteryOutSide, 0, 0, width, height, matrix, true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cX = getWidth() / 2;
        // The centre's y equals its x, so the ring is only centred when the view is square.
        int cY = cX;

        drawCenterBitmap(canvas);

        drawOuterCircle(canvas, cX, cY);

        drawProgress(canvas);
    }

    private void drawCenterBitmap(Canvas canvas) {
        int left = 0;
        int top = 0;

        int imageSize = dip2px(30);
        int imageSize2 = dip2px(40);

        // The 30 dp icon is centred in a 40 dp box at the view's top-left corner; at density 2
        // that gives (80 - 60) / 2 = 10 px from the left and top.
        left = imageSize2 / 2 - imageSize / 2;
        top = imageSize2 / 2 - imageSize / 2;


        canvas.drawBitmap(batteryOutSide, left, top, mPaint);
    }

    private void drawOuterCircle(Canvas canvas, int cX, int cY) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.white_50));
        mPaint.setStrokeWidth(dip2px(4));

        // The radius is half the width minus the 4 dp stroke; a stroke straddles its path, so the
        // ring's outer edge sits 2 dp inside the view.
        canvas.drawCircle(cX, cY, getWidth() / 2 - dip2px(4), mPaint);
    }

    private void drawProgress(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.orange));
        mPaint.setStrokeWidth(dip2px(4));
        mPaint.setStyle(Paint.Style.STROKE);

        // The oval is inset 4 dp on each side, so the arc runs along the same circle as the ring
        // drawn before it.
        RectF rectF = new RectF(dip2px(4), dip2px(4), UpdateProgressView.this.getWidth() - dip2px(4),
                UpdateProgressView.this.getWidth() - dip2px(4));
        float startAngle = -90;
        // Starting at -90 puts zero at twelve o'clock; progress 25 gives a sweep of 90 degrees
        // clockwise.
        float sweepAngle = (float) (mProgress * 360.00 / 100);

        canvas.drawArc(rectF, startAngle, sweepAngle, false, mPaint);

    }

    public synchronized int getProgress() {
        return mProgress;
    }

    /**
     * Out-of-range input is clamped rather than rejected: -5 is stored as 0 and 150 as 100.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        this.mProgress = progress;
        postInvalidate();
    }

    public int dip2px(int dpValue) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; 30 dp at density 2.75 is 82.5
        // and becomes 83.
        return (int) (dpValue * scale + 0.5f);
    }
}
