/*
 * Coordinates the camera screen's capture features. It builds one helper per feature around a
 * shared GL surface view and control view, then routes mode switches, shutter presses, exposure
 * settings and filter changes either to the matching helper or to the M2Camera2 singleton. Most
 * methods read shared settings from the Atom2Account user info singleton, such as the current
 * shooting model and feature toggles, and write others back, such as focus mode, fps range and the
 * video/picture flag. onStart creates a background HandlerThread, hands it to M2Camera2 and
 * enables the detectors the current model needs; onStop disables them and ends the thread. All
 * detectors feed the shared NCNNThread, GestureThread and PreviewThread singletons, so turning any
 * one detector on or off starts or stops those threads for every detector.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.atom2.utils.BottomMenuVideoUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class CameraHelper {
    /**
     * The callbacks read objectDetectHelper, isFrontCamera and mControlView when they fire, not
     * when this field is created, so a later switchCamera changes which branch runs. While a track
     * runs, the front camera keeps detecting but stops drawing the detection overlay, whereas the
     * rear camera pauses detection itself. onObjectTrackStop undoes whichever of the two was done.
     */
    private ObjectTrackHelper.OnObjectTrackListener onObjectTrackListener = new ObjectTrackHelper.OnObjectTrackListener() {
        @Override
        public void onObjectTrackStart() {
            if (objectDetectHelper != null) {
                if (isFrontCamera) {
                    if (mControlView != null) {
                        mControlView.setDrawObjectDetectInfos(false);
                    }
                } else {
                    objectDetectHelper.pauseObjectDetection();
                }
            }
        }

        @Override
        public void onObjectTrackStop() {
            if (objectDetectHelper != null) {
                if (isFrontCamera) {
                    if (mControlView != null) {
                        mControlView.setDrawObjectDetectInfos(true);
                    }
                } else {
                    objectDetectHelper.resumeObjectDetection();
                }
            }
        }
    };

    private CameraHandler cameraHandler;
    private PhotoHelper photoHelper;
    private VideoHelper videoHelper;
    private DelayHelper delayHelper;
    private SlowHelper slowHelper;
    private LightPaintingHelper lightPaintingHelper;
    private LightFieldHelper lightFieldHelper;
    private NightSceneHelper nightSceneHelper;
    private FilterHelper filterHelper;
    private BeautyHelper beautyHelper;
    private PanoramicHelper panoramicHelper;
    private ObjectTrackHelper objectTrackHelper;
    private GesturesHelper gesturesHelper;
    private ObjectDetectHelper objectDetectHelper;
    private SimplePoseHelper simplePoseHelper;
    private FaceDetectHelper faceDetectHelper;
    private YuvEncodeHelper yuvEncodeHelper;
    private YuvDelayHelper yuvDelayHelper;

    /**
     * Message code used by both CameraHandler and BackGroundHandler; each handler has its own
     * queue, so the shared value does not mix their messages.
     */
    private static final int RESTART_PREVIEW = 0;
    private static final String TAG = "CameraHelper";

    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    /**
     * Holds the same list object kept in camera2Parameters; initExposureTime fills it in place and
     * then stores it back.
     */
    private ArrayList<Integer> exposureTimeList;
    /**
     * Last value passed to setFlashMode(int), which is also copied into
     * cameraParameter.flash_mode.
     */
    private int flashMode;
    /**
     * One-shot request flag: takePointPicture sets it, and the pixel reader installed by
     * setBitmapCallBack clears it after turning one frame into a bitmap.
     */
    private boolean isTakePointPicture;
    /**
     * Last beauty state applied by setBeautyFilter; it starts false, so a first call asking to
     * turn beauty off returns early without touching any filter.
     */
    private boolean isBeautyFilter = false;
    /**
     * Created in startBackgroundThread and cleared in stopBackgroundThread, together with
     * mBackgroundHandler; both are handed to M2Camera2 under the CameraHandler.class lock.
     */
    private HandlerThread mBackgroundThread;
    private BackGroundHandler mBackgroundHandler;

    /**
     * Kept so BackGroundHandler can pass it to continueStopRecorder when a recording stop
     * finishes.
     */
    private OnHelperListener onHelperListener;
    /**
     * Frame scale that setBitmapCallBack restores when it closes; while the callback is open the
     * preview thread runs at 0.1 instead.
     */
    public static final float SCALE_P = 0.08f;
    /**
     * True when the stored camera id is 1; switchCamera flips it and pushes it to the tracking
     * helpers and the three frame-thread singletons.
     */
    private boolean isFrontCamera;
    /**
     * Seeded from the wide-angle agility-track setting at construction; afterwards only
     * switchExtraCamera on the rear camera changes it.
     */
    private boolean isExtraCamera;

    public CameraHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
        //相机渲染效果
        mGLSurfaceView = glSurfaceView;
        mControlView = controlView;
        mContext = context;
        // The no-argument Handler constructor binds this handler to the looper of the thread
        // running the constructor, so restart messages run on that thread, and that thread must
        // already have a Looper or construction throws.
        cameraHandler = new CameraHandler(this);
        //拍照
        photoHelper = new PhotoHelper(mGLSurfaceView, mControlView, context);
        //视频
        videoHelper = new VideoHelper(mGLSurfaceView, mControlView, context);
        //延时拍摄
        delayHelper = new DelayHelper(mGLSurfaceView, mControlView, context);
        //慢动作
        slowHelper = new SlowHelper(mGLSurfaceView, mControlView, context);
        //光绘
        lightPaintingHelper = new LightPaintingHelper(mGLSurfaceView, mControlView, context);
        //光场
        lightFieldHelper = new LightFieldHelper(mGLSurfaceView, mControlView, context);
        //夜景拍照
        nightSceneHelper = new NightSceneHelper(mGLSurfaceView, mControlView, context);
        //滤镜
        filterHelper = new FilterHelper(mGLSurfaceView, mControlView, context);
        //美颜
        beautyHelper = new BeautyHelper(mGLSurfaceView, mControlView, context);
        //全景
        panoramicHelper = new PanoramicHelper(context, mGLSurfaceView, mControlView);
        //目标跟踪
        objectTrackHelper = new ObjectTrackHelper(mGLSurfaceView, mControlView, context);
        //手势识别
        gesturesHelper = new GesturesHelper(mGLSurfaceView, mControlView, context);
        //目标识别
        objectDetectHelper = new ObjectDetectHelper(mGLSurfaceView, mControlView, context);
        //人体姿态识别
        simplePoseHelper = new SimplePoseHelper(mGLSurfaceView, mControlView, context);
        //人脸识别
        faceDetectHelper = new FaceDetectHelper(mGLSurfaceView, mControlView, context);
        //多媒体编码
        yuvEncodeHelper = new YuvEncodeHelper(mGLSurfaceView, context);
        //延时摄影编码
        yuvDelayHelper = new YuvDelayHelper(mGLSurfaceView, context);

        // Records the model in force at startup as the previous model before any switch happens.
        Atom2Account.getInstance().userInfo.preModelID = Atom2Account.getInstance().userInfo.currentShootingModel;
        // initExposureTime reads resources through mContext, so this call has to stay after
        // mContext is assigned above.
        initExposureTime();
        // Runs with isDestroy true, which forces the delay flag given to resetVideoSizes to false
        // whatever the model; a stored model of 7 selects the high-speed fps range.
        initSlowMotionVideoConfiguration(Atom2Account.getInstance().userInfo.currentShootingModel == 7, true, Atom2Account.getInstance().userInfo.currentShootingModel);

        CameraUtils.getInstance().initHandler();
        CameraSize cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
        // Camera id 1 counts as the front camera here and in switchCamera.
        isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        isExtraCamera = Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack;

        Log.d(TAG, "CameraHelper: cameraSize = " + cameraSize);
        // The pause/resume listener is registered, and the tracking helpers and all three frame
        // threads receive the same front-camera flag; switchCamera later updates the same set.
        objectTrackHelper.setOnObjectTrackListener(onObjectTrackListener);
        objectTrackHelper.setDetectFace(isFrontCamera);
        objectDetectHelper.setDetectFace(isFrontCamera);
        PreviewThread.getInstance().setFrontCamera(isFrontCamera);
        NCNNThread.getInstance().setFrontCamera(isFrontCamera);
        GestureThread.getInstance().setFrontCamera(isFrontCamera);
    }

    /**
     * Clears CameraUtils state before destroying the helpers, with null checks on each helper. It
     * does not stop the background thread; only onStop does that.
     */
    public void destroy() {
        CameraUtils.getInstance().clearInitRecorderVector();
        CameraUtils.getInstance().destroy();
        if (lightPaintingHelper != null) {
            lightPaintingHelper.destroy();
        }
        if (lightFieldHelper != null) {
            lightFieldHelper.destroy();
        }
        if (photoHelper != null) {
            photoHelper.destroy();
        }
        if (panoramicHelper != null) {
            panoramicHelper.destroy();
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.destroy();
        }
        if (gesturesHelper != null) {
            gesturesHelper.destroy();
        }
        if (objectDetectHelper != null) {
            objectDetectHelper.destroy();
        }
        if (simplePoseHelper != null) {
            simplePoseHelper.destroy();
        }
        if (faceDetectHelper != null) {
            faceDetectHelper.destroy();
        }

        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.destroy();
        }
        if (yuvDelayHelper != null) {
            yuvDelayHelper.destroy();
        }
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public boolean isExtraCamera() {
        return isExtraCamera;
    }

    /**
     * Fans one listener out to the helpers listed below and keeps it for BackGroundHandler.
     * Helpers not listed here, for example slowHelper and lightPaintingHelper, never receive it
     * from this method.
     */
    public void setOnHelperListener(OnHelperListener listener) {
        if (videoHelper != null) {
            videoHelper.setOnHelperListener(listener);
        }
        if (photoHelper != null) {
            photoHelper.setOnHelperListener(listener);
        }
        if (delayHelper != null) {
            delayHelper.setOnHelperListener(listener);
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.setOnHelperListener(listener);
        }
        if (nightSceneHelper != null) {
            nightSceneHelper.setOnHelperListener(listener);
        }
        if (gesturesHelper != null) {
            gesturesHelper.setOnHelperListener(listener);
        }
        if (objectDetectHelper != null) {
            objectDetectHelper.setOnHelperListener(listener);
        }
        if (simplePoseHelper != null) {
            simplePoseHelper.setOnHelperListener(listener);
        }
        if (faceDetectHelper != null) {
            faceDetectHelper.setOnHelperListener(listener);
        }
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setOnHelperListener(listener);
        }
        if (yuvDelayHelper != null) {
            yuvDelayHelper.setOnHelperListener(listener);
        }
        onHelperListener = listener;
    }

    /**
     * Only the two YUV encoders receive the device rotation from this method.
     */
    public void setCurrentDegrees(int degrees) {
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setCurrentDegrees(degrees);
        }
        if (yuvDelayHelper != null) {
            yuvDelayHelper.setCurrentDegrees(degrees);
        }
    }

    /**
     * The display size is updated before the point is appended; nothing happens when
     * yuvEncodeHelper is null.
     */
    public void setYuvEncodeInfo(int displayWidth, int displayHeight, PointF point) {
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setDisplaySize(displayWidth, displayHeight);
            yuvEncodeHelper.addPoint(point);
        }
    }

    /**
     * Starts the background thread first, so M2Camera2 holds a live handler before any detector is
     * enabled. Models 2 and 3 (photo and video) get pose and face detection, plus object
     * detection, tracking and gestures when their settings are on; model 5 gets only object
     * detection and tracking. Other models start with no detectors, matching the rules in
     * switchModel.
     */
    public void onStart() {
        startBackgroundThread();
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            setSimplePoseDetectStatus(true);
            setFaceDetectStatus(true);
            if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                setObjectsDetectStatus(true);
                setObjectTrackStatus(true);
            }
            if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                setGesturesStatus(true);
            }
        }
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
            if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                setObjectsDetectStatus(true);
                setObjectTrackStatus(true);
            }
        }
    }

    public void onStop() {
        // Each disable call also stops the shared NCNN or gesture thread and clears
        // PreviewThread's pixel reader listener before the recording helpers are stopped.
        setGesturesStatus(false);
        setObjectsDetectStatus(false);
        setObjectTrackStatus(false);
        setSimplePoseDetectStatus(false);
        setFaceDetectStatus(false);
        if (delayHelper != null) {
            delayHelper.onStop();
        }
        if (videoHelper != null) {
            videoHelper.onStop();
        }
        if (simplePoseHelper != null) {
            simplePoseHelper.destroy();
        }
        if (faceDetectHelper != null) {
            faceDetectHelper.destroy();
        }
        if (objectDetectHelper != null) {
            objectDetectHelper.destroy();
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.destroy();
        }
        if (gesturesHelper != null) {
            gesturesHelper.destroy();
        }
        // CameraUtils and the preview thread are shut down before the background thread, which is
        // stopped last.
        CameraUtils.getInstance().destroy();
        PreviewThread.getInstance().stopPreview();
        stopBackgroundThread();
    }

    /**
     * Each call creates a new HandlerThread; stopBackgroundThread stops only the one currently
     * held in mBackgroundThread. The handler is built and published to M2Camera2 under the same
     * class lock that stopBackgroundThread takes.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        synchronized (CameraHandler.class) {
            mBackgroundHandler = new BackGroundHandler(mBackgroundThread.getLooper());
            M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
        }
    }

    /**
     * quitSafely lets messages that are already due run before the looper exits, and join waits
     * for that, so pending stop-recorder work finishes first. Leftover delayed messages are then
     * removed, and M2Camera2 is given null for both the thread and the handler.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            synchronized (CameraHandler.class) {
                mBackgroundHandler.removeCallbacksAndMessages(null);
                mBackgroundHandler = null;
                M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Model numbers follow the inline labels: 0 night, 1 panorama, 2 photo, 3 video, 4 and 6
     * time-lapse, 5 time-lapse with tracking, 7 slow motion. An unlisted number skips every branch
     * but still runs the size update at the end.
     */
    public void switchModel(int shootingModel) {
        Log.d(TAG, "switchModel: shootingModel = " + shootingModel + " , " + Atom2Account.getInstance().userInfo.currentShootingModel);
        M2Camera2.getInstance().setShowShutter(false);
        setObjectTrackStatus(false);
        // Every switch starts with the shutter display hidden, tracking off and night-scene mode
        // left, which restores the ordinary ISO and exposure; the branch then re-enables what its
        // model needs.
        setNightSceneStatus(false);
        switch (shootingModel) {
            case 0:     //夜景
                // initPictureModel runs first, then the night-scene exposure and maximum ISO are
                // applied on top of it; every detector stays off in this model.
                initPictureModel();
                setNightSceneStatus(true);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            case 1:     //全景拍摄
                initPanoramaModel();

                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            case 2:     //拍照
                // Photo is the only model that turns the shutter display back on.
                setSimplePoseDetectStatus(true);
                setFaceDetectStatus(true);
                M2Camera2.getInstance().setShowShutter(true);
                initPictureModel();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                        // Object detection and tracking both depend on openObjTrack_right, while
                        // gestures have their own setting.
                        setObjectsDetectStatus(true);
                        setObjectTrackStatus(true);
                }
                if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                    setGesturesStatus(true);
                }
                break;
            case 3:     //视频
                setSimplePoseDetectStatus(true);
                setFaceDetectStatus(true);
                // The argument lets the fps setup see model 7, but initVideoModel chooses between
                // the slow-motion and normal video helpers from the stored currentShootingModel.
                initVideoModel(shootingModel);
                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                    setObjectsDetectStatus(true);
                    setObjectTrackStatus(true);
                }
                if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                    setGesturesStatus(true);
                }
                break;
            case 4:     //延时
            // Models 4 and 6 share setup and, unlike 5, never enable object tracking.
            case 6:
                initDelayModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            case 5:     //延时（可目标跟踪）
                initDelayModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                    setObjectsDetectStatus(true);
                    setObjectTrackStatus(true);
                }
                setGesturesStatus(false);
                break;
            case 7:     //慢动作
                initVideoModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
        }
        // video_picture_mode was just set by the branch's init method (true for video and
        // time-lapse, false for picture and panorama), so this picks the matching size for
        // CameraUtils. For an unlisted model the earlier value decides.
        if (Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode) {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuVideoUtils.getInstance().getVideoSize());
        } else {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuPictureUtils.getInstance().getPictureSize());
        }
    }

    /**
     * Focus mode follows the same rule in all four init methods: focusing_mode 2 selects camera
     * focus mode 1, and any other value selects 3. The session is then marked as video and the
     * chosen helper reformats its resolution from a null text.
     */
    private void initVideoModel(int shootingModel) {
        initSlowMotionVideoConfiguration(shootingModel == 7, false, shootingModel);
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(1);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(3);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode = true;
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 7) {
            if (slowHelper != null) {
                slowHelper.formatResolution(null);
            }
        } else {
            if (videoHelper != null) {
                videoHelper.formatResolution(null);
            }
        }
    }

    /**
     * Sets the same focus mode and video flag as initVideoModel, but the delay helper resets its
     * save resolution instead of reformatting.
     */
    private void initDelayModel(int shootingModel) {
        initSlowMotionVideoConfiguration(shootingModel == 7, false, shootingModel);
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(1);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(3);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode = true;
        if (delayHelper != null) {
            delayHelper.resetSaveResolution();
        }
    }

    /**
     * Panorama counts as a picture mode here, so video_picture_mode becomes false and switchModel
     * applies the picture size.
     */
    private void initPanoramaModel() {
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(1);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(3);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode = false;
        Log.d(TAG, "initPanoramaModel: panoramicHelper = " + panoramicHelper);
        if (panoramicHelper != null) {
            panoramicHelper.formatResolution(null);
        }
    }

    private void initPictureModel() {
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(1);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(3);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode = false;
        if (photoHelper != null) {
            photoHelper.formatResolution(null);
        }
    }

    /**
     * Acts only when both a camera device and a preview session exist. The close listener replaces
     * any pending restart with one 200 ms later. The main path closes the session and camera,
     * clears the GL surface and queues a restart 1200 ms out. Whichever RESTART_PREVIEW arrives
     * first runs CameraHandler's restart, which removes the other.
     */
    private void restartCamera2Preview() {
        if (M2Camera2.getInstance().getmCameraDevice() != null &&
                M2Camera2.getInstance().getmPreviewSession() != null) {
            M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    cameraHandler.removeMessages(RESTART_PREVIEW);
                    cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
                }
            });
            if (M2Camera2.getInstance().getmPreviewSession() == null) {
                cameraHandler.removeMessages(RESTART_PREVIEW);
                cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            } else {
                M2Camera2.getInstance().closePreviewSession();
                M2Camera2.getInstance().closeCamera();
                mGLSurfaceView.clearDraw(true);
                cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);
            }
        }
    }

    /**
     * Object detection is switched off before the camera closes. At the end it is switched back on
     * only for models 2, 3 and 5 with the tracking setting on; tracking itself is not re-enabled
     * here.
     */
    public void switchCamera() {
        setObjectsDetectStatus(false);
        M2Camera2.getInstance().closePreviewSession();
        M2Camera2.getInstance().closeCamera();
        mGLSurfaceView.clearDraw(true);
        // The new side is the opposite of the stored camera id: id 1 (front) gives the rear
        // camera, and any other id gives the front camera.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            isFrontCamera = false;
        } else {
            isFrontCamera = true;
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.setDetectFace(isFrontCamera);
        }
        if (objectDetectHelper != null) {
            objectDetectHelper.setDetectFace(isFrontCamera);
        }
        // Account state and the resolution list are rebuilt, and the surface resized for the
        // current model, before the renderer is asked to start the new camera. Any extra camera is
        // dropped on every switch.
        Atom2Account.getInstance().userInfo.resetCameraDirection(isFrontCamera);
        Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
        Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(BrilevexApp.getCurrentActivity());
        changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
        mGLSurfaceView.getCameraRender().sendStartCamera(true);

        // The frame threads learn the new side only after the camera start has been requested.
        PreviewThread.getInstance().setFrontCamera(isFrontCamera);
        NCNNThread.getInstance().setFrontCamera(isFrontCamera);
        GestureThread.getInstance().setFrontCamera(isFrontCamera);

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2
                || Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            // Pose and face detection come back only for photo and video.
            setSimplePoseDetectStatus(true);
            setFaceDetectStatus(true);
        }
        if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3
                    || Atom2Account.getInstance().userInfo.currentShootingModel == 2
                    || Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
                setObjectsDetectStatus(true);
            }
        }
    }

    /**
     * Does nothing at all on the front camera, and isExtraCamera is left unchanged there too. On
     * the rear camera it closes the current camera, then either selects the given extra camera id
     * and stores minusScale for it, or returns to the normal rear camera. It then rebuilds
     * resolutions and restarts through the renderer. Unlike switchCamera it neither clears nor
     * resizes the GL surface.
     */
    public void switchExtraCamera(boolean extraCamera, int cameraId, float minusScale) {
        if (!isFrontCamera) {
            M2Camera2.getInstance().closePreviewSession();
            M2Camera2.getInstance().closeCamera();
            if (extraCamera) {
                Atom2Account.getInstance().userInfo.resetExtraCamera(mContext, cameraId);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(true);
                Atom2Account.getInstance().userInfo.camera2Parameters.setExtraCameraMinusScale(minusScale);
            } else {
                Atom2Account.getInstance().userInfo.resetCameraDirection(false);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
            }
            isExtraCamera = extraCamera;
            Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(BrilevexApp.getCurrentActivity());
            mGLSurfaceView.getCameraRender().sendStartCamera(true);
        }
    }

    /**
     * Forwarded only to the YUV encoder.
     */
    public void setMinusScale(float minusScale) {
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setMinusScale(minusScale);
        }
    }

    public void selfileMirror() {
        Log.d(TAG, "selfileMirror: isFrontCamera = " + isFrontCamera);
        if (isFrontCamera) {
            if (mGLSurfaceView != null) {
            }
        }
    }

    /**
     * Models 3 and 7 use the video size, and every other model uses the picture size; the chosen
     * size goes to the GL view along with mControlView.
     */
    public void setAnamorphicLens() {
        Log.d(TAG, "setAnamorphicLens: openAnamorphicLens = " + Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        boolean isVideoSize = false;
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
            case 7:
                isVideoSize = true;
                break;
        }
        CameraSize cameraSize;
        if (isVideoSize) {
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        } else {
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
        }
        Log.d(TAG, "setAnamorphicLens: isVideoSize = " + isVideoSize + " , cameraSize = " + cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
    }

    /**
     * 关闭目标跟踪界面
     */
    public void closeTrackObject() {
        if (mControlView != null) {
            mControlView.autoCloseTrackObject();
        }
    }

    public void initObjectTrack(boolean initObjTrack) {
        if (initObjTrack) {
            if (objectTrackHelper != null) {
            }
        } else {
            // Clearing the pixel reader uses one shared PreviewThread slot that every detector's
            // disable path also clears, so any disable call leaves it empty, whichever detector
            // set it.
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (objectTrackHelper != null) {
                objectTrackHelper.stopTracker();
            }
        }
    }

    public void initGestures(boolean initGesture) {
        if (initGesture) {
            if (gesturesHelper != null) {
                // Enabling creates the gesture detector; disabling clears the shared pixel reader
                // and stops it.
                gesturesHelper.createGesturesDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (gesturesHelper != null) {
                gesturesHelper.stopGesturesDetection();
            }
        }
    }

    public void initObjectsDetect(boolean initObjDetect) {
        if (initObjDetect) {
            if (objectDetectHelper != null) {
                // Object detection and face detection use parallel create and stop calls on their
                // own helpers.
                objectDetectHelper.createObjectDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (objectDetectHelper != null) {
                objectDetectHelper.stopObjectDetection();
            }
        }
    }

    public void initFaceDetect(boolean initFaceDetect) {
        if (initFaceDetect) {
            if (faceDetectHelper != null) {
                faceDetectHelper.createObjectDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (faceDetectHelper != null) {
                faceDetectHelper.stopObjectDetection();
            }
        }
    }

    public void initSimplePoseDetect(boolean initSimplePoseDetect) {
        if (initSimplePoseDetect) {
            if (simplePoseHelper != null) {
                // Pose detection follows the same create/stop pattern as the other detectors.
                simplePoseHelper.createSimplePoseDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (simplePoseHelper != null) {
                simplePoseHelper.stopSimplePoseDetection();
            }
        }
    }

    /**
     * Shows or hides the tracking rectangle, then starts or stops the tracker and the shared NCNN
     * thread. Face, pose and object detection use the same thread, so a false here stops it for
     * them too until another call passes true. switchModel makes its enabling calls after its
     * disabling ones, so the thread ends up running whenever the model enables one of them.
     */
    public void setObjectTrackStatus(boolean isStart) {
        mControlView.showObjectRect(isStart);
        initObjectTrack(isStart);
        setNCNNThreadStatus(isStart);
    }

    public void setGesturesStatus(boolean isStart) {
        initGestures(isStart);
        setGestureThreadStatus(isStart);
    }

    public void setObjectsDetectStatus(boolean isStart) {
        // Old boxes are cleared and the overlay flag set before the detector changes state.
        mControlView.clearObjectDetectRect();
        mControlView.setDrawObjectDetectInfos(isStart);
        initObjectsDetect(isStart);
        setNCNNThreadStatus(isStart);
    }

    public void setFaceDetectStatus(boolean isStart) {
        initFaceDetect(isStart);
        setNCNNThreadStatus(isStart);
    }

    public void setSimplePoseDetectStatus(boolean isStart) {
        initSimplePoseDetect(isStart);
        setNCNNThreadStatus(isStart);
    }

    /**
     * On: exposure time becomes the night-scene value, AE is locked, and ISO is fixed at the
     * camera maximum. Off: with ordinary auto ISO, auto ISO seeded with the minimum value is
     * restored only if the camera is not already in auto; that is the same call setISO makes for
     * 0. With manual ISO, the stored ordinary exposure time and ISO are restored.
     */
    private void setNightSceneStatus(boolean isStart) {
        if (isStart) {
            int max_isoValue = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
            long nightSceneExposure = Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(nightSceneExposure);
            M2Camera2.getInstance().setAEModeLock(true, true);
            M2Camera2.getInstance().setISOMode(max_isoValue, false, true);
        } else {
            if (Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso) {
                if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                    int min_isoValue = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                    M2Camera2.getInstance().setISOMode(min_isoValue, true, true);
                }
            } else {
                int ordinaryIso = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso;
                long ordinaryExposureTime = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime;
                Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(ordinaryExposureTime);
                M2Camera2.getInstance().setISOMode(ordinaryIso, false, true);
            }
        }
    }

    /**
     * Starting re-runs initTracker and re-applies the NCNN filter on the renderer on every call,
     * even when another detector already started the thread. Stopping only stops the preview.
     */
    private void setNCNNThreadStatus(boolean isStart) {
        if (isStart) {
            NCNNThread.getInstance().startPreview();
            NCNNThread.getInstance().initTracker();
            if (mGLSurfaceView != null) {
                if (mGLSurfaceView.getCameraRender() != null) {
                    mGLSurfaceView.getCameraRender().setNCNNFilter();
                }
            }
        } else {
            NCNNThread.getInstance().stopPreview();
        }
    }

    /**
     * Same pattern as setNCNNThreadStatus, for the separate gesture thread.
     */
    private void setGestureThreadStatus(boolean isStart) {
        if (isStart) {
            GestureThread.getInstance().startPreview();
            GestureThread.getInstance().initTracker();
            if (mGLSurfaceView != null) {
                if (mGLSurfaceView.getCameraRender() != null) {
                    mGLSurfaceView.getCameraRender().setNCNNFilter();
                }
            }
        } else {
            GestureThread.getInstance().stopPreview();
        }
    }

    /**
     * Values 0, 1 and 2 each send 0 to both M2Camera2 and camera2Parameters, and any other value
     * sends nothing to either. The raw value is always stored in flashMode and in
     * cameraParameter.flash_mode.
     */
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        if (this.flashMode == 1) {
            M2Camera2.getInstance().setFlashMode(0);
        } else if (this.flashMode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        } else if (this.flashMode == 0) {
            M2Camera2.getInstance().setFlashMode(0);
        }
        if (this.flashMode == 1) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        } else if (this.flashMode == 2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        } else if (this.flashMode == 0) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.flash_mode = this.flashMode;
    }

    /**
     * The boolean overload passes 2 for true and 0 for false to M2Camera2.setFlash and stores
     * nothing in the account.
     */
    public void setFlashMode(boolean open) {
        if (open) {
            M2Camera2.getInstance().setFlash(2);
        } else {
            M2Camera2.getInstance().setFlash(0);
        }
    }

    /**
     * Resets zoom and focal length to 0 on each call, then builds the exposure list only when it
     * exists and is still empty, so a null list or one that already has entries is left alone. It
     * returns early, leaving the list empty, when the minimum and maximum exposure are equal.
     */
    protected void initExposureTime() {
        Atom2Account.getInstance().userInfo.camera2Parameters.setCameraZoom(0.0f);
        Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0.0f);

        exposureTimeList = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_timeList();
        if (exposureTimeList != null && exposureTimeList.size() <= 0) {
            long min_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
            long max_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_time();

            if (min_exposure_time == max_exposure_time) {
                return;
            }

            // keep only the preset exposure times the camera supports
            int[] exposuretime_values = mContext.getResources().getIntArray(R.array.atom2_exposuretime_values);
            // Each resource value is multiplied by 1000 before it is compared with the nanosecond
            // limits; for example 500 becomes 500,000 and is kept when it lies between the
            // camera's minimum and maximum. Walking from the last entry to the first stores the
            // kept values in reverse resource order.
            for (int i = exposuretime_values.length - 1; i >= 0; i--) {
                if (exposuretime_values[i] * 1000 <= max_exposure_time && exposuretime_values[i] * 1000 >= min_exposure_time)
                    exposureTimeList.add(exposuretime_values[i] * 1000);
            }
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_timeList(exposureTimeList);
        }
    }

    /**
     * For models 1 and 2 the stored index picks an aspect text: 0 gives "full", 1 gives "16:9", 2
     * gives "4:3", and any other value gives "4:5". Models 3 to 6 pass the stored video resolution
     * text to the video or delay helper. Model 0 and unlisted models change nothing.
     */
    public void changeSurfaceSize(int model) {
        switch (model) {
            case 1:
                CameraSize cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                int panoramaResolution = Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution;
                if (panoramaResolution == 0) {
                    panoramicHelper.formatResolution("full");
                } else if (panoramaResolution == 1) {
                    panoramicHelper.formatResolution("16:9");
                } else if (panoramaResolution == 2) {
                    panoramicHelper.formatResolution("4:3");
                } else {
                    panoramicHelper.formatResolution("4:5");
                }
                break;
            case 2:
                int pictureSize = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize;
                if (pictureSize == 0) {
                    photoHelper.formatResolution("full");
                } else if (pictureSize == 1) {
                    photoHelper.formatResolution("16:9");
                } else if (pictureSize == 2) {
                    photoHelper.formatResolution("4:3");
                } else {
                    photoHelper.formatResolution("4:5");
                }
                break;
            case 3:
                String videoResulution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
                videoHelper.formatResolution(videoResulution);
                break;
            case 4:
            case 5:
            case 6:
                BottomMenuVideoUtils.getInstance().getVideoSize();
                videoResulution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
                delayHelper.formatResolution(videoResulution);
                break;
            case 7:
                // Slow motion prefers the selected high-speed size whenever the camera lists any;
                // for example a 1280x720 high-speed size replaces the menu video size. The preview
                // is then resized directly rather than through a helper.
                CameraSize cameraSize1 = BottomMenuVideoUtils.getInstance().getVideoSize();
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (highVideoSize != null) {
                        cameraSize1 = new CameraSize(highVideoSize.getWidth(), highVideoSize.getHeight(), null);
                    }
                }
                if (cameraSize1 != null) {
                    mGLSurfaceView.setPreviewSize(cameraSize1, mControlView);
                }
                break;
        }
    }

    public void initSlowMotionVideoConfiguration(boolean isSlowMotionVideo, boolean isDestroy, int shootingModel) {
        Log.d(TAG, "initSlowMotionVideoConfiguration: isSlowMotionVideo = " + isSlowMotionVideo + " , isDestroy = " + isDestroy + " , shootingModel = " + shootingModel);
        // The capture rate is reset to -1 first, so a real rate stays set only for slow motion
        // with at least one high-speed range.
        Atom2Account.getInstance().userInfo.camera2Parameters.setCaptureRate(-1);
        if (isSlowMotionVideo) {
            ArrayList<int[]> fpsHighRanges = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsHighRanges();
            // Needs at least one high-speed range; with none, the fps range is left as it
            // was. The upper bound of the first range becomes the capture rate, e.g. {120, 240}
            // gives 240.
            if (fpsHighRanges.size() > 0) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsHighRanges.get(0));
                Atom2Account.getInstance().userInfo.camera2Parameters.setCaptureRate(fpsHighRanges.get(0)[1]);
            }
        } else {
            ArrayList<int[]> fpsRanges = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRanges();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            // Rates above 30, and exactly 24, are pinned to a fixed range; for example 60 gives
            // {60, 60}. Other rates take the first listed range only when the camera lists more
            // than one; otherwise the previous range stays.
            if (videoSize.getConfigVideoFps() > 30) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()});
            } else if (videoSize.getConfigVideoFps() == 24) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()});
            } else if (fpsRanges.size() > 1) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsRanges.get(0));
            }
        }
        boolean beautyFilter = CameraUtils.getInstance().isBeautyFilter();
        boolean delayModel = false;
        // The delay flag is true only for models 4 and 5; model 6, and any call with isDestroy
        // true, pass false.
        if (shootingModel == 4 || shootingModel == 5) {
            delayModel = true;
        }
        if (isDestroy) {
            Atom2Account.getInstance().userInfo.camera2Parameters.resetVideoSizes(isSlowMotionVideo, false, beautyFilter);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.resetVideoSizes(isSlowMotionVideo, delayModel, beautyFilter);
        }
        // The final range is read back only for the log line.
        int[] s = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
        Log.d(TAG, "initSlowMotionVideoConfiguration: --- " + s[0] + " , " + s[1]);
    }

    /**
     * Works as a shutter toggle for the current model: the photo and night models take a picture,
     * and the recording models stop when recording and start when ready. It returns false only
     * when a start fails, through an encoder exception or a recorder start that returns false.
     * Stops, pictures, other recorder states and models without a case return true.
     */
    public boolean start() {
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 0:
                nightSceneHelper.takeNightScenePicture();
                break;
            case 2:
                photoHelper.takePicture();
                break;
            case 3:
                // With the wide-angle agility track on, video goes through the YUV encoder instead
                // of VideoHelper, and in this path the face and pose pushes and auto-tracking are
                // not toggled.
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {/*开启广角轨迹,保存串流数据*/
                    if (yuvEncodeHelper.isRecoding()) {
                        yuvEncodeHelper.stopEncode();
                    } else {
                        try {
                            yuvEncodeHelper.prepareEncode();
                            yuvEncodeHelper.startEncode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                } else {
                    if (videoHelper.getRecorderStatus() == VideoHelper.is_Recordering_Statu) {
                        // Stopping turns off the face and pose data pushes and closes
                        // auto-tracking on the control view before reporting success.
                        videoHelper.stopRecorder(true);
                        FaceDetectInfoVideo.getInstance().setCanPushFaceVideo(false);
                        SimplePoseInfoVideo.getInstance().setCanPushSimpleVideo(false);
                        if (mControlView != null) {
                            mControlView.autoCloseTrackObject();
                        }
                        return true;
                    } else if (videoHelper.getRecorderStatus() == VideoHelper.is_Init_Recorder_Statu) {
                        boolean video = videoHelper.startRecorder();
                        if (video) {
                            // The face and pose pushes take the NCNN thread's current rotation and
                            // are enabled only if the recorder actually started.
                            FaceDetectInfoVideo.getInstance().setVideoDegrees(NCNNThread.getInstance().getCurrentDegrees());
                            FaceDetectInfoVideo.getInstance().setCanPushFaceVideo(true);
                            SimplePoseInfoVideo.getInstance().setVideoDegrees(NCNNThread.getInstance().getCurrentDegrees());
                            SimplePoseInfoVideo.getInstance().setCanPushSimpleVideo(true);
                            if (mControlView != null) {
                                mControlView.autoTrackObject();
                            }
                        }
                        return video;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                // From API 26 (Android O), time-lapse uses the YUV delay encoder; older devices
                // fall back to DelayHelper's recorder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (yuvDelayHelper.isRecoding()) {
                        yuvDelayHelper.stopEncode();
                    } else {
                        try {
                            yuvDelayHelper.prepareEncode();
                            yuvDelayHelper.startEncode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                } else {
                    if (delayHelper.getRecorderStatus() == DelayHelper.is_Recordering_Statu) {/*正在录像*/
                        delayHelper.stopRecorder(true, true);
                        return true;
                    } else if (delayHelper.getRecorderStatus() == DelayHelper.is_Init_Recorder_Statu) {/*初始化完成，还没有开始录像*/
                        return delayHelper.startRecorder();
                    }
                }
                break;
            case 7:
                if (slowHelper.getRecorderStatus() == SlowHelper.is_Recordering_Statu) {
                    slowHelper.stopRecorder(true);
                } else if (slowHelper.getRecorderStatus() == SlowHelper.is_Init_Recorder_Statu) {
                    return slowHelper.startRecorder();
                }
                break;
        }
        return true;
    }

    /**
     * Follows the same branches as start, so it reports on whichever recorder start would toggle.
     * Any state other than recording or ready, and any model without a recorder, gives false.
     */
    public boolean isRecorder() {
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    return yuvEncodeHelper.isRecoding();
                } else {
                    if (videoHelper.getRecorderStatus() == VideoHelper.is_Recordering_Statu) {
                        return true;
                    } else if (videoHelper.getRecorderStatus() == VideoHelper.is_Init_Recorder_Statu) {
                        return false;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return yuvDelayHelper.isRecoding();
                } else {
                    if (delayHelper.getRecorderStatus() == DelayHelper.is_Recordering_Statu) {
                        return true;
                    } else if (delayHelper.getRecorderStatus() == DelayHelper.is_Init_Recorder_Statu) {
                        return false;
                    }
                }
                break;
            case 7:
                if (slowHelper.getRecorderStatus() == SlowHelper.is_Recordering_Statu) {
                    return true;
                } else if (slowHelper.getRecorderStatus() == SlowHelper.is_Init_Recorder_Statu) {
                    return false;
                }
                break;
        }
        return false;
    }

    public void setParameter1(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        // The text is forwarded as a resolution only in video (3) and slow motion (7); other
        // models ignore it.
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                if (videoHelper != null) {
                    videoHelper.formatResolution(text);
                }
                break;
            case 7:
                if (slowHelper != null) {
                    slowHelper.formatResolution(text);
                }
                break;
        }
    }

    public void setParameter2(String text) {
        Log.d(TAG, "setParameter2: text = " + text);
        // Photo mode ignores the text and reformats from null, while panorama forwards the text.
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 2:
                if (photoHelper != null) {
                    photoHelper.formatResolution(null);
                }
                break;
            case 1:
                if (panoramicHelper != null) {
                    panoramicHelper.formatResolution(text);
                }
                break;
        }
    }

    public void setParameter3(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        // All three time-lapse models forward the text to the same delay helper.
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 4:
                if (delayHelper != null) {
                    delayHelper.formatResolution(text);
                }
                break;
            case 5:
                if (delayHelper != null) {
                    delayHelper.formatResolution(text);
                }
                break;
            case 6:
                if (delayHelper != null) {
                    delayHelper.formatResolution(text);
                }
                break;
        }
    }

    public void setParameter4(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        // Only photo mode uses this text.
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 2:
                if (photoHelper != null) {
                    photoHelper.formatResolution(text);
                }
                break;
        }
    }

    public void setCameraZoom(float zoom) {
        // Zoom goes through CameraUtils rather than directly to M2Camera2.
        CameraUtils.getInstance().setCameraZoom(zoom);
    }

    public void setCameraFocalLength(float focalLength) {
        float max_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setCameraFocalLength: maxFocal_Length = " + max_focal_length);
        Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        // Clamps to the range from 0 to the maximum focal length before applying; with a maximum
        // of 10, -1 becomes 0 and 12 becomes 10.
        if (focalLength < 0f) {
            focalLength = 0;
        }
        if (focalLength > max_focal_length) {
            focalLength = max_focal_length;
        }
        M2Camera2.getInstance().setFocalLength(focalLength, true, null);
    }

    public void setISO(String iso) {
        // Empty text is ignored. Text that is not an integer counts as 0, and 0 switches to auto
        // ISO seeded with the minimum value. Other values are clamped to the camera range and
        // applied in manual mode; for example, with a range of 100 to 3200, "50" becomes 100 and
        // "6400" becomes 3200.
        if (TextUtils.isEmpty(iso)) {
            Log.e(TAG, "setISO: value = " + iso);
            return;
        }
        int isotemp;
        try {
            isotemp = Integer.valueOf(iso);
        } catch (Exception e) {
            e.printStackTrace();
            isotemp = 0;
        }
        int min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
        int max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
        Log.d(TAG, "setISO: min = " + min + " , max = " + max + " , value = " + iso);
        if (isotemp == 0) {
            int minIso = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
            M2Camera2.getInstance().setISOMode(minIso, true, true);
        } else {
            if (isotemp < min) {
                isotemp = min;
            } else if (isotemp > max) {
                isotemp = max;
            }
            Log.d(TAG, "setISO: iso = " + isotemp);
            M2Camera2.getInstance().setISOMode(isotemp, false, true);
        }
    }

    public void setExposureTime(String exposureTime) {
        // Returns without change on empty text, a missing context, or a camera whose exposure
        // range is a single value.
        if (TextUtils.isEmpty(exposureTime)) {
            Log.e(TAG, "setExposureTime: value = " + exposureTime);
            return;
        }

        if (mContext == null) {
            Log.e(TAG, "setExposureTime: mContext = null.");
            return;
        }
        long min_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
        long max_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_time();
        Log.d(TAG, "setExposureTime: min = " + min_exposure_time + " , max = " + max_exposure_time);
        if (min_exposure_time == max_exposure_time) {
            Log.e(TAG, "setExposureTime: min = " + min_exposure_time + " , max = " + max_exposure_time);
            return;
        }

        // "AUTO" gives 0. A label that matches an entry gives that entry's value (microseconds)
        // times 1000, and the last match wins. Any other text is read as whole seconds and converted to
        // nanoseconds, e.g. "2" gives 2,000,000,000. Unparseable text gives 0.
        long sd;
        if (exposureTime.equals("AUTO")) {
            sd = 0L;
        } else {
            String[] expouretime_entries = mContext.getResources().getStringArray(R.array.atom2_exposuretime_entrise);
            int[] exposuretime_values = mContext.getResources().getIntArray(R.array.atom2_exposuretime_values);
            sd = -1L;
            for (int i = 0; i < expouretime_entries.length; i++) {
                if (exposureTime.equals(expouretime_entries[i])) {
                    sd = exposuretime_values[i] * 1000L;
                }
            }
        }
        if (sd == -1L) {
            try {
                sd = Long.valueOf(exposureTime) * 1000000000L;
            } catch (Exception e) {
                e.printStackTrace();
                sd = 0L;
            }
        }
        // 0 means auto: it makes the same auto ISO call as setISO with the minimum value instead
        // of setting a time. Otherwise the time is clamped to the range; for example 30 s against
        // a 1 s maximum becomes 1,000,000,000. It is also remembered as the AE-lock time when AE
        // lock is on.
        if (sd == 0L) {
            int min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
            M2Camera2.getInstance().setISOMode(min, true, true);
        } else {
            if (sd < min_exposure_time) {
                sd = min_exposure_time;
            } else if (sd > max_exposure_time) {
                sd = max_exposure_time;
            }
            if (Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
                Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = sd;
            }
            M2Camera2.getInstance().setExposure_time(sd, true, null);
        }
    }

    public void setCompensation(String compensation) {
        if (TextUtils.isEmpty(compensation)) {
            Log.e(TAG, "setCompensation: value = " + compensation);
            return;
        }
        int min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_compensation();
        int max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        Log.d(TAG, "setCompensation: min = " + min + " , max = " + max);
        // Requires a range that includes 0 and is not a single value.
        if (max < 0 || min > 0 || max == min) {
            Log.e(TAG, "setCompensation: max = " + max + ", min = " + min);
            return;
        }

        int clampedValue = 0;
        float parsedValue = 0;
        try {
            parsedValue = Float.valueOf(compensation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "setCompensation: parsedValue = " + parsedValue);

        // The parsed float is truncated toward zero and then clamped, so "1.7" gives 1 and "-2.5"
        // gives -2; unparseable text has left parsedValue at 0.
        clampedValue = (int) parsedValue;
        if (clampedValue > max) {
            clampedValue = max;
        }
        if (clampedValue < min) {
            clampedValue = min;
        }
        M2Camera2.getInstance().setCompensation(clampedValue);
    }

    public void setWhiteBalance(String whiteBalance) {
        if (TextUtils.isEmpty(whiteBalance)) {
            Log.e(TAG, "setCompensation: value = " + whiteBalance);
            return;
        }
        // Indexes 0 to 4 map to auto, incandescent, fluorescent, daylight and cloudy daylight.
        // Unparseable text falls back to 0 (auto), and any other number changes nothing.
        int index = 0;
        try {
            index = Integer.valueOf(whiteBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (index == 0) {
            M2Camera2.getInstance().setWhiteBalance(CameraMetadata.CONTROL_AWB_MODE_AUTO);
        } else if (index == 1) {
            M2Camera2.getInstance().setWhiteBalance(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT);
        } else if (index == 2) {
            M2Camera2.getInstance().setWhiteBalance(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT);
        } else if (index == 3) {
            M2Camera2.getInstance().setWhiteBalance(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
        } else if (index == 4) {
            M2Camera2.getInstance().setWhiteBalance(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        }
    }

    public void setFocusAndMeteringArea(float x, float y, boolean isClick) {
        // Focus and metering go only through the light-field helper, whatever the current model.
        if (lightFieldHelper != null) {
            lightFieldHelper.setFocusAndMeteringArea(x, y, isClick);
        }
    }

    public void addBeauty(int index) {
        if (beautyHelper != null) {
            beautyHelper.setBeautyIndex(index);
        }
    }

    public void adjustBeauty(int index) {
        if (beautyHelper != null) {
            beautyHelper.adjustBeauty(index);
        }
    }

    public void changeFilter(int index) {
        if (filterHelper != null) {
            filterHelper.changeFilter(index);
        }
    }

    public void adjustFilter(int index) {
        if (filterHelper != null) {
            filterHelper.adjustFilter(index);
        }
    }

    public boolean canAdjustFilter() {
        if (filterHelper != null) {
            return filterHelper.canAdjustFilter();
        }
        return false;
    }

    /**
     * Calls FilterHelper's static check, but still returns false when no helper instance exists.
     */
    public boolean canAdjustFilter(int adjustFilterIndex) {
        if (filterHelper != null) {
            return FilterHelper.canAdjustFilter(adjustFilterIndex);
        }
        return false;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        Log.d(TAG, "setBeautyFilter: beautyFilter = " + beautyFilter);
        // Needs a view with a current filter type; otherwise it returns before changing any state,
        // including isBeautyFilter.
        if (mGLSurfaceView == null) {
            Log.e(TAG, "setBeautyFilter: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        if (mGLSurfaceView.getCurrentFilterType() == null) {
            Log.e(TAG, "setBeautyFilter: getCurrentFilterType = null");
            return;
        }

        Log.d(TAG, "setBeautyFilter: isBeautyFilter = " + isBeautyFilter + " , beautyFilter = " + beautyFilter);
        if (isBeautyFilter == beautyFilter) {
            return;
        }
        // Turning beauty off while specular mode is on adds the edge-detection filter instead of
        // removing the beauty filter; otherwise the beauty filter is removed. The new state is
        // kept both here and in beauty_mode.
        if (!beautyFilter) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.specular_mode) {
                mGLSurfaceView.getCameraRender().addFilter(FilterType.EDGEDETECTION);
            } else {
                mGLSurfaceView.removeFilter(FilterType.MAGICBEAUTY);
            }
        } else {
            mGLSurfaceView.onFilterChanged(FilterType.MAGICBEAUTY);
        }
        isBeautyFilter = beautyFilter;
        Atom2Account.getInstance().userInfo.cameraParameter.beauty_mode = beautyFilter;
    }

    /**
     * 添加或移除镜面反射滤镜
     */
    public void setEdgeDetectionFilter(boolean edgeDetection) {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "setEdgeDetectionFilter: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        if (edgeDetection) {
            mGLSurfaceView.onFilterChanged(FilterType.EDGEDETECTION);
        } else {
            mGLSurfaceView.removeFilter(FilterType.EDGEDETECTION);
        }
        // This saved flag is what setBeautyFilter checks when beauty is turned off.
        Atom2Account.getInstance().userInfo.cameraParameter.specular_mode = edgeDetection;
    }

    public void takePointPicture() {
        // Takes effect only while setBitmapCallBack(true, ...) is active; the next frame given to
        // the pixel reader is captured and the flag is reset.
        isTakePointPicture = true;
    }

    /**
     * Both paths need a view with a renderer. Opening raises the preview thread's frame scale to
     * 0.1, installs a one-shot frame reader, and starts the renderer's preview thread before
     * tracking begins. Closing resets the request flag, restores SCALE_P, removes the reader, and
     * stops tracking before the preview thread.
     */
    public void setBitmapCallBack(boolean open, OnCameraHelperListener listener) {
        Log.e(TAG, "setBitmapCallBack: isStart =" + open);
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "setBitmapCallBack: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        if (open) {
            PreviewThread.getInstance().setFrameScale(.1f);
            PreviewThread.getInstance().setOnTimeLapseListener(new PreviewThread.OnTimeLapseListener() {
                @Override
                public void onPixelReader(IntBuffer ib, int sw, int sh) {
                    if (isTakePointPicture) {
                        Log.d(TAG, "onPixelReader:  ---------- ");
                        Bitmap bitmap = null;
                        // The buffer is rewound so copyPixelsFromBuffer reads from the start; the
                        // bitmap is sw by sh in ARGB_8888, one int per pixel, so the buffer must
                        // hold at least sw times sh ints.
                        ib.position(0);
                        bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(ib);
                        if (listener != null) {
                            listener.onPreviewThread(bitmap);
                        }
                        isTakePointPicture = false;
                    }
                }
            });
            mGLSurfaceView.getCameraRender().startPreviewThread();
            PreviewThread.getInstance().startTracking();
        } else {
            isTakePointPicture = false;
            PreviewThread.getInstance().setFrameScale(SCALE_P);
            PreviewThread.getInstance().setOnTimeLapseListener(null);
            PreviewThread.getInstance().stopTracking();
            mGLSurfaceView.getCameraRender().stopPreviewThread();
        }
    }

    public void setTakeTimeOut(boolean takeTimeOut) {
        // Forwarded only to the night-scene helper.
        if (nightSceneHelper != null) {
            nightSceneHelper.setTakeTimeOut(takeTimeOut);
        }
    }

    public void setYuvEncodeStatus(boolean isStart) {
    }

    /**
     * Runs on the CameraBackground thread. A RESTART_PREVIEW message carrying a StopRecorder in
     * obj finishes that stop on M2Camera2 with the stored helper listener; a null obj is ignored,
     * and a wrong obj type or any other failure is caught and printed.
     */
    private class BackGroundHandler extends Handler {
        BackGroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESTART_PREVIEW:
                    try {
                        M2Camera2.StopRecorder stopRecorder = (M2Camera2.StopRecorder) msg.obj;
                        if (stopRecorder != null) {
                            M2Camera2.getInstance().continueStopRecorder(
                                    stopRecorder.isCaptureFailed(),
                                    stopRecorder.isSave(),
                                    stopRecorder.getErrorTag(),
                                    stopRecorder.getVideoPath(),
                                    onHelperListener
                            );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Holds CameraHelper only weakly, so queued delayed restarts do not keep it reachable; once
     * the helper has been collected, incoming messages are dropped.
     */
    public static class CameraHandler extends Handler {
        private WeakReference<CameraHelper> cameraHelperWeakReference;

        public CameraHandler(CameraHelper obj) {
            cameraHelperWeakReference = new WeakReference<>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraHelper helper = cameraHelperWeakReference.get();
            if (helper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case RESTART_PREVIEW:
                    // Removing the queued restarts first merges the two that restartCamera2Preview
                    // can queue (the close listener and the 1200 ms timer) into this one. Clearing
                    // the close listener stops a later session close from queuing another restart.
                    helper.cameraHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    helper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    helper.mGLSurfaceView.getCameraRender().sendStartCamera(true);   //重开相机
                    break;
            }
        }
    }

    /**
     * Receives the single frame captured from the pixel-reader callback after takePointPicture.
     */
    public interface OnCameraHelperListener {
        void onPreviewThread(Bitmap bitmap);
    }
}
