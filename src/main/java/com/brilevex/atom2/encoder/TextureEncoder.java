package com.brilevex.atom2.encoder;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.filter.FilterTools;
import com.brilevex.atom2.filter.GPUImageFaceReshapeFilter;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilterGroup;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.atom2.GPUImageHueFilter;
import com.brilevex.atom2.filter.atom2.GPUImageTransformFilter;
import com.brilevex.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.brilevex.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.brilevex.atom2.filter.makeup.AtomStretchFilter2D;
import com.brilevex.atom2.filter.makeup.AtomWaistFilter;
import com.brilevex.atom2.filter.resource.ResourceHelper;
import com.brilevex.atom2.filter.resource.ResourceJsonCodec;
import com.brilevex.atom2.filter.stickers.GLImageDynamicStickerFilter;
import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.filter.utils.TextureRotationUtils;
import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.helper.SimplePoseInfoVideo;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Implements Runnable so the instance itself is the body of the encoder thread that startRecording
 * launches; one shared instance is created by initialize and returned by getInstance.
 */
public class TextureEncoder implements Runnable {

    /**
     * True after prepareEncoder failed in handleStartRecording; while set, frames, filter changes,
     * pausing and stop-time finishing are skipped. handleStopRecording clears it after copying its
     * value into the MSG_QUIT message.
     */
    public boolean isError() {
        return isError;
    }
    /**
     * EGL window surface over the encoder's input surface; whatever is drawn while it is current
     * goes to encodeCore, and setPresentationTime stamps each frame.
     */
    private WindowSurface encodeSurface;
    /**
     * Recordable EGL context created on the encoder thread and sharing objects with the context
     * from EncodeConfig, so mTextureId produced by the render thread can be sampled here.
     */
    private EglCore mEglCore;
    /**
     * Direct buffer of OpenGLUtils.CUBE vertex positions, passed to every filter draw; null
     * outside a recording.
     */
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates for the first draw pass only; changedRotation replaces it and
     * setRotation rewrites it. While it is null, handleFrameAvaliable drops the frame.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Input texture id, written only while the encoder thread is ready and sampled by every frame.
     */
    private int mTextureId;
    private CameraEncoderCore encodeCore;

    private static final String TAG = "TextureEncoder";
    /**
     * Message codes dispatched by EncoderHandler. MSG_FRAME_AVAILABLE carries its 64-bit timestamp
     * in arg1 and arg2 rather than in obj, so no object is boxed per frame.
     */
    private static final int MSG_START_RECORDING = 0x00;
    private static final int MSG_STOP_RECORDING = 0x01;
    private static final int MSG_REMOVE_FILTER = 0x02;
    private static final int MSG_FRAME_AVAILABLE = 0x03;
    private static final int MSG_SET_TEXTURE_ID = 0x04;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 0x06;
    private static final int MSG_UPDATE_FILTER = 0x07;
    private static final int MSG_QUIT = 0x08;
    private static final int MSG_UPDATE_ROTATION = 0x09;
    public static final int MSG_VIDEO_TRACK_READY = 0x0a;
    public static final int MSG_AUDIO_TRACK_READY = 0x0b;
    /**
     * mReady is true from handler creation until the looper exits; mRunning is true from
     * startRecording until the looper exits. Both are read and written only under mReadyFence,
     * which is also the monitor that caller threads and the encoder thread wait on and notify.
     */
    private boolean mReady;
    private boolean mRunning;
    private final Object mReadyFence = new Object();
    private boolean isError;

    /**
     * Volatile because it is assigned on the encoder thread and read by every thread that posts
     * messages.
     */
    private volatile EncoderHandler encodeHandler;
    /**
     * Default encode size; prepareEncoder replaces it with the EncodeConfig size, and every filter
     * is sized to it through onOutputSizeChanged.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * Last strength applied to currentFilter; handleUpdateFilter re-adjusts only when a new value
     * differs, and building a fresh type filter resets it to 100.
     */
    private int filterAdjust;
    /**
     * Null until initFilter runs; while null, handleStartRecording skips its filter-group setup
     * and handleUpdateShareContext does nothing.
     */
    private FilterType filterType;
    private GPUImageFilter currentFilter;
    private OnHelperListener onHelperListener;
    /**
     * Static so the static EncoderHandler can delete the file on MSG_QUIT after a failed
     * recording; handleStartRecording resets it to empty, and prepareEncoder fills it from
     * encodeCore.
     */
    private static String filePath = "";
    private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;
    private GPUImageFilterGroup gpuImageFilterGroup;
    private GPUImageTransformFilter gpuImageTransformFilter;
    private GLImageDynamicStickerFilter glImageDynamicStickerFilter;
    private AtomFaceReshapeFilter atomFaceReshapeFilter;
    private AtomGPUImageFilter atomGpuImageFilter;
    private AtomGPUImageFilter2D atomGpuImageFilter2D;
    private AtomIFImageLookupFilter atomIfImageLookupFilter;
    private GPUImageHueFilter gpuImageHueFilter;
    private AtomStretchFilter2D atomStretchFilter2D;
    private AtomWaistFilter atomWaistFilter;
    /**
     * Written from caller threads by setRotation, hence volatile.
     */
    private volatile int rotation;
    /**
     * Handed to CameraEncoderCore when prepareEncoder builds the core.
     */
    private CameraRender.OnDelayRecorderDialogListener dialogListener;
    /**
     * Volatile so the double-checked read in initialize never sees a partly constructed instance.
     */
    private static volatile TextureEncoder instance;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing callers from each creating one.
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

    /**
     * Returns null until initialize has run.
     */
    public static TextureEncoder getInstance() {
        return instance;
    }

    /**
     * Holds the encoder through a WeakReference, so the queue does not keep it alive. It is
     * created inside run after Looper.prepare, so its messages are dispatched on the encoder
     * thread.
     */
    public static class EncoderHandler extends Handler {

        private WeakReference<TextureEncoder> textureEncoder;

        public EncoderHandler(TextureEncoder encoder) {
            textureEncoder = new WeakReference<>(encoder);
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
                    // Stop failures are logged and swallowed so they do not propagate out of
                    // Looper.loop and kill the encoder thread.
                    try {
                        boolean saveMedia = (boolean) msg.obj;
                        Log.d(TAG, "encoder.handleStopRecording();");
                        encoder.handleStopRecording(saveMedia);
                    } catch (Exception e) {
                        Log.e(TAG, "handle stop recording exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case MSG_REMOVE_FILTER:
                    encoder.handleRemoveFilter(obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Rebuilds the timestamp split by frameAvailable: arg1 is the high 32 bits,
                    // and arg2 is the low 32 bits, masked so its sign does not spill into the high
                    // half. Example: arg1=1, arg2=-1 gives (1<<32)|0xffffffff, not -1.
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    try {
                        encoder.handleFrameAvaliable(timestamp);
                    } catch (Exception e) {
                        Log.e(TAG, "on frame availbale" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateShareContext((EGLContext) msg.obj);
                    break;
                case MSG_UPDATE_FILTER:
                    // arg1 carries the strength; updateFilter writes the same value into arg1 and
                    // arg2.
                    encoder.handleUpdateFilter((FilterType) obj, null, msg.arg1);
                    break;
                case MSG_UPDATE_ROTATION:
                    encoder.handleUpdateRotation((int) obj);
                    break;
                // quit only stops dispatching after this message returns, so the cleanup below
                // still runs; run then leaves Looper.loop and resets its state.
                case MSG_QUIT:
                    int saveStatus = msg.arg1;
                    // obj is the isError value captured by handleStopRecording, and arg1 is 1 when
                    // the media was to be saved. An error means the partial output file at
                    // filePath is deleted.
                    Boolean error = (Boolean) msg.obj;
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    if (error) {
                        if (!TextUtils.isEmpty(TextureEncoder.filePath)) {
                            File file = new File(TextureEncoder.filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } else {
                        if (saveStatus == 1) {
                            Log.d(TAG, "handleMessage: saveMedia_onScanCompleted");
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void run() {
        // Binds a looper to this new thread so the handler created next dispatches here.
        Looper.prepare();
        // The handler and mReady are published under the fence before notify, which wakes
        // startRecording; it must not post MSG_START_RECORDING until encodeHandler exists.
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        // Blocks, running messages, until MSG_QUIT quits the looper.
        Looper.loop();

        Log.w(TAG, "Encoder thread exiting");
        // notifyAll wakes a startRecording call that is waiting for the previous session's stop or
        // quit to drain; clearing mRunning lets it start a new thread.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            mReadyFence.notifyAll();
        }
    }

    /**
     * Starts a new encoder thread for each recording, then posts the config to it. If the previous
     * thread still has a stop or quit queued, the call waits for that thread to exit before
     * checking mRunning. A call made while a session runs with nothing pending only logs and
     * returns.
     */
    public void startRecording(EncodeConfig config, CameraRender.OnDelayRecorderDialogListener dialogListener) {
        Log.d(TAG, "Encoder: startRecording()");

        synchronized (mReadyFence) {
            while (mRunning && encodeHandler != null
                    && (encodeHandler.hasMessages(MSG_STOP_RECORDING) || encodeHandler.hasMessages(MSG_QUIT))) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    //ignore
                }
            }
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            // The loop below waits for run to create encodeHandler, since posting needs it; the
            // while loop also absorbs spurious wakeups.
            new Thread(this, "TextureEncoder").start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    //ignore
                }
            }
        }
        // Stored before posting so prepareEncoder, which runs later on the encoder thread, can
        // pass it to CameraEncoderCore.
        this.dialogListener = dialogListener;
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Stays true through the stop phase until the thread's looper exits.
     */
    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every queued message, including pending frames and
     * filter updates, so the stop is the next message handled. The listener is stored for
     * handleStopRecording to pass to stopAudioRecord.
     */
    public void stopRecording(boolean saveMedia, OnHelperListener onHelperListener) {
        Log.d(TAG, "stopRecording()");
        this.onHelperListener = onHelperListener;
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendMessage(
                encodeHandler.obtainMessage(MSG_STOP_RECORDING, saveMedia));
    }

    /**
     * Ignored while no encoder thread is ready, so the id has to be set again after each
     * startRecording.
     */
    public void setTextureId(int id) {
        synchronized (mReadyFence) {
            if (!mReady) return;
        }
        mTextureId = id;
    }

    /**
     * handleUpdateShareContext does the rebuild on the encoder thread; this method only posts the
     * new context.
     */
    public void updateShareEglContext(EGLContext eglContext) {
        encodeHandler.sendMessage(encodeHandler.obtainMessage(
                MSG_UPDATE_SHARED_CONTEXT, eglContext));
    }

    /**
     * Called by handleStopRecording on the encoder thread while the encoder surface is still
     * current. Each field is set to null so the lazy builders create new objects in the next
     * session.
     */
    public void release() {
        if (currentFilter != null) {
            currentFilter.destroy();
            currentFilter = null;
        }
        if (gpuImageTransformFilter != null) {
            gpuImageTransformFilter.destroy();
            gpuImageTransformFilter = null;
        }
        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.destroy();
            gpuImageFaceReshapeFilter = null;
        }
        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.destroy();
            gpuImageFilterGroup = null;
        }
        if (atomStretchFilter2D != null) {
            atomStretchFilter2D.destroy();
            atomStretchFilter2D = null;
        }
        if (gpuImageHueFilter != null) {
            gpuImageHueFilter.destroy();
            gpuImageHueFilter = null;
        }
        // 释放动态贴纸
        if (glImageDynamicStickerFilter != null) {
            glImageDynamicStickerFilter.destroy();
            glImageDynamicStickerFilter = null;
        }
        if (atomFaceReshapeFilter != null) {
            atomFaceReshapeFilter.destroy();
            atomFaceReshapeFilter = null;
        }
        if (atomWaistFilter != null) {
            atomWaistFilter.destroy();
            atomWaistFilter = null;
        }
        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        if (atomGpuImageFilter != null) {
            atomGpuImageFilter.destroy();
            atomGpuImageFilter = null;
        }
        if (atomGpuImageFilter2D != null) {
            atomGpuImageFilter2D.destroy();
            atomGpuImageFilter2D = null;
        }
        // The surface is released before the EglCore it was created on.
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

        // Resetting the saved pair makes adjustFilter rebuild the lookup filter for the stored
        // position on the first frame of the next recording, instead of treating the setting as
        // already applied.
        saveFilterIndex = 0;
        saveFilterValue = 0;
    }

    /**
     * Called on the producer thread for each camera frame; the frame is dropped when no encoder
     * thread is ready or the timestamp is zero. The handler is copied under the lock so a
     * concurrent thread exit cannot null it between the check and the send.
     */
    public void frameAvailable(long timestamp) {
        EncoderHandler handler;
        synchronized (mReadyFence) {
            if (!mReady)
                return;
            handler = encodeHandler;
        }
        if (timestamp == 0) {
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        // Splits the timestamp into two ints: the shift gives the high 32 bits, and the narrowing
        // cast keeps the low 32 bits; handleMessage reassembles them.
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp));
    }

    /**
     * Setting filterType here is what enables the filter-group setup in handleStartRecording and
     * handleUpdateShareContext. The transform filter and group are created only when absent.
     */
    public void initFilter(FilterType filterType) {
        this.filterType = filterType;
        Log.d(TAG, "initFilter: --------------");
        if (gpuImageTransformFilter == null) {
            gpuImageTransformFilter = new GPUImageTransformFilter();
            gpuImageTransformFilter.init();
        }
        if (gpuImageFilterGroup == null) {
            gpuImageFilterGroup = new GPUImageFilterGroup(null);
            gpuImageFilterGroup.init();
        }
    }

    /**
     * Ignored until the thread is ready; the strength travels in arg1 and arg2, and the type
     * travels in obj.
     */
    public void updateFilter(FilterType filterType, int filterAdjust) {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_FILTER, filterAdjust, filterAdjust, filterType));
    }

    /**
     * The handler removes only when this type matches the active one.
     */
    public void removeFilter(FilterType filterType) {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_REMOVE_FILTER, filterType));
    }

    /**
     * The value is always stored, but it is forwarded to the encoder thread only while a recording
     * is running.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (isRecording()) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_ROTATION, rotation));
        }
    }

    /**
     * Builds the chain in dependency order: the core, which owns the input surface; a recordable
     * EglCore sharing sharedContext; and a WindowSurface over that input surface, made current so
     * later GL calls on this thread render into the encoder. The audio sample rate comes from the
     * account's camera settings, not from the caller. Failures are rethrown so
     * handleStartRecording can set isError.
     */
    private void prepareEncoder(EGLContext sharedContext, int width, int height, int frameRate, int frameInterval,
                                int bitrate, File file, CameraEncoderCore.CameraEncoerCoreListener cameraEncoerCoreListener) throws Exception {
        try {
            Log.d(TAG, "prepareEncoder:frameRate =  " + frameRate);
            mWidth = width;
            mHeight = height;
            int sampleRate = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            EncodeConfig config = new EncodeConfig(file, mWidth, mHeight, bitrate, frameRate, frameInterval, 1, sampleRate, cameraEncoerCoreListener);
            encodeCore = new CameraEncoderCore(config,dialogListener);
            // The path is recorded as soon as the core exists, so a failure in a later step still
            // leaves MSG_QUIT a file to delete.
            filePath = encodeCore.getCurrentPath();
            mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            encodeSurface = new WindowSurface(mEglCore, encodeCore.getEncodeSurface(), true);
            encodeSurface.makeCurrent();

            // GL reads vertex data from direct buffers in native byte order, at 4 bytes per float;
            // position(0) after put lets readers start at the first element.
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
     * Runs on the caller's thread rather than through the handler, and only when a core exists and
     * startup succeeded.
     */
    public void setPause(boolean isPause) {
        if (!isError) {
            if (encodeCore != null) {
                encodeCore.setPause(isPause);
            }
        }
    }

    /**
     * 初始化美颜滤镜组
     */
    private void initGpuImageFilterGroup() {
        // Leaves the group holding the transform filter first and, for a non-NONE filterType, a
        // newly built type filter last. An empty group gets the transform filter; a group with
        // more entries has its last one removed, which is where this method adds the type filter.
        if (gpuImageFilterGroup == null) {
            gpuImageFilterGroup = new GPUImageFilterGroup();
            gpuImageFilterGroup.init();
        }
        if (gpuImageFilterGroup.getFilters().size() == 0) {
            if (gpuImageTransformFilter == null) {
                gpuImageTransformFilter = new GPUImageTransformFilter();
                gpuImageTransformFilter.init();
            }
            gpuImageFilterGroup.addFilter(gpuImageTransformFilter);
        } else if (gpuImageFilterGroup.getFilters().size() > 1) {
            gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
        }
        // 滤镜
        if (!filterType.equals(FilterType.NONE)) {
            if (currentFilter != null) {
                currentFilter.destroy();
                currentFilter = null;
            }

            currentFilter = FilterTools.getFilterByType(filterType);
            currentFilter.init();
            gpuImageFilterGroup.addFilter(currentFilter);
            filterAdjust = 100;
        }
        // Sizes the newly added filters to the encoder output.
        gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * Applies two independent changes. A new strength goes to the current filter only when it
     * differs from the last one (100 then 60 adjusts; 60 again is skipped). A type change triggers
     * a group rebuild.
     */
    private void handleUpdateFilter(FilterType filterType, Integer filterProgress, int filterAdjust) {
        try {
            if (this.filterAdjust != filterAdjust && currentFilter != null) {
                FilterTools.FilterAdjuster adjuster = new FilterTools.FilterAdjuster(currentFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(filterAdjust);
                }
                this.filterAdjust = filterAdjust;
            }

            // Type switches are ignored after a start error. The new type is stored first because
            // initGpuImageFilterGroup reads the field.
            if (filterType != this.filterType && !isError) {
                this.filterType = filterType;
                initGpuImageFilterGroup();
            }
        } catch (Exception e) {
            Log.e(TAG, "update filter exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the requested type is the active one: the type becomes NONE, and the group
     * drops its last entry if it holds more than the transform filter. currentFilter keeps its
     * reference until release or the next type change destroys it.
     */
    private void handleRemoveFilter(Object obj) {
        if (isError || gpuImageFilterGroup == null)
            return;
        FilterType removeFilterType = (FilterType) obj;
        if (!removeFilterType.equals(filterType))
            return;
        filterType = FilterType.NONE;
        if (gpuImageFilterGroup.getFilters().size() > 1)
            gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
    }

    /**
     * Moves the encoder onto a new shared context: the old surface and core are released, a core
     * is built on newEglContext, and the same WindowSurface is recreated on it and made current
     * before the group is rebuilt. Skipped after a start error or while no filter type is set.
     */
    private void handleUpdateShareContext(EGLContext newEglContext) {
        if (!isError && filterType != null) {
            try {
                encodeSurface.releaseEglSurface();
                mEglCore.release();

                mEglCore = new EglCore(newEglContext, EglCore.FLAG_RECORDABLE);
                encodeSurface.recreate(mEglCore);
                encodeSurface.makeCurrent();
                initGpuImageFilterGroup();
            } catch (Exception e) {
                Log.e(TAG, "update egl context exception:" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns 0.0 when no core exists or startup failed.
     */
    public Double getMICStatus() {
        if (encodeCore != null&&!isError) {
            return encodeCore.getMICStatus();
        }else {
            Log.d(TAG, "getMICStatus: encodeCore = null");
        }
        return 0.0;
    }

    /**
     * Handles MSG_START_RECORDING. It clears the error flag and old path, then prepares the
     * encoder; on failure it sets isError and returns, leaving stop to clean up. On success it
     * starts audio capture and, when a type is set and no type filter exists yet, assembles the
     * group as initGpuImageFilterGroup does.
     */
    private void handleStartRecording(EncodeConfig config) {
        isError = false;
        filePath = "";
        Log.d(TAG, "handleStartRecording: 1111111111111111");
        try {
            prepareEncoder(config.mEglContext, config.mWidth,
                    config.mHeight, config.mFrameRate, config.mFrameInterval,
                    config.mBitRate, config.mOutputFile, config.getCameraEncoerCoreListener());
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            Log.d(TAG, "handleStartRecording: 2222222222222222222222  " + BrilevexApp.getContext());
            BrilevexApp.getContext();
            return;
        }
        Log.d(TAG, "handleStartRecording: 3333333333333333");
        encodeCore.startAudioRecord();

        // For a non-NONE type, the filter created here is destroyed below and replaced by a second
        // instance that is added to the group; for NONE it is kept but not added.
        if (filterType != null && currentFilter == null) {
            currentFilter = FilterTools.getFilterByType(filterType);
            currentFilter.init();
            if (gpuImageFilterGroup == null) {
                gpuImageFilterGroup = new GPUImageFilterGroup();
                gpuImageFilterGroup.init();
            }
            if (gpuImageFilterGroup.getFilters().size() == 0) {
                if (gpuImageTransformFilter == null) {
                    gpuImageTransformFilter = new GPUImageTransformFilter();
                    gpuImageTransformFilter.init();
                }
                gpuImageFilterGroup.addFilter(gpuImageTransformFilter);
            } else if (gpuImageFilterGroup.getFilters().size() > 1) {
                gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
            }
            // 滤镜
            if (!filterType.equals(FilterType.NONE)) {
                if (currentFilter != null) {
                    currentFilter.destroy();
                    currentFilter = null;
                }

                currentFilter = FilterTools.getFilterByType(filterType);
                currentFilter.init();
                gpuImageFilterGroup.addFilter(currentFilter);
                filterAdjust = 100;
            }
            // The group's program is made current before the resize call.
            GLES20.glUseProgram(gpuImageFilterGroup.getProgram());
            gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
        }

    }


    /**
     * Camera rotation in degrees from CameraUtils; setRotation maps it to a Rotation.
     */
    private int currentRotation = 0;

    /**
     * Both steps write mGLTextureBuffer: changedRotation allocates a new buffer for newRotation,
     * then setRotation overwrites it with unflipped coordinates for the camera rotation, so the
     * next frame uses the camera rotation. Example: newRotation 90 with camera rotation 270 ends
     * with ROTATION_270 coordinates.
     */
    private void handleUpdateRotation(int newRotation) {
        changedRotation(newRotation, false, false);
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        Log.d(TAG, "handleUpdateRotation: setScale --------------- rotation " + newRotation + " , currentRotation = " + currentRotation);
        setRotation();
        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
        }

    }


    /**
     * Renders one frame into the encoder surface. In shooting models 2 and 3, unless comparison is
     * on, the lookup, sticker, reshape, thin-face and waist passes run in that order when their
     * settings are positive. atomGpuImageFilter2D always draws the result with the mirroring
     * chosen below. RuntimeExceptions are logged so that one bad frame does not end the thread.
     */
    private void handleFrameAvaliable(long timeStamp) throws Exception {
        try {
            System.nanoTime();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (!isError) {
                if (encodeCore != null) {
                    // The buffers are null between release and the next prepare, so such frames
                    // are dropped.
                    if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                        return;
                    }
                    // Camera id 1 is read as the front camera here and in the mirroring rules
                    // below.
                    boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
                    boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
                    // Runs every frame: filters are built only when null, but beauty, lookup and
                    // sticker settings are reapplied each time, so changes show on the next frame.
                    initDynamicStickerGroup();
                    int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
                    // Only this first pass samples with mGLTextureBuffer; later passes use fixed
                    // coordinates, so rotation is applied once.
                    int textureId = atomGpuImageFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);

                    //如果开启画面对比则不显示该效果
                    if (!Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty) {
                        if (currentShootingModel == 2 || currentShootingModel == 3) {//视频模式
                            int faceType = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
                            //滤镜
                            int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
                            if (filterPosition > 0) {
                                // atomIfImageLookupFilter exists here because
                                // initDynamicStickerGroup calls adjustFilter, which creates it
                                // when absent.
                                textureId = atomIfImageLookupFilter.onDraw(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                            }
                            //动态贴纸
                            int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
                            // The sticker and reshape passes flip x coordinates on the front
                            // camera. A failing sticker draw destroys the filter, and the null
                            // field makes initDynamicStickerGroup rebuild it on the next frame.
                            if (trackPosition > 0) {
                                try {
                                    if (glImageDynamicStickerFilter != null) {
                                        textureId = glImageDynamicStickerFilter.onDraw(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(isFrontCamera ? TextureRotationUtils.TextureVertices_flipx : TextureRotationUtils.TextureVertices));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    glImageDynamicStickerFilter.destroy();
                                    glImageDynamicStickerFilter = null;
                                }
                            }
                            //美型
                            if (faceType > 0) {
                                textureId = atomFaceReshapeFilter.onDraw(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(isFrontCamera ? TextureRotationUtils.TextureVertices_flipx : TextureRotationUtils.TextureVertices));
                                try {
                                    ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                                    // 瘦脸
                                    int thinFace = faceBeautyList.get(6).getCurrentProgress();
                                    if (thinFace > 0) {
                                        if (SimplePoseInfoVideo.getInstance().getVideoDegrees() == 0 || SimplePoseInfoVideo.getInstance().getVideoDegrees() == 180) {
                                            atomStretchFilter2D.formatStretch(thinFace / 1000f, NCNNThread.getInstance().getDefaultWidth(), NCNNThread.getInstance().getDefaultHeight(), 2);
                                        } else {
                                            atomStretchFilter2D.formatStretch(thinFace / 1000f, NCNNThread.getInstance().getDefaultHeight(), NCNNThread.getInstance().getDefaultWidth(), 2);
                                        }

                                        textureId = atomStretchFilter2D.onDraw(textureId);
                                    }
                                    // 细腰
                                    int waistFace = faceBeautyList.get(7).getCurrentProgress();
                                    if (waistFace > 0) {
                                        atomWaistFilter.mirrorY(false);
                                        // The waist strength is progress/100, so progress 50 gives
                                        // 0.5.
                                        atomWaistFilter.setWaistValue(waistFace / 100f);
                                        textureId = atomWaistFilter.onDraw(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            //如果动态贴纸和美型没生效那么判断，视频模式时，摄像头为前摄像头时候才镜像
                            if (trackPosition <= 0 && faceType <= 0) {
                                if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
                                    if (openSelfileMirror) {
                                        atomGpuImageFilter2D.mirrorX(false);
                                    } else {
                                        atomGpuImageFilter2D.mirrorX(true);
                                    }
                                } else {
                                    atomGpuImageFilter2D.mirrorX(false);
                                }
                            } else {
                                // Otherwise, on the front camera with reshape active and mirror
                                // on, mirrorX is true for face with sticker or no face without
                                // sticker, and false in the other two cases; mirror off inverts
                                // all four. Without reshape, mirrorX equals the mirror setting.
                                // The back camera never mirrors.
                                if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
                                    if (openSelfileMirror) {
                                        //开启镜像的话
                                        if (faceType > 0) {
                                            boolean hasFace = LandmarkEngineVideo.getInstance().hasFace();
                                            if (hasFace) {
                                                //有人脸，人脸没镜像，素材镜像
                                                if (trackPosition > 0) {
                                                    atomGpuImageFilter2D.mirrorX(true);
                                                }
                                                //有人脸，人脸没镜像，素材没镜像
                                                else {
                                                    atomGpuImageFilter2D.mirrorX(false);
                                                }
                                            } else {
                                                //无人脸，人脸镜像，素材镜像
                                                if (trackPosition > 0) {
                                                    atomGpuImageFilter2D.mirrorX(false);
                                                }
                                                //无人脸，人脸镜像，素材不镜像
                                                else {
                                                    atomGpuImageFilter2D.mirrorX(true);
                                                }
                                            }
                                        } else {
                                            //前置摄像头，镜像了，所以都加镜像
                                            atomGpuImageFilter2D.mirrorX(true);
                                        }
                                    } else {
                                        //关闭镜像的话
                                        if (faceType > 0) {
                                            boolean hasFace = LandmarkEngineVideo.getInstance().hasFace();
                                            if (hasFace) {
                                                //有人脸，人脸没镜像，素材镜像
                                                if (trackPosition > 0) {
                                                    atomGpuImageFilter2D.mirrorX(false);
                                                }
                                                //有人脸，人脸没镜像，素材没镜像
                                                else {
                                                    atomGpuImageFilter2D.mirrorX(true);
                                                }
                                            } else {
                                                //无人脸，人脸镜像，素材镜像
                                                if (trackPosition > 0) {
                                                    atomGpuImageFilter2D.mirrorX(true);
                                                }
                                                //无人脸，人脸镜像，素材不镜像
                                                else {
                                                    atomGpuImageFilter2D.mirrorX(false);
                                                }
                                            }
                                        } else {
                                            //前置摄像头，没镜像
                                            atomGpuImageFilter2D.mirrorX(false);
                                        }
                                    }
                                } else {
                                    atomGpuImageFilter2D.mirrorX(false);
                                }
                            }
                        }
                    }
                    // This final pass has no rotation. The presentation time has to be set before
                    // swapBuffers, which submits the frame to the encoder.
                    atomGpuImageFilter2D.drawFrame(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                    encodeCore.drawFrame(false);
                    encodeSurface.setPresentationTime(timeStamp);
                    encodeSurface.swapBuffers();
                }
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unless startup failed, calls encodeCore.drawFrame(true) and stopAudioRecord with saveMedia
     * and the stored listener. It then releases all GL and EGL objects and schedules MSG_QUIT 500
     * ms later, carrying saveMedia in arg1 and the error flag in obj. While that quit is queued,
     * startRecording waits instead of starting a new thread.
     */
    private void handleStopRecording(boolean saveMedia) throws Exception {
        Log.d(TAG, "handleStopRecording()");
        if (!isError) {
            if (encodeCore != null) {
                try {
                    encodeCore.drawFrame(true);
                    encodeCore.stopAudioRecord(saveMedia, onHelperListener);
                } catch (Exception e) {
                    Log.e(TAG, "stop encoder exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        release();
        encodeHandler.sendMessageDelayed(encodeHandler.obtainMessage(MSG_QUIT, saveMedia ? 1 : 0, 0, isError), 500);
        isError = false;
        Log.d(TAG, "handleStopRecording()      end");
    }

    /**
     * Accumulates reshape intensities across adjustBeauty calls and is passed whole to onBeauty
     * each time.
     */
    private BeautyParameter saveBeautyParameter;

    /**
     * Types 1 and 2 go straight to the reshape filter scaled to 0..1 (progress 40 gives 0.4);
     * types 3 to 5 are stored as progress/100; type 8 sets hue between 360 and 320 (progress 50
     * gives 340). Every call ends with onBeauty, so atomFaceReshapeFilter must already exist,
     * which initDynamicStickerGroup ensures.
     */
    public void adjustBeauty(int faceType, int progress) {
        if (saveBeautyParameter == null) {
            saveBeautyParameter = new BeautyParameter();
        }
        switch (faceType) {
            case 1:// 磨皮
                atomFaceReshapeFilter.setBeautyValue(range(progress, 0f, 1f));
                break;
            case 2:// 美白
                atomFaceReshapeFilter.setBrightLevel(range(progress, 0f, 1f));
                break;
            case 3:// 瘦脸
                saveBeautyParameter.faceNarrow = progress / 100.0f;
                break;
            case 4:// 大眼
                saveBeautyParameter.eyeEnlargeIntensity = progress / 100.0f;
                break;
            case 5:// 瘦鼻
                saveBeautyParameter.noseThinIntensity = progress / 100.0f;
                break;
            case 8:
                gpuImageHueFilter.setHue(range(progress, 360.0f, 320.0f));
                break;
        }
        atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
    }

    /**
     * Linear mapping of 0..100 onto start..end; values outside that range extrapolate, e.g. 150
     * with 0..1 gives 1.5.
     */
    protected float range(final int percentage, final float start, final float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * Track position of the loaded sticker; the initial -1 never equals a positive track, so the
     * first one always loads.
     */
    int saveIndex = -1;
    /**
     * Last position and strength applied by adjustFilter; this pair lets per-frame calls skip
     * rebuilding the lookup filter.
     */
    private int saveFilterIndex;
    private int saveFilterValue;

    /**
     * Creates a default lookup filter when none exists, then rebuilds it only when the position or
     * strength changed. Position 0 keeps the current filter.
     */
    public void adjustFilter(int filterPosition, int progress) {
        if (atomIfImageLookupFilter == null) {
            atomIfImageLookupFilter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0f, R.drawable.lut_115);
            atomIfImageLookupFilter.init();
            atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (filterPosition == 0) {
            return;
        }
        // Example: called every frame with (3, 70), the first call rebuilds and the following
        // calls return here.
        if (saveFilterIndex == filterPosition && saveFilterValue == progress) {
            return;
        }
        saveFilterIndex = filterPosition;
        saveFilterValue = progress;
        // A position past the end of FilterTools.atom2Types is treated like position 0: the
        // current lookup filter stays.
        if (filterPosition > FilterTools.atom2Types.length - 1) {
            return;
        }
        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        // The old filter is destroyed before the new one is built for this position, sized to the
        // encoder, and given the strength if it is adjustable.
        atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[filterPosition]);
        atomIfImageLookupFilter.init();
        atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
        AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(atomIfImageLookupFilter);
        if (adjuster.canAdjust()) {
            adjuster.adjust(progress);
        }
    }

    /**
     * Rebuilds the group as transform plus the GPUImage reshape filter, sets that filter's
     * vertical mirror, then reapplies every beauty setting and the current lookup filter.
     * gpuImageFilterGroup and gpuImageTransformFilter must already exist.
     */
    private void initGPUImageFilterGroup() {
        if (gpuImageFaceReshapeFilter == null) {
            gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(BrilevexApp.getContext());
            gpuImageFaceReshapeFilter.init();
        }
        // The vertical mirror is on only when a filter position is selected and a face is
        // detected.
        if (Atom2Account.getInstance().userInfo.beautyParam.filterPosition == 0) {
            gpuImageFaceReshapeFilter.mirrorY(false);
        } else {
            boolean hasFace = LandmarkEngine.getInstance().hasFace();
            if (hasFace) {
                // 有人脸
                gpuImageFaceReshapeFilter.mirrorY(true);
            } else {
                gpuImageFaceReshapeFilter.mirrorY(false);
            }
        }

        // Clearing and re-adding fixes the order: transform first, reshape second.
        gpuImageFilterGroup.clearFilter();
        gpuImageFilterGroup.addFilter(gpuImageTransformFilter);
        gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);

        int faceType = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
        Atom2BeautyParam.Beauty currentBeauty = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(faceType);

        // 美颜
        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        int defFacePosition = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
        // The list index is passed as the beauty type, so entry 1 reaches setBeautyValue, entry 8
        // the hue filter, and entries with no matching case only trigger onBeauty.
        for (int i = 0; i < faceBeautyList.size(); i++) {
            adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
        }
        // 滤镜
        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        // filterPosition indexes filterList directly, so it must lie within that list.
        adjustFilter(filterPosition, filterList.get(filterPosition).getCurrentProgress());
        gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
    }


    /**
     * Each filter is constructed only when its field is null, so per-frame calls build it once per
     * recording, while settings are reapplied on every call. The method ends by keeping the
     * dynamic sticker in step with trackPosition.
     */
    private void initDynamicStickerGroup() {
        if (atomGpuImageFilter == null) {
            atomGpuImageFilter = new AtomGPUImageFilter();
            atomGpuImageFilter.init();
            atomGpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (atomGpuImageFilter2D == null) {
            atomGpuImageFilter2D = new AtomGPUImageFilter2D();
            atomGpuImageFilter2D.init();
            atomGpuImageFilter2D.onOutputSizeChanged(mWidth, mHeight);
            atomGpuImageFilter2D.setTest(true);
        }
        if (atomStretchFilter2D == null) {
            atomStretchFilter2D = new AtomStretchFilter2D();
            atomStretchFilter2D.init();
            atomStretchFilter2D.onOutputSizeChanged(mWidth, mHeight);
        }
        if (gpuImageHueFilter == null) {
            gpuImageHueFilter = new GPUImageHueFilter();
            gpuImageHueFilter.init();
            gpuImageHueFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (atomFaceReshapeFilter == null) {
            atomFaceReshapeFilter = new AtomFaceReshapeFilter(BrilevexApp.getContext());
            atomFaceReshapeFilter.init();
            atomFaceReshapeFilter.setIsVideo(true);
            atomFaceReshapeFilter.onOutputSizeChanged(mWidth, mHeight);
            atomFaceReshapeFilter.setTest(true);
        }
        if (atomWaistFilter == null) {
            atomWaistFilter = new AtomWaistFilter();
            atomWaistFilter.setIsVideo(true);
            atomWaistFilter.init();
            atomWaistFilter.onOutputSizeChanged(mWidth, mHeight);
        }

        if (LandmarkEngine.getInstance().hasFace()) {
            atomFaceReshapeFilter.mirrorY(false);
        } else {
            atomFaceReshapeFilter.mirrorY(false);
        }

        // 美颜
        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        // Same per-index mapping as in initGPUImageFilterGroup: entry i is applied as beauty type
        // i.
        for (int i = 0; i < faceBeautyList.size(); i++) {
            adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
        }
        // 滤镜
        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        adjustFilter(filterPosition, filterList.get(filterPosition).getCurrentProgress());
        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        // Track 0 means no sticker, so any loaded one is destroyed.
        if (trackPosition == 0) {
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
            }
            return;
        }
        // A sticker sized for a different encoder size is discarded and rebuilt below.
        if (glImageDynamicStickerFilter != null) {
            if (glImageDynamicStickerFilter.getOutputWidth() != mWidth || glImageDynamicStickerFilter.getOutputHeight() != mHeight) {
                if (glImageDynamicStickerFilter != null) {
                    glImageDynamicStickerFilter.destroy();
                    glImageDynamicStickerFilter = null;
                }
            }
        }
        // Reloads when no sticker exists or the track changed. saveIndex is kept at least 1
        // because resource entries are addressed as saveIndex - 1, so track 3 loads entry 2's
        // unzip folder and a negative track loads entry 0.
        if (glImageDynamicStickerFilter == null || (trackPosition != saveIndex)) {
            saveIndex = trackPosition;
            if (saveIndex < 1) {
                saveIndex = 1;
            }
            String folderPath = ResourceHelper.getResourceDirectory(BrilevexApp.getCurrentActivity()) + File.separator
                    + ResourceHelper.getResourceList().get(saveIndex - 1).unzipFolder;
            Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);
            // If decoding throws, the field stays null and the next frame tries again.
            try {
                DynamicSticker dynamicSticker = ResourceJsonCodec.decodeStickerData(folderPath);
                Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + dynamicSticker.dataList.size());
                glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(BrilevexApp.getCurrentActivity(), dynamicSticker);
                glImageDynamicStickerFilter.setIsVideo(true);
                glImageDynamicStickerFilter.init();
                glImageDynamicStickerFilter.onOutputSizeChanged(mWidth, mHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Maps currentRotation to a Rotation, treating any value other than 0, 90, 180 or 270 as 90,
     * and overwrites mGLTextureBuffer in place with unflipped coordinates. Example: 180 gives
     * ROTATION_180.
     */
    private void setRotation() {
        Log.d(TAG, "setRotation: currentRotation  = " + currentRotation);
        Rotation rotation = Rotation.NORMAL;
        switch (currentRotation) {
            case 0:
                rotation = Rotation.NORMAL;
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                rotation = Rotation.ROTATION_90;
                break;
        }
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        // Rewinding before put overwrites the buffer from its start; rewinding after lets readers
        // start at element 0.
        mGLTextureBuffer.position(0);
        mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, false, false)).position(0);
    }

    /**
     * Replaces mGLTextureBuffer with a new direct buffer sized from each rotation's array at 4
     * bytes per float. Unknown angles fall back to NORMAL. The position is left after the data;
     * handleUpdateRotation's following setRotation call rewinds it.
     */
    private void changedRotation(int degress, boolean flipHorizontal, boolean flipVertical) {
        Log.d(TAG, "changedRotation: degress = " + degress + " , flipH = " + flipHorizontal + " , flipV = " + flipVertical);
        switch (degress) {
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
}
