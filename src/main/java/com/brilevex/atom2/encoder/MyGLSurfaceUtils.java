/*
 * Queues camera setup steps on a Handler bound to a caller-supplied Looper, so opening the camera
 * and its follow-up callbacks run in order on that looper's thread. It also computes the animated
 * focus bracket drawn around a tap point. openCamera stores the mode flags and posts SETUP_CAMERA,
 * delayed 200 ms while a Camera2 close is still in progress. The SETUP_CAMERA handler opens the
 * Camera2 singleton, calls onResetCameraRotation and schedules OPEN_CAMERA 500 ms later, which
 * calls onCameraOpen. closeCamera drops every pending message.
 */
package com.brilevex.atom2.encoder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;

public class MyGLSurfaceUtils implements CameraHandlerListner {

    private static final String TAG = "MyGLSurfaceUtils";
    private CameraHandler cameraHandler;
    private boolean hasNoFace = false;
    private boolean replaceCamera = false;
    /**
     * Set by callers through setOpening; cleared by SETUP_CAMERA on success, on the already-open
     * skip and on an open failure.
     */
    private boolean isOpening = false;
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 2;
    private int mOrientation;
    private int myWidth;
    private int myHeight;
    private boolean isDoubleCamera;
    private boolean isUseCamera2;
    private OnGlSurfaceListner mOnGlSurfaceListner;
    private SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener;

    public MyGLSurfaceUtils(Context context, Looper looper, SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {
        this.cameraHandler = new CameraHandler(looper,this);
        this.mOnFrameAvailableListener = onFrameAvailableListener;
        init(context);
    }

    public boolean isOpening() {
        return isOpening;
    }

    public void setOpening(boolean opening) {
        isOpening = opening;
    }

    public void setOnGlSurfaceListner(OnGlSurfaceListner listner) {
        mOnGlSurfaceListner = listner;
    }

    private void init(Context context) {
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * The flags are kept in fields rather than in the message, so another openCamera call made
     * before the message is handled changes how the earlier request is handled.
     */
    public void openCamera(boolean isDoubleCamera, boolean isUseCamera2, int width, int height, SurfaceTexture surfaceTexture, boolean replaceCamera) {
        this.isDoubleCamera = isDoubleCamera;
        this.isUseCamera2 = isUseCamera2;
        this.replaceCamera = replaceCamera;
        Atom2Account.getInstance().userInfo.camera2Parameters.getOpenCameraDelay();

        // While a Camera2 close is still in progress, any pending setup is replaced by one delayed
        // 200 ms, so repeated calls collapse into one request; otherwise the setup is queued at
        // once and earlier ones remain.
        if (isUseCamera2 && !M2Camera2.getInstance().isCloseCompleted()) {
            cameraHandler.removeMessages(CameraHandler.SETUP_CAMERA);
            cameraHandler.sendMessageDelayed(cameraHandler.obtainMessage(CameraHandler.SETUP_CAMERA, width, height, surfaceTexture), 200);
        } else {
            cameraHandler.sendMessage(cameraHandler.obtainMessage(CameraHandler.SETUP_CAMERA, width, height, surfaceTexture));
        }
    }

    /**
     * Cancels pending setup, preview, rotation and open steps; it does not close an already opened
     * camera device.
     */
    public void closeCamera() {
        if (cameraHandler != null) {
            cameraHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case CameraHandler.SETUP_CAMERA: {
                // When Camera2 already holds a device and no replacement was requested, setup is
                // skipped and only isOpening is cleared.
                if (!replaceCamera && isUseCamera2 && M2Camera2.getInstance().getmCameraDevice() != null) {
                    isOpening = false;
                    return;
                }
                final int width = message.arg1;
                final int height = message.arg2;
                // The size comes from arg1/arg2 and the SurfaceTexture from obj, as openCamera
                // packed them.
                final SurfaceTexture surfaceTexture = (SurfaceTexture) message.obj;
                myWidth = width;
                myHeight = height;
                surfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);
                // This drops queued follow-up messages, including a pending OPEN_CAMERA, but keeps
                // any newer setup request.
                cameraHandler.removeMessages(CameraHandler.CONFIG_CAMERA);
                cameraHandler.removeMessages(CameraHandler.START_PREIVEW);
                cameraHandler.removeMessages(CameraHandler.ROTATION_CHANGED);
                cameraHandler.removeMessages(CameraHandler.OPEN_CAMERA);
                Log.d(TAG, "CameraHandler.SETUP_CAMERA:isDoubleCamera---onRotationChanged : " + isDoubleCamera + " , surfaceTexture : " + surfaceTexture + " , isUseCamera2 : " + isUseCamera2);
                if (isUseCamera2) {

                    // Without a current activity the handler returns before opening, leaving
                    // isOpening unchanged and scheduling no OPEN_CAMERA.
                    if (BrilevexApp.getCurrentActivity() == null) {
                        Log.e(TAG, "run: BrilevexApp.getCurrentActivity() = null");
                        return;
                    }
                    M2Camera2.getInstance().setmActivity(BrilevexApp.getCurrentActivity());
                    M2Camera2.getInstance().setContext(BrilevexApp.getCurrentActivity());
                    // The camera id comes from the account's stored camera2 parameters, turned
                    // into a string.
                    M2Camera2.getInstance().setCameraId(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() + "");
                    try {
                        M2Camera2.getInstance().openCamera(surfaceTexture, width, height);
                    } catch (Exception e) {
                        Log.d(TAG, "run: open error");
                        e.printStackTrace();
                        // On failure, isOpening is cleared and break skips the rotation callback
                        // and OPEN_CAMERA.
                        isOpening = false;
                        break;
                    }
                }
                isOpening = false;
                Log.d(TAG, "handleMessage:--- SETUP_CAMERA isUseCamera2 = " + isUseCamera2 + " , " + mOnGlSurfaceListner);
                if (mOnGlSurfaceListner != null) {
                    mOnGlSurfaceListner.onResetCameraRotation();
                }
                // Removing first keeps a single pending OPEN_CAMERA, so repeated setups restart
                // the 500 ms delay instead of calling onCameraOpen several times.
                cameraHandler.removeMessages(CameraHandler.OPEN_CAMERA);
                cameraHandler.sendEmptyMessageDelayed(CameraHandler.OPEN_CAMERA, 500);
                if (!isUseCamera2) {
                    cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                }
                // replaceCamera is one-shot: after a finished setup, later setups are skipped
                // again while a Camera2 device exists, unless openCamera asks for a replacement.
                replaceCamera = false;
            }
            break;
            case CameraHandler.CONFIG_CAMERA:
                Log.d(TAG, "handleMessage:--- onRotationChanged isUseCamera2 = " + isUseCamera2 + " , " + mOnGlSurfaceListner);
                if (!isUseCamera2) {
                    cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                }
                break;
            // START_PREIVEW and ROTATION_CHANGED post their work back to the same handler, so it
            // runs on a later pass of the looper; the preview step only logs.
            case CameraHandler.START_PREIVEW:
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "CameraHandler.START_PREIVEW: " + isDoubleCamera);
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
            case CameraHandler.OPEN_CAMERA:
                if (mOnGlSurfaceListner != null) {
                    mOnGlSurfaceListner.onCameraOpen();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwards every message to the listener on the looper given to the constructor, which is why
     * handleMessage runs on that thread rather than the caller's.
     */
    public static class CameraHandler extends Handler {
        public static final int SETUP_CAMERA = 1001;
        public static final int CONFIG_CAMERA = 1002;
        public static final int START_PREIVEW = 1003;
        public static final int ROTATION_CHANGED = 1004;
        public static final int OPEN_CAMERA = 1005;
        private CameraHandlerListner listner;

        public CameraHandler(Looper looper, CameraHandlerListner listner) {
            super(looper);
            this.listner = listner;
        }

        @Override
        public void handleMessage(Message message) {
            listner.handleMessage(message);
        }
    }

    /**
     * Overwrites r in place and returns the same object, so the caller's RectF instances are
     * reused rather than new ones created.
     */
    public RectF getFocusRectF(RectF r, float left, float top, float right, float bottom) {
        r.left = left;
        r.top = top;
        r.right = right;
        r.bottom = bottom;
        return r;
    }

    //调整对焦张拆方框
    public RectF[] setFocusRect(RectF[] rects, Point point, long startTime, float density) {
        // The bracket half-size grows from density*40+0.5 to density*45+0.5 over the first 250 ms
        // after startTime, then shrinks back by 500 ms. It stays at the small size after that, or
        // when startTime is not in the past. Example at density 2: sizes 80.5 and 90.5; at 125 ms,
        // frac is 0.25, diff is 0.5, len is 85.5 and radius is 85.
        long focusDiffTime = System.currentTimeMillis() - startTime;

        float halfLength = density * 40 + 0.5f;
        float fullLength = density * 45 + 0.5f;
        float len = halfLength;
        if (focusDiffTime > 0) {
            float frac = focusDiffTime / 500f;
            Log.d(TAG, "setFocusRect: frac = " + frac);
            if (frac > 1) {
                frac = 1;
            }
            if (frac < 0.5f) {
                float diff = frac * 2;
                len = (1 - diff) * halfLength + diff * fullLength;
            } else {
                float diff = frac - 0.5f;
                diff = diff*2;
                len = (1 - diff) * fullLength + diff * halfLength;
            }
        }
        Log.d(TAG, "setFocusRect: radius = " + len);
        // Truncation to int gives whole-pixel corners; each bracket arm spans half the radius,
        // from the outer edge inward to fourth.
        int radius = (int) (len);
        int centerX = point.x;
        int centerY = point.y;
        float fourth = radius * 0.5f;
        int top = centerY - radius;
        int bottom = centerY + radius;
        float topIn = centerY - fourth;
        float bottomIn = centerY + fourth;
        int left = centerX - radius;
        int right = centerX + radius;
        float leftIn = centerX - fourth;
        float rightIn = centerX + fourth;
        // rects needs at least eight non-null entries, filled in place. Entries 0 to 3 are flat
        // horizontal segments on the top and bottom edges, and 4 to 7 are vertical ones on the
        // left and right. For point (100,100) and radius 85, rects[0] runs from (15,15) to
        // (57.5,15).
        RectF r = rects[0];
        rects[0] = getFocusRectF(r, left, top, leftIn, top);
        r = rects[1];
        rects[1] = getFocusRectF(r, rightIn, top, right, top);
        r = rects[2];
        rects[2] = getFocusRectF(r, left, bottom, leftIn, bottom);
        r = rects[3];
        rects[3] = getFocusRectF(r, rightIn, bottom, right, bottom);
        r = rects[4];
        rects[4] = getFocusRectF(r, left, top, left, topIn);
        r = rects[5];
        rects[5] = getFocusRectF(r, left, bottomIn, left, bottom);
        r = rects[6];
        rects[6] = getFocusRectF(r, right, top, right, topIn);
        r = rects[7];
        rects[7] = getFocusRectF(r, right, bottomIn, right, bottom);
        return rects;
    }


    /**
     * Invoked by the SETUP_CAMERA, ROTATION_CHANGED and OPEN_CAMERA steps on the handler's thread;
     * with no listener set, those calls are skipped.
     */
    public interface OnGlSurfaceListner {
        public void onResetCameraRotation();

        public void onCameraOpen();
    }
}
