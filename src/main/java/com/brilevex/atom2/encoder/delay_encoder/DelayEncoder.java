package com.brilevex.atom2.encoder.delay_encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The time-lapse video's H.264 encoder and MP4 muxer. Frames are drawn into its input surface;
 * each drain writes what came out and tells the listener whether a frame was written.
 */
public class DelayEncoder {
    private static final String TAG = "DelayEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int TIMEOUT_USEC = 10000;

    private final MediaCodec encoder;
    private final Surface inputSurface;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final OnEncoderFrameListener listener;
    private int trackIndex = -1;
    private boolean muxerStarted;

    public DelayEncoder(int width, int height, int frameRate, int frameInterval, int bitRate, File outputFile,
                        OnEncoderFrameListener listener) throws IOException {
        this.listener = listener;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Writes what the encoder has ready; at end of stream, everything up to its end.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        boolean written = false;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && muxerStarted && data != null) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                    written = true;
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        if (!endOfStream && listener != null) {
            if (written) {
                listener.onFrameSucceed();
            } else {
                listener.onFrameFailed();
            }
        }
    }

    public void release() {
        try {
            encoder.stop();
            encoder.release();
        } catch (Exception e) {
            Log.e(TAG, "release encoder: " + e.getMessage());
        }
        try {
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "release muxer: " + e.getMessage());
        }
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public interface OnEncoderFrameListener {
        void onFrameSucceed();

        void onFrameFailed();

        void onCompleted();
    }
}
