/*
 * Records camera frames into a video file by drawing a shared OpenGL texture through a filter into
 * a hardware encoder's input surface, all on one dedicated looper thread that owns the EGL
 * context. Public methods called from other threads only post messages to EncoderHandler, which
 * dispatches them to the private handle methods on that thread. startRecording spawns the thread
 * and waits on mReadyFence until the handler exists, then posts the start message. Frames, filter
 * changes, rotation and context swaps follow as messages. stopRecording clears the queue, then the
 * stop handler drains the encoder, releases GL objects and schedules MSG_QUIT, which ends the loop
 * and deletes the file if preparation failed.
 */
package com.brilevex.snoppaeditor.encoder;

import android.content.Intent;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.common.BrilevexApp;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.FilterTools;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.WindowSurface;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A single shared instance is created by initialize(). getInstance() returns null until
 * initialize() has run.
 */
public class TextureEncoder implements Runnable {
    private static final String TAG = "TextureEncoder";

    /**
     * Defaults only; prepareEncoder overwrites both with the configured size, and every filter
     * gets this size through onOutputSizeChanged.
     */
    private int mWidth = 1920, mHeight = 1080;

    /**
     * Vertex and texture-coordinate buffers handed to the filter on each draw; the texture buffer
     * is replaced or rewritten when the rotation changes.
     */
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;

    /**
     * Guards mReady, mRunning and encodeHandler between the caller threads and the encoder thread;
     * startRecording waits on it and run() notifies it.
     */
    private final Object mReadyFence = new Object();
    private static volatile TextureEncoder instance;
    private volatile EncoderHandler encodeHandler;
    private CameraEncoderCore encodeCore;
    private GPUImageFilter mFilter;
    private WindowSurface encodeSurface;
    private EglCore mEglCore;
    /**
     * mReady is true once the handler exists on the encoder thread, and mRunning is true from
     * startRecording until the looper exits.
     */
    private boolean mReady;
    private boolean mRunning;

    /**
     * Written by the caller thread without a lock and read on the encoder thread for each frame
     * drawn.
     */
    private int mTextureId;

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_REMOVE_FILTER = 2;
    private static final int MSG_FRAME_AVAILABLE = 3;
    private static final int MSG_SET_TEXTURE_ID = 4;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 6;
    private static final int MSG_UPDATE_FILTER = 7;
    private static final int MSG_QUIT = 8;
    private static final int MSG_UPDATE_ROTATION = 9;
    public static final int MSG_VIDEO_TRACK_READY = 10;
    public static final int MSG_AUDIO_TRACK_READY = 11;
    /**
     * The filter type to build when recording starts; while it is null, handleStartRecording
     * creates no filter and handleUpdateShareContext does nothing.
     */
    private FilterType filterType;
    private CameraRender.OnDelayRecorderDialogListener dialogListener;

    /**
     * Static so the static handler can read it in MSG_QUIT; it holds the current output path,
     * which is deleted when the session failed.
     */
    private static String filePath = "";

    private volatile int rotation;
    private int currentRotation;

    /**
     * Set when prepareEncoder throws; the frame, filter, context, pause and mic paths then return
     * early.
     */
    private boolean isError;

    public boolean isError() {
        return isError;
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create only one
     * instance.
     */
    public static void initialize() {
        if (instance == null) {
            synchronized (TextureEncoder.class) {
                if (instance == null) {
                    instance = new TextureEncoder();
                }
            }
        }
    }

    public static TextureEncoder getInstance() {
        return instance;
    }

    @Override
    public void run() {
        // The looper must exist before the handler is built, because a Handler binds to the
        // current thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startRecording, which is blocked until mReady is true.
            mReadyFence.notify();
        }
        // Blocks here, processing messages, until MSG_QUIT calls quit().
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");
        // After the loop ends, the state is reset and every waiter is woken, so a startRecording
        // that is waiting for a pending stop or quit can continue.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            mReadyFence.notifyAll();
        }
    }

    public void startRecording(EncodeConfig config, CameraRender.OnDelayRecorderDialogListener dialogListener) {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (mReadyFence) {
            // A new session waits while the previous session still has a stop or quit message
            // queued, so a second thread is not started while the old one is still ending.
            while (mRunning && encodeHandler != null
                    && (encodeHandler.hasMessages(MSG_STOP_RECORDING) || encodeHandler.hasMessages(MSG_QUIT))) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            // A call while a session is already running returns without posting a start.
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureEncoder").start();
            // Waits until run() has created the handler; after this, encodeHandler is non-null for
            // the sends below.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        // Stored before the start message is posted, because handleStartRecording passes it on to
        // CameraEncoderCore.
        this.dialogListener = dialogListener;
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    public void stopRecording(boolean isSave) {

        Log.d(TAG, "stopRecording()");
        // Pending frames and filter updates are dropped so that the stop message is handled next.
        // This needs startRecording to have run first, because encodeHandler is null before then.
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_STOP_RECORDING, isSave));
    }

    public void setTextureId(int id) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // Ignored until the thread is ready, so the id has to be set after startRecording.
        mTextureId = id;
    }

    public void updateShareEglContext(EGLContext eglContext) {
        // The encoder thread rebuilds its EGL context to share with the new one, so the camera
        // texture stays readable there.
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, eglContext));
    }

    /**
     * Frees the filter program, then the window surface, then the EGL core, and drops the
     * coordinate buffers. It is called from handleStopRecording, on the encoder thread where the
     * context is current.
     */
    public void release() {
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        if (encodeSurface != null) {
            encodeSurface.releaseEglSurface();
            encodeSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mGLCubeBuffer != null) {
            mGLCubeBuffer.clear();
            mGLCubeBuffer = null;
        }
        if (mGLTextureBuffer != null) {
            mGLTextureBuffer.clear();
            mGLTextureBuffer = null;
        }
    }

    public void frameAvailable(long timestampNanos) {
        EncoderHandler handler;
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            handler = encodeHandler;
        }
        // Frames with a zero timestamp are dropped before any message is posted.
        if (timestampNanos == 0) {
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        Log.d(TAG, "frameAvailable();");
        // the 64-bit timestamp is split into high and low 32 bits
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestampNanos >> 32), (int) timestampNanos));
    }

    public void initFilter(FilterType type) {
        // Only records the type; the filter itself is built on the encoder thread in
        // handleStartRecording.
        this.filterType = type;
    }

    public void updateFilter(FilterType type) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_FILTER, type));
    }

    public void removeFilter(FilterType type) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_REMOVE_FILTER, type));
    }


    /**
     * The field is always updated, but a message is posted only during recording, and the handler
     * uses the value carried in the message.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (isRecording()) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_ROTATION, rotation));
        }

    }

    /**
     * Builds the encoder core first, then an EGL context that shares with the render context so
     * the camera texture is visible. It then puts a recordable window surface on the encoder's
     * input surface and makes it current before any GL call, and finally fills the coordinate
     * buffers.
     */
    private void prepareEncoder(EGLContext sharedContext, int width, int height, int fps, int ifi, int bitRate,
                                File outputFile, CameraEncoderCore.CameraEncoerCoreListener listener) throws Exception {
        try {
            Log.d(TAG, "prepareEncoder:frameRate =  " + fps);
            this.mWidth = width;
            this.mHeight = height;

            // The sample rate comes from the current user's camera parameters rather than from the
            // passed config.
            int sampleRate = (int) AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            EncodeConfig config = new EncodeConfig(outputFile, mWidth, mHeight,
                    bitRate, fps, ifi, 1, sampleRate, listener);
            encodeCore = new CameraEncoderCore(config, dialogListener);
            filePath = encodeCore.getCurrentPath();
            mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            encodeSurface = new WindowSurface(mEglCore, encodeCore.getEncodeSurface(), true);
            encodeSurface.makeCurrent();

            // Four bytes per float, in direct memory and native order, as GL needs for client-side
            // arrays.
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

            if (encodeCore != null) {
                filePath = encodeCore.getCurrentPath();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns 0.0 when no encoder core exists or preparation failed.
     */
    public Double getMICStatus() {
        if (encodeCore == null || isError) {
            Log.d(TAG, "getMICStatus: encodeCore = null");
            return 0.0;
        } else {
            return encodeCore.getMICStatus();
        }
    }

    public void setPause(boolean b) {
        if (!isError && encodeCore != null) {
            encodeCore.setPause(b);
        }
    }

    // ---------------------------------------MY EVENT HANDLING--------------------------------

    private void handleUpdateFilter(FilterType filterType, Integer arg1) {
        try {
            if (filterType == this.filterType) {
                return;
            }
            if (mFilter == null) {
                return;
            }
            if (isError) {
                return;
            }
            mFilter.destroy();
            mFilter = null;
            mFilter = FilterTools.getFilterByType(filterType);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
            this.filterType = filterType;
        } catch (Exception e) {
            Log.e(TAG, "update filter exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    private void handleRemoveFilter(Object filterType) {
        if (isError || mFilter == null) {
            return;
        }
        // Acts only when the removed type is the one in use, and then switches to the NONE filter
        // instead of null so that frames still have a filter to draw through.
        if (!((FilterType) filterType).equals(this.filterType)) {
            return;
        }
        mFilter.destroy();
        mFilter = null;
        this.filterType = FilterType.NONE;
        mFilter = FilterTools.getFilterByType(this.filterType);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    private void handleUpdateShareContext(EGLContext sharedContext) {
        if (isError) {
            return;
        }
        if (filterType == null)
            return;
        try {
            // The old surface and filter are released while the old context still exists. A new
            // core sharing the new context is then created, the surface is recreated on it and
            // made current, and the filter is rebuilt because its program belonged to the old
            // context.
            encodeSurface.releaseEglSurface();
            mFilter.destroy();
            mFilter = null;
            mEglCore.release();
            mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            encodeSurface.recreate(mEglCore);
            encodeSurface.makeCurrent();
            mFilter = FilterTools.getFilterByType(filterType);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            Log.e(TAG, "update egl context exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    private void handleStartRecording(EncodeConfig config) {
        // filePath is cleared so that, if preparation fails before a path is known, MSG_QUIT finds
        // an empty path and deletes nothing.
        isError = false;
        filePath = "";
        Log.d(TAG, "handleStartRecording: 1111111111111111");
        try {
            prepareEncoder(config.mEglContext, config.mWidth, config.mHeight,
                    config.mFrameRate, config.mFrameInterval, config.mBitRate,
                    config.mOutputFile, config.getCameraEncoerCoreListener());
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            Log.d(TAG, "handleStartRecording: 2222222222222222222222  "+ BrilevexApp.getContext());
            if (BrilevexApp.getContext() != null) {
                // A broadcast with this action lets other components reset their views; it is
                // skipped when there is no application context.
                Intent intent = new Intent("recoder_error_to_make_view_reset");
                BrilevexApp.getContext().sendBroadcast(intent);
            }
            return;
        }
        Log.d(TAG, "handleStartRecording: 3333333333333333");
        // Audio starts only after preparation succeeded, because the failure branch returns first.
        encodeCore.startAudioRecord();
        // A filter is built only when a type was set; the program is selected and sized for the
        // output.
        if (filterType != null && mFilter == null) {
            mFilter = FilterTools.getFilterByType(filterType);
            mFilter.init();
            GLES20.glUseProgram(mFilter.getProgram());
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        }
    }

    /**
     * changedRotation allocates a new buffer for the requested angle, but setRotation then
     * rewrites it from position 0 with the coordinates for the camera rotation from CameraUtils.
     * The drawn orientation therefore follows currentRotation.
     */
    private void handleUpdateRotation(int requestedRotation) {
        changedRotation(requestedRotation, false, false);
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        Log.d(TAG, "handleUpdateRotation: setScale --------------- " +
                "rotation "+requestedRotation+
                " , currentRotation = "+ currentRotation );
        setRotation();
        if (mFilter != null) {
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        }
    }

    /**
     * The screen is cleared before the error and null checks, so a frame drawn while not ready is
     * left empty. Otherwise the filter draws the texture, the encoder is drawn, and the timestamp
     * is attached before swapBuffers submits the frame.
     */
    private void handleFrameAvaliable(long timeStampNS) throws Exception {
        try {
            System.nanoTime();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (isError) {
                return;
            }
            if (encodeCore == null || mGLCubeBuffer == null || mGLTextureBuffer == null) {
                return;
            }
            mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
            encodeCore.drawFrame(false);
            encodeSurface.setPresentationTime(timeStampNS);
            encodeSurface.swapBuffers();
        } catch ( RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a healthy session, the encoder is drawn with true and audio is stopped with the save
     * flag; on error, the menu utility is told instead. GL resources are released in both cases.
     */
    private void handleStopRecording(boolean b) throws Exception {
        Log.d(TAG, "handleStopRecording()");
        if (!isError && encodeCore != null) {
            try {
                encodeCore.drawFrame(true);
                encodeCore.stopAudioRecord(b);
            } catch (Exception e) {
                Log.e(TAG, "stop encoder exception:" + e.getMessage());
            }
        } else {
            BottomMenuVideoUtils.getInstance().recorderInError();
        }
        release();
        // isError is boxed into the message before it is reset on the next line, so MSG_QUIT still
        // sees this session's failure. Until this delayed quit is handled, startRecording waits.
        encodeHandler.sendMessageDelayed(encodeHandler.obtainMessage(MSG_QUIT, b ? 1 : 0, 0, isError), 500);
        isError = false;
        Log.d(TAG, "handleStopRecording()      end");
    }

    // ---------------------------------------MY METHOD--------------------------------
    private void setRotation() {
        Log.d(TAG,"setRotation: " );
        Rotation r;

        switch (currentRotation) {
            case 270:
                r = Rotation.ROTATION_270;
                break;
            case 180:
                r = Rotation.ROTATION_180;
                break;
            case 90:
                r = Rotation.ROTATION_90;
                break;
            case 0:
                r = Rotation.NORMAL;
                break;
            default:
                r = Rotation.ROTATION_90;
                break;
        }

        mGLTextureBuffer.position(0);
        mGLTextureBuffer.put(TextureRotationUtil.getRotation(r, false, false)).position(0);
    }

    /**
     * Each case allocates a fresh direct buffer; unknown angles use NORMAL. The position is left
     * after the written data, and setRotation resets it to 0.
     */
    private void changedRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        Log.d(TAG, "changedRotation: ");
        switch (rotation) {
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
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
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
     * Runs on the encoder thread's looper and holds the encoder only through a weak reference.
     */
    public static class EncoderHandler extends Handler {

        private WeakReference<TextureEncoder> textureEncoder;

        public EncoderHandler(TextureEncoder textureEncoder) {
            this.textureEncoder = new WeakReference<TextureEncoder>(textureEncoder);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureEncoder encoder = textureEncoder.get();
            int what = msg.what;
            Object obj = msg.obj;

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncodeConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    try {
                        // The Boolean save flag posted by stopRecording.
                        boolean b = (boolean) msg.obj;
                        Log.d(TAG, "encoder.handleStopRecording();");
                        encoder.handleStopRecording(b);
                    } catch (Exception e) {
                        Log.e(TAG, "handle stop recording exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case MSG_REMOVE_FILTER:
                    encoder.handleRemoveFilter(obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // rebuild the 64-bit timestamp from its high and low halves
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    try {
                        encoder.handleFrameAvaliable(timestamp);
                    } catch (Exception e) {
                        Log.e(TAG, "on frame availbale" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case MSG_SET_TEXTURE_ID:
                    // No action; the texture id is set directly through setTextureId.
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateShareContext((EGLContext) obj);
                    break;
                case MSG_UPDATE_FILTER:
                    encoder.handleUpdateFilter((FilterType) obj, null);
                    break;
                case MSG_QUIT:
                    // arg1 is 1 when the recording was to be saved; obj carries the failure flag
                    // captured in handleStopRecording.
                    int status = msg.arg1;
                    boolean isError = (boolean) msg.obj;
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        // quit() ends the loop once this message returns, after which run() resets
                        // the shared state.
                        looper.quit();
                    }
                    if (isError) {
                        // 错误,清除文件
                        if (TextUtils.isEmpty(filePath)) {
                            return;
                        }
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                        return;
                    } else if (status == 1) {
                        Log.d(TAG, "handleMessage: saveMedia_onScanCompleted");
                    }
                    break;
                case MSG_UPDATE_ROTATION:
                    encoder.handleUpdateRotation((Integer) obj);
                    break;
            }
        }
    }

}
