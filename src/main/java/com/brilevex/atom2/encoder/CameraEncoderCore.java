/*
 * Records camera video and microphone audio into a single MPEG-4 file. VideoEncodeCore and
 * AudioEncodeCore report through one shared listener: each adds its track, then signals that it is
 * ready. Once both are ready, the muxer starts and a loop task drains a shared queue of encoded
 * samples into it. Each sample gets its presentation time from a clock that subtracts time spent
 * paused. When both encoders report stop, the loop ends, the muxer is stopped and released, and
 * listeners are notified; a write failure takes the same path early through stopFromError.
 */
package com.brilevex.atom2.encoder;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.task.LoopTask;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CameraEncoderCore extends EncodeCore {
    private static final String TAG = "CAMERAENCODE";
    private VideoEncodeCore videoCore;
    private AudioEncodeCore audioCore;
    private MediaMuxer mMuxer;
    private boolean muxerStarted;
    private int videoTrack;
    private int audioTrack;
    /**
     * Last timestamp handed out by getTimeUs, used to keep output times from going backwards;
     * reset at each start.
     */
    private long prevOutputPTSUs = 0;
    /**
     * Encoder callbacks add samples here and the write task removes them from the head, so a
     * Vector gives synchronized access from both sides.
     */
    private Vector<MediaMuxerData> queueData; // 声/视频编码数据缓存
    private LoopTask writeTask;
    private boolean isAudioRecordDone;
    private boolean isVideoRecordDone;
    private CameraRender.OnDelayRecorderDialogListener dialogListener;
    private CameraEncoerCoreListener cameraEncoerCoreListener;
    private boolean isSave = true;
    private String currentPath;
    private MyMuxerStartListner myMuxerStartListner;

    private boolean ispause = false;

    private long presentationTimeUs = 0;

    private OnHelperListener onHelperListener;
    /**
     * Microsecond clock value at the most recent pause; 0 means no pause yet in this recording.
     */
    private long pauseTime = 0;
    private boolean isVideoTrackReady;
    private boolean isAudioTrackReady;

    private int frame = 30;
    /**
     * Total paused microseconds accumulated across resumes, subtracted from the clock by
     * getTimeUs.
     */
    private long tempTime = 0;

    private boolean isStopFromError;

    /**
     * The muxer is created only when the output path contains Internal_SD_Card_Root; otherwise
     * mMuxer stays null and the track, start and write steps all do nothing.
     */
    public CameraEncoderCore(EncodeConfig cfg, CameraRender.OnDelayRecorderDialogListener listener) {
        super();
        try {
            if (cfg == null || cfg.mOutputFile == null) {
                throw new RuntimeException("encode config error");
            }
            int rotation = CameraUtils.getInstance().getCameraRotation();
            Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            currentPath = cfg.mOutputFile.toString();
            cameraEncoerCoreListener = cfg.getCameraEncoerCoreListener();
            if (currentPath.contains(CameraUtils.Internal_SD_Card_Root)) {
                mMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }

            // The orientation hint is applied only at 60 fps; other frame rates keep the muxer
            // default.
            if (cfg.mFrameRate == 60 && mMuxer != null)
                mMuxer.setOrientationHint(rotation);

            Log.d(TAG, "CameraEncoderCore: cfg.mFrameRate = " + cfg.mFrameRate);

            myMuxerStartListner = new MyMuxerStartListner();
            cameraEncoerCoreListener = cfg.getCameraEncoerCoreListener();
            this.dialogListener = listener;
            videoCore = new VideoEncodeCore(cfg.mWidth, cfg.mHeight, cfg.mFrameRate, cfg.mFrameInterval, cfg.mBitRate);
            videoCore.setMuxerListner(myMuxerStartListner);
            videoCore.setSampleTimeUs(cfg.mFrameRate);
            audioCore = new AudioEncodeCore(cfg.mAudioSource, cfg.mAudioSampleRate, false, 1.0f);
            audioCore.setMuxerListner(myMuxerStartListner);
            queueData = new Vector<MediaMuxerData>();
            isAudioRecordDone = false;
            isVideoRecordDone = false;

            isAudioTrackReady = false;
            isVideoTrackReady = false;

            this.frame = cfg.mFrameRate;
        } catch (Exception e) {
            Log.e(TAG, "create camera encode core exception:" + e.getMessage());
            e.printStackTrace();
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
                new File(currentPath).delete();
            }
            throw new RuntimeException("create CameraEncoderCore error");
        }
    }


    public void setCameraEncoerCoreListener(CameraEncoerCoreListener _cameraEncoerCoreListener) {
        this.cameraEncoerCoreListener = _cameraEncoerCoreListener;
    }

    public String getCurrentPath() {
        return currentPath;
    }


    // mediacodec 编码surface, 需要调用eglcore处理并draw到此surface,
    public Surface getEncodeSurface() {
        if (videoCore != null) {
            return videoCore.getInputSurface();
        }
        return null;
    }

    public Double getMICStatus() {
        if (audioCore == null) {
            Log.d(TAG, "getMICStatus: audioCore = null");
            return (double) 0;
        }
        return audioCore.getMicStatus();
    }

    // 监听是否开始录像;
    public void startAudioRecord() {
        // Timing and error state are reset before audio starts so a new recording does not inherit
        // the pause offsets or timestamps of the previous one.
        pauseTime = 0;
        tempTime = 0;
        prevOutputPTSUs = 0;
        isStopFromError = false;
        if (audioCore != null) {
            audioCore.startRecord();
        }
        if (dialogListener != null) {
            dialogListener.onStartRecorder();
        }
    }

    // 监听是否结束录像
    public void stopAudioRecord(boolean isSave, OnHelperListener helperListener) {
        Log.d(TAG, "stopAudioRecord()  dialogListener = " + dialogListener);
        ispause = false;
        this.isSave = isSave;
        onHelperListener = helperListener;
        if (audioCore != null) {
            audioCore.stopRecord();
        }
        // Dialog callbacks are skipped when the stop comes from the error path.
        if (dialogListener != null && !isStopFromError) {
            dialogListener.onStopRecorder();
        }

        // If audio still has buffered data to encode, a dialog is shown while it drains; stopMuxer
        // dismisses it.
        if (audioCore != null && audioCore.getRemainingDataSize() > 0) {
            if (dialogListener != null && !isStopFromError) {
                dialogListener.onDialogShow();
            }
        }
    }

    public void drawFrame(boolean endOfStream) {
        if (videoCore == null) return;
        // Exceptions from the video encoder are logged and swallowed, so a failed frame does not
        // stop the caller's render loop.
        try {
            videoCore.encodeOutputFrame(endOfStream);
            Log.d("EncodeCore", "drawFrame(boolean endofstream) : " + endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "draw video frame exception:" + e.getMessage());
            e.printStackTrace();
        }
    }


    private void startWriteTask() {
        // Any previous task is stopped first so that only one loop drains the queue.
        if (writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
        writeTask = new LoopTask(new LoopTask.Task() {
            MediaMuxerData data = null;

            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {
                if (queueData.size() < 1) {
                    return;
                }
                // The head is written before it is removed; with a single consumer this keeps
                // samples in arrival order.
                data = queueData.get(0);
                writeSample(data);
                queueData.remove(0);
                data = null;
            }

            @Override
            public void onStop() {

            }
        }).onStart();
    }

    // 混流, 视频/音频数据写入由MediaMuxer控制
    private synchronized void writeSample(MediaMuxerData data) {
        // Samples are dropped once the muxer is released, after an error, or when both streams are
        // done.
        if (mMuxer == null || isStopFromError || (isVideoRecordDone && isAudioRecordDone))
            return;

        // A flag of 1 means audio; any other value is written to the video track.
        int trackIndex = (data.dataFlag == 1 ? audioTrack : videoTrack);
        ByteBuffer bb = ByteBuffer.wrap(data.bufferData);
        Log.d(TAG, "writeSample   " + data.dataFlag);
        try {
            mMuxer.writeSampleData(trackIndex, bb, data.bufferInfo);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bb.clear();
            // An IllegalStateException from the muxer ends the whole recording, while an
            // IllegalArgumentException only drops this sample.
            stopFromError();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            bb.clear();
        }
        if (cameraEncoerCoreListener != null && trackIndex == videoTrack) {
            cameraEncoerCoreListener.onCameraEncoerFrame();
        }
    }

    /**
     * Shared callback object for both encoders; flag 0 means video and 1 means audio.
     */
    private class MyMuxerStartListner implements EncodeCore.MuxerStartListner {

        @Override
        public void onStartMuxer(int DataFlag) {
            if (DataFlag == 1) {
                isAudioTrackReady = true;
            } else if (DataFlag == 0) {
                isVideoTrackReady = true;
            }
            try {
                // MediaMuxer needs every track added before start, so it starts only after both
                // encoders are ready, and muxerStarted keeps it from starting twice.
                if ((isVideoTrackReady && isAudioTrackReady) && mMuxer != null && !muxerStarted) {
                    mMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddTrack(MediaFormat newFormat, int DataFlag) {
            // Tracks offered after the muxer has started are ignored.
            if (mMuxer != null && !muxerStarted) {
                try {
                    int track = mMuxer.addTrack(newFormat);
                    if (DataFlag == 0) {
                        videoTrack = track;
                    } else if (DataFlag == 1) {
                        audioTrack = track;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWriteData(MediaMuxerData data) {
            // The encoder's own timestamp is replaced by the shared clock so audio and video use
            // one timebase that excludes pauses.
            data.bufferInfo.presentationTimeUs = getTimeUs();
            Log.d(TAG, "onWriteData:---- " + data.dataFlag + " , " + data.bufferInfo.presentationTimeUs);
            queueData.add(data);
        }

        @Override
        public void onVideoEncodeStop(long _time) {
            Log.i(TAG, "on video encode stop");
            isVideoRecordDone = true;
            if (audioCore != null) {
                // The video stop time is passed to the audio encoder, and the video encoder is
                // released. stopMuxer only finishes once audio has also reported stop.
                audioCore.setVideoStopTimes(_time);
            }
            if (videoCore != null) {
                videoCore.stopRecord();
                videoCore.release();
            }
            stopMuxer();
        }

        @Override
        public void onAudioEncodeStop(long _time) {
            Log.i(TAG, "on audio encode stop");
            isAudioRecordDone = true;
            stopMuxer();
        }
    }


    public void setPause(boolean _ispause) {
        // Example: pause at 5,000,000 µs and resume at 7,000,000 µs, and tempTime grows by
        // 2,000,000. A resume with pauseTime still 0 changes nothing.
        ispause = _ispause;
        if (ispause) {
            audioCore.pauseRecorder();
            videoCore.pauseRecorder();
            pauseTime = System.nanoTime() / 1000L;
        } else if (pauseTime != 0) {
            audioCore.resumeRecorder();
            videoCore.resumeRecorder();
            tempTime += (System.nanoTime() / 1000L - pauseTime);
            Log.d(TAG, "setPause: tempTime = " + tempTime + " , pauseTime = " + pauseTime);
        }

    }


    private void stopMuxer() {
        Log.e(TAG, "stopMuxer : -----------writeTask = " + writeTask + " , " + isVideoRecordDone + " , " + isAudioRecordDone + " , " + currentPath);
        // Normal finish: the write task exists only after the muxer started. The loop is stopped,
        // then the muxer is stopped and released under this object's lock so writeSample cannot
        // run at the same time. The path is reported only when saving.
        if (isVideoRecordDone && isAudioRecordDone && writeTask != null) {
            Log.d(TAG, "stopMuxer: " + new File(currentPath).exists() + " , " + new File(currentPath).length());
            writeTask.onStop();
            writeTask = null;
            synchronized (this) {
                mMuxer.stop();
                mMuxer.release();
                mMuxer = null;
            }
            if (cameraEncoerCoreListener != null) {
                cameraEncoerCoreListener.onCameraEncoerCompleted();
            }
            if (dialogListener != null) {
                dialogListener.onDialogDismiss();
            }
            if (isSave && onHelperListener != null) {
                onHelperListener.onCompletedPath(currentPath);
            }
        } else if (isVideoRecordDone && isAudioRecordDone && mMuxer != null && !muxerStarted) {
            mMuxer.release();
            mMuxer = null;
            if (cameraEncoerCoreListener != null) {
                cameraEncoerCoreListener.onCameraEncoerCompleted();
            }
            if (dialogListener != null) {
                dialogListener.onDialogDismiss();
            }
        }
    }

    private synchronized long getTimeUs() {
        // With no pause both values are 0 and the raw clock is used. After a resume, the
        // accumulated paused time is subtracted.
        long t = (tempTime == 0 ? pauseTime : tempTime);

        long result = ((System.nanoTime() / 1000) - t);
        long num = result - prevOutputPTSUs;
        Log.d(TAG, "getTimeUs: result : " + result
                + " - " + prevOutputPTSUs + " = " + (num));
        // keep timestamps strictly increasing
        if (result - prevOutputPTSUs < 0) {
            // Example: previous 1,000,000 µs, new 990,000 µs, frame 30, so result = 990,000 +
            // 10,000 + 33,333 = 1,033,333, one frame period past the previous value.
            result += (prevOutputPTSUs - result) + (1000000 / frame);
        }
        prevOutputPTSUs = result;
        return result;
    }

    private void stopFromError() {
        Log.e(TAG, "stopFromError: ----- start");
        // Runs only once per recording. The flag is cleared again in startAudioRecord.
        if (isStopFromError) {
            Log.e(TAG, "stopFromError: isStopFromError = true");
            return;
        }
        isStopFromError = true;
        setPause(true);
        // Marking both streams done makes writeSample drop further samples and lets stopMuxer
        // finish without waiting for encoder stop callbacks.
        isVideoRecordDone = true;
        isAudioRecordDone = true;

        if (audioCore != null) {
            audioCore.stopRecord();
        }
        stopMuxer();
        if (BrilevexApp.getContext() == null) {
            Log.e(TAG, "stopFromError: context = null");
            return;
        }
        Log.e(TAG, "stopFromError: ----- end");
    }

    /**
     * onCameraEncoerFrame fires once for each video sample passed to the muxer.
     * onCameraEncoerCompleted fires after the muxer is released.
     */
    public interface CameraEncoerCoreListener {
        void onCameraEncoerFrame();

        void onCameraEncoerCompleted();
    }
}
