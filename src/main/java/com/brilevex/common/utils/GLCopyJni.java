package com.brilevex.common.utils;

/**
 * Uploads I420 frames into a GL texture through libglcopy, loaded when the class is first used:
 * the texture holds the frame's bytes as a luminance image width wide and height * 3 / 2 high
 * (Y plane, then U, then V), as the YUV filter samples them.
 */
public class GLCopyJni {

    static {
        System.loadLibrary("glcopy");
    }

    private long handle;

    public GLCopyJni(int width, int height, int textureId) {
        handle = nativeInit(width, height, textureId);
    }

    public void setBuffer(byte[] i420) {
        nativeSetBuffer(handle, i420);
    }

    public void release() {
        nativeRelease(handle);
        handle = 0;
    }

    private static native long nativeInit(int width, int height, int textureId);

    private static native void nativeSetBuffer(long handle, byte[] i420);

    private static native void nativeRelease(long handle);
}
