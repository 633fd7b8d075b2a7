/*
 * Records camera video through one MediaRecorder whose input surface is fed by Camera2. The two
 * longer initRecorder overloads store their settings in fields and then hand off to the
 * two-argument overload. That overload reads audio rates, codec choice and capture rate from the
 * Atom2Account singleton's user info, configures the recorder in the order MediaRecorder demands,
 * and calls prepare(). Callers then take getSurface() for the capture session and drive start,
 * pause, resume and stop. Any exception goes to recorderError, which marks the instance failed,
 * clears the recording flag on M2Camera2, downgrades a 24 fps setting to 30 and deletes the file
 * at outputPath.
 */
package com.brilevex.atom2.camera2;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;

import java.io.IOException;

/**
 * Wraps one MediaRecorder in a status machine: DEFAULT, then PREPARE after initRecorder, then
 * START, which alternates with PAUSE. isError is only ever set to true, so after one failure this
 * instance ignores start, stop and reset, while release still frees the recorder.
 */
public class Camera2Recorder {
    /**
     * Maps display rotation to an orientation hint as (90 - display degrees + 360) % 360; for
     * example ROTATION_180 gives (90 - 180 + 360) % 360 = 270. Every value is 0, 90, 180 or 270,
     * the only hints setOrientationHint accepts.
     */
    public static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    /**
     * Same mapping as DEFAULT_ORIENTATIONS but based on 270 degrees: ROTATION_90 gives (270 - 90)
     * % 360 = 180.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    private int audioBitRate;//音频比特率
    private int audioSampleRates;//音频采样率
    /**
     * The status codes are consecutive, 0 to 3, and recorderStatus only ever holds one of them.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_PREPARE = 1;//初始化成功
    public static final int STATUS_START = STATUS_PREPARE + 1;//开始录像中
    public static final int STATUS_PAUSE = STATUS_START + 1;//暂停录像中
    private static final int VIDEOENCODER_H264 = MediaRecorder.VideoEncoder.H264;
    private static final int VIDEOENCODER_H265 = MediaRecorder.VideoEncoder.HEVC;
    private static final int ANAMORPHIC_COEFFICIENT = 16;

    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;

    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_DEFAULT_DEGREES);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_INVERSE_DEGREES);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    static {
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, SENSOR_ORIENTATION_INVERSE_DEGREES);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, SENSOR_ORIENTATION_DEFAULT_DEGREES);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String TAG = "MYRECORDER";
    private MediaRecorder.OnInfoListener infoListener;
    private MediaRecorder myMediaRecorder;
    private int recorderStatus;
    private int audioSource;
    private int videoSource;
    private int outputFormat;
    private int audioEncoder;
    private int videoEncoder;
    private int videoFrameRate;
    private int videoEncodingBitRate;
    private CamcorderProfile camcorderProfile;
    private int videoRotation;
    private String outputPath;
    private int mWidth, mHeight;
    private boolean isError;

    public Camera2Recorder(MediaRecorder.OnInfoListener infoListener) {
        recorderStatus = STATUS_DEFAULT;
        audioSource = MediaRecorder.AudioSource.MIC;
        videoSource = MediaRecorder.VideoSource.SURFACE;// Camera2必需
        outputFormat = MediaRecorder.OutputFormat.MPEG_4;
        audioEncoder = MediaRecorder.AudioEncoder.AAC;
        videoEncoder = MediaRecorder.VideoEncoder.H264;
        videoFrameRate = 30;
        // Default bit rate in bits per second, about 20.7 Mbit/s, used unless an initRecorder
        // overload that takes a bit rate supplies one.
        videoEncodingBitRate = 20736000;
        videoRotation = 0;
        outputPath = "";
        // Nothing in this class creates a recorder again after release() sets this to null, so a
        // released instance must be replaced rather than reinitialised.
        myMediaRecorder = new MediaRecorder();
        isError = false;
        this.infoListener = infoListener;
    }

    public MediaRecorder getMyMediaRecorder() {
        return myMediaRecorder;
    }

    /**
     * MediaRecorder only provides a surface after a successful prepare(), so call this once
     * initRecorder has moved the status to PREPARE.
     */
    public Surface getSurface() {
        if (myMediaRecorder == null) {
            return null;
        }
        return myMediaRecorder.getSurface();
    }

    public int getRecorderStatus() {
        return recorderStatus;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoEncodingBitRate(int videoEncodingBitRate) {
        this.videoEncodingBitRate = videoEncodingBitRate;
    }

    public int getVideoEncodingBitRate() {
        return videoEncodingBitRate;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Only the video encoder argument is short-lived: the two-argument overload replaces
     * videoEncoder from the account's videoFormat setting.
     */
    public void initRecorder(int _audioSource,
                             int _videoSource,
                             int _outputFormat,
                             int _audioEncoder,
                             int _videoEncoer,
                             int _videoFrameRate,
                             int _videoEncodingBitRate,
                             CameraSize cameraSize,
                             String _outputPath,
                             int _videoRotation) throws IOException {
        // A recorder that is already prepared or recording makes this return silently, with no
        // exception to tell the caller.
        if (recorderStatus != STATUS_DEFAULT) {
            return;
        }
        audioSource = _audioSource;
        videoSource = _videoSource;
        outputFormat = _outputFormat;
        audioEncoder = _audioEncoder;
        videoEncoder = _videoEncoer;
        videoFrameRate = _videoFrameRate;
        videoEncodingBitRate = _videoEncodingBitRate;
        videoRotation = _videoRotation;
        outputPath = _outputPath;
        // The output path is passed on again because the delegate sets outputPath itself.
        initRecorder(cameraSize, _outputPath);
    }

    public void initRecorder(
            int _videoFrameRate,
            int _videoEncodingBitRate,
            CameraSize cameraSize,
            String _outputPath,
            int _videoRotation) throws IOException {
        if (recorderStatus != STATUS_DEFAULT) {
            return;
        }
        videoFrameRate = _videoFrameRate;
        videoEncodingBitRate = _videoEncodingBitRate;
        videoRotation = _videoRotation;
        initRecorder(cameraSize, _outputPath);
    }

    /**
     * Every exception is caught here, so on failure the status stays DEFAULT and isError becomes
     * true, which blocks later start and stop calls.
     */
    public void initRecorder(CameraSize cameraSize, String _outputPath) {
        try {
            audioBitRate = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();
            audioSampleRates = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();

            // A videoFormat of 0 selects H.264; any other value selects HEVC.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 0) {
                videoEncoder = VIDEOENCODER_H264;
            } else {
                videoEncoder = VIDEOENCODER_H265;
            }

            Log.d(TAG, "initRecorder: videoEncoder = "+videoEncoder+" , "+ Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality());
            outputPath = _outputPath;
            //MediaRecorder对象创建的时候内部已经是Initial状态,不能跳过Initial直接到Initialzed
            myMediaRecorder.setAudioSource(audioSource);
            myMediaRecorder.setVideoSource(videoSource);
            // MediaRecorder needs both sources set before the output format, and the format before
            // the size, encoders and output file; otherwise it throws IllegalStateException.
            myMediaRecorder.setOutputFormat(outputFormat);
            //处理MediaRecorder的Info
            myMediaRecorder.setOnInfoListener(infoListener);
            // A capture rate of -1 means none is set. Any other value makes the recorder capture
            // at the upper bound of the fps range; for example a range of {24, 30} gives 30. When
            // the range is null, no capture rate is set.
            if(Atom2Account.getInstance().userInfo.camera2Parameters.getCaptureRate()!=-1){
                if(Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange()!=null){
                    myMediaRecorder.setCaptureRate(Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange()[1]);
                }
            }else{
                cameraSize.getConfigVideoFps();
            }
            mWidth=cameraSize.getWidth();
            mHeight=cameraSize.getHeight();
            Log.d(TAG, "initRecorder: "+Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens+" , "+ Atom2Account.getInstance().userInfo.cameraParameter.support_anamorphic_lens +" , videoRotation = "+videoRotation);
            Log.d(TAG, "initRecorder: videoFrameRate = " + videoFrameRate +" , cameraSize = " + cameraSize+" , mWidth = "+mWidth+" , mHeight = "+mHeight);
            // The width and height are kept in fields so they stay available after configuration.
            myMediaRecorder.setVideoSize(mWidth, mHeight);
            myMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);

            // Audio is always AAC in two channels at the account's bit rate and sample rate,
            // whatever the audioEncoder field holds.
            myMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myMediaRecorder.setAudioEncodingBitRate(audioBitRate);
            myMediaRecorder.setAudioSamplingRate(audioSampleRates);
            myMediaRecorder.setAudioChannels(2);
            myMediaRecorder.setVideoEncoder(videoEncoder);
            myMediaRecorder.setOutputFile(_outputPath);
            /*不同帧率的处理*/
            if (videoFrameRate == 60) {
                // A request for 60 fps is passed on as 59, while 30 passes unchanged. The field
                // itself is overwritten, so getVideoFrameRate then returns 59.
                videoFrameRate = videoFrameRate - 1;
            }

            myMediaRecorder.setVideoFrameRate(videoFrameRate);
            // The hint is videoRotation, which stays at the constructor's 0 unless an overload set
            // it. It must be 0, 90, 180 or 270.
            myMediaRecorder.setOrientationHint(videoRotation);

            Log.e(TAG, "myMediaRecorder.prepare() --- " + _outputPath);
            myMediaRecorder.prepare();
            // The status moves to PREPARE only when prepare() returns normally.
            recorderStatus = STATUS_PREPARE;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }

    }

    public void startRecord() {
        Log.d(TAG, "startRecord: recorderStatus =" + recorderStatus);
        try {
            // Only the error flag and DEFAULT block this call. In START or PAUSE, start() is
            // called again, and any exception MediaRecorder throws goes to recorderError.
            if (isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            myMediaRecorder.start();
            recorderStatus = STATUS_START;

        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }

    }

    public void pauseRecord() {
        Log.d(TAG, "pauseRecord: ");
        try {
            if (recorderStatus != STATUS_START) {
                return;
            }
            // MediaRecorder.pause() exists only from API 24. Below that nothing happens and the
            // status stays START.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myMediaRecorder.pause();
                recorderStatus = STATUS_PAUSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void resumeRecord() {
        Log.d(TAG, "resumeRecord: ");
        try {
            if (recorderStatus != STATUS_PAUSE) {
                return;
            }
            // The same API 24 limit applies as in pauseRecord, so on older devices a paused status
            // cannot occur.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myMediaRecorder.resume();
                recorderStatus = STATUS_START;
            }
        } catch (Exception e) {
            recorderError();
            e.printStackTrace();
        }

    }

    public void stopRecord() {
        Log.d(TAG, "stopRecord: isError = "+isError+" , recorderStatus = "+recorderStatus);
        try {
            if (isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            // The listeners are detached first, so no info or error callbacks arrive while the
            // recorder is torn down.
            myMediaRecorder.setOnErrorListener(null);
            myMediaRecorder.setOnInfoListener(null);
            // If no frames were recorded, as when stop follows prepare directly, stop() throws.
            // recorderError then deletes the output file.
            myMediaRecorder.stop();
            myMediaRecorder.reset();
            myMediaRecorder.release();
            // Status returns to DEFAULT, so a later resetRecord() returns early; a later release()
            // releases again, which has no effect.
            recorderStatus = STATUS_DEFAULT;

        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }

    }

    /**
     * reset() returns MediaRecorder to its initial state, and with the status back at DEFAULT
     * initRecorder may configure it again. The error flag, however, is not cleared.
     */
    public void resetRecord() {
        Log.d(TAG, "resetRecord: " + myMediaRecorder);
        try {
            if (isError || myMediaRecorder == null || recorderStatus == STATUS_DEFAULT) {
                recorderStatus = STATUS_DEFAULT;
                return;
            }
            // The status is cleared before reset(), so it reads DEFAULT even if reset() throws.
            recorderStatus = STATUS_DEFAULT;
            myMediaRecorder.reset();
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }

    }

    /**
     * 每录完一个视频需要Release一次
     */
    public void release() {
        Log.d(TAG, "release: " + myMediaRecorder);
        try {
            if (myMediaRecorder == null) {
                recorderStatus = STATUS_DEFAULT;
                return;
            }
            // With the field set to null, getSurface returns null and resetRecord returns early.
            // startRecord and stopRecord also return early because the status is DEFAULT.
            recorderStatus = STATUS_DEFAULT;
            myMediaRecorder.release();
            myMediaRecorder = null;
        } catch (Exception e) {
            Log.e(TAG, "release recorder exception");
            e.printStackTrace();
            recorderError();
        }

    }

    private void recorderError() {
        // Once set, this flag stays true for the life of the instance; no method resets it.
        isError = true;
        // Tells the camera singleton that no recording is running, so its state matches this
        // failed recorder.
        M2Camera2.getInstance().setRecordering(false);
        CameraSize ordianrySize = CameraUtils.getInstance().getOrdianrySize();
        if (ordianrySize.getWidth() == 0 || ordianrySize.getHeight() == 0) {

        }
        // The fallback only applies when the ordinary size is configured for 24 fps. It then marks
        // 24 fps unsupported, sets the fps range to {30, 30}, swaps in a 30 fps copy of the size,
        // and saves the account so the change lasts.
        if (ordianrySize.getConfigVideoFps() == 24) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setSupportFPS_24(false);
            Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{30, 30});
            CameraUtils.getInstance().setOrdinarySize(new CameraSize(ordianrySize, 30));
            Atom2Account.getInstance().updataAccount(false);
        }
        // Removes the output file so a failed recording leaves no file at outputPath.
        if (outputPath != null) {
            FileUtil.deleteFile(outputPath);
        }
        BrilevexApp.getContext();
    }

}
