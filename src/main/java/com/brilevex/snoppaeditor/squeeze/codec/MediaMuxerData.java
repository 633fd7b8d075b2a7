package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaCodec;

/**
 * One encoded sample waiting for the muxer: its info, its track flag (0 video, 1 audio) and bytes.
 */
public class MediaMuxerData {
    public MediaCodec.BufferInfo bufferInfo;
    public int dataFlag;
    public byte[] bufferData;

    public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int dataFlag, byte[] bufferData) {
        this.bufferInfo = bufferInfo;
        this.dataFlag = dataFlag;
        this.bufferData = bufferData;
    }

    @Override
    public String toString() {
        return "MediaMuxerData{dataFlag=" + dataFlag + ", size=" + bufferInfo.size
                + ", presentationTimeUs=" + bufferInfo.presentationTimeUs + ", flags=" + bufferInfo.flags + "}";
    }
}
