/*
 * Draws a battery indicator over a bitmap icon. The view sizes itself to the bitmap and always
 * draws it. When connected and the level is nonzero, it adds a vertical rounded gauge whose filled
 * height follows CurentProgress out of MaxProgress, colored by level band. setConnect starts an
 * endless fade animation while disconnected, during which only the icon shows, and stops it when
 * connected. setCurentProgress clamps its input, and both setters request a redraw with
 * postInvalidate.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.brilevex.atom2.R;

public class YuntaiBatteryView extends View {

    private int MaxProgress = 100;
    private int CurentProgress = 0;
    /**
     * Levels below this use the low color; 20 to 49 use the middle color; 50 and above use the
     * third.
     */
    private int chagecolorProgress = 20;
    private Paint batteryPaint;
    private Bitmap bitmap;
    private int justPrecent;
    private boolean isConnect;
    /**
     * Exists only while disconnected; setConnect(true) cancels it and sets it back to null.
     */
    AlphaAnimation alphaAnimation;

    public YuntaiBatteryView(Context context) {
        super(context);
        initView();
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Connected: cancel and drop the animation so the icon stays fully opaque. Disconnected: clear
     * any attached animation, then reuse or create a 0-to-1 alpha animation. It runs 500 ms per
     * pass and repeats in reverse forever, so the icon fades in and out.
     */
    public void setConnect(boolean connect) {
        isConnect = connect;
        if (isConnect) {
            if (alphaAnimation!=null) {
                alphaAnimation.cancel();
            }
            alphaAnimation = null;
            clearAnimation();
        } else {
            clearAnimation();
            if (alphaAnimation == null) {
                alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                alphaAnimation.cancel();
            }
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
        postInvalidate();
    }

    public int getMaxProgress() {
        return MaxProgress;
    }

    /**
     * No redraw; the new maximum is used at the next draw as the divisor of the fill fraction.
     */
    public void setMaxProgress(int maxProgress) {
        MaxProgress = maxProgress;
    }

    public int getCurentProgress() {
        return CurentProgress;
    }

    /**
     * Clamps against 100 rather than MaxProgress, and turns any nonzero value below 5 into 5,
     * negatives included: -3 becomes 5 and 2 becomes 5. Only exactly 0 stays 0, and onDraw then
     * hides the gauge.
     */
    public void setCurentProgress(int curentProgress) {
        CurentProgress = curentProgress;
        if (curentProgress>100) {
            CurentProgress = 100;
        }

        if (curentProgress < 5) {
            if(curentProgress != 0){
                CurentProgress = 5;
            }
        }
        postInvalidate();
    }

    private void initView() {
        batteryPaint = new Paint();
        batteryPaint.setAntiAlias(true);//抗锯齿
        batteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Decoded once here; onMeasure and onDraw decode again only if it is still null.
        bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_bluetooth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_bluetooth);
        }
        // Measured size is the bitmap's pixel size regardless of the measure specs or padding.
        setMeasuredDimension(bitmap.getWidth(),bitmap.getHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Gauge geometry is scaled from a 190-unit design grid with integer division; width 95
        // gives x1 = 62, x2 = 69 and corner radius 6.
        float location_x1 = getWidth() * 125 / 190;
        float location_x2 = getWidth() * 138 / 190;
        float location_y1 = getHeight() * 50 / 190;
        float location_y2 = getHeight() * 140 / 190;
        float rx = getWidth() * 13 / 190;
        float ry = rx;
        // Equals the gap between location_y1 and location_y2 (50/190 to 140/190 of the height),
        // which is the full travel of the fill.
        float particularHeight = getHeight() * 90 / 190;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_bluetooth);
        }
        canvas.drawBitmap(bitmap,0,0,batteryPaint);
        // The icon is already drawn, so returning here leaves only the icon while disconnected or
        // at level 0.
        if (!isConnect) {
            return;
        }
        if (CurentProgress==0){
            return;
        }
        // 0xff000000 + 0xffffff is 0xffffffff, an opaque white backing; the translucent overlay on
        // the same rectangle then tints it.
        batteryPaint.setColor(0xff000000+0xffffff);
        canvas.drawRoundRect(location_x1,location_y1,location_x2,location_y2,rx,ry,batteryPaint);

        batteryPaint.setColor(Color.parseColor("#22666666"));
        canvas.drawRoundRect(location_x1,location_y1,location_x2,location_y2,rx,ry,batteryPaint);

        if (CurentProgress < chagecolorProgress) {
            batteryPaint.setColor(Color.parseColor("#F9453D"));
        } else if (CurentProgress < 50) {
            batteryPaint.setColor(Color.parseColor("#F4C707"));
        } else {
            batteryPaint.setColor(Color.parseColor("#0BAE40"));
        }
        // Float division, so the fill top rises from the bottom by that fraction: height 190 at 50
        // of 100 gives top = 50 + 90 - 45 = 95, bottom 140.
        float percent = CurentProgress * 1f / MaxProgress;
        canvas.drawRoundRect(location_x1,location_y1+particularHeight-particularHeight*percent,location_x2,location_y2,rx,rx,batteryPaint);
    }
}
