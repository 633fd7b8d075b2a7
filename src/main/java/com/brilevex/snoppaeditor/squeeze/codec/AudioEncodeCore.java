/*
 * Passes already-encoded audio samples straight to the muxer through the encode listener instead
 * of encoding them. The first sample registers the constructor's format as track 1 and starts the
 * muxer. Each sample is then wrapped with its size, timestamp and flags, and the eof call only
 * signals stop.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class AudioEncodeCore extends EncodeCore{

    private static final String TAG = "AudioEncodeCore";

    private MediaFormat audioFormat;

    public boolean isAudioTrackReady = false;

	public AudioEncodeCore(MediaFormat audoFormat) {
		this.audioFormat = audoFormat;
	}

	@Override
	public void encodeOutputFrame(CodecData data, boolean eof) throws Exception {
		if(eof){
			encodeListner.onAudioEncodeStop();
			return;
		}

        // isAudioTrackReady makes the track registration run once.
        if (!isAudioTrackReady) {
            if (encodeListner != null) {
                encodeListner.onAddTrack(audioFormat,1);
                encodeListner.onStartMuxer(1);
            }
            isAudioTrackReady = true;
        }

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        mBufferInfo.set(0,data.sampleSize,data.timestamp,data.sampleFlag);
        encodeListner.onWriteData(new MediaMuxerData(mBufferInfo,1, data.buffer));
    }

	@Override
	public void stopEncoder() {}

	@Override
	public void release() {}

	@Override
	public void prepareAudioTrack() {}

	@Override
	public void onInput(byte[] originalBuffer) {}

}
