/*
 * Carries one media sample's bytes together with the timing and flag metadata that decoders pass
 * on toward the muxer.
 */
package com.brilevex.atom2.squeeze.codec;

public class CodecData {

    public static final int VIDEO_FLAG = 0x0,AUDIO_FLAG = 0x1,MUSIC_FLAG = 0x2;

    public byte[] buffer;

    /**
     * AudioDecodeCore fills this from the extractor's sample time, which is in microseconds.
     */
    public long timestamp;//bufferinfo的要用这个时间来保证播放顺序

    public int trackIndex;

    public int sampleFlag;//bufferinfo的要用这个标识 音频音频

    public long oringTimestampMs;//均指原始时间戳

    /**
     * The number of valid bytes in buffer; it becomes the size field of the muxer's BufferInfo.
     */
    public int sampleSize;

    public CodecData( byte[] buf, long timestamp, int trackIndex, int sampleFlag,int sampleSize ,long originTimestampMs) {
        this.buffer = buf;
        this.sampleFlag  = sampleFlag;
        this.timestamp = timestamp;
        this.trackIndex = trackIndex;
        this.sampleSize = sampleSize;
        this.oringTimestampMs = originTimestampMs;
    }

    @Override
    public String toString() {
        return "CodecData<|>sampleSize="+sampleSize+"<|>timestamp="+timestamp+"<|>trackIndex="+trackIndex
                +"<|>sampleFlag="+sampleFlag+"<|>orginTimestampMs="+oringTimestampMs;
    }
}
