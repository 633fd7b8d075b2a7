/*
 * Passes already-compressed audio samples through to the muxer without re-encoding them. The first
 * sample registers the track with the given format and starts the muxer through the listener, each
 * sample is then written as a MediaMuxerData with track id 1, and the last call signals the end of
 * audio instead of writing.
 */
package com.brilevex.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class AudioEncodeCore extends EncodeCore {

    private static final String TAG = "AudioEncodeCore";
    private MediaFormat audioFormat;

    public boolean isAudioTrackReady = false;// 音频轨道是否创建

    public AudioEncodeCore(MediaFormat format) {
        audioFormat = format;
    }

    public void prepareAudioTrack() {

    }

    public void onInput(byte[] bytes) {

    }

    public void encodeOutputFrame(CodecData codecData, boolean isLast) throws Exception {

        // When isLast is true the passed codecData is not written.
        if (isLast) {//编码完成了，最后一帧数据传进来了
            encodeListner.onAudioEncodeStop();
            return;
        }

        // The flag makes onAddTrack and onStartMuxer run only once per instance, before the first
        // sample is written.
        if (!isAudioTrackReady) {
            if (encodeListner != null) {
                encodeListner.onAddTrack(audioFormat, 1);
                encodeListner.onStartMuxer(1);
            }
            isAudioTrackReady = true;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The BufferInfo takes the sample's byte count, its timestamp and its extractor flags as
        // they are.
        info.set(0, codecData.sampleSize, codecData.timestamp, codecData.sampleFlag);

        encodeListner.onWriteData(new MediaMuxerData(info, 1, codecData.buffer));//写入muxer
    }

    public void release() {

    }

    public void stopEncoder() {

    }
}
