/*
 * Opens a file with MediaExtractor, selects its first audio track and starts a MediaCodec decoder
 * for it, yet the per-frame path bypasses that decoder. extractFrame reads each compressed sample
 * from the extractor, copies it into a new array and hands it to the listener as CodecData. reset
 * flushes the decoder and rewinds to startMs, and release frees the track, decoder and extractor.
 * Construction fails with an exception after releasing anything it had opened.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioDecodeCore extends DecodeCore {

    private static final String TAG = "AudioDecodeCore";

    private int mixDataCount;

    //音频
    private int sampleRate;
    private int bufferSize;
    private ByteBuffer byteBuffer;
    private byte[] data;
    private AudioTrack audioTrack;


    /**
     * init runs with start and end 0; if it throws, release frees whatever had been opened before
     * the exception goes on.
     */
    public AudioDecodeCore(String path) throws Exception{
        try {
            init(path,0L,0L);
        } catch (Exception e) {
            release();
            throw e;
        }
    }

    @Override
    protected void init(String fileName,long start,long end) throws Exception {
        super.init(fileName,start,end);
        // Only the first track whose MIME type starts with audio/ is selected, so the extractor
        // returns samples from that track alone.
        int trackCount = extractor.getTrackCount();
        for(int j = 0;j < trackCount;j++){
            MediaFormat format = extractor.getTrackFormat(j);
            mime = format.getString(MediaFormat.KEY_MIME);
            if(mime.startsWith("audio/")){
                trackIndex = j;
                mFormat = format;
                extractor.selectTrack(j);
                break;
            }
        }

        if(null == mFormat){
            extractor.release();
            extractor = null;
            throw new NullPointerException("can't find audio track");
        }

        sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

        // A negative end means the whole track: endMs becomes the duration, which must then be
        // positive. The constructor passes 0, so this is skipped there.
        if(end < 0){
            if(durationMs <= 0){
                throw new NullPointerException("audio track duration < 0");
            }
            endMs = durationMs;
        }

        if(sampleRate < 1){
            sampleRate = 44100;
        }

        // Starts at four times the minimum stereo 16-bit AudioTrack buffer. The track's
        // KEY_MAX_INPUT_SIZE replaces it when present, and a missing key makes getInteger throw,
        // which keeps the first value. byteBuffer of this size receives every compressed sample.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT) * 4;
        try{
            bufferSize = mFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(bufferSize == 0){
            bufferSize = 5 * 1024;
        }
        byteBuffer = ByteBuffer.allocate(bufferSize);

        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(mFormat,null,null,0);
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

    public MediaFormat getAudioFormat(){
        return mFormat;
    }

    /**
     * Moves one compressed sample per call. The return is the count the listener gave for the last
     * sample it received, so at end of data or after an error the earlier count comes back. Once
     * done, each call reports completion and returns 0.
     */
    private int doOutput(boolean doMix,boolean seeking){
        try {
            if( null == decoder || decodeDone){
                Log.w(TAG,"audio decode decode done");
                if(null != decoderListner){
                    decoderListner.onDecodeCompleted();
                }
                return 0;
            }
            //读取未解码的音频数据，直接交给监听者
            int chunkSize = extractor.readSampleData(byteBuffer,0);
            // A negative or zero size means no sample is left, so decodeDone is set and the next
            // call reports completion.
            if(chunkSize > 0){
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.set(0,chunkSize,extractor.getSampleTime(),0);
                // Rewinds so get copies from the sample's first byte. Time and flags are read
                // before advance so they belong to this sample.
                byteBuffer.position(0);
                this.data = new byte[chunkSize];
                byteBuffer.get(data);
                if(doMix){
                    CodecData codecData = new CodecData(this.data,extractor.getSampleTime(),trackIndex,extractor.getSampleFlags(),this.data.length,0);
                    mixDataCount = decoderListner.onFrameDecoded(codecData);
                }
                extractor.advance();
            }else{
                decodeDone = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "do output decode exception");
            e.printStackTrace();
            decodeDone = true;
        }
        return mixDataCount;
    }

    public int extractFrame(boolean reachEnd,boolean doMix,boolean seeking) {
        return doOutput(doMix,seeking);
    }

    /**
     * Clears decodeDone, flushes the decoder and seeks to the sync sample closest to startMs,
     * which may lie before or after it. An existing AudioTrack is flushed too.
     */
    public void reset(){
        decodeDone = false;
        decoder.flush();
        seekTo(startMs);

        if (audioTrack != null) {
            audioTrack.flush();
        }
    }

    public void release(){
        try {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }

            if (null != decoder) {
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
