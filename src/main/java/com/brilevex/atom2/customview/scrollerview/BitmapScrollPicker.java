package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brilevex.atom2.model.BitmapStringModel;
import com.brilevex.common.view.scrollerview.BitmapItemPainter;

import java.util.List;

/**
 * 拍摄模式 / 跟随模式选择器：每项是模式图标和名字，居中项用调整中的图标
 */
public class BitmapScrollPicker extends ScrollPickerView<BitmapStringModel> {

    private final BitmapItemPainter mPainter;

    public BitmapScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPainter = new BitmapItemPainter(context, attrs);
    }

    @Override
    public void drawItem(Canvas canvas, List<BitmapStringModel> data, int position, int relative, float moveLength, float top) {
        BitmapStringModel model = data.get(position);
        Bitmap bitmap = model.getBitmap();
        if (relative == 0 && model.getAdjustBitmap() != null) {
            bitmap = model.getAdjustBitmap();
        }
        mPainter.draw(canvas, this, bitmap, model.getString(), relative, moveLength, top);
    }
}
