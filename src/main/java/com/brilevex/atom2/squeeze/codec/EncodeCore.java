package com.brilevex.atom2.squeeze.codec;

import android.media.MediaFormat;

/**
 * Base of the squeeze encode cores: they hand tracks, samples and their end to the listener.
 */
public class EncodeCore {

    protected EncodeListner encodeListner;

    public void setMuxerListner(EncodeListner listner) {
        encodeListner = listner;
    }

    public interface EncodeListner {
        // dataFlag: 0 is video, 1 is audio
        void onStartMuxer(int dataFlag);

        void onAddTrack(MediaFormat format, int dataFlag);

        void onWriteData(MediaMuxerData data);

        void onVideoEncodeStop();

        void onAudioEncodeStop();
    }
}
