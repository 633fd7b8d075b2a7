/*
 * Opens and configures the device camera through a Handler that runs on a caller-supplied Looper,
 * and computes the animated focus-indicator shape. Public calls such as openCamera only post
 * messages, and CameraHandler passes each one back to this object's handleMessage, so all setup
 * and preview work runs on that looper's thread. SETUP_CAMERA opens either the legacy camera or
 * Camera2 and asks the listener to reset rotation. Only for the legacy API does it then queue
 * START_PREIVEW. The flags written by openCamera (isDoubleCamera, isUseCamera2, replaceCamera) are
 * read later by those messages, so they hold whatever the most recent call set.
 */
package com.brilevex.snoppaeditor.myutils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.atom2.encoder.CameraHandlerListner;

public class MyGLSurfaceUtils implements CameraHandlerListner {
    private static final String TAG = "MyGLSurfaceUtils";
    private boolean hasNoFace = false;
    private CameraHandler cameraHandler;
    private SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener;
    private OnGlSurfaceListner mOnGlSurfaceListner;
    private int mOrientation;
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 2;
    private boolean isDoubleCamera;
    private boolean isUseCamera2;
    private int myWidth;
    private int myHeight;
    /**
     * When true, SETUP_CAMERA opens a camera even if one is already held. It is reset to false
     * only after a setup that gets past the open step.
     */
    private boolean replaceCamera = false;
    /**
     * Callers set this through setOpening. The SETUP_CAMERA handler clears it when it skips
     * because a camera is already open, when the Camera2 open throws, and when setup completes.
     */
    private boolean isOpening = false;

    public boolean isOpening() {
        return isOpening;
    }

    public void setOpening(boolean opening) {
        isOpening = opening;
    }

    /**
     * The frame listener is kept here and attached to each SurfaceTexture that a SETUP_CAMERA
     * message carries.
     */
    public MyGLSurfaceUtils(Context context, Looper looper, SurfaceTexture.OnFrameAvailableListener listener) {
        cameraHandler = new CameraHandler(looper, this);
        this.mOnFrameAvailableListener = listener;
        init(context);
    }

    public void setOnGlSurfaceListner(OnGlSurfaceListner mOnGlSurfaceListner) {
        this.mOnGlSurfaceListner = mOnGlSurfaceListner;
    }

    private void init(Context context) {
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * 打开相机
     *
     * @param isDoubleCamera
     * @param isCamera2       是否使用camera2
     * @param width           控件宽度
     * @param height          控件高度
     * @param surfaceTexture
     * @param isReplaceCamera
     */
    public void openCamera(boolean isDoubleCamera, boolean isCamera2, int width, int height, SurfaceTexture surfaceTexture, boolean isReplaceCamera) {
        this.isDoubleCamera = isDoubleCamera;
        this.isUseCamera2 = isCamera2;
        this.replaceCamera = isReplaceCamera;
        // Width and height travel in arg1/arg2 and the texture travels in obj of the SETUP_CAMERA
        // message.
        AtomAcount.getInstance().userInfo.camera2Parameters.getOpenCameraDelay();
        // While a previous Camera2 close is still in progress, earlier pending setups are dropped
        // and this one is delayed 200 ms, so only the newest request runs. On the other path
        // nothing is removed, so two quick calls queue two setups, and the second one stops at the
        // already-open check unless replaceCamera is set.
        if (isCamera2 && !M2Camera2.getInstance().isCloseCompleted()) {
            cameraHandler.removeMessages(MyGLSurfaceUtils.CameraHandler.SETUP_CAMERA);
            cameraHandler.sendMessageDelayed(cameraHandler.obtainMessage(MyGLSurfaceUtils.CameraHandler.SETUP_CAMERA, width, height, surfaceTexture), 200);

        } else {
            cameraHandler.sendMessage(cameraHandler.obtainMessage(MyGLSurfaceUtils.CameraHandler.SETUP_CAMERA, width, height, surfaceTexture));
        }
    }

    /**
     * Removes every pending message and posted runnable on the handler. No camera close method is
     * called here.
     */
    public void closeCamera() {
        if (cameraHandler != null) {
            cameraHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CameraHandler.SETUP_CAMERA:
                // Without a replace request, setup is skipped when the selected API already holds
                // a device, so the same camera is not opened twice.
                if (!replaceCamera) {
                    if (isUseCamera2) {
                        if (M2Camera2.getInstance().getmCameraDevice() != null) {
                            isOpening = false;
                            return;
                        }
                    } else {
                        if (M2Camera.getInstance().getmCamera() != null) {
                            isOpening = false;
                            return;
                        }
                    }
                }
                final int w = msg.arg1;
                final int h = msg.arg2;
                SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                myWidth = w;
                myHeight = h;
                // The listener is attached before the camera is opened, so it is in place for the
                // first frame.
                surfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);
                // Drops queued preview and rotation work, but keeps any newer setup request.
                cameraHandler.removeMessages(CameraHandler.CONFIG_CAMERA);
                cameraHandler.removeMessages(CameraHandler.START_PREIVEW);
                cameraHandler.removeMessages(CameraHandler.ROTATION_CHANGED);
                Log.d(TAG, "CameraHandler.SETUP_CAMERA:isDoubleCamera---onRotationChanged : " + isDoubleCamera
                        + " , surfaceTexture : " + surfaceTexture+" , isUseCamera2 : "+isUseCamera2);

                if (!isUseCamera2) {
                    // The legacy path only sets the id and calls onSetup here. Its preview starts
                    // later, when START_PREIVEW is handled.
                    M2Camera.getInstance().setCamerId(AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId());
                    M2Camera.getInstance().onSetup(surfaceTexture);
                } else {
                    // Camera2 needs the current activity. Without one the method returns early,
                    // leaving isOpening and replaceCamera unchanged.
                    if (BrilevexApp.getCurrentActivity() == null) {
                        Log.e(TAG, "run: BrilevexApp.getCurrentActivity() = null");
                        return;
                    }
                    M2Camera2.getInstance().setmActivity(BrilevexApp.getCurrentActivity());
                    M2Camera2.getInstance().setContext(BrilevexApp.getCurrentActivity());
                    // The numeric camera id is turned into a String by concatenating it with an
                    // empty string.
                    M2Camera2.getInstance().setCameraId(AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() + "");
                    try {
                        M2Camera2.getInstance().openCamera(surfaceTexture, w, h);
                    } catch (Exception e) {
                        Log.d(TAG, "run: open error");
                        e.printStackTrace();
                        CameraUtils.getInstance().showToast(BrilevexApp.getCurrentActivity(), R.string.m2_failed_to_open_camera);
                        // On an open failure, isOpening is cleared and break skips the rotation
                        // callback and the reset of replaceCamera.
                        isOpening = false;
                        break;
                    }

                }

                isOpening = false;
                Log.d(TAG, "handleMessage:--- SETUP_CAMERA isUseCamera2 = " + isUseCamera2+" , "+mOnGlSurfaceListner);
                if (mOnGlSurfaceListner != null) {
                    mOnGlSurfaceListner.onResetCameraRotation();
                }

                // Only the legacy API queues a preview start. For Camera2, setup ends after
                // openCamera.
                if (!isUseCamera2) {
                    cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                }
                replaceCamera=false;
                break;
            case CameraHandler.CONFIG_CAMERA:
                Log.d(TAG, "handleMessage:--- onRotationChanged isUseCamera2 = " + isUseCamera2+" , "+mOnGlSurfaceListner);
                // CONFIG_CAMERA only re-queues a legacy preview start. Nothing is done for
                // Camera2.
                if (!isUseCamera2) {
                    cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                }
                break;
            case CameraHandler.START_PREIVEW:
                // Posting the work places it behind the messages already queued on the looper.
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "CameraHandler.START_PREIVEW: " + isDoubleCamera);
                        try {
                            // The order is: start the preview, cancel any autofocus in progress,
                            // refocus with the stored focus mode, then resume face listening if it
                            // is enabled.
                            M2Camera.getInstance().onStartPreview();
                            if (M2Camera.getInstance().getmCamera() != null) {
                                M2Camera.getInstance().getmCamera().cancelAutoFocus();
                            }
                            M2Camera.getInstance().autoFocus(AtomAcount.getInstance().userInfo.LcameraParameters.getFocuMode(), M2Camera.getInstance().getmCamera());
                            if (BottomMenuVideoUtils.getInstance().isListenerFace()) {
                                BottomMenuVideoUtils.getInstance().startListenerFace();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception during preview start makes the legacy path try again
                            // 200 ms later, and again after each further failure.
                            if (!isUseCamera2) {
                                cameraHandler.sendEmptyMessageDelayed(CameraHandler.START_PREIVEW, 200);
                            }
                        }
                    }
                });
                break;
            case CameraHandler.ROTATION_CHANGED:
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnGlSurfaceListner != null) {
                            mOnGlSurfaceListner.onResetCameraRotation();
                        }

                    }
                });
                break;
        }
    }


    /**
     * Overwrites the given rect in place and returns that same instance, so callers can reuse
     * their arrays.
     */
    public RectF getFocusRectF(RectF rectF, float left, float top, float right, float bottom) {
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

    /**
     * xMili is the start time in milliseconds. The radius grows from 40*d+0.5 to 45*d+0.5 over the
     * first 250 ms and shrinks back by 500 ms. With d=2, 125 ms elapsed gives radio 0.25, so
     * 80.5*0.5+90.5*0.5=85.5, truncated to 85. At 500 ms or later it returns to 80.5. A
     * non-positive elapsed time keeps 80.5.
     */
    public RectF[] setFocusRect(RectF[] focusRectF, Point focusPoint, long xMili, float DensityDpi) {
        long mil = System.currentTimeMillis() - xMili;
        float radius = 40f * DensityDpi + 0.5f;
        float radiusOriginal = radius;
        float radiusEnd = 45f * DensityDpi + 0.5f;
        if (mil > 0) {
            float radio = mil / 500f;
            Log.d(TAG, "setFocusRect: frac = " + radio);
            if (radio > 1) {
                radio = 1;
            }
            if (radio < 0.5) {//变长
                radiusOriginal = radiusOriginal * (1 - radio * 2) + radiusEnd * radio * 2;
            } else {//变短
                radiusOriginal = radiusEnd * (1 - (radio - 0.5f) * 2) + radiusOriginal * (radio - 0.5f) * 2;
            }

        }

        radius = radiusOriginal;
        Log.d(TAG, "setFocusRect: radius = " + radius);

        int radiuses = (int) radius;
        int w = focusPoint.x;
        int h = focusPoint.y;

        // The eight rects are zero-thickness segments, each half a radius long, marking the
        // corners of a square with half-side r around the focus point. Indices 0–3 are horizontal
        // ticks on the top and bottom edges, so the array needs at least eight entries.
        getFocusRectF(focusRectF[0], w - radiuses, h - radiuses, w - radiuses * .5f, h - radiuses);
        getFocusRectF(focusRectF[1], w + radiuses * .5f, h - radiuses, w + radiuses, h - radiuses);
        getFocusRectF(focusRectF[2], w - radiuses, h + radiuses, w - radiuses * .5f, h + radiuses);
        getFocusRectF(focusRectF[3], w + radiuses * .5f, h + radiuses, w + radiuses, h + radiuses);

        // Indices 4–7 are vertical ticks: 4 and 5 on the left edge, 6 and 7 on the right edge.
        getFocusRectF(focusRectF[4], w - radiuses, h - radiuses, w - radiuses, h - radiuses * .5f);
        getFocusRectF(focusRectF[5], w - radiuses, h + radiuses * .5f, w - radiuses, h + radiuses);

        getFocusRectF(focusRectF[6], w + radiuses, h - radiuses, w + radiuses, h - radiuses * .5f);
        getFocusRectF(focusRectF[7], w + radiuses, h + radiuses * .5f, w + radiuses, h + radiuses);

        return focusRectF;
    }

    public interface OnGlSurfaceListner {
        void onResetCameraRotation();
    }

    /**
     * Every message is forwarded unchanged to the listener, so the message codes below are handled
     * in MyGLSurfaceUtils.handleMessage. Because the class is static, it keeps no implicit
     * reference to an enclosing instance.
     */
    public static class CameraHandler extends Handler {
        public static final int SETUP_CAMERA = 1001;
        public static final int CONFIG_CAMERA = 1002;
        public static final int START_PREIVEW = 1003;
        public static final int ROTATION_CHANGED = 1004;
        private CameraHandlerListner listner;

        public CameraHandler(Looper looper, CameraHandlerListner listner) {
            super(looper);
            this.listner = listner;
        }

        @Override
        public void handleMessage(Message msg) {
            listner.handleMessage(msg);
        }
    }

}
