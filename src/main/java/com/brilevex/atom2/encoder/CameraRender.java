/*
 * Renders each camera frame from an external SurfaceTexture on the GL thread. The frame goes
 * through beauty, lookup, face-reshape, stretch, waist and sticker filters chosen from the
 * Atom2Account settings. The same camera texture then goes to a live video encoder, to the
 * tracking and preview worker threads and, when armed, to a one-shot pixel readback. Work from
 * other threads is queued with runOnDraw and runs inside the next onDrawFrame. A separate
 * delayed-recording path queues camera frames as files or bitmaps, and an EncoderThread hands them
 * one at a time through MyHandler to a DelayRender, waiting for the encoder's verdict before
 * dropping each.
 */
package com.brilevex.atom2.encoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.delay_encoder.DelayEncoder;
import com.brilevex.atom2.encoder.delay_encoder.DelayRender;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.filter.FilterTools;
import com.brilevex.atom2.filter.GPUImageFacePointsFilter;
import com.brilevex.atom2.filter.GPUImageFaceReshapeFilter;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.GPUImageFilterGroup;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.atom2.BrightnessFilter2D;
import com.brilevex.atom2.filter.atom2.ContrastFilter2D;
import com.brilevex.atom2.filter.atom2.FilterConfig;
import com.brilevex.atom2.filter.atom2.GPUImageHueFilter;
import com.brilevex.atom2.filter.atom2.GPUImageTransformFilter;
import com.brilevex.atom2.filter.atom2.SaturationFilter2D;
import com.brilevex.atom2.filter.atom2.VignetteFilter2D;
import com.brilevex.atom2.filter.atom2.WhiteBalanceFilter2D;
import com.brilevex.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.brilevex.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.brilevex.atom2.filter.makeup.AtomStretchFilter2D;
import com.brilevex.atom2.filter.makeup.AtomWaistFilter;
import com.brilevex.atom2.filter.makeup.AtomWaistPointsFilter;
import com.brilevex.atom2.filter.resource.ResourceHelper;
import com.brilevex.atom2.filter.resource.ResourceJsonCodec;
import com.brilevex.atom2.filter.stickers.GLImageDynamicStickerFilter;
import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.filter.utils.TextureRotationUtils;
import com.brilevex.atom2.helper.FaceDetectInfo;
import com.brilevex.atom2.helper.FaceDetectInfoVideo;
import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.helper.SimplePoseInfo;
import com.brilevex.atom2.helper.SimplePoseInfoVideo;
import com.brilevex.atom2.helper.YuvEncodeHelper;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.brilevex.common.model.common.CameraSize;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Several threads touch this object: the GL thread running the Renderer callbacks and queued
 * runnables, the looper thread that constructed MyHandler, the EncoderThread, and the camera frame
 * listener that feeds the delayed recording queues.
 */
public class CameraRender implements GLSurfaceView.Renderer {

    private final static String TAG = "CAMERARENDER";

    /**
     * Called from onDrawFrame when a readback is armed. Exactly one of intBuffer and byteBuffer is
     * non-null, chosen by openGlFormat. Width and height are the output surface size, and
     * isStopLightPaint repeats the flag given to setStopLightPaint.
     */
    public interface CaptureListner {
        void onFrameCapture(IntBuffer intBuffer, ByteBuffer byteBuffer, int width, int height, boolean isStopLightPaint);
    }

    /**
     * Index of the loaded sticker resource. Starting at -1 makes the first non-zero trackPosition
     * differ from it, so initDynamicStickerGroup always loads on first use.
     */
    int saveIndex = -1;

    /**
     * Runnables posted by runOnDraw from any thread and drained on the GL thread by runAll. The
     * queue object itself is the lock on both sides.
     */
    private final Queue<Runnable> mRunOnDraw;

    private TextureEncoder encoder;

    /**
     * Built once in the constructor from the picture size. Only its EGL context and frame interval
     * are read back later, by startEncoder for the delayed encoder.
     */
    private EncodeConfig myEncodeConfig;

    /**
     * Config for live recording, supplied by setEncodeConfig. While it is null, onCameraDrawFrame
     * treats recording as disabled and stops any running session.
     */
    private EncodeConfig encodeConfig;

    private MyHandler myHandler;

    /**
     * In-memory frame queue for delayed recording, used when isSaveBitmapFile is false. The
     * element at index 0 is the frame currently being encoded.
     */
    private Vector<Bitmap> bitmapVector;

    /**
     * File-mode queue of frame paths written by saveFile. The head is the frame being encoded, and
     * its file is deleted by removePath once the frame is done.
     */
    private Vector<String> delayPathVector;

    private String delayFileDirectory;

    private boolean isDoubleCamera = false;
    /**
     * Passed to openCamera and used by startEncoder to read the camera2 rotation. Forced to true
     * in the constructor.
     */
    private boolean isUseCamera2 = true;

    private GPUImageFilterGroup gpuImageFilterGroup;
    private GPUImageFilter mFilter;
    private GPUImageTransformFilter originFilter;
    private GPUImageFilter2D gpuImageFilter2D;
    private GPUImageFacePointsFilter gpuImageFacePointsFilter;
    private AtomGPUImageFilter atomGpuImageFilter;
    private AtomGPUImageFilter2D atomGpuImageFilter2D;
    private AtomStretchFilter2D atomStretchFilter2D;

    private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;
    private AtomFaceReshapeFilter atomFaceReshapeFilter;
    private AtomIFImageLookupFilter atomIfImageLookupFilter;
    private FilterType encoderFilterType;
    private FilterType filterType;
    /**
     * Vertex positions shared by every filter draw. onDestroy nulls this buffer, after which
     * onDrawFrame posts MSG_RESET_BUFFER to rebuild it.
     */
    private FloatBuffer mGLCubeBuffer;

    /**
     * Texture coordinates for every pass after the first. Rebuilt in changedRotation, and built
     * with the extra camera scale when openWideAngleAgilityTrack is set.
     */
    private FloatBuffer mFilterTextureBuffer;
    /**
     * Texture coordinates for the first pass that samples the camera texture. They carry the
     * rotation and mirroring applied by onRotationChanged.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Texture created in onSurfaceCreated. The camera writes into it through surfaceTexture, and
     * it is the input to atomGpuImageFilter, the live encoder and the worker threads.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;

    // 判断录像状态
    private int encodingStatus;

    /**
     * Values of encodingStatus. OFF means no encoder session and ON means frames are being fed.
     * RESUME means the encoder kept recording across a surface recreation and must be rebound to
     * the new EGL context before frames continue.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    private static final int RECORD_RESUME = 2;

    private static final int RUDDY_INTENSITY = 7;

    /**
     * Desired recording state, set by setRecordingEnabled. onCameraDrawFrame compares it with
     * encodingStatus on every frame to start or stop the encoder, and clears it when the encoder
     * reports an error.
     */
    private boolean recordingEnabled;
    private boolean isPause;

    /**
     * EGL context of the GL thread, captured on the first frame that gets through the full draw
     * path.
     */
    private EGLContext currentContext;
    private int encoderAdjust;

    private YuvEncodeHelper.OnYuvHelperListener onYuvHelperListener;

    private List<Camera.Size> cameraSizes;
    private Camera.Size currentSize;
    private Camera.Size defalutSize;

    /**
     * When set, the next onSurfaceChanged opens the camera with the real output size and then
     * clears the flag.
     */
    private boolean isNeedStart = false;
    /**
     * While true, onDrawFrame only latches camera images and runs queued tasks. It is cleared by
     * the session's onOpen, or by MSG_RESET_STOP_DRAW_FRAME about 1.5 s after the first skipped
     * frame.
     */
    private boolean isStopOnDrawFrame = false;

    private MyGLSurfaceUtils myGLSurfaceUtils;

    /**
     * While isClear is set, every frame is only cleared. A clearCount above zero produces exactly
     * one blank frame, after which drawing resumes.
     */
    private boolean isClear = false;
    private int clearCount = 0;

    private Bitmap mBitmap;

    /**
     * Selects the delayed-recording queue. True stores frames as files under delayFileDirectory;
     * false keeps decoded bitmaps in memory. Decided once in the constructor.
     */
    private boolean isSaveBitmapFile;

    /**
     * One-shot readback request, armed by setStopLightPaint and cleared after the next drawn frame
     * hands the pixels to captureListner. It stays armed while no listener is set.
     */
    private boolean isLightPainting = false;
    private boolean isStopLightPaint = false;

    /**
     * Readback targets sized by initBuffer: the int buffer for GL_RGBA reads and the byte buffer
     * for GL_RGB reads.
     */
    private IntBuffer mIntBuffer;
    private ByteBuffer mByteBuffer;
    private int mOutputWidth;
    private int mOutputHeight;
    private CaptureListner captureListner;



    /**
     * Counter appended to delayed-frame names, so each frame of one session gets a distinct path.
     */
    private int delayBitmapCount = 0;

    /**
     * True from a successful startEncoder until stopEncoder. While it is set, the EncoderThread
     * keeps waiting for frames instead of finishing when the queue runs empty.
     */
    private boolean isStart = false;
    /**
     * Failed attempts on the current delayed frame, counted in MSG_START_ENCORDER. Once it exceeds
     * 9 the frame is forced through. In memory mode the frame is also dropped once the count
     * reaches 5 while drawing succeeds.
     */
    private int encorderErrorCount = 0;
    /**
     * Set when a frame is queued during recording, and cleared after each MSG_START_ENCORDER.
     * While it is false and recording continues, the EncoderThread needs at least two queued
     * frames before it sends another.
     */
    private boolean isConfigEncoder = false;

    private DelayRender delayRender;
    private boolean isSave = true;
    /**
     * Verdict on the last delayed frame: -1 means failed or not yet tried, 0 means handed over
     * with no verdict yet, 1 means succeeded. Written by myOnEncoderFrameListener and MyHandler,
     * read by the EncoderThread.
     */
    private int encorderResult = -1;
    /**
     * True while a MSG_START_ENCORDER is pending, so the EncoderThread never has more than one
     * outstanding.
     */
    private boolean isSleep = false;
    /**
     * Return value of the last DelayRender.draw. A frame counts as finished only when this is true
     * together with a success verdict.
     */
    private boolean isDrawSucceed = true;
    /**
     * Wall-clock start of the delayed session. It prefixes every frame name, so names differ from
     * those of earlier sessions.
     */
    private long startEncoderTime;

    private File removeFile;
    private String bitmapPath;
    private String currentPath;

    /**
     * Delayed-encoder callbacks. They only set encorderResult, which the EncoderThread polls to
     * decide whether to advance to the next frame or resend the current one. onCompleted is
     * ignored.
     */
    private DelayEncoder.OnEncoderFrameListener myOnEncoderFrameListener = new DelayEncoder.OnEncoderFrameListener() {


        @Override
        public void onFrameFailed() {
            encorderResult = -1;
        }

        @Override
        public void onFrameSucceed() {
            encorderResult = 1;
        }

        @Override
        public void onCompleted() {
        }
    };

    private boolean setNCNNFilter;

    /**
     * Polling loop that feeds queued delayed frames to the encoder one at a time. It exits only
     * after posting MSG_STOP_ENCORDER, once recording has stopped and its queue is empty.
     */
    private class EncoderThread extends Thread {

        int errorCount = 0;

        @Override
        public void run() {
            while (true) {
                // Each pass holds the class-level monitor, including during the sleep. The add and
                // remove helpers lock the instance instead, and the Vector methods are themselves
                // synchronized.
                synchronized (CameraRender.class) {
                    if (isSaveBitmapFile) {
                        // Sleeps 200 ms per pass while frames may still arrive or remain queued.
                        // Otherwise the session is over, and the stop message finalizes the
                        // output.
                        if (isStart || delayPathVector.size() >= 1) {
                            try {
                                sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                            break;
                        }

                        // While recording continues with no new frame since the last send, waits
                        // until two frames are queued.
                        if (!isConfigEncoder && isStart) {
                            if (delayPathVector.size() < 2) {
                                continue;
                            }
                        }

                        // Proceeds only when no start message is pending, a frame exists, and the
                        // previous frame's verdict has arrived, that is, the result is not 0.
                        if (!isSleep && delayPathVector.size() >= 1 && encorderResult != 0) {
                            // The head frame encoded and drew successfully, so its file is deleted
                            // and its bitmap released before moving to the new head. With a result
                            // of -1 the same bitmap is kept and sent again.
                            if (encorderResult == 1 && isDrawSucceed) {
                                removePath();

                                if (delayPathVector.size() < 1) {
                                    Log.e(TAG, "run: -- delayPathVector.size() < 1");
                                    continue;
                                }

                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }

                                mBitmap = null;
                            }

                            bitmapPath = delayPathVector.get(0);

                            // Decodes only when no bitmap is held, so a retried frame reuses the
                            // bitmap already decoded.
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                try {
                                    mBitmap = BitmapFactory.decodeFile(bitmapPath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // An undecodable file is removed and skipped. Setting the result to -1
                            // stops the next pass from treating the new head as already encoded.
                            if (mBitmap == null) {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = null");
                                removePath();
                                encorderResult = -1;
                                continue;
                            }

                            // Marks the new send as awaiting a verdict. A -1 is left unchanged, so
                            // after a failure the next pass can resend at once.
                            if (encorderResult == 1) {
                                encorderResult = 0;
                            }
                            isSleep = true;

                            myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                        }
                    } else {
                        // Memory mode mirrors the file branch with a 100 ms poll, and takes
                        // bitmaps straight from bitmapVector.
                        if (isStart || bitmapVector.size() >= 1) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                            break;
                        }

                        if (!isConfigEncoder && isStart) {
                            if (bitmapVector.size() < 2) {
                                continue;
                            }
                        }

                        if (!isSleep && bitmapVector.size() >= 1 && encorderResult != 0) {
                            if (encorderResult == 1 && isDrawSucceed) {
                                removeBitmap();
                                if (bitmapVector.size() < 1) {
                                    Log.e(TAG, "run: -1- bitmapVector.size() < 1");
                                    continue;
                                }

                                // mBitmap still references the frame just removed from the vector,
                                // so recycling it frees that frame's memory.
                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }
                                mBitmap = null;
                            } else if (encorderResult == -1 && isDrawSucceed && encorderErrorCount >= 5) {
                                removeBitmap();
                                if (bitmapVector.size() < 1) {
                                    Log.e(TAG, "run: -2- bitmapVector.size() < 1");
                                    continue;
                                }

                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }
                                mBitmap = null;
                            }

                            if (mBitmap == null || mBitmap.isRecycled()) {
                                try {
                                    mBitmap = bitmapVector.get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // A recycled or missing head is not sent and is looked at again on the
                            // next pass.
                            if (mBitmap != null && !mBitmap.isRecycled()) {
                                if (encorderResult == 1) {
                                    encorderResult = 0;
                                }
                                isSleep = true;
                                myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                            } else {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = null");
                            }
                        }
                    }
                }
            }
        }
    }

    ;

    /**
     * Handler() binds to the looper of the thread that constructs the renderer, so
     * DelayRender.draw and the session finalization both run there.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Removes every queued copy, because onDrawFrame posts one for each skipped frame.
                case MSG_RESET_STOP_DRAW_FRAME:
                    myHandler.removeMessages(MSG_RESET_STOP_DRAW_FRAME);
                    isStopOnDrawFrame = false;
                    break;
                // Rebuilds the vertex and texture buffers that onDestroy nulled, then reopens the
                // camera. Returns early when both buffers already exist, because onDrawFrame may
                // post this several times.
                case MSG_RESET_BUFFER:
                    myHandler.removeMessages(MSG_RESET_BUFFER);
                    if (mGLCubeBuffer != null && mGLTextureBuffer != null) {
                        return;
                    }

                        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer();
                        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

                        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer();
                        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false,
                                    false, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                        } else {
                            mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
                        }

                        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale());
                        } else {
                            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
                        }
                        // If this opens the camera, drawing goes back into the stopped state until
                        // the session opens.
                        sendStartCamera(false);

                    break;
                // Finalizes a delayed session. It releases the encoder, frees the last bitmap and
                // removes all temporary frame files. It then reports the output path, or deletes
                // the output when isSave is false.
                case MSG_STOP_ENCORDER:
                    Log.d(TAG, "handleMessage: MSG_STOP_ENCORDER   " + isSave);
                    String path = delayRender.getFilePath();
                    delayRender.release();
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                    Log.d(TAG, "handleMessage: delayRecorderDialogListener = " + delayRecorderDialogListener);
                    if (delayRecorderDialogListener != null) {
                        delayRecorderDialogListener.onDialogDismiss();
                    }

                    FileUtil.deleteAllFiles(new File(delayFileDirectory));

                    if (isSave) {
                        if (onHelperListener != null) {
                            onHelperListener.onCompletedPath(path);
                        }
                    } else {
                        // Unsaved output is deleted only when its path lies under the internal
                        // storage root.
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file != null && file.exists() && path.contains(CameraUtils.Internal_SD_Card_Root)) {
                                file.delete();
                            }
                        }
                    }

                    break;
                case MSG_START_ENCORDER:
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        delayRender.setBitmap(mBitmap);
                        isDrawSucceed = delayRender.draw();

                        // A success with a good draw resets the error count. Otherwise the count
                        // grows, and once it exceeds 9 the frame is declared done so the
                        // EncoderThread moves past it. E.g. ten failures raise the count to 10; on
                        // the eleventh the frame is skipped and the count returns to 0.
                        if (encorderResult == 1 && isDrawSucceed) {
                            encorderErrorCount = 0;
                        } else {
                            if (encorderErrorCount > 9) {
                                encorderResult = 1;
                                isDrawSucceed = true;
                                encorderErrorCount = 0;
                            } else {
                                encorderErrorCount++;
                            }
                        }

                        // Clearing these flags lets the EncoderThread post the next message and
                        // restores the two-frame wait until a new frame arrives.
                        isConfigEncoder = false;
                        isSleep = false;

                        // After capture has stopped, the progress dialog is shown again after each
                        // drained frame.
                        if (!isStart && delayRecorderDialogListener != null) {
                            delayRecorderDialogListener.onDialogShow();
                        }

                    } else {
                        Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = " + mBitmap);
                        isConfigEncoder = false;
                        isSleep = false;
                    }
                    break;
            }
        }
    }

    ;

    private static final int MSG_RESET_BUFFER = 1006;

    private static final int MSG_RESET_STOP_DRAW_FRAME = 1005;

    private static final int MSG_FRAME_IMAGE = 10001;

    private static final int MSG_FRAME_BYTE = 10002;

    private static final int MSG_STOP_ENCORDER = 10003;

    private static final int MSG_START_ENCORDER = 10004;

    /**
     * Pauses drawing while the camera session is closed and resumes it when the session opens.
     */
    private M2Camera2.OnSessionListener onSessionListener = new M2Camera2.OnSessionListener() {
        @Override
        public void onClose() {
            isStopOnDrawFrame = true;
        }

        @Override
        public void onOpen() {
            isStopOnDrawFrame = false;
        }
    };

    /**
     * States driven by onPreviewDraw. INIT waits for the next frame to start the preview worker,
     * START forwards each frame to it, and STOP shuts it down on the next frame and returns to
     * DEFAULT.
     */
    private static final int PREVIEW_THREAD_STATUS_DEFAULT = 0;
    private static final int PREVIEW_THREAD_STATUS_INIT = 1;
    private static final int PREVIEW_THREAD_STATUS_START = 2;
    private static final int PREVIEW_THREAD_STATUS_STOP = 3;

    private int status = PREVIEW_THREAD_STATUS_DEFAULT;

    /**
     * The constructor allocates direct vertex and texture-coordinate buffers before any GL context
     * exists, since they need no GL calls. All GL objects are created later in onSurfaceCreated.
     */
    public CameraRender(MyGLSurfaceUtils myGLSurfaceUtils) {
        this.myGLSurfaceUtils = myGLSurfaceUtils;
        filterType = FilterType.NONE;
        encoderFilterType = FilterType.NONE;
        TextureEncoder.initialize();
        encoder = TextureEncoder.getInstance();
        mRunOnDraw = new LinkedList<Runnable>();
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);

        delayPathVector = new Vector<>();
        bitmapVector = new Vector<>();

        String path = CameraUtils.BASE_PATH + "/1234" + ".mp4";
        delayFileDirectory = CameraUtils.BASE_PATH + "Delay/";

        File encoderFile = new File(path);
        // Picture size from the account settings. The fourth argument of myEncodeConfig is five
        // times its pixel count; e.g. 4000×3000 gives 60,000,000.
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
        Log.d(TAG, "CameraRenderCameraSize: " + cameraSize.toString());
        int frameIntrval = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        myEncodeConfig = new EncodeConfig(
                encoderFile,
                cameraSize.width,
                cameraSize.height,
                cameraSize.width * cameraSize.height * 5,
                30,
                frameIntrval,
                1,
                44100,
                null
        );

        myHandler = new MyHandler();

        isUseCamera2 = true;

        // File mode is the default and stays in effect when the context is missing or the memory
        // query throws.
        isSaveBitmapFile = true;


        try {
            if (BrilevexApp.getContext() != null) {

                // 内存不少于4GB时直接在内存中缓存帧
                if (FileUtil.getTotalMemorySize(BrilevexApp.getContext()) >= 4294967296L) {
                    isSaveBitmapFile = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registering a listener allocates readback buffers for the current output size when they are
     * missing, and removing it drops them. Before the first onSurfaceChanged the size is 0, so
     * zero-length buffers are made and enlarged later.
     */
    public synchronized void setCaptureListner(CaptureListner listner) {
        this.captureListner = listner;
        if (this.captureListner != null) {
            if (mIntBuffer == null || mByteBuffer == null) {
                initBuffer(mOutputWidth, mOutputHeight);
            }
        } else {
            if (mIntBuffer != null) {
                mIntBuffer.clear();
                mIntBuffer = null;
            }
            if (mByteBuffer != null) {
                mByteBuffer.clear();
                mByteBuffer = null;
            }
        }
    }

    public void setSize(List<Camera.Size> list, Camera.Size current, Camera.Size defalut) {
        this.cameraSizes = list;
        this.currentSize = current;
        this.defalutSize = defalut;
    }

    public void setIsOpening(boolean isOpening) {
        if (myGLSurfaceUtils != null)
            myGLSurfaceUtils.setOpening(isOpening);
    }

    public void setEncodeConfig(EncodeConfig config) {
        this.encodeConfig = config;
    }

    public void setOnYuvHelperListener(YuvEncodeHelper.OnYuvHelperListener listener) {
        this.onYuvHelperListener = listener;
    }

    /**
     * With needStop true, the stop is left to the next frame, where onCameraDrawFrame calls
     * stopRecording with true. With needStop false and an encoder present, recording stops here at
     * once with false, and the status goes back to RECORD_OFF.
     */
    public void setRecordingEnabled(boolean recordingEnabled, boolean needStop, OnHelperListener onHelperListener) {
        this.recordingEnabled = recordingEnabled;
        Log.i("CameraRender", "TextureEncoder setRecordingEnabled : " + recordingEnabled);
        isPause = !recordingEnabled;
        this.onHelperListener = onHelperListener;

        if (!needStop && encoder != null) {
            encoder.stopRecording(false, onHelperListener);
            encodingStatus = RECORD_OFF;
        }
    }

    public int getEncodingStatus() {
        return encodingStatus;
    }

    public void setEncodingStatus(int encodingStatus) {
        this.encodingStatus = encodingStatus;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public boolean isNeedStart() {
        return isNeedStart;
    }

    public void setNeedStart(boolean needStart) {
        isNeedStart = needStart;
    }

    public boolean isUseCamera2() {
        return isUseCamera2;
    }

    public void setUseCamera2(boolean useCamera2) {
        this.isUseCamera2 = useCamera2;
    }

    /**
     * Returns 0.0 when there is no encoder; otherwise returns the encoder's microphone status.
     */
    public Double getMicStatus() {
        if (encoder == null) {
            Log.d(TAG, "getMicStatus: TextureEncoder = null");
            return 0.0;
        }
        return encoder.getMICStatus();
    }

    public GPUImageFilter getmFilter() {
        return mFilter;
    }

    /**
     * Runs on the GL thread with a fresh context, so every filter and the camera texture are
     * created here. An encoder that kept recording is moved to RECORD_RESUME, so the next frame
     * rebinds it to this context.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // sendStartCamera requires this SurfaceTexture, and openCamera receives it as the camera's
        // output.
        textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);
        Log.d(TAG, "onSurfaceCreated  , textureId : " + textureId + " , surfaceTexture : " + surfaceTexture + " , recordingEnabled : " + recordingEnabled);
        Log.d(TAG, "onSurfaceCreated: specular_mode = " + Atom2Account.getInstance().userInfo.cameraParameter.specular_mode);
        mFilter = new GPUImageFilter();
        mFilter.init();

        originFilter = new GPUImageTransformFilter();
        originFilter.init();

        gpuImageFilter2D = new GPUImageFilter2D();
        gpuImageFilter2D.init();

        gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(BrilevexApp.getContext());
        gpuImageFaceReshapeFilter.init();

        atomIfImageLookupFilter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.0f, R.drawable.lut_115);
        atomIfImageLookupFilter.init();

        atomFaceReshapeFilter = new AtomFaceReshapeFilter(BrilevexApp.getContext());
        atomFaceReshapeFilter.init();

        gpuImageHueFilter = new GPUImageHueFilter();
        gpuImageHueFilter.init();

        atomWaistFilter = new AtomWaistFilter();
        atomWaistFilter.init();

        atomWaistPointsFilter = new AtomWaistPointsFilter();
        atomWaistPointsFilter.init();

        gpuImageFilterGroup = new GPUImageFilterGroup(null);
        gpuImageFilterGroup.init();
        gpuImageFacePointsFilter = new GPUImageFacePointsFilter();
        gpuImageFacePointsFilter.init();

        atomGpuImageFilter = new AtomGPUImageFilter();
        atomGpuImageFilter.init();

        atomGpuImageFilter2D = new AtomGPUImageFilter2D();
        atomGpuImageFilter2D.init();

        atomStretchFilter2D = new AtomStretchFilter2D();
        atomStretchFilter2D.init();

        recordingEnabled = encoder.isRecording();
        if (recordingEnabled) {
            encodingStatus = RECORD_RESUME;
        } else {
            encodingStatus = RECORD_OFF;
            encoder.initFilter(encoderFilterType);
        }

        M2Camera2.getInstance().setOnSessionListener(onSessionListener);

        //如果是美颜模式
        if (Atom2Account.getInstance().userInfo.cameraParameter.beauty_mode) {
            // The initial filter is queued through runOnDraw and takes effect on the first frame.
            // Beauty mode wins over specular mode; otherwise no filter is added.
            addFilter(FilterType.MAGICBEAUTY2D);
        } else if (Atom2Account.getInstance().userInfo.cameraParameter.specular_mode) {
            addFilter(FilterType.EDGEDETECTION);
        } else {
            addFilter(FilterType.NONE);
        }
    }

    /**
     * Every filter created in onSurfaceCreated receives the new size. The sticker filter is not
     * resized here; initDynamicStickerGroup rebuilds it when its size differs.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged , surfaceTexture : " + surfaceTexture + " , width : " + width + " , height : " + height);
        if (gl != null)
            gl.glViewport(0, 0, width, height);
        mOutputWidth = width;
        mOutputHeight = height;
        if (captureListner != null) {
            initBuffer(width, height);
        }
        mFilter.onOutputSizeChanged(width, height);
        originFilter.onOutputSizeChanged(width, height);
        gpuImageFilterGroup.onOutputSizeChanged(width, height);
        gpuImageFaceReshapeFilter.onOutputSizeChanged(width, height);
        gpuImageFacePointsFilter.onOutputSizeChanged(width, height);
        atomGpuImageFilter.onOutputSizeChanged(width, height);
        atomGpuImageFilter2D.onOutputSizeChanged(width, height);
        gpuImageFilter2D.onOutputSizeChanged(width, height);
        atomIfImageLookupFilter.onOutputSizeChanged(width, height);
        atomFaceReshapeFilter.onOutputSizeChanged(width, height);
        gpuImageHueFilter.onOutputSizeChanged(width, height);
        atomWaistFilter.onOutputSizeChanged(width, height);
        atomWaistPointsFilter.onOutputSizeChanged(width, height);
        atomStretchFilter2D.onOutputSizeChanged(width, height);

        // A camera start requested before the size was known is carried out here, so openCamera
        // receives real output dimensions.
        if (isNeedStart) {
            sendStartCamera(false);
            isNeedStart = false;
        }

        PreviewThread.getInstance().setDefaultWidth(width);
        PreviewThread.getInstance().setDefaultHeight(height);

        NCNNThread.getInstance().setDefaultWidth(width);
        NCNNThread.getInstance().setDefaultHeight(height);

        GestureThread.getInstance().setDefaultWidth(width);
        GestureThread.getInstance().setDefaultHeight(height);

        SimplePoseInfo.getInstance().setViewSize(width, height);
        SimplePoseInfoVideo.getInstance().setViewSize(width, height);
        FaceDetectInfo.getInstance().setViewSize(width, height);
        FaceDetectInfoVideo.getInstance().setViewSize(width, height);
    }

    /**
     * 下一帧绘制时为NCNN与手势线程设置滤镜
     */
    public void setNCNNFilter() {
        setNCNNFilter = true;
    }

    public void setTexelOffset(float texelOffset) {
        Log.d(TAG, "setTexelOffset: texelOffset = " + texelOffset);
        gpuImageFaceReshapeFilter.setTexelOffset(texelOffset);
    }

    public void setToneLevel(float toneLevel) {
        Log.d(TAG, "setToneLevel: toneLeve = " + toneLevel);
        gpuImageFaceReshapeFilter.setToneLevel(toneLevel);
    }

    /**
     * 美颜度
     */
    public void setBeautyLevel(float beautyLevel) {
        Log.d(TAG, "setBeautyLevel: beautyLeve = " + beautyLevel);
        gpuImageFaceReshapeFilter.setBeautyLevel(beautyLevel);
    }

    /**
     * 亮眼度
     */
    public void setBrightLevel(float brightLevel) {
        Log.d(TAG, "setBrightLevel: brightLevel = " + brightLevel);
        gpuImageFaceReshapeFilter.setBrightLevel(brightLevel);
    }

    /**
     * Stops the tracking threads, destroys and nulls every filter, and drops the buffers. The
     * SurfaceTexture is released separately by closeSurfaceTexture. Afterwards the first
     * onDrawFrame finds the buffers null and posts MSG_RESET_BUFFER.
     */
    public void onDestroy() {
        M2Camera2.getInstance().setOnSessionListener(null);
        NCNNThread.getInstance().stopTracking();
        NCNNThread.getInstance().stopPreview();

        GestureThread.getInstance().stopTracking();
        GestureThread.getInstance().stopPreview();

        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        if (originFilter != null) {
            originFilter.destroy();
            originFilter = null;
        }
        if (glImageDynamicStickerFilter != null) {
            glImageDynamicStickerFilter.destroy();
            glImageDynamicStickerFilter = null;
        }
        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.destroy();
            gpuImageFilterGroup = null;
        }
        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.destroy();
            gpuImageFaceReshapeFilter = null;
        }

        if (atomFaceReshapeFilter != null) {
            atomFaceReshapeFilter.destroy();
            atomFaceReshapeFilter = null;
        }

        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        if (gpuImageHueFilter != null) {
            gpuImageHueFilter.destroy();
            gpuImageHueFilter = null;
        }
        if (atomWaistFilter != null) {
            atomWaistFilter.destroy();
            atomWaistFilter = null;
        }
        if (atomWaistPointsFilter != null) {
            atomWaistPointsFilter.destroy();
            atomWaistPointsFilter = null;
        }
        if (atomGpuImageFilter != null) {
            atomGpuImageFilter.destroy();
            atomGpuImageFilter = null;
        }

        if (atomGpuImageFilter2D != null) {
            atomGpuImageFilter2D.destroy();
            atomGpuImageFilter2D = null;
        }

        if (gpuImageFilter2D != null) {
            gpuImageFilter2D.destroy();
            gpuImageFilter2D = null;
        }

        if (atomStretchFilter2D != null) {
            atomStretchFilter2D.destroy();
            atomStretchFilter2D = null;
        }

        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
        if (mGLCubeBuffer != null) {
            mGLCubeBuffer.clear();
            mGLCubeBuffer = null;
        }
        if (mGLTextureBuffer != null) {
            mGLTextureBuffer.clear();
            mGLTextureBuffer = null;
        }
        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        if (mByteBuffer != null) {
            mByteBuffer.clear();
            mByteBuffer = null;
        }
        // Resetting the preview state lets a later startPreviewThread be accepted.
        status = PREVIEW_THREAD_STATUS_DEFAULT;
    }

    /**
     * Reuses the buffers when they are large enough and limits them to the exact size. E.g.
     * 1080×1920 needs 8,294,400 int slots and 6,220,800 bytes. Both callers pass the current
     * mOutputWidth and mOutputHeight, so the byte buffer allocated from those fields matches the
     * size checked.
     */
    private void initBuffer(int width, int height) {
        if (mIntBuffer == null || mIntBuffer.capacity() < width * height * 4)
            mIntBuffer = IntBuffer.allocate(width * height * 4);
        mIntBuffer.clear();
        mIntBuffer.limit(width * height * 4);

        if (mByteBuffer == null || mByteBuffer.capacity() < width * height * 3) {
            mByteBuffer = ByteBuffer.allocate(mOutputWidth * mOutputHeight * 3);
        }
        mByteBuffer.order(ByteOrder.nativeOrder());
        mByteBuffer.clear();
        mByteBuffer.limit(width * height * 3);
    }

    /**
     * Opens the camera only when no open is already in flight and a SurfaceTexture exists. Drawing
     * pauses until the session's onOpen or the delayed reset. isAnim is passed to openCamera
     * unchanged.
     */
    public void sendStartCamera(boolean isAnim) {
        Log.d(TAG, "sendStartCamera: 11111");
        if (!myGLSurfaceUtils.isOpening() && surfaceTexture != null) {
            Log.d(TAG, "sendStartCamera: 2222");
            isStopOnDrawFrame = true;
            myGLSurfaceUtils.setOpening(true);
            myGLSurfaceUtils.openCamera(isDoubleCamera, isUseCamera2, mOutputWidth, mOutputHeight, surfaceTexture, isAnim);
        }
    }

    public void sendCloseCamera() {
        if (myGLSurfaceUtils != null)
            myGLSurfaceUtils.closeCamera();
    }

    private void release() {
        encoder.release();
    }

    /**
     * After release, a drawing frame meets a null surfaceTexture, and the catch in onDrawFrame
     * absorbs the exception.
     */
    public void closeSurfaceTexture() {
        try {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSurfaceTexture: surfaceTexture.release() failed");
            e.printStackTrace();
        }
    }

    public void clearDraw(boolean clear) {
        isClear = clear;
    }

    public void resetClearCount() {
        clearCount = 1;
    }

    /**
     * Steps run in a fixed order: latch the camera image, apply settings and queued tasks, draw
     * the filter chain, notify the worker threads, read pixels if armed, then feed the live
     * encoder the camera texture rather than the filtered result. Exceptions are logged and drop
     * the frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            if (isClear) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                return;
            } else {
                // resetClearCount sets this, so exactly one cleared frame is shown before normal
                // drawing resumes.
                if (clearCount > 0) {
                    clearCount = 0;
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    return;
                }
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            }

            // The buffers are missing after onDestroy, so the handler rebuilds them and reopens
            // the camera.
            if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                Log.e(TAG, "onDrawFrame: mGLCubeBuffer == null || mGLTextureBuffer == null");
                myHandler.sendEmptyMessage(MSG_RESET_BUFFER);
                return;
            }

            // updateTexImage still runs so the SurfaceTexture keeps taking camera images, and
            // queued tasks still run, but nothing is drawn. Each such frame posts another delayed
            // reset; the handler removes the duplicates when the first one fires.
            if (isStopOnDrawFrame) {
                Log.e(TAG, "onDrawFrame: isStopOnDrawFrame == true");
                myHandler.sendEmptyMessageDelayed(MSG_RESET_STOP_DRAW_FRAME, 1500);
                surfaceTexture.updateTexImage();
                runAll(mRunOnDraw);
                return;
            }

            surfaceTexture.updateTexImage();

            // Reapplies the beauty, lookup and sticker settings before the queued tasks run, so
            // the adjuster that adjustFilter queues is executed in this same frame.
            initDynamicStickerGroup();
            runAll(mRunOnDraw);

            // Extra filters apply only in shooting models 2 and 3 while isComparisonBeauty is
            // false. In every other case only atomGpuImageFilter's output reaches the final pass.
            int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;

            int currentTextureId = atomGpuImageFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
            if (!Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty && (currentShootingModel == 2 || currentShootingModel == 3)) {
                if (Atom2Account.getInstance().userInfo.beautyParam.filterPosition > 0)
                    currentTextureId = atomIfImageLookupFilter.onDraw(currentTextureId, mGLCubeBuffer, mFilterTextureBuffer);

                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    currentTextureId = atomFaceReshapeFilter.onDraw(currentTextureId, mGLCubeBuffer, mFilterTextureBuffer);

                    try {
                        ArrayList<Atom2BeautyParam.Beauty> beautyArray = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                        // Entries 6 and 7 of the face beauty list drive the eye stretch and the
                        // waist. E.g. eye progress 500 gives 0.5, and waist progress 50 gives 0.5.
                        // A missing entry throws into the catch, which skips the rest of this
                        // block.
                        int eyePosition = beautyArray.get(6).getCurrentProgress();
                        atomStretchFilter2D.formatStretch(eyePosition / 1000.0f, mOutputWidth, mOutputHeight, 0);
                        currentTextureId = atomStretchFilter2D.onDraw(currentTextureId);

                        int waistPosition = beautyArray.get(7).getCurrentProgress();
                        atomWaistFilter.mirrorY(false);
                        atomWaistFilter.setWaistValue(waistPosition / 100.0f);
                        currentTextureId = atomWaistFilter.onDraw(currentTextureId, mGLCubeBuffer, mFilterTextureBuffer);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                    try {
                        if (glImageDynamicStickerFilter != null) {
                            currentTextureId = glImageDynamicStickerFilter.onDraw(currentTextureId, mGLCubeBuffer, mFilterTextureBuffer);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        // A sticker filter that throws is destroyed. While trackPosition stays
                        // set, initDynamicStickerGroup builds a new one on the next frame.
                        glImageDynamicStickerFilter.destroy();
                        glImageDynamicStickerFilter = null;
                    }
                }
            }
            atomGpuImageFilter2D.drawFrame(currentTextureId, mGLCubeBuffer, mFilterTextureBuffer);
            NCNNThread.getInstance().framePreview();
            GestureThread.getInstance().framePreview();
            // Advances the preview worker's state machine, passing this thread's context and the
            // camera texture.
            onPreviewDraw(EGL14.eglGetCurrentContext(), textureId);
            // The NCNN and gesture threads receive the shared context once per setNCNNFilter
            // request, on the next drawn frame.
            if (setNCNNFilter) {
                NCNNThread.getInstance().setFilter(EGL14.eglGetCurrentContext(), mOutputWidth, mOutputHeight, textureId);
                GestureThread.getInstance().setFilter(EGL14.eglGetCurrentContext(), mOutputWidth, mOutputHeight, textureId);
                setNCNNFilter = false;
            }

            // One-shot readback. Without a listener, the request stays armed until a listener is
            // set.
            if (isLightPainting) {
                if (captureListner != null) {

                    // openGlFormat is fetched in setStopLightPaint. GL_RGBA fills the int buffer;
                    // any other value reads GL_RGB bytes into the byte buffer.
                    if (openGlFormat == GLES20.GL_RGBA) {
                        mIntBuffer.position(0);
                        gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight,
                                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                        captureListner.onFrameCapture(mIntBuffer, null, mOutputWidth, mOutputHeight, isStopLightPaint);
                    } else {
                        mByteBuffer.position(0);
                        gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight,
                                GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, mByteBuffer);
                        captureListner.onFrameCapture(null, mByteBuffer, mOutputWidth, mOutputHeight, isStopLightPaint);
                    }

                    isLightPainting = false;
                }
            }
            // Feeds the live encoder with the camera texture and the SurfaceTexture timestamp of
            // the image latched in this frame.
            onCameraDrawFrame(textureId, surfaceTexture.getTimestamp());
            if (currentContext == null) {
                currentContext = EGL14.eglGetCurrentContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after normal frames and after frames whose exception was caught, but the early
        // returns above skip it.
        if (onYuvHelperListener != null)
            onYuvHelperListener.onDraw();
    }


    /**
     * Rotates inputBitmap by degree. For 90 and 270, the rotated image is also scaled by
     * width/height and drawn at the top-left of a black canvas the size of the input, so anything
     * beyond those bounds is cut off. Other angles return the plain rotated copy at its own
     * bounds.
     */
    private Bitmap rotateBimap(int degree, Bitmap inputBitmap) {
        Matrix m = new Matrix();

        m.reset();  //reset置为单位矩阵，表示缩放为 原图
        m.setRotate(degree);  //设置旋转角度

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        Bitmap bitmap;
        if (degree == 90 || degree == 270) {
            float scale = 1.0f * width / height;
            m.postScale(scale, scale, width * 1.0f / 2, height * 1.0f / 2);  //以中心缩放
            bitmap = Bitmap.createBitmap(inputBitmap, 0, 0, width, height, m, true);
            Bitmap endBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            Canvas canvas = new Canvas(endBitmap);
            canvas.drawColor(Color.BLACK);       //填充底色
            canvas.drawBitmap(bitmap, 0, 0, p); //绘制旋转的bitmap
            return endBitmap;
        } else {
            return Bitmap.createBitmap(inputBitmap, 0, 0, width, height, m, true);
        }

    }

    public EGLContext getCurrentContext() {
        return currentContext;
    }

    /**
     * Pauses the live encoder and makes onCameraDrawFrame return before it feeds any frame.
     */
    public void setPause(boolean pause) {
        encoder.setPause(pause);
        isPause = pause;
    }

    /**
     * Last rotation from onRotationChanged. It is applied to the encoder when a session starts or
     * resumes.
     */
    private int rotation;

    /**
     * Drives the live encoder from encodingStatus once per frame. An unknown status throws, and
     * onDrawFrame catches the exception.
     */
    private void onCameraDrawFrame(int textureId, long timestamp) {

        // When recording is off or no config is set, an active session is stopped with true as the
        // first argument.
        if (!recordingEnabled || encodeConfig == null) {
            switch (encodingStatus) {
                case RECORD_OFF:
                    break;
                case RECORD_ON:
                case RECORD_RESUME:
                    encoder.stopRecording(true, onHelperListener);
                    encodingStatus = RECORD_OFF;
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }
        } else {
            Log.d(TAG, "onCameraDrawFrame: isPause = " + isPause + " , encodingStatus = " + encodingStatus + " , " + encoder.isError());
            // While paused, neither a state change nor a frame is sent.
            if (isPause) {
                return;
            }
            switch (encodingStatus) {
                case RECORD_OFF:
                    encodeConfig.updateEglContext(EGL14.eglGetCurrentContext());
                    encoder.startRecording(encodeConfig, delayRecorderDialogListener);
                    encoder.setRotation(rotation);
                    encoder.setTextureId(textureId);
                    encodingStatus = RECORD_ON;
                    break;
                // Falls through to RECORD_ON once the shared context, texture and rotation are
                // rebound.
                case RECORD_RESUME:
                    encoder.updateShareEglContext(EGL14.eglGetCurrentContext());
                    encoder.setTextureId(textureId);
                    encoder.setRotation(rotation);
                    encodingStatus = RECORD_ON;
                case RECORD_ON:
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }
            // An encoder error disables recording, so the next frame takes the stop branch.
            if (encoder.isError()) {
                recordingEnabled = false;
                return;
            }
            // The filter type and intensity are pushed on every frame, so changes from addFilter
            // or adjustFilter reach the encoder without a separate call.
            encoder.updateFilter(encoderFilterType, encoderAdjust);

            encoder.frameAvailable(timestamp);
        }

    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Accepts tasks from any thread. They run in FIFO order on the GL thread during the next
     * onDrawFrame, even while drawing is paused.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Holds the queue lock while running tasks. A task that calls runOnDraw on the GL thread
     * re-enters the same lock, and its new task runs in the same drain.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    private BeautyParameter saveBeautyParameter;

    private GLImageDynamicStickerFilter glImageDynamicStickerFilter;

    private int saveFilterIndex;

    private int saveFilterValue;

    /**
     * Maps a face beauty list index to a reshape setting, with values as percentages. Indices 1
     * and 2 go to the filter through range, e.g. 80 becomes 0.8. Indices 3 to 5 are stored in
     * saveBeautyParameter. Index 8 maps 0..100 onto hue 360..320, e.g. 25 gives 350. Other indices
     * change nothing here.
     */
    public void adjustBeauty(int index, int value) {
        if (saveBeautyParameter == null)
            saveBeautyParameter = new BeautyParameter();

        switch (index) {
            case 0:
                break;
            case 1:
                atomFaceReshapeFilter.setBeautyValue(range(value, 0f, 1f));
                break;
            case 2:
                atomFaceReshapeFilter.setBrightLevel(range(value, 0f, 1f));
                break;
            case 3:
                saveBeautyParameter.faceNarrow = value / 100.0f;
                break;
            case 4:
                //眼睛
                saveBeautyParameter.eyeEnlargeIntensity = value / 100f;
                break;
            case 5:
                //鼻子
                saveBeautyParameter.noseThinIntensity = value / 100f;
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                gpuImageHueFilter.setHue(range(value, 360f, 320f));
                break;
        }

        // onBeauty receives the accumulated parameter object on every call, so
        // initDynamicStickerGroup pushes it once per list entry on each frame.
        atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
    }

    /**
     * Switches the lookup filter and its intensity; index 0 returns with no change. The same index
     * and value as last time also return early, so the per-frame call does not rebuild the filter.
     * Destroy, init and resize run at once on the calling thread, which is the GL thread when
     * reached from onDrawFrame.
     */
    public void adjustFilter(final int filterIndex, final int value) {
        if(filterIndex==0){
            return;
        }

        if(saveFilterIndex==filterIndex&&saveFilterValue==value)
            return;
        // The pair is stored before the bounds check, so an out-of-range index is not tried again
        // until the index or value changes.
        saveFilterIndex = filterIndex;
        saveFilterValue = value;

        // An index past the list is treated like index 0: the current lookup filter stays.
        int findex = filterIndex;
        if (findex > FilterTools.atom2Types.length - 1) {
            return;
        }

        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }

        atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[findex]);
        atomIfImageLookupFilter.init();
        atomIfImageLookupFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
        // encoderAdjust follows the applied value, or is 100 when the filter has no adjustable
        // parameter.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(atomIfImageLookupFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(value);
                    encoderAdjust = value;
                } else {
                    encoderAdjust = 100;
                }
            }
        });
    }

    /**
     * Called on every frame to apply the account's beauty and filter settings, and to keep the
     * sticker filter in step with trackPosition and the output size.
     */
    private void initDynamicStickerGroup() {
        if (LandmarkEngine.getInstance().hasFace()) {
            atomFaceReshapeFilter.mirrorY(false);
        } else {
            atomFaceReshapeFilter.mirrorY(false);
        }

        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        for (int i = 0; i < faceBeautyList.size(); i++) {
            adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
        }

        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        // filterPosition indexes the filter list directly, so it must be a valid position in that
        // list.
        adjustFilter(filterPosition, filterList.get(filterPosition).getCurrentProgress());

        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        // Track position 0 means no sticker. The filter is released, and nothing else is loaded on
        // such frames.
        if (trackPosition == 0) {
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
            }
            return;
        }

        // 输出尺寸变化时重建贴纸滤镜
        if (glImageDynamicStickerFilter != null && (glImageDynamicStickerFilter.getOutputWidth() != mOutputWidth
                || glImageDynamicStickerFilter.getOutputHeight() != mOutputHeight)) {
            // onSurfaceChanged does not resize the sticker filter, so it is rebuilt here for a new
            // output size.
            glImageDynamicStickerFilter.destroy();
            glImageDynamicStickerFilter = null;
        }

        // Reloads when trackPosition changes or the filter is missing. Position n uses resource
        // list entry n-1, e.g. 3 loads entry 2, and values below 1 are clamped to entry 0.
        if (glImageDynamicStickerFilter == null || trackPosition != saveIndex) {
            saveIndex = trackPosition;
            if (saveIndex < 1) {
                saveIndex = 1;
            }
            String folderPath = ResourceHelper.getResourceDirectory(BrilevexApp.getCurrentActivity()) + File.separator
                    + ResourceHelper.getResourceList().get(saveIndex - 1).unzipFolder;
            Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);
            // A decode or construction failure leaves the filter null, so loading is tried again
            // on every frame while trackPosition stays set.
            try {
                DynamicSticker sticker = ResourceJsonCodec.decodeStickerData(folderPath);
                Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + sticker.dataList.size());
                glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(BrilevexApp.getCurrentActivity(), sticker);
                glImageDynamicStickerFilter.init();
                glImageDynamicStickerFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the group as originFilter plus face reshape and then applies the beauty and lookup
     * settings. With isComparisonBeauty set, only originFilter is kept. Reshape mirroring is on
     * only when a lookup filter is selected and a face is detected.
     */
    private void initGPUImageFilterGroup() {
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        if (filterPosition == 0) {
            gpuImageFaceReshapeFilter.mirrorY(false);
        } else if (LandmarkEngine.getInstance().hasFace()) {
            gpuImageFaceReshapeFilter.mirrorY(true);
        } else {
            gpuImageFaceReshapeFilter.mirrorY(false);
        }

        gpuImageFilterGroup.clearFilter();
        gpuImageFilterGroup.addFilter(originFilter);
        if (Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty) {
            gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            return;
        }

        gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);
        Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList()
                .get(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition);
        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        for (int i = 0; i < faceBeautyList.size(); i++) {
            adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
        }

        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int currentFilterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        adjustFilter(currentFilterPosition, filterList.get(currentFilterPosition).getCurrentProgress());
        gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
    }

    /**
     * Queued to the GL thread. It resets the group to originFilter and face reshape, then
     * initializes and appends gpuImageFilter when one is given. Unlike addFilter, it leaves
     * mFilter and encoderFilterType unchanged.
     */
    public void addFilterInstance(final FilterType type, final GPUImageFilter gpuImageFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);
                if (gpuImageFilter != null) {
                    gpuImageFilter.init();
                    gpuImageFilterGroup.addFilter(gpuImageFilter);
                }
                filterType = type;
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Like addFilter(FilterType), but the caller may supply the filter instance. NONE keeps only
     * the two base filters and leaves mFilter untouched. encoderAdjust is not reset here.
     */
    public void addFilter(final FilterType type, final GPUImageFilter gpuImageFilter) {
        Log.d(TAG, "addFilter:----- " + type);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);
                if (!type.equals(FilterType.NONE)) {
                    if (mFilter != null) {
                        mFilter.destroy();
                        mFilter = null;
                    }
                    if (gpuImageFilter != null) {
                        mFilter = gpuImageFilter;
                    } else {
                        mFilter = FilterTools.getFilterByType(type);
                    }
                    mFilter.init();
                    gpuImageFilterGroup.addFilter(mFilter);
                }
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                filterType = type;
                encoderFilterType = type;
            }
        });
    }

    /**
     * Queued rebuild of the group with the filter FilterTools creates for the type. The previous
     * mFilter is destroyed first, and the live encoder follows the same type at intensity 100.
     */
    public void addFilter(final FilterType type) {
        Log.d(TAG, "addFilter:----- " + type);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);
                if (!type.equals(FilterType.NONE)) {
                    if (mFilter != null) {
                        mFilter.destroy();
                        mFilter = null;
                    }
                    mFilter = FilterTools.getFilterByType(type);
                    mFilter.init();
                    gpuImageFilterGroup.addFilter(mFilter);
                }
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                filterType = type;
                encoderFilterType = type;
                encoderAdjust = 100;
            }
        });
    }

    /**
     * Acts only when the group holds more than one filter. The last entry is dropped, and mFilter
     * becomes a freshly initialized NONE-type filter, so the encoder filter also returns to NONE.
     */
    public void removeFilter(final FilterType type) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (gpuImageFilterGroup.getFilters().size() > 1) {
                    mFilter.destroy();
                    mFilter = null;
                    filterType = FilterType.NONE;
                    encoderFilterType = FilterType.NONE;
                    mFilter = FilterTools.getFilterByType(filterType);
                    mFilter.init();
                    gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
                    gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                }
            }
        });
    }

    /**
     * Asks FilterTools whether mFilter, as it is at the time of the call, has an adjustable
     * parameter.
     */
    public boolean canAdjust() {
        return new FilterTools.FilterAdjuster(mFilter).canAdjust();
    }

    /**
     * The null check happens now, but the adjustment runs later on the GL thread against whatever
     * mFilter is by then. The encoder intensity follows the value, or 100 when the filter is not
     * adjustable.
     */
    public void adjustFilter(final int percentage) {
        if (mFilter == null) {
            Log.e(TAG, "adjustFilter: --- mFilter = null");
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                FilterTools.FilterAdjuster adjuster = new FilterTools.FilterAdjuster(mFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(percentage);
                    encoderAdjust = percentage;
                } else {
                    encoderAdjust = 100;
                }
            }
        });
    }

    /**
     * Applied directly on the calling thread, unlike the queued filter changes.
     */
    public void setBeautyParam(BeautyParameter parameter) {
        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.onBeauty(parameter);
        }
    }

    /**
     * The encoder receives the new rotation at once. The texture coordinates change on the GL
     * thread before the next draw.
     */
    public void onRotationChanged(final int rotation, final boolean mirH, final boolean mirV) {
        this.rotation = rotation;
        if (encoder != null) {
            encoder.setRotation(this.rotation);
        }
        Log.d(TAG, "onRotationChanged: degress = " + rotation + " , flipH = " + mirH + " , flipV = " + mirV);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                changedRotation(rotation, mirH, mirV);
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Angles other than 90, 180 and 270 use the unrotated coordinates. Each case allocates a fresh
     * direct buffer sized to its rotation table. mFilterTextureBuffer is rebuilt with or without
     * the wide-angle scale.
     */
    private void changedRotation(int rotation, boolean mirH, boolean mirV) {
        switch (rotation) {
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, mirH, mirV,
                            Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, mirH, mirV));
                }
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, mirH, mirV,
                            Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, mirH, mirV));
                }
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, mirH, mirV,
                            Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, mirH, mirV));
                }
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, mirH, mirV,
                            Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, mirH, mirV));
                }
                break;
        }
        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale());
        } else {
            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
        }
    }

    /**
     * -1 means not fetched yet. The format is read from settings once, on the first
     * setStopLightPaint.
     */
    private int openGlFormat = -1;

    /**
     * Arms a capture on the next drawn frame and records whether this capture ends the light
     * painting, which is then passed on to the listener.
     */
    public synchronized void setStopLightPaint(boolean isStopLightPaint) {

        if (openGlFormat == -1) {
            openGlFormat = Atom2Account.getInstance().userInfo.camera2Parameters.getOpenGLESFormat();
        }

        Log.d(TAG, "setStopLightPaint: openGlFormat = " + openGlFormat);

        this.isLightPainting = true;
        this.isStopLightPaint = isStopLightPaint;
    }

    /**
     * Starts a delayed-recording session. It sizes and prepares a DelayRender writing to path,
     * empties the temporary store, subscribes to camera2 frames and starts an EncoderThread. When
     * preparation fails it throws RuntimeException and leaves isStart false.
     */
    public void startEncoder(String path) throws RuntimeException {

        startEncoderTime = System.currentTimeMillis();

        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

        final int frameRate = videoSize.getConfigVideoFps();
        Log.d(TAG, "startEncoder: frame ===  "+frameRate);
        int width = videoSize.getWidth();
        int height = videoSize.getHeight();
        int level = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long bitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // Bits per pixel come from the maximum bitrate and the quality level. E.g. 1920×1080
        // (2,073,600 pixels) at 40,000,000 gives k = 19. Level 1 yields (int)(19−3.8) = 15, halved
        // to 7, then 7*3/5 = 4, for 8,294,400. Level 0 yields 19, then 11, then 6, for 12,441,600.
        // Results below 1 become 1.
        int k = (int) (bitRate / (width * height));
        int bitsPerPixel = (int) (k - (2 * level) * (k * 0.1f));
        if (level == 0) {
            bitsPerPixel = (bitsPerPixel * 3 / 5);
        } else {
            bitsPerPixel = bitsPerPixel / 2;
        }
        bitsPerPixel = bitsPerPixel * 3 / 5;
        if (bitsPerPixel < 1) {
            bitsPerPixel = 1;
        }
        String info = videoSize.toString();

        final int bitrate = width * height * bitsPerPixel;
        Log.d(TAG, "startEncoder -- : " + info + " , " + bitsPerPixel + " , " + bitrate);

        // Rotation is taken only from camera2 and is otherwise 0.
        int rotation = 0;
        if (isUseCamera2)
            rotation = M2Camera2.getInstance().getCurrent_rotation();

        CameraSize size;
        // Output is portrait for 90 or 270 and landscape otherwise. E.g. 1920×1080 becomes
        // 1080×1920 at rotation 90 and stays 1920×1080 at 0.
        if (rotation == 90 || rotation == 270) {
            size = new CameraSize((width >= height ? height : width), (width <= height ? height : width), null);
        } else {
            size = new CameraSize((width >= height ? width : height), (width > height ? height : width), null);
        }

        // Resets the counters and the verdict, so the first frame is treated as untried.
        delayBitmapCount = 0;
        encorderResult = -1;
        encorderErrorCount = 0;
        delayRender = new DelayRender();

        try {
            delayRender.prepareBuffer(rotation);
            delayRender.prepareEncoder(size.getWidth(), size.getHeight(), new GPUImageFilter2D(),
                    myEncodeConfig.mEglContext, frameRate, myEncodeConfig.mFrameInterval, bitrate,
                    new File(path), myOnEncoderFrameListener);

        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;
            throw new RuntimeException("startEncoder failed");
        }
        isStart = true;
        isDrawSucceed = true;

        // Temporary files from earlier sessions are removed before new frames arrive.
        File file = new File(delayFileDirectory);

        FileUtil.deleteAllFiles(file);

        if (isSaveBitmapFile) {

            if (!file.mkdirs()) {
                file.mkdirs();
            }

            Log.d(TAG, "startEncoder: delayPathVector.size() = " + delayPathVector.size());
            if (delayPathVector == null) {
                delayPathVector = new Vector<>();
            } else {
                delayPathVector.clear();
            }

        } else {

            Log.d(TAG, "startEncoder: bitmapVector.size() = " + bitmapVector.size());
            if (bitmapVector == null) {
                bitmapVector = new Vector<>();
            } else {
                bitmapVector.clear();
            }
        }

        // Frames are collected only when camera2 is in use. Each gets a name from startEncoderTime
        // and the counter, e.g. <dir><start>_delay_0.jpg, then _delay_1.jpg.
        if (CameraUtils.getInstance().isUseCamera2()) {
            M2Camera2.getInstance().setOnFrameListener(new M2Camera2.OnFrameListener() {
                @Override
                public void onFrame(byte[] bytes, int w, int h) {
                    currentPath = delayFileDirectory + startEncoderTime + "_delay_" + delayBitmapCount + ".jpg";

                    // File mode writes the raw bytes unchanged. Memory mode decodes them with
                    // BitmapFactory and drops frames that do not decode.
                    if (isSaveBitmapFile) {
                        saveFile(w, h, bytes, currentPath);
                    } else {
                        saveBitmap(bytes);
                    }

                    delayBitmapCount++;
                }
            });
        }

        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStartRecorder();
        }

        // Each session gets a new EncoderThread, which ends the session itself once stopEncoder
        // has run and its queue is empty.
        new EncoderThread().start();

    }

    /**
     * Ends frame capture. The EncoderThread then drains its queue and posts MSG_STOP_ENCORDER,
     * which saves or deletes the output according to isSave. Cancel empties the in-memory queue
     * and forces deletion. Returns at once if startEncoder never created a DelayRender.
     */
    public void stopEncoder(boolean isSave, OnHelperListener onHelperListener, boolean isCancel) {

        if (delayRender == null) {
            return;
        }

        isStart = false;
        this.isSave = isSave;;
        this.onHelperListener = onHelperListener;
        if (isCancel) {
            bitmapVector.clear();
            this.isSave = false;
        }

        M2Camera2.getInstance().setOnFrameListener(null);
        Log.d(TAG, "stopEncoder: ----------------- isSave = " + this.isSave);

        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStopRecorder();
        }
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * True when more than one frame is still queued in the active mode; false for one frame or
     * none.
     */
    public boolean delayVideoNeedWaitToEncode() {

        if(isSaveBitmapFile){
            if (delayPathVector == null) {
                return false;
            } else if (delayPathVector.size() > 1) {
                return true;
            }
        }else {
            if (bitmapVector == null) {
                return false;
            } else if (bitmapVector.size() > 1) {
                return true;
            }
        }

        return false;
    }

    private void saveBitmap(byte[] bytes) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        if (bitmap != null) {
            addBitmap(bitmap);
        }

    }

    /**
     * Writes a frame only when its path lies under the internal storage root; otherwise it returns
     * without queueing. The path is queued only if the file exists afterwards, and a frame queued
     * during recording sets isConfigEncoder.
     */
    private void saveFile(int width, int height, byte[] bytes, String path) {
        OutputStream os = null;

        boolean ok = true;
        File file = new File(path);
        if (!file.exists()) {
            try {
                if (path.contains(CameraUtils.Internal_SD_Card_Root))
                    ok = file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed create still goes on to the write. The existence check after the write
                // decides whether the path is queued.
                ok = true;
            }
        }

        if (!ok) {
            Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
            return;
        }

        try {
            if (path.contains(CameraUtils.Internal_SD_Card_Root))
                os = new FileOutputStream(file);
            if (os == null) {
                return;
            }
            os.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (file.exists()) {
            addPath(path);
            if (isStart) {
                isConfigEncoder = true;
            }
        } else {
            Log.e(TAG, "saveFile: file save fail --- " + path);
        }
    }

    private void addPath(String path) {
        synchronized (this) {
            if (delayPathVector != null && path != null) {
                try {
                    delayPathVector.add(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The head path always leaves the queue, but its file is deleted only when it lies under the
     * internal storage root.
     */
    private void removePath() {
        synchronized (this) {
            if (delayPathVector != null) {
                if (delayPathVector.size() > 0) {
                    removeFile = new File(delayPathVector.remove(0));
                    if (removeFile != null && removeFile.getAbsolutePath().contains(CameraUtils.Internal_SD_Card_Root))
                        removeFile.delete();
                }
            }
        }
    }

    /**
     * Signals new data to the EncoderThread only while recording, the same way saveFile does.
     */
    private void addBitmap(Bitmap bitmap) {
        synchronized (this) {
            if (bitmapVector != null) {
                bitmapVector.add(bitmap);
                if (isStart) {
                    isConfigEncoder = true;
                }
            }
        }
    }

    /**
     * The removed bitmap is not recycled here; the EncoderThread recycles it through mBitmap.
     */
    private void removeBitmap() {
        synchronized (this) {
            if (bitmapVector != null) {
                if (bitmapVector.size() > 0)
                    bitmapVector.remove(0);
            }
        }
    }

    /**
     * 开始跟踪
     */
    public void startPreviewThread() {
        // Only DEFAULT can move to INIT. The worker itself starts on the next drawn frame.
        Log.d(TAG, "startPreviewThread: ");
        if (status != PREVIEW_THREAD_STATUS_DEFAULT) {
            Log.w(TAG, "startPreviewThread: thread is start");
            return;
        }
        status = PREVIEW_THREAD_STATUS_INIT;
    }

    /**
     * 结束跟踪
     */
    public void stopPreviewThread() {
        Log.d(TAG, "stopPreviewThread: status = " + status);
        // Only a running worker can be stopped; a request made while still in INIT is ignored.
        if (status != PREVIEW_THREAD_STATUS_START) {
            Log.w(TAG, "stopPreviewThread: thread is stop");
            return;
        }
        status = PREVIEW_THREAD_STATUS_STOP;
    }

    /**
     * Called on the GL thread every frame, so the preview worker starts, receives frames and stops
     * in step with drawing.
     */
    private void onPreviewDraw(EGLContext currentContext,
                               int textureId) {
        switch (status) {
            case PREVIEW_THREAD_STATUS_INIT:
                PreviewThread.getInstance().startPreview();
                Log.d(TAG, "onPreviewDraw: " + mOutputWidth + " , " + mOutputHeight);
                CameraUtils.getInstance().getCameraRotation();
                PreviewThread.getInstance().setFilter(currentContext, mOutputWidth, mOutputHeight,
                        textureId);
                status = PREVIEW_THREAD_STATUS_START;
                break;
            case PREVIEW_THREAD_STATUS_START:
                PreviewThread.getInstance().framePreview();
                break;
            case PREVIEW_THREAD_STATUS_STOP:
                PreviewThread.getInstance().stopPreview();
                status = PREVIEW_THREAD_STATUS_DEFAULT;
                break;
        }
    }

    private OnHelperListener onHelperListener;

    /**
     * Receives start and stop from startEncoder and stopEncoder, and show and dismiss from
     * MyHandler. It is also handed to the live encoder's startRecording.
     */
    private OnDelayRecorderDialogListener delayRecorderDialogListener;

    public interface OnDelayRecorderDialogListener {

        void onStartRecorder();

        void onStopRecorder();

        void onDialogShow();

        void onDialogDismiss();
    }

    public void setOnDelayRecorderDialogListener(OnDelayRecorderDialogListener delayRecorderDialogListener) {
        this.delayRecorderDialogListener = delayRecorderDialogListener;
    }

    private List<GPUImageFilter> globalList;
    private List<FilterConfig> globalCfgList;

    private VignetteFilter2D vignetteFilter2D;
    private BrightnessFilter2D brightnessFilter2D;
    private ContrastFilter2D contrastFilter2D;
    private WhiteBalanceFilter2D whiteBalanceFilter2D;
    private SaturationFilter2D saturationFilter2D;
    private GPUImageHueFilter gpuImageHueFilter;
    private AtomWaistFilter atomWaistFilter;
    private AtomWaistPointsFilter atomWaistPointsFilter;

    private FilterConfig vignetteFilterCfg;
    private FilterConfig brightnessFilterCfg;
    private FilterConfig contrastFilterCfg;
    private FilterConfig saturationFilterCfg;
    private FilterConfig whitBalanceFilterCfg;

    /**
     * Lazily creates five adjustment filters, each with a matching FilterConfig, so index i of
     * globalList pairs with index i of globalCfgList. Later calls return the same list without
     * adding duplicates. The filters are not initialized here.
     */
    private List<GPUImageFilter> getNormalGlobalGroup() {
        if (globalList == null) {
            globalList = new ArrayList<>();
            globalCfgList = new ArrayList<>();
        }

        if (vignetteFilter2D == null) {
            vignetteFilter2D = new VignetteFilter2D(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.75f, 0.75f);
            globalList.add(vignetteFilter2D);
            vignetteFilterCfg = new FilterConfig(FilterType.VIGNETTEFILTER2D, null, null, null, null, null);
            globalCfgList.add(vignetteFilterCfg);
        }

        if (brightnessFilter2D == null) {
            brightnessFilter2D = new BrightnessFilter2D();
            globalList.add(brightnessFilter2D);
            brightnessFilterCfg = new FilterConfig(FilterType.BRIGHTNESSFILTER2D, null, null, null, null, null);
            globalCfgList.add(brightnessFilterCfg);
        }

        if (contrastFilter2D == null) {
            contrastFilter2D = new ContrastFilter2D();
            globalList.add(contrastFilter2D);
            contrastFilterCfg = new FilterConfig(FilterType.CONTRASTFILTER2D, null, null, null, null, null);
            globalCfgList.add(contrastFilterCfg);
        }

        if (whiteBalanceFilter2D == null) {
            whiteBalanceFilter2D = new WhiteBalanceFilter2D();
            globalList.add(whiteBalanceFilter2D);
            whitBalanceFilterCfg = new FilterConfig(FilterType.WHITEBALANCE2D, null, null, null, null, null);
            globalCfgList.add(whitBalanceFilterCfg);
        }

        if (saturationFilter2D == null) {
            saturationFilter2D = new SaturationFilter2D();
            globalList.add(saturationFilter2D);
            saturationFilterCfg = new FilterConfig(FilterType.SATURATIONFILTER2D, null, null, null, null, null);
            globalCfgList.add(saturationFilterCfg);
        }

        return globalList;
    }

    /**
     * Maps a 0..100 percentage linearly onto start..end, e.g. range(50, 0f, 1f) is 0.5. end may be
     * smaller than start, which reverses the direction.
     */
    protected float range(final int percentage, final float start, final float end) {
        return (end - start) * percentage / 100.0f + start;
    }
}
