/*
 * Adds two empty view lists to the inflated panel. The base setup calls initData before
 * onCreateView, so subclasses that keep this implementation can fill both lists while wiring their
 * views.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public abstract class BaseMenuView extends AbsLinearView {

    public ArrayList<View> widgetList;//控件列表
    public ArrayList<View> layoutList;//布局列表

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        widgetList = new ArrayList<>();
        layoutList = new ArrayList<>();
    }

}
