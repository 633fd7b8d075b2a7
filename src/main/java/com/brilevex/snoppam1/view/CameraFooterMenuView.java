/*
 * Bottom camera toolbar. It opens one of three slide-up sub-menus (parameters, shooting mode,
 * tracking mode), and it forwards camera swap and record requests to an OnFootMenuListener.
 * MODE_VIDEO and MODE_TRACK hold the current shooting and tracking mode bytes. initData loads them
 * from the account's yunTaiModel, onCreateView picks the button icons from them, and the sub-menu
 * listeners overwrite them and send both to YunTaiHelper. If onCreateView runs before initData,
 * the defaults 9 and 6 choose the icons. Clicks are debounced, and only one sub-menu is visible at
 * a time.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraProfile;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.snoppam1.utils.CameraDisplayAnimotion;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.view.base.BaseMenuView;

public class CameraFooterMenuView extends BaseMenuView implements View.OnClickListener {
    // time of the last accepted click, used to ignore rapid repeated clicks
    private long ON_CLICK_LAST = -1;
    private CameraProfile cameraProfile;
    //反向接口
    private OnFootMenuListener onFootMenuListener;
    private boolean isSubFunction = false;
    private boolean isFunctionEnable = false;

    private LinearLayout menuLayout;
    private ImageView tunningBtn;
    private ImageView shootmodeBtn;
    private ImageView swapBtn;
    private ImageView omnitrackBtn;
    private RelativeLayout startRecordLayout;

    private FooterMenuParamModeView paramModeView;
    private FooterMenuTrackModeView trackModeView;
    private FooterMenuShootModeView shootModeView;


    /**
     * Mode codes checked in this class: for shooting, 9 is video, 7 panorama and 8 time lapse; for
     * tracking, 6 is follow all, 3 lock, 4 horizontal only, and 16 goes through the physical-track
     * broadcast.
     */
    public byte MODE_VIDEO = 9;
    public byte MODE_TRACK = 6;

    public CameraFooterMenuView(Context context) {
        super(context);
    }

    public CameraFooterMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraFooterMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        super.initData();
        // Reads the shared account singleton each time it runs, so later changes to the account
        // are not reflected here until initData runs again.
        this.cameraProfile = M1Account.getInstance().userInfo.cameraProfile;
        MODE_VIDEO = M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1;
        MODE_TRACK = M1Account.getInstance().userInfo.yunTaiModel.trackOrder.data1;
    }

    @Override
    public void onCreateView() {
        paramModeView = (FooterMenuParamModeView) absView.findViewById(R.id.view_camera_footer_parammode_view);
        trackModeView = (FooterMenuTrackModeView) absView.findViewById(R.id.view_camera_footer_trackmode_view);
        shootModeView = (FooterMenuShootModeView) absView.findViewById(R.id.view_camera_footer_shootmode_view);

        menuLayout = (LinearLayout) absView.findViewById(R.id.view_camera_footer_menu_layout);
        tunningBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_menu_btn_tunning);
        shootmodeBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_menu_btn_shootmode);
        swapBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_menu_btn_swap);
        omnitrackBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_menu_btn_omnitrack);
        startRecordLayout = (RelativeLayout) absView.findViewById(R.id.view_camera_footer_menu_record_start_layout);

        tunningBtn.setOnClickListener(this);
        shootmodeBtn.setOnClickListener(this);
        swapBtn.setOnClickListener(this);
        omnitrackBtn.setOnClickListener(this);
        startRecordLayout.setOnClickListener(this);

        // Only these four icon buttons are rotated on orientation change, and the record layout is
        // not.
        widgetList.add(tunningBtn);
        widgetList.add(shootmodeBtn);
        widgetList.add(swapBtn);
        widgetList.add(omnitrackBtn);

        // The list of sub-menus that showMenu and closeMenu walk. Their ids are what showMenu
        // compares to keep exactly one open.
        layoutList.add(trackModeView);
        layoutList.add(paramModeView);
        layoutList.add(shootModeView);

        // All sub-menus start hidden, and showMenu is the only method here that reveals one.
        paramModeView.setVisibility(View.GONE);
        shootModeView.setVisibility(View.GONE);
        trackModeView.setVisibility(View.GONE);

        // Codes other than the listed ones leave the icon as the layout set it.
        switch (MODE_VIDEO) {
            case 9:
                showVideoModeUi();
                break;
            case 7:
                showPanoramaModeUi();
                break;
            case 8:
                showDelayModeUi();
                break;
        }
        switch (MODE_TRACK) {
            case 6:
                showTrackAllUi();
                break;
            case 3:
                showTrackLockUi();
                break;
            case 4:
                showTrackHorizontalUi();
                break;
        }
    }

    @Override
    public int setContentResID() {
        return R.layout.view_camera_footer_menu;
    }

    @Override
    public void onDirectionChange(Activity activity, int direction) {
        // Forwards to all three sub-menus, including hidden ones, so each is already turned
        // correctly when it is opened later.
        CameraDisplayAnimotion.updateUiToOrientationChange(direction, widgetList);
        shootModeView.onDirectionChange(activity, direction);
        paramModeView.onDirectionChange(activity, direction);
        trackModeView.onDirectionChange(activity, direction);
    }

    @Override
    public void onClick(View v) {
        // Drops a click within 300 ms of the last accepted one: with accepted clicks at 1000 ms, a
        // click at 1200 ms is ignored and one at 1300 ms passes. The starting value of -1 lets the
        // first click through. The time is recorded before the record checks, so a refused record
        // tap still blocks clicks for 300 ms.
        if (System.currentTimeMillis() - ON_CLICK_LAST < 300) {
            return;
        }
        ON_CLICK_LAST = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.view_camera_footer_menu_btn_tunning:
                Integer status = FunctionCamera.getInstance().cameraModel.cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // If the parameter menu is open and its isFunctionSet flag is true, the tap calls
                // its one-argument showMenu instead of closing it. Otherwise the tap toggles the
                // menu.
                if (paramModeView.getVisibility() == View.VISIBLE) {
                    if (paramModeView.isFunctionSet) {
                        paramModeView.showMenu(MODE_VIDEO);
                    } else {
                        closeMenu(paramModeView);
                    }
                } else {
                    showMenu(paramModeView);
                    paramModeView.showMenu(MODE_VIDEO, FunctionCamera.getInstance().cameraModel);
                }
                break;
            case R.id.view_camera_footer_menu_btn_shootmode:
                if (shootModeView.getVisibility() == View.VISIBLE) {
                    closeMenu(shootModeView);
                } else {
                    showMenu(shootModeView);
                    shootModeView.showMenu(MODE_VIDEO, onShootModeListener);
                }
                break;
            case R.id.view_camera_footer_menu_btn_omnitrack:
                if (trackModeView.getVisibility() == View.VISIBLE) {
                    closeMenu(trackModeView);
                } else {
                    showMenu(trackModeView);
                    trackModeView.showMenu(MODE_TRACK, onTrackModeListener);
                }
                break;
            case R.id.view_camera_footer_menu_btn_swap:
                if (onFootMenuListener != null) {
                    onFootMenuListener.onSwitchCamera();
                }
                break;
            case R.id.view_camera_footer_menu_record_start_layout:

                // The record checks run in order: Bluetooth connection, then free space, then a
                // warning that does not stop recording.
                if(!YunTaiHelper.getInstance().isBluetoothConnect){
                    ToastUtils.show(context,context.getString(R.string.sp_bleunconnected));
                    return;
                }

                long sdInfo = AppUtils.getMemoryInfo(activity, Environment.getExternalStorageDirectory());

                Logger.d(TAG,"剩余 memoryInfo = " + sdInfo);
                //SDCard free memory less than 160 MB
                if(sdInfo < 8 * 20 * 1024 * 1024){
                    // The toast is posted with runOnUiThread, so it shows on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(activity,activity.getString(R.string.storage_is_almost_full));
                        }
                    });
                    return;
                }

                // Reads the modes from the account rather than from MODE_VIDEO and MODE_TRACK.
                // Time lapse (8) with a nonzero rotation and any tracking other than lock (3)
                // shows a hint, but recording still starts.
                byte trackMode = M1Account.getInstance().userInfo.yunTaiModel.trackOrder.data1;
                byte shootMode = M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1;
                Long rotate = M1Account.getInstance().userInfo.cameraProfile.rotation;
                if(shootMode == 8 && rotate.longValue() != 0 && trackMode != 3){
                    ToastUtils.show(context,context.getString(R.string.yuntai_to_lock));
                }

                if (onFootMenuListener != null) {
                    onFootMenuListener.startRecord();
                }
                break;
        }
    }

    /**
     * 全体跟随
     */
    public void showTrackAllUi() {
        omnitrackBtn.setImageResource(R.mipmap.omnitrack);
    }

    /**
     * 只跟随水平
     */
    public void showTrackHorizontalUi() {
        omnitrackBtn.setImageResource(R.mipmap.pantrack);
    }

    /**
     * 物理跟随
     */
    public void showTrackPhysicalUi() {
        omnitrackBtn.setImageResource(R.mipmap.physical_track);
    }

    /**
     * 运动锁定
     */
    public void showTrackLockUi() {
        omnitrackBtn.setImageResource(R.mipmap.headlock);
    }

    /**
     * 视频模式
     */
    public void showVideoModeUi() {
        shootmodeBtn.setImageResource(R.mipmap.shootmode);
    }

    /**
     * 全景模式
     */
    public void showPanoramaModeUi() {
        shootmodeBtn.setImageResource(R.mipmap.panoramamode);
    }

    /**
     * 延时模式
     */
    public void showDelayModeUi() {
        shootmodeBtn.setImageResource(R.mipmap.time_lapse);
    }

    private void changeCameraMethod(byte trackFunction) {
    }

    private void changeCameraModel(byte model) {
        this.MODE_VIDEO = model;
    }

    public void setOnFootMenuListener(OnFootMenuListener onFootMenuListener) {
        this.onFootMenuListener = onFootMenuListener;
    }

    /**
     * Callbacks for the host. onPhysicalTrac(false) is called when a tracking mode other than 16
     * is chosen.
     */
    public static abstract class OnFootMenuListener {
        public abstract void onSwitchCamera();

        public abstract void startRecord();

        public abstract void onPhysicalTrac(boolean isTrac);
    }

    /**
     * Makes all three sub-menus visible first, then hides each one whose id differs from the
     * target, so only the target stays open. Running animations are cleared so an unfinished slide
     * does not play on a menu that is now hidden.
     */
    private void showMenu(View view) {
        shootModeView.setVisibility(View.VISIBLE);
        paramModeView.setVisibility(View.VISIBLE);
        trackModeView.setVisibility(View.VISIBLE);
        for (View v : layoutList) {
            v.clearAnimation();
            if (v.getId() != view.getId())
                v.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
        footerOpenMenuAnimation(view);
    }

    /**
     * Clears animations on every sub-menu, starts the slide-down on the target, and sets it GONE
     * in the same call.
     */
    private void closeMenu(View view) {
        for (View v : layoutList) {
            v.clearAnimation();
        }
        footerCloseMenuAnimation(view);
        view.setVisibility(View.GONE);
    }

    /**
     * Hides all sub-menus at once, with no animation and without clearing running ones.
     */
    public void closeMenuView() {
        shootModeView.setVisibility(View.GONE);
        paramModeView.setVisibility(View.GONE);
        trackModeView.setVisibility(View.GONE);
    }

    private void footerOpenMenuAnimation(View view) {
        // The Y offset goes from 100 to 0, so the menu starts 100 px below its place and slides up
        // over 150 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 100, 0);
        animation.setDuration(150);
        view.startAnimation(animation);
    }

    /**
     * Reverses the open animation: slides the view 100 px down from its layout position.
     */
    private void footerCloseMenuAnimation(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);
        animation.setDuration(150);
        view.startAnimation(animation);
    }

    /**
     * Stores the chosen shooting mode and sends it with the current tracking mode to YunTaiHelper.
     * The toolbar icon is not changed here.
     */
    private FooterMenuShootModeView.OnShootModeListener onShootModeListener = new FooterMenuShootModeView.OnShootModeListener() {
        @Override
        public void onMode(byte modeTag) {
            MODE_VIDEO = modeTag;
            YunTaiHelper.getInstance().switchModeVideo(MODE_VIDEO, MODE_TRACK);
        }
    };

    /**
     * MODE_TRACK is stored for every code, including 16. Code 16 is sent as a broadcast carrying a
     * true flag and the track byte, instead of going through YunTaiHelper. Any other code first
     * tells the host that physical tracking is off, then sends both modes to YunTaiHelper.
     */
    private FooterMenuTrackModeView.OnTrackModeListener onTrackModeListener = new FooterMenuTrackModeView.OnTrackModeListener() {
        @Override
        public void onTrack(byte modeTag) {
            MODE_TRACK = modeTag;
            if (modeTag == 16) {
                Intent physicalIntent = new Intent();
                physicalIntent.setAction("yuntai_record_mode_voide");
                physicalIntent.putExtra("com.brilevex.bluetooth.le.EXTRA_DATA", true);
                physicalIntent.putExtra("YUNTAI_EXTRA_TRACK", (byte) 16);
                context.sendBroadcast(physicalIntent);
            } else {
                onFootMenuListener.onPhysicalTrac(false);
                YunTaiHelper.getInstance().switchModeVideo(MODE_VIDEO, MODE_TRACK);
            }
        }
    };
}
