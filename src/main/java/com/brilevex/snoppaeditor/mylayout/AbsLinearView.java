/*
 * Base for LinearLayout panels that inflate their own layout into themselves. Each constructor
 * stores the context and runs one setup: it inflates the subclass's layout resource with this view
 * as parent, then calls initData, then onCreateView. Subclasses supply the layout id, the data
 * setup, the view wiring and a rotation handler.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class AbsLinearView extends LinearLayout {

    public String TAG = this.getClass().getSimpleName();
    public View absView = null;
    public Activity activity = null;
    public LayoutInflater inflater = null;
    public Context context = null;

    public int preSelectedId = -1;
    public boolean preIsNightScene = false;
    public int preISO = 0;
    public boolean preIsAutoIso = false;
    public long preTime = 0;
    /**
     * Vibration timing in milliseconds as taken by Vibrator.vibrate: wait 1, then vibrate 20.
     */
    public long[] pattern = {1, 20};

    public AbsLinearView(Context ctx) {
        super(ctx);
        context = ctx;
        createView();
    }

    public AbsLinearView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        createView();
    }

    public AbsLinearView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        context = ctx;
        createView();
    }

    /**
     * This runs inside the constructor, before subclass field initializers execute. A subclass
     * field set in initData or onCreateView must not also have an initializer, or it is
     * overwritten afterwards. Inflating with this as root attaches the layout here and returns
     * this view, so absView is the panel itself.
     */
    private void createView() {
        inflater = LayoutInflater.from(context);
        if (absView == null) {
            absView = inflater.inflate(setContentResID(), AbsLinearView.this);
        }
        initData();
        onCreateView();
    }

    /**
     * 加载视图前先传入参数
     */
    public abstract void initData();

    /**
     * 构造View
     */
    public abstract void onCreateView();

    /**
     * 资源文件
     */
    public abstract int setContentResID();

    public void updataViewImageRes(int id, int res) {

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public abstract void onDirectionChange(final Activity activity, final int degrees);


}
