/*
 * Base class for the squeeze pipeline. It holds the play, stop and end-of-stream flags, a lock and
 * the bitrate bounds, which subclasses such as CodeDecoderUtils read and write from their worker
 * threads. It also declares the data holders and listener interfaces through which decoded or
 * encoded packets reach callers. initBiteRate reads the platform codec list to fill
 * minVideoBitRate and maxVideoBitRate for one MIME type. CodeData pairs a payload with a
 * presentation time, and MediaMuxerData pairs a BufferInfo and bytes with a track flag.
 */
package com.brilevex.atom2.squeeze;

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
    private static final String TAG = Code.class.getSimpleName();
    public static final String SQUEEZE = "-squeeze";
    public static final int CODE_TIMEOUT = 10 * 1000;

    /**
     * Timeout in microseconds: 10000 µs is 10 ms. The decoder passes it to dequeueOutputBuffer, so
     * each loop iteration waits at most that long for a decoded frame.
     */
    public static final int TIMEOUT_US = 10000;

    /**
     * 视频高度对齐系数
     */
    public static final int HEIGHT_COEFFICIENT = 16;

    /**
     * 是否在播放，为false时暂停
     */
    public boolean isPlaying;
    /**
     * 停止
     */
    public boolean isRequestStop;

    /**
     * True while the matching worker thread is not running. startCode refuses to start while
     * either is false, and each thread's completed() sets its own flag back to true.
     */
    public boolean audioEnd;
    public boolean videoEnd;

    /**
     * End-of-input markers. The video thread clears isVieoEOS before decoding and sets it once the
     * extractor is exhausted, so no more input is queued. stopCode sets both to true.
     */
    public boolean isVieoEOS;
    public boolean isAudioEOS;

    /**
     * Track flags passed as the state or code_flag argument in listener callbacks and data
     * holders: 0 means video, 1 means audio.
     */
    public static final int CODE_FLAG_VIDEO = 0;
    public static final int CODE_FLAG_AUDIO = 1;

    /**
     * 锁对象
     */
    public final Object codeLock = new Object();

    public Context mContext;
    /**
     * Source file read by the worker threads; stopCode resets it to null.
     */
    public String videoPath;
    public boolean isDeletedSrc = false;
    /**
     * Both stay 0 until initBiteRate finds an encoder that reports a bitrate range.
     */
    public int minVideoBitRate;
    public int maxVideoBitRate;
    private static final boolean SHOW_LOG = true;

    private Toast mToast;

    public void printLog() {
    }

    /**
     * 获取编码器支持的码率范围
     *
     * @param mime
     */
    public void initBiteRate(String mime) {
        // Scans codecs in list order and keeps the first encoder whose supported types contain
        // mime by exact, case-sensitive equals. The bitrate is read from video capabilities, so
        // mime is expected to be a video type.
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The outer condition codecInfo == null ends the scan at the first match; isFound likewise
        // ends the inner type scan.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals(mime)) {
                    System.out.println("found");
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;
        }
        // No matching encoder: the method returns and both bitrate fields keep their previous
        // values.
        if (codecInfo == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
        if (bitrateRange == null) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: range : " + bitrateRange.toString());
        // For a reported range of [64000, 40000000], minVideoBitRate becomes 64000 and
        // maxVideoBitRate becomes 40000000.
        minVideoBitRate = bitrateRange.getLower();
        maxVideoBitRate = bitrateRange.getUpper();
    }

    /**
     * Progress callbacks for an encoding job, keyed by source path and track state
     * (CODE_FLAG_VIDEO or CODE_FLAG_AUDIO). Errors carry both the input and output paths plus an
     * error code.
     */
    public interface OnCodeListener {
        /**
         * 开始编码
         *
         * @param path  源文件路径
         * @param state 处于什么类型下 视频或者音频
         */
        void onCodeStart(String path, int state);

        /**
         * 正在编码的进度
         *
         * @param path  源文件路径
         * @param state 处于什么类型下 视频或者音频
         * @param val   当前编码的进度
         */
        void onCodeProgress(String path, int state, double val);

        /**
         * 编码完成
         *
         * @param path  源文件路径
         * @param state 视频或者音频
         */
        void onCodeCompleted(String path, int state);

        /**
         * 编码出错
         *
         * @param input   源文件路径
         * @param output  输出
         * @param errCode 错误码
         */
        void onCodeError(String input, String output, int errCode);
    }

    /**
     * 编码数据对象
     */
    public class CodeData {
        /**
         * 音频或者视频数据包
         */
        public byte[] data;
        /**
         * 显示时间
         */
        public long presentationTimeUs;

        /**
         * Stores the array reference as given, without copying it. The video decoder passes null
         * data and fills only the presentation time, because its frames go to a Surface.
         */
        public CodeData(final byte[] data, final long presentationTimeUs) {
            this.data = data;
            this.presentationTimeUs = presentationTimeUs;
        }

        @Override
        public String toString() {
            // Prints every byte of the payload, so the string grows with the packet size.
            return "CodeData{" +
                    "data=" + Arrays.toString(data) +
                    ", presentationTimeUs=" + presentationTimeUs +
                    '}';
        }
    }

    /**
     * Non-static inner class, so an enclosing Code instance is needed to create it; the audio
     * thread builds one for each extracted sample.
     */
    public class MediaMuxerData {
        /**
         * 数据包信息
         */
        public MediaCodec.BufferInfo bufferInfo;
        /**
         * 数据包
         */
        public byte[] bufferData;
        /**
         * 时间戳
         */
        public String timestamp;

        /**
         * 轨道 视频/音频
         */
        public int code_flag;

        /**
         * muxerId is stored as code_flag. timestamp is the wall-clock creation time from
         * DateUtils, while the media time stays in bufferInfo.presentationTimeUs.
         */
        public MediaMuxerData(final MediaCodec.BufferInfo bufferInfo, final int muxerId, final byte[] data) {
            this.bufferInfo = bufferInfo;
            this.code_flag = muxerId;
            this.timestamp = DateUtils.getTimestamp();
            this.bufferData = data;
        }

        @Override
        public String toString() {
            return "MediaMuxerData{" +
                    "bufferData=" + Arrays.toString(bufferData) +
                    ", bufferInfo=" + bufferInfo +
                    ", code_flag=" + code_flag +
                    ", timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

    /**
     * Receives the decoder's output. The value returned by onDecoderAudioFrame paces the audio
     * thread: -1 stops its loop, and any value above 1000 makes it sleep 30 ms before the next
     * sample. For video, onDecoderStart is called with a null format.
     */
    public interface OnCodeDecoderListener {

        /**
         * 开始解码
         *
         * @param state       视频或者音频
         * @param mediaFormat
         */
        void onDecoderStart(int state, MediaFormat mediaFormat);

        /**
         * 输出视频
         *
         * @param codeData 视频解码数据
         */
        void onDecoderVideoFrame(int state, CodeData codeData);

        /**
         * 输出音频
         *
         * @param codeData 音频解码数据
         */
        int onDecoderAudioFrame(MediaMuxerData codeData);

        /**
         * 解码完成
         *
         * @param state 视频或者音频
         */
        void onDecoderCompleted(int state);
    }

    /**
     * 编码数据回调接口
     */
    public interface OnCodeEncoderListener {

        /**
         * 开始编码
         *
         * @param state
         */
        void onEncoderStart(int state);

        /**
         * 添加音频或者视频轨道
         *
         * @param mimeType
         * @param mediaFormat
         */
        void onEncoderTrackReady(int mimeType, MediaFormat mediaFormat);

        /**
         * 输出视频或者音频数据
         *
         * @param mediaMuxerData
         * @param mimeType
         */
        void onEncoderFrame(int mimeType, final MediaMuxerData mediaMuxerData);

        /**
         * 编码完成
         *
         * @param mimeType
         */
        void onEncoderCompleted(int mimeType);
    }
}
