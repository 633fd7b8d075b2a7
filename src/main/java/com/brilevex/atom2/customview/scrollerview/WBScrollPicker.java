/*
 * Renders a vertical picker of 60 entries whose labels are the numbers 0 to 59. Each entry is
 * drawn as a thin centered bar, and the first five entries also get an icon. onDraw paints a
 * gradient rounded strip behind the whole list and shifts it with the current scroll. It then lets
 * the superclass draw the entries and finally draws a red marker across the vertical middle. Sizes
 * cached in onSizeChanged drive that geometry, so onDraw relies on a size change having happened
 * first.
 */
package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.brilevex.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class WBScrollPicker extends ScrollPickerView<CharSequence> {
    /**
     * -1 means not yet set; the first onSizeChanged fills it with the item width and later resizes
     * keep that first value.
     */
    private int mMaxLineWidth = -1;
    private Bitmap bitmapicon_auto_c, bitmapicon_bulb_c,bitmapicon_lamp_c,bitmapicon_sun_c,bitmapicon_cloudy_c;
    private Paint mPaint,bgPaint;
    /**
     * Cached in onSizeChanged and read only by onDraw; both stay 0 until the first size change.
     */
    private int mMeasureWidth;
    private int mMeasureHeight;
    private RectF rectF;
    private Context context;
    public WBScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // All icons are decoded once here; drawItem chooses one by position 0 to 4.
        bitmapicon_auto_c = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_auto_aaa);
        bitmapicon_bulb_c = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_bulb_c);
        bitmapicon_lamp_c = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_lamp_c);
        bitmapicon_sun_c = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_sun_c);
        bitmapicon_cloudy_c = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_cloudy_c);
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xffffffff);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setDither(true);
        // drawItem never draws these label strings; it uses only the position, so the 60 entries
        // mainly set the list length.
        List<CharSequence> dataList = new ArrayList();
        for (int i = 0; i < 60; i++) {
            dataList.add(i + "");
        }
        setData(dataList);
    }

    public WBScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMeasureWidth = getMeasuredWidth();
        mMeasureHeight = getMeasuredHeight();
        if (mMaxLineWidth < 0) {
            mMaxLineWidth = getItemWidth();
        }
    }

    @Override
    public void drawItem(Canvas canvas, List<CharSequence> data, int position, int layoutPosition, float offsetX, float offsetY) {
        //prepare
        RectF mRect = new RectF();
        mPaint.setColor(Color.parseColor("#99f5f5f5"));

        // The bar is one tenth of the view width and 3 px tall, using integer math: a width of 720
        // gives 3600/50 = 72 px.
        mRect.set(0, 0, getWidth() * 5/50, 3);

        //真实宽度
        float width = mRect.width();
        // Centers the bar horizontally in the item. Adding offsetY to top makes the bar move with
        // the entry's scroll offset.
        float left = (getItemWidth() - width) / 2;

        float top = (getItemHeight() - mRect.height()) / 2 + offsetY;
        //save
        canvas.save();
        //移动
        canvas.translate(left, top);
        //绘制
        canvas.drawRect(mRect, mPaint);
        //restore
        canvas.restore();

        // icon centered in the item
        float top1 = offsetY + (getItemHeight() - bitmapicon_bulb_c.getHeight()) / 2;//居中
        // Both coordinates come from the bulb bitmap's size, so every icon shares its top-left
        // corner. The int division truncates, so an item height of 75 and an icon height of 50
        // give (75-50)/2 = 12.
        float left1 = (getItemWidth() - bitmapicon_bulb_c.getWidth()) / 2;//居中
        // Positions 0 to 4 map to auto, bulb, lamp, sun and cloudy. Positions 5 to 59 draw only
        // the bar.
        if (position == 0) {
            canvas.save();
            canvas.translate(left1, top1);
            canvas.drawBitmap(bitmapicon_auto_c, 0, 0, null);
            canvas.restore();
        } else if (position == 1) {
            canvas.save();
            canvas.translate(left1, top1);
            canvas.drawBitmap(bitmapicon_bulb_c, 0, 0, null);
            canvas.restore();
        } else if (position == 2) {
            canvas.save();
            canvas.translate(left1, top1);
            canvas.drawBitmap(bitmapicon_lamp_c, 0, 0, null);
            canvas.restore();
        } else if (position == 3) {
            canvas.save();
            canvas.translate(left1, top1);
            canvas.drawBitmap(bitmapicon_sun_c, 0, 0, null);
            canvas.restore();
        } else if (position == 4) {
            canvas.save();
            canvas.translate(left1, top1);
            canvas.drawBitmap(bitmapicon_cloudy_c, 0, 0, null);
            canvas.restore();
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The strip is one eighth of the width and centered. For a width of 720 that is 90 px,
        // from 315 to 405.
        float rectWidth = mMeasureWidth * 1/8f;
        if (rectF == null) rectF = new RectF();
        rectF.left = (mMeasureWidth - rectWidth) /2;
        rectF.right = (mMeasureWidth + rectWidth) /2;
        // Integer division of the visible count sets the strip's start. With 5 visible and an item
        // height of 100, 5/2 = 2, so the strip spans 200 to (60+2)*100 = 6200 and covers every
        // entry in list space.
        rectF.top = getVisibleItemCount()/2 * getItemHeight();
        rectF.bottom = (getData().size() + getVisibleItemCount()/2) * getItemHeight();
        // A new gradient is built on each draw. It runs diagonally from the strip's top-left to
        // its bottom-right, and the five colors are spread evenly because positions is null.
        LinearGradient linearGradient = new LinearGradient((mMeasureWidth - rectWidth) /2,
                getVisibleItemCount()/2 * getItemHeight(),
                (mMeasureWidth - rectWidth) /2 + rectWidth,
                (getData().size() + getVisibleItemCount()/2) * getItemHeight(),
                new int[]{
                        context.getResources().getColor(R.color.C2679D060),
                        context.getResources().getColor(R.color.C2679D0),
                        context.getResources().getColor(R.color.C54C89D),
                        context.getResources().getColor(R.color.CFF5E23),
                        context.getResources().getColor(R.color.CFF5E2360)},
                null, Shader.TileMode.CLAMP);
        bgPaint.setShader(linearGradient);
        canvas.save();

        // Moves the strip up by the selected index times the item height, plus the value from
        // getFirstVisibleMatingTop(), so it scrolls with the entries. For example, selection 3
        // with height 100 gives -300 plus that value.
        canvas.translate(0, -getSelectedPosition() * getItemHeight() + getFirstVisibleMatingTop());
        canvas.drawRoundRect(rectF, 10, 10, bgPaint);
        canvas.restore();
        // The superclass draws after the strip so entries sit on top of it; the marker is drawn
        // afterwards so it sits above everything.
        super.onDraw(canvas);
        // The 7 px marker is centered on the view's vertical middle and reaches further right than
        // left. For a width of 720: 360 - 2880/50 (57) = 303 to 360 + 8640/50 (172) = 532.
        RectF rect = new RectF((float) (mMeasureWidth /2) - mMeasureWidth * 4/50, (float) getHeight() * 1/2f - 3.5f, (float) (mMeasureWidth /2) + mMeasureWidth * 12/50, (float) getHeight() * 1/2f + 3.5f);
        // mPaint is shared with drawItem, which sets its own color before each bar, so this red
        // does not carry into the bars.
        mPaint.setColor(Color.parseColor("#F6544D"));
        canvas.drawRect(rect, mPaint);
    }
}
