/*
 * Runs hand-gesture recognition on camera frames delivered by GestureThread. The inner listener
 * handles each frame by status: the first frame initialises the recognizer and starts a worker
 * thread, and later frames are queued in a shared Vector. The worker, locked on the helper for
 * each round, takes queued frames and processes one in every eleven. For that frame it rebuilds a
 * Bitmap, rotates it by the current device angle and runs recognition. Results and failures go
 * through a Handler to the listener, and a gesture is passed on only after it repeats. Call
 * createGesturesDetection before frames arrive; stopGesturesDetection or destroy end the worker.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.ncnn_thread.GestureThread;
import com.brilevex.atom2.utils.GestureRecognition;
import com.brilevex.common.model.Rect2D;
import com.brilevex.common.utils.RectGestures;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

public class GesturesHelper {
    private static final String TAG = "GesturesHelper";
    /**
     * Status cycle: DEFAULT means the next frame initialises the recognizer and launches the
     * worker, START means frames are queued, and FAIL means frames only clear the drawn boxes
     * until createGesturesDetection resets it.
     */
    private static final int TRACK_STATUS_DEFAULT = 0;
    private static final int TRACK_STATUS_START = 1;
    private static final int TRACK_STATUS_FAIL = 2;
    /**
     * Handler message codes; the failure message is posted with arg1 = 1 and the frame message
     * carries the recognition result as obj.
     */
    private static final int MSG_Fail_GESTURES = 0;
    private static final int MSG_GESTURES_FRAME = 1;
    public static final int PALM_GESTEURES_VALUES = 4;
    public static final int OK_GESTEURES_VALUES = 13;
    private Context mContext;
    private OnHelperListener onHelperListener;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private GesturesListener gesturesListener;
    private GesturesHandler gesturesHandler;
    private boolean isTracking;                // 当前是否是实时监测
    private Vector<int[]> gesturesVectors;      // 实时监测数组
    private GestureRecognition mGestureRecognition;
    private GesturesInfo[] gesturesInfos;
    /**
     * Reused between calls of formatRectFromJniNew together with gesturesInfos, and rebuilt only
     * when the number of detected rects changes.
     */
    private RectGestures[] resultRectGestures;
    long time = 0L;
    private long gesturesCnnHandler = -1;
    private int status = TRACK_STATUS_DEFAULT;
    /**
     * Counts exceptions thrown while the worker handles a frame; at 10 the worker posts a failure
     * and exits. A frame arriving in DEFAULT status resets it.
     */
    private int trackErrorCount = 0;
    private int gesturesCount = 0;
    /**
     * Consecutive repeats of the same non -1 result; a first result r counts 0, then 1, 2, 3 on
     * the next equal results. The handler forwards the gesture only when this is above 2, so from
     * the fourth equal result in a row.
     */
    private int similarGesturesCount = 0;
    private int lastGesturesResult = 0;
    /**
     * Incremented each time startTracking launches a worker; an older worker sees the mismatch at
     * the start of its next round and exits without touching the queue or recognizer.
     */
    private volatile int trackingGeneration = 0;
    /**
     * The no-argument Handler constructor binds gesturesHandler to the Looper of the thread
     * calling this constructor, so listener callbacks run there.
     */
    public GesturesHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        gesturesHandler = new GesturesHandler(this);
        gesturesListener = new GesturesListener();
        gesturesVectors = new Vector<>();
        isTracking = false;
        mGestureRecognition = new GestureRecognition();
    }

    /**
     * Detaches from GestureThread, frees the listener's bitmap, empties the queue and releases the
     * recognizer under the helper lock, so it cannot happen during a worker round. A later
     * createGesturesDetection builds a new listener.
     */
    public void destroy(){
        stopGesturesDetection();
        if(gesturesListener != null){
            gesturesListener.clearListener();
            gesturesListener = null;
        }
        if(gesturesVectors != null){
            gesturesVectors.clear();
        }
        synchronized (this){
            if(mGestureRecognition != null){
                mGestureRecognition.release();
                mGestureRecognition = null;
            }
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    // 初始化跟踪算法和变量gesturesListener
    public void createGesturesDetection(){
        Log.d(TAG, "createGesturesDetection: status = "+status);
        // A call while already started is ignored; FAIL is turned back into DEFAULT so the next
        // frame re-initialises the recognizer and worker.
        if(status == TRACK_STATUS_START){
            return;
        }
        status = TRACK_STATUS_DEFAULT;
        if(gesturesListener == null){
            gesturesListener = new GesturesListener();
        }
        // Zeroes the stored frame size so it is taken from the next delivered frame.
        gesturesListener.prepareListener();
        GestureThread.getInstance().setOnGesturesListener(gesturesListener);
        isTracking = true;
    }


    /**
     * Reached from the listener on the DEFAULT frame; each call starts a new worker, and the
     * generation counter retires any previous one.
     */
    public void startGesturesDetection(){
        Log.d(TAG, "startGesturesDetection: ");
        isTracking = true;
        GestureThread.getInstance().startTracking();
        startTracking();
    }

    /**
     * Once isTracking is false the running worker clears the boxes, drops queued frames and
     * releases the recognizer at its next round. The boxes are also cleared here even when
     * tracking had already stopped.
     */
    public void stopGesturesDetection(){
        Log.d(TAG, "stopGesturesDetection: ");
        if(isTracking){
            isTracking = false;
            GestureThread.getInstance().setOnGesturesListener(null);
            status = TRACK_STATUS_DEFAULT;
        }
        if(mControlView != null){
            mControlView.drawGesturesRect(null);
        }
    }

    // 监测算法实现
    private void startTracking(){
        // 创建实时监测
        final int generation = ++trackingGeneration;
        // The generation is captured before the thread starts, so a quick second start makes this
        // worker exit at its first check.
        new Thread(new Runnable() {
            private IntBuffer mIntBuffer;
            private BigDecimal bigDecimal;
            @Override
            public void run() {
                // 每轮循环单独加锁，使帧数据可以在两轮之间写入
                while (true){
                    // The same monitor guards queuing in onPixelReader and recognizer release in
                    // destroy and the handler.
                    synchronized (GesturesHelper.this){
                        System.nanoTime();
                        // After ten failed frames the worker reports failure through the handler
                        // and stops; the handler then tears detection down on its own thread.
                        if(trackErrorCount >= 10){
                            status = TRACK_STATUS_FAIL;
                            Log.e(TAG, "onPixelReaded_error : trackErrorCount >= 10");
                            gesturesHandler.obtainMessage(MSG_Fail_GESTURES,1,0).sendToTarget();
                            return;
                        }
                        // A newer worker owns the queue and the recognizer; leave them to it.
                        if(generation != trackingGeneration){
                            return;
                        }
                        // Tracking was stopped, so this worker does the cleanup; a later DEFAULT
                        // frame creates a new recognizer.
                        if(!isTracking){
                            mControlView.clearObjectRect();
                            gesturesVectors.clear();
                            // 释放识别资源
                            if(mGestureRecognition != null){
                                mGestureRecognition.release();
                                mGestureRecognition = null;
                            }
                            Log.d(TAG, "startTracking_run: isTracking = false");
                            return;
                        }
                        // Nothing queued: the lock is released and the loop polls again at once.
                        if(gesturesVectors.size() < 1){
                            continue;
                        }
                        // Any exception while handling one frame is logged and counted, and the
                        // loop moves on to the next round.
                        try{
                            // Frames are taken oldest first.
                            int[] nums = gesturesVectors.remove(0);
                            // Skip count: with gesturesCount at 0, ten frames raise it to 10 and
                            // are dropped, and the eleventh resets it and is recognised.
                            if(gesturesCount < 10){
                                gesturesCount++;
                                continue;
                            }else{
                                gesturesCount = 0;
                            }
                            // Sized once from the first processed frame as width*height*4 ints. A
                            // later frame with more ints than that makes put throw, and the catch
                            // below counts it as an error.
                            if(mIntBuffer == null){
                                mIntBuffer = IntBuffer.allocate(gesturesListener.bitmapWidth * gesturesListener.bitmapHeight * 4);
                            }
                            mIntBuffer.clear();
                            mIntBuffer.put(nums);
                            mIntBuffer.position(0);
                            // copyPixelsFromBuffer reads the ARGB_8888 pixels from position 0,
                            // which is why the position is reset first.
                            Bitmap bitmap = Bitmap.createBitmap(gesturesListener.bitmapWidth, gesturesListener.bitmapHeight, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(mIntBuffer);

                            int degress = GestureThread.getInstance().getCurrentDegrees();
                            System.currentTimeMillis();
                            // 按当前角度旋转图像后再识别
                            Bitmap rect2DBitmap = rotateBimap(degress,bitmap);
                            // 调用Recognition进行手势识别
                            int reuslt = mGestureRecognition.Recognition(rect2DBitmap);
                            /* 统计同一个手势连续出现的次数 */
                            if(reuslt == -1){
                                similarGesturesCount = 0;
                            }else{
                                if(lastGesturesResult == reuslt){
                                    similarGesturesCount++;
                                }else{
                                    similarGesturesCount = 0;
                                }
                            }
                            // Stored even when -1, so after a lost hand the same gesture starts
                            // counting again from 0.
                            lastGesturesResult = reuslt;
                            Log.d(TAG, "startTracking run: ----- result = "+reuslt+",similarGesturesCount ="+similarGesturesCount+",currentDegrees ="+degress);
                            rect2DBitmap.recycle();
                            // With a listener set, leftover frames are dropped so the next
                            // recognised frame arrives after this result is posted.
                            if(onHelperListener != null){
                                if(gesturesVectors != null) gesturesVectors.clear();
                                gesturesHandler.obtainMessage(MSG_GESTURES_FRAME,reuslt).sendToTarget();
                            }
                        }catch (Exception e){
                            // The round is only skipped; the error counter decides when to give
                            // up.
                            Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : "+gesturesVectors.size());
                            e.printStackTrace();
                            trackErrorCount++;
                            continue;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * For 90 and 270 the rotated image is scaled by width/height to fit the original width: a
     * 720x1280 frame becomes 720x405 and is drawn at the top of a black 720x1280 canvas, so the
     * output size is unchanged. Other angles return a rotated copy whose size is the bounding box
     * of the turned image, equal to the input size at 0 and 180.
     */
    private Bitmap rotateBimap(int degrees,Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(degrees);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap botmapTemp;
        if (degrees == 90 || degrees == 270) {
            float scale = width * 1F / height;
            matrix.postScale(scale, scale, width * 1F / 2, height * 1F / 2);
            botmapTemp = Bitmap.createBitmap(bitmap,0, 0, width, height, matrix, true);
            Bitmap proportionBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();                      //创建画笔
            Canvas canvas = new Canvas(proportionBitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(botmapTemp,0,0,paint);
            return proportionBitmap;
        }else{
            return Bitmap.createBitmap(bitmap,0, 0, width, height, matrix, true);
        }
    }

    /**
     * Maps detector rects from a 720x1280 space back to preview coordinates for the current angle,
     * fills gesturesInfos and draws them; an empty array reports a lost hand and clears the boxes
     * instead.
     */
    private void formatRectFromJniNew(RectGestures[] rectGestures){
        int previewWidth = GestureThread.getInstance().getDefaultWidth();
        int previewHeight = GestureThread.getInstance().getDefaultHeight();
        // 宽高比 720/1280，保留3位小数
        float previewWidthScale = new BigDecimal(720f/1280f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float previewRatio = previewWidth * previewWidthScale;

        float scale = new BigDecimal(720f/(previewWidthScale * previewHeight)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float scaleHeight = 0;
        if(previewRatio >= previewHeight) {
            scaleHeight = new BigDecimal(720f / previewRatio).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            scaleHeight = new BigDecimal(720f / previewHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        int degrees = GestureThread.getInstance().getCurrentDegrees();
        if(rectGestures.length == 0){
            if(onHelperListener != null) onHelperListener.onLoseHand();
            if(mControlView != null) mControlView.drawGesturesRect(null);
            return ;
        }
        if(resultRectGestures == null || resultRectGestures.length != rectGestures.length){
            resultRectGestures = new RectGestures[rectGestures.length];
            gesturesInfos = new GesturesInfo[rectGestures.length];
            for (int i = 0; i < rectGestures.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }

        // Offsets that centre the scaled preview; coverY is recomputed inside the wide 90 and 270
        // branches.
        float coverX = (720f - previewWidth * scale)/2f;
        float coverY = (1280f - previewWidth * scaleHeight)/2f;
        // Angles other than 0, 90, 180 and 270 leave the coordinates from the previous call in the
        // reused objects.
        for (int i=0;i<rectGestures.length;i++){
            if(degrees == 0){
                resultRectGestures[i].x = (rectGestures[i].x - coverX)/scale;
                resultRectGestures[i].y = (rectGestures[i].y)/scale;
                resultRectGestures[i].width = rectGestures[i].width/scale;
                resultRectGestures[i].height = rectGestures[i].height/scale;
            }else if(degrees == 180){
                // 旋转180°时，按画面翻转坐标
                resultRectGestures[i].x = (720 - rectGestures[i].x - rectGestures[i].width - coverX)/scale;
                resultRectGestures[i].y = (1280 - rectGestures[i].y - rectGestures[i].height)/scale;
                resultRectGestures[i].width = rectGestures[i].width/scale;
                resultRectGestures[i].height = rectGestures[i].height/scale;
            }else if(degrees == 270){
                // At 90 and 270 the image was turned, so the detector's x and y and its width and
                // height swap roles and are divided by scaleHeight instead of scale.
                if(previewRatio > previewHeight) {
                    coverY = (720 - previewHeight * scaleHeight) / 2f;
                    resultRectGestures[i].x = (1280 - rectGestures[i].y - rectGestures[i].height) / scaleHeight;
                    resultRectGestures[i].y = (rectGestures[i].x - coverY) / scaleHeight;
                    resultRectGestures[i].width = rectGestures[i].height / scaleHeight;
                    resultRectGestures[i].height = rectGestures[i].width / scaleHeight;
                } else {
                    resultRectGestures[i].x = ((1280 - rectGestures[i].y) - coverY - rectGestures[i].height)/scaleHeight;
                    resultRectGestures[i].y = (rectGestures[i].x)/scaleHeight;
                    resultRectGestures[i].width = rectGestures[i].height/scaleHeight;
                    resultRectGestures[i].height = rectGestures[i].width/scaleHeight;
                }
            }else if(degrees == 90){
                if(previewRatio > previewHeight) {
                    coverY = (720 - previewHeight * scaleHeight)/2f;
                    resultRectGestures[i].x = (rectGestures[i].y)/scaleHeight;
                    resultRectGestures[i].y = (720 - rectGestures[i].x- rectGestures[i].width - coverY) / scaleHeight;
                    resultRectGestures[i].width = rectGestures[i].height / scaleHeight;
                    resultRectGestures[i].height = rectGestures[i].width / scaleHeight;
                } else {
                    resultRectGestures[i].x = (rectGestures[i].y - coverY)/scaleHeight;
                    resultRectGestures[i].y = (720  - rectGestures[i].x - rectGestures[i].width)/scaleHeight;
                    resultRectGestures[i].width = rectGestures[i].height/scaleHeight;
                    resultRectGestures[i].height = rectGestures[i].width/scaleHeight;
                }
            }
            // Label and probability pass through unchanged.
            resultRectGestures[i].prob = rectGestures[i].prob;
            resultRectGestures[i].label = rectGestures[i].label;
            // The box as x, y, width and height becomes RectF edges for drawing.
            gesturesInfos[i].rectF.left = resultRectGestures[i].x;
            gesturesInfos[i].rectF.top = resultRectGestures[i].y;
            gesturesInfos[i].rectF.right = resultRectGestures[i].x + resultRectGestures[i].width;
            gesturesInfos[i].rectF.bottom = resultRectGestures[i].y + resultRectGestures[i].height;
            gesturesInfos[i].label = resultRectGestures[i].label;
            gesturesInfos[i].score = resultRectGestures[i].prob;
        }

        // 绘制手势在手机上显示
        if(mControlView != null){
            mControlView.drawGesturesRect(gesturesInfos);
        }
    }

    /**
     * Writes a quality-100 JPEG named by the current millis under ATOM2/test on external storage;
     * any I/O error is printed and not rethrown.
     */
    private void saveBitmap(Bitmap bitmap){
        File out_file = new File(Environment.getExternalStorageDirectory()+"/ATOM2/test/" + System.currentTimeMillis() + "_test.jpg");
        if (!out_file.exists()) {
            try {
                out_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(out_file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * GestureThread's callback target: it records the frame size that the worker reads and routes
     * each frame by status.
     */
    private class GesturesListener implements GestureThread.OnGesturesListener {
        private RectF srcRect;
        private Rect2D destRect2D;
        private Bitmap destBitmap;
        private int bitmapWidth;
        private int bitmapHeight;

        public GesturesListener(){
            destRect2D = new Rect2D();
        }

        /**
         * Called by createGesturesDetection before reattaching.
         */
        public void prepareListener(){
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }

        public void clearListener(){
            if(destBitmap != null && !destBitmap.isRecycled()){
                destBitmap.recycle();
                destBitmap = null;
            }
        }

         @Override
        public void onPixelReader(IntBuffer buffer,int width,int height){
             // A frame arriving after stop marks FAIL; createGesturesDetection sets it back to
             // DEFAULT.
             if(!isTracking){
                 Log.e(TAG, "onPixelReaded_error : isTracking = false");
                 status = TRACK_STATUS_FAIL;
                 return;
             }
             if(buffer == null){
                 Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);
                 status = TRACK_STATUS_FAIL;
                 gesturesHandler.obtainMessage(MSG_Fail_GESTURES,1,0).sendToTarget();
                 return;
             }
             buffer.position(0);
             // While destBitmap is null, which prepareListener ensures, the size is updated on
             // every frame.
             if(destBitmap == null || (width != bitmapWidth && height != bitmapHeight)){
                 bitmapWidth = width;
                 bitmapHeight = height;
             }
             switch (status){
                 case TRACK_STATUS_START:
                     synchronized (GesturesHelper.this){
                         buffer.position(0);
                         // Above 25 queued frames the newest slot is overwritten instead of
                         // growing the queue. array() returns the buffer's backing array, so the
                         // queue keeps a reference, not a copy.
                         if(gesturesVectors.size() > 25){
                             gesturesVectors.set(gesturesVectors.size() - 1,buffer.array());
                         }else{
                             gesturesVectors.add(buffer.array());
                         }
                     }
                     break;
                 case TRACK_STATUS_DEFAULT:
                     // This frame only starts things: the recognizer is initialised under the
                     // lock, status becomes START and a worker is launched, and the frame itself
                     // is not queued.
                     trackErrorCount = 0;
                     // 初始化识别模型
                     synchronized (GesturesHelper.this){
                         if(mGestureRecognition == null){
                             mGestureRecognition = new GestureRecognition();
                         }
                         mGestureRecognition.init();
                     }
                     if(gesturesVectors == null) gesturesVectors = new Vector<>();
                     status = TRACK_STATUS_START;
                     // 启动手势检测
                     startGesturesDetection();
                     break;
                 case TRACK_STATUS_FAIL:
                     // In FAIL status each frame just clears the drawn boxes.
                     mControlView.clearObjectRect();
                     break;
             }
        }
    }


    /**
     * Holds the helper weakly; messages handled after it has been collected are ignored.
     */
    public static class GesturesHandler extends Handler {
        private WeakReference<GesturesHelper> gesturesHelperWeakReference;
        public GesturesHandler(GesturesHelper gesturesHelper){
            gesturesHelperWeakReference = new WeakReference<>(gesturesHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            GesturesHelper helper = gesturesHelperWeakReference.get();
            if(helper == null){
                return;
            }
            int what = msg.what;
            Object object = msg.obj;
            switch (what){
                case MSG_Fail_GESTURES:
                    // 失败处理
                    if(helper.mControlView != null){
                        helper.stopGesturesDetection();
                        helper.mControlView.clearObjectRect();
                        helper.gesturesVectors.clear();
                        synchronized (helper){
                            if(helper.mGestureRecognition != null){
                                helper.mGestureRecognition.release();
                                helper.mGestureRecognition = null;
                            }
                        }
                        helper.mControlView.drawGesturesRect(null);
                        helper.isTracking = false;
                    }
                    if(helper.onHelperListener != null){
                        helper.stopGesturesDetection();
                        // true with -1 tells the listener that detection failed.
                        helper.onHelperListener.onGestureListener(true,-1);
                    }
                    break;
                case MSG_GESTURES_FRAME:
                    int gesturesKey = -1;
                    if(object != null){
                        gesturesKey = (int) object;
                    }
                    if(helper.onHelperListener != null) {
                        // -1 means no hand; any other result is forwarded only once it has
                        // repeated, and otherwise -1 is sent with false.
                        if (gesturesKey == -1) {
                            helper.onHelperListener.onLoseHand();
                        } else {
                            if (helper.similarGesturesCount > 2) {
                                helper.onHelperListener.onGestureListener(false, gesturesKey);
                            } else {
                                helper.onHelperListener.onGestureListener(false, -1);
                            }
                        }
                    }
                    break;
            }
        }
    }

}
