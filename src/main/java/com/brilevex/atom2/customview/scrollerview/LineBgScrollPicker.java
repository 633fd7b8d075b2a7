/*
 * Draws a vertical picker of 60 numeric items ("0" to "59") as horizontal tick bars rather than
 * text, with a red marker over the center item. The constructor sets up the paints and data,
 * drawItem draws one bar per visible item, and onDraw adds the marker after the base class has
 * drawn. lineModel chooses the style: 0 gives uniform bars, any other value gives a ruler with
 * longer bars every fifth position. Bar and marker sizes scale with the view width.
 */
package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字竖线
 */
public class LineBgScrollPicker extends ScrollPickerView<CharSequence> {

    private static final String TAG = LineBgScrollPicker.class.getSimpleName();

    private Paint mPaint;

    private int mMeasureWidth;
    private int mMeasureHeight;

    RectF rectF;
    /**
     * 每个item之间的线条最大宽度
     */
    private int mMaxLineWidth = -1;

    private int lineModel = 1;

    private Paint bgPaint;

    private Context context;

    public LineBgScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBgScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xffffffff);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setDither(true);
        List<CharSequence> data = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            data.add(i+"");
        }
        setData(data);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mMeasureWidth = getMeasuredWidth();
        mMeasureHeight = getMeasuredHeight();

        // mMaxLineWidth starts at -1, so it takes the item width on the first size change only,
        // and later resizes keep that first value.
        if (mMaxLineWidth < 0) {
            mMaxLineWidth = getItemWidth();
        }
    }

    @Override
    public void drawItem(Canvas canvas, List<CharSequence> visibleItemData, int position, int relativePosition, float itemOffsetX, float itemOffsetY) {
        RectF rectF = new RectF();
        if (lineModel==0) {
            mPaint.setColor(Color.WHITE);
            // In mode 0 every bar is 6/50 of the view width and 5 px tall, so a 500 px wide view
            // gives 60 px bars.
            rectF.set(0f, 0f, getWidth() * 6 * 1f / 50, 5);
        }else {
            // every fifth tick is a longer, brighter line
            if (position % 5 == 0) {
                mPaint.setColor(Color.WHITE);
                rectF.set(0f, 0f, getWidth() * 8 * 1f / 50, 5);
            } else {
                // The other positions get a shorter (5/50 width), thinner bar in translucent light
                // grey.
                mPaint.setColor(Color.parseColor("#99f5f5f5"));
                rectF.set(0f, 0f, getWidth() * 5 * 1f / 50, 3);
            }
        }

        // This centres the bar in its item cell: with a 100 px item and an 80 px bar, tickLeft is
        // 10.
        float tickLeft = (getItemWidth() - rectF.width()) / 2f;
        float tickTop = itemOffsetY + (getItemHeight() - rectF.height()) / 2f;
        // save/restore keeps this translation from shifting the bars drawn after it.
        canvas.save();
        canvas.translate(tickLeft, tickTop);
        canvas.drawRect(rectF, mPaint);
        canvas.restore();

    }

    public void setLineModel(int lineModel) {
        this.lineModel = lineModel;

        // invalidate makes the bars redraw in the new style.
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // The marker is drawn after super so it sits on top of the tick bars. The integer division
        // means that at 500 px wide it spans x 220 to 370 in mode 0.
        super.onDraw(canvas);
        // selection indicator line at the center item
        RectF rectF = lineModel == 0?
                new RectF(mMeasureWidth/2 - mMeasureWidth*3/50, getCenterY()+getItemHeight()/2-3.5f,
                        mMeasureWidth/2 + mMeasureWidth*12/50, getCenterY()+getItemHeight()/2+3.5f):
                new RectF(mMeasureWidth/2 - mMeasureWidth*4/50, getCenterY()+getItemHeight()/2-3.5f,
                        mMeasureWidth/2 + mMeasureWidth*12/50, getCenterY()+getItemHeight()/2+3.5f);
        // mPaint is shared with drawItem, and this is safe because drawItem sets its own colour
        // for each bar.
        mPaint.setColor(Color.parseColor("#F6544D"));
        canvas.drawRect(rectF, mPaint);
    }
}
