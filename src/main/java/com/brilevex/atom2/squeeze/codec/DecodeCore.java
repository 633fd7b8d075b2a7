/*
 * Holds the state shared by the media decoders: an extractor, a MediaCodec, the chosen track and a
 * trim range in milliseconds. init only opens the extractor, so a subclass must pick the track,
 * configure and start the decoder and set inited; until then the seek and range methods that check
 * inited do nothing. doInput feeds the decoder one sample per call, and the listener receives
 * decoded data and completion events.
 */
package com.brilevex.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class DecodeCore {

    protected MediaExtractor extractor;
    protected MediaCodec decoder;
    protected String mime;
    protected int trackIndex;
    protected long startMs;
    protected long endMs;
    protected long durationMs;//视频的总时长
    protected long currentMs;//seekTo time
    protected MediaFormat mFormat;
    protected ByteBuffer[] inputBufs;
    protected ByteBuffer[] outputBufs;
    protected MediaCodec.BufferInfo bufferInfo;
    private int count = 0;

    protected static final String TAG = "DecodeCore";

    /**
     * Timeout in microseconds for dequeueInputBuffer, i.e. 10 ms.
     */
    protected static final int TIME_OUT = 10000;
    public static final int ACC_SAMPLE = 1024;

    protected DecoderListner decoderListner;

    protected boolean inited;
    protected volatile boolean decodeDone;

    /**
     * Does not set inited; subclasses set it after their decoder is running.
     */
    protected void init(String videoPath, long startMs, long endMs) throws Exception {
        this.startMs = startMs;
        this.endMs = endMs;
        this.currentMs = startMs;
        extractor = new MediaExtractor();
        extractor.setDataSource(videoPath);
        bufferInfo = new MediaCodec.BufferInfo();
        decodeDone = false;
    }

    public void setDecoderListner(DecoderListner decoderListner) {
        this.decoderListner = decoderListner;
    }

    /**
     * Dequeues an input buffer, reads the current sample into it and queues it with the
     * extractor's sample time. A negative read means end of stream, so an empty buffer carrying
     * END_OF_STREAM is queued and decodeDone is set. With advanceNext false the extractor stays on
     * the same sample, so the next call reads it again.
     */
    public void doInput(boolean advanceNext) {
        //解码数据
        try {
            int inIndex = decoder.dequeueInputBuffer(TIME_OUT);
            if (inIndex >= 0 && !decodeDone) {
                ByteBuffer buffer = inputBufs[inIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);

                count++;

                if (sampleSize < 0) {
                    // We shouldn't stop the playback at this point, just pass the EOS
                    // flag to decoder, we will get it again from the
                    // dequeueOutputBuffer
                    decoder.queueInputBuffer(inIndex, 0, 0, 0L,MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                    decodeDone = true;
                } else {
                    decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    if(advanceNext)extractor.advance();
                }

            }

        }catch (Exception e){
            Log.e(TAG, "do input decode exception");
            e.printStackTrace();
        }
    }

    public long getCurrentMs() {
        return currentMs;
    }

    public void setCurrentMs(long currentMs) {
        this.currentMs = currentMs;
    }

    /**
     * The length of the trimmed range, e.g. start 2000 and end 7000 give 5000 ms.
     */
    public long getEffectMs() {
        return endMs - startMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * The extractor works in microseconds, hence ms * 1000; currentMs records the requested time,
     * not the sync sample actually reached.
     */
    public void seekTo(long ms) {
        if(inited){
            extractor.seekTo(ms * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            currentMs = ms;
        }
    }

    /**
     * Seeks to the sync sample at or before the time but leaves currentMs unchanged.
     */
    public void seekToPre(long ms) {
        if(inited){
            extractor.seekTo(ms * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);//从前一个关键帧开始播放
        }
    }

    /**
     * A new start is accepted only within 0..endMs.
     */
    public void onStartChanged(long start) {
        if(!inited)return;
        if (start < 0 || start > endMs) {
            return;
        }
        startMs = start;
        seekTo(startMs);
    }

    /**
     * Rejects start >= end, negative start and an end past the duration; there is no inited check
     * here, so the range is stored even when the seek is skipped.
     */
    public void onStartEndCHanged(long start, long end) {
        if (start >= end) return;
        if (start < 0 || end > durationMs) return;
        startMs = start;
        endMs = end;
        seekTo(startMs);
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public boolean hasListner() {
        return decoderListner != null;
    }

    /**
     * A new end is accepted only within startMs..durationMs; no seek is needed.
     */
    public void onEndChanged(long end) {
        if(!inited)return;
        if (end < startMs || end > durationMs) return;
        endMs = end;
    }

    /**
     * Flushes pending codec buffers before seeking back to startMs, then clears decodeDone so
     * input can resume.
     */
    public void reset() {
        if(!inited)return;
        decoder.flush();
        seekTo(startMs);
        decodeDone = false;
    }

    public void setDecodeDone(boolean decodeDone) {
        this.decodeDone = decodeDone;
    }

    public boolean isDecodeDone() {
        return decodeDone;
    }

    public interface DecoderListner {
        void onDecodeCompleted();
        int onFrameDecoded(CodecData codecData);
        void onVideoTargetFrameRateChanged(int targetFrameRate);
        void onLastSec(int lastSec);
    }

    /**
     * Integer division: 30 fps gives 33 ms, and an fps of 0 throws ArithmeticException.
     */
    public long getVideoSampleIntervalMs(int fps) {
        return 1000 / fps;
    }

    /**
     * Milliseconds covered by 1024 samples, truncated: 44100 gives 1024000000 / 44100000 = 23.
     */
    public long getAudioSampleIntervalMs(int sampleRate) {

        return  1024000000/(sampleRate*1000);
    }
}
