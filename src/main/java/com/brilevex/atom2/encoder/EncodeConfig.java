package com.brilevex.atom2.encoder;

import android.opengl.EGLContext;

import java.io.File;

/**
 * What a recording is encoded with: output file, video size, bit rate, frame rate, key frame
 * interval, audio source and sample rate, the listener of written frames, and the EGL context the
 * encoder thread shares with the preview.
 */
public class EncodeConfig {
    public final File mOutputFile;
    public final int mWidth;
    public final int mHeight;
    public final int mBitRate;
    public final int mFrameRate;
    public final int mFrameInterval;
    public final int mAudioSource;
    public final int mAudioSampleRate;
    public EGLContext mEglContext;
    private final CameraEncoderCore.CameraEncoerCoreListener cameraEncoerCoreListener;

    public EncodeConfig(File outputFile, int width, int height, int bitRate, int frameRate, int frameInterval,
                        int audioSource, int audioSampleRate, CameraEncoderCore.CameraEncoerCoreListener listener) {
        mOutputFile = outputFile;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mFrameInterval = frameInterval;
        mAudioSource = audioSource;
        mAudioSampleRate = audioSampleRate;
        cameraEncoerCoreListener = listener;
    }

    public void updateEglContext(EGLContext eglContext) {
        mEglContext = eglContext;
    }

    public CameraEncoderCore.CameraEncoerCoreListener getCameraEncoerCoreListener() {
        return cameraEncoerCoreListener;
    }

    @Override
    public String toString() {
        return "EncodeConfig: " + mWidth + "x" + mHeight + " @" + mBitRate + " fps " + mFrameRate
                + " to '" + mOutputFile + "' ctxt=" + mEglContext;
    }
}
