/*
 * Records video with audio from a legacy Camera through an Android MediaRecorder, and tracks a
 * small state machine in recorderStatus: default, prepared, started and paused. prepareRecord
 * configures the recorder from this object's fields and from shared account settings (encoder
 * choice and frame rate). It writes either straight to a file path or to a descriptor opened from
 * a storage-access uri. startRecord, pauseRecord, resumeRecord, stopRecord and resetRecord move
 * between the states. If starting fails while no supported frame rates are stored yet,
 * checkVideoFrameRate tries each candidate rate and saves the ones that start.
 */
package com.brilevex.snoppaeditor.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.util.ArrayList;

public class MyRecorder {

    /**
     * Values for recorderStatus. STATUS_DEFAULT means nothing is prepared, and the public
     * recording methods test the status before touching the MediaRecorder.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_START = 2;
    public static final int STATUS_PAUSE = 3;

    private Camera myCamera;
    private MediaRecorder myMediaRecorder;
    private MediaRecorder.OnInfoListener infoListener;

    private int recorderStatus = 0;

    private int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    private int videoSource = MediaRecorder.VideoSource.CAMERA;
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;

    /**
     * Raw MediaRecorder.VideoEncoder values: 2 is the platform's H264 constant and 5 is its HEVC
     * constant.
     */
    private static final int VIDEOENCODER_H264 = 2;
    private static final int VIDEOENCODER_H265 = 5;
    private int videoEncoder = VIDEOENCODER_H264;

    private int audioChannel = 2;
    private int audioSamplingRate = 44100;
    private int audioEncodingBitRate = 256 * 1000;
    /**
     * The default bit rate is width times height times 10: 3840 × 2160 × 10 = 82,944,000 bits per
     * second. setVideoSize does not recompute it.
     */
    private int videoEncodingBitRate = 3840 * 2160 * 10;
    private int videoWidth = 3840, videoHeight = 2160;
    private int orientation;
    private boolean isError = false;

    public int getRecorderStatus() {
        return recorderStatus;
    }

    public Camera getMyCamera() {
        return myCamera;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getAudioSource() {
        return this.audioSource;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public int getVideoSource() {
        return this.videoSource;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public int getOutputFormat() {
        return this.outputFormat;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public int getAudioEncoder() {
        return this.audioEncoder;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public int getVideoEncoder() {
        return this.videoEncoder;
    }

    /**
     * Divisor for getMICStatus: any peak amplitude of 600 or less reports 0 dB.
     */
    private static final int BASE = 600;
    private String path = "";
    private boolean canGetMaxAmplitude;
    /**
     * The candidate rates are read once, when the object is built. index starts at the array
     * length, so the first decrement in checkVideoFrameRate lands on the last entry.
     */
    private int[] frameData = (AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRateData());
    private int index = AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRateData().length;
    /**
     * Collects each rate that started successfully during probing. It is written to the shared
     * settings once probing runs out of candidates.
     */
    private ArrayList<Integer> frameRateList = new ArrayList<Integer>();
    private static final String TAG = "MYRECORDER";


    /**
     * The rate is stored in shared settings, not in this object, and prepareRecord reads it from
     * there. With a non-empty supported list, only a listed value is accepted: for a list of [24,
     * 30], a request of 60 returns false and leaves the stored rate unchanged. An empty list
     * accepts any value.
     */
    public boolean setVideoFrameRate(int videoFrameRate) {
        ArrayList<Integer> videoFrameRates = AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRates();
        if (videoFrameRates.size() > 0) {
            boolean state = false;
            for (Integer integer : videoFrameRates) {
                // Comparing an Integer with an int unboxes it, so this compares values, not
                // references.
                if (integer == videoFrameRate) {
                    state = true;
                }
            }
            if (state) {
                AtomAcount.getInstance().userInfo.LcameraParameters.setVideoFrame(videoFrameRate);
                return true;
            }
        } else {
            AtomAcount.getInstance().userInfo.LcameraParameters.setVideoFrame(videoFrameRate);
            return true;
        }
        return false;
    }


    public void setVideoEncodingBitRate(int videoEncodingBitRate) {
        this.videoEncodingBitRate = videoEncodingBitRate;
    }

    public int getVideoEncodingBitRate() {
        return videoEncodingBitRate;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public void setAudioSamplingRate(int audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    public int getAudioEncodingBitRate() {
        return audioEncodingBitRate;
    }

    public void setAudioEncodingBitRate(int audioEncodingBitRate) {
        this.audioEncodingBitRate = audioEncodingBitRate;
    }

    /**
     * Builds the MediaRecorder at once. It replaces the default audio bit rate and sampling rate
     * with the current shared settings, cast to int.
     */
    public MyRecorder(Camera myCamera, MediaRecorder.OnInfoListener infoListener) {
        this.myCamera = myCamera;
        this.infoListener = infoListener;
        this.myMediaRecorder = new MediaRecorder();
        audioEncodingBitRate = (int) AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();
        audioSamplingRate = (int) AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
        this.recorderStatus = STATUS_DEFAULT;
    }

    /**
     * Does nothing unless the status is default. Encoder position 0 in the settings selects H264;
     * any other position selects H265. The MediaRecorder calls below must keep this order:
     * sources, then output format, then encoders and other parameters, then prepare.
     */
    public void prepareRecord(String path) throws Exception {
        if (recorderStatus != STATUS_DEFAULT) return;
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == 0) {
            videoEncoder = VIDEOENCODER_H264;
        } else {
            videoEncoder = VIDEOENCODER_H265;
        }
        Log.d(TAG, "prepareRecord: videoEncoder = " + videoEncoder);
        ParcelFileDescriptor pfd = null;
        try {
            // The camera must be unlocked before setCamera so the recorder can use it.
            myCamera.unlock();
            myMediaRecorder.setCamera(myCamera);
            myMediaRecorder.setAudioSource(audioSource);
            myMediaRecorder.setVideoSource(videoSource);
            myMediaRecorder.setOutputFormat(outputFormat);
            myMediaRecorder.setOnInfoListener(infoListener);
            myMediaRecorder.setAudioEncoder(audioEncoder);
            myMediaRecorder.setVideoEncoder(videoEncoder);
            myMediaRecorder.setAudioChannels(audioChannel);
            myMediaRecorder.setAudioSamplingRate(audioSamplingRate);
            myMediaRecorder.setVideoFrameRate(AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrame());
            myMediaRecorder.setAudioEncodingBitRate(audioEncodingBitRate);
            myMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            resetVideoSize();
            myMediaRecorder.setVideoSize(videoWidth, videoHeight);
            // Paths under the internal storage root go to the recorder directly. For any other
            // path, an existing file is deleted, a new uri is created, and a descriptor opened
            // with "rw" becomes the output.
            if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                myMediaRecorder.setOutputFile(path);
            } else {
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        SaveMediaUtils.deleteFile(file);
                    }
                    Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                    if (uri != null && BrilevexApp.getContext() != null
                            && BrilevexApp.getContext().getContentResolver() != null) {
                        pfd = BrilevexApp.getContext().getContentResolver().openFileDescriptor(uri, "rw");
                    }
                    myMediaRecorder.setOutputFile(pfd.getFileDescriptor());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    resetRecord();
                }
            }
            // path is stored before prepare, so getPath and later frame-rate probing use this path
            // even if prepare throws.
            myMediaRecorder.setOrientationHint(orientation);
            this.path = path;
            myMediaRecorder.prepare();
            recorderStatus = STATUS_PREPARE;
            canGetMaxAmplitude = true;
        } catch (Exception e) {
            canGetMaxAmplitude = false;
            myMediaRecorder.reset();
            try {
                myCamera.lock();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            // Runs on both success and failure. closeDescriptor ignores null, which is the case
            // for direct paths.
            closeDescriptor(pfd);
        }

    }


    /**
     * Returns true only when start succeeds, and refuses when nothing is prepared. On failure with
     * an empty supported-rate list, the recorder is reset, the rates are probed and the status
     * drops to default, so prepareRecord must run again before another start.
     */
    public boolean startRecord() throws RuntimeException {
        boolean result = false;
        if (recorderStatus == STATUS_DEFAULT)
            return result;
        try {
            myMediaRecorder.start();
            Log.d("MYRECORDER", "start");
            recorderStatus = STATUS_START;
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "startRecord: Exception  " + AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRates().size());
            if (AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRates().size() == 0) {
                myMediaRecorder.reset();
                // Probing reuses the output path from the most recent prepareRecord.
                checkVideoFrameRate();
                recorderStatus = STATUS_DEFAULT;
                canGetMaxAmplitude = false;
            }
            Log.d(TAG, "startRecord: --------------  " + AtomAcount.getInstance().userInfo.LcameraParameters.getVideoFrameRates().size());
        }
        return result;
    }

    /**
     * Turns the peak amplitude into decibels relative to BASE as 20·log10(amplitude / 600). For
     * example, 6000 gives 20 dB and 32767 gives about 34.7 dB. It returns 0 when nothing is
     * prepared, when the ratio is 1 or less, or when the read throws.
     */
    public double getMICStatus() {
        double db = 0;
        try {
            if (myMediaRecorder != null && recorderStatus != STATUS_DEFAULT) {
                double ma = myMediaRecorder.getMaxAmplitude() / (double) BASE;
                if (ma > 1) {
                    db = 20 * Math.log10(ma);
                } else {
                    db = 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return db;
    }

    /**
     * MediaRecorder.pause exists only from API 24 (N). On older devices this call does nothing and
     * the status stays started.
     */
    public void pauseRecord() {
        if (recorderStatus != STATUS_START) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myMediaRecorder.pause();
            recorderStatus = STATUS_PAUSE;
        }

    }

    public void resumeRecord() {
        if (recorderStatus != STATUS_PAUSE) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myMediaRecorder.resume();
            recorderStatus = STATUS_START;
        }
    }

    /**
     * Returns false when there is nothing to stop or when stop throws. The listeners are cleared
     * first so no callbacks arrive during or after the stop.
     */
    public boolean stopRecord() {
        boolean result = true;
        if (recorderStatus == STATUS_DEFAULT) return false;

        myMediaRecorder.setOnErrorListener(null);
        myMediaRecorder.setOnInfoListener(null);
        boolean fail = false;
        try {
            myMediaRecorder.stop();
        } catch (IllegalStateException e) {
            fail = true;
            Log.e(TAG, "stopRecord", e);
        } catch (RuntimeException e) {
            fail = true;
            Log.e(TAG, "stopRecord", e);
        } catch (Exception e) {
            fail = true;
            Log.e(TAG, "stopRecord", e);
        } finally {
            // The status returns to default whether or not stop succeeded, so the next
            // prepareRecord is not blocked.
            recorderStatus = STATUS_DEFAULT;
            if (fail) {
                // a failed stop leaves a broken file behind; try deleting it twice
                boolean success = CameraUtils.getInstance().deletedFile();
                if (!success) {
                    CameraUtils.getInstance().deletedFile();
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the recorder to its idle state so prepareRecord can configure it again. It does
     * nothing when the status is already default.
     */
    public void resetRecord() {
        if (recorderStatus == STATUS_DEFAULT) return;
        canGetMaxAmplitude = false;
        myMediaRecorder.reset();
        recorderStatus = STATUS_DEFAULT;
    }

    /**
     * Frees the recorder's native resources and sets the field to null. After this, getMICStatus
     * returns 0, because it checks for null.
     */
    public void release() {
        try {
            if (myMediaRecorder != null) {
                myMediaRecorder.release();
                myMediaRecorder = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "release recorder exception");
            ex.printStackTrace();
        }
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Probes the candidate frame rates from the highest index downwards, recording which ones
     * the recorder can start with, and stores the working list once all have been tried.
     */
    private void checkVideoFrameRate() {
        // Each call uses up one candidate and recurses once from its finally block. For n rates
        // that is n + 1 calls. For example, with frameData [24, 30, 60] it tries 60, then 30, then
        // 24, and then stores the rates that started, such as [60, 30].
        index--;
        isError = false;
        if (index < 0) {
            AtomAcount.getInstance().userInfo.LcameraParameters.setVideoFrameRates(frameRateList);
            return;
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == 0) {
            videoEncoder = VIDEOENCODER_H264;
        } else {
            videoEncoder = VIDEOENCODER_H265;
        }
        Log.d(TAG, "checkVideoFrameRate: frameData[index] : " + frameData[index]);
        ParcelFileDescriptor pfd = null;
        try {
            // Locking and then unlocking hands setCamera an unlocked camera whichever state the
            // camera was left in.
            myCamera.lock();
            myCamera.unlock();
            myMediaRecorder.setCamera(myCamera);
            myMediaRecorder.setAudioSource(audioSource);
            myMediaRecorder.setVideoSource(videoSource);
            myMediaRecorder.setOutputFormat(outputFormat);
            myMediaRecorder.setAudioEncoder(audioEncoder);
            myMediaRecorder.setVideoEncoder(videoEncoder);
            myMediaRecorder.setAudioChannels(audioChannel);
            myMediaRecorder.setAudioSamplingRate(audioSamplingRate);
            myMediaRecorder.setVideoFrameRate(frameData[index]);
            myMediaRecorder.setAudioEncodingBitRate(audioEncodingBitRate);
            myMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            resetVideoSize();
            myMediaRecorder.setVideoSize(videoWidth, videoHeight);
            if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                myMediaRecorder.setOutputFile(path);
            } else {
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        SaveMediaUtils.deleteFile(file);
                    }
                    Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                    if (uri != null && BrilevexApp.getContext() != null
                            && BrilevexApp.getContext().getContentResolver() != null) {
                        pfd = BrilevexApp.getContext().getContentResolver().openFileDescriptor(uri, "rw");
                    }
                    myMediaRecorder.setOutputFile(pfd.getFileDescriptor());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    resetRecord();
                }
            }
            myMediaRecorder.setOrientationHint(orientation);
            myMediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Start is attempted even if configuration above threw. Any failure lands in the catch,
        // and that rate is left out of the list.
        try {
            myMediaRecorder.start();
            Log.d(TAG, "checkVideoFrameRate:   start     frameData[index] : " + frameData[index]);
            // Each rate that works also becomes the current rate. Because probing walks from high
            // index to low, the working rate at the lowest index ends up as the current one.
            frameRateList.add(frameData[index]);
            AtomAcount.getInstance().userInfo.LcameraParameters.setVideoFrame(frameData[index]);
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
        } finally {
            // After every attempt the recorder is reset, the descriptor closed and the test file
            // deleted, using the same path rule as the output setup, before the next index is
            // probed.
            myMediaRecorder.reset();
            closeDescriptor(pfd);
            File file = new File(this.path);
            boolean isDelete;
            if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                isDelete = file.delete();
            } else {
                isDelete = SaveMediaUtils.deleteFile(file);
            }
            Log.d(TAG, "checkVideoFrameRate: isDelete : " + isDelete);
            checkVideoFrameRate();
        }
    }

    /**
     * Leaves videoWidth and videoHeight exactly as setVideoSize or the defaults set them.
     */
    private void resetVideoSize() {
    }

    /**
     * Accepts null; an error while closing is logged and not thrown.
     */
    private void closeDescriptor(ParcelFileDescriptor pfd) {
        if (pfd == null) return;
        try {
            pfd.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
