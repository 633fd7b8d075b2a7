/*
 * Extends CameraHelper into one shared camera object that previews into a TextureView, captures
 * still frames and records video. Once setOnCameraListener has supplied the view, preview frames
 * reach one of two PreviewCallbacks: one writes a single NV21 frame as a JPEG, the other converts
 * frames for EncoderHelper. Timelapse unlocks the camera and records through RecorderHelper.
 * CameraProfile holds the chosen camera, the size and the timelapse value, and changes to it are
 * stored through M1Account. Expected order: open(profile), startPreview or toggle to fill
 * cameraModel, then setSufaceSize, then capture or recording.
 */
package com.brilevex.common.helper.m1;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.brilevex.common.Common;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraProfile;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.YuvUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FunctionCamera extends CameraHelper {
    private EncoderHelper encoderHelper;
    private OnCameraListener onCameraListener;
    private SurfaceTexture cameraSuface;
    private TextureView cameraView;
    private CameraProfile cameraProfile;
    private RecorderHelper recorderHelper;
    /**
     * createCamera replaces this static each time; getInstance returns null until createCamera has
     * run.
     */
    public static FunctionCamera functionCamera;

    /**
     * Both focus callbacks only log the result.
     */
    public Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.i(TAG, "onAutoFocus=" + success);
        }
    };

    public Camera.AutoFocusMoveCallback autoFocusMoveListener = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            Logger.i(TAG, "onAutoFocusMoving=" + start);
        }
    };

    public static abstract class OnCameraListener {
        public abstract void onOpen(byte recordMode);

        public abstract void onOpen(CameraSize cameraSize);

        public abstract void onCapture(String path);

    }

    /**
     * Builds a new instance on every call and makes it the shared one.
     */
    public static FunctionCamera createCamera(Context context) {
        functionCamera = new FunctionCamera(context);
        return functionCamera;
    }

    public static FunctionCamera getInstance() {
        return functionCamera;
    }

    private FunctionCamera(Context context) {
        super(context);
        this.encoderHelper = EncoderHelper.createHelper();
    }

    /**
     * Caches the view's SurfaceTexture now, so the view's texture must already exist when this is
     * called.
     */
    public void setOnCameraListener(TextureView cameraView, OnCameraListener onCameraListener) {
        this.onCameraListener = onCameraListener;
        this.cameraView = cameraView;
        this.cameraSuface = cameraView.getSurfaceTexture();
    }

    /**
     * Uses the cameraProfile stored by open(CameraProfile), so that overload has to run first.
     */
    public void open(CameraSize cameraSize) {
        super.open(cameraProfile.cameraID);
        if (onCameraListener != null) {
            onCameraListener.onOpen(cameraSize);
        }
    }

    public void open(CameraProfile cameraProfile) {
        this.cameraProfile = cameraProfile;
        super.open(cameraProfile.cameraID);
        if (onCameraListener != null) {
            onCameraListener.onOpen(cameraProfile.recordMode);
        }
    }

    /**
     * 打开或切换另一个相机
     */
    public void toggle(CameraProfile cameraProfile) {
        // Swaps between back and front by comparing numeric ids, changing the caller's profile in
        // place.
        if (cameraProfile.cameraID.id == CameraID.BACK.id) {
            cameraProfile.cameraID = CameraID.FRONT;
        } else {
            cameraProfile.cameraID = CameraID.BACK;
        }

        super.open(cameraProfile.cameraID);
        // Rebuilds the model for the new camera and reads its parameters, because the size lists
        // differ between cameras.
        createModel(cameraProfile.cameraID);
        cameraModel.parameters = camera.getParameters();
        packCameraModel();
        // Index 0 is the largest size that preview, video and MediaCodec all support, because
        // filterVideoSizes sorts largest first.
        CameraSize size = cameraModel.videoSizes.get(0);
        cameraProfile.width = size.getWidth();
        cameraProfile.height = size.getHeight();
        M1Account.getInstance().updataCameraProfile(cameraProfile);
        updataParameters();
        // This opens the camera once more, closing the one opened above, and notifies the listener
        // with recordMode.
        open(cameraProfile);

    }

    /**
     * 释放相机
     */
    @Override
    public void close() {
        super.close();
    }

    public void setPerviewSize() {
        setPerviewSize(cameraModel.videoSizes.get(0));
    }

    @Override
    public void setPerviewSize(CameraSize perviewSize) {
        super.setPerviewSize(perviewSize);
    }

    public void setSufaceSize() {
        // Reuses the size saved in the account profile when both sides are positive; otherwise it
        // falls back to the largest supported video size.
        int oldWidth = M1Account.getInstance().userInfo.cameraProfile.width;
        int oldHeight = M1Account.getInstance().userInfo.cameraProfile.height;
        CameraSize cameraSize;
        if (oldWidth > 0 && oldHeight > 0) {
            cameraSize = new CameraSize(oldWidth, oldHeight);
        } else {
            cameraSize = cameraModel.videoSizes.get(0);
        }
        setSufaceSize(cameraSize);
    }

    //Surface同步相机大小
    public void setSufaceSize(CameraSize cameraSize) {
        Logger.i(TAG, "setSufaceSize:" + cameraSize.toString());
        // Relies on cameraModel.parameters and pictureSizes already filled by startPreview or
        // toggle.
        setPerviewSize(cameraSize);
        // Matching the texture buffer to the camera size makes the frame size and the buffer size
        // agree before the view transform is worked out.
        cameraSuface.setDefaultBufferSize(cameraSize.width, cameraSize.height);
        // The profile dimensions are used later when JPEG capture decodes frames, so they must
        // match the preview size set here.
        cameraProfile.width = cameraSize.width;
        cameraProfile.height = cameraSize.height;
        modifyPreviewSize(cameraProfile, cameraView);
        try {
            camera.setPreviewTexture(cameraView.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // cameraSize gives the frame dimensions the record callback uses when converting formats.
        cameraModel.cameraSize = cameraSize;
        cameraModel.parameters.setPreviewFormat(ImageFormat.NV21);
        updataParameters();
    }

    public void startPreview() {
        super.start();
        // Reads parameters only after the preview has started, then repacks the model so all later
        // setters work on fresh parameters.
        createModel(cameraProfile.cameraID);
        cameraModel.parameters = camera.getParameters();
        packCameraModel();
        // Continuous-video focus and zero exposure compensation are set only on the back camera;
        // the closing push applies them along with any earlier edits.
        if (cameraProfile.cameraID.id == CameraID.BACK.id) {
            setAutoFocus();
            setExposure(0);
        }
        updataParameters();
    }

    public void stopPreview() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
    }

    public void onResume() {
        // Only recordMode 9 changes anything; it turns on encoder input again. Modes 7 and 8, and
        // any other value, leave the encoder as it is.
        switch (M1Account.getInstance().userInfo.cameraProfile.recordMode) {
            case 7:
                break;
            case 8:
                break;
            case 9:
                Logger.i(TAG, "恢复拍摄模式 普通");
                if (null == encoderHelper) {
                    break;
                }
                encoderHelper.isEncoder = true;

                break;
        }
    }

    public void onPause() {
        // Mirror of onResume: for mode 9 it clears isEncoder while leaving the encoder set up.
        switch (M1Account.getInstance().userInfo.cameraProfile.recordMode) {
            case 7:
                break;
            case 8:
                break;
            case 9:
                Logger.i(TAG, "暂停拍摄模式 普通");
                if (null == encoderHelper) {
                    break;
                }
                encoderHelper.isEncoder = false;
                break;
        }
    }


    private boolean isCapture = false;

    /**
     * 拍照
     */
    public void onCapture() {
        Logger.i(TAG, "onCapture");
        // Only installs the frame callback; no file is written until startCapture sets the flag.
        camera.setPreviewCallback(onCaptureListener);
    }

    public void startCapture() {
        Logger.i(TAG, "startCapture");
        // A second call while a capture is pending is ignored, so at most one frame is waiting to
        // be saved.
        if (isCapture) {
            return;
        }
        isCapture = true;
    }

    public void stopCapture() {
        camera.setPreviewCallback(null);
    }

    /**
     * Saves the next frame after startCapture and clears the flag in finally, so one call gives
     * one JPEG even when writing fails.
     */
    private Camera.PreviewCallback onCaptureListener = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!isCapture) {
                return;
            }
            Logger.i(TAG, "onCaptureListener");
            String imagePath = Common.Config.M1_PATH_PANORAMA_TAMP + AppUtils.getTimeStamp() + ".jpg";
            try {
                FileOutputStream outputStream = new FileOutputStream(new File(imagePath));
                // Decodes with the profile dimensions, so the frame has to be NV21 at exactly that
                // size, which setSufaceSize arranges.
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, cameraProfile.width, cameraProfile.height, null);
                yuvImage.compressToJpeg(new Rect(0, 0, cameraProfile.width, cameraProfile.height), 100, outputStream);
                if (onCameraListener != null) {
                    onCameraListener.onCapture(imagePath);
                }
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                isCapture = false;
            }
        }

    };

    /**
     * 视频开始
     */
    public void startRecording() {
        // Each recording goes to a new file named by the current time; the encoder is created and
        // started before frames can arrive from the callback.
        encoderHelper.create(Common.Config.M1_PATH_VIDEO + AppUtils.getTimeStamp("yyyy_MMdd_HH_mm_ss") + ".mp4", cameraProfile.width, cameraProfile.height, false);
        encoderHelper.isEncoder = true;
        encoderHelper.start();
        camera.setPreviewCallback(onRecordListener);
    }

    public void startRecording(int miniute) {
        // Same as the overload above, but passes a minute count on to the encoder.
        encoderHelper.create(Common.Config.M1_PATH_VIDEO + AppUtils.getTimeStamp("yyyy_MMdd_HH_mm_ss") + ".mp4", cameraProfile.width, cameraProfile.height, false, miniute);
        encoderHelper.isEncoder = true;
        encoderHelper.start();
        camera.setPreviewCallback(onRecordListener);
    }

    /**
     * 视频停止
     */
    public void stopRecording() {
        // Removing the callback first stops frames from being fed to the encoder while it stops.
        camera.setPreviewCallback(null);
        encoderHelper.stop();
    }

    private Camera.PreviewCallback onRecordListener = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Camera frames come in NV21, so they are converted to I420 for planar encoders or
            // NV12 for semi-planar ones. Any other format gets the raw bytes.
            if (encoderHelper.videoColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                byte[] yuv = new byte[data.length];
                YuvUtil.nv21ToI420(data, yuv, cameraModel.cameraSize.width, cameraModel.cameraSize.height);
                encoderHelper.onEncoderVideo(yuv);
            } else if (encoderHelper.videoColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                byte[] yuv = MediaUtil.NV21ToNV12(data, cameraModel.cameraSize.width, cameraModel.cameraSize.height);
                encoderHelper.onEncoderVideo(yuv);
            } else {
                encoderHelper.onEncoderVideo(data);
            }
        }

    };
    private boolean isTimelapse = false;

    public void startTimelapse(int type) {
        // Unlocking lets the MediaRecorder inside RecorderHelper use this camera; the recorder
        // draws its preview on a new Surface over the same texture.
        camera.unlock();
        isTimelapse = true;
        recorderHelper = RecorderHelper.createHelper(cameraModel, camera, new Surface(cameraSuface));
        recorderHelper.start(Common.Config.M1_PATH_VIDEO + AppUtils.getTimeStamp("yyyy_MMdd_HH_mm_ss") + ".mp4",
                cameraProfile.timelapse);
    }

    public void stopTimelapse() {
        isTimelapse = false;
        recorderHelper.stop();
        // Locks the camera again only after the recorder stops, giving control back to this app's
        // Camera object.
        camera.lock();
    }

    public void setAutoFocus() {
        // Only edits the parameters; startPreview's later updataParameters call applies it.
        String autoFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        cameraModel.parameters.setFocusMode(autoFocus);
    }


    public void setExposure(int exposurevalue) {
        // The legacy Parameters API accepts raw key strings; an unknown value may be rejected when
        // the camera applies it.
        cameraModel.parameters.set("exposure-compensation", exposurevalue);
        updataParameters();
    }

    public void setIso(String isoValue) {
        cameraModel.parameters.set("iso", isoValue);
        updataParameters();
    }

    public void setZoom(int zoomValue) {
        cameraModel.parameters.setZoom(zoomValue);
        updataParameters();
    }

    public void setWhiteBalance(String whiteBalanceValue) {
        cameraModel.parameters.set("whitebalance", whiteBalanceValue);
        updataParameters();
    }

    public void setFlash(boolean isOpen) {
        if (isOpen) {
            // Torch mode keeps the flash lit continuously instead of firing only at capture.
            cameraModel.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            cameraModel.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        updataParameters();
    }

    public void setTimelapse(float oid) {
        // Scales the input by ten, so 0.5 becomes 5.0, and saves the profile.
        cameraProfile.timelapse = oid * 10f * 1f;
        M1Account.getInstance().updataCameraProfile(cameraProfile);
    }

    /**
     * Stretches the TextureView along one axis so the camera image keeps its aspect ratio. Profile
     * width and height are compared against the view's height and width because the preview is
     * turned 90 degrees.
     */
    private static void modifyPreviewSize(CameraProfile cameraProfile, TextureView preViewSurfaceView) {
        Logger.i(TAG, "[Test]modifyPreviewSize:" + cameraProfile.toString());
        Size preViewSize = new Size(preViewSurfaceView.getWidth(), preViewSurfaceView.getHeight());
        Logger.i(TAG, "[Test]modifyPreviewSize:preViewSurfaceView.getWidth=" + preViewSize.getWidth() + ",preViewSurfaceView.getHeight()=" + preViewSize.getHeight());
        Matrix matrix = new Matrix();
        // Example: a view of 1080x1440 with a 1920x1080 profile gives (1080/1080)/(1920/1440) =
        // 0.75.
        float scaleRetio = (float) cameraProfile.height / preViewSize.getWidth() / ((float) cameraProfile.width / preViewSize.getHeight());
        Logger.i(TAG, "[Test]modifyPreviewSize:scale=" + scaleRetio);
        int scaleValue;
        if (scaleRetio > 1) {
            matrix.setScale(scaleRetio, 1);
            scaleValue = (int) (preViewSize.getWidth() * (scaleRetio - 1) / 2f);
            matrix.postTranslate(-scaleValue, 0);
        } else {
            // With 0.75 the inverse 1.333 stretches height to 1920, and the offset (1440 x 0.333 /
            // 2 = 240) shifts it up to center the crop.
            scaleRetio = 1 / scaleRetio;
            matrix.setScale(1, scaleRetio);
            scaleValue = (int) (preViewSize.getHeight() * (scaleRetio - 1) / 2f);
            matrix.postTranslate(0, -scaleValue);
        }
        Logger.i(TAG, "[Test]modifyPreviewSize:offset=" + scaleValue + ",-offset=" + (-scaleValue));
        preViewSurfaceView.setTransform(matrix);
    }
}
