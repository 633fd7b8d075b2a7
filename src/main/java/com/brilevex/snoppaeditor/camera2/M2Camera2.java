package com.brilevex.snoppaeditor.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.common.utils.ImgUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.atom2.utils.LocationSupplier;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Keeps all device, session, request, reader and recorder state in mutable fields that both the
 * caller's thread and the session and reader callbacks on the background handler touch. Most
 * public entry points return quietly instead of throwing when mCameraDevice, mPreviewSession or
 * mPreviewBuilder is not yet set.
 */
public class M2Camera2 {

    /**
     * openCamera checks both permissions, but it stops only when CAMERA is denied, so a missing
     * RECORD_AUDIO still lets the preview open.
     */
    private static final String[] VIDEO_PERMISSIONS = {
        Manifest.permission.CAMERA,//摄像头权限
        Manifest.permission.RECORD_AUDIO,//录音权限
    };

    /**
     * The what code of the delayed messages this class posts to mBackgroundHandler to finish
     * stopping a recording. Each one carries the current StopRecorder as its obj. stopRecorder and
     * closePreviewSession remove and repost it, so only the newest one stays queued.
     */
    public static final int MSG_STOP_RECORDER = 0;
    /**
     * Created on first use by getInstance. The constructor is public, so other code can still make
     * separate instances.
     */
    private static M2Camera2 m2Camera2;
    /**
     * Receives session, capture and image-reader callbacks and the stop messages. Each reader
     * takes whatever handler is set when initImageReader runs, so setHandler has to come before
     * the first open.
     */
    private Handler mBackgroundHandler;
    private Activity mActivity;//获取运行的Activity
    private String cameraId;
    private CameraCharacteristics mCameraCharacteristics;//获取摄像头配置的类
    private CameraManager mCameraManager;//管理摄像头的
    private Context mContext;
    private static final String TAG = "M2CAMERA2";
    private CameraDevice mCameraDevice;//摄像头设备
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Size mPixelSize;
    private Size mVideoSize;
    private CameraCaptureSession mPreviewSession;//预览会话
    private CaptureRequest.Builder mPreviewBuilder;
    private CaptureRequest mPreviewRequest;
    private onFaceFoundListener mOnFaceFoundListener;
    private AutoFocusListener mAutoFocusListener;
    private Integer capture_result_ae;
    private StreamConfigurationMap streamConfigurationMap;
    /**
     * A single permit shared by openCamera, the device state callbacks, closeCamera,
     * closePreviewSession and continueStopRecorder. openCamera takes it and StateCallBack gives it
     * back once the device opens or fails, so a close or a stop that starts in the meantime waits
     * for the open to settle.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * The face detection mode sent while isShowFace is on. openCamera raises it to the highest
     * mode the device lists when the settings allow at least one face.
     */
    private Integer mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
    private boolean mFaceDetectSupported = false;
    private int maxFace = 0;
    private boolean isShowFace;
    private boolean isCameraConfig = false;//相机是否初始化或设置完成
    private ImageReader mImageReader;
    private ImageReader rawImageReader;
    private boolean resetFrameListener;
    private boolean isTakeLightPainting = false;
    private GetBitmap getBitmap;
    /**
     * onClosed of StateCallBack sets this true once the device reports it has closed, and
     * closeCamera sets it false just before closing starts, so callers can poll whether the
     * asynchronous close has finished.
     */
    private boolean isCloseCompleted = false;//相机是否销毁完成
    /**
     * True when the current session is a constrained high-speed one. Every path that sends a
     * request then has to send a burst from createHighSpeedRequestList instead of a single
     * repeating request.
     */
    private boolean isHighSpeedSession = false;
    /**
     * The callback of the most recent openCamera. It is volatile so that the comparison in
     * StateCallBack.close sees the newest instance even though it is replaced on another thread.
     */
    private volatile StateCallBack mStateCallBack;
    /**
     * Capture state, one of the STATE_* values, read and written by process() for every partial
     * and total result. onConfigured, unlockFocus and the TAKEMODE_FOCUSING completion path reset
     * it to STATE_PREVIEW.
     */
    private int mState = 0;
    private boolean hasNoFace = true;
    /**
     * Millisecond timestamp of when the current timed wait in the capture state machine began, or
     * -1 when nothing is being timed. It drives the 1000 ms focus timeout and the 500 ms
     * precapture timeouts.
     */
    private long take_prepare_time = -1;
    /**
     * Guards the JPEG handling and the RAW image and capture-result pairing. Reader callbacks and
     * capture callbacks can reach that pairing from separate calls.
     */
    private final Object imageReaderLock = new Object();
    private int mImageFormat = ImageFormat.YUV_420_888;
    /**
     * Still-image orientation in degrees, 90 by default. It goes into JPEG_ORIENTATION,
     * getExifOrientation maps it to an EXIF tag for RAW files, and initRecorder passes it to the
     * recorder.
     */
    private int current_rotation = 90;
    /**
     * Built from the first completed preview frame while it is null, replaced for each RAW file in
     * processImage, and cleared when the preview session closes.
     */
    private DngCreator dngCreator;
    /**
     * The last ISO, exposure time and focus distance that completed frames reported, null until
     * the first one. ISO and exposure are updated only when the settings say the device can turn
     * AE off. The manual paths in takePicture, setAutoAeMode, setExposure_time and setAEModeLock
     * use them as fallbacks.
     */
    private Integer currentISO = null;
    private Long currentExposureTime = null;
    private Float currentDistance = null;
    private CompleteTakePhotoListener completeTakePhotoListener;//一次拍照流程完成
    private DelayImageFormatConfigListener delayImageFormatConfigListener;//延时摄影格式切换监听
    /**
     * Divisor for the recorder amplitude in getMICStatus. Readings at or below 600 count as
     * silence and return 0.
     */
    private static final int BASE = 600;
    private boolean isCanStopRecorder = true;
    /**
     * Record which reader surfaces startPreview put into the last session. Other code reads them
     * only through the getters.
     */
    private boolean isAddImageSurface = false;
    private boolean isAddRawImageSurface = false;

    /**
     * Both change once a completed frame reports distortion correction off: the key moves to the
     * pre-correction array and getNewRect receives true. Nothing in this class sets them back.
     */
    private boolean isDistortionMode = false;
    private Integer distortion_mode = CaptureRequest.DISTORTION_CORRECTION_MODE_OFF;
    private CameraCharacteristics.Key<Rect> currentRectSize = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE;

    /**
     * closeCamera resets this to 0, and so does every completed capture sequence. Other code sets
     * and reads it through the accessors.
     */
    private int errorCount = 0;
    /**
     * True from the start of closeCamera until a new device opens. continueStopRecorder and
     * resetAfterStopRecorder check it so that a stop landing after a close does not restart
     * preview on a closed device.
     */
    private boolean isCameraClose = false;
    /**
     * While true in static time-delay mode, updatePreview adds the JPEG reader to the repeating
     * request, so preview frames also produce JPEGs.
     */
    private boolean isStartDelay = false;
    /**
     * Used when the preview request has no crop region. focusOnTouch overwrites it from the
     * characteristics on every touch, so the 1x1 default only stands until then.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    private OnSessionListener onSessionListener;

    /**
     * 设置拍摄会话监听
     */
    public void setOnSessionListener(OnSessionListener sessionListener) {
        onSessionListener = sessionListener;
    }

    /**
     * onOpen runs from StateCallBack.onOpened after startPreview has asked for a session. onClose
     * runs at the very start of closeCamera, before the lock is taken.
     */
    public interface OnSessionListener {
        void onClose();//拍摄会话关闭

        void onOpen();//拍摄会话创建
    }

    public void setOnFaceFoundListener(onFaceFoundListener listener) {
        mOnFaceFoundListener = listener;
    }

    public void setOnAutoFocusListener(AutoFocusListener listener) {
        mAutoFocusListener = listener;
    }

    public static String[] getVideoPermissions() {
        return VIDEO_PERMISSIONS;
    }

    public Size getmPixelSize() {
        return mPixelSize;
    }

    public void setHandler(HandlerThread mBackgroundThread, Handler mBackgroundHandler) {
        this.mBackgroundHandler = mBackgroundHandler;
    }

    public Activity getmActivity() {
        return mActivity;
    }

    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public CameraCharacteristics getmCameraCharacteristics() {
        return mCameraCharacteristics;
    }

    public void setmCameraCharacteristics(CameraCharacteristics mCameraCharacteristics) {
        this.mCameraCharacteristics = mCameraCharacteristics;
    }

    public CameraDevice getmCameraDevice() {
        return mCameraDevice;
    }

    public void setmCameraDevice(CameraDevice mCameraDevice) {
        this.mCameraDevice = mCameraDevice;
    }

    public SurfaceTexture getmSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setmSurfaceTexture(SurfaceTexture mSurfaceTexture) {
        this.mSurfaceTexture = mSurfaceTexture;
    }

    public CameraCaptureSession getmPreviewSession() {
        return mPreviewSession;
    }

    public void setmPreviewSession(CameraCaptureSession mPreviewSession) {
        this.mPreviewSession = mPreviewSession;
    }

    public CaptureRequest.Builder getmPreviewBuilder() {
        return mPreviewBuilder;
    }

    public void setmPreviewBuilder(CaptureRequest.Builder mPreviewBuilder) {
        this.mPreviewBuilder = mPreviewBuilder;
    }

    public boolean isShowShutter() {
        return isShowShutter;
    }

    private boolean isShowShutter = true;

    public boolean isAddImageSurface() {
        return isAddImageSurface;
    }

    public void setAddImageSurface(boolean addImageSurface) {
        isAddImageSurface = addImageSurface;
    }

    public boolean isAddRawImageSurface() {
        return isAddRawImageSurface;
    }

    public void setAddRawImageSurface(boolean addRawImageSurface) {
        isAddRawImageSurface = addRawImageSurface;
    }

    public int getImageFormat() {
        return mImageFormat;
    }

    public boolean isCameraConfig() {
        return isCameraConfig;
    }

    /**
     * Calls every registered config listener on each call, even when the value does not change.
     * Listeners get false while startPreview, openCamera or closeCamera is rebuilding or removing
     * a session, and true again after each repeating request that is sent without an error.
     */
    public void setCameraConfig(boolean cameraConfig) {
        isCameraConfig = cameraConfig;
        for (CameraConfigInfo configInfo : cameraConfigInfos) {
            if (configInfo.getConfigListener() != null) {
                configInfo.getConfigListener().onConfig(isCameraConfig);
            }
        }
    }

    public int getCurrent_rotation() {
        return current_rotation;
    }

    public void setCurrent_rotation(int current_rotation) {
        this.current_rotation = current_rotation;
    }

    public Integer getCharacteristics_sensor_orientation() {
        return characteristics_sensor_orientation;
    }


    public Rect getCharacteristics_active_array_size() {
        return characteristics_active_array_size;
    }


    public boolean isCharacteristics_is_front_facing() {
        return characteristics_is_front_facing;
    }

    /**
     * openCamera caches these from the device being opened. The front-facing flag keeps its
     * earlier value when LENS_FACING is missing.
     */
    private Integer characteristics_sensor_orientation;
    private Rect characteristics_active_array_size;
    private boolean characteristics_is_front_facing;
    /**
     * Scratch array that setAutoAeMode, setFlashMode, setISOMode and setAEModeLock reuse for the
     * list of available modes. Its contents mean nothing between calls.
     */
    private int[] modesData;


    public void setShowShutter(boolean showShutter) {
        isShowShutter = showShutter;
    }

    public Integer getCurrentISO() {
        return currentISO;
    }

    public Long getCurrentExposureTime() {
        return currentExposureTime;
    }

    public Float getCurrentDistance() {
        return currentDistance;
    }

    public boolean isCloseCompleted() {
        return isCloseCompleted;
    }

    public boolean isHighSpeedSession() {
        return isHighSpeedSession;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Creates the instance on first use, checking again inside the class lock before creating it.
     */
    public static M2Camera2 getInstance() {
        if (m2Camera2 == null) {
            synchronized (M2Camera2.class) {
                if (m2Camera2 == null) {
                    m2Camera2 = new M2Camera2();
                }
            }
        }
        return m2Camera2;
    }

    /**
     * Whether the last open expected a RAW reader. startPreview compares it with the reader it has
     * just built and closes and reopens the device when the two differ.
     */
    private boolean preHasRawImage;

    /**
     * Seeds preHasRawImage: it is true only in photo mode with a saved RAW size whose width and
     * height are both nonzero. An exception while reading the settings is only printed and leaves
     * whatever was already assigned.
     */
    public M2Camera2() {
        try {
            preHasRawImage = !AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
            if (!AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getRawPictureSize();
                if (cameraSize.getWidth() == 0 || cameraSize.getHeight() == 0) {
                    preHasRawImage = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /****************************************基本参数设置*********************************************************/

    public void setContext(Context context) {
        // Must run before openCamera: the CameraManager comes from this context, and openCamera
        // returns without opening when it is null. The broadcasts are also sent through this
        // context.
        mContext = context;
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraManager getmCameraManager() {
        return mCameraManager;
    }

    /**
     * True only when every listed permission is granted, so an empty array gives true.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Asks with request code 1, and only when no rationale should be shown for any permission. The
     * answer reaches the activity later, so the openCamera call in progress does not wait for it.
     */
    private void requestVideoPermissions() {
        if (!shouldShowRequestPermissionRationale(VIDEO_PERMISSIONS)) {
            ActivityCompat.requestPermissions(mActivity, VIDEO_PERMISSIONS, 1);
        }
    }

    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the device whose id is saved in the settings and returns before the device is open;
     * StateCallBack.onOpened then builds the session. Without the camera permission or a
     * CameraManager it returns silently. Any failure, including the 2500 ms lock timeout, is
     * rethrown as a plain Exception that keeps only the message.
     */
    public void openCamera(SurfaceTexture surfaceTexture, int width, int height) throws Exception {
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            requestVideoPermissions();
        }
        Log.d(TAG, "onOpened updatePreview:---");
        //检查是否有摄像头权限
        if ((ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) || mCameraManager == null) {
            Log.d(TAG, "openCamera not permission");
            return;
        }
        try {
            // An open device is closed first, since closing takes the permit itself. The permit
            // taken here is released by StateCallBack when the device opens, disconnects, errors
            // or closes.
            if (mCameraDevice != null) {
                closePreviewSession();
                closeCamera();
            }
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Each open gets its own callback, which lets StateCallBack.close tell a replaced
            // device from the current one.
            mStateCallBack = new StateCallBack();
            // Listeners learn the camera is not ready before any other state changes.
            setCameraConfig(false);
            mSurfaceTexture = surfaceTexture;
            String[] ids = mCameraManager.getCameraIdList();
            for (int i = 0, m = ids.length; i < m; i++) {
                Log.d(TAG, "openCamera: ------ id = " + ids[i]);
            }
            // The device id comes from the saved settings as a number turned into a string. The
            // cameraId field is not updated here, yet processImage, initRawImageReader,
            // takePicture and updatePreview read that field.
            String id = "" + AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
            Log.d(TAG, "cameraId : " + id + " , mSurfaceTexture : " + mSurfaceTexture + " , mSurface : " + mSurface);

            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
            mPixelSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            int[] availableFaceDetectModes = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            maxFace = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxFace();
            if (availableFaceDetectModes != null && availableFaceDetectModes.length > 0) {
                List<Integer> modes = new ArrayList<>();
                for (int fd : availableFaceDetectModes) {
                    modes.add(fd);
                    Log.d(TAG, "setUpCameraOutputs: FD type:" + Integer.toString(fd));
                }
                Log.d(TAG, "setUpCameraOutputs: FD count" + Integer.toString(maxFace));
                // Face detection turns on only when the settings allow at least one face. The
                // chosen mode is the highest value listed, so modes {0, 1, 2} pick 2, which is
                // FULL.
                if (maxFace > 0) {
                    mFaceDetectSupported = true;
                    mFaceDetectMode = Collections.max(modes);
                }
            }
            float[] availableApertures = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            Range<Integer>[] ranges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            if (ranges != null) {
                for (Range<Integer> item : ranges) {
                    Log.d(TAG, "openCamera: item : " + item.toString());
                }
            }


            CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
            // No StateCallBack will run without a saved picture size, so the permit taken above is
            // released here by hand.
            if (cameraSize == null) {
                Log.e(TAG, "openCamera: pictureSize = null");
                mCameraOpenCloseLock.release();
                return;
            }
            Log.d(TAG, "openCamera: cameraSize : " + cameraSize);
            /**初始化mImageReader*/
            initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
            Log.d(TAG, "openCamera:getSurface : " + mImageReader.getSurface());
            // Kept for isSupporMediaRecorder_24. closeCamera clears it, and after that the check
            // returns false outside the time-delay modes.
            streamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            int[] outputFormats = streamConfigurationMap.getOutputFormats();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int[] inputFormats = streamConfigurationMap.getInputFormats();
                if (inputFormats != null) {
                    for (int format : inputFormats) {
                        Log.d(TAG, "openCamera: inputFormats " + format);
                    }
                }
            }
            if (outputFormats != null) {
                for (int format : outputFormats) {
                    Log.d(TAG, "openCamera: outputFormats " + format);
                }
                Log.d(TAG, "openCamera: YUV_420_888 = " + ImageFormat.YUV_420_888
                        + " , RAW_SENSOR = " + ImageFormat.RAW_SENSOR);
            }

            Integer control_max_regions_af = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Log.d(TAG, "openCamera: " + control_max_regions_af);

            Float lens_info_minimum_focus_distance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            Log.d(TAG, "openCamera: LENS_INFO_MINIMUM_FOCUS_DISTANCE : " + lens_info_minimum_focus_distance);


            Range<Long> sensor_info_exposure_time_range = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Log.d(TAG, "openCamera: SENSOR_INFO_EXPOSURE_TIME_RANGE : " + sensor_info_exposure_time_range);

            characteristics_sensor_orientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            characteristics_active_array_size = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                characteristics_is_front_facing = facing == CameraCharacteristics.LENS_FACING_FRONT;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                float[] result = mCameraCharacteristics.get(CameraCharacteristics.LENS_DISTORTION);
                Log.d(TAG, "openCamera: result" + result);
            }

            // Night exposure mode switches the saved settings to manual exposure: the saved night
            // exposure time, the maximum ISO and auto ISO off. It then broadcasts
            // light_painting_exposure when a context is set.
            if (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
                int max_isoValue = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue();
                long exposure_time = AtomAcount.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
                AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(exposure_time);
                AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(max_isoValue);
                AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(false);
                if (mContext != null) {
                    Intent intent = new Intent("light_painting_exposure");
                    mContext.sendBroadcast(intent);
                }
            }
            // A null handler makes camera2 deliver the StateCallBack events on the calling
            // thread's looper.
            mCameraManager.openCamera(id, mStateCallBack, null);
            // Cleared as soon as the open is requested, so a recording flag left by the previous
            // device does not carry over.
            isRecordering = false;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 相机设备状态回调
     */
    private class StateCallBack extends CameraDevice.StateCallback {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            Log.d(TAG, "StateCallBack--updatePreview--onOpened : mCameraDevice : " + mCameraDevice + " , cameraDevice : " + cameraDevice);
            // The permit is released before startPreview because startPreview can call closeCamera
            // and openCamera, which both take the same permit.
            mCameraOpenCloseLock.release();
            try {
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Log.d(TAG, "StateCallBack camera device create complete");
                //摄像头已经打开
                mCameraDevice = cameraDevice;
                isCameraClose = false;
                startPreview();
                if (onSessionListener != null) {
                    onSessionListener.onOpen();
                }
                Log.d(TAG, "StateCallBack camera device start preivew complete");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            Log.d(TAG, "StateCallBack--updatePreview--onDisconnected");
            // A disconnect is handled like an error, except that the recorder is not stopped
            // first.
            close(cameraDevice, "onDisconnected");
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            Log.d(TAG, "StateCallBack--updatePreview--onError : what = " + i + " , isRecordering = " + isRecordering);
            close(cameraDevice, "onError");
        }

        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            Log.d(TAG, "StateCallBack--updatePreview--onOpened : close camera id=" + cameraDevice.getId());
            super.onClosed(cameraDevice);
            isCloseCompleted = true;
            close(cameraDevice, "onClosed");
        }

        /**
         * Releases the open permit on disconnect, error and close. For the current callback it
         * then stops an active recording on error, closes the device, and drops the preview
         * surface and both readers.
         */
        private void close(CameraDevice cameraDevice, String tag) {
            mCameraOpenCloseLock.release();
            // A device that a newer openCamera has replaced is only closed; the recorder, device,
            // surface and readers now belong to the new one.
            if (this != mStateCallBack) {
                cameraDevice.close();
                return;
            }
            // Only an error during recording stops the recorder here.
            if ("onError".equals(tag) && isRecordering && mCamera2_recorder != null) {
                mCamera2_recorder.stopRecord();
            }
            cameraDevice.close();
            mCameraDevice = null;
            try {
                if (mSurface != null) {
                    mSurface.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "initImageReader: mSurface.release() failed");
                e.printStackTrace();
            } finally {
                mSurface = null;
            }

            closeImageReader();
        }
    }


    /**
     * Tears the device down from the caller's side. It tells the session listener, marks the
     * camera closed, waits without a timeout for the permit, releases the recorder, closes the
     * device and drops the preview surface. The device's own onClosed arrives later. An interrupt
     * while waiting becomes a RuntimeException, and finally releases the permit either way.
     */
    public void closeCamera() {
        Log.d(TAG, "closeCamera  -111-   mCameraDevice = " + mCameraDevice);
        try {
            if (onSessionListener != null) {
                onSessionListener.onClose();
            }
            // Set before waiting for the lock, so a stop that is running now sees the camera as
            // closing.
            isCameraClose = true;
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
            if (mCameraDevice != null) {
                isCloseCompleted = false;
                mCameraDevice.close();
                streamConfigurationMap = null;
                mCameraDevice = null;
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = null;
                errorCount = 0;
                setCameraConfig(false);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
        Log.d(TAG, "closeCamera  -222-   mCameraDevice = " + mCameraDevice);
    }

    public void closePreviewSession() {
        Log.d(TAG, "closePreviewSession: isCloseSession = " + AtomAcount.getInstance().userInfo.camera2Parameters.isCloseSession());
        // With session closing turned off in the settings, only the close listeners run. A pending
        // recorder stop therefore goes ahead at once while the session keeps running.
        if (!AtomAcount.getInstance().userInfo.camera2Parameters.isCloseSession()) {
            closeSessionCallback();
            return;
        }
        try {
            mCameraOpenCloseLock.acquire();
            if (mPreviewSession != null) {
                try {
                    Log.d(TAG, "closePreviewSession    " + isRecordering);
                    if (mBackgroundHandler != null) {
                        // Removes every pending message and callback on the background handler.
                        // A queued MSG_STOP_RECORDER is queued again as the fallback.
                        boolean stopPending = mBackgroundHandler.hasMessages(MSG_STOP_RECORDER);
                        mBackgroundHandler.removeCallbacksAndMessages(null);
                        if (stopPending) {
                            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200);
                        }
                    }
                    //关闭预览会话
                    mPreviewSession.stopRepeating();
                    mPreviewSession.abortCaptures();
                    mPreviewSession.close();
                    mPreviewSession = null;
                    // Cleared so that the first completed frame of the next session builds a new
                    // DngCreator.
                    dngCreator = null;
                } catch (Exception e) {
                    Log.e(TAG, "closePreviewSession: close error");
                    e.printStackTrace();
                }
            }
            // A manual focus distance is reset to 0 with a light_painting_exposure broadcast, and
            // exposure compensation is reset to 0 without one. The next session therefore starts
            // from automatic focus and neutral compensation.
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length() > 0) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(0);
                Intent intent = new Intent("light_painting_exposure");
                mContext.sendBroadcast(intent);
            }
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_compensation() != 0) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Assumes a sensor mounted at 90 degrees for every id except 1, which uses 270, and combines
     * it with the current activity's display rotation. Example: id 0 at ROTATION_90 gives (90 - 90
     * + 360) % 360 = 0, and id 1 at ROTATION_90 gives (270 + 90) % 360 = 0. It needs a current
     * activity to exist.
     */
    public int getCameraDisplayRotation(int cameraId) {
        int angle = 90;
        switch (cameraId) {
            case 1:
                angle = 270;
                break;
            default:
                break;
        }
        int rotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "getCameraDisplayRotation : rotation -- " + rotation + " , info.orientation : " + angle + " , cameraId : " + cameraId);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (cameraId == 1) {
            result = (angle + degrees) % 360;
        } else {
            result = (angle - degrees + 360) % 360;
        }
        Log.i(TAG, "rotate degress:" + result);
        return result;
    }

    /**
     * The time-delay modes always pass. Otherwise the recorder's minimum frame duration for the
     * size, in nanoseconds, becomes a frame rate: 33,333,333 ns gives 30 fps and passes, while
     * 50,000,000 ns gives 20 and fails. A zero duration divides to infinity, which the int cast
     * turns into Integer.MAX_VALUE. Any exception from the map returns false.
     */
    public boolean isSupporMediaRecorder_24(Size size) {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            return true;
        }
        if (streamConfigurationMap == null) {
            return false;
        }
        boolean isSupporFps = false;
        try {
            long duration = streamConfigurationMap.getOutputMinFrameDuration(MediaRecorder.class, size);
            int fps = (int) ((1 / (double) duration) * 1000000000);
            if (fps >= 24) {
                isSupporFps = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSupporFps;
    }
    /****************************************全局*********************************************************/

    /****************************************拍照*********************************************************/
    private final MediaActionSound media_action_sound = new MediaActionSound();
    /**
     * Handles each JPEG from mImageReader on the reader's handler. In ordinary photo mode with
     * RAW-only output on a back camera, the JPEG is dropped unread. With a GetBitmap set, the
     * image is converted and handed over. In the time-lapse modes the bytes go to onFrameListener
     * once for each setTakeDelayPicture(true). In every other mode they are saved according to the
     * mode.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // image and buffer live in the listener between steps so that clear() can release them.
        // isCompleteTake decides whether clear() reports a finished photo.
        private Image image = null;
        private ByteBuffer buffer;
        private boolean isCompleteTake = true;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            boolean isFront = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
            if (imageReader == null) {
                Log.e(TAG, "onImageAvailable: JPEG  reader = null");
                return;
            }
            if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo
                && AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position == 1
                && !isFront) {
                Log.e(TAG, "onImageAvailable: JPEG  picture_format_position = 1");
                //只保存RAW时放弃JPEG图片
                image = imageReader.acquireNextImage();
                image.close();
                image = null;
                return;
            }
            // Held for the whole JPEG step, so it cannot interleave with the RAW pairing, which
            // takes the same lock.
            synchronized (imageReaderLock) {
                image = imageReader.acquireNextImage();
                if (image == null) {
                    return;
                }
                // A GetBitmap receiver takes priority over saving. The frame is converted to NV21
                // bytes and handed over, and completion is not reported for it.
                if (getBitmap != null) {
                    byte[] yuvData = ImgUtils.yuv420888ToNV21(image);
                    getBitmap.returnBitmap(yuvData, image.getWidth(), image.getHeight());
                    image.close();
                    image = null;
                } else {
                    isCompleteTake = true;
                    if (Objects.equals(AppControlModel.getInstance().currentModelID, R.string.m2_static_time_delay)
                        || Objects.equals(AppControlModel.getInstance().currentModelID, R.string.m2_dynamic_time_delay)) {
                        // The flag is consumed before delivery, so one arm gives one frame, even
                        // though every preview frame reaches this reader while the static-delay
                        // target is on.
                        if (onFrameListener != null && isTakeDelayPicture && image != null) {
                            setTakeDelayPicture(false);
                            Log.d(TAG, "onImageAvailable: image.getTimestamp() = " + image.getTimestamp());
                            buffer = image.getPlanes()[0].getBuffer();
                            if (buffer == null) {
                                return;
                            }
                            byte[] jpegData = new byte[buffer.remaining()];
                            buffer.get(jpegData);
                            onFrameListener.onFrame(jpegData, image.getWidth(), image.getHeight());
                        } else {
                            // Frames nobody asked for mark isCompleteTake false, so clear()
                            // releases them without reporting a finished photo.
                            isCompleteTake = false;
                        }
                    } else {
                        buffer = image.getPlanes()[0].getBuffer();
                        if (buffer == null) {
                            return;
                        }
                        byte[] jpegData = new byte[buffer.remaining()];
                        buffer.get(jpegData);
                        // Night exposure and light field modes save through the picture-menu
                        // helper; every other mode goes through CameraUtils.savePicture.
                        if (Objects.equals(AppControlModel.getInstance().currentModelID, R.string.m2_night_exposure)) {
                            BottomMenuPictureUtils.getInstance().saveJPEGImage(jpegData);
                        } else if (Objects.equals(AppControlModel.getInstance().currentModelID, R.string.m2_light_field)) {
                            BottomMenuPictureUtils.getInstance().saveJPEGImage(jpegData);
                        } else {
                            CameraUtils.getInstance().savePicture(jpegData);
                        }
                    }
                    clear();
                }
            }
        }

        // Releases the buffer and the image and applies a pending setOnFrameListener(null) at this
        // point. Completion is reported only for frames that counted as a photo.
        private void clear() {
            if (buffer != null) {
                buffer.clear();
                buffer = null;
            }
            if (image != null) {
                image.close();
                image = null;
            }
            if (resetFrameListener) {
                onFrameListener = null;
            }
            if (completeTakePhotoListener != null && isCompleteTake) {
                completeTakePhotoListener.complete();
            }

        }
    };

    /**
     * Pairs one RAW image with the TotalCaptureResult of the request that produced it, and
     * whichever arrives second triggers processImage. takePicture clears the stored result before
     * each capture so that a stale result is not paired with a new image.
     */
    private class RawImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private CaptureResult capture_result = null;
        private Image image = null;

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (reader == null) {
                Log.e(TAG, "onImageAvailable: raw  reader = null");
                return;
            }
            Log.d(TAG, "onImageAvailable: RAW --------");
            // In ordinary photo mode with JPEG-only output (position 0), the RAW frame is taken
            // off the reader and closed without saving.
            if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo
                && AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position == 0) {
                //只保存JPEG时放弃RAW图片
                image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                    image = null;
                }
                return;
            }
            Log.d(TAG, "onImageAvailable: RAW ---CameraUtils-- , " + capture_result);
            synchronized (imageReaderLock) {
                try {
                    // acquireLatestImage returns the newest queued image and closes older ones, so
                    // only the latest RAW frame can be paired.
                    image = reader.acquireLatestImage();
                    if (capture_result != null) {
                        processImage();
                    }
                } catch (IllegalStateException e) {
                    // Thrown when the reader already has all five of its images acquired; the
                    // frame is then dropped.
                    Log.e(TAG, "Too many images queued for saving, dropping image for request: ");
                }
            }
        }

        /**
         * takePicture calls this with null before each still to clear a stale result, and the
         * still's completion calls it with the tagged request's result. A result that finds an
         * image already waiting saves it at once.
         */
        public void setCapture_result(CaptureResult result) {
            synchronized (imageReaderLock) {
                capture_result = result;
                Log.d(TAG, "onImageAvailable: RAW  setCapture_result: " + capture_result + " , " + image);

                if (capture_result == null) {
                    return;
                }
                processImage();
            }
        }


        /**
         * Builds a DngCreator from the characteristics of the cameraId field and the paired
         * result, writes the orientation and, when known, the location, and passes both to
         * saveDngPicture. This method does not close the image; it clears both references
         * afterwards, so the next pair starts empty.
         */
        private void processImage() {
            synchronized (imageReaderLock) {
                Log.d(TAG, "onImageAvailable: RAW processImage:  CameraUtils  " + image);
                if (image == null) {
                    return;
                }
                try {
                    dngCreator = new DngCreator(mCameraManager.getCameraCharacteristics(cameraId), capture_result);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                dngCreator.setOrientation(getExifOrientation());
                if (LocationSupplier.getInstance().getLocation() != null) {
                    dngCreator.setLocation(LocationSupplier.getInstance().getLocation());
                }
                Log.d(TAG, "onImageAvailable: raw   orientation = " + getExifOrientation());
                CameraUtils.getInstance().saveDngPicture(dngCreator, image);
                image = null;
                capture_result = null;
            }
        }
    }

    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();

    /**
     * Saves the new picture size first, because startPreview builds the readers from the saved
     * size. It then removes the ImageReaderCallBack close listener and tells the delay listener a
     * reconfigure has started; configEnd follows from onConfigured.
     */
    public void setImageReaderCallBack(CameraSize pictureSize) {
        if (pictureSize == null) {
            return;
        }
        Log.d(TAG, "changePictureMode : imageFormat = " + mImageFormat + " , " + pictureSize.toString() + " , mCameraDevice = " + mCameraDevice);

        AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(pictureSize);


        startPreview();

        setOnSessionCloseListener("ImageReaderCallBack", null);

        if (delayImageFormatConfigListener != null) {
            delayImageFormatConfigListener.configStart();
        }
    }

    /**
     * setTakeDelayPicture(true) arms this flag and the first time-lapse JPEG consumes it, so each
     * arm yields one frame.
     */
    private boolean isTakeDelayPicture = false;

    public void setTakeDelayPicture(boolean isTakeDelayPicture) {
        this.isTakeDelayPicture = isTakeDelayPicture;
    }


    /**
     * current_rotation is normalised first, so -90 becomes 270. On a back camera 90 gives
     * ROTATE_90 and 270 gives ROTATE_270, and the front camera (id 1) swaps those two. Any value
     * that is not a multiple of 90 is logged and falls back to NORMAL.
     */
    private int getExifOrientation() {
        //是否是前置摄像头
        int isCameraId = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
        switch ((current_rotation + 360) % 360) {
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return isCameraId == 1 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return isCameraId == 1 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                Log.e(TAG, "unexpected rotation: " + current_rotation);
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }



    /**
     * Sends one still request to the JPEG reader with only the orientation set, after stopping the
     * repeating preview. Nothing here restarts the preview; that waits for a later call that sets
     * a repeating request.
     */
    public void takeMoveFocusPicture() {
        if (mCameraDevice == null) {
            return;
        }
        CaptureRequest.Builder captureRequestBuilder = null;
        try {
            captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            captureRequestBuilder.addTarget(mImageReader.getSurface());
            mPreviewSession.stopRepeating();
            mPreviewSession.capture(captureRequestBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
            if (isShowShutter) {
                media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the shutter click without checking isShowShutter or the saved sound setting.
     */
    public void takeShowShutter() {
        if (media_action_sound == null) {
            Log.e(TAG, "takeShowShutter: media_action_sound == null");
            return;
        }
        media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Sends one request carrying the AE precapture trigger and moves to STATE_WAITING_PRECAPTURE.
     * The trigger value stays in mPreviewBuilder until unlockFocus sets it to cancel and then to
     * idle.
     */
    private void runPrecaptureSequence() {
        if (mCameraDevice == null) {
            Log.e(TAG, "runPrecaptureSequence: mCameraDevice = null");
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setAutoAeMode(mPreviewBuilder, false);
            mState = STATE_WAITING_PRECAPTURE;
            mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a still. The front camera (id 1) captures at once. Any other camera gets a one-shot
     * AF trigger and the state WAITING_LOCK, and process() calls takePicture once focus locks, AE
     * converges or the timeouts pass. If sending the trigger throws, it captures directly.
     */
    public void lockFocus() {
        Log.d(TAG, "lockFocus: " + isCameraConfig);
        if (mCameraDevice == null || !isCameraConfig || mPreviewSession == null || mPreviewBuilder == null) {
            Log.e(TAG, "lockFocus: mCameraDevice = null");
            return;
        }
        if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            takePicture(TAKEMODE_DEFAULT, true, -1);
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            setAutoAeMode(mPreviewBuilder, false);
            mState = STATE_WAITING_LOCK;
            mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback,
                    mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
            takePicture(TAKEMODE_DEFAULT, true, -1);
        }
    }


    /**
     * The TAKEMODE_* values decide how takePicture restores the preview. DEFAULT unlocks focus.
     * EXPOSURE can use the locked AE values and unlocks only when asked. FOCUSING goes back to
     * preview with idle triggers and keeps the manual focus.
     */
    public static final int TAKEMODE_DEFAULT = 1;

    public static final int TAKEMODE_EXPOSURE = 2;

    public static final int TAKEMODE_FOCUSING = 3;

    /**
     * A focuDistance below 0 leaves focus alone unless takemode is TAKEMODE_FOCUSING. The
     * repeating preview stops before the capture and the completion callback restarts it. Failures
     * are only printed.
     */
    public void takePicture(int takemode, boolean isUnLockFocus, float focuDistance) {
        Log.d(TAG, "takePicture: mCameraDevice = " + mCameraDevice +
                " , takemode = " + takemode +
                " , isUnLockFocus = " + isUnLockFocus +
                " , distance = " + focuDistance +
                " , current_rotation = " + current_rotation);
        if (mCameraDevice == null || mPreviewSession == null) {
            return;
        }
        boolean isFront = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        int whiteBalance = AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int exposureCompensation = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_exposure_compensation = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // A white balance of 0 or less keeps the template's AWB mode. A positive value is
            // applied only when the device lists it.
            if (whiteBalance > 0) {
                setWhiteBalances(whiteBalance, captureRequestBuilder);
            }

            if (max_exposure_compensation > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            }
            // With AE locked in the settings, the still uses the saved ISO and exposure time with
            // AE off, matching the locked preview.
            if (takemode == TAKEMODE_EXPOSURE && AtomAcount.getInstance().userInfo.HcameraParameter.isLockAEMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, AtomAcount.getInstance().userInfo.camera2Parameters.getIsoValue());
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time());
                setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, captureRequestBuilder);
            } else {
                // Otherwise, with auto ISO off and a measured ISO, the still reuses the last
                // preview ISO and exposure time with flash and AE off, for example ISO 400 at
                // 10,000,000 ns. With auto ISO on, or with nothing measured yet, setAutoAeMode
                // applies the saved AE, flash and focus settings.
                if (!AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO != null) {
                    Log.d(TAG, "takePicture: 11111111111111");
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, captureRequestBuilder);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                } else {
                    Log.d(TAG, "takePicture: 22222222222222");
                    setAutoAeMode(captureRequestBuilder, false);
                }
            }
            // Dynamic time-delay stills get no JPEG orientation and keep the template default.
            if (AppControlModel.getInstance().currentModelID != R.string.m2_dynamic_time_delay) {
                captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            }
            // A focus distance of 0 in dynamic time delay keeps AF in AUTO. Any other forced
            // distance turns AF off so that the lens holds the given distance.
            if (takemode == TAKEMODE_FOCUSING || focuDistance >= 0) {
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focuDistance);
                if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay && focuDistance == 0) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                }
            }
            // Each quality step lowers JPEG quality by 20 from 90: setting 0 gives 90, 1 gives 70
            // and 2 gives 50.
            byte jpegQuality = (byte) (90 - AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20);
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            if (LocationSupplier.getInstance().getLocation() != null) {
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }

            // A saved zoom becomes a crop region from getNewRect, using the cameraId field and the
            // distortion flag. A null rectangle or a failed characteristics lookup leaves the
            // still uncropped.
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                int camera_zoom = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom();
                Rect rect = null;
                try {
                    rect = AtomAcount.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId),
                            camera_zoom, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (rect != null) {
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
                }
            }
            // The tag marks this request as the still whose result the RAW listener needs.
            captureRequestBuilder.setTag("capture");
            // Lens shading maps are requested only when RAW output is wanted in ordinary photo
            // mode.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position != 0
                    && rawImageReader != null
                    && AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo) {
                captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            }
            // The RAW surface is a target whenever a RAW reader exists, even for JPEG-only saves;
            // the RAW listener then drops that frame.
            if (rawImageReader != null) {
                Log.d(TAG, "takePicture: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
                captureRequestBuilder.addTarget(rawImageReader.getSurface());
            }
            // Without a JPEG reader, no JPEG target is added and the camera is marked configured.
            // Both remaining branches target the JPEG reader.
            if (mImageReader == null) {
                Log.e(TAG, "takePicture: mImageReader == null");
                setCameraConfig(true);
            } else if (AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position == 1
                    && AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo
                    && !isFront) {
                Log.d(TAG, "takePicture: picture_format_position = 1");
                captureRequestBuilder.addTarget(mImageReader.getSurface());
            } else {
                Log.d(TAG, "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());");
                captureRequestBuilder.addTarget(mImageReader.getSurface());
            }
            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    Log.d(TAG, "takePicture onCaptureCompleted: " + request.getTag()
                            + " , afMode : " + result.get(CaptureResult.CONTROL_AF_MODE)
                            + " , aeMode : " + result.get(CaptureResult.CONTROL_AE_MODE)
                            + " , falshMode : " + result.get(CaptureResult.FLASH_MODE));
                    // Only the result of the still tagged above goes to the RAW listener.
                    if (request.getTag() == "capture") {
                        rawImageAvailableListener.setCapture_result(result);
                    }
                    // An unknown takemode unlocks focus, the same as TAKEMODE_DEFAULT.
                    if (takemode == TAKEMODE_DEFAULT) {
                        unlockFocus(true);
                    } else if (takemode == TAKEMODE_EXPOSURE) {
                        if (isUnLockFocus) {
                            unlockFocus(true);
                        }
                    } else if (takemode == TAKEMODE_FOCUSING) {
                        mState = STATE_PREVIEW;
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        setRepeatingRequest(null, null);
                    } else {
                        unlockFocus(true);
                    }
                }
            };
            // Clears any result left from an earlier still before this capture can produce a RAW
            // image.
            rawImageAvailableListener.setCapture_result(null);
            // The repeating preview stops so that the still is the next request; the callback
            // above resumes it.
            mPreviewSession.stopRepeating();
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d(TAG, "takePicture : result = " + result);
            // The click needs both the instance flag and the saved shutter-sound setting.
            if (isShowShutter && AtomAcount.getInstance().userInfo.HcameraParameter.shutter_sound_mode) {
                media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * @param isUnLockFocus true 按保存的对焦模式重置预览对焦模式
     */
    public void unlockFocus(boolean isUnLockFocus) {
        Log.d(TAG, "unlockFocus: isCameraConfig = " + isCameraConfig);
        if (mCameraDevice == null || mPreviewBuilder == null) {
            Log.e(TAG, "unlockFocus: mCameraDevice = null");
            return;
        }
        try {
            if (isUnLockFocus) {
                int focusMode = AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode();
                if (mCameraCharacteristics != null) {
                    int[] modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    boolean setValueResult = false;
                    if (modesData != null) {
                        //需要硬件支持
                        for (int item : modesData) {
                            if (item == focusMode) {
                                setValueResult = true;
                            }
                        }
                    }
                    if (setValueResult) {
                        Log.d(TAG, "unlockFocus: focus = " + focusMode);
                        mPreviewBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                focusMode);
                    } else {
                        Log.i(TAG, "unlockFocus: focus = " + focusMode + " is not supported");
                    }
                }
            }
            setAutoAeMode(mPreviewBuilder, false);

            mState = STATE_PREVIEW;
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // The precapture cancel value exists only from Android M, so older versions send just
            // the AF cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            }
            setRepeatingRequest(null, null);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            setRepeatingRequest(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the saved AF, AE and flash choices into request. AF and AE modes are set only when
     * the device lists them. With isExposure true, used by touch focus, the manual focus distance
     * and exposure compensation are reset to 0 in both the request and the saved settings.
     */
    private void setAutoAeMode(CaptureRequest.Builder request, boolean isExposure) {
        if (mCameraCharacteristics == null) {
            return;
        }
        Integer aemode = AtomAcount.getInstance().userInfo.camera2Parameters.getFlashMode();
        int exposure = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_exposure = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        long time = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time();
        float focus = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
        boolean isAutoIso = AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        boolean setValueResult;
        int aemode_result;
        int _temp_focu_mode;

        if (!isExposure) {
            // A saved manual focus distance above 0 wins: the distance is set and AF goes off.
            // Otherwise the saved AF mode is used and compensation is sent, if the device supports
            // any.
            if (focus > 0) {
                request.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus);
                _temp_focu_mode = CaptureRequest.CONTROL_AF_MODE_OFF;
            } else {
                _temp_focu_mode = AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode();
                if (max_exposure > 0) {
                    request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
                }
            }
        } else {
            _temp_focu_mode = AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode();
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(0);
            AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
        }
        setValueResult = false;
        if (modesData != null) {
            //需要硬件支持
            for (int item : modesData) {
                if (item == _temp_focu_mode) {
                    setValueResult = true;
                }
            }
        }

        if (setValueResult) {
            request.set(CaptureRequest.CONTROL_AF_MODE, _temp_focu_mode);
        } else {
            Log.i(TAG, "setAutoAeMode: focusMode = " + _temp_focu_mode + " is not supported");
        }

        // Auto ISO picks AE ON when the saved flash mode is "off" and ON_AUTO_FLASH otherwise.
        // Manual ISO turns AE off and sends the saved exposure time, when it is 0 or more, and the
        // last measured ISO.
        if (isAutoIso) {
            if ("off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                aemode_result = CaptureRequest.CONTROL_AE_MODE_ON;
            } else {
                aemode_result = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
            }
        } else {
            aemode_result = CaptureRequest.CONTROL_AE_MODE_OFF;
            if (time >= 0) {
                request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time);
            }
            if (currentISO != null) {
                request.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
            }
        }
        // Torch overrides the choice above. FLASH_MODE goes to torch and AE drops to ON or OFF,
        // since in camera2 FLASH_MODE only takes effect with AE ON or OFF.
        if (aemode == CaptureRequest.FLASH_MODE_TORCH) {
            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            aemode_result = isAutoIso ? CaptureRequest.CONTROL_AE_MODE_ON : CaptureRequest.CONTROL_AE_MODE_OFF;
        } else {
            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        setValueResult = false;
        if (modesData != null) {
            //需要硬件支持
            for (int item : modesData) {
                if (item == aemode_result) {
                    setValueResult = true;
                }
            }
        }
        // closeAEMode with the flash set to "off" turns ON_AUTO_FLASH into plain ON, the same
        // downgrade that setAEMode and setAEModeLock apply.
        if (setValueResult) {
            if (aemode_result == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH && AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode && "off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
            } else {
                request.set(CaptureRequest.CONTROL_AE_MODE, aemode_result);
            }

        } else {
            Log.i(TAG, "setAutoAeMode: aeMode " + aemode_result + " is not supported");
        }
    }

    /**
     * Cancels an AF scan by sending the cancel trigger as both a repeating request and a one-shot
     * (bursts in high-speed sessions), then goes back to idle. Afterwards it picks a focus mode:
     * focusing_mode 2 gives AUTO, otherwise video mode outside time delay gets CONTINUOUS_VIDEO
     * and other modes get CONTINUOUS_PICTURE.
     */
    public void cancelAutoFocus() {
        try {
            Log.d(TAG, "cancelAutoFocus: ");
            if (mCameraDevice == null || mPreviewSession == null || mPreviewBuilder == null) {
                return;
            }
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            if (isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = session.createHighSpeedRequestList(mPreviewBuilder.build());
                session.setRepeatingBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);
                session.captureBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            } else {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            }
            formatFlashStatus(mPreviewBuilder);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            setRepeatingRequest(null, null);
            boolean isTimeDelay = AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                                  || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay;
            boolean isVideoPictureMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode && !isTimeDelay;
            int focusing_mode = AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode;
            if (isVideoPictureMode) {
                setFocusMode(focusing_mode == 2 ? CaptureRequest.CONTROL_AF_MODE_AUTO :
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                setFocusMode(focusing_mode == 2 ? CaptureRequest.CONTROL_AF_MODE_AUTO :
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a touch at (x, y) in a view of surfaceWidth by viewHeight onto sensor coordinates
     * inside the current crop, meters and focuses there, and switches to AUTO focus. Returns false
     * when the device, session, builder, characteristics or a nonzero preview size is missing, or
     * when sending the triggers throws. A null callback uses the shared status callback.
     */
    public boolean focusOnTouch(float x, float y, int surfaceWidth, int viewHeight, CameraCaptureSession.CaptureCallback callback) {
        Log.d(TAG, "focusOnTouch: isCameraConfig = " + isCameraConfig);
        if (mCameraDevice == null || mPreviewSession == null || mPreviewBuilder == null || mCameraCharacteristics == null) {
            return false;
        }
        CameraCaptureSession.CaptureCallback captureCallback = callback == null ? mSessionCaptureStatusCallback : callback;
        Log.d(TAG, "focusOnTouch: ");
        int displayDegrees = getCameraDisplayRotation(AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId());
        mActiveArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize();
        if (cameraSize == null || cameraSize.getWidth() == 0 || cameraSize.getHeight() == 0) {
            return false;
        }
        CaptureRequest previewRequest = mPreviewBuilder.build();
        double touchX = x;
        double touchY = y;

        double previewX = 0, previewY = 0;
        int preview_w = cameraSize.width;
        int preview_h = cameraSize.height;
        // At 90 or 270 degrees the preview is shown sideways, so its width and height swap for the
        // on-screen fit.
        if (90 == displayDegrees || 270 == displayDegrees) {
            // 交换宽高
            preview_h = cameraSize.width;
            preview_w = cameraSize.height;
        }
        double scaleX, scaleY;
        // The preview fills the view and keeps its aspect ratio. The axis that would overflow is
        // cropped equally on both sides, and previewX or previewY holds that crop's offset in
        // preview pixels.
        if (preview_h * surfaceWidth > preview_w * viewHeight) {
            // 横向对齐，上下可能有裁剪
            scaleX = (surfaceWidth * 1.0) / preview_w;
            scaleY = scaleX;
            previewY = (preview_h - (viewHeight / scaleX)) / 2;
        } else {
            // 纵向对齐，左右可能有裁剪
            scaleY = (viewHeight * 1.0) / preview_h;
            scaleX = scaleY;
            previewX = (preview_w - (surfaceWidth / scaleY)) / 2;
        }
        // Example: a 1600x1200 preview at 90 degrees swaps to 1200 wide by 1600 high. In a
        // 1080x1440 view both fits are equal, so the scale is 1440 / 1600 = 0.9 with no offset. A
        // touch at (540, 720) lands at previewX 600 and previewY 800.
        previewX = previewX + touchX / scaleX;
        previewY = previewY + touchY / scaleX;
        // The point is turned back into the sensor's landscape frame. In the 90-degree example
        // previewX becomes 1200 - 600 = 600 and previewY stays 800. Any angle other than 90 or 270
        // only swaps the axes.
        if (90 == displayDegrees) {
            previewX = cameraSize.height - previewX;
        } else if (270 == displayDegrees) {
            previewY = cameraSize.width - previewY;
        } else {
            double temp = previewY;
            previewY = previewX;
            previewX = temp;
        }

        Rect cropRegion;
        cropRegion = previewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (null == cropRegion) {
            Log.e(TAG, "can't get crop region");
            cropRegion = mActiveArraySize;
        }
        int cropWidth = cropRegion.width();
        int cropHeight = cropRegion.height();

        // Preview相对于裁剪区域cropRegion也是等比例缩放的
        double cropX = 0, cropY = 0;
        // The preview sits inside the crop region with its aspect ratio kept, so the same kind of
        // fit gives a scale and a centring offset on one axis.
        if (cameraSize.height * cropWidth > cameraSize.width * cropHeight) {
            // 裁剪区域是上下对齐的，按高度计算缩放倍率
            scaleX = (cropHeight * 1.0) / cameraSize.height;
            scaleY = scaleX;
            cropX = (cropWidth - cameraSize.width * scaleX) / 2;
        } else {
            // 裁剪区域是左右对齐的，按宽度计算缩放倍率
            scaleX = (cropWidth * 1.0) / cameraSize.width;
            scaleY = scaleX;
            cropY = (cropHeight - cameraSize.height * scaleX) / 2;
        }
        // With a 4000x3000 crop region at the origin and the 1600x1200 preview, the scale is 4000
        // / 1600 = 2.5 and neither offset applies. That gives sensorX = 800 * 2.5 = 2000 and
        // sensorY = 600 * 2.5 = 1500.
        double sensorX = previewY * scaleX + cropX + cropRegion.left;
        double sensorY = previewX * scaleY + cropY + cropRegion.top;

        Integer mode = mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        Rect rect = new Rect();
        // The metering box spans 20% of the crop region in each direction, centred on the touch.
        // In the example it runs from 1600 to 2400 across and from 1200 to 1800 down. Each edge is
        // clamped to the crop region's bounds.
        rect.left = clamp((int) (sensorX - 0.1 * cropRegion.width()), cropRegion.left, cropRegion.right);
        rect.right = clamp((int) (sensorX + 0.1 * cropRegion.width()), cropRegion.left, cropRegion.right);
        rect.top = clamp((int) (sensorY - 0.1 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        rect.bottom = clamp((int) (sensorY + 0.1 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        // Clamping at an edge can collapse a side to zero width. That side is widened by one pixel
        // inward so the metering rectangle keeps some area.
        if (rect.left == rect.right && rect.right < cropRegion.right) {
            rect.right = rect.left + 1;
        } else if (rect.left == rect.right) {
            rect.left = rect.right - 1;
        }
        if (rect.top == rect.bottom && rect.bottom < cropRegion.bottom) {
            rect.bottom = rect.top + 1;
        } else if (rect.top == rect.bottom) {
            rect.top = rect.bottom - 1;
        }
        Log.d(TAG, "focusOnTouch: " + rect.toString() + " , " + mActiveArraySize.toString() + " , " + cropRegion.toString());
        // A weight of 1000 is the top of camera2's metering weight range. AF and AE use the same
        // box.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, 1000)});
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, 1000)});
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // Passing true also clears any saved manual focus distance and exposure compensation, so
        // touch focus always ends manual focus.
        setAutoAeMode(mPreviewBuilder, true);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        setRepeatingRequest(captureCallback, mPreviewBuilder);
        // Without a caller callback, START is only left in the builder and goes out with whatever
        // request is built from it next. With a callback, the repeating request is resent first
        // and START follows as a single capture, or as a burst in a high-speed session.
        if (callback == null) {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        } else {
            try {
                if (isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                    List<CaptureRequest> mPreviewBuilderBurst = session.createHighSpeedRequestList(mPreviewBuilder.build());
                    session.setRepeatingBurst(mPreviewBuilderBurst, captureCallback, mBackgroundHandler);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    List<CaptureRequest> mPreviewBuilderBurst1 = session.createHighSpeedRequestList(mPreviewBuilder.build());
                    session.captureBurst(mPreviewBuilderBurst1, captureCallback, mBackgroundHandler);
                    setCameraConfig(false);
                } else {
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    mPreviewSession.capture(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
                    setCameraConfig(false);
                }
                formatFlashStatus(mPreviewBuilder);
            } catch (Exception e) {
                Log.e(TAG, "setRepeatingRequest failed, " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * max is checked first, so when min exceeds max the result is min.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public interface OnM2CameraCaptureListener {
        void onCaptureCompleted();
    }

    /**
     * The values stopRecorder captures for one stop, carried as the obj of MSG_STOP_RECORDER.
     */
    public static class StopRecorder {
        boolean isCaptureFailed;
        boolean isSave;
        String videoPath;
        String errorTag;

        public boolean isCaptureFailed() {
            return isCaptureFailed;
        }

        public boolean isSave() {
            return isSave;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public String getErrorTag() {
            return errorTag;
        }

        StopRecorder(boolean isCaptureFailed, boolean isSave, String videoPath, String errorTag) {
            this.isCaptureFailed = isCaptureFailed;
            this.isSave = isSave;
            this.videoPath = videoPath;
            this.errorTag = errorTag;
        }
    }

    /**
     * Acts only during a recording with HEVC chosen (encode position 1) and reason REASON_ERROR.
     * It turns off high frame rates for HEVC, switches the saved encoder position to 0, and stops
     * with isCaptureFailed true and isSave false, so the partial file is deleted once the stop
     * finishes.
     */
    public void captureFailed(int result) {
        synchronized (infoListenerLock) {
            if (mCamera2_recorder == null || BrilevexApp.getContext() == null) {
                return;
            }
            Log.d(TAG, "captureFailed: -- result = " + result);
            if (isRecordering && result == CaptureFailure.REASON_ERROR
                && AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == 1) {
                // isCaptureFail stays true until the next completed frame, so a run of failures
                // triggers a single stop.
                if (isCaptureFail) {
                    return;
                }
                isCaptureFail = true;
                //HEVC录像出错：关闭HEVC高帧率支持并停止录像
                AtomAcount.getInstance().userInfo.camera2Parameters.setSupportHighFramInHEVC(false);
                AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position = 0;
                stopRecorder(false, true, false, null);
            }
        }
    }

    /**
     * One instance serves every request sent with the shared status callback. It tracks the latest
     * ISO, exposure, focus distance and distortion mode, reports faces, marks the camera
     * configured, and drives the still-capture state machine through process().
     */
    private class PhoptoVideoPreviewCallBack extends CameraCaptureSession.CaptureCallback {
        private Face[] faces;
        private Integer af_state, focusedAFState, unfocusedAFState,
                ae_state, temp_state;

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            // Partial results also run the state machine, so a state can change before its frame
            // completes, and one frame can be checked twice.
            process(partialResult, false);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            try {
                if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportAEModeOff()) {
                    if (!Objects.equals(currentISO, result.get(CaptureResult.SENSOR_SENSITIVITY))) {
                        currentISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    }
                    if (!Objects.equals(currentExposureTime, result.get(CaptureResult.SENSOR_EXPOSURE_TIME))) {
                        currentExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    }
                }
                if (!Objects.equals(currentDistance, result.get(CaptureResult.LENS_FOCUS_DISTANCE))) {
                    currentDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Available from Android P only. A reported change is logged, and only a
                    // change to OFF switches the zoom rectangle source.
                    if (!Objects.equals(distortion_mode, result.get(CaptureResult.DISTORTION_CORRECTION_MODE))) {
                        distortion_mode = result.get(CaptureResult.DISTORTION_CORRECTION_MODE);
                        Log.d(TAG, "onCaptureCompleted: DISTORTION_CORRECTION_MODE = " + distortion_mode);
                        if (distortion_mode != null && distortion_mode == CaptureRequest.DISTORTION_CORRECTION_MODE_OFF) {
                            currentRectSize = CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE;
                            isDistortionMode = true;
                        }
                    }
                }

                if (dngCreator == null && mCameraCharacteristics != null) {
                    dngCreator = new DngCreator(mCameraCharacteristics, result);
                }
                process(result, true);
                // Any completed frame clears a pending auto-focus flag in the picture-menu helper.
                if (BottomMenuPictureUtils.getInstance().isAutoFocus()) {
                    BottomMenuPictureUtils.getInstance().setAutoFocus(false);
                }

                // Faces are reported for every frame that has some. When they vanish, one empty
                // array is reported and then nothing until faces return; hasNoFace remembers which
                // case applies.
                if (mOnFaceFoundListener != null) {
                    faces = result.get(CaptureResult.STATISTICS_FACES);
                    if (faces != null && faces.length > 0) {
                        mOnFaceFoundListener.onFace(faces);
                        hasNoFace = false;
                    } else if (faces != null && !hasNoFace) {
                        mOnFaceFoundListener.onFace(faces);
                        hasNoFace = true;
                    }
                }

                if (isCaptureFail) {
                    isCaptureFail = false;
                }

                // The first completed frame after a rebuild marks the camera ready.
                if (!isCameraConfig) {
                    setCameraConfig(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            if (errorCount > 0) {
                errorCount = 0;
            }
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.e(TAG, "onCaptureFailed: --------- ");
            captureFailed(failure.getReason());
        }

        /**
         * Runs the still-capture state machine on each result. STATE_PICTURE_TAKEN has no case, so
         * nothing happens until some path sets STATE_PREVIEW again.
         */
        private void process(CaptureResult result, boolean isTotal) {
            ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
            // capture_result_ae mirrors the latest AE state and is null when the result has none.
            if (ae_state == null) {
                capture_result_ae = null;
            } else {
                if (!ae_state.equals(capture_result_ae)) {
                    capture_result_ae = ae_state;
                }
            }
            switch (mState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    take_prepare_time = -1;
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Log.d(TAG, "process: STATE_WAITING_LOCK");
                    af_state = result.get(isTotal ? CaptureResult.CONTROL_AF_STATE : CaptureResult.CONTROL_AF_STATE);
                    focusedAFState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    unfocusedAFState = CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
                    // When there is no AF state, the first such frame starts a timer and the still
                    // is taken once more than 1000 ms have passed.
                    if (af_state == null) {
                        if (take_prepare_time == -1) {
                            take_prepare_time = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - take_prepare_time > 1000) {
                                mState = STATE_PICTURE_TAKEN;
                                takePicture(TAKEMODE_DEFAULT, true, -1);
                            }
                        }
                    } else if (!Objects.equals(focusedAFState, af_state)
                               && !Objects.equals(unfocusedAFState, af_state)
                               && (take_prepare_time == -1 || System.currentTimeMillis() - take_prepare_time <= 1000)) {
                        //对焦未完成且未超时，继续等待
                        if (take_prepare_time == -1) {
                            // Still scanning inside the 1000 ms window: the timer starts on the
                            // first waiting frame.
                            take_prepare_time = System.currentTimeMillis();
                        }
                    } else {
                        // Reached when focus has locked, focused or not, or when 1000 ms have
                        // passed; AF still scanning 1100 ms after the first waiting frame also
                        // lands here. An AE that has not converged runs precapture; otherwise the
                        // still is taken.
                        ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                        temp_state = CaptureResult.CONTROL_AE_STATE_CONVERGED;
                        if (ae_state != null && !Objects.equals(ae_state, temp_state)) {
                            runPrecaptureSequence();
                            if (take_prepare_time == -1) {
                                take_prepare_time = System.currentTimeMillis();
                            }
                        } else {
                            mState = STATE_PICTURE_TAKEN;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Log.d(TAG, "process: STATE_WAITING_PRECAPTURE");
                    // CONTROL_AE_STATE可以为空，因为有些设备没有闪光灯
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    temp_state = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    // Any AE state other than PRECAPTURE moves on only once 500 ms have passed
                    // since take_prepare_time. A missing state, or PRECAPTURE itself, moves on at
                    // once and restarts the timer.
                    if (ae_state != null && !Objects.equals(ae_state, temp_state)) {
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            mState = STATE_WAITING_NON_PRECAPTURE;
                            take_prepare_time = System.currentTimeMillis();
                        }
                    } else {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                        take_prepare_time = System.currentTimeMillis();
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.d(TAG, "process: STATE_WAITING_NON_PRECAPTURE");
                    //曝光已经计量完成 开始拍照
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    temp_state = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    // AE has left PRECAPTURE or reports nothing, so the still is taken now. If it
                    // is still in PRECAPTURE, the wait lasts at most 500 ms from entering this
                    // state.
                    if (ae_state == null || !Objects.equals(ae_state, temp_state)) {
                        mState = STATE_PICTURE_TAKEN;
                        take_prepare_time = -1;
                        takePicture(TAKEMODE_DEFAULT, true, -1);
                    } else {
                        //曝光仍然处于触发曝光计量状态 判断是否超时
                        if (take_prepare_time != -1 && (System.currentTimeMillis() - take_prepare_time) > 500) {
                            Log.d(TAG, "process:   CONTROL_AE_STATE_PRECAPTURE  time out  ");
                            mState = STATE_PICTURE_TAKEN;
                            take_prepare_time = -1;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        }
                    }
                    break;
                }
            }
        }
    }
    /****************************************预览*****************************************************/
    private static final int STATE_PREVIEW = 0;
    /**
     * States of the still-capture sequence held in mState. PREVIEW waits for nothing, WAITING_LOCK
     * waits for AF, WAITING_PRECAPTURE waits for AE to start metering, WAITING_NON_PRECAPTURE
     * waits for it to finish, and PICTURE_TAKEN ignores results.
     */
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    private boolean isCaptureFail = false;

    /**
     * One shared instance, so every request sent with it updates the same tracked values and the
     * same state machine.
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureStatusCallback = new PhoptoVideoPreviewCallBack();

    /**
     * Session callbacks for every session that startPreview and startRecorder create.
     * configureFailedCount belongs to this single instance, so it counts failures across sessions
     * until one configures.
     */
    private CameraCaptureSession.StateCallback mSessionStatusCallback = new CameraCaptureSession.StateCallback() {
        private int configureFailedCount = 0;

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session that configures after the device was cleared is ignored, and
            // mPreviewSession stays as it was.
            if (mCameraDevice == null) {
                return;
            }
            mPreviewSession = session;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "onConfigured  :  " + session.isReprocessable());
            }
            Log.d(TAG, "mSessionStatusCallback --- onConfigured updatePreview:---");
            mState = STATE_PREVIEW;
            updatePreview();
            configureFailedCount = 0;
            if (delayImageFormatConfigListener != null) {
                delayImageFormatConfigListener.configEnd();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.e(TAG, "mSessionStatusCallback --- onConfigureFailed");
            configureFailedCount++;
            //配置失败时最多重新打开相机两次
            if (configureFailedCount < 3) {
                try {
                    openCamera(mSurfaceTexture, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            super.onClosed(session);
            Log.d(TAG, "mSessionStatusCallback --- onClosed");
            // A closed session runs every registered close listener; this is how a pending
            // recorder stop learns that the session is gone.
            closeSessionCallback();
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
            super.onActive(session);
            Log.d(TAG, "mSessionStatusCallback --- onActive");
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            super.onReady(session);
            Log.d(TAG, "mSessionStatusCallback --- onReady");
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session, @NonNull Surface surface) {
            super.onSurfacePrepared(session, surface);
            Log.d(TAG, "mSessionStatusCallback --- onSurfacePrepared");
        }
    };

    /**
     * Stores the flag and the listener even when they cannot be applied yet; updatePreview applies
     * the flag with the next session. High-speed sessions never get the face mode from this call.
     */
    public void setFaceDetect(boolean isShowFace, onFaceFoundListener listener) {
        this.isShowFace = isShowFace;
        mOnFaceFoundListener = listener;
        if (mCameraDevice == null || !isCameraConfig || isHighSpeedSession) {
            return;
        }
        if (mPreviewBuilder != null) {
            isCanStopRecorder = false;
            mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace ? mFaceDetectMode : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
            setRepeatingRequest(null, null);
        }
    }

    private CameraCaptureSession.CaptureCallback tempCallBack;

    /**
     * Sets the AE target frame-rate range on the preview and resends it without saving it. The
     * next startPreview or updatePreview goes back to the saved range or to the template.
     */
    public void set(Range<Integer> range) {
        if (mCameraDevice == null || mPreviewBuilder == null) {
            return;
        }
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        setRepeatingRequest(null, null);
    }

    /**
     * Applies an AF mode, and saves it, only when the device lists it. The request is resent
     * either way.
     */
    public void setFocusMode(int focusMode) {
        if (mCameraDevice == null || mPreviewBuilder == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        Log.d(TAG, "setFocusMode  value = " + focusMode + " , " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        boolean setValueResult = false;
        int[] modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modesData != null) {
            for (int item : modesData) {
                if (item == focusMode) {
                    setValueResult = true;
                }
            }
        }
        if (setValueResult) {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(focusMode);
        } else {
            Log.i(TAG, "setFocusMode: value " + focusMode + "  is not supported");
        }
        setRepeatingRequest(null, null);
    }

    /**
     * Saves the value even when the device does not list it, in which case the request keeps its
     * previous AWB mode.
     */
    public void setWhiteBalance(int value) {
        if (mCameraDevice == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        Log.d(TAG, "setWhiteBalance  value = " + value);
        isCanStopRecorder = false;
        setWhiteBalances(value, mPreviewBuilder);
        setRepeatingRequest(null, null);
        AtomAcount.getInstance().userInfo.camera2Parameters.setWhiteBalance(value);
    }

    /**
     * Sets CONTROL_AWB_MODE only for modes the device lists and returns the same builder.
     */
    private CaptureRequest.Builder setWhiteBalances(int value, CaptureRequest.Builder getRequest) {
        if (mCameraCharacteristics == null || getRequest == null) {
            return getRequest;
        }
        boolean setValueResult = false;
        int[] modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (modesData != null) {
            for (int item : modesData) {
                if (item == value) {
                    setValueResult = true;
                }
            }
        }
        if (setValueResult) {
            getRequest.set(CaptureRequest.CONTROL_AWB_MODE, value);
        } else {
            Log.i(TAG, "setWhiteBalances: value " + value + "  is not supported");
        }
        return getRequest;
    }

    /**
     * Sends the updated builder directly on the session and saves the value after the attempt,
     * whether or not it worked.
     */
    public void setSceneMode(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setSceneMode");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setSceneMode(value);

    }

    /**
     * A value equal to the saved zoom does nothing. The new crop region comes from getNewRect, and
     * the zoom is saved only after a rectangle was found and the request was resent.
     */
    public void setZoom(int value) {
        Rect rect = null;
        if (mCameraDevice == null || mPreviewBuilder == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom() == value) {
            return;
        }
        try {
            rect = AtomAcount.getInstance().userInfo.camera2Parameters.getNewRect(mCameraCharacteristics, value, isDistortionMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rect == null) {
            return;
        }
        Log.d(TAG, "setZoom: value = " + value + " , " + rect.toString());
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
        setRepeatingRequest(null, null);
        AtomAcount.getInstance().userInfo.camera2Parameters.setCameraZoom(value);
    }

    /**
     * Sends the effect mode directly on the session, like setSceneMode, and saves it after the
     * attempt.
     */
    public void setColorEffect(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setColorEffect(value);
    }

    /**
     * Sends the antibanding mode directly on the session, like setSceneMode, and saves it after
     * the attempt.
     */
    public void setAntibanding(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setAntibanding(value);
    }

    /**
     * Scratch value shared by setFlashMode, setISOMode and setExposure_time.
     */
    private int paramterValue;

    /**
     * FLASH_MODE is always set on the builder. The matching AE mode is applied and both values are
     * saved only when the device lists that AE mode.
     */
    public void setFlashMode(int value) {
        paramterValue = 1;
        if (mCameraDevice == null || mPreviewBuilder == null || mCameraCharacteristics == null || !isCameraConfig) {
            return;
        }
        Log.d(TAG, "setFlashMode    FLASH_MODE : " + mPreviewBuilder.get(CaptureRequest.FLASH_MODE));
        Log.d(TAG, "setFlashMode    CONTROL_AE_MODE : " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, value);
        // Flash off gives AE ON when the saved flash string is "off" and ON_AUTO_FLASH otherwise.
        // Any other flash value, such as torch, gives AE ON.
        if (value == CaptureRequest.FLASH_MODE_OFF) {
            paramterValue = "off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode) ?
                    CaptureRequest.CONTROL_AE_MODE_ON : CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        } else {
            paramterValue = CaptureRequest.CONTROL_AE_MODE_ON;
        }
        setValueResult = false;
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modesData != null) {
            //需要硬件支持
            for (int item : modesData) {
                if (item == paramterValue) {
                    setValueResult = true;
                }
            }
        }
        if (setValueResult) {
            Log.d(TAG, "setFlashMode: ae_mode = " + paramterValue);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, paramterValue);
            AtomAcount.getInstance().userInfo.camera2Parameters.setFlashMode(value);
            AtomAcount.getInstance().userInfo.camera2Parameters.setAeMode(paramterValue);
        } else {
            Log.i(TAG, "setFlashMode: ae_mode " + paramterValue + " is not supported");
        }
        setRepeatingRequest(null, null);
    }

    private long min_exposure_time;

    /**
     * Sets the ISO on the preview and picks an AE mode from the device's list. Manual sets AE OFF
     * when it is available. Auto with torch sets ON; with closeAEMode and flash "off" it sets ON;
     * otherwise it prefers ON_AUTO_FLASH and falls back to ON.
     */
    public void setISOMode(int value, boolean isAutoIso, boolean isSave) {
        if (mCameraDevice == null || mPreviewBuilder == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        paramterValue = AtomAcount.getInstance().userInfo.camera2Parameters.getFlashMode();
        Log.d(TAG, "setISOMode   value = " + value + " , " + isAutoIso + " , " + paramterValue);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);
        boolean has_AE_OFF = false;
        boolean has_AE_AUTO_FLASH = false;
        boolean has_AE_ON = false;

        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modesData != null) {
            //需要硬件支持
            for (int item : modesData) {
                if (item == CaptureRequest.CONTROL_AE_MODE_OFF) {
                    has_AE_OFF = true;
                } else if (item == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                    has_AE_AUTO_FLASH = true;
                } else if (item == CaptureRequest.CONTROL_AE_MODE_ON) {
                    has_AE_ON = true;
                }
            }
        }
        if (!isAutoIso) {
            if (has_AE_OFF) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_OFF);
            }
        } else {
            if (paramterValue == CaptureRequest.FLASH_MODE_TORCH) {
                if (has_AE_ON) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
                }
            } else {
                if (AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode && "off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
                } else if (has_AE_AUTO_FLASH) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH);
                } else if (has_AE_ON) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
                }
            }
        }
        // Auto ISO sends the minimum exposure time from the settings; manual sends the saved
        // exposure time.
        min_exposure_time = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
        mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, isAutoIso ? min_exposure_time : AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time());
        setRepeatingRequest(null, null);
        // With isSave false only the live preview changes. With true, the ISO, AE mode and auto
        // flag are saved, and saveIsoStatus copies them for the ordinary modes.
        if (!isSave) {
            return;
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(value);
        AtomAcount.getInstance().userInfo.camera2Parameters.setAeMode(isAutoIso ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_OFF);
        AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(isAutoIso);
        saveIsoStatus();
    }

    /**
     * Needs a measured ISO and a configured camera. It sets the exposure time with AE off and
     * always saves the time; isSave also turns auto ISO off and saves that state. The given
     * callback, or the shared one, receives the resent request.
     */
    public void setExposure_time(long time, boolean isSave, CameraCaptureSession.CaptureCallback callback) {
        tempCallBack = callback;
        if (mCameraDevice == null || mPreviewBuilder == null || currentISO == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        isCanStopRecorder = false;
        paramterValue = AtomAcount.getInstance().userInfo.camera2Parameters.getIsoValue();
        Log.d(TAG, "setExposure_time: iso = " + paramterValue);
        // A saved ISO below the device minimum falls back to the last measured one. For example,
        // saved 0 with a minimum of 50 and ISO 400 measured sends 400.
        if (paramterValue < AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue()) {
            paramterValue = currentISO;
        }
        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, paramterValue);
        mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time);
        setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, mPreviewBuilder);
        Log.d(TAG, "setExposure_time: " + time + " , iso = " + paramterValue);
        setRepeatingRequest(tempCallBack, null);
        AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(time);

        if (!isSave) {
            return;
        }

        AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(false);
        AtomAcount.getInstance().userInfo.camera2Parameters.setAeMode(CaptureRequest.CONTROL_AE_MODE_OFF);
        saveIsoStatus();
    }

    /**
     * 设置AE模式，设备不支持该模式时不修改
     *
     * @param aemode
     */
    private CaptureRequest.Builder setAEMode(int aemode, CaptureRequest.Builder builder) {
        // Used by the manual exposure paths. Without characteristics or a builder it returns the
        // builder untouched.
        if (mCameraCharacteristics == null || builder == null) {
            return builder;
        }
        boolean setValueResult = false;
        int[] modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modesData != null) {
            //需要硬件支持
            for (int item : modesData) {
                if (item == aemode) {
                    setValueResult = true;
                }
            }
        }
        if (setValueResult) {
            if (aemode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH && AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode && "off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, aemode);
            }
        } else {
            Log.i(TAG, "setAEMode: aemode " + aemode + " is not supported");
        }
        return builder;
    }

    /**
     * Sends the compensation through setRepeatingRequest and saves it.
     */
    public void setCompensation(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setColorEffect  ---  value = " + value);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        setRepeatingRequest(null, null);
        AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_compensation(value);
    }

    /**
     * Sends the aperture directly on the session, like setSceneMode, and saves it after the
     * attempt.
     */
    public void setAperture(Float value) {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.LENS_APERTURE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setApertures(value);
    }

    private Float maxFocal;

    /**
     * Does nothing when the length equals the saved one or lies outside 0 to the saved maximum, or
     * when the maximum is unset or 0. Otherwise AF turns off and the lens is set to the value. The
     * value is saved only when isSave is true, so an unsaved preview value can be sent again.
     */
    public void setFocalLength(float length, boolean isSave, CameraCaptureSession.CaptureCallback callback) {
        tempCallBack = callback;
        if (mCameraDevice == null || !isCameraConfig || mPreviewBuilder == null) {
            return;
        }
        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        if (AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length() == length) {
            return;
        }
        maxFocal = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setFocalLength: max =" + maxFocal + ",value =" + length);
        if (maxFocal == null || maxFocal == 0 || length < 0 || length > maxFocal) {
            return;
        }
        Log.d(TAG, "setFocalLength set_LENS_FOCUS_DISTANCE : " + length);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        mPreviewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, length);
        setRepeatingRequest(tempCallBack, null);
        if (!isSave) {
            return;
        }
        AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(length);
    }

    /**
     * The time-delay, light painting, light field and night exposure modes keep their own
     * exposure. Every other mode copies the saved exposure time, auto flag and ISO into the
     * ordinary-mode fields.
     */
    private void saveIsoStatus() {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
            || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay
            || AppControlModel.getInstance().currentModelID == R.string.m2_light_painting
            || AppControlModel.getInstance().currentModelID == R.string.m2_light_field
            || AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
            return;
        }
        AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryExposureTime = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time();
        AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso = AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
        AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIso = AtomAcount.getInstance().userInfo.camera2Parameters.getIsoValue();
    }

    /**
     * Only works on a configured camera. It marks the camera unconfigured, rebuilds the readers
     * and the session, and saves the size; otherwise it returns false.
     */
    public boolean setPictureSize(CameraSize size) {
        if (!isCameraConfig) {
            return false;
        }
        setCameraConfig(false);
        initImageReader(size.getWidth(), size.getHeight());
        startPreview();
        AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(size);
        return true;
    }

    /**
     * Closes any old readers before making a JPEG reader that holds up to five images, then adds
     * the RAW reader when the mode allows one.
     */
    private void initImageReader(int width, int height) {
        Log.d(TAG, "changePictureMode initImageReader :  width = " + width + " , height = " + height);
        closeImageReader();
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 5);
        Log.d(TAG, "initImageReader: imageFormat = " + ImageFormat.JPEG);
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        initRawImageReader();
    }

    /**
     * A RAW reader is made only in ordinary photo mode, with a saved RAW width that is not 0, on a
     * camera whose id field is set and is not "1". Errors are printed and leave no RAW reader.
     */
    private void initRawImageReader() {
        try {
            if (AppControlModel.getInstance().currentModelID != R.string.m2_ordinary_photo) {
                Log.i(TAG, "initRawImageReader: currentModelID != R.string.m2_ordinary_photo ");
                return;
            }
            CameraSize rawSize = AtomAcount.getInstance().userInfo.camera2Parameters.getRawPictureSize();
            if (rawSize != null && rawSize.getWidth() != 0 && cameraId != null && !cameraId.equals("1")) {
                Log.d(TAG, "initRawImageReader: " + rawSize.getWidth());
                rawImageReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 5);
                rawImageReader.setOnImageAvailableListener(rawImageAvailableListener, mBackgroundHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only saves the size, passing along whether the current mode is slow motion or time delay.
     */
    public void setVideoSize(CameraSize size) {
        boolean isSlowMotion = AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion;
        boolean isTimeDelay = AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay;
        AtomAcount.getInstance().userInfo.camera2Parameters.setVideoSize(size, isSlowMotion, isTimeDelay);
    }

    /**
     * Saves the size and rebuilds the session so the preview buffer takes it.
     */
    public void setPreviewSize(CameraSize size) {
        AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize(size);
        startPreview();
    }

    /**
     * 启动预览 或者相机model 切换
     * 1  如果是录像则判断是否在录像中 来选择模板
     * 2 格式化需要的 surface 进行会话配置
     */
    public void startPreview() {
        // Rebuilds the session for the current mode from the saved sizes: a new request template,
        // a new preview surface and new readers, then an asynchronous session whose onConfigured
        // calls updatePreview. It returns before configuration completes. It may instead close and
        // reopen the whole device when the RAW reader state has changed.
        Log.d(TAG, "mCameraDevice1 : " + mCameraDevice + " , " + isCameraConfig);
        if (mCameraDevice == null) {
            return;
        }
        try {
            currentId = AppControlModel.getInstance().currentModelID;
            setCameraConfig(false);

            CameraSize pictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startPreview: " + pictureSize.toString() + " , " + previewSize.toString() + " , " + videoSize.toString());
                // The preview buffer takes the saved preview size before the Surface is made from
                // it.
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            // Video mode outside time delay uses the record template; photo and time-delay modes
            // use the preview template.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode
                && !(currentId == R.string.m2_static_time_delay
                     || currentId == R.string.m2_dynamic_time_delay)) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            int[] openFpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean mVideoPictureMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
            boolean isSupportHighFps = false;
            if (openFpsRange != null) {
                Log.d(TAG, "startPreview: ---------------------------- " + openFpsRange[0] + " , " + openFpsRange[1] + " , " + mVideoPictureMode);
            }
            // In video mode outside time delay, a saved range above 30 fps, such as [30, 60], is
            // set as is; updatePreview later pins it to its upper bound.
            if (openFpsRange != null
                && openFpsRange[1] > 30
                && mVideoPictureMode &&
                !(currentId == R.string.m2_static_time_delay
                  || currentId == R.string.m2_dynamic_time_delay)) {
                /**
                 * 设置预览帧率
                 */
                isSupportHighFps = true;
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<Integer>(openFpsRange[0], openFpsRange[1]));
            }

            List<Surface> surfaceList = new ArrayList<>();
            if (mSurface != null) {
                // The previous preview Surface is released and a new one wraps the same texture.
                mSurface.release();
            }
            mSurface = new Surface(mSurfaceTexture);
            surfaceList.add(mSurface);
            Log.d(TAG, "startPreview: isYuvPicture() = " + AtomAcount.getInstance().userInfo.camera2Parameters.isYuvPicture());
            // The readers are rebuilt for the saved picture size on every start.
            initImageReader(pictureSize.getWidth(), pictureSize.getHeight());
            Log.d(TAG, "startPreview: preHasRawImage = " + preHasRawImage + " , " + rawImageReader);
            if (!AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                if (AppControlModel.getInstance().preModelID != R.string.m2_slow_motion) {
                    // When whether a RAW reader exists no longer matches preHasRawImage, the flag
                    // flips and the device is closed and reopened instead of only building a
                    // session. For example, leaving RAW ordinary photo for another photo mode
                    // leaves no RAW reader while the flag is still true. Coming from slow motion
                    // skips this check.
                    if ((!preHasRawImage && rawImageReader != null) || (preHasRawImage && rawImageReader == null)) {
                        preHasRawImage = !preHasRawImage;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0, 0);
                        return;
                    }
                }
                // Photo modes reset and release any recorder left from video mode.
                if (mCamera2_recorder != null) {
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                }
                // Ordinary photo on a camera other than id "1" adds the JPEG surface and, when
                // present, the RAW surface; other photo modes add only the JPEG surface. The
                // reader listeners later decide from picture_format_position which file is kept.
                if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo
                    && cameraId != null && !cameraId.equals("1")) {
                    /**
                     * 判断拍摄Raw格式
                     * 0 jpeg
                     * 1 Raw
                     * 2 jpeg + Raw
                     */
                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    surfaceList.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    if (rawImageReader != null) {
                        surfaceList.add(rawImageReader.getSurface());
                        isAddRawImageSurface = true;
                    }
                } else {
                    surfaceList.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                }
                initAFMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                // The time-delay modes run in video mode but shoot JPEG stills. A leftover RAW
                // expectation forces a reopen first.
                if (currentId == R.string.m2_static_time_delay || currentId == R.string.m2_dynamic_time_delay) {
                    if (preHasRawImage) {
                        preHasRawImage = !preHasRawImage;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0, 0);
                        return;
                    }
                    // The ordinary picture size from CameraUtils replaces the reader when both of
                    // its sides are nonzero.
                    CameraSize size = CameraUtils.getInstance().getOrdianrySize();
                    if (size.getWidth() != 0 && size.getHeight() != 0) {
                        initImageReader(size.getWidth(), size.getHeight());
                    }
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.resetRecord();
                        mCamera2_recorder.release();
                    }
                    surfaceList.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                    initAFMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else {
                    if (preHasRawImage) {
                        preHasRawImage = !preHasRawImage;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0, 0);
                        return;
                    }
                    Log.d(TAG, "startPreview:  mCamera2_recorder =  " + mCamera2_recorder);
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                    }
                    // Plain video mode has no still readers at all.
                    if (mImageReader != null) {
                        mImageReader.close();
                        mImageReader = null;
                    }
                    if (rawImageReader != null) {
                        rawImageReader.close();
                        rawImageReader = null;
                    }
                    // Every video-mode start makes a fresh recorder, after CameraUtils saves the
                    // media path.
                    CameraUtils.getInstance().saveMediaPath(true, 0, BrilevexApp.getContext());
                    mCamera2_recorder = new Camera2Recorder(myInfoListener);
                    // Above 30 fps the recorder is prepared now, and its surface joins both the
                    // session and the request, because a session's surfaces are fixed when it is
                    // created.
                    if (isSupportHighFps) {
                        mCamera2_recorder.initRecorder(videoSize, CameraUtils.getInstance().getCurrentPath());
                        BottomMenuVideoUtils.getInstance().addInitRecorderVector();
                        Surface media_surface = mCamera2_recorder.getSurface();
                        surfaceList.add(media_surface);
                        mPreviewBuilder.addTarget(media_surface);
                    }
                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    initAFMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            }

            CameraVideoSize ch = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize vs = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.d(TAG, "startPreview: isAddImageSurface = " + isAddImageSurface + " , currentId = "
                       + BrilevexApp.getContext().getResources().getString(currentId) + " , " + surfaceList.size());
            // From Android M, video mode uses a constrained high-speed session when the
            // slow-motion range is supported by the high-speed size or the configured video rate
            // is above 30. isHighSpeedSession then makes every later request go out as a burst.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mVideoPictureMode && ((currentId == R.string.m2_slow_motion && ch.isSupporedMaxFps(openFpsRange)) || vs.getConfigVideoFps() > 30)) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaceList, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            } else {
                mCameraDevice.createCaptureSession(surfaceList, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startPreview: isHighSpeedSession = " + isHighSpeedSession);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves mode as the focus mode only when the device lists it; the request itself is not
     * touched here.
     */
    private void initAFMode(int mode) {
        if (mCameraCharacteristics == null) {
            return;
        }
        int[] af_modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (af_modes == null) {
            return;
        }
        for (int item : af_modes) {
            if (item == mode) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(mode);
                break;
            }
        }
    }

    /**
     * The mode id captured at the start of startPreview, updatePreview and startRecorder and
     * compared there with the time-delay and slow-motion ids.
     */
    private int currentId;

    /**
     * In the time-delay modes the request is resent, so the JPEG reader target is added or removed
     * right away.
     */
    public void setStartDelay(boolean startDelay) {
        isStartDelay = startDelay;
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
            || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            updatePreview();
        }
    }

    /**
     * Set when the recorder reports a size or duration limit; each updatePreview that sends its
     * request without an error clears it.
     */
    private boolean isRecorderInfoError;

    /**
     * Fills mPreviewBuilder for the session that onConfigured just delivered and starts it
     * repeating. The builder goes through CameraParametersUtils.getBuilder first; frame rate,
     * faces, zoom and targets are set after it, so they override what it set. The finally block
     * marks the camera configured even when a step throws.
     */
    private void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewBuilder = CameraParametersUtils.getIntance().getBuilder(mCameraCharacteristics, mPreviewBuilder);

            currentId = AppControlModel.getInstance().currentModelID;
            int[] openFpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
            AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize().getMaxHighSpeedVideoFps();
            CameraVideoSize ch = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            boolean mVideoPictureMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
            // While recording, or above 30 fps, in video mode outside time delay, the range is
            // pinned to its upper bound: [30, 120] becomes [120, 120].
            if (openFpsRange != null
                && (isRecordering
                    || openFpsRange[1] > 30)
                && mVideoPictureMode &&
                !(currentId == R.string.m2_static_time_delay
                  || currentId == R.string.m2_dynamic_time_delay)) {
                /**
                 * 设置预览帧率
                 */
                Log.d(TAG, "updatePreview: " + openFpsRange[0] + " , " + openFpsRange[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(openFpsRange[1], openFpsRange[1]));
            }

            mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace ? mFaceDetectMode : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

            /**
             * 通过zoom设置裁剪区域
             */
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                int camera_zoom = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraZoom();
                Rect rect = null;
                try {
                    rect = AtomAcount.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), camera_zoom, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (rect != null) {
                    mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
                }
            }

            // The preview Surface from startPreview is always a target when present.
            if (mSurface != null) {
                mPreviewBuilder.addTarget(mSurface);
            }

            // Only static time delay with isStartDelay on keeps the JPEG reader in the repeating
            // request; otherwise it is removed. That is how setStartDelay starts or stops
            // per-frame JPEGs.
            if (Objects.equals(currentId, R.string.m2_static_time_delay)
                && mImageReader != null && isStartDelay) {
                mPreviewBuilder.addTarget(mImageReader.getSurface());
            } else if (mImageReader != null) {
                mPreviewBuilder.removeTarget(mImageReader.getSurface());
            }
            Log.d(TAG, "updatePreview: ae = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE)
                       + " , af = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mPreviewRequest = mPreviewBuilder.build();
            Log.e(TAG, "updatePreview: " + ch.toString());
            Log.e(TAG, "updatePreview:----- " + ch.isSupporedMaxFps(openFpsRange) + " , " + mPreviewSession + " , " + isCameraConfig + " , " + BrilevexApp.getContext().getResources().getString(currentId));
            /**这里判断如果是高帧率则进高帧率的重复请求 ,否则进正常的重复请求*/
            if (isHighSpeedSession && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                Log.d(TAG, "updatePreview:--1111--- ");
                CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = session.createHighSpeedRequestList(mPreviewRequest);
                session.setRepeatingBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);
            } else {
                Log.d(TAG, "updatePreview:--2222--- ");
                mPreviewSession.setRepeatingRequest(mPreviewRequest, mSessionCaptureStatusCallback, mBackgroundHandler);
            }
            formatFlashStatus(mPreviewBuilder);
            isRecorderInfoError = false;
        } catch (Exception e) {
            Log.e(TAG, "updatePreview: ---------------------------------------------");
            e.printStackTrace();
        } finally {
            setCameraConfig(true);
        }
    }

    /**
     * Scratch flag shared by setFlashMode and setAEModeLock.
     */
    private boolean setValueResult = false;

    /**
     * Locks or unlocks AE on a configured camera; a request matching the saved lock state does
     * nothing. Locking uses AE OFF when the device lists it, or ON otherwise, and copies the last
     * measured ISO and exposure into both the request and the settings. Unlocking restores
     * ON_AUTO_FLASH, or ON under closeAEMode with the flash off.
     */
    public void setAEModeLock(boolean setLock, boolean settingActivity) {
        Log.d(TAG, "setAEModeLock 1: " + AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso + " , " + AtomAcount.getInstance().userInfo.HcameraParameter.isLockAEMode + " , " + isCameraConfig + " , " + setLock);
        if (AtomAcount.getInstance().userInfo.HcameraParameter.isLockAEMode == setLock
            || mPreviewBuilder == null || !isCameraConfig) {
            return;
        }
        Log.d(TAG, "setAEModeLock 2: ------- --- ");
        AtomAcount.getInstance().userInfo.HcameraParameter.isLockAEMode = setLock;
        setValueResult = false;
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (setLock) {
            if (modesData != null) {
                //需要硬件支持
                for (int item : modesData) {
                    Log.d(TAG, "setAEModeLock: ---- " + " " + item);
                    if (item == CaptureRequest.CONTROL_AE_MODE_OFF) {
                        setValueResult = true;
                        break;
                    }
                }
            }
            if (setValueResult) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_OFF);
            } else {
                Log.i(TAG, "setAEModeLock: CONTROL_AE_MODE_OFF is not supported");
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
            }
            if (currentISO != null) {
                mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(currentISO);
            }
            if (currentExposureTime != null) {
                mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(currentExposureTime);
            }
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            Log.w(TAG, "onCaptureCompleted  setAEModeLock: --------------  true , setValueResult = " + setValueResult);
            AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(false);
        } else {
            if (modesData != null) {
                //需要硬件支持
                for (int item : modesData) {
                    if (item == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                        setValueResult = true;
                    }
                }
            }
            if (setValueResult) {
                if (AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode && "off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
                } else {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH);
                }
            } else {
                Log.i(TAG, "setAEModeLock: CONTROL_AE_MODE_ON_AUTO_FLASH is not supported");
            }
            // Auto ISO is switched back on only when no ISO or exposure has been measured;
            // otherwise the saved auto flag stays false from the lock.
            if (currentISO == null || currentExposureTime == null) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(true);
            }
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            Log.w(TAG, "onCaptureCompleted  setAEModeLock: --------------  false");
        }
        setRepeatingRequest(null, null);
    }
    /*********************************************重复请求*******************************************************************************/

    private void setRepeatingRequest(CameraCaptureSession.CaptureCallback tempCaptureCallback, CaptureRequest.Builder builder) {
        // Resends builder, or mPreviewBuilder when it is null, as the repeating request with the
        // given callback or the shared one; high-speed sessions get a burst. It returns silently
        // without a session, syncs the flash state, and marks the camera configured only when
        // sending did not throw.
        if (mPreviewSession == null) {
            Log.e(TAG, "setRepeatingRequest: mPreviewSession = null");
            return;
        }
        boolean requestFailed = false;
        if (tempCaptureCallback == null) {
            tempCaptureCallback = mSessionCaptureStatusCallback;
        }
        if (builder == null) {
            builder = mPreviewBuilder;
        }
        try {
            if (isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = session.createHighSpeedRequestList(builder.build());
                session.setRepeatingBurst(mPreviewBuilderBurst, tempCaptureCallback, mBackgroundHandler);
            } else {
                mPreviewSession.setRepeatingRequest(builder.build(), tempCaptureCallback, mBackgroundHandler);
            }
            formatFlashStatus(builder);
        } catch (Exception e) {
            e.printStackTrace();
            requestFailed = true;
        } finally {
            if (!requestFailed) {
                setCameraConfig(true);
            }
        }
    }

    /****************************************录像*********************************************************/
    private Camera2Recorder mCamera2_recorder;
    /**
     * True from startRecorder until a stop finishes; openCamera also clears it.
     */
    private boolean isRecordering = false;
    private boolean isPauseRecorder = false;
    /**
     * Makes the recorder info callback and captureFailed run one at a time, so the two stop
     * triggers do not overlap.
     */
    private final Object infoListenerLock = new Object();
    private double ratio;
    private double resultMic;
    /**
     * The stop description posted with MSG_STOP_RECORDER, kept in a field so the session-close
     * listener can repost the same object.
     */
    private StopRecorder stopRecorder;

    /**
     * When a size or duration limit is hit, recording stops with the file saved, and a tag names
     * which limit was hit. Other info codes are only logged.
     */
    private MediaRecorder.OnInfoListener myInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {
            synchronized (infoListenerLock) {
                Log.d(TAG, "onInfo_error: " + what);
                Context context = BrilevexApp.getContext();
                if (mCamera2_recorder == null || context == null) {
                    return;
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_filesize");
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_duration");
                }
            }
        }
    };

    public void setRecordering(boolean isRecordering) {
        this.isRecordering = isRecordering;
    }

    public Camera2Recorder getmCamera2_recorder() {
        return mCamera2_recorder;
    }

    public boolean getIsRecordering() {
        return isRecordering;
    }

    public boolean getIsPauseRecorder() {
        return isPauseRecorder;
    }

    /**
     * Returns 0 without an active recorder. Otherwise the maximum amplitude is divided by 600 and
     * turned into decibels: an amplitude of 6000 gives a ratio of 10 and returns 20 * log10(10) =
     * 20. Ratios of 1 or less return 0.
     */
    public double getMICStatus() {
        if (mCamera2_recorder == null) {
            return 0;
        }
        if (mCamera2_recorder.getMyMediaRecorder() == null) {
            return 0;
        }
        if (mCamera2_recorder.getRecorderStatus() == Camera2Recorder.STATUS_DEFAULT) {
            return 0;
        }
        resultMic = 0;
        try {
            ratio = mCamera2_recorder.getMyMediaRecorder().getMaxAmplitude() / (double) BASE;
            if (ratio > 1) {
                //转换为分贝值
                resultMic = 20 * Math.log10(ratio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMic = 0;
        }
        return resultMic;
    }

    /**
     * Releases any previous recorder and builds a new one with the encoder, rate and size
     * settings, using current_rotation for orientation. A failure resets the recorder and is
     * rethrown as an IOException with the message.
     */
    public void initRecorder(int videoEncoder, int audioEncoder, int outputFormat, int videoBitRate, int audioBitRate,
                             int frameRate, int captureRate, CameraSize size, String path, int rotation)
            throws IOException {
        try {
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
            }
            mCamera2_recorder = new Camera2Recorder(myInfoListener);
            mCamera2_recorder.initRecorder(videoEncoder, audioEncoder, outputFormat, videoBitRate, audioBitRate,
                    frameRate, captureRate, size, path, current_rotation);
            Log.d(TAG, "initRecorder: isCameraConfig = " + isCameraConfig + " , " + rotation + " , " + current_rotation
                       + " , " + frameRate);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera2_recorder.resetRecord();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Rebuilds the session around the preview surface and, when initRecorder made one, the
     * recorder surface, then starts recording right after asking for the session. A failure clears
     * the recording state, releases the recorder and, when a context exists, broadcasts
     * lapse_stop_recoder with m2_device_nonsupport, deletes the output file and restarts preview.
     * Nothing happens without a device.
     */
    public void startRecorder() throws Exception {
        if (mCameraDevice == null) {
            return;
        }
        try {
            currentId = AppControlModel.getInstance().currentModelID;
            setCameraConfig(false);
            CameraSize pictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startRecorder: " + pictureSize.toString() + " , " + previewSize.toString() + " , " + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode
                && !(currentId == R.string.m2_static_time_delay
                     || currentId == R.string.m2_dynamic_time_delay)) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            mPreviewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
            int[] openFpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean mVideoPictureMode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
            List<Surface> surfaceList = new ArrayList<>();
            // The existing preview Surface is reused when there is one.
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            Surface previewSurface = mSurface;
            surfaceList.add(previewSurface);
            mPreviewBuilder.addTarget(previewSurface);
            CameraVideoSize ch = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize vs = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (mCamera2_recorder != null) {
                Log.d(TAG, "startRecorder: -----------------------   isSupportIFrame = "
                           + AtomAcount.getInstance().userInfo.camera2Parameters.isSupportIFrame());
                Surface media_surface = mCamera2_recorder.getSurface();
                surfaceList.add(media_surface);
                mPreviewBuilder.addTarget(media_surface);
            }
            // Marked as recording before the session configures, so updatePreview in onConfigured
            // already pins the frame rate.
            isRecordering = true;
            Log.d(TAG, "startPreview: isAddImageSurface = " + isAddImageSurface + " , currentId = "
                       + BrilevexApp.getContext().getResources().getString(currentId));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mVideoPictureMode && ((currentId == R.string.m2_slow_motion && ch.isSupporedMaxFps(openFpsRange)) || vs.getConfigVideoFps() > 30)) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaceList, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            } else {
                mCameraDevice.createCaptureSession(surfaceList, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startPreview: isHighSpeedSession = " + isHighSpeedSession);
            mCamera2_recorder.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            isRecordering = false;
            Context context = BrilevexApp.getContext();
            String outputPath = null;
            if (mCamera2_recorder != null) {
                outputPath = mCamera2_recorder.getOutputPath();
                Log.e(TAG, "startRecorder: error");
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
            if (context != null) {
                Intent intent = new Intent("lapse_stop_recoder");
                intent.putExtra("M2Camera2", "m2_device_nonsupport");
                context.sendBroadcast(intent);
                resetAfterStopRecorder(true, outputPath);
            }
        }
    }

    /**
     * Returns unless a recording is active. It records how to finish, posts MSG_STOP_RECORDER 1200
     * ms out as a fallback, and closes the session. isCaptureFailed leads to deletion of the file,
     * isSave to saving it, and errorTag to a broadcast.
     */
    public void stopRecorder(boolean isInfoStop, boolean isCaptureFailed, boolean isSave, String errorTag) {
        Log.d(TAG, "stopRecorder: isRecordering = " + isRecordering + " , " + isInfoStop);
        if (!isRecordering) {
            return;
        }
        try {
            String videoPath = mCamera2_recorder != null ? mCamera2_recorder.getOutputPath() : null;
            stopRecorder = new StopRecorder(isCaptureFailed, isSave, videoPath, errorTag);
            // Once the session closes, the stop is reposted 50 ms out, replacing the 1200 ms
            // fallback posted below.
            setOnSessionCloseListener("M2Camera2_StopRecorder", new OnSessionCloseListener() {
                @Override
                public void onClose() {
                    //会话关闭后尽快停止录像
                    mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
                    mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 50);
                }
            });
            mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200);
            isCanStopRecorder = true;
            // Closing the preview session is what normally fires the listener above.
            closePreviewSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a stop under the camera lock. An active recording on an open camera is stopped,
     * reset and released, the file is deleted on capture failure or saved when isSave, and preview
     * restarts. Tagged or failed stops are broadcast. Any exception, not only an interrupt, is
     * rethrown as a RuntimeException.
     */
    public void continueStopRecorder(boolean isCaptureFailed, boolean isSave, String errorTag, String videoPath) {
        Log.d(TAG, "StopRecorderRunnable_run: " + mCamera2_recorder + " , " + isRecordering + " , " + isCameraClose);
        try {
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null && isRecordering && !isCameraClose) {
                try {
                    videoPath = mCamera2_recorder.getOutputPath();
                    // The recorder is stopped when it is paused, or when it is running and the
                    // stop did not come from a capture failure; a failed recording is only reset.
                    if ((!isCaptureFailed && mCamera2_recorder.getRecorderStatus() == Camera2Recorder.STATUS_START)
                        || mCamera2_recorder.getRecorderStatus() == Camera2Recorder.STATUS_PAUSE) {
                        mCamera2_recorder.stopRecord();
                    }
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                    mCamera2_recorder = null;
                    isRecordering = false;
                    setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    resetAfterStopRecorder(isCaptureFailed, videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                        isRecordering = false;
                        setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    }
                } finally {
                    // The save runs in finally, so the path is saved even when stopping threw.
                    if (isSave) {
                        Log.d(TAG, "run:StopRecorderRunnable  videoPath = " + videoPath);
                        CameraUtils.getInstance().saveMedia(videoPath, true);
                    }
                }
                Log.d(TAG, "run: onCaptureFailed  1111111");
                Context context = BrilevexApp.getContext();
                // errorTag names a limit or failure for receivers of lapse_stop_recoder; capture
                // failures also send recoder_error_to_make_view_reset.
                if (context != null && errorTag != null) {
                    Intent intent = new Intent("lapse_stop_recoder");
                    intent.putExtra("M2Camera2", errorTag);
                    context.sendBroadcast(intent);
                }
                if (context != null && isCaptureFailed) {
                    Log.d(TAG, "run: onCaptureFailed  2222222");
                    Intent intent = new Intent("recoder_error_to_make_view_reset");
                    intent.putExtra("M2Camera2", "m2_recorder_fail_hevc");
                    context.sendBroadcast(intent);
                }
                return;
            }
            // With no active recording, or once the camera was closed, the recorder is only reset
            // and released.
            if (mCamera2_recorder != null) {
                mCamera2_recorder.resetRecord();
                mCamera2_recorder.release();
                mCamera2_recorder = null;
                isRecordering = false;
                setOnSessionCloseListener("M2Camera2_StopRecorder", null);
            }
            if (isSave && isRecordering) {
                CameraUtils.getInstance().saveMedia(videoPath, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * A failed capture deletes its partial file when one exists. Preview restarts unless the
     * camera was closed in the meantime.
     */
    private void resetAfterStopRecorder(boolean isCaptureFailed, String path) {
        Log.d(TAG, "resetAfterStopRecorder: isCaptureFailed = " + isCaptureFailed + " , path = " + path);
        if (isCaptureFailed && path != null) {
            Log.d(TAG, "resetAfterStopRecorder: 2222");
            File file = new File(path);
            if (file.exists()) {
                Log.d(TAG, "resetAfterStopRecorder: 3333");
                file.delete();
            }
        }
        if (!isCameraClose) {
            startPreview();
        }
    }

    /**
     * The pause flag follows the call even without a recorder, so getIsPauseRecorder reports the
     * last request.
     */
    public void pauseRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.pauseRecord();
        }
        isPauseRecorder = true;
    }

    public void resumeRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.resumeRecord();
        }
        isPauseRecorder = false;
    }

    /**
     * closeAEMode 下根据AE模式同步闪光灯状态
     */
    private void formatFlashStatus(CaptureRequest.Builder builder) {
        // Only under closeAEMode: keeps the saved flash string in step with the AE mode on
        // builder. ON_AUTO_FLASH with "off" saved becomes "auto", and any other AE mode with
        // "auto" saved becomes "off"; each change broadcasts format_flash_status.
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode || builder == null) {
            return;
        }
        Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode == null) {
            Log.e(TAG, "formatFlashStatus: aeMode == null");
            return;
        }
        if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
            if ("off".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
                AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "auto";
                Intent intent = new Intent("format_flash_status");
                mContext.sendBroadcast(intent);
            }
        } else if ("auto".equals(AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode)) {
            AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "off";
            Intent intent = new Intent("format_flash_status");
            mContext.sendBroadcast(intent);
        }
    }
    /********************************************final setSessionCloseCallback*******************************************************************************/

    public interface DelayImageFormatConfigListener {
        /**
         * 延时摄影拍摄模式 相机重新配置启动会话
         */
        void configStart();

        //相机重新配置完成
        void configEnd();
    }

    /**
     * setImageReaderCallBack sends configStart, and every session that configures sends configEnd.
     */
    public void setDelayImageFormatConfigListener(DelayImageFormatConfigListener listener) {
        delayImageFormatConfigListener = listener;
    }

    /**
     * 设置一次拍照流程完成监听
     *
     * @param listener
     */
    public void setCompleteTakePhotoListener(CompleteTakePhotoListener listener) {
        completeTakePhotoListener = listener;
    }

    /**
     * Called from the JPEG listener's clear() after a saved or delivered still, not for dropped or
     * unrequested frames.
     */
    public interface CompleteTakePhotoListener {
        void complete();
    }

    /**
     * 设置帧监听
     * 设置null 清除当前帧回调
     *
     * @param listener
     */
    public void setOnFrameListener(M2Camera2.OnFrameListener listener) {
        // A null listener is not cleared at once: the JPEG listener drops it in clear() after the
        // next frame it handles.
        if (listener == null) {
            resetFrameListener = true;
        } else {
            resetFrameListener = false;
            onFrameListener = listener;
        }
    }

    /**
     * 获取当前帧的原始值
     *
     * @param bitmap
     */
    public void setGetBitmap(GetBitmap bitmap) {
        // While set, every frame from the JPEG reader goes to this receiver instead of being
        // saved.
        getBitmap = bitmap;
    }

    public interface OnFrameListener {
        void onFrame(byte[] data, int w, int h);
    }

    private OnFrameListener onFrameListener;
    /**
     * Closes both readers and sets each field to null even when close throws, so later code can
     * test the fields.
     */
    private void closeImageReader() {
        try {
            if (mImageReader != null) {
                mImageReader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: mImageReader.close() failed");
            e.printStackTrace();
        } finally {
            mImageReader = null;
        }

        try {
            if (rawImageReader != null) {
                rawImageReader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        } finally {
            rawImageReader = null;
        }
    }

    public interface GetBitmap {
        void returnBitmap(byte[] yuv_Data, int width, int height);
    }

    /****************************************m2_camera_close_listener*******************************************************************************/

    private void closeSessionCallback() {
        // Runs each registered close listener under sessionLock. A listener that throws stops the
        // loop for the ones after it, and the exception is only printed.
        try {
            synchronized (sessionLock) {
                for (SessionCloseInfo sessionCloseInfo : sessionCloseInfos) {
                    if (sessionCloseInfo.getSessionCloseListener() != null) {
                        sessionCloseInfo.getSessionCloseListener().onClose();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one listener per tag: an existing tag gets the new listener, a new tag is
     * appended, and a null listener removes the entry. setCameraConfig walks this list on every
     * call.
     */
    public void setCameraConfigListener(String tag, M2Camera2.CameraConfigListener listener) {
        CameraConfigInfo temp = null;
        for (CameraConfigInfo configInfo : cameraConfigInfos) {
            if (configInfo.getTag().equals(tag)) {
                temp = configInfo;
                temp.setConfigListener(listener);
                break;
            }
        }
        if (temp == null) {
            temp = new CameraConfigInfo(tag, listener);
            cameraConfigInfos.add(temp);
        }

        if (listener == null) {
            cameraConfigInfos.remove(temp);
        }
    }

    public interface CameraConfigListener {
        /**
         * 相机是否配置完成
         */
        void onConfig(boolean isConfig);     //相机配置是否完成
    }

    /**
     * A tag and listener pair held in cameraConfigInfos.
     */
    private class CameraConfigInfo {
        private String Tag;
        private M2Camera2.CameraConfigListener configListener;

        CameraConfigInfo(String tag, M2Camera2.CameraConfigListener configListener) {
            Tag = tag;
            this.configListener = configListener;
        }

        String getTag() {
            return Tag;
        }

        void setTag(String tag) {
            Tag = tag;
        }

        M2Camera2.CameraConfigListener getConfigListener() {
            return configListener;
        }

        void setConfigListener(M2Camera2.CameraConfigListener configListener) {
            this.configListener = configListener;
        }
    }

    /**
     * Registry that setCameraConfigListener maintains and setCameraConfig notifies.
     */
    private ArrayList<M2Camera2.CameraConfigInfo> cameraConfigInfos = new ArrayList<>();

    /**
     * Guards sessionCloseInfos for registration and for closeSessionCallback.
     */
    private final Object sessionLock = new Object();

    /**
     * Same per-tag rules as setCameraConfigListener, under sessionLock. stopRecorder registers
     * "M2Camera2_StopRecorder" here, and continueStopRecorder removes it.
     */
    public void setOnSessionCloseListener(String tag, M2Camera2.OnSessionCloseListener listener) {
        synchronized (sessionLock) {
            SessionCloseInfo temp = null;
            for (SessionCloseInfo sessionCloseInfo : sessionCloseInfos) {
                if (sessionCloseInfo.getTag().equals(tag)) {
                    temp = sessionCloseInfo;
                    temp.setSessionCloseListener(listener);
                    break;
                }
            }
            if (temp == null) {
                temp = new SessionCloseInfo(tag, listener);
                sessionCloseInfos.add(temp);
            }

            if (listener == null) {
                sessionCloseInfos.remove(temp);
            }
        }
    }

    /**
     * A tag and listener pair held in sessionCloseInfos.
     */
    private class SessionCloseInfo {
        private String Tag;
        private M2Camera2.OnSessionCloseListener sessionCloseListener;

        SessionCloseInfo(String tag, M2Camera2.OnSessionCloseListener sessionCloseListener) {
            Tag = tag;
            this.sessionCloseListener = sessionCloseListener;
        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            Tag = tag;
        }

        public M2Camera2.OnSessionCloseListener getSessionCloseListener() {
            return sessionCloseListener;
        }

        public void setSessionCloseListener(M2Camera2.OnSessionCloseListener sessionCloseListener) {
            this.sessionCloseListener = sessionCloseListener;
        }
    }

    private ArrayList<M2Camera2.SessionCloseInfo> sessionCloseInfos = new ArrayList<>();

    /**
     * Runs on the thread that called closePreviewSession when session closing is off, or on the
     * background handler when the session reports it has closed.
     */
    public interface OnSessionCloseListener {
        void onClose();
    }

    public interface AutoFocusListener {
        void onAutoFocus();
    }

    /**
     * Receives the faces of every frame that has some, and one empty array after they vanish.
     */
    public interface onFaceFoundListener {
        void onFace(Face[] faces);
    }
}
