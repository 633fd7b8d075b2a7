/*
 * Holds one immutable set of output settings: the output path, then video size, frame interval,
 * frame rate and bit rate, then audio channels, sample rate and bit rate, all fixed in the
 * constructor.
 */
package com.brilevex.atom2.squeeze.codec;

/**
 * 视频编码参数
 */

public class EncodeConfig {
    public final String output;
    public final int videoWidht;
    public final int videoHeight;
    public final int audioBitRate;
    public final int audioChannel;
    public final int videoFrameInterval;
    public final int videoframeRate;
    public final int videoBitRate;
    public final int audioSampleRate;


    /**
     * Arguments come in a different order from the field list: audio channel and sample rate
     * follow the video values, and audio bit rate is last.
     */
    public EncodeConfig(String out, int videoWidht,
                 int videoHeight,
                 int videoFrameInterval,
                 int videoframeRate,
                 int videoBitRate,
                 int audioChannel,
                 int audioSampleRate,
                 int audioBitRate) {
        this.output = out;
        this.videoWidht = videoWidht;
        this.videoHeight = videoHeight;
        this.audioBitRate = audioBitRate;
        this.audioChannel = audioChannel;
        this.videoFrameInterval = videoFrameInterval;
        this.videoframeRate = videoframeRate;
        this.videoBitRate = videoBitRate;
        this.audioSampleRate = audioSampleRate;
    }
}
