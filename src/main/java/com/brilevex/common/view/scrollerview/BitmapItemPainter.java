package com.brilevex.common.view.scrollerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.brilevex.common.R;

/**
 * 图片选择器共用的绘制：图片画在 item 格中间（可指定绘制尺寸），居中项放大到 maxScale，其余为 minScale；
 * 可在图片下方写一行名字。atom2 和 snoppaeditor 的图片选择器都用它。
 */
public class BitmapItemPainter {

    private int mDrawWidth = -1;
    private int mDrawHeight = -1;
    private float mMinScale = 1f;
    private float mMaxScale = 1f;
    private int mStartColor = Color.WHITE;
    private int mEndColor = Color.GRAY;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mSrc = new Rect();
    private final RectF mDst = new RectF();

    public BitmapItemPainter(Context context, AttributeSet attrs) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BitmapScrollPicker);
            mDrawWidth = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_width, mDrawWidth);
            mDrawHeight = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_height, mDrawHeight);
            mMinScale = a.getFloat(R.styleable.BitmapScrollPicker_spv_min_scale, mMinScale);
            mMaxScale = a.getFloat(R.styleable.BitmapScrollPicker_spv_max_scale, mMaxScale);
            mTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.BitmapScrollPicker_spv_text_size, 24));
            mStartColor = a.getColor(R.styleable.BitmapScrollPicker_spv_my_start_color, mStartColor);
            mEndColor = a.getColor(R.styleable.BitmapScrollPicker_spv_my_end_color, mEndColor);
            a.recycle();
        }
    }

    public void setScale(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
    }

    /**
     * 画一项：图片在上，label（可为 null）在下
     */
    public void draw(Canvas canvas, ScrollPickerView<?> view, Bitmap bitmap, CharSequence label, int relative, float moveLength, float top) {
        float fraction = StringItemPainter.centerFraction(relative, moveLength, view.getItemSize());
        float scale = mMinScale + (mMaxScale - mMinScale) * fraction;
        float left = view.isHorizontal() ? top : 0;
        float itemTop = view.isHorizontal() ? 0 : top;
        float textHeight = label == null ? 0 : mTextPaint.getFontSpacing();
        float width = mDrawWidth > 0 ? mDrawWidth : view.getItemWidth();
        float height = mDrawHeight > 0 ? mDrawHeight : view.getItemHeight() - textHeight;
        if (bitmap != null && width > 0 && height > 0) {
            // 保持图片比例放进 width x height
            float fit = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight()) * scale;
            float w = bitmap.getWidth() * fit;
            float h = bitmap.getHeight() * fit;
            float cx = left + view.getItemWidth() / 2f;
            float cy = itemTop + (view.getItemHeight() - textHeight) / 2f;
            mSrc.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mDst.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            canvas.drawBitmap(bitmap, mSrc, mDst, null);
        }
        if (label != null) {
            mTextPaint.setColor(StringItemPainter.gradientColor(mEndColor, mStartColor, fraction));
            canvas.drawText(label, 0, label.length(), left + view.getItemWidth() / 2f,
                    itemTop + view.getItemHeight() - mTextPaint.descent(), mTextPaint);
        }
    }
}
