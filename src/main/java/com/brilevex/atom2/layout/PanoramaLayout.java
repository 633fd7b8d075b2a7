/*
 * Settings panel for panorama mode, with two grids for angle and picture size. The grids are
 * filled once from DataLoadsUtils, and initData restores the stored indexes from Atom2Account. An
 * angle tap stores its index and reports the label. A picture-size tap that changes the size
 * stores its index, sends setResolutionsIndex with the label for "16:9", "4:3" or "4:5" and with
 * "full" for any other label, then reports the label. clickPamaraterItemView shows the panel, a
 * release while it is visible hides it, and derecitonChange rotates it, reapplied by onLayout on
 * size changes.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.GridViewAdapter;
import com.brilevex.atom2.customview.MyGridView;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class PanoramaLayout extends ShootingModelBaseView implements View.OnClickListener {

    /**
     * Popup holding both grids; while it is visible, the touch listener consumes touches on this
     * view.
     */
    private View parameterLayout;
    private MyGridView angleGrid,pictureSizeGrid;
    private List<String> angleList, pictureSizeList;
    private GridViewAdapter angleAdapter,pictureSizeAdapter;
    /**
     * Last seen panel size, so onLayout recomputes the rotation only when the size actually
     * changes.
     */
    private int oldWidth,oldHeight;

    public PanoramaLayout(Context context) {
        super(context);
    }

    public PanoramaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanoramaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_panorama_layout;
    }

    @Override
    public void onCreateView() {
        //参数界面
        parameterLayout = findViewById(R.id.parameterLayout);
        parameterLayout.setOnClickListener(this);
        // Kept INVISIBLE rather than GONE so the panel still gets a measured size for
        // derecitonChange.
        parameterLayout.setVisibility(INVISIBLE);

        angleGrid = (MyGridView) findViewById(R.id.angleGrid);
        pictureSizeGrid = (MyGridView) findViewById(R.id.pictureSizeGrid);

        angleList = new ArrayList<>();
        pictureSizeList = new ArrayList<>();

        angleList.addAll(DataLoadsUtils.getInstance().getAngleList());
        pictureSizeList.addAll(DataLoadsUtils.getInstance().getPictureSizeList(getContext()));

        angleAdapter = new GridViewAdapter(context,angleList,1);
        pictureSizeAdapter = new GridViewAdapter(context,pictureSizeList,1);
        angleGrid.setAdapter(angleAdapter);
        pictureSizeGrid.setAdapter(pictureSizeAdapter);

        angleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No equality check: every tap restores the highlight, stores the index and
                // notifies the listener, but nothing is sent to the camera.
                angleAdapter.setSelectPosition(position);
                //存用户参数
                Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = position ;
                if(shootingModelParameterChangeLisener != null){
                    shootingModelParameterChangeLisener.showParameter1(angleList.get(position));
                }
            }
        });
        pictureSizeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns before anything else, so a tap on the current size leaves the highlight,
                // the camera and the listener untouched.
                if(Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution == position)
                    return;
                pictureSizeAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution = position;
                int mode = Atom2Account.getInstance().userInfo.currentShootingModel;
                // Only the three listed ratio labels are passed through as-is; every other label
                // makes the camera get "full" instead.
                if(pictureSizeList.get(position).equals("16:9") || pictureSizeList.get(position).equals("4:3") || pictureSizeList.get(position).equals("4:5")){
                    Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(mode,pictureSizeList.get(position));
                }else{
                    Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(mode,"full");
                }
                if(shootingModelParameterChangeLisener != null){
                    shootingModelParameterChangeLisener.showParameter2(pictureSizeList.get(position));
                }
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        initData();
    }

    /**
     * Both grids are restored from stored indexes with no range check; mode and id are only read
     * here.
     */
    private void initData() {
        angleAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle);
        int mode = Atom2Account.getInstance().userInfo.currentShootingModel ;
        int id = Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution ;
        pictureSizeAdapter.setSelectPosition(id);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The translations are derived from the panel's width and height, so they must be redone
        // whenever either changes.
        if(oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()){
            derecitonChange(currentDegress);
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    @Override
    public void derecitonChange( int degress) {
        currentDegress = degress ;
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
        parameterLayout.setLayoutParams(linearLayoutParam);
        set.playTogether(ObjectAnimator.ofFloat(parameterLayout, "rotation", - degress));
        set.setDuration(0);
        set.start();
    }

    /**
     * Nothing is reloaded here, so the angle and picture-size lists stay as onCreateView built
     * them.
     */
    @Override
    public void loadCameraParameterData(boolean fpvRefresh) {

    }

    @Override
    public void onClick(View v) {

    }

    public void clickPamaraterItemView() {
        Log.e(TAG, "clickPamaraterItemView: " );
        // Opens only from the hidden state; a second call while it is visible does nothing.
        if(parameterLayout.getVisibility() != VISIBLE){
            showParameterView(true);
        }
    }

    /**
     * Starts the fade and then sets the final visibility, which also decides whether the touch
     * listener consumes touches.
     */
    private void showParameterView(boolean show) {
        if(show){
            MyAnimationUtils.fade_in(context,parameterLayout);
            parameterLayout.setVisibility(VISIBLE);
        }else {
            MyAnimationUtils.fade_out(context,parameterLayout);
            parameterLayout.setVisibility(INVISIBLE);
        }
    }
}
