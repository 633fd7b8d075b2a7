/*
 * Runs a pose model over frames delivered by NCNNThread and republishes the detected people as
 * display coordinates and landmark meshes. createSimplePoseDetection registers SimplePoseListener.
 * The listener's first frame creates the native CNN handle and, on success, starts a worker
 * thread; after that, frames are queued in gesturesVectors. The worker takes the oldest queued
 * frame, runs CNNUtils.simplePoseUpdate and passes the result to formatSimplePoseNew for the
 * preview and, when SimplePoseInfoVideo allows it, to formatSimplePoseVideo; both rescale model
 * coordinates, publish them to their singleton and hand people that pass a body check to
 * internalSimplePose, which fills LandmarkEngineWaist. The queue, status, error count and handle
 * are shared by the listener and the worker under the helper's own monitor, and failures travel
 * through SimplePoseHandler to OnHelperListener.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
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
import com.brilevex.common.utils.SimplePoseBoxInfo;
import com.brilevex.common.utils.SimplePosePoint;
import com.brilevex.common.utils.SimplePoseResult;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;
import com.zeusee.main.hyperlandmark.jni.utils.SensorEventUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

/**
 * State is touched from the public methods, the listener callback, the worker thread and
 * SimplePoseHandler. The worker loop, frame queueing in TRACK_STATUS_START and internalSimplePose
 * all lock on this instance, while the public methods set isTracking outside that lock.
 */
public class SimplePoseHelper {

    private static final String TAG = "SimplePoseHelper";

    /**
     * Message codes for SimplePoseHandler. MSG_Fail_GESTURES is posted with arg1 0 when the native
     * handle cannot be created, and with arg1 1 for a null buffer or too many worker errors; the
     * handler switches only on what. A MSG_GESTURES_FRAME message's obj, when set, must be an
     * Integer because the handler unboxes it.
     */
    private static final int MSG_Fail_GESTURES = 0;
    private static final int MSG_GESTURES_FRAME = 1;
    private static final int MSG_RELEASE = 2;

    /**
     * Status moves from DEFAULT to START when simplePoseInit returns a handle above -1. It moves
     * to FAIL on a failed init, a null buffer, a frame arriving while isTracking is false, or ten
     * worker errors. createSimplePoseDetection resets it to DEFAULT unless it is START, and
     * stopSimplePoseDetection resets it only if tracking was on.
     */
    private static final int TRACK_STATUS_DEFAULT = 0;// 初始化
    private static final int TRACK_STATUS_START = 1;// 实时检测中
    private static final int TRACK_STATUS_FAIL = 2;// 失败后不在检测

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;

    /**
     * Native pose handle from CNNUtils.simplePoseInit, where -1 means none. Any value above -1 is
     * treated as live. Every release path calls simplePoseRelease and then writes -1 back, so the
     * worker, the failure message and MSG_RELEASE do not release the same handle twice.
     */
    private long simplePoseCnnHandler = -1L;
    private SimplePoseHandler simplePoseHandler;
    private SimplePoseListener simplePoseListener;

    /**
     * Pending frames as int arrays, oldest first. The listener appends while 25 or fewer are
     * queued and otherwise overwrites the newest entry, so the worker never has more than 26
     * waiting.
     */
    private Vector<int[]> gesturesVectors;
    //追踪失败后不再检测
    private int status = TRACK_STATUS_DEFAULT;
    long time = 0;
    /**
     * Set true by createSimplePoseDetection and startSimplePoseDetection, and false by
     * stopSimplePoseDetection and the failure handler. The worker checks it once per pass and, on
     * false, releases the native handle and ends. The listener drops frames and marks the status
     * FAIL while it is false.
     */
    private boolean isTracking;
    // 追踪错误计数
    private int trackErrorCount = 0;
    // 跟踪次数
    private int gesturesCount = 0;

    private OnHelperListener onHelperListener;

    /**
     * Twelve reusable points filled by getPointFs and returned to the caller. Each call overwrites
     * them, so internalSimplePose copies them into vertexPoints before asking for the next person.
     */
    private PointF[] resultPointFs;
    /**
     * Created with the context in the constructor; destroy unregisters its listener.
     */
    private SensorEventUtil mSensorUtil;

    /**
     * SimplePoseHandler is built through the no-argument Handler constructor, so it binds to the
     * Looper of the thread running this constructor. That thread needs a Looper, and all failure
     * messages are handled on it. Tracking stays off until createSimplePoseDetection is called.
     */
    public SimplePoseHelper(MyGLSurfaceView glSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = glSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;

        simplePoseHandler = new SimplePoseHandler(this);
        simplePoseListener = new SimplePoseListener();
        gesturesVectors = new Vector<>();

        isTracking = false;

        if (mSensorUtil == null) {
            mSensorUtil = new SensorEventUtil(mContext);
        }
    }

    /**
     * Tears down in order. stopSimplePoseDetection first clears isTracking, so the worker releases
     * the native handle and exits on its next pass. Then the listener's bitmap is recycled and
     * dropped, queued frames are discarded, the preview overlay gets the true clear calls, and the
     * sensor listener is unregistered. After this the listener field is null, and
     * createSimplePoseDetection builds a new one if tracking is restarted.
     */
    public void destroy() {
        stopSimplePoseDetection();
        if (simplePoseListener != null) {
            simplePoseListener.clearListener();
            simplePoseListener = null;
        }
        if (gesturesVectors != null) {
            gesturesVectors.clear();
        }

        if (mControlView != null) {
            mControlView.drawSimplePose(true);
            SimplePoseInfo.getInstance().setClearSimplePose(true);
        }
        if (mSensorUtil != null) {
            mSensorUtil.unregisterListener();
        }
    }

    /**
     * The listener receives onGestureListener(true, -1) after a failure and
     * onGestureListener(false, code) for MSG_GESTURES_FRAME, both on the handler's thread.
     */
    public void setOnHelperListener(OnHelperListener l) {
        this.onHelperListener = l;
    }

    /**
     * Arms detection without loading the model: the listener is registered with NCNNThread and
     * initTracker is called, and the model is created later, on the listener's first frame. A call
     * while status is START returns at once. From FAIL the status is reset to DEFAULT, which lets
     * the next frame retry the model load.
     */
    public void createSimplePoseDetection() {
        Log.d(TAG, "createSimplePoseDetection: status = " + status);
        if (status == TRACK_STATUS_START) {
            return;
        }
        status = TRACK_STATUS_DEFAULT;

        if (simplePoseListener == null) {
            simplePoseListener = new SimplePoseListener();
        }
        // Zeroing the stored size before registration makes the first frame after a restart set
        // bitmapWidth and bitmapHeight from its own dimensions.
        simplePoseListener.prepareListener();
        NCNNThread.getInstance().setOnSimplePoseListener(simplePoseListener);
        NCNNThread.getInstance().initTracker();

        isTracking = true;
    }

    /**
     * Invoked by the listener once the native handle exists. Each call starts a new worker thread,
     * so it is meant to run once per successful init; a second call while a worker is alive would
     * leave two workers draining the same queue.
     */
    public void startSimplePoseDetection() {
        Log.d(TAG, "startSimplePoseDetection: ");
        isTracking = true;
        NCNNThread.getInstance().startTracking();
        startTracking();
    }

    /**
     * Returns true, meaning the model is skipped for the frame, when faceBeautyPosition is 0 or
     * when neither entry 6 nor entry 7 of the face beauty list has a progress above 0. For
     * example, position 2 with entry 6 at 0 and entry 7 at 15 returns false, and the frame is
     * processed. The casts assume both entries are Atom2BeautyParam.Beauty; an exception here is
     * caught by the worker and counted as an error.
     */
    private boolean isPauseSimplePose() {
        if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition == 0) {
            return true;
        }
        if (((Atom2BeautyParam.Beauty) Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(6)).getCurrentProgress() > 0) {
            return false;
        }
        if (((Atom2BeautyParam.Beauty) Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(7)).getCurrentProgress() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Stops tracking without touching the native handle; the worker sees isTracking false on its
     * next pass and does the release itself. Unregistering the listener stops new frames from
     * reaching the queue. The overlay clear runs whether or not tracking was active, so a second
     * call only repeats that clear.
     */
    public void stopSimplePoseDetection() {
        Log.d(TAG, "stopSimplePoseDetection: ");
        if (isTracking) {
            isTracking = false;
            NCNNThread.getInstance().setOnSimplePoseListener(null);
            status = TRACK_STATUS_DEFAULT;
        }

        if (mControlView != null) {
            mControlView.drawSimplePose(true);
            SimplePoseInfo.getInstance().setClearSimplePose(true);
        }
    }

    /**
     * Worker loop, one thread per call. Each pass holds the helper's monitor for its whole body
     * and releases it at the end, which lets the listener add frames between passes. When the
     * queue is empty the pass ends at once and the next one starts, so the thread keeps polling
     * until tracking stops or the error limit is reached.
     */
    private void startTracking() {
        new Thread(new Runnable() {
            BigDecimal bigDecimal;

            @Override
            public void run() {
                while (true) {
                    synchronized (SimplePoseHelper.this) {
                        System.nanoTime();

                        // Ten caught exceptions end tracking. Status becomes FAIL so later frames
                        // are not queued, the failure message is posted, and the loop exits
                        // without releasing the handle, which the handler then releases. The
                        // counter is reset first, so a later run starts from zero.
                        if (trackErrorCount >= 10) {
                            trackErrorCount = 0;
                            status = TRACK_STATUS_FAIL;
                            Log.e(TAG, "onPixelReaded_error : trackErrorCount >= 10");
                            simplePoseHandler.obtainMessage(MSG_Fail_GESTURES, 1, 0).sendToTarget();
                            break;
                        }

                        // Tracking was turned off. This is the worker's only release point for the
                        // native handle, and it also empties the queue so a later worker does not
                        // process stale frames.
                        if (!isTracking) {
                            mControlView.clearObjectRect();
                            gesturesVectors.clear();

                            // The failure handler may already have released the handle and written
                            // -1, in which case this check skips the second release.
                            if (simplePoseCnnHandler > -1) {
                                CNNUtils.simplePoseRelease(simplePoseCnnHandler);
                                simplePoseCnnHandler = -1L;
                            }
                            if (mControlView != null) {
                                mControlView.drawSimplePose(true);
                                SimplePoseInfo.getInstance().setClearSimplePose(true);
                            }
                            Log.d(TAG, "startTracking_run: isTracking = false");
                            break;
                        }
                        if (gesturesVectors.size() < 1) {
                            continue;
                        }
                        try {
                            // Frames are taken oldest first. The matching width and height are
                            // read from the listener's bitmapWidth and bitmapHeight at the moment
                            // of use, not stored with each frame.
                            int[] data = gesturesVectors.remove(0);

                            // Cycles 0, 1, ..., 15 and then back to 0, one step per frame taken,
                            // so it repeats every 16 frames.
                            if (gesturesCount < 15) {
                                gesturesCount++;
                            } else {
                                gesturesCount = 0;
                            }

                            // When paused, the frame is still consumed but the model is not run,
                            // and the preview overlay gets the true clear calls;
                            // LandmarkEngineWaist is not updated for that frame.
                            if (isPauseSimplePose()) {
                                if (mControlView != null) {
                                    mControlView.drawSimplePose(true);
                                    SimplePoseInfo.getInstance().setClearSimplePose(true);
                                }
                            } else {
                                // Runs the model on the raw frame. The preview mapping always runs
                                // on the result, and the video mapping runs on the same array
                                // afterwards only when SimplePoseInfoVideo reports it can push;
                                // neither mapping changes the input array.
                                SimplePoseResult[] simplePoseResults = CNNUtils.simplePoseUpdate(simplePoseCnnHandler,
                                        data, simplePoseListener.bitmapWidth, simplePoseListener.bitmapHeight);
                                formatSimplePoseNew(simplePoseResults);
                                if (SimplePoseInfoVideo.getInstance().isCanPushSimpleVideo()) {
                                    formatSimplePoseVideo(simplePoseResults);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception costs this frame and counts as an error; the loop
                            // keeps running, and the lock is released at the end of the block.
                            Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + gesturesVectors.size());
                            e.printStackTrace();
                            trackErrorCount++;
                        }
                    }
                }
            }
        }).start();
    }

    private SimplePoseResult[] currentSimplePoseResults;

    /**
     * Maps model output into preview coordinates and publishes it to SimplePoseInfo. Model
     * coordinates live in a 352-wide, 288-high frame, and the frame size from NCNNThread together
     * with the current rotation decides the scale and padding that undo the letterboxing. People
     * are written one at a time, and the method ends by handing the published results to
     * internalSimplePose with type 0.
     */
    private void formatSimplePoseNew(SimplePoseResult[] simplePoseResults) {
        int width = NCNNThread.getInstance().getDefaultWidth();
        int height = NCNNThread.getInstance().getDefaultHeight();
        // 352 x 288 model input aspect ratio
        float sF = new BigDecimal(352f / 288f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float s5 = width * sF;
        // Example with a 720 by 1280 default frame: sF rounds to 1.222, s5 = 720 × 1.222 = 879.84,
        // and last2 = 352 / 1564.16 ≈ 0.22504, rounded to 0.225. Because s5 is below 1280, l
        // becomes 352 / 1280 = 0.275. All factors are rounded to three decimals through BigDecimal
        // before use.
        float last2 = new BigDecimal((352f) / (height * sF)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float l;
        // l is the scale for the 90 and 270 cases. It divides 352 by the larger of s5 and height,
        // so that larger value times l equals 352.
        if (s5 >= height) {
            l = new BigDecimal((352f) / s5).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            l = new BigDecimal((352f) / height).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        // Read once per frame. Only 0, 90, 180 and 270 have mappings; any other value leaves the
        // reused boxes and points with whatever they held before.
        int degrees = NCNNThread.getInstance().getCurrentDegrees();

        // An empty result clears the preview overlay and returns before SimplePoseInfo or
        // LandmarkEngineWaist is touched, so neither is updated for this frame.
        if (simplePoseResults.length == 0) {
            if (mControlView != null) {
                mControlView.drawSimplePose(true);
                SimplePoseInfo.getInstance().setClearSimplePose(true);
            }
            return;
        }
        // currentSimplePoseResults is reused between frames and rebuilt only when the number of
        // people changes. The box and point objects passed to SimplePoseInfo are therefore the
        // same instances from frame to frame and are overwritten in place.
        if (currentSimplePoseResults == null || currentSimplePoseResults.length != simplePoseResults.length){
            currentSimplePoseResults = new SimplePoseResult[simplePoseResults.length];
            for (int i = 0;i < simplePoseResults.length;i++){
                currentSimplePoseResults[i] = new SimplePoseResult(null,null);
            }
        }

        // Sized to the person count before any person is written.
        SimplePoseInfo.getInstance().initSimplePoseResult(simplePoseResults.length);

        // Padding in model units. In the 720 by 1280 example, paddingValueH = (352 − 720 × 0.225)
        // / 2 = 95 and paddingValueH2 = (288 − 720 × 0.275) / 2 = 45. The 90 and 270 branches
        // replace paddingValueH2 with (352 − height × l) / 2 when s5 exceeds height.
        float paddingValueH = (352 - width * last2) / 2;
        float paddingValueH2 = (288 - width * l) / 2;
        SimplePoseInfo.getInstance().clearPrePersonArea();
        boolean hasPerosnLeges = false;
        // Null entries are skipped but keep their index, so SimplePoseInfo slot i matches input
        // person i.
        for (int i = 0;i < simplePoseResults.length;i++){
            SimplePoseResult simplePoseResult = simplePoseResults[i];
            if (simplePoseResult == null) continue;
            // The point array is reallocated only when the keypoint count changes; otherwise the
            // entries from a previous frame are reused.
            if (currentSimplePoseResults[i].simplePosePoints == null || currentSimplePoseResults[i].simplePosePoints.length != simplePoseResult.simplePosePoints.length){
                currentSimplePoseResults[i].simplePosePoints = new SimplePosePoint[simplePoseResult.simplePosePoints.length];
            }

            if (currentSimplePoseResults[i].simplePoseBoxInfo == null) {
                currentSimplePoseResults[i].simplePoseBoxInfo = new SimplePoseBoxInfo();
            }

            SimplePoseBoxInfo newInfo = simplePoseResult.simplePoseBoxInfo;
            // Degrees 0 removes the side padding and divides by last2. For example, a model box
            // with x1 = 95, x2 = 257 and y2 = 288 becomes x1 = 0, x2 = 720, y2 = 1280, the full
            // 720 by 1280 frame. Degrees 180 first mirrors both axes by subtracting from 352 and
            // 288, and swaps x1 with x2 and y1 with y2 so that x1 stays the smaller edge.
            if (degrees == 0){
                currentSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.x1 - paddingValueH) / last2;
                currentSimplePoseResults[i].simplePoseBoxInfo.y1 = (newInfo.y1 / last2);
                currentSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.x2 - paddingValueH) / last2;
                currentSimplePoseResults[i].simplePoseBoxInfo.y2 = (newInfo.y2 / last2);
            } else if (degrees == 180) {
                currentSimplePoseResults[i].simplePoseBoxInfo.x1 = ((352 - newInfo.x2) - paddingValueH) / last2;
                currentSimplePoseResults[i].simplePoseBoxInfo.y1 = ((288 - newInfo.y2)) / last2;
                currentSimplePoseResults[i].simplePoseBoxInfo.x2 = ((352 - newInfo.x1) - paddingValueH) / last2;
                currentSimplePoseResults[i].simplePoseBoxInfo.y2 = ((288 - newInfo.y1)) / last2;
            } else if (degrees == 270) {
                // For 270 the model axes are swapped: model y, mirrored from 288, becomes x, and
                // model x becomes y. When s5 exceeds height the padding sits on the model x axis
                // and is recomputed; otherwise paddingValueH2 from above is folded into the 288
                // mirror.
                if (s5 > height) {
                    paddingValueH2 = (352 - height * l) / 2;
                    currentSimplePoseResults[i].simplePoseBoxInfo.x1 = ((288 - newInfo.y2)) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y1 = (newInfo.x1 - paddingValueH2) / l;

                    currentSimplePoseResults[i].simplePoseBoxInfo.x2 = ((288 - newInfo.y1)) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y2 = (newInfo.x2 - paddingValueH2) / l;
                } else {
                    currentSimplePoseResults[i].simplePoseBoxInfo.x1 = ((288 - paddingValueH2) - newInfo.y2) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y1 = newInfo.x1 / l;

                    currentSimplePoseResults[i].simplePoseBoxInfo.x2 = ((288 - paddingValueH2) - newInfo.y1) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y2 = newInfo.x2 / l;
                }
            }else if (degrees == 90) {
                // For 90 the swap runs the other way: model y becomes x, and model x, mirrored
                // from 352, becomes y. Example with s5 below height and the 720 by 1280 frame:
                // model y 45 maps to x 0, model y 243 maps to x (243 − 45) / 0.275 = 720, and
                // model x 0 maps to y 1280.
                if (s5 > height) {
                    paddingValueH2 = (352 - height * l) / 2;
                    currentSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.y1) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y1 = ((352 - newInfo.x2) - paddingValueH2) / l;

                    currentSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.y2 )/ l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y2 = ((352 - newInfo.x1) - paddingValueH2) / l;
                } else {
                    currentSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.y1 - paddingValueH2) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y1 = ((352) - newInfo.x2) / l;

                    currentSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.y2 - paddingValueH2) / l;
                    currentSimplePoseResults[i].simplePoseBoxInfo.y2 = ((352) - newInfo.x1) / l;
                }
            }
            // The score test runs after the box is converted. A single box below 0.9 ends the
            // whole frame: the preview is cleared and the method returns, so later people are not
            // processed, setHasPersonLeg and internalSimplePose are skipped, and people already
            // written earlier in this loop stay in SimplePoseInfo.
            if (newInfo.score < 0.9f){
                mControlView.drawSimplePose(true);
                SimplePoseInfo.getInstance().setClearSimplePose(true);
                return;
            }
            currentSimplePoseResults[i].simplePoseBoxInfo.score = newInfo.score;
            currentSimplePoseResults[i].simplePoseBoxInfo.label = newInfo.label;
            SimplePoseInfo.getInstance().setSimplePoseBoxInfo(i,currentSimplePoseResults[i].simplePoseBoxInfo);
            // Keypoints use the same mapping as the box corners for each rotation, minus the
            // corner swap. Each converted point is stored together with its index and the array
            // length.
            for (int j = 0;j < simplePoseResult.simplePosePoints.length;j++){
                SimplePosePoint simplePosePoint = simplePoseResult.simplePosePoints[j];
                if (simplePosePoint == null) continue;
                if (currentSimplePoseResults[i].simplePosePoints[j] == null){
                    currentSimplePoseResults[i].simplePosePoints[j] = new SimplePosePoint();
                }
                if (degrees == 0){
                    currentSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.x - paddingValueH) / last2;
                    currentSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y / last2);
                }else if (degrees == 180) {
                    currentSimplePoseResults[i].simplePosePoints[j].x = ((352 - simplePosePoint.x) - paddingValueH) / last2;
                    currentSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) / last2);
                } else if (degrees == 270) {
                    if (s5 > height) {
                        paddingValueH2 = (352 - height * l) / 2;

                        currentSimplePoseResults[i].simplePosePoints[j].x = ((288 - simplePosePoint.y) / l);
                        currentSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.x - paddingValueH2) / l;
                    } else {
                        currentSimplePoseResults[i].simplePosePoints[j].x = ((288 - paddingValueH2) - simplePosePoint.y) / l;
                        currentSimplePoseResults[i].simplePosePoints[j].y = simplePosePoint.x / l;
                    }
                }else if (degrees == 90) {
                    if (s5 > height) {
                        paddingValueH2 = (352 - height * l) / 2;

                        currentSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y / l);
                        currentSimplePoseResults[i].simplePosePoints[j].y = ((352 - simplePosePoint.x) - paddingValueH2) / l;
                    } else {
                        currentSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y - paddingValueH2) / l;
                        currentSimplePoseResults[i].simplePosePoints[j].y = ((352) - simplePosePoint.x) / l;
                    }
                }
                // prob is copied unchanged; no threshold is applied to individual keypoints here.
                currentSimplePoseResults[i].simplePosePoints[j].prob = simplePosePoint.prob;

                SimplePoseInfo.getInstance().setSimplePosePoints(i,j,currentSimplePoseResults[i].simplePosePoints.length,currentSimplePoseResults[i].simplePosePoints[j]);
            }
            SimplePoseInfo.getInstance().test();
            // legs visible: hip (12), knee (14), ankle (16) ordered along the rotated vertical axis
            SimplePosePoint[] legPoints = currentSimplePoseResults[i].simplePosePoints;
            // The test needs more than 16 keypoints; with 16 or fewer, the flag is not set for
            // this person. The ordering axis follows degrees: y grows from 12 to 16 at 0, x grows
            // at 90, y shrinks at 180, and x shrinks at 270. A null entry at 12, 14 or 16 throws,
            // and the worker counts that as an error.
            if (legPoints.length > 16 && (degrees == 0 && legPoints[16].y > legPoints[14].y && legPoints[14].y > legPoints[12].y
                    || degrees == 90 && legPoints[16].x > legPoints[14].x && legPoints[14].x > legPoints[12].x
                    || degrees == 180 && legPoints[16].y < legPoints[14].y && legPoints[14].y < legPoints[12].y
                    || degrees == 270 && legPoints[12].x > legPoints[14].x && legPoints[14].x > legPoints[16].x)) {
                hasPerosnLeges = true;
            }
            // hasPerosnLeges is not reset per person, so once one person passes, setLegs also runs
            // for every later person in the same frame.
            if (hasPerosnLeges) {
                SimplePoseInfo.getInstance().setLegs(currentSimplePoseResults[i].simplePoseBoxInfo,
                        currentSimplePoseResults[i].simplePosePoints);
            }
        }
        // Reached only when every non-null person passed the score test. The false calls here are
        // the counterpart of the true calls on the clear paths.
        SimplePoseInfo.getInstance().setHasPersonLeg(hasPerosnLeges);
        mControlView.drawSimplePose(false);
        SimplePoseInfo.getInstance().setClearSimplePose(false);
        // Hands the results held by SimplePoseInfo, not currentSimplePoseResults, to
        // internalSimplePose. Its height and width are the normalising size, and type 0 makes the
        // body check and point grid ignore the video rotation.
        internalSimplePose(SimplePoseInfo.getInstance().getmSimplePoseResults(), SimplePoseInfo.getInstance().getHeight(), SimplePoseInfo.getInstance().getWidth(),degrees,0);
    }

    private SimplePoseResult[] videoSimplePoseResults;
    /**
     * Same scaling as formatSimplePoseNew, but the output goes into videoSimplePoseResults and
     * SimplePoseInfoVideo, and the keypoints are also turned by the recording rotation from
     * getVideoDegrees. Boxes follow only the camera degrees, while keypoints follow the pair of
     * camera degrees and video degrees. Nothing here touches mControlView.
     */
    private void formatSimplePoseVideo(SimplePoseResult[] simplePoseResults) {
        int width = NCNNThread.getInstance().getDefaultWidth();
        int height = NCNNThread.getInstance().getDefaultHeight();
        // 352 x 288 model input aspect ratio
        float sF = new BigDecimal(352f / 288f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float s5 = width * sF;
        float last2 = new BigDecimal((352f) / (height * sF)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float l;
        if (s5 >= height) {
            l = new BigDecimal((352f) / s5).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            l = new BigDecimal((352f) / height).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        int degrees = NCNNThread.getInstance().getCurrentDegrees();
        // videoDegrees selects which override below replaces each point's default mapping; a value
        // without a matching branch keeps the default.
        int videoDegrees = SimplePoseInfoVideo.getInstance().getVideoDegrees();

        // On an empty result only SimplePoseInfoVideo's clear flag is set; the preview side is
        // left to formatSimplePoseNew.
        if (simplePoseResults.length == 0){
            SimplePoseInfoVideo.getInstance().setClearSimplePose(true);
            return;
        }

        if (videoSimplePoseResults == null || videoSimplePoseResults.length != simplePoseResults.length){
            videoSimplePoseResults = new SimplePoseResult[simplePoseResults.length];
            for (int i = 0;i < simplePoseResults.length;i++){
                videoSimplePoseResults[i] = new SimplePoseResult(null,null);
            }
        }

        SimplePoseInfoVideo.getInstance().initSimplePoseResult(simplePoseResults.length);

        float paddingValueH = (352 - width * last2) / 2;
        float paddingValueH2 = (288 - width * l) / 2;
        SimplePoseInfoVideo.getInstance().clearPrePersonArea();
        boolean hasPerosnLeges = false;
        for (int i = 0;i < simplePoseResults.length;i++){
            SimplePoseResult simplePoseResult = simplePoseResults[i];
            if (simplePoseResult == null) continue;
            if (videoSimplePoseResults[i].simplePosePoints == null || videoSimplePoseResults[i].simplePosePoints.length != simplePoseResult.simplePosePoints.length){
                videoSimplePoseResults[i].simplePosePoints = new SimplePosePoint[simplePoseResult.simplePosePoints.length];
            }

            if (videoSimplePoseResults[i].simplePoseBoxInfo == null) {
                videoSimplePoseResults[i].simplePoseBoxInfo = new SimplePoseBoxInfo();
            }

            // Box conversion is identical to the preview's and does not depend on videoDegrees.
            SimplePoseBoxInfo newInfo = simplePoseResult.simplePoseBoxInfo;
            if (degrees == 0){
                videoSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.x1 - paddingValueH) / last2;
                videoSimplePoseResults[i].simplePoseBoxInfo.y1 = (newInfo.y1 / last2);
                videoSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.x2 - paddingValueH) / last2;
                videoSimplePoseResults[i].simplePoseBoxInfo.y2 = (newInfo.y2 / last2);
            } else if (degrees == 180) {
                videoSimplePoseResults[i].simplePoseBoxInfo.x1 = ((352 - newInfo.x2) - paddingValueH) / last2;
                videoSimplePoseResults[i].simplePoseBoxInfo.y1 = ((288 - newInfo.y2)) / last2;
                videoSimplePoseResults[i].simplePoseBoxInfo.x2 = ((352 - newInfo.x1) - paddingValueH) / last2;
                videoSimplePoseResults[i].simplePoseBoxInfo.y2 = ((288 - newInfo.y1)) / last2;
            } else if (degrees == 270) {
                if (s5 > height) {
                    paddingValueH2 = (352 - height * l) / 2;
                    videoSimplePoseResults[i].simplePoseBoxInfo.x1 = ((288 - newInfo.y2)) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y1 = (newInfo.x1 - paddingValueH2) / l;

                    videoSimplePoseResults[i].simplePoseBoxInfo.x2 = ((288 - newInfo.y1)) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y2 = (newInfo.x2 - paddingValueH2) / l;
                } else {
                    videoSimplePoseResults[i].simplePoseBoxInfo.x1 = ((288 - paddingValueH2) - newInfo.y2) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y1 = newInfo.x1 / l;

                    videoSimplePoseResults[i].simplePoseBoxInfo.x2 = ((288 - paddingValueH2) - newInfo.y1) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y2 = newInfo.x2 / l;
                }
            }else if (degrees == 90) {
                if (s5 > height) {
                    paddingValueH2 = (352 - height * l) / 2;
                    videoSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.y1) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y1 = ((352 - newInfo.x2) - paddingValueH2) / l;

                    videoSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.y2 )/ l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y2 = ((352 - newInfo.x1) - paddingValueH2) / l;
                } else {
                    videoSimplePoseResults[i].simplePoseBoxInfo.x1 = (newInfo.y1 - paddingValueH2) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y1 = ((352) - newInfo.x2) / l;

                    videoSimplePoseResults[i].simplePoseBoxInfo.x2 = (newInfo.y2 - paddingValueH2) / l;
                    videoSimplePoseResults[i].simplePoseBoxInfo.y2 = ((352) - newInfo.x1) / l;
                }
            }
            // As in the preview, one low-score box ends the frame for the video side, skipping
            // setHasPersonLeg, setClearSimplePose(false) and internalSimplePose.
            if (newInfo.score < 0.9f){
                SimplePoseInfoVideo.getInstance().setClearSimplePose(true);
                return;
            }
            videoSimplePoseResults[i].simplePoseBoxInfo.score = newInfo.score;
            videoSimplePoseResults[i].simplePoseBoxInfo.label = newInfo.label;
            SimplePoseInfoVideo.getInstance().setSimplePoseBoxInfo(i,videoSimplePoseResults[i].simplePoseBoxInfo);

            for (int j = 0;j < simplePoseResult.simplePosePoints.length;j++){
                SimplePosePoint simplePosePoint = simplePoseResult.simplePosePoints[j];
                if (simplePosePoint == null) continue;
                if (videoSimplePoseResults[i].simplePosePoints[j] == null){
                    videoSimplePoseResults[i].simplePosePoints[j] = new SimplePosePoint();
                }
                // Each degrees case first writes a default mapping and then overwrites it for the
                // listed video rotations. At degrees 0 the default equals the preview mapping, so
                // videoDegrees 0 gives the same points as formatSimplePoseNew. videoDegrees 270
                // and 90 swap the axes with one of them mirrored, and 180 mirrors both.
                if (degrees == 0){
                    videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.x - paddingValueH) / last2;
                    videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y / last2);
                    if (videoDegrees == 270){
                        videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y / last2);
                        videoSimplePoseResults[i].simplePosePoints[j].y = ((352 - simplePosePoint.x) - paddingValueH) / last2;
                    }
                    else if (videoDegrees == 180){
                        videoSimplePoseResults[i].simplePosePoints[j].x = ((352 - simplePosePoint.x) - paddingValueH) / last2;
                        videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) / last2);
                    }
                    else if (videoDegrees == 90){
                        videoSimplePoseResults[i].simplePosePoints[j].x = ((288 - simplePosePoint.y) / last2);
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.x - paddingValueH) / last2;
                    }
                }else if (degrees == 180) {
                    // At degrees 180 the default is the unmirrored degrees-0 formula, and
                    // videoDegrees 0 applies the full mirror. videoDegrees 270 here produces the
                    // degrees-0 videoDegrees-90 mapping, and videoDegrees 90 produces the
                    // degrees-0 videoDegrees-270 one.
                    videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.x - paddingValueH) / last2;
                    videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y / last2);
                    if (videoDegrees == 270){
                        videoSimplePoseResults[i].simplePosePoints[j].x = ((288 - simplePosePoint.y) / last2);
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.x- paddingValueH) / last2;
                    }
                    else if (videoDegrees == 0){
                        videoSimplePoseResults[i].simplePosePoints[j].x = ((352 - simplePosePoint.x) - paddingValueH) / last2;
                        videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) / last2);
                    }
                    else if (videoDegrees == 90){
                        videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y / last2);
                        videoSimplePoseResults[i].simplePosePoints[j].y = ((352 - simplePosePoint.x) - paddingValueH) / last2;
                    }
                } else if (degrees == 270) {
                    // At 270 the default keeps the model axes unswapped, using l and
                    // paddingValueH2. videoDegrees 0 reproduces the preview's 270 mapping, 180
                    // applies the opposite axis swap, and 90 mirrors both axes without swapping.
                    if (s5 > height) {
                        paddingValueH2 = (352 - height * l) / 2;
                        videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.x- paddingValueH2) / l;
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y / l);
                        if (videoDegrees == 0){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((288 - simplePosePoint.y) / l);
                            videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.x- paddingValueH2) / l;
                        }
                        else if (videoDegrees == 180){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((352 - simplePosePoint.x) - paddingValueH2) / l;
                        }
                        else if (videoDegrees == 90){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((352 - simplePosePoint.x) - paddingValueH2) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) / l);
                        }
                    } else {
                        videoSimplePoseResults[i].simplePosePoints[j].x = simplePosePoint.x / l;
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y - paddingValueH2) / l;
                        if (videoDegrees == 0){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((288 - paddingValueH2) - simplePosePoint.y) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = simplePosePoint.x / l;
                        }else if (videoDegrees == 180){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y - paddingValueH2) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((352) - simplePosePoint.x) / l;
                        }
                        else if (videoDegrees == 90){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((352) - simplePosePoint.x) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) - paddingValueH2) / l;
                        }
                    }
                }else if (degrees == 90) {
                    // At 90, videoDegrees 0 reproduces the preview's 90 mapping, 270 mirrors both
                    // unswapped axes, and 180 applies the opposite axis swap.
                    if (s5 > height) {
                        paddingValueH2 = (352 - height * l) / 2;
                        videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.x- paddingValueH2) / l;
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y / l);
                        if (videoDegrees == 270){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((352 - simplePosePoint.x) - paddingValueH2) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) / l);
                        }
                        else if (videoDegrees == 0){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y / l);
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((352 - simplePosePoint.x) - paddingValueH2) / l;
                        }
                        else if (videoDegrees == 180){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (288 - simplePosePoint.y) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.x- paddingValueH2) / l ;
                        }
                    } else {
                        videoSimplePoseResults[i].simplePosePoints[j].x = simplePosePoint.x / l;
                        videoSimplePoseResults[i].simplePosePoints[j].y = (simplePosePoint.y - paddingValueH2) / l;
                        if (videoDegrees == 270){
                            videoSimplePoseResults[i].simplePosePoints[j].x = ((352) - simplePosePoint.x) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((288 - simplePosePoint.y) - paddingValueH2) / l;
                        }else if (videoDegrees == 0){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (simplePosePoint.y - paddingValueH2) / l;
                            videoSimplePoseResults[i].simplePosePoints[j].y = ((352) - simplePosePoint.x) / l;
                        }
                        else if (videoDegrees == 180){
                            videoSimplePoseResults[i].simplePosePoints[j].x = (((288 - simplePosePoint.y) - paddingValueH2) / l);
                            videoSimplePoseResults[i].simplePosePoints[j].y = simplePosePoint.x / l;
                        }
                    }

                }
                videoSimplePoseResults[i].simplePosePoints[j].prob = simplePosePoint.prob;

                // Points reach SimplePoseInfoVideo one at a time, with the array length, as in the
                // preview.
                SimplePoseInfoVideo.getInstance().setSimplePosePoints(i,j,videoSimplePoseResults[i].simplePosePoints.length,videoSimplePoseResults[i].simplePosePoints[j]);
            }
            SimplePoseInfoVideo.getInstance().test();

            // legs visible: hip (12), knee (14), ankle (16) ordered along the rotated vertical axis
            SimplePosePoint[] legPoints = videoSimplePoseResults[i].simplePosePoints;
            // The leg order test depends on both rotations. For any pair, the test used is the
            // preview's test for the angle (degrees − videoDegrees) mod 360. For example,
            // videoDegrees 270 with degrees 0 gives 90, so x must grow from 12 to 16.
            if (legPoints.length > 16) {
                if (videoDegrees == 270) {
                    if (degrees == 270 && legPoints[16].y > legPoints[14].y && legPoints[14].y > legPoints[12].y
                            || degrees == 180 && legPoints[16].x < legPoints[14].x && legPoints[14].x < legPoints[12].x
                            || degrees == 90 && legPoints[16].y < legPoints[14].y && legPoints[14].y < legPoints[12].y
                            || degrees == 0 && legPoints[16].x > legPoints[14].x && legPoints[14].x > legPoints[12].x) {
                        hasPerosnLeges = true;
                    }
                }else if (videoDegrees == 180){
                    if (degrees == 180 && legPoints[16].y > legPoints[14].y && legPoints[14].y > legPoints[12].y
                            || degrees == 270 && legPoints[16].x > legPoints[14].x && legPoints[14].x > legPoints[12].x
                            || degrees == 0 && legPoints[16].y < legPoints[14].y && legPoints[14].y < legPoints[12].y
                            || degrees == 90 && legPoints[12].x > legPoints[14].x && legPoints[14].x > legPoints[16].x) {
                        hasPerosnLeges = true;
                    }
                }else if (videoDegrees == 90){
                    if (degrees == 90 && legPoints[16].y > legPoints[14].y && legPoints[14].y > legPoints[12].y
                            || degrees == 0 && legPoints[16].x < legPoints[14].x && legPoints[14].x < legPoints[12].x
                            || degrees == 270 && legPoints[16].y < legPoints[14].y && legPoints[14].y < legPoints[12].y
                            || degrees == 180 && legPoints[16].x > legPoints[14].x && legPoints[14].x > legPoints[12].x) {
                        hasPerosnLeges = true;
                    }
                }else if (videoDegrees == 0) {
                    if (degrees == 0 && legPoints[16].y > legPoints[14].y && legPoints[14].y > legPoints[12].y
                            || degrees == 90 && legPoints[16].x > legPoints[14].x && legPoints[14].x > legPoints[12].x
                            || degrees == 180 && legPoints[16].y < legPoints[14].y && legPoints[14].y < legPoints[12].y
                            || degrees == 270 && legPoints[12].x > legPoints[14].x && legPoints[14].x > legPoints[16].x) {
                        hasPerosnLeges = true;
                    }
                }
            }
            if (hasPerosnLeges) {
                SimplePoseInfoVideo.getInstance().setLegs(videoSimplePoseResults[i].simplePoseBoxInfo,
                        videoSimplePoseResults[i].simplePosePoints);
            }
        }
        // Reached only when every non-null person passed the score test.
        SimplePoseInfoVideo.getInstance().setHasPersonLeg(hasPerosnLeges);
        SimplePoseInfoVideo.getInstance().setClearSimplePose(false);
        // For video rotations 0 and 180, the info's height and width go to internalSimplePose in
        // that order; for 90 and 270 they are passed swapped, so normalisation uses the rotated
        // size. Type 2 is passed through to LandmarkEngineWaist and makes hasSimplePosePoints and
        // getPointFs use videoDegrees.
        if (videoDegrees == 0 || videoDegrees == 180) {
            internalSimplePose(SimplePoseInfoVideo.getInstance().getmSimplePoseResults(), SimplePoseInfoVideo.getInstance().getHeight(), SimplePoseInfoVideo.getInstance().getWidth(),degrees,2);
        }else {
            internalSimplePose(SimplePoseInfoVideo.getInstance().getmSimplePoseResults(), SimplePoseInfoVideo.getInstance().getWidth(), SimplePoseInfoVideo.getInstance().getHeight(),degrees,2);
        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to a timestamp-named file under ATOM2/test on
     * external storage. Errors are printed and swallowed. If the test directory does not exist,
     * createNewFile throws and the FileOutputStream constructor then throws FileNotFoundException,
     * so nothing is written.
     */
    private void saveBitmap(Bitmap bitmap) {
        File file = new File(Environment.getExternalStorageDirectory() + "/ATOM2/test/" + System.currentTimeMillis() + "_test.jpg");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each accepted person into a 16-vertex mesh in LandmarkEngineWaist slots 0 to count − 1
     * for the given type, then sets the object count. The method is synchronized on the helper,
     * which the worker already holds, so the call re-enters the monitor. A null person entry
     * throws, and the catch then skips setObjectSize, so the engine keeps the previous count for
     * this frame.
     */
    private synchronized void internalSimplePose(SimplePoseResult[] simplePoseResults, int height, int width,int orient,int type) {
        try {
            // A null or empty array publishes a count of zero for the type.
            if (null == simplePoseResults || simplePoseResults.length == 0) {
                Log.e(TAG, "internalTrackFace: simplePoseResults = " + simplePoseResults);

                LandmarkEngineWaist.getInstance().setObjectSize(0,type);
                return;
            }

            int count = 0;
            for (int i = 0;i < simplePoseResults.length;i++){
                SimplePoseResult simplePoseResult = simplePoseResults[i];
                // A person with fewer than 17 keypoints, or one failing the body check, is skipped
                // without using a slot, so accepted people fill consecutive slots.
                if (null == simplePoseResult.simplePosePoints || simplePoseResult.simplePosePoints.length < 17) {
                    Log.w(TAG, "internalSimplePose: simplePoseResult.simplePosePoints = " + simplePoseResult.simplePosePoints);
                    continue;
                }
                if (!hasSimplePosePoints(simplePoseResult.simplePosePoints,orient,type)){
                    Log.w(TAG, "internalSimplePose: hasSimplePosePoints ------ ");
                    continue;
                }

                // Each person that passed takes the next free slot, so count below covers them.
                OneFace oneFace = LandmarkEngineWaist.getInstance().getOneFace(count,type);
                oneFace.pitch = 0;
                oneFace.yaw = 0;
                oneFace.confidence = 1;

                if (oneFace.vertexPoints == null || oneFace.vertexPoints.length != 16) {
                    oneFace.vertexPoints = new float[32];
                }

                PointF[] distancePointFs = getPointFs(simplePoseResult.simplePosePoints,orient,type);
                for (int index = 0; index < distancePointFs.length; index++) {

                    // Converts to the −1..1 range with y flipped: x / width × 2 − 1 and −(y /
                    // height × 2 − 1). Example with width 720 and height 1280: a point at (540,
                    // 320) becomes (0.5, 0.5). getPointFs returns 12 points, which fill entries 0
                    // to 23.
                    float[] points = new float[]{distancePointFs[index].x / width * 2 - 1, -(distancePointFs[index].y / height * 2 - 1)};

                    oneFace.vertexPoints[index * 2] = points[0];
                    oneFace.vertexPoints[index * 2 + 1] = points[1];
                }
                // Entries 24 to 31 hold four fixed corner vertices, (−1,−1), (1,−1), (−1,1) and
                // (1,1), making 16 vertices in all; they are rewritten every frame.
                oneFace.vertexPoints[24] = -1;
                oneFace.vertexPoints[25] = -1;

                oneFace.vertexPoints[26] = 1;
                oneFace.vertexPoints[27] = -1;

                oneFace.vertexPoints[28] = -1;
                oneFace.vertexPoints[29] = 1;

                oneFace.vertexPoints[30] = 1;
                oneFace.vertexPoints[31] = 1;

                // putOneFace gets the same slot index as getOneFace, and count advances only for
                // people written here.
                LandmarkEngineWaist.getInstance().putOneFace(count, oneFace,type);

                count++;
            }
            // Set after the loop, so zero is published when nobody passes.
            LandmarkEngineWaist.getInstance().setObjectSize(count,type);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body check on keypoints 5, 6, 11 and 12. With videoDegrees 0 and orient 0, it requires 12
     * and 11 to have greater y than 6 and 5, 12 to have greater x than 11, and 6 greater x than 5.
     * Each other orientation turns this test by a quarter turn, and the rule applied is chosen by
     * (orient − videoDegrees) mod 360; at videoDegrees 90, orient 90 uses the upright rule and
     * orient 0 the 270 rule. Arrays of 16 or fewer points, and orient values without a match,
     * return false.
     */
    private boolean hasSimplePosePoints(SimplePosePoint[] simplePosePoints, int orient,int type) {
        int videoDegrees = SimplePoseInfoVideo.getInstance().getVideoDegrees();
        // Type 0 is the preview path, so the video rotation is ignored for it.
        if (type == 0){
            videoDegrees = 0;
        }
        if (simplePosePoints.length > 16) {
            if (videoDegrees == 0) {
                if (orient == 0 && simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y &&
                        simplePosePoints[12].x > simplePosePoints[11].x && simplePosePoints[6].x > simplePosePoints[5].x) {
                    return true;
                }
                if (orient == 90  && simplePosePoints[12].x > simplePosePoints[6].x && simplePosePoints[11].x > simplePosePoints[5].x &&
                        simplePosePoints[12].y < simplePosePoints[11].y && simplePosePoints[6].y < simplePosePoints[5].y){
                    return true;
                }
                if (orient == 180  && simplePosePoints[12].y < simplePosePoints[6].y && simplePosePoints[11].y < simplePosePoints[5].y &&
                        simplePosePoints[12].x < simplePosePoints[11].x && simplePosePoints[6].x < simplePosePoints[5].x){
                    return true;
                }
                if (orient == 270  && simplePosePoints[12].x < simplePosePoints[6].x && simplePosePoints[11].x < simplePosePoints[5].x &&
                        simplePosePoints[12].y > simplePosePoints[11].y && simplePosePoints[6].y > simplePosePoints[5].y) {
                    return true;
                }
            }
            else if (videoDegrees == 90){
                if (orient == 90 && simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y &&
                        simplePosePoints[12].x > simplePosePoints[11].x && simplePosePoints[6].x > simplePosePoints[5].x) {
                    return true;
                }
                if (orient == 180  && simplePosePoints[12].x > simplePosePoints[6].x && simplePosePoints[11].x > simplePosePoints[5].x &&
                        simplePosePoints[12].y < simplePosePoints[11].y && simplePosePoints[6].y < simplePosePoints[5].y){
                    return true;
                }
                if (orient == 270  && simplePosePoints[12].y < simplePosePoints[6].y && simplePosePoints[11].y < simplePosePoints[5].y &&
                        simplePosePoints[12].x < simplePosePoints[11].x && simplePosePoints[6].x < simplePosePoints[5].x){
                    return true;
                }
                if (orient == 0  && simplePosePoints[12].x < simplePosePoints[6].x && simplePosePoints[11].x < simplePosePoints[5].x &&
                        simplePosePoints[12].y > simplePosePoints[11].y && simplePosePoints[6].y > simplePosePoints[5].y) {
                    return true;
                }
            }
            else if (videoDegrees == 180){
                if (orient == 180 && simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y &&
                        simplePosePoints[12].x > simplePosePoints[11].x && simplePosePoints[6].x > simplePosePoints[5].x) {
                    return true;
                }
                if (orient == 270  && simplePosePoints[12].x > simplePosePoints[6].x && simplePosePoints[11].x > simplePosePoints[5].x &&
                        simplePosePoints[12].y < simplePosePoints[11].y && simplePosePoints[6].y < simplePosePoints[5].y){
                    return true;
                }
                if (orient == 0  && simplePosePoints[12].y < simplePosePoints[6].y && simplePosePoints[11].y < simplePosePoints[5].y &&
                        simplePosePoints[12].x < simplePosePoints[11].x && simplePosePoints[6].x < simplePosePoints[5].x){
                    return true;
                }
                if (orient == 90  && simplePosePoints[12].x < simplePosePoints[6].x && simplePosePoints[11].x < simplePosePoints[5].x &&
                        simplePosePoints[12].y > simplePosePoints[11].y && simplePosePoints[6].y > simplePosePoints[5].y) {
                    return true;
                }
            }
            else if (videoDegrees == 270){
                if (orient == 270 && simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y &&
                        simplePosePoints[12].x > simplePosePoints[11].x && simplePosePoints[6].x > simplePosePoints[5].x) {
                    return true;
                }
                if (orient == 0  && simplePosePoints[12].x > simplePosePoints[6].x && simplePosePoints[11].x > simplePosePoints[5].x &&
                        simplePosePoints[12].y < simplePosePoints[11].y && simplePosePoints[6].y < simplePosePoints[5].y){
                    return true;
                }
                if (orient == 90  && simplePosePoints[12].y < simplePosePoints[6].y && simplePosePoints[11].y < simplePosePoints[5].y &&
                        simplePosePoints[12].x < simplePosePoints[11].x && simplePosePoints[6].x < simplePosePoints[5].x){
                    return true;
                }
                if (orient == 180  && simplePosePoints[12].x < simplePosePoints[6].x && simplePosePoints[11].x < simplePosePoints[5].x &&
                        simplePosePoints[12].y > simplePosePoints[11].y && simplePosePoints[6].y > simplePosePoints[5].y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a grid of 12 points from keypoints 11, 12, 5 and 6, which sit at slots 0, 2, 9 and
     * 11. The two inner rows lie one third and two thirds of the way from the 11/12 row toward the
     * 5/6 row. The middle column takes the midpoint between the 11 and 12 sides, or between 5 and
     * 6 on the last row. Whether rows spread along y or x depends on orient together with
     * videoDegrees, and type 0 treats videoDegrees as 0.
     */
    private PointF[] getPointFs(SimplePosePoint[] simplePosePoint,int orient,int type) {

        // Allocated once and reused, so callers get the same array every time.
        if (resultPointFs == null) {
            resultPointFs = new PointF[12];

            for (int index = 0; index < resultPointFs.length; index++) {
                resultPointFs[index] = new PointF();
            }
        }
        int videoDegrees = SimplePoseInfoVideo.getInstance().getVideoDegrees();
        if (type == 0){
            videoDegrees = 0;
        }
        // These four slots are set for every orientation. The eight derived slots are set only
        // when orient is 0, 90, 180 or 270, and otherwise keep their previous values.
        resultPointFs[0].set(simplePosePoint[11].x,simplePosePoint[11].y);
        resultPointFs[2].set(simplePosePoint[12].x,simplePosePoint[12].y);
        resultPointFs[9].set(simplePosePoint[5].x,simplePosePoint[5].y);
        resultPointFs[11].set(simplePosePoint[6].x,simplePosePoint[6].y);
        if (videoDegrees == 0 || videoDegrees == 180) {
            if (orient == 0) {
                // Example for orient 0 with 11 at (100, 300), 12 at (200, 300) and 5 at y 120:
                // slot 1 is (150, 300), slot 3 is (100, 240) and slot 6 is (100, 180), the
                // one-third and two-thirds points on the line from 11 to 5. The orient 180
                // formulas are the same expressions rearranged and give the same values.
                resultPointFs[1].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[12].y);
                resultPointFs[3].set(simplePosePoint[11].x, simplePosePoint[11].y - (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[4].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[11].y - (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[5].set(simplePosePoint[12].x, simplePosePoint[12].y - (simplePosePoint[12].y - simplePosePoint[6].y) / 3);
                resultPointFs[6].set(simplePosePoint[11].x, simplePosePoint[5].y + (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[7].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[5].y + (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[8].set(simplePosePoint[12].x, simplePosePoint[6].y + (simplePosePoint[12].y - simplePosePoint[6].y) / 3);
                resultPointFs[10].set((simplePosePoint[5].x + simplePosePoint[6].x) / 2, simplePosePoint[5].y);
            } else if (orient == 180) {
                resultPointFs[1].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[12].y);
                resultPointFs[3].set(simplePosePoint[11].x, simplePosePoint[11].y + (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[4].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[11].y + (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[5].set(simplePosePoint[12].x, simplePosePoint[12].y + (simplePosePoint[6].y - simplePosePoint[12].y) / 3);
                resultPointFs[6].set(simplePosePoint[11].x, simplePosePoint[5].y - (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[7].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[5].y - (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[8].set(simplePosePoint[12].x, simplePosePoint[6].y - (simplePosePoint[6].y - simplePosePoint[12].y) / 3);
                resultPointFs[10].set((simplePosePoint[5].x + simplePosePoint[6].x) / 2, simplePosePoint[5].y);
            } else if (orient == 90) {
                // For orient 90 and 270 the rows spread along x instead. Slot 3 lies one third of
                // the way from 11 toward 5 in x and keeps 11's y, and slot 1 keeps 11's x with y
                // at the midpoint of 11 and 12.
                resultPointFs[1].set(simplePosePoint[11].x, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[3].set(simplePosePoint[11].x - (simplePosePoint[11].x - simplePosePoint[5].x) / 3, simplePosePoint[11].y);
                resultPointFs[4].set(simplePosePoint[11].x - (simplePosePoint[11].x - simplePosePoint[5].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[5].set(simplePosePoint[12].x - (simplePosePoint[12].x - simplePosePoint[6].x) / 3, simplePosePoint[12].y);
                resultPointFs[6].set(simplePosePoint[5].x + (simplePosePoint[11].x - simplePosePoint[5].x) / 3, simplePosePoint[5].y);
                resultPointFs[7].set(simplePosePoint[5].x + (simplePosePoint[11].x - simplePosePoint[5].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[8].set(simplePosePoint[6].x + (simplePosePoint[12].x - simplePosePoint[6].x) / 3, simplePosePoint[6].y);
                resultPointFs[10].set(simplePosePoint[5].x, (simplePosePoint[5].y + simplePosePoint[6].y) / 2);
            } else if (orient == 270) {
                resultPointFs[1].set(simplePosePoint[11].x, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[3].set(simplePosePoint[11].x + (simplePosePoint[5].x - simplePosePoint[11].x) / 3, simplePosePoint[11].y);
                resultPointFs[4].set(simplePosePoint[11].x + (simplePosePoint[5].x - simplePosePoint[11].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[5].set(simplePosePoint[12].x + (simplePosePoint[6].x - simplePosePoint[12].x) / 3, simplePosePoint[12].y);
                resultPointFs[6].set(simplePosePoint[5].x - (simplePosePoint[5].x - simplePosePoint[11].x) / 3, simplePosePoint[5].y);
                resultPointFs[7].set(simplePosePoint[5].x - (simplePosePoint[5].x - simplePosePoint[11].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[8].set(simplePosePoint[6].x - (simplePosePoint[6].x - simplePosePoint[12].x) / 3, simplePosePoint[6].y);
                resultPointFs[10].set(simplePosePoint[5].x, (simplePosePoint[5].y + simplePosePoint[6].y) / 2);
            }
        }else if (videoDegrees == 90 || videoDegrees == 270){
            // With the video rotated by 90 or 270 the axis choice is exchanged: orient 90 and 270
            // spread rows along y, and orient 0 and 180 along x, using the same formulas as above.
            if (orient == 90) {
                resultPointFs[1].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[12].y);
                resultPointFs[3].set(simplePosePoint[11].x, simplePosePoint[11].y - (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[4].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[11].y - (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[5].set(simplePosePoint[12].x, simplePosePoint[12].y - (simplePosePoint[12].y - simplePosePoint[6].y) / 3);
                resultPointFs[6].set(simplePosePoint[11].x, simplePosePoint[5].y + (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[7].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[5].y + (simplePosePoint[11].y - simplePosePoint[5].y) / 3);
                resultPointFs[8].set(simplePosePoint[12].x, simplePosePoint[6].y + (simplePosePoint[12].y - simplePosePoint[6].y) / 3);
                resultPointFs[10].set((simplePosePoint[5].x + simplePosePoint[6].x) / 2, simplePosePoint[5].y);
            } else if (orient == 270) {
                resultPointFs[1].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[12].y);
                resultPointFs[3].set(simplePosePoint[11].x, simplePosePoint[11].y + (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[4].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[11].y + (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[5].set(simplePosePoint[12].x, simplePosePoint[12].y + (simplePosePoint[6].y - simplePosePoint[12].y) / 3);
                resultPointFs[6].set(simplePosePoint[11].x, simplePosePoint[5].y - (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[7].set((simplePosePoint[11].x + simplePosePoint[12].x) / 2, simplePosePoint[5].y - (simplePosePoint[5].y - simplePosePoint[11].y) / 3);
                resultPointFs[8].set(simplePosePoint[12].x, simplePosePoint[6].y - (simplePosePoint[6].y - simplePosePoint[12].y) / 3);
                resultPointFs[10].set((simplePosePoint[5].x + simplePosePoint[6].x) / 2, simplePosePoint[5].y);
            } else if (orient == 180) {
                resultPointFs[1].set(simplePosePoint[11].x, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[3].set(simplePosePoint[11].x - (simplePosePoint[11].x - simplePosePoint[5].x) / 3, simplePosePoint[11].y);
                resultPointFs[4].set(simplePosePoint[11].x - (simplePosePoint[11].x - simplePosePoint[5].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[5].set(simplePosePoint[12].x - (simplePosePoint[12].x - simplePosePoint[6].x) / 3, simplePosePoint[12].y);
                resultPointFs[6].set(simplePosePoint[5].x + (simplePosePoint[11].x - simplePosePoint[5].x) / 3, simplePosePoint[5].y);
                resultPointFs[7].set(simplePosePoint[5].x + (simplePosePoint[11].x - simplePosePoint[5].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[8].set(simplePosePoint[6].x + (simplePosePoint[12].x - simplePosePoint[6].x) / 3, simplePosePoint[6].y);
                resultPointFs[10].set(simplePosePoint[5].x, (simplePosePoint[5].y + simplePosePoint[6].y) / 2);
            } else if (orient == 0) {
                resultPointFs[1].set(simplePosePoint[11].x, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[3].set(simplePosePoint[11].x + (simplePosePoint[5].x - simplePosePoint[11].x) / 3, simplePosePoint[11].y);
                resultPointFs[4].set(simplePosePoint[11].x + (simplePosePoint[5].x - simplePosePoint[11].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[5].set(simplePosePoint[12].x + (simplePosePoint[6].x - simplePosePoint[12].x) / 3, simplePosePoint[12].y);
                resultPointFs[6].set(simplePosePoint[5].x - (simplePosePoint[5].x - simplePosePoint[11].x) / 3, simplePosePoint[5].y);
                resultPointFs[7].set(simplePosePoint[5].x - (simplePosePoint[5].x - simplePosePoint[11].x) / 3, (simplePosePoint[11].y + simplePosePoint[12].y) / 2);
                resultPointFs[8].set(simplePosePoint[6].x - (simplePosePoint[6].x - simplePosePoint[12].x) / 3, simplePosePoint[6].y);
                resultPointFs[10].set(simplePosePoint[5].x, (simplePosePoint[5].y + simplePosePoint[6].y) / 2);
            }
        }

        return resultPointFs;
    }

    /**
     * Receives frames from NCNNThread while registered and moves them through the status machine.
     * The first frame in DEFAULT loads the model, frames in START are queued for the worker, and
     * frames in FAIL only clear the object rect. It also holds the frame size the worker passes to
     * simplePoseUpdate.
     */
    private class SimplePoseListener implements NCNNThread.OnSimplePoseListener {
        private Bitmap destBitmap;
        private int bitmapWidth;
        private int bitmapHeight;

        private RectF srcRect;
        private Rect2D destRect2D = new Rect2D();

        @Override
        public void onPixelReader(IntBuffer buffer, int width, int height) {

            // A frame arriving after tracking stopped marks the status FAIL without posting a
            // message, so createSimplePoseDetection has to reset it before frames are accepted
            // again.
            if (!isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }
            // A null buffer is treated as fatal: status FAIL and a failure message with arg1 1.
            if (buffer == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);
                status = TRACK_STATUS_FAIL;
                simplePoseHandler.obtainMessage(MSG_Fail_GESTURES, 1, 0).sendToTarget();
                return;
            }

            buffer.position(0);
            // The stored size is refreshed only when no destBitmap exists or when both width and
            // height differ from the stored ones; a frame that differs in only one dimension keeps
            // the old size.
            if (destBitmap == null || (width != bitmapWidth && height != bitmapHeight)) {
                bitmapWidth = width;
                bitmapHeight = height;
            }

            switch (status) {
                // First frame after arming: the error count is reset and the model is loaded from
                // the app's assets; this frame itself is not queued.
                case TRACK_STATUS_DEFAULT:
                    trackErrorCount = 0;
                    AssetManager assetManager = BrilevexApp.getContext().getAssets();

                    simplePoseCnnHandler = CNNUtils.simplePoseInit(assetManager);
                    Log.d(TAG, "onPixelReader: gesturesCnnHandler = " + simplePoseCnnHandler);

                    // A handle above -1 moves the status to START and starts the worker. A failed
                    // init, or a null queue, ends in FAIL with a failure message carrying arg1 0.
                    if (simplePoseCnnHandler > -1 && gesturesVectors != null) {
                        status = TRACK_STATUS_START;
                        startSimplePoseDetection();
                    } else {
                        Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + isTracking);
                        status = TRACK_STATUS_FAIL;
                        simplePoseHandler.obtainMessage(MSG_Fail_GESTURES, 0, 0).sendToTarget();
                    }
                    break;
                case TRACK_STATUS_START:
                    // Queue writes take the helper's monitor, the same one the worker holds for
                    // each pass, so this call waits while a frame is being processed.
                    synchronized (SimplePoseHelper.this) {
                        buffer.position(0);
                        // When more than 25 frames are queued, the newest entry is replaced
                        // instead of adding one: at size 26, index 25 is overwritten, so older
                        // frames keep their place and the queue never grows past 26.
                        if (gesturesVectors.size() > 25) {
                           gesturesVectors.set(gesturesVectors.size() - 1, buffer.array());
                        } else {
                           gesturesVectors.add(buffer.array());
                        }
                    }
                    break;
                // FAIL frames are not queued; frames are accepted again only after
                // createSimplePoseDetection resets the status.
                case TRACK_STATUS_FAIL:
                    mControlView.clearObjectRect();
                    break;
            }
        }

        /**
         * Called before each registration; clearing destBitmap makes the next frame set the stored
         * size.
         */
        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }

        /**
         * Recycles the bitmap only if one is held and not yet recycled; destroy calls this.
         */
        public void clearListener() {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
                destBitmap = null;
            }
        }
    }

    /**
     * Static, holding the helper through a weak reference, so queued messages do not keep the
     * helper reachable; once the helper is collected, messages are dropped.
     */
    public static class SimplePoseHandler extends Handler {
        private WeakReference<SimplePoseHelper> simplePoseHelperWeakReference;

        public SimplePoseHandler(SimplePoseHelper simplePoseHelper) {
            simplePoseHelperWeakReference = new WeakReference<>(simplePoseHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            SimplePoseHelper simplePoseHelper = simplePoseHelperWeakReference.get();
            if (simplePoseHelper == null) {
                return;
            }

            int what = msg.what;
            Object obj = msg.obj;

            switch (what) {
                // obj must be an Integer when present; -1 is reported when it is absent.
                case MSG_GESTURES_FRAME:
                    int startCode = -1;
                    if (obj != null) {
                        startCode = (int) obj;
                    }
                    if (simplePoseHelper.onHelperListener != null) {
                        simplePoseHelper.onHelperListener.onGestureListener(false, startCode);
                    }
                    break;
                // Failure cleanup on the handler's thread. Stopping tracking would make a running
                // worker release the handle, but the handle is also released here under the
                // helper's monitor, so the worker's check and this release cannot interleave;
                // whichever runs first writes -1, and the other skips.
                case MSG_Fail_GESTURES:
                    if (simplePoseHelper.mControlView != null) {
                        simplePoseHelper.stopSimplePoseDetection();
                        simplePoseHelper.mControlView.clearObjectRect();
                        simplePoseHelper.gesturesVectors.clear();

                        synchronized (simplePoseHelper) {
                            if (simplePoseHelper.simplePoseCnnHandler > -1L) {
                                CNNUtils.simplePoseRelease(simplePoseHelper.simplePoseCnnHandler);
                                simplePoseHelper.simplePoseCnnHandler = -1L;
                            }
                        }

                        simplePoseHelper.mControlView.drawSimplePose(true);
                        SimplePoseInfo.getInstance().setClearSimplePose(true);
                        simplePoseHelper.isTracking = false;
                    }

                    // The listener is notified with true and -1. stopSimplePoseDetection runs
                    // again here and repeats only the overlay clear when the block above has
                    // already run.
                    if (simplePoseHelper.onHelperListener != null) {
                        simplePoseHelper.stopSimplePoseDetection();
                        simplePoseHelper.onHelperListener.onGestureListener(true, -1);
                    }
                    break;
                // Releases the native handle if one is held and marks it as none.
                case MSG_RELEASE:
                    if (simplePoseHelper.simplePoseCnnHandler > -1L) {
                        CNNUtils.simplePoseRelease(simplePoseHelper.simplePoseCnnHandler);
                        simplePoseHelper.simplePoseCnnHandler = -1L;
                    }
                    break;
            }
        }

    }
}
