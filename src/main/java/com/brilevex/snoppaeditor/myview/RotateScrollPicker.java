/*
 * A string picker built on ScrollPickerView that renders each item's text into an offscreen bitmap
 * sized to one visible slot. It rotates that bitmap by -degree and stretches it into the item's
 * slot on the canvas. drawItem receives a direction and a move offset; computeColor uses them to
 * blend the text colour between mStartColor and mEndColor, and scale uses them to shrink the slot
 * between mMaxScale and mMinScale. onSizeChanged recomputes the bitmap size from the view size and
 * visible item count, replacing the values read from XML. setRoate and setTextsize change the
 * rotation and the text size and then redraw.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.UtilFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RotateScrollPicker extends ScrollPickerView<String> {
    private TextPaint mPaint;
    private float mMinScale = 1;
    private float mMaxScale = 1;
    private int degree;
    private int mText_size = 48;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_CENTER;
    private int mMaxLineWidth = -1;
    private Context mContext;
    private int mMeasureHeight;
    private int mMeasureWidth;
    /**
     * Colour of the item at rest in the centre (direction 0 with zero offset). Neighbouring items
     * blend toward mEndColor.
     */
    private int mStartColor = 0xffff0000;
    private int mEndColor = 0xff888888;
    /**
     * Pixel size of each offscreen item bitmap. These values are replaced in onSizeChanged
     * whenever the visible count is non-zero.
     */
    private int mSpecifiedSizeWidth = 100;
    private int mSpecifiedSizeHeight = 100;

    private int mImageBitmapHeight = 100;
    private int mImageBitmapWidth = 100;
    /**
     * mRect1 is the source rect covering the whole rotated bitmap, and mRect2 is the item slot on
     * screen. mRectTemp is a scaled copy of mRect2.
     */
    private Rect mRect1 = new Rect();
    private Rect mRect2 = new Rect();
    private Rect mSpecifiedSizeRect = new Rect();
    private Rect mRectTemp = new Rect();

    public RotateScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public RotateScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        // Seeds the picker with eight items before attributes are read.
        String data[] = {"1", "2", "3", "4", "5", "6", "7", "8"};
        setData(new ArrayList<String>(Arrays.asList(data)));
        init(attrs);

    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Reads the BitmapScrollPicker styleable; any attribute that is absent keeps the
            // field's default.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.BitmapScrollPicker);
            mSpecifiedSizeWidth = typedArray.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_width, mSpecifiedSizeWidth);
            mSpecifiedSizeHeight = typedArray.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_draw_bitmap_height, mSpecifiedSizeHeight);
            mImageBitmapHeight = typedArray.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_image_bitmap_height, mImageBitmapHeight);
            mImageBitmapWidth = typedArray.getDimensionPixelOffset(R.styleable.BitmapScrollPicker_spv_image_bitmap_width, mImageBitmapWidth);
            mMinScale = typedArray.getFloat(R.styleable.BitmapScrollPicker_spv_min_scale, mMinScale);
            mMaxScale = typedArray.getFloat(R.styleable.BitmapScrollPicker_spv_max_scale, mMaxScale);
            mText_size = typedArray.getDimensionPixelSize(R.styleable.BitmapScrollPicker_spv_text_size, mText_size);
            mStartColor = typedArray.getColor(R.styleable.BitmapScrollPicker_spv_my_start_color, mStartColor);
            mEndColor = typedArray.getColor(R.styleable.BitmapScrollPicker_spv_my_end_color, mEndColor);
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMeasureWidth = getMeasuredWidth();
        mMeasureHeight = getMeasuredHeight();

        // Only the cross axis of mRect2 is fixed here; drawItem sets the scrolling axis for each
        // item.
        if (isHorizontal()) {
            mRect2.top = 0;
            mRect2.bottom = mMeasureHeight;
        } else {
            mRect2.left = 0;
            mRect2.right = mMeasureWidth;
        }
        if (mMaxLineWidth < 0) {
            mMaxLineWidth = getItemWidth();
        }

        int mVisible = getVisibleItemCount();
        // A zero visible count would make the per-slot division below fail, so the defaults are
        // kept.
        if (mVisible == 0) {
            return;
        }
        if (isHorizontal()) {
            // For example, a width of 600 with 3 visible items gives 200 px wide bitmaps at full
            // height.
            mSpecifiedSizeWidth = mMeasureWidth / mVisible;
            mSpecifiedSizeHeight = mMeasureHeight;
        } else {
            mSpecifiedSizeWidth = mMeasureWidth;
            mSpecifiedSizeHeight = mMeasureHeight / mVisible;
        }
    }

    public void setRoate(int angle) {
        this.degree = angle;
        invalidate();
    }

    public void setTextsize(int size) {
        // The size is given in dp and stored in px.
        this.mText_size = UtilFunction.dip2px(mContext, size);
        invalidate();
    }


    private Bitmap mergeBitmap(String source, float offset, int direction) {
        try {
            // A new bitmap is made per call. createBitmap throws for a zero size, which lands in
            // the catch and returns null, and drawItem then skips the item.
            Bitmap bitmap = Bitmap.createBitmap(mSpecifiedSizeWidth, mSpecifiedSizeHeight, Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFakeBoldText(false);
            // Sets mPaint's colour before the layout is built, so the text takes the blended
            // colour.
            computeColor(direction, getItemSize(), offset);

            mPaint.setTextSize(mText_size);
            // The layout is 3000 px wide with its text centred. For a 200 px bitmap, posetionx =
            // (200 - 3000) / 2 = -1400, which puts the layout's centre at 1500 - 1400 = 100, the
            // bitmap's centre.
            StaticLayout staticLayout = new StaticLayout(source, 0, source.length(), mPaint, 3000, mAlignment, 1.0f, 0.0f, true, null, 0);

            int mLayoutWidth = staticLayout.getWidth();
            int mLayoutHeight = staticLayout.getHeight();
            int posetionx = (mSpecifiedSizeWidth - mLayoutWidth) / 2;
            int posetiony = (mSpecifiedSizeHeight - mLayoutHeight) / 2;
            cs.save();
            cs.translate(posetionx, posetiony);
            staticLayout.draw(cs);
            cs.restore();

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void computeColor(int direction, int itemSize, float mMoveLen) {
        int color = mEndColor;
        // An item moving in its own direction (-1 with a negative move, or 1 with a positive one)
        // keeps mEndColor. Otherwise, with itemSize 100 and move 25, rate is 0.75, so the colour
        // is 75% of the way toward mEndColor. Other direction values keep mEndColor.
        if (direction == -1 || direction == 1) {
            if ((direction == -1 && mMoveLen < 0) || (direction == 1 && mMoveLen > 0)) {
                color = mEndColor;
            } else {
                float absMove = Math.abs(mMoveLen);
                float rate = (itemSize - absMove) / itemSize;
                color = computeGradientColor(mStartColor, mEndColor, rate);
            }
        } else if (direction == 0) {
            float absMove = Math.abs(mMoveLen);
            float rate = absMove / itemSize;
            color = computeGradientColor(mStartColor, mEndColor, rate);
        }
        mPaint.setColor(color);
    }

    /**
     * Interpolates each ARGB channel linearly after clamping rate to 0..1, and the Diff variables
     * are reused to hold the results. For example, a red channel going from 255 to 136 at rate 0.5
     * gives round(255 - 59.5) = 196.
     */
    private int computeGradientColor(int beginColor, int endColor, float rate) {
        if (rate < 0) {
            rate = 0;
        }
        if (rate > 1) {
            rate = 1;
        }
        int alpha1 = Color.alpha(beginColor);
        int red1 = Color.red(beginColor);
        int green1 = Color.green(beginColor);
        int blue1 = Color.blue(beginColor);
        int alpha2 = Color.alpha(endColor);
        int red2 = Color.red(endColor);
        int green2 = Color.green(endColor);
        int blue2 = Color.blue(endColor);
        int alphaDiff = alpha2 - alpha1;
        int redDiff = red2 - red1;
        int greenDiff = green2 - green1;
        int blueDiff = blue2 - blue1;

        alphaDiff = Math.round(alpha1 + alphaDiff * rate);
        redDiff = Math.round(red1 + redDiff * rate);
        greenDiff = Math.round(green1 + greenDiff * rate);
        blueDiff = Math.round(blue1 + blueDiff * rate);
        return Color.argb(alphaDiff, redDiff, greenDiff, blueDiff);
    }

    @Override
    public void drawItem(Canvas canvas, List<String> dataList, int currPos, int direction, float mMoveLen, float mItemOffset) {
        int itemSize = getItemSize();
        String data = dataList.get(currPos);
        Bitmap mBitmap = mergeBitmap(data, mMoveLen, direction);
        if (mBitmap == null) {
            return;
        }

        Matrix matrix = new Matrix();
        // Rotating the bitmap grows or swaps its bounds; at 90 degrees, for example, width and
        // height trade places. The whole result is then stretched into the slot.
        matrix.postRotate(-degree);
        Bitmap mBitmap1 = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        // mRect1's left and top stay 0, so it always spans the entire rotated bitmap.
        mRect1.right = mBitmap1.getWidth();
        mRect1.bottom = mBitmap1.getHeight();

        int padding = 0;
        if (isHorizontal()) {
            // The slot spans itemSize along the scroll axis, starting at mItemOffset.
            mRect2.left = padding + (int) mItemOffset;
            mRect2.right =  (int) (mItemOffset + itemSize - padding);
        } else {
            mRect2.top = padding + (int) mItemOffset;
            mRect2.bottom = (int) (mItemOffset + itemSize  - padding);
        }
        // Scaling works on a copy, so mRect2 keeps the cross-axis bounds set in onSizeChanged for
        // the next item.
        mRectTemp.set(mRect2);
        scale(mRectTemp, direction, itemSize, mMoveLen);
        canvas.drawBitmap(mBitmap1, mRect1, mRectTemp, null);
    }

    private void scale(Rect r, int direction, int itemSize, float mMoveLen) {
        if (mMinScale == 1 && mMaxScale == 1) {
            return;
        }
        // Equal scales shrink every item by the same fixed factor, whatever its motion.
        if (mMinScale == mMaxScale) {
            float xOff = (r.width() - r.width() * mMinScale) / 2;
            float yOff = (r.height() - r.height() * mMinScale) / 2;
            r.left += xOff;
            r.right -= xOff;
            r.top += yOff;
            r.bottom -= yOff;
            return;
        }
        float xOff;
        float yOff;
        // An item moving in its own direction uses mMinScale; otherwise the scale grows toward
        // mMaxScale as the move approaches itemSize.
        if (direction == -1 || direction == 1) {
            if ((direction == -1 && mMoveLen < 0) || (direction == 1 && mMoveLen > 0)) {
                xOff = (r.width() - r.width() * mMinScale) / 2;
                yOff = (r.height() - r.height() * mMinScale) / 2;
            } else {
                float absMove = Math.abs(mMoveLen);
                float rate = absMove / itemSize;
                xOff = (r.width() - r.width() * (mMinScale + (mMaxScale - mMinScale) * rate)) / 2;
                yOff = (r.height() - r.height() * (mMinScale + (mMaxScale - mMinScale) * rate)) / 2;
            }
        } else if (direction == 0) {
            // For example, with min 0.6, max 1.0, itemSize 100 and move 50: rate is 0.5, the scale
            // is 0.8, and a 200 px wide slot gets xOff = 20. At rest, rate is 1 and the scale is
            // mMaxScale.
            float absMove = Math.abs(mMoveLen);
            float rate = (itemSize - absMove) / itemSize;
            xOff = (r.width() - r.width() * (mMinScale + (mMaxScale - mMinScale) * rate)) / 2;
            yOff = (r.height() - r.height() * (mMinScale + (mMaxScale - mMinScale) * rate)) / 2;
        } else {
            xOff = (r.width() - r.width() * mMinScale) / 2;
            yOff = (r.height() - r.height() * mMinScale) / 2;
        }
        // The float offsets are truncated to int by the compound assignments.
        r.left += xOff;
        r.right -= xOff;
        r.top += yOff;
        r.bottom -= yOff;
    }
}
