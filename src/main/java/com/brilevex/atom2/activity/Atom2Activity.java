/*
 * Runs the main camera screen. It builds the preview and control views, passes user and layout
 * callbacks to MainPresenter, PanoramaPresenter and AgileTrackingPresenter, and shows or hides the
 * overlay panels according to the shooting model and the capture state. Camera callbacks reach the
 * UI thread through runOnUiThread or MyHandler. Device events arrive as BroadcastActionEvent
 * through EventBus on the main thread. The current shooting model, following model and settings
 * live in the shared Atom2Account user info, which this class and the layouts both read and write.
 * onCreate must run initView before initData, because initData works through the views that
 * initView finds.
 */
package com.brilevex.atom2.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.dialog.DialogControl;
import com.brilevex.atom2.dialog.YuntaiPushStateHintDialog;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.filter.resource.MakeupHelper;
import com.brilevex.atom2.filter.resource.ResourceHelper;
import com.brilevex.atom2.helper.CameraHelper;
import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.layout.BeautyLayout;
import com.brilevex.atom2.layout.BotoomMoreItemLayout;
import com.brilevex.atom2.layout.BottomControlLayout;
import com.brilevex.atom2.layout.DelayVideoLayout;
import com.brilevex.atom2.layout.OrdinaryPhotoLayout;
import com.brilevex.atom2.layout.OrdinaryVideoLayout;
import com.brilevex.atom2.layout.PanoramaLayout;
import com.brilevex.atom2.layout.ProfessionalRegulationLayout;
import com.brilevex.atom2.layout.RecorderLayout;
import com.brilevex.atom2.layout.ShootingAndFollowingLayout;
import com.brilevex.atom2.layout.ShootingModelBaseView;
import com.brilevex.atom2.layout.SlideControlLayout;
import com.brilevex.atom2.layout.SlowMotionLayout;
import com.brilevex.atom2.layout.TopLayout;
import com.brilevex.atom2.layout.TrackDelayVideoLayout;
import com.brilevex.atom2.layout.ZoomAndFocusingLayout;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.myinterface.BleConnectErrorDialogLisener;
import com.brilevex.atom2.myinterface.GestureStartStopDialogLisener;
import com.brilevex.atom2.myinterface.NightExposureDialogLisener;
import com.brilevex.atom2.myinterface.ResetBeautyDialogLisener;
import com.brilevex.atom2.myinterface.TakingPictureInterface;
import com.brilevex.atom2.presenter.AgileTrackingPresenter;
import com.brilevex.atom2.presenter.MainPresenter;
import com.brilevex.atom2.presenter.PanoramaPresenter;
import com.brilevex.atom2.utils.LocationSupplier;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.atom2.utils.UpdateVersionUtil;
import com.brilevex.atom2.utils.UtilsTool;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the listener interfaces of the layouts and presenters it wires up, so they all call
 * back into this one object. initView and the lazy creators register it on each view as that view
 * is made.
 */
public class Atom2Activity extends BasiActivity implements ProfessionalRegulationLayout.ProfessionalRegulationLisener,
        ShootingAndFollowingLayout.ShootingAndFollowingViewLisener, ShootingModelBaseView.ShootingModelParameterChangeLisener,
        BotoomMoreItemLayout.BotoomMoreItemLayoutLisener, BottomControlLayout.BottomControlLayoutLisener,
        ZoomAndFocusingLayout.ZoomAndFocusingViewLisener, TrackDelayVideoLayout.TrackDelayVideoLisener,
        RecorderLayout.RecorderLayoutMemoryListener, SlideControlLayout.SlideControlViewLisener, PanoramaPresenter.AnalogPanoramicLisener, ControlView.ControlViewInterfaceLisener, MainPresenter.MainPresenterLisener, BeautyLayout.BeautyLayoutLisener, TopLayout.TopLayoutLisener, OnHelperListener {

    private static final String TAG = "Atom2Activity_log";
    /**
     * Angle used to lay out views and dialogs. It follows phoneDegress, except that a 180 value is
     * never copied into it, so it keeps the last other angle.
     */
    private int currentDegress = 0;
    /**
     * Raw angle from onDegressChanged, 180 included. It is used where screen coordinates must be
     * mapped, as in onObjectTrack and the agile tracking data.
     */
    private int phoneDegress = 0;
    private MainPresenter mainPresenter;
    private PanoramaPresenter panoramaPresenter;
    private AgileTrackingPresenter agileTrackingPresenter;
    private DialogControl dialogControl;
    private TopLayout topLayout;
    private RecorderLayout recorderLayout;
    private FrameLayout bottomMoreItemLayoutContainer;
    private FrameLayout bottomBeautyContainer;
    private BotoomMoreItemLayout botoomMoreItemLayout;
    private FrameLayout shootingModelContainer;
    private FrameLayout professionalRegulationLayoutContainer;
    private ProfessionalRegulationLayout professionalRegulationLayout;
    private SlideControlLayout slideControlLayout;
    private BeautyLayout beautyLayout;
    private BottomControlLayout bottomControlLayout;
    private ShootingAndFollowingLayout shootingAndFollowingLayout;
    private ZoomAndFocusingLayout zoomAndFocusingLayout;
    private OrdinaryVideoLayout ordinaryVideoLayout;
    private PanoramaLayout panoramaLayout;
    private OrdinaryPhotoLayout ordinaryPhotoLayout;
    private DelayVideoLayout delayVideoLayout;
    private TrackDelayVideoLayout trackDelayVideoLayout;
    private SlowMotionLayout slowMotionLayout;
    private ControlView myControlView;
    private MyGLSurfaceView myglsurface;
    /**
     * Shooting model whose layout currently sits in shootingModelContainer. initData sets it to -1
     * so that the first shootingModelChange builds a layout.
     */
    private int currentShootingModelPosition;
    /**
     * Toggled by the device menu key and forced false on each BLE state change. onStop sends false
     * to the device without changing this field, and onStart sends its value again.
     */
    private boolean isControlSlideView;//是否是 Slide控制模式
    /**
     * Created in onCreate on the UI thread, so its messages are handled there. It carries the
     * throttled camera values and the delayed flash-off.
     */
    private MyHandler mHandler;
    /**
     * Message codes for MyHandler. The parameter message carries iso, shutter and ev strings in
     * its Bundle, and the focusing message carries a float.
     */
    private static final int msg_update_professionalRegulation_parameter = 1;
    private static final int msg_update_focusing = 2;
    private static final int msg_close_flaselight = 3;
    /**
     * Makes showFilterHint show its dialog at most once per activity instance; onCreate sets it to
     * false.
     */
    private boolean hasShowFilterHint;
    /**
     * Limits onWindowFocusChanged to one preview setup and camera start, on the first focus gain.
     */
    private boolean hasWindowFocusChanged;
    /**
     * Set once the low yuntai battery dialog has been shown, so later battery updates at or below
     * 20 do not repeat it. bleStauteChange clears it on each connect or disconnect.
     */
    private boolean havebeenRemainLowBattery;
    /**
     * Set in onStop, so that the next onStart restarts the camera with sendStartCamera(true).
     */
    private boolean isNeedToResume;
    /**
     * Set in onStop when capture UI was active. onStart then resets the recorder UI once more
     * before clearing the flag.
     */
    private boolean needRestRecoderView;
    /**
     * Latest frame index from onDelayFrame. It is reported back when the device sends
     * yuntai_check_the_progress.
     */
    private int delayPhotoIndex=1;
    /**
     * Timestamps of the last accepted call, used to throttle focusingChange to 200 ms and
     * camaraParamterChange to 300 ms.
     */
    private long lastFocusingChangeTime;
    private long lastcamaraParamterChangeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_activity_layout);

        MakeupHelper.initAssetsMakeup(this);
        ResourceHelper.initAssetsResource(this);
        mHandler = new MyHandler(this);
        dialogControl = new DialogControl();
        // mainPresenter must exist before initView, which hands it a CameraHelper, and before
        // initData, which switches the shooting model through it.
        mainPresenter = new MainPresenter(this, this);
        mainPresenter.onCreate();
        panoramaPresenter = new PanoramaPresenter(this, this);
        agileTrackingPresenter = new AgileTrackingPresenter();
        panoramaPresenter.setOnHelperListener(this);
        initView();
        initData();
        // Registering makes broadcastAction receive device events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        LoadMedia.getInstance().initLoad(getApplicationContext());
        hasShowFilterHint=false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Undoes the capture UI left over from onStop. isInit is true here, so a panorama whose
        // dialog is still up is stopped through panoramaPresenter.
        if (needRestRecoderView) {
            changeRecorderUi(true, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 1);
        }
        needRestRecoderView = false;
        mainPresenter.onStart();
        // After an onStop the camera restarts here. On the first start it is started from
        // onWindowFocusChanged instead.
        if (isNeedToResume) {
            myglsurface.getCameraRender().sendStartCamera(true);
            isNeedToResume = false;
        }
        Log.e(TAG, "onStart: isControlSlideView =" + isControlSlideView);
        // Restores slide control mode on the device and the screen, since onStop sent false.
        mainPresenter.sendSettingParameter(isControlSlideView);
        changeControlSlideViewModel(isControlSlideView, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaves any active capture: the recorder UI goes back to idle, and needRestRecoderView
        // makes onStart reset it again.
        if (isRecodeingUI()) {
            changeRecorderUi(true, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 2);
            needRestRecoderView = true;
        }

        mainPresenter.onStop();
        isNeedToResume = true;
        slideControlLayout.removeAllMessage();

        Log.e(TAG, "onStop: isControlSlideView =" + isControlSlideView);
        // Turns slide control off on the device while the screen is hidden, without the mode
        // dialog. isControlSlideView keeps its value for onStart.
        mainPresenter.sendSettingParameter(false);
        changeControlSlideViewModel(false, false);
        dialogControl.resetYuntaiHeatAlertDialog();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain with both views present. It sizes the preview to the
        // control view, starts the camera, and opens the connect dialog activity when there is no
        // real Bluetooth connection.
        if (hasFocus && !hasWindowFocusChanged) {
            if (myglsurface != null && myControlView != null) {
                myglsurface.setPreviewSize(null, myControlView);
                hasWindowFocusChanged = true;
                // needStart is cleared first. It is set back only when the surface texture is
                // missing. hasWindowFocusChanged is already true at that point, so this method
                // does not retry.
                myglsurface.getCameraRender().setNeedStart(false);
                if (myglsurface.getCameraRender().getSurfaceTexture() == null) {
                    // surface texture not ready yet, let the render start the camera later
                    myglsurface.getCameraRender().setNeedStart(true);
                    return;
                }
                mainPresenter.onWindowFocusChanged();
                myglsurface.getCameraRender().sendStartCamera(false);
                if (!Communication.getInstance().isBtRealConnect()) {
                    startActivity(new Intent(this, Atom2bluetoothConnectDialogActivity.class));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the slide control view or the model picker, one per press. Only when
        // neither is shown are the presenters released and the activity closed.
        if (slideControlLayout.isShowSlideControlView()) {
            slideControlLayout.goneSlideControlView(true);
            return;
        }
        if (shootingAndFollowingLayout.hasShowModelView()) {
            shootingAndFollowingLayout.setModelViewGone();
            return;
        }
        mainPresenter.exitRelease();
        agileTrackingPresenter.release();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendMessageToBtNeedResponse(false);
        mainPresenter.onDestroy();
        LoadMedia.getInstance().release();
        EventBus.getDefault().unregister(this);
        // The render is destroyed last, and only if the surface view was found.
        if (myglsurface != null) {
            myglsurface.getCameraRender().onDestroy();
        }
    }

    @Override
    public void showParameter1(String parameter1) {
        topLayout.showParameter1(parameter1);
        mainPresenter.showParameter1(parameter1);
    }

    @Override
    public void showParameter2(String parameter2) {
        topLayout.showParameter2(parameter2);
        mainPresenter.showParameter2(parameter2);
    }

    @Override
    public void showParameter3(String parameter3) {
        mainPresenter.showParameter3(parameter3);
    }

    @Override
    public void showParameter4(String parameter4) {
        mainPresenter.showParameter4(parameter4);
    }

    @Override
    public void onDegressChanged(int newDegrees) {
        phoneDegress = newDegrees;
        // A 180 value is stored only in phoneDegress. The layouts, the render and the processing
        // threads keep the previous angle, so views are never laid out for 180.
        if (newDegrees == 180) {
            return;
        }
        currentDegress = newDegrees;
        derecitonChange(currentDegress);
        if (myglsurface!=null) {
            myglsurface.setCurrentDegrees(currentDegress);
        }
        // The new angle is pushed to the presenter, the landmark engine and the preview, NCNN and
        // gesture threads, so they all use the same angle as the views.
        mainPresenter.setAnamorphicLens();
        mainPresenter.setCurrentDegrees(currentDegress);
        LandmarkEngine.getInstance().setCurrentDegrees(currentDegress);
        PreviewThread.getInstance().changeDegrees(currentDegress);
        NCNNThread.getInstance().changeDegrees(currentDegress);
        GestureThread.getInstance().changeDegrees(currentDegress);
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
        myControlView.onOrientationChanged(newOrientation);
    }

    @Override
    public void cameraOpen(boolean isOpen) {
        // Runs on the UI thread because it touches views. Each model layout may be null, since at
        // most one exists, for the current model.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ordinaryPhotoLayout != null) {
                    ordinaryPhotoLayout.loadCameraParameterData(isOpen);
                }
                if (ordinaryVideoLayout != null) {
                    ordinaryVideoLayout.loadCameraParameterData(isOpen);
                }
                if (delayVideoLayout != null) {
                    delayVideoLayout.loadCameraParameterData(isOpen);
                }
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.loadCameraParameterData(isOpen);
                }
                if (slowMotionLayout != null) {
                    slowMotionLayout.loadCameraParameterData(isOpen);
                }
                zoomAndFocusingLayout.shootingModelChange(Atom2Account.getInstance().userInfo.currentShootingModel, isOpen);
            }
        });
    }

    @Override
    public void camaraParamterChange(String iso, String shutter, String ev) {
        // Drops calls that come within 300 ms of the last accepted one. For example, a call
        // accepted at 1000 ms causes a call at 1200 ms to be ignored, while one at 1300 ms passes.
        // Accepted values go through MyHandler, so the professional panel is updated on the UI
        // thread.
        if (System.currentTimeMillis()-lastcamaraParamterChangeTime<300) {
            return;
        }
        lastcamaraParamterChangeTime=System.currentTimeMillis();
        // Nothing is queued while the professional panel is closed. The handler checks again,
        // because the panel may close before the message runs.
        if (professionalRegulationLayout != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("iso", iso);
            bundle.putString("shutter", shutter);
            bundle.putString("ev", ev);
            message.setData(bundle);
            message.what = msg_update_professionalRegulation_parameter;
            mHandler.sendMessage(message);
        }
    }


    @Override
    public void focusingChange(float fraction) {
        // Same throttling with a 200 ms window; the fraction reaches zoomAndFocusingLayout through
        // MyHandler.
        if (System.currentTimeMillis()-lastFocusingChangeTime<200) {
            return;
        }
        lastFocusingChangeTime=System.currentTimeMillis();
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putFloat("focusing", fraction);
        message.setData(bundle);
        message.what = msg_update_focusing;
        mHandler.sendMessage(message);
    }

    @Override
    public void topLayoutShowShootingModelView() {
        // In slide control mode the picker opens inside the slide control view at item 2 and the
        // other panels hide. Otherwise shootingAndFollowingLayout shows it.
        if (isControlSlideView) {
            slideControlLayout.clickItemPosition(2, false);
            showSlideControLayoutlUIChange(false);
        } else {
            shootingAndFollowingLayout.topViewclickShootingModel();
        }
    }

    @Override
    public void topLayoutShowFollowingModelView() {
        // Same split as for the shooting model, using item 1 for the following model.
        if (isControlSlideView) {
            slideControlLayout.clickItemPosition(1, false);
            showSlideControLayoutlUIChange(false);
        } else {
            shootingAndFollowingLayout.topViewclickFollowingModel();
        }
    }

    @Override
    public void topLayoutClickPamaraterItemView() {
        // The container is shown first so the model layout can open its parameter view. While
        // capturing, the show call returns early.
        showShootingModelContainerView(true, true);
        clickShowParameterView();
    }

    @Override
    public void topLayoutBackHome() {
        exitAcitivty();
    }

    @Override
    public void recorderLayoutMemoryWarning() {
        Log.d(TAG, "recorderLayoutListener warning: ");
    }

    @Override
    public void recorderLayoutNoMemory() {
        Log.d(TAG, "recorderLayoutListener noMemory: ");
    }

    @Override
    public void beaturyLayoutPackUp() {
        beautyLayoutGoneResponse();
    }

    @Override
    public void showFilterHint() {
        if (!hasShowFilterHint) {
            hasShowFilterHint = true;
            dialogControl.showHintDialog(this,currentDegress,R.string.use_filtter_hint,false);
        }
    }

    @Override
    public void beaturyLayoutShowResetBeautyDialog() {
        dialogControl.showResetBeautyDialog(this, currentDegress, new ResetBeautyDialogLisener() {
            @Override
            public void reSetBeautyEffect() {
                // Resets the stored beauty values first; then the layout refreshes from them.
                Atom2Account.getInstance().userInfo.beautyParam.reSetFaceBeauty();
                if (beautyLayout != null) {
                    beautyLayout.reSetBeautyEffect();
                }

            }
        });
    }

    @Override
    public void onBeautyItemClick(int position) {
        Log.d(TAG, "onBeautyItemClick: position = " + position);
    }

    @Override
    public void perfessionalShowItemClickView(boolean show) {
        Log.e(TAG, "showItemClickView: show =" + show);
        professionalRegulationShowItemClickView(show);
    }

    @Override
    public void professionalChangeISO(String paramterISO) {
        Log.d(TAG, "onISO: value = " + paramterISO);
        mainPresenter.setISO(paramterISO);
    }

    @Override
    public void professionalChangeShutter(String paramterShutter) {
        Log.d(TAG, "onShutter: value = " + paramterShutter);
        mainPresenter.setExposureTime(paramterShutter);
    }

    @Override
    public void professionalChangeEV(String paramterEV) {
        Log.d(TAG, "onEV: value = " + paramterEV);
        mainPresenter.setCompensation(paramterEV);
    }

    @Override
    public void professionalChangeWB(String paramterWB) {
        Log.d(TAG, "onWB: value = " + paramterWB);
        mainPresenter.setWhiteBalance(paramterWB);
    }

    @Override
    public void botoomMoreItemLayoutShowSettingActivity() {
        startActivity(new Intent(this, MoreSettingActivity.class));
        // Opening settings also closes the more-item panel and brings back the bottom bar.
        bootmMoreItemLayoutGoneResponse();
    }

    @Override
    public void botoomMoreItemLayoutProfessionalRegulation(boolean isOpen) {
        professionalRegulationOpenUI(isOpen, false);
    }

    @Override
    public void botoomMoreItemLayoutAnamorphicLens(boolean isOpen) {
        Log.d(TAG, "botoomMoreItemLayoutAnamorphicLens: open = "+isOpen);
        // isOpen is only logged; mainPresenter.setAnamorphicLens takes no argument, and
        // onDegressChanged calls it too.
        mainPresenter.setAnamorphicLens();
    }

    @Override
    public void botoomMoreItemLayoutGridding(boolean hasGridding) {

        if (hasGridding) {
            myControlView.setLines(0);
        } else {
            myControlView.setLines(2);
        }
    }

    @Override
    public void botoomMoreItemLayoutFlashlight(int flashlight) {

        mainPresenter.setFlashMode(flashlight);
    }

    @Override
    public void botoomMoreItemLayoutSelfileMirror(boolean hasSelfileMirror) {

        mainPresenter.selfileMirror();
    }

    @Override
    public void botoomMoreItemLayoutObjTrack(boolean isOpen) {

        if (bottomControlLayout != null) {
            bottomControlLayout.initTrackWuRight(isOpen);
        }
    }


    @Override
    public void botoomMoreItemLayoutDynamicZoom(boolean isOpen) {
        if (bottomControlLayout != null) {
            bottomControlLayout.initZoomRight(isOpen);
        }
    }


    /**
     * Returns false, with the stored setting forced off and a hint shown, when the device has no
     * extra camera or when opening is asked without a real Bluetooth connection. Closing is
     * allowed while disconnected.
     */
    @Override
    public boolean botoomMoreItemLayoutWideAngleAgilityTrack(boolean isOpen) {
        if (!mainPresenter.isSupportExtraCamera()) {
            Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
            dialogControl.showHintDialog(this, currentDegress, R.string.nonsupport_wide_angle_lens_hint);
            return false;
        }

        if (isOpen && !Communication.getInstance().isBtRealConnect()) {
            Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
            dialogControl.showHintDialog(this, currentDegress, R.string.please_conneted_device);
            return false;
        }

        if (isOpen) {
            // With 4K selected on Android below 8.0 (API 26), the video layout is set to 1080P
            // before the extra camera starts.
            if ("4K".equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ordinaryVideoLayout.selectResolution("1080P");
            }
        }
        // The camera switch and the device order are both sent, whether opening or closing.
        mainPresenter.switchExtraCamera(isOpen);
        agileTrackingPresenter.sendAgileTrackingOrder(isOpen);
        return true;
    }

    @Override
    public void botoomMoreItemLayoutAiRecognition(boolean isOpen) {
        if (bottomControlLayout != null) {
            bottomControlLayout.initAiRight(isOpen);
        }
        // The explanation dialog shows on each opening until the never-remind choice stored in
        // SharedPreferencesUtils is set. Gesture operation below works the same way.
        if (isOpen) {
            if (!SharedPreferencesUtils.getNeverHintAi(this)) {
                dialogControl.showAiHintDialog(this, currentDegress);
            }
        }
    }

    @Override
    public void botoomMoreItemLayoutGestureOperation(boolean isOpen) {
        if (bottomControlLayout != null) {
            bottomControlLayout.initHandRight(isOpen);
        }
        if (isOpen) {
            if (!SharedPreferencesUtils.getNeverHintGesture(this)) {
                dialogControl.showGestureHintDialog(this, currentDegress);
            }
        }
    }

    @Override
    public void bootmMoreItemLayoutPackUp() {
        bootmMoreItemLayoutGoneResponse();
    }

    @Override
    public boolean isForntCamera() {
        return mainPresenter.isFrontCamera();
    }

    @Override
    public void bootmMoreItemLayoutshowHintDialog(int id) {
        dialogControl.showHintDialog(this, currentDegress, id);
    }

    @Override
    public void bottomControlLayoutEnterAlbumActivity() {
        startActivity(new Intent(this, PhotoAlbumActivity.class));
    }

    @Override
    public void bottomControlLayoutShowBeautyLayout() {
        openBeauty();
    }

    @Override
    public void bottomControlLayoutSwitchCamera() {
        // Night exposure (0), panorama (1) and slow motion (7) refuse the switch with a hint.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 0 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 1 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 7) {
            dialogControl.showHintDialog(this, currentDegress, R.string.frontcamera_no_surport_funciton);
        } else {

            // Wide-angle agility tracking is turned off before switching, both in the settings and
            // in the more-item panel.
            if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
                if (botoomMoreItemLayout != null) {
                    botoomMoreItemLayout.changeWideAngleAgilityTrackUI(false);
                }
            }

            mainPresenter.switchCamera();
            // Runs shootingModelChange again with the same model. This refreshes the bars for the
            // new camera facing, and the model layout is not rebuilt because the model is
            // unchanged.
            shootingModelChange(Atom2Account.getInstance().userInfo.currentShootingModel, false);
        }
    }

    @Override
    public void bottomControlLayoutClickMoreParameter() {
        clickBottomMoreParameterView();
    }

    @Override
    public void bottomControlLayoutControlLayoutObjTrack(boolean isOpen) {
        // Object detection and object tracking are switched together.
        mainPresenter.setObjectsDetectStatus(isOpen);
        mainPresenter.setObjectTrackStatus(isOpen);
    }

    @Override
    public void bottomControlLayoutControlLayoutGestureOperation(boolean isOpen) {
        mainPresenter.setGesturesStatus(isOpen);
    }

    @Override
    public void bottomControlLayoutControlLayoutAiRecognition(boolean isOpen) {
    }

    @Override
    public void bottomControlLayoutControlLayoutDynamicZoom(boolean isOpen) {
    }

    @Override
    public void bottomControlLayoutClickRecoderButtom() {
        // Each model decides whether the press starts a capture and what the UI shows. The last
        // argument of changeRecorderUi only tags the log line.
        int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        switch (shootingModel) {
            case 0://夜景曝光
                if (mainPresenter.isFrontCamera()) {
                    dialogControl.showHintDialog(this, currentDegress, R.string.frontcamera_no_surport_funciton);
                } else {
                    // Night exposure passes the result of clickRecoderButtom as isStart, so the
                    // exposure dialog appears only when the presenter accepted the press.
                    changeRecorderUi(false, mainPresenter.clickRecoderButtom(), true, shootingModel, 3);
                }
                break;
            case 1://全景模式
                // Panorama needs a real Bluetooth connection and a camera that is not
                // front-facing. The UI enters capture before the presenter starts, and the
                // analogPanoramic callbacks or onCompletedPath end it.
                if (Communication.getInstance().isBtRealConnect()) {
                    if (mainPresenter.isFrontCamera()) {
                        dialogControl.showHintDialog(this, currentDegress, R.string.frontcamera_no_surport_funciton);
                    } else {
                        changeRecorderUi(false, true, true, shootingModel, 5);
                        panoramaPresenter.startAnalogPanoramic();
                    }
                } else {
                    dialogControl.showHintDialog(this, currentDegress, R.string.please_conneted_device);
                }
                break;
            case 2://拍照
                // A photo never enters capture UI here: the press goes to the presenter and the
                // panels return to idle.
                mainPresenter.clickRecoderButtom();
                changeRecorderUi(false, false, true, shootingModel, 4);
                break;
            case 3://录像
            case 4://跟拍
            case 5://延时摄影
            case 6://间隔摄影
            case 7://慢动作
                // The front camera refuses slow motion only; the other video models accept it.
                if (mainPresenter.isFrontCamera() && 7 == shootingModel) {
                    dialogControl.showHintDialog(this, currentDegress, R.string.frontcamera_no_surport_funciton);
                    return;
                }
                // While recording, the press stops the recording. Otherwise, a true result from
                // clickRecoderButtom starts the recording UI, and a false result resets it with
                // isSucceed false.
                if (mainPresenter.isRecorder()) {
                    mainPresenter.clickRecoderButtom();
                    changeRecorderUi(false, false, true, shootingModel, 6);
                } else {
                    if (mainPresenter.clickRecoderButtom()) {
                        changeRecorderUi(false, true, true, shootingModel, 7);
                    } else {
                        changeRecorderUi(false, false, false, shootingModel, 8);
                    }
                }
                break;
        }
    }

    @Override
    public void bottomControlLayoutClickStartStopTrackDelay(boolean isStart) {
        // Equal start and end angles are refused with a hint before anything else is checked.
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle ==
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle) {
            dialogControl.showHintDialog(this, currentDegress, R.string.angle_setting_parmerater_erro);
            return;
        }
        boolean isStartRecoding = mainPresenter.isRecorder();
        // Starting needs a real Bluetooth connection; stopping does not. A running recording is
        // stopped first. The layout then gets true for a start request and false for a stop.
        if (!Communication.getInstance().isBtRealConnect() && !isStartRecoding) {
            dialogControl.showHintDialog(this, currentDegress, R.string.please_conneted_device);
        } else {
            if (isStartRecoding) {
                bottomControlLayout.startStopRecoder();
            }
            if (trackDelayVideoLayout != null) {
                trackDelayVideoLayout.clickStartStopTrackDelay(!isStartRecoding, isStart);
            }
        }
    }

    @Override
    public void bottomControlLayoutStartPicture(int delaySeconds, boolean isDelayMode) {
        showTakingPictureDialog(delaySeconds, isDelayMode);
    }

    @Override
    public void trackDelayVideoLayoutStartRecoder() {
        Log.d(TAG, "TrackDelayPresenter doRecoderTrackDelayVideo: ");
        // startStopRecoder serves both start and stop, so each of these two callbacks is guarded
        // by the presenter's recording state.
        if (!mainPresenter.isRecorder()) {
            bottomControlLayout.startStopRecoder();
        }
    }

    @Override
    public void trackDelayVideoLayoutStopRecoder() {
        if (mainPresenter.isRecorder()) {
            bottomControlLayout.startStopRecoder();
        }
    }

    @Override
    public void trackDelayVideoLayoutShowProcessingDialog() {
        dialogControl.showTrackDelayProcessingDialog(this, currentDegress);
    }

    @Override
    public void trackDelayVideoLayoutDismissProcessingDialog() {
        dialogControl.dismissTrackDelayProcessingDialog();
    }

    @Override
    public void onTouchDownGLView() {
        mainPresenter.singleTouchView();
    }

    @Override
    public void onTouchUpGLView() {

    }

    @Override
    public void onDetectObjectAreaTooSmall() {
        dialogControl.showHintDialog(this, currentDegress, R.string.select_area_too_small);
    }

    @Override
    public void onFocus(float x, float y) {
        mainPresenter.setFocusAndMeteringArea(x, y);
    }

    @Override
    public void slideControlLayoutZoomParameterChange(float value, boolean isSlide) {
        // isSlide tells which control moved. The camera gets the value, and the other control is
        // updated, so the slide view and the zoom and focusing view stay in step.
        mainPresenter.setCameraZoom(value);
        if (isSlide) {
            zoomAndFocusingLayout.updateZoomUI(value);
        } else {
            slideControlLayout.updateZoomUI(value);
        }
    }

    @Override
    public void slideControlLayoutFoucingParameterChange(float value, boolean isSlide) {
        // Focus follows the same rule as zoom above.
        mainPresenter.setCameraFocalLength(value);
        if (isSlide) {
            zoomAndFocusingLayout.updateFocusingUI(value);
        } else {
            slideControlLayout.updateFocusingUI(value);
        }
    }

    @Override
    public void layoutSelectShootingPosition(int position, boolean isSlide) {
        // Switches the model and resets the bottom recorder button with isInit true. Then it syncs
        // whichever picker did not start the change.
        shootingModelChange(position, false);

        if (bottomControlLayout != null) {
            bottomControlLayout.setRecorderUI(false, true);
        }

        if (isSlide) {
            shootingAndFollowingLayout.updateShootingModelUI(position);
        } else {
            slideControlLayout.updateShootingModelUI(position);
        }
    }

    @Override
    public void layoutSelectFollowingPosition(int position, boolean isSlide) {
        // The following model is sent to the device and mirrored in the top bar and in the other
        // picker.
        mainPresenter.settingsYuntaiFollowingModel(position);
        topLayout.changeTopViewFollowingModelUI(position);
        if (isSlide) {
            shootingAndFollowingLayout.updateFollowingModelUI(position);
        } else {
            slideControlLayout.updateFollowingModelUI(position);
        }
    }

    @Override
    public void shootingAndFollowingLayoutModelViewGone() {
        shootingAndFollowingLayoutModelViewGoneUI();
    }


    @Override
    public void slideControlLayoutGone(boolean isRockDirection) {
        slideControlLayoutGoneVisibleResponse(false, isRockDirection);
    }

    @Override
    public void slideControlLayoutShow(boolean isRockDirection) {
        slideControlLayoutGoneVisibleResponse(true, isRockDirection);
    }

    @Override
    public boolean slideControlLayoutIsRecoding() {
        // Returns true, with a hint, when capture is active in the presenter or in the dialogs and
        // the recorder view, so that the slide view does not change the model.
        boolean isRecoding = mainPresenter.isRecorder() || isRecodeingUI();
        if (isRecoding) {
            dialogControl.showHintDialog(this, currentDegress, R.string.recoding_no_surport_change_shotting_model);
        }
        return isRecoding;
    }

    @Override
    public void slideControlLayoutPanoramaNonsupportZoom() {
        dialogControl.showHintDialog(this, currentDegress, R.string.panorama_nonsupport_zoom);
    }

    @Override
    public void slideControlLayoutFrontCameraNonsupportAF() {
        dialogControl.showHintDialog(this, currentDegress, R.string.front_camara_nonsupport_af);
    }

    @Override
    public void slideControlLayoutExitRockerControl() {

    }

    @Override
    public void onPhotoPicture(boolean isJPEG, boolean isStart) {
        Log.d(TAG, "OnHelperListener onPhotoPicture: isJPEG =" + isJPEG + ",isStart =" + isStart);
    }

    @Override
    public void onDelayFrame(int index, boolean isEnd) {
        Log.w(TAG, "meitiku TrackDelayVideoLayout OnHelperListener onDelayFrame: index =" + index + ",isCompleted =" + isEnd);
        // isEnd true ends a delayed capture. In interval mode (6) the track delay layout also
        // cancels its time lapse, and then the UI returns to idle. Otherwise the index is kept for
        // progress queries.
        if (isEnd) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.cancelTimeLapsePhoto();
                }
            }
            changeRecorderUi(false, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 9);
        } else {
            delayPhotoIndex = index;
        }
    }

    @Override
    public void onCompletedPath(String savePath) {
        Log.w(TAG, "meitiku OnHelperListener onCompletedPath: path =" + savePath);
        // Closes the countdown dialog and passes the file to the presenter. Only night exposure
        // and panorama leave capture UI here, and they report success.
        dialogControl.dissmissTakingPictureDialog();
        mainPresenter.updataMedia(savePath);
        int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (shootingModel == 1 || shootingModel == 0) {
            changeRecorderUi(false, false, true, shootingModel, 10);
        }
    }

    @Override
    public void onFailed(String why) {
        dialogControl.dissmissTakingPictureDialog();
        Log.d(TAG, "addBitmap OnHelperListener onFailed: what =" + why);
        // Only night exposure reacts to a failure, by showing the failed result.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 0) {
            changeRecorderUi(false, false, false, Atom2Account.getInstance().userInfo.currentShootingModel, 11);
        }
    }

    @Override
    public void onObjectTrack(Rect rect) {
        // Maps the rect to a point on the preview using phoneDegress, which keeps 180, and the
        // camera facing; then asks the device to follow that point.
        Point pt = UtilsTool.transfromPoint(rect, myglsurface.getWidth(), myglsurface.getHeight(),
                phoneDegress, mainPresenter.isFrontCamera());
        Communication.getInstance().requestYunTaiTraceFaceOrObject(pt.x, pt.y);
    }

    @Override
    public void onObjectTrackFailed() {
        dialogControl.showHintDialog(this, currentDegress, R.string.track_obj_lose);
    }

    @Override
    public void onGestureListener(boolean isFailed, int label) {
        Log.d(TAG, "onGestureListener: gestureLog isFailed = " + isFailed + " , label = " + label + ",isLoseHand =" + isLoseHand + ",lastHandLabel =" + lastHandLabel);

        // A label repeats while the same hand stays in view, so it acts only when it differs from
        // the last label or after onLoseHand. Example: 4, 4, lose hand, 4 acts on the first and
        // third calls only.
        if (lastHandLabel == label && !isLoseHand) {
            Log.w(TAG, "onGestureListener: gestureLog lastHandLabel == label && !isLoseHand");
            return;
        }
        lastHandLabel = label;
        isLoseHand = false;

        // Label 13 starts or stops recording through gesturesStartOrStopRecoding. Label 4 changes
        // the tracked object, and only with the front camera.
        if (label == 13) {
            gesturesStartOrStopRecoding();
        } else if (label == 4) {  //gesture_one
            gesturesChangeTrakingTarget();
        }
    }

    /**
     * Start as if no hand were in view, so the first gesture always acts.
     */
    private boolean isLoseHand = true;
    private int lastHandLabel = -1;

    @Override
    public void onLoseHand() {
        Log.d(TAG, "gestureLog onLoseHand: ");
        isLoseHand = true;
        lastHandLabel = -1;
    }

    @Override
    public void analogPanoramicFaild() {
        // Shown as failed only while the model is still panorama.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
            changeRecorderUi(false, false, false, Atom2Account.getInstance().userInfo.currentShootingModel, 12);
        }

    }

    @Override
    public void analogPanoramicIndex(int currentIndex) {
        dialogControl.panoramicDialogUpdateRemainPictureUI(currentIndex);
    }

    @Override
    public void analogPanoramicCompoundStart() {
        dialogControl.panoramicDialogShowCompoundView();
    }

    @Override
    public void analogPanoramicCompoundSucceed() {
        // Ends panorama capture with success so the dialog shows the compound result.
        changeRecorderUi(false, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 13);
    }

    private void initView() {
        myglsurface = (MyGLSurfaceView) findViewById(R.id.myglsurface);
        myControlView = (ControlView) findViewById(R.id.my_control_view);
        myControlView.setCameraRender(myglsurface.getCameraRender());
        topLayout = (TopLayout) findViewById(R.id.topRightLayout);
        bottomControlLayout = (BottomControlLayout) findViewById(R.id.bottomControlLayout);
        bottomMoreItemLayoutContainer = (FrameLayout) findViewById(R.id.bottomMoreItemLayoutContainer);
        bottomBeautyContainer = (FrameLayout) findViewById(R.id.bottomBeautyContainer);
        shootingModelContainer = (FrameLayout) findViewById(R.id.shootingModelContainer);
        professionalRegulationLayoutContainer = (FrameLayout) findViewById(R.id.professionalRegulationLayoutContainer);
        slideControlLayout = (SlideControlLayout) findViewById(R.id.slideControlLayout);
        recorderLayout = (RecorderLayout) findViewById(R.id.rl_recorder_layout);
        zoomAndFocusingLayout = (ZoomAndFocusingLayout) findViewById(R.id.outFourControlLayout);
        shootingAndFollowingLayout = (ShootingAndFollowingLayout) findViewById(R.id.shootingAndFollowingLayout);

        // Registers this activity on each view found above. The model, beauty, more-item and
        // professional layouts are created later and registered where they are made.
        topLayout.setTopLayoutLisener(this);
        slideControlLayout.setSlideControlViewLisener(this);
        bottomControlLayout.setBottomControlLayoutLisener(this);
        recorderLayout.setMemoryListener(this);
        myControlView.setControlViewInterfaceLisener(this);
        zoomAndFocusingLayout.setZoomAndFocusingViewLisener(this);
        shootingAndFollowingLayout.setShootingAndFollowingViewLisener(this);

        mainPresenter.setCameraHelper(new CameraHelper(myglsurface, myControlView, this), this);
        // Starts in idle UI for the stored model, with isInit true.
        changeRecorderUi(true, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 14);
        // The top bar starts as disconnected until an action_bleconnect_state_change event
        // arrives.
        topLayout.bleStauteChange(false);
    }

    /**
     * 判断是否是录制中
     */
    private boolean isRecodeingUI() {
        // Capture counts as active when the presenter records, when the panorama, countdown or
        // night exposure dialog is in a capture state, or when a visible recorder view shows
        // recording UI.
        if (mainPresenter.isRecorder()) {
            return true;
        }
        if (dialogControl.panoramicDialogisRecodering()) {
            return true;
        }
        if (dialogControl.takingPictureDialogIsShowing()) {
            return true;
        }
        if (dialogControl.nightExposureDialogisRecodering()) {
            return true;
        }
        if (recorderLayout.getVisibility() == View.VISIBLE) {
            if (recorderLayout.isRecodingUI()) {
                return true;
            }
        }
        return false;
    }

    private void showTopLayoutView(boolean isShow, boolean isAnimate) {
        if (isShow) {
            // While capturing, the top bar is never shown.
            if (isRecodeingUI()) //录制中不显示top 直接返回
            {
                return;
            }
            if (professionalRegulationLayout != null) //是竖屏 并且专业调节展开着 直接返回
            {
                // At 90 or 270 degrees the bar stays hidden while the professional panel's click
                // item view is hidden. professionalRegulationShowItemClickView shows or hides it
                // again as that view changes.
                if ((currentDegress == 90 && !professionalRegulationLayout.clickItemViewIsVisible()) ||
                        currentDegress == 270 && !professionalRegulationLayout.clickItemViewIsVisible()) {
                    return;
                }
            }
            // Each show and hide helper animates and changes visibility only on a real change, so
            // repeated calls do not restart the fade.
            if (topLayout.getVisibility() != View.VISIBLE) {
                if (isAnimate) {
                    MyAnimationUtils.fade_in(this, topLayout);
                }
                topLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (topLayout.getVisibility() == View.VISIBLE) {
                if (isAnimate) {
                    MyAnimationUtils.fade_out(this, topLayout);
                }
                topLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showBottomControlLayoutView(boolean isShow, boolean isAniamte) {
        Log.e(TAG, "showBottomControlLayoutView: show =" + isShow);
        if (isShow) {
            if (bottomControlLayout.getVisibility() != View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_in(this, bottomControlLayout);
                }
                bottomControlLayout.setVisibility(View.VISIBLE);
                // The zoom and focusing view appears with the bottom bar only outside slide
                // control mode, but it always hides with the bar.
                if (!isControlSlideView) {
                    zoomAndFocusingLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (bottomControlLayout.getVisibility() == View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_out(this, bottomControlLayout);
                }
                bottomControlLayout.setVisibility(View.GONE);
                zoomAndFocusingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showBottomMoreItemLayoutContainerView(boolean isShow, boolean isAniamte) {
        if (isShow) {
            if (isRecodeingUI()) {
                return;
            }
            if (bottomMoreItemLayoutContainer.getVisibility() != View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_in(this, bottomMoreItemLayoutContainer);
                }
                bottomMoreItemLayoutContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomMoreItemLayoutContainer.getVisibility() == View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_out(this, bottomMoreItemLayoutContainer);
                }
                bottomMoreItemLayoutContainer.setVisibility(View.GONE);
            }
        }
    }

    private void showBottomBeautyContainerView(boolean isShow, boolean isAniamte) {
        if (isShow) {
            if (isRecodeingUI()) {
                return;
            }
            if (bottomBeautyContainer.getVisibility() != View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_in(this, bottomBeautyContainer);
                }
                bottomBeautyContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomBeautyContainer.getVisibility() == View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_out(this, bottomBeautyContainer);
                }
                bottomBeautyContainer.setVisibility(View.GONE);
            }
        }
    }

    private void showProfessionalRegulationLayoutContainerView(boolean isShow, boolean isAniamte) {
        if (isShow) {
            // Showing needs the professional setting on and no panorama capture. Unlike the other
            // panels, this one may show during other captures.
            if (!Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation) {
                return;
            }
            if (dialogControl.panoramicDialogisRecodering()) {
                return;
            }
            if (professionalRegulationLayoutContainer.getVisibility() != View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_in(this, professionalRegulationLayoutContainer);
                }
                professionalRegulationLayoutContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (professionalRegulationLayoutContainer.getVisibility() == View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_out(this, professionalRegulationLayoutContainer);
                }
                professionalRegulationLayoutContainer.setVisibility(View.GONE);
            }
        }
    }

    private void showShootingModelContainerView(boolean isShow, boolean isAniamte) {
        Log.e(TAG, "adfafsad showShootingModelContainerView: show =" + isShow);
        if (isShow) {
            if (isRecodeingUI()) {
                return;
            }
            if (shootingModelContainer.getVisibility() != View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_in(this, shootingModelContainer);
                }
                shootingModelContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (shootingModelContainer.getVisibility() == View.VISIBLE) {
                if (isAniamte) {
                    MyAnimationUtils.fade_out(this, shootingModelContainer);
                }
                shootingModelContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This panel has no capture guard, because changeRecorderUi shows it when a video capture
     * starts.
     */
    private void showShootingRecoderLayoutView(boolean isShow, boolean isAnimate) {
        if (isShow) {
            if (recorderLayout.getVisibility() != View.VISIBLE) {
                if (isAnimate) {
                    MyAnimationUtils.fade_in(this, recorderLayout);
                }
                recorderLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (recorderLayout.getVisibility() == View.VISIBLE) {
                if (isAnimate) {
                    MyAnimationUtils.fade_out(this, recorderLayout);
                }
                recorderLayout.setVisibility(View.GONE);
            }
        }
    }

    private void shootingAndFollowingLayoutModelViewGoneUI() {
        // When the model picker closes, the usual panels come back. The model container stays
        // hidden while capturing, and the recorder view returns only while recording.
        showShootingModelContainerView(true, false);
        showTopLayoutView(true, false);
        showBottomControlLayoutView(true, false);
        showProfessionalRegulationLayoutContainerView(Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation, false);
        if (mainPresenter.isRecorder()) {
            showShootingRecoderLayoutView(true, false);
        }
    }

    /**
     * Sets panels and dialogs for entering (isStart) or leaving capture in the given model. isInit
     * marks a reset from startup or the lifecycle, isSucceed picks the result shown by the night
     * and panorama dialogs, and from is only logged.
     */
    private void changeRecorderUi(boolean isInit, boolean isStart, boolean isSucceed, int shootingModel, int from) {
        Log.e(TAG, "changeRecorderUi: isStart =" + isStart + ",isInit =" + isInit + ",succeed =" + isSucceed + ",currentId =" + shootingModel + ",position =" + from);
        // Entering capture closes each chooser panel, including the slide control view and the
        // model picker.
        if (isStart) {
            showShootingModelContainerView(false, false);
            showBottomBeautyContainerView(false, false);
            showBottomMoreItemLayoutContainerView(false, false);
            if (slideControlLayout.isShowSlideControlView()) {
                slideControlLayout.goneSlideControlView(false);
            }
            if (shootingAndFollowingLayout.hasShowModelView()) {
                shootingAndFollowingLayout.setModelViewGone();
            }
        }
        // The bottom bar is updated for each model before the per-model handling.
        bottomControlLayout.changeRecorderUi(isStart);
        bottomControlLayout.setRecorderUI(isStart, isInit);
        switch (shootingModel) {
            case 0://夜景曝光
                if (isStart) {
                    // The night dialog is shown only if not already up. Its timeout leaves capture
                    // with failure and tells the presenter.
                    if (!dialogControl.nightExposureDialogIsShow()) {
                        dialogControl.showNightExposureDialog(this, currentDegress, new NightExposureDialogLisener() {
                            @Override
                            public void timeOut() {
                                changeRecorderUi(false, false, false, 0, 15);
                                mainPresenter.setNightExposureTimeOut();
                            }
                        });
                    }
                    showTopLayoutView(false, false);
                } else {
                    dialogControl.nightExposureDialogShowResultView(isSucceed);
                    showProfessionalRegulationLayoutContainerView(true, false);
                    showTopLayoutView(true, false);
                    showBottomControlLayoutView(true, false);
                }
                break;
            case 1://全景模式
                if (isStart) {
                    dialogControl.showPanoramicDialog(this, currentDegress);
                    showTopLayoutView(false, false);
                    showProfessionalRegulationLayoutContainerView(false, false);
                } else {
                    // Leaving panorama shows the result only if its dialog is up. On a reset with
                    // isInit, the presenter also stops the capture.
                    if (dialogControl.panoramicDialogIsShow()) {
                        dialogControl.panoramicDialogShowCompoundResult(isSucceed);
                        if (isInit) {//主动关闭全景
                            panoramaPresenter.stopAnalogPanoramic();
                        }
                    }
                    showTopLayoutView(true, false);
                    showProfessionalRegulationLayoutContainerView(true, false);
                    showBottomControlLayoutView(true, false);
                }
                break;
            case 2://拍照
                // Photo mode always ends in idle UI: the choosers close and the bottom bar shows,
                // whatever isStart is.
                showShootingModelContainerView(false, false);
                showBottomBeautyContainerView(false, false);
                showBottomMoreItemLayoutContainerView(false, false);
                if (slideControlLayout.isShowSlideControlView()) {
                    slideControlLayout.goneSlideControlView(false);
                }
                if (shootingAndFollowingLayout.hasShowModelView()) {
                    shootingAndFollowingLayout.setModelViewGone();
                }
                showBottomControlLayoutView(true, false);
                break;
            case 3://录像
            case 5://延时摄影
            case 6://间隔摄影
            case 7://慢动作
                if (isStart) {
                    showBottomControlLayoutView(true, false);
                }
                // For the video models, the presenter and the recorder view follow isStart, and
                // the top bar and recorder view swap places.
                mainPresenter.recdoerStatusChange(isStart);
                recorderLayout.click(isStart);
                showTopLayoutView(!isStart, false);
                showShootingRecoderLayoutView(isStart, false);
                break;
            case 4://跟拍
                // Follow shot also sets the presenter's static following state for the length of
                // the capture.
                mainPresenter.setStaticFollowingModel(isStart);
                if (isStart) {
                    showBottomControlLayoutView(true, false);
                }
                mainPresenter.recdoerStatusChange(isStart);
                recorderLayout.click(isStart);
                showTopLayoutView(!isStart, false);
                showShootingRecoderLayoutView(isStart, false);
                break;
        }
    }

    private void initData() {
        // -1 matches no model, so shootingModelChange builds the layout. isInit true keeps the
        // container state and skips the presenter switch on startup.
        currentShootingModelPosition = -1;
        LocationSupplier.getInstance().initLocationSupplier(this);
        shootingModelChange(Atom2Account.getInstance().userInfo.currentShootingModel, true);
        // Brings the professional panel back if the setting left it open.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation) {
            professionalRegulationOpenUI(true, true);
        }
        mainPresenter.SetMainPresenterLisener(this);
    }

    private void clickShowParameterView() {
        // shootingModelChange leaves at most one of these non-null, so only the current model
        // layout opens its parameter view. Night exposure has none, and nothing happens.
        if (panoramaLayout != null) {
            panoramaLayout.clickPamaraterItemView();
        }
        if (ordinaryPhotoLayout != null) {
            ordinaryPhotoLayout.clickPamaraterItemView();
        }
        if (ordinaryVideoLayout != null) {
            ordinaryVideoLayout.clickPamaraterItemView();
        }
        if (delayVideoLayout != null) {
            delayVideoLayout.clickPamaraterItemView();
        }
        if (trackDelayVideoLayout != null) {
            trackDelayVideoLayout.clickPamaraterItemView();
        }
        if (slowMotionLayout != null) {
            slowMotionLayout.clickPamaraterItemView();
        }
    }

    private void showSlideControLayoutlUIChange(boolean isAnimate) {
        // The slide control view takes the screen, so the other panels hide.
        showShootingModelContainerView(false, isAnimate);
        showBottomMoreItemLayoutContainerView(false, isAnimate);
        showBottomBeautyContainerView(false, isAnimate);
        showTopLayoutView(false, isAnimate);
        showBottomControlLayoutView(false, isAnimate);
    }

    private void openBeauty() {

        // Beauty is offered only in photo (2) and video (3).
        if (Atom2Account.getInstance().userInfo.currentShootingModel != 2 && Atom2Account.getInstance().userInfo.currentShootingModel != 3) {
            dialogControl.showHintDialog(this, currentDegress, R.string.please_change_video_picture_model);
            return;
        }

        // Created once and kept; later calls only show it and apply the current orientation.
        if (beautyLayout == null) {
            beautyLayout = new BeautyLayout(this);
            beautyLayout.setBeautyLayoutLisener(this);
            bottomBeautyContainer.addView(beautyLayout);
        }
        showBottomBeautyContainerView(true, true);
        showBottomControlLayoutView(false, true);
        beautyLayout.derecitonChange(currentDegress);
    }

    private void clickBottomMoreParameterView() {
        // Created once on first use and kept for later openings.
        if (botoomMoreItemLayout == null) {
            botoomMoreItemLayout = new BotoomMoreItemLayout(this);
            botoomMoreItemLayout.setBotoomMoreItemLayoutLisener(this);
            bottomMoreItemLayoutContainer.addView(botoomMoreItemLayout);
        }
        showBottomMoreItemLayoutContainerView(true, true);
        showBottomControlLayoutView(false, true);
        botoomMoreItemLayout.derecitonChange(currentDegress);
    }

    /**
     * The bars refresh on every call, but the model layout is rebuilt only when the model differs
     * from currentShootingModelPosition. A rebuild clears the container, nulls all six layout
     * fields and creates the layout for the new model. Night exposure (0) gets none, and follow
     * shot (4) shares DelayVideoLayout with time lapse (5).
     */
    private void shootingModelChange(int shootingModel, boolean isInit) {
        topLayout.changeTopViewLayoutUI(shootingModel);
        bottomControlLayout.shootingModelChange(shootingModel);
        zoomAndFocusingLayout.shootingModelChange(shootingModel, mainPresenter.isFrontCamera());
        if (botoomMoreItemLayout != null) {
            botoomMoreItemLayout.shootingModelChange(shootingModel);
        }
        bottomControlLayout.initIconVisibility();
        Log.e(TAG, "shootingModelChange: currentShootingModelPosition =" + currentShootingModelPosition + ",shootingModel =" + shootingModel);
        if (currentShootingModelPosition == shootingModel) {
            return;
        }
        currentShootingModelPosition = shootingModel;
        shootingModelContainer.removeAllViews();
        ordinaryVideoLayout = null;
        ordinaryPhotoLayout = null;
        delayVideoLayout = null;
        trackDelayVideoLayout = null;
        panoramaLayout = null;
        slowMotionLayout = null;
        switch (currentShootingModelPosition) {
            case 1://全景模式
                // Panorama resets zoom to 1 in the settings, the camera and both zoom controls.
                Atom2Account.getInstance().userInfo.zoomValue = 1;
                mainPresenter.setCameraZoom(1);
                zoomAndFocusingLayout.updateZoomUI(1);
                slideControlLayout.updateZoomUI(1);
                panoramaLayout = new PanoramaLayout(this);
                panoramaLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(panoramaLayout);
                break;
            case 2://拍照
                ordinaryPhotoLayout = new OrdinaryPhotoLayout(this);
                ordinaryPhotoLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(ordinaryPhotoLayout);
                break;
            case 3://录像
                ordinaryVideoLayout = new OrdinaryVideoLayout(this);
                ordinaryVideoLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(ordinaryVideoLayout);
                break;
            case 4://跟拍
            case 5://延时摄影
                delayVideoLayout = new DelayVideoLayout(this);
                delayVideoLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(delayVideoLayout);
                break;
            case 6://间隔摄影
                trackDelayVideoLayout = new TrackDelayVideoLayout(this);
                trackDelayVideoLayout.setTrackDelayVideoLisener(this);
                trackDelayVideoLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(trackDelayVideoLayout);
                break;
            case 7://慢动作
                slowMotionLayout = new SlowMotionLayout(this);
                slowMotionLayout.setClickShootingModelLisener(this);
                shootingModelContainer.addView(slowMotionLayout);
                break;
        }
        // Outside startup the new layout starts hidden, gets the current orientation, and
        // mainPresenter is told the new model.
        if (!isInit) {
            showShootingModelContainerView(false, false);
            derecitonChange(currentDegress);
            mainPresenter.switchShootingModel(currentShootingModelPosition);

        }

    }

    /*
     显示拍照倒计时对话框
     */
    private void showTakingPictureDialog(int timer, boolean isOther) {
        // The countdown dialog drives the shot: each tick plays a sound and blinks the flash, and
        // at the end startTakePicture triggers the bottom bar's capture.
        dialogControl.showTakingPictureDialog(this, currentDegress, timer, isOther, new TakingPictureInterface() {
            @Override
            public void startTakePicture() {
                bottomControlLayout.startStopRecoder();
            }

            @Override
            public void countDownTime(boolean isEnd) {
                playDownTimeVoice(isEnd);
                openFlashLight();

            }

            @Override
            public void startTakePictureTimeout() {

            }
        });

    }

    /**
     * The slide callbacks pass their rocker flag as isAnimate, so show and hide driven by the
     * rocker animate.
     */
    private void slideControlLayoutGoneVisibleResponse(boolean isSlideControlShow, boolean isAnimate) {
        if (isSlideControlShow) {
            // While recording, the recorder view hides with the slide view up and returns when
            // that view closes.
            if (mainPresenter.isRecorder()) {
                showShootingRecoderLayoutView(false, isAnimate);
            }
            showSlideControLayoutlUIChange(isAnimate);
            showProfessionalRegulationLayoutContainerView(false, isAnimate);
        } else {
            showShootingModelContainerView(true, isAnimate);
            showTopLayoutView(true, isAnimate);
            showBottomControlLayoutView(true, isAnimate);
            showProfessionalRegulationLayoutContainerView(Atom2Account.getInstance().userInfo.settingsParameter.openProfessionalRegulation, isAnimate);
            if (mainPresenter.isRecorder()) {
                showShootingRecoderLayoutView(true, isAnimate);
            }
        }
    }

    private void beautyLayoutGoneResponse() {
        showBottomControlLayoutView(true, true);
        showBottomBeautyContainerView(false, true);
    }

    /**
     * Opening creates the panel once with the current orientation. Closing drops it, so
     * camaraParamterChange stops queuing values.
     */
    public void professionalRegulationOpenUI(boolean isOpen, boolean isInit) {
        Log.d(TAG, "professionalRegulationOpenUI: open =" + isOpen + ",init =" + isInit);
        if (isOpen) {
            if (professionalRegulationLayout == null) {

                professionalRegulationLayout = new ProfessionalRegulationLayout(this);
                professionalRegulationLayout.setProfessionalRegulationLisener(this);
                professionalRegulationLayout.derecitonChange(currentDegress);
                professionalRegulationLayoutContainer.addView(professionalRegulationLayout);
            }
            showProfessionalRegulationLayoutContainerView(true, true);
        } else {
            professionalRegulationLayout = null;
            professionalRegulationLayoutContainer.removeAllViews();
        }
    }

    private void bootmMoreItemLayoutGoneResponse() {
        showBottomControlLayoutView(true, true);
        showBottomMoreItemLayoutContainerView(false, true);
    }

    private void professionalRegulationShowItemClickView(boolean show) {
        if (show) {
            // The top bar follows the panel's click item view, but not while the slide control
            // view covers the screen.
            if (!slideControlLayout.isShowSlideControlView()) {
                showTopLayoutView(true, true);
            }
        } else {
            showTopLayoutView(false, true);
        }
    }

    private void gesturesChangeTrakingTarget() {
        Log.e(TAG, "gestureLog gesturesChangeTrakingTarget: ");
        if (myControlView != null && mainPresenter.isFrontCamera()) {
            myControlView.changeSelectedObjectIndex();
        }
    }

    private void gesturesStartOrStopRecoding() {
        // Either check marks capture as active, so a gesture during any capture asks to stop.
        boolean isRecoding = isRecodeingUI() || mainPresenter.isRecorder();
        if (isRecoding) {
            showGestureStartStopDialog(false);
        } else {
            showGestureStartStopDialog(true);
        }
    }

    private void showGestureStartStopDialog(boolean isStrat) {
        Log.e(TAG, "gestureLog showGestureStartStopDialog: onGestureListener start = " + isStrat);
        if (isStrat) {//开始录制
            // A start waits for a countdown dialog. It is skipped when that dialog is already up
            // or any other dialog shows, since hasDialogShow returns -1 only when none does.
            // Dismissing the dialog presses the record button.
            if (!dialogControl.gestureStartStopDialogIsShow()) {
                int dialog = dialogControl.hasDialogShow();
                if (dialog != -1) {
                    Log.d(TAG, "showGestureStartStopDialog: hasDialogShow =" + dialog);
                    return;
                }
                dialogControl.showGestureStartStopDialog(this, currentDegress, new GestureStartStopDialogLisener() {
                    @Override
                    public void dismiss() {
                        bottomControlLayout.clickRecoderBt(true);
                    }

                    @Override
                    public void countDownTime(boolean isEnd) {
                        playDownTimeVoice(isEnd);
                        openFlashLight();
                    }
                });
            }
        } else {//结束录制
            // A stop acts at once, with the end sound and the flash, unless the countdown dialog
            // is still up.
            if (dialogControl.gestureStartStopDialogIsShow()) {
                return;
            } else {
                bottomControlLayout.clickRecoderBt(true);
                playDownTimeVoice(true);
                openFlashLight();
            }

        }
    }

    private void openFlashLight() {
        if (mainPresenter.isFrontCamera()) { //不是后置
            return;
        }
        // Flash on, then off after 100 ms through MyHandler. Removing a pending off message first
        // means rapid calls leave a single off, 100 ms after the last call.
        mainPresenter.setFlashMode(true);
        mHandler.removeMessages(msg_close_flaselight);
        mHandler.sendEmptyMessageDelayed(msg_close_flaselight, 100);

    }

    private void playDownTimeVoice(boolean isEnd) {
        // A new player is made on each call and released when playback completes. isEnd picks the
        // finish sound.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, isEnd ? R.raw.downvoice_finish : R.raw.downvoice);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    private void clickYuntaiConfirmKey(boolean isVoiceKey) {
        Log.d(TAG, "clickYuntaiConfirmKey: " + " isStart =" + isStart);
        // Device key presses are ignored while isStart is false.
        if (!isStart) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: 界面在后台");
            return;
        }
        // With a dialog up, the key goes to that dialog. A true key stops there; a false key also
        // runs the stop logic below.
        if (dialogControl.hasDialogShow() != -1) {
            dialogControl.yuntaiKeyRecoderClick();
            if (isVoiceKey) {
                Log.d(TAG, "keyclick clickYuntaiConfirmKey: hasDialogShow");
                return;
            }
        }

        // A true key presses the record button to start. A false key stops a running recording, or
        // ends a dialog-driven capture with failure; night exposure times out and panorama is
        // released first.
        if (isVoiceKey) { //开始
            bottomControlLayout.clickRecoderBt(true);
        } else {//停止
            if (mainPresenter.isRecorder()) {//录制中
                bottomControlLayout.clickRecoderBt(false);
            } else if (isRecodeingUI()) {
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 0) {
                    mainPresenter.setNightExposureTimeOut();
                } else if (1 == Atom2Account.getInstance().userInfo.currentShootingModel) {
                    panoramaPresenter.release();//停止模拟全景
                }
                changeRecorderUi(false, false, false, Atom2Account.getInstance().userInfo.currentShootingModel, 16);
            }
        }

    }

    /**
     * Same release as the final back press, followed by finish.
     */
    private void exitAcitivty() {
        mainPresenter.exitRelease();
        agileTrackingPresenter.release();
        finish();
    }


    /**
     * The fixed views always get the angle. Lazily made panels and the model layout get it only
     * when they exist, and open dialogs get it through dialogControl.
     */
    private void derecitonChange(int degress) {
        bottomControlLayout.derecitonChange(degress);
        topLayout.derecitonChange(degress);
        slideControlLayout.derecitonChange(degress);
        zoomAndFocusingLayout.derecitonChange(degress);
        shootingAndFollowingLayout.derecitonChange(degress);
        recorderLayout.derecitonChange(degress);
        if (ordinaryVideoLayout != null) {
            ordinaryVideoLayout.derecitonChange(degress);
        }

        if (ordinaryPhotoLayout != null) {
            ordinaryPhotoLayout.derecitonChange(degress);
        }

        if (delayVideoLayout != null) {
            delayVideoLayout.derecitonChange(degress);
        }

        if (trackDelayVideoLayout != null) {
            trackDelayVideoLayout.derecitonChange(degress);
        }

        if (panoramaLayout != null) {
            panoramaLayout.derecitonChange(degress);
        }
        if (slowMotionLayout != null) {
            slowMotionLayout.derecitonChange(degress);
        }
        if (botoomMoreItemLayout != null) {
            botoomMoreItemLayout.derecitonChange(degress);

        }
        if (professionalRegulationLayout != null) {
            professionalRegulationLayout.derecitonChange(degress);
        }
        if (beautyLayout != null) {
            beautyLayout.derecitonChange(degress);
        }
        dialogControl.derecitonChange(degress);
    }

    /**
     * Runs on each connect and disconnect event. Both cases clear the low-battery flag and leave
     * slide control mode.
     */
    private void bleStauteChange(boolean isConnect) {
        Log.e(TAG, "bleStauteChange: hasConnect =" + isConnect);
        mainPresenter.bleStatueChange(isConnect);
        topLayout.bleStauteChange(isConnect);

        havebeenRemainLowBattery = false;
        isControlSlideView = false;
        mainPresenter.sendSettingParameter(isControlSlideView);
        changeControlSlideViewModel(isControlSlideView, false);
        if (isConnect) {//连接成功
            sendMessageToBtNeedResponse(isApplicationForeground());
            // Agile tracking is ordered on only for video (3) with the setting on. Interval mode
            // (6) then sends a second order carrying the setting itself, which is the last order
            // sent.
            if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack && Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
                agileTrackingPresenter.sendAgileTrackingOrder(true);
            } else {
                agileTrackingPresenter.sendAgileTrackingOrder(false);
            }

            if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
                agileTrackingPresenter.sendAgileTrackingOrder(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);
            }

            // The rocker hint is sized to the slide control view.
            if (!SharedPreferencesUtils.getNeverHintRocker(this)) {
                dialogControl.showRockerFirstHintDialog(this, currentDegress, slideControlLayout.getWidth(), slideControlLayout.getHeight());
            }
        } else {//断开连接
            // On disconnect, interval mode stops its recording and the track delay. If only the
            // capture UI is active, it tells the layout and ends with failure. Panorama ends with
            // failure if its dialog is capturing.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
                if (mainPresenter.isRecorder()) {//正在录制
                    bottomControlLayout.startStopRecoder();
                    if (trackDelayVideoLayout != null) {
                        trackDelayVideoLayout.clickStartStopTrackDelay(false, false);
                    }
                } else if (isRecodeingUI()) {
                    if (trackDelayVideoLayout != null) {
                        trackDelayVideoLayout.bleDisconnect();
                    }
                    changeRecorderUi(false, false, false, Atom2Account.getInstance().userInfo.currentShootingModel, 17);
                }
            } else if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {//模拟全景
                if (dialogControl.panoramicDialogisRecodering()) {
                    changeRecorderUi(false, false, false, Atom2Account.getInstance().userInfo.currentShootingModel, 18);
                }
            }
        }
    }

    private void changeControlSlideViewModel(boolean isSlideControl, boolean isAnimation) {//切换到Slide模式

        // In slide mode the zoom and focusing view hides; otherwise it follows the bottom bar. The
        // mode dialog appears only when connected and with isAnimation true, as for menu key
        // presses.
        if (isSlideControl) {
            zoomAndFocusingLayout.setVisibility(View.GONE);
        } else {
            if (bottomControlLayout.getVisibility() == View.VISIBLE) {
                zoomAndFocusingLayout.setVisibility(View.VISIBLE);
            } else {
                zoomAndFocusingLayout.setVisibility(View.GONE);
            }
        }
        if (!Communication.getInstance().isBtRealConnect()) {
            return;
        }
        if (isAnimation) {
            dialogControl.changeControlSlideViewModel(this, currentDegress, isSlideControl);
        }

    }

    private void clickMenuKey() {
        if (!isStart) {
            Log.d(TAG, "keyclick clickYuntaiMenukey: 界面在后台");
            return;
        }
        // Acts only when no dialog shows or the rocker dialog is the one showing. With the model
        // picker open, it closes the picker and toggles the mode. With the slide view open, it
        // forces the mode off and closes the view. Otherwise it toggles the mode. Each path sends
        // the mode to the device.
        if (dialogControl.controlRockerDialogIsShow() || dialogControl.hasDialogShow() == -1) {
            if (shootingAndFollowingLayout.hasShowModelView()) {
                shootingAndFollowingLayout.setModelViewGone();
                isControlSlideView = !isControlSlideView;
                mainPresenter.sendSettingParameter(isControlSlideView);
                changeControlSlideViewModel(isControlSlideView, true);
            } else if (slideControlLayout.isShowSlideControlView()) {
                isControlSlideView = false;
                mainPresenter.sendSettingParameter(isControlSlideView);
                changeControlSlideViewModel(isControlSlideView, true);
                slideControlLayout.goneSlideControlView(false);
            } else {
                isControlSlideView = !isControlSlideView;
                mainPresenter.sendSettingParameter(isControlSlideView);
                changeControlSlideViewModel(isControlSlideView, true);
            }


        } else {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: hasDialogShow");
            return;
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Atom2Activity> weakReference;

        MyHandler(Atom2Activity atom2Activity) {
            weakReference = new WeakReference<>(atom2Activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Atom2Activity atom2Activity = weakReference.get();
            if (atom2Activity == null) {
                return;
            }
            if (atom2Activity.mHandler == null) {
                return;
            }

            switch (msg.what) {
                case msg_update_professionalRegulation_parameter:
                    // The professional panel may have closed since the message was queued.
                    if (atom2Activity.professionalRegulationLayout == null) {
                        return;
                    }
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String paramterISO = bundle.getString("iso");
                        String paramterShutter = bundle.getString("shutter");
                        String paramterEV = bundle.getString("ev");
                        atom2Activity.professionalRegulationLayout.cameraCallbackCameraParameraterChange(paramterISO, paramterShutter, paramterEV);
                    }
                    break;
                case msg_update_focusing:
                    Bundle data = msg.getData();
                    if (data != null) {
                        float focusing = data.getFloat("focusing");
                        atom2Activity.zoomAndFocusingLayout.updateFocusingUI(focusing);
                    }
                    break;
                case msg_close_flaselight:
                    atom2Activity.mainPresenter.setFlashMode(false);
                    break;
            }
        }
    }

    /**
     * EventBus delivers device and app events here on the main thread. The action string picks the
     * handler, and events with no action are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        String action = event.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "yuntai_apply_firmware_version_return":
                // The device answered the version request, so the no-response wait is cleared and
                // the server is asked for the latest firmware.
                mainPresenter.removeMsgRequestyuntaiversionNorespon();
                UpdateVersionUtil.requestFirmwareInfo();
                break;
            case "atom2_query_server_firmaware_return":
                int hasNewFirmware = event.getAnInt1();
                Atom2FirmWareVersionInfo yuntaifirWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
                Atom2FirmWareVersionInfo latestFirmWareVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
                if (yuntaifirWareVersionInfo == null || latestFirmWareVersionInfo == null) {//查询失败 直接返回 不去请求最新包
                    return;
                }
                // A nonzero state in either version info, or hasNewFirmware equal to 0, also ends
                // here. Otherwise the rocker hint closes and the update dialog opens.
                if (yuntaifirWareVersionInfo.state != 0 || latestFirmWareVersionInfo.state != 0) {
                    return;
                }
                if (hasNewFirmware == 0) {//没有新包
                    return;
                }
                dialogControl.dissMissRockerFirstHintDialog();
                dialogControl.showFirmWareUpdateDialog(this, currentDegress, hasNewFirmware, yuntaifirWareVersionInfo, latestFirmWareVersionInfo);
                break;
            case "direction_broadcast"://双向控制广播
                int actionType = event.getAnInt1();
                byte deviceType = event.getaByte();
                // Direction events move the slide view only in slide control mode with no dialog
                // up.
                if (isControlSlideView && dialogControl.hasDialogShow() == -1) {
                    slideControlLayout.rockDirection(actionType, deviceType);
                }
                break;
            case "action_bleconnect_state_change":
                boolean hasConnect = event.isaBoolean();
                bleStauteChange(hasConnect);
                break;
            case "action_media_load_complete":
            case "action_media_change":
                String ext = event.getExtra();
                bottomControlLayout.updateAlbumIcom(ext);
                break;
            case "analog_panoramic_start_data":
                boolean succeed = event.isaBoolean();
                // The device's replies to panorama steps go to panoramaPresenter, which carries
                // the capture on.
                panoramaPresenter.startOrderReturn(succeed);
                break;
            case "analog_panoramic_end_data":
                panoramaPresenter.stopOrderReturn();
                break;
            case "analog_panoramic_yuntai_turn_index_data":
                int index = event.getAnInt1();
                panoramaPresenter.sendAnalogPanoramicNextOrderReturn(index);
                break;

            case "recoder_key":
                boolean aBooleanValue = event.isaBoolean();
                clickYuntaiConfirmKey(aBooleanValue);
                break;
            case "menu_key":
                byte menuValue = event.getaByte();
                // Only this one menu value acts; other values are ignored.
                if (menuValue == (byte) 0x12) {
                    clickMenuKey();
                }
                break;
            case "action_phone_battery_changed":
                topLayout.showPhoneBattery();
                break;
            case "action_yuntai_battery_changed":
                topLayout.showYuntaiBattery();
                // At 20 or below, the low-battery dialog shows once until bleStauteChange clears
                // the flag. The device's own low-battery push sets the same flag.
                if (Communication.getInstance().getYuntaiBatteryLevel() <= 20) {
                    if (!havebeenRemainLowBattery) {
                        havebeenRemainLowBattery = true;
                        dialogControl.showYuntaiPushStateDialog(this, currentDegress, YuntaiPushStateHintDialog.lowBattery);
                    }
                }
                break;
            case "action_ble_remove_bond_fail":
                if (!dialogControl.bleConnectErrorDialogIsShow()) {
                    // The error dialog offers the system Bluetooth settings, opened in a new task.
                    dialogControl.showBleConnectErrorDialog(this, currentDegress, slideControlLayout.getWidth(), slideControlLayout.getHeight(), new BleConnectErrorDialogLisener() {
                        @Override
                        public void gotoSystemBle() {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }

                break;
            case "yuntai_contextual_model":
                int delayModel = event.getAnInt1();
                boolean delayStaus = event.isaBoolean();
                // The three following-model views refresh from the stored currentFollowingModel.
                slideControlLayout.updateFollowingModelUI(Atom2Account.getInstance().userInfo.currentFollowingModel);
                shootingAndFollowingLayout.updateFollowingModelUI(Atom2Account.getInstance().userInfo.currentFollowingModel);
                topLayout.changeTopViewFollowingModelUI(Atom2Account.getInstance().userInfo.currentFollowingModel);
                break;
            case "yuntai_track_delay_start":
                boolean success = event.isaBoolean();
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.startTrakcDelayResponse(success);
                }

                break;

            case "yuntai_rotate_to_the_starting_position":
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.yuntaiRotateToStartingPositionResponse();
                }
                break;

            case "yuntai_check_the_progress":
                // Progress is reported only while recording, using the index kept from
                // onDelayFrame.
                if (trackDelayVideoLayout != null && mainPresenter.isRecorder()) {
                    trackDelayVideoLayout.yunTaiCheckProgress(delayPhotoIndex);
                }
                break;

            case "time_lapse_cancle_return":
                if (trackDelayVideoLayout != null  ) {
                    trackDelayVideoLayout.timelapseCancleResponse();
                }
                break;


            case "yuntai_time_lapse_cancle_return":
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.yuntaiCancleDelay();
                }
                break;
            case "time_lapse_finish_return":
                if (trackDelayVideoLayout != null) {
                    trackDelayVideoLayout.timelapseFinishResponse();
                }
                break;

            case "yunta_push_turen_ouver":
                dialogControl.showHintDialog(this, currentDegress, R.string.yuntai_turn_over);

                break;
            case "yunta_push_low_battery"://云台电池低于20
                dialogControl.showYuntaiPushStateDialog(this, currentDegress, YuntaiPushStateHintDialog.lowBattery);
                havebeenRemainLowBattery = true;
                break;
            case "yunta_push_protect"://云台休眠
                dialogControl.showYuntaiPushStateDialog(this, currentDegress, YuntaiPushStateHintDialog.protect);
                break;
            case "yunta_push_zero_lose"://手机断开,电机0点丢失
                dialogControl.showYuntaiPushStateDialog(this, currentDegress, YuntaiPushStateHintDialog.zeroLose);
                break;
            case "yunta_push_heat_alert"://过热
                dialogControl.showYuntaiHeatAlertDialog(this, currentDegress, event.getaByte());
                break;
            case "yunta_push_remove_phone"://未能识别到设备
                dialogControl.showHintDialog(this, currentDegress, R.string.remove_phone_try_again);
                break;
            case "yunta_working"://正在维护硬件 不能进行操作
                dialogControl.yuntaiPushWorkingOrder();
                break;
            case "yunta_unstart"://需要启动后 才能操作
                dialogControl.showHintDialog(this, currentDegress, R.string.please_start_yuntai_hint);
                break;
            case "yunta_nonsupport_panorama"://竖屏不支持全景
                dialogControl.showHintDialog(this, currentDegress, R.string.portrait_screen_nonsupport_panprama);
                // In panorama mode the refusal also ends the capture, releasing the presenter
                // before the UI resets.
                if (1 == Atom2Account.getInstance().userInfo.currentShootingModel) {
                    panoramaPresenter.release();//停止模拟全景
                    changeRecorderUi(false, false, true, Atom2Account.getInstance().userInfo.currentShootingModel, 20);
                }
                break;
            case "yunta_switch_portrait_screen_fail"://切换横竖屏失败
                dialogControl.showYuntaiPushStateDialog(this, currentDegress, YuntaiPushStateHintDialog.switchPortraitFaile);
                break;
            case "yuntai_start_agile_tracking":
                agileTrackingPresenter.sendAgileTrackingOrderReturn(event.isaBoolean());
                break;
            case "yuntai_agile_tracking_return_data":
                // The two bytes become float coordinates. The agile tracking presenter maps them
                // with phoneDegress and the preview size, and the resulting point goes to the
                // presenter's YUV encode info.
                float x = event.getaByte() * 1.0f;
                float y = event.getaByte1() * 1.0f;
                PointF pointF = agileTrackingPresenter.yuntaiAgileTrackingDataReturn(x, y, phoneDegress, myglsurface.getWidth(), myglsurface.getHeight());
                mainPresenter.setYuvEncodeInfo(myglsurface.getWidth(), myglsurface.getHeight(), pointF);
                break;

            case "yuntai_trace_face_object_cancle":
                mainPresenter.closeTrackObject();
                break;
        }
    }

}
