package com.brilevex.atom2.encoder;

import android.media.MediaFormat;

/**
 * Base of the recording encode cores: they report tracks, samples, pauses and their end to the
 * muxer listener.
 */
public class EncodeCore {

    protected MuxerStartListner muxerListner;
    protected boolean mRequestPause;

    public void setMuxerListner(MuxerStartListner listner) {
        muxerListner = listner;
    }

    public void pauseRecorder() {
        mRequestPause = true;
    }

    public void resumeRecorder() {
        mRequestPause = false;
    }

    public interface MuxerStartListner {
        // DataFlag: 0 is video, 1 is audio
        void onStartMuxer(int DataFlag);

        void onAddTrack(MediaFormat newFormat, int DataFlag);

        void onWriteData(MediaMuxerData data);

        void onVideoEncodeStop(long time);

        void onAudioEncodeStop(long time);
    }
}
