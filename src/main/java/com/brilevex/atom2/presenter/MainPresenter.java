/*
 * Coordinates a camera screen's lifecycle between the hosting Activity, a CameraHelper that does
 * the camera work, the shared Communication Bluetooth link and the Atom2Account settings
 * singleton. The Activity forwards onCreate, onStart, onStop and onDestroy, and calls
 * setCameraHelper and SetMainPresenterLisener; most camera methods are null-guarded pass-throughs
 * to the helper. Device commands follow one pattern: send once, and if Communication reports
 * failure, retry on a per-command RxTimer until the send succeeds, a tick counter passes its limit
 * or the link drops. A Handler delivers delayed messages for dimming the screen in delay shooting
 * models and for reporting a missing version reply, and exitRelease cancels the timers and the
 * pending version message.
 */
package com.brilevex.atom2.presenter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.helper.CameraHelper;
import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.model.WideCameraInfo;
import com.brilevex.atom2.utils.LocationSupplier;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.atom2.utils.SharedPreferencesUtils;
import com.brilevex.atom2.utils.WideCameraSyncServer;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;
import com.zeusee.main.hyperlandmark.jni.engine.FaceTracker;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.listener.FaceTrackerCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainPresenter {
    /**
     * Message codes for MyHandler: 1 dims the screen 3 s after arming while recording in a delay
     * model, and 2 fires 5 s after a successful version request unless something removes it first.
     */
    private static final int MSG_DARKEN_SREEN = 1;
    private static final int MSG_REQUESTYUNTAIVERSION_NORESPON = 2;
    private static final String TAG = "MainPresenter";
    private CameraHelper cameraHelper;
    private Context context;
    private Activity activity;
    private OrientationEventListener mOrientationListener;
    /**
     * Last orientation bucket (0, 90, 180 or 270) chosen by the orientation listener; here it is
     * only read by the log in onWindowFocusChanged.
     */
    private int currentDegress = 0;
    /**
     * Bucket last reported to the listener; starting at -1 guarantees the first recognised bucket
     * is always reported, since no bucket equals -1.
     */
    private int oldDegress = -1;
    private MainPresenterLisener mainPresenterLisener;

    /**
     * One retry timer per command, created lazily and cancelled before each new schedule, so at
     * most one loop per command runs; exitRelease cancels and nulls them all.
     */
    private RxTimer sendSettingBTRxTimer,sendSettingACRxTimer;
    private RxTimer requestYunTaiVersionRxTimer,requestYuntaiFollowingModelRxTimer,requestrRockerDireRxTimer,requestrRockerSpeedRxTimer,settingYuntaiFollowingModelRxTimer,settingStaticFollowingModelRxTimer;

    /**
     * Handles the two message codes above; it is created in the constructor, so it is never null
     * while the presenter exists.
     */
    private MyHandler mHandler;
    /**
     * Wide camera id and scale that isSupportExtraCamera fills in from the entry matching
     * Build.MODEL; until a match they keep 0 and 1.0, and switchExtraCamera passes them to the
     * helper.
     */
    private int extraCameraId = 0;
    private float extraCameraMinusScale = 1.0f;

    /**
     * Clears the firmware-updating flag in Communication, so a new screen starts without it; the
     * context is later used for the orientation listener, the preferences lookup and the
     * application context.
     */
    public MainPresenter(Activity activity,Context application) {
        this.activity = activity;
        this.context = application;
        this.mHandler = new MyHandler(this);
        Communication.getInstance().setFirmaWareUpdating(false);
    }

    /**
     * Teardown for leaving the screen: marks the activity destroyed for Communication, drops a
     * pending version timeout, saves the account via updataAccount(false), releases LoadMedia and
     * cancels every field retry timer. Once the fields are nulled, any later command creates a
     * fresh RxTimer lazily.
     */
    public void exitRelease() {
        Log.d(TAG, "exitRelease: ");
        Communication.getInstance().setAtom2ActivityDestroy(true);
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        Atom2Account.getInstance().updataAccount(false);
        LoadMedia.getInstance().release();
        if(sendSettingBTRxTimer != null)
            sendSettingBTRxTimer.cancel();
        if(sendSettingACRxTimer != null)
            sendSettingACRxTimer.cancel();
        if(requestYunTaiVersionRxTimer!=null)
            requestYunTaiVersionRxTimer.cancel();
        if(requestYuntaiFollowingModelRxTimer != null)
            requestYuntaiFollowingModelRxTimer.cancel();
        if(requestrRockerDireRxTimer != null)
            requestrRockerDireRxTimer.cancel();
        if(requestrRockerSpeedRxTimer != null)
            requestrRockerSpeedRxTimer.cancel();
        if(settingYuntaiFollowingModelRxTimer != null)
            settingYuntaiFollowingModelRxTimer.cancel();
        if(settingStaticFollowingModelRxTimer != null)
            settingStaticFollowingModelRxTimer.cancel();
        sendSettingBTRxTimer = sendSettingACRxTimer = null;
        requestYunTaiVersionRxTimer = requestYuntaiFollowingModelRxTimer = requestrRockerDireRxTimer = requestrRockerSpeedRxTimer =
                settingYuntaiFollowingModelRxTimer = settingStaticFollowingModelRxTimer = null;
    }

    /**
     * Prepares camera state before preview. For any camera id other than 1, the wide-angle agility
     * track setting decides between selecting and resetting the extra camera, or resetting the
     * direction and clearing the extra camera. Resolutions are computed next, then the preview
     * listener is registered. Its onStartPreview reads cameraHelper, so setCameraHelper must run
     * before the camera starts previewing.
     */
    public void onCreate() {
        Log.e(TAG, "onCreate: ");
        WideCameraSyncServer.getSupportWideCameraInfoList();
        Communication.getInstance().setAtom2ActivityDestroy(false);
        BrilevexApp.setCurrentActivity(activity);
        BrilevexApp.setAppContext(context.getApplicationContext());
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() != 1) {
            if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(true);
                Atom2Account.getInstance().userInfo.resetExtraCamera(context, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraId());
            }else {
                Atom2Account.getInstance().userInfo.resetCameraDirection(false);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
            }
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(activity);

        //初始化事件
        M2Camera2.getInstance().setOnStartPreviewListener(new M2Camera2.OnStartPreviewListener() {
            @Override
            public void onOpened(boolean isSuccess) {
                if (mainPresenterLisener != null)
                    mainPresenterLisener.cameraOpen(isSuccess);
            }

            @Override
            public void onStartPreview(int w,int h) {
                // Face tracking is rebuilt for each preview size: the callback and tracker are
                // initialised first, then prepared with 90, the preview width and height, and the
                // back-camera flag taken from the helper.
                FaceTracker.getInstance().setFaceCallback(faceTrackerCallback)
                        .previewTrack(true)
                        .initTracker();

                FaceTracker.getInstance()
                        .setBackCamera(!cameraHelper.isFrontCamera())
                        .prepareFaceTracker(activity,90,w,h);
            }

            @Override
            public void camaraParamterChange(String title, String oldValue, String newValue) {
                if (mainPresenterLisener != null)
                    mainPresenterLisener.camaraParamterChange(title, oldValue, newValue);
            }

            @Override
            public void focusingChange(float mCurrentFocus) {
                if (mainPresenterLisener != null)
                    mainPresenterLisener.focusingChange(mCurrentFocus);
            }

            @Override
            public void onCloseCamera() {
                // Closing the camera destroys the tracker and clears landmark data, which is why
                // onStartPreview builds them again each time.
                Log.d(TAG, "onCloseCamera: ");
                FaceTracker.getInstance().setTest();
                FaceTracker.getInstance().destroyTracker();
                LandmarkEngine.getInstance().clearAll();
            }
        });
    }

    public void onStart() {
        // Runs each time the screen becomes visible. It clears the beauty comparison flag, starts
        // location updates (asking for permission when setup fails) and, if the link is not really
        // connected, either starts the first auto connect when the adapter is on or asks the
        // adapter to turn on. A device with no Bluetooth adapter skips the Bluetooth step.
        Log.e(TAG, "onStart: ");
        Communication.getInstance().setAtom2ActivityDestroy(false);
        Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty = false;

        //地理和位置服务启动
        if (!LocationSupplier.getInstance().setupLocationListener()) {
            Log.d(TAG, "onStart: location not permission");
            requestLocationPermission();
        }
        if (!Communication.getInstance().isBtRealConnect()) {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            //如果返回true,并不代表已经打开了蓝牙，而是代表向打开蓝牙的方向进行了操作。这个参数true就是这个AAA动作所对应的返回值参数，程序不会等待系统内部执行打开蓝牙的动作。
            if (mAdapter != null) {
                if(mAdapter.isEnabled()) {
                    Communication.getInstance().firstInAutoConnect();
                }else{
                    mAdapter.enable();
                }
            }
        }
        if(cameraHelper != null)
            cameraHelper.onStart();
    }

    public void onStop() {
        // Mirror of onStart: releases location listeners, sends the settings with isRealRecorder
        // false, turns off simple pose and face detection and stops the helper.
        Log.e(TAG, "onStop: ");
        LocationSupplier.getInstance().freeLocationListeners();
        sendSettingParameter(false);
        setSimpleDetectStatus(false);
        setFaceDetectStatus(false);
        if(cameraHelper != null)
            cameraHelper.onStop();
    }

    public void onWindowFocusChanged() {
        Log.d(TAG, "onWindowFocusChanged: mDisplayRotate = " + M2Camera2.getInstance().getCameraDisplayRotation(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId()) + " , currentDegress = " + currentDegress +
                " , getPreviewSize = "+ Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize().toString());
    }

    public void onDestroy() {
        // Final teardown: disconnects Bluetooth and resets openWideAngleAgilityTrack to false, so
        // the next onCreate takes the non-wide branch. It then disables orientation listening,
        // saves the account and destroys the helper.
        Log.e(TAG, "onDestroy: ");
        Communication.getInstance().disconnectBt();
        Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;
        if (mOrientationListener != null)
            mOrientationListener.disable();
        Atom2Account.getInstance().updataAccount(false);
        if(cameraHelper != null)
            cameraHelper.destroy();
    }

    /**
     * This and the helper pass-throughs below do nothing until setCameraHelper has stored a
     * helper.
     */
    public void showParameter1(String text){
        if(cameraHelper != null)
        cameraHelper.setParameter1(text);
    }

    public void showParameter2(String text){
        if(cameraHelper != null)
        cameraHelper.setParameter2(text);
    }

    public void showParameter3(String text){
        if(cameraHelper != null)
        cameraHelper.setParameter3(text);
    }

    public void showParameter4(String text){
        if(cameraHelper != null)
        cameraHelper.setParameter4(text);
    }

    public void setCameraHelper(CameraHelper cameraHelper,OnHelperListener onHelperListener){
        // The helper must not be null here, because it is dereferenced at once to attach the
        // listener.
        this.cameraHelper = cameraHelper;
        cameraHelper.setOnHelperListener(onHelperListener);

    }

    public void setISO(String value){
        if (cameraHelper != null)
        cameraHelper.setISO(value);
    }

    public void setExposureTime(String value){
        if (cameraHelper != null)
        cameraHelper.setExposureTime(value);
    }

    public void setCompensation(String value){
        if (cameraHelper != null)
        cameraHelper.setCompensation(value);
    }

    public void setWhiteBalance(String value){
        if (cameraHelper != null)
        cameraHelper.setWhiteBalance(value);
    }

    public void setFlashMode(int mode){
        if (cameraHelper != null)
        cameraHelper.setFlashMode(mode);
    }

    public void selfileMirror(){
        if (cameraHelper != null)
        cameraHelper.selfileMirror();
    }

    public void setCurrentDegrees(int degress){
        if (cameraHelper != null)
        cameraHelper.setCurrentDegrees(degress);
    }

    public void setYuvEncodeInfo(int rotation, int width, PointF size){
        if (cameraHelper != null)
        cameraHelper.setYuvEncodeInfo(rotation,width,size);
    }

    public void setAnamorphicLens(){
        if (cameraHelper != null)
        cameraHelper.setAnamorphicLens();
    }

    public boolean clickRecoderButtom(){
        // Returns the helper's start() result, or false when no helper is set.
        if(cameraHelper == null)
            return false;
        return cameraHelper.start();
    }

    public boolean isFrontCamera(){
        if(cameraHelper == null)
            return false;
        return cameraHelper.isFrontCamera();
    }

    public void switchCamera(){
        if(cameraHelper != null)cameraHelper.switchCamera();
    }

    public void switchExtraCamera(boolean isOpen){
        // Uses the id and scale found by isSupportExtraCamera, or the defaults 0 and 1.0 if no
        // entry has matched.
        if(cameraHelper != null)
            cameraHelper.switchExtraCamera(isOpen, extraCameraId,extraCameraMinusScale);
    }

    public void setObjectTrackStatus(boolean status){
        if(cameraHelper != null)
            cameraHelper.setObjectTrackStatus(status);
    }

    public void setGesturesStatus(boolean status){
        if(cameraHelper != null)
            cameraHelper.setGesturesStatus(status);
    }

    public void setObjectsDetectStatus(boolean status){
        if(cameraHelper != null)
            cameraHelper.setObjectsDetectStatus(status);
    }
    public void setFaceDetectStatus(boolean status){
        if(cameraHelper != null)
            cameraHelper.setFaceDetectStatus(status);
    }
    public void setSimpleDetectStatus(boolean status){
        if(cameraHelper != null)
            cameraHelper.setSimplePoseDetectStatus(status);
    }
    public void setFocusAndMeteringArea(float x,float y,boolean isOut){
        if(cameraHelper != null)
            cameraHelper.setFocusAndMeteringArea(x,y,isOut);
    }

    public boolean isRecorder(){
        if(cameraHelper != null)
            return cameraHelper.isRecorder();
        return false;
    }

    public void setFlashMode(boolean style){
        // Unlike the guarded setters, this method and setNightExposureTimeOut dereference
        // cameraHelper directly, so setCameraHelper must have run first.
        cameraHelper.setFlashMode(style);
    }

    public void setNightExposureTimeOut(){
        cameraHelper.setTakeTimeOut(true);
    }

    public boolean isSupportExtraCamera() {
        // Looks up the current Build.MODEL in the wide camera list stored in SharedPreferences.
        // The first matching entry supplies the extra camera id and scale as strings parsed here;
        // for example, id "2" and scale "0.6" give extraCameraId 2 and extraCameraMinusScale 0.6,
        // and the scale also goes to the helper. A null list, no match or a parse failure returns
        // false.
        List<WideCameraInfo>list = SharedPreferencesUtils.getWideCameraInfoList(context);
        Log.d(TAG, "isSupportExtraCamera: Build.MODEL = " + Build.MODEL);
        if (list == null)
            return false;
        for (WideCameraInfo info : list) {
            if (info != null && Build.MODEL.equals(info.getPhoneBuildModel())) {
                try {
                    extraCameraId = Integer.parseInt(info.getWideCameraID());
                    extraCameraMinusScale = Float.parseFloat(info.getExtraCameraScale());
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                if(cameraHelper != null)
                    cameraHelper.setMinusScale(extraCameraMinusScale);
                return true;
            }
        }
        return false;
    }

    public void switchShootingModel(int shootingModel) {
        // Models 0, 1 and 7 need the back camera, so a front camera is switched away. In every
        // other case, whatever the model, an active extra camera is closed first. The helper then
        // switches model; without a helper nothing happens.
        boolean isFrontCamera = isFrontCamera();
        Log.e(TAG, "switchShootingModel: shootingModel ="+shootingModel+",isFrontCamera  =" + isFrontCamera +
                " , openWideAngleAgilityTrack = " + Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);
        if (cameraHelper != null) {
            if ((shootingModel == 0 || shootingModel == 1
                    || shootingModel == 7) && isFrontCamera) {//前置自拍切换后置
                switchCamera();
            } else {
                if (cameraHelper.isExtraCamera()) {
                    switchExtraCamera(false);
                }
            }

            cameraHelper.switchModel(shootingModel);
        }
    }

    public void setBitmapCallBack(boolean isMd,CameraHelper.OnCameraHelperListener cameraHelperListener){
        if(cameraHelper != null) cameraHelper.setBitmapCallBack(isMd,cameraHelperListener);
    }

    public void setCameraZoom(float zoom){
        if(cameraHelper != null) cameraHelper.setCameraZoom(zoom);
    }

    public void setCameraFocalLength(float mFocus){
        if(cameraHelper != null) cameraHelper.setCameraFocalLength(mFocus);
    }

    public void setFocusAndMeteringArea(float x, float y) {
        if (cameraHelper != null)
        cameraHelper.setFocusAndMeteringArea(x,y,false);
    }
    private void requestLocationPermission() {
        // Requests fine and coarse location with request code 11, but only when the system says no
        // rationale is due for either. Below API 23 it returns, since runtime permissions do not
        // exist there; the result goes to the Activity's onRequestPermissionsResult.
        Log.d(TAG, "requestLocationPermission");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "shouldn't be requesting permissions for pre-Android M!");
            return;
        }

        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d(TAG, "requesting loacation permissions...");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    11);
        }
    }

    public void SetMainPresenterLisener(MainPresenterLisener mainPresenterLisener) {
        // Stores the listener and builds an orientation listener that passes every raw angle on
        // but reports a degree bucket only when it changes.
        this.mainPresenterLisener = mainPresenterLisener;
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // The raw angle is forwarded before any filtering, so the listener also receives
                // ORIENTATION_UNKNOWN.
                if (MainPresenter.this.mainPresenterLisener != null) {
                    MainPresenter.this.mainPresenterLisener.onOrientationChanged(orientation);
                }
                //设置水平方向旋转角度
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Each bucket accepts only angles near its centre: 355 and 5 give 0, 95 gives 90
                // and 265 gives 270. Angles in the gaps, such as 30 or 140, return without
                // touching currentDegress, so the last bucket holds until the device is clearly
                // turned.
                if (orientation > 350 || orientation < 10) {
                    currentDegress = 0;
                } else if (orientation > 70 && orientation < 110) {//右正横
                    currentDegress = 90;
                } else if (orientation > 170 && orientation < 190) {//竖头向下
                    // Only the 180 bucket pushes its angle into the preview and NCNN threads, and
                    // it does so on every reading from 171 to 189, not just on a change.
                    PreviewThread.getInstance().changeDegrees(180);
                    NCNNThread.getInstance().changeDegrees(180);
                    currentDegress = 180;
                } else if (orientation > 250 && orientation < 290) {//左顺
                    currentDegress = 270;
                } else {
                    return;
                }
                if (oldDegress != currentDegress) {
                    oldDegress = currentDegress;
                    if (MainPresenter.this.mainPresenterLisener != null)
                        MainPresenter.this.mainPresenterLisener.onDegressChanged(currentDegress);
                }
            }
        };
        // When the sensor cannot report orientation, no events arrive at all, so neither callback
        // is ever called.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * Callback handed to FaceTracker in onStartPreview; it takes no action when tracking finishes.
     */
    private FaceTrackerCallback faceTrackerCallback = new FaceTrackerCallback() {
        @Override
        public void onTrackingFinish() {
        }
    };

    public void updataMedia(String path) {
        // Asks the media scanner to index a saved file. When the scan completes, an
        // action_media_change event carrying the path is posted on EventBus and the path is added
        // to LoadMedia.
        MediaScannerConnection.scanFile(BrilevexApp.getContext(), new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e(TAG, "meitiku onScanCompleted: " + path);
                        EventBus.getDefault().post(new BroadcastActionEvent("action_media_change", path));
                        LoadMedia.getInstance().addFile(path);
                    }
                });
    }

    public boolean isDelayModel() {
        // Shooting models 4, 5 and 6 count as delay models, which control the screen dimming
        // below.
        int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        return shootingModel == 5 || shootingModel == 6 ||
                shootingModel == 4;
    }

    private boolean isNeedScreenBrightness() {
        // Dimming applies only in a delay model whose delayKeepScreenOn equals 1.
        return (isDelayModel() && Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn == 1);
    }

    public void singleTouchView() {
        // On a touch while recording in such a mode, it restores system brightness and restarts
        // the 3000 ms countdown, so the screen dims 3 s after the last touch.
        if (isNeedScreenBrightness() && isRecorder()) {
            mHandler.removeMessages(MSG_DARKEN_SREEN);
            screenBrightnessChange(true);
            mHandler.sendEmptyMessageDelayed(MSG_DARKEN_SREEN, 3000);
        }
    }

    public void recdoerStatusChange(boolean isStarted) {
        // Starting a recording arms the 3 s dim under the same condition as
        // isNeedScreenBrightness. Stopping cancels a pending dim and restores brightness in any
        // delay model, whatever delayKeepScreenOn is.
        if (isStarted) {
            if (isDelayModel() && Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn == 1) {
                mHandler.removeMessages(MSG_DARKEN_SREEN);
                mHandler.sendEmptyMessageDelayed(MSG_DARKEN_SREEN, 3000);
            }
        } else {
            if (isDelayModel()) {
                mHandler.removeMessages(MSG_DARKEN_SREEN);
                screenBrightnessChange(true);
            }
        }
    }

    public void screenBrightnessChange(boolean isBrightness) {
        // True restores the system brightness; false dims the window to 5 of 255 only in a delay
        // model or while recording, and otherwise does nothing.
        if (isBrightness)
            setLight(getScreenBrightness());
        else if (isDelayModel() || isRecorder())
            setLight(5);
    }

    private void setLight(int light) {
        // Converts a 0..255 value into the window's 0..1 brightness, so 5 gives about 0.0196 and
        // 255 gives 1.0. Only this window's brightness changes, not the system setting.
        if(activity == null)
            return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = Float.valueOf(light) * (1f / 255f);
        activity.getWindow().setAttributes(lp);
    }

    private int getScreenBrightness() {
        // Reads the system brightness setting on its 0..255 scale. It returns 100 when there is no
        // activity and 0 when the setting is missing, which setLight then turns into 0.0.
        if(activity == null)
            return 100;
        int nowBrightnessValue = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    public void bleStatueChange(boolean state){
        // Reacts to a link change. On connect and on disconnect alike it clears any pending
        // version timeout and resets the stored battery level to 0. On connect it queries version,
        // following model, rocker direction and speed, sends one heartbeat, starts the periodic
        // one, and in model 4 resends the static following model for the current recording state.
        // On disconnect it only stops the heartbeat.
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        Communication.getInstance().setYuntaiBatteryLevel(0);
        if (state) {
            requestYunTaiVersion();//蓝牙连接上请求atom2信息
            requestYuntaiFollowingModel();
            requestrRockerDirection();
            requestrRockerSpeed();
            Communication.getInstance().sendHeartbeat();//蓝牙连接上启动心跳包
            Communication.getInstance().startHeartbeat();
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 4){
                setStaticFollowingModel(isRecorder());
            }
            // In model 1 and model 6 a single command is sent; on failure it is retried on a local
            // RxTimer every 100 until a send succeeds or the counter passes 5. These timers are
            // not held in fields, so exitRelease does not reach them.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                if (!Communication.getInstance().analogPanoramicEnd()) {

                    RxTimer countTimer = new RxTimer();
                    countTimer.interval(100, new RxTimer.RxTimerAction() {
                        @Override
                        public void action(long number,RxTimer timer) {
                            if (!Communication.getInstance().analogPanoramicEnd()) {
                                if(number > 5){
                                    timer.cancel();
                                }
                            }else {
                                timer.cancel();
                            }
                        }
                    });
                }
            } else if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
                if(!Communication.getInstance().cancelTimeLapsePhoto()){
                    RxTimer countTimer = new RxTimer();
                    countTimer.interval(100,new RxTimer.RxTimerAction(){
                        @Override
                        public void action(long number, RxTimer timer) {
                            if (!Communication.getInstance().cancelTimeLapsePhoto()) {
                                if (number > 5) {
                                    timer.cancel();
                                }
                            } else {
                                timer.cancel();
                            }
                        }
                    });
                }
            }
        }else {
            Communication.getInstance().stopHeartbeat();
        }
    }

    public void sendSettingParameter(boolean isRealRecorder){
        // Returns at once while the link is not really connected; otherwise it sends the settings
        // with the recording flag.
        Log.e("MainPresenter", "asdfsafa sendSettingParameter: start ="+isRealRecorder);
        if(!Communication.getInstance().isBtRealConnect())
            return;
        sendSettingParameterToAC(isRealRecorder);
    }

    private void sendSettingParameterToAC(boolean isRealRecorder){
        // A failed first send starts sendSettingACRxTimer at interval 20. Each tick resends until
        // a send succeeds, the counter passes 5 or the link drops. The cancel() call first stops
        // any earlier loop, so two loops never send at once.
        if(!Communication.getInstance().sendSettingParameterToAC(isRealRecorder)){
            if(sendSettingACRxTimer == null)
                sendSettingACRxTimer = new RxTimer();
            sendSettingACRxTimer.cancel();
            sendSettingACRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (Communication.getInstance().sendSettingParameterToAC(isRealRecorder)//发送到相机
                            || number > 5 || !Communication.getInstance().isBtRealConnect()) {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Cancels the pending 5 s no-reply message; if this is not called, that message marks the
     * firmware version state as 1 and posts an exception event.
     */
    public void removeMsgRequestyuntaiversionNorespon(){
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
    }

    /**
     * Sends a version request and arms the 5000 ms no-reply message only after a send succeeds,
     * either directly or on a retry tick. Retries run every 100 and stop once the counter passes
     * 10 or the link drops, and then no timeout is armed. The removeMessages calls keep at most
     * one timeout pending.
     */
    public void requestYunTaiVersion(){
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        if (!Communication.getInstance().requestYunTaiVersion()) {
            if(requestYunTaiVersionRxTimer == null)
                requestYunTaiVersionRxTimer = new RxTimer();
            requestYunTaiVersionRxTimer.cancel();
            requestYunTaiVersionRxTimer.interval(100, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (Communication.getInstance().requestYunTaiVersion()) {
                        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
                        mHandler.sendEmptyMessageDelayed(MSG_REQUESTYUNTAIVERSION_NORESPON, 5000);
                        timer.cancel();
                    } else if (number > 10 || !Communication.getInstance().isBtRealConnect()) {
                        timer.cancel();
                    }
                }
            });
        }else {
            mHandler.sendEmptyMessageDelayed(MSG_REQUESTYUNTAIVERSION_NORESPON, 5000);
        }
    }

    /**
     * Same retry shape, with interval 20 and a limit of 5. The empty if branch keeps the loop
     * running while the send fails, the counter is at most 5 and the link is up; any other case
     * cancels it.
     */
    protected void requestYuntaiFollowingModel(){
        if(!Communication.getInstance().requestYunTaiFollowingModel()){
            if(requestYuntaiFollowingModelRxTimer == null)
                requestYuntaiFollowingModelRxTimer = new RxTimer();
            requestYuntaiFollowingModelRxTimer.cancel();
            requestYuntaiFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (!Communication.getInstance().requestYunTaiFollowingModel() && number <= 5 && Communication.getInstance().isBtRealConnect()) {
                    } else {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Ignored while disconnected or for a negative index; the retry action captures the index and
     * resends it unchanged on each tick.
     */
    public void settingsYuntaiFollowingModel(int index){
        Log.d(TAG, "  settingsYuntaiFollowingModel: index ="+index);
        if(!Communication.getInstance().isBtRealConnect())
            return;
        if(index < 0)
            return;
        if(!Communication.getInstance().settingYuntaiFollowingModel(index)){
            if(settingYuntaiFollowingModelRxTimer == null)
                settingYuntaiFollowingModelRxTimer = new RxTimer();
            settingYuntaiFollowingModelRxTimer.cancel();
            settingYuntaiFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (!Communication.getInstance().settingYuntaiFollowingModel(index) && number <= 5 && Communication.getInstance().isBtRealConnect()) {
                    } else {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Same pattern for the static following model. It resends the isRecorder flag given at call
     * time, not the recording state at each tick.
     */
    public void setStaticFollowingModel(boolean isRecorder){
        if(!Communication.getInstance().isBtRealConnect())
            return;

        if(!Communication.getInstance().setStaticFollowingModel(isRecorder)){
            if(settingStaticFollowingModelRxTimer == null)
                settingStaticFollowingModelRxTimer = new RxTimer();
            settingStaticFollowingModelRxTimer.cancel();
            settingStaticFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (!Communication.getInstance().setStaticFollowingModel(isRecorder) && number <= 5 && Communication.getInstance().isBtRealConnect()) {
                    } else {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Rocker direction query, retried exactly like requestYuntaiFollowingModel on its own timer.
     */
    protected void requestrRockerDirection(){
        if(!Communication.getInstance().requestrRockerDirection()){
            if(requestrRockerDireRxTimer == null)
                requestrRockerDireRxTimer = new RxTimer();
            requestrRockerDireRxTimer.cancel();
            requestrRockerDireRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (!Communication.getInstance().requestrRockerDirection() && number <= 5 && Communication.getInstance().isBtRealConnect()) {
                    } else {
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Rocker speed query with the same retry rules on requestrRockerSpeedRxTimer.
     */
    protected void requestrRockerSpeed(){
        if(!Communication.getInstance().requestrRockerSpeed()){
            if(requestrRockerSpeedRxTimer == null)
                requestrRockerSpeedRxTimer = new RxTimer();
            requestrRockerSpeedRxTimer.cancel();
            requestrRockerSpeedRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer timer) {
                    if (!Communication.getInstance().requestrRockerSpeed() && number <= 5 && Communication.getInstance().isBtRealConnect()) {
                    } else {
                        timer.cancel();
                    }
                }
            });
        }
    }

    public void closeTrackObject(){
        if (cameraHelper != null)
        cameraHelper.closeTrackObject();
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that built
     * the presenter. It holds the presenter weakly and drops messages once the presenter is gone.
     * The no-reply message stores a firmware version info with state 1 in Communication and posts
     * atom2_firmaware_exception_state on EventBus.
     */
    class MyHandler extends Handler {
        private WeakReference<MainPresenter> weakReference;

        MyHandler(MainPresenter mainPresenter) {
            weakReference = new WeakReference<MainPresenter>(mainPresenter);
        }

        @Override
        public void handleMessage(Message msg) {
            MainPresenter mainPresenter = weakReference.get();
            if (mainPresenter == null || mainPresenter.mHandler == null)
                return;
            switch (msg.what) {
                case MSG_DARKEN_SREEN:
                    mainPresenter.screenBrightnessChange(false);
                    break;
                case MSG_REQUESTYUNTAIVERSION_NORESPON:
                    Atom2FirmWareVersionInfo atom2FirmWareVersionInfo = new Atom2FirmWareVersionInfo();
                    atom2FirmWareVersionInfo.state = 1;
                    Communication.getInstance().setYuntaifirmWareVersionInfo(atom2FirmWareVersionInfo);
                    EventBus.getDefault().post(new BroadcastActionEvent("atom2_firmaware_exception_state"));
                    break;
            }
        }
    }

    /**
     * Callbacks to the screen: the camera open result plus parameter and focus changes, forwarded
     * from M2Camera2, and the raw orientation and bucketed degrees from the orientation listener.
     */
    public interface MainPresenterLisener {
        void cameraOpen(boolean isOpen);

        void camaraParamterChange(String type, String currentValue, String value);

        void focusingChange(float mCurrentFocus);

        void onOrientationChanged(int orientation);

        void onDegressChanged(int orientation);
    }

}
