/*
 * Draws a horizontal progress bar with rounded corners: a translucent track spanning the whole
 * view, then a fill whose width is currentProgress out of maxProgress. Callers push progress
 * through setCurrentProgress, which redraws at once. The two calibration flags only matter once
 * progress is exactly 100, where they choose the fill color, and setting them does not redraw by
 * itself. onDraw uses the width and height stored by the last onMeasure pass, so drawing follows
 * the most recent measure.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class UpdateProgress extends View {

    private Context context;
    /**
     * Never changed in this class, so the "complete" check in onDraw, which compares against the
     * literal 100, lines up with it.
     */
    private int maxProgress = 100;
    /**
     * Stored as given with no clamping; onDraw scales it directly into a pixel width.
     */
    private int currentProgress = 0;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    /**
     * Only read in onDraw, and only when isCalibration is true and progress is 100: it picks
     * between the success color and the failure color.
     */
    private boolean isCalibrationSuceed;
    /**
     * Chooses which color rule onDraw applies once progress reaches 100.
     */
    private boolean isCalibration;

    public UpdateProgress(Context context) {
        super(context);
        init(context);
    }

    public UpdateProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UpdateProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Shared by every constructor, so the reused anti-aliased paint exists before the first draw.
     */
    private void init(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setCurrentProgress(int progress) {
        currentProgress = progress;
        invalidate();
    }

    /**
     * No invalidate here; the new flag shows at the next redraw, for example the next
     * setCurrentProgress call.
     */
    public void setCalibrationSuceed(boolean suceed) {
        this.isCalibrationSuceed = suceed;
    }

    public void setCalibration(boolean calibration) {
        this.isCalibration = calibration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Track first, across the full stored size; the corner radius is an integer eighth of the
        // height, e.g. height 20 gives radius 2.
        paint.setColor(Color.parseColor("#33f5f5f5"));
        canvas.drawRoundRect(0, 0, viewWidth, viewHeight, viewHeight / 8, viewHeight / 8, paint);
        // Color table: calibration at 100 shows success or failure color, non-calibration at 100
        // shows the completion color, anything below 100 uses the opaque light fill.
        if (isCalibration) {
            if (currentProgress==100) {
                if (isCalibrationSuceed) {
                    paint.setColor(Color.parseColor("#0BAE40"));
                } else {
                    paint.setColor(Color.parseColor("#F6544D"));

                }

            } else {
                paint.setColor(Color.parseColor("#fff5f5f5"));
            }

        } else {
            if (currentProgress == 100) {
                paint.setColor(Color.parseColor("#0BAE40"));
            } else {
                paint.setColor(Color.parseColor("#fff5f5f5"));
            }
        }
        // Integer math with the multiply first, so small values are not lost: width 300 at
        // progress 45 gives 13500 / 100 = 135 pixels.
        float progressWidth = viewWidth * currentProgress / maxProgress;
        canvas.drawRoundRect(0, 0, progressWidth, viewHeight, viewHeight / 8, viewHeight / 8, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Kept in fields because onDraw reads these rather than getWidth and getHeight.
        viewWidth = measureWidth(widthMeasureSpec);
        viewHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec); // the mode of the width measurement
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec); // the width
        int padding = getPaddingLeft() + getPaddingRight();
        switch (widthMode) {
            /**
             * size is the maximum width of the view
             */
            case MeasureSpec.AT_MOST:
                // The larger of padding plus minimum and the offered size, so the bar takes the
                // whole offered width unless the minimum is bigger; offered 400, padding 20,
                // minimum 0 gives 400.
                result = padding + getSuggestedMinimumWidth();
                result = Math.max(result, widthSize);
                break;
            // With no limit from the parent the width falls back to padding plus the suggested
            // minimum, which can be 0 and leaves nothing visible.
            case MeasureSpec.UNSPECIFIED:
                result = padding + getSuggestedMinimumWidth();
                break;
            // Exact and unrecognised modes both take the size from the spec unchanged.
            case MeasureSpec.EXACTLY:
            default:
                result = widthSize;
        }
        return result;
    }

    private int measureHeight(int pHeightMeasureSpec) {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
        int padding = getPaddingTop() + getPaddingBottom();
        switch (heightMode) {
            // Same rule as the width: the offered height unless padding plus minimum is larger.
            case MeasureSpec.AT_MOST:
                result = padding + getSuggestedMinimumHeight();
                result = Math.max(result, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                result = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = padding + getSuggestedMinimumHeight();
                break;
            default:
                result = heightSize;
        }
        return result;
    }
}
