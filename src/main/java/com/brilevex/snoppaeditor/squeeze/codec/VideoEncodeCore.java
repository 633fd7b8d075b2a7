/*
 * Wraps a MediaCodec video encoder that takes frames from its own input Surface and passes each
 * encoded packet to the encode listener inherited from EncodeCore. The constructor first finds an
 * encoder for the requested MIME type to learn its bitrate range and clamps the requested bitrate
 * into it. It then builds the format and configures the codec, creates the surface and starts the
 * codec, in that order. Callers draw onto getInputSurface and call encodeOutputFrame repeatedly
 * with their own timestamps, passing endOfStream once at the end to flush. The first output format
 * change adds track 0 and starts the muxer through the listener; stopEncoder and release shut the
 * codec down afterwards.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.brilevex.common.model.atom.AtomAcount;

import java.nio.ByteBuffer;

public class VideoEncodeCore extends EncodeCore {


    private static final String VIDEO_MIME = "video/avc";

    public int mWidth;
    public int mHeight;
    /**
     * Bitrate in bits per second for KEY_BIT_RATE; the constructor clamps a requested value into
     * the encoder's reported range, or takes the top of the range when none is given.
     */
    private int biteRate;// （控制视频质量）
    private int mFrameRate = 30; // 帧频率
    /**
     * Used as KEY_I_FRAME_INTERVAL, which MediaFormat reads in seconds, so the default 1 asks for
     * one key frame per second.
     */
    private int keyFrameInterval = 1; // 关键帧的间隔时间
    /**
     * Bounds of the scanned encoder's bitrate range, filled by initBiteRate; they stay 0 when no
     * encoder or range is found.
     */
    private int minVideoBitRate;
    private int maxVideoBitRate;

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Indexed by the index dequeueOutputBuffer returns, and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED so old indexes do not point into a stale array.
     */
    private ByteBuffer[] outputBufs;

    public boolean isVideoTrackReady;
    public boolean isMuxerReady;
    /**
     * Presentation time of the last packet written; the base for spacing packets drained after end
     * of stream.
     */
    private long videoSmapleTimestampUs;


    public VideoEncodeCore(String videoMime, int mWidth, int mHeight, Integer frameRate, Integer intervalIFrame, Integer bitRate)throws Exception {
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        if (frameRate != null) {
            this.mFrameRate = frameRate;
        }

        if (intervalIFrame != null) {
            this.keyFrameInterval = intervalIFrame;
        }

        // Must run before the clamp below, which reads the bounds; with a range of 64000 to
        // 40000000, a request of 50000000 becomes 40000000 and a request of 1000 becomes 64000.
        initBiteRate(videoMime);
        if (bitRate != null) {
            if (bitRate < minVideoBitRate) {
                this.biteRate = minVideoBitRate;
            } else if (bitRate > maxVideoBitRate) {
                this.biteRate = maxVideoBitRate;
            } else {
                this.biteRate = bitRate;
            }
        } else {
            this.biteRate = maxVideoBitRate;
        }

        //获取配置参数
        MediaFormat format = createVideoFormat(videoMime);

        encoder = MediaCodec.createEncoderByType(videoMime);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        //设置视频编码的surface
        inputSurface = encoder.createInputSurface();

        bufferInfo = new MediaCodec.BufferInfo();

        // Started only after createInputSurface, since MediaCodec allows the input surface to be
        // created only between configure and start.
        encoder.start();
        outputBufs = encoder.getOutputBuffers();//获取编码输出

        isVideoTrackReady = false;
        isMuxerReady = false;

        videoSmapleTimestampUs = 0;


    }

    /**
     * Reads size, bitrate, frame rate and key-frame interval from the fields, so it must run after
     * the constructor has set them; COLOR_FormatSurface makes the codec take its input from the
     * surface rather than byte buffers.
     */
    public MediaFormat createVideoFormat(String videoMime) {

        MediaFormat format = MediaFormat.createVideoFormat(videoMime, mWidth, mHeight);
        Log.d("EncodeCore", "createVideoFormat: " + biteRate + " , " + mFrameRate + " , " + keyFrameInterval + " , " + mWidth + " , " + mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, biteRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // The raw key "bitrate-mode" is the string MediaFormat.KEY_BITRATE_MODE holds; its value
        // comes from the shared AtomAcount instance's camera2 parameters.
        format.setInteger("bitrate-mode", AtomAcount.getInstance().userInfo.camera2Parameters.getBitrateMode());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        return format;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }


    /**
     * Walks the codec list in order and keeps the first encoder whose supported types contain
     * videoMime exactly, skipping decoders; an early return leaves both bounds unchanged.
     */
    private void initBiteRate(String videoMime) {
        //遍历找到可以满足文件类型的编码器
        int numCodecs = MediaCodecList.getCodecCount();
        int i = 0;
        MediaCodecInfo codecInfo = null;
        while (i < numCodecs && codecInfo == null) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                i++;
                continue;
            }

            boolean found = false;
            //判断array中声明的类型，是否与目标类型相同
            for (String type : info.getSupportedTypes()) {
                if (!found) {
                    if (type.equals(videoMime)) {
                        System.out.println("found");
                        found = true;
                    }
                }
            }

            if (found) {
                codecInfo = info;
            }
            i++;
        }

        if (codecInfo == null) {
            return;
        }

        Range<Integer> bitrateRange = codecInfo.getCapabilitiesForType(videoMime).getVideoCapabilities().getBitrateRange();
        if (bitrateRange == null) {
            return;
        }
        Log.d("EncodeCore", "getSupportColorFormat: range : " + bitrateRange.toString());
        minVideoBitRate = bitrateRange.getLower();
        maxVideoBitRate = bitrateRange.getUpper();

    }


    /**
     * Drains at most one encoded buffer per call. Without end of stream it waits up to 10 ms
     * (10000 us) and returns if nothing is ready. At end of stream it keeps polling past empty
     * results and drains until the end-of-stream buffer arrives.
     */
    public void encodeOutputFrame(long timestampUs, boolean endOfStream) throws Exception {

        // Signalled before draining so the encoder flushes its remaining frames and finally emits
        // a buffer with BUFFER_FLAG_END_OF_STREAM, which ends the loop below.
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        while (true) {

            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {// 如果没有响应的，不等待
                Log.i("EncodeCore", "on video encode try agin later");
                // At end of stream a timeout only retries, so the call blocks until the
                // end-of-stream buffer arrives.
                if (!endOfStream) {
                    return;
                }

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {// 如果编码输出格式发生变化
                Log.i("EncodeCore", "on video encode format change");
                if (isVideoTrackReady) {
                    throw new IllegalStateException("video output format change twice");
                }

                MediaFormat newFormat = encoder.getOutputFormat();//获取输出格式
                isVideoTrackReady = true;
                encodeListner.onAddTrack(newFormat, 0);
                encodeListner.onStartMuxer(0);

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {// 如果数据编码发生变化，在对应的方式上是获取需要编码的数据
                Log.i("EncodeCore", "on video encode buffer change");
                outputBufs = encoder.getOutputBuffers();//获取输出编码
            } else if (encoderStatus < 0) {
                //出错了
                Log.w("EncodeCore", "unexpect output index:" + encoderStatus);
            } else {
                // Zeroing the size skips the copy, but the buffer is still released and its flags
                // are still checked for end of stream.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    //编码配置数据（sps和pps）不写入
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    //实际正常编码的数据
                    ByteBuffer buffer = outputBufs[encoderStatus];
                    Log.d("EncodeCore", "encodeOutputFrame: " + bufferInfo.size + " , " + buffer.limit());
                    // Position and limit frame the packet inside the codec buffer so get copies
                    // exactly size bytes from offset; offset 16 and size 4096 copy bytes 16
                    // through 4111.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] bufferData = new byte[bufferInfo.size];
                    buffer.get(bufferData);

                    // The caller's timestamp replaces the encoder's, so sample times follow the
                    // caller's clock. Frames drained after the end of stream come one frame
                    // interval after the previous one, so times stay in order.
                    if (endOfStream) {
                        // At 30 fps the step is 1000000 / 30 = 33333 us, so a last packet at
                        // 2000000 us is followed by 2033333; the max with 1 avoids dividing by
                        // zero when the frame rate is 0 or negative.
                        timestampUs = videoSmapleTimestampUs + 1000000L / Math.max(mFrameRate, 1);
                    }
                    videoSmapleTimestampUs = timestampUs;
                    bufferInfo.presentationTimeUs = timestampUs;
                    //更新数据
                    MediaCodec.BufferInfo dstInfo = new MediaCodec.BufferInfo();
                    // A fresh BufferInfo is needed because bufferInfo is reused by the next
                    // dequeueOutputBuffer. bufferData starts at the packet's first byte: offset 0.
                    dstInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    encodeListner.onWriteData(new MediaMuxerData(dstInfo, 0, bufferData));

                    // Resets position to 0 and limit to capacity before the buffer goes back to
                    // the codec.
                    buffer.clear();

                }

                // Released only after the copy, since the codec may overwrite the buffer once it
                // is returned; false because the output goes to the listener, not to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);// 释放输出缓冲区

                // With a listener set, it is notified once the end-of-stream buffer is reached.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (encodeListner != null) {
                        encodeListner.onVideoEncodeStop();
                    }
                    return;
                }
                if (!endOfStream) {
                    return;
                }
            }
        }
    }

    /**
     * Stops the codec but keeps the instance; release must still be called to free the codec and
     * the surface.
     */
    public void stopEncoder() {
        if (encoder != null) {
            encoder.stop();
        }
    }

    /**
     * Releases the codec before its input surface and nulls both, so a repeated call does nothing;
     * exceptions are logged, not rethrown.
     */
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
            Log.e("EncodeCore", "release video encoder exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

}
