/*
 * Shows the slow-motion settings panel: a grid of speed choices and, on devices that support HEVC,
 * a grid of video formats. Each grid is fed by a GridViewAdapter, and a tap writes the chosen
 * position into the shared Atom2Account user info and then tells the optional parameter-change
 * listener. A touch listener on the whole view swallows taps while the panel is open and closes it
 * on release, and clickPamaraterItemView opens it. onLayout applies the rotation again whenever
 * the panel's measured size changes. All view and adapter fields are set in onCreateView, so the
 * other methods rely on it having run first.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.GridViewAdapter;
import com.brilevex.atom2.customview.MyGridView;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class SlowMotionLayout extends ShootingModelBaseView implements View.OnClickListener {

    //MyGridView
    private MyGridView speedGrid;
    //MyGridView
    private MyGridView formatGrid;
    //parameter adapter
    private GridViewAdapter speedAdapter, formatAdapter;

    /**
     * Grid positions index these lists, and the saved slowSpeed and videoFormat values are
     * positions into them.
     */
    private List<String> speedList;
    private List<String> formatList;

    //parameter menu
    private View parameterLayout;
    //parameter menu width ,height
    private int oldWidth, oldHeight;
    private TextView formatText;

    public SlowMotionLayout(Context context) {
        super(context);

    }

    public SlowMotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SlowMotionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    @Override
    public int setContentResID() {
        return R.layout.atom2_slow_motion_layout;
    }

    @Override
    public void onCreateView() {
        parameterLayout = findViewById(R.id.parameterLayout);
        parameterLayout.setOnClickListener(this);
        parameterLayout.setVisibility(INVISIBLE);

        speedGrid = (MyGridView) findViewById(R.id.speedGrid);
        formatGrid = (MyGridView) findViewById(R.id.formatGrid);
        formatText = (TextView) findViewById(R.id.formatText);

        speedList = new ArrayList<String>();
        formatList = new ArrayList<String>();

        // The lists are filled once here and the adapters keep them, so their order must match the
        // positions stored in the account.
        speedList.addAll(DataLoadsUtils.getInstance().getSpeedList(getContext()));
        formatList.addAll(DataLoadsUtils.getInstance().getFormatList());

        speedAdapter = new GridViewAdapter(context, speedList, 1);
        formatAdapter = new GridViewAdapter(context, formatList, 1);
        speedGrid.setAdapter(speedAdapter);
        formatGrid.setAdapter(formatAdapter);

        speedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the speed already selected returns early, so the resolution and the
                // listener are not set again for no change.
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed == position)
                    return;
                speedAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed = (position);
                // The speed label is stored as the resolution for whichever shooting model is
                // current, keyed by that model's index.
                int index = Atom2Account.getInstance().userInfo.currentShootingModel;
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(index,speedList.get(position));
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter1(speedList.get(position));
            }
        });


        formatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the speed grid, there is no same-position check here, so tapping the
                // selected format writes it and notifies the listener again.
                formatAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = position;
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter2(formatList.get(position));
            }
        });
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN is consumed while the panel is open so that the rest of the gesture,
                // including ACTION_UP, reaches this listener; returning false lets touches through
                // when the panel is hidden.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (parameterLayout.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP:
                        // Releasing a touch outside the open panel hides it and consumes the
                        // event, so that tap does nothing else.
                        if (parameterLayout.getVisibility() == View.VISIBLE) {
                            showParameterView(false);
                            return true;
                        }
                        break;
                }
                return false;

            }
        });

        // Without HEVC support the format choices are hidden, but initData still selects the saved
        // videoFormat in the hidden grid.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.
                isSupportHevcFormat()) {
            formatText.setVisibility(View.VISIBLE);
            formatGrid.setVisibility(View.VISIBLE);
        } else {
            formatText.setVisibility(View.GONE);
            formatGrid.setVisibility(View.GONE);
        }

        initData();
    }


    private void initData() {

        // The saved positions are restored into the adapters; they are used as list positions as
        // they are.
        speedAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed);
        formatAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat);
    }

    @Override
    public void loadCameraParameterData(boolean firstIn) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Both sizes start at 0, so the first layout that gives the panel a real size runs the
        // rotation again; before layout getWidth and getHeight are 0 and the offsets below would
        // be wrong.
        if (oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()) {
            derecitonChange(currentDegress);
            //View有觉得宽度，就记录一下
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    @Override
    public void derecitonChange(int degress) {
        // For 90 and 270 the panel is turned sideways, so it is shifted by half the difference of
        // its sides to stay centred. For example, width 600 and height 400 give translationY
        // (600-400)/2 = 100, and translationX 100 - dp2px(38) at 270 or its negative at 90. At 0
        // both translations reset and the top margin grows to 48dp.
        this.currentDegress = degress;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parameterLayout.getLayoutParams();

        float currentY = 0;
        float currentX = 0;
        float currentMargin = dp2px(10);
        AnimatorSet setCamera = new AnimatorSet();
        switch (degress) {
            case 270:
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - parameterLayout.getHeight()) / 2 ));
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", (parameterLayout.getWidth() - parameterLayout.getHeight()) / 2 -dp2px(38)));
                currentMargin = dp2px(10);
                break;
            case 90:
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - parameterLayout.getHeight()) / 2 ));
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", -((parameterLayout.getWidth() - parameterLayout.getHeight()) / 2 -dp2px(38))));
                currentMargin = dp2px(10);
                break;
            case 0:
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", currentY));
                setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", currentX));
                currentMargin = dp2px(48);
                break;
            default:
                // other angles keep the current position and margin
                currentMargin = layoutParams.topMargin;
                break;
        }

        layoutParams.topMargin = (int) currentMargin;
        parameterLayout.setLayoutParams(layoutParams);
        // The panel is rotated opposite to the device angle, and duration 0 makes every change
        // jump at once instead of animating.
        setCamera.playTogether(ObjectAnimator.ofFloat(parameterLayout, "rotation", -degress));
        setCamera.setDuration(0);

        setCamera.start();
    }

    /**
     * Having a click listener makes the panel clickable, so taps inside it are consumed by the
     * panel itself and do not reach the touch listener that closes it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parameterLayout:
                break;
            default:
                return;
        }
    }


    /**
     * This only opens the panel; it is closed by the touch listener when a touch is released
     * outside it.
     */
    public void clickPamaraterItemView() {
        if (parameterLayout.getVisibility() != View.VISIBLE)
            showParameterView(true);
    }

    /*
     * 参数面板显示、隐藏
     */
    private void showParameterView(boolean show) {
        // The fade is started before the visibility changes, so hiding ends with the panel
        // INVISIBLE and not GONE, which keeps its size for onLayout.
        if (show) {
            MyAnimationUtils.fade_in(context, parameterLayout);
            parameterLayout.setVisibility(View.VISIBLE);
        } else {
            MyAnimationUtils.fade_out(context, parameterLayout);
            parameterLayout.setVisibility(View.INVISIBLE);
        }

    }
}
