/*
 * Runs the app's still-capture modes: a single shot, a multi-focus sequence, a five-frame night
 * scene merged natively, and light painting, which blends preview frames into one image. start()
 * dispatches on the current mode id. Each mode then advances through camera capture callbacks, the
 * preview pixel listener and the main-thread PictureHandler, coordinated by shared fields such as
 * isTakingPicture, takePictureMode, focusIndexs and the two picture counters. saveJPEGImage is
 * where each captured JPEG re-enters the flow, and it decides the next step or the finishing step.
 * Background threads re-render saved images through the shared ImgRender, and they take turns
 * using its prepare flag. The class also chooses preview sizes, maps touches to focus areas and
 * lets the user scrub through bitmaps from the focus sequence.
 */
package com.brilevex.snoppaeditor.myutils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brilevex.common.BrilevexApp;
import com.brilevex.atom2.filter.AddBlendWithContrastFilter;
import com.brilevex.atom2.filter.ContrastFilter;
import com.brilevex.atom2.filter.GPUImageAddBlendFilter;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.common.filter.HSBFilter;
import com.brilevex.common.filter.HSBFilter2D;
import com.brilevex.atom2.filter.MagicBeauty2D;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.ImgUtils;
import com.brilevex.common.utils.NDKLoader;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.atom2.camera2.LightFieldPictureInfo;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.ImgRender;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myview.ControlView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.utils.ExifInterfaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Lazily created process-wide instance. All mode state is held in instance fields, so every
 * capture sequence reads and writes the same counters and flags.
 */
public class BottomMenuPictureUtils {
    private static final String TAG = "BottomMenuPictureUtils";
    private static BottomMenuPictureUtils bottomMenuPictureUtils = null;
    private ControlView temporaryControlView = null;
    /**
     * Set true when the focus, night or light-painting sequence starts and cleared when it
     * finishes. Capture callbacks, the light-painting consumer and the reprocessing thread treat
     * it as their run or stop signal.
     */
    public boolean isTakingPicture;    //判断逻辑是否在拍照中
    /**
     * Index of the next shot in the focus sequence. takeMoveFocus increments it after computing
     * the focus target. The focus-failure path decrements it first, so the retry reuses the same
     * index.
     */
    private int focusIndexs = 0;    //每次拍完一张累加，全部拍完归0
    /**
     * Number of shots in the focus sequence. It is reloaded from HcameraParameter on every
     * takeMoveFocus call and also sets the row count of the scrub grid in setImageView.
     */
    private int lightFieldCount = 6;
    /**
     * 夜景生成用底片消息记录
     */
    private static final int MSG_NIGHT_SCENE_TAKE_JPEG = 1009;
    private static final int MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM = 1008;
    private static final int MSG_NIGHT_SCENE_TAKE_PICTURE = 1007;
    /**
     * Bounds of the acceptable average preview brightness for a night shot. Below 80 the scene
     * counts as dark and above 130 as bright, which sets changeExposureTimeFlags to -1 or 1.
     */
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MAX = 130;
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MIN = 80;
    /**
     * Frames per night-scene run. It is both the stop value for nightScenePictureCount and the
     * pictureThreadAllCount target that triggers the merge.
     */
    private static final int EXPOSURE_TIME_PICTURE_COUNT = 5;
    private static final int MSG_LIGHT_PAINTING = 1001;
    private static final int MSG_MOVE_FOCUS = 1002;
    private static final int MSG_NIGHT_SCENE = 1003;
    private static final int MSG_CHANGE_SURFACEVIEW = 1004;
    private static final int MSG_SAVE_LIGHT_FIELD_FOCAL = 1005;
    private static final int MSG_FIELD_TAKE_PICTURE = 1006;
    private static final int MSG_FIELD_TIME_OUT = 1010;
    private static final int MSG_CONTINUE_FOCUS_RESET = 1011;
    /**
     * Exposure time chosen from exposureTimeList for the current night-scene step.
     * NightSceneSessionCaptureStatusCallback waits until the sensor reports a time within a tenth
     * of this value.
     */
    private int configNightSceneTime;
    private PictureHandler pictureHandler;
    private OnTakePictureListener onTakePictureListener;
    /**
     * Brightness multiplier for the HSB preview filter in changeNightSceneLight. Each call raises
     * it by 0.3 (dark scene) or lowers it by 0.1 (bright scene), and adjustment ends once it
     * leaves the range 0 to 4.0.
     */
    private float nightSceneLightFilterValue = 1.0f;      //亮度滤镜值
    private float focus_distance = 0;       //对焦距离
    private float lightPaintingStrength; //光绘绘制强度
    private boolean isChangeQualityInVideo = false;
    /**
     * Counts successful saveJPEGImage writes. When it equals pictureThreadAllCount, the finishing
     * step for takePictureMode runs once and the mode is reset to 0.
     */
    private int pictureThreadCount = 0; //已保存的照片数，用于判断结束标识
    private int pictureThreadAllCount = 0; //需要保存的照片总数，用于判断结束标识

    private CameraSize screenSize;

    private int takePictureMode = 0; // 拍照模式，0-默认值；1-focus拍照也就是合成大师；2-夜景模式
    //夜景拍摄模式曝光值配置时间
    private int currentNightSceneISO;
    /**
     * Exposure time reported by the camera on the first analysed preview frame. It locates the
     * starting position in exposureTimeList.
     */
    private Long currentNightSceneTime;
    private boolean needChangePictureLight = false;
    private int changeExposureTimeFlags = 0;    //切换开始曝光后的结果，-1：偏暗需要增加曝光；1：偏亮需要减少曝光
    /**
     * Exposure times from camera2Parameters. The lookup in onPixelReader takes the first entry
     * longer than the current time, so the list is treated as ascending.
     */
    private ArrayList<Integer> exposureTimeList = new ArrayList<>();
    private int nightScenePictureCount = 0;
    /**
     * Current position in exposureTimeList. changeExposureTime moves it one step per call, and
     * leaving either end of the list ends the adjustment.
     */
    private int listIndex = 0;

    private boolean isStartTakePicture = false;     //切换曝光值之后，判断曝光值稳定后，开始拍照

    //拍照时记录的方向
    private int field_nightScene_rotation = 0;
    /**
     * Mirroring on x followed by a 180-degree rotation gives a vertical flip overall. It is
     * applied to each captured light-painting frame that arrives as an int buffer.
     */
    private Matrix matrix;

    //焦点对焦画面切换
    private Vector<Bitmap> focusPicture;
    private int bitmapPosition = -1;

    //光绘帧队列
    private Vector<Bitmap> lightPictureQueue;
    /**
     * True while the rotateLocalYuvImg worker thread is running, so saveJPEGImage starts only one
     * worker. closeOutputStream and destroy also read it to tell whether re-rendering is still
     * pending.
     */
    private boolean startRotate = false;
    /**
     * Set by destroy when a capture or re-render is still active. The worker thread then stops and
     * keeps the recorded sequence path, and closeOutputStream leaves that path in place.
     */
    private boolean isAbnormalDestroy;

    private String temporaryPath;
    private boolean isChangeFilterLightValue = false;
    /**
     * Brightness factor for the merged night image when the camera reports no exposure time. For
     * example, lightValue 60 gives 1 + (80 − 60) / 80 × 4 = 2.0, and lightValue 160 gives 1 − (160
     * − 130) / 160 = 0.8125.
     */
    private Double brightnessAdjust = 1.0;  //夜景亮度调整系数
    /**
     * Latest average brightness measured by the night-scene pixel listener. The exposure callback
     * rereads it to judge whether the scene has reached the target window.
     */
    private double lightValue;

    //合成大师对焦相关
    private boolean autoFocus = false;
    /**
     * Time when a focus scan was first seen, or -1 if none has been seen. The focus callback gives
     * up on a scan that lasts more than 2000 ms from this time.
     */
    private long focusTime = -1;

    /**
     * Fires every 40 ms during light painting so the render keeps producing frames.
     */
    private Timer lightTimer;       //用于设置层的刷新时间


    /**
     * Paths of saved focus-sequence JPEGs waiting for the worker thread to re-render them.
     */
    private Vector<LightFieldPictureInfo> pictureInfoVector;
    /**
     * Built only on first use, so later sequences keep the rotation that was current at that time.
     */
    private Matrix rotateMatrix;


    public float getLightPaintingStrength() {
        return lightPaintingStrength;
    }

    public void setLightPaintingStrength(float lightPaintingStrength) {
        this.lightPaintingStrength = lightPaintingStrength;
    }

    public boolean isChangeQualityInVideo() {
        return isChangeQualityInVideo;
    }

    public void setChangeQualityInVideo(boolean changeQualityInVideo) {
        isChangeQualityInVideo = changeQualityInVideo;
    }


    /**
     * Surface saved by start(). PictureHandler uses it to swap preview filters for
     * MSG_CHANGE_SURFACEVIEW.
     */
    private MyGLSurfaceView mGLSurfaceView;
    private MyCaptureListner myCaptureListner;
    private MyNightSceneFrameListener myNightSceneFrameListener = new MyNightSceneFrameListener();
    private byte[] nv21;


    public void setOnTakePictureListener(OnTakePictureListener onTakePictureListener) {
        this.onTakePictureListener = onTakePictureListener;
    }

    /**
     * Sets up the queues and the flip matrix. The screen size is read once here, and the handler
     * is bound to the looper of whichever thread first calls getInstance.
     */
    public BottomMenuPictureUtils() {
        focusPicture = new Vector<>();
        lightPictureQueue = new Vector<>();
        pictureInfoVector = new Vector<>();
        matrix = new Matrix();
        matrix.postScale(-1, 1);
        matrix.postRotate(180);
        screenSize = CameraParametersUtils.getIntance().getScreenSize();
        pictureHandler = new PictureHandler();
    }

    public static BottomMenuPictureUtils getInstance() {
        if (bottomMenuPictureUtils == null) {
            synchronized (BottomMenuPictureUtils.class) {
                if (bottomMenuPictureUtils == null) {
                    bottomMenuPictureUtils = new BottomMenuPictureUtils();
                }
            }
        }
        return bottomMenuPictureUtils;
    }

    /**
     * Reads from camera2Parameters when the Camera2 API is in use, otherwise from the legacy
     * LcameraParameters. The getter and setter below make the same choice.
     */
    public ArrayList<CameraSize> getPictureSizes() {
        ArrayList<CameraSize> pictureSizeList = new ArrayList<>();
        if (CameraUtils.getInstance().isUseCamera2()) {
            pictureSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();
        } else {
            pictureSizeList = AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSizes();
        }
        return pictureSizeList;
    }

    public CameraSize getPictureSize() {
        CameraSize pictureSize;
        if (CameraUtils.getInstance().isUseCamera2()) {
            pictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
        } else {
            pictureSize = AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSize();
        }
        return pictureSize;
    }


    public void setPictureSize(CameraSize pictureSize) {
        if (CameraUtils.getInstance().isUseCamera2()) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(pictureSize);
        } else {
            AtomAcount.getInstance().userInfo.LcameraParameters.setPictureSize(pictureSize);
        }
    }


    /**
     * Prepares a type-0 output path before capturing so that the JPEG callback writes there. With
     * Camera2 and no stored focal length, focus is locked first. Otherwise the picture is taken at
     * the stored focus distance.
     */
    public void takePicture(final Context context) { //普通拍照
        CameraUtils.getInstance().saveMediaPath(false, 0, context);
        if (CameraUtils.getInstance().isUseCamera2()) {
            float max_focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
            Log.d(TAG, "takePicture-------------------- : focal = " + max_focal_length);
            if (max_focal_length == 0) {
                M2Camera2.getInstance().lockFocus();
            } else {
                M2Camera2.getInstance().takePicture(3, false, max_focal_length);
            }
        } else {
            M2Camera.getInstance().take();
        }
    }


    public void takeMoveFocus(ControlView controlView) { //合成大师模式
        // A null controlView is allowed on follow-up calls as long as the view from the first call
        // is still held in temporaryControlView. Without either view there is nothing to focus on,
        // so the sequence is abandoned.
        if (controlView == null && temporaryControlView == null) {
            Log.e(TAG, "takeMoveFocus: myGLSurfaceView = null");
            isTakingPicture = false;
            return;
        }

        // Only the first shot of a sequence takes the view, reads the rotation and resets the
        // saved-file count. Later shots reuse these.
        if (temporaryControlView == null) {
            temporaryControlView = controlView;
            initPictureRotation();
            pictureThreadCount = 0;
        }
        isTakingPicture = true;
        takePictureMode = 1;
        M2Camera2.getInstance().setShowShutter(false);
        CameraUtils.getInstance().setShowSaveToast(false);
        CameraUtils.getInstance().saveMediaPath(false, 1, BrilevexApp.getContext());
        // Each shot gets its own file name from the current index. saveAbnormalFieldPath records
        // the sequence's path prefix only once.
        CameraUtils.getInstance().setLightFieldPath(focusIndexs);
        saveAbnormalFieldPath(true);
        Log.d(TAG, "takeMoveFocus: " + focusIndexs);
        lightFieldCount = AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount;
        // A stored count of 0 means not configured. It defaults to 6 when no maximum focal length
        // is known, otherwise to 10, and the choice is saved.
        if (lightFieldCount == 0) {
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length() == 0) {
                lightFieldCount = 6;
            } else {
                lightFieldCount = 10;
            }
            AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount = lightFieldCount;
        }

        // Without a reported lens distance, focus is stepped across a grid by touch instead: three
        // columns and lightFieldCount / 3 rows, each aimed at its cell centre. For a 1080×1920
        // surface and 6 shots, index 4 gives x = 180 + 360 × 1 = 540 and y = 480 + 960 × 1 = 1440.
        // forceFocus bypasses the taking-picture guard.
        if (M2Camera2.getInstance().getCurrentDistance() == null) {     //不支持查询当前距离
            int width = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
            int height = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
            int widthPieces = width / 3;
            int widthStartIndex = width / 6;
            int heightStartIndex = height / (lightFieldCount * 2 / 3);
            int heightPieces = height / (lightFieldCount / 3);
            float x = widthStartIndex + widthPieces * (focusIndexs % 3);
            float y = heightStartIndex + heightPieces * (focusIndexs / 3);
            setFocusAndMeteringArea(temporaryControlView, x, y, true);
        } else {    //查询当前距离，正常对焦
            // The distance targets evenly divide (0, max]. With a maximum of 10 and 10 shots,
            // index 0 aims at 1.0 and index 9 at 10.0. Exposure is locked first so the frames
            // match in brightness.
            M2Camera2.getInstance().setAEModeLock(true, true);
            Float max_focal = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
            if (max_focal != null && max_focal > 0) {
                focus_distance = (max_focal / lightFieldCount) * (focusIndexs + 1);
                Log.d(TAG, "takeMoveFocuss: " + focus_distance + " , " + focusIndexs + " , " + lightFieldCount);
                // When the lens reports distance 0, the new distance is set without a callback and
                // the 500 ms timeout takes the shot. Otherwise the callback shoots as soon as the
                // lens reaches the target, and the 1 s timeout shoots anyway if it never does.
                if (M2Camera2.getInstance().getCurrentDistance() == 0F) {
                    M2Camera2.getInstance().setFocalLength(focus_distance, false, null);
                    pictureHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT, 500);
                } else {
                    pictureHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT, 1000);
                    M2Camera2.getInstance().setFocalLength(focus_distance, false, new FocalSessionCaptureStatusCallback());
                }
            } else {
                // Without a maximum focal length, there is no distance to step to, so the handler
                // locks focus and captures.
                pictureHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, true).sendToTarget();
            }
        }

        // The index is advanced only after the target was computed from it. takeMoveFocusContinue
        // therefore compares the number of shots already started with the total.
        pictureThreadAllCount = lightFieldCount;
        focusIndexs++;
        pictureHandler.obtainMessage(MSG_MOVE_FOCUS, true).sendToTarget();
        if (onTakePictureListener != null) {
            onTakePictureListener.onTake();
        }
    }

    /**
     * A new instance is created per shot. isTake makes it request at most one capture, however
     * many frames report the target distance.
     */
    private class FocalSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback {

        private Float distance = 0F;
        private boolean isTake = false;
        private int count = 0;
        private float tolerance = 0.5f; // 对焦距离允许的误差

        public FocalSessionCaptureStatusCallback() {
            count = 0;
            // The window is narrower for long sequences because the steps shrink. With a maximum
            // of 10 and 20 shots the step is 0.5, and ±0.25 keeps neighbouring targets apart.
            if (lightFieldCount == 20) {
                tolerance = 0.25f;
            } else if (lightFieldCount == 30) {
                tolerance = 0.25f;
            }
        }

        public void setCount() {
            count = 0;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);


            Log.d(TAG, "FocalSessionCaptureStatusCallback : takePicture  " + distance + " , " + focus_distance + " ,  , " + count);
            // Removing the pending timeout stops the same shot from being requested twice.
            if (isTakingPicture && Math.abs(distance - focus_distance) <= tolerance && !isTake) {
                Log.d(TAG, "FocalSessionCaptureStatusCallback ------------ : ");
                pictureHandler.removeMessages(MSG_FIELD_TIME_OUT);
                pictureHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                isTake = true;
            }
        }
    }

    /**
     * Called after each saved focus shot. It either takes the next shot through
     * temporaryControlView or, once the index reaches the count, ends the sequence.
     */
    public void takeMoveFocusContinue() {
        Log.d(TAG, "takeMoveFocusContinue: " + focusIndexs + " , " + lightFieldCount);

        if (focusIndexs == lightFieldCount) {
            focusIndexs = 0;
            CameraUtils.getInstance().setShowSaveToast(true);
            // In touch-grid mode the sequence ends here at once. In distance mode, the close
            // message below restores the ISO and exposure and then calls closeOutputStream.
            if (M2Camera2.getInstance().getCurrentDistance() == null) {
                M2Camera2.getInstance().takeShowShutter();
                M2Camera2.getInstance().unlockFocus(true);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onCompleted();
                }
                isTakingPicture = false;
                temporaryControlView = null;
            }
            // Restores the user's stored focus distance and unlocks exposure before the teardown
            // message runs on the handler.
            float max_focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
            M2Camera2.getInstance().setFocalLength(max_focal_length, false, null);
            M2Camera2.getInstance().setAEModeLock(false, false);
            pictureHandler.obtainMessage(MSG_MOVE_FOCUS, false).sendToTarget();
            pictureHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, true).sendToTarget();
        } else {
            takeMoveFocus(null);
        }
    }

    /**
     * Writes the JPEG to the current output path. Files under the internal root use a plain
     * FileOutputStream, and other paths go through a storage-access Uri. Any failure returns
     * before the picture count is incremented.
     */
    public void saveJPEGImage(final byte[] data) {
        if (data == null) {
            Log.d(TAG, "saveJPEGImage: data = null");
            return;
        }

        final String path = CameraUtils.getInstance().getCurrentPath();
        final File file = new File(path);
        OutputStream os = null;
        try {
            Log.d(TAG, "takeMoveFocusContinue_saveJPEGImage: pictureThreadCount = " + pictureThreadCount);
            boolean isOK = true;
            // A file is created up front only for internal paths. For other paths isOK stays true
            // and the Uri branch creates the output.
            if (!file.exists()) {
                if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                    isOK = file.createNewFile();  //创建一个新的空文件
                }
                Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
            }
            if (!isOK) {
                Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                return;
            }

            if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                os = new FileOutputStream(file);
            } else {
                Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                if (uri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                    os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                }
            }
            Log.e(TAG, "run: path =" + path);
            if (os != null) {
                os.write(data);
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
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
        CameraUtils.getInstance().saveMedia(path, false);
        pictureThreadCount += 1;
        // In the focus mode, beautified or anamorphic output is queued for GPU re-rendering, and
        // the worker thread is started only if it is not already running. In the night mode, the
        // save triggers the next exposure.
        if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field) {
            /**
             * 美化滤镜的保存JPEG方法
             * */
            if (CameraUtils.getInstance().isBeautyFilter() || AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode) {
                LightFieldPictureInfo pictureInfo = new LightFieldPictureInfo(path);
                pictureInfoVector.add(pictureInfo);
                if (!startRotate) {
                    rotateLocalYuvImg();
                    startRotate = true;
                }
            }
            takeMoveFocusContinue();
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
            takeExposureTimePicture();
        }
        // Runs once per sequence when the last expected file is saved. takePictureMode is then
        // reset to 0 so later single saves cannot trigger it again.
        if (pictureThreadCount == pictureThreadAllCount) {
            if (takePictureMode == 1) {
                M2Camera2.getInstance().takeShowShutter();
                // When shots were queued for re-rendering, the worker thread reports onComposedEnd
                // itself. It is reported here only when nothing was queued.
                if (!CameraUtils.getInstance().isBeautyFilter() && !AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode) {
                    if (onTakePictureListener != null) {
                        onTakePictureListener.onComposedEnd();
                    }
                }
            } else if (takePictureMode == 2) {
                saveNightScenePicture();
                //拍完之后将亮度滤镜设为正常
                if (temporaryControlView != null) {
                    temporaryControlView.getCameraRender().addFilter(FilterType.NONE, null);
                }
            }
            takePictureMode = 0;
        }
    }


    /**
     * Worker thread that drains pictureInfoVector one path at a time. It keeps waiting while the
     * list is empty and a capture is still running, and exits once both are done or a destroy was
     * flagged. It reports onComposedEnd when it leaves the loop.
     */
    private void rotateLocalYuvImg() {
        new Thread(new Runnable() {

            private ExifInterfaceInfo exifInterfaceInfo;

            @Override
            public void run() {
                while (true) {
                    if (pictureInfoVector.size() < 1) {
                        if (!isTakingPicture) {
                            startRotate = false;
                            break;
                        }
                    } else if (isAbnormalDestroy) {
                        saveAbnormalFieldPath(true);
                        startRotate = false;
                        break;
                    } else {
                        // ImgRender is shared with the night merge and the light-painting save.
                        // Each caller waits under the render's monitor until the prepare flag is
                        // clear, then sets it to claim the renderer.
                        synchronized (ImgRender.getInstance()) {
                            while (ImgRender.getInstance().isPrepare()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            ImgRender.getInstance().setPrepare(true);
                        }
                        LightFieldPictureInfo pictureInfo = pictureInfoVector.remove(0);
                        OutputStream os = null;
                        try {
                            File file = new File(pictureInfo.getPath());
                            // EXIF is read from the original file before that file is deleted and
                            // rewritten, so the attributes can be copied onto the new JPEG.
                            ExifInterface exifInterface1 = new ExifInterface(pictureInfo.getPath());
                            exifInterfaceInfo = new ExifInterfaceInfo(exifInterface1);

                            Bitmap rgbBitma = BitmapFactory.decodeFile(pictureInfo.getPath());
                            if (rgbBitma != null) {
                                // Quality setting 0, 1 or 2 gives JPEG quality 100, 80 or 60.
                                int picturQuality = 100 - (AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20);
                                int rotation = 0;
                                rotation = field_nightScene_rotation;

                                GPUImageFilter2D gpuImageFilter2D;
                                if (CameraUtils.getInstance().isBeautyFilter()) {
                                    gpuImageFilter2D = new MagicBeauty2D();
                                } else {
                                    gpuImageFilter2D = new GPUImageFilter2D();
                                }

                                // On one vendor's devices (matched through Build.BRAND) the image
                                // is counter-rotated by the capture rotation. All other devices
                                // render it with rotation 0.
                                if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
                                    ImgRender.getInstance().prepare(rgbBitma, false, rotation * -1, false,
                                            true, rgbBitma.getWidth(), rgbBitma.getHeight(), null, gpuImageFilter2D,
                                            !CameraUtils.getInstance().isBeautyFilter(), null);
                                } else {
                                    ImgRender.getInstance().prepare(rgbBitma, false, 0, false,
                                            true, rgbBitma.getWidth(), rgbBitma.getHeight(), null, gpuImageFilter2D,
                                            !CameraUtils.getInstance().isBeautyFilter(), null);
                                }

                                Bitmap bitmapResult = ImgRender.getInstance().draw();
                                // draw() can return null, so it is retried until a bitmap comes
                                // back.
                                while (bitmapResult == null) {
                                    bitmapResult = ImgRender.getInstance().draw();
                                }
                                Log.d(TAG, "rotateLocalYuvImg : " + pictureInfo.getPath());
                                file = new File(pictureInfo.getPath());
                                if (pictureInfo.getPath().contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                                    file.delete();
                                    file.createNewFile();
                                    os = new FileOutputStream(file);
                                } else {
                                    SaveMediaUtils.deleteFile(file);
                                    Uri uri = SaveMediaUtils.createOutputMediaFileSAF(pictureInfo.getPath());
                                    if (uri != null && BrilevexApp.getContext()
                                            != null && BrilevexApp.getContext().getContentResolver() != null) {
                                        os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                                    }
                                }
                                if (os != null) {
                                    bitmapResult.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
                                    ExifInterface exifInterface = new ExifInterface(pictureInfo.getPath());
                                    exifInterfaceInfo.copyExifInterFace(exifInterface);
                                    exifInterface.saveAttributes();
                                    os.flush();
                                    os.close();
                                }
                                bitmapResult.recycle();
                                rgbBitma.recycle();

                            } else {
                                // An undecodable file is skipped. The continue still passes
                                // through the finally block, so release() runs as well.
                                ImgRender.getInstance().setPrepare(false);
                                continue;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            ImgRender.getInstance().release();
                        }
                        Log.i(TAG, "rotate img:" + pictureInfo.getPath());
                    }
                }
                Log.d(TAG, "run-----------------------------------------: " + onTakePictureListener);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
        }).start();

    }

    /**
     * Writes the final light-painting frame. It claims ImgRender, scales the frame down to the
     * picture size if needed, orients it from field_nightScene_rotation, encodes it as JPEG, then
     * registers the file.
     */
    private class LightPaintThread extends Thread {

        private File srcFile;
        private Bitmap bitmap;
        private Bitmap newBitmap;
        private int rotation;

        public LightPaintThread(File file, int rotation, Bitmap bitmap) {
            srcFile = file;
            this.rotation = rotation;
            this.bitmap = bitmap;
            newBitmap = bitmap;
        }

        @Override
        public void run() {

            if (srcFile == null || bitmap == null) {
                return;
            }
            OutputStream os = null;
            try {
                String path = srcFile.getAbsolutePath();
                synchronized (ImgRender.getInstance()) {
                    while (ImgRender.getInstance().isPrepare()) {
                        Thread.sleep(1000);
                    }
                    ImgRender.getInstance().setPrepare(true);
                }
                if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                    os = new FileOutputStream(srcFile);
                } else {
                    Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                    if (uri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                        os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ImgRender.getInstance().setPrepare(false);
            }

            // If no stream could be opened, the renderer is released and nothing is written.
            if (os == null) {
                ImgRender.getInstance().setPrepare(false);
                return;
            }

            CameraSize pictureSize = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
            // Scales only when the frame has more pixels than the configured picture size. A
            // 4000×3000 frame with a 1920×1080 target gives scaleX = 0.48 and scaleY = 0.36, so
            // the result is 1920×1080. For portrait frames each target side is divided by the
            // other frame side.
            if (bitmap.getWidth() * bitmap.getHeight() > pictureSize.getWidth() * pictureSize.getHeight()) {
                Matrix matrix = new Matrix();
                float scaleX = 1f;
                float scaleY = 1f;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    scaleX = (pictureSize.getWidth() * 1.0f / bitmap.getWidth()) * 1f;
                    scaleY = (pictureSize.getHeight() * 1.0f / bitmap.getHeight()) * 1f;
                    Log.d(TAG, "LightPaintThread-run: 11111111111 scaleX = " + scaleX + " , scaleY = " + scaleY);
                } else {
                    scaleX = (pictureSize.getWidth() * 1.0f / bitmap.getHeight()) * 1f;
                    scaleY = (pictureSize.getHeight() * 1.0f / bitmap.getWidth()) * 1f;
                    Log.d(TAG, "LightPaintThread-run: 22222222222  scaleX = " + scaleX + " , scaleY = " + scaleY);
                }
                matrix.postScale(scaleX, scaleY);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            Log.d(TAG, "LightPaintThread-run:  newBitmap = " + newBitmap);
            if (newBitmap == null) {
                newBitmap = bitmap;
            }
            int picturQuality = 100 - (AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20);
            int bitmapWidth = 0;
            // At rotations 0 and 180 the output width and height swap and the image is flipped
            // horizontally. At 90 and 270 the sizes are inverted instead. The render rotation is
            // the capture rotation plus 90, and 270 wraps to 0.
            if (field_nightScene_rotation == 0 || field_nightScene_rotation == 180) {
                bitmapWidth = newBitmap.getHeight();
            } else {
                bitmapWidth = newBitmap.getWidth();
            }
            int bitmapHeigt = 0;
            if (field_nightScene_rotation == 0 || field_nightScene_rotation == 180) {
                bitmapHeigt = newBitmap.getWidth();
            } else {
                bitmapHeigt = newBitmap.getHeight();
            }
            boolean invertDimensions = false;
            if (field_nightScene_rotation == 90 || field_nightScene_rotation == 270) {
                invertDimensions = true;
            }
            boolean flipHorizontal = false;
            if (field_nightScene_rotation != 90 && field_nightScene_rotation != 270) {
                flipHorizontal = true;
            }
            int rotation = field_nightScene_rotation + 90;
            if (rotation == 360) {
                rotation = 0;
            }
            GPUImageFilter2D gpuImageFilter2D = new GPUImageFilter2D();
            ImgRender.getInstance().prepare(newBitmap, false, rotation, invertDimensions, flipHorizontal, bitmapWidth, bitmapHeigt, null, gpuImageFilter2D, false, null);
            Bitmap result = ImgRender.getInstance().draw();

            while (result == null) {
                result = ImgRender.getInstance().draw();
            }
            result.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
            ImgRender.getInstance().release();
            result.recycle();
            bitmap.recycle();
            newBitmap.recycle();
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            CameraUtils.getInstance().saveMedia(srcFile.getPath(), true);
        }
    }

    /**
     * Called at the start of each multi-shot mode so that later re-rendering uses the rotation
     * from the moment of capture.
     */
    private void initPictureRotation() {
        field_nightScene_rotation = M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + field_nightScene_rotation);

        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(field_nightScene_rotation);
        }


    }

    //夜景
    private void takeNightScenePicture(ControlView controlView) {
        // Resets all per-run night counters and targets five frames. It then starts the preview
        // pixel reader, whose first analysed frame chooses the exposure strategy. Without a render
        // the run ends at once through closeOutputStream.
        if (controlView == null && temporaryControlView == null) {
            Log.e(TAG, "takeNightScenePicture: myGLSurfaceView = null");
            isTakingPicture = false;
            return;
        }
        if (temporaryControlView == null) {
            temporaryControlView = controlView;
        }
        // Frames for merging are stored in an internal temporary directory. saveNightScenePicture
        // deletes that directory after merging.
        temporaryPath = SaveMediaUtils.getBrilevexInternalPath() + "temporary/";
        isTakingPicture = true;
        nightSceneLightFilterValue = 1.0f;
        needChangePictureLight = false;
        pictureThreadAllCount = EXPOSURE_TIME_PICTURE_COUNT;
        pictureThreadCount = 0;
        nightScenePictureCount = 0;
        takePictureMode = 2;

        if (myNightSceneFrameListener == null) {
            myNightSceneFrameListener = new MyNightSceneFrameListener();
        }
        myNightSceneFrameListener.preperaListener();
        initPictureRotation();
        M2Camera2.getInstance().setShowShutter(false);
        CameraUtils.getInstance().setShowSaveToast(false);
        CameraUtils.getInstance().createdDirWithPath(temporaryPath, true);
        if (SaveMediaUtils.getBasePath().contains(SaveMediaUtils.Internal_SD_Card_Root)) {
            CameraUtils.getInstance().createdDirWithPath(SaveMediaUtils.getBasePath() + "nightScene/", false);
        }

        if (controlView != null && controlView.getCameraRender() != null) {
            PreviewThread.getInstance().initTracker();
            controlView.getCameraRender().startPreviewThread();
            PreviewThread.getInstance().setOnPixelReaderListener(myNightSceneFrameListener);
            Log.d(TAG, "takeNightScenePicture: lightValue = " + lightValue);
        } else {
            Log.e(TAG, "takeNightScenePicture: myGLSurfaceView == null || myGLSurfaceView.getCameraRender() == null");
            closeOutputStream();
        }
    }

    /**
     * Shared teardown at the end of a sequence. It clears the recorded path unless the teardown
     * came from an abnormal destroy, notifies listeners, stops the preview thread and tracking,
     * detaches the pixel listener, then clears the capture flags and the focus index.
     */
    private void closeOutputStream() {
        boolean isAutoIso = AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
        if (!isAbnormalDestroy) {
            saveAbnormalFieldPath(false);
        }
        Log.d(TAG, "closeOutputStream: isAutoIso = " + isAutoIso);
        // onComposedStart is sent here only while the re-render thread is still working. That
        // thread sends onComposedEnd itself when it finishes.
        if (startRotate) {
            if (onTakePictureListener != null && !isAbnormalDestroy)
                onTakePictureListener.onComposedStart();
        }

        if (onTakePictureListener != null) {
            onTakePictureListener.onCompleted();
        }

        PreviewThread.getInstance().stopTracking();
        if (temporaryControlView != null && temporaryControlView.getCameraRender() != null) {
            temporaryControlView.getCameraRender().stopPreviewThread();
            temporaryControlView = null;
        } else {
            Log.e(TAG, "closeOutputStream: temporarySurfaceView = null");
        }

        if (myNightSceneFrameListener != null) {
            myNightSceneFrameListener.clearListener();
        }
        PreviewThread.getInstance().setOnPixelReaderListener(null);
        isTakingPicture = false;
        needChangePictureLight = false;
        focusIndexs = 0;
        if (BrilevexApp.getContext() != null) {
            Intent intent = new Intent("light_painting_exposure");
            BrilevexApp.getContext().sendBroadcast(intent);
        }

    }


    /**
     * Moves one step through exposureTimeList: up for a dark scene, down for a bright one. Each
     * step restores the ISO, stores the time as the AE-lock exposure and applies it with a fresh
     * callback that waits for the sensor to settle. Leaving the list shoots at the current
     * setting.
     */
    private void changeExposureTime() {
        // Once shooting has started (isStartTakePicture), further adjustment is refused so that
        // all frames share one exposure.
        if (isStartTakePicture || temporaryControlView == null) {
            Log.e(TAG, "changeExposureTime: isStartTakePicture || temporarySurfaceView == null" + isStartTakePicture + " , " + temporaryControlView);
            return;
        }
        if (changeExposureTimeFlags == -1) {
            listIndex++;
            Log.d(TAG, "changeExposureTime  : -1 : " + listIndex + " , " + exposureTimeList.size());
            if (listIndex >= exposureTimeList.size()) {   //增加曝光，在所有曝光值结束拍摄
                Log.e(TAG, "changeExposureTime: listIndex >= exposureTimeList.size()");
                takeExposureTimePicture();
                return;
            } else {
                configNightSceneTime = exposureTimeList.get(listIndex);
                AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
                AtomAcount.getInstance().userInfo.HcameraParameter.aeLockExposureTime = configNightSceneTime;
                M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
            }
        } else if (changeExposureTimeFlags == 1) {
            listIndex--;
            Log.d(TAG, "changeExposureTime  : 1 : " + listIndex + " , " + exposureTimeList.size());
            if (listIndex < 0) {
                Log.e(TAG, "changeExposureTime: listIndex < 0");
                takeExposureTimePicture();
                return;
            } else {
                configNightSceneTime = exposureTimeList.get(listIndex);
                AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
                AtomAcount.getInstance().userInfo.HcameraParameter.aeLockExposureTime = configNightSceneTime;
                M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
            }
        }
    }

    /**
     * Preview-only brightness path. It does not change sensor exposure. Instead it installs an HSB
     * filter with a larger or smaller multiplier and starts shooting once the multiplier passes
     * 4.0 or drops below 0.
     */
    private void changeNightSceneLight() {
        if (isStartTakePicture || temporaryControlView == null || temporaryControlView.getCameraRender() == null) {
            Log.e(TAG, "changeExposureTime: isStartTakePicture || temporarySurfaceView == null" + isStartTakePicture + " , " + temporaryControlView);
            return;
        }
        if (changeExposureTimeFlags == -1) {
            nightSceneLightFilterValue += 0.3f;
            if (nightSceneLightFilterValue > 4.0f) {  //亮度已到上限，结束调整开始拍摄
                Log.d(TAG, "changeExposureTime: nightSceneLightFilterValue > 4.0f");
                takeExposureJPGPicture();
                return;
            } else {
                HSBFilter hsbFilter = new HSBFilter();
                hsbFilter.adjustBrigness(nightSceneLightFilterValue);
                hsbFilter.setRotation(90);
                needChangePictureLight = true;
                temporaryControlView.getCameraRender().addFilter(FilterType.HSBFILTER, hsbFilter);
                PreviewThread.getInstance().handlerChangeFilter(nightSceneLightFilterValue);
            }
        } else if (changeExposureTimeFlags == 1) {
            nightSceneLightFilterValue -= 0.1f;
            if (nightSceneLightFilterValue < 0.0f) {
                Log.d(TAG, "changeExposureTime: nightSceneLightFilterValue < 0");
                takeExposureJPGPicture();
                return;
            } else {
                HSBFilter hsbFilter = new HSBFilter();
                hsbFilter.adjustBrigness(nightSceneLightFilterValue);
                hsbFilter.setRotation(90);
                needChangePictureLight = true;
                temporaryControlView.getCameraRender().addFilter(FilterType.HSBFILTER, hsbFilter);
                PreviewThread.getInstance().handlerChangeFilter(nightSceneLightFilterValue);
            }
        }
    }

    /**
     * Receives RGBA preview frames during a night run and reduces each one to an average
     * brightness. The exposure decision is made only on the first frame after preperaListener,
     * while later frames keep lightValue and the ISO current.
     */
    private class MyNightSceneFrameListener implements PreviewThread.OnPixelReaderListener {

        private boolean isFrist = true;
        private boolean isTake = false;
        private int count = 0;
        private int temp = 0;

        public MyNightSceneFrameListener() {
            isFrist = true;
            isTake = false;
            count = 0;
        }

        public void preperaListener() {
            isFrist = true;
            isTake = false;
            count = 0;
            bitmapWidth = 0;
            bitmapHeight = 0;
            mBitmap = null;
        }

        public void clearListener() {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        private int bitmapWidth;
        private int bitmapHeight;
        private Bitmap mBitmap;

        @Override
        public void onPixelReader(IntBuffer intBuffer, int w, int h) {
            if (intBuffer == null) {
                Log.e(TAG, "onPixelReader: intBuffer = null");
                return;
            }

            intBuffer.position(0);
            // The bitmap is kept across frames and replaced only when the listener has none or
            // when both the width and the height have changed.
            if (mBitmap == null || (bitmapWidth != w && bitmapHeight != h)) {
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapWidth = w;
                bitmapHeight = h;
            }

            mBitmap.copyPixelsFromBuffer(intBuffer);
            lightValue = NDKLoader.getAvgBrightness(mBitmap);
            Log.d(TAG, "onPixelReader: lightValue = " + lightValue);
            // Without a reported exposure time, the sensor cannot be stepped, so brightness is
            // fixed later by applying brightnessAdjust to the merged image, and shooting starts at
            // once.
            if (M2Camera2.getInstance().getCurrentExposureTime() == null) {
                if (isFrist) {
                    isStartTakePicture = false;
                    nightScenePictureCount = 0;
                    isFrist = false;
                    if (lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                        changeExposureTimeFlags = 0;
                    } else if (lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                        changeExposureTimeFlags = -1;
                        double delt = (EXPOSURE_TIME_PICTURE_LIGHT_MIN - lightValue) / EXPOSURE_TIME_PICTURE_LIGHT_MIN;
                        brightnessAdjust = 1.0 + delt * 4;
                    } else {
                        changeExposureTimeFlags = 1;
                        double delt = (lightValue - EXPOSURE_TIME_PICTURE_LIGHT_MAX) / lightValue;
                        brightnessAdjust = 1.0 - delt;
                    }
                    takeExposureTimePicture();
                }
            } else {
                currentNightSceneISO = M2Camera2.getInstance().getCurrentISO();
                if (isFrist) {
                    currentNightSceneTime = M2Camera2.getInstance().getCurrentExposureTime();
                    nightScenePictureCount = 0;
                    listIndex = 0;
                    changeExposureTimeFlags = 0;
                    isStartTakePicture = false;
                    exposureTimeList = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_timeList();
                    // Starts at the first listed time that is longer than the current one. If none
                    // is longer, listIndex stays 0.
                    for (int index = 0; index < exposureTimeList.size(); index++) {
                        if (currentNightSceneTime < exposureTimeList.get(index)) {
                            listIndex = index;
                            break;
                        }
                    }
                    isFrist = false;
                    if (lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                        changeExposureTimeFlags = 0;
                        takeExposureTimePicture();
                    } else if (lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                        changeExposureTimeFlags = -1;
                        changeExposureTime();
                    } else {
                        changeExposureTimeFlags = 1;
                        changeExposureTime();
                    }
                }
            }
        }

    }


    /**
     * Waits for the sensor to settle on configNightSceneTime. The tolerance is a tenth of the
     * target, so a target of 100000000 ns accepts readings 10000000 ns either side. It then acts
     * once per instance.
     */
    private class NightSceneSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback {

        private Long exposureTime = 0L;
        private boolean isTake = false;

        public NightSceneSessionCaptureStatusCallback() {
        }


        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer isoValue = result.get(CaptureResult.SENSOR_SENSITIVITY);

            // 曝光时间稳定在配置值附近后再拍照
            if (isTakingPicture && Math.abs(exposureTime - configNightSceneTime) <= configNightSceneTime / 10) {
                if (!isTake) {
                    // Shooting starts only when the latest preview brightness has crossed into the
                    // window from the side that triggered the adjustment. Otherwise the next step
                    // is taken.
                    if (changeExposureTimeFlags == -1 && lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                        takeExposureTimePicture();
                    } else if (changeExposureTimeFlags == 1 && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                        takeExposureTimePicture();
                    } else {
                        changeExposureTime();
                    }

                    isTake = true;
                }
            }
        }
    }

    /**
     * Each saved YUV frame posts MSG_NIGHT_SCENE_TAKE_JPEG, which leads back here. This forms a
     * loop that requests a frame and increments the count until five frames exist, then posts the
     * teardown.
     */
    public void takeExposureJPGPicture() {
        Log.d(TAG, "takeExposureJPGPicture: " + nightScenePictureCount);
        if (nightScenePictureCount == EXPOSURE_TIME_PICTURE_COUNT) {
            pictureHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
        } else {
            pictureHandler.obtainMessage(MSG_NIGHT_SCENE_TAKE_PICTURE, nightScenePictureCount, 0, true).sendToTarget();
            isStartTakePicture = true;
        }
    }

    /**
     * Converts the YUV_420_888 image to NV21 and encodes a JPEG at the chosen quality. The
     * next-frame message is posted whether or not the write succeeded, so the loop keeps going.
     */
    public void saveNightSceneYuvPicture(Image image) {
        FileOutputStream os = null;
        try {
            byte[] jpgData = ImgUtils.yuv420888ToNV21(image);
            String path = CameraUtils.getInstance().getCurrentPath();
            int picturQuality = 100 - (AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20);
            os = new FileOutputStream(new File(path));
            YuvImage yuvImage = new YuvImage(jpgData, ImageFormat.NV21, image.getCropRect().width(), image.getCropRect().height(), null);
            yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), picturQuality, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pictureHandler.sendEmptyMessage(MSG_NIGHT_SCENE_TAKE_JPEG);
    }

    /**
     * Requests frame nightScenePictureCount. The message's true payload makes the handler
     * increment the count after issuing the capture. Once five frames exist it posts the teardown
     * instead.
     */
    private void takeExposureTimePicture() {
        Log.d(TAG, "takeExposureTimePicture : nightScenePictureCount = " + nightScenePictureCount);
        if (nightScenePictureCount == EXPOSURE_TIME_PICTURE_COUNT) {
            pictureHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
        } else {
            if (changeExposureTimeFlags == 0) {
                pictureHandler.obtainMessage(MSG_NIGHT_SCENE_TAKE_PICTURE, nightScenePictureCount, 1, true).sendToTarget();
            } else {
                pictureHandler.obtainMessage(MSG_NIGHT_SCENE_TAKE_PICTURE, nightScenePictureCount, 1, true).sendToTarget();
            }
            isStartTakePicture = true;
        }
    }

    /**
     * Background merge of the night frames. It claims ImgRender, calls the native aligner over
     * every JPEG in the temporary directory, post-processes the result and saves it. The finally
     * block always deletes the temporary frames, reports onComposedEnd and releases the renderer.
     */
    private void saveNightScenePicture() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (ImgRender.getInstance()) {
                    while (ImgRender.getInstance().isPrepare()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    ImgRender.getInstance().setPrepare(true);
                }
                M2Camera2.getInstance().takeShowShutter();
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedStart();
                }
                temporaryPath = SaveMediaUtils.getBrilevexInternalPath() + "temporary/";
                CameraUtils.getInstance().saveMediaPath(false, 3, BrilevexApp.getContext());
                File afterFile = new File(temporaryPath);
                OutputStream os = null;
                try {
                    ImageStruct imageStruct = new ImageStruct();
                    // A return value of 0 means success. The aligned average is returned in
                    // imageStruct and converted to a bitmap below.
                    int result = NDKLoader.alignAndAverage(temporaryPath + "*.jpg", imageStruct, 1);
                    Log.d(TAG, "saveNightScenePicture : result = " + result);
                    if (result == 0) {
                        Bitmap bitmap = NDKLoader.struct2Bitmap(imageStruct, true);
                        String path = CameraUtils.getInstance().getCurrentPath();
                        File file = new File(path);
                        os = null;
                        if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                            os = new FileOutputStream(file);
                        } else {
                            Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                            if (uri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                                os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                            }
                        }
                        int picturQuality = 100 - (AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20);
                        Bitmap bitmapResult = null;
                        Log.d(TAG, "saveNightScenePicture  :  field_nightScene_rotation = " + field_nightScene_rotation);
                        // Post-processing order: beauty filter when a manual exposure was used;
                        // otherwise an HSB brightness filter when brightnessAdjust differs from
                        // 1.0, or beauty when it equals 1.0; then an anamorphic pass-through; else
                        // the raw merge. When brightness is adjusted, the HSB filter is used even
                        // if beauty is enabled.
                        if (CameraUtils.getInstance().isBeautyFilter() && M2Camera2.getInstance().getCurrentExposureTime() != null) {
                            Log.d(TAG, "saveNightScenePicture run: 111111111111111111");
                            ImgRender.getInstance().prepare(bitmap, false, 0,
                                    false, true, bitmap.getWidth(), bitmap.getHeight(), null, new MagicBeauty2D(), false, null);
                            bitmapResult = ImgRender.getInstance().draw();
                            while (bitmapResult == null) {
                                bitmapResult = ImgRender.getInstance().draw();
                            }
                            if (os != null) {
                                bitmapResult.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
                            }
                        } else if (M2Camera2.getInstance().getCurrentExposureTime() == null
                                && (brightnessAdjust != 1.0 || CameraUtils.getInstance().isBeautyFilter())) {
                            Log.d(TAG, "saveNightScenePicture run: 222222222222222222");
                            GPUImageFilter2D gpuImageFilter2D = null;
                            if (brightnessAdjust == 1.0) {
                                gpuImageFilter2D = new MagicBeauty2D();
                            } else {
                                gpuImageFilter2D = new HSBFilter2D(brightnessAdjust.floatValue());
                            }
                            ImgRender.getInstance().prepare(bitmap, false, 0,
                                    false, true, bitmap.getWidth(), bitmap.getHeight(), null, gpuImageFilter2D, false, null);

                            bitmapResult = ImgRender.getInstance().draw();
                            while (bitmapResult == null) {
                                bitmapResult = ImgRender.getInstance().draw();
                            }
                            if (os != null) {
                                bitmapResult.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
                            }
                        } else if (AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode) {
                            ImgRender.getInstance().prepare(bitmap, false, 0,
                                    false, true, bitmap.getWidth(), bitmap.getHeight(), null, new GPUImageFilter2D(), true, null);
                            bitmapResult = ImgRender.getInstance().draw();
                            while (bitmapResult == null) {
                                bitmapResult = ImgRender.getInstance().draw();
                            }
                            if (os != null) {
                                bitmapResult.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
                            }
                        } else if (os != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, picturQuality, os);
                        }

                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                        bitmap.recycle();
                        if (bitmapResult != null) {
                            bitmapResult.recycle();
                        }
                        CameraUtils.getInstance().setShowSaveToast(true);
                        CameraUtils.getInstance().saveMedia(path, true);
                    } else {
                        Log.w(TAG, "img average failed");
                        ImgRender.getInstance().setPrepare(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    close(afterFile);
                    ImgRender.getInstance().release();
                }
            }

            private void close(File afterFile) {
                CameraUtils.getInstance().deleteDirWithFile(afterFile);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
        }).start();

    }


    //光绘
    public void takeLightPainting(MyGLSurfaceView myGLSurfaceView, Context context) { // 光绘
        if (!isTakingPicture) {
            Log.d(TAG, "takeLightPainting: isLightPainting = false");
            if (lightTimer != null) {
                lightTimer.cancel();
                lightTimer = null;
            }
            isTakingPicture = true;
            initPictureRotation();
            lightPaintingStrength = AtomAcount.getInstance().userInfo.HcameraParameter.lightPaintStrength;
            myCaptureListner = new MyCaptureListner(myGLSurfaceView);
            myCaptureListner.prepareListener();
            M2Camera2.getInstance().setAEModeLock(true, false);
            CameraUtils.getInstance().saveMediaPath(false, 2, context);
            myGLSurfaceView.getCameraRender().setCaptureListner(myCaptureListner);
            new Thread(new MyLightPaintRunnable(myGLSurfaceView)).start();
            lightTimer = new Timer();
            lightTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myGLSurfaceView.getCameraRender().setStopLightPaint(false);
                }
            }, 0, 40);
            if (!SaveMediaUtils.isUseSDcard()) {
                CameraUtils.getInstance().createdDirWithPath(SaveMediaUtils.getBasePath() + "lightPainting/", false);
            }
        } else {
            isTakingPicture = false;
            M2Camera2.getInstance().takeShowShutter();
            M2Camera2.getInstance().setAEModeLock(false, false);
        }
        pictureHandler.obtainMessage(MSG_LIGHT_PAINTING, isTakingPicture).sendToTarget();
    }


    /**
     * Turns each captured frame into a bitmap. While painting is running, frames are queued for
     * blending. The first frame after stopping is treated as the finished image: the preview
     * filter is reset, the frame is saved on a LightPaintThread, and the listener detaches itself
     * so that no further frames arrive.
     */
    private class MyCaptureListner implements CameraRender.CaptureListner {

        Bitmap preBitmap;
        Bitmap destBitmap;
        MyGLSurfaceView myGLSurfaceView;

        int bitmapWidth;
        int bitmapHeight;

        public MyCaptureListner(MyGLSurfaceView myGLSurfaceView) {
            this.myGLSurfaceView = myGLSurfaceView;
        }

        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            preBitmap = null;
            destBitmap = null;
        }

        public void clearListener() {
            if (preBitmap != null && !preBitmap.isRecycled()) {
                preBitmap.recycle();
                preBitmap = null;
            }
        }

        @Override
        public void onFrameCapture(IntBuffer intBuffer, ByteBuffer rgbPixels, int w, int h, boolean isOpen) {
            long t1 = System.nanoTime();
            // With a null int buffer, the frame comes as RGB bytes and is converted natively.
            // Otherwise the ints are copied into a reusable bitmap and flipped through matrix into
            // a new bitmap.
            if (intBuffer == null) {
                ImageStruct imageStruct = new ImageStruct();
                NDKLoader.rgbPixel2Bitmap(rgbPixels.array(), w, h, -1, imageStruct);
                Log.d(TAG, "onFrameCapture:1 " + destBitmap);
                if (destBitmap != null) {
                    Log.d(TAG, "onFrameCapture:2 " + destBitmap.isRecycled());
                }
                destBitmap = Bitmap.createBitmap(imageStruct.width, imageStruct.height, Bitmap.Config.ARGB_8888);
                destBitmap.copyPixelsFromBuffer(IntBuffer.wrap(imageStruct.image));
            } else {
                if (preBitmap == null || (bitmapWidth != w && bitmapHeight != h)) {
                    preBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bitmapWidth = w;
                    bitmapHeight = h;
                }

                preBitmap.copyPixelsFromBuffer(IntBuffer.wrap(intBuffer.array()));
                destBitmap = Bitmap.createBitmap(preBitmap, 0, 0, w, h, matrix, true);
            }

            if (isTakingPicture) {
                lightPictureQueue.add(destBitmap);
            } else {
                try {
                    File file = new File(CameraUtils.getInstance().getCurrentPath());
                    if (lightPaintingStrength == 1.0f) {
                        GPUImageFilter gpuImageFilter = new GPUImageFilter();
                        gpuImageFilter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilter(FilterType.NONE, gpuImageFilter);
                    } else {
                        ContrastFilter contrastFilter = new ContrastFilter(lightPaintingStrength);
                        contrastFilter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilter(FilterType.NONE, contrastFilter);
                    }

                    new LightPaintThread(file, field_nightScene_rotation, destBitmap).start();
                } catch (Exception ex) {
                    Log.e(TAG, "takeLightPainting: saveImage Exception");
                    ex.printStackTrace();
                } finally {
                    if (myCaptureListner != null) {
                        myCaptureListner.clearListener();
                        myCaptureListner = null;
                    }
                    myGLSurfaceView.getCameraRender().setStopLightPaint(true);
                    myGLSurfaceView.getCameraRender().setCaptureListner(null);
                }
            }
        }
    }

    /**
     * Busy loop that installs each queued frame as the overlay of an add-blend filter, with
     * contrast added when the strength is not 1.0. After each frame it removes that frame from the
     * queue. It exits once painting has stopped, then cancels the refresh timer.
     */
    private class MyLightPaintRunnable implements Runnable {

        private MyGLSurfaceView myGLSurfaceView;

        public MyLightPaintRunnable(MyGLSurfaceView myGLSurfaceView) {
            this.myGLSurfaceView = myGLSurfaceView;
        }

        @Override
        public void run() {
            while (true) {
                if (lightPictureQueue != null && lightPictureQueue.size() >= 1) {
                    Bitmap bitmap = lightPictureQueue.get(0);
                    if (lightPaintingStrength == 1.0f) {
                        GPUImageAddBlendFilter gpuImageAddBlendFilter = new GPUImageAddBlendFilter();
                        gpuImageAddBlendFilter.setBitmap(bitmap);
                        gpuImageAddBlendFilter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilter(FilterType.LIGHT_PAINTING, gpuImageAddBlendFilter);
                    } else {
                        AddBlendWithContrastFilter addBlendWithContrastFilter = new AddBlendWithContrastFilter(lightPaintingStrength);
                        addBlendWithContrastFilter.setBitmap(bitmap);
                        addBlendWithContrastFilter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilter(FilterType.ADDBLENDWITHCONTRAST, addBlendWithContrastFilter);
                    }
                    Log.d(TAG, "takeLightPainting run: lightPictureQueue.size() = " + lightPictureQueue.size());
                    lightPictureQueue.remove(0);

                    if (!isTakingPicture) {
                        myGLSurfaceView.getCameraRender().setStopLightPaint(true);
                        break;
                    }
                } else {
                    if (!isTakingPicture) {
                        myGLSurfaceView.getCameraRender().setStopLightPaint(false);
                        break;
                    }
                }
            }
            if (lightTimer != null) {
                lightTimer.cancel();
                lightTimer = null;
            }
        }
    }


    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Touch-to-focus for both camera APIs. With Camera2 it refuses while the camera is
     * unconfigured, during a capture (unless forced) or during a time-lapse recording. It skips
     * starting a new scan while one is already tracked, and it resets focusTime so the 2 s timeout
     * starts from the new request.
     */
    public void setFocusAndMeteringArea(final ControlView controlView, float x, float y, final boolean forceFocus) {
        if (CameraUtils.getInstance().isUseCamera2()) {
            if (!M2Camera2.getInstance().isCameraConfig()) {
                Log.e(TAG, "setFocusAndMeteringArea: M2Camera2.getInstance().isCameraConfig() = false");
                return;
            }

            if (isTakingPicture && !forceFocus) {
                Log.e(TAG, "setFocusAndMeteringArea: isTakingPicture = true");
                return;
            }

            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue
                    == BottomMenuVideoUtils.is_Recordering_Statu
                    && (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay
                    || AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay)) {
                Log.e(TAG, "setFocusAndMeteringArea: currentRecorderStatue = is_Recordering_Statu");
                return;
            }

            if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
                Log.e(TAG, "setFocusAndMeteringArea: currentModelID = m2_slow_motion");
            }

            int focuMode = AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode();
            int cameraId = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
            boolean isSupportFocus;
            // Camera id 1 is treated as the front camera, which has its own focus-support flag.
            if (cameraId == 1) { // 1 为前置摄像头
                isSupportFocus = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFrontFocus();
            } else {
                isSupportFocus = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportBackFocus();
            }

            if (isSupportFocus && focuMode != CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                if (!autoFocus) {
                    if (!M2Camera2.getInstance().focusOnTouch(x, y, controlView.getWidth(), controlView.getHeight(), new CameraAutoFocusCallBack(controlView))) {
                        return;
                    }
                }
                controlView.setStart_focus_time(System.currentTimeMillis(), true);
                pictureHandler.removeMessages(MSG_CONTINUE_FOCUS_RESET);
            }
            focusTime = -1;
        } else {
            if (!M2Camera.getInstance().isCameraConfig()) {
                Log.e(TAG, "setFocusAndMeteringArea: M2Camera.getInstance().isCameraConfig() = false");
                return;
            }

            boolean isSupportFocus = AtomAcount.getInstance().userInfo.LcameraParameters.isSupportFocus();
            String focuMode = AtomAcount.getInstance().userInfo.LcameraParameters.getFocuMode();

            // The legacy API cannot focus in infinity or fixed mode, so the touch is ignored
            // there. If the area request fails, the focus indicator is cleared.
            if (!isSupportFocus || focuMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) || focuMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                return;
            }
            controlView.setStart_focus_time(System.currentTimeMillis(), true);
            pictureHandler.removeMessages(MSG_CONTINUE_FOCUS_RESET);
            if (!M2Camera.getInstance().setFocusAndMeteringArea(getAreas(controlView.getWidth(), controlView.getHeight(), x, y), new CameraAutoFocusCallBack(controlView))) {
                controlView.setStart_focus_time(0, true);
                controlView.clearFocusRect();
            }
        }
    }

    /**
     * Handles focus results for both APIs. For Camera2, success reaches the else branch only after
     * a scan was seen, because autoFocus is set on ACTIVE_SCAN or INACTIVE. A FOCUSED_LOCKED
     * result arriving before any scan falls through with no action.
     */
    private class CameraAutoFocusCallBack extends CameraCaptureSession.CaptureCallback implements Camera.AutoFocusCallback {

        private ControlView myControlView;

        public CameraAutoFocusCallBack(ControlView controlView) {
            this.myControlView = controlView;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "onAutoFocus: success : " + success);
            myControlView.setStart_focus_time(0, true);
            myControlView.clearFocusRect();
            M2Camera.getInstance().setCameraConfig(true);
            M2Camera.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            pictureHandler.sendEmptyMessageDelayed(MSG_CONTINUE_FOCUS_RESET, 3000);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Integer af_state = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer ae_state = result.get(CaptureResult.CONTROL_AE_STATE);
            Log.d(TAG, "onCaptureCompleted:222 " + af_state + " , " + autoFocus);

            if (af_state != null && (!autoFocus || af_state != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)) {
                // On failure during a focus sequence, the index is decremented so that
                // takeMoveFocus, which increments it, retries the same shot.
                if (af_state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    myControlView.setStart_focus_time(0, true);
                    myControlView.clearFocusRect();
                    autoFocus = false;
                    if (isTakingPicture) {
                        focusIndexs--;
                        M2Camera2.getInstance().setCameraConfig(true);
                        takeMoveFocus(null);
                    } else {
                        M2Camera2.getInstance().unlockFocus(false);
                        M2Camera2.getInstance().setCameraConfig(true);
                    }
                } else if (af_state == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || af_state == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    // 对焦超过 2s 仍未完成则按失败处理
                    if (focusTime == -1) {
                        focusTime = System.currentTimeMillis();
                    }
                    // A scan still running 2000 ms after it was first seen is handled like a
                    // failed focus.
                    if (System.currentTimeMillis() - focusTime > 2000) {
                        myControlView.setStart_focus_time(0, true);
                        myControlView.clearFocusRect();
                        autoFocus = false;
                        if (isTakingPicture) {
                            focusIndexs--;
                            M2Camera2.getInstance().setCameraConfig(true);
                            takeMoveFocus(null);
                        } else {
                            M2Camera2.getInstance().unlockFocus(false);
                            M2Camera2.getInstance().setCameraConfig(true);
                        }
                    } else {
                        autoFocus = true;
                    }
                }
            } else {
                // Focus succeeded: during a sequence the current index is handed to
                // handlerTakeMoveFocus, otherwise focus is unlocked. Either way, continuous focus
                // is restored after 3 s.
                myControlView.setStart_focus_time(0, true);
                myControlView.clearFocusRect();
                autoFocus = false;
                if (isTakingPicture) {
                    M2Camera2.getInstance().setCameraConfig(true);
                    CameraUtils.getInstance().handlerTakeMoveFocus(focusIndexs);
                } else {
                    M2Camera2.getInstance().unlockFocus(false);
                    M2Camera2.getInstance().setCameraConfig(true);
                }
                pictureHandler.sendEmptyMessageDelayed(MSG_CONTINUE_FOCUS_RESET, 3000);
            }

        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.d(TAG, "onCaptureFailed: -------------------- ");
            if (M2Camera2.getInstance().isCameraConfig()) {
                M2Camera2.getInstance().setCameraConfig(false);
            }
            myControlView.setStart_focus_time(0, false);
            myControlView.clearFocusRect();
            M2Camera2.getInstance().captureFailed(failure.getReason());
        }
    }


    /**
     * Maps a view touch into the legacy focus space of −1000 to 1000. It builds a camera-to-view
     * matrix (front-camera mirror, display rotation, scale by view/2000, shift to the view centre)
     * and inverts it. On a 1080×1920 view with rotation 0, a centre touch maps to (0, 0) and gives
     * the box −50..50. A touch at (0, 0) maps to −1000, so the box is clamped to −1000..−900.
     */
    public ArrayList<M2Camera.Area> getAreas(int viewWidth, int viewHeight, float touchX, float touchY) {
        camera_to_preview_matrix.reset();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId(), info);
        // need to take into account any mirroring of the preview
        boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        int cameraId = AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId();
        camera_to_preview_matrix.setScale(1, mirror ? -1 : 1);
        camera_to_preview_matrix.postRotate(M2Camera.getInstance().getCameraDisplayRotation(cameraId));
        camera_to_preview_matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        camera_to_preview_matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        Matrix matrix = new Matrix();
        camera_to_preview_matrix.invert(matrix);
        float[] pts = new float[2];
        pts[0] = touchX;
        pts[1] = touchY;
        matrix.mapPoints(pts);
        float x = pts[0];
        float y = pts[1];
        Log.d(TAG, "x, y: " + touchX + ", " + touchY);
        Log.d(TAG, "focus x, y: " + x + ", " + y);
        Rect focus_rect = new Rect();
        focus_rect.left = (int) x - 50;
        focus_rect.right = (int) x + 50;
        focus_rect.top = (int) y - 50;
        focus_rect.bottom = (int) y + 50;
        if (focus_rect.left < -1000) {
            focus_rect.left = -1000;
            focus_rect.right = focus_rect.left + 100;
        } else if (focus_rect.right > 1000) {
            focus_rect.right = 1000;
            focus_rect.left = focus_rect.right - 100;
        }
        if (focus_rect.top < -1000) {
            focus_rect.top = -1000;
            focus_rect.bottom = focus_rect.top + 100;
        } else if (focus_rect.bottom > 1000) {
            focus_rect.bottom = 1000;
            focus_rect.top = focus_rect.bottom - 100;
        }
        ArrayList<M2Camera.Area> area_list = new ArrayList<>();
        area_list.add(new M2Camera.Area(focus_rect, 1000));
        return area_list;
    }


    /**
     * onTake fires at each focus shot. onComposedStart and onComposedEnd bracket post-processing.
     * onCompleted fires when a sequence is torn down.
     */
    public interface OnTakePictureListener {
        void onTake();

        void onComposedStart();

        void onComposedEnd();

        void onCompleted();
    }

    /**
     * Chooses a preview size. Zero surface sizes fall back to 720×1280. Type 0 returns the first
     * 4:3 size that fits. Other types match the aspect ratio of the current picture or video size,
     * rounded to one decimal: 4000×3000 gives 1.3 and 1920×1080 gives 1.8. With no usable size the
     * ratio is 1.78.
     */
    public CameraSize getChangeSize(int surfaceViewWidth, int surfaceViewHeight, int type) {
        // type = 0 表示 4 / 3
        Log.d(TAG, "getChangeSize: " + surfaceViewWidth + " , " + surfaceViewHeight);

        if (surfaceViewWidth == 0 || surfaceViewHeight == 0) {
            Log.e(TAG, "getChangeSize: screenWidth == 0 || screenHeight == 0");
            surfaceViewWidth = 720;
            surfaceViewHeight = 1280;
        }
        List<CameraSize> previewSizeList = null;
        if (CameraUtils.getInstance().isUseCamera2()) {
            previewSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSizes();

        } else {
            previewSizeList = AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSizes();
        }

        if (type == 0) { //4:3 的情况
            CameraSize previewSize = get4_3PreviewSize(previewSizeList, surfaceViewWidth, surfaceViewHeight);
            if (previewSize != null) {
                return previewSize;
            }
        }
        CameraSize currentPictureSize = null;
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            currentPictureSize = BottomMenuVideoUtils.getInstance().getVideoSize();
        } else {
            currentPictureSize = BottomMenuPictureUtils.getInstance().getPictureSize();
        }

        if (currentPictureSize.getWidth() != 0 && currentPictureSize.getHeight() != 0) {
            BigDecimal bigDecimal = new BigDecimal((float) currentPictureSize.getWidth() / (float) currentPictureSize.getHeight());
            return getOptimalPreviewSize(previewSizeList, bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
        return getOptimalPreviewSize(previewSizeList, 1.78);
    }


    //获取4:3比例的size
    private CameraSize get4_3PreviewSize(List<CameraSize> previewSizeList, int surfaceWidth, int surfaceHeight) {
        if (previewSizeList == null) {
            return null;
        }
        for (CameraSize cameraSize : previewSizeList) {
            // Preview sizes are landscape and the surface is portrait, so width is checked against
            // height. The 4:3 test is exact: 1440×1080 passes because 1440 × 3 = 1080 × 4. If no
            // size matches, the last size in the list is returned.
            if (cameraSize.width <= surfaceHeight && cameraSize.height <= surfaceWidth && cameraSize.width * 3 == cameraSize.height * 4) {
                return cameraSize;
            }
        }
        if (previewSizeList.size() > 0) {
            return previewSizeList.get(previewSizeList.size() - 1);
        }
        return null;
    }

    /**
     * Keeps sizes whose ratio is within 0.05 of the target and picks the one whose height is
     * closest to the shorter display side. On a 2340×1080 display with target 1.8, 1920×1080
     * (ratio 1.78) matches with a height difference of 0. If none match, it falls back to the
     * closest ratio no larger than the display.
     */
    private CameraSize getOptimalPreviewSize(List<CameraSize> sizes, double targetRatio) {
        Log.d(TAG, "getOptimalPreviewSize()");
        if (sizes == null) return null;
        CameraSize optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Point display_size = new Point();
        BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(display_size);
        if (display_size.x < display_size.y) { // 统一成横屏尺寸
            int temp = display_size.x;
            display_size.x = display_size.y;
            display_size.y = temp;
        }
        Log.d(TAG, "display_size: " + display_size.x + " x " + display_size.y);
        int targetHeight = Math.min(display_size.y, display_size.x); // convert to landscape
        if (targetHeight <= 0) {
            targetHeight = display_size.y;
        }
        for (CameraSize size : sizes) {
            Log.d(TAG, "    supported preview size: " + size.width + ", " + size.height);
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.05) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Log.d(TAG, "no preview size matches the aspect ratio");
            optimalSize = getClosestSize(sizes, targetRatio, new CameraSize(display_size.x, display_size.y, null));
        }
        return optimalSize;
    }


    /**
     * Picks the closest aspect ratio among sizes within max_size. If every size is too large, the
     * last size in the list is returned. The result is null only for an empty list.
     */
    private static CameraSize getClosestSize(List<CameraSize> sizes, double targetRatio, CameraSize max_size) {
        Log.d(TAG, "getClosestSize()");
        CameraSize optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (CameraSize size : sizes) {
            double ratio = (double) size.width / size.height;
            if (max_size != null && (size.width > max_size.width || size.height > max_size.height)) continue;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }
        if (optimalSize == null && sizes.size() > 0) {
            optimalSize = sizes.get(sizes.size() - 1);
        }
        return optimalSize;
    }


    /**
     * Reused by getAreas, which resets it before each call.
     */
    private Matrix camera_to_preview_matrix = new Matrix();

    /**
     * Entry point for the shutter. It records the surface, clears the abnormal-destroy flag and
     * stores the pixel-reader rotation, then dispatches on the current mode. Panorama and grid
     * modes are handed off by broadcast.
     */
    public void start(final MyGLSurfaceView myGLSurfaceView, final ControlView controlView, final Context context) {
        int currentModelID = AppControlModel.getInstance().currentModelID;
        mGLSurfaceView = myGLSurfaceView;
        isAbnormalDestroy = false;
        AtomAcount.getInstance().userInfo.HcameraParameter.pixelReaderRotation = CameraUtils.getInstance().getCameraRotation();
        if (currentModelID == R.string.m2_ordinary_photo) {
            takePicture(context); //普通拍照
            isTakingPicture = false;
        } else if (currentModelID == R.string.m2_light_painting) { // 光绘
            takeLightPainting(myGLSurfaceView, context);
        } else if (currentModelID == R.string.m2_light_field) {
            takeMoveFocus(controlView); //合成大师
        } else if (currentModelID == R.string.m2_night_exposure) {
            takeNightScenePicture(controlView); //夜景
        } else if (currentModelID == R.string.m2_analog_panoramic) { // 模拟全景
            context.sendBroadcast(new Intent("activity_note_start_analog_panoramic"));
        } else if (currentModelID == R.string.m2_sudoku) {
            context.sendBroadcast(new Intent("activity_note_start_sudoku"));
        }
    }


    /**
     * The shutter animation is shown by default but hidden in the three multi-shot modes. Those
     * modes call takeShowShutter themselves when they finish.
     */
    public void changePictureMode(int currentModeId) {
        Log.d(TAG, "changePictureMode: selectedId = " + currentModeId);
        CameraUtils.getInstance().setTakeSudokuPicture(false);
        M2Camera2.getInstance().setShowShutter(true);
        if (currentModeId == R.string.m2_light_painting) { // 光绘
            M2Camera2.getInstance().setShowShutter(false);
        } else if (currentModeId == R.string.m2_light_field) { //合成大师
            M2Camera2.getInstance().setShowShutter(false);
        } else if (currentModeId == R.string.m2_night_exposure) { //夜景
            M2Camera2.getInstance().setShowShutter(false);
        }
    }

    /**
     * Quality 0, 1 and 2 or more select list entries 0, 1 and 2. With fewer than three sizes, the
     * first size is used, or 1280×720 when the list is empty.
     */
    public CameraSize getPictureSizeFromQuality() {
        int qualityIndex = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();
        ArrayList<CameraSize> list = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes();
        if (list.size() < 3) {
            Log.e(TAG, "getPictureSizeFromQuality: list.size() < 3...list.size() = " + list.size());
            if (list.size() < 1) {
                return new CameraSize(1280, 720, null);
            }
            return list.get(0);
        } else {
            return qualityIndex == 0 ? list.get(0) : qualityIndex == 1 ? list.get(1) : list.get(2);
        }
    }


    public void changeFocusPicture(ImageView imageView, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                setImageView(imageView, downX, downY);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                setImageView(imageView, event.getX(), event.getY());
                break;
        }
    }

    private float downX = 0f;
    private float downY = 0f;

    /**
     * Maps a touch to the three-column scrub grid with lightFieldCount / 3 rows. On a 1080×1920
     * screen with 6 shots, y = 1000 selects row 1 and x = 800 (above 720) selects column 2, so
     * bitmap 5 is shown. A y lying exactly on a row boundary stays in row 0. Repeating the same
     * position is skipped.
     */
    public void setImageView(ImageView imageView, float x, float y) {
        int hIndex = 0;
        int totalStep = screenSize.getHeight() / (lightFieldCount / 3);
        for (int i = 0; i < lightFieldCount / 3; i++) {
            if (y > totalStep * i && y < (totalStep * (i + 1))) {
                hIndex = i;
                break;
            }
        }

        int wIndex = 0;
        totalStep = screenSize.getWidth() / 3;
        if (x > totalStep * 2) {
            wIndex = 2;
        } else if (x < totalStep) {
            wIndex = 0;
        } else {
            wIndex = 1;
        }
        if (bitmapPosition == hIndex * 3 + wIndex) {
            return;
        }
        bitmapPosition = hIndex * 3 + wIndex;

        imageView.setImageBitmap(focusPicture.get(bitmapPosition));
    }


    public void addFocusPictureVector(Bitmap bitmap) {
        if (focusPicture == null) {
            Log.e(TAG, "addFocusPictureVector: focusPicture = null");
            return;
        }
        focusPicture.add(bitmap);
    }

    public void clearPictureVector() {
        if (focusPicture == null) {
            Log.e(TAG, "clearPictureVector: focusPicture = null");
            return;
        }

        focusPicture.clear();
    }

    /**
     * Saves the selected focus bitmap on a background thread, using path type 1 and quality 100 −
     * setting × 20. It then recycles that bitmap and clears the vector. With no valid selection
     * the vector is left unchanged.
     */
    public void clearAndSaveFocusPictureVector(final Context context) {
        if (focusPicture == null) {
            Log.e(TAG, "clearAndSaveFocusPictureVector: focusPicture = null");
            return;
        }

        if (focusPicture.size() < 1) {
            Log.e(TAG, "clearAndSaveFocusPictureVector: focusPicture.size < 1");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmapPosition != -1 && bitmapPosition < focusPicture.size()) {
                    CameraUtils.getInstance().saveMediaPath(false, 1, context);
                    int picturQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();
                    File file = new File(CameraUtils.getInstance().getCurrentPath());
                    String path = file.getAbsolutePath();
                    OutputStream os = null;
                    Bitmap bitmap = focusPicture.get(bitmapPosition);
                    try {
                        if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                            os = new FileOutputStream(file);
                        } else {
                            Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                            if (uri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                                os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                            }
                        }
                        if (os != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - picturQuality * 20, os);
                            CameraUtils.getInstance().setShowSaveToast(true);
                            CameraUtils.getInstance().saveMedia(path, true);
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        bitmap.recycle();
                    }

                    focusPicture.clear();
                    bitmapPosition = -1;
                }
            }
        }).start();

    }


    /**
     * Main-thread state machine for the capture modes. Callbacks from camera and render threads
     * post messages here, so camera commands and teardown run on the handler's looper.
     */
    private class PictureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SAVE_LIGHT_FIELD_FOCAL:
                    CameraUtils.getInstance().showToast(BrilevexApp.getCurrentActivity(), BrilevexApp.getCurrentActivity().getString(R.string.m2_compound_complete));
                    break;
                case MSG_NIGHT_SCENE_TAKE_PICTURE:
                    boolean isAddCount = (boolean) msg.obj;
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_TAKE_PICTURE : isAddCount = " + isAddCount + " , " + nightScenePictureCount);

                    int exposureTimeListIndex = msg.arg2;
                    if (M2Camera2.getInstance().getCurrentExposureTime() == null) {
                        CameraUtils.getInstance().takeNightScene(temporaryPath, nightScenePictureCount, true);
                    } else {
                        CameraUtils.getInstance().takeNightScene(temporaryPath, nightScenePictureCount, false);
                    }
                    // The count is incremented after the capture is issued, so the frame name
                    // passed to takeNightScene uses the index from before the increment.
                    if (isAddCount) {
                        nightScenePictureCount++;
                    }
                    break;
                case MSG_NIGHT_SCENE_TAKE_JPEG:
                    takeExposureJPGPicture();
                    break;
                case MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM:
                    // Unlocks focus and restores mode-specific settings before the shared
                    // teardown: the night mode returns to maximum ISO and night exposure, and the
                    // focus mode returns to auto ISO or to the user's stored ISO and exposure.
                    boolean isComplete = (boolean) msg.obj;

                    //将设备的相机参数恢复默认
                    M2Camera2.getInstance().unlockFocus(true);
                    if (AppControlModel.getInstance().currentModelID == R.string.m2_light_painting) {
                        if (temporaryControlView != null && temporaryControlView.getCameraRender() != null) {
                            GPUImageFilter gpuImageFilter = new GPUImageFilter();
                            gpuImageFilter.setRotation(90);
                            temporaryControlView.getCameraRender().addFilter(FilterType.NONE, gpuImageFilter);
                        }
                    } else if (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
                        int isoValue = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue();
                        long exposureTime = AtomAcount.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
                        AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
                        M2Camera2.getInstance().setISOMode(isoValue, false, true);
                    } else if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field) {
                        if (AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso) {
                            if (!AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                                int isoValue = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                                M2Camera2.getInstance().setISOMode(isoValue, true, true);
                            }
                        } else {
                            int ordinaryIso = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIso;
                            long ordinaryExposureTime = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryExposureTime;
                            AtomAcount.getInstance().userInfo.camera2Parameters.setExposure_time(ordinaryExposureTime);
                            M2Camera2.getInstance().setISOMode(ordinaryIso, false, true);
                        }
                    }
                    closeOutputStream();
                    break;
                case MSG_CHANGE_SURFACEVIEW:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    int type = msg.arg1;
                    if (bitmap != null && mGLSurfaceView != null) {
                        // Type 1 overlays the bitmap on the live preview, with a shader that
                        // averages each channel of the two images. Other types restore a plain
                        // pass-through filter.
                        if (type == 1) {
                            GPUImageAddBlendFilter gpuImageAddBlendFilter = new GPUImageAddBlendFilter("#extension GL_OES_EGL_image_external : require\n varying highp vec2 textureCoordinate;\n varying highp vec2 textureCoordinate2;\n\n uniform samplerExternalOES inputImageTexture;\n uniform sampler2D inputImageTexture2;\n \n void main()\n {\n   lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n   lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n\n   mediump float r = (overlay.r + base.r)/2.0;\n\n   mediump float g = (overlay.g + base.g)/2.0;\n\n   mediump float b = (overlay.b + base.b)/2.0;\n   mediump float a = (overlay.a + base.a)/2.0 ;\n   \n   gl_FragColor = vec4(r, g, b, a);\n }");
                            gpuImageAddBlendFilter.setBitmap(bitmap);
                            gpuImageAddBlendFilter.setRotation(90);
                            mGLSurfaceView.getCameraRender().addFilter(FilterType.LIGHT_PAINTING, gpuImageAddBlendFilter);
                        } else {
                            GPUImageFilter gpuImageFilter = new GPUImageFilter();
                            gpuImageFilter.setRotation(90);
                            mGLSurfaceView.getCameraRender().addFilter(FilterType.NONE, gpuImageFilter);
                        }
                    }
                    break;
                case MSG_FIELD_TAKE_PICTURE: {
                    // true locks focus and captures. false captures at focus_distance, which the
                    // timeout also uses as its fallback.
                    boolean ispdaf = (boolean) msg.obj;
                    if (ispdaf) {
                        M2Camera2.getInstance().lockFocus();
                    } else {
                        M2Camera2.getInstance().takePicture(3, false, focus_distance);
                    }
                }
                break;
                case MSG_FIELD_TIME_OUT:
                    pictureHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                    break;
                case MSG_CONTINUE_FOCUS_RESET:
                    continuousFocusReset();
                    break;
            }
        }
    }

    /**
     * Runs 3 s after a touch focus ends, returning the camera to its continuous focus behaviour.
     */
    private void continuousFocusReset() {
        if (CameraUtils.getInstance().isUseCamera2()) {
            M2Camera2.getInstance().cancelAutoFocus();
        } else {
            M2Camera.getInstance().cancelAutoFocus();
        }

    }


    /**
     * Stores the current path up to and including its last hyphen, for example /x/pic-a-3.jpg
     * becomes /x/pic-a-. An existing record is never overwritten, and paths without a hyphen are
     * ignored. Passing false clears it.
     */
    private void saveAbnormalFieldPath(boolean isSave) {
        Log.d(TAG, "saveAbnormalFieldPath: isSave = " + isSave);
        if (isSave) {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath != null) {
                return;
            }
            String tempPath = CameraUtils.getInstance().getCurrentPath();
            int index = tempPath.lastIndexOf("-");
            if (index == -1) {
                return;
            }
            String path = tempPath.substring(0, index + 1);
            Log.d(TAG, "saveAbnormalFieldPath: " + tempPath + " , " + path);
            AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath = path;
        } else {
            AtomAcount.getInstance().userInfo.HcameraParameter.abnormalfieldPath = null;
        }
    }


    /**
     * Cancels the light-painting timer and flags an abnormal destroy if a capture or re-render is
     * still running. It drops all pending handler messages. For an unfinished focus sequence it
     * jumps the index to the count so that takeMoveFocusContinue posts the normal teardown
     * afterwards.
     */
    public void destroy() {
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }

        if (isTakingPicture) {
            isAbnormalDestroy = true;
        } else {
            if (startRotate) {
                isAbnormalDestroy = true;
            } else {
                isAbnormalDestroy = false;
            }
        }

        if (pictureHandler != null) {
            pictureHandler.removeCallbacksAndMessages(null);
        }

        if (isTakingPicture) {
            if (AppControlModel.getInstance().currentModelID == R.string.m2_light_field) {
                focusIndexs = AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount;
                takeMoveFocusContinue();
            }
        }

    }

}
