/*
 * Runs one looper thread that owns an offscreen EGL surface sharing the caller's EGL context,
 * draws the camera texture into it through a GPU filter, and reads the pixels back for a gesture
 * callback. startPreview starts the thread and blocks until its handler exists. setFilter or the
 * default-size setters then post MSG_CONTEXT, which builds the EGL core, surface, read buffer and
 * filter on that thread. Each framePreview posts one draw, which only runs after startTracking or
 * initTracker and once a filter exists. stopPreview goes ahead only when all five listener stop
 * flags are set, and it posts a release that ends by quitting the looper.
 */
package com.brilevex.atom2.encoder.ncnn_thread;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.OffscreenSurface;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.HSBFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 识别
 */
public class GestureThread implements Runnable {
    private static final String TAG = "GestureThread";
    /**
     * Guards mReady and the handler handoff: run() sets mReady and notifies under this lock,
     * startPreview waits on it, and framePreview reads mReady under it.
     */
    private final Object mReadyFence = new Object();
    /**
     * Set by startPreview before the thread starts and cleared only after the looper exits, so a
     * second startPreview while the thread lives returns early.
     */
    private boolean mRunning;
    private boolean mReady;
    /**
     * Created on the worker thread inside run() and nulled after the looper quits; GL work is
     * posted through it so that it runs on that thread.
     */
    private EncoderHandler encodeHandler;
    /**
     * Camera texture from the shared context that onDraw samples; set by setFilter.
     */
    private int mTextureId;
    /**
     * Context handed in by setFilter; MSG_CONTEXT rebuilds the EGL core from it, and run() clears
     * it on exit.
     */
    private EGLContext eglContext;
    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    private GPUImageFilter mFilter;
    private OnGesturesListener onGesturesListener;
    private OnFaceDetectListener onFaceDetectListener;
    private OnObjectsListener onObjectsListener;
    private OnObjectTrackListener onObjectTrackListener;
    private OnSimplePoseListener onSimplePoseListener;
    /**
     * The five stop flags start true and flip with each setter; canStopThread needs all of them
     * true before stopPreview will tear the thread down.
     */
    private boolean isStopFaceDetectListener = true;
    private boolean isStopObjectsListener = true;
    private boolean isStopObjectTrackListener = true;
    private boolean isStopSimplePoseListener = true;
    private boolean isStopGesturesListener = true;
    /**
     * Size of the offscreen surface and of each glReadPixels, set only by setEglContext.
     */
    private int mWidth; // 宽
    private int mHeight; // 高
    /**
     * Fixed size used for the surface whenever any listener reference is held; see
     * isChangePreviewThreadSize.
     */
    public static final int CNN_WIDTH = 720;
    public static final int CNN_HEIGHT = 1280;
    private static final int MSG_FRAMEPREVIEW   = 1;
    private static final int MSG_STOPPREVIEW    = 2;
    private static final int MSG_CONTEXT        = 3;
    private static final int MSG_TEXTUREID      = 4;
    private static final int MSG_LISTENER       = 5;
    private static final int MSG_QUIT           = 8;
    private static final int MSG_CHANGE_FILTER  = 9;
    private static final int MSG_INITFILTER     = 0;
    private int defaultWidth; // 默认宽
    private int defaultHeight; // 默认高
    private int srcWidth; // 原始宽
    private int srcHeight; // 原始高
    private static GestureThread ncnnThread;
    /**
     * Scale applied to the default size when no listener is held; for 1080x1920 it gives (int)86.4
     * = 86 by (int)153.6 = 153.
     */
    public static final float SCALE_P = 0.08f;
    /**
     * Read-back target for glReadPixels; freed and rebuilt with the surface, and re-created in
     * onDraw if it is missing.
     */
    private IntBuffer mIntBuffer;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private float frameScale = SCALE_P;
    /**
     * Set by stopPreview so that a second call does nothing until startPreview clears it.
     */
    private boolean isStop = false;
    /**
     * Camera rotation read from CameraUtils; setRotation uses it only when the sensor orientation
     * is unavailable.
     */
    private int currentRotation;
    private boolean isTracking = false;// 是否开始识别
    /**
     * Device angle in degrees; setRotation rounds it to the nearest multiple of 90.
     */
    private int currentDegrees = 0;
    /**
     * Builds the full-screen quad buffer and an initial texture-coordinate buffer chosen by the
     * stored camera id: id 1 gets a 270 degree rotation flipped vertically, and any other id a 90
     * degree rotation flipped horizontally.
     */
    public GestureThread(){
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // Rewinding after the put lets GL read the vertices from the start.
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        }
        boolean isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.position(0);
            if (isFront){
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        }
        frameScale = SCALE_P ;
    }

    /**
     * Lazily creates the one shared instance with a double check, so the lock is taken only while
     * the instance is still null.
     */
    public static GestureThread getInstance(){
        if (ncnnThread == null){
            synchronized (GestureThread.class){
                if (ncnnThread == null){
                    ncnnThread = new GestureThread();
                }
            }
        }
        return ncnnThread;
    }

    /**
     * 人脸识别回调
     */
    public void setOnFaceDetectListener(OnFaceDetectListener listener){
        Log.d(TAG,"setOnFaceDetectListener: listener = " + listener);
        // A null listener sets the stop flag and drops the old reference.
        if (listener == null) {
            onFaceDetectListener = null;
            isStopFaceDetectListener = true;
        } else {
            onFaceDetectListener = listener;
            isStopFaceDetectListener = false;
        }
    }

    /**
     * 多目标追踪
     */
    public void setOnObjectsListener(OnObjectsListener listener){
        // Same pattern as the face setter. These listeners are never handed pixels here; they only
        // affect sizing and the stop check.
        if (listener == null) {
            onObjectsListener = null;
            isStopObjectsListener = true;
        } else {
            onObjectsListener = listener;
            isStopObjectsListener = false;
        }
    }

    /**
     * 单目标追踪
     */
    public void setOnObjectTrackListener(OnObjectTrackListener listener){
        if (listener == null) {
            onObjectTrackListener = null;
            isStopObjectTrackListener = true;
        } else {
            onObjectTrackListener = listener;
            isStopObjectTrackListener = false;
        }
    }

    /**
     * 人体骨骼识别
     */
    public void setOnSimplePoseListener(OnSimplePoseListener listener){
        if (listener == null) {
            onSimplePoseListener = null;
            isStopSimplePoseListener = true;
        } else {
            onSimplePoseListener = listener;
            isStopSimplePoseListener = false;
        }
    }

    /**
     * 手势识别
     */
    public void setOnGesturesListener(OnGesturesListener listener){
        // Unlike the other setters, null here keeps the old reference. The next frame onDraw reads
        // is still handed to it, and only then is it dropped; until that happens
        // isChangePreviewThreadSize still counts it.
        if (listener == null) {
            isStopGesturesListener = true;
        } else {
            onGesturesListener = listener;
            isStopGesturesListener = false;
        }
    }

    /**
     * Worker thread body: prepares a looper, publishes the handler under the fence and wakes
     * startPreview, then blocks in Looper.loop until MSG_QUIT. Afterwards it resets the running
     * state and drops the handler and context, so startPreview can start a fresh thread.
     */
    @Override
    public void run() {
        // 为本次运行的线程初始化looper
        Looper.prepare();
        synchronized(mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");
        synchronized(mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    /**
     * True from startPreview until the looper has quit.
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Holds the fence while starting the worker. wait() releases it so run() can enter its own
     * synchronized block, and the loop re-checks mReady so an interrupt or early wakeup just waits
     * again.
     */
    public void startPreview(){
        Log.d(TAG,"Encoder: startPreview()");
        synchronized(mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureEncoder").start();
            Log.d(TAG,"Encoder: startPreview() ---------");
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                }
            }
            Log.d(TAG,"Encoder: startPreview() end...");
            // Clearing isStop re-arms stopPreview for this run.
            isStop = false;
        }
    }

    /**
     * Does nothing if already stopping, if the thread never started, or while any listener still
     * has its stop flag false.
     */
    public void stopPreview(){
        if (isStop || encodeHandler == null){
            return;
        }
        if (!canStopThread()){
            return;
        }
        isStop = true;
        isTracking = false;
        // Dropping pending messages first means no queued draw or context rebuild runs after the
        // stop, and MSG_STOPPREVIEW is the next message the looper handles.
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
    }

    private boolean canStopThread(){
        return isStopFaceDetectListener &&
                isStopSimplePoseListener &&
                isStopGesturesListener &&
                isStopObjectTrackListener &&
                isStopObjectsListener;
    }

    /**
     * Runs on the worker thread through MSG_STOPPREVIEW, where the EGL context is current. It
     * destroys the filter before the surface and the surface before the core.
     */
    public void release(){
        Log.d(TAG,"release: ----");
        // If any GL object is missing, nothing is released and only MSG_QUIT is posted, so the
        // looper still stops.
        if (offscreenSurface == null || mFilter == null || mEglCore == null){
            encodeHandler.sendEmptyMessage(MSG_QUIT);
            return;
        }
        mFilter.destroy();
        offscreenSurface.releaseEglSurface();
        mEglCore.release();
        offscreenSurface = null;
        mFilter = null;
        mEglCore = null;
        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        // MSG_QUIT is queued behind the current message, so the looper quits only after release
        // returns.
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * Passing 0 for the other side leaves defaultHeight unchanged; the call then posts a rebuild
     * at the new size.
     */
    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        changeSize(defaultWidth,0);
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        changeSize(0,defaultHeight);
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    /**
     * Updates only the nonzero sides of the default size, derives the source size from the height
     * argument, and posts MSG_CONTEXT with the target size in arg1 and arg2. Example with height
     * 1280: 9/16 rounds half up to 0.563, so srcWidth is (int)720.64 = 720. Before startPreview
     * there is no handler, so only the fields change.
     */
    private void changeSize(int width,int height){
        if (width != 0){
            defaultWidth = width;
        }
        if (height != 0){
            defaultHeight = height;
        }
        srcWidth = (int) (height * new BigDecimal(9f / 16).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
        srcHeight = height;
        int curWidth = (int) (defaultWidth * frameScale);
        int curHeight = (int) (defaultHeight * frameScale);
        // Any listener reference that is held forces a fixed 720x1280. Cleared listeners drop
        // their references, so the scaled size applies once none is held.
        if (isChangePreviewThreadSize()){
            curWidth = CNN_WIDTH;
            curHeight = CNN_HEIGHT;
        }
        if (encodeHandler != null) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, curWidth, curHeight));
        }
    }

    /**
     * Stores the shared context and texture, then posts the rebuild. MSG_CONTEXT reads the context
     * later on the worker thread, so it is set before that message is queued.
     */
    public void setFilter(EGLContext eglContext,int w,int h,int mTextureId) {
        this.eglContext = eglContext;
        this.mTextureId = mTextureId;
        changeSize(w, h);
    }

    /**
     * Runs on the worker thread through MSG_CHANGE_FILTER. It replaces the filter with an
     * HSBFilter at the given brightness and sizes it to the current surface, relying on the
     * context made current by setEglContext.
     */
    public void changeFilter(float brightness){
        Log.d(TAG,"changeFilter: -----");
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        ((HSBFilter) mFilter).adjustBrigness(brightness);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * Boxes the brightness as a Float in msg.obj for the handler to unbox; it needs startPreview
     * first because it uses encodeHandler.
     */
    public void handlerChangeFilter(float brightness){
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER,brightness).sendToTarget();
    }

    /**
     * Worker-thread handler for MSG_CONTEXT: tears down the filter, surface, core and read buffer,
     * then rebuilds them at the new size on the shared context. A null context returns before
     * anything is torn down, keeping the previous setup. If a step throws, the error is printed
     * and the later pieces stay null; onDraw returns early while mFilter is null.
     */
    public void setEglContext(EGLContext eglContext,int width,int height) {
        Log.d(TAG,"setEglContext: " + width + " , " + height + " , eglContext = " + eglContext);
        if (eglContext == null){
            Log.e(TAG,"setEglContext: eglContext = null");
            return;
        }
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        if (offscreenSurface != null) {
            offscreenSurface.releaseEglSurface();
            offscreenSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (mIntBuffer != null){
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        mWidth = width;
        mHeight = height;
        try {
            mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
            offscreenSurface = new OffscreenSurface(mEglCore,mWidth,mHeight);
            // The surface is made current before the filter is created and initialised, since GL
            // calls act on the current context.
            offscreenSurface.makeCurrent();
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight *4);
            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Time in nanoseconds taken just before each glReadPixels in onDraw.
     */
    long pixelTime;

    /**
     * Worker-thread handler for MSG_FRAMEPREVIEW: draws the camera texture through the filter with
     * the current quad and texture coordinates, reads the mWidth by mHeight RGBA result into
     * mIntBuffer, and passes it to the gesture listener only. A runtime exception is printed and
     * the rest of that frame is skipped.
     */
    public void onDraw() {
        try {
            if (!isTracking || mFilter == null){
                return;
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            mFilter.onDraw(mTextureId,mGLCubeBuffer,mGLTextureBuffer);
            if (mIntBuffer == null){
                mIntBuffer = IntBuffer.allocate(mWidth * mHeight *4);
            }
            mIntBuffer.position(0);
            pixelTime = System.nanoTime();
            GLES20.glReadPixels(0, 0, mWidth ,  mHeight , GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE , mIntBuffer);
            if (onGesturesListener != null && mIntBuffer != null) {
                // Rewinds after the read so the listener sees the pixels from index 0.
                mIntBuffer.position(0);
                onGesturesListener.onPixelReader(mIntBuffer,mWidth,mHeight);
                // After a null was set, this delivers one last frame and then drops the reference,
                // so later frames and the size check ignore it.
                if (isStopGesturesListener){
                    onGesturesListener = null;
                }
            }
            offscreenSurface.swapBuffers();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }


    /**
     * Posts one draw request. Before the worker has published its handler, or after it has exited,
     * the call is dropped.
     */
    public void framePreview(){
        synchronized(mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        if (encodeHandler == null) {
            return;
        }
        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    /**
     * Recomputes the texture coordinates for the current camera only while tracking; otherwise
     * startTracking does it when tracking begins.
     */
    public void switchCamera() {
        if (isTracking){
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }

    /**
     * Refreshes the rotation and texture buffer before enabling draws, so the first tracked frame
     * uses coordinates for the present camera. setRotation runs before changeDegrees here, so it
     * works from the currentDegrees already stored.
     */
    public void startTracking(){
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * Enables draws without rebuilding the texture coordinates, so the existing buffer is used as
     * it is.
     */
    public void initTracker(){
        isTracking = true;
    }

    public void stopTracking(){
        isTracking = false;
    }

    public int getCurrentDegrees() {
        return currentDegrees;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    /**
     * Stores the flag and reapplies the rotation through switchCamera.
     */
    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
        switchCamera();
    }

    private boolean isFrontCamera = false;
    /**
     * Stores the angle that setRotation rounds on its next call, and logs it.
     */
    public void changeDegrees(int degrees){
        currentDegrees = degrees;
        Rotation rotation ;
        Rotation rotationFlip180 ;
        switch (currentDegrees) {
            case 90:
                rotation = Rotation.ROTATION_180;
                rotationFlip180 = Rotation.NORMAL;
                break;
            case 180:
                rotation = Rotation.ROTATION_90;
                rotationFlip180 = Rotation.ROTATION_270;
                break;
            case 270:
                rotation = Rotation.NORMAL;
                rotationFlip180 = Rotation.ROTATION_180;
                break;
            case 360:
            case 0:
            default:
                rotation = Rotation.ROTATION_270;
                rotationFlip180 = Rotation.ROTATION_90;
                break;
        }
        Log.d(TAG,"changeDegrees: isFrontCamera = " + isFrontCamera + " , currentDegrees = " + currentDegrees);
    }

    /**
     * Combines the device angle with the camera sensor orientation to pick a rotation, then builds
     * texture coordinates flipped horizontally, and also vertically when the stored camera id is
     * 1. Front-facing sensors subtract the angle and back-facing ones add it.
     */
    private void setRotation() {
        boolean isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        Rotation rotation;
        int jiaodu = currentRotation;
        // 识别角度取整到 90 的倍数
        int ncnn_jiaodu = (currentDegrees + 45) / 90 * 90;
        Integer v = M2Camera2.getInstance().getCharacteristics_sensor_orientation();
        // Example: currentDegrees 100 rounds to 90. A front sensor at 270 gives (360+270-90)%360 =
        // 180, and a back sensor at 90 gives (90+90)%360 = 180. Without a sensor value, the
        // CameraUtils rotation is used unchanged.
        if (v != null) {
            if (M2Camera2.getInstance().isCharacteristics_is_front_facing()) { // 前置摄像 ，与手机方向相反，
                int dij = (360 + v - ncnn_jiaodu) ;
                jiaodu = dij % 360;
            } else {                    // 后置摄像 , 与手机方向一致
                int dij = (v + ncnn_jiaodu);
                jiaodu = dij % 360;
            }
        }
        switch (jiaodu) {
            case 0:
                rotation = isFront ? Rotation.NORMAL : Rotation.ROTATION_180;
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = isFront ? Rotation.ROTATION_180 : Rotation.NORMAL;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            // Any angle not matched above falls back to 270 for camera id 1 and to 90 otherwise.
            default:
                rotation = isFront ? Rotation.ROTATION_270 : Rotation.ROTATION_90;
                break;
        }

        // Fills a new buffer rewound to 0 and then swaps it in, so onDraw reads the new
        // coordinates from the start.
        FloatBuffer textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        if (isFront){
            textureBuffer.put(TextureRotationUtil.getRotation(rotation,true,true)).position(0);
        } else {
            textureBuffer.put(TextureRotationUtil.getRotation(rotation,true,false)).position(0);
        }
        mGLTextureBuffer = textureBuffer;
    }

    /**
     * Replaces the texture buffer with coordinates for 90, 180 or 270 degrees with the given
     * flips; 0, 360 and any other value give the unrotated coordinates. It does nothing while no
     * texture buffer exists.
     */
    public void changedRotation(int degrees, boolean flipHorizontal, boolean flipVertical){
        if (mGLTextureBuffer == null) return;
        switch (degrees) {
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            case 360:
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
    }

    /**
     * True when any of the five listener references is held, including a gesture listener whose
     * stop flag is set but which has not been dropped yet; changeSize then uses 720x1280.
     */
    private boolean isChangePreviewThreadSize(){
        if (onFaceDetectListener != null) {
            return true;
        }
        if (onObjectTrackListener != null || onObjectsListener != null) {
            return true;
        }
        if (onGesturesListener != null) {
            return true;
        }
        return onSimplePoseListener != null;
    }

    /**
     * Bound to the worker looper because run() creates it after Looper.prepare, so every message
     * below runs on that thread. The inner class calls the enclosing instance directly.
     */
    public class EncoderHandler extends Handler {
        private WeakReference<GestureThread> ncnnThreadWeakReference;

        public EncoderHandler(GestureThread gestureThread){
            ncnnThreadWeakReference = new WeakReference<GestureThread>(gestureThread);
        }

        @Override
        public void handleMessage(Message msg) {
            GestureThread gestureThread = ncnnThreadWeakReference.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_FRAMEPREVIEW:
                    GestureThread.this.onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    GestureThread.this.release();
                    break;
                case MSG_CONTEXT:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    // Uses the context stored by setFilter together with the size chosen by
                    // changeSize.
                    GestureThread.this.setEglContext(GestureThread.this.eglContext,width,height);
                    break;
                case MSG_TEXTUREID:
                // These two codes are accepted and do nothing.
                case MSG_LISTENER:

                    break;
                case MSG_QUIT:
                    // Quitting ends Looper.loop in run(), which then clears the running state.
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                        looper.quit();
                    break;
                case MSG_CHANGE_FILTER:
                    // Unboxes the Float placed by handlerChangeFilter.
                    float brightness = (Float) msg.obj;
                    GestureThread.this.changeFilter(brightness);
                    break;
            }
        }
    }


    /**
     * 人脸识别回调
     */
    public interface OnFaceDetectListener {
        /**
         * Registering one forces the 720x1280 size and blocks stopPreview until it is cleared.
         */
        void onPixelReader(IntBuffer intBuffer,int w,int h);
    }

    /**
     * 多目标追踪回调
     */
    public interface OnObjectsListener {
        /**
         * Registering one forces the 720x1280 size and blocks stopPreview until it is cleared.
         */
        void onPixelReader(IntBuffer intBuffer,int w,int h);
    }

    /**
     * 单目标追踪
     */
    public interface OnObjectTrackListener {
        /**
         * Registering one forces the 720x1280 size and blocks stopPreview until it is cleared.
         */
        void onPixelReader(IntBuffer intBuffer,int w,int h);
    }

    /**
     * 人体骨骼识别回调
     */
    public interface OnSimplePoseListener {
        /**
         * Registering one forces the 720x1280 size and blocks stopPreview until it is cleared.
         */
        void onPixelReader(IntBuffer intBuffer,int w,int h);
    }

    /**
     * 手势识别回调
     */
    public interface OnGesturesListener {
        /**
         * Called on the worker thread after each tracked frame, with the buffer rewound and the
         * surface size. The same buffer is refilled on the next frame unless the surface is
         * rebuilt.
         */
        void onPixelReader(IntBuffer intBuffer,int w,int h);
    }


}
