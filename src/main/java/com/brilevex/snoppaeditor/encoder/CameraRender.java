/*
 * Renders the camera preview through OpenGL and drives the recording paths. onSurfaceCreated
 * creates a texture and a SurfaceTexture, and sendStartCamera gives that SurfaceTexture to the
 * camera opener. On each frame, onDrawFrame latches the newest camera image, runs queued GL tasks
 * and draws through the current filter. It then feeds the preview thread, can read pixels back for
 * a capture listener, and advances the TextureEncoder state machine. A separate time-lapse path
 * collects camera2 frames as JPEG files or decoded bitmaps. An EncoderThread polls that queue and
 * posts messages to a Handler, which draws one bitmap at a time into a DelayRender; the encoder
 * callback reports each frame's result back through shared fields.
 */
package com.brilevex.snoppaeditor.encoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.common.BrilevexApp;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.FilterTools;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.atom2.encoder.delay_encoder.DelayEncoder;
import com.brilevex.atom2.encoder.delay_encoder.DelayRender;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.MyGLSurfaceUtils;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on the GL thread, while
 * the public setters are called from other threads. Work that needs the GL context, such as
 * swapping a filter or rebuilding texture coordinates, goes through runOnDraw so it runs on the GL
 * thread at the start of the next frame.
 */
public class CameraRender implements GLSurfaceView.Renderer {
    private final static String TAG = "CAMERARENDER";
    /**
     * RECORD_OFF means no encoder session; RECORD_ON means the encoder is started and only needs
     * frames.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    /**
     * RECORD_RESUME is set when the surface is recreated while the encoder is still recording, so
     * the next frame rebinds the encoder to the new EGL context instead of starting a new session.
     */
    private static final int RECORD_RESUME = 2;

    /**
     * Must hold one of the three RECORD_ values, because onCameraDrawFrame throws a
     * RuntimeException for any other value; setEncodingStatus does not check its argument.
     */
    private int encodingStatus;
    private GPUImageFilter mFilter;
    /**
     * Vertex and texture coordinate buffers are direct and in native byte order so GL can read
     * them. onDrawFrame draws nothing while either one is null and asks the handler to rebuild
     * them.
     */
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private int mOutputWidth;
    private int mOutputHeight;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private List<Camera.Size> cameraSizes;
    private Camera.Size defalutSize;
    private Camera.Size currentSize;
    private FilterType filterType;
    private FilterType encoderFilterType;
    private TextureEncoder encoder;
    private EncodeConfig encodeConfig;
    /**
     * Degrees last passed to onRotationChanged; the value is given to the encoder again whenever a
     * session starts or resumes.
     */
    private int rotation;
    private boolean recordingEnabled;
    private boolean isDoubleCamera = false;
    /**
     * Tasks can be added from any thread and are run on the GL thread on every frame, including
     * skipped frames.
     */
    private final Queue<Runnable> mRunOnDraw;
    private boolean isUseCamera2 = true;
    private MyGLSurfaceUtils myGLSurfaceUtils;
    /**
     * -1 means the format has not been read yet; setStopLightPaint reads it once. GL_RGBA selects
     * the IntBuffer readback, and any other value selects the RGB ByteBuffer readback.
     */
    private int openGlFormat = -1;
    /**
     * Set when a camera start must wait until the surface has a size; onSurfaceChanged performs
     * the start and clears the flag.
     */
    private boolean isNeedStart = false;
    private boolean isPause;
    private CaptureListner captureListner;

    /**
     * The message codes only need to be unique within MyHandler.
     */
    private final static int MSG_FRAME_IMAGE = 10001;
    private final static int MSG_FRAME_BYTE = 10002;
    private final static int MSG_STOP_ENCORDER = 10003;
    private final static int MSG_START_ENCORDER = 10004;
    private final static int MSG_RESET_BUFFER = 1006;

    /**
     * Readback targets are sized by initBuffer and kept only while a capture listener is set.
     */
    private ByteBuffer mByteBuffer;
    private IntBuffer mIntBuffer;

    private Bitmap mBitmap;
    private File removeFile;

    /**
     * True while the camera session is closed or being opened. Frames then only latch the texture
     * and run queued tasks. The flag is cleared when the session opens or when
     * MSG_RESET_STOP_DRAW_FRAME arrives.
     */
    private boolean isStopOnDrawFrame = false;

    private final static int MSG_RESET_STOP_DRAW_FRAME = 1005;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructed the renderer, not on the GL thread or the EncoderThread.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_RESET_STOP_DRAW_FRAME:
                    // onDrawFrame posts this delayed message on every skipped frame, so the
                    // remaining copies are dropped. The first one posted fires about 1500 ms after
                    // the first skipped frame and clears the flag once.
                    myHandler.removeMessages(MSG_RESET_STOP_DRAW_FRAME);
                    isStopOnDrawFrame = false;
                    break;
                case MSG_RESET_BUFFER:
                    myHandler.removeMessages(MSG_RESET_BUFFER);
                    // The buffers are null only after onDestroy. They are rebuilt exactly as in
                    // the constructor, and the camera is reopened because the session was also
                    // torn down.
                    if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                                .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
                        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer();
                        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
                        // sendStartCamera returns early while an open is already in progress or
                        // before a SurfaceTexture exists, so repeated reset messages do not open
                        // the camera twice.
                        sendStartCamera(false);
                    }
                    break;
                case MSG_STOP_ENCORDER:
                    Log.d(TAG, "handleMessage: MSG_STOP_ENCORDER   " + isSave);
                    // The output path must be read before release, in case releasing clears it.
                    String mediaPath = delayRender.getFilePath();
                    delayRender.release();
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                    Log.d(TAG, "handleMessage: delayRecorderDialogListener = " + delayRecorderDialogListener);
                    if (delayRecorderDialogListener != null) {
                        delayRecorderDialogListener.onDialogDismiss();
                    }
                    // The temporary frame directory is cleared whether or not the video is kept.
                    FileUtil.deleteAllFiles(new File(delayFileDirectory));
                    // isSave comes from stopEncoder. When it is false the finished video is
                    // deleted: directly for paths under the internal root, and through
                    // SaveMediaUtils for other storage.
                    if (isSave) {
                        CameraUtils.getInstance().saveMedia(mediaPath, true);
                    } else {
                        if (TextUtils.isEmpty(mediaPath)) {
                            break;
                        }
                        File file = new File(mediaPath);
                        if (file.exists()) {
                            if (mediaPath.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                                file.delete();
                            } else {
                                SaveMediaUtils.deleteFile(file);
                            }
                        }
                    }
                    break;
                case MSG_START_ENCORDER:
                    //延时摄影生成视频文件
                    Log.d(TAG, "handleMessage: MSG_START_ENCORDER  " + delayPathVector.size());
                    // If the thread has no bitmap ready, both gate flags are cleared so the
                    // EncoderThread can post again on its next pass.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = " + mBitmap);
                        isConfigEncoder = false;
                        isSleep = false;
                        break;
                    }
                    delayRender.setBitmap(mBitmap);
                    // draw submits the bitmap; the encoder's verdict arrives later through
                    // myOnEncoderFrameListener, which sets encorderResult.
                    isDrawSucceed = delayRender.draw();

                    // Counts messages where the result is not yet a success or the draw failed.
                    // When the count reaches 10, the next failing message forces success and
                    // resets the count, so the thread drops that frame and moves on. For example,
                    // with counts 0 through 9 the count just increments, and at 10 the frame is
                    // given up.
                    if (encorderResult != 1 || !(isDrawSucceed)) {
                        if (encorderErrorCount > 9) {
                            encorderResult = 1;
                            isDrawSucceed = true;
                            encorderErrorCount = 0;
                        } else {
                            encorderErrorCount++;
                        }
                    }
                    // Clearing isSleep allows exactly one new request, because the thread sets it
                    // again before each post.
                    isConfigEncoder = false;
                    isSleep = false;

                    // After stopEncoder, each remaining drained frame re-shows the progress dialog
                    // until MSG_STOP_ENCORDER dismisses it.
                    if (!isStart) {
                        if (delayRecorderDialogListener != null) {
                            delayRecorderDialogListener.onDialogShow();
                        }
                    }
                    break;
            }
        }
    }

    private MyHandler myHandler;

    /**
     * Sets up the encoder singleton, the default coordinate buffers and the time-lapse queues.
     * Later code reads only the EGL context and frame interval from myEncodeConfig; startEncoder
     * supplies its own output file.
     */
    public CameraRender(MyGLSurfaceUtils myGLSurfaceUtils) {
        this.myGLSurfaceUtils = myGLSurfaceUtils;
        filterType = FilterType.NONE;
        encoderFilterType = FilterType.NONE;
        TextureEncoder.initialize();
        encoder = TextureEncoder.getInstance();
        mRunOnDraw = new LinkedList<>();
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        delayPathVector = new Vector<>();
        bitmapVector = new Vector<>();
        String path = SaveMediaUtils.getBasePath() + "/1234.mp4";
        delayFileDirectory = SaveMediaUtils.getBrilevexInternalPath() + "Delay/";
        File outputFile = new File(path);

        // The config is built from the saved picture size; the third argument is width*height*5,
        // so 4000x3000 gives 60,000,000.
        CameraSize cameraSize = AtomAcount.getInstance().userInfo.LcameraParameters.getPictureSize();
        Log.d(TAG, "CameraRenderCameraSize: " + cameraSize.toString());
        int frameRate = AtomAcount.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        myEncodeConfig = new EncodeConfig(outputFile, cameraSize.width, cameraSize.height,
                cameraSize.width * cameraSize.height * 5, 30, frameRate, 1, 44100, null);
        // This binds the handler to the constructing thread's looper, so the constructor must run
        // on a thread that has one.
        myHandler = new MyHandler();

        isUseCamera2 = true;

        // By default time-lapse frames are spooled to JPEG files. Devices reporting at least 4 GiB
        // of total memory keep decoded bitmaps in memory instead. The L suffix makes the last
        // multiply long, giving 4294967296 without int overflow.
        isSaveBitmapFile = true;

        try {
            if (BrilevexApp.getContext() != null) {
                long size = FileUtil.getTotalMemorySize(BrilevexApp.getContext());
                if (size >= 4 * 1024 * 1024 * 1024L) {
                    isSaveBitmapFile = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exactly one of intBuffer and byteBuffer is non-null, chosen by openGlFormat; isStop is the
     * flag last passed to setStopLightPaint.
     */
    public interface CaptureListner {
        void onFrameCapture(IntBuffer intBuffer, ByteBuffer byteBuffer, int width, int height, boolean isStop);
    }

    /**
     * Synchronized with setStopLightPaint. If this is called before onSurfaceChanged, the output
     * size is 0 and zero-capacity buffers are made; onSurfaceChanged then reallocates them at the
     * real size. Clearing the listener drops both buffers.
     */
    public synchronized void setCaptureListner(CaptureListner captureListner) {
        this.captureListner = captureListner;
        if (captureListner != null) {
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

    public void setSize(List<Camera.Size> cameraSizes, Camera.Size currentSize, Camera.Size defalutSize) {
        this.cameraSizes = cameraSizes;
        this.currentSize = currentSize;
        this.defalutSize = defalutSize;
    }

    public void setIsOpening(boolean isOpening) {
        if (null != myGLSurfaceUtils) {
            myGLSurfaceUtils.setOpening(isOpening);
        }
    }

    public void setEncodeConfig(EncodeConfig encodeConfig) {
        this.encodeConfig = encodeConfig;
    }

    /**
     * A disabled recording also marks the renderer paused. If keepSession is false, the encoder
     * stops at once and the state returns to OFF. Otherwise the next onCameraDrawFrame sees
     * recordingEnabled false and stops through stopRecording(true).
     */
    public void setRecordingEnabled(boolean recordingEnabled, boolean keepSession) {
        this.recordingEnabled = recordingEnabled;
        Log.i("CameraRender", "setRecordingEnabled : " + recordingEnabled);
        isPause = !recordingEnabled;
        if (!keepSession && encoder != null) {
            encoder.stopRecording(false);
            encodingStatus = RECORD_OFF;
        }
    }

    public void setEncodingStatus(int encodingStatus) {
        this.encodingStatus = encodingStatus;
    }

    public int getEncodingStatus() {
        return encodingStatus;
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
        isUseCamera2 = useCamera2;
    }

    /**
     * Returns 0.0 when there is no encoder instead of null.
     */
    public Double getMicStatus() {
        if (encoder == null) {
            Log.d(TAG, "getMicStatus: TextureEncoder = null");
            return 0.0;
        } else {
            return encoder.getMICStatus();
        }
    }

    public GPUImageFilter getmFilter() {
        return mFilter;
    }

    /**
     * Runs on each surface creation, so a new texture and SurfaceTexture replace the old ones. If
     * the encoder is still recording, the state becomes RESUME so the session continues on the new
     * context. The initial filter is only queued and takes effect on the first drawn frame; beauty
     * mode takes precedence over specular mode.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);
        Log.d(TAG, "onSurfaceCreated " + " , textureId : " + textureId + " , surfaceTexture : " + surfaceTexture + " , recordingEnabled : " + recordingEnabled);
        Log.d(TAG, "onSurfaceCreated: specular_mode = " + AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode);
        mFilter = new GPUImageFilter();
        mFilter.init();
        recordingEnabled = encoder.isRecording();

        if (recordingEnabled) {
            encodingStatus = RECORD_RESUME;
        } else {
            encodingStatus = RECORD_OFF;
            encoder.initFilter(encoderFilterType);
        }

        // The same stop and resume behaviour is registered for both camera APIs.
        M2Camera2.getInstance().setOnSessionListener(onSessionListener);
        M2Camera.getInstance().setOnSessionListener(onSessionListener_camera);
        if (AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode) {
            addFilter(FilterType.MAGICBEAUTY, null);
        } else if (AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode) {
            addFilter(FilterType.EDGEDETECTION, null);
        } else {
            addFilter(FilterType.NONE, null);
        }
    }

    /**
     * Pauses drawing while the camera2 session is closed and resumes it when the session opens.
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

    private M2Camera.OnSessionListener onSessionListener_camera = new M2Camera.OnSessionListener() {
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
     * The output size recorded here is used by the filters, the pixel readback and the preview
     * thread.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged , surfaceTexture : " + surfaceTexture + " , width : " + width + " , height : " + height);
        if (gl != null) {
            gl.glViewport(0, 0, width, height);
        }
        mOutputWidth = width;
        mOutputHeight = height;
        if (captureListner != null) {
            initBuffer(width, height);
        }
        mFilter.onOutputSizeChanged(width, height);
        PreviewThread.getInstance().setDefaultWidth(width);
        PreviewThread.getInstance().setDefaultHeight(height);
        // A camera start requested before the surface had a size is carried out now.
        if (isNeedStart) {
            sendStartCamera(false);
            isNeedStart = false;
        }
    }

    /**
     * Detaches the session listeners and frees the bitmap and buffers. A later onDrawFrame finds
     * the coordinate buffers null, rebuilds them through MSG_RESET_BUFFER and reopens the camera.
     */
    public void onDestroy() {
        M2Camera2.getInstance().setOnSessionListener(null);
        M2Camera.getInstance().setOnSessionListener(null);

        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (null != mGLCubeBuffer) {
            mGLCubeBuffer.clear();
            mGLCubeBuffer = null;
        }
        if (null != mGLTextureBuffer) {
            mGLTextureBuffer.clear();
            mGLTextureBuffer = null;
        }
        if (null != mIntBuffer) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        if (null != mByteBuffer) {
            mByteBuffer.clear();
            mByteBuffer = null;
        }
    }

    /**
     * The IntBuffer gets width*height*4 elements and the ByteBuffer 3 bytes per pixel for GL_RGB;
     * for example, 1080x1920 gives limits of 8294400 and 6220800. Both are reused when already
     * large enough. Callers pass the current output size, so allocating from the output fields
     * matches the requested size.
     */
    private void initBuffer(int width, int height) {
        if (mIntBuffer == null || mIntBuffer.capacity() < width * height * 4) {
            mIntBuffer = IntBuffer.allocate(width * height * 4);
        }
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
     * Frames are skipped from now until the session's onOpen callback or the delayed reset. The
     * opening flag blocks a second open until the camera code clears it through setIsOpening.
     */
    public void sendStartCamera(boolean isRecodering) {
        Log.d(TAG, "sendStartCamera: 11111");
        if (myGLSurfaceUtils.isOpening() || surfaceTexture == null) {
            return;
        }
        Log.d(TAG, "sendStartCamera: 2222");
        isStopOnDrawFrame = true;
        myGLSurfaceUtils.setOpening(true);
        myGLSurfaceUtils.openCamera(isDoubleCamera, isUseCamera2, mOutputWidth, mOutputHeight, surfaceTexture, isRecodering);
    }

    public void sendCloseCamera() {
        if (myGLSurfaceUtils != null) {
            myGLSurfaceUtils.closeCamera();
        }
    }

    private void release() {
        encoder.release();
    }

    /**
     * Nulling the field makes sendStartCamera refuse to open the camera until onSurfaceCreated
     * creates a new SurfaceTexture.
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

    /**
     * Order per frame: clear; check the buffers; latch the camera image and run queued tasks; draw
     * to the screen; feed the preview thread; optionally read back; then feed the encoder.
     * Exceptions are logged and swallowed, so one bad frame does not stop the GL thread.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                Log.e(TAG, "onDrawFrame: mGLCubeBuffer == null || mGLTextureBuffer == null");
                myHandler.sendEmptyMessage(MSG_RESET_BUFFER);
                return;
            }

            // Even skipped frames call updateTexImage and run the queue, so camera frames are
            // consumed and filter or rotation changes still apply.
            if (isStopOnDrawFrame) {
                Log.e(TAG, "onDrawFrame: isStopOnDrawFrame == true");
                myHandler.sendEmptyMessageDelayed(MSG_RESET_STOP_DRAW_FRAME, 1500);
                surfaceTexture.updateTexImage();
                runAll(mRunOnDraw);
                return;
            }

            surfaceTexture.updateTexImage();
            runAll(mRunOnDraw);

            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
            onPreviewDraw(EGL14.eglGetCurrentContext(), textureId);

            // The readback is one-shot: setStopLightPaint arms it, and it is disarmed after one
            // frame. It reads the framebuffer that mFilter has just drawn for this frame.
            if (isLightPainting && captureListner != null) {
                if (openGlFormat == GLES20.GL_RGBA) {
                    mIntBuffer.position(0);
                    gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    captureListner.onFrameCapture(mIntBuffer, null, mOutputWidth, mOutputHeight, isStopLightPaint);
                } else {
                    mByteBuffer.position(0);
                    gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGB,
                            GLES20.GL_UNSIGNED_BYTE, mByteBuffer);
                    captureListner.onFrameCapture(null, mByteBuffer, mOutputWidth, mOutputHeight, isStopLightPaint);
                }
                isLightPainting = false;
            }

            // The encoder receives the SurfaceTexture timestamp of the image latched above.
            onCameraDrawFrame(textureId, surfaceTexture.getTimestamp());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The encoder's pause flag and onCameraDrawFrame's local check are set together.
     */
    public void setPause(boolean isPause) {
        encoder.setPause(isPause);
        this.isPause = isPause;
    }

    /**
     * Example: once recording is enabled with a config, a frame in OFF starts a session on the
     * current EGL context and moves to ON, and later frames only pass timestamps. After a surface
     * recreation, RESUME rebinds the context. When recording is disabled, ON or RESUME stops the
     * encoder and returns to OFF. While paused, it returns before any state change, so no frames
     * are sent.
     */
    private void onCameraDrawFrame(int textureId, long timestamp) {
        if (recordingEnabled && encodeConfig != null) {
            Log.d(TAG, "onCameraDrawFrame: isPause = " + isPause + " , encodingStatus = " + encodingStatus + " , " + encoder.isError());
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
                case RECORD_ON:
                    break;
                case RECORD_RESUME:
                    encoder.updateShareEglContext(EGL14.eglGetCurrentContext());
                    encoder.setTextureId(textureId);
                    encoder.setRotation(rotation);
                    encodingStatus = RECORD_ON;
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }

            // An encoder error turns recording off, so the next frame takes the stop branch.
            if (encoder.isError()) {
                recordingEnabled = false;
                return;
            }
            // Sent on every frame; encoderFilterType is only MAGICBEAUTY or NONE, so other preview
            // filters are not recorded.
            encoder.updateFilter(encoderFilterType);
            encoder.frameAvailable(timestamp);
        } else {
            switch (encodingStatus) {
                case RECORD_ON:
                case RECORD_RESUME:
                    encoder.stopRecording(true);
                    encodingStatus = RECORD_OFF;
                    break;
                case RECORD_OFF:
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }
        }


    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * The lock is held while the tasks run, so runOnDraw callers on other threads wait. A task
     * that queues another task on the GL thread re-enters the lock, and the new task runs in the
     * same pass.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * The old filter is destroyed and the new one initialised at the current output size on the GL
     * thread. A supplied filter overrides the lookup by type, but type is still recorded as
     * filterType.
     */
    public void addFilter(final FilterType type, final GPUImageFilter gpuImageFilter) {
        Log.d(TAG, "addFilter:----- " + type);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mFilter != null) {
                    mFilter.destroy();
                    mFilter = null;
                }
                if (gpuImageFilter == null) {
                    mFilter = FilterTools.getFilterByType(type);
                } else {
                    mFilter = gpuImageFilter;
                }
                mFilter.init();
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                filterType = type;
                if (type == FilterType.MAGICBEAUTY) {
                    encoderFilterType = FilterType.MAGICBEAUTY;
                } else {
                    encoderFilterType = FilterType.NONE;
                }
            }
        });
    }

    /**
     * Acts only when type is the current, non-NONE filter; for example, removing EDGEDETECTION
     * while MAGICBEAUTY is active does nothing. Otherwise the preview falls back to the NONE
     * filter.
     */
    public void removeFilter(final FilterType type) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filterType.equals(type) && !type.equals(FilterType.NONE)) {
                    mFilter.destroy();
                    mFilter = null;
                    filterType = FilterType.NONE;
                    encoderFilterType = FilterType.NONE;
                    mFilter = FilterTools.getFilterByType(filterType);
                    mFilter.init();
                    mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                }
            }
        });
    }

    /**
     * The encoder gets the new rotation at once, while the texture coordinates are rebuilt on the
     * GL thread.
     */
    public void onRotationChanged(final int degress, final boolean flipH, final boolean flipV) {
        rotation = degress;
        if (null != encoder) {
            encoder.setRotation(rotation);
        }

        Log.d(TAG, "onRotationChanged: degress = " + degress + " , flipH = " + flipH + " , flipV = " + flipV);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                changedRotation(degress, flipH, flipV);
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Each call allocates a new direct buffer, sized by the matching constant table and filled
     * from getRotation. Angles other than 0, 90, 180 and 270 are treated as 0; for example, 45
     * behaves like 0.
     */
    private void changedRotation(int degress, boolean flipH, boolean flipV) {
        switch (degress) {
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipH, flipV));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipH, flipV));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipH, flipV));
                break;
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV));
                break;
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV));
        }
    }

    /**
     * Arms the one-shot readback in onDrawFrame.
     */
    private boolean isLightPainting = false;
    /**
     * Passed unchanged to the capture listener as isStop.
     */
    private boolean isStopLightPaint = false;

    /**
     * Synchronized with setCaptureListner. Each call requests one capture on the next drawn frame.
     */
    public synchronized void setStopLightPaint(boolean stopLightPaint) {
        if (openGlFormat == -1) {
            openGlFormat = AtomAcount.getInstance().userInfo.camera2Parameters.getOpenGLESFormat();
        }
        isLightPainting = true;
        isStopLightPaint = stopLightPaint;
    }

    /**
     * Counter that makes each spooled file name unique within one session.
     */
    private int delayBitmapCount = 0;
    private DelayRender delayRender;
    private boolean isStart = false;
    /**
     * Consecutive failing MSG_START_ENCORDER messages; see the forced skip in MyHandler.
     */
    private int encorderErrorCount = 0;
    private EncodeConfig myEncodeConfig;
    /**
     * Set when a new frame arrives while running. It lets the EncoderThread post with only one
     * frame queued and is cleared after each draw.
     */
    private boolean isConfigEncoder = false;
    private boolean isSave = true;
    private Vector<String> delayPathVector;
    private Vector<Bitmap> bitmapVector;
    /**
     * -1 means no result yet or the last frame failed, 0 means a request is waiting for its
     * callback, and 1 means the last frame succeeded.
     */
    private int encorderResult = -1;

    private long startEncoderTime;

    /**
     * True while a MSG_START_ENCORDER is outstanding; the handler clears it.
     */
    private boolean isSleep = false;
    private String delayFileDirectory;

    /**
     * Polls the time-lapse queue until recording has stopped and the queue is empty, then posts
     * MSG_STOP_ENCORDER once and ends. Example: on the first pass encorderResult is -1, so the
     * head is loaded and posted. The callback sets it to 1, and on the next pass the head is
     * removed and the following frame is loaded and posted.
     */
    private class EncoderThread extends Thread {
        int errorCount = 0;

        EncoderThread() {

        }

        @Override
        public void run() {
            while (true) {
                // Each pass runs under the CameraRender.class lock, including the sleep.
                synchronized (CameraRender.class) {
                    if (isSaveBitmapFile) {
                        Log.d(TAG, "run:---  isStart = " + isStart + " , delayPathVector.size() = " + delayPathVector.size() + " , isConfigEncoder = " + isConfigEncoder + " , encorderResult = " + encorderResult + " , encorderErrorCount = " + encorderErrorCount);
                        // After stopEncoder, the loop keeps draining until every queued frame has
                        // been handled.
                        if (!isStart && delayPathVector.size() < 1) { //停止后
                            myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                            break;
                        }
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // While running, it waits until a second file is queued or a new one has
                        // just arrived, so removing the head after success leaves a frame to load.
                        if (!isConfigEncoder && isStart && delayPathVector.size() < 2) {//启生成视频以后提前预备一个图片文件
                            continue;
                        }
                        if (!isSleep && delayPathVector.size() >= 1 && encorderResult != 0) { //不在休眠
                            if (encorderResult == 1 && isDrawSucceed) {//请求生成视频成功
                                // The head has been encoded, so it is dropped, and its file is
                                // deleted from storage.
                                removePath();//删除一个图片文件
                                if (delayPathVector.size() < 1) {//队列中没有下一个文件时，进入下一轮循环
                                    Log.e(TAG, "run: -- delayPathVector.size() < 1");
                                    continue;
                                }
                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }
                                mBitmap = null;
                            }
                            // The queue head is always the frame being encoded; it is removed only
                            // after a success.
                            bitmapPath = delayPathVector.get(0);
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                try {
                                    mBitmap = BitmapFactory.decodeFile(bitmapPath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An undecodable file is dropped, and the result is reset to -1 so the
                            // next head is loaded without another removal.
                            if (mBitmap == null) {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = " + mBitmap);
                                removePath();
                                encorderResult = -1;
                                continue;
                            }
                            // When the result is -1 it stays -1 and the same frame is posted again
                            // on a later pass, which retries it.
                            if (encorderResult == 1) {
                                encorderResult = 0;//发送一个请求后等待回调
                            }
                            isSleep = true;
                            myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                        }
                    } else {
                        // The in-memory mode follows the same steps with decoded bitmaps and a
                        // shorter 100 ms poll.
                        if (!isStart && bitmapVector.size() < 1) { //停止后
                            myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                            break;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isConfigEncoder && isStart && bitmapVector.size() < 2) {//启生成视频以后提前预备一个图片
                            continue;
                        }
                        if (!isSleep && bitmapVector.size() >= 1 && encorderResult != 0) { //不在休眠
                            if (encorderResult == 1 && isDrawSucceed) {//请求生成视频成功
                                // mBitmap still refers to the removed head, so recycling it below
                                // frees that frame.
                                removeBitmap();//移除一个图片
                                if (bitmapVector.size() < 1) {//队列中没有下一个图片时，进入下一轮循环
                                    Log.e(TAG, "run: -- bitmapVector.size() < 1");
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
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = null");
                                continue;
                            }
                            if (encorderResult == 1) {
                                encorderResult = 0;//发送一个请求后等待回调
                            }
                            isSleep = true;
                            myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                        }
                    }
                }
            }
        }
    }

    private String currentPath;
    private String bitmapPath;
    private boolean isDrawSucceed = true;

    /**
     * Runs the encoder's per-frame verdict into encorderResult, which the EncoderThread reads on
     * its next pass.
     */
    private DelayEncoder.OnEncoderFrameListener myOnEncoderFrameListener = new DelayEncoder.OnEncoderFrameListener() {
        @Override
        public void onFrameSucceed() {
            Log.d(TAG, "onFrameSucceed: ");
            encorderResult = 1;
        }

        @Override
        public void onFrameFailed() {
            Log.d(TAG, "onFrameFailed: ");
            encorderResult = -1;
        }

        @Override
        public void onCompleted() {

        }
    };

    /**
     * Chosen once in the constructor from the device's total memory.
     */
    private boolean isSaveBitmapFile;

    /**
     * Example for a 1920x1080 video with a maximum of 20,000,000: level = 9, then with quality 1,
     * (int)(9 - 2*0.9) = 7, halved to 3, then 3*3/5 = 1, giving 2,073,600. With quality 0: 9, then
     * 5, then 3, giving 6,220,800. The floor keeps the rate at least width*height. If preparation
     * fails, it throws, isStart stays false and no thread starts.
     */
    public void startEncoder(String savePathFile) throws RuntimeException {
        startEncoderTime = System.currentTimeMillis();
        CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
        int frame = cameraSize.getConfigVideoFps();
        Log.d(TAG, "startEncoder: frame ===  " + frame);
        // width becomes the longer side and height the shorter, so 1080x1920 and 1920x1080 both
        // give 1920 and 1080.
        int width = cameraSize.getWidth() >= cameraSize.getHeight() ? cameraSize.getWidth() : cameraSize.getHeight();
        int height = cameraSize.getWidth() > cameraSize.getHeight() ? cameraSize.getHeight() : cameraSize.getWidth();
        int videoQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxVideoBitRate = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        int level = (int) (maxVideoBitRate / (width * height));
        level = (int) (level - videoQuality * 2 * (level * 0.1f));
        if (videoQuality == 0) {
            level = level * 3 / 5;
        } else {
            level = level / 2;
        }
        level = level * 3 / 5;
        if (level < 1) {
            level = 1;
        }
        String cameraSizeString = cameraSize.toString();
        Log.d(TAG, "startEncoder -- : " + cameraSizeString + " , " + level + " , " + (width * height * level));

        int current_rotaion;
        if (isUseCamera2) {
            current_rotaion = M2Camera2.getInstance().getCurrent_rotation();
        } else {
            current_rotaion = M2Camera.getInstance().getCurrent_rotation();
        }

        CameraSize drawCameraSize;
        // Rotations of 90 and 270 draw in portrait (shorter side, longer side); all others draw in
        // landscape.
        if (current_rotaion == 90 || current_rotaion == 270) {
            drawCameraSize = new CameraSize(width >= height ? height : width, width <= height ? height : width, null);
        } else {
            drawCameraSize = new CameraSize(width >= height ? width : height, width > height ? height : width, null);
        }

        delayBitmapCount = 0;
        encorderResult = -1;
        delayRender = new DelayRender();

        try {
            delayRender.prepareBuffer(current_rotaion);
            delayRender.prepareEncoder(drawCameraSize.getWidth(), drawCameraSize.getHeight(), new GPUImageFilter2D(), myEncodeConfig.mEglContext, frame, myEncodeConfig.mFrameInterval, width * height * level, new File(savePathFile), myOnEncoderFrameListener);
        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;
            throw new RuntimeException("startEncoder failed");
        }
        isStart = true;
        isDrawSucceed = true;

        // Frames left over from an earlier session are deleted; the directory is recreated only
        // when frames are spooled to files.
        File file = new File(delayFileDirectory);
        FileUtil.deleteAllFiles(file);

        if (isSaveBitmapFile) {
            if (!file.mkdirs()) {
                file.mkdirs();
            }
        }

        // Only camera2 supplies time-lapse frames; the camera1 listener only logs.
        if (CameraUtils.getInstance().isUseCamera2()) {
            M2Camera2.getInstance().setOnFrameListener(new M2Camera2.OnFrameListener() {
                @Override
                public void onFrame(byte[] data, int width, int height) {
                    // Names combine the start time and a counter, so files from one session sort
                    // in capture order.
                    currentPath = delayFileDirectory + startEncoderTime + "_delay_" + delayBitmapCount + ".jpg";
                    if (isSaveBitmapFile) {
                        saveFile(width, height, data, currentPath);
                    } else {
                        saveBitmap(data);
                    }
                    delayBitmapCount++;
                }
            });
        } else {
            M2Camera.getInstance().setOnFrameListener(new M2Camera.OnFrameListener() {
                @Override
                public void onFrame(byte[] data) {
                    Log.e(TAG, "onFrame_delayRecorder : camera1 fail");
                }
            });
        }
        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStartRecorder();
        }
        EncoderThread encoderThread = new EncoderThread();
        encoderThread.start();
    }

    /**
     * Does nothing if no session was ever prepared. It stops new frames, and the running
     * EncoderThread drains the queue and then posts MSG_STOP_ENCORDER, which uses isSave.
     */
    public void stopEncoder(boolean isSave) {
        if (null == delayRender) {
            return;
        }
        isStart = false;
        this.isSave = isSave;
        M2Camera.getInstance().setOnFrameListener(null);
        M2Camera2.getInstance().setOnFrameListener(null);
        Log.d(TAG, "stopEncoder: ----------------- isSave = " + isSave);
        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStopRecorder();
        }
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Data that does not decode to a Bitmap is dropped without being queued.
     */
    private void saveBitmap(final byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            addBitmap(bitmap);
        }
    }

    /**
     * Paths under the internal root are written with a plain FileOutputStream; other paths are
     * written through a storage-access-framework URI. A null stream returns before the frame is
     * queued. The path is queued only if the file exists afterwards.
     */
    private void saveFile(final int width, final int height, final byte[] bytes, final String path) {
        File file = new File(path);
        boolean isOK = true;
        if (!file.exists()) {
            try {
                // Only internal paths are created here; for other paths isOK stays true and the
                // URI creation makes the entry.
                if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                    isOK = file.createNewFile();
                }
                Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isOK) {
            OutputStream fos = null;
            try {
                if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                    fos = new FileOutputStream(file);
                } else {
                    Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                    if (uri != null) {
                        if (BrilevexApp.getContext() != null) {
                            if (BrilevexApp.getContext().getContentResolver() != null) {
                                fos = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                            }
                        }
                    }
                }
                Log.e(TAG, "run: path =" + path);
                if (null == fos) {
                    return;
                }
                fos.write(bytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != fos) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
            return;
        }
        if (file.exists()) {
            Log.d(TAG, "saveFile: file save success --- " + path);
            addPath(path);
            if (isStart) {
                // A fresh frame lets the EncoderThread post even with a single queued file.
                isConfigEncoder = true;
            }
        } else {
            Log.e(TAG, "saveFile: file save fail --- " + path);
        }
    }

    /**
     * Guarded by this, pairing with removePath; a null path is ignored.
     */
    private void addPath(String path) {
        synchronized (this) {
            if (delayPathVector == null || path == null) {
                return;
            }
            try {
                delayPathVector.add(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the head entry and deletes its file, using the same internal-or-SAF choice as
     * saveFile.
     */
    private void removePath() {
        synchronized (this) {
            if (delayPathVector == null || delayPathVector.size() <= 0) {
                return;
            }
            removeFile = new File(delayPathVector.remove(0));
            boolean isOK;
            if (removeFile.getAbsolutePath().contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                isOK = removeFile.delete();
            } else {
                isOK = SaveMediaUtils.deleteFile(removeFile);
            }
            Log.d(TAG, "removePath: isOK = " + isOK);
        }
    }

    /**
     * While running, marks that a new frame arrived, as addPath's caller does in file mode.
     */
    private void addBitmap(Bitmap bitmap) {
        synchronized (this) {
            if (bitmapVector == null) {
                return;
            }
            bitmapVector.add(bitmap);
            if (isStart) {
                isConfigEncoder = true;
            }
        }
    }

    /**
     * Removes only the reference; the EncoderThread recycles the bitmap.
     */
    private void removeBitmap() {
        synchronized (this) {
            if (bitmapVector == null || bitmapVector.size() <= 0) {
                return;
            }
            bitmapVector.remove(0);
        }
    }

    /**
     * onStartRecorder is called from startEncoder and onStopRecorder from stopEncoder.
     * onDialogShow is called on each draw after a stop, and onDialogDismiss on MSG_STOP_ENCORDER.
     * The listener is also passed to the encoder's startRecording.
     */
    public interface OnDelayRecorderDialogListener {
        void onStartRecorder();

        void onStopRecorder();

        void onDialogDismiss();

        void onDialogShow();
    }

    private OnDelayRecorderDialogListener delayRecorderDialogListener;

    public void setOnDelayRecorderDialogListener(OnDelayRecorderDialogListener delayRecorderDialogListener) {
        this.delayRecorderDialogListener = delayRecorderDialogListener;
    }

    private int status = PREVIEW_THREAD_STATUS_DEFAULT;

    /**
     * DEFAULT is idle, INIT means a start was requested, START means running and STOP means a stop
     * was requested. The GL thread makes the transitions in onPreviewDraw.
     */
    private static final int PREVIEW_THREAD_STATUS_DEFAULT = 0;
    private static final int PREVIEW_THREAD_STATUS_INIT = 1;
    private static final int PREVIEW_THREAD_STATUS_START = 2;
    private static final int PREVIEW_THREAD_STATUS_STOP = 3;

    /**
     * Accepted only from DEFAULT; the preview actually starts on the next drawn frame.
     */
    public void startPreviewThread() {
        Log.d(TAG, "startPreviewThread: ");
        if (status != PREVIEW_THREAD_STATUS_DEFAULT) {
            Log.w(TAG, "startPreviewThread: thread is start");
            return;
        }
        status = PREVIEW_THREAD_STATUS_INIT;
    }

    /**
     * Accepted only from START, so a stop requested before the first frame after a start is
     * ignored.
     */
    public void stopPreviewThread() {
        Log.d(TAG, "stopPreviewThread: ");
        if (status != PREVIEW_THREAD_STATUS_START) {
            Log.w(TAG, "startPreviewThread: thread is stop");
            return;
        }
        status = PREVIEW_THREAD_STATUS_STOP;
    }

    /**
     * In INIT, the preview thread starts with the shared context and the camera texture, then
     * moves to START. For rotation 0 or 180 outside the two tracking modes, width and height are
     * swapped; for example, a 1080x1920 surface is passed as 1920x1080. In START, each frame
     * triggers framePreview, and STOP stops the preview and returns to DEFAULT.
     */
    private void onPreviewDraw(EGLContext eglContext, int textureId) {
        switch (status) {
            case PREVIEW_THREAD_STATUS_DEFAULT:
                break;
            case PREVIEW_THREAD_STATUS_INIT:
                PreviewThread.getInstance().startPreview();
                Log.d(TAG, "onPreviewDraw: " + mOutputWidth + " , " + mOutputHeight);
                int rotation = CameraUtils.getInstance().getCameraRotation();
                if ((rotation == 0 || rotation == 180) && (AppControlModel.getInstance().currentModelID != R.string.m2_object_tracking && AppControlModel.getInstance().currentModelID != R.string.m2_face_tracking)) {
                    PreviewThread.getInstance().setFilter(eglContext, mOutputHeight, mOutputWidth, textureId);
                } else {
                    PreviewThread.getInstance().setFilter(eglContext, mOutputWidth, mOutputHeight, textureId);
                }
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
}
