package com.brilevex.common.utils;

/**
 * An ARGB image as the native image calls (NDKLoader) fill and read it: image holds width * height
 * pixels, row by row.
 */
public class ImageStruct {
    public int[] image;
    public int width;
    public int height;

    public ImageStruct() {
    }

    public ImageStruct(int[] image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }
}
