/*
 * Bottom control bar of a camera screen. It inflates its layout, wires the buttons to click
 * handlers and passes each user action to one registered listener. Right-side feature toggles
 * first write their new state into the shared Atom2Account settings, then notify the listener,
 * then redraw the icon. The record button's action, its style and which right-side containers show
 * all depend on the account's currentShootingModel. Views are only assigned in onCreateView, so
 * the methods that use them without null checks depend on it having run first.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.RecoderStartStopBt;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.atom2.utils.RotateTransformation;
import com.brilevex.common.model.atom2.Atom2Account;

/**
 * 底部控制控件
 */
public class BottomControlLayout extends AbsLinearView implements View.OnClickListener {
    private static final String TAG = "BottomControlLayout";
    /**
     * Time of the last accepted tap for each debounced button, in System.currentTimeMillis()
     * units. A tap inside the window is dropped without updating its field, so the window is
     * always measured from the last accepted tap.
     */
    private long lastClickSwitchCamareTime;
    private long lastClickEnterAlbumActivityTime;
    private long lastClickRecoderTime;
    private long lastClickTrackwuMoreRightTime;
    private long lastClickZoomMoreRightTime;
    private long lastClicHandMoreRightTime;
    private long lastClickAiMoreRightTime;
    private Vibrator vibrator;
    /**
     * Vibration pattern used only below API 26: per Vibrator.vibrate(long[], int), wait 1 ms, then
     * vibrate 20 ms; the -1 passed with it means no repeat.
     */
    private static final long[] pattern = {1, 20};

    private RelativeLayout rl_zoom_more_right;
    private RelativeLayout rl_ai_more_right;
    private RelativeLayout rl_hand_more_right;
    private RecoderStartStopBt recorder_start_stop;
    private ImageView enterAlbumActivity;
    private ImageView beauty;
    private ImageView switchCamera;
    private ImageView moreParameter;
    private ImageView iv_trackwu_more_right;
    private ImageView iv_zoom_more_right;
    private ImageView iv_ai_more_right;
    private ImageView iv_hand_more_right;

    public BottomControlLayout(Context context) {
        super(context);
    }


    public BottomControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_bottomcontro_layout;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow: ");
        // Stops any vibration still running from startStopRecoder once the bar leaves the window.
        if (vibrator != null)
            vibrator.cancel();
    }

    @Override
    public void onCreateView() {
        // Can be null if the service is unavailable; startStopRecoder checks for null before
        // vibrating.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        enterAlbumActivity = findViewById(R.id.enterAlbumActivity);
        beauty = findViewById(R.id.beauty);
        switchCamera = findViewById(R.id.switchCamera);
        moreParameter = findViewById(R.id.moreParameter);
        recorder_start_stop = findViewById(R.id.recorder_start_stop);
        // The record button has its own listener type rather than OnClickListener. Its taps reach
        // clickRecoderBt with isClickPhoto = true, which only matters in shooting mode 6.
        recorder_start_stop.setClickLiener(new RecoderStartStopBt.ClickLiener() {
            @Override
            public void onclick() {
                clickRecoderBt(true);
            }
        });
        iv_trackwu_more_right = findViewById(R.id.iv_trackwu_more_right);
        iv_zoom_more_right = findViewById(R.id.iv_zoom_more_right);
        iv_ai_more_right = findViewById(R.id.iv_ai_more_right);
        iv_hand_more_right = findViewById(R.id.iv_hand_more_right);
        rl_zoom_more_right = findViewById(R.id.rl_zoom_more_right);
        rl_ai_more_right = findViewById(R.id.rl_ai_more_right);
        rl_hand_more_right = findViewById(R.id.rl_hand_more_right);


        enterAlbumActivity.setOnClickListener(this);
        beauty.setOnClickListener(this);
        switchCamera.setOnClickListener(this);
        moreParameter.setOnClickListener(this);
        iv_trackwu_more_right.setOnClickListener(this);
        iv_zoom_more_right.setOnClickListener(this);
        iv_ai_more_right.setOnClickListener(this);
        iv_hand_more_right.setOnClickListener(this);
        // Order matters: container visibility is set from the stored flags first. Then the stored
        // AI and gesture states are replayed through initAiRight and initHandRight, which notify
        // the listener if one is already set and draw the selected or unselected icon.
        // Object-track and zoom states are not replayed here.
        initIconVisibility();
        initIconRightVisibility();
        // Starts the record button in its not-recording style for the current shooting mode.
        setRecorderUI(false, true);
    }

    @Override
    public void derecitonChange(int degress) {
        // currentDegress is inherited from AbsLinearView.
        currentDegress = degress;
        // Each icon is turned by the negative of the reported angle; for example degress = 90 sets
        // rotation to -90. Repeated playTogether calls add to the same set. moreParameter and the
        // record button are left unrotated.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(enterAlbumActivity, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(beauty, "rotation", -degress));
        Log.d(TAG, "derecitonChange: degress = " + degress);
        animatorSet.playTogether(ObjectAnimator.ofFloat(switchCamera, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_trackwu_more_right, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_zoom_more_right, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_ai_more_right, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_hand_more_right, "rotation", -degress));

        // A zero duration makes the rotation take effect on the next frame, with no visible
        // turning.
        animatorSet.setDuration(0).start();
    }

    /**
     * 更新相册图标
     */
    public void updateAlbumIcom(String path) {
        Log.e(TAG, "updateAlbumIcom: thumbPath =" + path);
        // With no thumbnail path, the default album icon is shown directly.
        if (path == null) {
            enterAlbumActivity.setImageResource(R.mipmap.icon_album_home);
        } else {
            RequestOptions requestOptions = new RequestOptions();
            // The same default icon serves as placeholder and error image, so a failed load looks
            // like an empty album. dontAnimate stops Glide's fade-in when the thumbnail swaps in.
            requestOptions.placeholder(R.mipmap.icon_album_home);
            requestOptions.error(R.mipmap.icon_album_home);
            requestOptions.dontAnimate();
            int degress = 0;


            // Only paths ending in "dng", in any letter case, have their orientation read. For
            // example "IMG_1.DNG" is lowercased to "img_1.dng" and matches, while a .jpg path
            // keeps degress = 0 and loads unrotated.
            if (path.toLowerCase().endsWith("dng"))
                degress = DateUtils.getExifOrientation(path);

            // A rotation step is added only for a nonzero angle, so unrotated files go through
            // Glide untransformed.
            if (degress != 0) {
                requestOptions.transform(new RotateTransformation(degress));
            }

            // context here is a field inherited from AbsLinearView.
            Glide.with(context)
                    .load(path)
                    .apply(requestOptions)
                    .into(enterAlbumActivity);
        }


    }


    @Override
    public void onClick(View v) {
        // onClick calls the listener without a null check, so setBottomControlLayoutLisener must
        // be called before the first tap.
        switch (v.getId()) {
            case R.id.enterAlbumActivity:

                // Debounce: with the last accepted tap at 10000 ms, a tap at 10500 gives 500 < 800
                // and is ignored. Math.abs also drops a tap if the clock has moved backwards by
                // less than 800 ms.
                if (Math.abs(System.currentTimeMillis() - lastClickEnterAlbumActivityTime) < 800) {
                    return;
                }
                lastClickEnterAlbumActivityTime = System.currentTimeMillis();

                bottomControlLayoutLisener.bottomControlLayoutEnterAlbumActivity();
                break;
            // Beauty and more-parameter taps are not debounced.
            case R.id.beauty:
                bottomControlLayoutLisener.bottomControlLayoutShowBeautyLayout();
                break;
            case R.id.switchCamera:

                // Camera switching uses a longer 1500 ms window than the other buttons.
                if (Math.abs(System.currentTimeMillis() - lastClickSwitchCamareTime) < 1500) {
                    return;
                }
                lastClickSwitchCamareTime = System.currentTimeMillis();

                bottomControlLayoutLisener.bottomControlLayoutSwitchCamera();
                break;
            case R.id.moreParameter:
                bottomControlLayoutLisener.bottomControlLayoutClickMoreParameter();
                break;
            case R.id.iv_trackwu_more_right:
                if (Math.abs(System.currentTimeMillis() - lastClickTrackwuMoreRightTime) < 800) {
                    return;
                }
                lastClickTrackwuMoreRightTime = System.currentTimeMillis();

                // Toggles by inverting the stored flag. initTrackWuRight then stores the new
                // value, notifies the listener and updates the icon.
                initTrackWuRight(!Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right);
                break;
            case R.id.iv_zoom_more_right:

                if (Math.abs(System.currentTimeMillis() - lastClickZoomMoreRightTime) < 800) {
                    return;
                }
                lastClickZoomMoreRightTime = System.currentTimeMillis();
                initZoomRight(!Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom_right);
                break;
            case R.id.iv_ai_more_right:

                if (Math.abs(System.currentTimeMillis() - lastClickAiMoreRightTime) < 800) {
                    return;
                }
                lastClickAiMoreRightTime = System.currentTimeMillis();

                // A tap on the AI button also inverts the object-track flag, and does so before
                // the AI flag is inverted.
                initTrackWuRight(!Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right);
                initAiRight(!Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right);
                break;
            case R.id.iv_hand_more_right:


                if (Math.abs(System.currentTimeMillis() - lastClicHandMoreRightTime) < 800) {
                    return;
                }
                lastClicHandMoreRightTime = System.currentTimeMillis();

                // Gesture toggle, same flow as the others: invert the stored flag, store it,
                // notify, redraw.
                initHandRight(!Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right);
                break;
            default:
                break;
        }
    }


    /**
     * 点击录制按钮
     */
    public void clickRecoderBt(boolean isClickPhoto) {
        // One 1000 ms window covers every branch below, whichever mode the tap is handled in.
        if (Math.abs(System.currentTimeMillis() - lastClickRecoderTime) < 1000) {
            return;
        }
        lastClickRecoderTime = System.currentTimeMillis();
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        Log.d(TAG, "clickRecoderBt: ");
        // Mode 2 takes a picture, mode 6 goes to the track-delay callback, and every other mode
        // starts or stops recording.
        switch (currentShootingModel) {
            case 2:
                int pictureCountDown = 0;
                // Maps the stored countdown index to seconds: 0→0, 1→3, 2→5, 3→10. Any other index
                // leaves the countdown at 0.
                switch (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown) {
                    case 0:
                        pictureCountDown = 0;
                        break;
                    case 1:
                        pictureCountDown = 3;
                        break;
                    case 2:
                        pictureCountDown = 5;
                        break;
                    case 3:
                        pictureCountDown = 10;
                        break;
                }
                // The second argument is true only when pictureFormat equals 1; the listener
                // receives it as isDng.
                bottomControlLayoutLisener.bottomControlLayoutStartPicture(pictureCountDown, Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1);
                break;
            case 6:
                bottomControlLayoutLisener.bottomControlLayoutClickStartStopTrackDelay(isClickPhoto);
                break;
            default:
                startStopRecoder();
                break;

        }

    }

    /**
     * 开始或者停止录制
     */
    public void startStopRecoder() {
        if (vibrator != null) {
            // From API 26 a single 100 ms pulse at default strength is used; older devices use the
            // pattern array instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
        // The listener is notified whether or not a vibrator was found.
        bottomControlLayoutLisener.bottomControlLayoutClickRecoderButtom();
    }


    /**
     * 改变右侧跟踪物体的UI
     */
    private void changeTrackWuRightUi(boolean isChecked) {
        // Swaps the button background between the selected and unselected drawable, then
        // recomputes container visibility.
        if (isChecked)
            iv_trackwu_more_right.setBackgroundResource(R.mipmap.icon_trackwu_more_selected_right);
        else
            iv_trackwu_more_right.setBackgroundResource(R.mipmap.icon_trackwu_more_right);

        // Refreshes the right-side containers. This touches only the zoom, AI and hand containers;
        // the track button itself is never hidden here.
        initIconVisibility();
    }

    /**
     * 改变右侧智能变焦的UI
     */
    private void changeZoomRightUi(boolean isChecked) {
        // Same pattern for the zoom button: selected or plain background, then a visibility
        // refresh.
        if (isChecked)
            iv_zoom_more_right.setBackgroundResource(R.mipmap.icon_zoom_more_slected_right);
        else
            iv_zoom_more_right.setBackgroundResource(R.mipmap.icon_zoom_more_right);
        initIconVisibility();
    }

    /**
     * 改变右侧Ai识别的UI
     */
    private void changeAiRightUi(boolean isChecked) {
        // Same pattern for the AI button.
        if (isChecked)
            iv_ai_more_right.setBackgroundResource(R.mipmap.icon_ai_more_slected_right);
        else
            iv_ai_more_right.setBackgroundResource(R.mipmap.icon_ai_more_right);
        initIconVisibility();
    }

    private void changeHandRightUi(boolean isChecked) {
        // Same pattern for the gesture button.
        if (isChecked)
            iv_hand_more_right.setBackgroundResource(R.mipmap.icon_hand_more_slected_right);
        else
            iv_hand_more_right.setBackgroundResource(R.mipmap.icon_hand_more_right);
        initIconVisibility();
    }

    /**
     * 初始化右侧的跟踪物体按钮
     */
    public void initTrackWuRight(boolean isChecked) {
        // The setting is stored before the listener runs, so the listener can read the new value
        // from the account. The null check lets onCreateView reach here before any listener is
        // set.
        Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right = isChecked;
        if (bottomControlLayoutLisener != null)
            bottomControlLayoutLisener.bottomControlLayoutControlLayoutObjTrack(isChecked);
        changeTrackWuRightUi(isChecked);
    }

    /**
     * 初始右侧zoom跟踪按钮
     */
    public void initZoomRight(boolean isChecked) {
        // Stores the zoom toggle first, notifies if a listener exists, then redraws.
        Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom_right = isChecked;
        if (bottomControlLayoutLisener != null)
            bottomControlLayoutLisener.bottomControlLayoutControlLayoutDynamicZoom(isChecked);
        changeZoomRightUi(isChecked);
    }

    /**
     * 初始右侧Ai识别右侧按钮
     */
    public void initAiRight(boolean isChecked) {
        // Stores the AI toggle first, notifies if a listener exists, then redraws.
        Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right = isChecked;
        if (bottomControlLayoutLisener != null)
            bottomControlLayoutLisener.bottomControlLayoutControlLayoutAiRecognition(isChecked);
        changeAiRightUi(isChecked);

    }

    /**
     * 初始手势控制按钮右侧UI
     */
    public void initHandRight(boolean isChecked) {
        // Stores the gesture toggle first, notifies if a listener exists, then redraws.
        Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right = isChecked;
        if (bottomControlLayoutLisener != null)
            bottomControlLayoutLisener.bottomControlLayoutControlLayoutGestureOperation(isChecked);
        changeHandRightUi(isChecked);
    }


    /**
     * 初始化右侧按钮的隐藏与显示
     */
    private void initIconRightVisibility() {
        // Re-applies the stored AI and gesture states so the icons match them and any registered
        // listener is told the current values.
        initAiRight(Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right);
        initHandRight(Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right);
    }

    /**
     * 初始化右侧图标的隐藏与显示
     */
    public void initIconVisibility() {
        // The zoom container follows the general openDynamicZoom setting, not the
        // openDynamicZoom_right toggle, and does not depend on the shooting mode.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openDynamicZoom) {
            rl_zoom_more_right.setVisibility(View.VISIBLE);
        } else {
            rl_zoom_more_right.setVisibility(View.GONE);
        }
        // The AI container shows only when AI recognition is enabled and the mode is 2, 3 or 5.
        // For example, in mode 4 it is hidden even when enabled.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition &&
                (Atom2Account.getInstance().userInfo.currentShootingModel == 2 ||
                        Atom2Account.getInstance().userInfo.currentShootingModel == 3 ||
                        Atom2Account.getInstance().userInfo.currentShootingModel == 5)) {
            rl_ai_more_right.setVisibility(View.VISIBLE);
        } else {
            rl_ai_more_right.setVisibility(View.GONE);
        }
        // The hand container needs gesture operation enabled and mode 2 or 3. In mode 5 the AI
        // container can show while the hand container stays hidden.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation && isAiSupportShootingModel()) {
            rl_hand_more_right.setVisibility(View.VISIBLE);
        } else {
            rl_hand_more_right.setVisibility(View.GONE);
        }
    }

    /**
     * 当前模式是否支持手势
     */
    private boolean isAiSupportShootingModel() {
        // Only modes 2 and 3 return true; the AI container's check above also allows mode 5.
        return Atom2Account.getInstance().userInfo.currentShootingModel == 2 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 3;
    }

    /**
     * 改变录制按钮的UI状态
     */
    public void setRecorderUI(boolean recordStatus, boolean animation) {
        // Guarded because this can be called before onCreateView has found the button.
        if (recorder_start_stop != null) {
            // Maps shooting mode to the style index passed to RecoderStartStopBt: 0,1→3; 2→2;
            // 3,7→0; 4,5,6→1. Any other mode leaves the button as it was.
            switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
                case 0:
                case 1:
                    recorder_start_stop.setRecoderUI(recordStatus, 3, animation);
                    break;
                case 2:
                    recorder_start_stop.setRecoderUI(recordStatus, 2, animation);
                    break;
                case 3:
                case 7:
                    recorder_start_stop.setRecoderUI(recordStatus, 0, animation);
                    break;
                case 4:
                case 5:
                case 6:
                    recorder_start_stop.setRecoderUI(recordStatus, 1, animation);
                    break;
            }
        }

    }


    /**
     * 改变录制界面UI
     */
    public void changeRecorderUi(boolean isRecoder) {
        // While recording, the four left icons and all three right containers are hidden.
        if (isRecoder) {
            if (enterAlbumActivity != null)
                enterAlbumActivity.setVisibility(View.GONE);
           if (beauty != null)
                beauty.setVisibility(View.GONE);
            if (switchCamera != null)
                switchCamera.setVisibility(View.GONE);
            if (moreParameter != null)
                moreParameter.setVisibility(View.GONE);
            if (rl_hand_more_right != null)
                rl_hand_more_right.setVisibility(View.GONE);
            if (rl_ai_more_right != null)
                rl_ai_more_right.setVisibility(View.GONE);
            if (rl_zoom_more_right != null)
                rl_zoom_more_right.setVisibility(View.GONE);

        } else {
            // When recording stops, the four left icons are shown again. The right containers are
            // not forced visible: initIconVisibility recomputes them, so a disabled feature or an
            // unsupported mode stays hidden.
            if (enterAlbumActivity != null)
                enterAlbumActivity.setVisibility(View.VISIBLE);
            if (beauty != null)
                beauty.setVisibility(View.VISIBLE);
            if (switchCamera != null)
                switchCamera.setVisibility(View.VISIBLE);
            if (moreParameter != null)
                moreParameter.setVisibility(View.VISIBLE);
            initIconVisibility();

        }
    }

    /**
     * @param currentShootingModelInt 当前模式
     */
    public void shootingModelChange(int currentShootingModelInt) {
        Log.e(TAG, "shootingModelChange: shootingModel =" + currentShootingModelInt);
        // Only alpha changes here. Modes 0, 1 and 7 dim both buttons to 0.6; modes 4 to 6 dim only
        // beauty; modes 2 and 3 show both at full opacity. Clicks are not disabled, and other
        // modes keep their current alpha.
        switch (currentShootingModelInt) {
            case 0:
            case 1:
            case 7:
                beauty.setAlpha(0.6f);
                switchCamera.setAlpha(0.6f);
                break;
            case 4:
            case 5:
            case 6:
                beauty.setAlpha(0.6f);
                switchCamera.setAlpha(1f);
                break;
            case 2:
            case 3:
                beauty.setAlpha(1f);
                switchCamera.setAlpha(1f);
                break;
            default:
                break;
        }
    }


    /**
     * A single listener; each call to the setter replaces the previous one.
     */
    private BottomControlLayoutLisener bottomControlLayoutLisener;

    public void setBottomControlLayoutLisener(BottomControlLayoutLisener lisener) {
        this.bottomControlLayoutLisener = lisener;
    }

    /**
     * Callbacks go to the registered listener from the click handlers and record-button logic. The
     * four toggle callbacks receive the new state after it has been stored in the account.
     */
    public interface BottomControlLayoutLisener {
        //进入相册
        void bottomControlLayoutEnterAlbumActivity();

        //是否显示滤镜界面
        void bottomControlLayoutShowBeautyLayout();

        //切换摄像头
        void bottomControlLayoutSwitchCamera();

        //更多
        void bottomControlLayoutClickMoreParameter();

        //追踪物体功能
        void bottomControlLayoutControlLayoutObjTrack(boolean isOpen);

        //智能变焦功能
        void bottomControlLayoutControlLayoutDynamicZoom(boolean isOpen);

        //ai识别功能
        void bottomControlLayoutControlLayoutAiRecognition(boolean isOpen);


        //手势控制
        void bottomControlLayoutControlLayoutGestureOperation(boolean isOpen);

        //点击录影按钮
        void bottomControlLayoutClickRecoderButtom();

        //开始拍照
        void bottomControlLayoutStartPicture(int countDownTime, boolean isDng);

        //开始或者停止定延迟拍摄
        void bottomControlLayoutClickStartStopTrackDelay(boolean isCLickPhoto);
    }


}
