/*
 * Drives high-frame-rate recording and preview on the M2Camera2 singleton, reading sizes, fps and
 * quality settings live from the shared Atom2Account state and tracking a three-value recorder
 * status. It computes a frame value and a bitrate factor, then starts recording. It also switches
 * the high-speed video size and resizes the preview surface. Camera2 session work is deferred
 * through SlowHandler. Each flow registers a session-close listener under TAG, posts a delayed
 * message and closes any open preview session, and the listener, if it fires, replaces that
 * message with a shorter-delay copy. The handler then starts recording, reopens the camera or
 * restarts preview, and clears the listener by passing null.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.CameraRender;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.atom2.utils.BottomMenuVideoUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2CameraResolutions;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Holds no camera of its own; every camera call goes through M2Camera2.getInstance(), so results
 * depend on that singleton's state at call time.
 */
public class SlowHelper {
    private static final String TAG = "SlowHelper";

    /**
     * Message codes carried only in Message.what; they reuse the values 0 to 2 of the status
     * constants but are never compared with them.
     */
    private static final int M2_START_RECORDER = 0;
    private static final int RESTART_PREVIEW = 1;
    private static final int START_PREVIEW = 2;

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    /**
     * Recorder states stored in currentRecorderStatue; they are public static but not final.
     */
    public static int is_Init_Recorder_Statu = 0;
    public static int is_Recordering_Statu = 1;
    public static int is_Pause_Recorder_Statu = 2;
    /**
     * Within this class only startRecorder, stopRecorder, pauseRecorder and resumeRecorder write
     * this, and it reflects what the helper requested rather than anything the camera confirmed.
     */
    public int currentRecorderStatue = SlowHelper.is_Init_Recorder_Statu;

    private Context mContext;
    private SlowHandler slowHandler;
    /**
     * Computed by initVideoFrame and sent as arg1 of the start message; it stays 0 until a usable
     * fps range has been seen.
     */
    private int slowFrame;

    public SlowHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        // Handler is built without an explicit Looper, so it binds to the constructing thread's
        // looper and the constructor must run on a thread that has one.
        slowHandler = new SlowHandler(this);
    }

    public void changeSurfaceSize(int shootingModel) {
        // Picks the preview size by shooting model and applies it to the GL surface.
        CameraSize cameraSize = null;
        //拍照
        switch (shootingModel) {
            case 1:
            case 2:
            case 4:
            case 5:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                break;
            //录制视频
            case 3:
            case 6:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                break;
            case 7:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                // In model 7 the high-speed size replaces the regular video size only when the
                // list is non-empty and a size is selected.
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (highVideoSize != null)
                        cameraSize = new CameraSize(highVideoSize.getWidth(), highVideoSize.getHeight(), null);
                }
                break;
        }

        // Model values outside the listed cases leave cameraSize null, so the preview keeps its
        // current size.
        if (cameraSize != null) {
            mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        }

    }

    public int getRecorderStatus() {
        return currentRecorderStatue;
    }

    public boolean startRecorder() {
        // Refreshes slowFrame before it is copied into the start message.
        initVideoFrame();
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

        // A zero width or height means no usable video size; the else branch tears down through
        // stopRecorder and reports failure.
        if (cameraSize.getWidth() != 0 && cameraSize.getHeight() != 0) {

            int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
            long maxBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
            // Bitrate per pixel, reduced by 20% per videoQuality step and then scaled. Example:
            // maxBitRate 20,736,000 at 1920×1080 gives 10; videoQuality 1 gives 10 − 2 = 8, halved
            // to 4; videoQuality 0 gives 10 × 3 / 5 = 6.
            double quality = maxBitRate / (cameraSize.getWidth() * cameraSize.getHeight());
            quality = quality - (videoQuality * 2 * (quality * 0.1f));
            Log.d(TAG, "start: quality1111 = " + quality + " , maxBitRate = " + maxBitRate);
            if (videoQuality == 0) {
                quality = quality * 3;
                quality = quality / 5;
            } else {
                quality = quality / 2;
            }
            // Floor of 1 keeps the per-pixel factor positive, because a high videoQuality can push
            // it to zero or below.
            if (quality < 1) {
                quality = 1;
            }
            Log.d(TAG, "start: quality2222 = " + quality + " , " + cameraSize.width * cameraSize.height * quality);

            String videoPath = CameraUtils.getInstance().getRecorderPath(mContext);
            if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
                if (CameraUtils.getInstance().isUseCamera2()) {
                    cameraSize.getConfigVideoFps();
                }
            }
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
            Log.d(TAG, "startRecorder: " + cameraSize.toString() + " , quality = " + quality +
                    " , videoQuality = " + videoQuality);
            Log.d(TAG, "initMediaRecorder: " + videoPath);

            try {
                // When a recording is already running nothing is posted, yet the method still
                // marks the status as recording and returns true.
                if (!M2Camera2.getInstance().getIsRecordering()) {
                    // arg1 carries slowFrame and arg2 the truncated quality factor; the handler
                    // passes arg1 straight to initRecorder and multiplies arg2 by the pixel count.
                    final String finalVideoPath = videoPath;
                    Message message = new Message();
                    message.what = M2_START_RECORDER;
                    message.obj = finalVideoPath;
                    final int videoframe = slowFrame;
                    message.arg1 = videoframe;
                    final int videoquality = (int) quality;
                    message.arg2 = videoquality;
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                        @Override
                        public void onClose() {
                            Message message = new Message();
                            message.what = M2_START_RECORDER;
                            message.obj = finalVideoPath;
                            message.arg1 = videoframe;
                            message.arg2 = videoquality;
                            slowHandler.removeMessages(M2_START_RECORDER);
                            slowHandler.sendMessageDelayed(message, 50);
                        }
                    });

                    // With no open session the start is posted after 50 ms. Otherwise a 1200 ms
                    // fallback is posted before the session is closed, so if the close listener
                    // fires it can remove that fallback and post a 50 ms copy, leaving one pending
                    // start.
                    if (M2Camera2.getInstance().getmPreviewSession() == null) {
                        slowHandler.removeMessages(M2_START_RECORDER);
                        slowHandler.sendMessageDelayed(message, 50);
                    } else {
                        slowHandler.sendMessageDelayed(message, 1200);
                        M2Camera2.getInstance().closePreviewSession();
                    }
                }
            } catch (Exception ex) {
                // Any exception while scheduling rolls back through stopRecorder(false), which
                // deletes the output file if a Camera2 recording was active.
                ex.printStackTrace();
                stopRecorder(false);
                return false;
            }
            currentRecorderStatue = is_Recordering_Statu;

            // flash_mode 2 is applied to the camera only while recording; stopRecorder resets it
            // to 0 under the same check.
            if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                M2Camera2.getInstance().setFlashMode(2);
            }

            return true;
        } else {
            stopRecorder(false);
            Log.e(TAG, "startRecorder: videoSize = " + cameraSize.toString());
            return false;
        }
    }

    public void stopRecorder(boolean isSave) {
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93") && CameraUtils.getInstance().isUseCamera2()) {
            cameraSize.getConfigVideoFps();
        }
        String videoPath = null;
        // The output path is captured before M2Camera2.stopRecorder runs; without Camera2, an
        // active recording or a recorder, videoPath stays null and no file is deleted.
        if (CameraUtils.getInstance().isUseCamera2()) {
            if (M2Camera2.getInstance().getIsRecordering()) {
                if (M2Camera2.getInstance().getmCamera2_recorder() != null) {
                    videoPath = M2Camera2.getInstance().getmCamera2_recorder().getOutputPath();
                    M2Camera2.getInstance().stopRecorder(false, false, isSave, null);
                }
            }
        }
        Log.d(TAG, "stopRecorder: ------------------ isSave = " + isSave + " , videoPath = " + videoPath);
        // isSave false discards the written file, as happens when a start fails and rolls back.
        if (!isSave && videoPath != null) {
            File file = new File(videoPath);
            file.delete();
        }
        // Status returns to init even when no recording was actually stopped.
        currentRecorderStatue = is_Init_Recorder_Statu;
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }

    }

    public boolean pauseRecorder() {
        // Below Android N the method refuses without touching the status.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            // The beauty-filter path pauses CameraRender instead of the Camera2 recorder; the
            // Camera2 pause is skipped in shooting models 4 and 5 and when the recorder is already
            // paused.
            if (CameraUtils.getInstance().isBeautyFilter()) {
                mGLSurfaceView.getCameraRender().setPause(true);
            } else {
                if (CameraUtils.getInstance().isUseCamera2()) {
                    if (Atom2Account.getInstance().userInfo.currentShootingModel != 4 &&
                            Atom2Account.getInstance().userInfo.currentShootingModel != 5
                            && !M2Camera2.getInstance().getIsPauseRecorder()) {
                        M2Camera2.getInstance().pauseRecorder();
                    }
                }
            }
            // Status becomes paused whenever the render exists, even when no pause call was made.
            currentRecorderStatue = is_Pause_Recorder_Statu;
            return true;
        } else {
            Log.e(TAG, "pauseRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return false;
        }
    }

    /**
     * Mirror of pauseRecorder without a version check; the Camera2 resume runs only while
     * M2Camera2 reports a paused recorder, so a second call does not resume again.
     */
    public void resumeRecorder() {
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            if (CameraUtils.getInstance().isBeautyFilter()) {
                mGLSurfaceView.getCameraRender().setPause(false);

            } else {
                if (CameraUtils.getInstance().isUseCamera2() && M2Camera2.getInstance().getIsPauseRecorder()) {
                    M2Camera2.getInstance().resumeRecorder();

                }
            }
            currentRecorderStatue = is_Recordering_Statu;
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 4) {
                CameraUtils.getInstance().isUseCamera2();
                float time = Atom2Account.getInstance().userInfo.cameraParameter.photo_interval;
            }
        } else {
            Log.e(TAG, "resumeRecorder: mGLSurfaceView = " + mGLSurfaceView);
        }
    }

    /**
     * Chooses where the microphone level comes from: CameraRender when the YUV path or beauty
     * filter is active, M2Camera2 under Camera2, otherwise 0.
     */
    public double getMICStatus() {
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        CameraRender cameraRender = null;
        boolean encodeYUV = false;
        // encodeYUV can be true only when Build.MODEL contains the shown prefix, Camera2 is in
        // use, the configured fps is at most 30 and the shooting model is 3.
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
            boolean openmodel = Atom2Account.getInstance().userInfo.currentShootingModel == 3;
            encodeYUV = CameraUtils.getInstance().isUseCamera2() && cameraSize.getConfigVideoFps() <= 30 && openmodel;
        }
        if (mGLSurfaceView != null)
            cameraRender = mGLSurfaceView.getCameraRender();
        // A null render falls through to the Camera2 or zero branch even with the filter on.
        if ((encodeYUV || CameraUtils.getInstance().isBeautyFilter()) && cameraRender != null) {
            return cameraRender.getMicStatus();
        } else if (CameraUtils.getInstance().isUseCamera2()) {
            return M2Camera2.getInstance().getMICStatus();
        } else {
            return 0;
        }
    }

    /**
     * Acts only when both a camera device and a preview session exist, scheduling RESTART_PREVIEW
     * with the same listener-or-fallback pattern as startRecorder, using 200 ms and 1200 ms
     * delays.
     */
    private void restartCamera2Preview() {
        if (M2Camera2.getInstance().getmCameraDevice() != null && M2Camera2.getInstance().getmPreviewSession() != null) {
            M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    slowHandler.removeMessages(RESTART_PREVIEW);
                    slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
                }
            });
            // Re-reads the session; if it is already gone, 200 ms suffices and nothing needs
            // closing.
            if (M2Camera2.getInstance().getmPreviewSession() == null) {
                slowHandler.removeMessages(RESTART_PREVIEW);
                slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            } else {
                // Session and camera are closed and the surface blanked before the fallback; the
                // handler reopens the camera with a fresh surface size.
                M2Camera2.getInstance().closePreviewSession();
                M2Camera2.getInstance().closeCamera();
                mGLSurfaceView.clearDraw(true);
                slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);
            }
        }
    }

    public void initVideoFrame() {
        // Uses the lower bound of the first high-speed fps range. Example: slowSpeed 1 gives
        // divisor 4, so a first range [240, 240] yields slowFrame 60. An empty list or a
        // non-positive bound leaves slowFrame unchanged.
        CameraVideoSize cameraVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
        Log.d(TAG, "initVideoFrame: cameraVideoSize = " + cameraVideoSize.toString());
        List<int[]> fps = cameraVideoSize.getSupporHighFps();

        // divisor is 2^(slowSpeed + 1)
        int slowsp = Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed + 1;
        slowsp = (int) Math.pow(2, slowsp);
        if (fps.size() > 0) {
            int[] frame = fps.get(0);
            if (frame[0] > 0) {
                slowFrame = frame[0] / slowsp;
            }
        }
    }

    /**
     * Chooses and applies a high-speed video size, then restarts preview. A saved model-7 index in
     * the stored slow resolutions takes priority; only without one is width, or the index string
     * when width is empty, read as a speed label.
     */
    public void formatResolution(String width) {
        Log.d(TAG, "formatResolution: resolution = " + width);
        String videoIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(7);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_slow();
        Log.d(TAG, "formatResolution: videoIndex = " + videoIndex + " , cameraResolutions = " + cameraResolutions);
        CameraVideoSize cameraVideoSize = null;
        if (!(cameraResolutions == null || TextUtils.isEmpty(videoIndex))) {
            cameraVideoSize = cameraResolutions.getCameraVideoSize1(videoIndex);
        } else {
            String resolution = videoIndex;
            if (!TextUtils.isEmpty(width)) {
                resolution = width;
            }
            List<CameraVideoSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes();
            Log.d(TAG, "formatResolution: list.size() = " + list.size());
            if (list.size() < 1) {
                return;
            }
            // Minimum upper fps bound per label: X2 needs 60, X4 120, X8 240, and anything else
            // 480. Example: X4 against sizes whose first ranges are [60, 60] then [120, 120] picks
            // the second.
            int fpsMinValue = 0;
            if ("X2".equals(resolution)) {
                fpsMinValue = 60;
            } else if ("X4".equals(resolution)) {
                fpsMinValue = 120;
            } else if ("X8".equals(resolution)) {
                fpsMinValue = 240;
            } else {
                fpsMinValue = 480;
            }
            // Sizes are scanned in list order and the first match wins; a size whose first range
            // is missing or has fewer than two values is skipped.
            for (CameraVideoSize virdeoSize : list) {
                if (virdeoSize.getSupporHighFps().size() >= 1 && virdeoSize.getSupporHighFps().get(0) != null &&
                        ((int[]) virdeoSize.getSupporHighFps().get(0)).length >= 2
                        && ((int[]) virdeoSize.getSupporHighFps().get(0))[1] >= fpsMinValue) {
                    cameraVideoSize = virdeoSize;
                    break;
                }
            }
        }
        Log.d(TAG, "formatResolution: cameraVideoSize = " + cameraVideoSize);
        if (cameraVideoSize == null) {
            return;
        }
        // A non-null width with an unchanged size returns early, so repeating a selection does not
        // restart preview; a null width re-applies the size.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize().equals(cameraVideoSize)) {
            if (width != null) {
                return;
            }
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setHighVideoSize(cameraVideoSize);
        // The fps array chosen for this size is stored as the session fps range, and its first two
        // elements are logged.
        int[] fps = Atom2Account.getInstance().userInfo.camera2Parameters.getSelectedFps(cameraVideoSize.getSupporHighFps());
        Log.d(TAG, "formatResolution ---- : " + fps[0] + " , " + fps[1]);
        Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fps);
        CameraSize cameraSize = new CameraSize(cameraVideoSize.getWidth(), cameraVideoSize.getHeight(), null);
        M2Camera2.getInstance().setVideoSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);

        // Preview restarts through START_PREVIEW after 200 ms when the listener fires or no
        // session is open, otherwise after a 1000 ms fallback following the close; the surface
        // stays cleared until the handler calls clearDraw(false).
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                slowHandler.removeMessages(START_PREVIEW);
                slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            slowHandler.removeMessages(START_PREVIEW);
            slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);

            slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }

    }

    public void initVideoFormat(String video_format) {
    }

    /**
     * Static nested class that holds the helper through a WeakReference, so pending delayed
     * messages do not keep it reachable; messages arriving after it is collected are dropped.
     */
    public static class SlowHandler extends Handler {

        private WeakReference<SlowHelper> slowHelperWeakReference;

        public SlowHandler(SlowHelper slowHelper) {
            slowHelperWeakReference = new WeakReference<>(slowHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            SlowHelper slowHelper = slowHelperWeakReference.get();
            if (slowHelper == null) {
                return;
            }
            // msg.what holds one of the three message codes, not a shooting model; obj is null for
            // the two empty messages and used only by M2_START_RECORDER.
            int currentShootingModel = msg.what;
            String finalVideoPath = (String) msg.obj;

            switch (currentShootingModel) {
                case M2_START_RECORDER:
                    try {
                        Log.d(TAG, "handleMessage: M2_START_RECORDER 111");
                        // Removing pending copies keeps a fallback and a listener-posted message
                        // from both starting the recorder.
                        slowHelper.slowHandler.removeMessages(M2_START_RECORDER);
                        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

                        int quality = msg.arg1;
                        int maxbit = msg.arg2;
                        // arg1 (slowFrame) goes in the sixth argument, and width × height × arg2
                        // in the seventh. Example: 1920×1080 with arg2 4 gives 8,294,400.
                        M2Camera2.getInstance().initRecorder(1, 2,
                                2, 3, 2,
                                quality, cameraSize.getWidth() * cameraSize.getHeight() * maxbit, cameraSize,
                                finalVideoPath, Atom2Account.getInstance().userInfo.currentShootingModel
                        );
                        // The listener is cleared before starting, so a later session close posts
                        // no second start.
                        M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                        M2Camera2.getInstance().startRecorder();
                        Log.d(TAG, "handleMessage: M2_START_RECORDER 222");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed start rolls back here, after startRecorder has already returned
                        // true; stopRecorder resets the status to init.
                        slowHelper.stopRecorder(false);
                    }
                    break;
                case RESTART_PREVIEW:
                    slowHelper.slowHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    // Re-sizes the surface for the current model before asking the render to
                    // reopen the camera.
                    slowHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    slowHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case START_PREVIEW:
                    slowHelper.slowHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();
                    // Undoes the clearDraw(true) issued when the session was closed.
                    slowHelper.mGLSurfaceView.clearDraw(false);
                    break;
            }
        }
    }
}
