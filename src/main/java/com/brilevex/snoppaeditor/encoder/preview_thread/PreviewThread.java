/*
 * Runs a dedicated Looper thread that draws a camera texture through a GPU filter into an
 * offscreen EGL surface sharing the caller's EGL context, then reads the pixels back for
 * registered listeners. startPreview launches the thread and blocks until its handler exists.
 * setFilter then posts the context and scaled size so the EGL core, surface, pixel buffer and
 * filter are built on that thread. Each framePreview posts one draw, and stopPreview posts a
 * release that frees the GL objects and quits the Looper. Texture coordinates chosen from camera
 * facing and rotation are read by every draw, and nothing is drawn unless tracking is on.
 */
package com.brilevex.snoppaeditor.encoder.preview_thread;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.common.filter.HSBFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.snoppaeditor.R;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.snoppaeditor.encoder.OffscreenSurface;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PreviewThread implements Runnable {
    private static final String TAG = "PreviewThread";
    private static final int MSG_INITFILTER = 0;
    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static PreviewThread previewThread;
    /**
     * Lock and monitor for mReady, mRunning and the handler's creation and teardown; startPreview
     * waits on it until run has built the handler.
     */
    private final Object mReadyFence = new Object();
    /**
     * Vertex positions, filled once in the constructor and never changed afterwards.
     */
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates read by every draw; setRotation overwrites them in place, while
     * changedRotation swaps in a new buffer.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Time taken immediately before each pixel-reader readback.
     */
    long pixelTime;
    /**
     * EncodeHandler is an inner class used to receive messages from the encoder
     * thread. Some messages include the handle to EGL objects that we need to
     * release.
     */
    private EncoderHandler encodeHandler;
    private int srcWidth;
    private int srcHeight;
    private int defaultWidth;
    private int defaultHeight;
    /**
     * Texture drawn by onDraw, supplied through setFilter.
     */
    private int mTextureId;
    /**
     * Carries the context from setFilter to the handler thread, because MSG_CONTEXT carries only
     * the two sizes.
     */
    private EGLContext eglContext;
    /**
     * Scaled output width set on the handler thread by setEglContext; it sizes the surface, the
     * filter output and each readback.
     */
    private int mWidth;
    private int mHeight;
    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    private GPUImageFilter mFilter;
    /**
     * Readback target, sized in setEglContext and reused for every frame and both listeners.
     */
    private IntBuffer mIntBuffer;
    private OnPixelReaderListener onPixelReaderListener;
    /**
     * When set, onDraw delivers one more frame to the pixel listener and then drops it.
     */
    private boolean isStopPixelReaderListener = false;
    /**
     * Factor applied to the source size in setFilter, so 1920x1080 at 0.08 becomes 153x86 (153.6
     * and 86.4, truncated).
     */
    private float frameScale = 0.08f;
    private OnTimeLapseListener onTimeLapseListener;
    private boolean isStopTimeLapseListener = false;
    /**
     * True only while the handler exists on the running thread.
     */
    private boolean mReady;
    /**
     * True from startPreview until the Looper exits.
     */
    private boolean mRunning;
    /**
     * Stops stopPreview from posting a second stop before the next startPreview.
     */
    private boolean isStop = false;
    /**
     * Gates onDraw; no frame is drawn or read while it is false.
     */
    private boolean isTracking = false;
    private int currentDegrees = 0;
    /**
     * Camera rotation in degrees, captured by startTracking and consumed by setRotation.
     */
    private int currentRotation;
    /**
     * Builds direct, native-order buffers at 4 bytes per float. The front camera starts at 270
     * degrees flipped vertically, and the back camera at 90 degrees flipped horizontally.
     */
    private PreviewThread() {
        if (mGLCubeBuffer == null) {
            this.mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        }
        if (mGLTextureBuffer == null) {
            this.mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.position(0);
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        }
        frameScale = 0.08f;
    }

    /**
     * A null listener is not removed at once; it is flagged so onDraw drops the current one after
     * one more delivery. A non-null listener replaces the current one and clears the flag.
     */
    public void setOnPixelReaderListener(OnPixelReaderListener onPixelReaderListener) {
        if (onPixelReaderListener == null) {
            isStopPixelReaderListener = true;
        } else {
            this.onPixelReaderListener = onPixelReaderListener;
            isStopPixelReaderListener = false;
        }
    }

    /**
     * Same deferred removal as the pixel-reader setter, applied to the time-lapse listener.
     */
    public void setOnTimeLapseListener(OnTimeLapseListener onTimeLapseListener) {
        if (onTimeLapseListener == null) {
            isStopTimeLapseListener = true;
        } else {
            this.onTimeLapseListener = onTimeLapseListener;
            isStopTimeLapseListener = false;
        }
    }

    public float getFrameScale() {
        return frameScale;
    }

    /**
     * Takes effect only at the next setFilter, which is where the scale is applied.
     */
    public void setFrameScale(float frameScale) {
        this.frameScale = frameScale;
    }

    /**
     * Double-checked creation so that concurrent first callers share one instance.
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

    @Override
    public void run() {
        // The Looper must be prepared before the handler is created, so that the handler binds to
        // this thread.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            this.mReady = true;
            // Wakes startPreview, which is blocked until the handler exists.
            mReadyFence.notify();
        }
        // Blocks here, dispatching messages, until MSG_QUIT calls quit.
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");

        // Resetting these flags lets a later startPreview start a fresh thread.
        synchronized (mReadyFence) {
            this.mRunning = false;
            this.mReady = false;
            this.encodeHandler = null;
        }

    }

    /**
     * 开始预览
     */
    public void startPreview() {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (mReadyFence) {
            // A second call while the thread runs returns without starting another thread.
            if (this.mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            this.mRunning = true;
            new Thread(this, "TextureEncoder").start();
            // The loop repeats after spurious wakeups, and interruptions are swallowed, so the
            // caller waits until the handler is ready.
            while (!this.mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                }
            }
            isStop = false;

        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        // Posts the stop at most once per start; startPreview clears isStop again.
        if (!isStop) {
            if (encodeHandler != null) {
                isStop = true;
                encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
            }
        }
    }

    public void release() {
        // Resources are freed only if setEglContext finished. MSG_QUIT is sent either way, so the
        // Looper ends.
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
        // MSG_QUIT is queued after any messages already pending, so those run before the Looper
        // ends.
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    /**
     * @param  eglContext 上下文*/
    public void setFilter(EGLContext eglContext, int srcWidth, int srcHeight, int textureId) {
        // The scaled size computed here is what setEglContext uses for the surface and the
        // readback.
        int srcWidthClip = (int) (srcWidth * frameScale);
        int srcHeightClip = (int) (srcHeight * frameScale);
        this.eglContext = eglContext;
        // The handler must already exist, so startPreview has to come first; the sizes travel as
        // arg1 and arg2.
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, srcWidthClip, srcHeightClip));
        mTextureId = textureId;
    }

    /**
     * Runs on the handler thread so the GL calls hit the current context. It replaces the filter
     * with an HSBFilter at the given brightness, sized from the last setEglContext.
     */
    public void changeFilter(float level) {
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        mFilter.adjustBrigness(level);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * 通过handler切换滤镜亮度
     */
    public void handlerChangeFilter(float level) {
        // The level is boxed into obj and unboxed as a float by the handler.
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, level).sendToTarget();
    }


    /**
     * 设置context
     */
    public void setEglContext(EGLContext eglContext, int srcWidth, int srcHeight) {
        Log.d(TAG, "setEglContext: " + srcWidth + " , " + srcHeight);
        // A null context leaves all prior GL state untouched.
        if (eglContext == null) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }
        mWidth = srcWidth;
        mHeight = srcHeight;
        if (mFilter != null) {
            mFilter.destroy();
        }
        if (offscreenSurface != null) {
            offscreenSurface.releaseEglSurface();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
        offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
        // The surface must be current before the filter's init and size calls, which issue GL
        // commands.
        offscreenSurface.makeCurrent();
        mIntBuffer = IntBuffer.allocate((int) (mWidth * mHeight * 4));
        mFilter = new GPUImageFilter();
        mFilter.adjustBrigness(1f);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * Draws the texture through the filter, reads pixels back for each listener, then swaps
     * buffers. Each listener gets the same buffer rewound to 0, and the next readback overwrites
     * it.
     */
    public void onDraw() {
        try {
            if (isTracking) {
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                if (onPixelReaderListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    pixelTime = System.nanoTime();
                    // Reads RGBA bytes starting at the bottom-left corner, across the full scaled
                    // size.
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    onPixelReaderListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    if (isStopPixelReaderListener) {
                        onPixelReaderListener = null;
                    }
                }
                if (onTimeLapseListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    // A separate readback into the same buffer, so the time-lapse listener sees
                    // fresh data even if the pixel listener changed the buffer.
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    onTimeLapseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    if (isStopTimeLapseListener) {
                        onTimeLapseListener = null;
                    }
                }
                // The swap comes after the readbacks, so they capture the frame just drawn.
                offscreenSurface.swapBuffers();
            }
        } catch (RuntimeException e) {
            // Any runtime failure during the draw drops only that frame.
            e.printStackTrace();
        }
    }

    /**
     * Frames requested before the thread is ready are dropped rather than queued.
     */
    public void framePreview() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // Checked again because the handler is cleared when the Looper exits.
        if (encodeHandler == null) {
            return;
        }
        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    /**
     * Captures the camera rotation and rewrites the texture coordinates before enabling drawing,
     * so the first drawn frame already has the new orientation.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * Enables drawing without recomputing the texture coordinates.
     */
    public void initTracker() {
        BottomMenuVideoUtils.getInstance().setTracking(true);
        isTracking = true;
    }

    /**
     * 关闭追焦
     */
    public void stopTracking() {
        isTracking = false;
    }

    /**
     * 得到当前的角度
     */
    public int getCurrentDegrees() {
        return currentDegrees;
    }

    /**
     * 设置旋转方向
     */
    private void setRotation() {
        // The face and object tracking modes use a fixed orientation per camera and ignore
        // currentRotation.
        if (AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking || AppControlModel.getInstance().currentModelID == R.string.m2_object_tracking) {
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
            return;
        }
        boolean isFrontCamera = CameraUtils.getInstance().isFrontCamera();
        Rotation rotation;
        // For example, a back camera at 0 degrees maps to ROTATION_180, and at 180 degrees to
        // NORMAL. The front camera takes the rotation as given, and any other value falls to the
        // default.
        switch (currentRotation) {
            case 0:
                if (isFrontCamera) {
                    rotation = Rotation.NORMAL;
                } else {
                    rotation = Rotation.ROTATION_180;
                }
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                if (isFrontCamera) {
                    rotation = Rotation.ROTATION_180;
                } else {
                    rotation = Rotation.NORMAL;
                }
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                if (isFrontCamera) {
                    rotation = Rotation.ROTATION_270;
                } else {
                    rotation = Rotation.ROTATION_90;
                }
                break;
        }
        // The front camera flips both axes, and the back camera flips only horizontally.
        if (isFrontCamera) {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, true)).position(0);
        } else {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, false)).position(0);
        }
    }

    /**
     * @param  rotation 旋转角度：0、90、180、270，其他值按0处理
     * @param  flipHorizontal 水平翻转
     * @param  flipVertical 垂直翻转
     */
    public void changedRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        // Degrees other than 90, 180 and 270 fall through to the unrotated coordinates. A new
        // buffer replaces the old one on every call.
        if (mGLTextureBuffer == null) {
            return;
        }
        switch (rotation) {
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

            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
        // Rewinds the buffer so the next draw reads it from the start.
        mGLTextureBuffer.position(0);
    }

    public void changeDegrees(int currentDegrees) {
    }

    /**
     * Receives the shared readback buffer with the scaled width and height.
     */
    public interface OnPixelReaderListener {
        void onPixelReader(IntBuffer intBuffer, int srcWidth, int srcHeight);
    }

    /**
     * Same contract as the pixel listener, delivered after it within the same draw.
     */
    public interface OnTimeLapseListener {
        void onPixelReader(IntBuffer intBuffer, int srcWidth, int srcHeight);
    }

    /**
     * Handler that processes preview messages on the preview thread's Looper.
     */
    public class EncoderHandler extends Handler {
        /**
         * Held weakly; messages are dispatched straight to the enclosing instance's methods.
         */
        private WeakReference<PreviewThread> previewThread;

        public EncoderHandler(PreviewThread previewThread) {
            this.previewThread = new WeakReference<PreviewThread>(previewThread);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            PreviewThread _previewThread = previewThread.get();
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            switch (what) {
                case MSG_INITFILTER:

                    break;
                case MSG_FRAMEPREVIEW:
                    onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    release();
                    break;
                case MSG_CONTEXT:
                    // The context is read from the field that setFilter assigned.
                    setEglContext(eglContext, inputMessage.arg1, inputMessage.arg2);
                    break;
                case MSG_TEXTUREID:
                    break;
                case MSG_LISTENER:

                    break;
                case MSG_QUIT:
                    // Quitting ends Looper.loop in run, which then resets the ready state.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_CHANGE_FILTER:
                    float level = (float) inputMessage.obj;
                    changeFilter(level);
                    break;
            }
        }
    }
}
