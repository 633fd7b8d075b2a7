/*
 * Runs object or face detection on camera frames and draws the resulting boxes through
 * ControlView. createObjectDetection registers an inner listener with the NCNNThread singleton.
 * The first frame it receives creates a native CNNUtils handle from the app assets, switches
 * status to started and launches a worker thread; later frames are queued as int arrays in
 * gesturesVectors. The worker takes the oldest queued frame, runs detection, maps the boxes back
 * to frame coordinates for the current rotation, sorts them and draws them. The listener, the
 * worker and the fail handler share the queue, the native handle and the error count, mostly under
 * the helper's monitor. Failures go through ObjectDetectHandler, which stops detection, releases
 * the handle and tells the OnHelperListener.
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
import com.brilevex.common.utils.CNNUtils;
import com.brilevex.common.utils.RectGestures;
import com.brilevex.common.utils.YoloObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

public class ObjectDetectHelper {
    private static final String TAG = "ObjectDetectHelper";
    /**
     * Lifecycle of the native handle. DEFAULT means the next frame creates it. START means frames
     * are queued for the worker. FAIL means frames only clear the drawn boxes until
     * createObjectDetection resets the status to DEFAULT.
     */
    private static final int TRACK_STATUS_DEFAULT = 0;
    private static final int TRACK_STATUS_START = 1;
    private static final int TRACK_STATUS_FAIL = 2;
    private static final int MSG_Fail_GESTURES = 0;
    private static final int MSG_GESTURES_FRAME = 1;

    private Context mContext;
    /**
     * Native detector handle from CNNUtils, where -1 means none is held. It is created in the
     * listener's DEFAULT branch and released, then reset to -1, either by the worker when tracking
     * stops or by the fail handler.
     */
    private long objectsCnnHandler = -1;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private OnHelperListener onHelperListener;
    private ObjectListener objectsListener;
    /**
     * Frame queue. The listener appends pixel arrays under the helper's monitor and the worker
     * removes from index 0 under the same monitor, so frames are processed oldest first.
     */
    private Vector<int[]> gesturesVectors;
    private boolean isTracking;
    /**
     * When true, the worker still drains the queue but skips detection and clears the drawn boxes
     * instead.
     */
    private boolean pauseDetection;
    private ObjectDetectHandler objectDetectHandler;

    /**
     * Selects the face model or the tracker model. The same flag decides which create, detect and
     * release call is made, and whether filterFaces runs.
     */
    private boolean isDetectFace = false;
    private int status = TRACK_STATUS_DEFAULT;
    long time = 0;
    /**
     * Reused between frames and reallocated only when the number of detections changes, so
     * drawObjectDetectRect receives the same array instance on every frame while the count stays
     * the same.
     */
    private RectGestures[] resultRectGestures;
    private GesturesInfo[] gesturesInfos;
    /**
     * Counts detection passes that threw; at 10 the worker sends a fail message and ends.
     */
    private int trackErrorCount = 0;
    private int gesturesCount = 0;

    public ObjectDetectHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = context;
        objectDetectHandler = new ObjectDetectHandler(this);
        objectsListener = new ObjectListener();
        gesturesVectors = new Vector<int[]>();
        isTracking = false;
    }

    /**
     * Stops first, so the worker sees isTracking false and releases the native handle on its next
     * pass. Then it recycles the listener's bitmap and drops the listener, which
     * createObjectDetection recreates if called again.
     */
    public void destroy() {
        stopObjectDetection();
        if (objectsListener != null) {
            objectsListener.clearListener();
            objectsListener = null;
        }
        if(gesturesVectors != null){
            gesturesVectors.clear();
        }
    }

    public boolean isDetectFace() {
        return isDetectFace;
    }

    public void setDetectFace(boolean detectFace) {
        isDetectFace = detectFace;
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Arms detection without touching the native side. It resets a FAIL status to DEFAULT so the
     * next delivered frame creates a new handle, and it sets isTracking, which onPixelReader
     * requires. It does nothing while status is already START.
     */
    public void createObjectDetection(){
        Log.d(TAG, "createObjectDetection: status = " + status);
        if(status == TRACK_STATUS_START){
            return;
        }

        status = TRACK_STATUS_DEFAULT;
        if (objectsListener == null) {
            objectsListener = new ObjectListener();
        }
        // Zeroes the recorded frame size and drops the bitmap reference before frames start
        // arriving.
        objectsListener.prepareListener();
        NCNNThread.getInstance().setOnObjectsListener(objectsListener);
        isTracking = true;
    }

    /**
     * Called from onPixelReader once the native handle exists. Each call starts another worker
     * thread.
     */
    public void startObjectDetection() {
        Log.d(TAG, "startObjectDetection: ");
        isTracking = true;
        NCNNThread.getInstance().startTracking();
        startTracking();
        pauseDetection = false;
    }

    public void pauseObjectDetection() {
        pauseDetection = true;
    }

    public void resumeObjectDetection() {
        pauseDetection = false;
    }

    /**
     * Only a call made while tracking unregisters the listener and resets status. The worker
     * notices isTracking is false on its next loop, releases the native handle and exits. Every
     * call clears the drawing and pauses detection.
     */
    public void stopObjectDetection() {
        Log.d(TAG, "stopObjectDetection: ");
        if(isTracking) {
            isTracking = false;
            NCNNThread.getInstance().setOnObjectsListener(null);
            status = TRACK_STATUS_DEFAULT;
        }
        if(mControlView != null){
            mControlView.drawObjectDetectRect(null);
        }
        pauseDetection = true;
    }

    /**
     * Worker loop. Each pass takes the helper's monitor, so queue access, handle use and release
     * never overlap the listener's enqueue or the fail handler's release. With an empty queue it
     * loops straight back and checks again.
     */
    private void startTracking() {
        new Thread(new Runnable() {
            BigDecimal bigDecimal;

            @Override
            public void run() {
                while (true) {
                    synchronized (ObjectDetectHelper.this) {
                        long startTime = System.nanoTime();
                        // Ten failed detections end this thread. Status FAIL then makes later
                        // frames only clear the boxes until createObjectDetection is called again.
                        if (trackErrorCount >= 10) {
                            trackErrorCount = 0;
                            status = TRACK_STATUS_FAIL;
                            Log.e(TAG, "onPixelReaded_error : trackErrorCount >= 10");
                            objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, MSG_GESTURES_FRAME, 0)
                                    .sendToTarget();
                            return;
                        }
                        if (isTracking) {

                            if(gesturesVectors.size() >= 1) {
                                try {
                                    int[] gesturesVector = gesturesVectors.remove(0);
                                    // Steps through 1 to 15 and then back to 0, giving 16 values
                                    // per cycle.
                                    if (gesturesCount < 15) {
                                        gesturesCount++;
                                    } else {
                                        gesturesCount = 0;
                                    }
                                    if (pauseDetection) {
                                        if(mControlView != null) {
                                            mControlView.drawObjectDetectRect(null);
                                        }
                                    } else {
                                        YoloObject[] yoloObjects;
                                        if(isDetectFace) {
                                            // Width and height are the listener's latest recorded
                                            // frame size; they are not stored with each queued
                                            // frame.
                                            yoloObjects = CNNUtils.faceInfodetect(
                                                    objectsCnnHandler,
                                                    gesturesVector,
                                                    objectsListener.bitmapWidth,
                                                    objectsListener.bitmapHeight);
                                        } else {
                                            yoloObjects = CNNUtils.trackerdetect(
                                                    objectsCnnHandler,
                                                    gesturesVector,
                                                    objectsListener.bitmapWidth,
                                                    objectsListener.bitmapHeight);
                                        }
                                        formatRectFromJniNew(yoloObjects);
                                    }
                                } catch (Exception e) {
                                    // Any exception from detection or box mapping counts toward
                                    // the limit of 10. The log text names one exception type, but
                                    // every Exception reaches here.
                                    trackErrorCount++;
                                    Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + gesturesVectors.size());
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Stop path: clear the queue, release the handle with the call that
                            // matches isDetectFace, then leave the loop so the thread ends.
                            mControlView.clearObjectRect();
                            gesturesVectors.clear();
                            if(objectsCnnHandler != -1) {
                                if(isDetectFace) {
                                    CNNUtils.faceLandmarkrelease(objectsCnnHandler);
                                } else {
                                    CNNUtils.trackerrelease(objectsCnnHandler);
                                }
                                objectsCnnHandler = -1;
                            }
                            if(mControlView != null) {
                                mControlView.drawObjectDetectRect(null);
                            }
                            Log.d(TAG, "startTracking_run: isTracking = false");
                            break;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Maps boxes from a 320-pixel square detector space into frame coordinates. Example: with a
     * 720x1280 frame, scaleValue is 320/1280 = 0.25 and offsetX is (560/2)*0.25 = 70. A box at
     * x=100 then becomes x=30 in detector space and left=120 after dividing by the scale.
     */
    private void formatRectFromJni(YoloObject[] yoloObjects) {

        int defaultWidth = NCNNThread.getInstance().getDefaultWidth();
        int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
        // A defaultHeight of 0 gives an infinite float, which the BigDecimal constructor rejects
        // with NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal((float) 320 / defaultHeight);
        float scaleValue = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
        if (yoloObjects.length == 0) {
            if(mControlView != null){
                mControlView.drawObjectDetectRect(null);
            }
            return;
        }
        if (resultRectGestures == null || resultRectGestures.length != yoloObjects.length) {
            resultRectGestures = new RectGestures[yoloObjects.length];
            gesturesInfos = new GesturesInfo[yoloObjects.length];
            for (int i = 0; i < yoloObjects.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        // The halving is integer division done before scaling, so an odd height-width difference
        // loses half a pixel.
        float offsetX = ((defaultHeight - defaultWidth) / 2) * scaleValue;
        for (int i = 0; i < yoloObjects.length; i++) {
            // For each rotation the box is turned within the 320 square, and for 90 and 270 width
            // and height swap. Any other angle leaves the values already held by the reused
            // objects.
            if (currentDegrees == 0) {
                resultRectGestures[i].x = yoloObjects[i].x - offsetX;
                resultRectGestures[i].y = yoloObjects[i].y;
                resultRectGestures[i].width = yoloObjects[i].width;
                resultRectGestures[i].height = yoloObjects[i].height;
            } else if (currentDegrees == 180){
                resultRectGestures[i].x = 320 - yoloObjects[i].x - yoloObjects[i].width - offsetX;
                resultRectGestures[i].y = 320 - yoloObjects[i].y - yoloObjects[i].height;
                resultRectGestures[i].width = yoloObjects[i].width;
                resultRectGestures[i].height = yoloObjects[i].height;
            } else if (currentDegrees == 270) {
                resultRectGestures[i].x = 320 - yoloObjects[i].y - offsetX - yoloObjects[i].height;
                resultRectGestures[i].y = yoloObjects[i].x;
                resultRectGestures[i].width = yoloObjects[i].height;
                resultRectGestures[i].height = yoloObjects[i].width;
            } else if (currentDegrees == 90){
                resultRectGestures[i].x = yoloObjects[i].y - offsetX;
                resultRectGestures[i].y = 320 - yoloObjects[i].x - yoloObjects[i].width;
                resultRectGestures[i].width = yoloObjects[i].height;
                resultRectGestures[i].height = yoloObjects[i].width;
            }
            resultRectGestures[i].prob = yoloObjects[i].score;
            resultRectGestures[i].label = yoloObjects[i].label;

            gesturesInfos[i].rectF.left = resultRectGestures[i].x / scaleValue;
            gesturesInfos[i].rectF.top = resultRectGestures[i].y / scaleValue;
            gesturesInfos[i].rectF.right = (resultRectGestures[i].x + resultRectGestures[i].width) / scaleValue;
            gesturesInfos[i].rectF.bottom = (resultRectGestures[i].y + resultRectGestures[i].height) / scaleValue;
            gesturesInfos[i].label = resultRectGestures[i].label;
        }

        if(mControlView != null) {
            mControlView.drawObjectDetectRect(gesturesInfos);
        }
    }

    /**
     * Maps detector boxes, which this code treats as lying in a 352-wide, 288-high space, back to
     * frame coordinates for the current rotation. It drops weak faces, sorts the boxes along the
     * rotation-dependent direction and draws them.
     */
    private void formatRectFromJniNew(YoloObject[] yoloObjects) {

        int defaultWidth = NCNNThread.getInstance().getDefaultWidth();
        int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
        BigDecimal ratioDecimal = new BigDecimal(1.2222222f);
        // Rounds 1.2222222 to three places, giving 1.222. Every scale factor here is likewise
        // rounded half-up to three places.
        float ratioValue = ratioDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float scaledWidth = ratioValue * defaultWidth;
        BigDecimal widthDecimal = new BigDecimal(352f / (ratioValue * defaultHeight));
        float scaleWidthValue = widthDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float scaleHeightValue;
        // Example 720x1280: scaledWidth is 879.84, below 1280, so scaleHeightValue is 352/1280 =
        // 0.275 and scaleWidthValue is 352/1564.16, rounded to 0.225. For 1280x720, scaledWidth
        // 1564.16 reaches 720, so scaleHeightValue is 352/1564.16 = 0.225 and scaleWidthValue is
        // 352/879.84, rounded to 0.400.
        if(scaledWidth >= defaultHeight) {
            widthDecimal = new BigDecimal(352f / scaledWidth);
            scaleHeightValue = widthDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            widthDecimal = new BigDecimal(352f / defaultHeight);
            scaleHeightValue = widthDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
        // Face mode keeps only detections scored at least 0.8 before the empty check, so a frame
        // with only weak faces clears the drawing.
        if (isDetectFace) {
            yoloObjects = filterFaces(yoloObjects);
        }
        if (yoloObjects.length == 0) {
            if(mControlView != null){
                mControlView.drawObjectDetectRect(null);
            }
            return;
        }
        if (resultRectGestures == null || resultRectGestures.length != yoloObjects.length) {
            resultRectGestures = new RectGestures[yoloObjects.length];
            gesturesInfos = new GesturesInfo[yoloObjects.length];
            for (int i = 0; i < yoloObjects.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        // Centring offsets. For 720x1280 they are (352 - 720*0.225)/2 = 95 and (288 - 720*0.275)/2
        // = 45. Both use defaultWidth; the 90 and 270 branches recompute offsetY from
        // defaultHeight when scaledWidth exceeds defaultHeight.
        float offsetX = (352 - (defaultWidth * 1.0f) * scaleWidthValue) / 2;
        float offsetY = (288 - (defaultWidth * 1.0f) * scaleHeightValue) / 2;
        for (int i = 0; i < yoloObjects.length; i++) {
            // At 0 degrees, with the 720x1280 values, a box at x=200, y=50, w=45, h=90 becomes
            // x=(200-95)/0.225 = 466.7, y=222.2, width 200 and height 400. The 0 and 180 branches
            // divide by scaleWidthValue; the 90 and 270 branches divide by scaleHeightValue.
            if (currentDegrees == 0) {
                resultRectGestures[i].x = (yoloObjects[i].x - offsetX) / scaleWidthValue;
                resultRectGestures[i].y = yoloObjects[i].y / scaleWidthValue;
                resultRectGestures[i].width = yoloObjects[i].width / scaleWidthValue;
                resultRectGestures[i].height = yoloObjects[i].height / scaleWidthValue;
            } else if (currentDegrees == 180){
                resultRectGestures[i].x = (352 - yoloObjects[i].x - yoloObjects[i].width - offsetX) / scaleWidthValue;
                resultRectGestures[i].y = (288 - yoloObjects[i].y - yoloObjects[i].height) / scaleWidthValue;
                resultRectGestures[i].width = yoloObjects[i].width / scaleWidthValue;
                resultRectGestures[i].height = yoloObjects[i].height / scaleWidthValue;
            } else if (currentDegrees == 270) {
                // For 270 and 90 the axes swap and width and height trade places. offsetY is
                // reassigned here and keeps that value for the rest of the loop.
                if(scaledWidth > defaultHeight) {
                    offsetY = (352 - (defaultHeight * 1.0f) * scaleHeightValue) / 2;
                    resultRectGestures[i].x = (288 - yoloObjects[i].y - yoloObjects[i].height) / scaleHeightValue;
                    resultRectGestures[i].y = (yoloObjects[i].x - offsetY) / scaleHeightValue;
                    resultRectGestures[i].width = yoloObjects[i].height / scaleHeightValue;
                    resultRectGestures[i].height = yoloObjects[i].width / scaleHeightValue;
                } else {
                    resultRectGestures[i].x = (288 - yoloObjects[i].y - offsetY - yoloObjects[i].height) / scaleHeightValue;
                    resultRectGestures[i].y = yoloObjects[i].x / scaleHeightValue;
                    resultRectGestures[i].width = yoloObjects[i].height / scaleHeightValue;
                    resultRectGestures[i].height = yoloObjects[i].width / scaleHeightValue;
                }
            } else if (currentDegrees == 90){
                if(scaledWidth > defaultHeight) {
                    offsetY = (352 - (defaultHeight * 1.0f) * scaleHeightValue) / 2;
                    resultRectGestures[i].x = yoloObjects[i].y / scaleHeightValue;
                    resultRectGestures[i].y = (352 - yoloObjects[i].x - yoloObjects[i].width - offsetY) / scaleHeightValue;
                    resultRectGestures[i].width = yoloObjects[i].height / scaleHeightValue;
                    resultRectGestures[i].height = yoloObjects[i].width / scaleHeightValue;
                } else {
                    resultRectGestures[i].x = (yoloObjects[i].y - offsetY) / scaleHeightValue;
                    resultRectGestures[i].y = (352 - yoloObjects[i].x - yoloObjects[i].width) / scaleHeightValue;
                    resultRectGestures[i].width = yoloObjects[i].height / scaleHeightValue;
                    resultRectGestures[i].height = yoloObjects[i].width / scaleHeightValue;
                }
            }
            // Angles other than 0, 90, 180 and 270 set none of the box fields above, so whatever
            // values the reused objects already hold are used.
            resultRectGestures[i].prob = yoloObjects[i].score;
            resultRectGestures[i].label = yoloObjects[i].label;

            // The boxes are already in frame coordinates here, unlike formatRectFromJni, which
            // divides by its scale at this step.
            gesturesInfos[i].rectF.left = resultRectGestures[i].x ;
            gesturesInfos[i].rectF.top = resultRectGestures[i].y ;
            gesturesInfos[i].rectF.right = (resultRectGestures[i].x + resultRectGestures[i].width) ;
            gesturesInfos[i].rectF.bottom = (resultRectGestures[i].y + resultRectGestures[i].height) ;
            gesturesInfos[i].label = resultRectGestures[i].label;
        }
        // Sorting reorders gesturesInfos in place but not resultRectGestures, so index i of the
        // two arrays need not match afterwards. Both are rewritten by index on the next frame.
        sort(gesturesInfos);
        if(mControlView != null) {
            mControlView.drawObjectDetectRect(gesturesInfos);
        }
    }

    /**
     * Two passes, one to size the result and one to fill it, keep the original order. Example:
     * scores 0.9, 0.5 and 0.8 yield the first and third objects. An empty input yields an empty
     * array.
     */
    private YoloObject[] filterFaces(YoloObject[] yoloObjects) {
        int count = 0;
        for (YoloObject object : yoloObjects) {
            if (object.score >= 0.8f) count++;
        }
        YoloObject[] result = new YoloObject[count];
        int idx = 0;
        for (YoloObject object : yoloObjects) {
            if (object.score >= 0.8f) result[idx++] = object;
        }
        return result;
    }

    /**
     * Writes the bitmap as a full-quality JPEG, named after the current millisecond, under
     * ATOM2/test on external storage. Folders are not created here, so if they are missing both
     * createNewFile and the stream fail and the errors are only printed.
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
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-down merge sort sharing one scratch array. An empty array passes low 0 and high -1 and
     * returns at once.
     */
    private void sort(GesturesInfo[] yoloObjects) {
        GesturesInfo[] tmp = new GesturesInfo[yoloObjects.length];
        sort(yoloObjects, 0, yoloObjects.length - 1, tmp);
    }

    private void sort(GesturesInfo[] array, int low, int high, GesturesInfo[] tmp) {
        if (low >= high) return;
        int mid = (low + high) / 2;
        sort(array, low, mid, tmp);
        sort(array, mid + 1, high, tmp);
        merge(array, low, mid, high, tmp);
    }

    /**
     * The ordering depends on the angle read here: 0 sorts by left ascending, 180 by left
     * descending, 90 by top descending, and every other angle by top ascending. Ties keep the left
     * run's element first, so the sort is stable. Example at 0: lefts 300, 100, 200 come out as
     * 100, 200, 300.
     */
    private void merge(GesturesInfo[] array, int low, int mid, int high, GesturesInfo[] tmp) {
        int i = low, j = mid + 1, idx = 0;
        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();

        while (i <= mid && j <= high) {
            if (currentDegrees == 0){
                if (array[i].rectF.left <= array[j].rectF.left) {
                    tmp[idx++] = array[i++];
                } else {
                    tmp[idx++] = array[j++];
                }
            } else if(currentDegrees == 90){
                if (array[j].rectF.top <= array[i].rectF.top) {
                    tmp[idx++] = array[i++];
                } else {
                    tmp[idx++] = array[j++];
                }
            } else if(currentDegrees == 180){
                if (array[j].rectF.left <= array[i].rectF.left) {
                    tmp[idx++] = array[i++];
                } else {
                    tmp[idx++] = array[j++];
                }
            } else {
                if (array[i].rectF.top <= array[j].rectF.top) {
                    tmp[idx++] = array[i++];
                } else {
                    tmp[idx++] = array[j++];
                }
            }
        }
        while (i <= mid) {
            tmp[idx++] = array[i++];
        }
        while (j <= high) {
            tmp[idx++] = array[j++];
        }
        // Copies the merged run back into place. tmp is filled from index 0 on every merge, so one
        // scratch array of the full length is enough.
        for (i = 0, j = low; j <= high; ) {
            array[j++] = tmp[i++];
        }
    }

    /**
     * Receives frames from NCNNThread, records their size, creates the native handle on the first
     * frame and queues later frames for the worker.
     */
    private class ObjectListener implements NCNNThread.OnObjectsListener {
        private Rect2D destRect2D = new Rect2D();
        private RectF srcRect;
        private Bitmap destBitmap;
        private int bitmapHeight;
        private int bitmapWidth;

        public ObjectListener() {

        }

        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }

        /**
         * Recycles only a bitmap that exists and is not already recycled, then clears the
         * reference, so a second call does nothing.
         */
        public void clearListener() {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
                destBitmap = null;
            }
        }

        @Override
        public void onPixelReader(IntBuffer pixelBuffer, int width, int height) {
            // A frame arriving after tracking stopped marks FAIL without sending any message.
            if (!isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }
            if (pixelBuffer == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + pixelBuffer);
                status = TRACK_STATUS_FAIL;
                objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, MSG_GESTURES_FRAME, 0)
                        .sendToTarget();
                return;
            }
            // Rewinds the buffer. The array taken later is the buffer's whole backing array,
            // whatever the position.
            pixelBuffer.position(0);
            // destBitmap is never given a bitmap in this class, so the first test always holds and
            // the recorded size follows every frame.
            if (destBitmap == null || (width != bitmapWidth && height != bitmapHeight)) {
                bitmapWidth = width;
                bitmapHeight = height;
            }
            switch (status){
                case TRACK_STATUS_DEFAULT:
                    // First frame after arming: resets the error count and creates the native
                    // handle from the app's assets. Any value above -1, including 0, counts as
                    // success.
                    trackErrorCount = 0;
                    AssetManager manager = BrilevexApp.getContext().getAssets();
                    if(isDetectFace) {
                        objectsCnnHandler = CNNUtils.faceLandmarkinit(manager);
                    } else {
                        objectsCnnHandler = CNNUtils.trackercreate(manager);
                    }
                    Log.d(TAG, "onPixelReader: gesturesCnnHandler = " + objectsCnnHandler);
                    if (objectsCnnHandler > -1 && gesturesVectors != null) {
                        // Status must become START before startObjectDetection, so the next frame
                        // is queued rather than creating another handle.
                        status = TRACK_STATUS_START;
                        startObjectDetection();
                    } else {
                        Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + isTracking);
                        status = TRACK_STATUS_FAIL;
                        // This fail message carries MSG_Fail_GESTURES in arg1 while the worker's
                        // carries MSG_GESTURES_FRAME. The handler switches only on what, so both
                        // are handled alike.
                        objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, MSG_Fail_GESTURES, 0)
                                .sendToTarget();
                    }
                    break;
                case TRACK_STATUS_START:
                    synchronized (ObjectDetectHelper.this) {
                        pixelBuffer.position(0);
                        // Caps the queue at 26 entries: once it holds more than 25, the newest
                        // frame overwrites the last entry instead of growing the queue. The array
                        // stored is the buffer's backing array itself, not a copy.
                        if (gesturesVectors.size() > 25) {
                            gesturesVectors.set(gesturesVectors.size() - 1, pixelBuffer.array());
                        } else {
                            gesturesVectors.add(pixelBuffer.array());
                        }
                    }
                    break;
                case TRACK_STATUS_FAIL:
                    // While failed, each frame only clears the drawn boxes.
                    mControlView.clearObjectRect();
                    break;
            }
        }
    }

    /**
     * Delivers failure and per-frame results on the Looper of the thread that created the helper,
     * since the implicit superclass constructor takes no Looper. It holds the helper only weakly,
     * so once the helper is collected, pending messages do nothing.
     */
    public static class ObjectDetectHandler extends Handler {
        private WeakReference<ObjectDetectHelper> gesturesHelperWeakReference;

        public ObjectDetectHandler(ObjectDetectHelper gesturesHelper) {
            gesturesHelperWeakReference = new WeakReference<>(gesturesHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            ObjectDetectHelper gesturesHelper = gesturesHelperWeakReference.get();
            if (gesturesHelper == null) return;
            Object obj = msg.obj;
            int labelIndex = -1;
            switch (msg.what) {
                // Failure: if a ControlView exists, it stops, clears the queue and releases the
                // native handle under the helper's monitor, so the release cannot overlap a
                // running detection. The listener is then told with isGestureFail true and
                // labelIndex -1.
                case MSG_Fail_GESTURES:
                    if(gesturesHelper.mControlView != null) {
                        gesturesHelper.stopObjectDetection();
                        gesturesHelper.mControlView.clearObjectRect();
                        gesturesHelper.gesturesVectors.clear();
                        synchronized (gesturesHelper) {
                            if(gesturesHelper.objectsCnnHandler != -1) {
                                if(gesturesHelper.isDetectFace) {
                                    CNNUtils.faceLandmarkrelease(gesturesHelper.objectsCnnHandler);
                                } else {
                                    CNNUtils.trackerrelease(gesturesHelper.objectsCnnHandler);
                                }
                                gesturesHelper.objectsCnnHandler = -1;
                            }
                        }
                        gesturesHelper.mControlView.drawObjectDetectRect(null);
                        gesturesHelper.isTracking = false;
                    }
                    if (gesturesHelper.onHelperListener != null) {
                        // stopObjectDetection runs again here. After the first call isTracking is
                        // false, so this one only clears the drawing and pauses.
                        gesturesHelper.stopObjectDetection();
                        gesturesHelper.onHelperListener.onGestureListener(true, labelIndex);
                    }
                    break;
                case MSG_GESTURES_FRAME:
                    // obj is unboxed by cast, so when it is set it must be an Integer. With no obj
                    // the label index stays -1.
                    if(obj != null) {
                        labelIndex = (int) obj;
                    }
                    if (gesturesHelper.onHelperListener != null) {
                        gesturesHelper.onHelperListener.onGestureListener(false, labelIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
