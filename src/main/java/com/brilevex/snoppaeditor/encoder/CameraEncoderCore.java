package com.brilevex.snoppaeditor.encoder;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.encoder.VideoEncodeCore;
import com.brilevex.atom2.task.LoopTask;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Muxes the M2's video and audio encoders into one MP4 file: encoded samples are queued and
 * written by a loop task once both tracks exist, and the file is finished when both have stopped.
 */
public class CameraEncoderCore extends EncodeCore {
    private static final String TAG = "CameraEncoderCore";
    private VideoEncodeCore videoCore;
    private AudioEncodeCore audioCore;
    private MediaMuxer mMuxer;
    private boolean muxerStarted;
    private int videoTrack;
    private int audioTrack;
    private final Vector<com.brilevex.atom2.encoder.MediaMuxerData> queueData = new Vector<>();
    private LoopTask writeTask;
    private boolean isAudioRecordDone;
    private boolean isVideoRecordDone;
    private boolean isVideoTrackReady;
    private boolean isAudioTrackReady;
    private final CameraRender.OnDelayRecorderDialogListener dialogListener;
    private CameraEncoerCoreListener cameraEncoerCoreListener;
    private final String currentPath;
    private final int frame;
    private boolean isSave = true;
    private long prevOutputPTSUs = 0;
    private long pauseTime = 0;
    private long pausedTotal = 0;

    public CameraEncoderCore(EncodeConfig cfg, CameraRender.OnDelayRecorderDialogListener listener) {
        if (cfg == null || cfg.mOutputFile == null) {
            throw new RuntimeException("encode config error");
        }
        currentPath = cfg.mOutputFile.toString();
        cameraEncoerCoreListener = cfg.getCameraEncoerCoreListener();
        dialogListener = listener;
        frame = cfg.mFrameRate > 0 ? cfg.mFrameRate : 30;
        try {
            mMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MuxerListner muxerListner = new MuxerListner();
            videoCore = new VideoEncodeCore(cfg.mWidth, cfg.mHeight, cfg.mFrameRate, cfg.mFrameInterval, cfg.mBitRate);
            videoCore.setMuxerListner(muxerListner);
            audioCore = new AudioEncodeCore(cfg.mAudioSource, cfg.mAudioSampleRate, false, 1.0f);
            audioCore.setMuxerListner(muxerListner);
        } catch (Exception e) {
            Log.e(TAG, "create camera encode core exception:" + e.getMessage());
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
                new java.io.File(currentPath).delete();
            }
            throw new RuntimeException("create CameraEncoderCore error");
        }
    }

    public void setCameraEncoerCoreListener(CameraEncoerCoreListener listener) {
        cameraEncoerCoreListener = listener;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    // the encoder's input surface, which the GL thread draws each frame into
    public Surface getEncodeSurface() {
        return videoCore != null ? videoCore.getInputSurface() : null;
    }

    public Double getMICStatus() {
        return audioCore == null ? 0.0 : audioCore.getMicStatus();
    }

    public void startAudioRecord() {
        prevOutputPTSUs = 0;
        pauseTime = 0;
        pausedTotal = 0;
        if (audioCore != null) {
            audioCore.startRecord();
        }
        if (dialogListener != null) {
            dialogListener.onStartRecorder();
        }
    }

    public void stopAudioRecord(boolean isSave) {
        this.isSave = isSave;
        if (audioCore != null) {
            audioCore.stopRecord();
        }
        if (dialogListener != null) {
            dialogListener.onStopRecorder();
            // audio still waiting to be encoded: the dialog shows until the file is finished
            if (audioCore != null && audioCore.getRemainingDataSize() > 0) {
                dialogListener.onDialogShow();
            }
        }
    }

    public void drawFrame(boolean endOfStream) {
        if (videoCore == null) return;
        try {
            videoCore.encodeOutputFrame(endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "draw video frame exception:" + e.getMessage());
        }
    }

    public void setPause(boolean pause) {
        if (pause) {
            audioCore.pauseRecorder();
            videoCore.pauseRecorder();
            pauseTime = System.nanoTime() / 1000L;
        } else if (pauseTime != 0) {
            audioCore.resumeRecorder();
            videoCore.resumeRecorder();
            pausedTotal += System.nanoTime() / 1000L - pauseTime;
            pauseTime = 0;
        }
    }

    private void startWriteTask() {
        writeTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onRun() {
            }

            @Override
            public void onLoop() {
                // samples are written in arrival order; the head is taken and written under the lock
                if (queueData.isEmpty()) {
                    sleepTask(2);
                    return;
                }
                synchronized (CameraEncoderCore.this) {
                    if (!queueData.isEmpty()) {
                        writeSample(queueData.remove(0));
                    }
                }
            }
        }).onStart();
    }

    private synchronized void writeSample(com.brilevex.atom2.encoder.MediaMuxerData data) {
        if (mMuxer == null) return;
        int trackIndex = data.dataFlag == 1 ? audioTrack : videoTrack;
        try {
            mMuxer.writeSampleData(trackIndex, ByteBuffer.wrap(data.bufferData), data.bufferInfo);
        } catch (Exception e) {
            Log.e(TAG, "writeSample: " + e.getMessage());
        }
        if (cameraEncoerCoreListener != null && trackIndex == videoTrack) {
            cameraEncoerCoreListener.onCameraEncoerFrame();
        }
    }

    private class MuxerListner implements MuxerStartListner {

        @Override
        public synchronized void onStartMuxer(int dataFlag) {
            if (dataFlag == 1) {
                isAudioTrackReady = true;
            } else if (dataFlag == 0) {
                isVideoTrackReady = true;
            }
            // tracks can no longer be added after start, so it waits for both
            if (isVideoTrackReady && isAudioTrackReady && mMuxer != null && !muxerStarted) {
                mMuxer.start();
                muxerStarted = true;
                startWriteTask();
            }
        }

        @Override
        public synchronized void onAddTrack(MediaFormat newFormat, int dataFlag) {
            if (mMuxer != null && !muxerStarted) {
                int track = mMuxer.addTrack(newFormat);
                if (dataFlag == 0) {
                    videoTrack = track;
                } else if (dataFlag == 1) {
                    audioTrack = track;
                }
            }
        }

        @Override
        public void onWriteData(com.brilevex.atom2.encoder.MediaMuxerData data) {
            data.bufferInfo.presentationTimeUs = getTimeUs();
            queueData.add(data);
        }

        @Override
        public void onVideoEncodeStop(long time) {
            isVideoRecordDone = true;
            if (audioCore != null) {
                audioCore.setVideoStopTimes(time);
            }
            videoCore.stopRecord();
            videoCore.release();
            stopMuxer();
        }

        @Override
        public void onAudioEncodeStop(long time) {
            isAudioRecordDone = true;
            stopMuxer();
        }
    }

    private synchronized void stopMuxer() {
        if (!isVideoRecordDone || !isAudioRecordDone || mMuxer == null) {
            return;
        }
        if (writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
        // what is still queued goes into the file before it is closed
        while (!queueData.isEmpty()) {
            writeSample(queueData.remove(0));
        }
        try {
            if (muxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
        } catch (Exception e) {
            Log.e(TAG, "stopMuxer: " + e.getMessage());
        }
        mMuxer = null;
        if (!isSave) {
            new java.io.File(currentPath).delete();
        }
        if (cameraEncoerCoreListener != null) {
            cameraEncoerCoreListener.onCameraEncoerCompleted();
        }
        if (dialogListener != null) {
            dialogListener.onDialogDismiss();
        }
    }

    // one clock for both streams, less the paused time, strictly increasing
    private synchronized long getTimeUs() {
        long result = System.nanoTime() / 1000L - pausedTotal;
        if (result <= prevOutputPTSUs) {
            result = prevOutputPTSUs + 1000000L / frame;
        }
        prevOutputPTSUs = result;
        return result;
    }

    public interface CameraEncoerCoreListener {
        void onCameraEncoerFrame();

        void onCameraEncoerCompleted();
    }
}
