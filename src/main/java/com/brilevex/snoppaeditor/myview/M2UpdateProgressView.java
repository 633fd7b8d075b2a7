/*
 * Draws a circular update indicator: a 30 dp icon, a translucent white ring, and an orange arc
 * whose sweep follows a progress value from 0 to 100. initData decodes the icon resource and
 * rescales it to 30 dp square. onDetachedFromWindow recycles that bitmap, and onAttachedToWindow
 * rebuilds it when it is null or recycled, so drawing after a reattach has a usable bitmap. onDraw
 * paints icon, ring and arc in that order.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class M2UpdateProgressView extends View {
    private int mProgress = 0;

    private Bitmap batteryOutSide;

    private Paint mPaint;

    public M2UpdateProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (batteryOutSide == null || batteryOutSide.isRecycled()) {
            initData();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The icon is recycled here and made again in onAttachedToWindow if the view is
        // reattached.
        if(batteryOutSide != null && !batteryOutSide.isRecycled()){
            batteryOutSide.recycle();
        }
    }

    public M2UpdateProgressView(Context context) {
        this(context, null);
        initData();
    }

    public M2UpdateProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initData();
    }

    private void initData() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        //初始中间白色图片
        batteryOutSide = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_update);
        int oldW = batteryOutSide.getWidth();
        int oldH = batteryOutSide.getHeight();
        int newW = dip2px(30);
        int newH = dip2px(30);

        Matrix matrix = new Matrix();
        // 确定缩放比例
        float xScale = ((float) newW) / oldW;
        float yScale = ((float) newH) / oldH;
        matrix.postScale(xScale, yScale);
        // The scale factors map the icon's own size onto newW by newH, so a source of any size
        // ends up 30 dp square; the last argument turns on filtering while scaling.
        batteryOutSide = Bitmap.createBitmap(batteryOutSide, 0, 0, oldW, oldH, matrix, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the width serves as both center coordinates, so the ring is centered only when the
        // view is square.
        int width = getWidth() / 2;
        //画内部图片
        drawCenterBitmap(canvas);
        //画外部圆环
        drawOuterCircle(canvas, width, width);
        // 画进度

        drawProgress(canvas);

    }

    /**
     * 画内部图片
     */
    private void drawCenterBitmap(Canvas canvas) {
        // The offset is half the gap between 40 dp and 30 dp, which is 5 dp on each axis,
        // centering the icon inside a 40 dp box at the top-left.
        int oneDp = dip2px(40);
        int maxDp = dip2px(30);
        int start = oneDp / 2 - maxDp / 2;
        canvas.drawBitmap(batteryOutSide, start, start, mPaint);

    }

    /**
     * 画外部圆环
     */
    private void drawOuterCircle(Canvas canvas, int cX, int cY) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.white_50));
        mPaint.setStrokeWidth(dip2px(4));
        canvas.drawCircle(cX, cY, getWidth() / 2 - dip2px(4), mPaint);
    }

    /**
     * 画进度 跟随进度移动的
     */
    private void drawProgress(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.orange));
        mPaint.setStrokeWidth(dip2px(4));
        mPaint.setStyle(Paint.Style.STROKE);
        //椭圆区域
        RectF rectF = new RectF(dip2px(4), dip2px(4), getWidth() - dip2px(4), getWidth() - dip2px(4));
        // Starting at -90 puts zero at the top, and the sweep grows clockwise by 3.6 degrees per
        // unit, so progress 25 draws a 90 degree arc.
        canvas.drawArc(rectF, -90, (float) (mProgress * 360.0 / 100), false, mPaint);
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    /**
     * Values outside 0 to 100 are clamped; postInvalidate lets this be called from a thread other
     * than the UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.mProgress = progress;
        postInvalidate();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 30 dp at density 2.75 gives
     * 82.5 + 0.5 = 83.
     */
    public int dip2px(int dip) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        int px = (int) (dip * scale + 0.5f);
        return px;
    }

}
