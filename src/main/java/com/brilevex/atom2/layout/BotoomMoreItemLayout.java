/*
 * Runs a panel of camera option buttons, most of which flip a setting held in the shared
 * Atom2Account singleton. onCreateView finds the views, sends every tap to onClick, draws each
 * icon from the stored settings and then applies the current shooting mode. A tap changes the
 * stored value, passes the new value to the registered listener, then redraws the icon from the
 * stored value. shootingModelChange dims the options a mode cannot use and forces their icons off.
 * derecitonChange turns the buttons to a given angle. No tap changes anything until a listener has
 * been set.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brilevex.atom2.R;
import com.brilevex.common.model.atom2.Atom2Account;

public class BotoomMoreItemLayout extends AbsLinearView implements View.OnClickListener {

    /**
     * Root of the panel. A tap on it collapses the panel through the same callback as packUp.
     */
    private View bottomMoreItemView;
    /**
     * Gets a click listener but matches no branch in onClick, so a tap on it is taken and does
     * nothing.
     */
    private View bottomView;
    /**
     * Each option pairs a clickable container View with an ImageView. The container gets the tap,
     * the alpha and the rotation; the ImageView's background only shows the on/off icon.
     */
    private View anamorphicLens;
    private ImageView anamorphicLensImage;
    private View professionalRegulation;
    private ImageView professionalRegulationImag;
    private View moreSettings;
    private View wideAngleAgilityTrack;
    private ImageView wideAngleAgilityTrackImage;
    private View flashlight;
    private ImageView flashlightImage;
    private View gridding;
    private ImageView griddingImage;
    private View selfileMirror;
    private ImageView selfileMirrorImage;
    private View dynamicZoom;
    private ImageView dynamicZoomImage;
    private View aiRecognition;
    private ImageView aiRecognitionImage;
    private View gestureOperation;
    private ImageView gestureOperationImage;
    private ImageView packUp;

    /**
     * Gets every tap. While it is null, onClick returns before any setting is written.
     */
    private BotoomMoreItemLayoutLisener botoomMoreItemLayoutLisener;

    public BotoomMoreItemLayout(Context context) {
        super(context);
    }

    public BotoomMoreItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BotoomMoreItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_bottom_more_item_layout;
    }

    @Override
    public void onCreateView() {
        // Views must be found before the listener and icon calls below, which use these fields
        // directly.
        bottomMoreItemView = (View) findViewById(R.id.bottomMoreItemView);
        bottomView = (View) findViewById(R.id.bottomView);
        anamorphicLens = (View) findViewById(R.id.anamorphicLens);
        anamorphicLensImage = (ImageView) findViewById(R.id.anamorphicLensImage);
        professionalRegulation = (View) findViewById(R.id.professionalRegulation);
        professionalRegulationImag = (ImageView) findViewById(R.id.professionalRegulationImag);
        moreSettings = (View) findViewById(R.id.moreSettings);
        wideAngleAgilityTrack = (View) findViewById(R.id.wideAngleAgilityTrack);
        wideAngleAgilityTrackImage = (ImageView) findViewById(R.id.wideAngleAgilityTrackImage);
        flashlight = (View) findViewById(R.id.flashlight);
        flashlightImage = (ImageView) findViewById(R.id.flashlightImage);
        gridding = (View) findViewById(R.id.gridding);
        griddingImage = (ImageView) findViewById(R.id.griddingImage);
        selfileMirror = (View) findViewById(R.id.selfileMirror);
        selfileMirrorImage = (ImageView) findViewById(R.id.selfileMirrorImage);
        dynamicZoom = (View) findViewById(R.id.dynamicZoom);
        dynamicZoomImage = (ImageView) findViewById(R.id.dynamicZoomImage);
        aiRecognition = (View) findViewById(R.id.aiRecognition);
        aiRecognitionImage = (ImageView) findViewById(R.id.aiRecognitionImage);
        gestureOperation = (View) findViewById(R.id.gestureOperation);
        gestureOperationImage = (ImageView) findViewById(R.id.gestureOperationImage);
        packUp = (ImageView)findViewById(R.id.packUp);

        bottomMoreItemView.setOnClickListener(this);
        bottomView.setOnClickListener(this);
        anamorphicLens.setOnClickListener(this);
        professionalRegulation.setOnClickListener(this);
        moreSettings.setOnClickListener(this);
        wideAngleAgilityTrack.setOnClickListener(this);
        flashlight.setOnClickListener(this);
        gridding.setOnClickListener(this);
        selfileMirror.setOnClickListener(this);
        dynamicZoom.setOnClickListener(this);
        aiRecognition.setOnClickListener(this);
        gestureOperation.setOnClickListener(this);
        packUp.setOnClickListener(this);

        // Icons are drawn from the stored values first. The AI and gesture icons are drawn for the
        // first time only by shootingModelChange below.
        changeAnamorphicLensUI(Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        changeProfessionalRegulationUI(Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation);
        changeWideAngleAgilityTrackUI(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);
        changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
        changeGriddingUI(Atom2Account.getInstance().userInfo.settingsParameter.openGrid);
        changeSelfileMirrorUI(Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror);
        changeObjTrackUI(Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack);
        changeDynamicZoomUI(Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom);
        // Runs last so that mode rules override the raw settings. For example, with
        // openWideAngleAgilityTrack stored true and mode 1, the line above draws it selected; this
        // call then writes false and redraws it unselected.
        shootingModelChange(Atom2Account.getInstance().userInfo.currentShootingModel);
    }

    /**
     * 变形镜头
     *
     * @param open
     */
    private void changeAnamorphicLensUI(boolean open) {
        // Only the icon changes here; dimming of the container is left to shootingModelChange.
        if (open) {
            anamorphicLensImage.setBackgroundResource(R.mipmap.icon_bxlens_more_selected);
        } else {
            anamorphicLensImage.setBackgroundResource(R.mipmap.icon_bxlens_more);
        }
    }

    /***
     * 专业调节
     */
    private void changeProfessionalRegulationUI(boolean open) {
        if (open) {
            professionalRegulationImag.setBackgroundResource(R.mipmap.icon_professional_more_selected);
        } else {
            professionalRegulationImag.setBackgroundResource(R.mipmap.icon_professional_more);
        }
    }

    /**
     * 广角&随动机位
     */
    public void changeWideAngleAgilityTrackUI(boolean open) {
        if (open) {
            wideAngleAgilityTrackImage.setBackgroundResource(R.mipmap.icon_widetrack_more_selected);
        } else {
            wideAngleAgilityTrackImage.setBackgroundResource(R.mipmap.icon_widetrack_more);
        }
    }

    /**
     * 闪光灯
     *
     * @param flash_mode 0 关闭, 1 自动, 2 打开
     */
    private void changeFlashlightUI(int flash_mode) {
        // A value outside 0 to 2 matches no case and leaves the previous icon in place.
        switch (flash_mode) {
            case 0:
                flashlightImage.setBackgroundResource(R.mipmap.icon_lightoff_more);
                break;
            case 1:
                flashlightImage.setBackgroundResource(R.mipmap.icon_lightauto_more);
                break;
            case 2:
                flashlightImage.setBackgroundResource(R.mipmap.icon_lighton_more);
                break;
        }
    }

    /**
     * 网格
     *
     * @param open
     */
    private void changeGriddingUI(boolean open) {
        if (open) {
            griddingImage.setBackgroundResource(R.mipmap.icon_grid_more_selected);
        } else {
            griddingImage.setBackgroundResource(R.mipmap.icon_grid_more);
        }
    }

    /**
     * 自拍镜像
     *
     * @param open
     */
    private void changeSelfileMirrorUI(boolean open) {
        if (open) {
            selfileMirrorImage.setBackgroundResource(R.mipmap.icon_mirror_more_selected);
        } else {
            selfileMirrorImage.setBackgroundResource(R.mipmap.icon_mirror_more);
        }
    }

    private void changeObjTrackUI(boolean open) {
    }

    private void changeDynamicZoomUI(boolean open) {
        if (open) {
            dynamicZoomImage.setBackgroundResource(R.mipmap.icon_zoom_more_slected);
        } else {
            dynamicZoomImage.setBackgroundResource(R.mipmap.icon_zoom_more);
        }
    }

    /**
     * Called only from the AI branch of onClick and from shootingModelChange.
     */
    private void changeAiRecognitionUI(boolean open) {
        if (open) {
            aiRecognitionImage.setBackgroundResource(R.mipmap.icon_ai_more_slected);
        } else {
            aiRecognitionImage.setBackgroundResource(R.mipmap.icon_ai_more);
        }

    }

    private void changeGestureOperationUI(boolean open) {
        if (open) {
            gestureOperationImage.setBackgroundResource(R.mipmap.icon_hand_more_slected);
        } else {
            gestureOperationImage.setBackgroundResource(R.mipmap.icon_hand_more);
        }
    }

    @Override
    public void derecitonChange(int degress) {
        // Keeps the angle in currentDegress, then turns every option container to minus that
        // angle. For example, 90 gives each button a rotation of -90. The root view and packUp are
        // not turned.
        currentDegress = degress;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(anamorphicLens, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(professionalRegulation, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(moreSettings, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(wideAngleAgilityTrack, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(flashlight, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(gridding, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(selfileMirror, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(dynamicZoom, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(aiRecognition, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(gestureOperation, "rotation", -degress));
        // A duration of 0 applies the rotation at once instead of animating it.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Checked before any branch, so with no listener a tap leaves Atom2Account untouched.
        if (botoomMoreItemLayoutLisener == null) {
            return;
        }
        if (viewId == R.id.bottomMoreItemView) {
            botoomMoreItemLayoutLisener.bootmMoreItemLayoutPackUp();
        } else if (viewId == R.id.anamorphicLens) {//变形镜头
            // Same order as the grid, mirror and zoom branches: flip the stored flag, report the
            // new value, then redraw the icon from the stored flag.
            Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens = !Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens;
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutAnamorphicLens(Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
            changeAnamorphicLensUI(Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        } else if (viewId == R.id.professionalRegulation) {//专业调节
            Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation = !Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation;
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutProfessionalRegulation(Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation);
            changeProfessionalRegulationUI(Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation);
        } else if (viewId == R.id.moreSettings) {//更多
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutShowSettingActivity();
        } else if (viewId == R.id.wideAngleAgilityTrack) {//广角&随动机位
            // Allowed only in mode 3 with the back camera. Otherwise a hint dialog is shown and
            // the method returns before the flag is changed.
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 3) {
                botoomMoreItemLayoutLisener.bootmMoreItemLayoutshowHintDialog(R.string.please_change_video_model);
                return;
            } else if (Atom2Account.getInstance().userInfo.currentShootingModel == 3 && botoomMoreItemLayoutLisener.isForntCamera()) {
                botoomMoreItemLayoutLisener.bootmMoreItemLayoutshowHintDialog(R.string.frontcamera_no_surport_funciton);
                return;
            }
            Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = !Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack;
            // The flag is flipped before the listener is asked. A listener that refuses (returns
            // false) stores the refused state itself, so the icon is redrawn from the flag either way.
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutWideAngleAgilityTrack(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);
            changeWideAngleAgilityTrackUI(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);
        } else if (viewId == R.id.flashlight) {//闪光灯
            // In the blocked cases a tap does nothing at all: no hint and no change. These cases
            // match the ones shootingModelChange dims and shows as off.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (Atom2Account.getInstance().userInfo.currentShootingModel == 5 ||
                    Atom2Account.getInstance().userInfo.currentShootingModel == 4 || Atom2Account.getInstance().userInfo.currentShootingModel == 6)) {//Android O 以下这些模式闪光灯不可用

            } else if (Atom2Account.getInstance().userInfo.currentShootingModel == 0) {//该模式下闪光灯不可用

            } else {
                // Steps through 0, 1, 2 and back to 0. For example, 2 becomes 3, which is above 2,
                // so it resets to 0.
                Atom2Account.getInstance().userInfo.cameraParameter.flash_mode++;
                if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode > 2) {
                    Atom2Account.getInstance().userInfo.cameraParameter.flash_mode = 0;
                }
                botoomMoreItemLayoutLisener.botoomMoreItemLayoutFlashlight(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
            }
        } else if (viewId == R.id.gridding) {//网格
            Atom2Account.getInstance().userInfo.settingsParameter.openGrid = !Atom2Account.getInstance().userInfo.settingsParameter.openGrid;
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutGridding(Atom2Account.getInstance().userInfo.settingsParameter.openGrid);
            changeGriddingUI(Atom2Account.getInstance().userInfo.settingsParameter.openGrid);
        } else if (viewId == R.id.selfileMirror) {//自拍镜像
            Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror = !Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutSelfileMirror(Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror);
            changeSelfileMirrorUI(Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror);
        } else if (viewId == R.id.dynamicZoom) {//动态变焦
            Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom = !Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom;
            //同步写分屏参数
            Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom_right = Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom;
            // The _right copy is written before this call, so the listener sees both values
            // already in agreement.
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutDynamicZoom(Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom);
            changeDynamicZoomUI(Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom);
        } else if (viewId == R.id.objTrack) {
            Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack = !Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack;
            //同步写分屏参数
            Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right = Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack;
            botoomMoreItemLayoutLisener.botoomMoreItemLayoutObjTrack(Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack);
            changeObjTrackUI(Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack);
        } else if (viewId == R.id.aiRecognition) {//ai识别(目标跟踪)
            // Allowed only in modes 2, 3 and 5. Any other mode shows a hint and returns.
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 2 && Atom2Account.getInstance().userInfo.currentShootingModel != 3 &&
                    Atom2Account.getInstance().userInfo.currentShootingModel != 5) {
                botoomMoreItemLayoutLisener.bootmMoreItemLayoutshowHintDialog(R.string.please_change_video_picture_model);
                return;
            } else {
                // openObjTrack and openAiRecognition are each flipped from their own current
                // value, so they stay equal only if they start equal. Both are mirrored to their
                // _right fields and reported, object tracking first.
                Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack = !Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack;
                //同步写分屏参数
                Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right = Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack;
                botoomMoreItemLayoutLisener.botoomMoreItemLayoutObjTrack(Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack);
                changeObjTrackUI(Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack);

                Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition = !Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition;
                //同步写分屏参数
                Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right = Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition;
                botoomMoreItemLayoutLisener.botoomMoreItemLayoutAiRecognition(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition);
                changeAiRecognitionUI(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition);
            }
        } else if (viewId == R.id.gestureOperation) {//手势操作
            // Allowed only in modes 2 and 3, one mode fewer than AI recognition.
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 2 && Atom2Account.getInstance().userInfo.currentShootingModel != 3) {
                botoomMoreItemLayoutLisener.bootmMoreItemLayoutshowHintDialog(R.string.please_change_video_picture_model);
                return;
            } else {
                Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation = !Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation;
                //同步写分屏参数
                Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right = Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation;
                botoomMoreItemLayoutLisener.botoomMoreItemLayoutGestureOperation(Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation);
                changeGestureOperationUI(Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation);
            }
        } else if (viewId == R.id.packUp) {//收起
            // Same collapse callback as a tap on the root view.
            botoomMoreItemLayoutLisener.bootmMoreItemLayoutPackUp();
        }
    }

    /**
     * 切换模式更改按钮状态
     *
     * @param currentShootingModel
     */
    public void shootingModelChange(int currentShootingModel) {
        // Sets each option to full alpha (1) where the mode allows it and to 0.6 where it does
        // not. Dimming does not block taps, because onClick checks the mode itself. Flash, AI and
        // gesture icons forced off keep their stored values, so switching back to a mode that
        // allows them restores their icons. A mode with no case changes nothing.
        switch (currentShootingModel) {
            case 0:
                flashlight.setAlpha(0.6f);
                changeFlashlightUI(0);
                aiRecognition.setAlpha(0.6f);
                gestureOperation.setAlpha(0.6f);
                wideAngleAgilityTrack.setAlpha(0.6f);
                changeAiRecognitionUI(false);
                changeGestureOperationUI(false);
                // Unlike flash, AI and gesture, the wide-angle setting itself is written false, so
                // leaving a mode clears it for good.
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                changeWideAngleAgilityTrackUI(false);
                break;
            case 1:
            // Modes 1 and 7 share one set of rules.
            case 7:
                flashlight.setAlpha(1f);
                changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                aiRecognition.setAlpha(0.6f);
                gestureOperation.setAlpha(0.6f);
                wideAngleAgilityTrack.setAlpha(0.6f);
                changeAiRecognitionUI(false);
                changeGestureOperationUI(false);
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                changeWideAngleAgilityTrackUI(false);
                break;
            case 2:
                flashlight.setAlpha(1f);
                changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                aiRecognition.setAlpha(1f);
                gestureOperation.setAlpha(1f);
                wideAngleAgilityTrack.setAlpha(0.6f);
                changeAiRecognitionUI(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition);
                changeGestureOperationUI(Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation);
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                changeWideAngleAgilityTrackUI(false);
                break;
            // The only mode where the wide-angle button is at full alpha. Its flag and icon are
            // left as they were.
            case 3:   //录像
                flashlight.setAlpha(1f);
                changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                aiRecognition.setAlpha(1f);
                gestureOperation.setAlpha(1f);
                wideAngleAgilityTrack.setAlpha(1f);
                changeAiRecognitionUI(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition);
                changeGestureOperationUI(Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation);
                break;
            case 4:
            case 6:
                // Below Android O, modes 4 and 6 dim the flash and show it off. This matches the
                // tap block in onClick.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                    flashlight.setAlpha(0.6f);
                    changeFlashlightUI(0);
                } else {
                    flashlight.setAlpha(1);
                    changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                }
                aiRecognition.setAlpha(0.6f);
                gestureOperation.setAlpha(0.6f);
                wideAngleAgilityTrack.setAlpha(0.6f);
                changeAiRecognitionUI(false);
                changeGestureOperationUI(false);
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                changeWideAngleAgilityTrackUI(false);
                break;
            // Flash rules are the same as for modes 4 and 6, but AI recognition stays usable here,
            // matching the modes onClick allows it in.
            case 5:
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                    flashlight.setAlpha(0.6f);
                    changeFlashlightUI(0);
                } else {
                    flashlight.setAlpha(1);
                    changeFlashlightUI(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
                }
                aiRecognition.setAlpha(1f);
                gestureOperation.setAlpha(0.6f);
                wideAngleAgilityTrack.setAlpha(0.6f);
                changeAiRecognitionUI(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition);
                changeGestureOperationUI(false);
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                changeWideAngleAgilityTrackUI(false);
                break;

        }
    }

    /**
     * Each setting callback gets the value after it has been written into Atom2Account.
     * isForntCamera is asked only for the wide-angle option. The hint callback gets a string
     * resource id.
     */
    public interface BotoomMoreItemLayoutLisener {
        void botoomMoreItemLayoutAnamorphicLens(boolean open);

        void botoomMoreItemLayoutProfessionalRegulation(boolean open);

        void botoomMoreItemLayoutShowSettingActivity();

        boolean botoomMoreItemLayoutWideAngleAgilityTrack(boolean open);

        void botoomMoreItemLayoutFlashlight(int modeId);

        void botoomMoreItemLayoutGridding(boolean open);

        void botoomMoreItemLayoutSelfileMirror(boolean open);

        void botoomMoreItemLayoutDynamicZoom(boolean open);

        void botoomMoreItemLayoutObjTrack(boolean open);

        void botoomMoreItemLayoutAiRecognition(boolean open);

        void botoomMoreItemLayoutGestureOperation(boolean open);

        void bootmMoreItemLayoutPackUp();

        boolean isForntCamera();

        void bootmMoreItemLayoutshowHintDialog(int resid);
    }

    /**
     * Replaces any earlier listener. Passing null makes onClick ignore every tap.
     */
    public void setBotoomMoreItemLayoutLisener(BotoomMoreItemLayoutLisener botoomMoreItemLayoutLisener) {
        this.botoomMoreItemLayoutLisener = botoomMoreItemLayoutLisener;
    }
}
