/*
 * Shows the settings for timed interval shooting: pickers for interval and duration, grids for
 * resolution and screen-on mode, and a label with the resulting video length. onCreateView fills
 * the option lists from DataLoadsUtils and wires listeners that store each selection in the shared
 * Atom2Account shootingModelParameter and pass its label to shootingModelParameterChangeLisener.
 * initData then restores the saved selections. The settings panel starts invisible;
 * clickPamaraterItemView shows it and a touch release on this view hides it. onLayout and
 * derecitonChange rotate and place the panel for the device orientation, and
 * loadCameraParameterData reloads the resolution options.
 */
package com.brilevex.atom2.layout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.GridViewAdapter;
import com.brilevex.atom2.customview.MyGridView;
import com.brilevex.atom2.customview.scrollerview.ScrollPickerView;
import com.brilevex.atom2.customview.scrollerview.StringScrollPicker;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DelayVideoLayout extends ShootingModelBaseView implements View.OnClickListener {

    private final static String TAG = DelayVideoLayout.class.getSimpleName();
    private ScrollView parameterLayout;

    private MyGridView resolutionGrid;
    private MyGridView screenAlwaysOnGrid;

    private StringScrollPicker shootingIntervalPick;
    private StringScrollPicker shootingDurationPick;

    private GridViewAdapter resolutionAdapter;
    private GridViewAdapter screenAlwaysOnAdapter;

    private List<String> resolutionList;
    private List<String> screenAlwaysOnList;

    private List<String> shootingIntervalList;
    private List<String> shootingDurationList;

    /**
     * Last seen panel size, compared in onLayout so derecitonChange only reruns when the panel
     * size changes; both start at 0, so the first non-empty layout always triggers it.
     */
    private int oldWidth;
    private int oldHeight;
    private TextView videoDuration;

    public DelayVideoLayout(Context context) {
        super(context);
    }

    public DelayVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_delayvideo_layout;
    }

    @Override
    public void onCreateView() {
        parameterLayout = findViewById(R.id.parameterLayout);
        parameterLayout.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the panel in layout, so its width stays available to
        // onLayout and derecitonChange while hidden.
        parameterLayout.setVisibility(View.INVISIBLE);

        resolutionGrid = findViewById(R.id.resolutionGrid);
        screenAlwaysOnGrid = findViewById(R.id.screenAlwaysOnGrid);

        shootingIntervalPick = findViewById(R.id.shootingIntervalPick);
        shootingDurationPick = findViewById(R.id.shootingDurationPick);
        videoDuration = findViewById(R.id.videoDuration);

        resolutionList = new ArrayList<>();
        screenAlwaysOnList = new ArrayList<>();
        shootingIntervalList = new ArrayList<>();
        shootingDurationList = new ArrayList<>();

        // Called before getResolutionList here and in loadCameraParameterData.
        DataLoadsUtils.getInstance().setResolutionList();
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());
        screenAlwaysOnList.addAll(DataLoadsUtils.getInstance().getScreenAlwaysOnList(context));

        shootingIntervalList.addAll(DataLoadsUtils.getInstance().getDelayStringList());
        // The same false flag is passed to getDelayDurationListInterger in
        // updateVideoDurationText, which looks up the duration value by this picker's position.
        shootingDurationList.addAll(DataLoadsUtils.getInstance().getDelayDurationStringList(false));

        shootingIntervalPick.setData(shootingIntervalList);
        shootingDurationPick.setData(shootingDurationList);

        shootingIntervalPick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Stores the picker position, not its label; updateVideoDurationText and initData
                // read this index back.
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval = position;
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter1(shootingIntervalList.get(position));
                updateVideoDurationText();
            }
        });

        shootingDurationPick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg = position;
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter2(shootingDurationList.get(position));
                updateVideoDurationText();
            }
        });

        // Sets the label from the stored indexes before initData moves the pickers, so it shows a
        // value even if no selection event fires.
        updateVideoDurationText();

        resolutionAdapter = new GridViewAdapter(context, resolutionList, 1);
        screenAlwaysOnAdapter = new GridViewAdapter(context, screenAlwaysOnList, 1);
        resolutionGrid.setAdapter(resolutionAdapter);
        screenAlwaysOnGrid.setAdapter(screenAlwaysOnAdapter);

        resolutionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String resolution = resolutionList.get(position);
                // The highlight moves before the early return, so tapping the current resolution
                // still marks it but skips the account update and listener call.
                resolutionAdapter.setSelectPosition(position);
                if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolution)) {
                    return;
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolution;
                // Also records the resolution in cameraParameter for the current shooting model,
                // as initData does, so both places hold the same value.
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel, resolution);
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter3(resolution);
            }
        });

        screenAlwaysOnGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                screenAlwaysOnAdapter.setSelectPosition(position);
                // The position is stored directly and initData later reuses it as the adapter
                // position.
                Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn = position;
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter4(screenAlwaysOnList.get(position));
            }
        });

        // While the panel is visible, ACTION_DOWN is consumed so this view also receives the
        // matching ACTION_UP, which hides the panel. Every other action, and any touch while the
        // panel is hidden, returns false and is not consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (parameterLayout.getVisibility() == VISIBLE) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (parameterLayout.getVisibility() == VISIBLE) {
                            showParameterView(false);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        // Runs last because it calls setSelectPosition on both adapters, which are created above.
        initData();
    }

    private void updateVideoDurationText() {
        // Duration is treated as minutes and interval as milliseconds, each looked up by the
        // stored picker index.
        int dationMin = DataLoadsUtils.getInstance().getDelayDurationListInterger(false).get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg);
        int intervalMs = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);

        // A duration value of 0 means shooting with no end, so the length is shown as infinity.
        if (dationMin == 0) {
            videoDuration.setText(getContext().getString(R.string.video_duration) + "∞");
        } else {
            // frames captured over the shooting duration, played back at 30 fps
            int frameCount = dationMin * 60 * 1000 / intervalMs;
            // Integer division truncates both steps. Example: 10 min at 2000 ms gives 600000 /
            // 2000 = 300 frames, then 300 / 30 = 10, so 10000 ms. With 100 frames, 100 / 30 = 3,
            // so 3000 ms, not 3.33 s.
            long durationT = frameCount / 30 * 1000;
            videoDuration.setText(getContext().getString(R.string.video_duration) + DateUtils.formatetimeHMS(durationT));
        }
    }

    /**
     * Restores the picker and grid selections from the account. If the saved resolution is not in
     * the list, index 0 is used and written back to the account. This needs at least one
     * resolution entry.
     */
    private void initData() {
        shootingIntervalPick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        shootingDurationPick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg);
        int currentResolutionIndex = 0;
        for (int i = 0; i < resolutionList.size(); i++) {
            if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolutionList.get(i))) {
                currentResolutionIndex = i;
                break;
            }
        }
        Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolutionList.get(currentResolutionIndex);
        Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel, resolutionList.get(currentResolutionIndex));
        resolutionAdapter.setSelectPosition(currentResolutionIndex);
        screenAlwaysOnAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the orientation layout when the panel size changes, because the 90 and 270
        // cases compute the height and offsets from the panel width and this view's width.
        if (oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()) {
            derecitonChange(currentDegress);
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    @Override
    public void derecitonChange(int degress) {
        // Kept in currentDegress so onLayout can reapply the same angle later.
        this.currentDegress = degress;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parameterLayout.getLayoutParams();

        AnimatorSet animatorSet = new AnimatorSet();
        // Only 0, 90 and 270 change the margins and translation. Any other angle applies just the
        // rotation.
        switch (currentDegress) {
            case 0:
                layoutParams.topMargin = (int) dp2px(48);
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", 0));
                break;
            case 90:
                layoutParams.topMargin = 0;
                // In landscape the panel height follows this view's width minus 58dp, then the
                // panel is rotated.
                layoutParams.height = (int) (getWidth() - dp2px(58));
                // Centres the rotated panel by half the gap between its width and new height.
                // Example at density 2: panel width 360 px, view width 600 px, height 600 - 116 =
                // 484, (360 - 484) / 2 = -62, plus 20 gives translationY -42.
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - layoutParams.height) / 2 + dp2px(10)));
                // Unary minus applies before the division: -(-124) / 2 = 62, plus 76 px for 38dp,
                // gives translationX 138. The 270 case mirrors this with the opposite sign and
                // -38dp.
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", -(parameterLayout.getWidth() - layoutParams.height) / 2 + dp2px(38)));
                break;
            case 270:
                layoutParams.topMargin = 0;
                layoutParams.height = (int) (getWidth() - dp2px(58));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - layoutParams.height) / 2 + dp2px(10)));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", (parameterLayout.getWidth() - layoutParams.height) / 2 - dp2px(38)));
                break;
        }
        parameterLayout.setLayoutParams(layoutParams);
        animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "rotation", -currentDegress));
        // Zero duration makes the rotation and translations apply at once. All animators in the
        // set start together.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    public void loadCameraParameterData(boolean isExpertMode) {
        DataLoadsUtils.getInstance().setResolutionList();
        // Guards a call made before onCreateView has created the list.
        if (resolutionList == null) {
            resolutionList = new ArrayList<>();
        }
        // Refills the same list object that resolutionAdapter was built on, rather than replacing
        // it.
        resolutionList.clear();
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());
        int index = 0;
        for (int i = 0; i < resolutionList.size(); i++) {
            if (Objects.equals(resolutionList.get(i),Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution)){
                index = i;
                break;
            }
        }
        if(shootingModelParameterChangeLisener!=null)
            shootingModelParameterChangeLisener.showParameter3(resolutionList.get(index));
        // Only updates the adapter once the base view reports its views are set up. Before that,
        // resolutionAdapter may not exist yet.
        if (initViewComplete) {
            resolutionAdapter.setData(resolutionList, index);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void clickPamaraterItemView() {
        // Only opens the panel. Closing happens in the touch listener on ACTION_UP.
        if (parameterLayout.getVisibility() != VISIBLE) {
            showParameterView(true);
        }
    }

    private void showParameterView(boolean isShow) {
        if (isShow) {
            MyAnimationUtils.fade_in(context, parameterLayout);
            parameterLayout.setVisibility(View.VISIBLE);
        } else {
            MyAnimationUtils.fade_out(context, parameterLayout);
            // INVISIBLE keeps the panel measured, matching its state in onCreateView.
            parameterLayout.setVisibility(View.INVISIBLE);
        }
    }
}
