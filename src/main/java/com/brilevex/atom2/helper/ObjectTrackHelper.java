/*
 * Runs single-object tracking over camera frames and keeps the selection rectangle on screen in
 * step with it. A user selection from the ControlView starts a fresh frame listener on NCNNThread.
 * Its first frame maps the selection into the 352x288 tracker frame and opens a native tracker
 * handle. Later frames are queued as int arrays and drained by a TrackThread, which updates the
 * tracker, maps each result back to preview coordinates and redraws the rectangle. A Handler
 * carries track results and failures to its own thread, where the native handle is released and
 * listeners are notified. A status field (default, start, fail), the isTracking flag and the
 * helper's own monitor coordinate these threads.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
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
import com.brilevex.common.utils.CNNUtils;
import com.brilevex.common.utils.NDKLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

/**
 * Three threads share this state: the NCNNThread frame callback, the TrackThread, and the thread
 * whose looper the Handler was bound to when the helper was built. The frame queue and the release
 * of cnnHandle are guarded by the helper instance's monitor.
 */
public class ObjectTrackHelper {

    private static final String TAG = "ObjectTrackHelper";
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;

    private static final int MSG_OBJECT_TRACK = 1;

    private static final int MSG_Fail_OBJECT = 0;

    // Width of the tracker input frame (352x288)
    private static final float LIMIT = 352.0F;
    /**
     * Always rounded to three decimals, giving 1.222, before it enters any ratio below.
     */
    private static final float RATIO = 1.2222222F;

    private TrackThread mTrackThread;
    /**
     * Cleared by stopTracker or setTracking(false); the TrackThread then releases the native
     * handle and exits, and the frame callback marks the status as failed.
     */
    private boolean isTracking;
    private boolean isDetectFace = false;


    public static final float SCALE_P = 0.08F;
    private Vector<Bitmap> frameQueue;
    private NDKLoader ndkLoader;
    /**
     * While true and tracking, queued frames are discarded and new frames are ignored, so the
     * tracker never sees frames taken during a drag.
     */
    private boolean isObjectTouchMove;
    private boolean prepareFaceTracking;
    private boolean prepareTracking;

    private ObjectTrackHandler objectTrackHandler;
    private OnObjectTrackListener onTrackListener;

    private Rect myRect;
    long time = 0;

    private ObjectTrackListener objectTrackListener;
    private RectF compelTrackRectF;
    private OnHelperListener onHelperListener;
    private Rect2D result;
    /**
     * -1 means no native tracker is open. It is set by trackerinit and reset to -1 after
     * trackerrelease, either by the TrackThread on exit or by the failure handler.
     */
    private long cnnHandle = -1L;

    private static final int TRACK_STATUS_DEFAULT = 0;
    private static final int TRACK_STATUS_START = 1;
    private static final int TRACK_STATUS_FAIL = 2;
    /**
     * Drives the frame callback: DEFAULT opens the tracker on the next frame, START queues frames,
     * and FAIL only clears the drawn rectangle.
     */
    private int status = TRACK_STATUS_DEFAULT;

    /**
     * Pixel arrays waiting for the TrackThread. The frame callback adds to them and the thread
     * removes the oldest, both while holding the helper's monitor.
     */
    private Vector<int[]> frameQueueNew;

    public ObjectTrackHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
        mGLSurfaceView = glSurfaceView;
        mControlView = controlView;
        mContext = context;
        objectTrackHandler = new ObjectTrackHandler(this);
        isTracking = false;
        frameQueue = new Vector<>();
        frameQueueNew = new Vector<>();

        if (mControlView != null) {
            mControlView.setOnObjectTrackListener(onObjectTrackListener);
        }
    }

    /**
     * The listener's bitmap is recycled after stopping, so the frame callback is already
     * unregistered from NCNNThread when it is released.
     */
    public void destroy() {
        stopTracker();
        if (objectTrackListener != null) {
            objectTrackListener.clearListener();
            objectTrackListener = null;
        }
        if (frameQueue != null) {
            frameQueue.clear();
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    public void setDetectFace(boolean detectFace) {
        isDetectFace = detectFace;
    }

    /**
     * Only flips the flag. The running TrackThread and the frame callback react to it on their
     * next pass.
     */
    public void setTracking(boolean tracking) {
        isTracking = tracking;
        Log.e(TAG, "onPixelReaded_error : setTracking_isTracking - " + isTracking + " , " + status);
    }

    public boolean isPrepareFaceTracking() {
        return prepareFaceTracking;
    }

    public void setPrepareFaceTracking(boolean isPrepareFaceTracking) {
        this.prepareFaceTracking = isPrepareFaceTracking;
    }

    public boolean isPrepareTracking() {
        return prepareTracking;
    }

    public void setPrepareTracking(boolean prepareTracking) {
        this.prepareTracking = prepareTracking;
    }

    public boolean isObjectTouchMove() {
        return isObjectTouchMove;
    }

    public void setObjectTouchMove(boolean objectTouchMove) {
        this.isObjectTouchMove = objectTouchMove;
    }

    /**
     * Called on each start request, so every selection gets a new listener and a reset status
     * before NCNNThread begins delivering frames.
     */
    public void init() {
        createTracker();
        setPrepareTracking(true);
    }

    /**
     * Keeps any existing NDKLoader, which later acts as the gate for startTracker, stopTracker and
     * tracker initialisation. Any exception is logged and leaves tracking only partly set up.
     */
    public void createTracker() {
        Log.d(TAG, "createTracker");
        try {
            if (ndkLoader == null) {
                ndkLoader = new NDKLoader();
            }
            isTracking = true;
            status = TRACK_STATUS_DEFAULT;

            Log.e(TAG, "onPixelReaded_error : createTracker_isTracking - " + isTracking + " , " + status);
            objectTrackListener = new ObjectTrackListener();
            objectTrackListener.prepareListener();
            NCNNThread.getInstance().setOnObjectTrackListener(objectTrackListener);
        } catch (Exception ex) {
            Log.e(TAG, "createTracker: Exception");
            ex.printStackTrace();
        }
    }

    /**
     * Reached from the frame callback once trackerinit succeeds. Each call starts another
     * TrackThread, and it dereferences mControlView without a null check.
     */
    public void startTracker() {
        Log.d(TAG, "startTracker : " + ndkLoader + " , " + isTracking);
        if (ndkLoader != null) {
            isTracking = true;
            NCNNThread.getInstance().startTracking();

            startTracking();
        }

        if (!mControlView.isDrawObjectInFaveMode() && prepareFaceTracking) {
            mControlView.setDrawObjectInFaveMode(true);

        }
    }

    /**
     * The first block runs only while tracking, so a second call skips the unregistering. The
     * face-mode drawing flag is reset either way.
     */
    public void stopTracker() {
        Log.d(TAG, "stopTracker");
        if (ndkLoader != null && isTracking) {
            Log.d(TAG, "startTracking_run: stopTracker ");
            isTracking = false;
            NCNNThread.getInstance().setOnObjectTrackListener(null);
            status = TRACK_STATUS_DEFAULT;
            if (onTrackListener != null) {

            }

        }

        if (mControlView.isDrawObjectInFaveMode() && prepareFaceTracking) {
            mControlView.setDrawObjectInFaveMode(false);

        }
    }

    /**
     * mTrackThread keeps only the latest thread, which onCompelStopTrack joins.
     */
    private void startTracking() {
        mTrackThread = new TrackThread();
        mTrackThread.start();
    }

    /**
     * Maps a rectangle in preview coordinates into the 352x288 tracker frame,
     * taking the current rotation into account.
     */
    private RectF formatRectFToJniNew(RectF src) {
        // A zero-size selection gives an all-zero rectangle, which the frame callback treats as no
        // selection.
        if (src.width() == 0 || src.height() == 0) {
            return new RectF();
        }

        RectF rectF = new RectF();
        int width = NCNNThread.getInstance().getDefaultWidth();
        int height = NCNNThread.getInstance().getDefaultHeight();
        // p = 1.222.
        float p = new BigDecimal(RATIO).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

        // Example for a 640x480 default size: 352 / (480 * 1.222) = 352 / 586.56 ≈ 0.600.
        float widthRatio = new BigDecimal(LIMIT / (height * p)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float heightRatio;
        float scalePH = (width * p);
        float scalePW = (LIMIT / scalePH);
        scalePW = new BigDecimal(scalePW).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        // Example: 640 wide gives scalePH 782.08, so heightRatio is 352 / 782.08 ≈ 0.450. A
        // 300x400 size gives scalePH 366.6 < 400, so heightRatio becomes 352 / 400 = 0.88.
        if (scalePH < height) {
            scalePW = new BigDecimal(LIMIT / height).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        heightRatio = scalePW;

        // Only 0, 90, 180 and 270 are mapped. Any other angle returns an all-zero rectangle.
        int degress = NCNNThread.getInstance().getCurrentDegrees();
        // For 640x480, centerX = (352 - 640 * 0.6) / 2 = -16 and centerY = (288 - 640 * 0.45) / 2
        // = 0.
        float centerX = (LIMIT - width * widthRatio) / 2;
        float centerY = (288 - width * heightRatio) / 2;

        if (degress == 0) {
            // For 640x480, a preview left of 100 becomes 100 * 0.6 - 16 = 44 in the tracker frame.
            rectF.left = src.left * widthRatio + centerX;
            rectF.right = src.right * widthRatio + centerX;
            rectF.top = src.top * widthRatio;
            rectF.bottom = src.bottom * widthRatio;
        } else if (degress == 180) {
            // At 180 degrees both axes are mirrored in preview units before scaling, so right and
            // bottom become left and top.
            rectF.left = (width - src.right) * widthRatio + centerX;
            rectF.right = (width - src.left) * widthRatio + centerX;
            rectF.top = (height - src.bottom) * widthRatio;
            rectF.bottom = (height - src.top) * widthRatio;
        } else if (degress == 270) {
            // For rotated frames, the side the content is centred on depends on the scaled width.
            // For 640x480, 782.08 > 480, so the offset is horizontal: (352 - 480 * 0.45) / 2 = 68.
            if (scalePH > height) {
                centerX = (LIMIT - height * heightRatio) / 2;
                rectF.left = (src.top) * heightRatio + centerX;
                rectF.right = (src.bottom) * heightRatio + centerX;
                rectF.top = (width - src.right) * heightRatio;
                rectF.bottom = (width - src.left) * heightRatio;
            } else {
                // Otherwise the rectangle is offset vertically by centerY, and preview y becomes
                // tracker x.
                rectF.left = (src.top) * heightRatio;
                rectF.right = (src.bottom) * heightRatio;
                rectF.top = (width - src.right) * heightRatio + centerY;
                rectF.bottom = (width - src.left) * heightRatio + centerY;
            }
        } else if (degress == 90) {
            if (scalePH > height) {
                centerX = (LIMIT - height * heightRatio) / 2;
                rectF.left = (height - src.bottom) * heightRatio + centerX;
                rectF.right = (height - src.top) * heightRatio + centerX;
                rectF.top = (src.left) * heightRatio;
                rectF.bottom = (src.right) * heightRatio;
            } else {
                rectF.left = (height - src.bottom) * heightRatio;
                rectF.right = (height - src.top) * heightRatio;
                rectF.top = (src.left) * heightRatio + centerY;
                rectF.bottom = (src.right) * heightRatio + centerY;
            }
        }

        return rectF;
    }

    /**
     * Output object reused by every trackerupdate call. It is touched only by the TrackThread
     * while it holds the helper's monitor.
     */
    private Rect2D my2D = new Rect2D();

    /**
     * Maps a tracker result from the 352x288 tracker frame back into preview coordinates.
     */
    private Rect2D formatRectFToJavaNew(Rect2D src) {
        int width = NCNNThread.getInstance().getDefaultWidth();
        int height = NCNNThread.getInstance().getDefaultHeight();
        float p = new BigDecimal(RATIO).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

        float widthRatio = new BigDecimal(LIMIT / (height * p)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float heightRatio;
        float scalePH = (width * p);
        float scalePW = (LIMIT / scalePH);
        scalePW = new BigDecimal(scalePW).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

        if (scalePH < height) {
            scalePW = new BigDecimal(LIMIT / height).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        heightRatio = scalePW;

        int degress = NCNNThread.getInstance().getCurrentDegrees();
        float centerX = (LIMIT - width * widthRatio) / 2;
        float centerY = (288 - width * heightRatio) / 2;

        Rect2D rectF = new Rect2D();
        if (degress == 0) {
            // Inverse of the forward case: with 640x480, a tracker x of 44 gives (44 + 16) / 0.6 =
            // 100.
            rectF.x = (src.x - centerX) / widthRatio;
            rectF.y = (src.y) / widthRatio;
            rectF.width = (src.width) / widthRatio;
            rectF.height = (src.height) / widthRatio;
        } else if (degress == 180) {
            // Mirrors within the 352x288 frame first, then removes the offset and scale.
            rectF.x = (LIMIT - src.x - src.width - centerX) / widthRatio;
            rectF.y = (288 - src.y - src.height) / widthRatio;
            rectF.width = (src.width) / widthRatio;
            rectF.height = (src.height) / widthRatio;
        } else if (degress == 270) {
            if (scalePH > height) {
                // The tracker's y range maps back to preview x, so the width and height swap.
                rectF.x = (288 - src.y - src.height) / heightRatio;
                rectF.y = (src.x - (LIMIT - height * heightRatio) / 2) / heightRatio;
                rectF.width = (src.height) / heightRatio;
                rectF.height = (src.width) / heightRatio;
            } else {
                rectF.x = (288 - src.y - centerY - src.height) / heightRatio;
                rectF.y = (src.x) / heightRatio;
                rectF.width = (src.height) / heightRatio;
                rectF.height = (src.width) / heightRatio;
            }

        } else if (degress == 90) {
            if (scalePH > height) {
                rectF.x = (src.y) / heightRatio;
                rectF.y = (LIMIT - src.x - src.width - (LIMIT - height * heightRatio) / 2) / heightRatio;
                rectF.width = (src.height) / heightRatio;
                rectF.height = (src.width) / heightRatio;
            } else {
                rectF.x = (src.y - centerY) / heightRatio;
                rectF.y = (LIMIT - src.x - src.width) / heightRatio;
                rectF.width = (src.height) / heightRatio;
                rectF.height = (src.width) / heightRatio;
            }
        }
        rectF.isTracked = src.isTracked;
        return rectF;
    }

    /**
     * Runs until tracking stops, the error limits are reached or the failure path returns. The
     * whole loop body holds the helper's monitor, so each update cannot overlap queueing or handle
     * release.
     */
    private class TrackThread extends Thread {
        BigDecimal bigDecimal;

        @Override
        public void run() {
            // Keeps consuming queued frames until tracking stops or fails too often
            while (true) {
                synchronized (ObjectTrackHelper.this) {
                    System.nanoTime();
                    // A drag during tracking drops every waiting frame and loops again without
                    // updating the tracker.
                    if (isObjectTouchMove && isTracking) {
                        frameQueue.clear();
                        frameQueueNew.clear();
                        continue;
                    }

                    // Example: ten failed updates in a row, or three AI-mode failures after an
                    // AI-mode success, end the thread and post a failure with arg1 1.
                    if (trackErrorCount >= 10 || aiTrackErrorCount >= 3) {
                        status = TRACK_STATUS_FAIL;
                        Log.e(TAG, "TrackThread : trackErrorCount = " + trackErrorCount + ", aiTrackErrorCount = " + aiTrackErrorCount);
                        objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, 1, 0).sendToTarget();
                        return;
                    }

                    if (isTracking) {

                        // An empty queue sends the loop straight round to check again.
                        if (frameQueueNew.size() < 1) {
                            continue;
                        }

                        try {
                            // Takes the oldest frame first, with the width and height the listener
                            // last recorded.
                            int[] pixels = frameQueueNew.remove(0);
                            CNNUtils.trackerupdate(cnnHandle, pixels,
                                    objectTrackListener.bitmapWidth, objectTrackListener.bitmapHeight,
                                    my2D);

                            if (myRect == null) {
                                myRect = new Rect();
                            }
                            // The rectangle is converted on every update, tracked or not, and
                            // stored in both result and the integer myRect.
                            result = formatRectFToJavaNew(my2D);
                            myRect.left = (int) result.x;
                            myRect.top = (int) result.y;
                            myRect.right = (int) (result.x + result.width);
                            myRect.bottom = (int) (result.y + result.height);

                            Log.d(TAG, "run: onHelperListener = " + onHelperListener + " , result = " + result.toString() + " , my2D = " + my2D.toString());
                            // A success clears the consecutive failure count. In AI mode it also
                            // arms AI failure counting and clears that count.
                            if (my2D.isTracked) {
                                if (onHelperListener != null) {
                                    objectTrackHandler.obtainMessage(MSG_OBJECT_TRACK, myRect).sendToTarget();
                                }
                                trackErrorCount = 0;

                                if (my2D.isAi) {
                                    isStartAiTrack = true;
                                    aiTrackErrorCount = 0;
                                }

                            } else {
                                // AI failures count only after an AI-mode success has set
                                // isStartAiTrack.
                                trackErrorCount++;

                                if (my2D.isAi && isStartAiTrack) {
                                    isAiTrackError = true;
                                    aiTrackErrorCount++;
                                }
                            }

                            // The drawn rectangle follows every update, including failed ones.
                            mControlView.drawObjectRect(result.x, result.y, (result.x + result.width), (result.y + result.height));
                        } catch (Exception ex) {
                            Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + frameQueue.size());
                            ex.printStackTrace();
                        }
                        continue;

                    } else {
                        // Tracking was turned off: the drawing and queues are cleared, the native
                        // handle is closed once, and the thread ends.
                        Log.d(TAG, "TrackThread: isTracking = false");
                        mControlView.clearObjectRect();
                        frameQueue.clear();
                        frameQueueNew.clear();

                        if (cnnHandle != -1) {
                            CNNUtils.trackerrelease(cnnHandle);
                            cnnHandle = -1;
                        }
                        Log.d(TAG, "TrackThread: isTracking = false  --- end");
                    }
                    return;
                }
            }
        }
    }


    /**
     * Writes the bitmap as a full-quality JPEG to a timestamped file under ATOM2/test on external
     * storage. Failures are only logged.
     */
    private void saveBitmap(Bitmap src) {
        File file = new File(Environment.getExternalStorageDirectory()
                + "/ATOM2/test/" + System.currentTimeMillis() + "_test" + ".jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            src.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the helper weakly, so queued messages do not keep it alive. Messages are dropped once
     * it is collected.
     */
    public static class ObjectTrackHandler extends Handler {

        private WeakReference<ObjectTrackHelper> objectTrackHelperWeakReference;

        public ObjectTrackHandler(ObjectTrackHelper helper) {
            objectTrackHelperWeakReference = new WeakReference<ObjectTrackHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            ObjectTrackHelper helper = objectTrackHelperWeakReference.get();
            if (helper == null) {
                return;
            }
            switch (msg.what) {
                // Success messages are posted only while onHelperListener is set. It is checked
                // again here because it may change before delivery.
                case MSG_OBJECT_TRACK:
                    if (helper.onHelperListener != null) {
                        if (msg.obj == null) {
                            return;
                        }
                        Rect rect = (Rect) msg.obj;
                        helper.onHelperListener.onObjectTrack(rect);
                    }
                    break;
                case MSG_Fail_OBJECT:
                    Log.e(TAG, "onPixelReaded_error : MSG_Fail_OBJECT");

                    int type = msg.arg1;

                    if (helper.mControlView == null) {
                        Log.e(TAG, "handleMessage: mControlView = null");
                        return;
                    }

                    // Failure handling order: stop and unregister, clear the drawing, close the
                    // native handle, then notify both listeners.
                    helper.stopTracker();
                    helper.mControlView.clearObjectRect();

                    Log.w(TAG, "handleMessage: MSG_Fail_OBJECT -----------------");

                    // The same monitor as the TrackThread, so the handle is not released during a
                    // trackerupdate.
                    synchronized (helper) {
                        if (helper.cnnHandle != -1) {
                            CNNUtils.trackerrelease(helper.cnnHandle);
                            helper.cnnHandle = -1;
                        }
                    }
                    Log.w(TAG, "handleMessage: MSG_Fail_OBJECT ----------------- end");

                    boolean isSupporttrack = helper.prepareFaceTracking;

                    if (helper.onHelperListener != null) {
                        helper.onHelperListener.onObjectTrackFailed();
                    }
                    if (helper.onTrackListener != null) {
                        helper.onTrackListener.onObjectTrackStop();
                    }
                    break;
            }
        }
    }


    /**
     * Registered with NCNNThread to receive each rendered frame as an IntBuffer, together with its
     * size.
     */
    private class ObjectTrackListener implements NCNNThread.OnObjectTrackListener {

        private int bitmapWidth, bitmapHeight;
        private RectF srcRect;
        private Rect2D destRect2D = new Rect2D();
        private Bitmap destBitmap;

        public ObjectTrackListener() {
        }

        /**
         * Resets the recorded frame size, so the next frame's size is taken as current.
         */
        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }

        public void clearListener() {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
                destBitmap = null;
            }
        }

        @Override
        public void onPixelReader(IntBuffer buffer, int width, int height) {
            // A frame arriving after tracking stopped only marks the status as failed.
            if (!isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }

            // A missing buffer is treated like a tracker failure and posted with arg1 1.
            if (buffer == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);

                status = TRACK_STATUS_FAIL;
                objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, 1, 0).sendToTarget();
                return;
            }

            if (isObjectTouchMove) {
                return;
            }

            buffer.position(0);
            // Both dimensions are recorded here. The TrackThread passes them to trackerupdate for
            // queued frames.
            if (destBitmap == null || width != bitmapWidth && height != bitmapHeight) {
                bitmapWidth = width;
                bitmapHeight = height;
            }

            Log.d(TAG, "onPixelReader: ------- status = " + status);
            switch (status) {
                case TRACK_STATUS_DEFAULT:
                    if (ndkLoader == null) {
                        return;
                    }

                    // Opening step: the ControlView's current selection is mapped into the 352x288
                    // frame.
                    srcRect = formatRectFToJniNew(mControlView.getCurrentObjectRect());
                    Log.d(TAG, "onPixelReaded: " + srcRect.toString());
                    // Fall back to the rectangle kept from a forced stop
                    if (srcRect == null || srcRect.width() == 0 || srcRect.height() == 0) {
                        // With no saved rectangle either, tracking stops, the status becomes FAIL
                        // and the stop listener is told.
                        if (compelTrackRectF == null || compelTrackRectF.width() == 0 || compelTrackRectF.height() == 0) {
                            stopTracker();
                            mControlView.clearObjectRect();
                            status = TRACK_STATUS_FAIL;
                            if (onTrackListener != null) {
                                onTrackListener.onObjectTrackStop();
                            }
                            return;
                        } else {
                            srcRect = formatRectFToJniNew(compelTrackRectF);
                            // Zeroed after use, so a saved rectangle seeds at most one restart.
                            compelTrackRectF.set(0, 0, 0, 0);
                        }
                    }


                    Log.d(TAG, "onPixelReaded: ----- " + srcRect.toString());
                    int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
                    float scale = new BigDecimal((float) 320 / (float) defaultHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                    Log.d(TAG, "onPixelReader: scale = " + scale);

                    // Converts the left, top, right, bottom rectangle to the native x, y, width,
                    // height form.
                    destRect2D.x = srcRect.left;
                    destRect2D.y = srcRect.top;
                    destRect2D.width = srcRect.width();
                    destRect2D.height = srcRect.height();
                    destRect2D.isTracked = false;

                    // The error counters start fresh for each new tracker, so failures from an
                    // earlier run cannot end this one.
                    trackErrorCount = 0;
                    aiTrackErrorCount = 0;
                    isAiTrackError = false;
                    isStartAiTrack = false;


                    AssetManager assetManager = BrilevexApp.getContext().getAssets();
                    Log.d(TAG, "onPixelReader: trackerinit --- ");
                    // The last argument is the inverse of isDetectFace. A handle of -1 or less
                    // means initialisation failed.
                    cnnHandle = CNNUtils.trackerinit(assetManager, buffer.array(), width, height, destRect2D, !isDetectFace);
                    Log.d(TAG, "onPixelReader: trackerinit --- end");
                    if (cnnHandle > -1 && frameQueueNew != null) {
                        // START must be set before startTracker so that later frames go to the
                        // queue and not to trackerinit again.
                        status = TRACK_STATUS_START;
                        startTracker();
                    } else {
                        Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + isTracking);
                        status = TRACK_STATUS_FAIL;
                        // An initialisation failure posts MSG_Fail_OBJECT with arg1 0, unlike the
                        // thread's failures, which use 1.
                        objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, 0, 0).sendToTarget();
                    }
                    break;
                case TRACK_STATUS_START:

                    // Queue the frame; once more than 25 are waiting, the newest slot is overwritten
                    synchronized (ObjectTrackHelper.this) {
                        buffer.position(0);
                        // The queue grows to 26 entries. After that, each new frame replaces index
                        // 25, so the backlog never grows past 26.
                        if (frameQueueNew.size() > 25) {
                            frameQueueNew.set((frameQueueNew.size() - 1), buffer.array());
                        } else {
                            frameQueueNew.add(buffer.array());
                        }
                    }

                    break;
                case TRACK_STATUS_FAIL:
                    // After a failure, every frame clears the drawn rectangle until a new start
                    // resets the status.
                    mControlView.clearObjectRect();
                    break;
            }
        }
    }

    public void setOnObjectTrackListener(OnObjectTrackListener onTrackListener) {
        this.onTrackListener = onTrackListener;
    }

    /**
     * Told when the user starts a selection, and when tracking is closed or cannot begin or
     * continue.
     */
    public interface OnObjectTrackListener {
        void onObjectTrackStart();

        void onObjectTrackStop();

    }

    private ControlView.OnObjectTrackListener onObjectTrackListener = new ControlView.OnObjectTrackListener() {
        @Override
        public void onStartTrack() {
            Log.d(TAG, "onStartTrack: 111111111111111111");
            if (onTrackListener != null) {
                onTrackListener.onObjectTrackStart();
            }
            // The listener hears of the start before the tracker state is built and NCNNThread is
            // asked to begin.
            init();
            NCNNThread.getInstance().initTracker();
            Log.d(TAG, "onStartTrack: 22222222222222222");
        }

        @Override
        public void onStopTrack() {
            // Also stops the camera renderer's preview thread when one exists.
            stopTracker();
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().stopPreviewThread();
            }
        }

        @Override
        public void onCompelStopTrack(RectF compelRectF) {

            Log.d(TAG, "onCompelStopTrack: cnnHandle = " + cnnHandle);
            // The passed rectangle is saved so that the next start can fall back to it when the
            // ControlView has no selection.
            stopTracker();
            mControlView.clearObjectRect();
            if (compelTrackRectF == null) {
                compelTrackRectF = new RectF();
            }
            compelTrackRectF.set(compelRectF.left, compelRectF.top, compelRectF.right, compelRectF.bottom);
            // Joining waits for the TrackThread to see isTracking false and release the native
            // handle, but only while a handle is open.
            if (mTrackThread != null && cnnHandle != -1) {
                try {
                    mTrackThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public void onStopDetectObject() {
        }

        @Override
        public void onCloseTrack() {
            Log.d(TAG, "onCloseTrack: ");
            stopTracker();
            mControlView.clearObjectRect();
            if (onTrackListener != null) {
                onTrackListener.onObjectTrackStop();
            }
        }

        @Override
        public void onChangeObjectTouchMove(boolean isDrawOjectImage) {
            // Repeated values are ignored, so the flag changes only on a real transition.
            if (isObjectTouchMove == isDrawOjectImage) {
                return;
            }
            isObjectTouchMove = isDrawOjectImage;
        }
    };

    /**
     * trackErrorCount counts consecutive failed updates. aiTrackErrorCount counts AI-mode failures
     * since the last AI-mode success, and isStartAiTrack enables that counting. All are reset when
     * a tracker is initialised.
     */
    private int trackErrorCount = 0;
    private int aiTrackErrorCount = 0;
    private boolean isAiTrackError = false;
    private boolean isStartAiTrack = false;
}
