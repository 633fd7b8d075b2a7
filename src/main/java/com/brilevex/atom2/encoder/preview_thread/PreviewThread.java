/*
 * Runs a single shared background looper thread that draws a camera texture through a filter into
 * a small offscreen EGL surface, reads the pixels back and passes them to up to three listeners.
 * startPreview starts the thread and waits until its handler exists. setFilter or
 * setDefaultWidth/Height then post a message that builds the EGL context, surface and filter at
 * the scaled size. startTracking turns drawing on, each framePreview posts one draw, and
 * stopPreview posts teardown followed by quitting the looper. Apart from the ready flag, the
 * fields are written by callers and read on the looper thread without locking.
 */
package com.brilevex.atom2.encoder.preview_thread;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PreviewThread implements Runnable {

    private static final String TAG = "PreviewThread";
    /**
     * Guards mReady and the creation of encodeHandler, so startPreview can block until the looper
     * thread has a handler.
     */
    private final Object mReadyFence = new Object();
    private EncoderHandler encodeHandler;

    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_INITFILTER = 0;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;

    private boolean mReady;
    /**
     * Set by startPreview before the thread starts and cleared when the looper exits, so a second
     * startPreview while running returns at once.
     */
    private boolean mRunning;

    private OffscreenSurface offscreenSurface;
    private EglCore mEglCore;
    private OnPixelReaderListener onPixelReaderListener;
    private OnTimeLapseListener onTimeLapseListener;
    private OnNightSceneListener onNightSceneListener;
    private EGLContext eglContext;
    private GPUImageFilter mFilter = null;
    /**
     * Size of the offscreen surface and read-back buffer, taken from the last MSG_CONTEXT, which
     * is the source size times frameScale.
     */
    private int mWidth;
    private int mHeight;
    private IntBuffer mIntBuffer;
    private int srcWidth;
    private int srcHeight;

    public void setOnNightSceneListener(OnNightSceneListener onNightSceneListener) {
        if (onNightSceneListener == null) {
            isStopNightSceneListener = true;
        } else {
            this.onNightSceneListener = onNightSceneListener;
            isStopNightSceneListener = false;
        }
    }

    public void setOnPixelReaderListener(OnPixelReaderListener onPixelReaderListener) {
        if (onPixelReaderListener == null) {
            isStopPixelReaderListener = true;
        } else {
            this.onPixelReaderListener = onPixelReaderListener;
            isStopPixelReaderListener = false;
        }
    }

    public void setOnTimeLapseListener(OnTimeLapseListener onTimeLapseListener) {
        if (onTimeLapseListener == null) {
            isStopTimeLapseListener = true;
        } else {
            this.onTimeLapseListener = onTimeLapseListener;
            isStopTimeLapseListener = false;
        }
    }

    /**
     * Timestamp in System.nanoTime units taken just before the read for the pixel-reader listener.
     */
    long pixelTime ;

    private int mTextureId;

    public static final float SCALE_P = 0.08F;

    /**
     * Default read-back scale: a 1250-pixel side becomes 100, and a 720 side becomes 57.6, which
     * truncates to 57.
     */
    private float frameScale = 1.0f / 12.5f;

    public float getFrameScale() {
        return frameScale;
    }

    public void setFrameScale(float frameScale) {
        this.frameScale = frameScale;
    }

    private int defaultWidth;
    private int defaultHeight;
    /**
     * A listener set to null is not dropped at once; these flags make onDraw deliver one more
     * frame to the old listener and then clear it.
     */
    private boolean isStopNightSceneListener = false;
    private boolean isStopPixelReaderListener = false;
    private boolean isStopTimeLapseListener = false;

    /**
     * Blocks a second stop message until startPreview resets it.
     */
    private boolean isStop = false;
    private boolean isTracking = false;

    private int currentDegrees = 0;
    private boolean isFrontCamera;
    /**
     * Builds the direct buffers GL reads from, at 4 bytes per float. The initial texture
     * coordinates depend on which camera is active when the singleton is first created.
     */
    private PreviewThread() {
        super();
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        }

        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.position(0);
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true)).position(0);
            }else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        }
        frameScale = 1.0f / 12.5f;
    }

    private static PreviewThread previewThread;

    /**
     * Double-checked creation of the single shared instance; every caller shares the same thread,
     * buffers and listeners.
     */
    public static PreviewThread getInstance() {
        if (previewThread == null) {
            synchronized (PreviewThread.class) {
                if (previewThread == null) {
                    previewThread = new PreviewThread();
                }
            }
        }
        return previewThread;
    }

    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;

    @Override
    public void run() {
        // The handler is created after Looper.prepare on this thread, so its messages are handled
        // here, where the EGL surface is made current.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startPreview, which is waiting with the fence held up to this point.
            mReadyFence.notify();
        }
        // Blocks until MSG_QUIT calls quit; the code below runs only after that.
        Looper.loop();

        Log.w(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            // Clearing the handler makes framePreview and changeSize post nothing afterward.
            // Clearing eglContext means setFilter has to be called again after a restart.
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void startPreview() {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureEncoder").start();
            // Waits in a loop so a spurious wakeup cannot let it continue early; an interrupt is
            // ignored and the wait goes on.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            isStop = false;
        }
    }

    /**
     * Posts MSG_STOPPREVIEW at most once per start, and only if the looper thread has a handler,
     * so the actual release happens on the GL thread.
     */
    public void stopPreview() {
        Log.d(TAG, "stopPreview: isStop = "+isStop+" , encodeHandler = "+encodeHandler);
        if (!isStop) {
            if (encodeHandler != null) {
                isStop = true;
                encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
            }
        }
    }

    /**
     * Runs on the handler thread via MSG_STOPPREVIEW. Nothing is torn down unless the surface,
     * filter and EGL core all exist. MSG_QUIT is always posted, so the looper ends either way.
     */
    public void release() {
        Log.d(TAG, "release: ");
        if (offscreenSurface != null && mFilter != null && mEglCore != null) {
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
        }
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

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
     * A zero argument keeps the stored dimension, so either side can be changed alone. Both stored
     * sides are scaled by frameScale and truncated, then posted as MSG_CONTEXT to rebuild the
     * surface. For example, 1000×720 gives 80×57. Nothing is posted before startPreview has
     * created the handler.
     */
    private void changeSize(int defaultWidth, int defaultHeight) {
        if (defaultWidth != 0) {
            this.defaultWidth = defaultWidth;
        }
        if (defaultHeight != 0) {
            this.defaultHeight = defaultHeight;
        }
        srcHeight = srcWidth = defaultHeight;
        float v = this.defaultWidth * frameScale;
        float v2 = this.defaultHeight * frameScale;
        int w = (int) v;
        int h = (int) v2;
        if (encodeHandler != null) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, w, h));
        }
    }

    /**
     * The handler reads the eglContext field when it handles MSG_CONTEXT, so it is stored before
     * changeSize posts the message.
     */
    public void setFilter(final EGLContext eglContext, int width, int height, int textureId) {
        this.eglContext = eglContext;
        this.mTextureId = textureId;
        changeSize(width,height);
    }
    /**
     * Must run on the looper thread, which handlerChangeFilter arranges. The old filter is
     * destroyed and an HSBFilter is sized to the current surface. If no surface was built yet, the
     * new filter gets a size of 0×0.
     */
    public void changeFilter(float hue) {
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        mFilter.adjustBrigness(hue);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    public void handlerChangeFilter(float hue){
        // The float is boxed into msg.obj and unboxed by the cast in handleMessage.
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER,hue).sendToTarget();
    }

    /**
     * Runs on the looper thread via MSG_CONTEXT. It tears down any previous surface, filter, EGL
     * core and buffer, then builds new ones sharing eglContext at width×height. A null context
     * leaves the old objects in place. If a step throws, the exception is only printed and the
     * later objects stay unset.
     */
    public void setEglContext(EGLContext eglContext, int width, int height) {
        Log.d(TAG, "setEglContext: "+width+" , "+height+" , eglContext = "+eglContext);
        if (eglContext == null) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }
        if (offscreenSurface != null) {
            offscreenSurface.releaseEglSurface();
        }
        if (mFilter != null) {
            mFilter.destroy();
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        this.mWidth = width;
        this.mHeight = height;
        try {
            mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
            offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            offscreenSurface.makeCurrent();
            // Sized from the scaled width and height; a new size needs a new buffer, which is why
            // this is rebuilt on every MSG_CONTEXT.
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1.0f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only while tracking. Any RuntimeException, including one from a filter or surface left
     * unset by a failed setEglContext, is printed so the looper keeps running.
     */
    public void onDraw() {
        try {
            if (isTracking) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                if (onPixelReaderListener != null && mIntBuffer != null) {
                    // The position is reset so each glReadPixels fills the buffer from the start.
                    // The one buffer is refilled for every listener, so a listener that keeps the
                    // buffer sees it overwritten by the next read or frame.
                    mIntBuffer.position(0);
                    pixelTime = System.nanoTime();
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    onPixelReaderListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    if (isStopPixelReaderListener) {
                        onPixelReaderListener = null;
                    }
                }
                if (onTimeLapseListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    onTimeLapseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    if (isStopTimeLapseListener) {
                        onTimeLapseListener = null;
                    }
                }
                if (onNightSceneListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    onNightSceneListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    if (isStopNightSceneListener) {
                        onNightSceneListener = null;
                    }
                }
                // Swapped only after all listeners have read, so each read sees this frame's
                // render.
                offscreenSurface.swapBuffers();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks readiness under the fence but reads the handler without it. A call before
     * startPreview finishes, or after the looper exits, simply drops the frame.
     */
    public void framePreview() {
        synchronized (mReadyFence) {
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
     * Does nothing unless tracking. Otherwise it rereads the camera rotation and rewrites the
     * texture coordinates in place.
     */
    public void switchCamera(){
        if (isTracking) {
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }


    private int currentRotation;
    /**
     * Texture coordinates are recomputed before tracking is enabled, so the first draw already
     * uses the current camera orientation.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: "+CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * Enables drawing without recomputing orientation; it uses whatever texture coordinates were
     * last written.
     */
    public void initTracker() {
        isTracking = true;
    }

    public void stopTracking() {
        isTracking = false;
    }

    public int getCurrentDegrees() {
        return currentDegrees;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    /**
     * setRotation asks CameraUtils for the facing, not this flag, so the flag only affects getters
     * and logging here.
     */
    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;

        switchCamera();
    }

    /**
     * Only stores the value and logs it. startTracking and switchCamera pass the stored value back
     * in.
     */
    public void changeDegrees(int degrees) {
        this.currentDegrees = degrees;
        switch (currentDegrees) {
            case 90: {
                break;
            }
            case 180: {
                break;
            }
            case 270: {
                break;
            }
            case 0:
            default: {
            }
        }


        Log.d(TAG, "changeDegrees: isFrontCamera = "+isFrontCamera+" , currentDegrees = "+currentDegrees);
    }



    /**
     * Overwrites the existing texture buffer in place and rewinds it so GL reads from the start.
     * When the shooting model is 3, a fixed mapping by facing is used. Otherwise the sensor
     * rotation picks a Rotation: for example, a back camera at 0 gives ROTATION_180 with a
     * horizontal flip, while a front camera flips both axes. Values other than 0/90/180/270 fall
     * to the default branch.
     */
    private void setRotation(){
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            }else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
            return;
        }
        boolean isFrontCamera = CameraUtils.getInstance().isFrontCamera();
        Rotation rotation ;
        switch (currentRotation) {
            case 180:
                if (isFrontCamera) {
                    rotation = Rotation.ROTATION_180;
                } else {
                    rotation = Rotation.NORMAL;
                }
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 270:
                rotation =  Rotation.ROTATION_270;
                break;
            case 0:
                if (isFrontCamera) {
                    rotation = Rotation.NORMAL;
                } else {
                    rotation =  Rotation.ROTATION_180;
                }
                break;
            default:
                if (isFrontCamera) {
                    rotation = Rotation.ROTATION_270;
                } else {
                    rotation = Rotation.ROTATION_90;
                }
        }
        if (isFrontCamera){
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation,true, true)).position(0);
        }else {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation,true,false)).position(0);
        }
    }


    /**
     * Unlike setRotation, allocates a fresh direct buffer on each call, sized from the matching
     * table. Any degree value other than 90, 180 or 270 gives NORMAL. The null check only returns
     * early before the constructor has built the buffer.
     */
    public void changedRotation(int degrees, boolean flipHorizontal, boolean flipVertical){
        if (mGLTextureBuffer == null) return;
        switch (degrees) {
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
        mGLTextureBuffer.position(0);
    }

    /**
     * Dispatches messages on the looper thread that created it, running the enclosing instance's
     * GL work in the order the messages were posted.
     */
    public class EncoderHandler extends Handler{
        private WeakReference<PreviewThread> previewThread;
        public EncoderHandler(PreviewThread previewThread) {
            this.previewThread = new WeakReference<PreviewThread>(previewThread);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewThread thread = this.previewThread.get();
            switch (msg.what) {
                case MSG_CONTEXT:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    // Uses the eglContext field as stored when the message is handled, not when it
                    // was posted.
                    setEglContext(eglContext, width, height);
                    break;
                case MSG_FRAMEPREVIEW:
                    onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    // release posts MSG_QUIT, so the looper ends after any messages already queued
                    // ahead of it.
                    release();
                    break;
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_CHANGE_FILTER:
                    float hue = (float) msg.obj;
                    changeFilter(hue);
                    break;
                // These codes have no work here and are ignored like unknown codes.
                case MSG_TEXTUREID:
                case MSG_LISTENER:
                case MSG_INITFILTER:
                default:

                    break;
            }
        }
    }


    /**
     * Called on the looper thread with the read-back buffer and its size; the buffer is reused for
     * the next read.
     */
    public interface OnNightSceneListener {
        void onPixelReader(IntBuffer intBuffer, final int width, final int height);
    }

    /**
     * Called on the looper thread right after a read timed by pixelTime; it receives the same
     * shared buffer.
     */
    public interface OnPixelReaderListener {
        void onPixelReader(IntBuffer intBuffer, final int width, final int height);
    }

    /**
     * Same call pattern as the other listeners; it is served after the pixel-reader listener
     * within a frame.
     */
    public interface OnTimeLapseListener {
        void onPixelReader(IntBuffer intBuffer, final int width, final int height);
    }
}
