/*
 * Plays a media file on two worker threads. The video thread feeds extracted samples into a
 * MediaCodec decoder that renders to a Surface backed by a SurfaceTexture, and reports each
 * frame's presentation time. The audio thread reads compressed audio samples from its own
 * extractor and hands their bytes to the listener without decoding them. Callers call setVideoPath
 * and initVideoCodec before every startCode, because each video run releases and nulls the
 * decoder. Both loops are steered through the shared isPlaying and isRequestStop flags. Under
 * codeLock, whichever thread completes second calls stopCode.
 */
package com.brilevex.atom2.squeeze;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.OpenGLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CodeDecoderUtils extends Code {
    private static final String TAG = "CodeDecoderUtils";
    private OnCodeDecoderListener onCodeDecoderListener;
    private MediaExtractor mVideoExtractor;
    private MediaCodec mVideoCodec;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private VideoThread mVideoThread;
    private AudioThread mAudioThread;

    /**
     * Both end flags start true so that the guards in startCode pass on the first call.
     */
    public CodeDecoderUtils(final Context context, final OnCodeDecoderListener onCodeDecoderListener) {
        this.mContext = context;
        this.onCodeDecoderListener = onCodeDecoderListener;
        videoEnd = true;
        audioEnd = true;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * Creates a decoder for the MIME type and gives it a Surface made from a new OpenGL texture.
     * On any failure the codec is released and mVideoCodec stays null, so the video thread will
     * return without decoding.
     */
    public void initVideoCodec(String mime, final MediaFormat mMediaFormat) {
        try {
            mVideoCodec = MediaCodec.createDecoderByType(mime);
            int textureId = OpenGLUtils.createTextureObj();
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);
            // With a Surface configured, output frames are rendered to it rather than read as
            // bytes, which is why video callbacks carry only timestamps.
            mVideoCodec.configure(mMediaFormat, surface, null, 0);
            mVideoCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mVideoCodec) {
                mVideoCodec.release();
                mVideoCodec = null;
            }
        }
    }

    /**
     * Throws IllegalStateException unless both threads of any previous run have completed. It then
     * resets the flags before launching, so neither loop sees a stale stop request.
     */
    public void startCode() throws IllegalStateException, IOException {
        if (!videoEnd) throw new IllegalStateException("video thread is start!");
        if (!audioEnd) throw new IllegalStateException("audio thread is start!");
        isRequestStop = false;
        isPlaying = true;
        videoEnd = false;
        audioEnd = false;
        mVideoThread = new VideoThread();
        mVideoThread.start();

        mAudioThread = new AudioThread();
        mAudioThread.start();
    }

    /**
     * Only clears the flag; while paused, both loops keep iterating without reading or decoding
     * anything.
     */
    public void pauseCode() {
        isPlaying = false;
    }

    public void resumeCode() {
        isPlaying = true;
    }

    /**
     * Also called from completed(). Because videoPath is set to null, a later startCode without a
     * new setVideoPath makes the audio thread complete at once. The EOS flags stop the video
     * thread from queuing further input.
     */
    public void stopCode() {
        videoPath = null;
        isRequestStop = true;
        isPlaying = false;
        isVieoEOS = true;
        isAudioEOS = true;
    }

    /**
     * Ignored when no decoder exists or below API 23, where MediaCodec.setOutputSurface is
     * unavailable.
     */
    public void setOutputSurface(Surface surface) {
        if (mVideoCodec == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        mVideoCodec.setOutputSurface(surface);
    }

    private class AudioThread extends Thread {
        private AudioTrack audioTrack;
        private MediaFormat mMediaFormat;
        private int maxInputSize;
        private CodeData codeData;

        private int audioInputBufferSize;

        @Override
        public void run() {
            audioEnd = false;
            maxInputSize = 0;
            MediaExtractor extractor = new MediaExtractor();
            try {
                // An empty or null path completes immediately. An IOException from setDataSource
                // is only printed, and the track scan then runs on the unopened extractor.
                if (videoPath == null || videoPath.isEmpty()) {
                    completed();
                    return;
                }
                extractor.setDataSource(videoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is selected; the break below stops the scan.
                if (mime.startsWith("audio/")) {
                    mMediaFormat = trackFormat;
                    extractor.selectTrack(i);
                    //采样率
                    int sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    //声道数
                    int channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    //初始缓冲大小
                    int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    // Example: if getMinBufferSize returned 3528, bufferSize would be 14112.
                    int bufferSize = minBufferSize * 4;

                    maxInputSize = bufferSize;
                    try {
                        // KEY_MAX_INPUT_SIZE, when present, replaces bufferSize as the read buffer
                        // size. getInteger throws when the key is absent, and the catch keeps
                        // bufferSize.
                        maxInputSize = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // getMinBufferSize returns a negative error code on failure, so in that case
                    // maxInputSize is used instead.
                    audioInputBufferSize = minBufferSize > 0 ? bufferSize : maxInputSize;
                    int minFrameSize = channelCount * 2;
                    // Rounds down to whole 16-bit PCM frames of channelCount * 2 bytes. For
                    // stereo, 4-byte frames turn 14114 into 14112.
                    audioInputBufferSize = audioInputBufferSize / minFrameSize * minFrameSize;

                    Log.d(TAG, "AudioThread_run: minBufferSize = " + minBufferSize + " , " +
                            "maxInputSize = " + maxInputSize + " , " +
                            "audioInputBufferSize = " + audioInputBufferSize + " , mime = " + mime);
                    break;
                }
            }
            if (null == mMediaFormat) {
                Log.e(TAG, "AudioThread run: mMediaFormat == null");
                extractor.release();
                completed();
                return;
            }

            if (null != onCodeDecoderListener) {
                onCodeDecoderListener.onDecoderStart(CODE_FLAG_AUDIO, mMediaFormat);
            }
            if (maxInputSize <= 0) {
                // Fallback when neither source gave a positive size: 64 * 80 = 5120 bytes.
                maxInputSize = 64 * 80;
            }
            // One buffer is reused for every sample, because readSampleData writes each sample at
            // offset 0.
            ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);

            while (!Thread.interrupted()) {
                if (isRequestStop) {
                    Log.e(TAG, "AudioThread run: isRequestStop = " + isRequestStop);
                    break;
                }
                if (!isPlaying) {
                    continue;
                }
                try {
                    // A size of zero or less, including the negative value returned at end of
                    // stream, ends the loop through the else branch.
                    int chunkSize = extractor.readSampleData(buffer, 0);

                    if (chunkSize > 0) {
                        //buffer中sabmple数据的真实长度
                        // buffer.limit(chunkSize)不能调用这个函数
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        bufferInfo.set(0, chunkSize, extractor.getSampleTime(), 0);
                        // Rewinds to the start so that get copies exactly the chunkSize bytes just
                        // written into a fresh array owned by the packet.
                        buffer.position(0);
                        byte[] dst = new byte[chunkSize];
                        buffer.get(dst);
                        MediaMuxerData muxerData = new MediaMuxerData(bufferInfo, CODE_FLAG_AUDIO, dst);
                        if (null != onCodeDecoderListener) {
                            // A return of -1 exits before advance(), so the current sample is not
                            // consumed.
                            int audioDelay = onCodeDecoderListener.onDecoderAudioFrame(muxerData);
                            if (audioDelay == -1) {
                                break;
                            }
                            if (audioDelay > 1000) {
                                sleep(30);
                            }
                        }
                        extractor.advance();
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "AudioThread run: e.getMessage() = " + e.getMessage());
                    break;
                }
            }
            // Reached on end of stream, on a stop request, on a listener abort or after an
            // exception; the extractor is always released before completion is reported.
            extractor.release();
            completed();
        }

        /**
         * Runs under codeLock, mirroring VideoThread.completed(). The later of the two threads
         * sees the other's end flag already true and calls stopCode.
         */
        void completed() {
            synchronized (codeLock) {
                if (videoEnd) {
                    stopCode();
                }
                audioEnd = true;
                if (null != onCodeDecoderListener) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_AUDIO);
                }
            }
        }
    }

    private class VideoThread extends Thread {
        private long videoTime;

        @Override
        public void run() {
            try {
                videoEnd = false;
                mVideoExtractor = new MediaExtractor();
                if (null != onCodeDecoderListener) {
                    // Reported before the data source is opened, with a null format.
                    onCodeDecoderListener.onDecoderStart(CODE_FLAG_VIDEO, null);
                }
                mVideoExtractor.setDataSource(videoPath);
                videoTime = System.currentTimeMillis();
                int trackCount = mVideoExtractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = mVideoExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Selects the first video track only.
                    if (mime.startsWith("video/")) {
                        mVideoExtractor.selectTrack(i);
                        break;
                    }
                }
                // Without a successful initVideoCodec this returns early; the finally block still
                // releases resources and reports completion.
                if (null == mVideoCodec) {
                    Log.d(TAG, "VideoThread run: null == mVideoCodec");
                    return;
                }
                Log.d(TAG, "run: mVideoExtractor.getCachedDuration() = " + mVideoExtractor.getCachedDuration());
                // Input buffers are fetched once and indexed by the slot numbers that
                // dequeueInputBuffer returns.
                ByteBuffer[] inputBuffers = mVideoCodec.getInputBuffers();
                mVideoCodec.getOutputBuffers();
                isVieoEOS = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long startMs = System.currentTimeMillis();
                while (!Thread.interrupted()) {
                    if (isRequestStop) {
                        Log.e(TAG, "VideoThread run: isRequestStop = " + isRequestStop);
                        break;
                    }
                    if (!isPlaying) {
                        continue;
                    }
                    // Until input is exhausted, each iteration sleeps 20 ms and then queues at
                    // most one sample, which limits input to roughly 50 samples per second.
                    if (!isVieoEOS) {
                        sleep(20);
                        isVieoEOS = putBufferToDecoder(mVideoExtractor, mVideoCodec, inputBuffers);
                    }
                    int outputBufferIndex = mVideoCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            ByteBuffer[] outputBuffers = mVideoCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat oformat = mVideoCodec.getOutputFormat();
                            Log.d(TAG, "VideoThread New format " + mVideoCodec.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "VideoThread dequeueOutputBuffer timed out!");
                            break;
                        default:
                            Log.d(TAG, "run: doOutput 1111111111111");
                            // render=true sends the frame to the Surface. The break for end of
                            // stream only leaves the switch; the check after it ends the loop.
                            mVideoCodec.releaseOutputBuffer(outputBufferIndex, true);
                            if (null != onCodeDecoderListener) {
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    break;
                                }
                                onCodeDecoderListener.onDecoderVideoFrame(CODE_FLAG_VIDEO, new CodeData(null, info.presentationTimeUs));
                            }
                            break;
                    }
                    // info keeps the flags of the last dequeued output buffer, so the loop exits
                    // once the decoder emits its end-of-stream buffer.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.v(TAG, "VideoThread buffer stream end");
                        break;//out of while
                    }
                }
                Log.d(TAG, "VideoThread end time run: " + ((System.currentTimeMillis() - videoTime) / 1000));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block releases and completes on every exit path, including
                // exceptions and the early return.
                releaseVideo();
                completed();
            }
        }

        void completed() {
            synchronized (codeLock) {
                if (audioEnd) {
                    stopCode();
                }
                videoEnd = true;
                if (null != onCodeDecoderListener) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_VIDEO);
                }
            }
        }
    }

    /**
     * Nulls each resource after releasing it, so a second call does nothing. A failing stop() is
     * only printed, so release() still runs.
     */
    private void releaseVideo() {
        if (null != mVideoCodec) {
            try {
                mVideoCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mVideoCodec.release();
            mVideoCodec = null;
        }
        if (null != mVideoExtractor) {
            mVideoExtractor.release();
            mVideoExtractor = null;
        }
        if (null != surface) {
            surface.release();
            surface = null;
        }
        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * @return 是否已读完数据, 为true表示没有数据了
     */
    private boolean putBufferToDecoder(MediaExtractor videoExtractor, MediaCodec videoCodec, ByteBuffer[] inputBuffers) {
        // Waits up to 10000 µs for a free input slot. If none is free it returns false, and the
        // caller retries on its next iteration. A negative read queues an empty buffer flagged
        // END_OF_STREAM and returns true. Otherwise the sample is queued with its extractor
        // timestamp and the extractor advances.
        boolean isVideoEOS = false;
        int inputBufferIndex = videoCodec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            int chunkSize = videoExtractor.readSampleData(inputBuffer, 0);
            if (chunkSize < 0) {
                videoCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                isVideoEOS = true;
            } else {
                videoCodec.queueInputBuffer(inputBufferIndex, 0, chunkSize, videoExtractor.getSampleTime(), 0);
                videoExtractor.advance();
            }
        }
        return isVideoEOS;
    }
}
