/*
 * Draws a scroll picker whose items are name and value pairs, each laid out as StaticLayouts with
 * one shared TextPaint. For each item the base picker asks it to draw, drawItem sizes the text
 * from the item's state and scroll offset and picks left or right alignment from textRight. It
 * then centres either both lines or, for the selected item when selectPositionDrawDouble is false,
 * only an enlarged value line. Item index 3 swaps values "0" to "4" for preloaded icons. Size
 * limits, colors and line width come from the StringScrollPicker attributes read in init, and
 * onSizeChanged fills in the width when none was given.
 */
package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.brilevex.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class DoubleLineStringScrollPicker extends ScrollPickerView<DoubleLineStringScrollPicker.DoubleLineItem> {

    /**
     * Text sizes in pixels; drawItem interpolates between them from each item's state and offset.
     */
    private int mMinTextSize = 24;
    private int mMaxTextSize = 32;
    private int mStartColor = Color.WHITE;
    private int mEndColor = Color.WHITE;
    /**
     * -1 means unset; onSizeChanged then replaces it with the item width, and it is the wrap width
     * of every StaticLayout.
     */
    private int mMaxLineWidth = -1;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_CENTER;
    private TextPaint mPaint;
    private boolean textRight = false;
    /**
     * When true every item, selected or not, shows both lines; when false the selected item shows
     * only its value, at one and a half times the minimum size.
     */
    private boolean selectPositionDrawDouble;


    public boolean isSelectPositionDrawDouble() {
        return selectPositionDrawDouble;
    }

    /**
     * Redraws through postInvalidate, which may be called from any thread.
     */
    public void setSelectPositionDrawDouble(boolean selectPositionDrawDouble) {
        this.selectPositionDrawDouble = selectPositionDrawDouble;
        postInvalidate();
    }

    //设置选中位置，不通知监听器
    public void setSelectedPosition(int position, boolean selectPositionDrawDouble) {
        // Unlike setSelectPositionDrawDouble, this stores the mode without calling postInvalidate,
        // then moves the selection through the base class.
        this.selectPositionDrawDouble = selectPositionDrawDouble;
        setSelectedPositionNoInformLisenter(position);
    }


    public DoubleLineStringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleLineStringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        // Every line drawn with this paint gets a shadow of radius 5, shifted 1 pixel right and 3
        // down.
        mPaint.setShadowLayer(5, 1, 3, Color.parseColor("#66000000"));
        init(attrs);
        // Seeds four sample items that callers replace with setData. The fourth, WB with 3000,
        // sits at index 3 but matches none of "0" to "4", so it is drawn as text, not an icon.
        DoubleLineItem item1 = new DoubleLineItem("ISO", "1000");
        DoubleLineItem item2 = new DoubleLineItem("Shutter", "1/3");
        DoubleLineItem item3 = new DoubleLineItem("EV", "+1.0");
        DoubleLineItem item4 = new DoubleLineItem("WB", "3000");

        List<DoubleLineStringScrollPicker.DoubleLineItem> mData = new ArrayList<>();
        mData.add(item1);
        mData.add(item2);
        mData.add(item3);
        mData.add(item4);
        setData(mData);
    }

    public void setTextRight(boolean textRight) {
        this.textRight = textRight;
        postInvalidate();
    }

    /**
     * Without attributes the field defaults stay. Alignment code 2 maps to ALIGN_NORMAL, 3 to
     * ALIGN_OPPOSITE, and 1 or any other value to ALIGN_CENTER; the TypedArray is recycled once
     * read.
     */
    private void init(AttributeSet attrs) {
        if (null != attrs) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.StringScrollPicker);
            mMinTextSize = array.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_min_text_size, mMinTextSize);
            mMaxTextSize = array.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_max_text_size, mMaxTextSize);
            mStartColor = array.getColor(R.styleable.StringScrollPicker_spv_start_color, mStartColor);
            mEndColor = array.getColor(R.styleable.StringScrollPicker_spv_end_color, mEndColor);
            mMaxLineWidth = array.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_max_line_width, mMaxLineWidth);
            int align = array.getInt(R.styleable.StringScrollPicker_spv_alignment, 1);
            if (align == 2) {
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
            } else if (align == 3) {
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
                mAlignment = Layout.Alignment.ALIGN_CENTER;
            }
            array.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Only an unset width, below zero, is filled in, so a width from spv_max_line_width is
        // kept; the first size change fixes the item width, and later changes do not update it.
        if (mMaxLineWidth < 0) {
            mMaxLineWidth = getItemWidth();
        }
    }

    /**
     * Icons for item index 3, decoded once per instance as the fields initialise after the super
     * constructor returns, and reused on every draw.
     */
    private Bitmap bitmapicon_auto_c = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_auto_aaa);
    private Bitmap bitmapicon_bulb_c = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_bulb_c);
    private Bitmap bitmapicon_lamp_c = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_lamp_c);
    private Bitmap bitmapicon_sun_c = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_sun_c);
    private Bitmap bitmapicon_cloudy_c = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cloudy_c);


    // state: -1 , 1 ,0 ,2
    //position 是第几个
    //state 状态  左面 右面 选中
    //offset  偏差多少
    @Override
    public void drawItem(Canvas canvas, List<DoubleLineItem> data, int position, int state, float offset, float topOff) {
        //获取到当前要绘制item实体
        DoubleLineItem curItem = data.get(position);
        CharSequence entryNmae = curItem.getName();
        CharSequence entryValue = curItem.getValue();
        //获取item尺寸
        int itemSize = getItemSize();
        //如果绘制的是第4项，选中时的值用图标绘制
        if (position == 3) {
            // Text size by state: 0 grows linearly as the absolute offset shrinks, -1 grows only
            // for a positive offset, 1 only for a negative offset, and any other state stays at
            // the minimum.
            if (state == -1) {
                if (offset < 0) {
                    mPaint.setTextSize(mMinTextSize);//最小字体大小
                } else {
                    // With sizes 24 to 32 and itemSize 100, state -1 at offset 50 gives 24 + 8 *
                    // 50 / 100 = 28, reaching 32 at offset 100.
                    mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * (offset) / itemSize);//根据偏离大小的不同在最小和最大字体之间绘制
                }
            } else if (state == 0) {

                // With the same numbers, state 0 at offset 25 gives 24 + 8 * 75 / 100 = 30.
                mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * ((float) itemSize - Math.abs(offset)) / itemSize);
            } else if (state == 1) {
                if (offset > 0) {
                    mPaint.setTextSize(mMinTextSize);
                } else {
                    mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * (-offset) / itemSize);
                }
            } else {
                mPaint.setTextSize(mMinTextSize);
            }

            // Alignment is picked on every draw; for left-to-right text ALIGN_OPPOSITE puts the
            // lines against the right edge of mMaxLineWidth.
            if (textRight) {
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
            }
            // Both layouts wrap at mMaxLineWidth with no extra line spacing and take the paint's
            // current size, so name and value share the interpolated size.
            StaticLayout layoutEntryName = new StaticLayout(entryNmae, 0, entryNmae.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            StaticLayout layoutEntryValue = new StaticLayout(entryValue, 0, entryValue.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            // In single-line mode the selected value is laid out again at mMinTextSize * 3 / 2 in
            // integer math, so 24 becomes 36 and 25 becomes 37, replacing the interpolated size.
            if (!selectPositionDrawDouble && state == 0) {
                mPaint.setTextSize(mMinTextSize * 3 / 2);
                layoutEntryValue = new StaticLayout(entryValue, 0, entryValue.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            }


            // Every item is drawn in mStartColor, whatever its state.
            mPaint.setColor(mStartColor);

            //设置偏移
            if (selectPositionDrawDouble) {
                // Layout heights are ints, so the free space is halved in integer math: item
                // height 100 with two 30-pixel lines puts the name at topOff + 20 and the value at
                // topOff + 50, centring the pair.
                float top = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2;
                float entryValueTop = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2 + layoutEntryName.getHeight();

                canvas.save();
                canvas.translate(0, top);//偏移至下一位置
                layoutEntryName.draw(canvas);//绘制
                canvas.restore();//恢复

                canvas.save();
                canvas.translate(0, entryValueTop);//偏移至下一位置
                // Values "0" to "4" replace the value line with an icon drawn at the translated
                // origin, so icons sit at the left edge whatever the alignment; any other value
                // falls back to text.
                if (entryValue.equals("0")) {
                    canvas.drawBitmap(bitmapicon_auto_c, 0, 0, mPaint);
                } else if (entryValue.equals("1")) {
                    canvas.drawBitmap(bitmapicon_bulb_c, 0, 0, mPaint);
                } else if (entryValue.equals("2")) {
                    canvas.drawBitmap(bitmapicon_lamp_c, 0, 0, mPaint);
                } else if (entryValue.equals("3")) {
                    canvas.drawBitmap(bitmapicon_sun_c, 0, 0, mPaint);
                } else if (entryValue.equals("4")) {
                    canvas.drawBitmap(bitmapicon_cloudy_c, 0, 0, mPaint);
                } else {
                    layoutEntryValue.draw(canvas);//绘制
                }
                canvas.restore();//恢复
            } else {
                if (state == 0) {
                    // With item height 100 and a 40-pixel value line, the value starts at topOff +
                    // 30.
                    float entryValueTop = topOff + (getItemHeight() - layoutEntryValue.getHeight()) / 2;//上部预留空白 垂直居中绘制
                    canvas.save();
                    canvas.translate(0, entryValueTop);
                    if (entryValue.equals("0")) {
                        canvas.drawBitmap(bitmapicon_auto_c, 0, 0, mPaint);
                    } else if (entryValue.equals("1")) {
                        canvas.drawBitmap(bitmapicon_bulb_c, 0, 0, mPaint);
                    } else if (entryValue.equals("2")) {
                        canvas.drawBitmap(bitmapicon_lamp_c, 0, 0, mPaint);
                    } else if (entryValue.equals("3")) {
                        canvas.drawBitmap(bitmapicon_sun_c, 0, 0, mPaint);
                    } else if (entryValue.equals("4")) {
                        canvas.drawBitmap(bitmapicon_cloudy_c, 0, 0, mPaint);
                    }
                    canvas.restore();
                } else {
                    // Unselected items in single-line mode keep both lines, stacked and centred as
                    // in double mode.
                    float top = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2;
                    float entryValueTop = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2 + layoutEntryName.getHeight();

                    canvas.save();
                    canvas.translate(0, top);//偏移至下一位置
                    layoutEntryName.draw(canvas);//绘制
                    canvas.restore();//恢复

                    canvas.save();
                    canvas.translate(0, entryValueTop);//偏移至下一位置
                    layoutEntryValue.draw(canvas);//绘制
                    canvas.restore();//恢复
                }
            }

        } else {
            //都是绘制文字
            if (state == -1) {
                // Same size rules as for index 3 above; these positions never swap values for
                // icons.
                if (offset < 0) {
                    mPaint.setTextSize(mMinTextSize);//最小字体大小
                } else {
                    mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * (offset) / itemSize);//根据偏离大小的不同在最小和最大字体之间绘制
                }
            } else if (state == 0) {

                mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * ((float) itemSize - Math.abs(offset)) / itemSize);
            } else if (state == 1) {
                if (offset > 0) {
                    mPaint.setTextSize(mMinTextSize);
                } else {
                    mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * (-offset) / itemSize);
                }
            } else {
                mPaint.setTextSize(mMinTextSize);
            }

            if (textRight) {
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
            }
            StaticLayout layoutEntryName = new StaticLayout(entryNmae, 0, entryNmae.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            StaticLayout layoutEntryValue = new StaticLayout(entryValue, 0, entryValue.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            if (!selectPositionDrawDouble && state == 0) {
                mPaint.setTextSize(mMinTextSize * 3 / 2);
                layoutEntryValue = new StaticLayout(entryValue, 0, entryValue.length(), mPaint, mMaxLineWidth, mAlignment, 1.0f, 0, true, null, 0);
            }


            mPaint.setColor(mStartColor);

            //设置偏移
            if (selectPositionDrawDouble) {
                float top = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2;
                float entryValueTop = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2 + layoutEntryName.getHeight();

                canvas.save();
                canvas.translate(0, top);//偏移至下一位置
                layoutEntryName.draw(canvas);//绘制
                canvas.restore();//恢复

                canvas.save();
                canvas.translate(0, entryValueTop);//偏移至下一位置
                layoutEntryValue.draw(canvas);//绘制
                canvas.restore();//恢复
            } else {
                if (state == 0) {
                    // Only the enlarged value is drawn for the selected item; its name is skipped.
                    float entryValueTop = topOff + (getItemHeight() - layoutEntryValue.getHeight()) / 2;//上部预留空白 垂直居中绘制
                    canvas.save();
                    canvas.translate(0, entryValueTop);
                    layoutEntryValue.draw(canvas);
                    canvas.restore();
                } else {
                    float top = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2;
                    float entryValueTop = topOff + (getItemHeight() - layoutEntryName.getHeight() - layoutEntryValue.getHeight()) / 2 + layoutEntryName.getHeight();

                    canvas.save();
                    canvas.translate(0, top);//偏移至下一位置
                    layoutEntryName.draw(canvas);//绘制
                    canvas.restore();//恢复

                    canvas.save();
                    canvas.translate(0, entryValueTop);//偏移至下一位置
                    layoutEntryValue.draw(canvas);//绘制
                    canvas.restore();//恢复
                }
            }
        }


    }


    /**
     * Name and value pair set only by the constructor; drawItem reads them as the upper and lower
     * line.
     */
    public static class DoubleLineItem {
        public String getName() {
            return Name;
        }

        private String Name;
        private String Value;

        public DoubleLineItem(String name, String value) {
            Name = name;
            Value = value;
        }

        public String getValue() {
            return Value;
        }

    }
}
