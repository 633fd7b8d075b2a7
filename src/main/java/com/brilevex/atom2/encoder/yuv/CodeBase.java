/*
 * Shared types for the recording pipeline. Encoders report each track's MediaFormat, every encoded
 * sample and the end of their stream through OnCodeVideoListener and OnCodeAudioListener. Each
 * sample is wrapped in a MediaMuxData tagged with CODE_FLAG_VIDEO or CODE_FLAG_AUDIO. A muxer
 * reports its start, completion and errors through OnCodeMediaMuxListener. MediaInfo bundles the
 * output path, video size, bitrate, frame settings, audio settings and an EGL context, which
 * setEglContext can replace after construction.
 */
package com.brilevex.atom2.encoder.yuv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;

public class CodeBase {
    public static class MediaInfo {
        public String filePath;
        public int width;
        public int height;
        public int bitRate;
        public int frameRate;
        public int frameInterval;
        public int audioSource;
        public int audioSampleRate;
        public EGLContext mEglContext;

        public MediaInfo(EGLContext mEglContext, String filePath, int width, int height, int bitRate, int frameRate, int frameInterval, int audioSource, int audioSampleRate) {
            this.mEglContext = mEglContext;
            this.filePath = filePath;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.frameRate = frameRate;
            this.frameInterval = frameInterval;
            this.audioSource = audioSource;
            this.audioSampleRate = audioSampleRate;
        }

        public void setEglContext(EGLContext mEglContext) {
            this.mEglContext = mEglContext;
        }
    }
    /**
     * Timeout in microseconds, 10,000 µs = 10 ms, available to subclasses.
     */
    protected static final int TIMEOUT_US = 10000;
    /**
     * Tags stored in MediaMuxData.code_flag; the muxer writes CODE_FLAG_AUDIO samples to the audio
     * track and any other tag to the video track.
     */
    protected static final int CODE_FLAG_VIDEO = 1;
    protected static final int CODE_FLAG_AUDIO = 2;

    public interface OnCodeMediaMuxListener {
        void onMediaMuxError();

        void onMediaMuxCompleted(String currentPath);

        void onMediaMuxStart();
    }

    /**
     * Non-static inner class, so each instance needs an enclosing CodeBase; the muxer nulls data
     * after writing it, so an instance is written once.
     */
    protected class MediaMuxData {
        int code_flag;
        byte[] data;
        MediaCodec.BufferInfo bufferInfo;

        public MediaMuxData(int videoType, byte[] data, MediaCodec.BufferInfo bufferInfo) {
            this.code_flag = videoType;
            this.data = data;
            this.bufferInfo = bufferInfo;
        }
    }

    public interface OnCodeVideoListener {
        /**
         * video编码完成
         * @param pts
         */
        void onVideoEncodeStop(long pts);

        /**
         * 得到video编码信息，准备写入
         * @param data
         */
        void onVideoFrame(MediaMuxData data);

        /**
         * MediaFormat video编码信息
         * @param mediaFormat
         * @param code_flag
         */
        void onVideoTrackReady(MediaFormat mediaFormat, int code_flag);
    }

    public interface OnCodeAudioListener {
        /**
         * audio编码完成
         * @param pts
         */
        void onAudioEncodeStop(long pts);

        /**
         * 得到audio编码信息，准备写入
         * @param data
         */
        void onAudioFrame(MediaMuxData data);

        /**
         * MediaFormat audio编码信息
         * @param mediaFormat
         * @param code_flag
         */
        void onAudioTrackReady(MediaFormat mediaFormat, int code_flag);
    }
}
