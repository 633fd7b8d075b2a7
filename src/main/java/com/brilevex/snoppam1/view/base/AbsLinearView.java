/*
 * Base for custom linear layouts that fill themselves from a layout resource while they are being
 * constructed. Each of the three constructors stores the context and then runs createView, which
 * inflates the subclass's layout into this view and then calls initData and onCreateView in that
 * order. All of this runs inside the superclass constructor, so subclass field initializers have
 * not yet run when the abstract hooks are called.
 */
package com.brilevex.snoppam1.view.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class AbsLinearView extends LinearLayout {
    public String TAG = getClass().getSimpleName();
    public View absView = null;
    public Activity activity = null;
    public LayoutInflater inflater = null;

    public Context context = null;

    public AbsLinearView(Context context) {
        super(context);
        this.context = context;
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

    /**
     * Called from every constructor, before any subclass constructor body or field initializer
     * runs, so values that initData or onCreateView store in subclass fields must not be
     * overwritten by initializers declared on those fields.
     */
    private void createView() {
        inflater = LayoutInflater.from(context);
        if (absView == null) {
            // With this view as the root, the inflated children are attached to it and the
            // returned view is this layout itself, so absView ends up referring to this.
            absView = inflate(context, setContentResID(), this);
        }
        // initData runs before onCreateView so that collections or state it prepares already exist
        // when the views are wired up.
        initData();
        onCreateView();
    }

    public void setActivity(Activity activity){
        this.activity=activity;
    }

    public abstract void onDirectionChange(Activity activity, int directionID);

    public abstract void initData();

    public abstract int setContentResID();

    public abstract void onCreateView();

    /**
     * Default does nothing; subclasses override it to change an image resource.
     */
    public void updataViewImageRes(int resID, int drawableID) {
        //AbsLinearView 不处理
    }
}
