/*
 * Image picker built on ScrollPickerView: for each item, drawItem takes the selected image when
 * state is 0 and the normal image otherwise, and stretches it into a rectangle covering the item
 * slot. scale then resizes that rectangle about its center between mMinScale and mMaxScale, based
 * on state and offset, so images change size as they approach the selected slot. Scales and sizes
 * come from BitmapScrollPicker attributes read once in init. onSizeChanged fixes the slot's
 * cross-axis edges, and drawItem sets its scroll-axis edges for each item.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.StringAddBitmap;

import java.util.List;

public class MenuScrollPicker extends ScrollPickerView<StringAddBitmap> {

    private float mMinScale = 1.0f;
    private float mMaxScale = 1.0f;

    //默认字体大小
    private int mText_size = 48;

    private int mMeasureWidth;
    private int mMeasureHeight;

    /**
     * Slot rectangle: onSizeChanged sets its cross-axis edges, and drawItem sets its scroll-axis
     * edges for each item.
     */
    private Rect mRect2 = new Rect();
    private Rect mSpecifiedSizeRect = new Rect();
    private int mSpecifiedSizeWidth = -1;
    private int mSpecifiedSizeHeight = -1;
    /**
     * Source rectangle; left and top stay 0, so it covers the whole bitmap.
     */
    private Rect mRect1 = new Rect();
    private int mImageBitmapHeight = 100;
    private int mImageBitmapWidth = 100;

    private Context mContext;

    public MenuScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(attrs);
    }

    public MenuScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }


    /**
     * Each attribute falls back to the field's current value when the layout leaves it out;
     * recycling the TypedArray returns it to the system pool.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BitmapScrollPicker);

            mSpecifiedSizeWidth = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_width, mSpecifiedSizeWidth);
            mSpecifiedSizeHeight = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_height, mSpecifiedSizeHeight);
            mImageBitmapHeight = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_image_bitmap_height, mImageBitmapHeight);
            mImageBitmapWidth = a.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_image_bitmap_width, mImageBitmapWidth);
            mMinScale = a.getFloat(R.styleable.BitmapScrollPicker_spv_min_scale, mMinScale);
            mMaxScale = a.getFloat(R.styleable.BitmapScrollPicker_spv_max_scale, mMaxScale);

            mText_size = a.getDimensionPixelSize(R.styleable.BitmapScrollPicker_spv_text_size, mText_size);
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMeasureWidth = getMeasuredWidth();
        mMeasureHeight = getMeasuredHeight();

        // Horizontal pickers span the full height and lay items out along x; vertical ones span
        // the full width and lay items out along y.
        if (isHorizontal()) {
            mRect2.top = 0;
            mRect2.bottom = mMeasureHeight;
        } else {
            mRect2.left = 0;
            mRect2.right = mMeasureWidth;
        }
    }


    @Override
    public void drawItem(Canvas canvas, List<StringAddBitmap> data, int position, int state, float touchRawX, float leftOffset) {
        int itemSize = getItemSize();

        Bitmap bitmap1 = data.get(position).getModelIma();
        Bitmap bitmap2 = data.get(position).getSelectmodelIma();


        // 只有 state 为 0 的项使用选中图片
        if (state != 0) {
            bitmap2 = bitmap1;


        }

        // Sizing the source after the state check matches it to the image actually drawn, since
        // the selected and normal images may differ in size.
        mRect1.right = bitmap2.getWidth();
        mRect1.bottom = bitmap2.getHeight();
        //控件的宽和高
        if (isHorizontal()) {
            mRect2.left = (int) leftOffset + 0;
            mRect2.right = (int) (leftOffset + itemSize - 0);
        } else {
            mRect2.top = (int) leftOffset + 0;
            mRect2.bottom = (int) (leftOffset + itemSize - 0);
        }
        // Scaling a copy stops mRect2's cross-axis edges, which are set only in onSizeChanged,
        // from shrinking further on every draw.
        mRectTemp.set(mRect2);
        scale(mRectTemp, state, itemSize, touchRawX);
        //如果要对图片进行缩小  则第一个Rect为图片长宽，第二个Rect为显示要缩小的长宽
        canvas.drawBitmap(bitmap2, mRect1, mRectTemp, null);
    }

    private Rect mRectTemp = new Rect();

    /**
     * 根据状态、偏移量 缩放bitmap
     *
     * @param srcBitmapRect bitmap位置矩形
     * @param state         状态(0 为选中项, -1 和 1 为其两侧)
     * @param itemSize      ItemView长边方向的尺寸
     * @param offset        偏移量
     */
    private void scale(Rect srcBitmapRect, int state, int itemSize, float offset) {
        // Cases: equal scales resize every item by mMinScale; items with a state other than -1, 0
        // or 1, state -1 with a negative offset and state 1 with a positive offset get mMinScale;
        // other neighbors interpolate by |offset|/itemSize, and the selected item by (itemSize -
        // |offset|)/itemSize.
        if (mMinScale == 1.0f && mMaxScale == 1.0f) {
            return;
        }
        float scaleX, scaleY;
        if (mMinScale == mMaxScale) {
            scaleX = (srcBitmapRect.width() - mMinScale * srcBitmapRect.width()
            ) / 2f;
            scaleY = (srcBitmapRect.height() - mMinScale * srcBitmapRect.height()
            ) / 2f;
        } else {

            if ((state != -1 && state != 1 && state != 0) ||
                    (state == -1 && offset < 0) ||
                    (state == 1 && offset > 0)) {
                scaleX = (srcBitmapRect.width() - mMinScale * srcBitmapRect.width()
                ) / 2f;
                scaleY = (srcBitmapRect.height() - mMinScale * srcBitmapRect.height()
                ) / 2f;
            } else {
                if (state == -1 || state == 1) {
                    // Example: mMinScale 0.6, mMaxScale 1.0, itemSize 100 and a 100 px slot. A
                    // neighbor at offset 25 scales to 0.7, so each side moves in by (100 - 70)/2 =
                    // 15, while the selected item at offset 25 gets f = 0.75, scale 0.9 and an
                    // inset of 5.
                    float percent = Math.abs(offset) / itemSize;
                    scaleX = (srcBitmapRect.width() - (mMinScale + (mMaxScale - mMinScale) * percent) * srcBitmapRect.width()
                    ) / 2f;
                    scaleY = (srcBitmapRect.height() - (mMinScale + (mMaxScale - mMinScale) * percent) * srcBitmapRect.height()
                    ) / 2f;
                } else {
                    float f = (itemSize - Math.abs(offset)) / itemSize;
                    scaleX = (srcBitmapRect.width() - (mMinScale + (mMaxScale - mMinScale) * f) * srcBitmapRect.width()
                    ) / 2f;
                    scaleY = (srcBitmapRect.height() - (mMinScale + (mMaxScale - mMinScale) * f) * srcBitmapRect.height()
                    ) / 2f;
                }
            }
        }
        // Each side moves by half the size change, so the image resizes about its center; the int
        // casts drop fractional pixels.
        srcBitmapRect.left = (int) (srcBitmapRect.left + scaleX);
        srcBitmapRect.right = (int) (srcBitmapRect.right - scaleX);
        srcBitmapRect.top = (int) (srcBitmapRect.top + scaleY);
        srcBitmapRect.bottom = (int) (srcBitmapRect.bottom - scaleY);
    }
}
