package com.brilevex.atom2.camera2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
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
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.helper.OnYuvEncodeListener;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.utils.ImgUtils;
import com.brilevex.atom2.utils.LocationSupplier;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.zeusee.main.hyperlandmark.jni.utils.ImageConvert;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class M2Camera2 {

    /**
     * Seeds preHasRawImage from the stored settings. It ends true only in photo mode
     * (video_picture_mode false) with a stored raw picture size whose width and height are both
     * nonzero. startPreview compares this flag with whether a RAW reader exists to decide if the
     * camera must be reopened. An exception while reading the settings is only printed, and the
     * flag keeps whatever was already assigned.
     */
    public M2Camera2() {
        try {
            // Equivalent to negating video_picture_mode: video mode starts without RAW, photo mode
            // starts assuming RAW until the size check below.
            preHasRawImage = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode ? false : true;
            if (!Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode) {
                CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
                if (pictureSize.getWidth() == 0 || pictureSize.getHeight() == 0) {
                    preHasRawImage = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * What is posted on mBackgroundHandler to finish stopping a recording; the message object is
     * the current StopRecorder. closePreviewSession drops every other queued message but posts
     * this one again when it was pending.
     */
    public static final int MSG_STOP_RECORDER = 0x00;
    private static final String TAG = "M2CAMERA2";
    /**
     * States of the still-capture state machine advanced in mSessionCaptureStatusCallback.process:
     * lockFocus sets WAITING_LOCK, runPrecaptureSequence sets WAITING_PRECAPTURE, process moves on
     * to WAITING_NON_PRECAPTURE and then PICTURE_TAKEN when it calls takePicture, and unlockFocus
     * returns to PREVIEW.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Divisor for the recorder's maximum amplitude in getMICStatus; an amplitude of 600 or less
     * gives a ratio of at most 1 and reads as 0 dB.
     */
    private static final int BASE = 600;
    /**
     * Held by the JPEG reader callback and by every step of the RAW listener, so a RAW frame and
     * its capture result are paired under one lock.
     */
    private final Object imageReaderLock = new Object();
    /**
     * Held while the YUV reader is closed in initYuvImage and closeCamera and while each YUV frame
     * is converted and handed out, so a close cannot run in the middle of a frame.
     */
    private final Object yuvImageLock = new Object();
    /**
     * Serializes the recorder info callback with captureFailed; both can call stopRecorder.
     */
    private final Object infoListenerLock = new Object();
    /**
     * Guards sessionCloseInfos for registration and for closeSessionCallback's loop over the
     * listeners.
     */
    private final Object sessionLock = new Object();
    private Context mContext;
    private int currentId;
    /**
     * Checked at the start of openCamera; only CAMERA is required for the open to go ahead,
     * RECORD_AUDIO is only requested.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    public static String[] getVideoPermissions() {
        return VIDEO_PERMISSIONS;
    }
    private static M2Camera2 m2Camera2;
    /**
     * Lazily creates the shared instance with a double check inside the class lock, so concurrent
     * first calls build one object.
     */
    public static M2Camera2 getInstance(){
        if(m2Camera2==null){
            synchronized (M2Camera2.class) {
                if (m2Camera2 == null)
                    m2Camera2 = new M2Camera2();
            }
        }
        return m2Camera2;

    }
    /**
     * Receives the face array from completed results; set by setOnFaceFoundListener or
     * setFaceDetect.
     */
    private M2Camera2.onFaceFoundListener mOnFaceFoundListener;
    private M2Camera2.AutoFocusListener mAutoFocusListener;
    /**
     * onOpen fires after startPreview in onOpened; onClose fires at the start of closeCamera,
     * before the permit is taken.
     */
    private OnSessionListener onSessionListener;
    private Activity mActivity;
    /**
     * Set only through setCameraId. It gates the RAW reader (null or "1" gets none) and selects
     * the characteristics for zoom crops and DNG creation; openCamera itself opens the id stored
     * in camera2Parameters.
     */
    private String cameraId;
    /**
     * One permit shared by open, close, session close and recorder stop. openCamera takes it and
     * the device state callback returns it; closeCamera, closePreviewSession and
     * continueStopRecorder each acquire it and release it in a finally block.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * True while the permit taken by openCamera has not been given back. Every release site uses
     * getAndSet(false), so whichever of onOpened, the teardown callbacks or an abandoned open runs
     * first returns it once and the rest skip.
     */
    private final AtomicBoolean openPermitHeld = new AtomicBoolean(false);
    private CameraDevice mCameraDevice;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraManager mCameraManager;
    /**
     * Request builder for the repeating preview. Each setter mutates it and resubmits it, so its
     * controls pile up across calls until startPreview or startRecorder creates a fresh one from a
     * template.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest mPreviewRequest;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Surface wrapping mSurfaceTexture; startPreview makes a new one per session and the teardown
     * paths release it.
     */
    private Surface mSurface;

    /**
     * JPEG still reader (5 images), recreated by initImageReader; its callback sends bytes to the
     * image-data listeners or to onFrameListener in delay models.
     */
    private ImageReader mImageReader;
    /**
     * YUV_420_888 reader at the video size (3 images) feeding the encode and delay listeners; only
     * placed in the session on the delay and wide-angle paths.
     */
    private ImageReader yuvImageReader;
    /**
     * RAW_SENSOR reader (5 images) that exists only for shooting model 2 on a camera other than
     * "1" with a stored raw size; null means RAW is off for the session.
     */
    private ImageReader rawImageReader;
    /**
     * Record whether the JPEG and RAW reader surfaces were put into the current session's output
     * list; startPreview sets them per branch.
     */
    private boolean isAddImageSurface = false;
    private boolean isAddRawImageSurface = false;
    /**
     * takePicture modes: DEFAULT always unlocks focus afterwards, EXPOSURE can lock AE to stored
     * ISO and time and unlocks only on request, FOCUSING resets the triggers and resumes the
     * preview without unlocking.
     */
    public static final int TAKEMODE_DEFAULT = 1;
    public static final int TAKEMODE_EXPOSURE = 2;
    public static final int TAKEMODE_FOCUSING = 3;


    /**
     * Handler for session, capture and reader callbacks and for MSG_STOP_RECORDER; only setHandler
     * assigns it.
     */
    private Handler mBackgroundHandler;
    private Float maxFocal;
    /**
     * Face detect mode requested while faces are shown. openCamera replaces the default with the
     * highest advertised mode when the stored maxFace is positive.
     */
    private Integer mFaceDetectMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL;
    private boolean mFaceDetectSupported = false;
    /**
     * Full sensor pixel array size read in openCamera.
     */
    private Size mPixelSize;
    /**
     * Stored maximum face count; a positive value marks face detection as supported in openCamera.
     */
    private int maxFace = 0;
    private boolean isShowShutter = true;
    /**
     * True once a repeating request has been accepted; most setters return early while it is
     * false. Every change goes through setCameraConfig, which also notifies the registered
     * CameraConfigListeners.
     */
    private boolean isCameraConfig = false;
    private boolean isTakeLightPainting = false;
    /**
     * Set when setOnFrameListener gets null. The JPEG callback's clear() then drops
     * onFrameListener after the image in hand, so a frame already being handled still reaches the
     * old listener.
     */
    private boolean resetFrameListener;
    /**
     * Cleared when closeCamera closes the device and set again in StateCallBack.onClosed, so a
     * caller can poll whether the close has finished.
     */
    private boolean isCloseCompleted = false;
    /**
     * True when the current session is a constrained high-speed one; every submit path then casts
     * mPreviewSession and sends a list from createHighSpeedRequestList instead of a single
     * request.
     */
    private boolean isHighSpeedSession = false;

    /**
     * Sensor orientation, active array and facing cached by openCamera for callers through the
     * getters below.
     */
    private Integer characteristics_sensor_orientation;
    private Rect characteristics_active_array_size;
    private boolean characteristics_is_front_facing;

    /**
     * Working values for getMICStatus.
     */
    private double ratio;
    private double resultMic;
    /**
     * Set when the recorder reports a size or duration limit; updatePreview clears it after a
     * successful rebuild.
     */
    private boolean isRecorderInfoError;
    /**
     * Listener given to every Camera2Recorder this class creates. A max file size or max duration
     * report stops recording with isSave true and a tag naming the limit; other codes are only
     * logged. Nothing happens without a recorder or an application context.
     */
    private MediaRecorder.OnInfoListener myInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            synchronized (infoListenerLock) {
                Log.d(TAG, "onInfo_error: " + what);
                final Context context = BrilevexApp.getContext();
                if(mCamera2_recorder==null ||context ==null){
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
    /**
     * True from startRecorder (or setRecordering) until the stop completes; it pins the preview
     * fps range in updatePreview and gates stopRecorder and captureFailed.
     */
    private boolean isRecordering = false;
    private boolean isPauseRecorder = false;
    /**
     * Current recorder; startPreview replaces it in video mode, initRecorder replaces it on
     * demand, and the stop and close paths release it.
     */
    private Camera2Recorder mCamera2_recorder;

    //  raw_dng
    private DngCreator dngCreator;

    /**
     * Current state of the still-capture state machine, read on every result by process().
     */
    private int mState = STATE_PREVIEW;
    /**
     * True after an empty face report was sent, so an empty array goes to the listener once when
     * faces disappear instead of on every frame.
     */
    private boolean hasNoFace = true;
    /**
     * -1 when no wait is timed; otherwise the wall-clock ms at which a wait began, compared
     * against 1000 ms and 500 ms in process().
     */
    private long take_prepare_time = -1;
    private int mImageFormat = ImageFormat.YUV_420_888;
    /**
     * Last AE state seen in any result, or null when the device stops reporting it.
     */
    private Integer capture_result_ae;
    /**
     * Degrees used as JPEG_ORIENTATION and, through getExifOrientation, as DNG orientation; 90
     * until setCurrent_rotation changes it.
     */
    private int current_rotation = 90;
    /**
     * Whether the camera was last opened expecting a RAW reader; startPreview flips it and reopens
     * the camera when it no longer matches.
     */
    private boolean preHasRawImage;

    public void setOnSessionListener(OnSessionListener onSessionListener) {
        this.onSessionListener = onSessionListener;
    }

    public void setOnFaceFoundListener(onFaceFoundListener mOnFaceFoundListener) {
        this.mOnFaceFoundListener = mOnFaceFoundListener;
    }

    public void setOnAutoFocusListener(AutoFocusListener mAutoFocusListener) {
        this.mAutoFocusListener = mAutoFocusListener;
    }

    public Size getmPixelSize() {
        return mPixelSize;
    }

    /**
     * Only the Handler is stored; the HandlerThread argument is not kept.
     */
    public void setHandler(HandlerThread handlerThread, Handler mBackgroundHandlerArg) {
        mBackgroundHandler = mBackgroundHandlerArg;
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

    /**
     * See cameraId: this id drives RAW gating, zoom and DNG characteristics, not which camera
     * openCamera opens.
     */
    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public CameraCharacteristics getmCameraCharacteristics() {
        return mCameraCharacteristics;
    }

    public void setmCameraCharacteristics(CameraCharacteristics mCameraCharacteristics) {
        this.mCameraCharacteristics = mCameraCharacteristics;
    }

    private OnYuvEncodeListener onYuvEncodeListener;
    private OnYuvEncodeListener onYuvDelayListener;

    /**
     * A null argument does not clear the listener at once; it sets resetFrameListener so the JPEG
     * callback drops the listener after its next image. A non-null listener cancels a pending
     * reset.
     */
    public void setOnFrameListener(OnFrameListener onFrameListener) {
        if (onFrameListener == null) {
            resetFrameListener = true;
        } else {
            resetFrameListener = false;
            this.onFrameListener = onFrameListener;
        }
    }

    public void setOnYuvEncodeListener(OnYuvEncodeListener onYuvEncodeListener) {
        this.onYuvEncodeListener = onYuvEncodeListener;
    }

    public void setOnYuvDelayListener(OnYuvEncodeListener onYuvDelayListener) {
        this.onYuvDelayListener = onYuvDelayListener;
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

    public void setShowShutter(boolean showShutter) {
        isShowShutter = showShutter;
    }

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
     * Stores the flag and calls every registered listener with it, also when the value did not
     * change.
     */
    public void setCameraConfig(boolean cameraConfig) {
        isCameraConfig = cameraConfig;
        for (CameraConfigInfo cameraConfigInfo : cameraConfigInfos) {
            if (cameraConfigInfo.getConfigListener() != null) {
                cameraConfigInfo.getConfigListener().onConfig(isCameraConfig);
            }
        }
    }

    public int getCurrent_rotation() {
        return current_rotation;
    }

    /**
     * getExifOrientation maps only 0, 90, 180 and 270 after folding into 0..359; any other value
     * gives ORIENTATION_NORMAL for DNG files.
     */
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

    public Integer getCurrentISO() {
        return currentISO;
    }

    public Long getCurrentExposureTime() {
        return currentExposureTime;
    }

    public Float getCurrentDistance() {
        return currentDistance;
    }

    /**
     * True only after StateCallBack.onClosed has run for the last closed device.
     */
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
     * Latest values from completed preview results. ISO and exposure time are tracked only when
     * the settings say AE off is supported; the manual exposure, AE lock and still capture paths
     * reuse them.
     */
    private Integer currentISO = null;
    private Integer currentEV = null;
    private Long currentExposureTime = null;
    private Float currentDistance = null;
    private boolean isCanStopRecorder = true;
    /**
     * Set once a result reports distortion correction off, then passed to getNewRect for every
     * zoom crop.
     */
    private boolean isDistortionMode = false;
    private Integer distortion_mode = 0;
    private CameraCharacteristics.Key<Rect> currentRectSize = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE;
    /**
     * Reset to 0 when a capture sequence completes and when closeCamera closes the device.
     */
    private int errorCount = 0;
    /**
     * Set by closeCamera and cleared in onOpened. continueStopRecorder and resetAfterStopRecorder
     * check it so a finished recording does not rebuild the preview on a camera that is closing.
     */
    private boolean isCameraClose = false;
    private final MediaActionSound media_action_sound = new MediaActionSound();
    /**
     * Which of the AE modes OFF, ON_AUTO_FLASH and ON the device lists, refreshed on each
     * setISOMode call.
     */
    private boolean has_AE_OFF = false;
    private boolean has_AE_AUTO_FLASH = false;
    private boolean has_AE_ON = false;
    /**
     * Scratch array for the AF or AE mode list currently being searched; setAutoAeMode,
     * setAEModeLock, setFlashMode and setISOMode all overwrite it.
     */
    private int[] modesData;
    /**
     * Scratch value shared by setFlashMode, setFlash, setISOMode and setExposure_time; it holds an
     * AE mode, a flash mode or an ISO depending on the caller.
     */
    private int paramterValue;
    private boolean setValueResult = false;
    /**
     * Set by captureFailed on the first qualifying failure and cleared by the next completed
     * preview result, so one burst of failures stops the recording once.
     */
    private boolean isCaptureFail = false;

    /**
     * Must run before openCamera, which returns without opening while mCameraManager is null.
     */
    public void setContext(Context context) {
        this.mContext = context;
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraManager getmCameraManager() {
        return mCameraManager;
    }

    // Check Permission.
    private boolean hasPermissionsGranted(String[] permissions) {
        // Returns false at the first permission not granted; an empty array gives true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Check Permission.
    private void requestVideoPermissions() {
        // The request only goes out when no permission needs a rationale. The grant arrives
        // asynchronously, so openCamera carries on and checks CAMERA itself right after.
        if (!shouldShowRequestPermissionRationale(VIDEO_PERMISSIONS)) {
            ActivityCompat.requestPermissions(mActivity, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
        }
    }

    // Check Permission.
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static final int REQUEST_VIDEO_PERMISSIONS = 1;

    /**
     * Opens the camera whose id is stored in camera2Parameters, first closing any device that is
     * still open. It returns quietly without CAMERA permission or a CameraManager, returns without
     * opening when no picture size is stored, and rethrows any other failure as a plain Exception
     * carrying only the message. The device comes up asynchronously: StateCallBack.onOpened
     * continues with startPreview.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public void openCamera(SurfaceTexture mSurfaceTexture_, int width, int height) throws Exception {
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            requestVideoPermissions();
        }
        Log.d(TAG, "onOpened updatePreview:---");
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || mCameraManager == null) {
            Log.d(TAG, "openCamera not permission");
            return;
        }
        // Marks that this call acquired the permit, so the catch block releases only a permit this
        // call took and not one an earlier step failed before acquiring.
        boolean permitTaken = false;
        try {
            // An already open device is closed first, before the permit is taken, since both
            // closes acquire it themselves.
            if(mCameraDevice != null){
                closePreviewSession();
                closeCamera();
            }
            // The permit taken here is returned in this method only when the open is abandoned.
            // Otherwise the device state callback returns it, so a second open within 2500 ms of
            // an unfinished one fails with this exception.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // From here until a device callback or an abandoned open, openPermitHeld tells the
            // release sites that this permit is still out.
            openPermitHeld.set(true);
            permitTaken = true;
            // Setters are blocked until the new session's first request is accepted.
            setCameraConfig(false);
            mSurfaceTexture = mSurfaceTexture_;
            String[] strings=mCameraManager.getCameraIdList();
            for (String id:strings){
                Log.d(TAG, "openCamera: ------ id = " + id);
            }
            // Numeric id from the stored settings turned into the string form CameraManager
            // expects, e.g. 0 becomes "0".
            String openCameraId=""+Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
            Log.d(TAG, "cameraId : " + openCameraId+" , mSurfaceTexture : "+mSurfaceTexture+" , mSurface : "+mSurface);
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(openCameraId);
            mPixelSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            // Face detection is enabled only when the device lists at least one mode and the
            // stored maxFace is positive; otherwise mFaceDetectSupported and mFaceDetectMode keep
            // their previous values.
            int[] fd_codes = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            maxFace = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxFace();
            if (fd_codes != null && fd_codes.length > 0) {
                List<Integer> modeList = new ArrayList<>();
                for (int code : fd_codes) {
                    modeList.add(code);
                    Log.d(TAG, "setUpCameraOutputs: FD type:" + Integer.toString(code));
                }
                Log.d(TAG, "setUpCameraOutputs: FD count" + Integer.toString(maxFace));
                if (maxFace > 0) {
                    mFaceDetectSupported = true;
                    // Collections.max takes the numerically largest code, so a device listing [0,
                    // 1, 2] gets 2, which is FULL.
                    mFaceDetectMode = Collections.max(modeList);
                }
            }

            // The white balance list is only logged here; setWhiteBalances reads it again when a
            // mode is applied.
            int[] awbModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);//支持哪些白平衡模式
            for(int var : awbModes){
                Log.e(TAG, "openCamera: white ---- value = "+var);
            }
            float[] apertures = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            Range<Integer>[] items = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if(items != null){
                for (Range<Integer> item : items){
                    Log.d(TAG, "openCamera: item : " + item.toString());
                }
            }

            // Without a stored picture size the camera is not opened. The permit taken above is
            // returned on this path.
            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            if (cameraSize == null) {
                Log.e(TAG, "openCamera: pictureSize = null");
                if (openPermitHeld.getAndSet(false)) {
                    mCameraOpenCloseLock.release();
                }
                return;
            }
            Log.d(TAG, "openCamera: cameraSize : " + cameraSize);
            // The readers are sized from the stored picture size here; startPreview recreates them
            // when it builds the session.
            initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
            Log.d(TAG, "openCamera:getSurface : " + mImageReader.getSurface());
            // Kept for isSupporMediaRecorder_24; closeCamera clears it.
            streamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            Size[] sizes = streamConfigurationMap.getOutputSizes(MediaRecorder.class);
            for (Size size : sizes){
                Log.d(TAG, "openCamera: size = " + size.toString());
            }
            Size[] pictures = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
            for (Size size : pictures){
                Log.d(TAG, "openCamera: pictures = " + size.toString());
            }
            int[] outputFormats = streamConfigurationMap.getOutputFormats();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int[] inputFormats = streamConfigurationMap.getInputFormats();
                if(inputFormats != null){
                    for (int format : inputFormats){
                        Log.d(TAG, "openCamera: inputFormats "+format);
                    }
                }
            }
            if(outputFormats !=null){
                for (int format : outputFormats){
                    Log.d(TAG, "openCamera: outputFormats "+format);
                }
                Log.d(TAG, "openCamera: YUV_420_888 = 35 , RAW_SENSOR = 32");
            }
            Integer value = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Log.d(TAG, "openCamera: " + value);
            Float minFocusDistance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            Log.d(TAG, "openCamera: LENS_INFO_MINIMUM_FOCUS_DISTANCE : " + minFocusDistance);
            Range<Long> exposureTimeRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Log.d(TAG, "openCamera: SENSOR_INFO_EXPOSURE_TIME_RANGE : " + exposureTimeRange);

            // Cached for the getters; facing keeps its previous value when the device does not
            // report it.
            characteristics_sensor_orientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            characteristics_active_array_size = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if(facing != null){
                characteristics_is_front_facing = facing == CameraCharacteristics.LENS_FACING_FRONT;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                float[] result = mCameraCharacteristics.get(CameraCharacteristics.LENS_DISTORTION);
                Log.d(TAG, "openCamera: " + "result" + result);
            }

            // A null handler makes StateCallBack run on the calling thread's looper rather than on
            // mBackgroundHandler.
            mCameraManager.openCamera(openCameraId, new StateCallBack(), null);
            // A new open never starts in the recording state.
            isRecordering = false;

        } catch (Exception e) {
            e.printStackTrace();
            // The permit is returned only when this call took it and no callback has returned it
            // yet.
            if (permitTaken && openPermitHeld.getAndSet(false)) {
                mCameraOpenCloseLock.release();
            }
            throw new Exception(e.getMessage());
        }
    }


    /**
     * Device lifecycle callback, one per openCamera call. Each path first returns the open permit
     * if it is still held.
     */
    private class StateCallBack extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d(TAG, "StateCallBack--updatePreview--onOpened : mCameraDevice : "+mCameraDevice+" , cameraDevice : "+cameraDevice);
            // The permit goes back before startPreview, because startPreview may call closeCamera,
            // which waits for the same permit.
            if (openPermitHeld.getAndSet(false)) {
                mCameraOpenCloseLock.release();
            }
            try {
                // The listener learns whether the opened device has id "1".
                if(onStartPreviewListener != null){
                    onStartPreviewListener.onOpened("1".equals(cameraDevice.getId()));
                }
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Log.d(TAG, "StateCallBack camera device create complete");
                // mCameraDevice must be set before startPreview, which returns at once while it is
                // null.
                mCameraDevice = cameraDevice;
                isCameraClose = false;
                // Builds the session; the preview starts later in
                // mSessionStatusCallback.onConfigured.
                startPreview();//开始预览
                if(onSessionListener != null){
                    onSessionListener.onOpen();
                }
                Log.d(TAG, "StateCallBack camera device start preivew complete");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d(TAG, "StateCallBack--updatePreview--onDisconnected");
            close(cameraDevice, "onDisconnected");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            Log.d(TAG, "StateCallBack--updatePreview--onError : what = "+i+" , isRecordering = "+isRecordering);
            close(cameraDevice, "onError");
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG, "StateCallBack--updatePreview--onOpened : close camera id=" + camera.getId());
            super.onClosed(camera);
            // Lets isCloseCompleted callers see the close has finished; close then runs the same
            // teardown as the other paths.
            isCloseCompleted = true;
            close(camera, "onClosed");
        }

        /**
         * Shared teardown for error, disconnect and closed. The permit, if an open still holds
         * it, is returned first, and the
         * preview Surface and both still-image readers are released. During recording an error
         * also stops the recorder before the device is closed.
         */
        private void close(CameraDevice cameraDevice, String action) {
            if (openPermitHeld.getAndSet(false)) {
                mCameraOpenCloseLock.release();
            }
            // Only the error path stops a running recorder; disconnect and closed leave it to the
            // stop or close flow.
            if("onError".equals(action)){
                if(isRecordering){
                    if(mCamera2_recorder != null) {
                        mCamera2_recorder.stopRecord();
                    }
                }
            }
            cameraDevice.close();
            mCameraDevice = null;
            try {
                if(mSurface != null){
                    mSurface.release();
                }
            }
            catch (Exception e){
                Log.e(TAG, "initImageReader: mSurface.release() failed" );
                e.printStackTrace();
            }finally {
                mSurface = null;
            }
            // Only the JPEG and RAW readers are closed here; the YUV reader stays until
            // closeCamera or the next initYuvImage.
            closeImageReader();
        }

    }

    /**
     * Tears the camera down under the permit. The session listener hears onClose before the method
     * blocks, isCameraClose is set so a pending stop does not restart the preview, then the
     * recorder, the device and its Surface, and all three readers are released, and the YUV
     * listeners are told to release. The finally block releases the permit and reports
     * onCloseCamera.
     */
    public void closeCamera() {
        Log.d(TAG, "closeCamera  -111-   mCameraDevice = "+mCameraDevice);
        try {
            if(onSessionListener != null){
                onSessionListener.onClose();
            }
            // Set before acquiring, so a continueStopRecorder that gets the permit first already
            // sees the camera as closing.
            isCameraClose = true;
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
            if (mCameraDevice != null) {
                // Cleared here and set again when StateCallBack.onClosed arrives for this device.
                isCloseCompleted = false;
                mCameraDevice.close();
                streamConfigurationMap = null;
                mCameraDevice = null;
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = null;
                // A fresh open starts with no counted errors, and setters stay blocked until a new
                // session is configured.
                errorCount = 0;
                setCameraConfig(false);
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }

            if (rawImageReader != null) {
                rawImageReader.close();
                rawImageReader = null;
            }

            // Closing under yuvImageLock waits for a frame in progress in the YUV callback.
            synchronized (yuvImageLock) {
                if (yuvImageReader != null) {
                    yuvImageReader.close();
                    yuvImageReader = null;
                }
                if (onYuvEncodeListener != null) {
                    onYuvEncodeListener.onYuvRelease();
                }
                if (onYuvDelayListener != null) {
                    onYuvDelayListener.onYuvRelease();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
            if(onStartPreviewListener != null){
                onStartPreviewListener.onCloseCamera();
            }
        }
        Log.d(TAG, "closeCamera  -222-   mCameraDevice = "+mCameraDevice);
    }

    /**
     * Replaced with the sensor's active array in focusOnTouch and used there when a request
     * carries no crop region.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    /**
     * Stored through setOnAutoFocusListener.
     */
    public interface AutoFocusListener {
        void onAutoFocus();
    }

    /**
     * Ends the current session. When the stored isCloseSession setting is false the session stays
     * open and the session-close listeners are called directly; otherwise, under the permit, the
     * session is stopped, aborted and closed, and its onClosed callback later calls the same
     * listeners. After a real close, a stored manual focus distance and exposure compensation are
     * reset to 0.
     */
    public void closePreviewSession() {
        Log.d(TAG, "closePreviewSession: isCloseSession = "+Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession());
        if(!Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession()){
            closeSessionCallback();
            return;
        }
        try {
            mCameraOpenCloseLock.acquire();
            if (mPreviewSession != null) {
                try {

                    Log.d(TAG, "closePreviewSession    " + isRecordering);
                    // Other work on the handler is dropped before the session closes. A pending
                    // stop-recorder message is queued again as the fallback.
                    if (mBackgroundHandler != null) {
                        // hasMessages must be read before removeCallbacksAndMessages(null) empties
                        // the queue; the stop is posted again with a 1200 ms delay, carrying the
                        // current stopRecorder.
                        boolean stopPending = mBackgroundHandler.hasMessages(MSG_STOP_RECORDER);
                        mBackgroundHandler.removeCallbacksAndMessages(null);
                        if (stopPending) {
                            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200);
                        }
                    }
                    // Repeating frames stop and queued captures are aborted before close, so no
                    // further results reach the callbacks for this session. A failure in any of
                    // these steps is logged and the rest of the method still runs.
                    mPreviewSession.stopRepeating();
                    mPreviewSession.abortCaptures();
                    mPreviewSession.close();
                    mPreviewSession = null;
                    dngCreator = null;
                } catch (Exception e) {
                    Log.e(TAG, "closePreviewSession: close error");
                    e.printStackTrace();
                }
            }

            // Resets happen only after a real close; the early-return path above keeps both
            // settings.
            if(Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length()>0){
                Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0);
            }
            if(Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation()!=0){
                Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Returns the clockwise degrees between display and sensor with the legacy formula: front
     * (orientation + display) % 360, back (orientation - display + 360) % 360. Example: a back
     * camera with orientation 90 and display ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
     */
    public int getCameraDisplayRotation(int cameraId) {
        int result = 0;
        // With wide-angle tracking on, a fixed sensor orientation stands in for the CameraInfo
        // lookup: 270 for id 1, 90 for any other id.
        if(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack){
            int degrees = 0;
            int dst;
            switch (cameraId) {
                case 1:
                    dst = 270;
                    break;
                default:
                    dst = 90;
                    break;
            }
            Display display = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            Log.d(TAG, "getCameraDisplayRotation : rotation -- "+rotation+" , info.orientation : "+dst+" , cameraId : "+cameraId);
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
            // The camera id itself is compared with CAMERA_FACING_FRONT (value 1), so id 1 takes
            // the front formula: 270 with ROTATION_90 gives (270 + 90) % 360 = 0.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (dst + degrees) % 360;
            } else {
                result = (dst - degrees + 360) % 360;
            }
            Log.i(TAG, "rotate degress:" + result);
            return result;
        }

        // If the lookup or the display query throws, rotation is taken as 0 and info keeps its
        // default fields, so the result is computed from orientation 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int degrees = 0;
        int rotation;
        try {
            Camera.getCameraInfo(cameraId, info);
            Display display = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay();
            rotation = display.getRotation();
        } catch (Exception e) {
            e.printStackTrace();
            rotation = 0;
        }
        Log.d(TAG, "getCameraDisplayRotation : rotation -- "+rotation+" , info.orientation : "+info.orientation+" , info." +
                "facing : "+info.facing );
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
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        Log.i(TAG, "rotate degress:" + result);
        return result;
    }

    private StreamConfigurationMap streamConfigurationMap;

    /**
     * Converts the minimum frame duration for MediaRecorder output at this size into frames per
     * second and compares it with 24. 1e9 / 41,666,666 ns is about 24.0000003, which truncates to
     * 24 and returns true; 1e9 / 50,000,000 is 20 and returns false. Returns false before
     * openCamera has loaded the stream map or when the lookup throws.
     */
    public boolean isSupporMediaRecorder_24(Size size) {
        if (streamConfigurationMap == null) {
            return false;
        }
        try {
            int value = (int) (1.0 / (streamConfigurationMap.getOutputMinFrameDuration(MediaRecorder.class, size)) * (1000000000.0));
            if(value >=24){
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * One instance shared by every RAW reader, so takePicture can hand it the still capture
     * result.
     */
    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();

    /**
     * Creates the RAW_SENSOR reader only for shooting model 2 with a stored raw size of nonzero
     * width on a cameraId that is set and not "1". Every other case, including an exception,
     * leaves rawImageReader as initImageReader left it, null, which startPreview and takePicture
     * read as RAW being off.
     */
    private void initRawImageReader(){
        try {
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 2) {
                Log.i(TAG, "initRawImageReader: currentModelID != R.string.m2_ordinary_photo ");
                return;
            }
            final CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
            if(pictureSize == null){
                return;
            }
            if(pictureSize.getWidth() == 0){
                return;
            }
            if(cameraId == null || cameraId.equals("1")){
                return;
            }
            Log.d(TAG, "initRawImageReader: "+pictureSize.getWidth());
            rawImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.RAW_SENSOR, 5);
            rawImageReader.setOnImageAvailableListener(rawImageAvailableListener, mBackgroundHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the YUV reader at the video size. The old reader is closed under yuvImageLock; a
     * null size leaves no reader. The encode and delay listeners get onYuvInit before frames can
     * arrive, and onStartPreviewListener learns the size. Each frame is converted by
     * ImageConvert.getDataFromImage, passed to the encode listener and, in delay models, to the
     * delay listener, then closed.
     */
    private void initYuvImage(CameraSize currentVideoSize) {
        synchronized (yuvImageLock) {
            if(yuvImageReader != null){
                yuvImageReader.close();
                yuvImageReader = null;
            }
        }
        if (currentVideoSize == null) {
            return;
        }
        if(onYuvEncodeListener != null){
            onYuvEncodeListener.onYuvInit(currentVideoSize);
        }
        if(onYuvDelayListener != null){
            onYuvDelayListener.onYuvInit(currentVideoSize);
        }
        yuvImageReader = ImageReader.newInstance(currentVideoSize.getWidth(), currentVideoSize.getHeight(), ImageFormat.YUV_420_888, 3);
        if(onStartPreviewListener != null){
            onStartPreviewListener.onStartPreview(currentVideoSize.getWidth(), currentVideoSize.getHeight());
        }
        yuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            int imageCount = 0;
            @Override
            public void onImageAvailable(ImageReader reader) {
                synchronized (yuvImageLock) {
                    Image image = reader.acquireNextImage();
                    imageCount++;
                    byte[] byteBuffer = null;
                    // Output color format depends on the API level
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // Selector 2 on API 26 and later, selector 1 below.
                        byteBuffer = ImageConvert.getDataFromImage(image, 2);
                    }else{
                        byteBuffer = ImageConvert.getDataFromImage(image, 1);
                    }
                    if(onYuvEncodeListener != null){
                        onYuvEncodeListener.onImageAvailable(byteBuffer);
                    }
                    // The delay listener only receives frames in shooting models 4, 5 and 6.
                    if(isDelay()){
                        if(onYuvDelayListener != null){
                            onYuvDelayListener.onImageAvailable(byteBuffer);
                        }
                    }
                    // The reader holds at most 3 images and acquireNextImage fails once all are
                    // held, so each frame is closed before the lock is released.
                    image.close();
                }
            }


        }, mBackgroundHandler);
    }

    /**
     * Builds a new session for the current shooting model from the stored sizes. The template is
     * RECORD in non-delay video mode and PREVIEW otherwise; the output list starts with a fresh
     * preview Surface, each branch adds readers or a recorder surface, and the session type is
     * chosen at the end. The session's onConfigured then calls updatePreview to start repeating.
     * Exceptions are only printed.
     */
    public void startPreview() {
        Log.d(TAG, "mCameraDevice1 : "+mCameraDevice+" , "+ isCameraConfig);
        if(mCameraDevice == null){
            return;
        }
        try {
            // Snapshot of the shooting model used below for the high-speed decision.
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            setCameraConfig(false);
            CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            // The preview buffer is sized only when a nonzero preview size is stored; otherwise
            // the texture keeps its current size.
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startPreview: " + pictureSize.toString() + " , " + previewSize.toString()+" , " + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            //设置CameraDevice创建CaptureRequest的模板
            if (Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode && !isDelay()) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            // The YUV reader is rebuilt in every mode, though it joins the output list only in
            // delay models on API 26 and later and in model 3 with wide-angle tracking.
            initYuvImage(videoSize);

            int[] fpsRange = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean videoPictureModeNow = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode;
            if (fpsRange != null) {
                Log.d(TAG, "startPreview: ---------------------------- " + fpsRange[0] + " , " + fpsRange[1]+" , "+videoPictureModeNow);
            }
            boolean needRecorderSurface = false;
            // Only a configured fps upper bound above 30 in non-delay video mode sets the AE fps
            // range and attaches the recorder surface when the session is created: [120, 120]
            // does, [30, 30] does not. Lower rates get the recorder surface from startRecorder
            // instead.
            if (fpsRange != null && fpsRange[1] > 30 && videoPictureModeNow && !isDelay()) {
                needRecorderSurface = true;
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fpsRange[0], fpsRange[1]));
            }
            List<Surface> surfaces = new ArrayList<>();

            // A new Surface is made for every session. The previous one is released here, and
            // StateCallBack.close releases the last one.
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(mSurfaceTexture);
            surfaces.add(mSurface);
            Log.d(TAG, "startPreview: isYuvPicture() = " + Atom2Account.getInstance().userInfo.camera2Parameters.isYuvPicture());
            // Recreates the JPEG reader, and the RAW reader when initRawImageReader's conditions
            // hold, before the branches below decide which surfaces join the list.
            initImageReader(pictureSize.getWidth(), pictureSize.getHeight());
            Log.d(TAG, "startPreview: preHasRawImage = "+preHasRawImage+" , rawImageReader = "+rawImageReader+" , yuvImageReader = "+yuvImageReader);
            if (!Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode) {
                // Reopen the camera when the raw reader state no longer matches the previous session
                if (Atom2Account.getInstance().userInfo.preModelID != 7 && (((!preHasRawImage && rawImageReader != null)) || (preHasRawImage && rawImageReader == null))) {
                    // The flag is flipped before the reopen so the next startPreview sees the two
                    // states agree; e.g. preHasRawImage false with a newly made RAW reader becomes
                    // true. A previous shooting model of 7 skips this check.
                    preHasRawImage = preHasRawImage ? false : true;
                    closeCamera();
                    openCamera(mSurfaceTexture,0,0);
                    return;
                }
                // Photo mode does not record, so any recorder left from video mode is reset and
                // released.
                if (mCamera2_recorder != null) {
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                }
                Log.d(TAG, "startPreview: cameraId = " + cameraId);
                // Model 2 on a camera other than "1" adds the JPEG surface and, when a RAW reader
                // exists, the RAW surface; other photo models add only the JPEG surface.
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2 && cameraId != null && !cameraId.equals("1")) {
                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    Log.d(TAG, "startPreview: 11111 cameraId = " + cameraId + " , rawImageReader = " + rawImageReader);
                    surfaces.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    if (rawImageReader != null) {
                        surfaces.add(rawImageReader.getSurface());
                        isAddRawImageSurface = true;
                    }
                } else {
                    surfaces.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                }
                // Stored as the focus mode only when the device lists it; unlockFocus and
                // setAutoAeMode apply the stored mode later.
                initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                //延时
                if(isDelay()){
                    // Delay models never use RAW, so a camera opened for RAW is reopened without
                    // it before the session is built.
                    if(preHasRawImage){
                        preHasRawImage = false;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0, 0);
                        return;
                    }
                    // The still reader is rebuilt at the ordinary picture size when one is stored.
                    CameraSize cameraSize = CameraUtils.getInstance().getOrdianrySize();
                    if(cameraSize.getWidth() != 0 && cameraSize.getHeight() != 0){
                        initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
                    }
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.resetRecord();
                        mCamera2_recorder.release();
                    }
                    // On API 26 and later frames come through the YUV reader, below that through
                    // the JPEG reader.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        surfaces.add(yuvImageReader.getSurface());
                    } else {
                        surfaces.add(mImageReader.getSurface());
                    }
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }else{
                    // Plain video mode also needs a camera opened without RAW.
                    if(preHasRawImage){
                        preHasRawImage = false;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0, 0);
                        return;
                    }
                    Log.d(TAG, "startPreview:  mCamera2_recorder =  " + mCamera2_recorder);
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                    }
                    // Video mode drops both still readers, so the session carries only the preview
                    // Surface, an optional recorder surface and possibly the wide-angle YUV
                    // surface.
                    if(mImageReader != null){
                        mImageReader.close();
                        mImageReader = null;
                    }
                    if(rawImageReader != null){
                        rawImageReader.close();
                        rawImageReader = null;
                    }
                    // The media path is saved before the new recorder is created so getCurrentPath
                    // below returns the file for this recording.
                    CameraUtils.getInstance().saveMediaPath(true, 0, BrilevexApp.getContext());
                    mCamera2_recorder = new Camera2Recorder(myInfoListener);
                    // The recorder surface is also added to mPreviewBuilder as a target, so
                    // high-rate sessions write to the recorder from their first repeating request.
                    if(needRecorderSurface){
                        mCamera2_recorder.initRecorder(videoSize, CameraUtils.getInstance().getCurrentPath());
                        CameraUtils.getInstance().addInitRecorderVector();
                        Surface mRecorderSurface = mCamera2_recorder.getSurface();
                        surfaces.add(mRecorderSurface);
                        mPreviewBuilder.addTarget(mRecorderSurface);
                    }
                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }

            }

            //添加广角专用surface
            if(Atom2Account.getInstance().userInfo.currentShootingModel
                    == 3&&Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack&& yuvImageReader!=null){
                surfaces.add(yuvImageReader.getSurface());
            }


            CameraVideoSize videoSize1=Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize videoSize2=Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.d(TAG, "startPreview: isAddImageSurface = "+isAddImageSurface+" , isAddRawImageSurface = "+isAddRawImageSurface+ " , currentId = "+Atom2Account.getInstance().userInfo.currentShootingModel+" , "+surfaces.size());
            // High-speed sessions are used on API 23 and later in video mode, for shooting model 7
            // with a supported frame rate or for a configured rate above 30. updatePreview casts
            // the session only when isHighSpeedSession is set.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoPictureModeNow&&((currentId==7&&videoSize1.isSupporedMaxFps(fpsRange))||videoSize2.getConfigVideoFps()>30)){
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            }
            else {
                mCameraDevice.createCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startPreview: isHighSpeedSession = "+isHighSpeedSession);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores af_mode as the focus setting only when the device lists it; otherwise the stored mode
     * is left as it was. Nothing is sent to the camera here.
     */
    private void initAFMode(int af_mode) {
        if(mCameraCharacteristics == null){
            return;
        }
        int[] modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if(modesData == null){
            return;
        }
        for (int var : modesData) {
            if(var == af_mode){
                Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(af_mode);
                break;
            }
        }
    }

    /**
     * Records whether a delay capture is running and, in delay models, reruns updatePreview so the
     * YUV surface is added to or removed from the repeating targets.
     */
    public void setStartDelay(boolean startDelay) {
        isStartDelay = startDelay;
        int currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (isDelay()) {
            updatePreview();
        }
    }

    private boolean isStartDelay = false;

    /**
     * Rebuilds and submits the repeating request on the current session. It applies the fps range,
     * face detection, zoom crop and targets, then sends a burst list for high-speed sessions or a
     * single repeating request otherwise. The finally block sets isCameraConfig to true whatever
     * the outcome of the try, letting the setters run again.
     */
    private void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            // CameraParametersUtils.getBuilder may return another builder, and that one becomes
            // mPreviewBuilder.
            mPreviewBuilder = CameraParametersUtils.getIntance().getBuilder(mCameraCharacteristics, mPreviewBuilder);
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            int[] fpsRange = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize().getMaxHighSpeedVideoFps();
            boolean videoPictureM = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode;
            // While recording, or with an upper bound above 30, the range is pinned to the upper
            // bound at both ends, e.g. [30, 120] becomes [120, 120]; delay models are left alone.
            if (fpsRange != null && (isRecordering || fpsRange[1] > 30) && videoPictureM && !isDelay()) {
                Log.d(TAG, "updatePreview: " + fpsRange[0] + " , " + fpsRange[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fpsRange[1], fpsRange[1]));
            }

            // isShowFace picks between the device's chosen face mode and OFF.
            mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace ? mFaceDetectMode.intValue() : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
            // Camera Zoom.
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                float zoomValue=Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
                Rect newRect = null;
                try {
                    // Characteristics are fetched again for the cameraId field; a failure leaves
                    // the crop region untouched.
                    newRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), zoomValue, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (newRect != null) {
                    mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                }
            }
            if (mSurface != null) {
                mPreviewBuilder.addTarget(mSurface);
            }
            Log.d(TAG, "updatePreview: " + isDelay() + " , isStartDelay = " + isStartDelay);
            // Only while a delay capture runs on API 26 and later does the YUV surface stay a
            // target. Otherwise the JPEG and YUV surfaces are removed so neither receives
            // repeating frames, except the wide-angle YUV surface added next.
            if (isDelay() && isStartDelay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (yuvImageReader != null) {
                        mPreviewBuilder.addTarget(yuvImageReader.getSurface());
                    }
                }
            } else {
                if(mImageReader != null){
                    mPreviewBuilder.removeTarget(mImageReader.getSurface());
                }
                if (yuvImageReader != null) {
                    mPreviewBuilder.removeTarget(yuvImageReader.getSurface());
                }
            }

            //添加广角专用surface
            if(Atom2Account.getInstance().userInfo.currentShootingModel
                    == 3&&Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack&& yuvImageReader!=null){
                mPreviewBuilder.addTarget(yuvImageReader.getSurface());
            }
            Log.d(TAG, "updatePreview: ae = "+mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE)+ " , af = "+mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // The built request is kept in mPreviewRequest; the setters later build their own
            // requests from mPreviewBuilder.
            mPreviewRequest = mPreviewBuilder.build();
            CameraVideoSize videoSize1=Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize videoSize2=Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.e(TAG, "updatePreview: "+videoSize1.toString());
            Log.e(TAG, "updatePreview:----- "+videoSize1.isSupporedMaxFps(fpsRange)+" , "+mPreviewSession+" , "+isCameraConfig+" , "+Atom2Account.getInstance().userInfo.currentShootingModel);
            // A constrained high-speed session accepts only request lists made by
            // createHighSpeedRequestList, sent with setRepeatingBurst.
            if(isHighSpeedSession&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Log.d(TAG, "updatePreview:--1111--- ");
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession =
                        (CameraConstrainedHighSpeedCaptureSession)mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(mPreviewRequest);
                highSpeedCaptureSession.setRepeatingBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);
            }
            else{
                Log.d(TAG, "updatePreview:--2222--- ");
                mPreviewSession.setRepeatingRequest(mPreviewRequest, mSessionCaptureStatusCallback, mBackgroundHandler);
            }
            formatFlashStatus(mPreviewBuilder);
            // A rebuilt preview clears any earlier recorder limit report.
            isRecorderInfoError = false;
        } catch (Exception e) {
            Log.e(TAG, "updatePreview: ---------------------------------------------" );
            e.printStackTrace();
        }finally {
            setCameraConfig(true);
        }
    }

    /**
     * Turns a view touch into a sensor-space metering rectangle, sets it as the AF and AE region
     * on mPreviewBuilder (changed in place), switches to AF_MODE_AUTO and starts a focus scan.
     * With a callback, the region request repeats and a one-shot AF_TRIGGER_START capture is sent
     * through that callback. Returns false when the camera, session, builder, characteristics or
     * preview size is missing, or when submission throws.
     */
    public boolean focusOnTouch(float x, float y, int viewWidth, int viewHeight, CameraCaptureSession.CaptureCallback callback) {
        Log.d(TAG, "focusOnTouch: isCameraConfig = " + isCameraConfig);
        if (mCameraDevice == null || mPreviewSession == null || mPreviewBuilder == null || mCameraCharacteristics == null) {
            return false;
        }
        // A null callback falls back to the shared preview callback.
        CameraCaptureSession.CaptureCallback captureCallback = callback == null ? mSessionCaptureStatusCallback : callback;
        Log.d(TAG, "focusOnTouch: ");
        // The display rotation decides below whether preview width and height swap and how touch
        // points rotate into sensor space.
        int rotation = getCameraDisplayRotation(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());
        mActiveArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
        if (previewSize == null || previewSize.getWidth() == 0 || previewSize.getHeight() == 0) {
            return false;
        }
        CaptureRequest.Builder captureRequestBuilder = mPreviewBuilder;
        // Built only to read the crop region currently in effect.
        CaptureRequest request = captureRequestBuilder.build();

        // Perform coordinates conversion
        double previewTouchX = x;
        double previewTouchY = y;
        int previewWidth = previewSize.width;
        int previewHeight = previewSize.height;


        //90、270时宽高交换
        if(90 == rotation || 270 == rotation){
            previewWidth = previewSize.height;
            previewHeight = previewSize.width;
        }

        // Offset of the view inside the scaled preview
        double revisedPreviewTouchX = 0;
        double revisedPreviewTouchY = 0;
        double ratio;

        // Center-crop fit: the side that fills the view sets the scale and the other side's
        // overflow is split evenly. Example: preview 1080x1920 (after the swap) in a 1080x2400
        // view: 1920*1080 > 1080*2400 is false, so ratio = 2400/1920 = 1.25 and the X offset is
        // (1080 - 1080/1.25)/2 = 108.
        if(previewHeight*viewWidth > previewWidth*viewHeight){
            ratio = viewWidth*1.0/previewWidth;
            revisedPreviewTouchY = (previewHeight - viewHeight/ratio)/2.0;
        }else{
            ratio = viewHeight*1.0/previewHeight;
            revisedPreviewTouchX = (previewWidth - viewWidth/ratio)/2.0;
        }

        // In that view the touch (540, 1200) becomes 540/1.25 + 108 = 540 and 1200/1.25 = 960 in
        // preview pixels, the preview center.
        previewTouchX = previewTouchX/ratio + revisedPreviewTouchX;
        previewTouchY = previewTouchY/ratio + revisedPreviewTouchY;

        // Map the touch point into sensor orientation
        double sensorX;
        double sensorY;
        // Rotation 90 maps preview (x, y) to sensor (y, height - x) using the unswapped preview
        // size: with preview 1920x1080, (540, 960) becomes (960, 1080 - 540) = (960, 540), the
        // center again.
        if (90 == rotation) {
            sensorX = previewTouchY;
            sensorY = previewSize.height - previewTouchX;
        } else if (270 == rotation) {
            sensorX = previewSize.width - previewTouchY;
            sensorY = previewTouchX;
        } else {
            sensorX = previewTouchX;
            sensorY = previewTouchY;
        }

        // sensor array may be cropped
        Rect zoomRect = request.get(CaptureRequest.SCALER_CROP_REGION);
        // Without a crop region in the request, the whole active array is taken as the visible
        // area.
        if (zoomRect == null) {
            Log.e(TAG, "can't get crop region");
            zoomRect = mActiveArraySize;
        }
        int cropW = zoomRect.width(), cropH = zoomRect.height();
        int cropW0 = previewSize.width, cropH0 = previewSize.height;

        double cropRatio;
        double difW = 0, difH = 0;
        // Same fit between crop region and preview size. Example: crop 4000x3000 and preview
        // 1920x1080: 1080*4000 > 1920*3000 is false, so cropRatio = 4000/1920 ≈ 2.083 and difH =
        // (3000 - 1080*2.083)/2 = 375.
        if(cropH0*cropW>cropW0*cropH){
            cropRatio = cropH*1.0/cropH0;
            difW = (cropW - cropW0*cropRatio)/2.0;
        }else{
            cropRatio = cropW*1.0/cropW0;
            difH = (cropH - cropH0*cropRatio)/2.0;
        }

        // With that crop at left and top 0, sensor (960, 540) lands at 960*2.083 = 2000 and
        // 540*2.083 + 375 = 1500, the center of the 4000x3000 array.
        double newX = (sensorX*cropRatio)+difW+zoomRect.left;
        double newY = (sensorY*cropRatio)+difH+zoomRect.top;

        Rect afRect = new Rect();
        // The region spans 10% of the crop size on each side of the point, clamped to the crop
        // bounds. For the 4000x3000 example around (2000, 1500) this gives left
        // 1600, right 2400, top 1200, bottom 1800.
        afRect.left = clamp((int) (newX - zoomRect.width() * 0.1), zoomRect.left, zoomRect.right);
        afRect.right = clamp((int) (newX + zoomRect.width() * 0.1), zoomRect.left, zoomRect.right);
        afRect.top = clamp((int) (newY - zoomRect.height() * 0.1), zoomRect.top, zoomRect.bottom);
        afRect.bottom = clamp((int) (newY + zoomRect.height() * 0.1), zoomRect.top, zoomRect.bottom);

        // A region squeezed to zero width or height at a crop edge is widened by one pixel inward,
        // so the rectangle is never empty.
        if (afRect.left == afRect.right && afRect.right < zoomRect.right)
            afRect.right = afRect.left + 1;
        else if (afRect.left == afRect.right)
            afRect.left = afRect.right - 1;

        if (afRect.top == afRect.bottom && afRect.bottom < zoomRect.bottom)
            afRect.bottom = afRect.top + 1;
        else if (afRect.top == afRect.bottom)
            afRect.top = afRect.bottom - 1;


        Log.d(TAG, "focusOnTouch: " + afRect.toString() + " , " + mActiveArraySize.toString() + " , " + zoomRect.toString());

        // The same rectangle at maximum weight drives both focus and exposure metering.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(afRect, MeteringRectangle.METERING_WEIGHT_MAX)});
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(afRect, MeteringRectangle.METERING_WEIGHT_MAX)});

        // The repeating request must not carry a START trigger, or each preview frame would
        // restart the scan.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        // isTakePhoto true clears a manual focus distance and exposure compensation in both the
        // builder and the stored settings.
        setAutoAeMode(captureRequestBuilder, true);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        // The repeating request carries the new regions before the one-shot trigger is sent.
        setRepeatingRequest(captureCallback, captureRequestBuilder);

        if (callback == null) {
            //触发对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            return true;
        }
        try {
            // High-speed sessions take the same two steps, but as burst lists: a repeating burst
            // with the regions, then a captureBurst with the START trigger.
            if( isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession =
                        (CameraConstrainedHighSpeedCaptureSession)mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(captureRequestBuilder.build());
                highSpeedCaptureSession.setRepeatingBurst(mPreviewBuilderBurst, captureCallback, mBackgroundHandler);

                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(captureRequestBuilder.build());
                highSpeedCaptureSession.captureBurst(mPreviewBuilderBurst, captureCallback, mBackgroundHandler);
                // Marks the camera busy until mSessionCaptureStatusCallback sees a completed
                // result or a later setRepeatingRequest succeeds.
                setCameraConfig(false);
            }
            else{
                mPreviewSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
                setCameraConfig(false);
            }
            formatFlashStatus(captureRequestBuilder);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setRepeatingRequest failed, " + e.getMessage());
            return false;
        }
    }

    /**
     * Cancels any focus scan by sending AF_TRIGGER_CANCEL both as the repeating request and as a
     * one-shot capture, then resets the trigger to IDLE and restores the focus mode from settings:
     * AUTO when focusing_mode is 2, otherwise continuous video in non-delay video mode or
     * continuous picture elsewhere.
     */
    public void cancelAutoFocus() {
        try {
            Log.d(TAG, "cancelAutoFocus: ");
            if (mCameraDevice == null || mPreviewSession == null || mPreviewBuilder == null) {
                return;
            }
            CaptureRequest.Builder captureRequestBuilder = mPreviewBuilder;
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            if( isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession =
                        (CameraConstrainedHighSpeedCaptureSession)mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(captureRequestBuilder.build());
                highSpeedCaptureSession.setRepeatingBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);

                mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(captureRequestBuilder.build());
                highSpeedCaptureSession.captureBurst(mPreviewBuilderBurst, mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            }
            else {
                mPreviewSession.setRepeatingRequest(captureRequestBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                mPreviewSession.capture(captureRequestBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            }
            formatFlashStatus(captureRequestBuilder);
            // The IDLE resubmit also sets isCameraConfig back to true when accepted, which
            // setFocusMode requires below.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            setRepeatingRequest(null, captureRequestBuilder);
            boolean isVideoForSetting = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode && !isDelay();
            int focus_mode_position = Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode;
            if (isVideoForSetting) {
                setFocusMode(focus_mode_position == 2 ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                setFocusMode(focus_mode_position == 2 ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CameraCaptureSession.CaptureCallback tempCallBack;

    /**
     * Builds a one-shot STILL_CAPTURE request from the stored settings, stops the repeating
     * preview and submits it. White balance, exposure compensation, AE (locked, manual or auto),
     * orientation, fixed focus, JPEG quality, GPS, zoom and RAW targets are applied in turn.
     * Preview resumes from the completion callback in every take mode except EXPOSURE with
     * unlockFocus false.
     */
    public void takePicture(int takeMode, boolean unlockFocus, float distance) {
        Log.d(TAG, "takePicture: mCameraDevice = "+mCameraDevice+" , takemode = "+takeMode+" , isUnLockFocus = "+unlockFocus+" , distance = "+distance+" , current_rotation = "+current_rotation);
        if(mCameraDevice == null || mPreviewSession == null){
            return;
        }
        // Camera id 1 is treated as the front camera for the RAW format check below.
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        int white_balance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int ev_position = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_ev = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // 白平衡设置
            if (white_balance_position > 0) {
                setWhiteBalances(white_balance_position, captureRequestBuilder);
            }
            // Exposure compensation is sent only when the device has a nonzero compensation range.
            if (max_ev > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev_position);
            }

            // With the AE lock setting on, exposure mode captures with the stored ISO and exposure
            // time and AE switched off.
            if(takeMode == TAKEMODE_EXPOSURE && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode){
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK,true);
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue());
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time());
                setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, captureRequestBuilder);
            }else{
                // Manual ISO reuses the values last seen on preview, with flash off and AE off.
                if(!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO!=null){
                    Log.d(TAG, "takePicture: 11111111111111" );
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, captureRequestBuilder);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                }else{
                    Log.d(TAG, "takePicture: 22222222222222" );
                    setAutoAeMode(captureRequestBuilder,false);
                }
            }
            // Delay models leave JPEG_ORIENTATION unset.
            if(!isDelay()) {
                Log.d(TAG, "takePicture: current_rotation = " + current_rotation);
                captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            }

            // A distance of 0 or more fixes the lens. In delay models 0 (infinity) keeps
            // AF_MODE_AUTO; otherwise AF is switched off so the distance holds. A distance of -1,
            // as passed by lockFocus and process, leaves focus alone in the default and exposure
            // modes.
            if(takeMode==TAKEMODE_FOCUSING||distance>=0) {
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE,distance);
                if(isDelay()&&distance == 0){
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_OFF);
                }
            }
            //照片格式质量设置
            int imageQuality = (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
            // Quality is 90 minus 20 per stored level: level 0 gives 90, 1 gives 70, 2 gives 50.
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) imageQuality);
            //设置GPS位置
            if (LocationSupplier.getInstance().getLocation() != null) {
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }
            //设置缩放
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                float zoomValue=Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
                Rect newRect = null;
                try {
                    newRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), zoomValue, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (newRect != null) {
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                }
            }
            // The tag marks this request so the completion callback hands its result to the RAW
            // listener.
            captureRequestBuilder.setTag("capture");
            // The lens shading map is requested for RAW format captures in shooting model 2 with a
            // RAW reader present.
            if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2){
                captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            }
            // The RAW surface is added whenever the reader exists; the RAW listener drops the
            // frame when pictureFormat is 0.
            if (rawImageReader != null) {
                Log.d(TAG, "takePicture: captureRequestBuilder.addTarget(rawImageReader.getSurface());" );
                captureRequestBuilder.addTarget(rawImageReader.getSurface());
            }
            // Without a JPEG reader only isCameraConfig is set back to true.
            if (mImageReader == null) {
                Log.e(TAG, "takePicture: mImageReader == null");
                setCameraConfig(true);
            } else {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1
                        && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && !isFrontCamera) {
                    Log.d(TAG, "takePicture: picture_format_position = 1");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                } else {
                    Log.d(TAG, "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());" );
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                }
            }
            // Flash setting 2 turns the torch on through setFlashMode on the preview builder for
            // the shot; the completion callback turns it off again.
            if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                setFlashMode(CaptureRequest.FLASH_MODE_TORCH);
            }
            //设置静态请求会话监听
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

                // Runs once for this still capture.
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    Log.d(TAG, "takePicture onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(CaptureResult.CONTROL_AF_MODE)
                            + " , aeMode : " + result.get(CaptureResult.CONTROL_AE_MODE)
                            + " , falshMode : " + result.get(CaptureResult.FLASH_MODE));
                    // The result of the tagged still request goes to the RAW listener, which pairs
                    // it with the RAW frame to build the DNG.
                    if (request.getTag() == "capture") {
                        rawImageAvailableListener.setCapture_result(result);
                    }
                    // DEFAULT and any unknown mode unlock focus and restart the preview; EXPOSURE
                    // does so only when asked.
                    if (takeMode == TAKEMODE_DEFAULT) {
                        unlockFocus(true);
                    } else if(takeMode == TAKEMODE_EXPOSURE){
                        if(unlockFocus){
                            unlockFocus(true);
                        }
                    } else if(takeMode == TAKEMODE_FOCUSING){
                        // Focusing mode resets both triggers to IDLE and resumes the repeating
                        // preview without reapplying the stored focus mode.
                        mState = STATE_PREVIEW;
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        setRepeatingRequest(null, null);
                    }
                    else{
                        unlockFocus(true);
                    }
                    // Matches the torch turned on before the capture.
                    if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                        setFlashMode(CaptureRequest.FLASH_MODE_OFF);
                    }
                }
            };
            // The previous result is cleared so a RAW frame from this shot waits for this shot's
            // result instead of pairing with an older one.
            rawImageAvailableListener.setCapture_result(null);
            // Preview stops before the capture; the completion callback restarts it as described
            // above.
            mPreviewSession.stopRepeating();
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d(TAG, "takePicture : result = "+result);
            // Plays only when the shutter is shown and the shutter sound setting is on.
            if(isShowShutter) {
                if(Atom2Account.getInstance().userInfo.cameraParameter.shutter_sound_mode){
                    playShootingVoice();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Delay-model still capture: the same white balance, exposure, quality, GPS and zoom handling
     * as takePicture, with focus from the stored focal length and no orientation, RAW or torch.
     * The repeating preview keeps running, and the completion callback calls unlockFocus. The JPEG
     * callback passes the bytes to onFrameListener because setTakeDelayPicture armed it.
     */
    private void takeDelayPicture(){
        if(mCameraDevice == null || mPreviewSession == null){
            return;
        }
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        int white_balance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int ev_position = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_ev = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // 白平衡设置
            if (white_balance_position > 0) {
                setWhiteBalances(white_balance_position, captureRequestBuilder);
            }
            if (max_ev > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev_position);
            }

            if(!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO!=null){
                Log.d(TAG, "takePicture: 11111111111111" );
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, captureRequestBuilder);
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
            }else{
                Log.d(TAG, "takePicture: 22222222222222" );
                setAutoAeMode(captureRequestBuilder,false);
            }

            float focalValue = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
            // In delay models a stored 0 (infinity) keeps AF_MODE_AUTO; any other non-negative
            // value switches AF off so the distance holds.
            if(focalValue >= 0){
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE,focalValue);
                if(isDelay()&&focalValue == 0){
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_OFF);
                }
            }
            //照片格式质量设置
            int imageQuality = (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) imageQuality);
            //设置GPS位置
            if (LocationSupplier.getInstance().getLocation() != null) {
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }
            //设置缩放
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                float zoomValue=Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
                Rect newRect = null;
                try {
                    newRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), zoomValue, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (newRect != null) {
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                }
            }

            if (mImageReader == null) {
                Log.e(TAG, "takePicture: mImageReader == null");
                setCameraConfig(true);
            } else {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1
                        && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && !isFrontCamera) {
                    Log.d(TAG, "takePicture: picture_format_position = 1");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                } else {
                    Log.d(TAG, "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());" );
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                }
            }
            //设置静态请求会话监听
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    Log.d(TAG, "takePicture onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(CaptureResult.CONTROL_AF_MODE)
                            + " , aeMode : " + result.get(CaptureResult.CONTROL_AE_MODE)
                            + " , falshMode : " + result.get(CaptureResult.FLASH_MODE));
                    unlockFocus(true);
                }
            };
            // Unlike takePicture, no stopRepeating comes first, so the still request runs
            // alongside the preview.
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d(TAG, "takePicture : result = "+result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void playShootingVoice() {
        media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Stores the size and rebuilds the session, then removes the "ImageReaderCallBack" close
     * listener and tells the delay format listener configuration started; configEnd comes from
     * onConfigured.
     */
    public void setImageReaderCallBack(CameraSize cameraSize) {
        if(cameraSize == null){
            return;
        }
        Log.d(TAG, "changePictureMode : imageFormat = " + mImageFormat + " , " + cameraSize.toString() + " , mCameraDevice = " + mCameraDevice);
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        startPreview();
        setOnSessionCloseListener("ImageReaderCallBack", null);
        if(delayImageFormatConfigListener != null){
            delayImageFormatConfigListener.configStart();
        }
    }

    /**
     * Arms the JPEG callback in delay models: only an image arriving while this is true reaches
     * onFrameListener, and that callback disarms it.
     */
    private boolean isTakeDelayPicture = false;

    /**
     * Setting true also sends the capture, so the flag is armed before the image can arrive.
     */
    public void setTakeDelayPicture(boolean takeDelayPicture) {
        isTakeDelayPicture = takeDelayPicture;
        if(isTakeDelayPicture){
            takeDelayPicture();
        }
    }

    //计算出拍摄图片的方向值
    private int getExifOrientation() {
        // Camera id 1 swaps the 90 and 270 cases: current_rotation 90 gives ROTATE_270 on camera 1
        // and ROTATE_90 on the others. The +360 folds -90 to 270; values that are not multiples of
        // 90 fall through to NORMAL.
        boolean isCameraDirectionFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        int rotationAngle = (current_rotation + 360) % 360;
        switch (rotationAngle) {
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return isCameraDirectionFront ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return isCameraDirectionFront ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                Log.e(TAG, "unexpected rotation: " + current_rotation);
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Bare still capture with only JPEG orientation, into the JPEG reader, through the shared
     * preview callback, so the stored exposure and focus settings are not applied. The repeating
     * preview is stopped first and is not restarted by this method.
     */
    public void takeMoveFocusPicture() {
        if(mCameraDevice == null){
            return;
        }
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            captureRequestBuilder.addTarget(mImageReader.getSurface());
            mPreviewSession.stopRepeating();
            mPreviewSession.capture(captureRequestBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
            if(isShowShutter) {
                playShootingVoice();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the shutter sound without checking isShowShutter or the sound setting.
     */
    public void takeShowShutter() {
        if(media_action_sound == null){
            Log.e(TAG, "takeShowShutter: media_action_sound == null" );
            return;
        }
        playShootingVoice();
    }

    /**
     * Entry point for a standard photo. It starts an AF scan with a one-shot AF_TRIGGER_START
     * request and sets STATE_WAITING_LOCK, so process() in the capture callback waits for focus to
     * lock (or 1 s) before precapture or capture. Camera id 1 skips focusing and captures at once,
     * and a failed submit also falls back to an immediate capture. Nothing happens while
     * isCameraConfig is false.
     */
    public void lockFocus() {
        Log.d(TAG, "lockFocus: "+isCameraConfig);
        if (mCameraDevice == null|| !isCameraConfig||mPreviewSession == null||mPreviewBuilder == null){
            Log.e(TAG, "lockFocus: mCameraDevice = null");
            return;
        }


        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            takePicture(TAKEMODE_DEFAULT, true, -1);
            return;
        }

        try {
            // START stays set in mPreviewBuilder until unlockFocus replaces it with CANCEL and
            // then IDLE.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            Integer value = capture_result_ae;
            if(value != null){
                value.intValue();
            }
            // false keeps a stored manual focus distance and exposure compensation in place for
            // the scan.
            setAutoAeMode(mPreviewBuilder,false);
            // Set before the capture so the first result of this request is already read in the
            // waiting state.
            mState = STATE_WAITING_LOCK;
            mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        }catch (Exception e){
            e.printStackTrace();
            takePicture(TAKEMODE_DEFAULT, true, -1);
        }

    }

    /**
     * Called from process() when focus has locked but AE has not converged; it sends a one-shot AE
     * precapture trigger and waits in STATE_WAITING_PRECAPTURE.
     */
    private void runPrecaptureSequence() {
        if (mCameraDevice == null){
            Log.e(TAG, "runPrecaptureSequence: mCameraDevice = null");
            return;
        }
        try {
            // This is how to tell the camera to trigger.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setAutoAeMode(mPreviewBuilder,false);
            // Tell mCaptureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRECAPTURE;
            mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    public void unlockFocus(boolean open_ae) {
        Log.d(TAG, "unlockFocus: isCameraConfig = "+isCameraConfig);
        if (mCameraDevice == null||mPreviewBuilder==null){
            Log.e(TAG, "unlockFocus: mCameraDevice = null");
            return;
        }
        try {
            // With open_ae, the stored focus mode goes back into the builder when the device lists
            // it; an unlisted mode is only logged.
            if (open_ae && mCameraCharacteristics != null) {
                int focus = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
                boolean hasFocuMode = false;
                int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if(modes != null){
                    for (int var : modes){
                        if(focus == var){
                            hasFocuMode = true;
                        }
                    }
                }
                if(hasFocuMode){
                    Log.d(TAG, "unlockFocus: focus = "+focus);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE,focus);
                }
                else{
                    Log.i(TAG, "unlockFocus: focus = "+focus+" is not supported");
                }
            }
            // false keeps any stored manual focus distance and compensation when the preview
            // resumes.
            setAutoAeMode(mPreviewBuilder,false);
            mState = STATE_PREVIEW;

            // Two repeating submissions in order: the first carries CANCEL triggers to end an AF
            // scan and a precapture sequence, the second sets IDLE so the cancel is not repeated
            // on every preview frame.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // The precapture CANCEL value exists only from API 23, so older devices send only the
            // AF cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            }
            setRepeatingRequest(null,null);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            setRepeatingRequest(null,null);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes focus, AE and flash controls from the stored settings into builder. Without
     * isTakePhoto, a stored focus distance above 0 fixes focus with AF off; otherwise the stored
     * AF mode and exposure compensation apply. With isTakePhoto, focus distance and compensation
     * are reset to 0 in both the builder and the settings. Modes the device does not list are
     * logged and left unchanged.
     */
    private void setAutoAeMode(CaptureRequest.Builder builder,boolean isTakePhoto) {
        if(mCameraCharacteristics == null){
            return;
        }
        Integer flash_mode = Atom2Account.getInstance().userInfo.camera2Parameters.getFlashMode();
        int ev = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_ev = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        long shutter = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
        float focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        boolean autoIso = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
        int af = 0;
        // modesData holds the AF list here and is reused for the AE list further down.
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if(!isTakePhoto){
            if (focal_length>0) {
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,focal_length);
                af = CaptureRequest.CONTROL_AF_MODE_OFF;
            }
            else {
                af = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
                //曝光补偿设置
                if (max_ev > 0) {
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
                }
            }

        }
        else{
            af = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,0f);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0);
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
        }

        // 判断对焦模式支持情况
        boolean hasFocuMode = false;
        if(modesData != null){
            for (int var : modesData){
                if(var == af){
                    hasFocuMode = true;
                    break;
                }
            }
        }

        if(hasFocuMode) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, af);
        }else{
            Log.i(TAG, "setAutoAeMode: focusMode = "+af+" is not supported");
        }
        int ae_mode;
        // Auto ISO uses AE ON, or ON_AUTO_FLASH when the flash setting is not 0; manual ISO uses
        // AE OFF with the stored exposure time and the last observed ISO.
        if(autoIso){
            if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                ae_mode = CameraMetadata.CONTROL_AE_MODE_ON;
            }
            else{
                ae_mode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
            }
        }
        else{
            // A negative stored exposure time leaves the sensor's exposure untouched.
            if (shutter >= 0) {
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutter);
            }
            if(currentISO != null){
                builder.set(CaptureRequest.SENSOR_SENSITIVITY,currentISO);
            }
            ae_mode = CameraMetadata.CONTROL_AE_MODE_OFF;
        }
        // The torch check reads camera2Parameters' flash mode, while the ON versus ON_AUTO_FLASH
        // choice above reads cameraParameter.flash_mode. With the torch on, AE becomes ON for auto
        // ISO and OFF for manual.
        if(flash_mode!=CaptureRequest.FLASH_MODE_TORCH){
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        else{//常亮
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            ae_mode = autoIso ? CameraMetadata.CONTROL_AE_MODE_ON : CameraMetadata.CONTROL_AE_MODE_OFF;
        }
        // The chosen AE mode is applied only when the device lists it.
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        hasFocuMode = false;
        if(modesData != null){
            for (int var : modesData){
                if(var == ae_mode){
                    hasFocuMode = true;
                    break;
                }
            }
        }

        if(hasFocuMode) {
            if(ae_mode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH && Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode
                    && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            }else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, ae_mode);
            }
        }
        else{
            Log.i(TAG, "setAutoAeMode: aeMode "+ae_mode+" is not supported");
        }

    }

    /**
     * Only acts while a session is configured; it rebuilds the still readers, rebuilds the session
     * and then stores the size. Returns false without changes otherwise.
     */
    public boolean setPictureSize(CameraSize cameraSize) {
        if (isCameraConfig) {
            setCameraConfig(false);
            initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
            startPreview();
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
            return true;
        }
        return false;
    }

    /**
     * Closes both still readers and nulls them even if a close throws, then makes a 5-image JPEG
     * reader and, through initRawImageReader, possibly a RAW reader. Both listeners run on
     * mBackgroundHandler.
     */
    private void initImageReader(int width, int height) {
        Log.d(TAG, "changePictureMode initImageReader :  width = " + width + " , height = " + height);
        try {
            if (mImageReader != null) {
                mImageReader.close();
            }
        }catch (Exception e){
            Log.e(TAG, "initImageReader: mImageReader.close() failed" );
            e.printStackTrace();
        }finally {
            mImageReader = null;
        }
        try {
            if ((rawImageReader != null)) {
                rawImageReader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        }finally {
            rawImageReader = null;
        }


        mImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 5);
        Log.d(TAG, "initImageReader: imageFormat = " + ImageFormat.JPEG);
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        // The RAW reader is decided after the JPEG reader exists; when its conditions fail it
        // stays null.
        initRawImageReader();
    }


    /**
     * Same release as the start of initImageReader, without creating new readers.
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
            if ((rawImageReader != null)) {
                rawImageReader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        } finally {
            rawImageReader = null;
        }
    }
    /*设置视频比例*/
    public void setVideoSize(CameraSize cameraSize1) {
        // Model 7 marks the size as high-speed and delay models mark it as delay; the session is
        // not rebuilt here.
        boolean isHigh = Atom2Account.getInstance().userInfo.currentShootingModel == 7;
        boolean isDelayMode = isDelay();
        Atom2Account.getInstance().userInfo.camera2Parameters.setVideoSize(cameraSize1,isHigh,isDelayMode);
    }

    /**
     * The stored size takes effect in the rebuilt session.
     */
    public void setPreviewSize(CameraSize cameraSize) {
        Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize(cameraSize);
        startPreview();
    }

    /*设置锁定AEMode*/
    public void setAEModeLock(boolean isOpenAEMode, boolean isLockAE_Mode) {
        Log.d(TAG, "setAEModeLock 1: "+Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso + " , "+Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode+" , "+isCameraConfig+ " , "+isOpenAEMode );
        // Only acts when the requested lock differs from the stored isLockAEMode and a session is
        // configured. Locking switches to AE OFF when listed (else ON), pins the last observed ISO
        // and exposure time in the builder and settings, sets AE_LOCK and turns auto ISO off.
        // Unlocking restores ON_AUTO_FLASH (or ON under closeAEMode with flash setting 0) and
        // clears AE_LOCK.
        if(Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode!=isOpenAEMode
                && mPreviewBuilder!=null && isCameraConfig) {
            Log.d(TAG, "setAEModeLock 2: ------- --- ");
            // The stored flag changes before the mode check, so it is updated even when the device
            // lacks the wanted AE mode.
            Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode = isOpenAEMode;
            setValueResult = false;
            modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if(isOpenAEMode){
                if(modesData != null){
                    for (int var : modesData){
                        Log.d(TAG, "setAEModeLock: ----  "+var);
                        if (var == CaptureRequest.CONTROL_AE_MODE_OFF){
                            setValueResult = true;
                            break;
                        }
                    }
                }
                if(setValueResult) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_OFF);
                }
                else{
                    Log.i(TAG, "setAEModeLock: CONTROL_AE_MODE_OFF is not supported");
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
                if(currentISO!=null) {
                    mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                    Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentISO);
                }
                if(currentExposureTime != null){
                    mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                    Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(currentExposureTime);
                }
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK,true);
                Log.w(TAG, "onCaptureCompleted  setAEModeLock: --------------  true , setValueResult = "+ setValueResult );
                Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
            }
            else{
                if(modesData != null){
                    for (int var : modesData){
                        if (var == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH){
                            setValueResult = true;
                            break;
                        }
                    }
                }
                if(setValueResult) {
                    if(Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    }else {
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    }
                }
                else{
                    Log.i(TAG, "setAEModeLock: CONTROL_AE_MODE_ON_AUTO_FLASH is not supported");
                }
                // Auto ISO comes back only when no ISO or exposure time has been observed;
                // otherwise the stored auto flag keeps its value.
                if(currentISO == null || currentExposureTime == null ){
                    Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(true);
                }
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK,false);
                Log.w(TAG, "onCaptureCompleted  setAEModeLock: --------------  false");
            }
            setRepeatingRequest(null,null);

        }
    }

    /**
     * Applies and stores value only when the device lists it; while configured, the request is
     * resubmitted in either case.
     */
    public void setFocusMode(int value) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig && mCameraCharacteristics != null) {
            Log.d(TAG, "setFocusMode  value = " + value + " , " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            boolean hasFocuMode = false;
            int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if(modes != null){
                for (int var : modes){
                    if(var == value){
                        hasFocuMode = true;
                        break;
                    }
                }
            }
            if(hasFocuMode){
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, value);
                Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(value);
            }
            else{
                Log.i(TAG, "setFocusMode: value "+value+"  is not supported");
            }
            setRepeatingRequest(null,null);
        }
    }

    /**
     * The white balance setting is stored even when the device does not list the mode.
     */
    public void setWhiteBalance(int value) {
        if (mCameraDevice != null && isCameraConfig && mCameraCharacteristics != null) {
            Log.d(TAG, "setWhiteBalance  value = " + value);
            isCanStopRecorder = false;
            setWhiteBalances(value, mPreviewBuilder);
            setRepeatingRequest(null,null);
            Atom2Account.getInstance().userInfo.camera2Parameters.setWhiteBalance(value);
        }
    }

    /**
     * Sets CONTROL_AWB_MODE only when the device lists whiteBalance and returns the same builder
     * either way.
     */
    private CaptureRequest.Builder setWhiteBalances(int whiteBalance, CaptureRequest.Builder previewBuilder) {
        if(mCameraCharacteristics == null || previewBuilder == null){
            return previewBuilder;
        }
        boolean hasWhiteMode = false;
        int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if(modes != null){
            for (int var : modes){
                if(var == whiteBalance){
                    hasWhiteMode = true;
                    break;
                }
            }
        }
        if(hasWhiteMode){
            previewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalance);
        }
        else{
            Log.i(TAG, "setWhiteBalances: value "+whiteBalance+"  is not supported");
        }
        return previewBuilder;
    }

    /**
     * Submits directly with setRepeatingRequest, so isCameraConfig is left as it is; the setting
     * is stored even when submission throws.
     */
    public void setSceneMode(int value) {
        if(mCameraDevice==null) return;
        Log.d(TAG, "setSceneMode");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setSceneMode(value);
    }

    /**
     * Returns when unconfigured or when value equals the stored zoom. Otherwise getNewRect
     * computes a crop from the open camera's characteristics, and the crop and stored zoom change
     * only when that rect is non-null.
     */
    public void setZoom(float value) {
        if (mCameraDevice == null || mPreviewBuilder == null || !isCameraConfig || mCameraCharacteristics == null) {
            return;
        }
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() == value) {
            return;
        }

        Rect newRect = null;
        try {
            newRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraCharacteristics, value, isDistortionMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newRect == null) {
            return;
        }

        Log.d(TAG, "setZoom: value = " + value + " , " + newRect.toString());
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
        setRepeatingRequest(null,null);
        Atom2Account.getInstance().userInfo.camera2Parameters.setCameraZoom(value);
    }


    /**
     * Same direct submit as setSceneMode, for the color effect.
     */
    public void setColorEffect(int value) {
        if (mCameraDevice == null) return;
        Log.d(TAG, "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setColorEffect(value);
    }

    /**
     * Same direct submit, for the antibanding mode.
     */
    public void setAntibanding(int value) {
        if (mCameraDevice == null) return;
        Log.d(TAG, "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setAntibanding(value);
    }

    /**
     * Sets FLASH_MODE and a matching AE mode: flash OFF takes AE ON when the flash setting is 0
     * and ON_AUTO_FLASH otherwise; any other flash mode takes AE ON. The flash and AE settings are
     * stored only when that AE mode is listed, and the request is resubmitted either way.
     */
    public void setFlashMode(int flashMode) {
        paramterValue = CaptureRequest.CONTROL_AE_MODE_ON;
        if(mCameraDevice == null || mPreviewBuilder == null || mCameraCharacteristics == null || !isCameraConfig){
            return;
        }
        Log.d(TAG, "setFlashMode    FLASH_MODE : "+mPreviewBuilder.get(CaptureRequest.FLASH_MODE));
        Log.d(TAG, "setFlashMode    CONTROL_AE_MODE : "+mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        if(flashMode == CaptureRequest.FLASH_MODE_OFF){
            if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                paramterValue = CameraMetadata.CONTROL_AE_MODE_ON;
            }
            else{
                paramterValue = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
            }
        }
        else{
            paramterValue = CameraMetadata.CONTROL_AE_MODE_ON;
        }
        setValueResult = false;
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if(modesData != null){
            for (int var : modesData){
                if(var == paramterValue){
                    setValueResult = true;
                    break;
                }
            }
        }
        if(setValueResult){
            Log.d(TAG, "setFlashMode: ae_mode = "+paramterValue);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, paramterValue);
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(flashMode);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(paramterValue);
        }
        else{
            Log.i(TAG, "setFlashMode: ae_mode "+paramterValue+" is not supported");
        }
        setRepeatingRequest(null,null);
    }
    /**
     * Same flash and AE choice as setFlashMode, without checking the device's AE list and without
     * storing anything.
     */
    public void setFlash(int flashMode) {
        paramterValue = CaptureRequest.CONTROL_AE_MODE_ON;
        if(mCameraDevice == null || mPreviewBuilder == null || mCameraCharacteristics == null || !isCameraConfig){
            return;
        }
        Log.d(TAG, "setFlashMode    FLASH_MODE : "+mPreviewBuilder.get(CaptureRequest.FLASH_MODE));
        Log.d(TAG, "setFlashMode    CONTROL_AE_MODE : "+mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        if(flashMode == CaptureRequest.FLASH_MODE_OFF){
            if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                paramterValue = CameraMetadata.CONTROL_AE_MODE_ON;
            }
            else{
                paramterValue = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
            }
        }
        else{
            paramterValue = CameraMetadata.CONTROL_AE_MODE_ON;
        }
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, paramterValue);
        setRepeatingRequest(null,null);
    }

    /*设置手动曝光的感光度值*/
    public void setISOMode(int value, boolean isAutoMode,boolean save) {

        // Writes the sensitivity and chooses the AE mode. Manual ISO uses AE OFF when listed. Auto
        // uses ON with the torch, ON under closeAEMode with flash setting 0, and otherwise
        // ON_AUTO_FLASH or ON, whichever is listed. With save, the ISO, AE mode and auto flag are
        // stored and copied to the ordinary fields by saveIsoStatus.
        if (mCameraDevice == null || mPreviewBuilder == null || !isCameraConfig||mCameraCharacteristics == null) {
            return;
        }
        // Here paramterValue holds the stored flash mode, tested below for the torch.
        paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getFlashMode();
        Log.d(TAG, "setISOMode   value = " + value + " , " + isAutoMode + " , " + paramterValue);

        isCanStopRecorder = false;

        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);

        // Flags are reset before the scan, so a device without an AE list leaves all three false
        // and no AE mode is set.
        has_AE_OFF = false;
        has_AE_AUTO_FLASH = false;
        has_AE_ON = false;
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if(modesData != null){
            for (int var : modesData){
                if (var == CaptureRequest.CONTROL_AE_MODE_OFF){
                    has_AE_OFF = true;
                }
                else if(var == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH){
                    has_AE_AUTO_FLASH = true;
                }
                else if(var == CaptureRequest.CONTROL_AE_MODE_ON){
                    has_AE_ON = true;
                }
            }
        }
        if(!isAutoMode){
            if(has_AE_OFF){
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_OFF);
            }
        }
        else{
            if(paramterValue == CameraMetadata.FLASH_MODE_TORCH){
                if (has_AE_ON) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
            }
            else{
                if(Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode&&Atom2Account.getInstance().userInfo.cameraParameter.flash_mode==0){
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_ON);
                }else{
                    if (has_AE_AUTO_FLASH) {
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    } else if (has_AE_ON) {
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    }
                }
            }
        }
        min_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
        long shutter = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
        // Manual exposure time is the stored one, or the last observed one when shutterPosition is
        // 0; auto mode sends the stored minimum exposure time instead.
        if(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition == 0 && currentExposureTime != null){
            shutter = currentExposureTime;
        }
        mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, isAutoMode ? min_exposure_time : shutter);
        setRepeatingRequest(null,null);
        // Without save, only the preview changes and the stored values stay as they were.
        if(!save){
            return;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(value);
        Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(isAutoMode ? CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_OFF);
        Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(isAutoMode);
        saveIsoStatus();
    }

    private long min_exposure_time;


    /*设置手动曝光的曝光时间值*/
    public void setExposure_time(long value, boolean saveValues,CameraCaptureSession.CaptureCallback callback) {
        // Assigned before the checks, so tempCallBack holds the caller's callback even when the
        // method returns early.
        tempCallBack = callback;
        // Manual shutter: needs an observed ISO and a configured session. The ISO sent is the
        // stored one unless it is below the stored minimum or isoPosition is 0; e.g. stored 50
        // with a minimum of 100 sends the observed ISO. AE goes OFF when listed.
        if (mCameraDevice == null || mPreviewBuilder == null || currentISO==null||!isCameraConfig||mCameraCharacteristics == null) {
            return;
        }
        if(tempCallBack == null){
            tempCallBack = mSessionCaptureStatusCallback;
        }
        isCanStopRecorder = false;
        paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
        Log.d(TAG, "setExposure_time: iso = "+paramterValue);
        if(paramterValue < Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue() || Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition == 0){
            paramterValue = currentISO;
        }
        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, paramterValue);
        mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value);
        setAEMode(CaptureRequest.CONTROL_AE_MODE_OFF, mPreviewBuilder );
        Log.d(TAG, "setExposure_time: "+value+" , iso = "+paramterValue);
        setRepeatingRequest(tempCallBack,null);
        // The exposure time is stored even without saveValues; saveValues also stores AE OFF and
        // auto ISO false and updates the ordinary copy.
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(value);
        if(!saveValues){
            return;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
        Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(CameraMetadata.CONTROL_AE_MODE_OFF);
        saveIsoStatus();
    }

    /**
     * Sets CONTROL_AE_MODE only when the device lists value and returns the same builder either
     * way.
     */
    private CaptureRequest.Builder setAEMode(int value, CaptureRequest.Builder previewBuilder) {
        if(mCameraCharacteristics == null || previewBuilder == null){
            return previewBuilder;
        }
        boolean hasAEMode = false;
        int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if(modes != null){
            for (int var : modes){
                if(var == value){
                    hasAEMode = true;
                    break;
                }
            }
        }
        if(hasAEMode){
            // ON_AUTO_FLASH is replaced by ON under closeAEMode with flash setting 0.
            if(value == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH && Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode
                    && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0){
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            }else{
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, value);
            }
        }
        else{
            Log.i(TAG, "setAEMode: aemode "+value+" is not supported");
        }
        return previewBuilder;
    }

    /*设置曝光补偿值*/
    public void setCompensation(int value) {
        // The value is stored even when the resubmit fails.
        if (mCameraDevice == null) return;
        Log.d(TAG, "setColorEffect  ---  value = " + value);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        setRepeatingRequest(null,null);
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(value);
    }

    /*设置光圈值*/
    public void setAperture(Float value) {
        // Same direct submit as setSceneMode, for the aperture.
        if (mCameraDevice == null) return;
        try {
            mPreviewBuilder.set(CaptureRequest.LENS_APERTURE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setApertures(value);
    }

    /*
     * lens.focusDistance = 0 means focus at infinity
     */
    public void setFocalLength(float value, boolean save,CameraCaptureSession.CaptureCallback callback) {//对焦
        // Assigned before the checks, as in setExposure_time.
        tempCallBack = callback;
        if (mCameraDevice == null || !isCameraConfig) return;
        if(mPreviewBuilder == null){
            return;
        }
        if(tempCallBack == null){
            tempCallBack = mSessionCaptureStatusCallback;
        }
        // The comparison is with the last saved distance, so a value applied earlier without save
        // can be applied again.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length() == value) {
            return;
        }
        maxFocal = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setFocalLength: max ="+maxFocal+",value ="+value);
        // A null or 0 maximum makes the method return, and so does a value outside 0..maximum:
        // with a maximum of 10, 12 is rejected and 5 applied.
        if(maxFocal==null || maxFocal==0 || value<0 || value > maxFocal){
            return;
        }
        Log.d(TAG, "setFocalLength set_LENS_FOCUS_DISTANCE : "+value);
        isCanStopRecorder = false;
        // AF goes off so the lens holds the given distance.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        mPreviewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value);
        setRepeatingRequest(tempCallBack,null);
        if(!save){
            return;
        }

        Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(value);
    }

    /**
     * The flag and listener are stored even when nothing can be applied yet; updatePreview applies
     * isShowFace when the next session starts. High-speed sessions skip face detection here.
     */
    public void setFaceDetect(boolean show, onFaceFoundListener listener) {
        isShowFace = show;
        mOnFaceFoundListener = listener;
        if (mCameraDevice == null || !isCameraConfig ) {
            return;
        }
        if(isHighSpeedSession){
            return;
        }
        if(mPreviewBuilder == null){
            return;
        }
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace ? mFaceDetectMode.intValue() : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        setRepeatingRequest(null,null);
    }

    /**
     * Sets the AE target fps range on the preview builder and resubmits.
     */
    public void set(Range<Integer> range) {
        if (mCameraDevice != null && mPreviewBuilder != null) {
            isCanStopRecorder = false;
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
            setRepeatingRequest(null,null);
        }
    }

    /**
     * Common resubmit path: a null callback means mSessionCaptureStatusCallback and a null builder
     * means mPreviewBuilder. High-speed sessions need a burst list from
     * createHighSpeedRequestList.
     */
    private void setRepeatingRequest(CameraCaptureSession.CaptureCallback callback, CaptureRequest.Builder mBuilder) {
        if(mPreviewSession == null){
            Log.e(TAG, "setRepeatingRequest: mPreviewSession = null");
            return;
        }
        if(callback == null){
            callback = mSessionCaptureStatusCallback;
        }
        if(mBuilder == null){
            mBuilder = mPreviewBuilder;
        }
        boolean isFailed = false;
        try {
            if( isHighSpeedSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession =
                        (CameraConstrainedHighSpeedCaptureSession)mPreviewSession;
                List<CaptureRequest> mPreviewBuilderBurst = highSpeedCaptureSession.createHighSpeedRequestList(mBuilder.build());
                highSpeedCaptureSession.setRepeatingBurst(mPreviewBuilderBurst, callback, mBackgroundHandler);
            }
            else {
                mPreviewSession.setRepeatingRequest(mBuilder.build(), callback, mBackgroundHandler);
            }
            formatFlashStatus(mBuilder);
        } catch (Exception e) {
            e.printStackTrace();
            isFailed = true;
        }
        finally {
            // The config flag is only restored when the request was accepted
            if (!isFailed) {
                setCameraConfig(true);
            }
        }
    }

    /**
     * Calls every registered session-close listener under sessionLock; it runs from the session's
     * onClosed and directly from closePreviewSession when sessions are kept open. An exception
     * stops the loop and is printed.
     */
    private void closeSessionCallback(){
        try {
            synchronized (sessionLock) {
                for (SessionCloseInfo info : sessionCloseInfos) {
                    if (info.getSessionCloseListener() != null) {
                        info.getSessionCloseListener().onClose();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While recording with videoFormat 1, the first REASON_ERROR capture failure turns off the
     * high-frame HEVC setting, switches the stored video format to 0 and stops recording without
     * saving, flagged as a capture failure. Later failures are ignored until a completed result
     * clears isCaptureFail.
     */
    public void captureFailed(int reason) {
        synchronized (infoListenerLock) {
            if (mCamera2_recorder == null) {
                return;
            }
            Context context=BrilevexApp.getContext();
            if(context==null){
                return;
            }
            Log.d(TAG, "captureFailed: -- result = " + reason);
            if (isRecordering && reason == CaptureFailure.REASON_ERROR && Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 1) {
                if (isCaptureFail) {
                    return;
                }
                isCaptureFail = true;
                Atom2Account.getInstance().userInfo.camera2Parameters.setSupportHighFramInHEVC(false);
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = 0;
                // With isCaptureFailed true, continueStopRecorder has resetAfterStopRecorder
                // delete the file.
                stopRecorder(false, true, false, null);
            }
        }
    }


    public void setRecordering(boolean recordering) {
        isRecordering = recordering;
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
     * Returns 20·log10(amplitude / 600) in dB, or 0 when there is no active recorder or the
     * amplitude is 600 or less. Amplitude 6000 gives 20·log10(10) = 20, and 60000 gives 40.
     */
    public double getMICStatus(){
        if(mCamera2_recorder==null){
            return 0;
        }
        if(mCamera2_recorder.getMyMediaRecorder()==null){
            return 0;
        }
        if(mCamera2_recorder.getRecorderStatus()==Camera2Recorder.STATUS_DEFAULT){
            return 0;
        }
        resultMic=0;
        try{
            ratio = mCamera2_recorder.getMyMediaRecorder().getMaxAmplitude() / (double) BASE;
            if (ratio > 1)
                resultMic = 20 * Math.log10(ratio);
        }catch (Exception e){
            e.printStackTrace();
            resultMic=0;
        }
        return resultMic;
    }

    /**
     * Replaces any recorder with a new one configured from the arguments and current_rotation. A
     * failure resets the new recorder and is rethrown as IOException with the message.
     */
    public void initRecorder(int width, int height, int orientationHint, int fps, int bps, int cameraID, int recorderFormatPosition, CameraSize cameraSize, String filePath,int videoEV) throws IOException {
        try {
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
            }
            mCamera2_recorder = new Camera2Recorder(myInfoListener);
            mCamera2_recorder.initRecorder(width, height, orientationHint, fps, bps, cameraID, recorderFormatPosition, cameraSize, filePath, current_rotation);
            Log.d(TAG, "initRecorder: isCameraConfig = "+ isCameraConfig + " , "+videoEV+" , "+current_rotation+" , "+cameraID);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera2_recorder.resetRecord();
            throw new IOException(e.getMessage());
        }
    }


    //开始录像
    public void startRecorder() throws Exception {
        // Rebuilds the session for recording with a fresh builder carrying VIDEO_RECORD intent,
        // the preview Surface, the recorder surface when a recorder exists, and the wide-angle YUV
        // surface. isRecordering is set before the session is requested so updatePreview, run from
        // onConfigured, pins the fps range. The recorder starts right after the session is
        // requested, before onConfigured. On failure the recorder is released and isRecordering
        // cleared.
        if (mCameraDevice == null) {
            return;
        }
        try {
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            // Setters are blocked until the recording session's first request is accepted.
            setCameraConfig(false);
            CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startRecorder: " + pictureSize.toString() + " , " + previewSize.toString()+" , " + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            initYuvImage(videoSize);
            if(Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode&&!isDelay()){
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            }
            else{
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            // Whatever template was chosen, the intent marks the stream as video recording.
            mPreviewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

            int[] fpsRange = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean videoPictureModeNow = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode;

            List<Surface> surfaces = new ArrayList<>();
            // Unlike startPreview, an existing Surface is reused rather than recreated.
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            surfaces.add(mSurface);
            mPreviewBuilder.addTarget(mSurface);

            CameraVideoSize videoSize1=Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize videoSize2=Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

            // Without a recorder the session has no recording output.
            if (mCamera2_recorder != null) {
                Log.d(TAG, "startRecorder: -----------------------   isSupportIFrame = "+Atom2Account.getInstance().userInfo.camera2Parameters.isSupportIFrame());


                Surface mRecorderSurface = mCamera2_recorder.getSurface();
                surfaces.add(mRecorderSurface);
                mPreviewBuilder.addTarget(mRecorderSurface);
            }

            //添加广角专用surface
            if(Atom2Account.getInstance().userInfo.currentShootingModel
                    == 3&&Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack&& yuvImageReader!=null){
                surfaces.add(yuvImageReader.getSurface());
            }

            isRecordering = true;
            Log.d(TAG, "startRecorder: isAddImageSurface = "+isAddImageSurface+" , currentId = "+currentId);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&videoPictureModeNow&&((currentId==7&&videoSize1.isSupporedMaxFps(fpsRange))||videoSize2.getConfigVideoFps()>30)){
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            }
            else {
                mCameraDevice.createCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startRecorder: isHighSpeedSession = "+isHighSpeedSession);

            mCamera2_recorder.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            isRecordering = false;
            BrilevexApp.getContext();
            if (mCamera2_recorder != null) {
                mCamera2_recorder.getOutputPath();
                Log.e(TAG, "startRecorder: error");
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
        }
    }

    /**
     * Stop the recording.
     */
    private StopRecorder stopRecorder;

    /**
     * Stops a recording in two phases. It records the request in a StopRecorder, registers a
     * session-close listener that posts MSG_STOP_RECORDER after 50 ms, posts the same message as a
     * 1200 ms fallback, then closes the session. The stop therefore runs 50 ms after the session
     * closes, or after 1200 ms if no close callback comes.
     */
    public void stopRecorder(boolean recorderInfoError, boolean isCaptureFailed, boolean isSave,String errorTag) {
        Log.d(TAG, "stopRecorder: isRecordering = " + isRecordering + " , " + recorderInfoError);
        if(!isRecordering){
            return;
        }
        try {
            // The path is captured now, while the recorder still exists.
            String videoPath = mCamera2_recorder != null ? mCamera2_recorder.getOutputPath() : null;
            stopRecorder = new StopRecorder(isCaptureFailed,isSave,videoPath,errorTag);
            setOnSessionCloseListener("M2Camera2_StopRecorder", new OnSessionCloseListener() {
                @Override
                public void onClose() {
                    mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
                    mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder),50);
                }
            });
            // Removing first keeps a single pending stop message; the close listener later
            // replaces this 1200 ms message with a 50 ms one.
            mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200);
            isCanStopRecorder = true;
            closePreviewSession();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Finishes a stop under the permit. If a recorder is recording and the camera is not closing,
     * it stops the recorder when started (and the stop was not for a capture failure) or paused,
     * resets and releases it, unregisters the stop listener and calls resetAfterStopRecorder.
     * onHelperListener gets the path when isSave. Otherwise any leftover recorder is released and
     * onHelperListener gets the given path. Any exception becomes a RuntimeException.
     */
    public void continueStopRecorder(boolean isCaptureFailed, boolean isSave,String oldPath,String videoPath,OnHelperListener onHelperListener) {
        Log.d(TAG, "StopRecorderRunnable_run: " + mCamera2_recorder + " , " + isRecordering + " , " + isCameraClose);
        try {
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null && isRecordering && !isCameraClose) {
                try {
                    // The recorder's own output path replaces the one passed in.
                    videoPath = mCamera2_recorder.getOutputPath();
                    if ((!isCaptureFailed && mCamera2_recorder.getRecorderStatus() == Camera2Recorder.STATUS_START)||mCamera2_recorder.getRecorderStatus()==Camera2Recorder.STATUS_PAUSE) {
                        mCamera2_recorder.stopRecord();
                    }
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                    mCamera2_recorder = null;
                    isRecordering = false;
                    setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    // Deletes the file after a capture failure and rebuilds the preview.
                    resetAfterStopRecorder(isCaptureFailed, videoPath);
                }catch (Exception e){
                    e.printStackTrace();
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                        isRecordering = false;
                        setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    }
                } finally {
                    if (isSave) {
                        Log.d(TAG, "run:StopRecorderRunnable  videoPath = "+videoPath);
                        if(onHelperListener != null){
                            onHelperListener.onCompletedPath(videoPath);
                        }
                    }
                }

                Log.d(TAG, "run: onCaptureFailed  1111111");
                BrilevexApp.getContext();
                return;
            }
            // Fallback when the camera is closing or no recording is active: the recorder is only
            // released and not stopped first.
            if (mCamera2_recorder != null) {
                mCamera2_recorder.resetRecord();
                mCamera2_recorder.release();
                mCamera2_recorder = null;
                isRecordering = false;
                setOnSessionCloseListener("M2Camera2_StopRecorder", null);
            }
            if(onHelperListener != null){
                onHelperListener.onCompletedPath(videoPath);
            }
        }catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        }  finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Parameters of one stop request, carried as the MSG_STOP_RECORDER message object; videoPath
     * is the recorder's path when the stop was requested.
     */
    public static class StopRecorder{
        boolean isCaptureFailed;
        boolean isSave;
        String videoPath;
        String errorTag;
        StopRecorder(boolean isCaptureFailed,boolean isSave,String videoPath,String errorTag){
            this.isCaptureFailed = isCaptureFailed;
            this.isSave = isSave;
            this.videoPath = videoPath;
            this.errorTag = errorTag;
        }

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
    }
    /**
     * 停止录像后回复初始状态
     *
     * @param isCaptureFailed
     */
    private void resetAfterStopRecorder(boolean isCaptureFailed, String videoPath) {
        Log.d(TAG, "resetAfterStopRecorder: isCaptureFailed = " + isCaptureFailed + " , path = " + videoPath);
        // A recording cut short by a capture failure is deleted from disk.
        if (isCaptureFailed && videoPath != null) {
            Log.d(TAG, "resetAfterStopRecorder: 2222");
            File file = new File(videoPath);
            if (file.exists()) {
                Log.d(TAG, "resetAfterStopRecorder: 3333");
                file.delete();
            }
        }
        // The preview is rebuilt unless closeCamera has started.
        if(!isCameraClose) {
            startPreview();
        }

    }

    /**
     * Copies exposure time, auto-ISO flag and ISO to the ordinary fields for every shooting model
     * except 0, 4, 5 and 6.
     */
    private void saveIsoStatus() {
        if(Atom2Account.getInstance().userInfo.currentShootingModel != 4 &&
                Atom2Account.getInstance().userInfo.currentShootingModel != 5 &&
                Atom2Account.getInstance().userInfo.currentShootingModel != 6 &&
                Atom2Account.getInstance().userInfo.currentShootingModel != 0
        ){
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
        }
    }

    public void pauseRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.pauseRecord();
        }
        // The flag changes even when no recorder exists.
        isPauseRecorder = true;
    }

    public void resumeRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.resumeRecord();
        }
        isPauseRecorder = false;
    }

    /**
     * Only logs when closeAEMode is on and the builder has no AE mode; the builder is not changed.
     */
    private void formatFlashStatus(CaptureRequest.Builder captureRequestBuilder) {
        if(Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode){
            if(captureRequestBuilder != null){
                Integer value = captureRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
                if(value == null){
                    Log.e(TAG, "formatFlashStatus: aeMode == null");
                }
            }
        }
    }

    /**
     * Tag and listener pair kept in camera2ImageDataListeners; setOnCamera2ImageDataListener
     * updates the entry for a known tag.
     */
    private class Camera2ImageDataInfo {
        private String Tag;
        private OnCamera2ImageDataListener camera2ImageDataListener;

        public Camera2ImageDataInfo(String Tag, OnCamera2ImageDataListener listener) {
            this.Tag = Tag;
            this.camera2ImageDataListener = listener;
        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            Tag = tag;
        }

        public OnCamera2ImageDataListener getCamera2ImageDataListener() {
            return camera2ImageDataListener;
        }

        public void setCamera2ImageDataListener(OnCamera2ImageDataListener camera2ImageDataListener) {
            this.camera2ImageDataListener = camera2ImageDataListener;
        }
    }
    /**
     * JPEG reader callback. Image and buffer are fields so clear() can release whatever the
     * current path left open.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private  Image image = null;
        ByteBuffer buffer;
        // False only for a delay-model image that arrived while no delay shot was armed; clear()
        // then skips completeTakePhotoListener.
        private boolean isCompleteTake = true;
        private boolean isFront;

        // Four outcomes: model 2 with pictureFormat 1 on a camera other than 1 drops the JPEG,
        // since the RAW listener handles that shot; a getBitmap hook takes the image instead of
        // any listener; delay models pass only an armed shot to onFrameListener; otherwise the
        // bytes go to every image-data listener.
        @Override
        public void onImageAvailable(ImageReader reader) {
            isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
            if(reader == null){
                Log.e(TAG, "onImageAvailable: JPEG  reader = null" );
                return;
            }
            // This image is closed outside imageReaderLock and without clear(), so no completion
            // notice is sent.
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 2 && Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && !isFront){
                Log.e(TAG, "onImageAvailable: JPEG  picture_format_position = 1" );
                image = reader.acquireNextImage();
                image.close();
                image = null;
                return;
            }

            synchronized (imageReaderLock) {
                image = reader.acquireNextImage();
                if (image == null) return;

                // With a getBitmap hook set, the method returns before clear(): no listener
                // callbacks and no completion notice.
                if (getBitmap != null) {
                    getBitmap.returnBitmap(ImgUtils.yuv420888ToNV21(image),image.getWidth(),image.getHeight());

                    image.close();
                    image = null;
                    return;
                }
                isCompleteTake = true;
                if(isDelay()){
                    if (onFrameListener != null && isTakeDelayPicture && image != null) {
                        // Disarmed before the bytes are handed over, so a later image is not taken
                        // as another delay shot.
                        setTakeDelayPicture(false);
                        Log.d(TAG, "onImageAvailable: image.getTimestamp() = "+image.getTimestamp());
                        buffer = image.getPlanes()[0].getBuffer();
                        if (buffer == null) return;
                        // Plane 0 of a JPEG image holds the compressed bytes; they are copied into
                        // an array that outlives the image.
                        byte[] temp = new byte[buffer.remaining()];
                        buffer.get(temp);
                        onFrameListener.onFrame(temp,image.getWidth(),image.getHeight());
                    } else {
                        isCompleteTake = false;
                    }
                    clear();
                    return;
                }

                Log.d(TAG, "onImageAvailable:  ---------------- "+image.getWidth()+" , "+image.getHeight());
                buffer = image.getPlanes()[0].getBuffer();
                if (buffer == null) return;
                byte[] temp = new byte[buffer.remaining()];
                buffer.get(temp);
                // Same class lock that setOnCamera2ImageDataListener holds while changing the
                // list.
                synchronized (M2Camera2.class) {
                    for (Camera2ImageDataInfo camera2ImageDataInfo : camera2ImageDataListeners) {
                        Log.d(TAG, "onImageAvailable: info.getTag() = " + camera2ImageDataInfo.getTag());
                        camera2ImageDataInfo.getCamera2ImageDataListener().onJpegImageAvailable(temp);
                    }
                }
                clear();
            }
        }

        // Closes the current image, applies a pending frame-listener reset, and reports completion
        // unless the image was an unarmed delay frame.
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
            if(completeTakePhotoListener != null && isCompleteTake){
                completeTakePhotoListener.complete();
            }
        }
    };
    /**
     * Pairs a RAW frame with the result of the still request tagged "capture": whichever arrives
     * second triggers processImage, and both are dropped after one delivery. Both sides run under
     * imageReaderLock.
     */
    private class RawImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private Image image = null;
        private CaptureResult capture_result = null;

        /**
         * A null result only clears the pairing; a non-null one is delivered at once if a RAW
         * frame is already waiting.
         */
        public void setCapture_result(CaptureResult result) {
            synchronized (imageReaderLock) {
                capture_result = result;
                Log.d(TAG, "onImageAvailable: RAW  setCapture_result: " + capture_result + " , " + image);
                if (capture_result == null) return;
                processImage();
            }
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            if(reader == null){
                Log.e(TAG, "onImageAvailable: raw  reader = null" );
                return;
            }
            Log.e(TAG, "onImageAvailable: RAW --------"+reader.getWidth()+" , "+reader.getHeight());

            // Model 2 with pictureFormat 0 keeps only the JPEG, so the RAW frame is discarded.
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 2 && Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 0){
                image = reader.acquireLatestImage();
                if(image != null){
                    image.close();
                    image = null;
                }
                return;
            }

            Log.d(TAG, "onImageAvailable: RAW ---CameraUtils-- , "+capture_result);
            synchronized (imageReaderLock) {
                try {
                    // acquireLatestImage discards older queued frames and keeps the newest for
                    // pairing.
                    image = reader.acquireLatestImage();
                    if (capture_result != null) processImage();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Too many images queued for saving, dropping image for request: ");
                }
            }
        }

        /**
         * Builds a DngCreator from the characteristics of cameraId and the paired result, sets
         * orientation from current_rotation and the GPS location, and hands creator and image to
         * every image-data listener. The image is not closed here.
         */
        private void processImage() {
            synchronized (imageReaderLock) {
                Log.d(TAG, "onImageAvailable: RAW processImage:  CameraUtils  " + image);
                // No RAW frame yet: the result stays stored until onImageAvailable brings one.
                if (image == null) return;
                try {
                    dngCreator = new DngCreator(mCameraManager.getCameraCharacteristics(cameraId), capture_result);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                dngCreator.setOrientation(getExifOrientation());
                if (LocationSupplier.getInstance().getLocation() != null) {
                    dngCreator.setLocation(LocationSupplier.getInstance().getLocation());
                }
                Log.d(TAG, "onImageAvailable: raw   orientation = "+getExifOrientation()+" , "+LocationSupplier.getInstance().getLocation());
                synchronized (M2Camera2.class) {
                    for (Camera2ImageDataInfo camera2ImageDataInfo : camera2ImageDataListeners) {
                        Log.d(TAG, "onImageAvailable: info.getTag() = " + camera2ImageDataInfo.getTag());
                        camera2ImageDataInfo.getCamera2ImageDataListener().onDngImageAvailable(dngCreator,image);
                    }
                }
                // Both halves are cleared so the next shot starts a new pairing.
                image = null;
                capture_result = null;
            }
        }
    }

    /**
     * Session lifecycle: onConfigured stores the session and starts the repeating request through
     * updatePreview, a failed configuration reopens the camera, and onClosed runs the
     * session-close listeners.
     */
    private CameraCaptureSession.StateCallback mSessionStatusCallback = new CameraCaptureSession.StateCallback() {

        // Counts consecutive configuration failures; only the first two trigger a reopen, and a
        // successful configuration resets the count.
        private int configureFailedCount = 0;

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session that finishes configuring after the device was closed is ignored.
            if (mCameraDevice == null) {
                return;
            }
            // When the session is ready, we start displaying the preview.
            mPreviewSession = session;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "onConfigured  :  "+session.isReprocessable());
            }
            Log.d(TAG, "mSessionStatusCallback --- onConfigured updatePreview:---");

            // A new session starts outside any still-capture sequence.
            mState = STATE_PREVIEW;
            updatePreview();
            configureFailedCount = 0;
            // Pairs with configStart from setImageReaderCallBack.
            if(delayImageFormatConfigListener != null){
                delayImageFormatConfigListener.configEnd();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.e(TAG, "mSessionStatusCallback --- onConfigureFailed");
            configureFailedCount++;
            if(configureFailedCount < 3){
                try {
                    openCamera(mSurfaceTexture,0,0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            super.onClosed(session);
            Log.d(TAG, "mSessionStatusCallback --- onClosed");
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

    public interface onFaceFoundListener {
        void onFace(Face[] faceInfo);
    }

    private boolean isShowFace;

    /**
     * Shared preview capture callback. Partial results only advance the still-capture state
     * machine; completed results also refresh observed ISO, exposure time, focus distance,
     * distortion mode and faces, restore isCameraConfig, and report the shown parameters to
     * onStartPreviewListener.
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureStatusCallback = new CameraCaptureSession.CaptureCallback() {
        private Face[] face;
        private Integer ae_state;
        private Integer focusState;
        private Integer notFocusState;
        private Integer tempState;
        private Integer afState;

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            process(partialResult,false);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            try {
                // ISO and exposure time are tracked only when the settings mark AE off as
                // supported; manual modes reuse them.
                if(Atom2Account.getInstance().userInfo.camera2Parameters.isSupportAEModeOff()){
                    if(!Objects.equals(currentISO,result.get(TotalCaptureResult.SENSOR_SENSITIVITY))){
                        currentISO = result.get(TotalCaptureResult.SENSOR_SENSITIVITY);
                    }
                    if(!Objects.equals(currentExposureTime,result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME))){
                        currentExposureTime = result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
                    }
                }

                // focusingChange fires only when the reported distance changes.
                if (!Objects.equals(currentDistance, result.get(TotalCaptureResult.LENS_FOCUS_DISTANCE))) {
                    currentDistance = result.get(TotalCaptureResult.LENS_FOCUS_DISTANCE);
                    if(onStartPreviewListener != null && currentDistance != null){
                        onStartPreviewListener.focusingChange(currentDistance);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Objects.equals(distortion_mode, result.get(TotalCaptureResult.DISTORTION_CORRECTION_MODE))) {
                    distortion_mode = result.get(TotalCaptureResult.DISTORTION_CORRECTION_MODE);
                    Log.d(TAG, "onCaptureCompleted: DISTORTION_CORRECTION_MODE = " + distortion_mode);
                    // Only a report of correction off is acted on; the zoom crop is then computed
                    // with isDistortionMode true.
                    if (distortion_mode != null && distortion_mode == CameraMetadata.DISTORTION_CORRECTION_MODE_OFF) {
                        currentRectSize = CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE;
                        isDistortionMode = true;
                    }
                }

                // The first completed result seeds a DngCreator; processImage later builds one per
                // RAW shot.
                if (dngCreator == null && mCameraCharacteristics!=null) {
                    dngCreator = new DngCreator(mCameraCharacteristics, result);
                }
                process(result,true);
                if(BottomMenuPictureUtils.getInstance().isAutoFocus()){
                    BottomMenuPictureUtils.getInstance().setAutoFocus(false);
                }
                // Non-empty face arrays are always forwarded; an empty one is forwarded once after
                // faces were seen.
                if (null != mOnFaceFoundListener && null != (face = result.get(TotalCaptureResult.STATISTICS_FACES))) {
                    if (face.length > 0) {
                        mOnFaceFoundListener.onFace(face);
                        hasNoFace = false;
                    }
                    else {
                        if (!hasNoFace) {
                            mOnFaceFoundListener.onFace(face);
                            hasNoFace = true;
                        }
                    }
                }
                // Allows captureFailed to act again after this successful result.
                if(isCaptureFail){
                    isCaptureFail = false;
                }

                // A completed result ends the busy period set by focusOnTouch and cancelAutoFocus.
                if(!isCameraConfig){
                    setCameraConfig(true);
                }
                currentEV = result.get(TotalCaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                String shutter = null;
                // Shutter text: under 1 s it shows 1/(1e9/ns), e.g. 8,333,333 ns gives "1/120"; 1
                // s or more shows whole seconds, e.g. 2,000,000,000 ns gives "2".
                if(currentExposureTime != null && currentExposureTime != 0){
                    if(1000000000L/currentExposureTime > 0){
                        shutter = "1/"+1000000000L/currentExposureTime;
                    }
                    else{
                        shutter = (currentExposureTime/1000000000L)+"";
                    }
                }
                if(onStartPreviewListener != null){
                    // A null ISO or shutter shows as AUTO.
                    onStartPreviewListener.camaraParamterChange(currentISO == null ? "AUTO":currentISO+"",shutter == null ? "AUTO":shutter,currentEV+"");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            // A completed sequence clears any counted errors.
            if(errorCount > 0){
                errorCount = 0;
            }
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        // Advances the still-capture state machine. WAITING_LOCK: once AF is locked (focused or
        // not) or 1000 ms passed, capture at once if AE is converged or unreported, else run
        // precapture; without any AF state, capture after 1000 ms. WAITING_PRECAPTURE: move on
        // when AE reports PRECAPTURE or nothing, or after 500 ms. WAITING_NON_PRECAPTURE: capture
        // once AE leaves PRECAPTURE, or after 500 ms still in it.
        private void process(CaptureResult result,boolean isSequenceCompleted) {
            ae_state = isSequenceCompleted ? result.get(TotalCaptureResult.CONTROL_AE_STATE) : result.get(CaptureResult.CONTROL_AE_STATE);
            // Tracks the latest AE state, or null when the device does not report one.
            if (ae_state == null) {
                capture_result_ae = null;
            } else if (!ae_state.equals(capture_result_ae)) {
                capture_result_ae = ae_state;
            }
            switch (mState) {
                case STATE_PREVIEW: {
                    // Any timer left from an earlier sequence is cleared while idle.
                    take_prepare_time = -1;
                    break;
                }
                case STATE_WAITING_LOCK: {// 调用lockFocus之后
                    Log.d(TAG, "process: STATE_WAITING_LOCK");
                    afState = isSequenceCompleted ? result.get(TotalCaptureResult.CONTROL_AF_STATE) : result.get(CaptureResult.CONTROL_AF_STATE);
                    focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    notFocusState = CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
                    // The first result without AF state starts the timer; a later one past 1000 ms
                    // captures.
                    if (afState == null) {
                        if (take_prepare_time == -1) take_prepare_time = System.currentTimeMillis();
                        else {
                            if (System.currentTimeMillis() - take_prepare_time > 1000) {
                                // The state changes before takePicture so later results in this
                                // sequence cannot start a second capture.
                                mState = STATE_PICTURE_TAKEN;
                                takePicture(TAKEMODE_DEFAULT, true, -1);
                            }
                        }
                    }
                    else if (Objects.equals(focusState, afState) || Objects.equals(notFocusState, afState) || (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 1000)) {
                        // CONTROL_AE_STATE can be null on some devices
                        tempState = isSequenceCompleted ? result.get(TotalCaptureResult.CONTROL_AE_STATE) : result.get(CaptureResult.CONTROL_AE_STATE);
                        if (tempState == null || Objects.equals(tempState, CaptureResult.CONTROL_AE_STATE_CONVERGED)) {
                            mState = STATE_PICTURE_TAKEN;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        } else {
                            // The timer keeps its original start when already running, so the
                            // precapture 500 ms fallback counts from the start of the lock wait.
                            runPrecaptureSequence();
                            if (take_prepare_time == -1)
                                take_prepare_time = System.currentTimeMillis();
                        }
                    } else {
                        // Still scanning: the timer starts on the first such result.
                        if (take_prepare_time == -1) take_prepare_time = System.currentTimeMillis();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Log.d(TAG, "process: STATE_WAITING_PRECAPTURE");
                    tempState = isSequenceCompleted ? result.get(TotalCaptureResult.CONTROL_AE_STATE) : result.get(CaptureResult.CONTROL_AE_STATE);
                    // Reaching PRECAPTURE (or no AE state) restarts the timer for the next 500 ms
                    // wait.
                    if (tempState == null || Objects.equals(tempState, CaptureResult.CONTROL_AE_STATE_PRECAPTURE)) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                        take_prepare_time = System.currentTimeMillis();
                    } else if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                        // The device skipped the PRECAPTURE state; the wait moves on after 500 ms
                        // anyway.
                        mState = STATE_WAITING_NON_PRECAPTURE;
                        take_prepare_time = System.currentTimeMillis();
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.d(TAG, "process: STATE_WAITING_NON_PRECAPTURE");
                    tempState = isSequenceCompleted ? result.get(TotalCaptureResult.CONTROL_AE_STATE) : result.get(CaptureResult.CONTROL_AE_STATE);
                    // While the precapture is still running, only take the picture after a timeout
                    if (tempState != null && Objects.equals(tempState, CaptureResult.CONTROL_AE_STATE_PRECAPTURE)) {
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            Log.d(TAG, "process:   CONTROL_AE_STATE_PRECAPTURE  time out  ");
                            mState = STATE_PICTURE_TAKEN;
                            take_prepare_time = -1;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        }
                    } else {
                        // AE has left PRECAPTURE or stopped reporting, so the picture is taken
                        // now.
                        mState = STATE_PICTURE_TAKEN;
                        take_prepare_time = -1;
                        takePicture(TAKEMODE_DEFAULT, true, -1);
                    }
                    break;
                }
                default:
            }
        }

        // Every failed capture on this callback is passed to captureFailed, which acts only while
        // recording.
        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.e(TAG, "onCaptureFailed: --------- ");
            captureFailed(failure.getReason());
        }
    };

    /**
     * onOpened follows a device open, onStartPreview reports the YUV size, focusingChange and
     * camaraParamterChange follow completed results, and onCloseCamera ends closeCamera.
     */
    public interface OnStartPreviewListener{
        void onOpened(boolean isFront);
        void onStartPreview(int width, int height);
        void focusingChange(float distance);
        void camaraParamterChange(String iso,String exposureTime,String ev);
        void onCloseCamera();
    }
    private OnStartPreviewListener onStartPreviewListener;

    public void setOnStartPreviewListener(OnStartPreviewListener onStartPreviewListener) {
        this.onStartPreviewListener = onStartPreviewListener;
    }

    //同步Camera的Config
    private ArrayList<CameraConfigInfo> cameraConfigInfos=new ArrayList<>();

    /**
     * Updates the entry for a known tag with the new listener, appends a new tag, and removes the
     * entry when the listener is null.
     */
    public void setCameraConfigListener(String tag, CameraConfigListener cameraConfigListener) {
        CameraConfigInfo cameraConfigInfo = null;
        for(CameraConfigInfo info : cameraConfigInfos){
            if(info.getTag().equals(tag)){
                cameraConfigInfo = info;
                info.setConfigListener(cameraConfigListener);
                break;
            }
        }
        if(cameraConfigInfo == null){
            cameraConfigInfo = new CameraConfigInfo(tag,cameraConfigListener);
            cameraConfigInfos.add(cameraConfigInfo);
        }
        if(cameraConfigListener==null){
            cameraConfigInfos.remove(cameraConfigInfo);
        }
    }

    private DelayImageFormatConfigListener delayImageFormatConfigListener;

    /**
     * configStart is called from setImageReaderCallBack and configEnd from the session's
     * onConfigured.
     */
    public void setDelayImageFormatConfigListener(DelayImageFormatConfigListener delayImageFormatConfigListener) {
        this.delayImageFormatConfigListener = delayImageFormatConfigListener;
    }

    /**
     * When set, JPEG images go to this hook as NV21 bytes instead of to any other listener.
     */
    private GetBitmap getBitmap;

    public void setGetBitmap(GetBitmap getBitmap) {
        this.getBitmap = getBitmap;
    }

    /**
     * Called from the JPEG callback's clear() after each image except an unarmed delay frame.
     */
    private CompleteTakePhotoListener completeTakePhotoListener;

    public void setCompleteTakePhotoListener(CompleteTakePhotoListener completeTakePhotoListener) {
        this.completeTakePhotoListener = completeTakePhotoListener;
    }

    /**
     * Receives the armed delay-model JPEG bytes with the image size.
     */
    private OnFrameListener onFrameListener;

    public interface  OnFrameListener{
        void onFrame(byte[] bytes,int imageWidth, int imageHeight);
    }

    public interface GetBitmap{
        void returnBitmap(byte[] nv21,int imageWidth, int imageHeight);
    }

    public interface CompleteTakePhotoListener{
        void complete();
    }

    public interface DelayImageFormatConfigListener{
        void configStart();
        void configEnd();
    }

    /**
     * onJpegImageAvailable gets a copy of the JPEG bytes; onDngImageAvailable gets the creator and
     * the RAW image, which is not closed before the call.
     */
    public interface OnCamera2ImageDataListener{
        void onJpegImageAvailable(byte[] temp);
        void onDngImageAvailable(DngCreator dngCreator,Image image);
    }

    private ArrayList<Camera2ImageDataInfo> camera2ImageDataListeners=new ArrayList<>();

    /**
     * Same update, add and remove-on-null handling as setCameraConfigListener, under the class
     * lock that the image callbacks also hold.
     */
    public void setOnCamera2ImageDataListener(String tag,OnCamera2ImageDataListener onCamera2ImageDataListener){
        synchronized (M2Camera2.class) {
            Camera2ImageDataInfo camera2ImageDataInfo = null;
            for (Camera2ImageDataInfo info : camera2ImageDataListeners) {
                if (info.getTag().equals(tag)) {
                    info.setCamera2ImageDataListener(onCamera2ImageDataListener);
                    camera2ImageDataInfo = info;
                    break;
                }
            }
            if (camera2ImageDataInfo == null) {
                camera2ImageDataInfo = new Camera2ImageDataInfo(tag, onCamera2ImageDataListener);
                camera2ImageDataListeners.add(camera2ImageDataInfo);
            }
            if (onCamera2ImageDataListener == null) {
                camera2ImageDataListeners.remove(camera2ImageDataInfo);
            }
        }
    }

    /**
     * Shooting models 4, 5 and 6 are the delay models.
     */
    private boolean isDelay(){
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        return currentShootingModel == 4 || currentShootingModel == 5 || currentShootingModel == 6;
    }

    /**
     * Limits value to [min, max]: clamp(4500, 0, 4000) is 4000 and clamp(-20, 0, 4000) is 0.
     */
    private int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public interface CameraConfigListener{
        void onConfig(boolean isConfig);
    }

    /**
     * Tag and listener pair kept in cameraConfigInfos.
     */
    private class CameraConfigInfo{
        private String Tag;
        private CameraConfigListener configListener;

        CameraConfigInfo(String tag, CameraConfigListener cameraConfigListener){
            this.Tag = tag;
            this.configListener = cameraConfigListener;
        }

        String getTag() {
            return Tag;
        }

        void setTag(String tag) {
            Tag = tag;
        }

        CameraConfigListener getConfigListener() {
            return configListener;
        }

        void setConfigListener(CameraConfigListener configListener) {
            this.configListener = configListener;
        }
    }

    /**
     * Tag and listener pair kept in sessionCloseInfos.
     */
    private class SessionCloseInfo{
        private String Tag;
        private OnSessionCloseListener sessionCloseListener;

        SessionCloseInfo(String Tag,OnSessionCloseListener onSessionCloseListener){
            this.Tag = Tag;
            this.sessionCloseListener = onSessionCloseListener;
        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            Tag = tag;
        }

        public OnSessionCloseListener getSessionCloseListener() {
            return sessionCloseListener;
        }

        public void setSessionCloseListener(OnSessionCloseListener sessionCloseListener) {
            this.sessionCloseListener = sessionCloseListener;
        }
    }
    private ArrayList<SessionCloseInfo> sessionCloseInfos=new ArrayList<>();

    /**
     * Same update, add and remove-on-null handling, under sessionLock; this class uses the tags
     * "M2Camera2_StopRecorder" and "ImageReaderCallBack".
     */
    public void setOnSessionCloseListener(String tag, OnSessionCloseListener onSessionCloseListener) {
        synchronized (sessionLock) {
            SessionCloseInfo sessionCloseInfo = null;
            for (SessionCloseInfo info : sessionCloseInfos) {
                if (info.getTag().equals(tag)) {
                    info.setSessionCloseListener(onSessionCloseListener);
                    sessionCloseInfo = info;
                    break;
                }
            }
            if (sessionCloseInfo == null) {
                sessionCloseInfo = new SessionCloseInfo(tag, onSessionCloseListener);
                sessionCloseInfos.add(sessionCloseInfo);
            }
            if (onSessionCloseListener == null) {
                sessionCloseInfos.remove(sessionCloseInfo);
            }
        }
    }

    public interface OnSessionCloseListener {
        void onClose();
    }

    /**
     * onClose runs at the start of closeCamera and onOpen after startPreview in
     * StateCallBack.onOpened.
     */
    public interface OnSessionListener {
        void onClose();
        void onOpen();
    }
}
