package com.brilevex.common.utils;

import android.graphics.Bitmap;

import com.brilevex.common.model.Rect2D;

/**
 * Native image helpers from libndkloader, loaded when the class is first used: multi-frame
 * averaging and brightness for night shots, pixel / struct / bitmap conversions, panorama
 * stitching of a set of pictures, the SoundTouch tempo changer used when recording slowed or sped
 * up audio, and an object tracker (one per NDKLoader instance).
 */
public class NDKLoader {

    static {
        System.loadLibrary("ndkloader");
    }

    // ---- images

    /**
     * Aligns and averages every picture matching the path pattern (for example dir + "*.jpg")
     * into out. 0 on success.
     */
    public static native int alignAndAverage(String pathPattern, ImageStruct out, int mode);

    /** Mean brightness (luma, 0 to 255) of the bitmap. */
    public static native double getAvgBrightness(Bitmap bitmap);

    /** ARGB bitmap of the struct; with release the struct's pixels are dropped afterwards. */
    public static native Bitmap struct2Bitmap(ImageStruct struct, boolean release);

    /**
     * RGBA bytes (as glReadPixels gives them) to out, flipped as flipCode says (0 vertically,
     * 1 horizontally, -1 both; any other value not at all). out's pixels keep the byte order, so
     * Bitmap.copyPixelsFromBuffer reads them back as they came.
     */
    public static native void rgbPixel2Bitmap(byte[] rgba, int width, int height, int flipCode, ImageStruct out);

    /** Stitches every picture matching the path pattern into out. 0 on success. */
    public static native int stitchP(ImageStruct out, String pathPattern);

    /** Stitches images (Bitmaps or ImageStructs) into out. 0 on success. */
    public static native int startStitch(ImageStruct out, Object[] images);

    // ---- SoundTouch

    public static native long newSTInstance();

    public static native void deleteSTInstance(long handle);

    public static native void setSTChannels(long handle, int channels);

    public static native void setSTSampleRate(long handle, int sampleRate);

    public static native void setSTTempo(long handle, float tempo);

    /** Output duration over input duration. */
    public static native double getInputOutputRatio(long handle);

    public static native void putSTShortSample(long handle, short[] samples, int offset, int length, int channels);

    /** Takes up to maxLength processed samples into out; returns how many it took. */
    public static native int receiveSTShortSample(long handle, short[] out, int maxLength, int channels);

    // ---- object tracker

    private long trackerHandle;

    public void createTracker(int type) {
        trackerHandle = nativeCreateTracker(type);
    }

    /** Starts tracking what lies in rect of the frame. 0 on success. */
    public int initTracker(Bitmap frame, Rect2D rect) {
        return nativeInitTracker(trackerHandle, frame, rect);
    }

    public void setTrackerStatus(int status) {
        nativeSetTrackerStatus(trackerHandle, status);
    }

    /** Finds the tracked object in the frame and writes its box (and isTracked) into rect. */
    public void tracking(Bitmap frame, Rect2D rect) {
        nativeTracking(trackerHandle, frame, rect);
    }

    public void stopTracking() {
        nativeStopTracking(trackerHandle);
        trackerHandle = 0;
    }

    private static native long nativeCreateTracker(int type);

    private static native int nativeInitTracker(long handle, Bitmap frame, Rect2D rect);

    private static native void nativeSetTrackerStatus(long handle, int status);

    private static native void nativeTracking(long handle, Bitmap frame, Rect2D rect);

    private static native void nativeStopTracking(long handle);
}
