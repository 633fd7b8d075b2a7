/*
 * A base LinearLayout that inflates a subclass-chosen layout into itself while it is being
 * constructed, then calls the subclass's setup hook. Each constructor stores the context before
 * createView, because inflation needs it. When layout changes, the stored rotation value is passed
 * again to the subclass's direction hook.
 */
package com.brilevex.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class AbsLinearView extends LinearLayout {
    public String TAG = "mylayout";
    public View absView = null;
    public LayoutInflater inflater = null;
    public Context context = null;
    /**
     * Read in onLayout; nothing here assigns it, so it stays 0 unless a subclass sets it.
     */
    protected int currentDegress = 0;

    public AbsLinearView(Context context) {
        super(context);
        this.context = context;
        // Runs inside the superclass constructor, so the subclass hooks execute before the
        // subclass's own field initializers.
        createView();
    }

    public AbsLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public AbsLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            //当view变化后 重新再设置方向
            this.derecitonChange(currentDegress);
        }
    }

    private void createView() {
        inflater = LayoutInflater.from(context);
        if (absView == null) {
            // With this view as the root, inflate attaches the layout and returns the root itself.
            absView = inflate(context, setContentResID(), this);
        }
        onCreateView();
    }

    public float dp2px(float dp) {
        if (context == null) {
            // Without a context, a fixed density of 3 is assumed, so 10dp becomes 30px.
            return dp * 3;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * 设置布局资源ID
     */
    public abstract int setContentResID();

    /**
     * 进行具体的初始话设置
     */
    public abstract void onCreateView();

    /**
     * 监听 方向变化
     */
    public abstract void derecitonChange(int decrion);
}
