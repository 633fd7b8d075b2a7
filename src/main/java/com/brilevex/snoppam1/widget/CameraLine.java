package com.brilevex.snoppam1.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The preview's composition lines: a 3x3 grid, and with it the two diagonals unless only the grid
 * is asked for.
 */
public class CameraLine extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showGrideLine = false;
    private boolean onlyGrideLine = false;

    public CameraLine(Context context) {
        this(context, null);
    }

    public CameraLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 255, 255, 255));
        paint.setStrokeWidth(2);
    }

    public void setShowGrideLine(boolean show) {
        showGrideLine = show;
        invalidate();
    }

    /**
     * Shows the lines: the grid alone (true) or the grid with the diagonals (false).
     */
    public void onlyShowGrideLine(boolean onlyGride) {
        showGrideLine = true;
        onlyGrideLine = onlyGride;
        invalidate();
    }

    public boolean isShowGrideLine() {
        return showGrideLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showGrideLine) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
        if (!onlyGrideLine) {
            canvas.drawLine(0, 0, w, h, paint);
            canvas.drawLine(w, 0, 0, h, paint);
        }
    }
}
