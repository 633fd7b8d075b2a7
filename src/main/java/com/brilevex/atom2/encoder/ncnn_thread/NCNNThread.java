/*
 * Runs a dedicated Looper thread that shares an outside EGL context. On that thread it draws a
 * given texture into a small offscreen surface through a GPUImageFilter, reads the result back
 * with glReadPixels and hands the RGBA pixels to whichever detection listeners are set. Callers
 * start the thread with startPreview, then supply the context, texture and size through setFilter
 * or the size setters; these post MSG_CONTEXT so the EGL objects are built on the worker thread.
 * Drawing is enabled with startTracking or initTracker, and framePreview is then called once per
 * frame. The rotation methods rewrite the shared texture-coordinate buffer that each draw reads,
 * and stopPreview posts MSG_STOPPREVIEW, which frees the GL objects and ends the loop.
 */
package com.brilevex.atom2.encoder.ncnn_thread;

import android.graphics.Bitmap;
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
import com.brilevex.atom2.utils.GestureRecognition;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The same object is both the thread body and the holder of all GL state, so run should be started
 * only through startPreview to keep mRunning and the ready fence consistent.
 */
public class NCNNThread implements Runnable {

    private final static String TAG = "NCNNThread";

    /**
     * Message codes handled by EncoderHandler; MSG_TEXTUREID, MSG_INITFILTER and MSG_LISTENER are
     * accepted there but do nothing.
     */
    private static final int MSG_INITFILTER = 0;
    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;


    public static final float SCALE_P = 0.08f;
    private float frameScale = SCALE_P;

    /**
     * Fixed offscreen size that changeSize uses instead of the scaled one whenever any detection
     * listener is set.
     */
    public static final int CNN_WIDTH = 352;
    public static final int CNN_HEIGHT = 288;
    /**
     * Full preview size as last given to changeSize; a zero argument there leaves the stored value
     * unchanged.
     */
    private int defaultWidth;
    private int defaultHeight;

    /**
     * srcWidth is derived from defaultHeight with the 1.222 factor; onDraw compares it with
     * defaultWidth to pick the horizontal scale.
     */
    private int srcWidth;
    private int srcHeight;

    /**
     * A stop flag is raised when its setter receives null, but the listener reference is kept
     * until onDraw has delivered one more frame; stopPreview runs only when all five flags are
     * true.
     */
    private boolean isStopFaceDetectListener = true;
    private boolean isStopObjectsListener = true;
    private boolean isStopObjectTrackListener = true;
    private boolean isStopSimplePoseListener = true;
    private boolean isStopGesturesListener = true;
    private OnFaceDetectListener onFaceDetectListener;
    private OnObjectsListener onObjectsListener;
    private OnObjectTrackListener onObjectTrackListener;
    private OnSimplePoseListener onSimplePoseListener;
    private OnGesturesListener onGesturesListener;

    /**
     * Lazily created shared instance; the constructor is public too, so other instances can also
     * exist.
     */
    private static NCNNThread ncnnThread;
    private EGLContext eglContext;
    private GestureRecognition mGestureRecognition;
    /**
     * Set by stopPreview so that repeated calls return at once, and cleared again by startPreview.
     */
    private boolean isStop = false;

    /**
     * The null test runs outside the lock so that later calls skip synchronisation, and runs again
     * inside it so that two callers racing on the first call do not both construct an instance.
     */
    public static NCNNThread getInstance() {

        if (ncnnThread == null) {
            synchronized (NCNNThread.class) {
                if (ncnnThread == null)
                    ncnnThread = new NCNNThread();
            }

        }

        return ncnnThread;
    }

    /**
     * Builds the vertex and texture-coordinate buffers before any GL context exists, using 4 bytes
     * per float in direct, native-ordered buffers, with the position reset to 0 so that readers
     * start at the first value. The starting texture coordinates depend on which camera
     * CameraUtils reports at construction time; setRotation and changeDegrees overwrite them
     * later.
     */
    public NCNNThread() {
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
            } else
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
        }
        frameScale = SCALE_P;
    }

    /**
     * Timestamp, in nsec, taken just before the pixels are read.
     */
    long pixelTime;

    private GPUImageFilter mFilter;

    /**
     * Created on the worker thread in run, and null before that and after the loop exits, so
     * callers check it before posting.
     */
    private EncoderHandler encodeHandler;
    /**
     * Guards the hand-off of mReady, mRunning and encodeHandler between startPreview and run.
     */
    private final Object mReadyFence = new Object();
    private boolean mRunning;
    private boolean mReady;

    /**
     * Passing null only raises the stop flag. The listener stays set, which keeps the CNN size and
     * scaling active, until onDraw has given it one more frame and cleared it on the worker
     * thread.
     */
    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        Log.d(TAG, "setOnFaceDetectListener: listener = " + listener);
        if (listener == null)
            this.isStopFaceDetectListener = true;
        else {
            this.onFaceDetectListener = listener;
            this.isStopFaceDetectListener = false;
        }
    }

    /**
     * Null is handled as in setOnFaceDetectListener: the old listener still receives one frame.
     */
    public void setOnObjectsListener(OnObjectsListener listener) {
        if (listener == null)
            this.isStopObjectsListener = true;
        else {
            this.onObjectsListener = listener;
            this.isStopObjectsListener = false;
        }
    }

    /**
     * Object tracking shares the CNN sizing with every other listener type while its reference is
     * non-null.
     */
    public void setOnObjectTrackListener(OnObjectTrackListener listener) {
        if (listener == null)
            this.isStopObjectTrackListener = true;
        else {
            this.onObjectTrackListener = listener;
            this.isStopObjectTrackListener = false;
        }
    }

    /**
     * Same null handling as the other setters; the flag feeds canStopThread.
     */
    public void setOnSimplePoseListener(OnSimplePoseListener listener) {
        if (listener == null)
            this.isStopSimplePoseListener = true;
        else {
            this.onSimplePoseListener = listener;
            this.isStopSimplePoseListener = false;
        }
    }

    /**
     * Same null handling as the other setters; the listener is cleared only inside onDraw.
     */
    public void setOnGesturesListener(OnGesturesListener listener) {
        if (listener == null)
            this.isStopGesturesListener = true;
        else {
            this.onGesturesListener = listener;
            this.isStopGesturesListener = false;
        }
    }

    /**
     * Body of the worker thread. The handler must be created after Looper.prepare so that it binds
     * to this thread's queue, and mReady is set and notified under the fence so that startPreview
     * stops waiting only once encodeHandler can accept messages. Looper.loop blocks until MSG_QUIT
     * calls quit; afterwards the state is cleared so that startPreview can start a fresh thread.
     */
    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.w(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    /**
     * Returns true if the encoder thread is running.
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Starts the handler thread and waits until it is ready.
     */
    public void startPreview() {
        Log.d(TAG, "Encoder: startPreview()");

        // The wait sits in a loop, so a spurious wakeup or an ignored interrupt goes back to
        // waiting until run has set mReady. A second call while the thread is running returns
        // early and leaves isStop as it was.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            } else {
                mRunning = true;
                new Thread(this, "TextureEncoder").start();
                Log.d(TAG, "Encoder: startPreview() ---------");
                while (!mReady) {
                    try {
                        mReadyFence.wait();
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }

            Log.d(TAG, "Encoder: startPreview() end...");
            isStop = false;
        }
    }

    /**
     * Does nothing while any listener stop flag is still false, so one active listener keeps the
     * thread alive. Pending messages are dropped first so that queued frames or size changes do
     * not run before MSG_STOPPREVIEW; clearing isTracking makes any later draw request return at
     * once.
     */
    public void stopPreview() {
        if (isStop || encodeHandler == null) return;
        if (!canStopThread()) return;
        isStop = true;
        isTracking = false;
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
    }

    /**
     * Reads the stop flags, not the listener references, so it turns true as soon as every setter
     * has last received null.
     */
    private boolean canStopThread() {
        return isStopFaceDetectListener && isStopSimplePoseListener &&
                isStopGesturesListener && isStopObjectTrackListener &&
                isStopObjectsListener;
    }

    /**
     * Reached on the worker thread through MSG_STOPPREVIEW, so the filter, surface and core are
     * destroyed in that order on the thread that owns them. It always ends by posting MSG_QUIT,
     * which is handled after anything already queued.
     */
    public void release() {

        Log.d(TAG, "release: ----");
        // If any GL object is already gone, only MSG_QUIT is sent, so the looper still stops.
        if (offscreenSurface == null || mFilter == null || mEglCore == null) {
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

        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * The field is written before changeSize is called, so a zero width is stored here even though
     * changeSize ignores zero; the height is passed as 0 so that it is kept.
     */
    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        changeSize(defaultWidth, 0);
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        changeSize(0, defaultHeight);
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    /**
     * Recomputes the offscreen size and, if the worker thread exists, posts it in arg1 and arg2 of
     * MSG_CONTEXT, which rebuilds the EGL surface with the stored eglContext. Before startPreview
     * the values are only stored and no surface is built.
     */
    private void changeSize(int nWidth, int nHeight) {
        if (nWidth != 0)
            this.defaultWidth = nWidth;
        if (nHeight != 0)
            this.defaultHeight = nHeight;

        // srcWidth and srcHeight come from the stored defaultHeight, so a call with nHeight 0 (as
        // from setDefaultWidth) keeps them. Example: height 720 gives 1.222 * 720 = 879.84,
        // truncated to srcWidth 879.
        srcWidth = (int) (new BigDecimal(1.2222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultHeight);
        srcHeight = defaultHeight;

        // Without listeners the surface is the preview size scaled by frameScale and truncated,
        // for example 1280x720 at 0.08 gives 102x57.
        int wi = (int) (defaultWidth * frameScale),
                hi = (int) (defaultHeight * frameScale);
        // Any detection listener needs the fixed CNN input size
        if (isChangePreviewThreadSize()) {
            wi = CNN_WIDTH;
            hi = CNN_HEIGHT;
        }
        if (encodeHandler != null)
            encodeHandler.sendMessage(
                    encodeHandler.obtainMessage(MSG_CONTEXT, wi, hi));
    }

    /**
     * Stores the shared context and source texture for the worker thread. The EGL setup itself
     * happens later, when MSG_CONTEXT is handled.
     */
    public void setFilter(EGLContext eglContext, int width, int height, int textureId) {
        this.eglContext = eglContext;
        this.mTextureId = textureId;
        changeSize(width, height);
    }

    /**
     * Creates GL programs, so it must run on the worker thread with the offscreen surface current;
     * handlerChangeFilter posts it there. It swaps in an HSBFilter sized to the current surface
     * from mWidth and mHeight.
     */
    public void changeFilter(float adjust) {
        Log.d(TAG, "changeFilter: -----");
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        mFilter.adjustBrigness(adjust);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * Boxes adjust into msg.obj, which the handler unboxes as a Float; encodeHandler must exist,
     * so call this only after startPreview.
     */
    public void handlerChangeFilter(float adjust) {
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, adjust).sendToTarget();
    }

    /**
     * Handles each MSG_CONTEXT on the worker thread. It tears down the earlier filter, surface and
     * pixel buffer, then builds an EglCore sharing eglContext, so that mTextureId from the other
     * context can be sampled, and an offscreen surface of the requested size, made current here. A
     * null context returns before anything is freed, keeping the old objects. Any exception frees
     * what was built and leaves mFilter null, so onDraw skips frames until the next successful
     * call.
     */
    public void setEglContext(EGLContext eglContext, int width, int height) {
        Log.d(TAG, "setEglContext: " + width + " , " + height + " , eglContext = " + eglContext);
        if (eglContext == null) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }
        releaseGl();
        if (this.mIntBuffer != null) {
            this.mIntBuffer.clear();
            this.mIntBuffer = null;
        }
        this.mWidth = width;
        this.mHeight = height;
        try {
            this.mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
            this.offscreenSurface = new OffscreenSurface(this.mEglCore, this.mWidth, this.mHeight);
            this.offscreenSurface.makeCurrent();

            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1.0f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
            releaseGl();
        }
    }

    /** Frees the filter, then the surface, then the core, so GL objects go while the context exists. */
    private void releaseGl() {
        if (this.mFilter != null) {
            this.mFilter.destroy();
            this.mFilter = null;
        }
        if (this.offscreenSurface != null) {
            this.offscreenSurface.releaseEglSurface();
            this.offscreenSurface = null;
        }
        if (this.mEglCore != null) {
            this.mEglCore.release();
            this.mEglCore = null;
        }
    }

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer;
    private IntBuffer mIntBuffer;

    /**
     * Runs on the worker thread for each MSG_FRAMEPREVIEW and draws nothing until tracking is on
     * and setEglContext has succeeded.
     */
    public void onDraw() {
        try {
            if (!isTracking)
                return;

            if (mFilter == null)
                return;

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            float xScale = 1f, yScale = 1f;
            float scale = 1f;
            // Any detection listener needs the frame scaled to the CNN aspect ratio

            if (isChangePreviewThreadSize()) {
                // With defaultWidth 1280 and defaultHeight 720, srcWidth is 879, so the else
                // branch runs: (1280 - 879) / 1280 = 0.3133, rounded to 0.313, which gives xScale
                // 0.687 at 0 or 180 degrees.
                if (srcWidth >= defaultWidth)
                    scale = new BigDecimal((float) (srcWidth - defaultWidth) / srcWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                else
                    scale = new BigDecimal((float) (defaultWidth - srcWidth) / defaultWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

                // For degree values other than 0, 90, 180 and 270, setScaleMatrix is not called on
                // this frame.
                if (currentDegrees == 0 || currentDegrees == 180) {
                    xScale = 1f - scale;
                    mFilter.setScaleMatrix(xScale, yScale, 1);
                } else if (currentDegrees == 270 || currentDegrees == 90) {
                    // At 90 or 270 degrees the factor is applied to the width instead. For
                    // 1280x720, 1.222 * 1280 = 1564.16 is at least 720, so xScale = 1 -
                    // round3((1564.16 - 720) / 1564.16) = 1 - 0.540 = 0.460.
                    if (new BigDecimal(1.2222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultWidth >= defaultHeight) {
                        xScale = new BigDecimal((new BigDecimal(1.2222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultWidth - defaultHeight) / (new BigDecimal(1.2222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultWidth)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                        xScale = 1f - xScale;
                    } else {
                        // Reached when 1.222 * width is below the height. For 480x720, yWidth =
                        // 586.56 * 480 / 720 = 391.04, so yScale = 1 - round3((480 - 391.04) /
                        // 480) = 1 - 0.185 = 0.815.
                        float yWidth = (float) (new BigDecimal(1.2222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultWidth) * defaultWidth / defaultHeight;
                        yScale = new BigDecimal((defaultWidth - yWidth) / defaultWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                        yScale = 1f - yScale;
                    }
                    mFilter.setScaleMatrix(xScale, yScale, 1);
                }
            }
            // Draws the source texture into the offscreen surface with the current cube and
            // texture-coordinate buffers, which the rotation methods may have rewritten since the
            // last frame.
            mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
            if (mIntBuffer == null)
                mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);

            mIntBuffer.position(0);

            pixelTime = System.nanoTime();

            // Read the RGBA pixels of the render buffer into mIntBuffer
            GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);

            // Each listener gets the same buffer, rewound first because an earlier listener may
            // have moved its position. They run on this thread in the order face, gestures, object
            // track, pose, objects, and the buffer is refilled on the next frame. A listener whose
            // stop flag is set receives this frame and is then cleared, which is when its removal
            // takes effect.
            if (onFaceDetectListener != null && mIntBuffer != null) {
                mIntBuffer.position(0);
                onFaceDetectListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                if (isStopFaceDetectListener)
                    onFaceDetectListener = null;
            }

            if (onGesturesListener != null && mIntBuffer != null) {
                mIntBuffer.position(0);
                onGesturesListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                if (isStopGesturesListener)
                    onGesturesListener = null;
            }

            if (onObjectTrackListener != null && mIntBuffer != null) {
                mIntBuffer.position(0);
                onObjectTrackListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                if (isStopObjectTrackListener)
                    onObjectTrackListener = null;
            }

            if (onSimplePoseListener != null && mIntBuffer != null) {
                mIntBuffer.position(0);
                onSimplePoseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                if (isStopSimplePoseListener)
                    onSimplePoseListener = null;
            }

            if (onObjectsListener != null && mIntBuffer != null) {
                mIntBuffer.position(0);
                onObjectsListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                if (isStopObjectsListener)
                    onObjectsListener = null;
            }

            // Swaps only after every listener has read the pixels of this frame.
            offscreenSurface.swapBuffers();

        } catch (RuntimeException e) {
            // A RuntimeException from GL or a listener is printed and the rest of the frame is
            // skipped, so the looper thread keeps running.
            e.printStackTrace();
        }
    }


    /**
     * Posts one draw request per call. Requests made before run has created the handler are
     * dropped, not queued.
     */
    public void framePreview() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        if (encodeHandler == null) return;
        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    private int mWidth;
    private int mHeight;
    /**
     * Texture from the shared context, set by setFilter and sampled by onDraw.
     */
    private int mTextureId;

    /**
     * Created in run after Looper.prepare, so the no-argument Handler constructor ties it to the
     * worker thread's looper and every case below runs there. It calls the outer instance through
     * NCNNThread.this.
     */
    public class EncoderHandler extends Handler {
        private WeakReference<NCNNThread> ncnnThreadWeakReference;

        public EncoderHandler(NCNNThread thread) {
            ncnnThreadWeakReference = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            NCNNThread ncnnThread = ncnnThreadWeakReference.get();

            int what = msg.what;
            final Object obj = msg.obj;
            switch (what) {
                case MSG_TEXTUREID:
                    break;
                case MSG_INITFILTER:
                    break;
                case MSG_FRAMEPREVIEW:
                    NCNNThread.this.onDraw();
                    break;
                // Uses the eglContext field last set by setFilter, with the size computed in
                // changeSize.
                case MSG_CONTEXT:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    NCNNThread.this.setEglContext(eglContext, width, height);
                    break;
                case MSG_LISTENER:
                    break;
                // release frees the GL objects and then posts MSG_QUIT, so the loop ends after
                // this message.
                case MSG_STOPPREVIEW:
                    NCNNThread.this.release();
                    break;
                // quit ends Looper.loop in run, which then clears the thread state; messages still
                // queued are discarded.
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_CHANGE_FILTER:
                    // The cast matches the Float boxed by handlerChangeFilter.
                    float adjust = (Float) msg.obj;
                    changeFilter(adjust);
                    break;
            }
        }

    }

    /**
     * Set by setFrontCamera and read by changeDegrees; setRotation takes the camera facing from
     * CameraUtils instead.
     */
    private boolean isFrontCamera;
    /**
     * Device orientation last given to changeDegrees; onDraw uses it to pick the scale axis.
     */
    private int currentDegrees = 0;


    /**
     * Acts only while tracking. setRotation writes coordinates from the camera rotation, then
     * changeDegrees reapplies the stored degrees, which overwrites them whenever a listener is
     * set.
     */
    public void switchCamera() {
        if (isTracking) {
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }

    /**
     * Refreshes the texture coordinates as switchCamera does before enabling tracking, so the
     * first draw already uses them.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());

        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * Enables drawing without touching the texture coordinates.
     */
    public void initTracker() {
        isTracking = true;
    }

    /**
     * Gate read by onDraw; cleared by stopTracking and stopPreview.
     */
    private boolean isTracking = false;

    public void stopTracking() {
        isTracking = false;
    }

    public int getCurrentDegrees() {
        return currentDegrees;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
        switchCamera();
    }

    /**
     * Picks a rotation for each camera from the degree value; any value other than 90, 180 or 270,
     * including 0, uses the default pair. The buffer is rewritten only while some listener is set,
     * otherwise only currentDegrees changes. For example, 90 with the back camera writes
     * Rotation.NORMAL with flags (true, false).
     */
    public void changeDegrees(int degrees) {
        this.currentDegrees = degrees;

        Rotation frontRoation;
        Rotation backRotation;
        switch (degrees) {
            case 90:
                frontRoation = Rotation.ROTATION_180;
                backRotation = Rotation.NORMAL;
                break;
            case 180:
                frontRoation = Rotation.ROTATION_90;
                backRotation = Rotation.ROTATION_270;
                break;
            case 270:
                frontRoation = Rotation.NORMAL;
                backRotation = Rotation.ROTATION_180;
                break;
            default:
                frontRoation = Rotation.ROTATION_270;
                backRotation = Rotation.ROTATION_90;
                break;
        }
        Log.d(TAG, "changeDegrees: isFrontCamera = " + isFrontCamera + " , currentDegrees = " + currentDegrees);
        if (isChangePreviewThreadSize()) {
            if (isFrontCamera) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(frontRoation, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(backRotation, true, false)).position(0);
            }
        }
    }

    /**
     * When currentShootingModel is 3, the camera rotation is ignored and a fixed rotation per
     * camera is written. Otherwise currentRotation picks the rotation, and at 0 and 180 the two
     * cameras get opposite results: 0 gives NORMAL for the front camera and ROTATION_180 for the
     * back. The local isFrontCamera hides the field and comes from CameraUtils.
     */
    private void setRotation() {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
            return;
        }

        boolean isFrontCamera = CameraUtils.getInstance().isFrontCamera();
        Rotation rotation = null;
        switch (currentRotation) {
            case 0:
                if (isFrontCamera)
                    rotation = Rotation.NORMAL;
                else
                    rotation = Rotation.ROTATION_180;
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                if (isFrontCamera)
                    rotation = Rotation.ROTATION_180;
                else
                    rotation = Rotation.NORMAL;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                if (isFrontCamera)
                    rotation = Rotation.ROTATION_270;
                else
                    rotation = Rotation.ROTATION_90;
                break;
        }
        if (isFrontCamera) {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, true)).position(0);
        } else {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, false)).position(0);
        }
    }

    /**
     * Replaces the texture buffer with a new direct buffer sized from the table that matches the
     * degrees; unknown values fall back to NORMAL, and the flip flags are passed through as given.
     */
    public void changedRotation(int changeDegress, boolean flipHorizontal, boolean flipVertical) {
        if (mGLTextureBuffer == null)
            return;

        switch (changeDegress) {
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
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
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
    }

    /**
     * Vertex positions from OpenGLUtils.CUBE, written once in the constructor.
     */
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates read by every draw and rewritten by the constructor, setRotation,
     * changeDegrees and changedRotation.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Camera rotation from CameraUtils, stored by switchCamera and startTracking and read by
     * setRotation.
     */
    private int currentRotation;


    /**
     * Checks the listener references rather than the stop flags, so a listener set to null still
     * counts until onDraw clears it. When true, changeSize uses the fixed CNN size, onDraw applies
     * scaling and changeDegrees rewrites the texture coordinates.
     */
    private boolean isChangePreviewThreadSize() {
        if (onFaceDetectListener != null) {
            return true;
        }
        if (onObjectTrackListener != null || onObjectsListener != null) {
            return true;
        }
        if (onGesturesListener != null) {
            return true;
        }
        if (onSimplePoseListener != null) {
            return true;
        }
        return false;
    }

    /**
     * 人脸检测
     */
    public interface OnFaceDetectListener {
        /**
         * Called on the worker thread with the buffer at position 0; each int holds one RGBA
         * pixel, with rows starting at the bottom of the surface as glReadPixels returns them.
         */
        void onPixelReader(IntBuffer byteBuffer, int width, int height);
    }

    /**
     * 物体检测
     */
    public interface OnObjectsListener {
        /**
         * Receives the same rewound buffer as the other listeners; width and height are the
         * offscreen surface size.
         */
        void onPixelReader(IntBuffer byteBuffer, int width, int height);
    }

    /**
     * 物体跟踪
     */
    public interface OnObjectTrackListener {
        /**
         * The buffer is refilled on the next frame, so pixels needed later must be copied out
         * during the call.
         */
        void onPixelReader(IntBuffer byteBuffer, int width, int height);
    }

    /**
     * 动作检测
     */
    public interface OnSimplePoseListener {
        /**
         * Runs synchronously inside onDraw, so a slow callback delays the swap and every following
         * frame.
         */
        void onPixelReader(IntBuffer byteBuffer, int width, int height);
    }

    /**
     * 手势检测
     */
    public interface OnGesturesListener {
        /**
         * Called after the face listener and before the tracking, pose and object listeners within
         * the same frame.
         */
        void onPixelReader(IntBuffer byteBuffer, int width, int height);
    }

}
