/*
 * Records video through one of two pipelines: an OpenGL encode path run by the surface view's
 * CameraRender, or a Camera2 recorder driven through the M2Camera2 singleton. The choice comes
 * from Atom2Account settings: the device model, beauty or filter use, and whether camera id 1 is
 * selected. startRecorder and stopRecorder evaluate the same test, so a stop reaches the pipeline
 * that started. Camera2 steps that need the preview session closed first (starting a recording,
 * changing resolution, restarting preview) register a session-close listener and also post a
 * delayed fallback to VideoHandler. Whichever arrives first runs the step and removes its
 * duplicate. A coarse recording state is kept in currentRecorderStatue, and failures are passed to
 * OnHelperListener through the handler.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.CameraEncoderCore;
import com.brilevex.atom2.encoder.CameraRender;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.EncodeConfig;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.utils.BottomMenuPictureUtils;
import com.brilevex.atom2.utils.BottomMenuVideoUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.brilevex.common.model.atom2.Atom2CameraResolutions;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoHelper {

    private static final String TAG = "VideoHelper";

    /**
     * Recording-state codes stored in currentRecorderStatue: 0 stopped, 1 recording, 2 paused.
     * They are public static but not final, so comparisons depend on their current values.
     */
    public static int is_Init_Recorder_Statu = 0;//0:记录当前停止录像状态
    public static int is_Pause_Recorder_Statu = 2;//2:记录当前暂停录像状态
    public static int is_Recordering_Statu = 1;  //1:记录当前正在录像状态

    /**
     * Message codes handled by VideoHandler. The start, restart and preview codes are removed
     * before each re-post so that a session-close callback and its delayed fallback do not both
     * run the same step.
     */
    private static final int M2_START_RECORDER = 0;
    private static final int RESTART_PREVIEW = 1;
    private static final int START_PREVIEW = 2;
    private static final int ON_VIDEO_PATH = 3;
    private static final int ON_VIDEO_FAILED = 4;

    /**
     * 记录当前录制状态:是否是在录像中...
     */
    public int currentRecorderStatue=is_Init_Recorder_Statu;  //0:is_Init
    private ControlView mControlView;
    private MyGLSurfaceView mGLSurfaceView;

    /**
     * Settings of the last OpenGL-path start. stopRecorder reads its output file to know which
     * file to delete when the video is not saved.
     */
    private EncodeConfig myEncodeConfig;
    private Context mContext;
    private OnHelperListener onHelperListener;
    private MyCameraEncoderCoreListener myCameraEncoderCoreListener;
    private VideoHandler videoHandler;

    /**
     * VideoHandler uses Handler's no-argument constructor, which binds to the calling thread's
     * Looper. Construct this helper on a looper thread; all delayed steps and listener callbacks
     * then run there.
     */
    public VideoHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = context;
        videoHandler = new VideoHandler(this);
        myCameraEncoderCoreListener = new MyCameraEncoderCoreListener();
    }
 public int getRecorderStatus(){
     return currentRecorderStatue;
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Stops without saving, so any partly written file from either pipeline is deleted.
     */
    public void onStop() {
        stopRecorder(false);
    }

    /**
     * Reports beauty or filter use, and only for shooting models 2 and 3; any other model gives
     * false. It is true if trackPosition > 0. Otherwise it is true if faceBeautyPosition > 0 and
     * any face-beauty item has progress > 0. Failing that, it is true if filterPosition is inside
     * the filter list, is not 0, and that filter's progress > 0. Position 0 therefore counts as no
     * filter. Example: model 3, trackPosition 0, faceBeautyPosition 0, filterPosition 2 with
     * progress 40 gives true.
     */
    private boolean isBeautyFilter() {
        int model = Atom2Account.getInstance().userInfo.currentShootingModel;
        boolean isBeautyUse = false;
        if (model == 2 || model == 3) {
            if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                isBeautyUse = true;
            } else {
                ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                int faceBeautyPosition = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
                if (faceBeautyPosition > 0 ){
                    for (Atom2BeautyParam.Beauty beauty : faceBeautyList){
                        if (beauty.getCurrentProgress() > 0) {
                            isBeautyUse = true;
                            break;
                        }
                    }
                }
                if (!isBeautyUse) {
                    ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
                    int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
                    if (filterPosition >= filterList.size()) {
                    } else if (filterPosition == 0) {
                    } else {
                        if (filterList.get(filterPosition).getCurrentProgress() > 0) {
                            isBeautyUse = true;
                        }
                    }
                }
            }
        }
        return isBeautyUse;
    }

    /**
     * Returns true when a start was issued or scheduled. Returns false after stopping without
     * saving and posting ON_VIDEO_FAILED in two cases: the configured size has a zero side, or the
     * Camera2 setup throws. The OpenGL path is used when the sm-g93 selfie test, isBeautyFilter()
     * or camera id 1 holds and a render exists. Otherwise the Camera2 recorder is started
     * asynchronously through VideoHandler.
     */
    public boolean startRecorder() {
        int videoFps = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();
        CameraSize mSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

        if (mSize.getWidth() == 0 || mSize.getHeight() == 0) {
            stopRecorder(false);

            Log.e(TAG, "startRecorder: videoSize = "+mSize.toString());
            if (videoHandler != null) {
                videoHandler.obtainMessage(ON_VIDEO_FAILED, "startRecorder: videoSize = "+mSize.toString()).sendToTarget();
            }
            return false;
        }

        //设置视频码域
        int videoQuality=Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        // Per-pixel bit-rate factor. maxBitRate divided by the pixel count is long/int division,
        // so it truncates before becoming a double. Each videoQuality step then removes 20%, and
        // the result is scaled by 3/5 when videoQuality is 0 or halved otherwise. Example:
        // maxBitRate 20000000 at 1920x1080 gives 9. videoQuality 1 then gives 9 - 1.8 = 7.2,
        // halved to 3.6; videoQuality 0 gives 9 * 3/5 = 5.4.
        long maxBitRate= Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        double quality=maxBitRate/(mSize.getWidth() * mSize.getHeight());
        quality=quality-(videoQuality*2*(0.1f*quality));
   Log.d(TAG, "start: quality1111 = "+quality + " , maxBitRate = "+maxBitRate);
        quality= videoQuality == 0 ?quality*3/5:quality/2;

        // A factor below 1 is raised to 1, so the encoder never gets a zero bit rate. This
        // happens, for instance, when maxBitRate is smaller than the pixel count and the division
        // yields 0.
        if (quality < 1) {
            quality = 1;
        }
        Log.d(TAG, "start: quality2222 = "+quality + " , "+mSize.width * mSize.height*quality);

        String filePath=CameraUtils.getInstance().getRecorderPath(mContext);
        boolean macketing_result = false;
        // The sm-g93 selfie test requires four things: the model name contains sm-g93, Camera2 is
        // in use, the configured fps is at most 30, and the shooting model is 3. It is repeated in
        // stopRecorder and getMICStatus and must stay identical there.
        if (android.os.Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
            boolean isSelfie = Atom2Account.getInstance().userInfo.currentShootingModel == 3;
            boolean isMultimode = CameraUtils.getInstance().isUseCamera2();
            if (isMultimode && mSize.getConfigVideoFps() <= 30 && isSelfie) {
                macketing_result = true;
            }
        }
        boolean isBeautyFilter = isBeautyFilter();
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? true : false;
        Log.d(TAG, "start_build: "+android.os.Build.BRAND+" , "+android.os.Build.MODEL+" , "+ mSize.getConfigVideoFps()+" , result = "+macketing_result+" , isBeautyFilter = "+isBeautyFilter);
        // OpenGL encode path. If the render exists, this branch returns true even when the encoder
        // was already running (status neither 0 nor 2) and nothing new started. If the view or
        // render is null, control falls through to the Camera2 path.
        if (macketing_result || isBeautyFilter || isFrontCamera) {
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                if (mGLSurfaceView.getCameraRender().getEncodingStatus() == 0 ||//初始化状态
                        mGLSurfaceView.getCameraRender().getEncodingStatus() == 2) {//停止状态
                    final File outputFile = new File(filePath);
                    // A size wider than tall is first rebuilt with its sides swapped, then
                    // rotation 0 or 180 swaps them back for the encoder. Example: 1920x1080
                    // becomes 1080x1920. At rotation 90 the encoder gets 1080 wide by 1920 high;
                    // at rotation 0 it gets 1920 by 1080.
                    if (mSize.getWidth() > mSize.getHeight()) {
                        mSize = new CameraSize(mSize.getHeight(), mSize.getWidth(), mSize.getHighRangeList());
                    }
                    int screenRotation = CameraUtils.getInstance().getCameraRotation();
                    int screenWidth = mSize.width;
                    int screenHeight = mSize.height;
                    if (screenRotation == 0 || screenRotation == 180) {
                        screenWidth = mSize.height;
                        screenHeight = mSize.width;
                    }

                    int i_frame_interval=  Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
                    myEncodeConfig = new EncodeConfig(outputFile, screenWidth, screenHeight, (int) (screenWidth * screenHeight * quality), videoFps, i_frame_interval,
                            1, 44100,
                            myCameraEncoderCoreListener);

                    Log.d(TAG, "startRecorder: myEncodeConfig.mOutputFile.getPath() = " + myEncodeConfig.mOutputFile.getPath());
                    startRecording(myEncodeConfig);
                    // State is set to recording right after startRecording.
                    // MyCameraEncoderCoreListener resets it to stopped when the encoder reports
                    // completion.
                    currentRecorderStatue=is_Recordering_Statu;
                    //开启闪光灯
                    if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                        M2Camera2.getInstance().setFlashMode(2);
                    }
                }
                 return true;
            }
        }
        // Camera2 path. The frame rate comes from getVideoFrame() for shooting model 7 and from
        // the size's configured fps for every other model. The size is reread from settings rather
        // than taken from the possibly swapped mSize.
        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        int currentVideoFPS;
        int currentShootingModel=Atom2Account.getInstance().userInfo.currentShootingModel;
        if(currentShootingModel==7){
            currentVideoFPS=Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();;
        }
        else {
            currentVideoFPS = videoSize.getConfigVideoFps();
        }
        List<CameraSize> mVideoSizes =Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
     Log.d(TAG, "startRecorder: "  +videoSize.toString()+" , quality = "+quality+" , videoQuality = "+videoQuality);
        Log.d(TAG, "initMediaRecorder: "+filePath);
        try {
            // Recording starts only once the preview session is closed. A close listener re-posts
            // the start 50 ms after the session closes. With no session, the start is posted after
            // 50 ms. Otherwise it is posted after 1200 ms as a fallback and the session is closed;
            // the listener's removeMessages drops that fallback. Nothing happens if M2Camera2
            // already reports recording.
            if (!M2Camera2.getInstance().getIsRecordering()) {
                // The factor is truncated to an int for Message.arg2. For example, 3.6 becomes 3,
                // so the Camera2 bit rate is w*h*3 rather than w*h*3.6.
                final int recorderQuality = (int) quality;
                Message message = new Message();
                message.what = M2_START_RECORDER;
                message.obj = filePath;
                message.arg1 = currentVideoFPS;
                message.arg2 = recorderQuality;
                M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                    @Override
                    public void onClose() {
                        Message message = new Message();
                        message.what = M2_START_RECORDER;
                        message.obj = filePath;
                        message.arg1 = currentVideoFPS;
                        message.arg2 = recorderQuality;
                        videoHandler.removeMessages(M2_START_RECORDER);
                        videoHandler.sendMessageDelayed(message, 50);
                    }
                });
                if (M2Camera2.getInstance().getmPreviewSession() == null) {
                    videoHandler.removeMessages(M2_START_RECORDER);
                    videoHandler.sendMessageDelayed(message, 50);
                } else {
                    videoHandler.sendMessageDelayed(message, 1200);
                    M2Camera2.getInstance().closePreviewSession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecorder(false);

            if (videoHandler != null) {
                videoHandler.obtainMessage(ON_VIDEO_FAILED, e.getMessage()).sendToTarget();
            }
            return false;
        }
        // The Camera2 path returns true once the start is scheduled. Failures inside the delayed
        // start are reported later through ON_VIDEO_FAILED, not by this return value.
        currentRecorderStatue=is_Recordering_Statu;
        //开启闪光灯
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            // Flash mode 2 is applied for recording; stopRecorder sets mode 0 under the same
            // flash_mode check.
            M2Camera2.getInstance().setFlashMode(2);
        }
        return true;
    }

    /**
     * Stops the pipeline chosen by the same test as startRecorder and, when saveVideo is false,
     * deletes the output file. The OpenGL encoder is stopped only while its status is 1. The
     * Camera2 recorder is stopped only when Camera2 is in use, it reports recording, and the
     * shooting model is neither 4 nor 5. State is reset to stopped and flash mode 2 is turned off
     * even if nothing was recording.
     */
    public void stopRecorder(final boolean saveVideo) {
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        boolean macketing_result=false;
        CameraSize mSize= Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        if (android.os.Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
            boolean isSelfie=((currentShootingModel==3));
            boolean isMultimode=CameraUtils.getInstance().isUseCamera2();
            if(isMultimode&&mSize.getConfigVideoFps()<=30&&isSelfie){
                macketing_result=true;
            }
        }
        boolean isBeautyFilter=isBeautyFilter();
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId()==1 ? true : false;
        String result = null;
       if (macketing_result || isBeautyFilter || isFrontCamera) {
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null && mGLSurfaceView.getCameraRender().getEncodingStatus() == 1) {
                stopRecording(saveVideo);
                if (myEncodeConfig != null) {
                    result = myEncodeConfig.mOutputFile.getPath();
                }
            }
        }else if (currentShootingModel != 4 && currentShootingModel != 5){
           if (CameraUtils.getInstance().isUseCamera2()) {
               Log.d(TAG, "stopRecorder: "+M2Camera2.getInstance().getIsRecordering()+" , "+M2Camera2.getInstance().getmCamera2_recorder());
               if (M2Camera2.getInstance().getIsRecordering() && M2Camera2.getInstance().getmCamera2_recorder() != null) {
                   // The output path is read before stopping, while the recorder object still
                   // describes the current file.
                   result = M2Camera2.getInstance().getmCamera2_recorder().getOutputPath();
                   M2Camera2.getInstance().stopRecorder(false,false,saveVideo,null);
               }
           }
        }

        Log.d(TAG, "stopRecorder: ------------------ isSave = "+saveVideo+" , videoPath = "+result);
        // When neither pipeline was stopped, result stays null and no file is deleted.
        if (!saveVideo) {
            if (result != null) {
            //删除文件
            File tempFile = new File(result);
                tempFile.delete();
        }
        }
        currentRecorderStatue=is_Init_Recorder_Statu;
        //关闭闪光灯
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }

    }

    /**
     * Returns false below Android N (API 24) or without a render; otherwise marks the state paused
     * and returns true. Unlike start and stop, the pipeline is chosen with
     * CameraUtils.isBeautyFilter(). On the Camera2 side, models 4 and 5 are skipped and an already
     * paused recorder is not paused again, but the state still becomes paused.
     */
    public boolean pauseRecorder() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return false;
        }


        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender()==null) {
            Log.e(TAG, "pauseRecorder: mGLSurfaceView = "+ mGLSurfaceView );
            return false;
        }

        //美颜录制
        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(true);
        }  // 多模录制
        else {
            if (CameraUtils.getInstance().isUseCamera2()) {
                if (Atom2Account.getInstance().userInfo.currentShootingModel==4
                        ||Atom2Account.getInstance().userInfo.currentShootingModel==5
                        ){
                }
                else if(M2Camera2.getInstance().getIsPauseRecorder()==false){//. 是否正在暂停录像   false:表示没有点击暂停
                    M2Camera2.getInstance().pauseRecorder();
                }

            }
        }
        currentRecorderStatue=is_Pause_Recorder_Statu;
        return true;
    }

    /**
     * Mirrors pauseRecorder with the same pipeline choice but no API-level check. It resumes the
     * Camera2 recorder only if it reports paused, and sets the state to recording whenever a
     * render exists.
     */
    public void resumeRecorder() {
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender()==null) {
            Log.e(TAG, "resumeRecorder: mGLSurfaceView = "+ mGLSurfaceView );
            return;
        }
        //美颜录制
        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(false);
        }
        // 多模录制
        else {
            if (CameraUtils.getInstance().isUseCamera2()) {
                if(M2Camera2.getInstance().getIsPauseRecorder()) {
                    M2Camera2.getInstance().resumeRecorder();
                }
            }
        }
        currentRecorderStatue=is_Recordering_Statu;
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 4) {
            if (CameraUtils.getInstance().isUseCamera2()) {
                float interval = Atom2Account.getInstance().userInfo.cameraParameter.photo_interval;
            }
        }

    }

    /**
     * 获取MIC状态
     */
    public double getMICStatus() {
        // Returns the render's microphone level when the sm-g93 selfie test or
        // CameraUtils.isBeautyFilter() holds and a render exists. Otherwise it returns the Camera2
        // level when Camera2 is in use, and 0 in all other cases. The camera id 1 condition used
        // by startRecorder is not part of this choice.
        boolean macketing_result=false;
        CameraSize mSize= Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        if (android.os.Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {
            boolean isSelfie=((Atom2Account.getInstance().userInfo.currentShootingModel == 3));
            boolean isMultimode=CameraUtils.getInstance().isUseCamera2();
            if(isMultimode&&mSize.getConfigVideoFps()<=30&&isSelfie){
                macketing_result=true;
            }
        }
        CameraRender mCameraRender=null;
        if (mGLSurfaceView != null) {
            mCameraRender=mGLSurfaceView.getCameraRender();
        }
        if ((macketing_result || CameraUtils.getInstance().isBeautyFilter()) && mCameraRender != null) {
            return mCameraRender.getMicStatus();
        }
        if (CameraUtils.getInstance().isUseCamera2()) {
            return M2Camera2.getInstance().getMICStatus();
        }
        return 0;
    }

    /**
     * 人脸跟踪前，视频尺寸如果>1920 * 1080，修改为1080p
     */
    public void changeFaceTrackingVideoSize() {
        // Only sizes above 1920*1080 = 2073600 pixels trigger a change. reset is true, so the
        // preview restarts when Camera2 is in use.
        CameraSize vs= Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        if(vs.getWidth()*vs.getHeight()>(1920*1080)){
            set1080pVideoSize(get1080pVideoSizeIndex(), true);
    }
    }

    /**
     * Returns an index into getVideoSizes(). It returns -1 if the current size is not listed, or
     * if no exact 1920x1080 entry exists and the current size is larger. It returns the 1080p
     * index if that lies after the current index, and otherwise 0, which set1080pVideoSize treats
     * as no change. Example: with list [3840x2160, 1920x1080, 1280x720], current 3840x2160 gives 1
     * and current 1280x720 gives 0.
     */
    public int get1080pVideoSizeIndex() {
        // 获取视频尺寸
        List<CameraSize> videoSizeList =  Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        int maxIndex = -1; //是否有 1080p的
        CameraSize currentSize =  Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        int currentSizeIndex = -1;
        // 查找当前尺寸的下标
        for (int i = 0; i < videoSizeList.size(); i++) {
            if (currentSize.getWidth() == videoSizeList.get(i).getWidth()
                    && currentSize.getHeight() == videoSizeList.get(i).getHeight()) {
                currentSizeIndex = i;
                break;
            }
        }
        if (currentSizeIndex == -1) {
            Log.e(TAG, "get1080pVideoSizeIndex: currentSize is not exist");
            return -1;
        }

        // 判断有没有1080的
        for (int i = 0; i < videoSizeList.size(); i++) {
            if (videoSizeList.get(i).getWidth() == 1920
                    && videoSizeList.get(i).getHeight() == 1080) {
                maxIndex = i;
                break;
            }
        }
        if (maxIndex == -1) {
            if (currentSize.getWidth() * currentSize.getHeight() > 1920 * 1080) {
                Log.e(TAG, "get1080pVideoSizeIndex: 1080P is not exist");
                return -1;
            }
        }

        // 当前视频尺寸<1080P，返回1080P的index
        if (currentSizeIndex < maxIndex) {
            return maxIndex;
        }
        return 0;
    }

    /**
     * Index 0 does nothing, so this method never selects the list's first entry by index. Index -1
     * picks the first listed size with both sides under 1920, e.g. 1280x720 in the list above. If
     * no such size exists, nothing changes. Any other index is used directly.
     */
    public void set1080pVideoSize(int index, boolean reset) {
        if (index == 0) {
            return;
        }
        CameraSize videoSize = null;
        List<CameraSize> videoSizeList =Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        if (index == -1) {
            for (CameraSize cs : videoSizeList) {
                if(cs.width<1920&&cs.height<1920){
                    videoSize = cs;
                    break;
                }
            }
        } else {
            videoSize = videoSizeList.get(index);
        }
        if (videoSize == null) {
            return;
        }
        // setVideoSize may refuse large sizes without notice while beauty is active, yet the
        // preview restart below still runs.
        setVideoSize(videoSize);
        Log.d(TAG, "set1080pVideoSize: 111111111111111111111");
            if (CameraUtils.getInstance().isUseCamera2() && reset) {
                restartCamera2Preview();
            }
    }

    /**
     * Sets the preview surface size for a shooting model. Models 1, 2, 4 and 5 use the picture
     * size, and models 3 and 6 use the video size. Model 7 uses the high video size when that list
     * is non-empty and one is set, else the video size. Unknown models leave the surface
     * unchanged, and mGLSurfaceView must be non-null.
     */
    public void changeSurfaceSize(int shootingModel){
        CameraSize cameraSize=null;
        switch (shootingModel) {
            case 1:
            case 2:
            case 4:
            case 5:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = "+cameraSize);
                break;
            case 3:
            case 6:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                break;
            case 7:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (videoSize != null) {
                        cameraSize = new CameraSize(videoSize.getWidth(), videoSize.getHeight(), null);
                    }
                }
                break;
            default:
                break;
        }
        if (cameraSize != null) {
            mGLSurfaceView.setPreviewSize(cameraSize,mControlView);
        }
    }
    /**
     * Needs an open device and preview session, otherwise it does nothing. It closes the session
     * and camera, clears drawing and posts RESTART_PREVIEW after 1200 ms. The close listener
     * replaces that post with one 200 ms after the session actually closes.
     */
    private void restartCamera2Preview() {
        if (M2Camera2.getInstance().getmCameraDevice() == null || M2Camera2.getInstance().getmPreviewSession() == null) {
            return;
        }
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                videoHandler.removeMessages(RESTART_PREVIEW);
                videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            videoHandler.removeMessages(RESTART_PREVIEW);
            videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            M2Camera2.getInstance().closeCamera();
            mGLSurfaceView.clearDraw(true);
            videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);
        }
    }



    /**
     * While CameraUtils.isBeautyFilter() is true, a size wider than 1920 and taller than 1080 is
     * dropped silently. Other sizes reach M2Camera2 only when Camera2 is in use. Example:
     * 3840x2160 is dropped, but 2560x1080 passes because its height is not over 1080.
     */
    public void setVideoSize( CameraSize videoSize) {
        if (CameraUtils.getInstance().isBeautyFilter()) {// 这个条件为真，表示 有美颜正在录像
            if (videoSize.getWidth() > 1920 && videoSize.getHeight() > 1080) {
                return;
            }
        }
        if (CameraUtils.getInstance().isUseCamera2()) {
            M2Camera2.getInstance().setVideoSize(videoSize);
        }
    }



    /**
     * Receives encoder callbacks. Per-frame calls are ignored, and completion resets the state to
     * stopped.
     */
    private class MyCameraEncoderCoreListener implements CameraEncoderCore.CameraEncoerCoreListener {

        @Override
        public void onCameraEncoerFrame() {
        }

        @Override
        public void onCameraEncoerCompleted() {
            Log.d(TAG, "onCameraEncoerCompleted: ");
            currentRecorderStatue=is_Init_Recorder_Statu;
        }
    }

    /**
     * Hands the config to the render first, then enables recording with save true and the helper's
     * listener.
     */
    private void startRecording(EncodeConfig config) {
        Log.d(TAG, "startRecording: ");
        mGLSurfaceView.getCameraRender().setEncodeConfig(config);
        mGLSurfaceView.getCameraRender().setRecordingEnabled(true, true,onHelperListener);
    }

    /**
     * Passes isSave and the listener to the render. stopRecorder then deletes the file itself when
     * the video is not saved.
     */
    private void stopRecording(boolean isSave) {
        Log.d(TAG, "stopRecording: ");
        mGLSurfaceView.getCameraRender().setRecordingEnabled(false, isSave,onHelperListener);
    }






    /**
     * When the stored video resolutions or the stored label are missing, the label is
     * resolutionIndex if non-empty (else the stored one) and is matched against getVideoSizes().
     * Otherwise the stored resolutions object maps the stored label, and resolutionIndex is
     * ignored. The chosen size goes to M2Camera2 and the preview, then the preview restarts via
     * START_PREVIEW.
     */
    public void formatResolution( String resolutionIndex) {
        CameraSize cameraSize = null;
        String resolutions = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(3);
        Log.d(TAG, "formatResolution: videoIndex = "+resolutions);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_video();
        if (cameraResolutions == null || TextUtils.isEmpty(resolutions)) {
            resolutions = TextUtils.isEmpty(resolutionIndex) ? resolutions : resolutionIndex;
            ArrayList<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
            Log.d(TAG, "formatResolution: list.size() = "+list.size());
            if (list.size() < 1) {
                return;
            }
            Size size_tv = null;
            // The labels "4K", "1080P" and "720P" map to 3840x2160, 1920x1080 and 1280x720. Any
            // other label, null included, targets 720x480.
            if ("4K".equals(resolutions)) {
                size_tv = new Size(3840,2160);
            } else if ("1080P".equals(resolutions)) {
                size_tv = new Size(1920,1080);
            } else if ("720P".equals(resolutions)) {
                size_tv = new Size(1280,720);
            } else {
                size_tv = new Size(720,480);
            }
            Log.d(TAG, "formatResolution: destSize = "+size_tv);
            for(CameraSize size :list){
                if(size.getWidth()==size_tv.getWidth()&&size.getHeight()==size_tv.getHeight()){
                    cameraSize=size;
                    break;
                }
            }
            // After an exact match fails, the fallback order is: the first size at least as wide
            // with the same height, then the first size with area no larger than the target, then
            // the last entry. Example: target 1920x1080 with [3840x2160, 2560x1080, 1280x720]
            // gives 2560x1080. With [3840x2160, 1280x720], the area step gives 1280x720.
            if (cameraSize == null) {
                for(CameraSize size :list){  //第一步：
                    if(size.getWidth()>=size_tv.getWidth()&&size.getHeight()==size_tv.getHeight()){
                        cameraSize=size;
                        break;
                    }
                }
                if(cameraSize==null){ //第二步：
                    for(CameraSize size :list){
                        if(size.getWidth()*size.getHeight()<=size_tv.getWidth()*size_tv.getHeight()){
                            cameraSize=size;
                            break;
                        }
                    }
                }
                if (cameraSize == null) {
                    cameraSize = list.get(list.size() - 1);
                }
            }
        } else {
            cameraSize = cameraResolutions.getCameraSize1(resolutions);
        }
        Log.d(TAG, "formatResolution: cameraSize = "+cameraSize);
        M2Camera2.getInstance().setVideoSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize,mControlView);
        M2Camera2.getInstance().setVideoSize(cameraSize);
        // Same close-then-start pattern as recording. The preview starts 200 ms after the session
        // closes, or through a 1000 ms fallback when a session existed. With no session, it starts
        // after 200 ms.
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                videoHandler.removeMessages(START_PREVIEW);
                videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            videoHandler.removeMessages(START_PREVIEW);
            videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * Reapplies shootingModelParameter.videoResulution. It only takes effect when formatResolution
     * takes the list-matching branch.
     */
    public void resetSaveResolution() {
        int preModelID = Atom2Account.getInstance().userInfo.preModelID;
        formatResolution(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution);
    }

    /**
     * Static nested handler that holds the helper through a weak reference, so queued delayed
     * messages do not keep the helper reachable. Messages that arrive after it is collected are
     * ignored.
     */
    public static class VideoHandler extends Handler{

        private WeakReference<VideoHelper> videoHelperWeakReference;

        public VideoHandler(VideoHelper videoHelper) {
            videoHelperWeakReference = new WeakReference<>(videoHelper);
        }

        @Override
        public void handleMessage(Message message) {
            VideoHelper videoHelper = videoHelperWeakReference.get();
            if (videoHelper == null) {
                return;
            }
            int what = message.what;
            Object obj = message.obj;
            switch (what) {
                case M2_START_RECORDER:
                    Log.d(TAG, "handleMessage: M2_START_RECORDER 111");
                    try {
                        // Removing queued starts first means a fallback and a close-listener post
                        // cannot both initialize the recorder.
                        videoHelper.videoHandler.removeMessages(M2_START_RECORDER);
                        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
                        int currentVideoFPS = message.arg1;

                        int audioQuality = 2;
                        int videoQuality = message.arg2;
                        int model = 3;
                        int proportionType = 2;
                        int cameraAngle = 1;
                        String outPath = (String) obj;
                        int currentShootingModel=Atom2Account.getInstance().userInfo.currentShootingModel;

                        // Bit rate is width*height*videoQuality, using the size reread from
                        // settings and the truncated factor from arg2, e.g. 1920*1080*3 = 6220800.
                        // The close listener is cleared before starting, so later session closes
                        // do not re-post a start.
                        M2Camera2.getInstance().initRecorder(cameraAngle, proportionType, audioQuality, model, 2, currentVideoFPS,
                                (videoSize.getWidth() * videoSize.getHeight()) * videoQuality,
                                videoSize, outPath,currentShootingModel);
                        M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                        M2Camera2.getInstance().startRecorder();
                        Log.d(TAG, "handleMessage: M2_START_RECORDER 222");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // startRecorder has already returned true, so failure here stops without
                        // saving and is reported through ON_VIDEO_FAILED.
                        videoHelper.stopRecorder(false);
                        videoHelper.videoHandler.obtainMessage(ON_VIDEO_FAILED, e.toString()).sendToTarget();

                    }
                    break;
                case RESTART_PREVIEW:
                    videoHelper.videoHandler.removeMessages(RESTART_PREVIEW);
                    // The listener is cleared so later closes do not trigger another restart. The
                    // surface is then resized for the current model before the render reopens the
                    // camera.
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    videoHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    videoHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case START_PREVIEW:
                    videoHelper.videoHandler.removeMessages(START_PREVIEW);
                    // Pairs with the clearDraw(true) issued by formatResolution, calling
                    // clearDraw(false) once preview starts.
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();
                    videoHelper.mGLSurfaceView.clearDraw(false);
                    break;
                case ON_VIDEO_PATH:
                    // Only a non-null String object with a listener set reaches the listener; any
                    // other object type fails the cast.
                    if (message.obj != null) {
                        String path = (String) message.obj;
                        if (videoHelper.onHelperListener != null) {
                            videoHelper.onHelperListener.onCompletedPath(path);
                        }
                    }
                    break;
                case ON_VIDEO_FAILED:
                    if (message.obj != null) {
                        String errorMessage = (String) message.obj;
                        if (videoHelper.onHelperListener != null) {
                            videoHelper.onHelperListener.onFailed(errorMessage);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
