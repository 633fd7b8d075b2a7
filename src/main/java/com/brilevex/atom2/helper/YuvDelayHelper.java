/*
 * Records a time-lapse video from camera YUV frames. A listener registered with M2Camera2 keeps
 * only frames spaced by the configured delay interval, queues them, and posts progress to a
 * Handler. A low-priority encoder thread drains the queue, uploads each frame into a GL texture,
 * draws it onto CodeVideo's input surface through its own EGL context and encodes it, while
 * CodeMediaMux writes the file. The calls run in order: onYuvInit sets the video size,
 * prepareEncode builds encoder and muxer, and startEncode starts the thread; after stopEncode the
 * thread finishes the queue and releases everything itself.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.WindowSurface;
import com.brilevex.atom2.encoder.yuv.CodeAudio;
import com.brilevex.atom2.encoder.yuv.CodeBase;
import com.brilevex.atom2.encoder.yuv.CodeMediaMux;
import com.brilevex.atom2.encoder.yuv.CodeVideo;
import com.brilevex.atom2.filter.GPUImageYuvFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.GLCopyJni;
import com.brilevex.common.utils.YuvUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class YuvDelayHelper extends CodeBase {

    private static final String TAG = "YuvDelayHelper";

    /**
     * Message codes for YuvEncodeHandler; YUV_DELAY_FRAME carries the accepted-frame count in arg1
     * and a Boolean completion flag in obj.
     */
    private static final int YUV_DELAY_COMPLETED = 0;
    private static final int YUV_DELAY_ERROR = 1;
    private static final int YUV_DELAY_FRAME = 2;

    private Context mContext;
    private YuvDelayHelper.YuvEncodeHandler yuvEncodeHandler;
    private YuvDelayListener mYuvDelayListener;
    private YuvEncodeThread yuvEncodeThread;
    /**
     * FIFO frame queue filled by the frame callback and emptied by the encoder thread; Vector's
     * synchronized add and remove(0) keep each step atomic across the two.
     */
    private Vector<byte[]> dataVector;
    private Vector<PointF> pointVector;
    private byte[] tempData;
    private byte[] temp1Data;
    private byte[] nv12Data;
    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    private OnHelperListener onHelperListener;
    private boolean isStartEncode;
    /**
     * Volatile because the caller's thread sets it while the encoder loop polls it; true also
     * means no run is accepting frames, which is why the constructor starts it at true.
     */
    private volatile boolean isStopEncode;
    private boolean isPrepare;
    private boolean isStopRecode;
    /**
     * False from thread start until the thread has released its resources; destroy and
     * onYuvRelease read it so they don't release GL objects the thread may still be using.
     */
    private volatile boolean encodeCompleted;
    private CodeAudio codeAudio;

    /**
     * Copied from the preview size in onYuvInit and used for the bitrate, the GLCopyJni texture
     * and the filter output size.
     */
    private int videoWidth, videoHeight;
    private int currentDegrees;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private int mTextureId;
    private GLCopyJni mGLCopyJni;
    private GPUImageYuvFilter mGPUImageYuvFilter;
    private byte[] i420Data;
    private CodeMediaMux codeMediaMux;
    private String currentPath;
    private int removeDataCount;
    private CodeVideo codeVideo;

    /**
     * Registers the frame listener immediately; the no-argument Handler binds to the constructing
     * thread's Looper, so progress and results are delivered on that thread, which must have one.
     */
    public YuvDelayHelper(MyGLSurfaceView myGLSurfaceView, Context context) {
        mContext = context;
        yuvEncodeHandler = new YuvDelayHelper.YuvEncodeHandler(this);
        mYuvDelayListener = new YuvDelayListener();
        M2Camera2.getInstance().setOnYuvDelayListener(mYuvDelayListener);
        dataVector = new Vector<>();
        pointVector = new Vector<>();
        isStopEncode = true;
        encodeCompleted = true;
    }

    /**
     * If a run is unfinished this blocks until the encoder thread has drained the queue and
     * released, then unregisters so no more frames arrive and drops any left over.
     */
    public void destroy() {
        if (!encodeCompleted) {
            try {
                if (yuvEncodeThread != null) {
                    isStopEncode = true;
                    yuvEncodeThread.join();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        M2Camera2.getInstance().setOnYuvDelayListener(null);

        if (dataVector != null) {
            dataVector.clear();
        }

        if (pointVector != null) {
            pointVector.clear();
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    public void setCurrentDegrees(int currentDegrees) {
        this.currentDegrees = currentDegrees;
    }

    public void setDisplaySize(int viewWidth, int viewHeight) {
        if (displayWidth != viewWidth) {
            displayWidth = viewWidth;
        }
        if (displayHeight != viewHeight) {
            displayHeight = viewHeight;
        }
    }

    /**
     * Runs from the encoder thread after its loop, or from onYuvRelease once that thread has
     * finished. GL objects are freed in finally even if stopping fails, EglCore last because the
     * surface, copier and filter were built on it; nulling mWindowSurface makes the next drawYuv
     * rebuild the GL setup.
     */
    public void releaseEncode() {
        Log.d(TAG, "releaseEncode: codeVideo = " + codeVideo);
        if (codeVideo == null) {
            return;
        }
        try {
            codeVideo.stopEncode();
            isStopRecode = true;
            if (codeAudio != null) {
                codeAudio.stopRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mWindowSurface != null) {
                mWindowSurface.release();
                mWindowSurface = null;
            }
            if (mGLCopyJni != null) {
                mGLCopyJni.release();
                mGLCopyJni = null;
            }
            if (mGPUImageYuvFilter != null) {
                mGPUImageYuvFilter.destroy();
                mGPUImageYuvFilter = null;
            }
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }
        Log.d(TAG, "releaseEncode: 111 codeVideo = " + codeVideo);
    }

    /**
     * Pauses or resumes encoders and muxer together; codeVideo must already exist from
     * prepareEncode. Clearing isPrepare keeps a later startEncode from starting audio recording
     * again.
     */
    public void setPause(boolean pause) {
        if (pause) {
            codeVideo.pause();
            if (codeAudio != null) {
                codeAudio.pause();
            }
        } else {
            codeVideo.resume();
            if (codeAudio != null) {
                codeAudio.resume();
            }
        }

        if (codeMediaMux != null) {
            codeMediaMux.setPause(pause);
        }

        isPrepare = false;
    }

    public void prepareEncode() throws Exception {
        currentPath = CameraUtils.getInstance().getRecorderPath(mContext);
        int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxVideoBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // Long integer division happens before the value becomes double, and a zero size throws
        // ArithmeticException, so onYuvInit must have run first. Example: 20000000 / (1920*1080)
        // gives 9, not 9.64.
        double quality1 = maxVideoBitRate / (videoWidth * videoHeight);
        // Each quality step removes 20% of the per-pixel rate: with quality 1, 9 - 2*0.9 = 7.2,
        // halved below to 3.6; with quality 0 it stays 9 and becomes 9*3/5 = 5.4.
        quality1 -= (quality * 2) * (quality1 * 0.1f);
        Log.d(TAG, "prepareEncode: quality1111 = " + quality1 + " , maxBitRate = " + maxVideoBitRate);
        if (quality == 0) {
            quality1 *= 3;
            quality1 /= 5;
        } else {
            quality1 /= 2;
        }
        // Floors the rate at one bit per pixel.
        if (quality1 < 1) {
            quality1 = 1;
        }

        // Continuing the example, 1920*1080*3.6 gives 7464960 bits per second.
        int videoBitRate = (int) (videoWidth * videoHeight * quality1);

        int i_frame_interval = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        MediaInfo mediaInfo = new MediaInfo(null, currentPath,
                videoWidth, videoHeight, videoBitRate, 30, i_frame_interval, 1, 44100);

        codeMediaMux = new CodeMediaMux();
        codeVideo = new CodeVideo();
        // The muxer is prepared first because the encoder is handed its video listener;
        // currentPath is then replaced by the muxer's path, which the handler checks before
        // stopping at completion.
        codeMediaMux.prepare(mediaInfo.filePath, true, false, onCodeMediaMuxListener);
        codeVideo.prepare(mediaInfo, codeMediaMux.getVideoListener());
        if (codeMediaMux != null) {
            currentPath = codeMediaMux.getCurrentPath();
        }
        isPrepare = true;
        removeDataCount = 0;
    }

    public void startEncode() {
        Log.d(TAG, "startEncode: codeVideo = " + codeVideo);
        // With preDelayFrameTime at 0 the elapsed time equals the whole clock value, so the first
        // frame of the run is always accepted.
        delayIntervalTime = 0;
        preDelayFrameTime = 0;
        staticDelayVideoCount = 0;
        M2Camera2.getInstance().setStartDelay(true);
        if (isPrepare) {
            isStopRecode = false;
            if (codeAudio != null) {
                codeAudio.startRecord();
            }
        }

        // A run still going (resumed after setPause) keeps its thread and its encoders.
        if (yuvEncodeThread != null && !isStopEncode) {
            return;
        }

        try {
            // A previous thread, already stopping, is joined first, so it drains its queue and
            // releases before the flags are reset for the new thread.
            if (yuvEncodeThread != null) {
                isStopEncode = true;
                yuvEncodeThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Flags are reset before start so the new loop doesn't see a stop and exit at once;
        // encodeCompleted stays false until the thread releases.
        isStopEncode = false;
        encodeCompleted = false;
        yuvEncodeThread = new YuvEncodeThread();
        // Minimum priority lets encoding yield to the camera and UI threads.
        yuvEncodeThread.setPriority(Thread.MIN_PRIORITY);
        long id = yuvEncodeThread.getId();
        Log.d(TAG, "startEncode: " + id);
        YuvUtil.bindId(id);
        yuvEncodeThread.start();

        isStartEncode = true;

        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(2);
        }
    }

    /**
     * Doesn't wait for the thread: new frames are dropped from now on, while frames already queued
     * are still encoded before the thread releases.
     */
    public void stopEncode() {
        Log.d(TAG, "stopEncode: ");
        M2Camera2.getInstance().setStartDelay(false);
        isStopEncode = true;
        isStartEncode = false;

        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * True from startEncode until stopEncode, even while the thread is still draining the queue.
     */
    public boolean isRecoding() {
        return !isStopEncode;
    }

    public boolean isStopRecode() {
        return isStopRecode;
    }


    private class YuvEncodeThread extends Thread {
        @Override
        public void run() {
            // While running, an empty queue is polled every 100 ms; after a stop the loop keeps
            // drawing until the queue is empty, so every queued frame is encoded. An exception in
            // one frame is logged and the loop goes on.
            while (true) {
                try {
                    if (isStopEncode) {
                        if (dataVector.size() < 1) {
                            break;
                        }
                    } else {
                        if (dataVector.size() < 1) {
                            sleep(100);
                            continue;
                        }
                    }
                    drawYuv();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // release
            releaseEncode();
            encodeCompleted = true;
        }
    }

    /**
     * Takes the oldest frame. The first call of a run builds an EGL context wrapping the encoder's
     * input surface and makes it current on this thread, so every GL call of the run stays on the
     * encoder thread.
     */
    private void drawYuv() {
        i420Data = dataVector.remove(0);
        if (mWindowSurface == null) {
            Log.d(TAG, "draw: ======================");
            mEglCore = new EglCore();
            mWindowSurface = new WindowSurface(mEglCore, codeVideo.getInputSurface(), true);
            mWindowSurface.makeCurrent();

            mTextureId = OpenGLUtils.createTextureObj();
            mGLCopyJni = new GLCopyJni(videoWidth, videoHeight, mTextureId);
            mGPUImageYuvFilter = new GPUImageYuvFilter();
            mGPUImageYuvFilter.init();
            mGPUImageYuvFilter.onOutputSizeChanged(videoWidth, videoHeight);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // GLCopyJni loads the frame bytes into the videoWidth x videoHeight texture that the
        // filter then draws onto the surface.
        mGLCopyJni.setBuffer(i420Data);
        mGPUImageYuvFilter.onDraw(mTextureId);

        try {
            // removeDataCount is passed along and reset to 0 only after the call succeeds.
            codeVideo.codeVideoFrame(false, removeDataCount);
            removeDataCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // glFinish waits for drawing to complete before swapBuffers hands the frame to the encoder
        // surface.
        GLES20.glFinish();
        mWindowSurface.swapBuffers();
    }

    private void save(byte[] bytes) {
        try {
            String path = Environment.getExternalStorageDirectory() + "/ATOM2/test/" +
                    System.currentTimeMillis() + "_test.yuv";
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(bytes);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class YuvDelayListener implements OnYuvEncodeListener {
        @Override
        public void onYuvInit(CameraSize previewSize) {
            // Frames queued at a previous preview size are dropped, since they would not match the
            // new texture size.
            dataVector.clear();
            imageWidth = previewSize.getWidth();
            imageHeight = previewSize.getHeight();
            Log.d(TAG, "onYuvInit: preview = " + previewSize.toString());
            videoWidth = imageWidth;
            videoHeight = imageHeight;
        }

        @Override
        public void onImageAvailable(byte[] bytes) {
            if (isStopEncode) {
                return;
            }

            int delayTime = getDelayTime();

            // Accepts a frame only once delayTime minus the accumulated lateness has passed.
            // Example: delayTime 1000 and a frame accepted 1030 ms after the last gives
            // delayIntervalTime 30, so the next needs only 970 ms and the average spacing stays
            // 1000 ms. With delayTime 0 every frame passes.
            long currentDelayFrameTime = System.currentTimeMillis() - preDelayFrameTime;
            if (currentDelayFrameTime < (delayTime - delayIntervalTime)) {
                return;
            }

            if (preDelayFrameTime == 0) {
                delayIntervalTime = 0;
            } else {
                delayIntervalTime = currentDelayFrameTime - delayTime + delayIntervalTime;
            }

            staticDelayVideoCount++;

            // A target of 0 means no limit. Once the count reaches the target a completion message
            // with count 0 is sent, and that frame is still queued.
            int delayAllCount = getDelayAllCount();
            if (delayAllCount == 0) {
                if (yuvEncodeHandler != null) {
                    yuvEncodeHandler.obtainMessage(YUV_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }
            } else {
                if (staticDelayVideoCount >= delayAllCount) {
                    if (yuvEncodeHandler != null) {
                        yuvEncodeHandler.obtainMessage(YUV_DELAY_FRAME, 0, 0, true).sendToTarget();
                    }
                } else {
                    if (yuvEncodeHandler != null) {
                        yuvEncodeHandler.obtainMessage(YUV_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                    }
                }
            }

            // The timestamp is taken after posting, and the frame is queued last.
            preDelayFrameTime = System.currentTimeMillis();
            dataVector.add(bytes);
        }

        @Override
        public void onYuvRelease() {
            // If encoding has already stopped and the encoder thread has finished, resources are
            // released directly. Otherwise the encoder thread drains the queue and releases on its own.
            if (isStopEncode) {
                if (encodeCompleted) {
                    releaseEncode();
                }
            } else {
                stopEncode();
            }
        }
    }

    /**
     * Returns the frame interval in milliseconds from the saved list index, or 0 when the index is
     * past the list end, which lets every frame through.
     */
    private int getDelayTime() {
        List<Integer> listInteger = DataLoadsUtils.getInstance().getDelayIntervalListInteger();
        int index = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval;
        if (listInteger.size() >= index + 1) {
            return listInteger.get(index);
        }

        return 0;
    }

    /**
     * Returns how many frames to capture: duration in minutes turned into milliseconds, divided by
     * the interval. Example: 10 minutes at 2000 ms gives 600000 / 2000 = 300. The list and index
     * depend on whether the shooting model is 6; it returns 0, meaning no limit, without a
     * context, with an index past the list, or when either value is 0.
     */
    private int getDelayAllCount() {
        if (mContext == null) {
            Log.e(TAG, "getDelayAllCount: mContext = null.");
            return 0;
        }

        List<Integer> listInteger = null;
        int index = 0;
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
            listInteger = DataLoadsUtils.getInstance().getDelayDurationListInterger(true);
            index = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg;
        } else {
            listInteger = DataLoadsUtils.getInstance().getDelayDurationListInterger(false);
            index = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg;
        }

        int delayId = 0;
        if (listInteger.size() >= index + 1) {
            delayId = listInteger.get(index);
        }

        int delayIntervalId = getDelayTime();
        // 延时验证
        return (delayId != 0 && delayIntervalId != 0 && delayId > 0) ?
                delayId * 60 * 1000 / delayIntervalId : 0;
    }

    /**
     * Accepted frames of the current run; reset in startEncode and compared with the target in
     * onImageAvailable.
     */
    private int staticDelayVideoCount = 0;

    /**
     * Muxer results are posted to the handler so OnHelperListener always hears them on the
     * handler's thread.
     */
    private CodeBase.OnCodeMediaMuxListener onCodeMediaMuxListener = new CodeBase.OnCodeMediaMuxListener() {
        @Override
        public void onMediaMuxStart() {
            Log.d(TAG, "onMediaMuxStart: ");
        }

        @Override
        public void onMediaMuxError() {
            Log.d(TAG, "onMediaMuxError: ");
            if (yuvEncodeHandler != null) {
                yuvEncodeHandler.obtainMessage(YUV_DELAY_ERROR, "onMediaMuxError").sendToTarget();
            }
        }

        @Override
        public void onMediaMuxCompleted(String path) {
            Log.d(TAG, "onMediaMuxCompleted: ");
            if (yuvEncodeHandler != null) {
                yuvEncodeHandler.obtainMessage(YUV_DELAY_COMPLETED, path).sendToTarget();
            }
        }
    };

    /**
     * Holds the helper weakly so pending messages don't keep it alive; messages arriving after it
     * is collected are ignored.
     */
    public static class YuvEncodeHandler extends Handler {
        private WeakReference<YuvDelayHelper> yuvEncodeHelperWeakReference;

        public YuvEncodeHandler(YuvDelayHelper yuvEncodeHelper) {
            yuvEncodeHelperWeakReference = new WeakReference<>(yuvEncodeHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            YuvDelayHelper yuvEncodeHelper = yuvEncodeHelperWeakReference.get();
            if (yuvEncodeHelper == null) {
                return;
            }

            switch (msg.what) {
                case YUV_DELAY_COMPLETED:
                    // A missing path is reported as an empty string rather than null.
                    String completedPath = msg.obj != null ? (String) msg.obj : "";
                    if (yuvEncodeHelper.onHelperListener != null) {
                        yuvEncodeHelper.onHelperListener.onCompletedPath(completedPath);
                    }
                    break;
                case YUV_DELAY_ERROR:
                    String errorMessage = msg.obj != null ? (String) msg.obj : "";
                    if (yuvEncodeHelper.onHelperListener != null) {
                        yuvEncodeHelper.onHelperListener.onFailed(errorMessage);
                    }
                    break;
                case YUV_DELAY_FRAME:
                    int count = msg.arg1;
                    boolean isCompleted = false;
                    if (msg.obj != null) {
                        isCompleted = (Boolean) msg.obj;
                    }

                    // Encoding is stopped only when a listener is set and a path exists; the path
                    // is reported by the muxer once muxing completes. onDelayFrame is still called
                    // afterwards, with count 0.
                    if (isCompleted) {
                        // 完成
                        if (yuvEncodeHelper.onHelperListener != null) {
                            if (!TextUtils.isEmpty(yuvEncodeHelper.currentPath)) {
                                yuvEncodeHelper.stopEncode();
                            }
                        }
                    }

                    if (yuvEncodeHelper.onHelperListener != null) {
                        yuvEncodeHelper.onHelperListener.onDelayFrame(count, isCompleted);
                    }
                    break;
            }
        }
    }

    /**
     * Wall-clock milliseconds of the last accepted frame, 0 before the first; delayIntervalTime is
     * the accumulated lateness subtracted from the next threshold.
     */
    private long preDelayFrameTime = 0;
    private long delayIntervalTime = 0;

    public interface OnYuvHelperListener {
        void onDraw();
    }

}
