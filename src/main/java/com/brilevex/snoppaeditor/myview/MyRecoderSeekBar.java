/*
 * Draws a horizontal progress bar: a black 8 px line across the full width, and a thicker green
 * line from the left edge whose length shows where progress lies between minProgress and
 * maxProgress. setProgress stores the value and redraws, while the limit setters only store
 * theirs.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyRecoderSeekBar extends View {

    private Paint paint;
    private int width;
    private int height;
    private int progress=70;
    private int maxProgress=100;
    private int minProgress=0;
    public void setProgress(int progress){
        this.progress=progress;
        invalidate();
    }

    public MyRecoderSeekBar(Context context) {
        super(context);
        init();
    }

    public MyRecoderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRecoderSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
        if (minProgress>=maxProgress){
            this.minProgress=maxProgress-1;
        }
    }

    private void init(){
        paint=new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width=getMeasuredWidth()-1;
        // One less than the measured size, used as the far coordinates of the lines.
        height=getMeasuredHeight()-1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        canvas.drawLine(0,height/2,width,height/2,paint);

        paint.setStrokeWidth(10);
        paint.setColor(Color.GREEN);
        // Equal limits are moved apart so the divisor below is never zero; setMinProgress applies
        // the same max - 1 rule.
        if (maxProgress==minProgress){
            minProgress=maxProgress-1;
        }
        // Multiplying before dividing keeps integer precision: width 299, progress 70 and limits 0
        // and 100 give 20930/100 = 209 px.
        canvas.drawLine(0,height/2,width*(progress-minProgress)/(maxProgress-minProgress),height/2,paint);
        super.onDraw(canvas);
    }

}
