/*
 * Strokes a rectangle along the view's padded content bounds, in a color and dp line width that
 * callers can change. onMeasure stores the measured size in width and height, and onDraw combines
 * those with the padding to place the four corners. The single paint gets its color and stroke
 * width again on every draw, so the setters only update fields and invalidate.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class SquareFrame extends View {

    private String TAG="SquareProgress";

    private Paint maxPaint;
    /**
     * Resolved from a color resource at construction; setMaxColor likewise takes a resource id,
     * not a color value.
     */
    private int maxColor=getResources().getColor(R.color.orange);
    private float maxProgressWidth;
    /**
     * Line width in dp; maxProgressWidth holds it in pixels.
     */
    private int lineWidth=4;

    private int width;
    private int height;


    public SquareFrame(Context context) {
        super(context);
        initView();
    }

    public SquareFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SquareFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public SquareFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void setMaxColor(int colorRes){
        this.maxColor=getResources().getColor(colorRes);
        invalidate();
    }

    /**
     * Takes dp: 4 dp at density 2 gives an 8 px stroke.
     */
    public void setLineWidth(int width){
        this.lineWidth=width;
        maxProgressWidth=dp2Px(lineWidth);
        invalidate();
    }

    private void initView(){
        maxProgressWidth=dp2Px(lineWidth);
        maxPaint=new Paint();
        maxPaint.setAntiAlias(true);
        maxPaint.setColor(maxColor);
        maxPaint.setStyle(Paint.Style.STROKE);
        maxPaint.setStrokeWidth(maxProgressWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied here so setter changes show on the next draw.
        maxPaint.setColor(maxColor);
        maxPaint.setStrokeWidth(maxProgressWidth);
        // Corners lie on the content bounds, and the stroke is centered on the path, so half of it
        // reaches into the padding. Example: width 100 with 10 px padding on each side puts the
        // corners at x 10 and 90.
        int realWidth=width-getPaddingRight()-getPaddingLeft();
        int realHeight=height-getPaddingTop()-getPaddingBottom();
        int leftTopX=getPaddingLeft();
        int leftTopY=getPaddingTop();
        int rightTopX=realWidth+getPaddingLeft();
        int rightTopY=getPaddingTop();
        int rightBottomX=realWidth+getPaddingLeft();
        int rightBottomY=realHeight+getPaddingTop();
        int leftBottomX=getPaddingLeft();
        int leftBottomY=realHeight+getPaddingTop();
        Path maxPath = new Path();
        maxPath.moveTo(leftTopX, leftTopY);
        maxPath.lineTo(rightTopX, rightTopY);
        maxPath.lineTo(rightBottomX, rightBottomY);
        maxPath.lineTo(leftBottomX, leftBottomY);
        maxPath.close();
        canvas.drawPath(maxPath, maxPaint);
    }

    private int measureWidth(int widthMeasureSpec){
        int resultWidth=0;
        int specSize=MeasureSpec.getSize(widthMeasureSpec);
        int specMode=MeasureSpec.getMode(widthMeasureSpec);
        int padding=getPaddingLeft()+getPaddingRight();
        // EXACTLY uses the given size. Otherwise the result is padding plus the suggested minimum,
        // raised to the spec size under AT_MOST; e.g. AT_MOST 300 with 20 px padding gives 300.
        if(specMode==MeasureSpec.EXACTLY){
            resultWidth=specSize;
        }else{
            resultWidth=padding+getSuggestedMinimumWidth();
            if(specMode==MeasureSpec.AT_MOST){
                resultWidth=Math.max(resultWidth,specSize);
            }
        }
        return resultWidth;
    }

    /**
     * Same rules as measureWidth, with vertical padding and the suggested minimum height.
     */
    private int measureHeight(int heightMeasureSpec){
        int resultHeight=0;
        int specSize=MeasureSpec.getSize(heightMeasureSpec);
        int specMode=MeasureSpec.getMode(heightMeasureSpec);
        int padding=getPaddingBottom()+getPaddingTop();
        if(specMode==MeasureSpec.EXACTLY){
            resultHeight=specSize;
        }else{
            resultHeight=padding+getSuggestedMinimumHeight();
            if(specMode==MeasureSpec.AT_MOST){
                resultHeight=Math.max(resultHeight,specSize);
            }
        }
        return resultHeight;
    }

    private float dp2Px(float dp) {
        // Multiplies by the display density to turn dp into pixels.
        return dp * getContext().getResources().getDisplayMetrics().density;
    }
}
