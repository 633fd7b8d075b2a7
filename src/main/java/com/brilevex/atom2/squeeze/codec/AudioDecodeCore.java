/*
 * Opens a media file, selects its first audio track and starts a MediaCodec decoder for it, then
 * serves the track's still-compressed samples straight from the extractor. extractFrame reads one
 * sample per call into a reusable buffer, copies it into a new array and, when asked, hands it to
 * the listener as a CodecData; the decoder itself is never fed here. reset flushes the decoder and
 * seeks back to startMs, and release frees the audio track, decoder and extractor in that order.
 */
package com.brilevex.atom2.squeeze.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioDecodeCore extends DecodeCore {

    private static final String TAG = "AudioDecodeCore";

    private int sampleRate;

    private int bufferSize;
    private AudioTrack audioTrack;
    private ByteBuffer byteBuffer;

    private int mixDataCount;

    private byte[] data;

    public AudioDecodeCore(String srcPath) throws Exception {
        // Passes 0 as endMs, and init only replaces a negative endMs with the track duration, so
        // for this constructor endMs stays 0 and getEffectMs returns 0.
        init(srcPath, 0, 0);
    }

    @Override
    protected void init(String videoPath, long startMs, long endMs) throws Exception {
        super.init(videoPath, startMs, endMs);
        // Only the first track whose MIME type starts with "audio/" is used; any later audio
        // tracks are ignored.
        int audioIndex = -1;
        MediaFormat audioFormat = null;
        int n = extractor.getTrackCount();
        for (int i = 0; i < n; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                audioIndex = i;
                audioFormat = format;// 音频格式
                this.mime = mime;
                break;
            }
        }
        // With no audio track the extractor is released and nulled before throwing, so this object
        // cannot be used afterwards.
        if (audioFormat == null) {
            extractor.release();
            extractor = null;
            throw new NullPointerException("can't find audio track");
        }
        this.mFormat = audioFormat;
        this.trackIndex = audioIndex;//音频索引
        extractor.selectTrack(audioIndex);

        sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // KEY_DURATION is in microseconds; dividing by 1000 gives milliseconds, e.g. 180000000
        // becomes 180000.
        durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

        if (endMs < 0) {//时间不对，按默认的来矫正一下,保证用户正常使用
            if (durationMs <= 0) {
                throw new NullPointerException("audio track duration < 0");
            } else
                this.endMs = durationMs;
        }

        if (sampleRate < 1) {
            sampleRate = 44100;
        }
        // This size from getMinBufferSize is kept only when the format has no KEY_MAX_INPUT_SIZE,
        // because getInteger throws for a missing key and the catch leaves the earlier value in
        // place.
        bufferSize = 4 * AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        try {
            bufferSize = mFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The 5 * 1024 fallback applies only when the chosen size is exactly 0.
        if (bufferSize == 0) bufferSize = 5 * 1024;

        // Every sample is read into this one heap buffer at offset 0, so each read overwrites the
        // previous one.
        byteBuffer = ByteBuffer.allocate(bufferSize);

        // If creating, configuring or starting the decoder fails, both the decoder and the
        // extractor are released before the exception is rethrown.
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(mFormat, null, null, 0);
            decoder.start();
        } catch (Exception e) {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            extractor.release();
            extractor = null;
            throw e;
        }
        inputBufs = decoder.getInputBuffers();
        outputBufs = decoder.getOutputBuffers();
        inited = true;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public MediaFormat getAudioFormat() {
        return mFormat;
    }

    /**
     * Reads the extractor's current sample; on a positive length it copies the bytes, optionally
     * passes them on, and advances to the next sample, while a length of 0 or less marks the track
     * done. The return value is the listener's last answer, kept in mixDataCount across calls, so
     * calls that do not enqueue return the previous count. Once done, every call reports
     * onDecodeCompleted again and returns 0.
     */
    private int doOutput(boolean audioEnqueue, boolean needDrainEncoder) {

        int len = 0;

        try {
            if (decoder == null || decodeDone) {
                Log.w(TAG, "audio decode decode done");
                if (decoderListner != null) {
                    decoderListner.onDecodeCompleted();
                }
                return 0;
            }
            len = extractor.readSampleData(byteBuffer, 0);

            if (len > 0) {

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, len, extractor.getSampleTime(), 0);
                // Rewinds the buffer so that get copies the sample from its first byte into the
                // new array of exactly len bytes.
                byteBuffer.position(0);
                data = new byte[len];
                byteBuffer.get(data);

                if (audioEnqueue) {
                    // The timestamp is the extractor's sample time in microseconds; the
                    // original-timestamp field is set to 0.
                    CodecData codecData = new CodecData(data, extractor.getSampleTime(), trackIndex, extractor.getSampleFlags(),data.length,0);
                    // When audioEnqueue is true a listener must have been set, because it is
                    // called without a null check.
                    mixDataCount = decoderListner.onFrameDecoded(codecData);


                }
                extractor.advance();
            } else {
                decodeDone = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "do output decode exception");
            e.printStackTrace();
            // Any exception while reading ends the track instead of being rethrown.
            decodeDone = true;
        }

        return mixDataCount;
    }

    /**
     * needJustKeyFrame and needDrainEncoder are not used; only audioEnqueen affects the result.
     */
    public int extractFrame(boolean needJustKeyFrame, boolean audioEnqueen, boolean needDrainEncoder) {
        return doOutput(audioEnqueen, needDrainEncoder);
    }

    @Override
    public void reset() {
        decodeDone = false;
        decoder.flush();
        seekTo(startMs);
        if (audioTrack != null) {
            audioTrack.flush();
        }
    }

    /**
     * Each resource is nulled after release, so a second call skips them; inited is cleared so
     * later seekTo calls do nothing.
     */
    public void release() {
        try {
            if(audioTrack!=null){
                audioTrack.release();
                audioTrack = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            inited = false;
            decodeDone = false;
            Log.i(TAG, "release audio decoder completed......");
        } catch (Exception e) {
            Log.e(TAG, "release audio decoder exception");
            e.printStackTrace();
        }
    }
}
