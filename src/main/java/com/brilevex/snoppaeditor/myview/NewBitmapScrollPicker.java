package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brilevex.common.view.scrollerview.BitmapItemPainter;
import com.brilevex.snoppaeditor.myutils.NewBitmapScrollItem;

import java.util.List;

/**
 * 图片滚动选择器（白平衡）：居中项画选中图，其余画未选中图
 */
public class NewBitmapScrollPicker extends ScrollPickerView<NewBitmapScrollItem> {

    private final BitmapItemPainter mPainter;

    public NewBitmapScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewBitmapScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPainter = new BitmapItemPainter(context, attrs);
    }

    @Override
    public void drawItem(Canvas canvas, List<NewBitmapScrollItem> data, int position, int relative, float moveLength, float top) {
        NewBitmapScrollItem item = data.get(position);
        Bitmap bitmap = relative == 0 && item.getSelect() != null ? item.getSelect() : item.getUnselect();
        mPainter.draw(canvas, this, bitmap, null, relative, moveLength, top);
    }
}
