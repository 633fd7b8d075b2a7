/*
 * Drives a multi-shot panorama capture: each finished shot's file path is queued, and a worker
 * thread feeds the queued images one by one into the native Panorama stitcher, then stitches and
 * blends them into one picture. Call setTotalPhoto first, then startOrderReturn, which clears the
 * queue, starts the worker and arms a timeout of 30 seconds per photo. The worker and the main
 * thread share the path queue and the stop and timeout flags. The worker reports only by posting
 * messages to PanoramicHandler, which calls the panoramic and helper listeners on its looper
 * thread. formatResolution picks the panorama picture size and restarts the preview through the
 * same handler.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.DngCreator;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2CameraResolutions;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.Panorama;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Overrides the save callbacks of Picture so each save or failure is posted to panoramicHandler
 * and handled on its looper thread, not on the calling thread.
 */
public class PanoramicHelper extends Picture {
    private static final String TAG = "PanoramicHelper";

    /**
     * Message codes handled by PanoramicHandler; the worker thread, the Picture callbacks and
     * restartPreview post them.
     */
    private static final int MSG_COMPOUND_SUCCEED = 0;
    private static final int MSG_COMPOUND_FAILED = 1;
    private static final int MSG_SAVE_PICTURE = 2;
    /**
     * Carries the camera rotation in arg1 and the target path in obj.
     */
    private static final int MSG_SAVE_YUV_PICTURE = 3;
    /**
     * arg1 and arg2 are 1 when a JPEG or a DNG was saved; the worker sends arg1 = 1 and arg2 = 0.
     */
    private static final int ON_PHOTO_PICTURE = 4;
    private static final int ON_COMPLETED_PATH = 5;
    private static final int ON_PHOTO_FAILED = 6;
    private static final int START_PREVIEW = 7;
    private static final int MSG_COMPOUND_TIME_OUT = 8;

    /**
     * Number of shots the worker waits for before stitching; setTotalPhoto replaces the default of
     * 4.
     */
    private int totalPhoto = 4;
    private int panoramicType;
    /**
     * Queue of shot paths: the photo-complete callback and addPath append, and the worker removes
     * from index 0, so shots are stitched in arrival order. Vector makes each single add or remove
     * synchronized across the two threads.
     */
    private Vector<String> panoramicPictures;
    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    private PanoramicHandler panoramicHandler;
    private OnPanoramicListener onPanoramicListener;
    private OnHelperListener onHelperListener;
    private int panoramicCount;
    /**
     * Set by the worker once totalPhoto images were added; stitching needs it together with index
     * == totalPhoto.
     */
    private boolean isAddSucceed;

    private TestThread testThread;
    /**
     * Polled by the worker at the top of each loop pass; destroy and onCompleted set it to stop
     * the run.
     */
    private boolean isStopThread;
    private boolean isRunning;
    /**
     * Paths recorded by takePanoramaPicture for the current run; startOrderReturn clears it.
     */
    private ArrayList<String> pathList;
    /**
     * Working directory for the shots; blend reads from it, and it is deleted after every stitch
     * attempt, whether it succeeds or fails.
     */
    private String temporaryPath;
    /**
     * Delay in milliseconds before MSG_COMPOUND_TIME_OUT fires; it stays 0 until setTotalPhoto
     * runs.
     */
    private long compoundTimeOut;
    /**
     * Set on the looper thread when the timeout fires; the worker stops at its next check, and a
     * stitch that finishes late is treated as failed.
     */
    private boolean isCompoundTimeOut;
    /**
     * Gates the photo-complete callback, so shots only reach the queue after startOrderReturn.
     */
    private boolean isTakingPicture;

    /**
     * The handler is built with no explicit Looper, so it binds to the constructing thread's
     * Looper; the helper must be created on a thread that has one.
     */
    public PanoramicHelper(Context mContext, MyGLSurfaceView mGLSurfaceView, ControlView mControlView) {
        panoramicHandler = new PanoramicHandler(this);
        this.mContext = mContext;
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        panoramicPictures = new Vector<>();
        pathList = new ArrayList<>();
        temporaryPath = CameraUtils.BASE_PATH + "temporary/";
        init();
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Setting isStopThread stops a running worker only at its next loop check, at most about 300
     * ms while it waits for shots; the flag is not read during stitching or blending.
     */
    public void destroy() {
        isStopThread = true;
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, null);
        M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        // Only the delayed messages go; results already posted by a finished run are still
        // delivered, as release() calls this from compoundSucceed.
        if (panoramicHandler != null) {
            panoramicHandler.removeMessages(START_PREVIEW);
            panoramicHandler.removeMessages(MSG_COMPOUND_TIME_OUT);
        }
        clear();
    }

    @Override
    public void onSaveFile(String path) {
        if (panoramicHandler != null) {
            panoramicHandler.obtainMessage(MSG_SAVE_PICTURE, path).sendToTarget();
        }
    }

    @Override
    public void onSaveFilterJpeg(String path) {
        if (panoramicHandler != null) {
            // The rotation is read when the message is posted, not when the save runs.
            panoramicHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, CameraUtils.getInstance().getCameraRotation(), 0, path).sendToTarget();
        }
    }

    @Override
    public void onCompletedPath(String path) {

    }

    @Override
    public void onFailed(String msg) {
        if (panoramicHandler != null) {
            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, msg).sendToTarget();
        }
    }

    /**
     * Must run before startOrderReturn, because the worker reads totalPhoto and the timer uses
     * compoundTimeOut. Each photo gets 30 s, so 4 photos give 4 * 30 * 1000 = 120000 ms.
     */
    public void setTotalPhoto(int data, int panoramicType) {
        totalPhoto = data;
        this.panoramicType = panoramicType;
        compoundTimeOut = totalPhoto * 30 * 1000;
    }

    /**
     * Starts one shot into temporaryPath. The path is queued for stitching only when M2Camera2
     * reports completion through the listener set in setCompletePhotoListener, or through addPath.
     */
    public void takePanoramaPicture(int currentPhotoIndex) {
        Log.d(TAG, "takePanoramaPicture: currentPhotoIndex = " + currentPhotoIndex);
        CameraUtils.getInstance().saveMediaPath(false, 5, mContext);
        CameraUtils.getInstance().setShowSaveToast(false);
        M2Camera2.getInstance().lockFocus();

        // The directory must exist before the capture writes into it; it is deleted after each
        // stitch attempt, so it is recreated here.
        File file = new File(temporaryPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        CameraUtils.getInstance().takeAnalogPanoramic(temporaryPath, currentPhotoIndex);

        pathList.add(CameraUtils.getInstance().getCurrentPath());
    }

    public void stopOrderReturn(boolean isCompleted) {

    }

    /**
     * Resets the run and starts a new worker; the thread's constructor resets isStopThread and
     * isAddSucceed again before start.
     */
    public void startOrderReturn() {
        isTakingPicture = true;
        pathList.clear();
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, onCamera2ImageDataListener);
        File file = new File(CameraUtils.BASE_PATH + "analogPanoramic/");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (panoramicPictures != null) {
            panoramicPictures.clear();
        } else {
            panoramicPictures = new Vector<>();
        }
        isStopThread = false;
        // Cleared before the worker starts, so a timeout from an earlier run cannot stop the new
        // one at its first check.
        isCompoundTimeOut = false;
        testThread = new TestThread();
        testThread.start();
        if (panoramicHandler != null) {
            // Armed after the thread starts; onCompleted removes it when the worker ends, so only
            // a run still going after compoundTimeOut gets the timeout.
            panoramicHandler.sendEmptyMessageDelayed(MSG_COMPOUND_TIME_OUT, compoundTimeOut);
        }
    }

    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {
        @Override
        public void onJpegImageAvailable(byte[] bytes) {
            // Frames are saved through the Picture helpers only when currentShootingModel equals
            // 1; otherwise this listener ignores them.
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                saveJPEGPicture(bytes);
            }
        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image) {
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                saveDngPicture(dngCreator, image);
            }
        }
    };

    /**
     * Worker thread that consumes panoramicPictures, adds each image to the native stitcher, then
     * stitches, blends and reports through panoramicHandler.
     */
    private class TestThread extends Thread {
        private int index;
        private String path;
        public TestThread() {
            isAddSucceed = false;
            isStopThread = false;
            index = 0;
            path = null;
        }

        @Override
        public void run() {
            isRunning = true;
            if (mContext == null) {
                onCompleted();
                return;
            }
            CameraUtils.getInstance().saveMediaPath(false, 5, mContext);
            // The final panorama is written to this path, which saveMediaPath has just chosen; an
            // empty path ends the run before any native call.
            String currentPath = CameraUtils.getInstance().getCurrentPath();
            if (TextUtils.isEmpty(currentPath)) {
                onCompleted();
                return;
            }
            // Returns a native handle; only a positive value is valid. It is later passed to
            // addimg and stitching. A failure here ends the run through onCompleted and posts no
            // failure message.
            long initResult = Panorama.initpanorama(totalPhoto, panoramicType, 1, "spherical", currentPath);
            if (initResult <= 0) {
                Log.e(TAG, "NewCompoundThread_run: initResult = " + initResult);
                onCompleted();
                return;
            }
            while (true) {
                try {
                    if (isStopThread || panoramicPictures == null || isCompoundTimeOut) {//这里应该要判断标志位，不然合成失败计时器到了一直在这里循环也不是办法
                        Log.w(TAG, "run: 44444444444444");
                        onCompleted();
                        break;
                    }
                    Log.d(TAG, "NewCompoundThread_run: compoundVector.size() = " + panoramicPictures.size() + " , index = " + index);
                    // With an empty queue the worker polls every 300 ms until totalPhoto images
                    // have been consumed or a stop flag is set.
                    if (panoramicPictures.size() < 1) {
                        if (index != totalPhoto) {
                            Thread.sleep(300);
                            continue;
                        } else {
                            isAddSucceed = true;
                            break;
                        }
                    } else {
                        // Once totalPhoto images have been consumed, any extra queued path is left
                        // unread.
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            break;
                        }
                        // index counts consumed shots from 1, and addimg receives index - 1 as a
                        // zero-based position. With 4 photos the positions are 0, 1, 2 and 3.
                        path = panoramicPictures.remove(0);
                        index++;
                        Log.d(TAG, "NewCompoundThread_run: path = " + path);
                        // An empty path ends the run without posting a failure message.
                        if (TextUtils.isEmpty(path)) {
                            Log.w(TAG, "run: 33333333333333333333333");
                            onCompleted();
                            break;
                        }
                    }
                    if (index < 1) {//这里应该不用判断isStopThread，已经在最外面判断了
                        Log.w(TAG, "run: 1111111111111111111111111111111");
                        onCompleted();
                        break;
                    }
                    File file = new File(path);
                    // A missing shot file fails the whole run: listeners get compoundFaild and
                    // onFailed, and no stitching happens.
                    if (!file.exists()) {//这里应该不用判断isStopThread
                        Log.w(TAG, "run: 1111111111111111111111111111111");
                        if (panoramicHandler != null) {
                            panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: file not exists").sendToTarget();
                        }
                        onCompleted();
                        break;
                    }
                    // Any non-zero result from addimg is a failure and posts both failure
                    // messages.
                    int addResult = Panorama.addimg(initResult, path, index - 1);//已经在上面判断isStopThread了
                    if (addResult != 0) {
                        Log.e(TAG, "NewCompoundThread_run: addResult = " + addResult);
                        if (panoramicHandler != null) {
                            panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: addResult = " + addResult).sendToTarget();
                        }
                        onCompleted();
                        break;
                    } else {
                        // After the last add, for example the 4th of 4, the loop exits with
                        // isAddSucceed set so stitching can start.
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            Log.w(TAG, "run: 2222222222222222222");
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception, for example an interrupted sleep, is printed and the loop
                    // starts its next pass with the same index.
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "NewCompoundThread_run: index = " + index + " , totalPhoto = " + totalPhoto+
                    " , isAddSucceed = "+isAddSucceed);
            // Reached with both conditions true only when every image was added; each failed exit
            // has already called onCompleted and falls through to the return below.
            if (index == totalPhoto && isAddSucceed) {
                int compoundResult = Panorama.stitching(initResult);//已经在上面判断isStopThread了
                Log.d(TAG, "run: compoundResult = " + compoundResult+" , isCompoundTimeOut = "+isCompoundTimeOut);
                // The && order means blend runs only when stitching returned 0, and the timeout is
                // checked last, so a stitch finishing after the timeout is reported as failed.
                if (compoundResult == 0 && blend(temporaryPath, currentPath) && !isCompoundTimeOut) {
                    // The media entry is saved before success is posted, and the temporary folder
                    // is deleted only after blend has read it.
                    CameraUtils.getInstance().saveMedia(currentPath, true);
                    panoramicHandler.sendEmptyMessage(MSG_COMPOUND_SUCCEED);
                    deleteDirWihtFile(new File(temporaryPath));
                    if (panoramicHandler != null) {
                        // Posted after MSG_COMPOUND_SUCCEED; the handler delivers messages in
                        // order, so listeners see success, then the saved-photo flags, then the
                        // final path.
                        panoramicHandler.obtainMessage(ON_PHOTO_PICTURE, 1, 0).sendToTarget();
                    }
                    if (panoramicHandler != null) {
                        panoramicHandler.obtainMessage(ON_COMPLETED_PATH, currentPath).sendToTarget();
                    }
                } else {//这里应该不用判断isStopThread
                    Log.e(TAG, "NewCompoundThread_run: compoundResult = " + compoundResult);
                    deleteDirWihtFile(new File(temporaryPath));
                    // On failure the temporary folder is still deleted, so the next run starts
                    // with an empty directory.
                    panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                    if (panoramicHandler != null) {
                        panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: compoundResult = " + compoundResult).sendToTarget();
                    }
                }
                onCompleted();
                return;
            }
            return;
        }

        /**
         * Second native stage: it reloads the stitch data from temporaryPath, pushes the images
         * using one worker per CPU core, and writes the blended panorama to currentPath. A
         * non-zero status at any step returns false.
         */
        private boolean blend(String temporaryPath, String currentPath) {
            // Only a negative handle is treated as failure here; 0 passes, unlike the init check
            // in run.
            long handler = Panorama.initfromyaml(temporaryPath, "spherical");
            if (handler < 0) {
                Log.e(TAG, "blend: handler = " + handler);
                return false;
            }
            //获取CPU核数可能抛出异常，失败时使用默认值4
            int callbackNum = 4;
            try {
                callbackNum = FileUtil.getNumCores();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int ret = Panorama.pushimg(handler, callbackNum);
            if (ret != 0) {
                Log.e(TAG, "blend: ret = " + ret);
                return false;
            }
            int stitchResult = Panorama.blend(handler, currentPath, true);
            Log.d(TAG, "blend: stitchResult = " + stitchResult);
            return stitchResult == 0;
        }

        /**
         * Ends a run: it resets the worker state and removes the pending timeout, so a finished or
         * aborted run cannot report a timeout later.
         */
        private void onCompleted() {
            Log.d(TAG, "NewCompoundThread_run: onCompleted");
            isStopThread = true;
            path = null;
            index = 0;
            isRunning = false;
            if (panoramicHandler != null) {
                panoramicHandler.removeMessages(MSG_COMPOUND_TIME_OUT);
            }
        }
    }

    /**
     * Deletes the files of a directory, recurses into its subfolders, then removes the directory
     * itself. A null or missing directory is a no-op, and delete failures and exceptions are
     * ignored.
     */
    private void deleteDirWihtFile(File dir) {
        Log.d(TAG, "deleteDirWihtFile: ");
        if (dir == null) {
            return;
        }
        try {
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete(); // 删除所有文件
                        } else if (file.isDirectory()) {
                            deleteDirWihtFile(file); // 递规的方式删除文件夹
                        }
                    }
                }
                dir.delete();// 删除目录本身
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isTakePicture true, each completed capture appends CameraUtils' current path to the
     * queue and then calls onTakePicture. With false, the camera callback is removed, and the
     * listener is kept only for compound results.
     */
    public void setCompletePhotoListener(boolean isTakePicture, OnPanoramicListener listener) {
        this.onPanoramicListener = listener;
        if (isTakePicture) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    if (isTakingPicture) {
                        // Runs 100 ms later on the handler's looper thread, and reads the current
                        // path at that time, not at completion.
                        panoramicHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (panoramicPictures != null) {
                                    panoramicPictures.add(CameraUtils.getInstance().getCurrentPath());
                                }
                                if (listener != null) {
                                    listener.onTakePicture();
                                }
                            }
                        }, 100);
                    }
                }
            });
        } else {
            M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        }
    }

    public interface OnPanoramicListener {
        void compoundSucceed();

        void compoundFaild();

        void onTakePicture();
    }

    /**
     * Appends to the same queue the worker consumes, recreating it if it was set to null.
     */
    public void addPath(String path) {
        if (panoramicPictures == null) {
            panoramicPictures = new Vector<>();
        }
        panoramicPictures.add(path);
    }

    @Override
    public void onSaveJpeg(boolean isSave) {

    }

    @Override
    public void onSaveDng(boolean isSave) {

    }

    /**
     * Static and holding the helper only weakly, so queued or delayed messages do not keep the
     * helper alive; messages that arrive after it is collected are dropped.
     */
    public static class PanoramicHandler extends Handler {
        private WeakReference<PanoramicHelper> photoHelperWeakReference;

        public PanoramicHandler(PanoramicHelper photoHelper) {
            photoHelperWeakReference = new WeakReference<>(photoHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            PanoramicHelper panoramicHelper = photoHelperWeakReference.get();
            if (panoramicHelper == null) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPOUND_SUCCEED:
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundSucceed();
                    }
                    break;
                case MSG_COMPOUND_FAILED:
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundFaild();
                    }
                    break;
                case MSG_SAVE_PICTURE:
                    String currentPath = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + currentPath);
                    // Takes the first bitmap in the inherited jpegBitmapVector, so each save must
                    // be posted in the same order its bitmap was queued.
                    panoramicHelper.saveFile(panoramicHelper.jpegBitmapVector.remove(0), currentPath);
                    break;
                case MSG_SAVE_YUV_PICTURE:
                    currentPath = (String) msg.obj;
                    int cameraDirection = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + currentPath);
                    panoramicHelper.saveFile(currentPath, cameraDirection);
                    break;
                case ON_PHOTO_PICTURE:
                    boolean isSaveJPEGPicture = msg.arg1 == 1;
                    boolean iSSaveDngPicture = msg.arg2 == 1;
                    if (panoramicHelper.onHelperListener != null) {
                        panoramicHelper.onHelperListener.onPhotoPicture(isSaveJPEGPicture, iSSaveDngPicture);
                    }
                    break;
                case ON_COMPLETED_PATH:
                    if (msg.obj != null) {
                        String path = (String) msg.obj;
                        if (panoramicHelper.onHelperListener != null) {
                            panoramicHelper.onHelperListener.onCompletedPath(path);
                        }
                    }
                    break;
                case ON_PHOTO_FAILED:
                    if (msg.obj != null) {
                        String msgStr = (String) msg.obj;
                        if (panoramicHelper.onHelperListener != null) {
                            panoramicHelper.onHelperListener.onFailed(msgStr);
                        }
                    }
                    break;
                case START_PREVIEW:
                    // Removes pending duplicates, because restartPreview may schedule this both
                    // from the session-close callback and from its own fallback delay.
                    panoramicHelper.panoramicHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", null);
                    M2Camera2.getInstance().startPreview();
                    if (panoramicHelper.mGLSurfaceView != null) {
                        panoramicHelper.mGLSurfaceView.clearDraw(false);
                    }
                    break;
                case MSG_COMPOUND_TIME_OUT:
                    // The flag stops the worker at its next check. Both listeners are told of the
                    // failure here, whatever the worker is doing.
                    panoramicHelper.isCompoundTimeOut = true;
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundFaild();
                    }
                    if (panoramicHelper.onHelperListener != null) {
                        panoramicHelper.onHelperListener.onFailed("MSG_COMPOUND_TIME_OUT");
                    }
                    break;
            }
        }
    }

    /**
     * Picks the panorama picture size, stores it, resizes the preview and restarts it. The
     * resolutionIndex argument is used only when no panorama resolution table or stored index
     * exists.
     */
    public void formatResolution(String resolutionIndex) {
        CameraSize CameraSize = null;
        String panoramaIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(1);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_panorama();
        Log.d(TAG, "formatResolution: panoramaIndex = " + panoramaIndex + " , cameraResolutions = " + cameraResolutions);
        if (cameraResolutions != null && !TextUtils.isEmpty(panoramaIndex)) {
            // A stored panorama index plus a resolution table decides the size directly, with no
            // ratio matching.
            CameraSize = cameraResolutions.getCameraSize1(panoramaIndex);
        } else {
            if (TextUtils.isEmpty(resolutionIndex)) {
                resolutionIndex = panoramaIndex;
            }
            CameraSize display_size = Atom2Account.getInstance().userInfo.camera2Parameters.getDisplaySize();
            double standardRatio;
            // Full screen uses the display's long side over its short side, rounded to 3 decimals;
            // for example 2340 x 1080 gives 2.167.
            if ("full".equals(resolutionIndex) || mContext.getString(R.string.full_screen).equals(resolutionIndex)) {
                if (display_size.getWidth() > display_size.getHeight()) {
                    standardRatio = new BigDecimal(display_size.getWidth() / (float) display_size.getHeight()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                } else {
                    standardRatio = new BigDecimal(display_size.getHeight() / (float) display_size.getWidth()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
            } else if ("16:9".equals(resolutionIndex)) {
                // Fixed ratios round the same way: 16:9 gives 1.778 and 4:3 gives 1.333.
                standardRatio = new BigDecimal(16f / 9f).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else if ("4:3".equals(resolutionIndex)) {
                standardRatio = new BigDecimal(4f / 3f).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                // Any other index falls back to 4:5, that is 0.8.
                standardRatio = new BigDecimal(4f / 5f).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            List<CameraSize> cameraSizeList = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            for (CameraSize CameraSize1 : cameraSizeList) {
                Log.d(TAG, "formatResolution: cameraSize = " + CameraSize1.getWidth() + " x " + CameraSize1.getHeight());
            }
            CameraSize = getOptimalSize(cameraSizeList, standardRatio);
        }
        Log.d(TAG, "formatResolution: result = " + CameraSize);
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(CameraSize);
        if (mGLSurfaceView != null) {
            mGLSurfaceView.setPreviewSize(CameraSize, mControlView);
        }
        // The new size only takes effect after the preview session restarts.
        restartPreview();
    }

    /**
     * Restarts the preview by scheduling START_PREVIEW. If the close listener runs, it replaces
     * any pending start with one 200 ms later.
     */
    private void restartPreview() {
        M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                panoramicHandler.removeMessages(START_PREVIEW);
                panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        // With no open session nothing will call onClose, so the start is scheduled directly.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            panoramicHandler.removeMessages(START_PREVIEW);
            panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            if (mGLSurfaceView != null) {
                //调整分辨率
                mGLSurfaceView.clearDraw(true);
            }
            // A 1000 ms fallback start, in case the close callback does not come first; if it does
            // come, onClose removes this message.
            panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * Returns the size whose width/height ratio, rounded to 3 decimals, is closest to targetRatio.
     * A null list gives null, and an empty list makes get(0) throw.
     */
    private CameraSize getOptimalSize(List<CameraSize> previewSizes, double targetRatio) {
        Log.d(TAG, "getOptimalPreviewSize()");

        CameraSize optimalSize = null;
        if (previewSizes == null) return null;

        // A ratio of 0 means the current display in landscape: the larger side is divided by the
        // smaller, for example 1920 x 1080 gives 1.778.
        if (targetRatio == 0) {
            Point display_size = new Point();
            BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(display_size);
            if (display_size.x < display_size.y) {
                display_size.set(display_size.y, display_size.x);
            }
            Log.d(TAG, "display_size: " + display_size.x + " x " + display_size.y);
            targetRatio = new BigDecimal(display_size.x / (float) display_size.y).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        Log.d(TAG, "getOptimalPreviewSize: ratio = " + targetRatio);
        // Starting minDiff at targetRatio accepts only sizes whose ratio lies strictly between 0
        // and twice the target. For a target of 1.333, 1920 x 1080 (1.778, diff 0.445) qualifies,
        // and 1600 x 1200 (diff 0) then wins.
        double minDiff = targetRatio;
        // Try to find an size match aspect ratio and size
        for (CameraSize size : previewSizes) {
            double ratio = new BigDecimal(size.getWidth() / (float) size.getHeight()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            double diff = targetRatio - ratio;
            // Strict < keeps the earliest of several sizes with the same difference.
            if (Math.abs(diff) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(diff);
            }
        }

        Log.d(TAG, "getOptimalPreviewSize: optimalSize = " + optimalSize);

        if (optimalSize == null) {
            // If no size qualified, the first listed size is used.
            optimalSize = previewSizes.get(0);
        }
        return optimalSize;
    }
}
