/*
 * Draws a filled white disk with a red or green pie slice inside it, whose angle shows
 * CurentProgress as a share of MaxProgress. onMeasure sizes the view and builds the two bounding
 * rectangles, with the inner one inset by 5 px, so onDraw relies on a measure pass having run
 * first. The slice starts at the top (270 degrees), and its color switches at chagecolorProgress
 * degrees of sweep. setMaxProgress and setCurentProgress store their value and trigger a redraw.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MemoryView extends View {

    private Paint paint;
    private int width,height;
    /*设置进度条的最大最小进度值;假设设置的进度值不在其范围内则取其最大值和最小值*/
    private long MaxProgress=360;//进度值最大值(默认总内存)
    private long CurentProgress=0;//当前进度值(使用的内存)
    /**
     * Threshold in degrees of sweep, not in progress units: slices narrower than this are painted
     * red.
     */
    private int chagecolorProgress=46;


    /*外部和内部圆矩形对象 ;内外矩形区域相差5像素*/
    private RectF outSideRectF,inSideRectF;

    public MemoryView(Context context) {
        super(context);
        initView();
    }

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MemoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public MemoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView(){
        paint=new Paint();
        paint.setAntiAlias(true);       //去除锯齿点
        paint.setColor(Color.WHITE);       //白色
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /*画外部区域*/
        paint.setColor(Color.WHITE);
        // useCenter true fills a whole pie, so the white disk shows as a 5 px rim around the inner
        // slice and through its unfilled part.
        canvas.drawArc(outSideRectF, 0, 360, true, paint);
        //1.根据maxProgress与conentProgress的比例得出圆区域;
        float f=(float)CurentProgress*1/MaxProgress*1;
        // Example: MaxProgress 8000 and CurentProgress 1000 give f = 0.125 and a 45 degree sweep,
        // which is under the default threshold of 46 and so is drawn red; the int cast drops
        // fractional degrees.
        int sweepProgress=(int) (f*360);


        // 扫过角度小于chagecolorProgress度为红色，否则为绿色
        if (sweepProgress<chagecolorProgress){
            paint.setColor(Color.RED);
        }else{
            paint.setColor(Color.GREEN);
        }

        /*画出内部区域*/
        canvas.drawArc(inSideRectF, 270, sweepProgress, true, paint);





    }

    public long getMaxProgress() {
        return MaxProgress;
    }

    public void setMaxProgress(long maxProgress) {
        this.MaxProgress = maxProgress;
        invalidate();
    }

    public long getCurentProgress() {
        return CurentProgress;
    }

    /**
     * Clamping uses the MaxProgress in place at call time; a later setMaxProgress does not
     * re-clamp the stored value.
     */
    public void setCurentProgress(long curentProgress) {
        this.CurentProgress = curentProgress;

        if (CurentProgress>MaxProgress){
            CurentProgress=MaxProgress;
        }
        if (CurentProgress<0){
            CurentProgress=0;
        }
        invalidate();
    }

    public int getChagecolorProgress() {
        return chagecolorProgress;
    }

    /**
     * No invalidate here, so a new threshold shows only on the next redraw.
     */
    public void setChagecolorProgress(int chagecolorProgress) {
        this.chagecolorProgress = chagecolorProgress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width=measureWidth(widthMeasureSpec);
        height=measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
        outSideRectF = new RectF(0, 0, this.width, this.height);
        // Rebuilt on every measure pass so both rectangles follow the current size.
        inSideRectF = new RectF(5, 5, this.width-5, this.height-5);
    }


 /*
    我们发现，当你在布局文件中设定layout_width为fill_parent或者某个具体的dp值的时候，
    无论是match_parent还是具体值，specMode都是MeasureSpec.EXACTLY，而当你指定layout_width为wrap_content的
    时候，specMode是MeasureSpec.AT_MOST;我们知道ViewGroup的参数是在自身的onMeasure()方法中计算获得的，
    当我们指定为wrap_content之后，specSize传递过来的便是父类目前的剩余空间了
 */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingLeft() + getPaddingRight();

        //wrap_content
        if (specMode != MeasureSpec.EXACTLY) {
            result = getSuggestedMinimumWidth();
            result += padding;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.max(result, specSize);
            }
        } else {
            result = specSize;
        }

        return result;
    }

    /**
     * Same rule as measureWidth, applied to height with top and bottom padding.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingTop() + getPaddingBottom();

        //wrap_content
        if (specMode != MeasureSpec.EXACTLY) {
            result = getSuggestedMinimumHeight();
            result += padding;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.max(result, specSize);
            }
        } else {
            result = specSize;
        }

        return result;
    }

}
