/*
 * Shows a photo-settings panel with four selectable grids (countdown, format, quality and picture
 * size). Each pick is written as an index into the shared Atom2Account shooting parameters, and
 * its label is reported to the parameter-change listener. onCreateView binds the grids to their
 * adapters and then calls initData to restore the saved selections. loadCameraParameterData
 * rebuilds the format list when the camera changes. The panel starts invisible;
 * clickPamaraterItemView shows it, a touch-up on this view hides it, and derecitonChange rotates
 * and offsets it whenever its size or the device orientation changes.
 */
package com.brilevex.atom2.layout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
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

public class OrdinaryPhotoLayout extends ShootingModelBaseView implements View.OnClickListener {

    /**
     * Label lists backing the four adapters; a stored parameter is the position of its label in
     * one of these lists, so changing list order changes what saved values mean.
     */
    private List<String> countDownList;
    private List<String> formatList;
    private List<String>  qualityList;
    private List<String>  pictureSizeList;

    private MyGridView countDownGrid;
    private GridViewAdapter countDownAdapter;

    private MyGridView formatGrid;
    private GridViewAdapter formatAdapter;

    private TextView qualityText;
    private MyGridView qualityGrid;
    private GridViewAdapter qualityAdapter;

    private TextView pictureSizeText;
    private MyGridView pictureSizeGrid;
    private GridViewAdapter pictureSizeAdapter;



    private View parameterLayout;
    /**
     * Last panel size seen by onLayout; both start at 0, so the first layout with a real size
     * always triggers a rotation pass.
     */
    private int oldWidth,oldHeight;

    public OrdinaryPhotoLayout(Context context) {
        super(context);
    }

    public OrdinaryPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrdinaryPhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_ordinaryphoto_layout;
    }

    @Override
    public void onCreateView() {


        // Registering a click listener makes the panel clickable, so touches on it are taken by
        // the panel instead of reaching this view's touch listener, which would close it.
        parameterLayout = findViewById(R.id.parameterLayout);
        parameterLayout.setOnClickListener(this);
        parameterLayout.setVisibility(INVISIBLE);

        countDownGrid = (MyGridView) findViewById(R.id.countDownGrid);
        formatGrid = (MyGridView) findViewById(R.id.formatGrid);
        qualityText = (TextView) findViewById(R.id.qualityText);
        qualityGrid = (MyGridView) findViewById(R.id.qualityGrid);
        pictureSizeText = (TextView) findViewById(R.id.pictureSizeText);
        pictureSizeGrid = (MyGridView) findViewById(R.id.pictureSizeGrid);

        // Sets the DNG flag in the shared DataLoadsUtils before getPictureFormatList is read
        // below, because that list is built from this flag.
        DataLoadsUtils.getInstance().setPictureFormatList(Atom2Account.getInstance().
                userInfo.camera2Parameters.isSupportDNGFormat());

        // formatList may already exist if loadCameraParameterData ran first, so it is cleared and
        // refilled in place rather than replaced.
        if(formatList == null) {
            formatList = new ArrayList<>();
        }
        formatList.clear();
        countDownList = new ArrayList<>();

        qualityList = new ArrayList<>();
        pictureSizeList = new ArrayList<>();

        countDownList.addAll(DataLoadsUtils.getInstance().getCountDownList(getContext()));
        formatList.addAll(DataLoadsUtils.getInstance().getPictureFormatList());
        qualityList.addAll(DataLoadsUtils.getInstance().getQualityList(context));
        pictureSizeList.addAll(DataLoadsUtils.getInstance().getPictureSizeList(getContext()));
        countDownAdapter = new GridViewAdapter(context,countDownList,1);
        formatAdapter = new GridViewAdapter(context,formatList,0);
        qualityAdapter = new GridViewAdapter(context,qualityList,1);
        pictureSizeAdapter = new GridViewAdapter(context,pictureSizeList,1);

        countDownGrid.setAdapter(countDownAdapter);
        formatGrid.setAdapter(formatAdapter);
        qualityGrid.setAdapter(qualityAdapter);
        pictureSizeGrid.setAdapter(pictureSizeAdapter);


        // Each grid listener stores the clicked position directly as the parameter value, then
        // passes the matching label to the listener when one is set.
        countDownGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                countDownAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown = position;

                if(shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter1(countDownList.get(position));
                }
            }
        });

        formatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                formatAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat = position;
                if(shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter2(formatList.get(position));
                }
                // Camera id 1 is handled as the sub camera, which never shows the DNG layout.
                // Otherwise format index 1 (DNG) hides the quality and size controls.
                boolean disableDNG = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
                if(disableDNG) {   //副相机的话
                    changeDNGView(false);
                } else {
                    if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1) {    //DNG
                        changeDNGView(true);
                    } else {
                        changeDNGView(false);
                    }
                }
            }
        });

        qualityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                qualityAdapter.setSelectPosition(position);
                if(shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter3(qualityList.get(position));
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.pictureQuality = position;
            }
        });

        pictureSizeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clicking the size that is already selected returns early, so the resolution and
                // the listener are not updated again.
                if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize == position) { //点击同一项不处理
                    return;
                }

                pictureSizeAdapter.setSelectPosition(position);
                Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize = position;

                int sel = Atom2Account.getInstance().userInfo.currentShootingModel;
                boolean isFindRagio = true;
                // Only the labels "16:9", "4:3" and "4:5" are passed through as a ratio; any other
                // label sets the resolution for the current shooting model to "full".
                if(!pictureSizeList.get(position).equals("16:9")  && !pictureSizeList.get(position).equals("4:3") && !pictureSizeList.get(position).equals("4:5")) {
                    isFindRagio = false;
                }
                if(!isFindRagio) {
                    Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(sel, "full");
                } else {
                    Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(sel, pictureSizeList.get(position));
                }

                if(shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter4(pictureSizeList.get(position));
                }
            }
        });

        // While the panel is visible, DOWN is consumed so that this view also gets the UP, and the
        // UP closes the panel; both return true so the touch goes no further. When the panel is
        // hidden, false is returned and touches pass on.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 int action = event.getAction();
                 switch (action) {

                     case MotionEvent.ACTION_DOWN:
                         if (parameterLayout.getVisibility() == View.VISIBLE) {
                             return true;
                         }
                         break;
                     case MotionEvent.ACTION_UP:
                         if (parameterLayout.getVisibility() == View.VISIBLE) {
                             showParameterView(false);
                             return true;
                         }
                         break;
                     default:
                         break;
                 }

                return false;
            }
        });

         initData();
    }

    /**
     * true hides the quality and size labels and grids with GONE, so they take no space; false
     * shows all four again.
     */
    private void changeDNGView(boolean isCheck){
        if (isCheck) {
            qualityText.setVisibility(GONE);
            qualityGrid.setVisibility(GONE);
            pictureSizeText.setVisibility(GONE);
            pictureSizeGrid.setVisibility(GONE);
        } else {
            qualityText.setVisibility(VISIBLE);
            qualityGrid.setVisibility(VISIBLE);
            pictureSizeText.setVisibility(VISIBLE);
            pictureSizeGrid.setVisibility(VISIBLE);
        }
    }

    /**
     * Restores each grid's selection from the saved parameters. The format index alone is reset to
     * 0 when it points past the current format list, e.g. a saved 1 with a one-entry list becomes
     * 0.
     */
    private void initData() {
        countDownAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown);
        if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat > formatList.size() - 1) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat = 0;
        }
        formatAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat);
        qualityAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureQuality);
        pictureSizeAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize);

        // Same visibility rule the format click listener applies, so the panel opens in a state
        // that matches the restored format.
        boolean disableDng = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        if(disableDng) {
            changeDNGView(false);
        } else {
            if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1) {    //DNG
                changeDNGView(true);
            } else {
                changeDNGView(false);
            }
        }
    }

    /**
     * The offsets in derecitonChange depend on the panel's width and height, so they are
     * recomputed only when that size changes, using the last known orientation.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()) {
            derecitonChange(currentDegress);
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    /**
     * Handles 0, 90 and 270 degrees. Any other value leaves the translations and margin as they
     * were but still rotates by its negative. Rotation pivots on the view's centre, so the
     * translations offset the rotated panel by half the width/height difference. Example at 90
     * with width 600 and height 400: translationY is (600-400)/2 = 100, translationX is -(100 -
     * dp2px(38)), and rotation is -90. Integer division truncates odd differences.
     */
    @Override
    public void derecitonChange(int oriation) {
        Log.d(TAG, "derecitonChange:asdfaf  degress =" + oriation);
        currentDegress = oriation;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parameterLayout.getLayoutParams();
        AnimatorSet as = new AnimatorSet();
        switch (oriation) {
            case 0:
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationY", 0)
                );
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationX", 0)
                );
                params.topMargin = (int) dp2px(48);
                break;
            case 90:
                int width4 = parameterLayout.getWidth();
                int hight4 = parameterLayout.getHeight();
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationY", (width4 - hight4) / 2)
                );
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationX", -((width4 - hight4) / 2 - dp2px(38)))
                );
                params.topMargin = (int) dp2px(10);
                break;
            case 270:
                int width6 = parameterLayout.getWidth();
                int hight6 = parameterLayout.getHeight();
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationY", (width6 - hight6) / 2)
                );
                as.playTogether(
                        ObjectAnimator.ofFloat(parameterLayout, "translationX", (width6 - hight6) / 2 - dp2px(38))
                );
                params.topMargin = (int) dp2px(10);
                break;
            default:
                break;
        }
        // The new top margin is applied through the layout params before the animator set starts.
        parameterLayout.setLayoutParams(params);

        as.playTogether(
                ObjectAnimator.ofFloat(parameterLayout, "rotation", -(oriation))
        );
        // A duration of 0 makes the set jump to its end values at once instead of animating.
        as.setDuration(0);
        as.start();
    }

    /**
     * The sub camera always gets the list built without DNG. Otherwise the camera's DNG support
     * decides the list. The shared format list is rebuilt in place and the stored format index
     * falls back to 0 if it is now past the end.
     */
    @Override
    public void loadCameraParameterData(boolean isSubCamera) {

        boolean isSupportDNG = false;
        if(!isSubCamera) {
            isSupportDNG = Atom2Account.getInstance().userInfo.camera2Parameters.isSupportDNGFormat();
        }
        DataLoadsUtils.getInstance().setPictureFormatList(isSupportDNG);
        if(formatList == null) {
            formatList = new ArrayList<>();
        }
        formatList.clear();
        formatList.addAll(DataLoadsUtils.getInstance().getPictureFormatList());

        if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat > formatList.size() - 1) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat = 0;
        }
        // The listener is told the current format label even before the view is built. The adapter
        // and visibility are touched only once initViewComplete is set, because the grids and text
        // views exist only after onCreateView.
        if(shootingModelParameterChangeLisener != null) {
            shootingModelParameterChangeLisener.showParameter2(formatList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat));
        }

        if(initViewComplete)
            formatAdapter.setData(formatList,Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat);

        if(!initViewComplete)
            return;
        // Same visibility rule as in initData, but it is driven by the isSubCamera argument
        // instead of the camera id.
        if(isSubCamera) {   //副相机的话
            changeDNGView(false);
        } else {

            if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1) {    //DNG
                changeDNGView(true);
            } else {
                changeDNGView(false);
            }
        }


    }

    @Override
    public void onClick(View v) {
          int id = v.getId();
    }

    /**
     * Shows the panel only when it is not already visible, so repeated calls do not restart the
     * fade-in.
     */
    public  void clickPamaraterItemView() {

        if(parameterLayout.getVisibility() != VISIBLE) {

            showParameterView(true);
        }
    }


    /**
     * 显示参数设置界面
     * @param isShow
     */
    private void showParameterView(boolean isShow) {
        // The visibility set here is what the touch listener checks when it decides whether to
        // consume touches and close the panel.
        if(isShow) {
            MyAnimationUtils.fade_in(context, parameterLayout);
            parameterLayout.setVisibility(VISIBLE);
        } else {

            MyAnimationUtils.fade_out(context, parameterLayout);
            parameterLayout.setVisibility(INVISIBLE);
        }
    }
}
