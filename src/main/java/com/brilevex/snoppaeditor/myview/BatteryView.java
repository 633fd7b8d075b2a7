/*
 * Draws a battery icon from a bitmap outline plus a filled rounded bar that shrinks downward as
 * the level falls. The outline is decoded from a resource and scaled to 24dp square. onMeasure
 * caches width and height, and onDraw uses them to place the bar. setCurentProgress stores a level
 * clamped to 0..100 and maps the values 110 and 120 to full and charging states, in which no bar
 * is drawn. The bitmap is recycled on detach and decoded again on attach from the remembered
 * resource ID.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class BatteryView extends View {

    private Paint batteryPaint;
    private Paint paint;
    /**
     * Denominator of the bar-height ratio in onDraw, so it must not be zero.
     */
    private int MaxProgress = 100;      // - 当前 max
    private int CurentProgress = 50;    // - 当前电量
    /**
     * Set in onMeasure. The bar's coordinates are fractions of these sizes, not of the outline
     * bitmap's size.
     */
    private int width;
    private int height;
    /**
     * 小于20显示红色....
     */
    private int chagecolorProgress = 20;
    private int backgroudID = R.mipmap.icon_phone_electric;
    /**
     * 外框背景bitmap
     */
    private Bitmap batteryOutSide;

    /**
     * Resource ID of the decoded outline, with -1 meaning none. onAttachedToWindow uses it to
     * restore a bitmap recycled on detach.
     */
    private int oldID = -1;
    /**
     * 预设置进度 防止多次无效刷新
     */

    private int preProgress = CurentProgress;

    /**
     * Derived only from the raw values 110 (full) and 120 (charging) passed to setCurentProgress.
     */
    private boolean isFullElect;
    private boolean isCharging;

    public BatteryView(Context context) {
        super(context);
        initView();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();

    }

    public int getMaxProgress() {
        return MaxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        MaxProgress = maxProgress;
    }

    public int getCurentProgress() {
        return CurentProgress;
    }

    /**
     * Decodes the default outline during construction, so the view can draw before its first
     * attach.
     */
    private void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        batteryPaint = new Paint();
        batteryPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        batteryPaint.setStyle(Paint.Style.FILL); // 设置画笔样式为填充
        batteryPaint.setColor(Color.GREEN);
        setBackgroudID(backgroudID);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 设置背景的id
     *
     * @param newID 新ID
     */
    public void setBackgroudID(int newID) {
        // Skips decoding when the same ID is set again. onAttachedToWindow resets oldID to -1
        // first, which is how a recycled bitmap gets decoded again.
        if (oldID == newID) {
            return;
        }
        // On a failed decode the field stays null and oldID is not updated, so onDraw draws
        // nothing.
        batteryOutSide = BitmapFactory.decodeResource(getResources(), newID);
        if (batteryOutSide == null) {
            return;
        }
        int width = batteryOutSide.getWidth();
        int height = batteryOutSide.getHeight();
        int newWidth = dip2px(24);
        int newHeight = dip2px(24);

        Matrix matrix = new Matrix();
// 计算缩放比例
        float scaleWidth = (newWidth * 1.0f) / (width * 1.0f);
        float scaleHeight = (newHeight * 1.0f) / (height * 1.0f);
// 取得想要缩放的matrix参数
        matrix.postScale(scaleWidth, scaleHeight);
// 得到新的图片
        batteryOutSide = Bitmap.createBitmap(batteryOutSide, 0, 0, width, height, matrix, true);
        oldID = newID;
    }


    /**
     * The sentinel flags are taken from the raw argument before clamping. preProgress also holds
     * the raw value, so going from 100 to 110 still invalidates even though the stored level stays
     * 100.
     */
    public void setCurentProgress(int curentProgress) {
        CurentProgress = curentProgress;
        if (curentProgress == 110) {
            isFullElect = true;
        } else {
            isFullElect = false;
        }
        if (curentProgress == 120) {
            isCharging = true;
        } else {
            isCharging = false;
        }

        if (curentProgress > 100) {
            CurentProgress = 100;
        }
        if (curentProgress < 0) {
            CurentProgress = 0;
        }
        if (preProgress == curentProgress) {
            return;
        }
        preProgress = curentProgress;
        invalidate();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 24dp at density 1.5
     * gives 36.5, which becomes 36.
     */
    public int dip2px(int dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores an outline that onDetachedFromWindow recycled, by clearing oldID so
        // setBackgroudID does not skip the same ID.
        if (batteryOutSide == null && oldID != -1) {
            int id = oldID;
            oldID = -1;
            setBackgroudID(id);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap's pixels and nulls the field, so onDraw and onAttachedToWindow can tell
        // it is gone.
        if (batteryOutSide != null && !batteryOutSide.isRecycled()) {
            batteryOutSide.recycle();
            batteryOutSide = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (batteryOutSide == null) {
            return;
        }
        try {
            canvas.drawBitmap(batteryOutSide, 0, 0, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The outline is drawn in every state. Only the level bar is skipped for the charging and
        // full states.
        if (isCharging) {
            return;
        }

        if (isFullElect) {
            return;
        }

        // Below 20 the bar is red, otherwise white; this overrides the green set in initView on
        // every draw. The bar spans x from 1/3 to 7/12 of the width and ends at 13/16 of the
        // height. Its top falls from 11/48 of the height (full) to 39/48 (empty). Example: height
        // 48 and level 50 of 100 give a top of 11 + 0.5 * 28 = 25.
        if (CurentProgress < chagecolorProgress) {
            batteryPaint.setColor(Color.RED);
        } else {
            batteryPaint.setColor(Color.WHITE);
        }

        //画电量效果

        canvas.drawRoundRect(width * (1f / 3f), (height * (11f / 48f)) + (MaxProgress - CurentProgress) * 1f / MaxProgress * (28f / 48f) * height, width * (7f / 12f), height * ((13f / 16f)), 3, 3, batteryPaint);

    }

    /**
     * Caches the measured size in width and height for onDraw.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 获取到宽和高
        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);

    }

    /**
     * EXACTLY uses the spec size. AT_MOST takes the larger of padding plus the minimum width and
     * the spec size, so wrap_content fills the available space. UNSPECIFIED uses padding plus the
     * minimum width.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specWidth = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specWidth;
        } else {
            result = padding + getSuggestedMinimumWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.max(result, specWidth);
            }
        }
        return result;
    }

    /**
     * Uses the same mode rules as measureWidth, with vertical padding and the minimum height.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specHeight = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingBottom() + getPaddingTop();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specHeight;
        } else {
            result = padding + getSuggestedMinimumHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.max(result, specHeight);
            }
        }
        return result;
    }
}
