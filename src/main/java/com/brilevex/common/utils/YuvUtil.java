/*
 * Declares static native entry points that work on raw image byte arrays, with their bodies in the
 * yuvutil shared library. Java code only passes source arrays, destination arrays and integer
 * dimensions or options.
 */
package com.brilevex.common.utils;

public class YuvUtil {

    static {
        // Runs once, when the class is first initialised. If the library cannot be loaded,
        // initialisation fails with UnsatisfiedLinkError and none of the methods can be called.
        System.loadLibrary("yuvutil");
    }
    public static native void bindId(long mId);
    /**
     * Every method returns void, so results can reach Java only through the byte arrays passed in,
     * which the caller supplies.
     */
    public static native void cropYUV(byte[] srcData, int width, int height, byte[] dstData, int x, int y, int imageWidth, int imageHeight);

    public static native void cropYUVNew(byte[] srcData, int srcWidth, int srcHeight, byte[] dstData, int left,
                                         int top, int cropWidth, int cropHeight);
    public static native void scalei420(byte[] scrData, int iWidth, int iHeight, byte[] tempData, int oWidth, int oHeight, int mode);

    public static native void i420ToNv12(byte[] srcData, byte[] dstData, int width, int height);

    public static native void rgbaToNv21(byte[] srcData, byte[] dstData, int width, int height);

    public static native void compressYUV(byte[] srcData, int width, int height, byte[] dstData, int dstWidth,
                                          int dstHeight, int mode, int degree, boolean isMirror);

    public static native void yuvI420ToNV21(byte[] srcData, byte[] dstData, int width, int height);
    public static native void i420ToNv12New(byte[] srcData, int imageWidth, int imageHeight, byte[] tempData, int cropWidth, int cropHeight, int left,
                                            int top, int mode);
    public static native void nv21ToI420(byte[] src_data, byte[] dst_data, int width, int height);
}
