/*
 * Settings panel for ordinary video mode, with three grids for resolution, frame rate and format.
 * onCreateView fills them from DataLoadsUtils lists and restores the saved choices from
 * Atom2Account's shootingModelParameter. A tap marks the item in its adapter and writes it back to
 * Atom2Account. A resolution change is also sent through cameraParameter.setResolutionsIndex and
 * reported to the change listener. The panel starts invisible: clickPamaraterItemView fades it in,
 * a release anywhere on this view fades it out, and derecitonChange rotates it for the device
 * orientation, reapplied by onLayout whenever the panel's size changes.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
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
import java.util.Objects;

public class OrdinaryVideoLayout extends ShootingModelBaseView implements View.OnClickListener {

    /**
     * Popup that holds the grids; whether it is visible decides if touches on this view are
     * consumed.
     */
    private View parameterLayout;
    private MyGridView resolutionGrid,FPSGrid,formatGrid;
    private TextView formatText;
    private List<String> resolutionList,FPSList,formatList;
    private GridViewAdapter resolutionAdapter,FPSAdapter,formatAdapter;
    /**
     * Panel size seen at the last onLayout; both start at 0, so the first layout that gives the
     * panel a real size triggers derecitonChange.
     */
    private int oldWidth,oldHeight;

    public OrdinaryVideoLayout(Context context) {
        super(context);
    }

    public OrdinaryVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrdinaryVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_ordinaryvideo_layout ;
    }

    @Override
    public void onCreateView() {
        //参数界面
        parameterLayout = findViewById(R.id.parameterLayout);
        parameterLayout.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the panel measured and laid out, so onLayout has a real
        // width and height for the rotation offsets before it is first shown.
        parameterLayout.setVisibility(INVISIBLE);
        //菜单1
        resolutionGrid = (MyGridView) findViewById(R.id.resolutionGrid);
        //菜单2
        FPSGrid = (MyGridView) findViewById(R.id.FPSGrid);
        //格式
        formatGrid = (MyGridView) findViewById(R.id.formatGrid);
        formatText = (TextView) findViewById(R.id.formatText);

        // These list instances are handed to the adapters below; loadCameraParameterData later
        // clears and refills the same resolutionList rather than replacing it.
        resolutionList = new ArrayList<>();
        FPSList = new ArrayList<>();
        formatList = new ArrayList<>();

        //加载所有的菜单1
        DataLoadsUtils.getInstance().setResolutionList();
        //先加入该型号支持的菜单1
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());
        FPSList.addAll(DataLoadsUtils.getInstance().getFPSList());
        formatList.addAll(DataLoadsUtils.getInstance().getFormatList());

        resolutionAdapter = new GridViewAdapter(context,resolutionList,1);
        FPSAdapter = new GridViewAdapter(context, FPSList,1);
        formatAdapter = new GridViewAdapter(context, formatList,1);
        resolutionGrid.setAdapter(resolutionAdapter);
        FPSGrid.setAdapter(FPSAdapter);
        formatGrid.setAdapter(formatAdapter);

        resolutionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String resolutionItem = resolutionList.get(position);
                // The highlight moves before the equality check, so tapping the already stored
                // resolution updates the grid but sends nothing to the camera or the listener.
                resolutionAdapter.setSelectPosition(position);
                //存用户参数
                if(Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution,resolutionItem)){
                    return;
                }
                // Resolution is stored as the entry's text, while frame rate and format below are
                // stored as grid positions.
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolutionItem ;
                //发送相机参数
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel,resolutionItem);
                if(shootingModelParameterChangeLisener != null){
                    shootingModelParameterChangeLisener.showParameter1(resolutionItem);
                }
            }
        });

        FPSGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No equality check here: every tap rewrites videoFPS and notifies the listener,
                // even for the current item, and no camera call is made.
                FPSAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS = position ;
                if(shootingModelParameterChangeLisener != null){
                    shootingModelParameterChangeLisener.showParameter2(FPSList.get(position));
                }
            }
        });

        formatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                formatAdapter.setSelectPosition(position);
                // Format taps only store the index; nothing is sent to the camera or the listener.
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = position ;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the panel is shown, DOWN is consumed so the rest of the gesture comes
                // here, and UP hides it; while hidden, false lets touches pass on.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(parameterLayout.getVisibility() == VISIBLE){
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(parameterLayout.getVisibility() == VISIBLE){
                            showParameterView(false);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        // The format row appears only when isSupportHevcFormat is true; GONE also removes its
        // space from the layout.
        if(Atom2Account.getInstance().userInfo.camera2Parameters.isSupportHevcFormat()){
            formatText.setVisibility(VISIBLE);
            formatGrid.setVisibility(VISIBLE);
        }else{
            formatText.setVisibility(GONE);
            formatGrid.setVisibility(GONE);
        }
        // Runs after the adapters are attached, because initData sets their selections.
        initData();

    }

    /**
     * Finds the stored resolution text in the list, falling back to index 0 when it is absent or
     * null, and writes the found entry back so the stored value names a list entry. Example:
     * stored "X" with list ["A","B"] gives index 0 and the stored value becomes "A". With an empty
     * list, get(0) throws.
     */
    private void initData() {
        int resolutionSelectPosition = 0;
        for(int i=0 ; i < resolutionList.size() ; i++ ){
            if(Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolutionList.get(i))){
                resolutionSelectPosition = i ;
                break;
            }
        }
        Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolutionList.get(resolutionSelectPosition);
        resolutionAdapter.setSelectPosition(resolutionSelectPosition);
        // Frame rate and format indexes are passed to the adapters exactly as stored, with no
        // range check against the lists.
        FPSAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS);
        formatAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat);
    }




    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The rotation offsets depend on the panel's width and height, so a size change must
        // recompute them.
        if(oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()){
            derecitonChange(currentDegress);
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    @Override
    public void derecitonChange( int degress) {
        currentDegress = degress ;
        // The cast requires the panel's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams linearLayoutParam = (RelativeLayout.LayoutParams) parameterLayout.getLayoutParams();
        AnimatorSet set = new AnimatorSet();
        switch (degress){
            case 0:
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", 0));
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", 0));
                linearLayoutParam.topMargin = (int) dp2px(48);
                break;
            case 90:
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth()-parameterLayout.getHeight())/2));
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", -((parameterLayout.getWidth()-parameterLayout.getHeight())/2-dp2px(38))));
                linearLayoutParam.topMargin = (int) dp2px(10);
                break;
            case 270:
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth()-parameterLayout.getHeight())/2));
                set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", (parameterLayout.getWidth()-parameterLayout.getHeight())/2-dp2px(38)));
                linearLayoutParam.topMargin = (int) dp2px(10);
                break;
        }
        // The changed topMargin only takes effect once the params are set back on the view.
        parameterLayout.setLayoutParams(linearLayoutParam);
        set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "rotation", - degress));
        // Zero duration makes the set jump straight to its end values.
        set.setDuration(0);
        set.start();
    }

    /**
     * Empty, but registering it makes the panel clickable. Taps inside the panel are then consumed
     * by the panel and never reach this view's touch listener, which would close it.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void loadCameraParameterData(boolean fpvRefresh) {
        //加载所有的菜单1
        DataLoadsUtils.getInstance().setResolutionList();
        // resolutionList is still null if this runs before onCreateView.
        if(resolutionList == null){
            resolutionList = new ArrayList<>();
        }
        resolutionList.clear();
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());

        int resolutionSelectPosition = 0;
        for(int i=0 ; i < resolutionList.size() ; i++ ){
            if(Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolutionList.get(i))){
                resolutionSelectPosition = i;
                break;
            }
        }
        if(shootingModelParameterChangeLisener != null){
            shootingModelParameterChangeLisener.showParameter1(resolutionList.get(resolutionSelectPosition));
        }
        // resolutionAdapter exists only after onCreateView, so the grid is refreshed only once
        // initViewComplete is set.
        if(initViewComplete){
            resolutionAdapter.setData(resolutionList,resolutionSelectPosition);
        }
    }

    /**
     * Only opens the panel; closing goes through the touch listener.
     */
    public void clickPamaraterItemView() {
        if(parameterLayout.getVisibility() != VISIBLE){
            showParameterView(true);
        }
    }

    private void showParameterView(boolean show) {
        if(show){
            MyAnimationUtils.fade_in(context,parameterLayout);
            parameterLayout.setVisibility(VISIBLE);
        }else {
            MyAnimationUtils.fade_out(context,parameterLayout);
            parameterLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Applies a resolution by name with the same steps as a grid tap. It returns silently on an
     * empty name, an empty list or no exact, case-sensitive match.
     */
    public void selectResolution(String resolution) {
        if(TextUtils.isEmpty(resolution))
            return;
        if(resolutionList == null || resolutionList.size() < 1)
            return;
        int resolutionIndex = -1;
        for(int i = 0 ; i< resolutionList.size() ; i++){
            if(resolution.equals(resolutionList.get(i))){
                resolutionIndex = i;
                break;
            }
        }
        if(resolutionIndex == -1)
            return;
        String resolutionItem = resolutionList.get(resolutionIndex);
        resolutionAdapter.setSelectPosition(resolutionIndex);
        //存用户参数
        if(Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution,resolutionItem)){
            return;
        }
        Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolutionItem ;
        //发送相机参数
        Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel,resolutionItem);
        if(shootingModelParameterChangeLisener != null){
            shootingModelParameterChangeLisener.showParameter1(resolutionItem);
        }
    }
}
