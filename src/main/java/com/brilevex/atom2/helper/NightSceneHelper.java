/*
 * Runs a night-scene burst. It locks auto-exposure at the maximum ISO, measures the average
 * brightness of preview frames, and, when the camera reports an exposure time, steps that exposure
 * through a configured list until brightness lands in the 80 to 130 band or the list runs out. It
 * then takes five stills and merges them. Preview frames reach MyNightSceneFrameListener, exposure
 * changes are confirmed by NightSceneSessionCaptureStatusCallback, and each capture or teardown is
 * posted through NightSceneHandler. Each JPEG from M2Camera2 goes to saveJPEGImage, which requests
 * the next still; after the fifth, a background thread averages the temporary JPEGs natively,
 * optionally filters the result and writes it out. takeNightScenePicture starts the burst and
 * registers the listeners that closeOutputStream later removes.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.ImgRender;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.HSBFilter2D;
import com.brilevex.atom2.filter.MagicBeauty2D;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.NDKLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class NightSceneHelper {
    private static final String TAG = "NightSceneHelper";
    /**
     * Exposure candidates taken from the account's camera2 parameters on the first measured frame.
     * listIndex moves up this list for dark scenes and down it for bright ones.
     */
    private ArrayList<Integer> exposureTimeList;
    /**
     * Target band for a preview frame's native average brightness. Values from 80 to 130 inclusive
     * count as well exposed; below the band asks for a higher list index, above it for a lower
     * one.
     */
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MAX =130;
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MIN =80;
    /**
     * True from takeNightScenePicture until closeOutputStream; the capture callback ignores
     * results while it is false.
     */
    public boolean isTakingPicture;
    /**
     * Set when the first still is requested. From then on changeExposureTime returns at once, so
     * the exposure stays fixed for the rest of the burst.
     */
    private boolean isStartTakePicture = false;
    private boolean startRotate = false;
    private float nightSceneLightFilterValue = 1;

    //配置快门速度
    private int configNightSceneTime;
    //系统默认的ISO值
    private int currentNightSceneISO;
    //系统默认的快门速度
    private Long currentNightSceneTime;
    //记录当前录像的灯光强度
    private double lightValue;
    private boolean needChangePictureLight = false;
    // 当前线程的计数
    private int pictureThreadCount = 0;
    // 总任务个数
    private int pictureThreadAllCount = 0;

    // 夜景图片的个数
    private int nightScenePictureCount = 0;
    // 表示拍摄的模式(夜景)（默认0，拍摄夜景为2）
    private int takePictureMode = 0;
    // 拍摄夜景拍摄出来的图片旋转的角度
    private int nightSceneRotation = 0;
    //快门速度调整的方向
    private int changeExposureTimeFlags = 0;
    //快门集合索引
    private int listIndex = 0;
    //对焦索引
    private int focusIndexs = 0;
    private boolean isTakeTimeOut = false;
    //当前是否被改变了灯光强度
    private boolean isChangeFilterLightValue = false;
    /**
     * Gain for the merged image, computed only when the camera reports no current exposure time. A
     * value of exactly 1.0 means saveNightScenePicture applies no HSB brightness filter.
     */
    private Double brightnessAdjust = 1.0;
    private Matrix rotateMatrix;
    // 现场保留
    private boolean isAbnormalDestroy;

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private String temporaryPath;
    /**
     * Built in the constructor with Handler's no-argument constructor, so its messages run on the
     * looper of the thread that created this helper.
     */
    private NightSceneHelper.NightSceneHandler nightSceneHandler;
    private Context mContext;
    private MyNightSceneFrameListener myNightSceneFrameListener;
    /**
     * NightSceneHandler message codes. TAKE_PICTURE carries a Boolean obj saying whether to
     * advance nightScenePictureCount, CLOSE_OUTPUTSTREAM a Boolean, FAILED an error text, and
     * COMPLETED the saved path.
     */
    private static final int MSG_NIGHT_SCENE_TAKE_PICTURE = 1;
    private static final int MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM = 2;
    private static final int MSG_NIGHT_SCENE_FAILED = 3;
    private static final int MSG_NIGHT_SCENE_COMPLETED = 4;
    private NightSceneHelper.OnTakePictureListener onTakePictureListener;
    private OnHelperListener onHelperListener;
    /**
     * Stills per burst. takeExposureTimePicture switches from capturing to closing once
     * nightScenePictureCount equals this value.
     */
    private static final int EXPOSURE_TIME_PICTURE_COUNT = 5;
    public NightSceneHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = context;
        nightSceneHandler = new NightSceneHandler(this);
        exposureTimeList = new ArrayList<>();
    }

    public void setOnTakePictureListener(NightSceneHelper.OnTakePictureListener onTakePictureListener) {
        this.onTakePictureListener = onTakePictureListener;
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * When set, a pending TAKE_PICTURE becomes a close, and the merge thread sends neither FAILED
     * nor COMPLETED.
     */
    public void setTakeTimeOut(boolean takeTimeOut) {
        this.isTakeTimeOut = takeTimeOut;
    }


    /**
     * Starts a burst: writes the night-scene exposure into the shared camera2 parameters, locks
     * AE, applies the maximum ISO, resets every counter and starts the preview thread whose frames
     * drive the rest. Nothing is captured here; the first still is requested from onPixelReader or
     * from the capture callback.
     */
    public void takeNightScenePicture() {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "takeNightScenePicture: mGLSurfaceView = null");
            isTakingPicture = false;
            return;
        }
        int max_maxIso = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
        long camera_sectionTime= Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();

        // The CLOSE_OUTPUTSTREAM handler writes back these same exposure and maximum ISO settings
        // when the burst ends.
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(camera_sectionTime);

        M2Camera2.getInstance().setAEModeLock(true,true);
        M2Camera2.getInstance().setISOMode(max_maxIso,false,true);
        temporaryPath = CameraUtils.BASE_PATH + "temporary/";
        isTakingPicture = true;
        nightSceneLightFilterValue = 1;
        needChangePictureLight = false;
        // saveJPEGImage starts the merge when this many JPEGs have arrived, which matches
        // EXPOSURE_TIME_PICTURE_COUNT.
        pictureThreadAllCount = 5;
        pictureThreadCount = 0;
        nightScenePictureCount = 0;
        // Value 2 marks the night-scene mode; saveJPEGImage sets it back to 0 after the last JPEG.
        takePictureMode = 2;
        isTakeTimeOut = false;
        //监听画面的回调（在这里设置，可用于逻辑的处理）
        if(myNightSceneFrameListener == null){
            myNightSceneFrameListener = new MyNightSceneFrameListener();
        }
        // Resets the listener's first-frame flag, so the next frame is measured again and decides
        // how the burst starts.
        myNightSceneFrameListener.preperaListener();
        initPictureRotation();
        M2Camera2.getInstance().setShowShutter(false);
        // From here on each JPEG the camera delivers goes to saveJPEGImage, which is what chains
        // the burst captures together.
        M2Camera2.getInstance().setOnCamera2ImageDataListener("NightSceneHelper", onCamera2ImageDataListener);
        CameraUtils.getInstance().setShowSaveToast(false);
        // 创建临时文件夹
        CameraUtils.getInstance().createdDirWithPath(temporaryPath, true);
        // synthesis file
        CameraUtils.getInstance().createdDirWithPath(CameraUtils.BASE_PATH + "nightScene/", false);

        if(mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null){
            // Initialises tracking, starts the renderer's preview thread and attaches the frame
            // listener, so read-back frames reach onPixelReader.
            PreviewThread.getInstance().initTracker();
            mGLSurfaceView.getCameraRender().startPreviewThread();
            //监听画面的回调（最终在PreviewThread中设置）
            PreviewThread.getInstance().setOnNightSceneListener(myNightSceneFrameListener);
        }else{
            Log.e(TAG, "takeNightScenePicture: mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null");
            // With no renderer no frames arrive, so the burst is torn down at once: listeners are
            // unregistered and isTakingPicture is cleared.
            closeOutputStream();
            return;
        }
        Log.d(TAG, "takeNightScenePicture: lightValue = " + lightValue);
    }
    /**
     * Tears down a burst, roughly reversing takeNightScenePicture. It notifies onCompleted, stops
     * tracking and the preview thread, unregisters the JPEG and frame listeners, frees the
     * measurement bitmap and clears the capture flags. It does not wait for the merge thread,
     * which runs on its own.
     */
    private void closeOutputStream() {
        boolean isAutoISO = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
        // Clears the stored abnormal-exit path prefix unless isAbnormalDestroy is set, in which
        // case the prefix is kept.
        if(!isAbnormalDestroy){
            saveAbnormalFieldPath(false);
        }
        Log.d(TAG, "closeOutputStream: isAutoIso = " + isAutoISO);
        if(startRotate){
            if(onTakePictureListener != null && !isAbnormalDestroy){
                onTakePictureListener.onComposedStart();
            }
        }
        if(onTakePictureListener != null){
            onTakePictureListener.onCompleted();
        }
        PreviewThread.getInstance().stopTracking();
        M2Camera2.getInstance().setOnCamera2ImageDataListener("NightSceneHelper", null);

            if(mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().stopPreviewThread();
            }else{
                Log.e(TAG, "closeOutputStream: mGLSurfaceView = null");
            }
        if(myNightSceneFrameListener != null) {
            myNightSceneFrameListener.clearListener();
        }
        PreviewThread.getInstance().setOnNightSceneListener(null);
        isTakingPicture = false;
        needChangePictureLight = false;
        // Exposure and picture counters are not reset here; the next takeNightScenePicture resets
        // them.
        focusIndexs = 0;
        }

        /**
         * Receives preview frames from PreviewThread and writes their average brightness into
         * lightValue on every frame. On the first frame after preperaListener it decides how the
         * burst starts. Later frames only refresh lightValue and, when available,
         * currentNightSceneISO, which the capture callback and changeExposureTime read.
         */
        private class MyNightSceneFrameListener implements PreviewThread.OnNightSceneListener {

            /**
             * Reused across frames and reallocated only when the frame size changes or after the
             * bitmap has been cleared.
             */
            private Bitmap mBitmap;
            private int bitmapWidth;
            private int bitmapHeight;
            private boolean isFrist = true;
            private boolean isTake = false;
            private int count = 0;
            private int temp = 0;

            private MyNightSceneFrameListener(){
                this.isFrist = true;
                this.isTake = false;
                this.count = 0;
            }

            /**
             * Dropping the bitmap reference forces a fresh allocation on the next frame.
             */
            public void preperaListener(){
                this.isFrist = true;
                this.isTake = false;
                this.count = 0;
                this.bitmapHeight = 0;
                this.bitmapWidth = 0;
                this.mBitmap = null;
            }
            // Synchronized with onPixelReader: the preview thread may still be measuring a frame.
            public synchronized void clearListener(){
                if (mBitmap != null) {
                    if (!mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                }
            }
            @Override
            public synchronized void onPixelReader(final IntBuffer intBuffer, final int width, final int height) {
                if (intBuffer == null) {
                    Log.e(TAG, "onPixelReader: intBuffer = null");
                    return;
                }
                intBuffer.position(0);
                // Example: a first frame of 1280x720 allocates a bitmap, a later 1280x720 frame
                // reuses it, and a 720x1280 frame allocates a new one.
                if (mBitmap == null || (this.bitmapWidth != width || this.bitmapHeight != height)) {
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    this.bitmapWidth = width;
                    this.bitmapHeight = height;
                }
                mBitmap.copyPixelsFromBuffer(intBuffer);
                // Written here on the preview thread; the capture callback reads it to decide
                // whether the exposure is good enough yet.
                lightValue = NDKLoader.getAvgBrightness(mBitmap);
                // No current exposure time from the camera, so exposure is not stepped. Instead
                // the darkness is compensated after merging through brightnessAdjust, and the
                // burst starts on the first frame.
                if(M2Camera2.getInstance().getCurrentExposureTime() == null){
                    if(isFrist){
                        isStartTakePicture = false;
                        nightScenePictureCount = 0;
                        isFrist = false;
                        if(lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX){
                            changeExposureTimeFlags = 0;
                            brightnessAdjust = 1.0;
                        }else if(lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN){
                            changeExposureTimeFlags = -1;
                            // Dark frames get a gain between 1 and 5. Example: lightValue 40 gives
                            // 1 + 4 × (80 − 40) / 80 = 3.0; lightValue 0 gives 5.0.
                            brightnessAdjust = 1+4.0 *((EXPOSURE_TIME_PICTURE_LIGHT_MIN.doubleValue()-lightValue)/EXPOSURE_TIME_PICTURE_LIGHT_MIN);
                        }else{
                            changeExposureTimeFlags = 1;
                            // Bright frames get a gain below 1. Example: lightValue 160 gives 1 −
                            // (160 − 130) / 160 = 0.8125.
                            brightnessAdjust = 1-(lightValue-EXPOSURE_TIME_PICTURE_LIGHT_MAX.doubleValue())/lightValue;
                        }

                        takeExposureTimePicture();
                    }
                }else{
                    if(M2Camera2.getInstance().getCurrentISO() != null){
                        // Kept so changeExposureTime can hold the ISO steady while it changes only
                        // the exposure.
                        currentNightSceneISO = M2Camera2.getInstance().getCurrentISO();
                    }
                    if(isFrist){
                        if(M2Camera2.getInstance().getCurrentExposureTime() != null){
                            currentNightSceneTime = M2Camera2.getInstance().getCurrentExposureTime();
                        }
                        // On the first frame the list is loaded and listIndex is placed relative
                        // to the current exposure; the frame's brightness then picks the
                        // direction.
                        nightScenePictureCount = 0;
                        listIndex = 0;
                        changeExposureTimeFlags = 0;
                        isStartTakePicture = false;
                        exposureTimeList = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_timeList();
                        listIndex = exposureTimeList.size();
                        // Finds the first list entry longer than the current exposure; if none is,
                        // listIndex is the list size. Example: current between entries 1 and 2 gives
                        // listIndex 2, so a dark scene next tries entry 3 and a bright one tries
                        // entry 1.
                        for(int index = 0;index < exposureTimeList.size();index ++){
                            if(currentNightSceneTime < exposureTimeList.get(index)){
                                listIndex = index;
                                break;
                            }
                        }
                        isFrist = false;
                        if(lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX){
                            changeExposureTimeFlags = 0;
                            // Already inside the band: capture at the current exposure without
                            // changing it.
                            takeExposureTimePicture();
                        }else if(lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN){
                            changeExposureTimeFlags = -1;
                            // Too dark: step to the next higher list index; the capture callback
                            // then either captures or keeps stepping.
                            changeExposureTime();
                        }else{
                            changeExposureTimeFlags = 1;
                            changeExposureTime();
                        }
                    }
                }
            }
        }
    /**
     * Runs each capture step as a message, so requests from the preview thread, the capture
     * callback and the merge thread run one after another on a single looper. It holds the helper
     * weakly and drops messages once the helper has been collected.
     */
    public static class NightSceneHandler extends Handler {

        private WeakReference<NightSceneHelper> nightSceneHelperWeakReference;

        public NightSceneHandler(NightSceneHelper nightSceneHelper) {
            nightSceneHelperWeakReference = new WeakReference<>(nightSceneHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            final NightSceneHelper nightSceneHelper = nightSceneHelperWeakReference.get();
            if (nightSceneHelper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_NIGHT_SCENE_TAKE_PICTURE:
                    // A timed-out burst turns the pending capture into a close.
                    if (nightSceneHelper.isTakeTimeOut) {
                        nightSceneHelper.nightSceneHandler.obtainMessage(NightSceneHelper.MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
                        return;
                    }
                    boolean isAddCount = (boolean) msg.obj;
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_TAKE_PICTURE : isAddCount = " + isAddCount + " , " + nightSceneHelper.nightScenePictureCount);
                    int nightSceneCount = msg.arg2;
                    // The last argument tells takeNightScene whether the camera reported no
                    // current exposure time, the same case that uses brightnessAdjust.
                    if(M2Camera2.getInstance().getCurrentExposureTime() == null){
                        CameraUtils.getInstance().takeNightScene(nightSceneHelper.temporaryPath, nightSceneHelper.nightScenePictureCount, true);
                    }else{
                        CameraUtils.getInstance().takeNightScene(nightSceneHelper.temporaryPath, nightSceneHelper.nightScenePictureCount, false);
                    }
                    // The count advances after the request, so stills are numbered 0 to 4; once it
                    // reaches 5, takeExposureTimePicture closes the burst instead.
                    if (isAddCount) {
                        nightSceneHelper.nightScenePictureCount++;
                    }
                    break;
                case MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM:
                    boolean lockAEAndSendRequest = (boolean) msg.obj;
                    // Unlocks focus and writes back the maximum ISO and night-scene exposure,
                    // matching takeNightScenePicture, before the teardown.
                    M2Camera2.getInstance().unlockFocus(true);
                    //设置最大的ISO和SS
                    int max_maxIso = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
                    long currentTime = Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();

                    Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(currentTime);
                    M2Camera2.getInstance().setISOMode(max_maxIso,false,true);
                    nightSceneHelper.closeOutputStream();
                    break;
                case MSG_NIGHT_SCENE_FAILED:
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_FAILED");
                    String failedMsg = (String) msg.obj;
                    // Reported only when there is both a message and a listener.
                    if (msg.obj != null && nightSceneHelper.onHelperListener != null) {
                        nightSceneHelper.onHelperListener.onFailed(failedMsg);
                    }
                    break;
                case MSG_NIGHT_SCENE_COMPLETED:
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_COMPLETED");
                    if (msg.obj != null) {
                        String synthesisPath = (String) msg.obj;
                        // A missing or empty path is not reported.
                        if (nightSceneHelper.onHelperListener != null && !TextUtils.isEmpty(synthesisPath)) {
                            nightSceneHelper.onHelperListener.onCompletedPath(synthesisPath);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Moves listIndex one step, up when the flag is −1 and down when it is 1, and applies that
     * entry with the stored ISO. A new NightSceneSessionCaptureStatusCallback then decides the
     * next step. Stepping off either end captures at whatever exposure is in effect; for example,
     * with four entries and listIndex 3, a dark step gives 4, which is at least 4, so a still is
     * taken. With the flag at 0 it does nothing.
     */
    private void changeExposureTime() {
        if(isStartTakePicture || mGLSurfaceView == null){
            Log.e(TAG, "changeExposureTime: isStartTakePicture || mGLSurfaceView == null" + isStartTakePicture + " , " + mGLSurfaceView);
            return;
        }
        if(changeExposureTimeFlags == -1){
            listIndex ++;
            Log.d(TAG, "changeExposureTime  : -1 : " + listIndex + " , " + exposureTimeList.size());
            if(listIndex >= exposureTimeList.size()){
                Log.e(TAG, "changeExposureTime: listIndex >= exposureTimeList.size()");
                takeExposureTimePicture();
                return;
            }
            configNightSceneTime = exposureTimeList.get(listIndex);
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
            Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = configNightSceneTime;
            M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
        }else if(changeExposureTimeFlags == 1){
            listIndex --;
            Log.d(TAG, "changeExposureTime  : 1 : " + listIndex + " , " + exposureTimeList.size());
            if(listIndex < 0){
                Log.e(TAG, "changeExposureTime: listIndex < 0");
                takeExposureTimePicture();
                return;
            }
            configNightSceneTime = exposureTimeList.get(listIndex);
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
            Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = configNightSceneTime;
            M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
        }

    }





    /**
     * Requests the next still, or posts CLOSE_OUTPUTSTREAM once EXPOSURE_TIME_PICTURE_COUNT stills
     * have been requested. Example: the first call posts TAKE_PICTURE with arg1 0; after the fifth
     * JPEG, nightScenePictureCount is 5 and the burst closes.
     */
    private void takeExposureTimePicture() {
        Log.d(TAG, "takeExposureTimePicture : nightScenePictureCount = " + nightScenePictureCount + " , " + M2Camera2.getInstance().getCurrentExposureTime() + " , " + M2Camera2.getInstance().getCurrentISO());
        if (nightScenePictureCount == EXPOSURE_TIME_PICTURE_COUNT) {
            nightSceneHandler.obtainMessage(NightSceneHelper.MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
        } else {
            nightSceneHandler.obtainMessage(NightSceneHelper.MSG_NIGHT_SCENE_TAKE_PICTURE, nightScenePictureCount, 1, true).sendToTarget();
            // Locks out changeExposureTime, so a late capture callback cannot change the exposure
            // during the burst.
            isStartTakePicture = true;
        }
    }
    /**
     * Merges the burst on a new thread. It waits for the shared ImgRender to be free and claims
     * it, averages all JPEGs in the temporary folder natively, optionally filters the result
     * through ImgRender and writes it as a JPEG to the current path. It then deletes the temporary
     * folder and posts COMPLETED or FAILED.
     */
    private void saveNightScenePicture(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checking and claiming under the same class lock means only one thread can find
                // the renderer free and mark it busy; the others wait, polling once a second.
                synchronized (ImgRender.class) {
                    while (ImgRender.getInstance().isPrepare()){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ImgRender.getInstance().setPrepare(true);
                }
                if(onTakePictureListener != null){
                    onTakePictureListener.onComposedStart();
                }
                boolean isFailed = false;
                String currentPath = null;
                temporaryPath = CameraUtils.BASE_PATH + "temporary/";
                CameraUtils.getInstance().saveMediaPath(false,3,mContext);
                File file = new File(temporaryPath);
                OutputStream os = null;
                try {
                    ImageStruct imageStruct = new ImageStruct();
                    // Native alignment and averaging over every JPEG in the folder; the code
                    // treats a result of 0 as success, with imageStruct filled.
                    int result = NDKLoader.alignAndAverage(temporaryPath + "*.jpg", imageStruct, 1);
                    Log.d(TAG, "saveNightScenePicture : result = " + result);
                    if(result == 0){
                        Bitmap bitmap = NDKLoader.struct2Bitmap(imageStruct, true);
                        currentPath = CameraUtils.getInstance().getCurrentPath();
                        File temp = new File(currentPath);
                        os = new FileOutputStream(temp);
                        /**
                         * 获取初始化时候的质量
                         */
                        int picQuality = 100 - 20 * Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
                        /**
                         * 进行滤镜处理和旋转
                         */
                        Log.d(TAG, "saveNightScenePicture  :  field_nightScene_rotation = " + nightSceneRotation);
                        // picQuality above maps pictureQuality 0, 1 and 2 to 100, 80 and 60. At
                        // most one of the branches below renders through ImgRender, and each polls
                        // draw() until it returns a bitmap.
                        Bitmap TextureRotationBitmap = null;
                        //开启美颜
                        if(CameraUtils.getInstance().isBeautyFilter()&&M2Camera2.getInstance().getCurrentExposureTime() != null){
                            Log.d(TAG, "saveNightScenePicture run: 111111111111111111");
                            ImgRender.getInstance().prepare(bitmap,false,0,false,true,bitmap.getWidth(),bitmap.getHeight(), null, new MagicBeauty2D(), false,null);
                            while (TextureRotationBitmap == null) {
                                TextureRotationBitmap = ImgRender.getInstance().draw();
                            }
                            TextureRotationBitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, os);
                            //亮度补偿
                        }else if(M2Camera2.getInstance().getCurrentExposureTime() == null&&(brightnessAdjust!=1.0||CameraUtils.getInstance().isBeautyFilter())){
                            Log.d(TAG, "saveNightScenePicture run: 222222222222222222");
                            GPUImageFilter2D filter2D = brightnessAdjust==1.0?new MagicBeauty2D():new HSBFilter2D(brightnessAdjust.floatValue());
                            ImgRender.getInstance().prepare(bitmap,false,0,false,true,bitmap.getWidth(),bitmap.getHeight(), null,filter2D, false,null);
                            while (TextureRotationBitmap == null) {
                                TextureRotationBitmap = ImgRender.getInstance().draw();
                            }
                            TextureRotationBitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, os);
                            //宽屏
                        }else if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens){
                            ImgRender.getInstance().prepare(bitmap,false,0,false,true,bitmap.getWidth(),bitmap.getHeight(), null, new GPUImageFilter2D(), true,null);
                            while (TextureRotationBitmap == null) {
                                TextureRotationBitmap = ImgRender.getInstance().draw();
                            }
                            TextureRotationBitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, os);
                            //不做处理
                        }else{
                            // No processing: the averaged bitmap is written as it is.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, os);
                        }
                        os.flush();
                        os.close();
                        bitmap.recycle();
                        if (TextureRotationBitmap != null) {
                            TextureRotationBitmap.recycle();
                        }
                        CameraUtils.getInstance().setShowSaveToast(true);
                    }else{
                        // Failed average: the renderer flag claimed at the start is cleared here.
                        Log.w(TAG, "img average failed");
                        isFailed = true;
                        if (!isTakeTimeOut) {
                            nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_FAILED, "img average failed").sendToTarget();
                        }
                        ImgRender.getInstance().setPrepare(false);
                    }

                } catch (Exception e) {
                    isFailed = true;
                    e.printStackTrace();
                    if (!isTakeTimeOut) {
                        nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_FAILED, e.getMessage()).sendToTarget();
                    }
                }finally {
                    // The temporary folder is deleted and onComposedEnd is sent on every outcome,
                    // success or failure.
                    close(file);
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ImgRender.getInstance().release();
                    // After a failed average no completed message is sent; the failure message
                    // was sent instead.
                    if (!isFailed && !isTakeTimeOut) {
                        // Completion and the shutter show only when the merge succeeded and the
                        // burst did not time out; after a failure, FAILED was sent instead.
                        nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_COMPLETED, currentPath).sendToTarget();
                        M2Camera2.getInstance().takeShowShutter();
                    }
                }
            }
            private void close(File temporaryFile) {
                CameraUtils.getInstance().deleteDirWithFile(temporaryFile);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
        }).start();
    }

    /**
     * Reads the current rotation on every burst, but builds the matrix only the first time, so the
     * matrix keeps the first rotation.
     */
    private void initPictureRotation() {
        nightSceneRotation = M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + nightSceneRotation);
        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(nightSceneRotation);
        }
    }
    /**
     * With true, stores the current output path up to and including its last '-', unless a prefix
     * is already stored or the path has no '-'. For example, "a/b-7.jpg" becomes "a/b-". With
     * false, clears the stored prefix.
     */
    private void saveAbnormalFieldPath(boolean isSave) {
        Log.d(TAG, "saveAbnormalFieldPath: isSave = " + isSave);
        if (isSave) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath != null) {
                return;
            }
            String currentPath = CameraUtils.getInstance().getCurrentPath();
            int lastIndex = currentPath.lastIndexOf("-");
            if (lastIndex == -1) {
                return;
            }
            String prefixPath = currentPath.substring(0, lastIndex + 1);
            Log.d(TAG, "saveAbnormalFieldPath: " + currentPath + " , " + prefixPath);
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = prefixPath;
        } else {
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = null;
        }
    }
    /**
     * Only JPEG results are used; DNG callbacks are ignored.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {
        @Override
        public void onJpegImageAvailable(byte[] jpegData) {
            saveJPEGImage(jpegData);
        }

        @Override
        public void onDngImageAvailable(DngCreator creator,Image image) {
        }
    };
    /**
     * Writes one burst still to the current path, then requests the next capture. An exception
     * while writing is logged and the still is still counted. A null buffer or a file that cannot
     * be created returns before counting, and then no next capture is requested. When the count
     * reaches pictureThreadAllCount, the merge starts and the live filter is reset.
     */
    public void saveJPEGImage(byte[] data) {
        if(data == null){
            Log.d(TAG, "saveJPEGImage: data = null");
            return;
        }
        String path =  CameraUtils.getInstance().getCurrentPath();
        Log.d(TAG, "saveJPEGImage: takeExposureTimePicture --- path =  "+path+" , data.length = "+data.length);
        File file = new File(path);
        OutputStream os = null;
        try {
            Log.d(TAG, "takeMoveFocusContinue_saveJPEGImage: pictureThreadCount = " + pictureThreadCount);
            boolean isOK = true;
            if(!file.exists()){
                // 写入本地文件
                 isOK = file.createNewFile();
                Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
            }
            if(isOK) {
                os = new FileOutputStream(file);
                Log.e(TAG, "run: path =" + path);
                os.write(data);
                os.flush();
                os.close();
            } else {
                Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The count rises before takeExposureTimePicture is called. On the fifth JPEG,
        // nightScenePictureCount is already 5, so that call posts CLOSE_OUTPUTSTREAM and the merge
        // starts right after.
        pictureThreadCount ++;
        takeExposureTimePicture();
        if(pictureThreadCount == pictureThreadAllCount){
            saveNightScenePicture();
            // 滤镜参数清空
            if(mGLSurfaceView != null){
                // Clears the live preview filter once all the burst stills are in.
                mGLSurfaceView.getCameraRender().addFilter(FilterType.NONE);
            }
            takePictureMode = 0;
        }
    }

    /**
     * Created new for each exposure change, so isTake starts false. It acts on the first result
     * whose sensor exposure is within a tenth of configNightSceneTime, then ignores the rest.
     * Example: a target of 40000 accepts 36000 to 44000; the tenth uses integer division, so a
     * target of 33 allows 3.
     */
    private class NightSceneSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback {
        private Long exposureTime = 0L;
        private boolean isTake = false;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer autoISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (isTakingPicture) {
                if((Math.abs(exposureTime-configNightSceneTime)<=configNightSceneTime/10)){
                    if(!isTake){
                        Log.d(TAG, "onCaptureCompleted11111: exposureTime = " + exposureTime + " , configNightSceneTime = " + configNightSceneTime + " , lightValue = " + lightValue);
                        // Dark direction: once frame brightness reaches the minimum, the burst
                        // starts, otherwise the next entry is tried. The bright direction mirrors
                        // this with the maximum.
                        if(changeExposureTimeFlags == -1&&lightValue>=EXPOSURE_TIME_PICTURE_LIGHT_MIN){
                            takeExposureTimePicture();
                        }else if(changeExposureTimeFlags == 1&&lightValue<=EXPOSURE_TIME_PICTURE_LIGHT_MAX){
                            takeExposureTimePicture();
                        }else{
                            changeExposureTime();
                        }
                        isTake =true;
                    }
                }
            }
        }
    }
        /**
         * onComposedStart and onComposedEnd bracket the merge thread; onCompleted fires from
         * closeOutputStream when the capture burst ends.
         */
        public static interface OnTakePictureListener{
        void onComposedStart();
        void onComposedEnd();
        void onTake();
        void onCompleted();
    }
}
