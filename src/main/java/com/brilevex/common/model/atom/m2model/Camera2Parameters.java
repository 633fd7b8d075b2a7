/*
 * Probes one camera's capabilities and holds its current capture settings in a single model that
 * the ORM persists under the table name "Camera2Parameters". The context constructors call init.
 * It opens the legacy Camera to read picture sizes and reads camera2 characteristics for preview,
 * video, JPEG, YUV and RAW sizes, frame-rate ranges, ISO, exposure, focus, aperture and zoom. It
 * then tries MediaCodec encoders to learn bitrate ranges, a usable bitrate mode, I-frame support,
 * HEVC availability and an audio channel count. Results live in fields that getters expose;
 * setters and the reset methods change the current selection afterwards. Most size getters return
 * defaultCameraSize while the chosen size has a zero width or height.
 */
package com.brilevex.common.model.atom.m2model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.WindowManager;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * @describe 相机参数
 */
@Table("Camera2Parameters")
public class Camera2Parameters extends BaseModel {
    private static final long serialVersionUID = 230920392039203021L;
    private static final String TAG = "Camera2Parameters";
    /**
     * Every size starts at 0x0, and the getters treat a zero width or height as "not chosen".
     * previewSize is also compared by reference in chooseOptimalSize, so only the very same object
     * kept in previewSizes counts as already chosen.
     */
    private CameraSize previewSize = new CameraSize(0, 0, null);
    private CameraSize videoSize = new CameraSize(0, 0, null);
    private CameraSize pictureSize = new CameraSize(0, 0, null);
    private CameraSize rawPictureSize = new CameraSize(0, 0, null);
    private CameraSize analogPanoramicSize = new CameraSize(0, 0, null);
    private CameraSize defaultVideoSize = new CameraSize(0, 0, null);
    /**
     * Starts with an empty fps list. initFpsHighRanges replaces it with the widest high-speed
     * size, and resetVideoSizes(true, ...) copies its dimensions and slowest range into videoSize
     * and fpsRange.
     */
    private CameraVideoSize highVideoSize = new CameraVideoSize(0, 0, new ArrayList<int[]>());

    private CameraSize ordinaryVideoSize = new CameraSize(0, 0, null);
    private CameraSize ordinaryJPEGPictureSize = new CameraSize(0, 0, null);
    private CameraSize ordinaryYUVPictureSize = new CameraSize(0, 0, null);


    private CameraSize displaySize = new CameraSize(0, 0, null);
    /**
     * Returned by the size getters while their own size is 0x0, so callers never see a zero size
     * from them.
     */
    private CameraSize defaultCameraSize = new CameraSize(1280, 720, null);
    /**
     * Unlike the other sizes, these two start as null. Their getters then return null instead of
     * defaultCameraSize.
     */
    private CameraSize previewSize_3to4;
    private CameraSize previewSize_16to9;
    /**
     * This MIME type is passed to initBiteRate at the end of init. It therefore decides which
     * encoder's bitrate range and bitrate mode are probed.
     */
    private String videoEncodeFormat = MediaFormat.MIMETYPE_VIDEO_AVC;
    private int videoFrame = 30;
    private int ordinaryPictureQuality = 0;
    /**
     * initAudio lowers this by one for each failed AAC encoder configure, starting from 2.
     */
    private int audioChannels = 2;
    /**
     * Replaced in initFpsRanges by the first sorted range with an upper bound of 30 or less, and
     * in resetVideoSizes by the high-speed or configured frame rate.
     */
    private int[] fpsRange = new int[]{30, 30};
    /**
     * -999 marks "not chosen yet". initData replaces each such field with a platform default mode
     * if the device lists it, or else with the first mode the device lists.
     */
    private int focuMode = -999;
    private int aeMode = -999;
    private int cameraId;
    private int sceneMode = -999;
    private int whiteBalance = -999;
    private int flashMode = -999;
    private int colorEffect = -999;
    private int antibanding = -999;
    private int previewFormat = -999;
    private int cameraZoom = -999;

    /**
     * Read from the "pixels" key of the "welcome" shared preferences in init; it stays -1 when the
     * key is missing.
     */
    private int openGLESFormat = -1;
    private int openCameraDelay = 100;
    private int pictureQuality = 0;
    private int videoQuality = 0;
    /**
     * resetPictureSizes(true) runs during init, so after construction this is true whatever its
     * initializer says.
     */
    private boolean isYuvPicture = true;
    private boolean isAutoIso = true;


    private boolean isReset = false;
    private boolean isSupportBackFocus = false;
    private boolean isSupportFrontFocus = false;
    private boolean isSupportHevcFormat = false;
    private boolean isSupportDNGFormat = false;
    private boolean isSupportAEModeOff = false;
    private boolean isSupportHighFramInHEVC = true;
    /**
     * Stays true unless initSupportIFrame gets a CodecException when it configures an AVC encoder
     * with an I-frame interval of 0.
     */
    private boolean isSupportIFrame = true;
    private boolean isSupportFPS_24 = false;

    /**
     * Set in init to true when camera "0" reports no hardware level or reports LEGACY.
     * isHardwareLevelSupported is asked for LIMITED, and only a null or LEGACY level fails that
     * check.
     */
    private boolean isCloseSession = false;
    /**
     * Becomes 1 together with isSupportIFrame turning false, so callers get an interval the
     * encoder accepted.
     */
    private int i_frame_interval = 0;
    /**
     * -1 means no capture rate. At the end of init any other value makes init switch videoSize and
     * fpsRange to the high-speed choice.
     */
    private int CaptureRate = -1;


    /**
     * Each list is rebuilt from the stream configuration map in init. videoSizes can later be
     * swapped for picture sizes by resetVideoSizes(false, true, ...), which is why
     * defaultVideoSizes keeps a separate copy to restore from.
     */
    private ArrayList<CameraSize> previewSizes = new ArrayList<>();
    private ArrayList<CameraSize> videoSizes = new ArrayList<>();
    private ArrayList<CameraSize> pictureSizes = new ArrayList<>();
    private ArrayList<CameraSize> yuvPictureSizes = new ArrayList<>();
    private ArrayList<CameraSize> jpegPictureSizes = new ArrayList<>();
    private ArrayList<CameraSize> rawPictureSizes = new ArrayList<>();
    private ArrayList<CameraSize> defaultVideoSizes = new ArrayList<>();


    private ArrayList<CameraVideoSize> highVideoSizes = new ArrayList<>();
    /**
     * Holds only target fps ranges whose upper bound is at most 30, sorted by MyRangeComparator.
     * getFpsRanges hands out a copy of the list.
     */
    private ArrayList<int[]> fpsRanges = new ArrayList<>();

    /**
     * Holds every high-speed fps range of the stream map as {lower, upper}, sorted by
     * MyRangeComparator.
     */
    private ArrayList<int[]> fpsHighRanges = new ArrayList<>();


    /**
     * These string lists are never filled in this class; they only carry whatever the setters hand
     * in.
     */
    private ArrayList<String> isoDataList = new ArrayList<>();
    private ArrayList<String> exposureTimeDataList = new ArrayList<>();
    private ArrayList<String> focalLengthDataList = new ArrayList<>();

    /**
     * Holds the device white-balance modes that are among auto, incandescent, fluorescent,
     * daylight and cloudy daylight, in the device's order.
     */
    private ArrayList<Integer> whiteBalanceList = new ArrayList<>();

    /**
     * Each entry is a zoom factor times 100, and the list index is the zoom level. Entry 0 is
     * always 100 (1x) once filled, and max_cameraZoom is the last index.
     */
    private ArrayList<Integer> zoomValueList = new ArrayList<>();


    /**
     * After init the ISO range is clamped to 100..3200. The maximum drops to 0 when the AE modes
     * have no OFF mode.
     */
    private int min_isoValue;
    private int max_isoValue;
    private int min_exposure_compensation;
    private int max_exposure_compensation;
    private float exposure_compensation_step;
    /**
     * Exposure times in nanoseconds, from SENSOR_INFO_EXPOSURE_TIME_RANGE. max_exposure_time is
     * forced to 0 when AE cannot be turned off.
     */
    private long min_exposure_time;
    private long max_exposure_time;
    /**
     * These bounds are indices into zoomValueList, not zoom factors; -1 means initZoomValue did
     * not fill the list.
     */
    private int min_cameraZoom = -1;
    private int max_cameraZoom = -1;


    private Integer cameraLevel;
    private int isoValue = -1;
    private int exposure_compensation = 0;
    /**
     * Starting exposure of 4,000,000 ns (4 ms). init resets it to the sensor minimum when it lies
     * outside the sensor's exposure range, and does the same for nightSceneExposure (30 ms).
     */
    private long exposure_time = 4000000;
    private long nightSceneExposure = 30000000;
    private float focal_length = 0;
    /**
     * Holds LENS_INFO_MINIMUM_FOCUS_DISTANCE, a value in diopters. 0 leaves focal_lengthList
     * empty, which is what a fixed-focus lens reports.
     */
    private Float max_focal_length = 0f;


    /**
     * Focus steps of 0.1 from 0 up to max_focal_length (never past 10), each rounded to one
     * decimal.
     */
    private ArrayList<Float> focal_lengthList = new ArrayList<>();
    private ArrayList<Float> aperturesList = new ArrayList<>();
    private ArrayList<Integer> exposure_timeList = new ArrayList<>();


    /**
     * -1 until init sorts the lens apertures in ascending order and takes the first, smallest
     * f-number.
     */
    private Float apertures = -1f;
    /**
     * Starts at the first entry of bitrateModes. initBitrateMode moves to the next entry each time
     * an encoder rejects the mode, ending at -1 when all three fail.
     */
    private int bitrateMode = 0;
    /**
     * The fallback order that initBitrateMode walks: CQ, then VBR, then CBR.
     */
    private int[] bitrateModes = new int[]{MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR};
    private int[] focusModeData;
    private int[] aeModeData;
    private int[] sceneModeData;
    private int[] whiteBalanceData;
    /**
     * A fixed list of AE modes for the flash selector. Unlike the other *Data arrays, it is not
     * read from the device.
     */
    private int[] flashModeData = new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH};
    private int[] colorEffectData;
    private int[] antibandingData;

    private boolean hasFlash;
    private int maxFace;

    private long minVideoBitRate;
    private long maxVideoBitRate;

    private long minAudioBitRate;
    private long maxAudioBitRate;
    private long currentAudioBitRate;

    private long maxSampleRates;
    private long currentSampleRates;

    /**
     * Per-mode sizes selected by the mode number in getOrdinarySize and setOrdinarySize. init
     * never writes them, so they stay 0x0 until set.
     */
    private CameraSize ordinaryVideoFilm = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoStatic = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoDynamic = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoObject = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoFace = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoSlow = new CameraSize(0, 0, null);

    private CameraSize ordinaryPicturePhoto = new CameraSize(0, 0, null);
    private CameraSize ordinaryPicturePainting = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureField = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureExposure = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureAnalog = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureSudoku = new CameraSize(0, 0, null);

    /**
     * Legacy Camera index: 0 for camera id 0 and 1 for any other id. init passes it to
     * Camera.open.
     */
    private int camera1_Id;

    /**
     * Scratch state that newVideoSize overwrites on every call. Objects it returned earlier keep
     * their own values because each call assigns fresh instances.
     */
    private boolean isExist;
    private CameraSize cameraSize;
    private ArrayList<int[]> highArrayList = new ArrayList<>();

    /**
     * Builds the object without touching any hardware, so every field keeps its initializer value
     * and cameraLevel stays null.
     */
    public Camera2Parameters() {
    }


    /**
     * Probes camera 0. cameraLevel and hasFlash are set first so they keep these values if init
     * returns before it reads the characteristics.
     */
    public Camera2Parameters(Context context) {
        Log.d(TAG," new Camera2Parameters()");
        camera1_Id = 0;
        this.cameraId = camera1_Id;
        cameraLevel = 2;
        hasFlash = true;
        init(context);
    }

    /**
     * cameraId is used as the camera2 id string, while any nonzero id maps to legacy camera 1 for
     * Camera.open.
     */
    public Camera2Parameters(Context context, int cameraId) {
        Log.d(TAG," new Camera2Parameters() id = "+cameraId+" , LENS_FACING_FRONT = "+CameraMetadata.LENS_FACING_FRONT+" , LENS_FACING_BACK = "+CameraMetadata.LENS_FACING_BACK);
        if (cameraId == 0) {
            camera1_Id = 0;
        } else {
            camera1_Id = 1;
        }
        this.cameraId = cameraId;
        cameraLevel = 2;
        hasFlash = true;
        init(context);
    }

    /**
     * Orders {lower, upper} ranges by lower bound descending, then upper bound descending.
     * Example: [15,30], [30,30], [24,30] sort to [30,30], [24,30], [15,30], so the first entry has
     * the highest minimum frame rate.
     */
    public class MyRangeComparator implements Comparator<int[]>, Serializable {
        private static final long serialVersionUID = 4924539758954684155L;

        public int compare(int[] lhs, int[] rhs) {

            if (lhs[0] == rhs[0]) {
                return rhs[1] - lhs[1];
            } else {
                return rhs[0] - lhs[0];
            }
        }
    }

    /**
     * Orders sizes by area, largest first. Example: 1920x1080 (2,073,600) comes before 1280x720
     * (921,600).
     */
    private class MyComparator implements Comparator<CameraSize>, Serializable {
        private static final long serialVersionUID = 4924539758954684144L;

        public int compare(CameraSize lhs, CameraSize rhs) {

            return rhs.getWidth() * rhs.getHeight() - lhs.getWidth() * lhs.getHeight();

        }

        public boolean equals(Object other) {
            return false;
        }
    }

    /**
     * Returns the chosen preview size, or defaultCameraSize (1280x720) while the chosen size is
     * 0x0.
     */
    public CameraSize getPreviewSize() {
        if (previewSize.getWidth() == 0 || previewSize.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return previewSize;
        }
    }

    public void setPreviewSize(CameraSize previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSize getVideoSize() {
        if (videoSize.getWidth() == 0 || videoSize.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return videoSize;
        }
    }

    /**
     * Only an ordinary video choice (neither high-speed nor capture) also becomes
     * defaultVideoSize. That is the size resetVideoSizes(false, false, ...) later restores.
     */
    public void setVideoSize(CameraSize videoSize, boolean isHigh, boolean isCapture) {
        this.videoSize = videoSize;
        if (!isHigh && !isCapture) {
            this.defaultVideoSize = videoSize;
        }
    }

    /****
     * 默认录像尺寸
     *
     *  @return
     */
    public CameraSize getDefaultVideoSize() {
        return defaultVideoSize;
    }

    public CameraSize getPictureSize() {
        if (pictureSize.getWidth() == 0 || pictureSize.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return pictureSize;
        }
    }

    public void setPictureSize(CameraSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    /**
     * A 0x0 raw size falls back to defaultCameraSize only when DNG output is flagged. Otherwise
     * the 0x0 size itself is returned.
     */
    public CameraSize getRawPictureSize() {
        //dng
        if ((rawPictureSize.getWidth() == 0 || rawPictureSize.getHeight() == 0) && isSupportDNGFormat()) {
            return defaultCameraSize;
        } else {
            return rawPictureSize;
        }
    }

    public void setRawPictureSize(CameraSize rawPictureSize) {
        this.rawPictureSize = rawPictureSize;
    }

    /***
     * 使用三通道拍照尺寸获取到的
     *
     * @return
     */
    public CameraSize getAnalogPanoramicSize() {
        // Filled by getpictureSizes from the YUV list: it is the first size above 640x480 that
        // fits within 1920x1080.
        if (analogPanoramicSize.getWidth() == 0 || analogPanoramicSize.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return analogPanoramicSize;
        }
    }

    /***
     * 高帧率录制尺寸
     *
     * @return
     */
    public CameraVideoSize getHighVideoSize() {
        // While unset this returns a new 1280x720 object with an empty fps list on each call, not
        // the stored field.
        if (highVideoSize.getWidth() == 0 || highVideoSize.getHeight() == 0) {
            return new CameraVideoSize(1280, 720, new ArrayList<int[]>());
        }
        return highVideoSize;
    }

    public void setHighVideoSize(CameraVideoSize highVideoSize) {
        this.highVideoSize = highVideoSize;
    }

    public CameraSize getOrdinaryVideoSize() {
        if (ordinaryVideoSize.getWidth() == 0 || ordinaryVideoSize.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return ordinaryVideoSize;
        }
    }

    public void setOrdinaryVideoSize(CameraSize ordinaryVideoSize) {
        this.ordinaryVideoSize = ordinaryVideoSize;
    }

    /**
     * JPEG and YUV keep separate choices; each one falls back to defaultCameraSize while 0x0.
     */
    public CameraSize getOrdinaryPictureSize(boolean isJPEG) {
        if (isJPEG) {
            if (ordinaryJPEGPictureSize.getWidth() == 0 || ordinaryJPEGPictureSize.getHeight() == 0) {
                return defaultCameraSize;
            } else {
                return ordinaryJPEGPictureSize;
            }
        } else {
            if (ordinaryYUVPictureSize.getWidth() == 0 || ordinaryYUVPictureSize.getHeight() == 0) {
                return defaultCameraSize;
            } else {
                return ordinaryYUVPictureSize;
            }
        }
    }

    /**
     * The isJPEG flag alone picks the target field. With false, the argument is stored as the YUV
     * size.
     */
    public void setOrdinaryPictureSize(CameraSize ordinaryJPEGPictureSize, boolean isJPEG) {
        if (isJPEG) {
            this.ordinaryJPEGPictureSize = ordinaryJPEGPictureSize;
        } else {
            this.ordinaryYUVPictureSize = ordinaryJPEGPictureSize;
        }
    }

    /**
     * Three results are possible: null when never set, defaultCameraSize when set to 0x0, or the
     * stored size.
     */
    public CameraSize getPreviewSize_3to4() {
        if (null == previewSize_3to4) {
            return null;
        } else if (previewSize_3to4.getWidth() == 0 || previewSize_3to4.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return previewSize_3to4;
        }
    }

    public void setPreviewSize_3to4(CameraSize previewSize_3to4) {
        this.previewSize_3to4 = previewSize_3to4;
    }

    public CameraSize getPreviewSize_16to9() {
        if (null == previewSize_16to9) {
            return null;
        } else if (previewSize_16to9.getWidth() == 0 || previewSize_16to9.getHeight() == 0) {
            return defaultCameraSize;
        } else {
            return previewSize_16to9;
        }
    }

    public void setPreviewSize_16to9(CameraSize previewSize_16to9) {
        this.previewSize_16to9 = previewSize_16to9;
    }

    public int getVideoFrame() {
        return videoFrame;
    }

    public void setVideoFrame(int videoFrame) {
        this.videoFrame = videoFrame;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    /**
     * Returns a new two-element array, so changes by the caller do not reach the stored range.
     */
    public int[] getFpsRange() {
        if (null == fpsRange) {
            return null;
        }
        return new int[]{fpsRange[0], fpsRange[1]};
    }

    /**
     * Stores the caller's array itself. resetVideoSizes passes an element of fpsRanges here, so
     * that array is then shared with the list.
     */
    public void setFpsRange(int[] fpsRange) {
        this.fpsRange = fpsRange;
    }

    public int getFocuMode() {
        return focuMode;
    }

    public void setFocuMode(int focuMode) {
        this.focuMode = focuMode;
    }

    public int getAeMode() {
        return aeMode;
    }

    public void setAeMode(int aeMode) {
        this.aeMode = aeMode;
    }

    public int getSceneMode() {
        return sceneMode;
    }

    public void setSceneMode(int sceneMode) {
        this.sceneMode = sceneMode;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getColorEffect() {
        return colorEffect;
    }

    public void setColorEffect(int colorEffect) {
        this.colorEffect = colorEffect;
    }

    public int getAntibanding() {
        return antibanding;
    }

    public void setAntibanding(int antibanding) {
        this.antibanding = antibanding;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public int getPictureQuality() {
        return pictureQuality;
    }

    public void setPictureQuality(int quality) {
        this.pictureQuality = quality;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public int getCameraZoom() {
        return cameraZoom;
    }

    public void setCameraZoom(int cameraZoom) {
        this.cameraZoom = cameraZoom;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isYuvPicture() {
        return isYuvPicture;
    }

    public void setYuvPicture(boolean yuvPicture) {
        isYuvPicture = yuvPicture;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getCaptureRate() {
        return CaptureRate;
    }

    public void setCaptureRate(int captureRate) {
        this.CaptureRate = captureRate;
    }

    public int getOpenGLESFormat() {
        return openGLESFormat;
    }

    public void setOpenGLESFormat(int openGLESFormat) {
        this.openGLESFormat = openGLESFormat;
    }

    public int getOpenCameraDelay() {
        return openCameraDelay;
    }

    public void setOpenCameraDelay(int openCameraDelay) {
        this.openCameraDelay = openCameraDelay;
    }

    public boolean isHasFlash() {
        return hasFlash;
    }

    public void setHasFlash(boolean hasFlash) {
        this.hasFlash = hasFlash;
    }

    public boolean isAutoIso() {
        return isAutoIso;
    }

    public void setAutoIso(boolean autoIso) {
        isAutoIso = autoIso;
    }

    public boolean isSupportBackFocus() {
        return isSupportBackFocus;
    }

    public boolean isSupportFrontFocus() {
        return isSupportFrontFocus;
    }

    public boolean isSupportHevcFormat() {
        return isSupportHevcFormat;
    }

    public boolean isSupportDNGFormat() {
        return isSupportDNGFormat;
    }

    public boolean isSupportAEModeOff() {
        return isSupportAEModeOff;
    }

    public boolean isSupportHighFramInHEVC() {
        return isSupportHighFramInHEVC;
    }

    public void setSupportHighFramInHEVC(boolean supportHighFramInHEVC) {
        isSupportHighFramInHEVC = supportHighFramInHEVC;
    }

    public boolean isSupportIFrame() {
        return isSupportIFrame;
    }

    public void setSupportFPS_24(boolean supportFPS_24) {
        isSupportFPS_24 = supportFPS_24;
    }

    public boolean isSupportFPS_24() {
        return isSupportFPS_24;
    }

    public boolean isCloseSession() {
        return isCloseSession;
    }

    public int getI_frame_interval() {
        return i_frame_interval;
    }

    public ArrayList<CameraSize> getPreviewSizes() {
        return previewSizes;
    }

    public ArrayList<CameraSize> getVideoSizes() {
        return videoSizes;
    }

    public ArrayList<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public ArrayList<CameraSize> getYuvPictureSizes() {
        return yuvPictureSizes;
    }

    public ArrayList<CameraSize> getRawPictureSizes() {
        return rawPictureSizes;
    }

    public ArrayList<CameraVideoSize> getHighVideoSizes() {
        return highVideoSizes;
    }

    /**
     * Returns a new list holding the same int[] objects, so adding or removing entries does not
     * affect fpsRanges.
     */
    public ArrayList<int[]> getFpsRanges() {
        ArrayList<int[]> tempList = new ArrayList<>();
        tempList.addAll(fpsRanges);
        return tempList;
    }

    public void setFpsRanges(ArrayList<int[]> fpsRanges) {
        this.fpsRanges = fpsRanges;
    }

    public ArrayList<int[]> getFpsHighRanges() {
        return fpsHighRanges;
    }

    public ArrayList<String> getIsoDataList() {
        return isoDataList;
    }

    public void setIsoDataList(ArrayList<String> isoDataList) {
        this.isoDataList = isoDataList;
    }

    public ArrayList<String> getExposureTimeDataList() {
        ArrayList<String> tempList = new ArrayList<>();
        tempList.addAll(exposureTimeDataList);
        return tempList;
    }

    /**
     * Appends to the existing list instead of replacing it, so calling it twice leaves duplicate
     * entries.
     */
    public void setExposureTimeDataList(ArrayList<String> exposureTimeDataList) {
        this.exposureTimeDataList.addAll(exposureTimeDataList);
    }

    public ArrayList<String> getFocalLengthDataList() {
        return focalLengthDataList;
    }

    public void setFocalLengthDataList(ArrayList<String> focalLengthDataList) {
        this.focalLengthDataList = focalLengthDataList;
    }

    public ArrayList<Integer> getWhiteBalanceList() {
        ArrayList<Integer> tempList = new ArrayList<>();
        tempList.addAll(whiteBalanceList);
        return tempList;
    }

    /**
     * Like the other list setters here that call addAll, this appends to the entries init already
     * put in whiteBalanceList.
     */
    public void setWhiteBalanceList(ArrayList<Integer> whiteBalanceList) {
        this.whiteBalanceList.addAll(whiteBalanceList);
    }

    public int getMin_isoValue() {
        return min_isoValue;
    }

    public int getMax_isoValue() {
        return max_isoValue;
    }

    public int getMin_exposure_compensation() {
        return min_exposure_compensation;
    }

    public int getMax_exposure_compensation() {
        return max_exposure_compensation;
    }

    public float getExposure_compensation_step() {
        return exposure_compensation_step;
    }

    public long getMin_exposure_time() {
        return min_exposure_time;
    }

    public long getMax_exposure_time() {
        return max_exposure_time;
    }

    public int getMin_cameraZoom() {
        return min_cameraZoom;
    }

    public int getMax_cameraZoom() {
        return max_cameraZoom;
    }

    public Float getMax_focal_length() {
        return max_focal_length;
    }

    public ArrayList<Float> getFocal_lengthList() {
        return focal_lengthList;
    }

    public ArrayList<Float> getAperturesList() {
        return aperturesList;
    }

    /**
     * Returns a copy, while setExposure_timeList appends to the stored list.
     */
    public ArrayList<Integer> getExposure_timeList() {
        ArrayList<Integer> tempList = new ArrayList<>();
        tempList.addAll(exposure_timeList);
        return tempList;
    }

    public void setExposure_timeList(ArrayList<Integer> exposure_timeList) {
        this.exposure_timeList.addAll(exposure_timeList);
    }

    /**
     * Unboxes the Integer field. The context constructors and init always leave it non-null.
     */
    public int getCameraLevel() {
        return cameraLevel;
    }

    public void setCameraLevel(int cameraLevel) {
        this.cameraLevel = cameraLevel;
    }

    public int getIsoValue() {
        return isoValue;
    }

    public void setIsoValue(int isoValue) {
        this.isoValue = isoValue;
    }

    public int getExposure_compensation() {
        return exposure_compensation;
    }

    public void setExposure_compensation(int exposure_compensation) {
        this.exposure_compensation = exposure_compensation;
    }

    public int getMaxFace() {
        return maxFace;
    }

    public long getExposure_time() {
        return exposure_time;
    }

    public void setExposure_time(long exposure_time) {
        this.exposure_time = exposure_time;
    }

    public long getNightSceneExposure() {
        return nightSceneExposure;
    }

    public float getFocal_length() {
        return focal_length;
    }

    public void setFocal_length(float focal_length) {
        this.focal_length = focal_length;
    }

    public Float getApertures() {
        return apertures;
    }

    public void setApertures(Float apertures) {
        this.apertures = apertures;
    }

    public long getMinVideoBitRate() {
        return minVideoBitRate;
    }

    public long getMaxVideoBitRate() {
        return maxVideoBitRate;
    }

    public long getMinAudioBitRate() {
        return minAudioBitRate;
    }

    public long getMaxAudioBitRate() {
        return maxAudioBitRate;
    }

    public long getCurrentAudioBitRate() {
        return currentAudioBitRate;
    }

    public void setCurrentAudioBitRate(long currentAudioBitRate) {
        this.currentAudioBitRate = currentAudioBitRate;
    }

    public long getMaxSampleRates() {
        return maxSampleRates;
    }

    public long getCurrentSampleRates() {
        return currentSampleRates;
    }

    public void setCurrentSampleRates(long currentSampleRates) {
        this.currentSampleRates = currentSampleRates;
    }

    public int[] getFocusModeData() {
        return focusModeData;
    }

    public int[] getAeModeData() {
        return aeModeData;
    }

    public int[] getSceneModeData() {
        return sceneModeData;
    }

    public int[] getWhiteBalanceData() {
        return whiteBalanceData;
    }

    public int[] getFlashModeData() {
        return flashModeData;
    }

    public int[] getColorEffectData() {
        return colorEffectData;
    }

    public int[] getAntibandingData() {
        return antibandingData;
    }

    /**
     * Must run before any getter returns device data. Every early return leaves the fields at
     * their initializers. After Camera.open succeeds, each return path releases the camera.
     */
    private void init(Context context) {
        if (null == context) {

            Log.d("Camera2Parameters.java", "Context == null");
            return;
        }
        // openGLESFormat is read before any camera work, so it is set even when a later step
        // returns early.
        SharedPreferences preferences = context.getSharedPreferences("welcome", Context.MODE_PRIVATE);
        if (null != preferences) {
            openGLESFormat = preferences.getInt("pixels", -1);
        } else {
            Log.e(TAG, "init: sharedPreferences = null");
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            Log.e(TAG, "init: windowManager = null");
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        if ((wm.getDefaultDisplay() == null)) {

            Log.e("Camera2Parameters.java", "wm.getDefaultDisplay() == null");
            return;
        }
        // Real metrics give the full display size, including areas covered by system bars.
        // chooseOptimalSize matches preview aspect ratios against these numbers.
        wm.getDefaultDisplay().getRealMetrics(dm);
        displaySize = new CameraSize(dm.widthPixels, dm.heightPixels, null);

        Log.d("Camera2Parameters.java", "init");

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (null == cameraManager) {
            Log.e(TAG, "init: cameraManager = null");
            return;
        }
        Camera camera = null;

        try {
            // The legacy camera is opened only to read Camera.Parameters for picture sizes. Any
            // failure leaves camera null and stops init.
            camera = Camera.open(camera1_Id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == camera) {
            Log.e(TAG, "init: camera = null");
            return;
        }
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (null == parameters) {
            Log.e(TAG, "init: parameters = null");
            camera.release();
            return;
        }

        CameraCharacteristics cameraCharacteristics = null;
        StreamConfigurationMap configurationMap = null;
        try {
            // The fixed ids "0" and "1" set back and front focus support whatever cameraId is. If
            // the lookup for "0" throws, the rest of this block is skipped, configurationMap stays
            // null and init returns at the check below. A failed "1" lookup only skips front focus.
            cameraCharacteristics = cameraManager.getCameraCharacteristics("0");
            isCloseSession = !(isHardwareLevelSupported(cameraCharacteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED));

            Integer maxAF = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            if (maxAF != null && maxAF != 0) {
                isSupportBackFocus = true;
            }
            try {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(1 + "");
                maxAF = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                if (maxAF != null && maxAF != 0) {
                    isSupportFrontFocus = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From here on, all values come from the characteristics of the requested cameraId.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId + "");
            if (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != null) {
                cameraLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            }

            Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (null == available) {
                available = false;
            }

            // hasFlash is set before initData runs, because initData picks ON_AUTO_FLASH as the AE
            // mode only when the camera has a flash.
            hasFlash = available;
            Integer max = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
            if (max == null) {
                maxFace = 0;
            } else {
                maxFace = max;
            }
            Log.d(TAG, "init: maxFace = " + maxFace + " , max = " + max);

            // initData fills the mode arrays and isSupportAEModeOff, which the white-balance
            // filtering and the ISO/exposure zeroing later in init depend on.
            initData(cameraCharacteristics);

            configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            Log.e(TAG, "init: fail get cameraCharacteristics");
            e.printStackTrace();
        }

        // Without a stream configuration map no sizes can be listed, so init stops here and all
        // size fields keep their 0x0 values.
        if (null == configurationMap) {

            Log.e("Camera2Parameters.java", "map == null");
            camera.release();
            return;
        }

        Size[] sizesPreview = configurationMap.getOutputSizes(SurfaceTexture.class);
        int length = sizesPreview.length;
        for (int i = 0; i < length; i++) {
            Log.d(TAG, "init: preview   " + sizesPreview[i].toString());
        }
        // Preview candidates are SurfaceTexture output sizes no larger than 3840x2160, largest
        // first. chooseOptimalSize then picks one whose aspect ratio matches the display.
        previewSizes = getSize(sizesPreview, false, configurationMap);
        previewSize = chooseOptimalSize(previewSizes, dm.widthPixels, dm.heightPixels);
        Log.d(TAG, "init: " + previewSize);

        //video
        Size[] sizesVideo = configurationMap.getOutputSizes(MediaRecorder.class);
        // The same sizes are parsed twice so that videoSizes and defaultVideoSizes are separate
        // lists. resetVideoSizes can then clear videoSizes and refill it from defaultVideoSizes.
        videoSizes = getSize(sizesVideo, true, configurationMap);
        defaultVideoSizes = getSize(sizesVideo, true, configurationMap);
        // videoSize, defaultVideoSize and ordinaryVideoSize are still their initial 0x0 objects,
        // which are never in the list, so each becomes the largest entry of videoSizes.
        videoSize = chooseSize(videoSizes, videoSize);

        defaultVideoSize = chooseSize(videoSizes, defaultVideoSize);
        ordinaryVideoSize = chooseSize(videoSizes, ordinaryVideoSize);

        length = sizesVideo.length;
        for (int i = 0; i < length; i++) {
            Log.d(TAG, "init: video   " + sizesVideo[i].toString());
        }

        Size[] sizesPictureJPEG = configurationMap.getOutputSizes(ImageFormat.JPEG);
        // jpegPictureSizes and pictureSizes get separate list objects here; both are replaced
        // below when the legacy camera reports picture sizes.
        jpegPictureSizes = getpictureSizes(sizesPictureJPEG, false);
        pictureSizes = getpictureSizes(sizesPictureJPEG, false);
        pictureSize = chooseSize(pictureSizes, pictureSize);
        length = sizesPictureJPEG.length;
        for (int i = 0; i < length; i++) {
            Log.d(TAG, "init: JPEG   " + sizesPictureJPEG[i].toString());
        }

        Size[] sizesPictureYUV = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        // Passing true makes getpictureSizes record analogPanoramicSize from the YUV sizes.
        yuvPictureSizes = getpictureSizes(sizesPictureYUV, true);//可能存在全景
        length = sizesPictureYUV.length;
        for (int i = 0; i < length; i++) {
            Log.d(TAG, "init: YUV   " + sizesPictureYUV[i].toString());
        }

        Size[] sizesPictureRaw = configurationMap.getOutputSizes(ImageFormat.RAW_SENSOR);

        if (null != sizesPictureRaw) {
            for (Size size : sizesPictureRaw) {
                Log.d(TAG, "initraw : " + size.toString());
                rawPictureSizes.add(new CameraSize(size.getWidth(), size.getHeight(), null));
            }

            // One specific device model is excluded from RAW output. Both an exact match and a
            // case-insensitive match of the model name clear the list, which turns DNG support off
            // below.
            if (Build.MODEL.equals("Redmi Note 8 Pro")) {
                rawPictureSizes.clear();
            }
            if (Build.MODEL.toLowerCase(Locale.US).trim().equals("redmi note 8 pro".trim())) {
                rawPictureSizes.clear();
            }

            if (rawPictureSizes.size() > 0) {
                // Picks the largest RAW size by area. Multiplying in long keeps large sensors from
                // overflowing int before the difference is taken.
                rawPictureSize = Collections.max(rawPictureSizes, new Comparator<CameraSize>() {
                    @Override
                    public int compare(CameraSize cameraSize, CameraSize t1) {
                        return Long.signum((long) cameraSize.getWidth() * cameraSize.getHeight() - (long) t1.getWidth() * t1.getHeight());
                    }
                });
                isSupportDNGFormat = true;
            } else {
                isSupportDNGFormat = false;
            }
        } else {
            isSupportDNGFormat = false;
        }

        // The legacy camera's picture sizes, sorted by width in descending order, replace the
        // camera2 JPEG list for both pictureSizes and jpegPictureSizes.
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

        if (null != sizes) {
            Collections.sort(sizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size size, Camera.Size t1) {
                    return t1.width - size.width;
                }

                @Override
                public boolean equals(Object obj) {
                    return false;
                }
            });

            pictureSizes = getCamera1Size(sizes);
            pictureSize = chooseSize(pictureSizes, pictureSize);
            jpegPictureSizes.clear();
            jpegPictureSizes.addAll(pictureSizes);
        }

        // Both run after the size lists exist; initFpsRanges also sets the starting fpsRange.
        initFpsHighRanges(configurationMap);
        initFpsRanges(cameraCharacteristics);

        try {
            Range<Integer>[] ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (null != ranges) {
                int min = 9999;
                for (Range range : ranges) {
                    min = Math.min(min, (Integer) range.getLower());
                    Log.d(TAG, "init---fpsRanges : " + range.toString());
                }

                // Any target fps range whose lower bound is at most 24 marks 24 fps as supported.
                // For example, ranges [15,30] and [30,30] give a minimum of 15, so the flag is
                // set.
                if (min <= 24) {
                    isSupportFPS_24 = true;
                    long duration = configurationMap.getOutputMinFrameDuration(MediaRecorder.class, new Size(videoSize.getWidth(), videoSize.getHeight()));
                    Log.d(TAG, "init---fpsRanges : --- " + duration + " , " + (int) (1.0 / duration * 1000000000));
                }
            }
            Range<Integer> integerRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Log.d(TAG, "init: " + integerRange);
            if (null != integerRange) {
                min_isoValue = integerRange.getLower();
                max_isoValue = integerRange.getUpper();
                Log.d(TAG, "init: " + integerRange.toString());
            }
            // Clamps the ISO range to 100..3200. A sensor reporting 50..6400 ends at 100..3200; if
            // the range is missing, both limits stay 0, so the minimum becomes 100 and the maximum
            // stays 0.
            if (min_isoValue < 100) {
                min_isoValue = 100;
            }
            if (max_isoValue > 3200) {
                max_isoValue = 3200;
            }


            Range<Integer> exposure_compensation = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational step = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            if (null != exposure_compensation) {
                min_exposure_compensation = exposure_compensation.getLower();
                max_exposure_compensation = exposure_compensation.getUpper();
            }
            Log.d(TAG, "init: exposure_compensation  " + min_exposure_compensation + " , " + max_exposure_compensation);


            Range<Long> exposureTimeRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (null != exposureTimeRange) {
                min_exposure_time = exposureTimeRange.getLower();
                max_exposure_time = exposureTimeRange.getUpper();

                // A stored exposure outside the sensor range falls back to the sensor minimum.
                // With a range of 100,000..20,000,000 ns, the 30,000,000 ns night exposure becomes
                // 100,000 ns, while the 4,000,000 ns default stays.
                if (nightSceneExposure < min_exposure_time || nightSceneExposure > max_exposure_time) {
                    nightSceneExposure = min_exposure_time;
                }
                if (exposure_time < min_exposure_time || exposure_time > max_exposure_time) {
                    exposure_time = min_exposure_time;
                }
            }


            if (null != cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)) {
                max_focal_length = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            }
            if (null == focal_lengthList) {
                focal_lengthList = new ArrayList<>();
            } else {
                focal_lengthList.clear();
            }
            // Builds focus steps 0.0, 0.1, 0.2, ... until the next step would pass the minimum
            // focus distance. Rounding each value to one decimal keeps float error from piling up.
            // A distance of 4.5 gives about 46 entries.
            if (null != max_focal_length && max_focal_length != 0) {
                float f = 0f;
                float t = 0.1f;
                while (f <= 10f) {
                    if (f > max_focal_length) {
                        break;
                    } else {
                        f = Math.round(f * 10) / 10f;
                        focal_lengthList.add(f);
                        f += t;
                    }
                }
            }


            if (null != cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)) {
                float[] a = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
                if (null != a && a.length > 0) {
                    for (float aa : a) {
                        if (null == aperturesList) {
                            aperturesList = new ArrayList<>();
                        }
                        aperturesList.add(aa);
                    }
                    // Ascending order puts the smallest f-number first; that is the value stored
                    // in apertures.
                    Collections.sort(aperturesList, new Comparator<Float>() {
                        @Override
                        public int compare(Float f, Float t1) {
                            return Float.compare(f, t1);
                        }
                    });
                    apertures = aperturesList.get(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps only the five listed modes, in the order the device reports them. whiteBalanceData
        // has already lost its OFF mode in getWhiteData.
        if (null != whiteBalanceData) {
            int[] data = new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                    CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT};
            whiteBalanceList.clear();
            for (int j = 0; j < whiteBalanceData.length; j++) {
                for (int aData : data) {
                    if (aData == whiteBalanceData[j]) {
                        whiteBalanceList.add(aData);
                        break;
                    }
                }
            }
        }
        // Without AE mode OFF, manual ISO and exposure cannot be applied, so the maxima are
        // zeroed. Callers can test for 0 to hide those controls.
        if (!isSupportAEModeOff) {
            max_isoValue = 0;
            max_exposure_time = 0;
        }
        // initZoomValue runs after min_cameraZoom is set. When the device reports no digital zoom,
        // max_cameraZoom stays -1.
        min_cameraZoom = 0;
        initZoomValue(cameraCharacteristics);

        if (CaptureRate != -1) {
            resetVideoSizes(true, false, false);
        }
        // Copies jpegPictureSizes into pictureSizes and sets isYuvPicture to true.
        resetPictureSizes(true);
        // The encoder probes run after videoSize is chosen, because initBitrateMode and
        // initSupportIFrame build their test formats from videoSize's dimensions.
        initBiteRate(videoEncodeFormat);
        checkHevcFormat();
        initSupportIFrame();
        initAudio();
        if (jpegPictureSizes.size() > 0) {
            ordinaryJPEGPictureSize = jpegPictureSizes.get(0);
        }
        if (yuvPictureSizes.size() > 0) {
            ordinaryYUVPictureSize = yuvPictureSizes.get(0);
        }


        // These assignments override the choices made above. Pictures get the first size whose
        // ratio is 4:3, and the three video fields get the first size whose ratio is 16:9, falling
        // back to the first entry.
        pictureSize = initDefaultPictureSize(pictureSizes);
        ordinaryJPEGPictureSize = initDefaultPictureSize(pictureSizes);
        videoSize = initDefaultVideoSize(videoSizes, videoSize);
        defaultVideoSize = initDefaultVideoSize(videoSizes, defaultVideoSize);
        ordinaryVideoSize = initDefaultVideoSize(videoSizes, ordinaryVideoSize);


        try {
            // Writes back the unchanged parameters and releases the legacy camera, so it is not
            // held once construction ends.
            camera.setParameters(parameters);
            camera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new copy of the first size whose getAspectRatio() is "4:3", otherwise the list's
     * first element itself. An empty or null list gives 0x0, which the getters then report as
     * defaultCameraSize.
     */
    private CameraSize initDefaultPictureSize(ArrayList<CameraSize> sizes) {
        if (null != sizes && sizes.size() >= 1) {
            for (CameraSize s : sizes) {
                if ("4:3".equals(s.getAspectRatio())) {
                    return new CameraSize(s.getWidth(), s.getHeight(), null);
                }
            }
            return sizes.get(0);
        } else {
            return new CameraSize(0, 0, null);
        }
    }

    /**
     * Finds the first size whose getAspectRatio() is "16:9". If it has the same dimensions as the
     * size passed in, the passed object is kept; otherwise a copy without fps data is made. For
     * example, a list [3840x2160, 1920x1080] with a current 1920x1080 still returns a new
     * 3840x2160.
     */
    private CameraSize initDefaultVideoSize(ArrayList<CameraSize> sizes, CameraSize size) {

        if (null != sizes && sizes.size() >= 1) {
            for (CameraSize s : sizes) {
                if ("16:9".equals(s.getAspectRatio())) {
                    if (s.getWidth() == size.getWidth() && s.getHeight() == size.getHeight()) {
                        return size;
                    } else {
                        return new CameraSize(s.getWidth(), s.getHeight(), null);
                    }
                }
            }
            return sizes.get(0);
        } else {
            return new CameraSize(0, 0, null);
        }

    }

    /**
     * Any exception, such as an empty mode array in getCharacteristics, is caught here. The
     * assignments after it are then skipped, so some modes can keep -999.
     */
    private void initData(CameraCharacteristics characteristics) {

        try {
            focusModeData = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

            aeModeData = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            sceneModeData = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            whiteBalanceData = getWhiteData(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));

            colorEffectData = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            antibandingData = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);

            // Picks continuous-video autofocus when nothing was chosen. For camera id 0 the next
            // line replaces it with continuous-picture autofocus, or with the first listed AF mode
            // when that is absent.
            focuMode = getCharacteristics(focusModeData, focuMode == -999 ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : focuMode);
            if (cameraId == 0) {
                focuMode = getCharacteristics(focusModeData, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            aeMode = getCharacteristics(aeModeData, hasFlash ? CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH : CameraMetadata.CONTROL_AE_MODE_ON);

            sceneMode = getCharacteristics(sceneModeData, sceneMode == -999 ? CameraMetadata.CONTROL_SCENE_MODE_DISABLED : sceneMode);

            whiteBalance = getCharacteristics(whiteBalanceData, whiteBalance == -999 ? CameraMetadata.CONTROL_AWB_MODE_AUTO : whiteBalance);

            // Flash mode is not matched against any device list; it always starts at 0.
            flashMode = 0;
            colorEffect = getCharacteristics(colorEffectData, colorEffect == -999 ? CameraMetadata.CONTROL_EFFECT_MODE_OFF : colorEffect);
            antibanding = getCharacteristics(antibandingData, antibanding == -999 ? CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF : antibanding);


            if (previewFormat == -999) {
                previewFormat = ImageFormat.NV21;
            }
            if (cameraZoom == -999) {
                cameraZoom = 0;
            }

            // isSupportAEModeOff controls whether init keeps the ISO and exposure maxima.
            if (null != aeModeData) {
                for (int i : aeModeData) {
                    if (CameraMetadata.CONTROL_AE_MODE_OFF == i) {
                        isSupportAEModeOff = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps defaultValue when the device list contains it, or when there is no list. Otherwise it
     * falls back to the first listed mode. An empty array throws ArrayIndexOutOfBoundsException at
     * the last line.
     */
    private int getCharacteristics(final int[] characteristics, final int defaultValue) {
        if (null == characteristics) {
            return defaultValue;
        }

        for (int c : characteristics) {
            if (defaultValue == c) {
                return defaultValue;
            }
        }

        return characteristics[0];
    }

    /**
     * Builds a sensor crop rectangle centred on the active array for the zoom level at index
     * value. When is is true, the pre-correction active array is used instead. Returns null for an
     * index outside zoomValueList, for missing characteristics, or below API M, because the rect
     * is only read on API M and above.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Rect getNewRect(CameraCharacteristics characteristics, int value, boolean is) {

        if (value < 0 || value >= zoomValueList.size() || null == characteristics || (is && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return null;
        }

        float currentZoom = zoomValueList.get(value) / 100f;
        Rect rect = null;
        try {
            rect = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? null : (is ? characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE) : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == rect) {
            return null;
        }

        // The half-width and half-height shrink by the zoom factor. Example: a 4000x3000 array at
        // 2.0x gives centre (2000,1500) and half-sizes 1000 and 750, so the crop is Rect(1000,
        // 750, 3000, 2250). Coordinates are measured from 0,0, not from rect.left and rect.top.
        int cx = rect.width() / 2;
        int cy = rect.height() / 2;
        int minx, miny, maxx, maxy;
        int cressWidth = (int) ((rect.width() / (currentZoom * 2.0)));
        int cressHeight = (int) ((rect.height() / (currentZoom * 2.0)));
        minx = cx - cressWidth;
        miny = cy - cressHeight;
        maxx = cx + cressWidth;
        maxy = cy + cressHeight;

        return new Rect(minx, miny, maxx, maxy);
    }

    /**
     * Splits the maximum digital zoom into geometric steps, about 20 per doubling, stored as
     * factor times 100. Example: a maximum of 2.0 gives about 20 steps of about 1.035x each, so
     * the entries run 100, 103, 107, ... and end with 200.
     */
    private void initZoomValue(CameraCharacteristics characteristics) {
        if (null == characteristics) {
            return;
        }
        Float data = 0f;

        try {
            data = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == data || data <= 0) {
            return;
        }

        float max_zoom = data;
        // The tiny 1E-11 added to max_zoom keeps the logarithm from being exactly 0 when the
        // maximum is 1.
        double n_steps = Math.log(max_zoom + 1E-11) * 20 / Math.log(2);
        if (n_steps == 0) {
            return;
        }

        double scale_factor = Math.pow(max_zoom, 1d / n_steps);
        Log.d(TAG, "initZoomValue  n_steps: " + n_steps);
        Log.d(TAG, "initZoomValue  scale_factor: " + scale_factor);

        zoomValueList.clear();
        zoomValueList.add(100);
        double zoom = 1f;
        for (int i = 0; i < n_steps - 1; i++) {
            zoom *= scale_factor;
            zoomValueList.add((int) (zoom * 100));
        }
        // The exact maximum is appended last, so the final index always reaches data * 100 even
        // when the products above round down.
        zoomValueList.add((int) (data * 100));
        max_cameraZoom = zoomValueList.size() - 1;
        Log.d(TAG, "initZoomValue: max_cameraZoom = " + max_cameraZoom);
    }

    /**
     * Builds highVideoSizes, in which each high-speed size carries its own sorted fps ranges, and
     * then picks the widest as highVideoSize. If the map has no high-speed ranges or sizes, the
     * method returns early with the lists left cleared or partly filled.
     */
    private void initFpsHighRanges(StreamConfigurationMap configurationMap) {
        Range<Integer>[] ranges = configurationMap.getHighSpeedVideoFpsRanges();
        if (null == ranges) {

            Log.e(TAG, "initFpsHighRanges: configurationMap.getHighSpeedVideoFpsRanges() == null");
            return;
        }

        ArrayList<int[]> tempList = new ArrayList<>();

        highVideoSizes.clear();
        fpsHighRanges.clear();
        for (Range<Integer> ra : ranges) {
            fpsHighRanges.add(new int[]{ra.getLower(), ra.getUpper()});
        }
        Collections.sort(fpsHighRanges, new MyRangeComparator());

        Size[] sizes = configurationMap.getHighSpeedVideoSizes();

        if (null == sizes) {

            Log.e(TAG, "initFpsHighRanges: configurationMap.getHighSpeedVideoSizes() == null");
            return;
        }

        for (Size size : sizes) {
            Range<Integer>[] hrs = configurationMap.getHighSpeedVideoFpsRangesFor(size);

            if (null == hrs) {

                Log.e(TAG, "initFpsHighRanges: configurationMap.getHighSpeedVideoFpsRangesFor(size) = null");
                continue;
            }
            tempList = new ArrayList<>();

            boolean addSize = false;
            for (Range<Integer> r : hrs) {
                Log.d(TAG, "initFpsHighRanges:---- size : " + size.getWidth() + "*" + size.getHeight() + " , " + r.toString());
                addSize = true;
                tempList.add(new int[]{r.getLower(), r.getUpper()});
            }
            // A size is added only when it reports at least one range. So every CameraVideoSize in
            // the list has a non-empty fps list, which the comparator below relies on when it
            // calls get(0).
            if (addSize) {
                if (tempList.size() > 0) {
                    Collections.sort(tempList, new MyRangeComparator());
                }
                CameraVideoSize videoSize = new CameraVideoSize(size.getWidth(), size.getHeight(), tempList);
                highVideoSizes.add(videoSize);
            }
        }

        Log.d(TAG, "initFpsHighRanges: " + highVideoSizes.size());

        // Sorts by width descending, then height descending, then by the upper bound of the first
        // (highest) range, descending. Example: 1920x1080 comes before 1280x720.
        Collections.sort(highVideoSizes, new Comparator<CameraVideoSize>() {
            @Override
            public int compare(CameraVideoSize lhs, CameraVideoSize rhs) {
                int l;
                int r;
                if (rhs.getWidth() == lhs.getWidth()) {
                    if (rhs.getHeight() == lhs.getHeight()) {
                        l = rhs.getSupporHighFps().get(0)[1];
                        r = lhs.getSupporHighFps().get(0)[1];
                    } else {
                        l = rhs.getHeight();
                        r = lhs.getHeight();
                    }
                } else {
                    l = rhs.getWidth();
                    r = lhs.getWidth();
                }
                return l - r;
            }
        });
        if (highVideoSizes.size() > 0) {
            highVideoSize = highVideoSizes.get(0);
        }

    }

    /**
     * Keeps target fps ranges whose upper bound is at most 30 and sets fpsRange to the first after
     * sorting. Example: [15,30], [30,30], [60,60] keep the first two, and fpsRange becomes
     * [30,30]. With nothing kept, fpsRange keeps its previous value.
     */
    private void initFpsRanges(CameraCharacteristics cameraCharacteristics) {

        try {
            Range<Integer>[] ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (null == ranges) {

                Log.e(TAG, "initFpsRanges: range = null");
                return;
            }
            fpsRanges.clear();
            for (Range<Integer> range : ranges) {
                if (range.getUpper() <= 30 && range.getLower() <= 30) {
                    fpsRanges.add(new int[]{range.getLower(), range.getUpper()});
                    Log.d(TAG, "initFpsRanges: range = " + range.toString());

                }
            }

            if (fpsRanges.size() > 0) {
                Collections.sort(fpsRanges, new MyRangeComparator());
                fpsRange = new int[]{fpsRanges.get(0)[0], fpsRanges.get(0)[1]};
                Log.d(TAG, "initFpsRanges: fpsRange = [" + fpsRange[0] + " , " + fpsRange[1] + "]");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the current video choice between three cases: isHigh uses the high-speed size,
     * isYuv uses picture sizes, and otherwise the ordinary sizes are restored. An empty
     * highVideoSizes list makes the isHigh case do nothing.
     */
    public void resetVideoSizes(boolean isHigh, boolean isYuv, boolean limitSize) {
        if (isHigh) {
            if (highVideoSizes.size() < 1) {
                return;
            }
            CameraVideoSize size = highVideoSize;
            videoSize = new CameraSize(size.getWidth(), size.getHeight(), null);
            // Uses the slowest high-speed range of the chosen size. For example, [120,120] and
            // [240,240] give [120,120].
            fpsRange = getSelectedFps(size.getSupporHighFps());

            for (int[] fps : size.getSupporHighFps()) {
                if (fps == null) {

                    Log.d(TAG, "resetVideoSizes: range = null");
                    continue;
                }
                Log.d(TAG, "resetVideoSizes: " + fps[0] + " , " + fps[1]);
            }
        } else {

            // In the YUV case videoSizes becomes the filtered picture sizes, while videoSize and
            // fpsRange are left as they are.
            if (isYuv) {
                videoSizes.clear();
                addPictureSize(pictureSizes);
                return;
            }

            videoSizes.clear();
            videoSizes.addAll(defaultVideoSizes);
            videoSize = defaultVideoSize;

            // With limitSize, the largest default size whose area is at most 1920x1080 is used
            // instead. defaultVideoSizes is sorted largest first, so a 3840x2160 default falls
            // back to the next entry that fits, such as 1920x1080.
            if (limitSize && videoSize.getWidth() * defaultVideoSize.getHeight() > 1920 * 1080) {
                for (CameraSize s : videoSizes) {
                    if (s.getWidth() * s.getHeight() <= 1920 * 1080) {
                        videoSize = s;
                        break;
                    }
                }
            }


            // Frame rates above 30 and exactly 24 are pinned as a fixed [fps, fps] range.
            // Otherwise the first ordinary range is used, but only when more than one range
            // exists.
            if (videoSize.getConfigVideoFps() > 30) {
                setFpsRange(new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()});
            } else if (videoSize.getConfigVideoFps() == 24) {//24
                setFpsRange(new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()});
            } else {
                if (fpsRanges.size() > 1) {
                    setFpsRange(fpsRanges.get(0));
                }
            }
        }
    }

    /***
     * 把图片尺寸添加到视频中去
     *
     * @param pictureSizes1
     */
    private void addPictureSize(ArrayList<CameraSize> pictureSizes1) {

        // Keeps picture sizes that fit within 3840x2160. Sizes above 1920x1080 in area also need a
        // 2160P camcorder profile for this camera. Example: 4000x3000 is always dropped, and
        // 3840x2160 is kept only with that profile.
        ArrayList<CameraSize> arrayList = new ArrayList<>();
        boolean support4k = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P);
        for (CameraSize size : pictureSizes1) {
            if (size.getWidth() * size.getHeight() > 1920 * 1080) {

                if (!support4k) {
                    continue;
                }
            }

            if (size.getWidth() > 3840 || size.getHeight() > 2160) {
                continue;
            }

            arrayList.add(size);
        }
        videoSizes.addAll(arrayList);
    }

    /**
     * Returns the range with the lowest upper bound, or [30,30] for a null or empty list. A range
     * replaces the current pick only when its upper bound is strictly lower, so ties keep the
     * earlier one, and if every upper bound is 300 or more the result stays [300,300].
     */
    public int[] getSelectedFps(ArrayList<int[]> ranges) {
        if (null == ranges || ranges.size() < 1) {
            return new int[]{30, 30};
        }

        int[] fps = new int[]{300, 300};
        for (int[] ra : ranges) {
            if (ra[1] < fps[1]) {
                fps[0] = ra[0];
                fps[1] = ra[1];
            }
        }

        return fps;
    }

    /**
     * Always restores pictureSizes from jpegPictureSizes; the flag only records which output
     * format is wanted.
     */
    public void resetPictureSizes(boolean b) {

        pictureSizes.clear();
        pictureSizes.addAll(jpegPictureSizes);
        isYuvPicture = b;
        Log.d(TAG, "resetPictureSizes: isYuvFormat = " + b);
    }

    /**
     * Keeps previewSize if that exact object is in choices. Otherwise it returns the first size
     * whose ratio equals the display's landscape ratio, or else the first choice. Example: a
     * 1080x2340 display is compared as 2340:1080, so 1920x1080 fails because 1920*1080 differs
     * from 1080*2340. An empty list throws at get(0).
     */
    private CameraSize chooseOptimalSize(List<CameraSize> choices, int w, int h) {

        Log.d(TAG, "choices : " + w + " x " + h);
        if (null != previewSize) {
            boolean hasPreviewSize = false;
            for (CameraSize size : choices) {
                if (size == previewSize) {
                    hasPreviewSize = true;
                }
            }
            if (hasPreviewSize) {
                return previewSize;
            }
        }

        int optimalWidth = w > h ? w : h;
        int optimalHeight = w > h ? h : w;

        for (CameraSize s : choices) {
            if (s.getWidth() * optimalHeight == s.getHeight() * optimalWidth) {
                return s;
            }
        }

        return choices.get(0);
    }

    /**
     * Returns defautlSize only if that exact object is in choices, since the test is by reference.
     * Otherwise it returns the first choice, or a new 0x0 size when there is none. A size with
     * equal dimensions but a different object therefore still falls back to the first entry.
     */
    private CameraSize chooseSize(List<CameraSize> choices, CameraSize defautlSize) {
        if (null == choices) {
            return new CameraSize(0, 0, null);
        }

        if (null == defautlSize) {
            if (choices.size() < 1) {
                return new CameraSize(0, 0, null);
            } else {
                return choices.get(0);
            }
        } else {
            boolean hasSize = false;
            for (CameraSize size : choices) {
                if (defautlSize == size) {
                    hasSize = true;
                    break;
                }
            }

            if (hasSize) {
                return defautlSize;
            } else {
                if (choices.size() < 1) {
                    return new CameraSize(0, 0, null);
                } else {
                    return choices.get(0);
                }
            }

        }

    }

    /**
     * Converts platform sizes to CameraSize. Video sizes must fit within 3840x2160 and pass
     * isSuporrtVideoSize, and they carry high-speed fps data from newVideoSize; other sizes only
     * need to fit within 3840x2160. If nothing passes, every size is used.
     */
    private ArrayList<CameraSize> getSize(Size[] sizes, boolean isVideo, StreamConfigurationMap map) {
        ArrayList<CameraSize> resultList = new ArrayList<>();
        ArrayList<CameraSize> tempList = new ArrayList<>();
        if (null == sizes) {
            return resultList;
        }

        if (isVideo) {
            for (Size size : sizes) {
                tempList.add(newVideoSize(size, map));
                if (size.getWidth() <= 3840 && size.getHeight() <= 2160 && isSuporrtVideoSize(size)) {
                    resultList.add(newVideoSize(size, map));
                }
            }
        } else {
            for (int i = 0; i < sizes.length; i++) {
                tempList.add(new CameraSize(sizes[i].getWidth(), sizes[i].getHeight(), null));
                if (sizes[i].getWidth() <= 3840 && sizes[i].getHeight() <= 2160) {
                    resultList.add(new CameraSize(sizes[i].getWidth(), sizes[i].getHeight(), null));
                }
            }
        }

        if (resultList.size() < 1) {

            Log.i(TAG, "getSize: sizes.size() < 1  isVideo = " + isVideo);
            resultList.addAll(tempList);
        }
        // Largest area first, which is why chooseSize falls back to the biggest size.
        Collections.sort(resultList, new MyComparator());

        return resultList;
    }

    /**
     * Keeps sizes above 640x480 in area, in the order the device reports them, with no sort. If
     * none qualify, all sizes are returned; a null or empty input gives an empty list.
     */
    private ArrayList<CameraSize> getpictureSizes(Size[] sizes, boolean isYuv) {
        ArrayList<CameraSize> resultList = new ArrayList<CameraSize>();
        ArrayList<CameraSize> tempList = new ArrayList<>();
        if (null == sizes || sizes.length < 1) {
            return resultList;
        }

        ArrayList<Size> tp = new ArrayList<>();
        for (Size size : sizes) {
            tempList.add(new CameraSize(size.getWidth(), size.getHeight(), null));
            if (size.getWidth() * size.getHeight() > 640 * 480) {

                // Only the first qualifying YUV size within 1920x1080 is taken, because the width
                // check stops later sizes from replacing it. Example: [4000x3000, 1920x1080,
                // 1280x720] sets 1920x1080.
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080 && analogPanoramicSize.getWidth() == 0 && isYuv) {
                    analogPanoramicSize = new CameraSize(size.getWidth(), size.getHeight(), null);
                }

                tp.add(size);
            }
        }

        if (tp.size() < 1) {
            return tempList;
        }

        for (Size size : tp) {
            resultList.add(new CameraSize(size.getWidth(), size.getHeight(), null));
        }

        return resultList;
    }

    /**
     * Adds one size to resultList unless resultList already contains an equal one or the size is
     * 0x0. When isGreat is true, width x height is added as given. Otherwise the first entry of
     * sizes whose area does not exceed width*height is added.
     */
    private void hasCheckSizes(boolean isGreat, int width, int height, ArrayList<Size> sizes, ArrayList<CameraSize> resultList) {
        CameraSize size = new CameraSize(0, 0, null);

        if (!isGreat) {
            for (Size s : sizes) {
                if (s.getWidth() * s.getHeight() > width * height) {
                    continue;
                }
                size = new CameraSize(s.getWidth(), s.getHeight(), null);
                break;
            }
        } else {
            size = new CameraSize(width, height, null);
        }

        boolean hasSize = resultList.contains(size);
        Log.d(TAG, "hasCheckSizes: isExist  = " + hasSize);
        if (size.getWidth() != 0 && size.getHeight() != 0 && !hasSize) {
            resultList.add(size);
        }
    }

    /**
     * Returns a size carrying its high-speed fps ranges when the stream map lists it as a
     * high-speed size. Otherwise the size carries no fps data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private CameraSize newVideoSize(Size size, StreamConfigurationMap map) {
        cameraSize = new CameraSize(size.getWidth(), size.getHeight(), null);

        if (null == map) {

            Log.e(TAG, "newVideoSize: map = null");
            return new CameraSize(size.getWidth(), size.getHeight(), null);
        }

        Size[] sizes = map.getHighSpeedVideoSizes();
        if (null == sizes) {

            Log.e(TAG, "newVideoSize: map.getHighSpeedVideoSizes() == null");
            return cameraSize;
        }

        isExist = false;
        for (Size s : sizes) {
            // Size.equals compares width and height, so any high-speed entry with the same
            // dimensions counts.
            if (s.equals(size)) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            return cameraSize;
        }

        Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
        if (null == ranges) {

            Log.e(TAG, "newVideoSize: ranges = null");
            return cameraSize;
        }

        highArrayList = new ArrayList<>();
        for (Range<Integer> r : ranges) {
            highArrayList.add(new int[]{r.getLower(), r.getUpper()});
        }

        return new CameraSize(size.getWidth(), size.getHeight(), highArrayList);
    }

    /***
     * 是否支持该录像尺寸
     * @return
     */
    private boolean isSuporrtVideoSize(Size size) {
        // Sizes of at least 3840x2160 in area need a 2160P camcorder profile. Below that, only
        // widths 1920 or 1440 at height 1080, or 1280 or 960 at height 720, count as video sizes.
        // Example: 1280x960 is rejected.
        if (size.getWidth() * size.getHeight() >= 3840 * 2160) {
            return CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P);
        } else if ((size.getWidth() == 1920 || size.getWidth() == 1440) && size.getHeight() == 1080) {
            return true;
        } else {
            return (size.getWidth() == 1280 || size.getWidth() == 960) && size.getHeight() == 720;
        }
    }

    /**
     * Same filter as getpictureSizes but for legacy sizes: keeps sizes above 640x480 in the given
     * order, or returns all of them if none qualify.
     */
    private ArrayList<CameraSize> getCamera1Size(List<Camera.Size> sizes) {
        ArrayList<CameraSize> resultList = new ArrayList<CameraSize>();
        ArrayList<CameraSize> tempList = new ArrayList<>();
        if (null == sizes || sizes.size() < 1) {
            return resultList;
        }

        ArrayList<Camera.Size> tp = new ArrayList<>();
        for (Camera.Size size : sizes) {
            tempList.add(new CameraSize(size.width, size.height, null));
            if (size.width * size.height > 640 * 480) {
                tp.add(size);
            }
        }
        if (tp.size() < 1) {
            return tempList;
        }
        for (Camera.Size size : tp) {
            resultList.add(new CameraSize(size.width, size.height, null));
        }

        return resultList;
    }

    /**
     * Like hasCheckSizes, but the search also skips candidates already in resultList, so it can
     * pick the next smaller size that is not yet listed.
     */
    private void hasCheckSize(boolean isGreat, int width, int height, ArrayList<Camera.Size> sizes, ArrayList<CameraSize> resultList) {
        CameraSize size = new CameraSize(0, 0, null);

        if (!isGreat) {
            for (Camera.Size s : sizes) {
                if (s.width * s.height > width * height || resultList.contains(new CameraSize(s.width, s.height, null))) {
                    continue;
                }
                size = new CameraSize(s.width, s.height, null);
                break;
            }
        } else {
            size = new CameraSize(width, height, null);
        }
        boolean hasSize = resultList.contains(size);
        if (size.getWidth() != 0 && size.getHeight() != 0 && !hasSize) {
            resultList.add(size);
        }
    }

    /****
     * wb没有 CONTROL_AWB_MODE_OFF
     * @param dstWhiteData
     * @return
     */
    private int[] getWhiteData(int[] dstWhiteData) {

        // Removes the last CONTROL_AWB_MODE_OFF entry and keeps the others in order. Example:
        // [OFF, AUTO, DAYLIGHT] becomes [AUTO, DAYLIGHT]. Without OFF, the same array is returned.
        // A null input throws, which initData catches.
        int index = -1;
        for (int i = 0; i < dstWhiteData.length; i++) {
            if (dstWhiteData[i] == CameraMetadata.CONTROL_AWB_MODE_OFF) {
                index = i;
            }
        }

        if (index == -1) {
            return dstWhiteData;
        }

        int[] whitebalanceData = new int[dstWhiteData.length - 1];
        for (int i = 0, t = 0; i < dstWhiteData.length; i++) {

            if (i == index) {
                continue;
            }
            whitebalanceData[t] = dstWhiteData[i];
            t++;
        }
        return whitebalanceData;
    }

    /**
     * Uses the first encoder that lists encodeFormat to get the video bitrate range, then probes
     * bitrate modes and audio limits. If no encoder matches, or the range is null, it returns
     * early. The audio fields then stay at 0 because initAudioBiteRate never runs.
     */
    public void initBiteRate(String encodeFormat) {
        MediaCodecInfo codecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (!isFound) {
                    if (type.equals(encodeFormat)) {
                        System.out.println("found");
                        isFound = true;
                    }
                }
            }

            if (isFound) {
                codecInfo = info;
            }
        }

        if (null == codecInfo) {
            return;
        }

        Range<Integer> range = codecInfo.getCapabilitiesForType(encodeFormat).getVideoCapabilities().getBitrateRange();

        if (null == range) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: range : " + range.toString());
        minVideoBitRate = range.getLower();
        maxVideoBitRate = range.getUpper();

        initBitrateMode(encodeFormat);

        initAudioBiteRate();
    }

    /**
     * Starts from 0..256,000 bps with the current rate at the maximum and 44,100 Hz, then narrows
     * these to the first AAC encoder's capabilities. Each early return keeps the defaults set so
     * far.
     */
    public void initAudioBiteRate() {

        minAudioBitRate = 0;
        maxAudioBitRate = 256000;
        currentAudioBitRate = maxAudioBitRate;

        maxSampleRates = 44100;
        currentSampleRates = 44100;

        MediaCodecInfo codecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            // 找到后不再继续遍历
            for (int j = 0; j < types.length && !isFound; j++) {
                Log.d(TAG, "initBiteRate_type : " + types[j]);
                if (types[j].equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    System.out.println("found");
                    isFound = true;
                }
            }

            if (isFound) {
                codecInfo = info;
            }
        }

        if (null == codecInfo) {
            return;
        }

        MediaCodecInfo.AudioCapabilities audioCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).getAudioCapabilities();
        if (null == audioCapabilities) {
            return;
        }
        int[] sampleRates = audioCapabilities.getSupportedSampleRates();
        Range<Integer> range = audioCapabilities.getBitrateRange();

        if (null == range) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: ----- range : " + range.toString());
        minAudioBitRate = range.getLower();
        maxAudioBitRate = range.getUpper();

        // Keeps the current audio bitrate inside the encoder range. Example: with a range of
        // 8,000..320,000, the 256,000 default stays; with a maximum of 192,000 it becomes 192,000.
        if (currentAudioBitRate < minAudioBitRate || currentAudioBitRate > maxAudioBitRate) {
            currentAudioBitRate = maxAudioBitRate;
        }
        if (null == sampleRates) {
            return;
        }

        for (Range<Integer> r : audioCapabilities.getSupportedSampleRateRanges()) {
            Log.d(TAG, "initAudioBiteRate: range = " + r.getLower() + " , " + r.getUpper());
        }

        // maxSampleRates only grows past 44,100 when the encoder lists a higher discrete rate,
        // such as 48,000.
        for (int i : sampleRates
                ) {
            Log.d(TAG, "initAudioBiteRate: value = " + i);
            if (i > maxSampleRates) {
                maxSampleRates = i;
            }
        }

        Log.d(TAG, "initAudioBiteRate: currentSampleRates = " + currentSampleRates + " , maxSampleRates = " + maxSampleRates);

        if (currentSampleRates > maxSampleRates) {
            currentSampleRates = maxSampleRates;
        }


    }

    /**
     * Clamps a requested bitrate into the encoder's range by jumping to the maximum. Example: with
     * a range of 64,000..40,000,000, a request of 6,220,800 is kept and 50,000,000 becomes
     * 40,000,000. A request below the minimum also becomes the maximum.
     */
    private int initBiteRate(int biteRate) {
        long currentVideoBiteRate = biteRate;
        if (currentVideoBiteRate < minVideoBitRate || currentVideoBiteRate > maxVideoBitRate) {
            currentVideoBiteRate = (int) maxVideoBitRate;
        }
        Log.d(TAG, "getSupportColorFormat: biteRate : " + currentVideoBiteRate);
        return (int) currentVideoBiteRate;
    }


    /**
     * Configures a throwaway encoder at videoSize with the current bitrateMode. On a
     * CodecException or IllegalArgumentException it moves to the next mode and calls itself again,
     * so it makes at most three attempts. The encoder is released after each attempt.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initBitrateMode(String encodeFormat) {

        MediaFormat format = MediaFormat.createVideoFormat(encodeFormat, videoSize.getWidth(), videoSize.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Asks for 3 bits per pixel per second. For example, 1920x1080 gives 6,220,800 bps before
        // clamping.
        format.setInteger(MediaFormat.KEY_BIT_RATE, initBiteRate(videoSize.getWidth() * videoSize.getHeight() * 3));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType(encodeFormat);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == encoder) {
            return;
        }

        boolean configFailed = false;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (MediaCodec.CodecException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.d(TAG, "initBitrateMode: error  bitrateMode = " + bitrateMode);
            configFailed = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            encoder.release();
        }

        // 当前码率模式不支持时依次尝试下一个
        if (configFailed) {
            // Other exceptions leave configFailed false, so the current mode is kept without
            // trying the others.
            if (bitrateMode == bitrateModes[0]) {
                bitrateMode = bitrateModes[1];
            } else if (bitrateMode == bitrateModes[1]) {
                bitrateMode = bitrateModes[2];
            } else {
                bitrateMode = -1;
            }

            if (bitrateMode != -1) {
                initBitrateMode(encodeFormat);
            }
        }

        Log.d(TAG, "initBitrateMode: end  bitrateMode = " + bitrateMode);
    }

    /**
     * Checks whether the AVC encoder accepts an I-frame interval of 0, using 5 bits per pixel and
     * the bitrateMode found earlier, so it must run after initBitrateMode. Only a CodecException
     * clears isSupportIFrame; an IllegalArgumentException leaves it true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSupportIFrame() {

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoSize.getWidth(), videoSize.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, initBiteRate(videoSize.getWidth() * videoSize.getHeight() * 5));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == encoder) {
            return;
        }

        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (MediaCodec.CodecException e) {
            e.printStackTrace();
            Log.d(TAG, "initBitrateMode: error  bitrateMode = " + bitrateMode);
            isSupportIFrame = false;
            i_frame_interval = 1;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            encoder.release();
        }

        Log.d(TAG, "initBitrateMode: end  bitrateMode = " + bitrateMode);
    }

    /**
     * Sets isSupportHevcFormat to true when any encoder lists the HEVC MIME type, and to false
     * below API N. Only whether such an encoder exists is checked, not whether a configure
     * succeeds.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void checkHevcFormat() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isSupportHevcFormat = false;
            return;
        }

        MediaCodecInfo codecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (!isFound) {
                    if (type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        System.out.println("found");
                        isFound = true;
                    }
                }
            }

            if (isFound) {
                codecInfo = info;
            }
        }
        isSupportHevcFormat = codecInfo == null ? false : true;

    }

    /**
     * Configures an AAC-LC encoder at 44,100 Hz and 256,000 bps with audioChannels channels. On
     * failure it lowers the count and tries again, so the field ends at the first count that
     * works.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initAudio() {

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, audioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 256000);

        MediaCodec mediaCodec = null;
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != mediaCodec) {
            try {
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                // The failed codec is released and set to null before the retry, so the finally
                // block does not release it a second time. The retries stop once audioChannels
                // reaches 0.
                if (audioChannels > 0) {
                    audioChannels--;
                    mediaCodec.release();
                    mediaCodec = null;
                    initAudio();
                }
            } finally {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }

            }
        }
    }

    /**
     * Below LOLLIPOP, or when no level is reported, the answer is false.
     */
    private boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel) {

        Integer value = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (value == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        int deviceLevel = value;

        switch (deviceLevel) {
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                Log.d(TAG, "Camera has LEGACY Camera2 support");
                break;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                Log.d(TAG, "Camera has LIMITED Camera2 support");
                break;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                Log.d(TAG, "Camera has FULL Camera2 support");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                Log.d(TAG, "Camera has Level 3 Camera2 support");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                Log.d(TAG, "Camera has EXTERNAL Camera2 support");
                break;
            default:
                Log.d(TAG, "Camera has unknown Camera2 support: " + value);
        }

        // LEGACY only meets a LEGACY requirement; it is excluded from the numeric ordering below.
        if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel;
        }

        // EXTERNAL 按 LIMITED 级别比较
        int required = requiredLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED : requiredLevel;
        int device = deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED : deviceLevel;
        // EXTERNAL is treated as LIMITED on both sides, and then the platform ordering LIMITED <
        // FULL < LEVEL_3 decides. Example: requiring LIMITED on a FULL device gives true.
        return required <= device;
    }

    /****
     * @param isVideo true 录制  false 拍照
     * @param mode
     * @return
     */
    public CameraSize getOrdinarySize(boolean isVideo, int mode) {
        // Returns the stored per-mode size as it is, with no fallback to defaultCameraSize, so an
        // unset mode yields 0x0. Any mode outside 0..5 gives the current videoSize or pictureSize.
        if (isVideo) {
            switch (mode) {
                case 1:
                    return ordinaryVideoStatic;
                case 2:
                    return ordinaryVideoDynamic;
                case 3:
                    return ordinaryVideoObject;
                case 4:
                    return ordinaryVideoFace;
                case 5:
                    return ordinaryVideoSlow;
                case 0:
                    return ordinaryVideoFilm;
                default:
                    return videoSize;
            }
        } else {
            switch (mode) {
                case 0:
                    return ordinaryPicturePhoto;
                case 1:
                    return ordinaryPicturePainting;
                case 2:
                    return ordinaryPictureField;
                case 3:
                    return ordinaryPictureExposure;
                case 4:
                    return ordinaryPictureAnalog;
                case 5:
                    return ordinaryPictureSudoku;
                default:
                    return pictureSize;
            }
        }
    }

    /**
     * Mirrors getOrdinarySize. A mode outside 0..5 overwrites videoSize or pictureSize directly,
     * and for video this bypasses the defaultVideoSize update that setVideoSize does.
     */
    public void setOrdinarySize(boolean isVideo, int mode, CameraSize size) {
        if (isVideo) {
            switch (mode) {
                case 1:
                    this.ordinaryVideoStatic = size;
                    break;
                case 2:
                    this.ordinaryVideoDynamic = size;
                    break;
                case 3:
                    this.ordinaryVideoObject = size;
                    break;
                case 4:
                    this.ordinaryVideoFace = size;
                    break;
                case 5:
                    this.ordinaryVideoSlow = size;
                    break;
                case 0:
                    this.ordinaryVideoFilm = size;
                    break;

                default:
                    this.videoSize = size;
                    break;
            }
        } else {
            switch (mode) {
                case 0:
                    this.ordinaryPicturePhoto = size;
                    break;
                case 1:
                    this.ordinaryPicturePainting = size;
                    break;
                case 2:
                    this.ordinaryPictureField = size;
                    break;
                case 3:
                    this.ordinaryPictureExposure = size;
                    break;
                case 4:
                    this.ordinaryPictureAnalog = size;
                    break;
                case 5:
                    this.ordinaryPictureSudoku = size;
                    break;
                default:
                    this.pictureSize = size;

                    break;
            }
        }
    }


    /**
     * Applies the same mapping as the context constructor: id 0 stays 0 and any other id becomes
     * 1.
     */
    public int getCamera1_Id(int id) {
        int getId;
        switch (id) {
            case 0:
                getId = 0;
                break;
            default:
                getId = 1;
        }
        return getId;
    }

    /**
     * Legacy indices 0 and 1 map to themselves, and any other value maps to 2.
     */
    public int getId(int camera1_Id) {
        switch (camera1_Id) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

}
