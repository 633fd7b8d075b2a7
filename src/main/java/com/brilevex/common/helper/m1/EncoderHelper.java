package com.brilevex.common.helper.m1;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.brilevex.common.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * FunctionCamera's recorder: encodes the YUV preview frames it is given (in videoColorFormat) to
 * H.264 and muxes them into an MP4 file. Frames are taken only while isEncoder is set.
 */
public class EncoderHelper {
    private static final String TAG = EncoderHelper.class.getSimpleName();
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int TIME_OUT = 10000;

    public boolean isEncoder = false;
    public int videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private MediaCodec videoCodec;
    private MediaMuxer mediaMuxer;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int videoTrack = -1;
    private boolean isMuxerStarted;
    private long startTimeUs;
    private long limitUs;
    private long lastTimeUs = -1;

    public static EncoderHelper createHelper() {
        return new EncoderHelper();
    }

    private EncoderHelper() {
    }

    /**
     * @param isAudio the callers record the picture only and pass false
     */
    public void create(String path, int width, int height, boolean isAudio) {
        create(path, width, height, isAudio, 0);
    }

    /**
     * @param minute the longest recording in minutes; later frames are not encoded (0: no limit)
     */
    public void create(String path, int width, int height, boolean isAudio, int minute) {
        Logger.i(TAG, "create:" + path + "," + width + "x" + height + ",minute=" + minute);
        limitUs = minute * 60L * 1000000L;
        videoColorFormat = chooseColorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Logger.e(TAG, "create encoder err:" + e.getMessage());
            if (videoCodec != null) {
                videoCodec.release();
                videoCodec = null;
            }
        }
        videoTrack = -1;
        isMuxerStarted = false;
    }

    /**
     * The planar or semi-planar YUV layout the first H.264 encoder takes; semi-planar if it names
     * neither.
     */
    private int chooseColorFormat() {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(VIDEO_MIME)) continue;
                for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                            || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        return colorFormat;
                    }
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    public void start() {
        if (videoCodec == null) return;
        videoCodec.start();
        startTimeUs = System.nanoTime() / 1000;
        lastTimeUs = -1;
    }

    /**
     * Encodes one frame and writes what the encoder has ready.
     */
    public synchronized void onEncoderVideo(byte[] yuv) {
        if (!isEncoder || videoCodec == null || yuv == null) {
            return;
        }
        long timeUs = System.nanoTime() / 1000 - startTimeUs;
        if (limitUs > 0 && timeUs > limitUs) {
            return;
        }
        if (timeUs <= lastTimeUs) {
            timeUs = lastTimeUs + 1;
        }
        lastTimeUs = timeUs;
        int index = videoCodec.dequeueInputBuffer(TIME_OUT);
        if (index >= 0) {
            ByteBuffer input = videoCodec.getInputBuffer(index);
            input.clear();
            int size = Math.min(yuv.length, input.remaining());
            input.put(yuv, 0, size);
            videoCodec.queueInputBuffer(index, 0, size, timeUs, 0);
        }
        drain(false);
    }

    /**
     * Ends the stream, writes the last frames and closes the file.
     */
    public synchronized void stop() {
        isEncoder = false;
        if (videoCodec == null) {
            return;
        }
        try {
            int index = videoCodec.dequeueInputBuffer(TIME_OUT);
            if (index >= 0) {
                videoCodec.queueInputBuffer(index, 0, 0, Math.max(lastTimeUs + 1, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            videoCodec.stop();
        } catch (Exception e) {
            Logger.e(TAG, "stop encoder err:" + e.getMessage());
        } finally {
            videoCodec.release();
        }
        videoCodec = null;
        try {
            if (isMuxerStarted) {
                mediaMuxer.stop();
            }
            mediaMuxer.release();
        } catch (Exception e) {
            Logger.e(TAG, "stop muxer err:" + e.getMessage());
        }
        mediaMuxer = null;
        isMuxerStarted = false;
    }

    private void drain(boolean untilEnd) {
        while (true) {
            int index = videoCodec.dequeueOutputBuffer(bufferInfo, TIME_OUT);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoTrack = mediaMuxer.addTrack(videoCodec.getOutputFormat());
                mediaMuxer.start();
                isMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = videoCodec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && isMuxerStarted && output != null) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(videoTrack, output, bufferInfo);
                }
                videoCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
