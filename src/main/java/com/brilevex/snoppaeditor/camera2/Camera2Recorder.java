/*
 * Wraps one Android MediaRecorder fed by a camera Surface and the microphone, and tracks it
 * through a small status machine. An initRecorder overload prepares it (DEFAULT to PREPARE),
 * startRecord moves it to START, and pauseRecord and resumeRecord switch between START and PAUSE
 * on API 24 and up; stopRecord, resetRecord or release bring it back to DEFAULT. initRecorder
 * combines fields from the setters or overloads with values read from the shared account settings
 * and AppControlModel. It writes either to a plain file path or to a descriptor opened through the
 * content resolver. Exceptions caught in the lifecycle methods go to recorderError, which sets a
 * sticky isError flag, deletes the partial output, may fall back from 24 to 30 fps and broadcasts
 * a reset intent.
 */
package com.brilevex.snoppaeditor.camera2;

import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.IOException;

public class Camera2Recorder {
    private static final String TAG = "MYRECORDER";
    /**
     * Maps keys 0 to 3, the values of the Surface.ROTATION_* constants, to degrees; it is filled
     * in the static block.
     */
    public static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    /**
     * Holds each DEFAULT_ORIENTATIONS value plus 180, modulo 360.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    /**
     * Status values stored in recorderStatus. PREPARE means prepare() succeeded, START means
     * recording, PAUSE means paused, and DEFAULT means not prepared or already torn down.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_START = 2;
    /**
     * These equal MediaRecorder.VideoEncoder.H264 (2) and HEVC (5), so they can be passed straight
     * to setVideoEncoder.
     */
    private static final int VIDEOENCODER_H264 = 2;
    private static final int VIDEOENCODER_H265 = 5;
    private int audioBitRate;
    private int audioSampleRates;
    private CamcorderProfile camcorderProfile;
    private int mHeight;
    private MediaRecorder.OnInfoListener infoListener;
    private int mWidth;
    private String outputPath;
    /**
     * Gates every lifecycle call; each method checks it before touching myMediaRecorder so that
     * MediaRecorder is not called in a state it rejects.
     */
    private int recorderStatus;
    private int audioSource;//音源
    private int videoSource;//视频源
    private int outputFormat;//输出视频格式
    private int audioEncoder;//音频编码格式
    private int videoEncoder;//视频编码格式
    private int videoFrameRate;//帧速率
    private int videoEncodingBitRate;//编码码率
    private int videoRotation;
    private MediaRecorder myMediaRecorder;
    /**
     * Set only by recorderError and never cleared in this class, so after any failure startRecord
     * and stopRecord return at once for the rest of this instance's life.
     */
    private boolean isError;

    public MediaRecorder getMyMediaRecorder() {
        return myMediaRecorder;
    }

    /**
     * MediaRecorder only hands out a usable input surface after prepare() with the SURFACE video
     * source, so call this after initRecorder has reached STATUS_PREPARE.
     */
    public Surface getSurface(){
        return myMediaRecorder == null ? null : myMediaRecorder.getSurface();
    }

    private static final int ANAMORPHIC_COEFFICIENT = 16;

    public int getRecorderStatus() {
        return recorderStatus;
    }

    static {
        DEFAULT_ORIENTATIONS.append(0, 90);
        DEFAULT_ORIENTATIONS.append(1, 0);
        DEFAULT_ORIENTATIONS.append(2, 270);
        DEFAULT_ORIENTATIONS.append(3, 180);
        // For example, key 2 is 270 in the default table and (270 + 180) mod 360 = 90 here.
        INVERSE_ORIENTATIONS.append(0, 270);
        INVERSE_ORIENTATIONS.append(1, 180);
        INVERSE_ORIENTATIONS.append(2, 90);
        INVERSE_ORIENTATIONS.append(3, 0);
    }

    /**
     * The MediaRecorder is created right away, but nothing is configured until initRecorder. The
     * defaults below only matter when initRecorder(CameraSize, String) is called without the
     * overloads.
     */
    public Camera2Recorder(MediaRecorder.OnInfoListener infoListener) {
        recorderStatus = STATUS_DEFAULT;
        myMediaRecorder = new MediaRecorder();
        outputPath = "";
        audioSource = MediaRecorder.AudioSource.MIC;//音源
        videoSource = MediaRecorder.VideoSource.SURFACE;//视频源
        outputFormat = MediaRecorder.OutputFormat.MPEG_4;//输出视频格式
        audioEncoder = MediaRecorder.AudioEncoder.AAC;//音频编码格式
        videoEncoder = MediaRecorder.VideoEncoder.H264;//视频编码格式
        videoFrameRate = 30;//帧速率
        // 10 × 1920 × 1080 = 20,736,000 bits per second.
        videoEncodingBitRate = 10*1920*1080;//编码码率
        videoRotation = 0;
        this.infoListener = infoListener;
        recorderStatus = STATUS_DEFAULT;
        isError = false;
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
     * Stores every setting and then delegates to initRecorder(CameraSize, String). The
     * videoEncoder stored here is overwritten there by the account's encode format, and the audio
     * encoder used there is always AAC.
     */
    public void initRecorder(int audioSource, int videoSource,
                             int outputFormat, int audioEncoder, int videoEncoder, int videoFrameRate,
                             int videoEncodingBitRate, CameraSize size, String path, int videoRotation) throws IOException {
        // Ignores the call unless the recorder is idle, so a prepared or running recorder is never
        // reconfigured; the caller gets no signal that nothing happened.
        if (recorderStatus != STATUS_DEFAULT){
            return;
        }
        this.audioSource = audioSource;
        this.videoSource = videoSource;
        this.outputFormat = outputFormat;
        this.audioEncoder = audioEncoder;
        this.videoEncoder = videoEncoder;
        this.videoFrameRate = videoFrameRate;
        this.videoEncodingBitRate = videoEncodingBitRate;
        this.videoRotation = videoRotation;
        outputPath = path;
        initRecorder(size, path);
    }

    /**
     * Overrides only frame rate, bit rate and rotation. The source, format and encoder fields keep
     * their current values.
     */
    public void initRecorder(int videoFrameRate, int videoEncodingBitRate,
                             CameraSize size, String path, int videoRotation) throws IOException {
        if (recorderStatus != STATUS_DEFAULT){
            return;
        }
        this.videoFrameRate = videoFrameRate;
        this.videoEncodingBitRate = videoEncodingBitRate;
        this.videoRotation = videoRotation;
        initRecorder(size, path);
    }

    /**
     * Unlike the overloads, this one does not check recorderStatus. On success it ends in
     * STATUS_PREPARE. Any exception, including the IOException thrown for a failed
     * content-resolver open, is caught below and routed to recorderError instead of reaching the
     * caller.
     */
    public void initRecorder(CameraSize cameraSize, String path) {
        ParcelFileDescriptor video_pfd_saf = null;
        try {
            // Audio bit rate and sample rate always come from the account's camera2 parameters,
            // never from fields set by the caller.
            audioBitRate = (int)AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();
            audioSampleRates = (int)AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            // Position 0 of the encode-format setting selects H.264; any other position selects
            // H.265.
            if(AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == 0){
                videoEncoder = VIDEOENCODER_H264;
            }else {
                videoEncoder = VIDEOENCODER_H265;
            }
            Log.d(TAG, "initRecorder: videoEncoder = " + videoEncoder + " , " + AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality());

            outputPath = path;
            // MediaRecorder needs the sources before setOutputFormat, and the size, encoders and
            // output file after it. Reordering these calls makes the later setters throw
            // IllegalStateException.
            myMediaRecorder.setAudioSource(audioSource);
            myMediaRecorder.setVideoSource(videoSource);
            myMediaRecorder.setOutputFormat(outputFormat);
            myMediaRecorder.setOnInfoListener(infoListener);

            // A capture rate other than -1 makes the recorder capture at the upper bound of the
            // stored fps range (index 1). If no range is stored, the capture rate is left unset.
            if(AtomAcount.getInstance().userInfo.camera2Parameters.getCaptureRate() != -1){
                if(AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange() != null) {
                    myMediaRecorder.setCaptureRate(AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange()[1]);
                }
            }else{
                cameraSize.getConfigVideoFps();
            }

            mWidth = cameraSize.getWidth();
            mHeight = cameraSize.getHeight();
            Log.d(TAG, "initRecorder: " + AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode +" , " +
                    AtomAcount.getInstance().userInfo.HcameraParameter.support_anamorphic_lens + " , videoRotation = " + videoRotation);
            Log.d(TAG, "initRecorder: videoFrameRate = " + videoFrameRate + " , cameraSize = " + cameraSize + " , mWidth = " + mWidth + " , mHeight = " + mHeight);
            // The size comes unchanged from the CameraSize. The anamorphic settings are only
            // logged here.
            myMediaRecorder.setVideoSize(mWidth,mHeight);

            myMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            // Always AAC stereo, whatever audioEncoder holds.
            myMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//设置录制的音频编码AAC
            // In slow-motion mode no sampling rate is set, so the recorder uses its own default
            // rate.
            if(AppControlModel.getInstance().currentModelID != R.string.m2_slow_motion)
                myMediaRecorder.setAudioSamplingRate(audioSampleRates);//设置录制的音频采样率，单位是hz
            myMediaRecorder.setAudioEncodingBitRate(audioBitRate);
            myMediaRecorder.setAudioChannels(2);
            myMediaRecorder.setVideoEncoder(videoEncoder);//设置视频编码格式

            // Paths under the internal storage root are written by path. Any other path is deleted
            // if present, created through SaveMediaUtils and opened as an "rw" descriptor.
            if(path.contains(SaveMediaUtils.Internal_SD_Card_Root)){
                myMediaRecorder.setOutputFile(path);
            }else {
                try {
                    File videoFile = new File(path);
                    if (videoFile.exists()) {
                        SaveMediaUtils.deleteFile(videoFile);
                    }
                    Uri fileUri = SaveMediaUtils.createOutputMediaFileSAF(path);
                    //设置输出路径
                    if (fileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                        video_pfd_saf = BrilevexApp.getContext().getContentResolver().openFileDescriptor(fileUri, "rw");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Wraps any failure of the delete, create or open steps so the outer catch
                    // treats it as a recorder error.
                    throw new IOException();
                }
                Log.e(TAG, "initRecorder: video_pfd_saf = " +  video_pfd_saf);
                // If the URI or context was missing the descriptor stays null and no output file
                // is set, so prepare below cannot succeed and the outer catch handles it.
                if (video_pfd_saf != null){
                    myMediaRecorder.setOutputFile(video_pfd_saf.getFileDescriptor());
                }
            }

            // A requested 60 is passed as 59. This assigns the field, so getVideoFrameRate reports
            // 59 afterwards.
            if(videoFrameRate == 60){
                videoFrameRate = 59;
            }

            myMediaRecorder.setVideoFrameRate(videoFrameRate);//设置帧频率
            myMediaRecorder.setOrientationHint(videoRotation);
            Log.e(TAG, "myMediaRecorder.prepare() --- " + path);
            // The status becomes PREPARE only if prepare returns normally; otherwise it stays
            // DEFAULT and recorderError runs.
            myMediaRecorder.prepare();
            recorderStatus = STATUS_PREPARE;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        } finally {
            // The descriptor is closed after prepare, on success and on failure alike.
            if (video_pfd_saf != null) {
                try {
                    video_pfd_saf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs a prior successful initRecorder. From DEFAULT, or after any error, this does nothing.
     */
    public void startRecord() {
        Log.d(TAG, "startRecord: recorderStatus =" + recorderStatus);
        try {
            if(isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            myMediaRecorder.start();
            recorderStatus = STATUS_START;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    /**
     * Pause exists only from API 24 (N). On older devices, and in any status other than START, the
     * call silently does nothing.
     */
    public void pauseRecord(){
        Log.d(TAG, "pauseRecord: ");
        try {
            if (recorderStatus == STATUS_START
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myMediaRecorder.pause();
                recorderStatus = STATUS_PAUSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void resumeRecord(){
        Log.d(TAG, "resumeRecord: ");
        try {
            if (recorderStatus == STATUS_PAUSE
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myMediaRecorder.resume();
                recorderStatus = STATUS_START;
            }
        }catch (Exception e){
            recorderError();
            e.printStackTrace();
        }
    }

    /**
     * Clears the listeners first so no info or error callbacks arrive during teardown, then stops,
     * resets and releases. The released object stays in myMediaRecorder.
     */
    public void stopRecord() {
        Log.d(TAG, "stopRecord: isError = " + isError + " , recorderStatus = " + recorderStatus);
        try {
            if(isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            myMediaRecorder.setOnErrorListener(null);
            myMediaRecorder.setOnInfoListener(null);
            myMediaRecorder.stop();
            myMediaRecorder.reset();
            myMediaRecorder.release();
            recorderStatus = STATUS_DEFAULT;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    /**
     * Goes back to DEFAULT without releasing, so the same MediaRecorder can be configured again by
     * initRecorder. After an error or when already idle it only resets the status field.
     */
    public void resetRecord(){
        Log.d(TAG, "resetRecord: " + myMediaRecorder);
        try {
            if (isError || myMediaRecorder == null || recorderStatus == STATUS_DEFAULT) {
                recorderStatus = STATUS_DEFAULT;
                return;
            }
            recorderStatus = STATUS_DEFAULT;
            myMediaRecorder.reset();
        }catch (Exception e){
            e.printStackTrace();
            recorderError();
        }
    }

    public void release(){
        Log.d(TAG, "release: " + myMediaRecorder);
        try {
            // Returns early only when the recorder is already gone. Releasing again after
            // stopRecord has no effect.
            if (myMediaRecorder == null) {
                recorderStatus = STATUS_DEFAULT;
                return;
            }
            recorderStatus = STATUS_DEFAULT;
            myMediaRecorder.release();
            myMediaRecorder = null;
        }catch (Exception e){
            Log.e(TAG, "release recorder exception");
            e.printStackTrace();
            recorderError();
        }
    }

    /**
     * Runs on any caught failure. It marks the error, tells M2Camera2 that recording stopped,
     * deletes the partial output file and broadcasts the reset intent. Outside slow-motion mode it
     * can also change the stored video settings.
     */
    private void recorderError(){
        isError = true;
        M2Camera2.getInstance().setRecordering(false);
        if(AppControlModel.getInstance().currentModelID != R.string.m2_slow_motion){
            CameraSize size = CameraUtils.getInstance().getOrdianrySize();
            // Uses the bottom-menu video size when the ordinary size has a zero width or height.
            if (size.getWidth() == 0 || size.getHeight() == 0){
                size = BottomMenuVideoUtils.getInstance().getVideoSize();
            }
            // A failure while the size is set to 24 fps turns off 24 fps support and saves 30 fps
            // settings. For example, a 24 fps size becomes new CameraSize(size, 30) with fps range
            // {30, 30}, and the account is persisted.
            if(size.getConfigVideoFps() == 24){
                AtomAcount.getInstance().userInfo.camera2Parameters.setSupportFPS_24(false);
                AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{30, 30});
                CameraUtils.getInstance().setOrdinarySize(new CameraSize(size, 30));
                BottomMenuVideoUtils.getInstance().setVideoSize(new CameraSize(size, 30));
                AtomAcount.getInstance().updataAccount(false);
            }
        }
        if(outputPath != null){
            FileUtil.deleteFile(outputPath);
        }
        Context context = BrilevexApp.getContext();
        if(context != null){
            // Receivers listening for this action reset their view; the extra identifies the
            // failure as a recorder failure.
            Intent intent = new Intent("recoder_error_to_make_view_reset");
            intent.putExtra("M2Camera2", "m2_recorder_fail_frame");
            context.sendBroadcast(intent);
        }
    }
}
