/*
 * Writes encoded audio and video samples into an MP4 file through MediaMuxer. prepare builds the
 * muxer and the two listeners that encoders call. Each track-ready callback adds a track, and the
 * muxer starts together with its write task once video is ready and audio is either ready or not
 * expected. Incoming frames go into queueData, and the write task writes them oldest first. Audio
 * frames, and video frames when audio is present, get a fresh timestamp from getTimeUs. Once both
 * encoders report stop, or a write fails with IllegalStateException, stopMuxer stops and releases
 * the muxer.
 */
package com.brilevex.atom2.encoder.yuv;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.task.LoopTask;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CodeMediaMux extends CodeBase {
    private static final String TAG = "CodeMediaMuxer";
    private String currentPath;
    private MediaMuxer mediaMuxer;
    private long presentationTimeUs = 0;
    private boolean isVideoRecordDone;
    private boolean isAudioRecordDone;
    private int videoTrack;
    private int audioTrack;
    private boolean isVideoTrackReady;
    private boolean isAudioTrackReady;
    private OnCodeMediaMuxListener onCodeMediaMuxListener;
    /**
     * Frame rate used only to size the one-frame step in getTimeUs.
     */
    private int frame = 30;
    private boolean muxerStarted;
    private LoopTask writeTask;
    /**
     * A Vector, so encoder callback threads can append while the write task removes from the
     * front; samples queued before the muxer starts wait here until the write task runs.
     */
    private Vector<MediaMuxData> queueData = new Vector<>();
    private boolean isStopFromError;
    private MyVideoListener myVideoListener;
    private MyAudioListener myAudioListener;
    /**
     * Replaced in prepare; when false, video alone starts the muxer and the end of video also
     * marks audio done.
     */
    private boolean hasAudio = true;
    private boolean ispause = false;
    /**
     * Last timestamp returned by getTimeUs; pauseTime holds when the last pause began and tempTime
     * the total paused time, both in microseconds from System.nanoTime.
     */
    private long prevOutputPTSUs = 0;
    private long pauseTime = 0;
    private long tempTime = 0;

    public String getCurrentPath() {
        return currentPath;
    }

    public OnCodeVideoListener getVideoListener() {
        return myVideoListener;
    }

    public OnCodeAudioListener getAudioListener() {
        return myAudioListener;
    }

    /**
     * The muxer exists only when isOverlay is true. Otherwise track-ready calls return early and
     * audio and video frames are dropped.
     */
    public void prepare(String currentPath, boolean isOverlay, boolean hasAudio, OnCodeMediaMuxListener onCodeMediaMuxListener) throws Exception {
        this.currentPath = currentPath;
        this.onCodeMediaMuxListener = onCodeMediaMuxListener;
        this.hasAudio = hasAudio;
        if (isOverlay) {
            mediaMuxer = new MediaMuxer(this.currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps the current rotation to the output hint by adding 90 degrees: 270 gives 0, 0
            // gives 90, 90 gives 180, and 180 or any other value gives 270.
            int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
            int outputDegrees;
            switch (currentDegrees) {
                case 270:
                    outputDegrees = 0;
                    break;
                case 0:
                    outputDegrees = 90;
                    break;
                case 90:
                    outputDegrees = 180;
                    break;
                default:
                case 180:
                    outputDegrees = 270;
                    break;
            }
            mediaMuxer.setOrientationHint(outputDegrees);
        }
        // Listeners are created only here, so getVideoListener and getAudioListener return null
        // before the first prepare.
        myVideoListener = new MyVideoListener();
        myAudioListener = new MyAudioListener();
    }

    private class MyVideoListener implements OnCodeVideoListener {
        @Override
        public void onVideoEncodeStop(long pts) {
            if (!hasAudio)
                isAudioRecordDone = true;
            isVideoRecordDone = true;
            stopMuxer();
        }

        @Override
        public void onVideoTrackReady(MediaFormat mediaFormat, int code_flag) {
            Log.d(TAG, "onVideoTrackReady: muxerStarted = " + muxerStarted + " , mediaMuxer = " + mediaMuxer);
            // Tracks can only be added before MediaMuxer.start, so later track-ready calls are
            // ignored; whichever of video and audio becomes ready second starts the muxer.
            if (mediaMuxer == null || muxerStarted) return;
            try {
                videoTrack = mediaMuxer.addTrack(mediaFormat);
                isVideoTrackReady = true;
                if (!hasAudio) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                } else if (isAudioTrackReady) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoFrame(MediaMuxData mediaMuxData) {
            if (mediaMuxer == null) return;
            // With audio present, the encoder's timestamp is replaced by the clock audio uses,
            // keeping both tracks aligned; without audio the encoder's own timestamp is kept.
            if (hasAudio) mediaMuxData.bufferInfo.presentationTimeUs = getTimeUs();
            queueData.add(mediaMuxData);
        }
    }

    private class MyAudioListener implements OnCodeAudioListener {
        @Override
        public void onAudioEncodeStop(long pts) {
            isAudioRecordDone = true;
            stopMuxer();
        }

        @Override
        public void onAudioTrackReady(MediaFormat mediaFormat, int code_flag) {
            Log.d(TAG, "onAudioTrackReady: mediaMuxer = " + mediaMuxer + " , muxerStarted = " + muxerStarted);
            if (mediaMuxer == null || muxerStarted) return;
            try {
                audioTrack = mediaMuxer.addTrack(mediaFormat);
                isAudioTrackReady = true;
                if (isVideoTrackReady) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAudioFrame(MediaMuxData mediaMuxData) {
            if (mediaMuxer == null) return;
            mediaMuxData.bufferInfo.presentationTimeUs = getTimeUs();
            queueData.add(mediaMuxData);
        }
    }

    private void startWriteTask() {
        // Resets the pause offset and the backwards-time guard, and stops any earlier write task
        // so a single task drains the queue.
        tempTime = 0L;
        prevOutputPTSUs = 0;
        if (writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
        writeTask = new LoopTask(new LoopTask.Task() {
            MediaMuxData data = null;

            @Override
            public void onStop() {

            }

            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {
                // Takes and writes the oldest sample; with an empty queue the call returns at
                // once.
                if (queueData.size() < 1) return;
                data = queueData.remove(0);
                writeSample(data);
                data = null;
            }
        }).onStart();
        if (onCodeMediaMuxListener != null)
            onCodeMediaMuxListener.onMediaMuxStart();
    }

    /**
     * Synchronized with stopMuxer so a sample is never written while the muxer is being stopped or
     * released; samples arriving after both streams end or after an error are dropped.
     */
    private synchronized void writeSample(MediaMuxData data) {
        if (mediaMuxer == null || isStopFromError || (isVideoRecordDone && isAudioRecordDone)) {
            return;
        }
        int trackIndex = data.code_flag == CODE_FLAG_AUDIO ? audioTrack : videoTrack;
        ByteBuffer buffer = ByteBuffer.wrap(data.data);
        try {
            // A rejected sample is only logged and skipped, while an IllegalStateException ends
            // the recording through stopFromError.
            mediaMuxer.writeSampleData(trackIndex, buffer, data.bufferInfo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            ((Buffer) buffer).clear();
            stopFromError();
        } finally {
            ((Buffer) buffer).clear();
            // Drops the byte array so it can be reclaimed even while the MediaMuxData object is
            // still referenced.
            data.data = null;
        }
    }

    private synchronized void stopMuxer() {
        Log.e(TAG, "stopMuxer : " + "-----------writeTask = " + writeTask + " , " + isVideoRecordDone + " , " + isAudioRecordDone+" , "+currentPath);
        // Needs both streams done and a started write task. If the muxer never started, it is only
        // released and no completion is reported. Queued samples still pending are discarded.
        if (isVideoRecordDone && isAudioRecordDone && writeTask != null) {
            // writeTask is set only right after mediaMuxer.start, so reaching here means the muxer
            // started and can be stopped. Through stopFromError this runs inside writeSample on
            // the write task's own thread, which already holds the lock because Java monitors are
            // reentrant.
            Log.d(TAG, "stopMuxer: " + new File(currentPath).exists()+" , "+new File(currentPath).length());
            writeTask.onStop();
            writeTask = null;
            mediaMuxer.stop();
            mediaMuxer.release();
            mediaMuxer = null;
            if (onCodeMediaMuxListener != null) {
                onCodeMediaMuxListener.onMediaMuxCompleted(currentPath);
            }
            queueData.clear();
        } else if (isVideoRecordDone && isAudioRecordDone && mediaMuxer != null && !muxerStarted) {
            mediaMuxer.release();
            mediaMuxer = null;
        }
    }

    private void stopFromError() {
        Log.e(TAG, "stopFromError: " + "----- start");
        // The guard makes the error callback fire at most once; marking both streams done lets
        // stopMuxer finish and makes writeSample drop every later sample.
        if (isStopFromError) {
            Log.e(TAG, "stopFromError: isStopFromError = true");
            return;
        }
        if (onCodeMediaMuxListener != null) {
            onCodeMediaMuxListener.onMediaMuxError();
        }
        isStopFromError = true;
        isVideoRecordDone = true;
        isAudioRecordDone = true;
        stopMuxer();
        Log.e(TAG, "stopFromError: " + "----- end");
    }

    public void setPause(boolean ispause) {
        this.ispause = ispause;
        // Example: pausing at 5,000,000 µs and resuming at 7,000,000 µs adds 2,000,000 µs to
        // tempTime, so later timestamps are shifted back by the paused span.
        if (ispause) {
            pauseTime = System.nanoTime() / 1000;
        } else if (pauseTime != 0) {
            tempTime = tempTime + (System.nanoTime() / 1000 - pauseTime);
            Log.d(TAG, "setLiveStreamPause: tempTime = " + tempTime + " , pauseTime = " + pauseTime);
        }
    }

    private synchronized long getTimeUs() {
        long systemTime = 0;
        // The offset is tempTime once a resume has added to it. Until then it is pauseTime, which
        // stays zero until the first pause, so before any pause the raw clock value is used.
        if (tempTime == 0) {
            systemTime = pauseTime;
        } else {
            systemTime = tempTime;
        }
        long presentationTimeUs = System.nanoTime() / 1000 - systemTime;
        long dex = presentationTimeUs - prevOutputPTSUs;
        // Timestamps must not go backwards, so a value below the previous one is pushed to one
        // frame after it. With frame 30 the interval is 33,333 µs: previous 1,000,000 and new
        // 990,000 give dex -10,000, so the result is 990,000 + 43,333 = 1,033,333.
        if (dex < 0) {
            //时间戳加一帧的时间
            int interval = (int) (1000000 / frame);
            presentationTimeUs += (interval - dex);
        }
        prevOutputPTSUs = presentationTimeUs;

        return presentationTimeUs;
    }
}
