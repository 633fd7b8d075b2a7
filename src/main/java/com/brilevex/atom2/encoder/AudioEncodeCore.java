package com.brilevex.atom2.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.brilevex.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * AAC encoder of the microphone. One thread reads PCM frames into a queue, another encodes them
 * and hands the AAC frames to the muxer listener as track 1. Timestamps advance by one AAC frame's
 * duration per frame; once the video has stopped, the frames still queued are spread to end with
 * it. The callers record at normal speed: isChangeAudioLength and tempo are not used.
 */
public class AudioEncodeCore extends EncodeCore {
    private static final String TAG = "AudioEncodeCore";
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int TIME_OUT = 10000;
    private static final int ACC_SAMPLE_PER_FRAME = 1024;
    private static final int MAX_AUDIO_CACHE_LIMIT = 1000;
    private static final int FRAMES_PER_BUFFER = 25;

    private final Object audioLock = new Object();
    private int sampleRate;
    private int audioChannel;
    private int samplesPerFrame;
    private MediaCodec encoder;
    private AudioRecord audioRecord;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final Vector<byte[]> dataQueue = new Vector<>();
    private double micStatus = 0;

    private volatile boolean recording;
    private boolean recordStarted;
    private boolean isRelease;
    private boolean isAudioTrackReady;
    private long sampleTimeUs;
    private long audioTimeStamp;
    private long videoStopTimes;

    public AudioEncodeCore(Integer audioSource, Integer sampleRate, boolean isChangeAudioLength, float tempo) throws Exception {
        int source = audioSource != null ? audioSource : MediaRecorder.AudioSource.MIC;
        this.sampleRate = sampleRate != null ? sampleRate : 44100;
        audioChannel = Atom2Account.getInstance().userInfo.camera2Parameters.getAudioChannels();
        if (audioChannel < 1) {
            throw new Exception("audioChannel < 1  cannot encode");
        }
        samplesPerFrame = ACC_SAMPLE_PER_FRAME * audioChannel;
        int channelConfig = audioChannel == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;

        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, this.sampleRate, audioChannel);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, samplesPerFrame * 2);
        encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = samplesPerFrame * FRAMES_PER_BUFFER;
        if (bufferSize < minBufferSize) {
            bufferSize = ((minBufferSize / samplesPerFrame) + 1) * samplesPerFrame * 2;
        }
        audioRecord = new AudioRecord(source, this.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        encoder.start();
        sampleTimeUs = ACC_SAMPLE_PER_FRAME * 1000000L / this.sampleRate;
    }

    public double getMicStatus() {
        return micStatus;
    }

    public int getRemainingDataSize() {
        return dataQueue.size();
    }

    public void startRecord() {
        synchronized (audioLock) {
            if (recordStarted || isRelease) {
                return;
            }
            recordStarted = true;
            recording = true;
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Thread(this::readSamples, "AudioRecordRead").start();
            new Thread(this::encodeSamples, "AudioEncode").start();
        }
    }

    public void stopRecord() {
        recording = false;
        recordStarted = false;
    }

    /**
     * The video's last timestamp: the audio still queued is spread to end there.
     */
    public void setVideoStopTimes(long videoStopTimes) {
        this.videoStopTimes = videoStopTimes;
    }

    private void readSamples() {
        byte[] buffer = new byte[samplesPerFrame * 2];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 1) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                continue;
            }
            byte[] frame = new byte[read];
            System.arraycopy(buffer, 0, frame, 0, read);
            micStatus = computeVol(frame, read);
            if (mRequestPause) {
                continue;
            }
            if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                dataQueue.remove(0);
            }
            dataQueue.add(frame);
        }
    }

    private void encodeSamples() {
        boolean encoding = true;
        while (encoding) {
            if (dataQueue.isEmpty()) {
                if (recording) {
                    drain(false);
                    continue;
                }
                queueInput(null);
                encoding = !drain(true);
                continue;
            }
            byte[] frame = dataQueue.remove(0);
            queueInput(frame);
            drain(false);
        }
        release();
    }

    /**
     * Queues one PCM frame, or the end of stream for null.
     */
    private void queueInput(byte[] pcm) {
        int index = encoder.dequeueInputBuffer(TIME_OUT);
        while (index < 0) {
            drain(false);
            index = encoder.dequeueInputBuffer(TIME_OUT);
        }
        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        long pts = System.nanoTime() / 1000;
        if (pcm == null) {
            encoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            input.put(pcm);
            encoder.queueInputBuffer(index, 0, pcm.length, pts, 0);
        }
    }

    /**
     * Hands out what the encoder has ready; true once the end of stream came out.
     */
    private boolean drain(boolean untilEnd) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIME_OUT);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (isAudioTrackReady) {
                    throw new IllegalStateException("audio output format changed twice");
                }
                isAudioTrackReady = true;
                if (muxerListner != null) {
                    muxerListner.onAddTrack(encoder.getOutputFormat(), 1);
                    muxerListner.onStartMuxer(1);
                }
            } else if (index >= 0) {
                ByteBuffer out = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && out != null) {
                    out.position(bufferInfo.offset);
                    out.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] bytes = new byte[bufferInfo.size];
                    out.get(bytes);
                    audioTimeStamp += nextSampleTimeUs();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, bytes.length, audioTimeStamp, bufferInfo.flags);
                    if (muxerListner != null) {
                        muxerListner.onWriteData(new MediaMuxerData(info, 1, bytes));
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
                if (!untilEnd) return false;
            }
        }
    }

    private long nextSampleTimeUs() {
        if (videoStopTimes > audioTimeStamp && dataQueue.size() > 0) {
            return (videoStopTimes - audioTimeStamp) / dataQueue.size();
        }
        return sampleTimeUs;
    }

    private void release() {
        synchronized (audioLock) {
            if (isRelease) {
                return;
            }
            isRelease = true;
            if (muxerListner != null) {
                muxerListner.onAudioEncodeStop(audioTimeStamp);
            }
            try {
                encoder.stop();
                encoder.release();
            } catch (Exception e) {
                Log.e(TAG, "audio encoder release:" + e.getMessage());
            }
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "audio encoder release:" + e.getMessage());
            }
        }
    }

    private Double computeVol(byte[] buf, int sizeRead) {
        long v = 0;
        for (int i = 0; i + 1 < sizeRead; i += 2) {
            int sample = (short) ((buf[i + 1] << 8) | (buf[i] & 0xff));
            v += (long) sample * sample;
        }
        return v == 0 ? 0.0 : 10 * Math.log10(((double) v / (double) sizeRead) * 2);
    }
}
