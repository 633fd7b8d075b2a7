package com.brilevex.common.view.scrollerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brilevex.common.R;

/**
 * 文字选择器共用的绘制：居中项用最大字号和起始色，离开中间时渐变到最小字号和结束色。
 * 三个包的 StringScrollPicker 都用它画字。
 */
public class StringItemPainter {

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int mMinTextSize = 24;
    private int mMaxTextSize = 32;
    private int mStartColor = Color.BLACK;
    private int mEndColor = Color.GRAY;
    private int mMaxLineWidth = -1;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_CENTER;
    private boolean mSingleLine = false;

    public StringItemPainter(Context context, AttributeSet attrs) {
        mPaint.setStyle(Paint.Style.FILL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StringScrollPicker);
            mMinTextSize = a.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_min_text_size, mMinTextSize);
            mMaxTextSize = a.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_max_text_size, mMaxTextSize);
            mStartColor = a.getColor(R.styleable.StringScrollPicker_spv_start_color, mStartColor);
            mEndColor = a.getColor(R.styleable.StringScrollPicker_spv_end_color, mEndColor);
            mMaxLineWidth = a.getDimensionPixelSize(R.styleable.StringScrollPicker_spv_max_line_width, mMaxLineWidth);
            int align = a.getInt(R.styleable.StringScrollPicker_spv_alignment, 1);
            if (align == 2) {
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
            } else if (align == 3) {
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            a.recycle();
        }
    }

    public void setTextSize(int minSize, int maxSize) {
        mMinTextSize = minSize;
        mMaxTextSize = maxSize;
    }

    public void setColor(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
    }

    public void setSingleLine(boolean singleLine) {
        mSingleLine = singleLine;
    }

    public TextPaint getPaint() {
        return mPaint;
    }

    /**
     * 0 为远离中间，1 为正在中间
     */
    public static float centerFraction(int relative, float moveLength, int itemSize) {
        if (itemSize <= 0) {
            return relative == 0 ? 1 : 0;
        }
        if (relative == 0) {
            return (itemSize - Math.abs(moveLength)) / itemSize;
        } else if (relative == -1 && moveLength > 0) {
            return moveLength / itemSize;
        } else if (relative == 1 && moveLength < 0) {
            return -moveLength / itemSize;
        }
        return 0;
    }

    public static int gradientColor(int fromColor, int toColor, float percent) {
        percent = Math.max(0, Math.min(1, percent));
        return Color.argb(
                Math.round(Color.alpha(fromColor) + (Color.alpha(toColor) - Color.alpha(fromColor)) * percent),
                Math.round(Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * percent),
                Math.round(Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * percent),
                Math.round(Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * percent));
    }

    /**
     * 在 top（竖直方向的 top 或水平方向的 left）处的 item 格里居中画字
     */
    public void draw(Canvas canvas, ScrollPickerView<?> view, CharSequence text, int relative, float moveLength, float top) {
        if (text == null) {
            return;
        }
        float fraction = centerFraction(relative, moveLength, view.getItemSize());
        mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * fraction);
        mPaint.setColor(gradientColor(mEndColor, mStartColor, fraction));
        int width = mMaxLineWidth > 0 ? mMaxLineWidth : Math.max(1, view.getItemWidth());
        if (mSingleLine) {
            text = TextUtils.ellipsize(text, mPaint, width, TextUtils.TruncateAt.END);
        }
        StaticLayout layout = new StaticLayout(text, 0, text.length(), mPaint, width, mAlignment, 1.0f, 0, true, null, 0);
        float x = (view.getItemWidth() - layout.getWidth()) / 2f;
        float y = (view.getItemHeight() - layout.getHeight()) / 2f;
        if (view.isHorizontal()) {
            x += top;
        } else {
            y += top;
        }
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }
}
