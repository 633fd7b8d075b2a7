/*
 * Holds the shared state and types for the squeeze codec helpers: run-state flags that subclass
 * worker threads read and write, the dequeue timeout, the track flags, two data holders passed to
 * listeners, and three listener interfaces for whole-job, encoder and decoder events. Subclass
 * threads serialize their end-of-work bookkeeping on codeLock. initBiteRate queries the device
 * codec list to fill the min and max video bitrate fields.
 */
package com.brilevex.snoppaeditor.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;
import android.widget.Toast;

import com.brilevex.common.utils.DateUtils;

import java.util.Arrays;

public class Code {
    public Context mContext;
    private Toast mToast;
    private static final String TAG = "Code";
    protected static final boolean SHOW_LOG =true;
    public static final String SQUEEZE = "-squeeze";//压缩标识
    /**
     * Monitor that the decoder's video and audio threads hold while checking the other side's end
     * flag and setting their own, so exactly one of them ends up calling stopCode.
     */
    public final Object codeLock = new Object();
    /**
     * 超时时间
     */
    public static final int TIMEOUT_US = 10000;

    /**
     * Microseconds, as taken by MediaCodec dequeueInputBuffer and dequeueOutputBuffer, so 10000
     * means each dequeue waits at most 10 ms.
     */
    public static final int CODE_TIMEOUT = TIMEOUT_US;

    /**
     * MuxerVideo Audio标志
     */
    public static final int CODE_FLAG_VIDEO = 0;
    /**
     * These values go into MediaMuxerData.code_flag and the flag or muxerFlag arguments of the
     * listeners to tell the video track from the audio track.
     */
    public static final int CODE_FLAG_AUDIO = 1;

    public static final int HEIGHT_COEFFICIENT = 16;

    //专供将原视频中数据直接转化 MediaMuxer 所需的输入类型
    public class MediaMuxerData {
        public byte[] bufferData;
        public MediaCodec.BufferInfo bufferInfo;
        public int code_flag;
        public String timestamp;

        /**
         * @param bufferInfo
         * @param code_flag  CODE_FLAG_VIDEO = 0, CODE_FLAG_AUDIO = 1
         */
        public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int code_flag,byte[] bufferData) {
            // timestamp comes from DateUtils when the object is built; the media time of the
            // sample is in bufferInfo.presentationTimeUs.
            this.bufferInfo = bufferInfo;
            this.code_flag = code_flag;
            this.timestamp =  DateUtils.getTimestamp();
            this.bufferData = bufferData;
        }

        @Override
        public String toString() {
            // Prints every byte of bufferData, so the string grows with the sample size.
            return "MediaMuxerData{" +
                    "bufferData=" + Arrays.toString(bufferData) +
                    ", bufferInfo=" + bufferInfo +
                    ", code_flag=" + code_flag +
                    ", timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

    /**
     * Carries one decoded video frame; the decoder passes null data because frames are rendered to
     * a surface and only presentationTimeUs is reported.
     */
    public class CodeData {
        public byte[] data;
        public long presentationTimeUs;

        public CodeData(byte[] data, long presentationTimeUs) {
            this.data = data;
            this.presentationTimeUs = presentationTimeUs;
        }

        @Override
        public String toString() {
            return "CodeData{" +
                    "data=" + Arrays.toString(data) +
                    ", presentationTimeUs=" + presentationTimeUs +
                    '}';
        }
    }

    public interface OnCodeListener {
        void onCodeStart(String id, int recordType);

        void onCodeProgress(String id, int recordType, double progress);

        void onCodeError(String id, String error, int recordType);

        void onCodeCompleted(String id, int recordType);
    }

    public interface OnCodeEncoderListener {

        void onEncoderStart(int muxerFlag);

        void onEncoderTrackReady( int muxerFlag,
                                     MediaFormat mediaFormat);

        void onEncoderFrame(int muxerFlag,
                                           MediaMuxerData data);

        void onEncoderCompleted(int muxerFlag);
    }

    public interface OnCodeDecoderListener {

        void onDecoderStart(int flag, MediaFormat mediaFormat);

        void onDecoderVideoFrame(  int flag, CodeData data);

        /**
         * The return value steers the audio reader: -1 stops it, and any value above 1000 makes it
         * sleep 30 ms before reading the next sample.
         */
        int onDecoderAudioFrame(  MediaMuxerData data);

        void onDecoderCompleted(int flag);

    }

    /**
     * isVieoEOS and isAudioEOS mark the end of input; videoEnd and audioEnd are true while the
     * matching thread is not running, and startCode refuses to start otherwise.
     */
    public boolean isVieoEOS ;
    public boolean isAudioEOS ;
    public boolean isRequestStop;
    public boolean isPlaying;
    public boolean videoEnd;//video推流完成
    public boolean audioEnd;//audio推流完成

    public String videoPath;

    /**
     * Both stay 0 until initBiteRate finds an encoder for the requested type.
     */
    public int minVideoBitRate;
    public int maxVideoBitRate;
    public  boolean isDeletedSrc = false;
    public void printLog() {
    }

    /**
     * Takes the first encoder whose supported types include mime exactly. If none matches, or the
     * range is null, it returns early and leaves the bitrate fields unchanged. The range is read
     * from the video capabilities, so mime is expected to be a video type.
     */
    public void initBiteRate(String mime) {
        MediaCodecInfo encoderInfo = null;

        // The loop condition stops the scan as soon as encoderInfo is set, so the first matching
        // encoder wins.
        for (int i = 0, numCodecs = MediaCodecList.getCodecCount();
             i < numCodecs && encoderInfo == null;
             i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String typeStr : codecInfo.getSupportedTypes()) {
                if (!isFound) {
                    if (typeStr.equals(mime)) {
                        System.out.println("found");
                        isFound = true;
                    }
                }
            }

            if (!isFound) {
                continue;
            }
            encoderInfo = codecInfo;
        }
        if (encoderInfo == null) {
            return;
        }

        Range range = encoderInfo
                .getCapabilitiesForType(mime)
                .getVideoCapabilities()
                .getBitrateRange();
        if (range == null) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: range : " + range.toString());
        // Range is used as a raw type here, so its bounds come back as Object and are cast to
        // Integer.
        minVideoBitRate = (Integer) range.getLower();
        maxVideoBitRate = (Integer) range.getUpper();


    }
}
