/*
 * Singleton controller that starts, pauses, resumes and stops recording for the camera screen,
 * choosing among the renderer's encoder, a Camera2 recorder, a Camera1 recorder and a
 * picture-interval encoder for the time-delay modes, based on the current mode, the beauty-filter
 * setting and a device-model check. It also drives face tracking: it maps Camera1 or Camera2 face
 * callbacks into view pixels and keeps one selected face across frames. For object tracking,
 * preview pixels go to a native tracker on a worker thread through a shared, locked frame queue.
 * Camera2 work that needs a closed session is queued twice, once from a session-close listener and
 * once as a delayed fallback message on VideoHandler, and whichever runs first removes the other.
 * currentRecorderStatue (idle, recording, paused) is shared by the start/stop routes, the
 * time-delay picture cycle and the face-selection rules, and changeVideoMode resets listeners,
 * trackers and camera settings for a newly chosen mode.
 */
package com.brilevex.snoppaeditor.myutils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.Face;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.Rect2D;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.NDKLoader;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera.MyRecorder;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.encoder.CameraEncoderCore;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.EncodeConfig;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.encoder.slow_motion.DelayVideoEncoder;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myview.ControlView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.utils.CameraFace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * All callers reach one process-wide instance through getInstance; resetBottomMenuVideoUtils swaps
 * in a fresh one without stopping anything on the old one, so a reference kept from before still
 * points at the old state.
 */
public class BottomMenuVideoUtils {
    private static final String TAG = "BottomMenuVideoUtils";
    private static BottomMenuVideoUtils bottomMenuVideoUtils;

    /**
     * Receives face boxes, object boxes and recorder failures; it may be null, and every call site
     * checks for that before calling.
     */
    private onMenuVideoListener onMenuVideoListener;

    /**
     * View remembered by createTracker, startDelayRecorder and changeVideoMode, used by the
     * handler, the face listeners and stopDelayRecorder when no view is passed in; destroy clears
     * it, after which controlFaceListener ignores requests until a view is set again.
     */
    private ControlView temporaryControlView = null;

    /**
     * Camera1 recorder; start creates it lazily and rebuilds it before each Camera1 recording, and
     * destroy only runs its stop logic when this exists.
     */
    private MyRecorder myMediaRecorder;
    /**
     * Config of the last encoder-route recording; stop reads its output file so a discarded
     * recording can be deleted.
     */
    private EncodeConfig myEncodeConfig;

    private MyCamera2FaceListener myCamera2FaceListener;
    private MyFaceDetectionListener myFaceDetectionListener;
    /**
     * True while face callbacks are installed; controlFaceListener acts only when the requested
     * state differs from this.
     */
    private boolean isListenerFace;
    /**
     * Number of slots in faceList, read from the active camera API's parameters each time
     * startListenerFace runs.
     */
    private int maxFace = 0;

    private MyCameraEncoderCoreListener myCameraEncoderCoreListener = new MyCameraEncoderCoreListener();

    /**
     * Recorder states compared against currentRecorderStatue: idle is the default 0, recording 1,
     * paused 2; the values must stay distinct for those comparisons to work.
     */
    public static int is_Init_Recorder_Statu;
    public static int is_Pause_Recorder_Statu = 2;
    public static int is_Recordering_Statu = 1;
    /**
     * Set to recording by each start route, to paused by pause, and back to idle by stop,
     * stopDelayRecorder, recorderInError and encoder completion; the time-delay callbacks and the
     * face listeners branch on it.
     */
    public int currentRecorderStatue = is_Init_Recorder_Statu;

    /**
     * What codes for VideoHandler; each case in handleMessage matches one of these.
     */
    private static final int MSG_Fail_OBJECT = 1001;
    private static final int MSG_CAMERA2_TAKE_PICTURE = 1002;
    private static final int MSG_INIT_MEDIA_RECORDER = 1003;
    private static final int MSG_SET_IMAGEREADER_CALLBACK = 1004;
    private static final int MSG_DELAY_RECORDER_TIMEOUT = 1005;
    private static final int MSG_M2_START_RECORDER = 1006;
    private static final int MSG_M2_START_PREVIEW = 1007;
    private static final int MSG_M2_TAKE_DELAY_PICTURE = 1008;

    /**
     * Largest width difference, in view pixels, at which a detected face is taken as the lost
     * selected face; face callbacks reset it to 100 each frame and shrink it to the best match so
     * far, and start sets 50, which lasts until the next callback.
     */
    private float saveFaceSpacing = 100;
    /**
     * Face slots reused by both face listeners and handed to the view; startListenerFace sizes it
     * to maxFace, so a callback must not deliver more faces than that.
     */
    private CameraFace[] faceList;
    private int faceCount;
    private Rect myRect;
    private boolean hasNoFace = false;
    /**
     * Bitmaps from the pixel reader waiting for the tracking thread; producer and consumer both
     * lock this instance, and once it holds 26 frames the producer overwrites the last slot
     * instead of growing it.
     */
    private Vector<Bitmap> frameQueue = new Vector<>();
    private Vector<int[]> frameQueueNew = new Vector<>();

    private boolean isTracking;
    private boolean isObjectTouchMove;
    private NDKLoader ndkLoader;
    private long cnnHandle = -1;
    private Matrix matrix = new Matrix();
    /**
     * Scratch rect for Camera1 face mapping; after the loop it still holds the last mapped face,
     * which the single-face fallback reads.
     */
    private RectF faceRect = new RectF(0, 0, 0, 0);
    /**
     * Factor between view pixels and tracker coordinates: boxes are multiplied going into the
     * native tracker and divided coming back, so a 500-pixel box side becomes 40 and 40 maps back
     * to 500.
     */
    public static final float SCALE_P = 0.08f;
    /**
     * Pictures completed in the current static time-delay run; startDelayRecorder resets it and
     * the completion callbacks compare it with photo_number.
     */
    private int staticDelayVideoCount = 0;
    /**
     * Time of the last interval picture request; the Camera2 completion callback subtracts it so
     * the next picture keeps the configured spacing.
     */
    private long takePictureTime;
    /**
     * Width (x) and height (y) of the selected face box; face callbacks compare detected widths
     * against x to re-find the face when its id no longer matches.
     */
    private Point idFacePoint = new Point(0, 0);

    /**
     * Whether the selected face id was seen in the current callback; isFindFaceId_2 keeps the
     * previous callback's result, so width matching only runs right after the id was lost.
     */
    private boolean isFindFaceId_1 = false;
    private boolean isFindFaceId_2 = false;
    /**
     * Id of the selected face as read at the start of each face callback; a face with this id
     * always becomes the selection.
     */
    private int saveFaceId = -1;

    private CameraRender micCameraRender;

    /**
     * Set only by changeVideoMode for the face-tracking mode; start, stop, the failure handler and
     * the tracker start/stop methods check it to run face and object tracking together.
     */
    private boolean prepareFaceTracking;
    private OnStaticDelayRecorderListener onStaticDelayRecorderListener;

    private Camera.CameraInfo info = new Camera.CameraInfo();
    private int orientation;
    private Rect2D my2D = new Rect2D();
    /**
     * Set by changeVideoMode when object tracking is chosen and cleared on every mode change.
     */
    private boolean prepareTracking;
    /**
     * Object-tracker state read by the pixel listener: default means the next frame initialises
     * the tracker, start means frames are queued for the tracking thread, fail means frames only
     * clear the drawn box.
     */
    private int status = TRACK_STATUS_DEFAULT;
    private static final int TRACK_STATUS_DEFAULT = 0x00;
    private static final int TRACK_STATUS_START = 0X01;
    private static final int TRACK_STATUS_FAIL = 0X02;
    /**
     * Frames the tracker reported as not tracked since the last initialisation; reaching ten ends
     * tracking with a failure message, whether or not those frames were consecutive.
     */
    private int trackErrorCount = 0;

    private Rect2D result;
    long time = 0;
    private int preSelectedId = 0;
    /**
     * Camera1 surface size at construction; setRectF and the Camera2 face listener re-read it on
     * every use, so these start values only matter until then.
     */
    private int myWidth = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
    private int myHeight = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
    private MyLightPaintingListener myLightPaintingListener;

    /**
     * Output paths queued by addInitRecorderVector; start takes them first-in first-out before
     * asking for a new path, and clearInitRecorderVector deletes those never used.
     */
    private Vector<String> initRecorderPathVector = new Vector<>();
    /**
     * Built with the no-argument Handler constructor, so its messages run on the Looper of the
     * thread that created this instance.
     */
    private VideoHandler videoHandler = new VideoHandler();

    /**
     * Starts preSelectedId at the ordinary film or ordinary photo mode, following the stored
     * video/picture switch.
     */
    public BottomMenuVideoUtils() {
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            preSelectedId = R.string.m2_ordinary_film;
        } else {
            preSelectedId = R.string.m2_ordinary_photo;
        }
    }

    /**
     * faceTrack receives null when no face is seen and an empty Rect when the selected face has no
     * area; objectTrack is called from the tracking worker thread, not the handler thread.
     */
    public interface onMenuVideoListener {
        void faceTrack(Rect rect);

        void objectTrack(Rect rect);

        void onRecorderFail();
    }

    /**
     * onFrame gets the running picture count; onCompleted fires when photo_number pictures are
     * done, or when a picture sent through MSG_CAMERA2_TAKE_PICTURE has not completed within five
     * seconds.
     */
    public interface OnStaticDelayRecorderListener {
        void onFrame(int frameCount);

        void onCompleted();
    }

    public void setOnStaticDelayRecorderListener(OnStaticDelayRecorderListener onStaticDelayRecorderListener) {
        this.onStaticDelayRecorderListener = onStaticDelayRecorderListener;
    }

    public boolean isPrepareTracking() {
        return prepareTracking;
    }

    public void setPrepareTracking(boolean prepareTracking) {
        this.prepareTracking = prepareTracking;
    }

    public boolean isTracking() {
        return isTracking;
    }

    public void setTracking(boolean tracking) {
        isTracking = tracking;
    }

    public boolean isListenerFace() {
        return isListenerFace;
    }


    public boolean isObjectTouchMove() {
        return isObjectTouchMove;
    }

    public void setObjectTouchMove(boolean objectTouchMove) {
        isObjectTouchMove = objectTouchMove;
    }

    public boolean isPrepareFaceTracking() {
        return prepareFaceTracking;
    }

    /**
     * Only resets the shared status; no recorder is stopped here.
     */
    public void recorderInError() {
        currentRecorderStatue = is_Init_Recorder_Statu;
    }

    /**
     * Creates the shared instance on first use under the class lock, so concurrent first calls
     * still get one instance.
     */
    public static BottomMenuVideoUtils getInstance() {
        synchronized (BottomMenuVideoUtils.class) {
            if (bottomMenuVideoUtils == null) {
                bottomMenuVideoUtils = new BottomMenuVideoUtils();
            }
            return bottomMenuVideoUtils;
        }
    }


    /**
     * Both branches end with a new instance installed; nothing on the previous one, such as
     * pending handler messages or listeners, is stopped here.
     */
    public static void resetBottomMenuVideoUtils() {
        synchronized (BottomMenuVideoUtils.class) {
            if (bottomMenuVideoUtils == null) {
                bottomMenuVideoUtils = new BottomMenuVideoUtils();
            } else {
                bottomMenuVideoUtils = null;
                bottomMenuVideoUtils = new BottomMenuVideoUtils();
            }
        }
    }

    public void setOnTrackListener(onMenuVideoListener onMenuVideoListener) {
        this.onMenuVideoListener = onMenuVideoListener;
    }


    /**
     * Reads from the Camera2 or the Camera1 parameter set depending on which API is active; the
     * other getters and setters below follow the same split.
     */
    public ArrayList<CameraSize> getVideoSizes() {
        if (CameraUtils.getInstance().isUseCamera2()) {
            return AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSizes();
        } else {
            return AtomAcount.getInstance().userInfo.LcameraParameters.getVideoSizes();
        }
    }


    public CameraSize getVideoSize() {
        if (CameraUtils.getInstance().isUseCamera2()) {
            return AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
        } else {
            return AtomAcount.getInstance().userInfo.LcameraParameters.getVideoSize();
        }
    }


    /**
     * Finds the list index to switch to for a 1080p cap: -1 when the current size is missing from
     * the list or when it is above 1080p and no 1920x1080 entry exists, the 1080p index when that
     * entry comes after the current one, and 0 otherwise, which set1080pVideoSize treats as no
     * change.
     */
    public int get1080pVideoSizeIndex() {
        List<CameraSize> cameraSize = getVideoSizes();
        CameraSize currentSize = getVideoSize();
        int currentIndex = -1;
        for (int i = 0; i < cameraSize.size(); i++) {
            if ((currentSize.getWidth() == cameraSize.get(i).getWidth()
                    && currentSize.getHeight() == cameraSize.get(i).getHeight())) {
                currentIndex = i;
                break;
            }
            currentIndex = -1;
        }
        // The current size must be one of the offered sizes; otherwise no index can be compared.
        if (currentIndex == -1) {
            Log.e(TAG, "get1080pVideoSizeIndex: currentSize is not exist");
            return -1;
        }


        // Index of the exact 1920x1080 entry, or -1 when the list has none.
        int index = 0;
        for (int i = 0; i < cameraSize.size(); i++) {
            if ((cameraSize.get(i).getWidth() == 1920
                    && cameraSize.get(i).getHeight() == 1080)
            ) {
                index = i;
                break;
            }
            index = -1;
        }
        // A current size at or below 1080p with no 1080p entry continues with index -1 and ends up
        // returning 0, since any currentIndex is at least 0.
        if (index == -1) {
            if (currentSize.getWidth() * currentSize.getHeight() > 1920 * 1080) {
                Log.e(TAG, "get1080pVideoSizeIndex: 1080P is not exist");
                return -1;
            }
        }
        // Example: sizes [3840x2160, 1920x1080, 1280x720] with current 3840x2160 give currentIndex
        // 0 and index 1, so 1 is returned; with current 1280x720, currentIndex 2 is not below 1,
        // so 0.
        if (currentIndex < index) {
            return index;
        } else {
            return 0;
        }
    }

    /**
     * Index 0 means keep the current size, so the first list entry can never be chosen through
     * here; -1 picks the first size with both sides under 1920; any other index is used directly.
     */
    public void set1080pVideoSize(int index, boolean refresh) {
        if (index == 0) {
            return;
        }
        List<CameraSize> cameraSize = getVideoSizes();
        CameraSize c1080p = null;
        if (index == -1) {
            for (int i = 0; i < cameraSize.size(); i++) {
                // Example: with [3840x2160, 2560x1440, 1280x720] this picks 1280x720, since 2560
                // is not under 1920.
                if ((cameraSize.get(i).width < 1920)
                        && (cameraSize.get(i).height < 1920)
                ) {
                    c1080p = cameraSize.get(i);
                    break;
                }
            }
        } else {
            c1080p = cameraSize.get(index);
        }
        if (c1080p == null) {
            return;
        }
        setVideoSize(c1080p);
        Log.d(TAG, "set1080pVideoSize: 111111111111111111111");
        // Camera2 needs a new session to use the new size, so when refresh is set the preview is
        // closed and restarted.
        if (CameraUtils.getInstance().isUseCamera2() && refresh) {
            prepart_start_preview(TAG + "_set1080pVideoSize");
        }
    }

    /**
     * With the beauty filter on, a size is refused only when it is wider than 1920 and taller than
     * 1080 at once: 3840x2160 is dropped, while 1920x1080 and 2048x1080 pass.
     */
    public void setVideoSize(CameraSize cameraSize) {
        if (CameraUtils.getInstance().isBeautyFilter()) {
            if (cameraSize.getWidth() > 1920 && cameraSize.getHeight() > 1080) {
                return;
            }
        }
        if (CameraUtils.getInstance().isUseCamera2()) {
            M2Camera2.getInstance().setVideoSize(cameraSize);
        } else {
            M2Camera.getInstance().setVideoSize(cameraSize);
        }
    }

    public ArrayList<CameraSize> getPreviewSizes() {
        if (CameraUtils.getInstance().isUseCamera2()) {
            return AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSizes();
        } else {
            return AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSizes();
        }
    }

    public CameraSize getPreviewSize() {
        if (CameraUtils.getInstance().isUseCamera2()) {
            return AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize();
        } else {
            return AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSize();
        }
    }

    /**
     * Stores the size in the active API's parameters and restarts the preview with it: Camera2
     * starts a new preview directly, while Camera1 either hands the size to the camera or, when a
     * GL view is given, asks its renderer to restart the camera.
     */
    public void setPreviewSize(CameraSize size, MyGLSurfaceView myGLSurfaceView) {
        if (CameraUtils.getInstance().isUseCamera2()) {

            AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize(size);

            int modelType = AppControlModel.getInstance().currentModelID;
            int id = preSelectedId;
            {
                String tag = BrilevexApp.getContext().getResources().getString(modelType);
            }

            M2Camera2.getInstance().getmCamera2_recorder();
            M2Camera2.getInstance().startPreview();
        } else {
            AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewSize(size);
            if (myGLSurfaceView == null) {
                M2Camera.getInstance().setPreviewSize(size);
            } else {
                myGLSurfaceView.getCameraRender().sendStartCamera(true);
            }
        }
    }


    /**
     * Restarts the Camera2 preview once the current session has closed. The close listener,
     * registered under tag, posts the start 200 ms after the close, and a post at 1500 ms covers a
     * session that never reports closing; each post replaces any pending one, and the handler
     * clears the listener and leftover posts when it runs.
     */
    private void prepart_start_preview(String tag) {
        M2Camera2.getInstance().setOnSessionCloseListener(tag, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                Log.d(TAG, "set1080pVideoSize: 22222222222222222");
                videoHandler.removeMessages(MSG_M2_START_PREVIEW);
                videoHandler.sendMessageDelayed(videoHandler.obtainMessage(MSG_M2_START_PREVIEW, tag), 200);
            }
        });
        // The listener is installed before the close so that a quick close still triggers the
        // restart.
        if (M2Camera2.getInstance().getmPreviewSession() != null) {
            M2Camera2.getInstance().closePreviewSession();
        }
        videoHandler.removeMessages(MSG_M2_START_PREVIEW);
        videoHandler.sendMessageDelayed(videoHandler.obtainMessage(MSG_M2_START_PREVIEW, tag), 1500);
    }

    /**
     * The encoder route of start uses this: the renderer gets the config first, then recording is
     * switched on.
     */
    private void startRecording(EncodeConfig encodeConfig, ControlView myControlView) {

        myControlView.getCameraRender().setEncodeConfig(encodeConfig);
        myControlView.getCameraRender().setRecordingEnabled(true, true);
    }

    /**
     * The second flag goes unchanged to the renderer; stop passes its own maxFileSize here.
     */
    private void stopRecording(ControlView myControlView, boolean maxFileSize) {

        myControlView.getCameraRender().setRecordingEnabled(false, maxFileSize);
    }

    /**
     * Starts a recording for the current mode. After a size check, the output path comes from the
     * queued paths or a new media path, and one of four routes runs: the renderer's encoder, the
     * time-delay encoder, a Camera2 recorder started after its session closes, or a Camera1
     * recorder. Failures broadcast recoder_error_to_make_view_reset so the view can reset itself.
     */
    public void start(ControlView myControlView, Context context) {

        if (myMediaRecorder == null) {
            myMediaRecorder = new MyRecorder(
                    M2Camera.getInstance().getmCamera(),
                    new Camera1InfoListener()
            );
        }
        // Face tracking cannot record above 1080p, so this may lower the video size first; the
        // size is read only after it.
        changeFaceTrackingVideoSize();
        int videoFrame;
        String path = "";
        CameraSize videoSize = getVideoSize();
        // A zero side means no usable size; stop with false discards any output and the broadcast
        // lets the view return to idle.
        if (videoSize.getWidth() == 0
                || videoSize.getHeight() == 0
        ) {
            stop(myControlView, false);
            if (context != null) {
                Intent intent = new Intent("recoder_error_to_make_view_reset");
                context.sendBroadcast(intent);
            }
            return;
        }

        // Bits per pixel: maxBitRate divided by the pixel count (long by int, so the fraction is
        // dropped before it becomes a double), less 20 percent per videoQuality step. Example:
        // 20,000,000 over 1920x1080 = 2,073,600 gives 9, and videoQuality 1 gives 9 - 1.8 = 7.2.
        int videoQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxBitRate = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        double quality = maxBitRate / (videoSize.getWidth() * videoSize.getHeight());
        double v = 0.1f;
        quality = quality - videoQuality * 2 * (v * quality);

        Log.d(TAG, "start: quality1111 = " + (quality) + " , maxBitRate = " + maxBitRate);
        // Quality 0 keeps three fifths (9 becomes 5.4) and other values halve (7.2 becomes 3.6);
        // the floor of 1 keeps the bitrate, width x height x quality, at least the pixel count.
        if (videoQuality == 0) {
            quality = quality * 3;
            quality = quality / 5;
        } else {
            quality = quality / 2;
        }
        if (quality < 1) {
            quality = 1;
        }

        Log.d(TAG, "start: quality2222 = " + (quality) + " , " + videoSize.width * videoSize.height * quality);
        for (String str : initRecorderPathVector) {
            Log.d(TAG, "start_path : " + str);
        }
        // A path queued by addInitRecorderVector is used first; only with none queued is a new
        // media path created and read back.
        if (initRecorderPathVector.size() > 0) {
            path = initRecorderPathVector.remove(0);
        } else {
            CameraUtils.getInstance().saveMediaPath(true, 0, context);
            path = CameraUtils.getInstance().getCurrentPath();
        }
        // Frame rate comes from the Camera1 parameters, except in slow motion, where the Camera2
        // high-speed rate is used.
        videoFrame = AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrame();
        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
            videoFrame = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame();
        }
        // A face already selected is remembered by box size in idFacePoint with a 50-pixel match,
        // then its box is cleared so the face callbacks re-find it by width during recording; the
        // view is put in follow-the-id mode and told to start tracking.
        if (prepareFaceTracking) {
            CameraFace selectedFace = myControlView.getSelectedFace();
            if (selectedFace.getId() != -1) {
                int x1 = (int) (selectedFace.getRight() - selectedFace.getLeft());
                int y1 = (int) (selectedFace.getBottom() - selectedFace.getTop());
                saveFaceSpacing = 50;
                idFacePoint.set(x1, y1);
                selectedFace.clearRectF();
                myControlView.setSelectedFace(selectedFace);
            }
            myControlView.setClickInId(true);
            myControlView.startTrackAndRecorder();
        }
        // b picks the renderer's encoder for Camera2 film, object-tracking or face-tracking
        // recordings at 30 fps or less on devices whose model string matches; stop and
        // getMICStatus repeat the same test so all three pick the same route.
        boolean b = false;
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {

            int model = AppControlModel.getInstance().currentModelID;
            boolean tag = (model == R.string.m2_ordinary_film
                    || model == R.string.m2_object_tracking
                    || model == R.string.m2_face_tracking);

            b = (CameraUtils.getInstance().isUseCamera2()
                    && (videoSize.getConfigVideoFps() <= 30)
                    && (tag));
        }
        Log.d(TAG, "start_build: " + Build.BRAND + " , " + Build.MODEL + " , " + (videoSize.getConfigVideoFps() + " , " + b));
        if ((b || CameraUtils.getInstance().isBeautyFilter()) && myControlView.getCameraRender() != null) {
            // encoding states: 0 = stopped, 2 = error
            if (myControlView.getCameraRender().getEncodingStatus() == 0
                    || myControlView.getCameraRender().getEncodingStatus() == 2) {
                File file = new File(path);

                // The size is first made portrait, then swapped back for rotation 0 or 180:
                // 1920x1080 becomes 1080x1920, and rotation 0 yields width 1920 and height 1080,
                // while rotation 90 keeps 1080x1920.
                if (videoSize.getWidth() > videoSize.getHeight()) {
                    videoSize = new CameraSize(videoSize.getHeight(), videoSize.getWidth(),
                            videoSize.getHighRangeList());
                }
                int rotation = CameraUtils.getInstance().getCameraRotation();

                int width = videoSize.width;
                int height = videoSize.height;
                if (rotation == 0 || rotation == 180) {
                    width = videoSize.height;
                    height = videoSize.width;
                }
                int i_frame_interval = AtomAcount.getInstance().userInfo.camera2Parameters.getI_frame_interval();
                // Bitrate is width x height x quality, e.g. 1920 x 1080 x 3.6, about 7.46 Mbit/s.
                myEncodeConfig = new EncodeConfig(file, width, height, (int) (width * height * quality), videoFrame, i_frame_interval, 1, 44100, myCameraEncoderCoreListener);
                startRecording(myEncodeConfig, myControlView);
                currentRecorderStatue = is_Recordering_Statu;
            }
        } else {
            // Both time-delay modes record pictures through the renderer's encoder instead of a
            // video recorder, and always return after this block.
            if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                    || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay
            ) {
                // Without an image surface the session is reconfigured for the picture size first,
                // and recording starts only when configEnd reports the new configuration; the
                // listener removes itself first so it fires once.
                if (!M2Camera2.getInstance().isAddImageSurface()) {
                    setImageReadeCallback(BottomMenuPictureUtils.getInstance().getPictureSizeFromQuality(), null);
                    String currentPath = path;
                    M2Camera2.getInstance().setDelayImageFormatConfigListener(new M2Camera2.DelayImageFormatConfigListener() {
                        @Override
                        public void configStart() {

                        }

                        @Override
                        public void configEnd() {
                            M2Camera2.getInstance().setDelayImageFormatConfigListener(null);
                            M2Camera2.getInstance().setStartDelay(true);
                            try {
                                startDelayRecorder(myControlView, currentPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (context != null) {
                                    Intent intent = new Intent("recoder_error_to_make_view_reset");
                                    context.sendBroadcast(intent);
                                }
                            }
                        }
                    });
                } else {
                    // With the image surface already in place, setAEModeLock is applied and the
                    // encoder starts at once.
                    M2Camera2.getInstance().setAEModeLock(true, true);
                    M2Camera2.getInstance().setStartDelay(true);
                    try {
                        startDelayRecorder(myControlView, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (context != null) {
                            Intent intent = new Intent("recoder_error_to_make_view_reset");
                            context.sendBroadcast(intent);
                        }
                    }
                }
                return;
            }
            if (CameraUtils.getInstance().isUseCamera2()) {
                CameraSize cameraSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
                    videoFrame = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame();
                } else {
                    // Outside slow motion the frame rate is the one configured for the chosen
                    // Camera2 video size.
                    videoFrame = cameraSize.getConfigVideoFps();
                }
                AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSizes();
                Log.d(TAG, "startRecorder: " + cameraSize.toString() + " , quality = " + quality + " , videoQuality = " + videoQuality);
                Log.d(TAG, "initMediaRecorder: " + path);
                try {
                    // A recorder that is already running is left alone. The start message carries
                    // the path, the frame rate in arg1 and the quality cut to an int in arg2, so
                    // 3.6 becomes 3 and Camera2 bitrates step in whole multiples of the pixel
                    // count.
                    if (!M2Camera2.getInstance().getIsRecordering()) {
                        String currentPath = path;
                        int videoquality = (int) quality;
                        int videoframe = videoFrame;
                        Message message = new Message();
                        message.what = MSG_M2_START_RECORDER;
                        message.obj = currentPath;
                        message.arg1 = videoframe;
                        message.arg2 = videoquality;
                        // The close listener reposts the same start 50 ms after the preview
                        // session closes, replacing any pending start.
                        M2Camera2.getInstance().setOnSessionCloseListener("m2Camera2_startRecorder", new M2Camera2.OnSessionCloseListener() {
                            @Override
                            public void onClose() {
                                Message message = new Message();
                                message.what = MSG_M2_START_RECORDER;
                                message.obj = currentPath;
                                message.arg1 = videoframe;
                                message.arg2 = videoquality;
                                videoHandler.removeMessages(MSG_M2_START_RECORDER);
                                videoHandler.sendMessageDelayed(message, 50);
                            }
                        });
                        // With no session the recorder can start after 50 ms; otherwise the
                        // session is closed and the close listener posts the start, with the 1200
                        // ms message as a fallback. The handler removes pending starts when it
                        // runs, so the first one delivered is the one that initialises the
                        // recorder.
                        if (M2Camera2.getInstance().getmPreviewSession() == null) {
                            videoHandler.removeMessages(MSG_M2_START_RECORDER);
                            videoHandler.sendMessageDelayed(message, 50);

                        } else {
                            videoHandler.sendMessageDelayed(message, 1200);
                            M2Camera2.getInstance().closePreviewSession();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stop(myControlView, false);
                    if (context != null) {
                        Intent intent = new Intent("recoder_error_to_make_view_reset");
                        context.sendBroadcast(intent);
                    }
                }
                // Status becomes recording before the queued start has run; if that start fails,
                // the handler calls stop, which resets it.
                currentRecorderStatue = is_Recordering_Statu;
            } else {

                // Camera1 records only when its recorder reports status 0, and a new MyRecorder is
                // built each time because stopping releases the previous one.
                if (myMediaRecorder.getRecorderStatus() == 0) {
                    myMediaRecorder = new MyRecorder(M2Camera.getInstance().getmCamera(),
                            new Camera1InfoListener()

                    );
                    try {
                        Log.d(TAG, "camera1_start" + (AtomAcount.getInstance().userInfo.LcameraParameters.getVideoSize() + " , " + path));
                        for (CameraSize cameraSize : AtomAcount.getInstance().userInfo.LcameraParameters.getVideoSizes()) {
                            Log.d(TAG, "startCamera: " + cameraSize.toString());
                        }
                        // Settings must be applied before prepareRecord; the bitrate uses the
                        // unrounded quality, unlike the Camera2 route.
                        myMediaRecorder.setAudioSource(5);
                        myMediaRecorder.setVideoSource(1);
                        myMediaRecorder.setVideoSize(videoSize.width, videoSize.height);
                        myMediaRecorder.setVideoEncodingBitRate((int) (videoSize.width
                                * videoSize.height
                                * quality));
                        myMediaRecorder.setOrientation(M2Camera.getInstance().getCurrent_rotation());
                        // A frame rate the recorder refuses aborts before prepare, leaving the
                        // status unchanged and the view told to reset.
                        if (!myMediaRecorder.setVideoFrameRate(videoFrame)) {
                            if (context != null) {
                                Intent intent = new Intent("recoder_error_to_make_view_reset");
                                context.sendBroadcast(intent);
                            }
                            return;
                        }
                        myMediaRecorder.prepareRecord(path);
                        // The status changes only when startRecord reports success.
                        if (myMediaRecorder.startRecord()) {
                            currentRecorderStatue = is_Recordering_Statu;
                        }
                    } catch (Exception e) {
                        // On any failure listeners get onRecorderFail, the Camera1 preview is
                        // restarted, and the view is told to reset.
                        recorderError();
                        M2Camera.getInstance().onStartPreview();
                        e.printStackTrace();
                        if (context != null) {
                            Intent intent = new Intent("recoder_error_to_make_view_reset");
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        }

    }

    /**
     * When the platform recorder reaches its file-size or duration limit, the recording is kept
     * (both flags true), the stop call is skipped, and lapse_stop_recoder carries which limit was
     * hit.
     */
    private class Camera1InfoListener implements MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int i, int j) {
            Log.d(TAG, "myInfoListener: " + i);
            Context context = BrilevexApp.getContext();
            // Nothing is done when there is no recorder or no application context.
            if (myMediaRecorder == null || context == null) {

            } else {
                if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stopCamera1Recorder(true, true);
                    Intent intent = new Intent("lapse_stop_recoder");
                    intent.putExtra("M2Camera2", "m2_video_max_filesize");
                    context.sendBroadcast(intent);

                } else if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopCamera1Recorder(true, true);
                    Intent intent = new Intent("lapse_stop_recoder");
                    intent.putExtra("M2Camera2", "m2_video_max_duration");
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    private void recorderError() {
        if (onMenuVideoListener != null) {
            onMenuVideoListener.onRecorderFail();
        }
    }

    /**
     * The renderer stored here supplies mic levels when the encoder route is active.
     */
    public void prepareGetMicStatus(CameraRender myCameraRender) {
        this.micCameraRender = myCameraRender;
    }

    /**
     * Reads the mic level from the same route that start would use: the stored renderer for the
     * encoder route, otherwise the Camera2 or Camera1 recorder.
     */
    public double getMICStatus() {

        boolean b = false;
        CameraSize videoSize = getVideoSize();

        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
            int model = AppControlModel.getInstance().currentModelID;
            boolean tag = (model == R.string.m2_ordinary_film
                    || model == R.string.m2_object_tracking
                    || model == R.string.m2_face_tracking);
            b = (CameraUtils.getInstance().isUseCamera2()
                    && (videoSize.getConfigVideoFps() <= 30)
                    && (tag));
        }
        if (b || CameraUtils.getInstance().isBeautyFilter()) {
            if (micCameraRender != null) {
                return micCameraRender.getMicStatus();
            }
        }

        double mic;
        if (CameraUtils.getInstance().isUseCamera2()) {
            mic = M2Camera2.getInstance().getMICStatus();
        } else {
            if (myMediaRecorder != null) {
                mic = myMediaRecorder.getMICStatus();
            } else {
                // With no Camera1 recorder yet, 0 is returned.
                mic = 0;
            }

        }
        return mic;
    }

    /**
     * Stops whichever route start used, winds down face tracking and always returns the status to
     * idle. With maxFileSize false the recorded file is deleted afterwards; with true it is kept,
     * and the flag is also passed to each stop call.
     */
    public void stop(ControlView myControlView, boolean maxFileSize) {
        if (myControlView == null) {
            Log.e(TAG, "stop: myControlView == null");
            return;
        }
        String path = null;
        boolean a = false;
        CameraSize videoSize = getVideoSize();
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {

            int model = AppControlModel.getInstance().currentModelID;
            boolean tag = (model == R.string.m2_ordinary_film
                    || model == R.string.m2_object_tracking
                    || model == R.string.m2_face_tracking);
            a = (CameraUtils.getInstance().isUseCamera2()
                    && (videoSize.getConfigVideoFps() <= 30)
                    && (tag));
        }
        // Same route test as start; only an encoder at status 1 is stopped, and its output path is
        // noted for the possible deletion below.
        if (a || CameraUtils.getInstance().isBeautyFilter()) {
            // encoding state 1 = recording
            if (myControlView.getCameraRender() != null
                    && myControlView.getCameraRender().getEncodingStatus() == 1) {

                stopRecording(myControlView, maxFileSize);
                if (myEncodeConfig != null) {
                    path = myEncodeConfig.mOutputFile.getPath();
                }
            }
        } else {
            // Both time-delay modes stop through stopDelayRecorder; path stays null there, so
            // nothing is deleted by this method.
            if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
                stopDelayRecorder(maxFileSize);
            } else {
                if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                    stopDelayRecorder(maxFileSize);
                } else {
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        if (M2Camera2.getInstance().getIsRecordering()
                        ) {

                            // The output path is read before stopRecorder, while the recorder
                            // object still exists.
                            if (M2Camera2.getInstance().getmCamera2_recorder() != null) {
                                path = M2Camera2.getInstance().getmCamera2_recorder().getOutputPath();
                                M2Camera2.getInstance().stopRecorder(false, false, maxFileSize, null);
                            }
                        }
                    } else {
                        if (myMediaRecorder != null) {
                            path = myMediaRecorder.getPath();
                        }
                        stopCamera1Recorder(false, maxFileSize);
                    }
                }
            }
        }
        // Face callbacks stay on after recording, the remembered box size is cleared, and the
        // object tracker used alongside face tracking is stopped.
        if (prepareFaceTracking) {
            controlFaceListener(true);
            clearIdPoint();
            myControlView.setSelectedFaceRect(false);
            BottomMenuVideoUtils.getInstance().stopTracker(myControlView);
        }
        // Files under the internal storage root are deleted directly; other locations go through
        // SaveMediaUtils.deleteFile.
        if (!maxFileSize) {
            if (path != null) {
                File file = new File(path);
                if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                    file.delete();
                } else {
                    SaveMediaUtils.deleteFile(file);
                }
            }
        }
        currentRecorderStatue = is_Init_Recorder_Statu;
    }

    /**
     * Pausing needs API 24 (Android N), where MediaRecorder gained pause; below that nothing
     * changes and false is returned. In the time-delay modes no recorder is touched, and the
     * paused status alone stops the completion callbacks from scheduling the next picture.
     */
    public boolean pause(ControlView myControlView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        } else {
            if (CameraUtils.getInstance().isBeautyFilter()) {
                myControlView.getCameraRender().setPause(true);
            } else {
                if (CameraUtils.getInstance().isUseCamera2()) {
                    if (AppControlModel.getInstance().currentModelID
                            != R.string.m2_static_time_delay
                            && AppControlModel.getInstance().currentModelID
                            != R.string.m2_dynamic_time_delay
                    ) {
                        if (!M2Camera2.getInstance().getIsPauseRecorder()) {
                            M2Camera2.getInstance().pauseRecorder();
                        }
                    }
                } else {
                    // recorder status 2 = recording
                    if (myMediaRecorder.getRecorderStatus() == 2) {
                        myMediaRecorder.pauseRecord();
                    }
                }
            }
            currentRecorderStatue = is_Pause_Recorder_Statu;
            return true;

        }
    }

    /**
     * Resumes the active route and sets the status to recording; in static time-delay mode it also
     * restarts the picture cycle after one interval, because the completion callback stopped
     * scheduling while paused.
     */
    public void resume(ControlView myControlView) {
        if (CameraUtils.getInstance().isBeautyFilter()) {
            myControlView.getCameraRender().setPause(false);
        } else {
            if (CameraUtils.getInstance().isUseCamera2()) {
                if (M2Camera2.getInstance().getIsPauseRecorder()) {
                    M2Camera2.getInstance().resumeRecorder();
                }
            } else {
                // recorder status 3 = paused
                if (myMediaRecorder.getRecorderStatus() == 3) {
                    myMediaRecorder.resumeRecord();
                }
            }
        }
        currentRecorderStatue = is_Recordering_Statu;
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
            boolean camera2 = CameraUtils.getInstance().isUseCamera2();
            // photo_interval is in seconds, so 1.5 gives 1500 ms; arg1 2 makes the handler call
            // Camera2 takePicture, and arg1 1 calls Camera1 take.
            int delayFPS = (int) (AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval * 1000);
            Message message = videoHandler.obtainMessage(MSG_CAMERA2_TAKE_PICTURE, camera2 ? 2 : 1, 0);
            videoHandler.sendMessageDelayed(message, delayFPS);
        }

    }

    /**
     * Sets the Camera2 fps range for slow motion or normal video and rebuilds the video size list.
     * When b is true, the first high-speed range is used and its upper bound becomes the capture
     * rate, but only when more than one range is offered; otherwise the capture rate stays -1.
     */
    public void initSlowMotionVideoConfiguration(boolean b, boolean isPicturemode) {
        AtomAcount.getInstance().userInfo.camera2Parameters.setCaptureRate(-1);
        if (b) {
            List<int[]> fpsList = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsHighRanges();

            if (fpsList.size() > 1) {

                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(fpsList.get(0));
                AtomAcount.getInstance().userInfo.camera2Parameters.setCaptureRate(fpsList.get(0)[1]);
            }


        } else {
            List<int[]> fpsList = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRanges();
            CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            // Above 30 fps, and at exactly 24, the range is pinned to the size's rate, e.g. 60
            // gives [60, 60]; other rates use the first standard range when more than one exists.
            if (videoSize.getConfigVideoFps() > 30) {

                int[] videoFps = new int[2];
                videoFps[0] = videoSize.getConfigVideoFps();
                videoFps[1] = videoSize.getConfigVideoFps();
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(videoFps);
            } else if (videoSize.getConfigVideoFps() == 24) {
                int[] videoFps = new int[2];
                videoFps[0] = videoSize.getConfigVideoFps();
                videoFps[1] = videoSize.getConfigVideoFps();
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(videoFps);
            } else if (fpsList.size() > 1) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(fpsList.get(0));
            }

        }
        boolean useBeautyFilter = CameraUtils.getInstance().isBeautyFilter();
        boolean isDelayPicture = false;
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            isDelayPicture = true;
        }
        // Picture mode never passes the time-delay flag on to resetVideoSizes.
        if (isPicturemode) {
            AtomAcount.getInstance().userInfo.camera2Parameters.resetVideoSizes(b, false, useBeautyFilter);
        } else {
            AtomAcount.getInstance().userInfo.camera2Parameters.resetVideoSizes(b, isDelayPicture, useBeautyFilter);
        }
    }

    private class MyPreviewCallback implements Camera.PreviewCallback {


        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (bytes == null) {
                Log.e(TAG, "onPreviewFrame: data = null");
            } else {
                DelayVideoEncoder.getInstance().inputFrame_byte(bytes);
            }
        }
    }

    /**
     * Begins a time-delay recording into path with the renderer's encoder. Static mode also starts
     * the picture cycle: the completion listener is installed first, then the first picture is
     * requested one interval later. The status is set before startEncoder, so stopDelayRecorder,
     * run when that throws, gets past its status check and tears down; the exception is then
     * rethrown to start.
     */
    private void startDelayRecorder(ControlView myControlView, String path) throws Exception {
        if (myControlView.getCameraRender() == null) {
            Log.e(TAG, "startDelayRecorder: myControlView.getCameraRender() = null");
            return;
        }
        CameraUtils.getInstance().setFocusMode();
        AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize();
        temporaryControlView = myControlView;

        // The current camera rotation is stored for the pixel reader before any frames are
        // encoded.
        AtomAcount.getInstance().userInfo.HcameraParameter.pixelReaderRotation = CameraUtils.getInstance().getCameraRotation();

        M2Camera2.getInstance().setShowShutter(false);
        AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrame();
        boolean camera2 = CameraUtils.getInstance().isUseCamera2();

        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
            setTakePictureCallBack(camera2);
            staticDelayVideoCount = 0;
            int delayFPS = (int) (AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval * 1000);
            if (camera2) {
                videoHandler.sendEmptyMessageDelayed(MSG_M2_TAKE_DELAY_PICTURE, delayFPS);
            } else {
                videoHandler.sendMessageDelayed(videoHandler.obtainMessage(MSG_CAMERA2_TAKE_PICTURE, 1, 0), delayFPS);
            }
        }
        currentRecorderStatue = is_Recordering_Statu;
        try {
            myControlView.getCameraRender().startEncoder(path);
        } catch (Exception e) {
            e.printStackTrace();
            stopDelayRecorder(false);
            throw e;
        }

    }

    /**
     * Installs the completion callback that drives the static time-delay cycle on the active API;
     * each completion cancels the pending picture and the timeout, reports progress and schedules
     * the next picture.
     */
    private void setTakePictureCallBack(boolean camera2) {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay && camera2) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    staticDelayVideoCount++;
                    videoHandler.removeMessages(MSG_M2_TAKE_DELAY_PICTURE);
                    Log.d(TAG, "setTakePictureCallBack  complete: staticDelayVideoCount = " + staticDelayVideoCount);
                    videoHandler.removeMessages(MSG_DELAY_RECORDER_TIMEOUT);
                    // While paused the cycle simply stops here; resume restarts it.
                    if (currentRecorderStatue == is_Pause_Recorder_Statu) {
                        return;
                    }
                    // photo_number 0 means no limit; otherwise reaching it reports onCompleted and
                    // no further picture is scheduled.
                    int photo_number = AtomAcount.getInstance().userInfo.HcameraParameter.photo_number;
                    if (photo_number == 0) {
                        if (onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onFrame(staticDelayVideoCount);

                        }
                    } else {
                        if (staticDelayVideoCount >= photo_number && onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onCompleted();
                            return;
                        }
                        if (onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onFrame(staticDelayVideoCount);
                        }
                    }
                    // Remaining part of the interval: with photo_interval 2.0 and a capture that
                    // took 700 ms since takePictureTime, the next request waits 1300 ms; a capture
                    // that took 2500 ms gives a negative value, clamped to 0.
                    long timeout = (int) (AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval * 1000) - (System.currentTimeMillis() - takePictureTime);
                    int delayFPS;
                    if (timeout >= 0) {
                        delayFPS = (int) timeout;
                    } else {
                        delayFPS = 0;
                    }

                    Log.d(TAG, "setTakePictureCallBack  complete: delayTime = " + delayFPS);
                    videoHandler.sendEmptyMessageDelayed(MSG_M2_TAKE_DELAY_PICTURE, delayFPS);
                }
            });
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
            M2Camera.getInstance().setCompleteTakePhotoListener(new M2Camera.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    staticDelayVideoCount++;
                    videoHandler.removeMessages(MSG_CAMERA2_TAKE_PICTURE);
                    videoHandler.removeMessages(MSG_DELAY_RECORDER_TIMEOUT);
                    if (currentRecorderStatue == is_Pause_Recorder_Statu) {
                        return;
                    }
                    int photo_number = AtomAcount.getInstance().userInfo.HcameraParameter.photo_number;
                    if (photo_number == 0) {
                        if (onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onFrame(staticDelayVideoCount);
                        }
                    } else {
                        if (staticDelayVideoCount >= photo_number && onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onCompleted();
                            return;
                        }
                        if (onStaticDelayRecorderListener != null) {
                            onStaticDelayRecorderListener.onFrame(staticDelayVideoCount);
                        }
                    }

                    // The Camera1 cycle waits a full interval after each completion and goes
                    // through MSG_CAMERA2_TAKE_PICTURE, which also arms the five-second timeout.
                    int delayFPS = (int) (AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval * 1000);
                    Message message = videoHandler.obtainMessage(MSG_CAMERA2_TAKE_PICTURE, 1, 0);
                    videoHandler.sendMessageDelayed(message, delayFPS);
                    Log.d(TAG, "setTakePictureCallBack  -  1  complete: staticDelayVideoCount = " + staticDelayVideoCount + " , " + delayFPS);
                }
            });
        }
    }

    /**
     * Every pending handler message is dropped first, whatever the status, so no picture, timeout
     * or queued start runs afterwards. Further teardown happens only from recording: completion
     * listeners are removed, the shutter and setAEModeLock are set back, and the encoder of
     * temporaryControlView is stopped with maxFileSize passed through.
     */
    private void stopDelayRecorder(boolean maxFileSize) {
        Log.d(TAG, " : ----------------- ");
        M2Camera2.getInstance().setStartDelay(false);
        videoHandler.removeCallbacksAndMessages(null);
        if (currentRecorderStatue != is_Recordering_Statu) {
            return;
        }
        M2Camera.getInstance().setCompleteTakePhotoListener(null);
        M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        M2Camera2.getInstance().setShowShutter(true);
        M2Camera2.getInstance().setAEModeLock(false, false);
        if (temporaryControlView != null && temporaryControlView.getCameraRender() != null) {
            temporaryControlView.getCameraRender().stopEncoder(maxFileSize);
        }
        currentRecorderStatue = is_Init_Recorder_Statu;
        Log.d(TAG, "stopDelayRecorder: -----------------end ");

    }


    /**
     * Turns face callbacks on or off. New listeners bound to temporaryControlView are built on
     * each switch-on; without that view the request is dropped and isListenerFace keeps its old
     * value.
     */
    public void controlFaceListener(boolean open) {
        Log.d(TAG, "controlFaceListener: " + M2Camera2.getInstance().getmCameraDevice() + " , isStart = " + open);
        if (isListenerFace != open) {
            if (temporaryControlView != null) {
                isListenerFace = open;
                if (open) {
                    myCamera2FaceListener = new MyCamera2FaceListener(temporaryControlView);
                    myFaceDetectionListener = new MyFaceDetectionListener(temporaryControlView);
                } else {
                    myCamera2FaceListener = null;
                    myFaceDetectionListener = null;
                }

                startListenerFace();
            }
        }
    }

    /**
     * Rebuilds faceList as maxFace empty slots (id -1) for the active API, then passes the current
     * listener to the camera; after a switch-off that listener is null.
     */
    public void startListenerFace() {

        if (CameraUtils.getInstance().isUseCamera2()) {
            maxFace = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxFace();
            Log.d(TAG, "11startListenerFace: maxFace = " + maxFace);
            faceList = new CameraFace[maxFace];
            for (int i = 0; i < maxFace; i++) {
                faceList[i] = new CameraFace(0, 0, 0, 0, -1);
            }
            M2Camera2.getInstance().setFaceDetect(isListenerFace, myCamera2FaceListener);
        } else {
            maxFace = AtomAcount.getInstance().userInfo.LcameraParameters.getMaxFace();
            Log.d(TAG, "22startListenerFace: maxFace = " + maxFace);
            faceList = new CameraFace[maxFace];
            for (int i = 0; i < maxFace; i++) {
                faceList[i] = new CameraFace(0, 0, 0, 0, -1);
            }
            M2Camera.getInstance().startFaceListener(myFaceDetectionListener);
        }

    }


    public void clearIdPoint() {
        if (idFacePoint != null) {
            idFacePoint.set(0, 0);
        }
    }

    /**
     * Copies into the caller's rf and returns it, so the face loop can reuse one scratch object
     * per frame.
     */
    private static RectF rectToRectF(Rect r, RectF rf) {
        rf.left = r.left;
        rf.top = r.top;
        rf.right = r.right;
        rf.bottom = r.bottom;
        return rf;
    }

    private static Rect rectFToRect(Rect r, RectF rf) {
        r.left = (int) rf.left;
        r.top = (int) rf.top;
        r.right = (int) rf.right;
        r.bottom = (int) rf.bottom;
        return r;
    }


    /**
     * Returns a new rect with its sides in order; e.g. left 300, right 200, top 100, bottom 50
     * gives 200, 50, 300, 100.
     */
    private RectF saveRect(RectF mappedRect) {
        float left = mappedRect.left;
        float top = mappedRect.top;
        float right = mappedRect.right;
        float bottom = mappedRect.bottom;
        if (mappedRect.left > mappedRect.right) {
            left = mappedRect.right;
            right = mappedRect.left;
        }
        if (mappedRect.top > mappedRect.bottom) {
            top = mappedRect.bottom;
            bottom = mappedRect.top;
        }

        return new RectF(left, top, right, bottom);
    }

    private CameraFace resetCameraRect(CameraFace face) {
        CameraFace cameraFace = new CameraFace(0, 0, 0, 0, -1);
        cameraFace.resetRectF(face.getRectF(), face.getId());
        float left = face.getLeft();
        float top = face.getTop();
        float right = face.getRight();
        float bottom = face.getBottom();
        float w = right - left;
        float h = bottom - top;
        if (w > h) {
            float t = (w - bottom + top) / 2;
            cameraFace.resetRectF(left + t, top, right - t, bottom, face.getId());
        } else {
            float t = (h - right + left) / 2;
            cameraFace.resetRectF(left, top + t, right, bottom - t, face.getId());
        }
        return cameraFace;
    }

    private Rect getRect(Rect mappedRect, Size sensorArraySize) {
        Rect re_mappedRect = new Rect();
        if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            re_mappedRect.left = sensorArraySize.getHeight() - mappedRect.bottom;
            re_mappedRect.top = mappedRect.left;
            re_mappedRect.right = sensorArraySize.getHeight() - mappedRect.top;
            re_mappedRect.bottom = mappedRect.right;
        } else if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 0) {
            re_mappedRect.left = mappedRect.top;
            re_mappedRect.top = sensorArraySize.getWidth() - mappedRect.right;
            re_mappedRect.right = mappedRect.bottom;
            re_mappedRect.bottom = sensorArraySize.getWidth() - mappedRect.left;
        } else {
            Log.e(TAG, "getRect   " +
                    "cameraId == CameraMetadata.LENS_FACING_EXTERNAL!");
        }
        return re_mappedRect;
    }

    public Point getIdFacePoint() {
        return idFacePoint;
    }

    public void setIdFacePoint(Point idFacePoint) {
        this.idFacePoint = idFacePoint;
    }

    /**
     * Builds the Camera1 face mapping: mirror for a front camera, rotate by the display
     * orientation, then scale and centre so the face range -1000..1000 fills the surface. setScale
     * replaces the old contents, so calls do not build up. Example for a 1080x1920 back camera at
     * 90 degrees: (0,0) maps to (540,960), and (1000,0) rotates to (0,1000) and maps to
     * (540,1920).
     */
    private Matrix setRectF() {


        myWidth = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
        myHeight = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
        Camera.getCameraInfo(AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId(), info);
        boolean cameraFacingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        matrix.setScale(cameraFacingFront ? -1 : 1, 1);

        orientation = M2Camera.getInstance().getCameraDisplayOrientation();
        matrix.postRotate(orientation);
        matrix.postScale(myWidth / 2000f, myHeight / 2000f);
        matrix.postTranslate(myWidth / 2f, myHeight / 2f);
        return matrix;
    }

    /**
     * Camera2 face callback: maps each face from the sensor's active array into surface pixels,
     * stores it in faceList and picks which face the view shows as selected.
     */
    private class MyCamera2FaceListener implements M2Camera2.onFaceFoundListener {

        private ControlView myControlView;
        private CameraFace selectedFace;
        private CameraFace defaultFace;
        private int defaultCount = 0;
        private RectF mappedRect = new RectF();
        private RectF tempRectF = new RectF();
        private Rect auxRect = new Rect();
        private boolean isFind;
        private Rect active_array_size;
        private int sensor_orientation;
        private Matrix mCameraToPreviewMatrix = new Matrix();
        private float scaleX;
        private float scaleY;

        private MyCamera2FaceListener(ControlView myControlView) {
            this.myControlView = myControlView;
            defaultFace = new CameraFace(0, 0, 0, 0, -1);
        }

        @Override
        public void onFace(Face[] faces) {
            // faceCount is what the view receives with faceList at the end, including 0.
            faceCount = faces.length;

            if (faces.length == 0) {
                if (!hasNoFace) {
                    if (onMenuVideoListener != null) {
                        onMenuVideoListener.faceTrack(null);
                    }
                }
            }
            if (faces.length > 0) {
                isFind = false;
                saveFaceSpacing = 100;
                isFindFaceId_1 = false;
                selectedFace = myControlView.getSelectedFace();
                saveFaceId = selectedFace.getId();
                // A box with area is remembered by size so the face can be found again by width if
                // its id stops matching.
                if (selectedFace.getLeft() != selectedFace.getRight()) {
                    int x1 = (int) (selectedFace.getRight() - selectedFace.getLeft());
                    int y1 = (int) (selectedFace.getBottom() - selectedFace.getTop());
                    idFacePoint.set(x1, y1);
                }
                // defaultFace starts as a copy of the current selection, so the largest-face
                // search below only replaces it with a face bigger in both directions.
                defaultFace = new CameraFace(0, 0, 0, 0, -1);
                defaultFace.resetRectF(selectedFace.getRectF(), selectedFace.getId());
                active_array_size = M2Camera2.getInstance().getCharacteristics_active_array_size();
                sensor_orientation = M2Camera2.getInstance().getCharacteristics_sensor_orientation();

                myWidth = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
                myHeight = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
                // Sensor pixels per surface pixel, with the array's height matched to the surface
                // width because the sensor is rotated; a 4000x3000 array on a 1080x1440 surface
                // gives about 2.78 for both.
                scaleX = (float) (active_array_size.bottom - active_array_size.top) / myWidth;
                scaleY = (float) (active_array_size.right - active_array_size.left) / myHeight;

                for (int i = 0; i < faces.length; i++) {
                    // mCameraToPreviewMatrix is never given a transform in this class, so this
                    // copies the sensor bounds into mappedRect, which are then copied to the
                    // integer auxRect read below.
                    mCameraToPreviewMatrix.mapRect(mappedRect, rectToRectF(faces[i].getBounds(), tempRectF));
                    auxRect = rectFToRect(auxRect, mappedRect);

                    myWidth = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
                    myHeight = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
                    scaleX = (float) (active_array_size.bottom - active_array_size.top) / myWidth;
                    scaleY = (float) (active_array_size.right - active_array_size.left) / myHeight;
                    // Rotates sensor bounds into surface space per camera id and sensor
                    // orientation. Example, camera 0 at 90 with array bottom 3000 and both scales
                    // 2.78: bounds left 1000, top 500, right 2000, bottom 1500 become 540, 360,
                    // 900, 720. Other orientations keep the copied bounds.
                    if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 0) {
                        switch (sensor_orientation) {
                            case 90:
                                mappedRect.left = (float) (active_array_size.bottom - auxRect.bottom) / scaleX;
                                mappedRect.top = (float) auxRect.left / scaleY;
                                mappedRect.right = (float) (active_array_size.bottom - auxRect.top) / scaleX;
                                mappedRect.bottom = (float) auxRect.right / scaleY;
                                break;
                            case 270:
                                mappedRect.left = (float) auxRect.top / scaleX;
                                mappedRect.top = (float) (active_array_size.right - auxRect.right) / scaleY;
                                mappedRect.right = (float) auxRect.bottom / scaleX;
                                mappedRect.bottom = (float) (active_array_size.right - auxRect.left) / scaleY;
                                break;
                        }
                    } else if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
                        switch (sensor_orientation) {
                            case 90:
                                mappedRect.left = (float) auxRect.top / scaleX;
                                mappedRect.top = (float) auxRect.left / scaleY;
                                mappedRect.right = (float) auxRect.bottom / scaleX;
                                mappedRect.bottom = (float) auxRect.right / scaleY;
                                break;
                            case 270:
                                mappedRect.left = (float) (active_array_size.bottom - auxRect.top) / scaleX;
                                mappedRect.top = (float) (active_array_size.right - auxRect.right) / scaleY;
                                mappedRect.right = (float) (active_array_size.bottom - auxRect.bottom) / scaleX;
                                mappedRect.bottom = (float) (active_array_size.right - auxRect.left) / scaleY;
                                break;
                        }
                    } else {
                        // Any camera id other than 0 or 1 throws here, on the camera's callback
                        // thread.
                        throw new IllegalArgumentException("not support this camera!");
                    }
                    faceList[i].resetRectF(saveRect(mappedRect), faces[i].getId());

                    // Before recording and without a tapped face, the face bigger in both
                    // directions than the current choice wins; with a tapped face, width matching
                    // runs only after the id was lost in the previous frame.
                    if (!myControlView.isClickInId()
                            && currentRecorderStatue
                            != is_Recordering_Statu) {
                        if (faceList[i].getRight() - faceList[i].getLeft()
                                > defaultFace.getRight() - defaultFace.getLeft()
                                && faceList[i].getBottom() - faceList[i].getTop()
                                > defaultFace.getBottom() - defaultFace.getTop()
                        ) {
                            defaultFace.resetRectF(faceList[i].getRectF(), faces[i].getId());
                        }
                    } else {
                        if (myControlView.isClickInId()) {
                            if (!isFindFaceId_2) {
                                if (currentRecorderStatue
                                        != is_Recordering_Statu) {
                                    // Example: with idFacePoint.x 200 and faces 180 and 260 wide,
                                    // the first differs by 20, under 100, and becomes the choice
                                    // with spacing 20; the second differs by 60, not under 20, and
                                    // is skipped.
                                    if (Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left)) < saveFaceSpacing) {
                                        saveFaceSpacing = Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left));
                                        defaultFace.resetRectF(faceList[i].getRectF(), faces[i].getId());
                                    }
                                }
                            }
                        }
                    }

                    // During recording the width match runs whether or not a face was tapped, so a
                    // face that changed id can still be followed.
                    if (currentRecorderStatue
                            == is_Recordering_Statu) {
                        if (!isFindFaceId_2) {
                            if (Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left)) < saveFaceSpacing) {
                                saveFaceSpacing = Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left));
                                defaultFace.resetRectF(faceList[i].getRectF(), faces[i].getId());
                            }
                        }
                    }

                    // A face carrying the saved id always wins and updates both the selection and
                    // the default.
                    if (saveFaceId == faces[i].getId()) {
                        selectedFace.resetRectF(faceList[i].getRectF(), faces[i].getId());
                        defaultFace.resetRectF(faceList[i].getRectF(), faces[i].getId());
                        isFindFaceId_1 = true;
                    }

                }
                // With one face and a listener set, that face is taken as found even if its id
                // differs.
                if (faces.length == 1) {
                    if (!isFindFaceId_1) {
                        if (onMenuVideoListener != null) {
                            defaultFace.resetRectF(faceList[0].getRectF(), faces[0].getId());
                            isFindFaceId_1 = true;
                        }
                    }
                }
                // Carried to the next callback: width matching is allowed there only if the id was
                // not found in this one.
                if (!isFindFaceId_1) {
                    isFindFaceId_2 = false;
                } else {
                    isFindFaceId_2 = true;
                }

                // The listener gets the box of the selected face, or an empty Rect when that box
                // has no area; with no selection, nothing is sent.
                if (onMenuVideoListener != null) {
                    if (selectedFace.getId() != -1) {
                        if (selectedFace.getLeft() != selectedFace.getRight()) {
                            if (myRect == null) {
                                myRect = new Rect();
                            }
                            myRect.left = (int) selectedFace.getLeft();
                            myRect.top = (int) selectedFace.getTop();
                            myRect.right = (int) selectedFace.getRight();
                            myRect.bottom = (int) selectedFace.getBottom();
                            onMenuVideoListener.faceTrack(myRect);
                        } else {
                            onMenuVideoListener.faceTrack(new Rect());
                        }
                    }
                }

                // A lost id clears the selection in the view; a found one is pushed only in
                // follow-the-id mode.
                if (!isFindFaceId_1) {
                    selectedFace.clearRectF();
                    myControlView.setSelectedFace(selectedFace);
                } else {
                    if (myControlView.isClickInId()) {
                        myControlView.setSelectedFace(defaultFace);
                    }
                }
                // A found default replaces a lost selection in follow-the-id mode and becomes the
                // saved id; with no default and no user-drawn box, the empty default is shown,
                // except while recording.
                if (defaultFace.getId() != -1) {
                    if (!isFindFaceId_1 && myControlView.isClickInId()) {
                        myControlView.setSelectedFace(defaultFace);
                        saveFaceId = defaultFace.getId();
                    }
                } else {
                    if (defaultFace.getId() == -1) {
                        if (!myControlView.isSelectedFaceRect()) {
                            if (currentRecorderStatue
                                    != is_Recordering_Statu) {
                                myControlView.setSelectedFace(defaultFace);
                            }
                        }
                    }
                }

            } else {
                // With no faces the listener gets null and the view's selection is reset to an
                // empty face.
                if (onMenuVideoListener != null) {
                    onMenuVideoListener.faceTrack(null);
                }
                myControlView.setSelectedFace(new CameraFace(0, 0, 0, 0, -1));
            }
            hasNoFace = false;
            // Only while callbacks are on are the mapped faces drawn, so a late callback after
            // switch-off does not redraw.
            if (isListenerFace) {
                myControlView.setface(faceList, faceCount);
            }

        }
    }

    /**
     * Camera1 version of the face callback: faces are mapped with setRectF and the selection rules
     * follow the Camera2 listener, except that a null face array only reports null.
     */
    public class MyFaceDetectionListener implements Camera.FaceDetectionListener {

        private Rect rect;
        private ControlView myControlView;
        private Matrix matrix;
        private CameraFace defaultFace;
        private CameraFace selectedFace;

        public MyFaceDetectionListener(ControlView myControlView) {
            this.myControlView = myControlView;
            defaultFace = new CameraFace(0, 0, 0, 0, -1);
        }

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // A null array reports no face and returns without touching the view or faceCount.
            if (faces == null) {
                if (onMenuVideoListener != null) {
                    onMenuVideoListener.faceTrack(null);
                }
                return;
            }
            faceCount = faces.length;
            if (faces.length > 0) {
                saveFaceSpacing = 100;
                isFindFaceId_1 = false;
                selectedFace = myControlView.getSelectedFace();


                saveFaceId = selectedFace.getId();

                if (selectedFace.getLeft() != selectedFace.getRight()) {
                    int x1 = (int) (selectedFace.getRight() - selectedFace.getLeft());
                    int y1 = (int) (selectedFace.getBottom() - selectedFace.getTop());
                    idFacePoint.set(x1, y1);
                }

                defaultFace = new CameraFace(0, 0, 0, 0, -1);
                defaultFace.resetRectF(selectedFace.getRectF(), selectedFace.getId());
                for (int i = 0; i < faces.length; i++) {
                    rect = faces[i].rect;
                    faceRect.left = rect.left;
                    faceRect.top = rect.top;
                    faceRect.right = rect.right;
                    faceRect.bottom = rect.bottom;
                    // The matrix is rebuilt for each face, so the surface size and orientation are
                    // read again each time.
                    matrix = setRectF();
                    matrix.mapRect(faceRect);
                    faceList[i].resetRectF(faceRect, faces[i].id);

                    if (!myControlView.isClickInId()
                            && currentRecorderStatue
                            != is_Recordering_Statu) {
                        if (faceRect.right - faceRect.left
                                > defaultFace.getRight() - defaultFace.getLeft()
                                && faceRect.bottom - faceRect.top
                                > defaultFace.getBottom() - defaultFace.getTop()
                        ) {
                            defaultFace.resetRectF(faceRect, faces[i].id);
                        }
                    } else {
                        if (myControlView.isClickInId()) {
                            if (!isFindFaceId_2) {
                                if (currentRecorderStatue
                                        != is_Recordering_Statu) {
                                    if (Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left)) < saveFaceSpacing) {
                                        saveFaceSpacing = Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left));
                                        defaultFace.resetRectF(faceRect, faces[i].id);
                                    }
                                }
                            }
                        }
                    }

                    if (currentRecorderStatue
                            == is_Recordering_Statu) {
                        if (!isFindFaceId_2) {
                            if (Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left)) < saveFaceSpacing) {
                                saveFaceSpacing = Math.abs(idFacePoint.x - (faceList[i].getRectF().right - faceList[i].getRectF().left));
                                defaultFace.resetRectF(faceList[i].getRectF(), faces[i].id);
                            }
                        }
                    }

                    if (saveFaceId == faces[i].id) {
                        selectedFace.resetRectF(faceRect, faces[i].id);
                        defaultFace.resetRectF(faceRect, faces[i].id);
                        isFindFaceId_1 = true;
                    }

                }
                if (faces.length == 1) {
                    if (!isFindFaceId_1) {
                        if (onMenuVideoListener != null) {
                            // faceRect holds the only face's mapped box here, since the loop ran
                            // once.
                            defaultFace.resetRectF(faceRect, faces[0].id);
                            isFindFaceId_1 = true;
                        }
                    }
                }
                if (!isFindFaceId_1) {
                    isFindFaceId_2 = false;
                } else {
                    isFindFaceId_2 = true;
                }
                if (onMenuVideoListener != null) {
                    if (selectedFace.getId() != -1) {
                        if (selectedFace.getLeft() != selectedFace.getRight()) {
                            if (myRect == null) {
                                myRect = new Rect();
                            }
                            myRect.left = (int) selectedFace.getLeft();
                            myRect.top = (int) selectedFace.getTop();
                            myRect.right = (int) selectedFace.getRight();
                            myRect.bottom = (int) selectedFace.getBottom();
                            onMenuVideoListener.faceTrack(myRect);
                        } else {
                            onMenuVideoListener.faceTrack(new Rect());
                        }

                    }

                }

                if (!isFindFaceId_1) {
                    selectedFace.clearRectF();
                    myControlView.setSelectedFace(selectedFace);
                } else {
                    if (myControlView.isClickInId()) {
                        myControlView.setSelectedFace(defaultFace);
                    }
                }
                if (defaultFace.getId() != -1) {
                    if (!isFindFaceId_1 && myControlView.isClickInId()) {
                        myControlView.setSelectedFace(defaultFace);
                        saveFaceId = defaultFace.getId();
                    }
                } else {
                    if (defaultFace.getId() == -1) {
                        if (!myControlView.isSelectedFaceRect()) {
                            if (currentRecorderStatue
                                    != is_Recordering_Statu) {
                                myControlView.setSelectedFace(defaultFace);
                            }
                        }
                    }
                }
            } else {
                if (onMenuVideoListener != null) {

                    onMenuVideoListener.faceTrack(null);
                }
                myControlView.setSelectedFace(new CameraFace(0, 0, 0, 0, -1));
            }
            if (isListenerFace) {
                myControlView.setface(faceList, faceCount);
            }
        }
    }

    /**
     * Rebuilds the Camera2 session with an image reader for pictureSize once the current session
     * has closed. The close listener, registered under tag or TAG, posts the change at once; when
     * a session exists it is closed, and a 1000 ms message serves as fallback. The handler removes
     * the other pending copy when it runs.
     */
    public void setImageReadeCallback(CameraSize pictureSize, String tag) {
        Log.d(TAG, "setImageReadeCallback: " + pictureSize + " , " + tag);
        if (tag == null) {
            tag = TAG;
        }
        M2Camera2.getInstance().setOnSessionCloseListener(tag, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                videoHandler.removeMessages(MSG_SET_IMAGEREADER_CALLBACK);
                videoHandler.obtainMessage(MSG_SET_IMAGEREADER_CALLBACK, pictureSize).sendToTarget();
            }
        });
        M2Camera2.getInstance().setCameraConfig(false);
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            videoHandler.removeMessages(MSG_SET_IMAGEREADER_CALLBACK);
            videoHandler.obtainMessage(MSG_SET_IMAGEREADER_CALLBACK, pictureSize).sendToTarget();
        } else {

            M2Camera2.getInstance().closePreviewSession();
            videoHandler.sendMessageDelayed(videoHandler.obtainMessage(MSG_SET_IMAGEREADER_CALLBACK, pictureSize), 1000);
        }
    }

    /**
     * Runs camera work on the handler's Looper; each case handles one message code.
     */
    private class VideoHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Object tracking failed: arg1 0 means the tracker could not be initialised, other
                // values mean tracking was lost. The tracker is stopped, the box is cleared, a
                // toast is shown, and face callbacks come back in face-tracking mode.
                case MSG_Fail_OBJECT:
                    Log.e(TAG, "onPixelReaded_error : MSG_Fail_OBJECT");
                    int arg1 = msg.arg1;
                    if (temporaryControlView == null) {
                        Log.e(TAG, "handleMessage: temporaryControlView = null");
                        return;
                    }
                    stopTracker(temporaryControlView);
                    temporaryControlView.clearObjectRect();
                    CameraUtils.getInstance().showToast(
                            BrilevexApp.getCurrentActivity(),
                            arg1 == 0 ? R.string.m2_fail_initialized : R.string.m2_fail_tracking
                    );
                    if (prepareFaceTracking) {
                        controlFaceListener(true);
                    }

                    break;
                // arg1 1 takes a Camera1 picture; other values take a Camera2 picture with the
                // stored focal length. A Camera1 failure ends the time-delay recording. The
                // five-second timeout reports completion unless a completion callback removes it
                // first.
                case MSG_CAMERA2_TAKE_PICTURE: {
                    Log.d(TAG, "MSG_CAMERA2_TAKE_PICTURE : ------------ staticDelayVideoCount = " + staticDelayVideoCount);
                    if (msg.arg1 == 1) {
                        try {
                            M2Camera.getInstance().take();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            stopDelayRecorder(false);
                        }
                    } else {

                        float f = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
                        M2Camera2.getInstance().takePicture(2, true, f);
                    }
                    takePictureTime = System.currentTimeMillis();
                    videoHandler.sendEmptyMessageDelayed(MSG_DELAY_RECORDER_TIMEOUT, 1000 * 5);
                }
                break;
                case MSG_DELAY_RECORDER_TIMEOUT: {
                    if (onStaticDelayRecorderListener != null) {
                        onStaticDelayRecorderListener.onCompleted();
                    }
                }
                break;
                // Installs the image reader for the requested picture size and drops the close
                // listener registered under TAG.
                case MSG_SET_IMAGEREADER_CALLBACK: {
                    videoHandler.removeMessages(MSG_SET_IMAGEREADER_CALLBACK);
                    CameraSize pictureSize = (CameraSize) msg.obj;
                    Log.d(TAG, "handleMessage: " +
                            "MSG_SET_IMAGEREADER_CALLBACK -- " + pictureSize);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().setImageReaderCallBack(pictureSize);
                }
                break;
                // Starts the Camera2 recorder with the path, frame rate and integer quality
                // carried by the message. The close listener is removed first so a later session
                // close does not restart it; any failure stops and discards the recording and
                // tells the view to reset.
                case MSG_M2_START_RECORDER: {
                    Log.d(TAG, "handleMessage: MSG_M2_START_RECORDER  ");
                    try {
                        videoHandler.removeMessages(MSG_M2_START_RECORDER);
                        CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
                        int videoFrame = msg.arg1;
                        int videoquality = msg.arg2;
                        String currentPath = (String) msg.obj;
                        M2Camera2.getInstance().initRecorder(MediaRecorder.AudioSource.MIC,

                                MediaRecorder.VideoSource.SURFACE,
                                MediaRecorder.OutputFormat.MPEG_4,

                                MediaRecorder.AudioEncoder.AAC,
                                MediaRecorder.VideoEncoder.H264,

                                videoFrame,
                                videoSize.getWidth()
                                        * videoSize.getHeight()
                                        * videoquality,
                                videoSize,
                                currentPath,
                                AppControlModel.getInstance().currentModelID
                        );
                        M2Camera2.getInstance().setOnSessionCloseListener("m2Camera2_startRecorder", null);
                        M2Camera2.getInstance().startRecorder();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stop(temporaryControlView, false);
                        if (BrilevexApp.getContext() != null) {
                            Intent intent = new Intent("recoder_error_to_make_view_reset");
                            BrilevexApp.getContext().sendBroadcast(intent);
                        }
                    }
                }
                break;
                // Drops the close listener that posted this under its tag, then starts the preview
                // only if Camera2 is still the active API.
                case MSG_M2_START_PREVIEW: {
                    Log.d(TAG, "set1080pVideoSize: 333333333333333333");
                    String tag = (String) msg.obj;
                    videoHandler.removeMessages(MSG_M2_START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(tag, null);
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        M2Camera2.getInstance().startPreview();
                    }
                }
                break;
                // Sets the Camera2 delay-picture flag and records the request time for the next
                // interval calculation.
                case MSG_M2_TAKE_DELAY_PICTURE: {

                    Log.d(TAG, "setTakePictureCallBack  complete: MSG_M2_TAKE_DELAY_PICTURE");
                    M2Camera2.getInstance().setTakeDelayPicture(true);
                    takePictureTime = System.currentTimeMillis();
                }
                break;
                default:
                    break;

            }
        }
    }

    /**
     * Converts the centre of rect into an offset from the GL view's centre, flipped and swapped to
     * match the camera rotation and mirroring, then scaled into a 5000x5000 space. Example: a
     * 1080x1920 view has centre (540,960); a box centred at (740,960) at rotation 90 on a back
     * camera gives (-200,0), which scales to (-925,0).
     */
    public Point transfromPoint(Rect rect, MyGLSurfaceView myGLSurfaceView, int cameraRotation) {
        Log.i(TAG, "transfromPoint:111111111 rect = " + rect);
        PointF rectf = new PointF();
        // Integer halving: a box from 100 to 301 has centre 200, not 200.5.
        rectf.x = (rect.right - rect.left) / 2 + rect.left;
        rectf.y = (rect.bottom - rect.top) / 2 + rect.top;

        boolean mirror = isFront();

        int gl_width = myGLSurfaceView.getWidth();
        int gl_height = myGLSurfaceView.getHeight();

        PointF glSurfaceCenter = new PointF(gl_width / 2, gl_height / 2);

        //然后把rectf进行相应的翻转，使得和glSurfaceCenter是在同一方位
        PointF transfromPoint = new PointF();
        switch (cameraRotation) {
            case 0:
                if (mirror) {
                    transfromPoint.x = rectf.y - glSurfaceCenter.y;
                    transfromPoint.y = rectf.x - glSurfaceCenter.x;
                } else {
                    transfromPoint.x = -(rectf.y - glSurfaceCenter.y);
                    transfromPoint.y = -(rectf.x - glSurfaceCenter.x);
                }
                break;
            case 90:
                if (mirror) {
                    transfromPoint.x = rectf.x - glSurfaceCenter.x;
                    transfromPoint.y = -(rectf.y - glSurfaceCenter.y);

                } else {
                    transfromPoint.x = -(rectf.x - glSurfaceCenter.x);
                    transfromPoint.y = rectf.y - glSurfaceCenter.y;
                }

                break;
            case 180:
                if (mirror) {
                    transfromPoint.x = -(rectf.y - glSurfaceCenter.y);
                    transfromPoint.y = -(rectf.x - glSurfaceCenter.x);
                } else {
                    transfromPoint.x = rectf.y - glSurfaceCenter.y;
                    transfromPoint.y = rectf.x - glSurfaceCenter.x;
                }

                break;
            case 270:
                if (mirror) {
                    transfromPoint.y = rectf.y - glSurfaceCenter.y;
                    transfromPoint.x = -(rectf.x - glSurfaceCenter.x);
                } else {
                    transfromPoint.y = -(rectf.y - glSurfaceCenter.y);
                    transfromPoint.x = rectf.x - glSurfaceCenter.x;
                }

                break;
            // Rotations other than 0, 90, 180 and 270 are handled like 180.
            default: {
                if (mirror) {
                    transfromPoint.x = -(rectf.y - glSurfaceCenter.y);
                    transfromPoint.y = -(rectf.x - glSurfaceCenter.x);
                } else {
                    transfromPoint.x = rectf.y - glSurfaceCenter.y;
                    transfromPoint.y = rectf.x - glSurfaceCenter.x;
                }
            }
            break;
        }
        Rect glRect = new Rect(0, 0, 5000, 5000);
        return getFormatPoint(transfromPoint,
                new Rect(0, 0, myGLSurfaceView.getWidth(), myGLSurfaceView.getHeight()),
                glRect);

    }

    /**
     * Scales an offset from view pixels into glRect units. Both heights are top minus bottom, so
     * both are negative and the ratio stays positive: for a 1080x1920 view, x is multiplied by
     * 5000/1080, about 4.63, and y by 5000/1920, about 2.60, each truncated to an int.
     */
    private Point getFormatPoint(PointF transfromPoint, Rect previousRect, Rect glRect) {
        //glSurface的height / 实际glSurface高度的方式得到rect高度累计
        int h1 = previousRect.top - previousRect.bottom;
        int h2 = glRect.top - glRect.bottom;

        //glSurface的width / 实际glSurface宽度的方式得到rect的宽度累计
        int w1 = previousRect.right - previousRect.left;
        int w2 = glRect.right - glRect.left;
        float rat_w = (float) w2 / w1;
        float rat_h = (float) h2 / h1;
        int x = (int) (transfromPoint.x * rat_w);
        int y = (int) (transfromPoint.y * rat_h);
        return new Point(x, y);
    }

    /**
     * Returns difference minus viewCenter, or null when either point is null.
     */
    public Point offsetPoint(Point viewCenter, Point difference) {
        Point offsetCenter = null;
        if (viewCenter != null && difference != null) {
            int offsetCenterX = difference.x - viewCenter.x;
            int offsetCenterY = difference.y - viewCenter.y;

            offsetCenter = new Point(offsetCenterX, offsetCenterY);
        }
        return offsetCenter;
    }

    /**
     * Camera2 counts id 1 as mirrored; Camera1 compares the stored camera id with
     * CAMERA_FACING_FRONT.
     */
    private boolean isFront() {
        boolean mirror;
        if (CameraUtils.getInstance().isUseCamera2()) {
            int cameraId = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
            mirror = cameraId == 1;
        } else {
            int cameraId = AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId();
            mirror = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return mirror;
    }

    /**
     * Stops the Camera1 recorder only from status 2 or 3, then resets and releases it.
     * isExceedMaxFilesize means the recorder already hit its limit, so stopRecord is skipped;
     * maxFileSize decides whether the file is passed to saveMedia, and on the normal path only
     * after a successful stop.
     */
    private void stopCamera1Recorder(boolean isExceedMaxFilesize, boolean maxFileSize) {

        if (myMediaRecorder != null) {
            // recorder status 2 = recording, 3 = paused
            if (myMediaRecorder.getRecorderStatus() == 2
                    || myMediaRecorder.getRecorderStatus() == 3) {
                if (!isExceedMaxFilesize) {
                    synchronized (myMediaRecorder) {
                        String path = myMediaRecorder.getPath();
                        if (myMediaRecorder.stopRecord() && maxFileSize) {
                            CameraUtils.getInstance().saveMedia(path, true);
                        } else {
                            Log.e(TAG, "stopRecorder fail isMaxFileSize : " + isExceedMaxFilesize);
                        }
                        myMediaRecorder.resetRecord();
                        myMediaRecorder.release();
                    }

                } else {
                    synchronized (myMediaRecorder) {
                        String path = myMediaRecorder.getPath();
                        if (maxFileSize) {
                            CameraUtils.getInstance().saveMedia(path, true);
                        } else {
                            Log.e(TAG, "stopRecorder fail isMaxFileSize : " + isExceedMaxFilesize);
                        }
                        myMediaRecorder.resetRecord();
                        myMediaRecorder.release();
                    }

                }
            }
        }


    }

    /**
     * Prepares object tracking: the native tracker is created, tracking is marked on with status
     * default, and a new pixel listener is registered so the next preview frame initialises the
     * tracker from the box drawn on the view. Exceptions are only logged.
     */
    public void createTracker(ControlView myControlView) {
        Log.d(TAG, "createTracker");
        try {
            this.temporaryControlView = myControlView;
            if (ndkLoader == null) {
                ndkLoader = new NDKLoader();
            }
            ndkLoader.createTracker(1);
            isTracking = true;
            status = TRACK_STATUS_DEFAULT;
            Log.e(TAG, "createTracker : isTracking - " + isTracking + " , " + status);
            myLightPaintingListener = new MyLightPaintingListener(myControlView);
            myLightPaintingListener.prepareListener();
            PreviewThread.getInstance().setOnPixelReaderListener(myLightPaintingListener);
        } catch (Exception e) {
            Log.e(TAG, "createTracker: Exception");
            e.printStackTrace();
        }


    }

    /**
     * Encoder callbacks for the renderer route; completion returns the shared status to idle.
     */
    private class MyCameraEncoderCoreListener implements CameraEncoderCore.CameraEncoerCoreListener {

        public MyCameraEncoderCoreListener() {
        }

        @Override
        public void onCameraEncoerFrame() {

        }

        @Override
        public void onCameraEncoerCompleted() {
            Log.d(TAG, "onCameraEncoerCompleted: ");
            currentRecorderStatue = is_Init_Recorder_Statu;
        }
    }

    /**
     * Receives preview pixels, copies them into a new bitmap and hands it to the native tracker
     * according to status.
     */
    private class MyLightPaintingListener implements PreviewThread.OnPixelReaderListener {

        public int bitmapWidth;
        public int bitmapHeight;
        private RectF srcRect;

        private ControlView myControlView;
        private Rect2D destRect2D;
        private Bitmap destBitmap;

        public MyLightPaintingListener(ControlView myControlView) {
            super();
            this.myControlView = myControlView;
            destRect2D = new Rect2D();
        }

        /**
         * Clears the frame size and the bitmap reference before registration.
         */
        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }

        /**
         * Recycles the last bitmap if one is held.
         */
        public void clearListener() {
            if (destBitmap != null) {
                if (!destBitmap.isRecycled()) {
                    destBitmap.recycle();
                    destBitmap = null;
                }
            }
        }

        @Override
        public void onPixelReader(IntBuffer buffer_2, final int bit_width, final int bit_height) {
            // Frames arriving after tracking stopped only mark the state as failed.
            if (!isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }
            if (buffer_2 == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer_2);
                status = TRACK_STATUS_FAIL;
                videoHandler.obtainMessage(MSG_Fail_OBJECT, 1, 0).sendToTarget();
                return;
            }
            // While the user drags the box, frames are dropped so the tracker is not fed stale
            // positions.
            if (isObjectTouchMove()) {
                return;
            }
            // The buffer is rewound so the bitmap copy starts at its first pixel.
            buffer_2.position(0);
            Bitmap bitmap = Bitmap.createBitmap(bit_width, bit_height, Bitmap.Config.ARGB_8888);
            bitmapWidth = bit_width;
            bitmapHeight = bit_height;
            bitmap.copyPixelsFromBuffer(buffer_2);
            switch (status) {
                case TRACK_STATUS_START:
                    synchronized (BottomMenuVideoUtils.this) {
                        // Once 26 frames wait, the newest replaces the last slot, so a slow
                        // tracker does not make the queue grow.
                        if (frameQueue.size() > 25) {
                            frameQueue.set(frameQueue.size() - 1, bitmap);
                        } else {
                            frameQueue.add(bitmap);
                        }
                    }
                    break;
                case TRACK_STATUS_FAIL: {
                    myControlView.clearObjectRect();
                }
                break;
                case TRACK_STATUS_DEFAULT:
                    if (ndkLoader != null) {
                        srcRect = myControlView.getCurrentObjectRect();
                        // A box with left and right both 0 means none was drawn, so tracking stops
                        // and fails.
                        if (srcRect.left == 0 && srcRect.right == 0) {
                            stopTracker(myControlView);
                            myControlView.clearObjectRect();
                            status = TRACK_STATUS_FAIL;
                            return;
                        }
                        Log.d(TAG, "onPixelReaded: " + srcRect.toString());
                        // The view box is scaled into tracker units, e.g. left 250 and width 500
                        // become 20 and 40.
                        destRect2D.x = srcRect.left * SCALE_P;
                        destRect2D.y = srcRect.top * SCALE_P;
                        destRect2D.width = srcRect.width() * SCALE_P;
                        destRect2D.height = srcRect.height() * SCALE_P;
                        destRect2D.isTracked = false;
                        trackErrorCount = 0;

                        // 0 from initTracker means success: status moves to start and the worker
                        // thread begins; anything else posts an initialisation failure with arg1
                        // 0.
                        int i = ndkLoader.initTracker(bitmap, destRect2D);
                        bitmap.recycle();
                        Log.d(TAG, "onPixelReader: i = " + i);
                        if (i == 0 && frameQueue != null) {
                            status = TRACK_STATUS_START;
                            startTracker(myControlView);
                        } else {
                            Log.e(TAG, "onPixelReaded_error: CNNUtils init error - " + isTracking);
                            status = TRACK_STATUS_FAIL;
                            videoHandler.obtainMessage(MSG_Fail_OBJECT, 0, 0).sendToTarget();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Turns tracking on in the preview thread, starts the worker thread and sets the native
     * tracker status; in face-tracking mode the view also draws the object box.
     */
    public void startTracker(ControlView myControlView) {
        Log.d(TAG, "startTracker : " + ndkLoader + " , " + isTracking);
        if (ndkLoader != null) {
            isTracking = true;
            PreviewThread.getInstance().startTracking();
            startTracking(myControlView);
            ndkLoader.setTrackerStatus(2);
        }
        if (!myControlView.isDrawObjectInFaveMode()) {
            if (prepareFaceTracking) {

                myControlView.setDrawObjectInFaveMode(true);
            }
        }

    }

    /**
     * Native and preview tracking are stopped only if tracking was on, but the status always
     * returns to default and, in face-tracking mode, the object-box drawing is turned off.
     */
    public void stopTracker(ControlView myControlView) {
        Log.d(TAG, "stopTracker cnnHandle = " + cnnHandle + " , isTracking = " + isTracking + " , status = " + status);
        if (ndkLoader != null) {
            if (isTracking) {
                Log.d(TAG, "startTracking_run: stopTracker ");
                isTracking = false;
                PreviewThread.getInstance().stopTracking();
                if (myControlView.getCameraRender() != null) {
                    myControlView.getCameraRender().stopPreviewThread();
                }

                ndkLoader.stopTracking();
            }
        }
        status = TRACK_STATUS_DEFAULT;
        if (myControlView.isDrawObjectInFaveMode()) {
            if (prepareFaceTracking) {
                myControlView.setDrawObjectInFaveMode(false);
            }
        }
    }

    /**
     * Worker thread that takes the oldest queued frame, runs the native tracker and reports the
     * box. Each loop turn locks this instance, and continue releases the lock so the pixel
     * listener can add frames. It exits when tracking stops or after ten untracked frames.
     */
    private void startTracking(ControlView myControlView) {
        new Thread(new Runnable() {
            BigDecimal bigDecimal;

            @Override
            public void run() {
                while (true) {
                    synchronized (BottomMenuVideoUtils.this) {
                        System.nanoTime();
                        if (isObjectTouchMove()) {
                            frameQueue.clear();
                            frameQueueNew.clear();
                            continue;
                        }
                        // After ten untracked frames the state becomes failed and the handler
                        // posts the tracking-lost message with arg1 1.
                        if (trackErrorCount >= 10) {
                            status = TRACK_STATUS_FAIL;
                            Log.e(TAG, "onPixelReaded_error : trackErrorCount >= 10");
                            videoHandler.obtainMessage(MSG_Fail_OBJECT, 1, 0).sendToTarget();
                        } else {
                            if (isTracking) {
                                if (frameQueue.size() < 1) {
                                    continue;
                                } else {
                                    try {
                                        Bitmap bitmap = frameQueue.remove(0);
                                        ndkLoader.tracking(bitmap, my2D);
                                        bitmap.recycle();
                                        if (myRect == null) {
                                            myRect = new Rect();
                                        }
                                        // Tracker units are divided back into view pixels, e.g. x
                                        // 20 and width 40 give left 250 and right 750.
                                        myRect.left = (int) (my2D.x / SCALE_P);
                                        myRect.top = (int) (my2D.y / SCALE_P);
                                        myRect.right = (int) ((my2D.x + my2D.width) / SCALE_P);
                                        myRect.bottom = (int) ((my2D.y + my2D.height) / SCALE_P);
                                        // Only a tracked result reaches the listener; every other
                                        // result counts toward the ten-error limit, but the box is
                                        // drawn either way.
                                        if (onMenuVideoListener != null && my2D.isTracked) {
                                            onMenuVideoListener.objectTrack(myRect);
                                        } else {
                                            trackErrorCount++;
                                        }
                                        myControlView.drawObjectRect(
                                                my2D.x / SCALE_P,
                                                my2D.y / SCALE_P,
                                                (my2D.x + my2D.width) / SCALE_P,
                                                (my2D.y + my2D.height) / SCALE_P
                                        );
                                    } catch (Exception e) {
                                        Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + frameQueue.size());
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            } else {
                                // Tracking has stopped, so the box and both queues are cleared
                                // before the thread ends.
                                myControlView.clearObjectRect();
                                frameQueue.clear();
                                frameQueueNew.clear();
                                Log.d(TAG, "startTracking_run: isTracking = false");
                            }
                        }
                        return;
                    }
                }
            }
        }).start();
    }

    private RectF formatRectFToJni(RectF srcRect) {
        if (srcRect.left == 0 || srcRect.right == 0) {
            return new RectF();
        }
        int h = PreviewThread.getInstance().getDefaultWidth();
        int mainWidth = PreviewThread.getInstance().getDefaultHeight();
        int currentDegrees = PreviewThread.getInstance().getCurrentDegrees();
        RectF rectF = new RectF();
        int i = (mainWidth - h) / 2;
        if (currentDegrees == 0) {
            rectF.left = srcRect.left + i;
            rectF.right = srcRect.right + i;
            rectF.top = srcRect.top;
            rectF.bottom = srcRect.bottom;
        } else if (currentDegrees == 180) {
            rectF.left = h - srcRect.right + i;
            rectF.right = h - srcRect.left + i;
            rectF.top = mainWidth - srcRect.bottom;
            rectF.bottom = mainWidth - srcRect.top;
        } else if (currentDegrees == 270) {
            rectF.left = srcRect.top;
            rectF.right = srcRect.bottom;
            rectF.top = h - srcRect.right + i;
            rectF.bottom = h - srcRect.left + i;
        } else if (currentDegrees == 90) {
            rectF.left = mainWidth - srcRect.bottom;
            rectF.right = mainWidth - srcRect.top;
            rectF.top = srcRect.left + i;
            rectF.bottom = srcRect.right + i;
        }

        return rectF;
    }

    private Rect2D formatRectFToJava(Rect2D srcRect, float scale) {
        int h = PreviewThread.getInstance().getDefaultWidth();
        int viewWidth = PreviewThread.getInstance().getDefaultHeight();
        int currentDegrees = PreviewThread.getInstance().getCurrentDegrees();
        Rect2D r2D = new Rect2D();
        int i = (viewWidth - h) / 2;
        float ssaleI = i * scale;
        if (currentDegrees == 0) {
            r2D.x = srcRect.x - ssaleI;
            r2D.y = srcRect.y;
            r2D.width = srcRect.width;
            r2D.height = srcRect.height;
            r2D.isTracked = srcRect.isTracked;
        } else if (currentDegrees == 180) {
            r2D.x = 320 - srcRect.x - srcRect.width - ssaleI;
            r2D.y = 320 - srcRect.y - srcRect.height;
            r2D.width = srcRect.width;
            r2D.height = srcRect.height;
            r2D.isTracked = srcRect.isTracked;
        } else if (currentDegrees == 270) {
            r2D.x = 320 - srcRect.y - ssaleI - srcRect.height;
            r2D.y = srcRect.x;
            r2D.width = srcRect.height;
            r2D.height = srcRect.width;
            r2D.isTracked = srcRect.isTracked;
        } else if (currentDegrees == 90) {
            r2D.x = srcRect.y - ssaleI;
            r2D.y = 320 - srcRect.x - srcRect.width;
            r2D.width = srcRect.height;
            r2D.height = srcRect.width;
            r2D.isTracked = srcRect.isTracked;
        }

        return r2D;
    }

    private void saveBitmap(Bitmap bitmap) {

        File file = new File(Environment.getExternalStorageDirectory() + "/Brilevex/test/" + System.currentTimeMillis() + "_test.jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to mode id: it detaches the pixel listener, resets the fps ranges, turns face
     * callbacks and tracking off, stops a running time-delay recording when entering a time-delay
     * mode, reinstalls the picture image reader for Camera2 when needed, and then turns on the
     * parts the new mode uses. id -1 only tears down.
     */
    public void changeVideoMode(ControlView myControlView, int id) {
        // controlFaceListener needs a view, so one is kept here if none was set.
        if (temporaryControlView == null) {
            temporaryControlView = myControlView;
        }

        if (myLightPaintingListener != null) {
            myLightPaintingListener.clearListener();
            myLightPaintingListener = null;
        }
        this.preSelectedId = id;
        myControlView.showFaceRect(false);
        myControlView.showObjectRect(false);
        {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            // The slow-motion flag is true only for the slow-motion mode; other modes get the
            // normal ranges.
            initSlowMotionVideoConfiguration((id == R.string.m2_slow_motion), false);
        }
        controlFaceListener(false);
        setPrepareTracking(false);
        if (id == R.string.m2_static_time_delay
                || id == R.string.m2_dynamic_time_delay
        ) {
            if (currentRecorderStatue == is_Recordering_Statu) {
                stopDelayRecorder(true);
            }
        } else {
            // preSelectedId already equals id here. For Camera2 with the image surface added, an
            // open device and a configured camera, the image reader is set up again for the stored
            // picture size.
            if (preSelectedId != -1
                    && preSelectedId != R.string.m2_slow_motion
            ) {
                if (CameraUtils.getInstance().isUseCamera2()) {
                    if (M2Camera2.getInstance().isAddImageSurface()) {
                        if (M2Camera2.getInstance().getmCameraDevice() != null) {
                            if (M2Camera2.getInstance().isCameraConfig()) {
                                setImageReadeCallback(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSize(), null);
                            }
                        }
                    }
                }
            }
        }
        prepareFaceTracking = false;
        stopTracker(myControlView);
        if (id == -1) {
            return;
        }
        // focusing_mode 2 selects auto focus; any other value uses continuous video focus. Slow
        // motion overrides this with auto focus below.
        if (AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode == 2) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        if (id == R.string.m2_object_tracking) {
            myControlView.showObjectRect(true);
            createTracker(myControlView);
            setPrepareTracking(true);
        } else if (id == R.string.m2_face_tracking) {
            myControlView.showFaceRect(true);
            // Face tracking first caps the video at 1080p, then starts face callbacks.
            changeFaceTrackingVideoSize();
            controlFaceListener(true);
            prepareFaceTracking = true;
        } else if (id == R.string.m2_slow_motion) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(CameraMetadata.CONTROL_AF_MODE_AUTO);
        }
    }


    /**
     * Queues the path CameraUtils currently reports, for start to take before creating a new one.
     */
    public synchronized void addInitRecorderVector() {
        if (initRecorderPathVector == null) {
            Log.e(TAG, "addInitRecorderVector: initRecorderPathVector = null");
            return;
        }
        String path = CameraUtils.getInstance().getCurrentPath();
        initRecorderPathVector.add(path);
        Log.e(TAG, "addInitRecorderVector: path =" + path);
    }

    /**
     * Deletes every queued file that exists, internal-root paths directly and others through
     * SaveMediaUtils, then empties the queue.
     */
    public synchronized void clearInitRecorderVector() {
        if (initRecorderPathVector == null) {
            Log.e(TAG, "clearInitRecorderVector: initRecorderPathVector = null");
            return;
        }
        if (initRecorderPathVector.size() > 0) {
            for (String path : initRecorderPathVector) {
                File file = new File(path);
                Log.d(TAG, "clearInitRecorderVector: " + path + " , " + file.exists());
                if (file.exists()) {
                    if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                        file.delete();
                    } else {
                        SaveMediaUtils.deleteFile(file);
                    }
                }
            }
        }
        initRecorderPathVector.clear();
    }

    /**
     * Only in face-tracking mode: a video size above 1920 x 1080 = 2,073,600 pixels, such as
     * 3840x2160, shows a toast and switches to the 1080p entry with a preview restart.
     */
    public void changeFaceTrackingVideoSize() {
        if (AppControlModel.getInstance().currentModelID != R.string.m2_face_tracking) {
            return;
        }
        CameraSize videoSize = getVideoSize();
        if (videoSize.getWidth() * videoSize.getHeight() > 1920 * 1080) {
            CameraUtils.getInstance().showToast(
                    BrilevexApp.getContext(),
                    R.string.m2_currentmodel_not_support_4k_video);
            int index = get1080pVideoSizeIndex();
            set1080pVideoSize(index, true);
        }
    }


    /**
     * Releases everything for the view. The status is saved before stopDelayRecorder because that
     * call resets it from recording to idle. Queued paths are deleted and the view reference
     * dropped; a recording in progress is then stopped on its route, provided a Camera1 recorder
     * object exists and a view was passed.
     */
    public void destroy(ControlView myControlView) {
        stopTracker(myControlView);
        int recorderStatue = currentRecorderStatue;
        stopDelayRecorder(false);
        clearInitRecorderVector();
        temporaryControlView = null;

        if (myMediaRecorder != null) {
            if (myControlView != null) {
                Log.d(TAG, "destroy: currentRecorderStatue = " + currentRecorderStatue);
                if (recorderStatue == is_Recordering_Statu) {
                    if (CameraUtils.getInstance().isBeautyFilter()) {
                        stopRecording(myControlView, false);
                    } else {

                        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
                            stopDelayRecorder(false);
                        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                            stopDelayRecorder(false);
                        } else if (CameraUtils.getInstance().isUseCamera2()) {
                            if (M2Camera2.getInstance().getIsRecordering()) {
                                M2Camera2.getInstance().stopRecorder(false, false, false, null);
                            }
                        } else {
                            synchronized (myMediaRecorder) {
                                myMediaRecorder.stopRecord();
                                myMediaRecorder.resetRecord();
                                myMediaRecorder.release();
                                Log.d(TAG, "destroy: ------------------------");
                            }
                        }
                    }
                }
            }
        }
    }
}
