/*
 * Wraps the deprecated android.hardware.Camera API in one lazily created shared object that opens
 * camera 0 or 1, sets the display orientation, applies parameters, runs the preview, focuses and
 * takes pictures. The flags isOpen, isPreview, isFocusing and isCameraConfig record where the
 * device is in that cycle. open or onSetup must run before the setters can reach the device,
 * although each onStartPreview overload calls open when isOpen is false. Most setters read the
 * current Parameters and apply a value only when it passes a support or range check, but they
 * record the value in the account's stored camera parameters either way. Listeners registered by
 * tag hear each change of the configured flag, and a taken picture goes to a bitmap callback, a
 * byte listener or a saver before the preview restarts.
 */
package com.brilevex.snoppaeditor.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class M2Camera {
    private static final String TAG = "M2CAMERA";
    /**
     * The single shared instance, created on the first call to getInstance and reused afterwards.
     */
    private static M2Camera m2Camera;
    private List<Camera.Size> cameraVideoSizes;
    /**
     * Replaced by setPreviewSize with the account's stored list of preview sizes before that list
     * is checked.
     */
    private List<CameraSize> cameraSizes = new ArrayList<>();

    /**
     * True between a successful startPreview and stopPreview, closeCamera or takePicture;
     * onStartPreview returns early while it is set.
     */
    private boolean isPreview = false;
    /**
     * Set once Camera.open returns a device and cleared only by closeCamera, so the onStartPreview
     * paths use it to decide whether to open first.
     */
    private boolean isOpen = false;
    /**
     * Set by autoFocus() before a focus request and cleared in its callback, by setFocusMode, by
     * setFocusAndMeteringArea and by closeCamera, so that only one autoFocus() request runs at a
     * time.
     */
    private boolean isFocusing = false;
    /**
     * False while a camera is being opened, reconfigured or released, and true once
     * configParameters has applied its parameters; every change is pushed to the registered config
     * listeners.
     */
    private boolean isCameraConfig = false;
    private OnSessionListener onSessionListener;
    private Camera mCamera;
    private Camera.Parameters parameters;
    /**
     * Guards setCameraDisplayOrientation, startFaceListener, autoFocus and closeCamera; the other
     * methods reach mCamera without holding it.
     */
    private final Object cameraLock = new Object();
    /**
     * In open, onSetup and configParameters a value of 0 selects camera 0 and any other value
     * selects camera 1.
     */
    private int camerId = 0;
    private Camera.CameraInfo currentInfo;
    private OnFrameListener onFrameListener;
    private GetBitmap getBitmap;
    private CompleteTakePhotoListener completeTakePhotoListener;
    private int previewFormat = ImageFormat.NV21;

    /**
     * Orders sizes by descending pixel area, because it returns rhs minus lhs: 1920x1080 (2073600)
     * sorts before 1280x720 (921600).
     */
    private Comparator<Camera.Size> myComparator = (lhs, rhs) -> {// 比较器
        int lhsArea = lhs.width * lhs.height;
        int rhsArea = rhs.width * rhs.height;
        return rhsArea - lhsArea;
    };
    /**
     * The degree value last passed to setDisplayOrientation, computed by
     * setCameraDisplayOrientation.
     */
    private int cameraDisplayOrientation = 0;

    public void setOnSessionListener(OnSessionListener onSessionListener) {
        this.onSessionListener = onSessionListener;
    }

    /**
     * The instance is checked once without the lock and again inside it, so concurrent first calls
     * create only one instance.
     */
    public static M2Camera getInstance() {
        if (m2Camera == null) {
            synchronized (M2Camera.class) {
                if (m2Camera == null) {
                    m2Camera = new M2Camera();
                }
            }
        }
        return m2Camera;
    }

    public Camera getmCamera() {
        return mCamera;
    }


    public int getCamerId() {
        return camerId;
    }

    public void setCamerId(int camerId) {
        this.camerId = camerId;
    }


    public boolean isOpen() {
        return isOpen;
    }

    public Camera.CameraInfo getCurrentInfo() {
        return currentInfo;
    }

    /**
     * Degrees that take() writes with Parameters.setRotation, which sets the rotation recorded for
     * the JPEG.
     */
    private int current_rotation;

    public int getCurrent_rotation() {
        return current_rotation;
    }

    public void setCurrent_rotation(int current_rotation) {
        this.current_rotation = current_rotation;
    }

    public boolean isCameraConfig() {
        return isCameraConfig;
    }

    /**
     * Notifies every registered listener in registration order, even when the value has not
     * changed.
     */
    public void setCameraConfig(boolean cameraConfig) {
        isCameraConfig = cameraConfig;
        for (CameraConfigInfo cameraConfigInfo : cameraConfigInfos) {
            if (cameraConfigInfo.getConfigListener() != null) {
                cameraConfigInfo.getConfigListener().onConfig(isCameraConfig);
            }
        }
    }

    /**
     * Exceptions are printed and swallowed, so callers find out about a failure only through
     * isOpen or getmCamera.
     */
    public void open() {
        try {

            // The device held now is released first, since Camera.open throws while that camera is
            // still held by another client.
            if (mCamera != null) {
                closeCamera();
            }
            // Tells listeners that the configuration is not ready yet; configParameters sets it
            // back to true once parameters are applied.
            setCameraConfig(false);
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras < 1) {
                Log.w(TAG, "open camera failed,camera num:" + numberOfCameras);
                return;
            }
            // Maps camerId onto camera 0 or 1; an older device can return null from Camera.open
            // when it has no back camera, which the next check handles.
            mCamera = Camera.open(camerId == 0 ? 0 : 1);
            if (mCamera == null) {
                Log.w(TAG, "open camera failed.");
                return;
            }
            isOpen = true;
            setCameraDisplayOrientation();
            configParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same order of steps as open, with the SurfaceTexture bound before orientation and parameters
     * are set; when an older camera exists, closeCamera sends the configured flag to false.
     */
    public void onSetup(SurfaceTexture surfaceTexture) {
        try {
            Log.d(TAG, "onSetup----------------: " + mCamera);
            if (mCamera != null) {
                closeCamera();
            }
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras < 1) {
                Log.w(TAG, "open camera failed,camera num:" + numberOfCameras);
                return;
            }
            mCamera = Camera.open(camerId == 0 ? 0 : 1);
            Log.d(TAG, "mCamera_2 = Camera.open");
            if (mCamera == null) {
                Log.w(TAG, "open camera failed.");
                return;
            }
            mCamera.setPreviewTexture(surfaceTexture);
            isOpen = true;
            setCameraDisplayOrientation();
            configParameters();
        } catch (Exception e) {
            Log.e(TAG, "set camera exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requires mCamera to be open. It reads the device parameters, passes them through
     * CameraParametersUtils, overrides the picture size with the stored one, applies the result
     * and then marks the camera as configured.
     */
    private void configParameters() {
        Log.e(TAG, "configParameters");

        //设置相机的参数
        parameters = mCamera.getParameters();
        Log.d(TAG, "configParameters: focumode   " + parameters.getFocusMode());
        parameters = CameraParametersUtils.getIntance().getParameters(parameters);
        // The stored picture size takes precedence over whatever CameraParametersUtils returned.
        parameters.setPictureSize(AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSize().width, AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSize().height);
        currentInfo = new Camera.CameraInfo();
        // currentInfo is filled with the same 0-or-1 mapping used to open the camera, so it
        // describes the device actually held.
        Camera.getCameraInfo(camerId == 0 ? 0 : 1, currentInfo);
        setParameters(parameters);
        setCameraConfig(true);
    }

    /**
     * Computes the compensation angle without touching an open camera. If getCameraInfo or the
     * activity lookup throws, rotation stays 0 and info keeps its defaults. Back camera with
     * orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0; front camera with orientation 270
     * at ROTATION_90 gives (270+90)%360 = 0.
     */
    public int getCameraDisplayRotation(int cameraId) {

        int rotation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
            rotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getCameraDisplayRotation : rotation -- " + rotation + " , info.orientation : " + info.orientation + " , info.facing : " + info.facing);
        int degrees = 0;
        // Maps the Surface rotation constant onto degrees; an unknown value keeps 0.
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
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera adds the display angle.
            result = (info.orientation + degrees) % 360;
        } else {
            // A back camera subtracts it; the +360 keeps the result non-negative before the
            // modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        Log.i(TAG, "rotate degress:" + result);
        return result;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    /**
     * Uses the same formula as getCameraDisplayRotation but passes camerId to getCameraInfo
     * unchanged. It stores the mirrored angle for a front camera, returns the unmirrored result,
     * and then asks for a focus pass.
     */
    public int setCameraDisplayOrientation() {
        synchronized (cameraLock) {
            int cameraId = camerId;
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();

            Log.d(TAG, "setCameraDisplayOrientation : cameraId - " + cameraId + " , rotation : " + rotation + " , info.orientation : " + info.orientation);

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
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                //压平方向
                cameraDisplayOrientation = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
                cameraDisplayOrientation = result;
            }
            Log.i(TAG, "rotate degress:" + result);
            try {
                // A failure here is printed and does not stop the autoFocus call below.
                mCamera.setDisplayOrientation(cameraDisplayOrientation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Does nothing unless the camera is open and previewing; the lock is reentrant, so the
            // nested synchronized block in autoFocus does not block.
            autoFocus();
            return result;
        }

    }

    /**
     * Starts the preview on whatever surface was bound earlier, for example by onSetup. A failed
     * startPreview leaves isPreview false.
     */
    public void onStartPreview() {
        if (isPreview) {
            return;
        }
        if (!isOpen) {
            open();
        }
        Log.d(TAG, "camera1onStartPreview: ----------------");
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only if startPreview did not throw, so onOpen is notified only then.
        isPreview = true;
        autoFocus();
        // Among the preview-start paths, only this no-argument overload reports onOpen.
        if (onSessionListener != null) {
            onSessionListener.onOpen();
        }

    }


    /**
     * Sets the frame callback and both preview targets before starting. Any failure is printed,
     * and isPreview is set only when startPreview returns normally.
     */
    public void onStartPreview(SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture, Camera.PreviewCallback previewCallback) {
        try {
            if (isPreview) {
                return;
            }
            if (!isOpen) {
                open();
            }
            mCamera.setPreviewCallback(previewCallback);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            isPreview = true;
            autoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the previous overload without a frame callback.
     */
    public void onStartPreview(SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture) {
        try {
            if (isPreview) {
                return;
            }
            if (!isOpen) {
                open();
            }
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            isPreview = true;
            autoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds only the texture, then starts the preview and asks for a focus pass.
     */
    public void onStartPreview(SurfaceTexture surfaceTexture) {
        try {
            if (isPreview) {
                return;
            }
            if (!isOpen) {
                open();
            }
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
            isPreview = true;
            autoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op while no camera is held; parameters the device rejects are printed and dropped.
     */
    public void setParameters(Camera.Parameters parameters) {
        if (mCamera != null) {
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启人脸识别
     */
    public void startFaceListener(Camera.FaceDetectionListener faceDetectionListener) {
        // A listener restarts face detection with that listener, and null only stops it. Devices
        // reporting zero detectable faces are skipped entirely.
        try {
            synchronized (cameraLock) {
                if (mCamera == null) {
                    return;
                }
                int maxFrames = mCamera.getParameters().getMaxNumDetectedFaces();
                Log.d(TAG, "onStartPreview - mCamera : " + maxFrames + " , " + faceDetectionListener);
                if (maxFrames <= 0) {
                    return;
                }
                if (faceDetectionListener != null) {
                    // Stopping first is needed because startFaceDetection throws when detection is
                    // already running.
                    mCamera.stopFaceDetection();
                    mCamera.setFaceDetectionListener(faceDetectionListener);
                    mCamera.startFaceDetection();
                } else {
                    mCamera.stopFaceDetection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the size to the device only when a camera is open and the size is in the stored
     * picture-size list, but stores it in either case.
     */
    public void setPictureSize(CameraSize cameraSize) {
        Log.d(TAG, "setPictureSize: " + cameraSize.toString());
        try {
            ArrayList<CameraSize> cameraPictureSizes = AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSizes();
            if (mCamera != null && cameraPictureSizes.contains(cameraSize)) {
                parameters = mCamera.getParameters();
                parameters.setPictureSize(cameraSize.width, cameraSize.height);
                mCamera.setParameters(parameters);
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setPictureSize(cameraSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as setPictureSize, checked against the stored preview-size list, which is also
     * kept in cameraSizes.
     */
    public void setPreviewSize(CameraSize cameraSize) {
        try {
            Log.d(TAG, "setPreviewSize : size.width : " + cameraSize.width + " , size.height : " + cameraSize.height);
            if (mCamera != null) {
                //设置分辨率
                cameraSizes = AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSizes();
                if (cameraSizes.contains(cameraSize)) {
                    parameters = mCamera.getParameters();
                    parameters.setPreviewSize(cameraSize.width, cameraSize.height);
                    mCamera.setParameters(parameters);
                }
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewSize(cameraSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only records the size; nothing in this method sends it to the device.
     */
    public void setVideoSize(CameraSize cameraSize) {
        //设置分辨率
        Log.d(TAG, "setVideoSize : size.width : " + cameraSize.width + " , size.height : " + cameraSize.height);
        AtomAcount.getInstance().userInfo.LcameraParameters.setVideoSize(cameraSize);
    }

    /**
     * Cancels any pending focus and clears isFocusing so autoFocus() can run again, applies the
     * mode when the stored list contains it, then triggers a one-shot focus for the auto and macro
     * modes.
     */
    public void setFocusMode(String focusMode) {
        try {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
                isFocusing = false;
                parameters = mCamera.getParameters();
                List<String> FocusModes = AtomAcount.getInstance().userInfo.LcameraParameters.getFocusModeData();
                if (FocusModes.contains(focusMode)) {
                    parameters.setFocusMode(focusMode);
                    mCamera.setParameters(parameters);
                }
                autoFocus(focusMode, mCamera);
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setFocuMode(focusMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a focus pass only for the auto and macro modes; other modes need no explicit trigger.
     * The callback is empty and isFocusing is left alone. A null mode throws inside the try and is
     * printed.
     */
    public void autoFocus(String focusMode, Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //场景模式
    public void setSceneMode(String sceneMode) {
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            List<String> sceneModes = AtomAcount.getInstance().userInfo.LcameraParameters.getSceneModeData();
            if (sceneModes.contains(sceneMode)) {
                parameters.setSceneMode(sceneMode);
                mCamera.setParameters(parameters);
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setSceneMode(sceneMode);
    }

    //设置白平衡
    public void setWhiteBalance(String whiteBalance) {
        try {
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                List<String> whiteBalances = AtomAcount.getInstance().userInfo.LcameraParameters.getWhiteBalanceData();
                if (whiteBalances.contains(whiteBalance)) {
                    parameters.setWhiteBalance(whiteBalance);
                    mCamera.setParameters(parameters);
                }
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setWhiteBalance(whiteBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //闪光灯模式
    public void setFlashMode(String flashMode) {
        try {
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                List<String> flashModes = AtomAcount.getInstance().userInfo.LcameraParameters.getFlashModeData();
                if (flashModes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    mCamera.setParameters(parameters);
                }
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setFlashMode(flashMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置特殊效果  see Camera.Parameters.EFFECT_XXX
     */
    public void setColorEffect(String colorEffect) {
        // Like setSceneMode, this has no try, so device errors propagate to the caller.
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            List<String> colorEffects = AtomAcount.getInstance().userInfo.LcameraParameters.getColorEffectData();
            if (colorEffects.contains(colorEffect)) {
                parameters.setColorEffect(colorEffect);
                mCamera.setParameters(parameters);
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setColorEffect(colorEffect);
    }

    /**
     * 图像抗闪烁    see Camera.Parameters.ANTIBANDING_XXX
     */
    public void setAntibanding(String antibanding) {
        // Same unguarded pattern with the stored antibanding list.
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            List<String> antibandings = AtomAcount.getInstance().userInfo.LcameraParameters.getAntibandingData();
            if (antibandings.contains(antibanding)) {
                parameters.setAntibanding(antibanding);
                mCamera.setParameters(parameters);
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setAntibanding(antibanding);
    }

    /**
     * 设置预览图像格式  see ImageFormat
     */
    public void setPreviewFormat(int format) {
        // Checked against the device's own supported formats rather than a stored list; a null
        // list skips the change.
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
            if (supportedPreviewFormats != null) {
                if (supportedPreviewFormats.contains(format)) {
                    parameters.setPreviewFormat(format);
                    mCamera.setParameters(parameters);
                }
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewFormat(format);
    }

    /**
     * 设置变焦大小     0－最大焦距
     */
    public void setCamreaZoom(int camreaZoom) {
        // Accepted range is 0 to getMaxZoom inclusive: with a maximum of 30, a value of 31 is not
        // sent to the device but is still stored.
        try {
            Log.d(TAG, "setCamreaZoom : zoom : " + camreaZoom);
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                if (camreaZoom >= 0 && camreaZoom <= parameters.getMaxZoom()) {
                    parameters.setZoom(camreaZoom);
                    mCamera.setParameters(parameters);
                }
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setCamreaZoom(camreaZoom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置曝光补偿   最小－最大－间隔
     */
    public void setExposureCompensation(int exposureCompensation) {
        // The value is an index in steps, checked inclusively against the device bounds: with
        // bounds -12 and 12, a value of 13 is not sent but is still stored.
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            if (exposureCompensation >= parameters.getMinExposureCompensation() && exposureCompensation <= parameters.getMaxExposureCompensation()) {
                parameters.setExposureCompensation(exposureCompensation);
                mCamera.setParameters(parameters);
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setExposure_compensation(exposureCompensation);
    }


    /**
     * The key and value are sent without any support check, and only the value is stored.
     */
    public void setISOValue(String key, String isoValue) {
        try {
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                parameters.set(key, isoValue);
                mCamera.setParameters(parameters);
            }
            AtomAcount.getInstance().userInfo.LcameraParameters.setIsoValue(isoValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 设置预览帧率
     * see Camera.Parameters.getSupportedPreviewFpsRange()
     */
    public void setPreviewFpsRange(int[] previewFpsRange) {
        // previewFpsRange must hold exactly a minimum and a maximum, in frames per second times
        // 1000, such as {15000, 30000}, matching one of the device's supported pairs.
        if (mCamera != null) {
            parameters = mCamera.getParameters();
            List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
            // arrays have to be compared by content, not by reference
            boolean supported = false;
            for (int[] range : supportedPreviewFpsRange) {
                if (Arrays.equals(range, previewFpsRange)) {
                    supported = true;
                    break;
                }
            }
            if (supported) {
                parameters.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                mCamera.setParameters(parameters);
            }
        }
        AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewFpsRange(previewFpsRange);
    }




    /**
     * Converts the areas and picks a path from the current focus mode. Infinity or fixed focus
     * only re-applies the unchanged parameters and returns true. Otherwise it switches to auto
     * focus, sets focus and metering areas where supported, and starts autoFocus with the caller's
     * callback. It returns false when neither area kind is supported or anything throws.
     */
    public boolean setFocusAndMeteringArea(List<Area> areas, Camera.AutoFocusCallback callback) {
        if (mCamera == null) {
            return false;
        }
        try {
            List<Camera.Area> cameraAreas = new ArrayList<>();
            for (Area area : areas) {
                // Camera.Area expects a rect in the camera's -1000..1000 coordinate space and a
                // weight from 1 to 1000.
                cameraAreas.add(new Camera.Area(area.rect, area.weight));
            }
            Camera.Parameters parameters = mCamera.getParameters();
            String currentFocusMode = parameters.getFocusMode();
            if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                mCamera.setParameters(parameters);
                return true;
            }
            // The pending focus is cancelled before the focus mode changes.
            mCamera.cancelAutoFocus();
            isFocusing = false;
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() != 0 && currentFocusMode != null) {
                parameters.setFocusAreas(cameraAreas);
                int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();
                if (maxNumMeteringAreas == 0) {
                    Log.d(TAG, "metering areas not supported");
                } else {
                    parameters.setMeteringAreas(cameraAreas);
                }
                // Listeners hear false here; only configParameters sets the flag back to true.
                setCameraConfig(false);
                mCamera.setParameters(parameters);
                mCamera.autoFocus(callback);
                return true;
            } else {
                // With no focus-area support, metering areas alone still let autoFocus run on the
                // chosen region.
                int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();
                if (maxNumMeteringAreas != 0) {
                    parameters.setMeteringAreas(cameraAreas);
                    setCameraConfig(false);
                    mCamera.setParameters(parameters);
                    mCamera.autoFocus(callback);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Returns at once unless the camera is open, previewing and not already focusing. isFocusing
     * is set before the request, and the callback clears it later, outside the lock.
     */
    public void autoFocus() {
        synchronized (cameraLock) {
            try {
                if (mCamera == null || !isOpen || !isPreview || isFocusing) {
                    return;
                }
                mCamera.cancelAutoFocus();
                isFocusing = true;
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.d(TAG, "onAutoFocus   : " + success);
                        isFocusing = false;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "brilevex camera autofocus exceptiom:" + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Does not cancel a focus pass: it switches to continuous-video focus through setFocusMode,
     * which also stores that mode.
     */
    public void cancelAutoFocus() {
        if (mCamera == null) {
            return;
        }
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    /**
     * Stops face detection first when the device supports it, then the preview. The camera stays
     * open, so onStartPreview can restart it without reopening.
     */
    public void stopPreview() {
        if (mCamera != null && isOpen) {
            if (isPreview) {
                int maxFrames = mCamera.getParameters().getMaxNumDetectedFaces();
                Log.d(TAG, "onStartPreview - mCamera_2 : " + maxFrames);
                if (maxFrames > 0) {
                    mCamera.stopFaceDetection();
                }
                mCamera.stopPreview();
                isPreview = false;
            }
        }
    }

    /**
     * onClose is sent even when no camera is held. The state is reset only if stopping and
     * releasing the device do not throw.
     */
    public void closeCamera() {

        synchronized (cameraLock) {
            if (onSessionListener != null) {
                onSessionListener.onClose();
            }
            if (mCamera != null) {
                Log.d(TAG, "camera1closeCamera: ----------------");
                try {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                    isPreview = false;
                    isOpen = false;
                    isFocusing = false;
                    // Listeners are notified while cameraLock is still held.
                    setCameraConfig(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Needs an open camera and returns without a picture unless previewing. A takePicture failure
     * is rethrown as a new RuntimeException without a cause, and isPreview stays true.
     */
    public void take() throws RuntimeException {
        if (mCamera == null) {
            return;
        }
        parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        // For example, current_rotation 90 is recorded with the captured JPEG.
        parameters.setRotation(current_rotation);
        Log.d(TAG, "takePicture: " + current_rotation);
        mCamera.setParameters(parameters);

        Camera.ShutterCallback shutterCallback = new TakePictureShutterCallback();
        Camera.PictureCallback raw = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(TAG, "onPictureTaken_raw: " + data);
                //点击拍照后返回图片的通知,raw是的原始图片
            }
        };
        Camera.PictureCallback jpeg = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(TAG, "onPictureTaken: " + data);
                // A bitmap callback takes precedence: the JPEG is decoded and handed over, and the
                // frame listener, the saver and the completion listener are skipped.
                if (getBitmap != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    getBitmap.returnBitmap(bitmap);
                    onStartPreview();
                    return;
                }
                // Otherwise the raw JPEG bytes go to the frame listener, or to CameraUtils for
                // saving when no listener is set.
                if (onFrameListener != null) {
                    onFrameListener.onFrame(data);
                } else {
                    CameraUtils.getInstance().savePicture(data);
                }
                if (completeTakePhotoListener != null) {
                    completeTakePhotoListener.complete();
                }
                // isPreview was cleared after takePicture, so this call reaches startPreview again
                // on the camera already open.
                onStartPreview();
            }
        };
        if (isPreview) {
            try {
                mCamera.takePicture(shutterCallback, raw, jpeg);
                // The device stops its preview while capturing, so the flag is cleared to let the
                // jpeg callback restart it.
                isPreview = false;
            } catch (RuntimeException e) {
                Log.e(TAG, "takePicture fail");
                e.printStackTrace();
                throw new RuntimeException();
            }

        }

    }


    /**
     * Only logs the shutter moment.
     */
    private static class TakePictureShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            Log.d(TAG, "shutterCallback.onShutter()");
        }
    }

    public void setOnFrameListener(OnFrameListener onFrameListener) {
        this.onFrameListener = onFrameListener;
    }

    public void setGetBitmap(GetBitmap getBitmap) {
        this.getBitmap = getBitmap;
    }

    public void setCompleteTakePhotoListener(CompleteTakePhotoListener completeTakePhotoListener) {
        this.completeTakePhotoListener = completeTakePhotoListener;
    }

    public interface OnFrameListener {
        void onFrame(byte[] bytes);
    }

    public interface GetBitmap {
        void returnBitmap(Bitmap bitmap);
    }

    public interface CompleteTakePhotoListener {
        void complete();
    }

    /**
     * Config listeners in registration order, at most one per tag.
     */
    private ArrayList<CameraConfigInfo> cameraConfigInfos = new ArrayList<>();

    /**
     * Replaces the listener of an existing tag, or appends a new entry. A null listener removes
     * the entry, even one just created: ("a", l1) then ("a", l2) replaces l1, and ("a", null)
     * removes the entry.
     */
    public void setCameraConfigListener(String TAG, CameraConfigListener cameraConfigListener) {
        CameraConfigInfo info = null;
        for (CameraConfigInfo configInfo : cameraConfigInfos) {
            if (configInfo.getTag().equals(TAG)) {
                info = configInfo;
                configInfo.setConfigListener(cameraConfigListener);
                break;
            }
        }
        if (info == null) {
            info = new CameraConfigInfo(TAG, cameraConfigListener);
            cameraConfigInfos.add(info);
        }
        if (cameraConfigListener == null) {
            cameraConfigInfos.remove(info);
        }

    }


    /**
     * Pairs a tag with its listener so that setCameraConfigListener can find and replace it.
     */
    private class CameraConfigInfo {
        private String Tag;
        private CameraConfigListener configListener;

        CameraConfigInfo(String tag, CameraConfigListener configListener) {
            this.Tag = tag;
            this.configListener = configListener;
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
     * Receives each new value of the configured flag.
     */
    public interface CameraConfigListener {
        void onConfig(boolean isCameraConfig);
    }

    /**
     * onOpen comes only from the no-argument onStartPreview, and onClose from every closeCamera
     * call.
     */
    public interface OnSessionListener {
        void onOpen();

        void onClose();

    }

    /**
     * A focus or metering region that setFocusAndMeteringArea copies into Camera.Area unchanged.
     */
    public static class Area {
        final Rect rect;
        final int weight;

        public Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }

    }
}
