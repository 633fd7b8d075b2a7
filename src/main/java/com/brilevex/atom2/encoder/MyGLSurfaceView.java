/*
 * Shows the camera preview through an OpenGL ES 2.0 renderer and sizes its own layout to match the
 * capture aspect ratio. Camera frames arrive through onFrameAvailable and only trigger
 * requestRender, because the view draws on demand. CameraRender does the drawing and receives
 * rotation and filter changes from here. A HandlerThread started in init supplies the looper for
 * MyGLSurfaceUtils, which calls back through onCameraOpen and onResetCameraRotation; the thread is
 * quit when the view leaves the window. setPreviewSize picks a capture size and classifies its
 * ratio, then changePreviewSize stores preview, capture and surface sizes in the shared account
 * settings and sets matching margins on this view and a ControlView.
 */
package com.brilevex.atom2.encoder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.atom2.utils.BottomMenuVideoUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.brilevex.common.utils.CameraParametersUtils;

public class MyGLSurfaceView extends GLSurfaceView
        implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, MyGLSurfaceUtils.OnGlSurfaceListner {

    private static final String TAG = "MyGLSurfaceView";


    /**
     * Only read by dip2px, which returns its input unscaled while this is null.
     */
    private Context mContext;
    private CameraRender cameraRender;
    /**
     * Background looper handed to MyGLSurfaceUtils; started in init and quit in
     * onDetachedFromWindow.
     */
    private HandlerThread mCameraThread;
    public CameraRender getCameraRender() {
        return cameraRender;
    }
    /**
     * Device orientation in degrees, 0 until setCurrentDegrees is called; changePreviewSize uses
     * it to pick which axis the anamorphic crop trims.
     */
    private int currentDegrees;

    public MyGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Log.d(TAG,"init_myglsurfaceview: ");
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);

        mCameraThread = new HandlerThread("GlSurfaceView");
        mCameraThread.start();
        MyGLSurfaceUtils glSurfaceUtils = new MyGLSurfaceUtils(context,mCameraThread.getLooper(),this);
        glSurfaceUtils.setOnGlSurfaceListner(this);
        cameraRender = new CameraRender(glSurfaceUtils);
        mContext = context;
        // setRenderMode must follow setRenderer, which creates the GL thread the mode is applied
        // to.
        setRenderer(cameraRender);
        // In this mode a frame is drawn only on requestRender, so every state change below that
        // should show on screen ends with a requestRender call.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCameraThread.quit();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG,"on rotation changed");
        // A configuration change can change the display rotation, so the renderer's rotation and
        // flags are recomputed.
        resetCameraRotation();
    }

    @Override
    public void onResetCameraRotation() {
        Log.d(TAG,"onResetCameraRotation: --- onRotationChanged");
        resetCameraRotation();
    }

    @Override
    public void onCameraOpen() {
        // clearDraw already requests a render; the second request makes sure a frame follows the
        // camera opening.
        clearDraw(false);
        requestRender();
        boolean front;
        // Camera id 1 is treated as the front camera, as in resetCameraRotation; the flag is
        // pushed to all three processing-thread singletons so they agree with the preview.
        front = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        PreviewThread.getInstance().setFrontCamera(front);
        NCNNThread.getInstance().setFrontCamera(front);
        GestureThread.getInstance().setFrontCamera(front);
    }

    public void onFilterChanged(FilterType filter) {
        cameraRender.addFilter(filter);
        // Re-sends the current rotation and flags to the renderer after its filter set changes.
        resetCameraRotation();
    }

    public void removeFilter(FilterType filterType) {
        cameraRender.removeFilter(filterType);
        resetCameraRotation();
    }

    public FilterType getCurrentFilterType(){
        return cameraRender.getFilterType();
    }

    public void adjustFilter(int progress){
        cameraRender.adjustFilter(progress);
    }

    public boolean canAdjustFilter(){
        return cameraRender.canAdjust();
    }

    /**
     * Gets the camera rotation from M2Camera2 and the display rotation from the current activity,
     * then chooses the two boolean flags passed to the renderer. Back camera: both flags false.
     * Front camera: the flags depend only on whether the display is upright or sideways; both
     * currentDegrees branches pass identical arguments.
     */
    private void resetCameraRotation(){
        int isFront=Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
        int rotation = M2Camera2.getInstance().getCameraDisplayRotation(isFront);
        int displayRotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG,"resetCameraRotation: degress = "+rotation+" , rotation = "+displayRotation+" , currentDegrees = "+currentDegrees+" , cameraId = "+isFront);

        boolean mirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;

        if (isFront == 1){
            //前置
            Log.d(TAG,"resetCameraRotation: isFront = true");
            // Upright display (ROTATION_0 or ROTATION_180) passes false,true; ROTATION_90 or
            // ROTATION_270 passes true,false.
            if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180){
                if (currentDegrees == 90 || currentDegrees == 270){
                    cameraRender.onRotationChanged(rotation,false,true);
                }else {
                    cameraRender.onRotationChanged(rotation,false,true);
                }
            }else {
                if (currentDegrees == 90 || currentDegrees == 270){
                    cameraRender.onRotationChanged(rotation,true,false);
                }else {
                    cameraRender.onRotationChanged(rotation,true,false);
                }
            }
        }else {
            //后置
            Log.d(TAG,"resetCameraRotation: isFront = false");
            cameraRender.onRotationChanged(rotation,false,false);
        }


    }

    /**
     * Combines the legacy Camera API sensor orientation with the display rotation. If
     * getCameraInfo or the display lookup throws, rotation stays 0 and the mapped degrees are 0.
     */
    public int getCameraDisplayRotation(int cameraId) {
        int result = 0;
        int rotation = 0;
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(cameraId, info);
            //获取屏幕旋转的角度
            rotation = BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        Log.d(TAG,"getCameraDisplayRotation : rotation -- "+rotation + " , info.orientation : " + info.orientation + " , info.facing : "+info.facing);
        // Front example: sensor orientation 270 with display ROTATION_90 gives (270 + 90) % 360 =
        // 0.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            // Adding 360 keeps the value non-negative: orientation 90 with display ROTATION_270
            // gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        Log.i(TAG,"rotate degress:"+result);
        return result;
    }

    /**
     * A null surfaceSize means the size is taken from the current shooting mode. The chosen size
     * must be non-null, because its width is read right after the switch.
     */
    public void setPreviewSize(CameraSize surfaceSize, ControlView controlView) {
        CameraSize cameraSize = surfaceSize;
        if (cameraSize == null){
            switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                    Log.d(TAG, "changeSurfaceSize: cameraSize = "+surfaceSize);
                    break;
                case 3:
                    cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                    break;
                case 7:
                    cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                    // Mode 7 prefers the high video size when any exist and falls back to the
                    // picture size.
                    if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size()>0) {
                        CameraVideoSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                        if (videoSize != null) {
                            cameraSize = new CameraSize(videoSize.getWidth(), videoSize.getHeight(), null);
                        }
                    }
                    break;
                default:
                    cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
                    break;
            }
        }
            int p_w = cameraSize.getWidth();
            int p_h = cameraSize.getHeight();
            // Integer cross-multiplication tests the ratio exactly, without float rounding:
            // 4000x3000 gives 12000 == 12000, so type 0; 1920x1080 gives 17280 == 17280, so type
            // 1.
            int big = (p_w>p_h?p_w:p_h);
            int small = (p_w<p_h?p_w:p_h);
            //0是3:4
            if(big*3 == small*4){
                changePreviewSize(0,cameraSize,controlView);
            }else if(big*9 == small*16){
                //1是16:9
                changePreviewSize(1,cameraSize,controlView);
            }else{
                // Any other ratio is type 2. getPreviewSize neither looks up nor caches a stored
                // size for it and returns getChangeSize's result directly.
                changePreviewSize(2,cameraSize,controlView);
            }
    }

    /**
     * 0是3:4
     * 1是16:9
     * @param type
     */
    private void changePreviewSize(int type,CameraSize cameraSize,ControlView controlView){
        // Computes the area left for the preview, fits a portrait preview of previewSize's ratio
        // into it, trims it for an anamorphic lens, then centres this view and the ControlView
        // with identical margins.
        int surfaceWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int surfaceHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight();
        Log.d(TAG, "changePreviewSize: surfaceWidth = "+surfaceWidth+" , surfaceHeight = "+surfaceHeight);
        // Both casts need this view and controlView to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
        params1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params1.height = RelativeLayout.LayoutParams.MATCH_PARENT;


        // Both insets are 0 dp, so top and bottom add nothing to the height or the margins.
        int top = dip2px(mContext,0);
        int bottom = dip2px(mContext,0);
        int notchHeight = CameraParametersUtils.getIntance().getNotchHeight();
        Log.d(TAG, "changePreviewSize: notchHeight = "+notchHeight);
        int surfaceTempHeight = 0;
        if(type == 0){
            surfaceTempHeight = surfaceHeight - bottom - top;
        }else{
            surfaceTempHeight = surfaceHeight;
        }
        // The notch height is always taken off the usable height, whatever the type.
        surfaceTempHeight = surfaceTempHeight - notchHeight;

        CameraSize previewSize = getPreviewSize(type,surfaceWidth,surfaceTempHeight);
        if (previewSize == null){
            previewSize = cameraSize;
        }
        // Mode 7 always previews at the capture size itself.
        if(Atom2Account.getInstance().userInfo.currentShootingModel == 7){
            previewSize = cameraSize;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize(previewSize);
        Log.d(TAG, "changePreviewSize: "+Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode
                + " , size = "+previewSize+" , cameraSize = "+cameraSize);
        int previewWidth;
        int previewHeight;
        // The capture size goes to the video setting in video mode and to the picture setting
        // otherwise.
        if (Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode){
            M2Camera2.getInstance().setVideoSize(cameraSize);
        }else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        }
        previewWidth = surfaceWidth;
        previewHeight = surfaceTempHeight;
        // shrink the width in steps of 10 until the scaled height fits the surface
        while (previewWidth>0){
            // previewSize.width is used as the long side. Example: 1920x1080 with a 1080-wide
            // screen and 1800 usable height gives 1920 at width 1080, 1813 at width 1020 (13
            // over), then 1795 at width 1010, which stops. The height may end up to 10 px above
            // surfaceTempHeight, which makes the vertical margins slightly negative.
            int height = previewSize.width*previewWidth/previewSize.height;
            previewHeight = height;
            if(height - surfaceTempHeight > 10){
                previewWidth = previewWidth - 10;
            }else{
                break;
            }
        }
        // If the loop shrank the width to zero or below, the full screen width is restored while
        // previewHeight keeps its last computed value.
        if (previewWidth <= 0){
            previewWidth = surfaceWidth;
        }

        int anamorphic_width = 0;
        int anamorphic_height = 0;
        if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens){
            if ((currentDegrees % 180) == 0) {
                // Keeps a coefficient-scaled part of the height, rounded down to a multiple of 16,
                // and splits the rest into equal bands. With height 1440 and a coefficient of 0.5,
                // 720 is kept and each band is 360.
                int left = (int) (previewHeight * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient()) / 16 * 16;
                anamorphic_height = (previewHeight - left) / 2;
            }else {
                int left = (int) (previewWidth * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient()) / 16 * 16;
                anamorphic_width = (previewWidth - left) / 2;
            }
        }
        // The stored surface size is the preview minus both anamorphic bands on the cropped axis.
        Atom2Account.getInstance().userInfo.camera2Parameters.setSurfaceSize(new CameraSize(previewWidth - anamorphic_width*2,previewHeight - anamorphic_height*2,null));
        Log.d(TAG, "changePreviewSize: width = "+previewWidth+" , height = "+previewHeight+" , anamorphic_width = "+anamorphic_width+" , anamorphic_height = "+anamorphic_height+" , surfaceTempHeight = "+surfaceTempHeight);
        if (type == 0){
            //3:4
            int marginLeft1 = (surfaceWidth - previewWidth) / 2 + anamorphic_width;
            // Centres the preview inside the width and the usable height, then pushes each edge in
            // by its anamorphic band.
            int marginTop1 = (surfaceTempHeight - previewHeight) / 2 + anamorphic_height + top;
            int marginBottom1 = (surfaceTempHeight - previewHeight) / 2 + anamorphic_height + bottom;
            params.setMargins(marginLeft1, marginTop1, marginLeft1, marginBottom1);
            params1.setMargins(marginLeft1, marginTop1, marginLeft1, marginBottom1);
        }else {
                int marginLeft1 = (surfaceWidth - previewWidth) / 2 + anamorphic_width;
                int marginTop1 = (surfaceTempHeight - previewHeight) / 2 + anamorphic_height;
                params.setMargins(marginLeft1, marginTop1, marginLeft1, marginTop1);
                params1.setMargins(marginLeft1, marginTop1, marginLeft1, marginTop1);
        }
        setLayoutParams(params);
        controlView.setLayoutParams(params1);
    }

    /**
     * With Camera2, reuses the preview size cached for 16:9 or 3:4. Otherwise, or when none is
     * cached, it asks CameraUtils for one and caches it for those two types. Later calls with
     * other surface dimensions then get the cached value.
     */
    private static CameraSize getPreviewSize(int type,int surfaceWidth,int surfaceTempHeight) {
        CameraSize size = null;
        if (CameraUtils.getInstance().isUseCamera2()){
            if (type == 1){
                size = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize_16to9();
            }else if(type == 0){
                size = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize_3to4();
            }
        }
        Log.d(TAG, "getPreviewSize: proportion = "+type+" , surfaceWidth = "+surfaceWidth+" , surfaceTempHeight = "+surfaceTempHeight);
        if (size == null){
            size = CameraUtils.getInstance().getChangeSize(surfaceWidth,surfaceTempHeight,type);
            if (CameraUtils.getInstance().isUseCamera2()){
                if (type == 1){
                    Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize_16to9(size);
                }else if(type == 0){
                    Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize_3to4(size);
                }
            }
        }
        Log.d(TAG,"getPreviewSize: "+size);
        return size;
    }

    private int dip2px(Context context, int dpValue) {
        if (context == null) {
            return dpValue;
        }
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, truncated to 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void clearDraw(boolean clear) {
        cameraRender.clearDraw(clear);
        // Needed in when-dirty mode so the cleared state is drawn at once.
        requestRender();
    }

    public void resetClear() {
        cameraRender.resetClearCount();
        requestRender();
    }

    /**
     * Only stored; the new value takes effect at the next changePreviewSize or resetCameraRotation
     * call.
     */
    public void setCurrentDegrees(int currentDegrees) {
        this.currentDegrees = currentDegrees;
    }
}
