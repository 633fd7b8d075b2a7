package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brilevex.common.view.scrollerview.StringItemPainter;

import java.util.List;

/**
 * 文字滚动选择器
 */
public class StringScrollPicker extends ScrollPickerView<CharSequence> {

    protected final StringItemPainter mPainter;

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPainter = new StringItemPainter(context, attrs);
    }

    @Override
    public void drawItem(Canvas canvas, List<CharSequence> data, int position, int relative, float moveLength, float top) {
        mPainter.draw(canvas, this, data.get(position), relative, moveLength, top);
    }
}
