/*
 * Draws one gray horizontal dashed line through the vertical middle of the view, across its full
 * width, with dashes 10 px long and gaps 5 px wide at a stroke of 3 px.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.atom2.R;

public class DottedLine extends View {
    private Paint mPaint;
    private int centerY;

    public DottedLine(Context context) {
        super(context);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.C_B1B1B1));
        mPaint.setStrokeWidth(3);
        float[] intervals = new float[]{10.0f, 5.0f};
        DashPathEffect pathEffect = new DashPathEffect(intervals, 0);
       mPaint.setPathEffect(pathEffect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer halving puts the line on the lower middle row when the height is odd. For
        // example, a height of 7 gives a centerY of 3.
        centerY = getHeight()/2;
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null );
        canvas.drawLine(0, centerY, this.getWidth(), centerY, mPaint);

    }
}
