package com.brilevex.atom2.customview.scrollerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首次使用提示框里展示拍摄 / 跟随模式的选择器，与 BitmapScrollPicker 相同
 */
public class HintBitmapScrollPicker extends BitmapScrollPicker {

    public HintBitmapScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintBitmapScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
