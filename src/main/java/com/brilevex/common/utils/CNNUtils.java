/*
 * JNI bindings for object tracking, face landmarks, gesture recognition and body pose, loaded from
 * the cnn-lib native library when the class loads. The features share one pattern. An init or
 * create call returns a long handle. Detect or update calls take that handle plus a frame, given
 * as an int[] pixel array or a Bitmap, with its width and height. The matching release call takes
 * the handle when done.
 */
package com.brilevex.common.utils;

import android.graphics.Bitmap;

public class CNNUtils {

    static{
        System.loadLibrary("cnn-lib");
    }

    //hr
    public static native long trackerinit(Object magic, int[] bm, int width, int height, Object initRect, boolean useInstantAsset);

    /**
     * Unlike trackerinit, this takes a handle as its first argument and returns nothing.
     */
    public static native void trackerinitv2(long pointer, int[] bm, int width, int height, Object magic, boolean useInstantAsset);

    public static native long trackercreate(Object magic);

    public static native void trackerrelease(long objId);

    public static native void trackerupdate(long objId, int[] bm, int width, int height, Object trackResult);

    public static native YoloObject[] trackerdetect(long objId, int[] bm, int width, int height);

    public static native long trackerInitFix(Object magic, int[] bm, int width, int height, Object initResult, Object outArg);


    //FD人脸关键点
    public static native long faceLandmarkinit(Object magic);

    public static native void faceLandmarkrelease(long objId);

    public static native FaceLandMarkResult[] facelandmarkdetect(long objId, int[] bm, int width, int height);

    //新接口 image
    public static native FaceLandMarkResult[] facelandmarkdetectNew(long objId, Bitmap bm, int width, int height);


    public static native YoloObject[] faceInfodetect(long objId, int[] bm, int width, int height);



    //手势识别
    public static native long gesturesInit(Object magic, int[] bm, int width, int height);

    public static native void gesturesRelease(long objId);

    public static native RectGestures[] gesturesUpdate(long objId, int[] bm, int width, int height);



    //人体关键点
    public static native long simplePoseInit(Object magic);

    public static native void simplePoseRelease(long objId);

    public static native SimplePoseResult[] simplePoseUpdate(long objId, int[] bm, int width, int height);


    //新的接口image
    public static native SimplePoseResult[] simplePoseUpdateNew(long objId, Bitmap bm, int width, int height);
}
