/*
 * Runs delay (interval) shooting on the camera. It picks preview and picture sizes from the
 * account's camera parameters, starts and stops an encoder on the GL surface's camera render, and
 * paces repeated still captures through a message handler. startRecorder either reconfigures the
 * image reader first and starts from the camera's configEnd callback, or starts at once.
 * startDelayRecorder then schedules the first capture for shooting models 4, 5 and 6, and each
 * completed photo schedules the next one. Progress and completion reach OnHelperListener through
 * ON_DELAY_FRAME messages on the same handler, and stopDelayRecorder drops every pending message.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.atom2.utils.BottomMenuVideoUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2CameraResolutions;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DelayHelper {
    private static final String TAG = "DelayHelper";
    /**
     * Message codes handled by DelayHandler. Each must stay distinct, because removeMessages and
     * the switch both work per code.
     */
    private static final int RESTART_PREVIEW = 1;
    private static final int M2_TAKE_DELAY_PICTURE = 2;
    private static final int SET_IMAGEREADER_CALLBACK = 3;
    private static final int DELAY_RECORDER_TIMEOUT = 4;
    private static final int START_PREVIEW = 5;
    private static final int ON_DELAY_FRAME = 6;
    private static final int DELAY_CHECK_REMAIN_BTMAP = 7;

    /**
     * Values for currentRecorderStatue. This class never assigns the pause value itself; the
     * photo-complete callback only reads it.
     */
    public static int is_Init_Recorder_Statu = 0;
    public static int is_Recordering_Statu = 1;
    public static int is_Pause_Recorder_Statu = 2;


    public int currentRecorderStatue = is_Init_Recorder_Statu;
    /**
     * Count of photos completed in the current run. startDelayRecorder resets it, and complete()
     * compares it with getDelayAllCount.
     */
    private int staticDelayVideoCount = 0;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;
    /**
     * Reference time for measuring how long a capture took. The handler sets it when a capture is
     * requested, moved back by however late the message ran.
     */
    private long takePictureTime;
    private DelayHandler delayHandler;
    private OnHelperListener onHelperListener;
    /**
     * Path given to the running encoder. ON_DELAY_FRAME reports completion and stops only when
     * this is non-empty.
     */
    private String videoPath;

    public DelayHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        // The handler is built with no Looper argument, so it runs on the Looper of the thread
        // that constructs this helper, and every message below runs there.
        delayHandler = new DelayHandler(this);
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    public void onStop() {
        // Stops without saving. isComplete is false, so stopEncoder receives true as its third
        // argument.
        stopRecorder(false, false);
    }

    /**
     * Models 1, 2, 4, 5 and 6 size the preview from the picture size, and model 3 from the video
     * size. Model 7 prefers the selected high video size when the list is non-empty and a
     * selection exists. Any other model leaves the preview size unchanged.
     */
    public void changeSurfaceSize(int shootingModel) {
        CameraSize cameraSize = null;
        switch (shootingModel) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                break;
            case 3:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                break;
            case 7:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                List<CameraVideoSize> highVideoSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes();
                if (highVideoSizes.size() > 0) {
                    CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (highVideoSize != null) {
                        cameraSize = new CameraSize(highVideoSize.getWidth(), highVideoSize.getHeight(), null);
                    }
                }
                break;
        }
        if (cameraSize != null) {
            mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        }
    }

    public int getRecorderStatus() {
        return currentRecorderStatue;
    }

    /**
     * 开始录制
     */
    public boolean startRecorder() {
        // The returned frame value is discarded.
        Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();
        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        // This check also keeps the width-times-height divisor below from being zero.
        if (videoSize.getWidth() == 0 || videoSize.getHeight() == 0) {
            stopRecorder(false, false);
            Log.e(TAG, "startRecorder: videoSize = " + videoSize.toString());
            return false;
        }
        int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        double factor = 0.1f;
        long startQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // startQuality is a long and the pixel count an int, so this is integer division:
        // 20,000,000 / (1920 × 1080 = 2,073,600) gives 9, not 9.64.
        double v = startQuality / (videoSize.getWidth() * videoSize.getHeight());
        // Continuing the example with videoQuality 1: 9 − 1 × 2 × 0.9 = 7.2, then halved to 3.6.
        // With videoQuality 0 it stays 9 and becomes 9 × 3 / 5 = 5.4. The result is clamped to at
        // least 1.
        double quality = v - videoQuality * 2 * (factor * v);
        Log.d(TAG, "startRecorder: quality1111 = " + quality + " , maxBitRate = " + startQuality);
        if (videoQuality == 0) {
            quality *= 3;
            quality /= 5;
        } else {
            quality /= 2;
        }
        if (quality < 1) {
            quality = 1;
        }
        Log.d(TAG, "startRecorder: quality2222 = " + quality + " , " + (videoSize.getWidth() * videoSize.getHeight() * quality));
        String currentPath = CameraUtils.getInstance().getRecorderPath(mContext);
        // Flash mode 2 is applied only on API 26 and above. Every other case forces flash mode 0.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            M2Camera2.getInstance().setFlashMode(2);
        } else {
            M2Camera2.getInstance().setFlashMode(0);
        }
        // When no image surface is attached yet, the session must be rebuilt with an image reader
        // first. Recording then starts asynchronously from configEnd, and this method returns true
        // before the encoder has started.
        if (!M2Camera2.getInstance().isAddImageSurface()) {
            CameraSize size = getPictureSizeFromQuality();
            // A null tag makes the close listener register under TAG.
            setImageReadeCallback(size, null);
            M2Camera2.getInstance().setDelayImageFormatConfigListener(new M2Camera2.DelayImageFormatConfigListener() {
                @Override
                public void configStart() {
                }

                @Override
                public void configEnd() {
                    // The listener removes itself first, so a later session configuration cannot
                    // start a second recording. Exceptions from the asynchronous start are only
                    // printed, because startRecorder has already returned.
                    M2Camera2.getInstance().setDelayImageFormatConfigListener(null);
                    M2Camera2.getInstance().setStartDelay(true);
                    try {
                        startDelayRecorder(currentPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
                stopRecorder(false, false);
                Log.e(TAG, "startRecorder: mGLSurfaceView = " + mGLSurfaceView);
                return false;
            }
            // The synchronous path locks AE before starting. stopDelayRecorder releases that lock.
            M2Camera2.getInstance().setAEModeLock(true, true);
            M2Camera2.getInstance().setStartDelay(true);
            try {
                startDelayRecorder(currentPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * isSave is passed straight to stopEncoder, while isComplete is passed negated. Flash is reset
     * only when flash mode 2 was in use.
     */
    public void stopRecorder(boolean isSave, boolean isComplete) {
        stopDelayRecorder(isSave, isComplete);
        // The flash reset runs even when no recording was active, because stopDelayRecorder's
        // early return does not skip it.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * 开始录制
     */
    private void startDelayRecorder(String currentPath) throws Exception {
        // When the render is missing, this only logs and returns normally. Callers therefore get
        // no exception, and the status stays unchanged.
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            Log.d(TAG, "startDelayRecorder: currentPath = " + currentPath);
            CameraUtils.getInstance().setFocusMode();
            CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            // The capture rotation is stored before the encoder starts, so frames read during this
            // run use it.
            Atom2Account.getInstance().userInfo.cameraParameter.pixelReaderRotation = CameraUtils.getInstance().getCameraRotation();
            M2Camera2.getInstance().setShowShutter(false);
            boolean useCamera2 = CameraUtils.getInstance().isUseCamera2();

            // Only models 4, 5 and 6 schedule timed captures. Other models just start the encoder.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 4 || Atom2Account.getInstance().userInfo.currentShootingModel == 5
                    || Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
                setTakePictureCallBack(useCamera2);
                staticDelayVideoCount = 0;
                int delayTime = getDelayTime();
                // arg1 carries the requested delay and obj the send time. The handler uses both to
                // work out how late the message ran.
                Message message = delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, delayTime, 0, System.currentTimeMillis());
                delayHandler.sendMessageDelayed(message, delayTime);
            }
            // The status is set before startEncoder so that the stopDelayRecorder call in the
            // catch block passes its status check and tears the run down.
            currentRecorderStatue = is_Recordering_Statu;
            try {
                videoPath = currentPath;
                mGLSurfaceView.getCameraRender().startEncoder(currentPath);
            } catch (Exception e) {
                e.printStackTrace();
                stopDelayRecorder(false, false);
                // Rethrown so startRecorder's synchronous path can return false.
                throw e;
            }
        } else {
            Log.e(TAG, "startDelayRecorder: mGLSurfaceView = " + mGLSurfaceView);
        }
    }

    /**
     * When this is true, M2_TAKE_DELAY_PICTURE is deferred instead of capturing.
     */
    private boolean delayVideoNeedWaitToEncode() {
        if (mGLSurfaceView == null) {
            return false;
        }
        return mGLSurfaceView.getCameraRender().delayVideoNeedWaitToEncode();
    }

    /**
     * 停止录制
     */
    private void stopDelayRecorder(boolean isSave, boolean isComplete) {
        Log.d(TAG, "stopDelayRecorder : ----------------- videoPath = " + videoPath);
        // These three steps run whatever the status is. A start still waiting for configEnd is
        // cancelled, and pending captures, previews and frame reports are all dropped.
        M2Camera2.getInstance().setStartDelay(false);
        M2Camera2.getInstance().setDelayImageFormatConfigListener(null);
        delayHandler.removeCallbacksAndMessages(null);
        // When not recording, a repeated stop only repeats the clearing above.
        if (currentRecorderStatue != is_Recordering_Statu) {
            return;
        }
        M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        M2Camera2.getInstance().setShowShutter(true);
        M2Camera2.getInstance().setAEModeLock(false, false);
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            // The isComplete flag is passed inverted. ON_DELAY_FRAME's completion stop therefore
            // sends false, and onStop sends true.
            mGLSurfaceView.getCameraRender().stopEncoder(isSave, onHelperListener, !isComplete);
        }
        currentRecorderStatue = is_Init_Recorder_Statu;
        Log.d(TAG, "stopDelayRecorder: -----------------end ");
    }

    /**
     * Applies a new image reader size once the preview session has closed. Either the close
     * listener or a 1000 ms timer posts SET_IMAGEREADER_CALLBACK, and the handler removes the
     * other copy when it runs, so the first trigger does the work.
     */
    public void setImageReadeCallback(final CameraSize cameraSize, String tag) {
        Log.d(TAG, "setImageReadeCallback: " + cameraSize + " , " + tag);
        if (tag == null) {
            tag = TAG;
        }
        M2Camera2.getInstance().setOnSessionCloseListener(tag, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
                delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize).sendToTarget();
            }
        });
        M2Camera2.getInstance().setCameraConfig(false);
        // With no session there is nothing to wait for, so the message is posted right away.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
            delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize).sendToTarget();
        } else {
            M2Camera2.getInstance().closePreviewSession();
            delayHandler.sendMessageDelayed(delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize), 1000);
        }
    }

    private void setTakePictureCallBack(final boolean useCamera2) {
        // The capture-complete callback drives the capture loop. Each photo cancels any pending
        // capture or timeout, reports progress, and schedules the next capture.
        M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
            @Override
            public void complete() {
                // Time since the capture was requested. It is subtracted from the next interval,
                // so spacing is measured from request to request rather than from completion.
                long tempTime = System.currentTimeMillis() - takePictureTime;
                staticDelayVideoCount++;
                delayHandler.removeMessages(M2_TAKE_DELAY_PICTURE);
                Log.d(TAG, "setTakePictureCallBack  complete: staticDelayVideoCount = " + staticDelayVideoCount);
                delayHandler.removeMessages(DELAY_RECORDER_TIMEOUT);
                // While paused, the count still advances but no further capture is scheduled.
                if (currentRecorderStatue == is_Pause_Recorder_Statu) {
                    return;
                }
                int delayAllCount = getDelayAllCount();
                Log.d(TAG, "setTakePictureCallBack  complete: delayAllCount = " + delayAllCount);
                // A total of 0 means no limit. Every frame is reported, and capturing goes on
                // until stopped.
                if (delayAllCount == 0) {
                    if (delayHandler != null) {
                        delayHandler.obtainMessage(ON_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                    }
                } else if (staticDelayVideoCount >= delayAllCount) {
                    if (onHelperListener != null) {
                        if (delayHandler != null) {
                            delayHandler.obtainMessage(ON_DELAY_FRAME, 0, 0, true).sendToTarget();
                        }
                        return;
                    }

                } else if (onHelperListener != null && delayHandler != null) {
                    delayHandler.obtainMessage(ON_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }
                int delayTime = getDelayTime();
                Log.d(TAG, "complete: delayTime = " + delayTime + " , tempTime = " + tempTime + " , takePictureTime = " + takePictureTime);
                // Example: an interval of 5000 ms with a capture that took 1200 ms gives a 3800 ms
                // wait. A capture that took 6000 ms gives −1000, clamped to 0, so the next capture
                // starts immediately.
                long resultTime = delayTime - tempTime;
                resultTime = resultTime >= 0 ? resultTime : 0;
                Log.d(TAG, "setTakePictureCallBack  complete: delayTime = " + resultTime);
                Message message = delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, (int) resultTime, 0, System.currentTimeMillis());
                delayHandler.sendMessageDelayed(message, resultTime);
            }
        });
    }

    /**
     * 根据照片质量选择对应的照片尺寸
     */
    public CameraSize getPictureSizeFromQuality() {
        int cameraQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
        ArrayList<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
        // With fewer than three sizes, the first is returned, or 1280×720 when the list is empty.
        // Otherwise quality 0 picks index 0, 1 picks index 1, and any other value picks index 2.
        if (list.size() < 3) {
            Log.e(TAG, "getPictureSizeFromQuality: list.size() < 3...list.size() = " + list.size());
            if (list.size() < 1) {
                return new CameraSize(1280, 720, null);
            }
            return list.get(0);
        }
        if (cameraQuality == 0) {
            return list.get(0);
        } else if (cameraQuality == 1) {
            return list.get(1);
        } else {
            return list.get(2);
        }
    }

    /**
     * Chooses the delay picture size, applies it to the preview, and restarts the preview. The
     * named resolution is used only when there is no delay resolution table or the stored index is
     * empty. In that case an empty argument falls back to the index string itself.
     */
    public void formatResolution(String resulution) {
        CameraSize cameraSize;
        String delayIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(4);
        Log.d(TAG, "formatResolution: delayIndex = " + delayIndex);
        Atom2CameraResolutions camera2_delay = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_delay();
        if (camera2_delay == null || TextUtils.isEmpty(delayIndex)) {
            if (TextUtils.isEmpty(resulution)) {
                resulution = delayIndex;
            }
            List<CameraSize> pictureSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            Log.d(TAG, "formatResolution: list.size() = " + pictureSizes.size());
            if (pictureSizes.size() < 1) {
                return;
            }
            // Unrecognised names, including an empty one, map to 720×480.
            Size destSize;
            if ("4K".equals(resulution)) {
                destSize = new Size(3840, 2160);
            } else if ("1080P".equals(resulution)) {
                destSize = new Size(1920, 1080);
            } else if ("720P".equals(resulution)) {
                destSize = new Size(1280, 720);
            } else {
                destSize = new Size(720, 480);
            }
            Log.d(TAG, "formatResolution: destSize = " + destSize);
            CameraSize temp = null;
            for (CameraSize item : pictureSizes) {
                if (item.getWidth() == destSize.getWidth() && item.getHeight() == destSize.getHeight()) {
                    temp = item;
                    break;
                }
            }
            // The fallback order is: an exact match, then the first size with the same height and
            // at least the target width, then the first size whose area is at most the target
            // area, then the last size. Example: for "1080P" with [4000×3000, 1600×1200,
            // 1280×720], no size matches in the first two steps, and 1600×1200 (1,920,000 ≤
            // 2,073,600) is chosen.
            if (temp == null) {
                for (CameraSize item : pictureSizes) {
                    if (item.getWidth() >= destSize.getWidth() && item.getHeight() == destSize.getHeight()) {
                        temp = item;
                        break;
                    }
                }

                if (temp == null) {
                    for (CameraSize item : pictureSizes) {
                        if ((item.getWidth() * item.getHeight()) <= (destSize.getWidth() * destSize.getHeight())) {
                            temp = item;
                            break;
                        }
                    }
                }

                if (temp == null) {
                    temp = pictureSizes.get(pictureSizes.size() - 1);
                }
            }
            cameraSize = temp;
        } else {
            // The table lookup by delay index takes precedence whenever both the table and the
            // index exist.
            cameraSize = camera2_delay.getCameraSize1(delayIndex);
        }
        Log.d(TAG, "formatResolution: cameraSize = " + cameraSize);
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        // The preview restarts 200 ms after the session reports closing. When a session is open,
        // it is closed and the view cleared, and a 1000 ms timer also posts START_PREVIEW. The
        // handler removes duplicates, so the first one to arrive restarts the preview.
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                delayHandler.removeMessages(START_PREVIEW);
                delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            delayHandler.removeMessages(START_PREVIEW);
            delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    public void resetSaveResolution() {
        int preModelID = Atom2Account.getInstance().userInfo.preModelID;
        // Coming from models 4, 5 or 6 leaves the resolution untouched. Any other previous model
        // reapplies the saved video resolution name.
        if (preModelID == 4 || preModelID == 5 || preModelID == 6) {
        } else {
            formatResolution(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution);
        }
    }

    /**
     * Returns the interval entry chosen by shootingDelayInterval, or 0 when the index is past the
     * end of the list. The value is used directly as a handler delay, so it is in milliseconds.
     */
    private int getDelayTime() {
        List<Integer> list = DataLoadsUtils.getInstance().getDelayIntervalListInteger();
        int delayIndex = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval;
        if (list.size() >= delayIndex + 1) {
            return list.get(delayIndex);
        }
        return 0;
    }

    /**
     * Computes the number of captures in a run as duration × 60,000 / interval, so each duration
     * entry counts as minutes. Example: 10 with a 2000 ms interval gives 600,000 / 2000 = 300. A
     * missing context, duration or interval gives 0, which complete() treats as no limit.
     */
    private int getDelayAllCount() {
        if (mContext == null) {
            Log.e(TAG, "getDelayAllCount: mContext = null.");
            return 0;
        }
        List<Integer> list = null;
        int delayIndex = 0;
        // Model 6 reads its duration from the track list and the track duration index. All other
        // models use the ordinary ones.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {//track delay
            list = DataLoadsUtils.getInstance().getDelayDurationListInterger(true);
            delayIndex = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg;
        } else {
            list = DataLoadsUtils.getInstance().getDelayDurationListInterger(false);
            delayIndex = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg;
        }
        int delayStaticTime = 0;
        if (list.size() >= delayIndex + 1) {
            delayStaticTime = list.get(delayIndex);
        }
        int oneVideoTime = getDelayTime();
        if (delayStaticTime != 0 && oneVideoTime != 0 && delayStaticTime > 0) {
            return delayStaticTime * 60 * 1000 / oneVideoTime;
        }
        return 0;
    }

    /**
     * A static class with a weak reference, so messages left in the queue do not keep the helper
     * alive. Messages that arrive after the helper has been collected are ignored.
     */
    public static class DelayHandler extends Handler {
        private WeakReference<DelayHelper> delayHelperWeakReference;

        public DelayHandler(DelayHelper delayHelper) {
            delayHelperWeakReference = new WeakReference<>(delayHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            DelayHelper delayHelper = delayHelperWeakReference.get();
            if (delayHelper == null) {
                return;
            }
            int what = msg.what;
            Object object = msg.obj;

            boolean bComplete = false;
            switch (what) {
                case RESTART_PREVIEW:
                    // Clears the session-close listener, resizes the surface for the current
                    // model, and asks the render to start the camera.
                    delayHelper.delayHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    delayHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    delayHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case M2_TAKE_DELAY_PICTURE:
                    // While the render still has frames waiting to encode, the capture is put off.
                    // DELAY_CHECK_REMAIN_BTMAP re-posts it with zero delay after 50 ms, and this
                    // repeats until the render reports none waiting.
                    boolean bBitmapListNotEmpty = delayHelper.delayVideoNeedWaitToEncode();
                    Log.d(TAG, "setTakePictureCallBack  complete: MSG_M2_TAKE_DELAY_PICTURE delayVideoNeedWaitToEncode =" + bBitmapListNotEmpty);
                    if (bBitmapListNotEmpty) {
                        delayHelper.delayHandler.removeMessages(DELAY_CHECK_REMAIN_BTMAP);
                        delayHelper.delayHandler.sendEmptyMessageDelayed(DELAY_CHECK_REMAIN_BTMAP, 50);
                        return;
                    }
                    int value = msg.arg1;
                    long preTime = System.currentTimeMillis();
                    long sleepTime = value;
                    long currentPreTime = msg.obj != null ? (long) msg.obj : preTime + sleepTime;
                    // realSleep is how late this message ran. Example: sent at 10,000 with a 3000
                    // delay and handled at 13,040, realSleep is 40, and takePictureTime becomes
                    // 13,000. That lateness is then counted against the next interval.
                    long realSleep = System.currentTimeMillis() - currentPreTime - sleepTime;
                    delayHelper.takePictureTime = System.currentTimeMillis() - realSleep;
                    M2Camera2.getInstance().setTakeDelayPicture(true);
                    break;
                case SET_IMAGEREADER_CALLBACK:
                    // Removes the other copy posted by setImageReadeCallback's close listener or
                    // fallback timer, so the reader is configured only once.
                    delayHelper.delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
                    CameraSize cameraSize = (CameraSize) msg.obj;
                    Log.d(TAG, "handleMessage: SET_IMAGEREADER_CALLBACK -- " + cameraSize);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().setImageReaderCallBack(cameraSize);
                    break;
                case DELAY_RECORDER_TIMEOUT:
                    // Reports completion with index 0 without stopping the recorder.
                    if (delayHelper.onHelperListener != null) {
                        delayHelper.onHelperListener.onDelayFrame(0, true);
                    }
                    break;
                case START_PREVIEW:
                    // Removes any duplicate START_PREVIEW, detaches the close listener, and
                    // restarts the preview with drawing re-enabled.
                    delayHelper.delayHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();
                    delayHelper.mGLSurfaceView.clearDraw(false);
                    break;
                case ON_DELAY_FRAME:
                    int index = msg.arg1;
                    if (msg.obj != null) {
                        bComplete = (boolean) msg.obj;
                    }
                    // On completion with a known path, the path is reported first and then the
                    // recording is stopped and saved. That stop also clears every pending message.
                    if (bComplete && delayHelper.onHelperListener != null && !TextUtils.isEmpty(delayHelper.videoPath)) {
                        delayHelper.onHelperListener.onCompletedPath(delayHelper.videoPath);
                        delayHelper.stopRecorder(true, true);
                    }
                    // The frame report is sent whether or not the completion branch ran.
                    if (delayHelper.onHelperListener != null) {
                        delayHelper.onHelperListener.onDelayFrame(index, bComplete);
                    }
                    break;
                case DELAY_CHECK_REMAIN_BTMAP:
                    // The deferred capture carries arg1 0 and a fresh send time, so the lateness
                    // calculation starts again from this moment.
                    Message message = delayHelper.delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, 0, 0, System.currentTimeMillis());
                    delayHelper.delayHandler.sendMessageDelayed(message, 0);
                    break;
            }
        }
    }
}
