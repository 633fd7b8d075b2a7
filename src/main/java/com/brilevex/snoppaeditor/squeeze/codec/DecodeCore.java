/*
 * Base for the decoder wrappers: keeps the MediaExtractor, the MediaCodec decoder, the selected
 * track's format and a millisecond play range from startMs to endMs inside durationMs. init only
 * opens the extractor and sets the range; a subclass then selects the track, creates the decoder
 * and sets inited, which the seek and range methods check first. doInput moves one sample from
 * extractor to decoder, and reset returns to startMs.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class DecodeCore {

    protected static final String TAG = "DecodeCore";

    private int count = 0;
    public static final int ACC_SAMPLE = 1024;

    //单位ms
    protected long startMs;
    protected long endMs;
    protected long durationMs;
    protected long currentMs;
    protected boolean inited;

    protected MediaCodec decoder;
    protected MediaExtractor extractor;
    //媒体类型
    protected String mime;

    protected int trackIndex;
    protected MediaFormat mFormat;

    protected  MediaCodec.BufferInfo bufferInfo;

    protected ByteBuffer[] inputBufs;
    protected ByteBuffer[] outputBufs;
    /**
     * Timeout for dequeueInputBuffer, in microseconds, so 10 ms.
     */
    protected static final int TIME_OUT = 10000;
    protected volatile boolean decodeDone;

    protected DecoderListner decoderListner;

    protected void init(String media,long start,long end) throws Exception{
        startMs = start;
        endMs = end;
        currentMs = startMs;

        extractor = new MediaExtractor();
        extractor.setDataSource(media);

        bufferInfo = new MediaCodec.BufferInfo();

        decodeDone = false;
    }

    public interface DecoderListner{
        int onFrameDecoded(CodecData data);
        void onLastSec(int runtimeMS);
        void onDecodeCompleted();
        void onVideoTargetFrameRateChanged(int targetFrameRate);
    }

    public void setDecoderListner(DecoderListner listner){
        this.decoderListner = listner;
    }

    /**
     * Does nothing when no input buffer frees up within TIME_OUT or decodeDone is set. With no
     * sample left it queues an empty end-of-stream buffer and sets decodeDone; otherwise it queues
     * the sample with its time. With advance false the extractor stays put, so the next call reads
     * the same sample again.
     */
    public void doInput(boolean advance) {
        try {
            int inputIndex = decoder.dequeueInputBuffer(TIME_OUT);
            if (inputIndex >= 0) {
                if (!decodeDone) {
                    ByteBuffer buffer = inputBufs[inputIndex];
                    int size = extractor.readSampleData(buffer, 0);
                    count++;
                    if (size < 0) {//end of stream
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decodeDone = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        if(advance){
                            extractor.advance();
                        }
                    }
                }
            }
        } catch(Exception e){
            Log.e(TAG, "do input decode exception");
            e.printStackTrace();
        }
    }

    public long getCurrentMs() {
        return currentMs;
    }

    public void setCurrentMs(long time){
        currentMs = time;
    }

    public long getEffectMs(){
        return endMs - startMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void seekTo(long time){
        if(!inited){
            return;
        }
        //ms换成us，seek到最近的关键帧
        extractor.seekTo(time * 1000,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // currentMs records the requested time, not the sync sample the extractor actually landed
        // on.
        currentMs = time;
    }

    public void seekToPre(long time){
        if(!inited){
            return;
        }
        // Lands on the sync sample at or before the time and leaves currentMs unchanged.
        extractor.seekTo(time * 1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public void onStartChanged(long newTime){
        if(!inited){
            return;
        }
        if(newTime >= 0 && newTime <= endMs){
            startMs = newTime;
            seekTo(startMs);
        }
    }

    public void onStartEndCHanged(long newStart,long newEnd){
        // Needs 0 <= newStart < newEnd <= durationMs. With durationMs 5000, the pair 1000 and 4000
        // is taken and seeks to 1000, while 1000 and 6000 is ignored.
        if(newStart < newEnd && newStart >= 0 && newEnd <= durationMs){
            startMs = newStart;
            endMs = newEnd;
            seekTo(startMs);
        }
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public boolean hasListner(){
        return decoderListner != null;
    }

    //当页面end时间更新结束后，并没有seekto
    public void onEndChanged(long newTime){
        if(!inited){
            return;
        }
        if(newTime >= startMs && newTime <= durationMs){
            endMs = newTime;
        }
    }

    public void reset(){
        if(!inited){
            return;
        }
        // Flushes before seeking so buffers queued for the old position are dropped, then clears
        // decodeDone so doInput feeds again.
        decoder.flush();
        seekTo(startMs);
        decodeDone = false;
    }

    public void setDecodeDone(boolean done) {
        decodeDone = done;
    }

    public boolean isDecodeDone(){
        return decodeDone;
    }

    /**
     * return sample pres intervel ms by cycles per ms
     * @param freq
     * @return
     */
    public long getVideoSampleIntervalMs(int freq){
        // Whole ms per frame: 30 gives 33, and freq 0 throws ArithmeticException.
        return ((1000) / freq);
    }

    public long getAudioSampleIntervalMs(int freq){
        // Length of ACC_SAMPLE samples in whole ms: 44100 Hz gives 1,024,000,000 / 44,100,000 =
        // 23, and 48000 Hz gives 21.
        long tmpValue = (ACC_SAMPLE * 1000000) / (freq * 1000);
        return tmpValue;
    }

}
