/*
 * Captures microphone audio as 48 kHz stereo 16-bit PCM on one shared instance and hands each
 * block to up to three consumers, one per listener slot. Each startRecording overload runs under
 * audioObject. It starts the recorder and read thread only if every slot is empty, then fills its
 * own slot. stopRecording with the matching FLAG_ constant empties that slot, and once all three
 * slots are empty it tears down the thread and the recorder. AudioReadThread loops while
 * isAudioRead, reading blocks and passing one copied array to each listener present at that
 * moment, while the public read methods pull from the same recorder directly.
 */
package com.brilevex.atom2.encoder.yuv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CodeAudioRecord {
    private static final String TAG = "CodeAudioRecord";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile CodeAudioRecord codeAudioRecord;
    private AudioRecord audioRecord;
    private int miniBufferSize; // 计算最小buffer大小
    /**
     * Volatile so the read thread sees stopRecording clear it and leaves its loop, which lets join
     * return.
     */
    private volatile boolean isAudioRead;
    private AudioReadThread audioReadThread;

    /**
     * Guards the listener slots, the recorder and the thread across start and stop calls; the read
     * thread itself never takes this lock.
     */
    private final Object audioObject = new Object();
    private int SAMPLES_PER_FRAME = 1024; // AAC, bytes/frame/channel
    /**
     * Values passed to stopRecording to pick the slot to clear; any other value clears nothing,
     * but teardown still happens if all slots are already empty.
     */
    public static final int FLAG_CODE_RUNNABLE = 0; //小窗口
    public static final int FLAG_SEND_AUDIO_DATA = 1; //发送给云台
    public static final int FLAG_CODE_RUNNABLE_LIVE = 2; //直播
    private OnCodeRunnableListener onCodeRunnableListener;
    private OnSendAudioDataListener onSendAudioDataListener;
    private OnCodeRunnableLiveListener onCodeRunnableLiveListener;

    public static CodeAudioRecord getInstance() {
        if (codeAudioRecord == null) {
            synchronized (CodeAudioRecord.class) {
                if (codeAudioRecord == null)
                    codeAudioRecord = new CodeAudioRecord();
            }
        }
        return codeAudioRecord;
    }


    public void startRecording(OnCodeRunnableListener onCodeRunnableListener) throws Exception {
        Log.d(TAG, "startRecording: 小窗口录制");
        synchronized (audioObject) {
            // The slot is filled only after startRecording(), because that method starts capture
            // only while all slots are empty; filling it first would keep the first consumer from
            // ever starting the recorder. Calling an overload again for a filled slot just
            // replaces its listener.
            startRecording();
            this.onCodeRunnableListener = onCodeRunnableListener;
        }
    }

    public void startRecording(OnSendAudioDataListener onSendAudioDataListener) throws Exception {
        Log.d(TAG, "startRecording: 发送给云台");
        synchronized (audioObject) {
            startRecording();
            this.onSendAudioDataListener = onSendAudioDataListener;
        }
    }

    public void startRecording(OnCodeRunnableLiveListener onCodeRunnableLiveListener) throws Exception {
        Log.d(TAG, "startRecording: 直播");
        synchronized (audioObject) {
            startRecording();
            this.onCodeRunnableLiveListener = onCodeRunnableLiveListener;
        }
    }

    private void startRecording() throws Exception {
        try {
            if (audioRecord == null) {
                // Uses the platform minimum buffer for this format; the recorder persists across
                // consumers and is rebuilt only after stopRecording or a failed first start
                // released it.
                miniBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize);
            }
            if (onCodeRunnableLiveListener == null && onCodeRunnableListener == null && onSendAudioDataListener == null) {
                audioRecord.startRecording();
                isAudioRead = true;
                audioReadThread = new AudioReadThread();
                audioReadThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The recorder is released only when no consumer is attached, so a failing later start
            // does not tear down capture that others use; the exception is then rethrown to the
            // caller.
            if (audioRecord != null && onCodeRunnableLiveListener == null && onCodeRunnableListener == null && onSendAudioDataListener == null) {
                audioRecord.release();
                audioRecord = null;
            }
            throw e;
        }
    }

    public void stopRecording(int flag) throws Exception {
        Log.d(TAG, "stopRecording: flag =" + flag);
        synchronized (audioObject) {
            switch (flag) {
                case FLAG_CODE_RUNNABLE:
                    onCodeRunnableListener = null;
                    break;
                case FLAG_SEND_AUDIO_DATA:
                    onSendAudioDataListener = null;
                    break;
                case FLAG_CODE_RUNNABLE_LIVE:
                    onCodeRunnableLiveListener = null;
                    break;
            }
            if (onCodeRunnableListener == null && onSendAudioDataListener == null && onCodeRunnableLiveListener == null) {
                Log.e(TAG, "stopRecording: 真正停止");
                try {
                    if (audioReadThread != null) {
                        // The loop flag is cleared and the thread joined before stop and release,
                        // so the thread cannot read from a released recorder.
                        isAudioRead = false;
                        audioReadThread.join();
                        audioReadThread = null;
                    }
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    public int read(ByteBuffer bTemp, int size) {
        // Copied to a local so a concurrent stopRecording nulling the field cannot break the call
        // between check and read; returns 0 when nothing is recording.
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            return audioRecord.read(bTemp, size);
        }
        Log.e(TAG, "read: audioRecord == null");
        return 0;
    }

    public int read(byte[] audioBytes, int offsetInBytes, int sizeInBytes) {
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            return audioRecord.read(audioBytes, offsetInBytes, sizeInBytes);
        }
        Log.e(TAG, "read: audioRecord == null");
        return 0;
    }

    private class AudioReadThread extends Thread {
        /**
         * Sized to at least 1024 samples x 2 channels x 2 bytes = 4096 bytes, the amount requested
         * per read, or to the platform minimum if that is larger.
         */
        final ByteBuffer bTemp = ByteBuffer.allocateDirect(Math.max(miniBufferSize, SAMPLES_PER_FRAME * 4));

        @Override
        public void run() {
            while (isAudioRead) {
                // Spins while no recorder exists; read results below 1, meaning zero or a negative
                // error code, are skipped the same way.
                if (audioRecord == null) continue;
                int readBytes = audioRecord.read(bTemp, SAMPLES_PER_FRAME * 4);
                if (readBytes < 1) continue;
                byte[] bytes = new byte[readBytes];
                // The recorder fills the buffer from its start without moving its position, so get
                // copies the first readBytes bytes and advances the position; clear resets it to 0
                // for the next read.
                bTemp.get(bytes);
                ((Buffer) bTemp).clear();
                // Each slot is read once into a local because stopRecording may null it from
                // another thread mid-iteration; all listeners get the same array, so one
                // consumer's changes are visible to the others.
                OnCodeRunnableListener codeListener = onCodeRunnableListener;
                if (codeListener != null) {
                    codeListener.onRead(bytes, readBytes);
                }
                OnSendAudioDataListener sendListener = onSendAudioDataListener;
                if (sendListener != null) {
                    sendListener.onRead(bytes, readBytes);
                }
                OnCodeRunnableLiveListener liveListener = onCodeRunnableLiveListener;
                if (liveListener != null) {
                    liveListener.onRead(bytes, readBytes);
                }
            }
        }
    }

    public interface OnCodeRunnableListener {
        void onRead(byte[] data, int size);
    }

    public interface OnSendAudioDataListener {
        void onRead(byte[] data, int size);
    }
    public interface OnCodeRunnableLiveListener {
        void onRead(byte[] data, int size);
    }
}
