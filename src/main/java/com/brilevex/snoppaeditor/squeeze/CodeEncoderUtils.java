/*
 * Wraps an Android H.264 encoder that takes its frames through an input Surface and hands out the
 * encoded packets. initVideoCodec must run first: it reads rotation, size and bitrate from a
 * source MediaFormat, configures and starts the encoder, and creates the Surface that
 * getInputSurface returns. encoderVideo is then called repeatedly to drain encoder output. Each
 * packet is copied into a byte array and passed to the listener's onEncoderFrame, and the output
 * format goes to onEncoderTrackReady. At end of stream the codec is released and
 * onEncoderCompleted is called. The inherited isRequestStop flag is shared between both methods.
 */
package com.brilevex.snoppaeditor.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.atom2.filter.Rotation;

import java.nio.ByteBuffer;
import java.util.Vector;

public class CodeEncoderUtils extends Code {
    private static final String TAG = "CodeEncoderUtils";
    private static final String VIDEO_MIME = "video/avc";
    /**
     * These defaults stay in place when the source format has no width or height key, because that
     * exception is caught.
     */
    private int videoWidth =1920 , videoHeight =1080 ;
    /**
     * The encoder is always configured at this frame rate, whatever rate the source format
     * reports.
     */
    private static final int DEFAULT_FRAME = 25;

    private ByteBuffer[] videoInputBuffers;
    private ByteBuffer[] videoOutputBuffers;
    private MediaCodec videoMediaCodec;
    private Surface inputSurface;
    private MediaCodec.BufferInfo videoBufferInfo;
    private OnCodeEncoderListener onCodeEncoderListener;
    private Rotation mRotation;
    private MediaMuxerData videoMuxerData;

    //音频
    private MediaCodec audioMediaCodec;

    private Vector<CodeData> audioByteVector;
    private MediaMuxerData audioMuxerData;
    private ByteBuffer byteBuffer11;
    private byte[] resultByte;

    /**
     * The stop flag is cleared here so that a new instance always starts in the running state.
     */
    public CodeEncoderUtils(Context mContext, OnCodeEncoderListener onCodeEncoderListener) {
        this.mContext = mContext;
        this.onCodeEncoderListener = onCodeEncoderListener;
        isRequestStop = false;
        audioByteVector = new Vector<>();
    }

    /**
     * This is null until initVideoCodec succeeds, and it is reset to null if configuration fails.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Width and height are the encoded output size, already swapped for 90 and 270 degree sources.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * This is null for a rotation outside 0, 90, 180 and 270, and it stays unset when no rotation
     * could be read.
     */
    public Rotation getmRotation() {
        return mRotation;
    }


    public void initVideoCodec(String mime, MediaFormat videoFormat) {
        Integer rotation = null;
        try {
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                // Without a rotation key, the rotation is read from the file at the inherited
                // videoPath. If the metadata is missing, parseInt throws, the catch below logs it,
                // and rotation stays null.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(videoPath);
                    rotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    mmr.release();
                }
            }

            if (rotation != null){
                switch (rotation) {
                    case 90:
                        mRotation = Rotation.ROTATION_90;
                        break;
                    case 180:
                        mRotation = Rotation.ROTATION_180;
                        break;
                    case 270:
                        mRotation = Rotation.ROTATION_270;
                        break;
                    case 0:
                        mRotation = Rotation.NORMAL;
                        break;
                    default:
                        mRotation = null;
                        break;
                }
            }
        }catch (Exception e){
            Log.e(TAG,"get video rotation exception");
            e.printStackTrace();
        }


        initBiteRate(mime);
        int bitrate = 0;
        try {
            // A 1920x1080 source rotated 90 degrees is encoded as 1080 wide and 1920 high, so the
            // output is upright in portrait.
            if (rotation != null && (rotation == 90 || rotation == 270)) {
                videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            }

            // If the key is absent, bitrate stays 0, and the fallback calculation below is used
            // instead.
            bitrate = videoFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int frame = 0;
        try {
            frame = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initVideoCodec: e.getMessage() = " + e.getMessage());
        }

        int keyFrameInterval = -1;
        try {
            keyFrameInterval = videoFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The source's key-frame interval is only logged, and the encoder is always given 1
        // second. The same holds for frame and biteRateMode.
        if (keyFrameInterval == 1) {
        } else {
            keyFrameInterval = 1;

        }
        int biteRateMode = -1;
        try {
            biteRateMode = videoFormat.getInteger(MediaFormat.KEY_BITRATE_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // With max bitrate / pixels = 10 and quality setting 1: 10 - 1*2*1 = 8, halved to 4, so
        // 1920x1080 gives 8,294,400. With setting 0, 10 becomes 6 (times 3/5). The floor of 1
        // keeps the bitrate at least one bit per pixel.
        if (bitrate == 0) {
            int quantity = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality();

            double quality = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() / (videoWidth * videoHeight);
            quality = quality - quantity * 2 * (0.1f * quality);
            Log.d(TAG, "start: quality1111 = " + quality);
            if (quantity == 0) {
                quality *= 3;
                quality /= 5;
            } else {
                quality /= 2;
            }
            if (quality < 1) {
                quality = 1;
            }
            bitrate = (int) (videoWidth * videoHeight * quality);
        }

        try {
            videoMediaCodec = MediaCodec.createEncoderByType(mime);//创建MediaCodec
            Log.d(TAG, "initVideoCodec: height = " + videoHeight + " , width = "
                    + videoWidth + " , bitrate = " + bitrate + " , mime = "
                    + mime + " , degress = " + rotation
                    + " , keyFrameInterval = " + keyFrameInterval
                    + " , frame = " + frame + " , biteRateMode = " + biteRateMode);

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME, videoWidth, videoHeight);
            // Surface color format is required so that createInputSurface can be used and frames
            // arrive through the Surface instead of input buffers.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME);
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            videoMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface to be called after configure and before
            // start.
            inputSurface = videoMediaCodec.createInputSurface();
            videoBufferInfo = new MediaCodec.BufferInfo();
            videoMediaCodec.start();//启动MediaCodec ，等待传入数据
            videoInputBuffers = videoMediaCodec.getInputBuffers();
            // encoderVideo indexes this array by the buffer index returned from
            // dequeueOutputBuffer.
            videoOutputBuffers = videoMediaCodec.getOutputBuffers();
            Log.d(TAG, "initVideoCodec: video start ");
            isRequestStop = false;
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure both fields are nulled, so encoderVideo sees a null codec and
            // reports completion instead of encoding.
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (videoMediaCodec != null) {
                videoMediaCodec.release();
                videoMediaCodec = null;
            }
        }
    }

    /**
     * 视频编码
     */
    public void encoderVideo(boolean isEndOfStream, long startTime) {
        // Reads as many buffers as the rules below allow from the encoder's output queue, and
        // returns when one rule ends the loop. Every exception is caught and only printed, so
        // callers never see encoder errors.
        try {

            // Without a codec, the video side is reported as finished at once, so the caller does
            // not wait for output that will never come.
            if (videoMediaCodec == null) {
                isRequestStop = true;
                if (onCodeEncoderListener != null) {
                    onCodeEncoderListener.onEncoderCompleted(CODE_FLAG_VIDEO);
                    return;
                }
            } else if (isEndOfStream) {
                // The output still queued is drained below, up to the end-of-stream buffer.
                videoMediaCodec.signalEndOfInputStream();
            }

            // Each call delivers at most one encoded buffer, and at end of stream all of them. A
            // format change keeps looping, while try-again exits unless the stream is ending.
            for (; ; ) {
                // The timeout is 10,000 microseconds, so each wait lasts at most 10 ms.
                int videoOutputBufferIndex = videoMediaCodec.dequeueOutputBuffer(videoBufferInfo, 10000);
                // At end of stream, polling continues until the end-of-stream buffer appears.
                if (videoOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.w(TAG, "encoderVideo video encoder try agin later");
                    //暂无可用的输出缓冲区
                    if (!isEndOfStream) {
                        break;      //结束
                    }

                } else if (videoOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (onCodeEncoderListener != null) {
                        // The output format carries the codec-specific data, which is why config
                        // buffers are dropped further down.
                        onCodeEncoderListener.onEncoderTrackReady(CODE_FLAG_VIDEO, videoMediaCodec.getOutputFormat());
                    }
                } else if (videoOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Buffer indices refer to the new set, so the cached array must be refreshed
                    // before any further buffer is read.
                    videoOutputBuffers = videoMediaCodec.getOutputBuffers();
                    if (!isEndOfStream) {
                        break;
                    }
                } else {
                    // Once a stop is requested, buffers are handed back to the encoder without
                    // being delivered.
                    if (isRequestStop) {
                        videoMediaCodec.releaseOutputBuffer(videoOutputBufferIndex, false);
                        break;
                    }

                    /**
                     * 丢掉编码器配置数据
                     */
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoBufferInfo.size = 0;
                    }
                    Log.d(TAG, "encoderVideo: doOutput 222222222222");

                    if (videoBufferInfo.size != 0) {
                        ByteBuffer outputBuffer = videoOutputBuffers[videoOutputBufferIndex];
                        // Position and limit frame exactly the valid bytes, so get() copies size
                        // bytes starting at offset.
                        outputBuffer.position(videoBufferInfo.offset);
                        outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                        byte resultByte[] = new byte[videoBufferInfo.size];
                        Log.d(TAG, "encoderVideo: resultByte.length = " + resultByte.length);

                        outputBuffer.get(resultByte);
                        // The encoder's time (the frame's source time) is kept, moved 34 ms later.
                        videoBufferInfo.presentationTimeUs += 34000;
                        // A fresh BufferInfo is used because videoBufferInfo is overwritten by the
                        // next dequeue while the receiver may still hold this packet.
                        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                        // resultByte starts at the packet's first byte, so its offset is 0.
                        videoInfo.set(0, videoBufferInfo.size, videoBufferInfo.presentationTimeUs, videoBufferInfo.flags);
                        videoMuxerData = new MediaMuxerData(videoInfo, CODE_FLAG_VIDEO, resultByte);
                        if (onCodeEncoderListener != null) {
                            onCodeEncoderListener.onEncoderFrame(CODE_FLAG_VIDEO, videoMuxerData);
                        }
                        // Position and limit are reset before the buffer goes back to the encoder.
                        outputBuffer.clear();
                    }

                    // Every dequeued buffer must be released, otherwise the encoder runs out of
                    // output buffers and stalls.
                    videoMediaCodec.releaseOutputBuffer(videoOutputBufferIndex, false);
                    // The end-of-stream flag can also come on a buffer whose size is zero, so the
                    // check comes after the release and not inside the size branch.
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w(TAG, "video encoder end");
                        isRequestStop = true;
                        releaseVideoCodec();
                        if (onCodeEncoderListener != null) {
                            onCodeEncoderListener.onEncoderCompleted(CODE_FLAG_VIDEO);
                        }
                        break;
                    } else if (!isEndOfStream) {
                        break;      //结束
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放视频编码器
     */
    private void releaseVideoCodec() {
        // stop comes before release. Setting the field to null makes later encoderVideo calls
        // report completion instead of touching the released codec.
        if (videoMediaCodec != null) {
            videoMediaCodec.stop();
            videoMediaCodec.release();
            videoMediaCodec = null;
        }
    }

}
