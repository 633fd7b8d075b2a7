/*
 * Records microphone PCM and encodes it to AAC for a muxer. A reader thread started by startRecord
 * pulls one AAC frame's worth of 16-bit PCM at a time from AudioRecord into a bounded queue. An
 * encoder thread takes chunks from that queue, optionally passes them through a SoundTouch tempo
 * changer, and feeds MediaCodec, handing the output format and each encoded frame to muxerListner.
 * Output timestamps do not come from the codec: each frame advances audioTimeStamp by
 * sampleTimeUs, which setSampleTimeUs recomputes from the per-second output rate or from the video
 * stop time. Calls go construct, startRecord, stopRecord; once the queue drains, the encoder
 * thread sends end of stream and calls release.
 */
package com.brilevex.snoppaeditor.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.NDKLoader;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.atom2.task.LoopTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * <pre>
 *     desc   :AudioEncodeCore
 * </pre>
 */
public class AudioEncodeCore extends EncodeCore {
    private static final String TAG = "AudioEncodeCore";
    /**
     * Byte capacity given to both AudioRecord and the reader's direct ByteBuffer; the constructor
     * sizes it from SAMPLES_PER_FRAME and FRAMES_PER_BUFFER and raises it to at least the platform
     * minimum.
     */
    private int audioBufferSize = 0;
    private int miniBufferSize = 0;
    /**
     * Loudness in dB of the most recently read chunk, written by the reader thread and exposed
     * through getMicStatus; it stays 0.0 for an all-zero chunk.
     */
    private double micStatus = 0;
    /**
     * Makes startRecord and release exclusive, so a release cannot interleave with a start that is
     * launching threads.
     */
    private final Object audioLock = new Object();                   //录音锁
    private int sampleRate;
    private int audioSource;
    /**
     * PCM 编码前缓存帧的最大数量
     */
    private static final int MAX_AUDIO_CACHE_LIMIT = 1000;
    /**
     *  AAC samples per frame
     */
    public static final int ACC_SAMPLE = 1024;
    /**
     *  PCM 缓存队列
     */
    private Vector<AudioBuffer> dataQueue;
    /**
     *       每帧采样数（含所有声道）
     */
    private int SAMPLES_PER_FRAME = 1024;
    /**
     * 声道
     */
    private int audioChannel = 1;
    /**
     * AudioRecord channel mask; any channel count other than 2 records mono, while the encoder
     * format still uses audioChannel.
     */
    private int audioFormatChannel;
    /**
     * 是否变速（使用 soundtouch）
     */
    private boolean isChangeAudioLength = false;
    /**
     * Native SoundTouch handle; a value above 0 means tempo change is active, and every SoundTouch
     * call is gated on that test.
     */
    private long soundtouch = 0;
    /**
     * Audio Encoder
     */
    private MediaCodec encoder;
    private final static String AUDIO_MIME = "audio/mp4a-latm";

    /**
     * Audio record
     */
    private AudioRecord audioRecord;
    private MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo();
    /**
     * Audio TimeOut
     */
    private final static Integer TIME_OUT = 10000;
    /**
     * the number of frame cached into AudioRecord's buffer
     * */
    private static final int FRAMES_PER_BUFFER = 25;

    /**
     * PCM 缓存帧总数
     */
    private int recordSampleIndex = 0;
    /**
     * PCM 编码帧总数
     */
    private int encodeSampleIndex = 0;

    /** 录音是否已开始 */
    private boolean recordStarted;

    /** 编码线程运行标记 */
    private boolean encoding;
    /**
     * True while frameEncode is looping; it serves both as the loop condition and as the re-entry
     * guard.
     */
    private boolean frameEncoding = false;
    /**
     * Volatile because the reader and encoder threads poll it while stopRecord clears it from
     * another thread.
     */
    private volatile boolean recording;
    private boolean isRelease = false;

    private LoopTask outputTask;
    private LoopTask inputTask;
    /**
     * track index
     */
    private int trackIndex;
    /**
     * Codec buffer arrays indexed by dequeue results; they are refreshed when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBufs;
    private ByteBuffer[] outputBufs;
    /**
     * Overwritten by every dequeueOutputBuffer, so frameEncode copies it before passing it on.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private static final int ACC_SAMPLE_PER_FRAME = 1024;
    /**
     * One second in nanoseconds, the window over which encoded output frames are counted.
     */
    private static final long FRAME_TIME = 1000000000;
    /**
     * Per-second output frame count at or above which slow-motion timing is applied; the
     * constructor divides it by the tempo.
     */
    private int defaultFrame = 45;
    private long presentationTimeUs;

    public double getMicStatus() {
        return micStatus;
    }

    /**
    * get remaining data size
    */
    public int getRemainingDataSize(){
        // Counts PCM chunks still waiting to be encoded.
        if (null == dataQueue){
            return 0;
        }
        return dataQueue.size();
    }

    /**
     * Null audioSource falls back to the microphone and null sampleRate to 44100. The codec is
     * configured and started here, before any recording begins.
     */
    public AudioEncodeCore(Integer audioSource, Integer sampleRate,boolean isChangeAudioLength, float tempo) throws Exception {

        if (audioSource != null)
            this.audioSource = audioSource;
        else
            this.audioSource = MediaRecorder.AudioSource.MIC;

        if (sampleRate != null)
            this.sampleRate = sampleRate;
        else
            this.sampleRate = 44100;


        defaultFrame = 45;

        this.isChangeAudioLength = isChangeAudioLength;
        audioChannel = AtomAcount.getInstance().userInfo.camera2Parameters.getAudioChannels();
        // Channel count comes from the camera settings; below 1 the constructor throws before
        // allocating the codec or recorder.
        if (audioChannel < 1) {
            throw new Exception("audioChannel < 1  cannot encode");
        }

        // Samples per AAC frame across all channels, e.g. stereo gives 1024 * 2 = 2048 samples,
        // which is 4096 bytes of 16-bit PCM per read.
        SAMPLES_PER_FRAME = ACC_SAMPLE_PER_FRAME * audioChannel;

        if (audioChannel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        } else if (audioChannel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        }

        if(isChangeAudioLength){
            soundtouch = NDKLoader.newSTInstance();
            NDKLoader.setSTChannels(soundtouch, audioChannel);
            NDKLoader.setSTSampleRate(soundtouch, this.sampleRate);
        }

        // Faster tempo lowers the frame threshold, e.g. tempo 1.5 gives (int)(45 / 1.5) = 30.
        if (soundtouch > 0) {
            NDKLoader.setSTTempo(soundtouch, tempo);
            defaultFrame = (int) (defaultFrame / tempo);
        }

        dataQueue = new Vector<>();

        MediaFormat audioFormat;
        audioFormat = createAudioFormat();
        encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        miniBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, audioFormatChannel, AudioFormat.ENCODING_PCM_16BIT);
        audioBufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        Log.d(TAG, "AudioEncodeCore: " + miniBufferSize + " , " + audioBufferSize + " , tempo = " + tempo);
        // Example: mono with a platform minimum of 3584 bytes becomes (3584 / 1024 + 1) * 1024 * 2
        // = 8192 bytes, a whole number of frames.
        if (audioBufferSize < miniBufferSize) {
            audioBufferSize = ((miniBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        }

        audioRecord = new AudioRecord(
                this.audioSource,
                this.sampleRate,
                audioFormatChannel,
                AudioFormat.ENCODING_PCM_16BIT,
                audioBufferSize
        );

        encoder.start();
        setSampleTimeUs(0);

        bufferInfo = new MediaCodec.BufferInfo();
        // Cached buffer arrays; frameEncode indexes them directly.
        inputBufs = encoder.getInputBuffers();
        outputBufs = encoder.getOutputBuffers();

        trackIndex = -1;

        // Resets the timing state used by getPTUS, setSampleTimeUs and the per-second frame
        // counter.
        prePTUS = 0;
        audioSampleTimestamp = 0;
        audioTimeStamp = 0;
        inputOutRatio = 0;
        currentFrame = 0;
        frameCount = 0;
        startFrameTime = 0;
        videoStopTimes = 0;

        encoding = false;
        recording = false;
        isRelease = false;
        recordStarted = false;
        isAudioTrackReady = false;
    }

    /**
     * AAC-LC at the configured sample rate and channel count, with the bit rate taken from the
     * camera settings.
     */
    public MediaFormat createAudioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate, audioChannel);

        int useBitRate = (int) AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, useBitRate);
        return format;
    }

    /**
     * One queued PCM chunk. The reader fills bytes and sizeInbyte; the SoundTouch path reuses the
     * object, swapping in processed bytes.
     */
    private class AudioBuffer {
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

        public AudioBuffer(long offset, int size, short[] data, byte[] bytes, int sizeInbyte) {
            this.offset = offset;
            this.size = size;
            this.data = data;
            this.bytes = bytes;
            this.sizeInbyte = sizeInbyte;
        }

        @Override
        public String toString() {
            return "offset=" + offset + "  size=" + size + "  sizeInByte=" + sizeInbyte;
        }
    }

    /**
     * Reads bytes as little-endian 16-bit samples and sums their squares. Since sizeRead bytes
     * hold sizeRead / 2 samples, sum / sizeRead * 2 is the mean square, e.g. samples all at 100
     * give 10 * log10(10000) = 40 dB.
     */
    private Double computeVol(byte[] buf, int sizeRead) {
        if (sizeRead <= 0) {
            return 0.0;
        }

        long v = 0;
        for (int i = 0; i < buf.length; i += 2) {
            int sample = (buf[i + 1] << 8) | (buf[i] & 0xff);
            v += (sample * sample);
        }
        return v == 0 ? 0.0 : 10 * Math.log10(((double) v / (double) sizeRead) * 2);
    }

    /**
     * Only clears the flags. The reader loop then exits, and the encoder thread keeps draining the
     * queue before it sends end of stream.
     */
    public void stopRecord() {
        this.recording = false;
        this.recordStarted = false;
        Log.d(TAG, "stopRecord: " + (System.nanoTime() - encodeTime));
    }

    private long encodeTime;
    public void startRecord() {
        synchronized (audioLock) {
            // A second start, or a start after release, is ignored.
            if (recordStarted || isRelease) {
                return;
            }
            encodeTime = System.nanoTime();
            Log.d(TAG, "startRecord: " + encodeTime);
            recordStarted = true;
            recording = true;
            audioSampleTimestamp = System.nanoTime();

            // The ratio is non-zero only when SoundTouch is active; otherwise setSampleTimeUs
            // takes 1 when the video stops.
            if (soundtouch > 0) {
                inputOutRatio = NDKLoader.getInputOutputRatio(soundtouch);
            }

            // If any step throws, the flags are reset so that a later startRecord can try again.
            try {
                audioRecord.startRecording();
                startReadSamples();
                startEncoding();
            } catch (Exception e) {
                recording = false;
                recordStarted = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Each read asks for one frame (SAMPLES_PER_FRAME * 2 bytes) and copies exactly the bytes read
     * into a new array. clear resets the shared direct buffer for the next read.
     */
    private void startReadSamples() {
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(audioBufferSize);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bs;
                while (recording) {
                    int read = audioRecord.read(byteBuffer, SAMPLES_PER_FRAME * 2);
                    if( read<1 ) continue;
                    bs = new byte[read];
                    byteBuffer.get(bs);
                    byteBuffer.clear();
                    micStatus = computeVol(bs, read);
                    AudioBuffer audioBuffer = new AudioBuffer(0, 0, null, bs, read);
                    // The queue is bounded at MAX_AUDIO_CACHE_LIMIT chunks; when the encoder falls
                    // behind, the oldest chunk is dropped.
                    if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                        dataQueue.remove(0);
                    }
                    dataQueue.add(audioBuffer);
                    recordSampleIndex++;
                }
            }
        }).start();
    }

    /**
     * The encoding flag keeps a second encoder thread from starting. The thread ends only after
     * frameEncode has handled end-of-stream output, then calls release.
     */
    private void startEncoding() {
        if(encoding || null==encoder){
            Log.w(TAG, "still encoding........");
            return;
        }
        encoding = true;

        // A single frame-sized scratch array reused for every SoundTouch receive.
        final short []outShorts = new short[SAMPLES_PER_FRAME];
        final byte [] outBytes = new byte[outShorts.length*2];
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (encoding) {
                    // While recording, an empty queue just spins; once recording has stopped, an
                    // empty queue triggers the end-of-stream call, which loops until the codec
                    // emits its final buffer.
                    if (dataQueue == null || dataQueue.size() < 1) {
                        if (recording) continue;
                        frameEncode(new AudioBuffer(0, 0, null), true);
                        continue;
                    }
                    AudioBuffer audioBuffer = dataQueue.remove(0);
                    encodeSampleIndex++;
                    if (soundtouch > 0) {
                        // Bytes are converted to native-order shorts for SoundTouch. Output is
                        // pulled repeatedly, and each non-empty batch is encoded as its own frame,
                        // so one input chunk can yield zero, one or several encodes.
                        short[] byte2short = byte2short(audioBuffer.bytes);
                        NDKLoader.putSTShortSample(soundtouch, byte2short, 0, byte2short.length, audioChannel);
                        while (true) {
                            // 没有处理完的数据留在 soundtouch 中，所以不断取出数据直到取空
                            int sampleSize = NDKLoader.receiveSTShortSample(soundtouch, outShorts, outShorts.length, audioChannel);

                            if(sampleSize<1) break;
                            audioBuffer.offset = 0;
                            audioBuffer.bytes = short2byte(outShorts);
                            audioBuffer.sizeInbyte = sampleSize*2;
                            frameEncode(audioBuffer, false);
                        }
                    } else {
                        frameEncode(audioBuffer, false);
                    }

                }
                release();
            }
        }).start();
    }

    /**
     * Encode one PCM buffer, or send end of stream when isStop is true
     */
    private void frameEncode(AudioBuffer audioBuffer, boolean isStop) {

        // Guards against re-entry.
        if(frameEncoding) {
            return ;
        }

        // When isStop is false, the call returns after queuing the chunk and handling one output
        // buffer, or once the codec has no output ready. When isStop is true, it keeps looping
        // until output carrying the end-of-stream flag arrives.
        frameEncoding = true;
        boolean inputQueued = false;
        // The buffer is queued once. The loop ends once output was handled or none is ready yet;
        // at end of stream it drains until the end-of-stream output.
        while (frameEncoding){
            // After the chunk is queued, -1 skips input, so a later pass only polls for output.
            int inputBufferIndex = inputQueued ? -1 : encoder.dequeueInputBuffer(TIME_OUT);
            if (inputBufferIndex >= 0) {
                inputQueued = true;
                ByteBuffer inputBuffer = inputBufs[inputBufferIndex];
                inputBuffer.clear();
                long timestamp = getPTUS();

                if (isStop) {
                    encoder.queueInputBuffer(inputBufferIndex, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    inputBuffer.put(audioBuffer.bytes);
                    encoder.queueInputBuffer(inputBufferIndex, 0, audioBuffer.sizeInbyte, timestamp, 0);
                }
            }

            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIME_OUT);

            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // should happen before receiving buffers, and should only happen once
                    if (isAudioTrackReady) {
                        throw new IllegalStateException("output format changed twice");
                    }
                    isAudioTrackReady = true;
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // now that we have the output format, start the muxer
                    muxerListner.onAddTrack(newFormat, 1);
                    muxerListner.onStartMuxer(1);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.w(TAG, "encoder try agin later");
                    // With input already queued and no output ready, the call returns without
                    // waiting; before queuing, it keeps retrying for an input buffer.
                    if (inputQueued && !isStop) frameEncoding = false;
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    inputBufs = encoder.getInputBuffers();
                    outputBufs = encoder.getOutputBuffers();
                    break;
                default:
                    // 获得一个编码之后的数据output  必须大于 0 才正确

                    if (bufferInfo.size > 0 && !mRequestPause) {
                        // adjusts sample rate of audio
                        if (startFrameTime == 0) {
                            // The first counted frame only opens the window. Later frames are
                            // counted until a second has passed, then the count becomes
                            // currentFrame and recomputes sampleTimeUs, e.g. about 43 frames per
                            // second at 44100 Hz.
                            startFrameTime = System.nanoTime();
                        } else {
                            if (System.nanoTime() - startFrameTime >= FRAME_TIME) {
                                startFrameTime = System.nanoTime();
                                currentFrame = frameCount;
                                frameCount = 0;

                                setSampleTimeUs(currentFrame);
                            } else {
                                frameCount++;
                            }
                        }

                        // The encoded bytes are copied out because the codec buffer is returned by
                        // releaseOutputBuffer below.
                        buf = outputBufs[outputBufferIndex];
                        buf.position(bufferInfo.offset);
                        buf.limit(bufferInfo.offset + bufferInfo.size);

                        byte[] bytesOut = new byte[bufferInfo.size];
                        buf.get(bytesOut);
                        // The presentation time is the running sum of sampleTimeUs rather than the
                        // codec's value, and prePTUS keeps the last one written.
                        audioTimeStamp += sampleTimeUs;
                        bufferInfo.presentationTimeUs = audioTimeStamp;

                        // A fresh BufferInfo is used because bufferInfo is overwritten by the next
                        // dequeue. bytesOut starts at the frame's first byte, so its offset is 0.
                        MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();
                        bufferInfo1.set(0,bufferInfo.size,bufferInfo.presentationTimeUs, bufferInfo.flags);
                        muxerListner.onWriteData(new MediaMuxerData(bufferInfo1, 1, bytesOut));
                        buf.clear();
                        prePTUS = bufferInfo.presentationTimeUs;
                    }
                    // Non-stop calls end after any real output buffer, even an empty or paused
                    // one.
                    if (!isStop) frameEncoding = false;
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    // End of stream ends both this loop and the encoder thread's loop.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        frameEncoding = false;
                        encoding = false;
                        Log.w(TAG, "encoding=" + encoding);
                    }
                    break;
            }

        }
    }

    private long prePTUS;
    private long audioSampleTimestamp;
    private long audioTimeStamp;
    private double inputOutRatio;
    private int currentFrame;
    private int frameCount;
    private long startFrameTime;
    private long videoStopTimes;
    private ByteBuffer buf;

    public boolean isAudioTrackReady;

    /**
     * Wall-clock microseconds, raised to prePTUS when earlier than it, so input timestamps do not
     * fall below the last written output time.
     */
    private long getPTUS() {
        long result = System.nanoTime() / 1000;
        if (result < prePTUS) {
            result += (prePTUS - result);
        }
        return result;
    }

    /**
     * Duration of one 1024-sample frame, e.g. 1024000000 / 44100 = 23219 µs in integer division.
     */
    private long getAudioSampleUs() {
        return ACC_SAMPLE * 1000000 / sampleRate;
    }

    /**
     * Begins from the nominal frame duration (23219 µs at 44100 Hz); the two branches below may
     * then override it.
     */
    public void setSampleTimeUs(int currentFrame) {
        if (sampleRate == 0) {
            return;
        }
        sampleTimeUs = ACC_SAMPLE * 1000000 / sampleRate;

        // 视频已停止：按剩余音频数据把时长拉到视频结束时间
        if (dataQueue != null && dataQueue.size() > 0 && videoStopTimes > 0 && videoStopTimes > audioTimeStamp) {
            double audioOutputTimes = (inputOutRatio > 0 ? inputOutRatio : 1) * dataQueue.size();
            long videoAudioTimeDiff = videoStopTimes - audioTimeStamp;
            Log.e(TAG, "setSampleTimeUs: " + dataQueue.size() + " , " + inputOutRatio + " , " + audioOutputTimes + " , " + videoAudioTimeDiff);
            sampleTimeUs = (long) (videoAudioTimeDiff / audioOutputTimes);
        } else {
            // Only in slow-motion mode with enough measured frames. For example, an upper fps
            // bound of 120 and a video frame rate of 30 give 4, and 43 frames give 4000000 / 43 =
            // 93023 µs per frame.
            if (currentFrame >= defaultFrame) {
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
                    int[] fpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
                    int curvideoFrame = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame();
                    int agian = 1;
                    if (fpsRange != null) {
                        agian = fpsRange[1] / (curvideoFrame);
                    }
                    sampleTimeUs = (currentFrame != 0) ? (agian * 1000000) / currentFrame : sampleTimeUs;
                }

            }
        }
    }

    /**
     * Recomputes at once, so the stretch branch applies from the next encoded frame; later
     * per-second updates take it too while its conditions hold.
     */
    public void setVideoStopTimes(long videoStopTimes) {
        this.videoStopTimes = videoStopTimes;
        setSampleTimeUs(0);
    }

    /**
     * Duration in microseconds added to the audio timestamp per encoded frame
     */
    private long sampleTimeUs;

    /**
     * Runs once, whether called by the encoder thread after end of stream or from outside.
     */
    public void release() {
        synchronized (audioLock) {
            if (isRelease) {
                return;
            }

            try {
                // Release is refused while recording is marked started, so stopRecord must come
                // first; isRelease stays false, and a later call can retry.
                if(recordStarted) {
                    Log.w(TAG, "audio encoder release failed record state:" + recordStarted);
                    return;
                }
                isRelease = true;
                if (muxerListner != null) {
                    // The muxer receives the final accumulated audio timestamp before the codec
                    // and recorder are freed.
                    muxerListner.onAudioEncodeStop(audioTimeStamp);
                }

                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }

                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }

                try {
                    if (soundtouch > 0) {
                        NDKLoader.deleteSTInstance(soundtouch);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(TAG, "audio encoder release:" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Both conversions use native byte order, so short2byte followed by byte2short restores the
     * original samples.
     */
    private byte[] short2byte(short[] s) {
        int count = s.length;
        byte[] b = new byte[count * 2];
        ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).asShortBuffer().put(s);
        return b;
    }

    private short[] byte2short(byte[] b) {
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).asShortBuffer().get(s);
        return s;
    }

}
