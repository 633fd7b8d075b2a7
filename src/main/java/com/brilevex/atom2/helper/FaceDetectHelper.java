/*
 * Runs face landmark detection on camera frames for the preview and, when enabled, for the pushed
 * video stream. A listener registered with NCNNThread receives pixel buffers. On the first frame
 * after a reset it loads the native landmark model; after that it queues frames. A background
 * worker, started once per model load, dequeues frames, runs detection under a shared lock, and
 * maps the box and key points back to frame coordinates for the current rotation. The mapped
 * results go to the FaceDetectInfo singletons and FaceTracker, and ControlView is told whether to
 * draw the no-face state. The expected order is createObjectDetection, then incoming frames, which
 * trigger startObjectDetection; stopObjectDetection or a posted failure message tears tracking
 * down and releases the native model.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.Rect2D;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.brilevex.common.utils.CNNUtils;
import com.brilevex.common.utils.FaceInfo;
import com.brilevex.common.utils.FaceKeyPoint;
import com.brilevex.common.utils.FaceLandMarkResult;
import com.zeusee.main.hyperlandmark.jni.engine.FaceTracker;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Vector;

/**
 * One instance owns one pipeline: the frame queue, the native handle and the status are instance
 * state. The listener and worker reach them through the helper's own monitor or faceDetectLock,
 * and never take the helper monitor while holding faceDetectLock.
 */
public class FaceDetectHelper {
    private static final String TAG = "FaceDetectHelper";

    /**
     * Both codes are passed to obtainMessage, as what and as arg1, but handleMessage only checks
     * what against MSG_Fail_FACE_DETECT and never reads arg1.
     */
    private static final int MSG_Fail_FACE_DETECT = 0;
    private static final int MSG_FACE_DETECT_FRAME = 1;

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;

    private FaceDetectHandler faceDetectHandler;
    /**
     * Pending frame pixel arrays, oldest at index 0. The listener adds to it and the worker
     * removes from it, both while holding the helper's monitor. The listener caps it at 26
     * entries.
     */
    private Vector<int[]> faceDetectVectors;
    private FaceDetectListener faceDetectListener;
    /**
     * Notified only from the failure path in FaceDetectHandler.
     */
    private OnHelperListener onHelperListener;

    // 人脸检测状态
    private static final int TRACK_STATUS_DEFAULT = 0;
    /**
     * DEFAULT makes the next frame (re)load the native model. START makes frames queue for the
     * worker. FAIL makes frames only clear the drawn rectangle, until createObjectDetection resets
     * the status to DEFAULT.
     */
    private static final int TRACK_STATUS_START = 1;
    private static final int TRACK_STATUS_FAIL = 2;

    /**
     * -1 means no model is loaded; any value above -1 is treated as a live handle that must be
     * released before reinit and after stopping. Init, detect and release of this handle all
     * happen under faceDetectLock.
     */
    private long faceDetectCnnHandler = -1;//cnn算法关键帧检测初始化结果
    /**
     * Serializes native init, detect and release so detection never runs on a handle that is being
     * released or replaced. The worker takes it inside the helper monitor; the listener and the
     * handler take it alone.
     */
    private final Object faceDetectLock = new Object();
    /**
     * Output objects reused by the preview mapping on every frame. The array is reallocated only
     * when the face count changes, and each keyPoints array only when its length changes;
     * otherwise entries are overwritten in place.
     */
    private FaceLandMarkResult[] currentFaceLandMarkResults;
    /**
     * Same reuse scheme as the preview results, but written only by the pushed-video mapping.
     */
    private FaceLandMarkResult[] currentFaceLandMarkResultsVideo;

    /**
     * Set by createObjectDetection and startObjectDetection, cleared by stopObjectDetection and
     * the failure handler. The listener drops frames while it is false, and the worker, on seeing
     * it false, clears the queue, releases the model and exits.
     */
    private boolean isTracking;
    /**
     * Set by pauseFaceDetection and stopObjectDetection. While it is true the worker still
     * dequeues frames but skips detection and draws the no-face state.
     */
    private boolean pauseDetection;
    /**
     * Incremented each time the native model is (re)loaded. Each worker keeps the value it started
     * with and exits once they differ, so only the newest worker detects or releases the model.
     */
    private volatile int trackingGeneration;
    private int status = TRACK_STATUS_DEFAULT;

    long time=0;
    /**
     * Reset to 0 on every model load; the worker checks it at the top of each pass.
     */
    private int trackErrorCount=0;  //记录动态物体跟踪失败的次数，达到10次则停止跟踪
    /**
     * Cycles 0, 1, ..., 15 and back to 0, advancing once per dequeued frame.
     */
    private int gesturesCount = 0;

    /**
     * The handler is created here with the no-argument Handler constructor, so failure messages
     * run on the looper of the thread that builds the helper. Tracking stays off until
     * createObjectDetection.
     */
    public FaceDetectHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        faceDetectHandler = new FaceDetectHandler(this);
        faceDetectListener = new FaceDetectListener();
        faceDetectVectors = new Vector<int[]>();
        isTracking = false;
    }

    /**
     * Tracking is stopped before the listener is cleared and dropped, so the NCNN thread is
     * detached first. The queue is then emptied and the no-face state drawn. The native model is
     * not released here; a running worker releases it once it sees isTracking false.
     */
    public void destroy() {
        stopObjectDetection();
        if (faceDetectListener != null) {
            faceDetectListener.clearListener();
            faceDetectListener = null;
        }

        if (faceDetectVectors != null) {
            faceDetectVectors.clear();
        }
        if (mControlView != null) {
            mControlView.drawFaceDetect(true);
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Registers the listener with NCNNThread but does not load the model; because status is left
     * at DEFAULT, the next delivered frame does the loading. A second call while status is START
     * returns at once, so a running pipeline is not reloaded.
     */
    public void createObjectDetection() {
        Log.d(TAG, "createObjectDetection: status = " + status);
        //初始化动态检测算法
        if (status == TRACK_STATUS_START)
            return;

        // Any other status, including FAIL after an error, is reset so that the next frame retries
        // the model load.
        status = TRACK_STATUS_DEFAULT;
        if (faceDetectListener == null) {
            faceDetectListener = new FaceDetectListener();
        }
        // Zeroes the recorded frame size, so the first frame counts as a size change and empties
        // any stale queue.
        faceDetectListener.prepareListener();
        NCNNThread.getInstance().setOnFaceDetectListener(faceDetectListener);
        this.isTracking = true;

    }

    /**
     * Called from the listener right after a successful model load. It starts NCNNThread's
     * tracking and a new worker that adopts the current trackingGeneration; earlier workers see
     * the changed generation and exit.
     */
    public void startObjectDetection() {
        Log.d(TAG, "startObjectDetection: ");
        this.isTracking = true;
        NCNNThread.getInstance().startTracking();//开启动态物体跟踪算法
        startTracking();
        pauseDetection = false;
    }

    /**
     * Only the worker reads this flag; frames keep arriving and queuing while paused.
     */
    public void pauseFaceDetection() {
        pauseDetection = true;
    }

    public void resumeFaceDetection() {
        pauseDetection = false;
    }

    /**
     * Returns true when no enabled feature needs face data. Face beauty counts only if
     * faceBeautyPosition is non-zero and at least one of list entries 3, 4 or 5 has progress above
     * 0; track beauty counts when trackPosition is positive. Example: position 2, progresses 0, 0,
     * 0 and trackPosition 0 give true, so the frame is skipped. get(5) needs at least six entries;
     * any exception here is caught by the worker.
     */
    private boolean isPauseFaceDetect() {
        boolean isHaveFaceBeauty = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition != 0;
        boolean isHaveBeautySwitchItem = false;
        int mCurrentProgressLine3 = ((Atom2BeautyParam.Beauty) Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(3)).getCurrentProgress();
        int mCurrentProgressLine4 = ((Atom2BeautyParam.Beauty) Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(4)).getCurrentProgress();
        int mCurrentProgressLine5 = ((Atom2BeautyParam.Beauty) Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(5)).getCurrentProgress();
        if (mCurrentProgressLine3 > 0 || mCurrentProgressLine4 > 0 || mCurrentProgressLine5 > 0) {
            isHaveBeautySwitchItem = true;
        }
        boolean isHaveFaceBeautyItem = isHaveFaceBeauty && isHaveBeautySwitchItem;

        //是否有人脸跟踪美颜
        boolean isHaveTrackPart = Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0;
        return !isHaveFaceBeautyItem && !isHaveTrackPart;
    }

    /**
     * Can be called repeatedly: unregistering and resetting status happen only while tracking, but
     * the no-face draw and the pause flag are applied on every call.
     */
    public void stopObjectDetection() {
        Log.d(TAG, "stopObjectDetection: NCNNThread isTracking = " + isTracking);
        if (isTracking) {
            this.isTracking = false;
            NCNNThread.getInstance().setOnFaceDetectListener(null);//停止检测
            // Back to DEFAULT, so a later createObjectDetection followed by a frame reloads the
            // model.
            status = TRACK_STATUS_DEFAULT;
        }

        if (mControlView != null) {
            mControlView.drawFaceDetect(true);
        }
        pauseDetection = true;
    }

    /**
     * Receives frames from NCNNThread and drives the status machine: DEFAULT loads the model and
     * starts a worker, START queues frames, FAIL clears the drawn rectangle. It runs on whatever
     * thread NCNNThread calls it from, so shared state is touched only under the helper monitor or
     * faceDetectLock.
     */
    private class FaceDetectListener implements NCNNThread.OnFaceDetectListener {

        private RectF srcRect;
        private Rect2D destRect2D;
        private Bitmap destBitmap;
        private int saveBitmapCount;
        /**
         * Size of the frames currently queued. The worker passes these values to detection, so
         * they must match every queued array; they are only changed together with clearing the
         * queue.
         */
        private int bitmapWidth;
        private int bitmapHeight;

        public FaceDetectListener() {
            this.destRect2D = new Rect2D();
        }

        /**
         * Zeroing the size makes the next frame look like a new size, which clears any queue left
         * from before.
         */
        public void prepareListener() {
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            destBitmap = null;
        }

        /**
         * Recycles the bitmap if one is held, whereas prepareListener only drops the reference.
         */
        public void clearListener() {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
                destBitmap = null;
            }
        }

        /**
         * A frame arriving after tracking stopped sets FAIL and is dropped without a message. A
         * null buffer sets FAIL and posts a failure, so teardown runs on the handler's thread
         * rather than here.
         */
        @Override
        public void onPixelReader(IntBuffer buffer, int width, int  height) {
            if (!FaceDetectHelper.this.isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }
            if (buffer == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);
                status = TRACK_STATUS_FAIL;
                faceDetectHandler.obtainMessage(MSG_Fail_FACE_DETECT, MSG_FACE_DETECT_FRAME, 0).sendToTarget();
                return;
            }

            ((Buffer) buffer).position(0);

            // The buffer is rewound first; the cast to Buffer calls the base-class position so it
            // links on runtimes whose IntBuffer lacks the covariant override. When no bitmap is
            // held or both sides differ, and at least one side differs from the recorded size, the
            // queue is cleared and the new size recorded under the worker's monitor. This keeps
            // the worker from pairing an old array with new dimensions. Example: 0x0 after
            // prepareListener, then a 1280x720 frame clears the queue and records 1280x720.
            if (destBitmap == null || (width != bitmapWidth && height != bitmapHeight)) {
                if (width != bitmapWidth || height != bitmapHeight) {
                    synchronized (FaceDetectHelper.this) {
                        faceDetectVectors.clear();
                        this.bitmapWidth = width;
                        this.bitmapHeight = height;
                    }
                }
            }
            switch (status) {
                case TRACK_STATUS_DEFAULT:
                    // A new model starts with a fresh error count.
                    trackErrorCount = 0;
                    AssetManager mgrAssetManager = BrilevexApp.getContext().getAssets();
                    // Release and load form one step under faceDetectLock, so the worker cannot
                    // detect between them. Incrementing trackingGeneration in the same block makes
                    // a running worker exit on its next pass instead of using or releasing the new
                    // handle.
                    synchronized (faceDetectLock) {
                        if (faceDetectCnnHandler > -1) {
                            CNNUtils.faceLandmarkrelease(faceDetectCnnHandler);
                        }
                        trackingGeneration++;
                        faceDetectCnnHandler = CNNUtils.faceLandmarkinit(mgrAssetManager);
                    }
                    Log.d(TAG, "onPixelReader: faceDetectCnnHandler = " + faceDetectCnnHandler);
                    // A handle of -1 or less means the load failed. On success, status becomes
                    // START before the worker starts, so the following frames are queued instead
                    // of triggering another load.
                    if (faceDetectCnnHandler > -1 && faceDetectVectors != null) {
                        status = TRACK_STATUS_START;
                        startObjectDetection();
                    } else {
                        //相关模型初始化失败
                        Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + FaceDetectHelper.this.isTracking);
                        // The failure is reported through the handler, which stops tracking,
                        // releases any handle and notifies onHelperListener.
                        status = TRACK_STATUS_FAIL;
                        faceDetectHandler.obtainMessage(MSG_Fail_FACE_DETECT, MSG_Fail_FACE_DETECT, 0).sendToTarget();
                    }
                    break;
                case TRACK_STATUS_START:
                    synchronized (FaceDetectHelper.this) {
                        ((Buffer) buffer).position(0);
                        // Frames queue oldest first. Once more than 25 are waiting, the newest
                        // slot is overwritten instead of the queue growing: at 25 a frame is
                        // appended to make 26, and at 26 the last entry is replaced. The queue
                        // therefore tops out at 26 while the worker still gets the oldest frames
                        // in order. array() stores the buffer's backing array itself, not a copy.
                        if (faceDetectVectors.size() > 25)
                            faceDetectVectors.set(faceDetectVectors.size() - 1, buffer.array());
                        else faceDetectVectors.add(buffer.array());
                    }
                    break;
                case TRACK_STATUS_FAIL:
                    // While in FAIL, every frame clears the drawn rectangle until
                    // createObjectDetection resets the status.
                    mControlView.clearObjectRect();
                    break;
            }
        }
    }

    /**
     * Starts one detection worker bound to the current generation. Each pass holds the helper
     * monitor, so queue and frame-size changes from the listener wait for the pass to finish;
     * detection also holds faceDetectLock. The loop ends when the generation changes, when the
     * error count reaches 10, or when tracking stops.
     */
    private void startTracking() {
        // Captured once; the worker compares against it on every pass and again before it may
        // release the model.
        final int generation = trackingGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // continue leaves the synchronized block, so the monitor is released between
                // passes and the listener can queue frames. When the queue is empty the worker
                // checks again straight away.
                while (true) {
                    synchronized (FaceDetectHelper.this) {
                        long startTime = System.nanoTime();
                        // A worker replaced by a newer one exits without touching the model.
                        if (generation != trackingGeneration) {
                            break;
                        }
                        // Ten or more errors end tracking. FAIL stops the listener from queuing,
                        // and the posted message runs the full teardown on the handler thread.
                        if (trackErrorCount >= 10) {
                            trackErrorCount = 0;
                            status = TRACK_STATUS_FAIL;
                            String errorInfo = "onPixelReaded_error : trackErrorCount >= 10";
                            Log.e(TAG, errorInfo);
                            FaceDetectHelper.this.faceDetectHandler.obtainMessage(MSG_Fail_FACE_DETECT, MSG_FACE_DETECT_FRAME, 0).sendToTarget();
                            break;
                        }


                        if (isTracking) {
                            if (faceDetectVectors.size() < 1) {
                                continue;
                            }
                            try {
                                // The oldest frame is removed even when detection is then skipped,
                                // so frames that arrive while paused are discarded, not kept.
                                int[] buffer = faceDetectVectors.remove(0);
                                if (gesturesCount < 15) {
                                    gesturesCount++;

                                } else {
                                    gesturesCount = 0;
                                }

                                // Detection is paused or no feature uses faces, so detection is
                                // skipped and the no-face state is drawn.
                                if (pauseDetection || isPauseFaceDetect()) {
                                    if (FaceDetectHelper.this.mControlView != null) {
                                        mControlView.drawFaceDetect(true);
                                    }
                                    continue;
                                } else {
                                    FaceLandMarkResult[] faceLandMarkResults;
                                    synchronized (faceDetectLock) {
                                        // Detection uses the frame size recorded by the listener;
                                        // holding the helper monitor guarantees that size matches
                                        // the dequeued array. faceDetectLock keeps the handle from
                                        // being released or swapped during the call.
                                        faceLandMarkResults = CNNUtils.facelandmarkdetect(faceDetectCnnHandler,
                                                buffer,
                                                faceDetectListener.bitmapWidth,
                                                faceDetectListener.bitmapHeight);
                                    }
                                    // The preview mapping always runs; its result drives
                                    // ControlView and FaceTracker.
                                    formatRectFromJniNew(faceLandMarkResults);
                                    //推流视频需要人脸美颜时，再换算一份推流视频的人脸数据
                                    if (FaceDetectInfoVideo.getInstance().isCanPushFaceVideo()) {
                                        formatRectFromJniNew1(faceLandMarkResults);
                                    }
                                    continue;
                                }
                            } catch (Exception e) {
                                // An exception from a single frame, whether from detection,
                                // mapping or the beauty-settings lookup, is logged and the loop
                                // moves on to the next frame. trackErrorCount is not touched here.
                                Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + faceDetectVectors.size());
                                e.printStackTrace();
                                continue;
                            }
                        } else {
                            // Tracking has stopped, so the drawn state and queued frames are
                            // cleared. The model is released only if this worker is still the
                            // current generation, so a stale worker cannot free a handle loaded
                            // for a newer one. Setting the handle to -1 makes later release checks
                            // skip it.
                            FaceDetectHelper.this.mControlView.clearObjectRect();
                            faceDetectVectors.clear();
                            synchronized (faceDetectLock) {
                                if (faceDetectCnnHandler != -1L && generation == trackingGeneration) {
                                    CNNUtils.faceLandmarkrelease(faceDetectCnnHandler);
                                    faceDetectCnnHandler = -1L;
                                }
                            }
                            if (FaceDetectHelper.this.mControlView != null) {
                                mControlView.drawFaceDetect(true);
                            }
                            Log.d(TAG, "startTracking_run: isTracking = false");
                        }

                        // Only the isTracking-false branch gets here; every path in the tracking
                        // branch continues.
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Maps detection output in a 320-by-320 space back to frame coordinates, scaling by 320/height
     * and rotating by NCNNThread's current degrees. Example for a 1280x720 frame: 320/720 =
     * 0.4444, rounded to 0.444. The crop is then (320 - 1280*0.444)/2 = -124.16, so at rotation 0
     * a box x of 100 maps to (100 + 124.16)/0.444 ≈ 504.9.
     */
    private void formatRectFromJni(FaceLandMarkResult[] faceLandMarkResults) {
        int width = NCNNThread.getInstance().getDefaultWidth();
        int height = NCNNThread.getInstance().getDefaultHeight();
        float scaleRatio, scaleRatioWidth, scaleRatioHeight;

        scaleRatio = 320 * 1f / height;
        // Both ratios get the same value rounded to three places, so the two crop terms below are
        // equal too.
        scaleRatioHeight = new BigDecimal(scaleRatio).setScale(3, RoundingMode.HALF_UP).floatValue();
        scaleRatioWidth = new BigDecimal(scaleRatio).setScale(3, RoundingMode.HALF_UP).floatValue();

        int rotateTimes = NCNNThread.getInstance().getCurrentDegrees();


        // Null or empty output draws the no-face state and leaves the previous mapped results and
        // FaceDetectInfo untouched.
        if (faceLandMarkResults == null || faceLandMarkResults.length == 0) {
            if (mControlView != null) {
                mControlView.drawFaceDetect(true);
            }
            return;
        }

        if (currentFaceLandMarkResults == null || currentFaceLandMarkResults.length != faceLandMarkResults.length) {
            currentFaceLandMarkResults = new FaceLandMarkResult[faceLandMarkResults.length];
            for (int i = 0; i < faceLandMarkResults.length; i++) {
                currentFaceLandMarkResults[i] = new FaceLandMarkResult(null, null);
            }
        }

        FaceDetectInfo.getInstance().initFaceLandMarkResult(faceLandMarkResults.length);

        float faceWidthCrop = (320 - width * scaleRatioHeight) / 2;
        float faceHeightCrop = (320 - width * scaleRatioWidth) / 2;
        for (int i = 0; i < faceLandMarkResults.length; i++) {

            if (faceLandMarkResults[i] == null) {
                continue;
            }

            if (currentFaceLandMarkResults[i].keyPoints == null
                    || currentFaceLandMarkResults[i].keyPoints.length != faceLandMarkResults[i].keyPoints.length) {
                currentFaceLandMarkResults[i].keyPoints = new FaceKeyPoint[faceLandMarkResults[i].keyPoints.length];
            }

            if (currentFaceLandMarkResults[i].faceInfo == null) {
                currentFaceLandMarkResults[i].faceInfo = new FaceInfo();
            }

            FaceInfo faceInfo = faceLandMarkResults[i].faceInfo;
            // Rotation decides which detection axis feeds which frame axis. At 0, x and y are
            // kept; at 180, both are mirrored from the far edge (320 - x - w); at 90 and 270, x
            // swaps with y and w with h. Any other degree value writes only the score.
            if (rotateTimes == 0) {
                currentFaceLandMarkResults[i].faceInfo.x = (faceInfo.x - faceWidthCrop) / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.y = faceInfo.y / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
            } else if (rotateTimes == 180) {
                currentFaceLandMarkResults[i].faceInfo.x = (320 - faceInfo.x - faceInfo.w - faceWidthCrop) / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.y = (320 - faceInfo.y - faceInfo.h) / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
            } else if (rotateTimes == 270) {
                currentFaceLandMarkResults[i].faceInfo.x = (320 - faceInfo.y - faceInfo.h - faceHeightCrop) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.y = (faceInfo.x) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioWidth;
            } else if (rotateTimes == 90) {
                currentFaceLandMarkResults[i].faceInfo.x = (faceInfo.y - faceHeightCrop) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.y = (320 - faceInfo.x - faceInfo.w) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioWidth;
            }
            currentFaceLandMarkResults[i].faceInfo.score = faceInfo.score;
            FaceDetectInfo.getInstance().setFaceBoxInfo(i, currentFaceLandMarkResults[i].faceInfo);
            // Key points use the same formulas as the box, without the w and h terms in the
            // mirrored edges.
            for (int j = 0; j < faceLandMarkResults[i].keyPoints.length; j++) {
                FaceKeyPoint keyPoint = faceLandMarkResults[i].keyPoints[j];
                if (keyPoint == null) {
                    continue;
                }
                if (currentFaceLandMarkResults[i].keyPoints[j] == null) {
                    currentFaceLandMarkResults[i].keyPoints[j] = new FaceKeyPoint();
                }
                if (rotateTimes == 0) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (keyPoint.x - faceWidthCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].keyPoints[j].y = keyPoint.y / scaleRatioHeight;
                } else if (rotateTimes == 180) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (320 - keyPoint.x - faceWidthCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].keyPoints[j].y = (320 - keyPoint.y) / scaleRatioHeight;
                } else if (rotateTimes == 270) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (320 - faceHeightCrop - keyPoint.y) / scaleRatioWidth;
                    currentFaceLandMarkResults[i].keyPoints[j].y = (keyPoint.x) / scaleRatioWidth;
                } else if (rotateTimes == 90) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (keyPoint.y - faceHeightCrop) / scaleRatioWidth;
                    currentFaceLandMarkResults[i].keyPoints[j].y = (320 - keyPoint.x) / scaleRatioWidth;
                }
                FaceDetectInfo.getInstance().setFaceKeyPoints(i, j, currentFaceLandMarkResults[i].keyPoints.length, currentFaceLandMarkResults[i].keyPoints[j]);
            }
        }
        // Reached whenever the result array is non-empty, even if every entry in it was null.
        mControlView.drawFaceDetect(false);
        FaceTracker.getInstance().faceDetect(FaceDetectInfo.getInstance().getFaceLandMarkResults(), FaceDetectInfo.getInstance().getWidth(), FaceDetectInfo.getInstance().getHeight(), false);

    }

    //全屏的 常量值 CNN算法通过Jni到java端
    private void formatRectFromJniNew(FaceLandMarkResult[] faceLandMarkResults) {
        //ncnn线程给的原始大小
        int width = NCNNThread.getInstance().getDefaultWidth();
        // Maps detection output spanning 352 across and 288 down back to preview frame
        // coordinates. The frame is scaled by the 352:288 ratio and two scales are derived from
        // it. scaleRatioWidth is 352 over the scaled height and serves 0 and 180 degrees.
        // scaleRatioHeight is 352 over the larger of the scaled width and the raw height, and
        // serves 90 and 270. Faces scoring below 0.9 are skipped.
        int height = NCNNThread.getInstance().getDefaultHeight();

        float scaleRatio, scaleRatioWidth, scaleRatioHeight;
        //352*288的比例
        float ratio = 352f / 288f;
        // 352/288 = 1.2222, which rounds half-up to 1.222 at three places.
        scaleRatio = new BigDecimal(ratio).setScale(3, RoundingMode.HALF_UP).floatValue();

        float widthScaled = width * scaleRatio;
        float heightScaled = height * scaleRatio;
        // Example for 1280x720: widthScaled = 1564.16 and heightScaled = 879.84, so
        // scaleRatioWidth = 352/879.84 = 0.40007, rounded to 0.400. widthScaled is at least 720,
        // so scaleRatioHeight = 352/1564.16 = 0.22504, rounded to 0.225.
        scaleRatioWidth = new BigDecimal(352f / heightScaled).setScale(3, RoundingMode.HALF_UP).floatValue();
        if (widthScaled >= height) {
            scaleRatio = new BigDecimal(352f / widthScaled).setScale(3, RoundingMode.HALF_UP).floatValue();
            scaleRatioHeight = scaleRatio;

        } else {
            scaleRatio = new BigDecimal(352f / height).setScale(3, RoundingMode.HALF_UP).floatValue();
            scaleRatioHeight = scaleRatio;
        }
        int rotateTimes = NCNNThread.getInstance().getCurrentDegrees();

        // Checked after the scales are computed. Null or empty output draws the no-face state and
        // returns before FaceDetectInfo is reset.
        if (faceLandMarkResults == null || faceLandMarkResults.length == 0) {
            if (mControlView != null) {
                mControlView.drawFaceDetect(true);
            }
            return;
        }

        if (currentFaceLandMarkResults == null || currentFaceLandMarkResults.length != faceLandMarkResults.length) {
            currentFaceLandMarkResults = new FaceLandMarkResult[faceLandMarkResults.length];
            for (int i = 0; i < faceLandMarkResults.length; i++) {
                currentFaceLandMarkResults[i] = new FaceLandMarkResult(null, null);
            }
        }
        // Set only when a face that passes the score check has at least one key point. Without
        // one, the frame is drawn as no face and FaceTracker is not called.
        boolean findFace = false;

        FaceDetectInfo.getInstance().initFaceLandMarkResult(faceLandMarkResults.length);
        // With the example scales, faceWidthCrop = (352 - 1280*0.400)/2 = -80 and faceHeightCrop =
        // (288 - 1280*0.225)/2 = 0. A negative crop shifts points right, so at rotation 0 a box x
        // of 100 maps to (100 + 80)/0.4 = 450.
        float faceWidthCrop = (352 - width * scaleRatioWidth) / 2;
        float faceHeightCrop = (288 - width * scaleRatioHeight) / 2;
        for (int i = 0; i < faceLandMarkResults.length; i++) {

            if (faceLandMarkResults[i] == null) {
                continue;
            }

            if (currentFaceLandMarkResults[i].keyPoints == null
                    || currentFaceLandMarkResults[i].keyPoints.length != faceLandMarkResults[i].keyPoints.length) {
                currentFaceLandMarkResults[i].keyPoints = new FaceKeyPoint[faceLandMarkResults[i].keyPoints.length];
            }

            if (currentFaceLandMarkResults[i].faceInfo == null) {
                currentFaceLandMarkResults[i].faceInfo = new FaceInfo();

            }

            FaceInfo faceInfo = faceLandMarkResults[i].faceInfo;
            // A low-confidence face is skipped before its box is written, so its FaceDetectInfo
            // slot gets no box or key points this frame and it cannot set findFace.
            if (faceInfo.score < 0.9f) {
                continue;
            }
            // At 0 and 180 degrees, detection axes map straight onto frame axes with
            // scaleRatioWidth. At 180, both are mirrored from the far edge, 352 - x - w across and
            // 288 - y - h down.
            if (rotateTimes == 0) {
                currentFaceLandMarkResults[i].faceInfo.x = (faceInfo.x - faceWidthCrop) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.y = faceInfo.y / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.w / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.h / scaleRatioWidth;
            } else if (rotateTimes == 180) {
                currentFaceLandMarkResults[i].faceInfo.x = (352 - faceInfo.x - faceInfo.w - faceWidthCrop) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.y = (288 - faceInfo.y - faceInfo.h) / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.w = faceInfo.w / scaleRatioWidth;
                currentFaceLandMarkResults[i].faceInfo.h = faceInfo.h / scaleRatioWidth;
            } else if (rotateTimes == 270) {
                // At 90 and 270, the crop is recomputed from the frame height when the scaled
                // width exceeds the height. The new value stays for the rest of the frame,
                // including key points and later faces. With 1280x720 it is (352 - 720*0.225)/2 =
                // 95, which is subtracted from the detection x before that value becomes the frame
                // y.
                if (widthScaled > height) {
                    faceHeightCrop = (352 - height * scaleRatioHeight) / 2;
                    currentFaceLandMarkResults[i].faceInfo.x = (288 - faceInfo.y - faceInfo.h) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.y = (faceInfo.x - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioHeight;
                } else {
                    currentFaceLandMarkResults[i].faceInfo.x = (288 - faceInfo.y - faceInfo.h - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.y = (faceInfo.x) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioHeight;
                }
            } else if (rotateTimes == 90) {
                if (widthScaled > height) {
                    faceHeightCrop = (352 - height * scaleRatioHeight) / 2;

                    currentFaceLandMarkResults[i].faceInfo.x = (faceInfo.y) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.y = (352 - faceInfo.x - faceInfo.w - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioHeight;
                } else {
                    currentFaceLandMarkResults[i].faceInfo.x = (faceInfo.y - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.y = (352 - faceInfo.x - faceInfo.w) / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.w = faceInfo.h / scaleRatioHeight;
                    currentFaceLandMarkResults[i].faceInfo.h = faceInfo.w / scaleRatioHeight;
                }

            }
            currentFaceLandMarkResults[i].faceInfo.score = faceInfo.score;
            FaceDetectInfo.getInstance().setFaceBoxInfo(i, currentFaceLandMarkResults[i].faceInfo);
            // Set here, after the box is stored, whenever the face has a key point array of
            // non-zero length.
            if (faceLandMarkResults[i].keyPoints.length > 0) {
                findFace = true;
            }
            for (int j = 0; j < faceLandMarkResults[i].keyPoints.length; j++) {
                FaceKeyPoint keyPoint = faceLandMarkResults[i].keyPoints[j];
                if (keyPoint == null) {
                    continue;
                }
                if (currentFaceLandMarkResults[i].keyPoints[j] == null) {
                    currentFaceLandMarkResults[i].keyPoints[j] = new FaceKeyPoint();
                }
                // Key points follow the same rotation and crop rules as the box, using single
                // coordinates in place of the edge-plus-size terms.
                if (rotateTimes == 0) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    currentFaceLandMarkResults[i].keyPoints[j].y = keyPoint.y / scaleRatioWidth;
                } else if (rotateTimes == 180) {
                    currentFaceLandMarkResults[i].keyPoints[j].x = (352 - keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    currentFaceLandMarkResults[i].keyPoints[j].y = (288 - keyPoint.y) / scaleRatioWidth;
                } else if (rotateTimes == 270) {
                    if (widthScaled > height) {
                        faceHeightCrop = (352 - height * scaleRatioHeight) / 2;
                        currentFaceLandMarkResults[i].keyPoints[j].x = (288 - keyPoint.y) / scaleRatioHeight;
                        currentFaceLandMarkResults[i].keyPoints[j].y = (keyPoint.x - faceHeightCrop) / scaleRatioHeight;
                    } else {
                        currentFaceLandMarkResults[i].keyPoints[j].x = (288 - faceHeightCrop - keyPoint.y) / scaleRatioHeight;
                        currentFaceLandMarkResults[i].keyPoints[j].y = (keyPoint.x) / scaleRatioHeight;
                    }
                } else if (rotateTimes == 90) {
                    if (widthScaled > height) {
                        faceHeightCrop = (352 - height * scaleRatioHeight) / 2;

                        currentFaceLandMarkResults[i].keyPoints[j].x = (keyPoint.y) / scaleRatioHeight;
                        currentFaceLandMarkResults[i].keyPoints[j].y = (352 - keyPoint.x - faceHeightCrop) / scaleRatioHeight;
                    } else {
                        currentFaceLandMarkResults[i].keyPoints[j].x = (keyPoint.y - faceHeightCrop) / scaleRatioHeight;
                        currentFaceLandMarkResults[i].keyPoints[j].y = (352 - keyPoint.x) / scaleRatioHeight;
                    }
                }
                FaceDetectInfo.getInstance().setFaceKeyPoints(i, j, currentFaceLandMarkResults[i].keyPoints.length, currentFaceLandMarkResults[i].keyPoints[j]);
            }
        }
        if (!findFace) {
            if (mControlView != null) {
                mControlView.drawFaceDetect(true);
            }
            return;
        }
        // Preview results go to FaceTracker with false as the last argument; the pushed-video
        // mapping passes true.
        mControlView.drawFaceDetect(false);
        FaceTracker.getInstance().faceDetect(FaceDetectInfo.getInstance().getFaceLandMarkResults(), FaceDetectInfo.getInstance().getWidth(), FaceDetectInfo.getInstance().getHeight(), false);

    }

    //全屏的 常量值 CNN算法通过Jni到java端，换算到推流视频的坐标
    private void formatRectFromJniNew1(FaceLandMarkResult[] faceLandMarkResults) {
        //ncnn线程给的原始大小
        int width = NCNNThread.getInstance().getDefaultWidth();
        // Maps the same detection output a second time, into the pushed video's coordinate space,
        // combining NCNNThread's rotation with the video rotation from FaceDetectInfoVideo.
        // Scales, crops and the 0.9 score filter are computed as in formatRectFromJniNew. Results
        // go to currentFaceLandMarkResultsVideo and FaceDetectInfoVideo, so the preview mapping is
        // left unchanged. The worker calls it only when FaceDetectInfoVideo allows pushing face
        // video.
        int height = NCNNThread.getInstance().getDefaultHeight();

        float scaleRatio, scaleRatioWidth, scaleRatioHeight;
        //352*288的比例
        float ratio = 352f / 288f;
        scaleRatio = new BigDecimal(ratio).setScale(3, RoundingMode.HALF_UP).floatValue();

        float widthScaled = width * scaleRatio;
        float heightScaled = height * scaleRatio;
        scaleRatioWidth = new BigDecimal(352f / heightScaled).setScale(3, RoundingMode.HALF_UP).floatValue();
        if (widthScaled >= height) {
            scaleRatio = new BigDecimal(352f / widthScaled).setScale(3, RoundingMode.HALF_UP).floatValue();
            scaleRatioHeight = scaleRatio;

        } else {
            scaleRatio = new BigDecimal(352f / height).setScale(3, RoundingMode.HALF_UP).floatValue();
            scaleRatioHeight = scaleRatio;
        }
        int rotateTimes = NCNNThread.getInstance().getCurrentDegrees();
        //视频图像转回到推流源图
        int videoRotate = FaceDetectInfoVideo.getInstance().getVideoDegrees();
        // An empty result draws the no-face state on the preview. Unlike the no-findFace case
        // below, it does not reset LandmarkEngineVideo's face size.
        if (faceLandMarkResults == null || faceLandMarkResults.length == 0) {
            if (mControlView != null) {
                mControlView.drawFaceDetect(true);
            }

            return;
        }

        if (currentFaceLandMarkResultsVideo == null || currentFaceLandMarkResultsVideo.length != faceLandMarkResults.length) {
            currentFaceLandMarkResultsVideo = new FaceLandMarkResult[faceLandMarkResults.length];
            for (int i = 0; i < faceLandMarkResults.length; i++) {
                currentFaceLandMarkResultsVideo[i] = new FaceLandMarkResult(null, null);
            }
        }
        boolean findFace = false;

        FaceDetectInfoVideo.getInstance().initFaceLandMarkResult(faceLandMarkResults.length);
        float faceWidthCrop = (352 - width * scaleRatioWidth) / 2;
        float faceHeightCrop = (288 - width * scaleRatioHeight) / 2;
        for (int i = 0; i < faceLandMarkResults.length; i++) {

            if (faceLandMarkResults[i] == null) {
                continue;
            }

            if (currentFaceLandMarkResultsVideo[i].keyPoints == null
                    || currentFaceLandMarkResultsVideo[i].keyPoints.length != faceLandMarkResults[i].keyPoints.length) {
                currentFaceLandMarkResultsVideo[i].keyPoints = new FaceKeyPoint[faceLandMarkResults[i].keyPoints.length];
            }

            if (currentFaceLandMarkResultsVideo[i].faceInfo == null) {
                currentFaceLandMarkResultsVideo[i].faceInfo = new FaceInfo();

            }
            FaceInfo faceInfo = faceLandMarkResults[i].faceInfo;
            if (faceInfo.score < 0.9f) {
                continue;
            }
            // For the box at NCNN 0 degrees, only video rotation 270 has its own case, which swaps
            // axes and mirrors the new y. At NCNN 90 and 270, the box keeps detection axes and
            // subtracts the crop from one of them, without swapping.
            if (rotateTimes == 0) {
                currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x - faceWidthCrop) / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.y = faceInfo.y / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioWidth;
                if (videoRotate == 270) {
                    currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.y) / scaleRatioWidth;
                    currentFaceLandMarkResultsVideo[i].faceInfo.y = (352 - faceInfo.x - faceInfo.w - faceWidthCrop) / scaleRatioWidth;
                    currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.h / scaleRatioWidth;
                    currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.w / scaleRatioWidth;
                }
            } else if (rotateTimes == 180) {
                currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x - faceWidthCrop) / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.y = (faceInfo.y) / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioWidth;
                currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioWidth;
            } else if (rotateTimes == 270) {
                if (widthScaled > height) {
                    faceHeightCrop = (352 - height * scaleRatioHeight) / 2;
                    currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.y = (faceInfo.y) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
                } else {
                    currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.y = (faceInfo.y - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
                }
            } else if (rotateTimes == 90) {
                if (widthScaled > height) {
                    faceHeightCrop = (352 - height * scaleRatioHeight) / 2;

                    currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.y = (faceInfo.y) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
                } else {
                    currentFaceLandMarkResultsVideo[i].faceInfo.x = (faceInfo.x) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.y = (faceInfo.y - faceHeightCrop) / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.w = faceInfo.w / scaleRatioHeight;
                    currentFaceLandMarkResultsVideo[i].faceInfo.h = faceInfo.h / scaleRatioHeight;
                }

            }
            currentFaceLandMarkResultsVideo[i].faceInfo.score = faceInfo.score;
            FaceDetectInfoVideo.getInstance().setFaceBoxInfo(i, currentFaceLandMarkResultsVideo[i].faceInfo);
            if (faceLandMarkResults[i].keyPoints.length > 0) {
                findFace = true;
            }
            for (int j = 0; j < faceLandMarkResults[i].keyPoints.length; j++) {
                FaceKeyPoint keyPoint = faceLandMarkResults[i].keyPoints[j];
                if (keyPoint == null) {
                    continue;
                }
                if (currentFaceLandMarkResultsVideo[i].keyPoints[j] == null) {
                    currentFaceLandMarkResultsVideo[i].keyPoints[j] = new FaceKeyPoint();

                }
                // Key points combine both rotations. The first pair of assignments is the default
                // when videoRotate matches no listed case; each videoRotate case then overwrites
                // it, swapping axes for 90 and 270 and mirroring against 352 or 288. Example at
                // NCNN 0 and video 180 with the 1280x720 numbers: (100, 50) becomes ((352 - 100 +
                // 80)/0.4, (288 - 50)/0.4) = (830, 595).
                if (rotateTimes == 0) {
                    currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    currentFaceLandMarkResultsVideo[i].keyPoints[j].y = keyPoint.y / scaleRatioWidth;
                    if (videoRotate == 270) {
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x =(keyPoint.y) / scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (352 - keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    }else if (videoRotate == 180){
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288- keyPoint.y) / scaleRatioWidth;
                    } else if (videoRotate == 90){
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x =(288 - keyPoint.y) / scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y =(keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    }
                } else if (rotateTimes == 180) {
                    currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.y) / scaleRatioWidth;

                    if (videoRotate == 270) {
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (288-keyPoint.y)/ scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.x - faceWidthCrop )/ scaleRatioWidth;

                    } else if (videoRotate == 0) {
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288- keyPoint.y) / scaleRatioWidth;
                    }else if (videoRotate == 90){
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x =(keyPoint.y) / scaleRatioWidth;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y =(352 - keyPoint.x - faceWidthCrop) / scaleRatioWidth;
                    }
                } else if (rotateTimes == 270) {
                    // As in the preview mapping, the crop here is recomputed from the frame height
                    // when the scaled width exceeds the height, before the video-rotation cases
                    // use it.
                    if (widthScaled > height) {
                        faceHeightCrop = (352 - height * scaleRatioHeight) / 2;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x - faceHeightCrop) / scaleRatioHeight;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.y) / scaleRatioHeight;
                        if (videoRotate==0){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (288-keyPoint.y)/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.x - faceHeightCrop )/ scaleRatioHeight;
                        }else if (videoRotate==180){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.y)/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (352 - keyPoint.x - faceHeightCrop )/ scaleRatioHeight;
                        }else if (videoRotate==90){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x - faceHeightCrop )/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288-keyPoint.y)/ scaleRatioHeight;
                        }

                    } else {
                        // Otherwise the earlier faceHeightCrop is used, subtracted from the y side
                        // before any video-rotation case swaps or mirrors the axes.
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x )/ scaleRatioHeight;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.y- faceHeightCrop) / scaleRatioHeight;
                        if (videoRotate==0){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (288 - faceHeightCrop  - keyPoint.y) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.x) / scaleRatioHeight;

                        }else if (videoRotate==180){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.y- faceHeightCrop) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (352 - keyPoint.x) / scaleRatioHeight;

                        }else if (videoRotate==90){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x)/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288 - keyPoint.y - faceHeightCrop) / scaleRatioHeight;
                        }
                    }
                } else if (rotateTimes == 90) {
                    if (widthScaled > height) {
                        faceHeightCrop = (352 - height * scaleRatioHeight) / 2;

                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x - faceHeightCrop) / scaleRatioHeight;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.y) / scaleRatioHeight;
                        if (videoRotate==270){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x - faceHeightCrop) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288-keyPoint.y)/ scaleRatioHeight;

                        }else if (videoRotate==0){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.y) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (352 - keyPoint.x - faceHeightCrop) / scaleRatioHeight;

                        }else if (videoRotate==180){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (288 - keyPoint.y)/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.x-faceHeightCrop) / scaleRatioHeight;

                        }
                    } else {
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.x )/ scaleRatioHeight;
                        currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.y- faceHeightCrop)/ scaleRatioHeight;
                        if (videoRotate==270){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (352 - keyPoint.x )/ scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (288 - keyPoint.y - faceHeightCrop)/ scaleRatioHeight;
                        }else if (videoRotate==0){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x = (keyPoint.y- faceHeightCrop) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (352 - keyPoint.x)/ scaleRatioHeight;

                        }else if (videoRotate==180){
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].x =  (288 - keyPoint.y - faceHeightCrop) / scaleRatioHeight;
                            currentFaceLandMarkResultsVideo[i].keyPoints[j].y = (keyPoint.x)/ scaleRatioHeight;

                        }
                    }
                }
                FaceDetectInfoVideo.getInstance().setFaceKeyPoints(i, j, currentFaceLandMarkResultsVideo[i].keyPoints.length, currentFaceLandMarkResultsVideo[i].keyPoints[j]);
            }
        }
        //判断有无人脸
        if (!findFace) {
            // No qualifying face tells the video landmark engine there are zero faces and skips
            // FaceTracker; the preview draw state is not changed here.
            LandmarkEngineVideo.getInstance().setFaceSize(0);
            return;
        }

        // For video rotations 90 and 270, the width and height from FaceDetectInfoVideo are passed
        // swapped, in line with the axis swap in those key point cases.
        if (videoRotate ==0  || videoRotate ==180){
            FaceTracker.getInstance().faceDetect(FaceDetectInfoVideo.getInstance().getFaceLandMarkResults(), FaceDetectInfoVideo.getInstance().getWidth(), FaceDetectInfoVideo.getInstance().getHeight(), true);
        }else {
            FaceTracker.getInstance().faceDetect(FaceDetectInfoVideo.getInstance().getFaceLandMarkResults(), FaceDetectInfoVideo.getInstance().getHeight(), FaceDetectInfoVideo.getInstance().getWidth(), true);
        }
    }

    //调试用：把图像保存到外部存储
    private void saveBitmap(Bitmap bitmap) {
        // Writes a full-quality JPEG, named by the current millisecond time, into a test folder on
        // external storage. IO errors are printed and swallowed. If the folder is missing,
        // createNewFile throws, then opening the stream fails as well, so nothing is written.
        File file = new File(Environment.getExternalStorageDirectory() + "/Brilevex/test/" + System.currentTimeMillis() + "_test.jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the helper alive; a message
     * that arrives after the helper is collected is dropped.
     */
    public static class FaceDetectHandler extends Handler {
        private WeakReference<FaceDetectHelper> faceDetectHelperWeakReference;

        public FaceDetectHandler(FaceDetectHelper helper) {
            faceDetectHelperWeakReference = new WeakReference<FaceDetectHelper>(helper);
        }

        /**
         * Every failure is handled the same way, whatever arg1 holds: stop tracking, clear the
         * drawn state and the queue, release the native handle under faceDetectLock, then notify
         * onHelperListener through onGestureListener(true, -1). The ControlView part is skipped
         * when there is no view, but the listener is still notified.
         */
        @Override
        public void handleMessage(Message msg) {
            FaceDetectHelper helper = faceDetectHelperWeakReference.get();
            if (helper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            if (what == MSG_Fail_FACE_DETECT) {
                if (helper.mControlView != null) {
                    helper.stopObjectDetection();
                    helper.mControlView.clearObjectRect();
                    helper.faceDetectVectors.clear();
                    synchronized (helper.faceDetectLock) {
                        // The handle is released here as well as in the worker; whichever runs
                        // first sets it to -1, so the other skips it.
                        if (helper.faceDetectCnnHandler != -1L) {
                            CNNUtils.faceLandmarkrelease(helper.faceDetectCnnHandler);
                            helper.faceDetectCnnHandler = -1;
                        }
                    }
                    helper.mControlView.drawFaceDetect(true);
                    helper.isTracking = false;
                }
                if (helper.onHelperListener != null) {
                    // If the block above already ran, isTracking is false, so this second stop
                    // only redraws the no-face state and sets pauseDetection again.
                    helper.stopObjectDetection();
                    helper.onHelperListener.onGestureListener(true, -1);
                }
            }
        }
    }
}
