package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaFormat;

/**
 * Base of the squeeze encode cores: they hand tracks, samples and their end to the listener. The
 * frame and lifecycle methods do nothing unless a core overrides them.
 */
public class EncodeCore {

    protected EncodeListner encodeListner;

    public void setMuxerListner(EncodeListner listner) {
        encodeListner = listner;
    }

    public void encodeOutputFrame(CodecData data, boolean eof) throws Exception {
    }

    public void stopEncoder() {
    }

    public void release() {
    }

    public void prepareAudioTrack() {
    }

    public void onInput(byte[] originalBuffer) {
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
