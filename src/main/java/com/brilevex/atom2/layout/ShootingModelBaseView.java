/*
 * Abstract LinearLayout that, while it is being built, inflates the subclass's layout into itself,
 * calls onCreateView(), and only then sets initViewComplete. Because setContentResID() and
 * onCreateView() run from this constructor, they run before the subclass's own field initializers,
 * so they cannot rely on those fields. onLayout reapplies the stored rotation through
 * derecitonChange whenever the view's bounds change. Subclasses report parameter text through the
 * ShootingModelParameterChangeLisener that was set.
 */
package com.brilevex.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ShootingModelBaseView extends LinearLayout {
    public String TAG = "mylayout";
    //绑定到的view
    public View absView = null;
    public LayoutInflater inflater = null;
    public Context context = null;
    protected ShootingModelParameterChangeLisener shootingModelParameterChangeLisener;
    protected int currentDegress = 0;
    protected boolean initViewComplete;

    public ShootingModelBaseView(Context context) {
        super(context);
        this.context = context;
        // context is assigned before createView(), so dp2px() already uses the real display
        // metrics inside onCreateView().
        createView();
    }

    public ShootingModelBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public ShootingModelBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    /**
     * 监听宽高变化
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only when the bounds change, so that the layout adjusted for rotation follows the
        // new width and height.
        if (changed) {
            derecitonChange(currentDegress);
        }
    }

    //绑定layout，加载layout文件
    private void createView() {
        inflater = LayoutInflater.from(context);
        if (absView == null) {
            // Inflates with this view as the root and attaches to it, so findViewById on this view
            // reaches the inflated children.
            absView = inflate(context, setContentResID(), this);
        }
        onCreateView();
        initViewComplete = true;
    }

    //设置Layout ID
    public abstract int setContentResID();

    //Layout View Init完成调用这个函数
    public abstract void onCreateView();

    //更新数据
    public abstract void loadCameraParameterData(boolean isVideoFps);

    //旋转
    public abstract void derecitonChange(int degress);

    /**
     * When context is null it falls back to a fixed factor of 3, so 10dp becomes 30px. Otherwise
     * it converts with the screen density.
     */
    public float dp2px(float dp) {
        if (context == null) {
            return dp * 3;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setClickShootingModelLisener(ShootingModelParameterChangeLisener shootingModelParameterChangeLisener) {
        this.shootingModelParameterChangeLisener = shootingModelParameterChangeLisener;
    }

    public interface ShootingModelParameterChangeLisener {
        void showParameter1(String s);

        void showParameter2(String s);

        void showParameter3(String s);

        void showParameter4(String s);
    }
}
