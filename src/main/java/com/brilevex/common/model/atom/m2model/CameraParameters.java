/*
 * Holds one camera's supported options and chosen settings as a persisted table row, and fills
 * them when built with a Context. Construction with a Context runs init. init takes the display
 * size and reads the hardware level and flash flag through camera2. It then opens the legacy
 * camera by the same id, reads its Parameters and passes them to helpers that fill the mode lists,
 * size lists, fps ranges and ISO data before releasing the camera. Most size getters return a
 * 1280x720 default while a stored size has a zero side, so callers get a usable size even if init
 * failed. hasFlash must be settled before initData runs, because flash modes are loaded only when
 * it is true.
 */
package com.brilevex.common.model.atom.m2model;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.WindowManager;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;
import com.brilevex.common.model.common.CameraSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps this model to a table named CameraParameters through the litesuits ORM annotation.
 */
@Table("CameraParameters")
public class CameraParameters extends BaseModel {
    private static final String TAG = "CameraParameters";
    private static final long serialVersionUID = 7981560250804212L;
    /**
     * Chosen sizes start as 0x0 placeholders; the getters treat a zero width or height as unset
     * and return defaultCameraSize instead.
     */
    private CameraSize previewSize = new CameraSize(0, 0, null);
    private CameraSize videoSize = new CameraSize(0, 0, null);
    private CameraSize pictureSize = new CameraSize(0, 0, null);
    private CameraSize surfaceSize = new CameraSize(0, 0, null);
    // 不超过1920x1080的最大视频尺寸
    private CameraSize preVideoSize = new CameraSize(0, 0, null);
    /**
     * Fallback returned by the size getters whenever a stored size has a zero side, so it is what
     * callers see until init fills a real size.
     */
    private CameraSize defaultCameraSize = new CameraSize(1280, 720, null);
    //预览格式
    private int previewFormat = -1;
    //预览帧率范围
    private int[] previewFpsRange = new int[2];
    /**
     * Set in init from the metering-area count, not from focus modes: any non-zero count makes it
     * true.
     */
    private boolean isSupportFocus = false;
    /**
     * Filled by init from the camera's lists after sorting widest first and filtering;
     * chooseOptimalSize and chooseSize fall back to the first entry, so this order decides the
     * fallback.
     */
    private ArrayList<CameraSize> previewSizes = new ArrayList<>();
    private ArrayList<CameraSize> videoSizes = new ArrayList<>();
    private ArrayList<CameraSize> pictureSizes = new ArrayList<>();
    /**
     * Each entry is a two-element array as Camera.Parameters reports it, minimum then maximum fps
     * scaled by 1000.
     */
    private ArrayList<int[]> previewFpsRanges = new ArrayList<>();
    /**
     * camreaZoom is 0 when zoom is supported and -1 when not; cameraLevel starts at 2, the camera2
     * legacy hardware level value, until camera2 reports the real one.
     */
    private int maxFace, camreaZoom, cameraId, maxCameraZoom, cameraLevel, surfaceLines, pictureLevel;
    /**
     * -999 is a sentinel: init reads the camera's current compensation only while the value still
     * equals it, so a value already chosen is kept.
     */
    private int exposure_compensation = -999, min_exposure_compensation, max_exposure_compensation;
    private float exposure_compensation_step;
    private boolean hasFlash;
    /**
     * Each mode string is settled by getParameter in initData and becomes "=0" when the camera
     * reports no modes of that kind; iso_key holds whichever parameter name initIsoData found for
     * the current ISO, or null.
     */
    private String focuMode, sceneMode, whiteBalance, flashMode, colorEffect, antibanding, iso_key, isoValue;
    /**
     * The getter returns this array itself, so a caller that writes into it changes it here too.
     */
    private int[] VideoFrameRateData = {15, 24, 25, 30, 60, 96, 100, 120};//可用帧率
    private int VideoFrame = 30;//摄像头帧率
    private ArrayList<Integer> VideoFrameRates = new ArrayList<>();//可用帧率
    private ArrayList<String> focusModeData = new ArrayList<String>();
    private ArrayList<String> aeModeData = new ArrayList<String>();
    private ArrayList<String> sceneModeData = new ArrayList<String>();
    private ArrayList<String> whiteBalanceData = new ArrayList<String>();
    private ArrayList<String> flashModeData = new ArrayList<String>();
    private ArrayList<String> colorEffectData = new ArrayList<String>();
    private ArrayList<String> antibandingData = new ArrayList<String>();
    /**
     * Deduplicated ISO values in the order the camera first lists them, or a fixed fallback list;
     * replaced only when initIsoData has a list to put in.
     */
    private ArrayList<String> isoData = new ArrayList<>();
    private ArrayList<String> isoDataList = new ArrayList<>();//Iso列表
    private ArrayList<String> exposureTimeDataList = new ArrayList<>();//曝光时间列表
    /**
     * Unlike the other sizes these start null, and their getters return null rather than the
     * default until one is set.
     */
    private CameraSize previewSize_3to4, previewSize_16to9;
    private ArrayList<String> focalLengthDataList = new ArrayList<>();//焦距列表
    private ArrayList<String> whiteBalanceList = new ArrayList<>();
    /**
     * Five entries built in initData, one per listed white balance mode, each carrying that mode's
     * index in whiteBalanceData or -1 when unsupported.
     */
    private ArrayList<WhiteBalance> usedWhiteBalanceList = new ArrayList<>();
    /**
     * Per-mode video sizes for modes 0 to 5 of getOrdinarySize and setOrdinarySize; they stay 0x0
     * until set, and getOrdinarySize does not replace a zero size with the default.
     */
    private CameraSize ordinaryVideoFilm = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoStatic = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoDynamic = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoObject = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoFace = new CameraSize(0, 0, null);
    private CameraSize ordinaryVideoSlow = new CameraSize(0, 0, null);

    /**
     * Per-mode picture sizes, numbered 0 to 5 in the same way as the video ones.
     */
    private CameraSize ordinaryPicturePhoto = new CameraSize(0, 0, null);
    private CameraSize ordinaryPicturePainting = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureField = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureExposure = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureAnalog = new CameraSize(0, 0, null);
    private CameraSize ordinaryPictureSudoku = new CameraSize(0, 0, null);

    /**
     * Becomes the first entry of the fallback ISO list when the camera names an ISO parameter but
     * reports no value list.
     */
    public static final String ISO_DEFAULT = "auto";
    //预览白平衡模式
    public static final String[] WHITEBALANCE = new String[]{"OFF", "AUTO", "INCANDESCENT", "FLUORESCENT", "WARM_FLUORESCENT", "DAYLIGHT", "CLOUDY_DAYLIGHT", "TWILIGHT", "SHADE"};
    //预览场景模式
    public static final String[] SCENEMODE = new String[]{"DISABLED", "FACE_PRIORITY", "ACTION", "PORTRAIT", "LANDSCAPE", "NIGHT", "NIGHT_PORTRAIT", "THEATRE", "BEACH", "SNOW", "SUNSET", "STEADYPHOTO", "FIREWORKS", "SPORTS", "PARTY", "CANDLELIGHT", "BARCODE", "HIGH_SPEED_VIDEO", "HDR"};
    //预览效果模式
    public static final String[] COLOREFFECT = new String[]{"OFF", "MONO", "NEGATIVE", "SOLARIZE", "SEPIA", "POSTERIZE", "WHITEBOARD", "BLACKBOARD", "AQUA"};
    //预览防闪烁模式
    public static final String[] ANTIBANDING = new String[]{"OFF", "50HZ", "60HZ", "AUTO"};
    //预览闪光模式
    public static final String[] FLASHMODE = new String[]{"OFF", "SINGLE", "TORCH"};
    /**
     * Display labels for the configurable settings, kept in this fixed order.
     */
    public static final String[] CONFIG = {"焦距", "白平衡", "对焦模式", "情景模式", "缩放比例", "颜色效果", "抗条带", "闪光灯", "ISO", "曝光补偿"};

    /**
     * Runs no init, so sizes stay 0x0, lists stay empty and exposure_compensation stays at its
     * -999 sentinel.
     */
    public CameraParameters() {
        Log.d(TAG, "CameraParameters()");
    }

    /**
     * Targets camera 0 and sets defaults that init may overwrite: level 2 and flash present stay
     * in force if init returns before the camera2 query or camera2 cannot be queried.
     */
    public CameraParameters(Context context) {
        Log.d(TAG, "CameraParameters(Context context) : " + flashMode);
        cameraId = 0;
        cameraLevel = 2;
        hasFlash = true;
        surfaceLines = 2;
        pictureLevel = 1;
        init(context);
    }

    /**
     * The id is used both for the legacy Camera.open and, through getCamera2Id, for the camera2
     * lookup.
     */
    public CameraParameters(Context context, int id) {
        Log.d(TAG, "CameraParameters(Context context) : " + flashMode);
        cameraId = id;
        cameraLevel = 2;
        hasFlash = true;
        surfaceLines = 2;
        pictureLevel = 1;
        init(context);
    }

    /**
     * A size with either side zero, e.g. 1920x0, yields the defaultCameraSize object itself, so
     * changing the returned object changes the shared default.
     */
    public CameraSize getPreviewSize() {
        if (previewSize.getWidth() == 0 || previewSize.getHeight() == 0) {
            return defaultCameraSize;
        }
        return previewSize;
    }

    public void setPreviewSize(CameraSize previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSize getVideoSize() {
        if (videoSize.getWidth() == 0 || videoSize.getHeight() == 0) {
            return defaultCameraSize;
        }
        return videoSize;
    }

    public void setVideoSize(CameraSize videoSize) {
        this.videoSize = videoSize;
    }

    public CameraSize getPictureSize() {
        if (pictureSize.getWidth() == 0 || pictureSize.getHeight() == 0) {
            return defaultCameraSize;
        }
        return pictureSize;
    }

    public void setPictureSize(CameraSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    public CameraSize getSurfaceSize() {
        if (surfaceSize.getWidth() == 0 || surfaceSize.getHeight() == 0) {
            return defaultCameraSize;
        }
        return surfaceSize;
    }

    public void setSurfaceSize(CameraSize surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    /**
     * getSize writes this object in place during init; if no video size fits within 1920x1080 it
     * stays 0x0 and this getter returns the default.
     */
    public CameraSize getPreVideoSize() {
        if (preVideoSize.getWidth() == 0 || preVideoSize.getHeight() == 0) {
            return defaultCameraSize;
        }
        return preVideoSize;
    }

    public void setPreVideoSize(CameraSize preVideoSize) {
        this.preVideoSize = preVideoSize;
    }

    public String getFocuMode() {
        return focuMode;
    }

    /**
     * On a camera whose id equals the front-facing constant the argument is ignored and fixed
     * focus is stored; any other id stores the argument as given, even null.
     */
    public void setFocuMode(String focuMode) {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.focuMode = Camera.Parameters.FOCUS_MODE_FIXED;
        } else {
            this.focuMode = focuMode;
        }
    }

    public String getSceneMode() {
        return sceneMode;
    }

    public void setSceneMode(String sceneMode) {
        this.sceneMode = sceneMode;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public String getColorEffect() {
        return colorEffect;
    }

    public void setColorEffect(String colorEffect) {
        this.colorEffect = colorEffect;
    }

    public String getAntibanding() {
        return antibanding;
    }

    public void setAntibanding(String antibanding) {
        this.antibanding = antibanding;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public int getCamreaZoom() {
        return camreaZoom;
    }

    public void setCamreaZoom(int camreaZoom) {
        this.camreaZoom = camreaZoom;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setPreviewFpsRange(int[] previewFpsRange) {
        this.previewFpsRange = previewFpsRange;
    }

    public int getMaxFace() {
        return maxFace;
    }

    public int getMaxCameraZoom() {
        return maxCameraZoom;
    }

    public boolean isSupportFocus() {
        return isSupportFocus;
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

    public ArrayList<int[]> getPreviewFpsRanges() {
        return previewFpsRanges;
    }

    /**
     * 摄像头质量
     */
    public int getCameraLevel() {
        return cameraLevel;
    }

    public String getIsoValue() {
        return isoValue;
    }

    public void setIsoValue(String isoValue) {
        this.isoValue = isoValue;
    }

    public String getIso_key() {
        return iso_key;
    }

    public int getExposure_compensation() {
        return exposure_compensation;
    }

    public void setExposure_compensation(int exposure_compensation) {
        this.exposure_compensation = exposure_compensation;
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

    public int[] getVideoFrameRateData() {
        return VideoFrameRateData;
    }

    public int getVideoFrame() {
        return VideoFrame;
    }

    public void setVideoFrame(int videoFrame) {
        VideoFrame = videoFrame;
    }

    public ArrayList<Integer> getVideoFrameRates() {
        return VideoFrameRates;
    }

    /**
     * Copies first so that passing this object's own list back in does not empty it: clear would
     * otherwise wipe the argument before addAll reads it. A null argument throws from the copy
     * constructor.
     */
    public void setVideoFrameRates(ArrayList<Integer> videoFrameRates) {
        ArrayList<Integer> copy = new ArrayList<>(videoFrameRates);
        VideoFrameRates.clear();
        VideoFrameRates.addAll(copy);
    }

    /**
     * Null means never set and is returned as is; a set size with a zero side falls back to the
     * default like the other size getters.
     */
    public CameraSize getPreviewSize_3to4() {
        if (previewSize_3to4 == null) {
            return null;
        }
        if (previewSize_3to4.getWidth() == 0 || previewSize_3to4.getHeight() == 0) {
            return defaultCameraSize;
        }
        return previewSize_3to4;
    }

    public void setPreviewSize_3to4(CameraSize previewSize_3to4) {
        this.previewSize_3to4 = previewSize_3to4;
    }

    public CameraSize getPreviewSize_16to9() {
        if (previewSize_16to9 == null) {
            return null;
        }
        if (previewSize_16to9.getWidth() == 0 || previewSize_16to9.getHeight() == 0) {
            return defaultCameraSize;
        }
        return previewSize_16to9;
    }

    public void setPreviewSize_16to9(CameraSize previewSize_16to9) {
        this.previewSize_16to9 = previewSize_16to9;
    }

    public ArrayList<String> getFocusModeData() {
        return focusModeData;
    }

    public ArrayList<String> getAeModeData() {
        return aeModeData;
    }

    public ArrayList<String> getSceneModeData() {
        return sceneModeData;
    }

    public ArrayList<String> getWhiteBalanceData() {
        return whiteBalanceData;
    }

    public ArrayList<String> getFlashModeData() {
        return flashModeData;
    }

    public ArrayList<String> getColorEffectData() {
        return colorEffectData;
    }

    public ArrayList<String> getAntibandingData() {
        return antibandingData;
    }

    public ArrayList<String> getIsoData() {
        return isoData;
    }

    public ArrayList<String> getIsoDataList() {
        return isoDataList;
    }

    public void setIsoDataList(ArrayList<String> isoDataList) {
        this.isoDataList = isoDataList;
    }

    public ArrayList<String> getExposureTimeDataList() {
        return exposureTimeDataList;
    }

    public void setExposureTimeDataList(ArrayList<String> exposureTimeDataList) {
        this.exposureTimeDataList = exposureTimeDataList;
    }

    public ArrayList<String> getFocalLengthDataList() {
        return focalLengthDataList;
    }

    public void setFocalLengthDataList(ArrayList<String> focalLengthDataList) {
        this.focalLengthDataList = focalLengthDataList;
    }

    public ArrayList<String> getWhiteBalanceList() {
        return whiteBalanceList;
    }

    public void setWhiteBalanceList(ArrayList<String> whiteBalanceList) {
        this.whiteBalanceList = whiteBalanceList;
    }

    public ArrayList<WhiteBalance> getUsedWhiteBalanceList() {
        return usedWhiteBalanceList;
    }

    /**
     * Queries the device once and fills the capability fields; each failure returns early or lands
     * in the catch, leaving fields at whatever was set so far. Once the legacy camera has opened,
     * every exit path releases it.
     */
    private void init(Context context) {
        Camera camera = null;
        try {
            // Without a Context nothing is queried, so all fields keep their constructor defaults.
            if (context == null) {
                Log.d(TAG, "Context == null");
                return;
            }
            Log.d(TAG, "init");
            //surface有多大
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (wm == null || wm.getDefaultDisplay() == null) {
                Log.e(TAG, "wm.getDefaultDisplay() == null");
                return;
            }
            // getRealMetrics gives the full display size including system decorations; that size
            // becomes surfaceSize and the target ratio for chooseOptimalSize.
            wm.getDefaultDisplay().getRealMetrics(displayMetrics);
            surfaceSize = new CameraSize(displayMetrics.widthPixels, displayMetrics.heightPixels, null);

            //屏幕有多大
            Point windowSize = new Point();
            wm.getDefaultDisplay().getSize(windowSize);
            int width = windowSize.x;
            int height = windowSize.y;
            int barHeight = 0;
            int statusResourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusResourceId > 0) {
                barHeight = context.getResources().getDimensionPixelSize(statusResourceId);
            }

            // camera2 ids are strings, so the mapped id (0 and 1 unchanged, anything else 2) is
            // turned into its decimal text for the lookup below.
            int camera2Id = getCamera2Id(cameraId);

            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return;
            }
            CameraCharacteristics cameraCharacteristics = null;
            try {
                // FIXME: 有待考证，取决于camera2Id的值
                cameraCharacteristics = cameraManager.getCameraCharacteristics(camera2Id + "");
            } catch (CameraAccessException e) {
                // An access failure leaves cameraCharacteristics null, so cameraLevel and hasFlash
                // keep their defaults of 2 and true; other exceptions from the lookup end init
                // through the outer catch.
                e.printStackTrace();
            }
            if (cameraCharacteristics != null) {
                // The level is unboxed only after a null check, so a device that omits it keeps
                // the default.
                if (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != null) {
                    cameraLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                }
                // This result decides whether initData loads flash modes at all.
                if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    hasFlash = true;
                } else {
                    hasFlash = false;
                }
            }
            //获得一个camera对象
            Log.d(TAG, "init: ");
            // A failed open throws, and the outer catch then sees camera still null, so nothing is
            // released.
            camera = Camera.open(cameraId);
            if (camera == null) {
                Log.e(TAG, "init: " + "camera = null");
                return;
            }
            //获取camera参数
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                Log.e(TAG, "init: " + "parameters = null");
                camera.release();
                return;
            }
            //填充数据
            initData(parameters);

            // Sorts each size list widest first; the choosers below fall back to the first entry,
            // so the fallback is always the widest filtered size.
            MyComparator comparator = new MyComparator();
            // 获取全部预览大小
            List<Camera.Size> SupportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (SupportedPreviewSizes != null) {
                Collections.sort(SupportedPreviewSizes, comparator);
                previewSizes = getSize(SupportedPreviewSizes, false);
                if (previewSizes.size() > 0) {
                    // Picks the widest size whose ratio matches the display's long-to-short ratio,
                    // or the widest size when none matches.
                    previewSize = chooseOptimalSize(previewSizes, displayMetrics.widthPixels, displayMetrics.heightPixels);
                }
            }

            // 获取全部视频大小
            List<Camera.Size> SupportedVideoSize = parameters.getSupportedVideoSizes();
            if (SupportedVideoSize != null) {
                Collections.sort(SupportedVideoSize, comparator);
                videoSizes = getSize(SupportedVideoSize, true);
                if (videoSizes.size() > 0) {
                    // videoSize is still the 0x0 object from the field initializer, which
                    // chooseSize never finds by reference, so the result is a copy of the widest
                    // filtered video size.
                    videoSize = chooseSize(videoSizes, videoSize);
                }
            }

            // 获取全部拍照大小
            List<Camera.Size> SupportedPictureSizes = parameters.getSupportedPictureSizes();
            if (SupportedPictureSizes != null) {
                Collections.sort(SupportedPictureSizes, comparator);
                pictureSizes = getSize(SupportedPictureSizes, false);
                if (pictureSizes.size() > 0) {
                    pictureSize = chooseSize(pictureSizes, pictureSize);
                }
            }

            // A null list from the camera gives an empty list here.
            previewFpsRanges = getFpsRangeList(parameters.getSupportedPreviewFpsRange());
            // Fills the existing two-element array in place with the current minimum and maximum.
            parameters.getPreviewFpsRange(previewFpsRange);
            maxFace = parameters.getMaxNumDetectedFaces();
            maxCameraZoom = parameters.getMaxZoom();
            isSupportFocus = parameters.getMaxNumMeteringAreas() == 0 ? false : true;

            initIsoData(parameters);
            if (exposure_compensation == -999) {
                exposure_compensation = parameters.getExposureCompensation();
            }
            min_exposure_compensation = parameters.getMinExposureCompensation();
            max_exposure_compensation = parameters.getMaxExposureCompensation();
            exposure_compensation_step = parameters.getExposureCompensationStep();
            Log.d(TAG, "init: exposure_compensation_Range : " + (new Range<Integer>(min_exposure_compensation, max_exposure_compensation)));

            Log.d(TAG, "previewSize : " + previewSize.toString());

            camera.setParameters(parameters);
            //释放
            camera.release();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: error : " + e.getMessage());
            // camera is null when Camera.open itself threw, so release runs only for a camera that
            // actually opened.
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * 初始化摄像头参数列表
     */
    private void initData(Camera.Parameters parameters) {
        // Clears and refills the mode lists, then settles each mode through getParameter: a
        // non-null current choice is kept if supported, a null one becomes the built-in default if
        // supported, otherwise the first listed mode wins, or "=0" for an empty list. Any
        // exception is logged and swallowed, leaving the lists partly filled.
        try {
            //清空原数据
            focusModeData.clear();
            sceneModeData.clear();
            whiteBalanceData.clear();
            flashModeData.clear();
            colorEffectData.clear();
            antibandingData.clear();

            //获取各项参数默认值
            initParameterList(focusModeData, parameters.getSupportedFocusModes());
            initParameterList(sceneModeData, parameters.getSupportedSceneModes());
            initParameterList(whiteBalanceData, parameters.getSupportedWhiteBalance());
            // Without a flash the flash list stays empty, so getParameter below sets flashMode to
            // "=0".
            if (hasFlash) {
                initParameterList(flashModeData, parameters.getSupportedFlashModes());
            }
            initParameterList(colorEffectData, parameters.getSupportedColorEffects());
            initParameterList(antibandingData, parameters.getSupportedAntibanding());
            focuMode = getParameter(focusModeData, focuMode == null ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : focuMode);
            sceneMode = getParameter(sceneModeData, sceneMode == null ? Camera.Parameters.SCENE_MODE_AUTO : sceneMode);
            whiteBalance = getParameter(whiteBalanceData, whiteBalance == null ? Camera.Parameters.WHITE_BALANCE_AUTO : whiteBalance);
            flashMode = getParameter(flashModeData, flashMode == null ? Camera.Parameters.FLASH_MODE_AUTO : flashMode);
            Log.d(TAG, "flashMode : " + flashMode);
            colorEffect = getParameter(colorEffectData, colorEffect == null ? Camera.Parameters.EFFECT_NONE : colorEffect);
            antibanding = getParameter(antibandingData, antibanding == null ? Camera.Parameters.ANTIBANDING_AUTO : antibanding);

            // CAMERA_FACING_BACK is 0, so camera id 0 gets continuous-video focus when supported,
            // replacing what the line above chose; if unsupported, the first listed focus mode is
            // used.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                //设置为默认的对焦模式
                focuMode = getParameter(focusModeData, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            //设置预览格式
            if (parameters.getSupportedPreviewFormats().contains(previewFormat == -1 ? ImageFormat.NV21 : previewFormat)) {
                // Reached when the preferred format is supported: -1 means no earlier choice, so
                // NV21 is taken; otherwise the earlier choice stays.
                previewFormat = previewFormat == -1 ? ImageFormat.NV21 : previewFormat;
            } else {
                // Preferred format unsupported: take the first supported one; with no formats
                // reported previewFormat keeps its value.
                if (parameters.getSupportedPreviewFormats().size() > 0) {
                    previewFormat = parameters.getSupportedPreviewFormats().get(0);
                }
            }


            //支持缩放
            if (parameters.isZoomSupported()) {
                camreaZoom = 0;
            } else {
                camreaZoom = -1;
            }

            // Only the first "manual" entry is removed, and before the indexes below are taken, so
            // those indexes refer to the list without it.
            if (whiteBalanceData.contains("manual")) {
                whiteBalanceData.remove(whiteBalanceData.indexOf("manual"));
            }
            String[] usedWhiteBalance = {Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_INCANDESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT};
            usedWhiteBalanceList.clear();
            // The bound matches the five modes above; e.g. a list of auto and daylight gives auto
            // index 0, daylight 1, and -1 for the other three.
            for (int i = 0; i < 5; i++) {
                int type = whiteBalanceData.indexOf(usedWhiteBalance[i]);
                usedWhiteBalanceList.add(new WhiteBalance(type, usedWhiteBalance[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initData: error : " + e.getMessage());
        }
    }

    /**
     * Finds the ISO value list under the first non-null of four vendor keys, then the key holding
     * the current ISO, and fills isoData and isoValue from them.
     */
    private void initIsoData(Camera.Parameters parameters) {
        String iso_values = parameters.get("iso-values");
        Log.d(TAG, "setISO: " + iso_values);
        if (iso_values == null) {
            iso_values = parameters.get("iso-mode-values");
            if (iso_values == null)
                iso_values = parameters.get("iso-speed-values");
            if (iso_values == null)
                iso_values = parameters.get("nv-picture-iso-values");
        }
        List<String> isos = null;
        // A missing or zero-length value leaves isos null.
        if (iso_values != null && iso_values.length() > 0) {
            Log.d(TAG, "iso_values: " + iso_values);
            // Splitting keeps order and the set drops repeats, e.g. "auto,100,100,200" becomes
            // auto, 100, 200.
            String[] vals = iso_values.split(",");
            if (vals != null && vals.length > 0) {
                Set<String> sort = new HashSet<>();
                isos = new ArrayList<>();
                for (String val : vals) {
                    if (!sort.contains(val)) {
                        isos.add(val);
                        sort.add(val);
                    }
                }
            }
        }
        // The key is the first of three names with a non-null current value; if none, "iso" is
        // still used on models whose name contains the shown substring, and otherwise ISO counts
        // as unsupported (null).
        iso_key = "iso";
        if (parameters.get(iso_key) == null) {
            iso_key = "iso-speed";
            if (parameters.get(iso_key) == null) {
                iso_key = "nv-picture-iso";
                if (parameters.get(iso_key) == null) {
                    if (Build.MODEL.contains("Z00")) {
                        iso_key = "iso";
                    } else {
                        iso_key = null;
                    }
                }
            }
        }
        if (iso_key != null) {
            // A known key with no value list gets a fixed list starting with ISO_DEFAULT.
            if (isos == null) {
                isos = new ArrayList<>();
                isos.add(ISO_DEFAULT);
                isos.add("50");
                isos.add("100");
                isos.add("200");
                isos.add("400");
                isos.add("800");
                isos.add("1600");
            }
            // isoValue keeps an earlier choice only if it is in the list; otherwise it takes the
            // camera's current value, which can be null when the key was chosen by model name
            // alone.
            if (isoValue == null) {
                isoValue = parameters.get(iso_key);
            } else {
                if (!isos.contains(isoValue)) {
                    isoValue = parameters.get(iso_key);
                }
            }
        }
        // isoData is replaced only when a list exists; with iso_key null and no list it keeps its
        // previous contents.
        if (isos != null) {
            if (isoData.size() > 0) {
                isoData.clear();
            }
            isoData.addAll(isos);
        }
    }

    /**
     * 获取字段
     */
    private String getParameter(List<String> parameters, String def) {
        // Logs every supported value, then returns def if listed, else the first listed value,
        // else "=0"; e.g. def "auto" with ["macro", "fixed"] returns "macro".
        for (String s : parameters) {
            Log.d(TAG, "getParameter: " + s);
        }
        if (parameters.contains(def)) {
            return def;
        } else {
            if (parameters.size() > 0) {
                return parameters.get(0);
            } else {
                return "=0";
            }
        }
    }

    /**
     * 获取预览帧率
     */
    private ArrayList<int[]> getFpsRangeList(List<int[]> rateRanges) {
        // 获取帧率
        ArrayList<int[]> FpsRangeList = new ArrayList<>();
        // Null gives an empty list; otherwise the camera's own list is sorted in place and then
        // copied into a new one.
        if (rateRanges == null) {
            return FpsRangeList;
        }
        Collections.sort(rateRanges, new Comparator<int[]>() {
            @Override
            public int compare(int[] CameraFpsRange1, int[] CameraFpsRange2) {
                // The long casts keep each product of scaled fps values from overflowing int.
                return Long.signum((long) CameraFpsRange2[0] * CameraFpsRange2[1] - (long) CameraFpsRange1[0] * CameraFpsRange2[1]);
            }
        });
        FpsRangeList.addAll(rateRanges);
        return FpsRangeList;
    }

    /**
     * 设置预览、拍照大小集合
     *
     * @param isVideo 是否是视频的大小
     */
    private ArrayList<CameraSize> getSize(List<Camera.Size> sizes, boolean isVideo) {
        // Video sizes pass only the exact resolutions in isSuporrtVideoSize; other sizes drop
        // anything larger than 3840x2160 on both sides or smaller than 640x480 in area.
        ArrayList<CameraSize> cameraSizeList = new ArrayList<>();
        if (isVideo) {
            for (Camera.Size entry : sizes) {
                Log.d(TAG, "camera1getSizes: -------------- : " + entry.width + " , " + entry.height);
                if (isSuporrtVideoSize(entry)) {
                    cameraSizeList.add(new CameraSize(entry.width, entry.height, null));
                }
            }
            // 获取不超过1920x1080的最高分辨率
            for (CameraSize cameraSize : cameraSizeList) {
                // The input is already sorted widest first, so the first match is the widest
                // fitting size: 3840x2160, 1920x1080, 1280x720 sets 1920x1080, written into the
                // existing object's fields.
                if (cameraSize.getWidth() <= 1920 && cameraSize.getHeight() <= 1080) {
                    preVideoSize.width = cameraSize.getWidth();
                    preVideoSize.height = cameraSize.getHeight();
                    break;
                }
            }
            return cameraSizeList;
        }
        for (int i = 0; i < sizes.size(); i++) {
            Log.d(TAG, "camera1getSizes: -------------- : " + sizes.get(i).width + " , " + sizes.get(i).height);
            // Both sides must exceed the limit to be skipped, so 4000x2000 is kept while 4032x3024
            // is dropped.
            if (sizes.get(i).width > 3840 && sizes.get(i).height > 2160) {
                continue;
            }
            //过滤掉清晰度过低的尺寸
            if (sizes.get(i).width * sizes.get(i).height < 640 * 480) {
                // The area floor is 307200 pixels: 640x480 itself stays, 800x360 (288000) is
                // dropped.
                continue;
            }
            cameraSizeList.add(new CameraSize(sizes.get(i).width, sizes.get(i).height, null));
        }
        return cameraSizeList;
    }

    /**
     * Accepts only 3840x2160, 1920x1080, 1440x1080, 1280x720 and 960x720; any other size, even a
     * larger one of the same ratio, is rejected.
     */
    private boolean isSuporrtVideoSize(Camera.Size entry) {
        if (entry.width == 3840 && entry.height == 2160) {
            return true;
        }
        if ((entry.width == 1920 || entry.width == 1440) && entry.height == 1080) {
            return true;
        }
        if ((entry.width == 1280 || entry.width == 960) && entry.height == 720) {
            return true;
        }
        return false;
    }

    /**
     * Orders sizes by width, widest first; heights are not compared, and since Collections.sort is
     * stable, sizes of equal width keep their original relative order.
     */
    private class MyComparator implements Comparator<Camera.Size>, Serializable {
        private static final long serialVersionUID = 4924539758954684441L;

        public int compare(Camera.Size a, Camera.Size b) {
            //降序
            return b.width - a.width;
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }

    /**
     * 计算最佳预览尺寸
     */
    private CameraSize chooseOptimalSize(List<CameraSize> list, int displayWidth, int displayHeight) {
        // Precondition: list is non-empty, which init checks before calling.
        Log.d(TAG, "choices : " + displayWidth + " x " + displayHeight);
        // previewSize is returned unchanged only if the same object is in the list; an
        // equal-valued copy does not count.
        if (previewSize != null) {
            //如果有合适的尺寸直接返回
            boolean has = false;
            for (CameraSize size : list) {
                if (size == previewSize) {
                    has = true;
                    break;
                }
            }
            if (has) {
                return previewSize;
            }
        }
        // After the XOR swap displayWidth holds the shorter display side and displayHeight the
        // longer one.
        int s = displayWidth - displayHeight;
        if (s > 0) {
            //竖屏
            displayWidth ^= displayHeight;
            displayHeight ^= displayWidth;
            displayWidth ^= displayHeight;
        }
        // 宽高比等于屏幕长边与短边之比
        for (CameraSize itemSize : list) {
            // Cross-multiplying tests width/height == long/short exactly; for a 1080x1920 display
            // both 1920x1080 (1920*1080 == 1080*1920) and 1280x720 match, and the wider one comes
            // first.
            if (itemSize.getWidth() * displayWidth == itemSize.getHeight() * displayHeight) {
                return itemSize;
            }
        }
        // No exact ratio match: fall back to the widest size.
        return list.get(0);
    }

    /**
     * A null list means the camera reports none and arr is left as it was; entries are appended,
     * so callers clear arr first.
     */
    private void initParameterList(ArrayList<String> arr, List<String> list) {
        if (list == null) {
            return;
        }
        arr.addAll(list);
    }

    /**
     * 获取拍照模式对应的录制 Size
     *
     * @param isVideo 是否是视频
     * @param MapMode 当前模式
     */
    public CameraSize getOrdinarySize(boolean isVideo, int MapMode) {
        // Modes 0 to 5 return the stored per-mode object itself, possibly still 0x0; any other
        // mode returns the videoSize or pictureSize field directly, bypassing the getters'
        // default.
        if (isVideo) {
            switch (MapMode) {
                case 0:
                    return ordinaryVideoFilm;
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
                default:
                    return videoSize;
            }
        }
        switch (MapMode) {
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

    /**
     * 保存拍照模式对应的录制 Size，同时覆盖之后的各模式
     *
     * @param isVideo 是否是视频
     * @param MapMode 当前模式
     * @param size    大小
     */
    public void setOrdinarySize(boolean isVideo, int MapMode, CameraSize size) {
        // The cases have no breaks, so a mode also writes every higher-numbered mode: mode 3 sets
        // object, face and slow, mode 0 sets all six. Any mode, even one outside 0 to 5, also sets
        // videoSize.
        if (isVideo) {
            switch (MapMode) {
                case 0:
                    ordinaryVideoFilm = size;
                case 1:
                    ordinaryVideoStatic = size;
                case 2:
                    ordinaryVideoDynamic = size;
                case 3:
                    ordinaryVideoObject = size;
                case 4:
                    ordinaryVideoFace = size;
                case 5:
                    ordinaryVideoSlow = size;
            }
            videoSize = size;
            return;
        }
        // Picture modes fall through the same way, and pictureSize is replaced for every mode as
        // well.
        switch (MapMode) {
            case 0:
                ordinaryPicturePhoto = size;
            case 1:
                ordinaryPicturePainting = size;
            case 2:
                ordinaryPictureField = size;
            case 3:
                ordinaryPictureExposure = size;
            case 4:
                ordinaryPictureAnalog = size;
            case 5:
                ordinaryPictureSudoku = size;
        }
        pictureSize = size;
    }

    /**
     * Precondition: list is non-empty. A null or unlisted size yields a fresh copy of the first,
     * widest entry; only the identical object counts as listed, so a copy with equal sides is
     * replaced.
     */
    private CameraSize chooseSize(List<CameraSize> list, CameraSize size) {
        if (size == null) {
            return new CameraSize(list.get(0).getWidth(), list.get(0).getHeight(), null);
        }
        boolean has = false;
        for (CameraSize itemSize : list) {
            if (size == itemSize) {
                has = true;
                break;
            }
        }
        if (has) {
            //有合适的直接返回
            return size;
        }
        return new CameraSize(list.get(0).getWidth(), list.get(0).getHeight(), null);
    }

    /**
     * 0 and 1 pass through; every other value, negatives included, becomes 2.
     */
    public int getCamera2Id(int userCameraId) {
        switch (userCameraId) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * 0 gives 0 and every other value gives 1.
     */
    public int getId(int camera2CameraFacing) {
        switch (camera2CameraFacing) {
            case 0:
                return 0;
            default:
                return 1;
        }
    }
}
