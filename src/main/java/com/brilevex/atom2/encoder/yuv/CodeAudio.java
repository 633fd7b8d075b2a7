/*
 * Captures microphone PCM and encodes it to AAC on a background thread, handing each encoded frame
 * to an OnCodeAudioListener. prepare configures a stereo 48 kHz AAC MediaCodec and resets all
 * counters; startRecord registers a read callback with the shared CodeAudioRecord that appends
 * chunks to dataQueue, then starts the encoding thread. That thread takes chunks oldest first and
 * passes them to frameEncode, which forwards output frames with timestamps built by adding a fixed
 * per-frame duration. After stopRecord the thread drains the queue, sends end of stream, and then
 * calls release to report the total duration and free the codec.
 */
package com.brilevex.atom2.encoder.yuv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class CodeAudio extends CodeBase {

    private final static String TAG = "CodeAudio";
    private static final String AUDIO_MIME = "audio/mp4a-latm"; //AAC Encoding format
    /**
     * Dequeue timeout in microseconds, as MediaCodec expects: 10,000 µs, so each wait lasts at
     * most 10 ms.
     */
    private static final Integer TIME_OUT = 10000*1;
    /**
     * Counted in chunks, not bytes; when the queue is full the oldest chunk is dropped so the
     * newest audio is kept.
     */
    private static final int MAX_AUDIO_CACHE_LIMIT = 1000; //max audio cache

    public static final int ACC_SAMPLE = 1024;  //samples per AAC frame
    private static final int ACC_SAMPLE_PER_FRAME = 1024;

    private int audioSource;
    private int sampleRate; //sample rates
    private int audioChannel=1; //channel
    private int audioFormatChannel;

    private int audioBufferSize = 0;
    private int miniBufferSize = 0;

    private double micStatus = 0.0d;
    private ByteBuffer buf;
    private MediaCodec encoder;
    private MediaCodec.BufferInfo bufferInfo;
    private OnCodeAudioListener onCodeAudioListener;

    public boolean isAudioTrackReady;
    private long audioSampleTimestamp;
    private AudioRecord audioRecord;
    private boolean recordStarted;
    private final Object audioLock = new Object();
    /**
     * Total 16-bit samples per AAC frame across all channels: 2 * 1024 = 2048 in stereo, which is
     * 4096 bytes.
     */
    private int SAMPLES_PER_FRAME =  ACC_SAMPLE_PER_FRAME;
    private int defaultFrame = 45;

    private boolean isChangeAudioLength = false;
    private long soundtouch = 0 ;

    /**
     * Vector gives synchronized add and remove, since the capture callback adds while the encoding
     * thread removes.
     */
    private Vector<AudioBuffer> dataQueue;
    private ByteBuffer[] inputBufs;
    private ByteBuffer[] outputBufs;
    private int trackIndex;
    private double inputOutRatio;
    private boolean encoding;
    private boolean recording;

    /**
     * get audio remaining data size
     */
    public int getRemainingDataSize(){
        // Counts captured chunks still waiting for the encoding thread; 0 before prepare.
        return (null != dataQueue)? dataQueue.size():0;
    }
    public double getMicStatus() {
        return micStatus;
    }

    public CodeAudio() {
    }

    public void prepare(Integer _audioSource,Integer sampleRate, boolean isChangeAudioLength ,float atomPalyerSpeed,OnCodeAudioListener listener)  throws Exception{
            this.onCodeAudioListener = listener;
            audioSource = _audioSource != null ? _audioSource : MediaRecorder.AudioSource.MIC;
            this.sampleRate = sampleRate != null ? sampleRate : 44100;
            defaultFrame=45;
            this.isChangeAudioLength = isChangeAudioLength;
            audioChannel = 2; //channel（1：mono channel  2： Dual channel）
            if(audioChannel < 1){
                throw new Exception("audioChannel < 1  cannot encode");
            }
            SAMPLES_PER_FRAME = audioChannel * ACC_SAMPLE_PER_FRAME;
            if (audioChannel == 1) {
                this.audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
            } else if(audioChannel == 2){
                this.audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
            }else{
                this.audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
            }
            // These assignments replace the source, rate and channel mask chosen above, so every
            // encoder records MIC audio at 48000 Hz in stereo.
            this.audioSource = MediaRecorder.AudioSource.MIC;
            this.sampleRate = 48000;
            this.audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
            // Minimum AudioRecord buffer for the final settings; it also caps one codec input
            // through KEY_MAX_INPUT_SIZE.
            this.miniBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.audioFormatChannel, AudioFormat.ENCODING_PCM_16BIT);
            dataQueue = new Vector<>();
            MediaFormat audioFormat = createAudioFormat();
            this.encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            this.encoder.configure(audioFormat,null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.audioBufferSize = SAMPLES_PER_FRAME * 25;
            Log.d(TAG, "AudioEncodeCore: "+miniBufferSize+" , "+audioBufferSize+" , tempo = "+atomPalyerSpeed);
            // Both branches end with audioBufferSize equal to miniBufferSize, which
            // startReadSamples uses to size its direct buffer.
            if(audioBufferSize < miniBufferSize) {
                audioBufferSize = (miniBufferSize / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2;
                this.audioBufferSize = this.miniBufferSize;
            }else{
                this.audioBufferSize = this.miniBufferSize;
            }
            encoder.start();
            // Sets the fixed per-frame duration before any output: 1024000000 / 48000 = 21333 µs.
            setSampleTimeUs(0);
            bufferInfo = new MediaCodec.BufferInfo();
            inputBufs = encoder.getInputBuffers();
            outputBufs = encoder.getOutputBuffers();
            // Counters and flags are reset so a reused instance starts a new stream at timestamp
            // 0.
            trackIndex = -1;
            prePTUS = 0;
            audioSampleTimestamp = 0;
            audioTimeStamp = 0;
            inputOutRatio = 0;
            this.currentFrame = 0;
            this.frameCount = 0;
            this.startFrameTime = 0;
            this.videoStopTimes = 0;
            this.encoding = false;
            this.recording = false;
            isRelease = false;
            recordStarted = false;
            isAudioTrackReady = false;
    }

    private MediaFormat createAudioFormat() {
        // Uses the 48000 Hz rate and the channel count of 2 set in prepare, with AAC LC at 256
        // kbit/s.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(AUDIO_MIME, this.sampleRate, this.audioChannel);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, this.miniBufferSize);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
        return mediaFormat;
    }

    /**
     * get audio average level
     */
    private Double computeVol(byte [] buffer,int readSize){
        // An empty or failed read reports level 0 instead of taking the log of nothing.
        if (readSize <= 0)return 0d;
        long v = 0;
        // 将 buffer 内容取出，进行平方和运算
        for (int i = 0; i < buffer.length; i=i+2) {
            // Builds a little-endian 16-bit sample: the low byte is masked to unsigned, the high
            // byte is shifted and keeps its sign.
            long to = (buffer[i+1] << 8) | (buffer[i] & 0xff);
            v += to * to;
        }
        // 平方和除以数据总长度，得到音量大小。
        Double double_value = (double) v / (double) readSize;
        // The sum of squares is divided by the byte count, and the *2 turns that into the mean per
        // sample. Example: every sample 1000 gives 1e6 per 2 bytes, mean 5e5, times 2 is 1e6, and
        // 10*log10 gives 60. All zeros give log10(0), which is negative infinity.
        Double db = 10 * Math.log10(double_value*2);
        return db;
    }

    private boolean mRequestPause;
    private boolean isLiveStreamPause;
    private boolean isLiveStreamMute;
    public void pause(){
        // Takes effect in frameEncode, where output frames are dropped instead of forwarded.
        mRequestPause = true;
    }

    public void resume(){
        mRequestPause = false;
    }

    public void stopRecord() {
        // Clearing recording lets the encoding thread send end of stream once the queue is empty;
        // recordStarted must be false before release will free the codec.
        recording = false;
        recordStarted = false;
        Log.d(TAG, "stopRecord: "+(System.nanoTime() - encodeTime));
    }

    private long encodeTime;
    public void startRecord() {
        synchronized (audioLock){ //avoid start task frequently
            // Ignored after release or while a recording is active, so repeated calls start only
            // one capture and one encoding thread.
            if (recordStarted == false && isRelease == false) {
                encodeTime = System.nanoTime();
                Log.d(TAG, "startRecord: "+encodeTime);
                recordStarted = true;
                recording = true;
                audioSampleTimestamp = System.nanoTime();
                try {
                    CodeAudioRecord.getInstance().startRecording(new CodeAudioRecord.OnCodeRunnableListener() {
                        @Override
                        public void onRead(byte[] buffer, int readSize) {
                            // Runs for each capture read: updates the level, then queues a chunk
                            // that holds the read bytes and their count.
                            micStatus = computeVol(buffer, readSize);
                            AudioBuffer pcmBuffer = new AudioBuffer(0, 0, null, buffer, readSize);
                            if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                                dataQueue.remove(0);  //remove the first data
                            }
                            dataQueue.add(pcmBuffer);
                            ++recordSampleIndex;
                        }
                    });
                    // Encoding starts after capture is registered; if either throws, both flags
                    // are cleared so startRecord can be called again.
                    startEncoding();
                } catch (Exception e) {
                    e.printStackTrace();
                    recordStarted = false;
                    recording = false;
                }
            }
        }
    }

    /**
     * read audio data
     */
    private int recordSampleIndex = 0;
    /**
     * Pull-style reader: a thread reads from CodeAudioRecord into a direct buffer while recording
     * is true, asking for SAMPLES_PER_FRAME * 2 = 4096 bytes, one stereo 16-bit AAC frame, per
     * read.
     */
    private void startReadSamples() {
        ByteBuffer directBuffer = ByteBuffer.allocateDirect(this.audioBufferSize);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int readCount = CodeAudioRecord.getInstance().read(directBuffer, SAMPLES_PER_FRAME * 2);
                    // Empty or failed reads are skipped and retried at once, with no wait.
                    if (readCount < 1)continue;
                    byte[] buffer = new byte[readCount];
                    directBuffer.get(buffer);
                    // clear resets position and limit so the next read fills the buffer from the
                    // start.
                    directBuffer.clear();
                    micStatus = computeVol(buffer,readCount);
                    AudioBuffer pcmBuffer = new AudioBuffer(0,0,null,buffer,readCount);
                    if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                        dataQueue.remove(0);  //remove the first data
                    }
                    dataQueue.add(pcmBuffer);
                    ++recordSampleIndex;
                }
            }
        });
        t.start();
    }

    private int encodeSampleIndex = 0;
    private boolean frameEncoding = false;
    private boolean isRelease = false;
    private void startEncoding() {
        // Allows one encoding thread at a time; the flag is cleared when the codec emits end of
        // stream.
        if (!encoding && encoder != null) {
            encoding = true;
            int tmpSample = SAMPLES_PER_FRAME;
            final short[] frameBuffer = new short[tmpSample];
            final byte[] tmpByte = new byte[tmpSample*2];
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (encoding) {
                        if ( null != dataQueue && dataQueue.size() >= 1) { //have data
                            AudioBuffer audioBuffer = dataQueue.remove(0);
                            encodeSampleIndex++;
                            // While soundtouch is positive, chunks are removed but not encoded.
                            if (soundtouch>0)continue;
                            frameEncode(audioBuffer,false);
                        } else {
                            // With an empty queue the thread busy-waits while recording; once
                            // recording stops and the queue is empty, it sends an empty
                            // end-of-stream input.
                            if (recording){
                                continue;
                            }
                            frameEncode(new AudioBuffer(0, 0, null), true);
                        }
                    }
                    // release runs on this thread after end of stream, and it only frees the codec
                    // if stopRecord has already cleared recordStarted.
                    release();
                }
            });
            t.start();
        } else {
            Log.w(TAG, "still encoding........");
        }
    }

    public void setLiveStreamMute(boolean liveStreamMute) {
        isLiveStreamMute = liveStreamMute;
    }

    public void setLiveStreamPause(boolean liveStreamPause) {
        isLiveStreamPause = liveStreamPause;
    }

    private long startFrameTime;
    /**
     * The frameEncoding flag makes re-entrant calls return at once. The chunk is queued once, and
     * the loop ends once output was handled or none is ready; at the end it drains to end of stream.
     */
    private void frameEncode(AudioBuffer audioBuffer,boolean isEnd) {
        if (frameEncoding)return;
        frameEncoding = true;
        boolean inputQueued = false;
        while (frameEncoding){
            // Once the chunk has been queued, later passes only poll for output, so one call never
            // queues the same chunk twice.
            int inputBufIndex = inputQueued ? -1 : encoder.dequeueInputBuffer(TIME_OUT);
            if (inputBufIndex >= 0) {
                inputQueued = true;
                ByteBuffer inputBuf = inputBufs[inputBufIndex];
                inputBuf.clear();
                // Input timestamps come from the clock, but forwarded frames carry the computed
                // audioTimeStamp instead.
                long ptus = getPTUS();
                if (isEnd) {
                    encoder.queueInputBuffer(inputBufIndex,0,0,ptus,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    inputBuf.put(audioBuffer.bytes);
                    encoder.queueInputBuffer(inputBufIndex,0,audioBuffer.sizeInbyte,ptus,0);
                }
            }
            int index = encoder.dequeueOutputBuffer(bufferInfo,TIME_OUT);
            switch (index){
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The format is reported once so the listener can add a muxer track; a second
                    // change is treated as an error.
                    if(isAudioTrackReady){ //Avoiding Multiple Initializations
                        throw new IllegalStateException("output format changed twice");
                    }
                    isAudioTrackReady = true;
                    if(this.onCodeAudioListener != null){
                        this.onCodeAudioListener.onAudioTrackReady(this.encoder.getOutputFormat(),CODE_FLAG_AUDIO);
                    }
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: //Re-set Buffers
                    inputBufs = encoder.getInputBuffers();
                    outputBufs = encoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.w(TAG,"encoder try agin later");
                    // With a normal chunk queued and no output ready, the call returns; at end of
                    // stream it keeps polling until the end flag arrives.
                    if (inputQueued && !isEnd) frameEncoding = false;
                    break;
                default:
                    // Frames produced while paused are released without being forwarded and
                    // without advancing audioTimeStamp, so the next forwarded frame follows
                    // straight on from the last one.
                    if (bufferInfo.size > 0 && !mRequestPause) {
                        // Counts forwarded frames per second of wall time and moves the count into
                        // currentFrame each second; setSampleTimeUs uses only sampleRate, so the
                        // frame duration stays fixed.
                        if (startFrameTime == 0) {
                            startFrameTime = System.nanoTime();
                        } else {
                            long duration = System.nanoTime() - startFrameTime;
                            if (duration >= FRAME_TIME) {
                                startFrameTime = System.nanoTime();
                                currentFrame = frameCount;
                                frameCount = 0;
                                setSampleTimeUs(currentFrame);
                            } else {
                                ++frameCount;
                            }
                        }
                        buf = outputBufs[index];
                        buf.position(bufferInfo.offset); //The encoded audio frame data information is removed after the position and limit are reset.
                        buf.limit(bufferInfo.offset + bufferInfo.size);
                        byte[] data = new byte[bufferInfo.size];
                            buf.get(data);
                            // Timestamps are built up frame by frame: at 48000 Hz forwarded frames
                            // get 21333, 42666, 63999 µs and so on.
                            audioTimeStamp +=((sampleTimeUs *1));
                            bufferInfo.presentationTimeUs = audioTimeStamp;
                            // A copy is passed on because bufferInfo is reused for the next
                            // dequeue. data starts at the frame's first byte, so its offset is 0.
                            MediaCodec.BufferInfo mediaCodecInfo = new MediaCodec.BufferInfo();
                            mediaCodecInfo.set(0,bufferInfo.size,bufferInfo.presentationTimeUs,bufferInfo.flags);
                            if(this.onCodeAudioListener != null){
                                this.onCodeAudioListener.onAudioFrame(new MediaMuxData(CODE_FLAG_AUDIO,data,mediaCodecInfo));
                            }
                        buf.position(0);
                        buf.clear();
                        prePTUS = bufferInfo.presentationTimeUs;
                    }
                    // For a normal chunk, one handled output buffer ends the call.
                    if (!isEnd) frameEncoding = false;
                    encoder.releaseOutputBuffer(index,false);
                    // End of stream stops both this loop and the encoding thread's loop.
                    if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                        frameEncoding = false;
                        encoding = false;
                        Log.w(TAG,"encoding="+encoding);
                    }
                    break;
            }
        }
    }

    private int currentFrame;
    private int frameCount;
    private final static long FRAME_TIME = (long) 1e9; // unit: ns/s
    public void release() {
        synchronized (audioLock) {
            // Later calls return at once.
            if(isRelease){ //Avoid multiple calls
                return;
            }
            try {
                // Refuses while a recording is active; stopRecord has to come first.
                if(recordStarted) {
                    Log.w(TAG, "audio encoder release failed record state:" + recordStarted);
                    return;
                }
                isRelease = true;
                if (null != onCodeAudioListener) {
                    // Reports the last timestamp, the sum of the durations of all forwarded frames
                    // in microseconds.
                    onCodeAudioListener.onAudioEncodeStop(audioTimeStamp);
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                // Capture is stopped after the codec is freed; any exception on this path is only
                // logged.
                CodeAudioRecord.getInstance().stopRecording(0);
            }catch (Exception e){
                Log.e(TAG,"audio encoder release:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private long audioTimeStamp;
    private long prePTUS;
    private long getPTUS() {
        // Microseconds from the monotonic clock, raised to prePTUS if lower, so input timestamps
        // never go backwards.
        long audioPTS = (System.nanoTime() ) / 1000;
        if (audioPTS < prePTUS) {
            audioPTS += (prePTUS - audioPTS);
        }
        return audioPTS;
    }

    private long sampleTimeUs;
    private long videoStopTimes;

    private long getAudioSampleUs(){
        int asamplesPerFrame = 1024;     //One frame sample 1024
        int audioSamplesPerSec = 1000000;   //microseconds per second
        // 1024 * 1000000 = 1,024,000,000 still fits in an int; at 48000 Hz integer division gives
        // 21333 µs per frame.
        long us = asamplesPerFrame*audioSamplesPerSec/this.sampleRate;
        return us;
    }

    private void setSampleTimeUs(int currentFrame) {
        // A zero rate would divide by zero, so sampleTimeUs keeps its previous value.
        if(sampleRate == 0) {
            return;
        }
        // Same duration as getAudioSampleUs, 21333 µs at 48000 Hz; the currentFrame argument does
        // not change it.
        sampleTimeUs = 1024000000/this.sampleRate;
    }

    public void setVideoStopTimes(long videoStopTimes) {
        // The stop time is only stored; the frame duration is recomputed from sampleRate.
        this.videoStopTimes = videoStopTimes;
        setSampleTimeUs(0);
    }

    //Convert short number to byte array
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bData = new byte[shortArrsize * 2];
        // Uses the platform's native byte order; byte2short reads back with the same order.
        ByteBuffer.wrap(bData).order(ByteOrder.nativeOrder()).asShortBuffer().put(sData);
        return bData;
    }

    private short[] byte2short(byte[] bData){
        short[] sData = new short[bData.length/2];
        ByteBuffer.wrap(bData).order(ByteOrder.nativeOrder()).asShortBuffer().get(sData);
        return sData;
    }

    /**
     * One entry of the capture queue: captured chunks fill bytes and sizeInbyte, while the
     * three-argument form carries no bytes and serves as the end-of-stream input.
     */
    private class AudioBuffer{
        public long offset;
        public int size;
        public short[] data;
        public byte[] bytes;
        public int sizeInbyte;

        public AudioBuffer(long offset, int size, short[] data) {
            this.offset = offset;
            this.size = size;
            this.data = data;
        }

        /**
         * sizeInByte is the length frameEncode passes to queueInputBuffer for this chunk's bytes.
         */
        public AudioBuffer(long offset, int size, short[] data,byte[] bytes,int sizeInByte) {
            this.offset = offset;
            this.size = size;
            this.data = data;
            this.bytes = bytes;
            this.sizeInbyte = sizeInByte;
        }

        @Override
        public String toString() {
            return "offset="+this.offset+"  size="+this.size+"  sizeInByte="+this.sizeInbyte;
        }
    }

}
