/*
 * Immutable settings for one encode: an output string, video size, bit rate, frame interval and
 * frame rate, and audio channel count, bit rate and sample rate, each set once by the constructor.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

public class EncodeConfig {
    public final String output;
    public final int videoWidht;
    public final int videoHeight;
    public final int videoBitRate;
    public final int videoFrameInterval;
    public final int videoframeRate;

    public final int audioChannel;
    public final int audioBitRate;
    public final int audioSampleRate;

    /**
     * Arguments come in a different order from the fields: frame interval and frame rate come
     * before the video bit rate, and the audio sample rate comes before the audio bit rate, so
     * positional callers must follow this order.
     */
    public EncodeConfig(String output, int videoWidht, int videoHeight,int videoFrameInterval, int videoframeRate,
                        int videoBitRate, int audioChannel, int audioSampleRate, int audioBitRate) {
        this.output = output;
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
