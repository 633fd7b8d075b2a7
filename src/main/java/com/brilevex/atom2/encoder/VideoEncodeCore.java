package com.brilevex.atom2.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface. Each drain hands the encoded frames to the muxer
 * listener as track 0; frames that come out while paused are dropped.
 */
public class VideoEncodeCore extends EncodeCore {
    private static final String TAG = "VideoEncodeCore";
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int TIMEOUT_USEC = 10000;

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean isVideoTrackReady;
    private boolean isStopped;
    // microseconds per frame and the running timestamp of the written frames
    private long sampleTimeUs;
    private long videoTimeStamp;

    public VideoEncodeCore(int width, int height, int frameRate, int frameInterval, int bitRate) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        Log.d(TAG, "VideoEncodeCore: " + format);
        encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created between configure and start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        bufferInfo = new MediaCodec.BufferInfo();
        setSampleTimeUs(frameRate);
        videoTimeStamp = 0;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setSampleTimeUs(int fps) {
        if (fps <= 0) return;
        sampleTimeUs = 1000000L / fps;
    }

    /**
     * Writes out what the encoder has ready. At end of stream it signals the end of input, waits
     * for the last frame and reports the stop with the video's length.
     */
    public void encodeOutputFrame(boolean endOfStream) throws Exception {
        if (encoder == null || isStopped) {
            return;
        }
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (isVideoTrackReady) {
                    throw new IllegalStateException("video output format changed twice");
                }
                isVideoTrackReady = true;
                MediaFormat newFormat = encoder.getOutputFormat();
                if (muxerListner != null) {
                    muxerListner.onAddTrack(newFormat, 0);
                    muxerListner.onStartMuxer(0);
                }
            } else if (index >= 0) {
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the config data went to the muxer with the format
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && buffer != null && !mRequestPause) {
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    buffer.get(data);
                    videoTimeStamp += sampleTimeUs;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, bufferInfo.size, videoTimeStamp, bufferInfo.flags);
                    if (muxerListner != null) {
                        muxerListner.onWriteData(new MediaMuxerData(info, 0, data));
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isStopped = true;
                    if (muxerListner != null) {
                        muxerListner.onVideoEncodeStop(videoTimeStamp);
                    }
                    break;
                }
            }
        }
    }

    public void stopRecord() {
        try {
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop video encoder exception:" + e.getMessage());
        }
    }

    public void release() {
        try {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "release video encoder exception:" + e.getMessage());
        }
    }
}
