/*
 * Menu view base that supplies two empty view lists for subclasses to fill. initData, which the
 * parent constructor runs before onCreateView, creates both lists.
 */
package com.brilevex.snoppam1.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public abstract class BaseMenuView extends AbsLinearView {
    public ArrayList<View> widgetList;
    public ArrayList<View> layoutList;

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Because this runs during the parent constructor, a subclass that overrides initData must
     * call super or both lists remain null in onCreateView.
     */
    @Override
    public void initData() {
        widgetList = new ArrayList<>();
        layoutList = new ArrayList<>();
    }
}
