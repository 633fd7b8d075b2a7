package com.brilevex.snoppaeditor.encoder;

import android.media.MediaCodec;

/**
 * One encoded sample waiting for the muxer, as the ATOM2's encoders hand it on.
 */
public class MediaMuxerData extends com.brilevex.atom2.encoder.MediaMuxerData {

    public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int dataFlag, byte[] bufferData) {
        super(bufferInfo, dataFlag, bufferData);
    }
}
