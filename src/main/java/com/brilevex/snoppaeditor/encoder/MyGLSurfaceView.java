/*
 * Shows the camera preview by having GLSurfaceView drive a CameraRender with OpenGL ES 2. Frames
 * are drawn only on request, and each new SurfaceTexture frame makes that request. A HandlerThread
 * started at construction supplies the looper for MyGLSurfaceUtils, which calls back into this
 * view to reset the rotation; the thread is quit when the view leaves the window. Configuration
 * changes, filter additions and filter removals all end by recomputing the camera rotation and the
 * flip flags passed to the renderer.
 */
package com.brilevex.snoppaeditor.encoder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.myutils.MyGLSurfaceUtils;

public class MyGLSurfaceView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, MyGLSurfaceUtils.OnGlSurfaceListner {
    private static final String TAG = "MyGLSurfaceView";
    private CameraRender cameraRender;
    private HandlerThread gLThread;

    public CameraRender getCameraRender() {
        return cameraRender;
    }

    public MyGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors go through here; the client version must be set before setRenderer, which
     * GLSurfaceView accepts only once per view.
     */
    private void init(Context context) {
        Log.d(TAG, "init_myglsurfaceview: ");
        setEGLContextClientVersion(2);
        gLThread = new HandlerThread("GlSurfaceView");
        gLThread.start();
        MyGLSurfaceUtils mMyGLSurfaceUtils = new MyGLSurfaceUtils(context, gLThread.getLooper(), this);
        mMyGLSurfaceUtils.setOnGlSurfaceListner(this);
        cameraRender = new CameraRender(mMyGLSurfaceUtils);
        setRenderer(cameraRender);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this the looper given to MyGLSurfaceUtils no longer handles messages.
        gLThread.quit();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "on rotation changed");
        resetCameraRotation();
    }

    /**
     * 回调时重置摄像头旋转角度
     */
    @Override
    public void onResetCameraRotation() {
        Log.d(TAG, "onResetCameraRotation: --- onRotationChanged");
        resetCameraRotation();
    }


    /**
     * Passes null as the second argument of addFilter, then applies the current rotation to the
     * renderer again.
     */
    public void onFilterChanged(FilterType type) {
        cameraRender.addFilter(type, null);
        resetCameraRotation();
    }

    public void removeFilter(FilterType type) {
        cameraRender.removeFilter(type);
        resetCameraRotation();
    }

    public FilterType getCurrentFilterType() {
        return cameraRender.getFilterType();
    }

    private void resetCameraRotation() {
        final int cameraId = AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId();
        int degress = M2Camera.getInstance().getCameraDisplayRotation(cameraId);
        // Needs a current activity; the display rotation, not degress, decides which flip pair the
        // front camera gets.
        int rotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "resetCameraRotation: degress = " + degress + " , rotation = " + rotation + " , cameraId = " + cameraId);
        // For the front camera the two flags swap between portrait (ROTATION_0 or ROTATION_180)
        // and landscape; the back camera gets neither flag set, and degress always comes from the
        // camera with the selected id.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {//前置摄像头需要进行镜像，后置摄像头不用
            Log.d(TAG, "resetCameraRotation: isFront = true");
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                cameraRender.onRotationChanged(degress, false, true);
            } else {
                cameraRender.onRotationChanged(degress, true, false);
            }
        } else {
            Log.d(TAG, "resetCameraRotation: isFront = false");
            cameraRender.onRotationChanged(degress, false, false);
        }
    }

}
