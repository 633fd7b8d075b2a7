package com.brilevex.atom2.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.brilevex.common.view.gridheaders.TrustyGridGridView;

/**
 * ATOM2 相册的按日期分组网格
 */
public class MyTrustyGridGridView extends TrustyGridGridView {

    public MyTrustyGridGridView(Context context) {
        super(context);
    }

    public MyTrustyGridGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTrustyGridGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
