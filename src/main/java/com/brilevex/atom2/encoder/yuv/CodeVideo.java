/*
 * Wraps an Android MediaCodec H.264 encoder and hands each encoded packet to an
 * OnCodeVideoListener as MediaMuxData. prepare() must run first: it aligns the size, reads the
 * device's bit-rate range, then configures and starts the codec. On API 26 and later frames come
 * in through the input Surface, and codeVideoFrame() drains the output; on older levels encode()
 * queues YUV byte arrays and drains in the same call. Both drain paths, and stopEncode(), hold
 * videoLock. They share the synthetic timestamp, the pause and stop flags and the cached output
 * buffers.
 */
package com.brilevex.atom2.encoder.yuv;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;

public class CodeVideo extends CodeBase {

    private static final String TAG = "CodeVideo";
    private static final String VIDEO_H264 = "video/avc";
    private static final String VIDEO_H265 = "video/hevc";

    private static final long FRAME_TIME = 1000 * 1000 * 1000;
    /**
     * Used to align both width and height down, not only height; for example 1080 becomes 1072 (67
     * × 16) and the leftover rows are dropped.
     */
    private static final int HEIGHT_COEFFICIENT = 16;

    // 视频宽度
    private int mWidth = 0;
    // 视频高度
    private int mHeight = 0;
    // 帧率
    private int mFrameRate = 30;
    // 关键帧间隔时间
    private int keyFrameInterval = 0;
    /**
     * Bit rate as requested in MediaInfo; initBiteRate(int) clamps it into the encoder's range
     * only when the format is built.
     */
    private int biteRate;
    // 编码器
    private MediaCodec videoCodec;
    // 视频编码方式
    private String encorderFormat = VIDEO_H264;
    /**
     * Set once the codec reports its output format; a second format change in either drain loop
     * throws.
     */
    private boolean isVideoTrackReady;
    private int trackIndex;
    private Surface inputSurface;
    /**
     * 是否请求停止
     */
    private boolean mRequestStop;
    // 是否暂停
    private boolean mRequestPause;

    // 缓存数据流信息
    private ByteBuffer[] outputBufs;
    /**
     * Filled by each dequeueOutputBuffer in codeVideoFrame(); encode() uses its own local
     * BufferInfo instead.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer byteBuffer;
    /**
     * Wall-clock microseconds taken just before start(); the elapsed time derived from it is
     * overwritten by the synthetic timestamp before any packet is emitted.
     */
    private long presentTimeUs;
    // 每帧时长 (微秒)
    private long sampleTimeUs;
    /**
     * Synthetic output timestamp, starting at 0 and advanced only for packets that are emitted;
     * its final value is passed to onVideoEncodeStop.
     */
    private long videoSmapleTimestampUs;
    private boolean spsPpsSetted;
    private final Object videoLock = new Object();
    private OnCodeVideoListener onCodeVideoListener;

    /**
     * Chosen once in the constructor and read by prepare() and createVideoFormat() to pick Surface
     * input or byte-buffer input.
     */
    private boolean isCodeFromSurface;
    /**
     * Null until initBiteRate(String) finds a matching encoder; a null bound is not applied when
     * clamping.
     */
    private Integer minVideoBitRate;
    private Integer maxVideoBitRate;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public CodeVideo() {
        // API 26 (O) and later encode from a Surface; older levels take YUV420 flexible byte
        // arrays through encode().
        isCodeFromSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public void prepare(MediaInfo info, OnCodeVideoListener onCodeVideoListener) throws Exception {
        this.onCodeVideoListener = onCodeVideoListener;
        if (info == null) {
            throw new NullPointerException("mediaInfo = null");
        }

        mWidth = info.width;
        mHeight = info.height;
        spsPpsSetted = true;
        // 宽高向下对齐到16的倍数
        mWidth = mWidth / HEIGHT_COEFFICIENT;
        mWidth *= HEIGHT_COEFFICIENT;
        mHeight = mHeight / HEIGHT_COEFFICIENT;
        mHeight *= HEIGHT_COEFFICIENT;

        // 帧率
        mFrameRate = info.frameRate;
        // 关键帧间隔
        keyFrameInterval = info.frameInterval;
        biteRate = info.bitRate;
        Log.d(TAG, "prepare: mWidth = " + mWidth
                + " , mHeight = " + mHeight
                + " , mFrameRate = " + mFrameRate
                + " , keyFrameInterval = " + keyFrameInterval
                + " , biteRate = " + biteRate
        );
        // H.264 is always used, whatever the MediaInfo holds; the bit-rate range lookup and the
        // codec creation both use this MIME type.
        encorderFormat = VIDEO_H264;
        // Must run before createVideoFormat() so that the min/max bounds exist when the bit rate
        // is clamped.
        initBiteRate(encorderFormat);
        // Sets the per-packet step of the synthetic timestamp, for example 33333 µs at 30 fps.
        setSampleTimeUs(mFrameRate);
        try {
            MediaFormat mediaFormat = createVideoFormat();
            videoCodec = MediaCodec.createEncoderByType(encorderFormat);
            videoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // MediaCodec requires the input Surface to be created after configure() and before
            // start().
            if (isCodeFromSurface) {
                inputSurface = videoCodec.createInputSurface();
            }

            bufferInfo = new MediaCodec.BufferInfo();
            presentTimeUs = System.nanoTime() / 1000;
            spsPpsSetted = false;
            videoCodec.start();
            // Cached array that both drain loops index by output buffer index; it is refreshed
            // when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
            outputBufs = videoCodec.getOutputBuffers();
            isVideoTrackReady = false;
            trackIndex = -1;
            videoSmapleTimestampUs = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly set-up codec is reset and released before the exception is rethrown to the
            // caller.
            if (videoCodec != null) {
                videoCodec.reset();
                videoCodec.release();
            }
            throw e;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setSampleTimeUs(int fps) {
        if (fps == 0) return;
        // Integer division truncates, so 24 fps gives 41666 µs; fps 0 returns early and keeps the
        // previous value.
        this.sampleTimeUs = 1000000 / fps;
    }

    public void pause() {
        // While paused, both drain loops still dequeue and release packets but drop their data,
        // and the timestamp does not advance.
        mRequestPause = true;
    }

    public void resume() {
        mRequestPause = false;
    }

    public void stop() {
        // Stops the codec without freeing it; release() does that, and it also clears the field so
        // the drain loops see null.
        if (videoCodec != null) {
            videoCodec.stop();
        }
    }

    public void release() {
        try {
            if (videoCodec != null) {
                videoCodec.release();
                videoCodec = null;
            }
            inputSurface = null;
        } catch (Exception e) {
            Log.e(TAG, "release video encoder exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Holding videoLock means no drain loop runs during teardown; a failing stop() is logged so
     * that release() and the listener call still happen.
     */
    public void stopEncode() {
        synchronized (videoLock) {
            mRequestStop = true;
            try {
                stop();
            } catch (Exception e) {
                Log.e(TAG, "stop video encoder exception:" + e.getMessage());
            }
            release();
            if (onCodeVideoListener != null) {
                onCodeVideoListener.onVideoEncodeStop(videoSmapleTimestampUs);
            }
        }
    }

    /**
     * Byte-array path: one input frame per call, then every ready output is drained; each dequeue
     * waits up to 10 ms.
     */
    public void encode(byte[] data, int count) {
        synchronized (videoLock) {
            // Waits up to 10000 µs for a free input buffer.
            int inputIndex = videoCodec.dequeueInputBuffer(10000);
            ByteBuffer buffer = videoCodec.getInputBuffer(inputIndex);
            if (buffer != null) {
                buffer.clear();
                buffer.put(data);
                // The input timestamp is wall-clock time; output packets get the synthetic
                // timestamp instead.
                videoCodec.queueInputBuffer(inputIndex, 0, data.length, System.nanoTime() / 1000, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex;
                // Loops until -1: no output is ready yet; later output is picked up by a later call.
                while ((outputBufferIndex = videoCodec.dequeueOutputBuffer(bufferInfo, 10000)) != -1) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (isVideoTrackReady) {
                            throw new IllegalStateException("video output format change twice");
                        }
                        MediaFormat format = videoCodec.getOutputFormat();
                        spsPpsSetted = true;
                        isVideoTrackReady = true;
                        if (onCodeVideoListener != null) {
                            onCodeVideoListener.onVideoTrackReady(format, CODE_FLAG_VIDEO);
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBufs = videoCodec.getOutputBuffers();
                    } else if (outputBufferIndex < 0) {
                        Log.w(TAG, "unexpect output outputBufferIndex:" + outputBufferIndex);
                    } else {
                        // After a stop request, or for an index outside the cached array, the
                        // packet is released unread.
                        if (!mRequestStop && outputBufs != null && outputBufferIndex < outputBufs.length) {
                            byteBuffer = outputBufs[outputBufferIndex];
                            int mFlags = bufferInfo.flags;
                            // This elapsed value is replaced by videoSmapleTimestampUs before the
                            // packet is passed on.
                            bufferInfo.presentationTimeUs = System.nanoTime() / 1000 - presentTimeUs;
                            if (bufferInfo.size != 0) {
                                if (mRequestPause) {
                                    // 暂停
                                } else {
                                    byteBuffer.clear();
                                    byteBuffer.position(bufferInfo.offset);
                                    byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                    byte[] outData = new byte[bufferInfo.size];
                                    byteBuffer.get(outData);

                                    // 加入时间补帧的时间戳
                                    videoSmapleTimestampUs += sampleTimeUs;
                                    // Each emitted packet advances the time by (1 + count) frame
                                    // steps; at 30 fps with count 2 that is 33333 + 66666 = 99999
                                    // µs, which leaves room for the padding frames.
                                    videoSmapleTimestampUs += (count * sampleTimeUs);
                                    MediaCodec.BufferInfo newBufferInfo = new MediaCodec.BufferInfo();
                                    // 把原来的 buffer信息内容使用，把时间戳改采样频率的时间戳
                                    bufferInfo.presentationTimeUs = videoSmapleTimestampUs;
                                    // outData starts at the packet's first byte, so its offset is 0.
                                    newBufferInfo.set(0, bufferInfo.size,
                                            bufferInfo.presentationTimeUs, bufferInfo.flags);
                                    if (onCodeVideoListener != null) {
                                        MediaMuxData videoEncodeData = new MediaMuxData(CODE_FLAG_VIDEO, outData, newBufferInfo);
                                        onCodeVideoListener.onVideoFrame(videoEncodeData);
                                    }
                                    if (byteBuffer != null) {
                                        byteBuffer.clear();
                                    }
                                }
                            }
                            // Each dequeued output index is handed back to the codec whether or
                            // not its data was copied.
                            videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    }
                }
            } else {
                Log.e(TAG, "encode: inputBuffer == null");
            }
        }
    }

    /**
     * 编码视频数据
     *
     * @param endOfStream 是否编码结束
     * @param count       接下来视频提供需要补帧的总的次数
     * @throws Exception
     */
    public void codeVideoFrame(boolean endOfStream, int count) throws Exception {
        // Used with Surface input; count has the same meaning as in encode(), the number of
        // padding frames that follow.
        synchronized (videoLock) {
            // On end of stream the input is closed first; the remaining output is drained below
            // before the codec is stopped and released.
            if (endOfStream) {
                if (videoCodec != null) {
                    videoCodec.signalEndOfInputStream();
                }
            }
            // At end of stream a missing codec still leads to the stop and listener calls below.
            if (videoCodec == null && !endOfStream) {
                Log.e(TAG, "codeVideoFrame: videoCodec = null");
                return;
            }
            // 取出编码器输出的视频帧
            while (videoCodec != null) {
                int index = videoCodec.dequeueOutputBuffer(bufferInfo, 10000);
                // At end of stream, -1 keeps the loop polling until a packet flagged END_OF_STREAM
                // arrives; otherwise the loop ends and later output waits for the next call.
                if (index == -1) {
                    if (endOfStream) {

                    } else {
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isVideoTrackReady) {
                        throw new IllegalStateException("video output format change twice");
                    }
                    MediaFormat mediaFormat = videoCodec.getOutputFormat();
                    spsPpsSetted = true;
                    isVideoTrackReady = true;
                    if (onCodeVideoListener != null) {
                        onCodeVideoListener.onVideoTrackReady(mediaFormat, CODE_FLAG_VIDEO);
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBufs = videoCodec.getOutputBuffers();
                } else if (index < 0) {
                    Log.w(TAG, "unexpect output index:" + index);
                } else if (mRequestStop) {
                    videoCodec.releaseOutputBuffer(index, false);
                    break;
                } else {
                    // 获取第index位置的数据
                    byteBuffer = outputBufs[index];
                    int mFlags = bufferInfo.flags;
                    // 当前的时间戳 微秒单位
                    // 相对开始编码时间的差值
                    bufferInfo.presentationTimeUs = System.nanoTime() / 1000 - presentTimeUs;
                    if (bufferInfo.size != 0) {
                        if (mRequestPause) {
                            // 暂停
                        } else {
                            // 把缓冲区的读写模式切换为读的模式
                            // 由于编码后的数据在输入的时候已经把 标志位置移动到了末尾，所以切换为读模式的时候，要先设置偏移量
                            byteBuffer.clear();
                            byteBuffer.position(bufferInfo.offset);
                            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] outData = new byte[bufferInfo.size];
                            byteBuffer.get(outData);

                            // 加入时间补帧的时间戳
                            videoSmapleTimestampUs += sampleTimeUs;
                            videoSmapleTimestampUs += (count * sampleTimeUs);
                            MediaCodec.BufferInfo newBufferInfo = new MediaCodec.BufferInfo();
                            // 把原来的 buffer信息内容使用，把时间戳改采样频率的时间戳
                            bufferInfo.presentationTimeUs = videoSmapleTimestampUs;
                            // outData starts at the packet's first byte, so its offset is 0.
                            newBufferInfo.set(0, bufferInfo.size,
                                    bufferInfo.presentationTimeUs, bufferInfo.flags);
                            if (onCodeVideoListener != null) {
                                MediaMuxData videoEncodeData = new MediaMuxData(CODE_FLAG_VIDEO, outData, newBufferInfo);
                                onCodeVideoListener.onVideoFrame(videoEncodeData);
                            }
                            if (byteBuffer != null) {
                                byteBuffer.clear();
                            }
                        }
                    }
                    videoCodec.releaseOutputBuffer(index, false);
                    // The end-of-stream flag is still read from bufferInfo after the buffer is
                    // released, because only the timestamp was changed.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // Same teardown as stopEncode(), except that an exception from stop() here reaches the
            // caller and skips release() and the listener.
            if (endOfStream) {
                mRequestStop = true;
                stop();
                release();
                if (onCodeVideoListener != null) {
                    onCodeVideoListener.onVideoEncodeStop(videoSmapleTimestampUs);
                }
            }
        }
    }

    /**
     * 创建视频格式
     *
     * @return
     */
    private MediaFormat createVideoFormat() {
        // 主体设置
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(encorderFormat, mWidth, mHeight);
        // 颜色空间
        if (isCodeFromSurface) {
            // Surface input leaves the pixel layout to the codec; byte-buffer input uses flexible
            // YUV420.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
        // 编码码率
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, initBiteRate(biteRate));
        // 帧频 MediaFormat.KEY_FRAME_RATE
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // 码率模式
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        // 关键帧间隔
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        if (!isCodeFromSurface) {
            // The size of one YUV420 frame at 12 bits per pixel; 1280 × 720 gives 1382400 bytes.
            int maxSize = mWidth * mHeight * 3 / 2;
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        }
        return mediaFormat;
    }

    /**
     * Both bounds are tested against the original value; with a range of [64000, 20000000], 50000
     * becomes 64000 and 30000000 becomes 20000000.
     */
    private int initBiteRate(int biteRate) {
        int result = biteRate;
        if (maxVideoBitRate != null) {
            if (biteRate > maxVideoBitRate) {
                result = maxVideoBitRate;
            }
        }

        if (minVideoBitRate != null) {
            if (biteRate < minVideoBitRate) {
                result = minVideoBitRate;
            }
        }
        return result;
    }

    /**
     * Takes the first encoder in MediaCodecList that lists the MIME type and stores its bit-rate
     * range as the clamp bounds.
     */
    public void initBiteRate(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The codecInfo == null condition stops the scan as soon as one matching encoder has been
        // chosen.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (isFound) {
                    break;
                }
                if (type.equals(mimeType)) {
                    System.out.println("found");
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;
        }
        // If no encoder matches, the bounds keep their earlier values, which are null on the first
        // call.
        if (codecInfo == null) return;

        Range<Integer> range = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities().getBitrateRange();
        if (range == null) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: range : " + range.toString());
        minVideoBitRate = range.getLower();
        maxVideoBitRate = range.getUpper();
    }
}
