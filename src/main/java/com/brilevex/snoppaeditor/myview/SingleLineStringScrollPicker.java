package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 每项只画一行文字（过长以省略号结尾）的文字滚动选择器
 */
public class SingleLineStringScrollPicker extends StringScrollPicker {

    public SingleLineStringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleLineStringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPainter.setSingleLine(true);
    }
}
