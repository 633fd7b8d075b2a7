/*
 * Links a FocusView to camera2 focus handling. The constructor starts a dedicated handler thread
 * whose looper receives capture callbacks. setAutoFocusArea installs a repeating preview request
 * built from a settings set, and setFocusRectangles hands legacy areas to FocusModel for
 * conversion. detachView drops the view and handler and ends the thread, so it is the last call a
 * presenter takes.
 */
package com.brilevex.snoppam1.presenter;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.brilevex.snoppam1.model.FocusModel;
import com.brilevex.snoppam1.utils.camera2.Camera2RequestSettingsSet;
import com.brilevex.snoppam1.view.FocusView;

import java.util.List;

public class FocusPresenter {
    private FocusView mFocusView;
    private Camera2Handler mCameraHandler;
    private HandlerThread mCameraHandlerThread;
    private final FocusModel mFocusModel;

    public FocusPresenter(FocusView focusView) {
        mFocusView = focusView;
        mCameraHandlerThread = new HandlerThread("Camera2 Handler Thread");
        mCameraHandlerThread.start();
        // The handler is bound to the new thread's looper, so mCameraResultStateCallback runs on
        // that thread rather than on the caller's.
        mCameraHandler = new Camera2Handler(mCameraHandlerThread.getLooper());
        mFocusModel = new FocusModel();
    }

    public void setAutoFocusArea(CameraCaptureSession session, Camera2RequestSettingsSet requestSet, CameraDevice mCameraDevice, Surface mPreviewSurface) {
        try {
            session.setRepeatingRequest(requestSet.createRequest(mCameraDevice, CameraDevice.TEMPLATE_PREVIEW, mPreviewSurface)
                    , mCameraResultStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public MeteringRectangle[] setFocusRectangles(List<Camera.Area> areas, Rect mSensorSize) {
        return mFocusModel.legacyAreasToMeteringRectangles(areas, mSensorSize);
    }

    private class Camera2Handler extends Handler {
        public Camera2Handler(Looper looper) {
            super(looper);
        }
    }

    /**
     * 监视Camera2状态的回调函数
     */
    private abstract class CameraResultStateCallback extends CameraCaptureSession.CaptureCallback {
        public abstract void resetState();

        public abstract void monitorControlStates(CaptureResult result);
    }

    /**
     * Both overrides are empty and no CaptureCallback method is overridden, so capture results
     * delivered here are not acted on.
     */
    private CameraResultStateCallback mCameraResultStateCallback = new CameraResultStateCallback() {
        @Override
        public void resetState() {

        }

        @Override
        public void monitorControlStates(CaptureResult result) {

        }
    };

    public void detachView() {
        if (mFocusView != null) {
            mFocusView = null;
        }
        if (mCameraHandler != null) {
            mCameraHandler = null;
        }
        if (mCameraHandlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops; the
            // field is then cleared.
            mCameraHandlerThread.quitSafely();
            mCameraHandlerThread = null;
        }
    }
}
