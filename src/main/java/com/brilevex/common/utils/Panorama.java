package com.brilevex.common.utils;

/**
 * Panorama stitcher from libpanorama, loaded when the class is first used. initpanorama opens a
 * job for count pictures in rows rows, addimg adds them, stitching estimates how they join and
 * writes that to a yaml file beside the pictures; initfromyaml / pushimg / blend then read it,
 * warp the pictures (projection, e.g. "spherical") and write the panorama.
 */
public class Panorama {

    static {
        System.loadLibrary("panorama");
    }

    /** A handle above 0, or 0 / a negative code on failure. */
    public static native long initpanorama(int count, int rows, int mode, String projection, String outputPath);

    public static native int addimg(long handle, String path, int index);

    public static native int stitching(long handle);

    /** yamlPath: the yaml file, or the folder it was written to. */
    public static native long initfromyaml(String yamlPath, String projection);

    public static native int pushimg(long handle, int threads);

    public static native int blend(long handle, String outputPath, boolean release);
}
