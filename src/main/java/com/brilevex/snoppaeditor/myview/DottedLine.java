/*
 * Draws one horizontal dashed gray line across the full width of the view at its vertical middle.
 * init builds the anti-aliased 3px stroke and dash effect once. onDraw only works out the center
 * and draws with that paint.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.brilevex.snoppaeditor.R;

public class DottedLine extends View {

    private int centerY;
    private Paint mPaint;

    public DottedLine(Context context) {
        super(context);
        init();
    }

    public DottedLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.gray_6));
        mPaint.setStrokeWidth(3f);
        // Dash pattern of 10px drawn then 5px gap, starting at phase 0.
        PathEffect effects = new DashPathEffect(new float[]{10, 5}, 0);
        mPaint.setPathEffect(effects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw, so the line follows size changes. Integer division puts the
        // line at y 2 for a height of 5.
        centerY = getHeight() / 2;
        // Hardware-accelerated canvases on some API levels ignore path effects on drawLine, which
        // is why the view is switched to a software layer. This call runs on every draw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.drawLine(0f, centerY, getWidth(), centerY, mPaint);
    }
}
