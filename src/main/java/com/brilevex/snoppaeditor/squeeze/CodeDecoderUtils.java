/*
 * Plays a media file on two threads: the video track is decoded onto an offscreen SurfaceTexture,
 * and the audio track's samples are handed to the listener as read from the extractor, without
 * decoding. The caller sets the path, calls initVideoCodec with the video format, then calls
 * startCode. VideoThread feeds extractor samples into the codec, renders each output frame and
 * reports its presentation time. AudioThread copies each sample into a MediaMuxerData, and the
 * listener's return value throttles or stops it. Both loops obey isPlaying and isRequestStop, and
 * whichever thread finishes second calls stopCode inside codeLock.
 */
package com.brilevex.snoppaeditor.squeeze;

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

    private VideoThread mVideoThread;
    private AudioThread mAudioThread;

    private MediaExtractor mVideoExtractor;

    private MediaCodec mVideoCodec;
    private SurfaceTexture surfaceTexture;

    private Surface surface;


    private OnCodeDecoderListener onCodeDecoderListener;

    public CodeDecoderUtils( Context context,  OnCodeDecoderListener listener) {

        this.mContext = context;
        this.onCodeDecoderListener = listener;

        // Starting with both end flags true lets the first startCode pass its checks.
        this.videoEnd = true;
        this.audioEnd = true;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * Releases any previous surface and texture, then builds a decoder rendering into a new
     * SurfaceTexture on a texture from OpenGLUtils. It must run before startCode, because
     * VideoThread returns at once when mVideoCodec is null. Exceptions are only printed.
     */
    public void initVideoCodec(String mime, MediaFormat mMediaFormat) {
        try {
            if (surface != null) {
                surface.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            mVideoCodec = MediaCodec.createDecoderByType(mime);
            int textureObjectId = OpenGLUtils.createTextureObj();
            surfaceTexture = new SurfaceTexture(textureObjectId);
            surface = new Surface(surfaceTexture);
            mVideoCodec.configure(mMediaFormat, surface, null, 0);

            mVideoCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws if either thread from an earlier run has not yet set its end flag. Otherwise it
     * clears the stop request, sets playing, and launches both threads.
     */
    public void startCode() throws IllegalStateException, IOException {

        if (!videoEnd) {
            throw new IllegalStateException("video thread is start!");
        }
        if (!audioEnd) {
            throw new IllegalStateException("audio thread is start!");
        }

        this.isRequestStop = false;
        this.isPlaying = true;
        this.videoEnd = false;
        this.audioEnd = false;
        mVideoThread = new VideoThread();
        mVideoThread.start();

        mAudioThread = new AudioThread();
        mAudioThread.start();
    }

    /**
     * Only clears isPlaying; both loops keep cycling without reading or decoding until resumeCode
     * sets it again.
     */
    public void pauseCode() {
        this.isPlaying = false;
    }

    public void resumeCode() {
        this.isPlaying = true;
    }

    /**
     * Does not wait for the threads; they see isRequestStop, leave their loops and release their
     * own resources. videoPath is cleared, so setVideoPath is needed before another start.
     */
    public void stopCode() {


        this.videoPath = null;
        this.isRequestStop = true;
        this.isPlaying = false;
        this.isVieoEOS = true;
        this.isAudioEOS = true;
    }

    public void setOutputSurface(Surface outputSurface) {
        // On releases before API 23 this does nothing, and frames keep going to the internal
        // SurfaceTexture.
        if (mVideoCodec != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mVideoCodec.setOutputSurface(outputSurface);
        }
    }

    private class VideoThread extends Thread {

        private long videoTime;

        @Override
        public void run() {
            try {
                videoEnd = false;
                mVideoExtractor = new MediaExtractor();

                if (onCodeDecoderListener != null) {
                    // The video start callback gets a null format, while the audio thread passes
                    // the real track format.
                    onCodeDecoderListener.onDecoderStart(CODE_FLAG_VIDEO, null);
                }

                mVideoExtractor.setDataSource(videoPath);
                videoTime = System.currentTimeMillis();
                // Selects the first track whose MIME type starts with "video/".
                for (int i = 0; i < mVideoExtractor.getTrackCount(); i++) {
                    MediaFormat format = mVideoExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        mVideoExtractor.selectTrack(i);
                        break;
                    }
                }
                // A return here still runs the finally block, so the extractor is released and
                // completed() is called.
                if (null == mVideoCodec) {
                    Log.d(TAG, "VideoThread run: null == mVideoCodec");
                    return;
                }
                long cachedDuration = mVideoExtractor.getCachedDuration();
                Log.d(TAG, "run: mVideoExtractor.getCachedDuration() = " + cachedDuration);


                // The legacy buffer-array API: indices from dequeueInputBuffer index into this
                // array inside putBufferToDecoder.
                ByteBuffer[] inputBuffers = mVideoCodec.getInputBuffers();
                mVideoCodec.getOutputBuffers();

                isVieoEOS = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                long startMs = System.currentTimeMillis();

                while (!Thread.interrupted()) {
                    if (isRequestStop) {
                        if (SHOW_LOG) {
                            Log.e(TAG, "VideoThread run: isRequestStop = " + isRequestStop);
                        }
                        break;
                    }

                    if (!isPlaying) {
                        continue;
                    }

                    // Once the extractor reports its end, no more input is queued, but output is
                    // still drained until a buffer carries the end-of-stream flag.
                    if (!isVieoEOS) {
                        // Queuing at most one sample per 20 ms caps input at about 50 samples per
                        // second, and each pass also waits up to 10 ms for output.
                        Thread.sleep(20);
                        isVieoEOS = putBufferToDecoder(mVideoExtractor, mVideoCodec, inputBuffers);
                    }

                    int outIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            mVideoCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat newFormat = mVideoCodec.getOutputFormat();
                            if (SHOW_LOG) {
                                Log.d(TAG, "VideoThread New format " + newFormat);
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:

                            if (SHOW_LOG) {
                                Log.d(TAG, "VideoThread dequeueOutputBuffer timed out!");
                            }
                            break;
                        default:
                            if (SHOW_LOG) {
                                Log.d(TAG, "run: doOutput 1111111111111");
                            }
                            // Rendering with true sends the frame to the configured surface, so
                            // the listener receives only the time with null data. The
                            // end-of-stream buffer is released but not reported.
                            mVideoCodec.releaseOutputBuffer(outIndex, true);
                            // 数据
                            if (onCodeDecoderListener != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                onCodeDecoderListener.onDecoderVideoFrame(CODE_FLAG_VIDEO,
                                        new CodeData(null, bufferInfo.presentationTimeUs));
                            }
                            break;
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (SHOW_LOG)
                            Log.v(TAG, "VideoThread buffer stream end");
                        break;
                    }
                }
                if (SHOW_LOG)
                    Log.d(TAG, "VideoThread end time run: " + (System.currentTimeMillis() - videoTime) / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the codec, extractor, surface and texture and nulls them, so
                // initVideoCodec must be called again before the next startCode.
                if (mVideoCodec != null) {
                    try {
                        mVideoCodec.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mVideoCodec.release();
                    mVideoCodec = null;
                }
                if (mVideoExtractor != null) {
                    mVideoExtractor.release();
                    mVideoExtractor = null;
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                completed();
            }
        }

        void completed() {
            // If audio has already finished, this thread is last and stops the job; the completion
            // callback runs while codeLock is held.
            synchronized (codeLock) {
                if (audioEnd) {
                    stopCode();
                }

                videoEnd = true;
                if (onCodeDecoderListener != null) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_VIDEO);
                }
            }

        }

    }

    /**
     * 将数据放入解码器
     *
     * @param extractor
     * @param decoder
     */
    private boolean putBufferToDecoder(MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] inputBuffers) {
        // Returns true only after readSampleData reports no more data and an empty end-of-stream
        // buffer is queued. It returns false when a sample is queued or when no input buffer frees
        // up within 10 ms.
        boolean isMediaExtractorEOS = false;
        //获取用来存放目标帧的索引value
        int inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            //将要解码的数据读取到inputBuffer中
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            // readSampleData returns -1 once the selected track has no samples left.
            if (sampleSize < 0) {
                //小于0代表所有数据已读取完成
                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                isMediaExtractorEOS = true;
            } else {
                //通知MediaDecode解码刚刚传入的数据
                decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                //继续下一取样
                extractor.advance();
            }
        }
        return isMediaExtractorEOS;
    }


    private class AudioThread extends Thread {
        private int audioInputBufferSize;

        private AudioTrack audioTrack;

        private MediaFormat mMediaFormat;
        private int maxInputSize;

        private CodeData codeData;

        public AudioThread() {

        }


        @Override
        public void run() {
            // The extractor is created before the path check, so the early return below releases
            // it.
            audioEnd = false;
            maxInputSize = 0;
            MediaExtractor mMediaExtractor = new MediaExtractor();
            try {
                // With no path the thread finishes at once and still calls completed(), so the
                // job's end bookkeeping runs.
                if (null == videoPath || videoPath.isEmpty()) {
                    mMediaExtractor.release();
                    completed();
                    return;
                }
                mMediaExtractor.setDataSource(videoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Selects the first track whose MIME type starts with "audio/".
            for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mMediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    mMediaFormat = format;
                    mMediaExtractor.selectTrack(i);

                    int frequencyInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    // Any channel count other than 1 is treated as stereo.
                    int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    int minBufferSize = AudioTrack.getMinBufferSize(frequencyInHz, channelConfig, audioFormat);
                    // This 4 times minimum default is kept only when the format lacks
                    // KEY_MAX_INPUT_SIZE, because getInteger then throws and the catch leaves it.
                    maxInputSize = 4 * minBufferSize;
                    try {
                        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If getMinBufferSize returned 0 or an error code, maxInputSize is used
                    // instead. Example: minBufferSize 3529 in stereo gives 14116, and dividing and
                    // multiplying by 4 rounds it to 14112.
                    audioInputBufferSize = minBufferSize <= 0 ? maxInputSize : 4 * minBufferSize;

                    // round down to a whole number of 16-bit frames
                    audioInputBufferSize = audioInputBufferSize / (2 * channelCount) * (2 * channelCount);
                    if (SHOW_LOG) {
                        Log.d(TAG, "AudioThread_run: minBufferSize = " + minBufferSize
                                + " , maxInputSize = " + maxInputSize
                                + " , audioInputBufferSize = " + audioInputBufferSize
                                + " , mime = " + mime);
                    }

                    break;
                }
            }
            // Without an audio track the thread ends here, and onDecoderStart is never sent for
            // audio.
            if (null == mMediaFormat) {
                Log.e(TAG, "AudioThread run: mMediaFormat == null");
                mMediaExtractor.release();
                completed();
                return;
            }
            if (onCodeDecoderListener != null) {
                onCodeDecoderListener.onDecoderStart(CODE_FLAG_AUDIO, mMediaFormat);
            }


            if (0 == maxInputSize) {
                // Falls back to 5120 bytes when neither the format nor AudioTrack gave a size.
                maxInputSize = 1024 * 5;
            }
            // One buffer is reused for every sample; each read overwrites it from offset 0.
            ByteBuffer inputBuffer = ByteBuffer.allocate(maxInputSize);
            while (true && !Thread.interrupted()) {
                if (isRequestStop) {
                    if (SHOW_LOG) {
                        Log.e(TAG, "AudioThread run: isRequestStop = " + isRequestStop);
                    }
                    break;
                }
                if (!isPlaying) {
                    continue;
                }

                //检查是否还有可用数据
                try {
                    int chunkPCMDataSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                    // A size of 0 or -1 ends the loop, which covers the end of the track.
                    if (chunkPCMDataSize > 0) {

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        bufferInfo.set(0, chunkPCMDataSize, mMediaExtractor.getSampleTime(), 0);
                        // Rewinds to offset 0, where readSampleData wrote the sample, so get
                        // copies exactly chunkPCMDataSize bytes.
                        inputBuffer.position(0);
                        // A fresh array per sample lets the listener keep the data after
                        // inputBuffer is overwritten.
                        byte[] audioData = new byte[chunkPCMDataSize];
                        inputBuffer.get(audioData);


                        MediaMuxerData data = new MediaMuxerData(bufferInfo, CODE_FLAG_AUDIO, audioData);
                        if (onCodeDecoderListener != null) {
                            int onDecoderAudioFrame = onCodeDecoderListener.onDecoderAudioFrame(data);
                            // -1 ends reading. Values above 1000 pause 30 ms before advancing; for
                            // example, 1500 delays the next sample and 1000 does not.
                            if (onDecoderAudioFrame == -1) {
                                break;
                            } else if (onDecoderAudioFrame > 1000) {
                                Thread.sleep(30);
                            }
                        }
                        //读取下一帧数据
                        mMediaExtractor.advance();

                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "AudioThread run: e.getMessage() = " + e.getMessage());
                    // Any failure ends the loop, but the extractor is still released and
                    // completed() still runs.
                    break;
                }

            }
            mMediaExtractor.release();

            completed();
        }

        void completed() {
            // Mirrors the video thread's completed(): if video has already ended, this thread is
            // last and calls stopCode, then marks audio ended and notifies the listener while
            // holding codeLock.
            synchronized (codeLock) {
                if (videoEnd) {
                    stopCode();
                }
                audioEnd = true;
                if (onCodeDecoderListener != null) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_AUDIO);
                }
            }

        }


    }
}
